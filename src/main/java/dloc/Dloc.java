package dloc;

import java.io.File;
import java.util.SortedSet;
import java.util.TreeSet;

import objectfile.ObjectFileReader;
import objectfile.ObjectFileWriter;
import objectfile.ObjectStore;

/**
 * Dloc: The object file relocator. This class comprises the entry
 * point for Dloc.
 */
public class Dloc {
    /**
     * The version output prints these three constants together, with the revision taken from BUILD
     * by showVersion().
     */
    private static final String PROGNAME = "Dloc";
    private static final String VERSION = "2007 v2.0.3 Build ";
    private static final String BUILD = "$Revision: 298 $";

    // Command line parameters
    private static boolean printLocMap;
    private static String objFilename; // Input object file
    private static String locFilename; // Input allocation file
    private static String absFilename; // Output executable file

    /**
     * Steps run in order: parse, read, locate, write. A checked failure in any step lands in the
     * catch below, which removes the output file and exits with status 1. Command-line errors exit
     * from parseCommandLine() directly instead.
     */
    public static void main(String[] args) {
        try {
            // Read command line arguments
            parseCommandLine(args);
            // Create Object file structures
            ObjectStore objStore = new ObjectStore();
            // absStore starts empty and receives only the absolute segments, fixups and start
            // address produced by the locator.
            ObjectStore absStore = new ObjectStore();
            // Read location input file
            SortedSet/* LocItem */locItems = new TreeSet();
            LocFileReader.read(locFilename, locItems);
            // Read object input file
            ObjectFileReader objReader = new ObjectFileReader(objStore, true, // Allow
                                                                              // non-absolute
                                                                              // segments
                    true, // Allow fixups
                    true, // Allow start address
                    false, // Allow debugging
                    false, // Allow multiple object files
                    true); // Verbose warnings
            objReader.read(objFilename);
            objStore.validate();
            // Locate the object file
            Locator locator = new Locator();
            locator.locate(objStore, absStore, locItems);
            // Write absolute output file
            ObjectFileWriter exeWriter = new ObjectFileWriter(true, // Allow
                                                                    // absolute
                                                                    // segments
                    false, // Allow non-absolute segments
                    false, // Allow fixups
                    true, // Allow start address
                    false, // Allow debugging
                    true); // Allow multiple object files
            // The writer accepts only absolute segments, so every relocatable segment must have
            // been placed by the locator before this point.
            exeWriter.write(absStore, absFilename);
            // Print memory map
            if (printLocMap) {
                // The map is printed only after a successful write. A failure earlier skips it.
                locator.printLocMap();
            }
        } catch (Exception e) {
            // Delete output file
            File file = new File(absFilename);
            // Starts true so that an output file that was never created reports 'No output file
            // written.'
            boolean deleted = true;
            if (file.exists()) {
                deleted = file.delete();
            }
            // Display related error messages
            if (e instanceof RuntimeException) {
                // This should never be seen
                System.err
                        .println("Impossible Exception!?! - Bug found! YOU WIN A PRIZE!! (ok, not really...)");
                System.err
                        .println("Please simplify your program as much as possible (while still getting this exception), and email it to: maintainer@dloc.example");
                System.err.println(); // Some extra vertical space
            } else {
                // LocFileParseException and MemoryAllocationException print as 'location:message',
                // or as the bare message when no location is known.
                System.err.println(e); // Error message
            }
            // Display semantic response
            System.err.print("Dloc: "); // Add prompt
            if (deleted) {
                System.err.println("No output file written.");
            } else {
                // Output file wasn't deleted!
                System.err.println("Unable to delete '" + absFilename + "'.");
            }

            System.exit(1);
        }
    }

