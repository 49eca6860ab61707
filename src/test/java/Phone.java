import java.lang.reflect.Field;

/**
 * Starts the game in the headless emulator, sharing its classes, and plays it as a person would:
 * keys pressed on the Input canvas, one frame of the loop at a time.
 */
public final class Phone {

    /**
     * Key codes the canvas is given for arrows, fire and soft keys. Other keys pass their
     * characters, such as '5'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Start the MIDlet and wait until its title menu shows. */
    public static void start() {
        // With the system class loader, the MIDlet and these tests share one copy of each class,
        // so static fields read here are the game's own.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
        until(() -> shown() instanceof MenuScreen, 400);
    }

    public static Object shown() {
        return get(Input.class, "current");
    }

    public static GameCanvas game() {
        return (GameCanvas) shown();
    }

    public static Sprite player() {
        return (Sprite) get(game(), "player");
    }

    /** A number field of the game shown. */
    public static int number(final String field) {
        return ((Number) get(game(), field)).intValue();
    }

    /** Wait n frames of the loop. */
    public static void frames(final int n) {
        for (int i = 0; i < n; ++i) {
            // One frame has passed once the tick count changes.
            final int tick = Input.getTicks();
            until(() -> Input.getTicks() != tick, 50);
        }
    }

    /** Wait for a condition, at most the given frames. */
    public static void until(final java.util.function.BooleanSupplier condition, final int most) {
        // Each frame allows 12 sleeps of 5 ms, or 60 ms. 100 frames give up to about 6 seconds.
        for (int i = 0; i < most * 12 && !condition.getAsBoolean(); ++i) {
            sleep();
        }
        // Checked once more, so a condition met during the last sleep still counts.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached in " + most + " frames");
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Press and release a key; the frame after the release has run. */
    public static void press(final int code) {
        hold(code, 1);
    }

    public static void hold(final int code, final int n) {
        // One frame before the press and one after the release, so each edge lands in its own
        // frame and the release has been read on return.
        frames(1);
        Input.instance.keyPressed(code);
        frames(n);
        Input.instance.keyReleased(code);
        frames(1);
    }

    public static void tap() {
        frames(1);
        // The pointer is pressed and never released.
        Input.instance.pointerPressed(10, 10);
        frames(1);
    }

    /** A field of an object, or a static one of a class, whatever its access. */
    public static Object get(final Object owner, final String name) {
        try {
            // A Class as owner means a static field. getDeclaredField finds only fields declared
            // on that class itself, not inherited ones.
            final Class c = owner instanceof Class ? (Class) owner : owner.getClass();
            final Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(final Object owner, final String name, final Object value) {
        try {
            // Unlike get, this takes only instance fields of the object's own class.
            final Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
