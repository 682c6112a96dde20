package objectfile;

/**
 * An absolute address, or a relocatable one: an offset from the start of a named segment. Prints as
 * '0000A000' or 'name+00000010'.
 */
public class Address implements Comparable<Address> {
    private String baseName; // Segment name, or null when absolute
    private long offset; // Offset from the segment start; the address itself when absolute

    public Address(long addr) {
        this(null, addr);
    }

    public Address(String name, long offset) {
        baseName = name;
        this.offset = offset;
    }

    public boolean isRelocatable() {
        return baseName != null;
    }

    public String getBaseName() {
        return baseName;
    }

    public long getOffset() {
        return offset;
    }

    /** Makes the address absolute, at base plus the offset. */
    public void setBaseAddr(Address base) {
        offset += base.getOffset();
        baseName = null;
    }

    public String toString() {
        return (baseName == null ? "" : baseName + "+") + Util.toHexString(offset, 8);
    }

    /** Absolute addresses first, then by segment name, then by offset. */
    public int compareTo(Address other) {
        if (isRelocatable() != other.isRelocatable()) {
            return isRelocatable() ? 1 : -1;
        }
        if (isRelocatable() && !baseName.equals(other.baseName)) {
            return baseName.compareTo(other.baseName);
        }
        return Long.compare(offset, other.offset);
    }
}
