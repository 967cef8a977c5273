import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image frame: a region of an image, drawn from its offset with a MIDP transform (a TRANS_*
 * value of javax.microedition.lcdui.game.Sprite).
 */
public final class Frame {

    public Image image;
    public int regionX;
    public int regionY;
    public int width;
    public int height;
    public int transform;
    public int offsetX;
    public int offsetY;

    public Frame(String name) throws Exception {
        this(name, 1);
    }

    /**
     * Source 1 reads name.png from the jar root, any other source the entry name.png of the
     * resource pack. A missing image throws.
     */
    public Frame(String name, int source) throws Exception {
        byte[] data = source == 1 ? MainCanvas.readPng(name) : MainCanvas.getResourceData(name + ".png");
        image = Image.createImage(data, 0, data.length);
        width = image.getWidth();
        height = image.getHeight();
    }

    /**
     * The tile at column col and row row of a sheet cut into w x h tiles.
     */
    public Frame(Frame sheet, int col, int row, int w, int h) {
        image = sheet.image;
        regionX = sheet.regionX + col * w;
        regionY = sheet.regionY + row * h;
        width = w;
        height = h;
    }

    /**
     * The same region as frame, drawn with the given transform.
     */
    public Frame(Frame frame, int transform) {
        image = frame.image;
        regionX = frame.regionX;
        regionY = frame.regionY;
        width = frame.width;
        height = frame.height;
        this.transform = transform;
    }

    /**
     * Transform t is applied after the frame's own, to the whole w x h box of the sprite, so the
     * frame keeps its place in the box. A transform flips (bit 1 across, bit 0 down) and then
     * swaps the axes (bit 2).
     */
    public final void setTransform(int t, int w, int h) {
        boolean swapped = (transform & 4) != 0;
        if ((t & 2) != 0) {
            offsetX = w - offsetX - (swapped ? height : width);
        }
        if ((t & 1) != 0) {
            offsetY = h - offsetY - (swapped ? width : height);
        }
        if ((t & 4) != 0) {
            int x = offsetX;
            offsetX = offsetY;
            offsetY = x;
        }
        int flips = swapped ? ((t & 1) << 1) | ((t & 2) >> 1) : t & 3;
        transform = ((transform ^ t) & 4) | ((transform ^ flips) & 3);
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void paint(Graphics g, int x, int y) {
        paint(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        g.drawRegion(image, regionX, regionY, width, height, transform, x + offsetX, y + offsetY, anchor);
    }
}
