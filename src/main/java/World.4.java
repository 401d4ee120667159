/*
 * Runs a screen state machine and a queued loading pipeline, with all state kept in static fields.
 * Setup methods such as setupSequence, buildLevelSequence and ensureSessionStarted add numbered
 * actions to a queue through queueAction. Screen 9, via handleEvent, then runs one queued action
 * per tick and paints a progress bar or banner between ticks. Screen changes go through
 * dispatchEvent, which routes a (screen id, event code) pair to a handler. pushState, popState,
 * popToState and setState2 keep a stack of up to eight screens and always send event 3 to a screen
 * being left and event 2 to a screen being entered.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class World extends Canvas implements Runnable {
    static GloftPOPC          midlet;
    private static FrameTable []sprites;

    private static AnimatedSprite       bannerBackdrop;
    public static FrameTable[]          animations = new FrameTable[28];
    private static FrameTable           background2;
    private static FrameTable           activeLayer;
    private static FrameTable           iconImage;
    private static AnimatedSprite       backdrop;
    private static AnimatedSprite       helpMenu;
    public static Guard                     player2;
    public static Actor[]                  actors;

    /**
     * Parallel queue arrays: entry i holds an action code and its int argument. actionCount is the
     * next free slot and actionIndex is the entry to run next. At most 64 entries can be queued
     * before handleEvent(3) sets actionCount back to zero.
     */
    static byte[]                     actionTypes        = new byte[64];
    static int[]                      actionArgs         = new int[64];
    static byte                       actionCount;
    static byte                       actionIndex;
    /**
     * Bit set read by handleEvent and drawScreen. Bits 1, 2 and 4 pick the background, 8 skips the
     * first immediate draw, 0x10 adds the banner and the key wait on the last action, 0x20 draws
     * the currentSong text, and 0x40 draws the progress bar. For example, 116 is 0x40 | 0x20 |
     * 0x10 | 4 and 72 is 0x40 | 8.
     */
    static byte                       controlFlags;
    static boolean                    hintsEnabled;
    static int                        elapsedTicks = 0;
    static int                        frameCounter;
    public static int                 currentLevel;
    private static int                levelKind;
    public static    int       difficulty2;
    public static    int       score;
    private static int       lastKey2 = 0;
    private static Image       background;
    private static Graphics    backBuffer;
    private static boolean loaded;
    private static int       lastSelection;
    private static int       layoutY;
    private static int       layoutWidth;
    private static int       layoutHeight;
    private static int       cursorX2;
    private static int       mapWidth;
    private static int       mapHeight;
    private static int       bounceY;
    public static      int           columns;
    private static FrameTable[] levelSprites;
    private static int       bonusCount2;
    public static   int       highlightIndex;
    private static int        selection;
    private static AnimatedSprite  layerA;

    static int                        frameTick          = 0;
    static int mapOffsetY = 0;
    static int               bufferWidth = 128;
    static int  cursorRow  = 0;
    static int           cursorCol          = 0;
    static int     hudFlags           = 0;
    public static int[] scoreTable;
    public static int keyState;
    public static  int       entityHead;
    public static int gameTime;
    private static int busyFlag;
    public   static  int cameraX;
    public static int        cameraY;
    private static int  dragStartY;
    static short[]           paletteColors;
    private static int focusSlot = 0;
    private static short[] mapTiles;
    private static short[]           codeTableA;
    private static byte[]                objectFlags;
    private static short[]                  codeTableB;
    private static long[]               delayQueue;
    private static byte[]                actorSlotIndex;
    public static int            counter            = 0;
    public static int       bonus              = 0;
    static int                    cellWidth          = 480;
    static int                       cellHeight         = 432;
    private static short[]              animFrames;
    static int[]                        menuValues;
    static boolean                    hasKeyState;
    static long                       startTime;
    private static int                introTicks         = 0;
    /**
     * On the loading screen this holds repaint requests. Bit 1 repaints the background, bit 2
     * clears the progress strip, and bit 4 draws the history once. Event 5 sets all three bits
     * (7).
     */
    static int bonusCount;
    static int                    currentSong        = -1;
    /**
     * frameCount counts the ticks spent on the current action, and delay is how many ticks that
     * action needs before actionIndex moves on.
     */
    static int                    frameCount;
    static int                   delay;
    static boolean                    paused;
    public static boolean             paused2            = false;
    private static int pendingActor       = -1;
    private static   int                optionMask         = -1;

    private static byte[]           scriptBytes;
    public static int lastKey           = -1;
    /**
     * Screen stack arrays, indexed by lastSelected, which is -1 when the stack is empty. Each
     * level saves the screen id, lastSelection2 and cursorIndex that were active before a push, so
     * nesting is limited to eight levels.
     */
    private static int[]lineIds            = new int[8];
    private static int[]slotKinds          = new int[8];
    private static    int[]angleScratch      = new int[8];
    private static   int lastSelected      = -1;
    /**
     * Id of the screen that receives dispatched events. A negative value means there is no screen,
     * so setState2 sends no leave event.
     */
    static int currentScreen     = -1;
    static int screenTimer;
    static Graphics             screenGraphics;
    private static int  pointerDownX;
    public static  boolean     introDone          = false;
    private static  int                iconX;
    private static  int                iconY;
    private static    int       iconAnchor;
    private static int                iconH;
    private static   int          buttonHeld;
    static boolean                    hasHighlights      = false;
    private static    int         boxX;
    private static   int                boxY;
    private static  int                boxW;
    private static short[]          scratchShorts;
    private static int lastSelection2   = -1;
    private static   int       cursorIndex;
    private static  int               normalColor;
    private static   short[] frequencyTable = new short[20];
    private static   AnimatedSprite          activeMenu;
    private static  boolean            needsRedraw;
    static boolean                    muted              = false;
    private static int pageCount;
    static int introStep;

    public       static   int activeLevel       = -1;
    public       static   boolean forceRedraw        = false;
    public static int pendingKey        = -1;
    public static   boolean           fadeRequested      = false;
    public static int     activeScriptIndex  = -1;
    private static   InputStream      resourceStream;
    private static  byte[]          buffer             = new byte[256];
    private static    int                randomSeed;
    static int comboDone;
    static int frameCount2;
    public static int    activeSongId = -1;
    static int lastTrack       = -1;
    static int     currentSoundIndex  = -1;
    static int currentEntryIndex = -1;
    static final short[] costTable = {312, 91, 13, 442};
     static final int[] blockOffsets = {0, 2, 3};
    static final short[] durationTable;
    static   short[]                  randomTable;
    /**
     * Read four ints per level: entry 0, if non-negative, redirects enterLevel to level 8 with
     * that option mask, and entry 1 is the song chunk id.
     */
    static final int[] levelParams2;
    static final int[] levelDefaults;

    /**
     * Appends to the end of the queue. Actions run in the order they are queued, so later setup
     * steps may rely on earlier ones having run.
     */
    static final void queueAction(int action, int arg) {
        actionTypes[actionCount] = (byte) action;
        actionArgs[actionCount] = arg;
        actionCount++;
    }

    /**
     * The last entry is index actionCount - 1, so this becomes true once actionIndex reaches it.
     */
    static final boolean isLastQueuedAction() {

        if ((controlFlags & 0x10) != 0 && ((actionIndex + 1) == actionCount)) {
            return true;
        }
        return false;
    }

    /**
     * With delay 1, actionIndex advances on every call. Action 18 raises delay to the level count,
     * so it runs once per level with frameCount as the level index. For example, with a count of 3
     * it runs at frameCount 0, 1 and 2, and only then does the index advance.
     */
    static final void advanceStep() {
        frameCount++;

        if (frameCount >= delay) {
            actionIndex++;
            frameCount = 0;
            delay = 1;
        }
    }

    // Loading screen: 0 runs the next queued action, 1 paints, 2 starts, 3 ends, 5 requests a full redraw
    static final void handleEvent(int event) {
        if (event == 0) {
            // paused is set by event 1 and cleared by event 2, so no action runs until the loading
            // screen has been painted at least once after starting.
            if (!paused) {
                return;
            }

            // Collects garbage once, at the start of each run through the queue.
            if (actionIndex == 0) {
                System.gc();
            }

            if (bannerBackdrop != null) {
                bannerBackdrop.update();
            }

            byte action = actionTypes[actionIndex];
            int arg = actionArgs[actionIndex];

            // The last queued action waits for a key press
            if (isLastQueuedAction() && !isKeyPressed(327712)) {
                return;
            }

            // Any exception from an action is swallowed. advanceStep still runs afterwards, so a
            // failing action is skipped rather than retried.
            try {
                switch (action) {
                    case 0:
                        // Allocates the 272 by 320 offscreen buffer and a 17 by 20 visited grid.
                        createOffscreenBuffer(272, 320);
                        allocateVisited(17, 20);
                        break;

                    case 1:
                        openLevelFile(arg);
                        break;

                    case 2:
                        sprites[0].build();
                        sprites[0].setLayout(0, 0, -1, -1);
                        break;

                    case 3: {
                        int first = 0;
                        int second = 0;
                        break;
                    }

                    case 4:
                        loadFirstLayer();
                        break;

                    case 6:
                        // Seeds the random generator from the low 32 bits of startTime.
                        randomSeed = ((int) startTime);

                        initActors();
                        initSlots();
                        initUnitPool();

                        String flag = "1";
                        if (((String) flag).compareTo("0") == 0) {
                            elapsedTicks = 1;
                        }
                        break;

                    case 8:
                        loadLevelTable(currentLevel);
                        break;

                    case 9:
                        resetCamera();
                        clearAllOverlays();

                        // Resets the player, aims the focus at it and marks the level as loaded,
                        // then starts the first layer's sequence groups 0 to 4.
                        player2.reset();
                        player2.clearStatus();
                        setFocusTarget(player2);
                        setSoftKeys(-1, -1);
                        resetGame(false);
                        loaded = true;
                        loadSettings2();

                        FrameTable layer;

                        layer = getLayerAt(0, 0x11);

                        layer.drawSequenceGroups(0, 4);
                        break;

                    case 10:
                        buildObjectRects();
                        break;

                    case 11:
                        // scriptBytes is held only while parseScriptBytes reads it and is released
                        // right after.
                        scriptBytes = loadSampleBytes(0);
                        parseScriptBytes();
                        scriptBytes = null;
                        break;

                    case 12:
                        byte[] scripts = null;
                        loadScripts(scripts = loadSampleBytes(1));
                        break;

                    case 13:
                        Guard.preload(7);
                        break;

                    case 14:
                        // Only arguments carrying bit 1024 or bit 512 reach loadSounds unchanged.
                        // Any other argument is replaced by 32.
                        if (((arg & 1024) != 0) || ((arg & 512) != 0)) {
                            loadSounds(arg);
                        } else {
                            loadSounds(32);
                        }
                        break;

                    case 15:
                        // Resources are released, reloaded by flag, and the flags cleared before
                        // the player is spawned. The spawn uses the tile at mapTiles[counter], and
                        // the result is cast to Guard.
                        releaseUnused();
                        loadFlaggedResources();
                        clearResourceFlags();

                        player2 = (Guard) spawnActor(mapTiles[counter], bonus, counter, true);
                        byte index = actorSlotIndex[player2.layer];

                        // The actor found through the player's layer gets a slot for its frame and
                        // layer, and the returned slot is stored as its sound.
                        actors[index].sound = insertSlot(1, actors[index].frame, actors[index].layer);

                        break;

                    case 16:
                        // Uses menu level 0 when the screen stack is non-empty and 1 when it is
                        // empty. activeMenu is built only once and then reused.
                        initMenus((lastSelected != -1) ? 0 : 1);

                        if (activeMenu == null) {
                            activeMenu = new AnimatedSprite();
                            activeMenu.animData = getLayerAt(1, 0x11);
                            activeMenu.setSequence(0);
                        }

                        break;

                    case 17:
                        loadLevels(2, getLastEntry());
                        break;

                    case 18:
                        int count = getLevelCount();
                        int levelIndex;

                        // Holds this action for count ticks, so each level is visited once (see
                        // advanceStep).
                        delay = count;

                        // Sized count + 1 on first use and kept afterwards, so a later call with a
                        // larger count reuses the smaller array.
                        if (levelSprites == null) {
                            levelSprites = new FrameTable[count + 1];
                        }

                        levelIndex = frameCount;

                        int spriteId = World.getLevelValue(levelIndex, 2);
                        int spriteFlags = World.getLevelValue(levelIndex, 4);

                        // Skips levels whose sprite is already loaded or whose sprite id is -1.
                        if ((levelSprites[levelIndex] == null) && (spriteId != -1)) {
                            loadLevelSprite(spriteId, levelIndex, spriteFlags);
                        }
                        break;

                    case 19:
                        loadRecordStore();

                        difficulty2 = getLastLevel();
                        break;

                    case 21:
                        stopPlayer(-1);
                        // Clearing lastTrack before playSound means the next track request is not
                        // treated as a repeat of the previous one.
                        lastTrack = -1;

                        playSound(14);
                        break;

                    case 22:
                        popState();
                        break;

                    case 23:
                        initSampleCount(20);
                        break;

                    case 24:
                        loadAllLevelTables();
                        break;

                    case 25:
                        // Switching screens is queued as an action, so it takes place only after
                        // every earlier action has run.
                        setState2(arg);
                        break;

                    case 26:
                        closeStream();
                        break;

                    // Codes with no case, such as 5 and 7, do nothing but still use one tick and
                    // one progress step.
                    default:
                        break;
                }
            } catch (Exception e) {
            }

            advanceStep();

            // Once the last entry is reached with bit 0x10 set, bits 1 and 2 are requested so the
            // next paint redraws the background and clears the strip for the banner.
            if (isLastQueuedAction()) {
                bonusCount = 3;
            }

        } else {
            if (event == 1) {
                paused = true;

                // Bit 4 draws the history once and is cleared straight away.
                if ((bonusCount & 4) != 0) {
                    drawHistory(false);
                    bonusCount &= ~4;
                }

                // On screen 6, a full repaint request (3) also paints the border over the whole
                // 240 by 320 area.
                if (getState() == 6 && bonusCount == 3) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    paintBorder(screenGraphics, 0, 0);

                    bonusCount = 0;
                }

                drawScreen(screenGraphics);

                // Requests are cleared after each paint, so each request is honoured exactly once.
                bonusCount = 0;
            } else if (event == 2) {
                // Starting resets the queue cursor and sets delay to one tick. A song is chosen at
                // random from randomTable only if none was set beforehand.
                paused = false;
                actionIndex = 0;
                frameCount = 0;
                delay = 1;
                if (currentSong == -1) {
                    currentSong = World.randomTable[randomInt(World.randomTable.length)];
                }

                if ((controlFlags & 0x10) != 0) {
                    bannerBackdrop = new AnimatedSprite();
                    // The banner is drawn at x 120, y 306 on the first font sheet over the
                    // background image. isLastQueuedAction later picks it in place of the progress
                    // bar.
                    bannerBackdrop.attach(sprites[0], 0x2, 0x2000, 120, 306, 0x3, 0, 7);
                    bannerBackdrop.setImage(background, 0, 0);
                }

                bonusCount = 3;
                // Without bit 8, one frame is drawn at once into backBuffer as screen 6, with the
                // banner and progress bar bits masked out.
                if ((controlFlags & 8) == 0) {
                    if (getState() != 4) {
                        backBuffer.setColor(0);
                        backBuffer.setClip(0, 0, 0x110, 0x140);
                        backBuffer.fillRect(0, 0, 0x110, 0x140);
                    }
                    byte savedFlags = controlFlags;
                    controlFlags &= ~0x50;
                    setState(6);
                    drawScreen(backBuffer);
                    // After this line only bits 0x10 and 0x40 of the saved flags remain, so the
                    // background bits 1, 2, 4, 8 and 0x20 are cleared from then on.
                    controlFlags = savedFlags;
                    controlFlags &= 0x50;
                    backBuffer.setClip(0, 0, 0x110, 0x140);
                    return;
                }
            } else if (event == 3) {
                // Ending discards the queue and the chosen song, so the next start needs both set
                // again.
                actionCount = 0;
                currentSong = -1;

                bonusCount = 0;
                if ((controlFlags & 0x10) != 0) {
                    bannerBackdrop = null;
                }
            } else if (event == 5) {
                bonusCount = 7;
            }
        }
    }

    static final void drawScreen(Graphics graphics) {
        // 0xf0 by 0x140 is the full 240 by 320 screen.
        graphics.setClip(0, 0, 0xf0, 0x140);

        if (muted) {
            // Always draws into screenGraphics, not the graphics argument. It clears 240 by 292
            // pixels and centres chunk 4108 on x 120 at y 280. Clearing muted means this happens
            // once per request.
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 0xf0, 0x124);
            screenGraphics.fillRect(0, 0, 0xf0, 0x124);

            byte[] bytes = getChunk(4108);
            int halfWidth = sprites[0].getTextWidth(bytes) >> 1;

            sprites[0].drawText(screenGraphics, bytes, 120 - halfWidth, 280, 4);
            muted = false;
        }

        // Background choice: bit 1 wins over bit 2, and bit 2 wins over bit 4. Each is drawn only
        // when repaint bit 1 is set.
        if ((controlFlags & 1) != 0) {
            if ((bonusCount & 1) != 0) {
                graphics.setColor(0);
                graphics.setClip(0, 0, 0xf0, 0x124);
                graphics.fillRect(0, 0, 0xf0, 0x124);
            }
        } else if ((controlFlags & 2) != 0) {
            if ((bonusCount & 1) != 0) {
                fillGradientRect(graphics, 0, 0, 0xf0, 320, 0xff000000, 0xff000000, false, false);
            }
        } else if ((controlFlags & 4) != 0) {
            if ((bonusCount & 1) != 0) {
                paintFrame(graphics);

                if ((controlFlags & 0x20) != 0) {
                    byte[] text = World.getChunk(World.currentSong);

                    int textWidth;
                    // The box height is lines × 14 + 16, for text wrapped at 192 pixels. For
                    // example, 3 lines give 58, rectY = 160 − 29 = 131, and the box is drawn at y
                    // 141.
                    int rectHeight = (textWidth = sprites[0].countLines(text, 0, (sprites[0].textLength(text)) - 1, 0xc0, FrameTable.wrapOffsets))
                            * 14 + 9 + 7;
                    int rectY = 160 - (rectHeight >> 1);

                    drawFramedRect(graphics, 0, rectY + 10, 0xf0, rectHeight, 0, 0x00A8A8FF, true);
                }
            }
        }

        graphics.setClip(0, 0, 0xf0, 0x140);

        if ((controlFlags & 0x20) != 0 && (bonusCount & 1) != 0) {
            sprites[0].setPalette(0);
            sprites[0].drawWrappedText(graphics, World.getChunk(currentSong), 120, 170, 4099, 0xc0, 0, -1);
        }

        boolean clearPrevious;
        clearPrevious = (bonusCount & 2) != 0;

        // Clears the 28-pixel strip from y 292 to the bottom edge, where the progress bar or
        // banner goes.
        if (clearPrevious) {
            graphics.setColor(0);
            graphics.setClip(0, 292, 0xf0, 0x1c);
            graphics.fillRect(0, 292, 0xf0, 0x1c);
        }

        if (isLastQueuedAction()) {
            bannerBackdrop.render(false);
        } else if ((controlFlags & 0x40) != 0) {
            // The bar sits at x 60, y 312 and is 120 by 3. Its maximum is the last entry index, so
            // it is full when actionIndex reaches it.
            drawProgressBar(graphics, 0x3c, 312, 0x78, 0x03, actionCount - 1, actionIndex, 0x00ff0000, 0x00ffffff);
        }
    }

    static final void initMenus(int level) {
        paused2 = true;
        forceRedraw = false;
        fadeRequested = false;
        activeLayer = background2 = loadLayer(2, true, false, level);
        activeLayer.setPalette(level);
        forceRedraw = false;
        fadeRequested = false;
        iconImage = loadLayer(3, true, false, 0);
        paused2 = false;

        if (backdrop == null && GameCanvas.isSupported(midlet)) {
            backdrop = new AnimatedSprite();
            backdrop.animData = loadLayer(4, true, false, 0);
            backdrop.setSequence(0);
            backdrop.setPosition(0, 0);
            backdrop.addFillLayer(0, -1, -1, -1, -1);
        }

        if (helpMenu == null && GameCanvas.isSupported(midlet)) {
            helpMenu = new AnimatedSprite();
            helpMenu.animData = loadLayer(4, true, false, 0);
            helpMenu.setSequence(0);
            helpMenu.setPosition(0, 0);
            helpMenu.addFillLayer(0, -1, -1, -1, -1);
        }
    }

    // True during the first half of each blink period
    static final boolean shouldBlink(int period) {
        if (screenTimer % (period << 1) < period) {
            return true;
        }
        return false;
    }

    static final boolean drawSpriteAnimated(Graphics graphics, int period, int x, int y, int anchor, int textId, int fontIndex, int palette) {
        if (shouldBlink(period)) {
            sprites[fontIndex].setPalette(palette);
            sprites[fontIndex].drawText(graphics, World.getChunk(textId), x, y, anchor);
            return true;
        }
        return false;
    }

    /**
     * value is clamped to 0..max. max must not be zero because it is a divisor.
     */
    static final void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int max, int value, int colorStart, int colorEnd) {
        if (value > max) {
            value = max;
        } else if (value < 0) {
            value = 0;
        }

        int barWidth;
        // 8-bit fixed point keeps the fraction until the final shift. For example, width 120, max
        // 9 and value 4 give 30720 / 9 = 3413, then × 4 = 13652, then >> 8 = 53.
        int filledWidth = (barWidth = (width << 8) / max * value) >> 8;

        graphics.setClip(x, y, width + 2, height + 2);

        graphics.setColor(colorStart);
        graphics.fillRoundRect(x + 1, y, filledWidth, height, 2, 2);

        graphics.setColor(colorEnd);
        graphics.drawRoundRect(x, y, width, height, 2, 2);
    }

    // Blend two colour values by level / max
    static final int blendColor(int color0, int color1, int level, int max) {
        // Each channel is interpolated with 12 fractional bits. Level 0 gives color0 and level
        // equal to max gives color1. For example, red from 0 to 255 at level 1 of 2 gives 1044480
        // / 2 = 522240, then >> 12 = 127. Only the low 24 bits are built, so any alpha in the
        // inputs is lost.
        if (color0 == color1) {
            return color0;
        }
        int blended;
        int r0 = color0 >> 16 & 0xff;
        int g0 = color0 >> 8 & 0xff;
        int b0 = color0 & 0xff;

        int r1 = color1 >> 16 & 0xff;
        int g1 = color1 >> 8 & 0xff;
        int b1 = color1 & 0xff;

        blended = ((r1 - r0) << 12) * level / max >> 12;
        blended = (r0 + blended) << 8;
        blended = blended | (((g1 - g0) << 12) * level / max >> 12) + g0;
        blended = (blended << 8) | (((b1 - b0) << 12) * level / max >> 12) + b0;

        return blended;
    }

    static final void setupLevelHud() {

        // lastKey 0 or 8 marks flags 0 and 2. Values of 3 or more other than 7 mark 0 and 1.
        // Values 1, 2 and 7 mark only 0.
        if (lastKey != 0 && lastKey != 8) {
            if (lastKey >= 3 && lastKey != 7) {
                if (lastKey > 0) {
                    markResourceFlag(1179648, 0);
                    markResourceFlag(1179648, 1);
                }
            } else {
                markResourceFlag(1179648, 0);
            }
        } else {
            markResourceFlag(1179648, 0);
            markResourceFlag(1179648, 2);
        }

        // lastKey 2, 3, 4, 7 and 8 take resources 14 and 15. Values 0, 1, 5 and 6 take 7 and 11.
        // Any other value takes neither pair.
        if (lastKey == 2 || lastKey == 3 || lastKey == 4 || lastKey == 7 || lastKey == 8) {
            loadLevel(14);
            loadLevel(15);
        } else if (lastKey == 0 || lastKey == 1 || lastKey == 5 || lastKey == 6) {
            loadLevel(7);
            loadLevel(11);
        }

        loadLevel(1114112);
        loadLevel(1114113);
        loadLevel(3);
        markResourceFlag(0, elapsedTicks);
        markResourceFlag(4, 0);
        markResourceFlag(4, 1);
        loadLevel(1);
        loadLevel(2);
    }

    static final void setupExtras() {
        loadLevel(9);
        // Extra resources 23 and 22, plus flag 1 of group 16, are requested only when difficulty2
        // is 1.
        if (difficulty2 == 1) {
            loadLevel(23);
            loadLevel(22);
            markResourceFlag(16, 1);
        }

        loadLevel(13);

        loadLevel(8);
    }

    static final void startTitleSequence() {
        // Pops while findPreviousState reports a screen beneath the current one, which unwinds the
        // stack toward its bottom.
        while (findPreviousState(currentScreen) != -1) {
            popState();
        }

        controlFlags = 72;

        // When menus still need loading, the music and a switch to screen 6 are queued, and
        // loading screen 9 runs them. Otherwise screen 6 is entered at once.
        if (ensureSessionStarted()) {
            queueAction(21, -1);
            queueAction(25, 6);
            setState2(9);
        } else {
            setState2(6);
        }
    }

    static final boolean ensureSessionStarted() {
        // A null background2 means the menu layers are not loaded. enterLevel clears it, so the
        // next return to the menus queues this loading again.
        if (background2 == null) {
            queueAction(1, 3);
            queueAction(16, -1);
            queueAction(26, -1);
            queueAction(14, 512);
            return true;
        }

        return false;
    }

    static final void setupSequence() {
        setupLevelHud();
        controlFlags = 72;

        // Order matters: sounds and buffers come before the spawn (15), and the final action 22
        // pops the loading screen once everything has run.
        queueAction(23, -1);
        queueAction(14, 1024);
        queueAction(0, -1);
        queueAction(15, -1);
        queueAction(7, -1);
        queueAction(6, -1);
        queueAction(1, 2);
        queueAction(13, -1);
        queueAction(26, -1);
        ensureSessionStarted();
        queueAction(22, -1);
    }

    static final void setupPauseSequence() {

        // Flag 8 alone means no background, banner, progress bar or first immediate draw while
        // these actions run. The sequence ends by switching to screen 2.
        controlFlags = 8;

        queueAction(24, -1);
        queueAction(4, -1);
        loadLevel(1114112);
        loadLevel(1114113);
        queueAction(15, -1);
        queueAction(19, -1);
        queueAction(25, 2);
    }

    static final void buildLevelSequence(int levelIndex, boolean keepState) {
        setupLevelHud();
        setupExtras();
        // 116 turns on the framed background, the song text, the banner with a final key wait, and
        // the progress bar.
        controlFlags = 116;

        // Level files are numbered from 6, so level 2 opens file 8.
        queueAction(1, 6 + levelIndex);

        queueAction(17, -1);
        queueAction(11, -1);
        queueAction(12, -1);
        queueAction(26, -1);
        queueAction(1, 5);

        queueAction(18, -1);
        queueAction(26, -1);

        queueAction(14, bitOf(levelIndex));
        queueAction(15, -1);
        queueAction(10, -1);
        queueAction(8, -1);

        queueAction(5, -1);

        queueAction(9, -1);
        lastSelection2 = -1;

        int offset = 0;

        // The last action switches to screen 10 once the level is built.
        queueAction(25, 10);
    }

    /**
     * Runs resetState and also unloads sprites. reloadLevel calls resetState alone and so keeps
     * them.
     */
    private static void resetAll() {
        resetState();
        unloadSprites();
        System.gc();
    }

    private static void resetState() {
        lastTrack = -1;
        clearText();
        // Scripts and playback stop before the tables they may read are released further down.
        stopAllScripts();
        stopPlayer(-1);
        clearSnapshot();
        resetLayers(true);
        Actor.resetTiles();
        Actor.clearTable();
        Actor.clearPool();
        freeLists();
        removeAllActors();
        clearSlots();
        score = 1;
        resetCamera();
        objectFlags = null;
        mapTiles = null;
        codeTableA = null;
        codeTableB = null;
        delayQueue = null;
        releaseScripts();
        unloadLevels();
        System.gc();
    }

    public final static void restartGame2() {
        setLastLevel(difficulty2);
        enterLevel(0, true, false);
    }

    private static void enterLevel(int levelIndex, boolean usePreset, boolean bonus) {
        try {
            introDone = false;

            // Dropping the menu layers here lets ensureSessionStarted detect later that they must
            // be reloaded.
            if (background2 != null) {
                activeLayer = null;
                iconImage = null;
                background2 = null;

                System.gc();
            }

            levelKind = levelIndex;

            resetAll();
            // loaded is set even before the queue runs. Action 9 sets it again at the end of
            // loading.
            loaded = true;

            currentLevel = levelIndex;
            optionMask = -1;
            pendingActor = -1;

            int remaining;
            boolean hasTime;

            if (bonus) {
                // The bonus path picks level 8 with mask 14 while 46800 minus the summed cell
                // value is positive, and level 1 with mask 171 otherwise. The requested index is
                // kept in pendingActor for continueGame.
                if ((remaining = (46800 - sumCellInts(7, difficulty2))) > 0) {
                    hasTime = true;
                } else {
                    hasTime = false;
                }
                if (!hasTime) {
                    currentLevel = 1;
                    levelKind = 1;
                    optionMask = 171;
                } else {
                    currentLevel = 8;
                    levelKind = 8;
                    optionMask = 14;
                }
                pendingActor = levelIndex;
                currentSong = 4244;
            } else {
                // A preset row with a non-negative first entry redirects to level 8 and uses the
                // row's song.
                if (usePreset) {
                    int offset = levelIndex * 4;
                    int param;
                    if ((param = levelParams2[offset + 0]) >= 0) {
                        currentLevel = 8;
                        levelKind = 8;
                        optionMask = param;
                        pendingActor = levelIndex;
                        currentSong = levelParams2[offset + 1];
                    }
                }

                // Applied after any redirect, so a non -1 default for the final level overrides
                // the preset song.
                if (levelDefaults[currentLevel] != -1) {
                    currentSong = levelDefaults[currentLevel];
                }
            }

            // Must be set before buildLevelSequence, because setupLevelHud inside it reads
            // lastKey.
            lastKey = currentLevel;
            buildLevelSequence(currentLevel, false);

            // A bonus level pushes loading screen 9 above the current screen. Otherwise the stack
            // is unwound down to screen 9.
            if (bonus) {
                pushState(9);
            } else {
                popToState(9);
            }

        } catch (Exception ex) {
            Exception e = ex;
            e.printStackTrace();
        }
    }

    public final static void continueGame() {
        int scriptIndex;
        try {
            // optionMask stays -1 unless enterLevel took a bonus or preset branch. In that case
            // levelKind gets the stored index back and no screen change is made here.
            if (optionMask == -1) {
                playSound(11);
            }
            if (lastKey != 8) {
                unloadSprites();
            }

            if (optionMask != -1) {
                levelKind = pendingActor;
            } else if ((comboDone & 4) != 0) {
                setState2(22);
            } else if (currentLevel + 1 > 7) {
                setState2(13);
            } else {
                short pick;
                if ((scriptIndex = findScriptIndex(pick = player2.rollAction(4))) != -1) {
                    activateScript(scriptIndex, false);
                    setState2(10);
                } else {
                    setState2(22);
                }
            }
        } catch (Exception ex) {
            Exception e = ex;
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the current level after resetState only, so loaded sprites survive, and enters
     * screen 9 with no stack change.
     */
    private static void reloadLevel() {
        try {
            resetState();
            buildLevelSequence(currentLevel, true);
            setState2(9);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * a is a screen id and b is an event code: 2 enter, 3 leave, and others specific to each
     * handler. Ids with no case are ignored, but event 2 still sets needsRedraw afterwards.
     */
    public final static void dispatchEvent(int a, int b) {
        switch (a) {
            case 0:
                handleRepaint(b);
                break;
            case 1:
                handleLoadScreen(b);
                break;
            case 2:
                handleTitleScreen(b);
                break;
            case 3:
                changeScene(b);
                break;
            case 4:
                handleInfoScreen(b);
                break;
            case 6:
                handleGameEvent(b);
                break;
            case 7:
                handleSoftKeyA(b);
                break;
            case 8:
                handleSoftKeyB(b);
                break;
            case 9:
                try {
                    handleEvent(b);
                } catch (Exception ex) {
                    Exception e = ex;
                    e.printStackTrace();
                }
                break;
            case 10:
                try {
                    update(b);
                } catch (Exception ex) {
                    Exception e = ex;
                    e.printStackTrace();
                }
                break;
            case 12:
                // Releases the large shared images and tables. animations is left null, so case 13
                // reaches its catch if it runs afterwards.
                hasKeyState = false;
                background = null;
                levelSprites = null;
                player2 = null;
                animations = null;
                System.gc();
                break;
            case 13:
                try {
                    // Frame images of animation 9 on level 7, or of animation 21 on level 8, are
                    // released before the state update.
                    if (currentLevel == 7 && animations[9].frameImages != null) {
                        animations[9].frameImages = null;
                    }
                    if (currentLevel == 8 && animations[21].frameImages != null) {
                        animations[21].frameImages = null;
                    }
                } catch (Exception ex) {
                    Exception e = ex;
                    e.printStackTrace();
                }
                updateState(b);
                break;

            case 14:
                stepScreen(b);
                break;

            case 15:
                updateScreen(b);
                break;

            case 16:
                handleMenuInput(b);
                break;

            case 17:
                handleMenuKeys(b);
                break;

            case 18:
                handleMenuAction(b);
                break;

            case 19:
                handleItemAction(b);
                break;

            case 21:
                handleConfirm(b);
                break;
            case 22:
                stepMenuPhase(b);
                break;
            case 24:
                handleKeyEvent(b);
                break;
        }

        if (b == 2) {
            needsRedraw = true;
        }
    }

    public final static boolean isInMenuState() {
        // Scans stack entries from index lastSelected + 1 down to 0 for screen 10 or 15.
        for (int i = lastSelected + 1; i >= 0; i--) {
            if (lineIds[i] == 10 || lineIds[i] == 15) {
                return true;
            }
        }
        return false;
    }

    /**
     * When b is the current screen, returns the screen just below it, or -1 if the stack is empty.
     * Otherwise returns the entry under b's first stack match, starting from index 1, so a match
     * at index 0 gives -1.
     */
    public final static int findPreviousState(int b) {
        if (currentScreen == b) {
            if (lastSelected == -1) {
                return -1;
            }
            return lineIds[lastSelected];
        }
        for (int i = 1; i <= lastSelected; i++) {
            if (lineIds[i] == b) {
                return lineIds[i - 1];
            }
        }
        return -1;
    }

    /**
     * The screen being covered gets no leave event and keeps its saved cursor. Only the new screen
     * receives event 2.
     */
    public final static void pushState(int b) {
        lastSelected++;
        lineIds[lastSelected] = currentScreen;
        slotKinds[lastSelected] = lastSelection2;
        angleScratch[lastSelected] = cursorIndex;
        currentScreen = b;
        screenTimer = 0;
        dispatchEvent(currentScreen, 2);
    }

    public final static void popState() {
        // The restored screen gets no enter event. switchScreen is called first and the saved
        // cursor is written back after it.
        dispatchEvent(currentScreen, 3);
        currentScreen = lineIds[lastSelected];
        lastSelection2 = slotKinds[lastSelected];
        int scr = angleScratch[lastSelected];
        lastSelected--;
        screenTimer = 0;
        switchScreen(lastSelection2);
        cursorIndex = scr;
        needsRedraw = true;
    }

    // Unwinds the screen stack down to the given screen
    public final static void popToState(int b) {
        // Returns at once when b is already the only screen.
        if (lastSelected == -1 && currentScreen == b) {
            return;
        }
        dispatchEvent(currentScreen, 3);
        // Sends event 3 to each stacked screen above the bottom. Only the bottom entry is restored
        // in place when it equals b. For example, with stack [6, 2], current 10 and b 6, screens
        // 10 and 2 get event 3 and 6 becomes current without event 2.
        for (int i = lastSelected; i >= 0; i--) {
            lastSelected--;
            if (lastSelected == -1 && lineIds[0] == b) {
                currentScreen = b;
                lastSelection2 = slotKinds[0];
                cursorIndex = angleScratch[0];
                needsRedraw = true;
                return;
            }
            dispatchEvent(lineIds[i], 3);
        }
        // When b is not the bottom entry, the stack is emptied and b is entered fresh.
        // currentScreen is set to -1 first so setState2 sends no second leave event.
        currentScreen = -1;
        setState2(b);
        needsRedraw = true;
    }

    /**
     * Replaces the current screen without touching the stack and restarts screenTimer, which
     * shouldBlink reads.
     */
    public final static void setState2(int b) {
        if (currentScreen >= 0) {
            dispatchEvent(currentScreen, 3);
        }
        currentScreen = b;
        screenTimer = 0;
        dispatchEvent(currentScreen, 2);
    }
}
