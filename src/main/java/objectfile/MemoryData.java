/*
 * Pairs a start address with the bytes held from it; getBytes returns the array itself, so
 * Block.put writes into it in place.
 */
package objectfile;

/** A run of bytes at an address. */
public class MemoryData {
    private long addr;
    private byte[] bytes;

    public MemoryData(long addr, byte[] bytes) {
        this.addr = addr;
        this.bytes = bytes;
    }

    public long getAddr() {
        return addr;
    }

    public int numBytes() {
        return bytes.length;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
