/*
 * A scrolling tile-map renderer sits inside a large set of static game fields. repaintRegion keeps
 * an off-screen back buffer up to date: it compares the visible 12-pixel cell range with the range
 * drawn last time and redraws only the newly exposed strips. drawTileGrid writes each cell into a
 * wrap-around grid of 16 by 17 cells, so the buffer works like a ring and never needs shifting.
 * repaintWrapped then copies the visible window to the screen in up to four pieces.
 * ensureBackBuffer must run before any drawing. stateValue equal to 2 marks the buffer as current.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every member shown is static, so all callers share one copy of the rendering and game state.
 */
final class GameUtil extends Canvas implements Runnable {

  static GloftPOPC midlet;

  static GameUtil instance;

  private static FrameSet[] sprites;

  private static AnimatedSprite menu;

  private static AnimatedSprite activeScene;

  private static AnimatedSprite dialogPanel;

  public static FrameSet[] cache = new FrameSet[34];

  private static FrameSet backgroundImage;

  private static FrameSet background;

  private static FrameSet background2;

  private static FrameSet backSprite;

  private static AnimatedSprite backdrop;

  public static Player2 player2;

  public static RectUtil[] actors;

  public static int[] counters = new int[4];

  public static int actorCount;

  public static int selectedIndex;

  private static int[] scratch = new int[8];

  public static int frameCounter2;

  static byte[][][] mapData;

  static byte[] flagBytes = new byte[64];

  static int[] rowCache = new int[64];

  static byte currentLevel;

  static byte dirY;

  static byte cursorMode;

  static boolean soundEnabled;

  static boolean musicEnabled;

  static int[] offsets = new int[14];

  static int frameCounter3 = 0;

  static int currentScreen;

  static int subScreen;

  public static int currentLevel2;

  private static int phase;

  /**
   * Holds 2 once repaintRegion has finished updating the back buffer. Any other value makes the
   * next repaintRegion start with a full redraw.
   */
  private static int stateValue = 0;

  public static int mode;

  public static int cameraY;

  /**
   * When set, the next repaintRegion redraws the whole visible cell range instead of only the new
   * strips. That call clears it at its end.
   */
  private static boolean needsRedraw;

  /**
   * Leftmost cell column drawn by the last repaintRegion. Together with clipTop2, clipRight and
   * anchorX (which holds the bottom row), it forms the old range that the new view is compared
   * against.
   */
  private static int clipLeft2;

  private static int clipTop2;

  private static int clipRight;

  private static int anchorX;

  /**
   * Off-screen image that tiles are drawn into. ensureBackBuffer creates it once, at twice the
   * requested width and height.
   */
  private static Image backBuffer;

  /**
   * Graphics of backBuffer. drawSprite and repaintRegion draw all tiles and sprites through it.
   */
  private static Graphics backBuffer2;

  /**
   * Per-layer tile codes stored as bytes. They are read instead of colorTiles when that layer's
   * colBounds entry 6 equals 255.
   */
  private static byte[][] indexedTiles;

  private static short[][] colorTiles;

  /**
   * Per-layer values. Entry 6 chooses between the byte and short tile arrays, and drawTile is
   * given it as the code to skip.
   */
  private static short[][] colBounds;

  private static int activeOp;

  private static int mapWidth;

  private static int mapHeight;

  private static int mapWidth2;

  public static int lastKey;

  /**
   * Index of a layer drawn as an overlay on the layer named by heightTable[currentLevel2]. A value
   * of -1 turns the overlay off.
   */
  static int clipLeft3;

  /**
   * FrameSet that draws each tile layer, indexed by layer number.
   */
  private static FrameSet[] fontSet;

  /**
   * When true, tiles get flag bit 2 added, and drawBackBuffer copies the buffer through drawRegion
   * with y negated.
   */
  static boolean clipBottom = false;

  static int[] pixelCache;

  private static int clipTop3;

  private static int cameraX;

  private static int animPhase;

  private static int camY;

  private static int viewOffset;

  private static int cursorIdx;

  public static int energy;

  private static int currentSoundIndex;

  public static int flags;

  private static int focusIndex;

  private static AnimatedSprite hudPanel;

  private static AnimatedSprite mainPanel;

  private static AnimatedSprite arrowWidget;

  static int coins = 0;

  static int angle = 0;

  static int defaultDelay = 128;

