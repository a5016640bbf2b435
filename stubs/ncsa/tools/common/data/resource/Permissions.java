/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.data.resource;

/**
 * Unix permission bits, including setuid (04000), setgid (02000) and sticky (01000).
 */
public class Permissions {

    private static final String RWX = "rwxrwxrwx";

    private int mode;

    /**
     * @param permissions octal digits such as "700", or nine ls characters such as "rwsr-x--T"
     */
    public Permissions(String permissions) {
        if (Character.isDigit(permissions.charAt(0))) {
            mode = Integer.parseInt(permissions, 8);
            return;
        }
        for (int i = 0; i < 9; i++) {
            char c = permissions.charAt(i);
            if (c != '-' && c != 'S' && c != 'T') {
                mode |= 0400 >> i;
            }
            if (i % 3 == 2 && "sStT".indexOf(c) >= 0) {
                mode |= 04000 >> (i / 3);
            }
        }
    }

    public Permissions(char encoded) {
        mode = encoded;
    }

    public char getChar() {
        return (char) mode;
    }

    /**
     * The nine ls characters, e.g. "rwxr-xr-x".
     */
    public String getACL9() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 9; i++) {
            boolean set = (mode & (0400 >> i)) != 0;
            char c = set ? RWX.charAt(i) : '-';
            if (i % 3 == 2 && (mode & (04000 >> (i / 3))) != 0) {
                c = i == 8 ? (set ? 't' : 'T') : (set ? 's' : 'S');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public String toString() {
        return getACL9();
    }
}
