/*
 * Checks game rules against the live actors and static state of a running game: damage and energy,
 * dodge and critical rolls, hit boxes, experience, goods and effects, skills, grid menus, key
 * edges, table and sheet loading, animation timing, saving and script waits. Most tests first move
 * to a scene with Game.town or Game.field. They then change and read actors inside Game.locked, so
 * the setup and the checks fall between two frames. The helpers striking, input and frame set
 * shared state: the wolf's strike frame and the KeyInput bits. The tests that set KeyInput
 * directly reset it before they end, so no key stays down for the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The rules the jobs rest on. Where a rule reads shared state (keys, the world), the test holds the
 * loop's lock so no frame runs in between.
 */
public class RulesTest {
    /**
     * Wolf 2 of the field, in the strike frame of its attack, facing right at (200, 250).
     */
    static PlayerActor striking() {
        // The field has to be loaded first, because actor 2 is cast to PlayerActor and every
        // strike number below belongs to that actor.
        Game.field();
        PlayerActor wolf = (PlayerActor) Game.actor(2);
        Game.locked(() -> {
            Game.actor(3).setFlag(256);
            // Mode 1 gives the right-facing weapon box; hitBoxesContainOverlapAndMirror sets mode
            // 0 to get the mirrored one.
            wolf.setMode((short) 1);
            // state[8] and state[9] are the point the weapon box is offset from: offsets -30, -60,
            // 60 and 15 added to (200, 250) give {170, 190, 260, 265}.
            wolf.state[8] = 200;
            wolf.state[9] = 250;
            // state[7] = 10 selects the attack pose, and animState {1, 0} is tick 0 of entry 1,
            // the entry whose frame carries the weapon box;
            // animationsStepByDurationAndEndTheirSequence steps this same pose 10.
            wolf.state[7] = 10;
            wolf.animState[0] = 1;
            wolf.animState[1] = 0;
        });
        return wolf;
    }

    @Test
    public void damageIsAttackLessDefenceAtLeastOne() {
        PlayerActor wolf = striking();
        PlayerActor2 hero = Game.hero();
        Game.locked(() -> {
            hero.stats[2] = 100;
            hero.stats[16] = 95;
            // One blow from the wolf: 14 - 6 = 8 takes HP from 100 to 92, and the energy 95 + 10 =
            // 105 is held at 100.
            hero.onInteract(wolf);
            // Wolf attack 14 against defence 6; each blow taken adds 10 energy, up to 100.
            assertEquals(92, hero.stats[2]);
            assertEquals(100, hero.stats[16]);
            assertEquals(13, hero.state[3]);
            // A defence of 500 is far above the attack of 14, yet the blow still costs 1, so HP
            // goes from 92 to 91.
            hero.stats[6] = 500;
            hero.onInteract(wolf);
            assertEquals(91, hero.stats[2]);
            // With one point left, the floor blow of 1 brings HP to 0, which sets flag 128 and
            // changes state[3] from 13 to 12.
            hero.stats[2] = 1;
            hero.onInteract(wolf);
            assertEquals(0, hero.stats[2]);
            assertTrue(hero.testFlag(128));
            assertEquals(12, hero.state[3]);
        });
    }

