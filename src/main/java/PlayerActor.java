/*
 * Picks its own actions each tick. checkAction runs with an action code matching those set by
 * setAction: it finds the nearest live PlayerActor2 or EnemyUnit, decides the next intent, applies
 * scripted movement, and then lets the current action hand over to the next one once its animation
 * is idle. Hits arrive through onInteract, which lowers HP and, on a fatal hit, starts the chain
 * of actions 12 and 18 in which rewards are paid. setCell handles frame events by striking other
 * combatants or playing effects. setup must run first, because it allocates the stats.
 */
import javax.microedition.lcdui.Graphics;

public class PlayerActor extends Combatant {

    /**
     * Next intent chosen by checkAction; values 0, 1, 2 and 3 lead to actions 0, 3, 6 and 21.
     */
    private byte pendingState;
    /**
     * Direction toward the target along the larger axis: 0 or 1 on x, 2 or 3 on y.
     */
    private short facingDir;
    /**
     * Set to 1 by a frame whose pose A is 6; the next frame's pose A is then applied as movement.
     */
    private int comboCount = 0;
    /**
     * Mode at the last horizontal scripted move; pose-driven movement reuses it.
     */
    private short lastDirection;
    private static boolean flagSet = false;

    /**
     * Ticks left before an ability may be chosen; set from stats[17] when action 6 ends.
     */
    private int cooldown;
    
    /**
     * The first two combatants hit by the latest strike event in setCell.
     */
    private Combatant[] nearbyActors;
    private boolean killedByEnemy;
    /**
     * Up to three ability slots with pick weights, filled in setup; an empty slot keeps weight 0.
     */
    private Skill[] abilities = new Skill[3];
    private int[] abilityWeights = new int[3];