    /**
     * Fills the static option fields and exits the JVM on any error, so it returns only with all
     * three file names set. Example: 'prog -m' gives prog.dlo, prog.dla and prog.dlx with the map
     * enabled.
     */
    private static void parseCommandLine(String[] args) {
        // Reset first so the repeated-option checks below start from a clean state.
        objFilename = null;
        locFilename = null;
        absFilename = null;
        printLocMap = false;

        // No command line arguments displays usage information
        if (args.length == 0) {
            usage();
            System.exit(1);
        }

        int i = 0;
        while (i < args.length) {
            String arg = args[i++];
            // Version and about exit at once, ignoring any arguments after them.
            if (arg.equals("-version") || arg.equals("--version")) {
                showVersion();
                System.exit(0);
            } else if (arg.equals("-about") || arg.equals("--about")) {
                showAbout();
                System.exit(0);
            } else if (arg.equals("-l")) {
                if (locFilename != null) {
                    System.err.println("Dloc: Repeated option '-l'.");
                    System.exit(1);
                }
                // i already points past the option, so equality means no file name follows it.
                if (i == args.length) {
                    System.err.println("Dloc: Missing file parameter after -l");
                    System.exit(1);
                }
                locFilename = args[i++];
            } else if (arg.equals("-x")) {
                if (absFilename != null) {
                    System.err.println("Dloc: Repeated option '-x'.");
                    System.exit(1);
                }
                if (i == args.length) {
                    System.err.println("Dloc: Missing file parameter after -x");
                    System.exit(1);
                }
                absFilename = args[i++];
            } else if (arg.startsWith("-")) {
                // Single-letter flags may be grouped. Each 'm' toggles the map, so '-mm' leaves it
                // off.
                for (int charIx = 1; charIx < arg.length(); charIx++) {
                    char option = arg.charAt(charIx);
                    switch (option) {
                    case 'm':
                        printLocMap = !printLocMap;
                        break;
                    // '-l' and '-x' on their own were matched above, so reaching here means they
                    // were grouped, as in '-ml'.
                    case 'l':
                        /* FALLTHROUGH */
                    case 'x':
                        System.err
                                .println("Dloc: options requiring parameters cannot be grouped.");
                        System.exit(1);
                        break;
                    default:
                        System.err.println("Dloc: Unknown option '" + arg
                                + "'.");
                        usage();
                        System.exit(1);
                        break;
                    } // End option switch
                } // End option character loop
            } else {
                // XXX Must be object file...
                if (objFilename != null) {
                    System.err.println("Dloc: Duplicate object file name: "
                            + arg);
                    System.exit(1);
                }
                objFilename = arg;
            }
        } // End command line argument loop
        // Done command line processing. Do a few checks.
        if (objFilename == null) {
            System.err.println("Dloc: No object file specified.");
            System.exit(1);
        }

        // If the obj name doesn't end in ".dlo", add ".dlo" to end of name.
        if (!objFilename.endsWith(".dlo")) {
            objFilename += ".dlo";
        }

        // If there's no explicit location file, assume it's the same as the
        // input file.
        // Replace the ".dlo" with ".dla"
        if (locFilename == null) {
            // Cuts from the first '.dlo' onward. The '.dla' suffix is added below, which also
            // appends it to an explicit -l name that lacks it. Example: 'dir/prog.dlo' gives
            // 'dir/prog.dla'.
            locFilename = objFilename.substring(0, objFilename.indexOf(".dlo"));
        }

        // If there's no explicit output file, assume it's the same as the
        // input file.
        // Replace the ".dlo" with ".dlx"
        if (absFilename == null) {
            // As above, 'dir/prog.dlo' becomes 'dir/prog.dlx'.
            absFilename = objFilename.substring(0, objFilename.indexOf(".dlo"));
        }

        if (!locFilename.endsWith(".dla")) {
            locFilename += ".dla";
        }

        if (!absFilename.endsWith(".dlx")) {
            absFilename += ".dlx";
        }
    } // parseCommandLine()

    private static void usage() {
        System.out.println("Usage: java dloc ObjFile [-m] [-l LocFile] [-x ExeFile]");
        System.out.println("    ObjFile:    Object file to locate");
        System.out.println("    -m:         Display relocation map");
        System.out.println("    -l LocFile: Relocation address file");
        System.out.println("    -x ExeFile: Executable file to write");
    }

    private static void showVersion() {
        // Takes characters 11 to 14 of the revision keyword; for '$Revision: 298 $' that is '298
        // '.
        String revision = BUILD.substring(11, 15);
        System.out.println(" " + PROGNAME + " Locator " + VERSION + revision);
    }

    private static void showAbout() {
        System.out.println(" " + PROGNAME + " written by:");
        System.out.println("  2007 v2.0 Java version - Paul Bennet");
        System.out.println("  2004 v1.3 Java version - Mark Olsen");
        System.out.println("  2003 v1.0 Java version - Jane Cooper");
        System.out.println("  2002 v0.9 Ada version - Mark Olsen");
    }

} // class Dloc
