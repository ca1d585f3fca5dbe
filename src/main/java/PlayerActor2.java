/*
 * Runs the player-controlled fighter. onPostUpdate turns key state into a requested facing
 * (prevDir), a horizontal side and an actionType code, and checkAction reads those values on the
 * next step to switch actions, apply animation-driven steps and start skills or the EnemyUnit
 * companion. Base and derived values live in stats, bonuses build up in extras, and recalcStats
 * rebuilds the derived stats from the level table plus extras after item and effect changes.
 * Combat runs through setCell, which scans actors and calls their isTargetValid and onInteract,
 * with getDamage reading the activeSkill chosen by equipSlot. save and load must keep the same
 * field order, and the static followPoint is shared with other classes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Combatant subclass for the player; the static instance field is read in checkAction to get the
 * player's y when placing EnemyUnit.
 */
public final class PlayerActor2 extends Combatant {

    /**
     * Hit reaction. checkAction negates the animation step for this action, so a positive step
     * pushes the actor away from lastDirection.
     */
    private static final byte ACTION_HIT = 13;

    /**
     * Entered from action 12 when flag 128 is clear; goes back to action 0 once the animation is
     * idle.
     */
    private static final byte ACTION_STUN = 17;

    /**
     * Entered from action 12 when flag 128 is set; once idle it sets flag 0x100 and clears flags
     * 128, 16 and 8.
     */
    private static final byte ACTION_DIE = 18;

    /**
     * checkAction calls update() for this action and does nothing else.
     */
    private static final int ACTION_PLACE = 19;

    /**
     * checkAction skips refresh() for this action and only calls updateTimer().
     */
    private static final int ACTION_TIMED = 20;

    /**
     * checkAction accepts this action and returns true without changing anything.
     */
    private static final int ACTION_PLOT = 22;

    // 行走动作
    private static final byte ACTION_WALK = 3;
    // 角色攻击动作
    private static final byte ACTION_ATTACK = 6;

    // 奔跑动作
    private static final byte ACTION_RUN = 4;
    // 技法攻击动作B
    private static final byte SKILL_B = 5;

    /**
     * Holds x, y and facing. recordFollowPoint and setPosition write it, checkAction case 9 places
     * EnemyUnit at its x, and save and load persist it.
     */
    public static short[] followPoint = new short[3];

    /**
     * Goes up on each frame whose step is 6, and a nonzero step is applied only while it is
     * exactly 1. With step 6 on every frame: frame A has count 0, no move, count becomes 1; frame
     * B has count 1, resets, moves 6, count becomes 1 again. So a run of 6-steps moves on every
     * second frame.
     */
    private int comboCount = 0;
    /**
     * Last horizontal facing (0 or 1). checkAction updates it only when state[15] is 0 or 1, so
     * vertical movement keeps the old value for follow-point offsets and animation steps.
     */
    private short lastDirection;

    /**
     * Counter for recordFollowPoint; it starts at 0, so the first call only raises it to 1 and the
     * second call stores a point.
     */
    private byte cooldown = 0;

    /**
     * Skill used by getDamage; set only by equipSlot, so it is null until a slot is equipped.
     */
    private Skill activeSkill;

    /**
     * Per-frame request from onPostUpdate: 0 none, 1 held direction, 2 repeated left or right, 3
     * attack, 4 to 6 sub-weapons, 9 EnemyUnit launch. checkAction maps it to an action.
     */
    private byte actionType;
    /**
     * Facing requested this frame: 0 and 1 horizontal, 2 and 3 vertical. checkAction compares it
     * with state[15] to decide whether to turn.
     */
    private byte prevDir;
    /**
     * Horizontal side, 0 or 1. It goes to changeDirection and to drawFrame, which gets true when
     * it is 0.
     */
    private byte side;

    /**
     * Skill chosen by equipSlot(0) for a plain attack.
     */
    protected Skill mainWeapon;
    /**
     * Read and written only by save and load in this class.
     */
    private Skill backupWeapon;

    /**
     * Six entries indexed by a skill's property 6 in applyItem; only indexes 0 to 2 are copied
     * into subWeapons.
     */
    private Skill[] slots = new Skill[6];
    /**
     * Entries 0, 1 and 2 are fired by keys 32, 64 and 256. Property 3 is the cost: the first two
     * take it from stats[4], the third from stats[16].
     */
    protected Skill[] subWeapons = new Skill[3];

    /**
     * Persisted as a single byte by save and load.
     */
    private int itemCount;

    /**
     * Ten-entry buffer that setCell(0, 1) fills with the actors it hit and setCell(0, 6) reads to
     * attach effects.
     */
    private Combatant[] nearbyActors;

    /**
     * Counts actors hit by setCell(0, 1). checkAction sets it back to 0 once more than 2000 ms
     * have passed since lastHitTime.
     */
    public int hitCount;

    private long lastHitTime;

    /**
     * True between setCell(0, 8) and setCell(0, 9) or setFrame; while true, an attack press in
     * checkAction can jump the animation.
     */
    protected boolean inCombat;

    /**
     * Makes sure one attack press is handled per combat window; setCell(0, 8) clears it, and
     * setCell(0, 9) resets frames only if it stayed false.
     */
    private boolean actionLocked;

