/**
 * A live map object: the base of Guard (the fighters) and, as a plain Actor, every other object of
 * a level (gates, switches, spikes, loose floors, choppers, blocks, pickups, the level exit).
 * World spawns one per object record into its pool of 48, calls init, setup and then update while
 * flag 2 is set, draws it through drawSprite while flag 4 is set, and removes it with checkSurge,
 * a last update in stage 1 and reset.
 *
 * Positions are whole pixels in x and y, kept in 8.8 fixed point in motion[0] and motion[1]; x is
 * the centre and y the feet. Tiles are 16 pixels, rooms 30 by 18 tiles from y 16, and each room
 * holds three floors of 96 pixels whose walking line is the top of the floor tile row. The tile
 * kinds come from World.getTileKind: floor-bearing kinds are 0xf1d, walls that stop a move to the
 * right 0x580 and to the left 0xa40. Odd tile ids other than 255 link a tile to an object through
 * the level's table (records 1001); records 1000 fill a pool of tile-change sets for scripts.
 */
class Actor {
	// Actor types (property 7); 0, 3 and 4 are the fighters run by Guard.
	private static final int TYPE_GATE = 5;
	private static final int TYPE_SWITCH = 6;
	private static final int TYPE_SPIKES = 7;
	private static final int TYPE_LOOSE_FLOOR = 8;
	private static final int TYPE_PICKUP = 9;
	private static final int TYPE_EXIT = 10;
	private static final int TYPE_CHOPPER = 12;
	private static final int TYPE_BLOCK = 16;

	// Events of plain objects: a landing in their row, a bump from below, a script touch.
	private static final int EVENT_LAND = 1;
	private static final int EVENT_BUMP = 2;
	private static final int EVENT_TOUCH = 4;

	// Pixels a gate or exit rises until it is fully open.
	private static final int GATE_OPEN = 80;

	/**
	 * The object-kind table, one row per object code 0 to 55; property(code, n) reads column n:
	 * 0 ring priority, 1 saved link words (0 none, 1 three, 2 four), 2 placement snap (1 tile
	 * column, 4 tile centre, 2 floor line), 3 and 4 the distance at which World keeps the object,
	 * 5 sprite sheet reference for World.getLayer, 6 palette (-1 keeps the sheet's), 7 actor type,
	 * 8 and 9 width and height (-2 takes words 7 and 8 of the record), 10 initial upper flag bits
	 * (0x1000000 a solid body, 0x800 spawn only outside the view).
	 */
	private static final int[][] kinds = {
			// 0    1  2    3    4         5   6   7   8   9         10
			{ 10, 0, 0, 240, 288, 0x120000,  0,  0, 16, 72, 0x1000000 }, // 0 player
			{ 10, 2, 0, 240, 288,        5,  0,  3, 16, 72, 0x1000000 }, // 1 guard
			{ 10, 1, 0, 240, 288, 0x120000, -1,  4, 16, 72, 0x1000000 }, // 2 fighter with the player's frames
			{ 12, 0, 0, 240, 288,        6, -1,  5, 16, 80,         0 }, // 3 gate
			{  6, 0, 0, 240, 288,        6, -1,  6, 32,  8,         0 }, // 4 switch
			{  9, 0, 0, 240, 288,        6, -1,  7, 32, 16,         0 }, // 5 spikes
			{  6, 0, 0, 240, 288,        6, -1,  8, 32, 16,         0 }, // 6 loose floor
			{ 12, 0, 0, 240, 288,        6, -1, 12, 16, 80,         0 }, // 7 chopper
			{ 12, 0, 0, 240, 288,        6, -1, 16, 32, 96,         0 }, // 8 block
			{  4, 0, 0, 240, 288,        6, -1,  1, 16, 32,         0 }, // 9 decoration
			{  6, 1, 0, 240, 288,        6, -1,  9, 16, 16,         0 }, // 10 healing potion
			{  6, 1, 0, 240, 288,        6, -1,  9, 16, 16,         0 }, // 11 life potion
			{  6, 1, 0, 240, 288,        6, -1,  9, 16, 16,         0 }, // 12 poison
			{  6, 1, 0, 240, 288,        6, -1,  9, 16, 16,         0 }, // 13 float potion
			{  6, 1, 0, 240, 288,        6, -1,  9, 16, 16,         0 }, // 14 potion to carry
			{  4, 0, 0, 240, 288,       18, -1,  1, 16, 72,         0 }, // 15 figure of the cut-scenes
			null, null, null, null, null, null, // 16 to 21
			{ 10, 2, 0, 240, 288,        5,  0,  3, 16, 72, 0x1000000 }, // 22 guard sharing the player's health
			null, null, null, null, null, null, null, null, null, null, // 23 to 32
			{ 10, 2, 0, 240, 288,        5,  0,  3, 16, 72, 0x1000000 }, // 33 boss
			{  6, 0, 0, 240, 288,        6, -1, 10, 48, 96,         0 }, // 34 level exit
			null, // 35
			{  6, 1, 0, 240, 288,        6, -1,  9, 32,  8,         0 }, // 36 sword
			null, null, null, null, null, null, null, null, null, null, null, // 37 to 47
			{  6, 1, 0, 240, 288,        6, -1,  9, 16, 16,         0 }, // 48 treasure
			null, null, null, null, null, null, null, // 49 to 55
	};

