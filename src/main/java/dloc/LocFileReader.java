/*
 * Reads a location file through LocFileParser into the caller's set, which is ordered by start
 * address. Each parsed item is checked against its neighbours in that set for overlap, then for a
 * word-aligned start, before it is added. Added items therefore never overlap items already in the
 * set. The first failure is thrown, and the parser is closed in every case.
 */
package dloc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.SortedSet;

import objectfile.AlreadyExistsException;
import objectfile.BadAddressException;
import objectfile.Block;
import objectfile.Location;
import objectfile.Util;

public class LocFileReader {

    public static void read(String filename, SortedSet<LocItem> locItems)
            throws AlreadyExistsException, BadAddressException, IOException,
            LocFileParseException{
     
        LocFileParser parser; // Each line is broken up into items to be
                               // added to the memory map.
        
        try {
            parser = new LocFileParser(filename);
        } catch (FileNotFoundException e) {
            // A missing file is reported with no location, so its message prints without a
            // location prefix.
            throw new LocFileParseException(null, "File not found: "
                    + filename);
        }

        // Read the location file, releasing it on every path
        try {
            while (parser.hasNext()) {
                LocItem item = parser.next();
                long startAddr = item.getStartAddr();
                long endAddr = item.getEndAddr();
                Location loc = item.getLocation();

                // Check for overlap
                SortedSet tailSet, headSet;

                // Items compare by start address only, so the tail set begins with any item at the
                // same or a higher start. An equal start always counts as overlap, because each
                // item's start is at most its end.
                tailSet = locItems.tailSet(item);
                if (!tailSet.isEmpty()) {
                    LocItem next = (LocItem) tailSet.first();
                    Location nextLoc = next.getLocation();
                    long nextStart = next.getStartAddr();

                    if (nextStart <= endAddr) {
                        throw new AlreadyExistsException(nextLoc, loc,
                                "Segment allocation lines overlap at memory address: "
                                        + Util.toHexString(nextStart, 8) + ".");
                    }
                }

                // Example: with 100-1FF already stored, a new 180-2FF finds it as the last
                // lower-start item, and since 1FF >= 180 the overlap is reported at 180.
                headSet = locItems.headSet(item);
                if (!headSet.isEmpty()) {
                    LocItem prev = (LocItem) headSet.last();
                    Location prevLoc = prev.getLocation();
                    long prevEnd = prev.getEndAddr();

                    if (prevEnd >= startAddr) {
                        throw new AlreadyExistsException(prevLoc, loc,
                                "Segment allocation lines overlap at memory address: "
                                        + Util.toHexString(startAddr, 8) + ".");
                    }
                }

                // Start addresses must be word-aligned.
                if (!Util.isAligned(startAddr, Block.RelocType.UNSWORD)) {
                    // This is checked only after both overlap tests, so a misaligned line that
                    // also overlaps reports the overlap instead.
                    throw new LocFileParseException(loc,
                                    "Start address of memory allocation must be "
                                    + "word-aligned!");
                }
                // Add item to map
                locItems.add(item);
            } // while more lines to parse
        } finally {
            parser.close();
        }
    }

}
