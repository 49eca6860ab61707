import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: the canvas, the loop that GameMIDlet runs, the screens by number (0 ends the
 * loop, 1 splash, 2 title menu, 6 game), the keys as bit masks, the ticks, and the saved records
 * and settings.
 */
public final class Input extends Canvas {

    public static Input instance;

    /** [0] sound level 0 to 3, [1] vibration 1 or 0; store 0. */
    public static byte[] settings = { 1, 1 };
    /** [0] the level to resume (negative: none), [1] score, [2] highest level reached; store 1. */
    private static byte[] records = { -1, 0, -1 };
    private static final String[] STORES = { "settings", "game" };

    private static Listener current;
    private static int next = -1;
    /** Negative while a screen that asked for the loading bar loads. */
    private static int phase;
    private static int ticks;

    /** Key bits for the key codes -1 to -7: up, down, left, right, fire, left soft, right soft. */
    private static final int[] KEY_BITS = { 12, 13, 14, 15, 18, 16, 17 };
    /** The keys of this frame, and the ones that the key events gather for the next. */
    private static int held, pressed, released, heldNext, pressedNext, releasedNext;
    private static boolean tapped, tappedNext;
    private static long delayUntil;

    /** Milliseconds a frame. */
    private static final int FRAME = 60;

    public Input() {
        instance = this;
        setFullScreenMode(true);
    }

