import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The hero's pet, its AI and combat; each checkAction call picks a target, sets an intent, then
 * advances the state machine for the current action code.
 */
public final class EnemyUnit extends Combatant {
	/**
	 * Returns true when the action code was handled and the caller should not process it further;
	 * codes 17 and 18 fall through and return false.
	 */
	public final boolean checkAction(short action) {
		// Cooldown ticks down on every call, even when the unit is inactive, so attack timing
		// keeps running while flag 16 is clear.
		if (cooldown > 0)
			cooldown--;
		if (!testFlag(16))
			return false;
		Actor nearest = null;
		int dist = 0;
		// pick the nearest visible monster as the target
		for (int i = 0; i < GameWorld.actors.length; i++) {
			Actor o = GameWorld.getActor(i);
			// Only allies that are on screen and have flag 8 set are candidates.
			if (o instanceof PlayerActor && o.isOnScreen() && o.testFlag(8)) {
				if (nearest == null) {
					dist = MathUtil.distance(this, o);
					nearest = o;
				}
				// A first candidate at distance zero leaves dist at 0, so the next candidate
				// replaces the stored distance instead of being compared against it.
				if (dist != 0) {
					// The nearer candidate becomes the target.
					if (MathUtil.distance(this, o) < dist) {
						nearest = o;
						dist = MathUtil.distance(this, o);
					}
				} else {
					dist = MathUtil.distance(this, o);
				}
			}
		}
		// The target is static, so all enemy units share one current target.
		target = nearest;
		// Intent is recomputed every call; 1 walks, 2 casts a skill, 3 takes action 21, 0 idles.
		this.intent = 0;
		if (target == null) {
			// With no target, the unit heads toward the player's position whenever its x or y
			// differs from it.
			if (this.state[9] != PlayerActor2.instance.state[9]
					|| this.state[8] != PlayerActor2.followPoint[0])
				this.place(PlayerActor2.followPoint[0],
						PlayerActor2.instance.state[9], PlayerActor2.followPoint[2],
						(short) 2, false, target);
		} else {
			short x = target.state[8];
			short y = target.state[9];
			int dx = Math.abs(x - this.state[8]);
			int dy = Math.abs(y - this.state[9]);
			// Faces along the dominant axis; a tie on dx == dy picks horizontal.
			if (dx >= dy) {
				if (this.state[8] < x)
					this.moveDir = 1;
				else
					this.moveDir = 0;
			} else if (this.state[9] < y)
				this.moveDir = 3;
			else
				this.moveDir = 2;
			// dist is reused here for the approximate distance to the chosen target.
			dist = MathUtil.distance(dx, dy);
			// An attack needs the cooldown spent, the target within stats[13], and a chance roll
			// on stats[12].
			if (this.cooldown <= 0 && this.isAttackable(target)
					&& MathUtil.chance(
							this.stats[12])) {
				this.kind = 0;
				// kind was just set to 0, so this test always passes and intent becomes 2 unless
				// it is already set.
				if (this.kind >= 0)
					this.intent = (this.intent != 0) ? this.intent : 2;
			} else {
				// Inside range stats[15], a target closer than 32 always gets intent 3 with
				// moveDir 0; farther targets get it only on a stats[16] roll.
				if (dist < this.stats[15])
					if (dist < 32) {
						this.intent = (this.intent != 0) ? this.intent : 3;
						this.moveDir = 0;
					} else if (MathUtil.chance(
							this.stats[16])) {
						this.intent = (this.intent != 0) ? this.intent : 3;
					}
				// Any intent still 0 falls back to 1, so a targeted unit never idles on this path.
				this.intent = (this.intent != 0) ? this.intent : 1;
			}
		}
		short mode = this.state[15];
		// Only modes 0 and 1 are recorded as lastDirection, so pose-driven steps keep the last
		// direction from those modes.
		if (mode == 0 || mode == 1) {
			this.lastDirection = mode;
		}
		// mapCellA shifts the unit only in modes 0 and 1; a negative value steps the same distance
		// in the opposite direction.
		if (Math.abs(this.mapCellA) > 0
				&& (mode == 0 || mode == 1))
			if (this.mapCellA > 0)
				this.moveSteps(this.state[15], this.mapCellA);
			else if (this.mapCellA < 0)
				this.moveSteps(oppositeDir(this.state[15]),
						-this.mapCellA);
		// mapCellB applies the same rule to modes 2 and 3.
		if (Math.abs(this.mapCellB) > 0
				&& (mode == 2 || mode == 3))
			if (this.mapCellB > 0)
				this.moveSteps(this.state[15], this.mapCellB);
			else if (this.mapCellB < 0)
				this.moveSteps(oppositeDir(this.state[15]),
						-this.mapCellB);
		int poseA = this.loadMap().getPoseA(this.state[7],
				this.animState[0]);
		// The pose offset is applied once, after attackCounter reaches 1, and is then cleared.
		if (poseA != 0)
			if (this.attackCounter == 1) {
				this.attackCounter = 0;
				if (poseA > 0)
					this.moveSteps(this.lastDirection, poseA);
				else if (poseA < 0)
					this.moveSteps(oppositeDir(this.lastDirection),
							-poseA);
			}
		// Pose 6 arms the counter, so the shift lands on a later call.
		if (poseA == 6)
			this.attackCounter++;
		// Code 0x14 (20) skips refresh and only runs updateTimer.
		if (action != 0x14)
			this.refresh();
		switch (action) {
		case 12:
			{
				if (this.isIdle()
						&& this.frameCount > 1)
					if (this.testFlag(128)) {
						this.setAction((short) 18);
						this.changeDirection((short) 9,
								this.state[15]);
					} else {
						this.setAction((short) 17);
						this.changeDirection((short) 8,
								this.state[15]);
					}
				return true;
			}
		case 18:
			{
				if (this.isIdle()) {
					// When the death action finishes, flag 256 is set, flags 128, 16 and 8 are
					// cleared, and the unit returns to action 0.
					this.setFlag(256);
					this.clearFlag(128);
					this.clearFlag(16);
					this.clearFlag(8);
					this.setAction((short) 0);
					this.changeDirection((short) 0,
							this.state[15]);
				}
				break;
			}
		case 13:
			{
				if (this.isIdle()
						&& this.frameCount > 1) {
					// 1 in 10 chance to go to action 12 after a hit; otherwise back to idle.
					int n = MathUtil.randomInt(10);
					if (n == 1) {
						this.setAction((short) 12);
						this.changeDirection((short) 7,
								this.state[15]);
					} else {
						this.setAction((short) 0);
						this.changeDirection((short) 0,
								this.state[15]);
					}
				}
				return true;
			}
		case 22:
			{
				if (this.isIdle()
						&& this.frameCount > 1) {
					this.setAction((short) 0);
					this.changeDirection((short) 0,
							this.state[15]);
				}
				return true;
			}
		case 0:
			{
				if (this.isIdle())
					switch (this.intent) {
					case 1:
						this.setAction((short) 3);
						this.changeDirection((short) 2,
								this.state[15]);
						break;
					case 2:
						// castSkill must run before setAction(6) because it sets the direction
						// from the skill's property 5.
						this.castSkill();
						this.setAction((short) 6);
						this.changeDirection((short) 4,
								this.state[15]);
						break;
					case 3:
						this.setAction((short) 21);
						this.changeDirection((short) 4,
								this.state[15]);
						break;
					default:
						break;
					}
				return true;
			}
		case 3:
			{
				if (this.isIdle()) {
					// Turns to face moveDir before acting on the intent.
					if (this.moveDir != this.state[15]) {
						this.setMode(this.moveDir);
						this.changeDirection(this.currentDir,
								this.state[15]);
					}
					switch (this.intent) {
					case 0:
						this.setAction((short) 0);
						this.changeDirection((short) 0,
								this.state[15]);
						break;
					case 2:
						this.castSkill();
						this.setAction((short) 6);
						break;
					case 3:
						this.setAction((short) 21);
						this.changeDirection((short) 4,
								this.state[15]);
						break;
					default:
						break;
					}
				}
				return true;
			}
		case 21:
			{
				if (this.isIdle()) {
					if (this.moveDir != this.state[15]) {
						this.setMode(this.moveDir);
						this.changeDirection(this.currentDir,
								this.state[15]);
					}
					switch (this.intent) {
					case 0:
						this.setAction((short) 0);
						this.changeDirection((short) 0,
								this.state[15]);
						break;
					case 1:
						this.setAction((short) 3);
						this.changeDirection((short) 2,
								this.state[15]);
						break;
					case 2:
						this.castSkill();
						this.setAction((short) 6);
						break;
					case 3:
						this.setAction((short) 21);
						this.changeDirection((short) 4,
								this.state[15]);
						break;
					default:
						break;
					}
				}
				return true;
			}
		case 6:
			{
				if (this.isIdle()) {
					// The cooldown restarts from stats[14] each time the attack action completes.
					this.cooldown = this.stats[14];
					if (this.moveDir != this.state[15]) {
						this.setMode(this.moveDir);
						this.changeDirection(this.currentDir,
								this.state[15]);
					}
					switch (this.intent) {
					case 0:
						this.setAction((short) 0);
						this.changeDirection((short) 0,
								this.state[15]);
						break;
					case 1:
						this.setAction((short) 3);
						this.changeDirection((short) 2,
								this.state[15]);
						break;
					case 2:
						this.castSkill();
						this.setAction((short) 6);
						break;
					case 3:
						this.setAction((short) 21);
						this.changeDirection((short) 4,
								this.state[15]);
						break;
					default:
						break;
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
		case 17:
			{
				if (this.isIdle()) {
					this.setAction((short) 0);
					this.changeDirection((short) 0,
							this.state[15]);
				}
				break;
			}
		case 23:
			{
				if (this.isIdle()) {
					this.setAction((short) 0);
					this.changeDirection((short) 0,
							this.state[15]);
				}
				return true;
			}
		}
		return false;
	}

	private void castSkill() {
		changeDirection(skill.getProperty(5, 0),
				state[15]);
	}

	public final byte toAnim(short stateValue) {
		return (byte) stateValue;
	}

	public final short getCost(short modeIndex) {
		return modeIndex;
	}

	/**
	 * Outgoing damage: stats[5] plus the skill's property 0 with ±5
	 * spread, doubled on a stats[7] per-mille roll. For example, stats[5]=20 and property 30 give
	 * 45 to 55, or 90 to 110 on a critical.
	 */
	protected final int getDamage() {
		int damage = stats[5] + MathUtil.randomRange(skill.getProperty(0, 0) - 5,
				skill.getProperty(0, 0) + 5);
		if (MathUtil.chance(stats[7], 1000)) {
			Combatant.criticalHit = true;
			return damage * 2;
		}
		return damage;
	}

	/**
	 * stats and extras are re-created here, so they must not be read before setup. Ranges and
	 * chances are copied from state slots 20 to 24 after onStart.
	 */
	public final void setup() {
		setAction((short) 22);
		setMode(lastMode);
		changeDirection(prevDir, state[15]);
		stats = new int[17];
		extras = new short[17];
		if (state[17] == 1)
			GameData.applyRoleLevel(this);
		onStart();
		stats[13] = state[22];
		stats[12] = state[23];
		stats[14] = state[24];
		stats[15] = state[20];
		lastDirection = state[15];
		stats[16] = state[21];
	}

	public final void onStart() {
		setAction((short) 22);
		setMode(lastMode);
		changeDirection(prevDir, state[15]);
	}

	/**
	 * Each stat is a level table value scaled by state[19] tenths; max HP also gets 400 added. For
	 * example, a value of 300 with scale 15 gives 450+400=850.
	 */
	public final void recalcStats() {
		short scale = state[19];
		stats[1] = GameData.getLevelValue(0, stats[9],
				2)
				* scale / 10 + 400;
		// Current HP is clamped so it never exceeds the new maximum.
		if (stats[2] > stats[1])
			stats[2] = stats[1];
		stats[5] = GameData.getLevelValue(0, stats[9],
				0)
				* scale / 10;
		stats[6] = GameData.getLevelValue(0, stats[9],
				1)
				* scale / 10;
		stats[8] = GameData.getLevelValue(0, stats[9],
				4)
				* scale / 10;
		stats[7] = GameData.getLevelValue(0, stats[9],
				5)
				* scale / 10;
		stats[14] = extras[14];
	}

	/**
	 * Returns false on null, on a stats[8] per-mille dodge, or on a zero-length path; otherwise it
	 * tests whether the attacker's slide area contains the path.
	 */
	protected final boolean isTargetValid(Combatant actor) {
		if (actor == null)
			return false;
		if (MathUtil.chance(stats[8], 1000)) {
			// This label is shown as the dodge message.
			label = "\u95ea\u907f";
			addMessage(0, label);
			return false;
		}
		short[] path = computePath();
		if (path[0] == path[2] && path[1] == path[3])
			return false;
		if (MathUtil.inRange(actor.computeSlide(), path))
			return true;
		return false;
	}

	protected final void setCell(byte category, byte action) {
		switch (category) {
		case 0:
			switch (action) {
			case 3:
			case 2:
				break;
			case 1:
				{
					// The nearby list holds at most 10 hits; later hits still take damage but are
					// not listed.
					if (nearby == null)
						this.nearby = new Combatant[10];
					else
						for (int i = 0; i < nearby.length; i++)
							this.nearby[i] = null;
					int pos = 0;
					for (int i = 0; i < GameWorld.actors.length; i++) {
						Actor actor = GameWorld.actors[i];
						if (actor != null && actor.testFlag(8))
							if (actor instanceof Combatant) {
								Combatant other = (Combatant) actor;
								// The hero and the pet are never struck here; only other
								// combatants with flag 8 are.
								if (!(other instanceof PlayerActor2)
										&& !(other instanceof EnemyUnit)
										&& other.isTargetValid(this)) {
									if (pos < nearby.length)
										this.nearby[pos++] = other;
									other.onInteract(this);
								}
							}
					}
					break;
				}
			case 4:
				break;
			case 5:
				view = new Effect(GameWorld.spriteSheet, getCost((byte) 2), 1, false);
				break;
			case 6:
				// nearby is created only by action 1, so action 6 expects action 1 to have run
				// first.
				for (int i = 0; i < nearby.length; i++)
					if (nearby[i] != null && nearby[i].testFlag(8))
						nearby[i].view = new Effect(GameWorld.spriteSheet,
								getCost((byte) 2), 1, false);
				break;
			case 7:
				Effect.obtain(GameWorld.spriteSheet, getCost((byte) 2),
						(short) 120, (short) 160, (short) 1, 1, false);
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (action) {
			case 1:
				GameWorld.showEffect(8, 100, 0);
				break;
			case 2:
				GameWorld.showEffect(16, 100, 0);
				break;
			case 7:
				GameWorld.playEffect(4, 1000);
				break;
			case 8:
				GameWorld.playEffect(0, 0);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	public final void onInteract(Combatant actor) {
		int amount = actor.getDamage();
		int hpDamage = amount - stats[6];
		// Every hit does at least 1 damage, even when defence stats[6] is greater than or equal to
		// the attack.
		if (hpDamage <= 0)
			hpDamage = 1;
		adjustHp(-hpDamage);
		addMessage(-hpDamage, null);
		// At zero HP the unit is marked defeated with flag 128 and skips the hit-reaction
		// animation.
		if (stats[2] <= 0) {
			setFlag(128);
			setAction((short) 12);
			changeDirection((short) 7, state[15]);
			return;
		}
		switch (actor.getCellFlags()) {
		case 2:
			setAction((short) 13);
			changeDirection((short) 6, state[15]);
			break;
		case 1:
			setAction((short) 13);
			changeDirection((short) 5, state[15]);
			break;
		default:
			break;
		}
	}

	public final void draw(Graphics g, int camX, int camY) {
		(Actor.currentMap = loadMap()).drawFrame(g, state[7],
				animState[0], camX, camY, state[15] == 0);
		if (Actor.autoUpdate)
			releaseCell();
		if (view != null)
			if (view.draw(g, camX, camY, state[4], state[15] == 0))
				view = null;
		drawMessages(g);
	}

	/**
	 * Starts the pet's attack cooldown, so it does not strike on the frame it is summoned.
	 */
	public static void startCooldown() {
		instance.cooldown = instance.stats[14];
	}

	public static void restoreHp() {
		instance.stats[2] = instance.stats[1];
	}

	public final void addExp(int exp) {
		// stats[14] is an experience bonus in percent. For example, exp 100 with bonus 20 gives
		// 120.
		stats[10] += exp * stats[14] / 100 + exp;
		int oldLv = stats[9];
		int newLv = oldLv;
		if (this.stats[0] < 0) {
			newLv = -1;
		} else {
			int lv = this.stats[9];
			// levels are capped at 40
			if (lv < 40) {
				// Each level costs 70% of the table value; the loop levels up while enough
				// experience remains and stops at 40.
				while (true) {
					if (this.stats[10] < GameData.getLevelValue(
							this.stats[0], lv, 6) * 7 / 10)
						break;
					this.stats[10] -= GameData.getLevelValue(
							this.stats[0], lv, 6) * 7 / 10;
					lv++;
					if (lv >= 40)
						break;
				}
				newLv = lv;
			} else
				newLv = -1;
		}
		// A negative table id or a level already at 40 pins experience at the level-39 threshold.
		if (newLv == -1) {
			stats[10] = GameData.getLevelValue(stats[0],
					39, 6) * 7 / 10;
			return;
		}
		if (newLv > oldLv && newLv <= 40)
			GameData.setLevel(this, newLv);
	}

	public final boolean isAttackable(Actor target) {
		return MathUtil.distance(this, target) < this.stats[13];
	}

	public final void save(DataOutputStream out) throws IOException {
		super.save(out);
		MathUtil.writeShorts(extras, out);
		if (skill == null) {
			// 0xffff marks a missing skill; load reads the same sentinel back as null.
			out.writeShort(0xffff);
			return;
		}
		out.writeShort(skill.getId());
	}

	public final void load(DataInputStream in) throws IOException {
		super.load(in);
		extras = MathUtil.readShorts(in);
		short id = in.readShort();
		if (id == (short) 0xffff) {
			skill = null;
			return;
		}
		skill = new Skill(id);
	}

	private Combatant[] nearby;

	private short lastDirection;

	private short moveDir;

	private byte intent;

	private int cooldown;

	public Skill skill;

	private int attackCounter = 0;

	public static EnemyUnit instance;

	private static Actor target;

}
