/**
 * A combatant whose setup copies its settings from state slots into a fresh stats array, then runs
 * an action state machine through checkAction. A hit puts it in action 13, which returns to 0 once
 * idle or moves to 18 when stats[2] is zero or below. Action 18 may drop goods through a pooled
 * EffectSprite and grants experience. Once idle it clears flags 16 and 8 and sets 256. refresh
 * reads two cell values per call: the first runs hit checks against the player and other actors,
 * the second triggers GameWorld effects.
 */
public final class AttackerUnit extends Combatant
{
    public final void setup()
    {
        // A new array each setup, so values from an earlier setup are discarded and counters 7, 8,
        // 10 and 11 restart at 0.
        this.stats = new int[20];
        this.setAction((short) 0);
        this.setMode(this.lastMode);
        this.changeDirection(this.prevDir, this.state[15]);
        this.state[8] = this.lastX;
        this.state[9] = this.lastY;
        // stats[2] is the value the action 13 and 18 branches test against zero, while stats[1]
        // keeps the starting copy; stats[3] and stats[4] are paired the same way from state[24].
        this.stats[2] = this.stats[1] = this.state[23];
        this.stats[4] = this.stats[3] = this.state[24];
        this.stats[5] = this.state[19];
        this.stats[6] = this.state[20];
        this.stats[8] = 0;
        this.stats[7] = 0;
        this.stats[10] = 0;
        this.stats[11] = 0;
        this.stats[15] = this.state[36];
        this.stats[14] = this.state[35];
        this.stats[13] = this.state[34];
        this.stats[12] = this.state[33];
        this.stats[17] = this.state[39];
        this.stats[15] = this.state[36];
        this.stats[16] = this.state[37];
        this.stats[18] = this.state[38];
        this.stats[19] = this.state[41];
    }

    public final void onInteract(Combatant attacker)
    {
        // Chooses mode 1 when the striker's state[8] is greater than or equal to its own and 0
        // otherwise; with both at 40 it picks 1.
        if (attacker.state[8] >= this.state[8])
            this.setMode((short) 1);
        else
            this.setMode((short) 0);
        this.adjustHp(-attacker.getDamage());
        this.setAction((short) 13);
        this.changeDirection((short) 5, this.state[15]);
    }

    public final boolean checkAction(short key)
    {
        switch (key)
        {
            // Actions 0 and 6 do nothing here but still report the key as handled.
            case 0:
                return true;

            case 6:
                return true;

            case 13:
                if (this.isIdle())
                {
                    // The outcome is decided only when idle and past frame 1, so the hit action
                    // plays out before the unit returns to 0 or goes to 18.
                    if (this.frameCount > 1)
                    {
                        if (this.stats[2] <= 0)
                        {
                            this.setAction((short) 18);
                            this.changeDirection((short) 9,
                                this.state[15]);
                        }
                        else if (this.stats[2] > 0)
                        {
                            this.setAction((short) 0);
                            this.changeDirection((short) 0,
                                this.state[15]);
                        }
                    }
                }
                return true;

            case 18:
                if (this.canAct() && this.getCellValue() == 1)
                {
                    if (this.stats[2] <= 0)
                    {
                        Actor effect;
                        Goods g;
                        // A drop needs both a chance roll on stats[12] and the actor numbered
                        // stats[14] to be an EffectSprite; the goods come from stats[19] and
                        // appear at this unit's coordinates.
                        if (MathUtil.chance(this.stats[12]) &&
                            (effect = GameWorld.getActor(this.stats[14]))
                                instanceof EffectSprite)
                        {
                            g = Goods.create(this.stats[19]);
                            effect.setPosition(this.state[8], this.state[9]);
                            EffectSprite.activate((EffectSprite) effect, g);
                        }
                        // Experience from stats[13] is granted whether or not anything dropped.
                        PlayerActor2.instance.addExp(this.stats[13]);
                    }
                }
                if (this.isIdle())
                {
                    // Other units' handleHitCell loops skip any actor with flag 256, so a finished
                    // unit is no longer struck.
                    this.clearFlag(16);
                    this.clearFlag(8);
                    this.setFlag(256);
                }
                return true;
        }
        return false;
    }