	private static final int[] INERT = { 0, 0, 0, 240, 288, -1, -1, 1, 0, 0, 0 };

	// Linked tiles (records 1001): odd tile id 2 * entry + 1 names an entry.
	private static short[] tableObjects;
	private static byte[] tableKinds;
	private static int[] tableFlags;
	private static int tableCount;
	// Current kind of each linked tile, set up from tableKinds by fixTable.
	private static byte[] tileKinds;

	// Tile-change sets (records 1000): id, then column, row and tile triples.
	private static short[][] pool;
	private static int poolCount;

	static Actor pickupTarget;
	/**
	 * Bits of the last move: 1 landed on a floor, 4 stopped sideways, 0x10 stopped by an actor.
	 */
	static int lastCollision;
	/**
	 * Push out of a solid actor, found by beginMove and used instead of the frame motion.
	 */
	static int pushX;
	static int pushY;
	static int poolSlot = -1;
	static short[] tempRect = new short[4];
	/**
	 * The view limits set by setArea, used by the camera while the focus has flag 0x8000000.
	 */
	static short[] lockedBounds;

	int x;
	int y;
	int flags;
	/**
	 * Object code of the record.
	 */
	int kind;
	/**
	 * Object index, set by World.
	 */
	int objectIndex;
	/**
	 * Ring slot in World's draw ring, or -1.
	 */
	int ringSlot = -1;
	/**
	 * Distance class from World.classifyRegion.
	 */
	int distanceClass;
	/**
	 * Ring priority (property 0).
	 */
	int ringPriority;
	/**
	 * Object id, word 1 of the record.
	 */
	int animId;
	int actorType;
	/**
	 * 0 until the first update sets the object up, 1 for its last update before removal, 4 once set
	 * up; other values are the type's own (5 exit taken, 14 to 16 loose floor shaking, falling,
	 * gone).
	 */
	int stage;
	int timer;
	/**
	 * Ticks before the actor is drawn and, for plain actors, updated again.
	 */
	int delay;
	int childCount;
	/**
	 * 0x1 stop at solid actors, 0x2 land on floors, 0x4 stop at walls, 0x10 solid to others, 0x20
	 * airborne, 0x40 no push pending, 0x100 stop at floor edges, 0x200 moves with physics.
	 */
	int moveFlags;
	boolean plain;
	boolean skipLookup;
	boolean activated;
	/**
	 * x and y in 8.8 fixed point, then the x and y speed.
	 */
	int[] motion = new int[4];
	/**
	 * Body box: left, top, right, bottom.
	 */
	short[] bounds = new short[4];
	/**
	 * Drawn frame's box, left, top, right, bottom; null until a frame has been measured.
	 */
	short[] clipBounds;
	/**
	 * The actor touched in the last move.
	 */
	Actor owner;
	AnimatedSprite sprite = new AnimatedSprite();
	/**
	 * sprites[0] is sprite; the others come from World's unit pool (sprites[1] is the marker).
	 */
	AnimatedSprite[] sprites = new AnimatedSprite[4];

	private short[] record;
	private int recordStart;
	private int recordLength;
	private int events;
	private int pendingEvents;
	private int frameOffsetX;
	private int frameOffsetY;
	private boolean mirrored;
	/**
	 * Per type: gate opening, switch depth, spike height, loose floor shake.
	 */
	private int value;
	private boolean pushed;

	Actor() {
		plain = !(this instanceof Guard);
		sprites[0] = sprite;
		childCount = 1;
	}

	/**
	 * Codes without a row are inert, unseen objects: no sheet, type 1, no size.
	 */
	static final int property(final int code, final int n) {
		final int[] row = kinds[code];
		return (row == null) ? INERT[n] : row[n];
	}

	static final boolean isFighterType(final int type) {
		return (type == 0 || type == 3 || type == 4);
	}

	static final void setRect(final short[] rect, final int left, final int top, final int right, final int bottom) {
		rect[0] = (short) left;
		rect[1] = (short) top;
		rect[2] = (short) right;
		rect[3] = (short) bottom;
	}

	static final int snapX(final int px) {
		return px / 16 * 16;
	}

	/**
	 * The walking line of the floor whose 96-pixel band holds py.
	 */
	static final int snapY(final int py) {
		return snapToFloor(py) - 16;
	}

	/**
	 * The bottom of the 96-pixel floor band holding py: walking line plus 16. Bands start at y 16.
	 */
	static final int snapToFloor(final int py) {
		return (py - 16) / 96 * 96 + 112;
	}

	static final int packTile(final int column, final int row) {
		return (row << 16) | (column & 0xffff);
	}

	static final int tileColumn(final int tile) {
		return tile & 0xffff;
	}

	static final int tileRow(final int tile) {
		return tile >> 16;
	}

	/**
	 * Field n of a linked tile id: 0 its current kind, 1 its object index, 2 its map kind, 3 its
	 * flags.
	 */
	static final int unpackField(final int tile, final int n) {
		final int entry = tile >> 1;
		switch (n) {
			case 0:
				return tileKinds[entry];
			case 1:
				return tableObjects[entry];
			case 2:
				return tableKinds[entry];
			default:
				return tableFlags[entry];
		}
	}

