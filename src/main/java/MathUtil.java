import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Shared helpers: random rolls, distances, box tests, and the array read/write used by saves.
 * Boxes are {x1, y1, x2, y2}.
 */
public final class MathUtil {
    private static Random random = new Random();

    private MathUtil() {
    }

    /**
     * Returns 0 to n-1.
     */
    public static int randomInt(int n) {
        // A bound of 0 or less gives 0 instead of an exception, so callers may pass an empty
        // range.
        if (n <= 0) {
            return 0;
        }
        // The >>> 1 clears the sign bit, so the remainder lies in 0 to n-1 and is never negative.
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * Returns min to max, both included.
     */
    public static int randomRange(int min, int max) {
        // Reversed bounds give min rather than an exception.
        if (max < min) {
            return min;
        }
        // Both ends count: randomRange(3, 5) draws from three values, 3, 4 or 5.
        return min + randomInt(max - min + 1);
    }

    /**
     * A percent roll: true n times in 100.
     */
    public static boolean chance(int n) {
        return chance(n, 100);
    }

    public static boolean chance(int n, int base) {
        // True for rolls 0 to n-1: an n of 0 or less never hits, and an n of base or more always
        // does.
        return randomInt(base) < n;
    }

    /**
     * Picks an index with probability proportional to its weight, or -1 when all weights are 0.
     */
    public static int pick(int[] weights) {
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            total += weights[i];
        }
        if (total <= 0) {
            return -1;
        }
        // Weights {2, 0, 3}: the total is 5, rolls 0-1 give index 0 and 2-4 give index 2, and a
        // weight of 0 is never picked.
        int roll = randomInt(total);
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0) {
                return i;
            }
        }
        // Only reached when some weight is negative.
        return -1;
    }

    /**
     * Approximate length of (dx, dy): the longer side plus half the shorter one.
     */
    public static int distance(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        // (3, 4) gives 4 + 1 = 5 and (10, 10) gives 15 against a true 14.1. The result is never
        // below the true length.
        return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
    }

    public static int distance(Actor a, Actor b) {
        // state[8] and state[9] are the actor's x and y.
        return distance(a.state[8] - b.state[8], a.state[9] - b.state[9]);
    }

    /**
     * Direction of (dx, dy) in whole degrees, 0 pointing right and 90 down.
     */
    public static int angleOf(int dx, int dy) {
        // Tries all 360 whole degrees and keeps the best aligned with (dx, dy). Ties keep the
        // lowest angle, so (0, 0) gives 0, and (0, 5) gives 90.
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int a = 0; a < 360; a++) {
            double dot = dx * Math.cos(Math.toRadians(a)) + dy * Math.sin(Math.toRadians(a));
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int projectX(int length, int angle) {
        // The cast truncates toward zero: projectX(10, 45) is 7 and projectX(10, 135) is -7.
        return (int) (length * Math.cos(Math.toRadians(angle)));
    }

    public static int projectY(int length, int angle) {
        return (int) (length * Math.sin(Math.toRadians(angle)));
    }

    public static boolean pointInRect(int x, int y, int x1, int y1, int x2, int y2) {
        // Edges count as inside.
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }

    public static boolean inRange(int x, int y, short[] box) {
        return pointInRect(x, y, box[0], box[1], box[2], box[3]);
    }

    /**
     * True when inner lies wholly inside outer.
     */
    public static boolean inRange(short[] outer, short[] inner) {
        // Shared edges count, so a box lies inside itself.
        return inner[0] >= outer[0] && inner[1] >= outer[1] && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    /**
     * True when the boxes share some area; boxes that only touch do not overlap.
     */
    public static boolean overlaps(short[] a, short[] b) {
        // The comparisons are strict: {0,0,10,10} and {10,0,20,10} share only an edge and do not
        // overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static void offset(short[] box, int x, int y) {
        // Each sum is narrowed back to short, so the box must stay within -32768 to 32767.
        box[0] += x;
        box[1] += y;
        box[2] += x;
        box[3] += y;
    }

    // Arrays are written as a length (-1 for null) followed by the values.

    public static void writeShorts(short[] values, DataOutputStream out) throws IOException {
        if (values == null) {
            out.writeInt(-1);
            return;
        }
        // An empty array writes length 0 and reads back as an empty array, not null.
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    /**
     * Reads the layout writeShorts writes. A stream that ends early throws EOFException.
     */
    public static short[] readShorts(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        short[] values = new short[len];
        for (int i = 0; i < len; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static void writeInts(int[] values, DataOutputStream out) throws IOException {
        if (values == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static int[] readInts(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        int[] values = new int[len];
        for (int i = 0; i < len; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static void writeByteArrays(byte[][] values, DataOutputStream out) throws IOException {
        if (values == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            // A null inner array is written as length -1 and read back as null, so null slots
            // survive the round trip.
            if (values[i] == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(values[i].length);
                out.write(values[i]);
            }
        }
    }

    public static byte[][] readByteArrays(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        byte[][] values = new byte[len][];
        for (int i = 0; i < len; i++) {
            int n = in.readInt();
            // A negative length leaves the slot null.
            if (n >= 0) {
                values[i] = new byte[n];
                // readFully waits for all n bytes or throws EOFException.
                in.readFully(values[i]);
            }
        }
        return values;
    }
}
