/*
 * Plays the first level to its exit with record stores kept as files and checks the results' time
 * score and total row. It then closes the game and starts it again: the saved progress must unlock
 * level 2 and put Continue first, leading back into level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LevelEndTest {
    @Test(timeout = 480000)
    public void exitLeadsThroughTheResultsToTheNextLevelAndAFreshStartContinuesThere() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // A fresh temporary user.home gives each run empty stores, and it is set before start so
        // the file stores are made there.
        System.setProperty("user.home", home.getPath());
        GameHost host = GameHost.start("file");
        host.toMainMenu();
        host.newGameToFirstLevel();
        // The first level's exit stands open on the bottom floor at x 808; up in its doorway
        // takes it.
        assertTrue("results", host.exitToResults(800, 288));
        int[] counters = (int[]) host.get("counters");
        // The results count up in steps; past step 7 the total row holds its final value.
        while (host.getInt("stepIndex") <= 7) {
            Thread.sleep(10);
        }
        int[] rows = (int[]) host.get("resultValues");
        assertTrue("a time score", counters[9] > 0);
        assertEquals("the total row counted up", counters[13], rows[7]);
        while (host.screen() == 22) {
            host.press(GameHost.FIRE);
        }
        host.playNextLevel();
        assertEquals(1, host.getInt("currentLevel"));

        // The phone closes the first game before the second starts.
        host.end();
        GameHost again = GameHost.start("file");
        again.toMainMenu();
        assertEquals("level 2 open in Classic", Boolean.TRUE, again.call("World", "isCellFlagged", 1, 1));
        assertEquals("Continue first", 4098, ((short[]) again.get("currentItems"))[0]);
        assertEquals(0, again.getInt("cursorIndex"));
        again.leave(GameHost.FIRE);
        again.playNextLevel();
        assertEquals(1, again.getInt("currentLevel"));
    }
}
