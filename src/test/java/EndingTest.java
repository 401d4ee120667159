import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class EndingTest {
    private static final int LEFT_SOFT = -6;

    @Test(timeout = 480000)
    public void lastLevelsExitRunsTheEndingToContinueAndItsComboSkipsItAgain() throws Exception {
        // The game prints what it catches; on this path it should catch nothing.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        GameHost host = GameHost.start();
        host.toMainMenu();
        // 1-1-1-3 in the main menu opens every level; Level Select, Classic, the last level. A
        // dropped press breaks the combo, which is then keyed again.
        while (!Boolean.TRUE.equals(host.call("World", "isCellFlagged", 7, 1))) {
            for (int key : new int[] {'1', '1', '1', '3'}) {
                host.press(key);
            }
        }
        while (((short[]) host.get("currentItems"))[host.getInt("cursorIndex")] != 4099) {
            host.press(GameHost.DOWN);
        }
        host.leave(GameHost.FIRE);
        assertTrue(host.waitForScreen(21, 30000));
        host.leave(GameHost.FIRE);
        assertTrue(host.waitForScreen(18, 30000));
        while (host.getInt("cursorIndex") != 7) {
            host.press(GameHost.RIGHT);
        }
        host.leave(GameHost.FIRE);
        host.playNextLevel();
        assertEquals(7, host.getInt("currentLevel"));
        // Its exit stands open at x 808 on the bottom floor: the results, then the ending scene.
        host.takeExit(800, 288);
        assertEquals("the ending scene", 14, host.getInt("optionMask"));
        assertTrue("The End", host.waitForScreen(13, 30000));
        // The credits, the teaser and the portal lead back to the main menu.
        while (host.screen() != 6) {
            host.press(GameHost.FIRE);
        }
        assertEquals("Continue", 4098, ((short[]) host.get("currentItems"))[host.getInt("cursorIndex")]);
        host.leave(GameHost.FIRE);
        host.playNextLevel();
        assertEquals(7, host.getInt("currentLevel"));
        // 0-0-0-2 in the pause menu skips the level once play goes on.
        host.leave(LEFT_SOFT);
        assertTrue(host.waitForScreen(15, 30000));
        do {
            for (int key : new int[] {'0', '0', '0', '2'}) {
                host.press(key);
            }
        } while ((host.getInt("comboDone") & 4) == 0);
        while (host.getInt("cursorIndex") != 0) {
            host.press(GameHost.DOWN);
        }
        host.leave(GameHost.FIRE);
        assertTrue("the skipped level's results", host.waitForScreen(22, 30000));
        while (host.screen() == 22) {
            host.press(GameHost.FIRE);
        }
        host.playNextLevel();
        assertEquals("the ending scene again", 14, host.getInt("optionMask"));
        System.setErr(err);
        Matcher caught = Pattern.compile("(?m)^java\\.lang\\..*").matcher(log.toString());
        assertFalse(log.toString(), caught.find());
    }
}
