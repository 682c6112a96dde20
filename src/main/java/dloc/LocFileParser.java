package dloc;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import objectfile.AlreadyExistsException;
import objectfile.Location;
import objectfile.Util;

/**
 * LocFileParser allows convenient iteration over allocation items in a location
 * file. Upon creation, the parser is positioned at the beginning of the
 * location file. It keeps track of the byte position.
 * 
 */

public class LocFileParser {

    // Locator allocation file to be parsed
    private String locFilename;

    // Table of segment names already used in the location file
    // XXX Should this be global?
    private SortedMap<String, Location> fileSegSet;

    // Current position in location file
    private BufferedReader in;
    private boolean atEOF;

    // Line stuff
    private String thisLine; // Current line
    private int lineNr; // Current line number
    private int lineIx; // Current byte in line
    private int lineLength; // Line length

    /**
     * Leaves the parser on the first non-blank line, so hasNext() is false for an empty or
     * all-blank file.
     */
    public LocFileParser(String filename) throws FileNotFoundException,
            IOException { // From FileReader constructor
        locFilename = filename;

        in = new BufferedReader(new FileReader(locFilename));

        fileSegSet = new TreeMap<String, Location>();
        // Line numbers count from 1: getLine() increments before each read, so the first line is
        // 1.
        lineNr = 0;
        atEOF = false;

        // Position ourselves at the first line to parse
        getLine();
    } // LocFileParser constructor

    public boolean hasNext() {
        return !atEOF;
    }

    // Releases the location file.
    public void close() throws IOException {
        in.close();
    }

    /**
     * Returns the next location item in the file. The line is parsed by
     * examining the current line; when the next line needs to be examined, it
     * is loaded.
     */
    public LocItem next() throws AlreadyExistsException, IOException,
            LocFileParseException {
        Location loc; // Location of item to return
        long startAddr, endAddr;

        if (atEOF) {
            return null; // No next
        }

        // Examine the line
        try {
            // A line is 'start end name...', separated by whitespace, e.g. '1000 1FFF code data'.
            // getLine() left lineIx on the first non-blank character.
            startAddr = getHexAddr();
        } catch (LocFileParseException ex) {
            throw new LocFileParseException(ex.getLocation(),
                    "Expecting start address, got an invalid hex number.");
        }

        // Make sure we've actually got an address...
        if (lineIx == lineLength) {
            // getHexAddr() skips trailing spaces, so reaching the line end here means only the
            // start address was given.
            loc = new Location(locFilename, lineNr, lineIx);
            throw new LocFileParseException(loc, "No end address specified.");
        }

        try {
            endAddr = getHexAddr();
        } catch (LocFileParseException ex) {
            throw new LocFileParseException(ex.getLocation(),
                    "Expecting end address, got an invalid hex number.");
        }

        // Make sure endAddr >= startAddr
        if (startAddr > endAddr) {
            // Equal addresses are accepted because the range is inclusive: '1000 1000' is one
            // byte.
            loc = new Location(locFilename, lineNr);
            throw new LocFileParseException(loc,
                    "The start address must be less than the end address.");
        }

        // Check that the segment isn't used twice in the file
        List segNameList = new ArrayList();
        Location loc2;
        String name;
        while (lineIx != lineLength) {
            loc = new Location(locFilename, lineNr, lineIx);
            name = getSegName();
            // Has it been used in the file?
            loc2 = fileSegSet.get(name);
            // Names are recorded across all lines, and before the next name is read, so a name
            // repeated within one line is caught too. The error cites the first use.
            if (loc2 != null) {
                throw new AlreadyExistsException(loc2, loc,
                        "Duplicate segment allocations for segment '" + name
                                + "' found in this file.");
            }
            fileSegSet.put(name, loc);
            segNameList.add(name);
        }
        // Reached when the end address is the last token on the line.
        if (segNameList.isEmpty()) {
            loc = new Location(locFilename, lineNr, lineIx);
            throw new LocFileParseException(loc, "Segment name list expected.");
        }

        // The item's location holds the line only, without a column.
        loc = new Location(locFilename, lineNr); // Set the correct location
        // Set your view to the next line
        getLine();

        return new LocItem(loc, startAddr, endAddr, segNameList);

    } // next()

