/*
 * Opens the pause menu with SOFT_LEFT and the game menu with SOFT_RIGHT in a new town game. Each
 * test walks the screens with RIGHT, DOWN and FIRE, then checks GameWorld's flags, the hero's
 * stats and the quick-key fields in GameData. Each press lets two frames run, so every assertion
 * sees the menu after it has handled the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Jobs 14 to 20: the pause menu, the game menu's screens and the shop.
 */
public class MenuScreensTest {
    @Test
    public void pauseMenuContinuesShowsHelpAndReturnsToTheMainMenu() {
        Game.town();
        int x = Game.hero().state[8];
        Game.press(Game.SOFT_LEFT);
        assertTrue(GameWorld.paused);
        // While paused, holding right for five frames must leave the hero's x unchanged.
        Game.hold(Game.RIGHT, 5);
        assertEquals(x, Game.hero().state[8]);
        Game.press(Game.FIRE);
        assertFalse(GameWorld.paused);
        // In the pause menu, the second item opens a page with the dialog border. The third item
        // asks for confirmation, and FIRE accepts it, returning to the main menu.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(MenuJobsTest.DIALOG_BORDER, Game.pixel(Game.screen(), 2, 2));
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(MenuJobsTest.PROMPT, Game.pixel(Game.screen(), 120, 100));
        Game.press(Game.FIRE);
        assertEquals(2, GameWorld.state);
    }

    @Test
    public void statusShowsTheHeroThenThePet() {
        Game.town();
        Game.press(Game.SOFT_RIGHT);
        // FIRE on the first screen shows the hero. RIGHT switches the view to the pet, so the
        // frames must differ.
        Game.press(Game.FIRE);
        int[] hero = Game.screen();
        Game.press(Game.RIGHT);
        assertFalse(Arrays.equals(hero, Game.screen()));
        // The first SOFT_RIGHT goes back to the menu while the game is still paused. The second
        // closes the menu and resumes play.
        Game.press(Game.SOFT_RIGHT);
        assertTrue(GameWorld.paused);
        Game.press(Game.SOFT_RIGHT);
        assertFalse(GameWorld.paused);
    }

    @Test
    public void equipmentIsTakenOffOrDiscarded() {
        Game.town();
        PlayerActor2 hero = Game.hero();
        // Applying goods 3 equips it, and that adds 10 to extras[5].
        Game.locked(() -> hero.applyEffect(Goods.create(3)));
        assertEquals(10, hero.extras[5]);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.RIGHT);
        // The three FIRE presses pick the equipment slot, open its sub-menu and take the first
        // option. That takes the item off, clears effectIds[0], removes the 10 bonus and puts one
        // goods 3 back in the bag.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(-1, hero.effectIds[0]);
        assertEquals(0, hero.extras[5]);
        assertEquals(1, Game.goodsCount(3));
        // The sub-menu has two options: a second down stays on the last.
        Game.locked(() -> hero.applyEffect(Goods.create(3)));
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // UP returns to the first option, so this round takes the item off again and the bag count
        // becomes 2.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(2, Game.goodsCount(3));
        Game.locked(() -> hero.applyEffect(Goods.create(3)));
        Game.press(Game.FIRE);
        // A single down selects the second option, which discards the equipped item. The slot
        // empties and the bag count stays 2.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(-1, hero.effectIds[0]);
        assertEquals(2, Game.goodsCount(3));
    }

    @Test
    public void itemsAreUsedSetOnQuickKeysSoldAndDiscarded() {
        Game.town();
        PlayerActor2 hero = Game.hero();
        // HP is lowered to 100 so the 100 points that one goods 0 restores show up as 200.
        Game.locked(() -> hero.stats[2] = 100);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // The three FIRE presses select the stack, open its sub-menu and use one, leaving 1 of the
        // 2 held.
        Game.press(Game.FIRE);
        assertEquals(200, hero.stats[2]);
        assertEquals(1, Game.goodsCount(0));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        // These presses put the stack on the * key. Repeating them moves it to the # key and
        // empties the * key.
        Game.press(Game.FIRE);
        assertEquals(0, GameData.selectedGoods.id);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(0, GameData.secondaryGoods.id);
        assertNull(GameData.selectedGoods);
        int gold = hero.stats[12];
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Selling the next stack, goods 2, adds 15 gold and leaves none held.
        assertEquals(gold + 15, hero.stats[12]);
        assertEquals(0, Game.goodsCount(2));
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        // Discarding the last stack of goods 0 leaves the bag empty.
        Game.press(Game.FIRE);
        assertEquals(0, Game.goodsCount(0));
        assertEquals(0, GameData.getGoodsArray().length);
        // The # key held the discarded stack: it is cleared, and # uses nothing.
        assertNull(GameData.secondaryGoods);
    }

    @Test
    public void skillsUnlockWithSkillPoints() {
        Game.town();
        PlayerActor2 hero = Game.hero();
        // Raising the hero to level 3 grants the points spent below.
        Game.locked(() -> GameData.setLevel(hero, 3));
        Game.press(Game.SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(1, GameUi.skillUnlocked[0]);
        // Unlocking the first skill slot marks it 1 in skillUnlocked and puts skill id 2 in
        // subWeapons[0].
        assertEquals(2, hero.subWeapons[0].getId());
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // The second slot stays locked after the same presses.
        assertEquals(0, GameUi.skillUnlocked[1]);
    }

    @Test
    public void tasksListTheQuestsTaken() {
        Game.town();
        Game.press(Game.SOFT_RIGHT);
        for (int i = 0; i < 4; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        // A frame is painted before taskNames and taskDescs are compared with the first ItemTable
        // entry, the quest taken in the town.
        Game.screen();
        assertEquals(ItemTable.entries[0].name, GameUi.taskNames[0]);
        assertEquals(ItemTable.entries[0].description, GameUi.taskDescs[0]);
    }

    @Test
    public void theShopSellsForGoldAndRefusesWithoutIt() {
        Game.town();
        PlayerActor2 hero = Game.hero();
        // FIRE at this spot starts the shopkeeper's script. The next FIRE opens the shop, which
        // pauses play and sets inShop.
        Game.place(hero, 292, 130);
        Game.press(Game.FIRE);
        assertTrue(GameWorld.isBusy());
        Game.press(Game.FIRE);
        assertTrue(GameWorld.paused);
        assertTrue(GameWorld.currentScene.inShop);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // A new game starts with 200 gold, so buying one goods 0 costs 20 here. The stack grows
        // from 2 to 3.
        assertEquals(180, hero.stats[12]);
        assertEquals(3, Game.goodsCount(0));
        // With no gold, the same purchase changes neither the gold nor the stack.
        Game.locked(() -> hero.stats[12] = 0);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(3, Game.goodsCount(0));
        assertEquals(0, hero.stats[12]);
        Game.press(Game.FIRE);
        // Closing the shop clears both flags. The script then has 10 frames to finish.
        Game.press(Game.SOFT_RIGHT);
        assertFalse(GameWorld.paused);
        assertFalse(GameWorld.currentScene.inShop);
        assertTrue(Game.within(10, () -> !GameWorld.scriptActive));
    }
}