  static int alpha = 128;

  static int offsetX = 0;

  static int offsetY = 0;

  static boolean dirty = false;

  static int[] clipRect;

  static int animStep = 0;

  static boolean soundOn = false;

  static FrameSet activeSprite = null;

  static int buttonMask = 0;

  static AnimatedSprite[] panels;

  static int bonus2;

  static byte[] levelData;

  public static int[] pixelBuffer;

  public static int bonusPoints2;

  public static int deltaY;

  public static int deltaZ;

  static int[] palette = new int[576];

  static int[] lookupTable = new int[576];

  static Image iconImage = Image.createImage(24, 24);

  static Graphics iconGraphics = iconImage.getGraphics();

  private static int[][] overlayMap = (int[][]) null;

  private static int[][] overlayMapAlt = (int[][]) null;

  private static int[][][] mapTiles = (int[][][]) null;

  private static int[] colorTable = null;

  private static int[] alphaTable = null;

  private static int[] animFrames;

  private static int lastPage;

  private static int fadeTimer = -1;

  private static int scoreBase;

  private static int fadeTo;

  private static int fadeDuration;

  private static int fadeColor;

  static int[][] colorRamp;

  static byte[][] cursorScale = {{1, 4, 1, 4}, {1, 16, 1, 16}};

  static short[][] cursorPos = new short[2][2];

  private static final int[] offsets2 = {0, -2, 2, -3, 3, -3, 3};

  public static RectUtil focusedEntity;

  private static int savedX;

  private static int savedY;

  private static int savedFrame;

  public static int alphaValue;

  public static int alphaMax;

  private static int anchorX2;

  private static int anchorY;

  private static int dirtyFlags;

  private static int dragStartY;

  private static int[] clampBounds = {88, 93, 88, 93};

  private static int bonus;

  static short[] keyCodes2;

  private static int lastFocusIndex = 0;

  private static int[] adpcmStepSizes;

  private static int blockCols;

  private static int attempts;

  public static byte cellData = 0;

  private static short[] cellTypesA;

  private static short[] cellTypesB;

  private static byte[] entityFlags;

  private static short[] altKeys;

  private static long[] timestamps;

  private static short[][] entityBounds;

  private static byte[] blockedFlags;

  static int screenWidth = 352;

  static int screenHeight = 279;

  private static short[] edgeTable;

  private static short[] fillTable;

  private static int auxCount;

  static int[] levelSizes = {0, 3, 4};

  static byte keyState = 0;

  static byte[] blendTable;

  static short[] pitchTable;

  static short[] volumeTable;

  static short[] panTable;

  static int[] orderList;

  static boolean keyHeld;

  static boolean animating;

  static long startTime;

  static long lastTime;

  private static int frameIndex = 0;

  static boolean gameOver;

  static int frameLimit;

  static int selected = -1;

  static int clipLeft;

  static int clipTop;

  static boolean alive;

  private static int fadeTarget = -1;

  private static int fadeDelta = -1;

  private static byte[] saveData2;

  private static boolean dirty2;

  private static int[] channelVolumes = new int[8];

  private static int[] channelPans = new int[8];

  private static int[] indexStack = new int[8];

  private static int stackTop = -1;

  static int hoverIndex = -1;

  static int blinkTick;

  static ScaledGraphics screen;

  /**
   * Rebound to the target Graphics on every drawBackBuffer call before it copies the back buffer.
   */
  static ScaledGraphics renderer;

  private static AnimatedSprite infoPanel;

  private static int cursorTileX;

  private static int cursorTileY;

  private static int right;

  private static int bottom;

  private static int bufferSize;

  private static int bestScore;

  private static int itemY;

  private static int hintY;

  private static int lastHighScore;

  private static int gridW;

  private static int gridH;

  private static int gridOffset;

  private static int bonusPoints;

  private static int gridPhase;

  private static boolean gridVisible;

  private static boolean paused;

  private static boolean centerItems;

  private static int hitLeft;

  private static int hitTop;

  private static int hitRight;

  private static int coinCount;

  private static int bonusTimer;

  private static int fontIndex;

  private static short[] cellCodes;

  private static int actionType = -1;

  private static int layoutWidth;

  private static int fallTimer;

  private static int dirtyMask;

  private static int leftPadding;

  private static int pageBottom;

  private static int bottomPadding;

