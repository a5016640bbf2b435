/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.data.resource;

import java.net.URI;
import java.net.URISyntaxException;

import ncsa.tools.common.util.PathUtils;

/**
 * A path relative to a listing's base, as directory and name, with the symlink target it resolves
 * to (if any) and whether a parent is a symlink to a directory.
 */
public class RelativeUriPath {

    private String relativeDir;
    private String name;
    private String resolvedPath;
    private boolean symlinkParent;

    public RelativeUriPath() {
    }

    /**
     * @param relativePath a "dir/name" path without a leading '/'; a bare name has no directory
     */
    public RelativeUriPath(String relativePath) {
        int slash = relativePath.lastIndexOf('/');
        if (slash >= 0) {
            relativeDir = relativePath.substring(0, slash);
        }
        name = relativePath.substring(slash + 1);
    }

    /**
     * The path of uri under base, without a leading '/'.
     */
    public RelativeUriPath(URI base, URI uri, boolean stripLeadingSlash) throws URISyntaxException {
        this(PathUtils.getRelativePath(base, uri, stripLeadingSlash));
    }

    public String getRelativeDir() {
        return relativeDir;
    }

    public void setRelativeDir(String relativeDir) {
        this.relativeDir = relativeDir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResolvedPath() {
        return resolvedPath;
    }

    public void setResolvedPath(String resolvedPath) {
        this.resolvedPath = resolvedPath;
    }

    public boolean hasSymlinkParent() {
        return symlinkParent;
    }

    public void setSymlinkParent() {
        symlinkParent = true;
    }

    /**
     * The summed byte lengths of dir, name and resolved path, null counting as 0.
     */
    public int length() {
        return (relativeDir == null ? 0 : relativeDir.getBytes().length) + (name == null ? 0 : name.getBytes().length)
                + (resolvedPath == null ? 0 : resolvedPath.getBytes().length);
    }

    /**
     * "dir/name", or just the name when the dir is null or empty ("" when both are unset).
     */
    public String toString() {
        String n = name == null ? "" : name;
        return relativeDir == null || relativeDir.length() == 0 ? n : relativeDir + "/" + n;
    }
}