    /**
     * Returns false only for action codes it does not handle.
     */
    public final boolean checkAction(short oper) {
        if (this.cooldown > 0) {
            this.cooldown--;
        }

        // find the nearest live target on the opposing side
        Actor nearest = null;
        int nearestDistance = 0;
        for (int count = GameWorld.actors.length, i = 0; i < count; ++i) {
            Actor candidate = GameWorld.getActor(i);
            if (candidate instanceof PlayerActor2 || candidate instanceof EnemyUnit) {
                if (!candidate.testFlag(256)) {
                    if (nearest == null) {
                        nearestDistance = MathUtil.distance(this, candidate);
                        nearest = candidate;
                    }
                    // A first candidate at distance 0 is replaced by the next one found.
                    if (nearestDistance != 0) {
                        if (MathUtil.distance(this, candidate) < nearestDistance) {
                            nearest = candidate;
                            nearestDistance = MathUtil.distance(this, candidate);
                        }
                    } else {
                        nearestDistance = MathUtil.distance(this, candidate);
                    }
                }
            }
        }
        // When no target is found, pendingState and facingDir keep their values from an earlier
        // tick.
        if (nearest != null) {
            int adx, ady, distance;
            short targetX, targetY;
            this.pendingState = 0;
            targetX = nearest.state[8];
            targetY = nearest.state[9];
            adx = Math.abs(targetX - this.state[8]);
            ady = Math.abs(targetY - this.state[9]);
            // Ties go to the x axis: 1 when the target is at larger x, otherwise 0; on y, 3 for
            // larger y, otherwise 2.
            if (adx >= ady) {
                if (this.state[8] < targetX) {
                    this.facingDir = 1;
                } else {
                    this.facingDir = 0;
                }
            } else if (this.state[9] < targetY) {
                this.facingDir = 3;
            } else {
                this.facingDir = 2;
            }
            distance = MathUtil.distance(adx, ady);
            // An ability is tried only when the cooldown is over, the target is within stats[16]
            // and a stats[15] chance roll passes.
            if (this.cooldown > 0 || !this.isAttackable(nearest) 
                    || !MathUtil.chance(this.stats[15])) {
            }
            else {
                // kind holds the picked slot; a negative pick leaves no ability chosen.
                this.kind = (byte) MathUtil.pick(this.abilityWeights);
                if (this.kind >= 0) {
                    this.pendingState = this.pendingState != 0 ? this.pendingState : 2;
                }
            }
            // Priority is 2, then 3, then 1, since each later rule keeps a value already set. A
            // target closer than stats[18] leads to 3: under 32 always, and facingDir is reset to
            // 0; farther only on a state[40] chance roll.
            if (distance < this.stats[18]) {
                if (distance < 32) {
                    this.pendingState = this.pendingState != 0 ? this.pendingState : 3;
                    this.facingDir = 0;
                } else if (MathUtil.chance(this.state[40])) {
                    this.pendingState = this.pendingState != 0 ? this.pendingState : 3;
                }
            }
            this.pendingState = this.pendingState != 0 ? this.pendingState : 1;
        }
        // mapCellA moves the actor only in modes 0 and 1, mapCellB only in modes 2 and 3; a
        // negative value moves that many steps the opposite way.
        int value,mode = state[15];
        if (Math.abs(mapCellA) > 0) {
            if ((mode == 0 || mode == 1)) {
                if (mapCellA > 0) {
                    this.lastDirection = (short)mode;
                    this.moveSteps(this.state[15], this.mapCellA);                  
                }
                else if (mapCellA < 0) {
                    this.lastDirection = (short)mode;
                    this.moveSteps(Actor.oppositeDir(this.state[15]), -mapCellA);
                }
            }
        }
        if (Math.abs(mapCellB) > 0) {
            if ((mode == 2 || mode == 3)) {
                if (mapCellB > 0) {
                    this.moveSteps(this.state[15], this.mapCellB);
                }
                else if (mapCellB < 0) {
                    this.moveSteps(Actor.oppositeDir(this.state[15]), -mapCellB);
                }
            }
        }

        // value is set by the call even when comboCount is not 1, and the check for 6 below uses
        // it. Example: a frame with pose A 6 while comboCount is 0 raises it to 1; on the next
        // tick a pose A of 3 moves 3 steps along lastDirection and resets comboCount to 0.
        if (((value = this.loadMap().getPoseA(this.state[7], this.animState[0])) != 0) && (this.comboCount == 1)) {
            this.comboCount = 0;
            if (value > 0) {
                this.moveSteps(this.lastDirection, value);
            } else if (value < 0) {
                this.moveSteps(Actor.oppositeDir(this.lastDirection), -value);
            }
        }
        if (value == 6) {
            ++this.comboCount;
        }
        
        refresh();
        switch (oper) {
            // Actions 0, 3, 21 and 6 wait until idle, turn to facingDir, then switch to the action
            // for pendingState (0 to 0, 1 to 3, 2 to 6, 3 to 21). Each of the first three has no
            // case for its own value, so that action keeps running. Action 6 also restarts the
            // cooldown.
            case 0:
            {
                if (this.isIdle()) {
                    if (this.facingDir != this.state[15]) {
                        this.setMode(this.facingDir);
                        this.changeDirection(this.currentDir, this.state[15]);
                    }
                    switch (this.pendingState) {
                        case 1:
                            this.setAction((short)3);
                            this.changeDirection((short)2, this.state[15]);
                            break;
                        case 2:
                            this.useAbility(this.kind);
                            this.setAction((short)6);
                            break;
                        case 3:
                            this.setAction((short)21);
                            this.changeDirection((short)4, this.state[15]);
                    }
                }
                return true;
            }
            case 3:
            {
                if (this.isIdle()) {
                    if (this.facingDir != this.state[15]) {
                        this.setMode(this.facingDir);
                        this.changeDirection(this.currentDir, this.state[15]);
                    }
                    switch (this.pendingState) {
                        case 0:
                            this.setAction((short)0);
                            this.changeDirection((short)0, this.state[15]);
                            break;
                        case 2:
                            this.useAbility(this.kind);
                            this.setAction((short)6);
                            break;
                        case 3:
                            this.setAction((short)21);
                            this.changeDirection((short)4, this.state[15]);
                    }
                }
                return true;
            }
            case 20:
            {
                this.updateTimer();
                return true;
            }
            case 19:
            {
                this.update();
                return true;
            }
            case 21:
            {
                if (this.isIdle()) {
                    if (this.facingDir != this.state[15]) {
                        this.setMode(this.facingDir);
                        this.changeDirection(this.currentDir, this.state[15]);
                    }
                    switch (this.pendingState) {
                        case 0:
                            this.setAction((short)0);
                            this.changeDirection((short)0, this.state[15]);
                            break;
                        case 1:
                            this.setAction((short)3);
                            this.changeDirection((short)2, this.state[15]);
                            break;
                        case 2:
                            this.useAbility(this.kind);
                            this.setAction((short)6);
                    }
                }
                return true;
            }
            case 13:
            {
                this.tryAttack();
                return true;
            }
            // After the action-12 animation: flag 128, set by a fatal hit in onInteract, leads to
            // action 18; otherwise, as after tryAttack, it leads to action 17 and then back to
            // action 0.
            case 12:
            {
                if (this.isIdle() && this.frameCount > 1) {
                    if (this.testFlag(128)) {
                        this.setAction((short)18);
                        this.changeDirection((short)9, this.state[15]);
                    } else {
                        this.setAction((short)17);
                        this.changeDirection((short)8, this.state[15]);
                    }
                }
                return true;
            }
            case 18:
            {
                // Once the action-18 animation is idle, pays gold stats[20] and rolls stats[12]
                // for a drop of item stats[19] (none when it is -1), shown by an effect built from
                // actor stats[14]; then gives exp stats[13].
                if (this.isIdle() && this.frameCount > 1) {
                    this.setFlag(256);
                    this.clearFlag(128);
                    this.clearFlag(16);
                    this.clearFlag(8);
                    PlayerActor2.instance.addGold(this.stats[20]);
                    if (MathUtil.chance(this.stats[12])) {
                        if (this.stats[19] != -1) {
                            Goods goods = Goods.create(this.stats[19]);
                            Actor source = GameWorld.getActor(this.stats[14]);
                            EffectSprite effect = new EffectSprite();
                            // The effect copies the source's first 16 state values; the 17th stays
                            // 0.
                            short[] sarray = new short[17];
                            System.arraycopy(source.state, 0, sarray, 0, 16);
                            effect.init(sarray);
                            effect.setPosition(this.state[8], this.state[9]);
                            effect.state[4] = this.state[4];
                            EffectSprite.activate(effect, goods);
                        }
                    }
                    PlayerActor2.instance.addExp(this.stats[13]);
                    // EnemyUnit.instance gets the full exp for its own kill; otherwise it gets
                    // half, rounded down (25 gives 12), and nothing if it has flag 256.
                    if (this.killedByEnemy) {
                        EnemyUnit.instance.addExp(this.stats[13]);
                    } else if (!EnemyUnit.instance.testFlag(256)) {
                        EnemyUnit.instance.addExp(this.stats[13] / 2);
                    }
                }
                return true;
            }
            case 17:
            {
                if (this.isIdle()) {
                    this.setAction((short)0);
                    this.changeDirection((short)0, this.state[15]);
                }
                return true;
            }
            case 6:
            {
                if (this.isIdle()) {
                    this.cooldown = this.stats[17];
                    if (this.facingDir != this.state[15]) {
                        this.setMode(this.facingDir);
                        this.changeDirection(this.currentDir, this.state[15]);
                    }
                    switch (this.pendingState) {
                        case 0:
                            this.setAction((short)0);
                            this.changeDirection((short)0, this.state[15]);
                            break;
                        case 1:
                            this.setAction((short)3);
                            this.changeDirection((short)2, this.state[15]);
                            break;
                        case 2:
                            this.useAbility(this.kind);
                            this.setAction((short)6);
                            break;
                        case 3:
                            this.setAction((short)21);
                            this.changeDirection((short)4, this.state[15]);
                    }
                }
                return true;
            }
            case 22:
            {
                if (this.isIdle() && this.frameCount > 1) {
                    this.setAction((short)0);
                    this.changeDirection((short)0, this.state[15]);
                }
                return true;
            }
            default:
            {
                return false;
            }
        }
    }