  private static int leftSoftKeyLabel;

  private static int cursorAnim;

  private static int cursorFrame;

  private static byte[] itemFlags = new byte[20];

  private static byte[] itemCounts = new byte[20];

  private static short[] cellCaretX = new short[20];

  private static AnimatedSprite activePlayer;

  private static int drawDepth = 0;

  private static boolean redrawNeeded;

  private static boolean inputActive;

  private static byte[] pageData;

  private static int pageIndex;

  private static int pageId;

  private static int pageDelay;

  private static int pageDelayMax;

  private static int pageType;

  private static int pendingAction;

  private static int pendingParam;

  private static int pendingParam2;

  static int lastIndex;

  private static int animTimer;

  private static boolean fireHeld;

  private static int currentCmd;

  private static boolean dragging;

  private static int dragStartX;

  private static int currentTrack2;

  private static int dragDelta;

  private static int[] dragPos = new int[2];

  private static boolean cursorMoved = false;

  static byte[] keyToggle = new byte[34];

  static int[] charWidths = {48, 48, 0, 48, 48, 48, 48, 0,
  48, 48, 48, 48, 48, 48, 48, 48,
  48, 48, 48, 48, 48, 48, 48, 0,
  48, 48, 48, 48, 48, 48, 48, 48, 48, 48 };

  private static RectUtil currentView;

  public static Player2 backupPlayer;

  public static byte[][][] chunks;

  public static short[] chunkIds;

  public static short[] chunkFlags;

  public static int[][] chunkOffsets;

  public static boolean chunkDirty;

  public static boolean inSequence;

  public static int[][] actorIds;

  public static int currentLevelId = -1;

  static final byte[] unitCosts = { 6, 1, 0, 4, 6, 6, 0, 8,
  4, 4, 6, 2, 2, 2, 4, 0, 0, 4, 0, 1, 3, 3, 0, 0, 0, 2,
  2, 2, 0, 0, 4, 4, 0, 2, 0, 2, 2, 0, 2, 1, 2, 6, 6, 0, 0, 2, 8,
  0, 0, 0, 6, 0, 4, 4, 0 };

  private static short[] glyphLefts;

  private static short[] glyphRights;

  private static int heldKey = -1;

  private static boolean hasSelection = false;

  private static int maxUnits = 10;

  private static int modeValue;

  private static String levelName;

  private static InputStream resourceStream;

  private static int readPos;

  private static short currentLevelId2;

  private static int[] goldCosts;

  private static short pendingValue;

  private static short[] lockedCells;

  private static int creditLimit;

  private static byte[] decodeBuffer = new byte[256];

  static byte[] saveData;

  static int[] cumulativeWeights = { 0, 286, 572, 857, 1143, 1428,
  1713, 1997, 2280, 2563, 2845, 3126,
  3406, 3686, 3964, 4240,
  4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692,
  7943, 8192, 8438, 8682,
  8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963,
  11174, 11381, 11585, 11786, 11982, 12176, 12365,
  12551, 12733, 12911, 13085, 13255,
  13421, 13583, 13741, 13894, 14044, 14189,
  14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396,
  15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182,
  16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384 };

  private static int bankA;

  private static int bankB;

  private static int bankC;

  private static int bankD;

  private static int bankE;

  private static int bankF;

  private static int bankG;

  private static int[][] comboSequences = { { 512, 128, 2, 8 }, { 16, 16, 64, 64 },
    { 1, 1, 1, 4 }, { 2, 2, 2, 8 }, { 8, 8, 8, 2 } };

  static int bonusAmount;

  private static int bonusTimer2 = 0;

  private static int bonusTarget = -1;

  static byte[] magicBytes = new byte[] { 77, 82, 35, 73 };

  static String[] mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr", "audio/mp3" };

  static boolean addPageFlags;

  static int cacheLimit;

  static int cacheSize;

  private static byte[][] cacheData;

  private static int[] cacheIds;

  private static Hashtable cacheIndex;

  private static Player player;

  private static int[] cacheStates;

  private static int[] cacheRefs;

  private static int[] cacheTypes;

  private static int[] cacheSizes;

  private static int[] cacheLocks;

  public static int currentTrack = -1;

  private static int[] keyCodes = { -1, -1, -1, -1, -1, -1, -1, -1, -1, 536862725, -1, -1, 268427265,
			  268427264,
			  268427270, 536870915, -1, -1, 268427266, -1, -1, 268427268, -1 };

