/*
 * Drives the game in a headless emulator from launch through the splash screen and title menu.
 * JUnit runs the methods in name order, and each test starts from the screen the previous one
 * left. The two helpers read the menu Phone reports as shown and the item id under its cursor,
 * taken from its "map" grid by field name. Keys go in through Phone, and the tests check menu rows
 * and states, the Input.settings array and saved records. The last test ends the midlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The splash screen and the title menu, played in the headless emulator from its start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    /**
     * Casts whatever screen is shown, so it is only valid once the menu is up; during the splash
     * it would throw ClassCastException.
     */
    static MenuScreen menu() {
        return (MenuScreen) Phone.shown();
    }

    static int item(final MenuScreen m) {
        // The grid is indexed by row, then column, so this is the id of the highlighted entry.
        return ((byte[][]) Phone.get(m, "map"))[m.row][m.col];
    }

    @Test
    public void a_startShowsEachLogoFrameThenTheTitleMenu() {
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
        // Each wait polls up to the given number of tries and lets the test go on once the
        // condition holds.
        Phone.until(() -> Phone.shown() instanceof SplashScreen, 200);
        final Object splash = Phone.shown();
        assertEquals(0, Phone.get(splash, "currentFrame"));
        // Each frame shows for 30 updates.
        Phone.until(() -> (Integer) Phone.get(splash, "currentFrame") == 1, 40);
        Phone.press('7');
        Phone.until(() -> Phone.shown() instanceof MenuScreen, 100);
        // Loading progress stands at 80 when the menu first appears, with the cursor on row 0.
        assertEquals(80, Screen.progress);
        assertEquals(0, menu().row);
    }

    @Test
    public void b_rowsWrapAndBackReturnsToTheItemThatOpenedTheRow() {
        // FIRE on row 0 opens row 1 at its first entry, item 1.
        Phone.press(Phone.FIRE);
        assertEquals(1, menu().row);
        assertEquals(1, item(menu()));
        // LEFT from the first column wraps to the last entry, item 13, which the exit test
        // presses.
        Phone.press(Phone.LEFT);
        assertEquals(13, item(menu()));
        // The first RIGHT wraps back to item 1 and the second moves on to item 5.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(5, item(menu()));
        Phone.press(Phone.FIRE);
        assertEquals(2, menu().row);
        // The right soft key closes row 2 and puts the cursor back on item 5, which opened it.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, menu().row);
        assertEquals(5, item(menu()));
    }

    @Test
    public void c_instructionsAndAboutAreTextPagesThatScroll() {
        // Item 5 is followed by the instructions page, state 1. The next entry is the about page,
        // state 2.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(1, menu().state);
        // Fetched once because the about page scrolls the same text box.
        final Menu text = (Menu) Phone.get(menu(), "textBox");
        Phone.hold(Phone.DOWN, 5);
        assertTrue((Integer) Phone.get(text, "offset") > 0);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, menu().state);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(2, menu().state);
        // With no key held, the about page scrolls on its own over 40 frames, and a tap closes it.
        Phone.frames(40);
        assertTrue((Integer) Phone.get(text, "offset") > 0);
        Phone.tap();
        assertEquals(0, menu().state);
    }

    @Test
    public void d_settingsCycleAndAreSavedOnLeavingTheRow() {
        // Two LEFTs go back from the about entry to item 5, and FIRE opens the settings row again.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        final byte level = Input.settings[0];
        // Setting 0 runs from 0 to 3 and shows as items 6 to 9. FIRE steps it modulo 4, so 3
        // becomes 0.
        assertEquals(6 + level, item(menu()));
        Phone.press(Phone.FIRE);
        assertEquals((level + 1) % 4, Input.settings[0]);
        assertEquals(6 + Input.settings[0], item(menu()));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // The second setting shows as 10 plus its value.
        assertEquals(10 + Input.settings[1], item(menu()));
        final byte[] chosen = (byte[]) Input.settings.clone();
        Phone.press(Phone.RIGHT_SOFT);
        // The value is overwritten after leaving the row, so the equality can only hold if
        // loadRecords restores what was saved.
        Input.settings[0] = 9;
        Input.loadRecords(0);
        assertArrayEquals(chosen, Input.settings);
    }

    @Test
    public void e_continueIsShownOnlyWithASavedGameAndOpensTheLevelRow() {
        // With no saved game, row 1 holds no item 2.
        for (final byte shown : ((byte[][]) Phone.get(menu(), "map"))[1]) {
            assertFalse(shown == 2);
        }
        // Records are written, then the screen switch rebuilds the menu from them, and the test
        // waits for row 0.
        Input.setRecord(0, 1);
        Input.setRecord(2, 1);
        Input.switchTo(2);
        Phone.until(() -> Phone.shown() instanceof MenuScreen && menu().row == 0, 100);
        Phone.press(Phone.FIRE);
        // Continue, item 2, is now the first entry of row 1, and FIRE on it opens level row 3.
        assertEquals(2, item(menu()));
        Phone.press(Phone.FIRE);
        assertEquals(3, menu().row);
        assertArrayEquals(new byte[] { 18, 12, 17 }, ((byte[][]) Phone.get(menu(), "map"))[3]);
        // Going back lands on continue again.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, item(menu()));
    }

    @Test
    public void z_exitEndsTheMidlet() {
        Phone.press(Phone.LEFT);
        assertEquals(13, item(menu()));
        // The key goes straight to Input's handler. Success means that within 50 tries no thread
        // stack still shows Input.loop.
        Input.instance.keyPressed(Phone.FIRE);
        // The loop that GameMIDlet runs returns.
        Phone.until(() -> !java.util.Arrays.deepToString(Thread.getAllStackTraces().values().toArray()).contains("Input.loop"), 50);
    }
}
