/*
 * Drives the game through the Game helper from its main menu, where GameWorld.state is 2, into
 * play, where it is 4. The tests check screen pixels, the save flag and the hero's stats. They
 * share one running game, so each test first returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 1 to 4: the start, the main menu's pages, a new game and a continued one.
 */
public class MenuJobsTest {
    /**
     * The colour expected at pixel (2, 2) while a menu page is open. MenuScreensTest reuses it.
     */
    static final int DIALOG_BORDER = 16377753;
    /**
     * The colour expected at pixel (120, 100) while a prompt is showing. ExitTest and
     * MenuScreensTest reuse it.
     */
    static final int PROMPT = 3025707;

    @Test
    public void startLoadsEverythingThenShowsTheMainMenu() {
        Game.mainMenu();
        assertEquals(100, GameWorld.loadingPercent);
        assertNotNull(GameWorld.animations[0]);
        assertNotNull(GameWorld.animations[30]);
        assertNotNull(AnimationData.suits[0]);
        assertEquals(3, ItemTable.entries.length);
        // The pixel at (120, 232) changes when the cursor moves and comes back when it returns, so
        // it tracks which item is selected.
        int before = Game.pixel(Game.screen(), 120, 232);
        Game.press(Game.RIGHT);
        assertNotEquals(before, Game.pixel(Game.screen(), 120, 232));
        Game.press(Game.LEFT);
        assertEquals(before, Game.pixel(Game.screen(), 120, 232));
    }

    @Test
    public void helpAndAboutPagesOpenAndClose() {
        Game.mainMenu();
        // Three presses move from the first item to the fourth, which opens a page.
        for (int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        assertEquals(DIALOG_BORDER, Game.pixel(Game.screen(), 2, 2));
        Game.press(Game.SOFT_RIGHT);
        assertNotEquals(DIALOG_BORDER, Game.pixel(Game.screen(), 2, 2));
        // One more item to the right opens a second page. A down press afterwards leaves it open.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        assertEquals(DIALOG_BORDER, Game.pixel(Game.screen(), 2, 2));
        Game.press(Game.SOFT_RIGHT);
        assertNotEquals(DIALOG_BORDER, Game.pixel(Game.screen(), 2, 2));
        assertEquals(2, GameWorld.state);
    }

    @Test
    public void newGameAsksBeforeDeletingTheSave() {
        Game.town();
        // stats[12] is set to 999 so that the saved game differs from a new one, which starts at
        // 200.
        Game.locked(() -> Game.hero().stats[12] = 999);
        Game.locked(GameWorld::saveGame);
        Game.mainMenu();
        assertTrue(GameWorld.hasSave);
        Game.press(Game.FIRE);
        assertEquals(PROMPT, Game.pixel(Game.screen(), 120, 100));
        // SOFT_RIGHT turns down the prompt and keeps the save. The two FIRE presses that follow
        // reopen the prompt and accept it, and that deletes the save.
        Game.press(Game.SOFT_RIGHT);
        assertNotEquals(PROMPT, Game.pixel(Game.screen(), 120, 100));
        assertTrue(GameWorld.hasSave);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertFalse(GameWorld.hasSave);
        Game.until(() -> GameWorld.state == 4 && GameWorld.player != null, 10000);
        assertEquals(200, Game.hero().stats[12]);
        assertEquals(0, GameWorld.quests.size());
    }

    @Test
    public void continueSaysNoSaveThenReadsTheSaveBack() {
        Game.mainMenu();
        // With no save, the second item, continue, shows the prompt, and dismissing it leaves the
        // game on the main menu.
        Game.locked(GameWorld::deleteSave);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(PROMPT, Game.pixel(Game.screen(), 120, 100));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(2, GameWorld.state);

        Game.town();
        // Pressing FIRE at this spot in the town saves the game, and hasSave confirms it.
        Game.place(Game.hero(), 100, 130);
        Game.locked(() -> Game.hero().stats[12] = 345);
        Game.press(Game.FIRE);
        assertTrue(GameWorld.hasSave);
        // The value is changed after saving, so the 345 read back later must come from the save.
        Game.locked(() -> Game.hero().stats[12] = 1);
        Game.mainMenu();
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.until(() -> GameWorld.state == 4 && GameWorld.player != null, 10000);
        assertEquals(345, Game.hero().stats[12]);
        // Loading restores the x position, the one quest taken and the two stacks of goods 0.
        assertEquals(100, Game.hero().state[8]);
        assertEquals(1, GameWorld.quests.size());
        assertEquals(2, Game.goodsCount(0));
        // The pet keeps its type, so the HUD shows its bars.
        assertTrue(EnemyUnit.instance.hasFlag(16));
    }
}
