package objectfile;

import java.util.TreeMap;

/** A named block of a fixed size, whose addresses are offsets from its start until it is placed. */
public class RelocatableSegment extends Block {
    private String name;
    private long size;

    public RelocatableSegment(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    /** Adds the data, refusing data past the segment's size. */
    public void add(MemoryData data) throws BadAddressException {
        if (data.getAddr() + data.numBytes() > size) {
            throw new BadAddressException(null, "Data runs past the end of segment '" + name + "'.");
        }
        super.add(data);
    }

    /** Adds base to the address of every run of data. */
    public void shift(long base) {
        TreeMap<Long, MemoryData> shifted = new TreeMap<Long, MemoryData>();
        for (MemoryData data : memory.values()) {
            long addr = data.getAddr() + base;
            shifted.put(addr, new MemoryData(addr, data.getBytes()));
        }
        memory = shifted;
    }

    /** Returns an absolute segment holding this segment's data at its current addresses. */
    public AbsoluteSegment makeAbsolute() {
        AbsoluteSegment abs = new AbsoluteSegment();
        abs.memory.putAll(memory);
        return abs;
    }
}
