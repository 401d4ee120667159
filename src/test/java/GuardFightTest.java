import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuardFightTest {
    @Test(timeout = 240000)
    public void guardStruckByThePlayerLosesItsHealthAndDies() throws Exception {
        GameHost host = GameHost.startInSecondLevel();
        // Level 2's guard stands at x 728; the player, sword drawn, meets him.
        host.call("Guard", "placePlayer", 640, 288);
        Object guard = null;
        while (guard == null) {
            Object[] actors = (Object[]) host.get("actors");
            for (int i = 0; i < host.getInt("actorCount"); i++) {
                if ((Integer) GameHost.field(actors[i], "kind") == 1) {
                    guard = actors[i];
                }
            }
        }
        assertEquals(3, GameHost.field(guard, "currentHp"));
        Object player = host.get("player2");
        // The guard's choices are random and a slow frame lets him strike between two presses, so
        // the player could lose this fight by chance. Before each strike the game's stat call gives
        // the player back his full health (stat 2); a guard's hit takes one point, and three would
        // have to land within one press.
        for (int i = 0; i < 40 && (Integer) GameHost.field(guard, "currentHp") > 0; i++) {
            assertTrue("the player lives", (Integer) host.call("World", "getStat", 1) > 0);
            host.call("World", "setStat", 1, host.call("World", "getStat", 2));
            host.press(GameHost.FIRE);
        }
        assertEquals(0, GameHost.field(guard, "currentHp"));
        Thread.sleep(1000);
        assertEquals("dead", 52, GameHost.field(guard, "state2"));
        assertTrue("guard's score", ((int[]) host.get("counters"))[0] > 0);
        assertTrue("player still standing", (Integer) GameHost.field(player, "state2") != 52);
    }
}
