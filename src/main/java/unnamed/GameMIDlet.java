/*
 * Ties the MIDlet lifecycle to the engine: the first start builds the engine, attaches this
 * MIDlet, shows it and starts its loop thread; later starts resume the game, pause pauses it and
 * destroy stops the loop.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private Engine engine;

    protected void startApp() {
        if (engine == null) {
            engine = GameScreen.createLauncher();
            engine.midlet = this;
            engine.show();
            new Thread(engine).start();
        } else {
            ((UiEngine) engine).resumeGame();
        }
    }

    protected void pauseApp() {
        ((UiEngine) engine).pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        engine.shutdown();
    }
}
