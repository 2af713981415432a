/*
 * Base of the menu and game loop: it loads resources, persists five option ints in record 0, and
 * shows screens whose parent, flags and page id come from a screen table. Screen state is a base
 * screen plus an optional popup; navigation calls change those, publish copies the visible one
 * into currentScreen and currentPage, and ensurePages builds missing pages lazily. Each frame
 * handles keys against the current page's focus list, ticks pages and music, then paints the game,
 * the base page and any popup over it. Subclasses supply game painting, page content and layout
 * hooks.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import sound.mmapi.Sound;

public abstract class UiEngine extends Engine {
    public int backgroundRed;
    public int backgroundGreen;
    public int backgroundBlue;
    public int backgroundMode;
    public int canvasWidth;
    public int canvasHeight;
    public Rect screenBounds = new Rect();
    public Rect viewBounds = new Rect();
    public Widget currentPage;
    public int currentScreen = -1;
    public int pendingScreen = -1;
    public int fadeProgress = 1024;
    public int launchMode = 1;
    public SoundController music;
    /**
     * Saved as five ints in record 0; index 3 is the launch mode, and 0 there mutes music.
     */
    public int[] options = new int[5];
    /**
     * Per screen, the screen that going back returns to; a popup's entry is overwritten with the
     * base it opened over.
     */
    public byte[] parentScreens;
    public String[] recordPrefixes;
    public int styleTable;
    protected int controlMode;
    private int baseScreen = -1;
    private Widget basePage;
    private int basePageId;
    private int popupScreen = -1;
    private Widget popupPage;
    private int popupPageId;
    private int previousScreen = -1;
    /**
     * Per var, the item a list bound to it focuses; read by focusVar.
     */
    private int[] vars = new int[16];
    /**
     * Per screen, the focused item index plus one, 0 meaning none; focusPage restores it.
     */
    private int[] selected;
    private Vector focusList = new Vector();
    private Widget focused;
    private int musicTable = -1;

    protected abstract void setupRecordNames();

    protected abstract void fillTable(Widget page, int table);

    protected abstract void onPageLayout(int pageId);

    public abstract void paintGame(Gfx gfx);

    protected abstract void paintPageBackground(Gfx gfx, Widget page, int pageId);

    protected abstract void paintPageOverlay(Gfx gfx, Widget page);

    protected abstract Widget findScrollParent(Widget page, Widget widget);

    protected abstract Widget findFooter(Widget page);

    protected abstract int getPageForMode(int mode);

    public abstract void handleInterruption();

    protected void initialize() {
        // Resources are parsed first because every later read indexes their tables, and record
        // names are set up before record 0 is opened. A missing or short record calls
        // onReset(true), which by default saves option 3 as 1.
        SoundResources.init();
        recordPrefixes = new String[] {((MIDlet) midlet).getAppProperty("MIDlet-Name")};
        setupRecordNames();
        Widget.rowLayouts = SoundResources.getEntry(styleTable, 4);
        int screens = screenTable();
        int count = SoundResources.getHeight(screens);
        parentScreens = new byte[count];
        selected = new int[count];
        for (int i = 0; i < count; i++) {
            // Column 0 of each screen row is its parent, stored as a byte, so parent ids must fit
            // in a byte.
            parentScreens[i] = (byte) SoundResources.get(screens, i, 0);
        }
        music = new Sound();
        DataInputStream stream = SoundResources.openRecord(0);
        if (stream == null) {
            onReset(true);
        } else {
            try {
                SoundResources.readInts(stream, options);
            } catch (Exception e) {
                onReset(true);
            } finally {
                SoundResources.closeQuietly(stream);
            }
        }
        launchMode = options[3];
    }

    protected void onMidletStart() {
    }

    protected void onStart() {
    }

    protected void onReset(boolean full) {
        if (full) {
            setOption(3, 1);
        }
    }

    public void onSizeChanged(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
        // Both bounds reset to the full canvas, then every shown page is laid out again.
        screenBounds.set(0, 0, width, height);
        viewBounds.set(0, 0, width, height);
        relayout();
    }

    protected void onActivate(boolean active) {
    }

    protected void onHide() {
        handleInterruption();
        onActivate(false);
    }

    protected void onShow() {
        onActivate(true);
    }

    protected void pauseGame() {
        paused = true;
        pauseMusic();
    }

    protected void resumeGame() {
        paused = false;
    }

    public void shutdown() {
        saveOptions();
        super.shutdown();
    }

    /**
     * Image paths are kept, so releaseImages leaves loadNext able to load them again.
     */
    public synchronized void releaseResources() {
        running = false;
        if (music != null) {
            music.release();
        }
        SoundResources.releaseImages();
    }

    public int getOption(int option) {
        return options[option];
    }

    public void setOption(int option, int value) {
        options[option] = value;
        // Every change writes all options straight to storage.
        saveOptions();
    }

    /**
     * Five ints become 20 big-endian bytes, in the order readInts reads them back in initialize.
     */
    private void saveOptions() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < options.length; i++) {
                out.writeInt(options[i]);
            }
        } catch (Exception e) {
        }
        writeRecord(0, bytes.toByteArray());
    }

    public void setResourceTable(int table) {
        styleTable = table;
    }

    private int screenTable() {
        return SoundResources.getEntry(styleTable, 1);
    }

    /**
     * Column 1 of a screen row holds bit flags: as used here, 1 opens the screen as a popup and 4
     * makes a popup close on any key and stay while its base changes.
     */
    public boolean hasScreenFlag(int screen, int flag) {
        return (SoundResources.get(screenTable(), screen, 1) & flag) != 0;
    }

    public int currentLaunchMode() {
        return launchMode;
    }

    public void setControlMode(int mode) {
        controlMode = mode;
    }

    public void startEngine() {
        launchMode = options[3];
        // Launch mode 0 mutes music; any other value unmutes it.
        music.setMute(launchMode == 0);
    }

    public void playTrack(int track) {
        if (track >= 0) {
            music.play(track);
        }
    }

    /**
     * Switching to another data table releases the current music first; the same table only starts
     * the track. A negative track changes the table and plays nothing.
     */
    public void playMusic(int track, int table) {
        if (table != musicTable) {
            music.release();
            music.setDataIndex(table);
            musicTable = table;
        }
        playTrack(track);
    }

    public void setMusicMode(int track) {
        music.play(track);
    }

    public void pauseMusic() {
        music.pause();
    }

    /**
     * 1 shows screen arg, 2 flips the lowest bit of option arg and saves it, 3 calls stop, 9 loads
     * one more image, 16 sets and saves the launch mode and mutes at 0, 19 goes back, 23 lays
     * pages out again; any other id does nothing.
     */
    public void handleAction(int action) {
        int arg = Action.arg(action);
        switch (Action.id(action)) {
            case 1:
                showScreen(arg);
                break;
            case 2:
                setOption(arg, options[arg] ^ 1);
                break;
            case 3:
                stop();
                break;
            case 9:
                SoundResources.loadNext();
                break;
            case 16:
                launchMode = arg;
                setOption(3, arg);
                music.setMute(arg == 0);
                break;
            case 19:
                showScreen(-1);
                break;
            case 23:
                relayout();
                break;
            default:
                break;
        }
    }

    /**
     * Ids 0 and 6 always hold, 1 and 2 test option arg as nonzero or zero, 5 tests that the image
     * cursor has passed every id; any other id is false.
     */
    public boolean checkCondition(int condition) {
        int arg = Action.arg(condition);
        switch (Action.id(condition)) {
            case 0:
            case 6:
                return true;
            case 1:
                return options[arg] != 0;
            case 2:
                return options[arg] == 0;
            case 5:
                return SoundResources.isAllLoaded();
            default:
                return false;
        }
    }

    protected void onScreenChanged(int screenLeft, int screenNow) {
    }

    protected void onPageCreated(Widget page, int pageId) {
    }

    protected void onFocusGained(Widget widget) {
    }

    protected void onPointerPressed(Widget widget) {
    }

    protected void onPointerReleased(Widget widget) {
    }

    public void setVar(int var, int value) {
        vars[var] = value;
        focusVar(currentPage);
    }

    public void selectItem(int item, int screen) {
        // Stored plus one to match selected's encoding, so item 0 becomes 1.
        selected[screen] = item + 1;
    }

    public int getPreviousScreen() {
        return previousScreen;
    }

    public int getScreen() {
        absorb();
        return baseScreen;
    }

    public Widget getRootPage() {
        absorb();
        return basePage;
    }

    // GameScreen may set currentScreen and currentPage itself while no popup is open
    private void absorb() {
        // While a popup is open the base fields are kept, since currentScreen then names the
        // popup.
        if (popupScreen < 0) {
            baseScreen = currentScreen;
            basePage = currentPage;
        }
    }

    /**
     * Shows the popup if one is open, else the base. A screen whose page is not built yet is left
     * in pendingScreen for ensurePages; a different built page gets focus. from becomes
     * previousScreen only when the visible screen changes.
     */
    private void publish(int from) {
        Widget page = currentPage;
        currentScreen = popupScreen >= 0 ? popupScreen : baseScreen;
        currentPage = popupScreen >= 0 ? popupPage : basePage;
        if (currentPage == null) {
            pendingScreen = currentScreen;
        } else if (currentPage != page) {
            focusPage(currentPage);
        }
        if (from != currentScreen) {
            previousScreen = from;
            onScreenChanged(from, currentScreen);
        }
    }

    public void showScreen(int screen) {
        absorb();
        int from = currentScreen;
        // -1 means back, to the parent of the visible screen; backing out of a popup onto the base
        // it covers just closes it and keeps the base page.
        if (screen == -1) {
            screen = parentScreens[from];
            if (popupScreen >= 0 && screen == baseScreen) {
                closePopup();
                return;
            }
        }
        // Flag 1 opens the screen as a popup over the base, with the base as its parent. If the
        // open popup has flag 4, another screen replaces the base under it and the popup stays;
        // otherwise the popup closes.
        if (hasScreenFlag(screen, 1)) {
            parentScreens[screen] = (byte) baseScreen;
            popupScreen = screen;
            popupPage = null;
        } else if (popupScreen >= 0 && hasScreenFlag(popupScreen, 4)) {
            setBase(screen);
        } else {
            popupScreen = -1;
            setBase(screen);
        }
        publish(from);
    }

    private void setBase(int screen) {
        if (screen != baseScreen) {
            baseScreen = screen;
            // A screen change restarts the fade at 0, which tickGame raises by 128 a frame to 1024
            // in eight frames. The base page is dropped in every case, so even the same screen is
            // rebuilt.
            fadeProgress = 0;
        }
        basePage = null;
    }

    public void openPage(int screen, int direction) {
        absorb();
        int from = currentScreen;
        popupScreen = -1;
        // Clearing baseScreen first makes setBase restart the fade even for the screen already
        // shown.
        baseScreen = -1;
        setBase(screen);
        publish(from);
    }

    public void closePopup() {
        absorb();
        int from = currentScreen;
        popupScreen = -1;
        publish(from);
    }

    public void leaveScreen() {
        absorb();
        // With no popup, publish leaves currentPage null and pendingScreen set until ensurePages
        // rebuilds the page; the screen does not change, so no change is reported.
        basePage = null;
        publish(currentScreen);
    }

    private int pageFor(int screen) {
        // Screen 13's page follows the control mode; others read column 2 of the screen table,
        // where a negative id means no page.
        if (screen == 13) {
            return getPageForMode(controlMode);
        }
        return SoundResources.get(screenTable(), screen, 2);
    }

    private void ensurePages() {
        absorb();
        // The base page becomes current only when no popup is open; a popup page always does, and
        // it is built after the base.
        if (baseScreen >= 0 && basePage == null && pageFor(baseScreen) >= 0) {
            basePageId = pageFor(baseScreen);
            basePage = makePage(basePageId, popupScreen < 0);
        }
        if (popupScreen >= 0 && popupPage == null && pageFor(popupScreen) >= 0) {
            popupPageId = pageFor(popupScreen);
            popupPage = makePage(popupPageId, true);
        }
    }

    private Widget makePage(int pageId, boolean current) {
        Widget page = new Widget();
        page.inflate(SoundResources.getEntry(styleTable, 3), SoundResources.getEntry(styleTable, 2), pageId);
        page.refresh(this);
        // The page is made current before filling, so fillTable and the hooks run with currentPage
        // set and pendingScreen cleared. onPageCreated runs before layout and onPageLayout after,
        // and focus is set last, once bounds are laid out for scrolling.
        if (current) {
            currentPage = page;
            pendingScreen = -1;
        }
        Widget list = findFill(page);
        if (list != null) {
            fillTable(page, list.fillTable);
        }
        onPageCreated(page, pageId);
        page.layout(viewBounds, this);
        onPageLayout(pageId);
        if (current) {
            focusPage(page);
        }
        return page;
    }

    // keys pressed before a page showed are not meant for it
    private void focusPage(Widget page) {
        takeAnyKey();
        focusList.removeAllElements();
        page.collectFocusable(focusList);
        // Restores the saved item for the screen, or the first when none is saved or it is out of
        // range; focusVar may then override it.
        int item = selected[currentScreen] - 1;
        setFocus(item >= 0 && item < focusList.size() ? item : 0);
        focusVar(page);
    }

    /**
     * Depth-first, each child checked before its own subtree; the widget passed in is never
     * returned.
     */
    private static Widget findFill(Widget widget) {
        for (int i = 0; i < widget.getChildCount(); i++) {
            Widget child = widget.childAt(i);
            Widget found = child.fillTable > 0 ? child : findFill(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // a list bound to var i focuses item vars[i] (v < 0: item -1-v)
    private void focusVar(Widget widget) {
        for (int i = 0; widget != null && i < widget.getChildCount(); i++) {
            Widget child = widget.childAt(i);
            if (child.var > 0) {
                int item = vars[child.var];
                Widget target = child.getChild(item < 0 ? -1 - item : item);
                int index = focusList.indexOf(target);
                // An item that is missing or not focusable gives -1 and leaves focus as it is.
                if (index >= 0) {
                    setFocus(index);
                }
            }
            focusVar(child);
        }
    }

    private void setFocus(int index) {
        // An out-of-range index, such as 0 on an empty list, leaves nothing focused.
        if (index < 0 || index >= focusList.size()) {
            focused = null;
            return;
        }
        if (focused != null) {
            focused.setHighlighted(false);
        }
        focused = (Widget) focusList.elementAt(index);
        if (currentScreen >= 0) {
            selected[currentScreen] = index + 1;
        }
        onFocusGained(focused);
        if (focused.getFocusAction() != 0) {
            handleAction(focused.getFocusAction());
        }
        scrollTo(focused);
    }

    /**
     * Scroll grows by how far the widget's bottom passes the parent's and shrinks by how far its
     * top sits above the parent's, then stops at 0: area 0 to 100 and widget 90 to 130 scroll by
     * 30.
     */
    private void scrollTo(Widget widget) {
        Widget page = currentPage;
        if (page == null || widget == null) {
            return;
        }
        Widget parent = findScrollParent(page, widget);
        Rect area = parent.getBounds();
        Rect r = widget.getBounds();
        int scroll = parent.scroll;
        if (r.bottom > area.bottom) {
            scroll += r.bottom - area.bottom;
        }
        if (r.top < area.top) {
            scroll -= area.top - r.top;
        }
        if (scroll != parent.scroll) {
            parent.scroll = Math.max(0, scroll);
            relayout();
        }
    }

    private void relayout() {
        // A base page under a popup is laid out too.
        if (basePage != null && basePage != currentPage) {
            basePage.layout(viewBounds, this);
        }
        if (currentPage != null) {
            currentPage.layout(viewBounds, this);
            int index = focusList.indexOf(focused);
            focusList.removeAllElements();
            currentPage.collectFocusable(focusList);
            // If the focused widget is gone, the one at its old index, kept within the new list,
            // takes focus without setFocus or its hooks; an old index of -1 picks the first.
            if (!focusList.contains(focused) && !focusList.isEmpty()) {
                focused = (Widget) focusList.elementAt(Math.min(Math.max(index, 0), focusList.size() - 1));
            }
        }
    }

    public int appendRow(Widget page, Widget row, int index) {
        // Odd indexes get a translucent white background, striping the rows; the returned index is
        // the next one to pass.
        if ((index & 1) != 0) {
            row.setBackground(0x30ffffff);
        }
        // Rows go into the widget found by find(35) on the page.
        page.find(35).add(row);
        return index + 1;
    }

    private void click(Widget widget) {
        // A disabled or null widget does nothing; otherwise the action runs before any jump to the
        // target screen, and both can fire.
        if (widget == null || !widget.isEnabled()) {
            return;
        }
        if (widget.getAction() != 0) {
            handleAction(widget.getAction());
        }
        if (widget.target != 0) {
            showScreen(widget.target);
        }
    }

    protected void onPointer(int x, int y, boolean pressed) {
        Widget widget = currentPage == null ? null : currentPage.widgetAt(x, y);
        if (widget == null) {
            return;
        }
        // A press only notifies; a release clicks the widget under it, so press and release can
        // land on different widgets.
        if (pressed) {
            onPointerPressed(widget);
        } else {
            onPointerReleased(widget);
            click(widget);
        }
    }

    private void handleKeys() {
        Widget page = currentPage;
        if (page == null) {
            return;
        }
        // A flag-4 popup closes on any key and takes no other input.
        if (popupScreen >= 0 && hasScreenFlag(popupScreen, 4)) {
            if (takeAnyKey()) {
                closePopup();
            }
            return;
        }
        Widget footer = findFooter(page);
        int buttons = footer == null ? 0 : footer.getChildCount();
        // The first mask clicks the first footer button; the second clicks the last one, or goes
        // back when the footer has none.
        if (consumeKey(1 << 18)) {
            if (buttons > 0) {
                click(footer.childAt(0));
            }
        } else if (consumeKey(1 << 20)) {
            if (buttons > 0) {
                click(footer.childAt(buttons - 1));
            } else {
                handleAction(19);
            }
        } else if (!focusList.isEmpty()) {
            int index = focusList.indexOf(focused);
            int count = focusList.size();
            // The first two masks move focus back and forward with wrap-around: index 0 of 5 steps
            // back to 4, and a focused widget not in the list (-1) steps back to 3 or forward to
            // 0. The third clicks the focused widget.
            if (consumeKey(129)) {
                setFocus((index + count - 1) % count);
            } else if (consumeKey(8196)) {
                setFocus((index + 1) % count);
            } else if (consumeKey(1040)) {
                click(focused);
            }
        } else if (page.getAction() != 0) {
            if (takeAnyKey()) {
                handleAction(page.getAction());
            }
        } else if (page.findOverflow() != null) {
            scroll(page.findOverflow());
        } else if (page.overflow() > 0) {
            scroll(page);
        }
    }

    // UP and DOWN scroll a page without focusable widgets
    private void scroll(Widget list) {
        int scroll = list.scroll;
        if (consumeKey(129)) {
            scroll -= 24;
        } else if (consumeKey(8196)) {
            scroll += 24;
        }
        // 24 pixels a press, kept between 0 and the overflow; layout runs again only when the
        // value moved.
        scroll = IntMath.clamp(scroll, 0, list.overflow());
        if (scroll != list.scroll) {
            list.scroll = scroll;
            relayout();
        }
    }

    protected void frame() {
        // Keys act on the page shown last frame, before ensurePages builds a new one. Painting
        // goes background, game, base page, then popup on top.
        handleKeys();
        ensurePages();
        // Each background component must be 0 to 255, or it spills into its neighbour.
        gfx.setColor(0xff000000 | backgroundRed << 16 | backgroundGreen << 8 | backgroundBlue);
        gfx.fillRect(0, 0, canvasWidth, canvasHeight);
        tickGame();
        paintGame(gfx);
        paintPage(basePage, basePageId);
        if (popupScreen >= 0) {
            paintPage(popupPage, popupPageId);
        }
    }

    private void paintPage(Widget page, int pageId) {
        if (page != null) {
            paintPageBackground(gfx, page, pageId);
            page.paint(gfx, focused);
            paintPageOverlay(gfx, page);
        }
    }

    protected void tickGame() {
        // Rises 128 a frame and stays at 1024.
        fadeProgress = Math.min(1024, fadeProgress + 128);
        ensurePages();
        refresh(basePage);
        refresh(popupPage);
        music.tick();
    }

    private void refresh(Widget page) {
        // A page whose refresh reports a change makes every shown page lay out again.
        if (page != null && page.refresh(this)) {
            relayout();
        }
    }
}
