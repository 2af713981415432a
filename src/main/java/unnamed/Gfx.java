/*
 * Wraps the back buffer's Graphics and adds what the host lacks. It keeps an ARGB colour so that
 * translucent rectangles can be blended into the buffer by hand. Clip rectangles go on a stack,
 * and begin and end bracket a translated, clipped drawing section, so the two must be called in
 * pairs. Images come from SoundResources by id and are shifted by their anchor, or cut into
 * horizontal strips of frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Gfx {
    public Graphics g;
    /**
     * Full ARGB colour; the initial -1 is opaque white.
     */
    private int color = -1;
    /**
     * Four ints per saved clip, so it holds up to 16 nested saves; each restoreClip must match an
     * earlier saveClip.
     */
    private int[] clips = new int[64];
    private int clipCount;
    private int[] row = new int[0];
    private int saveX;
    private int saveY;

    private Image buffer;

    public Gfx(Image buffer) {
        this.buffer = buffer;
        this.g = buffer.getGraphics();
    }

    public void begin() {
        saveX = g.getTranslateX();
        saveY = g.getTranslateY();
        saveClip();
    }

    public void end() {
        // translate is relative, so this moves back by the difference from the saved offset.
        g.translate(saveX - g.getTranslateX(), saveY - g.getTranslateY());
        restoreClip();
    }

    public void translate(int dx, int dy) {
        g.translate(dx, dy);
    }

    public int setColor(int argb) {
        int previous = color;
        color = argb;
        // The host Graphics takes only RGB; alpha stays in color for fillRect.
        g.setColor(argb & 0xffffff);
        return previous;
    }

    public void fillRect(int x, int y, int width, int height) {
        int alpha = color >>> 24;
        // Opaque fills go straight to the host, and alpha 0 draws nothing.
        if (alpha == 255) {
            g.fillRect(x, y, width, height);
        } else if (alpha > 0) {
            // the host neither blends nor clips drawRGB: blend with the back buffer by hand
            int left = Math.max(x, g.getClipX());
            int top = Math.max(y, g.getClipY());
            // Intersects the rectangle with the clip in translated coordinates; getRGB reads the
            // image in absolute pixels, so the translation is added there.
            int width2 = Math.min(x + width, g.getClipX() + g.getClipWidth()) - left;
            int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
            // The row buffer only grows, and is reused across calls.
            if (row.length < width2) {
                row = new int[width2];
            }
            for (int i = top; i < bottom && width2 > 0; i++) {
                buffer.getRGB(row, 0, width2, left + g.getTranslateX(), i + g.getTranslateY(), width2, 1);
                for (int j = 0; j < width2; j++) {
                    row[j] = blend(row[j], color, alpha);
                }
                g.drawRGB(row, 0, width2, left, i, width2, 1, false);
            }
        }
    }

    private static int blend(int under, int over, int alpha) {
        int result = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = under >> shift & 0xff;
            int b = over >> shift & 0xff;
            // Moves each channel toward the colour by alpha / 256: under 0x00, over 0xff and alpha
            // 128 give 127, and the result is always opaque.
            result |= a + ((b - a) * alpha >> 8) << shift;
        }
        return result;
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawString(String text, int x, int y, int style) {
        g.setFont(Texts.font(style));
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void saveClip() {
        // Pushes x, y, width and height, which restoreClip pops in the same order.
        clips[clipCount++] = g.getClipX();
        clips[clipCount++] = g.getClipY();
        clips[clipCount++] = g.getClipWidth();
        clips[clipCount++] = g.getClipHeight();
    }

    public void restoreClip() {
        clipCount -= 4;
        g.setClip(clips[clipCount], clips[clipCount + 1], clips[clipCount + 2], clips[clipCount + 3]);
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    // narrows the clip; false when nothing is left to draw in
    public boolean clipRect(int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
        return g.getClipWidth() > 0 && g.getClipHeight() > 0;
    }

    public void drawImage(int id, int x, int y, int anchor) {
        Image image = SoundResources.getImage(id);
        if (image != null) {
            // Shifts by the anchor: HCENTER | VCENTER on a 40 x 20 image at (100, 50) puts its top
            // left at (80, 40).
            g.drawImage(image, x - anchorX(anchor, image.getWidth()), y - anchorY(anchor, image.getHeight()), Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawImageAt(int id, int x, int y) {
        drawImage(id, x, y, 0);
    }

    public void drawFrame(int sprite, int x, int y, int frame) {
        // Frames sit side by side in the image from entry 150 of the sprite; a frame is drawn only
        // if it fits, so frame 3 of a sprite 16 pixels wide needs an image at least 64 pixels
        // wide.
        Image image = SoundResources.getImage(SoundResources.getEntry(150, sprite));
        int width = SoundResources.imageWidth(sprite);
        int height = SoundResources.imageHeight(sprite);
        if (image != null && (frame + 1) * width <= image.getWidth()) {
            g.drawRegion(image, frame * width, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawImageFrame(int sprite, int x, int y, int frame, int anchor) {
        drawFrame(sprite, x - anchorX(anchor, SoundResources.imageWidth(sprite)), y - anchorY(anchor, SoundResources.imageHeight(sprite)), frame);
    }

    static int anchorX(int anchor, int width) {
        // HCENTER wins over RIGHT, and VCENTER over BOTTOM, when both are set.
        return (anchor & Graphics.HCENTER) != 0 ? width / 2 : (anchor & Graphics.RIGHT) != 0 ? width : 0;
    }

    static int anchorY(int anchor, int height) {
        return (anchor & Graphics.VCENTER) != 0 ? height / 2 : (anchor & Graphics.BOTTOM) != 0 ? height : 0;
    }
}
