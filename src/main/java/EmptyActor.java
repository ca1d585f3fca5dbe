/**
 * An actor with empty stats and extras and no usable direction: getCost and toAnim give -1, so
 * changeDirection never acts.
 */
public final class EmptyActor extends Actor {
    public final void setup() {
        stats = new int[0];
        extras = new short[0];
    }

    public EmptyActor(int type) {
    }

    public final boolean checkAction(short action) {
        return false;
    }

    public final short getCost(short direction) {
        return -1;
    }

    public final byte toAnim(short direction) {
        return -1;
    }
}
