import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * The game as a player meets it: splash, logo, the play scene and its clock, a pause resumed
 * with '*', and the right soft key that ends it.
 */
@RunWith(InHost.class)
public class GameTest {

    /**
     * The colour at the centre of what the canvas paints now.
     */
    static int centre(MainCanvas canvas) {
        Image screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        canvas.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Waits until the game has begun its play scene, which starts its looping track.
     */
    static void untilPlaying() throws InterruptedException {
        for (int i = 0; i < 300 && MainCanvas.currentSound != 0; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void splashLogoPlayPauseResumeAndExit() throws Exception {
        GameMIDlet midlet = GameMIDlet.instance;
        MainCanvas canvas = midlet.canvas;
        int splash = -1;
        int logo = -1;
        for (int i = 0; i < 300 && MainCanvas.currentSound != 0; i++) {
            if (canvas.stage == 1 && splash == -1) {
                splash = centre(canvas);
            }
            if (canvas.stage == 2 && logo == -1) {
                logo = centre(canvas);
            }
            Thread.sleep(20);
        }
        assertEquals("splash", 0x3a6ff7, splash);
        assertEquals("logo", 0xf7941d, logo);
        PlayScene scene = (PlayScene) canvas.currentScene;
        assertEquals(400, MainCanvas.player.getState());
        Thread.sleep(1100);
        assertTrue(System.currentTimeMillis() - scene.clockStart >= 1000);

        // The host pauses the MIDlet: the canvas is hidden, the music stops and is queued.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue(MainCanvas.paused);
        assertNull(MainCanvas.player);
        assertEquals(0, MainCanvas.pendingSound);
        long clock = scene.clockStart;
        Thread.sleep(1000);
        canvas.keyPressed(-7);
        assertTrue("only '*' resumes", MainCanvas.paused);
        canvas.keyPressed(42);
        assertFalse(MainCanvas.paused);
        assertTrue(PlayScene.pauseStart >= 1000);
        assertEquals("the pause is left out of the clock", clock + PlayScene.pauseStart, scene.clockStart);
        for (int i = 0; i < 150 && MainCanvas.pendingSound != -1; i++) {
            Thread.sleep(50);
        }
        assertEquals("the queued track plays again", 400, MainCanvas.player.getState());

        canvas.keyPressed(-7);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(MainCanvas.player);
    }
}