  static int currentSound = -1;

  static int[] bounds = new int[4];

  public static final short[][] charTable = {
				{ 12288 },
    { 12290 },
    { 12291 },
    { 12297 },
    { 12298 },
    { 12292 },
    { 8235 },
    { 12295 },
    { 12296 },
    { 12293 },
    { 12294 },
    { 12299 },
    { 12300 },
    { 0 },
    { 1 },
    { 2 },
    { 12306 },
    { 12303 },
    { 16397 },
    { 12305 },
    { 16398 },
    { 3 }
  };

  private static short[][] fontMetrics = {
    { 0, 0, 88, 165, 41, 168, 29, 3, 4099 },
    { 0, 0, 88, 173, -1, 160, -1, 1, 4113 },
    { 0, 0, 88, 59, -1, 160, 118, 99, 4099 },
    { 0, 0, 88, 165, 41, 168, 29, 3, 4113 },
    { 0, 0, 88, 185, -1, 168, 23, 2, 4099 },
    { 0, 0, 88, 165, 41, 168, 29, 3, 4113 }
  };

  public static final int[][] buttonLayouts = {
				{ 0, 0, 176, 208, 0 },
    { 0, 10, 176, 22, 0 },
    { 0, 173, 176, 23, 0 },
    { 0, 32, 176, 2, 16766976 },
    { 0, 171, 176, 2, 16766976 }
  };

  static final short[] levelTimes = { 360, 168, 120, 24 };

  static final short[] levelDurations = { 576, 408, 24, 4800 };

  static short[][] rangeTable = { { 256, 768 } };

  static final short[][] spawnTableA = { { 12, 35 }, { 10, 30 }, { 18, 45 } };

  static final short[][] spawnTableB = { { -10, 30 }, { -10, 30 }, { -10, 30 } };

  static final short[] stageTable = { 0, 1, 0, 0, 3, 13, 0, 1, 0, 240, 0, 1, 0, 100, 0, 1 };

  static final int[] flagIndexes = { 0, 2, 3 };

  static final int[] indexForBank = { 30, 31, 0 };

  static final int[] flagTable2 = { 12582912, 1024, 32, 2, 2129920 };

  static final int[] maskTable = { 16388, 33024, 4112, 8256, 65568 };

  static final short[] charCodesA = { 8227, 8228, 8229, 8230, 8231, 8232, 8233, 8234 };

  static final short[] charCodesB = { 4, 5, 6, 7, 8, 9, 10, 11 };

  static short[] guiIds = new short[] { 4098, 4097, 4099, 4106, 4125, 4100, 4101, 4102, 4103 };

  static short[] frameIds = new short[] { 8193, 8194, 4100, 4101, 4096, 4103 };

  static short[] menuItemsInsert = new short[] { 4169, 4170, 4171, 4172, 4173, 4174, 4175 };

  static short[] menuItemsFormat = new short[] {
    4176, 4177, 4178, 4179, 4180, 4181, 4182, 4183, 4184,
    4185, 4186, 4187, 4189, 4190
  };

  static short[] textRowsC = new short[] { 4169, 4170, 4171, 4172, 4173, 4174, 4175 };

  static short[] markerTable = new short[] {
    8203, -1, 8224, 8201, -2, 8224, 8202, -3, 8224, 8204, -4, 8224, 4193
  };

  static short[] frameIdsA = new short[] {
    4196, 4199, 4202, 4205, 4208, 4211, 4214, 4217, 4220, 4223, 4226, 4229
  };

  static short[] frameIdsB = new short[] {
    4198, 4201, 4204, 4207, 4210, 4213, 4216, 4219, 4222, 4225, 4228, 4231
  };

  static short[] frameIdsC = new short[] {
    4197, 4200, 4203, 4206, 4209, 4212, 4215, 4218, 4221, 4224, 4227, 4230
  };

  static short[] menuItemsHelp = new short[] { 8207, 8210 };

  static short[] menuItemsSearch = new short[] { 8224, 8224 };

  static short[] menuItemsFile = new short[] { 8218, 8217 };

  static short[] menuItemsExit = new short[] { 8216, 8198 };

  static short[] hintIds = new short[] { 4110, 4111, 4112, 4113 };

