package objectfile;

/** A block whose addresses are absolute memory addresses. */
public class AbsoluteSegment extends Block {
}
