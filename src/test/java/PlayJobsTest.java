/*
 * Tests walking, fighting, skills, the pet, quick items, drops, levelling, particles and screen
 * effects in a new game. oneWolf reaches the field and leaves only wolf 2 active. It does this by
 * giving actor 3 flag 256, the flag that killWolf and the later checks treat as dead. Many checks
 * poll with Game.within, which runs frames until a condition holds and fails the test if the frame
 * limit passes first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Jobs 6 to 13, 24 and 25: playing in the town and the field.
 */
public class PlayJobsTest {
    /**
     * The character code of '0', sent as the key code that summons the pet.
     */
    static final int KEY_0 = 48;

    /**
     * The field with only wolf 2 about, in front of the hero who faces right.
     */
    static PlayerActor oneWolf(int heroX, int wolfX) {
        Game.field();
        Game.locked(() -> Game.actor(3).setFlag(256));
        PlayerActor wolf = (PlayerActor) Game.actor(2);
        Game.place(wolf, wolfX, 250);
        Game.place(Game.hero(), heroX, 250);
        // One tap to the right turns the hero to face the wolf before the test starts.
        Game.press(Game.RIGHT);
        return wolf;
    }

    /**
     * Hits a wolf with 1 HP until it has died.
     */
    static void killWolf(PlayerActor wolf) {
        Game.locked(() -> wolf.stats[2] = 1);
        assertTrue(Game.within(200, () -> {
            // FIRE is pressed only when the wolf lacks flag 128 and the hero's state[3] is 0, so
            // no press lands during an action.
            if (!wolf.testFlag(128) && Game.hero().state[3] == 0) {
                Game.press(Game.FIRE);
            }
            return wolf.testFlag(256);
        }));
    }

    @Test
    public void heroWalksWallsAndTheLevelEdgeStopHimTheCameraFollows() {
        Game.town();
        PlayerActor2 hero = Game.hero();
        Game.place(hero, 80, 270);
        Game.hold(Game.RIGHT, 40);
        // After 40 frames the hero has passed x 200. The camera keeps him 120 pixels from its left
        // edge up to a cap of 160. Hero x 250 gives 130, and x 300 gives 180, which is capped at
        // 160.
        assertTrue(hero.state[8] > 200);
        assertEquals(Math.min(hero.state[8] - 120, 160), Camera.getX());
        Game.place(hero, 140, 215);
        // At y 215 a wall stops him between x 140 and 160.
        Game.hold(Game.RIGHT, 20);
        assertTrue(hero.state[8] > 140 && hero.state[8] < 160);
        Game.place(hero, 80, 100);
        // Walking up from y 100 stops at y 72 or lower down.
        Game.hold(Game.UP, 20);
        assertTrue(hero.state[9] >= 72 && hero.state[9] < 100);
    }

    @Test
    public void blowsLandAndAKillGivesGoldExperienceAndADrop() {
        PlayerActor wolf = oneWolf(250, 290);
        int hp = wolf.stats[2];
        Game.press(Game.FIRE);
        // The hit may land a few frames after the press, so the test waits up to 20 frames.
        assertTrue(Game.within(20, () -> wolf.stats[2] < hp));
        // Attack 15 plus the weapon's 10 (give or take 5), less the wolf's defence of 3.
        int damage = hp - wolf.stats[2];
        assertTrue(damage >= 17 && damage <= 27);
        assertTrue(Game.hero().hitCount > 0);
        int gold = Game.hero().stats[12];
        Game.locked(() -> wolf.stats[12] = 100);
        killWolf(wolf);
        // The kill adds 15 gold and brings experience, stats[10], to 40. This holds even though
        // the wolf's stats[12] was set to 100.
        assertEquals(gold + 15, Game.hero().stats[12]);
        assertEquals(40, Game.hero().stats[10]);
        Game.place(Game.hero(), wolf.state[8], wolf.state[9]);
        // Standing where the wolf died, FIRE picks up its drop, goods 7.
        Game.press(Game.FIRE);
        assertTrue(Game.within(20, () -> Game.goodsCount(7) == 1));
    }

