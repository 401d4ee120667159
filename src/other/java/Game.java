/*
 * Runs the whole game on one MIDP canvas. A background thread repaints roughly every 125 ms, and
 * paint advances a state machine keyed by screenId: each screen draws itself, reads the per-frame
 * key masks and moves on through setScreen. Resources come from packed files read through one
 * shared DataInputStream that setStream opens and closes, and the larger loads are split into
 * stages that paint runs once per frame until loadProgress reaches 100. Images are rebuilt into
 * PNG bytes from a compact palette format, optionally mirrored, before Image.createImage decodes
 * them. During play, a 40-slot actor pool in index-linked active and free lists follows the
 * objects near the camera, the tile background scrolls through a wrap-around off-screen buffer,
 * and progress is saved to a record store. Almost every field is static and shared, so screens
 * depend on the order in which setScreen, startLevel and the loaders run.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable, CommandListener
{
	/**
	 * The paint state machine's current screen. It starts at 1, whose single frame loads the
	 * configuration and sounds and then moves to the boot screen 0.
	 */
	static int screenId = 1;
	/**
	 * Level being loaded or played. Level select, new game and advanceLevel set it; loadMapStep
	 * and the loading screen read it.
	 */
	static int levelIndex;
	static boolean hintVisible;
	/**
	 * Frames since the current screen was entered. setScreen zeroes it and paint increments it
	 * before dispatching, so a screen's first frame sees 1, which is where several screens load
	 * their images.
	 */
	static int screenTicks;
	/**
	 * Set by the first requestExit call. The run loop then stops and calls requestExit again,
	 * which destroys the MIDlet.
	 */
	static boolean exitRequested;
	/**
	 * True while the canvas is hidden; the run loop skips repaints until showNotify clears it.
	 */
	static boolean paused;
	static SpriteFrame fontSheet;
	static Image fontImage;
	/**
	 * Level clock base: results use now minus gameStartTime, and setScreen adds paused time to it.
	 * levelStartTime marks when screen 11 was entered.
	 */
	static long gameStartTime;
	static long levelStartTime;
	static int minutes;
	static int seconds;
	static int bonusCount;
	/**
	 * Level results written by setScreen(19): [0] is copied from PlayerCharacter.lastState, [1] is
	 * elapsed seconds, [2] is bonusCount and [3] is health lost. [4] and [5] are copied to and
	 * from savedStats.
	 */
	static int[] statValues = new int[7];
	/**
	 * Score weights per statValues entry. The results screen uses [0] and [2], so 3 in [0] and 2
	 * in [2] score 300 each.
	 */
	static final int[] statMultipliers = { 100, 10, 150, 1, 1, 1 };
	static int[] mapDataInts;
	static int savedCoins;
	static boolean menuOpenFlag;
	/**
	 * Key sequence checked on screen 7. The values are keyToButton bits: 256 for key 7 and 512 for
	 * key 9.
	 */
	final int[] hitBoxSize = { 256, 512, 256, 512 };
	/**
	 * Index into hitBoxSize of the next key expected in that sequence, 0 to 3.
	 */
	static int cameraPhase;
	static Graphics drawGraphics;
	static Image splashImage;
	static int menuMode;
	static boolean painting;
	static boolean inMapLevel;
	/**
	 * Screen that was active before the last setScreen call; the back actions on screens 3 and 22
	 * return to it.
	 */
	static int currentScreenTarget = 7;
	static boolean showHud;
	static long lastPaintTime;
	/**
	 * Gap in ms between paints after which screens 10 and 11 are treated as resumed and showNotify
	 * runs.
	 */
	static long pageIntervalMs = 1800L;
	static int logoMenuIndex;
	/**
	 * Opening state of the drawMenuFrame panel, 0 to 8. scrollDirection drives it: 1 closes, -1
	 * opens, 0 snaps it shut.
	 */
	static int scrollOffset;
	static int scrollDirection;
	static boolean needsHudRedraw = false;
	public static int hudCount;
	public static int hudLevel;
	static int lineCount;
	static int selectedIndex;
	static int blinkPhase;
	static String levelText;
	/**
	 * Ticker state for drawScroller. scrollerIndex is the piece on show, scrollerTicks counts the
	 * frames left for it (20 per piece), and a zero in scrollerOffsets ends the run.
	 */
	static short scrollerIndex = 0;
	static int scrollerTicks = 20;
	static short[] scrollerOffsets = new short[20];
	static String scrollText = null;
	static final int[] menuItemsMain = { 9, 10, 11, 5, 7, 8, 6 };
	static final int[] menuItemsStart = { 0, 1, 3, 5, 4, 6 };
	static final int[] menuItemsOptions = { 0, 3, 5, 4, 6 };
	static final int[] menuItemsSound = { 7, 8 };
	// Glyph order of the bitmap font
	static final String FONT_CHARS = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ-`|%/_#~$\u00a9\u0411\u0413\u0414\u0416\u0417\u0418\u0419\u041a\u041b\u041f\u0423\u0424\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0410\u0412\u0421\u0415\u041d\u041c\u041e\u0420\u0422\u0425=";
	/**
	 * Glyph indices of '0', 'A' and 'a' in FONT_CHARS. drawText maps a digit or letter by its
	 * distance from the matching start instead of searching.
	 */
	static final int digitOffset = FONT_CHARS.indexOf( 48 );
	static final int upperOffset = FONT_CHARS.indexOf( 65 );
	static final int lowerOffset = FONT_CHARS.indexOf( 97 );
	static Random random;
	/**
	 * The one open resource stream. Every loader reads through it and replaces it with setStream.
	 */
	static DataInputStream dataStream;
	/**
	 * Both the stage marker and the shown percentage for the stepped loaders. Each call picks its
	 * step from the range this value is in, then raises it until it reaches 100.
	 */
	static int loadProgress;
	static int loadIndex;
	static int soundCount;
	/**
	 * Entry start offsets filled by readIndexTable; entry i spans indexOffsets[i] to
	 * indexOffsets[i + 1].
	 */
	static int[] indexOffsets;
	static SpriteFrame[] spriteSheets;
	/**
	 * Pair per animation sheet: [0] is the normal image; [1] is a mirrored copy, a second-palette
	 * variant, or null.
	 */
	static Image[][] animImages;
	static byte[] imageBuffer;
	static byte[] configBytes;
	static byte[] configBytes1;
	static byte[] configBytes2;
	static byte[] configFlags;
	static int spriteCount;
	static int animCount;
	static int mapCountTotal;
	static int[] mapOffsets;
	static int mapCount;
	static int[] sceneOffsets;
	static String[] stringTable;
	/**
	 * Results of readImageHeader and computeImageSizes, shared by every image-decoding helper, so
	 * only one image can be decoded at a time.
	 */
	static int imgWidth = 0;
	static int imgHeight = 0;
	static int imgDepth = 0;
	static int imgDataLength = 0;
	static int imgFlag = 0;
	static int imgRowBytes = 0;
	static int imgHeaderPad = 0;
	static int imgBufferSize = 0;
	static int imgCrcOffset = 0;
	static int imgWritePos = 0;
	static int[] crcTable;
	static byte[] pngBuffer = null;
	/**
	 * Tables filled from /mathdata by initMath: 33, 65 and 65 signed 16-bit values.
	 */
	static short[] mathTableA = new short[33];
	static short[] mathTableB = new short[65];
	static short[] mathTableC = new short[65];
	/**
	 * Button bits held this frame, taken from pollKey by updateKeys.
	 */
	static int keysDown;
	/**
	 * Bits that went down since the previous frame; isTapped and anyKeyTapped test this mask.
	 */
	static int keysPressed;
	/**
	 * Bits pressed a second time within three frames of a first press of the same bits; updateKeys
	 * sets this for one frame.
	 */
	static int keysTapped;
	static int keysCandidate;
	static int keyHoldTicks;
	/**
	 * Live held-button mask, kept by keyPressed and keyReleased on the event thread; each change
	 * is also queued.
	 */
	static int heldKeysRaw;
	/**
	 * Ring buffer of held-mask snapshots. One slot always stays empty, so at most five snapshots
	 * wait; a press and release between two frames therefore still shows as one pressed frame.
	 */
	private static int[] keyQueue = new int[6];
	private static long[] keyQueueTimes = new long[6];
	private static byte keyQueueHead;
	private static byte keyQueueTail;
	private static String softKeyLeftText;
	private static String softKeyRightText;
	private static Command softKeyLeft;
	private static Command softKeyRight;
	/**
	 * Set by setInGameplay; makes the next updateLevel redraw the whole tile buffer once.
	 */
	static boolean cameraDirty;
	/**
	 * Tile columns and rows currently drawn into the wrap-around buffer, as left, right, top and
	 * bottom tile indices.
	 */
	static int viewLeftTile;
	static int viewRightTile;
	static int viewTopTile;
	static int viewBottomTile;
	/**
	 * 136-pixel square tile buffer: 17 tiles of 8 pixels, one more than the 128-pixel view needs,
	 * so a partly scrolled tile still fits.
	 */
	static int bufferWidth;
	static int bufferHeight;
	static Image bufferImage;
	static Graphics bufferGraphics;
	/**
	 * Per-layer map data from loadMapStep: size in tiles and in pixels, one byte per cell,
	 * tile-set id, images, and images per row. Layer 0's size clips tile drawing; layer 1's size
	 * bounds the camera.
	 */
	static int tileSetCount;
	static int[] tileWidths;
	static int[] tileHeights;
	static int[] pixelWidths;
	static int[] pixelHeights;
	static byte[][] tileData;
	static int[] tileColumns;
	static int[] tileSetIds;
	static Image[] tileSetImages;
	static Image[] tileSetMirrored;
	/**
	 * Top-left of the view in map pixels. cameraBounds holds the same 128 by 125 view as left,
	 * top, right, bottom.
	 */
	static int cameraX;
	static int cameraY;
	static short[] cameraBounds;
	/**
	 * Actor pool. actorNext and actorPrev chain the active list (from activeHead) and the free
	 * list (from freeHead) by slot, with -1 ending each list. actorDrawNext chains the sorted draw
	 * list that drawActors builds each frame.
	 */
	static Actor[] actors;
	static int[] actorNext;
	static int[] actorPrev;
	static int activeHead;
	static int freeHead;
	static int[] actorDrawNext;
	/**
	 * Cursor shared by updateLevel and drawActors while they walk their lists. It holds the next
	 * slot before the current actor runs.
	 */
	static int drawCursor;
	/**
	 * Level objects. objectOffsets gives each record's start in objectData, objectActors the actor
	 * slot standing for the object (or -1), and objectMasks the 128-pixel cells its bounds cover.
	 */
	static int objectCount;
	static short[] objectOffsets;
	static short[] objectActors;
	static long[] objectMasks;
	static String[] dialogText;
	static int startIndex;
	static PlayerCharacter playerActor;
	static boolean godMode;
	static int tickCount;
	/**
	 * Live object records. objectDataBackup is the checkpoint restored on retry; objectDataSaved
	 * holds the records as loaded and is restored on a full restart.
	 */
	static short[] objectData;
	static short[] objectDataBackup;
	static short[] objectDataSaved;
	/**
	 * Counters kept with the checkpoint: slots 20 to 24 hold statValues[5], statValues[4],
	 * holdCounter, lastState and bonusCount.
	 */
	static short[] savedStats;
	/**
	 * Point in map pixels the camera aims at, 64 pixels from the view's left edge and 62 from its
	 * top.
	 */
	static int focusX;
	static int focusY;
	static boolean cameraLocked;
	/**
	 * Index of the running scripted sequence into the trigger tables, or -1 when none runs.
	 */
	static int currentLevel;
	/**
	 * Sequence clock: -1 before the sequence starts, then counted up by updateLevel until it
	 * reaches the sequence length.
	 */
	static int levelTick;
	static int levelTickSub;
	static int triggerCount;
	/**
	 * Sequence tables from the scene data. Each sequence has a length that is compared with
	 * levelTick, a target count, the object index of each target, and each target's script bytes
	 * (eight per size unit).
	 */
	static short[] triggerIds;
	static byte[] triggerSizes;
	static short[][] triggerTargets;
	static byte[][][] triggerData;
	/**
	 * Object index and actor that the running sequence centres on; endTrigger despawns that
	 * object's actor.
	 */
	static int targetIndex;
	static Actor currentTarget;
	/**
	 * Stays true for 60 updateLevel calls after being switched on, then updateLevel switches it
	 * off. While it is true, the sequence clock runs at a third of its normal speed.
	 */
	static boolean inGameplay;
	static int gameplayTicks;
	/**
	 * Last actor updated whose kind has config flag 16; applyScriptVar works on it.
	 */
	static Actor activeObject;
	/**
	 * Number of levels offered by level select; it is 1 when no saved record exists.
	 */
	static int maxLevelReached;
	static int selectedLevel;
	/**
	 * soundOn gates effects and musicOn gates clips 0 to 3. currentSoundId is the last clip
	 * started, and it is stopped before the next one plays.
	 */
	static boolean soundOn;
	static boolean musicOn;
	static int currentSoundId;
	private static AudioClip[] soundClips;

	/**
	 * Runs when the class is first used, before any level data exists. It builds the actor pool
	 * with the PlayerCharacter in slot 0, the tile buffer, and the 4000-short object snapshots.
	 */
	static
	{
		FONT_CHARS.length();
		cameraBounds = new short[ 4 ];
		actors = new Actor[ 40 ];
		actorNext = new int[ 40 ];
		actorPrev = new int[ 40 ];
		actorDrawNext = new int[ 40 ];
		// Slot 0 is the player; startLevel relies on it being the first slot handed out after
		// resetActors.
		actors[ 0 ] = playerActor = new PlayerCharacter();
		for ( int i = 1; i < 40; i++ )
		{
			actors[ i ] = new Actor();
			actors[ i ].slot = i;
		}
		createBuffer();
		objectDataBackup = new short[ 4000 ];
		objectDataSaved = new short[ 4000 ];
		savedStats = new short[ 32 ];
		Game.focusX = 64;
		Game.focusY = 62;
		Game.cameraLocked = false;
		Game.soundClips = null;
	}

	/**
	 * Registers this canvas for the soft-key commands that setSoftKeys adds.
	 */
	public Game()
	{
		setCommandListener( this );
	}

	/**
	 * Resets the loader progress, then starts the frame loop in run on a new thread.
	 */
	final void startThread()
	{
		loadProgress = 0;
		new Thread( this ).start();
	}

	/**
	 * Two-step exit. The first call only raises exitRequested so the frame loop ends; that loop
	 * calls this again as it leaves, which destroys the MIDlet.
	 */
	final void requestExit()
	{
		if ( !exitRequested )
		{
			exitRequested = true;
		}
		else
		{
			( (MIDlet)GloftPOPC.instance ).notifyDestroyed();
		}
	}

	/**
	 * Called when the canvas is hidden: stops repainting and the current clip, then reports the
	 * MIDlet as paused.
	 */
	protected final void hideNotify()
	{
		paused = true;
		stopSound( currentSoundId );
		( (MIDlet)GloftPOPC.instance ).notifyPaused();
	}

	/**
	 * Called when the canvas is shown again, and from paint after a long gap. It restarts the
	 * music that fits the screen, resets selection and input, forces a HUD redraw, and sends
	 * gameplay (screen 10) to the pause menu.
	 */
	protected final void showNotify()
	{
		// With music on, screen 19 replays clip 0 and screens 7 and 26 replay clip 2. Elsewhere
		// clip 1 resumes only if it was the last clip started.
		if ( musicOn )
		{
			switch ( screenId )
			{
				case 19:
				{
					playSound( 0 );
					break;
				}
				case 7:
				case 26:
				{
					playSound( 2 );
					break;
				}
				default:
				{
					if ( currentSoundId == 1 )
					{
						playSound( currentSoundId );
					}
					break;
				}
			}
		}
		// Screens 0, 6, 38, 26 and 7 keep their frame count, so their timed sequences carry on
		// instead of restarting.
		if ( ( screenId != 0 ) && ( screenId != 6 ) && ( screenId != 38 ) && ( screenId != 26 ) && ( screenId != 7 ) )
		{
			screenTicks = 0;
		}
		logoMenuIndex = 0;
		selectedIndex = 0;
		paused = false;
		needsHudRedraw = true;
		resetInput();
		if ( screenId == 10 )
		{
			setScreen( 11 );
		}
		System.gc();
	}

	/**
	 * Frame loop: one synchronous repaint per pass, then a yield-wait until 125 ms have passed,
	 * giving roughly 8 frames per second.
	 */
	public final void run()
	{
		int unusedA = 0;
		int unusedB = 0;
		long unusedC = 0L;
		long lastTime = System.currentTimeMillis();
		while ( !exitRequested )
		{
			if ( !paused )
			{
				long unusedD = 0L;
				repaint();
				serviceRepaints();
			}
			// The second test ends the wait if the clock moves backwards, so a clock change cannot
			// stall the loop.
			while ( ( ( ( System.currentTimeMillis() - lastTime ) < 125L ) && ( System.currentTimeMillis() >= lastTime ) ) )
			{
				Thread.yield();
			}
			lastTime = System.currentTimeMillis();
		}
		requestExit();
	}

	/**
	 * Each call is one frame. It detects long gaps, counts the frame, samples input once, and runs
	 * the branch for screenId.
	 */
	protected final void paint(Graphics g)
	{
		// Guards against re-entry while a frame is still running.
		if ( painting )
		{
			return;
		}
		// A gap over 3 s on screens 26 or 7, or over pageIntervalMs on screens 10 or 11, counts as
		// a return from the background. showNotify then runs, and it sends screen 10 to the pause
		// menu.
		if ( lastPaintTime == 0L )
		{
			lastPaintTime = System.currentTimeMillis();
		}
		else
		{
			if ( ( (26 == screenId) || (7 == screenId) ) && ( (System.currentTimeMillis() - lastPaintTime ) > 3000L) )
			{
				showNotify();
			}
			else if ( ( (System.currentTimeMillis() - lastPaintTime) > pageIntervalMs) && ( (10 == screenId) || (11 == screenId) ) )
			{
				showNotify();
			}

			lastPaintTime = System.currentTimeMillis();
		}
		painting = true;
		drawGraphics = g;
		// Input is sampled once per frame, so every isTapped call in this frame reads the same
		// masks.
		screenTicks++;
		updateKeys();

		// An exception in any screen quietly ends that frame's work. The empty catch below
		// swallows it, and painting is still cleared afterwards.
		try
		{
			switch ( screenId )
			{
				case 10:
				{
					// inLevel is 1 while a scripted sequence runs (currentLevel at least 0). It
					// chooses the soft-key labels and which keys skip text.
					int inLevel;
					if ( ( inLevel = ( ( Game.currentLevel >= 0 ) ? 1 : 0 ) ) != 0 )
					{
						if ( levelText == null )
						{
							setSoftKeys( stringTable[ 24 ], stringTable[ 14 ] );
						}
						else
						{
							setSoftKeys( stringTable[ 24 ], stringTable[ 20 ] );
						}
					}
					else if ( ( inLevel == 0 ) || ( ( inLevel != 0 ) && !hintVisible ) )
					{
						setSoftKeys( stringTable[ 14 ], stringTable[ 22 ] );
					}
					// Bit 4096 is the right soft key (the right command, or codes -6 and 21).
					// Outside a sequence it opens the pause menu.
					if ( isTapped( 4096 ) && ( inLevel == 0 ) )
					{
						setScreen( 11 );
						break;
					}
					if ( !inMapLevel )
					{
						updateLevel();
					}
					// The world is drawn 15 pixels lower, under the HUD strip, which leaves the
					// 125-pixel camera height on the 140-pixel screen.
					g.translate( 0, 15 );
					drawActors( g );
					g.translate( 0, -15 );
					drawHud( g );
					if ( hintVisible )
					{
						drawMenuFrame();
					}
					if ( showHud )
					{
						fillScreenRect( drawGraphics, 0, 121, 19 );
						drawWrappedText( levelText, lineCount, 64, 120, 1, 2, 28, false );
					}
					if ( inLevel != 0 )
					{
						if ( levelText != null )
						{
							drawWrappedText( levelText, lineCount, 64, 118, 1, 2, 28, false );
						}
						// The left soft key during a sequence runs the sequence to its end within
						// this frame through waitAndUpdate, which then sleeps 500 ms.
						if ( isTapped( 8192 ) && !inMapLevel && ( inLevel != 0 ) )
						{
							waitAndUpdate();
						}
						// The right soft key advances the world until the current text is gone;
						// the whole loop runs inside this one frame.
						if ( isTapped( 4096 ) )
						{
							while ( levelText != null )
							{
								updateLevel();
							}
						}
					}
					// Cheat shortcut: finish the level
					if ( godMode && ( playerActor.animIndex != 31 ) && isTapped( 16 ) )
					{
						playSound( 0 );
						menuOpenFlag = true;
					}
					drawScroller( g );
					// Ending a level: the level data is unloaded, and setScreen(19) captures time,
					// score and health into statValues before the results screen shows.
					if ( menuOpenFlag )
					{
						unloadLevel();
						menuOpenFlag = false;
						setScreen( 19 );
					}
					break;
				}
				case 50:
				{
					// Intro text: string 61 for frames 1 to 24, string 60 for frames 25 to 49,
					// then the loading screen.
					g.setClip( 0, 0, 128, 140 );
					g.setColor( 0 );
					g.fillRect( 0, 0, 128, 140 );
					if ( screenTicks < 25 )
					{
						drawWrappedText( stringTable[ 61 ], 0, 64, 14, 1, 20, 28, true );
					}
					else if ( screenTicks < 50 )
					{
						drawWrappedText( stringTable[ 60 ], 0, 64, 40, 1, 20, 28, true );
					}
					else if ( screenTicks >= 50 )
					{
						setScreen( 9 );
					}
					setSoftKeys( stringTable[ 14 ], stringTable[ 14 ] );
					break;
				}
				case 9:
				{
					// On the first frame the title music stops and the splash image is dropped to
					// free memory for the map.
					if ( screenTicks == 1 )
					{
						stopSound( 2 );
						splashImage = null;
						setSoftKeys( stringTable[ 14 ], stringTable[ 14 ] );
					}
					// One loadMapStep stage runs per frame; the bar below shows its progress.
					loadMapStep( levelIndex );
					if ( loadProgress >= 100 )
					{
						loadProgress = 0;
						startLevel();
						requestHudRedraw();
						resetInput();
						// screenId is still 9 while startLevel runs, which makes startLevel reset
						// the level counters. The switch to 10 is then made directly, without
						// setScreen, so the frame count and previous screen are left alone.
						screenId = 10;
						gameStartTime = System.currentTimeMillis();
						lastPaintTime = System.currentTimeMillis();
						break;
					}
					g.setClip( 0, 0, 128, 140 );
					g.setColor( 0 );
					g.fillRect( 0, 0, 128, 140 );
					g.setColor( 16777215 );
					// Bar length follows progress: at 50 the line runs from x 10 to x 13 + 64 =
					// 77.
					g.drawLine( 10, 110, 13 + ( ( 128 * loadProgress ) / 100 ), 110 );
					drawWrappedText( stringTable[ (63 + levelIndex) ], 0, 64, 65, 1, 20, 28, true );
					break;
				}
				case 8:
				{
					g.setClip( 0, 0, 128, 140 );
					g.setColor( 0 );
					g.fillRect( 0, 0, 128, 140 );
					int unusedIndex = 0;
					// Level select lists every unlocked level, or every map in godMode.
					int levelCount = ( Game.maxLevelReached );
					if ( Game.godMode )
					{
						levelCount = Game.mapCount;
					}
					for ( int row = 0; row < levelCount; row++ )
					{
						// Rows are 10 pixels apart and centred on the 140-pixel screen; with 3
						// levels they sit at y 55, 65 and 75.
						int rowY = ( ( 140 - ( levelCount * 10 ) ) / 2 ) + ( row * 10 );
						if ( selectedIndex == row )
						{
							drawWrappedText( ( "~ " + (stringTable[ 38 ] + " " + (row + 1) + " $") ), 0, 64, rowY, 1, 1, 28, true );
						}
						else
						{
							drawWrappedText( ( stringTable[ 38 ] + " " + (row + 1) ), 0, 64, rowY, 1, 1, 28, true );
						}
					}
					setSoftKeys( stringTable[ 17 ], stringTable[ 15 ] );
					moveSelection( levelCount );
					// 20480 is the right soft key bit 4096 plus the fire bit 16384, so either one
					// confirms.
					if ( isTapped( 20480 ) )
					{
						levelIndex = selectedIndex;
						selectedIndex = 0;
						setScreen( 9 );
						break;
					}
					if ( isTapped( 8192 ) )
					{
						selectedIndex = 0;
						setScreen( 7 );
					}
					break;
				}
				case 38:
				{
					// End screen: clip 1 plays, two texts show for 29 and 30 frames, then a prompt
					// waits for the right soft key.
					if ( currentSoundId != 1 )
					{
						playSound( 1 );
					}
					fillScreenRect( g, 0, 0, 140 );
					if ( screenTicks < 30 )
					{
						drawWrappedText( stringTable[ 70 ], 0, 64, 14, 1, 20, 28, true );
					}
					else if ( screenTicks < 60 )
					{
						drawWrappedText( stringTable[ 71 ], 0, 64, 14, 1, 20, 28, true );
					}
					if ( screenTicks >= 60 )
					{
						drawWrappedText( stringTable[ 23 ], 0, 64, 70, 1, Game.mapCount, 28, true );
						setSoftKeys( stringTable[ 14 ], stringTable[ 20 ] );
						if ( isTapped( 4096 ) )
						{
							stopSound( 1 );
							// screenId is set to 7 first so that setScreen records the menu as the
							// previous screen. menuMode 1 makes the credits finish on screen 45
							// instead of going back.
							screenId = 7;
							menuMode = 1;
							setScreen( 6 );
						}
					}
					break;
				}
				case 3:
				{
					g.setClip( 0, 0, 128, 140 );
					g.setColor( 0 );
					g.fillRect( 0, 0, 128, 140 );
					drawWrappedText( stringTable[ 33 ], 0, 64, 70, 1, Game.mapCount, 28, true );
					setSoftKeys( stringTable[ 19 ], stringTable[ 18 ] );
					moveSelection( Game.mapCount );
					// Exit confirmation: the right soft key exits, and the left one returns to the
					// screen that opened it.
					if ( isTapped( 4096 ) )
					{
						try
						{
							requestExit();
						}
						catch ( Exception ex )
						{
							Exception unusedEx = ex;
							ex.printStackTrace();
						}
					}
					else if ( isTapped( 8192 ) )
					{
						setScreen( Game.currentScreenTarget );
					}
					break;
				}
				case 0:
				{
					// The boot screen runs one loadAnimStep per frame while it shows its timed
					// sequence.
					if ( loadProgress < 100 )
					{
						loadAnimStep();
					}
					g.setColor( 0 );
					g.fillRect( 0, 0, 128, 140 );
					g.setColor( 255, 255, 255 );
					if ( screenTicks < 75 )
					{
						setSoftKeys( stringTable[ 14 ], stringTable[ 14 ] );
					}
					// Frames 1 to 14 show the first logo with a bar that reaches x 108 at frame 14
					// (20 + 88 * 14 / 14). Frames 15 to 54 show four texts for 10 frames each, and
					// frames 55 to 74 show a second image.
					if ( screenTicks < 15 )
					{
						if ( screenTicks == 1 )
						{
							splashImage = Image.createImage( "/logo.png" );
						}
						g.drawImage( splashImage, ( ( 128 - splashImage.getWidth() ) / 2 ), ( ( 140 - splashImage.getHeight() ) / 2 ), 20 );
						g.drawLine( 20, 110, ( 20 + ( ( 88 * screenTicks ) / 14 ) ), 110 );
					}
					else if ( screenTicks < 25 )
					{
						splashImage = null;
						drawWrappedText( stringTable[ 25 ], 0, 64, 35, 1, 20, 28, true );
					}
					else if ( screenTicks < 35 )
					{
						drawWrappedText( stringTable[ 26 ], 0, 62, 35, 1, 20, 28, true );
					}
					else if ( screenTicks < 45 )
					{
						drawWrappedText( stringTable[ 27 ], 0, 62, 35, 1, 20, 28, true );
					}
					else if ( screenTicks < 55 )
					{
						drawWrappedText( stringTable[ 28 ], 0, 64, 35, 1, 20, 28, true );
					}
					else if ( screenTicks < 75 )
					{
						if ( screenTicks == 55 )
						{
							splashImage = Image.createImage( "/ubi.png" );
						}
						g.drawImage( splashImage, ( ( 128 - splashImage.getWidth() ) / 2 ), ( ( 140 - splashImage.getHeight() ) / 2 ), 20 );
					}
					else
					{
						splashImage = null;
						g.setColor( 255, 255, 255 );
						drawWrappedText( stringTable[ 29 ], 0, 64, 45, 1, 20, 28, false );
						setSoftKeys( stringTable[ 19 ], stringTable[ 18 ] );
						// From frame 75 the player chooses sound. The right soft key leaves both
						// soundOn and musicOn set, because the second test of the same tap is
						// still true. The left soft key turns both off.
						if ( isTapped( 4096 ) )
						{
							soundOn = false;
							musicOn = false;
							if ( isTapped( 4096 ) )
							{
								soundOn = true;
								musicOn = true;
							}
							setScreen( 26 );
							// loadProgress is cleared so that the map loader starts from its first
							// stage.
							loadProgress = 0;
						}
						else if ( isTapped( 8192 ) )
						{
							soundOn = false;
							musicOn = false;
							setScreen( 26 );
							loadProgress = 0;
						}
					}
					break;
				}
				case 26:
				{
					// Title screen: the splash loads and clip 2 starts on the first frame. The
					// prompt blinks, shown on frames whose count mod 8 is 4 to 7.
					if ( screenTicks == 1 )
					{
						splashImage = loadImageResource( "/splash", 0 );
						setSoftKeys( stringTable[ 14 ], stringTable[ 14 ] );
						playSound( 2 );
					}
					g.setClip( 0, 0, 128, 140 );
					g.drawImage( splashImage, ( ( 128 - splashImage.getWidth() ) / 2 ), ( ( 140 - splashImage.getHeight() ) / 2 ), 20 );
					if ( screenTicks % 8 >= 4 )
					{
						drawWrappedText( stringTable[ 37 ], 0, 64, 110, 1, 20, 28, true );
					}
					drawWrappedText( stringTable[ 30 ], 0, 64, 130, 1, 20, 28, true );
					if ( anyKeyTapped() )
					{
						setScreen( 7 );
					}
					break;
				}
				case 1:
				{
					// Boot: the configuration and sounds load in a single frame before the boot
					// screen starts.
					loadConfig();
					loadSounds();
					setScreen( 0 );
					break;
				}
				case 6:
				{
					fillScreenRect( g, 0, 0, 140 );
					// Credits scroll up 2 pixels per frame from the bottom and restart once the
					// last line has passed. With 20 lines that happens when 2 * ticks - 140
					// reaches 200, at frame 170.
					int textLines = measureLines( stringTable[ 31 ], 0, 28, true );
					drawWrappedText( stringTable[ 31 ], 0, 64, ( 140 - ( ( screenTicks * 2 ) ) ), 1, 100, 28, true );
					if ( ( ( ( screenTicks * 2 ) - 140 ) >= ( textLines * 10 ) ) )
					{
						screenTicks = 0;
					}
					// Black bands over the top and bottom 10 pixels hide text as it enters and
					// leaves.
					fillScreenRect( g, 0, 0, 10 );
					fillScreenRect( g, 0, 130, 10 );
					// menuMode 1 means the credits came after the last level: only the right soft
					// key continues, and it leads to screen 45.
					if ( menuMode != 1 )
					{
						setSoftKeys( stringTable[ 17 ], stringTable[ 14 ] );
						if ( isTapped( 8192 ) )
						{
							setScreen( 7 );
						}
					}
					else
					{
						setSoftKeys( stringTable[ 14 ], stringTable[ 20 ] );
						if ( isTapped( 4096 ) && ( menuMode == 1 ) )
						{
							menuMode = 0;
							setScreen( 45 );
						}
					}
					break;
				}
				case 11:
				{
					setSoftKeys( stringTable[ 14 ], stringTable[ 15 ] );
					// Pause menu: the frozen world is drawn under a bar that shows only the
					// highlighted item.
					g.translate( 0, 15 );
					drawActors( g );
					g.translate( 0, -15 );
					drawMenuSelection( menuItemsMain );
					moveSelection( menuItemsMain.length );
					handleMenuAction( menuItemsMain[ selectedIndex ] );
					break;
				}
				case 12:
				{
					fillScreenRect( g, 0, 0, 140 );
					drawWrappedText( stringTable[ 12 ], 0, 64, 40, 1, 1, 28, false );
					setSoftKeys( stringTable[ 19 ], stringTable[ 18 ] );
					// Restart confirmation. startLevel runs while screenId is still 12, so it
					// restores the records as loaded and clears the level counters.
					if ( isTapped( 4096 ) )
					{
						startLevel();
						requestHudRedraw();
						resetInput();
						screenId = 10;
						lastPaintTime = System.currentTimeMillis();
						gameStartTime = System.currentTimeMillis();
					}
					else if ( isTapped( 8192 ) )
					{
						setScreen( 11 );
					}
					break;
				}
				case 19:
				{
					if ( screenTicks == 1 )
					{
						// Results screen over the splash image: a framed panel with labelled rows,
						// the time, the time bonus and the total.
						splashImage = loadImageResource( "/splash", 0 );
					}
					g.setClip( 0, 0, 128, 140 );
					g.drawImage( splashImage, 0, 0, 20 );
					g.setColor( 0 );
					g.fillRect( 0, 44, 128, 80 );
					g.setColor( 16777215 );
					g.drawLine( 0, 43, 128, 43 );
					g.drawLine( 0, 59, 128, 59 );
					g.drawLine( 0, 124, 128, 124 );
					if ( screenTicks % 8 >= 4 )
					{
						drawWrappedText( stringTable[ 58 ], 0, 64, 130, 1, 20, 28, true );
					}
					drawWrappedText( stringTable[ 40 ], 0, 64, 48, 1, 1, 28, false );
					int unusedIndex = 0;
					// Row r sits at y 63 + 13r. Row 1's label is skipped because the time display
					// takes its place at y 76. Row 3 gets only its label; the total is drawn at y
					// 102.
					for ( int row = 0; row < 4; row++ )
					{
						if ( row != 1 )
						{
							drawWrappedText( stringTable[ ( ( 41 + row ) ) ], 0, 6, ( ( ( 49 + ( ( row * 13 ) ) ) + 14 ) ), 4, 1, 28, false );
						}
						if ( ( row != 1 ) && ( row != 3 ) )
						{
							// Row values are statValues times their weight; for example, 4 in
							// entry 0 shows 400.
							drawWrappedText( ( (statValues[ row ] * statMultipliers[ row ]) + "" ), 0, 121, ( ( ( 49 + ( ( row * 13 ) ) ) + 14 ) ), 8, 1, 28, false );
						}
					}
					long pad = 0L;
					long timeBonus;
					// The total counts up during the first ten frames
					if ( screenTicks < 10 )
					{
						if ( statValues[ 1 ] < 450 )
						{
							// Total = time bonus (450 minus seconds, if below 450) + entry 0 * 100
							// + entry 2 * 150. For 400 s, 3 and 2 that is 50 + 300 + 300 = 650,
							// which shows as 325 at frame 5.
							timeBonus = ( ( ( ( ( 450 - statValues[ 1 ] ) + ( statValues[ 0 ] * statMultipliers[ 0 ] ) ) + ( statValues[ 2 ] * statMultipliers[ 2 ] ) ) * screenTicks ) / 10 );
						}
						else
						{
							timeBonus = ( ( ( ( ( statValues[ 0 ] * statMultipliers[ 0 ] ) + ( statValues[ 2 ] * statMultipliers[ 2 ] ) ) * screenTicks ) / 10 ) );
						}
					}
					else
					{
						if ( statValues[ 1 ] < 450 )
						{
							timeBonus = ( ( ( 450 - statValues[ 1 ] ) + ( statValues[ 0 ] * statMultipliers[ 0 ] ) ) + ( statValues[ 2 ] * statMultipliers[ 2 ] ) );
						}
						else
						{
							timeBonus = ( ( ( statValues[ 0 ] * statMultipliers[ 0 ] ) + ( statValues[ 2 ] * statMultipliers[ 2 ] ) ) );
						}
					}
					drawWrappedText( timeBonus + "" , 0, 121, 102, 8, 1, 28, false );
					drawWrappedText( ( "(" + minutes + ":" ), 0, 18, 76, 8, 1, 28, false );
					// Seconds below 10 get a leading zero, as in 3:07.
					if ( seconds >= 10 )
					{
						drawWrappedText( ( seconds + ")" ), 0, 18, 76, 4, 1, 28, false );
					}
					else
					{
						drawWrappedText( ( "0" + seconds + ")" ), 0, 18, 76, 4, 1, 28, false );
					}
					// The time bonus shown is 450 minus the elapsed seconds, and never below 0.
					if ( statValues[ 1 ] < 450 )
					{
						drawWrappedText( ( ( 450 - statValues[ 1 ] ) + "" ), 0, 121, 76, 8, 1, 28, false );
					}
					else
					{
						drawWrappedText( "0", 0, 121, 76, 8, 1, 28, false );
					}
					setSoftKeys( stringTable[ 14 ], stringTable[ 14 ] );
					// Fire continues, but only after the count-up has finished.
					if ( isTapped( 16384 ) && ( screenTicks >= 10 ) )
					{
						splashImage = null;
						Game.advanceLevel();
					}
					break;
				}
				case 22:
				{
					fillScreenRect( g, 0, 0, 140 );
					// Eleven text pages, one per logoMenuIndex: strings 49 to 56 for the first
					// eight and 46 to 48 for the last three.
					switch ( logoMenuIndex )
					{
						case 0:
						{
							drawWrappedText( stringTable[ 49 ], 0, 64, 42, 1, 14, 28, true );
							break;
						}
						case 1:
						{
							drawWrappedText( stringTable[ 50 ], 0, 64, 42, 1, 14, 28, true );
							break;
						}
						case 2:
						{
							drawWrappedText( stringTable[ 51 ], 0, 64, 42, 1, 14, 28, true );
							break;
						}
						case 3:
						{
							drawWrappedText( stringTable[ 52 ], 0, 64, 42, 1, 14, 28, true );
							break;
						}
						case 4:
						{
							drawWrappedText( stringTable[ 53 ], 0, 64, 42, 1, 14, 28, true );
							break;
						}
						case 5:
						{
							drawWrappedText( stringTable[ 54 ], 0, 64, 42, 1, 14, 28, true );
							break;
						}
						case 6:
						{
							drawWrappedText( stringTable[ 55 ], 0, 64, 42, 1, 14, 28, true );
							break;
						}
						case 7:
						{
							drawWrappedText( stringTable[ 56 ], 0, 64, 42, 1, 14, 28, true );
							break;
						}
						case 8:
						{
							drawWrappedText( stringTable[ 46 ], 0, 64, 42, 1, 14, 28, true );
							break;
						}
						case 9:
						{
							drawWrappedText( stringTable[ 47 ], 0, 62, 45, 1, 14, 28, true );
							break;
						}
						case 10:
						{
							drawWrappedText( stringTable[ 48 ], 0, 62, 10, 1, 14, 28, true );
							break;
						}
					}
					drawWrappedText( ( "$   " + (logoMenuIndex + 1) + " - 11" + "   ~" ), 0, 64, 120, 1, 1, 28, false );
					setSoftKeys( stringTable[ 17 ], stringTable[ 14 ] );
					if ( isTapped( 8192 ) )
					{
						setScreen( Game.currentScreenTarget );
					}
					else if ( isTapped( 4 ) )
					{
						// Left (bit 4) steps back with wrap-around, since adding 10 modulo 11
						// takes page 0 to page 10. Right (bit 8) steps forward.
						logoMenuIndex = ( ( logoMenuIndex + 10 ) % 11 );
					}
					else if ( isTapped( 8 ) )
					{
						logoMenuIndex = ( ( logoMenuIndex + 1 ) % 11 );
					}
					
					break;
				}
				case 27:
				{
					fillScreenRect( g, 0, 0, 140 );
					drawWrappedText( stringTable[ 34 ], 0, 64, 40, 1, 2, 28, true );
					setSoftKeys( stringTable[ 19 ], stringTable[ 18 ] );
					if ( isTapped( 4096 ) )
					{
						unloadLevel();
						setScreen( 7 );
					}
					else if ( isTapped( 8192 ) )
					{
						setScreen( 11 );
					}
					break;
				}
				case 7:
				{
					// Main menu: the splash loads once. Clip 2 starts unless the previous screen
					// was 26, 22, 6, 8 or 18.
					if ( ( screenTicks == 1 ) && ( splashImage == null ) )
					{
						splashImage = loadImageResource( "/splash", 0 );
						if ( (Game.currentScreenTarget != 26) && (Game.currentScreenTarget != 22) && (Game.currentScreenTarget != 6) && (Game.currentScreenTarget != 8) && (Game.currentScreenTarget != 18) )
						{
							playSound( 2 );
						}
					}
					hintVisible = false;
					
					// Entering the key sequence toggles god mode
					if ( isTapped( hitBoxSize[cameraPhase] ) )
					{
						// A correct key advances the sequence and any other key restarts it. The
						// fourth correct key (post-increment test 3 >= 3) flips godMode.
						if ( cameraPhase++ >= 3 )
						{
							godMode = !godMode;
							cameraPhase = 0;
						}
					}
					else if(anyKeyTapped())
					{
					  cameraPhase=0;
					}
					g.setClip( 0, 0, 128, 140 );
					g.setColor( 0 );
					g.fillRect( 0, 0, 128, 140 );
					g.drawImage( splashImage, ( ( 128 - splashImage.getWidth() ) / 2 ), ( ( 140 - splashImage.getHeight() ) / 2 ), 20 );
					int[] items;
					{
						// The list containing the continue item appears once a second level is
						// unlocked, or in godMode.
						items = ( maxLevelReached > 1 ) ? menuItemsStart : menuItemsOptions;
					}
					if ( godMode )
					{
						items = menuItemsStart;
					}
					drawMenuItems( items );
					setSoftKeys( stringTable[ 14 ], stringTable[ 15 ] );
					moveSelection( items.length );
					handleMenuAction( items[ selectedIndex ] );
					break;
				}
				case 24:
				{
					fillScreenRect( g, 0, 0, 140 );
					drawWrappedText( stringTable[ 35 ], 0, 64, 40, 1, 4, 24, false );
					drawWrappedText( stringTable[ 36 ], 0, 64, 90, 1, 20, 20, false );
					setSoftKeys( stringTable[ 19 ], stringTable[ 18 ] );
					// Retry prompt. startLevel runs with screenId 24, so it restores the
					// checkpoint in objectDataBackup and keeps the counters. The left soft key
					// unloads the level and goes to the menu.
					if ( isTapped( 4096 ) )
					{
						startLevel();
						requestHudRedraw();
						resetInput();
						setScreen( 10 );
					}
					else if ( isTapped( 8192 ) )
					{
						unloadLevel();
						setScreen( 7 );
						lastPaintTime = System.currentTimeMillis();
					}
					break;
				}

				case 18:
				{
					g.setClip( 0, 0, 128, 140 );
					g.drawImage( splashImage, ( ( 128 - splashImage.getWidth() ) / 2 ), ( ( 140 - splashImage.getHeight() ) / 2 ), 20 );
					drawMenuItems( menuItemsSound );
					setSoftKeys( stringTable[ 17 ], stringTable[ 21 ] );
					moveSelection( 2 );
					// Sound settings: select flips the highlighted setting. Turning effects on
					// plays clip 6, and turning music on starts clip 2.
					if ( isTapped( 20480 ) )
					{
						if ( selectedIndex == 0 )
						{
							soundOn = !soundOn;
							if ( soundOn )
							{
								playSound( 6 );
							}
						}
						else
						{
							musicOn = !musicOn;
							if ( musicOn )
							{
								playSound( 2 );
							}
							else
							{
								stopSound( 2 );
							}
						}
					}
					else if ( isTapped( 8192 ) )
					{
						setScreen( 7 );
					}
					
					break;
				}
				
				case 45:
				{
					fillScreenRect( g, 0, 0, 140 );
					drawWrappedText( stringTable[ 72 ], 0, 64, 70, 1, 14, 28, true );
					setSoftKeys( stringTable[ 14 ], stringTable[ 20 ] );
					if ( isTapped( 4096 ) )
					{
						setScreen( 7 );
					}
					break;
				}
			}
		}
		catch ( Exception ex )
		{
		}
		
		// A green GOD label marks god mode, drawn on top of whatever the screen drew.
		if ( Game.godMode )
		{
			g.setClip( 98, 2, 30, 15 );
			g.setColor( 65280 );
			g.drawString( "GOD", 98, 2, 0 );
		}
		painting = false;
		
	}

	/**
	 * Animates and draws the panel used while hintVisible is set: a 15-pixel black bar at the top
	 * and a bottom panel whose height follows scrollOffset.
	 */
	final static void drawMenuFrame()
	{
		int unused = 0;
		if ( Game.scrollDirection == 1 )
		{
			Game.scrollOffset--;
			if ( Game.scrollOffset < 0 )
			{
				Game.scrollOffset = 0;
				Game.scrollDirection = 0;
			}
		}
		else if ( Game.scrollDirection == -1 )
		{
			Game.scrollOffset++;
			if ( Game.scrollOffset > 8 )
			{
				Game.scrollOffset = 8;
			}
		}
		else
		{
			Game.scrollOffset = 0;
		}
		int unused2 = 0;
		// Panel height grows from 21 pixels at offset 0 to 73 pixels at offset 8 (19 + 8 * 52 / 8
		// + 2).
		int panelHeight = ( 19 + ( ( ( Game.scrollOffset * 52 ) / 8 ) ) + 2 );
		Game.drawGraphics.setClip( 0, 0, 128, 140 );
		Game.drawGraphics.setColor( 0 );
		Game.drawGraphics.fillRect( 0, 0, 128, 15 );
		Game.drawGraphics.fillRect( 0, ( 140 - panelHeight ), 128, panelHeight );
		// The two-tone edge lines are drawn only while the panel is not fully open.
		if ( Game.scrollOffset != 8 )
		{
			Game.drawGraphics.setColor( 4276545 );
			Game.drawGraphics.drawLine( 0, 15, 128, 15 );
			Game.drawGraphics.drawLine( 0, ( ( 140 - panelHeight ) - 1 ), 128, ( ( 140 - panelHeight ) - 1 ) );
			Game.drawGraphics.setColor( 6974058 );
			Game.drawGraphics.drawLine( 0, 16, 128, 16 );
			Game.drawGraphics.drawLine( 0, ( ( 140 - panelHeight ) - 2 ), 128, ( ( 140 - panelHeight ) - 2 ) );
		}
	}

	/**
	 * Fills a full-width band of the 128-pixel screen and leaves the clip set to that band.
	 */
	public static final void fillScreenRect( Graphics graphics, int color, int top, int height )
	{
		graphics.setClip( 0, top, 128, height );
		graphics.setColor( color );
		graphics.fillRect( 0, top, 128, height );
	}

	/**
	 * Switches screens. It clears the frame count and page index, records the previous screen, and
	 * does the side work tied to particular screens before storing nextScreen.
	 */
	static final void setScreen( int nextScreen )
	{
		screenTicks = 0;
		currentScreenTarget = screenId;
		logoMenuIndex = 0;
		// The selection survives a trip into or out of the exit confirmation, so the menu
		// highlight is still in place on return.
		if ( ( nextScreen != 3 ) && ( screenId != 3 ) )
		{
			selectedIndex = 0;
		}
		// A switch from 24 to 11 is dropped after the resets above, which leaves screenId at 24.
		if ( ( screenId == 24 ) && ( nextScreen == 11 ) )
		{
			return;
		}
		// Time spent in the pause menu is not counted
		if ( screenId == 11 )
		{
			gameStartTime += ( System.currentTimeMillis() - levelStartTime );
		}
		if ( nextScreen == 11 )
		{
			// Pairs with the adjustment above: a 20 s stay on screen 11 adds 20 000 ms to
			// gameStartTime, so the level time shrinks by 20 s.
			levelStartTime = System.currentTimeMillis();
		}
		// Entering the results screen captures the level statistics, then zeroes lastState.
		if ( nextScreen == 19 )
		{
			statValues[ 2 ] = bonusCount;
			statValues[ 3 ] = ( PlayerCharacter.startHealth - playerActor.health );
			statValues[ 0 ] = PlayerCharacter.lastState;
			statValues[ 1 ] = (int)( ( System.currentTimeMillis() - gameStartTime ) / 1000L );
			minutes = ( statValues[ 1 ] / 60 );
			// Minutes are capped at 59 so the time fits its two-digit layout.
			if ( minutes >= 60 )
			{
				minutes = 59;
			}
			seconds = ( statValues[ 1 ] % 60 );
			PlayerCharacter.lastState = 0;
		}
		screenId = nextScreen;
		// Entering the loading screen remembers the level for continue and writes the progress
		// record.
		if ( (  screenId == 9) )
		{
			selectedLevel = levelIndex;
			saveProgress();
		}
	}

	/**
	 * Rectangles are [left, top, right, bottom]. Edges that only touch do not count as overlap,
	 * and a rectangle whose left equals its right never overlaps anything.
	 */
	static final boolean rectsOverlap( short[] rectA, short[] rectB )
	{
		if ( ( rectA[ 0 ] != rectA[ 2 ] ) && ( rectB[ 0 ] != rectB[ 2 ] ) )
		{
			if ( ( ( rectA[ 0 ] >= rectB[ 2 ] ) || ( rectA[ 2 ] <= rectB[ 0 ] ) ) || ( ( rectA[ 1 ] >= rectB[ 3 ] ) || ( rectA[ 3 ] <= rectB[ 1 ] ) ) )
			{
				return false;
			}
			return true;
		}
		return false;
	}

	static final void unionRect( short[] rect, short[] other )
	{
		rect[ 0 ] = ( ( rect[ 0 ] < other[ 0 ] ) ? rect[ 0 ] : other[ 0 ] );
		rect[ 1 ] = ( ( rect[ 1 ] < other[ 1 ] ) ? rect[ 1 ] : other[ 1 ] );
		rect[ 2 ] = ( ( rect[ 2 ] > other[ 2 ] ) ? rect[ 2 ] : other[ 2 ] );
		rect[ 3 ] = ( ( rect[ 3 ] > other[ 3 ] ) ? rect[ 3 ] : other[ 3 ] );
	}

	static final void offsetRect( short[] rect, int dx, int dy )
	{
		rect[ 0 ] += dx;
		rect[ 2 ] += dx;
		rect[ 1 ] += dy;
		rect[ 3 ] += dy;
	}

	/**
	 * Edges are inclusive, so the point (right, bottom) counts as inside.
	 */
	static final boolean rectContains( short[] rect, int x, int y )
	{
		if ( ( rect[ 0 ] <= x ) && ( rect[ 2 ] >= x ) && ( rect[ 1 ] <= y ) && ( rect[ 3 ] >= y ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Distance estimate without a square root: |x| + |y| - min/2 - min/4 + min/8, which is about
	 * max + 3/8 of min. For (30, 40) it gives 70 - 15 - 7 + 3 = 51 against a true 50.
	 */
	final static int approxDistance( int dxIn, int dyIn )
	{
		int absX = ( ( dxIn >= 0 ) ? dxIn : -dxIn );
		int absY = ( ( dyIn >= 0 ) ? dyIn : -dyIn );
		int minAbs = ( ( absX > absY ) ? absY : absX );
		int dist;
		return dist = ( ( ( ( ( absX + absY ) - ( minAbs >> 1 ) ) - ( minAbs >> 2 ) ) + ( minAbs >> 3 ) ) );
	}

	/**
	 * Samples the segment in 8.8 fixed point, two samples per 8-pixel tile along the longer axis
	 * (at least one sample). Returns false if any sample's tile value from Actor.tileAt is 3.
	 */
	static final boolean hasClearLine( int x1, int y1, int x2, int y2 )
	{
		int dx = ( x2 - x1 );
		int dy = ( y2 - y1 );
		int max = Math.max( Math.abs( ( dx / 8 ) ), Math.abs( ( dy / 8 ) ) );
		int limit;
		// Example: (0,0) to (32,0) gives max 4 and 8 samples 4 pixels apart, at x 4, 8 … 32. The
		// start point itself is not sampled.
		int count = ( limit = max << 1 ) < 1 ? 1 : limit;
		int stepX = ( ( dx << 8 ) / count );
		int stepY = ( ( dy << 8 ) / count );
		int curX = ( x1 << 8 );
		int curY = ( y1 << 8 );
		for ( int i = 0; i < count; i++ )
		{
			curX += stepX;
			curY += stepY;
			if ( 3 == Actor.tileAt( ( ( curX >> 8 ) / 8 ), ( ( curY >> 8 ) / 8 ) ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Redraws the 15-pixel HUD strip only when needsHudRedraw is set, then clears the flag.
	 */
	final void drawHud( Graphics g )
	{
		if ( needsHudRedraw )
		{
			needsHudRedraw = false;
			SpriteFrame icons = spriteSheets[ configBytes1[ 5 ] ];
			g.setClip( 0, 0, 128, 15 );
			g.setColor( 0 );
			g.fillRect( 0, 0, 128, 15 );
			// One icon every 7 pixels from x 3: full (entry 3) up to current health, empty (entry
			// 2) up to starting health. With 2 of 3 health, the icons at x 3 and 10 are full and
			// the one at 17 is empty.
			for ( int i = 0; i < PlayerCharacter.startHealth; i++ )
			{
				if ( i < playerActor.health )
				{
					icons.drawEntries( 3, ( 3 + ( i * 7 ) ), 3, false );
				}
				else if ( i < PlayerCharacter.startHealth )
				{
					icons.drawEntries( 2, ( 3 + ( i * 7 ) ), 3, false );
				}
			}
			// Item icons run leftwards from x 118. The leftmost hudCount slots use entry 1 and the
			// rest use entry 0, so hudLevel 4 with count 1 puts entry 1 at x 97.
			if ( (  (Game.hudLevel != 0)) && (PlayerCharacter.hasItem) )
			{
				for ( int i = Game.hudLevel; i > 0; i-- )
				{
					if ( i > ( Game.hudLevel - Game.hudCount ) )
					{
						icons.drawEntries( 1, ( 125 - ( i * 7 ) ), 3, false );
					}
					else
					{
						icons.drawEntries( 0, ( 125 - ( i * 7 ) ), 3, false );
					}
				}
			}
			int lastStateValue = PlayerCharacter.lastState;
			icons.drawEntries( 5, 53, 12, false );
			// lastState is shown as two digit icons (entries 6 to 15), so 47 draws entries 10 and
			// 13.
			icons.drawEntries( ( ( 6 + ( ( lastStateValue / 10 ) ) ) ), 63, 12, false );
			icons.drawEntries( ( ( 6 + ( ( lastStateValue % 10 ) ) ) ), 71, 12, false );
		}
	}

	final void requestHudRedraw()
	{
		needsHudRedraw = true;
	}

	/**
	 * Draws up to `lines` lines of text, 10 pixels apart, starting at character startX. In
	 * pageMode lines split at '|'; otherwise a line takes up to lineStep characters and breaks
	 * back after the last space.
	 */
	final static boolean drawWrappedText( String text, int startX, int x, int y, int align, int lines, int lineStep, boolean pageMode )
	{
		drawGraphics.setClip( 0, 0, 128, 140 );
		int start = startX;
		int length = text.length();
		for ( ; lines > 0; lines-- )
		{
			if ( pageMode )
			{
				for ( ; ( ( start < length ) && ( text.charAt( start ) != '|' ) ); start++ )
				{
				}
			}
			else if ( ( start += lineStep ) < length )
			{
				// Example: with lineStep 28 and a 40-character text whose last space before
				// position 28 is at 25, the first line covers characters 0 to 25 (space included)
				// and the next starts at 26.
				for ( ; ( start > startX ) && ( text.charAt( start ) != ' ' ); start-- )
				{
				}
				if ( start > startX )
				{
					start++;
				}
			}
			else
			{
				start = length;
			}
			// Drawing stops once a line would start below the screen. Lines at y 0 or above the
			// top are skipped but still use up the line count.
			if ( y > 140 )
			{
				return false;
			}
			if ( y > 0 )
			{
				drawText( text, startX, start, x, y, align );
			}
			if ( start == length )
			{
				if ( y < 0 )
				{
					return true;
				}
				return false;
			}
			y += 10;
			if ( pageMode )
			{
				start++;
			}
			startX = start;
		}
		// Returns true only when the text or the line count ran out while still above the top,
		// meaning nothing was visible; otherwise returns false.
		if ( y < 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Draws characters startX to endX - 1 in the bitmap font. It maps each character to a glyph
	 * index, sums the advances for alignment, then draws glyph by glyph.
	 */
	final static void drawText( final String text, int startX, int endX, int x, int y, int align )
	{
		int drawX = x;
		short[] codes = new short[ text.length() ];
		int width = 0;
		int unusedCount = 0;
		for ( int i = startX; i < endX; i++ )
		{
			int code;
			char ch;
			// Letters and digits use offsets from the start of their run in FONT_CHARS; other
			// characters are looked up. A character not in the font gives -1 and is skipped with
			// no advance.
			if ( ( ( ch = text.charAt( i ) ) >= 'a' ) && ( ch <= 'z' ) )
			{
				code = ( ( ch - 'a' ) + lowerOffset );
			}
			else if ( ( ch >= 'A' ) && ( ch <= 'Z' ) )
			{
				code = ( ( ch - 'A' ) + upperOffset );
			}
			else if ( ( ch >= '0' ) && ( ch <= '9' ) )
			{
				code = ( ( ch - '0' ) + digitOffset );
			}
			else
			{
				code = FONT_CHARS.indexOf( ch );
			}
			codes[ i - startX ] = (short)code;
			// The advance is the glyph's cell width entry minus 1, or 2 pixels for glyph 0 (the
			// space). align 4 skips measuring because it draws left-aligned anyway.
			if ( ( code >= 0 ) && ( align != 4 ) )
			{
				if ( code == 0 )
				{
					width += 2;
				}
				else
				{
					width += ( fontSheet.cells[ ( ( code << 2 ) + 2 ) ] - 1 );
				}
			}
		}
		// align 8 right-aligns on x and align 1 centres, so a 40-pixel text centred on 64 starts
		// at x 44. Any other value draws from x.
		if ( align == 8 )
		{
			drawX = ( x - width );
		}
		else if ( align == 1 )
		{
			drawX = ( x - ( width / 2 ) );
		}
		for ( int i = startX; i < endX; i++ )
		{
			short glyph = codes[ i - startX ];
			int unusedI10 = 0;
			int unusedI11 = 0;
			// Glyph 0 only advances the pen; positive glyphs are drawn from the font sheet with a
			// top-left anchor.
			if ( glyph > 0 )
			{
				fontSheet.drawFrame( drawGraphics, glyph, 0, drawX, y, 20 );
			}
			if ( glyph >= 0 )
			{
				if ( glyph == 0 )
				{
					drawX += 2;
				}
				else
				{
					drawX += ( fontSheet.cells[ ( ( glyph << 2 ) + 2 ) ] - 1 );
				}
			}
		}
	}

	/**
	 * Draws a vertical menu of string-table entries, with the selected one wrapped in the '~' and
	 * '$' marker glyphs.
	 */
	final void drawMenuItems( int[] items )
	{
		int unused = 0;
		int count = items.length;
		for ( int row = 0; row < count; row++ )
		{
			// Rows are centred, 10 pixels apart, and shifted 10 pixels down; 6 items run from y 50
			// to y 100.
			int rowY = ( ( ( ( 140 - ( count * 10 ) ) / 2 ) + ( ( row * 10 ) ) + 10 ) );
			String label = stringTable[ items[ row ] ];
			// The sound menu appends each flag's on or off label, string 18 or 19.
			if ( items == menuItemsSound )
			{
				if ( row == 0 )
				{
					label += ( "  :  " + stringTable[ soundOn ? 18 : 19 ] );
				}
				else
				{
					label += ( "  :  " + stringTable[ musicOn ? 18 : 19 ] );
				}
			}
			if ( selectedIndex == row )
			{
				drawWrappedText( ( "~ " + label + " $" ), 0, 64, rowY, 1, 1, 28, false );
			}
			else
			{
				drawWrappedText( label, 0, 64, rowY, 1, 1, 28, false );
			}
		}
	}

	final void drawMenuSelection( int[] items )
	{
		// Flips blinkPhase between 0 and 2 on each call.
		blinkPhase = ( ( 2 - blinkPhase ) );
		drawMenuFrame();
		String label = stringTable[ items[ selectedIndex ] ];
		if ( items[ selectedIndex ] == 7 )
		{
			label += ( " : " + stringTable[ soundOn ? 18 : 19 ] );
		}
		if ( items[ selectedIndex ] == 8 )
		{
			label += ( " : " + stringTable[ musicOn ? 18 : 19 ] );
		}
		drawWrappedText( ( "~ " + label + " $" ), 0, 64, 124, 1, 1, 28, false );
	}

	/**
	 * Bits 1 or 4 (up, left) move the highlight back, and bits 2 or 8 (down, right) move it
	 * forward, wrapping at both ends of count items.
	 */
	final void moveSelection( int count )
	{
		if ( isTapped( 5 ) )
		{
			selectedIndex--;
			if ( selectedIndex < 0 )
			{
				selectedIndex = count - 1;
				return;
			}
		}
		else if ( isTapped( 10 ) )
		{
			selectedIndex++;
			if ( selectedIndex >= count )
			{
				selectedIndex = 0;
			}
		}
	}

	/**
	 * Runs the item's action when the right soft key or fire goes down. Items 7 and 8 toggle sound
	 * flags in place; the other items change screen.
	 */
	final void handleMenuAction( int action )
	{
		if ( isTapped( 20480 ) )
		{
			// Set to -1 before the action; the branches that call setScreen replace it with 0.
			screenTicks = -1;
			switch ( action )
			{
				case 11:
				{
					setScreen( 12 );
					break;
				}
				case 6:
				{
					setScreen( 3 );
					break;
				}
				case 10:
				{
					setScreen( 27 );
					break;
				}
				case 4:
				{
					setScreen( 6 );
					break;
				}
				case 1:
				{
					levelIndex = selectedLevel;
					setScreen( 8 );
					break;
				}
				case 0:
				{
					levelIndex = 0;
					selectedIndex = 0;
					setScreen( 50 );
					currentScreenTarget = 7;
					break;
				}
				case 3:
				{
					setScreen( 18 );
					break;
				}
				case 8:
				{
					musicOn = !musicOn;
					if ( musicOn )
					{
						playSound( 6 );
					}
					break;
				}
				case 9:
				{
					setScreen( 10 );
					needsHudRedraw = true;
					break;
				}
				case 7:
				{
					soundOn = !soundOn;
					if ( soundOn )
					{
						playSound( 6 );
					}
					break;
				}
				case 5:
				{
					setScreen( 22 );
					break;
				}
			}
		}
	}

	/**
	 * Draws piece glyphIndex of scrollText. The drawSubstring offset is the value stored for the
	 * previous piece (0 for the first piece), and the character count is the value stored for this
	 * piece; w is passed as the anchor.
	 */
	static final void drawSubstringRange( Graphics graphics, short glyphIndex, int x, int y, int w, int h, int color )
	{
		if ( ( Game.scrollText != "" ) && ( Game.scrollText != null ) )
		{
			graphics.setClip( 0, 0, 128, 140 );
			graphics.setColor( color );
			short startOffset;
			if ( glyphIndex == 0 )
			{
				startOffset = 0;
			}
			else
			{
				startOffset = Game.scrollerOffsets[ ( glyphIndex - 1 ) ];
			}
			graphics.drawSubstring( Game.scrollText, startOffset, Game.scrollerOffsets[ glyphIndex ], x, y, w );
			return;
		}
	}

	/**
	 * Shows each scroller piece for 20 frames in red near the bottom of the play area, then moves
	 * to the next. A zero entry resets the ticker to its start.
	 */
	final void drawScroller( Graphics graphics )
	{
		if ( Game.scrollerOffsets[ Game.scrollerIndex ] == 0 )
		{
			Game.scrollerIndex = 0;
			Game.scrollerTicks = 20;
			Game.scrollerOffsets[ 0 ] = 0;
		}
		else
		{
			// Anchor 17 combines the top and horizontal-centre flags, so each piece is centred on
			// x 64.
			Game.drawSubstringRange( graphics, Game.scrollerIndex, 64, ( ( 125 - ( ( graphics.getFont().getHeight() / 2 ) ) ) - 15 ), 17, 0, 0xff0000 );
			Game.scrollerTicks--;
			if ( Game.scrollerTicks == 0 )
			{
				Game.scrollerIndex++;
				Game.scrollerTicks = 20;
			}
		}
	}

	/**
	 * Counts the lines drawWrappedText would produce for the same text and settings, with no line
	 * limit; the credits use it to know when to restart.
	 */
	final static int measureLines( String text, int startX, int step, boolean pageMode )
	{
		int pos = startX;
		int length = text.length();
		int lineTotal = 0;
		while ( true )
		{
			if ( pageMode )
			{
				for ( ; ( ( pos < length ) && ( text.charAt( pos ) != '|' ) ); pos++ )
				{
				}
			}
			else if ( ( pos += step ) < length )
			{
				for ( ; ( pos > startX ) && ( text.charAt( pos ) != ' ' ); pos-- )
				{
				}
				if ( pos > startX )
				{
					pos++;
				}
			}
			else
			{
				pos = length;
			}
			lineTotal++;
			if ( pos == length )
			{
				return lineTotal;
			}
			if ( pageMode )
			{
				pos++;
			}
			startX = pos;
		}
	}

	/**
	 * Returns a value in [min, max] inclusive: randomRange(2, 5) takes a non-negative value modulo
	 * 4 and adds 2. random is created by initMath, which must run first.
	 */
	static final int randomRange( int min, int max )
	{
		return ( Math.abs( random.nextInt() ) % ( ( ( max - min ) + 1 ) ) + min );
	}

	/**
	 * Creates the random source and reads the three math tables as big-endian 16-bit values. A
	 * read failure ends quietly and leaves the unread entries at 0.
	 */
	static final void initMath()
	{
		random = new Random();
		try
		{
			setStream( new DataInputStream( "".getClass().getResourceAsStream( "/mathdata" ) ) );
			for ( int i = 0; i < 33; i++ )
			{
				mathTableA[ i ] = combine16( readByte(), readByte() );
			}
			for ( int i = 0; i < 65; i++ )
			{
				mathTableB[ i ] = combine16( readByte(), readByte() );
			}
			for ( int i = 0; i < 65; i++ )
			{
				mathTableC[ i ] = combine16( readByte(), readByte() );
			}
			setStream( null );
			return;
		}
		catch ( Exception ex )
		{
			return;
		}
	}

	/**
	 * Closes any open stream (dropping indexOffsets with it) and makes stream the current one;
	 * passing null just closes.
	 */
	final static void setStream( DataInputStream stream )
			throws Exception
	{
		if ( dataStream != null )
		{
			indexOffsets = null;
			dataStream.close();
		}
		dataStream = stream;
	}

	/**
	 * Reads a count into soundCount, then that many big-endian int offsets. The offsets are
	 * measured from the byte after this table, which is where later skipStream calls start.
	 */
	final static void readIndexTable()
			throws Exception
	{
		loadIndex = 0;
		soundCount = readShort();
		indexOffsets = new int[ soundCount + 1 ];
		indexOffsets[ 0 ] = 0;
		for ( int i = 1; i < ( soundCount + 1 ); i++ )
		{
			indexOffsets[ i ] = readInt();
		}
	}

	final static void skipStream( long count )
			throws Exception
	{
		dataStream.skip( count );
	}

	final static byte readByte()
			throws Exception
	{
		return dataStream.readByte();
	}

	final static void readStreamBytes( byte[] buffer )
			throws Exception
	{
		dataStream.read( buffer );
	}

	final static short readShort()
			throws Exception
	{
		return dataStream.readShort();
	}

	/**
	 * Builds a signed 16-bit value from two bytes: 0x12 and 0xFE give 0x12FE. Masking the low byte
	 * stops its sign from spreading into the high byte.
	 */
	final static short combine16( byte high, byte low )
	{
		return (short)( ( high << 8 ) | ( low & 0xFF ) );
	}

	final static int readInt()
			throws Exception
	{
		return dataStream.readInt();
	}

	final static int combine32( byte b1, byte b2, byte b3, byte b4 )
	{
		return ( ( b1 & 0xFF ) << 24 ) | ( ( b2 & 0xFF ) << 16 ) | ( ( b3 & 0xFF ) << 8 ) | ( b4 & 0xFF );
	}

	final static int readInt32At( byte[] bytes, int offset )
	{
		return ( ( bytes[ offset++ ] & 0xFF ) << 24 ) | ( ( bytes[ offset++ ] & 0xFF ) << 16 ) | ( ( bytes[ offset++ ] & 0xFF ) << 8 ) | ( bytes[ offset ] & 0xFF );
	}

	final static void writeInt32At( byte[] bytes, int offset, int value )
	{
		bytes[ offset++ ] = (byte)( 0xFF & ( value >> 24 ) );
		bytes[ offset++ ] = (byte)( 0xFF & ( value >> 16 ) );
		bytes[ offset++ ] = (byte)( 0xFF & ( value >> 8 ) );
		bytes[ offset ] = (byte)( 0xFF & value );
	}

	/**
	 * Reads /config: the animation count, the map count, the level-to-map table and three per-kind
	 * flag tables. Then it loads the main string table, the font image and the glyph data. Any
	 * failure is printed and the later steps are skipped; 100 is returned either way.
	 */
	final static int loadConfig()
	{
		try
		{
			System.gc();
			setStream( new DataInputStream( "".getClass().getResourceAsStream( "/config" ) ) );
			animCount = readByte();
			mapCount = readByte();
			configBytes = new byte[ mapCount ];
			readStreamBytes( configBytes );
			byte flagCount;
			configBytes1 = new byte[ ( flagCount = readByte() ) ];
			readStreamBytes( configBytes1 );
			configBytes2 = new byte[ flagCount ];
			readStreamBytes( configBytes2 );
			configFlags = new byte[ flagCount ];
			for ( int i = 0; i < flagCount; i++ )
			{
				configFlags[ i ] = readByte();
				// The compound OR narrows back to a byte, so its only effect is setting bit 7 of
				// every flag.
				configFlags[ i ] |= 0xFFFFFF80;
			}
			
			setStream( null );
			stringTable = readStrings( 0 );
			System.gc();
			// Insert the MIDlet version into the about text
			String version = ( (MIDlet)GloftPOPC.instance ).getAppProperty( "MIDlet-Version" );
			String text;
			// Keeps the text through the ninth character from the start of "|VERS", appends the
			// version, and resumes at the next '|' after the marker.
			int verIndex = ( text = stringTable[ 31 ] ).indexOf( "|VERS" );
			int verEnd = text.indexOf( 124, verIndex + 1 );
			StringBuffer prefix = new StringBuffer().append( text.substring( 0, ( verIndex + 9 ) ) );
			String patched = prefix.append( version ).append( text.substring( verEnd ) ).toString();
			stringTable[ 31 ] = patched;
			// Entry 14 becomes a single space, which the screens use as a blank soft-key label.
			stringTable[ 14 ] = " ";
			fontImage = loadImageResource( "/fontI", 0 );
			System.gc();
			setStream( new DataInputStream( "".getClass().getResourceAsStream( "/font" ) ) );
			fontSheet = new SpriteFrame();
			// The first two bytes of the font data are skipped before SpriteFrame.load reads the
			// rest from the shared stream.
			skipStream( 2L );
			fontSheet.load();
			setStream( null );
			System.gc();
		}
		catch ( Exception e )
		{
			Exception unusedEx = e;
			e.printStackTrace();
		}
		return 100;
	}

	/**
	 * Boot loader, run once per frame; loadProgress picks the stage and doubles as the percentage.
	 * A failing step leaves loadProgress unchanged, so that step runs again on the next call.
	 */
	final static int loadAnimStep()
	{
		try
		{
			System.gc();
			// The first stage also reads saved progress and the math tables, then skips the
			// animCount four-byte words at the head of /animimages.
			if ( loadProgress < 7 )
			{
				loadSavedProgress();
				initMath();
				loadIndex = 0;
				animImages = new Image[ animCount ][];
				animImages = new Image[ animCount ][];
				setStream( new DataInputStream( "".getClass().getResourceAsStream( "/animimages" ) ) );
				skipStream( ( animCount << 2 ) );
				loadProgress = 7;
			}
			else if ( loadProgress < 23 )
			{
				// Each entry is four skipped bytes, an int length, then that many image bytes. Of
				// the first six sheets, 2 and 3 get a second-palette variant, 0 gets a mirrored
				// copy, and 1, 4 and 5 get none.
				if ( loadIndex < 6 )
				{
					int index = loadIndex;
					skipStream( 4L );
					imageBuffer = new byte[ readInt() ];
					readStreamBytes( imageBuffer );
					animImages[ index ] = new Image[ 2 ];
					animImages[ index ][ 0 ] = loadImageBytes( imageBuffer, 0 );
					if ( index == 2 )
					{
						animImages[ index ][ 1 ] = loadImageFrame( imageBuffer, 0, 1 );
					}
					else if ( index == 3 )
					{
						animImages[ index ][ 1 ] = loadImageFrame( imageBuffer, 0, 1 );
					}
					else if ( ( index != 1 ) && ( index != 4 ) && ( index != 5 ) )
					{
						animImages[ index ][ 1 ] = loadImageBytesRaw( imageBuffer, 0 );
					}
					imageBuffer = null;
				}
				else
				{
					// Slots 6 and 7 get empty pairs here; loadMapStep fills one of them for each
					// level.
					animImages[ 6 ] = new Image[ 2 ];
					animImages[ 7 ] = new Image[ 2 ];
				}
				// Spreads the remaining range over the remaining items, with the last item adding
				// all that is left, so the stage ends after exactly animCount calls. With
				// animCount 8, the first call goes from 7 to 9.
				loadProgress += ( 23 - loadProgress ) / ( animCount - loadIndex );
				loadIndex++;
			}
			else if ( loadProgress < 36 )
			{
				setStream( null );
				setStream( new DataInputStream( "".getClass().getResourceAsStream( "/animdata" ) ) );
				loadProgress = 36;
			}
			else if ( loadProgress < 60 )
			{
				// /animdata starts with the sprite sheet count; after that, one SpriteFrame is
				// loaded per call.
				spriteCount = readShort();
				spriteSheets = new SpriteFrame[ spriteCount ];
				loadProgress = 60;
				loadIndex = 0;
			}
			else if ( loadProgress < 76 )
			{
				int index = loadIndex;
				spriteSheets[ index ] = new SpriteFrame();
				spriteSheets[ index ].load();
				loadProgress += ( 76 - loadProgress ) / ( spriteCount - loadIndex );
				loadIndex++;
			}
			else
			{
				setStream( null );
				loadProgress = 100;
			}
		}
		catch ( Exception _ex )
		{
		}
		return loadProgress;
	}

	/**
	 * Map loader, run once per frame with the same staging as loadAnimStep. It reads tile layers
	 * from /mapdata, loads sprite and tile images, then reads objects, sequences and dialog from
	 * /scene. Exceptions are swallowed, so the failing stage runs again on the next call.
	 */
	final static int loadMapStep( int mapIndex )
	{
		try
		{
			if ( loadProgress < 1 )
			{
				unloadLevel();
				loadProgress = 1;
			}
			else if ( loadProgress < 5 )
			{
				DataInputStream stream;
				setStream( stream = new DataInputStream( "".getClass().getResourceAsStream( "/mapdata" ) ) );
				mapCountTotal = readShort();
				mapOffsets = new int[ mapCountTotal + 1 ];
				for ( int i = 1; i < ( mapCountTotal + 1 ); i++ )
				{
					mapOffsets[ i ] = combine32( readByte(), readByte(), readByte(), readByte() );
				}
				// configBytes maps the level to an entry of the map table (entry 0 stays at offset
				// 0), whereas the scene file below is indexed by the level directly.
				skipStream( mapOffsets[ configBytes[ mapIndex ] ] );
				readByte();
				// One ignored byte, then the layer count. Each layer gets its own size, cell data
				// and tile-set id.
				tileSetCount = readByte();
				tileWidths = new int[ tileSetCount ];
				tileHeights = new int[ tileSetCount ];
				pixelWidths = new int[ tileSetCount ];
				pixelHeights = new int[ tileSetCount ];
				tileData = new byte[ tileSetCount ][];
				tileColumns = new int[ tileSetCount ];
				tileSetIds = new int[ tileSetCount ];
				loadProgress = 5;
				loadIndex = 0;
			}
			else if ( loadProgress < 20 )
			{
				int index = loadIndex;
				tileSetIds[ index ] = readByte();
				tileWidths[ index ] = readShort();
				tileHeights[ index ] = readShort();
				skipStream( 12L );
				// Sizes are read in 8-pixel tiles; the pixel sizes bound the camera and the object
				// cell grid.
				pixelWidths[ index ] = ( tileWidths[ index ] << 3 );
				pixelHeights[ index ] = ( tileHeights[ index ] << 3 );
				int size = ( tileWidths[ index ] * tileHeights[ index ] );
				tileData[ index ] = new byte[ size ];
				if ( index == 2 )
				{
					// Run-length packed layer: 5 bits count, 3 bits value
					int pos = 0;
					while ( pos < size )
					{
						byte packed;
						// For example, 0x1B gives a run of (0x1B >> 3) + 1 = 4 cells of value 3.
						// Runs are 1 to 32 long and must end exactly at the layer size.
						int run = ( ( ( packed = readByte() ) & 0xFF ) >> 3 ) + 1;
						byte value = (byte)( packed & 7 );
						while ( --run >= 0 )
						{
							tileData[ index ][ pos++ ] = value;
						}
					}
				}
				else
				{
					readStreamBytes( tileData[ index ] );
				}
				// Same even spreading as in the boot loader, this time over the layer count.
				loadProgress += ( 20 - loadProgress ) / ( tileSetCount - loadIndex );
				loadIndex++;
			}
			else if ( loadProgress < 23 )
			{
				setStream( null );
				// The seventh level (index 6) loads the alternate sprite image pair into sheet 8
				// and frees sheet 7. Other levels do the reverse, so only one of the two pairs is
				// held at a time.
				if ( (  levelIndex == 6) )
				{
					animImages[ 6 ][ 0 ] = null;
					animImages[ 6 ][ 1 ] = null;
					animImages[ 7 ][ 0 ] = loadImageResource( "/jaffar", 0 );
					animImages[ 7 ][ 1 ] = loadImageResourceStrict( "/jaffar", 0 );
					spriteSheets[ 7 ].image = null;
					spriteSheets[ 7 ].flippedImage = null;
					spriteSheets[ 8 ].image = animImages[ 7 ][ 0 ];
					spriteSheets[ 8 ].flippedImage = animImages[ 7 ][ 1 ];
					spriteSheets[ 8 ].width = spriteSheets[ 8 ].image.getWidth();
				}
				else
				{
					animImages[ 7 ][ 0 ] = null;
					animImages[ 7 ][ 1 ] = null;
					animImages[ 6 ][ 0 ] = loadImageResource( "/enemy", 0 );
					animImages[ 6 ][ 1 ] = loadImageResourceStrict( "/enemy", 0 );
					spriteSheets[ 8 ].image = null;
					spriteSheets[ 8 ].flippedImage = null;
					spriteSheets[ 7 ].image = animImages[ 6 ][ 0 ];
					spriteSheets[ 7 ].flippedImage = animImages[ 6 ][ 1 ];
					spriteSheets[ 7 ].width = spriteSheets[ 7 ].image.getWidth();
				}
				tileSetImages = new Image[ tileSetCount ];
				tileSetMirrored = new Image[ tileSetCount ];
				loadProgress = 23;
				loadIndex = 0;
			}
			else if ( loadProgress < 40 )
			{
				int index;
				// Layer 2 holds the run-length data and gets no images. Each distinct tile-set id
				// is loaded once, by its first layer; findTileSetIndex spots the repeats.
				if ( ( index = loadIndex ) != 2 )
				{
					int firstSame;
					if ( ( firstSame = findTileSetIndex( index ) ) == index )
					{
						int setId = tileSetIds[ index ];
						tileSetImages[ index ] = loadImageResource( ( "/tileset" + setId ), 0 );
						tileSetMirrored[ index ] = loadImageResourceStrict( ( "/tileset" + setId ), 0 );
					}
					System.gc();
				}
				loadProgress += ( 40 - loadProgress ) / ( tileSetCount - loadIndex );
				loadIndex++;
			}
			else if ( loadProgress < 46 )
			{
				setStream( null );
				loadProgress = 46;
				loadIndex = 0;
			}
			else if ( loadProgress < 65 )
			{
				int index;
				if ( ( index = loadIndex ) != 2 )
				{
					// Runs after all images have loaded: a layer that repeats an id takes the
					// first such layer's images and column count (tiles per image row).
					if ( tileSetImages[ index ] != null )
					{
						tileColumns[ index ] = ( tileSetImages[ index ].getWidth() / 8 );
					}
					else
					{
						int firstSame = findTileSetIndex( index );
						tileSetImages[ index ] = tileSetImages[ firstSame ];
						tileSetMirrored[ index ] = tileSetMirrored[ firstSame ];
						tileColumns[ index ] = tileColumns[ firstSame ];
					}
				}
				loadProgress += ( 65 - loadProgress ) / ( tileSetCount - loadIndex );
				loadIndex++;
			}
			else if ( loadProgress < 66 )
			{
				// mapCount is replaced here by the scene file's own count.
				setStream( new DataInputStream( "".getClass().getResourceAsStream( "/scene" ) ) );
				mapCount = readShort();
				sceneOffsets = new int[ mapCount + 1 ];
				for ( int i = 1; i < ( mapCount + 1 ); i++ )
				{
					sceneOffsets[ i ] = combine32( readByte(), readByte(), readByte(), readByte() );
				}
				skipStream( sceneOffsets[ mapIndex ] );
				loadProgress = 66;
			}
			else if ( loadProgress < 70 )
			{
				skipStream( 8L );
				objectCount = readShort();
				objectOffsets = new short[ objectCount ];
				objectActors = new short[ objectCount ];
				objectMasks = new long[ objectCount ];
				int count;
				// The size field is in bytes, so halving it gives the number of shorts.
				objectData = new short[ (count = (readShort() / 2)) ];
				loadProgress = 70;
			}
			else if ( loadProgress < 77 )
			{
				short offset = 0;
				for ( int i = 0; i < objectCount; i++ )
				{
					int dataIndex = offset / 2;
					objectOffsets[ i ] = (short)dataIndex;
					byte entryCount;
					// Each record holds entryCount + 10 shorts, with flags at index 1 and bounds
					// at 6 to 9. With entryCount 2 a record is 12 shorts, and the next record
					// starts 24 bytes later.
					int length = (( entryCount = readByte() ) + 10); 
					for ( int j = 0; j < length; j++ )
					{
						objectData[ dataIndex + j ] = readShort();
					}
					offset += ( length << 1 );
				}
				// The object that startLevel places first, which becomes the player.
				startIndex = readShort();
				loadProgress = 77;
			}
			else if ( loadProgress < 80 )
			{
				triggerCount = readByte();
				triggerIds = new short[ triggerCount ];
				triggerSizes = new byte[ triggerCount ]; 
				triggerTargets = new short[ triggerCount ][];
				triggerData = new byte[ triggerCount ][][];
				for ( int i = 0; i < triggerCount; i++ )
				{
					triggerIds[ i ] = readShort();
					byte targetCount = readByte();
					triggerSizes[ i ] = targetCount;
					triggerTargets[ i ] = new short[ targetCount ];
					triggerData[ i ] = new byte[ targetCount ][];
					for ( int j = 0; j < targetCount; j++ )
					{
						triggerTargets[ i ][ j ] = readShort();
						byte dataSize = readByte();
						// Each target's script is dataSize units of 8 bytes.
						triggerData[ i ][ j ] = new byte[ ( dataSize << 3 ) ];
						readStreamBytes( triggerData[ i ][ j ] );
					}
				}
				loadProgress = 80;
			}
			else if ( loadProgress < 100 )
			{
				// A count byte and one ignored byte close the scene entry; a positive count loads
				// dialog from that string block.
				byte dialogCount = readByte();
				readByte();
				setStream( null );
				if ( dialogCount > 0 )
				{
					dialogText = readStrings( dialogCount );
				}
				// Both snapshots start equal to the freshly loaded records: one for retry, one for
				// restart.
				System.arraycopy( objectData, 0, objectDataBackup, 0, objectData.length );
				System.arraycopy( objectData, 0, objectDataSaved, 0, objectData.length );
				loadProgress = 100;
				loadIndex = 0;
			}
			System.gc();
		}
		catch ( Exception _ex )
		{
		}
		return loadProgress;
	}

	/**
	 * Drops the level's tile, object, sequence and text data and resets the sequence state, so the
	 * next loadMapStep begins clean.
	 */
	final static void unloadLevel()
	{
		clearTileData();
		objectData = null;
		objectOffsets = null;
		objectActors = null;
		objectMasks = null;
		triggerIds = null;
		triggerSizes = null;
		triggerTargets = (short[][])null;
		triggerData = (byte[][][])null;
		currentLevel = -1;
		levelTick = -1;
		targetIndex = -1;
		hintVisible = false;
		dialogText = null;
		levelText = null;
		inMapLevel = false;
		showHud = false;
		System.gc();
	}

	/**
	 * Reads string block `index` from /t: skips to the block's offset, reads a count, then that
	 * many modified-UTF-8 strings. The stream is closed before returning.
	 */
	final static String[] readStrings( int index )
			throws Exception
	{
		setStream( new DataInputStream( "".getClass().getResourceAsStream( "/t" ) ) );
		readIndexTable();
		skipStream( indexOffsets[ index ] );
		short count;
		String[] strings = new String[ (count = readShort()) ];
		for ( int i = 0; i < count; i++ )
		{
			strings[ i ] = dataStream.readUTF();
		}
		setStream( null );
		return strings;
	}

	/**
	 * Builds a PNG in pngBuffer from the compact image at offset and decodes it; any failure gives
	 * null.
	 */
	public final static Image loadImageBytes( byte[] bytes, int offset )
	{
		try
		{
			pngBuffer = null;
			decodeImage( bytes, offset );
			Image image = Image.createImage( pngBuffer, 0, pngBuffer.length );
			pngBuffer = null;
			return image;
		}
		catch ( Exception ex )
		{
			return null;
		}
	}

	/**
	 * Reads a resource laid out as an int that must be positive, an int size and that many bytes.
	 * Decodes them plainly or with a palette frame; any failure gives null.
	 */
	public final static Image loadImageResource( String path, int frames )
	{
		try
		{
			InputStream resourceStream = path.getClass().getResourceAsStream( path );
			DataInputStream stream;
			int magic;
			if ( ( magic = ( stream = new DataInputStream( resourceStream ) ).readInt() ) <= 0 )
			{
				return null;
			}
			int size;
			byte[] bytes = new byte[ (size = stream.readInt()) ];
			stream.read( bytes );
			stream.close();
			Image image;
			if ( frames <= 0 )
			{
				image = loadImageBytes( bytes, 0 );
			}
			else
			{
				image = loadImageFrame( bytes, 0, frames );
			}
			return image;
		}
		catch ( Exception ex )
		{
			return null;
		}
	}

	/**
	 * Same resource layout as loadImageResource, but returns the mirrored image. A non-positive
	 * first int gives null; other failures throw.
	 */
	public final static Image loadImageResourceStrict( String path, int frames )
			throws Exception
	{
		InputStream resourceStream = path.getClass().getResourceAsStream( path );
		DataInputStream stream;
		int magic;
		if ( ( magic = ( stream = new DataInputStream( resourceStream ) ).readInt() ) <= 0 )
		{
			return null;
		}
		int size;
		byte[] bytes = new byte[ (size = stream.readInt()) ];
		stream.read( bytes );
		stream.close();
		Image image;
		if ( frames <= 0 )
		{
			image = loadImageBytesRaw( bytes, 0 );
		}
		else
		{
			image = loadImageFrameRaw( bytes, 0, frames );
		}
		return image;
	}

	/**
	 * Mirrored decode of the whole image; throws on failure.
	 */
	public final static Image loadImageBytesRaw( byte[] bytes, int offset )
			throws Exception
	{
		pngBuffer = null;
		decodeIndexedImage( bytes, offset, -1 );
		Image image = Image.createImage( pngBuffer, 0, pngBuffer.length );
		pngBuffer = null;
		return image;
	}

	/**
	 * Decodes using alternate palette `frame` instead of the stored palette; frame 0 or below is
	 * the plain decode.
	 */
	public final static Image loadImageFrame( byte[] bytes, int offset, int frame )
			throws Exception
	{
		if ( frame <= 0 )
		{
			return loadImageBytes( bytes, offset );
		}
		// Swap in the palette of the requested frame, then restore it
		readImageHeader( bytes, offset );
		int headerRows;
		// The alternate palettes follow the pixel bytes and 16 bytes of checksums. For 16 by 16
		// pixels at depth 4 with 16 colours, frame 1 starts at offset 4 + 144 + 16 + 48 = 212.
		int frameBytes = ( ( headerRows = ( ( ( ( imgWidth * imgDepth ) + 7 ) / 8 ) ) ) + 1 ) * imgHeight;
		byte[] saved = new byte[ imgDataLength ];
		System.arraycopy( bytes, offset + 4, saved, 0, imgDataLength );
		System.arraycopy( bytes, offset + 4 + frameBytes + 16 + ( imgDataLength * frame ), bytes, offset + 4, imgDataLength );
		Image image = loadImageBytes( bytes, offset );
		// The stored palette is put back, so later decodes of the same bytes see the original; the
		// array is modified while this call runs.
		System.arraycopy( saved, 0, bytes, offset + 4, imgDataLength );
		return image;
	}

	public final static Image loadImageFrameRaw( byte[] bytes, int offset, int frame )
			throws Exception
	{
		if ( frame <= 0 )
		{
			return loadImageBytesRaw( bytes, offset );
		}
		readImageHeader( bytes, offset );
		int headerRows;
		int frameBytes = ( ( headerRows = ( ( ( ( imgWidth * imgDepth ) + 7 ) / 8 ) ) ) + 1 ) * imgHeight;
		byte[] saved = new byte[ imgDataLength ];
		System.arraycopy( bytes, offset + 4, saved, 0, imgDataLength );
		System.arraycopy( bytes, offset + 4 + frameBytes + 16 + ( imgDataLength * frame ), bytes, offset + 4, imgDataLength );
		Image image = loadImageBytesRaw( bytes, offset );
		System.arraycopy( saved, 0, bytes, offset + 4, imgDataLength );
		return image;
	}

	/**
	 * Wraps the palette and pixel rows in a PNG. The pixel bytes already carry each row's filter
	 * byte, so they are copied as they are.
	 */
	private static void decodeImage( byte[] bytes, int offset )
	{
		int pos = offset;
		readImageHeader( bytes, pos );
		int width = imgWidth;
		int height = imgHeight;
		// Must run before writePngHeader, which sizes the buffer from imgBufferSize.
		computeImageSizes( width, height, imgDepth, imgDataLength, imgFlag );
		pos += 4;
		writePngHeader( bytes, width, height, imgDepth, imgDataLength, pos, imgFlag, imgRowBytes );
		int dataPos = pos + imgDataLength;
		System.arraycopy( bytes, dataPos, pngBuffer, imgWritePos, imgRowBytes );
		// The two checksum words stored right after the pixel bytes are appended behind them.
		writePngTail( imgCrcOffset, imgRowBytes, bytes, dataPos + imgRowBytes );
	}

	// Same as decodeImage, but mirrors every pixel row horizontally
	private static void decodeIndexedImage( byte[] bytes, int offset, int rows )
	{
		int pos = offset;
		readImageHeader( bytes, pos );
		int width = imgWidth;
		if ( rows < 0 )
		{
			rows = imgHeight;
		}
		int height = rows;
		computeImageSizes( width, height, imgDepth, imgDataLength, imgFlag );
		pos += 4;
		writePngHeader( bytes, width, height, imgDepth, imgDataLength, pos, imgFlag, imgRowBytes );
		int dataPos = pos + imgDataLength;
		int rowBytes = ( ( ( ( width * imgDepth ) + 7 ) / 8 ) );
		int shift;
		// shift becomes log2 of the depth, so col << shift equals col * depth for depths 1, 2, 4
		// and 8.
		for ( shift = 0; ( 1 << shift ) < imgDepth; shift++ )
		{
		}
		byte rightShift = (byte)( 8 - imgDepth );
		// At depth 4: rightShift is 4, highMask 0xF0 picks a pixel's bits at the top of a byte,
		// and lowMask 0x0F keeps one pixel value.
		byte highMask = (byte)( 255 << rightShift );
		byte lowMask = (byte)( ~( 255 << imgDepth ) );
		int outPos = 0;
		for ( int row = 0; row < height; row++ )
		{
			// Each output row starts with the source row's filter byte, copied unchanged.
			pngBuffer[ imgWritePos + outPos ] = bytes[ dataPos + outPos ];
			outPos++;
			for ( int col = 0; col < width; col++ )
			{
				int bitPos = ( ( col << shift ) );
				byte srcByte = bytes[ dataPos + ( outPos + ( bitPos >> 3 ) ) ];
				int bitOffset = bitPos & 7;
				byte srcBits = (byte)( ( ( srcByte & ( highMask >> bitOffset ) ) >> ( rightShift - bitOffset ) ) );
				// The pixel moves to column width - 1 - col of the same row; at depth 4 and width
				// 4, column 0 lands in the low half of the row's second byte.
				int mirrorBit = ( ( ( ( width - col - 1 ) << shift ) ) );
				int mirrorIndex = outPos + ( mirrorBit >> 3 );
				byte dstByte = pngBuffer[ imgWritePos + mirrorIndex ];
				int mirrorOffset = mirrorBit & 7;
				// Keeps the destination byte's bits outside the target pixel and ORs the source
				// value into it.
				byte merged = (byte)( ( dstByte & ( ( 255 << ( 8 - mirrorOffset ) ) | ( 255 >> ( mirrorOffset + imgDepth ) ) ) ) | ( ( ( srcBits & lowMask ) << ( rightShift - mirrorOffset ) ) ) );
				pngBuffer[ imgWritePos + mirrorIndex ] = merged;
			}
			outPos += rowBytes;
		}
		// Its checksum pair is read 8 bytes after the pair decodeImage uses, because the mirrored
		// pixel bytes differ.
		writePngTail( imgCrcOffset, imgRowBytes, bytes, dataPos + imgRowBytes + 8 );
	}

	// Writes PNG signature, IHDR, PLTE, optional tRNS and the IDAT/zlib stored-block header
	private static void writePngHeader( byte[] bytes, int width, int height, int depth, int dataLength, int dataPos, int flag, int rowBytes )
	{
		// Starts a fresh buffer of the size computeImageSizes worked out and writes from position
		// 0.
		pngBuffer = new byte[ imgBufferSize ];
		imgWritePos = 0;
		writeBytes( -1991225785, 4 );
		writeBytes( 218765834, 4 );
		writeBytes( 13, 4 );
		writeBytes( 1229472850, 4 );
		writeBytes( width, 4 );
		writeBytes( height, 4 );
		writeBytes( depth, 1 );
		writeBytes( 50331648, 4 );
		int crcA;
		// The header checksum covers the chunk type and the 13 data bytes just written, which
		// begin 12 bytes into the file.
		writeBytes( crcA = crc32( -1, pngBuffer, 12, 17 ), 4 );
		writeBytes( dataLength, 4 );
		writeBytes( 1347179589, 4 );
		// The palette bytes are copied straight from the source. The next checksum starts at byte
		// 37, the palette chunk's type.
		System.arraycopy( bytes, dataPos, pngBuffer, imgWritePos, dataLength );
		imgWritePos += dataLength;
		int crcB;
		writeBytes( crcB = crc32( -1, pngBuffer, 37, dataLength + 4 ), 4 );
		// The flag adds a one-entry transparency chunk that makes palette index 0 fully
		// transparent.
		if ( flag != 0 )
		{
			writeChunk( 1 );
		}
		// The pixel chunk length is the pixel bytes plus 11 bytes of zlib framing: the stream and
		// stored-block headers plus the trailing checksum. 144 pixel bytes give 155.
		writeBytes( 11 + rowBytes, 4 );
		writeBytes( 1229209940, 4 );
		writeBytes( 7904257, 3 );
		int swappedLength;
		// A stored block's length is written low byte first and followed by its complement, so 144
		// becomes 0x90 0x00 then 0x6F 0xFF. The length must fit in 16 bits.
		writeBytes( swappedLength = ( ( rowBytes << 8 ) | ( ( rowBytes >> 8 ) & 0xFF ) ) & 0xFFFF, 2 );
		writeBytes( ~swappedLength, 2 );
	}

	/**
	 * Steps over the pixel bytes the caller copied, appends the two stored checksum words, and
	 * closes the file with an empty final chunk.
	 */
	private static void writePngTail( int crcOffset, int rowBytes, byte[] bytes, int pos )
	{
		int crcC = readBigEndian( bytes, pos, 4, true );
		imgWritePos += rowBytes;
		writeBytes( crcC, 4 );
		int crcD;
		writeBytes( crcD = readBigEndian( bytes, pos + 4, 4, true ), 4 );
		writeBytes( 0, 4 );
		writeBytes( 1229278788, 4 );
		writeBytes( -1371381630, 4 );
	}

	private static void readImageHeader( byte[] bytes, int offset )
	{
		int header;
		// The 4-byte big-endian header holds the transparency flag in bit 30, depth in bits 26 to
		// 29, width in bits 17 to 25, height in bits 8 to 16, and colours minus one in the low
		// byte. A low byte of 15 means 16 colours and 48 palette bytes.
		imgFlag = ( ( header = readBigEndian( bytes, offset, 4, true ) ) >> 30 ) & 1;
		imgDepth = ( header >> 26 ) & 0xF;
		imgDataLength = ( ( ( header & 0xFF ) + 1 ) * 3 );
		imgHeight = ( header >> 8 ) & 0x1FF;
		imgWidth = ( header >> 17 ) & 0x1FF;
	}

	/**
	 * Works out the sizes the PNG needs and returns one row's width in bytes. imgRowBytes gets all
	 * rows including their filter bytes.
	 */
	private static int computeImageSizes( int width, int height, int depth, int dataLength, int flag )
	{
		int rowBytes = ( ( ( ( width * depth ) + 7 ) / 8 ) );
		imgHeaderPad = ( ( flag == 0 ) ? 0 : 13 );
		imgRowBytes = ( ( ( rowBytes + 1 ) * height  ) );
		// Total = 33 (signature and header chunk) + palette chunk + the optional 13-byte
		// transparency chunk + pixel chunk + 12-byte end chunk. 16 by 16 at depth 4 with 16
		// colours gives 33 + 60 + 0 + 167 + 12 = 272.
		imgBufferSize = ( ( 33 + ( ( dataLength + 12 ) + imgHeaderPad ) + ( imgRowBytes + 11 + 12 ) + 12 ) );
		imgCrcOffset = ( ( 33 + dataLength + 12 + imgHeaderPad + 4 ) );
		return rowBytes;
	}

	/**
	 * Appends the low count bytes of value, most significant first, advancing imgWritePos.
	 */
	private static void writeBytes( int value, int count )
	{
		for ( ; count > 0; count-- )
		{
			pngBuffer[ imgWritePos++ ] = (byte)( value >> ( ( count - 1 ) * 8 ) );
		}
	}

	/**
	 * Table-driven CRC-32 as PNG chunks use it. Callers start the register at -1 and get back the
	 * complemented result.
	 */
	private static int crc32( int crc, byte[] bytes, int offset, int length )
	{
		int current = crc;
		initCrcTable();
		for ( int i = 0; i < length; i++ )
		{
			int shifted;
			// For a negative register these branches give the same result as an unsigned shift
			// right by 8.
			if ( current >= 0 )
			{
				shifted = ( current >> 8 );
			}
			else
			{
				shifted = ( ( ( current ^ 0x80000000 ) >> 8 ) | 0x800000 );
			}
			int index = ( ( current ^ bytes[ offset + i ] ) & 255 );
			current = crcTable[ index ] ^ shifted;
		}
		return ~current;
	}

	/**
	 * Writes a transparency chunk of `length` entries: length - 1 opaque entries (255), then one 0
	 * entry, followed by its checksum over the type and data.
	 */
	private static void writeChunk( int length )
	{
		writeBytes( length, 4 );
		int chunkStart = imgWritePos;
		writeBytes( 1951551059, 4 );
		for ( int i = 0; i < length - 1; i++ )
		{
			writeBytes( 255, 1 );
		}
		writeBytes( 0, 1 );
		int crc;
		writeBytes( crc = crc32( -1, pngBuffer, chunkStart, length + 4 ), 4 );
	}

	final static int readBigEndian( byte[] bytes, int offset, int count, boolean unused )
	{
		int value = 0;
		for ( int i = 0; i < count; i++ )
		{
			int shifted;
			value = ( ( shifted = ( value << 8 ) ) | ( bytes[ offset + i ] & 0xFF ) );
		}
		return value;
	}

	/**
	 * Builds the 256-entry table once, on first use, from the reflected polynomial 0xEDB88320.
	 */
	private static void initCrcTable()
	{
		if ( crcTable != null )
		{
			return;
		}
		crcTable = new int[ 256 ];
		for ( int n = 0; n < 256; n++ )
		{
			int c = n;
			for ( int k = 0; k < 8; k++ )
			{
				if ( ( c & 1 ) != 0 )
				{
					// The conditionals turn an arithmetic shift of a negative value into an
					// unsigned shift by 1.
					c = 0xEDB88320 ^ ( ( c >> 1 >= 0 ) ? ( c >> 1 ) : ( ( c >> 1 ) ^ 0x80000000 ) );
				}
				else
				{
					c = ( ( c >> 1 >= 0 ) ? ( c >> 1 ) : ( ( c >> 1 ) ^ 0x80000000 ) );
				}
			}
			crcTable[ n ] = c;
		}
	}

	/**
	 * Clears every key mask and the event queue, so a key that is still held is only seen again
	 * after its next event.
	 */
	final static void resetInput()
	{
		keysDown = 0;
		keysPressed = 0;
		keysTapped = 0;
		keysCandidate = 0;
		keyHoldTicks = 0;
		heldKeysRaw = 0;
		for ( int i = 0; i < 6; i++ )
		{
			keyQueue[ i ] = 0;
			keyQueueTimes[ i ] = 0L;
		}
		keyQueueHead = 0;
		keyQueueTail = 0;
	}

	/**
	 * Called from key events. Adds a held-mask snapshot unless the ring is full, in which case the
	 * event is dropped and false is returned.
	 */
	final static boolean queueKey( int key )
	{
		if ( ( ( ( keyQueueHead + 1 ) % 6 ) == keyQueueTail ) )
		{
			return false;
		}
		keyQueue[ keyQueueHead ] = key;
		keyQueueHead = (byte)( ( ( ( keyQueueHead + 1 ) % 6 ) ) );
		return true;
	}

	/**
	 * Returns the oldest queued snapshot, or the live held mask once the queue is empty.
	 */
	final static int pollKey()
	{
		if ( keyQueueHead == keyQueueTail )
		{
			return heldKeysRaw;
		}
		int key = keyQueue[ keyQueueTail ];
		keyQueueTail = (byte)( ( ( ( keyQueueTail + 1 ) % 6 ) ) );
		return key;
	}

	/**
	 * Runs once per frame: derives this frame's held and newly pressed bits and tracks double
	 * presses.
	 */
	final static void updateKeys()
	{
		int raw = pollKey();
		// Newly pressed bits are those held now but not last frame: with 1 held before and 1|4
		// now, pressed is 4.
		keysPressed = ( ~keysDown & raw );
		keysDown = raw;
		keyHoldTicks++;
		if ( keysPressed != 0 )
		{
			// A second press of the same bits within three frames counts: down on frame 1, up on
			// frame 2, down on frame 3 leaves keyHoldTicks at 2 and sets keysTapped.
			if ( ( ( ( keysCandidate != 0 ) && ( keyHoldTicks < 4 ) ) && ( keysCandidate == keysPressed ) ) )
			{
				keysTapped = keysPressed;
				keysCandidate = 0;
				return;
			}
			keyHoldTicks = 0;
			keysTapped = 0;
			keysCandidate = keysPressed;
			return;
		}
		if ( keysTapped != 0 )
		{
			keysTapped = 0;
		}
	}

	final static boolean isHeld( int mask )
	{
		if ( ( keysDown & mask ) != 0 )
		{
			return true;
		}
		return false;
	}

	final static boolean anyKeyTapped()
	{
		if ( keysPressed != 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * True if any bit of mask went down this frame, so a held key is reported only once.
	 */
	final static boolean isTapped( int mask )
	{
		if ( ( keysPressed & mask ) != 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Key events update the live mask and queue a snapshot, so a later frame sees both a press and
	 * a release that happen within one frame.
	 */
	protected final void keyPressed( int keyCode )
	{
		heldKeysRaw |= keyToButton( keyCode );
		queueKey( heldKeysRaw );
	}

	protected final void keyReleased( int keyCode )
	{
		heldKeysRaw &= ~keyToButton( keyCode );
		queueKey( heldKeysRaw );
	}

	/**
	 * Maps key codes to button bits. Codes 48 to 57 are the Canvas digit keys, 42 is star and 35
	 * is pound. Several codes share a bit (-1, 1 and 50 all give 1, which moveSelection reads as
	 * up); unknown codes give 0.
	 */
	final static int keyToButton( int keyCode )
	{
		switch ( keyCode )
		{
			case -7:
			case 22:
			{
				return 8192;
			}
			case -6:
			case 21:
			{
				return 4096;
			}
			case -5:
			case 20:
			case 53:
			{
				return 16384;
			}
			case -4:
			case 5:
			case 54:
			{
				return 8;
			}
			case -3:
			case 2:
			case 52:
			{
				return 4;
			}
			case -2:
			case 6:
			case 56:
			{
				return 2;
			}
			case -1:
			case 1:
			case 50:
			{
				return 1;
			}
			case 35:
			{
				return 2048;
			}
			case 42:
			{
				return 1024;
			}
			case 48:
			{
				return 16;
			}
			case 49:
			{
				return 32;
			}
			case 51:
			{
				return 64;
			}
			case 55:
			{
				return 256;
			}
			case 57:
			{
				return 512;
			}
		}
		return 0;
	}

	/**
	 * Puts leftText on a CANCEL command and rightText on an OK command, rebuilding both only when
	 * a label differs from the last ones shown. Null labels or a missing screen leave the commands
	 * as they are.
	 */
	private static void setSoftKeys( String leftText, String rightText )
	{
		try
		{
			if ( ( ( leftText == null ) || ( rightText == null ) ) || ( GloftPOPC.screen == null ) )
			{
				return;
			}
			Displayable screen = GloftPOPC.screen;
			if ( ( ( ( ( softKeyLeftText == null ) || ( softKeyRightText == null ) ) ) || ( ( leftText.compareTo( softKeyLeftText ) != 0 ) || ( rightText.compareTo( softKeyRightText ) != 0 ) ) ) )
			{
				if ( softKeyLeft != null )
				{
					screen.removeCommand( softKeyLeft );
					softKeyLeft = null;
				}
				if ( softKeyRight != null )
				{
					screen.removeCommand( softKeyRight );
					softKeyRight = null;
				}
				softKeyLeftText = leftText;
				softKeyRightText = rightText;
				softKeyRight = new Command( rightText, Command.OK, 1 );
				softKeyLeft = new Command( leftText, Command.CANCEL, 2 );
				screen.addCommand( softKeyRight );
				screen.addCommand( softKeyLeft );
			}
			return;
		}
		catch ( Exception ex )
		{
			return;
		}
	}

	/**
	 * Turns soft-key commands into key presses: the left command becomes code -7 (bit 8192) and
	 * the right becomes -6 (bit 4096), so screens handle them like keys. Any other command of type
	 * 7 (EXIT) opens the exit confirmation.
	 */
	public final void commandAction( Command command, Displayable displayable )
	{
		resetInput();
		if ( command == softKeyLeft )
		{
			keyPressed( -7 );
			return;
		}
		if ( command == softKeyRight )
		{
			keyPressed( -6 );
			return;
		}
		if ( command.getCommandType() == 7 )
		{
			setScreen( 3 );
		}
	}

	/**
	 * Empties the active list and chains slots 0 to 39 into the free list in order, so the next
	 * spawn takes slot 0.
	 */
	private static void resetActors()
	{
		for ( int i = 0; i < 40; i++ )
		{
			actorNext[ i ] = (short)( i + 1 );
			actorPrev[ i ] = (short)( i - 1 );
			actors[ i ].slot = -1;
		}
		actorPrev[ 0 ] = -1;
		actorNext[ ( 40 - 1 ) ] = -1;
		activeHead = -1;
		freeHead = 0;
	}

	/**
	 * Sets up play for the loaded level. It restores a snapshot, places the objects and the
	 * player, snaps the camera, draws the whole background and runs one update.
	 */
	final static void startLevel()
	{
		// The restart screen restores the records as loaded; every other caller restores the
		// checkpoint in objectDataBackup.
		if ( screenId == 12 )
		{
			loadSavedState( 0 );
		}
		else
		{
			loadSavedState( 1 );
		}
		Actor.loadLevel();
		// Only the loading and restart screens clear lastState and the bonus count, along with
		// their checkpoint copies; retries keep them.
		if ( ( (screenId == 9) || (screenId == 12) ) )
		{
			savedStats[ 24 ] = 0;
			savedStats[ 23 ] = 0;
			PlayerCharacter.lastState = 0;
			bonusCount = 0;
		}
		menuOpenFlag = false;
		levelText = null;
		// Setting the flag before switching it off forces setInGameplay through its change path,
		// which marks the camera dirty.
		inGameplay = true;
		setInGameplay( false );
		currentLevel = -1;
		levelTick = -1;
		targetIndex = -1;
		currentTarget = null;
		hintVisible = false;
		// Every object starts with no actor and a fresh cell mask computed from its bounds.
		for ( int i = 0; i < objectCount; i++ )
		{
			objectActors[ i ] = -1;
			readObjectBounds( i, Actor.boxA );
			objectMasks[ i ] = tileMaskFor( Actor.boxA );
		}
		// Because it is the first spawn after resetActors, the start object gets slot 0, the
		// PlayerCharacter.
		spawnActor( startIndex, true );
		playerActor.reset();
		// Snaps the camera, then redraws the whole tile buffer around it.
		updateCamera( false );
		updateViewRange( cameraX, cameraY, true );
		tickCount = 0;
		setInGameplay( false );
		needsHudRedraw = true;
		updateLevel();
		System.gc();
	}

	/**
	 * Makes the current state the new checkpoint. It copies the counters into savedStats, stores
	 * each active actor's flags (masked by 0x300000ff) into its object record under key 16385, and
	 * copies objectData into objectDataBackup.
	 */
	static final void restoreLevelState()
	{
		savedStats[ 20 ] = (short)statValues[ 5 ];
		savedStats[ 21 ] = (short)statValues[ 4 ];
		savedStats[ 23 ] = (short)PlayerCharacter.lastState;
		savedStats[ 24 ] = (short)bonusCount;
		savedStats[ 22 ] = (short)PlayerCharacter.holdCounter;
		savedStats[ 23 ] = (short)PlayerCharacter.lastState;
		for ( int cursor = activeHead; cursor >= 0; cursor = actorNext[ cursor ] )
		{
			actors[ cursor ].clearFlag( -2147483646 );
			actors[ cursor ].writeVar( (short)16385, ( actors[ cursor ].flags & 0x300000ff ) );
		}
		System.arraycopy( objectData, 0, objectDataBackup, 0, objectData.length );
	}

	/**
	 * Resets the actor pool and copies the chosen snapshot into objectData: source 0 means the
	 * records as loaded, anything else means the checkpoint. It then restores the counters from
	 * savedStats and saves everything back as the checkpoint.
	 */
	static final void loadSavedState( int source )
	{
		resetActors();
		if ( source == 0 )
		{
			System.arraycopy( objectDataSaved, 0, objectData, 0, objectData.length );
		}
		else
		{
			System.arraycopy( objectDataBackup, 0, objectData, 0, objectData.length );
		}
		statValues[ 5 ] = savedStats[ 20 ];
		statValues[ 4 ] = savedStats[ 21 ];
		PlayerCharacter.lastState = savedStats[ 23 ];
		bonusCount = savedStats[ 24 ];
		PlayerCharacter.holdCounter = savedStats[ 22 ];
		PlayerCharacter.lastState = savedStats[ 23 ];
		restoreLevelState();
		cameraLocked = false;
	}

	/**
	 * One world step. It spawns and releases actors as objects enter and leave the view, runs each
	 * actor or its script, advances any running sequence, and moves the camera and tile buffer.
	 */
	final static void updateLevel()
	{
		tickCount++;
		if ( Game.inGameplay )
		{
			gameplayTicks++;
			if ( gameplayTicks >= 60 )
			{
				setInGameplay( false );
			}
		}
		long viewMask = tileMaskFor( cameraBounds );
		// Spawn objects entering the view and release those leaving it
		for ( int  i = objectCount - 1; i >= 0; i-- )
		{
			short objectFlags;
			int active;
			// An object is active if its flags have bit 4, or if its cells meet the view's cells
			// and its bounds overlap the camera; inactive is the opposite.
			int inactive = ( ( active = ( ( ( ( ( objectFlags = objectData[ ( 1 + objectOffsets[ i ] ) ] ) & 4 ) != 4 ) && ( ( ( objectMasks[ i ] & viewMask ) == 0L ) || !rectsOverlap( cameraBounds, readObjectBounds( i, Actor.boxA ) ) ) ) ? 0 : 1 ) ) == 0 ) ? 1 : 0;
			short targetSlot = objectActors[ i ];
			Actor spawned;
			if ( ( active != 0 ) && ( targetSlot < 0 ) && ( ( spawned = spawnActor( i, false ) ) != null ) )
			{
				spawned.reset();
			}
			if ( inactive != 0 )
			{
				Actor released;
				if ( ( targetSlot >= 0 ) && ( ( released = releaseActor( targetSlot ) ) != null ) )
				{
					released.unlink();
				}
				// An object whose flags have both bits 2 and 16 has bit 2 cleared in its record
				// when it leaves the view.
				if ( ( ( objectFlags & 18 ) == 18 ) )
				{
					writeObjectVar( i, (short)16385, objectFlags & ~2 );
				}
			}
		}
		int hasTarget = ( ( Game.levelTick >= 0 ) && ( Game.currentLevel >= 0 ) ) ? 1 : 0;
		// The next slot is saved in drawCursor before the actor runs, so an actor that releases
		// itself does not break the walk.
		for ( int cursor = activeHead; cursor >= 0; cursor = drawCursor )
		{
			drawCursor = actorNext[ cursor ];
			Actor actor;
			( actor = actors[ cursor ] ).advanceFrame();
			if ( ( hasTarget != 0 ) && ( actor.scriptIndex >= 0 ) )
			{
				actor.runScript();
			}
			else
			{
				// When no sequence runs, or for actors without a script, an actor whose kind has
				// flag 16 becomes activeObject just before its update.
				if ( ( configFlags[ actor.kind ] & 16 ) != 0 )
				{
					setActiveObject( actor );
				}
				actor.update();
			}
		}
		if ( Game.currentLevel >= 0 )
		{
			if ( Game.levelTick < 0 )
			{
				beginTriggerLevel();
			}
			else
			{
				// While inGameplay is set the sequence clock moves every third update; otherwise
				// it moves every update.
				if ( inGameplay )
				{
					levelTickSub++;
					if ( ( levelTickSub % 3 ) == 0 )
					{
						levelTick++;
					}
				}
				else
				{
					levelTickSub += 3;
					levelTick++;
				}
				// The sequence ends when its clock reaches its length.
				if ( levelTick >= triggerIds[ Game.currentLevel ] )
				{
					endTrigger();
				}
				else
				{
					// The target's value under key 16394 sets the camera mode. A value of 2 keeps
					// the current focus; otherwise the camera follows the target, easing on script
					// step 0 and snapping after that.
					if ( ( currentTarget.readVar( (short)16394 ) == 2 ) )
					{
						updateCamera( true );
					}
					else
					{
						Game.focusX = ( Game.currentTarget.posX >> 8 );
						Game.focusY = ( Game.currentTarget.posY >> 8 );
						if ( currentTarget.scriptStep == 0 )
						{
							updateCamera( true );
						}
						else
						{
							updateCamera( false );
						}
					}
					// While the target shows animation 3, any key clears that animation, and any
					// key other than bit 2 also ends the sequence.
					if ( ( currentTarget.animIndex == 3 ) && anyKeyTapped() )
					{
						currentTarget.setAnimation( -1 );
						if ( !isTapped( 2 ) )
						{
							endTrigger();
						}
					}
				}
			}
		}
		else
		{
			updateCamera( true );
		}
		updateViewRange( Game.cameraX, Game.cameraY, Game.cameraDirty );
		Game.cameraDirty = false;
	}

	/**
	 * Moves to the next level. Past the last level it unlocks all levels, resets the remembered
	 * level and shows the end screen; otherwise it unlocks and loads the next one. Progress is
	 * saved in both cases.
	 */
	final static void advanceLevel()
	{
		Game.levelIndex++;
		if ( Game.levelIndex == mapCount )
		{
			Game.maxLevelReached = mapCount;
			Game.selectedLevel = 0;
			setScreen( 38 );
		}
		else
		{
			Game.selectedLevel = Game.levelIndex;
			if ( Game.maxLevelReached < ( Game.levelIndex + 1 ) )
			{
				Game.maxLevelReached = Game.levelIndex + 1;
			}
			setScreen( 9 );
		}
		saveProgress();
	}

	/**
	 * Draws the tile background, then the visible actors in order of their speed value, lowest
	 * first and so furthest back.
	 */
	static final void drawActors( Graphics graphics )
	{
		drawTiledBackground( graphics, Game.cameraX, Game.cameraY );
		// Build a list of visible actors sorted by draw order
		int headSlot = -1;
		for ( int cursor = activeHead; cursor >= 0; cursor = actorNext[ cursor ] )
		{
			int speed;
			// Only actors with a non-negative value that pass hasFlag(-2147483640) are drawn.
			if ( ( ( speed = actors[ cursor ].speed ) >= 0 ) && actors[ cursor ].hasFlag( -2147483640 ) )
			{
				int scan = headSlot;
				int prev = -1;
				// Insertion sort into actorDrawNext. An actor goes before the first actor with an
				// equal or higher value, so among equal values the one reached later is drawn
				// first.
				for ( ; ( ( scan >= 0 ) && ( actors[ scan ].speed < speed ) ); scan = actorDrawNext[ scan ] )
				{
					prev = scan;
				}
				if ( prev < 0 )
				{
					headSlot = cursor;
				}
				else
				{
					actorDrawNext[ prev ] = cursor;
				}
				actorDrawNext[ cursor ] = scan;
			}
		}
		drawCursor = headSlot;
		for ( ; drawCursor >= 0; drawCursor = actorDrawNext[ drawCursor ] )
		{
			actors[ drawCursor ].render( graphics );
		}
	}

	static final void setFocus( int x, int y )
	{
		focusX = x;
		focusY = y;
	}

	/**
	 * Aims the view so the focus sits 64 pixels from the left and 62 from the top, clamped inside
	 * layer 1. smooth eases toward that target; otherwise the camera jumps there and the focus
	 * moves to the clamped centre.
	 */
	final static void updateCamera( boolean smooth )
	{
		if ( cameraLocked )
		{
			return;
		}
		int targetX;
		if ( ( ( targetX = ( focusX - 64 ) ) < 0 ) )
		{
			targetX = 0;
		}
		// The clamps keep the 128 by 125 view inside the layer, stopping one pixel short of its
		// far edges.
		if ( ( ( targetX >= pixelWidths[ 1 ] - 128 ) ) )
		{
			targetX = (pixelWidths[ 1 ] - 128) - 1;
		}
		int targetY;
		if ( ( ( targetY = ( focusY - 62 ) ) < 0 ) )
		{
			targetY = 0;
		}
		if ( ( ( targetY >= pixelHeights[ 1 ] - 125 ) ) )
		{
			targetY = (pixelHeights[ 1 ] - 125) - 1;
		}
		if ( smooth )
		{
			int dx = targetX - cameraX;
			int dy = targetY - cameraY;
			int absDx = ( ( dx >= 0 ) ? dx : -dx );
			int absDy = ( ( dy >= 0 ) ? dy : -dy );
			// Clamp the step to 30 pixels along the major axis
			if ( absDx > absDy )
			{
				if ( ( ( absDx > 30 ) ) )
				{
					// Keeps the direction in 8.8 fixed point: dx 100 and dy 20 give ratio 51, so
					// the step becomes dx 30, dy 5.
					int ratio = ( ( dy << 8 ) / dx );
					dy = ( ( dx = ( ( dx > 0 ) ? 30 : -30 ) ) * ratio ) >> 8;
				}
			}
			else if ( ( ( absDx < absDy ) ) )
			{
				if ( ( ( absDy > 30 ) ) )
				{
					int ratio = ( ( dx << 8 ) / ( dy ) );
					dx = ( ( dy = ( ( dy > 0 ) ? 30 : -30 ) ) * ratio ) >> 8;
				}
			}
			// Only a quarter of the step applies horizontally and half vertically, so that example
			// moves the camera by 7 and 2.
			cameraX += ( dx / 4 );
			cameraY += ( dy / 2 );
		}
		else
		{
			cameraX = targetX;
			cameraY = targetY;
			focusX = targetX + 64;
			focusY = targetY + 62;
		}
		cameraBounds[ 0 ] = (short)cameraX;
		cameraBounds[ 1 ] = (short)cameraY;
		cameraBounds[ 2 ] = (short)( cameraX + 128 );
		cameraBounds[ 3 ] = (short)( cameraY + 125 );
	}

	static final int findTriggerGroup( int target )
	{
		for ( int i = 0; i < triggerCount; i++ )
		{
			for ( int j = 0; j < triggerSizes[ i ]; j++ )
			{
				if ( triggerTargets[ i ][ j ] == target )
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Starts sequence currentLevel. It ends gameplay slowing, clears every actor's script, gives
	 * each target object an actor, sets its script position and runs its first step.
	 */
	final static void beginTriggerLevel()
	{
		setInGameplay( false );
		PlayerCharacter.active = true;
		for ( int cursor = activeHead; cursor >= 0; cursor = actorNext[ cursor ] )
		{
			actors[ cursor ].scriptIndex = -1;
		}
		levelTick = 0;
		levelTickSub = 0;
		for ( int i = 0; i < triggerSizes[ currentLevel ]; i++ )
		{
			short targetSlot; 
			Actor trigger;
			( trigger = acquireActor( targetSlot = triggerTargets[ currentLevel ][ i ] ) ).scriptIndex = i;
			trigger.scriptStep = 0;
			trigger.runScript();
		}
		levelText = null;
		// currentTarget is not assigned here, so it must already be set when the sequence starts.
		// Target values 0 or 3 under key 16394 show the hint panel.
		if ( ( ( currentTarget.readVar( (short)16394 ) == 0 ) || ( currentTarget.readVar( (short)16394 ) == 3 ) ) )
		{
			hintVisible = true;
		}
	}

	/**
	 * Ends the running sequence. It despawns the target's actor, clears the sequence state and
	 * text, and returns the player to normal control if the player was scripted.
	 */
	final static void endTrigger()
	{
		currentLevel = -1;
		levelTick = -1;
		short slot;
		if ( ( slot = objectActors[ targetIndex ] ) >= 0 )
		{
			actors[ slot ].despawn( false );
		}
		targetIndex = -1;
		currentTarget = null;
		hintVisible = false;
		levelText = null;
		if ( playerActor.scriptIndex >= 0 )
		{
			int mode;
			// Player animation 0 or 1 becomes the matching state with its sub-state animation;
			// animation 2 becomes state 2.
			if ( ( ( ( ( mode = playerActor.animIndex ) == 0 ) || ( mode == 1 ) ) ) )
			{
				playerActor.setState( ( mode == 1 ? 1 : 0 ) );
				playerActor.setAnimation( playerActor.subState );
				playerActor.refresh();
			}
			if ( mode == 2 )
			{
				playerActor.setState( 2 );
				playerActor.refresh();
			}
			playerActor.flags &= 0x300000ff;
			playerActor.setFlag( 1107296256 );
		}
		needsHudRedraw = true;
	}

	/**
	 * Runs updates until the sequence ends, all inside the current paint call, then sleeps half a
	 * second.
	 */
	final static void waitAndUpdate()
	{
		while ( ( ( ( ( currentLevel >= 0 ) && ( levelTick >= 0 ) ) ) ) )
		{
			updateLevel();
		}
		try
		{
			Thread.sleep( 500L );
			return;
		}
		catch ( Exception e )
		{
			Exception unusedEx = e;
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Changes inGameplay only when the value differs. Each change restarts the 60-update count and
	 * dirties the camera; switching on also asks for a HUD redraw.
	 */
	final static void setInGameplay( boolean value )
	{
		if ( Game.inGameplay == value )
		{
			return;
		}
		Game.inGameplay = value;
		Game.gameplayTicks = 0;
		if ( value )
		{
			int unusedZero = 0;
			Game.needsHudRedraw = true;
		}
		Game.cameraDirty = true;
	}

	/**
	 * Takes the head of the free list. If activate accepts it, the slot is linked onto the front
	 * of the active list and recorded for the object. A full pool or a refusal returns null and
	 * leaves the slot free.
	 */
	final static Actor spawnActor( int targetIndexArg, boolean flag )
	{
		short slot;
		if ( ( slot = (short)freeHead ) < 0 )
		{
			return null;
		}
		if ( actors[ slot ].activate( slot, targetIndexArg, flag ) )
		{
			if ( targetIndexArg >= 0 )
			{
				objectActors[ targetIndexArg ] = slot;
			}
			freeHead = actorNext[ slot ];
			if ( freeHead >= 0 )
			{
				actorPrev[ freeHead ] = -1;
			}
			actorNext[ slot ] = activeHead;
			if ( activeHead >= 0 )
			{
				actorPrev[ activeHead ] = slot;
			}
			activeHead = slot;
			return actors[ slot ];
		}
		return null;
	}

	/**
	 * Deactivates the actor in slot. If that succeeds, it clears the object's link, unlinks the
	 * slot from the active list and pushes it onto the free list.
	 */
	final static Actor releaseActor( int slot )
	{
		int objectIndex = actors[ slot ].index;
		if ( ( actors[ slot ].deactivate() ) )
		{
			if ( objectIndex >= 0 )
			{
				objectActors[ objectIndex ] = -1;
			}
			if ( ( actorPrev[ slot ] >= 0 ) )
			{
				actorNext[ actorPrev[ slot ] ] = actorNext[ slot ];
			}
			else
			{
				activeHead = actorNext[ slot ];
			}
			if ( ( actorNext[ slot ] >= 0 ) )
			{
				actorPrev[ actorNext[ slot ] ] = actorPrev[ slot ];
			}
			actorPrev[ slot ] = -1;
			actorNext[ slot ] = freeHead;
			if ( ( freeHead >= 0 ) )
			{
				actorPrev[ freeHead ] = (short)slot;
			}
			freeHead = (short)slot;
			return actors[ slot ];
		}
		return null;
	}

	/**
	 * Returns the actor for the object, spawning and resetting one first if it has none.
	 */
	static final Actor acquireActor( int objectIndex )
	{
		if ( objectActors[ objectIndex ] < 0 )
		{
			Actor spawned;
			( spawned = spawnActor( objectIndex, true ) ).reset();
		}
		return actors[ objectActors[ objectIndex ] ];
	}

	/**
	 * Copies shorts 6 to 9 of the object's record (left, top, right, bottom) into bounds and
	 * returns bounds.
	 */
	final static short[] readObjectBounds( int objectIndex, short[] bounds )
	{
		System.arraycopy( objectData, objectOffsets[ objectIndex ] + 6, bounds, 0, 4 );
		return bounds;
	}

	static final void writeObjectVar( int objectIndex, short key, int value )
	{
		// Keys with bit 0x4000 address the object data, others the actor variables
		if ( ( key & 16384 ) == 16384 )
		{
			// For example, key 16385 writes objectData[start + 1], the flags word that updateLevel
			// reads.
			objectData[ ( (key & 255) + objectOffsets[ objectIndex ] ) ] = (short)value;
			return;
		}
		actors[ objectActors[ objectIndex ] ].vars[ key & 255 ] = (short)value;
	}

	// One bit per 128x128 map cell covered by the bounds
	static final long tileMaskFor( short[] bounds )
	{
		// Cells are counted over layer 1. With a 512-pixel-wide layer there are 4 columns, so
		// bounds from x 130 to 300 in row 0 set bits 1 and 2 (mask 6). Row r starts at bit 4r, and
		// the bit index must stay below 64.
		long mask = 0L;
		int maxTileX = ( ( pixelWidths[ 1 ] - 1 ) >> 7 );
		int maxTileY = ( ( pixelHeights[ 1 ] - 1 ) >> 7 );
		int tileRight;
		if ( ( ( tileRight = ( ( bounds[ 2 ] >> 7 ) ) ) > maxTileX ) )
		{
			tileRight = maxTileX;
		}
		int tileBottom;
		if ( ( ( tileBottom = ( ( bounds[ 3 ] >> 7 ) ) ) > maxTileY ) )
		{
			tileBottom = maxTileY;
		}
		int tileTop;
		if ( ( ( tileTop = ( ( bounds[ 1 ] >> 7 ) ) ) < 0 ) )
		{
			tileTop = 0;
		}
		int tileLeft;
		if ( ( ( tileLeft = ( ( bounds[ 0 ] >> 7 ) ) ) < 0 ) )
		{
			tileLeft = 0;
		}
		int rowStride = maxTileX + 1;
		long rowBit = 1L << tileTop * rowStride;
		for ( ; tileTop <= tileBottom; tileTop++ )
		{
			for ( int col = tileLeft; col <= tileRight; col++ )
			{
				mask |= ( rowBit << col );
			}
			rowBit <<= rowStride;
		}
		return mask;
	}

	static final void createBuffer()
	{
		bufferWidth = 136;
		bufferHeight = 136;
		bufferImage = Image.createImage( bufferWidth, bufferHeight );
		bufferGraphics = bufferImage.getGraphics();
	}

	final static void clearTileData()
	{
		tileWidths = null;
		tileHeights = null;
		pixelWidths = null;
		pixelHeights = null;
		tileData = (byte[][])null;
		tileColumns = null;
		tileSetIds = null;
		tileSetImages = null;
		tileSetMirrored = null;
	}

	// Redraws only the tile rows and columns that scrolled into the wrap-around buffer
	static final void updateViewRange( int x, int y, boolean force )
	{
		// The range is 17 columns and 17 rows of 8-pixel tiles, starting from the view's top-left
		// tile.
		int newLeft;
		int newRight = ( ( newLeft = ( x / 8 ) ) + 16 );
		int newTop;
		int newBottom = ( ( newTop = ( y / 8 ) ) + 15 + 1 );
		if ( force )
		{
			drawTileRegion( newLeft, newTop, newRight, newBottom );
			viewLeftTile = newLeft;
			viewTopTile = newTop;
			viewRightTile = newRight;
			viewBottomTile = newBottom;
		}
		// Only columns newly in range are drawn. Moving left from 10 to 11 draws column 27 alone,
		// since columns 11 to 26 are already in the buffer at their wrapped positions.
		if ( ( ( viewLeftTile != newLeft ) ) || ( ( viewRightTile != newRight ) ) )
		{
			int fromX;
			int toX;
			if ( ( ( viewLeftTile < newLeft ) ) )
			{
				fromX = viewRightTile + 1;
				toX = newRight;
			}
			else
			{
				fromX = newLeft;
				toX = viewLeftTile - 1;
			}
			drawTileRegion( fromX, newTop, toX, newBottom );
			viewLeftTile = newLeft;
			viewRightTile = newRight;
		}
		if ( ( ( viewTopTile != newTop ) ) || ( ( viewBottomTile != newBottom ) ) )
		{
			int fromY;
			int toY;
			if ( ( ( viewTopTile < newTop ) ) )
			{
				fromY = viewBottomTile + 1;
				toY = newBottom;
			}
			else
			{
				fromY = newTop;
				toY = viewTopTile - 1;
			}
			drawTileRegion( newLeft, fromY, newRight, toY );
			viewTopTile = newTop;
			viewBottomTile = newBottom;
		}
	}

	/**
	 * Copies the view out of the wrap-around buffer in one to four pieces, depending on whether
	 * the view crosses the buffer's right or bottom edge.
	 */
	final static void drawTiledBackground( Graphics graphics, int x, int y )
	{
		// The camera position modulo the buffer size gives where the view starts in the buffer.
		// The view wraps when its end falls before its start: at x 130 the start is 130 and the
		// end is 258 mod 136 = 122, so 6 columns come from 130 and 122 from 0.
		int startX = x % bufferWidth;
		int startY = y % bufferHeight;
		int rightPart = ( x + 128 ) % bufferWidth;
		int bottomPart = ( y + 125 ) % bufferHeight;
		if ( rightPart > startX )
		{
			if ( bottomPart > startY )
			{
				drawCameraPart( graphics, startX, startY, 128, 125, 0, 0 );
				return;
			}
			drawCameraPart( graphics, startX, startY, 128, ( 125 - bottomPart ), 0, 0 );
			drawCameraPart( graphics, startX, 0, 128, bottomPart, 0, ( 125 - bottomPart ) );
			return;
		}
		if ( bottomPart > startY )
		{
			drawCameraPart( graphics, startX, startY, ( 128 - rightPart ), 125, 0, 0 );
			drawCameraPart( graphics, 0, startY, rightPart, 125, ( 128 - rightPart ), 0 );
			return;
		}
		drawCameraPart( graphics, startX, startY, ( 128 - rightPart ), ( 125 - bottomPart ), 0, 0 );
		drawCameraPart( graphics, startX, 0, ( 128 - rightPart ), bottomPart, 0, ( 125 - bottomPart ) );
		drawCameraPart( graphics, 0, startY, rightPart, ( 125 - bottomPart ), ( 128 - rightPart ), 0 );
		drawCameraPart( graphics, 0, 0, rightPart, bottomPart, ( 128 - rightPart ), ( 125 - bottomPart ) );
	}

	/**
	 * Redraws the tiles in the given tile range into the buffer, clipped to layer 0's size. Each
	 * cell is clipped to its own 8 by 8 spot, and positions wrap modulo the buffer size.
	 */
	static final void drawTileRegion( int left, int top, int right, int bottom )
	{
		int unused = 0;
		if ( left < 0 )
		{
			left = 0;
		}
		if ( top < 0 )
		{
			top = 0;
		}
		if ( right >= tileWidths[ 0 ] )
		{
			right = tileWidths[ 0 ] - 1;
		}
		if ( bottom >= tileHeights[ 0 ] )
		{
			bottom = tileHeights[ 0 ] - 1;
		}
		int py = ( ( top * 8 ) % bufferHeight );
		for ( int ty = top; ty <= bottom; ty++ )
		{
			int px = ( ( left * 8 ) % bufferWidth );
			for ( int tx = left; tx <= right; tx++ )
			{
				bufferGraphics.setClip( px, py, 8, 8 );
				for ( int set = 0; set < tileSetCount; set++ )
				{
					// Layers are drawn in order, later ones over earlier ones; layers 2 and 4 are
					// not drawn.
					if ( ( set != 2 ) && ( set != 4 ) )
					{
						int cell = ( ( ( tileWidths[ set ] * ty ) + tx ) );
						int tileValue = tileData[ set ][ cell ] & 255;
						int mirror = 0;
						// A cell byte holds the frame in its low 7 bits (127 means empty) and a
						// mirror flag in bit 7.
						if ( ( tileValue & 128 ) != 0 )
						{
							mirror = 99; 
						}
						int frame;
						if ( ( frame = tileValue & 127 ) != 127 )
						{
							// The tile-set image is drawn shifted so the frame lands in the cell.
							// With 10 tiles per row, frame 23 is row 2, column 3, drawn at px -
							// 24, py - 16.
							int frameRow = ( ( ( frame / tileColumns[ set ] ) * 8 ) );
							int frameCol = ( ( ( frame % tileColumns[ set ] ) * 8 ) );
							if ( mirror == 0 )
							{
								bufferGraphics.drawImage( tileSetImages[ set ], ( px - frameCol ), ( py - frameRow ), 20 );
							}
							else
							{
								// Mirrored frames count columns from the right of the mirrored
								// image, so the same frame draws at px - (80 - 8 - 24) = px - 48.
								bufferGraphics.drawImage( tileSetMirrored[ set ], ( px - ( ( ( tileColumns[ set ] * 8 ) - 8 - frameCol ) ) ), ( py - frameRow ), 20 );
							}
						}
					}
				}
				px += 8;
				if ( px >= bufferWidth )
				{
					px -= bufferWidth;
				}
			}
			py += 8;
			if ( py >= bufferHeight )
			{
				py -= bufferHeight;
			}
		}
	}

	/**
	 * Copies the w by h buffer region at (x, y) to (clipX, clipY) on screen.
	 */
	static final void drawCameraPart( Graphics graphics, int x, int y, int w, int h, int clipX, int clipY )
	{
		graphics.setClip( clipX, clipY, w, h );
		graphics.drawImage( bufferImage, ( clipX - x ), ( clipY - y ), 20 );
	}

	static final void setActiveObject( Actor actor )
	{
		activeObject = actor;
	}

	/**
	 * Pushes activeObject out of whatever its box 1 overlaps, using the overlap from
	 * Actor.getBounds and snapping to whole pixels, then re-checks the terrain under it. Always
	 * returns 0.
	 */
	static final int applyScriptVar( int value )
	{
		activeObject.getBox( 1, Actor.scratchBox );
		Actor.getBounds( null, Actor.scratchBox, true );
		if ( Actor.overlapX != 0 )
		{
			activeObject.posX += Actor.overlapX;
			// Positions are 8.8 fixed point, so clearing the low 8 bits drops the fraction.
			activeObject.posX &= -256;
		}
		if ( Actor.overlapY != 0 )
		{
			activeObject.posY += Actor.overlapY;
			activeObject.posY &= -256;
		}
		activeObject.getBox( 1, Actor.scratchBox );
		Actor.analyzeTerrain( Actor.scratchBox, activeObject.direction(), 0 );
		return 0;
	}

	/**
	 * Returns the first layer index with the same tile-set id as index, or index itself.
	 */
	final static int findTileSetIndex( int index )
	{
		int first;
		for ( first = 0; ( ( first < index ) && ( tileSetIds[ first ] != tileSetIds[ index ] ) ); first++ )
		{
		}
		return first;
	}

	// true writes the progress record, false resets and then reads it
	static final void saveRecordStore( boolean loading )
	{
		RecordStore store = null;
		// Record layout: byte for the max level, byte for the remembered level, int coins, then
		// one int per map, so 7 maps make 34 bytes.
		int recordSize = ( ( 2 + 4 ) + ( mapCount * 4 ) );
		// The read path sets defaults before opening the store, so a missing or unreadable record
		// leaves only level 1 unlocked.
		if ( !loading )
		{
			maxLevelReached = 1;
			selectedLevel = 0;
			mapDataInts = new int[ mapCount ];
			for ( int index = 0; index < mapCount; index++ )
			{
				mapDataInts[ index ] = 0;
			}
			savedCoins = 0;
		}
		try
		{
			RecordEnumeration enumeration = ( ( ( store = RecordStore.openRecordStore( "r", true ) ) ) ).enumerateRecords( null, null, false );
			if ( loading )
			{
				byte[] bytes = new byte[ recordSize ];
				int pos = 0;
				pos++;
				bytes[ 0 ] = (byte)maxLevelReached;
				pos++;
				bytes[ 1 ] = (byte)selectedLevel;
				writeInt32At( bytes, 2, savedCoins );
				pos += 4;
				for ( int index = 0; index < mapCount; index++ )
				{
					writeInt32At( bytes, pos, mapDataInts[ index ] );
					pos += 4;
				}
				// Only one record is kept: the first enumerated record is overwritten, or a new
				// one is added.
				if ( enumeration.hasNextElement() )
				{
					store.setRecord( enumeration.nextRecordId(), bytes, 0, recordSize );
				}
				else
				{
					store.addRecord( bytes, 0, recordSize );
				}
			}
			else
			{
				if ( enumeration.hasNextElement() )
				{
					byte[] record = store.getRecord( enumeration.nextRecordId() );
					int pos = 0;
					pos++;
					maxLevelReached = record[ 0 ];
					pos++;
					selectedLevel = record[ 1 ];
					savedCoins = 0;
					pos += 4;
					for ( int index = 0; index < mapCount; index++ )
					{
						mapDataInts[ index ] = readInt32At( record, pos );
						pos += 4;
						// On read, the coin total is recomputed as the sum of the per-map values
						// instead of taken from the stored int.
						savedCoins += mapDataInts[ index ];
					}
				}
			}
			enumeration.destroy();
		}
		catch ( Exception ex )
		{
		}
		try
		{
			if ( store != null )
			{
				store.closeRecordStore();
			}
			return;
		}
		catch ( Exception ignored )
		{
			return;
		}
	}

	static final void saveProgress()
	{
		saveRecordStore( true );
	}

	/**
	 * Resets and reads the record. It also allocates mapDataInts, which writing needs.
	 */
	static final void loadSavedProgress()
			throws Exception
	{
		saveRecordStore( false );
	}

	/**
	 * Stops clip index if the clips are loaded and that entry exists.
	 */
	public final static void stopSound( int index )
	{
		if ( ( ( ( soundClips != null ) && ( index >= 0 ) ) && ( soundClips[ index ] != null ) ) )
		{
			soundClips[ index ].stop();
		}
	}

	/**
	 * Reads /sou into one buffer, then cuts it at the index offsets into one clip per entry. A
	 * failure leaves soundClips null or only partly filled.
	 */
	final static void loadSounds()
	{
		soundClips = null;
		System.gc();
		try
		{
			setStream( new DataInputStream( "".getClass().getResourceAsStream( "/sou" ) ) );
			readIndexTable();
			// The last offset equals the total data size.
			byte[] data = new byte[ indexOffsets[ soundCount ] ];
			int[] offsets = indexOffsets;
			soundClips = new AudioClip[ soundCount ];
			readStreamBytes( data );
			setStream( null );
			System.gc();
			for ( int i = 0; i < soundCount; i++ )
			{
				int length;
				byte[] clipBytes = new byte[ (length = (offsets[ i + 1 ] - offsets[ i ])) ];
				System.arraycopy( data, offsets[ i ], clipBytes, 0, length );
				soundClips[ i ] = new AudioClip( 3, clipBytes, 0, length );
			}
			System.gc();
			return;
		}
		catch ( Exception ex )
		{
			return;
		}
	}

	// Ids up to 3 are music, the rest are effects
	public final static void playSound( int soundId )
	{
		// Clip 6 plays even with effects off, so it can confirm that effects were switched on.
		// Only one clip plays at a time: the last one started is stopped first.
		if ( soundId <= 3 )
		{
			if ( !musicOn )
			{
				return;
			}
		}
		else if ( ( !soundOn && ( soundId != 6 ) ) )
		{
			return;
		}
		if ( soundClips[ soundId ] == null )
		{
			return;
		}
		if ( currentSoundId >= 0 )
		{
			stopSound( currentSoundId );
		}
		currentSoundId = soundId;
		try
		{
			soundClips[ soundId ].play( 1, 5 );
			return;
		}
		catch ( Exception ex )
		{
			return;
		}
	}
}
