/**
 * A timing actor whose direction is used directly as its frame and animation index. setTarget
 * switches it to action 1. Each checkAction call in action 1 at a sequence end lowers actionTimer,
 * and when it reaches zero the parent's busy flag is cleared and, with autoReturn, action 0 is
 * restored. checkAction always returns false.
 */
public final class TimerActor extends Actor {
    public final void setup() {
    }

    public final byte toAnim(short value) {
        return (byte) value;
    }

    public final boolean checkAction(short action) {
        switch (action) {
            case 1:
                currentMap = GameWorld.animations[state[6]];
                if (currentMap.isSequenceEnd(state[7], animState) && actionTimer > 0) {
                    actionTimer--;
                    if (actionTimer <= 0) {
                        parent.busy = false;
                        if (autoReturn) {
                            setAction((short) 0);
                        }
                    }
                }
                break;
        }
        return false;
    }

    public final short getCost(short map) {
        return map;
    }

    public final void setTarget(Actor parent, int direction, int time, boolean autoReturn) {
        super.setTarget(parent, direction, time, autoReturn);
        setAction((short) 1);
        changeDirection((short) direction, lastMode);
    }
}