    @Test
    public void monstersComeAtTheHeroHitHimAndHeCanDie() {
        PlayerActor wolf = oneWolf(150, 350);
        // The wolf at x 350 must come past x 300 within 60 frames and then hurt the hero.
        assertTrue(Game.within(60, () -> wolf.state[8] < 300));
        int hp = Game.hero().stats[2];
        assertTrue(Game.within(400, () -> Game.hero().stats[2] < hp));
        Game.locked(() -> Game.hero().stats[2] = 1);
        // With 1 HP the hero dies, and the game returns to the main menu, state 2.
        assertTrue(Game.within(600, () -> GameWorld.state == 2));
    }

    @Test
    public void aMonsterOnTheHerosSpotStillHitsHim() {
        PlayerActor wolf = oneWolf(250, 250);
        int hp = Game.hero().stats[2];
        assertTrue(Game.within(300, () -> {
            // The wolf is put back on the hero's spot every frame, so the blow must land while the
            // two overlap.
            Game.place(wolf, 250, 250);
            return Game.hero().stats[2] < hp;
        }));
    }

    @Test
    public void aDownedMonsterStruckAgainStillDies() {
        PlayerActor wolf = oneWolf(250, 290);
        Game.locked(() -> wolf.stats[2] = 1);
        assertTrue(Game.within(300, () -> {
            // Unlike killWolf, FIRE is pressed every frame, including while the wolf is downed. It
            // must still end with flag 256.
            Game.press(Game.FIRE);
            return wolf.testFlag(256);
        }));
    }

    @Test
    public void skillsSpendTheirCostOrShowTheLowMpAndEnergyNotice() {
        Game.town();
        PlayerActor2 hero = Game.hero();
        Game.locked(() -> {
            hero.applyItem(new Skill(2));
            hero.applyItem(new Skill(4));
            hero.applyItem(new Skill(8));
        });
        int mp = hero.stats[4];
        Game.press('1');
        // Key '1' starts an action with state[7] 11 and costs 20 MP. Key '3' starts one with
        // state[7] 12 and costs 30 more, 50 in all. Each waits for state[3] to return to 0.
        assertEquals(mp - 20, hero.stats[4]);
        assertEquals(11, hero.state[7]);
        assertTrue(Game.within(100, () -> hero.state[3] == 0));
        Game.press('3');
        assertEquals(mp - 50, hero.stats[4]);
        assertEquals(12, hero.state[7]);
        assertTrue(Game.within(100, () -> hero.state[3] == 0));
        Game.locked(() -> hero.stats[4] = 0);
        Game.press('1');
        // With no MP, '1' sets lowMp and starts no action. '7' sets lowEnergy.
        assertTrue(GameWorld.lowMp);
        assertEquals(0, hero.state[3]);
        Game.press('7');
        assertTrue(GameWorld.lowEnergy);
    }

    @Test
    public void thePetIsSummonedFollowsFightsAndGainsExperience() {
        // Summoned before the hero's first step in a new game, as on a phone just started.
        Game.locked(() -> PlayerActor2.followPoint[0] = 0);
        Game.town();
        Game.press(KEY_0);
        Game.hold(Game.RIGHT, 20);
        EnemyUnit summoned = EnemyUnit.instance;
        // Once summoned, the pet must end within 70 pixels of the hero after he walks right.
        assertTrue(Game.within(100, () -> Math.abs(summoned.state[8] - Game.hero().state[8]) < 70));
        PlayerActor wolf = oneWolf(150, 400);
        EnemyUnit pet = EnemyUnit.instance;
        // After the move to the field the pet has flag 256. Summoning it clears that flag, sets
        // flag 16 and costs half of stats[3] from MP, so 100 in stats[3] costs 50.
        assertTrue(pet.testFlag(256));
        int mp = Game.hero().stats[4];
        Game.press(KEY_0);
        assertFalse(pet.testFlag(256));
        assertTrue(pet.testFlag(16));
        assertEquals(mp - Game.hero().stats[3] / 2, Game.hero().stats[4]);
        Game.hold(Game.RIGHT, 20);
        assertTrue(Game.within(100, () -> Math.abs(pet.state[8] - Game.hero().state[8]) < 70));
        Game.locked(() -> {
            // With 1 HP and stats[16] at 0, the wolf placed 30 pixels to the pet's right should
            // fall to the pet, which then has experience.
            wolf.stats[2] = 1;
            wolf.stats[16] = 0;
        });
        Game.place(wolf, pet.state[8] + 30, pet.state[9]);
        assertTrue(Game.within(400, () -> wolf.testFlag(256)));
        assertTrue(pet.stats[10] > 0);
    }

