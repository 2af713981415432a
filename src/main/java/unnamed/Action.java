/*
 * Packs an action into one int, with the id in the low 10 bits and its argument above them; the
 * argument can be read as two parts, bits 10 to 17 and bits 18 up, so make(3, 5) gives 3 | 5120 =
 * 5123.
 */
package unnamed;

public final class Action {
    public static int make(int id, int arg) {
        return id | arg << 10;
    }

    public static int id(int action) {
        return action & 0x3ff;
    }

    public static int arg(int action) {
        return action >> 10;
    }

    public static int first(int action) {
        return action >> 10 & 0xff;
    }

    public static int second(int action) {
        return action >> 18;
    }
}