    /**
     * Set by setCell(0, 10). While set, the first handled attack press jumps to the first later
     * frame whose poseB is 9.
     */
    private boolean moveQueued;

    /**
     * Ids of goods worn in four sub-type slots, with -1 meaning empty; applyEffect and
     * removeEffect keep it in step with extras.
     */
    public int[] effectIds;

    public static PlayerActor2 instance;

    /**
     * Must run before the other methods, because it allocates stats, extras and effectIds.
     * state[17] picks the defaults: 1 takes them from GameData, any other nonzero value uses the
     * fixed numbers below, and 0 leaves zeros. Gold and the stats[16]/[17] pair are then set
     * whatever state[17] was.
     */
    public final void setup() {
        this.stats = new int[18];

        this.extras = new short[18];

        this.effectIds = new int[4];

        // -1 marks an empty effect slot, which applyEffect tests before replacing.
        for (int i = 0; i < 4; ++i) {
            effectIds[i] = -1;
        }

        if (state[17] == 1) {
            GameData.applyRoleDefaults(this);
        } else if (state[17] != 0) {
            stats[1] = stats[2] = 100;
            stats[3] = stats[4] = 100;

            stats[5] = 10;
            stats[6] = 15;

            stats[8] = 10;
            stats[7] = 10;

            stats[10] = 0;

            stats[11] = 100;
        }
        // 金币
        stats[12] = 200;
        // 内力上限
        stats[16] = stats[17] = 100;

        // lastDirection starts at the initial facing, so the first stored follow point uses it.
        setMode(state[15]);
        lastDirection = state[15];

        recordFollowPoint();
    }

    /**
     * Reads input only while state[3] is 0 (idle) or 3 (walking). It writes prevDir, side and
     * actionType for checkAction to use, and it handles item keys directly.
     */
    public final void onPostUpdate() {
        this.actionType = 0;

        this.prevDir = (byte) this.state[15];

        switch (this.state[3]) {
            case 0: {
                // In idle the else-if chain lets only the first matching key count, and a repeated
                // tap beats a press or hold. A repeated left or right tap gives actionType 2,
                // which checkAction turns into a run.
                if (KeyInput.isRepeated(4)) {
                    side = 0;

                    prevDir = 0;

                    actionType = 2;

                } else if (KeyInput.isRepeated(8)) {
                    side = 1;

                    prevDir = 1;

                    actionType = 2;

                } else if (KeyInput.isPressed(4)) {
                    // 左向
                    side = 0;

                    // A plain press only changes facing. actionType stays 0, so checkAction case 0
                    // turns the actor without starting a move.
                    prevDir = 0;

                    break;
                } else if (KeyInput.isPressed(8)) {
                    // 右向
                    side = 1;

                    prevDir = 1;

                    break;
                } else if (KeyInput.isHeld(4)) {
                    side = 0;

                    prevDir = 0;

                    this.actionType = 1;
                    break;
                } else if (KeyInput.isHeld(8)) {
                    // 向右移动

                    side = 1;

                    prevDir = 1;

                    this.actionType = 1;
                } else if (KeyInput.isHeld(1)) {
                    // 向上移动

                    prevDir = 2;

                    this.actionType = 1;
                } else if (KeyInput.isHeld(2)) {
                    // 向下移动

                    prevDir = 3;

                    this.actionType = 1;
                } else if (KeyInput.isPressed(16512)) {
                    // 攻击

                    prevDir = side;

                    actionType = 3;

                } else if (KeyInput.isPressed(16)) {

                    // Needs at least half of stats[3]: with stats[3] = 100 it needs 50 and spends
                    // 50. The cost is paid only if EnemyUnit has flag 256; without it nothing is
                    // spent and lowMp stays unset.
                    if (stats[4] >= stats[3] / 2) {
                        if (EnemyUnit.instance.testFlag(256)) {
                            stats[4] -= stats[3] / 2;

                            this.actionType = 9;
                        }
                    } else {
                        GameWorld.lowMp = true;
                    }

                    // Input is reset whether or not the cost was paid.
                    KeyInput.reset();
                } else if (KeyInput.isPressed(32)) {

                    if (subWeapons[0] != null) {
                        if (stats[4] >= subWeapons[0].getProperty(3, 0)) {
                            stats[4] -= subWeapons[0].getProperty(3, 0);

                            this.actionType = 4;
                        } else {
                            GameWorld.lowMp = true;
                        }
                    }
                } else if (KeyInput.isPressed(64)) {

                    prevDir = side;

                    if (subWeapons[1] != null) {
                        if (stats[4] >= subWeapons[1].getProperty(3, 0)) {
                            stats[4] -= subWeapons[1].getProperty(3, 0);

                            this.actionType = 5;

                        } else {
                            GameWorld.lowMp = true;
                        }
                    }
                } else if (KeyInput.isPressed(256)) {

                    prevDir = side;

                    if (subWeapons[2] != null) {
                        // Needs enough stats[16] and EnemyUnit flag 16, and then swaps flag 16 for
                        // 256. So key 16 (needs 256, and case 9 sets 16) and key 256 (needs 16,
                        // sets 256) can only fire in turns.
                        if (stats[16] >= subWeapons[2].getProperty(3, 0)
                                && EnemyUnit.instance.testFlag(16)) {
                            if (EnemyUnit.instance.testFlag(16)) {
                                EnemyUnit.instance.clearFlag(16);
                                EnemyUnit.instance.setFlag(256);
                            }

                            stats[16] -= subWeapons[2].getProperty(3, 0);

                            this.actionType = 6;

                        } else {
                            // lowEnergy is set when either condition fails, including a missing
                            // flag while energy is enough.
                            GameWorld.lowEnergy = true;
                        }
                    }
                } else if (KeyInput.isPressed(512)) {
                }

                break;
            }
            // While walking the four checks are separate ifs, so later keys override earlier ones:
            // holding left and up gives side 0 but prevDir 2.
            case 3: {

                // 角色移动

                if (KeyInput.isHeld(4)) {
                    // 向左移动
                    side = 0;

                    prevDir = 0;

                    this.actionType = 1;

                }
                if (KeyInput.isHeld(8)) {
                    // 向右移动

                    side = 1;

                    prevDir = 1;

                    this.actionType = 1;
                }
                if (KeyInput.isHeld(1)) {
                    // 向上移动

                    prevDir = 2;

                    this.actionType = 1;
                }
                if (KeyInput.isHeld(2)) {
                    // 向下移动

                    prevDir = 3;

                    this.actionType = 1;
                }

                break;
            }
        }

        // The primary item key works only when state[3] is 0, and it returns early, so the
        // secondary key is not handled in the same frame.
        if (KeyInput.isPressed(1024) && state[3] == 0) {
            // 使用物品

            if (GameData.selectedGoods != null) {

                applyEffect(GameData.selectedGoods);

                GameData.consumeGoods(GameData.selectedGoods.id, 1);

                // The selection is dropped once its count reaches zero or less.
                if (GameData.selectedGoods.count <= 0) {

                    GameData.selectedGoods = null;
                }
            }

            return;
        }

        // Unlike the primary key, this has no state[3] check, so it works during any action.
        if (KeyInput.isPressed(2048)
                && GameData.secondaryGoods != null) {

            // 使用副药品

            applyEffect(GameData.secondaryGoods);

            GameData.consumeGoods(GameData.secondaryGoods.id, 1);

            if (GameData.secondaryGoods.count <= 0) {

                GameData.secondaryGoods = null;
            }
        }
    }

