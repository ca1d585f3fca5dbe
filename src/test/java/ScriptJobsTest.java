/*
 * Plays the scripted scenes end to end through key presses and frame steps. The save point writes
 * the "ssrg" record store, and the town's opening scene plays once per game, also across a reload.
 * The world map leads from the town (400 wide) to the field (480 wide). Game.until and Game.within
 * step frames until a condition holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 21 to 23: the save point, the town's scene and the world map.
 */
public class ScriptJobsTest {
    @Test
    public void theSavePointSavesTheGame() throws Exception {
        Game.town();
        assertFalse(GameWorld.hasSave);
        // At (100, 130), FIRE reaches the save point. It saves at once and leaves a script
        // running, seen through isBusy.
        Game.place(Game.hero(), 100, 130);
        Game.press(Game.FIRE);
        assertTrue(GameWorld.hasSave);
        assertTrue(GameWorld.isBusy());
        // With create set to false the open fails if no store exists, so one record shows that the
        // save wrote it.
        RecordStore rs = RecordStore.openRecordStore("ssrg", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void theTownsSceneTalksWalksAnimatesAndGivesAQuest() {
        Game.newGame();
        Actor elder = Game.actor(2);
        Actor lantern = Game.actor(3);
        assertTrue(Game.within(10, () -> GameWorld.isBusy()));
        assertEquals(300, elder.state[8]);
        Game.press(Game.FIRE);
        assertTrue(Game.within(100, () -> elder.state[8] == 200 && elder.state[3] != 19));
        assertTrue(Game.within(20, () -> lantern.state[3] == 1));
        assertFalse(GameWorld.isBusy());
        assertTrue(Game.within(100, () -> GameWorld.isBusy()));
        assertEquals(0, GameWorld.quests.size());
        Game.press(Game.FIRE);
        assertTrue(Game.within(10, () -> GameWorld.quests.size() == 1));
        Game.press(Game.FIRE);
        assertTrue(Game.within(100, () -> !GameWorld.scriptActive));
        assertEquals(300, elder.state[8]);
        assertTrue(elder.collidesWith(elder));
        assertEquals(0, Game.actor(6).scripts[0][0]);
    }

    @Test
    public void theTownsSceneDoesNotRunAgainInTheSameGame() {
        Game.town();
        Game.place(Game.hero(), 390, 270);
        Game.until(() -> GameWorld.state == 4 && GameWorld.currentScene.width == 240, 10000);
        Game.press(Game.FIRE);
        Game.until(() -> GameWorld.state == 4 && GameWorld.currentScene.width == 400, 10000);
        // Coming back from the map must not start the scene again: no script runs for 40 frames.
        assertFalse(Game.within(40, GameWorld::isBusy));
        Game.place(Game.hero(), 100, 130);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // After the save point is used, the main menu's RIGHT and FIRE lead back into a game. The
        // game read in still has the quest and does not replay the scene.
        Game.mainMenu();
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.until(() -> GameWorld.state == 4 && GameWorld.player != null, 10000);
        assertFalse(Game.within(40, GameWorld::isBusy));
        assertEquals(1, GameWorld.quests.size());
        Game.place(Game.hero(), 292, 130);
        Game.press(Game.FIRE);
        assertTrue(GameWorld.isBusy());
        Game.press(Game.FIRE);
        assertTrue(GameWorld.currentScene.inShop);
    }

    @Test
    public void aHeroWhoDashedOutOfTheFieldArrivesStanding() {
        Game.field();
        Game.place(Game.hero(), 60, 190);
        Game.press(Game.LEFT);
        // Two quick presses of LEFT make the hero dash off the field's left edge onto the map.
        Game.press(Game.LEFT);
        Game.until(() -> GameWorld.state == 4 && GameWorld.currentScene.width == 240, 10000);
        Game.press(Game.FIRE);
        Game.until(() -> GameWorld.state == 4 && GameWorld.currentScene.width == 480, 10000);
        Game.frames(20);
        assertEquals(480, GameWorld.currentScene.width);
        assertEquals(0, Game.hero().state[3]);
    }

    @Test
    public void theWorldMapEntersTheChosenLocation() {
        Game.town();
        Game.place(Game.hero(), 390, 270);
        Game.until(() -> GameWorld.state == 4 && GameWorld.currentScene.width == 240, 10000);
        // The cursor starts on the town, where the player came from.
        assertEquals(1, Game.actor(3).state[7]);
        Actor field = Game.actor(4);
        // Holding the keys for 25 and 30 frames moves the cursor off the town and onto the field.
        Game.hold(Game.RIGHT, 25);
        Game.hold(Game.UP, 30);
        assertEquals(0, Game.actor(3).state[7]);
        assertEquals(1, field.state[7]);
        Game.press(Game.FIRE);
        Game.until(() -> GameWorld.state == 4 && GameWorld.currentScene.width == 480, 10000);
        assertEquals(48, Game.hero().state[8]);
        assertEquals(190, Game.hero().state[9]);
    }
}
