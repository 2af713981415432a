/*
 * Runs the game's lifecycle on top of UiEngine. A numbered state machine in setState and tickGame
 * moves from the start-up pages through loading to the main menu (state 8), then to live play (9),
 * replay playback (10), pause (11) and level end (12). handleAction turns menu actions into screen
 * changes and state moves; actions and conditions carry an id in the low 10 bits and an argument
 * above. While playing, tickGame reads keys and advances the players through a fixed-point speed
 * accumulator. When the active player finishes, finishLevel rates the run and updates records,
 * stats, reward points and achievements. Progress sits in levelStates and the replay arrays and
 * goes to two records, which loadGame must read back before play; paintGame draws the in-game HUD
 * with its own stroke font.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply updateFrame; everything else, from menus to scoring and persistence, is
 * handled here by overriding UiEngine hooks.
 */
public abstract class GameScreen extends UiEngine {
    /**
     * Time taken when the state 7 page opens; checkNextAchievement stores the whole seconds
     * elapsed since then into column 5 of the achievement row it unlocks.
     */
    private long lastTickMillis;
    /**
     * Seven ints per level for 50 levels (350 in all), indexed level * 7 + field: field 1 is the
     * star rating 0 to 3, field 3 the best score or time (0 means none), and fields 2, 4 and 5 are
     * counters bumped by incrementLevelStat. loadLevelStates replaces the whole array.
     */
    private int[] levelStates;
    /**
     * Replay bytes of the run that set each level's record, indexed by level; saveLevelStates
     * writes the non-null ones to record 2 and loadLevelStates reads them back.
     */
    private byte[][] bestReplays;
    /**
     * Replay bytes of the latest finished run per level, held only in memory; condition 13 tests
     * whether the current level has one.
     */
    private byte[][] lastReplays;
    /**
     * True for start modes 1 and 2; with bestReplayMode and demoLevel it decides
     * isCurrentLevelPlayable, which gates scoring, saving and HUD painting.
     */
    private boolean replayMode;
    private boolean bestReplayMode;
    /**
     * Current machine state; setState ignores a request for the state already held, so callers
     * cannot re-enter a state to restart its timers.
     */
    public int state;
    /**
     * Set by action 40 to the state then current; tickGame treats a matching state as though its
     * timer had run out, which skips the start-up pages.
     */
    private int skipState;
    public int extraWidth;
    public int extraHeight;
    public Player[] players;
    public Player activePlayer;
    public Player partner;
    public RenderContext renderContext;
    public int extraIndex = -1;
    public int levelParam;
    public int stepLimit;
    /**
     * Set once the active player's level has been scored in updatePlayer, so the result block in
     * tickGame does not score it a second time; prepareLevel clears it.
     */
    private boolean levelEnded;
    /**
     * Guards the result and replay storing in tickGame so it happens once per level; prepareLevel
     * clears it.
     */
    private boolean resultStored;
    /**
     * Calls to checkNextAchievement left to skip after an unlock; each call while positive only
     * decrements it, so unlocks are spaced at least 90 calls apart.
     */
    private int achievementCooldown;
    /**
     * Round-robin position in the 24 achievement rows checked by checkNextAchievement.
     */
    private int achievementIndex;
    private boolean isTutorial;
    /**
     * Union of the three goal item masks of a tutorial level; isItemUnlocked counts these items as
     * unlocked while that level is prepared.
     */
    private int tutorialItems;
    private int frameStep;
    /**
     * Fixed point with 1024 per simulation tick; only the fraction below 1024 is carried from
     * frame to frame.
     */
    private int frameAccumulator;
    private int tickCount;
    public int extraX;
    public int extraY;
    /**
     * Whole ticks to run this frame, taken from frameAccumulator; the tick loop counts it down
     * below zero.
     */
    private int pendingTicks;
    private int currentLevel;
    private int introTextId;
    public int rating;
    /**
     * Set by checkRecord when the finished run beats the stored best; drives the record prefix
     * text, stat 13, the best replay copy and condition 29.
     */
    private boolean newRecord;
    private boolean hasRecord;
    /**
     * Reward points granted by the last finishLevel, shown as step widgets on page 15; zero when
     * the rating did not improve.
     */
    private int earnedPoints;
    /**
     * Bit n set means item n is unlocked; items are grouped four per group, group item >> 2 and
     * position item & 3.
     */
    private int unlockedItems;
    /**
     * Bit n set means mode n is unlocked; loadProgress always sets bit 0.
     */
    private int unlockedModes;
    /**
     * Accumulated points compared with the thresholds in column 3 of table 195 to grant rewards
     * and open levels.
     */
    private int rewardPoints;
    /**
     * Widgets built by advanceProgress for rewards just reached; page 15 moves them onto itself
     * and then drops the list, and condition 25 tests it.
     */
    private Vector rewardEntries;
    private boolean hasNextReward;
    private int shownLevel;
    private int shownLevelType;
    /**
     * Group whose levels the demo picks from; -1 means any level.
     */
    private int selectedGroup = -1;
    private int groupMenuIndex;
    public int levelType;
    /**
     * Level the demo is playing, or -1 when no demo runs; a non-negative value makes
     * isCurrentLevelPlayable false.
     */
    public int demoLevel = -1;
    private int selectedMode;
    private int highlightedMode;
    private int screenWidth;
    private int screenHeight;
    public int centerX;
    public int centerY;
    /**
     * Touch and HUD rectangles filled by layoutHud: 0 to 2 are the three slots along the bottom, 3
     * to 6 the four direction pads.
     */
    private Rect[] hudRects;
    private int[] hudFlags;
    private int[] hudKeys;
    private boolean returnToMenu;
    public Rect screenRect;
    /**
     * State to go back to when action 34 closes the popup opened by action 33; -1 when none is
     * saved.
     */
    private int resumeState = -1;
    /**
     * Last track passed to playTrack, replayed by action 34; -1 lets action 34 pick one from the
     * previous screen.
     */
    private int musicTrack = -1;
    /**
     * Track to start when the resume prompt (screen 5) is left, set by showResumePrompt and
     * consumed in onScreenChanged.
     */
    private int pendingMusic = -1;
    private boolean needsResumePrompt = false;
    /**
     * One-shot flag: the next onScreenChanged call clears it and does nothing else.
     */
    private boolean skipScreenChange = false;
    private int saveNameCount = 4;
    /**
     * One text id per reward entry built in a single advanceProgress call, indexed by that call's
     * running slot.
     */
    private int[] rewardTextIds = {30, 31, 32, 33};
    private static final int[] groupTitleIds = {34, 35, 36};
    private static final int[] itemNameIds = {308, 304, 305};
    private static final int[] itemSuffixIds = {310, 311, 312, 313};
    private StringBuffer scoreBuffer = new StringBuffer();
    /**
     * Offsets of the nine stroke-font points for the current character size, set by drawText;
     * point p lies in column p % 3 and row p / 3.
     */
    private int[] glyphX = new int[9];
    private int[] glyphY = new int[9];
    /**
     * Screen shake strength, set to 255 on player event 16 and lowered by 8 per painted frame.
     */
    private int shakeAmount;
    private static int[] modeImages = {12, 54, 128, 130};
    /**
     * Scratch storage for fillTriangle so it allocates nothing per call.
     */
    private int[] sortOrder = new int[3];
    private Vertex[] sortVertices = new Vertex[3];
    /**
     * Large HUD character size in 10-bit fixed point, 6144 being 6 pixels; onSizeChanged scales it
     * with the screen.
     */
    private int cell = 6144;
    private int smallCell = 4096;
    /**
     * Last score and combo turned into digits, so the conversion runs only when the value changes.
     */
    private int shownScore = 0;
    private int shownCombo = 0;
    /**
     * Score roll animation progress: 0 when a new score arrives, plus 128 per frame, and 1024 or
     * more means the new digits are drawn settled.
     */
    private int rollProgress = 1024;
    /**
     * Digits of the previous and the current score; paintGame swaps the two arrays instead of
     * copying.
     */
    private char[] oldDigits = new char[9];
    private char[] newDigits = new char[9];
    private int oldDigitCount = 0;
    private int newDigitCount = 3;
    private char[] comboDigits = new char[9];
    private int comboDigitCount = 0;
    /**
     * ARGB colours for popup levels 0 to 3; -1 is opaque white.
     */
    private int[] bonusColors = {-1, -16724736, -13312, -65281};
    /**
     * Stroke data for the HUD font, read by drawGlyph as pairs of glyph point indices; loadGame
     * loads it.
     */
    private byte[] fontStrokes;
    /**
     * Top of the charge bars, vertically centred in the bottom slot row by layoutHud.
     */
    private int chargeBarY;
    /**
     * Reward points still needed for the next reward, set by showLevelInfo and drawn as step
     * widgets on the level info page.
     */
    private int stepsToReward;

    /**
     * Called by tickGame with 1024 outside play and before the ticks, then with the leftover
     * accumulator fraction after them.
     */
    protected abstract void updateFrame(int step);

    public GameScreen() {
        setResourceTable(211);
        backgroundRed = 180;
        backgroundGreen = 204;
        backgroundBlue = 153;
        backgroundMode = 0;
        players = new Player[2];
        // Only the last-run slots are created here; levelStates and bestReplays are made by
        // loadLevelStates, so loadGame must run before any level ends.
        lastReplays = new byte[50][];
        screenRect = new Rect();
    }

