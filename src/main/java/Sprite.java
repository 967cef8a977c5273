/*
 * Holds one animated or effect sprite. It is either frame-based (frames sliced from an image and
 * played through byte sequences of frame indices) or procedural (particles, circles, an ink wave
 * or text) drawn with Graphics primitives. Loaded sprites read a ".sp" resource for frame mapping,
 * sequences, timing and offsets, while createText and createEffect build configured procedural
 * instances. Each update() call adds 50 to elapsed and advances by type, and paint/paintFrame draw
 * by the same type code. The fields phase, step, speed and repeatCount take a different role per
 * type.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    public Frame[] frames;
    /**
     * Position within the current sequence, not a frame number; paintSequence maps it through
     * sequence to pick the frame.
     */
    public int frameIndex = 0;
    /**
     * Defaults to 0, which equals TYPE_SEQUENCE, so sprites built by the constructors animate as
     * plain sequences unless a factory sets another type.
     */
    public byte type = 0;
    public Frame icon;
    
    public byte[][] sequences;
    /**
     * Current playback list of indices into frames; setFrame and nextFrame keep frameIndex inside
     * its length.
     */
    private byte[] sequence;
    /**
     * When set, it is drawn before the main frame at the same offset and is put at the main
     * sprite's current frame value.
     */
    public Sprite overlay;
	public Sprite underlay;
    public int x = 0;
    public int y = 0;
    public int offsetX;
    public int width;
    public int height;
    /**
     * Counted in the same units as elapsed, which grows by 50 per update. For frame sprites and
     * circles it is the wait per step; for particles and the ink wave it is the whole lifetime.
     */
    public int duration;
    public int speed;
    public boolean visible = true;
    public int elapsed;
    /**
     * For text, -1 marks the bouncing stage. For sequences and circles a positive value counts the
     * loops left, and 0 freezes the animation.
     */
    public int repeatCount = -1; 

    /**
     * Per-tick horizontal move for text and frame sprites, the stage 0 to 2 for circle types, and
     * the beam-or-band choice for the ink wave.
     */
    public int phase;
    public int step;
    public boolean running = true;
    /**
     * When true, running turns false once the repeats run out; createEffect always sets it.
     */
    public boolean looping;
    /**
     * Decremented each update until it reaches -1; while positive, paint shakes the frame.
     */
    public int timer = -1;
    
    public int color = 0xffe000;
    public String text;
    public int textFont;

	public int counter;
    /**
     * Fixed point with 10 fractional bits; paint shifts right by 10 to get pixels, so 5120 draws
     * at 5.
     */
    public int[][] particlePositions;
    public short[][] particleVelocities;
    public byte[] particleSizes;
    public boolean[] particleAlive;
    public boolean enabled;
    public boolean paused;
    
    private final static int PARTICLE_COUNT = 20;
    public final static byte TYPE_BURST = 2;
    
    public final int getSequenceLength() {
        return this.sequence.length;
    }

    public final int getFrameCount() {
        return this.frames.length;
    }

    /**
     * Values at or beyond the sequence length are ignored, leaving frameIndex unchanged.
     */
    public final void setFrame(int frame) {
        if (frame < this.sequence.length) {
            this.frameIndex = (byte) frame;
        }
    }

    /**
     * Wraps to 0 after the last entry, so sequences loop unless update stops them.
     */
    public final void nextFrame() { 
        ++(this.frameIndex);
        if (frameIndex >= sequence.length) {
            frameIndex = 0; 
        }
    }

    /**
     * Resetting frameIndex and elapsed makes the new sequence start from its first entry with a
     * full wait.
     */
    public final void setSequence(byte[] seq) {
        this.sequence = seq;
        this.frameIndex = 0;
        this.elapsed = 0;
    }

    /**
     * A null sequences array or an out-of-range index leaves the current sequence alone. With
     * inversed, a new array is built with each index shifted by half the frame count, so with 8
     * frames {0,1,2} becomes {4,5,6}. The stored sequence stays unchanged.
     */
    public final void selectSequence(int index, boolean inversed) {
        if (sequences != null && index < sequences.length) {
            byte[] sq = sequences[index];
            if (inversed) {
                sq = new byte[sequences[index].length];
                for (int i=0; i<sq.length; i++) {
                    sq[i] = (byte) (sequences[index][i] + getFrameCount() / 2);
                }
            }
            setSequence(sq);
        }
    }

    /**
     * The casts to short keep only 16 bits, so 40000 is stored as -25536.
     */
    public final void setPosition(int newX, int newY) {
        this.x = (short) newX;
        this.y = (short) newY;
    }
    
    /**
     * Shares the frames, sequence and sequences arrays by reference and copies position, size and
     * timing. Type, phase, text and particle data keep their defaults.
     */
    public Sprite(Sprite source) {
        this.frames = source.frames;
        this.sequence = source.sequence;
        this.frameIndex = source.frameIndex;
        this.x = source.x;
        this.y = source.y;
        this.offsetX = source.offsetX;
        this.visible = source.visible;
        this.width = source.width;
        this.height = source.height;
        this.duration = source.duration;
        this.sequences = source.sequences;
    }

    /**
     * Leaves frames and sequence null, so only procedural types or text may paint from it.
     */
    public Sprite(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Sprite(final String data) throws Exception {
        load(data, null, 1);
    }
    
    public Sprite(final String data, byte source) throws Exception {
        load(data, null, source);
    }

    public Sprite(final String data, final String frameData, byte source) throws Exception {
    	load(data, frameData, source);
    }
    
    /**
     * Builds the identity sequence 0..n-1 and takes its size from the first tile, so at least one
     * tile is needed.
     */
    public Sprite(Frame[] tiles) {
        this.frames = tiles;
        this.sequence = new byte[this.frames.length];
        for (byte i = 0; i < this.frames.length; i++) {
            this.sequence[i] = i;
        }
        this.width = this.frames[0].width;
        this.height = this.frames[0].height;
    }

    /**
     * Reads from the resource frameData + ".sp", or file + ".sp" when frameData is null. The
     * layout is a frame count, width and height, then a source index and transform per frame, then
     * a global transform byte. Next come a sequence count, a duration byte and each sequence as a
     * length followed by entries, and last an offset pair per frame.
     */
    private final void load(String file, String frameData, final int source) throws Exception {
        if (frameData == null) {
            frameData = file;
        }
        
        final InputStream is = MainCanvas.getResourceStream(frameData + ".sp");
        
        // The three header values are read as signed bytes, so each is limited to 127.
        final byte frameCount = (byte) is.read();
        this.width = (byte) is.read();
        this.height = (byte) is.read();
        
        this.frames = new Frame[frameCount];
        final Frame[] auxFrames = new Frame[frameCount];
        
        try {
            // Slice the sheet image into width x height tiles
            final Frame frameImg = new Frame(file, source);
            // Integer division drops partial tiles; tiles are numbered row by row. Any exception
            // here, including more tiles than frameCount, switches to the per-image fallback.
            final int ti = frameImg.width / width;
            final int tj = frameImg.height / height;
            int t = 0;
            for (int j = 0; j < tj; j++) {
                for (int i = 0; i < ti; i++) {
                    auxFrames[t] = new Frame(frameImg, i, j, this.width, this.height);
                    t++;
                }
            }
        } catch (Exception e) {
            // Fall back to one image per frame, named <file>_NN
            try {
                // Names are zero-padded below 10, so "hero" gives "hero_03" and "hero_12". A
                // failure stops the loop, so earlier frames stay loaded and later ones stay null.
                for (int i = 0; i < frameCount; i++) {
                    StringBuffer name = new StringBuffer(file);
                    name.append('_');
                    if (i < 10) {
                        name.append('0');
                    }
                    name.append(i);
                    if (source == 1) {
                        auxFrames[i] = new Frame(name.toString());
                    } else {
                        auxFrames[i] = new Frame(name.toString(), source);
                    }
                }
            } catch (Exception e1) {
                // frames that fail to load stay null
            }
        }
        
        int srcIndex;
        int srcTransform;
        for (int t2 = 0; t2 < frameCount; t2++) {
            // Each pair picks a source tile (0 to 255) and a transform, so one tile can back
            // several frames.
            srcIndex = is.read();
            srcTransform = is.read();
            
            this.frames[t2] = new Frame(auxFrames[srcIndex], srcTransform);
        }

        int frameTransform;
        // Applied to every frame only when the byte is greater than zero, with the tile size
        // passed along.
        if ((frameTransform = is.read()) > 0) {
            for (int i = 0; i < frameCount; i++) {
                this.frames[i].setTransform(frameTransform, this.width, this.height);
            }
        }
        
        int t2;
        int sequenceCount;
        int tpos;
        if ((sequenceCount = is.read()) > 0) {
            this.sequences = new byte[sequenceCount][];
            // The stored byte counts update calls: 4 gives 200, which the 50-per-update elapsed
            // reaches after four calls.
            this.duration = is.read() * 50;
            
            for (t2 = 0; t2 < sequenceCount; t2++) {
                byte[] sq = new byte[tpos = is.read()];
                
                for (int j = 0; j < tpos; j++) {
                    sq[j] = (byte) is.read();
                }
                this.sequences[t2] = sq;
            }
        }
        
        // A 0xFF byte in either coordinate reads as -1 and ends the table, as does end of stream,
        // so frames after it keep their default offset.
        for (int i = 0; i < frameCount; ++i) {
            byte x = (byte) is.read();
            byte y = (byte) is.read();
            
            if (x == -1 || y == -1)
                break;

            this.frames[i].setOffset(x, y);
        }
        is.close();
        // Without sequences the default plays every frame in order.
        if (this.sequences != null) {
            this.sequence = this.sequences[0];
        } else {
            this.sequence = new byte[frameCount];
            for (byte i = 0; i < frameCount; i++) {
                this.sequence[i] = i;
            }
        }
    }

    /**
     * The frame argument is a frame index, not a sequence position. Burst, fire, circle and spell
     * types ignore it and the anchor and hand off to paint.
     */
    public final void paintFrame(final Graphics g, final int frame, final int offX, final int offY, int anchor) {
        if (this.type == Sprite.TYPE_BURST || type == Sprite.TYPE_FIRE || type == Sprite.TYPE_CIRCLE || type == Sprite.TYPE_SPELL) {
            this.paint(g, offX, offY);
        } else {
            if (visible) {
                frames[frame].paint(g, this.x + offX, this.y + offY, anchor);
            }
        }
    }

    public final void paintSequence(final Graphics g, final int offX, final int offY, int anchor) {
        this.paintFrame(g, this.sequence[this.frameIndex], offX, offY, anchor);
    }

    /**
     * The offsets are added to the sprite's own x and y, except for the ink wave, which draws at x
     * and y alone.
     */
    public void paint(final Graphics g, final int offX, final int offY) {
        if (this.type == Sprite.TYPE_FIRE || this.type == Sprite.TYPE_BURST) {
            g.setColor(color);
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                if (this.particleAlive[i]) {
                    // A particle at (5120, -2048) with a sprite at (100, 50) and zero offsets
                    // fills a square at (105, 48).
                    g.fillRect((this.particlePositions[i][0] >> 10) + offX + this.x, (this.particlePositions[i][1] >> 10) + offY + this.y, particleSizes[i], particleSizes[i]);
                }
            }
        } else if (this.type == Sprite.TYPE_WAVE_INK) {
            // The thickness is 24 on most ticks, but 9 on the first tick, 12 on the second and 9
            // one tick before the end, so the wave grows in and thins out.
            int rStep = 24;
            if (elapsed == 0) {
                rStep = 9;
            }
            if (elapsed == 50) {
                rStep = 12;
            }
            if (elapsed == duration - 50) {
                rStep = 9;
            }

            int r = rStep;
            int hR = r >> 1;
            // A positive phase draws a beam 60 pixels tall above y; otherwise it draws a
            // horizontal band from the left edge to a disc near x. Three layers each shrink by
            // rStep/3, so 24 gives widths of 24, 16 and 8.
            if (phase > 0) {
                g.setColor(0xf7941d);
                for (int t = 0; t < 3; t++) {
                    if (t == 1) {
                        g.setColor(0xfdd416);
                    } else if (t == 2) {
                        g.setColor(0xfff799);
                    }
                    g.fillRect(this.x - hR, this.y - 60, r, 60);
                    r -= rStep / 3;
                    hR = r >> 1;
                }
            } else {
                g.setColor(0xfc9c76);
                for (int t = 0; t < 3; t++) {
                    if (t == 1) {
                        g.setColor(0xfcd576);
                    } else if (t == 2) {
                        g.setColor(0xffffff);
                    }
                    g.fillArc(this.x - r, this.y - hR, r, r, 0, 360);
                    g.fillRect(0, this.y - hR, this.x - hR, r);
                    r -= rStep / 3;
                    hR = r >> 1;
                }
            }
        } else if (this.type == Sprite.TYPE_CIRCLE || this.type == Sprite.TYPE_CIRCLE_DARK || this.type == Sprite.TYPE_SPELL) {
            int colorSolid = 0xffffff;
            int colorOuterL = 0x00ffff;

            if (type == TYPE_CIRCLE_DARK) {
                colorSolid = 0xffff00;
            } else if (type == Sprite.TYPE_SPELL) {
                colorOuterL = 0xee2c3f;
                colorSolid = 0xfea7b0;
            }
            // The clip, a width by height box centered on the position, stays set after this
            // returns.
            g.setClip(this.x+offX - (width >> 1), this.y+offY - (height >> 1), width, height);
            if (type == Sprite.TYPE_SPELL) {
                int sr = 0;
                // The radius grows with phase: with width 30, phases 0, 1 and 2 give 5, 7 and 15.
                // Any other phase gives 0.
                if (this.phase >= 0 && this.phase <= 2) {
                    sr = (width >> 1) / (3 - this.phase);
                }
                g.setColor(colorOuterL);
                g.fillArc(this.x + offX - sr, this.y+offY - sr, sr<<1, sr<<1, 0, 360);
                g.setColor(colorSolid);
                g.fillArc(this.x + offX - (sr>>1), this.y+offY - (sr>>1), sr, sr, 0, 360);
            } else if (this.phase == 0) {
                g.setColor(colorOuterL);
                g.fillArc(this.x + offX  - 5, this.y+offY - 5, 10, 10, 0, 360);
                g.setColor(colorSolid);
                g.fillArc(this.x + offX - 3, this.y+offY - 3, 6, 6, 0, 360);
            } else if (this.phase == 1) {
                g.setColor(colorOuterL);
                g.fillArc(this.x + offX - (width >> 1) + 2, this.y + offY- (height >> 1) + 2, width - 4,  height - 4, 0, 360);
                g.setColor(colorSolid);
                g.fillArc(this.x + offX - (width >> 1) + 4, this.y + offY - (height >> 1) + 4, width - 8,  height - 8, 0, 360);
            } else if (this.phase == 2) {
                g.setColor(colorOuterL);
                g.drawArc(this.x + offX - (width >> 1), this.y + offY - (height >> 1), width, height, 0, 360);
                g.drawArc(this.x + offX - (width >> 1) + 1, this.y +offY- (height >> 1) + 1, width - 2, height - 2, 0, 360);
            }
        } else {
            if (this.visible) {
                final int posX = this.x + offX;
                final int posY = this.y + offY;
                if (text != null) {
                    MainCanvas.drawTextAligned(g, text, posX, posY, this.textFont, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    int timerX = posX;
                    int timerY = posY;
                    // While the timer runs, the frame is moved by randomRange(-4, 4) across and
                    // randomRange(-1, 1) down to shake it.
                    if (timer > 0) {
                        timerX = posX + MainCanvas.randomRange(-4, 4);
                        timerY = posY + MainCanvas.randomRange(-1, 1);
                    }

                    final byte currentFrame = this.sequence[this.frameIndex];
                    if (overlay != null) {                        
						overlay.setFrame(currentFrame);
                        overlay.paint(g, timerX, timerY);
                    }
                    frames[currentFrame].paint(g, timerX, timerY);
                    // The icon appears only on frame 0, 6 pixels right of and below the frame
                    // origin.
                    if (icon != null && currentFrame == 0) {
                        icon.paint(g, timerX + 6, timerY + 6);
                    }
					// The underlay is drawn after the main frame, and only when the frame value
					// fits its sequence.
					if (underlay != null && currentFrame < underlay.sequence.length) {
	                    underlay.setFrame(currentFrame);
	                    underlay.paint(g, timerX, timerY);
                    }
                }
            }
        }
    }

    /**
     * Size comes from the font metrics. Direction is stored in phase as the per-tick drift, and
     * speed as the starting bounce velocity.
     */
    public final static Sprite createText(final String text, final int direction, final int speed, final byte font) {
        final int width = MainCanvas.charSetStringWidth(font, text);
        final int height = MainCanvas.charSetHeight(font);
        final Sprite textSprite = new Sprite(width, height);
        textSprite.textFont = font;
        textSprite.text = text;
        textSprite.phase = direction;
        textSprite.speed = speed;
        textSprite.type = TYPE_TEXT;
        return textSprite;
    }

    /**
     * With a template, the copy constructor shares its frames. Otherwise a blank sprite gets
     * particle arrays for burst or fire, with every position starting at zero so particles spread
     * from x and y.
     */
    public final static Sprite createEffect(final Sprite template, final int direction, final int accel, final int speed, final int repeats, final int duration, final byte type) {
        Sprite effect;
        if (template != null) {
            effect = new Sprite(template);
        } else {
            effect = new Sprite(0, 0);
            if (type == Sprite.TYPE_BURST || type == Sprite.TYPE_FIRE) {
                if (type == Sprite.TYPE_FIRE) {
                    effect.color = 0xdc0028;
                }
                effect.particlePositions = new int[PARTICLE_COUNT][2];
                effect.particleVelocities = new short[PARTICLE_COUNT][2];
                effect.particleSizes = new byte[PARTICLE_COUNT];
                effect.particleAlive = new boolean[PARTICLE_COUNT];
                for (int i = 0; i < PARTICLE_COUNT; i++) {
                    effect.particleAlive[i] = true;
                    if (type == Sprite.TYPE_FIRE) {
                        // A random remainder mod 4, shifted left by 10, is whole pixels per tick:
                        // 2 becomes 2048.
                        effect.particleVelocities[i][0] = (short) ((MainCanvas.nextRandom() % 4) << 10);
                        effect.particleVelocities[i][1] = (short) ((MainCanvas.nextRandom() % 4) << 10);
                    } else {
                        // Burst velocities span -4096 to 4095 across (about plus or minus 4
                        // pixels) and -2048 to 2047 down.
                        effect.particleVelocities[i][0] = (short) ((Math.abs(MainCanvas.nextRandom()) % 8192) - 4096);
                        effect.particleVelocities[i][1] = (short) ((Math.abs(MainCanvas.nextRandom()) % 4096) - 2048);
                    }
                    // Each particle is 1 or 2 pixels square.
                    effect.particleSizes[i] = (byte) ((Math.abs(MainCanvas.nextRandom()) % 2) + 1);
                }
            }
        }
        effect.type = type;
        effect.repeatCount = repeats;
        effect.duration = duration;
        effect.phase = direction;
        effect.step = accel;
        effect.speed = speed;
        effect.looping = true;
        return effect;
    }

    /**
     * A stopped sprite is frozen. For frame sprites, duration 500 means a step every ten calls.
     */
    public void update() {
        if (!this.running) {
            return;
        }
        this.elapsed += 50;

        if (this.timer >= 0) {
            this.timer--;
        }
        switch (this.type) {
            case Sprite.TYPE_FIRE:
            case Sprite.TYPE_BURST:
                updateParticles();
                break;
            case Sprite.TYPE_WAVE_INK:
                // Toggles between 0 and 1 each tick.
                this.frameIndex = (this.frameIndex + 1) % 2;
                
                if (this.elapsed >= this.duration) {
                    this.running = false;
                }
                break;
            case Sprite.TYPE_CIRCLE:
            case Sprite.TYPE_SPELL:
            case Sprite.TYPE_CIRCLE_DARK:
                if (this.repeatCount == 0) {
                    return;
                }
                if (this.elapsed < this.duration) {
                    return;
                }
                // Because && binds tighter than ||, reaching 3 always counts as an overrun, while
                // -1 counts only while repeats remain. With step 1, repeatCount 2 and duration
                // 100, the phase goes 0→1→2→3 over six calls and steps back to 2 with one repeat
                // left. The next overrun reaches 0 and, when looping, stops.
                this.phase += this.step;
                if (this.repeatCount > 0 && this.phase == -1 || this.phase == 3) {
                    this.repeatCount--;
                    this.phase -= this.step;
                    if (this.repeatCount <= 0 && this.looping) {
                        this.running = false;
                    }
                }
                this.elapsed = 0;
                break;
            default:
                if (this.type == Sprite.TYPE_TEXT) {
                    if (this.repeatCount == -1) {
                        // Drifts by phase each tick while offsetX bounces toward 0. From speed -2,
                        // offsetX goes -2, -3, -3, -2, 0, then speed becomes -1 and offsetX goes
                        // -1, -1, 0. Now -1/2 is 0, so repeatCount becomes 1.
                        setPosition(this.x + this.phase, this.y);
                        this.offsetX += this.speed;
                        if (this.offsetX >= 0) {
                            this.offsetX = 0;
                            this.speed = -this.speed / 2;
                            if (this.speed == 0) {
                                this.repeatCount = 1;
                                this.elapsed = 0;
                            }
                        } else {
                            ++this.speed;
                        }
                        return;
                    }
                    // After the bounce the text holds still for eight more calls (400) and then
                    // stops.
                    if (this.elapsed >= 400) {
                        this.running = false;
                        return;
                    }
                } else {
                	// Movement and offsetX change every call; only the frame change waits for
                	// duration.
                	setPosition(this.x + this.phase, this.y + this.step);
                    this.offsetX += this.speed;
                    if (this.repeatCount == 0) {
                        return;
                    }
                    if (this.elapsed < this.duration) {
                        return;
                    }
                    this.nextFrame();
                    if (this.type == Sprite.TYPE_SEQUENCE) {
                        // Each wrap to 0 uses one repeat. At zero the last entry is shown: with a
                        // four-entry sequence and repeatCount 1, the fourth advance wraps, and the
                        // sprite parks on index 3.
                        if (this.frameIndex == 0 && this.repeatCount > 0) {
                            this.repeatCount--;
                            if (this.repeatCount <= 0) {
                                this.setFrame(this.getSequenceLength() - 1);
                                if (this.looping) {
                                    this.running = false;
                                }
                            }
                        }
                    }
                    this.elapsed = 0;
                }
        }
    }

    public final void updateParticles() {
        if (this.type != Sprite.TYPE_FIRE) {
            // Dims the red and green channels by 4 each per tick, so 0xffe000 becomes 0xfbdc00.
            this.color -= 0x040400;
        }

        for (int j = 0; j < PARTICLE_COUNT; ++j) {
            if (this.particleAlive[j]) {
                if (this.type == Sprite.TYPE_FIRE) {
                    this.particlePositions[j][0] += this.particleVelocities[j][0];
                    this.particlePositions[j][1] += this.particleVelocities[j][1];
                    // Fire velocities shrink by 256 per tick toward zero. Being multiples of 1024,
                    // they reach exactly 0, so 2048 stops after 8 ticks.
                    if (this.particleVelocities[j][0] < 0) {
                        this.particleVelocities[j][0] += 256;
                    } else if (this.particleVelocities[j][0] > 0) {
                        this.particleVelocities[j][0] -= 256;
                    }

                    if (this.particleVelocities[j][1] < 0) {
                        this.particleVelocities[j][1] += 256;
                    } else if (this.particleVelocities[j][1] > 0) {
                        this.particleVelocities[j][1] -= 256;
                    }
                } else {
                    this.particlePositions[j][0] += this.particleVelocities[j][0];
                    this.particlePositions[j][1] += this.particleVelocities[j][1];
                    // Burst particles gain 256 of downward velocity per tick, so they arc
                    // downward.
                    this.particleVelocities[j][1] += 256;
                }
            }
        }
        if (this.elapsed >= this.duration) {
            this.running = false;
        }
    }

    /**
     * Type codes run from 0 to 7 and are stored in the byte field type; each value is distinct.
     */
    private static final byte TYPE_CIRCLE_DARK = 1;
    public final static int TYPE_FIRE = 4;
    public final static int TYPE_WAVE_INK = 6;
    private static final byte TYPE_CIRCLE = 3;
    private static final byte TYPE_SPELL = 7;
    public static final byte TYPE_TEXT = 5;
    public static final int TYPE_SEQUENCE = 0;
    
}
