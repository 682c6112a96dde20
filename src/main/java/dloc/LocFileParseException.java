/*
 * Reports a location-file error as its location, a colon and the message, or the message alone
 * when the location is null.
 */
package dloc;

import objectfile.Location;
import objectfile.ObjectFileException;

public class LocFileParseException extends ObjectFileException {

    public LocFileParseException(Location loc, String msg) {
        super(loc, msg);
    }

    public String toString() {
        StringBuilder out = new StringBuilder();
        Location loc = getLocation();
        if (loc != null) {
            out.append(loc.toString());
            out.append(":");
        }
        out.append(getMessage());
        return out.toString();
    }
}
