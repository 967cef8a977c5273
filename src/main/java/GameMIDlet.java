import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the canvas once, which runs the game, and it ends the
 * game from the error form's Exit command.
 */
public final class GameMIDlet extends MIDlet implements CommandListener {

    public static GameMIDlet instance;
    public MainCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    public final void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
    }

    /**
     * The host pausing the MIDlet hides the canvas, so the game pauses until '*' is pressed.
     */
    public final void pauseApp() {
        canvas.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void commandAction(Command cmd, Displayable disp) {
        destroyApp(true);
    }
}
