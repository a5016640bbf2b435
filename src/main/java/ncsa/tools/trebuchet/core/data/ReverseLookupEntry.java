/*
 * Adds a previous-entry id and a resource type to the cached entry. It writes and reads them right
 * after the superclass fields, so CopyEntry and ListEntry place their own fields after these nine
 * bytes (an 8-byte long, then a 1-byte type).
 */
package ncsa.tools.trebuchet.core.data;

import java.nio.ByteBuffer;

import ncsa.tools.common.data.resource.ResourceType;

public abstract class ReverseLookupEntry extends CacheEntry {

    protected long previousId;
    protected ResourceType type;

    protected ReverseLookupEntry() {
        super();
        previousId = 0;
        type = new ResourceType();
    }

    protected ReverseLookupEntry(ByteBuffer buf) {
        super(buf);
    }

    /*
     * Serialize this entry (and superclasses) to a ByteBuffer.
     *
     * @param buf the ByteBuffer to fill
     */
    public void toBuffer(ByteBuffer buf) {
        // Superclass bytes go first and previousId before type; initialize reads in this same
        // order, so any reordering here must be mirrored there.
        super.toBuffer(buf);
        buf.putLong(previousId);
        buf.put(type.getType());
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("(prevId, ").append(previousId).append(")");
        sb.append("(type, ").append(type).append(")");
        return sb.toString();
    }

    /**
     * A null status counts as not succeeded rather than throwing.
     */
    public boolean succeeded() {
        if (status != null && status.isSuccessful()) {
            return true;
        }
        return false;
    }

    public long getPreviousId() {
        return previousId;
    }

    public void setPreviousId(long previousId) {
        this.previousId = previousId;
    }

    public ResourceType getType() {
        return type;
    }

    public void setType(ResourceType type) {
        this.type = type;
    }

    protected void initialize(ByteBuffer buf) {

        super.initialize(buf);
        // Reads back exactly what toBuffer wrote, in the same order.
        previousId = buf.getLong();
        type = new ResourceType(buf.get());
    }

}
