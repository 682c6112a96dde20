package objectfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Writes a store as an object file, in the records that ObjectFileReader reads. */
public class ObjectFileWriter {
    private boolean allowAbsolute;
    private boolean allowNonAbsolute;
    private boolean allowFixups;
    private boolean allowStart;
    private boolean allowMultiple;
    private boolean wroteOne; // A file has been written

    /** allowDebugging has nothing to govern: the store holds no debugging information to write. */
    public ObjectFileWriter(boolean allowAbsolute, boolean allowNonAbsolute, boolean allowFixups,
            boolean allowStart, boolean allowDebugging, boolean allowMultiple) {
        this.allowAbsolute = allowAbsolute;
        this.allowNonAbsolute = allowNonAbsolute;
        this.allowFixups = allowFixups;
        this.allowStart = allowStart;
        this.allowMultiple = allowMultiple;
    }

    /** Writes the store to the file, refusing a store that holds a kind not allowed. */
    public void write(ObjectStore store, String file) throws ObjectFileException {
        if (wroteOne && !allowMultiple) {
            throw new ObjectFileException(null, "Only one object file may be written.");
        }
        wroteOne = true;
        if (store.getAbsoluteSegment() != null && !allowAbsolute) {
            throw new ObjectFileException(null, "Absolute segments are not allowed in " + file + ".");
        }
        if (!store.getRelocatableSegments().isEmpty() && !allowNonAbsolute) {
            throw new ObjectFileException(null, "Relocatable segments are not allowed in " + file + ".");
        }
        if (!store.getFixups().isEmpty() && !allowFixups) {
            throw new ObjectFileException(null, "Fixups are not allowed in " + file + ".");
        }
        if (store.getStart() != null && !allowStart) {
            throw new ObjectFileException(null, "A start address is not allowed in " + file + ".");
        }

        StringBuilder out = new StringBuilder();
        for (RelocatableSegment seg : store.getRelocatableSegments().values()) {
            out.append("SEGMENT " + seg.getName() + " " + Util.toHexString(seg.getSize(), 1) + "\n");
            writeData(out, seg, seg.getName());
        }
        if (store.getAbsoluteSegment() != null) {
            writeData(out, store.getAbsoluteSegment(), null);
        }
        for (Fixup fix : store.getFixups()) {
            out.append("FIXUP " + fix.getFromAddr() + " " + fix.getRelocType() + " "
                    + fix.getToAddr() + "\n");
        }
        if (store.getStart() != null) {
            out.append("START " + store.getStart().getAddr() + "\n");
        }
        try {
            Files.writeString(Paths.get(file), out);
        } catch (IOException ex) {
            throw new ObjectFileException(null, "Unable to write file: " + file);
        }
    }

    // One DATA record for each run of the block; segName is null for absolute data.
    private void writeData(StringBuilder out, Block block, String segName) {
        for (MemoryData data : block.getMemory()) {
            out.append("DATA " + new Address(segName, data.getAddr()) + " ");
            for (byte b : data.getBytes()) {
                out.append(Util.toHexString(b & 0xFF, 2));
            }
            out.append("\n");
        }
    }
}
