import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    private static final int UP = -1;
    private static final int FIRE = -5;

    @Test(timeout = 240000)
    public void startRunsThroughItsScreensToTheMainMenu() throws Exception {
        GameHost host = GameHost.start();
        int[] path = {1, 9, 2, 4, 0, 16};
        for (int screen : path) {
            assertTrue("screen " + screen, host.waitForScreen(screen, 30000));
        }
        // The sound prompt's first answer, yes, turns sound on and leads to the title.
        do {
            host.press(UP);
        } while (host.getInt("cursorIndex") != 0);
        host.leave(FIRE);
        assertTrue("title", host.waitForScreen(3, 30000));
        assertTrue("sound on", ((Boolean) host.get("soundEnabled")).booleanValue());
        // The title starts its music as it opens; the key is pressed once its frames run.
        while (host.getInt("screenTimer") < 5) {
            Thread.sleep(10);
        }
        host.leave(FIRE);
        assertTrue("main menu", host.waitForScreen(6, 30000));
        assertEquals(4098, ((short[]) host.get("currentItems"))[0]);
    }
}
