import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for combat units.
 * Contains shared logic for facing a target, animation queries and the
 * floating messages drawn above the unit.
 */
public abstract class Combatant extends Actor {

    public static boolean criticalHit = false;

    public String label;

    protected Effect view;

    /** Parallel lists for the floating messages drawn above the combatant */
    private Vector messageAges = new Vector();
    /**
     * The three vectors are parallel: index i in each describes the same message, so every add,
     * remove and insert must touch all three together.
     */
    private Vector messageTexts = new Vector();
    private Vector messageValues = new Vector();

    /**
     * Lets a subclass decide whether it will deal with another combatant.
     */
    protected abstract boolean isTargetValid(Combatant other);

    protected abstract void onInteract(Combatant other);

    /**
     * Returns the damage of the combatant's hit.
     */
    protected int getDamage() {
        // stats[5] is the attack.
        return stats[5];
    }

    /**
     * Adjusts current HP by the given delta, clamping between 0 and max HP.
     *
     * @param delta Amount to add (negative for damage, positive for healing).
     */
    protected final void adjustHp(int delta) {
        stats[2] += delta;
        if (stats[2] < 0) {
            stats[2] = 0;
        } else if (stats[2] > stats[1]) {
            stats[2] = stats[1];
        }
    }

    /**
     * Adjusts current MP by the given delta, clamping between 0 and max MP.
     *
     * @param delta Amount to add (positive to restore, negative to consume).
     */
    protected final void adjustMp(int delta) {
        stats[4] += delta;
        if (stats[4] < 0) {
            stats[4] = 0;
        } else if (stats[4] > stats[3]) {
            stats[4] = stats[3];
        }
    }

    /**
     * Reads a value from the animation data for this combatant's current
     * sequence and frame.
     *
     * @param queryType Type of data to retrieve (0-3).
     * @return The queried byte value, or -1 if unavailable or animation playing.
     */
    protected final byte queryCell(byte queryType) {
        byte result = -1;
        if ((currentMap = loadMap()) != null) {
            switch (queryType) {
                case 0:
                    result = (byte) currentMap.getPoseB(state[7], animState[0]);
                    break;
                case 1:
                    result = (byte) currentMap.getPoseA(state[7], animState[0]);
                    break;
                case 2:
                case 3:
                    // Each frame takes two entries in seqData, and the second one holds the flags.
                    // For example, 0x35 yields 3 for types 2 and 3.
                    short poseData = currentMap.seqData[currentMap.poseOffsets[state[7]] + (animState[0] << 1) + 1];
                    result = (byte) ((poseData & 0xf0) >> 4);
                    break;
                default:
                    break;
            }
        }
        return animState[1] != 0 ? -1 : result;
    }

    /**
     * Stores the current frame values for query types 0 and 1.
     */
    protected void refresh() {
        setCell((byte) 0, queryCell((byte) 0));
        setCell((byte) 1, queryCell((byte) 1));
    }

    /**
     * Stores a value at the given index.
     *
     * @param index Slot index (0 or 1).
     * @param value Value to store.
     */
    protected abstract void setCell(byte index, byte value);

    /**
     * Places the combatant at a target position and switches to action 19.
     */
    public final void place(short targetX, short targetY, short flags, short direction, boolean instant, Actor parent) {
        super.place(targetX, targetY, flags, direction, instant, parent);
        // Skips the switch when already in action 19, so that a repeated place does not reset
        // frameCount.
        if (state[3] != 19) {
            setAction((short) 19);
            changeDirection(direction, state[15]);
        }
    }

    /**
     * Faces toward the target position and snaps to it once within range.
     * On arrival, returns to the idle action and releases the parent.
     */
    public final void update() {
        // Stays 1 when already on target, so arrival ends facing direction 1.
        short direction = 1;
        if (state[8] < targetX) {
            direction = 1;
            // Snaps to the target once it is closer than one cell width, so positions that are not
            // aligned to the step size still arrive.
            if (targetX - state[8] < mapCellA) {
                state[8] = targetX;
            }
        } else if (state[8] > targetX) {
            direction = 0;
            if (state[8] - targetX < mapCellA) {
                state[8] = targetX;
            }
        } else if (state[9] < targetY) {
            direction = 3;
            if (targetY - state[9] < mapCellB) {
                state[9] = targetY;
            }
        } else if (state[9] > targetY) {
            direction = 2;
            if (state[9] - targetY < mapCellB) {
                state[9] = targetY;
            }
        }
        // Mode tracks the direction of travel. It is only rewritten when that direction changes.
        if (direction != state[15]) {
            setMode(direction);
            changeDirection(currentDir, state[15]);
        }
        // Arrival restores the mode saved by place, returns to idle and lets the waiting parent
        // continue.
        if (targetX == state[8] && targetY == state[9]) {
            setMode(targetFlag);
            setAction((short) 0);
            changeDirection((short) 0, state[15]);
            if (parent != null) {
                parent.busy = false;
            }
        }
    }

    /**
     * Sets a timed target action and switches to action 20.
     */
    public final void setTarget(Actor parent, int direction, int speed, boolean instant) {
        super.setTarget(parent, direction, speed, instant);
        setAction((short) 20);
        changeDirection((short) direction, state[15]);
    }

    /**
     * Updates the action timer. When the animation sequence ends and the
     * timer expires, clears the parent's busy flag and optionally returns to idle.
     */
    public final void updateTimer() {
        currentMap = GameWorld.animations[state[6]];
        if (currentMap.isSequenceEnd(state[7], animState) && actionTimer > 0) {
            actionTimer--;
            if (actionTimer <= 0) {
                parent.busy = false;
                if (autoReturn) {
                    setAction((short) 0);
                    changeDirection((short) 0, state[15]);
                }
            }
        }
    }

    /**
     * Adds a floating message above this combatant.
     * The message rises upward and is removed after 10 frames.
     */
    public final void addMessage(int value, String prefix) {
        // The age is boxed in a one-element array so that it can sit in a Vector.
        messageAges.addElement(new int[1]);
        messageTexts.addElement(prefix);
        messageValues.addElement(value + "");
    }

    /**
     * Renders all floating messages above this combatant.
     * Messages rise upward as they age.
     */
    public final void drawMessages(Graphics g) {
        int idx = 0;
        while (idx < messageAges.size()) {
            int[] ages = (int[]) messageAges.elementAt(idx);
            String text = (String) messageTexts.elementAt(idx);
            String value = (String) messageValues.elementAt(idx);
            int age = ages[0];
            // The sprite group is drawn only for messages added with a non-null prefix.
            if (text != null) {
                GameUi.drawSpriteGroup(g, 66304, state[8] - Camera.getX(), state[9] - Camera.getY() - 80 - age * 5);
            }
            // value comes from an int, so only zero starts with '0'. Zero values therefore show no
            // number.
            if (value.charAt(0) != '0') {
                // Each frame of age lifts the message 5 pixels. At age 3 it sits 95 pixels above
                // the unit.
                GameUi.drawText(g, value, state[8] - Camera.getX(), state[9] - Camera.getY() - 80 - age * 5, 1);
            }

            age++;
            // The entry is removed and then reinserted at the same index with the new age, keeping
            // the three lists aligned. On its tenth draw it is not reinserted, and the next entry
            // takes its index.
            messageAges.removeElementAt(idx);
            messageTexts.removeElementAt(idx);
            messageValues.removeElementAt(idx);
            if (age < 10) {
                messageAges.insertElementAt(new int[]{age}, idx);
                messageTexts.insertElementAt(text, idx);
                messageValues.insertElementAt(value, idx);
                idx++;
            }
        }
    }
}
