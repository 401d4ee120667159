/*
 * Plays cached sound data through one shared MIDP Player and computes sprite bounds for a canvas.
 * playTrack decodes a packed keyMaps entry, releases the previous player, then builds a new Player
 * from the cached bytes and starts it. runCommands dispatches queued per-slot commands (prepare,
 * start, stop, pause, resume) to that same player, recording slot states in cacheFlags as 1
 * prepared, 2 started and 3 paused. computeBounds and computeMaxBounds write into the shared
 * bounds array, and wrapIndex and clampIndex keep indices within a range.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class GameUtil extends Canvas implements Runnable {

	static int gTime;

	private static Graphics g;

	private static int time;
	private static int timePrev;
	private static int timeStep;

	static byte[] buffer;

	static int selectedIndex = -1;

	private static short[] shortValues = new short[20];
	private static short[] shortCache;
	private static short[] shortScratch;

	static int valueCount;

	static boolean CACHE_MUSIC;

	static int cacheSize;

	private static byte[][] cacheData;

	private static Player player;

	private static int[] pendingCommands;
	private static int[] trackIds;
	private static int[] cacheFlags;
	private static int[] cacheRefTimes;
	private static int[] loopCounts;

	public static int currentTrack = -1;

	//bits 13..31: track mask, bit 12: sound flag, bits 0..7: resource index
	private static int[] keyMaps =
	{ -1, -1, -1, -1, -1, -1, -1, -1, -1, 536862725, -1, -1, 268427265, 268427264, 268427270,
			536870915, -1, -1, 268427266, -1, -1, 268427268, -1 };

	static int currentSound = -1;

	static int[] bounds = new int[4];

	private static void prepareTrack(int cacheIndex) throws Exception {
		if (!CACHE_MUSIC)
			return;

		if (player == null)
			return;

		player.realize();
		player.prefetch();

		// Flag 1 lets startTrack skip preparing again on a later start of this slot.
		cacheFlags[cacheIndex] = 1;
	}

	private static void startTrack(int cacheIndex) throws Exception {
		if (!CACHE_MUSIC)
			return;

		int track = trackIds[cacheIndex];
		// Preparation runs only when the slot is not already flagged as prepared.
		if (trackIds[cacheIndex] != track || cacheFlags[cacheIndex] != 1)
			prepareTrack(cacheIndex);

		if ((cacheFlags[cacheIndex] != 1) || (player == null))
			return;

		// A stored loop count of 0 means loop forever, which the Player API expresses as -1.
		if (loopCounts[cacheIndex] == 0) {
			player.setLoopCount(-1);
		} else {
			player.setLoopCount(loopCounts[cacheIndex]);
		}

		//-- Volume control
		VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
		// Volume scales the slot's reference value by cacheSize; for example 50 * 100 * 100 /
		// 10000 gives level 50.
		vc.setLevel((cacheRefTimes[cacheIndex] * cacheSize * 100) / 10000);
		player.start();
		cacheFlags[cacheIndex] = 2;
	}

	static final void stopTrack(int cacheIndex) throws Exception {
		if (player == null)
			return;

		player.stop();
		cacheFlags[cacheIndex] = 1;
	}

	static final void pauseTrack(int cacheIndex) throws Exception {
		if (player == null)
			return;

		player.stop();
		cacheFlags[cacheIndex] = 3;
	}

	static final void resumeTrack(int cacheIndex) throws Exception {
		if (player == null)
			return;

		player.start();
		cacheFlags[cacheIndex] = 2;
	}

	static final void runCommands() {
		if (pendingCommands == null)
			return;

		// Only slot 0 is ever dispatched.
		for (int i = 0; i < 1; i++) {
			try {
				if (pendingCommands[i] != 0) {
					switch (pendingCommands[i]) {
						case 1:
							prepareTrack(i);
							break;
						case 2:
							startTrack(i);
							break;
						case 3:
							stopTrack(i);
							break;
						case 4:
							pauseTrack(i);
							break;
						case 5:
							resumeTrack(i);
							break;
					}
					// The command is cleared only after it succeeds; if it throws, the catch skips
					// this line and the command runs again on the next call.
					pendingCommands[i] = 0;
				}
			} catch (Exception e) {
			}
		}
	}

	static final int bitMask(int shift) {
		return 1 << shift;
	}

	static final void unloadMaskedTracks(int trackIndexMask) {
		//all track idx
		try {
			loadScript("/29");
			try {

			for (int i = 0; i < keyMaps.length; i++) {
				if (keyMaps[i] != -1) {
					// The shift and mask take bits 13 and up, so an entry (1 << 13) | 5 yields
					// mask 1 and resource 5, which is cached when trackIndexMask has bit 0 set.
					int idx = (keyMaps[i] >> 13) & 0x7ffff;
					if ((idx & trackIndexMask) != 0) {
						int resId = (keyMaps[i] >> 0) & 0xff;
						if (resId < 255) {
							cacheResource(resId);
						}
					}

				}
			}

			} finally {
				closeScript();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static final void playTrack(int keyIdx) {
		if (!CACHE_MUSIC)
			return;
		if (keyIdx < 0 || keyIdx >= keyMaps.length)
			return;

		if (keyMaps[keyIdx] == -1)
			return;

		// Bit 12 marks entries whose key is also recorded in currentSound.
		boolean isplayednow = (keyMaps[keyIdx] & (1 << 12)) != 0;

		int i = ((keyMaps[keyIdx] >> 0) & 0xff);

		try {
			if (isplayednow) {
				currentSound = keyIdx;
			}

			// The previous player is stopped and deallocated only when a different key is
			// requested, before the shared player reference is replaced.
			if (keyIdx != currentTrack) {
				//release current & free to play next music
				releasePlayer(currentTrack);
			}

			int cacheIdx = getCacheIndex(i);
			byte[] data = cacheData[cacheIdx];
			if (player != null)
				player.close();
			player = Manager.createPlayer(new ByteArrayInputStream(data), getSoundMime(data[0]));
			player.start();

			currentTrack = keyIdx;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * run command
	 * use for play,stop, pause
	 */
	static final void flushCommands() {
		markCacheUsed(0);
		runCommands();
	}

	static final void releasePlayer(int lastTrack) {
		try {
			if (player == null)
				return;

			// The player is stopped first so that its state drops to PREFETCHED, which the next
			// check needs before it can deallocate.
			if (player.getState() == Player.STARTED)
				player.stop();
			if (player.getState() == Player.PREFETCHED)
				player.deallocate();

			currentTrack = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static final void computeBounds(FrameSet fr, int anim, int frame) {
		if (frame >= 0) {
			if (anim < 0) {
				fr.getFrameBounds(bounds, frame, 0, 0, 0, 0, 0);
			} else {
				fr.getAnimFrameBounds(bounds, anim, frame, 0, 0, 0, 0, 0);
			}

			// Converts the corner pair into x, y, width and height.
			bounds[2] -= bounds[0];
			bounds[3] -= bounds[1];
		} else {
			int numFrame = anim == -1 ? fr.slots.length : fr.getSlotCount(anim);
			int xmax = 0;
			// The minimums and maximums start at 0, so the union always contains the origin;
			// frames (-4,-2,6,8) and (0,0,10,5) give x -4, y -2, width 14 and height 10.
			int xmin = 0;
			int ymax = 0;
			int ymin = 0;
			for (int i = 0; i < numFrame; i++) {
				if (anim == -1)
					fr.getFrameBounds(bounds, i, 0, 0, 0, 0, 0);
				else
					fr.getAnimFrameBounds(bounds, anim, i, 0, 0, 0, 0, 0);

				if (xmin > bounds[0])
					xmin = bounds[0];
				if (ymin > bounds[1])
					ymin = bounds[1];
				if (xmax < bounds[2])
					xmax = bounds[2];
				if (ymax < bounds[3])
					ymax = bounds[3];
			}

			bounds[0] = xmin;
			bounds[1] = ymin;
			bounds[2] = (xmax - xmin);
			bounds[3] = (ymax - ymin);

		}
	}

	//get max bounds
	static final void computeMaxBounds(FrameSet fr, int anim) {
		int numFrame = anim == -1 ? fr.slots.length : fr.getSlotCount(anim);
		int x = 0;
		int y = 0;
		for (int i = 0; i < numFrame; i++) {
			if (anim == -1)
				fr.getFrameBounds(bounds, i, 0, 0, 0, 0, 0);
			else
				fr.getAnimFrameBounds(bounds, anim, i, 0, 0, 0, 0, 0);

			// Width and height are maximized separately, so the result can be larger than any
			// single frame, and it is anchored at 0,0.
			int tX = (bounds[2] - bounds[0]);
			int tY = (bounds[3] - bounds[1]);
			if (tX > x) {
				x = tX;
			}
			if (tY > y) {
				y = tY;
			}
		}

		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = x;
		bounds[3] = y;
	}

	//wraps index around into [min, max]
	static final int wrapIndex(int index, int min, int max) {
		if (index < min) {
			// Steps past one end re-enter from the other; with min 0 and max 4, index -1 becomes 4
			// and index 5 becomes 0. Larger overshoots are clamped instead.
			index = clampIndex(max - (min - (index + 1)), min, max);
		} else if (index > max) {
			index = clampIndex(min + ((index - 1) - max), min, max);
		}

		return index;
	}

	/**
	 * clamps index into [min, max]
	 */
	static final int clampIndex(int index, int min, int max) {
		// An index already inside the range comes back unchanged; only values outside it are
		// replaced by the nearer bound.
		if (index < min) {
			index = min;
		} else if (index > max) {
			index = max;
		}
		return index;
	}

}
