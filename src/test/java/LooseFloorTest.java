import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LooseFloorTest {
    @Test(timeout = 240000)
    public void looseFloorSteppedOnFallsAndDropsThePlayerToTheFloorBelow() throws Exception {
        GameHost host = GameHost.startInSecondLevel();
        // Level 2's loose floor lies at x 560 on the middle floor; the bottom floor is at y 288.
        host.call("Guard", "placePlayer", 560, 192);
        Object player = host.get("player2");
        long end = System.currentTimeMillis() + 15000;
        while ((Integer) GameHost.field(player, "y") < 288 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("fell through", (Integer) GameHost.field(player, "y") >= 288);
    }
}