    /** Run the screens until one switches to screen 0. */
    public void loop() {
        Display.getDisplay(Screen.midlet).setCurrent(this);
        Screen.width = Screen.viewWidth = getWidth();
        Screen.height = Screen.viewHeight = getHeight();
        Screen.lineHeight = Font.getDefaultFont().getHeight();
        loadRecords(0);
        loadRecords(1);
        switchTo(1);
        while (true) {
            final long start = System.currentTimeMillis();
            // The switch takes effect only at the start of a frame, so a screen that calls
            // switchTo in update still finishes that frame.
            if (next >= 0) {
                final int screen = next;
                next = -1;
                if (screen == 0) {
                    return;
                }
                // While the new screen is built, paint draws nothing. If its constructor set a
                // negative phase, paint draws the loading bar instead.
                current = null;
                final Listener shown = screen == 1 ? new SplashScreen() : screen == 2 ? (Listener) new MenuScreen() : new GameCanvas();
                // The swap takes the lock that paint holds, so paint sees either no screen or the
                // finished one.
                synchronized (this) {
                    current = shown;
                    phase = screen;
                }
            }
            // update runs under the same lock as paint, so a repaint never draws in the middle of
            // an update.
            synchronized (this) {
                readKeys();
                current.update();
                ++ticks;
            }
            repaint();
            serviceRepaints();
            // Sleep for whatever remains of the 60 ms frame. When the frame overran, sleep at
            // least 1 ms, so the loop still yields.
            final long rest = FRAME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop as if screen 0 had been chosen.
                return;
            }
        }
    }

    protected synchronized void paint(final Graphics g) {
        if (current != null) {
            current.paint(g);
        } else if (phase < 0) {
            fillBackground(g, 0xFF000000);
            // The bar is two thirds of the width, centred, at three quarters of the height. For
            // example, width 240 gives w 160 at x 40.
            final int w = Screen.width * 2 / 3, x = Screen.width - w >> 1, y = Screen.height * 3 / 4;
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, w, 6);
            // progress is capped at 100, so the fill never runs past the outline.
            g.fillRect(x, y, w * Math.min(Screen.progress, 100) / 100, 6);
        }
    }

    protected void hideNotify() {
        if (current != null) {
            current.hideNotify();
        }
    }

    protected void showNotify() {
        if (current != null) {
            current.showNotify();
        }
    }

    /*
     *  Screens
     */

    /** Show screen n from the next frame on. */
    public static void switchTo(final int n) {
        next = n;
    }

    /** Hand a state to the shown screen. */
    public static void select(final int state) {
        // This needs a shown screen, because current is null until the first switch is done.
        current.setState(state);
        current.refresh();
    }

    public static void setPhase(final int value) {
        phase = value;
    }

    /*
     *  Keys: bit n is key 'n', 12 up, 13 down, 14 left, 15 right, 16 left soft, 17 right soft, 18 fire.
     */

    private static int keyBit(final int code) {
        if (code >= '0' && code <= '9') {
            // Digit keys take bits 0 to 9.
            return 1 << code - '0';
        }
        // Codes -1 to -7 index KEY_BITS. Any other code gives no bit and is ignored.
        return code < 0 && code >= -KEY_BITS.length ? 1 << KEY_BITS[-code - 1] : 0;
    }

    protected void keyPressed(final int code) {
        // Key events arrive on another thread. KEY_BITS serves as the lock that readKeys and
        // resetKeys also take.
        synchronized (KEY_BITS) {
            heldNext |= keyBit(code);
            pressedNext |= keyBit(code);
        }
    }

    protected void keyReleased(final int code) {
        synchronized (KEY_BITS) {
            heldNext &= ~keyBit(code);
            releasedNext |= keyBit(code);
        }
    }

    protected void pointerPressed(final int x, final int y) {
        tappedNext = true;
    }

    /** Take the keys gathered since the last frame; none while the input delay runs. */
    private static void readKeys() {
        synchronized (KEY_BITS) {
            pressed = pressedNext;
            released = releasedNext;
            // A key pressed and released within one frame still counts as held for that frame.
            held = heldNext | pressed;
            tapped = tappedNext;
            // Held keys carry over to the next frame, while presses, releases and taps are
            // reported once.
            pressedNext = releasedNext = 0;
            tappedNext = false;
        }
        // Keys are taken first and then dropped, so input during the delay is lost rather than
        // saved for later.
        if (System.currentTimeMillis() < delayUntil) {
            consumeInput();
        }
    }

    /** Pressed this frame; -1 asks for any key. */
    public static boolean isKeyPressed(final int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isKeyDown(final int mask) {
        return (held & mask) != 0;
    }

    public static boolean isKeyReleased(final int mask) {
        return (released & mask) != 0;
    }

    public static boolean isTapped() {
        return tapped;
    }

    /** Forget every key, held ones included. */
    public static void resetKeys() {
        synchronized (KEY_BITS) {
            heldNext = pressedNext = releasedNext = 0;
            tappedNext = false;
        }
        consumeInput();
    }

    /** Nothing else reads this frame's keys. */
    public static void consumeInput() {
        // This leaves the gathered keys alone, so keys still held come back next frame. resetKeys
        // clears those too.
        held = pressed = released = 0;
        tapped = false;
    }

    /** Keep only the keys of the mask among this frame's presses. */
    public static void setSoftKeys(final int mask) {
        // Only this frame's presses are filtered; held and released keys stay as they are.
        pressed &= mask;
    }

    /** Ignore the keys for this many milliseconds. */
    public static void setInputDelay(final int milliseconds) {
        delayUntil = System.currentTimeMillis() + milliseconds;
    }

    public static int getTicks() {
        return ticks;
    }

    /** Start counting the ticks again from value. */
    public static void restart(final int value) {
        ticks = value;
    }

    public static void fillBackground(final Graphics g, final int colour) {
        g.setColor(colour & 0xFFFFFF);
        g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
    }

    /*
     *  Saved data
     */

    public static byte getRecord(final int index) {
        return records[index];
    }

    public static void setRecord(final int index, final int value) {
        // The value is cut to a byte, so 200 is stored as -56.
        records[index] = (byte) value;
    }

    /** Read a store over the values in memory; a store never saved leaves them as they are. */
    public static void loadRecords(final int store) {
        // store must be 0 (settings) or 1 (records). It picks both the array and the store name.
        final byte[] values = store == 0 ? settings : records;
        try {
            final RecordStore rs = RecordStore.openRecordStore(STORES[store], false);
            final byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            // A shorter saved record overwrites only the start of the array, and the rest keeps
            // its defaults. Extra saved bytes are ignored.
            System.arraycopy(data, 0, values, 0, Math.min(data.length, values.length));
        } catch (Exception e) {
            // Nothing saved yet.
        }
    }

    public static void saveRecords(final int store) {
        final byte[] values = store == 0 ? settings : records;
        try {
            final RecordStore rs = RecordStore.openRecordStore(STORES[store], true);
            // The values always live in record 1: it is added to an empty store and replaced after
            // that.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(values, 0, values.length);
            } else {
                rs.setRecord(1, values, 0, values.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // A full or broken store keeps the values in memory only.
        }
    }

    /** Forget the saved game, so that the new game's values in memory are the ones loaded. */
    public static void reset() {
        try {
            RecordStore.deleteRecordStore(STORES[1]);
        } catch (Exception e) {
            // Nothing was saved.
        }
    }
}