    @Test
    public void dodgeAndCriticalRolls() {
        PlayerActor wolf = striking();
        PlayerActor2 hero = Game.hero();
        EnemyUnit pet = EnemyUnit.instance;
        Game.locked(() -> {
            // At (240, 250) the hero stands inside the wolf's weapon box {170, 190, 260, 265}, so
            // only the dodge roll decides the two results below.
            hero.setPosition((short) 240, (short) 250);
            // A dodge value of 1000 makes this call dodge: isTargetValid refuses the hit and sets
            // the label to the string asserted next. At 0 the same spot is struck.
            hero.stats[8] = 1000;
            assertFalse(hero.isTargetValid(wolf));
            assertEquals("闪避", hero.label);
            hero.stats[8] = 0;
            assertTrue(hero.isTargetValid(wolf));
            // The pet's blow is its attack plus its skill's 8, give or take 5, doubled on a
            // critical roll.
            int base = pet.stats[5] + 8;
            // stats[7] at 1000 forces the critical branch, which raises the static
            // Combatant.criticalHit. The flag is cleared before each call so the assertion sees
            // only that call's roll.
            pet.stats[7] = 1000;
            Combatant.criticalHit = false;
            int critical = pet.getDamage();
            assertTrue(Combatant.criticalHit);
            // For an attack of 12 the base is 20, so a critical lands between 30 and 50, and the
            // plain blow below lands between 15 and 25.
            assertTrue(critical >= 2 * (base - 5) && critical <= 2 * (base + 5));
            pet.stats[7] = 0;
            Combatant.criticalHit = false;
            int plain = pet.getDamage();
            assertFalse(Combatant.criticalHit);
            assertTrue(plain >= base - 5 && plain <= base + 5);
        });
    }

    @Test
    public void hitBoxesContainOverlapAndMirror() {
        // inRange holds when the second box lies inside the first, edges included: an x2 of 50
        // fits in 0..50, and 51 does not.
        assertTrue(MathUtil.inRange(new short[] {0, 0, 50, 50}, new short[] {10, 10, 50, 40}));
        assertFalse(MathUtil.inRange(new short[] {0, 0, 50, 50}, new short[] {10, 10, 51, 40}));
        // Boxes that overlap by a single pixel count, but boxes that only share the edge x = 10 do
        // not.
        assertTrue(MathUtil.overlaps(new short[] {0, 0, 10, 10}, new short[] {9, 9, 20, 20}));
        assertFalse(MathUtil.overlaps(new short[] {0, 0, 10, 10}, new short[] {10, 0, 20, 10}));
        PlayerActor wolf = striking();
        Game.locked(() -> {
            assertArrayEquals(new short[] {170, 190, 260, 265}, wolf.computeSlide().clone());
            wolf.setMode((short) 0);
            // Mode 0 mirrors the box about x 200: the reach of 60 now runs left to 140, and the 30
            // behind runs right to 230.
            assertArrayEquals(new short[] {140, 190, 230, 265}, wolf.computeSlide().clone());
            // A hero just in front of the facing wolf is struck; one behind it is not.
            Game.hero().setPosition((short) 170, (short) 250);
            assertTrue(Game.hero().isTargetValid(wolf));
            Game.hero().setPosition((short) 230, (short) 250);
            assertFalse(Game.hero().isTargetValid(wolf));
        });
    }

    @Test
    public void experienceRaisesLevelsAndStopsAtTheCap() {
        Game.town();
        PlayerActor2 hero = Game.hero();
        EnemyUnit pet = EnemyUnit.instance;
        Game.locked(() -> {
            // Levels 1, 2 and 3 need 70, 100 and 130.
            hero.addExp(70 + 100 + 130 + 5);
            // The 305 points pay for the 300 of three level-ups and leave level 4, with 5 carried
            // over in stats[10]. stats[11] then holds the table value for level 4.
            assertEquals(4, hero.stats[9]);
            assertEquals(5, hero.stats[10]);
            assertEquals(GameData.getLevelValue(0, 4, 6), hero.stats[11]);
            // From level 38, the first 100000 points stop at the cap of 40, and the second 100000
            // points leave it there.
            GameData.setLevel(hero, 38);
            hero.addExp(100000);
            assertEquals(40, hero.stats[9]);
            hero.addExp(100000);
            assertEquals(40, hero.stats[9]);
            // The pet needs 70% of the hero's table: 49 at level 1.
            int bonus = pet.stats[14];
            pet.addExp(48 * 100 / (100 + bonus));
            assertEquals(1, pet.stats[9]);
            pet.addExp(10);
            assertEquals(2, pet.stats[9]);
            GameData.setLevel(pet, 39);
            pet.addExp(100000);
            assertEquals(40, pet.stats[9]);
            pet.addExp(5);
            // At the cap of 40, the pet's stats[10] reads 70% of the level-39 table value after a
            // further 5 points are added.
            assertEquals(GameData.getLevelValue(0, 39, 6) * 7 / 10, pet.stats[10]);
        });
    }

