package objectfile;

/** A fixup that cannot be applied, as one that writes outside the data. */
public class FixupException extends ObjectFileException {

    public FixupException(Location loc, String message) {
        super(loc, message);
    }
}
