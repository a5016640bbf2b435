/*
 * Builds a ListEntry from a URI, choosing the resource type from the URI scheme and using the URI
 * path as the relative path.
 */
package ncsa.tools.trebuchet.resource.parsers;

import java.net.URI;

import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.exceptions.ParseException;
import ncsa.tools.trebuchet.core.IListParser;
import ncsa.tools.trebuchet.core.data.ListEntry;

public final class ResourceURLParser implements IListParser {
    /**
     * data is cast to URI without a check; relativeDir, excludeHidden and includeNavigators are
     * ignored, and an unrecognised scheme leaves the type unset.
     */
    public ListEntry parse(RelativeUriPath relativeDir, Object data, boolean excludeHidden,
            boolean includeNavigators) throws ParseException {
        URI u = (URI)data;
        String scheme = u.getScheme();
        ResourceType type = new ResourceType();
        // Scheme names are compared case-sensitively.
        if("file".equals(scheme)) {
            type.setFile();
        } else if("dir".equals(scheme)) {
            type.setDirectory();
        } else if("jar".equals(scheme)) {
            type.setJar();
        } else if("jarfile".equals(scheme)) {
            type.setJarFile();
        } else if("bundleresource".equals(scheme)) {
            type.setBundleResource();
        }
        
        ListEntry le = new ListEntry();
        le.setType(type);
        // The path must hold at least one character; its first is dropped, so /a/b.txt becomes the
        // relative path a/b.txt.
        le.setRelativePath(new RelativeUriPath(u.getPath().substring(1)));
        return le;
    }
}
