import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game. The canvas runs the current scene: update() once a frame, paint(g) on
 * each repaint, onKey(keyCode, mask) for each key press, and reset() then start() when the scene
 * is switched in.
 */
public abstract class Scene {

    public static MainCanvas canvas;
    /**
     * The string table. Soft key names are looked up in it as well, see MainCanvas.commandCode.
     */
    public static String[] commandNames;

    /**
     * The table is a short count, then each string as UTF.
     */
    public static final void loadData(String path, boolean flag) throws Exception {
        DataInputStream dis = new DataInputStream(GameMIDlet.instance.getClass().getResourceAsStream(path));
        commandNames = new String[dis.readShort()];
        for (int i = 0; i < commandNames.length; i++) {
            commandNames[i] = dis.readUTF();
        }
        dis.close();
    }

    public static final String getString(int i) {
        return commandNames[i];
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void onKey(int keyCode, int mask);

    public abstract void reset();

    public abstract void start();
}
