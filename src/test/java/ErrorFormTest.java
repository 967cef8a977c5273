/*
 * Shows the game's error form through MainCanvas.showError and checks its title, its message and
 * its Exit command. It then runs that command as the host would and waits until the emulator
 * reports a MIDlet other than this one as current.
 */
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

@RunWith(InHost.class)
public class ErrorFormTest {

    /**
     * What the host calls on the displayable to run one of its commands.
     */
    static Object hostCall(Displayable d, String name) throws Exception {
        // getDeclaredMethod finds the method whatever its access, and setAccessible lets it be
        // invoked from outside its package.
        Method m = Displayable.class.getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        return m.invoke(d, new Object[0]);
    }

    @Test
    public void errorFormShowsTheMessageAndItsExitEndsTheMidlet() throws Exception {
        GameMIDlet midlet = GameMIDlet.instance;
        MainCanvas.showError("Game error: boom");
        // The loop polls every 20 ms, for about 2 s at most, until a Form is current; the cast
        // below fails if none appears.
        for (int i = 0; i < 100 && !(MainCanvas.display.getCurrent() instanceof Form); i++) {
            Thread.sleep(20);
        }
        Form form = (Form) MainCanvas.display.getCurrent();
        assertEquals("Error", form.getTitle());
        assertEquals("Game error: boom", ((StringItem) form.get(0)).getText());
        Command exit = (Command) ((Vector) hostCall(form, "getCommands")).elementAt(0);
        assertEquals("Exit", exit.getLabel());
        ((CommandListener) hostCall(form, "getCommandListener")).commandAction(exit, form);
        // Exit runs GameMIDlet.commandAction, which ends the MIDlet through notifyDestroyed; the
        // loop waits up to about 5 s for the bridge to drop it.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
