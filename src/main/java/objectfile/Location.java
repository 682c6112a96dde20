package objectfile;

/** A place in a source file, for error messages: file:line or file:line:column. */
public class Location {
    private String file;
    private int line; // Counts from 1
    private int column; // Character index in the line, or -1 when not known

    public Location(String file, int line) {
        this(file, line, -1);
    }

    public Location(String file, int line, int column) {
        this.file = file;
        this.line = line;
        this.column = column;
    }

    public String toString() {
        String out = file + ":" + line;
        if (column >= 0) {
            out += ":" + column;
        }
        return out;
    }
}
