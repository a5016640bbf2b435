package ncsa.tools.trebuchet.core.data;

import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import ncsa.tools.common.util.PathUtils;

/**
 * Copy record stored after the ReverseLookupEntry fields. Its layout is two longs, two ints, four
 * longs, four string length ints, then the string bytes in the same order. toBuffer and initialize
 * must list the fields in exactly this order.
 */
public final class CopyEntry extends ReverseLookupEntry {

    /**
     * The fixed part ends right after the last length int: 86 + 4 = 90. The copy fields before the
     * first length take 8+8+4+4+8+8+8+8 = 56 bytes, so these offsets leave 74 - 56 = 18 bytes for
     * the superclass fields.
     */
    public static final int HEADER_LENGTH = 90;
    // offsets of the String length fields for the copy-specific values
    public static final int[] FIXED_LENGTH_BYTES = {74, 78, 82, 86};

    private long firstUpdated, lastUpdated;
    private int attempts, duplicateTag;
    private long sourceSize, tmpSize, targetSize;
    private Long modified;
    private String normalizedSrcPath;
    private String normalizedSymlink;
    private String normalizedTmpPath;
    private String normalizedTgtPath;

    public static final String TAG_ATTEMPTS = "entry.attempts";
    public static final String TAG_MODIFIED = "entry.modified";

    /**
     * Simple constructor for CopyEntry<br>
     * Uses superclass for base initialization
     */
    public CopyEntry() {
        super();
        // initial values
        firstUpdated = 0;
        lastUpdated = 0;
        attempts = 0;
        // indicate this is not a duplicate, i.e. no tag needs to be added
        duplicateTag = -1;
        sourceSize = 0;
        tmpSize = 0;
        targetSize = 0;
        // Kept non-null because toBuffer and toString unbox it.
        modified = new Long(0);
        normalizedSrcPath = null;
        normalizedSymlink = null;
        normalizedTmpPath = null;
        normalizedTgtPath = null;
    }

    public CopyEntry(ByteBuffer buf) {
        super(buf);
    }

    /**
     * Serialize this entry (and superclasses) to a ByteBuffer.<br>
     * After populating the ByteBuffer will be properly flipped
     *
     * @param buf the ByteBuffer to fill
     */
    public void toBuffer(ByteBuffer buf) {
        // populate the common cache entry information
        super.toBuffer(buf);

        // copy entry specific properties
        buf.putLong(firstUpdated);
        buf.putLong(lastUpdated);
        buf.putInt(attempts);
        buf.putInt(duplicateTag);
        buf.putLong(sourceSize);
        buf.putLong(tmpSize);
        buf.putLong(targetSize);
        buf.putLong(modified.longValue());

        // create a list that contains all the paths/values in question
        String[] paths = {normalizedSrcPath, normalizedSymlink, normalizedTmpPath, normalizedTgtPath};

        // length header section
        for (int i = 0; i < paths.length; i++) {
            // these values can be null, in which case we store a length of 0
            buf.putInt(paths[i] == null ? 0 : paths[i].getBytes().length);
        }

        // list content section
        for (int i = 0; i < paths.length; i++) {
            // the null check is critical, if a value is null we do not write it
            // we know it's null length already, and reading the next entries "length" will give position
            if (paths[i] != null) {
                // An empty string also stores length 0 and writes no bytes, so it reads back as
                // null.
                buf.put(paths[i].getBytes());
            }
        }

        // The class is final, so this flip ends the record. It sets the limit to the bytes written
        // and rewinds to position 0 for reading.
        buf.flip();
    }

    /**
     * A detailed String representation of this entry
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        // The end time is only shown alongside a start time, so an entry with only lastUpdated set
        // shows neither.
        if (firstUpdated > 0) {
            sb.append("(start, ").append(firstUpdated).append(")");
            if (lastUpdated > 0) {
                sb.append("(end, ").append(lastUpdated).append(")");
            }
        }
        sb.append("(attempts, ").append(attempts).append(")");
        sb.append("(sourceSize, ").append(sourceSize).append(")");
        sb.append("(tmpSize, ").append(tmpSize).append(")");
        sb.append("(targetSize, ").append(targetSize).append(")");
        sb.append("(sourceLastModified, ").append(modified.longValue()).append(")");
        sb.append("(normalizedSrcPath, ").append(normalizedSrcPath).append(")");
        if (normalizedSymlink != null) {
            sb.append("(normalizedSymlink, ").append(normalizedSymlink).append(")");
        }
        if (normalizedTmpPath != null) {
            sb.append("(normalizedTmpPath, ").append(normalizedTmpPath).append(")");
        }
        // Uses the getter, so a tagged duplicate shows its renamed target.
        sb.append("(normalizedTgtPath, ").append(getNormalizedTgtPath()).append(")");
        return sb.toString();
    }

    /**
     * Returns the type, paths and sizes of this entry
     */
    public String toShortString() {
        StringBuffer sb = new StringBuffer(super.toShortString());
        // type & name for sorting
        sb.append(this.type).append(" ");
        sb.append(" (").append(normalizedSrcPath).append(" ").append(sourceSize).append(")");

        if (normalizedSymlink != null) {
            sb.append(" (").append(normalizedSymlink)
                    .append(" ")
                    .append(")");
        }

        if (normalizedTmpPath != null) {
            sb.append(" (").append(normalizedTmpPath)
                    .append(" ")
                    .append(tmpSize)
                    .append(")");
        }

        sb.append(" (").append(getNormalizedTgtPath()).append(" ").append(targetSize).append(")");
        return sb.toString();
    }

