/*
 * Runs the game as a full-screen Canvas whose frame loop re-queues itself through
 * Display.callSerially, and keeps a table of map objects unpacked from script bytes. loadScript
 * must run before buildObjectRects, because the rectangles and cell masks are built from mapTiles,
 * codeTableA and objectFlags. updateObjects then compares each object's cell mask with the view's
 * mask, spawning actors into a pool of at most 48 and removing them as they leave. actorSlotIndex
 * and each actor's layer link the two tables, so every spawn and removal must update both.
 * saveState and restoreState snapshot object flags, stored links, player, camera and counters, and
 * setStat keeps stat registers with a dirty mask.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class World extends Canvas implements Runnable {
	static GloftPOPC midlet;
	static World instance;

	private static FrameTable[] sprites;
	public static FrameTable[] animations = new FrameTable[28];
	private static FrameTable background2;
	private static FrameTable activeLayer;
	
	public static Guard player2;
	public static Actor[] actors;
	/**
	 * Object indexes of up to four live Guard actors, -1 marking a free entry; activeCount counts
	 * the used entries.
	 */
	public static int[] activeIds = new int[4];
	public static int activeCount;
	public static int actorCount;
	
	/**
	 * Current stat values, written only through setStat so that the matching bit in dirtyMask is
	 * set on every change.
	 */
	private static int[] registers = new int[8];
	public static int dirtyMask;
	static byte[][][] chunks;
	static int[] actionArgs = new int[64];
	static boolean allowHidden;
	static int[] counters = new int[14];
	public static int currentLevel;
	public static int difficulty2;
	public static int score;
	
	private static Image background;
	private static byte[][] tileData;
	private static int cursorX2;
	private static int mapWidth;
	private static int mapHeight;
	public static int columns;
	private static int bonusTimer;
	private static int hintState;
	private static int fadeLevel;
	private static int actionTimer;
	public static int highlightIndex;
	private static int blinkTimer;
	public static int flags;
	private static AnimatedSprite layerB;
	static int animFrame = 0;
	static FrameTable currentMenu = null;
	static AnimatedSprite[] effects;
	private static int[][] levelGrid = null;
	private static int[][][] animTable = null;
	static int[][] collisionMap;
	public static Actor focusTarget;
	public static int cameraX;
	public static int cameraY;
	private static short[] mapTiles;
	private static short[] codeTableA;
	/**
	 * Persistent low byte of each object's flags; it survives actor removal and is copied into
	 * snapshots, while an actor's full int flags last only while it is live.
	 */
	private static byte[] objectFlags;
	private static short[] codeTableB;
	/**
	 * Cell mask of each object's clamped rectangle, as produced by rectToCellMask; it is tested
	 * against the view mask with a bitwise AND.
	 */
	private static long[] delayQueue;
	private static short[][] objectRects;
	/**
	 * Maps object index to actor slot, or -1 while the object has no live actor; the inverse link
	 * is Actor.layer.
	 */
	private static byte[] actorSlotIndex;
	public static int counter = 0;
	public static int bonus = 0;
	/**
	 * Size in map units of one grid cell used by rectToCellMask.
	 */
	static int cellWidth = 480;
	static int cellHeight = 432;
	private static short[] animFrames;
	private static short[] animTimes;
	private static int listPos;
	static int[] actionKinds = {0, 3, 4};
	static byte modeIndex = 0;
	static byte[] packedData;
	static short[] savedLinks;
	static short[] savedPlayerState;
	static short[] savedRect;
	static int[] menuValues;
	static boolean hasKeyState;
	static boolean fireHeld;
	static long startTime;
	/**
	 * Number of tick steps run since initTiming.
	 */
	static long frameTotal;
	private static int introTicks = 0;
	private static byte[] scriptBytes;
	private static int lastSelected = -1;
	static int currentScreen = -1;
	static int screenTimer;
	static Graphics screenGraphics;
	private static int pointerDownX;
	private static int iconId;
	private static int iconX;
	private static int iconY;
	private static int iconAnchor;
	private static int iconH;
	private static int buttonHeld;
	private static int autoSaveTimer;
	private static int buttonReleased;
	private static int hudTimer;
	private static int cursorX;
	private static int cursorY;
	private static int cursorWidth;
	private static int cursorHeight;
	private static byte[] itemSpans = new byte[20];
	private static short[] frequencyTable = new short[20];
	private static boolean needsRedraw;
	public static boolean exitRequested = false;
	private static byte[] saveBuffer;
	public static int pendingKey = -1;
	public static boolean soundOn;
	private static short[] listIndexes;
	private static short[] commandSlots;
	static int[] boundsBuffer = new int[4];
	/**
	 * Pairs of values per stat: entries 2*stat and 2*stat+1 are passed to clampIndex. setStat
	 * overwrites entry 3, the second value of stat 1, with stat 2's value.
	 */
	static final short[] defaultStats = {0, 1, 0, 0, 3, 13, 0, 1, 0, 130, 0, 1, 0, 100, 0, 1};
	static final int[] blockOffsets = {0, 2, 3};

	// Spawns map objects whose cells are in view and removes actors that left the active area.
	private static void updateObjects() {
		final int count = mapTiles.length - 1;
		// When scripts are active, the rectangle from getViewRect is replaced by 240x288 units
		// centred on the camera.
		final short[] bounds = getViewRect();
		if (hasActiveScripts()) {
			final int left = cameraX - 120;
			final int top = cameraY - 144;
			Actor.setRect(bounds, left, top, left + 240, top + 288);
		}
		final long actorMask = rectToCellMask(bounds);
		// The loop runs over object indexes rather than actor slots, so the slot swap done by
		// removeActor does not skip any live actor.
		for (int i = 0; i < count; i++) {
			byte slot;
			if ((slot = actorSlotIndex[i]) == -1) {
				if (((delayQueue[i] & actorMask) != 0L)
						&& (objectFlags[i] & 0x20) == 0) {
					final short start = mapTiles[i];
					final short code = codeTableA[start + 0];
					int flags;
					if (isAccessible(codeTableA[start + 4], code)
							&& (((flags = Actor.property(code, 10)) & 0x800) == 0
							|| isOutsideView(objectRects[i])
							|| hasActiveScripts())) {
						// A failed spawn is dropped, and the object is tried again on a later
						// call.
						try {
							spawnPathActor(i, start);
						} catch (Exception ex) {
						}
					}
				}
			} else {
				final Actor actor = actors[slot];
				int skip = 0;
				if ((actor.flags & 0x1000) != 0 && (actor.flags & 0x100) == 0) {
					skip = 1;
				} else if (slot == 0) {
					actor.state = 0;
					if (actor.sound == -1) {
						actors[slot].sound = insertSlot(1, actors[slot].frame,
								actors[slot].layer);
					}
				} else if ((actor.flags & 0x20) != 0) {
					skip = 1;
				} else if (((actor.flags & 0x100) != 0)
						|| (actor.flags & 0x800) == 0
						|| isOutsideView(objectRects[i])
						|| hasActiveScripts()) {
					// States 0 to 2 keep the actor, with a sound slot only at state 0. State 3
					// removes it unless its cell still overlaps the view or flag 0x100 is set.
					actor.state = classifyRegion(actor.currentBounds(),
							actor.kind);
					if (actor.state > 2) {
						if (((delayQueue[i] & actorMask) != 0L)
								|| ((actor.flags & 0x100) != 0)) {
							if (actor.sound != -1) {
								removeSlotIfMatch(actor.layer, 1, actor.sound);
								actors[slot].sound = -1;
							}
						} else {
							skip = 1;
						}
					} else if (actor.state <= 0 && actor.sound == -1) {
						actors[slot].sound = insertSlot(1, actors[slot].frame,
								actors[slot].layer);
					} else if (actor.state > 0 && actor.sound != -1) {
						removeSlotIfMatch(actor.layer, 1, actor.sound);
						actors[slot].sound = -1;
					}
				} else {
					skip = 1;
				}
				if (skip != 0) {
					if (actor.sound != -1) {
						removeSlotIfMatch(actor.layer, 1, actor.sound);
						actors[slot].sound = -1;
					}
					removeActor(slot);
				}
			}
		}
	}

	/**
	 * Measures the gap between the camera anchor and the rectangle's edges and grades it: 0 within
	 * 120x144 units, 1 within the kind's width and height (properties 3 and 4), 2 within those
	 * plus 60 and 72, otherwise 3. Example: bounds [100,100,140,160] give the centre (120,130).
	 * With the anchor at (300,130) the gaps are dx=180-20=160 and dy=0-30=-30. With width 200 and
	 * height 100, the result is 1.
	 */
	private static int classifyRegion(final short[] bounds, final int kind) {
		final int halfWidth = bounds[2] - bounds[0] >> 1;
		final int halfHeight = bounds[3] - bounds[1] >> 1;
		final int centerX = bounds[0] + halfWidth;
		final int centerY = bounds[1] + halfHeight;
		final int anchorX = getCameraX(-1);
		final int anchorY = getCameraY(-1);
		int dx = anchorX - centerX;
		int dy = anchorY - centerY;
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		final int width = Actor.property(kind, 3);
		int height = Actor.property(kind, 4);
		height = 16 * height / 16;
		final int limitW = width + 60;
		final int limitH = height + 72;

		// Subtracting the half sizes turns the centre distance into an edge gap. The gap is
		// negative when the anchor lies inside the rectangle, and a negative gap passes every
		// test.
		dx -= halfWidth;
		dy -= halfHeight;
		if (dx < limitW && dy < limitH) {
			if (dx < 120 && dy < 144) {
				return 0;
			}
			if (dx < width && dy < height) {
				return 1;
			}
			return 2;
		}
		return 3;
	}

	/**
	 * Searches only live actors, matching on animId. With create set the id must be present in
	 * codeTableB, because the index from indexOfId is used directly to spawn.
	 */
	public static final Actor findActor(final int id, final boolean create) {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null && actors[i].animId == id) {
				return actors[i];
			}
		}
		if (create) {
			final int index;
			return spawnPathActor(index = indexOfId(id), mapTiles[index]);
		}
		return null;
	}

	/**
	 * The argument is an object index, not an actor slot.
	 */
	public static final Actor getActor(final int slot) {
		final byte index;
		if ((index = actorSlotIndex[slot]) != -1) {
			return actors[index];
		}
		return null;
	}

	public static final Guard findHero(final int id, final boolean create) {
		Actor actor;
		if ((actor = findActor(id, create)) != null && !actor.plain) {
			return (Guard) actor;
		}
		return null;
	}

	/**
	 * Takes the upper 24 bits from bits and the low byte from the object's stored flags.
	 */
	static final int combineFlags(final int id, final int bits) {
		final int index = indexOfId(id);
		final int masked;
		final int combined;
		return combined = (masked = bits & 0xFFFFFF00) | objectFlags[index];
	}

	/**
	 * An actor that is passed in gives its object index through layer; otherwise the id is
	 * resolved. The actor gets every bit, but objectFlags keeps only the low 8 bits.
	 */
	static final void setFlags(final Actor actor, final int id, final int bits) {
		int index;
		Actor resolved = actor;
		if (resolved != null) {
			index = actor.layer;
		} else {
			resolved = findActor(id, false);
			index = indexOfId(id);
		}
		if (resolved != null) {
			resolved.flags |= bits;
		}
		objectFlags[index] |= bits & 0xFF;
	}

	static final void clearFlags(final Actor actor, final int id,
			final int bits) {
		int index;
		Actor resolved = actor;
		if (resolved != null) {
			index = actor.layer;
		} else {
			resolved = findActor(id, false);
			index = indexOfId(id);
		}
		if (resolved != null) {
			resolved.flags &= ~bits;
		}
		objectFlags[index] &= ~(bits & 0xFF);
	}

	private static Actor spawnActor(final int arg, final int codeIndex,
			final int layer, final boolean guard) {
		return createActor(codeTableA, codeIndex, arg, layer, guard);
	}

	/**
	 * Reuses the pooled object at actors[actorCount], replacing it when its plain-ness does not
	 * match the requested kind. It links the slot and the object index both ways and registers
	 * guards in the first free activeIds entry. The entry is skipped when all four are used. Links
	 * stored earlier are restored through detachActor.
	 */
	private static Actor createActor(final short[] codes, final int codeIndex,
			final int arg, final int layer, final boolean guard) {
		if (guard) {
			actors[actorCount] = new Guard();
		}
		if (actors[actorCount].plain && guard) {
			actors[actorCount] = new Guard();
		} else if (!actors[actorCount].plain && !guard) {
			actors[actorCount] = new Actor();
		}
		actors[actorCount].init(codes, codeIndex, arg);
		actors[actorCount].setup();
		actors[actorCount].layer = layer;
		actorSlotIndex[layer] = (byte) actorCount;
		if (guard) {
			for (int i = 0; i < 4; i++) {
				if (activeIds[i] == -1) {
					activeIds[i] = actors[actorCount].layer;
					activeCount++;
					break;
				}
			}
		}
		actorCount++;
		actors[actorCount - 1].mode = 0;
		actors[actorCount - 1].update();
		detachActor(actors[actorCount - 1]);
		return actors[actorCount - 1];
	}

	/**
	 * attachActor stores the actor's links into animTimes before the actor is reset, so that a
	 * later spawn of the same object can restore them. The last live actor then moves into the
	 * freed slot, keeping slots 0 to actorCount-1 packed. The removed object stays in the array
	 * past actorCount for reuse.
	 */
	private static void removeActor(final int slot) {
		actors[slot].checkSurge();
		final int layer = actors[slot].layer;
		int unused = 0;
		attachActor(actors[slot]);
		actorSlotIndex[actors[slot].layer] = -1;
		if (!actors[slot].plain) {
			for (int i = 0; i < 4; i++) {
				if (activeIds[i] == layer) {
					activeIds[i] = -1;
					activeCount--;
					break;
				}
			}
		}
		actors[slot].mode = 1;
		actors[slot].update();
		actors[slot].reset();
		if (slot != actorCount - 1) {
			final Actor temp = actors[actorCount - 1];
			actors[actorCount - 1] = actors[slot];
			actors[slot] = temp;
			actorSlotIndex[temp.layer] = (byte) slot;
		}
		actorCount--;
	}

	/**
	 * Linear search that returns the first object whose id matches, or -1.
	 */
	private static int indexOfId(final int id) {
		int index = -1;
		int unused = 0;
		for (int i = 0; i < codeTableB.length; i++) {
			if (codeTableB[i] == id) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * The pool of 48 is allocated once; later calls only reset the count.
	 */
	private static void initActors() {
		if (actors == null) {
			actors = new Actor[48];
			for (int i = 0; i < actors.length; i++) {
				actors[i] = new Actor();
			}
		}
		actorCount = 0;
	}

	/**
	 * Removes every actor except the one in slot 0.
	 */
	private static void clearScene() {
		while (actorCount > 1) {
			removeActor(actorCount - 1);
		}
		pruneSlots();
	}

	private static void removeAllActors() {
		while (actorCount > 0) {
			removeActor(actorCount - 1);
		}
	}

	/**
	 * Each record is one length byte (the word count, including the code), then a little-endian
	 * 16-bit code and length-1 further words. The first pass only sizes the tables. Codes 1000 and
	 * 1001 are counted at indexes 0 and 1 and stored in Actor's pool and table, not as objects.
	 */
	private static void loadScript() {
		int actorTotal = 0;
		int wordTotal = 0;
		final int[] codeCounts = new int[56];
		int entryTotal = 0;
		int pos = 0;
		byte len;
		while (pos < scriptBytes.length) {
			len = scriptBytes[pos++];
			short code;
			++codeCounts[(code = (short) ((scriptBytes[pos++] & 0xFF) + (scriptBytes[pos++] << 8)))
					- ((code == 1001 || code == 1000) ? 1000 : 0)];
			if (code != 1001 && code != 1000) {
				actorTotal++;
				wordTotal += len;
				entryTotal += entrySize(code);
			}
			// Skips the remaining words: (len-1)<<1 bytes. For example, len 3 skips 4 bytes.
			pos += len - 1 << 1;
		}
		objectFlags = new byte[actorTotal];
		// One entry more than the object count: the final entry is a sentinel, so an object's word
		// span is mapTiles[i+1]-mapTiles[i].
		mapTiles = new short[actorTotal + 1];
		codeTableA = new short[wordTotal];
		codeTableB = new short[actorTotal];
		actorSlotIndex = new byte[actorTotal];
		allocLists(actorTotal, entryTotal);
		Actor.initTable(codeCounts[1]);
		Actor.initPool(codeCounts[0]);
		for (pos = 0; pos < 4; pos++) {
			activeIds[pos] = -1;
		}
		activeCount = 0;
		pos = 0;
		int slotIndex = 0;
		int codeIndex = 0;
		while (pos < scriptBytes.length) {
			final byte entryLen = scriptBytes[pos++];
			short code;
			if ((code = (short) ((scriptBytes[pos++] & 0xFF) + (scriptBytes[pos++] << 8))) != 1001
					&& code != 1000) {
				assignListSlot(code, slotIndex);
				actorSlotIndex[slotIndex] = -1;
				mapTiles[slotIndex] = (short) codeIndex;
				codeTableA[codeIndex++] = (short) code;
				for (int k = 1; k < entryLen; k++) {
					codeTableA[codeIndex++] = (short) ((scriptBytes[pos++] & 0xFF) + (scriptBytes[pos++] << 8));
				}
				// The object's id is its second word, right after the code.
				codeTableB[slotIndex] = codeTableA[mapTiles[slotIndex] + 1];
				int slot1 = Actor.property(code, 5),
				value2;
				if ((value2 = Actor.property(code, 6)) < 0) {
					value2 = 0;
				}
				if (slot1 >= 0) {
					markResourceFlag(slot1, value2);
				}
				// The code-0 record's object index and word count are kept in counter and bonus.
				if (code == 0) {
					counter = slotIndex;
					bonus = entryLen;
				}
				slotIndex++;
			} else {
				if (code == 1001) {
					Actor.readTableEntry(scriptBytes, pos, entryLen);
				} else if (code == 1000) {
					Actor.readPoolEntry(scriptBytes, pos, entryLen);
				}
				pos += entryLen - 1 << 1;
			}
		}
		mapTiles[slotIndex] = (short) codeIndex;
	}

	/**
	 * Because rectToCellMask clamps in place, objectRects hold the rectangles already clamped to
	 * the map. The initial persistent flags come from the low byte of word 6.
	 */
	private static void buildObjectRects() {
		int count;
		objectRects = new short[count = mapTiles.length - 1][4];
		delayQueue = new long[count];
		Actor.fixTable();
		for (int i = 0; i < count; i++) {
			final short start = mapTiles[i];
			final int span = mapTiles[i + 1] - mapTiles[i];
			int unused1 = 0;
			int unused2 = 0;
			computeRect(objectRects[i], start, span);
			delayQueue[i] = rectToCellMask(objectRects[i]);
			objectFlags[i] = (byte) (codeTableA[start + 6] & 0xFF);
		}
	}

	/**
	 * Words 2 and 3 give the anchor point. Property 8 chooses the size: a width of -2 uses words 7
	 * and 8 with the anchor as the top-left corner. A width of -1 measures frame word 5 of the
	 * layer named by property 5. Otherwise the rectangle is bottom-centred. Example: w=40, h=60 at
	 * (100,200) gives [80,140,120,200]. Any other negative width leaves bounds unchanged.
	 */
	private static void computeRect(final short[] bounds, final int start,
			final int span) {
		final short code = codeTableA[start + 0];
		int left = codeTableA[start + 2];
		int top = codeTableA[start + 3];
		final int w = Actor.property(code, 8);
		final int h = Actor.property(code, 9);
		final int flags;
		if (((flags = Actor.property(code, 2)) & 0x1) != 0) {
			left = Actor.snapX(left);
		} else if ((flags & 4) != 0) {
			left = Actor.snapX(left + 24) - 24;
		}
		if ((flags & 0x2) != 0) {
			top = Actor.snapY(top - 48);
		}
		if (w < 0) {
			if (w == -2) {
				short size = codeTableA[start + 7];
				final short size2 = codeTableA[start + 8];
				bounds[0] = (short) left;
				bounds[1] = (short) top;
				bounds[2] = (short) (left + size);
				bounds[3] = (short) (top + size2);
				return;
			}
			if (w == -1) {
				final int argIndex = Actor.property(code, 5);
				final short size = codeTableA[start + 5];
				final FrameTable layer = getLayer(argIndex);
				measureFrame(layer, size);
				final int boundsW = boundsBuffer[2];
				final int boundsH = boundsBuffer[3];
				bounds[0] = (short) (left - (boundsW >> 1));
				bounds[1] = (short) (top - boundsH);
				bounds[2] = (short) (left + (boundsW >> 1));
				bounds[3] = (short) top;
				return;
			}
		} else {
			bounds[0] = (short) (left - (w >> 1));
			bounds[1] = (short) (top - h);
			bounds[2] = (short) (left + (w >> 1));
			bounds[3] = (short) top;
		}
	}

	/**
	 * Flag 0x8 hides the object unless allowHidden is set, and flag 0x10 limits it to difficulty2
	 * == 1.
	 */
	private static boolean isAccessible(final int flags, final int code) {
		if (!(allowHidden || (flags & 0x8) == 0)
				|| (flags & 0x10) != 0 && difficulty2 != 1) {
			return false;
		}
		return true;
	}

	final static void setTileSize(final int w, final int h) {
		cellWidth = w;
		cellHeight = h;
	}

	// Clamps the rectangle to the map and returns one bit per grid cell it covers.
	static final long rectToCellMask(final short[] bounds) {
		// Clamping writes back into the caller's array.
		if (bounds[0] < 0) {
			bounds[0] = 0;
		}
		if (bounds[1] < 0) {
			bounds[1] = 0;
		}
		if (bounds[2] > mapWidth) {
			bounds[2] = (short) mapWidth;
		}
		if (bounds[3] > mapHeight) {
			bounds[3] = (short) mapHeight;
		}
		long mask = 0;
		// Example: with mapWidth 1440, lastCol is 1439/480=2, so a row has 3 bits. Bounds
		// [500,100,1000,500] cover columns 1 and 2 in rows 0 and 1. Those are bits 1, 2, 4 and 5,
		// giving a mask of 54.
		final int lastCol = (mapWidth - 1) / cellWidth,
				base = 0,
				rightCol = base + bounds[2] / cellWidth,
				leftCol = base + bounds[0] / cellWidth;
		int topRow = bounds[1] / cellHeight;
		final int bottomRow = bounds[3] / cellHeight,
		rowWidth = lastCol + 1;
		// The mask has 64 bits, so cells are told apart only while the grid has at most 64 cells.
		long rowBit = 1L << topRow * rowWidth;
		for (; topRow <= bottomRow; topRow++) {
			for (int col = leftCol; col <= rightCol; col++) {
				mask |= rowBit << col;
			}
			rowBit <<= rowWidth;
		}
		return mask;
	}

	/**
	 * Property 1 must be 0, 1 or 2; it selects 0, 3 or 4 entries in animTimes.
	 */
	private static int entrySize(final int code) {
		final int kind = Actor.property(code, 1);
		return actionKinds[kind];
	}

	private static void allocLists(final int count, final int size) {
		animFrames = new short[count];
		animTimes = new short[size];
		listPos = 0;
	}

	private static void freeLists() {
		animFrames = null;
		animTimes = null;
		listPos = 0;
	}

	/**
	 * Objects with a size of 0 get -1 and no storage. Otherwise the first entry is set to -1,
	 * meaning nothing is stored yet, which detachActor checks before restoring.
	 */
	private static void assignListSlot(final int code, final int index) {
		final int start = listPos;
		int size;
		if ((size = entrySize(code)) == 0) {
			animFrames[index] = -1;
		} else {
			animFrames[index] = (short) start;
			animTimes[start] = -1;
		}
		listPos += size;
	}

	private static void attachActor(final Actor actor) {
		final int layer = actor.layer;
		short slot;
		if ((slot = animFrames[layer]) != -1) {
			actor.storeLinks(animTimes, slot);
		}
	}

	private static void detachActor(final Actor actor) {
		final int layer = actor.layer;
		short slot;
		if ((slot = animFrames[layer]) != -1 && animTimes[slot] != -1) {
			actor.restoreLinks(animTimes, slot);
		}
	}

	private static void clearSnapshot() {
		savedLinks = null;
		modeIndex = 0;
	}

	/**
	 * Reuses its buffers between calls and reallocates packedData only when the object count
	 * changes. Only the first five counters are saved.
	 */
	private static void saveState() {
		modeIndex++;
		// Stores every live actor's links into animTimes first, so that the copy below includes
		// them.
		detachAllActors();
		final int length = objectFlags.length;
		if (packedData == null || length != packedData.length) {
			packedData = new byte[length];
		}
		System.arraycopy(objectFlags, 0, packedData, 0, length);
		final int timesLength = animTimes.length;
		if (savedLinks == null) {
			savedLinks = new short[timesLength];
		}
		System.arraycopy(animTimes, 0, savedLinks, 0, timesLength);
		if (savedPlayerState == null) {
			savedPlayerState = new short[8];
		}
		player2.saveState(savedPlayerState);
		if (savedRect == null) {
			savedRect = new short[6];
		}
		saveCameraState(savedRect);
		if (menuValues == null) {
			menuValues = new int[5];
		}
		System.arraycopy(counters, 0, menuValues, 0, 5);
	}

	private static void restoreState() {
		if (packedData == null) {
			return;
		}
		// resetGame runs before the copies, so the saved values overwrite whatever it set. Each
		// restore increments counters[7].
		resetGame(true);
		final int length = objectFlags.length;
		System.arraycopy(packedData, 0, objectFlags, 0, length);
		final int timesLength = animTimes.length;
		System.arraycopy(savedLinks, 0, animTimes, 0, timesLength);
		player2.flags &= ~0x8;
		player2.loadState(savedPlayerState);
		loadCameraState(savedRect, 0);
		System.arraycopy(menuValues, 0, counters, 0, 5);
		counters[7]++;
	}

	private static void restartFromSnapshot() {
		clearScene();
		restoreState();
		// Sets bits 0x2 and 0x4 on player2 and in its object's stored flags.
		setFlags(player2, -1, 6);
	}

	private static void detachAllActors() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null) {
				attachActor(actors[i]);
			}
		}
	}

	/**
	 * The thread runs run() once; run() then keeps the loop alive by re-queuing itself on the
	 * display thread. fireHeld starts true, so no frames advance until showNotify or showGame
	 * clears it.
	 */
	World() {
		instance = this;
		fireHeld = true;
		initTiming();
		this.setFullScreenMode(true);
		setState2(1);
		new Thread(this).start();
		startGame();
	}

	public final void resume2() {
		hasKeyState = true;
		showGame();
	}

	/**
	 * fireHeld works as the paused flag; pausing sends event 4 to the current screen, and only
	 * once while already running.
	 */
	public final void pause() {
		if (!fireHeld) {
			fireHeld = true;
			queueSongChange();
			dispatchEvent(currentScreen, 4);
		}
	}

	public final void stop() {
		saveRecordStore();
		stopPlayer(-1);
		hasKeyState = false;
	}

	protected final void hideNotify() {
		if (!GameCanvas.isNotRunning()) {
			return;
		}
		if (instance != null && !fireHeld) {
			fireHeld = true;
			queueSongChange();
			dispatchEvent(currentScreen, 4);
		}
		fireHeld = true;
	}

	/**
	 * Resuming sends event 5, forces a redraw and starts a 19-tick countdown, after which tick
	 * plays the pending sound.
	 */
	protected final void showNotify() {
		if (GameCanvas.showCanvas()) {
			return;
		}
		if (fireHeld) {
			flags |= 0x20;
			needsRedraw = true;
			dispatchEvent(currentScreen, 5);
			introTicks = 19;
			fireHeld = false;
		}
		clearInput();
	}

	private void showGame() {
		if (fireHeld) {
			fireHeld = false;
			Display.getDisplay(midlet).setCurrent(this);
			flags |= 0x20;
			needsRedraw = true;
			dispatchEvent(currentScreen, 5);
			introTicks = 19;
		}
		clearInput();
	}

	public final void initTiming() {
		hasKeyState = true;
		startTime = System.currentTimeMillis();
		frameTotal = 0L;
	}

	/**
	 * Time is split into 76 ms buckets, and a step runs only when a new bucket has begun. Example:
	 * with startTime 1000, now 1050 gives 13-13=0 and waits, while now 1070 gives 14-13=1 and
	 * steps. A clock that goes backward also steps. Screen 10 runs two steps per frame. Once
	 * stop() clears hasKeyState, the next call ends the app.
	 */
	public final void run() {
		if (hasKeyState) {
			long now;
			final long elapsed = (now = System.currentTimeMillis()) / 76L
					- startTime / 76L;
			if (now >= startTime && elapsed <= 0L) {
				Display.getDisplay(midlet).callSerially(this);
			} else {
				startTime = now;
				if (!fireHeld) {
					screenGraphics = null;
					long steps;
					if (currentScreen != 10) {
						steps = 1;
					} else {
						steps = 2;
					}
					for (int step = 0; step < steps; step++) {
						frameTotal += 1;
						tick();
						updateInputFrame();
					}
					this.repaint();
				}
				Thread.yield();
				Display.getDisplay(midlet).callSerially(this);
			}
			Thread.yield();
			if (exitRequested) {
				midlet.destroyApp(true);
				return;
			}
		} else {
			midlet.destroyApp(true);
		}
	}

	private void tick() {
		if (introTicks > 0 && --introTicks == 0) {
			playPendingSound();
		}
		dispatchEvent(currentScreen, 0);
		screenTimer++;
	}

	private static void applyLevelStats() {
		// Stat 2 is set before stat 1 so that stat 1 is clamped against the new value written into
		// defaultStats[3].
		final int levelValue = sumRowValues(currentLevel, difficulty2);
		setStat(2, levelValue);
		setStat(1, levelValue);
		setStat(0, 1);
		setStat(6, 0);
		setStat(5, 0);
		setStat(7, 0);
	}

	/**
	 * When stat 1 changes to a nonzero value and bit 0x10 is clear, highlightIndex records the
	 * change. Example: going from 3 down to 2 sets highlightIndex to 3 with blinkTimer 16, while
	 * going up to 4 sets it to 4 with blinkTimer 18. Setting stat 2 always sets bit 0x10, which
	 * suppresses this.
	 */
	final static void setStat(final int stat, final int value) {
		final int index;
		int clamped;
		clamped = clampIndex(value, defaultStats[(index = stat << 1)],
				defaultStats[index + 1]);
		if (stat == 2) {
			final short[] arr = defaultStats;
			arr[3] = (short) clamped;
			highlightIndex |= 0x10;
			blinkTimer = 16;
		}
		// Writing an unchanged value neither marks the stat dirty nor alters the highlight.
		if (clamped != registers[stat]) {
			if (stat == 1) {
				if (clamped == 0) {
					highlightIndex = 0;
				} else if ((highlightIndex & 0x10) == 0) {
					if (clamped < registers[stat]) {
						highlightIndex = clamped + 1;
						blinkTimer = 16;
					} else {
						highlightIndex = clamped;
						blinkTimer = 18;
					}
				}
			}
			dirtyMask |= 1 << stat;
			registers[stat] = clamped;
		}
	}

	final static int getStat(final int stat) {
		return registers[stat];
	}

	/**
	 * Only reads the bit; nothing here clears dirtyMask.
	 */
	final static boolean isStatDirty(final int bit) {
		if ((dirtyMask & 1 << bit) != 0) {
			return true;
		}
		return false;
	}

	
}
