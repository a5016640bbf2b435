/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.util;

/**
 * Ant-style path matching, done by plexus-utils.
 */
public class SelectorUtils {

    /**
     * Tests if a path could lead to one matching the pattern.
     */
    public static boolean matchPatternStart(String pattern, String path, boolean caseSensitive) {
        return org.codehaus.plexus.util.SelectorUtils.matchPatternStart(pattern, path, caseSensitive);
    }

    public static boolean matchPath(String pattern, String path, boolean caseSensitive) {
        return org.codehaus.plexus.util.SelectorUtils.matchPath(pattern, path, caseSensitive);
    }
}
