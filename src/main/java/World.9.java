/*
 * Keeps the game's shared world state in static fields and runs script commands, wait modes,
 * resource streaming and tile-map queries over it. executeCommand decodes little-endian operands
 * from a script byte array and hands them to actor, camera, HUD and flag routines. Some commands
 * enter a wait through setMode, and updateMode is polled until the wait ends and resetMode
 * restores mode 10. Resource reads share one open InputStream whose position is tracked in
 * streamPos: loadResource reads the header, seekEntry selects an entry's block file and offset,
 * and seeks only move forward, reopening the stream to go back. Tile queries read a byte or short
 * map depending on whether collisionMap2[level][6] is 255.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class World extends Canvas implements Runnable {
	static World instance;
	private static FrameTable[] frameTables;

	private static FrameTable background2;

	private static FrameTable activeLayer;
	private static AnimatedSprite helpMenu;
	public static Guard player2;
	public static Actor[] actors;
	public static int activeIndex;
	private static int[] registers = new int[8];

	public static int dirtyMask;

	static int[] actionArgs = new int[64];

	static int eventValue;
	private static int savedState;
	public static int displayMode;
	private static Graphics offscreenGraphics;
	private static int layoutY;
	private static int layoutWidth;
	private static int layoutHeight;
	private static byte[][] tileData;
	private static short[][] tileIds;
	private static short[][] collisionMap2;
	private static int bounceY;
	public static int columns;


	static int[] activeFlags;
	public static int flags;

	static int bufferWidth = 128;
	static int brightness = 128;
	static int[] eventTable;

	static FrameTable currentMenu = null;
	static AnimatedSprite[] sprites;

	public static int[]	scoreTable;
	public static int	score;

	public static int keyState;

	private static int[][] boardLayout = (int[][])null;
	private static int[][][] animTable = (int[][][])null;
	private static int cameraFlags;
	private static int anchorX;
	private static int anchorY;
	public static int cameraX;
	private static int currentX;
	private static int currentY;
	private static int byteStride;
	public static byte difficulty = 0;
	private static short[] mapTiles;
	private static short[] codeTableA;
	private static short[] codeTableB;
	public static int counter = 0;
	public static int bonus = 0;
	private static short[] animFrames;
	static byte sceneFlag = 0;
	static short[] sceneData;
	static int unlockedId;
	static boolean updatePending;
	public static int selectedItem = -1;
	static int selectedTarget = -1;
	private static int autoSaveTimer;
	private static short[] optionData;
	private static short[] frequencyTable = new short[20];
	private static int lastIndex;
	private static int loadTotal;
	static int[] rowHeights = { 48, 48, 48, 48, 48, 48, 48, 48, 16, 0, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 0,
		48, 0, 0, 48, 48, 48 };
	private static Actor focusSprite;
	public static Guard activeScene;
	public static boolean isRunning;
	private static short[] listIndexes;
	private static short[] commandSlots;
	/**
	 * Track to stop in flushPendingTrack; -1 means nothing is queued.
	 */
	private static int queuedTrack = -1;
	private static boolean hasHint = false;
	/**
	 * Current wait mode; 10 means no wait, and hasPendingInput reports true for any other value.
	 */
	private static int gameMode = 10;
	/**
	 * Tick countdown for mode 5, or an actor index for modes 7 and 8, as set by setMode.
	 */
	private static int modeCounter;
	private static String levelPath;
	private static InputStream resourceStream;
	/**
	 * Bytes consumed from resourceStream since it was opened; seekTo compares targets against it,
	 * so every read must update it.
	 */
	private static int streamPos;
	private static short entryCount;
	/**
	 * Start offsets of the current block's entries plus one trailing offset, so entry k spans
	 * entryOffsets[k] up to entryOffsets[k + 1].
	 */
	private static int[] entryOffsets;
	private static short blockCount;
	/**
	 * Global index of the first entry in each block, in ascending order; seekEntry relies on that
	 * order.
	 */
	private static short[] blockStarts;
	private static int currentBlock;
	/**
	 * Scratch space for skipBytes; its contents are thrown away.
	 */
	private static byte[] buffer = new byte[256];
	static boolean busyFlag;
	static int pendingTarget = -1;
	/**
	 * Rows of five ints, passed whole to setOverlayRect; command 108 selects a row by its byte
	 * operand, so that byte must be 0 to 4.
	 */
	public static final int[][] screenRegions = new int[][] {
		new int[] { 0, 0, 240, 320, 0 },
		new int[] { 0, 16, 240, 35, 0 },
		new int[] { 0, 251, 240, 53, 0 },
		new int[] { 0, 51, 240, 2, 16766976 },
		new int[] { 0, 249, 240, 2, 16766976 }
	};
	static final short[] defaultStats = new short[] { 0, 1, 0, 0,
		3, 13, 0, 1, 0, 130, 0, 1, 0, 100, 0, 1 };
	static short[] cachedBounds;

	// Runs one script command only when step equals targetStep; always returns the command's length.
	static final int executeCommand(int opcode, final byte[] script, int pos, int step, int targetStep) {
		// The length is looked up before the step check, so the caller can advance past commands
		// it skips without decoding their operands.
		int length = getOpcodeLength(opcode);
		if (step != targetStep)
			return length;
		switch (opcode) {
			case 70: {
				// Operands are 16-bit little-endian: low byte, then high byte shifted left 8;
				// bytes 0x34, 0x12 give 0x1234. The & 65535 masks leave the value unchanged, and
				// the short cast turns 32768–65535 into negatives.
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short delay = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short value = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				// (delay * 13 + 500) / 1000 rounds delay * 13 / 1000 to the nearest whole number:
				// 1000 becomes 13, and 40 becomes (520 + 500) / 1000 = 1. Cases 84 and 115 use the
				// same scaling.
				startTimedAction(id, (delay * 13 + 500) / 1000, value);
				break;
			}
			case 71:
				applyOption(script[pos] & 255);
				break;
			case 72:
				setHighlight(-1);
				break;
			case 73:
				setMode((short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535), (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535));
				break;
			case 74: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				// A 32-bit mask is read as four little-endian bytes; the last byte uses pos
				// without ++ because it is the command's final operand.
				int mask = ((script[pos++] & 255) | (script[pos++] & 255) << 8 | (script[pos++] & 255) << 16 |
						(script[pos] & 255) << 24);
				setFlags(null, id, mask);
				break;
			}
			case 75: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				int mask = ((script[pos++] & 255) | (script[pos++] & 255) << 8 | (script[pos++] & 255) << 16 | ((script[pos] & 255) << 24));
				clearFlags(null, id, mask);
				break;
			}
			case 76:
				resetScene();
				break;
			case 77:
			case 120:
				break;
			case 78: {
				int status = ((script[pos++] & 255) | (script[pos++] & 255) << 8 | (script[pos++] & 255) << 16 |
						(script[pos] & 255) << 24);
				player2.setStatus(status);
				break;
			}
			case 79: {
				int status = ((script[pos++] & 255) | (script[pos++] & 255) << 8 | (script[pos++] & 255) << 16 |
						(script[pos] & 255) << 24);
				player2.clearStatus(status);
				break;
			}
			case 80: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				int sequence = ((script[pos++] & 255) | (script[pos++] & 255) << 8 | (script[pos++] & 255) << 16 |
						(script[pos] & 255) << 24);
				Guard guard;
				// Commands that target a hero silently do nothing when findHero returns null.
				if ((guard = findHero(id, true)) != null) {
					guard.startSequence(sequence);
					// Storing the hero lets wait mode 2 poll its isSequenceDone in updateMode.
					activeScene = guard;
				}
				break;
			}
			case 81:
				Actor.stunActor((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 82:
				Actor.killActor((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 83:
				Actor.touchActor((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 84:
				Actor.pushActor((short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535),
				 ((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535) * 13 + 500) / 1000);
				break;
			case 85:
				// Case 85 saves player state into an 8-short buffer that is allocated on first
				// use. Case 86 hands that buffer back and then drops it, so 86 expects an earlier
				// 85.
				if (listIndexes == null)
					listIndexes = new short[8];
				player2.saveState(listIndexes);
				break;
			case 86:
				player2.loadState(listIndexes);
				listIndexes = null;
				break;
			case 87: {
				short posX = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short posY = (short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535);
				Guard.teleportPlayer(posX, posY);
				break;
			}
			case 88:
				// Camera state is saved the same way, into 6 slots; case 89 restores it with a
				// mode byte and then releases the buffer.
				if (commandSlots == null)
					commandSlots = new short[6];
				saveCameraState(commandSlots);
				break;
			case 89: {
				int mode = script[pos] & 255;
				loadCameraState(commandSlots, mode);
				commandSlots = null;
				break;
			}
			case 90: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				int behavior = (script[pos] & 255);
				Guard guard;
				if ((guard = findHero(id, true)) != null)
					guard.setBehavior(behavior);
				break;
			}
			case 91: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				int stance = (script[pos] & 255);
				Guard guard;
				if ((guard = findHero(id, true)) != null)
					guard.stance = stance;
				break;
			}
			case 92:
				refreshView();
				break;
			case 93:
				setStat(0, 0);
				break;
			case 94:
				setStat(0, 1);
				player2.setFactor(65536);
				break;
			case 95:
			case 96:
				Actor.hitActor((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 97:
				Actor.loadPoolEntry(Actor
						.findPoolIndex((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535)));
				Actor.applyPoolEntry(Actor.poolSlot);
				break;
			case 100: {
				short posX = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short posY = (short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535);
				spawnBurst(posX, posY, 1, 9, 1, 0);
				break;
			}
			case 102:
				resetHud();
				break;
			case 103:
				showTimedMessage((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 104:
				disableHud();
				break;
			case 105:
				unlockFlag((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 106:
				setFocusTarget(findActor((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535), true));
				break;
			case 107:
				setStat(3, 1);
				break;
			case 108: {
				int overlay = script[pos++] & 255;
				int region = script[pos] & 255;
				setOverlayRect(overlay, screenRegions[region]);
				break;
			}
			case 109:
				clearOverlay(script[pos] & 255);
				break;
			case 110:
				Actor.wakeActor((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 111:
				// Java evaluates arguments left to right, so the column byte, the row byte and
				// then the four flag bytes are read in order. The tile index is column + row *
				// byteStride: bytes 3 and 2 with byteStride 40 give 83.
				setTileFlag(
						(script[pos++] & 255) + (script[pos++] & 255) * byteStride,
						((script[pos++] & 255)
								| (script[pos++] & 255) << 8
								| (script[pos++] & 255) << 16 | (script[pos] & 255) << 24));
				break;
			case 112:
				clearTileFlag(
						(script[pos++] & 255) + (script[pos++] & 255) * byteStride,
						((script[pos++] & 255)
								| (script[pos++] & 255) << 8
								| (script[pos++] & 255) << 16 | (script[pos] & 255) << 24));
				break;
			case 113:
				hasHint = true;
				break;
			case 114:
				hasHint = false;
				break;
			case 115: {
				short duration = (short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535);
				setShakeTicks((duration * 13 + 500) / 1000);
				break;
			}
			case 116: {
				short x1 = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short y1 = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short x2 = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short y2 = (short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535);
				player2.setArea(x1, y1, x2, y2);
				break;
			}
			case 117:
				releaseControl();
				break;
			case 118:
				// Integer.MIN_VALUE is bit 31 alone; 118 sets it and 119 clears it, leaving the
				// other stateFlags bits as they were.
				player2.stateFlags |= Integer.MIN_VALUE;
				break;
			case 119:
				player2.stateFlags &= ~Integer.MIN_VALUE;
				break;
			case 122: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short attack = (short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535);
				Guard guard;
				if ((guard = findHero(id, true)) != null)
					guard.startAttack(attack);
				break;
			}
			case 123: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short facing = (short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535);
				Guard guard;
				// The hero turns only when its current facing differs from the operand.
				if ((guard = findHero(id, true)).facing != facing) {
					guard.turnAround(50);
				}
				break;
			}
			// As the last case, 124 needs no break and falls out of the switch.
			case 124:
				setStat(1, 1);
		}
		return length;
	}

	private static void flushPendingTrack() {
		// Stops the queued track once and marks the queue empty, so repeated calls do nothing.
		if (queuedTrack != -1) {
			stopSprite(queuedTrack, true);
			queuedTrack = -1;
		}
	}

	/**
	 * Suspends before changing mode, and resetMode resumes later. Mode 5 counts down value with
	 * the usual rounding, and modes 7 and 8 store the index indexOfId finds for value. Other modes
	 * leave modeCounter unchanged.
	 */
	static final void setMode(int mode, int value) {
		suspend();
		gameMode = mode;
		if (mode == 5)
			modeCounter = (value * 13 + 500) / 1000;
		else if (mode == 7 || mode == 8)
			modeCounter = indexOfId(value);
	}

	public static final void resetMode() {
		// Leaving mode 6 clears camera bit 0x4 and sets bits 0x1 and 0x20 before returning to mode
		// 10.
		if (gameMode == 6) {
			cameraFlags &= ~0x4;
			cameraFlags |= 0x1;
			cameraFlags |= 0x20;
		}
		gameMode = 10;
		resume();
	}

	public static final boolean hasPendingInput() {
		if (gameMode != 10)
			return true;
		return false;
	}

	// Leaves the current wait mode once its end condition is met.
	public static final void updateMode() {
		if (gameMode != 10) {
			Actor actor;
			// Mode 0 waits for pending text, mode 1 for isBusy to go false, and mode 3 for
			// focusSprite's animation to end.
			if (gameMode == 0) {
				if (!hasPendingText())
					resetMode();
			} else if (gameMode == 1) {
				if (!isBusy())
					resetMode();
			} else if (gameMode == 2) {
				// Modes 2 and 4 end at once if no scene actor is set; otherwise they wait for its
				// sequence or action, then clear activeScene.
				if (activeScene != null && !activeScene.isSequenceDone()) {
					/* empty */
				} else {
					activeScene = null;
					resetMode();
				}
			} else if (gameMode == 3) {
				if (focusSprite.animation.hasEnded())
					resetMode();
			} else if (gameMode == 4) {
				if (activeScene != null && !activeScene.isActionDone()) {
					/* empty */
				} else {
					activeScene = null;
					resetMode();
				}
			} else if (gameMode == 5) {
				// The counter is decremented before the test, so a count of 0 or 1 ends the wait
				// on the first call.
				modeCounter--;
				if (modeCounter <= 0)
					resetMode();
			} else if (gameMode == 6) {
				// Mode 6 ends only when the camera position exactly equals the anchor.
				if (currentX == anchorX && currentY == anchorY)
					resetMode();
			} else if ((gameMode == 7 || gameMode == 8) && ((actor = getActor(modeCounter)) == null || actor.isDone()))
				resetMode();
		}
	}

	static final int getLastEntry() {
		// Index of the last entry; entries are numbered from 0 across all blocks.
		return entryCount - 1;
	}

	static final void loadResource(String path) throws Exception {
		// Asking again for the path already open keeps the current stream and its position.
		if (levelPath != null && path.compareTo(levelPath) == 0)
			return;
		if (resourceStream != null)
			closeResource();
		levelPath = path;
		resourceStream = levelPath.getClass().getResourceAsStream(levelPath);
		streamPos = 0;
		// The header holds entryCount and blockCount as shorts, then one short per block, so block
		// 0's offset table starts at byte 4 + 2 * blockCount.
		entryCount = (short) readShort();
		blockCount = (short) readShort();
		blockStarts = new short[blockCount];
		for (int i = 0; i < blockCount; i++)
			blockStarts[i] = (short) readShort();
		currentBlock = 0;
		readBlockOffsets();
	}

	private static void readBlockOffsets() throws Exception {
		int i;
		// Each block holds the entries up to the next block's start, and the last block holds the
		// rest. With blockStarts {0, 50} and entryCount 80, block 1 holds 30 entries and reads 31
		// offsets. The stream must sit just before the block's offset table.
		if (currentBlock == blockCount - 1)
			i = entryCount - blockStarts[currentBlock];
		else
			i = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
		entryOffsets = new int[i + 1];
		for (int index = 0; index < i + 1; index++)
			entryOffsets[index] = readInt();
	}

	static final void closeResource() throws Exception {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		// streamPos goes back to 0 because the next stream is opened fresh at its first byte.
		streamPos = 0;
		System.gc();
	}

	// Opens the block file holding the entry, seeks to it and returns its length.
	static final int seekEntry(int i) throws Exception {
		int block;

		// Scans down from the last block to the first whose start is not above i. With blockStarts
		// {0, 50}, i = 60 picks block 1 and local index 10.
		for (block = blockCount - 1; block >= 0 && blockStarts[block] > i; block--) {
			/* empty */
		}
		if (currentBlock != block) {
			currentBlock = block;
			closeResource();
			// Block 0 lives in levelPath itself, so its header is skipped before the offsets are
			// read; block n lives in levelPath plus "." plus n, with offsets at byte 0.
			if (currentBlock == 0) {
				resourceStream = levelPath.getClass().getResourceAsStream(levelPath);
				seekTo(4 + (blockCount << 1));
			} else
				resourceStream = levelPath.getClass().getResourceAsStream((new StringBuffer()).append(levelPath)
						.append(".").append(currentBlock).toString());
			readBlockOffsets();
		} else if (resourceStream == null) {
			if (currentBlock == 0)
				resourceStream = levelPath.getClass().getResourceAsStream(levelPath);
			else
				resourceStream = levelPath.getClass().getResourceAsStream((new StringBuffer()).append(levelPath)
						.append(".").append(currentBlock).toString());
		}
		i -= blockStarts[currentBlock];
		int offset = entryOffsets[i];
		// One byte at the start of each entry is read and dropped, so the returned length is one
		// less than the gap: offsets 100 and 140 seek to 100, skip one byte and leave 39.
		int length = entryOffsets[i + 1] - entryOffsets[i] - 1;
		seekTo(offset);
		readByte();
		return length;
	}

	static final byte[] loadSampleBytes(int i) throws Exception {
		int length;
		// seekEntry returns a negative length only when two adjacent offsets are equal; that case
		// gives null.
		if ((length = seekEntry(i)) < 0)
			return null;
		byte[] data;
		readFully(data = new byte[length], 0, data.length);
		return data;
	}

	static final void seekTo(int i) throws Exception {
		if (streamPos == i)
			return;
		// Streams only move forward, so a target behind streamPos reopens the current block's file
		// and skips the whole distance from 0; otherwise only the difference is skipped.
		if (streamPos > i) {
			closeResource();
			if (currentBlock == 0)
				resourceStream = levelPath.getClass().getResourceAsStream(levelPath);
			else
				resourceStream = levelPath.getClass().getResourceAsStream((new StringBuffer()).append(levelPath)
						.append(".").append(currentBlock).toString());
		} else
			i -= streamPos;
		skipBytes(i);
	}

	static final void skipBytes(int i) throws Exception {
		if (i == 0)
			return;
		if (buffer == null)
			buffer = new byte[256];
		// Large skips are read in 256-byte chunks through the shared buffer.
		for (; i > 256; i -= 256)
			readFully(buffer, 0, 256);
		if (i > 0)
			readFully(buffer, 0, i);
	}

	static final int readByte() throws Exception {
		int i;
		// streamPos counts only bytes actually returned; at end of stream -1 comes back and the
		// position is unchanged.
		if ((i = resourceStream.read()) >= 0)
			streamPos++;
		return i;
	}

	static final int readShort() throws Exception {
		// Little-endian, low byte first; the two readByte calls run left to right.
		return (readByte() & 255) | (readByte() & 255) << 8;
	}

	static final int readInt() throws Exception {
		return (readByte() & 255) | (readByte() & 255) << 8 | (readByte() & 255) << 16
				| (readByte() & 255) << 24;
	}

	static final int readFully(byte[] data, int offset, int length) throws Exception {
		int position = offset;
		int remaining = length;
		int read;
		for (read = 0; remaining > 0; position += read) {
			read = resourceStream.read(data, position, remaining);
			remaining -= read;
		}
		// streamPos is advanced by the requested length once the loop has filled it.
		streamPos += length;
		return length;
	}

	public static final int getTileId(int x, int y) {
		// bounceY is the row width and columns the row count, as setTile's bounds show.
		if (x < 0 || x >= bounceY)
			return -1;
		if (y < 0)
			return -1;
		// Rows up to 48 below the map give -1 and rows further down give 0: with columns 20, y =
		// 30 gives -1 and y = 70 gives 0.
		if (y >= columns)
			if (y - columns > 48)
				return 0;
			else
				return -1;
		return collisionMap2[getLastLevel2()][6] == 255
				? tileData[getLastLevel2()][x + y * bounceY] & 255
				: tileIds[getLastLevel2()][x + y * bounceY] & 65535;
	}

	public static final int getTileKind(int x, int y) {
		int tile = getTileId(x, y);
		int kind = 0;
		// The level's value at collisionMap2[level][6] and off-map tiles both count as no kind
		// (-1).
		if (tile == (collisionMap2[getLastLevel2()][6] & 65535) || tile == -1)
			return -1;
		// Even tiles and 255 carry their kind in the upper bits, so tile 12 is kind 6; odd tiles
		// are resolved by Actor.tileAt.
		if ((tile & 1) == 0 || tile == 255)
			return tile >> 1 & 65535;
		return Actor.tileAt(tile, kind);
	}

	public static final void applyTileEffect(int row, int effect) {
		// Scans 30 tiles of the row starting at the region's left edge in 16-pixel columns; a left
		// edge of 320 covers columns 20 to 49.
		int startColumn = getRegionLeft() / 16;
		int start = startColumn + row * bounceY;
		int end = start + 30;
		int matched = 0;
		for (int index = start; index < end; index++) {
			int tile = 0;
			if (collisionMap2[getLastLevel2()][6] == 255)
				tile = tileData[getLastLevel2()][index] & 255;
			else
				tile = tileIds[getLastLevel2()][index] & 65535;
			// Only odd tiles other than 255 are handed to Actor.triggerActor.
			if ((tile & 1) != 0 && tile != 255)
				if (collisionMap2[getLastLevel2()][6] == 255)
					Actor.triggerActor(tileData[getLastLevel2()][index] & 255, effect);
				else
					Actor.triggerActor(tileIds[getLastLevel2()][index] & 65535, effect);
		}
	}

	public static final boolean isAreaClear(int x1, int x2, int y, int mask, boolean allowAny) {
		// Reversed bounds are swapped, so callers may pass x1 and x2 in either order.
		if (x2 < x1)
			return isAreaClear(x2, x1, y, mask, allowAny);
		int start = x1 + y * bounceY;
		// The end is exclusive, so x1 = 2 and x2 = 5 check columns 2, 3 and 4, and equal bounds
		// return true without checking any tile.
		int end = start + (x2 - x1);

		for (int i = start; i < end; i++) {
			int tile = collisionMap2[getLastLevel2()][6] == 255 ? (tileData[getLastLevel2()][i] & 255) : (tileIds[getLastLevel2()][i] & 65535);

			if (tile == (collisionMap2[getLastLevel2()][6] & 65535) && !allowAny)
				return false;
			// An even tile passes when bit (tile >> 1) is set in mask; allowAny skips this test.
			// Odd tiles must match 0xf18 even when allowAny is true.
			if ((tile & 1) == 0 || tile == 255) {
				if ((1 << (tile >> 1 & 65535) & mask) == 0 && !allowAny)
					return false;
			} else if ((1 << Actor.tileAt(tile, 2) & 0xf18) == 0)
				return false;
		}

		return true;
	}

	public static final void setTile(int x, int y, int tile) {
		// Out-of-range coordinates are ignored without any error.
		if (x < 0 || y < 0 || x >= bounceY || y >= columns)
			return;
		int index = x + y * bounceY;
		// In byte mode the value is narrowed to its low 8 bits, so values above 255 lose their
		// upper bits.
		if (collisionMap2[getLastLevel2()][6] == 255) {
			tileData[getLastLevel2()][index] = (byte) tile;
		} else
			tileIds[getLastLevel2()][index] = (short) tile;
	}

	private static boolean hasValidRecord(RecordStore store) throws Exception {
		// Valid only when the store has at least one record and record 1 is exactly 521 bytes
		// long.
		if (store.getNumRecords() <= 0
				|| store.getRecordSize(1) != 521)
			return false;
		return true;
	}
}
