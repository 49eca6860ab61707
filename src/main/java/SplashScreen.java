/*
 * Shows a sequence of logo images from logo.pak, each over a background colour read from the pak's
 * last resource as three RGB bytes per frame. update advances after 30 calls or a key press by
 * passing the next index to Input.select. After the last image it calls Screen.flush and switches
 * to phase 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Listener {

    private int currentFrame;
    private int lastIndex;
    private Image frameImage;
    private byte[] paletteData;
    private int color;
    private int timer;


    public SplashScreen() {

        currentFrame = 0;
        paletteData = null;
        timer = 0;
        Screen.progress = 0x42;
        Input.setPhase(-1);
        Screen.loadPak("/logo.pak");
        lastIndex = Screen.resources.length - 1;
        paletteData = Screen.loadBytes(lastIndex);
        refresh();
    }

    public final void setState(final int frame) {

        currentFrame = frame;
    }

    public final void refresh() {

        frameImage = Screen.loadImage(currentFrame);
        final int i = currentFrame * 3;
        // A frame past the end of the palette keeps the previous colour; frame 2 reads bytes 6 to
        // 8.
        if (paletteData.length > i) {
            color = 0xFF000000 | (paletteData[i] & 0xFF) << 16 | (paletteData[i + 1] & 0xFF) << 8 | (paletteData[i + 2] & 0xFF);
        }
        timer = 0;
    }

    public final void update() {

        if (timer >= 30 || Input.isKeyPressed(-1)) {
            // The last resource is the palette, so the images run from 0 to lastIndex - 1.
            if (currentFrame < lastIndex - 1) {
                Input.select(currentFrame + 1);
            } else {
                Screen.flush();
                Input.setPhase(-2);
                Input.switchTo(2);
            }
        }
        ++timer;
    }

    public final void paint(final Graphics g) {

        Input.fillBackground(g, color);
        Screen.drawRegion(g, this.frameImage, Screen.originX, Screen.originY, Screen.width, Screen.height, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void hideNotify() {
    }

    public final void showNotify() {
    }

}
