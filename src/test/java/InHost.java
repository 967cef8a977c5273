import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class in MicroEmulator: each class starts the game's MIDlet anew, headless and
 * with the default MIDlet class loader, and is loaded by that loader, so it reaches the classes
 * the game runs on.
 */
public final class InHost extends BlockJUnit4ClassRunner {

    private static final String[] SHARED = {"org.junit.Test", "org.junit.BeforeClass", "org.junit.Assert", "org.junit.runner.RunWith", "org.microemu.MIDletBridge", "org.microemu.MIDletAccess"};
    private static MIDlet last;

    public InHost(Class<?> test) throws Exception {
        super(start(test));
    }

    private static Class<?> start(Class<?> test) throws Exception {
        Headless.main(new String[] {"GameMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && (midlet == last || midlet == null || !midlet.getClass().getName().equals("GameMIDlet")
                || Display.getDisplay(midlet).getCurrent() == null); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        last = midlet;
        MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        // The loader takes any class it can find as its own copy: JUnit's and the host's bridge
        // must be the runner's.
        for (int i = 0; i < SHARED.length; i++) {
            loader.disableClassPreporcessing(SHARED[i]);
        }
        return loader.loadClass(test.getName());
    }
}
