package objectfile;

/** An error in an object file, printed as 'location:message'. */
public class ObjectFileException extends Exception {
    private Location loc; // May be null, as for a missing file

    public ObjectFileException(Location loc, String message) {
        super(message);
        this.loc = loc;
    }

    public Location getLocation() {
        return loc;
    }

    /** Formats as 'location:message', or just the message when the location is null. */
    public String toString() {
        if (loc == null) {
            return getMessage();
        }
        return loc + ":" + getMessage();
    }
}
