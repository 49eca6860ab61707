import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box, word-wrapped to its width. Mode 0 scrolls while up or down is held, mode 1 shows
 * a page of lines at a time and turns it with select, mode 2 scrolls by itself.
 */
public final class Menu {

    public int mode;
    /** The lines shown at once. */
    public int lines;
    public int height;
    /**
     * {text colour, shadow colour (drawn when opaque), extra line spacing, ticks the last page
     * stays before update reports the end; -1 waits for select}.
     */
    public int[] options;

    private final int width;
    private final Font font = Font.getDefaultFont();
    private String[] rows = new String[0];
    /** Pixels scrolled. */
    private int offset;
    private int timer;

    public Menu(final int mode, final int width, final int height, final int colour, final int shadow, final int spacing, final int wait) {
        this.mode = mode;
        this.width = width;
        this.height = height;
        options = new int[] { colour, shadow, spacing, wait };
        // Only whole rows count: height 60 with a step of 14 gives 4 lines.
        lines = height / step();
    }

    private int step() {
        return font.getHeight() + options[2];
    }

    public void setText(final String text) {
        final Vector wrapped = new Vector();
        final String[] paragraphs = Screen.splitText(text.getBytes(), '\n');
        for (int p = 0; p < paragraphs.length; ++p) {
            String row = "";
            final String[] words = Screen.splitText(paragraphs[p].getBytes(), ' ');
            for (int w = 0; w < words.length; ++w) {
                final String longer = row.length() == 0 ? words[w] : row + ' ' + words[w];
                // A word wider than the box still gets a row of its own; only the row before it is
                // broken off.
                if (row.length() > 0 && font.stringWidth(longer) > width) {
                    wrapped.addElement(row);
                    row = words[w];
                } else {
                    row = longer;
                }
            }
            // Each paragraph ends its own row, so an empty paragraph gives an empty row.
            wrapped.addElement(row);
        }
        rows = new String[wrapped.size()];
        wrapped.copyInto(rows);
        reset();
    }

    public void reset() {
        offset = 0;
        timer = 0;
    }

    /** One tick of reading; true when the reader is done. */
    public boolean update() {
        final int page = lines * step();
        final int end = rows.length * step();
        switch (mode) {
            case 0:
                // 4100 is bits 12 and 2: up or key 2.
                if (Input.isKeyDown(4100)) {
                    offset = Math.max(0, offset - 2);
                } else if (Input.isKeyDown(8448)) {
                    offset = Math.max(0, Math.min(end - page, offset + 2));
                }
                return false;
            case 1:
                // 327712 is bits 18, 16 and 5: fire, the left soft key or key 5.
                if (Input.isKeyPressed(327712) || Input.isTapped()) {
                    if (offset + page >= end) {
                        return true;
                    }
                    // Pages always move by a full page, so the last page may show fewer rows.
                    offset += page;
                }
                // The wait counts only while the last page is shown, so a wait of -1 ends only on
                // select.
                return options[3] >= 0 && offset + page >= end && ++timer > options[3];
            default:
                // Holds the first page for 30 ticks, then scrolls a pixel a tick until all is gone.
                if (++timer > 30 && ++offset > end) {
                    reset();
                    return true;
                }
                return false;
        }
    }

    public void paint(final Graphics g, final int x, final int y) {
        final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // clipRect narrows the caller's clip, which is put back after drawing.
        g.clipRect(x, y, width, lines * step());
        g.setFont(font);
        for (int i = 0; i < rows.length; ++i) {
            final int top = y + i * step() - offset;
            // The shadow is drawn only when the top byte of its colour is set, one pixel down and
            // to the right.
            if ((options[1] & 0xFF000000) != 0) {
                g.setColor(options[1] & 0xFFFFFF);
                g.drawString(rows[i], x + 1, top + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(options[0] & 0xFFFFFF);
            g.drawString(rows[i], x, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }
}
