/*
 * Integer helpers: one shared random generator that can be reseeded, clamp, and an integer square
 * root.
 */
package unnamed;

import java.util.Random;

public final class IntMath {
    private static Random random = new Random();

    public static void setSeed(int seed) {
        random.setSeed(seed);
    }

    // a number from from (included) to to (excluded)
    public static int random(int from, int to) {
        if (to <= from) {
            return from;
        }
        // Masking the sign bit keeps the remainder non-negative.
        return from + (random.nextInt() & 0x7fffffff) % (to - from);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    public static int sqrt(int value) {
        int root = 0;
        // Builds the root one bit at a time from 2^15; the 46340 cap keeps next * next inside an
        // int, and sqrt(50) gives 7.
        for (int bit = 1 << 15; bit > 0; bit >>= 1) {
            int next = root | bit;
            if (next * next <= value && next <= 46340) {
                root = next;
            }
        }
        return root;
    }
}
