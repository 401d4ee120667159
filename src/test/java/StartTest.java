/*
 * Starts the game and checks that it reaches screen 1 and then the loading screen, with World the
 * shown canvas and frameTotal grown in between.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test(timeout = 120000)
    public void midletCreatesWorldMakesItCurrentAndStepsItsScreens() throws Exception {
        GameHost host = GameHost.start();
        assertTrue(host.waitForScreen(1, 30000));
        long frames = ((Long) host.get("frameTotal")).longValue();
        assertTrue("the logo hands on to loading", host.waitForScreen(9, 30000));
        assertTrue("World is current", host.worldShown());
        assertTrue(((Long) host.get("frameTotal")).longValue() > frames);
    }
}
