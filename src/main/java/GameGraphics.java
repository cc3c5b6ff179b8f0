/*
 * Wraps one MIDP Graphics context so drawing calls pass straight through to it, with a few
 * changes: both arc calls draw a full ellipse, the three-argument drawImage and drawRegion anchor
 * at the top-left, and image drawing catches exceptions and prints the stack trace. The clip
 * getters read back from the same wrapped context, so they reflect the last clip set on it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameGraphics {
    private Graphics graphics;
    public static int resetFlag = 0;
    public static int dottedStyle = Graphics.DOTTED;

    /**
     * Only the reference is stored, so every call acts on the caller's Graphics and changes its
     * clip, color and stroke state.
     */
    public GameGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final int getClipX() {
        return graphics.getClipX();
    }

    public final int getClipY() {
        return graphics.getClipY();
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    // The angle arguments are ignored; always a full ellipse
    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, 0, 360);
    }

    /**
     * As in fillArc, the angle arguments are ignored and the full 0 to 360 degree outline is
     * drawn.
     */
    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, 0, 360);
    }

    public final void drawImage(Image image, int x, int y) {
        try {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so x and y give the image's
            // top-left corner.
            graphics.drawImage(image, x, y, 20);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        try {
            graphics.drawImage(image, x, y, anchor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setStrokeStyle(int style) {
        graphics.setStrokeStyle(style);
    }

    // The anchor argument is ignored; always top-left
    public final void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
    }

    public static final void collectGarbage() {
        try {
            // System.gc only requests a collection; the VM may run it later or not at all.
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
