package unnamed;

// What Game draws: the course of the first player put in, and up to two ships with their
// positions of the last two ticks (x in 1/1024 lane, y in 1/1024 row).
public class RenderContext {
    Player course;
    Player[] ships = new Player[2];
    private int[] positions = new int[8];

    void put(Player player, int x, int y) {
        if (course == null) {
            course = player;
        }
        // Every player other than the course shares slot 1; a different player there starts fresh.
        int slot = player == course ? 0 : 1;
        int at = slot << 2;
        boolean known = ships[slot] == player;
        ships[slot] = player;
        // A player already in its slot keeps last tick as previous; a new one gets both ticks
        // equal, so it does not slide in.
        positions[at] = known ? positions[at + 2] : x;
        positions[at + 1] = known ? positions[at + 3] : y;
        positions[at + 2] = x;
        positions[at + 3] = y;
    }

    void remove(Player player) {
        for (int at = 0; at < 8; at += 4) {
            if (ships[at >> 2] == player) {
                ships[at >> 2] = null;
                // Freezing previous at the last tick keeps at() from moving the removed ship.
                positions[at] = positions[at + 2];
                positions[at + 1] = positions[at + 3];
            }
        }
    }

    // position value i (slot * 4 + 0 for x, + 1 for y), step/1024 of the way from the last tick to this one
    int at(int i, int step) {
        // Previous 1000, now 2024, step 512 gives 1000 + (1024 * 512 >> 10) = 1512.
        return positions[i] + ((positions[i + 2] - positions[i]) * step >> 10);
    }
}
