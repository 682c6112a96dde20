package dloc;

import java.util.Iterator;
import java.util.List;

import objectfile.Location;
import objectfile.Util;

/** LocItem represents one line in a location file. */

public class LocItem implements Comparable {
    private Location loc; // Location in location file
    private long startAddr; // Start address
    private long endAddr; // End address (address of LAST BYTE)
    private List<String> segNames; // List of segments to be allocated to
                                   // this range of memory

    /**
     * @param _loc
     *            Location of location item in location file, for error messages
     * @param _startAddr
     *            Start address of block of memory
     * @param _endAddr
     *            Address of last byte in block of memory
     * @param _segNameList
     *            List of segment names to be allocated to this block of memory
     */
    public LocItem(Location _loc, long _startAddr, long _endAddr,
            List<String> _segNameList) {
        // Keeps a reference to the caller's list rather than a copy.
        startAddr = _startAddr;
        endAddr = _endAddr;
        segNames = _segNameList;
        loc = _loc;
    }

    public long getStartAddr() {
        return startAddr;
    }

    public long getEndAddr() {
        return endAddr;
    }

    /**
     * Inclusive range: 1000 to 1FFF gives 0x1000 bytes.
     */
    public long getSize() {
        return endAddr - startAddr + 1;
    }

    /** Returns the location of the location item in the location file. */
    public Location getLocation() {
        return loc;
    }

    /** Returns an iterator over a list of strings (names of segments). */
    public Iterator<String> getSegNames() {
        return segNames.iterator();
    }

    /* Returns a string representation of the item. */
    public String toString() {
        // Assumes at least one segment name; LocFileParser never builds an item with an empty
        // list.
        StringBuilder out = new StringBuilder();
        out.append(Util.toHexString(startAddr, 8));
        out.append("    ");
        out.append(Util.toHexString(endAddr, 8));
        out.append("    ");
        Iterator/* <String> */iter = segNames.iterator();
        out.append((String) iter.next());
        while (iter.hasNext()) {
            out.append(", " + (String) iter.next());
        }
        return out.toString();
    }

    /**
     * Orders by start address only, so two items with the same start compare equal and a TreeSet
     * keeps just one of them. LocFileReader rejects such a line as an overlap before adding it.
     */
    public int compareTo(Object _other) {
        LocItem other;

        if (_other instanceof LocItem) {
            other = (LocItem) _other;
        } else {
            throw new RuntimeException("Can't compare a non-LocItem to a LocItem!");
        }
        long otherStart = other.getStartAddr();

        if (startAddr == otherStart) {
            return 0;
        } else if (startAddr < otherStart) {
            return -1;
        } else {
            return 1;
        }
    } // compareTo()
}
