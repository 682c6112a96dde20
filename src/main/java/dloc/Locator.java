package dloc;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

import objectfile.AbsoluteSegment;
import objectfile.Address;
import objectfile.AlreadyExistsException;
import objectfile.BadAddressException;
import objectfile.BadReferenceException;
import objectfile.Block;
import objectfile.Fixup;
import objectfile.FixupException;
import objectfile.Location;
import objectfile.MemoryData;
import objectfile.ObjectInput;
import objectfile.ObjectOutput;
import objectfile.RelocatableSegment;
import objectfile.Start;
import objectfile.Util;

// XXX All Exceptions should contain source locations where possible!!

/*
 * This class performs two main tasks:
 * - relocates the object file (locate)
 * - creates a memory usage map (LocMap)
 */
public class Locator {
    private LocMap locMap; // Memory usage map
    private AbsoluteSegment absTable; // Absolute segment, kept at its
                                      // addresses
    private SortedMap<String, RelocatableSegment> relTable; // Key is segment
                                                            // name, item is
                                                            // segment
    private SortedSet<Fixup> fixTable; // Fixup addresses
    private Start start; // Starting address
    private static final String ABS_SEGMENT_NAME = ".abs";

    // locate() takes the object file to be relocated and the table that
    // specifies the addresses at which relocatable segments are to be placed
    public void locate(ObjectOutput objStore, ObjectInput absStore,
            SortedSet<LocItem> locItems) throws AlreadyExistsException,
            BadAddressException, BadReferenceException, FixupException,
            MemoryAllocationException {
        // absStore receives the absolute result. locMap is rebuilt on each call. The steps below
        // must keep this order, because the fixup and start steps look up addresses that
        // buildLocMap records, and buildLocMap reports an unplaced segment as a
        // MemoryAllocationException.
        locMap = new LocMap();

        absTable = objStore.getAbsoluteSegment();
        relTable = objStore.getRelocatableSegments();
        fixTable = objStore.getFixups();
        start = objStore.getStart();

        // Build the location map
        buildLocMap(locItems);

        // Remap the addresses in the object file
        makeSegmentsAbsolute(absStore);

        // Fixup addresses which depend upon the location of segments
        makeFixupsAbsolute(absStore);

        // Locate the start address
        makeStartAbsolute(absStore);

        // Ensure the output file is valid
        absStore.validate();

    }

    /**
     * Places every relocatable segment into the blocks named by the location file. Absolute memory
     * is recorded first, so relocatable placements are checked against it.
     */
    private void buildLocMap(SortedSet<LocItem> locItems)
            throws MemoryAllocationException {

        // Record the memory used by the absolute section
        if (absTable != null) {
            // Each chunk of absolute memory is recorded under '.abs', so a clash with it can be
            // reported by name.
            Iterator iter = absTable.getMemory().iterator();
            while (iter.hasNext()) {
                MemoryData md = (MemoryData) iter.next();
                locMap.add(md.getAddr(), md.numBytes(), ABS_SEGMENT_NAME);
            }
        }

        /*
         * This gives a master list of segment names. We'll keep removing things
         * from it until it's empty.
         */
        SortedSet unplacedSegmentNames = new TreeSet(relTable.keySet());

        // Load elements from the location file list into the location
        // memory map
        LocItem item;
        RelocatableSegment curSeg;
        String curName;

        long curAddr, blockSize;
        long segSize; // Size of segment being allocated
        Location loc;
        Iterator listIter;

        // Every listed segment is packed into the block, word-aligned one
        // after another. If it doesn't all fit, we bomb out.
        Iterator<LocItem> locItemsIter = locItems.iterator();
        // Blocks are visited in start-address order, the ordering of the SortedSet.
        while (locItemsIter.hasNext()) {
            item = locItemsIter.next();
            curAddr = item.getStartAddr();
            blockSize = item.getSize();
            loc = item.getLocation();

            /* Keeps track of previous segment in this allocation element:
             * we need this for word alignment.
             */
            long pos = 0;
            listIter = item.getSegNames();
            while (listIter.hasNext()) {
                curName = (String) listIter.next();
                // If still unplaced, remove and allocate segment.
                if (unplacedSegmentNames.remove(curName)) {
                    curSeg = relTable.get(curName);
                    // pos is then rounded up to a multiple of 4: 5 becomes 8, and 8 stays 8. The
                    // block start is already word-aligned by LocFileReader.
                    segSize = curSeg.getSize();

                    // Align.
                    pos = (pos + 3) & (~3);

                    // Find space in map.
                    String otherName = locMap.alreadyUses(curAddr + pos,
                            segSize);

                    // If the space is already used, bomb out.
                    if (otherName != null) {
                        // Overlap is checked before size, so a clash is reported even when the
                        // segment would also overflow its block.
                        long otherAddr = locMap.getSegmentOffset(otherName);
                        String otherDesc = "";

                        // When the other record starts earlier, the error cites the address where
                        // this segment would begin.
                        if (otherAddr < curAddr + pos) {
                            otherAddr = curAddr + pos;
                        }

                        if (otherName.equals(ABS_SEGMENT_NAME)) {
                            otherDesc = "a piece of absolute segment";
                        } else {
                            otherDesc = "segment '" + otherName + "'";
                        }
                        throw new MemoryAllocationException(loc, "Segment '"
                                + curName + "' overlaps with " + otherDesc
                                + " near memory address: "
                                + Util.toHexString(otherAddr, 8) + ".");
                    }

                    // If we don't have enough room to add the next thingy, add
                    // an error message.
                    if (pos + segSize > blockSize) {
                        // Example: block 1000-10FF (size 100) holding A of size 0A and B of size
                        // F8 puts B at pos 0C; 0C + F8 = 104 exceeds 100, leaving F4 for B.
                        String errMsg = "Insufficient memory allocated for segment '"
                                + curName
                                + "'. Space needed: "
                                + Util.toHexString(segSize, 1)
                                + ", " + "space left for segment: "
                                + Util.toHexString(blockSize - pos, 1) + ".";

                        // Add details of which other segments are using the
                        // same block, if there are any.
                        Iterator sharingIter = item.getSegNames();
                        // The block lists at least curName, so the first next() has an element.
                        // The other names are added only when the block holds more than one.
                        String sharingSegNames = "'"
                                + (String) sharingIter.next() + "'";
                        if (sharingIter.hasNext()) {
                            while (sharingIter.hasNext()) {
                                String nom = (String) sharingIter.next();
                                sharingSegNames += ", '" + nom + "'";
                            }
                            errMsg += " Segments "
                                    + sharingSegNames
                                    + " are allocated to memory block of size "
                                    + Util.toHexString(blockSize, 1);
                        }

                        throw new MemoryAllocationException(loc, errMsg);
                    }

                    // Add the running address to the base address
                    locMap.add(curAddr + pos, segSize, curName);

                    // Update last used position within block.
                    pos = pos + segSize;
                }
            }
        }

        // Check for unplaced segments
        if (!unplacedSegmentNames.isEmpty()) {
            Iterator iter;
            iter = unplacedSegmentNames.iterator();
            // The set is non-empty here, and its names come out sorted. The null location makes
            // the message print alone.
            String errMsg = (String) iter.next();
            while (iter.hasNext()) {
                String nom = (String) iter.next();
                errMsg += ", " + nom;
            }
            errMsg = "These segments do not appear in the location file: "
                    + errMsg + ".";
            throw new MemoryAllocationException(null, errMsg);
        }
    }

