/*
 * Runs the live objects of a level and the player. Each Actor is a slot in GameScreen's object
 * pool, filled from a shared data record by initialize and reset, ticked by update and drawn by
 * draw. Positions and speeds are 8.8 fixed point. Per-frame boxes and scratch values live in 32
 * local slots, while keys without bit 0x2000 read and write the object's record in
 * GameScreen.worldData. Tile collision uses the static layer loaded by loadLevelTables: moveInto
 * and slideAlongTiles back bodies out of solid tiles, and analyzeTiles fills static flags that the
 * state code reads right after GameScreen.applyObjectAction(0). The player type hands update and
 * draw to GameScreen.player, whose tickPhysics runs the state machine in updateState and setState,
 * then moves and places the camera, and finally clears the claims that enemies make each tick.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
	/**
	 * Slot in GameScreen's pool. It is -1 while the Actor is free; initialize requires that, and
	 * release restores it.
	 */
	int activeIndex;
	/**
	 * Record index into GameScreen.objectOffsets, or negative for spawned objects. For those,
	 * shared-slot reads give 0 and writes are dropped.
	 */
	int dataIndex;
	/**
	 * Type that selects the update and draw behaviour; 0 is the player.
	 */
	int typeId;
	int posX;
	int posY;
	/**
	 * Sprite sheet in GameScreen.hudSprites, looked up from hudIndexes by type. A negative value
	 * disables animation.
	 */
	int layerIndex;
	/**
	 * Animation group being played; frameStep and frameTimer walk through its frames.
	 */
	int animFrame;
	/**
	 * Object flags. hasFlag, setFlags and clearFlags ignore the top two bits, so -2147483647
	 * stands for bit 0x1 (facing left) and 1207959552 for bit 0x08000000 (animation finished).
	 * Records store flags masked with 0x300000FF.
	 */
	int flags;
	/**
	 * Velocity and acceleration in 8.8 fixed point. loadFrameVelocity takes them from the
	 * animation, and the x parts are negated whenever the facing flips.
	 */
	int velX;
	int velY;
	int accelX;
	int accelY;
	int frameStep;
	int frameTimer;
	/**
	 * Local slots, read by keys with bit 0x2000 set. Slots 28 to 31 hold the body box (left, top,
	 * right, bottom) and 24 to 27 the second box. Slots 22 and 23 hold the front and back edges,
	 * all as offsets from the position. Lower slots are per-type scratch values, such as slot 1
	 * and the hit count in slot 0.
	 */
	short[] slotValues = new short[32];
	int speedLimit;
	/**
	 * Ticks since the last mode or state change in most behaviours.
	 */
	int stateTimer;
	/**
	 * Hit points. receiveHit and attackTarget subtract damage from it, and 0 means dead.
	 */
	int ammo;
	int nextState;
	/**
	 * Mode of the type's behaviour, or the player's state; reset sets it to -1.
	 */
	int mode;
	static int killCount;
	/**
	 * Scratch boxes shared by all actors, overwritten by every collision test.
	 */
	static short[] boxA = new short[4];
	static short[] boxB = new short[4];
	static short[] boxC = new short[4];
	static int viewWidth;
	static int viewHeight;
	/**
	 * Collision layer from loadLevelTables: one byte per 8-pixel tile, row-major with mapStride.
	 * Tile values are read masked with 0x4F, so bit 0x40 set by markTiles lifts any tile to at
	 * least 3, which the tile code treats as solid.
	 */
	static byte[] tileData;
	static int mapStride;
	static int mapRows;
	static short[] scratchBox = new short[4];
	static short[] scratchBox2 = new short[4];
	/**
	 * Correction computed by slideAlongTiles, in 8.8 fixed point once it returns.
	 */
	static int pushX;
	static int pushY;
	/**
	 * Parameters of scanRun: first cell, step between lines, step between cells within a line,
	 * number of lines and cells per line.
	 */
	static int scanStep;
	static int scanSpan;
	static int scanCount;
	static int scanLength;
	static int scanStart;
	/**
	 * Results of analyzeTiles. Each call clears them first, with safeFlag starting true.
	 */
	static boolean hitPlayerFlag;
	static boolean blockedAhead;
	static boolean blockedBehind;
	static boolean blockedBelow;
	static boolean nearPlayerFlag;
	static boolean midpointFlag;
	static boolean edgeLeftFlag;
	static boolean edgeRightFlag;
	static boolean ledgeFlag;
	static boolean exitFlag;
	static int exitX;
	static int exitY;
	static boolean gapFlag;
	static boolean safeFlag;
	static int gapX;
	static int gapY;
	static int gapDir;
	static boolean ledgeSeenFlag;
	static int ledgeX;
	/**
	 * Outcome of the last hit: 1 landed, -1 blocked or fatal, 0 no effect.
	 */
	public static int moveResult;
	static int startAmmo;
	/**
	 * Player checks for this tick, read by tickPhysics. Bit 1 tests blockedAhead, 2 blockedBehind,
	 * 4 floor and hazards, 8 pushing against objects, and 0x10 moves without tile collision.
	 */
	static int stateFlags;
	/**
	 * Set while an enemy has engaged the player; every change to it also sets
	 * GameScreen.needsRepaint.
	 */
	static boolean alertFlag;
	/**
	 * Nearest enemy on each side of the player, claimed by claimLeft and hit through tryPushAway.
	 */
	static Actor leftTarget;
	static Actor rightTarget;
	static Actor grabTarget;
	/**
	 * Camera hint used for any byte that camHint leaves at 0. setState puts back 1548, which is
	 * 0x060C.
	 */
	static int idleTime;
	/**
	 * Set while the player is in a committed move; checkAlarms lands the player only while it
	 * holds.
	 */
	static boolean lockedFlag;
	/**
	 * Ticks left during which attackTarget ignores hits from others; a hit sets it to 15.
	 */
	static int cooldown;
	static int prevMode;
	/**
	 * One-tick camera request: low byte vertical, second byte horizontal, high bits modes.
	 * commitCamera consumes and clears it.
	 */
	static int camHint;
	/**
	 * Enemies near the player on each side, claimed by claimRight. commitCamera centres between
	 * the player and one of them.
	 */
	static Actor leftNeighbor;
	static Actor rightNeighbor;
	/**
	 * When set, tickPhysics skips commitCamera for that tick.
	 */
	public static boolean keepState;
	
	static {
		int[] palette = { 9966103, 7085601, 12592683, 14361899 };
		short[] probes = { -32, -1, 32, 0, -68, -1, 68, 0, -16, -64, 16, -16, -8, -48, 8, 0, -28, -40, 28, 0, -40, 4, 40, 40 };
		short[] probesAlt = { -12, -1, 12, 1, -16, -1, 16, 1 };
	}
	
	/**
	 * Claims this free Actor for pool slot activeIdx. With a record, it reads the stored flags,
	 * type, position (scaled to 8.8) and animation from the shared slots. A record whose stored
	 * flags hold bit 0x2, which retire writes, is refused unless force is set. Returns false when
	 * the Actor is already live.
	 */
	final boolean initialize(int activeIdx, int dataIdx, boolean force) {
		if (this.activeIndex >= 0) {
			return false;
		}
		this.dataIndex = dataIdx;
		if (this.dataIndex >= 0) {
			this.flags = this.getSlot((short)16385);
			if (!force && this.hasFlag(-2147483646)) {
				return false;
			}
			this.typeId = this.getSlot((short)16384);
			this.posX = this.getSlot((short)16388) << 8;
			this.posY = this.getSlot((short)16389) << 8;
			this.layerIndex = GameScreen.hudIndexes[this.typeId];
			this.animFrame = this.getSlot((short)16387);
		} else {
			// Spawned objects start with bit 0x8 as their only masked flag.
			this.flags = -2147483640;
		}
		this.activeIndex = activeIdx;
		return true;
	}
	
	/**
	 * Frees the slot unless bit 0x80 holds it; updateTrigger, updateSwitch and updateWalker set
	 * that bit while busy. retire clears the bit before releasing.
	 */
	final boolean release() {
		if (this.activeIndex < 0) {
			return false;
		}
		if (this.hasFlag(-2147483520)) {
			return false;
		}
		this.activeIndex = -1;
		return true;
	}
	
	/**
	 * Brings the object to its starting state: zero motion, cleared local slots, mode -1 and the
	 * type's speed limit. Bit 0x02000000 is set before setAnimation, so the first animation also
	 * loads its frame velocity.
	 */
	final void reset() {
		this.velX = 0;
		this.velY = 0;
		this.accelX = 0;
		this.accelY = 0;
		this.speedLimit = GameScreen.configBytes[this.typeId];
		this.stateTimer = 0;
		for (int i = 0; i < 32; i++) {
			this.slotValues[i] = 0;
		}
		this.mode = -1;
		this.setFlags(1107296256);
		this.setAnimation(this.animFrame);
		switch (this.typeId) {
			case 3: {
				// Type 3 starts unarmed, with bit 0x100 clear.
				this.clearFlags(1073742080);
				break;
			}
			case 4: {
				this.speedLimit = 0;
				break;
			}
			case 6: {
				// Type 6 stores the y of its body top in slot 1 as its resting line and marks the
				// tiles under its body solid. updateWalker moves it away from this line and back.
				this.setSlot((short)8193, (this.posY >> 8) + this.getSlot((short)8221));
				this.copyBox(1, Actor.boxA);
				markTiles(Actor.boxA, 64, true);
				this.mode = 0;
				break;
			}
			case 8: {
				if (this.dataIndex < 0) {
					// A spawned type 8 turns to face the player.
					this.setFacing(GameScreen.player.posX - this.posX);
				}
				this.mode = 1;
				// Type 8 takes its hit points from shared slot 11 and shows them through
				// GameScreen.flashLength. resetPosition then drops it onto the floor below.
				this.ammo = this.getSlot((short)16395);
				GameScreen.flashLength = this.ammo;
				this.resetPosition();
				break;
			}
			case 9: {
				this.setMode(0);
				this.resetPosition();
				// Type 9 starts with 3 hit points.
				this.ammo = 3;
				GameScreen.flashLength = this.ammo;
				break;
			}
			default: {
				break;
			}
		}
		// Resetting the player's Actor also restarts GameScreen.player.
		if (this.isPlayerType()) {
			GameScreen.player.restart();
		}
	}
	
	final boolean isPlayerType() {
		if (this.typeId == 0) {
			return true;
		}
		return false;
	}
	
	final void unlink() {
		if (Actor.leftTarget == this) {
			Actor.leftTarget = null;
		}
		if (Actor.rightTarget == this) {
			Actor.rightTarget = null;
		}
	}
	
	/**
	 * Draws the current frame at its pixel position less the camera, mirrored while facing left.
	 */
	final void draw(final Graphics graphics) {
		if (this.isPlayerType()) {
			GameScreen.player.drawSprite(graphics);
			return;
		}
		final Actor self = this;
		final Sprite sprite = GameScreen.hudSprites[this.layerIndex];
		switch (this.typeId) {
			case 3: {
				// Type 3 is drawn only while armed (bit 0x100), not on animation 10, and while
				// GameScreen.unlockedCount is not 2.
				if (this.hasFlag(1073742080) && this.animFrame != 10 && GameScreen.unlockedCount != 2) {
					break;
				}
				return;
			}
			case 5: {
				final short slot;
				// Type 5 picks its image by shared slot 11, the same value updateSwitch reads to
				// choose the linked object's mode.
				if ((slot = this.getSlot((short)16395)) == 0) {
					sprite.image = GameScreen.animFrames[sprite.type][0];
					break;
				}
				if (slot == 1) {
					sprite.image = GameScreen.animFrames[sprite.type][1];
				}
				break;
			}
			case 6: {
				// Type 6 passes its resting line from slot 1, in screen space, as Sprite.clipTop.
				Sprite.clipTop = this.getSlot((short)8193) - GameScreen.cameraY;
				break;
			}
			default: {
				break;
			}
		}
		int offset = 0;
		// Types 8 and 9 are drawn 4 pixels (1024 in 8.8) higher. posY is shifted only around the
		// draw call and restored after it.
		if (this.typeId == 8 || this.typeId == 9) {
			offset = -1024;
		}
		this.posY += offset;
		// A groupIndices entry holds the frame index in bits 6 to 15 and the frame's duration in
		// its low 6 bits.
		sprite.drawPart(sprite.groupIndices[self.animFrame][self.frameStep] >> 6 & 0x3FF, (self.posX >> 8) - GameScreen.cameraX, (self.posY >> 8) - GameScreen.cameraY, this.hasFlag(-2147483647));
		this.posY -= offset;
	}
	
	/**
	 * Runs one tick of the object's behaviour by type; the player runs tickPhysics instead.
	 */
	final void update() {
		if (this.isPlayerType()) {
			GameScreen.player.tickPhysics();
			return;
		}
		switch (this.typeId) {
			case 1: {
				this.interactPlayer();
				break;
			}
			case 3: {
				this.updateTrigger();
				break;
			}
			case 4: {
				this.updateTimed();
				break;
			}
			case 5: {
				this.updateSwitch();
				break;
			}
			case 6: {
				this.updateWalker();
				break;
			}
			case 7: {
				this.updateFollower();
				break;
			}
			case 8: {
				this.updateChase();
				break;
			}
			case 9: {
				this.updateHunt();
				break;
			}
			default: {
				break;
			}
		}
		// For types with bit 0x20 in GameScreen.tileFlags, the animation is written back to shared
		// slot 3. initialize reads that slot, so the animation survives a respawn.
		if (this.dataIndex >= 0 && (GameScreen.tileFlags[this.typeId] & 0x20) != 0x0) {
			this.setSlot((short)16387, this.animFrame);
		}
	}
	
	/**
	 * Advances the animation by one tick. Each frame stays for as many ticks as the low 6 bits of
	 * its groupIndices entry; a value of 3 shows it for 3 ticks. At the end of the group it sets
	 * bit 0x08000000 (finished), then holds the last frame when bit 0x04000000 is set, or loops
	 * back to frame 0.
	 */
	final void advanceAnim() {
		if (this.layerIndex < 0 || this.animFrame < 0) {
			return;
		}
		final Sprite sprite = GameScreen.hudSprites[this.layerIndex];
		++this.frameTimer;
		if (this.frameTimer < (sprite.groupIndices[this.animFrame][this.frameStep] & 0x3F)) {
			return;
		}
		this.frameTimer = 0;
		++this.frameStep;
		if (this.frameStep < sprite.groupSizes[this.animFrame]) {
			this.loadFrameBoxes();
			return;
		}
		this.setFlags(1207959552);
		if (this.hasFlag(1140850688)) {
			// Holding steps back onto the last frame, whose boxes are already loaded.
			--this.frameStep;
		} else {
			this.frameStep = 0;
			this.loadFrameBoxes();
		}
	}
	
	/**
	 * Starts animation anim from its first frame and clears the finished bit. Frame velocity is
	 * loaded only when bit 0x02000000 was already set, and the bit is set for later calls. A
	 * negative anim or layer just records the number.
	 */
	final void setAnimation(final int anim) {
		this.animFrame = anim;
		if (this.layerIndex < 0 || anim < 0) {
			return;
		}
		this.frameStep = (this.frameTimer = 0);
		this.clearFlags(1207959552);
		this.loadFrameBoxes();
		if (this.hasFlag(1107296256)) {
			this.loadFrameVelocity();
		}
		this.setFlags(1107296256);
	}
	
	/**
	 * Copies the current frame's two boxes into local slots. indexData holds two byte offsets per
	 * frame, each times 4, into boxData and pointData. Each entry there is left, top, right,
	 * bottom.
	 */
	final void loadFrameBoxes() {
		final Sprite sprite;
		final int frame = (sprite = GameScreen.hudSprites[this.layerIndex]).groupIndices[this.animFrame][this.frameStep] >> 6 & 0x3FF;
		final byte[] boxBytes = sprite.boxData;
		final byte[] pointBytes = sprite.pointData;
		final int boxOff = (sprite.indexData[frame << 1] & 0xFF) << 2;
		final int pointOff = (sprite.indexData[(frame << 1) + 1] & 0xFF) << 2;
		this.setSlot((short)8221, boxBytes[boxOff + 1]);
		this.setSlot((short)8223, boxBytes[boxOff + 3]);
		this.setSlot((short)8217, pointBytes[pointOff + 1]);
		this.setSlot((short)8219, pointBytes[pointOff + 3]);
		if (this.hasFlag(-2147483647)) {
			// mirrored frame: left and right edges swap and change sign
			this.setSlot((short)8220, -boxBytes[boxOff + 2]);
			this.setSlot((short)8222, -boxBytes[boxOff]);
			this.setSlot((short)8216, -pointBytes[pointOff + 2]);
			this.setSlot((short)8218, -pointBytes[pointOff]);
			// Slot 22 is the front edge and slot 23 the back edge, whichever way the frame faces.
			// For a box from -6 to 10, facing right gives 10 and -6, and facing left gives -10 and
			// 6.
			this.setSlot((short)8214, -boxBytes[boxOff + 2]);
			this.setSlot((short)8215, -boxBytes[boxOff]);
		} else {
			this.setSlot((short)8220, boxBytes[boxOff]);
			this.setSlot((short)8222, boxBytes[boxOff + 2]);
			this.setSlot((short)8216, pointBytes[pointOff]);
			this.setSlot((short)8218, pointBytes[pointOff + 2]);
			this.setSlot((short)8214, boxBytes[boxOff + 2]);
			this.setSlot((short)8215, boxBytes[boxOff]);
		}
	}
	
	/**
	 * Sets velocity and acceleration from the four extraData values at groupFlags[anim] * 4,
	 * negating the x parts while facing left.
	 */
	final void loadFrameVelocity() {
		final Sprite sprite = GameScreen.hudSprites[this.layerIndex];
		final short[] extra = sprite.extraData;
		final int idx = sprite.groupFlags[this.animFrame] << 2;
		this.velX = extra[idx];
		this.velY = extra[idx + 1];
		this.accelX = extra[idx + 2];
		this.accelY = extra[idx + 3];
		if (this.hasFlag(-2147483647)) {
			this.velX = -this.velX;
			this.accelX = -this.accelX;
		}
	}
	
	/**
	 * Fills dest with the body box (which is 1, slots 28 to 31) or the second box (any other
	 * value, slots 24 to 27), moved to the pixel position, and returns dest.
	 */
	final short[] copyBox(final int which, final short[] dest) {
		System.arraycopy(this.slotValues, ((which == 1) ? 8220 : 8216) & 0xFF, dest, 0, 4);
		final int dx = this.posX >> 8;
		final int dy = this.posY >> 8;
		dest[0] += (short)dx;
		dest[2] += (short)dx;
		dest[1] += (short)dy;
		dest[3] += (short)dy;
		return dest;
	}
	
	// the top two bits of a mask are ignored
	final boolean hasFlag(final int mask) {
		final int bits = mask & 0x3FFFFFFF;
		// Every masked bit must be set; one matching bit is not enough.
		if ((this.flags & bits) == bits) {
			return true;
		}
		return false;
	}
	
	final void setFlags(final int mask) {
		this.flags |= (mask & 0x3FFFFFFF);
	}
	
	final void clearFlags(final int mask) {
		this.flags &= ~(mask & 0x3FFFFFFF);
	}
	
	// keys with bit 0x2000 address the local slots, others the shared object data
	final short getSlot(final short key) {
		if ((key & 0x2000) != 0x0) {
			return this.slotValues[key & 0xFF];
		}
		// Spawned objects have no record, so reads give 0.
		if (this.dataIndex < 0) {
			return 0;
		}
		return GameScreen.worldData[(key & 0xFF) + GameScreen.objectOffsets[this.dataIndex]];
	}
	
	final void setSlot(final short key, final int value) {
		if ((key & 0x2000) != 0x0) {
			this.slotValues[key & 0xFF] = (short)value;
			return;
		}
		if (this.dataIndex >= 0) {
			GameScreen.worldData[(key & 0xFF) + GameScreen.objectOffsets[this.dataIndex]] = (short)value;
		}
	}
	
	/**
	 * Tile value at a tile column and row: the kind in the low nibble plus bit 0x40. Outside the
	 * map it reads 15, so the borders count as solid.
	 */
	static final int getTile(final int x, final int y) {
		if (x < 0 || x >= Actor.mapStride || y < 0 || y >= Actor.mapRows) {
			return 15;
		}
		final byte tile = Actor.tileData[Actor.mapStride * y + x];
		return tile & 0x4F;
	}
	
	/**
	 * Sets or clears the bits of value in each collision tile under a pixel box. The box is first
	 * offset through GameScreen.offsetRect, then turned into tile units in place, and its right
	 * and bottom tiles are excluded.
	 */
	static final void markTiles(final short[] box, int value, final boolean set) {
		GameScreen.offsetRect(box, 4, 4);
		box[0] /= 8;
		box[2] /= 8;
		box[1] /= 8;
		box[3] /= 8;
		int rowIndex;
		final int rowStart = rowIndex = Actor.mapStride * box[1] + box[0];
		if (!set) {
			// Clearing ANDs with the complement, so a value of 64 removes bit 0x40 alone.
			value ^= 0xFFFFFFFF;
		}
		for (int row = box[1]; row < box[3]; ++row) {
			int cell = rowIndex;
			for (int col = box[0]; col < box[2]; ++col) {
				if (set) {
					Actor.tileData[cell] |= (byte)value;
				} else {
					Actor.tileData[cell] &= (byte)value;
				}
				++cell;
			}
			rowIndex += Actor.mapStride;
		}
	}
	
	/**
	 * Turns the object around in place. The body edges swap and change sign, and for non-player
	 * objects the position moves by their sum so the box stays put. With edges -6 and 10 at x 100,
	 * x becomes 104, and the box still spans 94 to 110. Velocity and acceleration in x flip with
	 * the facing.
	 */
	final void mirror() {
		final short offA = this.getSlot((short)8220);
		final short offB = this.getSlot((short)8222);
		if (this.typeId != 0) {
			this.posX += offA + offB << 8;
		}
		this.setSlot((short)8220, -offB);
		this.setSlot((short)8222, -offA);
		final short offC = this.getSlot((short)8214);
		final short offD = this.getSlot((short)8215);
		this.setSlot((short)8214, -offC);
		this.setSlot((short)8215, -offD);
		final short offE = this.getSlot((short)8216);
		final short offF = this.getSlot((short)8218);
		this.setSlot((short)8216, -offE);
		this.setSlot((short)8218, -offF);
		this.setFacing(-this.facingSign());
		this.velX = -this.velX;
		this.accelX = -this.accelX;
	}
	
	/**
	 * Negative faces left (bit 0x1), positive faces right, and zero keeps the current facing.
	 */
	final void setFacing(final int dir) {
		if (dir < 0) {
			this.setFlags(-2147483647);
			return;
		}
		if (dir > 0) {
			this.clearFlags(-2147483647);
		}
	}
	
	final void faceToward(final Actor other) {
		this.setFacing(other.posX - this.posX);
	}
	
	final int facingSign() {
		if (this.hasFlag(-2147483647)) {
			return -1;
		}
		return 1;
	}
	
	/**
	 * True when other lies on the side this one faces. Facing right with other further right gives
	 * a negative difference, and its XOR with 1 stays negative. With equal x it is true only when
	 * facing left, since 0 XOR -1 is negative.
	 */
	final boolean isBehind(final Actor other) {
		if ((this.posX - other.posX ^ this.facingSign()) < 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Overlap of both body boxes, computed in the shared boxA and boxB.
	 */
	final boolean collidesWith(final Actor other) {
		this.copyBox(1, Actor.boxA);
		other.copyBox(1, Actor.boxB);
		return GameScreen.rectsOverlap(Actor.boxA, Actor.boxB);
	}
	
	/**
	 * Overlap of the player's body with this object's record area from GameScreen.getObjectBounds,
	 * so it relies on dataIndex.
	 */
	final boolean collidesPlayer() {
		GameScreen.player.copyBox(1, Actor.boxA);
		GameScreen.getObjectBounds(this.dataIndex, Actor.boxB);
		return GameScreen.rectsOverlap(Actor.boxA, Actor.boxB);
	}
	
	/**
	 * Takes layer 2 of the level as the collision map; it must run before any tile test.
	 */
	public static final void loadLevelTables() {
		Actor.viewWidth = GameScreen.layerPixelWidths[2];
		Actor.viewHeight = GameScreen.layerPixelHeights[2];
		Actor.mapStride = GameScreen.layerWidths[2];
		Actor.mapRows = GameScreen.layerHeights[2];
		Actor.tileData = GameScreen.layerTiles[2];
	}
	
	/**
	 * Moves by dx and dy in 8.8, then backs out of solid tiles. The old and new body boxes are
	 * both narrowed to their vertical centre line, so the sweep checks one column and the rows the
	 * body covers. A push also drops the fraction on that axis, leaving a whole pixel.
	 */
	final void moveInto(final int dx, final int dy) {
		this.copyBox(1, Actor.scratchBox);
		this.posX += dx;
		this.posY += dy;
		this.copyBox(1, Actor.scratchBox2);
		final short[] scratchBox = Actor.scratchBox;
		scratchBox[2] = (scratchBox[0] = (short)((scratchBox[0] + scratchBox[2]) / 2));
		final short[] scratchBox2 = Actor.scratchBox2;
		scratchBox2[2] = (scratchBox2[0] = (short)((scratchBox2[0] + scratchBox2[2]) / 2));
		slideAlongTiles(Actor.scratchBox, Actor.scratchBox2, true);
		if (Actor.pushX != 0) {
			final Actor actor = this;
			actor.posX += Actor.pushX;
			final Actor actor2 = this;
			actor2.posX &= ~0xFF;
		}
		if (Actor.pushY != 0) {
			final Actor actor3 = this;
			actor3.posY += Actor.pushY;
			final Actor actor4 = this;
			actor4.posY &= ~0xFF;
		}
	}
	
	/**
	 * Sweeps box src from box dest through the collision map. pushX and pushY receive the
	 * correction, in 8.8, that stops src at the first solid tile. src is first kept between x 0
	 * and viewWidth minus 2, then each side whose tile moved is scanned by scanRun. Rows are
	 * clamped to the map, and sweeps past its top or bottom edge are skipped.
	 */
	static final void slideAlongTiles(short[] dest, final short[] src, final boolean adjust) {
		if (src == null) {
			return;
		}
		if (dest == null) {
			dest = Actor.scratchBox;
			// Without dest, a point on src's top edge is used: the centre when both top corners
			// agree, otherwise the corner that is free.
			final int side = (getTile(src[0] / 8, src[1] / 8) >= 3) ? 1 : 0;
			if (side == ((getTile(src[2] / 8, src[1] / 8) >= 3) ? 1 : 0)) {
				dest[2] = (dest[0] = (short)((src[0] + src[2]) / 2));
				dest[3] = (dest[1] = (short)((src[1] + src[3]) / 2));
			} else if (side != 0) {
				dest[2] = (dest[0] = src[2]);
				dest[3] = (dest[1] = src[1]);
			} else {
				dest[2] = (dest[0] = src[0]);
				dest[3] = (dest[1] = src[1]);
			}
		}
		Actor.pushX = (Actor.pushY = 0);
		// Keeping src inside the map adds to pushX before any tile is scanned.
		if (src[0] < 1) {
			final int pushX = Actor.pushX + (1 - src[0]);
			Actor.pushX = pushX;
			src[0] = 0;
			src[2] += (short)pushX;
		} else if (src[2] >= Actor.viewWidth - 1) {
			final int pushX2 = Actor.pushX + (Actor.viewWidth - 2 - src[2]);
			Actor.pushX = pushX2;
			src[2] = (short)(Actor.viewWidth - 2);
			src[0] += (short)pushX2;
		}
		boolean canUp = true;
		boolean canDown = true;
		final int leftTile = dest[0] / 8;
		final int rightTile = dest[2] / 8;
		int topTile = dest[1] / 8;
		int bottomTile = dest[3] / 8;
		if (topTile < 0) {
			canUp = false;
			topTile = 0;
		}
		if (bottomTile >= Actor.mapRows) {
			canDown = false;
			bottomTile = Actor.mapRows - 1;
		}
		if (topTile > bottomTile) {
			return;
		}
		int sx0 = src[0] / 8;
		int sx1 = src[2] / 8;
		int sy0 = src[1] / 8;
		int sy1 = src[3] / 8;
		if (sy0 < 0) {
			sy0 = 0;
		}
		if (sy1 >= Actor.mapRows) {
			sy1 = Actor.mapRows - 1;
		}
		// Moving left, it scans columns outwards from the old left tile. If a solid column follows
		// m free ones, pushX puts the left edge on the boundary of the last free column. With
		// adjust, the box columns shift too, so the vertical sweeps use the corrected span.
		if (sx0 < leftTile) {
			Actor.scanStep = -1;
			Actor.scanSpan = Actor.mapStride;
			Actor.scanCount = leftTile - sx0;
			Actor.scanLength = bottomTile - topTile + 1;
			Actor.scanStart = topTile * Actor.mapStride + leftTile;
			final int m;
			if ((m = scanRun()) < Actor.scanCount) {
				Actor.pushX += (leftTile - m) * 8 - src[0];
				if (adjust) {
					sx1 += Actor.scanCount - m;
					sx0 = leftTile - m;
				}
			}
		}
		if (sx1 > rightTile) {
			Actor.scanStep = 1;
			Actor.scanSpan = Actor.mapStride;
			Actor.scanCount = sx1 - rightTile;
			Actor.scanLength = bottomTile - topTile + 1;
			Actor.scanStart = topTile * Actor.mapStride + rightTile;
			final int m;
			if ((m = scanRun()) < Actor.scanCount) {
				Actor.pushX += (leftTile + m) * 8 + 8 - 1 - src[2];
				if (adjust) {
					sx0 -= Actor.scanCount - m;
					sx1 = rightTile + m;
				}
			}
		}
		if (sy0 < topTile && canUp) {
			Actor.scanStep = -Actor.mapStride;
			Actor.scanSpan = 1;
			Actor.scanCount = topTile - sy0;
			Actor.scanLength = sx1 - sx0 + 1;
			Actor.scanStart = topTile * Actor.mapStride + sx0;
			final int m;
			if ((m = scanRun()) < Actor.scanCount) {
				Actor.pushY += (topTile - m) * 8 - src[1];
			}
		}
		// Moving down from bottom tile 10 to 12 gives scanCount 2. If row 11 is solid, scanRun
		// returns 0 and pushY puts the bottom on pixel 87, the last of row 10; for a new bottom at
		// 100 that is -13.
		if (sy1 > bottomTile && canDown) {
			Actor.scanStep = Actor.mapStride;
			Actor.scanSpan = 1;
			Actor.scanCount = sy1 - bottomTile;
			Actor.scanLength = sx1 - sx0 + 1;
			Actor.scanStart = bottomTile * Actor.mapStride + sx0;
			final int m;
			if ((m = scanRun()) < Actor.scanCount) {
				Actor.pushY += (bottomTile + m) * 8 + 8 - 1 - src[3];
			}
		}
		Actor.pushX <<= 8;
		Actor.pushY <<= 8;
	}
	
	// number of free tile lines before the first solid tile along the scan direction
	static final int scanRun() {
		int cell = Actor.scanStart;
		int step;
		// Each step moves one line along scanStep and checks scanLength cells spaced by scanSpan.
		// It returns scanCount when every line is free.
		for (step = 0; step < Actor.scanCount; ++step) {
			int idx = cell += Actor.scanStep;
			int run = 0;
			while (true) {
				++run;
				if (run > Actor.scanLength) {
					break;
				}
				int bits;
				if ((bits = Actor.tileData[idx] & 0x4F) >= 3) {
					return step;
				}
				idx += Actor.scanSpan;
			}
		}
		return step;
	}
	
	/**
	 * Classifies the tiles around a pixel box for an actor facing dir (1 or -1) into the static
	 * flags. blockedAhead and blockedBehind mean solid columns just beyond the edges;
	 * nearPlayerFlag, the edge flags and midpointFlag mean solid tiles under the feet;
	 * blockedBelow means solid tiles at the row above the top. exitFlag, gapFlag and ledgeSeenFlag
	 * mark tiles of kinds 4 and 2, with pixel positions.
	 */
	static final void analyzeTiles(final short[] box, final int dir, final int extra) {
		Actor.hitPlayerFlag = false;
		Actor.blockedAhead = false;
		Actor.blockedBehind = false;
		Actor.blockedBelow = false;
		Actor.nearPlayerFlag = false;
		Actor.midpointFlag = false;
		Actor.edgeLeftFlag = false;
		Actor.edgeRightFlag = false;
		Actor.ledgeFlag = false;
		Actor.gapFlag = false;
		Actor.exitFlag = false;
		Actor.ledgeSeenFlag = false;
		Actor.safeFlag = true;
		// A box whose bottom is off the map sets nothing but hitPlayerFlag, and that only 20 or
		// more pixels below the bottom edge.
		if (box[3] >= Actor.viewHeight - 1 || box[3] < 1) {
			if (box[3] >= Actor.viewHeight + 20) {
				Actor.hitPlayerFlag = true;
			}
			return;
		}
		if (box[1] < 1) {
			box[1] = 1;
		}
		// The side borders of the map block like walls, counted ahead or behind according to dir.
		if (box[0] <= 1) {
			if (dir > 0) {
				Actor.blockedBehind = true;
			} else {
				Actor.blockedAhead = true;
			}
		}
		if (box[2] >= Actor.viewWidth - 2) {
			if (dir < 0) {
				Actor.blockedBehind = true;
			} else {
				Actor.blockedAhead = true;
			}
		}
		final int x0 = box[0] / 8;
		final int x1 = box[2] / 8;
		final int y0 = box[1] / 8;
		final int y1 = box[3] / 8;
		final int mid = (box[0] + box[2]) / 16;
		final int xl = (box[0] - 1) / 8;
		final int xr = (box[2] + 1) / 8;
		final int yt = (box[1] - 1) / 8;
		final int yb = (box[3] + 1) / 8;
		int edgeBit;
		int trailOut;
		int leadOut;
		int trail;
		int lead;
		// lead is the tile column of the leading edge, and leadOut the column holding the pixel
		// just beyond it; trail and trailOut are the same at the back. edgeBit is the pixel within
		// a tile on the leading side: 7 facing right, 0 facing left.
		if (dir > 0) {
			edgeBit = 7;
			trailOut = xl;
			leadOut = xr;
			trail = x0;
			lead = x1;
		} else {
			edgeBit = 0;
			trailOut = xr;
			leadOut = xl;
			trail = x1;
			lead = x0;
		}
		final int rowBase = y0 * Actor.mapStride;
		final int rowBottom = y1 * Actor.mapStride;
		int spare2;
		int spare1;
		spare1 = (spare2 = 0);
		final int probe = rowBottom + lead;
		// ledgeSeenFlag means a kind 2 tile in the feet row under the leading column, with a solid
		// tile beyond it. ledgeX is that column's leading pixel in 8.8.
		if ((Actor.tileData[probe] & 0xF) == 2 && (Actor.tileData[probe + dir] & 0x4F) >= 3) {
			Actor.ledgeSeenFlag = true;
			Actor.ledgeX = lead * 8 + edgeBit << 8;
		}
		int cursor = rowBase + leadOut;
		int row = y0 - 1;
		// Walks the column just ahead from the top row to the bottom. Solid tiles block, and a
		// solid tile in the feet row also sets ledgeFlag. A kind 4 tile with a free tile above
		// gives exitFlag, at the pixel above that row.
		while (row != y1) {
			++row;
			final int b3 = Actor.tileData[cursor];
			if ((b3 & 0xF) == 4 && (Actor.tileData[cursor - Actor.mapStride] & 0x4F) < 3) {
				Actor.exitFlag = true;
				Actor.exitX = lead * 8 + edgeBit << 8;
				Actor.exitY = row * 8 - 1 << 8;
			}
			if ((b3 & 0x4F) >= 3) {
				Actor.blockedAhead = true;
				if (row == y1) {
					Actor.ledgeFlag = true;
				}
			}
			cursor += Actor.mapStride;
		}
		// Scans the row holding the pixel just under the feet, from the leading column back to the
		// trailing one. A kind 4 tile sets gapFlag; gapDir is -dir when the next tile toward dir
		// is below 3, and gapX is the pixel just outside the column. A solid tile sets
		// nearPlayerFlag, plus the edge or midpoint flag at the lead, trail or centre column; a
		// solid kind 5 tile sets hitPlayerFlag.
		int scanB = rowBottom + lead;
		if (yb > y1) {
			scanB += Actor.mapStride;
		}
		int lead2 = lead + dir;
		// A kind 4 tile under the leading column clears safeFlag.
		if ((Actor.tileData[scanB] & 0xF) == 4) {
			Actor.safeFlag = false;
		}
		while (lead2 != trail) {
			lead2 -= dir;
			final int b3 = Actor.tileData[scanB];
			if ((b3 & 0xF) == 4) {
				Actor.gapFlag = true;
				Actor.gapDir = ((Actor.tileData[scanB + dir] & 0xF) < 3) ? (-dir) : dir;
				Actor.gapY = yb * 8 - 1 << 8;
				Actor.gapX = lead2 * 8 + ((Actor.gapDir > 0) ? -1 : 8) << 8;
			}
			if ((b3 & 0x4F) >= 3) {
				Actor.nearPlayerFlag = true;
				if (lead2 == lead) {
					Actor.edgeLeftFlag = true;
				}
				if (lead2 == trail) {
					Actor.edgeRightFlag = true;
				}
				if (lead2 == mid) {
					Actor.midpointFlag = true;
				}
				if ((b3 & 0xF) == 5) {
					Actor.hitPlayerFlag = true;
				}
			}
			scanB -= dir;
		}
		// blockedBehind comes from the trailing outer column over the box's rows.
		int left = rowBase + trailOut;
		for (int row2 = y0 - 1; row2 != y1; ++row2, left += Actor.mapStride) {
			int b3;
			if (((b3 = Actor.tileData[left]) & 0x4F) >= 3) {
				Actor.blockedBehind = true;
			}
		}
		// Any solid tile in the column next to the leading one, over the box's rows, clears
		// safeFlag.
		int diag = rowBase + lead + dir;
		for (int row3 = y0 - 1; row3 != y1; ++row3, diag += Actor.mapStride) {
			int b3;
			if (((b3 = Actor.tileData[diag]) & 0x4F) >= 3) {
				Actor.safeFlag = false;
			}
		}
		// Scans the row holding the pixel just above the top, from lead to trail. Solid tiles set
		// blockedBelow. A kind 4 tile with a solid neighbour toward dir, away from the trailing
		// column, gives exitFlag above that row.
		int low = rowBase + lead;
		if (yt < y0) {
			low -= Actor.mapStride;
		}
		int lead3 = lead + dir;
		while (lead3 != trail) {
			lead3 -= dir;
			final int b3 = Actor.tileData[low];
			if ((b3 & 0xF) == 4 && (Actor.tileData[low + dir] & 0xF) >= 3 && lead3 != trail) {
				Actor.exitFlag = true;
				Actor.exitY = yt * 8 - 1 << 8;
				Actor.exitX = lead3 * 8 + ((dir > 0) ? -1 : 8) << 8;
			}
			if ((b3 & 0x4F) >= 3) {
				Actor.blockedBelow = true;
			}
			low -= dir;
		}
		int b3;
		// That exit is dropped when the trailing column of the same row is solid as well.
		if (Actor.blockedBelow && Actor.exitFlag && ((b3 = Actor.tileData[low + dir]) & 0x4F) >= 3) {
			Actor.exitFlag = false;
		}
	}
	
	/**
	 * Returns the closest other live object whose typeId is type or whose type shares a bit of
	 * mask in GameScreen.tileFlags. A positive dirX or dirY keeps only larger coordinates, a
	 * negative one only smaller, and 0 either side. Distance is GameScreen.approxDistance in
	 * pixels; a maxDist above 0 is an exclusive limit, and on a tie the object met first in the
	 * active list wins.
	 */
	final Actor findNearest(final int type, final int mask, final int maxDist, final int dirX, final int dirY) {
		Actor result = null;
		int best = (maxDist > 0) ? maxDist : Integer.MAX_VALUE;
		int minDx = 0;
		int maxDx = 0;
		int minDy = 0;
		int maxDy = 0;
		if (dirX >= 0) {
			maxDx = Integer.MAX_VALUE;
		}
		if (dirX <= 0) {
			minDx = Integer.MIN_VALUE;
		}
		if (dirY >= 0) {
			maxDy = Integer.MAX_VALUE;
		}
		if (dirY <= 0) {
			minDy = Integer.MIN_VALUE;
		}
		for (int idx = GameScreen.activeHead; idx >= 0; idx = GameScreen.nextIndex[idx]) {
			final Actor other;
			if ((other = GameScreen.objects[idx]).typeId != type && (mask & GameScreen.tileFlags[other.typeId]) == 0x0) {
				continue;
			}
			if (other.activeIndex == this.activeIndex) {
				continue;
			}
			final int dx = other.posX - this.posX;
			final int dy = other.posY - this.posY;
			if (dx <= minDx || dx >= maxDx || dy <= minDy || dy >= maxDy) {
				continue;
			}
			int dist;
			if ((dist = GameScreen.approxDistance(dx >> 8, dy >> 8)) >= best) {
				continue;
			}
			result = other;
			best = dist;
		}
		return result;
	}
	
	/**
	 * Returns the first live object, other than this, whose type has bit 8 in GameScreen.tileFlags
	 * and which has bit 0x8. It must lie on the dir side (equal x counts only for positive dir),
	 * and its body must overlap this body widened by dir pixels on the leading side. A dir of 0
	 * finds nothing.
	 */
	final Actor findPushTarget(final int dir) {
		if (dir == 0) {
			return null;
		}
		for (int idx = GameScreen.activeHead; idx >= 0; idx = GameScreen.nextIndex[idx]) {
			final Actor lc;
			if (0x0 == (GameScreen.tileFlags[(lc = GameScreen.objects[idx]).typeId] & 0x8) || lc == this) {
				continue;
			}
			if ((dir ^ lc.posX - this.posX) < 0) {
				continue;
			}
			if (!lc.hasFlag(-2147483640)) {
				continue;
			}
			this.copyBox(1, Actor.boxA);
			lc.copyBox(1, Actor.boxB);
			if (dir > 0) {
				Actor.boxA[2] += (short)dir;
			} else {
				Actor.boxA[0] += (short)dir;
			}
			if (!GameScreen.rectsOverlap(Actor.boxA, Actor.boxB)) {
				continue;
			}
			return lc;
		}
		return null;
	}
	
	/**
	 * Removes a live object and records it as gone. Bit 0x80 is dropped so nothing holds the slot,
	 * bit 0x2 is set (and 0x10 when flagged), and the flags masked with 0x300000FF go to shared
	 * slot 1, where initialize will refuse the record. It then returns the slot to GameScreen and
	 * drops any target claim.
	 */
	final void retire(final boolean flagged) {
		if (this.activeIndex < 0) {
			return;
		}
		this.clearFlags(-2147483520);
		this.setFlags(-2147483646);
		if (flagged) {
			this.setFlags(-2147483632);
		}
		this.velX = 0;
		if (this.dataIndex >= 0) {
			this.setSlot((short)16385, this.flags & 0x300000FF);
		}
		// The next index is read before the release, and GameScreen.sortCursor moves to it when it
		// pointed at this slot.
		final int slot = this.activeIndex;
		final int next = GameScreen.nextIndex[slot];
		if (GameScreen.releaseObject(this.activeIndex) != null) {
			this.unlink();
			if (GameScreen.sortCursor == slot) {
				GameScreen.sortCursor = next;
			}
		}
	}
	
	/**
	 * Spawns at an offset in 8.8, mirrored in x when facing left.
	 */
	final Actor spawnRelative(final int type, final int anim, final boolean left, final int dx, final int dy) {
		return spawn(type, anim, this.posX + (left ? (-dx) : dx), this.posY + dy, left);
	}
	
	/**
	 * Takes a slot without a record from GameScreen.acquireObject and places it at x and y in 8.8.
	 * It then resets the object for its type and sets the facing before starting anim; -1 keeps
	 * the slot's animation number. Bit 0x8 is set last, which findPushTarget requires.
	 */
	static final Actor spawn(final int type, final int anim, final int x, final int y, final boolean left) {
		final Actor actor;
		(actor = GameScreen.acquireObject(-1, true)).posX = x;
		actor.posY = y;
		actor.typeId = type;
		if (anim != -1) {
			actor.animFrame = anim;
		}
		actor.layerIndex = ((type < 0) ? -1 : (int)GameScreen.hudIndexes[actor.typeId]);
		actor.reset();
		actor.setFacing(left ? -1 : 1);
		if (anim != -1) {
			actor.setAnimation(anim);
		}
		actor.setFlags(-2147483640);
		return actor;
	}
	
	/**
	 * Enemy type 8. Each tick it may engage the player and handles a pending hit flagged by
	 * receiveHit. It then steps its mode, switches animation when nextState differs, checks the
	 * floor and obstacles while moving, and integrates velocity and acceleration. Any mode change
	 * restarts stateTimer.
	 */
	final void updateChase() {
		++this.stateTimer;
		this.nextState = this.animFrame;
		final Actor player = GameScreen.player;
		final int oldMode = this.mode;
		final int dist = GameScreen.approxDistance(player.posX - this.posX >> 8, player.posY - this.posY >> 8);
		GameScreen.visibleCount = this.ammo;
		// Within 96 pixels and alive, it claims the player. Seeing the player raises alertFlag and
		// puts the player into state 13, unless the player is in animation 5, 6 or 12 or locked.
		// Being more than 87 pixels away while out of sight clears the alert.
		if (this.ammo > 0 && dist < 96) {
			this.claimLeft();
			if (this.isNearPlayer()) {
				if (!Actor.alertFlag && GameScreen.player.animFrame != 5 && GameScreen.player.animFrame != 6 && GameScreen.player.animFrame != 12 && !Actor.lockedFlag) {
					Actor.alertFlag = true;
					GameScreen.needsRepaint = true;
					GameScreen.player.setState(13);
				}
				this.claimRight();
			} else if (Math.abs((GameScreen.player.posX >> 8) - (this.posX >> 8)) > 87 && Actor.alertFlag) {
				Actor.alertFlag = false;
				GameScreen.needsRepaint = true;
			}
		}
		final boolean touching = this.collidesWith(player);
		short action = 0;
		// A hit from receiveHit (bit 0x100, damage in slot 9) turns it around when bit 0x800 is
		// set, otherwise toward the player, and starts mode 7.
		if (this.hasFlag(1073742080)) {
			this.clearFlags(1073742080);
			action = this.getSlot((short)8201);
			if (this.hasFlag(1073743872)) {
				this.mirror();
			} else {
				this.setFacing(player.posX - this.posX);
			}
			this.mode = 7;
			if (this.animFrame != 4) {
				this.clearFlags(1207959552);
			}
		}
		int tileX = (this.posX >> 8) / 8;
		final int tileY = (this.posY >> 8) / 8 + 1;
		switch (this.mode) {
			case 1: {
				// Mode 1 waits in animation 3 for its first 6 ticks, and after that while the
				// player is at least shared slot 10 pixels away. Otherwise it turns around into
				// mode 8.
				if (!this.isNearPlayer() && !touching) {
					if (this.stateTimer <= 6 || this.distanceTo(player) >= this.getSlot((short)16394)) {
						this.nextState = 3;
						break;
					}
					this.mirror();
					this.mode = 8;
					this.nextState = 1;
					break;
				}
				this.mode = 3;
				break;
			}
			case 3: {
				this.mode = 4;
				this.nextState = 3;
				this.faceToward(player);
				break;
			}
			case 4: {
				if (!this.isNearPlayer()) {
					this.mode = 25;
					break;
				}
				// Farther than 18 pixels, it walks in animation 1 only when nothing blocks ahead,
				// the tile under it is kind 3 or 4, and safeFlag holds. Otherwise it stands in
				// animation 3.
				if (this.distanceTo(player) > 18) {
					final int tile = getTile(tileX, tileY);
					this.nextState = 1;
					GameScreen.applyObjectAction(0);
					if (!Actor.blockedAhead && (tile == 3 || tile == 4) && Actor.safeFlag) {
						break;
					}
					this.nextState = 3;
					Actor.safeFlag = true;
					break;
				}
				// Close and after 9 ticks, it enters mode 6. The animation changes only when its
				// top is above the player's y or the player is in mode 6: to 0 while the player
				// has hit points, else to 3.
				if (this.stateTimer > 9) {
					this.mode = 6;
					if ((this.posY >> 8) + this.getSlot((short)8221) >= player.posY >> 8 && player.mode != 6) {
						break;
					}
					if (player.ammo > 0) {
						this.nextState = 0;
						break;
					}
					this.nextState = 3;
					break;
				}
				// When the player has bit 0x20000, a result of 1 from GameScreen.randomRange(1, 8)
				// starts mode 16 with animation 5. The bit is cleared either way.
				if (GameScreen.player.hasFlag(1073872896)) {
					if (GameScreen.randomRange(1, 8) == 1) {
						this.mode = 16;
						this.nextState = 5;
						GameScreen.player.clearFlags(1073872896);
						break;
					}
					GameScreen.player.clearFlags(1073872896);
				}
				this.nextState = 3;
				break;
			}
			case 6: {
				// Mode 6 calls receiveHit on the player on each tick its second box reaches the
				// player, until the animation finishes and it returns to mode 4.
				if (this.hasFlag(1207959552)) {
					this.nextState = 0;
					this.mode = 4;
					this.nextState = 3;
					break;
				}
				if (this.canReachPlayer()) {
					player.receiveHit(this, 1);
				}
				break;
			}
			case 7: {
				// Mode 7 plays the hit. While it runs without bit 0x800, a non-zero damage shows
				// animation 4. At its end the enemy goes back to mode 4, or with no hit points
				// left to mode 10 with animation 8.
				if (!this.hasFlag(1207959552) && !this.hasFlag(1073743872)) {
					if (action != 0) {
						this.nextState = 4;
						GameScreen.needsRepaint = true;
					}
					break;
				}
				this.mode = 4;
				this.nextState = 3;
				if (this.ammo <= 0) {
					if (this.hasFlag(1073743872)) {
						this.nextState = 8;
					} else {
						this.nextState = 8;
					}
					this.mode = 10;
				}
				break;
			}
			case 8: {
				if (this.stateTimer > 36) {
					this.mode = 1;
					this.nextState = 3;
				}
				break;
			}
			case 10: {
				// Mode 10 moves with tile collision. At the animation's end it dies, with shared
				// slot 12 as the retire flag, and adds one to GameScreen.extraCount.
				this.moveInto(this.velX, this.velY);
				if (this.hasFlag(1207959552)) {
					this.die((short)16396);
					++GameScreen.extraCount;
					return;
				}
				break;
			}
			case 16: {
				if (this.stateTimer >= 20) {
					this.mode = 4;
					this.nextState = 3;
				}
				break;
			}
			case 22: {
				if (this.stateTimer > 120) {
					this.mode = 1;
				}
				break;
			}
			case 25: {
				if (this.stateTimer > 10) {
					this.mode = 1;
				}
				break;
			}
			case 27: {
				if (this.hasFlag(1207959552)) {
					this.die((short)16396);
				}
				break;
			}
			default: {
				break;
			}
		}
		if (oldMode != this.mode) {
			this.stateTimer = 0;
		}
		if (this.nextState != this.animFrame) {
			this.setAnimation(this.nextState);
		}
		// While moving, it stops at tile blocks. On solid ground under both edges it stops at a
		// push target 8 pixels ahead other than pool slot 0. Otherwise it stops when the tile
		// under its column is not kind 3 or 4; in mode 7 the column behind its facing is checked.
		if (this.velX != 0) {
			GameScreen.applyObjectAction(0);
			if (!Actor.blockedAhead && !Actor.blockedBehind) {
				if (Actor.edgeRightFlag && Actor.edgeLeftFlag) {
					Actor other;
					if ((other = this.findPushTarget((this.velX > 0) ? 8 : (-8))) != null && other.activeIndex != 0) {
						this.accelX = 0;
						this.velX = 0;
					}
				} else {
					if (this.mode == 7) {
						tileX += this.hasFlag(-2147483647) ? 1 : -1;
					}
					int tile;
					if ((tile = getTile(tileX, tileY)) != 3 && tile != 4) {
						this.velX = 0;
					}
				}
			} else {
				this.velX = 0;
			}
			if (this.velX == 0 && this.mode != 7 && this.mode != 10) {
				this.setAnimation(3);
			}
		}
		// Position advances by the old velocity before acceleration is added.
		this.posX += this.velX;
		this.velX += this.accelX;
		this.posY += this.velY;
		this.velY += this.accelY;
	}
	
	/**
	 * Leaves behind a type 4 object facing the same way, which retires at the end of its
	 * animation. It also leaves a type 1 object 5000 (about 19.5 pixels in 8.8) higher, which
	 * interactPlayer collects. The object is then marked 0x20, retired with the flag read from
	 * slot key, and its flags are stored. An active alert ends, and the player goes to state 43.
	 */
	final void die(final short key) {
		final boolean facingLeft = this.hasFlag(-2147483647);
		int zero = 0;
		this.spawnRelative(4, 0, facingLeft, 0, 0);
		this.spawnRelative(1, 1, false, 0, -5000);
		this.setFlags(-2147483616);
		this.retire(this.getSlot(key) != 0);
		this.setSlot((short)16385, this.flags & 0x300000FF);
		if (Actor.alertFlag) {
			Actor.alertFlag = false;
			GameScreen.needsRepaint = true;
			GameScreen.player.setState(43);
		}
		GameScreen.flashLength = 0;
	}
	
	/**
	 * Applies dmg to a non-player object; the player is handled by attackTarget. The return value
	 * says whether the hit was taken, and moveResult how it went. Damage is subtracted first and
	 * given back when the hit is blocked.
	 */
	final boolean receiveHit(final Actor attacker, final int dmg) {
		if (this.isPlayerType()) {
			return GameScreen.player.attackTarget(attacker, dmg);
		}
		// Type 9 may switch to mode 5 first, when GameScreen.randomRange(1, 9) exceeds 5.
		if (this.typeId == 9 && GameScreen.randomRange(1, 9) > 5) {
			this.setMode(5);
		}
		if (this.mode == 10) {
			return false;
		}
		Actor.moveResult = 1;
		this.ammo -= dmg;
		switch (this.typeId) {
			case 8: {
				// A type 8 in animation 5 blocks the player's hits. Otherwise the damage is left
				// in slot 9 with bit 0x100 for updateChase.
				if (this.animFrame == 5 && attacker == GameScreen.player) {
					Actor.moveResult = -1;
					this.ammo += dmg;
					return false;
				}
				this.setSlot((short)8201, dmg);
				this.setFlags(1073742080);
				return true;
			}
			case 9: {
				// Type 9 blocks the player in animations 7 and 2 and goes to mode 5. Other hits
				// start mode 6, with the damage in slot 1.
				if (this.animFrame != 7 && this.animFrame != 2 || attacker != GameScreen.player) {
					this.setSlot((short)8193, dmg);
					this.setMode(6);
					return true;
				}
				Actor.moveResult = 1;
				this.ammo += dmg;
				this.setMode(5);
				return false;
			}
			default: {
				// Other types keep the reduced hit points but report no effect.
				Actor.moveResult = 0;
				return false;
			}
		}
	}
	
	/**
	 * Offers this object as the player's left or right target by comparing box centres. Each
	 * centre is posX plus half the sum of the body edges, in 8.8; shifting the sum by 7 halves and
	 * scales it at once. A target already claimed on that side stays when it is at least as close
	 * to the player.
	 */
	final void claimLeft() {
		final Actor aU = GameScreen.player;
		final boolean leftSide;
		final Actor target;
		if (leftSide = (this.posX + (this.getSlot((short)8222) + this.getSlot((short)8220) << 7) < aU.posX + (aU.getSlot((short)8222) + aU.getSlot((short)8220) << 7))) {
			target = Actor.leftTarget;
		} else {
			target = Actor.rightTarget;
		}
		if (target != null && GameScreen.approxDistance(aU.posX - target.posX, aU.posY - target.posY) <= GameScreen.approxDistance(aU.posX - this.posX, aU.posY - this.posY)) {
			return;
		}
		if (leftSide) {
			Actor.leftTarget = this;
			return;
		}
		Actor.rightTarget = this;
	}
	
	/**
	 * Does the same for leftNeighbor and rightNeighbor, choosing the side by plain positions.
	 */
	final void claimRight() {
		final int zeroA = 0;
		final int zeroB = 0;
		final Actor aU = GameScreen.player;
		Actor target;
		if (this.posX < GameScreen.player.posX) {
			target = Actor.leftNeighbor;
		} else {
			target = Actor.rightNeighbor;
		}
		if (target != null && GameScreen.approxDistance(aU.posX - target.posX, aU.posY - target.posY) <= GameScreen.approxDistance(aU.posX - this.posX, aU.posY - this.posY)) {
			return;
		}
		if (this.posX < GameScreen.player.posX) {
			Actor.leftNeighbor = this;
			return;
		}
		Actor.rightNeighbor = this;
	}
	
	/**
	 * Type 1 on body contact with the player: animation 1 adds to killCount and retires. Animation
	 * 2 ends the level when the player is in mode 0 and not in animation 33, and either the level
	 * index is 6 or key bit 16384 was just pressed.
	 */
	final void interactPlayer() {
		if (this.collidesWith(GameScreen.player)) {
			switch (this.animFrame) {
				case 1: {
					Actor.killCount++;
					GameScreen.needsRepaint = true;
					this.setFlags(-2147483616);
					this.retire(false);
					break;
				}
				case 2: {
					if (GameScreen.player.animFrame != 33 && (GameScreen.levelIndex == 6 || GameScreen.isJustPressed(16384)) && GameScreen.player.mode == 0) {
						GameScreen.playTrack(0);
						this.retire(false);
						GameScreen.levelDone = true;
						GameScreen.keysJustPressed = 0;
						GameScreen.player.setAnimation(0);
					}
					break;
				}
				default: {
					break;
				}
			}
			GameScreen.needsRepaint = true;
		}
	}
	
	/**
	 * Type 3, used only with a record. Animation 5 retires on contact. Otherwise the player
	 * entering its record area arms it (bit 0x100), restarts its animation and holds the slot with
	 * bit 0x80. Each time the animation finishes, it restarts and stateTimer counts, and at 10
	 * both bits clear so it can fire again.
	 */
	final void updateTrigger() {
		if (this.dataIndex < 0) {
			return;
		}
		if (this.collidesWith(GameScreen.player)) {
			switch (this.animFrame) {
				case 5: {
					this.setFlags(-2147483616);
					this.retire(false);
					break;
				}
				default: {
					break;
				}
			}
		}
		final Actor aU = GameScreen.player;
		if (this.hasFlag(1207959552)) {
			++this.stateTimer;
			this.setAnimation(this.animFrame);
			if (this.stateTimer >= 10) {
				this.clearFlags(-2147483520);
				this.clearFlags(1073742080);
			}
		}
		if (!this.hasFlag(1073742080) && this.collidesPlayer()) {
			this.setFlags(1073742080);
			// Animation 10 writes the player's position (in pixels, as initialize expects), flags
			// and type into the player's record. It then retires and saves the level.
			if (this.animFrame == 10) {
				aU.setSlot((short)16388, this.posX >> 8);
				aU.setSlot((short)16389, this.posY >> 8);
				aU.setSlot((short)16385, aU.flags & 0x300000FF);
				aU.setSlot((short)16384, aU.typeId);
				this.retire(false);
				GameScreen.saveLevelState();
			}
			this.stateTimer = 0;
			this.setAnimation(this.animFrame);
			this.setFlags(-2147483520);
		}
	}
	
	/**
	 * Type 7 steps its animation one group up, from 0 to 3, on each tick the player is in its
	 * record area, and one group down otherwise. In contact, its second box deals 19 to the player
	 * and 99 to the nearest object whose type has bit 1 in GameScreen.tileFlags.
	 */
	final void updateFollower() {
		if (this.collidesPlayer()) {
			switch (this.animFrame) {
				case 0: {
					this.setAnimation(1);
					break;
				}
				case 1: {
					this.setAnimation(2);
					break;
				}
				case 2: {
					this.setAnimation(3);
					break;
				}
				default: {
					break;
				}
			}
			if (this.canReachPlayer()) {
				GameScreen.player.receiveHit(this, 19);
			}
			Actor lc;
			if ((lc = this.findNearest(-1, 1, -1, 0, 0)) != null) {
				this.copyBox(2, Actor.boxA);
				lc.copyBox(1, Actor.boxB);
				if (GameScreen.rectsOverlap(Actor.boxA, Actor.boxB)) {
					lc.receiveHit(this, 99);
					return;
				}
			}
		} else {
			switch (this.animFrame) {
				case 1: {
					this.setAnimation(0);
					break;
				}
				case 2: {
					this.setAnimation(1);
					return;
				}
				case 3: {
					this.setAnimation(2);
					return;
				}
				default: {
					break;
				}
			}
		}
	}
	
	/**
	 * Type 5 is pressed while its body overlaps the nearest object whose type has bit 8 in
	 * GameScreen.tileFlags. The first press sets bits 0x40, 0x100 and 0x80 and plays animation 1.
	 * Once free, it stays down for more than shared slot 12 times 3 ticks, then clears the bits
	 * and returns to animation 0.
	 */
	final void updateSwitch() {
		boolean triggered = false;
		Actor lc;
		if ((lc = this.findNearest(-1, 8, -1, 0, 0)) != null) {
			triggered = this.collidesWith(lc);
		}
		if (triggered) {
			final short linkId;
			if ((linkId = this.getSlot((short)16394)) >= 0) {
				// Each pressed tick sets the object named by shared slot 10 to mode 1 (slot 11 is
				// 0) or mode 3 (slot 11 is 1). For an updateWalker object in mode 1, this keeps
				// restarting its wait while the switch stays pressed.
				final Actor lc2 = this.getLinkedActor(linkId);
				final short linkState;
				if ((linkState = this.getSlot((short)16395)) == 0) {
					lc2.mode = 1;
				} else if (linkState == 1) {
					lc2.mode = 3;
				}
			}
			if (!this.hasFlag(1073742080)) {
				this.setFlags(-2147483584);
				this.setFlags(1073742080);
				this.setAnimation(1);
				this.setFlags(-2147483520);
			}
		} else if (this.hasFlag(1073742080)) {
			final short delay = this.getSlot((short)16396);
			if (this.stateTimer > delay * 3) {
				this.clearFlags(-2147483584);
				this.clearFlags(1073742080);
				this.clearFlags(-2147483520);
				this.setAnimation(0);
				this.stateTimer = 0;
			} else {
				++this.stateTimer;
			}
		}
	}
	
	/**
	 * Returns the live object for record idx. When it is not live, GameScreen.getObject brings it
	 * in. Its record area grows to the union with this object's area, is stored back through
	 * setBox, and GameScreen.objectMasks is recomputed for it.
	 */
	final Actor getLinkedActor(final int idx) {
		if (GameScreen.objectSlots[idx] < 0) {
			final Actor lc = GameScreen.getObject(idx);
			GameScreen.getObjectBounds(idx, Actor.boxA);
			GameScreen.getObjectBounds(this.dataIndex, Actor.boxB);
			GameScreen.unionRect(Actor.boxA, Actor.boxB);
			lc.setBox(Actor.boxA);
			GameScreen.objectMasks[lc.dataIndex] = GameScreen.computeTileMask(Actor.boxA);
		}
		return GameScreen.objects[GameScreen.objectSlots[idx]];
	}
	
	/**
	 * Writes a pixel box into shared slots 6 to 9.
	 */
	final void setBox(final short[] box) {
		this.setSlot((short)16390, box[0]);
		this.setSlot((short)16391, box[1]);
		this.setSlot((short)16392, box[2]);
		this.setSlot((short)16393, box[3]);
	}
	
	/**
	 * Type 6 moves vertically against its resting line in slot 1. Mode 1 rises by its frame speed
	 * until its top reaches the line less its body height. Mode 2 waits for more than shared slot
	 * 10 times 3 ticks, retiring when slot 10 is negative. Mode 3 comes back down 3 pixels a tick
	 * to the line and then rests in mode 0.
	 */
	final void updateWalker() {
		final short goal = this.getSlot((short)8193);
		// feetY is the body top. limit is the line raised by the body height: a line of 200 and a
		// height of 40 give 160.
		final int limit = goal - (this.getSlot((short)8223) - this.getSlot((short)8221));
		final int feetY = (this.posY >> 8) + this.getSlot((short)8221);
		int step = this.velY >> 8;
		switch (this.mode) {
			case 1: {
				this.setFlags(-2147483520);
				if (feetY > limit) {
					// Rising turns a positive speed upward and cuts the step so the top never
					// passes limit.
					if (step > 0) {
						step = -step;
					}
					if (step < limit - feetY) {
						step = limit - feetY;
					}
					break;
				}
				this.stateTimer = 0;
				this.mode = 2;
				break;
			}
			case 2: {
				final short delay;
				if ((delay = this.getSlot((short)16394)) < 0) {
					this.retire(false);
					return;
				}
				if (this.stateTimer > delay * 3) {
					this.mode = 3;
					this.stateTimer = 0;
					break;
				}
				++this.stateTimer;
				break;
			}
			case 3: {
				if (feetY >= goal) {
					this.clearFlags(-2147483520);
					this.mode = 0;
					break;
				}
				step = 3;
				if (3 > goal - feetY) {
					step = goal - feetY;
				}
				// The step down is applied to posY only to test the player, then undone; the real
				// move happens in the tile update below.
				this.posY += step << 8;
				// A player beneath the line in mode 6 is pushed 8 pixels against its facing and
				// dropped into state 5, keeping its front edge and top. In any other mode the
				// player takes 1 damage.
				if (this.collidesWith(GameScreen.player) && GameScreen.player.posY >> 8 > this.getSlot((short)8193)) {
					if (GameScreen.player.mode == 6) {
						final Actor player = GameScreen.player;
						player.posX += (GameScreen.player.hasFlag(-2147483647) ? 8 : (-8)) << 8;
						GameScreen.player.setState(5);
						GameScreen.player.moveAndState(GameScreen.player.nextState, (short)8214, (short)8221);
					} else {
						GameScreen.player.receiveHit(this, 1);
					}
				}
				this.posY -= step << 8;
				break;
			}
			default: {
				break;
			}
		}
		// The solid tiles span from the line down to the body bottom. They are cleared at the old
		// position, the body moves, and they are set at the new one. Rising shrinks this area to
		// nothing once the bottom reaches the line.
		if (step != 0 && (this.mode == 1 || this.mode == 3)) {
			this.copyBox(1, Actor.boxA);
			Actor.boxA[1] = (short)goal;
			markTiles(Actor.boxA, 64, false);
			this.posY += step << 8;
			this.copyBox(1, Actor.boxA);
			Actor.boxA[1] = (short)goal;
			markTiles(Actor.boxA, 64, true);
		}
	}
	
	/**
	 * Type 4 retires as soon as animation 0 or 9999 finishes.
	 */
	final void updateTimed() {
		Object placeholder = null;
		switch (this.animFrame) {
			case 0: {
				if (this.hasFlag(1207959552)) {
					this.retire(false);
					return;
				}
				break;
			}
			case 9999: {
				if (this.hasFlag(1207959552)) {
					this.retire(false);
				}
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * True when the player is within 78 pixels across and 7 up or down, whichever way this faces.
	 * Otherwise this must face the player, be less than 31 pixels away vertically and at most 132
	 * by GameScreen.approxDistance. It also needs line of sight to the player's body bottom or
	 * top.
	 */
	final boolean isNearPlayer() {
		final Actor aU = GameScreen.player;
		final int selfX = this.posX >> 8;
		final int selfY = this.posY >> 8;
		final int playerX = aU.posX >> 8;
		final int playerY = aU.posY >> 8;
		if (Math.abs(playerX - selfX) < 79 && Math.abs(playerY - selfY) < 8) {
			return true;
		}
		// selfX > playerX equals facing left exactly when this faces the player.
		if (selfX > playerX != this.hasFlag(-2147483647)) {
			return false;
		}
		int zero = 0;
		if (Math.abs(playerY - selfY) >= 31) {
			return false;
		}
		if (GameScreen.approxDistance(selfX - playerX, selfY - playerY) > 132) {
			return false;
		}
		if (!GameScreen.isLineOfSight(selfX, selfY, playerX, playerY + aU.getSlot((short)8223)) && !GameScreen.isLineOfSight(selfX, selfY, playerX, playerY + aU.getSlot((short)8221))) {
			return false;
		}
		return true;
	}
	
	/**
	 * Overlap of this object's second box with the player's body.
	 */
	final boolean canReachPlayer() {
		this.copyBox(2, Actor.boxA);
		GameScreen.player.copyBox(1, Actor.boxB);
		return GameScreen.rectsOverlap(Actor.boxA, Actor.boxB);
	}
	
	/**
	 * Gap along x between the bodies, from the right edge of the left one to the left edge of the
	 * right one; it is negative when they overlap. Bodies spanning 90 to 110 and 115 to 135 give
	 * 5.
	 */
	final int distanceTo(final Actor other) {
		int dist;
		if (this.posX < other.posX) {
			dist = (other.posX >> 8) + other.getSlot((short)8220) - ((this.posX >> 8) + this.getSlot((short)8222));
		} else {
			dist = (this.posX >> 8) + this.getSlot((short)8220) - ((other.posX >> 8) + other.getSlot((short)8222));
		}
		return dist;
	}
	
	/**
	 * Makes this the active object, then lets it drop up to 64 pixels (16384 in 8.8), so moveInto
	 * settles it on the first solid tile below.
	 */
	final void resetPosition() {
		GameScreen.setActiveObject(this);
		this.moveInto(0, 16384);
	}
	
	/**
	 * x for this object that puts its edge facing the other against the other's edge facing it.
	 * Assigning it moves this flush with the other.
	 */
	final int horizontalGap(final Actor other) {
		return this.edgeDistance(this.isBehind(other) ? (short)8214 : (short)8215, other, other.isBehind(this) ? (short)8214 : (short)8215);
	}
	
	/**
	 * The posX, in 8.8, at which this object's edge ownKey lies on the other's edge otherKey. With
	 * the other at x 200, its back edge at -6 and this front edge at 10, the result is 184 in
	 * pixels.
	 */
	final int edgeDistance(final short ownKey, final Actor other, final short otherKey) {
		return other.posX + (other.getSlot(otherKey) - this.getSlot(ownKey) << 8);
	}
	
	/**
	 * Puts this front edge against the other's back edge when both face the same way, else against
	 * its front edge.
	 */
	final int gapSameFacing(final Actor other) {
		return this.edgeDistance((short)8214, other, (this.facingSign() == other.facingSign()) ? (short)8215 : (short)8214);
	}
	
	/**
	 * Puts this back edge against the other's back edge when they face opposite ways, else against
	 * its front edge.
	 */
	final int gapOppositeFacing(final Actor other) {
		return this.edgeDistance((short)8215, other, (this.facingSign() != other.facingSign()) ? (short)8215 : (short)8214);
	}
	
	/**
	 * Switches to animation state while keeping the points named by keyA (x) and keyB (y) in
	 * place; -1 leaves that axis alone. The offset is added with the old frame's slot and
	 * subtracted with the new one's. A front edge of 10 before and 4 after moves posX by 6 pixels.
	 */
	final void moveAndState(final int state, final short keyA, final short keyB) {
		if (keyA != -1) {
			this.posX += this.getSlot(keyA) << 8;
		}
		if (keyB != -1) {
			this.posY += this.getSlot(keyB) << 8;
		}
		this.nextState = state;
		this.setAnimation(state);
		if (keyA != -1) {
			this.posX -= this.getSlot(keyA) << 8;
		}
		if (keyB != -1) {
			this.posY -= this.getSlot(keyB) << 8;
		}
	}
	
	/**
	 * Enemy type 9, a mode machine driven by setMode and GameScreen.randomRange. It claims the
	 * player each tick and stands down while the player is in animation 33. On sight it sets bit
	 * 0x200, claims the player as a neighbour and raises alertFlag. Most modes choose the next one
	 * when their animation finishes. Movement then stops at walls and push targets, without
	 * acceleration.
	 */
	final void updateHunt() {
		++this.stateTimer;
		this.claimLeft();
		if (GameScreen.player.animFrame == 33) {
			this.setMode(0);
			this.setAnimation(0);
			return;
		}
		if (this.isNearPlayer() && this.mode != 7) {
			this.claimRight();
			this.setFlags(1073742336);
			if (!Actor.alertFlag) {
				Actor.alertFlag = true;
				GameScreen.needsRepaint = true;
				GameScreen.player.setState(1);
			}
		}
		switch (this.mode) {
			case 0: {
				if (this.hasFlag(1073742336)) {
					// 25600 and 10240 in 8.8 are 100 and 40 pixels. Far away it walks; close by
					// after 2 ticks it idles or strikes; in between it turns to the player, then
					// idles or walks.
					if (Math.abs(GameScreen.player.posX - this.posX) > 25600) {
						this.setMode(1);
						break;
					}
					if (Math.abs(GameScreen.player.posX - this.posX) < 10240) {
						if (this.stateTimer > 2) {
							if (GameScreen.randomRange(1, 9) > 4) {
								this.setMode(0);
							} else {
								this.setMode(3);
							}
							this.setFlags(1073745920);
							this.stateTimer = 0;
						}
						break;
					}
					if (GameScreen.player.posX < this.posX) {
						this.setFlags(-2147483647);
					} else {
						this.clearFlags(-2147483647);
					}
					if (GameScreen.randomRange(1, 9) > 5) {
						this.setMode(0);
						break;
					}
					this.setMode(1);
				}
				break;
			}
			case 1: {
				if (this.hasFlag(1207959552)) {
					if (Math.abs(GameScreen.player.posX - this.posX) < 10240) {
						if (GameScreen.randomRange(1, 9) > 4) {
							this.setMode(0);
							break;
						}
						this.setMode(3);
						break;
					}
					this.setMode(0);
				}
				break;
			}
			case 2: {
				if (this.hasFlag(1207959552)) {
					if (Math.abs(GameScreen.player.posX - this.posX) < 10240) {
						if (GameScreen.randomRange(1, 9) > 4) {
							this.setMode(0);
							break;
						}
						this.setMode(3);
						break;
					}
					this.setMode(0);
				}
				break;
			}
			case 3: {
				// Mode 3 hits whenever its second box reaches the player, except in player mode
				// 12, and a landed hit sets bit 0x400.
				if (this.canReachPlayer()) {
					if (GameScreen.player.mode != 12) {
						GameScreen.player.receiveHit(this, 1);
					}
					if (Actor.moveResult > 0) {
						this.setFlags(1073742848);
					}
				}
				if (this.hasFlag(1207959552)) {
					if (this.hasFlag(1073745920)) {
						this.setMode(1073742848);
						this.clearFlags(1073742848);
					}
					if (GameScreen.randomRange(1, 9) > 5) {
						this.setMode(0);
						break;
					}
					this.setMode(5);
				}
				break;
			}
			case 4: {
				// Mode 4, at its end, shoves the player 10 pixels the way this faces and puts the
				// player in state 1, unless the player is in mode 12.
				if (this.hasFlag(1207959552)) {
					if (GameScreen.player.mode != 12) {
						GameScreen.player.posX = GameScreen.player.posX + this.facingSign() * 2560;
						GameScreen.player.setState(1);
						this.setMode(0);
						this.clearFlags(1073745920);
						break;
					}
					if (GameScreen.randomRange(1, 9) > 5) {
						this.setMode(0);
						break;
					}
					this.setMode(5);
				}
				break;
			}
			case 5: {
				if (this.hasFlag(1207959552)) {
					switch (GameScreen.randomRange(1, 9)) {
						case 1:
						case 2:
						case 3: {
							this.setMode(4);
							break;
						}
						case 4:
						case 5:
						case 6: {
							this.setMode(3);
							break;
						}
						default: {
							this.setMode(0);
							break;
						}
					}
				}
				break;
			}
			case 6: {
				if (this.hasFlag(1207959552)) {
					// Mode 6, at its end, picks a new mode while hit points remain. At 0 it ends
					// the alert and goes to mode 7. The hit counter in slot 0 is cleared either
					// way.
					if (this.ammo > 0) {
						switch (GameScreen.randomRange(1, 9)) {
							case 1: {
								this.setMode(4);
								break;
							}
							case 2:
							case 3:
							case 4:
							case 5: {
								this.setMode(5);
								break;
							}
							case 6: {
								this.setMode(3);
								break;
							}
							default: {
								this.setMode(0);
								break;
							}
						}
					} else {
						Actor.alertFlag = false;
						GameScreen.needsRepaint = true;
						GameScreen.player.setState(43);
						this.setMode(7);
					}
					this.setSlot((short)8192, 0);
				}
				GameScreen.needsRepaint = true;
				break;
			}
			case 7: {
				// Mode 7, at its end, removes the object with its record marked and returns the
				// player to state 0.
				if (this.hasFlag(1207959552)) {
					this.retire(false);
					this.setFlags(-2147483616);
					this.setSlot((short)16385, this.flags & 0x300000FF);
					GameScreen.player.setState(0);
				}
				break;
			}
			default: {
				break;
			}
		}
		// Stops against tile blocks or a push target 8 pixels ahead; a stop at a push target also
		// drops mode 1 back to mode 0.
		if (this.velX != 0) {
			GameScreen.applyObjectAction(0);
			if (!Actor.blockedAhead && !Actor.blockedBehind) {
				Actor lc;
				if ((lc = this.findPushTarget((this.velX > 0) ? 8 : (-8))) != null) {
					this.accelX = 0;
					this.velX = 0;
					if (this.mode == 1) {
						this.setMode(0);
						this.setAnimation(0);
					}
				}
			} else {
				this.velX = 0;
			}
		}
		this.posX += this.velX;
		this.posY += this.velY;
		GameScreen.visibleCount = this.ammo;
	}
	
	/**
	 * Enters mode newMode with its animation and resets stateTimer. Modes 1 and 2 turn toward the
	 * player, 4 halves the x speed, 6 sets bit 0x800 and counts the hit in slot 0, and 7 adds 2 to
	 * GameScreen.extraCount. Other numbers only set the mode.
	 */
	final void setMode(final int newMode) {
		this.stateTimer = 0;
		switch (newMode) {
			case 0: {
				this.setAnimation(0);
				break;
			}
			case 1: {
				if (GameScreen.player.posX < this.posX) {
					this.setFlags(-2147483647);
				} else {
					this.clearFlags(-2147483647);
				}
				this.setAnimation(3);
				break;
			}
			case 2: {
				if (GameScreen.player.posX < this.posX) {
					this.setFlags(-2147483647);
				} else {
					this.clearFlags(-2147483647);
				}
				this.setAnimation(5);
				break;
			}
			case 3: {
				this.setFacing(GameScreen.player.posX - this.posX);
				this.setAnimation(1);
				break;
			}
			case 4: {
				this.setAnimation(2);
				this.velX >>= 1;
				break;
			}
			case 5: {
				this.setAnimation(7);
				break;
			}
			case 6: {
				this.setFlags(1073743872);
				int hits = this.getSlot((short)8192);
				++hits;
				this.setSlot((short)8192, hits);
				this.setFacing(GameScreen.player.posX - this.posX);
				this.setAnimation(4);
				break;
			}
			case 7: {
				this.setAnimation(6);
				GameScreen.extraCount += 2;
				break;
			}
			default: {
				break;
			}
		}
		this.mode = newMode;
	}
	
	/**
	 * Starts a new life for the player: 3 hit points, and no neighbours, camera hint,
	 * hitPlayerFlag or alert. The player is dropped onto the floor, set to state 0, and the camera
	 * is placed.
	 */
	final void restart() {
		Actor.startAmmo = 3;
		this.ammo = Actor.startAmmo;
		Actor.leftNeighbor = null;
		Actor.rightNeighbor = null;
		Actor.camHint = 0;
		Actor.hitPlayerFlag = false;
		this.resetPosition();
		Actor.alertFlag = false;
		this.setState(0);
		this.setAnimation(this.nextState);
		this.commitCamera();
	}
	
	/**
	 * Runs the player's current state for one tick. Each state picks nextState, may switch state
	 * through setState, and sets stateFlags for the checks in tickPhysics.
	 */
	final void updateState() {
		++this.stateTimer;
		switch (this.mode) {
			case 0: {
				this.stateIdle();
				return;
			}
			case 1: {
				this.stateAlert();
				return;
			}
			case 2: {
				this.stateWander();
				return;
			}
			case 3: {
				this.stateChase();
				return;
			}
			case 4: {
				if (this.animFrame == 13) {
					Actor.stateFlags |= 4;
					// On key bits 97 it probes for a ceiling at 0, 8 and 16 pixels above, and
					// returns to state 0 only when none is found.
					if (GameScreen.isJustPressed(97)) {
						for (int step = 0; step < 3; ++step) {
							this.posY -= 8 * step << 8;
							GameScreen.applyObjectAction(0);
							this.posY += 8 * step << 8;
							if (Actor.blockedBelow) {
								break;
							}
						}
						if (!Actor.blockedBelow) {
							this.setState(0);
						}
						GameScreen.applyObjectAction(0);
						return;
					}
					if (GameScreen.isJustPressed(2 | this.stanceFlag(true))) {
						this.nextState = 19;
						Actor.stateFlags |= 5;
						return;
					}
					if (GameScreen.isJustPressed(this.stanceFlag(false))) {
						this.mirror();
						return;
					}
					break;
				}
				if (this.animFrame == 19) {
					Actor.stateFlags |= 5;
					if (this.hasFlag(1207959552)) {
						this.nextState = 13;
						return;
					}
				}
				break;
			}
			case 5: {
				this.checkAlarms();
				Actor.keepState = false;
				return;
			}
			case 6: {
				this.stateAmbush();
				return;
			}
			case 7: {
				// In animation 17 it moves only if nothing blocks ahead or above. It then strikes
				// nearby targets, shoves an object 4 pixels ahead flush, and at the end enters
				// state 0 keeping its front edge. When blocked, it restores the position and plays
				// animation 18, which leads to state 6.
				if (this.animFrame == 17) {
					final int savedX = this.posX;
					final int savedY = this.posY;
					GameScreen.applyObjectAction(0);
					if (!Actor.blockedAhead && !Actor.blockedBelow) {
						this.tryPushAway(-1);
						Actor lc;
						if ((lc = this.findPushTarget(this.hasFlag(-2147483647) ? (-4) : 4)) != null) {
							lc.posX = lc.horizontalGap(this);
						}
						if (this.hasFlag(1207959552)) {
							this.setState(0);
							this.moveAndState(this.nextState, (short)8214, (short)(-1));
							return;
						}
						break;
					}
					this.posX = savedX;
					this.posY = savedY;
					this.nextState = 18;
					return;
				}
				if (this.animFrame == 18 && this.hasFlag(1207959552)) {
					this.setState(6);
					return;
				}
				break;
			}
			case 9: {
				// At its end it turns round, moves back by half its width and enters state 3 as a
				// locked move. It picks animation 10 when bit 0x100 was set, else 8.
				if (this.hasFlag(1207959552)) {
					this.mirror();
					final int halfWidth = (this.getSlot((short)8214) - this.getSlot((short)8215)) / 2;
					this.posX += -halfWidth << 8;
					this.setFlags(1073742848);
					this.setFlags(1073745920);
					this.setState(3);
					this.clearFlags(1090519040);
					if (this.hasFlag(1073742080)) {
						this.clearFlags(1073742080);
						this.nextState = 10;
						return;
					}
					this.nextState = 8;
					return;
				}
				break;
			}
			case 12: {
				this.stateReturn();
				return;
			}
			case 13: {
				if (this.hasFlag(1207959552)) {
					Actor.alertFlag = true;
					GameScreen.needsRepaint = true;
					this.setState(1);
					return;
				}
				break;
			}
			case 15: {
				this.stateAttackRun();
				return;
			}
			case 16: {
				this.stateCharge();
				return;
			}
			case 19: {
				this.stateDefend();
				return;
			}
			case 20: {
				// Holds while the ground under its centre is solid. Losing it ends the alert and
				// moves GameScreen.player 10 pixels against this facing.
				Actor.stateFlags |= 6;
				GameScreen.applyObjectAction(0);
				if (!Actor.midpointFlag) {
					Actor.alertFlag = false;
					GameScreen.needsRepaint = true;
					GameScreen.player.posX = GameScreen.player.posX - this.facingSign() * 2560;
					return;
				}
				if (!Actor.alertFlag) {
					this.setState(43);
					return;
				}
				if (!GameScreen.isHeld(this.stanceFlag(false))) {
					this.setState(1);
					return;
				}
				break;
			}
			case 21: {
				this.stateStun();
				return;
			}
			case 37: {
				// free movement with the direction keys
				Actor.cooldown = 15;
				// 2048 in 8.8 is 8 pixels per tick for each direction key.
				if (!GameScreen.isJustPressed(1) && !GameScreen.isHeld(1)) {
					if (!GameScreen.isJustPressed(2) && !GameScreen.isHeld(2)) {
						if (!GameScreen.isJustPressed(4) && !GameScreen.isHeld(4)) {
							if (!GameScreen.isJustPressed(8) && !GameScreen.isHeld(8)) {
								if (GameScreen.isJustPressed(512)) {
									this.setState(0);
									return;
								}
								break;
							}
							this.posX += 2048;
							return;
						}
						this.posX -= 2048;
						return;
					}
					this.posY += 2048;
					return;
				}
				this.posY -= 2048;
				return;
			}
			case 40: {
				Actor.stateFlags |= 2;
				// In animation 31 the player stays against grabTarget. At its end the player turns
				// round, shifts by half the sum of the edges and returns to state 1.
				if (this.animFrame == 31) {
					Actor.stateFlags |= 4;
					this.posX = this.gapOppositeFacing(Actor.grabTarget);
					if (this.hasFlag(1207959552)) {
						this.mirror();
						this.posX += (this.getSlot((short)8214) + this.getSlot((short)8215) << 8) / 2;
						this.setState(1);
						Actor.grabTarget = null;
						return;
					}
					break;
				}
				if (this.animFrame != 31 && this.animFrame != 32 || !this.hasFlag(1207959552)) {
					break;
				}
				this.setState(0);
				break;
			}
			case 41: {
				this.stateEscape();
				return;
			}
			case 42: {
				Actor.stateFlags |= 7;
				if (!Actor.alertFlag) {
					this.setState(43);
					return;
				}
				if (!GameScreen.isHeld(this.stanceFlag(true))) {
					this.setState(1);
					return;
				}
				break;
			}
			case 43: {
				if (this.hasFlag(1207959552)) {
					Actor.alertFlag = false;
					GameScreen.needsRepaint = true;
					this.setState(0);
					return;
				}
				break;
			}
			case 44: {
				if (this.hasFlag(1207959552)) {
					this.setState(1);
					return;
				}
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * Enters state. Each call clears lockedFlag, saves the old mode in prevMode, resets
	 * stateTimer, and sets stateFlags to 8 (push checks only). It also sets bit 0x04000000 so the
	 * animation holds its last frame, clears 0x40, and restores idleTime. The cases then choose
	 * nextState and adjust.
	 */
	final void setState(final int state) {
		Actor.lockedFlag = false;
		Actor.prevMode = this.mode;
		this.mode = state;
		this.stateTimer = 0;
		Actor.stateFlags = 8;
		this.setFlags(1140850688);
		this.clearFlags(-2147483584);
		Actor.idleTime = 1548;
		switch (state) {
			case 0: {
				if (Actor.alertFlag) {
					Actor.alertFlag = false;
					GameScreen.needsRepaint = true;
				}
				this.clearFlags(1140850688);
				this.nextState = 0;
				Actor.stateFlags |= 6;
				return;
			}
			case 1: {
				this.clearFlags(1140850688);
				this.nextState = 1;
				Actor.stateFlags |= 6;
				return;
			}
			case 2: {
				this.nextState = 2;
				this.clearFlags(1140850688);
				this.clearFlags(1073807360);
				Actor.stateFlags |= 5;
				return;
			}
			case 3: {
				// States 3 and 5 store the starting height in slot 2, which state 21 compares on
				// landing.
				this.setSlot((short)8194, this.posY >> 8);
				// With bit 0x1000, state 3 becomes a locked move with bit 0x01000000 and keeps its
				// animation.
				if (this.hasFlag(1073745920)) {
					Actor.lockedFlag = true;
					this.setFlags(1090519040);
					this.clearFlags(1073745920);
					return;
				}
				this.clearFlags(1090519040);
				this.setFlags(1073742848);
				if (this.hasFlag(1077936128)) {
					this.nextState = 6;
					this.clearFlags(1077936128);
					return;
				}
				if (GameScreen.isJustPressed(1)) {
					this.nextState = 4;
					return;
				}
				this.nextState = 5;
				return;
			}
			case 4: {
				this.nextState = 13;
				return;
			}
			case 5: {
				Actor.lockedFlag = true;
				Actor.stateFlags = 0;
				this.nextState = 14;
				if (this.velX == 0) {
					this.clearFlags(1073742848);
				} else {
					this.setFlags(1073742848);
				}
				this.setSlot((short)8194, this.posY >> 8);
				return;
			}
			case 6: {
				Actor.lockedFlag = true;
				Actor.stateFlags = 0;
				this.nextState = 16;
				return;
			}
			case 7: {
				Actor.cooldown = 15;
				Actor.stateFlags = 0;
				// State 7 plays the animation stored in slot 1 and loads its velocity at once.
				this.nextState = this.getSlot((short)8193);
				this.setFlags(1107296256);
				this.setAnimation(this.nextState);
				return;
			}
			case 12: {
				this.nextState = 26;
				this.clearFlags(1140850688);
				this.clearFlags(1074266112);
				Actor.cooldown = 15;
				Actor.stateFlags |= 6;
				return;
			}
			case 13: {
				this.nextState = 23;
				this.setAnimation(this.nextState);
				return;
			}
			case 15: {
				Actor.stateFlags |= 5;
				this.nextState = 25;
				return;
			}
			case 16: {
				Actor.stateFlags |= 2;
				Actor.cooldown = 15;
				return;
			}
			case 19: {
				Actor.idleTime = 1548;
				Actor.lockedFlag = true;
				// State 19 puts the front edge on ledgeX and starts animation 20, keeping that
				// edge in place.
				this.posX = Actor.ledgeX - (this.getSlot((short)8214) << 8);
				this.moveAndState(20, (short)8214, (short)(-1));
				return;
			}
			case 20: {
				this.clearFlags(1140850688);
				Actor.stateFlags |= 2;
				this.nextState = 32;
				return;
			}
			case 21: {
				// State 21 lands. A drop of more than 88 pixels since slot 2 costs 1 hit point,
				// and the position loses its fraction. At 0 hit points the rest are taken and
				// animation 33 plays.
				final short ground = this.getSlot((short)8194);
				final int py = this.posY >> 8;
				this.posY &= 0xFFFF00;
				if (py - ground > 88) {
					this.receiveHit(this, 1);
					GameScreen.needsRepaint = true;
				}
				if (this.ammo > 0) {
					this.setState(0);
					return;
				}
				this.receiveHit(this, this.ammo);
				this.nextState = 33;
				return;
			}
			case 37: {
				this.nextState = 0;
				Actor.stateFlags = 0;
				this.clearFlags(1140850688);
				break;
			}
			case 41: {
				this.nextState = 3;
				this.clearFlags(1140850688);
				this.clearFlags(1073807360);
				Actor.stateFlags |= 1;
				return;
			}
			case 42: {
				this.clearFlags(1140850688);
				Actor.stateFlags |= 7;
				this.nextState = 31;
				return;
			}
			case 43: {
				this.nextState = 24;
				this.setAnimation(this.nextState);
				return;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * The player's tick. It runs the state and restarts the animation when nextState changed, or
	 * when a facing change disagrees with bit 0x40000. It then applies the tile checks named by
	 * stateFlags and resolves pushing against objects. Finally it moves, adds acceleration, places
	 * the camera and clears the enemy claims for the next tick.
	 */
	final void tickPhysics() {
		if (Actor.cooldown > 0) {
			--Actor.cooldown;
		}
		final boolean wasLeft = this.hasFlag(-2147483647);
		this.nextState = this.animFrame;
		this.updateState();
		if (this.nextState != this.animFrame || (wasLeft ^ this.hasFlag(-2147483647)) != this.hasFlag(1074003968)) {
			this.setAnimation(this.nextState);
		}
		boolean blocked = false;
		if ((Actor.stateFlags & 0x7) != 0x0) {
			GameScreen.applyObjectAction(0);
			if ((Actor.stateFlags & 0x1) != 0x0 && Actor.blockedAhead) {
				blocked = true;
			}
			if ((Actor.stateFlags & 0x2) != 0x0 && Actor.blockedBehind) {
				blocked = true;
			}
			if ((Actor.stateFlags & 0x4) != 0x0) {
				// A deadly tile, or a fall below the map, kills at once with animation 33.
				if (Actor.hitPlayerFlag) {
					this.receiveHit(this, this.ammo);
					this.setAnimation(33);
				} else if (!Actor.nearPlayerFlag || Actor.gapFlag && !Actor.midpointFlag) {
					if (this.animFrame == 19 && !this.hasFlag(1073758208)) {
						this.setFacing(Actor.gapDir);
						this.posX = Actor.gapX;
						this.posY = Actor.gapY;
						this.setSlot((short)8193, 18);
						this.setState(7);
						this.setAnimation(this.nextState);
					} else {
						this.posX += 1 * GameScreen.activeObject.facingSign() << 8;
						this.setState(5);
						this.setAnimation(14);
					}
				}
			}
		}
		if ((Actor.stateFlags & 0x8) != 0x0) {
			int step;
			// The push probe reaches as far as the velocity in whole pixels, or 1 pixel forward
			// when standing.
			if ((step = this.velX >> 8) == 0) {
				step = (this.hasFlag(-2147483647) ? (-1) : 1);
			}
			Actor lc;
			if ((lc = this.findPushTarget(step)) != null) {
				// When the player is blocked by tiles, the object is moved flush in front;
				// otherwise the player stops flush against it.
				if (blocked) {
					lc.posX = lc.horizontalGap(this);
				} else {
					this.posX = this.horizontalGap(lc);
				}
				blocked = true;
			}
		}
		if (this.mode != 37 && (this.velX != 0 || this.velY != 0)) {
			// stateFlags bit 0x10 moves without tile collision, and x is held while blocked.
			if ((Actor.stateFlags & 0x10) == 0x0) {
				this.moveInto(blocked ? 0 : this.velX, this.velY);
			} else {
				this.posX += this.velX;
				this.posY += this.velY;
			}
		}
		this.velX += this.accelX;
		this.velY += this.accelY;
		if (!Actor.keepState) {
			this.commitCamera();
		}
		Actor.leftTarget = null;
		Actor.rightTarget = null;
		Actor.leftNeighbor = null;
		Actor.rightNeighbor = null;
	}
	
	/**
	 * Sets the camera focus from camHint, or from idleTime for either low byte left at 0. The low
	 * byte raises the view by (value - 8) * 7 pixels. The second byte shifts it sideways by (value
	 * - 8) * 8, mirrored with the facing when taken from idleTime. idleTime 1548 gives 28 pixels
	 * up and a focus 16 pixels ahead. camHint is cleared after use.
	 */
	final void commitCamera() {
		final int hintHigh = Actor.camHint & ~0xFFFFFF;
		int hint;
		if (Actor.camHint != 0 && hintHigh == 0) {
			hint = Actor.camHint;
		} else {
			// missing low or middle byte of the hint falls back to the idle value
			hint = hintHigh | (((Actor.camHint & 0xFF) != 0x0) ? Actor.camHint : Actor.idleTime) & 0xFF | (((Actor.camHint & 0xFF00) != 0x0) ? Actor.camHint : Actor.idleTime) & 0xFF00;
		}
		int targetY;
		// A high byte of exactly 0x02 keeps the vertical focus; bit 0x80000000 keeps the focus
		// from moving down.
		if ((hint & ~0xFFFFFF) == 33554432) {
			targetY = GameScreen.focusY;
		} else {
			targetY = (this.posY >> 8) - ((hint & 0xFF) - 8) * 7;
			if ((hint & 0x80000000) != 0x0 && GameScreen.focusY < targetY) {
				targetY = GameScreen.focusY;
			}
		}
		if (Actor.leftNeighbor == null && Actor.rightNeighbor == null) {
			// Bit 0x1000000 keeps the current horizontal offset from the focus.
			int offsetX = ((hint & 0x1000000) != 0x0) ? ((this.posX >> 8) - GameScreen.focusX) : ((hint & 0xFF00) - 2048 >> 8) * 8;
			if ((hint & 0x1000000) == 0x0 && (Actor.camHint & 0xFF00) == 0x0 && this.hasFlag(-2147483647)) {
				offsetX = -offsetX;
			}
			GameScreen.setFocus((this.posX >> 8) - offsetX, targetY);
		} else {
			int focusX;
			// With one neighbour, the focus is the midpoint (the sum shifted by 9 halves it into
			// pixels); with both, it is the player.
			if (Actor.leftNeighbor == null) {
				focusX = Actor.rightNeighbor.posX + this.posX >> 9;
			} else if (Actor.rightNeighbor == null) {
				focusX = Actor.leftNeighbor.posX + this.posX >> 9;
			} else {
				focusX = this.posX >> 8;
			}
			GameScreen.setFocus(focusX, targetY);
		}
		Actor.camHint = 0;
	}
	
	/**
	 * Standing state: the first key found in this order picks the next state. keepState is
	 * cleared, except for a turn in place, which leaves the camera where it is.
	 */
	final void stateIdle() {
		GameScreen.applyObjectAction(0);
		if (GameScreen.isJustPressed(2)) {
			// With a gap ahead and the feet not fully on solid tiles, key bit 2 lowers the player
			// onto the gap edge (state 7, animation 18).
			if (Actor.gapFlag && (!Actor.edgeLeftFlag || !Actor.edgeRightFlag)) {
				this.setFacing(Actor.gapDir);
				this.posX = Actor.gapX;
				this.posY = Actor.gapY;
				this.setSlot((short)8193, 18);
				this.setState(7);
			} else {
				this.setState(4);
			}
			Actor.keepState = false;
			return;
		}
		if (GameScreen.isJustPressed(this.stanceFlag(true)) || GameScreen.isHeld(this.stanceFlag(true))) {
			this.setState(2);
			Actor.keepState = false;
			return;
		}
		if (GameScreen.isJustPressed(this.stanceFlag(false))) {
			this.mirror();
			Actor.stateFlags |= 1;
			Actor.keepState = true;
			return;
		}
		if (GameScreen.isJustPressed(1 | this.turnFlag(true))) {
			// Without an alert and with a ledge seen ahead, the move becomes a ledge climb (state
			// 19); otherwise it is state 3.
			if (Actor.alertFlag || !Actor.ledgeSeenFlag) {
				this.clearFlags(1073745920);
				this.setState(3);
			} else {
				this.setState(19);
			}
			Actor.keepState = false;
			return;
		}
		if (GameScreen.isJustPressed(this.turnFlag(false))) {
			this.mirror();
			this.setState(3);
			Actor.keepState = false;
			return;
		}
		if (GameScreen.isJustPressed(16384)) {
			if (!Actor.alertFlag) {
				this.setState(3);
			} else {
				this.setState(15);
				this.setFlags(1073872896);
			}
			Actor.keepState = false;
			return;
		}
		// Only with GameScreen.godMode does key bit 512 enter the free movement of state 37.
		if (GameScreen.isJustPressed(512) && GameScreen.godMode) {
			this.setState(37);
			Actor.keepState = false;
		}
	}
	
	/**
	 * Engaged stance; without alertFlag it leaves through state 43. neighborA is the neighbour
	 * behind the player and neighborB the one in front. stanceFlag(false) enters state 20 against
	 * one in front, turns toward one behind, or otherwise turns and ends the alert.
	 */
	final void stateAlert() {
		if (!Actor.alertFlag) {
			this.setState(43);
			return;
		}
		final boolean hasNeighbor = (Actor.leftNeighbor != null || Actor.rightNeighbor != null);
		final Actor neighborA = this.hasFlag(-2147483647) ? Actor.rightNeighbor : Actor.leftNeighbor;
		final Actor neighborB = this.hasFlag(-2147483647) ? Actor.leftNeighbor : Actor.rightNeighbor;
		Actor.stateFlags |= 2;
		if (GameScreen.isJustPressed(this.stanceFlag(true)) || GameScreen.isHeld(this.stanceFlag(true))) {
			if (Actor.alertFlag) {
				this.setState(42);
			}
			return;
		}
		if (GameScreen.isJustPressed(this.stanceFlag(false))) {
			if (neighborB != null) {
				this.setState(20);
				return;
			}
			if (neighborA != null) {
				this.mirror();
				return;
			}
			this.mirror();
			Actor.alertFlag = false;
			GameScreen.needsRepaint = true;
			this.setState(43);
			return;
		}
		if (GameScreen.isJustPressed(3) || GameScreen.isHeld(3)) {
			if (hasNeighbor) {
				this.setState(12);
				return;
			}
			Actor.alertFlag = false;
			GameScreen.needsRepaint = true;
			this.setState(43);
			return;
		}
		if (GameScreen.isJustPressed(this.turnFlag(true)) && !hasNeighbor) {
			Actor.alertFlag = false;
			GameScreen.needsRepaint = true;
			this.setState(43);
		}
		if (GameScreen.isJustPressed(16384)) {
			this.setState(15);
			this.setFlags(1073872896);
		}
	}
	
	/**
	 * State 12 keeps cooldown at 5 while it runs. Animation 26 lasts while key bits 3 are held;
	 * other animations return to state 1 when they finish.
	 */
	final void stateReturn() {
		Actor.cooldown = 5;
		if (this.animFrame == 26) {
			if (!GameScreen.isHeld(3)) {
				Actor.cooldown = 0;
				this.setState(1);
			}
		} else {
			Actor.stateFlags |= 2;
			if (this.hasFlag(1207959552)) {
				this.setState(1);
			}
		}
	}
	
	/**
	 * State 2 runs while stanceFlag(true) is held, checking walls and floor. At the animation's
	 * end without an alert it sets bit 0x10000, and releasing the key enters state 41.
	 */
	final void stateWander() {
		GameScreen.applyObjectAction(0);
		Actor.stateFlags |= 5;
		if (this.hasFlag(1207959552) && !Actor.alertFlag) {
			this.setFlags(1073807360);
		}
		if (!GameScreen.isHeld(this.stanceFlag(true))) {
			this.setState(41);
		}
	}
	
	/**
	 * State 41: key bit 1 enters state 3 with bit 0x400000, which makes setState pick animation 6.
	 * Otherwise the state ends in state 0 when its animation finishes.
	 */
	final void stateEscape() {
		GameScreen.applyObjectAction(0);
		Actor.stateFlags |= 5;
		if (GameScreen.isJustPressed(1)) {
			this.setFlags(1077936128);
			this.setState(3);
		}
		if (this.hasFlag(1207959552)) {
			this.setState(0);
		}
	}
	
	/**
	 * State 19: an exit edge in reach snaps the player there (state 6), and a ceiling turns the
	 * move into a fall (state 5). Otherwise, at the end, it enters state 9 with animation 21.
	 */
	final void stateDefend() {
		GameScreen.applyObjectAction(0);
		if (Actor.exitFlag) {
			this.posX = Actor.exitX;
			this.posY = Actor.exitY;
			this.setState(6);
			return;
		}
		if (Actor.blockedBelow) {
			this.setFlags(1073742848);
			this.setState(5);
			this.moveAndState(14, (short)8214, (short)(-1));
			return;
		}
		if (this.hasFlag(1207959552)) {
			this.setState(9);
			this.nextState = 21;
		}
	}
	
	/**
	 * Strikes the target on the facing side. A blocked strike (moveResult -1) with a target
	 * present starts state 44 with animation 34; otherwise it returns to state 1 at the end.
	 */
	final void stateAttackRun() {
		final Actor lc = this.hasFlag(-2147483647) ? Actor.leftTarget : Actor.rightTarget;
		Actor.stateFlags |= 1;
		if (!this.tryPushAway(-1) && Actor.moveResult == -1 && lc != null) {
			this.setState(44);
			this.nextState = 34;
			return;
		}
		if (this.hasFlag(1207959552)) {
			this.setState(1);
		}
	}
	
	/**
	 * Hits the left target, then the right, for 1 damage when its body meets this second box. For
	 * types with bit 8 in GameScreen.tileFlags, the target must also see this object. Returns
	 * receiveHit's answer, or false with moveResult 1 when nothing is hit.
	 */
	final boolean tryPushAway(final int d) {
		Actor.moveResult = 1;
		this.copyBox(2, Actor.boxA);
		if (Actor.leftTarget != null) {
			Actor.leftTarget.copyBox(1, Actor.boxB);
			if (GameScreen.rectsOverlap(Actor.boxA, Actor.boxB) && (0x0 == (GameScreen.tileFlags[Actor.leftTarget.typeId] & 0x8) || GameScreen.isLineOfSight(Actor.leftTarget.posX >> 8, (Actor.leftTarget.posY >> 8) + Actor.leftTarget.getSlot((short)8221), this.posX >> 8, this.posY >> 8))) {
				return Actor.leftTarget.receiveHit(this, 1);
			}
		}
		if (Actor.rightTarget != null) {
			Actor.rightTarget.copyBox(1, Actor.boxB);
			if (GameScreen.rectsOverlap(Actor.boxA, Actor.boxB) && (0x0 == (GameScreen.tileFlags[Actor.rightTarget.typeId] & 0x8) || GameScreen.isLineOfSight(Actor.rightTarget.posX >> 8, (Actor.rightTarget.posY >> 8) + Actor.rightTarget.getSlot((short)8221), this.posX >> 8, this.posY >> 8))) {
				return Actor.rightTarget.receiveHit(this, 1);
			}
		}
		return false;
	}
	
	/**
	 * State 21 waits, checking tiles, until the landing animation finishes, then returns to state
	 * 0.
	 */
	final void stateStun() {
		GameScreen.applyObjectAction(0);
		if (this.hasFlag(1207959552)) {
			this.setState(0);
		}
	}
	
	/**
	 * In animations 4 to 6 an exit edge in reach is caught; at the end they continue as 7 to 9 in
	 * a locked move. Animations 7 to 10 run checkAlarms. Without an alert, a ledge seen ahead
	 * starts the climb of state 19.
	 */
	final void stateChase() {
		switch (this.animFrame) {
			case 4:
			case 5:
			case 6: {
				GameScreen.applyObjectAction(0);
				if (Actor.exitFlag) {
					this.posX = Actor.exitX;
					this.posY = Actor.exitY;
					this.setState(6);
					return;
				}
				if (this.hasFlag(1207959552)) {
					if (this.animFrame == 4) {
						this.nextState = 7;
					} else if (this.animFrame == 5) {
						this.nextState = 8;
					} else if (this.animFrame == 6) {
						this.nextState = 9;
					}
					Actor.stateFlags |= 1;
					this.stateTimer = 0;
					Actor.lockedFlag = true;
					return;
				}
				break;
			}
			case 10: {
				GameScreen.applyObjectAction(0);
			}
			case 7:
			case 8:
			case 9: {
				Actor.lockedFlag = true;
				if (!this.hasFlag(1075838976) && (this.animFrame == 8 || this.animFrame == 9)) {
					this.setFlags(1075838976);
				}
				if (this.checkAlarms()) {
					return;
				}
				if (!Actor.alertFlag && Actor.ledgeSeenFlag) {
					this.setState(19);
					this.clearFlags(1075838976);
				}
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * Key bit for the facing side when flag is true: 8 facing right, 4 facing left. False gives
	 * the other one.
	 */
	final int stanceFlag(final boolean flag) {
		if (flag ^ this.hasFlag(-2147483647)) {
			return 8;
		}
		return 4;
	}
	
	/**
	 * The same choice between key bits 64 and 32.
	 */
	final int turnFlag(final boolean flag) {
		if (flag != this.hasFlag(-2147483647)) {
			return 64;
		}
		return 32;
	}
	
	/**
	 * Key bit 1 starts state 7 with animation 17. Otherwise, unless key bit 2 is pressed, a solid
	 * tile 2 pixels ahead and 2 below the position keeps the player in place and returns false.
	 * Else the player drops: state 5, y moved 24 pixels down and rounded down to a tile boundary,
	 * animation 14 keeping the front edge.
	 */
	final boolean tryLunge() {
		if (GameScreen.isJustPressed(1)) {
			this.setSlot((short)8193, 17);
			this.setState(7);
			return true;
		}
		if (!GameScreen.isJustPressed(2) && getTile(((this.posX >> 8) + (this.hasFlag(-2147483647) ? (-2) : 2)) / 8, ((this.posY >> 8) + 2) / 8) >= 3) {
			return false;
		}
		this.setState(5);
		this.posY = ((this.posY >> 8) + 24) / 8 * 8 << 8;
		this.moveAndState(14, (short)8214, (short)(-1));
		return true;
	}
	
	/**
	 * Shared checks for moving and airborne states, returning true once a state change is made. A
	 * deadly tile kills, and an exit edge in reach is caught unless just left (state 6 within 5
	 * ticks) or falling fast. A wall ahead stops x motion and may start a wall grab (state 9).
	 * Locked with ground below, the player lands or catches a gap edge, and a ceiling stops upward
	 * speed.
	 */
	final boolean checkAlarms() {
		GameScreen.applyObjectAction(0);
		if (this.velX == 0) {
			this.accelX = 0;
		}
		// A fall speed above 4000 (about 15.6 pixels per tick) stops accelerating.
		if (this.velY > 4000) {
			this.accelY = 0;
		}
		if (Actor.hitPlayerFlag) {
			this.receiveHit(this, this.ammo);
			this.nextState = 33;
			return true;
		}
		if (Actor.exitFlag && (Actor.prevMode != 6 || this.stateTimer > 5) && this.velY < 4096) {
			this.posX = Actor.exitX;
			this.posY = Actor.exitY;
			this.setState(6);
			return true;
		}
		if (Actor.blockedAhead) {
			this.velX = 0;
			this.accelX = 0;
			if (this.velY < 4096 && this.hasFlag(1073742848) && (GameScreen.isJustPressed(96) || this.hasFlag(1090519040)) && Actor.ledgeFlag) {
				this.setState(9);
				this.moveAndState(21, (short)8214, (short)(-1));
				return true;
			}
		}
		if (Actor.lockedFlag && Actor.nearPlayerFlag) {
			if (Actor.gapFlag && !Actor.edgeRightFlag && this.velY < 4096) {
				if (Actor.alertFlag) {
					GameScreen.player.posX = GameScreen.player.posX - this.facingSign() * 1280;
					GameScreen.player.setState(5);
				} else {
					this.posX = Actor.gapX;
					this.posY = Actor.gapY;
					this.setFacing(Actor.gapDir);
					this.setSlot((short)8193, 18);
					this.setState(7);
				}
			} else {
				this.setState(21);
			}
			return true;
		}
		if (Actor.blockedBelow && this.velY < 0) {
			this.velY = 0;
		}
		return false;
	}
	
	final void stateAmbush() {
		if (!this.tryLunge()) {
			if (GameScreen.isJustPressed(this.turnFlag(false))) {
				Actor.idleTime = 1548;
				this.setState(9);
				this.moveAndState(21, (short)(-1), (short)8223);
				this.setFlags(1073742080);
				return;
			}
			if (GameScreen.isJustPressed(this.turnFlag(true))) {
				this.setSlot((short)8193, 17);
				this.setState(7);
			}
		}
	}
	
	/**
	 * Applies a hit to the player; moveResult and the return value report it as receiveHit does.
	 * For 15 ticks after a hit, others' hits are ignored. In state 12, an attacker in front is
	 * blocked with no damage. Alive, the player plays animation 28; at 0 hit points animation 33
	 * and track 2 play, keeping the body bottom in place. Either way the player enters state 16,
	 * and the earlier lockedFlag is kept.
	 */
	final boolean attackTarget(final Actor attacker, int dmg) {
		Actor.moveResult = 1;
		if (this.ammo <= 0) {
			Actor.moveResult = -1;
			return false;
		}
		if (GameScreen.fadeCounter <= 0 || GameScreen.fadeCounter >= 8) {
			GameScreen.fadeCounter = 1;
		}
		int countered = 0;
		if (this.mode == 12) {
			if (this.isBehind(attacker)) {
				dmg = 0;
				this.setFlags(1140850688);
				countered = 1;
				Actor.moveResult = -1;
			}
		} else if (Actor.cooldown > 0 && attacker != this) {
			return false;
		}
		if (this.mode == 21) {
			countered = 1;
		}
		if (attacker != this) {
			this.faceToward(attacker);
		}
		if (attacker.typeId == 6) {
			this.loadFrameBoxes();
			// A type 6 attacker puts the player's front edge against its edge, using the new
			// frame's boxes.
			this.posX = this.gapSameFacing(attacker);
		}
		if (dmg > 0) {
			Actor.cooldown = 15;
			this.ammo -= dmg;
			if (this.ammo < 0) {
				this.ammo = 0;
			}
			GameScreen.needsRepaint = true;
		}
		this.nextState = this.animFrame;
		if (this.ammo > 0) {
			if (GameScreen.godMode) {
				this.ammo = 3;
			}
			if (countered != 0) {
				return dmg > 0;
			}
			if (this.mode == 4) {
				this.nextState = 28;
			} else if (Actor.lockedFlag) {
				this.nextState = 28;
			} else {
				this.nextState = 28;
				Actor.stateFlags |= 4;
			}
		} else {
			this.nextState = 33;
			Actor.moveResult = -1;
			GameScreen.playTrack(2);
			this.setFlags(1107296256);
		}
		if (this.ammo <= 0) {
			this.moveAndState(this.nextState, (short)(-1), (short)8223);
		} else {
			this.setAnimation(this.nextState);
		}
		final boolean lockedKeep = Actor.lockedFlag;
		this.setState(16);
		Actor.lockedFlag = lockedKeep;
		return dmg > 0;
	}
	
	/**
	 * State 16: animation 28 returns to state 1 or 0 by alertFlag when it finishes. Any other
	 * animation holds x still, stops a fall on solid ground with animation 33, and sets camHint
	 * bits 0x3000000. When the animation has finished at tick 30, GameScreen.setScreen(24) runs.
	 */
	final void stateCharge() {
		Actor.stateFlags |= 2;
		if (Actor.hitPlayerFlag) {
			this.ammo = 0;
			this.nextState = 33;
		}
		switch (this.animFrame) {
			case 28: {
				if (this.hasFlag(1207959552)) {
					if (Actor.alertFlag) {
						this.setState(1);
						return;
					}
					this.setState(0);
					return;
				}
				break;
			}
			default: {
				this.accelX = 0;
				this.velX = 0;
				if (this.velY > 0) {
					GameScreen.applyObjectAction(0);
					if (Actor.nearPlayerFlag) {
						this.velY = 0;
						this.accelY = 0;
						this.nextState = 33;
					}
				}
				if (this.hasFlag(1207959552) && this.stateTimer == 30) {
					GameScreen.setScreen(24);
				}
				Actor.camHint |= 0x3000000;
				break;
			}
		}
	}
	
	/**
	 * Draws the player 4 pixels higher, loading both the plain and mirrored images of its sheet
	 * first.
	 */
	final void drawSprite(final Graphics graphics) {
		this.posY -= 1024;
		final Sprite sprite = GameScreen.hudSprites[this.layerIndex];
		final int frame = sprite.groupIndices[this.animFrame][this.frameStep] >> 6 & 0x3FF;
		sprite.image = GameScreen.animFrames[sprite.type][0];
		sprite.flippedImage = GameScreen.animFrames[sprite.type][1];
		sprite.drawPart(frame, (this.posX >> 8) - GameScreen.cameraX, (this.posY >> 8) - GameScreen.cameraY, this.hasFlag(-2147483647));
		this.posY += 1024;
	}
}
