/*
 * Holds one static list of actors, kept ascending by state[1], and lets this actor highlight
 * whichever listed entry it currently overlaps. Action state 0 moves on held keys. On the 16512
 * press, with a flagged entry highlighted, it switches to state 1. It then rescans the list,
 * giving the old highlight direction 0 and the new one direction 1. State 1 waits until idle,
 * sends event 76 carrying the highlighted entry's state[1] and returns to state 0. select
 * highlights an entry directly and copies its state[8] and state[9] coordinates.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class ActorRegistry extends Actor
{
    /**
     * Index into actors of the highlighted entry, -1 when none; as a field it starts at 0, and the
     * first scan that finds no overlap sets it to -1.
     */
    private byte activeIndex;
    /**
     * Static, so every instance and the static helpers share one list.
     */
    private static Vector actors;

    static
    {
        byte[][] tags = {
                {1, 11, 11, 11}, {2, 0, 12, 1}, {3, 1, 12, 2}, {4, 2, 12, 3},
                {5, 3, 12, 4}, {6, 4, 6, 5}, {5, 7, 6, 5}, {6, 8, 7, 12},
                {7, 9, 8, 12}, {8, 10, 9, 12}, {9, 11, 10, 12}, {10, 0, 11, 0},
                {3, 9, 8, 2},};
        actors = new Vector();
    }

    public final void setup()
    {
    }

    public final short getCost(short key)
    {
        return key;
    }

    public final byte toAnim(short key)
    {
        return (byte) key;
    }

    public final boolean checkAction(short key)
    {
        int i;
        Actor actor;
        switch (key)
        {
            case 0:
                // Held keys are tested in a fixed order and only the first match moves, so holding
                // two of them moves one way only; the press is checked only when none is held.
                if (KeyInput.isHeld(4))
                {
                    moveSteps((short) 0, 4);
                }
                else if (KeyInput.isHeld(8))
                {
                    moveSteps((short) 1, 4);
                }
                else if (KeyInput.isHeld(1))
                {
                    moveSteps((short) 2, 4);
                }
                else if (KeyInput.isHeld(2))
                {
                    moveSteps((short) 3, 4);
                }
                else if (KeyInput.isPressed(16512))
                {
                    KeyInput.reset();

                    if (this.activeIndex >= 0 &&
                        ((Actor) actors.elementAt(this.activeIndex)).testFlag(16))
                    {
                        this.setAction((short) 1);
                        this.changeDirection((short) 1, this.state[15]);
                    }
                }

                // Picks the first entry with flag 16 that collides with this actor, so list order
                // breaks ties: with keys 3 and 7 both overlapping, key 3 wins.
                boolean selected = false;
                for (i = 0; i < actors.size(); i++)
                {
                    actor = (Actor) actors.elementAt(i);
                    if (actor.testFlag(16) && actor.collidesWith(this))
                    {
                        // Directions change only when the highlight moves to a different index, so
                        // an entry that stays highlighted is not sent changeDirection again each
                        // frame.
                        if (this.activeIndex != i)
                        {
                            if (this.activeIndex >= 0)
                            {
                                ((Actor) actors.elementAt(this.activeIndex))
                                    .changeDirection((short) 0, (short) 1);
                                this.activeIndex = (byte) i;
                                ((Actor) actors.elementAt(this.activeIndex))
                                    .changeDirection((short) 1, (short) 1);
                            }
                            else
                            {
                                this.activeIndex = (byte) i;
                                ((Actor) actors.elementAt(this.activeIndex))
                                    .changeDirection((short) 1, (short) 1);
                            }
                        }
                        selected = true;
                        break;
                    }
                }
                // With nothing overlapping, the old highlight is reset to direction 0 before the
                // index is cleared, since afterwards it could no longer be found.
                if (!selected && this.activeIndex >= 0)
                {
                    ((Actor) actors.elementAt(this.activeIndex))
                        .changeDirection((short) 0, (short) 1);
                    this.activeIndex = -1;
                }
                break;

            case 1:
                if (this.isIdle())
                {
                    GameWorld.sendEvent(76,
                        ((Actor) actors.elementAt(this.activeIndex)).state[1]);
                    this.setAction((short) 0);
                    this.changeDirection((short) 0, this.state[15]);
                }
                break;
        }
        // Returns false for every key.
        return false;
    }

    public final void select(Actor actor)
    {
        if (actor == null)
            return;

        Enumeration e = actors.elements();
        while (e.hasMoreElements())
        {
            Actor other = (Actor) e.nextElement();
            other.changeDirection((short) 0, other.state[15]);
        }

        // If actor is not in the list, indexOf gives -1, so no entry stays highlighted even though
        // actor itself is switched to direction 1.
        this.activeIndex = (byte) actors.indexOf(actor);
        actor.changeDirection((short) 1, actor.state[15]);
        this.state[8] = actor.state[8];
        this.state[9] = actor.state[9];
    }

    public static void clearAll()
    {
        actors.removeAllElements();
    }

    // Keeps the list ordered by state[1]; an actor with an already present key is ignored.
    public static void addSorted(Actor actor)
    {
        if (actor == null)
            return;

        // Walks from the front and inserts before the first larger key: with keys 2, 5, 9, adding
        // 7 lands at index 2, adding 10 is appended and adding 5 changes nothing.
        int idx = 0;
        boolean inserted = false;
        Enumeration e = actors.elements();
        while (e.hasMoreElements())
        {
            Actor other = (Actor) e.nextElement();
            if (other.state[1] == actor.state[1])
            {
                inserted = true;
                break;
            }
            else if (other.state[1] > actor.state[1])
            {
                actors.insertElementAt(actor, idx);
                inserted = true;
                break;
            }
            idx++;
        }
        if (!inserted)
        {
            actors.addElement(actor);
        }
    }

    public static Actor getActor(int idx)
    {
        // Indexes out of range, including -1, yield null instead of throwing.
        if (idx >= 0 && idx < actors.size())
        {
            return (Actor) actors.elementAt(idx);
        }
        return null;
    }
}
