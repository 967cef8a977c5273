/*
 * Runs the game on its own thread: a splash image, then a logo, then a loop that updates and
 * repaints the current Scene about every 65 ms until running is cleared. Most state is static and
 * shared with the scenes, including the display, screen size, fonts, bitmap character sets, the
 * one music Player and the in-memory resource pak. Key events become bit masks in heldKeys and
 * pressedKeys, which scenes read through consumePressed, isHeld and isLongPress. hideNotify pauses
 * the game and queues a looping track, a star press resumes it, and the loop restarts the queued
 * track once pauseTimer runs out. Resource lookups try the pak first and then the jar, and small
 * RecordStore helpers read and write records by zero-based index.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable, CommandListener {

    public static final int[] colorPalette = {0x1DEA96, 0x3AF0F7, 0xF7E73A, 0xF89E61};
    public static Display display;
    public Scene currentScene;
    public static int screenWidth;
    public static int screenHeight;
    public static String[] strings;
    /**
     * Highest valid index into strings; run sets it to strings.length - 1, which is 2 for the
     * three strings it loads.
     */
    public static byte maxIndex = 2;
    /**
     * Only index 1 is read here: when it is false, playSound returns at once and hideNotify queues
     * nothing.
     */
    public static boolean[] soundFlags = {true, true, true};
    public static final Font italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int italicBaseline = italicFont.getBaselinePosition();
    /**
     * Line height for italic text: the baseline offset plus a 6 pixel gap.
     */
    public static final int italicLineSpacing = italicBaseline + 6;
    public static final int plainBaseline = plainFont.getBaselinePosition();
    public static final int plainLineSpacing = plainBaseline + 6;
    private boolean running;
    private boolean stopRequested;
    /**
     * While true, paint draws nothing, so the first repaintNow in run shows no frame; run clears
     * it once the first scene exists.
     */
    private static boolean loading = true;
    /**
     * Shared with scenes: while set, run skips update and repaint, paint shows the pause screen
     * and keyPressed only reacts to the star key.
     */
    public static boolean paused = false;
    public static Random random = new Random();
    public static Sprite[] charSets = new Sprite[1];
    /**
     * First and last character code covered by each char set; drawCharText skips any character
     * outside this range.
     */
    public static final short[] charStarts = new short[]{42, 45};
    public static final short[] charEnds = new short[]{58, 57};
    /**
     * Indexed by character code minus charStarts; an entry is a sprite frame, or -1 to draw the
     * character with the system font. For set 0, code 48 gives offset 6 and frame 0, while code 44
     * gives offset 2, whose -1 sends it to the font.
     */
    public static final byte[][] charIndexMaps = new byte[][]{new byte[]{14, 11, -1, 12, 13, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15},
        new byte[]{10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
    /**
     * Track waiting to be played, or -1 when none; pendingLoops holds its loop count and
     * pauseTimer counts frames before the run loop retries it.
     */
    public static int pendingSound = -1;
    public static int pendingLoops;
    public static int pauseTimer;
    public static final String[] soundNames = {"title", "battle2", "p", "e", "battle", "world", "win", "over", "add"};
    /**
     * playSound ignores any track whose entry here is not 1.
     */
    public static final byte[] soundPriority = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static Player player;
    /**
     * One flag per track; loadSound clears it while it builds the player and sets it again only on
     * success, so a track whose player fails to build stays false and playSound skips it from then
     * on.
     */
    public static boolean[] soundLoaded;
    /**
     * Track now playing, or -1; playSound returns early when asked for this same track.
     */
    public static int currentSound = -1;
    /**
     * Last track started and its loop count, kept so hideNotify can queue a looping track again.
     */
    public static int lastSound;
    public static int lastLoopCount;
    public boolean keepPlaying;
    /**
     * hideNotify skips the pause step while this is set, and clears it unless keepPlaying is set.
     */
    public boolean wasPaused = false;
    public static byte[][] resourceData;
    public static String[] resourceNames;
    public Sprite logoSprite;
    public Sprite splashSprite;
    public Sprite fireIconSprite;
    // 1 - splash image, 2 - logo, -1 - current scene
    public byte stage = -1;
    /**
     * Bits of keys now down, set on press and cleared on release.
     */
    public int heldKeys = 0;
    public int lastKey = 0;
    /**
     * Bits set on each press and cleared only by consumePressed or resetKeys, so a
     * press-and-release between two frames is still seen.
     */
    public int pressedKeys;
    public long lastKeyTime;
    public Command leftCommand;
    public Command rightCommand;
    public boolean hasLeftCommand;
    public boolean hasRightCommand;
    /**
     * Codes from commandCode for the two soft commands: 0, 1, 2, or -1 for an unknown label.
     */
    public byte leftAction = 0;
    public byte rightAction = 0;

    /**
     * Scene.canvas is set before Scene.loadData so that Scene code can reach this canvas; the
     * thread starts last, once the display shows the canvas. Any exception is swallowed, which
     * leaves the canvas shown with no loop running.
     */
    public MainCanvas(GameMIDlet game) {
        try {
            Scene.canvas = this;
            Scene.loadData("/t.bin", false);
            screenWidth = getViewWidth();
            screenHeight = getViewHeight();
            display = Display.getDisplay(game);
            display.setCurrent(this);
            new Thread(this).start();
        } catch (Exception e) {
        }
    }

    public final int getViewWidth() {
        return getWidth();
    }

    public final int getViewHeight() {
        return getHeight();
    }

    /**
     * Clears keys so that a key released while the canvas was hidden does not stay held.
     */
    public final void showNotify() {
        resetKeys();
    }

    /**
     * Pauses the game once and records when the pause began. A looping track (lastLoopCount -1) is
     * queued for restart; a one-shot track is dropped. With no scene yet, it only sets the pause.
     */
    public final void hideNotify() {
        resetKeys();
        if (currentScene != null) {
            if (!wasPaused && !paused) {
                paused = true;
                PlayScene.pauseStart = System.currentTimeMillis();
                // The track is queued before stopSound because stopSound resets lastSound to -1.
                if (player != null && soundLoaded[lastSound] && soundFlags[1] && lastLoopCount == -1) {
                    pendingSound = lastSound;
                    pendingLoops = lastLoopCount;
                }
                stopSound();
            }
            if (keepPlaying) {
                return;
            }
            wasPaused = false;
        } else {
            paused = true;
            PlayScene.pauseStart = System.currentTimeMillis();
        }
    }

    /**
     * Only set 0 is loaded, since charSets has a single slot.
     */
    public static final void loadCharSets() throws Exception {
        charSets[0] = new Sprite("lchars");
    }

    /**
     * Startup order matters: the blank first repaint, strings, the first PlayScene, the splash
     * (stage 1), 1.5 s later the logo (stage 2), another 1.5 s, then stage -1 and the loop. When
     * the loop ends, sound stops and the MIDlet is destroyed; any exception puts up the error form
     * instead.
     */
    public final void run() {
        try {
            repaintNow();
            strings = new String[]{Scene.getString(11), Scene.getString(12), Scene.getString(46)};
            maxIndex = (byte) (strings.length - 1);
            PlayScene scene;
            // currentScene is set before loading is cleared, so a paint that arrives while stage
            // is still -1 does not call paint on a null scene.
            currentScene = scene = new PlayScene();
            loading = false;
            splashSprite = new Sprite("cmcc");
            stage = 1;
            repaintNow();
            showLogo();
            repaintNow();
            finishLoading();
            running = true;
            scene.begin();
            while (running) {
                long now = System.currentTimeMillis();
                if (!paused) {
                    // A queued track is retried once per frame after pauseTimer counts down. It is
                    // dequeued only when the player reaches STARTED. After a resume,
                    // pauseTimer is 60, so the retry waits about 60 × 65 ms ≈ 3.9 s.
                    if (pendingSound >= 0 && --pauseTimer <= 0) {
                        playSound(pendingSound, pendingLoops);
                        if (player != null && player.getState() == Player.STARTED) {
                            pendingSound = -1;
                        }
                    }
                    currentScene.update();
                    repaintNow();
                }
                // frame time of 65 ms, at least 10 ms of sleep
                int remaining;
                // For example, a 20 ms frame sleeps 45 ms, and a 60 ms frame has 5 left, which is
                // raised to 10.
                if ((remaining = 65 - (int) (System.currentTimeMillis() - now)) < 10) {
                    remaining = 10;
                }
                if (remaining > 0) {
                    try {
                        Thread.sleep(remaining);
                    } catch (Exception e) {
                    }
                }
            }
            // Reached after stopLoop or commandAction clears running.
            stopSound();
            if (GameMIDlet.instance != null) {
                GameMIDlet.instance.destroyApp(true);
            }
        } catch (Exception e) {
            showError("Game error: " + e.toString());
        }
    }

    /**
     * Ends the loop after the current frame; run then stops sound and destroys the app.
     */
    public final void stopLoop(boolean stopMidi) {
        running = false;
        stopRequested = stopMidi;
    }

    public static final int randomInt(int max) {
        return randomRange(0, max);
    }

    /**
     * Returns a value from min to max, both inclusive, from the absolute value of nextInt modulo
     * the span. For example, randomRange(3, 5) with rand 10 gives 10 % 3 + 3 = 4. randomInt(max)
     * covers 0..max and randomUpTo(max) covers 0..max-1.
     */
    public static final int randomRange(int min, int max) {
        int rand;
        if ((rand = random.nextInt()) < 0) {
            rand = -rand;
        }
        return rand % (max - min + 1) + min;
    }

    public static final int nextRandom() {
        return random.nextInt();
    }

    public static final int randomUpTo(int max) {
        return randomRange(0, max - 1);
    }

    /**
     * Each glyph takes the sprite width plus a 1 pixel gap; at width 7, "123" is 24 pixels wide.
     */
    public static final int charSetStringWidth(byte setIdx, String s) {
        return (charSets[setIdx].width + 1) * s.length();
    }

    public static final int charSetWidth(byte setIdx, int chars) {
        return (charSets[setIdx].width + 1) * chars;
    }

    public static final int charSetHeight(byte setIdx) {
        return charSets[setIdx].height;
    }

    public static final void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    /**
     * Moves x and y so the box of the text sits on the anchor; for example, HCENTER with a 24
     * pixel string moves x left by 12.
     */
    public static final void drawTextAligned(Graphics g, String s, int x, int y, int setIdx, int anchor) {
        // Without these anchor bits the text is drawn from its top-left corner.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= charSetStringWidth((byte) setIdx, s);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= charSetStringWidth((byte) setIdx, s) / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= charSetHeight((byte) setIdx);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= charSetHeight((byte) setIdx) / 2;
        }
        drawCharText(g, s, x, y, setIdx);
    }

    /**
     * Draws each character in turn, advancing x by the glyph width plus 1, or by the font width
     * for a -1 entry. Characters outside the set's range are neither drawn nor advanced.
     */
    public static final void drawCharText(Graphics g, String s, int x, int y, int setIdx) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c;
            if ((c = s.charAt(i)) >= charStarts[setIdx] && c <= charEnds[setIdx]) {
                byte idx;
                if ((idx = charIndexMaps[setIdx][c - charStarts[setIdx]]) != -1) {
                    charSets[setIdx].setFrame(idx);
                    charSets[setIdx].paint(g, x, y);
                    x += charSets[setIdx].width + 1;
                } else {
                    // The string is built from the low byte of the char; codes in the 42..58 range
                    // are plain ASCII.
                    String cs = new String(new byte[]{(byte) c});
                    g.drawString(cs, x, y, Graphics.TOP | Graphics.LEFT);
                    x += g.getFont().stringWidth(cs);
                }
            }
        }
    }

    public static final void drawPlainText(Graphics g, String s, int x, int y, int flags) {
        g.drawString(s, x, y, flags);
    }

    /**
     * Keys are cleared and the scene is reset before start, so presses made in the old scene do
     * not carry over.
     */
    public final void setScene(Scene scene) {
        resetKeys();
        scene.reset();
        currentScene = scene;
        scene.start();
    }

    public static final void initSoundFlags() {
        soundLoaded = new boolean[soundNames.length];
        for (int i = 0; i < soundNames.length; i++) {
            soundLoaded[i] = true;
        }
    }

    /**
     * Builds a new player from the pak or the jar without closing the old one; playSound, its
     * caller here, closes that one first. On failure the player keeps its old value and
     * soundLoaded[idx] stays false.
     */
    public static final void loadSound(int idx) {
        try {
            soundLoaded[idx] = false;
            player = Manager.createPlayer(getResourceStream(soundNames[idx] + ".mid"), "audio/midi");
            soundLoaded[idx] = true;
        } catch (Exception e) {
        }
    }

    /**
     * Resets currentSound and lastSound to -1, so a later playSound of the same track is not
     * skipped.
     */
    public static final void stopSound() {
        try {
            if (player != null) {
                player.stop();
                // A closed player is not closed a second time.
                if (player.getState() != Player.CLOSED) {
                    player.close();
                }
                player = null;
                currentSound = -1;
                lastSound = -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks run in order: music flag, same track, priority, loaded. The old player is always
     * closed first. Loop count 0 becomes -1, which the Player API treats as endless; for example,
     * playSound(5, 0) loops track 5 forever. While paused the track is only queued, and the run
     * loop plays it after resume.
     */
    public static final void playSound(int idx, int loopCount) {
        if (!soundFlags[1]) {
            return;
        }
        // The run loop's retry depends on this: once the queued track is playing, the retry
        // returns here, finds the player STARTED and clears the queue.
        if (currentSound == idx) {
            return;
        }
        if (soundPriority[idx] != 1) {
            return;
        }
        if (!soundLoaded[idx]) {
            return;
        }
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
            if (loopCount == 0) {
                loopCount = -1;
            }
            if (paused) {
                pendingSound = idx;
                pendingLoops = loopCount;
            } else {
                loadSound(idx);
                player.setLoopCount(loopCount);
                player.start();
                currentSound = idx;
                lastSound = idx;
                lastLoopCount = loopCount;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads five tables in a fixed order. Each 2D table starts with a row-count byte and then a
     * row-length byte, since Java reads array dimensions left to right; indices starts with a
     * count byte followed by shorts. Counts are signed bytes, so each dimension is at most 127.
     */
    public static final void loadDataFile(String path) throws Exception {
        InputStream is = "".getClass().getResourceAsStream(path);//java.lang.String != MainCanvas
        DataInputStream dis;
        GameData.rows = new byte[(dis = new DataInputStream(is)).readByte()][dis.readByte()];
        for (int i = 0; i < GameData.rows.length; i++) {
            dis.readFully(GameData.rows[i]);
        }
        GameData.indices = new short[dis.readByte()];
        for (int i = 0; i < GameData.indices.length; i++) {
            GameData.indices[i] = dis.readShort();
        }
        GameData.codes = new byte[dis.readByte()][dis.readByte()];
        for (int i = 0; i < GameData.codes.length; i++) {
            dis.readFully(GameData.codes[i]);
        }
        GameData.masks = new byte[dis.readByte()][dis.readByte()];
        for (int i = 0; i < GameData.masks.length; i++) {
            dis.readFully(GameData.masks[i]);
        }
        GameData.flags = new byte[dis.readByte()][dis.readByte()];
        for (int i = 0; i < GameData.flags.length; i++) {
            dis.readFully(GameData.flags[i]);
        }
        dis.close();
    }

    /**
     * Loads /1.pak into memory only once, and not at all when fallback is true. Layout: a short
     * count, then count pairs of a UTF name and a short size, then every data block in the same
     * order.
     */
    public static final void loadResourcePak(String name, boolean fallback, int k) throws Exception {
        if (fallback) {
            return;
        }
        if (resourceNames == null) {
            InputStream s = GameMIDlet.instance.getClass().getResourceAsStream("/1.pak");
            DataInputStream d;
            short count;
            resourceNames = new String[count = (d = new DataInputStream(s)).readShort()];
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++) {
                resourceNames[i] = d.readUTF();
                sizes[i] = d.readShort();
            }
            resourceData = new byte[resourceNames.length][];
            for (int i = 0; i < count; i++) {
                resourceData[i] = new byte[sizes[i]];
                d.readFully(resourceData[i]);
            }
            d.close();
        }
    }

    /**
     * Linear search by exact name; returns null if the pak is not loaded or the name is absent.
     */
    public static final byte[] getResourceData(String name) throws Exception {
        if (resourceNames == null) {
            return null;
        }
        int len = resourceNames.length;
        for (int i = 0; i < len; i++) {
            if (name.equals(resourceNames[i])) {
                return resourceData[i];
            }
        }
        return null;
    }

    /**
     * For example, "title.mid" comes from the pak if present there, otherwise from "/title.mid" in
     * the jar.
     */
    public static final InputStream getResourceStream(String name) throws Exception {
        byte[] data;
        if ((data = getResourceData(name)) == null) {
            return GameMIDlet.instance.getClass().getResourceAsStream("/" + name);
        }
        return new ByteArrayInputStream(data);
    }

    /**
     * Reads the whole jar resource in 4000-byte chunks until end of stream.
     */
    public static final byte[] readResource(String path) throws Exception {
        DataInputStream dis = new DataInputStream(GameMIDlet.instance.getClass().getResourceAsStream("/" + path));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4000];
        int len;
        while ((len = dis.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        dis.close();
        return bos.toByteArray();
    }

    /**
     * Any failure, including a missing resource, gives null.
     */
    public static final byte[] readPng(String name) {
        byte[] raw = null;
        try {
            if ((raw = readResource(name + ".png")) == null) {
                return null;
            }
            return raw;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * idx is zero-based while record ids start at 1, so idx 0 reads record 1. The store is created
     * if absent, and an empty store or an idx past the end gives null.
     */
    public static final byte[] readRecord(String storeName, int idx) throws Exception {
        RecordStore rs;
        int count;
        if ((count = (rs = RecordStore.openRecordStore(storeName, true)).getNumRecords()) == 0 || idx >= count) {
            rs.closeRecordStore();
            return null;
        }
        byte[] data;
        data = rs.getRecord(idx + 1);
        rs.closeRecordStore();
        return data;
    }

    /**
     * When idx is past the end, empty records are added to fill the gap; for example, with 1
     * record and idx 3, ids 2 and 3 are padding and the data lands at id 4. This keeps id idx + 1
     * only while the store's ids run from 1 to count without gaps.
     */
    public static final void writeRecord(String storeName, int idx, byte[] data) throws Exception {
        RecordStore rs;
        int count;
        if ((count = (rs = RecordStore.openRecordStore(storeName, true)).getNumRecords()) <= idx) {
            for (int i = count; i < idx; i++) {
                rs.addRecord(null, 0, 0);
            }
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(idx + 1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /**
     * serviceRepaints blocks until paint has finished, so each frame is fully drawn before the
     * loop sleeps.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Drawing priority: nothing while loading, then the pause screen (string 16, 10 pixels above
     * the centre), then splash, then logo, then the scene.
     */
    public final void paint(Graphics g) {
        if (loading) {
            return;
        }
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.drawString(Scene.getString(16), screenWidth >> 1, (screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (stage == 1) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (splashSprite != null) {
                splashSprite.paintSequence(g, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        if (stage == 2) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (logoSprite != null) {
                logoSprite.paintSequence(g, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        currentScene.paint(g);
    }

    /**
     * Keeps the splash on screen for 1.5 s and frees it before loading the logo; the new stage
     * shows at run's next repaintNow.
     */
    public final void showLogo() {
        try {
            Thread.sleep(1500L);
            splashSprite = null;
            System.gc();
            logoSprite = new Sprite("logo");
            stage = 2;
        } catch (Exception e) {
        }
    }

    /**
     * Loads the fire icon, which stays loaded, keeps the logo on screen for 1.5 s, then returns to
     * scene drawing and frees the logo.
     */
    public final void finishLoading() {
        try {
            fireIconSprite = new Sprite("fireicon");
        } catch (Exception e) {
        }
        try {
            Thread.sleep(1500L);
        } catch (Exception e) {
        }
        stage = -1;
        logoSprite = null;
        System.gc();
    }

    /**
     * Digits, star, pound and codes -6 and -7 get fixed bits; -6 and -7 share bits 1024 and 2048
     * with the left and right commands in commandAction. Other keys fall back to game actions with
     * the same bits as digits 2, 8, 4, 6 and 5, so a direction key acts like its keypad digit.
     * Unknown keys give 0.
     */
    public final int toKeyMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 2048;
            case -6:
                return 1024;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 32;
            case KEY_NUM1:
                return 64;
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 128;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 16;
            case KEY_NUM6:
                return 8;
            case KEY_NUM7:
                return 256;
            case KEY_NUM8:
                return 2;
            case KEY_NUM9:
                return 512;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        return 1;
                    case LEFT:
                        return 4;
                    case RIGHT:
                        return 8;
                    case DOWN:
                        return 2;
                    case FIRE:
                        return 16;
                }
        }
        return 0;
    }

    /**
     * Maps the ten digit bits back to key codes for getKeyName; any other mask leaves code 0.
     */
    public final String keyName(int mask) {
        int realCode = 0;
        switch (mask) {
            case 1:
                realCode = KEY_NUM2;
                break;
            case 2:
                realCode = KEY_NUM8;
                break;
            case 4:
                realCode = KEY_NUM4;
                break;
            case 8:
                realCode = KEY_NUM6;
                break;
            case 16:
                realCode = KEY_NUM5;
                break;
            case 32:
                realCode = KEY_NUM0;
                break;
            case 64:
                realCode = KEY_NUM1;
                break;
            case 128:
                realCode = KEY_NUM3;
                break;
            case 256:
                realCode = KEY_NUM7;
                break;
            case 512:
                realCode = KEY_NUM9;
        }
        return getKeyName(realCode);
    }

    /**
     * While paused, only star resumes, and pauseTimer delays the queued track by 60 frames.
     * pauseStart changes from the start time to the pause length; paused at 1000 and resumed at
     * 4000 gives 3000. Other keys are ignored while paused.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            if (keyCode == KEY_STAR) {
                paused = false;
                pauseTimer = 60;
                PlayScene.pauseStart = System.currentTimeMillis() - PlayScene.pauseStart;
                if (currentScene != null) {
                    currentScene.reset();
                }
            }
            return;
        }
        int mask = toKeyMask(keyCode);
        registerKey(mask);
        if (currentScene != null) {
            currentScene.onKey(keyCode, mask);
        }
    }

    /**
     * Also called by commandAction, so soft commands look like key presses.
     */
    public final void registerKey(int mask) {
        lastKey = mask;
        lastKeyTime = System.currentTimeMillis();
        heldKeys |= mask;
        pressedKeys |= mask;
    }

    public final boolean hasHeldKey() {
        if (heldKeys != 0) {
            return true;
        }
        return false;
    }

    public final void resetKeys() {
        pressedKeys = 0;
        heldKeys = 0;
        lastKey = 0;
    }

    /**
     * Tells whether any bit of mask was pressed since the last call, then clears those bits, so
     * each press is seen once.
     */
    public final boolean consumePressed(int mask) {
        boolean result = (pressedKeys & mask) != 0;
        pressedKeys &= ~mask;
        return result;
    }

    /**
     * True only when mask is exactly the latest press, it is still down (releaseKey clears
     * lastKey) and at least 300 ms have passed.
     */
    public final boolean isLongPress(int mask) {
        if (lastKey == mask && System.currentTimeMillis() - lastKeyTime >= 300L) {
            return true;
        }
        return false;
    }

    public final boolean isHeld(int mask) {
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public final void keyReleased(int keyCode) {
        releaseKey(toKeyMask(keyCode));
    }

    /**
     * Leaves pressedKeys as it is, so a short tap still reaches consumePressed.
     */
    public final void releaseKey(int mask) {
        if (mask == lastKey) {
            lastKey = 0;
        }
        heldKeys &= ~mask;
    }

    /**
     * The Exit command is handled by the MIDlet's own listener, not by this canvas.
     */
    public static final void showError(String msg) {
        Form frm;
        (frm = new Form("Error")).append(msg);
        frm.append("Please report to the developer,thank you!");
        frm.addCommand(new Command("Exit", Command.EXIT, 1));
        frm.setCommandListener(GameMIDlet.instance);
        display.setCurrent(frm);
    }

    /**
     * Two labels share code 0; any label not listed gives -1.
     */
    public final byte commandCode(String name) {
        if (name.equals(Scene.commandNames[6]) || name.equals(Scene.commandNames[28])) {
            return 0;
        }
        if (name.equals(Scene.commandNames[9])) {
            return 1;
        }
        if (name.equals(Scene.commandNames[8])) {
            return 2;
        }
        return -1;
    }

    public final void clearCommands() {
        if (leftCommand != null) {
            removeCommand(leftCommand);
            leftCommand = null;
        }
        if (rightCommand != null) {
            removeCommand(rightCommand);
            rightCommand = null;
        }
        hasLeftCommand = false;
        hasRightCommand = false;
    }

    /**
     * Sets only the flags and action codes; no Command objects are created here, so leftCommand
     * and rightCommand stay null after clearCommands.
     */
    public final void setCommands(String leftName, String rightName) {
        clearCommands();
        if (leftName != null) {
            hasLeftCommand = true;
            leftAction = commandCode(leftName);
        }
        if (rightName != null) {
            hasRightCommand = true;
            rightAction = commandCode(rightName);
        }
    }

    /**
     * The two soft commands become key bits 1024 and 2048. Any other command ends the game loop
     * and puts this canvas back on the display.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == leftCommand) {
            registerKey(1024);
            return;
        }
        if (cmd == rightCommand) {
            registerKey(2048);
            return;
        }
        running = false;
        display.setCurrent(this);
    }
}
