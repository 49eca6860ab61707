import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A class for working with animation frames.
 */
public final class ImageList {

    private Image[] images;


    public ImageList() {

        clear();
    }

    /** Get the width of the frame at the specified index. */
    public final int widthAt(final int i) {

        return images[i].getWidth();
    }

    /** Get the height of the frame at the specified index. */
    public final int heightAt(final int i) {

        return images[i].getHeight();
    }

    /** Get the image at the specified index. */
    public final Image imageAt(final int i) {

        return images[i];
    }

    /** Empty the array. */
    private void clear() {

        images = new Image[0];
    }

    /** Add a new frame. */
    public final void add(final Image img) {

        // Grows by one slot per add, so indices stay dense and each index equals the order the
        // frame was added in.
        final int i = images.length;
        final Image[] temp = images;
        images = new Image[i + 1];
        System.arraycopy(temp, 0, images, 0, i);
        images[i] = img;
    }

    /** Draw a frame at the specified location. */
    public final void drawAt(final Graphics g, final int index, final int x, final int y) {
        g.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draw a frame at the specified location using the specified anchor. */
    public final void drawAtAnchor(final Graphics g, final int index, final int x, final int y, final int anchor) {
        Screen.drawAnchored(g, images[index], x, y, anchor);
    }

    /** Draw a frame at the specified location. */
    public final void drawRegion(final Graphics g, final int index, final int x, final int y, final int width, final int height, final int transform, final int anchor) {
        Screen.drawRegion(g, images[index], x, y, width, height, transform, anchor);
    }

    /** Draw a scaled frame at the specified location. */
    public final void drawTransformed(final Graphics g, final int index, final int x, final int y, final int width, final int height, final int transform) {
        Screen.drawStretched(g, images[index], x, y, width, height, transform);
    }

}
