/*
 * Holds one fixup read from a FIXUP record: its source location for error messages, the from
 * address whose bytes get written, the relocation type that sets how many bytes, and the to
 * address written there.
 */
package objectfile;

/** Once located, the bytes at the from address hold the to address. Ordered by from. */
public class Fixup implements Comparable<Fixup> {
    private Location loc;
    private Address fromAddr;
    private Block.RelocType relocType;
    private Address toAddr;

    public Fixup(Location loc, Address from, Block.RelocType type, Address to) {
        this.loc = loc;
        fromAddr = from;
        relocType = type;
        toAddr = to;
    }

    public Location getLocation() {
        return loc;
    }

    public Address getFromAddr() {
        return fromAddr;
    }

    public Block.RelocType getRelocType() {
        return relocType;
    }

    public Address getToAddr() {
        return toAddr;
    }

    /**
     * Compares only from addresses, so a sorted set treats two fixups at the same place as the
     * same one.
     */
    public int compareTo(Fixup other) {
        return fromAddr.compareTo(other.fromAddr);
    }
}
