/*
 * Tests feed malformed location files, object files and their combinations to the Dloc readers and
 * locator, and compare each exception's printed text with the expected message. Each case's text
 * goes through write into a temporary folder and is then read by LocFileReader or by
 * ObjectFileReader followed by validate; the allocation cases then also run Locator.locate. The
 * error helper catches the ObjectFileException and strips the folder prefix, so the expected
 * messages name only t.dla or t.dlo with their line and column.
 */
package dloc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import objectfile.ObjectFileException;
import objectfile.ObjectFileReader;
import objectfile.ObjectStore;

/** The errors of the location file, of allocation and of the object file, read as Dloc reads them. */
public class InputErrorsTest {
    /**
     * The rule gives each test its own temporary folder, whose root is the prefix that error
     * removes from messages.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void locationFileErrors() throws Exception {
        // The missing file is named without a folder, so its message has no prefix to strip.
        assertEquals("File not found: none.dla", error(() -> readLocations("none.dla")));
        // Each pair is file text and expected message. Columns count from zero: in "1000 2X00 a"
        // the bad end address begins at column 5. Expected messages also show end addresses as
        // inclusive: "2000 2FFF" then "1000 2000" overlaps at 00002000.
        String[][] cases = {
            { "\n1000\n", "t.dla:2:4:No end address specified." },
            { "10G0 2000 a", "t.dla:1:0:Expecting start address, got an invalid hex number." },
            { "1000 2X00 a", "t.dla:1:5:Expecting end address, got an invalid hex number." },
            { "2000 1000 a", "t.dla:1:The start address must be less than the end address." },
            { "1000 2000", "t.dla:1:9:Segment name list expected." },
            { "1000 2000 1a", "t.dla:1:10:Segment name must begin with a letter!" },
            { "1000 2000 a,b", "t.dla:1:10:Segment name must consist of letters, digits or _." },
            { "1000 1FFF a b\n2000 2FFF b", "t.dla:2:10:Duplicate segment allocations for segment 'b'"
                    + " found in this file. (see t.dla:1:12)" },
            { "1000 1FFF a\n1800 2FFF b", "t.dla:2:Segment allocation lines overlap at memory address:"
                    + " 00001800. (see t.dla:1)" },
            { "2000 2FFF a\n1000 2000 b", "t.dla:2:Segment allocation lines overlap at memory address:"
                    + " 00002000. (see t.dla:1)" },
            { "1002 1FFF a", "t.dla:1:Start address of memory allocation must be word-aligned!" },
        };
        // Every case rewrites the same t.dla, replacing the previous case's text.
        for (String[] c : cases) {
            assertEquals(c[1], error(() -> readLocations(write("t.dla", c[0]))));
        }
    }

    @Test
    public void allocationErrors() throws Exception {
        // Each case is object text, location text and expected message. Because the end address is
        // inclusive, 1000 to 1003 leaves 4 bytes for an 8-byte segment.
        String[][] cases = {
            { "SEGMENT a 8\nDATA 1004 00", "1000 1FFF a", "t.dla:1:Segment 'a' overlaps with a piece"
                    + " of absolute segment near memory address: 00001004." },
            { "SEGMENT a 8", "1000 1003 a", "t.dla:1:Insufficient memory allocated for segment 'a'."
                    + " Space needed: 8, space left for segment: 4." },
            { "SEGMENT a 4\nSEGMENT b 4\nSEGMENT c 4", "1000 1FFF b",
                    "These segments do not appear in the location file: a, c." },
        };
        for (String[] c : cases) {
            // Locations are read before the object file, so a failure in either one becomes the
            // returned message.
            assertEquals(c[2], error(() -> {
                SortedSet<LocItem> items = readLocations(write("t.dla", c[1]));
                new Locator().locate(readObject(c[0]), new ObjectStore(), items);
            }));
        }
    }

    @Test
    public void objectFileErrors() throws Exception {
        assertEquals("File not found: none.dlo", error(() -> readObjectFile("none.dlo")));
        String[][] cases = {
            { "FOO 1", "t.dlo:2:Unknown record 'FOO'." },
            { "SEGMENT b", "t.dlo:2:SEGMENT takes 2 fields." },
            { "SEGMENT 1b 4", "t.dlo:2:Invalid segment name '1b'." },
            { "SEGMENT a 4", "t.dlo:2:Segment 'a' is declared twice." },
            { "DATA a+1G 00", "t.dlo:2:Invalid hex number '1G'." },
            { "DATA a+0 123", "t.dlo:2:Invalid data bytes '123'." },
            { "FIXUP a+0 WORD 0", "t.dlo:2:Unknown relocation type 'WORD'." },
            { "DATA b+0 00", "t.dlo:2:Segment 'b' is not declared." },
            { "DATA a+4 0000000000", "t.dlo:2:Data runs past the end of segment 'a'." },
            { "DATA FFFFFFFE 000000", "t.dlo:2:Data runs past address FFFFFFFF." },
            { "DATA 10 0000\nDATA 11 00", "t.dlo:3:Data overlaps data already held." },
            { "DATA a+2 0000\nDATA a+0 000000", "t.dlo:3:Data overlaps data already held." },
            { "START a+0\nSTART a+4", "t.dlo:3:A start address is already given. (see t.dlo:2)" },
            { "START a+2", "t.dlo:2:Start address a+00000002 must be word-aligned." },
            { "DATA a+0 0000000000000000\nFIXUP a+0 UNSWORD 0\nFIXUP a+0 UNSWORD 4",
                    "t.dlo:4:A fixup at a+00000000 is already given. (see t.dlo:3)" },
            { "FIXUP a+2 UNSWORD 0", "t.dlo:2:Fixup address a+00000002 is not aligned to its type." },
            { "FIXUP a+0 UNSWORD b+0", "t.dlo:2:Segment 'b' does not exist." },
            { "START b+0", "t.dlo:2:Segment 'b' does not exist." },
            { "DATA a+0 000000\nFIXUP a+0 UNSWORD 0", "t.dlo:3:Fixup at a+00000000 writes outside the data." },
        };
        for (String[] c : cases) {
            // The leading declaration is also why "SEGMENT a 4" counts as declared twice.
            assertEquals(c[1], error(() -> readObject("SEGMENT a 8\n" + c[0])));
        }
    }

    /**
     * Lets lambdas throw checked exceptions, which Runnable does not allow.
     */
    private interface Step {
        void run() throws Exception;
    }

