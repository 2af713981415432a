/*
 * Checks what survives a restart and how progress unlocks content. A second Game sharing the first
 * one's midlet shows that initialize restores options while table 176 is only refilled by
 * loadGame. Other tests add points until the next reward in table 195 opens its level, wait for an
 * achievement in table 197, and step a Sound's players directly through fades, pause, mute and a
 * failing player creation.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import sound.mmapi.Sound;

public class ProgressTest {
    @Test
    public void progressOptionsAndBestRunsAreReadBackFromTheRecordsOnTheNextStart() throws Exception {
        Game game = Phone.menu();
        game.setOption(4, 0);
        Phone.play(5);
        int played = SoundResources.get(176, 7, 4);
        // Option 2 is set after the run so the new Game can be checked to come back with that
        // value.
        game.setOption(2, 0);
        Game next = new Game();
        next.midlet = game.midlet;
        next.initialize();
        assertEquals(0, next.getOption(2));
        // Before loadGame the cell is 0, so the value restored below can only come from the
        // records.
        assertEquals(0, SoundResources.get(176, 7, 4));
        next.loadGame();
        assertEquals(played, SoundResources.get(176, 7, 4));
        assertArrayEquals(game.getBestReplay(5), next.getBestReplay(5));
    }

    @Test
    public void earningPointsOpensTheLevelOfTheNextReward() throws Exception {
        Game game = Phone.menu();
        game.handleAction(Action.make(28, 5));
        int points = SoundResources.get(176, 1, 4);
        int reward = 0;
        // Skips rewards the current points already reach and rows whose column 0 is negative; with
        // 30 points and thresholds 10, 20, 50 it stops at the third row if its column 0 is not
        // negative.
        while (SoundResources.get(195, reward, 3) <= points || SoundResources.get(195, reward, 0) < 0) {
            reward++;
        }
        int level = SoundResources.get(195, reward, 0);
        assertFalse(game.checkCondition(Action.make(19, level)));
        // Action 56 adds exactly the missing points, landing on the reward's threshold in column
        // 3.
        game.handleAction(Action.make(56, SoundResources.get(195, reward, 3) - points));
        assertTrue(game.checkCondition(Action.make(19, level)));
        assertTrue(game.checkCondition(25));
    }

    @Test
    public void anAchievementIsEarnedWhenItsConditionHoldsAndShowsItsBanner() throws Exception {
        Game game = Phone.menu();
        game.setOption(4, 0);
        Phone.play(5);
        SoundResources.set(197, 0, 5, 0);
        // earned holds the seconds since the start: 0 would read as not earned
        Thread.sleep(1000);
        Phone.begin(5);
        // Up to 400 frames are allowed for the achievement's cell to become non-zero.
        for (int i = 0; i < 400 && SoundResources.get(197, 0, 5) == 0; i++) {
            Phone.frames(1);
        }
        assertTrue(SoundResources.get(197, 0, 5) > 0);
        assertTrue(game.checkCondition(12));
        // One more frame lets widget 74 be laid out with a non-zero height.
        Phone.frames(1);
        assertTrue(Phone.widget(74).getBounds().getHeight() > 0);
    }

    @Test
    public void musicSwitchesTracksWithAFadeAndPausesAndResumes() throws Exception {
        Phone.start();
        Sound sound = new Sound();
        sound.setDataIndex(206);
        // The players array is private, so reflection reads it to check each track's started flag
        // and fade level.
        Field field = Sound.class.getDeclaredField("players");
        field.setAccessible(true);
        SoundPlayer[] players = (SoundPlayer[]) field.get(sound);
        sound.play(1);
        sound.tick();
        // Track 2 does not start at once; after ten ticks track 1 has faded to 0 and stopped, and
        // track 2 has started.
        sound.play(2);
        assertFalse(players[2].started);
        for (int i = 0; i < 10; i++) {
            sound.tick();
        }
        assertFalse(players[1].started);
        assertEquals(0, players[1].fadeLevel);
        assertTrue(players[2].started);
        sound.pause();
        for (int i = 0; i < 8; i++) {
            sound.tick();
        }
        // While paused, track 2 stays marked started with resume set; playing the same track again
        // sets its fade level to 1024.
        assertTrue(players[2].started && players[2].resume);
        sound.play(2);
        assertEquals(1024, players[2].fadeLevel);
        sound.setMute(true);
        sound.tick();
        sound.play(0);
        assertFalse(players[0].started);
        // With cell 3 of row 0 of table 206 set to 4, createPlayer(0) returns null; the cell is
        // restored to 0 before release.
        SoundResources.set(206, 0, 3, 4);
        assertNull(sound.createPlayer(0));
        SoundResources.set(206, 0, 3, 0);
        sound.release();
    }
}
