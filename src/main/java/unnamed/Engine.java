/*
 * Runs a canvas game loop that subclasses fill in through abstract hooks. create builds the
 * subclass by reflection, and run calls the setup hooks once before looping frames at roughly 20
 * per second. Each frame draws through gfx into an offscreen image, then repaints and copies that
 * image to the screen. Key events are folded into two bitmasks that game code polls or consumes.
 * The frame, the setup and the input and size callbacks all lock on the engine, so game state is
 * never changed in the middle of a frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class Engine extends Canvas implements Runnable {
    public static Engine instance;
    public Object midlet;
    public Gfx gfx;
    public int fps;
    public int frameMillis;
    protected boolean paused;
    protected boolean running = true;
    private Image buffer;
    private int keysHeld;
    private int keysPressed;
    private long[] timers = new long[4];
    private int frames;
    private long secondStart;
    private int debugFlags = -1;

    public static Engine create(String name) {
        try {
            // An empty name falls back to unnamed.Game; any failure to load or build the class is
            // rethrown as a RuntimeException that carries only the message.
            instance = (Engine) Class.forName(name.length() == 0 ? "unnamed.Game" : name).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return instance;
    }

    protected abstract void initialize();

    protected abstract void onMidletStart();

    protected abstract void onStart();

    public abstract void onSizeChanged(int width, int height);

    protected abstract void frame();

    public void run() {
        synchronized (this) {
            // The hooks run in this order, and onSizeChanged sees the real canvas size before
            // onStart.
            initialize();
            onMidletStart();
            onSizeChanged(getWidth(), getHeight());
            onStart();
        }
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                runFrame();
            }
            long spent = System.currentTimeMillis() - start;
            countFrame(spent);
            try {
                // Pads each frame to about 50 ms, so a frame that takes 30 ms sleeps 20 ms; a
                // frame of 45 ms or more still sleeps 5 ms so other threads get time.
                Thread.sleep(Math.max(5, 50 - spent));
            } catch (InterruptedException e) {
            }
        }
    }

    public void runFrame() {
        synchronized (this) {
            // The buffer is rebuilt whenever the canvas size no longer matches it, and gfx is
            // replaced with it, so frame() must take gfx afresh each frame rather than keep an old
            // one.
            if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
                buffer = Image.createImage(getWidth(), getHeight());
                gfx = new Gfx(buffer);
            }
            frame();
        }
        // Runs outside the lock; serviceRepaints blocks until paint has copied the buffer to the
        // screen.
        repaint();
        serviceRepaints();
    }

    private void countFrame(long spent) {
        frameMillis = (int) spent;
        frames++;
        long now = System.currentTimeMillis();
        // fps is the number of frames counted in a window of at least one second; secondStart
        // starts at 0, so the first call publishes an fps of 1.
        if (now - secondStart >= 1000) {
            fps = frames;
            frames = 0;
            secondStart = now;
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void sizeChanged(int width, int height) {
        synchronized (this) {
            onSizeChanged(width, height);
        }
    }

    // the key bits: 0 UP, 1 RIGHT, 2 DOWN, 3 LEFT, 4 FIRE, 5..14 NUM0..NUM9, 18 left soft, 20 right soft
    private int keyBits(int keyCode) {
        int bits = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digits map to bits 5 to 14, so KEY_NUM3 gives 1 << 8; a digit still falls through to
            // getGameAction and may also gain a direction or fire bit.
            bits = 1 << 5 + keyCode - KEY_NUM0;
        } else if (keyCode == -6) {
            return 1 << 18;
        } else if (keyCode == -7) {
            return 1 << 20;
        }
        int action = 0;
        try {
            // Codes the device cannot map may throw; those count as having no game action.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return bits | 1;
            case RIGHT:
                return bits | 2;
            case DOWN:
                return bits | 4;
            case LEFT:
                return bits | 8;
            case FIRE:
                return bits | 16;
            default:
                return bits;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        keysHeld |= bits;
        // keysPressed keeps the bit until it is consumed, so a tap shorter than a frame is still
        // seen.
        keysPressed |= bits;
    }

    protected synchronized void keyReleased(int keyCode) {
        // Release clears only the held bits; a press that has not been consumed stays pending.
        keysHeld &= ~keyBits(keyCode);
    }

    protected synchronized void pointerPressed(int x, int y) {
        onPointer(x, y, true);
    }

    protected synchronized void pointerReleased(int x, int y) {
        onPointer(x, y, false);
    }

    protected abstract void onPointer(int x, int y, boolean pressed);

    protected void hideNotify() {
        // Forgets held keys, because their release events may not arrive while the canvas is
        // hidden.
        keysHeld = 0;
        onHide();
    }

    protected void showNotify() {
        onShow();
    }

    protected abstract void onHide();

    protected abstract void onShow();

    public synchronized boolean consumeKey(int mask) {
        // The check passes if any bit of the mask is pending, and then every bit of the mask is
        // cleared.
        if ((keysPressed & mask) == 0) {
            return false;
        }
        keysPressed &= ~mask;
        return true;
    }

    public boolean isKeyPressed(int mask) {
        return (keysHeld & mask) != 0;
    }

    public boolean isUpPressed() {
        // Each mask joins a direction bit with a digit: 129 is UP plus NUM2, 2050 is RIGHT plus
        // NUM6, 8196 is DOWN plus NUM8 and 520 is LEFT plus NUM4.
        return isKeyPressed(129);
    }

    public boolean isRightPressed() {
        return isKeyPressed(2050);
    }

    public boolean isDownPressed() {
        return isKeyPressed(8196);
    }

    public boolean isLeftPressed() {
        return isKeyPressed(520);
    }

    // a key pressed since the last call, then all are forgotten
    protected synchronized boolean takeAnyKey() {
        boolean any = keysPressed != 0;
        keysPressed = 0;
        return any;
    }

    public void startTimer(int timer, int millis) {
        // Stores an absolute deadline in one of four slots, indexed 0 to 3.
        timers[timer] = System.currentTimeMillis() + millis;
    }

    public boolean isTimerDone(int timer) {
        // A slot that was never started has a deadline of 0, so it reports done at once.
        return System.currentTimeMillis() >= timers[timer];
    }

    public Object getMidlet() {
        return midlet;
    }

    // the JAD's Debug-Flags, read once: several checks a frame ask for them
    public boolean isDebugEnabled(int flag) {
        // A value of -1 means not read yet; while midlet is null it stays unread, and a missing or
        // unparsable property turns every flag off.
        if (debugFlags < 0 && midlet != null) {
            try {
                debugFlags = Integer.parseInt(((MIDlet) midlet).getAppProperty("Debug-Flags").trim());
            } catch (Exception e) {
                debugFlags = 0;
            }
        }
        // Flag n is bit n of the value, so Debug-Flags 5 enables flags 0 and 2.
        return debugFlags > 0 && (debugFlags >> flag & 1) != 0;
    }

    public void writeRecord(int index, byte[] bytes) {
        SoundResources.writeRecord(index, bytes);
    }

    public void show() {
        setFullScreenMode(true);
        Display.getDisplay((MIDlet) midlet).setCurrent(this);
    }

    public void stop() {
        shutdown();
        ((MIDlet) midlet).notifyDestroyed();
    }

    public void shutdown() {
        // The loop ends after its current iteration.
        running = false;
    }
}