	/**
	 * Flags of a linked tile (0x2000000 starts and 0x4000000 ends a spike run); 0 for other tiles.
	 */
	static final int tileFlags(final int column, final int row) {
		final int tile = World.tileData(column, row);
		if (tile > 0 && (tile & 1) != 0 && tile != 255 && (tile >> 1) < tableCount) {
			return unpackField(tile, 3);
		}
		return 0;
	}

	/**
	 * An edge with a wall right below it is held flat (Grab); other edges are hung from and swung
	 * on.
	 */
	static final boolean isGrabTile(final int tile) {
		return ((1 << World.tileType(tileColumn(tile), tileRow(tile) + 1)) & 0xfc0) != 0;
	}

	/**
	 * The walking line of the first floor tile at or below py within rows rows, or the line rows
	 * below when there is none.
	 */
	static final int groundBelow(final int px, final int py, final int rows) {
		final int column = px / 16;
		int row = py / 16;
		for (final int last = row + rows; row < last; row++) {
			if (((1 << World.tileType(column, row)) & 0xf1d) != 0) {
				return row * 16;
			}
		}
		return row * 16;
	}

	/**
	 * Left edge of the first tile at or left of px with a tile flag in mask, or of column 0.
	 */
	static final int scanTileX(final int px, final int py, final int mask) {
		int column = px / 16;
		final int row = py / 16;
		while (column > 0 && (tileFlags(column, row) & mask) == 0) {
			column--;
		}
		return column * 16;
	}

	/**
	 * Effect 1 is a landing in the tile's row, 2 a bump from below.
	 */
	static final void triggerActor(final int tile, final int effect) {
		final Actor actor;
		if ((actor = World.getActor(unpackField(tile, 1))) != null) {
			actor.raiseEvent(effect);
		}
	}

	/**
	 * Until fixTable runs, linked tiles read as kind 0.
	 */
	static final void initTable(final int count) {
		tableObjects = new short[count];
		tableKinds = new byte[count];
		tableFlags = new int[count];
		tileKinds = new byte[count];
		tableCount = 0;
	}

	/**
	 * Words: object index, map kind, then optionally the low and high halves of the tile flags.
	 */
	static final void readTableEntry(final byte[] data, final int pos, final byte length) {
		final int entry = tableCount++;
		tableObjects[entry] = (short) readWord(data, pos);
		tableKinds[entry] = (byte) readWord(data, pos + 2);
		int bits = 0;
		if (length > 3) {
			bits = readWord(data, pos + 4) & 0xffff;
		}
		if (length > 4) {
			bits |= readWord(data, pos + 6) << 16;
		}
		tableFlags[entry] = bits;
	}

	/**
	 * Starts every linked tile at its map kind, once all entries are read.
	 */
	static final void fixTable() {
		System.arraycopy(tableKinds, 0, tileKinds, 0, tableCount);
	}

	/**
	 * Drops the current kinds of the linked tiles.
	 */
	static final void resetTiles() {
		tileKinds = null;
	}

	static final void clearTable() {
		tableObjects = null;
		tableKinds = null;
		tableFlags = null;
		tableCount = 0;
	}

	static final void initPool(final int count) {
		pool = new short[count][];
		poolCount = 0;
		poolSlot = -1;
	}

	static final void readPoolEntry(final byte[] data, final int pos, final byte length) {
		final short[] entry = new short[length - 1];
		for (int i = 0; i < entry.length; i++) {
			entry[i] = (short) readWord(data, pos + i * 2);
		}
		pool[poolCount++] = entry;
	}

	static final void clearPool() {
		pool = null;
		poolCount = 0;
		poolSlot = -1;
	}

	static final int findPoolIndex(final int id) {
		for (int i = 0; i < poolCount; i++) {
			if (pool[i][0] == id) {
				return i;
			}
		}
		return -1;
	}

	static final void loadPoolEntry(final int index) {
		poolSlot = index;
	}

	/**
	 * Writes the set's tiles into the collision layer; -1 (no set found) writes nothing.
	 */
	static final void applyPoolEntry(final int slot) {
		if (slot < 0) {
			return;
		}
		final short[] entry = pool[slot];
		for (int i = 1; i + 2 < entry.length; i += 3) {
			World.setTile(entry[i], entry[i + 1], entry[i + 2] & 0xffff);
		}
	}

	private static int readWord(final byte[] data, final int pos) {
		return (data[pos] & 0xff) | data[pos + 1] << 8;
	}

	// Script hooks by object id; only live actors are reached, except that kill and push also set
	// the object's stored flags.

	static final void stunActor(final int id) {
		final Actor actor;
		if ((actor = World.findActor(id, false)) != null) {
			actor.activated = false;
			if (!actor.plain) {
				actor.raiseEvent(131072);
			}
		}
	}

	static final void killActor(final int id) {
		final Actor actor = World.findActor(id, false);
		if (actor != null && !actor.plain) {
			final Guard guard = (Guard) actor;
			if (!guard.isDead()) {
				guard.takeDamage(guard.getHealth(), 0);
			}
			return;
		}
		World.sendEvent(actor, id, 0x20);
	}

	static final void touchActor(final int id) {
		final Actor actor;
		if ((actor = World.findActor(id, false)) != null && actor.plain) {
			actor.raiseEvent(EVENT_TOUCH);
		}
	}

