/*
 * Exercises MainCanvas inside the running game: sound, resource-pack lookups, data tables, record
 * stores, the random helpers, key masks, scene switching and soft-key commands. Every test runs
 * after the play scene has started, and the assertions read the static state that MainCanvas
 * exposes. That state is shared with the game loop and between the tests, so some tests put back
 * what they change, such as soundFlags and resourceNames.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/**
 * What MainCanvas loads and keeps for the game: sound, the resource pack, data tables, records,
 * and the small helpers the game calls, in the running game.
 */
@RunWith(InHost.class)
public class MainCanvasTest {

    @BeforeClass
    public static void playing() throws Exception {
        // Once the play track has started, PlayScene's constructor has already loaded the resource
        // pack and the char sets that these tests read.
        GameTest.untilPlaying();
    }

    @Test
    public void soundPlaysFromThePackOnceAndIsQueuedWhilePaused() throws Exception {
        MainCanvas canvas = GameMIDlet.instance.canvas;
        // Stopping and then re-reading the flags gives a known start: no player, and every flag as
        // initSoundFlags sets it.
        MainCanvas.stopSound();
        MainCanvas.initSoundFlags();
        MainCanvas.playSound(5, 0);
        // 400 is Player.STARTED in MMAPI.
        assertEquals(400, MainCanvas.player.getState());
        assertEquals("0 loops forever", -1, MainCanvas.lastLoopCount);
        Object playing = MainCanvas.player;
        // Asking for the track that is already playing, even with another loop count, keeps the
        // same player instead of restarting it.
        MainCanvas.playSound(5, 1);
        assertSame(playing, MainCanvas.player);
        MainCanvas.stopSound();
        // State 0 is Player.CLOSED, so stopSound closes the old player and does not only stop it.
        assertEquals(0, ((javax.microedition.media.Player) playing).getState());
        assertNull(MainCanvas.player);

        // With soundFlags[1] cleared, playSound(6, 1) starts nothing; the flag is then set back so
        // the calls after it are not affected.
        MainCanvas.soundFlags[1] = false;
        MainCanvas.playSound(6, 1);
        assertNull(MainCanvas.player);
        MainCanvas.soundFlags[1] = true;

        String[] pack = MainCanvas.resourceNames;
        // With resourceNames null, track 7 cannot be loaded; the second request, made after the
        // pack is back, still gives no player.
        MainCanvas.resourceNames = null;
        MainCanvas.playSound(7, 1);
        MainCanvas.resourceNames = pack;
        MainCanvas.playSound(7, 1);
        assertNull("a track that failed to load is not tried again", MainCanvas.player);

        // hideNotify pauses the game in the same way the host's pause does, so a request made now
        // is kept in pendingSound instead of being played.
        canvas.hideNotify();
        MainCanvas.playSound(4, 0);
        assertNull(MainCanvas.player);
        assertEquals(4, MainCanvas.pendingSound);
        // Key code 42 is '*', the key that resumes; the queued track then starts within about 7.5
        // s, when pendingSound is back at -1.
        canvas.keyPressed(42);
        for (int i = 0; i < 150 && MainCanvas.pendingSound != -1; i++) {
            Thread.sleep(50);
        }
        assertEquals(4, MainCanvas.currentSound);
        assertEquals(400, MainCanvas.player.getState());
    }

    @Test
    public void resourcePackIsReadOnceAndPreferredToTheJarRoot() throws Exception {
        String[] names = MainCanvas.resourceNames;
        // Loading the same pack a second time keeps the same name array, so the pack is read only
        // once.
        MainCanvas.loadResourcePak("1.pak", false, 0);
        assertSame(names, MainCanvas.resourceNames);
        assertEquals(9, names.length);
        byte[] title = MainCanvas.getResourceData("title.mid");
        // 'M' is the first byte of a Standard MIDI file header.
        assertEquals('M', title[0]);
        // t.bin is not in the pack, so getResourceData returns null, yet getResourceStream still
        // finds it, from the jar root.
        assertNull(MainCanvas.getResourceData("t.bin"));
        assertEquals(title.length, MainCanvas.getResourceStream("title.mid").available());
        DataInputStream table = new DataInputStream(MainCanvas.getResourceStream("t.bin"));
        assertEquals(47, table.readShort());
        byte[] raw = MainCanvas.readResource("t.bin");
        // readResource gives the raw bytes: the big-endian short 47 puts 0 in byte 0 and 47 in
        // byte 1.
        assertEquals(47, raw[1]);
        // 0x89 is the first byte of the PNG signature; an image that is not there reads as null.
        assertEquals(0x89, MainCanvas.readPng("cmcc")[0] & 0xff);
        assertNull(MainCanvas.readPng("missing"));
    }

    @Test
    public void dataFileFillsTheFiveTables() throws Exception {
        // The arrays below are the five tables of tables.bin, in file order: rows, indices, codes,
        // masks, flags.
        MainCanvas.loadDataFile("/tables.bin");
        assertArrayEquals(new byte[] {1, 2, 3}, GameData.rows[0]);
        assertArrayEquals(new byte[] {4, 5, 6}, GameData.rows[1]);
        assertArrayEquals(new short[] {300, -7}, GameData.indices);
        assertArrayEquals(new byte[][] {{7, 8}}, GameData.codes);
        assertArrayEquals(new byte[][] {{9}, {10}}, GameData.masks);
        assertArrayEquals(new byte[][] {{11}}, GameData.flags);
    }

