package dloc;

import objectfile.Location;
import objectfile.ObjectFileException;

/** MemoryAllocationException is thrown when there's something wrong with the 
 *  memory allocation (eg, a segment is missing) or there's insufficient space 
 *  for the segments... basically, it's any overflow issue.  
 *  
 *  The LocFileParseException isn't related, except for being a descendent of 
 *  ObjectFileException.
 */
 
public class MemoryAllocationException extends ObjectFileException {

    /**
     * The location may be null, as for Locator's unplaced-segments error; toString then prints
     * only the message.
     */
    public MemoryAllocationException (Location loc, String s)  {
        super(loc, s);
    }

    /**
     * Same 'location:message' format as LocFileParseException, so both print alike in Dloc's error
     * output.
     */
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
