/*
 * Holds the program's strings by id, below 1000, and expands %0 to %9 placeholders from ten shared
 * argument slots each time a string is read. An id can be redirected to another with setRef, and
 * set clears that redirect. Also formats times, tenths and grouped numbers, and picks fonts by
 * style.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Texts {
    private static String[] texts = new String[1000];
    private static int[] refs = new int[1000];
    private static String[] args = new String[10];
    private static final int[] SIZES = {Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_SMALL, Font.SIZE_SMALL};

    public static String get(int id) {
        if (id < 0 || id >= texts.length) {
            return "";
        }
        // refs hold the target id plus one so 0 means no redirect; a redirect is followed before
        // this id's own text is looked at.
        if (refs[id] != 0) {
            return get(refs[id] - 1);
        }
        String text = texts[id];
        if (text == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A % followed by a digit takes that argument slot, empty if unset: with slot 0 set to
            // "3", "Lap %0" gives "Lap 3". A % before any other character, or at the end, stays as
            // it is.
            if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                String arg = args[text.charAt(++i) - '0'];
                result.append(arg == null ? "" : arg);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    public static void set(int id, String text) {
        if (id >= 0) {
            texts[id] = text;
            refs[id] = 0;
        }
    }

    public static void setArg(int index, String text) {
        if (index >= 0) {
            args[index] = text;
        }
    }

    // text id shows text other from now on
    public static void setRef(int id, int other) {
        if (id >= 0) {
            refs[id] = other + 1;
        }
    }

    public static String formatTime(int millis) {
        // 4567 ms gives 4 seconds and 56 hundredths, so "0:04.56"; minutes are not capped.
        int hundredths = millis / 10 % 100;
        int seconds = millis / 1000;
        return seconds / 60 + ":" + two(seconds % 60) + "." + two(hundredths);
    }

    private static String two(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    // tenths as "12.3"
    public static String formatDecimal(int tenths) {
        return tenths / 10 + "." + tenths % 10;
    }

    // groups of three digits: "12,345"
    public static String formatValue(int value) {
        String digits = String.valueOf(value);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            // A comma goes before each digit whose remaining count is a multiple of three: 1234567
            // gives "1,234,567".
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                text.append(',');
            }
            text.append(digits.charAt(i));
        }
        return text.toString();
    }

    public static String formatProgress(int count, int goal) {
        return Math.min(count, goal) + "/" + goal;
    }

    // style 1 is the menu font, its size in pixels in style row 26
    public static Font font(int style) {
        if (style == 1) {
            // Column 18 of row 26 in table 154 is a pixel size mapped to the three MIDP sizes:
            // below 12 small, below 18 medium, else large; a missing column reads 0, so small.
            int size = SoundResources.get(154, 26, 18);
            return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size < 12 ? Font.SIZE_SMALL : size < 18 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        }
        // Other styles index SIZES cyclically: 0 is medium plain, 2 large bold, 3 and 4 small, and
        // 5 wraps to medium.
        return Font.getFont(Font.FACE_PROPORTIONAL, style == 2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, SIZES[style % SIZES.length]);
    }

    public static int fontHeight(int style) {
        return font(style).getHeight();
    }

    public static int textWidth(int id, int style) {
        return font(style).stringWidth(get(id));
    }
}
