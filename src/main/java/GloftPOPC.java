import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPOPC extends MIDlet {
	public static GloftPOPC app = null;
    public static World screen = null;
    
    public GloftPOPC() {
        // Static handle used for Display lookups.
        app = this;
    }
    
    public final void startApp() {
        // startApp runs again after a pause, so the existing screen is reshown instead of rebuilt.
        if (screen == null) {
	        World.midlet = this;
	        // The display is looked up before World's loop thread starts, so both use the same one.
	        Display.getDisplay(this);
	        // World's constructor makes itself current.
	        screen = new World();              
        } else {
	    	screen.resume2();
        }
    }

    public final void pauseApp() {
        screen.pause();
    }

    public final void destroyApp(boolean unconditional) {
        screen.stop();
        notifyDestroyed();
    }    
}