	/**
	 * Switches the object on (flag 1) for ticks ticks; a gate then stays open that long.
	 */
	static final void pushActor(final int id, final int ticks) {
		final Actor actor = World.findActor(id, false);
		if (actor != null && actor.plain) {
			actor.timer = ticks;
		}
		World.sendEvent(actor, id, 1);
	}

	static final void hitActor(final int id) {
		final Actor actor;
		if ((actor = World.findActor(id, false)) != null) {
			if (actor.plain) {
				actor.raiseEvent(EVENT_BUMP);
			} else {
				((Guard) actor).takeDamage(1, 0);
			}
		}
	}

	static final void wakeActor(final int id) {
		final Actor actor;
		if ((actor = World.findActor(id, false)) != null) {
			actor.activated = true;
		}
	}

	/**
	 * Reads the record: word 0 code, 1 id, 2 and 3 x and y, 5 sprite sequence, 7 on parameters.
	 */
	void init(final short[] codes, final int count, final int start) {
		record = codes;
		recordStart = start;
		recordLength = count;
		kind = codes[start];
		animId = codes[start + 1];
		actorType = property(kind, 7);
		ringPriority = property(kind, 0);
		flags = World.combineFlags(animId, property(kind, 10));
		skipLookup = plain;
		ringSlot = -1;
		distanceClass = 0;
		stage = 0;
		timer = 0;
		delay = 0;
		value = 0;
		moveFlags = 0;
		activated = false;
		pushed = false;
		owner = null;
		events = 0;
		pendingEvents = 0;
		frameOffsetX = 0;
		frameOffsetY = 0;
		int px = codes[start + 2];
		int py = codes[start + 3];
		final int snap = property(kind, 2);
		if ((snap & 1) != 0) {
			px = snapX(px);
		} else if ((snap & 4) != 0) {
			px = snapX(px + 24) - 24;
		}
		if ((snap & 2) != 0) {
			py = snapY(py - 48);
		}
		motion[2] = 0;
		motion[3] = 0;
		setPosition(px << 8, py << 8);
	}

	/**
	 * Attaches the kind's sheet and palette; plain actors start the record's sequence.
	 */
	void setup() {
		sprite.resetAnim();
		final int sheet;
		if ((sheet = property(kind, 5)) >= 0) {
			sprite.animData = World.getLayer(sheet);
		}
		if (plain) {
			sprite.setSequence(record[recordStart + 5]);
		}
		final int palette;
		if ((palette = property(kind, 6)) >= 0) {
			sprite.setPalette(palette);
		}
		setMirrored(false);
	}

	final short spawnParam(final int n) {
		if (7 + n < recordLength) {
			return record[recordStart + 7 + n];
		}
		return -1;
	}

	final int dataValue(final int n) {
		return property(kind, n);
	}

	final void raiseEvent(final int bits) {
		pendingEvents |= bits;
	}

	final boolean hasEvent(final int bits) {
		return ((events & bits) != 0);
	}

	final boolean consumeEvent(final int bits) {
		final boolean had = ((events & bits) != 0);
		events &= ~bits;
		return had;
	}

	/**
	 * Takes 8.8 fixed-point coordinates.
	 */
	final void setPosition(final int fixedX, final int fixedY) {
		motion[0] = fixedX;
		motion[1] = fixedY;
		x = fixedX >> 8;
		y = fixedY >> 8;
		refreshBounds();
	}

	final void moveBy(final int dx, final int dy) {
		setPosition(motion[0] + dx, motion[1] + dy);
	}

	void setFacing(final boolean left) {
		if (!plain) {
			((Guard) this).dir = left ? -1 : 1;
		}
		setMirrored(left);
	}

	final void setMirrored(final boolean mirror) {
		mirrored = mirror;
		if (mirror) {
			sprite.transform |= 1;
		} else {
			sprite.transform &= ~1;
		}
		refreshBounds();
	}

	final void setFrameOffset(final int offsetX, final int offsetY) {
		frameOffsetX = offsetX;
		frameOffsetY = offsetY;
		refreshBounds();
	}

	final void setArea(final int left, final int top, final int right, final int bottom) {
		if (lockedBounds == null) {
			lockedBounds = new short[4];
		}
		setRect(lockedBounds, left, top, right, bottom);
		flags |= 0x8000000;
	}

	final short[] currentBounds() {
		return bounds;
	}

	final boolean hasNoFloor() {
		return (((1 << World.tileType(x / 16, y / 16)) & 0xf1d) == 0);
	}

	final boolean hasPhysics() {
		return ((moveFlags & 0x200) != 0);
	}

	/**
	 * Finds the touched actor; a solid one that overlaps the body gives a push out of it.
	 */
	final void beginMove() {
		owner = null;
		moveFlags |= 0x40;
		for (int i = 0; i < World.actorCount; i++) {
			final Actor other = World.actors[i];
			if (other != this && ((other.moveFlags & 0x10) != 0 || other.actorType == TYPE_GATE)
					&& other.bounds[0] <= bounds[2] && other.bounds[2] >= bounds[0]
					&& other.bounds[1] < bounds[3] && other.bounds[3] > bounds[1]) {
				owner = other;
				if ((other.moveFlags & 0x10) != 0 && other.bounds[0] < bounds[2] && other.bounds[2] > bounds[0]) {
					pushX = ((x < other.x) ? other.bounds[0] - bounds[2] : other.bounds[2] - bounds[0]) << 8;
					pushY = 0;
					moveFlags &= ~0x40;
				}
				return;
			}
		}
	}

