/*
 * Checks MathUtil's 8.8 fixed point, where n is held as n × 256, together with the range of atan2,
 * the sign of the cross product, and the box and shape transforms in Screen, ShapeSet and Sprite.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 8.8 fixed point, the angles the guards see by, and the box transforms. */
public class MathUtilTest {

    @Test
    public void fixedPointKeepsEightFractionalBits() {
        // 2 and 500 thousandths make 2.5, and 2.5 × 256 = 640.
        assertEquals(640, MathUtil.toFixedDecimal(2, 500));
        // -513 / 256 is about -2.004, and toInt gives -3, so it rounds down as a shift right by 8
        // does.
        assertEquals(-3, MathUtil.toInt(-513));
        assertEquals(MathUtil.toFixed(6), MathUtil.multiply(MathUtil.toFixed(2), MathUtil.toFixed(3)));
        assertEquals(MathUtil.toFixed(7), MathUtil.divide(MathUtil.toFixed(28), MathUtil.toFixed(4)));
        // Angles are degrees in 8.8 as well, and the result 256 is 1.0.
        assertEquals(256, MathUtil.sin(90 << 8));
        assertEquals(-256, MathUtil.cos(180 << 8));
    }

    @Test
    public void atan2CoversBothFacingsWithoutAWrap() {
        // A little below the eye, ahead to the right and ahead to the left.
        final int right = MathUtil.atan2(-20 << 8, 80 << 8) >> 8;
        final int left = MathUtil.atan2(-20 << 8, -80 << 8) >> 8;
        assertTrue(right >= -15 && right <= -13);
        // atan2 takes y first. Straight ahead on the left comes out near 194, not -166.
        assertTrue(left >= 193 && left <= 195);
        assertEquals(90, MathUtil.atan2(5, 0) >> 8);
        assertEquals(-90, MathUtil.atan2(-5, 0) >> 8);
    }

    @Test
    public void crossProductSignTellsTheSide() {
        final int[] along = MathUtil.vector(0, 0, 10, 0);
        assertTrue(MathUtil.cross(along, MathUtil.vector(0, 0, 5, 5)) > 0);
        assertTrue(MathUtil.cross(along, MathUtil.vector(0, 0, 5, -5)) < 0);
    }

    @Test
    public void boxesTransformAboutThePivot() {
        // Mirror 2 flips x about the pivot: -(6 + 4) = -10. Mirror 1 flips y: -(-24 + 10) = 14.
        // Transform 5 does that and also swaps the axes and the sizes.
        assertArrayEquals(new int[] { -10, -24, 4, 10 }, Screen.transformBox(6, -24, 4, 10, 0, 0, 2));
        assertArrayEquals(new int[] { 6, 14, 4, 10 }, Screen.transformBox(6, -24, 4, 10, 0, 0, 1));
        assertArrayEquals(new int[] { 14, 6, 10, 4 }, Screen.transformBox(6, -24, 4, 10, 0, 0, 5));
        // Transform 4 swaps the axes of a segment's two ends.
        final ShapeSet segment = new ShapeSet();
        segment.addShape(1, 1, new byte[] { 2, 5, 10, -3 });
        segment.transform(4, 0, 0);
        assertArrayEquals(new byte[] { 5, 2, -3, 10 }, segment.points[0]);
        // Two equal mirrors cancel to 0.
        assertEquals(0, Sprite.combineTransform(2, 2));
        assertEquals(0, Sprite.combineTransform(5, 6));
        assertEquals(1, Sprite.combineTransform(2, 3));
    }
}
