/*
 * Parses object file lines and feeds them to an ObjectStore, checking each record against the
 * allow flags given at construction. read opens the file, splits each non-blank line into fields
 * and passes them to readRecord, which dispatches on the first field. Addresses and numbers go
 * through getAddress and getHex, and DATA bytes go through readData into a declared relocatable
 * segment or the store's absolute data. Errors carry the file and line, except the two file-level
 * ones, which have no location.
 */
package objectfile;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the records of an object file into a store: one record a line, fields separated by spaces
 * or tabs, numbers in hex. Blank lines are skipped.
 */
public class ObjectFileReader {
    // A letter, then letters, digits or _, as in the location file
    private static final String NAME = "\\p{L}[\\p{L}\\p{Nd}_]*";

    private ObjectStore store;
    private boolean allowNonAbsolute;
    private boolean allowFixups;
    private boolean allowStart;
    private boolean allowDebugging;
    private boolean allowMultiple;
    private boolean verboseWarnings;
    /**
     * Set before the file is opened, so a file that is not found still counts toward the one-file
     * limit.
     */
    private boolean readOne; // A file has been read

    public ObjectFileReader(ObjectStore store, boolean allowNonAbsolute, boolean allowFixups,
            boolean allowStart, boolean allowDebugging, boolean allowMultiple,
            boolean verboseWarnings) {
        this.store = store;
        this.allowNonAbsolute = allowNonAbsolute;
        this.allowFixups = allowFixups;
        this.allowStart = allowStart;
        this.allowDebugging = allowDebugging;
        this.allowMultiple = allowMultiple;
        this.verboseWarnings = verboseWarnings;
    }

    /** Adds the records of the file to the store. */
    public void read(String file) throws IOException, ObjectFileException {
        if (readOne && !allowMultiple) {
            throw new ObjectFileException(null, "Only one object file may be read.");
        }
        readOne = true;
        BufferedReader in;
        try {
            in = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            // A null location makes this error print as the bare message.
            throw new ObjectFileException(null, "File not found: " + file);
        }
        // Closes the reader however reading ends, including on an exception from a record.
        try (in) {
            String line;
            int lineNr = 0; // Lines count from 1
            while ((line = in.readLine()) != null) {
                lineNr++;
                // Trimming first keeps leading blanks from giving an empty first field; a blank
                // line then splits to a single empty field, which the next test skips.
                String[] fields = line.trim().split("[ \t]+");
                if (!fields[0].isEmpty()) { // Skip blank lines
                    readRecord(new Location(file, lineNr), fields);
                }
            }
        }
    }

    /**
     * Each case checks the field count before any flag, so a malformed record reports its count
     * first: 'FIXUP 3000 UNSWORD' has 3 fields and fails with 'FIXUP takes 3 fields.'
     */
    private void readRecord(Location loc, String[] fields) throws ObjectFileException {
        String kind = fields[0];
        switch (kind) {
        case "SEGMENT":
            checkFields(loc, fields, 3);
            if (!allowNonAbsolute) {
                throw new ObjectFileException(loc, "Relocatable segments are not allowed.");
            }
            if (!fields[1].matches(NAME)) {
                throw new ObjectFileException(loc, "Invalid segment name '" + fields[1] + "'.");
            }
            // addRelocatableSegment would replace an entry of the same name, so a repeated name is
            // refused here.
            if (store.getRelocatableSegments().containsKey(fields[1])) {
                throw new ObjectFileException(loc, "Segment '" + fields[1] + "' is declared twice.");
            }
            // The size goes through getHex, so it lies in 0 to FFFFFFFF.
            store.addRelocatableSegment(new RelocatableSegment(fields[1], getHex(loc, fields[2])));
            break;
        case "DATA":
            checkFields(loc, fields, 3);
            // The address is parsed before the bytes, so a bad address is reported ahead of bad
            // data.
            readData(loc, getAddress(loc, fields[1]), fields[2]);
            break;
        case "FIXUP":
            checkFields(loc, fields, 4);
            if (!allowFixups) {
                throw new ObjectFileException(loc, "Fixups are not allowed.");
            }
            Block.RelocType type;
            // valueOf matches the constant name exactly, so only 'UNSWORD' in capitals is
            // accepted.
            try {
                type = Block.RelocType.valueOf(fields[2]);
            } catch (IllegalArgumentException ex) {
                throw new ObjectFileException(loc, "Unknown relocation type '" + fields[2] + "'.");
            }
            // The store refuses a second fixup at the same from address and a from offset that is
            // not a multiple of the type's size.
            store.addFixup(new Fixup(loc, getAddress(loc, fields[1]), type,
                    getAddress(loc, fields[3])));
            break;
        case "START":
            checkFields(loc, fields, 2);
            if (!allowStart) {
                throw new ObjectFileException(loc, "A start address is not allowed.");
            }
            store.addStart(new Start(loc, getAddress(loc, fields[1])));
            break;
        // DEBUG takes any number of fields and is never stored; the warning shows only when
        // debugging is not allowed and warnings are verbose.
        case "DEBUG":
            // The store keeps no debugging information.
            if (!allowDebugging && verboseWarnings) {
                System.err.println(loc + ":Warning: Debugging information skipped.");
            }
            break;
        default:
            throw new ObjectFileException(loc, "Unknown record '" + kind + "'.");
        }
    }

