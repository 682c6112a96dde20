package objectfile;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/** Memory of a segment, held as runs of bytes that do not overlap, ordered by address. */
public abstract class Block {

    /** The kinds of value that a fixup writes. */
    public enum RelocType {
        UNSWORD(4); // Unsigned 32-bit word

        private int size; // Bytes written

        RelocType(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

    // Key is the address of each run
    protected TreeMap<Long, MemoryData> memory = new TreeMap<Long, MemoryData>();

    public Collection<MemoryData> getMemory() {
        return memory.values();
    }

    /** Adds the data, refusing data that overlaps data already held. */
    public void add(MemoryData data) throws BadAddressException {
        long addr = data.getAddr();
        Map.Entry<Long, MemoryData> next = memory.ceilingEntry(addr);
        if (dataAt(addr) != null
                || (next != null && next.getKey() < addr + data.numBytes())) {
            throw new BadAddressException(null, "Data overlaps data already held.");
        }
        memory.put(addr, data);
    }

    /** True when every one of the numBytes bytes from addr is held. */
    public boolean holds(long addr, int numBytes) {
        for (int i = 0; i < numBytes; i++) {
            if (dataAt(addr + i) == null) {
                return false;
            }
        }
        return true;
    }

    /** Writes value into the numBytes held bytes from addr, big-endian. */
    public void put(long addr, long value, int numBytes) {
        for (int i = 0; i < numBytes; i++) {
            MemoryData data = dataAt(addr + i);
            data.getBytes()[(int) (addr + i - data.getAddr())] = (byte) (value >>> (8 * (numBytes - 1 - i)));
        }
    }

    // Returns the run that holds the byte at addr, or null
    private MemoryData dataAt(long addr) {
        Map.Entry<Long, MemoryData> entry = memory.floorEntry(addr);
        if (entry != null && addr < entry.getKey() + entry.getValue().numBytes()) {
            return entry.getValue();
        }
        return null;
    }
}
