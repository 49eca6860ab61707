/**
 * 8.8 fixed point maths. Angles are degrees in 8.8 fixed point.
 */
public final class MathUtil {

    public static int toFixed(final int value) {
        return value << 8;
    }

    /** toFixedDecimal(2, 500) is 2.5. */
    public static int toFixedDecimal(final int whole, final int thousandths) {
        // (500 << 8) / 1000 is 128, so 2.5 is 640. Fractions round down to the next 1/256.
        return (whole << 8) + (thousandths << 8) / 1000;
    }

    public static int toInt(final int fixed) {
        return fixed >> 8;
    }

    public static int multiply(final int a, final int b) {
        // The multiply is widened to long, so the product of two 8.8 values cannot overflow before
        // the shift.
        return (int) ((long) a * b >> 8);
    }

    public static int divide(final int a, final int b) {
        // A b of 0 throws ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    public static int sin(final int angle) {
        return (int) (Math.sin(Math.toRadians(angle / 256.0)) * 256);
    }

    public static int cos(final int angle) {
        return (int) (Math.cos(Math.toRadians(angle / 256.0)) * 256);
    }

    /** The angle of (x, y), from -90 up to 270 degrees, so that both facings see a cone without a wrap. */
    public static int atan2(final int y, final int x) {
        if (x == 0) {
            // Straight up or down, -90 or 90 degrees in 8.8. For x and y both 0 the result is 90
            // degrees.
            return y < 0 ? -90 << 8 : 90 << 8;
        }
        final double z = (double) y / x;
        final double a = Math.abs(z);
        // atan for |z| <= 1, and pi/2 - atan(1/z) beyond it.
        double r = a <= 1 ? atan(a) : Math.PI / 2 - atan(1 / a);
        if (z < 0) {
            r = -r;
        }
        if (x < 0) {
            // Negative x adds 180 degrees, which gives the range -90 to 270. For example, y 0 and
            // x -1 gives 180 << 8, which is 46080.
            r += Math.PI;
        }
        return (int) (Math.toDegrees(r) * 256);
    }

    private static double atan(final double z) {
        // Exact at both ends of 0 to 1, because z(z - 1) vanishes there: atan(1) gives pi/4.
        return Math.PI / 4 * z - z * (z - 1) * (0.2447 + 0.0663 * z);
    }

    /** The vector from (x1, y1) to (x2, y2). */
    public static int[] vector(final int x1, final int y1, final int x2, final int y2) {
        return new int[] { x2 - x1, y2 - y1 };
    }

    public static int cross(final int[] a, final int[] b) {
        return a[0] * b[1] - a[1] * b[0];
    }
}