    @Test
    public void goodsMergeAndAreConsumed() {
        Game.town();
        Game.locked(() -> {
            GameData.addGoods(Goods.create(5));
            GameData.addGoods(Goods.create(5));
            // The second copy of goods 5 joins the first entry as a count of 2 rather than adding
            // an entry. The held array has 3 entries in all.
            assertEquals(2, Game.goodsCount(5));
            assertEquals(3, GameData.getGoodsArray().length);
            GameData.consumeGoods(5, 1);
            assertEquals(1, Game.goodsCount(5));
            // Asking for 5 of goods 0, more than are held, leaves the count at 0 and not below it.
            GameData.consumeGoods(0, 5);
            assertEquals(0, Game.goodsCount(0));
            GameData.addGoods(Goods.create(5));
            // A count of -1 takes away the goods 5 held, here the single one just added.
            GameData.consumeGoods(5, -1);
            assertEquals(0, Game.goodsCount(5));
        });
    }

    @Test
    public void goodsRestoreAndBuffsApplyReplaceAndComeOff() {
        Game.town();
        PlayerActor2 hero = Game.hero();
        Game.locked(() -> {
            hero.stats[2] = 10;
            hero.applyEffect(Goods.create(1));
            // Goods 1 restores half of the maximum HP: with a maximum of 120, HP goes from 10 to
            // 70.
            assertEquals(10 + hero.stats[1] / 2, hero.stats[2]);
            int attack = hero.stats[5];
            hero.applyEffect(Goods.create(3));
            assertEquals(attack + 10, hero.stats[5]);
            assertEquals(20, hero.stats[14]);
            // Applying goods 3 a second time raises nothing further; it stays a single effect in
            // slot 0.
            hero.applyEffect(Goods.create(3));
            assertEquals(attack + 10, hero.stats[5]);
            assertEquals(3, hero.effectIds[0]);
            hero.removeEffect(3);
            // removeEffect undoes both the attack and stats[14], and frees the slot back to -1.
            assertEquals(attack, hero.stats[5]);
            assertEquals(0, hero.stats[14]);
            assertEquals(-1, hero.effectIds[0]);
            // applyEffect reports false for goods 7.
            assertFalse(hero.applyEffect(Goods.create(7)));
        });
    }

    @Test
    public void passiveSkillsRaiseStatsAndActiveOnesTakeTheirSlot() {
        Game.town();
        PlayerActor2 hero = Game.hero();
        Game.locked(() -> {
            int maxHp = hero.stats[1];
            int maxMp = hero.stats[3];
            hero.applyItem(new Skill(6));
            // Passive skill 6 adds a tenth of the maximum HP (150 becomes 165) and 20 to the
            // maximum MP, and marks skillUnlocked[4].
            assertEquals(maxHp + maxHp / 10, hero.stats[1]);
            assertEquals(maxMp + 20, hero.stats[3]);
            assertEquals(1, GameUi.skillUnlocked[4]);
            hero.applyItem(new Skill(4));
            // Active skill 4 takes sub-weapon slot 1 and leaves slot 0 empty.
            assertEquals(4, hero.subWeapons[1].getId());
            assertNull(hero.subWeapons[0]);
            assertEquals(1, GameUi.skillUnlocked[2]);
        });
    }

    @Test
    public void aSkillUnlocksOnlyAfterTheOneBeforeIt() {
        Game.town();
        // The hero is set to level 9 before the menu keys are sent.
        Game.locked(() -> GameData.setLevel(Game.hero(), 9));
        Game.press(Game.SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // The first selection two rows down leaves skillUnlocked[2] at 0. Only after the presses
        // that go two rows up and confirm there does the same selection unlock it.
        assertEquals(0, GameUi.skillUnlocked[2]);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, GameUi.skillUnlocked[2]);
        assertEquals(4, Game.hero().subWeapons[1].getId());
    }

