import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class WorldRulesTest {
    @Test
    public void healthStaysWithinItsMaximum() {
        World.setStat(2, 3);
        World.setStat(1, 3);
        World.setStat(1, 4);
        assertEquals(3, World.getStat(1));
        World.setStat(1, -1);
        assertEquals(0, World.getStat(1));
    }

    @Test
    public void cameraStopsAtTheEdgesOfItsBounds() throws Exception {
        Method anchor = World.class.getDeclaredMethod("setCameraAnchor", int.class, int.class);
        anchor.setAccessible(true);
        Field bounds = World.class.getDeclaredField("cameraBounds");
        bounds.setAccessible(true);
        bounds.set(null, new int[] {0, 0, 960, 576});
        anchor.invoke(null, 1000, 10);
        assertEquals(840, World.cameraX);
        assertEquals(144, World.cameraY);
    }
}
