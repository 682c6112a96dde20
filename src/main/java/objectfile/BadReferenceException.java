package objectfile;

/** An address that names a segment which does not exist. */
public class BadReferenceException extends ObjectFileException {

    public BadReferenceException(Location loc, String message) {
        super(loc, message);
    }
}
