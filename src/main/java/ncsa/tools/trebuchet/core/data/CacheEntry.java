package ncsa.tools.trebuchet.core.data;

import java.nio.ByteBuffer;

/**
 * Serialized layout of the common part: 1 status byte, then an 8-byte entry id, 9 bytes in all.
 * Subclasses write their fields after it and read them back in the same order.
 */
public abstract class CacheEntry {
    /** status for this entry */
    protected Status status = Status.UNPROCESSED;
    /** identifier */
    protected long entryId = 0;
    
    /**
     * Default
     */
    protected CacheEntry() {
    }

    /**
     * Constructor from buffer
     */
    protected CacheEntry(ByteBuffer buffer) {
        this();
        initialize(buffer);
    }

    /**
     * Serializes to a buffer
     *
     * @return Buffer
     */
    public ByteBuffer toBuffer() {
        // The buffer is sized exactly by length(), so a subclass's length() must count every byte
        // its toBuffer writes.
        ByteBuffer buffer = ByteBuffer.allocate( length() );
        toBuffer(buffer);
        return (buffer);
    }
    
    /**
     * Iff defined, returns the depth of this entry
     */
    public abstract Integer getDepth();
    
    /**
     * Serializes to a buffer
     *
     * @param buffer Target buffer.
     */
    public void toBuffer(ByteBuffer buffer) {
        buffer.put(status.value);
        buffer.putLong(entryId);
    }

    /**
     * Used by constructors
     *
     * @param buffer Initialize from buffer
     */
    protected void initialize(ByteBuffer buffer) {
        // Reads in the same order that toBuffer writes: status byte, then id.
        status = new Status(buffer.get());
        entryId = buffer.getLong();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "(status, " ).append( status ).append( ")" );
        buffer.append( "(entryId, " ).append( entryId ).append( ")" );
        return (buffer.toString());
    }

    public String toShortString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( status ).append( " " );
        buffer.append( entryId ).append( " " );
        return (buffer.toString());
    }

    /**
     * Returns the length of this entry (used for constructing a buffer)
     *
     * @return Length
     */
    public abstract int length();
    
    public Status getStatus() {
        return status;
    }

    /**
     * Sets the processing status
     *
     * @param status Processing status
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    public long getEntryId() {
        return entryId;
    }

    /**
     * Sets the entry id
     *
     * @param entryId Entry id
     */
    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }
}
