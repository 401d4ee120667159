/*
 * Keeps the static world state of a Canvas-based game: pooled particle emitters, filled overlay
 * rectangles, a following camera and a grid of 480 by 288 pixel regions with per-region flags.
 * Three emitter slots each own 40 particles, advanced and refilled by updateParticles each tick
 * and painted by drawParticles relative to the camera. The emitter arrays are dropped together
 * when the last slot is freed, so particle code checks for null first. updateCamera moves a
 * settled anchor toward a target chosen by cameraFlags, a shake offsets only the displayed
 * position, and updateFocusRegion writes the region rectangle that aiming and overlapsView read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class World extends Canvas implements Runnable {
	private static FrameTable[] sprites;

	private static AnimatedSprite bnks2;

	public static FrameTable[] animations = new FrameTable[28];

	private static FrameTable background2;
	private static FrameTable activeLayer;

	private static AnimatedSprite backdrop;
	private static AnimatedSprite helpMenu;
	public static Guard player2;
	public static Actor[] actors;

	public static int[] activeIds = new int[4];
	public static int activeCount;
	public static int actorCount;

	private static int[] registers = new int[8];
	public static int dirtyMask;

	static byte[][][] chunks;

	static byte[] msPerFrame = new byte[64];
	static byte actionCount;

	static boolean worldFlag;

	static int elapsedTicks = 0;

	static int frameCounter;

	public static int score;

	private static Image background;

	private static byte[][] tileData;
	private static short[][] tileIds;

	private static short[][] collisionMap2;

	private static int mapWidth;
	private static int mapHeight;
	public static int columns;

	static int[] activeFlags;
	public static int highlightIndex;

	static int cursorRow = 0;
	static int cursorCol = 0;

	// Emitter settings, one row per slot
	private static int[][] emitters = (int[][]) null;
	// Bounds (left, top, right, bottom) of the particles of each emitter slot
	private static int[][] emitterBounds = (int[][]) null;
	// Particle pools, 40 particles per emitter slot
	private static int[][][] m_ActiveBfArray = (int[][][]) null;
	// Index of the last particle written in each pool
	private static int[] particleCursor = (int[]) null;
	private static int[] emitterHandles = (int[]) null;
	private static int m_battleEscaped;
	/**
	 * Overlay table created on first use by setOverlayRect: four rows holding flags in column 0
	 * (bit 1 enables drawing), then x, y, width, height and color.
	 */
	static int[][] collisionMap;
	/**
	 * Shake offsets indexed by the remaining shake ticks modulo 7; index 0 holds 0, so a shake
	 * that runs out always ends on the anchor.
	 */
	private static final int[] shakeOffsets = new int[]{0, -2, 2, -3, 3, -3, 3};
	public static Actor focusTarget;
	/**
	 * Bits read by updateCamera: 0x10 freezes following, 0x1 aims at focusTarget, 0x2 follows
	 * getFocusPosition horizontally, 0x4 keeps the previous target, 0x20 enables
	 * updateFocusRegion, and the bits from 0x10000 to 0x1000000 choose how the anchor moves.
	 */
	private static int cameraFlags;
	/**
	 * Settled camera center in world pixels; cameraX and cameraY equal it except during a shake.
	 */
	private static int anchorX;
	private static int anchorY;
	public static int cameraX;
	public static int cameraY;
	private static int currentX;
	private static int currentY;
	/**
	 * Camera velocity per update in 8.8 fixed point, where 256 is one pixel.
	 */
	private static int dragStartX;
	private static int dragStartY;
	/**
	 * View limits (left, top, right, bottom) in world pixels; the anchor is kept at least 120
	 * pixels inside the side edges and 144 inside the top and bottom, half of the 240 by 288 view.
	 */
	private static int[] cameraBounds = new int[] {
		120, 144, 120, 144
	};
	private static int cursorPos;
	/**
	 * Current region rectangle (left, top, right, bottom) written by updateFocusRegion.
	 */
	static short[] paletteColors;
	private static int focusSlot = 0;
	/**
	 * Flag bits per region cell, addressed by cellIndex; byteStride is the number of cells per
	 * row.
	 */
	private static int[] tileFlags;
	private static int byteStride;
	private static int mapRowBlocks;

	public static byte difficulty = 0x0;

	private static short[] mapTiles;
	private static short[] codeTableA;
	private static byte[] objectFlags;
	private static short[] codeTableB;
	private static short[][] objectRects;

	// Actor index for each slot, -1 when the slot has no actor
	private static byte[] actorSlotIndex;

	public static int counter = 0;

	static int cellWidth = 0x1E0;
	private static short[] animFrames;
	private static int loadStep;

	static byte[] packedData;

	private static int introTicks = 0;

	private static int pendingActor = -1;

	private static int optionMask = -1;

	private static byte[] scriptBytes;

	private static int[] f_scratch = new int[8];

	static Graphics screenGraphics;

	private static byte[] scratchBytes = new byte[20];

	public static boolean exitRequested = false;

	private static int[] pairBuffer = new int[2];

	public static int lastIndex = -1;

	static short[] cachedBounds;

	/**
	 * Spawns rings of particles around the given point in a new emitter slot.
	 */
	static final void spawnBurst(int centerX, int centerY, int particles, int waves, int radius, int startAngle) {
		// Column 21 selects the frame group each particle loops through, column 22 is -1 so no
		// extra sequence is painted, and column 23 is zero so the slot spawns nothing on its own.
		int slot = allocBoard(new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 1, -1, 0, 0
		}, 8);
		int[] deltaXArray = new int[particles];
		int[] deltaYArray = new int[particles];
		
		// A single particle sits at the center; otherwise they are spread evenly on a circle
		// starting at startAngle, e.g. 4 particles from angle 0 get 0, 90, 180 and 270. The center
		// is shifted into 8.8 fixed point.
		if (particles == 1) {
			deltaXArray[0] = centerX << 8;
			deltaYArray[0] = centerY << 8;
		} else {
			for (int count = 0; count < particles; count++) {
				int angle = (count * 360 / particles) + startAngle;
				deltaXArray[count] = (centerX << 8) + ((cosDegrees(angle) * radius) >> 6);
				deltaYArray[count] = (centerY << 8) + ((sinDegrees(angle) * radius) >> 6);
			}
		}
		// Wave directions start at 0xb500 >> 8 = 181 degrees and step by 45824 / waves in 8.8
		// fixed point, staying below 181 + 179 = 360. Example: waves = 2 gives step 22912 and
		// angles 181 and 270.
		int angleStep = 45824 / waves;
		int angleFixed = 0xb500;
		for (int wave = 0; wave < waves; wave++) {
			int angle = angleFixed >> 8;
			int offsetX = (cosDegrees(angle) * 5) >> 6;
			int offsetY = (sinDegrees(angle) * 1) >> 6;
			int speedX = ((cosDegrees(angle) * 2) / 1) >> 6;
			int speedY = ((sinDegrees(angle) * 12) / 1) >> 6;
			int lifetime = 5 + randomInt(2);
			int gravity = 0 + randomInt(1);
			// Each wave adds one particle per ring position, so particles * waves entries are
			// written; past 40 the pool wraps and the burst's earliest particles are overwritten.
			for (int emitter = 0; emitter < particles; emitter++) {
				addParticle((deltaXArray[emitter] + offsetX), (deltaYArray[emitter] + offsetY), 0, speedX, speedY, 0, lifetime, gravity, 0, slot);
			}
			angleFixed += angleStep;
		}
		// Marks the slot for release by updateParticles once all its particles have expired,
		// rather than freeing it while they are still drawn.
		stopSprite(slot, true);
	}
	
	/**
	 * Releases every active emitter slot and drops all particle data.
	 */
	static final void releaseSprites() {
		if (emitters == null) {
			return;
		}
		// Column 15 holding -1 marks a released slot, so releaseEmitter runs only for slots still
		// in use.
		for (int slot = 0; slot < 3; slot++) {
			if (emitters[slot][15] != -1) {
				releaseEmitter(slot, 3, emitterHandles[slot]);
			}
		}
		particleCursor = (int[]) null;
		m_ActiveBfArray = (int[][][]) null;
		emitters = (int[][]) null;
		emitterBounds = (int[][]) null;
		emitterHandles = null;
	}

	/**
	 * Stops the specified emitter slot. If the second parameter is set, the slot is only
	 * marked to stop once its particles are gone. Otherwise the slot is released at once,
	 * and all particle data is dropped when no other slot is active.
	 */
	static final void stopSprite(int slotIndex, boolean error) {
		int[] slot = emitters[slotIndex];
		if (error) {
			// Integer.MIN_VALUE in column 24 stops spawning and makes updateParticles call this
			// again with false once the pool is empty.
			slot[24] = Integer.MIN_VALUE;
			return;
		}
		// Marked released before the scan so the slot does not count itself as active.
		slot[15] = -1;
		releaseEmitter(slotIndex, 3, emitterHandles[slotIndex]);
		boolean anyActive = false;
		for (int count = 0; count < 3; count++) {
			if (emitters[count][15] != -1) {
				anyActive = true;
				break;
			}
		}
		// While other slots run, only this pool is dropped and the settings row stays with column
		// 15 at -1.
		if (anyActive) {
			m_ActiveBfArray[slotIndex] = (int[][]) null;
			return;
		}
		particleCursor = (int[]) null;
		m_ActiveBfArray = (int[][][]) null;
		emitters = (int[][]) null;
		emitterBounds = (int[][]) null;
		emitterHandles = null;
	}

	/**
	 * Sets the position of the specified emitter slot.
	 */
	static final void setSpritePosition(int slot, int posX, int posY) {
		int[] slotBfStatus = emitters[slot];
		slotBfStatus[0] = posX;
		slotBfStatus[1] = posY;
	}

	/**
	 * Read bounds as (L,T,R,B) tuples into specified array.
	 */
	static final void readSpriteBounds(int slotIndex, int[] array) {
		// Bounds are kept in 8.8 fixed point; the shift gives whole pixels. After a pass with no
		// live particles they still hold the MAX_VALUE and MIN_VALUE start values, shifted alike.
		for (int index = 0; index < 4; index++) {
			array[index] = emitterBounds[slotIndex][index] >> 8;
		}
	}

	/**
	 * Writes a new particle into the pool of the specified emitter slot, reusing the oldest entry.
	 */
	private static void addParticle(int posX, int posY, int posZ, int speedX, int speedY, int speedZ, int lifetime, int gravity, int drag, int slotIndex) {
		// The cursor advances before the write, so it points at the newest particle and the wrap
		// at 40 overwrites the oldest.
		particleCursor[slotIndex]++;
		if (particleCursor[slotIndex] >= 40) {
			particleCursor[slotIndex] = 0;
		}
		int[] particle = m_ActiveBfArray[slotIndex][particleCursor[slotIndex]];
		particle[0] = posX; //x
		particle[1] = posY; //y
		particle[2] = posZ; //z
		particle[3] = speedX; //xSpeed
		particle[4] = speedY; //ySpeed
		particle[5] = speedZ; //zSpeed
		particle[6] = lifetime; //remaining ticks
		particle[7] = 0; //frame counter
		particle[8] = gravity; //subtracted from zSpeed every tick
		particle[9] = drag; //slows xSpeed every tick
	}

	/**
	 * Moves every live particle, updates the bounds of each emitter slot and releases
	 * finished slots. Afterwards every running emitter spawns its new particles.
	 */
	private static void updateParticles() {
		if (m_ActiveBfArray != null) {
			for (int slot = 0; slot < 3; slot++) {
				if (m_ActiveBfArray[slot] != null) {
					int particlesActive = 0;
					int[] bounds = emitterBounds[slot];
					// Bounds restart from the extremes so they cover only particles alive in this
					// pass.
					bounds[1] = Integer.MAX_VALUE;
					bounds[0] = Integer.MAX_VALUE;
					bounds[3] = Integer.MIN_VALUE;
					bounds[2] = Integer.MIN_VALUE;
					for (int count = 0; count < 40; count++) {
						int[] particle = m_ActiveBfArray[slot][count];
						// A negative tick count marks a dead entry; since the decrement follows
						// this check, a particle added with lifetime 5 moves six times.
						if (particle[6] < 0) {
							continue;
						}	
						particlesActive++;
						particle[6]--;
						particle[7]++;
						particle[0] += particle[3];
						particle[1] += particle[4];
						particle[2] += particle[5];
						particle[5] -= particle[8];
						if (particle[9] != 0) {
							// Drag pulls horizontal speed toward zero without crossing it: speed
							// 300 with drag 128 becomes 172, then 44, then 0.
							particle[3] = (particle[3] > 0 ? (particle[9] >= particle[3] ? 0 : particle[3] - particle[9]) : (particle[3] < 0 ? (-particle[9] <= particle[3] ? 0 : particle[3] + particle[9]) : 0));
						}
						// Height lifts the particle on screen, so the drawn y is y minus z, and
						// the bounds use that drawn y.
						int screenY = particle[1] - particle[2];
						if (bounds[0] > particle[0]) {
							bounds[0] = particle[0];
						}
						if (bounds[1] > screenY) {
							bounds[1] = screenY;
						}
						if (bounds[2] < particle[0]) {
							bounds[2] = particle[0];
						}
						if (bounds[3] < screenY) {
							bounds[3] = screenY;
						}
					}
					if (particlesActive == 0 && emitters[slot][24] == Integer.MIN_VALUE) {
						stopSprite(slot, false);
						// stopSprite drops every array when it freed the last slot, so the loop
						// cannot continue.
						if (m_ActiveBfArray == null) {
							return;
						}
					}
				}
			}
		}
		if (emitters == null) {
			return;
		}
		for (int slot = 0; slot < 3; slot++) {
			int[] slotBfStatus = emitters[slot];
			// Released slots and slots marked to stop spawn nothing.
			if (slotBfStatus[15] == -1 || slotBfStatus[24] == Integer.MIN_VALUE) {
				continue;
			}
			// High half: particles per tick; low half: period of one extra particle
			// (negative: an extra particle on every tick but the last of the period)
			int burstCount = (slotBfStatus[23] >> 16) & 0xffff;
			short period = (short)(slotBfStatus[23] & 0xffff);
			// Column 24 counts ticks. Example: with period 3 the counter runs 1, 2, 3 and an extra
			// particle comes every third tick; with period -3 it cycles 0 to 3, giving extras on
			// three ticks of every four.
			if (period < 0) {
				if (slotBfStatus[24] >= -period) {
					slotBfStatus[24] = 0;
				} else {
					burstCount++;
				}
			} else if (period > 0 && slotBfStatus[24] >= period) {
				burstCount++;
				slotBfStatus[24] = 0;
			}
			slotBfStatus[24]++;
			for (int count = 0; count < burstCount; count++) {
				// Each value is a base plus randomInt over the span of a low and high column: x
				// 3..4, y 5..6, z 7..8, speeds 9..14, lifetime 15..16, gravity 17..18; drag in 19
				// is fixed. Only x and y are shifted into fixed point.
				int posX = slotBfStatus[0] + slotBfStatus[3] + randomInt(slotBfStatus[4] - slotBfStatus[3] + 1);
				posX <<= 8;
				int posY = slotBfStatus[1] + slotBfStatus[5] + randomInt(slotBfStatus[6] - slotBfStatus[5] + 1);
				posY <<= 8;
				addParticle(posX, posY, (slotBfStatus[2] + slotBfStatus[7] + randomInt(slotBfStatus[8] - slotBfStatus[7] + 1)),
						(slotBfStatus[9] + randomInt(slotBfStatus[10] - slotBfStatus[9] + 1)),
						(slotBfStatus[11] + randomInt(slotBfStatus[12] - slotBfStatus[11] + 1)),
						(slotBfStatus[13] + randomInt(slotBfStatus[14] - slotBfStatus[13] + 1)),
						(slotBfStatus[15] + randomInt(slotBfStatus[16] - slotBfStatus[15] + 1)),
						(slotBfStatus[17] + randomInt(slotBfStatus[18] - slotBfStatus[17] + 1)), slotBfStatus[19], slot);
			}
		}
	}

	/**
	 * Draw every particle owned by the emitter slot corresponding to the specified index.
	 */
	static final void drawParticles(int slotIndex) {
		if (m_ActiveBfArray == null || m_ActiveBfArray[slotIndex] == null) {
			return;
		}
		int[] slotBfStatus = emitters[slotIndex];
		int count = 0;
		FrameTable layer = getLayerAt(1, count);
		int particleAnim = 0;
		for (count = 0; count < 40; count++) {
			int[] particle = m_ActiveBfArray[slotIndex][count];
			if (particle[6] < 0) {
				continue;
			}
			// Dropping the 8 fractional bits and subtracting the view's top-left corner (cameraX -
			// 120, cameraY - 144) gives screen coordinates; the extra 16 on y matches
			// clampToViewY.
			int posX = (particle[0] >> 8) - (cameraX - 120) + 0;
			int posY = ((particle[1] - particle[2]) >> 8) - (cameraY - 144) + 16;
			// Column 22 names an optional sequence painted first at the same spot; -1 skips it.
			if (slotBfStatus[22] != -1) {
				particleAnim = slotBfStatus[22];
				layer.paintSequence(screenGraphics, particleAnim, posX, posY, 0, 0, 0);
			}
			particleAnim = slotBfStatus[21];
			// The particle's own frame counter modulo the group size loops the animation of group
			// 21.
			layer.paintCell(screenGraphics, particleAnim, particle[7] % layer.getGroupSize(slotBfStatus[21]), posX, posY, 0, 0, 0);
		}
	}
	
	static final boolean isBusy() {
		return m_battleEscaped != 0;
	}
	
	static final void renderOverlays() {
		drawOverlays();
		if (m_battleEscaped == 0) {
			return;
		}
	}
	
	/**
	 * Stores the rectangle (x, y, width, height, color) of the given overlay and enables it.
	 */
	static final void setOverlayRect(int effectType, int[] target) {
		// Four overlays are created, so effectType must be 0 to 3, and target must hold at least
		// five values: x, y, width, height, color.
		if (collisionMap == null) {
			collisionMap = new int[4][6];
		}
		System.arraycopy(target, 0, collisionMap[effectType], 1, 5);
		collisionMap[effectType][0] = 1;
	}
	
	/**
	 * If collisionMap is null, return immediately. Else, disable every overlay.
	 */
	static final void clearAllOverlays() {
		if (collisionMap == null) {
			return;
		}
		for (int i = 0; i < collisionMap.length; i++) {
			clearOverlay(i);			
		}
	}
	
	/**
	 * If collisionMap is null, return immediately. Else, reset collisionMap[i][0] to 0
	 */
	static final void clearOverlay(int i) {
		if (collisionMap == null) {
			return;
		}
		collisionMap[i][0] = 0;			
	}
	
	/**
	 * Render all active overlays as filled rectangles.
	 */
	static final void drawOverlays() {
		if (collisionMap == null) {
			return;
		}
		for (int i = 0; i < collisionMap.length; i++) {
			int[] overlay = collisionMap[i];
			// The rectangle is in screen coordinates and is not shifted by the camera.
			if ((overlay[0] & 1) != 0) {
				screenGraphics.setColor(overlay[5]);
				screenGraphics.fillRect(overlay[1], overlay[2], overlay[3], overlay[4]);
			}
		}
	}
	
	/**
	 * Returns cameraX.
	 */
	static final int getCameraX(int layerIndex) {
		return cameraX;
	}
	
	/**
	 *	Returns cameraY.
	 */
	static final int getCameraY(int layerIndex) {
		return cameraY;
	}
	
	/**
	 * Left view edge in world pixels: the camera is the view center and half the 240 pixel width
	 * is 120. The layer index is ignored.
	 */
	static final int getOffsetX(int layerIndex) {
		return cameraX - 120;
	}
	
	/**
	 * Top view edge, half the 288 pixel height above the center; the layer index is ignored.
	 */
	static final int getOffsetY(int layerIndex) {
		return cameraY - 144;
	}
	
	/**
	 * Picks a target, moves the anchor toward it as the flag bits select, records the resulting
	 * velocity, then applies any shake.
	 */
	private static void updateCamera() {
		// Flags added during this update only apply to this update
		int flags = cameraFlags;
		if ((flags & 0x10) == 0) {
			int lastAnchorX = anchorX;
			int lastAnchorY = anchorY;
			boolean isDecreasingX = false;
			// Without bit 0x4 the target starts at the anchor, so with no aiming bit the camera
			// stays put.
			if ((flags & 0x4) == 0) {
				currentX = anchorX;
				currentY = anchorY;
			}
			if ((flags & 0x1) != 0) {
				aimCameraAtTarget();
			} else if ((flags & 0x2) != 0) {
				currentX = getFocusPosition();
			}
			// The target is clamped so the view stays inside cameraBounds.
			currentX = clampIndex(currentX, (cameraBounds[0] + 120), (cameraBounds[2] - 120));
			currentY = clampIndex(currentY, (cameraBounds[1] + 144), (cameraBounds[3] - 144));
			int x = 0;
			int y = 0;
			if (currentX != anchorX || currentY != anchorY) {
				// True when the target lies opposite the current horizontal velocity; bits
				// 0x800000 and 0x400000 act on this.
				if (currentX < anchorX && dragStartX > 0 || currentX > anchorX && dragStartX < 0) {
					isDecreasingX = true;
				}
				if ((flags & 0x800000) != 0 && isDecreasingX) {
					dragStartX = 0;
					dragStartY = 0;
				}
				// Bit 0x100000 ramps velocity by 128 (half a pixel) per tick toward the remaining
				// distance, capped at 4096 (16 pixels). With 0x1000000, a target within that cap
				// adds 0x20000 for this update only. Example: 10 pixels right gives deltaX 2560,
				// under the cap, so the camera moves all 10 pixels.
				if ((flags & 0x100000) != 0) {
					int deltaX = (currentX - anchorX) << 8;
					int limitX = 0;
					if (deltaX < 0) {
						limitX = Math.max( -4096, deltaX);
						dragStartX = clampIndex((dragStartX - 128), limitX, 0);
					} else if (deltaX > 0) {
						limitX = Math.min( 4096, deltaX);
						dragStartX = clampIndex((dragStartX + 128), 0, limitX);
					}
					x = dragStartX;
					if ((flags & 0x1000000) != 0 && limitX == deltaX) {
						flags |= 0x20000;
					}
				}
				if ((flags & 0x200000) != 0) {
					int deltaY = (currentY - anchorY) << 8;
					int limitY = 0;
					if (deltaY < 0) {
						limitY = Math.max( -4096, deltaY);
						dragStartY = clampIndex((dragStartY - 128), limitY, 0);
					} else if (deltaY > 0) {
						limitY = Math.min( 4096, deltaY);
						dragStartY = clampIndex((dragStartY + 128), 0, limitY);
					}
					y = dragStartY;
					if ((flags & 0x1000000) != 0 && limitY == deltaY) {
						flags |= 0x40000;
					}
				}
				// Bit 0x10000 always jumps straight to the target; multiplying by 256 and shifting
				// by 8 leaves the distance unchanged, so 0x20000 and 0x40000 jump too, per axis.
				if ((flags & 0x10000) != 0) {
					x = ((currentX - anchorX) << 8);
					y = ((currentY - anchorY) << 8);
				} else if ((flags & 0x20000) != 0 || (flags & 0x40000) != 0) {
					if ((flags & 0x20000) != 0) {
						x = ((currentX - anchorX << 8) * 256 >> 8);
					}
					if ((flags & 0x40000) != 0) {
						y = ((currentY - anchorY << 8) * 256 >> 8);
					}
				}
				// On reversal the horizontal velocity is kept, and a magnitude under one pixel is
				// cut to zero.
				if ((flags & 0x400000) != 0 && isDecreasingX) {
					dragStartX  = (dragStartX * 256 >> 8);
					if (dragStartX > -256 && dragStartX < 256) {
						dragStartX = 0;
					}
					x = dragStartX;
				}
				if ((flags & 0x80000) != 0 && Math.abs(((Actor)focusTarget).motion[2]) <= 0) {
					x = 0;
				}
				// The shift turns 8.8 velocity into whole pixels; fractions under a pixel do not
				// move the camera.
				moveCameraRelative((x >> 8), (y >> 8));
			}
			// Next tick's velocity comes from the whole pixels the anchor actually moved, so
			// clamping or sub-pixel steps reset it.
			dragStartX = (anchorX - lastAnchorX) << 8;
			dragStartY = (anchorY - lastAnchorY) << 8;
		}
		// Example: after setShakeTicks(3) the offsets are 2, -2, then 0; the anchor is never
		// changed.
		if (cursorPos > 0) {
			cursorPos--;
			int offset = shakeOffsets[cursorPos % 7];
			moveCameraBy(offset, offset);
		}
	}
	
	/**
	 * Horizontal distance, capped at 168, is scaled by 136/168; vertical distance, capped at 128
	 * either way, is shifted by 32 and scaled by 136/256. Example: a target level with the center
	 * gives (0 - 32) * 136 / 256 = -17, negated to 17, so the camera sits 17 pixels below the
	 * region center. Needs focusTarget and paletteColors.
	 */
	private static void aimCameraAtTarget() {
		int centerX = getRegionCenterX();
		int centerY = getRegionCenterY();
		int distX = clampIndex(Math.abs(centerX - focusTarget.x), 0, 168);
		int distY = clampIndex((centerY - focusTarget.y), ((centerY - focusTarget.y) > 0 ? 0 : -128), (centerY - focusTarget.y) > 0 ? 128 : 0);
		int xAnchorDelta = (distX - 0) << 8;
		int yAnchorDelta = (distY - 32) << 8;
		xAnchorDelta = (xAnchorDelta * 136) / 168;
		yAnchorDelta = (yAnchorDelta * 136) / 256;
		int x = xAnchorDelta >> 8;
		int y = yAnchorDelta >> 8;
		if (focusTarget.x < centerX) {
			x = -x;
		}
		y = -y;
		currentX = (centerX + x);
		currentY = (centerY + y);
	}
	
	/**
	 * Forces one update with bits 0x1, 0x20 and 0x10000, aiming at the focus target and jumping
	 * straight there, then restores the flags; nothing happens while following is frozen.
	 */
	public static final void tickCamera() { 
		if ((cameraFlags & 0x10) == 0) {
			int state = cameraFlags;
			cameraFlags = 0x10021;
			updateCamera();
			cameraFlags = state;
		}
	}
	
	/**
	 * Six shorts in the layout loadCameraState mode 0 reads back; values outside the short range
	 * are truncated.
	 */
	public static final void saveCameraState(short[] dest) {
		dest[0] = (short)anchorX;
		dest[1] = (short)anchorY;
		dest[2] = (short)cameraBounds[0];
		dest[3] = (short)cameraBounds[1];
		dest[4] = (short)cameraBounds[2];
		dest[5] = (short)cameraBounds[3];
	}

	/**
	 * Mode 0 restores anchor and bounds with zero velocity. Mode 1 sets a target, from the array
	 * or by aiming at player2 when it is null, opens the bounds to the map and keeps that target
	 * (bit 0x4) with aiming and region locking off.
	 */
	public static final void loadCameraState(short[] cameraState, int mode) {
		if (mode == 0) {
			anchorX = cameraState[0];
			anchorY = cameraState[1];
			currentX = anchorX;
			currentY = anchorY;
			dragStartX = 0;
			dragStartY = 0;
			setViewBounds(cameraState[2], cameraState[3], cameraState[4], cameraState[5]);
		} else if (mode == 1) {
			if (cameraState == null) {
				setFocusTarget(player2);
				aimCameraAtTarget();
			} else {
				currentX = cameraState[0];
				currentY = cameraState[1];
			}
			resetViewport();
			cameraFlags |= 0x4;
			cameraFlags &= ~0x1;
			cameraFlags &= ~0x20;
			setMode(6, 0);
		}
	}
	
	private static int getFocusPosition() {
		return player2.x + 48 * score;
	}
	
	private static void setFocusTarget(Actor actor) {
		focusTarget = actor;
	}
	
	/**
	 * 0x1700021 enables aiming, region locking, both ramps, reversal damping and the near-target
	 * jump.
	 */
	private static void resetCamera() {
		cameraFlags = 0x1700021;
		resetViewport();
		dragStartX = 0;
		dragStartY = 0;
		cursorPos = 0;
		focusTarget = null;
	}
	
	/**
	 * Clamps the anchor into cameraBounds and shows it at once, cancelling any shake offset for
	 * now.
	 */
	private static void setCameraAnchor(int anchorX, int anchorY) {
		World.anchorX = clampIndex(anchorX, (cameraBounds[0] + 120), (cameraBounds[2] - 120));
		World.anchorY = clampIndex(anchorY, (cameraBounds[1] + 144), (cameraBounds[3] - 144));
		cameraX = World.anchorX;
		cameraY = World.anchorY;
	}
	
	private static void moveCameraBy(int x, int y) {
		cameraX = clampIndex(anchorX + x, (cameraBounds[0] + 120), (cameraBounds[2] - 120));
		cameraY = clampIndex(anchorY + y, (cameraBounds[1] + 144), (cameraBounds[3] - 144));
	}
	
	private static void moveCameraRelative(int x, int y) {
		setCameraAnchor(anchorX + x, anchorY + y);
	}
	
	/**
	 * Returns anchorX.
	 */
	private static int getAnchorX() {
		return anchorX;
	}
	
	/**
	 * Returns anchorY.
	 */
	private static int getAnchorY() {
		return anchorY;
	}
	
	private static void resetViewport() {
		setViewBounds(0, 0, mapWidth, mapHeight);
	}
	
	/**
	 * Edges are clamped to the map, then the anchor is clamped again, so narrower bounds can make
	 * the camera jump.
	 */
	private static void setViewBounds(int x0, int y0, int x1, int y1) {
		cameraBounds[0] = clampIndex(x0, 0, mapWidth);
		cameraBounds[1] = clampIndex(y0, 0, mapHeight);
		cameraBounds[2] = clampIndex(x1, 0, mapWidth);
		cameraBounds[3] = clampIndex(y1, 0, mapHeight);
		setCameraAnchor(anchorX, anchorY);
	}
	
	private static void setViewBoundsFromArray(short[] bounds) {
		setViewBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
	}
	
	public static final void setShakeTicks(int ticks) {
		cursorPos = ticks;
	}
	
	public static final void resetCameraToAnchor() {
		cursorPos = 0;
		cameraX = anchorX;
		cameraY = anchorY;
	}
	
	/**
	 * Clamps a world X coordinate to the visible area and returns it in screen coordinates.
	 */
	static final int clampToViewX(int val) {
		val = clampIndex(val, (cameraX - 120), (cameraX - 120 + 240));
		return ((val - (cameraX - 120)) + 0);
	}
	
	/**
	 * Clamps a world Y coordinate to the visible area and returns it in screen coordinates.
	 */
	static final int clampToViewY(int val) {
		// Result runs from 16 to 304 in screen y, the same offset drawParticles uses.
		val = clampIndex(val, (cameraY - 144), (cameraY - 144 + 288));
		return ((val - (cameraY - 144)) + 16);
	}
	
	/**
	 * Limits the view to the region around the player and marks the region as visited.
	 */
	static final void updateFocusRegion() {
		// Runs only with camera bit 0x20; a focus target with flag 0x8000000 takes
		// Actor.lockedBounds instead of the player's region.
		boolean isVisible = (cameraFlags & 0x20) != 0 ? true : false;
		if (!isVisible) {
			return;
		}
		if ((focusTarget.flags & 0x8000000) != 0) {
			setViewBoundsFromArray(Actor.lockedBounds);
			return;
		}
		// Example: x 1000 and vertical center 400 snap to 960 and 304, giving (944, 300, 1456,
		// 592): 16 pixels past each side, 4 above, none below.
		int playerHeight = player2.bounds[3] - player2.bounds[1];
		int posX = player2.x;
		int posY = player2.bounds[1] + (playerHeight >> 1);
		int x = snapToCellX(posX);
		int y = snapToCellY(posY);
		Actor.setRect(paletteColors, (x - 16), (y - 4), ((x + 480) + 16), ((y + 288) + 0));
		setViewBoundsFromArray(paletteColors);
		// The cell uses player2.y, not the center above. Bit 1 marks it visited; a new cell sets
		// difficulty bit 0x4, which updateActorsAndFlags clears.
		int index = cellIndex(player2.x, player2.y);
		setTileFlag(index, 1);
		if (focusSlot != index) {
			difficulty |= 0x4;
			focusSlot = index;
		}
	}

	static final short[] computeRegionRect(int x, int y) {
		int cellX = snapToCellX(x);
		int cellY = snapToCellY(y);
		short[] rect = new short[4];
		Actor.setRect(rect, cellX - 16, cellY - 4, cellX + 480 + 16, cellY + 288 + 0);
		return rect;
	}

	static final short[] getViewRect() {
		return paletteColors;
	}

	static final int getRegionCenterX() {
		return (paletteColors[0] + ((paletteColors[2] - paletteColors[0]) >> 1));
	}

	static final int getRegionCenterY() {
		return (paletteColors[1] + ((paletteColors[3] - paletteColors[1]) >> 1));
	}

	static final int getRegionLeft() {
		return (paletteColors[0] + 16);
	}

	static final int snapToCellX(int x) {
		return ((x / 480) * 480);
	}

	/**
	 * Rows start at y 16; division truncates toward zero, so y from -271 to 303 all give 16, and
	 * cellRow behaves the same.
	 */
	static final int snapToCellY(int y) {
		return ((((y - 16) / 288) * 288) + 16);
	}

	static final int cellColumn(int x) {
		return x / 480;
	}

	static final int cellRow(int y) {
		return (y - 16) / 288;
	}

	/**
	 * Example: x 1000, y 400 is column 2, row 1, index 2 + byteStride.
	 */
	static final int cellIndex(int x, int y) {
		return cellColumn(x) + (cellRow(y) * byteStride);
	}

	static final void setTileFlag(int index, int flag) {
		tileFlags[index] |= flag;
	}

	static final void clearTileFlag(int index, int flag) {
		tileFlags[index] &= (~flag);
	}

	static final boolean hasTileFlag(int index, int flag) {
		return (tileFlags[index] & flag) != 0;
	}

	/**
	 * Bit 0x1 is copied into 0x2 before being cleared, so 0x2 reports whether 0x1 was raised since
	 * the previous call.
	 */
	private static void updateActorsAndFlags() {
		for (int i = 0; i < actorCount; i++) {
			if ((actors[i].flags & 2) != 0) {
				actors[i].update();
			}
		}
		if ((difficulty & 0x1) != 0) {
			difficulty |= 0x2;
		} else {
			difficulty &= (~0x2);
		}
		difficulty &= (~0x1);
		difficulty &= (~0x4);
	}

	/**
	 * Slots holding -1 and actors whose flags have the sign bit set are not drawn.
	 */
	private static void tickActor(int slot) {
		byte actorIdx = actorSlotIndex[slot];
		if (actorIdx != -1 && (actors[actorIdx].flags & 0x80000000) == 0) {
			actors[actorIdx].drawSprite();
		}
	}

	/**
	 * mapTiles holds start offsets, so entries index+1 minus index give the count passed to
	 * spawnActor. A state of zero or less gives the actor in the slot named by actor.layer a new
	 * sound from insertSlot.
	 */
	private static Actor spawnPathActor(int index, int codeIndex) {
		Actor actor;
		short code = codeTableA[codeIndex + 0];
		actor = spawnActor(codeIndex, (mapTiles[index + 1] - mapTiles[index]), index, Actor.isAttackState(Actor.readField(code, 7)));
		actor.state = classifyRegion(objectRects[index], code);
		if (actor.state <= 0) {
			byte slot = actorSlotIndex[actor.layer];
			actors[slot].sound = insertSlot(1, actors[slot].frame, actors[slot].layer);
		}
		return actor;
	}

	/**
	 * True when the bounds overlap the current view rectangle.
	 */
	private static boolean overlapsView(short[] bounds) {
		// Edges are inclusive, so rectangles that only touch the view count as overlapping.
		short[] viewBounds = paletteColors;
		return bounds[2] >= viewBounds[0] && bounds[0] <= viewBounds[2] && bounds[3] >= viewBounds[1] && bounds[1] <= viewBounds[3];
	}
}
