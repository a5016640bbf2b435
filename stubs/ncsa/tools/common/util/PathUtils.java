/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Path operations on URIs and on '/'-separated path strings.
 */
public class PathUtils {

    /**
     * Appends relPath to the path of base, joined by one '/'; an empty relPath gives base.
     */
    public static URI concatenate(URI base, String relPath) throws URISyntaxException {
        if (relPath.length() == 0) {
            return base;
        }
        String path = base.getPath();
        if (relPath.startsWith("/")) {
            relPath = relPath.substring(1);
        }
        path = path.endsWith("/") ? path + relPath : path + "/" + relPath;
        return new URI(base.getScheme(), base.getUserInfo(), base.getHost(), base.getPort(), path,
                base.getQuery(), base.getFragment());
    }

    /**
     * The normalized, decoded path, without a trailing '/' (except for the root).
     */
    public static String getNormalizedPath(URI uri) throws URISyntaxException {
        String path = uri.normalize().getPath();
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * The last segment of the path, ignoring a trailing '/'.
     */
    public static String getName(URI uri) throws URISyntaxException {
        return getURIName(getNormalizedPath(uri));
    }

    /**
     * The same URI with the last path segment removed; the parent of "/a" has the path "/".
     */
    public static URI getParent(URI uri) throws URISyntaxException {
        String path = getNormalizedPath(uri);
        int slash = path.lastIndexOf('/');
        return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
                slash <= 0 ? "/" : path.substring(0, slash), null, null);
    }

    /**
     * "a/b/c.txt" gives "a/b", "/c.txt" gives "/" and "c.txt" gives "".
     */
    public static String getURIParent(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash == 0 ? 1 : slash);
    }

    public static String getURIName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The path of uri relative to base ("" when they are equal); the path of uri itself when it
     * does not lie under base.
     */
    public static String getRelativePath(URI base, URI uri) {
        return base.relativize(uri).getPath();
    }

    /**
     * As getRelativePath(base, uri), and with stripLeadingSlash never starting with '/'.
     */
    public static String getRelativePath(URI base, URI uri, boolean stripLeadingSlash)
            throws URISyntaxException {
        String path = getRelativePath(base, uri);
        return stripLeadingSlash && path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * Tags the name before its extension: ("a/b.txt", 2) gives "a/b_2.txt".
     */
    public static String duplicateName(String path, int tag) throws URISyntaxException {
        int dot = path.lastIndexOf('.');
        if (dot <= path.lastIndexOf('/') + 1) {
            dot = path.length();
        }
        return path.substring(0, dot) + "_" + tag + path.substring(dot);
    }

    /**
     * The ancestors of uri top-down, without the root and without uri itself.
     */
    public static URI[] enumerateAncestorsExcludeSelf(URI uri) throws URISyntaxException {
        List ancestors = new ArrayList();
        for (URI parent = getParent(uri); !"/".equals(parent.getPath()); parent = getParent(parent)) {
            ancestors.add(0, parent);
        }
        return (URI[]) ancestors.toArray(new URI[ancestors.size()]);
    }
}
