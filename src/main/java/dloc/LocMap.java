package dloc;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import objectfile.Util;

/*
 * Map records keep track of:
 * - base address where a segment begins
 * - number of bytes occupied by the segment
 * - name of segment
 * XXX Should this be split into a map and handling records?
 */

public class LocMap {
    /**
     * Records are ordered by start address. Records with equal starts compare equal, so the set
     * holds one record per start.
     */
    private SortedSet/* <MapRec> */map;

    public LocMap() {
        map = new TreeSet/* MapRec */();
    }

    public void add(long startAddr, long size, String name) {
        MapRec rec = new MapRec(startAddr, size, name);
        map.add(rec);
    }

    /**
     * Returns the name of a segment already allocated within the indicated
     * base address and size of region. If the range is free for allocation,
     * it returns null.
     */
    // XXX This method needs to be scrutinised
    public String alreadyUses(long startAddr, long size) {
        // Last byte of the probed range; e.g. start 1000 with size 10 gives 100F.
        long endAddr = startAddr + size - 1;
        // Probe record used only as a key for tailSet and headSet; its name is not read here.
        MapRec rec = new MapRec(startAddr, size, "");
        SortedSet tailSet, headSet;

        // When the recorded ranges do not overlap one another, only the first record at or after
        // startAddr and the last record before it can overlap the probe.
        tailSet = map.tailSet(rec);
        if (!tailSet.isEmpty()) {
            MapRec next = (MapRec) tailSet.first();

            if (next.startAddr <= endAddr) {
                return next.segName;
            }
        }

        headSet = map.headSet(rec);
        if (!headSet.isEmpty()) {
            MapRec prev = (MapRec) headSet.last();
            long prevEnd = prev.startAddr + prev.size - 1;

            if (prevEnd >= startAddr) {
                return prev.segName;
            }
        }

        return null;
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Returns the allocated address for the segment.
     */
    public long getSegmentOffset(String name) {
        // Linear scan in address order. For '.abs', which may have several records, the lowest
        // address is returned. An unknown name throws an unchecked exception.
        Iterator/* <MapRec> */iter = map.iterator();
        while (iter.hasNext()) {
            MapRec rec = (MapRec) iter.next();
            if (rec.segName.equals(name)) {
                return rec.startAddr;
            }
        }
        // If we've got this far, it didn't exist.
        throw new RuntimeException("Segment '" + name + "' doesn't exist!");
    }

    public String toString() {
        StringBuilder out = new StringBuilder();
        // Gaps between records are shown as '---' lines. Example: records 0/100 and 200/10 give a
        // gap at 00000100 of size 100 and a trailing gap at 00000210 of size FFFFFDF0.
        long nextStart = 0; // The next address to be used by a segment

        Iterator/* <MapRec> */iter = map.iterator();
        while (iter.hasNext()) {
            MapRec rec = (MapRec) iter.next();
            if (rec.startAddr > nextStart) {
                out.append(Util.toHexString(nextStart, 8));
                out.append(Util.printFixedRightJustified(
                        Util.toHexString(rec.startAddr - nextStart, 1), 12));
                out.append("    ---\n");
            }
            out.append(rec);
            out.append("\n");
            nextStart = rec.startAddr + rec.size;
        }
        // 0x100000000 is one past the highest 32-bit address, so a map that reaches it prints no
        // trailing gap.
        if (nextStart != 0x100000000L) {
            out.append(Util.toHexString(nextStart, 8));
            out.append(Util.printFixedRightJustified(
                    Util.toHexString(0x100000000L - nextStart, 1), 12));
            out.append("    ---\n");
        }

        return out.toString();
    }

    // For storing map records
    private class MapRec implements Comparable {
        public long startAddr;
        public long size;
        public String segName;

        public MapRec(long _startAddr, long _size, String _segName) {
            startAddr = _startAddr;
            size = _size;
            segName = _segName;
        }

        public String toString() {
            StringBuilder out = new StringBuilder();

            out.append(Util.toHexString(startAddr, 8));
            out.append(Util.printFixedRightJustified(Util.toHexString(size, 1),
                    12));
            out.append("    ");
            out.append(Util.printFixed(segName, 16));

            return out.toString();
        }

        public int compareTo(Object _other) {
            MapRec other;

            if (_other instanceof MapRec) {
                other = (MapRec) _other;
            } else {
                throw new RuntimeException("Can't compare a non-MapRec to a MapRec!");
            }
            long otherStart = other.startAddr;

            if (startAddr == otherStart) {
                return 0;
            } else if (startAddr < otherStart) {
                return -1;
            } else {
                return 1;
            }
        } // compareTo()
    } // class MapRec
}
