/*
 * Checks the engine's shared services in the running game: resource paks and text splitting in
 * Screen, key masks, input delay and saved records in Input, the menu rows that MenuScreen builds,
 * and the wrapping text box Menu. One emulator is started for the whole class. Tests that change
 * input or menu state hold the Input.instance lock, which keeps the loop from running a frame in
 * the middle of a check. Private fields and methods are reached through reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Paks, texts, keys, records, menu rows and the text box, with the game idle on its title menu. */
public class EngineTest {

    @BeforeClass
    public static void start() {
        // Phone.start returns only once the title MenuScreen is shown, so every test begins from
        // that idle menu.
        Phone.start();
    }

    @Test
    public void paksReadEntriesAndTextsSplit() {
        assertEquals(6, Screen.readResource("/logo.pak", 2).length);
        // loadPak replaces Screen.resources with the pak's entries, three here.
        Screen.loadPak("/scripts.pak");
        assertEquals(3, Screen.resources.length);
        Screen.flush();
        // An empty piece between two separators is kept, and a space does not split, so "a\n\nb c"
        // gives three strings.
        assertArrayEquals(new String[] { "a", "", "b c" }, Screen.splitText("a\n\nb c".getBytes(), '\n'));
    }

    /** Hold the loop between two frames, press and release keys, and read them as the next frame will. */
    static void frame(final int[] pressed, final int[] released) throws Exception {
        for (final int code : pressed) {
            // Key events only record the change; the private readKeys turns them into the pressed,
            // down and released states that the asserts read.
            Input.instance.keyPressed(code);
        }
        for (final int code : released) {
            Input.instance.keyReleased(code);
        }
        final Method read = Input.class.getDeclaredMethod("readKeys");
        read.setAccessible(true);
        read.invoke(null);
    }

    @Test
    public void keysMapToTheMasksTheGameReads() throws Exception {
        // While this lock is held the loop cannot call readKeys itself, so each call to frame is
        // exactly one key read.
        synchronized (Input.instance) {
            frame(new int[] { '5' }, new int[0]);
            assertTrue(Input.isKeyPressed(262176) && Input.isKeyPressed(327712) && Input.isKeyPressed(-1));
            assertFalse(Input.isKeyPressed(65536));
            frame(new int[] { Phone.LEFT_SOFT, Phone.UP }, new int[0]);
            assertTrue(Input.isKeyPressed(327712) && Input.isKeyPressed(100667406) && Input.isKeyPressed(4100));
            // A key pressed in an earlier read and not released stays down in later reads.
            assertTrue(Input.isKeyDown(262176));
            frame(new int[0], new int[] { '5' });
            // Released shows for one read after the release, and with nothing newly pressed the
            // all-ones mask -1 is no longer pressed.
            assertTrue(Input.isKeyReleased(262176) && !Input.isKeyDown(262176) && !Input.isKeyPressed(-1));
            frame(new int[] { Phone.LEFT, '6', '0' }, new int[0]);
            assertTrue(Input.isKeyDown(33570834) && Input.isKeyPressed(32832) && Input.isKeyPressed(1));
            // With a delay of 1000 the next read reports no key at all. Putting it back to 0 lets
            // later tests read keys.
            Input.setInputDelay(1000);
            frame(new int[] { '8' }, new int[0]);
            assertFalse(Input.isKeyPressed(-1) || Input.isKeyDown(-1));
            Input.setInputDelay(0);
            // Keys 6, 0 and 8 were never released; after resetKeys and one read, nothing is down.
            Input.resetKeys();
            frame(new int[0], new int[0]);
            assertFalse(Input.isKeyDown(-1));
        }
    }

    @Test
    public void recordsSurviveInTheStoreUntilANewGameResetsIt() {
        Input.setRecord(0, 1);
        Input.setRecord(2, 1);
        // The save copies records 0 and 2 to store 1, so loading it brings back 1 after the -2
        // written in memory.
        Input.saveRecords(1);
        Input.setRecord(0, -2);
        Input.loadRecords(1);
        assertEquals(1, Input.getRecord(0));
        // reset clears the store, so the next load leaves the value in memory as it is.
        Input.reset();
        Input.setRecord(0, -2);
        Input.loadRecords(1);
        assertEquals(-2, Input.getRecord(0));
    }

    @Test
    public void menuRowsFollowTheSavedGame() {
        synchronized (Input.instance) {
            Input.setRecord(0, -1);
            byte[][] map = (byte[][]) Phone.get(new MenuScreen(), "map");
            assertArrayEquals(new byte[] { 1, 5, 3, 4, 13 }, map[1]);
            // With record 0 at -1, row 3 is null. With 0, row 1 gains item 2 at its front and row
            // 3 fills.
            assertEquals(null, map[3]);
            Input.setRecord(0, 0);
            Input.setRecord(2, 2);
            map = (byte[][]) Phone.get(new MenuScreen(), "map");
            assertArrayEquals(new byte[] { 2, 1, 5, 3, 4, 13 }, map[1]);
            assertArrayEquals(new byte[] { 19, 12, 17, 18 }, map[3]);
            // The false constructor gives a different row 1 and no row 0.
            map = (byte[][]) Phone.get(new MenuScreen(false), "map");
            assertArrayEquals(new byte[] { 14, 16, 15, 5, 3, 4, 13 }, map[1]);
            assertEquals(null, map[0]);
        }
    }

    @Test
    public void theTextBoxWrapsAndReportsTheEnd() throws Exception {
        final Menu box = new Menu(2, 60, 40, -1, 0, 0, 0);
        box.setText("one two three four five six\nseven");
        final int rows = ((String[]) Phone.get(box, "rows")).length;
        assertTrue(rows >= 4);
        int updates = 0;
        synchronized (Input.instance) {
            // update returns true once the text has ended; the loop counts the false returns.
            // With, say, four rows of 10 pixels, that is 30 + 40 = 70 updates.
            while (!box.update()) {
                ++updates;
            }
        }
        // It holds the first page for 30 ticks, then scrolls every line out, a pixel a tick.
        assertEquals(30 + rows * Screen.lineHeight, updates);
        final Menu dialog = new Menu(1, 60, 40, -1, 0, 0, 2);
        dialog.setText("short");
        synchronized (Input.instance) {
            // An empty key read first keeps a key state left by an earlier test from reaching the
            // dialog, which then ends on its third update.
            frame(new int[0], new int[0]);
            assertFalse(dialog.update() || dialog.update());
            assertTrue(dialog.update());
        }
    }
}