    // Returns the error as Dloc prints it, without the folder, or null when there is none.
    private String error(Step step) throws Exception {
        try {
            // A case that raises no error returns null, so its assertEquals fails with null as the
            // actual value.
            step.run();
            return null;
        } catch (ObjectFileException e) {
            // Only ObjectFileException is caught; any other exception escapes and fails the test.
            return e.toString().replace(dir.getRoot() + File.separator, "");
        }
    }

    private String write(String name, String text) throws Exception {
        File file = new File(dir.getRoot(), name);
        // The appended newline ends the last line of every case text.
        Files.writeString(file.toPath(), text + "\n");
        // The full path is returned, so messages contain the folder root until error strips it.
        return file.getPath();
    }

    private SortedSet<LocItem> readLocations(String file) throws Exception {
        SortedSet<LocItem> items = new TreeSet<LocItem>();
        LocFileReader.read(file, items);
        return items;
    }

    private ObjectStore readObject(String text) throws Exception {
        return readObjectFile(write("t.dlo", text));
    }

    // Reads and validates the file with Dloc's flags.
    private ObjectStore readObjectFile(String file) throws Exception {
        ObjectStore store = new ObjectStore();
        new ObjectFileReader(store, true, true, true, false, false, true).read(file);
        // Validation runs after reading, so errors it raises are captured the same way as read
        // errors.
        store.validate();
        return store;
    }
}
