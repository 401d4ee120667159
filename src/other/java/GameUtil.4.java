/*
 * Static rendering and animation helpers driven from a Canvas: a fixed-point particle system with
 * three emitter slots of 40 particles each, timed full-screen fades, up to four flat highlight
 * rectangles, translucent and gradient fills, two scaled cursors and a camera that eases toward a
 * target. Particles flow from allocateSlot, which copies emitter settings into overlayMap and
 * builds a pool in mapTiles, through updateParticles, which moves live particles and spawns new
 * ones, to drawParticles, which draws them relative to alphaValue and alphaMax. Fades are started
 * by startTransition or startFadeIn, advanced once per frame by updateTransition and painted by
 * drawTransition. All state lives in static fields shared by every method.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameUtil extends Canvas implements Runnable {

    private static AnimatedSprite primarySprite;
    public static FrameSet[] cache = new FrameSet[34];
    private static FrameSet backgroundImage;
    private static FrameSet background;
    private static AnimatedSprite secondarySprite;
    public static Player2 player2;
    public static RectUtil[] actors;
    public static int[] counters = new int[4];
    public static int selectedIndex;
    private static int[] scratch = new int[8];
    public static int frameCounter2;
    static byte[] flagBytes = new byte[64];
    static int frameCounter3 = 0;
    static int selectedIndex2;
    public static int mode;
    public static int cameraY;
    private static short[][] colBounds;
    private static int mapWidth;
    private static int mapHeight;
    public static int lastKey;
    static int offsetY;
    static boolean clipBottom = false;
    public static int flags;
    static int offsetX = 0;
    /**
     * Per-slot emitter settings, 25 ints each; null until the first allocateSlot and again once
     * every slot is freed.
     */
    private static int[][] overlayMap = (int[][]) null;
    /**
     * Per-slot bounding box of live particles in 8.8 fixed point: min x, min y, max x, max y, with
     * y taken as y minus z.
     */
    private static int[][] overlayMapAlt = (int[][]) null;
    /**
     * Per-slot pool of 40 particles of 10 ints; a particle is live while its life entry [6] is
     * zero or more.
     */
    private static int[][][] mapTiles = (int[][][]) null;
    /**
     * Per-slot index of the most recently written particle; it wraps from 39 back to 0, so the
     * oldest particle is overwritten when the pool is full.
     */
    private static int[] colorTable = null;
    /**
     * Per-slot handle returned by insertOrderEntry, kept so removeOrderEntry can take the same
     * entry out.
     */
    private static int[] alphaTable = null;
    /**
     * Scratch pixel buffer for drawTiledFill; it must hold at least 52 * 26 entries.
     */
    private static int[] animFrames;
    /**
     * Transition state: 0 none, 2 fading toward a target alpha, 3 holding a fixed overlay.
     */
    private static int lastPage;
    /**
     * Fade step counter; -1 means no fade is running.
     */
    private static int fadeTimer = -1;
    private static int scoreBase;
    private static int fadeTo;
    private static int fadeDuration;
    /**
     * Current overlay color as ARGB; its top byte is the alpha drawFaded uses.
     */
    private static int fadeColor;
    /**
     * Highlight records of six ints: enabled bit, x, y, width, height, color.
     */
    static int[][] colorRamp;
    /**
     * Per-cursor numerator and denominator for X, then for Y: cursor 0 follows 1/4 of the camera
     * offset, cursor 1 follows 1/16.
     */
    static byte[][] cursorScale = { { 1, 4, 1, 4 }, { 1, 16, 1, 16 } };
    static short[][] cursorPos = new short[2][2];
    /**
     * Shake offsets cycled by the bonus countdown in updateCamera.
     */
    private static final int[] offsets2 = { 0, -2, 2, -3, 3, -3, 3 };
    public static RectUtil focusedEntity;
    private static int drawFlags;
    /**
     * Position the camera anchor is compared against; its change across an updateCamera call is
     * stored back as the scroll velocity.
     */
    private static int savedX;
    private static int savedY;
    /**
     * View position used by drawParticles and by getX and getY for index -1.
     */
    public static int alphaValue;
    public static int alphaMax;
    private static int anchorX2;
    private static int anchorY;
    /**
     * Horizontal scroll velocity in 8.8 fixed point, signed; dragStartY is the vertical
     * counterpart.
     */
    private static int dirtyFlags;
    private static int dragStartY;
    /**
     * Camera limits as min x, min y, max x, max y; the anchor is kept at least 88 and 93 inside
     * them.
     */
    private static int[] clampBounds = { 88, 93, 88, 93 };
    private static int bonus;
    private static byte[] entityFlags;
    static int screenHeight = 279;
    static byte[] blendTable;
    private static int frameIndex = 0;
    static int frameLimit;
    private static int fadeTarget = -1;
    private static int fadeDelta = -1;
    private static boolean dirty2;
    private static int[] channelPans = new int[8];
    static ScaledGraphics screen;
    static ScaledGraphics renderer;
    private static AnimatedSprite infoPanel;
    private static boolean paused;
    private static byte[] itemFlags = new byte[20];

    /**
     * Blends array2 into array in place, channel by channel, and makes every result opaque. A base
     * pixel whose color is 0xFF00FF becomes 0, fully transparent, and is not blended. Below 128 a
     * channel is multiplied, n * m / 127, and from 128 up it is screened, 255 - (255 - n) * (255 -
     * m) / 127; base 100 with blend 64 gives 6400 / 127 = 50, and base 200 with blend 200 gives
     * 255 - 3025 / 127 = 232. array2 must be at least as long as array.
     */
    static final void blendPixels(final int[] array, final int[] array2) {
        for (int i = 0; i < array.length; ++i) {
            if ((array[i] & 0xFFFFFF) == 0xFF00FF) {
                array[i] = 0;
            }
            else {
                final int n = array[i] & 0xFF;
                final int n2 = (array[i] & 0xFF00) >> 8;
                final int n3 = (array[i] & 0xFF0000) >> 16;
                final int n4 = array2[i] & 0xFF;
                final int n5 = (array2[i] & 0xFF00) >> 8;
                final int n6 = (array2[i] & 0xFF0000) >> 16;
                int n7;
                int n8;
                int n9;
                // When all three blend channels are below 128, every channel takes the multiply
                // path; otherwise each base channel picks its own formula.
                if (n4 < 128 && n5 < 128 && n6 < 128) {
                    if (n4 < 128) {
                        n7 = n * n4 / 127;
                    }
                    else {
                        n7 = 255 - (255 - n) * (255 - n4) / 127;
                    }
                    if (n5 < 128) {
                        n8 = n2 * n5 / 127;
                    }
                    else {
                        n8 = 255 - (255 - n2) * (255 - n5) / 127;
                    }
                    if (n6 < 128) {
                        n9 = n3 * n6 / 127;
                    }
                    else {
                        n9 = 255 - (255 - n3) * (255 - n6) / 127;
                    }
                }
                else {
                    if (n < 128) {
                        n7 = n * n4 / 127;
                    }
                    else {
                        n7 = 255 - (255 - n) * (255 - n4) / 127;
                    }
                    if (n2 < 128) {
                        n8 = n2 * n5 / 127;
                    }
                    else {
                        n8 = 255 - (255 - n2) * (255 - n5) / 127;
                    }
                    if (n3 < 128) {
                        n9 = n3 * n6 / 127;
                    }
                    else {
                        n9 = 255 - (255 - n3) * (255 - n6) / 127;
                    }
                }
                array[i] = (0xFF000000 | n9 << 16 | n8 << 8 | n7 << 0);
            }
        }
    }

    // Emitter slots hold 25 settings each; [15] == -1 marks a free slot.
    static final int allocateSlot(final int[] array, final int n) {
        // Copies a 25-int emitter template into the first free of three slots and returns the
        // slot, or -1 when all three are busy; n is handed to insertOrderEntry. The shared tables
        // are built lazily on the first call, with every slot marked free.
        if (GameUtil.overlayMap == null) {
            GameUtil.overlayMap = new int[3][25];
            GameUtil.overlayMapAlt = new int[3][4];
            for (int i = 0; i < 3; ++i) {
                GameUtil.overlayMap[i][15] = -1;
                for (int j = 0; j < 4; ++j) {
                    GameUtil.overlayMapAlt[i][j] = 0;
                }
            }
            GameUtil.mapTiles = new int[3][][];
            GameUtil.colorTable = new int[3];
            for (int k = 0; k < 3; ++k) {
                GameUtil.colorTable[k] = -1;
            }
            GameUtil.alphaTable = new int[3];
        }
        int n2 = -1;
        for (int l = 0; l < 3; ++l) {
            if (GameUtil.overlayMap[l][15] == -1) {
                n2 = l;
                break;
            }
        }
        // No storage is touched when every slot is taken.
        if (n2 == -1) {
            return n2;
        }
        // A fresh pool has every particle's life at -1, so nothing is drawn until updateParticles
        // spawns.
        GameUtil.mapTiles[n2] = new int[40][10];
        for (int n3 = 0; n3 < 40; ++n3) {
            GameUtil.mapTiles[n2][n3][6] = -1;
        }
        final int[] array2 = GameUtil.overlayMap[n2];
        for (int n4 = 0; n4 < 25; ++n4) {
            array2[n4] = array[n4];
        }
        // [24] is the frame counter that paces spawning; stopSlot overwrites it with
        // Integer.MIN_VALUE to stop spawning.
        array2[24] = 1;
        for (int n5 = 0; n5 < 4; ++n5) {
            GameUtil.overlayMapAlt[n2][n5] = 0;
        }
        // Pack the spawn rate: whole particles per frame in the high half, remainder period in the low half.
        final int n6 = array2[23] / 24;
        int n7;
        // [23] arrives as particles per 24 frames. For 30: 1 per frame with remainder 6, giving a
        // period of 24 / 6 = 4, so one extra particle every fourth frame (1.25 per frame). For 42:
        // remainder 18 is over 12, giving -24 / 6 = -4, read by updateParticles as an extra
        // particle on every frame but each fourth (1.75 per frame).
        if ((n7 = array2[23] % 24) != 0) {
            if (n7 > 12) {
                n7 = -24 / (24 - n7);
            }
            else {
                n7 = 24 / n7;
            }
        }
        // The low half keeps only 16 bits; updateParticles recovers its sign through a short cast.
        array2[23] = ((n6 << 16 | (n7 & 0xFFFF)));
        GameUtil.alphaTable[n2] = insertOrderEntry(3, n, n2);
        return n2;
    }

    /**
     * Emits one burst of particles and lets them die out. n, n2 is the center in pixels; n3
     * origins sit on a circle of radius n5 turned by n6 degrees, or at the center when n3 is 1,
     * and n4 particles leave each origin. The template has a zero rate in [23], so the slot never
     * spawns on its own, [20] = 1 selects the infoPanel frames and [22] = -1 skips the under-layer
     * frame; stopSlot(..., true) frees the slot once every particle has expired.
     */
    static final void spawnBurst(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int[] array;
        final int allocateSlot = allocateSlot(array = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 14, -1, 0, 0 }, 8);
        if (allocateSlot == -1) {
            return;
        }
        final int[] xs = new int[n3];
        final int[] ys = new int[n3];
        if (n3 == 1) {
            xs[0] = n << 8;
            ys[0] = n2 << 8;
        }
        else {
            for (int i = 0; i < n3; ++i) {
                // Origins are spaced evenly in degrees; positions carry 8 fraction bits, so n << 8
                // is the center.
                final int n9 = i * 360 / n3 + n6;
                xs[i] = (n << 8) + (cosDegrees(n9) * n5 >> 6);
                ys[i] = (n2 << 8) + (sinDegrees(n9) * n5 >> 6);
            }
        }
        // Directions sweep in 8.8 fixed-point degrees from 46336 >> 8 = 181 in n4 steps of 45824 /
        // n4; with n4 = 4 each step is 11456, giving 181, 225, 270 and 315.
        final int n14 = 45824 / n4;
        int n15 = 46336;
        for (int j = 0; j < n4; ++j) {
            final int angle;
            final int n17 = cosDegrees(angle = n15 >> 8) * 5 >> 6;
            final int n19 = sinDegrees(angle) * 1 >> 6;
            final int n21 = cosDegrees(angle) * 2 / 1 >> 6;
            final int n23 = sinDegrees(angle) * 12 / 1 >> 6;
            // Life is 8 plus nextRandom(4); the random value in n25 lands in the gravity entry
            // [8].
            final int n24 = 8 + nextRandom(4);
            final int n25 = 0 + nextRandom(1);
            for (int k = 0; k < n3; ++k) {
                addParticle(xs[k] + n17, ys[k] + n19, 0, n21, n23, 0, n24, n25, 0, allocateSlot);
            }
            n15 += n14;
        }
        stopSlot(allocateSlot, true);
    }

    /**
     * Removes the order entry of every occupied slot and drops all particle storage, so the next
     * allocateSlot starts from scratch; with nothing allocated it does nothing.
     */
    static final void releaseSlots() {
        if (GameUtil.overlayMap == null) {
            return;
        }
        for (int i = 0; i < 3; ++i) {
            if (GameUtil.overlayMap[i][15] != -1) {
                removeOrderEntry(i, 3, GameUtil.alphaTable[i]);
            }
        }
        GameUtil.colorTable = null;
        GameUtil.mapTiles = (int[][][])null;
        GameUtil.overlayMap = (int[][])null;
        GameUtil.overlayMapAlt = (int[][])null;
        GameUtil.alphaTable = null;
    }

    /**
     * With b true the slot only stops spawning: [24] becomes Integer.MIN_VALUE and updateParticles
     * frees it after its last particle dies. With b false it is freed at once: [15] = -1 marks it
     * free and its order entry is removed.
     */
    static final void stopSlot(final int n, final boolean b) {
        final int[] array = GameUtil.overlayMap[n];
        if (b) {
            array[24] = Integer.MIN_VALUE;
            return;
        }
        array[15] = -1;
        removeOrderEntry(n, 3, GameUtil.alphaTable[n]);
        boolean b2 = false;
        for (int i = 0; i < 3; ++i) {
            if (GameUtil.overlayMap[i][15] != -1) {
                b2 = true;
                break;
            }
        }
        // While another slot is in use the shared tables stay and only this pool is dropped; when
        // none is left everything is released, as in releaseSlots.
        if (b2) {
            GameUtil.mapTiles[n] = (int[][])null;
            return;
        }
        GameUtil.colorTable = null;
        GameUtil.mapTiles = (int[][][])null;
        GameUtil.overlayMap = (int[][])null;
        GameUtil.overlayMapAlt = (int[][])null;
        GameUtil.alphaTable = null;
    }

    /**
     * Moves an emitter origin in whole pixels; updateParticles adds the random offsets and shifts
     * into 8.8 when spawning.
     */
    static final void setSlotPosition(final int n, final int n2, final int n3) {
        final int[] array;
        (array = GameUtil.overlayMap[n])[0] = n2;
        array[1] = n3;
    }

    /**
     * Fills array[0..3] with the slot's particle bounding box in whole pixels; it is rebuilt on
     * every updateParticles pass and holds the inverted extremes shifted by 8 when no particle is
     * live.
     */
    static final void getSlotBounds(final int n, final int[] array) {
        for (int i = 0; i < 4; ++i) {
            array[i] = GameUtil.overlayMapAlt[n][i] >> 8;
        }
    }

    // Particle layout: x, y, z, vx, vy, vz, life, age, gravity, friction.
    private static void addParticle(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10) {
        // The ring index advances before the write, so starting from -1 the first particle lands
        // at 0 and the 41st overwrites the oldest.
        ++GameUtil.colorTable[n10];
        if (GameUtil.colorTable[n10] >= 40) {
            GameUtil.colorTable[n10] = 0;
        }
        final int[] array;
        (array = GameUtil.mapTiles[n10][GameUtil.colorTable[n10]])[0] = n;
        array[1] = n2;
        array[2] = n3;
        array[3] = n4;
        array[4] = n5;
        array[5] = n6;
        array[6] = n7;
        // Age always restarts at 0; the eighth and ninth arguments go to the gravity and friction
        // entries.
        array[7] = 0;
        array[8] = n8;
        array[9] = n9;
    }

    /**
     * Runs one frame: steps every live particle of every slot, frees slots that were stopped and
     * have no live particle left, then lets each spawning emitter add this frame's particles.
     */
    private static void updateParticles() {
        if (GameUtil.mapTiles != null) {
            for (int i = 0; i < 3; ++i) {
                if (GameUtil.mapTiles[i] != null) {
                    int n = 0;
                    final int[] array;
                    final int[] array2 = array = GameUtil.overlayMapAlt[i];
                    final int n2 = 1;
                    final int n3 = Integer.MAX_VALUE;
                    // The box starts inverted so the first live particle sets all four sides.
                    array2[n2] = n3;
                    array[0] = n3;
                    final int n4 = 3;
                    final int n5 = Integer.MIN_VALUE;
                    array[n4] = n5;
                    array[2] = n5;
                    for (int j = 0; j < 40; ++j) {
                        final int[] array3;
                        // Life is decremented after the check, so a particle spawned with life 8
                        // is stepped nine times before it reads -1 and stops.
                        if ((array3 = GameUtil.mapTiles[i][j])[6] >= 0) {
                            ++n;
                            --array3[6];
                            final int[] array4 = array3;
                            final int n6 = 7;
                            ++array4[n6];
                            final int[] array5 = array3;
                            final int n7 = 0;
                            array5[n7] += array3[3];
                            final int[] array6 = array3;
                            final int n8 = 1;
                            array6[n8] += array3[4];
                            final int[] array7 = array3;
                            final int n9 = 2;
                            array7[n9] += array3[5];
                            final int[] array8 = array3;
                            final int n10 = 5;
                            // Gravity is subtracted from vz each step, so a particle launched with
                            // positive vz rises in z and then falls.
                            array8[n10] -= array3[8];
                            // Friction pulls vx toward 0 by [9] per step without crossing it; vx 5
                            // with friction 2 goes 3, 1, 0.
                            if (array3[9] != 0) {
                                if (array3[3] > 0) {
                                    if (array3[9] >= array3[3]) {
                                        array3[3] = 0;
                                    }
                                    else {
                                        final int[] array9 = array3;
                                        final int n11 = 3;
                                        array9[n11] -= array3[9];
                                    }
                                }
                                else if (array3[3] < 0) {
                                    if (-array3[9] <= array3[3]) {
                                        array3[3] = 0;
                                    }
                                    else {
                                        final int[] array10 = array3;
                                        final int n12 = 3;
                                        array10[n12] += array3[9];
                                    }
                                }
                                else {
                                    array3[3] = 0;
                                }
                            }
                            // Bounds use y minus z, the same height-adjusted position
                            // drawParticles draws at.
                            final int n13 = array3[1] - array3[2];
                            if (array[0] > array3[0]) {
                                array[0] = array3[0];
                            }
                            if (array[1] > n13) {
                                array[1] = n13;
                            }
                            if (array[2] < array3[0]) {
                                array[2] = array3[0];
                            }
                            if (array[3] < n13) {
                                array[3] = n13;
                            }
                        }
                    }
                    // stopSlot may release every table, in which case nothing is left to step or
                    // spawn.
                    if (n == 0 && GameUtil.overlayMap[i][24] == Integer.MIN_VALUE) {
                        stopSlot(i, false);
                        if (GameUtil.mapTiles == null) {
                            return;
                        }
                    }
                }
            }
        }
        if (GameUtil.overlayMap == null) {
            return;
        }
        for (int k = 0; k < 3; ++k) {
            final int[] array2;
            if ((array2 = GameUtil.overlayMap[k])[15] != -1 && array2[24] != Integer.MIN_VALUE) {
                // The high half is whole particles per frame and the signed low half the period of
                // one extra particle, as packed by allocateSlot.
                int n14 = (array2[23] >> 16 & 0xFFFF);
                final short n15 = (short)(array2[23] & 0xFFFF);
                if (n15 < 0) {
                    if (array2[24] >= -n15) {
                        array2[24] = 0;
                    }
                    else {
                        ++n14;
                    }
                }
                else if (n15 > 0 && array2[24] >= n15) {
                    ++n14;
                    array2[24] = 0;
                }
                ++array2[24];
                for (int l = 0; l < n14; ++l) {
                    // Each value is a minimum plus nextRandom(max - min + 1) from the template: x
                    // from [3]/[4], y from [5]/[6], z from [7]/[8], velocities from [9] to [14],
                    // life from [15]/[16], gravity from [17]/[18]; friction [19] is fixed. x and y
                    // are shifted into 8.8 after the offset is added to the origin.
                    addParticle(array2[0] + array2[3] + nextRandom(array2[4] - array2[3] + 1) << 8, array2[1] + array2[5] + nextRandom(array2[6] - array2[5] + 1) << 8, array2[2] + array2[7] + nextRandom(array2[8] - array2[7] + 1), array2[9] + nextRandom(array2[10] - array2[9] + 1), array2[11] + nextRandom(array2[12] - array2[11] + 1), array2[13] + nextRandom(array2[14] - array2[13] + 1), array2[15] + nextRandom(array2[16] - array2[15] + 1), array2[17] + nextRandom(array2[18] - array2[17] + 1), array2[19], k);
                }
            }
        }
    }

    /**
     * Draws the live particles of slot n onto screen. [20] picks the frame set, [22], when not -1,
     * a frame drawn under each particle, and [21] the animated frame, looped by age modulo its
     * frame count.
     */
    static final void drawParticles(final int n) {
        if (GameUtil.mapTiles != null && GameUtil.mapTiles[n] != null) {
            final int[] array = GameUtil.overlayMap[n];
            FrameSet frames;
            if (array[20] == 1) {
                frames = GameUtil.infoPanel.frames;
            }
            else {
                frames = getFrameSet(1, 0);
            }
            for (int i = 0; i < 40; ++i) {
                final int[] particle;
                if ((particle = GameUtil.mapTiles[n][i])[6] >= 0) {
                    // A particle at x = 0x6400 (100 px) with alphaValue 120 lands at screen x 100
                    // - (120 - 88) = 68; y is found the same way with 93, then shifted down 10.
                    final int x = (particle[0] >> 8) - (GameUtil.alphaValue - 88) + 0;
                    int y = (particle[1] - particle[2] >> 8) - (GameUtil.alphaMax - 93) + 10;
                    if (GameUtil.clipBottom) {
                        y = adjustY(y);
                    }
                    if (array[22] != -1) {
                        frames.draw(GameUtil.screen.getGraphics(), array[22], x, y, 0, 0, 0);
                    }
                    frames.drawFrame(GameUtil.screen.getGraphics(), array[21], particle[7] % frames.getFrameCount(array[21]), x, y, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Fills the whole buffer with color n, taking alpha from the low byte of n2.
     */
    private static void fillPixels(final int[] array, final int n, final int n2) {
        final int color = n & 0xFFFFFF | (n2 & 0xFF) << 24;
        for (int i = array.length - 1; i >= 0; --i) {
            array[i] = color;
        }
    }

    /**
     * Fills a rectangle with color n5 at alpha n6 through renderer: 255 or more draws a solid
     * rectangle, 0 or less draws nothing, and anything between stamps the translucent animFrames
     * buffer.
     */
    public static final void drawTiledFill(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        GameUtil.renderer.setGraphics(graphics);
        if (n6 >= 255) {
            GameUtil.renderer.setColor(n5);
            GameUtil.renderer.fillRect(n, n2, n3, n4);
            return;
        }
        if (n6 <= 0) {
            return;
        }
        fillPixels(GameUtil.animFrames, n5, n6);
        // Blend the translucent color in 52 x 26 tiles.
        int x = n;
        for (int width = n3; width > 0; width -= 52) {
            int y = n2;
            // The last column and row are cut to what remains; a width of 176 gives columns of 52,
            // 52, 52 and 20.
            for (int height = n4; height > 0; height -= 26) {
                GameUtil.renderer.drawRGB(GameUtil.animFrames, 0, 52, x, y, width < 52 ? width : 52, height < 26 ? height : 26, true);
                y += 26;
            }
            x += 52;
        }
    }

    /**
     * Draws an n3 by n4 area of color n5 with alpha rising down the buffer rows. The buffer is
     * built at twice each size, each row getting alpha (n7 - n6) * row / rows masked to 8 bits;
     * with n4 = 10 and n7 - n6 = 200, buffer row 5 gets 200 * 5 / 20 = 50. drawRGB reads it with
     * scan length n3 over an n3 by n4 area.
     */
    public static final void drawGradient(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        GameUtil.renderer.setGraphics(graphics);
        final int rows = n4 << 1;
        final int cols;
        final int[] pixels = new int[(cols = n3 << 1) * rows];
        final int range = n7 - n6;
        for (int row = 0; row < rows; ++row) {
            final int alpha;
            final int argb = n5 & 0xFFFFFF | ((alpha = (range << 8) * row / rows) >> 8 & 0xFF) << 24;
            for (int col = 0; col < cols; ++col) {
                pixels[row * cols + col] = argb;
            }
        }
        GameUtil.renderer.drawRGB(pixels, 0, cols >> 1, n, n2, cols >> 1, rows >> 1, true);
    }

    static final boolean isActive() {
        if (GameUtil.lastPage != 0) {
            return true;
        }
        return false;
    }

    /**
     * Per-frame step of the transition, setting bit 0x20 of flags each frame it runs. A fade-out
     * is advanced and the state returns to 0 when its timer runs out. A fixed overlay is never
     * advanced here; it lasts until stopFade sets fadeTimer to -1.
     */
    static final void updateTransition() {
        if (GameUtil.lastPage == 0) {
            return;
        }
        if (GameUtil.lastPage == 2) {
            GameUtil.flags |= 0x20;
            stepFadeOut();
            if (!isFadingOut()) {
                GameUtil.lastPage = 0;
            }
        }
        if (GameUtil.lastPage == 3) {
            GameUtil.flags |= 0x20;
            if (!isFadingIn()) {
                GameUtil.lastPage = 0;
            }
        }
    }

    /**
     * Highlights are drawn on every call and before any overlay; the overlay then covers 0, 0,
     * 176, 208 in either transition state.
     */
    static final void drawTransition() {
        drawHighlights();
        if (GameUtil.lastPage == 0) {
            return;
        }
        if (GameUtil.lastPage == 2) {
            drawFaded(0, 0, 176, 208);
        }
        if (GameUtil.lastPage == 3) {
            drawFaded(0, 0, 176, 208);
        }
    }

    /**
     * Starts a fade-out from alpha n to alpha n2 over n3 steps in color n4, keeping only the low 8
     * bits of each alpha. n3 must not be 0, since stepFadeOut divides by it.
     */
    static final void startTransition(final int n, final int n2, final int n3, final int n4) {
        GameUtil.lastPage = 2;
        GameUtil.scoreBase = (n & 0xFF);
        GameUtil.fadeTo = (n2 & 0xFF);
        GameUtil.fadeDuration = n3;
        GameUtil.fadeColor = ((n4 & 0xFFFFFF) | (GameUtil.scoreBase & 0xFF) << 24);
        GameUtil.fadeTimer = 0;
    }

    static final boolean isFadingOut() {
        if (GameUtil.fadeTimer != -1 && GameUtil.lastPage == 2) {
            return true;
        }
        return false;
    }

    /**
     * Shows color n2 at the constant alpha n until stopFade; nothing ramps, unlike
     * startTransition.
     */
    static final void startFadeIn(final int n, final int n2) {
        GameUtil.lastPage = 3;
        GameUtil.fadeColor = ((n2 & 0xFFFFFF) | (n & 0xFF) << 24);
        GameUtil.fadeTimer = 0;
    }

    static final void stopFade() {
        GameUtil.fadeTimer = -1;
    }

    static final boolean isFadingIn() {
        if (GameUtil.fadeTimer != -1 && GameUtil.lastPage == 3) {
            return true;
        }
        return false;
    }

    static final void stepFadeOut() {
        if (!isFadingOut()) {
            return;
        }
        // Alpha moves linearly from scoreBase to fadeTo; from 0 to 255 over 10 steps, step 4 gives
        // 0 - (-255 * 4 / 10) = 102. The timer runs 0 through fadeDuration, so the last step
        // reaches fadeTo before fadeTimer returns to -1.
        final int n = GameUtil.scoreBase - GameUtil.fadeTo;
        final int n2 = GameUtil.scoreBase - n * GameUtil.fadeTimer / GameUtil.fadeDuration;
        GameUtil.fadeColor = ((GameUtil.fadeColor & 0xFFFFFF) | (n2 & 0xFF) << 24);
        ++GameUtil.fadeTimer;
        if (GameUtil.fadeTimer > GameUtil.fadeDuration) {
            GameUtil.fadeTimer = -1;
        }
    }

    static final void drawFaded(final int n, final int n2, final int n3, final int n4) {
        GameUtil.screen.setClipRect(n, n2, n3, n4);
        // The alpha is masked after the signed shift so values above 127 stay positive.
        drawTiledFill(GameUtil.screen.getGraphics(), n, n2, n3, n4, GameUtil.fadeColor & 0xFFFFFF, GameUtil.fadeColor >> 24 & 0xFF);
    }

    /**
     * Stores x, y, width, height and color from array[0..4] in record n and enables it; the four
     * records are allocated on first use, so n must be 0 to 3.
     */
    static final void setHighlight(final int n, final int[] array) {
        if (GameUtil.colorRamp == null) {
            GameUtil.colorRamp = new int[4][6];
        }
        System.arraycopy(array, 0, GameUtil.colorRamp[n], 1, 5);
        GameUtil.colorRamp[n][0] = 1;
    }

    static final void clearHighlights() {
        if (GameUtil.colorRamp == null) {
            return;
        }
        for (int i = 0; i < GameUtil.colorRamp.length; ++i) {
            clearHighlight(i);
        }
    }

    /**
     * Only the enabled bit is cleared; the stored rectangle stays until setHighlight replaces it.
     */
    static final void clearHighlight(final int n) {
        if (GameUtil.colorRamp == null) {
            return;
        }
        GameUtil.colorRamp[n][0] = 0;
    }

    /**
     * Enabled records are filled in index order, so a higher index draws over a lower one.
     */
    static final void drawHighlights() {
        if (GameUtil.colorRamp == null) {
            return;
        }
        for (int i = 0; i < GameUtil.colorRamp.length; ++i) {
            final int[] array;
            if (((array = GameUtil.colorRamp[i])[0] & 0x1) != 0x0) {
                GameUtil.screen.setColor(array[5]);
                GameUtil.screen.fillRect(array[1], array[2], array[3], array[4]);
            }
        }
    }

    /**
     * Derives two scaled cursor positions from the camera offset. Each offset is multiplied by the
     * cursor's numerator, divided by its denominator, raised by 88 or 93 and clamped to the map;
     * for an X offset of 400, cursor 0 gets 400 * 1 / 4 + 88 = 188 and cursor 1 gets 400 / 16 + 88
     * = 113.
     */
    static final void updateCursors() {
        for (int i = 0; i < 2; ++i) {
            int n = getCursorOffsetX();
            int n2 = getCursorOffsetY();
            final byte b = GameUtil.cursorScale[i][0];
            final byte b2 = GameUtil.cursorScale[i][1];
            final byte b3 = GameUtil.cursorScale[i][2];
            final byte b4 = GameUtil.cursorScale[i][3];
            n = n * b / b2;
            n2 = n2 * b3 / b4;
            n += 88;
            n2 += 93;
            final int clampIndex = clampIndex(n, 88, GameUtil.mapWidth - 88);
            final int clampIndex2 = clampIndex(n2, 93, GameUtil.mapHeight - 93);
            GameUtil.cursorPos[i][0] = (short)clampIndex;
            GameUtil.cursorPos[i][1] = (short)clampIndex2;
        }
    }

    /**
     * Index -1 means the main view; 0 and 1 select a cursor set by updateCursors.
     */
    static final int getX(final int n) {
        if (n == -1) {
            return GameUtil.alphaValue;
        }
        return GameUtil.cursorPos[n][0];
    }

    static final int getY(final int n) {
        if (n == -1) {
            return GameUtil.alphaMax;
        }
        return GameUtil.cursorPos[n][1];
    }

    /**
     * The same positions less 88 and 93, the offsets drawParticles also removes.
     */
    static final int getOffsetX(final int n) {
        return getX(n) - 88;
    }

    static final int getOffsetY(final int n) {
        return getY(n) - 93;
    }

    /**
     * Moves the camera one frame toward its anchor. Bit 0x10 of drawFlags freezes it; 0x4 keeps
     * last frame's anchor instead of restarting from savedX, savedY; 0x1 follows focusedEntity and
     * 0x2 takes the X anchor from computeRowOffset. Snap bits added to the local copy of drawFlags
     * last for this frame only; the field keeps its value.
     */
    private static void updateCamera() {
        int drawFlags;
        if (((drawFlags = GameUtil.drawFlags) & 0x10) == 0x0) {
            final int savedX = GameUtil.savedX;
            final int savedY = GameUtil.savedY;
            if ((drawFlags & 0x4) == 0x0) {
                GameUtil.anchorX2 = GameUtil.savedX;
                GameUtil.anchorY = GameUtil.savedY;
            }
            if ((drawFlags & 0x1) != 0x0) {
                followTarget();
            }
            else if ((drawFlags & 0x2) != 0x0) {
                GameUtil.anchorX2 = computeRowOffset();
            }
            // The anchor is clamped inside clampBounds inset by 88 and 93.
            GameUtil.anchorX2 = clampIndex(GameUtil.anchorX2, GameUtil.clampBounds[0] + 88, GameUtil.clampBounds[2] - 88);
            GameUtil.anchorY = clampIndex(GameUtil.anchorY, GameUtil.clampBounds[1] + 93, GameUtil.clampBounds[3] - 93);
            int dirtyFlags = 0;
            int dirtyFlags2 = 0;
            if (GameUtil.anchorX2 != GameUtil.savedX || GameUtil.anchorY != GameUtil.savedY) {
                // Set when the target moved against the current horizontal scroll direction.
                final int n = ((GameUtil.anchorX2 < GameUtil.savedX && GameUtil.dirtyFlags > 0) || (GameUtil.anchorX2 > GameUtil.savedX && GameUtil.dirtyFlags < 0) ? 1 : 0);
                // Bit 0x800000 cancels both velocities when the target reverses against the
                // current horizontal scroll.
                if ((drawFlags & 0x800000) != 0x0 && n != 0) {
                    final int dirtyFlags3 = 0;
                    GameUtil.dirtyFlags = dirtyFlags3;
                    GameUtil.dragStartY = dirtyFlags3;
                }
                // Bit 0x100000 eases X: velocity grows by 128, half a pixel in 8.8, per frame,
                // capped by the remaining distance and by 4096 (16 px); a 10 px move (2560) from
                // rest gives 128. With 0x1000000 set, a distance within the cap switches to an
                // exact snap.
                if ((drawFlags & 0x100000) != 0x0) {
                    final int n3 = GameUtil.anchorX2 - GameUtil.savedX << 8;
                    int max = 0;
                    if (n3 < 0) {
                        max = Math.max(-4096, n3);
                        GameUtil.dirtyFlags = clampIndex(GameUtil.dirtyFlags - 128, max, 0);
                    }
                    else if (n3 > 0) {
                        max = Math.min(4096, n3);
                        GameUtil.dirtyFlags = clampIndex(GameUtil.dirtyFlags + 128, 0, max);
                    }
                    dirtyFlags = GameUtil.dirtyFlags;
                    if ((drawFlags & 0x1000000) != 0x0 && max == n3) {
                        drawFlags |= 0x20000;
                    }
                }
                // Y uses the same easing under bit 0x200000.
                if ((drawFlags & 0x200000) != 0x0) {
                    final int n4 = GameUtil.anchorY - GameUtil.savedY << 8;
                    int max2 = 0;
                    if (n4 < 0) {
                        max2 = Math.max(-4096, n4);
                        GameUtil.dragStartY = clampIndex(GameUtil.dragStartY - 128, max2, 0);
                    }
                    else if (n4 > 0) {
                        max2 = Math.min(4096, n4);
                        GameUtil.dragStartY = clampIndex(GameUtil.dragStartY + 128, 0, max2);
                    }
                    dirtyFlags2 = GameUtil.dragStartY;
                    if ((drawFlags & 0x1000000) != 0x0 && max2 == n4) {
                        drawFlags |= 0x40000;
                    }
                }
                // Bit 0x10000 jumps the whole distance on both axes; 0x20000 and 0x40000 do so per
                // axis.
                if ((drawFlags & 0x10000) != 0x0) {
                    dirtyFlags = GameUtil.anchorX2 - GameUtil.savedX << 8;
                    dirtyFlags2 = GameUtil.anchorY - GameUtil.savedY << 8;
                }
                else if ((drawFlags & 0x20000) != 0x0 || (drawFlags & 0x40000) != 0x0) {
                    if ((drawFlags & 0x20000) != 0x0) {
                        dirtyFlags = (GameUtil.anchorX2 - GameUtil.savedX << 8) * 256 >> 8;
                    }
                    if ((drawFlags & 0x40000) != 0x0) {
                        dirtyFlags2 = (GameUtil.anchorY - GameUtil.savedY << 8) * 256 >> 8;
                    }
                }
                // Bit 0x400000 keeps the current velocity on a reversal instead of easing,
                // dropping it to 0 below one pixel.
                if ((drawFlags & 0x400000) != 0x0 && n != 0) {
                    GameUtil.dirtyFlags = GameUtil.dirtyFlags * 256 >> 8;
                    if (GameUtil.dirtyFlags > -256 && GameUtil.dirtyFlags < 256) {
                        GameUtil.dirtyFlags = 0;
                    }
                    dirtyFlags = GameUtil.dirtyFlags;
                }
                // Bit 0x80000 stops horizontal movement while focusedEntity.motion[2] is 0.
                if ((drawFlags & 0x80000) != 0x0 && Math.abs(GameUtil.focusedEntity.motion[2]) <= 0) {
                    dirtyFlags = 0;
                }
                // Velocities are in 8.8, so only their whole-pixel part reaches moveCursorBy.
                moveCursorBy(dirtyFlags >> 8, dirtyFlags2 >> 8);
            }
            // Velocities keep the requested speed when the whole move was made, and are otherwise
            // reset to how far savedX and savedY actually changed in this call, in 8.8.
            GameUtil.dirtyFlags = (GameUtil.savedX - savedX == dirtyFlags >> 8) ? dirtyFlags : (GameUtil.savedX - savedX << 8);
            GameUtil.dragStartY = (GameUtil.savedY - savedY == dirtyFlags2 >> 8) ? dirtyFlags2 : (GameUtil.savedY - savedY << 8);
        }
        // Screen shake: each frame the countdown picks the next offset from offsets2 for both
        // axes; with bonus 3 the offsets are 2, -2, then 0.
        if (GameUtil.bonus > 0) {
            --GameUtil.bonus;
            final int n5;
            setTarget(n5 = GameUtil.offsets2[GameUtil.bonus % GameUtil.offsets2.length], n5);
        }
    }

    /**
     * Places the anchor toward focusedEntity according to its distance from the view center. X
     * distance is capped at 126 and scaled by 104 / 126; Y distance is capped at 96 each way, less
     * 24, and scaled by 104 / 192, all in 8.8. An entity 63 px off center gives 16128 * 104 / 126
     * >> 8 = 52 px toward it; one whose posY is 40 below the center value gives 4096 * 104 / 192
     * >> 8 = 8, so anchorY is the center minus 8.
     */
    private static void followTarget() {
        final int viewCenterX = getViewCenterX();
        final int n = getViewCenterY();
        final int abs;
        final int n2 = clampIndex(abs = Math.abs(viewCenterX - GameUtil.focusedEntity.posX), 0, 126);
        int n3;
        if ((n3 = n - GameUtil.focusedEntity.posY) > 0) {
            n3 = clampIndex(n3, 0, 96);
        }
        else {
            n3 = clampIndex(n3, -96, 0);
        }
        final int n4 = n2 - 0 << 8;
        final int n5 = n3 - 24 << 8;
        final int n6 = n4 * 104 / 126;
        final int n7 = n5 * 104 / 192;
        int n8 = n6 >> 8;
        final int n9 = n7 >> 8;
        if (GameUtil.focusedEntity.posX < viewCenterX) {
            n8 = -n8;
        }
        final int n10 = -n9;
        GameUtil.anchorX2 = viewCenterX + n8;
        GameUtil.anchorY = n + n10;
    }
}
