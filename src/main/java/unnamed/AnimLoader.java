package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Loads the plain UTF-8 data files. A ".2d" file holds one row of comma-separated numbers a line,
 * a ".3d" file blocks of such rows separated by a blank line, and a ".cwa" file lines whose cells
 * are separated by tabs, in groups separated by a blank line. One shared instance serves every
 * load, so callers take the result before the next load and then release it.
 */
public class AnimLoader {

    private static AnimLoader instance;

    /** The table of the last ".2d" file. */
    public short[][] data;

    /** The tables of the last ".3d" file. */
    public short[][][] scripts;

    /** The line groups of the last ".cwa" file. */
    private String[][] strings;

    public static AnimLoader getInstance() {
        if (instance == null) {
            instance = new AnimLoader();
        }
        return instance;
    }

    /**
     * Reads name + "." + ext and keeps the result by the kind of file. Returns false, and keeps
     * nothing, for a missing or unreadable file.
     */
    public boolean load(String name, String ext) {
        // Release first, so a failed load keeps nothing, not even the previous result.
        release();
        try {
            InputStream in = AnimLoader.class.getResourceAsStream(name + "." + ext);
            if (in == null) {
                return false;
            }
            String[][] groups = readGroups(in);
            if ("2d".equals(ext)) {
                // A ".2d" file uses only its first group; rows after a blank line are dropped.
                data = toTable(groups.length > 0 ? groups[0] : new String[0]);
            } else if ("3d".equals(ext)) {
                scripts = new short[groups.length][][];
                for (int i = 0; i < groups.length; i++) {
                    scripts[i] = toTable(groups[i]);
                }
            } else {
                // Any extension other than "2d" and "3d" is kept as string groups.
                strings = groups;
            }
            return true;
        } catch (Exception ex) {
            // A cell that is not a number makes parseInt throw, so nothing partly built is kept.
            release();
            return false;
        }
    }

    /** The groups of the last ".cwa" file; each line is one whole string. */
    public String[][] getStrings() {
        return strings;
    }

    /** The lines of group 0 split at tabs; a cell that reads as a number is an Integer. */
    public Object[][] getMeshes() {
        // Needs a loaded ".cwa" file with at least one group; strings is null otherwise.
        Object[][] rows = new Object[strings[0].length][];
        for (int i = 0; i < rows.length; i++) {
            String[] cells = split(strings[0][i], '\t');
            rows[i] = new Object[cells.length];
            for (int j = 0; j < cells.length; j++) {
                try {
                    rows[i][j] = new Integer(Integer.parseInt(cells[j].trim()));
                } catch (NumberFormatException ex) {
                    rows[i][j] = cells[j];
                }
            }
        }
        return rows;
    }

    /** Drops the references to the last result; arrays already handed out stay as they are. */
    public void release() {
        data = null;
        scripts = null;
        strings = null;
    }

    /** Reads the whole stream as UTF-8 lines; blank lines end a group. */
    private static String[][] readGroups(InputStream in) throws Exception {
        Vector groups = new Vector();
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        try {
            int c;
            do {
                c = reader.read();
                // End of stream closes the last line like a newline. A blank line only closes a
                // group that has lines, so runs of blank lines make one break and leading blank
                // lines are ignored.
                if (c == '\n' || c == -1) {
                    if (line.length() > 0) {
                        lines.addElement(line.toString());
                        line.setLength(0);
                    } else if (lines.size() > 0) {
                        groups.addElement(toArray(lines));
                        lines.removeAllElements();
                    }
                } else if (c != '\r' && c != 0xFEFF) {
                    line.append((char)c);
                }
            } while (c != -1);
        } finally {
            reader.close();
        }
        // Closes the last group when the file does not end with a blank line.
        if (lines.size() > 0) {
            groups.addElement(toArray(lines));
        }
        String[][] result = new String[groups.size()][];
        groups.copyInto(result);
        return result;
    }

    private static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** Turns rows of comma-separated numbers into a table. */
    private static short[][] toTable(String[] rows) {
        short[][] table = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            String[] cells = split(rows[i], ',');
            table[i] = new short[cells.length];
            for (int j = 0; j < cells.length; j++) {
                // The cast keeps the low 16 bits: 40000 becomes -25536. An empty cell throws and
                // fails the whole load.
                table[i][j] = (short)Integer.parseInt(cells[j].trim());
            }
        }
        return table;
    }

    private static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Empty parts are kept: "1,,2" gives three cells, and "1," gives "1" and "".
        while ((end = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        return toArray(parts);
    }
}
