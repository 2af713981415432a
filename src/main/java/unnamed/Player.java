/*
 * Simulates a run through one level, one step per call. The constructor builds the course grid
 * from a seeded generator and level and stage tables, and setup takes speed, turning and power
 * from the ship table. Each step reads its input from a replay, or records live input as
 * run-length pairs after setLevel, then steers, advances, collides with rocks and items, and
 * handles shots, specials and weapon group changes. Hits raise the score and combo and feed
 * charge; pickups and popups go into three-slot ring buffers that the HUD reads through getters.
 */
package unnamed;

// One run through a level. The course and the inputs decide everything, so a replay is just the inputs:
// bytes [mode, weapon group, then pairs (count 1..255, input)], input = keys 2/4/16/32 | command code
// (1 shot, 64 special 1, 128 special 2, 8 group left, 9 group right).
public class Player {
    /**
     * Texts 500 to 503, loaded by reloadTexts: words[0], [1] and [2] pop up at combos 5, 10 and
     * 20, and words[3] when a special fires.
     */
    private static char[][] words = new char[4][];
    public int[] itemCounts = new int[12];
    /**
     * A ring of the item indices last picked up, with messageStart and messageCount.
     */
    public int[] messageFrames = new int[3];
    public int messageStart;
    public int messageCount;
    public int weaponGroup;
    // course cells, row * lanes + lane: 0 empty, 1 target, 2 rock, 3 wreck, 16 + item
    byte[] grid;
    int lanes;
    int length;
    int colour;
    /**
     * x is the lane position and dist the distance travelled, both in 1/1024 of a lane or row.
     */
    int x;
    int dist;
    int shotRow;
    /**
     * The number of steps the shot beam stays visible.
     */
    int shotTime;
    private int[] messageTimes = new int[3];
    private char[][] popupTexts = new char[3][];
    private int[] popupLevels = new int[3];
    private int[] popupTimes = new int[3];
    private int popupStart;
    private int popupCount;
    private int type;
    private int mode;
    private int stageSpeed;
    private int velocity;
    private int turn;
    private int power;
    /**
     * State of the generator; seeded from the level or param, so the same inputs rebuild the same
     * course.
     */
    private int seed;
    private int flags;
    /**
     * 2 while running, 3 finished and 4 failed on the time limit; any value below 3 is still
     * active.
     */
    private int state;
    private int time;
    private int slow;
    private int cooldown;
    private int keys;
    private int command;
    /**
     * Bits set by the current step only: 8 when a combo ends, 16 when a rock is hit.
     */
    private int events;
    private int score;
    private int combo;
    private int maxCombo;
    private int hits;
    private int hitsTaken;
    private int combos;
    private int combosTaken;
    private int streak;
    /**
     * Length of the last finished combo of at least 3, or -1 when there is none.
     */
    private int chain = -1;
    private int charge;
    /**
     * Charge earned by hits but not yet added; it flows into charge a little each step.
     */
    private int pending;
    private boolean bonus;
    private boolean visible = true;
    private boolean released;
    private boolean replayPending;
    private byte[] input;
    /**
     * Replay reading starts after the two header bytes; inputLeft counts the steps left in the
     * current pair.
     */
    private int inputPos = 2;
    private int inputLeft;
    private byte[] record;
    private int recordLength;

    // a live run with ship mode and weapon group
    public Player(int level, int param, int mode, int group) {
        this(level, param, null);
        setup(mode, group);
    }

    // a run that replays recorded inputs
    public Player(int level, int param, byte[] replay) {
        // Level table 194 gives the type in column 0, the stage in column 1 and the item masks in
        // columns 8 to 10; stage table 182 gives length, percent chances for kinds 1 to 3, speed,
        // colour and lanes.
        int stage = SoundResources.get(194, level, 1);
        type = SoundResources.get(194, level, 0);
        length = SoundResources.get(182, stage, 0);
        stageSpeed = SoundResources.get(182, stage, 4);
        colour = SoundResources.get(182, stage, 5);
        lanes = SoundResources.get(182, stage, 6);
        int mask = SoundResources.get(194, level, 8) | SoundResources.get(194, level, 9) | SoundResources.get(194, level, 10);
        if (mask == 0) {
            // With no items allowed, items 0, 1, 4 and 8 are used.
            mask = 0x113;
        }
        seed = param < 0 ? level : param;
        grid = new byte[length * lanes];
        int item = 11;
        // Only rows 6 to length - 3 are filled, which leaves the start and the finish clear.
        for (int row = 6; row < length - 2; row++) {
            for (int kind = 1; kind < 4; kind++) {
                if (rand(100) < SoundResources.get(182, stage, kind)) {
                    if (kind == 3) {
                        do {
                            // Items cycle through the allowed ones in order; item starts at 11, so
                            // the first search begins at 0, and with mask 0x113 the order is 0, 1,
                            // 4, 8, 0 and so on.
                            item = (item + 1) % 12;
                        } while ((mask >> item & 1) == 0);
                    }
                    put(row, kind == 3 ? 16 + item : kind);
                }
            }
        }
        if (type == 1) {
            setDifficulty(1);
        }
        // Starts midway across the lanes: with 3 lanes x is 1024, lane 1; with 4 lanes x is 1536,
        // between two lanes, and drift settles it on one.
        x = lanes - 1 << 9;
        if (replay != null) {
            input = replay;
            setup(replay[0], replay[1]);
        }
    }

