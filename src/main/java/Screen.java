import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static toolkit: the drawing areas, the pak resources, drawing helpers and small utilities.
 * A pak holds a 2-byte entry count, then each entry as a 4-byte length and its bytes.
 */
public final class Screen {

    public static MIDlet midlet;
    public static boolean paused;

    /** The area the splash and the menus draw in. */
    public static int width, height, originX, originY;
    /** The play area. */
    public static int viewX, viewY, viewWidth, viewHeight;
    public static int lineHeight;
    /** Loading progress in percent, shown while a screen loads. */
    public static int progress;
    /** The entries of the loaded pak. */
    public static byte[][] resources;

    private static final Random RANDOM = new Random();

    /** Load every entry of a pak into resources. */
    public static void loadPak(final String name) {
        resources = readEntries(name, -1);
    }

    public static void flush() {
        resources = null;
    }

    public static Image loadImage(final int index) {
        final byte[] data = resources[index];
        // Lets the loading bar follow the progress the screen sets.
        Input.instance.repaint();
        return Image.createImage(data, 0, data.length);
    }

    public static byte[] loadBytes(final int index) {
        return resources[index];
    }

    /** Read one entry of a pak without touching resources. */
    public static byte[] readResource(final String name, final int index) {
        // An index past the last entry gives null.
        return readEntries(name, index)[0];
    }

    /** Read entry index of a pak, or all of them when index is -1. */
    private static byte[][] readEntries(final String name, final int index) {
        final InputStream in = Screen.class.getResourceAsStream(name);
        try {
            final DataInputStream data = new DataInputStream(in);
            final int count = data.readUnsignedShort();
            // For one entry a single slot is kept, and reading stops at that entry.
            final byte[][] entries = new byte[index < 0 ? count : 1][];
            for (int i = 0; i < count; ++i) {
                // Each skipped entry must still be read in full to reach the next length.
                final byte[] entry = new byte[data.readInt()];
                data.readFully(entry);
                if (index < 0) {
                    entries[i] = entry;
                } else if (i == index) {
                    entries[0] = entry;
                    break;
                }
            }
            data.close();
            return entries;
        } catch (IOException e) {
            // An unreadable or short pak becomes an unchecked exception naming the pak.
            throw new RuntimeException(name + ": " + e);
        }
    }

