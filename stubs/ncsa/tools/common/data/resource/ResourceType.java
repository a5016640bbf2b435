/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.data.resource;

/**
 * The type of a resource as one byte: the ls type character ('-', 'd', 'l', 'c', 'b', 'p', 's'),
 * 'j' for a jar, 'f' for a file inside a jar, 'r' for a bundle resource, or 0 when unset.
 */
public class ResourceType {

    private byte type;

    public ResourceType() {
    }

    public ResourceType(char unixChar) {
        type = (byte) unixChar;
    }

    public ResourceType(byte code) {
        type = code;
    }

    public byte getType() {
        return type;
    }

    public char getUnixChar() {
        return (char) type;
    }

    public boolean isFile() {
        return type == '-';
    }

    public boolean isDirectory() {
        return type == 'd';
    }

    public boolean isSymlink() {
        return type == 'l';
    }

    public boolean isDevice() {
        return type == 'c' || type == 'b';
    }

    public boolean isSocket() {
        return type == 's';
    }

    public boolean isJarFile() {
        return type == 'f';
    }

    public boolean isBundleResource() {
        return type == 'r';
    }

    public void setFile() {
        type = '-';
    }

    public void setDirectory() {
        type = 'd';
    }

    public void setJar() {
        type = 'j';
    }

    public void setJarFile() {
        type = 'f';
    }

    public void setBundleResource() {
        type = 'r';
    }

    public String toString() {
        return String.valueOf(getUnixChar());
    }
}
