/*
 * Plays the pause, in-game menu and game-over screens over level 0. The tests run in name order,
 * and each one starts from the state the previous one left: a_ starts the emulator and a new game,
 * and the later tests expect level 0 to be shown with a player. Keys go in between frames through
 * Phone. item reads the menu cell under the cursor, so the asserts compare item codes, not
 * positions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause, the in-game menu and game over, over level 0 in the headless emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelMenuTest {

    static int item() {
        final MenuScreen m = Phone.game().listener;
        return ((byte[][]) Phone.get(m, "map"))[m.row][m.col];
    }

    static void startLevel() {
        // Waits for the canvas and its player, then lets ten more frames run before any key is
        // sent.
        Phone.until(() -> Phone.shown() instanceof GameCanvas && Phone.player() != null, 100);
        Phone.frames(10);
    }

    @Test
    public void a_theRightSoftKeyPausesAndResumes() {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.shown() instanceof GameCanvas, 100);
        Phone.frames(5);
        Phone.press('0');
        startLevel();
        Phone.press(Phone.RIGHT_SOFT);
        // While paused, five frames of RIGHT leave the player's x where it was.
        assertTrue(Screen.paused);
        final int x = Phone.player().x;
        Phone.hold(Phone.RIGHT, 5);
        assertEquals(x, Phone.player().x);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Screen.paused);
        // The emulator pausing the MIDlet pauses the level; a tap resumes it.
        ((GameMIDlet) Screen.midlet).pauseApp();
        Phone.hold(Phone.RIGHT, 5);
        assertEquals(x, Phone.player().x);
        Phone.tap();
        assertFalse(Screen.paused);
    }

    @Test
    public void b_theMenuResumesWhereThePlayWas() {
        final int x = Phone.player().x;
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key opens the menu, phase 1, with the cursor on 14. Holding RIGHT for
        // three frames moves it only one step, to 16.
        assertEquals(1, Phone.number("phase"));
        assertEquals(14, item());
        Phone.hold(Phone.RIGHT, 3);
        assertEquals(16, item());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.number("phase"));
        Phone.press(Phone.LEFT_SOFT);
        // Reopened on 14, fire returns to play, and the player is where the menu found him.
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.number("phase"));
        assertEquals(x, Phone.player().x);
    }

    @Test
    public void c_instructionsAndSettingsWorkInsideTheMenu() {
        Phone.press(Phone.LEFT_SOFT);
        // From 14 the row runs 16, 15, 5, 3, so four steps reach item 3.
        for (int i = 0; i < 4; ++i) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(3, item());
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.game().listener.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.game().listener.state);
        // One step back lands on 5, whose fire moves the cursor to row 2.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.game().listener.row);
        final byte vibration = Input.settings[1];
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // The toggle flips settings[1], so this check holds only while the value is 0 or 1.
        assertEquals(1 - vibration, Input.settings[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.number("phase"));
    }

    @Test
    public void d_restartReloadsTheSavedLevel() {
        synchronized (Input.instance) {
            // The position is set under the lock so that no frame runs halfway through the move.
            Phone.player().setPosition(300 << 8, 176 << 8);
        }
        Phone.press(Phone.LEFT_SOFT);
        // One step right from 14 is 16, and its fire reloads the level with the player back at 24.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        startLevel();
        assertEquals(24, Phone.player().x);
        assertEquals(0, Phone.number("pendingLevel"));
    }

    @Test
    public void e_losingAllHealthIsGameOverAndTheLeftSoftKeyPlaysAgain() {
        // One point of health left, then a walk right into the spot at 292, which costs one
        // health, ends the game in phase 2.
        Phone.set(Phone.game(), "health", (byte) 1);
        synchronized (Input.instance) {
            Phone.player().setPosition(292 << 8, 176 << 8);
        }
        Phone.hold(Phone.RIGHT, 3);
        Phone.until(() -> Phone.number("phase") == 2, 100);
        assertEquals(1, Phone.number("slideState"));
        Phone.press(Phone.LEFT_SOFT);
        startLevel();
        assertEquals(20, Phone.number("health"));
        assertEquals(24, Phone.player().x);
    }

    @Test
    public void f_fallingBelowTheMapIsGameOverAndTheRightSoftKeyLeaves() {
        synchronized (Input.instance) {
            // The player is dropped below the map, and game over comes without any key. This is
            // the last test, so leaving to the title affects no later test.
            Phone.player().setPosition(100 << 8, 260 << 8);
        }
        Phone.until(() -> Phone.number("phase") == 2, 100);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until(() -> Phone.shown() instanceof MenuScreen, 100);
    }
}
