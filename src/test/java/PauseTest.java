/*
 * Checks that World's frames, counted in frameTotal, stop while the MIDlet is paused, run again
 * when the canvas gets showNotify, and stop again on hideNotify.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class PauseTest {
    @Test(timeout = 120000)
    public void hostPausesTheGameAndShowingItAgainResumes() throws Exception {
        GameHost host = GameHost.start();
        assertTrue(host.waitForScreen(4, 30000));
        host.midlet.getClass().getMethod("pauseApp").invoke(host.midlet);
        // Each count waits 200 ms first, so a frame already under way ends before the 500 ms
        // window in which none may run.
        Thread.sleep(200);
        long frames = frames(host);
        Thread.sleep(500);
        assertEquals("no frames while paused", frames, frames(host));

        Method show = host.world.getDeclaredMethod("showNotify");
        Method hide = host.world.getDeclaredMethod("hideNotify");
        show.setAccessible(true);
        hide.setAccessible(true);
        show.invoke(host.get("instance"));
        Thread.sleep(1000);
        // More than three frames in a second shows that play resumed, not just one stray frame.
        assertTrue("frames run again", frames(host) > frames + 3);

        hide.invoke(host.get("instance"));
        Thread.sleep(200);
        frames = frames(host);
        Thread.sleep(500);
        assertEquals("hidden canvas stops", frames, frames(host));
    }

    private static long frames(GameHost host) throws Exception {
        return ((Long) host.get("frameTotal")).longValue();
    }
}