    /*
     * Reads the next line of the location file. If there are no more lines, it
     * sets atEOF.
     */
    private void getLine() throws IOException {
        // Once EOF is reached, further calls do nothing and lineNr stops advancing.
        if (atEOF) {
            return; // No next
        }
        do {
            lineNr++;
            thisLine = in.readLine();
            if (thisLine == null) {
                atEOF = true;
                return;
            }
            lineIx = 0;
            lineLength = thisLine.length();
            // Leaves lineIx on the first token. Lines holding only whitespace are skipped by the
            // loop test.
            skipSpaces();
        } while (lineIx == lineLength); // Skip blank lines
    } // getLine()

    // Advances lineIx over whitespace.
    private void skipSpaces() {
        while (lineIx != lineLength
                && Character.isWhitespace(thisLine.charAt(lineIx))) {
            lineIx++;
        }
    }

    /*
     * Returns the next hex address. If the token isn't valid hex, an Exception
     * is thrown.
     */
    private long getHexAddr() throws LocFileParseException {
        StringBuilder hex = new StringBuilder();
        // Errors point at the column where the number starts.
        Location loc = new Location(locFilename, lineNr, lineIx);

        while (lineIx != lineLength) {
            char nextChar = thisLine.charAt(lineIx);
            // A token ends at whitespace or at the end of the line.
            if (Character.isWhitespace(nextChar))
                break;
            if (!isHexDigit(nextChar)) {
                throw new LocFileParseException(loc, "Invalid hex number.");
            }
            hex.append(nextChar);
            lineIx++;
        }
        long addr;
        try {
            // More than 16 hex digits, or a 16-digit value above the signed long range, throws
            // here.
            addr = Long.parseLong(hex.toString(), 16);
        } catch (NumberFormatException ex) {
            // Too many digits to fit in a long
            throw new LocFileParseException(loc,
                    "Hex addresses must be between 0 and FFFFFFFF.");
        }
        // Keeps addresses within 0..FFFFFFFF. For example, 100000000 parses but is rejected here.
        if (!Util.unsFitsInBits(addr, 32)) {
            throw new LocFileParseException(loc,
                    "Hex addresses must be between 0 and FFFFFFFF.");
        }
        skipSpaces();
        return addr;
    } // getHexAddr()

    // Parses a segment name
    private String getSegName() throws LocFileParseException {
        StringBuilder name = new StringBuilder();
        // Called only with lineIx on a non-whitespace character, so the first charAt below is in
        // range.
        Location loc = new Location(locFilename, lineNr, lineIx);

        // First character must be a letter
        if (!Character.isLetter(thisLine.charAt(lineIx))) {
            throw new LocFileParseException(loc,
                    "Segment name must begin with a letter!");
        }
        // Other characters must be letter, digit or _
        while (lineIx != lineLength) {
            char nextChar = thisLine.charAt(lineIx);
            if (Character.isWhitespace(nextChar))
                break; // Done part of the list
            // Names are separated by whitespace only; a comma here is rejected.
            if (!Character.isLetterOrDigit(nextChar) && nextChar != '_') {
                throw new LocFileParseException(loc,
                        "Segment name must consist of letters, digits or _.");
            }
            name.append(nextChar);
            lineIx++;
        }
        skipSpaces();
        return name.toString();

    } // getSegName()

    /**
     * Restricts digits to ASCII, since Long.parseLong alone would also accept other Unicode
     * digits.
     */
    private boolean isHexDigit(char hexCh) {
        if ((hexCh >= '0' && hexCh <= '9') || (hexCh >= 'a' && hexCh <= 'f')
                || (hexCh >= 'A' && hexCh <= 'F')) {
            return true;
        } else {
            return false;
        }
    } // isHexDigit()

}
