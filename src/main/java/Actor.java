/*
 * Models a game object whose data lives in the short array state, read by index: 2 instance flags,
 * 3 action, 5 script gate, 6 animation set, 7 frame, 8 and 9 position, 10 to 13 bounds, 15 mode.
 * init attaches the array, registers with GameWorld and calls the subclass setup. After that,
 * process runs or resumes the actor's script on each call and then calls checkAction, and draw
 * renders the frame and hands animState to the animation. Static fields such as currentMap and the
 * anchor buffers are shared by all actors, so their contents hold only during one call.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    public short[] state;
    public short typeId;
    public int[] stats;
    public short[] extras;
    protected short lastX;
    protected short lastY;
    protected short lastMode;
    private short pathX;
    private short pathY;
    public short frameCount = 0;
    /**
     * Index 0 is the step within the current pose sequence, since pose entries are read at
     * animState[0] << 1. isIdle, canAct and setFrame treat index 1 as a second counter that must
     * be zero.
     */
    public short[] animState = new short[2];
    public short targetX;
    public short targetY;
    public short targetFlag;
    public byte kind;
    /**
     * getBounds refills and returns this same array, so a caller that keeps it sees the next
     * call's values.
     */
    private short[] boundsBuf = new short[4];
    private int facing;
    protected int actionTimer;
    protected boolean autoReturn;
    protected byte currentDir;
    protected byte prevDir;
    /**
     * Static buffers handed to getAnchors: computeSlide returns tmpStateA and computePath returns
     * tmpStateB for every actor, so each result is overwritten by the next call of the same
     * method.
     */
    private static short[] tmpStateA = new short[4];
    private static short[] tmpStateB = new short[4];
    public byte[][] spriteData;
    public byte[][] scripts;
    public byte[] flags;
    /**
     * scriptIndex, resumeIndex and resumeOffset use -1 for no running or paused script, and save
     * and load carry them.
     */
    private int scriptIndex;
    private int resumeIndex;
    private int resumeOffset;
    public int duration;
    public short mode;
    public boolean busy;
    protected Actor parent;
    private short savedFlags;
    /**
     * This is static, so the chunk count of moveSteps is shared by all actors and is valid only
     * inside one call.
     */
    private static int remainingSteps;
    private boolean initialized;
    private static Actor scanTarget;
    public static boolean autoUpdate = true;
    /**
     * One animation set is shared by all actors; loadMap clears it before each lookup, and
     * releaseCell and draw clear it again afterwards.
     */
    public static AnimationData currentMap;
    /**
     * changeDirection sets these from the new frame's action type and parameter, and
     * Combatant.update uses them as the snap distances on x and y.
     */
    protected short mapCellA;
    protected short mapCellB;

    /**
     * The -1 values mark no facing, no direction and no script, so process starts a fresh script
     * on its first eligible call.
     */
    public Actor() {
        facing = -1;
        currentDir = -1;
        prevDir = -1;
        scriptIndex = -1;
        resumeIndex = -1;
        resumeOffset = -1;
        mode = 0;
        initialized = false;
    }

    /**
     * Unlike the three methods below, this reads flags shared by the whole type from
     * GameWorld.typeFlags, not this instance's state[2].
     */
    public final boolean hasFlag(int flag) {
        if ((GameWorld.typeFlags[typeId] & flag) != 0) {
            return true;
        }
        return false;
    }

    public final void setFlag(int flag) {
        state[2] |= flag;
    }

    public final void clearFlag(int flag) {
        state[2] &= ~flag;
    }

    public final boolean testFlag(int flag) {
        return (state[2] & flag) != 0;
    }

    /**
     * The order matters: the action is reset and the actor is registered before the subclass setup
     * runs. The mode call happens only when state has a slot 15, and it lets an overriding setMode
     * react to the stored mode.
     */
    public final void init(short[] data) {
        state = data;
        state[3] = 0;
        GameWorld.register(this);
        lastX = state[8];
        lastY = state[9];
        setup();
        if (state.length > 15) {
            lastMode = state[15];
            setMode(lastMode);
        } else {
            lastMode = 0;
        }
        prevDir = currentDir = toAnim(state[7]);
    }

    public void onStart() {
    }

    public void onEnd() {
    }

    public final short[] getBounds() {
        boundsBuf[0] = state[10];
        boundsBuf[1] = state[11];
        boundsBuf[2] = state[12];
        boundsBuf[3] = state[13];
        return boundsBuf;
    }

    /**
     * The base class ignores direction. Subclasses use it to pick the animation after calling
     * this.
     */
    public void setTarget(Actor parentRef, int direction, int duration, boolean autoReturnFlag) {
        actionTimer = duration;
        autoReturn = autoReturnFlag;
        parent = parentRef;
    }

    public void update() {
    }

    /**
     * dir and visible are unused here. Combatant uses dir to turn toward the target.
     */
    public void place(short x, short y, short flags, short dir, boolean visible, Actor parentRef) {
        parent = parentRef;
        targetX = x;
        targetY = y;
        targetFlag = flags;
    }

    public final void setFacing(int facing) {
        if (this.facing != facing) {
            this.facing = facing;
        }
    }

    public abstract void setup();

    /**
     * Resetting frameCount lets action code count the frames since the action began.
     */
    public void setAction(short action) {
        state[3] = action;
        frameCount = 0;
    }

    public void setMode(short mode) {
        state[15] = mode;
    }

    /**
     * A negative cost means the subclass does not support that direction, and nothing changes. The
     * second parameter is not read. setFrame runs before loadMap, so the action type and parameter
     * come from the new frame. A value of 127 keeps the previous mapCellA or mapCellB.
     */
    public void changeDirection(short direction, short dir) {
        short nDir = getCost(direction);
        if (direction == currentDir) {
            return;
        }
        if (nDir >= 0) {
            currentDir = (byte) direction;
            setFrame(nDir);
            currentMap = loadMap();
            if (currentMap != null) {
                short aType = currentMap.getActionType(state[7]);
                short aParam = (short) currentMap.getActionParam(state[7]);
                if (aType != 127) {
                    mapCellA = aType;
                }
                if (aParam != 127) {
                    mapCellB = aParam;
                }
            }
        }
    }

    public abstract short getCost(short direction);

    public abstract byte toAnim(short direction);

    /**
     * A new frame always starts at step 0 with the second counter cleared.
     */
    public void setFrame(short frame) {
        state[7] = frame;
        animState[1] = 0;
        animState[0] = 0;
    }

    /**
     * It returns null, and leaves currentMap null, for a negative set id, an empty slot or an
     * exception during the lookup, because currentMap was cleared first.
     */
    public final AnimationData loadMap() {
        short mapId;
        currentMap = null;
        try {
            mapId = state[6];
            if (mapId < 0) {
                return null;
            }
            currentMap = GameWorld.animations[mapId];
            if (currentMap == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentMap;
    }

    public final boolean isIdle() {
        if (animState[0] == 0 && animState[1] == 0) {
            return true;
        }
        return false;
    }

    public void setPosition(short x, short y) {
        state[8] = x;
        state[9] = y;
    }

    /**
     * It does nothing when instance flag 512 is set, when the frame is negative or when there is
     * no animation set. Otherwise advanceFrame receives animState, and currentMap is left null.
     */
    public final void releaseCell() {
        if (testFlag(512)) {
            return;
        }
        short frameId = state[7];
        if (frameId < 0) {
            return;
        }
        currentMap = loadMap();
        if (currentMap == null) {
            return;
        }
        currentMap.advanceFrame(frameId, animState);
        currentMap = null;
    }

    /**
     * The pairs are 0 and 1 and 2 and 3, which moveSteps uses for -x and +x and -y and +y, then 4
     * and 7 and 5 and 6. Any other input gives -1.
     */
    public static final byte oppositeDir(int dir) {
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 7;
            case 5:
                return 6;
            case 6:
                return 5;
            case 7:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * It reads anchor box type 2 for the current frame and step, mirrors it when needed and places
     * it at the actor's position.
     */
    public final short[] computeSlide() {
        short mapId = state[6];
        short frameId = state[7];
        short animState0 = animState[0];
        short x = state[8];
        short y = state[9];
        short[] result = GameWorld.animations[mapId].getAnchors((byte) 2, frameId, animState0, tmpStateA);
        // Modes 0, 4 and 6 (and a state too short to hold a mode) are drawn mirrored, so the box
        // is shifted left by its width. For example, -10 and 30 become -30 and 10.
        if (state.length <= 15 || state[15] == 0 || state[15] == 4 || state[15] == 6) {
            short w = (short) (result[0] + result[2]);
            short half = (w < 0) ? (short) (-w) : w;
            result[0] = (short) (result[0] - half);
            result[2] = (short) (result[2] - half);
        }
        MathUtil.offset(result, x, y);
        return result;
    }

    /**
     * This is the same calculation as computeSlide, but with anchor type 1 and its own buffer, so
     * the two results can be held at once.
     */
    public final short[] computePath() {
        short[] result = GameWorld.animations[state[6]].getAnchors((byte) 1, state[7], animState[0], tmpStateB);
        if (state.length <= 15 || state[15] == 0 || state[15] == 4 || state[15] == 6) {
            short w = (short) (result[0] + result[2]);
            short half = (w < 0) ? (short) (-w) : w;
            result[0] = (short) (result[0] - half);
            result[2] = (short) (result[2] - half);
        }
        MathUtil.offset(result, state[8], state[9]);
        return result;
    }

    /**
     * Each pose entry is two values. For example, a pose offset of 40 at step 3 reads seqData[47].
     * The actor can act only when that value is nonzero and animState[1] is zero.
     */
    public final boolean canAct() {
        AnimationData map = loadMap();
        boolean posFlag = (map.seqData[map.poseOffsets[state[7]] + (animState[0] << 1) + 1] != 0);
        if (animState[1] == 0 && posFlag) {
            return true;
        }
        return false;
    }

    /**
     * It returns the low four bits of the same pose value that canAct tests. Combatant.queryCell
     * reads the high four bits.
     */
    public final int getCellFlags() {
        AnimationData map = loadMap();
        return (map.seqData[map.poseOffsets[state[7]] + (animState[0] << 1) + 1] & 0xf);
    }

    /**
     * It returns 0 for an actor with no animation set instead of calling loadMap.
     */
    public final int getCellValue() {
        if (state[6] < 0) {
            return 0;
        }
        AnimationData map = loadMap();
        return map.getPoseA(state[7], animState[0]);
    }

    /**
     * It tests only the other actor's position point against this actor's box, not box against
     * box.
     */
    public boolean collidesWith(Actor other) {
        short[] bounds = getBounds();
        return MathUtil.pointInRect(other.state[8], other.state[9], bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    public boolean isAttackable(Actor other) {
        return false;
    }

    /**
     * Moves in the given direction in steps of at most 4, stopping at blocked
     * tiles, at the camera bounds (for the player) or at a blocking attacker.
     * Returns the distance actually moved.
     */
    public final int moveSteps(short direction, int steps) {
        // pathX and pathY probe where the next chunk would lead, while newX and newY hold the
        // committed position.
        int step1;
        short newX = pathX = state[8];
        short newY = pathY = state[9];
        remainingSteps = steps;
        int moved = 0;
        while (remainingSteps > 0) {
            int blocked = 0;
            // The distance is split into chunks of 4. For example, 10 steps become 4, 4 and 2.
            if (remainingSteps > 4) {
                step1 = 4;
                remainingSteps -= 4;
            } else {
                step1 = remainingSteps;
                remainingSteps = 0;
            }
            // Only directions 0 to 3 move the probe. Any other direction probes the current
            // position.
            switch (direction) {
                case 0:
                    pathX = (short) (pathX - step1);
                    break;
                case 1:
                    pathX = (short) (pathX + step1);
                    break;
                case 2:
                    pathY = (short) (pathY - step1);
                    break;
                case 3:
                    pathY = (short) (pathY + step1);
                    break;
            }
            // A nonzero tile at the probe blocks the whole chunk.
            if (GameWorld.currentScene.tileAt(pathX, pathY) != 0 && step1 > 0) {
                blocked = step1;
            }
            // For the player only, a probe outside the camera bounds blocks the whole chunk.
            if (this == GameWorld.player) {
                short[] camBounds = Camera.viewBounds();
                if (!MathUtil.pointInRect(pathX, pathY, camBounds[0], camBounds[1], camBounds[2], camBounds[3])
                    && step1 > blocked) {
                    blocked = step1;
                }
            }
            // Attackers are checked only when this actor's state[0] is 8, and only those with
            // stats[18] at zero and instance flag 8.
            for (int i2 = 0; i2 < GameWorld.actorCount; i2++) {
                scanTarget = GameWorld.getActor(GameWorld.actorIds[i2]);
                if (scanTarget instanceof AttackerUnit && scanTarget.stats[18] == 0
                    && state[0] == 8 && scanTarget != this) {
                    short[] moveBounds = computePath();
                    // The box is tested where this chunk would take the actor.
                    MathUtil.offset(moveBounds, pathX - state[8], pathY - state[9]);
                    short[] targetBounds = new short[4];
                    for (int j = 0; j < 4; j++) {
                        targetBounds[j] = scanTarget.state[10 + j];
                    }
                    short blockFlag = 0;
                    if (scanTarget != null && scanTarget.testFlag(8)) {
                        if (MathUtil.overlaps(moveBounds, targetBounds)) {
                            boolean rightSide = false;
                            // rightSide is set when the attacker's left edge is at or right of the
                            // mover's left edge, or when the attacker spans the mover.
                            if (targetBounds[0] >= moveBounds[0]) {
                                rightSide = true;
                            }
                            if (targetBounds[0] < moveBounds[0] && targetBounds[2] > moveBounds[2]) {
                                rightSide = true;
                            }
                            // Moving left, the overlap is abs(target right minus mover left plus
                            // 1), for example 20 and 18 give 3, unless rightSide. Moving right, it
                            // is abs(mover right minus target left plus 1), for example 25 and 22
                            // give 4. Vertical moves never block.
                            switch (direction) {
                                case 0:
                                    if (moveBounds[2] > targetBounds[0] || moveBounds[2] > targetBounds[2]) {
                                        if (rightSide) {
                                            blockFlag = 0;
                                        } else {
                                            blockFlag = (short) Math.abs(targetBounds[2] - moveBounds[0] + 1);
                                        }
                                    } else {
                                        blockFlag = 0;
                                    }
                                    break;
                                case 1:
                                    if (targetBounds[2] > moveBounds[2]) {
                                        blockFlag = (short) Math.abs(moveBounds[2] - targetBounds[0] + 1);
                                    } else {
                                        blockFlag = 0;
                                    }
                                    break;
                                case 2:
                                    blockFlag = 0;
                                    break;
                                case 3:
                                    blockFlag = 0;
                                    break;
                                default:
                                    blockFlag = 1;
                                    break;
                            }
                        } else {
                            blockFlag = 0;
                        }
                        // The largest overlap from tiles, the camera or any attacker decides how
                        // much of the chunk is lost.
                        if (blockFlag > blocked) {
                            blocked = blockFlag;
                        }
                    }
                }
            }
            // blocked is the largest overlap found in this chunk, and only the remainder is
            // applied, never a step backwards.
            step1 -= Math.min(blocked, step1);
            switch (direction) {
                case 0:
                    newX = (short) (newX - step1);
                    break;
                case 1:
                    newX = (short) (newX + step1);
                    break;
                case 2:
                    newY = (short) (newY - step1);
                    break;
                case 3:
                    newY = (short) (newY + step1);
                    break;
            }
            // The probe is reset to the committed position, and any block ends the loop. For
            // example, with 10 steps and a block of 3 in the second chunk, the actor moves 4 plus
            // 1, which is 5.
            moved += step1;
            pathX = newX;
            pathY = newY;
            if (blocked > 0) {
                remainingSteps = 0;
            }
        }
        // The position is written only once, after all chunks.
        state[8] = newX;
        state[9] = newY;
        return moved;
    }

    /**
     * The fields are written in the order load reads them, so the two methods must change
     * together.
     */
    public void save(DataOutputStream out) throws IOException {
        MathUtil.writeShorts(state, out);
        MathUtil.writeInts(stats, out);
        out.writeBoolean(busy);
        out.writeInt(duration);
        out.writeInt(scriptIndex);
        out.writeInt(resumeIndex);
        out.writeInt(resumeOffset);
        MathUtil.writeByteArrays(scripts, out);
        out.writeShort(savedFlags);
    }

    /**
     * Each array is replaced with a new one read from the stream, not filled in place.
     */
    public void load(DataInputStream in) throws IOException {
        state = MathUtil.readShorts(in);
        stats = MathUtil.readInts(in);
        busy = in.readBoolean();
        duration = in.readInt();
        scriptIndex = in.readInt();
        resumeIndex = in.readInt();
        resumeOffset = in.readInt();
        scripts = MathUtil.readByteArrays(in);
        savedFlags = in.readShort();
    }

    /**
     * frameCount and onFrame run on every call, but scripts run only when state[5] is non-negative
     * and GameWorld is not busy.
     */
    public final boolean process() {
        ++frameCount;
        onFrame();
        if (state[5] >= 0 && !GameWorld.isBusy()) {
            // A busy actor with a positive duration counts down and frees itself at zero. With a
            // duration of 0, it stays busy until other code clears the flag, as Combatant and
            // TimerActor do for their parent.
            if (busy) {
                if (duration > 0) {
                    --duration;
                    if (duration <= 0) {
                        busy = false;
                    }
                }
            } else if (scriptIndex == -1 && resumeIndex == -1) {
                int resultIdx = -1;
                // A new script starts only when none is in progress. If it pauses, its resume
                // point is copied from GameWorld and the actor waits as busy.
                if ((resultIdx = GameWorld.findScript(this)) >= 0) {
                    scriptIndex = resultIdx;
                    GameWorld.startScript(this, scripts[scriptIndex]);
                    GameWorld.runScript(this);
                    if (!GameWorld.isScriptFinished()) {
                        busy = true;
                        resumeIndex = GameWorld.resumeIndex;
                        resumeOffset = GameWorld.resumeOffset;
                    } else {
                        GameWorld.scriptActive = false;
                        scriptIndex = -1;
                        GameWorld.finishScript(this);
                    }
                }
            } else {
                // A paused script continues from the stored point. The stored point is cleared
                // first, so a script that finishes leaves both values at -1.
                GameWorld.resumeScript(this, scripts[scriptIndex], resumeIndex, resumeOffset);
                resumeIndex = -1;
                resumeOffset = -1;
                if (!GameWorld.isScriptFinished()) {
                    busy = true;
                    resumeIndex = GameWorld.resumeIndex;
                    resumeOffset = GameWorld.resumeOffset;
                } else {
                    GameWorld.scriptActive = false;
                    scriptIndex = -1;
                    GameWorld.finishScript(this);
                }
            }
        }
        // checkAction runs on every call, even when scripts are skipped.
        return checkAction(state[3]);
    }

    public abstract boolean checkAction(short action);

    public void onPostUpdate() {
    }

    public void onFrame() {
    }

    /**
     * Instance modes 0, 4 and 6, or a state with no mode slot, draw mirrored. Type flag 32
     * switches to drawWithSuits. When autoUpdate is set, drawing also steps the animation through
     * releaseCell.
     */
    public void draw(Graphics g, int x, int w) {
        currentMap = null;
        currentMap = loadMap();
        try {
            if (!hasFlag(32)) {
                try {
                    currentMap.drawFrame(g, state[7], animState[0], x, w,
                        state.length <= 15 || state[15] == 0 || state[15] == 4 || state[15] == 6);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                currentMap.drawWithSuits(g, state[7], animState[0], x, w,
                    state.length <= 15 || state[15] == 0 || state[15] == 4 || state[15] == 6, null);
            }
            if (autoUpdate) {
                releaseCell();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentMap = null;
    }

    /**
     * The view is a fixed 240 by 320 rectangle from the camera origin. For example, a camera at
     * (100, 50) gives the box (100, 50, 340, 370).
     */
    public final boolean isOnScreen() {
        short[] screen = {(short) Camera.getX(), (short) Camera.getY(),
            (short) (Camera.getX() + 240), (short) (Camera.getY() + 320)};
        return MathUtil.inRange(state[8], state[9], screen);
    }
}