    // Puts the bytes, given as pairs of hex digits, at addr.
    private void readData(Location loc, Address addr, String hex) throws ObjectFileException {
        // The pattern needs a non-zero, even count of hex digits: '0A0B' becomes bytes 0A and 0B,
        // while 'ABC' is refused.
        if (!hex.matches("([0-9A-Fa-f]{2})+")) {
            throw new ObjectFileException(loc, "Invalid data bytes '" + hex + "'.");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // For a relocatable address the offset becomes the run's address inside its segment.
        MemoryData data = new MemoryData(addr.getOffset(), bytes);
        try {
            if (addr.isRelocatable()) {
                // The segment must be declared by an earlier SEGMENT line, since records take
                // effect in file order.
                RelocatableSegment seg = store.getRelocatableSegments().get(addr.getBaseName());
                if (seg == null) {
                    throw new BadReferenceException(loc, "Segment '" + addr.getBaseName()
                            + "' is not declared.");
                }
                // This also refuses data that would run past the declared segment size.
                seg.add(data);
            } else {
                // Checks the address of the last byte: 4 bytes at FFFFFFFE would end at 100000001
                // and are refused.
                if (!Util.unsFitsInBits(addr.getOffset() + bytes.length - 1, 32)) {
                    throw new BadAddressException(loc, "Data runs past address FFFFFFFF.");
                }
                // Wrapping the run in its own segment lets the store merge it with the absolute
                // data read so far, refusing any overlap.
                AbsoluteSegment abs = new AbsoluteSegment();
                abs.add(data);
                store.addAbsoluteSegment(abs);
            }
        } catch (BadAddressException ex) {
            // Block.add throws with no location, so the error is rethrown with this record's
            // location; BadReferenceException is not caught, as it already has one.
            throw new BadAddressException(loc, ex.getMessage());
        }
    }

    private void checkFields(Location loc, String[] fields, int count) throws ObjectFileException {
        if (fields.length != count) {
            // A DATA line with 2 fields, for example, gives 'DATA takes 2 fields.'
            throw new ObjectFileException(loc, fields[0] + " takes " + (count - 1) + " fields.");
        }
    }

    // Reads 'hex' or 'name+hex'.
    private Address getAddress(Location loc, String field) throws ObjectFileException {
        // Splits at the first '+': 'code+10' gives segment code at offset 10, and a field with no
        // '+' is absolute.
        int plus = field.indexOf('+');
        if (plus < 0) {
            return new Address(getHex(loc, field));
        }
        String name = field.substring(0, plus);
        // The name is checked before the flag, so a bad name is reported even where relocatable
        // addresses are not allowed.
        if (!name.matches(NAME)) {
            throw new ObjectFileException(loc, "Invalid segment name '" + name + "'.");
        }
        if (!allowNonAbsolute) {
            throw new ObjectFileException(loc, "Relocatable addresses are not allowed.");
        }
        return new Address(name, getHex(loc, field.substring(plus + 1)));
    }

    // Reads a hex number from 0 to FFFFFFFF.
    private long getHex(Location loc, String field) throws ObjectFileException {
        // At most 8 digits and no sign keep the value in 0 to FFFFFFFF, so parseLong cannot fail
        // or go negative.
        if (!field.matches("[0-9A-Fa-f]{1,8}")) {
            throw new ObjectFileException(loc, "Invalid hex number '" + field + "'.");
        }
        return Long.parseLong(field, 16);
    }
}
