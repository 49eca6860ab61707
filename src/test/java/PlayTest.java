import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game played through its two levels in the headless emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static World world() {
        return (World) Phone.get(Phone.game(), "world");
    }

    static String dump() {
        final Sprite p = Phone.player();
        return p == null ? "none" : "x " + p.x + " y " + p.y + " state " + p.state + " stage " + Phone.number("stage") + " health " + Phone.number("health") + " score " + Phone.number("score");
    }

    /**
     * A failing wait carries the player's position, state, stage, health and score.
     */
    static void until(final java.util.function.BooleanSupplier condition, final int most) {
        try {
            Phone.until(condition, most);
        } catch (AssertionError e) {
            throw new AssertionError(dump(), e);
        }
    }

    /** Put a sprite somewhere between two frames, and let the camera catch up. */
    static void place(final Sprite s, final int x, final int y) {
        // Under the lock, the loop cannot move the sprite between the new position and the halt.
        synchronized (Input.instance) {
            s.setPosition(x << 8, y << 8);
            s.halt();
        }
        // 25 frames for the camera. A sign opened where the player lands is then read through.
        Phone.frames(25);
        closeSign();
    }

    /** Read a sign to its end, and wait for the strike that the last release of fire makes. */
    static void closeSign() {
        // Stage 7 is an open sign, and each fire press moves it on until it closes.
        if (Phone.number("stage") == 7) {
            while (Phone.number("stage") == 7) {
                Phone.press(Phone.FIRE);
            }
            Phone.frames(12);
        }
    }

    @Test
    public void a_newGameScrollsTheStoryThenStartsLevelZeroAndSavesIt() {
        // Tests run in name order, each going on from the level and saves the one before left.
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.shown() instanceof GameCanvas, 100);
        // Stage 3 scrolls the story. The player appears only after it, within 600 frames.
        assertEquals(3, Phone.number("stage"));
        until(() -> Phone.player() != null, 600);
        assertEquals(0, Phone.number("pendingLevel"));
        // Setting 5 and then loading gives back 0, so level 0 was written to the store, not only
        // held in memory.
        Input.setRecord(0, 5);
        Input.loadRecords(1);
        assertEquals(0, Input.getRecord(0));
    }

    @Test
    public void b_walkJumpAndPickCoinsWhileTheCameraFollows() {
        Phone.hold(Phone.RIGHT, 6);
        // The first sign opens between the sliding bars.
        until(() -> Phone.number("slideState") == 1, 40);
        assertEquals(7, Phone.number("stage"));
        closeSign();
        final int score = Phone.number("score");
        final int x = Phone.player().x;
        Phone.hold(Phone.RIGHT, 24);
        // 24 frames right moves over 60 pixels and picks up coins worth 2.
        assertTrue(dump(), Phone.player().x > x + 60);
        assertEquals(score + 2, Phone.number("score"));
        assertTrue(world().cameras[0].scrollX > 0);
        final int y = Phone.player().y;
        Phone.press(Phone.UP);
        assertTrue(dump(), Phone.player().y < y - 10);
        until(() -> Phone.player().y == y, 30);
        // '0' refills health from 5 to 20 for one point: score + 2 before, score + 1 after.
        Phone.set(Phone.game(), "health", (byte) 5);
        Phone.press('0');
        assertEquals(20, Phone.number("health"));
        assertEquals(score + 1, Phone.number("score"));
    }

    @Test
    public void c_crouchRollDropClimbAndHang() {
        // y 176 is the ground the player stands on across these tests.
        place(Phone.player(), 90, 176);
        Phone.press(Phone.DOWN);
        assertEquals(dump(), 4, Phone.player().state);
        Phone.hold(Phone.RIGHT, 3);
        assertEquals(dump(), 29, Phone.player().state);
        // Down twice on the thin floor drops through it.
        place(Phone.player(), 264, 144);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // The thin floor at y 144 is 32 pixels above the ground.
        until(() -> Phone.player().y == 176, 20);
        // Fire at a wall climbs it, and at its top the hand catches the ledge.
        place(Phone.player(), 442, 176);
        Phone.press(Phone.FIRE);
        assertEquals(dump(), 9, Phone.player().state);
        // State 7 is the hang at the top. Up then stands on the ledge at y 128 in state 1.
        until(() -> Phone.player().state == 7, 30);
        Phone.press(Phone.UP);
        until(() -> Phone.player().y == 128 && Phone.player().state == 1, 20);
        // Fire while climbing kicks off the wall the other way.
        place(Phone.player(), 442, 176);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(dump(), 11, Phone.player().state);
        until(() -> Phone.player().x < 430, 10);
        // A jump under a bar catches it on the way down; right moves along, up climbs on.
        place(Phone.player(), 620, 176);
        Phone.press(Phone.UP);
        // State 5 is the hang from the bar.
        until(() -> Phone.player().state == 5, 20);
        Phone.hold(Phone.RIGHT, 2);
        assertEquals(dump(), 6, Phone.player().state);
        Phone.press(Phone.UP);
        until(() -> Phone.player().y == 120 && Phone.player().state == 1, 20);
    }

    @Test
    public void d_hideInABushAndGetHurtBySpikes() {
        place(Phone.player(), 760, 176);
        Phone.press(Phone.UP);
        // Hidden in the bush in state 24 at depth 0. Down comes back out to state 1.
        assertEquals(dump(), 24, Phone.player().state);
        assertEquals(0, Phone.player().depth);
        Phone.press(Phone.DOWN);
        assertEquals(dump(), 1, Phone.player().state);
        place(Phone.player(), 292, 176);
        Phone.hold(Phone.RIGHT, 3);
        // The spikes by x 292 cost one health of 20.
        assertEquals(19, Phone.number("health"));
        until(() -> Phone.number("barValue") < 60, 20);
    }

    @Test
    public void e_fireBehindAnUnawareGuardFinishesHim() {
        final Sprite guard = world().getActors(0)[0];
        // Out of his sight, he looks around; once he looks away, creep up behind him.
        place(Phone.player(), guard.x - 150, 176);
        // The wait ends once facing turns 2, which this test takes as looking away.
        until(() -> guard.facing == 2, 100);
        synchronized (Input.instance) {
            // The shift binds after the minus, so this is (guard.x - 12) << 8, 12 pixels behind
            // him.
            Phone.player().setPosition(guard.x - 12 << 8, 176 << 8);
        }
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.number("stage"));
        assertEquals(15, Phone.number("pendingMove"));
        // State 10 is the finished guard, as the kill in g also ends in state 10.
        until(() -> guard.state == 10, 200);
    }

    @Test
    public void f_theDoorLoadsTheNextLevelSavedAndUnlocked() {
        place(Phone.player(), 940, 176);
        Phone.hold(Phone.RIGHT, 3);
        until(() -> Phone.number("pendingLevel") == 1 && Phone.player() != null, 20);
        Input.loadRecords(1);
        // Records 0 and 2 both hold 1: level 1 is saved and unlocked.
        assertEquals(1, Input.getRecord(0));
        assertEquals(1, Input.getRecord(2));
    }

    /**
     * Up to 60 rounds of presses below, so the test is capped at a minute.
     */
    @Test(timeout = 60000)
    public void g_guardsNoticeAttackAndDieOfEnoughHits() throws Exception {
        final Sprite chaser = world().getActors(0)[0];
        synchronized (Input.instance) {
            // 70 pixels to one side, chosen by his facing, so he notices the player.
            Phone.player().setPosition(chaser.x + (chaser.facing == 2 ? 70 : -70) << 8, 176 << 8);
        }
        until(() -> Phone.game().alert == 2 && chaser.state == 3, 200);
        assertEquals(2, world().prototypes[5].animState[0][0]);
        // Facing him, a strike that meets his blow knocks him back.
        until(() -> chaser.state == 3 && chaser.stateTime == 7, 100);
        final int x = chaser.x;
        Phone.press(Phone.FIRE);
        until(() -> chaser.state == 4, 20);
        until(() -> chaser.state != 4, 20);
        // The product is negative when he ends on the far side of his old x from the player,
        // knocked back.
        assertTrue(dump(), (chaser.x - x) * (Phone.player().x - x) < 0);
        // Turned away, the player cannot parry.
        Phone.press(chaser.x > Phone.player().x ? Phone.LEFT : Phone.RIGHT);
        until(() -> Phone.number("health") < 20, 100);
        // One hit short of the end, and no more parries: the next strikes that land kill him.
        synchronized (Input.instance) {
            // Both are written under the lock, so the loop sees them on the same frame.
            chaser.vars[0] = -9;
            Phone.set(Phone.game(), "blockChance", (byte) -1);
        }
        for (int i = 0; i < 60 && chaser.state != 10; ++i) {
            // Each round turns toward him and then strikes, for at most 60 rounds.
            Phone.press(chaser.x > Phone.player().x ? Phone.RIGHT : Phone.LEFT);
            Phone.press(Phone.FIRE);
        }
        assertEquals(10, chaser.state);
        // A piece dropped by a guard who falls against a wall, right in front of the player.
        final java.lang.reflect.Method burst = GameCanvas.class.getDeclaredMethod("spawnBurst", int.class, int.class, int.class, int.class);
        burst.setAccessible(true);
        synchronized (Input.instance) {
            final int pieces = world().layers[5].length;
            Phone.player().setPosition(291 << 8, 176 << 8);
            burst.invoke(Phone.game(), 1, 1, 299 << 8, 166 << 8);
            // The new piece is appended to layers[5].
            assertEquals(pieces + 1, world().layers[5].length);
            assertFalse(world().collides(world().layers[5][pieces], 0, 1, false));
        }
    }

    @Test
    public void h_theShooterShootsInAnArc() {
        final Sprite shooter = world().getActors(0)[1];
        synchronized (Input.instance) {
            Phone.player().setPosition(shooter.x - 80 << 8, 176 << 8);
            // Full health, so the shot's hit shows as a drop below 20.
            Phone.set(Phone.game(), "health", (byte) 20);
        }
        // Facing him, so that the camera looks his way.
        until(() -> Phone.player().state == 1, 40);
        Phone.press(Phone.RIGHT);
        // Wait for no shot in flight, then for a new one, so shot 0 is seen from the start of its
        // flight.
        until(() -> world().layers[3].length == 0, 100);
        until(() -> world().layers[3].length > 0, 300);
        final Sprite shot = world().layers[3][0];
        // Negative vy rises first. It later turns positive, which makes the arc.
        assertTrue(shot.vy < 0);
        until(() -> shot.vy > 0, 20);
        until(() -> Phone.number("health") < 20, 40);
    }

    @Test
    public void i_continueListsTheLevelsReachedAndStartsTheChosenOne() {
        // Back to the title. Two fires reach row 3, which lists the levels reached.
        Input.switchTo(2);
        Phone.until(() -> Phone.shown() instanceof MenuScreen, 100);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(3, ((MenuScreen) Phone.shown()).row);
        Phone.press(Phone.FIRE);
        Phone.until(() -> Phone.shown() instanceof GameCanvas && Phone.player() != null, 100);
        // The chosen level is 1, the one saved in f.
        assertEquals(1, Phone.number("pendingLevel"));
    }

    @Test
    public void j_theLastDoorShowsTheEndingThenTheTitle() {
        // The last door of level 1 lies right of 890.
        place(Phone.player(), 890, 176);
        Phone.hold(Phone.RIGHT, 4);
        until(() -> Phone.number("stage") == 3, 20);
        // Finishing sets record 0 back to 0 while the ending shows in stage 3. The title follows.
        assertEquals(0, Input.getRecord(0));
        Phone.until(() -> Phone.shown() instanceof MenuScreen, 600);
    }
}