    private void useAbility(byte slot) {
        // The slot's property 5 supplies the first argument to changeDirection.
        this.changeDirection(this.abilities[slot].getProperty(5, 0), this.state[15]);
    }

    /**
     * Once idle, switches to action 12 when randomInt(10) returns 1, otherwise back to action 0.
     */
    protected void tryAttack() {
        if (this.isIdle() && this.frameCount > 1) {
            if (MathUtil.randomInt(10) == 1) {
                this.setAction((short)12);
                this.changeDirection((short)7, this.state[15]);
            } else {
                this.setAction((short)0);
                this.changeDirection((short)0, this.state[15]);
            }
        }
    }
    
    public final byte toAnim(short value) {
        return (byte)value;
    }

    public final short getCost(short value) {
        return value;
    }

    /**
     * stats and extras are replaced on each call. With state[17] equal to 1 only the arrays are
     * allocated and stats stay zero. Ability slots come from the state pairs (25, 26), (27, 28)
     * and (29, 30) as id and weight; a negative id leaves the slot empty.
     */
    public final void setup() {
        this.stats = new int[22];
        this.extras = new short[22];
        if (this.state[17] != 1) {
            this.onStart();
            if (this.state[25] >= 0) {
                this.abilities[0] = new Skill(this.state[25]);
                this.abilityWeights[0] = this.state[26];
            }
            if (this.state[27] >= 0) {
                this.abilities[1] = new Skill(this.state[27]);
                this.abilityWeights[1] = this.state[28];
            }
            if (this.state[29] >= 0) {
                this.abilities[2] = new Skill(this.state[29]);
                this.abilityWeights[2] = this.state[30];
            }
        }
    }

