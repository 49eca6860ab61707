import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A level: the tile map, the sprites in their layers, the prototypes they are copied from, and
 * the cameras that show them. /sprites.txt holds the tiles and the prototypes, whose images are
 * the entries of /sprites.pak; /level<n>.txt holds a level's map and its sprites.
 */
public final class World {

    /** 0 solids, 1 enemies, 2 the player first, 3 shots, 4 marker, 5 pickups, 6 afterimages, 7 effects. */
    public Sprite[][] layers = new Sprite[10][0];
    public Sprite[] prototypes;
    public Camera[] cameras = new Camera[0];
    /** [0] holds each tile's type bits (1 solid, 2 one-way, 8 hazard, 16 ledge, 32 bar), [1] its box. */
    public ShapeSet[] tileSets;
    public int tileWidth, tileHeight, columns, rows, pixelWidth, pixelHeight;

    private byte[] map;
    private ImageList tileImages;
    /** The map character of each tile, tile 0 being empty. */
    private String tileChars = ".";

    private static String[] read(final String name) {
        try {
            final InputStream in = World.class.getResourceAsStream(name);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                out.write(b);
            }
            in.close();
            return Screen.splitText(out.toByteArray(), '\n');
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    private static int[] numbers(final String line) {
        final String[] words = Screen.splitText(line.trim().getBytes(), ' ');
        // The first word is the tag and is skipped: "s 2 0 5 3 0" gives {2, 0, 5, 3, 0}. Words are
        // split at single spaces, so a double space gives an empty word that parseInt rejects.
        final int[] values = new int[words.length - 1];
        for (int i = 1; i < words.length; ++i) {
            values[i - 1] = Integer.parseInt(words[i]);
        }
        return values;
    }

    /** Read level n, loading the tiles and prototypes the first time. */
    public String[] loadLevel(final int n) {
        // Tiles and prototypes are loaded once and kept for every level.
        if (prototypes == null) {
            loadSprites();
        }
        return read("/level" + n + ".txt");
    }

    private void loadSprites() {
        Screen.loadPak("/sprites.pak");
        tileSets = new ShapeSet[] { new ShapeSet(), new ShapeSet() };
        // Slot 0 of both sets is the empty tile, with no type bits and an empty box.
        tileSets[0].addShape(0, 0, new byte[4]);
        tileSets[1].addShape(0, 0, new byte[4]);
        tileImages = new ImageList();
        // The image of tile 0 is null, so tile numbers match image indices. Tile 0 is never drawn.
        tileImages.add(null);
        prototypes = new Sprite[16];
        Sprite proto = null;
        ShapeSet base = null;
        int shown = -1;
        final String[] lines = read("/sprites.txt");
        for (int i = 0; i < lines.length; ++i) {
            final String line = lines[i];
            if (line.length() < 2 || line.charAt(0) == '#') {
                continue;
            }
            // For tiles the text from index 2 begins with the tile character, which numbers then
            // drops as its first word. So v[0] is the type bits.
            final int[] v = numbers(line.substring(line.charAt(0) == 't' ? 2 : 0));
            switch (line.charAt(0)) {
                case 't':
                    // t <character> <type bits> <image> <x> <y> <w> <h>
                    tileChars += line.charAt(2);
                    final byte[] box = { (byte) v[2], (byte) v[3], (byte) v[4], (byte) v[5] };
                    tileSets[0].addShape(v[0], 1, box);
                    tileSets[1].addShape(0, 1, box);
                    tileImages.add(Screen.loadImage(v[1]));
                    // The tile grid takes its size from the first tile's image.
                    tileWidth = tileImages.widthAt(1);
                    tileHeight = tileImages.heightAt(1);
                    break;
                case 'p':
                    // p <prototype> <type> <depth> <images...>
                    proto = new Sprite();
                    // There are 16 prototype slots, so prototype numbers run from 0 to 15.
                    prototypes[v[0]] = proto;
                    proto.type = v[1];
                    proto.depth = (byte) v[2];
                    proto.sheet = new ImageList();
                    proto.frames = new byte[v.length - 3];
                    for (int f = 3; f < v.length; ++f) {
                        proto.sheet.add(Screen.loadImage(v[f]));
                        // frames is the identity, so sequence entries name sheet images directly.
                        proto.frames[f - 3] = (byte) (f - 3);
                    }
                    proto.height = proto.sheet.heightAt(0);
                    proto.sequences = new byte[0][];
                    proto.animationBoxes = new ShapeSet[0];
                    // base is the prototype's box set: b lines before any a line add boxes to it.
                    proto.boxes = base = new ShapeSet();
                    shown = -1;
                    break;
                case 'b':
                    // b <box> <x> <y> <w> <h>: a box, or after an animation that animation's own
                    final byte[] points = { (byte) v[1], (byte) v[2], (byte) v[3], (byte) v[4] };
                    if (shown < 0) {
                        base.addShape(0, 1, points);
                    } else {
                        // The shared base is copied before an animation's own box replaces one of
                        // its boxes, so the other animations keep base. Box v[0] must already
                        // exist in base.
                        if (proto.animationBoxes[shown] == base) {
                            proto.animationBoxes[shown] = base.copy();
                        }
                        proto.animationBoxes[shown].points[v[0]] = points;
                    }
                    break;
                case 'a':
                    // a <animation> <frames...>
                    shown = v[0];
                    if (shown >= proto.sequences.length) {
                        final byte[][] sequences = new byte[shown + 1][];
                        System.arraycopy(proto.sequences, 0, sequences, 0, proto.sequences.length);
                        proto.sequences = sequences;
                        final ShapeSet[] sets = new ShapeSet[shown + 1];
                        System.arraycopy(proto.animationBoxes, 0, sets, 0, proto.animationBoxes.length);
                        // Animations the list skips show frame 0.
                        for (int k = proto.animationBoxes.length; k < shown; ++k) {
                            sequences[k] = new byte[1];
                            sets[k] = base;
                        }
                        proto.animationBoxes = sets;
                    }
                    proto.sequences[shown] = new byte[v.length - 1];
                    for (int f = 1; f < v.length; ++f) {
                        proto.sequences[shown][f - 1] = (byte) v[f];
                    }
                    // An a line always resets that animation's boxes to base, so its own b lines
                    // must come after it.
                    proto.animationBoxes[shown] = base;
                    break;
            }
        }
        // The images are already made, so the raw pak entries can be dropped.
        Screen.flush();
    }

    /** Build the map and the sprites of a level that loadLevel read. */
    public void buildLevel(final String[] data) {
        layers = new Sprite[10][0];
        cameras = new Camera[0];
        rows = 0;
        for (int i = 0; i < data.length; ++i) {
            if (data[i].startsWith("m ")) {
                // Every map line sets columns, so each must be as long as the last one. trim drops
                // a trailing carriage return that would count as a column.
                columns = data[i].trim().length() - 2;
                ++rows;
            }
        }
        map = new byte[columns * rows];
        int row = 0;
        for (int i = 0; i < data.length; ++i) {
            final String line = data[i].trim();
            if (line.startsWith("m ")) {
                for (int c = 0; c < columns; ++c) {
                    // A character that names no tile becomes tile 0, empty.
                    map[row * columns + c] = (byte) Math.max(0, tileChars.indexOf(line.charAt(c + 2)));
                }
                ++row;
            } else if (line.startsWith("s ")) {
                // s <layer> <prototype> <column> <row> <param>: feet at the bottom middle of the cell
                final int[] v = numbers(line);
                final Sprite s = prototypes[v[1]].copy();
                // Feet at the bottom middle of the cell, in 8.8. For example, column 2, row 3 with
                // 16-pixel tiles gives pixel 40, 64, which is fixed 10240, 16384.
                s.setPosition(v[2] * tileWidth + (tileWidth >> 1) << 8, (v[3] + 1) * tileHeight << 8);
                s.param = v[4];
                // phase keeps the line index of the sprite's entry in the level data.
                s.phase = i;
                add(v[0], s);
            }
        }
        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;
    }

    public void createCamera() {
        final Camera[] more = new Camera[cameras.length + 1];
        System.arraycopy(cameras, 0, more, 0, cameras.length);
        // The scroll bounds are the current map's size, so cameras must be made after buildLevel,
        // which also drops the old ones.
        more[cameras.length] = new Camera(pixelWidth, pixelHeight);
        cameras = more;
    }

    public void removeCamera() {
        // Drops the newest camera; at least one camera must exist.
        final Camera[] fewer = new Camera[cameras.length - 1];
        System.arraycopy(cameras, 0, fewer, 0, fewer.length);
        cameras = fewer;
    }

    public void add(final int layer, final Sprite s) {
        final Sprite[] more = new Sprite[layers[layer].length + 1];
        System.arraycopy(layers[layer], 0, more, 0, more.length - 1);
        more[more.length - 1] = s;
        layers[layer] = more;
    }

    public void remove(final int layer, final Sprite s) {
        // The search runs from the end, so only the last occurrence of s is removed.
        for (int i = layers[layer].length - 1; i >= 0; --i) {
            if (layers[layer][i] == s) {
                removeAt(layer, i);
                return;
            }
        }
    }

    public void removeAt(final int layer, final int index) {
        final Sprite[] fewer = new Sprite[layers[layer].length - 1];
        System.arraycopy(layers[layer], 0, fewer, 0, index);
        System.arraycopy(layers[layer], index + 1, fewer, index, fewer.length - index);
        layers[layer] = fewer;
    }

    /** The sprites of a group of actors; group 0 is the enemies. */
    public Sprite[] getActors(final int group) {
        // Group n is layer n + 1.
        return layers[group + 1];
    }

    /*
     *  Tiles
     */

    public int tileAt(final int column, final int row) {
        return map[row * columns + column];
    }

    /** The tile set given to a cell; the maps give none, so 0. */
    public int tileSetAt(final int column, final int row) {
        return 0;
    }

    public boolean hasTileSet(final int column, final int row) {
        return tileSetAt(column, row) != 0;
    }

    /** The boxes of the tiles of a cell that has no tile set of its own. */
    public int defaultTileSetAt(final int column, final int row) {
        return 1;
    }

    /**
     * Whether a box of a sprite meets a tile whose type has a bit of mask, with matching ids if
     * asked. With edge set, only tiles whose top is at that y and that the box spans count.
     */
    private boolean touches(final Sprite s, final int box, final int mask, final boolean ids, final int edge) {
        final byte[] p = s.boxes.points[box];
        final int left = s.x + p[0], top = s.y + p[1], w = p[2] & 0xFF, h = p[3] & 0xFF;
        // Integer.MIN_VALUE means no edge: every row the box spans is tested.
        final int firstRow = floor(edge == Integer.MIN_VALUE ? top : edge, tileHeight);
        final int lastRow = edge == Integer.MIN_VALUE ? floor(top + h - 1, tileHeight) : firstRow;
        for (int r = Math.max(0, firstRow); r <= lastRow && r < rows; ++r) {
            // floor, not division, so a box left of or above the map gets its true negative cell
            // before the clamp at 0.
            for (int c = Math.max(0, floor(left, tileWidth)); c <= floor(left + w - 1, tileWidth) && c < columns; ++c) {
                final int tile = tileAt(c, r);
                if ((tileSets[0].types[tile] & mask) == 0 || ids && (tileSets[1].ids[tile] & s.boxes.ids[box]) == 0) {
                    continue;
                }
                final int x = c * tileWidth + tileSets[1].getLeft(tile);
                final int y = r * tileHeight + tileSets[1].getTop(tile);
                final int tw = tileSets[1].getWidth(tile);
                // With an edge, a tile counts only if the top of its box is exactly at edge and it
                // overlaps the box horizontally.
                if (left < x + tw && x < left + w && (edge == Integer.MIN_VALUE ? top < y + tileSets[1].getHeight(tile) && y < top + h : y == edge)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int floor(final int value, final int size) {
        // Rounds toward negative infinity: floor(-1, 16) is -1, whereas -1 / 16 is 0.
        return value >= 0 ? value / size : (value + 1) / size - 1;
    }

    public boolean collides(final Sprite s, final int box, final int mask, final boolean ids) {
        return touches(s, box, mask, ids, Integer.MIN_VALUE);
    }

    public boolean collidesWithAny(final Sprite s, final int box, final Sprite[] others, final int otherBox, final boolean ids) {
        for (int i = 0; i < others.length; ++i) {
            // s is skipped, so a sprite never collides with itself in its own layer.
            if (others[i] != s && overlaps(s, box, others[i], otherBox, ids)) {
                return true;
            }
        }
        return false;
    }

    public static boolean overlaps(final Sprite a, final int boxA, final Sprite b, final int boxB, final boolean ids) {
        return ShapeSet.rectsOverlap(a.boxes, boxA, a.x, a.y, b.boxes, boxB, b.x, b.y, ids);
    }

    /** Box 0 in a solid tile or a solid sprite. */
    private boolean blocked(final Sprite s) {
        return collides(s, 0, 1, false) || collidesWithAny(s, 0, layers[0], 0, false);
    }

    /** What holds a sprite up before it moves a pixel down: a one-way floor, or for sprites with flag 4096 a bar or a ledge. */
    private int support(final Sprite s) {
        final byte[][] p = s.boxes.points;
        // The edge is the bottom of box 0, so a one-way floor holds only when its top lies exactly
        // under the feet. Moving up never tests it.
        if (touches(s, 0, 2, false, s.y + p[0][1] + (p[0][3] & 0xFF))) {
            return 0x40;
        }
        if ((s.flags[0] & 4096) != 0) {
            if (touches(s, 0, 32, false, s.y + p[0][1])) {
                return 0x20;
            }
            // Box 4 is looked at only when the sprite has more than four boxes.
            if (s.boxes.count > 4 && touches(s, 4, 16, false, s.y + p[4][1])) {
                return 0x10;
            }
        }
        return 0;
    }

    /**
     * Move a sprite by its velocity a pixel at a time, stopping at solids. Returns the contact bits:
     * 0x02 floor, 0x04 wall, 0x08 ceiling, 0x40 one-way floor, 0x20 bar, 0x10 ledge, and 256 when box
     * 0 then overlaps a sprite of the layer (-1: none), with matching ids if asked.
     */
    public int move(final Sprite s, final int layer, final boolean ids) {
        int result = 0;
        s.x = (short) (s.fixedX >> 8);
        s.y = (short) (s.fixedY >> 8);
        // Whatever is more than 128 pixels below the map stops here.
        if (s.y > pixelHeight + 128) {
            // Whatever falls this far below the map stops there, as on a floor.
            s.halt();
            return 0x02;
        }
        // A sprite already inside a solid may move out of it.
        boolean inside = blocked(s);
        // x moves first and y second, so a diagonal move into a wall still slides along it.
        for (final int target = s.fixedX + s.vx >> 8; s.x != target;) {
            final int step = target > s.x ? 1 : -1;
            s.x += step;
            // A sprite that starts an axis inside a solid moves through solids freely on that
            // axis.
            if (!inside && blocked(s)) {
                s.x -= step;
                result = 0x04;
                break;
            }
        }
        if (result != 0) {
            s.vx = 0;
            // A stop snaps the fixed position to the whole pixel, dropping the fraction.
            s.fixedX = s.x << 8;
        } else {
            s.fixedX += s.vx;
        }
        // Tested again after the x move, for the y axis.
        inside = blocked(s);
        for (final int target = s.fixedY + s.vy >> 8; s.y != target;) {
            final int step = target > s.y ? 1 : -1;
            // Support is checked only when moving down, before each pixel.
            final int held = step > 0 ? support(s) : 0;
            if (held != 0) {
                result |= held;
                break;
            }
            s.y += step;
            if (!inside && blocked(s)) {
                s.y -= step;
                result |= step > 0 ? 0x02 : 0x08;
                break;
            }
        }
        // 0x7A is floor, ceiling, ledge, bar and one-way floor. A wall alone (0x04) keeps vy and
        // its fraction.
        if ((result & 0x7A) != 0) {
            s.vy = 0;
            s.fixedY = s.y << 8;
        } else {
            s.fixedY += s.vy;
        }
        // A layer of -1 skips the sprite test.
        if (layer >= 0 && collidesWithAny(s, 0, layers[layer], 0, ids)) {
            result |= 256;
        }
        return result;
    }

    /*
     *  Drawing
     */

    /** Draw the tiles and the sprites, lowest depth first, through each camera. */
    public void paint(final Graphics g) {
        int count = 0;
        for (int l = 0; l < layers.length; ++l) {
            count += layers[l].length;
        }
        final Sprite[] sorted = new Sprite[count];
        count = 0;
        for (int l = 0; l < layers.length; ++l) {
            for (int i = 0; i < layers[l].length; ++i) {
                int at = count++;
                // A stable insertion sort: sprites of equal depth keep their layer order, then
                // their order within the layer.
                for (; at > 0 && sorted[at - 1].depth > layers[l][i].depth; --at) {
                    sorted[at] = sorted[at - 1];
                }
                sorted[at] = layers[l][i];
            }
        }
        final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int k = 0; k < cameras.length; ++k) {
            final Camera c = cameras[k];
            // dx, dy turn map positions into screen positions for this camera.
            final int dx = c.screenX - c.scrollX, dy = c.screenY - c.scrollY;
            g.setClip(c.screenX, c.screenY, c.width, c.height);
            if (c.showBackground) {
                Screen.fillRect(g, c.screenX, c.screenY, c.width, c.height, 0xFF203050);
                // The last row and column are included, so a partly shown tile at the edge is
                // drawn.
                for (int r = Math.max(0, c.scrollY / tileHeight); r <= (c.scrollY + c.height) / tileHeight && r < rows; ++r) {
                    for (int col = Math.max(0, c.scrollX / tileWidth); col <= (c.scrollX + c.width) / tileWidth && col < columns; ++col) {
                        if (tileAt(col, r) != 0) {
                            tileImages.drawAt(g, tileAt(col, r), col * tileWidth + dx, r * tileHeight + dy);
                        }
                    }
                }
            }
            for (int i = 0; i < count; ++i) {
                final Sprite s = sorted[i];
                // onScreen is set once per camera, so the last camera decides it. The margin is a
                // tile's width on either side, and the sprite's full height above its feet.
                s.onScreen = s.x + tileWidth > c.scrollX && s.x - tileWidth < c.scrollX + c.width
                        && s.y > c.scrollY && s.y - s.height < c.scrollY + c.height;
                // Every sprite is drawn whatever onScreen says; the camera clip hides whatever is
                // outside it.
                s.paint(g, dx, dy);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
