/*
 * Loads the program's data from text resources into static arrays indexed by ids below 300:
 * integer tables stored row-major with a fixed width, strings handed to Texts, image paths whose
 * Images load on demand, and hex byte blobs. init must run before any getter, since every lookup
 * indexes arrays that parse fills. Single-record RecordStores, named through setRecordNames, are
 * read and written through record id 1, with storage errors swallowed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SoundResources {
    /**
     * Read in this order, so a later file redefining an id overwrites the earlier entry.
     */
    private static final String[] FILES = {"/ui.txt", "/game.txt", "/data.txt"};
    /**
     * Upper bound on ids for tables, blobs and images; a higher id throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int COUNT = 300;
    private static int[][] tables = new int[COUNT][];
    private static int[] widths = new int[COUNT];
    private static byte[][] blobs = new byte[COUNT][];
    private static String[] imageFiles = new String[COUNT];
    private static Image[] images = new Image[COUNT];
    private static String[] recordNames;
    private static int nextImage;

    /**
     * A file missing from the jar is skipped. A read error part way keeps the text read so far,
     * which is then parsed.
     */
    public static void init() {
        for (int i = 0; i < FILES.length; i++) {
            String text = readText(FILES[i]);
            if (text != null) {
                parse(text);
            }
        }
    }

    private static String readText(String file) {
        InputStream in = SoundResources.class.getResourceAsStream(file);
        if (in == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) > 0) {
                text.append(buffer, 0, count);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(in);
        }
        return text.toString();
    }

    /**
     * Lines starting with a digit or '-' are rows of the table opened last; any other non-comment
     * line is a header "k id value", where k is t (open table), x (text), i (image path, made
     * absolute) or b (hex blob). Other kinds are parsed and ignored.
     */
    private static void parse(String text) {
        Vector rows = new Vector();
        int table = -1;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            // Blank lines and lines starting with '#' are comments; trim runs first, so
            // indentation and CR line ends don't matter.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            char kind = line.charAt(0);
            // Row values start with a digit or '-'; a colour row must begin with such a value,
            // since a leading '#' makes the line a comment.
            if (kind == '-' || (kind >= '0' && kind <= '9')) {
                rows.addElement(parseRow(line));
                continue;
            }
            if (table >= 0) {
                storeTable(table, rows);
            }
            table = -1;
            // The search starts at 2 to skip the kind character and its separator; a header
            // without a value, like "t 150", takes the id up to the line end and an empty value.
            int space = line.indexOf(' ', 2);
            if (space < 0) {
                space = line.length();
            }
            // A non-numeric id throws NumberFormatException, which nothing in parse or init
            // catches.
            int id = Integer.parseInt(line.substring(2, space));
            String value = space < line.length() ? line.substring(space + 1) : "";
            if (kind == 't') {
                table = id;
            } else if (kind == 'x') {
                Texts.set(id, unescape(value));
            } else if (kind == 'i') {
                imageFiles[id] = "/" + value;
            } else if (kind == 'b') {
                blobs[id] = parseHex(value);
            }
        }
        if (table >= 0) {
            storeTable(table, rows);
        }
    }

    /**
     * Splits on runs of any character at or below a space, so tabs and several spaces count as one
     * separator.
     */
    private static int[] parseRow(String line) {
        Vector values = new Vector();
        int start = 0;
        int length = line.length();
        while (start < length) {
            while (start < length && line.charAt(start) <= ' ') {
                start++;
            }
            int end = start;
            while (end < length && line.charAt(end) > ' ') {
                end++;
            }
            if (end > start) {
                values.addElement(new Integer(parseValue(line.substring(start, end))));
            }
            start = end;
        }
        int[] row = new int[values.size()];
        for (int i = 0; i < row.length; i++) {
            row[i] = ((Integer) values.elementAt(i)).intValue();
        }
        return row;
    }

    // "a:b:c" is a | b << 10 | c << 18, "#AARRGGBB" a colour
    private static int parseValue(String token) {
        // Long parsing lets eight hex digits with the top bit set through; the cast then gives the
        // negative int, where Integer.parseInt would throw.
        if (token.charAt(0) == '#') {
            return (int) Long.parseLong(token.substring(1), 16);
        }
        int value = 0;
        int shift = 0;
        int start = 0;
        while (true) {
            int end = token.indexOf(':', start);
            String part = token.substring(start, end < 0 ? token.length() : end);
            value |= Integer.parseInt(part) << shift;
            if (end < 0) {
                return value;
            }
            // The first field takes 10 bits and each later one 8: "3:2:1" gives 3 | 2 << 10 | 1 <<
            // 18 = 264195. Fields are not masked, so an oversized one overlaps the next.
            shift += shift == 0 ? 10 : 8;
            start = end + 1;
        }
    }

    /**
     * Width is the longest row, at least 1, and shorter rows are padded with zeros: rows of
     * lengths 3 and 1 give width 3 and six cells, the second row's columns 1 and 2 being 0.
     * Clearing rows lets the caller reuse the Vector for the next table.
     */
    private static void storeTable(int id, Vector rows) {
        int width = 1;
        int height = rows.size();
        for (int i = 0; i < height; i++) {
            width = Math.max(width, ((int[]) rows.elementAt(i)).length);
        }
        int[] data = new int[width * height];
        for (int i = 0; i < height; i++) {
            int[] row = (int[]) rows.elementAt(i);
            System.arraycopy(row, 0, data, i * width, row.length);
        }
        tables[id] = data;
        widths[id] = width;
        rows.removeAllElements();
    }

    /**
     * Only the two-character sequence backslash-n becomes a newline; each pass searches again from
     * the start.
     */
    private static String unescape(String value) {
        int index;
        while ((index = value.indexOf("\\n")) >= 0) {
            value = value.substring(0, index) + '\n' + value.substring(index + 2);
        }
        return value;
    }

    /**
     * Each pair of hex digits makes one byte; an odd last digit is dropped.
     */
    private static byte[] parseHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    // columns past a table's widest row read as 0
    public static int get(int table, int row, int column) {
        return column < widths[table] ? tables[table][row * widths[table] + column] : 0;
    }

    /**
     * Unlike get, column is not checked, so it must stay below the table's width.
     */
    public static void set(int table, int row, int column, int value) {
        tables[table][row * widths[table] + column] = value;
    }

    public static int getEntry(int table, int row) {
        return get(table, row, 0);
    }

    public static int[] getTableData(int table) {
        return tables[table];
    }

    /**
     * An id can name a table or an image; a table takes precedence, otherwise the image is loaded
     * and measured, and 0 means neither exists.
     */
    public static int getHeight(int id) {
        if (tables[id] != null) {
            return tables[id].length / widths[id];
        }
        Image image = getImage(id);
        return image == null ? 0 : image.getHeight();
    }

    public static int getWidth(int id) {
        if (tables[id] != null) {
            return widths[id];
        }
        Image image = getImage(id);
        return image == null ? 0 : image.getWidth();
    }

    public static byte[] getBytes(int id) {
        return blobs[id];
    }

    public static Image getImage(int id) {
        loadResource(id);
        return images[id];
    }

    public static void loadResource(int id) {
        // A failed load clears the path, so the id is not tried again and loadNext passes over it.
        if (images[id] == null && imageFiles[id] != null) {
            try {
                images[id] = Image.createImage(imageFiles[id]);
            } catch (Exception e) {
                imageFiles[id] = null;
            }
        }
    }

    public static boolean isLoaded(int id) {
        return tables[id] != null || blobs[id] != null || images[id] != null;
    }

    // loads the sprite images of a sprite set again
    public static void reload(int set) {
        // Column 0 of each row of the set holds an image id; each is dropped and loaded again,
        // last row first.
        for (int i = getHeight(set) - 1; i >= 0; i--) {
            int id = getEntry(set, i);
            images[id] = null;
            loadResource(id);
        }
    }

    // loads the next image not loaded yet; false once all are
    public static boolean loadNext() {
        // nextImage is a cursor over all ids; at most one image loads per call, and the call
        // returns true even if that load failed.
        while (nextImage < COUNT) {
            if (imageFiles[nextImage] != null && images[nextImage] == null) {
                loadResource(nextImage++);
                return true;
            }
            nextImage++;
        }
        return false;
    }

    public static boolean isAllLoaded() {
        // True once the cursor has passed the last id, which can happen in a call that still
        // returned true.
        return nextImage >= COUNT;
    }

    public static void releaseImages() {
        for (int i = 0; i < COUNT; i++) {
            images[i] = null;
        }
        // Image paths stay, and rewinding the cursor lets loadNext load every image again.
        nextImage = 0;
    }

    /**
     * Table 150 holds per-sprite sizes: width in column 1, height in column 2.
     */
    public static int imageWidth(int sprite) {
        return get(150, sprite, 1);
    }

    public static int imageHeight(int sprite) {
        return get(150, sprite, 2);
    }

    public static int frameRef(int sprite, int frame) {
        // Sprite in the low 10 bits, frame above: sprite 5, frame 3 gives 5 | 3072 = 3077; sprite
        // must be below 1024.
        return sprite | frame << 10;
    }

    public static String[] getRecordNames() {
        return recordNames;
    }

    public static void setRecordNames(String[] names) {
        recordNames = names;
    }

    public static boolean isStorageAvailable() {
        return recordNames != null;
    }

    /**
     * Returns null when the store does not exist (it is not created here) or on any error.
     */
    public static DataInputStream openRecord(int index) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordNames[index], false);
            // The whole record is copied into memory, so the finally can close the store before
            // the caller reads the stream.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(store);
        }
    }

    public static void writeRecord(int index, byte[] bytes) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordNames[index], true);
            // A fresh store's first record gets id 1, so the first write adds it and later writes
            // overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(store);
        }
    }

    public static void deleteRecord(int index) {
        try {
            RecordStore.deleteRecordStore(recordNames[index]);
        } catch (Exception e) {
        }
    }

    public static void readFully(DataInputStream stream, byte[] data) throws java.io.IOException {
        stream.readFully(data);
    }

    public static void readInts(DataInputStream stream, int[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readInt();
        }
    }

    public static void skip(DataInputStream stream, int count) throws java.io.IOException {
        stream.skipBytes(count);
    }

    /**
     * null and any other type are ignored; close errors are swallowed.
     */
    public static void closeQuietly(Object resource) {
        try {
            if (resource instanceof InputStream) {
                ((InputStream) resource).close();
            } else if (resource instanceof OutputStream) {
                ((OutputStream) resource).close();
            } else if (resource instanceof RecordStore) {
                ((RecordStore) resource).closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