    /**
     * Recomputes every size that depends on the screen: the centre, the HUD rectangles, the HUD
     * character cells and the menu font size.
     */
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        screenRect.copyFrom(screenBounds);
        screenWidth = screenRect.getWidth();
        screenHeight = screenRect.getHeight();
        centerX = screenRect.getCenterX();
        centerY = screenRect.getCenterY();
        SoundResources.loadResource(12);
        layoutHud();
        // Scale relative to a 240 pixel short side in 10-bit fixed point: 240x320 gives 1024 and
        // cell 6144, 480x800 gives 2048 and cell 12288, and 176x208 gives 750, cell 4500 and
        // smallCell 3000, which the floor below raises to 4096.
        int scale = (Math.min(width, height) << 10) / 240;
        cell = scale * 6144 >> 10;
        smallCell = scale * 4096 >> 10;
        cell = Math.max(4096, cell);
        smallCell = Math.max(4096, smallCell);
        scaleMenuFont();
    }

    /**
     * Does nothing until resource 150 is loaded; loadGame calls it again after reloading that
     * resource, so the HUD is laid out once images are available.
     */
    private void layoutHud() {
        if (SoundResources.isLoaded(150)) {
            if (hudRects == null) {
                hudRects = new Rect[12];
                hudFlags = new int[12];
                hudKeys = new int[12];
                for (int i = 0; i < 12; i++) {
                    hudRects[i] = new Rect();
                }
            }
            int slotWidth = SoundResources.imageWidth(2);
            int slotHeight = SoundResources.imageHeight(2);
            int barHeight = SoundResources.imageHeight(5);
            Rect area = this.screenRect;
            // The slot row's bottom edge sits at 988/1024 of the area height.
            int top = area.top + (area.getHeight() * 988 >> 10) - slotHeight;
            chargeBarY = top + (slotHeight - barHeight >> 1);
            int left = area.left + (area.getWidth() * 200 >> 10);
            int middle = area.getCenterX() - slotWidth / 2 - 1;
            // Puts the right slot at the same distance from the middle slot as the left one. With
            // width 240 and slot width 20: left 46, middle 109, gap term 40, right 172, leaving 43
            // pixels between each pair of slots.
            int right = middle + slotWidth + 1 + (middle - left - slotWidth - 3) + 2;
            hudRects[0].set(left, top, slotWidth, slotHeight);
            hudRects[1].set(middle, top, slotWidth, slotHeight);
            hudRects[2].set(right, top, slotWidth, slotHeight);
            // These key masks match the ones tickGame consumes for commands 1024, 64 and 128,
            // pairing each slot with a key.
            hudKeys[0] = 1040;
            hudKeys[1] = 129;
            hudKeys[2] = 8196;
            hudFlags[0] = 1;
            hudFlags[1] = 1;
            hudFlags[2] = 1;
            int padCenterX = area.getCenterX();
            int padCenterY = area.top + (area.getHeight() - slotHeight) / 2;
            int spread = Math.min(area.getWidth(), area.getHeight()) / 4;
            int vertical;
            // Caps the vertical pad distance at spread, and at the room left above two slot
            // heights from the bottom. For 240x320 with slot height 20: centre y 150, spread 60,
            // room 130, so 60 is used.
            if ((vertical = area.bottom - slotHeight * 2 - padCenterY) > spread) {
                vertical = spread;
            }
            int padWidth = SoundResources.imageWidth(6);
            int padHeight = SoundResources.imageHeight(6);
            Rect pad;
            (pad = hudRects[3]).set(0, 0, padWidth, padHeight);
            pad.setCenter(padCenterX - spread, padCenterY);
            (pad = hudRects[4]).set(0, 0, padWidth, padHeight);
            pad.setCenter(padCenterX + spread, padCenterY);
            (pad = hudRects[5]).set(0, 0, padWidth, padHeight);
            pad.setCenter(padCenterX, padCenterY - vertical);
            (pad = hudRects[6]).set(0, 0, padWidth, padHeight);
            pad.setCenter(padCenterX, padCenterY + vertical);
            int screenCenterX = area.getCenterX();
            int screenCenterY = area.getCenterY();
            int[] pads = {3, 4, 5, 6};
            // pull the direction pads halfway towards the screen centre
            for (int i = 0; i < pads.length; i++) {
                // With the 240x320 numbers above, the left pad centred at (60, 150) moves by (30,
                // 5) towards the screen centre (120, 160).
                int index = pads[i];
                int x = hudRects[index].getCenterX();
                int y = hudRects[index].getCenterY();
                int dx = (screenCenterX - x) / 2;
                int dy = (screenCenterY - y) / 2;
                hudRects[index].move(dx, dy);
            }
        }
    }

    protected final void initialize() {
        super.initialize();
    }

    /**
     * Fills the record names only once; entries 1 and 3 are the bare prefix, and a prefix of null
     * or the text NULL becomes empty.
     */
    protected final void setupRecordNames() {
        if (SoundResources.getRecordNames() == null) {
            String[] names = new String[saveNameCount];
            String prefix = recordPrefixes[0];
            if ("NULL".equals(prefix) || prefix == null) {
                prefix = "";
            }
            names[0] = prefix + "_opt";
            names[1] = prefix + "";
            names[2] = prefix + "_his";
            names[3] = prefix + "";
            SoundResources.setRecordNames(names);
        }
    }

    protected final void onStart() {
        super.onStart();
        // The link address read here is tested by action 58 and condition 30.
        LinkConfig.url = LinkConfig.read(Engine.instance.midlet);
        setState(1);
    }

    /**
     * When the app becomes active again after start-up, it restarts track 1 if the current
     * screen's parent is screen 6, otherwise track 0.
     */
    public final void onActivate(boolean active) {
        super.onActivate(active);
        if (state > 7 && active) {
            if (parentScreens[currentScreen] == 6) {
                playTrack(1);
                return;
            }
            playTrack(0);
        }
    }

    /**
     * Applies one transition per loop pass. Requests for start-up states (7 or lower) are dropped
     * while the current screen has flag 4. State 1 moves straight on to 2, and state 12 falls
     * through to state 8 by looping.
     */
    private void setState(int newState) {
        while (true) {
            if (newState <= 7 && currentScreen >= 0 && hasScreenFlag(currentScreen, 4)) {
                return;
            }
            if (newState == this.state) {
                return;
            }
            this.state = newState;
            switch (newState) {
                case 1:
                    setState(2);
                    return;
                case 2:
                    openPage(0, 1);
                    // tickGame moves on from state 2 by checking condition 5, and from states 3
                    // and 6 when timer 0 runs out or skipState matches.
                    startTimer(0, 2500);
                    return;
                case 4:
                    // State 4 stores a negated form of launchMode in variable 3; action 16 later
                    // overwrites it with currentLaunchMode and moves on to state 5.
                    setVar(3, -1 - launchMode);
                    openPage(3, 1);
                    return;
                case 5:
                    openPage(4, 1);
                    return;
                case 6:
                    openPage(1, 1);
                    startTimer(0, 2500);
                    return;
                case 7:
                    openPage(2, 1);
                    lastTickMillis = System.currentTimeMillis();
                    startTimer(1, 6000);
                    return;
                case 9:
                    // State 9 is live play: tickGame turns keys into player commands only in this
                    // state.
                    setControlMode(1);
                    playTrack(2);
                    return;
                case 10:
                    // State 10 plays the level back without key input.
                    setControlMode(2);
                    playTrack(1);
                    return;
                case 11:
                    if (music != null) {
                        music.pause();
                    }
                    return;
                case 12:
                    // level over: show the results, or go back after a replay
                    if (isCurrentLevelPlayable()) {
                        // A scored level saves both records and makes screen 33 the current
                        // screen, remembering the screen it came from as its parent, before the
                        // results screen 15 opens.
                        saveProgress();
                        saveLevelStates();
                        if (33 != currentScreen) {
                            parentScreens[33] = (byte) currentScreen;
                            super.leaveScreen();
                            currentScreen = 33;
                            if (currentPage != null) {
                                currentPage = null;
                            }
                        }
                        showScreen(15);
                    } else {
                        saveProgress();
                        // After a replay, returnToMenu (set when the replay started from screen
                        // 33) goes back there; otherwise the level is set up again in mode 0 on
                        // page 13.
                        if (returnToMenu) {
                            showScreen(33);
                        } else {
                            showLevelInfo(currentLevel);
                            startLevel(0, currentLevel);
                            openPage(13, -1);
                        }
                    }
                    // Whatever the branch, the machine rests in state 8 after a level ends.
                    newState = 8;
                    continue;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * The action's low bits choose the case and Action.arg gives the parameter; unknown ids go to
     * UiEngine, and some cases call handleAction again to chain onto another action.
     */
    public final void handleAction(int action) {
        int arg = Action.arg(action);
        switch (Action.id(action)) {
            case 15:
                super.handleAction(action);
                // Action 15 only advances the start-up sequence when it arrives in state 5.
                if (state == 5) {
                    setState(6);
                    return;
                }
                break;
            case 16:
                super.handleAction(action);
                setVar(3, currentLaunchMode());
                if (state == 4) {
                    setState(5);
                    return;
                }
                handleAction(19);
                return;
            case 26:
                {
                    int screen = getScreen();
                    // With option 4 on, starting from screen 13 first shows the resume prompt;
                    // onScreenChanged then enters state 9 when that prompt closes.
                    if (getOption(4) == 1 && screen == 13) {
                        showResumePrompt(2);
                        return;
                    }
                    showScreen(25);
                    if (screen == 13) {
                        setState(9);
                        break;
                    }
                    showScreen(13);
                    return;
                }
            case 27:
                showScreen(13);
                return;
            case 28:
                // Shows the chosen level's info, prepares it in normal mode, then opens either the
                // intro screen 29 for tutorials or screen 13.
                showLevelInfo(arg);
                startLevel(0, shownLevel);
                if (isTutorial) {
                    showScreen(29);
                    return;
                }
                showScreen(13);
                return;
            case 29:
            case 30:
            case 31:
                {
                    returnToMenu = false;
                    if (getScreen() == 33) {
                        returnToMenu = true;
                        closePopup();
                    }
                    int mode = 0;
                    // The full action value is compared here, so mode 1, 2 or 3 applies only when
                    // the action carries no argument; any other value starts mode 0.
                    if (action == 29) {
                        mode = 1;
                    }
                    if (action == 31) {
                        mode = 2;
                    }
                    if (action == 30) {
                        mode = 3;
                    }
                    startLevel(mode, shownLevel);
                    showScreen(25);
                    setState(10);
                    addStat(14, 1);
                    return;
                }
            case 32:
                {
                    // Moves to the next open level, first selecting that level's group in the
                    // group menu when the group has changed. The menu row is the one whose column
                    // 3 holds a group action built as Action.make(44, group).
                    int nextLevel = findNextLevel(currentLevel);
                    int group;
                    if ((group = SoundResources.get(194, nextLevel, 2)) != selectedGroup) {
                        selectedGroup = group;
                        int groupTable = SoundResources.getEntry(styleTable, 0);
                        int rows = SoundResources.getHeight(groupTable);
                        int groupAction = Action.make(44, group);
                        int found = -1;
                        for (int row = 0; row < rows; row++) {
                            if (groupAction == SoundResources.get(groupTable, row, 3)) {
                                found = row;
                                break;
                            }
                        }
                        groupMenuIndex = found;
                        selectItem(groupMenuIndex, 18);
                    }
                    handleAction(Action.make(28, nextLevel));
                    return;
                }
            case 33:
                showScreen(16);
                // The state is saved so action 34 can restore it when this popup closes.
                resumeState = state;
                setState(13);
                return;
            case 34:
                {
                    int previous = getPreviousScreen();
                    // Without a remembered track, track 2 is chosen when coming back from the
                    // results screens 15 or 33, and track 1 otherwise.
                    if (musicTrack == -1) {
                        if (previous != 15 && previous != 33) {
                            musicTrack = 1;
                        } else {
                            musicTrack = 2;
                        }
                    }
                    playMusic(musicTrack, 206);
                    playTrack(musicTrack);
                    closePopup();
                    if (resumeState != -1) {
                        setState(resumeState);
                        resumeState = -1;
                        return;
                    }
                    break;
                }
            case 35:
                pauseMusic();
                // The flag makes onScreenChanged ignore the change to screen 17, so the pause
                // screen is not treated as leaving the prompt.
                skipScreenChange = true;
                needsResumePrompt = true;
                showScreen(17);
                selectItem(17, 25);
                setState(11);
                handleAction(23);
                return;
            case 36:
                // Once a scored level has ended, pausing is routed through action 35 so music is
                // paused and a resume prompt is required.
                if (isCurrentLevelPlayable() && levelEnded) {
                    handleAction(35);
                    return;
                }
                setState(11);
                showScreen(17);
                return;
            case 37:
                {
                    // Resumes live play for a scored level and playback otherwise; with option 4
                    // on, live play first needs the resume prompt if one is pending.
                    int nextState = isCurrentLevelPlayable() ? 9 : 10;
                    if (getOption(4) == 1 && needsResumePrompt && nextState == 9) {
                        showResumePrompt(2);
                        return;
                    }
                    super.handleAction(19);
                    if (getOption(4) != 0) {
                        if (nextState == 9) {
                            setMusicMode(2);
                        } else {
                            setMusicMode(1);
                        }
                    }
                    setState(nextState);
                    return;
                }
            case 38:
                // Restarting from the pause screen counts a global and a per-level restart and
                // stops the music before the level is rebuilt.
                if (getScreen() == 17) {
                    addStat(8, 1);
                    incrementLevelStat(4, 1);
                    if (music != null) {
                        music.stop();
                    }
                }
                closePopup();
                showLevelInfo(currentLevel);
                startLevel(0, currentLevel);
                setState(8);
                showScreen(25);
                showScreen(13);
                return;
            case 39:
                setState(8);
                openPage(6, -1);
                return;
            case 40:
                // Only records the current state in skipState, which tickGame uses to end a
                // start-up wait early.
                if (checkCondition(5)) {
                    skipState = state;
                    return;
                }
                break;
            case 41:
                showScreen(26);
                return;
            case 42:
                if (demoLevel < 0) {
                    startDemo();
                }
                setControlMode(2);
                playTrack(1);
                return;
            case 44:
                selectedGroup = arg;
                groupMenuIndex = getScreen();
                Texts.set(44, Texts.get(SoundResources.get(113, selectedGroup, 0)));
                startDemo();
                setControlMode(2);
                playTrack(1);
                return;
            case 45:
                setState(8);
                openPage(groupMenuIndex, -1);
                startDemo();
                setControlMode(2);
                playTrack(1);
                return;
            case 46:
                {
                    // Falls back to mode 0 when the saved mode is not unlocked.
                    int mode = getOption(0);
                    if (!isModeUnlocked(mode)) {
                        mode = 0;
                    }
                    setVar(12, mode);
                    return;
                }
            case 47:
                {
                    // Fills three bars of five pips comparing the highlighted mode with all four
                    // modes, one bar per column 4, 3 and 5 of table 191; column 3 is replaced by
                    // the square root of its product with column 4.
                    highlightedMode = arg;
                    if (getScreen() == 12) {
                        Widget bars = getRootPage().find(58);
                        int[] columns = {4, 3, 5};
                        for (int row = 0; row < 3; row++) {
                            Widget bar = bars.childAt(row);
                            int column = columns[row];
                            int max = Integer.MIN_VALUE;
                            int min = Integer.MAX_VALUE;
                            int current = 0;
                            for (int mode = 0; mode < 4; mode++) {
                                int value = SoundResources.get(191, mode, column);
                                if (column == 3) {
                                    value = IntMath.sqrt(value * SoundResources.get(191, mode, 4));
                                }
                                if (value > max) {
                                    max = value;
                                }
                                if (value < min) {
                                    min = value;
                                }
                                if (mode == highlightedMode) {
                                    current = value;
                                }
                            }
                            // Scales the value between the minimum and maximum over all modes to 1
                            // to 5 pips. With values 10, 20, 30 and 50 and the current one 30: 1 +
                            // 4 * 20 / 40 = 3 pips.
                            int filled = 1 + 4 * (current - min) / (max - min);
                            Widget pips = bar.find(61);
                            int pip;
                            for (pip = 0; pip < filled; pip++) {
                                pips.childAt(pip).setImage(SoundResources.frameRef(1, 0));
                            }
                            for (; pip < 5; pip++) {
                                pips.childAt(pip).setImage(SoundResources.frameRef(1, 1));
                            }
                        }
                        handleAction(23);
                    }
                    return;
                }
            case 48:
                handleAction(Action.make(49, arg));
                return;
            case 49:
                {
                    // Confirms the highlighted mode, saves it as option 0 and prepares the level;
                    // a non-negative intro text id shows screen 29, otherwise play starts through
                    // action 26.
                    selectedMode = highlightedMode;
                    setOption(0, selectedMode);
                    startLevel(0, shownLevel);
                    boolean intro;
                    if (introTextId >= 0) {
                        showScreen(29);
                        intro = true;
                    } else {
                        intro = false;
                    }
                    if (!intro) {
                        handleAction(Action.make(26, shownLevel));
                        return;
                    }
                    break;
                }
            case 50:
                // Deleting both save records and reloading resets progress and level states to
                // their defaults.
                SoundResources.deleteRecord(1);
                SoundResources.deleteRecord(2);
                setOption(0, 0);
                loadProgress();
                loadLevelStates();
                closePopup();
                return;
            case 51:
                closePopup();
                setState(12);
                return;
            case 52:
                closePopup();
                return;
            case 53:
                return;
            case 54:
                {
                    int achievement = Action.arg(action);
                    // Adds a tooltip to the achievement row at most once, since a row that already
                    // has child 20 is left alone. A row counts as unlocked when column 6 is 1 or
                    // column 5 is non-zero; otherwise text 263 is shown instead of the
                    // description.
                    Widget row = getRootPage().find(35).getItem(achievement);
                    if (row.find(20) == null) {
                        int unlocked = (SoundResources.get(197, achievement, 6) == 1 ? 1 : 0) | (SoundResources.get(197, achievement, 5) != 0 ? 1 : 0);
                        int textId = SoundResources.get(197, achievement, 1);
                        if (unlocked == 0) {
                            textId = 263;
                        }
                        Widget tooltip = new Widget();
                        tooltip.init(154, 20);
                        tooltip.setLayout(0);
                        tooltip.setAnchor(20);
                        Widget label = new Widget();
                        label.init(154, 16);
                        label.setAnchor(4);
                        label.setPadding(4);
                        label.setColor(-11911904);
                        label.setHighlighted(true);
                        label.setText(textId);
                        tooltip.add(label);
                        row.add(tooltip);
                        handleAction(23);
                    }
                    return;
                }
            case 55:
                {
                    int achievement = Action.arg(action);
                    Widget row = getRootPage().find(35).getItem(achievement);
                    Widget tooltip;
                    // Removes the tooltip added by action 54 when focus moves away from the row.
                    if ((tooltip = row.find(20)) != null) {
                        row.remove(tooltip);
                    }
                    return;
                }
            case 56:
                // Tutorial levels grant no reward points.
                if (!isTutorial) {
                    advanceProgress(arg);
                    return;
                }
                break;
            case 57:
                {
                    String[] texts = new String[6];
                    texts[0] = Texts.get(-1);
                    texts[1] = Texts.get(-1);
                    texts[2] = Texts.get(-1);
                    texts[3] = Texts.get(-1);
                    texts[4] = Texts.get(-1);
                    texts[5] = Texts.get(-1);
                    Texts.get(-1).toLowerCase();
                    return;
                }
            case 58:
                // The link screen 7 is shown only when an address was read and is not one of the
                // two placeholder words.
                if (LinkConfig.url != null && !LinkConfig.url.equals("nolink") && !LinkConfig.url.equals("none")) {
                    showScreen(7);
                    return;
                }
                showScreen(8);
                return;
            case 59:
                {
                    String url = LinkConfig.url;
                    try {
                        // The app is stopped only when opening the link succeeds; an exception
                        // leaves it running.
                        Launcher.open(getMidlet(), url);
                        stop();
                        break;
                    } catch (Exception e) {
                        return;
                    }
                }
            case 60:
                showScreen(-1);
                return;
            default:
                super.handleAction(action);
                break;
        }
    }

    /**
     * Records the track so action 34 can restart it after a popup.
     */
    public final void playTrack(int track) {
        this.musicTrack = track;
        super.playTrack(track);
    }

    /**
     * Only acts when option 4 is on. Leaving the resume prompt (screen 5) starts live play;
     * leaving screens 12, 13 or 17 to land on screen 5 starts the pending music and shows screen
     * 25.
     */
    protected final void onScreenChanged(int screenLeft, int screenNow) {
        if (options[4] == 1) {
            if (skipScreenChange) {
                skipScreenChange = false;
            } else if (screenLeft == 5) {
                setState(9);
            } else if (screenLeft == 12 || screenLeft == 13 || screenLeft == 17) {
                if (currentScreen == 5) {
                    playMusic(pendingMusic, 206);
                    pendingMusic = -1;
                    showScreen(25);
                }
            }
        }
        super.onScreenChanged(screenLeft, screenNow);
    }

    /**
     * Marks the prompt as no longer owed and sets track 2 to start when screen 5 is left.
     */
    private synchronized void showResumePrompt(int reason) {
        needsResumePrompt = false;
        pendingMusic = 2;
        pauseMusic();
        showScreen(5);
    }

    /**
     * Adds amount to rewardPoints, flooring the total at 0. For each reward threshold reached on
     * the way it unlocks the reward's mode or item bits and builds a result widget, up to reward
     * 48. Example: points 5 plus 4 is 9 with thresholds 6, 9 and 12: entries with 1 and 3 steps
     * are built, then 12 stops the loop.
     */
    private void advanceProgress(int amount) {
        rewardEntries = null;
        int target;
        if ((target = this.rewardPoints + amount) < 0) {
            target = 0;
        }
        int reward;
        if (target > this.rewardPoints && (reward = findNextReward()) >= 0) {
            int slot = 0;
            int threshold = rewardThreshold(reward);
            int progress = this.rewardPoints;
            for (; threshold <= target && reward < 49; threshold = rewardThreshold(reward)) {
                if (rewardEntries == null) {
                    rewardEntries = new Vector();
                }
                int kind = -1;
                String name = "";
                int level;
                // A reward row may name a level, a mode and an item in columns 0 to 2; later
                // columns overwrite the text kind and name, so the last present one is shown.
                if ((level = SoundResources.get(195, reward, 0)) > 0) {
                    int group = SoundResources.get(194, level, 2);
                    int number = SoundResources.get(194, level, 3);
                    // Level 21 is always shown with number 6 instead of its column 3 value.
                    if (level == 21) {
                        number = 6;
                    }
                    kind = 5;
                    name = Texts.get(SoundResources.get(113, group, 0)) + "-" + number;
                }
                int mode;
                if ((mode = SoundResources.get(195, reward, 1)) > 0) {
                    unlockedModes |= 1 << mode;
                    int nameId = SoundResources.get(191, mode, 0);
                    kind = 6;
                    name = Texts.get(nameId);
                }
                int item;
                if ((item = SoundResources.get(195, reward, 2)) > 0) {
                    unlockedItems |= 1 << item;
                    int nameId = SoundResources.get(175, item, 0);
                    kind = 7;
                    name = Texts.get(nameId);
                }
                Widget entry = new Widget();
                entry.inflate(154, 155, 10);
                Widget title = entry.find(52);
                title.setText(rewardTextIds[slot]);
                Texts.setArg(kind, name);
                Texts.setRef(rewardTextIds[slot], kind);
                // Steps are the points between the previous threshold, or the starting total, and
                // this one, one widget each.
                int steps = threshold - progress;
                progress += steps;
                Widget stepRow = entry.find(73);
                for (int i = 0; i < steps; i++) {
                    Widget step = new Widget();
                    step.init(154, 54);
                    stepRow.add(step);
                }
                rewardEntries.addElement(entry);
                slot++;
                if (++reward >= 49) {
                    break;
                }
            }
        }
        // The stat goes through addStat, so column 1 of table 176 decides whether the total is
        // added, stored as a maximum or set.
        this.rewardPoints = target;
        addStat(1, this.rewardPoints);
    }

    /**
     * Returns the first reward whose threshold exceeds rewardPoints, or -1 when none of the 49
     * does.
     */
    private int findNextReward() {
        int index = -1;
        for (int i = 0; i < 49; i++) {
            if (rewardThreshold(i) > rewardPoints) {
                index = i;
                break;
            }
        }
        return index;
    }

    private static int rewardThreshold(int reward) {
        return SoundResources.get(195, reward, 3);
    }

    protected final void onPageCreated(Widget page, int pageId) {
        super.onPageCreated(page, pageId);
        // Page 6 gets a spacer one font line high. Pages of type 8 show level info. Page 15 shows
        // results, page 12 the mode bars, page 31 the item list, and page 29 the intro.
        if (pageId == 6) {
            Widget spacer = page.find(8);
            spacer.setSize(0, Texts.fontHeight(0));
        } else if (page.getType() == 8) {
            Widget header = page.find(6);
            Widget progress = page.findDeep(44);
            // Without a stored best the progress strip is set to two columns.
            if (!hasRecord) {
                progress.setColumns(2);
            }
            for (int i = 0; i < stepsToReward; i++) {
                Widget step = new Widget();
                step.init(154, 54);
                progress.add(step);
            }
            Widget end = new Widget();
            end.init(154, 52);
            progress.add(end);
            // For type 3 levels each of the three goals shows its required item icons, built with
            // every bit of the mask set.
            if (shownLevelType == 3) {
                Widget goals = page.findItem(48, -1);
                for (int i = 0; i < 3; i++) {
                    Widget goal = goals.childAt(i);
                    Widget placeholder = goal.find(52);
                    Widget itemRow = buildItemRow(i, -1);
                    goal.replace(placeholder.getPosition(), itemRow);
                }
            }
            Widget list;
            if ((list = page.find(22)) != null) {
                page.layout(viewBounds, this);
                Widget goalsBox = page.find(48);
                int space;
                // Splits the free height between the header and the list, less the goals box, and
                // gives half of it minus 2 to gap 57.
                if ((space = list.getBounds().top - header.getBounds().bottom - goalsBox.getBounds().getHeight()) > 0) {
                    Widget gap = page.find(57);
                    gap.setSize(screenWidth, (space >> 1) - 2);
                }
            }
        } else if (pageId == 15) {
            Widget title = page.find(67);
            // Condition 23 is a non-zero rating. A success adds one widget per earned point and
            // moves in the reward widgets; rewardEntries is then cleared so they are added only
            // once.
            if (checkCondition(23)) {
                if (earnedPoints > 0) {
                    Widget points = page.find(63);
                    for (int i = 0; i < earnedPoints; i++) {
                        Widget point = new Widget();
                        point.init(154, 54);
                        points.add(point);
                    }
                    if (rewardEntries != null) {
                        Widget rewards = page.find(65);
                        for (int i = 0; i < rewardEntries.size(); i++) {
                            rewards.add((Widget) rewardEntries.elementAt(i));
                        }
                        Widget footer;
                        if ((footer = page.find(66)) != null) {
                            Widget more = new Widget();
                            more.init(154, 44);
                            footer.add(more);
                        }
                    }
                    rewardEntries = null;
                }
                title.setText(159);
                Widget panel = page.find(79);
                panel.setColor(-1072947132);
                panel.setHighlighted(true);
            } else {
                Widget panel = page.find(68);
                title.setText(160);
                panel.setColor(-1057030144);
                Widget hint = new Widget();
                hint.init(154, 70);
                hint.setText(91);
                Widget box = panel.find(71);
                // A failed type 3 level shows the bronze goal's required items that the player has
                // none of.
                if (levelType == 3) {
                    Widget itemRow = buildItemRow(0, missingItemsMask(activePlayer));
                    itemRow.setAnchor(3);
                    box.add(itemRow);
                    box.setLayout(2);
                    box.setAnchor(3);
                    box.setPadding(0);
                    hint.setAnchor(6);
                    hint.setMargin(6);
                    hint.setPadding(0);
                    hint.setOffset(10, 0);
                }
                box.add(hint);
                panel.setHighlighted(true);
            }
        } else if (pageId == 12) {
            Widget list = page.find(58);
            int[] titles = {331, 332, 333};
            for (int i = 0; i < 3; i++) {
                Widget row = new Widget();
                row.inflate(154, 155, 6);
                list.add(row);
                row.setTitle(titles[i]);
            }
        } else if (pageId == 31) {
            int shownGroups = 0;
            int rowIndex = 0;
            // Lists unlocked items grouped four to a header; a header is inserted for every group
            // whose first item index is at or below the item and has not been shown yet.
            for (int item = 0; item < 12; item++) {
                if (isItemUnlocked(item)) {
                    for (int group = 0; group < 3; group++) {
                        if (item >= group << 2 && (shownGroups & 1 << group) == 0) {
                            Widget header = new Widget();
                            header.init(154, 36);
                            header.setAnchor(3);
                            header.setLayout(2);
                            Widget label = new Widget();
                            label.init(154, 30);
                            label.setText(groupTitleIds[group]);
                            label.setAnchor(3);
                            label.setMargin(3);
                            header.add(label);
                            rowIndex = appendRow(page, header, rowIndex);
                            shownGroups |= 1 << group;
                        }
                    }
                    Widget row = new Widget();
                    row.init(154, 36);
                    row.setLayout(2);
                    row.setFocusable(true);
                    Widget frame = new Widget();
                    frame.init(154, 26);
                    row.add(frame);
                    Widget name = new Widget();
                    name.init(154, 30);
                    name.setText(itemNameIds[item >> 2]);
                    row.add(name);
                    Widget suffix = new Widget();
                    suffix.init(154, 30);
                    suffix.setAnchor(6);
                    suffix.setText(itemSuffixIds[item & 3]);
                    row.add(suffix);
                    Widget icon = new Widget();
                    icon.init(154, 27);
                    icon.setImage(SoundResources.frameRef(10, item));
                    row.add(icon);
                    Widget details = new Widget();
                    details.init(154, 20);
                    details.setLayout(4);
                    details.setAnchor(20);
                    Widget firstLine = new Widget();
                    firstLine.init(154, 30);
                    firstLine.setStyle(4);
                    firstLine.setText(SoundResources.get(175, item, 0));
                    details.add(firstLine);
                    Widget secondLine = new Widget();
                    secondLine.init(154, 30);
                    secondLine.setStyle(4);
                    secondLine.setText(SoundResources.get(175, item, 1));
                    details.add(secondLine);
                    row.add(details);
                    rowIndex = appendRow(page, row, rowIndex);
                }
            }
        } else if (pageId == 29) {
            Widget title = page.find(6);
            title.setText(309);
            Widget body = page.find(15);
            body.setText(introTextId);
        }
        // widen the buttons on wide screens
        if ((screenWidth << 10) / screenHeight > 1540 && page.getType() == 13) {
            // Applies when width over height in 10-bit fixed point exceeds 1540: 800x480 gives
            // 1706, while 480x320 gives exactly 1536 and is left alone.
            int width = screenWidth * 3 / 4;
            Widget[] buttons = new Widget[10];
            int count = page.collect(15, buttons, 0);
            for (int i = 0; i < count; i++) {
                buttons[i].setSize(width, 0);
            }
        }
    }

    /**
     * Builds rows for table 176 (stats) and 197 (achievements), and updates the icons and labels
     * of existing level entries for table 194.
     */
    protected final void fillTable(Widget page, int table) {
        if (table == 176) {
            int rowStyle = SoundResources.getEntry(styleTable, 3);
            int rowLayout = SoundResources.getEntry(styleTable, 4);
            int rows = SoundResources.getHeight(table);
            int rowIndex = 0;
            for (int row = 0; row < rows; row++) {
                int nameId = SoundResources.get(table, row, 0);
                int value = SoundResources.get(table, row, 4);
                int valueId = SoundResources.get(table, row, 3);
                int format = SoundResources.get(table, row, 2);
                // Stat rows with bit 0 of column 5 set are hidden.
                if ((SoundResources.get(table, row, 5) & 1) == 0) {
                    switch (format) {
                        case 6:
                            // Format 6 scales the value by 1380/1024 before formatting it as a
                            // decimal.
                            Texts.set(valueId, Texts.formatDecimal(value * 1380 >> 10));
                            break;
                        case 7:
                            Texts.set(valueId, Texts.formatTime(value));
                            break;
                        case 8:
                            Texts.set(valueId, Texts.formatValue(value));
                            break;
                        default:
                            Texts.set(valueId, String.valueOf(value));
                            break;
                    }
                    Widget entry = new Widget();
                    entry.inflate(rowStyle, rowLayout, 34);
                    Widget name = entry.childAt(0);
                    Widget shown = entry.childAt(1);
                    name.setOffset(8, 0);
                    shown.setOffset(8, 0);
                    name.setText(nameId);
                    shown.setText(valueId);
                    rowIndex = appendRow(page, entry, rowIndex);
                }
            }
            return;
        }
        if (table == 197) {
            int rowStyle = SoundResources.getEntry(styleTable, 3);
            int rowLayout = SoundResources.getEntry(styleTable, 4);
            int rows = SoundResources.getHeight(table);
            int rowIndex = 0;
            for (int row = 0; row < rows; row++) {
                int nameId = SoundResources.get(table, row, 0);
                int textId = SoundResources.get(table, row, 2);
                int goal = SoundResources.get(table, row, 3);
                int earned = SoundResources.get(table, row, 5);
                Widget entry = new Widget();
                entry.inflate(rowStyle, rowLayout, 34);
                entry.setFocusable(true);
                // Row actions carry the row in the upper bits, so action 54 shows and action 55
                // removes the tooltip for the same row.
                entry.setAction(54 | row << 10);
                entry.setFocusAction(55 | row << 10);
                Widget name = entry.childAt(0);
                Widget shown = entry.childAt(1);
                // An earned achievement shows text 154 and one without a goal shows text 161.
                // Otherwise a condition of kind 16 shows progress on the stat named in the
                // condition towards its target.
                if (earned != 0) {
                    Texts.set(textId, Texts.get(154));
                } else if (goal == 0) {
                    Texts.set(textId, Texts.get(161));
                } else {
                    int condition = SoundResources.get(table, row, 4);
                    if ((condition & 0x3ff) == 16) {
                        Texts.set(textId, Texts.formatProgress(SoundResources.get(176, Action.first(condition), 4), Action.second(condition)));
                    }
                }
                name.setOffset(8, 0);
                shown.setOffset(8, 0);
                name.setText(nameId);
                shown.setText(textId);
                rowIndex = appendRow(page, entry, rowIndex);
            }
            return;
        }
        if (table == 194) {
            Widget list = page.find(22);
            int count = list.getChildCount();
            for (int i = 0; i < count; i++) {
                Widget entry = list.childAt(i);
                int action = entry.getAction();
                // Only entries whose action is 28 (open a level) are updated, with the level taken
                // from the action's upper bits.
                if ((action & 0x3ff) == 28) {
                    int level = action >> 10;
                    int image = SoundResources.frameRef(0, 4);
                    // Locked levels keep a fixed frame; open ones show the image in column 1 of
                    // table 151 for their star count.
                    if (isLevelOpen(level)) {
                        image = SoundResources.get(151, getLevelStars(level), 1);
                    }
                    Widget icon;
                    if ((icon = entry.getChild(0)) != null) {
                        Widget slot = entry.itemAt(icon.getIndex());
                        slot.setLayout(2);
                        icon.setImage(image);
                    }
                    Widget label;
                    // A label is given the level type text only when it has none yet.
                    if ((label = entry.getChild(1)).getText() < 0) {
                        label.setText(levelTypeTextId(level));
                    }
                }
            }
        }
    }

    /**
     * Page 31 re-centres the item list with a tenth of the free width as indent. Page 15 centres
     * its score row. Pages 13 and 14 give their buttons a common width.
     */
    protected final void onPageLayout(int pageId) {
        if (pageId == 31) {
            Widget page = this.currentPage;
            Widget list = page.find(35);
            list.resetLayout();
            list.setAnchor(3);
            int width = list.getBounds().getWidth();
            int free = viewBounds.getWidth() - width;
            int indent = free / 10;
            int rest = free - indent;
            int count = list.getChildCount();
            for (int i = 0; i < count; i++) {
                Widget row = list.childAt(i);
                row.setPadding(4);
                if (row.getChildCount() > 3) {
                    Widget first = row.childAt(0);
                    first.setSize(indent, 1);
                    Widget last = row.childAt(3);
                    last.setOffset(rest >> 1, 0);
                }
            }
            page.layout(page.getBounds(), this);
            return;
        }
        if (pageId != 13 && pageId != 14) {
            if (pageId == 15) {
                Widget page = this.currentPage;
                page.layout(page.getBounds(), this);
                Widget panel;
                if ((panel = page.find(79)) != null) {
                    panel.setSize(canvasWidth, panel.getBounds().getHeight());
                    Widget row;
                    if ((row = page.find(76)) != null) {
                        Widget first = row.find(77);
                        first.layout(first.getBounds(), this);
                        int total = first.getBounds().getWidth();
                        Widget second = row.find(80);
                        second.layout(second.getBounds(), this);
                        total += second.getBounds().getWidth();
                        Widget third = page.find(78);
                        third.layout(third.getBounds(), this);
                        total += Texts.textWidth(158, third.getStyle());
                        // Half of what is left after the three row parts becomes the width of the
                        // lead spacer, centring the row on the canvas.
                        int offset = canvasWidth - total >> 1;
                        Widget lead = row.find(26);
                        lead.setSize(offset, lead.getBounds().getHeight());
                        lead.layout(lead.getBounds(), this);
                    }
                    page.layout(page.getBounds(), this);
                }
            }
            return;
        }
        Widget page = this.currentPage;
        Widget[] buttons = new Widget[3];
        int count = page.collect(50, buttons, 0);
        int widest = 0;
        for (int i = 0; i < count; i++) {
            int width;
            if ((width = buttons[i].getBounds().getWidth()) > widest) {
                widest = width;
            }
        }
        // Every collected button gets the widest width plus 4 pixels.
        widest += 4;
        for (int i = 0; i < count; i++) {
            buttons[i].setSize(widest, 0);
        }
        handleAction(23);
    }

    /**
     * For ids 24, 28 and 29, icon style 3 means disabled, 1 normal and 2 focused, and focus also
     * opens a gap of a twenty-fourth of the screen width.
     */
    private void updateHighlight(Widget widget, boolean focused) {
        switch (widget.getId()) {
            case 24:
            case 28:
            case 29:
                {
                    Widget icon = widget.childAt(0);
                    Widget gap = widget.find(26);
                    if (!widget.isEnabled()) {
                        icon.setStyle(3);
                    } else {
                        icon.setStyle(1);
                    }
                    if (focused) {
                        if (icon.getStyle() == 1) {
                            icon.setStyle(2);
                        }
                        widget.setHighlighted(true);
                        gap.setSize(screenWidth / 24, 0);
                    } else {
                        if (icon.getStyle() == 2) {
                            icon.setStyle(1);
                        }
                        widget.setHighlighted(false);
                        gap.setSize(0, 0);
                    }
                    handleAction(23);
                    return;
                }
            case 36:
                if (widget.getType() != 36 && widget.getType() != 35) {
                    widget.setColor(-1334006);
                    widget.setHighlighted(focused);
                }
                break;
            default:
                break;
        }
    }

    protected final void onPointerPressed(Widget widget) {
        // Pointer presses and releases clear the highlight that focus set.
        super.onPointerPressed(widget);
        updateHighlight(widget, false);
    }

    protected final void onPointerReleased(Widget widget) {
        super.onPointerReleased(widget);
        updateHighlight(widget, false);
    }

    protected final void onFocusGained(Widget widget) {
        super.onFocusGained(widget);
        updateHighlight(widget, true);
    }

    protected final void onMidletStart() {
        super.onMidletStart();
        // Runs on every app start so text that depends on the device and the current level is
        // rebuilt, including the level type text when paused in state 11.
        Texts.setArg(0, ((MIDlet) midlet).getAppProperty("MIDlet-Version"));
        Texts.set(301, String.valueOf(7000));
        Texts.set(302, String.valueOf(15000));
        Texts.set(303, String.valueOf(25000));
        if (state == 11) {
            if (isCurrentLevelPlayable()) {
                Texts.setRef(156, levelTypeTextId(currentLevel));
            }
            showLevelInfo(currentLevel);
        }
        Player.reloadTexts();
    }

    /**
     * Rates the run from 0 to 3 stars unless forcedRating is 0 or more, records any new best, and
     * grants reward points when the stored rating improves. Stats and achievements are then
     * updated.
     */
    private void finishLevel(int forcedRating, Player player) {
        boolean scoreBased = false;
        boolean timeBased = false;
        this.rating = 0;
        if (forcedRating >= 0) {
            this.rating = forcedRating;
        } else {
            int bronze = SoundResources.get(194, currentLevel, 6);
            int silver = SoundResources.get(194, currentLevel, 5);
            int gold = SoundResources.get(194, currentLevel, 4);
            switch (levelType) {
                case 0:
                case 1:
                    {
                        timeBased = true;
                        int time;
                        // Time levels rate lower as better: a time at or under gold gives 3 stars,
                        // under silver 2, under bronze 1, otherwise 0.
                        this.rating = (time = player.getTime()) <= gold ? 3 : time <= silver ? 2 : time <= bronze ? 1 : 0;
                        break;
                    }
                case 2:
                    scoreBased = true;
                    this.rating = rateByScore(player, bronze, silver, gold);
                    break;
                case 3:
                    {
                        scoreBased = true;
                        int bronzeItems = SoundResources.get(194, currentLevel, 10);
                        int silverItems = SoundResources.get(194, currentLevel, 9);
                        // Type 3 needs both the score and all items of that tier's mask in columns
                        // 8, 9 and 10; the best tier met wins.
                        this.rating = meetsGoal(player, gold, SoundResources.get(194, currentLevel, 8)) ? 3 : meetsGoal(player, silver, silverItems) ? 2 : meetsGoal(player, bronze, bronzeItems) ? 1 : 0;
                        break;
                    }
                case 4:
                    scoreBased = true;
                    this.rating = rateByScore(player, bronze, silver, gold);
                    break;
                case 5:
                    scoreBased = true;
                    this.rating = rateByScore(player, bronze, silver, gold);
                    break;
                default:
                    break;
            }
            newRecord = false;
            StringBuffer buffer = new StringBuffer();
            if (scoreBased) {
                int score = player.getScore();
                // Direction 1 keeps the highest score as the record and -1 the lowest time.
                checkRecord(score, 1, buffer);
                buffer.append(score);
            } else if (timeBased) {
                int time = player.getTime();
                checkRecord(time, -1, buffer);
                buffer.append(formatScore(0, time));
            }
            // Text 158 holds the result shown on page 15, prefixed by text 90 when it is a new
            // record.
            Texts.set(158, buffer.toString());
        }
        int base = currentLevel * 7;
        int previous = levelStates[base + 1];
        int newRating = this.rating;
        this.earnedPoints = 0;
        // Points are the difference of column 2 of table 151 between the new and the old rating.
        // Going from 1 to 3 stars grants the value at 3 minus the value at 1; equal or lower
        // ratings grant none and keep the old rating.
        if (newRating > previous) {
            if (!isTutorial) {
                int before = SoundResources.get(151, previous, 2);
                this.earnedPoints = SoundResources.get(151, newRating, 2) - before;
                handleAction(56 | this.earnedPoints << 10);
            }
            levelStates[base + 1] = this.rating;
        }
        updateStats(this.rating);
    }

    /**
     * Updates play counters, a rating histogram, and completion percentages for stars,
     * achievements, rewards and overall. It checks all achievements before and after the
     * percentages change.
     */
    private void updateStats(int rating) {
        switch (levelType) {
            case 0:
            case 1:
                addStat(10, 1);
                break;
            case 4:
                addStat(11, 1);
                break;
            case 5:
                addStat(12, 1);
                break;
            default:
                addStat(9, 1);
                break;
        }
        addStat(7, 1);
        if (rating == 0) {
            addStat(15, 1);
        } else if (rating == 1) {
            addStat(16, 1);
        } else if (rating == 2) {
            addStat(17, 1);
        } else if (rating == 3) {
            addStat(18, 1);
        }
        if (newRecord) {
            addStat(13, 1);
        }
        int totalStars = 0;
        int index = 0;
        for (int level = 0; level < 50; level++) {
            totalStars += levelStates[index + 1];
            index += 7;
        }
        // Percentage of the 150 stars possible over 50 levels at 3 stars each.
        addStat(2, totalStars * 100 / 150);
        // After an unlock the cooldown of 90 outlasts the remaining calls of both passes, so at
        // most one achievement unlocks per call of this method.
        for (int i = 0; i < 24; i++) {
            achievementIndex = i;
            checkNextAchievement();
        }
        int earned = 0;
        for (int i = 0; i < 24; i++) {
            if (SoundResources.get(197, i, 5) != 0) {
                earned++;
            }
        }
        // Divided by 23 and capped at 100 although 24 rows are counted.
        addStat(3, Math.min(100, earned * 100 / 23));
        int nextReward = -1;
        for (int i = 0; i < 49; i++) {
            // Counts the rewards before the first threshold at or above the points; when none is
            // found, all 49 count.
            if (rewardThreshold(i) >= rewardPoints) {
                nextReward = i;
                break;
            }
        }
        int rewards = nextReward;
        if (nextReward < 0) {
            rewards = 49;
        }
        addStat(4, rewards * 100 / 49);
        // 222 is 49 rewards plus 23 achievements plus 150 stars, so this is the overall completion
        // percentage.
        addStat(0, (rewards + earned + totalStars) * 100 / 222);
        for (int i = 0; i < 24; i++) {
            achievementIndex = i;
            checkNextAchievement();
        }
        achievementIndex = 0;
    }

    private void checkRecord(int value, int direction, StringBuffer buffer) {
        int best;
        // A stored best of 0 means no record yet. With direction -1, a best of 500 and a time of
        // 450: -500 < -450, so 450 becomes the record.
        if ((best = getBestScore(currentLevel)) == 0 || best * direction < value * direction) {
            levelStates[3 + currentLevel * 7] = value;
            newRecord = true;
        }
        if (newRecord) {
            buffer.append(Texts.get(90));
            buffer.append(" ");
        }
    }

    private static int rateByScore(Player player, int bronze, int silver, int gold) {
        int score;
        if ((score = player.getScore()) >= gold) {
            return 3;
        }
        if (score >= silver) {
            return 2;
        }
        if (score >= bronze) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns every bit except those of items the player holds at least one of, including the bits
     * above item 11.
     */
    private static int missingItemsMask(Player player) {
        int owned = 0;
        int[] counts = player.getItemCounts();
        for (int i = 0; i < 12; i++) {
            if (counts[i] > 0) {
                owned |= 1 << i;
            }
        }
        return ~owned;
    }

    /**
     * Both the score and the full item mask must be met; a zero mask only checks the score.
     */
    private boolean meetsGoal(Player player, int score, int requiredItems) {
        if ((missingItemsMask(player) & requiredItems) != 0) {
            return false;
        }
        if (player.getScore() < score) {
            return false;
        }
        return true;
    }

    /**
     * Tutorial items and debug flag 1 also count as unlocked.
     */
    public final boolean isItemUnlocked(int item) {
        int mask = 1 << item;
        return ((unlockedItems | tutorialItems) & mask) == mask || isDebugEnabled(1);
    }

    /**
     * Drops any queued presses of the five play keys so one press does not also trigger a later
     * command.
     */
    private void clearKeys() {
        consumeKey(129);
        consumeKey(520);
        consumeKey(8196);
        consumeKey(2050);
        consumeKey(1040);
    }

    /**
     * First advances the start-up states, then either just refreshes the frame on menus or, during
     * play, replay and demo, runs as many simulation ticks as the speed accumulator allows.
     */
    protected final void tickGame() {
        switch (state) {
            case 1:
                if (skipState == state) {
                    setState(2);
                }
                break;
            case 2:
                if (!checkCondition(5)) {
                    handleAction(9);
                    break;
                }
                setState(3);
                break;
            case 3:
                {
                    if (!isTimerDone(0) && skipState != state) {
                        break;
                    }
                    loadGame();
                    if (checkCondition(6)) {
                        setState(4);
                        break;
                    }
                    setVar(3, launchMode);
                    setState(5);
                    break;
                }
            case 6:
                if (!isTimerDone(0) && skipState != state) {
                    break;
                }
                setState(7);
                break;
            case 7:
                if (!isTimerDone(1) && skipState != state) {
                    break;
                }
                showMainMenu();
                break;
            default:
                break;
        }
        int screen;
        if ((screen = this.currentScreen) == 6) {
            if (fadeProgress >= 1024) {
                SoundResources.loadResource(128);
                SoundResources.loadResource(54);
                SoundResources.loadResource(12);
            }
        }
        // Returning to screen 6 or 18 clears the group filter and restarts the demo on any level.
        if ((screen == 6 || screen == 18) && selectedGroup >= 0) {
            selectedGroup = -1;
            startDemo();
        }
        if (!isMenuScreen(currentPage)) {
            if (state != 9 && state != 10 && demoLevel < 0) {
                updateFrame(1024);
            } else {
                Player second;
                if ((second = players[1]) != null) {
                    boolean visible;
                    // Player 2's visibility follows option 2.
                    if ((visible = options[2] != 0) != second.isVisible()) {
                        second.setVisible(visible);
                    }
                }
                if (state == 9) {
                    Player player = activePlayer;
                    int command = 0;
                    // Only one command is sent per frame. The three slot keys take priority and
                    // flush the other keys, and the two extra keys work only while the player is
                    // charging.
                    if (player.canAct()) {
                        if (consumeKey(1040)) {
                            command = 1024;
                            clearKeys();
                        } else if (consumeKey(129)) {
                            command = 64;
                            clearKeys();
                        } else if (consumeKey(8196)) {
                            command = 128;
                            clearKeys();
                        } else if (player.isCharging()) {
                            if (consumeKey(520)) {
                                command = 256;
                            } else if (consumeKey(2050)) {
                                command = 512;
                            }
                        }
                    }
                    player.setCommand(command);
                }
                // fixed-point accumulator: every 1024 units is one simulation tick
                frameStep = activePlayer.getSpeed();
                // Example with speed 1536: the first frame gives 1536, so one tick runs and 512 is
                // kept; the next gives 2048, so two ticks run and 0 is kept, an average of 1.5
                // ticks per frame.
                frameAccumulator += frameStep;
                if (frameAccumulator >= 1024) {
                    pendingTicks = frameAccumulator >> 10;
                    frameAccumulator &= 0x3ff;
                    frameStep = IntMath.clamp(frameStep, 1433, 1433);
                }
                updateFrame(1024);
                while (--pendingTicks >= 0) {
                    tickCount++;
                    Player player = activePlayer;
                    if (state == 9) {
                        // updatePlayer returns false while the player keeps running, and only then
                        // are the held directions passed in.
                        if (!updatePlayer(player)) {
                            if (isLeftPressed()) {
                                player.press(2);
                            }
                            if (isRightPressed()) {
                                player.press(4);
                            }
                            if (isUpPressed()) {
                                player.press(16);
                            }
                            if (isDownPressed()) {
                                player.press(32);
                            }
                        }
                        Player other;
                        if ((other = partner) != null) {
                            updatePlayer(other);
                        }
                    } else if (state == 10) {
                        updatePlayer(player);
                    } else if (demoLevel >= 0) {
                        Player demo;
                        // A demo restarts on a new random level when its player fails, finishes,
                        // or its step returns a negative value.
                        if ((demo = activePlayer).isFailed()) {
                            startDemo();
                        } else if (demo.isDone()) {
                            startDemo();
                        } else if (demo.step(stepLimit) < 0) {
                            startDemo();
                        }
                    }
                    int count = players.length;
                    for (int i = 0; i < count; i++) {
                        Player each;
                        if ((each = players[i]) != null) {
                            each.update(renderContext);
                        }
                    }
                    Player current = activePlayer;
                    // When the active player reaches state 3 in a scored level, the rating is made
                    // if updatePlayer has not made it. The run's replay is kept as the last one
                    // and, for a new record, as the best.
                    if (!resultStored && current.getState() == 3 && isCurrentLevelPlayable()) {
                        if (!resultStored) {
                            Player finished;
                            if ((finished = activePlayer).getState() != 3) {
                                finished.forceEnd();
                            }
                            if (!levelEnded) {
                                finishLevel(-1, finished);
                            }
                            if (finished.hasReplay()) {
                                finished.setReplayPending(false);
                                byte[] replay = finished.getReplay();
                                lastReplays[currentLevel] = replay;
                                if (newRecord) {
                                    bestReplays[currentLevel] = replay;
                                }
                            }
                        }
                        resultStored = true;
                    }
                    if (state == 9) {
                        // Event 16 starts the screen shake and counts both a global and a
                        // per-level stat.
                        if (current.hasEvent(16)) {
                            shakeAmount = 255;
                            addStat(6, 1);
                            incrementLevelStat(5, 1);
                        }
                        if (current.hasEvent(8)) {
                            addStat(21, current.getComboCount(true));
                            addStat(19, current.getHitCount(true));
                            addStat(20, current.getMaxCombo());
                        }
                        if (current.getState() == 2) {
                            addStat(22, current.getStreak());
                        }
                        if (current.hasBonus()) {
                            current.clearBonus();
                        }
                        int chain;
                        if ((chain = current.takeChain()) >= 0) {
                            addStat(5, 1);
                            // Chains are counted in three bands: under 4, under 8, and 8 or more.
                            if (chain < 4) {
                                addStat(25, 1);
                            } else if (chain < 8) {
                                addStat(26, 1);
                            } else {
                                addStat(27, 1);
                            }
                        }
                    }
                    switch (state) {
                        case 9:
                        case 10:
                            if (state == 9) {
                                checkNextAchievement();
                            }
                            if (state == 10) {
                                // During playback only achievement row 19 is checked.
                                achievementIndex = 19;
                                checkNextAchievement();
                            }
                            // Player state 3 or 4 ends the level through state 12; later ticks of
                            // the same frame keep running in the resulting state 8.
                            if (current.getState() != 3 && current.getState() != 4) {
                                continue;
                            }
                            setState(12);
                            continue;
                        default:
                            continue;
                    }
                }
                // Lets the subclass draw with the fraction of a tick that is left.
                updateFrame(frameAccumulator);
            }
        }
        if (isDebugEnabled(0)) {
            scoreBuffer.setLength(0);
            scoreBuffer.append(super.fps);
            scoreBuffer.append('(');
            scoreBuffer.append(super.frameMillis);
            scoreBuffer.append(')');
            Texts.set(323, scoreBuffer.toString());
        }
        if (isDebugEnabled(5)) {
            Texts.set(-1, String.valueOf(Runtime.getRuntime().freeMemory()));
        }
        super.tickGame();
    }

    /**
     * Pauses whatever is running when the app is interrupted: a pending or shown resume prompt
     * goes through action 35, play and replay through action 36, and the menu through action 33
     * unless screen 16 is already up.
     */
    public final synchronized void handleInterruption() {
        handled: {
            if (state == 8) {
                if (currentScreen == 5) {
                    handleAction(35);
                    break handled;
                }
                if (pendingScreen == 5) {
                    handleAction(35);
                    break handled;
                }
            }
            if (state != 9 && state != 10) {
                if (state == 8) {
                    if (currentScreen != 16) {
                        pauseMusic();
                        handleAction(33);
                    }
                }
            } else {
                pauseMusic();
                handleAction(36);
            }
        }
        // Live play or an existing pause needs the resume prompt before play can go on.
        if (state == 9 || state == 11) {
            needsResumePrompt = true;
        }
    }

    /**
     * Tests one achievement row per call, unless the cooldown is running. An unearned row whose
     * condition in column 4 holds gets the elapsed seconds in column 5, and its name is put on
     * banner 74 when the page has one.
     */
    private void checkNextAchievement() {
        if (achievementCooldown <= 0) {
            int[] table = SoundResources.getTableData(197);
            int base = achievementIndex * 7;
            if (table[base + 5] == 0 && checkCondition(table[base + 4])) {
                achievementCooldown = 90;
                int seconds = (int) ((System.currentTimeMillis() - lastTickMillis) / 1000L);
                SoundResources.set(197, achievementIndex, 5, seconds);
                int nameId = SoundResources.get(197, achievementIndex, 0);
                Widget banner;
                if ((banner = currentPage.find(74)) != null) {
                    banner.setTitle(nameId);
                    banner.setLayout(4);
                }
            }
            achievementIndex++;
            if (achievementIndex >= 24) {
                achievementIndex = 0;
            }
            return;
        }
        achievementCooldown--;
    }

    public void shutdown() {
        releaseResources();
        saveProgress();
        saveLevelStates();
        super.shutdown();
    }

    /**
     * Restricts the demo to the selected group's levels that have level data, using the lowest and
     * highest such level as the range; otherwise it uses all 50.
     */
    private void startDemo() {
        replayMode = false;
        bestReplayMode = false;
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        if (selectedGroup >= 0) {
            for (int level = 0; level < 50; level++) {
                int group = SoundResources.get(194, level, 2);
                if (SoundResources.get(194, level, 11) >= 0 && group == selectedGroup) {
                    if (level < first) {
                        first = level;
                    }
                    if (level > last) {
                        last = level;
                    }
                }
            }
        }
        if (first <= last) {
            startDemoInRange(first, last);
            return;
        }
        startDemoInRange(0, 49);
    }

    /**
     * Scans forward from a random level and wraps around to from once. With from 10, to 14 and a
     * start at 13 it tries 13, 14, 10, 11, 12, 13 and 14, then returns -1 if none has data.
     */
    private int pickDemoLevel(int from, int to) {
        int found = -1;
        int level = IntMath.random(from, to + 1);
        int wraps = 0;
        // scan forward from a random level, wrapping around once
        while (found < 0) {
            if (loadLevelBytes(level) != null) {
                found = level;
                continue;
            }
            if (++level <= to) {
                continue;
            }
            if (wraps != 0) {
                break;
            }
            level = from;
            wraps++;
        }
        return found;
    }

    private void startDemoInRange(int from, int to) {
        demoLevel = pickDemoLevel(from, to);
        // Falls back to all levels when the range has none with data.
        if (demoLevel < 0) {
            demoLevel = pickDemoLevel(0, 49);
        }
        // Mode 3 makes prepareLevel set bestReplayMode.
        prepareLevel(demoLevel, 3, -1, -1);
        applyLevelRules(demoLevel);
    }

    /**
     * Conditions carry their id in the low 10 bits and a parameter above; ids not handled here go
     * to UiEngine.
     */
    public final boolean checkCondition(int condition) {
        switch (condition & 0x3ff) {
            case 9:
                return replayMode;
            case 10:
                return bestReplayMode;
            case 13:
                return lastReplays[currentLevel] != null;
            case 14:
                return bestReplays[currentLevel] != null;
            case 15:
                return loadLevelBytes(currentLevel) != null;
            default:
                {
                    int param = condition >> 10;
                    switch (condition & 0x3ff) {
                        case 8:
                            return state > 3;
                        case 11:
                            if (pendingScreen == 3 && pendingScreen == param) {
                                return state != 11;
                            }
                            return pendingScreen == param;
                        case 12:
                            return achievementCooldown > 0;
                        case 16:
                            // Holds when the stat named in the condition has reached the
                            // condition's target value.
                            return SoundResources.get(176, Action.first(condition), 4) >= Action.second(condition);
                        case 17:
                            return hasRecord;
                        case 18:
                            return isGroupOpen(param);
                        case 19:
                            return isLevelOpen(param);
                        case 20:
                            {
                                int count = 0;
                                for (int mode = 0; mode < 4; mode++) {
                                    if (isModeUnlocked(mode)) {
                                        count++;
                                    }
                                }
                                // The mode choice is offered only outside tutorials and when more
                                // than one mode is unlocked.
                                return !isTutorial && count > 1;
                            }
                        case 21:
                            return isModeUnlocked(param);
                        case 22:
                            return findNextLevel(currentLevel) >= 0;
                        case 23:
                            return rating != 0;
                        case 24:
                            return rating == 0;
                        case 25:
                            return rewardEntries != null;
                        case 26:
                            return hasNextReward;
                        case 27:
                            return rating == param;
                        case 28:
                            return getLevelStars(param) > 0;
                        case 29:
                            return newRecord;
                        case 30:
                            return LinkConfig.url != null && !LinkConfig.url.equals("none");
                        default:
                            return super.checkCondition(condition);
                    }
                }
        }
    }

    public final byte[] getBestReplay(int level) {
        return bestReplays[level];
    }

    public final byte[] getLastReplay(int level) {
        return lastReplays[level];
    }

    /**
     * Column 11 of table 194 names the level's data resource; a negative value means the level has
     * none, so it returns null.
     */
    public static byte[] loadLevelBytes(int level) {
        int resource;
        if ((resource = SoundResources.get(194, level, 11)) >= 0) {
            return SoundResources.getBytes(resource);
        }
        return null;
    }

    private int getLevelStars(int level) {
        return levelStates[1 + level * 7];
    }

    /**
     * Returns only the directly following level, and only when it exists and is open; otherwise
     * -1.
     */
    private int findNextLevel(int level) {
        if (++level < 50 && isLevelOpen(level)) {
            return level;
        }
        return -1;
    }

    /**
     * Column 14 names the reward whose threshold opens the level; a negative value means always
     * open, and debug flag 1 opens every level.
     */
    private boolean isLevelOpen(int level) {
        int reward;
        if ((reward = SoundResources.get(194, level, 14)) < 0) {
            return true;
        }
        int threshold = rewardThreshold(reward);
        boolean reached = rewardPoints >= threshold;
        boolean debug = isDebugEnabled(1);
        if (!reached && !debug) {
            return false;
        }
        return true;
    }

    /**
     * Column 1 of table 176 picks the rule: 3 keeps the larger value, 4 overwrites, anything else
     * adds. Adding is done in a long and capped at Integer.MAX_VALUE so totals do not wrap.
     */
    private static void addStat(int stat, int amount) {
        int mode = SoundResources.get(176, stat, 1);
        long value = SoundResources.get(176, stat, 4);
        switch (mode) {
            case 3:
                if (amount > value) {
                    value = amount;
                }
                break;
            case 4:
                value = amount;
                break;
            default:
                value += amount;
                break;
        }
        if (value > Integer.MAX_VALUE) {
            value = Integer.MAX_VALUE;
        }
        SoundResources.set(176, stat, 4, (int) value);
    }

    /**
     * Mode 0 plays the level and updates the level that scores, saves and shows stats; modes 1 to
     * 3 set up playback without changing currentLevel.
     */
    private void startLevel(int mode, int level) {
        demoLevel = -1;
        replayMode = mode == 2 || mode == 1;
        bestReplayMode = mode == 3;
        if (isCurrentLevelPlayable()) {
            this.currentLevel = level;
            levelType = SoundResources.get(194, level, 0);
            Texts.setRef(156, levelTypeTextId(this.currentLevel));
            incrementLevelStat(2, 1);
        }
        if (!isCurrentLevelPlayable()) {
            prepareLevel(level, mode, -1, -1);
        } else {
            int firstOption = options[0];
            int secondOption = options[1];
            // Tutorial levels, group 0, always get option value 0 for the first option.
            if (SoundResources.get(194, level, 2) == 0) {
                firstOption = 0;
            }
            prepareLevel(level, mode, firstOption, secondOption);
            activePlayer.setLevel(this.currentLevel);
        }
        applyLevelRules(level);
    }

    /**
     * Level types 4 and 5 get difficulty 2 and 4, and others -1; level 6 also gets flag 2048 on
     * both players.
     */
    private void applyLevelRules(int level) {
        int type = SoundResources.get(194, level, 0);
        int difficulty = -1;
        if (type == 4) {
            difficulty = 2;
        } else if (type == 5) {
            difficulty = 4;
        }
        activePlayer.setDifficulty(difficulty);
        if (this.partner != null) {
            this.partner.setDifficulty(difficulty);
        }
        if (level == 6) {
            activePlayer.addFlags(2048);
            if (this.partner != null) {
                this.partner.addFlags(2048);
            }
        }
    }

    /**
     * Resets the per-level flags, works out tutorial items for scored levels, and looks up
     * levelParam and stepLimit. The stage's table comes from column 7 of table 182, and the row
     * from the level's column 7; a negative row sets both to -1.
     */
    public void prepareLevel(int level, int mode, int firstOption, int secondOption) {
        achievementCooldown = 0;
        tutorialItems = 0;
        levelEnded = false;
        resultStored = false;
        bestReplayMode = mode == 3;
        if (isCurrentLevelPlayable()) {
            int earned = 0;
            for (int group = 0; group < 6; group++) {
                if (isGroupOpen(group)) {
                    earned |= 1 << group;
                }
            }
            isTutorial = SoundResources.get(194, level, 2) == 0;
            if (isTutorial) {
                tutorialItems |= SoundResources.get(194, level, 10);
                tutorialItems |= SoundResources.get(194, level, 9);
                tutorialItems |= SoundResources.get(194, level, 8);
                Texts.setRef(142, SoundResources.get(194, level, 12));
                Texts.setRef(143, SoundResources.get(194, level, 13));
            }
        }
        int stage = SoundResources.get(194, level, 1);
        int row = SoundResources.get(194, level, 7);
        int table = SoundResources.get(182, stage, 7);
        if (row >= 0) {
            levelParam = SoundResources.get(table, row, 0);
            stepLimit = SoundResources.get(table, row, 1);
            return;
        }
        levelParam = -1;
        stepLimit = -1;
    }

    /**
     * A group is open when at least one of its levels is open.
     */
    private boolean isGroupOpen(int group) {
        for (int level = 0; level < 50; level++) {
            if (group == SoundResources.get(194, level, 2)) {
                if (checkCondition(19 | level << 10)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void incrementLevelStat(int stat, int amount) {
        int index = currentLevel * 7 + stat;
        levelStates[index]++;
    }

    /**
     * Sets the level info texts and fields: type, tutorial flag, intro text, three goal texts, the
     * best result, and what the next reward is and how far away it is.
     */
    private void showLevelInfo(int level) {
        this.shownLevel = level;
        shownLevelType = SoundResources.get(194, level, 0);
        isTutorial = SoundResources.get(194, level, 2) == 0;
        if (isTutorial) {
            Texts.setRef(334, SoundResources.get(194, level, 15));
        }
        introTextId = SoundResources.get(194, level, 12);
        Texts.set(28, Texts.get(levelTypeTextId(level)));
        int bronze = SoundResources.get(194, level, 6);
        int silver = SoundResources.get(194, level, 5);
        int gold = SoundResources.get(194, level, 4);
        setGoalText(91, shownLevelType, bronze);
        setGoalText(92, shownLevelType, silver);
        setGoalText(93, shownLevelType, gold);
        int best = getBestScore(level);
        hasRecord = best > 0;
        if (hasRecord) {
            Texts.setArg(9, formatScore(shownLevelType, best));
        }
        stepsToReward = 0;
        hasNextReward = false;
        int reward;
        // Tutorials show no next reward; otherwise the reward's level, mode or item name is put
        // into the text, with later columns taking precedence as in advanceProgress.
        if (!isTutorial && (reward = findNextReward()) >= 0) {
            stepsToReward = rewardThreshold(reward) - rewardPoints;
            int kind = -1;
            String name = "";
            hasNextReward = true;
            int rewardLevel;
            if ((rewardLevel = SoundResources.get(195, reward, 0)) > 0) {
                int group = SoundResources.get(194, rewardLevel, 2);
                int number = SoundResources.get(194, rewardLevel, 3);
                if (rewardLevel == 21) {
                    number = 6;
                }
                kind = 2;
                name = Texts.get(SoundResources.get(113, group, 0)) + "-" + number;
            }
            int mode;
            if ((mode = SoundResources.get(195, reward, 1)) > 0) {
                int nameId = SoundResources.get(191, mode, 0);
                kind = 3;
                name = Texts.get(nameId);
            }
            int item;
            if ((item = SoundResources.get(195, reward, 2)) > 0) {
                int nameId = SoundResources.get(175, item, 0);
                kind = 4;
                name = Texts.get(nameId);
            }
            Texts.setArg(kind, name);
            Texts.setRef(29, kind);
        }
    }

    /**
     * Builds icons for the items of goal tier 0, 1 or 2, read from columns 10, 9 and 8, limited to
     * the bits in mask; -1 keeps every item.
     */
    private Widget buildItemRow(int goal, int mask) {
        int items = SoundResources.get(194, currentLevel, 10 - goal) & mask;
        Widget row = new Widget();
        row.init(154, 50);
        for (int item = 0; item < 12; item++) {
            if ((items >> item & 1) != 0) {
                Widget icon = new Widget();
                icon.init(154, 55);
                icon.setImage(SoundResources.frameRef(10, item));
                row.add(icon);
            }
        }
        return row;
    }

    private static int levelTypeTextId(int level) {
        switch (SoundResources.get(194, level, 0)) {
            case 0:
                return 39;
            case 1:
                return 38;
            case 2:
                return 40;
            case 3:
                return 41;
            case 4:
                return 42;
            case 5:
                return 43;
            default:
                return -1;
        }
    }

    /**
     * Steps the player unless it is already done. A negative step result finishes it, rates the
     * active player's scored level once, and releases the player from the render context; then it
     * returns true.
     */
    private boolean updatePlayer(Player player) {
        if (!player.isDone() && player.step(stepLimit) < 0) {
            player.finish();
            if (isCurrentLevelPlayable() && !levelEnded && player == activePlayer) {
                finishLevel(-1, player);
                levelEnded = true;
            }
            player.release(renderContext);
            return true;
        }
        return false;
    }

    private int getBestScore(int level) {
        return levelStates[level * 7 + 3];
    }

    /**
     * Time values are multiplied by 60 (61440 >> 10) before formatting; a value of 90 is passed on
     * as 5400.
     */
    private String formatScore(int type, int value) {
        if (isTimeBased(type)) {
            return Texts.formatTime(value * 61440 >> 10);
        }
        return String.valueOf(value);
    }

    /**
     * A zero goal shows empty text. Time goals have their last character replaced by 0.
     */
    private void setGoalText(int textId, int type, int value) {
        if (value == 0) {
            Texts.set(textId, "");
            return;
        }
        String text = formatScore(type, value);
        if (isTimeBased(type)) {
            text = text.substring(0, text.length() - 1) + "0";
        }
        Texts.set(textId, text);
    }

    private boolean isModeUnlocked(int mode) {
        if ((unlockedModes & 1 << mode) == 0 && !isDebugEnabled(1)) {
            return false;
        }
        return true;
    }

    /**
     * Must run before play: it reads both save records, starts the engine, seeds the random
     * numbers from the clock, and loads the HUD images and font strokes before laying out the HUD.
     */
    public void loadGame() {
        loadProgress();
        loadLevelStates();
        music.setDataIndex(206);
        startEngine();
        IntMath.setSeed((int) System.currentTimeMillis());
        SoundResources.reload(150);
        fontStrokes = SoundResources.getBytes(9);
        layoutHud();
    }

    /**
     * A full reset restores default options: mode 0, option 1 off, and options 2 and 4 on.
     */
    protected final void onReset(boolean full) {
        super.onReset(full);
        if (full) {
            setOption(0, 0);
            setOption(1, 0);
            setOption(2, 1);
            setOption(4, 1);
        }
    }

    /**
     * Starts from zeroed states and no best replays, then reads record 2. The leading short and
     * the int before each replay are read and discarded. On any read error it stops with whatever
     * was read so far.
     */
    private void loadLevelStates() {
        levelStates = new int[350];
        bestReplays = new byte[50][];
        DataInputStream stream;
        if ((stream = SoundResources.openRecord(2)) != null) {
            try {
                stream.readUnsignedShort();
                SoundResources.readInts(stream, levelStates);
                byte[][] cache = bestReplays;
                int count = stream.readUnsignedShort();
                if (cache == null) {
                    cache = new byte[50][];
                }
                for (int i = 0; i < count; i++) {
                    stream.readInt();
                    int level = stream.readUnsignedByte();
                    byte[] data = new byte[stream.readInt()];
                    SoundResources.readFully(stream, data);
                    cache[level] = data;
                }
            } catch (Exception e) {
                return;
            } finally {
                SoundResources.closeQuietly(stream);
            }
        }
    }

    /**
     * Starts with mode 0 and items 0, 1, 4 and 8 unlocked and ORs the saved masks over them, so
     * these stay unlocked. Stats and achievement flags are read only when the saved counts are
     * exactly 28 and 24; otherwise those bytes are skipped.
     */
    private void loadProgress() {
        unlockedModes = 1;
        unlockedItems = 0;
        unlockedItems |= 1;
        unlockedItems |= 2;
        unlockedItems |= 0x10;
        unlockedItems |= 0x100;
        rewardPoints = 0;
        DataInputStream stream;
        if ((stream = SoundResources.openRecord(1)) != null) {
            try {
                unlockedItems |= stream.readInt();
                unlockedModes |= stream.readInt();
                rewardPoints |= stream.readInt();
                int statCount;
                if ((statCount = stream.readUnsignedShort()) != 28) {
                    SoundResources.skip(stream, statCount << 2);
                } else {
                    for (int i = 0; i < statCount; i++) {
                        SoundResources.set(176, i, 4, stream.readInt());
                    }
                }
                int achievementCount;
                if ((achievementCount = stream.readUnsignedShort()) != 24) {
                    SoundResources.skip(stream, achievementCount);
                } else {
                    for (int i = 0; i < achievementCount; i++) {
                        SoundResources.set(197, i, 5, stream.readByte());
                    }
                }
            } catch (Exception e) {
                return;
            } finally {
                SoundResources.closeQuietly(stream);
            }
        } else {
            // With no record, all stats and achievement flags start at zero.
            for (int i = 0; i < 28; i++) {
                SoundResources.set(176, i, 4, 0);
            }
            for (int i = 0; i < 24; i++) {
                SoundResources.set(197, i, 5, 0);
            }
        }
    }

    public void showMainMenu() {
        setState(8);
        openPage(6, 1);
        scaleMenuFont();
    }

    /**
     * Sets the font size in table 154 to a twentieth of 480ths of the width: 240 pixels gives 10
     * and 480 gives 20.
     */
    private void scaleMenuFont() {
        if (SoundResources.isLoaded(154)) {
            SoundResources.set(154, 26, 18, screenWidth * 20 / 480);
        }
    }

    /**
     * Record 1 layout: unlocked items, unlocked modes, reward points, a count of 28 followed by 28
     * stat ints, then a count of 24 followed by 24 achievement bytes. The buffer size given is
     * only an initial capacity.
     */
    private void saveProgress() {
        if (SoundResources.isStorageAvailable()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(140);
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeInt(unlockedItems);
                out.writeInt(unlockedModes);
                out.writeInt(rewardPoints);
                out.writeShort(28);
                for (int i = 0; i < 28; i++) {
                    out.writeInt(SoundResources.get(176, i, 4));
                }
                out.writeShort(24);
                for (int i = 0; i < 24; i++) {
                    out.writeByte(SoundResources.get(197, i, 5));
                }
            } catch (Exception e) {
            } finally {
                SoundResources.closeQuietly(out);
            }
            writeRecord(1, bytes.toByteArray());
        }
    }

    /**
     * Record 2 layout: the short 50, all 350 level state ints, a count of stored replays, then per
     * replay a fixed int, the level byte, the length and the bytes. The size is only an initial
     * capacity estimate.
     */
    private void saveLevelStates() {
        if (SoundResources.isStorageAvailable() && levelStates != null) {
            int size = 1 + (levelStates.length << 2);
            size++;
            for (int level = 0; level < 50; level++) {
                if (bestReplays[level] != null) {
                    size += bestReplays[level].length + 5 + 4;
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(size);
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeShort(50);
                int length = levelStates.length;
                for (int i = 0; i < length; i++) {
                    out.writeInt(levelStates[i]);
                }
                int count = 0;
                for (int level = 0; level < 50; level++) {
                    if (bestReplays[level] != null) {
                        count++;
                    }
                }
                out.writeShort(count);
                for (int level = 0; level < 50; level++) {
                    if (bestReplays[level] != null) {
                        out.writeInt(1313822035);
                        out.writeByte(level);
                        out.writeInt(bestReplays[level].length);
                        out.write(bestReplays[level]);
                    }
                }
            } catch (Exception e) {
            } finally {
                SoundResources.closeQuietly(out);
            }
            writeRecord(2, bytes.toByteArray());
        }
    }

    /**
     * True only in normal play: no replay mode and no demo running.
     */
    public final boolean isCurrentLevelPlayable() {
        if (!replayMode && !bestReplayMode && demoLevel < 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws text with the stroke font. width and height are in 10-bit fixed point and each
     * character advances 1.5 widths. anchor bit 1 centres and bit 8 right-aligns horizontally; bit
     * 2 centres vertically and bit 0x20 bottom-aligns.
     */
    private void drawText(Gfx gfx, char[] text, int length, int width, int height, int x, int y, int anchor) {
        // the glyph grid is 3x3 points scaled to the character size
        for (int i = 0; i < 3; i++) {
            // Point columns fall at 0, half and a full width: for width 6144 they are 0, 3 and 6
            // pixels.
            int offset = i * width >> 11;
            glyphX[i] = offset;
            glyphX[i + 3] = offset;
            glyphX[i + 6] = offset;
        }
        for (int i = 0; i < 3; i++) {
            int offset = i * height >> 11;
            glyphY[i * 3] = offset;
            glyphY[i * 3 + 1] = offset;
            glyphY[i * 3 + 2] = offset;
        }
        int advance = width * 1536 >> 10;
        int penX = x << 10;
        int penY = y << 10;
        if ((anchor & 1) != 0) {
            // Centres the run minus the trailing gap. Three characters at width 6144 span 27648
            // less 3072, so the pen moves 12 pixels left.
            penX -= (length * width * 1536 >> 10) - (advance - width) >> 1;
        } else if ((anchor & 8) != 0) {
            penX -= (length * width * 1536 >> 10) - (advance - width);
        }
        if ((anchor & 2) != 0) {
            penY -= height >> 1;
        } else if ((anchor & 0x20) != 0) {
            penY -= height + 1;
        }
        for (int i = 0; i < length; i++) {
            drawGlyph(gfx, text[i], penX >> 10, penY >> 10);
            penX += advance;
        }
    }

    /**
     * Each case picks a half-open range of fontStrokes where every byte pair joins two glyph
     * points. Some digits share a letter's range (0 and O, 1 and I, 5 and S, 8 and B), and
     * unlisted characters draw nothing.
     */
    private void drawGlyph(Gfx gfx, char character, int x, int y) {
        // range of line strokes in the vector font data
        int start = 0;
        int end = 0;
        switch (character) {
            case '+':
                start = 242;
                end = 245;
                break;
            case ',':
            case '-':
                start = 246;
                end = 247;
                break;
            case '.':
                start = 240;
                end = 241;
                break;
            case '0':
                start = 102;
                end = 109;
                break;
            case '1':
                start = 64;
                end = 69;
                break;
            case '2':
                start = 190;
                end = 199;
                break;
            case '3':
                start = 200;
                end = 207;
                break;
            case '4':
                start = 208;
                end = 213;
                break;
            case '5':
                start = 138;
                end = 147;
                break;
            case '6':
                start = 214;
                end = 223;
                break;
            case '7':
                start = 224;
                end = 227;
                break;
            case '8':
                start = 8;
                end = 17;
                break;
            case '9':
                start = 228;
                end = 235;
                break;
            case ':':
                start = 236;
                end = 239;
                break;
            case 'A':
            case 'a':
                start = 0;
                end = 7;
                break;
            case 'B':
            case 'b':
                start = 8;
                end = 17;
                break;
            case 'C':
            case 'c':
                start = 18;
                end = 23;
                break;
            case 'D':
            case 'd':
                start = 24;
                end = 33;
                break;
            case 'E':
            case 'e':
                start = 34;
                end = 41;
                break;
            case 'F':
            case 'f':
                start = 42;
                end = 47;
                break;
            case 'G':
            case 'g':
                start = 48;
                end = 57;
                break;
            case 'H':
            case 'h':
                start = 58;
                end = 63;
                break;
            case 'I':
            case 'i':
                start = 64;
                end = 69;
                break;
            case 'J':
            case 'j':
                start = 70;
                end = 75;
                break;
            case 'K':
            case 'k':
                start = 76;
                end = 83;
                break;
            case 'L':
            case 'l':
                start = 84;
                end = 87;
                break;
            case 'M':
            case 'm':
                start = 88;
                end = 95;
                break;
            case 'N':
            case 'n':
                start = 96;
                end = 101;
                break;
            case 'O':
            case 'o':
                start = 102;
                end = 109;
                break;
            case 'P':
            case 'p':
                start = 110;
                end = 117;
                break;
            case 'Q':
            case 'q':
                start = 118;
                end = 127;
                break;
            case 'R':
            case 'r':
                start = 128;
                end = 137;
                break;
            case 'S':
            case 's':
                start = 138;
                end = 147;
                break;
            case 'T':
            case 't':
                start = 148;
                end = 151;
                break;
            case 'U':
            case 'u':
                start = 152;
                end = 157;
                break;
            case 'V':
            case 'v':
                start = 158;
                end = 165;
                break;
            case 'W':
            case 'w':
                start = 166;
                end = 173;
                break;
            case 'X':
            case 'x':
                start = 174;
                end = 177;
                break;
            case 'Y':
            case 'y':
                start = 178;
                end = 183;
                break;
            case 'Z':
            case 'z':
                start = 184;
                end = 189;
                break;
            default:
                break;
        }
        while (start < end) {
            byte from = fontStrokes[start++];
            byte to = fontStrokes[start++];
            gfx.drawLine(glyphX[from] + x, glyphY[from] + y, glyphX[to] + x, glyphY[to] + y);
        }
    }

    /**
     * Draws the HUD only in normal play: the shake offset, the time or rolling score, combo and
     * popups, then, while the level runs and HUD flag 1 is set, the charge bars, slots, message
     * icons and item pads.
     */
    public final void paintGame(Gfx gfx) {
        if (isCurrentLevelPlayable()) {
            gfx.begin();
            if (state == 9) {
                Player player;
                if ((player = this.activePlayer).getState() == 2) {
                    if (shakeAmount > 0) {
                        // The range falls from 4 pixels at 255 to 0, dropping 8 per frame, so a
                        // shake lasts about 32 frames.
                        int range = 5 * shakeAmount >> 8;
                        gfx.translate(IntMath.random(-range, range), IntMath.random(-range, range));
                        shakeAmount -= 8;
                    }
                } else {
                    shakeAmount = 0;
                }
                Player current = this.activePlayer;
                if (isTimeBased(levelType)) {
                    String time = Texts.formatTime(current.getTime() * 61440 >> 10);
                    char[] chars = time.toCharArray();
                    int length = chars.length;
                    gfx.setColor(-1);
                    drawText(gfx, chars, length, cell, cell, centerX, 5, 17);
                } else {
                    int score;
                    // A new score swaps the digit buffers and restarts the roll. When the digit
                    // count grows, the old digits are shifted right and blank placeholders, which
                    // drawGlyph skips, fill the front; when it shrinks, the old row is blanked.
                    if ((score = current.getScore()) != shownScore) {
                        shownScore = score;
                        rollProgress = 0;
                        char[] previous = oldDigits;
                        oldDigits = newDigits;
                        oldDigitCount = newDigitCount;
                        newDigits = previous;
                        newDigitCount = toDigits(score, newDigits);
                        System.arraycopy(newDigits, 9 - newDigitCount, newDigits, 0, newDigitCount);
                        if (oldDigitCount != newDigitCount) {
                            int added;
                            if ((added = newDigitCount - oldDigitCount) > 0) {
                                System.arraycopy(oldDigits, 9 - oldDigitCount, oldDigits, added, oldDigitCount);
                                for (int i = 0; i < added; i++) {
                                    oldDigits[i] = '\u00ff';
                                }
                            } else {
                                for (int i = 0; i < newDigitCount; i++) {
                                    oldDigits[i] = '\u00ff';
                                }
                            }
                        }
                    }
                    gfx.setColor(-1);
                    if (rollProgress >= 1024) {
                        drawText(gfx, newDigits, newDigitCount, cell, cell, centerX, 5, 17);
                    } else {
                        // roll the old digits out and the new ones in
                        drawText(gfx, newDigits, 0, cell, cell, 0, 0, 0);
                        // The zero-length drawText call just above only fills the glyph grid for
                        // the cell size, so the drawGlyph calls here use the right point offsets.
                        int left = (centerX << 10) - ((newDigitCount * cell * 1536 >> 10) - (cell >> 1) >> 1);
                        int advance;
                        int digitHeight = (advance = cell * 1536 >> 10) >> 10;
                        gfx.saveClip();
                        gfx.setClip(left >> 10, 5, newDigitCount * advance >> 10, cell >> 10);
                        int stagger = 1024 / newDigitCount;
                        for (int i = 0; i < newDigitCount; i++) {
                            int digitX = left + i * advance >> 10;
                            // Each later digit starts earlier by 1024 / count. At progress 0 every
                            // offset is the full digit height, so the old digits sit in place; as
                            // progress rises the offsets reach 0 and the new digits slide up into
                            // the clip from below.
                            int offset = IntMath.clamp(digitHeight * (1024 - rollProgress - i * stagger) / 341, 0, digitHeight);
                            int digitY = offset + (5 - digitHeight);
                            drawGlyph(gfx, oldDigits[i], digitX, digitY);
                            drawGlyph(gfx, newDigits[i], digitX, digitY + digitHeight);
                        }
                        gfx.restoreClip();
                        rollProgress += 128;
                    }
                    gfx.setColor(-1);
                    int combo;
                    if ((combo = current.getCombo()) > 0) {
                        if (combo != shownCombo) {
                            shownCombo = combo;
                            comboDigitCount = toDigits(combo, comboDigits);
                            System.arraycopy(comboDigits, 9 - comboDigitCount, comboDigits, 0, comboDigitCount);
                        }
                        int comboY = 5 + ((cell >> 10) + 4);
                        gfx.setColor(-16724746);
                        drawText(gfx, comboDigits, comboDigitCount, smallCell, smallCell, centerX, comboY, 17);
                        int popupY = comboY + ((smallCell >> 10) + 4);
                        int popupCount = current.getPopupCount();
                        int popupStart = current.getPopupStart();
                        char[][] popupTexts = current.getPopupTexts();
                        int[] popupLevels = current.getPopupLevels();
                        for (int i = 0; i < popupCount; i++) {
                            // Popups form a ring of three starting at popupStart.
                            int index = (popupStart + i) % 3;
                            char[] text = popupTexts[index];
                            int level;
                            int size;
                            if ((level = popupLevels[index]) == -1) {
                                size = cell;
                            } else if (level == 0) {
                                size = cell - 1024;
                            } else {
                                // Level -1 uses the full cell, level 0 one pixel less, and level n
                                // (3 + 2n) / 3 cells, so level 1 is 5/3 of a cell; the colour
                                // index is clamped to 0 to 3.
                                size = cell * (3 + level * 2) / 3;
                            }
                            gfx.setColor(bonusColors[level < 0 ? 0 : level > 3 ? 3 : level]);
                            drawText(gfx, text, text.length, size, size, centerX, popupY, 17);
                        }
                        current.clearPopups();
                    }
                }
                if (!this.levelEnded) {
                    gfx.setColor(-1);
                    if ((player.getHudFlags() & 1) != 0) {
                        Rect area = this.screenRect;
                        gfx.saveClip();
                        gfx.setColor(-1);
                        int charge = activePlayer.getCharge();
                        int pending = activePlayer.getPendingCharge();
                        int slotWidth = SoundResources.imageWidth(2);
                        int firstLeft;
                        // Repeats layoutHud's slot positions: the first bar fills the space
                        // between the left and middle slots, the second the space between the
                        // middle and right slots.
                        int firstBar = (firstLeft = area.left + (area.getWidth() * 200 >> 10)) + slotWidth + 1;
                        int secondLeft;
                        int secondBar = (secondLeft = area.getCenterX() - slotWidth / 2 - 1) + slotWidth + 1;
                        int barLength = secondLeft - firstLeft - slotWidth - 2;
                        int firstEnd = firstBar + barLength;
                        int secondEnd = secondBar + barLength;
                        // charge spans two bars of 1024 each. With charge 1536 and pending 256:
                        // the first bar is full with nothing pending, and the second has 512
                        // filled and 256 pending. With a bar length of 41 that is 20 filled and 10
                        // pending pixels.
                        int firstCharge = IntMath.clamp(charge, 0, 1024);
                        int secondCharge = IntMath.clamp(charge, 1024, 2048) - 1024;
                        int firstPending = IntMath.clamp(charge + pending, firstCharge, 1024) - firstCharge;
                        int filled = firstCharge * barLength >> 10;
                        drawBar(gfx, 5, 2, firstBar, chargeBarY, filled);
                        int x = firstBar + filled;
                        if (firstPending > 0) {
                            int part = firstPending * barLength >> 10;
                            drawBar(gfx, 5, 1, x, chargeBarY, part);
                            x += part;
                        }
                        drawBar(gfx, 5, 0, x, chargeBarY, firstEnd - x);
                        int secondPending = IntMath.clamp(charge + pending, secondCharge, 2048) - secondCharge - 1024;
                        int secondFilled = secondCharge * barLength >> 10;
                        drawBar(gfx, 5, 2, secondBar, chargeBarY, secondFilled);
                        int secondX = secondBar + secondFilled;
                        if (secondPending > 0) {
                            int part = secondPending * barLength >> 10;
                            drawBar(gfx, 5, 1, secondX, chargeBarY, part);
                            secondX += part;
                        }
                        drawBar(gfx, 5, 0, secondX, chargeBarY, secondEnd - secondX);
                        Rect slot0 = hudRects[0];
                        gfx.drawImageFrame(2, slot0.getCenterX(), slot0.getCenterY(), chargeLevel(0), 3);
                        Rect slot1 = hudRects[1];
                        gfx.drawImageFrame(3, slot1.getCenterX(), slot1.getCenterY(), chargeLevel(1), 3);
                        Rect slot2 = hudRects[2];
                        gfx.drawImageFrame(4, slot2.getCenterX(), slot2.getCenterY(), chargeLevel(2), 3);
                        gfx.setClip(0, 0, canvasWidth, canvasHeight);
                        gfx.restoreClip();
                        Player shown;
                        if ((shown = this.activePlayer).messageCount > 0) {
                            int iconWidth = SoundResources.imageWidth(9);
                            int iconY = chargeBarY - 5 - iconWidth;
                            // Icons are spaced 4 pixels apart and the row is centred; the message
                            // frames form a ring of three like the popups.
                            int rowWidth = shown.messageCount * iconWidth + (shown.messageCount - 1 << 2);
                            int iconX = centerX - (rowWidth - iconWidth >> 1);
                            for (int i = 0; i < shown.messageCount; i++) {
                                gfx.drawFrame(9, iconX + i * (iconWidth + 4) - 1, iconY, shown.messageFrames[(shown.messageStart + i) % 3]);
                            }
                        }
                        if (this.activePlayer.getMode() == 1) {
                            gfx.saveClip();
                            // Mode 1 shows the four items of the player's weapon group on the four
                            // pad rectangles.
                            drawItemSlot(gfx, activePlayer.weaponGroup << 2, 3);
                            drawItemSlot(gfx, (activePlayer.weaponGroup << 2) + 1, 4);
                            drawItemSlot(gfx, (activePlayer.weaponGroup << 2) + 2, 5);
                            drawItemSlot(gfx, (activePlayer.weaponGroup << 2) + 3, 6);
                            gfx.restoreClip();
                        }
                    }
                }
            }
            gfx.end();
        }
    }

    /**
     * Paints a full-screen fill during start-up. Menu screens get black with the centred backdrop
     * image and a translucent band between header and footer. Other pages get the backdrop clipped
     * to their header and footer, and the mode page adds the selected mode's image.
     */
    protected final void paintPageBackground(Gfx gfx, Widget page, int pageId) {
        if (state <= 7) {
            int previous = gfx.setColor(pageId == 0 ? -1 : -9408411);
            gfx.fillRect(screenBounds.left, screenBounds.top, screenBounds.getWidth(), screenBounds.getHeight());
            gfx.setColor(previous);
        }
        if (isMenuScreen(page)) {
            Rect bounds;
            int x = (bounds = page.getBounds()).left;
            int y = bounds.top;
            int width = bounds.getWidth();
            int height = bounds.getHeight();
            gfx.setColor(-16777216);
            gfx.fillRect(x, y, width, height);
            gfx.setColor(-1);
            gfx.drawImage(38, viewBounds.getCenterX(), viewBounds.getCenterY(), 3);
            Widget header = page.findItem(6, 1);
            Widget footer = page.find(10);
            int left = x;
            int top = y;
            int right = x + width;
            int bottom = y + height;
            if (header != null) {
                top = header.getBounds().bottom;
            }
            if (footer != null) {
                bottom = footer.getBounds().top;
            }
            gfx.setColor(-1620021147);
            gfx.fillRect(left, top, right - left, bottom - top);
        } else {
            Widget header;
            if ((header = page.findItem(6, 1)) != null) {
                Rect bounds;
                int x = (bounds = header.getBounds()).left;
                int y = bounds.top;
                int width = bounds.getWidth();
                int height = bounds.getHeight();
                gfx.setColor(-1);
                gfx.saveClip();
                if (gfx.clipRect(x, y, width, height)) {
                    gfx.drawImage(38, viewBounds.getCenterX(), viewBounds.getCenterY(), 3);
                }
                gfx.restoreClip();
            }
            Widget footer;
            if ((footer = page.find(10)) != null) {
                Rect bounds;
                int x = (bounds = footer.getBounds()).left;
                int y = bounds.top;
                int width = bounds.getWidth();
                int height = bounds.getHeight();
                gfx.setColor(-1);
                gfx.saveClip();
                if (gfx.clipRect(x, y, width, height)) {
                    gfx.drawImage(38, viewBounds.getCenterX(), viewBounds.getCenterY(), 3);
                }
                gfx.restoreClip();
            }
        }
        gfx.setColor(-1);
        if (pageId == 12) {
            int image;
            int height = SoundResources.getHeight(image = modeImages[selectedMode]);
            int x = viewBounds.getCenterX() * 3 / 4 - SoundResources.getWidth(image) / 2;
            int y = viewBounds.top + ((viewBounds.getHeight() << 1) / 5 - height / 2);
            gfx.drawImageAt(126, x, y + height - height / 6);
            gfx.drawImageAt(image, x, y);
        }
    }

    private static boolean isMenuScreen(Widget page) {
        if (page == null) {
            return false;
        }
        int type = page.getType();
        return type == 5 || type == 7 || type == 11 || type == 13 || type == 15;
    }

    /**
     * Fills a triangle whose vertex coordinates are in 10-bit fixed point, drawing one horizontal
     * line per pixel row. Rows are found by rounding y up, and both edges step from the top vertex
     * with the short edge switching slope at the middle vertex.
     */
    public final void fillTriangle(Gfx gfx, Vertex first, Vertex second, Vertex third) {
        Vertex[] vertices;
        (vertices = this.sortVertices)[0] = first;
        vertices[1] = second;
        vertices[2] = third;
        int[] order = this.sortOrder;
        // order[0] is the topmost vertex, order[2] the lowest
        if (first.y < second.y) {
            if (first.y < third.y) {
                order[0] = 0;
            } else {
                order[0] = 2;
            }
        } else if (second.y < third.y) {
            order[0] = 1;
        } else {
            order[0] = 2;
        }
        if (first.y > second.y) {
            if (first.y > third.y) {
                order[2] = 0;
            } else {
                order[2] = 2;
            }
        } else if (second.y > third.y) {
            order[2] = 1;
        } else {
            order[2] = 2;
        }
        // The middle index is what remains of 0 + 1 + 2. When all three y values are equal, both
        // the top and bottom choices are 2, the middle comes out as -1, and nothing is drawn.
        order[1] = 3 - (order[0] + order[2]);
        if (order[1] < 0) {
            return;
        }
        Vertex top = vertices[order[0]];
        Vertex middle = vertices[order[1]];
        Vertex bottom = vertices[order[2]];
        int topX = top.x;
        int topY = top.y;
        int middleX = middle.x;
        int middleY = middle.y;
        int bottomX = bottom.x;
        int bottomY = bottom.y;
        int topRow = topY + 1023 >> 10;
        int middleRow = middleY + 1023 >> 10;
        int bottomRow = bottomY + 1023 >> 10;
        if (topRow >= middleRow && topRow >= bottomRow) {
            return;
        }
        int shortStep = middleRow != topRow ? (middleX - topX) / (middleRow - topRow) : 0;
        int longStep = bottomRow != topRow ? (bottomX - topX) / (bottomRow - topRow) : 0;
        // Triangles whose edges from the top vertex both have zero horizontal step are not drawn.
        if (shortStep == 0 && longStep == 0 && middleRow != topRow) {
            return;
        }
        int shortEdge = topX;
        int longEdge = topX;
        // For a flat top the short edge starts at the middle vertex and only the lower loop runs.
        if (middleRow == topRow) {
            shortEdge = middleX;
            longEdge = topX;
        } else {
            for (int row = topRow; row < middleRow; row++) {
                gfx.drawLine(shortEdge >> 10, row, longEdge >> 10, row);
                shortEdge += shortStep;
                longEdge += longStep;
            }
        }
        if (bottomRow != middleRow) {
            int lowerStep = (bottomX - middleX) / (bottomRow - middleRow);
            for (int row = middleRow; row < bottomRow; row++) {
                gfx.drawLine(shortEdge >> 10, row, longEdge >> 10, row);
                shortEdge += lowerStep;
                longEdge += longStep;
            }
        }
    }

    /**
     * Outlines the triangle after dropping the 10 fraction bits of each coordinate.
     */
    public static void drawTriangle(Gfx gfx, Vertex first, Vertex second, Vertex third) {
        int x1 = first.x >> 10;
        int y1 = first.y >> 10;
        int x2 = second.x >> 10;
        int y2 = second.y >> 10;
        int x3 = third.x >> 10;
        int y3 = third.y >> 10;
        gfx.drawLine(x1, y1, x2, y2);
        gfx.drawLine(x2, y2, x3, y3);
        gfx.drawLine(x3, y3, x1, y1);
    }

    protected final void paintPageOverlay(Gfx gfx, Widget page) {}

    /**
     * Shows the item frame on the unlocked image 7 when the player holds the item and on image 6
     * when none are held; a locked item shows frame 0 of image 8.
     */
    private void drawItemSlot(Gfx gfx, int item, int slot) {
        int image;
        int frame;
        if (isItemUnlocked(item)) {
            image = activePlayer.itemCounts[item] <= 0 ? 6 : 7;
            frame = item;
        } else {
            image = 8;
            frame = 0;
        }
        Rect bounds = hudRects[slot];
        gfx.drawFrame(image, bounds.left, bounds.top, frame);
    }

    /**
     * Slot n needs n * 1024 charge: 2 when that much is charged, 1 when that much is pending, and
     * 0 otherwise or while the player is charging or unarmed.
     */
    private int chargeLevel(int slot) {
        if (activePlayer.isArmed() && !activePlayer.isCharging()) {
            int needed = slot << 10;
            if (activePlayer.getCharge() >= needed) {
                return 2;
            }
            if (activePlayer.getPendingCharge() >= needed) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Tiles frames of image 5 across the length, clipped so the last tile does not overrun.
     */
    private static void drawBar(Gfx gfx, int image, int frame, int x, int y, int length) {
        int tileWidth = SoundResources.imageWidth(5);
        int tileHeight = SoundResources.imageHeight(5);
        gfx.saveClip();
        if (gfx.clipRect(x, y, length, tileHeight)) {
            int end = x + length;
            for (; x < end; x += tileWidth) {
                gfx.drawFrame(5, x, y, frame);
            }
        }
        gfx.restoreClip();
    }

    public static boolean isTimeBased(int type) {
        switch (type) {
            case 0:
            case 1:
                return true;
            default:
                return false;
        }
    }

    // writes the decimal digits right-aligned into a 9-char buffer, returns the digit count
    private static int toDigits(int value, char[] digits) {
        // Example: 305 fills indices 6 to 8 with 3, 0 and 5 and returns 3; 0 gives a single 0.
        int count = 1;
        for (int i = 8; i >= 0; i--) {
            digits[i] = (char) (48 + value % 10);
            if ((value /= 10) <= 0) {
                break;
            }
            count++;
        }
        return count;
    }

    protected final void pauseGame() {
        // While playing or replaying, a press on the masked keys pauses the level through action
        // 36 before the engine pauses.
        if ((state == 9 || state == 10) && isKeyPressed(1310720)) {
            handleAction(36);
        }
        super.pauseGame();
    }

    protected final void resumeGame() {
        super.resumeGame();
    }

    public static Engine createLauncher() {
        return Engine.create("");
    }

    /**
     * Maps a widget id to the container that scrolls it, falling back to the page when that
     * container is missing.
     */
    protected final Widget findScrollParent(Widget page, Widget widget) {
        Widget parent = page;
        switch (widget.getId()) {
            case 6:
            case 9:
                parent = page.findItem(5, -1);
                break;
            case 15:
            case 42:
                parent = page.findItem(12, -1);
                break;
            case 24:
            case 29:
                parent = page.findItem(22, -1);
                break;
            case 27:
            case 28:
                parent = page.findItem(22, -1);
                break;
            case 36:
                parent = page.findItem(35, -1);
                break;
            case 49:
            case 51:
            case 56:
                parent = page.findItem(48, -1);
                break;
            case 67:
            case 68:
            case 79:
                parent = page.findItem(66, -1);
                break;
            case 69:
            case 70:
            case 71:
                parent = page.findItem(68, -1);
                break;
            case 76:
                parent = page.findItem(79, -1);
                break;
            case 77:
            case 78:
                parent = page.findItem(76, -1);
                break;
            default:
                break;
        }
        if (parent == null) {
            return page;
        }
        return parent;
    }

    /**
     * Pages of type 12 keep their footer under item 11, and the others under item 10.
     */
    protected final Widget findFooter(Widget page) {
        if (page.getType() == 12) {
            return page.findItem(11, -1);
        }
        return page.findItem(10, -1);
    }

    /**
     * Mode 1 uses page 14 and every other mode page 13.
     */
    protected final int getPageForMode(int mode) {
        switch (mode) {
            case 1:
                return 14;
            default:
                return 13;
        }
    }
}
