import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: shows a new GameCanvas, and ends when the game asks it to.
 */
public class ARPGMIDlet extends MIDlet {
    private static ARPGMIDlet instance;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopGameLoop();
    }

    /** Ends the MIDlet from state 46. */
    public static void exitGame() {
        quitApp();
    }

    /** Ends the MIDlet from the menu's exit entry. */
    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
