/*
 * Runs a full-screen MIDP game on a 128x128 display: the constructor starts a loop that queues
 * itself again through callSerially and asks for a repaint at most once every 80 ms, and paint()
 * is a state machine that reads keys, draws the current screen and changes screen through
 * setState. Assets come from a packed resource whose sections openSection locates, and every read
 * helper uses the one shared dataStream, which setStream closes before installing the next.
 * Startup and level loading are split into small steps in loadStep and loadLevelStep. Each step
 * returns a percentage, so paint can draw progress between steps. During play, level objects are
 * spawned into a pool of 63 sprite slots kept in linked active and free lists, the tile map is
 * drawn into a wrapping off-screen buffer that redraws only newly exposed rows and columns, and
 * frames are decoded from palette data into 16-bit pixels for DirectGraphics. Progress lives in
 * one record-store record written by saveGame and read by loadGame.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable 
{
	/**
	 * Size of the sprite pool; sprites, nextLinks, prevLinks and drawLinks all have this length,
	 * and slot 0 holds the player.
	 */
	static final int NUM_SPRITES_PER_LAYER = 63;
	/**
	 * Tile size in pixels; level grids, lineClear and the wrapping map buffer all convert between
	 * tiles and pixels with these two values.
	 */
	static final int LEV_TILE_WIDTH = 8;
	static final int LEV_TILE_HEIGHT = 8;
	/**
	 * Tile value that lineClear treats as blocking; loadLevelStep rewrites value 3 in layer 2 to
	 * this value.
	 */
	static final short OBJECT_WALL_MASK = (short) 10;

	/**
	 * Current screen of the paint state machine; it starts at 1, so the first paint loads assets
	 * and sounds before the intro in state 0 begins.
	 */
	static int state = 1;

	/**
	 * Zero-based level being loaded or played; it also picks the loading title texts[61 +
	 * selectedLevel] and the level resource name.
	 */
	static int selectedLevel;

	/**
	 * Frames since the last setState; paint increments it before drawing, so the first frame of a
	 * screen sees 1. Screens use it for timed sequences, blinking (frameCounter % 8 >= 4) and
	 * scrolling (128 - frameCounter * 3).
	 */
	static int frameCounter;

	/**
	 * Set by the first handleBack call; while it is set, run stops queuing itself and calls
	 * handleBack again, which destroys the MIDlet.
	 */
	static boolean exitRequested;
	static int levelIndex;
	/**
	 * Time the current level started; leaving the pause screen moves it forward by the pause
	 * length, so stats[1] counts only unpaused time.
	 */
	static long levelStartMillis;
	/**
	 * Time the pause screen was entered, recorded by setState on entering state 11.
	 */
	static long pauseMillis;

	/**
	 * Play time split for the results screen; minutes is capped at 59.
	 */
	static int minutes;
	static int seconds;
	static int bonusCount;
	/**
	 * Level results filled by setState(19): [0] coins, [1] seconds played, [2] bonusCount, [3]
	 * health lost; [4] and [5] travel with the checkpoint.
	 */
	static int [] stats = new int[7];
	/**
	 * Multipliers for stats on the results screen; 3 coins, 2 bonuses and 100 seconds give 3*100 +
	 * 2*150 + (450 - 100) = 950.
	 */
	static final int [] statWeights = {100,10,150,1,1,1};

	/**
	 * One best score per level, stored after the header of the save record; loading sums them into
	 * totalScore.
	 */
	static int[] bestScores;
	static int totalScore;

	// set when the level is finished and the results screen is due
	static boolean wantsAdvance;

	/**
	 * Earliest time run may request another repaint, set to 80 ms after the last request.
	 */
	static long nextRepaintAt;

	static long nowMillis;

	// key sequence on the main menu that toggles god mode
	final int clipSizes[] = new int[] {128, 512, 128, 512};

	/**
	 * Position in the clipSizes key sequence. keyToMask maps '7' to 128 and '9' to 512, so the
	 * sequence is 7, 9, 7, 9; any other key resets it.
	 */
	static int menuCursor;
	/**
	 * Graphics of the paint call in progress; drawString, drawMenu and drawAnimFrame draw through
	 * it, so they only work from inside paint.
	 */
	static Graphics screenGraphics;
	/**
	 * Set to 1 by the ending screen so that leaving the scrolling text in state 6 goes to state 45
	 * instead of the main menu.
	 */
	static int pendingOption;
	/**
	 * When set, the main menu skips restarting tune 1 on its first frame; setState raises it for
	 * screens reached from the menu and clears it for state 45.
	 */
	static boolean needsSound;

	/**
	 * Screen that the exit prompt (state 3) and the three-page text (state 22) go back to; the
	 * main and pause menus rewrite it every frame.
	 */
	static int returnState;
	static int cardIndex;
	/**
	 * Image blinked beside menu entry 2; it is loaded only when Platform.status is 0 and
	 * Platform.available is set.
	 */
	static Image cursorImage;

	/**
	 * 1 while the selected menu entry is text index 2, which enables the blinking cursorImage in
	 * the main menu.
	 */
	static int menuLayout;
	/**
	 * While between 1 and 15, drawHud counts it up and forces a HUD redraw on every frame; at 0 it
	 * has no effect.
	 */
	static int flashFrames = 0;
	/**
	 * Makes drawHud clear and repaint the top 16 rows; set when a level starts and when the canvas
	 * is shown again.
	 */
	static boolean needsRedraw = false;

	/**
	 * Pieces shown at the right of the HUD; the first filledPieces use animation 1, the rest
	 * animation 0.
	 */
	public static int filledPieces;
	public static int totalPieces;

	/**
	 * Menu entries given as text indices, which onCommand also uses as command codes; menuMain is
	 * the pause menu and the other four are main-menu variants chosen by Platform.available,
	 * unlockedLevels and godMode.
	 */
	static final int [] menuMain = new int[]{10, 11, 12, 8, 6, 7};
	static final int [] menuAlpha = new int[]{0, 1, 8, 6, 5, 7};
	static final int [] menuBeta = new int[]{0, 8, 6, 5, 7};
	static final int [] menuGamma = new int[]{0, 1, 2, 8, 6, 5, 7};
	static final int [] menuDelta = new int[]{0, 2, 8, 6, 5, 7};

	// glyph order of the bitmap font
	static final String sSY = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ-`|%/_\u00c1\u00c2\u00c3\u00ca\u00cc\u00d2\u00d4\u00d5\u00d9\u00da\u00db\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef\u00cd#~$\u00a9=\u00ae";
	/**
	 * Glyph positions of '0', 'A' and 'a' in sSY, letting drawString map digits and letters by
	 * offset instead of searching the string.
	 */
	static final int digitBase = sSY.indexOf('0');
	static final int upperBase = sSY.indexOf('A');
	static final int lowerBase = sSY.indexOf('a');

	/**
	 * Selected entry in the current menu or level list; setState clears it except on the way into
	 * or out of the exit prompt, so returning from that prompt keeps the selection.
	 */
	static int menuSel;

	/**
	 * drawMenu alternates it between 0 and 2 each frame, so the side arrows move two pixels back
	 * and forth.
	 */
	static int bobPhase;
	/**
	 * x position of cursorImage, computed by drawMenu while entry 2 is selected.
	 */
	static int cursorX;
	/**
	 * Arrow positions for menu entry 2, clamped to 22 and 110 when the label is wide.
	 */
	static int textLeft;
	static int textRight;

	/**
	 * Created by loadHeader; randomRange draws from it.
	 */
	static Random RND_GEN;

	/**
	 * The only open input stream; every read helper uses it, and setStream closes it before
	 * switching to another.
	 */
	static DataInputStream dataStream;

	/**
	 * Percentage reported by loadStep and loadLevelStep; its value also decides which loading step
	 * runs next.
	 */
	static int loadProgress;
	/**
	 * Item counter inside a loading step; loadLevelStep also reuses it to hold a text-chunk index
	 * read from the level data.
	 */
	static int loadIndex;
	/**
	 * Reset by readIndex; loadLevelStep uses it as the number of bytes already consumed from the
	 * image resource, so each skip can move forward to the next tile set.
	 */
	static int chunkIndex;
	static int chunkCount;
	/**
	 * Chunk start offsets from readIndex, with one extra entry so chunk i spans chunkOffsets[i] up
	 * to chunkOffsets[i + 1]; setStream clears it when it closes a stream.
	 */
	static int[] chunkOffsets;

	/**
	 * Resource names read by loadAssets, each prefixed with '/'; the level number is appended to
	 * levelPathPrefix.
	 */
	static String iconPath;
	static String spritePath;
	static String levelPathPrefix;
	static String imagePath;

	/**
	 * All interface strings, upper-cased by loadTexts; screens refer to them by fixed index.
	 */
	static String[] texts;
	/**
	 * Images built by loadStep from unpacked entries of the sprite resource; loadSpriteSet links
	 * glyph lanes to them.
	 */
	static Image[] images;

	/**
	 * One byte per level, read by loadAssets.
	 */
	static byte[] rawBytes;
	/**
	 * Per-type tables that share one length; drawHud takes its glyph lanes from layoutBytes[3] and
	 * layoutBytes[4].
	 */
	static byte[] layoutBytes;
	static byte[] flagBytes;
	/**
	 * Per-type flags with bit 0x80 forced on at load; updateSprites makes a sprite current when
	 * its type has bit 0x10 set.
	 */
	static byte[] colorFlags;

	/**
	 * Entries of the icon resource; like the other offset tables, it holds count + 1 values, so
	 * entry i spans offsets[i] up to offsets[i + 1].
	 */
	static int tileCount;
	static int[] tileOffsets;

	/**
	 * Entries of the sprite resource; loadStep reads one flag byte per entry and sizes the rest
	 * from these offsets.
	 */
	static int imageCount;
	static int[] imageOffsets;

	/**
	 * Entries of the image resource, used by loadImage and by loadLevelStep to reach each layer's
	 * tile set.
	 */
	static int animCount;
	static int[] animOffsets;

	/**
	 * Number of levels and, for each level, where its object data starts inside section 0 of the
	 * pack.
	 */
	static int levelCount;
	static int[] levelOffsets;

	/**
	 * Tables of 33, 65 and 65 signed 16-bit values read by loadHeader from section 3.
	 */
	static short[] curveA;
	static short[] curveB;
	static short[] curveC;

	/**
	 * Bit mask of held keys built from keyToMask.
	 */
	public static int keysDown;
	/**
	 * Keys that went down since the previous frame; paint recomputes it before running the current
	 * screen.
	 */
	public static int keysPressed;
	/**
	 * keysDown as the previous paint saw it.
	 */
	private static int keysPrev;
	/**
	 * Keys released before any paint saw them held; paint clears them from keysDown after the
	 * frame, so a quick tap still counts as one press.
	 */
	private static int releaseKeysDown;

	/**
	 * When set, the next updateSprites redraws the whole map buffer, then clears it.
	 */
	static boolean dirtyFlag;

	/**
	 * Tile range currently held in the wrapping map buffer, kept by updateLayerView to find newly
	 * exposed columns and rows.
	 */
	static int lastX1;
	static int lastX2;
	static int lastY1;
	static int lastY2;

	/**
	 * Size of the wrapping map buffer, 136x120, one tile wider and taller than the 128x112 play
	 * view, so partly scrolled edge tiles still fit.
	 */
	static int mapWidthPx;
	static int mapHeightPx;
	/**
	 * Shared off-screen image: intro and menu screens compose into it once, and during play it
	 * holds the wrapping tile map.
	 */
	static Image frameBuffer;
	static Graphics frameGraphics;
	/**
	 * Tile layers of the current level; layer 0 sets the map size and scroll limits, while layers
	 * 2 and 4 are never drawn.
	 */
	static int layerCount;
	static int layerWidths[];
	static int layerHeights[];
	static int layerPixWidths[];
	static int layerPixHeights[];
	static byte layerData[][];
	static int layerTiles[];
	/**
	 * Top-left corner of the 128x112 view in level pixels.
	 */
	static int viewX;
	static int viewY;

	/**
	 * View as left, top, right and bottom in level pixels; updateSprites spawns objects whose
	 * bounds overlap it.
	 */
	static short viewRect[];

	static Sprite sprites[];
	/**
	 * Doubly linked lists over the pool: activeHead starts the active list and freeSprite the free
	 * list, each ending at -1.
	 */
	static int nextLinks[];
	static int prevLinks[];
	static int activeHead;
	static int freeSprite;
	/**
	 * Single-linked draw order rebuilt by drawSprites on every call.
	 */
	static int drawLinks[];
	/**
	 * Next slot to visit while walking a list, read before each update so the walk survives the
	 * current sprite being released.
	 */
	static int iterSprite;
	/**
	 * Level flags read by loadLevelStep; bit 0x80 selects palette 1 for tile lanes 14 and 15 in
	 * startLevel.
	 */
	static int mapFlags;
	/**
	 * Number of level objects. Their records lie back to back in spriteData at spriteOffsets;
	 * spriteIndex gives each object's live slot or -1, and spriteMasks its block mask.
	 */
	static int spriteTotal;
	static byte[] spriteData;
	static short[] spriteOffsets;
	static byte[] spriteIndex;
	static long[] spriteMasks;
	/**
	 * Read from the level data and passed by startLevel to allocSprite as the type of the first
	 * spawned sprite, which lands in slot 0.
	 */
	static int entityCount;
	static Sprite player;
	/**
	 * Toggled by the main-menu key sequence; it unlocks every level and the level list, lets key
	 * mask 1 finish a level, and draws GOD in the corner.
	 */
	static boolean godMode;

	/**
	 * Counts updateSprites calls since startLevel reset it.
	 */
	static int frameTick;

	/**
	 * Vertical offset for the frozen play view behind the quit and restart prompts; startLevel
	 * sets it to 16, the HUD height.
	 */
	static int menuOffsetY;
	/**
	 * Checkpoint copy of spriteData; backupSpriteData keeps the level as loaded. Both are 2000
	 * bytes, so a level's object data must fit in that.
	 */
	static byte[] savedSpriteData;
	static byte[] backupSpriteData;

	/**
	 * Counters stored with the checkpoint at indices 20, 21, 23 and 24.
	 */
	static short[] savedValues;

	/**
	 * Point the camera centres on; updateCamera places the view 64 pixels left of it and 56 above
	 * it.
	 */
	static int cameraTargetX;
	static int cameraTargetY;
	/**
	 * Sprite that runSpriteScript moves and collides.
	 */
	static Sprite currentSprite;
	/**
	 * Number of levels open in the level list; it goes into the save record, along with
	 * savedLevel.
	 */
	static int unlockedLevels;
	static int savedLevel;

	/**
	 * Reusable 1024-pixel buffer for decodeFrame; scratchShorts points at whichever array the last
	 * decode filled, and drawFrame clears it afterwards.
	 */
	private static short[] scratchBuffer;
	static short[] scratchShorts;

	/**
	 * Frame sets in 16 lanes: per lane the packed pixel bytes, frame start offsets, palettes (one
	 * per sheet), the chosen palette, format flags and frame sizes.
	 */
	static byte[][] FRAMES_Data;
	static int[][] FRAMES_Offsets;
	static short[][][][] FRAMES_SheetData;
	static byte[] FRAMES_Index;
	static int[] FRAMES_Flags;
	static byte[] frameW8;
	static byte[] frameH8;
	static int[] FRAMES_DataSize;
	static int[] FRAMES_CompressionBits;
	static int[] FRAMES_CompressionShift;
	static int[] FRAMES_Count;
	static byte[][] FRAMES_Sizes;
	/**
	 * Size of the frame chosen by the last selectFrame call.
	 */
	static int frameWidth;
	static int frameHeight;
	static int[] FRAMES_SheetCount;
	static boolean[] FRAMES_Loaded;
	/**
	 * Upper clip edge that drawAnimFrame applies once when clipDirty is set; values below 0 clip
	 * from the top of the screen.
	 */
	static int clipTop;
	static boolean clipDirty;

	/**
	 * For each glyph lane, the frame lane it draws from; TEXT_FontsIndex[0] is the font used by
	 * drawString. -1 means not set.
	 */
	public static byte[] TEXT_FontsIndex;
	/**
	 * Glyph-lane tables read by loadSpriteSet; drawAnimFrame finds an animation's 4-byte parts in
	 * GLYPH_Indices through GLYPH_StartIndex and GLYPH_Count.
	 */
	public static byte[][] GLYPH_Data;
	public static byte[][] GLYPH_RunData;
	public static short[][] GLYPH_StartIndex;
	public static byte[][] GLYPH_Count;
	public static byte[][] GLYPH_Indices;
	public static byte[][] GLYPH_CacheA;
	public static byte[][] GLYPH_CacheB;
	public static byte[][] FRAMES_Sheets;
	public static short[][][] GLYPH_Palettes;
	public static byte[][] GLYPH_PaletteFlags;
	public static short[][] GLYPH_IndexedCache;
	public static Image[] GLYPH_FrameSets;

	static boolean soundOn;
	/**
	 * A single Sound object reused for every tune.
	 */
	static Sound sound;
	/**
	 * Raw tune data from section 2, one array per chunk.
	 */
	static byte[][] soundData;
	/**
	 * Id of the last tune started, or -1 after stopSound.
	 */
	static int pendingSound;
	static byte currentSound;
	/**
	 * Section table of the pack opened last by openSection.
	 */
	static int[] sectionOffsets;
	static int sectionCount;

	/**
	 * Builds the fixed pools when the class loads: 63 sprite slots with slot 0 shared with player,
	 * the map buffer, and the 16-lane frame and glyph tables.
	 */
	static
	{
		curveA = new short[33];
		curveB = new short[65];
		curveC = new short[65];
		viewRect = new short[4];
		sprites = new Sprite[NUM_SPRITES_PER_LAYER];
		nextLinks = new int[NUM_SPRITES_PER_LAYER];
		prevLinks = new int[NUM_SPRITES_PER_LAYER];
		drawLinks = new int[NUM_SPRITES_PER_LAYER];
		sprites[0] = player = new Sprite();
		for( int i = 1 ; i < NUM_SPRITES_PER_LAYER ; i++ )
		{
			sprites[ i ] = new Sprite();
			// initSpriteLists sets these numbers back to -1 before each level; allocSprite passes
			// the slot to spawn again.
			sprites[ i ].index = i;
		}
		createBuffer();
		savedSpriteData = new byte[2000];
		backupSpriteData = new byte[2000];
		savedValues = new short[32];
		cameraTargetX = 64;
		cameraTargetY = 56;
		scratchBuffer = new short[1024];
		FRAMES_Data = new byte[16][];
		FRAMES_Offsets = new int[16][];
		FRAMES_SheetData = new short[16][][][];
		FRAMES_Index = new byte[16];
		FRAMES_Flags = new int[16];
		frameW8 = new byte[16];
		frameH8 = new byte[16];
		FRAMES_DataSize = new int[16];
		FRAMES_CompressionBits = new int[16];
		FRAMES_CompressionShift = new int[16];
		FRAMES_Count = new int[16];
		FRAMES_Sizes = new byte[16][];
		FRAMES_SheetCount = new int[16];
		FRAMES_Loaded = new boolean[16];
		// The lowest int means no top clip until something sets clipTop.
		clipTop = Integer.MIN_VALUE;
		TEXT_FontsIndex = new byte[16];
		GLYPH_Data = new byte[16][];
		GLYPH_RunData = new byte[16][];
		GLYPH_StartIndex = new short[16][];
		GLYPH_Count = new byte[16][];
		GLYPH_Indices = new byte[16][];
		GLYPH_CacheA = new byte[16][];
		GLYPH_CacheB = new byte[16][];
		FRAMES_Sheets = new byte[16][];
		GLYPH_Palettes = new short[16][][];
		GLYPH_PaletteFlags = new byte[16][];
		GLYPH_IndexedCache = new short[16][];
		GLYPH_FrameSets = new Image[16];
	}

	/**
	 * Marks every frame and glyph lane as having no palette or set chosen, then starts the loop;
	 * state starts at 1, so the first paint loads the assets.
	 */
	public GameCanvas() 
	{
		for( int i = 0 ; i < 16 ; i++ )
		{
			FRAMES_Index[ i ] = -1;
			TEXT_FontsIndex[ i ] = -1;
		}

		loadProgress = 0;
		new Thread(this).start();
	}

	// first call only flags the exit, the next one destroys the MIDlet
	final void handleBack() 
	{
		// Flags the exit; run sees the flag and calls handleBack again on its next pass.
		if (!exitRequested) 
		{
			exitRequested = true;
			return;
		}
		((MIDlet) GloftPOPC.instance).notifyDestroyed();
	}

	/**
	 * Stops the tune and reports the pause each time the canvas leaves the screen.
	 */
	protected final void hideNotify() 
	{
		stopSound(0);
		((MIDlet) GloftPOPC.instance).notifyPaused();
	}

	/**
	 * Forces a HUD redraw on return and turns running play (state 10) into the pause menu.
	 */
	protected final void showNotify() 
	{
		needsRedraw = true;
		if( state == 10 ) setState( 11 );
	}

	public final void run() 
	{
		// run executes on the event thread through callSerially, so each call schedules the next
		// one; the frame itself is drawn in paint.
		nowMillis = System.currentTimeMillis();
		if (!exitRequested) 
		{
			if (nowMillis > nextRepaintAt) 
			{
				nextRepaintAt = System.currentTimeMillis() + 80L;
				repaint();
			}
			Display.getDisplay( GloftPOPC.instance ).callSerially( this );

			// A pending URL is opened once through platformRequest; exitRequested is then set, so
			// the run already queued calls handleBack, which destroys the MIDlet at once.
			if( Platform.pendingUrl != null )
			{
				try
				{
					((MIDlet) GloftPOPC.instance).platformRequest( Platform.pendingUrl );
				}
				catch( Exception any ) { }
				Platform.pendingUrl = null;
				exitRequested = true;
				return;
			}
		}
		else
		{
			// Reached only when exitRequested is set; handleBack then destroys the MIDlet and
			// nothing is queued again.
			handleBack();
		}
	}

	protected final void paint( Graphics graphics )
	{
		screenGraphics = graphics;
		frameCounter++;

		// Only keys that went down since the previous frame count: with keysPrev 0 and keysDown
		// 16, keysPressed is 16 on this frame and 0 on the next while the key stays held.
		keysPressed = ( ~keysPrev ) & keysDown;
		keysPrev = keysDown;

		// Any exception from a screen is swallowed, so one failed frame does not stop the loop;
		// the key cleanup below still runs.
		try
		{
			switch(state)
			{
				// intro screens, assets load in the background
				case 0:
				{
					fillRows(graphics, 0, 0, 128);
					// Advances loading by one step per frame until loadStep reports 100.
					if( loadProgress < 100 )
					{
						loadProgress = loadStep();
					}
					// Timeline in frames: image 6 until 14, four 10-frame text pages up to 54,
					// image 4 up to 74, then the sound question.
					if(frameCounter < 15) 
					{
						if(frameCounter == 1)
						{
							// Composed once into frameBuffer on the first frame, then only copied
							// on the following frames.
							Image image = loadImage(6);
							fillRows(frameGraphics, 0, 0, 128);
							frameGraphics.drawImage(image, 64, 64, 3);
						}
						graphics.drawImage(frameBuffer, 0, 0, 20);
					}
					else if(frameCounter < 25) 
					{
						drawWrapped( texts[ 26 ], 0, 64, 12, 1, 20, 21, true, 0, 0);
					}
					else if(frameCounter < 35) 
					{
						drawWrapped( texts[ 27 ], 0, 64, 12, 1, 20, 21, true, 0, 0);
					}
					else if(frameCounter < 45) 
					{
						drawWrapped( texts[ 28 ], 0, 64, 12, 1, 20, 21, true, 0, 0);
					}
					else if(frameCounter < 55) 
					{
						drawWrapped( texts[ 29 ], 0, 64, 12, 1, 20, 21, true, 0, 0);
					}
					else if(frameCounter < 75) 
					{
						if(frameCounter == 55) 
						{
							Image image = loadImage( 4 );
							fillRows(frameGraphics, 0, 0, 128);
							frameGraphics.drawImage(image, 64, 64, 3 );
							System.gc();
						}
						graphics.drawImage(frameBuffer, 0, 0, 20);
					}
					else 
					{
						// asks whether to enable sound
						drawWrapped( texts[ 31 ], 0, 64, 52, 1, 20, 21, true, 0, 0);
						drawLabels( texts[ 20 ], texts[ 19 ]);

						// Mask 24576 is 8192 | 16384, so either of those keys answers yes; mask
						// 4096 answers no.
						if(isPressed(24576)) 
						{
							soundOn = true;
							playSound(1);
							setState(58);
						} 
						else if(isPressed(4096)) 
						{
							soundOn = false;
							setState(58);
						}
					}
					break;
				}
				case 1:
				{
					// First call loads the pack directory, platform and sounds; the second moves
					// to the intro with loadProgress back at 0, so loadStep begins with its first
					// step.
					if( loadProgress == 0 )
					{
						loadAssets();
						Platform.init( GloftPOPC.instance );
						loadSounds();
						loadProgress = 5;
					}
					else
					{
						setState(0);
						frameCounter = 0;
						loadProgress = 0;
						// Closes any stream left open by the loaders.
						setStream(null);
					}
					break;
				}
				// exit confirmation
				case 3:
				{
					fillRows( graphics, 0, 0, 128 );
					drawWrapped( texts[ 34 ], 0, 64, 54, 1, 2, 21, false, 0, 0);
					drawLabels( texts[ 20 ], texts[ 19 ]);

					// 8192 confirms through handleBack, which only sets exitRequested; run
					// destroys the MIDlet on its next pass.
					if( isPressed( 8192 ) )
						handleBack();
					else if( isPressed( 4096 ) )
						setState( returnState );
					break;
				}
				// scrolling text
				case 6:
				{
					fillRows(graphics, 0, 0, 128);
					// The text moves up three pixels per frame; drawWrapped returns true once the
					// last line has gone above the screen, and mask 4096 skips ahead.
					if( isPressed( 4096 ) ||
							drawWrapped( texts[ 32 ], 0, 64, 128 - frameCounter * 3, 1, 100, 21, true, 0, 0) ) 
					{
						if (pendingOption == 1) 
						{
							pendingOption = 0;
							setState(45);
						} 
						else 
						{
							setState(7);
						}
					}

					// Black bands over rows 0 to 14 and 113 to 127 hide text passing under the
					// labels.
					fillRows(graphics, 0, 0, 15);
					fillRows(graphics, 0, 113, 15 );
					drawLabels( texts[ 18 ], texts[ 15 ]);
					break;
				}
				// main menu
				case 7:
				{
					fillRows(graphics, 0, 0, 128);
					// Composes the background into frameBuffer only on the first frame of the
					// menu.
					if( frameCounter == 1 )
					{
						fillRows(frameGraphics, 0, 0, 128);
						Image image = loadImage(7);
						frameGraphics.drawImage(image, 10, 12, 0);
						Image image1 = loadImage(5);
						frameGraphics.drawImage(image1, 64, 110, 17);
						if( Platform.status == 0 && Platform.available )
							cursorImage = loadImage(8);
						System.gc();
						if( !needsSound )
							playSound(1);
						needsSound = false;
					}
					graphics.setClip(0, 0, 128, 128);
					graphics.drawImage(frameBuffer, 0, 0, 20);

					// Each expected key advances the sequence; the fourth in a row flips godMode
					// and starts over.
					if( isPressed( clipSizes[ menuCursor ] ) )
					{
						if( menuCursor++ >= 3 )
						{
							godMode = !godMode;
							menuCursor = 0;
						}
					}
					else if( anyKeyPressed() )
					{
						menuCursor = 0;
					}

					// Platform.available adds entry 2 and more than one unlocked level adds entry
					// 1, the level list; god mode forces menuAlpha, which has the list but not
					// entry 2.
					int[] menu;
					if( Platform.available )
						menu = unlockedLevels > 1 ? menuGamma : menuDelta;
					else
						menu = unlockedLevels > 1 ? menuAlpha : menuBeta;
					if( godMode )
						menu = menuAlpha;

					drawMenu(menu);
					if( menuLayout == 1 && frameCounter % 9 < 5 && Platform.status == 0 && Platform.available )
						graphics.drawImage(cursorImage, cursorX, 99, 20);
					moveSelection( menu.length );
					// onCommand acts only when a confirm key was pressed.
					onCommand( menu[ menuSel ] );
					returnState = 7;
					System.gc();
					break;
				}
				// level list
				case 8:
				{
					// God mode opens every level before the list is drawn.
					if( godMode )
						unlockedLevels = levelCount;
					fillRows(graphics, 0, 0, 128);
					Image image = loadImage(7);
					screenGraphics.drawImage(image, 10, 12, 0);
					// Centres the list for levelCount entries: with 5 levels, (128 - 10*5*4/3) / 2
					// + 28 = (128 - 66) / 2 + 28 = 59.
					int listTop = ( 128 - 10 * levelCount * 4 / 3 ) / 2 + 28;
					// At least one entry is listed even when unlockedLevels is 0.
					int count = unlockedLevels > 0 ? unlockedLevels : 1;
					String label = "";
					for( int i = 0 ; i < count ; i++ )
					{
						// The assignment in the first argument runs first, so the x position uses
						// this entry's label; anchor 4 draws it left-aligned from there.
						drawWrapped( label = texts[ 39 ] + " " + ( i + 1 ), 0, 64 - label.length() * 6 / 2 + 5, listTop + 10 * i, 4, levelCount, 21, true, 0, 0);
					}
					// The arrow goes left of the labels, using the width of the last label drawn.
					int arrowX = 64 - label.length() * 6 / 2 - 6 - 2;
					int arrowY = listTop + menuSel * 10 + 5;
					drawFrame(screenGraphics, 83, arrowX, arrowY - 4 + 1, 0, TEXT_FontsIndex[0]);
					drawLabels( texts[ 18 ], texts[ 16 ]);
					moveSelection( count );
					// Confirming loads the chosen level through state 9; 4096 returns to the main
					// menu.
					if( isPressed( 24576 ) )
					{
						selectedLevel = menuSel;
						menuSel = 0;
						setState( 9 );
					}
					else if( isPressed( 4096 ) )
					{
						menuSel = 0;
						setState( 7 );
					}
					break;
				}
				// level loading
				case 9:
				{
					// Stops the menu tune before loading starts.
					if( pendingSound == 1 )
						stopSound(1);

					// One loading step per frame. At 100 the objects are reset to the level start,
					// play is set up, and state 39 is entered directly with frameCounter cleared
					// by hand instead of through setState.
					if( loadLevelStep( selectedLevel ) >= 100 )
					{
						loadProgress = 0;
						restoreState( 1 );
						startLevel();
						needsRedraw = true;
						flashFrames = 0;
						resetPlay();
						frameCounter = 0;
						state = 39;
					}
					else
					{
						fillRows( graphics, 0, 0, 128 );
						drawWrapped( texts[ 61 + selectedLevel ], 0, 64, 61, 1, 2, 18, false, 0, 0);

						graphics.setColor( 0xffffff );
						// Progress bar from x 10: at 50 percent it ends at 10 + 108*50/100 = 64.
						graphics.drawLine( 10, 120, 10 + 108 * loadProgress / 100, 120 );
					}
					break;
				}
				// gameplay
				case 10:
				{
					// Game logic runs inside paint, one update per frame, before the scene is
					// drawn.
					updateSprites();

					// The play view starts below the 16-pixel HUD.
					graphics.translate( 0, 16 );
					drawSprites( graphics );

					// In god mode, key mask 1 (key '0') finishes the level unless the player's
					// action is 34.
					if( godMode && player.action != 34 && isPressed( 1 ) )
					{
						playSound(0);
						wantsAdvance = true;
					}

					graphics.translate( 0, -16 );

					drawHud( graphics );

					int aIconX = 0;
					int aIconY = 0;

					DirectUtils.getDirectGraphics( screenGraphics ).fillTriangle(3, 122, 9, 122, 6, 125, 0xffff0000);

					// Mask 8192 pauses; the rest of the frame is skipped.
					if( isPressed( 8192 ) )
					{
						setState( 11 );
						break;
					}

					// Level data is freed before the results screen, whose numbers setState(19)
					// collects from the counters.
					if( wantsAdvance )
					{
						releaseAssets();
						wantsAdvance = false;
						setState( 19 );
					}
					break;
				}
				// pause menu
				case 11:
				{
					// The scene is drawn without updating, then rows 88 to 127 are cleared for the
					// menu on top of it.
					graphics.translate( 0, 16 );
					drawSprites( graphics );
					graphics.translate( 0, -16 );
					fillRows( screenGraphics, 0, 88, 40 );
					drawHud( graphics );

					drawMenu(menuMain);
					moveSelection( menuMain.length );
					onCommand( menuMain[ menuSel ] );
					returnState = 11;
					break;
				}
				case 12:
				{
					// Restarts from the checkpoint: restoreState(0) copies savedSpriteData back,
					// then the level is set up again and play resumes.
					restoreState( 0 );
					startLevel();
					needsRedraw = true;
					flashFrames = 0;
					resetPlay();
					setState( 10 );
					break;
				}
				// level results
				case 19:
				{
					fillRows(graphics, 0, 0, 128);
					Image image = loadImage(7);
					screenGraphics.drawImage(image, 10, 12, 0);
					// playSound(0) sets pendingSound to 0, so the tune starts on the first frame
					// only while sound is on.
					if( pendingSound != 0 )
						playSound(0);
					graphics.setColor(0);
					graphics.fillRect(0, 56, 128, 59);
					graphics.setColor(0xffffff);
					graphics.drawLine(0, 52, 128, 52);
					graphics.drawLine(0, 66, 128, 66);
					graphics.drawLine(0, 112, 128, 112);
					if( frameCounter % 8 >= 4 )
					{
						drawWrapped( texts[ 56 ], 0, 64, 118, 1, 20, 21, true, 1, 0);
					}
					drawWrapped( texts[ 41 ], 0, 64, 54, 1, 1, 21, false, 1, 0);
					// Rows 0, 2 and 3 get labels, and rows 0 and 2 also get their weighted values;
					// row 1's place at y 79 shows the time drawn below.
					for( int i = 0 ; i < 4 ; i++ )
					{
						if( i != 1 )
							drawWrapped( texts[ 42 + i ], 0, 6, 55 + i * 10 + 14, 4, 1, 21, false, 1, 0);
						if( i != 1 && i != 3 )
							drawWrapped( stats[ i ] * statWeights[ i ] + "", 0, 121, 55 + i * 10 + 14, 8, 1, 21, false, 1, 0);
					}
					// the total counts up during the first frames; time under 450 seconds gives a bonus
					long total;
					// On frame 5, a final total of 950 shows as 950 * 5 / 10 = 475.
					if( frameCounter < 10 )
					{
						if( stats[ 1 ] < 450 )
							total = ( 450 - stats[ 1 ] + stats[ 0 ] * statWeights[ 0 ] + stats[ 2 ] * statWeights[ 2 ] ) * frameCounter / 10;
						else
							total = ( stats[ 0 ] * statWeights[ 0 ] + stats[ 2 ] * statWeights[ 2 ] ) * frameCounter / 10;
					}
					else if( stats[ 1 ] < 450 )
					{
						total = 450 - stats[ 1 ] + stats[ 0 ] * statWeights[ 0 ] + stats[ 2 ] * statWeights[ 2 ];
					}
					else
					{
						total = stats[ 0 ] * statWeights[ 0 ] + stats[ 2 ] * statWeights[ 2 ];
					}
					// Minutes are right-aligned and seconds left-aligned at the same x, with a
					// leading zero below 10: 65 seconds shows "(1:" and "05)".
					drawWrapped( "(" + minutes + ":", 0, 18, 79, 8, 1, 21, false, 1, 0);
					if( seconds >= 10 )
						drawWrapped( seconds + ")", 0, 18, 79, 4, 1, 21, false, 1, 0);
					else
						drawWrapped( "0" + seconds + ")", 0, 18, 79, 4, 1, 21, false, 1, 0);
					drawWrapped( total + "", 0, 121, 99, 8, 1, 21, false, 1, 0);
					if( stats[ 1 ] < 450 )
						drawWrapped( ( 450 - stats[ 1 ] ) + "", 0, 121, 79, 8, 1, 21, false, 1, 0);
					else
						drawWrapped( "0", 0, 121, 79, 8, 1, 21, false, 1, 0);
					// Continuing is accepted only once the count-up has finished on frame 10.
					if( isPressed( 16384 ) && frameCounter >= 10 )
						nextLevel();
					break;
				}
				// three pages of text
				case 22:
				{
					fillRows(graphics, 0, 0, 128);
					String page;
					// Centres the page: a 4-line page starts at (12 - 4 - 1) * 10 / 2 = 35, and
					// long pages start at 1.
					int tmpInitialOffset = ( 12 - countLines( page = texts[ 47 + cardIndex ], 0, 21, true ) - 1 ) * 10 / 2;
					if( tmpInitialOffset < 1 )
						tmpInitialOffset = 1;

					drawWrapped( page, 0, 64, tmpInitialOffset, 1, 14, 21, true, 0, 0);

					int tmpBeforeCounter = 0;

					drawWrapped( ( cardIndex + 1 ) + "-3", 0, 64, 118, 1, 20, 21, true, 0, 0);

					int cardCounterSize = 0;

					drawFrame(screenGraphics, 84, 49, 120, 0, TEXT_FontsIndex[0]);
					drawFrame(screenGraphics, 83, 76, 120, 0, TEXT_FontsIndex[0]);

					drawLabels(texts[18], texts[15]);

					if (isPressed(4096)) 
					{
						setState(returnState);
					}
					else if (isPressed(16)) 
					{
						// Mask 16 goes back a page, wrapping 0 to 2; mask 64 goes forward.
						cardIndex = ( cardIndex + 2 ) % 3;
					}
					else if (isPressed(64)) 
					{
						cardIndex = ( cardIndex + 1 ) % 3;
					}
					break;
				}
				case 24:
				{
					fillRows( graphics, 0, 0, 128 );

					int tmpLine1Len = countLines( texts[ 36 ], 0, 21, false );
					// Centres both texts together with a blank line between them.
					int tmpInitialOffset = ( 12 - ( tmpLine1Len + countLines( texts[ 37 ], 0, 21, false ) + 1 ) - 1 ) * 10 / 2;
					if( tmpInitialOffset < 1 )
						tmpInitialOffset = 1;
					drawWrapped( texts[ 36 ], 0, 64, tmpInitialOffset, 1, 20, 21, false, 0, 0);
					tmpInitialOffset += 10;
					drawWrapped( texts[ 37 ], 0, 64, tmpInitialOffset + tmpLine1Len * 10, 1, 20, 21, false, 0, 0);
					drawLabels( texts[ 20 ], texts[ 19 ]);

					// 8192 restarts from the checkpoint through state 12; 4096 frees the level and
					// returns to the main menu.
					if( isPressed( 8192 ) )
					{
						setState( 12 );
					}
					else if( isPressed( 4096 ) )
					{
						releaseAssets();
						setState( 7 );
					}
					break;
				}
				// quit to the main menu?
				case 27:
				{
					// The frozen view is offset by menuOffsetY, which startLevel sets to the HUD
					// height.
					graphics.translate( 0, menuOffsetY );
					drawSprites( graphics );
					graphics.translate( 0, -menuOffsetY );
					fillRows( screenGraphics, 0, 88, 40 );
					drawHud( graphics );
					drawWrapped( texts[ 35 ], 0, 64, 96, 1, 2, 21, false, 0, 0);
					drawLabels( texts[ 20 ], texts[ 19 ]);

					// Confirming frees the level data before going to the main menu; 4096 goes
					// back to the pause menu.
					if( isPressed( 8192 ) )
					{
						releaseAssets();
						setState( 7 );
					}
					else if( isPressed( 4096 ) )
					{
						setState( 11 );
					}
					break;
				}
				// restart the level?
				case 28:
				{
					graphics.translate( 0, menuOffsetY );
					drawSprites( graphics );
					graphics.translate( 0, -menuOffsetY );
					fillRows( screenGraphics, 0, 88, 40 );
					drawHud( graphics );
					drawWrapped( texts[ 13 ], 0, 64, 96, 1, 2, 21, false, 0, 0);
					drawLabels( texts[ 20 ], texts[ 19 ]);

					// setState runs first so state 12 comes next; restoreState(1) then resets the
					// objects to the level start and saves that as the checkpoint, which state 12
					// restores on the next frame.
					if( isPressed( 8192 ) )
					{
						setState( 12 );
						restoreState( 1 );
					}
					else if( isPressed( 4096 ) )
					{
						setState( 11 );
					}
					break;
				}
				// all levels done
				case 38:
				{
					fillRows( graphics, 0, 0, 128 );
					// Draws the final text and the label, then waits for confirmation.
					drawWrapped( texts[ 24 ], 0, 64, 64, 1, levelCount, 21, true, 0, 0);
					drawWrapped( texts[ 21 ], 0, 2, 118, 4, 1, 21, false, 0, 0);
					if( isPressed( 24576 ) )
					{
						try
						{
							// pendingOption makes the scrolling text in state 6 end at state 45.
							pendingOption = 1;
							setState( 6 );
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
					}
					break;
				}
				// story text before the first level
				case 39:
				{
					// Only the first level shows the story. It scrolls and starts over from the
					// bottom once it has left the top, and any key starts play. The level timer is
					// restarted here, so reading time is not counted.
					if (selectedLevel == 0) 
					{
						fillRows(graphics, 0, 0, 128);

						if( drawWrapped( texts[ 58 ], 0, 64, 128 - frameCounter * 3, 1, 100, 21, true, 0, 0) ) 
						{
							frameCounter = 0;
						}

						fillRows(graphics, 0, 0, 15);
						fillRows(graphics, 0, 108, 20);

						if (frameCounter % 8 >= 4) 
						{
							drawWrapped( texts[ 38 ], 0, 64, 112, 1, 20, 21, true, 0, 0);
						}

						if( anyKeyPressed() )
						{
							setState( 10 );
							levelStartMillis = System.currentTimeMillis();
						}
					} 
					else 
					{
						setState( 10 );
						levelStartMillis = System.currentTimeMillis();
					}
					break;
				}
				case 40:
				{
					// Stops any tune, then hands keys and drawing to Platform.
					if( pendingSound != -1 )
						stopSound( pendingSound );
					dispatchKeys();
					Platform.paint( graphics );
					break;
				}
				case 45:
				{
					fillRows( graphics, 0, 0, 128 );
					drawWrapped( texts[ 70 ], 0, 64, 25, 1, 14, 21, true, 0, 0);
					drawWrapped( texts[ 21 ], 0, 2, 118, 4, 1, 21, false, 0, 0);
					// With Platform.available, only 8192 leaves, opening the platform screen;
					// otherwise 24576 returns to the main menu.
					if( Platform.available )
					{
						if( isPressed( 8192 ) )
						{
							setState( 40 );
							Platform.init( GloftPOPC.instance );
							Platform.start( texts[ 33 ], 0 );
						}
						break;
					}
					if( isPressed( 24576 ) )
						setState( 7 );
					break;
				}
				case 58:
				{
					fillRows(graphics, 0, 0, 128);
					// Composes the title screen into frameBuffer once; later frames copy it and
					// blink the prompt.
					if( frameCounter == 1 )
					{
						fillRows(frameGraphics, 0, 0, 128);
						Image image = loadImage(7);
						frameGraphics.drawImage(image, 10, 12, 0);
						Image image1 = loadImage(5);
						frameGraphics.drawImage(image1, 64, 110, 17);
						System.gc();
					}
					graphics.setClip(0, 0, 128, 128);
					graphics.drawImage(frameBuffer, 0, 0, 20);
					if( frameCounter % 8 >= 4 )
						drawWrapped( texts[ 38 ], 0, 64, 96, 1, 20, 21, true, 0, 0);
					if( anyKeyPressed() )
						setState( 7 );
					break;
				}
				default:
					break;
			}
		}
		catch (Exception ie) 
		{
		}

		// The marker's clip and colour are set here because earlier screens leave their own clip
		// behind.
		if( godMode )
		{
			graphics.setClip(98, 2, 30, 15);
			graphics.setColor(0x00ff00);
			graphics.drawString("GOD", 98, 2, 0);
		}
		// Keys released before any frame saw them held have now counted as pressed once and are
		// dropped.
		keysDown &= ~releaseKeysDown;
		releaseKeysDown = 0;
	}

	// translates pressed keys into codes for the platform screen
	private static void dispatchKeys()
	{
		// Later checks override earlier ones, so masks 4, 16, 64 and 256 end up as 21, 23, 24 and
		// 32, not 3, 5, 7 and 9.
		int keys = 0;

		if( isPressed( 1 ) ) keys = 1;
		if( isPressed( 2 ) ) keys = 2;
		if( isPressed( 4 ) ) keys = 3;
		if( isPressed( 8 ) ) keys = 4;
		if( isPressed( 16 ) ) keys = 5;
		if( isPressed( 32 ) ) keys = 6;
		if( isPressed( 64 ) ) keys = 7;
		if( isPressed( 128 ) ) keys = 8;
		if( isPressed( 256 ) ) keys = 9;
		if( isPressed( 512 ) ) keys = 10;
		// 4096 also leaves the platform screen for the main menu and restarts the menu tune.
		if( isPressed( 4096 ) )
		{
			Platform.mode = 3;
			keys = 26;
			setState( 7 );
			playSound( 1 );
		}
		if( isPressed( 8192 ) ) keys = 25;
		if( isPressed( 4 ) ) keys = 21;
		if( isPressed( 256 ) ) keys = 32;
		if( isPressed( 16 ) ) keys = 23;
		if( isPressed( 64 ) ) keys = 24;
		if( isPressed( 16384 ) ) keys = 25;
		Platform.handleKey( keys );
	}

	/**
	 * Reopens the image resource on each call, skips to entry i through animOffsets, reads its
	 * bytes and closes the stream before decoding them; any failure returns null.
	 */
	final Image loadImage( int i ) 
	{
		Image image = null;
		try 
		{
			setStream(new DataInputStream(("").getClass().getResourceAsStream(imagePath)));
			int index = i;
			skipBytes((long) animOffsets[index]);
			byte[] buffer = new byte[animOffsets[index + 1] - animOffsets[index]];
			readBytes(buffer);
			setStream(null);
			System.gc();
			image = Image.createImage(buffer, 0, buffer.length);
		} 
		catch (Exception exception) 
		{
		}
		return image;
	}

	/**
	 * Fills full-width rows j to j + k - 1 with colour i and leaves the clip set to those rows, so
	 * later drawing on the same Graphics is clipped there until someone resets it.
	 */
	public static final void fillRows( Graphics graphics, int i, int j, int k )
	{
		graphics.setClip(0, j, 128, k );
		graphics.setColor( i );
		graphics.fillRect(0, j, 128, k );
	}

	/**
	 * Every screen change goes through here: besides switching state it resets per-screen
	 * counters, keeps play time net of pauses, collects results on entering 19 and saves progress
	 * on entering 9.
	 */
	static final void setState(int nextState) 
	{
		frameCounter = 0;
		cardIndex = 0;
		// menuSel survives trips into and out of the exit prompt.
		if( nextState != 3 && state != 3 ) menuSel = 0;
		// A move from state 24 to the pause menu is dropped, although frameCounter and cardIndex
		// have already been reset.
		if( state == 24 && nextState == 11 )
		{
			return;
		}
		// Paused at 10000 ms and resumed at 13000 ms moves levelStartMillis 3000 ms later.
		if( state == 11 )
		{
			levelStartMillis += System.currentTimeMillis() - pauseMillis;
		}
		if( nextState == 11 )
		{
			pauseMillis = System.currentTimeMillis();
		}
		if( nextState == 19 )
		{
			stats[ 2 ] = bonusCount;
			stats[ 3 ] = Sprite.maxHealth - player.health;
			stats[ 0 ] = Sprite.coins;
			// Whole seconds since the level started; 3725 seconds gives 62 minutes, capped to 59,
			// and 5 seconds.
			stats[ 1 ] = (int)( ( System.currentTimeMillis() - levelStartMillis ) / 1000L );
			minutes = stats[ 1 ] / 60;
			if( minutes >= 60 ) minutes = 59;
			seconds = stats[ 1 ] % 60;
			// Coins have been copied into stats, so the live counter starts over.
			Sprite.coins = 0;
		}
		if( nextState == 9 ) loadProgress = 0;
		state = nextState;
		// Progress is saved each time a level starts loading, with savedLevel pointing at it.
		if( state == 9 )
		{
			savedLevel = selectedLevel;
			saveGame();
		}
		if( state == 22 ) cardIndex = 0;
		if( nextState == 22 || nextState == 6 || nextState == 8 || nextState == 3 )
			needsSound = true;
		if( nextState == 45 )
			needsSound = false;
	}

	/**
	 * Rectangles are left, top, right and bottom with inclusive edges; one whose left equals its
	 * right counts as empty. Touching edges overlap: (0,0,10,10) and (10,5,20,20) do.
	 */
	static final boolean rectsOverlap(short[] rect1, short[] rect2)
	{
		return( rect1[ 0 ] != rect1[ 2 ] && 
				rect2[ 0 ] != rect2[ 2 ] && 
				rect1[ 0 ] <= rect2[ 2 ] && 
				rect1[ 2 ] >= rect2[ 0 ] && 
				rect1[ 1 ] <= rect2[ 3 ] && 
				rect1[ 3 ] >= rect2[ 1 ] );
	}

	/**
	 * Grows apply so it also covers rect.
	 */
	static final void unionRect(short[] apply, short[] rect)
	{
		apply[ 0 ] = ( short )( apply[ 0 ] < rect[ 0 ] ? apply[ 0 ] : rect[ 0 ] );
		apply[ 1 ] = ( short )( apply[ 1 ] < rect[ 1 ] ? apply[ 1 ] : rect[ 1 ] );
		apply[ 2 ] = ( short )( apply[ 2 ] > rect[ 2 ] ? apply[ 2 ] : rect[ 2 ] );
		apply[ 3 ] = ( short )( apply[ 3 ] > rect[ 3 ] ? apply[ 3 ] : rect[ 3 ] );
	}

	/**
	 * Moves the rectangle in place.
	 */
	static final void offsetRect(short[] applyRect, int offsetX, int offsetY)
	{
		applyRect[ 0 ] += offsetX;
		applyRect[ 2 ] += offsetX;
		applyRect[ 1 ] += offsetY;
		applyRect[ 3 ] += offsetY;
	}

	/**
	 * Integer estimate of sqrt(x*x + y*y): the sum of absolute values minus five eighths of the
	 * smaller. For (3,4) it gives 7 - 1 - 0 + 0 = 6; for (100,100) it gives 200 - 50 - 25 + 12 =
	 * 137 against a true 141.
	 */
	static final int approxDistance(int x, int y)
	{
		final int absx = x >= 0 ? x : -x;
		final int absy = y >= 0 ? y : -y;
		final int smaller = absx > absy ? absy : absx;
		final int approx = absx + absy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
		return( approx );
	}

	// samples the line between the points and fails on a wall tile
	static final boolean lineClear(int x1, int y1, int x2, int y2)
	{
		int x = x2 - x1;
		int y = y2 - y1;

		// Two samples per 8-pixel tile along the longer axis, and at least one: a 40-pixel
		// horizontal line takes 10 samples.
		int samples = Math.max( Math.abs( x / 8 ), Math.abs( y / 8 ) ) << 1;
		if( samples < 1 ) samples = 1;

		// Steps are in 8.8 fixed point so fractions add up; the start point is never tested, and
		// the last sample lands on the end point.
		x = ( x << 8 ) / samples;
		y = ( y << 8 ) / samples;

		x1 <<= 8;
		y1 <<= 8;
		for(int i = 0; i < samples; i++)
		{
			x1 += x;
			y1 += y;
			if( OBJECT_WALL_MASK == Sprite.tileAt( ( x1 >> 8 ) / LEV_TILE_WIDTH,
											  ( y1 >> 8 ) / LEV_TILE_HEIGHT ) ) return( false );
		}
		return( true );
	}

	/**
	 * Draws the top 16 rows only when needsRedraw is set: health from the left, pieces from the
	 * right and a two-digit coin counter, all from glyph lanes named in layoutBytes.
	 */
	final void drawHud( Graphics graphics )
	{
		final byte hudSet = layoutBytes[ 4 ];
		// The flash keeps the HUD redrawing for up to 15 frames.
		if(flashFrames > 0 && flashFrames < 16) 
		{
			flashFrames++;
			needsRedraw = true;
		}

		if(needsRedraw) 
		{
			graphics.setClip(0, 0, 128, 16);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 16);

			// Each health slot is 7 pixels wide; remaining health uses animation 3 and lost health
			// animation 2.
			for( int i = 0 ; i < Sprite.maxHealth ; i++ ) 
			{
				if(i < player.health)
				{
					drawAnimFrame(3, 0 + i * 7, 8, false, hudSet);
				}
				else if(i < Sprite.maxHealth)
				{
					drawAnimFrame( 2, 0 + i * 7, 8, false, hudSet );
				}
			}
			int counter = 0;

			// Pieces fill from the right edge: piece 0 at x 120, piece 1 at 113.
			if( totalPieces != 0 && Sprite.showPieces )
			{
				for( ; counter < totalPieces ; counter++ ) 
					if(counter < filledPieces)
						drawAnimFrame( 1, 128 - (counter*7+8), 8, false, hudSet );
					else if(counter < totalPieces)
						drawAnimFrame( 0, 128 - (counter*7+8), 8, false, hudSet );
			}

			int coins = Sprite.coins;

			final byte digitSet = layoutBytes[ 3 ];
			drawAnimFrame( 22, 48+10, 18, false, digitSet);
			// Digits are animations 12 to 21; 37 coins draws 15 and then 19.
			drawAnimFrame( 12 + coins / 10, 48+18, 16, false, digitSet);
			drawAnimFrame( 12 + coins % 10, 48 + 25, 16, false, digitSet);
		}
	}

	// returns true once the text has scrolled above the top of the screen
	static final boolean drawWrapped(String text, int line, int x, int y, int anchor, int numLines, int bottomMargin, boolean cyclicAlternation, int spriteIndex, int colorValue)
	{
		// Uses lane 0 as the font when none was set; colorValue then selects the font palette.
		if( TEXT_FontsIndex[ 0 ] == -1 ) TEXT_FontsIndex[ 0 ] = 0;

		setAnim(colorValue, TEXT_FontsIndex[0]);

		screenGraphics.setClip( 0, 0, 128, 128 );

		// line marks the start of the current line and tmplinecounter its end; up to numLines
		// lines are drawn 10 pixels apart.
		int tmplinecounter = line;
		int lineSize = text.length();
		for( int i = 0; i < numLines; i++ )
		{
			// lines end at '|' or are wrapped at a space
			if( cyclicAlternation )
			{
				while( ( tmplinecounter < lineSize ) && ( text.charAt( tmplinecounter ) != '|' ) ) 
				{
					tmplinecounter++;
				}
			}
			else if( ( tmplinecounter = tmplinecounter + bottomMargin ) < lineSize ) 
			{
				// Jumps bottomMargin characters ahead and backs up to the nearest space, ending
				// the line just after it: start 0, margin 21 and a space at 15 give characters 0
				// to 15.
				while( ( tmplinecounter > line ) && ( text.charAt( tmplinecounter ) != ' ' ) ) 
				{
					tmplinecounter--;
				}
				if( tmplinecounter > line ) tmplinecounter++;
			}
			else tmplinecounter = lineSize;

			// Lines below the screen end drawing; lines at or above y 0 are not drawn but still
			// advance, which is how scrolled text leaves the top.
			if( y > 128 ) 
			{
				return false;
			}

			if( y > 0 )
				drawString(text, line, tmplinecounter, x, y, anchor, -1 );

			// On the last line, returns true only if it is above the screen.
			if( tmplinecounter == lineSize ) 
			{
				if( y < 0 ) return true;
				return false;
			}
			y += 10;
			if(cyclicAlternation) 
			{
				// Steps over the '|' that ended the line.
				tmplinecounter++;
			}

			line = tmplinecounter;
		}

		if( y < 0 ) return true;
		return false;
	}

	// anchor 8 aligns right, 1 centers, 4 skips measuring
	static final void drawString(String string, int offset, int limit, int x, int y, int anchor, int colors)
	{
		// Two passes over characters offset to limit - 1: the first maps them to glyphs and sums
		// widths for alignment, the second draws each glyph bottom-aligned in a 10-pixel row.
		int offx = x;
		final short[] symbols = new short[string.length()];
		int szx = 0;
		for(int i = offset; i < limit ; i++) 
		{
			char c = string.charAt(i);

			int index;
			// Letters and digits are mapped by offset; other characters are searched in sSY, and
			// -1 means not found, so that character is neither drawn nor spaced.
			if( c >= 'a' && c <= 'z' ) index = c - 'a' + lowerBase;
			else if( c >= 'A' && c <= 'Z' ) index = c - 'A' + upperBase;
			else if( c >= '0' && c <= '9' ) index = c - '0' + digitBase;
			else index = sSY.indexOf(c);

			symbols[i - offset] = (short) index;
			if( index >= 0 && anchor != 4 ) 
			{
				// Glyph 0 is the space, a fixed 2 pixels wide; other glyphs take their width from
				// FRAMES_Sizes plus colors as spacing, and drawWrapped passes -1.
				if( index == 0 ) 
				{
					szx += 2;
				} 
				else 
				{
					szx += FRAMES_Sizes[ TEXT_FontsIndex[ 0 ] ][ index << 1 ] + colors;
				}
			}
		}

		if( anchor == 8 ) 
		{
			offx = x - szx;
		} 
		else if( anchor == 1 ) 
		{
			// Centred: a 40-pixel string at x 64 starts at 44.
			offx = x - ( szx >> 1 );
		}
		for(int i = offset; i < limit ; i++) 
		{
			short sym;
			if( ( sym = symbols[ i - offset ] ) > 0 ) 
			{
				// Aligns glyph bottoms at y + 9: a glyph 7 pixels high is drawn at y + 2.
				final byte szy = FRAMES_Sizes[ TEXT_FontsIndex[ 0 ] ][ 1 + ( sym << 1 ) ];
				drawFrame( screenGraphics, sym, offx, y + 10 - szy - 1, 0, TEXT_FontsIndex[ 0 ] );
			}
			if( sym >= 0 ) 
			{
				if( sym == 0 ) 
				{
					offx += 2;
				} 
				else 
				{
					offx += FRAMES_Sizes[ TEXT_FontsIndex[ 0 ] ][ sym << 1 ] + colors;
				}
			}
		}
	}

	/**
	 * Counts lines with the same splitting rules as drawWrapped, so screens can centre a text
	 * vertically before drawing it.
	 */
	static final int countLines(String text, int line, int bottomMargin, boolean usePipes)
	{        
		int tmpFixedLen = line;
		int tmpStringLength = text.length();
		int tokensCounter = 0;
		do 
		{
			if( usePipes ) 
			{
				while( ( tmpFixedLen < tmpStringLength ) && ( text.charAt( tmpFixedLen ) != '|' ) ) tmpFixedLen++;
			} 
			else 
			{
				if( ( tmpFixedLen = tmpFixedLen + bottomMargin ) < tmpStringLength ) 
				{
					while( ( tmpFixedLen > line ) && ( text.charAt( tmpFixedLen ) != ' ' ) ) tmpFixedLen--;
					if( tmpFixedLen > line ) ++tmpFixedLen;
				} 
				else tmpFixedLen = tmpStringLength;
			}
			++tokensCounter;
			if( tmpFixedLen == tmpStringLength) return( tokensCounter );
			if( usePipes ) ++tmpFixedLen;
			line = tmpFixedLen;
		} while(true);
	}

	// the first label goes to the right softkey, the second to the left one
	final void drawLabels( String right, String left )
	{
		// Left label left-aligned at x 2, right label right-aligned at x 126, both at y 118.
		drawWrapped( left, 0, 2, 118, 4, 1, 21, false, 1, 0 );
		drawWrapped( right, 0, 126, 118, 8, 1, 21, false, 1, 0 );
	}

	/**
	 * Shows only the selected entry, centred at y 96 between two arrow frames; entry 8 gets the
	 * sound state appended, and entry 2 moves left when Platform.status is 0.
	 */
	final void drawMenu(int[] indices) 
	{
		bobPhase = 2 - bobPhase;
		String label = texts[ indices[ menuSel ] ];
		if( indices[ menuSel ] == 8 ) label = label + texts[ soundOn ? 19 : 20 ];

		if( indices[ menuSel ] == 2 )
		{
			menuLayout = 1;
			if(Platform.status == 0)
				drawWrapped(label, 0, 56, 96, 1, 1, 21, false, 0, 1);
			else
				drawWrapped(label, 0, 64, 96, 1, 1, 21, false, 0, 1);
		}
		else
		{
			menuLayout = 0;
			drawWrapped(label, 0, 64, 96, 1, 1, 21, false, 0, 0);
		}

		// Width estimate of 6 pixels per character plus two characters: a 10-character label is 72
		// wide, which puts the arrows at 24 and 101 before bobPhase.
		int labelWidth = ( label.length() + 2 ) * 6;
		screenGraphics.setClip( 0, 0, 128, 128 );

		textLeft = 64 - labelWidth / 2 - 4;
		textRight = 64 + labelWidth / 2 + 4 - 3;

		if(textLeft - 9 < 10)
		{
			textLeft = 22;
		}
		if(textRight + 9 > 120)
		{
			textRight = 110;
		}

		if( indices[ menuSel ] == 2 )
		{
			drawFrame( screenGraphics, 84, textLeft - bobPhase - 9, 98, 0, TEXT_FontsIndex[0]);
			drawFrame( screenGraphics, 83, textRight + bobPhase + 9, 98, 0, TEXT_FontsIndex[0]);
			cursorX = 64 + labelWidth / 3 + 4 - 5;
		}
		else
		{
			drawFrame( screenGraphics, 84, 64 - labelWidth / 2 - bobPhase - 4, 98, 0, TEXT_FontsIndex[0]);
			drawFrame( screenGraphics, 83, 64 + labelWidth / 2 + bobPhase + 4 - 3, 98, 0, TEXT_FontsIndex[0]);
		}

		drawLabels( texts[ 15 ], texts[ 16 ]);
	}

	/**
	 * Mask 20 (4 | 16) moves up and 320 (64 | 256) moves down, wrapping at both ends; returns
	 * whether the selection moved.
	 */
	final boolean moveSelection( int menuSize )
	{
		if( isPressed( 20 ) )
		{
			menuSel--;
			if( menuSel < 0 ) menuSel = menuSize - 1;
			return true;
		}
		if( isPressed( 320 ) )
		{ 
			menuSel++;
			if( menuSel >= menuSize ) menuSel = 0;
			return true;
		}
		return false;
	}

	final void onCommand(int selection) 
	{
		// Acts only on mask 24576, either confirm key.
		if( isPressed( 24576 ) ) 
		{
			// setState resets frameCounter anyway, but the sound toggle does not call it, so the
			// main menu reruns its first-frame setup two frames later.
			frameCounter = -1;
			switch(selection) 
			{
				case 0:
					selectedLevel = 0;
					setState( 9 );
					return;
				case 1:
					setState( 8 );
					return;
				case 2:
					setState( 40 );
					Platform.init( GloftPOPC.instance );
					Platform.start( texts[ 33 ], 0 );
					return;
				case 5:
					setState( 6 );
					return;
				case 6:
					setState( 22 );
					return;
				case 7:
					System.gc();
					setState( 3 );
					return;
				case 8:
					// Turning sound off stops the tune; turning it on in the pause menu plays tune
					// 3.
					soundOn = !soundOn;
					if(!soundOn) 
					{
						stopSound(0);
						return;
					} 
					if( state == 11 )
						playSound(3);
					break;
				case 10:
					setState( 10 );
					return;
				case 11:
					setState( 27 );
					return;
				case 12:
					setState( 28 );
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Value in rangeMin..rangeMax inclusive: for 3 to 5 it is |n| % 3 + 3.
	 */
	static final int randomRange(int rangeMin, int rangeMax) 
	{
		return( Math.abs( RND_GEN.nextInt() ) % ( rangeMax - rangeMin + 1 ) + rangeMin );
	}

	/**
	 * Creates the random generator and reads the three tables from section 3 as big-endian byte
	 * pairs; a read error leaves the remaining entries as they were.
	 */
	static final void loadHeader() 
	{
		RND_GEN = new Random();
		try 
		{
			setStream(openSection("/d.b", 3));

			for(int i = 0; i < 33; i++) 
			{
				curveA[i] = toShort(readByte(), readByte());
			}

			for(int i = 0; i < 65; i++) 
			{
				curveB[i] = toShort(readByte(), readByte());
			}

			for(int i = 0; i < 65; i++) 
			{
				curveC[i] = toShort(readByte(), readByte());
			}

			setStream(null);
		} 
		catch (Exception exception) 
		{
		}
	}

	/** closes the current stream and switches to the given one */
	static final void setStream( DataInputStream stream )
		throws Exception
	{
		// The table of the old stream is dropped with it, since its offsets do not apply to the
		// new one.
		if( dataStream != null )
		{
			chunkOffsets = null;
			dataStream.close();
		}
		dataStream = stream;
	}

	/**
	 * Reads a chunk table at the stream position: a count followed by count end offsets, with
	 * chunkOffsets[0] = 0. Offsets count from the first byte after the table.
	 */
	static final void readIndex()
		throws Exception
	{
		chunkIndex = 0;
		loadIndex = 0;
		chunkCount = readShort();
		chunkOffsets = new int[ chunkCount + 1 ];
		chunkOffsets[ 0 ] = 0;
		for( int i = 1 ; i < chunkCount + 1 ; i++ )
		{
			chunkOffsets[ i ] = readInt2();
		}
	}

	/** skip bytes */
	static final void skipBytes( long bytesToSkip )
		throws Exception
	{
		dataStream.skip( bytesToSkip );
	}

	/** return byte value */
	static final byte readByte()
		throws Exception
	{
		return( dataStream.readByte() );
	}

	/** fill the array from the stream */
	static final void readBytes( byte[] b )
		throws Exception
	{
		dataStream.readFully( b );
	}

	/** return string value */
	static final String readString()
		throws Exception
	{
		return( dataStream.readUTF() );
	}

	/** return short value */
	static final short readShort()
		throws Exception
	{
		return( dataStream.readShort() );
	}

	/**
	 * Big-endian pair; the low byte is masked so its sign does not spread: (0x01, 0xFF) gives
	 * 0x01FF.
	 */
	static final short toShort( byte high, byte low )
	{
		return( (short)( ( high << 8 ) | ( low & 255 ) ) );
	}

	/** return int value */
	static final int readInt2()
		throws Exception
	{
		return( dataStream.readInt() );
	}

	/**
	 * Big-endian; every byte is masked to 8 bits.
	 */
	static final int toInt(byte b1, byte b2, byte b3, byte b4) 
	{
		return( ( ( b1 & 0xff ) << 24 ) | ( ( b2 & 0xff ) << 16 ) | 
					( ( b3 & 0xff ) << 8 ) | (b4 & 0xff) );
	}

	/**
	 * Reads a big-endian int from b at n; writeIntAt is its inverse.
	 */
	static final int readIntAt(byte[] b, int n)
	{
		return( ( ( b[ n++ ] & 0xff ) << 24 ) | ( ( b[ n++ ] & 0xff ) << 16 ) | 
					( ( b[ n++ ] & 0xff ) << 8 ) | ( b[ n ] & 0xff) );
	}

	static final void writeIntAt( byte[] data, int offset, int n ) 
	{
		data[ offset++ ] = (byte)( 0xff & ( n >> 24 ) );
		data[ offset++ ] = (byte)( 0xff & ( n >> 16 ) );
		data[ offset++ ] = (byte)( 0xff & ( n >> 8 ) );
		data[ offset ] = (byte)( 0xff & n );
	}

	// upper-cases the texts but keeps characters above 'z' as they were
	static final String[] loadTexts(int lang)
		throws Exception 
	{
		setStream(openSection("/d.b", 1));

		// Section 1 holds one chunk of texts per language; lang chooses the chunk.
		readIndex();
		skipBytes((long) chunkOffsets[lang]);

		short offsetCount = readShort();
		String[] tmpTexts = new String[offsetCount];

		for(int i = 0; i < offsetCount; i++) 
		{
			tmpTexts[ i ] = dataStream.readUTF();

			// Both arrays are indexed by j, so toUpperCase must keep the length. 'é' upper-cases
			// to 'É', which is above 'z', so 'é' is kept.
			char[] chars = tmpTexts[ i ].toCharArray();
			tmpTexts[ i ] = tmpTexts[ i ].toUpperCase();
			char[] newchars = tmpTexts[ i ].toCharArray();
			for(int j = 0; j < newchars.length; j++) 
			{
				if(newchars[j] > 'z') newchars[j] = chars[j];
			}
			tmpTexts[ i ] = new String(newchars);
		}
		setStream(null);
		return tmpTexts;
	}

	/**
	 * Reads the asset directory from section 4, then loads the texts for language 0 and patches
	 * two of them. It returns 100 even when reading fails.
	 */
	static final int loadAssets()
	{
		try 
		{
			System.gc();

			setStream(openSection("/d.b", 4));

			iconPath = "/" + readString();
			spritePath = "/" + readString();
			levelPathPrefix = "/" + readString();
			imagePath = "/" + readString();
			readString();
			readString();

			// Counts are signed bytes, so each table holds at most 127 entries plus its end
			// offset.
			tileCount = readByte();
			tileOffsets = new int[tileCount + 1];
			for (int i = 0; i < tileCount + 1; i++) 
			{
				tileOffsets[i] = toInt(readByte(), readByte(), readByte(), readByte());
			}

			imageCount = readByte();
			imageOffsets = new int[imageCount + 1];
			for (int i = 0; i < imageCount + 1; i++) 
			{
				imageOffsets[i] = toInt(readByte(), readByte(), readByte(), readByte());
			}

			animCount = readByte();
			animOffsets = new int[animCount + 1];
			for (int i = 0; i < animCount + 1; i++) 
			{
				animOffsets[i] = toInt(readByte(), readByte(), readByte(), readByte());
			}

			levelCount = readByte();
			levelOffsets = new int[levelCount + 1];
			for (int i = 0; i < levelCount + 1; i++) 
			{
				levelOffsets[i] = toInt(readByte(), readByte(), readByte(), readByte());
			}
			// One byte per level, then three tables that share one length.
			rawBytes = new byte[levelCount];
			readBytes(rawBytes);

			byte len = readByte();
			layoutBytes = new byte[len];
			readBytes(layoutBytes);
			flagBytes = new byte[len];
			readBytes(flagBytes);
			colorFlags = new byte[len];
			for (int i = 0; i < len; i++) 
			{
				colorFlags[i] = readByte();
				// Forces bit 7 on in every stored byte.
				colorFlags[i] |= 0xffffff80;
			}

			setStream(null);

			System.gc();

			texts = loadTexts(0);

			// puts the MIDlet version into the text after "|VERS"
			String version = ((MIDlet) GloftPOPC.instance).getAppProperty("MIDlet-Version");
			String about = texts[ 32 ];
			int foo = about.indexOf("|VERS");
			int bar = about.indexOf('|', foo + 1);
			// Keeps "|VERS" and the four characters after it, inserts the version, and resumes at
			// the next '|'.
			texts[ 32 ] = about.substring(0, foo + 9) + version + about.substring(bar);

			// Entry 8 is the sound menu label; drawMenu appends the on or off text after this ":
			// ".
			texts[ 8 ] = texts[ 8 ] + ": ";
		} 
		catch (Exception e) 
		{
		}

		return 100;
	}

	// loads the game data a step per call and returns the progress in percent
	static final int loadStep()
	{
		int i;

		try 
		{
			System.gc();

			// Steps: saved progress and tables; open the sprite resource; one entry per call up to
			// 60; close; open the icon resource; one glyph lane per call up to 99; close at 100.
			if( loadProgress < 5 )
			{
				// loadGame needs levelCount, so loadAssets must have run first.
				loadGame();
				loadHeader();
				loadProgress = 5;
			}
			else if( loadProgress < 6 )
			{
				setStream(new DataInputStream(("").getClass().getResourceAsStream(spritePath)));
				loadProgress = 6;
			}
			else if( loadProgress < 8 )
			{
				images = new Image[imageCount];
				loadProgress = 8;
				loadIndex = 0;
			}
			else if( loadProgress < 60 )
			{
				i = loadIndex;
				// Each entry starts with a flag byte: packed entries become the frame set of the
				// lane with the same index, others become images from their remaining bytes.
				boolean packed = readByte() != 0;
				if( packed )
				{
					FRAMES_Loaded[i] = true;
					loadSprite(i);
				}
				else
				{
					byte[] buffer = new byte[imageOffsets[i + 1] - imageOffsets[i] - 1];
					readBytes(buffer);
					images[i] = Image.createImage(buffer, 0, buffer.length);
				}
				// Spreads what is left over the entries left: at 8 with 13 entries remaining it
				// adds 4, and the last entry brings it to exactly 60.
				loadProgress += (60 - loadProgress) / (imageCount - loadIndex);
				loadIndex++;
			}
			else if( loadProgress < 61 )
			{
				setStream(null);
				loadProgress = 61;
			}
			else if( loadProgress < 62 )
			{
				setStream(new DataInputStream(("").getClass().getResourceAsStream(iconPath)));
				loadProgress = 62;
			}
			else if( loadProgress < 63 )
			{
				loadProgress = 63;
				loadIndex = 0;
			}
			else if( loadProgress < 99 )
			{
				i = loadIndex;
				loadSpriteSet(i);
				// Same spreading over tileCount glyph lanes up to 99.
				loadProgress += (99 - loadProgress) / (tileCount - loadIndex);
				loadIndex++;
			}
			else
			{
				setStream(null);
				loadProgress = 100;
			}

			System.gc();
		}
		catch( Exception any )
		{
		}
		return( loadProgress );
	}

	// loads a level a step per call and returns the progress in percent
	static final int loadLevelStep(int number)
	{
		int i, j, k;

		try 
		{
			// Frees the previous level before reading the next one.
			if( loadProgress < 1 )
			{
				releaseAssets();
				loadProgress = 1;
			}
			else if( loadProgress < 3 )
			{
				// Each level's tile layers are a separate resource named by the prefix plus the
				// level number.
				setStream(new DataInputStream(("").getClass().getResourceAsStream(levelPathPrefix + number)));
				loadProgress = 3;
			}
			else if( loadProgress < 5 )
			{
				// A skipped byte, then the layer count.
				readByte();
				layerCount = readByte();
				layerWidths = new int[layerCount];
				layerHeights = new int[layerCount];
				layerPixWidths = new int[layerCount];
				layerPixHeights = new int[layerCount];
				layerData = new byte[layerCount][];
				layerTiles = new int[layerCount];
				loadProgress = 5;
				loadIndex = 0;
			}
			else if( loadProgress < 20 )
			{
				i = loadIndex;
				// Per layer: tile-set id, width and height in tiles, two skipped bytes and 10
				// more, then width * height tile bytes.
				layerTiles[i] = readByte();
				layerWidths[i] = readShort();
				layerHeights[i] = readShort();
				readByte();
				readByte();
				skipBytes(10L);
				layerPixWidths[i] = layerWidths[i] * LEV_TILE_WIDTH;
				layerPixHeights[i] = layerHeights[i] * LEV_TILE_HEIGHT;
				final int dataSize = layerWidths[i] * layerHeights[i];
				layerData[i] = new byte[dataSize];
				readBytes(layerData[i]);
				loadProgress += (20 - loadProgress) / (layerCount - loadIndex);
				loadIndex++;
			}
			else if( loadProgress < 21 )
			{
				setStream(null);
				loadProgress = 21;
			}
			else if( loadProgress < 22 )
			{
				// Layer 2 is remapped and never drawn: -1 becomes 0 and 3 becomes
				// OBJECT_WALL_MASK. At least three layers must exist.
				for (int i2 = 0; i2 < layerData[2].length; i2++) 
				{
					if (layerData[2][i2] == -1) 
					{
						layerData[2][i2] = 0;
					} 
					else if (layerData[2][i2] == 3) 
					{
						layerData[2][i2] = 10;
					}
				}
				loadProgress = 22;
			}
			else if( loadProgress < 23 )
			{
				setStream(new DataInputStream( ("").getClass().getResourceAsStream(imagePath) ) );
				loadProgress = 23;
				loadIndex = 0;
				chunkIndex = 0;
			}
			else if( loadProgress < 40 )
			{
				i = loadIndex;

				// Layer 2 has no tile set to load.
				if( i != 2 ) 
				{
					// layers sharing a tile set load it only once
					if( ( k = findSameShape(i) ) == i )
					{
						j = layerTiles[i];
						// The image resource is only read forward, so chunkIndex holds the bytes
						// already consumed and each skip is relative to it; tile sets must follow
						// each other in increasing offset order.
						skipBytes( (long) ( animOffsets[j] - chunkIndex ) );
						// Layer i's tiles go into frame lane 14 + i, the lane drawTiles draws that
						// layer with.
						loadSprite( 14 + i );
						chunkIndex = animOffsets[ j + 1 ];
						System.gc();
					}
					System.gc();
				}
				loadProgress += (40 - loadProgress) / (layerCount - loadIndex);
				loadIndex++;
			}
			else if( loadProgress < 41 )
			{
				setStream(null);
				loadProgress = 41;
			}
			else if( loadProgress < 46 )
			{
				loadProgress = 46;
				loadIndex = 0;
			}
			else if( loadProgress < 65 )
			{
				// These steps only advance the percentage.
				loadProgress += (65 - loadProgress) / (layerCount - loadIndex);
				loadIndex++;
			}
			else if( loadProgress < 66 )
			{
				// The level's object data comes from section 0 at levelOffsets[number].
				setStream(openSection("/d.b", 0));
				skipBytes( (long) levelOffsets[ number ] );
				loadProgress = 66;
			}
			else if( loadProgress < 70 )
			{
				// Flags, two skipped shorts, the object count and the total size of the object
				// data.
				mapFlags = toInt(readByte(), readByte(), readByte(), readByte());
				readShort();
				readShort();
				spriteTotal = readShort();
				spriteOffsets = new short[ spriteTotal ];
				spriteIndex = new byte[ spriteTotal ];
				spriteMasks = new long[ spriteTotal ];
				short dsz = readShort();
				spriteData = new byte[ dsz ];
				loadProgress = 70;
			}
			else if( loadProgress < 77 )
			{
				byte tmpSize;
				short tmpOffset = 0;
				// Each record is a size byte, not stored, followed by size + 12 bytes; sizes 4 and
				// 0 give offsets 0 and 16.
				for( int i2 = 0; i2 < spriteTotal; i2++ )
				{
					short offset = tmpOffset;

					spriteOffsets[ i2 ] = offset;
					tmpSize = readByte();

					for( int i3 = tmpSize + 12, j2 = 0; j2 < i3; j2++ )
						spriteData[ offset + j2 ] = readByte();
					tmpOffset += tmpSize + 12;
				}
				entityCount = readShort();
				loadProgress = 77;
			}
			else if( loadProgress < 80 )
			{
				loadProgress = 80;
			}
			else if( loadProgress < 81 )
			{
				loadProgress = 81;
			}
			else if( loadProgress < 82 )
			{
				// A skipped byte, a text-chunk index (negative means none) and another skipped
				// byte; the pack stream is then closed.
				readByte();
				loadIndex = readByte();
				readByte();
				setStream(null);
				loadProgress = 82;
			}
			else if( loadProgress < 86 )
			{
				if( loadIndex >= 0 )
				{
					loadTexts(loadIndex);
				}
				loadProgress = 86;
			}
			else if( loadProgress < 88 )
			{
				// Keeps the freshly read objects as the level-start copy that restoreState(1) goes
				// back to.
				System.arraycopy(spriteData, 0, backupSpriteData, 0, spriteData.length);
				loadProgress = 88;
				loadIndex = 0;
			}
			else if( loadProgress < 100 )
			{
				int score = 0;
				System.gc();
				// Spreads the remaining percentage over imageCount so the last call lands on 100.
				loadProgress += (100 - loadProgress) / (imageCount - loadIndex);
				loadIndex++;
			}

			System.gc();
		}
		catch (Exception exception) 
		{
		}
		return loadProgress;
	}

	/**
	 * Drops the layers and object tables of the current level; the sprite pool and frame lanes
	 * stay.
	 */
	static final void releaseAssets()
	{
		releaseLayers();
		spriteData = null;
		spriteOffsets = null;
		spriteIndex = null;
		spriteMasks = null;
		scratchShorts = null;
		System.gc();
	}

	/**
	 * Clears all key state so keys held during loading are not taken as presses.
	 */
	static final void resetPlay()
	{
		keysPrev = 0;
		keysPressed = 0;
		keysDown = 0;
		releaseKeysDown = 0;
	}

	static final boolean isKeyHeld(int key)
	{
		if( ( keysDown & key ) != 0 ) return( true );
		return( false );
	}

	static final boolean anyKeyPressed()
	{
		if( keysPressed != 0 ) return( true );
		return( false );
	}

	static final boolean isPressed(int key)
	{
		if( ( keysPressed & key ) != 0 ) return( true );
		return( false );
	}

	/**
	 * Replaces keysDown with this key's mask, so only the last key pressed counts as held.
	 */
	protected final void keyPressed( int keyCode )
	{
		keysDown = keyToMask( keyCode );
	}

	// a key released before its press was seen is cleared after the next frame
	protected final void keyReleased( int keyCode )
	{
		// If a frame already saw the press, the key is cleared now; otherwise it stays until paint
		// has reported it once.
		if( ( keysPrev & keyToMask( keyCode ) ) != 0 )
		{
			keysDown &= ~keyToMask( keyCode );
			return;
		}
		releaseKeysDown |= keyToMask( keyCode );
	}

	/**
	 * Game-action codes, small positive codes and digit characters share masks: -5, 20 and '5' all
	 * give 16384. Unknown keys give 0 and do nothing.
	 */
	static final int keyToMask( int keyCode )
	{
		switch( keyCode )
		{
			case -7:
			case 22:
				return( 4096 );
			case -6:
			case 21:
				return( 8192 );
			case -5:
			case 20:
			case '5':
				return( 16384 );
			case -4:
			case 5:
			case '6':
				return( 64 );
			case -3:
			case 2:
			case '4':
				return( 16 );
			case -2:
			case 6:
			case '8':
				return( 256 );
			case -1:
			case 1:
			case '2':
				return( 4 );
			case '#':
				return( 2048 );
			case '*':
				return( 1024 );
			case '0':
				return( 1 );
			case '1':
				return( 2 );
			case '3':
				return( 8 );
			case '7':
				return( 128 );
			case '9':
				return( 512 );
			default:
				return( 0 );
		}
	}

	// links all sprite slots into the free list
	private static void initSpriteLists()
	{
		// The free list runs 0, 1, ..., 62 in order, so the first allocation after a reset, made
		// by startLevel, gets slot 0, the player.
		for( int i = 0 ; i < NUM_SPRITES_PER_LAYER ; i++ )
		{
			nextLinks[ i ] = (short) ( i + 1 );
			prevLinks[ i ] = (short) ( i - 1 );
			sprites[ i ].index = -1;
		}
		prevLinks[ 0 ] = -1;
		nextLinks[ NUM_SPRITES_PER_LAYER - 1 ] = -1;
		activeHead = -1;
		freeSprite = 0;
	}

	/**
	 * Sets up play from whatever spriteData holds, so it must follow restoreState: clears
	 * object-to-slot links, precomputes block masks, picks tile palettes, spawns slot 0, snaps the
	 * camera, redraws the whole map buffer and runs one update.
	 */
	static final void startLevel()
	{
		Sprite.resetAll();
		menuOffsetY = 16;
		wantsAdvance = false;
		for( int i = 0 ; i < spriteTotal ; i++ )
		{
			spriteIndex[ i ] = -1;
			spriteBounds( i, Sprite.tempBounds );
			spriteMasks[ i ] = tileMask( Sprite.tempBounds );
		}
		setAnim( ( mapFlags & 0x80 ) != 0 ? 1 : 0, 14 );
		setAnim( ( mapFlags & 0x80 ) != 0 ? 1 : 0, 15 );
		allocSprite( entityCount, true );
		player.activate();
		updateCamera( false );
		updateLayerView( viewX, viewY, true );
		frameTick = 0;
		needsRedraw = true;
		stopSound( 0 );
		updateSprites();
		System.gc();
	}

	/**
	 * Copies counters and spriteData into the checkpoint buffers. Before that, every live sprite
	 * stores flag bits with index 16385, which is 0x4001; in setSpriteAttr that form addresses
	 * byte 1 of an object's record, the byte updateSprites reads as flags.
	 */
	static final void saveCheckpoint()
	{
		savedValues[ 20 ] = (short) stats[ 5 ];
		savedValues[ 21 ] = (short) stats[ 4 ];
		savedValues[ 23 ] = (short) Sprite.coins;
		savedValues[ 24 ] = (short) bonusCount;
		for( int i = activeHead ; i >= 0 ; i = nextLinks[ i ] )
		{
			sprites[ i ].setFlag( -2147483646 );
			sprites[ i ].setVar( (short) 16385, sprites[ i ].flags & 0x300000ff );
		}
		System.arraycopy( spriteData, 0, savedSpriteData, 0, spriteData.length );
	}

	// 0 restores the checkpoint, anything else the level start
	static final void restoreState( int mode )
	{
		// Every slot is freed first, so startLevel can respawn from the restored data.
		initSpriteLists();
		if( mode == 0 )
		{
			System.arraycopy( savedSpriteData, 0, spriteData, 0, spriteData.length );
			stats[ 5 ] = savedValues[ 20 ];
			stats[ 4 ] = savedValues[ 21 ];
			Sprite.coins = savedValues[ 23 ];
			bonusCount = savedValues[ 24 ];
			return;
		}
		System.arraycopy( backupSpriteData, 0, spriteData, 0, spriteData.length );
		levelStartMillis = System.currentTimeMillis();
		stats[ 5 ] = 0;
		stats[ 4 ] = 0;
		Sprite.coins = 0;
		bonusCount = 0;
		// Saving right away makes the level start the first checkpoint.
		saveCheckpoint();
	}

	// spawns objects that come into view, frees the rest and updates the active sprites
	static final void updateSprites()
	{
		frameTick++;
		for( int i = spriteTotal - 1 ; i >= 0 ; i-- )
		{
			byte flags;
			// Objects with flag bit 4 count as visible wherever they are; others only while their
			// bounds overlap viewRect.
			boolean visible = ( ( flags = spriteData[ 1 + spriteOffsets[ i ] ] ) & 4 ) == 4 ||
				rectsOverlap( viewRect, spriteBounds( i, Sprite.tempBounds ) );
			byte slot = spriteIndex[ i ];
			if( visible )
			{
				Sprite sprite;
				// When the pool is full, allocSprite returns null and the object is tried again
				// next frame.
				if( slot < 0 && ( sprite = allocSprite( i, false ) ) != null )
					sprite.activate();
			}
			else
			{
				Sprite sprite;
				if( slot >= 0 && ( sprite = releaseSprite( slot ) ) != null )
					sprite.deactivate();
				// With both bits 0x10 and 0x02 set, bit 0x02 is cleared in the stored record as
				// the object leaves view: 0x13 becomes 0x11.
				if( ( flags & 0x12 ) == 18 )
					setSpriteAttr( i, (short) 16385, flags & ~2 );
			}
		}
		for( int i = activeHead ; i >= 0 ; i = iterSprite )
		{
			// The next link is read before update, so a sprite may be released during its own
			// update.
			iterSprite = nextLinks[ i ];
			Sprite sprite = sprites[ i ];
			sprite.update();
			if( ( colorFlags[ sprite.type ] & 0x10 ) != 0 )
				setCurrentSprite( sprite );
			sprite.postUpdate();
		}
		// The camera follows after every sprite has moved; dirtyFlag forces one full map redraw.
		updateCamera( true );
		updateLayerView( viewX, viewY, dirtyFlag );
		dirtyFlag = false;
	}

	/**
	 * After the last level, all levels unlock and the saved level goes back to 0 before the ending
	 * screen; otherwise the next level unlocks and loads. Progress is saved either way.
	 */
	static final void nextLevel()
	{
		selectedLevel++;

		if( selectedLevel == levelCount )
		{
			unlockedLevels = levelCount;
			savedLevel = 0;
			setState( 38 );
		}
		else
		{
			savedLevel = selectedLevel;
			if( unlockedLevels < selectedLevel + 1 )
				unlockedLevels = selectedLevel + 1;
			setState( 9 );
		}

		saveGame();
	}

	// draws the map, then the visible sprites sorted by depth
	static final void drawSprites( Graphics graphics )
	{
		drawMap( graphics, viewX, viewY );
		int head = -1;
		for( int i = activeHead ; i >= 0 ; i = nextLinks[ i ] )
		{
			int depth;
			// Only sprites with non-negative depth and flag 0x80000008 (-2147483640) are drawn.
			// Insertion keeps depth ascending, so lower depths draw first and end up underneath; a
			// sprite goes before others of equal depth.
			if( ( depth = sprites[ i ].depth ) >= 0 && sprites[ i ].hasFlag( -2147483640 ) )
			{
				int next = head;
				int prev = -1;
				for( ; next >= 0 && sprites[ next ].depth < depth ; next = drawLinks[ next ] )
					prev = next;
				if( prev < 0 )
					head = i;
				else
					drawLinks[ prev ] = i;
				drawLinks[ i ] = next;
			}
		}
		iterSprite = head;
		while( iterSprite >= 0 )
		{
			sprites[ iterSprite ].draw( graphics );
			iterSprite = drawLinks[ iterSprite ];
		}
	}

	/**
	 * Sets the point updateCamera will move toward on its next call.
	 */
	static final void setCameraTarget(int x, int y)
	{
		cameraTargetX = x;
		cameraTargetY = y;
	}

	/**
	 * Clamps the target so the 128x112 view stays inside layer 0; with scroll false the view jumps
	 * there and the target is moved to match, otherwise the view eases toward it.
	 */
	static final void updateCamera( boolean scroll )
	{
		int targetX = cameraTargetX - 64;
		if( targetX < 0 )
		{
			targetX = 0;
		}
		// A 400-pixel-wide map clamps the view's x to at most 271.
		if( targetX >= layerPixWidths[ 0 ] - 128 )
		{
			targetX = layerPixWidths[ 0 ] - 128 - 1;
		}
		int targetY = cameraTargetY - 56;
		if( targetY < 0 )
		{
			targetY = 0;
		}
		if( targetY >= layerPixHeights[ 0 ] - 112 )
		{
			targetY = layerPixHeights[ 0 ] - 112 - 1;
		}

		if( scroll )
		{
			// limits the step to 30 pixels along the longer axis
			int dx = targetX - viewX;
			int dy = targetY - viewY;
			int absX = dx >= 0 ? dx : -dx;
			int absY = dy >= 0 ? dy : -dy;
			if( absX > absY )
			{
				if( absX > 30 )
				{
					// The slope in 8.8 fixed point keeps the direction: dx 60 and dy 20 become 30
					// and 9.
					int slope = ( dy << 8 ) / dx;
					dx = dx > 0 ? 30 : -30;
					dy = dx * slope >> 8;
				}
			}
			else if( absX < absY && absY > 30 )
			{
				int slope = ( dx << 8 ) / dy;
				dy = dy > 0 ? 30 : -30;
				dx = dy * slope >> 8;
			}
			// The view moves a quarter of the step horizontally and half vertically per frame: 30
			// and 9 move it by 7 and 4.
			viewX += dx / 4;
			viewY += dy / 2;
		}
		else
		{
			viewX = targetX;
			viewY = targetY;
			cameraTargetX = targetX + 64;
			cameraTargetY = targetY + 56;
		}
		viewRect[ 0 ] = (short) viewX;
		viewRect[ 1 ] = (short) viewY;
		viewRect[ 2 ] = (short) ( viewX + 128 );
		viewRect[ 3 ] = (short) ( viewY + 112 );
	}

	/**
	 * Takes the head of the free list and, if spawn accepts, records the slot for the object and
	 * pushes the slot onto the front of the active list. A negative type spawns without an object
	 * link. An empty pool or a refusal returns null and leaves the lists alone.
	 */
	static final Sprite allocSprite(int type, boolean init)
	{
		final short idx;
		if( ( idx = (short) freeSprite ) < 0 ) return( null );
		if( sprites[ idx ].spawn( idx, type, init ) )
		{
			if( type >= 0 ) spriteIndex[ type ] = (byte) idx;
			freeSprite = nextLinks[ idx ];
			if( freeSprite >= 0 ) prevLinks[ freeSprite ] = -1;
			nextLinks[ idx ] = activeHead;
			if( activeHead >= 0 ) prevLinks[ activeHead ] = idx;
			activeHead = idx;
			return( sprites[ idx ] );
		}
		return( null );
	}

	/**
	 * If release succeeds, unlinks the slot from the active list, clears the object's slot and
	 * pushes the slot onto the front of the free list, so the next spawn reuses it.
	 */
	static final Sprite releaseSprite(int idx)
	{
		final int type = sprites[ idx ].objectIndex;
		if( sprites[ idx ].release() )
		{
			if( type >= 0 ) spriteIndex[ type ] = -1;
			if( prevLinks[ idx ] >= 0) nextLinks[ prevLinks[ idx ] ] = nextLinks[ idx ];
			else activeHead = nextLinks[ idx ];
			if( nextLinks[ idx ] >= 0) prevLinks[ nextLinks[ idx ] ] = prevLinks[ idx ];
			prevLinks[ idx ] = -1;
			nextLinks[ idx ] = freeSprite;
			if( freeSprite >= 0) prevLinks[ freeSprite ] = (short) idx;
			freeSprite = (short) idx;
			return( sprites[ idx ] );
		}
		return( null );
	}

	/**
	 * Returns an object's live sprite, spawning it first when needed; that needs a free slot.
	 */
	static final Sprite getSprite(int type)
	{
		if( spriteIndex[ type ] < 0 )
			allocSprite( type, true ).activate();
		return( sprites[ spriteIndex[ type ] ] );
	}

	static final void setCurrentSprite(Sprite sprite)
	{
		currentSprite = sprite;
	}

	// object bounds are stored in tiles, returned in pixels
	static final short[] spriteBounds(int type, short[] array)
	{
		final byte bytes[] = new byte[ 4 ];
		// Bytes 8 to 11 of the record, read unsigned and multiplied by 8: byte value 5 gives pixel
		// 40.
		System.arraycopy( spriteData, spriteOffsets[ type ] + 8, bytes, 0, 4 );
		array[ 0 ] = (short) ( ( bytes[ 0 ] & 255 ) << 3 );
		array[ 1 ] = (short) ( ( bytes[ 1 ] & 255 ) << 3 );
		array[ 2 ] = (short) ( ( bytes[ 2 ] & 255 ) << 3 );
		array[ 3 ] = (short) ( ( bytes[ 3 ] & 255 ) << 3 );
		return( array );
	}

	// 0x4000 in the index writes the level data, otherwise the live sprite's variable
	static final void setSpriteAttr(int type, short index, int value)
	{
		if( ( index & 0x4000 ) == 0x4000 )
		{
			spriteData[ ( index & 255 ) + spriteOffsets[ type ] ] = (byte) value;
			return;
		}
		// Otherwise the object must be spawned; the low byte picks the variable.
		sprites[ spriteIndex[ type ] ].vars[ index & 255 ] = (short) value;
	}

	// one bit per 128x128 map block that the bounds touch
	static final long tileMask( short[] bounds )
	{
		long out = 0L;
		// Blocks are pixel / 128, clamped to layer 0. The bit is row * blocksPerRow + column, so
		// on a 512-wide map, bounds from x 130 to 300 in the first block row set bits 1 and 2.
		final int lastXTile = layerPixWidths[ 0 ] - 1 >> 7;
		final int lastYTile = layerPixHeights[ 0 ] - 1 >> 7;
		int right = bounds[ 2 ] >> 7;
		if( right > lastXTile ) right = lastXTile;
		int bottom = bounds[ 3 ] >> 7;
		if( bottom > lastYTile ) bottom = lastYTile;
		int top = bounds[ 1 ] >> 7;
		if( top < 0 ) top = 0;
		int left = bounds[ 0 ] >> 7;
		if( left < 0 ) left = 0;
		final int rowSize = lastXTile + 1;
		long mask = 1L << top * rowSize;
		for( ; top <= bottom; top++ )
		{
			for( int j = left; j <= right; j++ )
				out |= mask << j;
			mask <<= rowSize;
		}
		return( out );
	}

	/**
	 * Allocates the 136x120 buffer shared by the map and the menu screens.
	 */
	static final void createBuffer()
	{
		mapWidthPx = 136;
		mapHeightPx = 120;
		frameBuffer = Image.createImage(mapWidthPx, mapHeightPx);
		frameGraphics = frameBuffer.getGraphics();
	}

	/**
	 * Drops all layer arrays of the current level.
	 */
	static final void releaseLayers()
	{
		layerWidths = null;
		layerHeights = null;
		layerPixWidths = null;
		layerPixHeights = null;
		layerData = null;
		layerTiles = null;
	}

	// redraws only the tile rows and columns that scrolled into the wrapping buffer
	static final void updateLayerView( final int scrx, final int scry, boolean force )
	{
		// The buffer covers 17 columns and 15 rows from the view's tile: view x 20 covers columns
		// 2 to 18.
		final int x1 = scrx / LEV_TILE_WIDTH;
		final int x2 = x1 + mapWidthPx / LEV_TILE_WIDTH - 1;
		final int y1 = scry / LEV_TILE_HEIGHT;
		final int y2 = y1 + ( mapHeightPx / LEV_TILE_HEIGHT ) - 1;

		// A forced redraw fills the whole range and records it, so the checks below find nothing
		// changed.
		if( force )
		{
			drawTiles(x1, y1, x2, y2);
			lastX1 = x1;
			lastY1 = y1;
			lastX2 = x2;
			lastY2 = y2;
		}
		// Horizontal scrolling redraws only the new columns: moving from columns 2 to 18 to
		// columns 3 to 19 redraws column 19 over all rows.
		if( lastX1 != x1 || lastX2 != x2 )
		{
			int gx1, gx2;
			if( lastX1 < x1 )
			{
				gx1 = lastX2 + 1;
				gx2 = x2;
			}
			else
			{
				gx1 = x1;
				gx2 = lastX1 - 1;
			}
			drawTiles(gx1, y1, gx2, y2);
			lastX1 = x1;
			lastX2 = x2;
		}
		if( lastY1 != y1 || lastY2 != y2 )
		{
			int gy1, gy2;
			if( lastY1 < y1 )
			{
				gy1 = lastY2 + 1;
				gy2 = y2;
			}
			else
			{
				gy1 = y1;
				gy2 = lastY1 - 1;
			}
			drawTiles(x1, gy1, x2, gy2);
			lastY1 = y1;
			lastY2 = y2;
		}
	}

	// x,y: in level coords
	static final void drawMap(Graphics graphics, int x, int y)
	{
		// The buffer wraps every 136x120 pixels, so the view can come from up to four pieces. At x
		// 100, offsetX2 is 228 % 136 = 92 < 100, so buffer 100 to 135 fills screen 0 to 35 and
		// buffer 0 to 91 fills screen 36 to 127.
		final int offsetX = x % mapWidthPx;
		final int offsetY = y % mapHeightPx;
		final int offsetX2 = ( x + 128 ) % mapWidthPx;
		final int offsetY2 = ( y + 112 ) % mapHeightPx;
		if( offsetX2 > offsetX )
		{
			if( offsetY2 > offsetY )
			{
				clipDraw(graphics, offsetX, offsetY, 128, 112, 0, 0);
				return;
			}
			clipDraw(graphics, offsetX, offsetY, 128, 112 - offsetY2, 0, 0);
			clipDraw(graphics, offsetX, 0, 128, offsetY2, 0, 112 - offsetY2);
			return;
		}
		if( offsetY2 > offsetY )
		{
			clipDraw(graphics, offsetX, offsetY, 128 - offsetX2, 112, 0, 0);
			clipDraw(graphics, 0, offsetY, offsetX2, 112, 128 - offsetX2, 0);
			return;
		}
		clipDraw(graphics, offsetX, offsetY, 128 - offsetX2, 112 - offsetY2, 0, 0);
		clipDraw(graphics, offsetX, 0, 128 - offsetX2, offsetY2, 0, 112 - offsetY2);
		clipDraw(graphics, 0, offsetY, offsetX2, 112 - offsetY2, 128 - offsetX2, 0);
		clipDraw(graphics, 0, 0, offsetX2, offsetY2, 128 - offsetX2, 112 - offsetY2);
	}

	/**
	 * Draws tiles xn to xm and yn to ym into their wrapped cells in frameBuffer, clamped to layer
	 * 0, stacking every layer except 2 and 4 in order; tile value 127 is empty.
	 */
	static final void drawTiles(int xn, int yn, int xm, int ym) 
	{
		final int alpha = 0;
		if( xn < 0 ) xn = 0;
		if( yn < 0 ) yn = 0;
		if( xm >= layerWidths[ 0 ] ) xm = layerWidths[ 0 ] - 1;
		if( ym >= layerHeights[ 0 ] ) ym = layerHeights[ 0 ] - 1;
		// Tile row 16 lands at 128 % 120 = 8 in the buffer.
		int dy = yn * LEV_TILE_HEIGHT % mapHeightPx;
		for(int y = yn; y <= ym; y++)
		{
			int dx = xn * LEV_TILE_WIDTH % mapWidthPx;
			for(int x = xn; x <= xm; x++)
			{
				// The clip keeps every layer inside its 8x8 cell.
				frameGraphics.setClip( dx, dy, LEV_TILE_WIDTH, LEV_TILE_HEIGHT );
				for(int i = 0; i < layerCount; i++) 
				{
					if( i != 2 && i != 4 )
					{
						// Each layer is indexed with its own width but layer 0's clamped range, so
						// every drawn layer must be at least as large as layer 0.
						final int idx = layerWidths[ i ] * y + x;
						final int big = layerData[ i ][ idx ] & 255;
						// the high bit mirrors the tile
						int trans = 0;
						if( ( big & 0x80 ) != 0 ) 
						{
							trans = 8192;
						}
						int exec;
						if( ( exec = big & 0x7f ) != 127 )
							drawFrame(frameGraphics, exec, dx, dy, trans, 14 + i);
					}
				}
				dx += LEV_TILE_WIDTH;
				if( dx >= mapWidthPx ) dx -= mapWidthPx;
			}
			dy += LEV_TILE_HEIGHT;
			if( dy >= mapHeightPx ) dy -= mapHeightPx;
		}
	}

	/**
	 * Copies the buffer region that starts at (x1, y1), x2 wide and y2 high, to screen position
	 * (x3, y3) by clipping and offsetting the whole image.
	 */
	static final void clipDraw(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) 
	{
		graphics.setClip(x3, y3, x2, y2);
		graphics.drawImage(frameBuffer, x3 - x1, y3 - y1, 20);
	}

	/**
	 * Pushes currentSprite out of collisions, then applies its collision mask at the new bounds;
	 * setCurrentSprite must have chosen a sprite. Returns 0.
	 */
	static final int runSpriteScript( int script )
	{
		currentSprite.getBounds( 1, Sprite.tempRect );
		Sprite.checkCollision( null, Sprite.tempRect, true );
		if( Sprite.pushX != 0 )
		{
			currentSprite.x += Sprite.pushX;
			// Each pushed axis has its low 8 bits cleared.
			currentSprite.x &= ~0xff;
		}
		if( Sprite.pushY != 0 )
		{
			currentSprite.y += Sprite.pushY;
			currentSprite.y &= ~0xff;
		}
		currentSprite.getBounds( 1, Sprite.tempRect );
		Sprite.applyCollision( Sprite.tempRect, currentSprite.getCollisionMask(), 0 );
		return( 0 );
	}

	// first layer that uses the same tile set, or i itself
	static final int findSameShape(int i) 
	{
		for (int j = 0; j < i; j++) 
		{
			if (layerTiles[j] == layerTiles[i]) 
			{
				return j;
			}
		}

		return i;
	}

	/**
	 * Reads or writes the only record of store "r": levelIndex, unlockedLevels, savedLevel and
	 * Platform.status as single bytes, a 4-byte total, then 4 bytes per level; 5 levels make 28
	 * bytes.
	 */
	static final void loadSaveRecord( boolean save )
	{
		RecordStore rmsRecord = null;
		final int RS_SIZE = 8 + levelCount * 4;
		// Defaults come first, so a missing store or record loads as a fresh game; bestScores is
		// allocated only here, so loading must come before the first save.
		if( !save )
		{
			levelIndex = 0;
			unlockedLevels = 1;
			savedLevel = 0;
			bestScores = new int[ levelCount ];
			for( int i = 0 ; i < levelCount ; i++ )
				bestScores[ i ] = 0;
			totalScore = 0;
		}
		try
		{
			RecordEnumeration re = ( rmsRecord = RecordStore.openRecordStore( "r", true ) ).enumerateRecords( null, null, false );
			if( save )
			{
				byte[] recordData = new byte[ RS_SIZE ];
				int off = 0;
				recordData[ off++ ] = (byte) levelIndex;
				recordData[ off++ ] = (byte) unlockedLevels;
				recordData[ off++ ] = (byte) savedLevel;
				recordData[ off++ ] = (byte) Platform.status;
				writeIntAt( recordData, off, totalScore );
				off += 4;
				for( int i = 0 ; i < levelCount ; i++ )
				{
					writeIntAt( recordData, off, bestScores[ i ]);
					off += 4;
				}
				// Overwrites the first record if there is one, otherwise adds it, so the store
				// keeps a single record.
				if( re.hasNextElement() ) rmsRecord.setRecord( re.nextRecordId(), recordData, 0, RS_SIZE );
				else rmsRecord.addRecord( recordData, 0, RS_SIZE );
			}
			else if( re.hasNextElement() )
			{
				byte[] recordData = rmsRecord.getRecord( re.nextRecordId() );
				int off = 0;
				levelIndex = recordData[ off++ ];
				unlockedLevels = recordData[ off++ ];
				savedLevel = recordData[ off++ ];
				Platform.status = recordData[ off++ ];
				// The stored total is skipped and rebuilt from the per-level scores.
				totalScore = 0;
				off += 4;
				for( int i = 0 ; i < levelCount ; i++ )
				{
					bestScores[ i ] = readIntAt( recordData, off );
					off += 4;
					totalScore += bestScores[ i ];
				}
			}
			re.destroy();
		}
		catch( Exception any ) { }
		// The store is closed even when reading failed.
		try { if( rmsRecord != null ) rmsRecord.closeRecordStore(); } catch( Exception any ) { }
	}

	static final void saveGame()
	{
		loadSaveRecord( true );
	}

	static final void loadGame()
		throws Exception
	{
		loadSaveRecord( false );
	}

	/**
	 * Decodes a frame of the lane in its current palette into 16-bit ARGB 4444 pixels and draws
	 * them through DirectGraphics; frames out of range, lanes with no palette chosen and empty
	 * frames draw nothing.
	 */
	public static final void drawFrame(Graphics graphics, int frame, int x, int y, int mirroring, int lane ) 
	{
		if( frame >= FRAMES_Count[ lane ] || FRAMES_Index[ lane ] < 0 ) return;
		if( FRAMES_SheetData == null )
			return;
		selectFrame( frame, lane );
		if( frameWidth <= 0 || frameHeight <= 0 )
			return;
		frame += FRAMES_Count[ lane ] * FRAMES_Index[ lane ];
		frame %= FRAMES_Count[ lane ];
		decodeFrame( frame, frameWidth * frameHeight, lane );
		// values below 17 are flip bits: 2 mirrors horizontally, 1 vertically
		if( mirroring < 17 )
		{
			final int tmp = mirroring;
			mirroring = 0;
			if( ( tmp & 2 ) != 0 ) mirroring = 8192;
			if( ( tmp & 1 ) != 0 ) mirroring |= 0x4000;
		}

		DirectUtils.getDirectGraphics(graphics).drawPixels( 
				scratchShorts,
				true,
				0,
				frameWidth,
				x,
				y,
				frameWidth,
				frameHeight,
				mirroring,
				4444 );

		// Dropping the reference lets a one-off large buffer be collected.
		scratchShorts = null;
	}

	/**
	 * Fixed-size lanes (flag 0x400) share one size; others read an unsigned width and height pair
	 * per frame.
	 */
	public static final void selectFrame( int frame, int lane )
	{
		if( ( FRAMES_Flags[ lane ] & 0x400 ) != 0 )
		{
			frameWidth = frameW8[ lane ];
			frameHeight = frameH8[ lane ];
			return;
		}
		final int i3 = frame << 1;
		frameWidth = FRAMES_Sizes[ lane ][ i3 ] & 255;
		frameHeight = FRAMES_Sizes[ lane ][ i3 + 1 ] & 255;
	}

	/**
	 * Reads a frame set into lane i from dataStream: flags, the palette and pixel tables, optional
	 * per-frame sizes (flag 0x80000), then per-frame data lengths, summed into start offsets.
	 * Lengths 10 and 20 give offsets 0 and 10. Palette 0 is chosen at the end.
	 */
	public static final void loadSprite(int i)
	{
		try 
		{
			FRAMES_Flags[ i ] = toInt(readByte(), readByte(), readByte(), readByte());

			loadFrameTable(i);

			if( ( FRAMES_Flags[ i ] & 0x80000 ) != 0 )
			{
				FRAMES_Count[ i ] = readShort();
				FRAMES_Sizes[ i ] = new byte[ FRAMES_Count[ i ] * 2 ];
				readBytes(FRAMES_Sizes[ i ]);
			}
			FRAMES_Offsets[ i ] = new int[ FRAMES_Count[ i ] ];
			int k = 0;

			// A length is width * height with 0x400, one unsigned byte normally, or a short with
			// 0x200000.
			for (int j = 0; j < FRAMES_Count[ i ]; j++) 
			{
				FRAMES_Offsets[ i ][ j ] = k;

				if( ( FRAMES_Flags[ i ] & 0x400 ) != 0 ) 
				{
					k += frameW8[ i ] * frameH8[ i ];
				} 
				else if( 0 == ( FRAMES_Flags[ i ] & 0x200000 ) ) 
				{
					k += readByte() & 255;
				} 
				else 
				{
					k += readShort();
				}
			}
			setAnim(0, i);
		} 
		catch (Exception exception) 
		{
		}
		System.gc();
	}

	// unpacks a frame into 16-bit pixels, either one palette index per byte or run-length coded
	private static void decodeFrame( int frame, int tamano, int lane )
	{
		int len;
		int span2 = 0;
		short[][] frameset;
		int index;
		// Frames up to 1024 pixels reuse scratchBuffer; a 40x30 frame of 1200 pixels gets a new
		// array.
		if( tamano > 1024 )
			scratchShorts = new short[ tamano ];
		else
			scratchShorts = scratchBuffer;
		if( FRAMES_SheetData == null ) return;
		frameset = FRAMES_SheetData[ lane ][ FRAMES_Index[ lane ] ];
		index = FRAMES_Offsets[ lane ][ frame ];
		while( span2 < tamano )
		{
			if( ( FRAMES_Flags[ lane ] & 0x400 ) != 0 )
			{
				scratchShorts[ span2++ ] = frameset[ FRAMES_Data[ lane ][ index++ ] & 255 ][ 0 ];
				continue;
			}
			// The top bits of each byte hold a run length and the low bits a palette index: with 4
			// index bits the mask is 15, and 0x35 means index 5 repeated 4 times.
			len = ( FRAMES_Data[ lane ][ index ] & 255 ) >> FRAMES_CompressionBits[ lane ];
			if( len == 0 ) 
			{
				scratchShorts[ span2++ ] = frameset[ FRAMES_Data[ lane ][ index++ ] & FRAMES_CompressionShift[ lane ] ][ 0 ];
				continue;
			}
			if( len <= 15 ) 
			{
				System.arraycopy( frameset[ FRAMES_Data[ lane ][ index++ ] & FRAMES_CompressionShift[ lane ] ], 0, scratchShorts, span2, ++len );
				span2 += len;
				continue;
			}
			// Each palette entry holds 16 copies, so longer runs copy in two parts: length 20
			// gives 21 pixels as 16 + 5.
			len++;
			System.arraycopy( frameset[ FRAMES_Data[ lane ][ index ] & FRAMES_CompressionShift[ lane ] ], 0, scratchShorts, span2, 16 );
			span2 += 16;
			System.arraycopy( frameset[ FRAMES_Data[ lane ][ index ] & FRAMES_CompressionShift[ lane ] ], 0, scratchShorts, span2, len - 16 );
			span2 += len - 16;
			index++;
		}
	}

	/**
	 * Reads a lane header: a fixed frame size and count for 0x400 lanes, otherwise the number of
	 * index bits; then the data size, the palettes and the packed pixel bytes.
	 */
	private static void loadFrameTable( int index )
	{
		try 
		{
			if( ( FRAMES_Flags[ index ] & 0x400 ) != 0 )
			{
				frameW8[ index ] = (byte) ( readByte() & 255 );
				frameH8[ index ] = (byte) ( readByte() & 255 );
				FRAMES_Count[ index ] = readShort();
			}
			else
			{
				FRAMES_CompressionBits[ index ] = readByte() & 255;
				// Subtraction binds tighter than shift, so this is 255 >> (8 - bits): 5 index bits
				// give 31.
				FRAMES_CompressionShift[ index ] = 255 >> 8 - FRAMES_CompressionBits[ index ];
			}
			FRAMES_DataSize[ index ] = toInt(readByte(), readByte(), readByte(), readByte());
			FRAMES_SheetCount[ index ] = readByte();
			FRAMES_SheetData[ index ] = new short[ FRAMES_SheetCount[ index ] ][][];
			// Colours per palette; every sheet has the same number.
			int filled = readByte() & 255;
			for( int i = 0 ; i < FRAMES_SheetCount[ index ] ; i++ )
			{
				// every color is repeated 16 times so runs can be copied directly
				FRAMES_SheetData[ index ][ i ] = new short[ filled ][ 16 ];
				for( int j = 0 ; j < filled ; j++ )
				{
					final short value = readShort();
					for( int k = 0 ; k < 16 ; k++ )
						FRAMES_SheetData[ index ][ i ][ j ][ k ] = value;
				}
			}
			FRAMES_Data[ index ] = new byte[ FRAMES_DataSize[ index ] ];
			readBytes( FRAMES_Data[ index ] );
		} 
		catch (Exception exception) 
		{
		}
		System.gc();
	}

	/**
	 * Chooses which palette a lane draws with; returns true only when the choice changed, and
	 * drawFrame draws nothing while it is -1.
	 */
	public static final boolean setAnim( int state, int lane )
	{
		if ( state < FRAMES_SheetData.length && FRAMES_Index[ lane ] != state )
		{
			FRAMES_Index[ lane ] = (byte) state;
			return( true );
		}
		return( false );
	}

	/**
	 * Draws an animation of a glyph lane part by part, each from frame lane TEXT_FontsIndex[lane];
	 * reversed mirrors the x offsets and flips every part horizontally.
	 */
	public static final void drawAnimFrame( int index, int x, int y, boolean reversed, int lane )
	{
		// clipDirty applies a clip from clipTop to the bottom of the play area once; otherwise the
		// whole screen is open.
		if( clipDirty )
		{
			final int clipTop2 = ( 0 > clipTop ) ? 0 : clipTop;
			screenGraphics.setClip( 0, clipTop2, 128, 112 - clipTop2 );
			screenGraphics.clipRect( 0, clipTop2, 128, 112 - clipTop2 );
			clipDirty = false;
		}
		else
		{
			screenGraphics.setClip( 0, 0, 128, 128 );
		}

		final byte[] parts = GLYPH_Indices[ lane ];
		int startPtr = GLYPH_StartIndex[ lane ][ index ] << 2;
		int maxPtr = startPtr + ( GLYPH_Count[ lane ][ index ] << 2 );
		// each part: frame, flip bits, x and y offset
		for( int i2 = startPtr ; i2 < maxPtr ; i2 += 4 )
		{
			// symIndex starts at the part's 4-byte frame entry; bytes 2 and 3 hold width and
			// height, and symIndex >> 2 gives the frame number back.
			int symIndex = ( parts[ i2 ] & 255 ) << 2;
			int drawMode = parts[ i2 + 1 ];
			symIndex++;
			int anchorX = 0;
			symIndex++;
			int anchorY = 0;
			byte sizeW = GLYPH_Data[ lane ][ symIndex++ ];
			byte sizeH = GLYPH_Data[ lane ][ symIndex ];
			int baseX = x;
			int baseY = y;
			int xi;
			if( reversed ) 
			{
				xi = baseX - parts[ i2 + 2 ];
				drawMode ^= 2;
			} 
			else
			{
				xi = baseX + parts[ i2 + 2 ];
			}
			int yi = baseY + parts[ i2 + 3 ];
			// Flipped parts shift by their own size to mirror around the anchor: a 6-wide part at
			// offset 3, reversed, is drawn at x - 3 - 6.
			if( ( drawMode & 2 ) != 0 ) xi -= sizeW;
			if( ( drawMode & 1 ) != 0 ) yi -= sizeH;
			drawFrame( screenGraphics, symIndex >> 2, xi, yi - 2, drawMode, TEXT_FontsIndex[ lane ] );
		}
	}

	/**
	 * Reads glyph lane index from dataStream: its frame lane and image, the frame table, the
	 * animations and their parts, two more 4-byte tables, the palettes and a final table of
	 * shorts.
	 */
	public static final void loadSpriteSet( int index )
		throws Exception
	{
		int i, j, k, l;

		TEXT_FontsIndex[ index ] = (byte) readShort();
		GLYPH_FrameSets[ index ] = images[ TEXT_FontsIndex[ index ] ];

		// frames, 4 bytes each
		k = readShort();
		GLYPH_Data[ index ] = new byte[ k * 4 ];
		readBytes( GLYPH_Data[ index ] );

		short animations = readShort();
		GLYPH_RunData[ index ] = new byte[ animations * 2 ];
		readBytes( GLYPH_RunData[ index ] );

		// animation parts, 4 bytes each
		k = readShort() & 65535;
		GLYPH_Indices[ index ] = new byte[ k << 2 ];
		GLYPH_Count[ index ] = new byte[ animations ];
		GLYPH_StartIndex[ index ] = new short[ animations ];
		readBytes( GLYPH_Indices[ index ] );
		readBytes( GLYPH_Count[ index ] );

		GLYPH_StartIndex[ index ][ 0 ] = 0;
		// Each animation's parts start at the running sum of counts: counts 2, 3 and 1 give starts
		// 0, 2 and 5.
		for( i = 0 ; i < animations - 1 ; i++ )
		{
			GLYPH_StartIndex[ index ][ i + 1 ] = GLYPH_StartIndex[ index ][ i ];
			GLYPH_StartIndex[ index ][ i + 1 ] += GLYPH_Count[ index ][ i ];
		}

		k = readShort();
		GLYPH_CacheA[ index ] = new byte[ k * 4 ];
		readBytes( GLYPH_CacheA[ index ] );

		k = readShort();
		GLYPH_CacheB[ index ] = new byte[ k * 4 ];
		readBytes( GLYPH_CacheB[ index ] );

		k = readShort();
		FRAMES_Sheets[ index ] = new byte[ k ];
		GLYPH_Palettes[ index ] = new short[ k ][];
		GLYPH_PaletteFlags[ index ] = new byte[ k ];
		for( i = 0 ; i < k ; i++ )
		{
			l = readByte() & 255;

			FRAMES_Sheets[ index ][ i ] = (byte) l;
			GLYPH_Palettes[ index ][ i ] = new short[ l ];
			for( j = 0 ; j < l ; j++ )
				GLYPH_Palettes[ index ][ i ][ j ] = readShort();
			GLYPH_PaletteFlags[ index ][ i ] = readByte();
		}

		byte count = readByte();
		GLYPH_IndexedCache[ index ] = new short[ count * 4 ];

		for( i = 0 ; i < count * 4 ; i++ )
			GLYPH_IndexedCache[ index ][ i ] = readShort();

		clipDirty = false;
	}

	// while the main menu music runs, only the menu tune may restart it after it stopped
	static final void playSound(int id)
	{
		// Nothing plays while sound is off.
		if( !soundOn || id < 0 || id > soundData.length ) return;

		if( sound != null && state == 7 && currentSound == 1 && ( id != 1 || sound.getState() != 1 ) ) return;

		try 
		{
			if( sound == null ) 
			{
				sound = new Sound(soundData[id], 1);
				sound.setGain(220);
				sound.play(1);
				currentSound = (byte) id;
				pendingSound = id;
			} 
			else 
			{
				// The first request creates the Sound; later ones reuse it through init, stopping
				// it first when its state is 0.
				if( sound.getState() == 0 ) sound.stop();

				sound.init(soundData[id], 1);
				sound.setGain(220);
				sound.play(1);
				currentSound = (byte) id;
				pendingSound = id;
			}
		} 
		catch (Exception exception) 
		{
		}
	}

	/**
	 * Stops whichever tune is playing and marks none as pending.
	 */
	static final void stopSound(int id) 
	{
		if( sound != null ) 
		{
			sound.stop();
		}
		pendingSound = -1;
	}

	// opens the pack and skips to the start of the given section
	public static final DataInputStream openSection(String pack, int sect)
	{
		DataInputStream dataStream = null;

		try 
		{
			// Pack layout: an int section count, then count + 1 offsets measured from the end of
			// that table. On an error the stream opened so far, or null, is returned.
			sectionOffsets = null;
			dataStream = new DataInputStream(pack.getClass().getResourceAsStream(pack));
			sectionCount = dataStream.readInt();
			sectionOffsets = new int[sectionCount + 1];
			for (int i = 0; i < sectionCount + 1; i++) 
			{
				sectionOffsets[i] = dataStream.readInt();
			}
			dataStream.skip(sectionOffsets[sect]);
		} 
		catch (Exception exception) 
		{
			exception.printStackTrace();
		}

		return dataStream;
	}

	/**
	 * Reads section 2 as one chunk table, copies every tune byte in one read, then splits them per
	 * chunk: offsets 0, 300 and 700 give tunes of 300 and 400 bytes.
	 */
	final void loadSounds()
	{
		try 
		{
			setStream(openSection("/d.b", 2));
			readIndex();
			soundData = new byte[chunkCount][];

			byte buffer[] = new byte[chunkOffsets[chunkCount]];
			final int chunkOffsets2[] = chunkOffsets;

			readBytes(buffer);
			setStream(null);

			System.gc();
			for (int i = 0; i < chunkCount; i++) 
			{
				int size = chunkOffsets2[ i + 1 ] - chunkOffsets2[ i ];
				soundData[i] = new byte[size];

				System.arraycopy(buffer, chunkOffsets2[ i ], soundData[i], 0, size);
			}

			System.gc();
			pendingSound = -1;
		} 
		catch (Exception exception) 
		{
		}
	}
}
