import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftPOPC in MicroEmulator's Headless mode, in this JVM, and reads and drives World
 * through the MIDlet's own class loader.
 */
final class GameHost {
    final MIDlet midlet;
    final Class<?> world;

    private GameHost(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.world = midlet.getClass().getClassLoader().loadClass("World");
    }

    static GameHost start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "GloftPOPC"});
        return new GameHost(MIDletBridge.getCurrentMIDlet());
    }

    Object get(String name) throws Exception {
        Field f = world.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    int screen() throws Exception {
        return getInt("currentScreen");
    }

    /** True while the game canvas is the one the phone shows. */
    boolean worldShown() throws Exception {
        return ((Displayable) get("instance")).isShown();
    }

    /** Waits until the screen is the one given; false when the time runs out first. */
    boolean waitForScreen(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (screen() == screen) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Presses and releases a key on the game canvas, a few frames apart. */
    void press(int keyCode) throws Exception {
        hold(keyCode, 250);
        Thread.sleep(250);
    }

    /** Holds a key down on the game canvas for the time given. */
    void hold(int keyCode, long millis) throws Exception {
        Object canvas = get("instance");
        Method down = world.getDeclaredMethod("keyPressed", int.class);
        Method up = world.getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        down.invoke(canvas, keyCode);
        Thread.sleep(millis);
        up.invoke(canvas, keyCode);
    }
}
