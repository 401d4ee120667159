/*
 * Starts a new game with the intro skipped and checks that level 0 plays: holding right for 2 s
 * must carry the player more than 16 pixels from where he stood.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelPlayTest {
    @Test(timeout = 180000)
    public void newGameSkipsTheIntroIntoTheFirstLevelWhereRightMovesThePlayer() throws Exception {
        GameHost host = GameHost.start();
        host.toMainMenu();
        host.newGameToFirstLevel();
        assertEquals(0, host.getInt("currentLevel"));
        Object player = host.get("player2");
        int start = (Integer) GameHost.field(player, "x");
        host.hold(GameHost.RIGHT, 2000);
        assertTrue("player moved right", (Integer) GameHost.field(player, "x") > start + 16);
    }
}
