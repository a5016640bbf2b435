package ncsa.tools.trebuchet.core.data;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import ncsa.tools.common.data.resource.Owner;
import ncsa.tools.common.data.resource.ParsedTimestamp;
import ncsa.tools.common.data.resource.Permissions;
import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.types.Property;
import ncsa.tools.common.types.uri.FileMetadata;
import ncsa.tools.common.util.PathUtils;

/**
 * Listing record for one resource, stored after the ReverseLookupEntry fields. The layout is:
 * symlink-parent byte, mode char, links int, size long, timestamp long, five string length ints
 * (user, group, dir, name, resolved), property count, a name/value length pair per property, then
 * the five strings, then all names, then all values.
 */
public final class ListEntry extends ReverseLookupEntry {

    private Permissions mode;
    private int links;
    private long size;
    private ParsedTimestamp timestamp;
    private Owner owner;
    private RelativeUriPath relativePath;

    private String propertyNames[];
    private String propertyValues[];

    // offsets of the String length fields for the listing-specific values
    // followed by the number of properties
    public static final int[] FIXED_LENGTH_BYTES = {41, 45, 49, 53, 57};
    /**
     * The fixed fields take 1 + 2 + 4 + 8 + 8 = 23 bytes, so 41 - 23 = 18 bytes come from the
     * superclasses, as in CopyEntry. The lengths sit 4 bytes apart, and the count follows the last
     * one at 57 + 4 = 61.
     */
    public static final int NUM_PROPS_BYTE = 61;

    /**
     * Ends after the property count: 61 + 4 = 65. Per-property length pairs and all string bytes
     * follow.
     */
    public static final int HEADER_LENGTH = 65;
    public static final int PROP_VAL_OFFSET = HEADER_LENGTH + 4;

    /**
     * Constructs the default entry, creates all values however assigns only the default owner info
     *
     */
    public ListEntry() {
        super();
        // initial values
        mode = new Permissions("700");
        links = 0;
        size = 0;
        timestamp = new ParsedTimestamp(0);
        owner = new Owner();
        relativePath = null;

        propertyNames = null;
        propertyValues = null;
    }

    public ListEntry(ByteBuffer buf) {
        super(buf);
    }

    /**
     * Returns a detailed String representation of this entry
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());

        // Requires relativePath to be set; toString and toUnixLSL both read it without a null
        // check.
        sb.append("(symlink-parent ").append(this.relativePath.hasSymlinkParent()).append(")");

        sb.append("(mode, ").append(mode).append(")");
        sb.append("(links, ").append(links).append(")");
        sb.append("(size, ").append(size).append(")");
        sb.append("(timestamp, ").append(timestamp).append(")");
        sb.append(owner);
        // Names and values are paired by index, so propertyValues must be at least as long as
        // propertyNames.
        if (propertyNames != null) {
            for (int i = 0; i < propertyNames.length; i++) {
                sb.append("(")
                        .append(propertyNames[i])
                        .append(", ")
                        .append(propertyValues[i])
                        .append(")");
            }
        }

        sb.append("(").append(relativePath).append(")");
        if (relativePath.getResolvedPath() != null) {
            sb.append("(symlink, ")
                    .append(relativePath.getResolvedPath())
                    .append(")");
        }

        return sb.toString();
    }


    /**
     * Returns what "ls" would return in Unix.
     */
    public String toShortString() {
        return toUnixLSL();
    }

