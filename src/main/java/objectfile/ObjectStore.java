/*
 * Collects what a reader adds and holds it for writers: absolute data merged into one segment,
 * relocatable segments keyed by name, fixups ordered by from address, and at most one start. The
 * add methods check each item alone as it arrives. validate checks references between items, so it
 * needs every segment added first; it confirms each fixup lands in held data and writes, then
 * drops, the fixups whose addresses are both absolute.
 */
package objectfile;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/** The contents of an object file: segments, fixups and start address. Starts empty. */
public class ObjectStore implements ObjectInput, ObjectOutput {
    /**
     * Stays null until the first run of absolute data is merged in.
     */
    private AbsoluteSegment absSegment; // null while no absolute data is held
    private SortedMap<String, RelocatableSegment> relSegments = new TreeMap<String, RelocatableSegment>();
    private SortedSet<Fixup> fixups = new TreeSet<Fixup>();
    private Start start;

    public AbsoluteSegment getAbsoluteSegment() {
        return absSegment;
    }

    public SortedMap<String, RelocatableSegment> getRelocatableSegments() {
        return relSegments;
    }

    public SortedSet<Fixup> getFixups() {
        return fixups;
    }

    public Start getStart() {
        return start;
    }

    /**
     * The segment is created only when a run arrives, so adding an empty segment leaves it null;
     * runs added before an overlap stay held.
     */
    public void addAbsoluteSegment(AbsoluteSegment seg) throws BadAddressException {
        for (MemoryData data : seg.getMemory()) {
            if (absSegment == null) {
                absSegment = new AbsoluteSegment();
            }
            absSegment.add(data);
        }
    }

    public void addRelocatableSegment(RelocatableSegment seg) {
        relSegments.put(seg.getName(), seg);
    }

    public void addFixup(Fixup fixup) throws AlreadyExistsException, BadAddressException {
        Address from = fixup.getFromAddr();
        // contains compares by from address alone, so the earlier fixup at that place matches, and
        // tailSet(fixup).first() returns it for the error to cite.
        if (fixups.contains(fixup)) {
            throw new AlreadyExistsException(fixups.tailSet(fixup).first().getLocation(),
                    fixup.getLocation(), "A fixup at " + from + " is already given.");
        }
        // Only the offset is tested: a UNSWORD fixup at code+6 fails because 6 is not a multiple
        // of 4.
        if (!Util.isAligned(from.getOffset(), fixup.getRelocType())) {
            throw new BadAddressException(fixup.getLocation(), "Fixup address " + from
                    + " is not aligned to its type.");
        }
        fixups.add(fixup);
    }

    public void addStart(Start newStart) throws AlreadyExistsException, BadAddressException {
        if (start != null) {
            throw new AlreadyExistsException(start.getLocation(), newStart.getLocation(),
                    "A start address is already given.");
        }
        Address addr = newStart.getAddr();
        // The start is held to the 4-byte word size of UNSWORD.
        if (!Util.isAligned(addr.getOffset(), Block.RelocType.UNSWORD)) {
            throw new BadAddressException(newStart.getLocation(), "Start address " + addr
                    + " must be word-aligned.");
        }
        start = newStart;
    }

    public void validate() throws BadReferenceException, FixupException {
        if (start != null) {
            checkReference(start.getLocation(), start.getAddr());
        }
        // An explicit iterator lets applied fixups be removed during the walk.
        Iterator<Fixup> iter = fixups.iterator();
        while (iter.hasNext()) {
            Fixup fix = iter.next();
            Address from = fix.getFromAddr();
            Address to = fix.getToAddr();
            checkReference(fix.getLocation(), from);
            checkReference(fix.getLocation(), to);

            // The from address picks the block written to; with no absolute data the block is null
            // and the check below fails.
            Block block = from.isRelocatable() ? relSegments.get(from.getBaseName()) : absSegment;
            int size = fix.getRelocType().getSize();
            // UNSWORD writes 4 bytes, so a fixup at 3000 needs 3000 to 3003 all held.
            if (block == null || !block.holds(from.getOffset(), size)) {
                throw new FixupException(fix.getLocation(), "Fixup at " + from
                        + " writes outside the data.");
            }
            // Nothing is left to relocate: write the value and drop the fixup.
            if (!from.isRelocatable() && !to.isRelocatable()) {
                // Writes the to offset big-endian, so 12345678 at 3000 makes bytes 12 34 56 78;
                // fixups handled before a failing one stay applied and removed.
                block.put(from.getOffset(), to.getOffset(), size);
                iter.remove();
            }
        }
    }

    // A relocatable address must name a segment of the store.
    private void checkReference(Location loc, Address addr) throws BadReferenceException {
        if (addr.isRelocatable() && !relSegments.containsKey(addr.getBaseName())) {
            throw new BadReferenceException(loc, "Segment '" + addr.getBaseName()
                    + "' does not exist.");
        }
    }
}
