/*
 * Wraps one byte as a copy or scan state. Nonzero even codes count as successful; zero and odd
 * codes count as unprocessed, failed or in progress. Equality and hashing go by the byte alone,
 * and toString maps the byte to the constant's name, which isTmpStatus then inspects.
 */
package ncsa.tools.trebuchet.core.data;

public class Status {

    // nonzero even values count as successful

    public static final Status UNPROCESSED = new Status((byte) 0x00);

    public static final Status VALID = new Status((byte) 0x01);
    public static final Status CREATE_FAILED = new Status((byte) 0x03);
    public static final Status UPDATE_FAILED = new Status((byte) 0x05);

    public static final Status DELETE_FAILED = new Status((byte) 0x07);
    public static final Status TMP_COPY_STARTED = new Status((byte) 0x09);
    public static final Status TMP_COPY_INTERRUPTED = new Status((byte) 0x0B);

    public static final Status TMP_COPY_FAILED = new Status((byte) 0x0D);
    public static final Status COPY_STARTED = new Status((byte) 0x0F);
    public static final Status COPY_INTERRUPTED = new Status((byte) 0x11);
    public static final Status COPY_FAILED = new Status((byte) 0x13);
    public static final Status TMP_DELETE_FAILED = new Status((byte) 0x15);
    public static final Status PROCESSED = new Status((byte) 0x02);
    public static final Status CREATED = new Status((byte) 0x04);

    public static final Status UPDATED = new Status((byte) 0x06);
    public static final Status DELETED = new Status((byte) 0x08);
    public static final Status TMP_COPY_COMPLETED = new Status((byte) 0x0A);

    public static final Status COPY_COMPLETED = new Status((byte) 0x0C);
    public static final Status COPY_TIMESTAMP_ABORT = new Status((byte) 0x0E);
    public static final Status TMP_DELETED = new Status((byte) 0x10);
    public static final Status SCAN_COMPLETE = new Status((byte) 0x12);
    public static final Status DONE = new Status((byte) 0x14);
    protected byte value;

    /**
     * Any byte is accepted; one not among the constants still works but prints as UNPROCESSED.
     */
    public Status(byte value) {
        this.value = value;
    }

    /**
     * Compares only the byte, so new Status((byte) 0x04) equals CREATED even though it is a
     * different instance; hashCode below keeps this consistent.
     */
    public boolean equals(Object o) {
        if ((o instanceof Status) && ((Status) o).value == this.value) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return value;
    }

    /**
     * Simple method to check if the status represents a temporary state.
     */
    public boolean isTmpStatus() {
        // Depends on the names toString returns, so renaming a case there changes this result. For
        // example, 0x0A gives "TMP_COPY_COMPLETED" and 0x15 gives "TMP_DELETE_FAILED", both true,
        // while an unlisted byte gives "UNPROCESSED" and so false.
        return toString().startsWith("TMP_");
    }

    /**
     * Simple method to determine if the status represents success or failure.
     */
    public boolean isSuccessful() {
        // only nonzero even values are considered good
        if (value == 0 || (value % 2) != 0) {
            // Reached for 0 and every odd code. For example, COPY_FAILED is 0x13 = 19 and 19 % 2 =
            // 1, so false; VALID (0x01) also lands here.
            return false;
        }
        // Reached by nonzero even codes such as CREATED 0x04 and COPY_TIMESTAMP_ABORT 0x0E.
        return true;
    }

    /**
     * Wrapped constant value (byte)
     */
    public byte value() {
        return this.value;
    }

    public String toString() {

        // The case names must stay in step with the constants above, because isTmpStatus relies on
        // them.
        return switch (value) {
            case 0x00 -> "UNPROCESSED";
            case 0x01 -> "VALID";
            case 0x15 -> "TMP_DELETE_FAILED";
            case 0x14 -> "DONE";
            case 0x13 -> "COPY_FAILED";
            case 0x12 -> "SCAN_COMPLETE";
            case 0x11 -> "COPY_INTERRUPTED";
            case 0x10 -> "TMP_DELETED";
            case 0x0F -> "COPY_STARTED";
            case 0x0E -> "COPY_TIMESTAMP_ABORT";
            case 0x0D -> "TMP_COPY_FAILED";
            case 0x0C -> "COPY_COMPLETED";
            case 0x0B -> "TMP_COPY_INTERRUPTED";
            case 0x0A -> "TMP_COPY_COMPLETED";
            case 0x09 -> "TMP_COPY_STARTED";
            case 0x08 -> "DELETED";
            case 0x07 -> "DELETE_FAILED";
            case 0x06 -> "UPDATED";
            case 0x05 -> "UPDATE_FAILED";
            case 0x04 -> "CREATED";
            case 0x03 -> "CREATE_FAILED";
            case 0x02 -> "PROCESSED";
            // Any byte not listed, such as 0x16, also reads as "UNPROCESSED".
            default -> "UNPROCESSED";
        };

    }
}
