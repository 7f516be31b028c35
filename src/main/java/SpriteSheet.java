import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image holding a strip of equal frames side by side. Each slot is one user of the sheet with
 * its own position and current frame, so the hero and several units can share one image.
 */
public class SpriteSheet {
    Image image;
    int frameCount;
    int frameWidth;
    int posX[];
    int posY[];
    int frames[];

    public SpriteSheet(Image image, int frameCount, int slotCount) {
        this.image = image;
        this.frameCount = frameCount;
        this.frameWidth = image.getWidth() / frameCount;
        this.posX = new int[slotCount];
        this.posY = new int[slotCount];
        this.frames = new int[slotCount];
    }

    /**
     * Draws the given frame with its top left corner at x, y. The slot's own position and frame
     * are not used, so callers pass both.
     */
    public void drawFrame(Graphics graphics, int slot, int frame, int x, int y) {
        graphics.drawRegion(this.image, frame * this.frameWidth, 0, this.frameWidth, this.image.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getFrameWidth() {
        return this.frameWidth;
    }

    public int getFrameHeight() {
        return this.image.getHeight();
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public int getHeight() {
        return this.image.getHeight();
    }

    public void setPosition(int x, int y, int slot) {
        this.posX[slot] = x;
        this.posY[slot] = y;
    }

    public void moveBy(int dx, int dy, int slot) {
        this.posX[slot] += dx;
        this.posY[slot] += dy;
    }

    public int getX(int slot) {
        return this.posX[slot];
    }

    public int getY(int slot) {
        return this.posY[slot];
    }

    public void setFrame(int frame, int slot) {
        this.frames[slot] = frame;
    }

    public int getFrame(int slot) {
        return this.frames[slot];
    }
}
