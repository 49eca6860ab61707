/**
 * Holds a growable list of collision shapes in parallel arrays: type 0 is an axis-aligned box
 * stored as x, y and unsigned width and height bytes, and type 1 is a segment stored as endpoints
 * x1, y1, x2, y2. ids keeps a bit mask per shape that the public overlap test can require two
 * shapes to share. transform mirrors or swaps the axes of every shape in place, and copy makes a
 * deep copy to transform. The static tests add a position offset to each shape and dispatch on the
 * pair of types, each path starting from an axis-aligned bounding-box test.
 */
public final class ShapeSet {

    /** Types of shapes. */
    public byte[] types;
    /** The ids of affected behaviors. */
    public int[] ids;
    /** The number of shapes. */
    public int count;
    /** The coordinates of the points constituting the shape. */
    public byte[][] points;


    public ShapeSet() {

        types = new byte[0];
        ids = new int[0];
        count = 0;
        points = new byte[0][];
    }

    /** Add a new shape. */
    public final void addShape(final int type, final int id, final byte[] point) {

        types = Screen.resize(types, count, 1);
        ids = Screen.resize(ids, count, 1);
        // points is grown by hand to count + 1 and copied, so adding n shapes copies n(n-1)/2
        // references in all.
        final byte[][] temp = points;
        points = new byte[count + 1][];
        System.arraycopy(temp, 0, points, 0, count);
        types[count] = (byte)type;
        ids[count] = id;
        // The caller's array is stored, not copied, so a later transform also changes it.
        points[count] = point;
        ++count;
    }

    /** Get the left edge (lowest x coordinate) of a shape. */
    public final int getLeft(final int id) {

        // Segments take the smaller endpoint x and boxes their stored x; any other type yields 0.
        switch (types[id]) {
            case 1:
                return Math.min(points[id][0], points[id][2]);
            case 0:
                return points[id][0];
        }
        return 0;
    }

    /** Get the top edge (lowest y coordinate) of a shape. */
    public final int getTop(final int id) {

        switch (types[id]) {
            case 1:
                return Math.min(points[id][1], points[id][3]);
            case 0:
                return points[id][1];
        }
        return 0;
    }

    /** Get the width of a shape. */
    public final int getWidth(final int id) {

        switch (types[id]) {
            case 1:
                return Math.abs(points[id][0] - points[id][2]);
            case 0:
                // Box sizes are read unsigned, so a stored byte of -56 means 200. Segment extents
                // are plain endpoint distances, without the +1 that the overlap tests add.
                return points[id][2] & 0xFF;
        }
        return 0;
    }

    /** Get the height of a shape. */
    public final int getHeight(final int id) {

        switch (types[id]) {
            case 1:
                return Math.abs(points[id][1] - points[id][3]);
            case 0:
                return points[id][3] & 0xFF;
        }
        return 0;
    }

    /** Create a copy of this object. */
    public final ShapeSet copy() {

        final ShapeSet s = new ShapeSet();
        s.types = new byte[count];
        System.arraycopy(types, 0, s.types, 0, count);
        s.ids = new int[count];
        System.arraycopy(ids, 0, s.ids, 0, count);
        s.points = new byte[count][];
        // Every point array is duplicated, so transforming the copy leaves this set unchanged.
        for (int i = count - 1; i >= 0; i--) {
            s.points[i] = new byte[points[i].length];
            System.arraycopy(points[i], 0, s.points[i], 0, points[i].length);
        }
        s.count = count;
        return s;
    }

