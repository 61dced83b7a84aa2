import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: shows a new GameCanvas, and ends when the game asks it to.
 */
public class ARPGMIDlet extends MIDlet {
    private static ARPGMIDlet instance;

    protected void startApp() {
        if (instance == null) {
            instance = this;
            Display.getDisplay(this).setCurrent(new GameCanvas());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the MIDlet from state 46. */
    public static void exitGame() {
        quitApp();
    }

    /** Ends the MIDlet from the menu's exit entry. */
    public static void quitApp() {
        ARPGMIDlet midlet = instance;
        instance = null;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
