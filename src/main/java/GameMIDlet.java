/*
 * Registers itself with Screen, creates the Input and runs its loop on a new thread; when the loop
 * returns, run destroys the MIDlet. Pausing only sets Screen.paused.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    public Input game;

    public GameMIDlet() {
        Screen.midlet = this;
        game = new Input();
        (new Thread(this)).start();
    }

    public void startApp() {
    }

    public void pauseApp() {
        Screen.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     *  Run the world
     */
    public void run() {
        game.loop();
        destroyApp(true);
    }

}
