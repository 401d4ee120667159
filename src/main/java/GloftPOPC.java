import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPOPC extends MIDlet {
	public static GloftPOPC app = null;
    public static MainScreen screen = null;
    
    public GloftPOPC() {
        // Static handle used for Display lookups.
        app = this;
    }
    
    public final void startApp() {
        // startApp runs again after a pause, so the existing screen is reshown instead of rebuilt.
        if (screen == null) {
	        screen = new MainScreen();              
	        Display.getDisplay(app).setCurrent(screen);
        } else {
	    	Display.getDisplay(app).setCurrent(screen);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }    
}
