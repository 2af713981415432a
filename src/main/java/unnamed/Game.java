/*
 * Sets up each level's runs and draws the course in 1/1024-pixel fixed point. prepareLevel picks
 * the recorded inputs for the level and creates the player, plus a ghost that replays a stored run
 * during live play. updateFrame fills the view with the course colour and draws the rows around
 * the camera: lane markers, the finish line, targets, rocks, wrecks and items. It then draws both
 * ships with their shot beams, all as triangles through shape.
 */
package unnamed;

public class Game extends GameScreen {
    private Vertex first = new Vertex();
    private Vertex second = new Vertex();
    private Vertex third = new Vertex();

    public void prepareLevel(int level, int mode, int ship, int group) {
        super.prepareLevel(level, mode, ship, group);
        // Only mode 0 without a demo level is live play. Mode 2 and demo levels use the level's
        // own bytes, mode 1 the last replay and any other mode the best replay.
        boolean live = mode == 0 && demoLevel < 0;
        byte[] run = mode == 2 || demoLevel >= 0 ? loadLevelBytes(level) : mode == 1 ? getLastReplay(level) : getBestReplay(level);
        // A live run, or a run with no bytes, gets a fresh player; otherwise the player replays
        // the bytes. In live play the bytes, if present, drive a ghost instead.
        Player player = live || run == null ? new Player(level, levelParam, ship, group) : new Player(level, levelParam, run);
        Player ghost = live && run != null ? new Player(level, levelParam, run) : null;
        renderContext = new RenderContext();
        players[0] = activePlayer = player;
        players[1] = partner = ghost;
        // Each run registers its starting position with the new context before the first frame.
        player.update(renderContext);
        if (ghost != null) {
            ghost.update(renderContext);
        }
    }

    protected void updateFrame(int step) {
        RenderContext view = renderContext;
        Player course;
        if (view == null || (course = view.course) == null) {
            return;
        }
        Gfx g = gfx;
        Rect bounds = viewBounds;
        int height = bounds.getHeight();
        int lanes = course.lanes;
        // The lane width in 1/1024 pixels: a view 176 pixels wide with 4 lanes gives 45056, which
        // is 44 pixels.
        int laneWidth = (bounds.getWidth() << 10) / lanes;
        int rowHeight = (height << 10) / 10;
        // Object size is 3/8 of the smaller of the lane width and the row height.
        int size = Math.min(laneWidth, rowHeight) * 3 >> 3;
        int left = bounds.left << 10;
        int camera = view.at(1, step);
        // The camera row sits one fifth of the view height above the bottom edge.
        int base = bounds.bottom - height / 5 << 10;
        g.setColor(course.colour);
        g.fillRect(bounds.left, bounds.top, bounds.getWidth(), height);
        // Draws the rows from 3 behind the camera to 9 ahead of it.
        for (int row = (camera >> 10) - 3; row < (camera >> 10) + 10; row++) {
            // Splitting the 1024 divisor into >> 6 on rowHeight and >> 4 afterwards keeps the
            // product inside an int; a row 2 ahead of the camera lands about 2 row heights above
            // base.
            int y = base - (((row << 10) - camera) * (rowHeight >> 6) >> 4);
            for (int lane = 0; lane < lanes; lane++) {
                int x = left + lane * laneWidth;
                int cx = x + (laneWidth >> 1);
                if (lane > 0) {
                    // A small divider at the left edge of each lane after the first.
                    shape(x, y, size >> 3, size >> 2, 0xff8090a0, true);
                }
                // The finish line is drawn at row == length, one row past the last course row.
                if (row == course.length) {
                    shape(cx, y, laneWidth >> 1, rowHeight >> 3, -1, true);
                }
                // Rows outside the course count as empty.
                int cell = row < 0 || row >= course.length ? 0 : course.grid[row * lanes + lane];
                if (cell == 1) {
                    shape(cx, y - (size >> 1), size, size >> 1, 0xffffd040, true);
                    shape(cx, y + (size >> 1), size, -size >> 1, 0xffffd040, true);
                } else if (cell == 2) {
                    shape(cx, y, size, size * 3 >> 2, 0xff8a7f74, true);
                    shape(cx, y, size, size * 3 >> 2, 0xff4a4038, false);
                } else if (cell == 3) {
                    shape(cx, y, size >> 1, size >> 2, 0xff606060, false);
                } else if (cell >= 16) {
                    // Item colour follows its index in groups of four, 16 to 19, 20 to 23 and 24
                    // up, matching the weapon groups of four items in Player.
                    shape(cx, y, size >> 1, -size >> 1, cell < 20 ? 0xff40e0ff : cell < 24 ? 0xffff60e0 : 0xff60ff60, true);
                }
            }
        }
        // Slot 1 is drawn first so that slot 0 ends up on top.
        for (int slot = 1; slot >= 0; slot--) {
            Player ship = view.ships[slot];
            int offset = view.at(slot * 4 + 1, step) - camera;
            // Skips a ship more than 8 rows behind or 32 rows ahead of the camera, both in 1/1024
            // rows.
            if (ship != null && ship.isVisible() && offset > -8192 && offset < 32768) {
                int x = left + (view.at(slot * 4, step) * (laneWidth >> 6) >> 4) + (laneWidth >> 1);
                int y = base - (offset * (rowHeight >> 6) >> 4);
                if (ship.shotTime > 0) {
                    g.setColor(0xffff4040);
                    // While the shot is showing, a beam runs from the ship's tip up to the row it
                    // hit.
                    g.drawLine(x >> 10, y - size >> 10, x >> 10, base - (((ship.shotRow << 10) - camera) * (rowHeight >> 6) >> 4) >> 10);
                }
                // Slot 0 is filled white; the other slot is a light blue outline.
                shape(x, y, size * 3 >> 2, size, slot == 0 ? -1 : 0xff80c0ff, slot == 0);
            }
        }
    }

    // a triangle with its tip at (x, y - dy) and its base through y + dy, dx to each side
    private void shape(int x, int y, int dx, int dy, int colour, boolean fill) {
        gfx.setColor(colour);
        first.set(x, y - dy);
        second.set(x - dx, y + dy);
        third.set(x + dx, y + dy);
        if (fill) {
            fillTriangle(gfx, first, second, third);
        } else {
            drawTriangle(gfx, first, second, third);
        }
    }
}
