package objectfile;

/** An address that is out of place: overlapping data, data past its segment, or a misaligned address. */
public class BadAddressException extends ObjectFileException {

    public BadAddressException(Location loc, String message) {
        super(loc, message);
    }
}
