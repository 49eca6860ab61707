/**
 * A view of the map: where it is on the screen, its size, and the scroll, which stays inside the
 * map.
 */
public final class Camera {

    public int screenX, screenY, width, height;
    public short scrollX, scrollY;
    public boolean showBackground = true;
    /** Scroll targets still to reach, as x, y pairs. */
    public int[] pendingMoves = new int[0];

    private final int mapWidth, mapHeight;

    public Camera(final int mapWidth, final int mapHeight) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    public void setSize(final int w, final int h) {
        width = w;
        height = h;
    }

    public void setPosition(final int x, final int y) {
        screenX = x;
        screenY = y;
    }

    public void setScroll(final int x, final int y) {
        // Clamp to the upper bound first and the lower bound second, so a map narrower than the
        // view keeps the scroll at 0. For example, a map 100 wide in a view 176 wide gives min
        // -76, and max then gives 0.
        scrollX = (short) Math.max(0, Math.min(x, mapWidth - width));
        scrollY = (short) Math.max(0, Math.min(y, mapHeight - height));
    }

    public void centerOn(final int x, final int y) {
        setScroll(x - (width >> 1), y - (height >> 1));
    }

    /** Ease a quarter of the way toward centring on x, y. */
    public void follow(final int x, final int y) {
        final int dx = x - (width >> 1) - scrollX;
        final int dy = y - (height >> 1) - scrollY;
        // dx / 4 is 0 when |dx| is under 4, so the last few pixels are taken in one step. Without
        // that the scroll would stop short of the target.
        setScroll(scrollX + (dx / 4 != 0 ? dx / 4 : dx), scrollY + (dy / 4 != 0 ? dy / 4 : dy));
    }

    /** Follow the first pending target, and drop it once reached. */
    public void updateMoves() {
        // pendingMoves must hold at least one x, y pair.
        final int sx = scrollX, sy = scrollY;
        follow(pendingMoves[0], pendingMoves[1]);
        // An unchanged scroll means the target was reached or the clamp holds the camera back.
        // Either way the pair is dropped, so a target beyond the map edge does not block the
        // queue.
        if (sx == scrollX && sy == scrollY) {
            final int[] rest = new int[pendingMoves.length - 2];
            System.arraycopy(pendingMoves, 2, rest, 0, rest.length);
            pendingMoves = rest;
        }
    }
}