    /**
     * Creates and returns ths entry as a FileMetadata object
     *
     * @param sourceRoot the root the relative path is resolved against, may be null
     * @throws URISyntaxException
     * @see FileMetadata
     */
    public FileMetadata toFileMetadata(URI sourceRoot) throws URISyntaxException {

        URI relUri = null;

        // Without a root the metadata gets a null URI and a null relativeTo.
        if (sourceRoot != null) {
            relUri = PathUtils.concatenate(sourceRoot, relativePath.toString());
        }

        FileMetadata fm = new FileMetadata(relUri);
        fm.setName(relativePath.getName());
        fm.setSymlink(relativePath.getResolvedPath());
        fm.setNumLinks(links);
        fm.setOwner(owner);
        fm.setPermissions(mode);
        fm.setRelativeTo(sourceRoot);
        fm.setSize(size);
        fm.setTimestamp(timestamp);
        fm.setType(this.type);

        if (propertyNames != null) {
            Property[] props = new Property[propertyNames.length];
            for (int i = 0; i < props.length; i++) {
                props[i] = new Property(propertyNames[i], propertyValues[i]);
            }
            fm.setProperties(props);
        }
        return fm;
    }


    /**
     * Formats the entry as a single entry for Unix list output
     */
    public String toUnixLSL() {
        StringBuffer sb = new StringBuffer();
        sb.append(type.getUnixChar());
        sb.append(mode.getACL9()).append("  ");
        sb.append(links).append(" ");
        sb.append(owner.getUser()).append(" ").append(owner.getGroup()).append("  ");
        // Each property value becomes one column between owner and size, in index order.
        if (propertyValues != null) {
            for (int i = 0; i < propertyValues.length; i++) {
                sb.append(propertyValues[i]).append(" ");
            }
        }
        sb.append(size).append(" ");
        sb.append(timestamp.getDate()).append(" ");

        sb.append(relativePath.toString());
        if (relativePath.getResolvedPath() != null) {
            sb.append(" -> ").append(relativePath.getResolvedPath());
        }

        return sb.toString();
    }

    /**
     * Serialize this entry (and superclasses) to a ByteBuffer.<br>
     * After populating the ByteBuffer will be properly flipped
     *
     * @param buf the ByteBuffer to fill
     */
    public void toBuffer(ByteBuffer buf) {

        // populate the common target entry information
        super.toBuffer(buf);

        // store if has a parent resource that is a symlink to a directory
        buf.put(relativePath.hasSymlinkParent() ? (byte) 1 : (byte) 0);
        // Mode is stored as one 2-byte char, and initialize rebuilds Permissions from it.
        buf.putChar(mode.getChar());
        buf.putInt(links);
        buf.putLong(size);
        // Requires a timestamp whose wrapped value is non-null.
        buf.putLong(timestamp.getTimestamp().longValue());

        // convert fields to String values (using available null types)
        String user, group, relDir, name, resolved;

        user = null;
        group = null;
        if (owner != null) {
            user = owner.getUser();
            group = owner.getGroup();
        }
        relDir = null;
        name = null;
        resolved = null;
        if (relativePath != null) {
            relDir = relativePath.getRelativeDir();
            name = relativePath.getName();
            resolved = relativePath.getResolvedPath();
        }

        // length header section
        // these values can be null, in which case we store a length of 0
        buf.putInt(user == null ? 0 : user.getBytes().length);
        buf.putInt(group == null ? 0 : group.getBytes().length);
        buf.putInt(relDir == null ? 0 : relDir.getBytes().length);
        buf.putInt(name == null ? 0 : name.getBytes().length);
        buf.putInt(resolved == null ? 0 : resolved.getBytes().length);

        // duplicate the previous variable length sections,
        // but for a dynamic number of properties
        // counts must be mirrored between buffer population & deserialization

        // tally properties arrays
        int propCount = propertyNames == null ? 0 : propertyNames.length;
        // The count goes before the pairs so the reader knows how many to read. A null names array
        // writes 0 and no pairs.
        buf.putInt(propCount);

        for (int i = 0; i < propCount; i++) {
            // Name and value lengths are interleaved per property, but their bytes below are
            // written as all names, then all values.
            buf.putInt(propertyNames[i].getBytes().length);
            buf.putInt(propertyValues[i].getBytes().length);
        }

        if (user != null) {
            buf.put(user.getBytes());
        }
        if (group != null) {
            buf.put(group.getBytes());
        }
        if (relDir != null) {
            buf.put(relDir.getBytes());
        }
        if (name != null) {
            buf.put(name.getBytes());
        }
        if (resolved != null) {
            buf.put(resolved.getBytes());
        }

        // content properties arrays
        for (int i = 0; i < propCount; i++) {
            buf.put(propertyNames[i].getBytes());
        }
        for (int i = 0; i < propCount; i++) {
            buf.put(propertyValues[i].getBytes());
        }

        // The class is final, so this flip ends the record and rewinds to position 0 for reading.
        buf.flip();
    }

