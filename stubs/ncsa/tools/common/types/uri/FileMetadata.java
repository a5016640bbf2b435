/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.types.uri;

import java.net.URI;

import ncsa.tools.common.data.resource.Owner;
import ncsa.tools.common.data.resource.ParsedTimestamp;
import ncsa.tools.common.data.resource.Permissions;
import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.types.Property;

/**
 * The listing data of one resource.
 */
public class FileMetadata {

    private URI uri;
    private URI relativeTo;
    private String name;
    private String symlink;
    private int numLinks;
    private long size;
    private Owner owner;
    private Permissions permissions;
    private ParsedTimestamp timestamp;
    private ResourceType type;
    private Property[] properties;

    public FileMetadata(URI uri) {
        this.uri = uri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSymlink(String symlink) {
        this.symlink = symlink;
    }

    public void setNumLinks(int numLinks) {
        this.numLinks = numLinks;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public void setRelativeTo(URI relativeTo) {
        this.relativeTo = relativeTo;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTimestamp(ParsedTimestamp timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(ResourceType type) {
        this.type = type;
    }

    public void setProperties(Property[] properties) {
        this.properties = properties;
    }
}
