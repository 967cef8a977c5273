import javax.microedition.lcdui.Graphics;

/**
 * The scene the game runs: the fire icon, the play clock and the right soft key, which ends the
 * game.
 */
public final class PlayScene extends Scene {

    /**
     * The time the canvas was hidden, and after '*' resumes, how long the pause lasted.
     */
    public static long pauseStart;
    public long clockStart;
    public String rightLabel;

    /**
     * Sound, the resource pack and the char set are readied here, since paint may run before
     * begin().
     */
    public PlayScene() throws Exception {
        MainCanvas.initSoundFlags();
        MainCanvas.loadResourcePak("1.pak", false, 0);
        MainCanvas.loadCharSets();
    }

    public final void begin() {
        rightLabel = getString(8);
        canvas.setCommands(null, rightLabel);
        clockStart = System.currentTimeMillis();
        MainCanvas.playSound(0, 0);
    }

    public final void start() {
        begin();
    }

    /**
     * The pause is left out of the play time.
     */
    public final void reset() {
        clockStart += pauseStart;
    }

    public final void update() {
        if (canvas.fireIconSprite != null) {
            canvas.fireIconSprite.update();
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (canvas.fireIconSprite != null) {
            canvas.fireIconSprite.paintSequence(g, 4, 4, 0);
        }
        int seconds = (int) ((System.currentTimeMillis() - clockStart) / 1000);
        String time = (seconds / 60) + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
        MainCanvas.drawTextAligned(g, time, MainCanvas.screenWidth - 4, 4, 0, Graphics.TOP | Graphics.RIGHT);
        if (rightLabel != null) {
            g.setColor(0xFFFFFF);
            g.setFont(MainCanvas.plainFont);
            g.drawString(rightLabel, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * The right soft key ends the game loop when its action is 2.
     */
    public final void onKey(int keyCode, int mask) {
        if (mask == 2048 && canvas.rightAction == 2) {
            canvas.stopLoop(true);
        }
    }
}
