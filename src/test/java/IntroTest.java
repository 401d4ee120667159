/*
 * Starts a new game without skipping its intro and checks that the intro scene pans the camera and
 * walks the player on its own, then that level 0 loads and its start script sets saveBuffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroTest {
    @Test(timeout = 180000)
    public void introPansTheCameraAndWalksThePlayerThenTheFirstLevelStartsWithItsHint() throws Exception {
        GameHost host = GameHost.start();
        host.toMainMenu();
        host.leave(GameHost.FIRE);
        assertTrue(host.waitForScreen(21, 30000));
        // No right soft key follows, as it does in newGameToFirstLevel, so the intro is not
        // skipped.
        host.leave(GameHost.FIRE);
        host.playNextLevel();
        assertEquals("the intro", 8, host.getInt("currentLevel"));
        Object player = host.get("player2");
        int startX = (Integer) GameHost.field(player, "x");
        int furthestCamera = host.getInt("cameraX");
        int furthestPlayer = startX;
        // No key is pressed: the intro's script ends the scene by itself.
        while (host.screen() == 10) {
            // Maxima are kept because positions are only sampled every 20 ms.
            furthestCamera = Math.max(furthestCamera, host.getInt("cameraX"));
            furthestPlayer = Math.max(furthestPlayer, (Integer) GameHost.field(player, "x"));
            Thread.sleep(20);
        }
        assertTrue("camera panned", furthestCamera >= 600);
        assertTrue("player walked", furthestPlayer > startX + 100);
        host.playNextLevel();
        assertEquals(0, host.getInt("currentLevel"));
        // Hints are on in a new store: the level's start script shows its message.
        long end = System.currentTimeMillis() + 30000;
        // The hint is awaited on saveBuffer, not on a screen, with its own 30 s deadline.
        while (host.get("saveBuffer") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotNull("hint shown", host.get("saveBuffer"));
    }
}
