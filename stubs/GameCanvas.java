/*
 * Stand-in for the maker's online portal library, an outside service that can't be had here. It
 * reports the portal available and, when started, runs no portal: the portal ends at once, so
 * the portal screens are entered and left again.
 */
import javax.microedition.midlet.MIDlet;

final class GameCanvas {
    /** Text the portal would show while it loads. */
    static String loadingText;

    static boolean isSupported(GloftPOPC midlet) {
        return true;
    }

    static boolean prepareLive(GloftPOPC midlet) {
        return true;
    }

    /** The portal has ended, or never ran: the game goes on. */
    static boolean isNotRunning() {
        return true;
    }

    static boolean isExitRequested() {
        return false;
    }

    /** The portal shows no canvas of its own, so the game's canvas takes its show events. */
    static boolean showCanvas() {
        return false;
    }

    static void setMusicPlayer(MusicPlayer player) {
    }

    static void restartGame(GloftPOPC midlet, World game) {
    }

    static void startGame(MIDlet midlet, Runnable game) {
    }
}