    @Test
    public void recordsPadGapsOverwriteAndEnd() throws Exception {
        MainCanvas.writeRecord("save", 0, new byte[] {1});
        MainCanvas.writeRecord("save", 1, new byte[] {2});
        // Writing index 4 when only indices 0 and 1 exist pads the gap. The store then holds 5
        // records, and since RecordStore ids start at 1, ids 3 and 4 (indices 2 and 3) are empty.
        MainCanvas.writeRecord("save", 4, new byte[] {5});
        RecordStore rs = RecordStore.openRecordStore("save", false);
        assertEquals(5, rs.getNumRecords());
        assertEquals(0, rs.getRecordSize(3));
        assertEquals(0, rs.getRecordSize(4));
        rs.closeRecordStore();
        assertArrayEquals(new byte[] {5}, MainCanvas.readRecord("save", 4));
        // Rewriting index 1 with a longer array replaces it and leaves index 0 as it was.
        MainCanvas.writeRecord("save", 1, new byte[] {9, 9});
        assertArrayEquals(new byte[] {9, 9}, MainCanvas.readRecord("save", 1));
        assertArrayEquals(new byte[] {1}, MainCanvas.readRecord("save", 0));
        // An index past the last record reads as null.
        assertNull(MainCanvas.readRecord("save", 5));
    }

    /**
     * Logs each call the canvas makes on a scene, so that the order of reset, start and key
     * delivery can be checked.
     */
    static final class Recorder extends Scene {
        String calls = "";

        public void update() {
        }

        public void paint(Graphics g) {
        }

        public void onKey(int keyCode, int mask) {
            // For '2' (code 50) the canvas passes mask 1, so the entry reads " key 50=1".
            calls += " key " + keyCode + "=" + mask;
        }

        public void reset() {
            calls += " reset";
        }

        public void start() {
            calls += " start";
        }
    }

    @Test
    public void helpersKeepBoundsKeysScenesAndCommands() throws Exception {
        boolean low = false;
        boolean high = false;
        // 500 draws make it close to certain that both ends of randomRange(-2, 2) show up, which
        // proves both bounds are included. randomInt(3) may also give 3, while randomUpTo(3) stays
        // below 3.
        for (int i = 0; i < 500; i++) {
            int r = MainCanvas.randomRange(-2, 2);
            assertTrue(r >= -2 && r <= 2);
            low |= r == -2;
            high |= r == 2;
            assertTrue(MainCanvas.randomInt(3) <= 3 && MainCanvas.randomInt(3) >= 0);
            assertTrue(MainCanvas.randomUpTo(3) < 3 && MainCanvas.randomUpTo(3) >= 0);
        }
        assertTrue(low && high);

        MainCanvas canvas = GameMIDlet.instance.canvas;
        // For every digit key, the canvas's name for the key code matches the name of its mask.
        for (int code = '0'; code <= '9'; code++) {
            assertEquals(canvas.getKeyName(code), canvas.keyName(canvas.toKeyMask(code)));
        }
        // -6 and -7 map to the soft-key masks 1024 and 2048; a letter has no mask and gives 0.
        assertEquals(1024, canvas.toKeyMask(-6));
        assertEquals(2048, canvas.toKeyMask(-7));
        assertEquals(0, canvas.toKeyMask('a'));

        Recorder scene = new Recorder();
        // A key held before the switch must be cleared by setScene, and the scene gets reset and
        // then start before any key reaches it.
        canvas.keyPressed('1');
        canvas.setScene(scene);
        assertFalse("keys are reset", canvas.hasHeldKey());
        assertSame(scene, canvas.currentScene);
        canvas.keyPressed('2');
        assertEquals(" reset start key 50=1", scene.calls);
        assertTrue(canvas.isHeld(1));
        // consumePressed is true once for each press, while isHeld stays true until the key is
        // released.
        assertTrue(canvas.consumePressed(1));
        assertFalse(canvas.consumePressed(1));
        assertTrue(canvas.isHeld(1));
        // isLongPress is false right away and true after the key has been held for 350 ms.
        assertFalse(canvas.isLongPress(1));
        Thread.sleep(350);
        assertTrue(canvas.isLongPress(1));
        // releaseKey(2) names another mask, so mask 1 stays held; it is keyReleased('2') that
        // releases it.
        canvas.releaseKey(2);
        assertTrue(canvas.isLongPress(1));
        canvas.keyReleased('2');
        assertFalse(canvas.isHeld(1));
        assertFalse(canvas.isLongPress(1));
        assertFalse(canvas.hasHeldKey());

        // Strings 28 and 9 are soft-key labels that commandCode maps to actions 0 and 1. String 8
        // maps to action 2, the one that ends PlayScene. String 16 is no command and gives -1.
        canvas.setCommands(Scene.getString(28), Scene.getString(9));
        assertTrue(canvas.hasLeftCommand && canvas.hasRightCommand);
        assertEquals(0, canvas.leftAction);
        assertEquals(1, canvas.rightAction);
        assertEquals(2, canvas.commandCode(Scene.getString(8)));
        assertEquals(-1, canvas.commandCode(Scene.getString(16)));
        canvas.clearCommands();
        assertFalse(canvas.hasLeftCommand || canvas.hasRightCommand);
    }
}
