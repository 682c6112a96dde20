package objectfile;

/** Something given twice: reported at the second place, citing the first. */
public class AlreadyExistsException extends ObjectFileException {
    private Location first; // Where the first one was given

    public AlreadyExistsException(Location first, Location loc, String message) {
        super(loc, message);
        this.first = first;
    }

    public String toString() {
        return super.toString() + " (see " + first + ")";
    }
}
