/*
 * A mutable integer point; set assigns both coordinates together.
 */
package unnamed;

public class Vertex {
    public int x;
    public int y;

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
