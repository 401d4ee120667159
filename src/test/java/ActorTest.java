import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/**
 * Fighters and map objects as World joins them, in a plain JVM: a one-room map read by
 * World.loadLevels, object records read by World.loadScript, the player spawned through
 * World.findActor, the other objects by World's updateObjects, and every tick stepped by
 * updateObjects and updateActorsAndFlags as World.update does. The room is 30 x 18 tiles of 16 px
 * with a floor in tile row 6 (walking line y 96) and a wall face (kind 7) in column 20 above it.
 * The player is keyed through World's held-key mask.
 */
public class ActorTest {
    static final int PLAYER = 1, GATE = 30, SWITCH = 31, POTION = 32;
    static final int SWITCH_X = 48, POTION_X = 120, GATE_X = 400;
    static final int RIGHT = 8256, DOWN = 33024;

    Guard player;

    @Test
    public void fighterDroppedInTheAirFallsOntoTheFloorAndStaysOnIt() throws Exception {
        level(240);
        assertEquals(42, player.y);
        assertTrue(player.hasNoFloor());
        step(40);
        assertEquals(96, player.y);
        assertFalse(player.hasNoFloor());
        assertEquals("idle after landing", 49, player.state2);
        step(20);
        assertEquals(96, player.y);
    }

    @Test
    public void fighterRunningIntoAWallStopsAtItsFace() throws Exception {
        level(240);
        step(30);
        hold(RIGHT);
        step(40);
        assertEquals("body's right edge at the wall column", 20 * 16, player.bounds[2]);
        assertEquals(312, player.x);
        step(20);
        assertEquals(312, player.x);
        assertEquals(96, player.y);
    }

    @Test
    public void gateOpensWhenAFighterStandsOnItsSwitch() throws Exception {
        level(SWITCH_X);
        Actor gate = World.findActor(GATE, false);
        assertEquals("closed gate is solid", 0x10, gate.moveFlags);
        step(10);
        assertFalse("still closed while the fighter falls", gate.isOpen());
        step(40);
        assertEquals(SWITCH_X, player.x);
        assertTrue(gate.isOpen());
        assertEquals("open gate lets fighters through", 0, gate.moveFlags);
    }

    @Test
    public void potionUnderThePlayerIsGivenToHimAndLeavesTheMap() throws Exception {
        level(POTION_X);
        World.setStat(1, 2);
        step(30);
        assertEquals(2, World.getStat(1));
        hold(DOWN);
        step(10);
        assertEquals("healed by one", 3, World.getStat(1));
        assertNull("taken potion removed", World.findActor(POTION, false));
    }

    /** Builds the level and spawns the player at x, 54 px above the floor. */
    void level(int playerX) throws Exception {
        Arrays.fill(World.animations, sheet());
        Guard.frameData = new short[][] {new short[288], new short[288], new short[288]};
        Guard.frameOffsets = new short[][] {new short[2], new short[2], new short[2]};
        Guard.trailData = new short[256];
        Guard.playerGuard = null;
        Actor.pickupTarget = null;
        hold(0);
        World.setStat(2, 3);
        World.setStat(1, 3);

        byte[] map = new byte[30 * 18];
        Arrays.fill(map, (byte) 255);
        Arrays.fill(map, 6 * 30, 7 * 30, (byte) 0);
        for (int row = 1; row < 6; row++) {
            map[row * 30 + 20] = 7 << 1;
        }
        ByteArrayOutputStream layer = new ByteArrayOutputStream();
        words(layer, 30, 18, -1, 0, 0, 0, 255);
        layer.write(map);
        open(layer.toByteArray());
        World.loadLevels(0, 0);

        ByteArrayOutputStream records = new ByteArrayOutputStream();
        record(records, 0, PLAYER, playerX, 42, 0, 0, 6, 1, -1, -1, -1);
        record(records, 3, GATE, GATE_X, 96, 0, 0, 6, 0);
        record(records, 4, SWITCH, SWITCH_X, 96, 0, 0, 6, GATE, 1);
        record(records, 10, POTION, POTION_X, 96, 0, 0, 6);
        set("scriptBytes", records.toByteArray());
        run("loadScript");
        run("buildObjectRects");
        run("initActors");
        run("initSlots");
        run("initUnitPool");
        World.cameraX = 240;
        World.cameraY = 160;
        World.paletteColors = new short[] {-16, 12, 496, 304};
        World.player2 = player = (Guard) World.findActor(PLAYER, true);
        player.setActionType(1);
        run("updateObjects");
        assertEquals(4, World.actorCount);
    }

    static void step(int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) {
            run("updateObjects");
            run("updateActorsAndFlags");
        }
    }

    static void hold(int keys) throws Exception {
        set("prevHeld", keys);
    }

    /**
     * One 16 x 72 frame; every animation is two 1-tick cells, the second 8 px right and down, so
     * states that move by their frames step 8 px every other tick.
     */
    static FrameTable sheet() {
        FrameTable t = new FrameTable();
        t.frameCount = 1;
        t.frameWidth = new byte[] {16};
        t.frameHeight = new byte[] {72};
        t.partFrames = new byte[] {0};
        t.partOffsetX = new short[] {-8};
        t.partOffsetY = new short[] {-72};
        t.partFlags = new byte[1];
        t.sequenceSizes = new byte[] {1};
        t.partStart = new short[1];
        t.groupSizes = new byte[96];
        t.groupStart = new short[96];
        t.cellTileIndex = new byte[192];
        t.cellFlags = new byte[192];
        t.cellOffsetX = new short[192];
        t.cellOffsetY = new short[192];
        t.cellTileExtra = new byte[192];
        for (int g = 0; g < 96; g++) {
            t.groupSizes[g] = 2;
            t.groupStart[g] = (short) (2 * g);
            t.cellFlags[2 * g] = t.cellFlags[2 * g + 1] = 1;
            t.cellOffsetX[2 * g + 1] = t.cellOffsetY[2 * g + 1] = 8;
        }
        return t;
    }

    static void words(ByteArrayOutputStream out, int... values) {
        for (int v : values) {
            out.write(v & 0xff);
            out.write(v >> 8 & 0xff);
        }
    }

    static void record(ByteArrayOutputStream out, int... words) {
        out.write(words.length);
        words(out, words);
    }

    /** Leaves World's resource reader as loadResource would, on a file whose entry 0 is entry. */
    static void open(byte[] entry) throws Exception {
        byte[] file = new byte[entry.length + 1];
        System.arraycopy(entry, 0, file, 1, entry.length);
        set("levelPath", "/test");
        set("resourceStream", new ByteArrayInputStream(file));
        set("streamPos", 0);
        set("entryCount", (short) 1);
        set("blockCount", (short) 1);
        set("blockStarts", new short[] {0});
        set("currentBlock", 0);
        set("entryOffsets", new int[] {0, file.length});
    }

    static void set(String name, Object value) throws Exception {
        Field f = World.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void run(String name) throws Exception {
        Method m = World.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(null);
    }
}