    /** Apply a scaling or rotating transformation to all shapes. */
    public final void transform(final int action, final int px, final int py) {

        // px and py are the pivot in fixed point with 8 fractional bits, while segment coordinates
        // are whole pixels, and +128 puts each one at its pixel centre. Actions 1, 2 and 3 flip y,
        // x or both.
        int x1;
        int y1;
        int x2;
        int y2;
        for (int i = 0; i < count; i++) {
            switch (types[i]) {
                case 1:
                    x1 = points[i][0];
                    y1 = points[i][1];
                    x2 = points[i][2];
                    y2 = points[i][3];
                    switch (action) {
                        case 1:
                            // Mirror about py: (2*py - y*256 - 128) >> 8. With py = 10 << 8 and y1
                            // = 3 this is (5120 - 768 - 128) >> 8 = 16, so pixel 3 maps to pixel
                            // 16, its mirror about the line at 10.
                            y1 = (py << 1) - ((y1 << 8) + 128) >> 8;
                            y2 = (py << 1) - ((y2 << 8) + 128) >> 8;
                            break;
                        case 2:
                            x1 = (px << 1) - ((x1 << 8) + 128) >> 8;
                            x2 = (px << 1) - ((x2 << 8) + 128) >> 8;
                            break;
                        case 3:
                            x1 = (px << 1) - ((x1 << 8) + 128) >> 8;
                            x2 = (px << 1) - ((x2 << 8) + 128) >> 8;
                            y1 = (py << 1) - ((y1 << 8) + 128) >> 8;
                            y2 = (py << 1) - ((y2 << 8) + 128) >> 8;
                            break;
                        case 4:
                            // Cases 4 to 7 swap the axes. The new y values are computed from the
                            // old x values, still held in points[i].
                            x1 = (px - py + ((y1 << 8) + 128) - 128) >> 8;
                            y1 = (py - px + ((points[i][0] << 8) + 128) - 128) >> 8;
                            x2 = (px - py + ((y2 << 8) + 128) - 128) >> 8;
                            y2 = (py - px + ((points[i][2] << 8) + 128) - 128) >> 8;
                            break;
                        case 5:
                            // Unlike case 4, x is mirrored as well as swapped: with px = py = 10
                            // << 8 and y1 = 3, x1 becomes (5120 - 768 - 256) >> 8 = 16.
                            x1 = (px + py - ((y1 << 8) + 128) - 128) >> 8;
                            y1 = (py - px + ((points[i][0] << 8) + 128) - 128) >> 8;
                            x2 = (px + py - ((y2 << 8) + 128) - 128) >> 8;
                            y2 = (py - px + ((points[i][2] << 8) + 128) - 128) >> 8;
                            break;
                        case 6:
                            x1 = (px - py + ((y1 << 8) + 128) - 128) >> 8;
                            y1 = (px + py - ((points[i][0] << 8) + 128) - 128) >> 8;
                            x2 = (px - py + ((y2 << 8) + 128) - 128) >> 8;
                            y2 = (px + py - ((points[i][2] << 8) + 128) - 128) >> 8;
                            break;
                        case 7:
                            x1 = (px + py - ((y1 << 8) + 128) - 128) >> 8;
                            y1 = (px + py - ((points[i][0] << 8) + 128) - 128) >> 8;
                            x2 = (px + py - ((y2 << 8) + 128) - 128) >> 8;
                            y2 = (px + py - ((points[i][2] << 8) + 128) - 128) >> 8;
                            break;
                    }
                    // Results are cast back to byte, so coordinates outside -128..127 wrap.
                    points[i][0] = (byte)x1;
                    points[i][1] = (byte)y1;
                    points[i][2] = (byte)x2;
                    points[i][3] = (byte)y2;
                    break;
                case 0:
                    // Boxes go to Screen.transformBox with the pivot cut to whole pixels (px >>
                    // 8), and its four results replace x, y, width and height.
                    final int[] rect = Screen.transformBox(points[i][0], points[i][1], points[i][2] & 0xFF, points[i][3] & 0xFF, px >> 8, py >> 8, action);
                    points[i][0] = (byte)rect[0];
                    points[i][1] = (byte)rect[1];
                    points[i][2] = (byte)rect[2];
                    points[i][3] = (byte)rect[3];
                    break;
            }
        }
    }

    /** Check if two shapes overlap. */
    public static boolean rectsOverlap(final ShapeSet s1, final int id1, final int x1, final int y1, final ShapeSet s2, final int id2, final int x2, final int y2, final boolean matchIds) {

        // With matchIds set, shapes are tested only when their id masks share a bit.
        if (!matchIds || (s1.ids[id1] & s2.ids[id2]) != 0) {
            // Two boxes use the plain box test and two segments the crossing test. Otherwise a box
            // in either position is passed first to rectsOverlapMixed, which reads its second
            // shape as a segment. Pairs with no box that are not both segments return false.
            if (s1.types[id1] == 0 && s2.types[id2] == 0) {
                return rectsOverlap(s1, id1, x1, y1, s2, id2, x2, y2);
            }
            if (s1.types[id1] == 1 && s2.types[id2] == 1) {
                return linesCross(s1, id1, x1, y1, s2, id2, x2, y2);
            }
            if (s1.types[id1] == 0) {
                return rectsOverlapMixed(s1, id1, x1, y1, s2, id2, x2, y2);
            }
            if (s2.types[id2] == 0) {
                return rectsOverlapMixed(s2, id2, x2, y2, s1, id1, x1, y1);
            }
        }
        return false;
    }

