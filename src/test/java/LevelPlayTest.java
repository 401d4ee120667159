import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class LevelPlayTest {
    private static final int FIRE = -5;
    private static final int RIGHT = -4;
    private static final int RIGHT_SOFT = -7;

    @Test(timeout = 180000)
    public void newGamePlaysTheIntroThenTheFirstLevelWhereRightMovesThePlayer() throws Exception {
        GameHost host = GameHost.start();
        assertTrue(host.waitForScreen(16, 30000));
        host.press(FIRE);
        assertTrue(host.waitForScreen(3, 5000));
        while (host.getInt("screenTimer") < 5) {
            Thread.sleep(10);
        }
        host.press(FIRE);
        assertTrue(host.waitForScreen(6, 10000));
        host.press(FIRE);
        assertTrue(host.waitForScreen(21, 5000));
        host.press(FIRE);
        assertTrue(host.waitForScreen(9, 5000));
        while (host.screen() == 9) {
            host.press(FIRE);
        }
        assertEquals(10, host.screen());
        assertEquals("the intro", 8, host.getInt("currentLevel"));
        host.press(RIGHT_SOFT);
        assertTrue(host.waitForScreen(9, 5000));
        while (host.screen() == 9) {
            host.press(FIRE);
        }
        assertEquals(10, host.screen());
        assertEquals(0, host.getInt("currentLevel"));
        Object player = host.get("player2");
        Field x = player.getClass().getSuperclass().getDeclaredField("x");
        x.setAccessible(true);
        int start = x.getInt(player);
        host.hold(RIGHT, 2000);
        assertTrue("player moved right", x.getInt(player) > start + 16);
    }
}
