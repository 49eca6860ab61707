import javax.microedition.lcdui.Graphics;

/**
 * The screen that Input shows: it is updated once a frame and painted after each update.
 */
public interface Listener {

    /** Set the screen's state; Input.select hands it on, followed by refresh. */
    void setState(int state);

    /** Rebuild whatever depends on the state. */
    void refresh();

    void update();

    void paint(Graphics g);

    /**
     * Forwarded from the canvas, and only while a screen is shown, not while one loads.
     */
    void hideNotify();

    void showNotify();
}
