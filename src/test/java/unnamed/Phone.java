package unnamed;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host; once started, the test runs its frames. */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static Game game;

    static Game start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "unnamed.jad", "unnamed.GameMIDlet"});
            // Waits at most 400 × 50 ms, that is 20 seconds, for the game to reach state 4.
            for (int i = 0; i < 400 && (Engine.instance == null || ((Game) Engine.instance).state < 4); i++) {
                Thread.sleep(50);
            }
            game = (Game) Engine.instance;
            // Paused so that frames run only when the test calls runFrame.
            game.paused = true;
            Thread.sleep(200);
        }
        return game;
    }

    // through the start pages to the main menu, or back to it
    static Game menu() throws Exception {
        start();
        // At most 8 presses, stopping once state 8 is reached.
        for (int i = 0; i < 8 && game.state < 8; i++) {
            press(FIRE);
        }
        game.handleAction(39);
        frames(2);
        return game;
    }

    // chooses a main menu button: 0 Play, 1 Options, 2 Statistics, 3 Achievements, 4 Items, 5 Help, 6 More games
    static Game choose(int button) throws Exception {
        menu();
        game.selectItem(button, 6);
        game.handleAction(39);
        frames(2);
        press(FIRE);
        return game;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.runFrame();
        }
    }

    static void press(int key) {
        game.keyPressed(key);
        // One frame after the press and one after the release, so each is handled in its own
        // frame.
        frames(1);
        game.keyReleased(key);
        frames(1);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    // opens a level's info with its list button, presses Play and flies it with the keys to its end
    static Player play(int level) {
        begin(level);
        // A prompt opened first closes on any key.
        if (game.currentScreen == 5) {
            press(FIRE);
        }
        Player player = game.activePlayer;
        // At most 6000 frames. It steers left for one 25-frame stretch in three and right
        // otherwise, firing every second frame.
        for (int i = 0; i < 6000 && game.state == 9; i++) {
            int steer = i / 25 % 3 == 0 ? LEFT : RIGHT;
            game.keyPressed(steer);
            if (i % 2 == 0) {
                game.keyPressed(FIRE);
            }
            game.runFrame();
            game.keyReleased(steer);
        }
        frames(2);
        return player;
    }

    // the level's list button, then Play on its info screen
    static void begin(int level) {
        game.handleAction(Action.make(28, level));
        frames(1);
        game.handleAction(26);
        frames(1);
    }

    static void shown(int screen) {
        assertTrue("screen " + screen + " expected, not " + game.currentScreen, game.currentScreen == screen);
    }

    // runs frames until the state is reached
    static void runTo(int state, int frames) {
        for (int i = 0; i < frames && game.state != state; i++) {
            game.runFrame();
        }
        assertTrue("state " + state + " expected, not " + game.state, game.state == state);
    }

    static Widget widget(int id) {
        return game.currentPage.find(id);
    }

    static String text(Widget widget) {
        return Texts.get(widget.getText());
    }
}
