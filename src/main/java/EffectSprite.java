/*
 * Manages a fixed pool of sprites that display goods. activate binds a Goods, starts action 0 in a
 * direction taken from the goods id, sets flags 8 and 16 and stores the sprite in the first
 * inactive slot. Each frame, onFrame or broadcastState runs every active slot's checkAction and
 * passes its coordinates to EffectRenderer. A sprite waits in action 1 for the 16512 press while
 * the player's coordinates are inside its path box. Then, in action 2 once idle, it frees its slot
 * and adds the goods to GameData.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectSprite extends Actor
{
    private boolean active;
    private Goods target;
    /**
     * Shared scratch reference, overwritten by both activate and drawSlot.
     */
    private static EffectSprite current;
    private static EffectSprite[] pool = new EffectSprite[16];

    /**
     * Must run before anything reads pool, since the array starts full of nulls and every loop
     * dereferences each slot.
     */
    public static void initPool()
    {
        for (int i = 0; i < pool.length; i++)
        {
            pool[i] = new EffectSprite();
        }
    }

    public static EffectSprite activate(EffectSprite inst, Goods data)
    {
        EffectSprite.current = inst;
        EffectSprite.current.target = data;
        // stats[16] holds the goods id and is reused as the direction on every action change; it
        // needs the 17-entry stats array that setup allocates.
        EffectSprite.current.stats[16] = data.id;
        EffectSprite.current.setAction((short) 0);
        EffectSprite.current.changeDirection(
            (short) EffectSprite.current.stats[16],
            EffectSprite.current.state[15]);
        EffectSprite.current.setFlag(8);
        EffectSprite.current.setFlag(16);

        // The sprite replaces the object in the first inactive slot; with all 16 slots active it
        // is returned but neither stored nor marked active, so no loop will run it.
        for (int i = 0; i < pool.length; i++)
        {
            if (!pool[i].active)
            {
                EffectSprite.current.active = true;
                pool[i] = EffectSprite.current;
                break;
            }
        }
        return EffectSprite.current;
    }

    public final void onFrame()
    {
        // Walks the whole static pool, so calling it on any instance drives every active sprite.
        for (int i = 0; i < pool.length; i++)
        {
            if (pool[i].active)
            {
                pool[i].checkAction(pool[i].state[3]);
                EffectRenderer.render((short) i, (byte) 5,
                    pool[i].state[8], pool[i].state[9],
                    pool[i].state[4]);
            }
        }
    }

    public static void broadcastState()
    {
        for (int i = 0; i < pool.length; i++)
        {
            if (pool[i].active)
            {
                pool[i].checkAction(pool[i].state[3]);
                EffectRenderer.render((short) i, (byte) 5,
                    pool[i].state[8], pool[i].state[9],
                    pool[i].state[4]);
            }
        }
    }

    public static void drawSlot(Graphics g, int idx)
    {
        // idx must be 0 to 15; drawing subtracts the camera position to turn world coordinates
        // into screen coordinates.
        EffectSprite.current = pool[idx];
        if (EffectSprite.current.active)
        {
            EffectSprite.current.draw(g,
                EffectSprite.current.state[8] - Camera.getX(),
                EffectSprite.current.state[9] - Camera.getY());
        }
    }

    public final boolean checkAction(short key)
    {
        switch (key)
        {
            case 0:
                if (this.isIdle())
                {
                    this.setAction((short) 1);
                    this.changeDirection(
                        (short) this.stats[16], this.state[15]);
                }
                return true;

            case 1:
                if (KeyInput.isPressed(16512) && MathUtil.inRange(
                    PlayerActor2.instance.state[8],
                    PlayerActor2.instance.state[9],
                    this.computePath()))
                {
                    this.setAction((short) 2);
                    this.changeDirection(
                        (short) this.stats[16], this.state[15]);
                }
                return true;

            case 2:
                if (this.isIdle())
                {
                    // Clearing active frees this slot for the next activate.
                    this.active = false;
                    this.clearFlag(8);
                    this.clearFlag(16);
                    GameData.addGoods(this.target);
                }
                return true;
        }
        return false;
    }

    public final byte toAnim(short key)
    {
        return 0;
    }

    public final short getCost(short key)
    {
        return key;
    }

    public final void setup()
    {
        this.stats = new int[17];
        this.stats[16] = this.state[16];
    }
}
