/*
 * Builds one small level from text rows, with "m" rows for tiles and "s" rows for sprites. The
 * tests place copies of prototype 0 in it and check the contact bits that World.move returns and
 * where the sprite ends up. Tile rows are 16 pixels apart, so the floor row 5 starts at y 80.
 * Positions go in as 8.8 fixed point but x and y read back in pixels. Collision queries, sprite
 * overlap, animation frames, hit boxes and camera clamping are also checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Moving against tiles, contact bits, boxes, animations and cameras, on a small map of the game's tiles. */
public class WorldTest {

    /**
     * Built once and shared by every test, so a test must undo any change it makes to it.
     */
    static World world;

    @BeforeClass
    public static void build() {
        Phone.start();
        world = new World();
        world.loadLevel(0);
        world.buildLevel(new String[] {
            "m ..........",
            "m .....-....",
            "m ..==......",
            "m ........L.",
            "m ..^.....#.",
            "m ##########",
            "s 2 0 1 4 0",
            "s 1 8 5 4 0" });
    }

    /**
     * Shifting by 8 turns pixels into 8.8 fixed point, so 16 << 8 moves 16 pixels in one move
     * call.
     */
    static Sprite at(final int x, final int y, final int vx, final int vy) {
        final Sprite s = world.prototypes[0].copy();
        s.setPosition(x << 8, y << 8);
        s.vx = vx;
        s.vy = vy;
        return s;
    }

    @Test
    public void solidTilesStopFallsAndWalks() {
        // Falling 16 from y 70 would reach 86, but the sprite stops on the floor top at 80 with
        // bit 0x02 set.
        Sprite s = at(24, 70, 0, 16 << 8);
        assertEquals(0x02, world.move(s, -1, false));
        assertEquals(80, s.y);
        assertEquals(0, s.vy);
        // The wall tile in column 8 starts at x 128, so the sprite's box reaches 6 pixels to the
        // right of x.
        s = at(120, 80, 8 << 8, 0);
        assertEquals(0x04, world.move(s, -1, false));
        assertEquals(122, s.x);
        s = at(24, 80, 3 << 8, 0);
        assertEquals(0, world.move(s, -1, false));
        assertEquals(27, s.x);
        // Far below the map, whatever falls stops.
        s = at(24, world.pixelHeight + 200, 0, 512);
        assertEquals(0x02, world.move(s, -1, false));
    }

    @Test
    public void oneWayFloorsHoldFromAboveOnly() {
        // The one-way floor in row 2 starts at y 32. Falling from 30 to 38 crosses it and lands at
        // 32 with bit 0x40, while rising from 50 passes to 42.
        Sprite s = at(40, 30, 0, 8 << 8);
        assertEquals(0x40, world.move(s, -1, false));
        assertEquals(32, s.y);
        s = at(40, 50, 0, -8 << 8);
        assertEquals(0, world.move(s, -1, false));
        assertEquals(42, s.y);
        // A pixel into it, a sprite drops through.
        s = at(40, 33, 0, 8 << 8);
        assertEquals(0, world.move(s, -1, false));
    }

    @Test
    public void barsAndLedgesCatchOnlySpritesThatHang() {
        // Without flags[0] set to 4096 the bar does not catch. With it set, move reports 0x20.
        Sprite s = at(88, 40, 0, 8 << 8);
        assertEquals(0, world.move(s, -1, false));
        s = at(88, 40, 0, 9 << 8);
        s.flags[0] = 4096;
        assertEquals(0x20, world.move(s, -1, false));
        assertEquals(24 + 24, s.y);
        s = at(121, 60, 0, 16 << 8);
        s.flags[0] = 4096;
        // The ledge in row 3 has its top at 48, and the caught sprite's y ends 24 below that.
        assertEquals(0x10, world.move(s, -1, false));
        assertEquals(48 + 24, s.y);
        // Facing left, the hand is on the other side, away from the ledge.
        s = at(121, 60, 0, 16 << 8);
        s.flags[0] = 4096;
        s.applyTransform(2);
        assertEquals(0, s.facing);
        assertEquals(0, world.move(s, -1, false) & 0x10);
    }

    @Test
    public void collisionsTestTileTypesAndSprites() {
        final Sprite s = at(40, 80, 0, 0);
        // Resting on the floor at y 80, the result is true with 8 as the third argument and false
        // with 1.
        assertTrue(world.collides(s, 0, 8, true));
        assertFalse(world.collides(s, 0, 1, true));
        s.moveBy(0, 256);
        assertTrue(world.collides(s, 1, 1, false));
        final Sprite guard = world.layers[1][0];
        final Sprite p = at(guard.x - 4, guard.y, 0, 0);
        // Placed 4 pixels left of the first sprite of layer 1, move reports sprite contact as 256.
        // Moving 20 pixels right clears the overlap.
        assertEquals(256, world.move(p, 1, true));
        assertTrue(World.overlaps(p, 0, guard, 0, true));
        p.moveBy(20 << 8, 0);
        assertFalse(World.overlaps(p, 0, guard, 0, true));
    }

    @Test
    public void animationsEndLoopAndKeepTheirBoxes() {
        final Sprite s = world.prototypes[0].copy();
        s.setAnimation(1);
        // Animation 1 ends on the fourth advance. Setting it again keeps frame 3 until animate
        // wraps it to 0.
        for (int i = 0; i < 3; ++i) {
            assertFalse(s.advanceAnimation());
        }
        assertTrue(s.advanceAnimation());
        s.setAnimation(1);
        assertEquals(3, s.animState[0][0]);
        s.animate();
        assertEquals(0, s.animState[0][0]);
        final int standing = s.boxes.getHeight(0);
        s.setAnimation(3);
        // Box 0 is shorter in animation 3 than in animation 1.
        assertTrue(s.boxes.getHeight(0) < standing);
        s.applyTransform(2);
        s.setAnimation(29);
        assertTrue(s.boxes.getLeft(5) < 0);
    }

    @Test
    public void camerasStayInsideTheMap() {
        world.createCamera();
        final Camera c = world.cameras[world.cameras.length - 1];
        c.setSize(64, 48);
        c.centerOn(0, 0);
        assertEquals(0, c.scrollX);
        c.centerOn(1000, 1000);
        assertEquals(world.pixelWidth - 64, c.scrollX);
        assertEquals(world.pixelHeight - 48, c.scrollY);
        c.setScroll(0, 0);
        // The target lies 40 pixels right of the 32-pixel half width, yet scroll moves only to 10.
        c.follow(32 + 40, 24);
        assertEquals(10, c.scrollX);
        // Removing the camera leaves the shared world with the cameras it had before.
        world.removeCamera();
    }
}
