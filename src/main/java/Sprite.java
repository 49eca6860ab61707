import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A thing in a level: its feet at x, y in pixels and at fixedX, fixedY in 8.8 fixed point, its
 * velocity, states and animations. Its boxes are those of the animation shown, under its
 * transform.
 */
public final class Sprite {

    public short x, y;
    public int fixedX, fixedY, vx, vy;
    public int type, state, nextState, stateTime, delay, param, phase;
    public byte depth;
    /** 2 faces right, 0 left. */
    public int facing = 2;
    /** A MIDP sprite transform: 0 none, 2 mirror. */
    public int transform;
    public int[] flags = new int[1];
    public int[] vars = new int[2];
    public Sprite parent;
    public short[] origins = new short[1];
    public boolean onScreen;
    public boolean visible = true;
    public int height;
    public int animation;
    /** [0][0] the position in the sequence shown, [1][0] the animation shown. */
    public byte[][] animState = new byte[2][1];
    /** The sheet frame of each entry that the sequences name. */
    public byte[] frames;
    /** Each animation's entries of frames. */
    public byte[][] sequences;
    public ShapeSet boxes;
    /** Each animation's boxes, untransformed. */
    ShapeSet[] animationBoxes;
    public ImageList sheet;

    public void setPosition(final int fx, final int fy) {
        fixedX = fx;
        fixedY = fy;
        // The shift rounds toward negative infinity, so fixed -1 is pixel -1.
        x = (short) (fx >> 8);
        y = (short) (fy >> 8);
    }

    public void moveBy(final int dx, final int dy) {
        setPosition(fixedX + dx, fixedY + dy);
    }

    public void applyVelocity() {
        moveBy(vx, vy);
    }

    public void halt() {
        vx = 0;
        vy = 0;
    }

    /** Start the animation shown again. */
    public void reset() {
        animState[0][0] = 0;
    }

    public Sprite copy() {
        final Sprite s = new Sprite();
        s.setPosition(fixedX, fixedY);
        s.vx = vx;
        s.vy = vy;
        s.type = type;
        s.state = state;
        s.nextState = nextState;
        s.param = param;
        s.phase = phase;
        s.depth = depth;
        s.facing = facing;
        s.transform = transform;
        s.flags[0] = flags[0];
        // vars gets its own copy. flags and origins keep the new sprite's arrays with only element
        // 0 copied. frames, sequences, animationBoxes and sheet are shared with the original.
        s.vars = vars.clone();
        s.parent = parent;
        s.origins[0] = origins[0];
        s.visible = visible;
        s.height = height;
        s.animation = animation;
        s.animState[0][0] = animState[0][0];
        s.animState[1][0] = animState[1][0];
        s.frames = frames;
        s.sequences = sequences;
        // boxes are copied because applyTransform and setAnimationAt change them in place.
        s.boxes = boxes == null ? null : boxes.copy();
        s.animationBoxes = animationBoxes;
        s.sheet = sheet;
        return s;
    }

    /** Step to the next frame, looping. */
    public void animate() {
        // The position is a byte, which limits a sequence to 127 frames.
        animState[0][0] = (byte) ((animState[0][0] + 1) % sequences[animation].length);
    }

    /** Step to the next frame; true once the last one is shown. */
    public boolean advanceAnimation() {
        // Once on the last frame, it stays there and keeps returning true.
        if (animState[0][0] < sequences[animation].length - 1) {
            ++animState[0][0];
            return false;
        }
        return true;
    }

    /** Show animation n from its start, unless it is the one shown. */
    public void setAnimation(final int n) {
        if (n != animation) {
            setAnimationAt(n, 0);
        }
    }

    public void setAnimationAt(final int n, final int frame) {
        // Boxes are rebuilt only when the new animation uses a different set. Animations sharing
        // one set keep the boxes already transformed.
        if (animationBoxes != null && animationBoxes[n] != animationBoxes[animation]) {
            boxes = animationBoxes[n].copy();
            // The fresh copy is untransformed, so the sprite's whole transform is applied to it.
            boxes.transform(transform, 0, 0);
        }
        animation = n;
        animState[1][0] = (byte) n;
        animState[0][0] = (byte) frame;
    }

    /** Apply a transform on top of the current one; 2 mirrors and turns the sprite round. */
    public void applyTransform(final int t) {
        transform = combineTransform(transform, t);
        if (boxes != null) {
            // The current boxes already carry the old transform, so only t is added.
            boxes.transform(t, 0, 0);
        }
        if (t == 2) {
            // Only a plain mirror flips facing; the other transforms leave it as it is.
            facing ^= 2;
        }
    }

    /** The transform that does first then second. */
    public static int combineTransform(final int first, final int second) {
        final int[] a = Screen.MATRICES[first];
        final int[] b = Screen.MATRICES[second];
        for (int t = 0; t < Screen.MATRICES.length; ++t) {
            final int[] m = Screen.MATRICES[t];
            // Looks for the table entry equal to second's matrix times first's. For example, 2
            // then 2 gives 0.
            if (m[0] == b[0] * a[0] + b[1] * a[2] && m[1] == b[0] * a[1] + b[1] * a[3]
                    && m[2] == b[2] * a[0] + b[3] * a[2] && m[3] == b[2] * a[1] + b[3] * a[3]) {
                return t;
            }
        }
        // The eight matrices are closed under this product, so this return is only reached with a
        // bad table.
        return 0;
    }

    /** Draw the frame shown with its feet at x + dx, y + dy. */
    public void paint(final Graphics g, final int dx, final int dy) {
        if (visible && sheet != null) {
            // A sequence entry names an entry of frames, which in turn names the sheet frame.
            final Image img = sheet.imageAt(frames[sequences[animation][animState[0][0]]]);
            // Bottom-centre anchoring puts the feet at x, y.
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x + dx, y + dy, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
