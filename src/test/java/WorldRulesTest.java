/*
 * Checks World's static rules directly, on the World class the test loads itself, with no emulator
 * started: health clamping, camera bounds and ramping, the lower-case glyph copy and the
 * draw-order ring. Private members are reached by reflection through the helpers at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class WorldRulesTest {
    @Test
    public void healthStaysWithinItsMaximum() {
        // Stat 2 is set first as the cap for stat 1, which then clamps 4 down to 3 and -1 up to 0.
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
        // The anchor x 1000 is past the right bound of 960; both axes end clamped, at 840 and 144.
        anchor.invoke(null, 1000, 10);
        assertEquals(840, World.cameraX);
        assertEquals(144, World.cameraY);
    }

    @Test
    public void cameraRampsUpTowardsAFarTarget() throws Exception {
        set("cameraBounds", new int[] {0, 0, 960, 576});
        // The camera starts anchored at 120 with no speed, so ten ramped ticks move it some way
        // but not the 480 pixels to the target.
        call("setCameraAnchor", 120, 144);
        set("cameraVelX", 0);
        // Bit 0x4 keeps the target, 0x100000 ramps the horizontal speed by half a pixel a tick.
        set("cameraFlags", 0x100004);
        set("cameraTargetX", 600);
        for (int i = 0; i < 10; i++) {
            call("updateCamera");
        }
        int anchor = (Integer) get("anchorX");
        assertTrue("moved toward the target", anchor > 130);
        assertTrue("not at once", anchor < 600);
    }

    @Test
    public void lowerCaseLettersTakeTheUpperCaseGlyphsUpToZ() {
        // Only A and Z get glyphs, so both ends of the copy are checked, z included.
        byte[] glyphs = new byte[128];
        glyphs['A'] = 1;
        glyphs['Z'] = 26;
        World.upperCaseAlphabet(glyphs);
        assertEquals(1, glyphs['a']);
        assertEquals(26, glyphs['z']);
    }

    @Test
    public void drawOrderRingEmptiedByItsLastRemovalTakesANewEntryAlone() throws Exception {
        call("initSlots");
        int first = World.insertSlot(1, 5, 0);
        int second = World.insertSlot(1, 6, 1);
        // Removing both entries empties the ring, so the next insert must become the head and its
        // own neighbour.
        World.removeSlotIfMatch(0, 1, first);
        World.removeSlotIfMatch(1, 1, second);
        int entry = World.insertSlot(1, 7, 2);
        assertEquals(entry, World.entityHead);
        assertEquals("linked to itself alone", entry, call("slotPrev", entry));
    }

    /**
     * Picks the first declared method whose name and argument count match, and invokes it
     * statically; reflection unboxes the boxed arguments.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : World.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object get(String name) throws Exception {
        Field f = World.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = World.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