    @Test
    public void quickItemsOnStarAndHash() {
        Game.town();
        PlayerActor2 hero = Game.hero();
        Game.locked(() -> {
            Goods[] held = GameData.getGoodsArray();
            // The first held stack goes on the * key and the second on the # key. HP 100 and MP 0
            // make each effect measurable.
            GameData.selectedGoods = held[0];
            GameData.secondaryGoods = held[1];
            hero.stats[2] = 100;
            hero.stats[4] = 0;
        });
        Game.press('*');
        assertEquals(200, hero.stats[2]);
        assertEquals(1, Game.goodsCount(0));
        Game.press('#');
        // '#' raises MP from 0 to 50 and uses the last goods 2, which clears the # key.
        assertEquals(50, hero.stats[4]);
        assertEquals(0, Game.goodsCount(2));
        assertNull(GameData.secondaryGoods);
    }

    @Test
    public void aBrokenObjectLeavesADropPickedUpWithConfirm() {
        oneWolf(170, 400);
        Game.locked(() -> Game.actor(2).setFlag(256));
        Actor crate = Game.actor(4);
        // The crate's box starts at x 186 and the hero's body reaches 10 to his right: he walks up
        // to its side and stops there, with no step back.
        Game.place(Game.hero(), 150, 300);
        Game.hold(Game.RIGHT, 15);
        // From x 170, a second push from 176 must not move him, since 176 plus his 10 reaches the
        // crate's 186.
        assertTrue(Game.hero().state[8] >= 170 && Game.hero().state[8] <= 176);
        Game.place(Game.hero(), 176, 300);
        Game.hold(Game.RIGHT, 5);
        assertEquals(176, Game.hero().state[8]);
        Game.place(Game.hero(), 170, 300);
        int potions = Game.goodsCount(0);
        assertTrue(Game.within(200, () -> {
            if (Game.hero().state[3] == 0) {
                Game.press(Game.FIRE);
            }
            return crate.testFlag(256);
        }));
        // Breaking the crate gives 20 experience. Its drop, a goods 0, is picked up with FIRE five
        // frames after stepping onto it.
        assertEquals(20, Game.hero().stats[10]);
        Game.place(Game.hero(), 200, 300);
        Game.frames(5);
        Game.press(Game.FIRE);
        assertTrue(Game.within(20, () -> Game.goodsCount(0) == potions + 1));
    }

    @Test
    public void enoughExperienceRaisesTheLevel() {
        PlayerActor wolf = oneWolf(250, 290);
        PlayerActor2 hero = Game.hero();
        int maxHp = hero.stats[1];
        // Experience is set one short of stats[11], so this kill raises the level to 2 and refills
        // HP to the new maximum.
        Game.locked(() -> hero.stats[10] = hero.stats[11] - 1);
        killWolf(wolf);
        assertEquals(2, hero.stats[9]);
        assertTrue(hero.stats[1] > maxHp);
        assertEquals(hero.stats[1], hero.stats[2]);
    }

    @Test
    public void theFieldsParticlesFall() {
        Game.field();
        Game.frames(30);
        // A new mutable image starts all white, so any pixel that is not white was drawn by the
        // particles.
        Image img = Image.createImage(240, 320);
        Game.locked(() -> GameWorld.currentScene.particles.draw(img.getGraphics(), true));
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        int drawn = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) != 0xffffff) {
                drawn++;
            }
        }
        assertTrue(drawn > 0);
    }

    @Test
    public void animationEventsFlashAndShakeTheScreen() {
        Game.town();
        PlayerActor2 hero = Game.hero();
        Game.locked(() -> hero.applyItem(new Skill(8)));
        // The pet is summoned and given 10 frames before skill 8 is used with '7'. The skill must
        // start a shake and a flash, and the shake must end within 60 more frames.
        Game.press(KEY_0);
        Game.frames(10);
        Game.press('7');
        assertTrue(Game.within(40, () -> GameWorld.shakeSize > 0));
        assertTrue(Game.within(40, () -> GameWorld.flashTimer > 0));
        assertTrue(Game.within(60, () -> GameWorld.shakeSize == 0));
    }
}
