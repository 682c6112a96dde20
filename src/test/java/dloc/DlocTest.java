/*
 * Tests the locator end to end by starting dloc.Dloc in a separate JVM, with the temporary folder
 * as its working directory, then checking its exit code, standard output, standard error and the
 * files it leaves. Before each test the example object and location files are copied into a fresh
 * folder. run replaces exitCode, out and err on each call, so each assertion reads the latest run.
 */
package dloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs Dloc as a user does, in a child JVM, on the example copied into a fresh folder. */
public class DlocTest {
    /**
     * Gives each test its own folder, so files written or renamed by one test do not carry over.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private int exitCode;
    private String out;
    private String err;

    @Before
    public void copyExample() throws Exception {
        for (String name : new String[] { "prog.dlo", "prog.dla" }) {
            // The relative path is resolved from the test JVM's working directory.
            Files.copy(Paths.get("examples", name), file(name).toPath());
        }
    }

    @Test
    public void locateWritesExecutable() throws Exception {
        run("prog");
        // err is the assertion message, so a failure shows what the child printed.
        assertEquals(err, 0, exitCode);
        // Given only 'prog', the run is expected to write prog.dlx holding only DATA and START
        // records.
        assertEquals("DATA 00001000 00002000000020284E714E75\n"
                + "DATA 00002000 48656C6C6F21\n"
                + "DATA 00003000 CAFEBABE\n"
                + "START 00001008\n", read("prog.dlx"));
    }

    @Test
    public void mapShowsSegmentsGapsAndStart() throws Exception {
        run("prog", "-m");
        assertEquals(0, exitCode);
        // Gaps show as '---' rows and, with the segments, cover the 32-bit space: 1010 plus FF0 is
        // 2000, and the last gap from 3004 of size FFFFCFFC ends at 100000000.
        assertEquals("R E L O C A T I O N   M A P\n"
                + "===========================\n"
                + "Start           Size    Segment\n\n"
                + "00000000        1000    ---\n"
                + "00001000          10    code            \n"
                + "00001010         FF0    ---\n"
                + "00002000           6    data            \n"
                + "00002006           2    ---\n"
                + "00002008          20    stack           \n"
                + "00002028         FD8    ---\n"
                + "00003000           4    .abs            \n"
                + "00003004    FFFFCFFC    ---\n\n\n"
                + "S T A R T   A D D R E S S\n"
                + "=========================\n"
                + "00001008\n\n", out);
    }

    @Test
    public void namedFilesGetTheirSuffixesAndDebugIsSkipped() throws Exception {
        Files.writeString(file("other.dlo").toPath(), "DATA 3000 00000000\nDEBUG x.c 1\n"
                + "FIXUP 3000 UNSWORD 12345678\n");
        file("prog.dla").renameTo(file("locs.dla"));
        // -l and -x take base names, which gain the .dla and .dlx suffixes.
        run("other.dlo", "-l", "locs", "-x", "exe");
        assertEquals(err, 0, exitCode);
        assertEquals("other.dlo:2:Warning: Debugging information skipped.\n", err);
        // Both fixup addresses are absolute, so the value lands in the data and no FIXUP record is
        // expected.
        assertEquals("DATA 00003000 12345678\n", read("exe.dlx"));
    }

    @Test
    public void versionAndAboutExitZero() throws Exception {
        // -version is given together with an object file and still only prints and exits 0.
        run("-version", "prog");
        assertEquals(" Dloc Locator 2007 v2.0.3 Build 298 \n", out);
        assertEquals(0, exitCode);
        run("-about");
        assertTrue(out.startsWith(" Dloc written by:\n"));
        assertEquals(0, exitCode);
    }

    @Test
    public void commandLineErrorsExitOne() throws Exception {
        // With no arguments, usage goes to standard output and the exit code is 1.
        run();
        assertTrue(out.startsWith("Usage: java dloc ObjFile"));
        assertEquals(1, exitCode);
        // Each row gives the expected error line first, then the arguments to pass.
        String[][] cases = {
            { "Dloc: Unknown option '-q'.", "prog", "-q" },
            { "Dloc: Repeated option '-l'.", "prog", "-l", "a", "-l", "b" },
            { "Dloc: Repeated option '-x'.", "prog", "-x", "a", "-x", "b" },
            { "Dloc: Missing file parameter after -l", "prog", "-l" },
            { "Dloc: Missing file parameter after -x", "prog", "-x" },
            { "Dloc: options requiring parameters cannot be grouped.", "prog", "-mx", "a" },
            { "Dloc: Duplicate object file name: other", "prog", "other" },
            { "Dloc: No object file specified.", "-m" },
        };
        for (String[] c : cases) {
            run(Arrays.copyOfRange(c, 1, c.length));
            assertEquals(c[0] + "\n", err);
            assertEquals(1, exitCode);
        }
        // None of the failing runs may leave an executable behind.
        assertFalse(file("prog.dlx").exists());
    }

    @Test
    public void failureIsLocatedAndRemovesEarlierOutput() throws Exception {
        run("prog");
        assertTrue(file("prog.dlx").exists());
        Files.writeString(file("prog.dla").toPath(), "1000 10FF code\n2000 200B data stack\n");
        run("prog");
        assertEquals("prog.dla:2:Insufficient memory allocated for segment 'stack'. Space needed: 20,"
                + " space left for segment: 4. Segments 'data', 'stack' are allocated to memory block"
                + " of size C\nDloc: No output file written.\n", err);
        assertEquals(1, exitCode);
        // The failed run must also delete the prog.dlx written by the first run.
        assertFalse(file("prog.dlx").exists());
    }

    private File file(String name) {
        return new File(dir.getRoot(), name);
    }

    private String read(String name) throws Exception {
        return Files.readString(file(name).toPath());
    }

    // Runs Dloc in the temporary folder, keeping its exit code and output.
    private void run(String... args) throws Exception {
        // Uses the same java binary and class path as the test JVM, so dloc.Dloc is found without
        // a separate build.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "dloc.Dloc"));
        cmd.addAll(Arrays.asList(args));
        // Fresh files from the folder take the child's output, read back once waitFor returns its
        // exit code.
        File outFile = dir.newFile();
        File errFile = dir.newFile();
        exitCode = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectOutput(outFile)
                .redirectError(errFile).start().waitFor();
        out = Files.readString(outFile.toPath());
        err = Files.readString(errFile.toPath());
    }
}