    /**
     * Byte count toBuffer writes: header plus each non-null path's length in bytes. For example,
     * src "a/b" and tgt "c/d" with no symlink or tmp gives 90 + 3 + 3 = 96. It counts the raw
     * target, not the tagged name, because the raw one is what gets serialized.
     */
    public int length() {

        // get the base length of this entry and it's parent (as common fields are at the start of each entry)
        int total = HEADER_LENGTH + (normalizedSrcPath == null ? 0 : normalizedSrcPath.getBytes().length) +
                (normalizedSymlink == null ? 0 : normalizedSymlink.getBytes().length) +
                (normalizedTmpPath == null ? 0 : normalizedTmpPath.getBytes().length) +
                (normalizedTgtPath == null ? 0 : normalizedTgtPath.getBytes().length);

        return total;
    }

    /**
     * Copy entries carry no depth.
     */
    public Integer getDepth() {
        return null;
    }

    /**
     * Method to deserialize this entry from a ByteBuffer
     *
     * @param buf the ByteBuffer to read from
     */
    protected void initialize(ByteBuffer buf) {

        // populate the common cache entry information
        super.initialize(buf);

        // copy entry specific properties
        firstUpdated = buf.getLong();
        lastUpdated = buf.getLong();
        attempts = buf.getInt();
        duplicateTag = buf.getInt();
        sourceSize = buf.getLong();
        tmpSize = buf.getLong();
        targetSize = buf.getLong();
        modified = new Long(buf.getLong());

        // parse the lengths of the String content from bytes
        int[] fixedlen = null;

        // Sized by FIXED_LENGTH_BYTES, so that array decides how many length ints are read; it has
        // to stay at the four paths toBuffer writes.
        fixedlen = new int[CopyEntry.FIXED_LENGTH_BYTES.length];
        for (int i = 0; i < fixedlen.length; i++) {
            fixedlen[i] = buf.getInt();
        }

        // pull data based on length from previous step
        int i, srcLen, symlinkLen, tmpLen, tgtLen;

        i = 0;
        // Order is src, symlink, tmp, tgt, the same order toBuffer wrote them in.
        srcLen = fixedlen[i++];
        symlinkLen = fixedlen[i++];
        tmpLen = fixedlen[i++];
        tgtLen = fixedlen[i];

        // the value may be null, initially set array to null
        byte[] bytes = null;
        // if > 0 then it's a valid value in the buffer, retrieve it
        if (srcLen > 0) {
            // A zero length consumes no bytes and leaves the field unassigned.
            bytes = new byte[srcLen];
            buf.get(bytes);
            normalizedSrcPath = new String(bytes);
            bytes = null;
        }

        if (symlinkLen > 0) {
            bytes = new byte[symlinkLen];
            buf.get(bytes);
            normalizedSymlink = new String(bytes);
            bytes = null;
        }

        if (tmpLen > 0) {
            bytes = new byte[tmpLen];
            buf.get(bytes);
            normalizedTmpPath = new String(bytes);
            bytes = null;
        }

        if (tgtLen > 0) {
            bytes = new byte[tgtLen];
            buf.get(bytes);
            normalizedTgtPath = new String(bytes);
            bytes = null;
        }
    }

    public String getNormalizedSrcPath() {
        return normalizedSrcPath;
    }

    public void setNormalizedSrcPath(String normalizedSrcPath) {
        this.normalizedSrcPath = normalizedSrcPath;
    }

    /**
     * Returns the target path, renamed by the duplicate tag when one is set.
     */
    public String getNormalizedTgtPath() {
        // A negative tag (the default -1) means no duplicate. A tag of 0 or more renames the
        // stored target through PathUtils.duplicateName, and the stored field itself is never
        // changed.
        if (duplicateTag >= 0) {

            try {
                return PathUtils.duplicateName(normalizedTgtPath, duplicateTag);
            } catch (URISyntaxException e) {
                // Rethrown unchecked so callers of this getter need not handle URISyntaxException.
                throw new RuntimeException(e);
            }
        }
        // no duplicate, so just return the name
        return normalizedTgtPath;
    }

    public void setNormalizedTgtPath(String normalizedTgtPath) {
        this.normalizedTgtPath = normalizedTgtPath;
    }

    public String getNormalizedTmpPath() {
        return normalizedTmpPath;
    }

    public void setNormalizedTmpPath(String normalizedTmpPath) {
        this.normalizedTmpPath = normalizedTmpPath;
    }

    public long getSourceSize() {
        return sourceSize;
    }

    public void setSourceSize(long sourceSize) {
        this.sourceSize = sourceSize;
    }

    public long getTargetSize() {
        return targetSize;
    }

    public void setTargetSize(long targetSize) {
        this.targetSize = targetSize;
    }

    public long getTmpSize() {
        return tmpSize;
    }

    public void setTmpSize(long tmpSize) {
        this.tmpSize = tmpSize;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public Long getModified() {
        return modified;
    }

    /**
     * Must not be null, since toBuffer and toString unbox it.
     */
    public void setModified(Long modified) {
        this.modified = modified;
    }

    public int getDuplicateTag() {
        return duplicateTag;
    }

    /**
     * Set to -1 to clear. Any value of 0 or more changes what getNormalizedTgtPath, toString and
     * toShortString report.
     */
    public void setDuplicateTag(int duplicateTag) {
        this.duplicateTag = duplicateTag;
    }

    public String getNormalizedSymlink() {
        return normalizedSymlink;
    }

    public void setNormalizedSymlink(String normalizedSymlink) {
        this.normalizedSymlink = normalizedSymlink;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public long getFirstUpdated() {
        return firstUpdated;
    }

    public void setFirstUpdated(long firstUpdated) {
        this.firstUpdated = firstUpdated;
    }

}
