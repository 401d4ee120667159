import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelPlayTest {
    @Test(timeout = 180000)
    public void newGamePlaysTheIntroThenTheFirstLevelWhereRightMovesThePlayer() throws Exception {
        GameHost host = GameHost.start();
        host.toMainMenu();
        host.press(GameHost.FIRE);
        assertTrue(host.waitForScreen(21, 5000));
        host.press(GameHost.FIRE);
        assertTrue(host.waitForScreen(9, 5000));
        while (host.screen() == 9) {
            host.press(GameHost.FIRE);
        }
        assertEquals(10, host.screen());
        assertEquals("the intro", 8, host.getInt("currentLevel"));
        host.press(GameHost.RIGHT_SOFT);
        host.playNextLevel();
        assertEquals(0, host.getInt("currentLevel"));
        Object player = host.get("player2");
        int start = (Integer) GameHost.field(player, "x");
        host.hold(GameHost.RIGHT, 2000);
        assertTrue("player moved right", (Integer) GameHost.field(player, "x") > start + 16);
    }
}
