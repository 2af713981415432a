/*
 * Runs Player directly, without the game screens, one step at a time until step returns a negative
 * value. It checks that a recorded run replays to the same result, what a crash does to combo,
 * streak and speed, and how a step limit ends a run differently by level. Texts and tables are
 * loaded once before all tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayerTest {
    @BeforeClass
    public static void load() {
        SoundResources.init();
        Player.reloadTexts();
    }

    private static int param(int level) {
        // The level's column 1 picks a row of table 182 whose column 7 names another table; the
        // level's column 7 then picks the row of that table whose column 0 goes to the Player
        // constructor.
        int table = SoundResources.get(182, SoundResources.get(194, level, 1), 7);
        return SoundResources.get(table, SoundResources.get(194, level, 7), 0);
    }

    // one tick as the game runs it: the input, then the step
    private static int tick(Player player, int tick, boolean steer, int limit) {
        // Command 1024 is set every fourth tick and cleared otherwise; steering alternates keys in
        // blocks of 30 ticks, so ticks 0 to 29 press 2 and ticks 30 to 59 press 4.
        player.setCommand(tick % 4 == 0 ? 1024 : 0);
        if (steer) {
            player.press(tick / 30 % 2 == 0 ? 2 : 4);
        }
        return player.step(limit);
    }

    @Test
    public void aRecordedRunReplaysToTheSameScoreAndTime() {
        Player live = new Player(5, param(5), 0, 0);
        live.setLevel(5);
        // The loop body is empty because tick does the work; it stops at the first negative step
        // result.
        for (int i = 0; tick(live, i, true, -1) >= 0; i++) {
        }
        assertTrue(live.hasReplay());
        // The replay constructor takes the recorded data in place of the two trailing zeros and is
        // stepped without any input.
        Player replay = new Player(5, param(5), live.getReplay());
        while (replay.step(-1) >= 0) {
        }
        assertEquals(live.getScore(), replay.getScore());
        assertEquals(live.getTime(), replay.getTime());
        assertEquals(live.getState(), replay.getState());
    }

    @Test
    public void aCrashEndsTheComboAndTheStreakAndSlowsTheShip() {
        Player player = new Player(5, param(5), 0, 0);
        int i = 0;
        // Without steering a crash is expected; the loop also stops if the run ends first, which
        // the next assert would catch.
        while (tick(player, i++, false, -1) >= 0 && !player.hasEvent(16)) {
        }
        assertTrue(player.hasEvent(16));
        assertEquals(0, player.getCombo());
        assertEquals(0, player.getStreak());
        assertEquals(512, player.getSpeed());
    }

    @Test
    public void theStepLimitFailsATimeTrialButEndsAScoreRun() {
        Player trial = new Player(6, param(6), 0, 0);
        Player score = new Player(5, param(5), 0, 0);
        // The non-short-circuit | ticks both players every round under the same limit of 50, and
        // the loop goes on while either is still running.
        for (int i = 0; tick(trial, i, true, 50) >= 0 | tick(score, i, true, 50) >= 0; i++) {
        }
        trial.finish();
        score.finish();
        // After finish() the trial expects time 50 and state 4, while the score run expects state
        // 3.
        assertEquals(50, trial.getTime());
        assertEquals(4, trial.getState());
        assertEquals(3, score.getState());
    }
}