    /** Check if a rect overlaps a line. */
    public static final boolean rectIntersects(final int x, final int y, final int width, final int height, final int x1, final int y1, final int x2, final int y2) {

        // The segment's bounding box, widened by 1 so a horizontal or vertical segment keeps a
        // size of 1, must overlap the box first. The segment then hits if an endpoint lies inside
        // the half-open box or it crosses one of the four edges, which run along the outermost
        // pixels, x to x + width - 1.
        if (rectsOverlapAxis(x, y, width, height, Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2) + 1, Math.abs(y1 - y2) + 1)) {
            if (x1 >= x && x1 < x + width && y1 >= y && y1 < y + height
                || x2 >= x && x2 < x + width && y2 >= y && y2 < y + height
                || linesIntersect(x, y, x + width - 1, y, x1, y1, x2, y2)
                || linesIntersect(x, y, x, y + height - 1, x1, y1, x2, y2)
                || linesIntersect(x + width - 1, y, x + width - 1, y + height - 1, x1, y1, x2, y2)
                || linesIntersect(x, y + height - 1, x + width - 1, y + height - 1, x1, y1, x2, y2)) {
                return true;
            }
        }
        return false;
    }

    /** Test the specified rectangles for overlapping. */
    private static boolean rectsOverlap(final ShapeSet s1, final int id1, final int x1, final int y1, final ShapeSet s2, final int id2, final int x2, final int y2) {

        // The offsets move each box's corner, and the sizes are read unsigned.
        return rectsOverlapAxis(s1.points[id1][0] + x1, s1.points[id1][1] + y1, s1.points[id1][2] & 0xFF, s1.points[id1][3] & 0xFF, s2.points[id2][0] + x2, s2.points[id2][1] + y2, s2.points[id2][2] & 0xFF, s2.points[id2][3] & 0xFF);
    }

    /** Check if two lines intersect. */
    private static boolean linesCross(final ShapeSet s1, final int id1, final int x1, final int y1, final ShapeSet s2, final int id2, final int x2, final int y2) {

        final int xp1 = s1.points[id1][0] + x1;
        final int yp1 = s1.points[id1][1] + y1;
        final int xp2 = s1.points[id1][2] + x1;
        final int yp2 = s1.points[id1][3] + y1;
        final int xp3 = s2.points[id2][0] + x2;
        final int yp3 = s2.points[id2][1] + y2;
        final int xp4 = s2.points[id2][2] + x2;
        final int yp4 = s2.points[id2][3] + y2;
        // Both segments' bounding boxes, widened by 1 as in rectIntersects, must overlap before
        // linesIntersect runs.
        return rectsOverlapAxis(Math.min(xp1, xp2), Math.min(yp1, yp2), Math.abs(xp1 - xp2) + 1, Math.abs(yp1 - yp2) + 1, Math.min(xp3, xp4), Math.min(yp3, yp4), Math.abs(xp3 - xp4) + 1, Math.abs(yp3 - yp4) + 1) && linesIntersect(xp1, yp1, xp2, yp2, xp3, yp3, xp4, yp4);
    }

    /** Check if a rect overlaps a line. */
    private static boolean rectsOverlapMixed(final ShapeSet s1, final int id1, final int x1, final int y1, final ShapeSet s2, final int id2, final int x2, final int y2) {

        // The segment's offsets are added to both of its endpoints, while the box's width and
        // height stay unsigned sizes.
        return rectIntersects(s1.points[id1][0] + x1, s1.points[id1][1] + y1, s1.points[id1][2] & 0xFF, s1.points[id1][3] & 0xFF, s2.points[id2][0] + x2, s2.points[id2][1] + y2, s2.points[id2][2] + x2, s2.points[id2][3] + y2);
    }

    /** Check if two line segments intersect. */
    private static boolean linesIntersect(final int x, final int y, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {

        // Each segment's endpoints must lie on opposite sides of, or on, the other segment's line,
        // so neither cross-product pair may have opposite signs. A zero counts as a hit, so
        // touching ends pass, and collinear segments pass even when apart, which is why the
        // callers test bounding boxes first.
        final int[] v1 = MathUtil.vector(x4, y4, x3, y3);
        final int[] v2 = MathUtil.vector(x2, y2, x, y);
        if (MathUtil.cross(v1, MathUtil.vector(x, y, x3, y3)) * MathUtil.cross(MathUtil.vector(x2, y2, x3, y3), v1) >= 0 && MathUtil.cross(v2, MathUtil.vector(x3, y3, x, y)) * MathUtil.cross(MathUtil.vector(x4, y4, x, y), v2) >= 0) {
            return true;
        }
        return false;
    }

    /** Test two rectangles for intersections (assumes axis alignment). */
    private static boolean rectsOverlapAxis(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {

        // Compares doubled centres to avoid halving: overlap needs |2x1 + w1 - 2x2 - w2| < w1 + w2
        // on each axis. With x1 = 0, w1 = 4 and w2 = 2, x2 = 4 gives |4 - 10| = 6, which is not <
        // 6, so touching edges miss; x2 = 3 gives 4 < 6, a hit.
        if (Math.abs((x1 << 1) + w1 - ((x2 << 1) + w2)) < (w1 + w2) && Math.abs((y1 << 1) + h1 - ((y2 << 1) + h2)) < (h1 + h2)) {
            return true;
        }
        return false;
    }

}
