/*
 * Runs short sprite animations, either as standalone objects or from a fixed pool of reusable
 * slots. Each draw paints the current frame from GameWorld.animations, asks that animation to
 * advance frameState, and counts down repetitions until the effect reports it has finished. Pooled
 * effects are taken with obtain, which marks a slot busy and stores its position, and drawPooled
 * frees the slot once its draw returns true. initPool must fill the pool before obtain is called.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {
    /**
     * Animation progress written by advanceFrame. Entry 0 is the frame step that gets painted, and
     * both entries returning to 0 is counted as one repetition.
     */
    private short[] frameState = new short[2];
    public short spriteIndex = 0;
    public short spriteFrame = 0;
    private boolean finished;
    private int repeatCount;
    private boolean worldCoords;

    /**
     * Shared scratch reference that is set to null after each draw.
     */
    private static AnimationData currentSprite = null;

    private static Effect[] pool = new Effect[127];
    /**
     * Drawing position for each slot: x, y and the z height that drawPooled and flushAll pass on.
     */
    private static short[][] params = new short[pool.length][3];
    /**
     * 1 marks a pool slot as taken and 0 as free.
     */
    private static byte[] inUse = new byte[pool.length];

    public Effect(short spriteIndex, short spriteFrame, int repeatCount, boolean worldCoords) {
        // The worldCoords argument is never used here. Every instance starts with worldCoords set
        // to false, so no camera offset is applied.
        reset(spriteIndex, spriteFrame, repeatCount, false);
    }

    private void reset(short spriteIndex, short spriteFrame, int repeatCount, boolean worldCoords) {
        this.spriteIndex = spriteIndex;
        this.spriteFrame = spriteFrame;
        this.frameState[1] = this.frameState[0] = 0;
        this.repeatCount = repeatCount;
        this.finished = false;
        this.worldCoords = worldCoords;
    }

    private boolean drawFrame(Graphics g, int x, int y, int z, short[] state, boolean mirror) {
        // A negative sprite index, as in the placeholders made by initPool, draws nothing and
        // reports finished at once.
        if (this.spriteIndex < 0) {
            return true;
        }

        try {
            currentSprite = GameWorld.animations[this.spriteIndex];

            // world coordinates are shifted by the camera position
            if (this.worldCoords) {
                x -= Camera.getX();
                y -= Camera.getY();
            }

            // z is subtracted from y, so a larger z paints the frame higher on screen.
            currentSprite.drawFrame(g, this.spriteFrame, state[0], x, y - z, mirror);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The frame is advanced even when painting threw.
        currentSprite = GameWorld.animations[this.spriteIndex];
        if (currentSprite != null) {
            currentSprite.advanceFrame(this.spriteFrame, this.frameState);
        }
        currentSprite = null;

        // With repeatCount 2, the first return of both entries to 0 leaves 1, and the second
        // leaves 0 and sets finished. A count of 0 or below is never decremented, so it never
        // finishes. finished stays set until reset.
        if (this.frameState[0] == 0 && this.frameState[1] == 0) {
            if (this.repeatCount > 0) {
                this.repeatCount--;
                if (this.repeatCount == 0) {
                    this.finished = true;
                }
            }
        }

        return this.finished;
    }

    public final boolean draw(Graphics g, int x, int y, int z, boolean mirror) {
        return drawFrame(g, x, y, z, this.frameState, mirror);
    }

    /**
     * Fills every slot with an idle placeholder (sprite -1) and marks it free. obtain dereferences
     * pool entries, so this must run first.
     */
    public static void initPool() {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Effect((short) -1, (short) -1, -1, false);
            inUse[i] = 0;
        }
    }

    /**
     * Takes the first free slot in index order and resets it to play one repetition. It returns
     * null when all 127 slots are busy. The stored position is 120, 160 and the given z.
     */
    public static Effect obtain(short spriteIndex, short spriteFrame, short x, short y, short z, int repeatCount, boolean worldCoords) {
        for (int i = 0; i < pool.length; i++) {
            if (inUse[i] == 0) {
                inUse[i] = 1;
                pool[i].reset(spriteIndex, spriteFrame, 1, false);
                params[i][0] = 120;
                params[i][1] = 160;
                params[i][2] = z;
                return pool[i];
            }
        }
        return null;
    }

    /**
     * Hands the index and stored position of each busy slot to EffectRenderer.render. Slots are
     * not freed here.
     */
    public static void flushAll() {
        for (int i = 0; i < pool.length; i++) {
            if (inUse[i] == 1 && pool[i] != null) {
                EffectRenderer.render((short) i, (byte) 3, params[i][0], params[i][1], params[i][2]);
            }
        }
    }

    public static void drawPooled(Graphics g, int index) {
        if (index < 0 || index >= pool.length) {
            return;
        }

        if (pool[index] == null || inUse[index] == 0) {
            return;
        }

        // A true result means the effect has finished, so the slot is marked free for obtain to
        // reuse.
        if (pool[index].draw(g, params[index][0], params[index][1], params[index][2], false)) {
            if (index < 0 || index >= pool.length) {
                return;
            }
            if (pool[index] != null && inUse[index] != 0) {
                inUse[index] = 0;
            }
        }
    }
}