    /**
     * Must equal the bytes toBuffer writes; the 8 per property are its two length ints. For
     * example, properties "a"="xy" and "bb"="z" add 16 + 6 = 22 to 65, plus the owner and path
     * lengths. owner.length() and relativePath.length() have to match the user+group and
     * dir+name+resolved byte lengths written.
     */
    public int length() {

        // get the base length of this entry and it's parent (as common fields are at the start of each entry)
        int total = HEADER_LENGTH + (propertyNames == null ? 0 : (propertyNames.length * 8)) +
                (owner == null ? 0 : owner.length()) +
                (relativePath == null ? 0 : relativePath.length()) +
                (propertyNames == null ? 0 : getPropertiesLength());
        return total;
    }

    /**
     * public accessor to the depth of the relative entry<br>
     * effectively how many subpaths deep this entry is from the root subject entry
     */
    public Integer getDepth() {

        // Depth is the count of '/' in the relative path. "a/b/c" gives 2, and a bare name or a
        // null path gives 0.
        int depth = 0;

        String path = this.relativePath == null ? "" : this.relativePath.toString();

        for (int i = 0, tot = path.length(); i < tot; i++) {
            if (path.charAt(i) == '/') {
                depth++;
            }
        }

        return new Integer(depth);
    }

    /**
     * Method to deserialize this entry from a ByteBuffer
     *
     * @param buf the ByteBuffer to read from
     */
    protected void initialize(ByteBuffer buf) {

        // populate the common target entry information
        super.initialize(buf);

        // retrieve fixed length info
        byte slparent = buf.get();
        // Reads must mirror toBuffer exactly; the symlink-parent byte was consumed just above.
        this.mode = new Permissions(buf.getChar());
        this.links = buf.getInt();
        this.size = buf.getLong();
        this.timestamp = new ParsedTimestamp(buf.getLong());

        // FIXED_LENGTH_BYTES sets how many length ints are read (five); changing it shifts every
        // later read.
        int[] fixedlen = new int[FIXED_LENGTH_BYTES.length];

        // parse the lengths of the String content from bytes
        for (int i = 0; i < fixedlen.length; i++) {
            fixedlen[i] = buf.getInt();
        }

        // parse the number of properties
        int propNum = buf.getInt();

        // if we have properties, get their lengths

        int[][] propertyLengthList = null;

        // A count of 0 or less reads no pairs and leaves the property arrays unassigned.
        if (propNum > 0) {
            propertyLengthList = new int[propNum][];
            // now get 2 ints, first= tag and second=val
            for (int i = 0; i < propNum; i++) {
                propertyLengthList[i] = new int[]{buf.getInt(), buf.getInt()};
            }

        }
        // populate the byte array with fixed positions of String lengths (using fixed offsets)
        byte[][] content = new byte[fixedlen.length][];
        // pull data based on length from previous step
        for (int i = 0; i < content.length; i++) {
            // Zero means the value was null or empty on write, so the slot stays null and no bytes
            // are consumed.
            if (fixedlen[i] > 0) {
                // if positive, then it's a field that was set
                content[i] = new byte[fixedlen[i]];
                buf.get(content[i]);
            }
        }

        // Always created anew, so a deserialized entry never has a null owner or path, even when
        // every length was 0.
        this.owner = new Owner();
        this.relativePath = new RelativeUriPath();

        // Any byte other than 1 leaves the symlink-parent flag unset.
        if (slparent == (byte) 1) {
            this.relativePath.setSymlinkParent();
        }

        if (content[0] != null) {
            owner.setUser(new String(content[0]));
        }
        if (content[1] != null) {
            owner.setGroup(new String(content[1]));
        }
        if (content[2] != null) {
            this.relativePath.setRelativeDir(new String(content[2]));
        }
        if (content[3] != null) {
            this.relativePath.setName(new String(content[3]));
        }
        if (content[4] != null) {
            this.relativePath.setResolvedPath(new String(content[4]));
        }

        // now use the property names based on the length list read initially (above)

        if (propNum > 0) {
            // Names are read before values, matching the order toBuffer writes their bytes.
            this.propertyNames = new String[propNum];
            for (int i = 0; i < propNum; i++) {
                byte[] bName = new byte[propertyLengthList[i][0]];
                buf.get(bName);
                this.propertyNames[i] = new String(bName);
            }
            this.propertyValues = new String[propNum];
            for (int i = 0; i < propNum; i++) {
                byte[] bVal = new byte[propertyLengthList[i][1]];
                buf.get(bVal);
                this.propertyValues[i] = new String(bVal);
            }
        }
    }

