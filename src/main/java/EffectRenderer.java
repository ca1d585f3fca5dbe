import javax.microedition.lcdui.Graphics;

/**
 * The per-frame draw list. Entries are added during the update and drawn back to front by y:
 * kind 3 is a pooled Effect, kind 5 an EffectSprite slot, and kind 0 an actor by its id.
 */
public final class EffectRenderer {
    private static short[] ids = new short[256];
    private static byte[] kinds = new byte[256];
    private static int[] xs = new int[256];
    private static int[] ys = new int[256];
    private static int count;

    public static void clear() {
        count = 0;
    }

    /**
     * Inserts an entry in y order; entries past the list's size are dropped. z is the height above
     * the ground, which each kind applies itself.
     */
    public static void render(short id, byte kind, int x, int y, int z) {
        // When all 256 entries are taken, the new entry is lost without notice.
        if (count >= ids.length) {
            return;
        }
        int i = count++;
        // The strict comparison keeps entries of equal y in the order they were added, so the
        // later one draws on top.
        while (i > 0 && ys[i - 1] > y) {
            ids[i] = ids[i - 1];
            kinds[i] = kinds[i - 1];
            xs[i] = xs[i - 1];
            ys[i] = ys[i - 1];
            i--;
        }
        ids[i] = id;
        kinds[i] = kind;
        xs[i] = x;
        ys[i] = y;
    }

    public static void draw(Graphics g) {
        for (int i = 0; i < count; i++) {
            switch (kinds[i]) {
                case 3:
                    Effect.drawPooled(g, ids[i]);
                    break;
                case 5:
                    EffectSprite.drawSlot(g, ids[i]);
                    break;
                default:
                    // Every kind other than 3 and 5 lands here. xs and ys are level coordinates,
                    // so the camera is subtracted to reach the screen.
                    GameWorld.getActor(ids[i]).draw(g, xs[i] - Camera.getX(), ys[i] - Camera.getY());
                    break;
            }
        }
    }
}
