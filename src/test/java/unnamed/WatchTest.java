/*
 * Covers watching runs and pausing them. Runs watched from the results or the level info play in
 * state 10 until Phone.runTo reaches state 8 within a bound of 6000, then land back on the screen
 * they came from. The pause tests press the left soft key or call hideNotify, expect state 11 with
 * a frozen clock, and resume into state 9.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WatchTest {
    @Test
    public void theLastRunWatchedFromTheResultsEndsThereWithTheSameScoreAndTime() throws Exception {
        Game game = Phone.menu();
        game.setOption(4, 0);
        Player played = Phone.play(6);
        Phone.press(Phone.FIRE);
        Phone.shown(33);
        // Action 29 from results screen 33 starts the watch, and the active player is read only
        // after this call.
        game.handleAction(29);
        assertEquals(10, game.state);
        Player watched = game.activePlayer;
        Phone.runTo(8, 6000);
        Phone.shown(33);
        // The watched player must match the played one in score and time.
        assertEquals(played.getScore(), watched.getScore());
        assertEquals(played.getTime(), watched.getTime());
    }

    @Test
    public void theBuiltInRunIsWatchedFromTheLevelInfoAndReturnsThere() throws Exception {
        Game game = Phone.menu();
        game.handleAction(Action.make(28, 5));
        // One frame passes after handling the action made from 28 and 5, before action 31 starts
        // the built-in run.
        Phone.frames(1);
        game.handleAction(31);
        assertEquals(10, game.state);
        Player watched = game.activePlayer;
        Phone.runTo(8, 6000);
        Phone.shown(13);
        assertEquals(3, watched.getState());
    }

    @Test
    public void thePausePopupContinuesTheRun() throws Exception {
        Game game = Phone.menu();
        game.setOption(4, 0);
        Phone.begin(5);
        Phone.frames(2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.shown(17);
        assertEquals(11, game.state);
        // Time is read while paused and must be unchanged five frames later.
        int time = game.activePlayer.getTime();
        Phone.frames(5);
        assertEquals(time, game.activePlayer.getTime());
        Phone.press(Phone.FIRE);
        assertEquals(9, game.state);
        Phone.shown(25);
    }

    @Test
    public void anInterruptionPausesTheRunAndTheReadyPromptResumesIt() throws Exception {
        Game game = Phone.menu();
        game.setOption(4, 1);
        Phone.begin(5);
        // With option 4 at 1, a fire press is needed before the run reaches state 9.
        Phone.press(Phone.FIRE);
        assertEquals(9, game.state);
        game.hideNotify();
        // hideNotify alone does not change state; the next frame moves to state 11 and shows
        // screen 17.
        Phone.frames(1);
        assertEquals(11, game.state);
        Phone.shown(17);
        game.showNotify();
        Phone.press(Phone.FIRE);
        // After showNotify and fire, screen 5 shows and the run is not yet back in state 9; a
        // further frame and fire press resume it.
        Phone.shown(5);
        assertFalse(game.state == 9);
        Phone.frames(1);
        Phone.press(Phone.FIRE);
        assertEquals(9, game.state);
    }

    @Test
    public void anInterruptionInTheMenusShowsThePausedPopupUntilContinue() throws Exception {
        Game game = Phone.menu();
        game.hideNotify();
        Phone.frames(1);
        // In the menus the same interruption shows screen 16, and continuing returns to screen 6
        // in state 8.
        Phone.shown(16);
        game.showNotify();
        Phone.press(Phone.FIRE);
        Phone.shown(6);
        assertEquals(8, game.state);
    }
}
