/*
 * Drives whole levels through the Phone harness and checks the rating the game awards against one
 * recomputed from table 194, then follows the results screens with the fire key. The first test
 * also paints a triangle into a small image with Game.fillTriangle and reads one pixel back. Both
 * tests start from Phone.menu() and set option 4 before playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {
    // the stars a run earns by the goals of its level: time trials by time, others by score (and items)
    private static int stars(int level, Player player) {
        // Column 0 of the level's row picks the rule: a type of at most 1 compares time against
        // each goal, any higher type compares score, and only type 3 also checks item masks.
        int type = SoundResources.get(194, level, 0);
        int rating = 0;
        for (int goal = 0; goal < 3; goal++) {
            // Goals sit in columns 6, 5 and 4, their item masks in 10, 9 and 8. A later goal that
            // is reached overwrites the rating, so the result is the highest goal met rather than
            // a count: goals 1 and 3 met but not 2 gives 3.
            int value = SoundResources.get(194, level, 6 - goal);
            boolean reached = type <= 1 ? player.getTime() <= value : player.getScore() >= value;
            for (int item = 0; type == 3 && item < 12; item++) {
                // A set bit in the mask demands at least one of that item, and a clear bit passes
                // whatever the count.
                reached &= (SoundResources.get(194, level, 10 - goal) >> item & 1) == 0 || player.getItemCounts()[item] > 0;
            }
            rating = reached ? goal + 1 : rating;
        }
        return rating;
    }

    @Test
    public void aLevelPlayedWithKeysEndsInTheResultsWithItsRatingAndNextOpensTheFollowingLevel() throws Exception {
        Game game = Phone.menu();
        game.setOption(4, 1);
        Player player = Phone.play(5);
        assertTrue(player.getState() == 3);
        assertEquals(stars(5, player), game.rating);
        Phone.shown(15);
        assertEquals(33, game.getScreen());
        // Text 158 on the results screen must end with the run's score digits.
        assertTrue(Texts.get(158).endsWith(String.valueOf(player.getScore())));
        Phone.press(Phone.FIRE);
        Phone.shown(33);
        Phone.press(Phone.FIRE);
        Phone.shown(13);
        assertEquals(Texts.get(39), Texts.get(28));
        Image image = Image.createImage(8, 8);
        Gfx gfx = new Gfx(image);
        gfx.setColor(0xff000000);
        Vertex[] corners = {new Vertex(), new Vertex(), new Vertex()};
        // Pixel (3, 2) lies inside the triangle (0,0), (4,0), (4,4) once the shift of 10 is
        // undone, so it is the pixel expected to be painted black.
        corners[1].set(4 << 10, 0);
        corners[2].set(4 << 10, 4 << 10);
        game.fillTriangle(gfx, corners[0], corners[1], corners[2]);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 3, 2, 1, 1);
        // Masking with 0xffffff drops the alpha byte, leaving only the colour to compare.
        assertEquals(0, pixel[0] & 0xffffff);
    }

    @Test
    public void timeTrialsAreRatedByTimeAndCollectorRunsByScoreAndItems() throws Exception {
        Game game = Phone.menu();
        game.setOption(4, 0);
        // Each level is played with option 4 at 0, and screen 15 is awaited before the next level
        // begins.
        int[] levels = {6, 7};
        for (int i = 0; i < levels.length; i++) {
            Player player = Phone.play(levels[i]);
            assertEquals(stars(levels[i], player), game.rating);
            Phone.shown(15);
        }
    }
}
