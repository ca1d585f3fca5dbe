import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: the exit flow ends the MIDlet, so it has a phone of its own.
 */
public class ExitTest {
    @Test
    public void exitConfirmsShowsThePortalPageThenQuits() {
        Game.mainMenu();
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        // The third item opens the portal, which has no address here, and the menu stays.
        Game.press(Game.FIRE);
        assertFalse(GameWorld.exitScreenShown);
        assertEquals(2, GameWorld.state);
        // From the third item, three more steps reach the sixth, whose prompt is checked below.
        for (int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        assertEquals(MenuJobsTest.PROMPT, Game.pixel(Game.screen(), 120, 100));
        // Declining keeps the game running. The next two FIREs open the prompt again and accept
        // it.
        Game.press(Game.SOFT_RIGHT);
        assertTrue(GameWorld.running);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(GameWorld.exitScreenShown);
        assertEquals(0x202840, Game.pixel(Game.screen(), 120, 100));
        // FIRE on the exit screen does not quit.
        Game.press(Game.FIRE);
        assertTrue(GameWorld.running);
        // Sent directly rather than through press, whose frame wait would time out once the loop
        // stops.
        CMIDlet.world.keyPressed(Game.SOFT_RIGHT);
        CMIDlet.world.keyReleased(Game.SOFT_RIGHT);
        Game.until(() -> CMIDlet.world == null, 5000);
        assertFalse(GameWorld.running);
        assertNull(GameWorld.animations);
    }
}