    /* This method makes all the segments absolute addresses. */
    private void makeSegmentsAbsolute(ObjectInput absStore) {
        RelocatableSegment seg;

        // The absolute segment is carried over unchanged. Each relocatable segment is shifted by
        // its placed address and then made absolute.
        try {
            // Add the absolute segment.
            if (absTable != null) {
                absStore.addAbsoluteSegment(absTable);
            }

            // Add the previously relocatable sections.
            Iterator<RelocatableSegment> iter = relTable.values().iterator();
            while (iter.hasNext()) {
                seg = iter.next();
                // buildLocMap placed every segment, so getSegmentOffset finds each name here.
                seg
                        .shift(locMap.getSegmentOffset(seg
                                .getName()));

                absStore.addAbsoluteSegment(seg.makeAbsolute());
            }
        } catch (BadAddressException ex) {
            throw new RuntimeException("Addresses in segments are somehow bad?!?");
        }
    }

    /*
     * This method changes the fixup addresses from relative base values to
     * absolute addresses.
     */
    private void makeFixupsAbsolute(ObjectInput absStore)
            throws AlreadyExistsException {
        // The relocatable from and to addresses of each fixup get their segment base set to the
        // placed address, and a new Fixup holding them is added to absStore.
        Iterator iter = fixTable.iterator();

        while (iter.hasNext()) {
            Fixup fix = (Fixup) iter.next();
            Location loc = fix.getLocation();
            Block.RelocType reloc = fix.getRelocType();

            Address toAdd = fix.getToAddr();

            // Absolute addresses are left as they are.
            if (toAdd.isRelocatable()) {
                String baseName = toAdd.getBaseName();
                long newBaseAddr = locMap.getSegmentOffset(baseName);

                toAdd.setBaseAddr(new Address(newBaseAddr));
            }

            Address fromAdd = fix.getFromAddr();
            if (fromAdd.isRelocatable()) {
                String baseName = fromAdd.getBaseName();
                long newBaseAddr = locMap.getSegmentOffset(baseName);

                fromAdd.setBaseAddr(new Address(newBaseAddr));
            }

            Fixup newFixup = new Fixup(loc, fromAdd, reloc, toAdd);
            try {
                absStore.addFixup(newFixup);
            } catch (BadAddressException ex) {
                throw new RuntimeException("Fixup directive has a bad address somehow?!?");
            }
        }
    }

    /*
     * This method finds the start address for this run, and makes it absolute.
     */
    private void makeStartAbsolute(ObjectInput absStore) {
        if (start != null) { // Is defined
            Location loc = start.getLocation();
            Address addr = start.getAddr();

            if (addr.isRelocatable()) {
                String baseName = addr.getBaseName();
                long newBaseAddr = locMap.getSegmentOffset(baseName);
                addr.setBaseAddr(new Address(newBaseAddr));
            }

            // start is replaced, so a later printLocMap() shows the rebased start address.
            start = new Start(loc, addr);
            try {
                absStore.addStart(start);
            } catch (AlreadyExistsException ex) {
                // We shouldn't get this, because the Start is guaranteed
                // to be new...
                throw new RuntimeException("Start directive already exists somehow?!?");
            } catch (BadAddressException ex) {
                // This should be impossible because the Address was
                // created from the Start, which created itself.
                throw new RuntimeException("Start directive has a bad address somehow?!?");
            }
        }
    }

    /** Displays the memory mapping for the segments. */
    public void printLocMap() {
        // Call only after locate(), which creates locMap.
        System.out.println("R E L O C A T I O N   M A P");
        System.out.println("===========================");
        System.out.println("Start           Size    Segment");
        System.out.println();
        System.out.println(locMap.toString());

        if (start != null) {
            System.out.println();
            System.out.println("S T A R T   A D D R E S S");
            System.out.println("=========================");
            System.out.println(start.getAddr());
            System.out.println();
        }

    }

}