    /**
     * Calls reset before setting the keys, so every call is a fresh press and never a held or
     * repeated key. The menu then reacts to one frame of input in the given mode and returns its
     * result.
     */
    static int input(GridMenu menu, int keys, int mode) {
        KeyInput.reset();
        KeyInput.keyState = keys;
        KeyInput.update();
        return menu.handleInput(mode);
    }

    @Test
    public void gridMenusMoveInTheirThreeModes() {
        Game.locked(() -> {
            GridMenu menu = new GridMenu();
            menu.init(2, 3);
            menu.fillSequential();
            input(menu, 8, 0);
            input(menu, 8, 0);
            assertEquals(-3, input(menu, 8, 0));
            // In mode 0 on init(2, 3), the third press of 8 lands on cell 3, and that press
            // returns -3.
            assertEquals(3, menu.getCurrent());
            input(menu, 4, 0);
            assertEquals(2, menu.getCurrent());
            // Mode 0 stops at the edges: two presses of 2 from row 0 reach row 1 and stay there,
            // and two presses of 1 return to row 0.
            input(menu, 2, 0);
            input(menu, 2, 0);
            assertEquals(1, menu.getRow());
            input(menu, 1, 0);
            input(menu, 1, 0);
            assertEquals(0, menu.getRow());
            menu.init(1, 3);
            menu.fillSequential();
            // Mode 1 wraps along the row: 4 from cell 0 lands on the last cell, 2, and 8 from
            // there returns to 0.
            input(menu, 4, 1);
            assertEquals(2, menu.getCurrent());
            input(menu, 8, 1);
            assertEquals(0, menu.getCurrent());
            menu.init(3, 1);
            menu.fillSequential();
            // Mode 2 wraps on a 3-by-1 grid: 1 from cell 0 lands on 2, and 2 from there returns to
            // 0.
            input(menu, 1, 2);
            assertEquals(2, menu.getCurrent());
            input(menu, 2, 2);
            assertEquals(0, menu.getCurrent());
            // In mode 2, key bits 16384 and 8192 return -1 and -2.
            assertEquals(-1, input(menu, 16384, 2));
            assertEquals(-2, input(menu, 8192, 2));
            KeyInput.reset();
        });
    }

    /**
     * Unlike input, frame keeps the state of the previous frame, so KeyInput can tell a held key
     * and a second tap.
     */
    static void frame(int keys) {
        KeyInput.keyState = keys;
        KeyInput.update();
    }

    @Test
    public void keysArePressedOnceHeldAndTappedTwice() {
        Game.locked(() -> {
            KeyInput.reset();
            frame(4);
            assertTrue(KeyInput.isPressed(4));
            frame(4);
            assertFalse(KeyInput.isPressed(4));
            assertTrue(KeyInput.isHeld(4));
            // One frame up between two presses makes the second press a repeat.
            frame(0);
            frame(4);
            assertTrue(KeyInput.isRepeated(4));
            // A third tap straight after a repeat does not count as another repeat.
            frame(0);
            frame(4);
            assertFalse(KeyInput.isRepeated(4));
            // With six frames up between taps the gap is too long, so the next press is not a
            // repeat.
            for (int i = 0; i < 6; i++) {
                frame(0);
            }
            frame(4);
            assertFalse(KeyInput.isRepeated(4));
            // keyToMask maps key code 48 to bit 16 and code 7 to bit 8192.
            assertEquals(16, KeyInput.keyToMask(48));
            assertEquals(8192, KeyInput.keyToMask(7));
            KeyInput.reset();
        });
    }