  static short[] accentCodes = new short[] { 4167, 4168 };

  static final short[] kanaCodes = { 4150, 4151, 4152, 4153, 4154, 4155, 4156, 4157, 4158,
			  4159, 4160, 4161, 4162, 4163, 4149 };

  static final byte[] frameSpeeds = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };

  /**
   * drawTileGrid indexes this by currentLevel2 to pick the layer that receives the overlay. Every
   * entry is 1, so that layer is always layer 1.
   */
  static final byte[] heightTable = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

  static final byte[] flagTable = { 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1 };

  static final byte[] groupSizes = { 3, 3, 3, 4, 5, 6, 5, 5, 6, 6, 6, 4, 6, 6, 3 };

  static final short[] levelSpecs = {
    14400, 60, 0, 1, 14400, 70, 0,
    1, 14400, 80, 0, 1, 14400, 90, 0, 1, 14400, 115, 0, 1, 14400, 110, 0,
    0, 14400, 120, 0, 1, 14400, 160, 0, 0, 14400, 140, 0, 1, 14400, 150, 0, 1,
    14400, 150, 0, 1, 14400, 170, 0, 0, 14400, 180, 0, 0, 14400, 190, 0, 0, 0, 0, 0, 0
  };

  static final int[] actionTable = {
    43, 4232, -1, -1, -1, -1, -1, -1, -1, -1,
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
  };

  static final int[] altActionTable = { 4169, 4170, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

  /**
   * Allocates keyCodes2 (4 entries) and animFrames (5408 ints), passes 384 and 219 to setCellSize
   * and sets cameraY to 1.
   */
  static final void buildNumberFonts() {
        keyCodes2 = new short[4];
        setCellSize(384, 219);
        cameraY = 1;
        animFrames = new int[5408];
  }

  private static void setState(int newState) {
	  stateValue = newState;
  }

  private static int getState() {
        return stateValue;
  }

  /**
   * Each part is created only while still null, so later calls with other sizes keep the first
   * image. With 192 by 208 the image becomes 384 by 416, the same area drawSprite and
   * repaintRegion set as their clip.
   */
  private static void ensureBackBuffer(int width, int height) {
        if (backBuffer == null) backBuffer = Image.createImage(width << 1, height << 1);
        if (backBuffer2 == null) backBuffer2 = backBuffer.getGraphics();
  }

  private static void drawSprite(FrameSet sprite, int x, int y, int layerFlags) {
        // The clip is reset to the whole buffer so the sprite is not cut by a narrower clip left
        // by an earlier draw.
        backBuffer2.setClip(0, 0, 384, 416);
        sprite.paintFrame(backBuffer2, x, y, layerFlags, 0, 0, 0);
  }

  /**
   * Draws the back buffer at (x, y) through renderer. In the clipBottom case it copies only the
   * 192 by 208 top-left region, passes 1 as the transform argument and places it at -y instead of
   * y.
   */
  private static void drawBackBuffer(Graphics graphics, int x, int y) {
        renderer.setGraphics(graphics);
        if (clipBottom) {
              renderer.drawRegion(backBuffer, 0, 0, 192, 208, 1, x, -y, 20);
              return;
        }
        renderer.drawImage(backBuffer, x, y, 20);
  }

  // Redraws only the tile columns and rows that scrolled into view since the last call,
  // or the whole visible area when a full redraw is pending.
  private static void repaintRegion(int fromLayer, int toLayer, int x, int y) {
        // If the buffer is not known to be current, for example on the first call, everything must
        // be drawn. The clip is restored because drawLayer draws on the screen's graphics and may
        // not leave the buffer clip as repaintRegion needs it.
        if (getState() != 2) {
              needsRedraw = true;
              drawLayer(screen.getGraphics(), false);
              backBuffer2.setClip(0, 0, 384, 416);
        }
        // State 0 during the update means that a call interrupted before setState(2) forces a full
        // redraw next time.
        setState(0);
        // Cells are 12 pixels and the view is 176 by 186. For example, x = 30 gives columns 2 to
        // 205/12 = 17, which is 16 columns. y = 11 gives rows 0 to 196/12 = 16, which is 17 rows.
        // These are the largest counts possible, and they match the ring size of 16 by 17 cells.
        int leftCell = x / 12;
        int startX = leftCell;
        int rightCell = ((x + 176) - 1) / 12;
        int endX = rightCell;
        int topCell = y / 12;
        int bottomCell = ((y + 186) - 1) / 12;
        // If the new range shares no column or no row with the old one, nothing in the buffer can
        // be reused.
        if (rightCell < clipLeft2 || leftCell > clipRight) needsRedraw = true;
        if (bottomCell < clipTop2 || topCell > anchorX) needsRedraw = true;
        for (int layer = fromLayer; layer <= toLayer; layer++) {
              if (needsRedraw) {
                    drawTileGrid(backBuffer2, layer, leftCell, topCell, rightCell, bottomCell);
                    continue;
              }
              // Only one side can be newly exposed horizontally. That strip is drawn at full
              // height, and startX or endX is narrowed to the old columns so the row strip below
              // does not redraw the corner again.
              if (leftCell != clipLeft2 || rightCell != clipRight) {
                    // Moving left from x = 12 (column 1) to x = 11 (column 0) draws only column 0.
                    // The right edge stays at column 15 because (x + 175) / 12 does not change.
                    if (leftCell < clipLeft2) {
                          startX = clipLeft2;
                          drawTileGrid(backBuffer2, layer, leftCell, topCell, clipLeft2 - 1, bottomCell);
                    } else if (rightCell > clipRight) {
                          endX = clipRight;
                          drawTileGrid(backBuffer2, layer, clipRight + 1, topCell, rightCell, bottomCell);
                    }
              }
              // If top and bottom rows are unchanged, only the column strip (if any) was needed
              // for this layer.
              if (topCell == clipTop2 && bottomCell == anchorX) continue;
              if (topCell < clipTop2) {
                    drawTileGrid(backBuffer2, layer, startX, topCell, endX, clipTop2 - 1);
                    continue;
              }
              // Scrolling down exposes rows anchorX + 1 to bottomCell, limited to the old column
              // span.
              if (bottomCell > anchorX) drawTileGrid(backBuffer2, layer, startX, anchorX + 1, endX, bottomCell);
        }
        // The new range is stored only after every layer is drawn, because all layers compare
        // against the same old range.
        needsRedraw = false;
        clipLeft2 = leftCell;
        clipTop2 = topCell;
        clipRight = rightCell;
        anchorX = bottomCell;
        setState(2);
  }

  // The back buffer wraps around, so the visible window is copied in up to four pieces.
  private static void repaintWrapped(int x, int y) {
        // Positions are taken modulo the ring size in pixels (16 × 12 = 192 wide, 17 × 12 = 204
        // high), matching where drawTileGrid placed the cells. Pieces are put on the screen
        // starting at row 10.
        int left = x % 192;
        int top = y % 204;
        int right = (x + 176) % 192;
        int bottom = (y + 186) % 204;
        // right > left means the window does not cross the buffer's right edge. For example, x =
        // 100 gives left 100 and right 276 % 192 = 84, so it wraps.
        if (right > left) {
              if (bottom > top) repaintTile(left, top, 176, 186, 0, 10);
              else {
                    // Vertical wrap: the part from top to the buffer bottom is 186 - bottom rows
                    // high. The rest comes from buffer row 0 and lands directly below it at 10 +
                    // (186 - bottom) = 196 - bottom.
                    repaintTile(left, top, 176, 186 - bottom, 0, 10);
                    repaintTile(left, 0, 176, bottom, 0, 196 - bottom);
              }
              return;
        }
        // Horizontal wrap only: the first piece is 176 - right wide (92 when x = 100, which is 192
        // - 100). The second starts at buffer column 0 and is placed at screen x 176 - right.
        if (bottom > top) {
              repaintTile(left, top, 176 - right, 186, 0, 10);
              repaintTile(0, top, right, 186, 176 - right, 10);
              return;
        }
        // Both axes wrap, so the four corners of the buffer are placed as quadrants of the view.
        // If x % 192 is exactly 16, right is 0 and the right-hand pieces have zero width.
        repaintTile(left, top, 176 - right, 186 - bottom, 0, 10);
        repaintTile(left, 0, 176 - right, bottom, 0, 196 - bottom);
        repaintTile(0, top, right, 186 - bottom, 176 - right, 10);
        repaintTile(0, 0, right, bottom, 176 - right, 196 - bottom);
  }

  /**
   * Shifts the whole buffer so that buffer point (x, y) appears at screen point (srcX, srcY),
   * after first calling drawLayer on the screen graphics.
   */
  private static void repaintTile(int x, int y, int w, int h, int srcX, int srcY) {
        drawLayer(screen.getGraphics(), false);
        drawBackBuffer(screen.getGraphics(), srcX - x, srcY - y);
  }

  // Bit 0 of the tile code selects a horizontally mirrored frame.
  private static void drawTile(Graphics graphics, FrameSet sprite, int x, int y, int code, int oldCode) {

        int unused = 0;
        int drawY = y;
        // A tile whose code equals oldCode is not drawn; drawTileGrid passes the layer's colBounds
        // entry 6 as that value. A cell holding that code therefore keeps whatever the buffer
        // already had there.
        if (code != oldCode) {
              // The frame number is the code shifted right by one, so code 7 draws frame 3 with
              // bit 0 set.
              int frame = (code >> 1) & 0xFFFF;
              int drawX = x;
              int bits = 0;
              // FrameSets without frameData use drawFrame and take the flag without moving x.
              if (sprite.frameData == null) {
                    if ((code & 1) != 0) bits = 1;
                    if (clipBottom) bits |= 2;
                    sprite.drawFrame(graphics, frame, drawX, drawY, bits);
                    return;
              }
              if ((code & 1) != 0) {
                    bits = 1;
                    // On the paintFrame path the flagged frame is drawn 12 pixels to the right,
                    // one cell width, so it still covers its own cell.
                    drawX += 12;
              }
              if (clipBottom) bits |= 2;
              sprite.paintFrame(graphics, frame, drawX, drawY, bits, 0, 0);
        }
  }

  /**
   * Reads the codes for cells startCol..endCol and startRow..endRow of one layer and draws them
   * into the ring buffer. It also draws the matching overlay cell when the overlay is on.
   */
  static final void drawTileGrid(Graphics graphics, int layer, int startCol, int startRow, int endCol, int endRow) {
        FrameSet tileSprite = fontSet[layer];
        // getTileInfo with selector 0 and 1 gives the layer's width and height in cells, used as
        // the row stride and the wrap limits.
        int tileW = getTileInfo(layer, 0);
        int tileH = getTileInfo(layer, 1);

        // If the range stays inside the map on both axes, the index advances by one per cell.
        // Otherwise it is recomputed with modulo for every cell, so the map repeats.
        int wrap = endCol < tileW && endRow < tileH ? 0 : 1;
        int index = startCol + startRow * tileW;
        // At the end of each row the index has moved endCol - startCol + 1 cells, and adding
        // rowSkip - 1 brings the total to tileW. For example, with tileW 40 and columns 2 to 17:
        // 16 + 24 = 40.
        int rowSkip = tileW - (endCol - startCol);
        for (int row = startRow; row <= endRow; row++) {
              // Cells go to (col % 16, row % 17) in the buffer. Each visible cell therefore has
              // one fixed slot, and a newly exposed strip overwrites the slots that just scrolled
              // out.
              int py = row % 17;
              for (int col = startCol; col <= endCol; col++) {
                    int px = col % 16;
                    if (wrap != 0) index = col % tileW + row % tileH * tileW;
                    // Byte codes are masked with 0xFF and short codes with 0xFFFF so they are read
                    // as unsigned before bit 0 and the frame number are split off.
                    drawTile(graphics, tileSprite, px * 12, py * 12, colBounds[layer][6] == 255 ? indexedTiles[layer][index] & 0xFF : colorTiles[layer][index] & 0xFFFF, colBounds[layer][6] & 0xFFFF);
                    // The overlay reads its own tile array at the same index, so its layer must be
                    // laid out with this layer's width and height. It is drawn after the base tile
                    // so it appears on top.
                    if (clipLeft3 != -1 && layer == heightTable[currentLevel2]) drawPixelBlock(graphics, fontSet[clipLeft3], px * 12, py * 12, colBounds[clipLeft3][6] == 255 ? indexedTiles[clipLeft3][index] & 0xFF : colorTiles[clipLeft3][index] & 0xFFFF, colBounds[clipLeft3][6] & 0xFFFF);
                    Object unused = null;
                    index++;
              }
              // The loop's last index++ already moved one cell, which is why only rowSkip - 1 is
              // added here.
              index += rowSkip - 1;
        }
  }

}