    public final byte toAnim(short key)
    {
        return (byte) key;
    }

    public final short getCost(short key)
    {
        return key;
    }

    protected final boolean isTargetValid(Combatant target)
    {
        if (target == null)
            return false;

        short[] weaponAabb = this.computePath();
        // A zero-size box, with the first corner equal to the second such as 10,20,10,20, counts
        // as no strike and fails before any overlap test.
        if (weaponAabb[0] == weaponAabb[2] && weaponAabb[1] == weaponAabb[3])
            return false;

        if (MathUtil.overlaps(target.getBounds(), weaponAabb))
            return true;

        return false;
    }

    protected final void refresh()
    {
        // Hit cell first, event cell second, on every call.
        this.setCell((byte) 0, this.queryCell((byte) 0));
        this.setCell((byte) 1, this.queryCell((byte) 1));
    }

    protected final void setCell(byte cellType, byte value)
    {
        switch (cellType)
        {
            case 0:
                this.handleHitCell(value);
                return;

            case 1:
                this.handleEventCell(value);
                return;
        }
    }

    private void handleHitCell(byte value)
    {
        switch (value)
        {
            case 1:
                // Tests this unit's bounds against the other side's computePath box, the reverse
                // of isTargetValid.
                short[] myHitbox = this.getBounds();

                if (PlayerActor2.instance != null &&
                    !PlayerActor2.instance.testFlag(256))
                {
                    short[] theirHitbox = PlayerActor2.instance.computePath();
                    if (MathUtil.overlaps(myHitbox, theirHitbox))
                    {
                        // When the player's box overlaps and the player has flag 8, only the
                        // player may strike back, and the method returns without scanning other
                        // actors even if isTargetValid fails.
                        if (PlayerActor2.instance.testFlag(8))
                        {
                            if (PlayerActor2.instance.isTargetValid(this))
                            {
                                PlayerActor2.instance.onInteract(this);
                            }
                            return;
                        }
                    }
                }

                // The loop keeps going after a hit, so every other overlapping player or attacker
                // in the same frame is struck.
                for (int i = 0; i < GameWorld.actors.length; i++)
                {
                    Actor other = GameWorld.actors[i];
                    if (other != null && other != this && !other.testFlag(256))
                    {
                        short[] otherHitbox = other.computePath();
                        if (MathUtil.overlaps(myHitbox, otherHitbox))
                        {
                            // The two type checks are separate ifs, so an actor is handled by each
                            // one it matches; a player is first put into action 12 and direction 7
                            // before onInteract, while another unit reacts only through its own
                            // onInteract.
                            if (other instanceof PlayerActor)
                            {
                                PlayerActor player = (PlayerActor) other;
                                player.setAction((short) 12);
                                player.changeDirection((short) 7,
                                    this.state[15]);
                                player.onInteract(this);
                            }
                            if (other instanceof AttackerUnit)
                            {
                                AttackerUnit enemy = (AttackerUnit) other;
                                enemy.onInteract(this);
                            }
                        }
                    }
                }
                break;
        }
    }

    private void handleEventCell(byte value)
    {
        // Values 1 to 4 pair two first arguments with two third arguments; 7 and 8 call
        // playEffect, and any other value does nothing.
        switch (value)
        {
            case 1:
                GameWorld.showEffect(8, 100, 0);
                break;
            case 2:
                GameWorld.showEffect(16, 100, 0);
                break;
            case 3:
                GameWorld.showEffect(8, 100, 16777215);
                break;
            case 4:
                GameWorld.showEffect(16, 100, 16777215);
                break;
            case 7:
                GameWorld.playEffect(4, 10000);
                break;
            case 8:
                GameWorld.playEffect(0, 0);
                break;
        }
    }
}
