package objectfile;

/** Number and text formatting shared by the object file classes and Dloc. */
public class Util {

    /** Upper-case hex, zero-padded to at least digits: toHexString(0xA, 4) gives '000A'. */
    public static String toHexString(long value, int digits) {
        return String.format("%0" + digits + "X", value);
    }

    /** True when 0 <= value < 2^bits. */
    public static boolean unsFitsInBits(long value, int bits) {
        return value >= 0 && (value >>> bits) == 0;
    }

    /** True when addr is a multiple of the size of type. */
    public static boolean isAligned(long addr, Block.RelocType type) {
        return addr % type.getSize() == 0;
    }

    /** Pads on the right to width; a longer string comes back whole. */
    public static String printFixed(String text, int width) {
        return String.format("%-" + width + "s", text);
    }

    /** Pads on the left to width; a longer string comes back whole. */
    public static String printFixedRightJustified(String text, int width) {
        return String.format("%" + width + "s", text);
    }
}
