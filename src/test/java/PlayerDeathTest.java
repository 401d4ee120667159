/*
 * Leaves the player facing level 2's guard without fighting back until the death pop-up shows,
 * then takes its first item, try again. It checks that play restarts from the level's start with
 * full health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerDeathTest {
    @Test(timeout = 240000)
    public void playerKilledByAGuardTriesAgainFromTheLevelsStartAndPlaysOn() throws Exception {
        GameHost host = GameHost.startInSecondLevel();
        // The player stands before level 2's guard and does not fight back.
        host.call("Guard", "placePlayer", 640, 288);
        assertTrue("death pop-up", host.waitForScreen(21, 60000));
        assertEquals("try again", 8216, ((short[]) host.get("currentItems"))[0]);
        host.leave(GameHost.FIRE);
        assertTrue(host.waitForScreen(10, 30000));
        Object player = host.get("player2");
        assertEquals("back at the start", 56, GameHost.field(player, "x"));
        assertEquals("health again", 3, host.call("World", "getStat", 1));
        host.hold(GameHost.RIGHT, 1500);
        // 72 is 16 pixels past the start x of 56.
        assertTrue("plays on", (Integer) GameHost.field(player, "x") > 72);
    }
}
