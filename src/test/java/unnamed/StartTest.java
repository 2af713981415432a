/*
 * Walks a fresh start with fire presses through game states 4 to 7 into state 8 showing screen 6,
 * then checks that a demo level is chosen, its player's time advances over frames, and track 1 of
 * the game's music is started, read by reflection from Sound's private players array.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import sound.mmapi.Sound;

public class StartTest {
    @Test
    public void startGoesThroughTheStartPagesToTheMainMenuWithDemoAndMusic() throws Exception {
        Game game = Phone.start();
        assertEquals(4, game.state);
        Phone.shown(3);
        Phone.press(Phone.FIRE);
        assertEquals(5, game.state);
        // On state 5 option 3 is expected at 1.
        assertEquals(1, game.getOption(3));
        Phone.press(Phone.FIRE);
        assertEquals(6, game.state);
        Phone.press(Phone.FIRE);
        assertEquals(7, game.state);
        Phone.press(Phone.FIRE);
        // Two frames pass after the last press before state 8 is checked.
        Phone.frames(2);
        assertEquals(8, game.state);
        Phone.shown(6);
        assertTrue(game.demoLevel >= 0);
        int time = game.activePlayer.getTime();
        Phone.frames(10);
        assertTrue(game.activePlayer.getTime() > time);
        Field players = Sound.class.getDeclaredField("players");
        players.setAccessible(true);
        assertTrue(((SoundPlayer[]) players.get(game.music))[1].started);
    }
}
