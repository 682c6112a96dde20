package objectfile;

/** What an object store takes. */
public interface ObjectInput {

    /** Merges the segment's data into the store's absolute segment. */
    void addAbsoluteSegment(AbsoluteSegment seg) throws BadAddressException;

    void addRelocatableSegment(RelocatableSegment seg);

    /** Refuses a second fixup at the same address, and one not aligned to its type. */
    void addFixup(Fixup fixup) throws AlreadyExistsException, BadAddressException;

    /** Refuses a second start, and one that is not word-aligned. */
    void addStart(Start start) throws AlreadyExistsException, BadAddressException;

    /**
     * Checks that every segment named by a fixup or the start exists and that each fixup writes
     * into data held, then applies the fixups whose addresses are both absolute.
     */
    void validate() throws BadReferenceException, FixupException;
}