	/**
	 * Moves by 8.8 fixed-point steps. Sideways the front edge stops at walls (move flag 4), solid
	 * actors (1) and, on a floor, at its edge (0x100 without 0x20); downwards the feet stop on the
	 * first floor line crossed (2). Sets the matching lastCollision bits.
	 */
	final void move(final int dx, final int dy) {
		int newX = (motion[0] + dx) >> 8;
		final int stepX = newX - x;
		boolean clampedX = false;
		if (stepX != 0) {
			final int front = (stepX > 0) ? bounds[2] : bounds[0];
			int limit = front + stepX;
			if ((moveFlags & 4) != 0) {
				final int top = bounds[1] / 16;
				final int bottom = (bounds[3] - 1) / 16;
				if (stepX > 0) {
					for (int column = (front - 1) / 16 + 1; column <= (limit - 1) / 16; column++) {
						if (hasWall(column, top, bottom, 0x580)) {
							limit = column * 16;
							lastCollision |= 4;
							break;
						}
					}
				} else {
					for (int column = front / 16 - 1; column >= limit / 16; column--) {
						if (hasWall(column, top, bottom, 0xa40)) {
							limit = (column + 1) * 16;
							lastCollision |= 4;
							break;
						}
					}
				}
			}
			if ((moveFlags & 1) != 0) {
				for (int i = 0; i < World.actorCount; i++) {
					final Actor other = World.actors[i];
					if (other == this || (other.moveFlags & 0x10) == 0 || other.bounds[1] >= bounds[3]
							|| other.bounds[3] <= bounds[1]) {
						continue;
					}
					if ((stepX > 0 && other.bounds[0] >= front && other.bounds[0] < limit)
							|| (stepX < 0 && other.bounds[2] <= front && other.bounds[2] > limit)) {
						limit = (stepX > 0) ? other.bounds[0] : other.bounds[2];
						owner = other;
						lastCollision |= 0x14;
					}
				}
			}
			if ((moveFlags & 0x120) == 0x100) {
				final int row = y / 16;
				final int centerX = x + limit - front;
				if (((1 << World.tileType(x / 16, row)) & 0xf1d) != 0
						&& ((1 << World.tileType(centerX / 16, row)) & 0xf1d) == 0) {
					limit = front + ((stepX > 0) ? x / 16 * 16 + 15 : x / 16 * 16) - x;
					lastCollision |= 4;
				}
			}
			if (limit != front + stepX) {
				newX = x + limit - front;
				clampedX = true;
			}
		}
		int newY = (motion[1] + dy) >> 8;
		boolean clampedY = false;
		if (dy > 0 && (moveFlags & 2) != 0) {
			final int column = newX / 16;
			for (int row = (y + 15) / 16; row <= newY / 16; row++) {
				if (((1 << World.tileType(column, row)) & 0xf1d) != 0) {
					newY = row * 16;
					clampedY = true;
					lastCollision |= 1;
					break;
				}
			}
		}
		motion[0] = clampedX ? newX << 8 : motion[0] + dx;
		motion[1] = clampedY ? newY << 8 : motion[1] + dy;
		x = motion[0] >> 8;
		y = motion[1] >> 8;
		refreshBounds();
	}

	private static boolean hasWall(final int column, final int top, final int bottom, final int mask) {
		for (int row = top; row <= bottom; row++) {
			if (((1 << World.tileType(column, row)) & mask) != 0) {
				return true;
			}
		}
		return false;
	}

	final AnimatedSprite addSprite() {
		final AnimatedSprite child = World.acquireUnit();
		sprites[childCount++] = child;
		return child;
	}

	/**
	 * Type 1 packing: x, y, then 10 bits of animation and 6 of state.
	 */
	final void saveState(final short[] data, final int offset, final int px, final int py, final int anim,
			final int st) {
		data[offset + 0] = (short) px;
		data[offset + 1] = (short) py;
		data[offset + 2] = (short) ((anim & 0x3ff) | (st & 0x3f) << 10);
	}

	/**
	 * Type 2 packing: x, y, 8 bits of animation and 7 of state, then 8 bits of health and 7 of
	 * facing.
	 */
	final void saveState(final short[] data, final int offset, final int px, final int py, final int anim,
			final int st, final int health, final int face) {
		data[offset + 0] = (short) px;
		data[offset + 1] = (short) py;
		data[offset + 2] = (short) ((anim & 0xff) | (st & 0x7f) << 8);
		data[offset + 3] = (short) ((health & 0xff) | (face & 0x7f) << 8);
	}

	void save(final short[] data, final int offset) {
		saveState(data, offset, x, y, sprite.animId, stage);
	}

	void load(final short[] data, final int offset) {
		final short packed = data[offset + 2];
		setPosition(data[offset + 0] << 8, data[offset + 1] << 8);
		sprite.setSequence(packed & 0x3ff);
		stage = packed >> 10 & 0x3f;
	}

	final void storeLinks(final short[] links, final short slot) {
		save(links, slot);
	}

