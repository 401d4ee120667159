import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftPOPC in MicroEmulator's Headless mode, in this JVM, and reads and drives World
 * through the MIDlet's own class loader.
 */
final class GameHost {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int RIGHT_SOFT = -7;

    final MIDlet midlet;
    final Class<?> world;

    private GameHost(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.world = midlet.getClass().getClassLoader().loadClass("World");
    }

    static GameHost start() throws Exception {
        return start("memory");
    }

    /** rms is "memory", or "file" for record stores kept under user.home across starts. */
    static GameHost start(String rms) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", rms, "--resizableDevice", "240", "320", "GloftPOPC"});
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == before) {
            Thread.sleep(10);
        }
        return new GameHost(midlet);
    }

    /** A new game whose first level is left through its exit, so that level 2 plays. */
    static GameHost startInSecondLevel() throws Exception {
        GameHost host = start();
        host.toMainMenu();
        host.newGameToFirstLevel();
        // The first level's exit stands open at x 808 on the bottom floor.
        host.takeExit(800, 288);
        return host;
    }

    /**
     * Closes the game as the phone does, between two of World's passes, and waits until its event
     * thread has ended. A close from another thread can fall within a pass, which then ends the app
     * once more; MicroEmulator takes that for the MIDlet it shows by then, so the next game started
     * could be closed by it.
     */
    void end() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        Thread[] events = new Thread[1];
        CountDownLatch closed = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            events[0] = Thread.currentThread();
            try {
                access.destroyApp(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                closed.countDown();
            }
        });
        closed.await();
        events[0].join(30000);
        if (events[0].isAlive()) {
            throw new AssertionError("the closed game's events go on");
        }
    }

    /**
     * Answers the sound prompt, passes the title and waits for the main menu. The prompt comes
     * some 15 s after the start here, later on a busy machine.
     */
    void toMainMenu() throws Exception {
        if (!waitForScreen(16, 120000)) {
            throw new AssertionError("sound prompt");
        }
        leave(FIRE);
        waitForScreen(3, 30000);
        while (getInt("screenTimer") < 5) {
            Thread.sleep(10);
        }
        leave(FIRE);
        if (!waitForScreen(6, 30000)) {
            throw new AssertionError("main menu");
        }
    }

    /** From the main menu: New Game, Classic, the intro skipped, the first level playing. */
    void newGameToFirstLevel() throws Exception {
        leave(FIRE);
        waitForScreen(21, 30000);
        leave(FIRE);
        waitForScreen(9, 30000);
        while (screen() == 9) {
            press(FIRE);
        }
        leave(RIGHT_SOFT);
        playNextLevel();
    }

    /** Presses fire through the loading screen until the level plays. */
    void playNextLevel() throws Exception {
        waitForScreen(9, 30000);
        while (screen() == 9) {
            press(FIRE);
        }
        if (screen() != 10) {
            throw new AssertionError("level play, not screen " + screen());
        }
    }

    /** Takes the open exit at x, y: the results, then the next level playing. */
    void takeExit(int x, int y) throws Exception {
        if (!exitToResults(x, y)) {
            throw new AssertionError("results");
        }
        while (screen() == 22) {
            press(FIRE);
        }
        playNextLevel();
    }

    /**
     * Places the player in the doorway of the open exit at x, y and presses up until the results
     * show, four times at most; false when they do not. Up takes the exit only after a tick that
     * saw him idle there, which a slow frame may not have run yet; up pressed before it is a jump in
     * place.
     */
    boolean exitToResults(int x, int y) throws Exception {
        call("Guard", "placePlayer", x, y);
        for (int i = 0; i < 4; i++) {
            Thread.sleep(500);
            press(UP);
            if (waitForScreen(22, 15000)) {
                return true;
            }
        }
        return false;
    }

    /** Calls a static method of one of the game's classes. */
    Object call(String className, String name, Object... args) throws Exception {
        for (Method m : world.getClassLoader().loadClass(className).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Reads a field of one of the game's objects, declared in its class or a superclass. */
    static Object field(Object object, String name) throws Exception {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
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

    /** Waits until the screen is another than the one given; false when the time runs out first. */
    boolean waitToLeave(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (screen() != screen) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Presses a key until the screen it is pressed on is left. World.keyReleased drops a press
     * that no tick has seen, as on a frame slower than the press, so it is pressed again.
     */
    void leave(int keyCode) throws Exception {
        int from = screen();
        do {
            press(keyCode);
        } while (!waitToLeave(from, 2000));
    }

    /** Presses and releases a key on the game canvas, a few frames apart. */
    void press(int keyCode) throws Exception {
        hold(keyCode, 250);
        Thread.sleep(250);
    }

    /**
     * Holds a key down on the shown canvas for the time given. The keys go through the phone's
     * event queue, as the keypad's do, so World takes them between its ticks.
     */
    void hold(int keyCode, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(millis);
        display.keyReleased(keyCode);
    }
}