    /**
     * Restores position, mode and direction from the inherited saved values, then copies start
     * values from state into stats. stats[1] and stats[2] both take state[23], and stats[3] and
     * stats[4] take state[24]; stats[2] is the value onInteract tests for death, and stats[6] is
     * subtracted there as defence.
     */
    public final void onStart() {
        this.setAction((short)22);
        this.setMode((lastMode));
        this.changeDirection(prevDir, this.state[15]);
        this.lastDirection = (this.state[15]);
        this.state[8] = (lastX);
        this.state[9] = (lastY);
        this.stats[2] = (this.state[23]);
        this.stats[1] = (this.state[23]);
        this.stats[4] = (this.state[24]);
        this.stats[3] = (this.state[24]);
        this.stats[5] = (this.state[19]);
        this.stats[6] = (this.state[20]);
        this.stats[8] = 0;
        this.stats[7] = 0;
        this.stats[10] = 0;
        this.stats[11] = 0;
        // The rest feed checkAction and the death rewards: 15 ability chance, 16 ability range, 17
        // cooldown, 18 close range, 12 drop chance, 13 exp, 14 drop effect source, 19 drop item,
        // 20 gold.
        this.stats[15] = (this.state[36]);
        this.stats[14] = (this.state[35]);
        this.stats[13] = (this.state[34]);
        this.stats[12] = (this.state[33]);
        this.stats[17] = (this.state[39]);
        this.stats[15] = (this.state[36]);
        this.stats[16] = (this.state[37]);
        this.stats[18] = (this.state[38]);
        this.stats[19] = (this.state[41]);
        this.stats[20] = (this.state[42]);
    }

    /**
     * A hit needs act's computeSlide result to be in range of this actor's computePath points;
     * equal first and second point pairs mean no hit area, so it returns false.
     */
    protected final boolean isTargetValid(Combatant act) {
        if (act == null) {
            return false;
        }
        short[] points = this.computePath();
        if (points[0] != points[2] || points[1] != points[3]) {
            if (MathUtil.inRange(act.computeSlide(), points)) {
                return true;
            }
            return false;
        }
        return false;
    }