    private void setup(int mode, int group) {
        // A negative mode becomes 0, and the group is reduced to 0 to 2.
        this.mode = mode = Math.max(mode, 0);
        weaponGroup = Math.max(group, 0) % 3;
        // A stage speed of 100 and a ship bonus of 6 give 100 * 16 >> 4 = 100 per step.
        velocity = stageSpeed * (10 + SoundResources.get(191, mode, 3)) >> 4;
        // Turning per step in 1/1024 lanes; a bonus of 0 gives 64, so 16 steps to cross a lane.
        turn = 64 + 16 * SoundResources.get(191, mode, 4);
        power = SoundResources.get(191, mode, 5);
    }

    private int rand(int n) {
        // A linear congruential step; bits 8 to 23 of the new state make the result.
        seed = seed * 1103515245 + 12345;
        return (seed >>> 8 & 0xffff) % n;
    }

    // one object in the first free lane from a random one, keeping two lanes free of rocks
    private void put(int row, int kind) {
        int start = rand(lanes);
        int rocks = 0;
        for (int i = 0; i < lanes; i++) {
            if (grid[row * lanes + i] == 2) {
                rocks++;
            }
        }
        for (int i = 0; i < lanes; i++) {
            int at = row * lanes + (start + i) % lanes;
            if (grid[at] == 0) {
                // If the row is full, or a rock would break the limit, nothing is placed and no
                // other lane is tried.
                if (kind != 2 || rocks < lanes - 2) {
                    grid[at] = (byte) kind;
                }
                return;
            }
        }
    }

    public void setDifficulty(int difficulty) {
        // Tries difficulty * length / 8 extra rocks, so 10 tries on an 80-row course at difficulty
        // 1; put may drop any of them.
        for (int i = difficulty * length >> 3; i > 0; i--) {
            put(6 + rand(length - 8), 2);
        }
    }

    public void addFlags(int added) {
        // The first time flag 2048 is added, each row is mirrored: with 4 lanes, cell 1 trades
        // with cell 2. Swapping only when j > i moves each pair once.
        if ((added & ~flags & 2048) != 0) {
            for (int i = 0; i < grid.length; i++) {
                int j = i + lanes - 1 - 2 * (i % lanes);
                if (j > i) {
                    byte cell = grid[i];
                    grid[i] = grid[j];
                    grid[j] = cell;
                }
            }
        }
        flags |= added;
    }

    public static void reloadTexts() {
        for (int i = 0; i < 4; i++) {
            words[i] = Texts.get(500 + i).toCharArray();
        }
    }

    public void setLevel(int level) {
        // Starts a fresh recording whose header holds the mode and weapon group; the level is not
        // stored.
        record = new byte[256];
        record[0] = (byte) mode;
        record[1] = (byte) weaponGroup;
        recordLength = 2;
        replayPending = true;
    }

    public void press(int key) {
        keys |= key;
    }

    public void setCommand(int value) {
        // Zero is ignored, so a command already set waits for the next step.
        if (value != 0) {
            command = value;
        }
    }

    public boolean canAct() {
        return cooldown == 0 && command == 0 && state < 3;
    }

