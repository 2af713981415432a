/*
 * Integer rectangle stored as edges, with right and bottom exclusive; set builds it from an origin
 * and a size, and move and setCenter shift it without changing its size.
 */
package unnamed;

public class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public void set(int x, int y, int width, int height) {
        left = x;
        top = y;
        right = x + width;
        bottom = y + height;
    }

    public void copyFrom(Rect other) {
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    public int getCenterX() {
        // The shift binds looser than the plus, so this is (left + right) >> 1, rounded down: left
        // 10 and right 21 give 15.
        return left + right >> 1;
    }

    public int getCenterY() {
        return top + bottom >> 1;
    }

    public void move(int dx, int dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    public void setCenter(int x, int y) {
        move(x - getCenterX(), y - getCenterY());
    }

    public boolean contains(int x, int y) {
        return x >= left && x < right && y >= top && y < bottom;
    }
}