    /*
     * returns the length of the combined names & values for all properties
     */
    private int getPropertiesLength() {
        // Sums the byte lengths of every name and value. propertyValues must be at least as long
        // as propertyNames.
        int len = 0;
        if (propertyNames != null) {
            for (int i = 0; i < propertyNames.length; i++) {
                len += propertyNames[i].getBytes().length + propertyValues[i].getBytes().length;
            }
        }
        return len;
    }

    /**
     * Returns the owner bean for this entry
     *
     * @see Owner
     */
    public Owner getOwner() {
        return owner;
    }

    /**
     * Sets the owner bean for this entry
     */
    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    /**
     * Returns the number of links for this resource
     */
    public int getLinks() {
        return links;
    }

    /**
     * Sets the number of links for this resource
     */
    public void setLinks(int links) {
        this.links = links;
    }

    /**
     * Returns the long-hand Unix file permissions bean for this resource (*nix only)
     *
     * @see Permissions
     */
    public Permissions getMode() {
        return mode;
    }

    /**
     * Set the long-hand Unix file permissions bean for this resource (*nix only)
     */
    public void setMode(Permissions mode) {
        this.mode = mode;
    }

    /**
     * Returns the names of the extra properties
     */
    public String[] getPropertyNames() {
        return propertyNames;
    }

    /**
     * Sets the names of the extra properties
     */
    public void setPropertyNames(String[] propertyNames) {
        this.propertyNames = propertyNames;
    }

    /**
     * Returns the values of the extra properties
     */
    public String[] getPropertyValues() {
        return propertyValues;
    }

    /**
     * Sets the values of the extra properties
     */
    public void setPropertyValues(String[] propertyValues) {
        this.propertyValues = propertyValues;
    }

    /**
     * Returns a path bean, which allows conversion between filesystem paths and uri paths
     *
     * @see RelativeUriPath
     */
    public RelativeUriPath getRelativePath() {
        return relativePath;
    }

    /**
     * Sets a path bean, which allows conversion between filesystem paths and uri paths
     *
     * @see RelativeUriPath
     */
    public void setRelativePath(RelativeUriPath relativePath) {
        this.relativePath = relativePath;
    }

    /**
     * Returns the size of the resource
     */
    public long getSize() {
        return size;
    }

    /**
     * Sets the size of the resource
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Return the timestamp wrapper for the last modified date of the resource
     *
     * @see ParsedTimestamp
     */
    public ParsedTimestamp getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp wrapper for the last modified date of the resource
     *
     * @see ParsedTimestamp
     */
    public void setTimestamp(ParsedTimestamp timestamp) {
        this.timestamp = timestamp;
    }

}
