/*
 * Draws sprites into an image filled with BACK, then reads single pixels to check what Sprite and
 * MainCanvas painted. The tests cover sheet cutting and transforms, animation timing, overlays,
 * underlays, icons and shake, fixed-point particles, wave, ink and circle effects, floating text,
 * and char-set text. Each test runs after the play scene has started, so the resource pack and
 * char sets are already loaded. Colours are compared as 24-bit RGB, because at masks off the alpha
 * byte.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/**
 * Sprites, effects, floating text and char-set text, drawn into a mutable image as the game
 * draws them. sheet.png is a 64x32 sheet of 16x16 tiles: tile t is red 16 * (t + 1) with a
 * white left column.
 */
@RunWith(InHost.class)
public class SpriteTest {

    @BeforeClass
    public static void playing() throws Exception {
        GameTest.untilPlaying();
    }

    /**
     * Every test image is filled with this colour, so a pixel that still has it was left undrawn.
     */
    static final int BACK = 0x123456;

    static Image blank() {
        Image img = Image.createImage(80, 80);
        Graphics g = img.getGraphics();
        g.setColor(BACK);
        g.fillRect(0, 0, 80, 80);
        return img;
    }

    static int at(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Red 16 * (t + 1) in the red byte of RGB is (t + 1) << 20; tile 1 gives 0x200000.
     */
    static int red(int tile) {
        return (tile + 1) << 20;
    }

    /**
     * The colour at (x, y) of the sprite's current frame drawn at the origin.
     */
    static int shown(Sprite s, int x, int y) {
        Image img = blank();
        s.paint(img.getGraphics(), 0, 0);
        return at(img, x, y);
    }

    @Test
    public void spriteFilesCutTheSheetRowByRowOrFallBackToOneImageAFrame() throws Exception {
        // The sprite file cuts the 64x32 sheet into 8 frames and gives a duration of 300 and two
        // sequences, the current one 4 long.
        Sprite s = new Sprite("sheet");
        assertEquals(8, s.getFrameCount());
        assertEquals(300, s.duration);
        assertEquals(2, s.sequences.length);
        assertEquals(4, s.getSequenceLength());
        Image img = blank();
        for (int f = 0; f < 8; f++) {
            s.frames[f].paint(img.getGraphics(), 0, 0);
            // Sampling at (8, 8) plus the frame's offset lands inside the tile and past its white
            // column, so each frame shows its own tile's red; frame 5 shows tile 1 instead.
            assertEquals("frame " + f, f == 5 ? red(1) : red(f), at(img, 8 + s.frames[f].offsetX, 8 + s.frames[f].offsetY));
        }
        // frame 0 is drawn from its offset (1, 2); frame 5 is tile 1 mirrored
        img = blank();
        s.frames[0].paint(img.getGraphics(), 0, 0);
        assertEquals(BACK, at(img, 0, 2));
        assertEquals(0xffffff, at(img, 1, 2));
        img = blank();
        s.frames[5].paint(img.getGraphics(), 0, 0);
        // Mirrored, tile 1's white column moves from x = 0 to x = 15.
        assertEquals(0xffffff, at(img, 15, 8));
        assertEquals(red(1), at(img, 0, 8));

        // a global transform applies to every frame after its own
        Sprite mirrored = new Sprite("sheet", "mirror", (byte) 1);
        assertEquals(0xffffff, shown(mirrored, 0, 8));
        // Under the sprite-wide transform, frame 1's white column is at x = 15, the same place
        // frame 5's own transform puts it.
        mirrored.setFrame(1);
        assertEquals(0xffffff, shown(mirrored, 15, 8));

        // split has no sheet, so each frame is a separate image, split_00 or split_01, drawn in
        // one of two greens.
        Sprite split = new Sprite("split");
        assertEquals(0x004000, shown(split, 4, 4));
        split.setFrame(1);
        assertEquals(0x008000, shown(split, 4, 4));

        // any other source takes the images from the resource pack
        MainCanvas.resourceNames = new String[] {"split_00.png", "split_01.png"};
        // Both pack entries hold sheet.png, so with source 2 the frame shows tile 0's red instead
        // of split's green.
        MainCanvas.resourceData = new byte[][] {MainCanvas.readPng("sheet"), MainCanvas.readPng("sheet")};
        assertEquals(red(0), shown(new Sprite("split", (byte) 2), 4, 4));
    }

    @Test
    public void animationStepsEveryDurationAndTypeZeroPinsItsLastFrame() throws Exception {
        Sprite s = new Sprite("sheet");
        // Sequence 0 starts at tile 4 and setFrame(2) shows tile 6; setFrame(4), past the end of a
        // 4-long sequence, leaves tile 6 shown.
        s.selectSequence(0, true);
        assertEquals(red(4), shown(s, 8, 8));
        s.setFrame(2);
        assertEquals(red(6), shown(s, 8, 8));
        s.setFrame(4);
        assertEquals(red(6), shown(s, 8, 8));
        // setFrame(4) left the index at 2, so the two nextFrame calls go to 3 and then wrap to 0.
        s.nextFrame();
        s.nextFrame();
        assertEquals(0, s.frameIndex);

        s.selectSequence(1, false);
        s.repeatCount = 1;
        // The index moves on the sixth update, so one frame lasts six updates here.
        for (int i = 0; i < 5; i++) {
            s.update();
        }
        assertEquals(0, s.frameIndex);
        s.update();
        assertEquals(1, s.frameIndex);
        // Six more updates reach the end of sequence 1 with one repeat left; the index stays on
        // the last frame instead of wrapping, and repeatCount drops to 0.
        for (int i = 0; i < 6; i++) {
            s.update();
        }
        assertEquals("the last repeat pins the last frame", 1, s.frameIndex);
        assertEquals(0, s.repeatCount);
        // After that the sprite keeps running but no longer moves on.
        for (int i = 0; i < 12; i++) {
            s.update();
        }
        assertEquals(1, s.frameIndex);
        assertTrue(s.running);
    }

    @Test
    public void paintDrawsOverlayUnderlayIconAndShake() throws Exception {
        Sprite s = new Sprite("sheet");
        s.selectSequence(1, false);
        s.overlay = new Sprite("split");
        s.overlay.setPosition(20, 0);
        s.underlay = new Sprite("split");
        // The underlay's own sequence holds only frames 0 and 1, so it follows the parent only at
        // those indices.
        s.underlay.setSequence(new byte[] {0, 1});
        assertEquals("overlay takes the frame index", 0x008000, shown(s, 24, 4));
        assertEquals("underlay drawn last", 0x008000, shown(s, 4, 4));
        s.setFrame(1);
        assertEquals("underlay too short for frame 2", red(2), shown(s, 4, 4));
        s.selectSequence(0, false);
        // The icon is drawn at its own place inside the sprite; its green shows at (10, 12).
        s.icon = new Frame("split_01");
        assertEquals(0x008000, shown(s, 10, 12));

        s.icon = null;
        s.underlay = null;
        s.overlay = null;
        // timer 5 shakes the sprite. Over 300 paints at (10, 10), the left edge on row 20 and the
        // top edge are found by scanning. Measured from x = 11 and y = 12, the shift must cover
        // every value from -4 to 4 across and -1 to 1 down.
        s.timer = 5;
        boolean[] seenX = new boolean[9];
        boolean[] seenY = new boolean[3];
        for (int i = 0; i < 300; i++) {
            Image img = blank();
            s.paint(img.getGraphics(), 10, 10);
            int x = 0;
            while (at(img, x, 20) == BACK) {
                x++;
            }
            int y = 0;
            while (at(img, x + 8, y) == BACK) {
                y++;
            }
            seenX[x - 11 + 4] = true;
            seenY[y - 12 + 1] = true;
        }
        for (int i = 0; i < 9; i++) {
            assertTrue("shake " + (i - 4), seenX[i]);
        }
        assertTrue(seenY[0] && seenY[1] && seenY[2]);
    }

    @Test
    public void particlesMoveInFixedPointAndEndOnTime() {
        // Effects made without a source sprite; the fire effect has its colour set at creation.
        Sprite burst = Sprite.createEffect(null, 0, 0, 0, 0, 200, Sprite.TYPE_BURST);
        Sprite fire = Sprite.createEffect(null, 0, 0, 0, 0, 200, (byte) Sprite.TYPE_FIRE);
        assertEquals(0xdc0028, fire.color);
        short[][] burstV = new short[20][2];
        short[][] fireV = new short[20][2];
        for (int i = 0; i < 20; i++) {
            // Velocities are fixed point with 1024 per pixel. A burst particle moves up to 4 px a
            // step across and 2 up or down, and a fire particle moves a whole number of pixels, 3
            // at most.
            assertTrue(burst.particleAlive[i] && burst.particleSizes[i] >= 1 && burst.particleSizes[i] <= 2);
            assertTrue(burst.particleVelocities[i][0] >= -4096 && burst.particleVelocities[i][0] < 4096);
            assertTrue(burst.particleVelocities[i][1] >= -2048 && burst.particleVelocities[i][1] < 2048);
            assertTrue(Math.abs(fire.particleVelocities[i][0]) <= 3072 && fire.particleVelocities[i][0] % 1024 == 0);
            burstV[i] = new short[] {burst.particleVelocities[i][0], burst.particleVelocities[i][1]};
            fireV[i] = new short[] {fire.particleVelocities[i][0], fire.particleVelocities[i][1]};
        }
        // One update adds each old velocity to a position that starts at 0. Then gravity adds 256,
        // a quarter pixel, to the burst's vertical speed, and damping takes 256 off a fire
        // particle's horizontal speed. The burst colour also drops by 0x040400.
        burst.update();
        fire.update();
        assertEquals(0xffe000 - 0x040400, burst.color);
        for (int i = 0; i < 20; i++) {
            assertEquals(burstV[i][1], burst.particlePositions[i][1]);
            assertEquals("gravity", burstV[i][1] + 256, burst.particleVelocities[i][1]);
            assertEquals(fireV[i][0], fire.particlePositions[i][0]);
            assertEquals("damping", Math.abs(fireV[i][0]) - (fireV[i][0] == 0 ? 0 : 256), Math.abs(fire.particleVelocities[i][0]));
        }
        burst.setPosition(40, 40);
        Image img = blank();
        burst.paint(img.getGraphics(), 0, 0);
        // Positions >> 10 give whole pixels; particle 3 is drawn in the burst colour at that place
        // relative to (40, 40).
        assertEquals(burst.color, at(img, (burst.particlePositions[3][0] >> 10) + 40, (burst.particlePositions[3][1] >> 10) + 40));
        // Four updates in all end a burst created with 200.
        for (int i = 0; i < 3; i++) {
            burst.update();
        }
        assertFalse(burst.running);
    }

    @Test
    public void waveInkBandsAndCirclePhasesRunTheirCourse() throws Exception {
        Sprite ink = Sprite.createEffect(null, 0, 0, 0, 0, 300, (byte) Sprite.TYPE_WAVE_INK);
        ink.setPosition(40, 40);
        // After two updates the ink is white 20 px left of its centre and 0xfc9c76 10 px above
        // that point.
        ink.update();
        ink.update();
        Image img = blank();
        ink.paint(img.getGraphics(), 0, 0);
        assertEquals(0xffffff, at(img, 20, 40));
        assertEquals(0xfc9c76, at(img, 20, 30));
        // Six updates in all end the ink created with 300.
        for (int i = 0; i < 4; i++) {
            ink.update();
        }
        assertFalse(ink.running);

        // circle (3), dark circle (1) and spell (7)
        Sprite circle = Sprite.createEffect(null, 0, 1, 0, 1, 100, (byte) 3);
        // width and height are set directly, which gives the effect its size.
        circle.width = circle.height = 20;
        circle.setPosition(40, 40);
        // At the start the centre is white and there is cyan 4 px to its right. Six updates later
        // the circle stops in phase 2, with the centre clear and cyan 10 px to the left.
        assertEquals(0xffffff, shown(circle, 40, 40));
        assertEquals(0x00ffff, shown(circle, 44, 40));
        int updates = 0;
        while (circle.running) {
            circle.update();
            updates++;
        }
        assertEquals(6, updates);
        assertEquals(2, circle.phase);
        assertEquals(BACK, shown(circle, 40, 40));
        assertEquals(0x00ffff, shown(circle, 30, 40));

        // This one stops after four updates, in phase 0, with yellow at its centre.
        Sprite dark = Sprite.createEffect(null, 2, -1, 0, 2, 50, (byte) 1);
        dark.width = dark.height = 20;
        dark.setPosition(40, 40);
        updates = 0;
        while (dark.running) {
            dark.update();
            updates++;
        }
        assertEquals("-1 is stepped back from only while repeats remain", 4, updates);
        assertEquals(0, dark.phase);
        assertEquals(0xffff00, shown(dark, 40, 40));

        Sprite spell = Sprite.createEffect(null, 0, 1, 0, 1, 50, (byte) 7);
        spell.width = spell.height = 60;
        spell.setPosition(40, 40);
        // Before its first update the spell shows nothing 12 px right of its centre; after it,
        // that pixel is red and the pixel 5 px from the centre is pink.
        assertEquals(BACK, shown(spell, 52, 40));
        spell.update();
        assertEquals(0xee2c3f, shown(spell, 52, 40));
        assertEquals(0xfea7b0, shown(spell, 45, 40));

        // An effect made from a source sprite takes that sprite's frames: all 8 sheet tiles, with
        // tile 0 shown.
        Sprite copy = Sprite.createEffect(new Sprite("sheet"), 0, 0, 0, 0, 100, (byte) 0);
        assertEquals(8, copy.getFrameCount());
        assertEquals(red(0), shown(copy, 8, 8));
    }

    @Test
    public void floatingTextSpringsBackHoldsAndIsDrawnBottomCentred() throws Exception {
        MainCanvas.loadCharSets();
        // Each glyph of "12" in char set 0 is 8 px wide, so the text is 16 wide and 9 high.
        Sprite text = Sprite.createText("12", 2, 8, (byte) 0);
        assertEquals(16, text.width);
        assertEquals(9, text.height);
        text.update();
        // After one update x is still 2, the value it was created with.
        assertEquals(2, text.x);
        StringBuffer speeds = new StringBuffer();
        int updates = 1;
        // While repeatCount is -1 the text springs back. The speeds seen each time offsetX returns
        // to 0 halve from -4 to -2 to -1, and then the springing ends.
        while (text.repeatCount == -1) {
            if (text.offsetX == 0) {
                speeds.append(text.speed).append(' ');
            }
            text.update();
            updates++;
        }
        assertEquals("-4 -2 -1 ", speeds.toString());
        // The text then holds, still running, for exactly 8 updates before it stops.
        for (int i = 0; i < 8; i++) {
            assertTrue(text.running);
            text.update();
        }
        assertFalse(text.running);

        // Drawn bottom-centred on (30, 30), the 16 x 9 text spans x 22 to 37 and y 21 to 29. So
        // (22, 21) is its top-left ink, while (21, 21) and (22, 30) lie outside it.
        text.setPosition(30, 30);
        Image img = blank();
        text.paint(img.getGraphics(), 0, 0);
        assertEquals(0xffe000, at(img, 22, 21));
        assertEquals(BACK, at(img, 21, 21));
        assertEquals(BACK, at(img, 22, 30));
    }

    @Test
    public void charSetTextHonoursAnchorsSpacingAndSkipsWhatIsNotInTheSet() throws Exception {
        MainCanvas.loadCharSets();
        // A digit in char set 0 takes 8 px across and 9 down, so three digits take 24.
        assertEquals(24, MainCanvas.charSetStringWidth((byte) 0, "123"));
        assertEquals(24, MainCanvas.charSetWidth((byte) 0, 3));
        assertEquals(9, MainCanvas.charSetHeight((byte) 0));
        // Each case is {anchor, unused, x, y} for "10" drawn at (50, 10). RIGHT (8) puts it at x
        // 34 (50 - 16) and HCENTER (1) at x 42. BOTTOM (32) puts it at y 1 (10 - 9) and VCENTER
        // (2) at y 6 (10 - 9 / 2). Anchor 0 acts as TOP | LEFT.
        int[][] cases = {{8, 0, 34, 10}, {1, 0, 42, 10}, {32, 0, 50, 1}, {2, 0, 50, 6}, {0, 0, 50, 10}};
        for (int c = 0; c < cases.length; c++) {
            Image img = blank();
            MainCanvas.drawTextAligned(img.getGraphics(), "10", 50, 10, 0, cases[c][0]);
            int x = cases[c][2];
            int y = cases[c][3];
            assertEquals("anchor " + cases[c][0], BACK, at(img, x - 1, y));
            // A glyph is 7 px of ink plus a blank column: '1' covers x to x + 6, x + 7 is the gap,
            // '0' starts at x + 8, and x + 15 is its own blank column.
            assertEquals(0xffe000, at(img, x, y));
            assertEquals(0xffe000, at(img, x + 6, y + 8));
            assertEquals("one pixel apart", BACK, at(img, x + 7, y));
            assertEquals(0xffe000, at(img, x + 8, y));
            assertEquals(BACK, at(img, x + 15, y));
            assertEquals(BACK, at(img, x, y - 1));
            assertEquals(BACK, at(img, x, y + 9));
        }
        Image img = blank();
        Graphics g = img.getGraphics();
        g.setColor(0xffffff);
        // 'a' is not in the set and takes no room, while the comma takes the width the Graphics
        // font gives it, so the second '1' starts at 8 plus that width.
        MainCanvas.drawCharText(g, "1a,1", 0, 0, 0);
        assertEquals(BACK, at(img, 7, 0));
        int comma = g.getFont().stringWidth(",");
        assertEquals(BACK, at(img, 8 + comma - 1, 0));
        assertEquals(0xffe000, at(img, 8 + comma, 0));
    }
}
