/*
 * JUnit tests of the menu screens, driven through Phone on one shared emulated game, so each test
 * first returns to the main menu with Phone.menu or Phone.choose. They press keys or call the game
 * directly, run frames, then check the current screen with Phone.shown and inspect widgets of the
 * current page by id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void playChoosesAGroupThenALevelAndShowsItsInfo() throws Exception {
        // Button 0 of the main menu, then one DOWN and FIRE move on from the next screen.
        Phone.choose(0);
        Phone.shown(18);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.shown(20);
        Widget list = Phone.widget(22);
        assertEquals(9, list.getChildCount());
        assertTrue(list.childAt(0).isEnabled());
        assertFalse(list.childAt(4).isEnabled());
        assertEquals(Texts.get(38), Phone.text(list.childAt(4).childAt(1)));
        Phone.press(Phone.FIRE);
        Phone.shown(13);
        assertEquals("Nebula", Texts.get(44));
        assertEquals("520", Texts.get(91));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.shown(18);
    }

    @Test
    public void aTutorialLevelShowsItsIntroFirst() throws Exception {
        Phone.menu().selectItem(0, 18);
        Phone.game.selectItem(0, 19);
        Phone.choose(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.shown(29);
        assertEquals(Texts.get(309), Phone.text(Phone.widget(6)));
        assertEquals(Texts.get(538), Phone.text(Phone.widget(15)));
        Phone.press(Phone.FIRE);
        Phone.shown(13);
    }

    @Test
    public void modeSelectShowsStatBarsAndChoosingSetsTheShip() throws Exception {
        Game game = Phone.menu();
        game.showScreen(12);
        Phone.frames(2);
        Widget bars = Phone.widget(58);
        assertEquals(3, bars.getChildCount());
        assertEquals(5, bars.childAt(0).find(61).getChildCount());
        // Option 0 is set to 3 first so that the FIRE press is seen resetting it to 0.
        game.setOption(0, 3);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.getOption(0));
        Phone.shown(13);
    }

    @Test
    public void statisticsShowEveryStatThatIsNotHidden() throws Exception {
        Game game = Phone.choose(2);
        Phone.shown(11);
        int shown = 0;
        for (int row = 0; row < 28; row++) {
            // Counts stat rows whose column 5 has its low bit clear: & binds tighter than ^, so a
            // value of 2 adds 1 and a value of 3 adds 0.
            shown += SoundResources.get(176, row, 5) & 1 ^ 1;
        }
        Widget list = Phone.widget(35);
        assertEquals(shown, list.getChildCount());
        assertEquals(Texts.formatValue(SoundResources.get(176, 1, 4)), Texts.get(SoundResources.get(176, 1, 3)));
        Phone.press(Phone.DOWN, 2 * shown);
        // After moving past every row, the last one's bottom must not lie above the list's top, so
        // the list has scrolled with the focus.
        assertTrue(list.childAt(shown - 1).getBounds().bottom >= list.getBounds().top);
    }

    @Test
    public void achievementsShowTheirDescriptionOnClickAndHideItOnFocus() throws Exception {
        Phone.choose(3);
        Phone.shown(27);
        Widget list = Phone.widget(35);
        assertEquals(24, list.getChildCount());
        // FIRE on the first achievement adds a widget with id 20 to it; moving focus away and back
        // removes it again.
        Phone.press(Phone.FIRE);
        assertNotNull(list.childAt(0).find(20));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        assertNull(list.childAt(0).find(20));
        assertEquals("0/" + SoundResources.get(197, 2, 3), Texts.get(SoundResources.get(197, 2, 2)));
    }

    @Test
    public void itemsListTheOpenItemsUnderTheirGroups() throws Exception {
        Phone.choose(4);
        Phone.shown(31);
        assertEquals(3 + 4, Phone.widget(35).getChildCount());
    }

    @Test
    public void optionsToggleTheGhostAndResetProgressAfterAConfirm() throws Exception {
        Game game = Phone.choose(1);
        Phone.shown(9);
        // Starts option 2 at 1 so each FIRE visibly toggles it.
        game.setOption(2, 1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.getOption(2));
        Phone.press(Phone.FIRE);
        assertEquals(1, game.getOption(2));
        // A record is written first so that confirming the reset has something to delete;
        // openRecord must then return null.
        SoundResources.writeRecord(1, new byte[] {1});
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.shown(10);
        Phone.press(Phone.FIRE);
        Phone.shown(9);
        assertNull(SoundResources.openRecord(1));
    }

    @Test
    public void helpShowsTheVersionAndMoreGamesAsksBeforeOpeningTheLink() throws Exception {
        Phone.choose(5);
        Phone.shown(26);
        assertTrue(Texts.get(490).indexOf("1.0.0") > 0);
        Game game = Phone.choose(6);
        Phone.shown(7);
        // getScreen reports the base screen 6 while screen 7 is shown over it.
        assertEquals(6, game.getScreen());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.shown(6);
    }

    @Test
    public void aPopupOpensOverItsBaseAndBackClosesIt() throws Exception {
        Game game = Phone.choose(1);
        game.showScreen(10);
        Phone.frames(1);
        assertEquals(9, game.getScreen());
        Phone.shown(10);
        // showScreen(-1) closes the popup and returns to its base.
        game.showScreen(-1);
        Phone.shown(9);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.shown(6);
    }

    @Test
    public void aButtonIsClickedWhenThePointerIsReleasedOnIt() throws Exception {
        Game game = Phone.menu();
        Rect play = Phone.widget(12).childAt(0).getBounds();
        // Pressing alone changes nothing; only the release on the same button opens screen 18.
        game.pointerPressed(play.getCenterX(), play.getCenterY());
        Phone.shown(6);
        game.pointerReleased(play.getCenterX(), play.getCenterY());
        Phone.shown(18);
    }

    @Test
    public void aPromptClosesOnAnyKeyAndAScreenShownMeanwhileGoesUnderIt() throws Exception {
        Game game = Phone.menu();
        // Screen 9 is requested while prompt 5 is up: it becomes the base, but the prompt stays
        // shown until a key, here LEFT, closes it.
        game.showScreen(5);
        game.showScreen(9);
        Phone.frames(1);
        Phone.shown(5);
        assertEquals(9, game.getScreen());
        Phone.press(Phone.LEFT);
        Phone.shown(9);
    }
}