    public static String toText(final byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            // Without UTF-8, the platform's default encoding is used.
            return new String(data);
        }
    }

    /** Split UTF-8 text at each separator. */
    public static String[] splitText(final byte[] data, final char separator) {
        final String text = toText(data);
        final Vector parts = new Vector();
        int start = 0;
        // Every separator ends a part, so "a\n\nb" gives three parts with an empty one in the
        // middle. Text without a separator gives one part.
        for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        final String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Draw an image placed by anchor inside the box x, y, w, h. */
    public static void drawRegion(final Graphics g, final Image img, int x, int y, final int w, final int h, final int transform, final int anchor) {
        // Transforms 4 to 7 swap the image's axes.
        final int iw = transform < 4 ? img.getWidth() : img.getHeight();
        final int ih = transform < 4 ? img.getHeight() : img.getWidth();
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centring adds half the leftover: a box 100 wide with an image 40 wide puts the image
            // at x + 30. An image larger than the box is centred too, by a negative shift.
            x += w - iw >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w - iw;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y += h - ih >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - ih;
        }
        // The anchor has only moved x and y, so the image is always placed by its top-left corner.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Fill the box x, y, w, h by repeating the image. */
    public static void drawStretched(final Graphics g, final Image img, final int x, final int y, final int w, final int h, final int transform) {
        final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        final int iw = transform < 4 ? img.getWidth() : img.getHeight();
        final int ih = transform < 4 ? img.getHeight() : img.getWidth();
        // Copies start at the box corner, and the clip cuts the last row and column.
        for (int j = y; j < y + h; j += ih) {
            for (int i = x; i < x + w; i += iw) {
                drawRegion(g, img, i, j, 0, 0, transform, 0);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawAnchored(final Graphics g, final Image img, final int x, final int y, final int anchor) {
        // With a box of size 0, the anchor shifts the image by all or half its size around x, y.
        drawRegion(g, img, x, y, 0, 0, 0, anchor);
    }

    public static void drawImageRegion(final Graphics g, final Image img, final int srcX, final int srcY, final int w, final int h, final int x, final int y) {
        g.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draw text with the frames of a sheet: the character first maps to frame firstFrame. */
    public static void drawDigits(final Graphics g, final ImageList sheet, final char first, final int firstFrame, final String text, int x, final int y, final int spacing, final int transform, final int anchor) {
        int total = 0;
        for (int i = 0; i < text.length(); ++i) {
            // Characters count frames from first: with first '0' and firstFrame 10, '3' is frame
            // 13.
            total += sheet.widthAt(firstFrame + text.charAt(i) - first) + spacing;
        }
        final int h = sheet.heightAt(firstFrame);
        // total includes the spacing after the last character, so centring shifts by half of that
        // too.
        x -= (anchor & Graphics.RIGHT) != 0 ? total : (anchor & Graphics.HCENTER) != 0 ? total >> 1 : 0;
        final int top = y - ((anchor & Graphics.BOTTOM) != 0 ? h : (anchor & Graphics.VCENTER) != 0 ? h >> 1 : 0);
        for (int i = 0; i < text.length(); ++i) {
            final int frame = firstFrame + text.charAt(i) - first;
            sheet.drawRegion(g, frame, x, top, 0, 0, transform, 0);
            x += sheet.widthAt(frame) + spacing;
        }
    }

    public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final int thickness, final int colour) {
        g.setColor(colour & 0xFFFFFF);
        for (int i = 0; i < thickness; ++i) {
            // Each ring is one pixel inside the one before. drawRect covers w + 1 pixels, hence
            // the w - 1.
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }

    public static void fillRect(final Graphics g, final int x, final int y, final int w, final int h, final int colour) {
        g.setColor(colour & 0xFFFFFF);
        g.fillRect(x, y, w, h);
    }

    /** True when value has any of the mask's bits. */
    public static boolean hasBits(final int value, final int mask) {
        return (value & mask) != 0;
    }

    /** A random number from low to high, both included. */
    public static int random(final int low, final int high) {
        // high must not be below low, since nextInt throws on a bound of 0 or less.
        return low + RANDOM.nextInt(high - low + 1);
    }

    public static void vibrate(final int duration) {
        Display.getDisplay(midlet).vibrate(duration);
    }

    /** A copy of the first count elements with room for extra more. */
    public static byte[] resize(final byte[] array, final int count, final int extra) {
        final byte[] result = new byte[count + extra];
        System.arraycopy(array, 0, result, 0, count);
        return result;
    }

    public static int[] resize(final int[] array, final int count, final int extra) {
        final int[] result = new int[count + extra];
        System.arraycopy(array, 0, result, 0, count);
        return result;
    }

    /**
     * For each MIDP sprite transform, x' and y' as multiples of x and y: {xx, xy, yx, yy}.
     */
    static final int[][] MATRICES = {
        { 1, 0, 0, 1 }, { 1, 0, 0, -1 }, { -1, 0, 0, 1 }, { -1, 0, 0, -1 },
        { 0, 1, 1, 0 }, { 0, -1, 1, 0 }, { 0, 1, -1, 0 }, { 0, -1, -1, 0 } };

    /** The box x, y, w, h under a sprite transform about the pivot px, py: {x, y, w, h}. */
    public static int[] transformBox(final int x, final int y, final int w, final int h, final int px, final int py, final int transform) {
        final int[] m = MATRICES[transform];
        // Both corners are mapped and then sorted again, because a flip swaps them. For example,
        // transform 2 about px 0 maps x 2, w 4 to {-6, y, 4, h}.
        final int x1 = px + m[0] * (x - px) + m[1] * (y - py);
        final int y1 = py + m[2] * (x - px) + m[3] * (y - py);
        final int x2 = px + m[0] * (x + w - px) + m[1] * (y + h - py);
        final int y2 = py + m[2] * (x + w - px) + m[3] * (y + h - py);
        return new int[] { Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1) };
    }
}