    @Test
    public void tablesReadEveryTypeAndRefuseAnUnknownOne() throws IOException {
        String[] types = {"String", "boolean", "byte", "short", "int", "long"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("t");
        out.writeByte(types.length);
        for (int t = 0; t < types.length; t++) {
            out.writeUTF("e" + t);
            out.writeUTF(types[t]);
            // Each entry is a name, a type name, the shorts 1, 1, 0 and 2, and then two values.
            // The loader returns each entry as a three-level array whose second value is at
            // [0][0][1].
            out.writeShort(1);
            out.writeShort(1);
            out.writeShort(0);
            out.writeShort(2);
            for (int v = 1; v <= 2; v++) {
                switch (t) {
                    case 0: out.writeUTF("v" + v); break;
                    // The booleans are written false and then true, so index 1 reads true.
                    case 1: out.writeBoolean(v == 2); break;
                    case 2: out.writeByte(v); break;
                    case 3: out.writeShort(v); break;
                    case 4: out.writeInt(v); break;
                    default: out.writeLong(v); break;
                }
            }
        }
        byte[] data = bytes.toByteArray();
        DataTable table = DataTableLoader.load(new DataInputStream(new ByteArrayInputStream(data)));
        assertEquals("v2", ((String[][][]) table.get("e0").getData())[0][0][1]);
        assertTrue(((boolean[][][]) table.get("e1").getData())[0][0][1]);
        assertEquals(2, ((byte[][][]) table.get("e2").getData())[0][0][1]);
        assertEquals(2, ((short[][][]) table.get("e3").getData())[0][0][1]);
        assertEquals(2, ((int[][][]) table.get("e4").getData())[0][0][1]);
        assertEquals(2L, ((long[][][]) table.get("e5").getData())[0][0][1]);
        // Only six entries are written, so e6 looks up as null.
        assertNull(table.get("e6"));
        // ISO-8859-1 maps each byte to one char and back, and the new type name keeps the length
        // of "boolean". Every length prefix stays valid, and the loader returns null for the whole
        // table because of the unknown type.
        String text = new String(data, "ISO-8859-1").replace("boolean", "boolea?");
        assertNull(DataTableLoader.load(new DataInputStream(new ByteArrayInputStream(text.getBytes("ISO-8859-1")))));
    }

    @Test
    public void sheetsReadWholeFromAStreamThatTrickles() throws IOException {
        Game.frames(1);
        // At most three bytes a call, as a compressed jar entry may hand them over.
        DataInputStream in = new DataInputStream(
            new FilterInputStream(RulesTest.class.getResourceAsStream("/suit.bin")) {
                // Every read hands over at most three bytes, so SpriteSheet.read has to keep
                // reading until each block is full.
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 3));
                }
            });
        // This is suit.bin as AnimData writes it: a short set count, then for each set an int byte
        // length, with sheet data only when that length is above 0.
        for (int i = in.readShort(); i > 0; i--) {
            if (in.readInt() > 0) {
                SpriteSheet.read(in);
            }
        }
        // Reading -1 here shows that the sheets took exactly their own bytes, none left over and
        // none taken beyond the end.
        assertEquals(-1, in.read());
    }

    @Test
    public void animationsStepByDurationAndEndTheirSequence() {
        // The wolf's attack: entries of 3, 2 and 3 ticks.
        AnimationData wolf = GameWorld.animations[2];
        // seq holds {entry, tick} within pose 10.
        short[] seq = new short[2];
        for (int i = 0; i < 3; i++) {
            wolf.advanceFrame((short) 10, seq);
        }
        // 3 ticks finish entry 0, so the next tick is {1, 0}.
        assertArrayEquals(new short[] {1, 0}, seq);
        for (int i = 0; i < 4; i++) {
            assertFalse(wolf.isSequenceEnd(10, seq));
            wolf.advanceFrame((short) 10, seq);
        }
        // Four more ticks step through {1, 1}, {2, 0}, {2, 1} and {2, 2}. The last tick of the
        // last entry is the only point where isSequenceEnd holds.
        assertArrayEquals(new short[] {2, 2}, seq);
        assertTrue(wolf.isSequenceEnd(10, seq));
        wolf.advanceFrame((short) 10, seq);
        // One more advance wraps the pose to {0, 0}.
        assertArrayEquals(new short[] {0, 0}, seq);
    }

    @Test
    public void aSaveReadsBackWhole() {
        Game.field();
        PlayerActor2 hero = Game.hero();
        EnemyUnit pet = EnemyUnit.instance;
        Game.locked(() -> {
            // Every saved part is moved off its starting value first: the hero's experience, an
            // effect, a skill, one more goods, the second goods reference and the pet's
            // experience.
            hero.addExp(200);
            hero.applyEffect(Goods.create(4));
            hero.applyItem(new Skill(2));
            GameData.addGoods(Goods.create(6));
            // secondaryGoods points at the third held entry, the goods 6 just added, so the check
            // after loading shows that the reference comes back as id 6.
            GameData.secondaryGoods = GameData.getGoodsArray()[2];
            pet.addExp(30);
            GameWorld.saveGame();
            // The save is read back from record 1 of the "ssrg" store. The hero and pet kept above
            // are compared with what loadGame leaves in PlayerActor2.instance and
            // EnemyUnit.instance.
            GameWorld.openRecord("ssrg", 1);
            GameWorld.loadGame();
            PlayerActor2 read = PlayerActor2.instance;
            assertArrayEquals(hero.state, read.state);
            assertArrayEquals(hero.stats, read.stats);
            assertArrayEquals(hero.extras, read.extras);
            assertArrayEquals(hero.effectIds, read.effectIds);
            assertEquals(2, read.subWeapons[0].getId());
            assertArrayEquals(pet.stats, EnemyUnit.instance.stats);
            assertEquals(pet.skill.getId(), EnemyUnit.instance.skill.getId());
            assertEquals(3, GameData.getGoodsArray().length);
            assertEquals(6, GameData.secondaryGoods.id);
            assertEquals(1, GameWorld.quests.size());
            assertEquals(1, GameUi.skillUnlocked[0]);
        });
        Game.mainMenu();
    }

    @Test
    public void scriptsWaitForAnArrivalAnAnimationAndACount() {
        Game.town();
        Actor owner = Game.actor(6);
        Actor elder = Game.actor(2);
        Game.locked(() -> {
            owner.busy = true;
            // The elder is sent to (250, 130) with owner given as the last argument. The owner
            // stays busy until the elder arrives: still busy after 5 frames, free within 60 more.
            elder.place((short) 250, (short) 130, (short) 1, (short) 3, false, owner);
        });
        Game.frames(5);
        assertTrue(owner.busy);
        assertTrue(Game.within(60, () -> !owner.busy));
        assertEquals(250, elder.state[8]);
        // The lantern's glow lasts 12 ticks, and two ends of it free the owner.
        Game.locked(() -> {
            owner.busy = true;
            Game.actor(3).setTarget(owner, 1, 2, true);
        });
        // The wait needs two ends of the 12-tick glow, 24 ticks, so the owner is still busy after
        // 10 frames and free within 20 more.
        Game.frames(10);
        assertTrue(owner.busy);
        assertTrue(Game.within(20, () -> !owner.busy));
        Game.locked(() -> {
            owner.busy = true;
            // A duration of 10 holds the owner for 10 ticks: still busy after 7 frames, free
            // within 6 more.
            owner.duration = 10;
        });
        Game.frames(7);
        assertTrue(owner.busy);
        assertTrue(Game.within(6, () -> !owner.busy));
    }

    @Test
    public void theMapCursorSelectsOnlyWhileOverALocation() {
        Game.town();
        // Placing the hero at (390, 270) leads to the world map, the scene 240 wide.
        Game.place(Game.hero(), 390, 270);
        Game.until(() -> GameWorld.state == 4 && GameWorld.currentScene.width == 240, 10000);
        Actor cursor = Game.actor(2);
        Actor town = Game.actor(3);
        Game.frames(2);
        Game.place(cursor, 70, 220);
        Game.frames(2);
        // state[7] of the town is 1 while the cursor is over it and 0 once the cursor has moved
        // away.
        assertEquals(1, town.state[7]);
        Game.place(cursor, 120, 300);
        Game.frames(2);
        assertEquals(0, town.state[7]);
        // FIRE away from any location does nothing: the map stays and the cursor's state[3] stays
        // 0.
        Game.press(Game.FIRE);
        Game.frames(10);
        assertEquals(240, GameWorld.currentScene.width);
        assertEquals(0, cursor.state[3]);
    }
}