    public int step(int limit) {
        if (state > 2) {
            return -1;
        }
        state = 2;
        events = 0;
        // Commands 1024, 256 and 512 become 1, 8 and 9; other commands pass through and join the
        // held keys.
        int in = keys | (command == 1024 ? 1 : command == 256 ? 8 : command == 512 ? 9 : command);
        keys = command = 0;
        if (input != null) {
            in = 0;
            // inputPos < length - 1 means a whole count and input pair remains; inputPos ends up
            // past the pair, so its input is at inputPos - 1.
            if (inputLeft == 0 && inputPos < input.length - 1) {
                inputLeft = input[inputPos] & 255;
                inputPos += 2;
            }
            if (inputLeft > 0) {
                inputLeft--;
                in = input[inputPos - 1] & 255;
            }
        } else if (record != null) {
            // Extends the last pair while the input repeats and its count is below 255, which is
            // -1 as a byte, so inputs 4, 4, 4, 0 add pairs (3, 4) and (1, 0).
            if (recordLength > 2 && record[recordLength - 1] == (byte) in && record[recordLength - 2] != -1) {
                record[recordLength - 2]++;
            } else {
                if (recordLength + 2 > record.length) {
                    byte[] bigger = new byte[recordLength * 2];
                    System.arraycopy(record, 0, bigger, 0, recordLength);
                    record = bigger;
                }
                record[recordLength++] = 1;
                record[recordLength++] = (byte) in;
            }
        }
        // Pickup messages expire 16 steps after they were added.
        while (messageCount > 0 && time - messageTimes[messageStart] > 16) {
            messageStart = (messageStart + 1) % 3;
            messageCount--;
        }
        if ((in & 2) != 0) {
            x -= turn;
        } else if ((in & 4) != 0) {
            x += turn;
        } else {
            // drift to the nearest lane
            x += IntMath.clamp((x + 512 & ~1023) - x, -turn, turn);
        }
        x = IntMath.clamp(x, 0, lanes - 1 << 10);
        int speed = velocity;
        // Bit 16 speeds up by half, bit 32 halves the speed, and a slowdown halves it again.
        if ((in & 16) != 0) {
            speed = speed * 3 >> 1;
        }
        if ((in & 32) != 0) {
            speed >>= 1;
        }
        if (slow > 0) {
            slow--;
            speed >>= 1;
        }
        int row = dist >> 10;
        dist += speed;
        int lane = x + 512 >> 10;
        // Checks every row crossed this step in the current lane, so a fast step cannot skip a
        // cell; passing the last row finishes the run.
        while (++row <= dist >> 10) {
            if (row >= length) {
                finish();
                break;
            }
            int at = row * lanes + lane;
            int cell = grid[at];
            if (cell == 2) {
                events |= 16;
                endCombo();
                streak = 0;
                slow = 12;
                // A rock ends the combo and the streak, slows the ship for 12 steps and becomes a
                // wreck, so it is hit only once.
                grid[at] = 3;
            } else if (cell >= 16) {
                grid[at] = 0;
                itemCounts[cell -= 16]++;
                int slot = (messageStart + messageCount) % 3;
                // When the ring is full, the oldest message is overwritten.
                if (messageCount == 3) {
                    messageStart = (messageStart + 1) % 3;
                } else {
                    messageCount++;
                }
                messageFrames[slot] = cell;
                messageTimes[slot] = time;
            }
        }
        row = dist >> 10;
        if (cooldown > 0) {
            cooldown--;
        }
        if (shotTime > 0) {
            shotTime--;
        }
        // Keeps the command bits 1, 8, 64 and 128 and drops the movement keys, so 9 goes to the
        // group change.
        int code = in & 0xc9;
        if (code == 1) {
            cooldown = 4;
            shotTime = 3;
            shotRow = row + 8;
            // Counts down so that the nearest target within 7 rows wins; with none found shotRow
            // stays at row + 8, which counts as a miss and ends the combo.
            for (int r = row + 7; r > row; r--) {
                if (r < length && grid[r * lanes + lane] == 1) {
                    shotRow = r;
                }
            }
            if (shotRow > row + 7) {
                endCombo();
            } else {
                hit(shotRow * lanes + lane);
            }
        } else if (code >= 64) {
            int item = armedItem();
            // Special 64 costs 1024 charge and special 128 costs 2048, and either needs an item
            // from the current group, which it uses up.
            if (charge >= code << 4 && item >= 0) {
                charge -= code << 4;
                itemCounts[item]--;
                cooldown = 4;
                popup(words[3], -1);
                for (int r = row + 1; r < row + 9 && r < length; r++) {
                    for (int l = 0; l < lanes; l++) {
                        int at = r * lanes + l;
                        // Special 64 works on the current lane, hitting targets and turning rocks
                        // into wrecks; special 128 hits targets in every lane and leaves rocks
                        // alone.
                        if (code == 128 || l == lane) {
                            if (grid[at] == 1) {
                                hit(at);
                            } else if (grid[at] == 2 && code == 64) {
                                grid[at] = 3;
                            }
                        }
                    }
                }
            }
        } else if (code >= 8 && isCharging()) {
            // Allowed only while charge is pending; code 8 steps the group back by one (adding 2
            // mod 3) and code 9 steps it forward.
            weaponGroup = (weaponGroup + (code == 8 ? 2 : 1)) % 3;
        }
        if (pending > 0) {
            // At most 8 + power flows into charge each step.
            int flow = Math.min(pending, 8 + power);
            charge += flow;
            pending -= flow;
        }
        time++;
        // Past the limit, types 0 and 1 end the combo and fail; other types keep their state, and
        // this call returns -1.
        if (state == 2 && limit >= 0 && time >= limit) {
            if (type < 2) {
                endCombo();
                state = 4;
            }
            return -1;
        }
        // Returns the step count after this step, or -1 once the run is done.
        return state > 2 ? -1 : time;
    }