	final void restoreLinks(final short[] links, final short slot) {
		load(links, slot);
	}

	/**
	 * Hands over this tick's events and advances the animation.
	 */
	final void preUpdate() {
		events = pendingEvents;
		pendingEvents = 0;
		if (delay > 0) {
			delay--;
		}
		if (sprite.animData != null && sprite.animId >= 0) {
			sprite.update();
		}
	}

	final void postUpdate() {
		refreshBounds();
	}

	/**
	 * Measures the drawn frame and enters new child sprites into World's draw ring; the last
	 * update before removal (stage 1) frees them instead.
	 */
	final void finishUpdate() {
		while (stage == 1 && childCount > 1) {
			World.releaseUnit(sprites[--childCount].offsetX);
			sprites[childCount] = null;
		}
		measureFrame();
		for (int i = 1; i < childCount; i++) {
			final AnimatedSprite child = sprites[i];
			if (child.getOffsetY() == -1) {
				child.setOffsetY(World.insertSlot(2, child.wrapWidth, child.offsetX));
			}
		}
	}

	final void applyState() {
		refreshBounds();
		measureFrame();
	}

	/**
	 * Brings the boxes up to the position and drops contacts and events from before it.
	 */
	final void refresh() {
		refreshBounds();
		measureFrame();
		owner = null;
		events = 0;
		pendingEvents = 0;
	}

	private void refreshBounds() {
		final int width = property(kind, 8);
		if (width == -2) {
			setRect(bounds, x, y, x + record[recordStart + 7], y + record[recordStart + 8]);
		} else if (width >= 0) {
			final int centerX = x + (mirrored ? -frameOffsetX : frameOffsetX);
			final int bottom = y + frameOffsetY;
			final int top = bottom - property(kind, 9);
			setRect(bounds, centerX - (width >> 1), top, centerX + (width >> 1),
					(actorType == TYPE_GATE) ? Math.max(top, bottom - value) : bottom);
		}
	}

	private void measureFrame() {
		if (sprite.animData == null || sprite.animId < 0) {
			return;
		}
		World.computeFrameBounds(sprite.animData, sprite.animId, sprite.frameIndex);
		final int[] box = World.boundsBuffer;
		if (clipBounds == null) {
			clipBounds = new short[4];
		}
		if (mirrored) {
			setRect(clipBounds, x - box[0] - box[2], y + box[1], x - box[0], y + box[1] + box[3]);
		} else {
			setRect(clipBounds, x + box[0], y + box[1], x + box[0] + box[2], y + box[1] + box[3]);
		}
	}

	/**
	 * Plain actors run their type's behaviour; stage 1, the last update before removal, and a
	 * pending delay skip it.
	 */
	void update() {
		preUpdate();
		if (stage != 1 && delay <= 0) {
			switch (actorType) {
				case TYPE_GATE:
					updateGate();
					break;
				case TYPE_SWITCH:
					updateSwitch();
					break;
				case TYPE_SPIKES:
					updateSpikes();
					break;
				case TYPE_LOOSE_FLOOR:
					updateLooseFloor();
					break;
				case TYPE_PICKUP:
					updatePickup();
					break;
				case TYPE_EXIT:
					updateGate();
					updateExit();
					break;
				case TYPE_CHOPPER:
					updateChopper();
					break;
				case TYPE_BLOCK:
					// Solid while active or visible.
					moveFlags = ((flags & 6) != 0) ? 0x10 : 0;
					break;
				default:
					break;
			}
		}
		postUpdate();
		finishUpdate();
	}

	/**
	 * Flag 1 opens the gate (4 pixels a tick) and its absence closes it (2 a tick) unless a fighter
	 * holds it up. Once open, parameter 0 (or a pushActor time) counts down and then clears flag 1.
	 * Below 35 pixels the gate is solid.
	 */
	private void updateGate() {
		if (stage == 0) {
			value = ((flags & 1) != 0) ? GATE_OPEN : 0;
			stage = 4;
		}
		if (consumeEvent(EVENT_TOUCH)) {
			World.sendEvent(this, -1, 1);
		}
		if ((flags & 1) != 0) {
			if (value < GATE_OPEN) {
				value += 4;
				if (value >= GATE_OPEN) {
					value = GATE_OPEN;
					if (timer == 0 && spawnParam(0) > 0) {
						timer = spawnParam(0);
					}
				}
			} else if (timer > 0 && --timer == 0) {
				World.clearFlags(this, -1, 1);
			}
		} else if (value > 0 && !pushed) {
			value -= 2;
			if (value < 0) {
				value = 0;
			}
		}
		pushed = false;
		moveFlags = (actorType == TYPE_GATE && value < 35) ? 0x10 : 0;
	}

	/**
	 * When first pressed, sets (or with parameter 1 equal to 0 clears) flag 1 of the object named
	 * by parameter 0.
	 */
	private void updateSwitch() {
		if (stage == 0) {
			stage = 4;
		}
		final boolean down = consumeEvent(EVENT_TOUCH) || fighterOn() != null;
		final int target;
		if (down && value == 0 && (target = spawnParam(0)) != -1) {
			if (spawnParam(1) == 0) {
				World.clearFlags(null, target, 1);
			} else {
				World.sendEvent(null, target, 1);
			}
		}
		value = down ? 2 : 0;
	}