    protected void onInteract(Combatant act) {
       // Faces the attacker: mode 1 when the attacker is at the same or larger x.
       if (act.state[8] >= this.state[8]) {
           this.setMode((short)1);
       } else {
           this.setMode((short)0);
       }
       int damage = act.getDamage();
       // Damage is the attacker's roll minus defence, with a floor of 1, so every hit costs HP.
       damage -= this.stats[6];
       // Example: a roll of 10 against defence 12 gives -2, which is raised to 1.
       if (damage <= 0) {
           damage = 1;
       }
       this.adjustHp(-damage);
       // The critical flag is static, so it is cleared here once the effect plays; otherwise label
       // is cleared before the damage message is added.
       if (Combatant.criticalHit) {
           GameWorld.playEffect(2, 300);
           Combatant.criticalHit = false;
       } else {
           this.label = null;
       }
       this.addMessage(-damage, this.label);
       short aj = (short)act.getCellFlags();
       // A fatal hit records whether an EnemyUnit landed it, for the exp split in action 18, and
       // starts action 12 with flag 128, which action 12 then turns into action 18.
       if (this.stats[2] <= 0) {
           if (act instanceof EnemyUnit) {
               this.killedByEnemy = true;
           } else {
               this.killedByEnemy = false;
           }
           this.setAction((short)12);
           this.changeDirection((short)7, this.state[15]);
           this.setFlag(128);
           return;
       }
       // A hit that is survived plays action 13 only for cell flags 1 or 2, with code 5 or 6.
       switch (aj) {
           case 1: {
               this.setAction((short)13);
               this.changeDirection((short)5, this.state[15]);
               return;
           }
           case 2: {
               this.setAction((short)13);
               this.changeDirection((short)6, this.state[15]);
               return;
           }
           default: {
               return;
           }
       }
   }

    /**
     * i 0 with addrCell 1 is a strike: every other Combatant with flag 8 that is not a
     * PlayerActor, and for which isTargetValid(this) holds, gets onInteract(this). nearbyActors is
     * cleared first and keeps only the first two. i 1 plays or shows an effect chosen by addrCell.
     */
    protected final void setCell(byte i, byte addrCell) {
        Actor actor;
        switch (i) {
            case 0: {
                switch (addrCell) {
                    case 1: {
                        int index = 0;
                        Combatant act;
                        if (this.nearbyActors == null) {
                            this.nearbyActors = new Combatant[2];
                        } else {
                            for (int j = 0; j < this.nearbyActors.length; ++j) {
                                this.nearbyActors[j] = null;
                            }
                        }
                        for (int k = 0; k < GameWorld.actors.length; ++k) {
                            if ((actor = GameWorld.actors[k]) == null || !actor.testFlag(8) || !(actor instanceof Combatant) || actor instanceof PlayerActor || !(act = (Combatant)actor).isTargetValid(this)) continue;
                            if (index < this.nearbyActors.length) {
                                this.nearbyActors[index++] = act;
                            }
                            act.onInteract(this);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 1: {
                switch (addrCell) {
                    case 7: {
                        GameWorld.playEffect(4, 1000);
                        return;
                    }
                    case 8: {
                        GameWorld.playEffect(0, 0);
                        return;
                    }
                    case 1: {
                        GameWorld.showEffect(8, 100, 0);
                        return;
                    }
                    case 2: {
                        GameWorld.showEffect(16, 100, 0);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                return;
            }
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // Damage messages are drawn after the sprite so they appear on top of it.
        super.draw(g, x, y);
        this.drawMessages(g);
    }

    public final boolean isAttackable(Actor act) {
        // Strictly closer than stats[16].
        if (MathUtil.distance(this, act) < this.stats[16]) {
            return true;
        }
        return false;
    }
}