    private void hit(int at) {
        grid[at] = 3;
        hits++;
        streak++;
        if (++combo > maxCombo) {
            maxCombo = combo;
        }
        // Points grow with the combo, so the third hit in a row scores 30.
        score += 10 * combo;
        // Caps pending so that charge plus pending never passes 2048.
        pending = Math.min(pending + 128 + 16 * power, 2048 - charge);
        // Popup level 0 is for combos below 3, 1 for 3 to 5, 2 for 6 to 9 and 3 from 10.
        popup(("+" + 10 * combo).toCharArray(), combo < 3 ? 0 : combo < 6 ? 1 : combo < 10 ? 2 : 3);
        if (combo == 5 || combo == 10 || combo == 20) {
            popup(words[combo / 10], -1);
        }
    }

    private void popup(char[] text, int level) {
        if (text != null) {
            int slot = (popupStart + popupCount) % 3;
            if (popupCount == 3) {
                popupStart = (popupStart + 1) % 3;
            } else {
                popupCount++;
            }
            popupTexts[slot] = text;
            popupLevels[slot] = level;
            popupTimes[slot] = time;
        }
    }

    private void endCombo() {
        if (combo > 0) {
            events |= 8;
            combos++;
            // Only combos of 3 or more set chain and the bonus flag.
            if (combo >= 3) {
                chain = combo;
                bonus = true;
            }
            combo = 0;
        }
    }

    private int armedItem() {
        // Each weapon group owns four item slots; the first one with a count is armed.
        for (int i = weaponGroup * 4; i < weaponGroup * 4 + 4; i++) {
            if (itemCounts[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    public void finish() {
        if (state < 3) {
            endCombo();
            state = 3;
        }
    }

    public void forceEnd() {
        // Ends without closing the combo, unlike finish.
        state = 3;
    }

    public void update(RenderContext context) {
        // A released run is no longer reported to the context.
        if (!released) {
            context.put(this, x, dist);
        }
    }

    public void release(RenderContext context) {
        released = true;
        context.remove(this);
    }

    public void clearPopups() {
        // Drops popups more than 16 steps old; nothing in this class calls it, so the caller must.
        while (popupCount > 0 && time - popupTimes[popupStart] > 16) {
            popupStart = (popupStart + 1) % 3;
            popupCount--;
        }
    }

    public boolean hasReplay() {
        // True only for a recorded run that has ended while its replay is still marked pending.
        return record != null && replayPending && state > 2;
    }

    public void setReplayPending(boolean value) {
        replayPending = value;
    }

    public byte[] getReplay() {
        // A copy trimmed to the recorded length, header included.
        byte[] bytes = new byte[recordLength];
        System.arraycopy(record, 0, bytes, 0, recordLength);
        return bytes;
    }

    public int takeChain() {
        // Returns the chain once, then resets it to -1.
        int length = chain;
        chain = -1;
        return length;
    }

    public int getHitCount(boolean take) {
        // Hits since the last taking call; passing true marks them as taken.
        int count = hits - hitsTaken;
        if (take) {
            hitsTaken = hits;
        }
        return count;
    }

    public int getComboCount(boolean take) {
        int count = combos - combosTaken;
        if (take) {
            combosTaken = combos;
        }
        return count;
    }

    public boolean hasEvent(int event) {
        return (events & event) != 0;
    }

    public boolean isArmed() {
        return armedItem() >= 0;
    }

    public boolean isCharging() {
        return pending > 0;
    }

    public int getMode() {
        // 1 while charge is pending, 0 otherwise.
        return pending > 0 ? 1 : 0;
    }

    public int getHudFlags() {
        return type < 2 ? 0 : 1;
    }

    public int getSpeed() {
        // Half speed, 512, while slowed after a rock.
        return slow > 0 ? 512 : 1024;
    }

    public boolean hasBonus() {
        return bonus;
    }

    public void clearBonus() {
        bonus = false;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public boolean isDone() {
        return state > 2;
    }

    public boolean isFailed() {
        return state == 4;
    }

    public int getState() {
        return state;
    }

    public int getTime() {
        return time;
    }

    public int getScore() {
        return score;
    }

    public int getCombo() {
        return combo;
    }

    public int getMaxCombo() {
        return maxCombo;
    }

    public int getStreak() {
        return streak;
    }

    public int getCharge() {
        return charge;
    }

    public int getPendingCharge() {
        return pending;
    }

    public int[] getItemCounts() {
        return itemCounts;
    }

    public int getPopupCount() {
        return popupCount;
    }

    public int getPopupStart() {
        return popupStart;
    }

    public char[][] getPopupTexts() {
        return popupTexts;
    }

    public int[] getPopupLevels() {
        return popupLevels;
    }
}