	/**
	 * Spikes come out while a fighter is within 48 pixels on their floor and kill a fighter that
	 * runs, jumps or lands on them.
	 */
	private void updateSpikes() {
		if (stage == 0) {
			stage = 4;
		}
		boolean near = consumeEvent(EVENT_TOUCH);
		for (int i = 0; i < World.actorCount; i++) {
			final Actor other = World.actors[i];
			if (!other.plain && other.y > y - 96 && other.y <= y && Math.abs(other.x - x) < 48) {
				near = true;
			}
		}
		if (near) {
			if (value < 8) {
				value += 2;
			}
			timer = 13;
		} else if (timer > 0) {
			timer--;
		} else if (value > 0) {
			value -= 2;
		}
		final Guard victim;
		if (value >= 8 && (victim = fighterOn()) != null && !victim.isDead()) {
			final int s = victim.state2;
			if (s == 14 || s == 17 || s == 19 || s == 20 || s == 26 || s == 32 || s == 33) {
				victim.takeDamage(victim.getHealth(), 1);
			}
		}
	}

	/**
	 * Stage 4 rests (a landing in the row only shakes it), 14 shakes after a fighter stepped on it
	 * or it was bumped, 15 falls with its tiles turned to holes, and on landing it hurts a fighter
	 * below and is gone for good (flag 0x20).
	 */
	private void updateLooseFloor() {
		switch (stage) {
			case 0:
				setLinkedKinds(true);
				stage = 4;
				break;
			case 4:
				if (consumeEvent(EVENT_BUMP | EVENT_TOUCH) || fighterOn() != null) {
					stage = 14;
					timer = 6;
				} else if (consumeEvent(EVENT_LAND)) {
					value = 3;
				} else if (value > 0) {
					value--;
				}
				break;
			case 14:
				value = timer;
				if (--timer <= 0) {
					value = 0;
					setLinkedKinds(false);
					motion[3] = 0;
					stage = 15;
				}
				break;
			case 15:
				if (motion[3] < 2048) {
					motion[3] += 256;
				}
				moveFlags = 0x202;
				lastCollision = 0;
				move(0, motion[3]);
				if ((lastCollision & 1) != 0) {
					for (int i = 0; i < World.actorCount; i++) {
						final Actor other = World.actors[i];
						if (!other.plain && other.y == y && Math.abs(other.x - x) < 16 && !((Guard) other).isDead()) {
							((Guard) other).takeDamage(1, 2);
							if (!((Guard) other).isDead()) {
								((Guard) other).setState(7);
							}
						}
					}
					World.sendEvent(this, -1, 0x20);
					stage = 16;
				}
				break;
			default:
				break;
		}
	}

	private void setLinkedKinds(final boolean solid) {
		for (int entry = 0; entry < tableCount; entry++) {
			if (tableObjects[entry] == objectIndex) {
				tileKinds[entry] = solid ? tableKinds[entry] : -1;
			}
		}
	}

	/**
	 * A dropped pickup (flag 0x2000) first falls to the floor; then, until taken (flag 0x20), the
	 * player touching it on its floor gets event 4 with this as pickupTarget.
	 */
	private void updatePickup() {
		if (stage == 0) {
			stage = 4;
		}
		if ((flags & 0x20) != 0) {
			return;
		}
		if ((flags & 0x2000) != 0) {
			moveFlags = 0x202;
			lastCollision = 0;
			move(0, 4 << 8);
			if ((lastCollision & 1) != 0 || !hasNoFloor()) {
				flags &= ~0x2000;
			}
			return;
		}
		final Guard player = World.player2;
		if (player != null && player.y == y && player.bounds[2] > bounds[0] && player.bounds[0] < bounds[2]) {
			pickupTarget = this;
			player.raiseEvent(4);
		}
	}

	/**
	 * Open exit: the player idle in the doorway pressing up runs the script named by parameter 0
	 * and ends the level once scripts are done.
	 */
	private void updateExit() {
		if (stage == 5) {
			// Taken: continueGame leads to the results, or to the ending after the last level.
			if (!World.hasActiveScripts()) {
				stage = 6;
				World.continueGame();
			}
			return;
		}
		final Guard player = World.player2;
		final boolean inDoor = value == GATE_OPEN && stage == 4 && player != null && player.y == y
				&& player.x >= bounds[0] && player.x < bounds[2];
		// The player updates first and takes up as a jump, so his idleness is the last tick's.
		final boolean wasIdle = activated;
		activated = inDoor && player.isIdle();
		if (inDoor && wasIdle && World.isKeyDown(16388)) {
			// Stage 5 marks the exit as taken.
			stage = 5;
			final int script;
			final int index;
			if ((script = spawnParam(0)) != -1 && (index = World.findScript(script)) != -1) {
				World.activateScript(index, true);
			}
		}
	}