    public final void setAction(short action) {
        super.setAction(action);
    }

    /**
     * Per-frame action state machine. It clears stale hit counts, handles combat-window attack
     * jumps, applies map and animation steps, then dispatches on the current action. It returns
     * true for handled actions and false for ACTION_STUN, ACTION_DIE and unknown codes.
     */
    public final boolean checkAction(short action) {

        if (System.currentTimeMillis() - lastHitTime > 2000L) {
            hitCount = 0;
        }

        if (inCombat) {
            // 战斗模式

            if (KeyInput.isPressed(16512)) {

                // Only the first attack press in a window is handled; setCell(0, 8) opens a new
                // window.
                if (!actionLocked) {
                    actionLocked = true;

                    if (moveQueued) {
                        int pose = -1;

                        Actor.currentMap = loadMap();

                        // Searches forward from the current frame for the first frame whose poseB
                        // is 9, then jumps there and restarts the sub-counter in animState[1].
                        for (int i = animState[0]; i < Actor.currentMap.poseLengths[state[7]]; ++i) {

                            if (Actor.currentMap.getPoseB(state[7], i) == 9) {
                                pose = i;
                                break;
                            }
                        }

                        animState[0] = (short) pose;
                        animState[1] = 0;
                    }
                }
            }
        }

        short dir;

        if ((dir = state[15]) == 0 || dir == 1) {
            // 记录方向
            lastDirection = dir;
        }

        // A positive mapCellA moves forward along the facing, and a negative one moves back by its
        // size: -3 facing 0 calls moveSteps(oppositeDir(0), 3). Each move records a follow point
        // first.
        if (Math.abs(mapCellA) > 0 && (dir == 0 || dir == 1)) {
            if (mapCellA > 0) {

                recordFollowPoint();

                moveSteps(state[15], mapCellA);
            } else if (mapCellA < 0) {
                recordFollowPoint();

                moveSteps(oppositeDir(state[15]), -mapCellA);
            }
        }

        // Same as above for mapCellB, used only when the facing is vertical (2 or 3).
        if (Math.abs(mapCellB) > 0 && (dir == 2 || dir == 3)) {
            if (mapCellB > 0) {
                recordFollowPoint();

                moveSteps(state[15], mapCellB);
            } else if (mapCellB < 0) {
                recordFollowPoint();

                moveSteps(oppositeDir(state[15]), -mapCellB);
            }
        }

        // The step value for the current action and frame, taken from the map's poseA table.
        int pose = loadMap().getPoseA(state[7], animState[0]);

        if (state[3] == ACTION_HIT) {
            pose = -pose;
        }

        if (pose != 0) {
            // See comboCount: the step is applied toward lastDirection only when the counter is 1.
            if (comboCount == 1) {
                comboCount = 0;

                if (pose > 0) {

                    recordFollowPoint();

                    moveSteps(lastDirection, pose);
                } else if (pose < 0) {
                    recordFollowPoint();

                    moveSteps(oppositeDir(lastDirection), -pose);
                }
            }
        }

        if (pose == 6) {
            ++comboCount;
        }

        // Timed actions skip refresh and only advance the timer.
        if (action != ACTION_TIMED) {
            refresh();
        }

        switch (action) {

            case 0:
                // A turn while idle keeps the current animation set (currentDir) and only changes
                // side.
                if (prevDir != state[15]) {
                    setMode(prevDir);

                    changeDirection(currentDir, side);
                }

                // Maps actionType to an action: 1 walk, 2 run, 3 to 7 attack with slot 0 to 4, 9
                // EnemyUnit launch. equipSlot runs before setAction so the skill's animation is
                // chosen first.
                switch (actionType) {
                    case 1: {
                        setAction(ACTION_WALK);

                        changeDirection((short) 2, side);

                        break;
                    }
                    case 2: {
                        setAction(ACTION_RUN);

                        changeDirection((short) 3, state[15]);

                        break;
                    }
                    case 3: {
                        /**
                         * 第一次攻击
                         */
                        setMode(side);

                        equipSlot((byte) 0);

                        setAction(ACTION_ATTACK);

                        break;
                    }
                    case 4: {
                        /**
                         * 技法攻击
                         */

                        equipSlot((byte) 1);

                        setAction(ACTION_ATTACK);

                        break;
                    }
                    case 5: {
                        /**
                         * 技法攻击
                         */

                        equipSlot((byte) 2);

                        setAction(ACTION_ATTACK);

                        break;
                    }
                    case 6: {
                        /**
                         * 技法攻击
                         */

                        equipSlot((byte) 3);

                        setAction(ACTION_ATTACK);

                        break;
                    }
                    case 7: {
                        /**
                         * 技法攻击
                         */

                        equipSlot((byte) 4);

                        setAction(ACTION_ATTACK);

                        break;
                    }
                    case 9: {
                        // Sets EnemyUnit flags 16 and 8 and clears 0x100, which is the flag pair
                        // the 16 and 256 keys test. It then starts EnemyUnit's action 22 and
                        // animation 13 with the player's facing, at followPoint's x and the
                        // player's y, and starts its cooldown.
                        EnemyUnit.instance.setFlag(16);
                        EnemyUnit.instance.setFlag(8);

                        EnemyUnit.instance.clearFlag(0x100);

                        EnemyUnit.instance.setAction((short) 22);

                        EnemyUnit.instance.setMode(state[15]);

                        EnemyUnit.instance.changeDirection((short) 13,
                                state[15]);

                        EnemyUnit.instance.setPosition(followPoint[0],
                                instance.state[9]);

                        EnemyUnit.startCooldown();

                        break;
                    }
                }

                return true;

            case 2:

                // Action 2 turns into a walk once its animation is idle.
                if (isIdle()) {

                    this.setAction(ACTION_WALK);

                    this.changeDirection((short) 2, state[15]);

                }

                return true;

            case ACTION_WALK:

                if (prevDir != state[15]) {
                    setMode(prevDir);

                    changeDirection((short) 2, side);
                }

                // While walking, actionType 0 returns to idle and 3 starts an attack. Type 1 keeps
                // walking, and other types are ignored.
                switch (actionType) {
                    case 0: {
                        setAction((short) 0);

                        changeDirection((short) 0, state[15]);

                        break;
                    }
                    case 3: {
                        /**
                         * 继续攻击
                         */
                        setMode(side);

                        equipSlot((byte) 0);

                        setAction(ACTION_ATTACK);

                        break;
                    }
                }

                return true;

            case ACTION_RUN: {

                if (prevDir != state[15]) {
                    setMode(prevDir);

                    changeDirection((short) 3, side);
                }

                // A run lasts until its animation is idle, whatever keys are held; turning is
                // still allowed.
                if (isIdle()) {

                    setAction((short) 0);

                    changeDirection((short) 0, state[15]);
                }

                return true;

            }
            case SKILL_B: {

                if (isIdle()) {

                    setAction((short) 0);

                    changeDirection((short) 0, state[15]);
                }

                return true;
            }
            case ACTION_ATTACK: {

                // Turning during an attack cancels it at once and goes back to idle.
                if (prevDir != state[15]) {
                    setMode(prevDir);

                    setAction((short) 0);

                    changeDirection((short) 0, state[15]);
                }

                if (isIdle()) {

                    setAction((short) 0);

                    changeDirection((short) 0, state[15]);
                }

                return true;
            }
            case 12: {

                // onInteract enters action 12 with flag 128 set when HP runs out, which leads to
                // ACTION_DIE; without the flag it leads to ACTION_STUN.
                if (isIdle()) {
                    if (testFlag(128)) {
                        setAction(ACTION_DIE);

                        changeDirection((short) 9, state[15]);
                    } else {
                        setAction(ACTION_STUN);

                        changeDirection((short) 8, state[15]);
                    }
                }

                return true;

            }
            case ACTION_HIT:

                // Recovery also needs frameCount above 1, so a hit reaction lasts at least two
                // frames.
                if (isIdle() && frameCount > 1) {
                    setAction((short) 0);

                    changeDirection((short) 0, state[15]);
                }

                return true;

            case ACTION_STUN: {

                if (isIdle()) {

                    setAction((short) 0);

                    changeDirection((short) 0, state[15]);
                }

                break;
            }
            case ACTION_DIE: {

                if (isIdle()) {

                    setFlag(0x100);

                    clearFlag(128);
                    clearFlag(16);
                    clearFlag(8);
                }

                break;
            }
            case ACTION_PLACE: {

                update();

                return true;

            }
            case ACTION_TIMED: {
                updateTimer();

                return true;
            }
            case ACTION_PLOT:

                return true;

            case 23: {

                if (prevDir != state[15]) {
                    setMode(prevDir);

                    changeDirection((short) 3, side);
                }

                if (isIdle()) {

                    setAction((short) 0);

                    changeDirection((short) 0, state[15]);
                }

                return true;
            }
            case 24: {
                if (isIdle()) {
                    setAction((short) 0);

                    changeDirection((short) 0, state[15]);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Keeps followPoint and EnemyUnit.instance five units below the player's y, so moving the
     * player always drags the companion unit along.
     */
    public final void setPosition(short x, short y) {
        // Moves the player and also moves followPoint and EnemyUnit, so callers that only want to
        // move the player still move those two.
        state[8] = x;
        state[9] = y;

        followPoint[0] = this.state[8];
        followPoint[1] = (short) (this.state[9] + 5);

        EnemyUnit.instance.setPosition(x, (short) (y + 5));
    }

    /**
     * Every movement calls this, and cooldown counts up from -6 after each trigger. So about every
     * seventh call while positive, it stores a point 48 units behind the actor (for example x =
     * 100 facing 0 gives 148) together with the facing in followPoint.
     */
    private void recordFollowPoint() {
        if (cooldown > 0) {
            followPoint[2] = lastDirection;

            // If lastDirection is neither 0 nor 1, x keeps its old value while y and facing are
            // still updated.
            if (lastDirection == 0) {
                followPoint[0] = (short) (state[8] + 48);
            } else if (lastDirection == 1) {
                followPoint[0] = (short) (state[8] - 48);
            }

            followPoint[1] = this.state[9];

            cooldown = -6;

        }

        cooldown++;
    }

    public final void setMode(short mode) {

        // side changes only for horizontal modes, so vertical movement keeps the last side.
        if (mode == 0 || mode == 1) {
            side = (byte) mode;
        }

        state[15] = mode;
    }

    public final void draw(Graphics g, int x0, int y0) {

        Actor.currentMap = loadMap();

        // The map is loaded again each draw. The last argument is true when side is 0.
        Actor.currentMap.drawFrame(g, state[7], animState[0], x0, y0,
                side == 0);

        // releaseCell runs after drawing, and only when Actor.autoUpdate is set.
        if (Actor.autoUpdate) {
            releaseCell();
        }

        if (view != null) {
            // The attached effect gets state[4] and a facing-0 flag. It is dropped once its draw
            // returns true.
            if (view.draw(g, x0, y0, state[4], state[15] == 0)) {
                view = null;
            }
        }

        drawMessages(g);
    }

    /**
     * Index 0 is the main weapon and 1 to 4 map to subWeapons[index - 1]. Because subWeapons
     * normally has three entries, index 4 reaches past its end. On success the chosen skill
     * becomes activeSkill, which getDamage reads.
     */
    private boolean equipSlot(byte index) {
        Skill skill = null;

        switch (index) {
            case 0: {
                skill = mainWeapon;

                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                skill = subWeapons[index - 1];

                break;
            }
        }

        if (skill == null) {
            return false;
        }

        activeSkill = skill;

        // Property 5 of the skill is used as the animation set for the attack, with the current
        // facing.
        this.changeDirection(
                activeSkill.getProperty(5, 0),
                state[15]);

        return true;
    }

    /**
     * Damage roll: base stat 5 plus a random value within ±5 of the skill's property 0 (for
     * example 20 gives 15 to 25). A stats[7] in 1000 chance doubles the result and sets
     * Combatant.criticalHit. This requires activeSkill to be set by equipSlot first.
     */
    protected final int getDamage() {

        int damage = stats[5];
        damage += MathUtil.randomRange(
                activeSkill.getProperty(0, 0) - 5,
                activeSkill.getProperty(0, 0) + 5);

        if (MathUtil.chance(stats[7], 1000)) {
            // 角色暴击率

            Combatant.criticalHit = true;

            // The shift doubles the damage, so 18 becomes 36.
            damage = (damage << 1);
        }

        return damage;
    }

    public final void applyItem(Skill item) {
        if (item == null) {
            return;
        }

        // Kind 1 applies permanent stat bonuses from values(4). Any other kind is equipped into
        // slots at its property 6.
        short kind = item.getProperty(8, 0);

        short[] values = item.getValues(4);

        if (kind == 1) {
            // Values hold stat index and amount pairs. A negative amount is a percentage of the
            // current total: -10 with total 200 adds 20.
            int len = values.length / 2;

            for (int i = 0; i < len * 2; i += 2) {

                if (values[i + 1] < 0) {
                    extras[values[i]] += (-values[i + 1])
                            * (extras[values[i]] + stats[values[i]]) / 100;

                } else {
                    extras[values[i]] += values[i + 1];
                }

                // The unlock flag is stored at the skill id minus 2.
                GameUi.skillUnlocked[item.getId() - 2] = 1;
            }

            // Only kind 1 recalculates stats; equipping a skill changes no stat.
            recalcStats();
        } else {
            // Equipping into slots 3 to 5 stores the skill, but subWeapons only copies slots 0 to
            // 2.
            slots[item.getProperty(6, 0)] = item;

            for (int i = 0; i < 3; ++i) {

                subWeapons[i] = slots[i];

                GameUi.skillUnlocked[item.getId() - 2] = 1;
            }
        }
    }

    /**
     * Each derived stat is the level-table value (row 0, level stats[9], one column per stat) plus
     * its extras entry, and max HP gets 500 more. With table 300 and extras 50, stats[1] becomes
     * 850, and a current HP of 900 is clamped to 850. stats[13] and stats[14] come only from
     * extras.
     */
    public final void recalcStats() {

        stats[1] = GameData.getLevelValue(0, stats[9], 2);

        stats[1] += extras[1] + 500;

        if (stats[2] > stats[1]) {
            stats[2] = stats[1];
        }

        stats[3] = GameData.getLevelValue(0, stats[9], 3);

        stats[3] += extras[3];

        if (stats[4] > stats[3]) {
            stats[4] = stats[3];
        }

        stats[5] = GameData.getLevelValue(0, stats[9], 0);

        stats[5] += extras[5];

        stats[6] = GameData.getLevelValue(0, stats[9], 1);

        stats[6] += extras[6];

        stats[8] = GameData.getLevelValue(0, stats[9], 4);

        stats[8] += extras[8];

        stats[7] = GameData.getLevelValue(0, stats[9], 5);

        stats[7] += extras[7];

        stats[13] = extras[13];

        stats[14] = extras[14];
    }

    /**
     * Handles event codes. cellFlags 0 covers combat hooks: 1 hit scan, 5 to 7 effects, 8 to 10
     * combat window. cellFlags 1 triggers screen effects. Unlisted codes do nothing.
     */
    protected final void setCell(byte cellFlags, byte param) {

        if (cellFlags == 0) {
            switch (param) {
                case 1: {
                    int count = 0;

                    // The buffer is allocated on first use and cleared on later calls, so it only
                    // holds hits from the latest scan.
                    if (nearbyActors == null) {
                        nearbyActors = new Combatant[10];
                    } else {
                        for (int i = 0; i < nearbyActors.length; ++i) {
                            nearbyActors[i] = null;
                        }
                    }

                    for (int i = 0; i < GameWorld.actors.length; ++i) {
                        Actor actor;
                        Combatant other;

                        // Targets must be Combatants with flag 8 that are neither the player nor
                        // EnemyUnit, and must accept the hit through their own isTargetValid,
                        // where they may dodge.
                        if ((actor = GameWorld.actors[i]) != null && actor.testFlag(8)
                                && actor instanceof Combatant && !(actor instanceof PlayerActor2)
                                && !(actor instanceof EnemyUnit)
                                && (other = (Combatant) actor).isTargetValid(this)) {
                            // Hits past ten are still applied and counted but not stored.
                            if (count < nearbyActors.length) {
                                nearbyActors[count++] = other;
                            }

                            other.onInteract(this);

                            hitCount++;

                            lastHitTime = System.currentTimeMillis();
                        }
                    }

                    return;
                }
                case 2:
                case 3:
                case 4:
                    return;
                case 5: {
                    // getCost returns its argument, so the sprite index here is 2.
                    view = new Effect(GameWorld.spriteSheet, getCost((byte) 2), 1, false);

                    return;
                }
                case 6: {
                    Combatant target = null;

                    // Uses the actors stored by the latest case 1 scan.
                    for (int i = 0; i < nearbyActors.length; ++i) {
                        target = nearbyActors[i];

                        if (target != null) {
                            if (target.testFlag(8)) {
                                target.view = new Effect(GameWorld.spriteSheet,
                                        getCost((byte) 2), 1, false);
                            }
                        }
                    }

                    return;
                }
                case 7: {
                    Effect.obtain(GameWorld.spriteSheet, getCost((byte) 2),
                            (short) 120, (short) 160, (short) 1, 1, false);

                    return;
                }
                case 8: {
                    inCombat = true;
                    actionLocked = false;
                    moveQueued = false;

                    return;
                }
                case 9: {
                    inCombat = false;

                    // If no attack was handled in the window, the animation frame and sub-counter
                    // go back to 0.
                    if (!actionLocked) {
                        animState[0] = 0;
                        animState[1] = 0;
                    }

                    return;
                }
                case 10: {
                    moveQueued = true;
                    return;
                }
            }
        } else if (cellFlags == 1) {
            switch (param) {
                case 1: {
                    GameWorld.showEffect(8, 100, 0);
                    return;
                }
                case 2: {
                    GameWorld.showEffect(16, 100, 0);
                    return;
                }
                case 7: {
                    GameWorld.playEffect(4, 1000);
                    return;
                }
                case 8: {
                    GameWorld.playEffect(0, 0);
                    return;
                }
            }
        }
    }

    /**
     * 与对手战斗时候的闪避与命中判定
     */
    public final boolean isTargetValid(Combatant other) {

        if (other == null) {
            return false;
        }

        if (MathUtil.chance(stats[8], 1000)) {

            label = "闪避";

            addMessage(0, label);

            return false;
        }

        short[] dest = computePath();

        if (dest[0] == dest[2] && dest[1] == dest[3]) {

            return false;
        }

        if (MathUtil.inRange(other.computeSlide(), dest)) {

            return true;
        }

        return false;
    }

    /**
     * 处理对手击中时
     */
    public final void onInteract(Combatant other) {

        int damage = other.getDamage() - stats[6];

        if (damage <= 0) {
            damage = 1;
        }

        stats[16] += 10;

        if (stats[16] > stats[17]) {
            stats[16] = stats[17];
        }

        adjustHp(-damage);

        addMessage(-damage, null);

        // At zero HP or less, flag 128 is set before action 12, so checkAction later picks
        // ACTION_DIE.
        if (stats[2] <= 0) {

            setFlag(128);

            setAction((short) 12);

            changeDirection((short) 7, state[15]);

            return;
        }

        // The attacker's cell flags pick hit animation 5 or 6. Other values leave the current
        // action unchanged.
        switch (other.getCellFlags()) {
            case 1: {
                setAction(ACTION_HIT);

                changeDirection((short) 5, state[15]);

                return;
            }
            case 2: {
                setAction(ACTION_HIT);

                changeDirection((short) 6, state[15]);

                break;
            }
        }
    }

    /**
     * Returns the value passed in unchanged.
     */
    public final short getCost(short cost) {
        return cost;
    }

    public final void addGold(int diff) {

        stats[12] += diff;

    }

    /**
     * stats[14] is a percent bonus: 100 exp with 20 gives 120. The loop levels up while exp covers
     * the current level's threshold from row stats[0], column 6, subtracting each one. Example:
     * level 5, exp 250, thresholds 100 and 120 gives level 7 with 30 left.
     */
    public final void addExp(int diff) {

        diff += (diff * stats[14] / 100);

        stats[10] += diff;

        int level;

        // A negative stats[0], or a level already at 40, gives level -1, and exp is then pinned to
        // the level-39 threshold.
        if (stats[0] < 0) {
            level = -1;
        } else {
            int current = stats[9];

            if (current < 40) {
                while (stats[10] >= GameData.getLevelValue(stats[0], current, 6)) {
                    stats[10] -= GameData.getLevelValue(stats[0], current, 6);

                    if (++current >= 40) {
                        break;
                    }
                }

                level = current;
            } else {
                level = -1;
            }
        }

        if (level == -1) {
            stats[10] = GameData.getLevelValue(stats[0], 39, 6);
        }

        // Levels are applied only when they rise and stay at most 40, together with the level-up
        // effect.
        if (level > stats[9] && level <= 40) {
            GameData.setLevel(this, level);

            Effect.obtain(GameWorld.spriteSheet, (short) 8,
                    (short) 120, (short) 160, (short) 99, 1, false);
        }
    }

    /**
     * Type 3 restores HP and MP from property rows 2 and 3. Type 1 wears the goods in the
     * effectIds slot given by its sub type. Other types return false and change nothing.
     */
    public final boolean applyEffect(Goods goods) {

        short[][] items = goods.getProperties();

        byte type = goods.getType();

        if (type == 3) {
            if (items[2][0] > 0) {
                adjustHp(items[2][0]);

            } else {
                // A value of zero or less is a percent of the maximum: -20 with max HP 500
                // restores 100, and 0 restores nothing.
                adjustHp(Math.abs(stats[1] * items[2][0] / 100));
            }

            if (items[3][0] > 0) {
                adjustMp(items[3][0]);
            } else {
                adjustMp(Math.abs(stats[3] * items[3][0] / 100));
            }

            return true;
        } else if (type == 1) {
            byte slot = goods.getSubType();

            if (this.effectIds[slot] == -1) {
                this.effectIds[slot] = goods.id;

            } else {
                // A filled slot has its old goods removed first, so their bonuses are subtracted
                // before the new ones are added.
                this.removeEffect(this.effectIds[slot]);

                this.effectIds[slot] = goods.id;
            }

            // Effect properties 0 and 1 only ever add when positive, mirroring removeEffect, which
            // only subtracts them when positive. Properties 2 and 3 are ignored.
            for (int j = 0; j < 9; ++j) {

                switch (j) {
                    case 0: {
                        if (items[j][0] > 0) {
                            this.extras[5] += items[j][0];
                        }

                        break;
                    }
                    case 1: {
                        if (items[j][0] > 0) {
                            this.extras[6] += items[j][0];
                        }

                        break;
                    }
                    case 4: {
                        this.extras[1] += items[j][0];

                        break;
                    }
                    case 5: {
                        this.extras[3] += items[j][0];

                        break;
                    }
                    case 6: {
                        this.extras[8] += items[j][0];

                        break;
                    }
                    case 7: {
                        this.extras[7] += items[j][0];

                        break;
                    }
                    case 8: {
                        this.extras[14] += items[j][0];

                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            this.recalcStats();

            return true;
        }

        return false;
    }

    /**
     * Rebuilds the goods from their id, clears every effectIds entry holding that id, and
     * subtracts the same row-to-extras mapping that applyEffect adds. Its only return gives false.
     */
    public final boolean removeEffect(int index) {
        Goods goods = Goods.create(index);

        for (int i = 0; i < 4; ++i) {

            if (effectIds[i] == index) {
                effectIds[i] = -1;
            }
        }

        short[][] props = goods.getProperties();

        for (int i = 0; i < 9; ++i) {

            switch (i) {
                case 0: {
                    if (props[i][0] > 0) {
                        extras[5] -= props[i][0];
                    }

                    break;
                }
                case 1: {
                    if (props[i][0] > 0) {
                        extras[6] -= props[i][0];
                    }

                    break;
                }
                case 4: {
                    extras[1] -= props[i][0];

                    break;
                }
                case 5: {
                    extras[3] -= props[i][0];

                    break;
                }
                case 6: {
                    extras[8] -= props[i][0];

                    break;
                }
                case 7: {
                    extras[7] -= props[i][0];

                    break;
                }
                case 8: {
                    extras[14] -= props[i][0];

                    break;
                }
                default: {
                    break;
                }
            }
        }

        recalcStats();

        return false;
    }

    /**
     * Changing frames closes the combat window and drops any queued animation jump.
     */
    public final void setFrame(short frame) {
        super.setFrame(frame);

        inCombat = false;
        moveQueued = false;
    }

    public final byte toAnim(short action) {
        return (byte) action;
    }

    /**
     * Write order: base data, sub-weapon flag and ids, slot count and ids, unlock flags, effect
     * ids, extras, main and backup weapon ids, item count, follow point. load reads the same
     * order, and -1 stands for an empty skill.
     */
    public final void save(DataOutputStream dos) throws IOException {

        super.save(dos);

        if (this.subWeapons == null) {
            dos.writeBoolean(false);
        } else {
            dos.writeBoolean(true);

            // 副武器
            dos.writeShort(this.subWeapons.length);

            for (int i = 0; i < this.subWeapons.length; ++i) {

                if (this.subWeapons[i] != null) {
                    dos.writeShort(this.subWeapons[i].getId());
                } else {
                    dos.writeShort(-1);
                }
            }
        }

        // 武功槽
        dos.writeShort(this.slots.length);

        for (int i = 0; i < this.slots.length; ++i) {

            if (this.slots[i] != null) {
                dos.writeShort(this.slots[i].getId());
            } else {
                dos.writeShort(-1);
            }
        }

        // 武功标志
        MathUtil.writeShorts(GameUi.skillUnlocked, dos);

        MathUtil.writeInts(this.effectIds, dos);

        MathUtil.writeShorts(this.extras, dos);

        if (mainWeapon == null) {
            dos.writeShort(-1);
        } else {
            dos.writeShort(mainWeapon.getId());
        }

        if (backupWeapon == null) {
            dos.writeShort(-1);
        } else {
            dos.writeShort(backupWeapon.getId());
        }

        dos.writeByte(itemCount);

        MathUtil.writeShorts(followPoint, dos);
    }

    public final void load(DataInputStream dis) throws IOException {

        super.load(dis);

        if (dis.readBoolean()) {
            int len = dis.readShort();

            // subWeapons is replaced with an array of the saved length, while slots keeps its
            // current array and is filled in place.
            subWeapons = new Skill[len];

            for (int i = 0; i < len; ++i) {

                short index = dis.readShort();

                if (index >= 0) {
                    this.subWeapons[i] = new Skill(index);
                } else {
                    this.subWeapons[i] = null;
                }
            }
        }

        // 武功槽
        int len = dis.readShort();

        for (int i = 0; i < len; ++i) {

            short index = dis.readShort();

            if (index >= 0) {
                this.slots[i] = new Skill(index);
            } else {
                this.slots[i] = null;
            }
        }

        GameUi.skillUnlocked = MathUtil.readShorts(dis);

        this.effectIds = MathUtil.readInts(dis);

        this.extras = MathUtil.readShorts(dis);

        short index;

        // -1 restores an empty weapon; any other id builds a new Skill from that id.
        if ((index = dis.readShort()) == -1) {
            this.mainWeapon = null;
        } else {
            this.mainWeapon = new Skill(index);
        }

        if ((index = dis.readShort()) == -1) {
            this.backupWeapon = null;
        } else {
            this.backupWeapon = new Skill(index);
        }

        // 物品数量
        this.itemCount = dis.readByte();

        // followPoint is static, so loading replaces the array shared by every user of
        // PlayerActor2.followPoint.
        followPoint = MathUtil.readShorts(dis);
    }

}