	/**
	 * Cycles every 26 ticks while activated: the blades close at tick 0, slicing a fighter between
	 * them, and stay solid for the first 4 ticks.
	 */
	private void updateChopper() {
		if (stage == 0) {
			activated = true;
			timer = 0;
			stage = 4;
		}
		if (consumeEvent(EVENT_TOUCH)) {
			timer = 0;
		}
		if (activated) {
			if (++timer >= 26) {
				timer = 0;
			}
			// The blades close here, before a fighter between them is pushed out of the solid
			// chopper on the next tick.
			if (timer == 0) {
				for (int i = 0; i < World.actorCount; i++) {
					final Actor other = World.actors[i];
					if (!other.plain && other.x >= bounds[0] && other.x < bounds[2] && other.y > bounds[1]
							&& other.y <= bounds[3] && !((Guard) other).isDead()) {
						((Guard) other).takeDamage(((Guard) other).getHealth(), 2);
					}
				}
			}
		}
		moveFlags = isActive() ? 0x10 : 0;
	}

	/**
	 * The first fighter standing on this object's top across its width.
	 */
	private Guard fighterOn() {
		for (int i = 0; i < World.actorCount; i++) {
			final Actor other = World.actors[i];
			if (!other.plain && other.y == y && other.x >= bounds[0] && other.x < bounds[2]) {
				return (Guard) other;
			}
		}
		return null;
	}

	final boolean isOpen() {
		return (value >= GATE_OPEN);
	}

	final boolean isRising() {
		return ((flags & 1) != 0 && value < GATE_OPEN);
	}

	/**
	 * Pixels a gate is raised.
	 */
	final int openness() {
		return value;
	}

	/**
	 * A fighter holding a gate keeps it from closing for this tick.
	 */
	final void setPushed(final boolean push) {
		pushed = push;
	}

	/**
	 * A chopper is active while it closes.
	 */
	final boolean isActive() {
		return (activated && timer < 4);
	}

	/**
	 * Script waits end when a gate has reached its end, a loose floor is not shaking or falling, a
	 * fighter has nothing left to walk, or an animation has just completed.
	 */
	final boolean isDone() {
		switch (actorType) {
			case TYPE_GATE:
			case TYPE_EXIT:
				return (value == (((flags & 1) != 0) ? GATE_OPEN : 0));
			case TYPE_LOOSE_FLOOR:
				return (stage != 14 && stage != 15);
			default:
				if (!plain) {
					return !((Guard) this).isBusy();
				}
				return (sprite.animId < 0 || sprite.isFinished());
		}
	}

	/**
	 * Drops the object at a pixel position, shown and active after a short delay.
	 */
	final void placeAt(final int px, final int py) {
		setPosition(px << 8, py << 8);
		World.sendEvent(this, -1, 6);
		delay = 13;
	}

	/**
	 * Takes the item for a fighter of the given kind; only the player (kind 0) gains the sword (36)
	 * or the treasure (48). Returns false when it was already taken.
	 */
	final boolean pickUp(final int pickerKind) {
		if ((flags & 0x20) != 0) {
			return false;
		}
		take();
		if (pickerKind == 0) {
			if (kind == 36) {
				World.setStat(0, 1);
			} else if (kind == 48) {
				World.counters[2]++;
			}
		}
		return true;
	}

	/**
	 * Takes a potion and applies it to the player.
	 */
	final void giveTo(final Guard guard) {
		if ((flags & 0x20) != 0) {
			return;
		}
		take();
		if (guard != World.player2) {
			return;
		}
		switch (kind) {
			case 10:
				World.setStat(1, World.getStat(1) + 1);
				break;
			case 11:
				World.setStat(2, World.getStat(2) + 1);
				World.setStat(1, World.getStat(2));
				break;
			case 12:
				guard.takeDamage(1, 2);
				break;
			case 13:
				World.setStat(4, 130);
				break;
			case 14:
				World.setStat(6, World.getStat(6) + 1);
				break;
			default:
				break;
		}
	}

	private void take() {
		World.sendEvent(this, -1, 0x20);
		flags &= ~4;
		if (pickupTarget == this) {
			pickupTarget = null;
		}
	}

	/**
	 * Plain drawing: a gate or exit is drawn raised, a switch pressed down, spikes by their height
	 * and a loose floor shaking.
	 */
	void drawSprite() {
		if (delay <= 0 && (flags & 4) != 0 && sprite.animData != null) {
			int drawX = x;
			int drawY = y;
			switch (actorType) {
				case TYPE_GATE:
				case TYPE_EXIT:
					drawY -= value;
					break;
				case TYPE_SWITCH:
					drawY += value;
					break;
				case TYPE_SPIKES:
					drawY += 8 - value;
					break;
				case TYPE_LOOSE_FLOOR:
					drawY += value & 1;
					break;
				default:
					break;
			}
			if ((flags & 0x400) == 0) {
				drawX = drawX - (World.cameraX - 120) + 0;
				drawY = drawY - (World.cameraY - 144) + 16;
			}
			final int palette;
			if ((palette = dataValue(6)) >= 0) {
				sprite.setPalette(palette);
			}
			sprite.render(World.screenGraphics, drawX, drawY, false);
		}
	}

	/**
	 * Called by World before removal, ahead of the last update: frees any pickup claim.
	 */
	final void checkSurge() {
		if (pickupTarget == this) {
			pickupTarget = null;
		}
	}

	/**
	 * Takes the flags again from the object's stored ones and drops contacts and events. World
	 * resets the player this way once the level's objects are built, and every removed actor.
	 */
	void reset() {
		flags = World.combineFlags(animId, property(kind, 10));
		moveFlags = 0;
		owner = null;
		events = 0;
		pendingEvents = 0;
	}
}
