/**
 * Runs one fighter as a table-driven state machine: the player (actorType 0) or another fighter
 * (actorType 3 or 4). Each update, processAction fills the virtual key mask from device input, the
 * command queue or the combat AI, chosen by actionType. tick then calls processState, which moves
 * the sprite by frame data or fixed speeds and fires packed triggers from the current state's end,
 * press and release tables. The triggers go through runTrigger to the planners, which end in
 * setState; setState runs exit and enter callbacks, and enterState reloads the per-state tables.
 * Static playerGuard and leadGuard pair the player with its current opponent.
 */
public final class Guard extends Actor {
	/**
	 * Sentinel for no state. state2 holds it until the first setState, and pendingState and
	 * afterState hold it when nothing is queued. turnAround(STATE_NONE) flips facing without
	 * changing state.
	 */
	private static final int STATE_NONE = 83;

	/**
	 * Virtual key bits for the current tick. processAction clears them every update and refills
	 * them from readInput, runCommands or runAi; processState then tests them against the state's
	 * press and release masks.
	 */
	int keys;
	/**
	 * Bits that readInput removes after reading the device; command and AI presses are not
	 * filtered. Integer.MAX_VALUE is the all-disabled value that allKeysDisabled tests.
	 */
	int disabledKeys;
	/**
	 * Packed tile from the edge searches, used as the destination of a grab, jump or climb. -1
	 * means no target, and jumpToTarget does nothing while it is -1.
	 */
	int targetTile;
	/**
	 * Last tile found by an edge search; it is kept even when targetTile is later cleared, and
	 * update passes it to updateMarker for the player.
	 */
	int markerTile;
	/**
	 * Last grabbed edge. onFalling, onStartFall and onWallBounce skip a found tile equal to it, so
	 * the same edge is not caught again; entering 49 resets it.
	 */
	int usedTile;
	boolean lungeFlag;
	/**
	 * Row selector for frameMap, deathImages and frameData: 0 for the player and actorType 4, 1
	 * for ordinary guards, 2 for kind 33. Any non-zero value also makes frameFor subtract 49 from
	 * the state.
	 */
	int guardType;
	int skillLevel;
	/**
	 * Attack tier 0 to 2, chosen in drawWeapon. Attack states are 57 + tier * 4, the defender's
	 * block state is 69 + tier, and the hit and block effects use it as their row.
	 */
	int tier;
	/**
	 * Set when runAi wins a retreat roll. It makes tryBlock block the next attack with no key
	 * pressed, and runAi returns early while it is set; tryBlock clears it on every path.
	 */
	boolean retreating;
	/**
	 * Counts down once per engaged AI tick and is set to 20 after a retreat; while it is non-zero
	 * the retreat roll uses stat 6 instead of stat 5.
	 */
	short cooldown;
	/**
	 * Steers drawWeapon: 1 adds one to the attack state, 2 lets guardType 2 choose tier 1 or 2,
	 * and 3 forces tier 2. runAi presses action 1 each tick in modes 1 and 3, and attack resets it
	 * to -1.
	 */
	int attackMode;
	/**
	 * Shared by all fighters. processState starts it at 39 while the state has flag 0x10000000 and
	 * enters state 9 when it reaches 0; leaving such a state resets it.
	 */
	static int idleCounter;
	public static Guard playerGuard;
	/**
	 * Read by runCommands during a scripted walk: 0 presses 1 when canWalk allows it, and 1
	 * presses 2. It is reset to -1 when the walk ends.
	 */
	public int stance;
	private int actionType = 0;
	/**
	 * Scripted walk destination in pixels. runCommands walks only while it is above 0, but isBusy
	 * counts any non-negative value as pending.
	 */
	int targetX2 = -1;
	/**
	 * Circular buffer of key presses. runCommands presses the head entry on every tick until
	 * popCommand advances the head; head == tail means the queue is empty.
	 */
	int[] commandQueue;
	int queueHead;
	int queueTail;
	static final short[][] statTable;
	/**
	 * Shared pointer to the guard facing the player. claimLead sets it and releaseLead clears it;
	 * the player's reach, attacks and auto-draw all treat it as the opponent.
	 */
	static Guard leadGuard;
	/**
	 * Last evaluateThreat result, 0 to 4. evaluateThreat reads the previous value, so levels 3 and
	 * 4 persist under looser conditions.
	 */
	protected int threat;
	/**
	 * Records whether sound 2 or sound 32 played last, so each plays once per weapon draw or
	 * put-away.
	 */
	private static int lastWeaponState;
	/**
	 * State to enter after the current one. applyPending, continuePending and continueTurned
	 * consume it, and setState(49) clears it.
	 */
	int pendingState = STATE_NONE;
	/**
	 * Planner code read by resumeSubState: 0, 4 and 5 lead to planLongJump, 1 and 2 to
	 * planGrabJump, and 3 to state 34. chooseJump sets 1 or 4 just before state 13.
	 */
	int subState = -1;
	/**
	 * State used once on landing and by setState(81); STATE_NONE falls back to 32 on landing and
	 * to 49 for state 81.
	 */
	int afterState;
	private static int[][] frameMap;
	static int[][] deathImages;
	private static int[] stateRemap;
	/**
	 * Flag word per state, copied into currentFlags on entry. It is static, so the run-time change
	 * to entry 34 by resumeSubState and onBackflip is seen by every fighter.
	 */
	private static int[] stateFlags2;
	private static int[] stateTriggers;
	/**
	 * Per state: pairs of key mask and packed trigger; null means no input handling in that state.
	 */
	private static int[][] pressTriggers;
	private static int[][] releaseTriggers;
	private int currentImage;
	/**
	 * The current state's trigger rows, copied from the static tables by enterState so that
	 * processState does not index them by state2.
	 */
	private int currentTrigger;
	private int[] statePressTriggers;
	private int[] stateReleaseTriggers;
	/**
	 * Per-fighter copy of the state's flags. setState, tryBlock and the combat code OR extra bits
	 * such as 0x80 into it without touching stateFlags2.
	 */
	private int currentFlags;
	/**
	 * Current state. 49 and 75 count as rest, 56 to 81 except 77 as combat, and 53 and 54 as
	 * falling.
	 */
	public int state2;
	private int stateTicks;
	public int ticksSinceTurn;
	/**
	 * Facing, 1 or -1. It multiplies every horizontal offset and speed, and updateBounds mirrors
	 * the sprite when it is -1.
	 */
	public int dir;
	/**
	 * y at the start of a fall; land and planClimbDown measure the fall height as y - groundY.
	 */
	public int groundY;
	/**
	 * Speed in 1/256 pixel per animation time unit, usually a pixel distance shifted by 8 and
	 * divided by stateDuration, so the move ends exactly as the animation does. processState uses
	 * it for states with flag 128 (x) or 4194304 (y).
	 */
	private int speedX;
	private int speedY;
	/**
	 * Blocked side: dir or -dir after a collision or wall check, 99 when free. isBlocked compares
	 * it with the facing, reversed for states with flag 4096.
	 */
	private int nextMove;
	/**
	 * One-shot sequence choice for the next enterState: -1 none, -33 keep and restart the current
	 * sequence, any other value replaces the mapped sequence.
	 */
	private int overrideImage = -1;
	/**
	 * Health for non-player fighters only; for the player, getHealth, getMaxHealth and isDead read
	 * World stats 1 and 2 instead.
	 */
	private int currentHp;
	private int maxHp;
	static short[][] frameData;
	static short[][] frameOffsets;
	static short[] trailData;
	short[] currentFrameData;
	short[] currentFrameOffsets;
	/**
	 * Sequence, frame and timer at the end of the last completed tick. computeMotion sums movement
	 * from this point to the current one.
	 */
	int lastMotionAnim;
	int lastMotionFrame;
	int lastMotionTimer;

	static {
		String[] sCat = {"Attack", "CounterAttack", "DrawWeapon", "SheathWeapon", "SwapDirection", "Walk", "Count"};

		// Rows are skill levels. Column 0 is reach in pixels for inReach; columns 1, 3, 4, 5, 6, 7
		// and 9 are thresholds for rollSkill, where larger values succeed more often; column 11 is
		// added to World.counters[0] and column 12 is the score bonus when a guard dies.
		statTable = new short[][] {
				// 	0,   1,   2,   3,   4,   5,   6,   7,   8,   9,  10,  11,  12
				{ 72, 130, 200,   0, 100, 100,  50,   0,   0, 255,   0,  12,  10 },
				{ 72, 200, 200,   0, 100, 100, 100,  15,  55, 200,   0,  18,  12 },
				{ 72, 255, 200,   0, 100, 150, 100, 150,  55, 125,   0,  20,  12 },
				{ 72, 255, 200,   0, 100, 125, 150, 125,  75, 100,   0,  25,  15 },
				{ 72, 255, 255,   0, 150, 150, 125, 150,  75,  80,   0,  10,  10 },
				{ 72, 130,  65,   0, 150, 175, 175, 100,   0,  -1,   0,  50,  20 },
				{ 72, 255,  75,   0, 100, 100,  75,  75,  75,  -1,   0,   0,   0 },
				{ 72, 255,  50,   0, 150, 175, 175, 150,  75,  50,   0,  30,  15 },
				{ 72, 255, 200,   0, 100, 125, 100,  15, 255,  25,   0,  50,  20 },
				{ 72, 175, 175, 125, 125, 150, 100, 200, 200,  -1,   0,  50,  20 },
				{ 72,   0,   0, 125, 125, 125, 125, 200, 100,  -1,   0,  50,  20 },
				{ 72, 225,  50,   0, 150, 255,   1, 150,  75,  -1,   0,  15,  15 },
		};

		// Row 0 is indexed by the state itself. Rows 1 and 2 are indexed by state - 49 in
		// frameFor, so those fighters may only use states 49 and above. A value of -1 leaves the
		// sprite's sequence unchanged.
		frameMap = new int[][] {
				{ 88, 8, 92, 7, 76, 78, 43, 17, 87, 93, 12, 89, 63, 45, 91, 59, 83, 69, 56, 70, 95, 10, 5, 16,
				11, 36, 2, 6, 77, 72, 81, 82, 68, 1, 46, 54, 4, 55, 58, 9, 57, 85, 79, 80, 33, 51, 94, 73, 35, 0, 84,
				67, 66, 90, 65, 75, -1, 44, 20, 41, 42, 39, 21, 40, 47, -1, -1, -1, -1, 25, 32, 32, 14, 13, 31, 49, 26,
				3, 23, 53, 24 },
				{ 24, 8, 15, 24, 20, 19, -1, 18, 5, 23, 3, 4, 1, 22, 2, 6, -1, -1, -1, -1, 12, 11, -1, -1, -1, 16, 7, 13,
				0, 10, 9, 17 },
				{ 2, 17, 18, 2, 17, 17, 1, -1, 5, 14, 3, 4, 20, -1, 13, 13, 19, -1, 12, 12, 8, 8, -1, -1, -1, 16, 17, 9,
				15, 7, 6, -1 },
		};

		// Rows are guardType and columns are the cause: 1 is the variant that die picks when
		// hasMarkerNearby succeeds, and 3 is the one used for fatal falls in land.
		deathImages = new int[][] {
				{ 29, 62, 38, 60 },
				{ 15, 15, 15, 15 },
				{ 11, 11, 11, 11 },
		};

		// Every entry equals STATE_NONE, so the lookup in setState keeps the requested state.
		stateRemap = new int[] {
				83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83,
				83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83,
				83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83,
				83, 83, 83, 83, 83,
		};

		// Bits read in this class include 2 (fall when there is no floor), 4 (land), 64 (animation
		// motion), 128 and 4194304 (use speedX or speedY), 4096 (backward motion), 0x200 (kept
		// through falls; blocks grab searches) and 0x200000 (turnAround does not flip;
		// continueTurned flips instead).
		stateFlags2 = new int[] {
				-1073739328, -1073477312, -536606400, -536860344, 267, 4719040, 4456896, 11, -1878785792,
				262473, 262473, 262592, 262592, 259, 33645673, 20553, 65627, 33571931, 4456896, 33571915, 33636457, 65,
				11, 11, 11, 11, 17483, 16459, 2113883, 134217801, 75, 11, 1033, 73, 90217, 82009, -1878785792,
				-2146959104, -1073477312, -1073733312, 590168, -2147221248, -1073471424, -2147221248, -1878785792,
				262336, 262216, 1074004032, 16457, 152043531, 267, 75, 9, 67174861, 67437037, 24651, 11, 11, 11, 11, 11,
				11, 11, 11, 11, 11, 11, 11, 11, 4171, 4171, 4171, 4171, 4171, 134217739, 16777227, 25235531, 11, 86091,
				16459, 20683,
		};

		// One packed trigger per state, run when the animation finishes; -1 means none. For
		// example, 3211313 is 0x00310031, action 0 (setState) with step 49, and 587202560 is
		// 0x23000000, action 0x23 (endAttack).
		stateTriggers = new int[] {
				100728833, 252182536, 84082691, 3211313, -1, 252182536, 252182536, 3211313, -1, 5308497,
				5308497, 252248073, 252248073, 184549376, 5308497, 218103808, 2031647, -1, 254083109, 1769499, 5308497,
				3211313, 436207616, 452984832, 452984832, 486539264, 252772369, 3211313, 70320177, 3211313, 262148,
				254869553, 254869553, 253362202, 5308497, 5308497, -1, 254345257, 2555943, 254869553, 5308497,
				254017572, 3211313, 254541868, -1, 254738479, 5308497, 254476331, 184549376, -1, 70320177, 137625652,
				402653184, 3538998, -1, -1, 587202560, 523960380, 523960380, 587202560, 587202560, 524222528, 524222528,
				587202560, 587202560, 524484676, 524484676, 587202560, 587202560, 587202560, 587202560, 587202560,
				4784201, -1, 4915275, -1, 587202560, 3211313, 587202560, 4915275, 3473461,
		};

		// processState runs the first pair whose mask shares any bit with keys. For example, state
		// 4's pair {33554432, 2031647} runs setState(31), since 2031647 is 0x001F001F.
		pressTriggers = new int[][] {null, null, {12582912, 269156363}, null,
				{33554432, 2031647, 4, 2031647, 2, 1048592, 1, 1048592, 16, 119472178, 64, 119472178, 32, 119472178},
				{288, 336199690}, {258, 336199690}, null, {512, 369229826, 2129920, 369229826, 256, 589833}, null, null,
				null, null, {8388608, 285278209, 4, 285474820, 2, 285474820, 64, 285409283, 32, 285409283},
				{2, 319881233}, null, null, null, null,
				{12582916, 234881024, 2129920, 536870912, 48, 35389468, 1, 2293795, 256, 2293795, 2, 269549585}, null,
				null, null, null, null, null, {2, 269549585}, null, {32, 270139418, 16, 272039991}, null, null, null,
				null, {2, 269549585}, {32, 320929825}, {2, 320929825},
				{512, 369229826, 2129920, 369229826, 256, 589833},
				{256, 271056936, 1, 271056936, 2, 271056936, 4, 371589158, 512, 371589158, 2129920, 371589158}, null,
				{2, 270598177}, null, null, null, null,
				{256, 589833, 512, 371851306, 2129920, 371851306, 4, 371851306, 64, 3014702, 32, 3014702},
				{96, 271450158}, null, {512, 271188010}, {32, 271450158, 64, 271450158},
				{16, 36831282, 1, 154599479, 8388608, 302055437, 4194304, 167772160, 32, 36831282, 2, 152698906, 64,
				302186509, 4, 302252045, 256, 352321536, 2129920, 536870912, 16777216, 469762048}, null, null, null,
				{32, 385875968, 2, 320929825}, {32, 385875968, 2, 320929825, 1, 320929825}, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, {16384, 553713665}, {16384, 553713665},
				{16384, 553713665}, null, null, null,
				{8208, 4718664, 3, 156172367, 32, 156106830, 16384, 503316480, 65536, 570425344}, null, null, null,
				null, null};

		// A pair fires when every bit of its mask is clear, so state 27's mask of 0 fires on every
		// tick. Example: {2, 271646769} is 0x10310031, action 0x10, so releasing bit 2 only sets
		// pendingState to 49.
		releaseTriggers = new int[][] {null, null, {12582912, 268632067}, null, null, null, null, null, null, null, null, null, null,
				null, {2, 321978417}, null, null, {2, 1245203}, null, {2, 271646769}, null, null, null, null, null,
				null, {2, 271646769}, {0, 271646769}, null, null, null, null, null, null, {32, 320864288}, null, null,
				null, null, {2, 271646769}, null, null, null, null, null, {96, 271515695}, null, {512, 271253547}, null,
				null, null, null, null, {2, 320864288}, {2, 320864288}, {1, 19988529}, null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, {8208, 587202560}, {8208, 587202560},
				null, null, null, null, null, null, null};

		String[] sStates = {"ClimbDownBegin", "ClimbDownEnd", "ClimbUpBegin", "ClimbUpEnd", "CrouchIdle", "FallToGrab",
				"FallToLedge", "HurtLooseTile", "Grab", "GrabFall", "GrabDropBack", "GrabJump", "GrabJumpReverse",
				"JumpPrepare", "LongJump", "OneBackStep", "Roll", "RunLoop", "RunToLedge", "RunTunnel", "ShortJump",
				"Unlalanced", "PrePickup", "PickupItem", "PickupSword", "DrinkBonusPotion", "RunStart", "RunStop",
				"RunToTurn", "WallStop", "Crouch", "Stand", "Land", "LandToRun", "Backflip", "RunToDive",
				"GrabLedgeIdle", "LedgeToSwing", "SwingToClimbBegin", "SwingToClimbEnd", "SwingToDrop", "SwingToGrab",
				"WallClimb", "WallGrab", "WallIdle", "Jumpwall", "JumpwallToBounce", "JumpwallToGrab", "RunToStepwall",
				"Idle", "IdleToTurn", "Die", "Dead", "StartFall", "Falling", "Walking", "Combat_ATK_1_REFRACT",
				"Combat_ATK_1", "Combat_C_ATK_1", "Combat_ATK_1_S", "Combat_ATK_1_F", "Combat_ATK_2", "Combat_C_ATK_2",
				"Combat_ATK_2_S", "Combat_ATK_2_F", "Combat_ATK_3", "Combat_C_ATK_3", "Combat_ATK_3_S",
				"Combat_ATK_3_F", "Combat_Blk1", "Combat_Blk2", "Combat_Blk3", "Combat_Blocking", "Combat_Blk_Idle",
				"Combat_DrawWeapon", "Combat_Idle", "Combat_Hurt", "Combat_SheathWeapon", "Combat_StepBack",
				"Combat_Walk", "Combat_Unbalanced"};
	}

	public Guard() {
		resetFighter();
	}

	private void resetFighter() {
		// Starting at STATE_NONE makes the first setState skip the exit callback and always reach
		// enterState.
		state2 = STATE_NONE;
		dir = 1;
		activated = false;
		lungeFlag = false;
		afterState = STATE_NONE;
		threat = 0;
		tier = 0;
		retreating = false;
		skillLevel = 0;
		cooldown = 0;
	}

	final void save(short[] data, int offset) {
		// dataValue(1) picks the record format. Format 1 is saved only when flags bit 8 is set;
		// format 2 also stores health and facing; any other value saves nothing.
		switch (dataValue(1)) {
			case 1:
				if ((flags & 8) == 0) {
					return;
				}
				saveState(data, offset, x, y, sprite.animId, state2);
				return;
			case 2:
				saveState(data, offset, x, y, sprite.animId, state2, currentHp, dir);
				break;
			default:
				break;
		}
	}

	final void load(short[] data, int offset) {
		// Format 1 packs 10 bits of sequence below 6 bits of state; for example, packed 5132 = 5
		// << 10 | 12 restores sequence 12 and state 5.
		switch (dataValue(1)) {
			case 1: {
				final short posX = data[offset + 0];
				final short posY = data[offset + 1];
				final short packed = data[offset + 2];
				final int anim = packed >> 0 & 0x3ff;
				final int state = packed >> 10 & 0x3f;
				sprite.setSequence(anim);
				// -33 makes the setState below keep and restart the sequence just restored. The
				// fighter comes back with 0 health, action type 0 and flag 0x1000000 cleared, the
				// same as after die.
				overrideImage = -33;
				flags &= 0xfeffffff;
				setActionType(0);
				currentHp = 0;
				// Records store pixels and setPosition takes 1/256 pixel units, hence the shift by
				// 8.
				setPosition(posX << 8, posY << 8);
				setState(state);
				return;
			}
			case 2: {
				final short posX = data[offset + 0];
				final short posY = data[offset + 1];
				final short packed = data[offset + 2];
				// Format 2 uses 8 bits of sequence and 7 of state. The fourth word holds health in
				// its low byte and facing above it, where 1 means dir 1 and anything else -1.
				final int anim = packed >> 0 & 0xff;
				final int state = packed >> 8 & 0x7f;
				final short packed2 = data[offset + 3];
				final int life = packed2 >> 0 & 0xff;
				final int face = packed2 >> 8 & 0x7f;

				currentHp = life;
				dir = (face == 1) ? 1 : -1;
				updateBounds();

				// A saved health of 0 restores a body as in format 1; any other value resumes AI
				// control.
				if (currentHp == 0) {
					sprite.setSequence(anim);
					overrideImage = -33;
					flags &= 0xfeffffff;
					setActionType(0);
				} else {
					setActionType(3);
				}

				setPosition(posX << 8, posY << 8);
				setState(state);
				break;
			}
			default:
				break;
		}
	}

	public final void writeSnapshot(final short[] data) {
		// Layout: 0 x, 1 floor level minus 16, 2 dir, 3 action type. The player then stores World
		// stats 1, 2, 6 and 0 in words 4 to 7; other fighters store currentHp and maxHp in words 4
		// and 5.
		data[0] = (short) x;
		data[1] = (short) (Actor.snapToFloor(y) - 16);
		data[2] = (short) dir;
		data[3] = (short) actionType;

		if (this == playerGuard) {
			data[4] = (short) World.getStat(1);
			data[5] = (short) World.getStat(2);
			data[6] = (short) World.getStat(6);
			data[7] = (short) World.getStat(0);
			return;
		}
		data[4] = (short) currentHp;
		data[5] = (short) maxHp;
	}

	public final void readSnapshot(final short[] data) {
		flags &= 0xfbffffff;
		flags &= 0xf7ffffff;
		flags &= 0x7fffffff;

		setPosition(data[0] << 8, data[1] << 8);
		dir = data[2];
		if (this == World.focusTarget) {
			World.facing = dir;
		}
		// Drops any blocked side carried over from before the restore.
		nextMove = 99;
		updateBounds();
		setActionType(data[3]);

		if (this == playerGuard) {
			overrideImage = -1;
			// setState would skip enterState when the state is already 49, so enterState is called
			// directly to reload the tables and sequence.
			if (state2 == 49) {
				enterState(49);
			} else {
				setState(49);
			}
			// The player gets all keys back and the stats saved by writeSnapshot; stat 5 and the
			// event timer reset, and the owner link is dropped.
			enableKeys(Integer.MAX_VALUE);
			World.setStat(2, data[5]);
			World.setStat(1, data[4]);
			World.setStat(6, data[6]);
			World.setStat(5, 0);
			World.setStat(0, data[7]);
			World.eventTimer = 0;
			owner = null;
		} else {
			maxHp = data[5];
			currentHp = data[4];
		}
		refresh();
	}

	public static final void placePlayer(int posX, int posY) {
		// Shifts to 1/256 units, then ticks the camera so it follows the player at once.
		playerGuard.setPosition(posX << 8, posY << 8);
		World.tickCamera();
	}

	public final boolean isDead() {
		if ((this == playerGuard && World.getStat(1) <= 0) || (this != playerGuard && currentHp <= 0)) {
			return true;
		}
		return false;
	}

	public final boolean isIdle() {
		// Rest means state 49 or 75 with no queued command and no walk target.
		if ((state2 != 49 && state2 != 75) || isBusy()) {
			return false;
		}
		return true;
	}

	public final int getHealth() {
		if (this == playerGuard) {
			return World.getStat(1);
		}
		return currentHp;
	}

	public final int getMaxHealth() {
		if (this == playerGuard) {
			return World.getStat(2);
		}
		return maxHp;
	}

	// cause indexes deathImages; 0 is a sword hit
	final void takeDamage(int amount, int cause) {
		// World.flags bit 2 is set up front for non-players; the end of the method sets bit 1 for
		// the player or bit 2 for others.
		if (this != playerGuard) {
			World.flags |= 2;
		}
		final int health = (this == playerGuard) ? World.getStat(1) : currentHp;
		int remaining = health - amount;
		// Lethal hit. A dying kind 22 fighter takes the player with it, and a dying player takes a
		// kind 22 lead guard whose flags have bit 2 or 4 set. Death images come from the guardType
		// row and the cause column.
		if (remaining <= 0) {
			if (kind == 22) {
				playerGuard.die(deathImages[playerGuard.guardType][cause]);
			}
			if (this == playerGuard && leadGuard != null && leadGuard.kind == 22 && (leadGuard.flags & 6) != 0) {
				leadGuard.die(deathImages[guardType][cause]);
			}
			die(deathImages[guardType][cause]);
			short script;
			int scriptId;
			// A kind 33 fighter runs the script named by spawnParam(3), provided both the
			// parameter and the script exist.
			if (kind == 33 && (script = spawnParam(3)) != -1 && (scriptId = World.findScript(script)) != -1) {
				World.activateScript(scriptId, true);
			}
			if (this == playerGuard) {
				World.playSound(10);
			} else if (kind != 22 && guardType != 3) {
				World.playSound(9);
			}
		} else {
			// Cause 0 raises event 131072, which runAi or updatePlayerCombat consume on a later
			// tick to enter hit state 76.
			if (cause == 0) {
				raiseEvent(131072);
			}
			if (this == playerGuard) {
				World.setStat(1, remaining);
				World.playSound(7);
			} else if (kind == 22) {
				World.setStat(1, World.getStat(1) - 1);
				if (World.getStat(1) == 0) {
					playerGuard.die(deathImages[playerGuard.guardType][cause]);
					die(deathImages[playerGuard.guardType][cause]);
					remaining = 0;
				}
			} else if (isFinalBoss()) {
				World.sendEvent(this, -1, 268435456);
				attackMode = 3;
			} else if (isBoss() && remaining == 3) {
				short script;
				int scriptId;
				if ((script = spawnParam(4)) != -1 && (scriptId = World.findScript(script)) != -1) {
					World.activateScript(scriptId, true);
				}
			} else if (guardType != 3) {
				World.playSound(6);
			}
			// Written for the player too, although getHealth reads stat 1 for the player.
			currentHp = remaining;
		}
		Guard opponent;
		// A sword hit spawns effect 12 + the attacker's tier at that tier's offsets, mirrored to
		// the facing. guardType 3 gets neither the effect nor the hurt sound.
		if (cause == 0 && (opponent = (playerGuard == this) ? leadGuard : playerGuard) != null && guardType != 3) {
			World.spawnEffect(12 + opponent.tier, x + World.hitEffectOffsets[opponent.tier][0] * dir,
					y - World.hitEffectOffsets[opponent.tier][1], 15, dir != 1);
		}
		if (this == playerGuard) {
			World.flags |= 1;
			return;
		}
		World.flags |= 2;
	}

	final void die(int deathImage) {
		// The change flag is raised only while health is still above zero.
		if (getHealth() > 0) {
			if (this == playerGuard) {
				World.flags |= 1;
			} else {
				World.flags |= 2;
			}
		}
		// Score, drops and the player's stat reset run only for a fighter under input or AI
		// control that is not yet dead, so a second call awards nothing.
		if ((actionType == 3 || actionType == 1) && !isDead()) {
			if (this == playerGuard) {
				World.setStat(1, 0);
				World.setStat(5, 0);
				// Over a drop the player falls instead. Because stat 1 is now 0, startFall sets
				// groundY 176 higher, so land calls die again with the fall death image.
				if (Actor.groundBelow(x, y, 6) > y) {
					startFall();
					return;
				}
				if (hasMarkerNearby()) {
					deathImage = deathImages[guardType][1];
				}
			} else {
				// A guard's death adds stat 11 to counters[0]. Unless flags bit 0x40 is set, it
				// also adds stat 12 as a bonus, scored with the level multiplier from
				// levelParams[1 + level * 4].
				World.counters[0] += skillValue(skillLevel, 11);
				int bonus;
				if ((flags & 0x40) == 0 && (bonus = skillValue(skillLevel, 12)) > 0) {
					final short multiplier = World.levelParams[1 + World.currentLevel * 4];
					World.counters[1] += bonus;
					World.addPoints(bonus * multiplier, 23, 5);
				}
				World.flags |= 2;
				short dropId;
				Actor drop;
				// On difficulty2 1, a guardType 1 fighter drops the actor named by spawnParam(2),
				// placed 32 pixels above it.
				if (World.difficulty2 == 1 && guardType == 1 && (dropId = spawnParam(2)) > 0
						&& (drop = World.findActor(dropId, true)) != null) {
					drop.flags |= 0x2000;
					drop.placeAt(x - 0, y - 32);
				}
			}
		}
		// These lines run on every call; overrideImage carries the chosen death sequence into
		// state 51.
		currentHp = 0;
		flags &= 0xfeffffff;
		overrideImage = deathImage;
		setState(51);
	}

	final boolean checkStateFlag(final int mask) {
		return ((currentFlags & mask) != 0);
	}

	private void updateBounds() {
		setMirrored(dir == -1);
	}

	// Scans left for a start marker, then up to five tiles right for an end marker
	private boolean hasMarkerNearby() {
		// The row is taken 8 pixels above the feet. The left scan stops at column 0, and the check
		// then covers that column and the next four.
		int column = x / 16;
		final int row = (y - 8) / 16;

		while (column > 0 && (Actor.tileFlags(column, row) & 0x2000000) == 0) {
			column--;
		}

		for (int i = 0; i < 5; i++) {
			if ((Actor.tileFlags(column, row) & 0x4000000) != 0) {
				return true;
			}
			column++;
		}
		return false;
	}

	final void setActionType(final int value) {
		// processAction reads input for 1, the queue for 2 and the AI for 3. Flags bit 0x100
		// mirrors type 2.
		actionType = value;

		if (isScripted()) {
			flags |= 0x100;
			return;
		}
		flags &= ~0x100;
	}

	private void processAction() {
		// Keys are rebuilt on every update; with action type 0 they stay empty, so only release
		// triggers can fire.
		clearKeys();
		switch (actionType) {
			case 1:
				readInput();
				return;
			case 2:
				runCommands();
				return;
			case 3:
				runAi(skillLevel);
				break;
			default:
				break;
		}
	}

	private void popCommandIfTarget() {
		// Only the actor named by World.scriptedGuard, and only while queue-driven, drops its head
		// command; any other queued fighter keeps pressing it.
		if ((World.scriptedGuard == this) && (actionType == 2)) {
			popCommand();
		}
	}

	// Swaps the low and high nibble of the key bits
	private void swapDirectionKeys() {
		// Exchanges bits 0-3 with bits 4-7; for example, keys 0x21 becomes 0x12. processState does
		// this for device input when dir is -1.
		final int high = (keys >> 4) & 0x0F;
		final int low = (keys >> 0) & 0x0F;

		keys = ((keys & ~0xf0) & ~0xf) | (high << 0) | (low << 4);
	}

	private void readInput() {
		// The device mask that also yields bit 512 depends on the player's facing.
		int sideKey = 8256;
		if (playerGuard.dir == -1) {
			sideKey = 4112;
		}

		// In state 13, holding 16388 together with 4112 while facing 1, or with 8256 while facing
		// -1, returns before any press, so keys stay empty for this tick.
		if (state2 == 13) {
			if (World.isKeyDown(4112) && World.isKeyDown(16388) && dir == 1) {
				return;
			}
			if (World.isKeyDown(8256) && World.isKeyDown(16388) && dir == -1) {
				return;
			}
		}

		if (World.isKeyDown(4112)) {
			press(32);
		}
		if (World.isKeyDown(8256)) {
			press(2);
		}
		if (World.isKeyDown(4)) {
			press(8388608);
		}
		if (World.isKeyDown(16384)) {
			press(4194304);
		}
		if (World.isKeyDown(33024)) {
			press(256);
		}
		if (World.isKeyDown(0x4004 | sideKey)) {
			press(512);
		}
		if (World.isKeyDown(16388)) {
			press(33554432);
		}
		if (World.isKeyDown(128)) {
			press(16);
		}
		if (World.isKeyDown(512)) {
			press(1);
		}
		if (World.isKeyDown(2)) {
			press(64);
		}
		if (World.isKeyDown(8)) {
			press(4);
		}
		// Bit 16384 is set on both the press and the release edge of 65568, but 2129920 only on
		// the press edge.
		if (World.isKeyPressed(65568) || World.wasReleased(65568)) {
			press(16384);
		}
		if (World.isKeyPressed(65568)) {
			press(2129920);
		}
		if (World.isKeyPressed(1)) {
			press(65536);
		}
		if (World.isKeyPressed(1024)) {
			press(16777216);
		}
		if (playerGuard.isInCombat() && World.isKeyDown(49412)) {
			press(8208);
		}

		// Disabled bits are removed last: they are read from the device but never reach the
		// triggers.
		keys &= ~disabledKeys;
	}

	final boolean allKeysDisabled() {
		return (disabledKeys == Integer.MAX_VALUE);
	}

	final void disableKeys(final int mask) {
		disabledKeys |= mask;
	}

	final void enableKeys(int mask) {
		// On level 7, bit 0x10000 is never re-enabled, even by enableKeys(Integer.MAX_VALUE).
		if (World.currentLevel == 7) {
			mask &= ~0x10000;
		}
		disabledKeys &= ~mask;
	}

	private void press(final int key) {
		keys |= key;
	}

	public final boolean isPressed(final int mask) {
		return ((keys & mask) != 0);
	}

	private boolean allReleased(final int mask) {
		// True when every bit of mask is clear; for example, keys 2 and mask 96 give true, and
		// mask 0 is always true.
		return (((~keys) & mask) == mask);
	}

	public final void clearKeys() {
		keys = 0;
	}

	final void ensureQueue() {
		if (commandQueue == null) {
			commandQueue = new int[12];
			queueHead = 0;
			queueTail = 0;
		}
	}

	final boolean hasCommands() {
		return (queueHead != queueTail);
	}

	final boolean isBusy() {
		// Busy while commands remain or a walk target of 0 or more is set.
		if (queueHead == queueTail && targetX2 < 0) {
			return false;
		}
		return true;
	}

	final boolean isScripted() {
		return (actionType == 2);
	}

	final boolean isScriptIdle() {
		return (actionType == 2 && targetX2 == -1);
	}

	final void queueCommand(final int command) {
		ensureQueue();
		// The slot before head stays empty so that full and empty can be told apart; when the
		// advanced tail would meet head, the command is dropped silently.
		final int nextPos = World.wrapIndex(queueTail + 1, 0, 11);
		if (nextPos != queueHead) {
			commandQueue[queueTail] = command;
			queueTail = nextPos;
		}
	}

	final void popCommand() {
		if (hasCommands()) {
			queueHead = World.wrapIndex(queueHead + 1, 0, 11);
		}
	}

	final void runCommands() {
		ensureQueue();
		// The head command is pressed on every tick until popCommandIfTarget removes it, either
		// after a press trigger fires or when the guard idles in 49 with nothing fired.
		if (hasCommands()) {
			press(commandQueue[queueHead]);
			return;
		}
		// Walks only while the target is ahead and the side is free; a target of 0 is treated like
		// no target.
		if (targetX2 > 0 && targetX2 != x && isAhead(targetX2) && !isBlocked()) {
			if (stance == 0 && canWalk()) {
				press(1);
				return;
			}
			if (stance == 1) {
				press(2);
			}
			return;
		}
		// A target behind the fighter (once any turn has finished) or a block ends the walk and
		// clears stance and target.
		if ((targetX2 > 0 && !isAhead(targetX2) && !isTurning()) || isBlocked()) {
			stance = -1;
			targetX2 = -1;
		}
	}

	final void walkTo(final int tx) {
		// A target behind queues command 32 before the target is stored.
		if (!isAhead(tx)) {
			queueCommand(32);
		}
		targetX2 = tx;
	}

	final boolean canWalk() {
		return (state2 == 49 || state2 == 55 || state2 == 75 || state2 == 79);
	}

	final boolean isTurning() {
		return (state2 == 28 || state2 == 50);
	}

	final int findEdgeTile(final int ahead, final int behind, final int above, final int below, final boolean facingOnly) {
		// The box reaches behind pixels back and ahead pixels forward, and from above over y to
		// below under it. Columns run back to front and rows top to bottom, and the first edge
		// tile found is returned. Mask 0xa18 matches for facing -1 and 0x518 for facing 1;
		// facingOnly false accepts both. Example: x 100, dir 1, ahead 32, behind 8 gives columns 5
		// to 8, and above 96 with below -96 gives the single row (y - 96) / 16.
		final int aheadOffset = ahead * dir;
		final int behindOffset = behind * dir;
		final int fromColumn = (x - behindOffset) / 16;
		final int toColumn = (x + aheadOffset) / 16;
		final int fromRow = (y - above) / 16;
		final int toRow = (y + below) / 16;

		if (fromColumn != toColumn) {
			if (fromColumn < toColumn) {
				for (int column = fromColumn; column <= toColumn; column++) {
					for (int row = fromRow; row <= toRow; row++) {
						final int tile = World.tileType(column, row);
						if (((1 << tile) & 0xa18) != 0 && (dir == -1 || !facingOnly)) {
							return (column != -1) ? Actor.packTile(column, row) : -1;
						}
						if (((1 << tile) & 0x518) != 0 && (dir == 1 || !facingOnly)) {
							return (column != -1) ? Actor.packTile(column, row) : -1;
						}
					}
				}
			} else {
				for (int column = fromColumn; column >= toColumn; column--) {
					for (int row = fromRow; row <= toRow; row++) {
						final int tile = World.tileType(column, row);
						if (((1 << tile) & 0xa18) != 0 && (dir == -1 || !facingOnly)) {
							return (column != -1) ? Actor.packTile(column, row) : -1;
						}
						if (((1 << tile) & 0x518) != 0 && (dir == 1 || !facingOnly)) {
							return (column != -1) ? Actor.packTile(column, row) : -1;
						}
					}
				}
			}
		} else {
			for (int row = fromRow; row <= toRow; row++) {
				final int tile = World.tileType(fromColumn, row);
				if (((1 << tile) & 0xa18) != 0 && (dir == -1 || !facingOnly)) {
					return (fromColumn != -1) ? Actor.packTile(fromColumn, row) : -1;
				}
				if (((1 << tile) & 0x518) != 0 && (dir == 1 || !facingOnly)) {
					return (fromColumn != -1) ? Actor.packTile(fromColumn, row) : -1;
				}
			}
		}
		return -1;
	}

	final int findWallColumn(final int distance) {
		final int startX = x;
		final int offset = distance * dir;
		final int fromColumn = startX / 16;
		final int toColumn = (startX + offset) / 16;
		// Scans one row below headRow; a range inside one column returns -1, and a negative
		// distance scans backwards.
		final int row = headRow() + 1;

		if (fromColumn != toColumn) {
			if (fromColumn < toColumn) {
				for (int column = fromColumn; column <= toColumn; column++) {
					final int tile = World.tileType(column, row);
					if (((1 << tile) & 0xa40) != 0 && dir == -1) {
						return column;
					}
					if (((1 << tile) & 0x580) != 0 && dir == 1) {
						return column;
					}
				}
			} else {
				for (int column = fromColumn; column >= toColumn; column--) {
					final int tile = World.tileType(column, row);
					if (((1 << tile) & 0xa40) != 0 && dir == -1) {
						return column;
					}
					if (((1 << tile) & 0x580) != 0 && dir == 1) {
						return column;
					}
				}
			}
		}
		return -1;
	}

	final boolean hasDoorAbove(final int centerX, final int range) {
		final int fromColumn = (centerX - range) / 16;
		final int toColumn = (centerX + range) / 16;
		final int row = headRow();
		for (int column = fromColumn; column <= toColumn; column++) {
			final int data;
			// Tile data with bit 0 set and not equal to 255 marks a tile linked to an actor;
			// tryGrab and tryClimb use the same test before calling World.getActor.
			if (((data = World.tileData(column, row)) & 1) != 0 && data != 255) {
				return true;
			}
		}
		return false;
	}

	final boolean hasTileInRange(final int startX, final int startY, final int distance, final int direction, final int mask) {
		final int offset = distance * direction;
		int fromColumn = startX / 16;
		int toColumn = (startX + offset) / 16;
		final int row = startY / 16;
		// Swaps the ends so that a negative direction scans the same columns in increasing order.
		if (fromColumn > toColumn) {
			fromColumn = (startX + offset) / 16;
			toColumn = startX / 16;
		}
		for (int column = fromColumn; column <= toColumn; column++) {
			if (((1 << World.tileType(column, row)) & mask) != 0) {
				return true;
			}
		}
		return false;
	}

	final boolean hasGroundAhead(final int startX, final int step) {
		int column = startX / 16;
		int row = y / 16;

		// Steps step columns at a time while the tile type is in mask 0xf1d, then tests the
		// stopping column six rows (96 pixels) lower.
		for (int tile = World.tileType(column, row); ((1 << tile) & 0xf1d) != 0; tile = World.tileType(column += step, row)) {
		}

		row += 6;
		if (((1 << World.tileType(column, row)) & 0xf1d) != 0) {
			return true;
		}
		return false;
	}

	final boolean isPastTarget() {
		final int column = frontEdge() / 16;
		if ((Actor.tileColumn(targetTile) < column && dir == 1)
				|| (Actor.tileColumn(targetTile) > column && dir == -1)) {
			return true;
		}
		return false;
	}

	final void update() {
		// Order matters. Keys are built before the type update ticks the state machine, and the
		// player's marker and clip use the position after postUpdate.
		preUpdate();
		processAction();
		switch (actorType) {
			case 0:
				updatePlayer();
				break;
			case 3:
				updateGuard();
				break;
			case 4:
				updateExtra();
				break;
			default:
				break;
		}
		postUpdate();
		if (actorType == 0) {
			updateMarker(markerTile, currentFlags);
			updateClip();
		}
		finishUpdate();
	}

	private void applyMotion() {
		// A push (moveFlags 0x1000000 without 0x40) replaces this tick's frame motion with
		// Actor.pushX and pushY, which are used up here. After a horizontal move, a collision with
		// bit 4 and without 0x10 blocks the moving side: behind for states with flag 4096, ahead
		// otherwise.
		if (hasPhysics()) {
			Actor.lastCollision = 0;
			beginMove();
			final boolean pushed = (moveFlags & 0x1000000) != 0 && (moveFlags & 0x40) == 0;
			final int moveX = pushed ? Actor.pushX : motion[2];
			final int moveY = pushed ? Actor.pushY : motion[3];
			Actor.pushY = 0;
			Actor.pushX = 0;
			move(moveX, moveY);
			if (moveX != 0) {
				nextMove = 99;
				if ((Actor.lastCollision & 4) != 0 && (Actor.lastCollision & 0x10) == 0) {
					if (hasFlag(4096)) {
						nextMove = -dir;
						return;
					}
					nextMove = dir;
				}
			}
		}
	}

	final void drawSprite() {
		// Draws only when delay has expired and flags bit 4 is set. Unless flags bit 0x400 is set,
		// positions become screen positions around a camera centre at 120, 144, with 16 added to
		// y. A player whose stat 0 is 0 uses palette 2.
		if (delay <= 0 && (flags & 4) != 0) {
			if (sprite.animData == null) {
				return;
			}
			if ((flags & 0x2000) != 0) {
				AnimatedSprite.clipToViewport(World.screenGraphics, clipBounds != null ? clipBounds : bounds);
			}
			int drawX = x;
			int drawY = y;
			if ((flags & 0x400) == 0) {
				final int cameraX = World.getCameraX(-1);
				final int cameraY = World.getCameraY(-1);
				drawX = drawX - (cameraX - 120) + 0;
				drawY = drawY - (cameraY - 144) + 16;
			}
			final int palette;
			if ((palette = dataValue(6)) >= 0) {
				sprite.setPalette(palette);
			}
			if (this == playerGuard && World.getStat(0) == 0) {
				playerGuard.sprite.setPalette(2);
			}
			sprite.render(World.screenGraphics, drawX, drawY, false);
		}
	}

	private short[] computeClip(final int offsetX, final int offsetY, final int mask) {
		// Starts from the 240 by 288 view around the camera. On the floor level minus 16 without
		// flag 536870912, the bottom becomes the frame's height, kept between that level and the
		// view bottom. A matching ceiling tile lifts the top to ceilingLevel, except when a post
		// tile exists and the ceiling tile at the right bound has type bit 0x80. A post tile cuts
		// the right side at its column.
		final int floorTile = findTileBelow(offsetX, offsetY, mask);
		final int postTile = findPostTile(offsetX, offsetY);
		int top = World.cameraY - 144;
		int bottom = top + 288;
		final int left = World.cameraX - 120;
		int right = left + 240;
		final int groundLevel = floorLevel() - 16;

		if (y == groundLevel && !hasFlag(536870912)) {
			World.computeFrameBounds(sprite.animData, sprite.animId, sprite.frameIndex);
			int height = World.boundsBuffer[1] + World.boundsBuffer[3];
			if (height < 0) {
				height = 0;
			}
			bottom = y + height;
			if (bottom < groundLevel) {
				bottom = groundLevel;
			}
			if (bottom > 288 + (World.cameraY - 144)) {
				bottom = 288 + (World.cameraY - 144);
			}
		}
		if (floorTile != -1) {
			boolean open = false;
			final int ceiling = ceilingLevel();
			if (postTile == -1) {
				open = true;
			} else if (((1 << World.tileType(bounds[2] / 16, (ceiling - 8) / 16)) & 0x80) == 0) {
				open = true;
			}
			if (open) {
				top = ceiling + 0;
			}
		}
		if (postTile != -1) {
			right = Actor.tileColumn(postTile) * 16 + 0;
		}
		// Sequences 71 and 86 take top and right from the first kind 34 actor.
		if (sprite.animId == 71 || sprite.animId == 86) {
			for (int i = 0; i < World.actorCount; i++) {
				if (World.actors[i].kind == 34) {
					top = World.actors[i].bounds[1];
					right = World.actors[i].bounds[2];
					break;
				}
			}
		}
		Actor.setRect(Actor.tempRect, left, top, right - left, bottom - top);
		return Actor.tempRect;
	}

	private void updateClip() {
		// Mask 135 selects the ceiling tile types; the rectangle is the shared Actor.tempRect and
		// is read at once.
		final short[] rect = computeClip(0, 0, 135);
		sprite.setClipMode(64, 112);
		sprite.setClip(rect[0], rect[1], rect[2], rect[3]);
	}

	final boolean aiPress(final int action) {
		// Presses only in the state the action needs, so the AI never cuts into an animation;
		// returns whether a key was pressed. Actions 3 and 4 also queue the state to settle in.
		boolean done = false;
		switch (action) {
			case 0:
				if (state2 == 75) {
					press(16384);
					done = true;
				}
				break;
			case 1:
				if (state2 == 75) {
					press(16384);
					done = true;
				}
				break;
			case 2:
				if (state2 == 49) {
					press(32768);
					done = true;
				}
				break;
			case 3:
				if (state2 == 75) {
					press(65536);
					setPendingState(49);
					done = true;
				}
				break;
			case 4:
				if (state2 == 49) {
					press(16);
					setPendingState(75);
					done = true;
				}
				break;
			case 5:
				if (state2 == 75) {
					press(3);
					done = true;
				}
				break;
			default:
				break;
		}
		return done;
	}

	final void runAi(final int skill) {
		// A dead fighter sends event 8 and gives up control. Otherwise the threat level is
		// refreshed before any decision.
		clearKeys();
		if (isDead()) {
			World.sendEvent(this, -1, 8);
			setActionType(0);
			return;
		}
		threat = evaluateThreat();

		// Flags bit 0x10000, set by land for guardType 1, raises a threat of 1 to 2 once and is
		// then cleared.
		if ((flags & 0x10000) != 0) {
			if (threat > 0 && threat <= 1) {
				threat = 2;
			}
			flags &= ~0x10000;
		}

		if (threat > 0) {
			// A kind 33 fighter reaching threat 4 runs its spawnParam(2) script once, marked by
			// flags bit 0x20000000, and skips the rest of the tick when the script starts.
			if (kind == 33 && threat == 4 && (flags & 0x20000000) == 0) {
				flags |= 0x20000000;
				short script;
				int scriptId;
				if ((script = spawnParam(2)) != -1 && (scriptId = World.findScript(script)) != -1) {
					World.activateScript(scriptId, true);
					return;
				}
			}
			claimLead();
			// Turning comes first. A fighter that does not face the player presses action 4 at
			// threat 2, or at threat 3 or 4 when out of combat; at threat 4 it also alerts the
			// player, which can trigger the auto-draw.
			if (!facesPlayer() && threat > 1 && (!isInCombat() || threat == 2)) {
				aiPress(4);
				if (!playerGuard.isInCombat() && threat == 4) {
					notifyPlayer(65536);
				}
				return;
			}
			// Threat 1 or less puts the weapon away. Threat 4 draws when facing the player, and
			// turns into 75 when already in combat or falling while facing away.
			if (threat <= 1) {
				if (isInCombat()) {
					aiPress(3);
				}
			} else if (threat == 4) {
				if (!isInCombat() && !isFalling()) {
					if (facesPlayer()) {
						notifyPlayer(65536);
						aiPress(2);
						return;
					}
				} else if (!facesPlayer()) {
					setPendingState(75);
					turnAround(50);
					return;
				}
			}

			if (threat <= 1) {
				return;
			}

			// The reach check and a single roll are made once per tick and shared by every
			// rollSkill below.
			final boolean reachable = inReach();
			final int roll = rollChance();
			if (cooldown > 0) {
				cooldown--;
			}
			if (retreating) {
				return;
			}
			// Event 262144, raised when the opponent draws an attack, gives a chance to retreat
			// while in combat idle; success sets retreating and cooldown 20, so tryBlock blocks
			// the coming blow.
			if (consumeEvent(262144)) {
				retreating = false;
				if (rollSkill(skill, cooldown == 0 ? 5 : 6, roll) && threat != 0 && isCombatIdle()) {
					retreating = true;
					cooldown = 20;
					return;
				}
			}

			// A pending hit in reach enters 76; the retreat event is discarded either way.
			if (consumeEvent(131072) && reachable) {
				consumeEvent(262144);
				setState(76);
				return;
			}
			consumeEvent(262144);

			// Decisions happen only in state 75. Other states zero timer, so the first tick back
			// in 75 decides at once.
			if (state2 != 75) {
				timer = 0;
				return;
			}

			if (attackMode == 1) {
				aiPress(1);
				return;
			}
			if (attackMode == 3) {
				aiPress(1);
				return;
			}

			// Example: endAttack sets timer 13, so the guard waits 12 ticks and decides on the
			// 13th. Setting timer to 1 makes the next tick decide again.
			timer--;
			if (timer > 0) {
				return;
			}
			timer = 1;

			// Threat 3 presses action 5. Out of reach on the same floor, guardType 2 tries a stat
			// 3 roll for attackMode 2 before a stat 1 roll for action 5. At threat 4 otherwise, a
			// stat 4 roll starts a normal attack.
			if (threat == 3) {
				aiPress(5);
				return;
			}
			if (!reachable && floorLevel() == playerGuard.floorLevel()) {
				if (isBoss() && rollSkill(skill, 3, roll)) {
					attackMode = 2;
					aiPress(0);
					return;
				}
				if (rollSkill(skill, 1, roll)) {
					aiPress(5);
					return;
				}
			} else if (threat == 4 && rollSkill(skill, 4, roll)) {
				attackMode = 0;
				aiPress(0);
				return;
			}
			return;
		}

		// With no threat, a fighter still in combat puts the weapon away.
		if (isInCombat()) {
			aiPress(3);
		}
	}

	final boolean isInCombat() {
		return (state2 >= 56 && state2 <= 81 && state2 != 77);
	}

	final boolean isFalling() {
		return (state2 == 53 || state2 == 54);
	}

	final boolean isCombatIdle() {
		return (state2 == 75 || state2 == 79);
	}

	// 0: other room, 1: same room, 2: different floor, 3: below the player, 4: engaged
	private int evaluateThreat() {
		// A different room gives 0. groundAhead and both isAreaClear results (mask 4061, strict
		// and not) are computed once and reused.
		final int myFloor = floorLevel();
		final int playerFloor = playerGuard.floorLevel();
		final int playerRoomX = World.roomX(playerGuard.x);
		final int myRoomX = World.roomX(x);
		final int playerRoomY = World.roomY(playerGuard.y);
		final int myRoomY = World.roomY(y);

		if (myRoomX == playerRoomX && playerRoomY == myRoomY) {
			final boolean groundAhead = hasGroundAhead(x, dir);
			final boolean pathClear = World.isAreaClear(x / 16, playerGuard.x / 16, y / 16, 4061, true);
			final boolean pathClearAny = World.isAreaClear(x / 16, playerGuard.x / 16, y / 16, 4061, false);

			// From threat 3 or 4 the guard keeps tracking a player whose floor value is larger by
			// up to 96, or who is falling. Example: guard floor 112 passes a player at 208 but not
			// at 224.
			if (threat >= 3 && ((playerFloor > myFloor && myFloor + 96 >= playerFloor) || playerGuard.isFalling())) {
				if (!groundAhead) {
					return 1;
				}
				if (pathClear) {
					return 3;
				}
			} else if (playerFloor == myFloor) {
				if ((threat == 3 || threat == 4) && isFalling()) {
					return 3;
				}
				// On the same floor, a clear path gives 4 only when the guard faces the player,
				// the player's state has flag 1024, or the previous threat was 3 or more.
				if (facesPlayer() || playerGuard.checkStateFlag(1024) || threat >= 3) {
					if (pathClearAny) {
						return 4;
					}
					if (playerGuard.isInCombat() && pathClear && groundAhead) {
						return 4;
					}
				}
			} else if (playerFloor != myFloor && playerGuard.checkStateFlag(1024)) {
				return 2;
			}
			return 1;
		}
		return 0;
	}

	final boolean rollSkill(final int skill, final int stat, final int roll) {
		// Succeeds when the roll is at most the table value.
		if (roll <= skillValue(skill, stat)) {
			return true;
		}
		return false;
	}

	final int rollChance() {
		return World.randomInt(255);
	}

	final boolean inReach() {
		// Guards use column 0 as reach on the same floor. In attackMode 3, or for guardType 2 in
		// mode 2, they need only the same floor. The player reaches the lead guard within 72
		// pixels while facing it on the same floor.
		if (this != playerGuard) {
			if ((guardType == 2 && attackMode == 2) || attackMode == 3) {
				return sameFloor(playerGuard);
			}
			final int reach = skillValue(skillLevel, 0);
			if (Math.abs(playerGuard.x - x) <= reach && playerGuard.floorLevel() == floorLevel()) {
				return true;
			}
			return false;
		}
		if (leadGuard != null && !leadGuard.isDead() && faces(leadGuard)) {
			if (Math.abs(x - leadGuard.x) <= 72 && sameFloor(leadGuard)) {
				return true;
			}
			return false;
		}
		return false;
	}

	final int skillValue(final int skill, final int stat) {
		return statTable[skill][stat];
	}

	final void claimLead() {
		// Any caller with threat 1 or more takes the lead, so the most recent caller wins.
		if (leadGuard == null) {
			leadGuard = this;
			return;
		}
		if (threat >= 1) {
			leadGuard = this;
		}
	}

	final void releaseLead() {
		if (leadGuard == this) {
			leadGuard = null;
		}
	}

	final void notifyPlayer(final int event) {
		playerGuard.raiseEvent(event);
	}

	final boolean facesPlayer() {
		return faces(playerGuard);
	}

	final boolean faces(final Actor other) {
		// Facing 1 counts an equal x as facing; facing -1 does not.
		return ((dir == 1 && x <= other.x) || (dir == -1 && x > other.x));
	}

	final boolean sameFloor(final Guard other) {
		return (other.floorLevel() == floorLevel());
	}

	final boolean isAhead(final int tx) {
		return ((dir == 1 && x < tx) || (dir == -1 && x > tx));
	}

	final void sheathe() {
		// Only from 79 or 75; action type 0 ends AI control.
		if (state2 == 79 || state2 == 75) {
			setState(77);
			setActionType(0);
		}
	}

	final boolean isBoss() {
		return (guardType == 2);
	}

	final boolean isFinalBoss() {
		return (guardType == 2 && skillLevel == 9);
	}

	final boolean isBossTier2() {
		return (guardType == 2 && tier == 2);
	}

	final boolean isBossTier1() {
		return (guardType == 2 && tier == 1);
	}

	private void updateGuard() {
		// Stage 0 is the first update: guardType 1 with the level's guard health, or guardType 2
		// with 6 health for kind 33. Facing and skill come from spawn parameters, then the fighter
		// idles under AI in stage 4.
		if (stage == 0) {
			guardType = 1;
			maxHp = currentHp = World.guardHealth[World.currentLevel];
			if (kind == 33) {
				guardType = 2;
				currentHp = 6;
				maxHp = 6;
			}
			dir = spawnParam(0);
			skillLevel = spawnParam(1);
			updateBounds();
			setState(49);
			stage = 4;
			setActionType(3);
			return;
		}
		// Stage 1 gives up the lead before ticking.
		if (stage == 1) {
			releaseLead();
		}
		tick();
	}

	private void updateExtra() {
		if (stage == 0) {
			// Extras use frame set 0 with 4 health under AI.
			guardType = 0;
			dir = spawnParam(0);
			skillLevel = spawnParam(1);
			updateBounds();
			setState(49);
			stage = 4;
			setActionType(3);
			currentHp = 4;
			maxHp = 4;
			return;
		}
		tick();
	}

	private void startDefeatScript() {
		final short script;
		// Runs once: flags bit 0x20000000 is set even when the script is not found.
		if ((script = spawnParam(2)) != -1 && (flags & 0x20000000) == 0) {
			flags |= 0x20000000;
			final int scriptId;
			if ((scriptId = World.findScript(script)) != -1) {
				World.activateScript(scriptId, true);
			}
		}
	}

	private void updatePlayer() {
		// The first update registers playerGuard, sets World.facing and creates the marker sprite,
		// then idles in 49 with action type 0 and records the largest sprite bounds.
		if (stage == 0) {
			playerGuard = this;
			guardType = 0;
			World.facing = dir = spawnParam(0);
			updateBounds();
			createMarker();
			setActionType(0);
			setState(49);
			stage = 4;
			World.computeMaxBounds(sprite.animData, -1);
			return;
		}
		if ((flags & 8) != 0) {
			World.refreshPlayer();
		}
		// timer runs down only while World is not waiting, and the state machine ticks only for a
		// non-zero action type.
		if (timer > 0 && !World.isWaiting()) {
			timer--;
		}
		if (!isDead() && actionType == 1) {
			updatePlayerCombat();
		}
		if (actionType != 0) {
			tick();
		}
		// Outside combat, an unconsumed event 65536 in a state with flag 0x100 re-enables every
		// key unless scripted.
		if (!isInCombat() && hasEvent(65536) && (currentFlags & 0x100) != 0 && !isScripted()) {
			enableKeys(Integer.MAX_VALUE);
		}
	}

	private void updatePlayerCombat() {
		// With the weapon held (stat 0 non-zero), an auto-draw takes the keys when a faced lead
		// guard at threat 4 is under 144 pixels away. In combat the keys return unless scripted.
		// When the opponent is gone, dead, calm or has a larger floor value, keys lock and 65536
		// is pressed. Leaving combat plays sound 32 once.
		if (World.getStat(0) != 0) {
			if (!isInCombat() && hasEvent(65536) && (currentFlags & 0x100) == 0 && leadGuard != null
					&& faces(leadGuard) && leadGuard.threat == 4 && Math.abs(leadGuard.x - x) < 144) {
				disableKeys(Integer.MAX_VALUE);
				clearKeys();
				press(32768);
				if (lastWeaponState != 2) {
					World.playSound(2);
					lastWeaponState = 2;
				}
				World.playSound(8);
			} else if (isInCombat()) {
				if (allKeysDisabled() && !isScripted()) {
					enableKeys(Integer.MAX_VALUE);
				}
				consumeEvent(65536);
				if ((leadGuard == null || leadGuard.isDead() || leadGuard.threat < 1
						|| floorLevel() < leadGuard.floorLevel()) && !isScripted()) {
					nextMove = 99;
					disableKeys(Integer.MAX_VALUE);
					press(65536);
				}
			} else if (lastWeaponState == 2) {
				World.playSound(32);
				lastWeaponState = 32;
			}
		}
		// A pending hit turns toward the lead guard if needed and enters 76. Against a tier 2
		// guardType 2 attacker, the player is pushed back 84 pixels over state 76; with a duration
		// of 12 that is 84 * 256 / 12 = 1792 per unit.
		if (consumeEvent(131072)) {
			consumeEvent(262144);
			if (!faces(leadGuard)) {
				turnAround(76);
			} else {
				setState(76);
			}
			if (leadGuard.isBossTier2()) {
				currentFlags |= 0x80;
				setSpeedX((84 * -dir << 8) / stateDuration(76));
			}
		}
	}

	public final void runSideScript(final int targetX, final int mode, final int scriptA, final int scriptB) {
		// Mode 0 resets stat 5. With targetX behind, it runs scriptA and turns into state 50;
		// otherwise it runs scriptB. Any other mode picks scriptA for facing -1 and scriptB for
		// facing 1.
		if (mode == 0) {
			World.setStat(5, 0);
			if ((x < targetX && dir == -1) || (x > targetX && dir == 1)) {
				World.runActorScript(this, scriptA);
				turnAround(50);
				return;
			}
			World.runActorScript(this, scriptB);
			return;
		}
		if (dir == -1) {
			World.runActorScript(this, scriptA);
			return;
		}
		World.runActorScript(this, scriptB);
	}

	private void createOverlay() {
		// Needs layer 16; the overlay copies the main sprite's clip when that sprite has flag 64.
		if (World.getLayer(16) == null) {
			return;
		}
		final AnimatedSprite overlay = addSprite();
		overlay.setLayerMode(18);
		overlay.setFlag(16777235);
		if (sprite.hasFlag(64)) {
			overlay.setClipMode(64, 112);
			final short[] clip = sprite.clipRect;
			overlay.setClip(clip[0], clip[1], clip[2], clip[3]);
		}
		overlay.animData = World.getLayer(16);
		overlay.setSequence(2);
		overlay.setPalette(1);
	}

	final void createMarker() {
		// hideMarker, showMarker and updateMarker reach this sprite as sprites[1].
		final AnimatedSprite marker = addSprite();
		marker.setLayerMode(18);
		marker.setFlag(19);
		marker.animData = World.getLayer(3);
		hideMarker();
		showMarker(x, y - 50, 1);
	}

	final void hideMarker() {
		sprites[1].setFlag(16777216);
	}

	final void showMarker(final int markerX, final int markerY, final int style) {
		final AnimatedSprite marker = sprites[1];
		marker.clearFlag(16777216);
		marker.setSequence(style);
		marker.setPosition(markerX, markerY);
		// The clip corners are converted to position plus width and height.
		if (clipBounds != null) {
			marker.setClipMode(64, 112);
			marker.setClip(clipBounds[0], clipBounds[1], clipBounds[2] - clipBounds[0], clipBounds[3] - clipBounds[1]);
		}
	}

	final void updateMarker(final int tile, final int stateFlags) {
		if (this != playerGuard) {
			return;
		}
		// The marker is hidden on every update. State flag 0x40000 or 0x80000 (the latter wins)
		// picks a style through the level's markerStyles, and the marker shows only on tiles of
		// type mask 0x518 and only without fighter flag 0x40000.
		hideMarker();
		if (tile != -1 && (flags & 0x40000) == 0) {
			int style = -1;
			if ((stateFlags & 0x40000) != 0) {
				style = World.markerStyles[World.currentLevel] == 0 ? 0 : 2;
			}
			if ((stateFlags & 0x80000) != 0) {
				style = World.markerStyles[World.currentLevel] == 0 ? 1 : 3;
			}
			if (style != -1) {
				final int column = Actor.tileColumn(tile);
				final int row = Actor.tileRow(tile);
				if (((1 << World.tileType(column, row)) & 0x518) != 0) {
					showMarker(column * 16, row * 16, style);
				}
			}
		}
	}

	final void refreshIfPlayer() {
		if (playerGuard == this) {
			World.refreshPlayer();
		}
	}

	final boolean tryPickup() {
		if (hasEvent(4)) {
			setState(22);
			return true;
		}
		return false;
	}

	final void finishPickup() {
		// A successful pickUp leaves the state to the item; otherwise the fighter returns to 49.
		if (Actor.pickupTarget != null && Actor.pickupTarget.pickUp(kind)) {
			return;
		}
		setState(49);
	}

	final void pickUpItem() {
		// Kinds 36 and 48 go to state 24, kind 48 with sequence 48; other items are handed over
		// and the fighter goes to 23.
		if (Actor.pickupTarget.kind == 36) {
			Actor.pickupTarget.pickUp(kind);
			setState(24);
			return;
		}
		if (Actor.pickupTarget.kind == 48) {
			Actor.pickupTarget.pickUp(kind);
			overrideImage = 48;
			setState(24);
			return;
		}
		Actor.pickupTarget.giveTo(this);
		setState(23);
	}

	final boolean chooseJump() {
		// Each path enters 13 with a subState that resumeSubState reads later: 1 for a near edge
		// or a linked tile overhead, and 4 for a far grab edge or matching tiles 144 to 176 pixels
		// ahead.
		if (findEdgeTile(32, 8, 96, -1, true) != -1) {
			return setSubState(1, 13);
		}
		if (findEdgeTile(16, 24, 96, -96, false) != -1) {
			return setSubState(1, 13);
		}
		if (hasDoorAbove(x, 64)) {
			return setSubState(1, 13);
		}
		final int tile;
		if (((tile = findEdgeTile(112, 0, 96, -96, true)) != -1 && Actor.isGrabTile(tile))
				|| hasTileInRange(x + dir * 144, y, 32, dir, 3869)) {
			return setSubState(4, 13);
		}
		return setSubState(1, 13);
	}

	final boolean tryGrab() {
		if (tryPickup()) {
			return true;
		}
		// On a linked tile, a closed gate (actorType 5) or an actorType 16 with flags 6 set sends
		// the fighter to state 30.
		targetTile = markerTile = findEdgeTile(32, 32, 0, 1, false);
		if (targetTile != -1) {
			final int column = Actor.tileColumn(targetTile);
			final int row = Actor.tileRow(targetTile);
			final int tile = World.tileType(column, row);
			final int data;
			if (((data = World.tileData(column, row)) & 1) != 0 && data != 255) {
				final Actor door;
				if ((door = World.getActor(Actor.unpackField(data, 1))).actorType == 5) {
					if (!door.isOpen()) {
						return setState(30);
					}
				} else if (door.actorType == 16 && (door.flags & 6) != 0) {
					return setState(30);
				}
			}
			// An edge for the opposite facing turns the fighter first, so the alignment below uses
			// the new dir.
			if ((((1 << tile) & 0x518) != 0 && dir == -1) || (((1 << tile) & 0xa18) != 0 && dir == 1)) {
				turnAround(STATE_NONE);
			}
			int edge;
			if (dir == -1) {
				edge = 12;
			} else {
				edge = 4;
			}
			// The front edge moves to 4 or 12 pixels into the tile over state 0. Example: column
			// 10, dir 1, front edge 150 gives (164 - 150) << 8 / duration; afterwards 8 follows on
			// a grab tile, 36 otherwise.
			setSpeedX((column * 16 + edge - frontEdge() << 8) / stateDuration(0));
			if (!Actor.isGrabTile(targetTile)) {
				setPendingState(36);
			} else {
				setPendingState(8);
			}
			return setState(0);
		}
		return setState(30);
	}

	final boolean tryClimb(final int state) {
		final int data;
		// A linked gate allows the climb only when open; an actorType 16 with flags 6 set, or any
		// actorType 8, refuses it.
		if (((data = World.tileData(Actor.tileColumn(targetTile), Actor.tileRow(targetTile))) & 1) != 0 && data != 255) {
			final Actor door;
			if ((door = World.getActor(Actor.unpackField(data, 1))).actorType == 5) {
				if (door.isOpen()) {
					return setState(state);
				}
				return false;
			}
			if (door.actorType == 16 && (door.flags & 6) != 0) {
				return false;
			}
			if (door.actorType == 8) {
				return false;
			}
		}
		return setClimbState(state);
	}

	final boolean setStateWhenDone(final int state) {
		if (sprite.isFinished()) {
			return setState(state);
		}
		return false;
	}

	final boolean setDead() {
		overrideImage = -33;
		setState(52);
		if (playerGuard == this) {
			World.refreshPlayer();
		}
		return true;
	}

	final boolean isBlocked() {
		// States with flag 4096 move backward, so their blocked side is behind.
		if (hasFlag(4096)) {
			return (nextMove == -dir);
		}
		return (nextMove == dir);
	}

	final void checkWall() {
		// Checks only the tile at the front edge on the top row.
		final int column = frontEdge() / 16;
		final int row = topEdge() / 16;
		nextMove = 99;
		if (isWallAt(column + 0, row, false)) {
			nextMove = dir;
		}
	}

	final boolean isWallAt(final int column, final int row, final boolean behind) {
		final int tile = World.tileType(column, row);
		final int side = behind ? -dir : dir;
		// Mask 0xa40 is a wall for side -1 and 0x580 for side 1; behind tests the side opposite
		// the facing.
		if ((((1 << tile) & 0xa40) != 0 && side == -1) || (((1 << tile) & 0x580) != 0 && side == 1)) {
			return true;
		}
		return false;
	}

	final boolean hasOwner() {
		return (owner != null);
	}

	// STATE_NONE only turns around without a state change
	final void turnAround(final int state) {
		// A target state with flag 0x200000 is entered unflipped here; continueTurned flips later
		// for such states.
		ticksSinceTurn = 0;

		if ((state != STATE_NONE && (stateFlags2[state] & 0x200000) == 0) || state == STATE_NONE) {
			dir = -dir;
			updateBounds();
			if (this == World.focusTarget) {
				World.facing = dir;
			}
		}

		if (state != STATE_NONE) {
			setState(state);
		}
	}

	final boolean checkUnbalanced() {
		// Player only, and never from state 21 itself: a tile under the feet in the mask of the
		// opposite facing enters 21.
		if (this == playerGuard && state2 != 21) {
			final int tile = World.tileType(x / 16, y / 16);
			if ((((1 << tile) & 0x518) != 0 && dir == -1) || (((1 << tile) & 0xa18) != 0 && dir == 1)) {
				return setState(21);
			}
			return false;
		}
		return false;
	}

	final boolean continueTurned(final int state) {
		if ((currentFlags & 0x200000) != 0) {
			dir = -dir;
			updateBounds();
			if (this == World.focusTarget) {
				World.facing = dir;
			}
		}

		// pendingState wins over the given state but is not cleared.
		if (pendingState != STATE_NONE) {
			return setState(pendingState);
		}
		return setState(state);
	}

	final boolean continuePending(final int state) {
		if (pendingState != STATE_NONE) {
			// Pending 11 is planned as a grab jump with subState 2 rather than entered directly.
			if (pendingState == 11) {
				subState = 2;
				return planGrabJump();
			}
			return setState(pendingState);
		}
		return setState(state);
	}

	final boolean setClimbState(final int state) {
		// Facing 1 at a grab tile swaps in sequence 19 for state 2 and 18 for state 1.
		if (dir == 1 && Actor.isGrabTile(targetTile)) {
			if (state == 2) {
				overrideImage = 19;
			} else if (state == 1) {
				overrideImage = 18;
			}
		}
		return setState(state);
	}

	final boolean setStateThen(final int state, final int nextState) {
		setPendingState(nextState);
		return setState(state);
	}

	final boolean applyPending(final int fallback) {
		boolean done = false;

		// Pending 42 goes through tryClimb and falls back when refused; pendingState is cleared on
		// every path.
		if (pendingState != STATE_NONE) {
			if (pendingState == 42) {
				done = tryClimb(pendingState);
				if (!done) {
					setState(fallback);
				}
			} else {
				done = setState(pendingState);
			}
		} else if (fallback != STATE_NONE) {
			done = setState(fallback);
		}

		pendingState = STATE_NONE;
		return done;
	}

	final void setPendingState(final int state) {
		// 47 needs a target tile and is ignored without one.
		if (state == 47 && targetTile == -1) {
			return;
		}

		pendingState = state;
	}

	final boolean jumpToTarget(final int state, final int nextState, final int heightOffset, final boolean fromBack) {
		// Speeds carry the edge 4 or 12 pixels into the target column and the feet to row * 16 + 8
		// - heightOffset over the state's duration; heightOffset -71 gives row * 16 + 79. fromBack
		// measures from the back edge with the offsets swapped.
		if (targetTile != -1) {
			usedTile = targetTile;
			final int column = Actor.tileColumn(targetTile);
			final int edgeX;
			final int edge;
			if (fromBack) {
				edgeX = backEdge();
				edge = (dir == 1) ? 12 : 4;
			} else {
				edgeX = frontEdge();
				edge = (dir == -1) ? 12 : 4;
			}
			final int destX = column * 16 + edge;
			final int destY = Actor.tileRow(targetTile) * 16 + 8 - heightOffset;
			final int startY = y;
			setSpeedX(((destX - edgeX) << 8) / stateDuration(state));
			setSpeedY(((destY - startY) << 8) / stateDuration(state));
			setPendingState(nextState);
			return setState(state);
		}
		return false;
	}

	final boolean tryStep(final int state) {
		boolean backwards = false;
		final int probeX;
		// Probes 20 pixels past the leading edge, the back edge for backward states.
		if ((stateFlags2[state] & 0x1000) != 0) {
			probeX = backEdge() + 20 * -dir;
			backwards = true;
		} else {
			probeX = frontEdge() + 20 * dir;
		}
		// A rising gate open 35 or more sends the fighter to 16. Stepping back from a gate in
		// combat while facing away refuses the step. A forward step into a faced fighter is
		// refused, and so is an active actorType 12 (moveFlags 0x10) that is faced or stepped back
		// into.
		if (hasOwner()) {
			if (owner.actorType == 5) {
				if (owner.isRising() && owner.openness() >= 35) {
					owner.setPushed(false);
					return setState(16);
				}
				if (isInCombat() && backwards && !faces(owner)) {
					return false;
				}
			}
			if (Actor.isFighterType(owner.actorType) && (stateFlags2[state] & 0x1000) == 0 && faces(owner)) {
				return false;
			}
			if (owner.actorType == 12 && (owner.moveFlags & 0x10) != 0
					&& (faces(owner) || (stateFlags2[state] & 0x1000) != 0)) {
				return false;
			}
		}
		if (!isWallAt(probeX / 16, bounds[1] / 16, backwards) && !isBlocked()) {
			return setState(state);
		}
		return false;
	}

	final boolean planLongJump() {
		targetTile = -1;
		// Searches the row 96 pixels up to 112 pixels ahead; a wall before the target, checked up
		// to 16 pixels short of it, cancels the target.
		targetTile = markerTile = findEdgeTile(112, 0, 96, -96, true);

		if (targetTile != -1 && findWallColumn(Math.abs(Actor.tileColumn(targetTile) * 16 - x) - 16) != -1) {
			targetTile = -1;
		}
		// With no target, a wall within 96 pixels is jumped at when either tile check around it
		// passes. Otherwise subStates 4 and 5 do state 20 and land in 32, and any other subState
		// does 14.
		if (targetTile == -1) {
			speedX = 0;
			speedY = 0;
			if (subState != 4 && subState != 5) {
				final int wallColumn;
				if ((wallColumn = findWallColumn(96)) != -1
						&& (!hasTileInRange(wallColumn * 16 + 96 * -dir, y, 64, -dir, Integer.MIN_VALUE)
						|| hasTileInRange((wallColumn - dir) * 16, y - 96, 96, -dir, dir == -1 ? 1304 : 2584))) {
					return jumpToWall(wallColumn);
				}
				subState = -1;
				return setState(14);
			}
			final int wallColumn;
			if ((wallColumn = findWallColumn(96)) != -1
					&& (!hasTileInRange(wallColumn * 16 + 96 * -dir, y, 64, -dir, Integer.MIN_VALUE)
					|| hasTileInRange((wallColumn - dir) * 16, y - 96, 96, -dir, dir == -1 ? 1304 : 2584))) {
				return jumpToWall(wallColumn);
			}
			subState = -1;
			afterState = 32;
			return setState(20);
		}
		// A grab tile more than 48 pixels away first runs up in state 48 with subState 5;
		// otherwise state 45 carries the front edge to the tile and then enters 47.
		if (Actor.isGrabTile(targetTile)) {
			final int tileX = Actor.tileColumn(targetTile) * 16;
			final int edgeX = frontEdge();
			if (Math.abs(tileX - edgeX) > 48 && subState != 5) {
				subState = 5;
				return setState(48);
			}
			subState = -1;
			int offset;
			if (dir == -1) {
				offset = 16;
			} else {
				offset = 0;
			}
			setSpeedX(((tileX + offset - edgeX) << 8) / stateDuration(45));
			setPendingState(47);
			subState = -1;
			return setState(45);
		}
		// A non-grab edge uses 18 then 37; subState 4 instead does 20 and lands in 32.
		if (subState != 4) {
			return jumpToTarget(18, 37, -71, false);
		}
		subState = -1;
		afterState = 32;
		return setState(20);
	}

	final boolean jumpToWall(final int column) {
		// Walls more than 48 pixels away are approached first through state 48 with subState 5,
		// unless blocked. Then 45 moves the front edge across, followed by 46, and the landing
		// goes to 49.
		if ((Math.abs(column * 16 - frontEdge()) > 48) && subState != 5 && !isBlocked()) {
			subState = 5;
			return setState(48);
		}
		int offset;
		if (dir == -1) {
			offset = 16;
		} else {
			offset = 0;
		}
		final int edgeX = frontEdge();
		setSpeedX(((Actor.tileColumn(column) * 16 + offset - edgeX) << 8) / stateDuration(45));
		setPendingState(46);
		subState = -1;
		afterState = 49;
		return setState(45);
	}

	final boolean planGrabJump() {
		targetTile = -1;
		// Looks for an edge from 24 behind to 56 ahead on the row 96 up. A wall in between drops
		// it, and a second search 16 ahead accepts either facing, turning toward an opposite edge
		// and jumping in state 12.
		targetTile = markerTile = findEdgeTile(56, 24, 96, -96, true);
		if (targetTile != -1) {
			final int distance = Math.abs(Actor.tileColumn(targetTile) * 16 - x);
			if (findWallColumn((isPastTarget() ? -distance : distance) - 16) != -1) {
				targetTile = -1;
			}
		}
		if (targetTile == -1) {
			targetTile = markerTile = findEdgeTile(16, 24, 96, -96, false);
			if (targetTile != -1) {
				final int tile = World.tileType(Actor.tileColumn(targetTile), Actor.tileRow(targetTile));
				if ((((1 << tile) & 0x518) != 0 && dir == -1) || (((1 << tile) & 0xa18) != 0 && dir == 1)) {
					turnAround(STATE_NONE);
					subState = -1;

					if (!Actor.isGrabTile(targetTile)) {
						return jumpToTarget(12, 36, -71, false);
					}
					return jumpToTarget(12, 8, -71, false);
				}
			}
			// With no edge at all, the fighter jumps straight up in 11, then 9, landing in 49.
			if (subState == 2) {
				overrideImage = 15;
			}
			speedX = 0;
			speedY = 0;
			setPendingState(9);
			subState = -1;
			afterState = 49;
			targetTile = -1;
			return setState(11);
		}
		final int edgeX = frontEdge();
		final int landingX = Actor.tileColumn(targetTile) * 16 + ((dir == 1) ? 16 : 0);
		// More than 8 pixels past the target: step back in 15, or state 11 without a target when a
		// wall is in the way. Otherwise state 11 jumps to the edge and continues to 8 or 36.
		if (isPastTarget() && Math.abs(edgeX - landingX) > 8) {
			final int distance = Math.abs(Actor.tileColumn(targetTile) * 16 - x);
			if (findWallColumn((isPastTarget() ? -distance : distance) - 16) != -1) {
				targetTile = -1;
				return setState(11);
			}
			return setState(15);
		}
		if (subState == 2) {
			overrideImage = 15;
		}
		subState = -1;
		if (!Actor.isGrabTile(targetTile)) {
			return jumpToTarget(11, 36, -71, false);
		}
		return jumpToTarget(11, 8, -71, false);
	}

	final boolean resumeSubState() {
		// subState 3 clears bit 0x4000 of the shared entry for state 34 when blocked; onBackflip
		// sets it again on each tick.
		if (subState == 0) {
			return planLongJump();
		}
		if (subState != 1 && subState != 2) {
			if (subState == 3) {
				if (isBlocked()) {
					stateFlags2[34] &= ~0x4000;
				}
				subState = -1;
				return setState(34);
			}
			if (subState == 4) {
				return planLongJump();
			}
			if (subState == 5) {
				return planLongJump();
			}
			return false;
		}
		return planGrabJump();
	}

	final boolean planClimbDown() {
		// Only without flag 0x200 and within 272 pixels of the fall start. Searches from 24 pixels
		// behind the feet, rows 64 above to 1 below.
		if ((currentFlags & 0x200) == 0 && y - groundY <= 272) {
			targetTile = -1;
			targetTile = markerTile = findEdgeTile(0, 24, 64, 1, false);
			if (targetTile != -1) {
				speedX = 0;
				speedY = 0;
				final int data;
				final int tile;
				// An actorType 8 link in stage 14 or 15 refuses. The tile type comes from the
				// linked data, or otherwise from bits 1 to 16 of the data.
				if (((data = World.tileData(Actor.tileColumn(targetTile), Actor.tileRow(targetTile))) & 1) != 0 && data != 255) {
					final Actor door;
					if ((door = World.getActor(Actor.unpackField(data, 1))).actorType == 8
							&& (door.stage == 14 || door.stage == 15)) {
						return false;
					}
					tile = Actor.unpackField(data, 2);
				} else {
					tile = data >> 1 & 0xffff;
				}
				// An edge in the current facing's own mask refuses; otherwise state 6 lowers from
				// the back edge and continues to 8 or 37.
				if ((((1 << tile) & 0xa18) != 0 && dir == -1) || (((1 << tile) & 0x518) != 0 && dir == 1)) {
					return false;
				}
				if (!Actor.isGrabTile(targetTile)) {
					return jumpToTarget(6, 37, -71, true);
				}
				return jumpToTarget(6, 8, -71, true);
			}
			return false;
		}
		return false;
	}

	final boolean setSubState(final int value, final int state) {
		subState = value;
		return setState(state);
	}

	final void setPendingIfNotGrab(final int state) {
		if (!Actor.isGrabTile(targetTile)) {
			setPendingState(state);
		}
	}

	final boolean drawWeapon() {
		// The opponent is the lead guard for the player and the player for everyone else; the
		// player's attackMode resets to 0 unless it is 1.
		final Guard opponent = (playerGuard == this) ? leadGuard : playerGuard;

		if (this == playerGuard && attackMode != 1) {
			attackMode = 0;
		}

		if (opponent != null && !opponent.isDead()) {
			// Event 262144 tells the opponent to block or retreat. Example: tier 1 gives state 61,
			// or 62 with attackMode 1. In mode 2, guardType 2 at skill 9 with flags 0x10000000
			// takes tier 2 when rollChance is at most 50. Without a live opponent, a scripted
			// fighter attacks anyway and anyone else puts the weapon away.
			opponent.raiseEvent(262144);
			if (attackMode == 2) {
				if (isFinalBoss() && (flags & 0x10000000) != 0 && rollChance() <= 50) {
					tier = 2;
				} else {
					tier = 1;
				}
				setState(57 + tier * 4);
			} else if (attackMode == 3) {
				tier = 2;
				setState(57 + tier * 4);
			} else {
				tier = (kind == 33) ? 0 : World.randomInt(2);
				if (attackMode == 1) {
					setState(57 + tier * 4 + 1);
				} else {
					setState(57 + tier * 4);
				}
			}
		} else if (isScripted()) {
			tier = World.randomInt(2);
			setState(57 + tier * 4);
		} else {
			setState(77);
		}
		return true;
	}

	final boolean attack(final int hitState, final int missState) {
		final Guard opponent = (playerGuard == this) ? leadGuard : playerGuard;
		// guardType 2 attackers add an effect at tier 1 or a screen shake at tier 2.
		if (isBossTier1()) {
			World.spawnEffect(15, x + 40 * dir, y - 60, 13, dir != 1);
		} else if (isBossTier2()) {
			World.setShakeTicks(3);
		}

		// Unblocked hits deal damage only outside script control. A lead guard at threat 1 takes
		// its full maxHp, other targets take 1, and the player is spared in states with flag 2048.
		// A block sends the attacker to missState, or a guardType 1 in state 57 may win a stat 9
		// roll for 56, which returns before attackMode resets.
		if (opponent != null && !opponent.tryBlock()) {
			if (!isScripted() && (opponent != playerGuard || !opponent.isScripted())) {
				if (opponent == leadGuard && opponent.threat == 1 && inReach()) {
					setState(hitState);
					opponent.takeDamage(opponent.maxHp, 0);
					World.sendEvent(this, -1, 64);
				} else if (opponent == leadGuard && inReach()) {
					setState(hitState);
					opponent.takeDamage(1, 0);
					World.sendEvent(this, -1, 64);
				} else if (opponent == playerGuard && inReach() && !playerGuard.hasFlag(2048)) {
					setState(hitState);
					opponent.takeDamage(1, 0);
					World.sendEvent(this, -1, 64);
				} else {
					setState(hitState);
				}
			} else {
				setState(hitState);
			}
		} else {
			if (guardType == 1) {
				final int roll = rollChance();
				if (rollSkill(skillLevel, 9, roll) && state2 == 57) {
					return setState(56);
				}
			}
			setState(missState);
		}

		attackMode = -1;
		return true;
	}

	private boolean tryBlock() {
		// Blocks when key 8240 is pressed or a retreat is pending, but only in combat with the
		// attacker in reach. An AI defender may also set attackMode 1 on a stat 7 roll. Against a
		// tier 2 guardType 2 attacker the block pushes back 36 pixels instead of spawning the
		// effect and sound.
		if (isPressed(8240) || retreating) {
			final Guard opponent = (playerGuard == this) ? leadGuard : playerGuard;
			if (isInCombat() && opponent.inReach()) {
				retreating = false;
				if (this != playerGuard && rollSkill(skillLevel, 7, rollChance())) {
					attackMode = 1;
				}
				setState(69 + opponent.tier);
				if (opponent.isBossTier2()) {
					currentFlags |= 0x80;
					setSpeedX((36 * -dir << 8) / stateDuration(69 + opponent.tier));
				} else {
					World.spawnEffect(9 + opponent.tier,
							x + World.blockEffectOffsets[opponent.tier][0] * dir,
							y - World.blockEffectOffsets[opponent.tier][1], 15,
							dir != 1);
					World.playSound(5);
				}
				return true;
			}
		}
		retreating = false;
		return false;
	}

	final boolean combatAction() {
		// Unarmed (stat 0 is 0), the player picks up, long-jumps from 19 or jumps. Armed, a lead
		// guard in reach at threat 1 facing away gets a direct attack in 57. Otherwise the player
		// draws (74) against a lead guard on the same floor facing the player with threat above 1,
		// turning first if needed; a stale 65536 event is consumed.
		if (this == playerGuard) {
			if (World.getStat(0) == 0) {
				if (tryPickup()) {
					return true;
				}
				if (state2 == 19) {
					return planLongJump();
				}
				return chooseJump();
			}
			if (inReach() && !leadGuard.faces(this) && leadGuard.threat == 1) {
				return setState(57);
			}
			if (isScripted()) {
				return setState(74);
			}

			if (hasEvent(65536)) {
				if (leadGuard != null && sameFloor(leadGuard) && !leadGuard.isDead()
						&& leadGuard.facesPlayer() && leadGuard.threat > 1) {
					if (!faces(leadGuard)) {
						turnAround(74);
						return true;
					}
					return setState(74);
				}
				consumeEvent(65536);
			} else if (leadGuard != null && faces(leadGuard) && sameFloor(leadGuard)
					&& !leadGuard.isDead() && leadGuard.facesPlayer() && leadGuard.threat > 1) {
				if (leadGuard.kind == 22) {
					leadGuard.setActionType(3);
				}
				return setState(74);
			}

			if (tryPickup()) {
				return true;
			}
			if (state2 == 19) {
				return planLongJump();
			}
			return chooseJump();
		}
		// A scripted kind 22 can only pick up; every other non-player draws.
		if (kind == 22 && isScripted()) {
			return tryPickup();
		}
		return setState(74);
	}

	final boolean tryDrinkPotion() {
		// Needs stat 6 above zero; drinking trades one of stat 6 for one point of stat 1.
		if (World.getStat(6) != 0) {
			return setState(25);
		}
		return false;
	}

	final boolean drinkPotion() {
		World.playSound(13);
		World.setStat(6, World.getStat(6) - 1);
		World.setStat(1, World.getStat(1) + 1);
		World.flags |= 1;
		return setState(49);
	}

	final boolean endAttack() {
		// Unarmed, the fighter idles. Near an edge tile in a state with flag 65536, it slides to 4
		// pixels beyond the tile side in state 80. Facing the opponent it returns to 75, and a
		// guard waits 13 ticks after states 57 to 68 or 76. Facing away, it turns into 74.
		if (World.getStat(0) == 0) {
			return setState(49);
		}
		final Guard opponent = (playerGuard == this) ? leadGuard : playerGuard;
		if (opponent == null) {
			return setState(75);
		}
		final int tile;
		if ((tile = findEdgeTile(0, (dir == 1 ? 12 : 4), 0, 1, true)) != -1 && hasFlag(65536)) {
			final int tileX = Actor.tileColumn(tile) * 16;
			setSpeedX(((tileX + (4 * -dir + ((dir == -1) ? 16 : 0)) - x) << 8) / stateDuration(80));
			return setState(80);
		}
		if (faces(opponent)) {
			if (this == playerGuard && attackMode == 1) {
				return drawWeapon();
			}
			if (this != playerGuard) {
				if (state2 >= 57 && state2 < 69) {
					timer = 13;
				} else if (state2 == 76) {
					timer = 13;
				}
			}
			return setState(75);
		}
		turnAround(74);
		return true;
	}

	final boolean sheatheWeapon() {
		// Also sheathes a kind 22 lead guard, and re-enables every key.
		if ((leadGuard != null) && (leadGuard.kind == 22)) {
			leadGuard.sheathe();
		}
		enableKeys(Integer.MAX_VALUE);
		return setState(77);
	}

	private boolean runTrigger(final int action, final int step, final int parameter) {
		// Maps action codes 0x00 to 0x23 to handlers, where step is usually a state and parameter
		// a second state. Actions 0x02, 0x10, 0x11, 0x13, 0x14, 0x18, 0x1A, 0x1B and 0x21 return
		// false, and unknown codes do nothing.
		boolean back = false;
		switch (action) {
		case 0x00:
			back = setState(step);
			break;
		case 0x01:
			back = setStateWhenDone(step);
			break;
		case 0x02:
			turnAround(step);
			break;
		case 0x03:
			back = checkUnbalanced();
			break;
		case 0x04:
			back = continueTurned(step);
			break;
		case 0x05:
			back = continuePending(step);
			break;
		case 0x06:
			back = setClimbState(step);
			break;
		case 0x07:
			back = setStateThen(step, parameter);
			break;
		case 0x08:
			back = setDead();
			break;
		case 0x09:
			back = tryStep(step);
			break;
		case 0x0A:
			back = chooseJump();
			break;
		case 0x0B:
			back = resumeSubState();
			break;
		case 0x0C:
			back = jumpToWall(step);
			break;
		case 0x0D:
			back = planGrabJump();
			break;
		case 0x0E:
			back = planLongJump();
			break;
		case 0x0F:
			back = applyPending(step);
			break;
		case 0x10:
			setPendingState(step);
			break;
		case 0x11:
			subState = step;
			break;
		case 0x12:
			back = setSubState(step, parameter);
			break;
		case 0x13:
			afterState = step;
			break;
		case 0x14:
			setPendingIfNotGrab(step);
			break;
		case 0x15:
			back = tryGrab();
			break;
		case 0x16:
			back = tryClimb(step);
			break;
		case 0x17:
			back = planClimbDown();
			break;
		case 0x18:
			refreshIfPlayer();
			break;
		case 0x19:
			back = tryPickup();
			break;
		case 0x1A:
			pickUpItem();
			break;
		case 0x1B:
			finishPickup();
			break;
		case 0x1C:
			back = tryDrinkPotion();
			break;
		case 0x1D:
			back = drinkPotion();
			break;
		case 0x1E:
			back = drawWeapon();
			break;
		case 0x1F:
			back = attack(step, parameter);
			break;
		case 0x20:
			back = combatAction();
			break;
		case 0x21:
			attackMode = step;
			break;
		case 0x22:
			back = sheatheWeapon();
			break;
		case 0x23:
			back = endAttack();
			break;
		default:
			break;
		}
		return back;
	}

	// Packed trigger: action in bits 24-31, step in bits 16-23, parameter in bits 0-15
	private boolean runPackedTrigger(final int trigger) {
		// Example: 0x0731001F runs action 7 as setStateThen(49, 31).
		return runTrigger((trigger >> 24) & 0xff, (trigger >> 16) & 0xff, (trigger >> 0) & 0xffff);
	}

	public final void startFall() {
		// A player at 0 health starts 176 pixels above, so land always counts the fall as
		// damaging. A player near a wall keeps a third of the frame motion, guardType 1 drifts 1
		// pixel per unit, and others keep the whole frame motion.
		groundY = y;
		if (this == playerGuard && World.getStat(1) <= 0) {
			groundY = y - 176;
		}

		if ((findWallColumn(48) != -1) && (this == playerGuard)) {
			speedX = motion[2] / 3;
		} else if (guardType == 1) {
			if (hasFlag(4096)) {
				setSpeedX(1 * -dir << 8);
			} else {
				setSpeedX(1 * dir << 8);
			}
		} else {
			speedX = motion[2];
		}

		setState(53);
	}

	public final void land() {
		// Stat 4 makes the player's falls harmless. Falls of 176 or more shake the screen, and
		// guardType 1 sets flags 0x10000 for runAi.
		int fallHeight = y - groundY;
		if (this == playerGuard) {
			if (World.getStat(4) != 0) {
				fallHeight = 0;
			}
			if (fallHeight >= 176) {
				World.setShakeTicks(5);
			}
		} else if (guardType == 1) {
			flags |= 0x10000;
		}

		World.triggerRow(y / 16, 1);
		// Falls are survivable below 272 pixels for the player and below 176 for others. Example:
		// a player falling 200 takes 1 damage with cause 3, while a guard falling 200 dies.
		// actorType 3 goes straight to 75 when facing the player, or to 49; anyone else uses
		// afterState once, then 32.
		if ((fallHeight < 272) && (this == playerGuard || fallHeight < 176)) {
			checkWall();
			if (actorType == 3) {
				if (facesPlayer()) {
					setState(75);
					return;
				}
				setState(49);
				return;
			}
			if (fallHeight >= 176) {
				takeDamage(1, 3);
				if (this == playerGuard) {
					World.playSound(18);
				}
			} else if (this == playerGuard) {
				World.playSound(-1);
			}
			if (!isDead()) {
				if (isBlocked() || pendingState == STATE_NONE) {
					if (afterState != STATE_NONE) {
						setState(afterState);
						afterState = STATE_NONE;
						return;
					}
					setState(32);
					return;
				}
				if (afterState != STATE_NONE) {
					setState(afterState);
					afterState = STATE_NONE;
					return;
				}
				setState(32);
			}
		} else {
			die(deathImages[guardType][3]);
			if (this == playerGuard) {
				World.playSound(18);
				return;
			}
		}
	}

	private boolean processState() {
		// Per-tick order: zero the motion; decay speedX in flag 67108864 states (0 when blocked,
		// otherwise times 248/256, so 1024 becomes 992); then frame offsets, motion, move flags,
		// movement, idle countdown, floor check, contacts and finally triggers. A true result
		// tells tick that a state change took over.
		motion[2] = 0;
		motion[3] = 0;

		if (hasFlag(67108864)) {
			if (isBlocked()) {
				speedX = 0;
			}
			speedX = speedX * 248 >> 8;
		}
		applyFrameData();
		sprite.transform |= 0x20;
		if (hasFlag(64)) {
			computeMotion(!hasFlag(128), !hasFlag(4194304));
			if (hasFlag(128)) {
				motion[2] = speedX;
			}
			if (hasFlag(4194304)) {
				motion[3] = speedY;
			}
		}
		// Stat 4 slows the player's falls, e.g. 768 becomes 512 horizontally and 192 vertically.
		if (this == playerGuard && World.getStat(4) > 0 && (state2 == 53 || state2 == 54)) {
			motion[2] = motion[2] * 2 / 3;
			motion[3] = motion[3] * 1 / 4;
		}

		// Move flags start at 512 for the player and 768 for others, and bit 0x100 is dropped in
		// flag 8388608 states.
		moveFlags = (playerGuard == this) ? 512 : 768;
		if (hasFlag(8388608)) {
			moveFlags &= ~0x100;
		}
		if (hasFlag(16777216)) {
			moveFlags |= 0x100000;
		}
		if ((flags & 0x1000000) != 0) {
			moveFlags |= 0x10;
		}
		if (hasFlag(8)) {
			moveFlags |= 0x1000002;
		}
		if (hasFlag(1)) {
			moveFlags |= 0x1000005;
		}
		if (!hasFlag(2)) {
			moveFlags |= 0x20;
		}
		applyMotion();

		if ((currentFlags & 0x10000000) != 0) {
			if (idleCounter == 0) {
				idleCounter = 39;
			} else if (!World.isWaiting()) {
				idleCounter--;
				if (idleCounter == 0) {
					afterState = 49;
					setState(9);
				}
			}
		}

		// Loss of floor in a flag 2 state starts a fall, unless the script wait mode is 8 or the
		// fighter is dead.
		if ((currentFlags & 2) != 0 && World.scriptWaitMode != 8 && hasNoFloor() && !isDead()) {
			startFall();
			return true;
		}

		// The normal path, unless a flag 16384 state is blocked or touching an active actorType 12
		// owner.
		if ((!isBlocked() && (!hasOwner() || owner.actorType != 12 || !owner.isActive())) || !hasFlag(16384)) {
			if (hasOwner()) {
				if (owner.actorType == 5) {
					handleGate();
				} else if (Actor.isFighterType(owner.actorType) && leadGuard == owner) {
					handleEnemyContact();
				} else if (owner.actorType == 16 && hasFlag(16384) && faces(owner)) {
					nextMove = dir;
					return setState(29);
				}
			}

			boolean ret = false;

			if ((dir == -1) && (actionType == 1)) {
				swapDirectionKeys();
			}

			// An end trigger replaces all input triggers once the animation finishes. Otherwise
			// landing is checked, then the first matching press pair and then the first matching
			// release pair, whose result overwrites the press result.
			if (currentTrigger != -1 && sprite.isFinished()) {
				ret = runPackedTrigger(currentTrigger);
			} else {
				if ((currentFlags & 4) != 0 && !hasNoFloor()) {
					land();
				}

				if (statePressTriggers != null) {
					final int length = statePressTriggers.length;
					for (int i = 0; i < length; i += 2) {
						final int mask = statePressTriggers[i];
						final int trigger = statePressTriggers[i + 1];
						if (isPressed(mask)) {
							popCommandIfTarget();
							ret = runPackedTrigger(trigger);
							break;
						}
					}
				}
				if (stateReleaseTriggers != null) {
					final int length = stateReleaseTriggers.length;
					for (int i = 0; i < length; i += 2) {
						final int mask = stateReleaseTriggers[i];
						final int trigger = stateReleaseTriggers[i + 1];
						if (allReleased(mask)) {
							ret = runPackedTrigger(trigger);
							break;
						}
					}
				}

				// The scripted guard idle in 49 with no trigger fired drops its head command, so a
				// command with no effect there does not repeat forever.
				if (!ret && actionType == 2 && state2 == 49 && hasCommands()) {
					popCommandIfTarget();
				}
			}
			return ret;
		}

		// Blocked: fall without floor. Outside combat, the player and actorType 4 stop in 29
		// unless facing away from an actorType 12 owner; everyone else returns to 75.
		if (hasNoFloor()) {
			startFall();
		} else if (!isInCombat() && (this == playerGuard || actorType == 4)) {
			if (hasOwner() && owner.actorType == 12 && !faces(owner)) {
				return false;
			}
			setState(29);
		} else {
			setState(75);
		}
		return true;
	}

	private void handleGate() {
		// A gate open less than 35 blocks the side it is on. Once it is open and no longer rising,
		// AI guards leave combat to 49, while the player or an extra walks on (55), returns to 75,
		// or pushes it and stops in 29 without flag 8192.
		if (owner.openness() < 35) {
			owner.setPushed(false);
			if ((owner.x < x && dir == -1) || (owner.x > x && dir == 1)) {
				nextMove = dir;
				return;
			}
			nextMove = 99;
			return;
		}

		if (!owner.isRising()) {
			if (this != playerGuard && actorType != 4) {
				if (isInCombat()) {
					setState(49);
				}
			} else {
				if (state2 == 49 || state2 == 50) {
					setState(55);
					return;
				}
				if (isInCombat()) {
					setState(75);
					return;
				}
				if (!hasFlag(8192)) {
					owner.setPushed(true);
					setState(29);
					return;
				}
			}
		}
	}

	private void handleEnemyContact() {
		// Outside combat, a kind 22 lead guard in action type 0 starts its defeat script. Facing
		// the lead guard in a flag 0x10000 state stops the fighter; when facing away with a weapon
		// it turns into 74, and otherwise draws unless flag 256 is set.
		if (isDead()) {
			return;
		}

		if (!isInCombat()) {
			if (leadGuard.kind == 22) {
				if (leadGuard.actionType == 0) {
					leadGuard.startDefeatScript();
				}
				return;
			}
			if (faces(leadGuard) && (currentFlags & 0x10000) != 0) {
				currentFlags |= 0x80;
				setSpeedX(0);
				return;
			}
			if (!faces(leadGuard) && World.getStat(0) != 0 && !isScripted()) {
				turnAround(74);
				return;
			}
			if (World.getStat(0) != 0 && !isScripted() && !hasFlag(256)) {
				setState(74);
			}
		}
	}

	// State callbacks; phase 0 is a tick, 1 is enter, 2 is exit

	final void onIdle(final int phase) {
		if (phase == 1) {
			// Clearing usedTile lets the last grabbed edge be targeted again.
			usedTile = -1;
		}
	}

	final void onBackflip(final int phase) {
		// Restores bit 0x4000 of the shared backflip entry on every tick. On exit the facing flips
		// and checkWall rereads the wall for the new facing.
		if (phase == 0) {
			stateFlags2[34] |= 0x4000;
		}
		if (phase == 2) {
			dir = -dir;
			if (this == World.focusTarget) {
				World.facing = dir;
			}
			updateBounds();
			checkWall();
		}
	}

	final void onGrabJump(final int phase) {
		// Leaving 11 without a target triggers the row at the ceiling edge when a tile is there.
		if (phase == 2 && targetTile == -1) {
			final int row = (ceilingLevel() - 8) / 16;
			if (World.tileType(x / 16, row) != -1) {
				World.triggerRow(row, 2);
			}
		}
	}

	final void onGrabFall(final int phase) {
		// Records the edge so it is not re-grabbed while falling from it; exit triggers the row at
		// the feet.
		usedTile = targetTile;
		if (phase == 2) {
			World.triggerRow(y / 16, 1);
		}
	}

	final void onGrabDropBack(final int phase) {
		usedTile = targetTile;
		if (phase == 2) {
			World.triggerRow(y / 16, 1);
		}
	}

	final void onFalling(final int phase) {
		// For kind 0 with health, without flag 0x200, and within 272 pixels of the fall start,
		// catches a new edge up to 16 pixels ahead in state 5. Otherwise a falling guard pushes a
		// nearby player in a flag 0x100000 state by 8 pixels (2048 units), and a falling player
		// pushes the live lead guard.
		if (phase == 0 && kind == 0 && (currentFlags & 0x200) == 0 && World.getStat(1) > 0) {
			if (y - groundY > 272) {
				return;
			}
			targetTile = -1;
			targetTile = markerTile = findEdgeTile(16, 0, 64, -48, true);
			if (targetTile != -1 && targetTile != usedTile) {
				if (!Actor.isGrabTile(targetTile)) {
					jumpToTarget(5, 37, -71, false);
					return;
				}
				jumpToTarget(5, 8, -71, false);
				return;
			}
			if (actorType == 3) {
				if ((playerGuard.currentFlags & 0x100000) != 0 && Math.abs(x - playerGuard.x) < 36
						&& floorLevel() == playerGuard.floorLevel()) {
					final int push = (x < playerGuard.x) ? 2048 : -2048;
					playerGuard.move(push, 0);
					return;
				}
			} else if (this == playerGuard && leadGuard != null && Math.abs(x - leadGuard.x) < 36
					&& floorLevel() == leadGuard.floorLevel() && !leadGuard.isDead()) {
				final int push = (x < leadGuard.x) ? 2048 : -2048;
				leadGuard.move(push, 0);
			}
		}
	}

	final void onFallToLedge(final int phase) {
		if (phase == 2) {
			dir = -dir;
			if (this == World.focusTarget) {
				World.facing = dir;
			}
			updateBounds();
		}
	}

	final void onLongJump(final int phase) {
		if (phase == 2) {
			World.triggerRow(y / 16, 1);
		}
	}

	final void onStartFall(final int phase) {
		// Same catch as onFalling, but without the height limit. On entry the marker tile comes
		// from a search 79 pixels ahead; on exit kind 0 clears usedTile.
		if (phase == 0 && kind == 0 && (currentFlags & 0x200) == 0 && World.getStat(1) > 0) {
			targetTile = -1;
			targetTile = markerTile = findEdgeTile(16, 0, 64, -48, true);
			if (targetTile != -1 && targetTile != usedTile) {
				if (!Actor.isGrabTile(targetTile)) {
					jumpToTarget(5, 37, -71, false);
					return;
				}
				jumpToTarget(5, 8, -71, false);
				return;
			}
		} else {
			if (phase == 1) {
				markerTile = findEdgeTile(79, 0, 64, 64, true);
				return;
			}
			if (phase == 2 && kind == 0) {
				usedTile = -1;
			}
		}
	}

	final void onWallBounce(final int phase) {
		// Each tick, looks behind for an edge in the opposite facing's mask and catches it from
		// the back edge in state 5. Entry triggers the ceiling row and exit flips the facing.
		if (phase == 0) {
			targetTile = -1;
			targetTile = markerTile = findEdgeTile(0, 32, 64, -1, false);
			if (targetTile != -1 && targetTile != usedTile) {
				final int tile = World.tileType(Actor.tileColumn(targetTile), Actor.tileRow(targetTile));
				if ((((1 << tile) & 0x518) != 0 && dir == -1) || (((1 << tile) & 0xa18) != 0 && dir == 1)) {
					if (!Actor.isGrabTile(targetTile)) {
						jumpToTarget(5, 37, -71, true);
						return;
					}
					jumpToTarget(5, 8, -71, true);
					return;
				}
			}
		} else if (phase == 1) {
			final int row = (ceilingLevel() - 8) / 16;
			if (World.tileType(x / 16, row) != -1) {
				World.triggerRow(row, 2);
				return;
			}
		} else if (phase == 2) {
			dir = -dir;
			if (this == World.focusTarget) {
				World.facing = dir;
			}
			updateBounds();
		}
	}

	final void onStand(final int phase) {
		// A pending 50 becomes an actual turn when standing ends.
		if (phase == 2 && pendingState == 50) {
			pendingState = STATE_NONE;
			turnAround(50);
		}
	}

	final void onDrinkPotion(final int phase) {
		// The overlay is sprites[2], created on first entry. Each tick, a trailData pair positions
		// it, mirrored by facing; 127, 127 hides it. Exit releases it and shrinks childCount.
		AnimatedSprite overlay = sprites[2];

		if (phase == 0) {
			// Example: frame 1 reads trailData[6] and trailData[7].
			final int index = (sprite.frameIndex + 2) << 1;
			int offsetX = trailData[index + 0];
			final short offsetY = trailData[index + 1];

			if (offsetX == 127 && offsetY == 127) {
				overlay.setFlag(16777216);
				return;
			}
			overlay.clearFlag(16777216);

			if (dir == -1) {
				offsetX = -offsetX;
			}

			overlay.setPosition(offsetX + x, offsetY + y);

			if (dir == -1) {
				overlay.transform |= 1;
				return;
			}
			overlay.transform &= ~1;
			return;
		}
		if (phase == 1) {
			if (overlay == null) {
				createOverlay();
				overlay = sprites[2];
			}
			final int anim = overlay.animId;
			overlay.setSequence(-1);
			overlay.setSequence(anim);
			return;
		}
		if (phase == 2) {
			World.releaseUnit(overlay.offsetX);
			sprites[--childCount] = null;
		}
	}

	final void onDie(final int phase) {
		if (phase == 0) {
			// If the clip's left side is less than 8 pixels past the wall found by scanTileX, the
			// body moves right by the overlap.
			final int wallX = Actor.scanTileX(x, y - 8, 33554432);
			final int overlap = clipBounds[0] - (wallX + 8);
			if (overlap < 0) {
				setPosition((x - overlap) << 8, y << 8);
			}
		}
	}

	final int frontEdge() {
		return (dir == -1) ? bounds[0] : bounds[2];
	}

	final int backEdge() {
		return (dir == -1) ? bounds[2] : bounds[0];
	}

	final int floorLevel() {
		return Actor.snapToFloor(y);
	}

	static final int findTileInRow(final int fromX, final int toX, final int rowY, final int mask) {
		// Order-insensitive; returns the first packed tile in the row whose type bit is in mask.
		if (toX < fromX) {
			return findTileInRow(toX, fromX, rowY, mask);
		}

		int column = fromX / 16;
		final int lastColumn = toX / 16;
		final int row = rowY / 16;

		for (; column <= lastColumn; column++) {
			if (((1 << World.tileType(column, row)) & mask) != 0) {
				return Actor.packTile(column, row);
			}
		}

		return -1;
	}

	final int findTileBelow(final int offsetX, final int offsetY, final int mask) {
		// Scans the bounds width on the row 8 pixels below the ceiling level, which is 96 above
		// the floor.
		return findTileInRow(bounds[0] + offsetX, bounds[2] + offsetX, ceilingLevel() - 8 + offsetY, mask);
	}

	final int findPostTile(final int offsetX, final int offsetY) {
		final int startX = x;
		// Scans from x to the clip's right edge at the vertical middle of bounds for tile type bit
		// 128.
		World.computeFrameBounds(sprite.animData, sprite.animId, sprite.frameIndex);
		return findTileInRow(startX + offsetX, clipBounds[2] + offsetX,
				bounds[1] + ((bounds[3] - bounds[1]) >> 1) + offsetY, 128);
	}

	final int ceilingLevel() {
		return floorLevel() - 96;
	}

	final int topEdge() {
		return bounds[1];
	}

	final boolean hasFlag(final int mask) {
		return ((currentFlags & mask) != 0);
	}

	final int headRow() {
		return bounds[3] / 16 - 6;
	}

	private void stateCallback(final int state, final int phase) {
		// Phase 0 is a tick, 1 entry and 2 exit; states without a case have no callback.
		switch (state) {
			case 6:
				onFallToLedge(phase);
				return;
			case 9:
				onGrabFall(phase);
				return;
			case 10:
				onGrabDropBack(phase);
				return;
			case 11:
				onGrabJump(phase);
				return;
			case 14:
				onLongJump(phase);
				return;
			case 25:
				onDrinkPotion(phase);
				return;
			case 31:
				onStand(phase);
				return;
			case 34:
				onBackflip(phase);
				return;
			case 46:
				onWallBounce(phase);
				return;
			case 49:
				onIdle(phase);
				return;
			case 51:
				onDie(phase);
				return;
			case 53:
				onStartFall(phase);
				return;
			case 54:
				onFalling(phase);
				break;
			default:
				break;
		}
	}

	private void setSpeedX(final int value) {
		speedX = value;
	}

	private void setSpeedY(final int value) {
		speedY = value;
	}

	private int frameFor(final int state) {
		// Example: guardType 1 in state 75 reads frameMap[1][26]. States below 49 would give a
		// negative index for non-zero guardTypes.
		int index = state;
		if (guardType != 0) {
			index = state - 49;
		}
		return frameMap[guardType][index];
	}

	private void enterState(final int state) {
		// Loads the state's rows, then applies overrideImage: -33 keeps and restarts the current
		// sequence and sets sprite flag 8192. Negative sequences leave the sprite unchanged, and
		// applyState runs with the new data.
		selectFrameSet(guardType);
		currentImage = frameFor(state);
		currentTrigger = stateTriggers[state];
		statePressTriggers = pressTriggers[state];
		stateReleaseTriggers = releaseTriggers[state];
		currentFlags = stateFlags2[state];
		if (overrideImage != -1) {
			currentImage = (overrideImage == -33) ? sprite.animId : overrideImage;
		}
		if (currentImage >= 0) {
			sprite.clearFlag(28672);
			sprite.setSequence(currentImage);
			if (overrideImage == -33) {
				sprite.restart();
				sprite.setFlag(8192);
			}
		}
		overrideImage = -1;
		applyState();
	}

	public final boolean setState(int state) {
		// 81 returns to the after state, or to idle
		if (state == 81) {
			// State 81 falls when there is no floor. Otherwise it uses an afterState other than
			// 49, except that actorType 3 goes to 75 and keeps afterState. Failing both, it checks
			// balance and then enters 49.
			if (hasNoFloor()) {
				startFall();
			} else if (afterState != STATE_NONE && afterState != 49) {
				if (actorType == 3) {
					setState(75);
				} else {
					setState(afterState);
					afterState = STATE_NONE;
				}
			} else {
				if (checkUnbalanced()) {
					return true;
				}
				setState(49);
			}
			return true;
		}

		if (state == 49) {
			pendingState = STATE_NONE;
		}
		// Entering 49 checks balance first; an edge under the feet diverts to 21.
		if (state == 49 && checkUnbalanced()) {
			return true;
		}

		// Exit work for the old state: reset the idle countdown, record lungeFlag and run the exit
		// callback.
		if (state2 != STATE_NONE) {
			if ((currentFlags & 0x10000000) != 0) {
				idleCounter = 0;
			}

			lungeFlag = false;
			if ((currentFlags & 0x20) != 0) {
				lungeFlag = true;
			}

			stateCallback(state2, 2);
		}
		if (stateRemap[state] != STATE_NONE) {
			state = stateRemap[state];
		}
		boolean keepHanging = false;
		// Entering 53 in combat, or 54 from a 0x200 state, keeps flag 0x200 after the new flags
		// load.
		if ((state == 53 && isInCombat()) || (state == 54 && (currentFlags & 0x200) != 0)) {
			keepHanging = true;
		}
		// Re-entering the same state skips enterState, keeping tables and sequence, but stateTicks
		// resets and the entry callback runs again.
		if (state2 != state) {
			enterState(state);
		}
		if (keepHanging) {
			currentFlags |= 0x200;
		}

		state2 = state;
		stateTicks = 0;
		// The player's combat state copies flags bit 0x4000000 onto itself and a fighting lead
		// guard, and clears it on both outside combat. Non-players set flags 0x100 only while in
		// combat or falling.
		if (this == playerGuard) {
			if (isInCombat()) {
				flags |= 0x4000000;
				if ((leadGuard != null) && leadGuard.isInCombat()) {
					if (leadGuard.isInCombat()) {
						leadGuard.flags |= 0x4000000;
					} else {
						leadGuard.flags &= 0xfbffffff;
					}
				}
			} else {
				flags &= 0xfbffffff;
				if (leadGuard != null) {
					leadGuard.flags &= 0xfbffffff;
				}
			}
			// The player entering 11 without a target drops motion flags 0x80 and 0x400000 when
			// the way ahead is free, and adds flag 8. Entering 9 over a non-grab tile stops
			// horizontal motion.
			if (state2 == 11 && targetTile == -1) {
				if (!isWallAt((frontEdge() + 20 * dir) / 16, bounds[1] / 16, false) && !isBlocked()) {
					currentFlags &= ~0x80;
					currentFlags &= ~0x400000;
				}
				currentFlags |= 8;
			}
			if (state2 == 9 && !Actor.isGrabTile(targetTile)) {
				currentFlags |= 0x80;
				setSpeedX(0);
			}
		} else if (!isInCombat() && !isFalling()) {
			flags &= ~0x100;
		} else {
			if (isFalling()) {
				leadGuard.flags &= 0xfbffffff;
			}
			flags |= 0x100;
		}
		stateCallback(state2, 1);
		return true;
	}

	private void tick() {
		// After a state change, the tick callback, counters and lastMotion values are not updated.
		if (processState()) {
			return;
		}

		stateCallback(state2, 0);
		stateTicks++;
		ticksSinceTurn++;
		lastMotionAnim = sprite.animId;
		lastMotionFrame = sprite.frameIndex;
		lastMotionTimer = sprite.frameTimer;
	}

	private int stateDuration(final int state) {
		// Total animation time of the state's sequence; it is the divisor for every speed computed
		// here.
		final int frame = frameFor(state);
		return sprite.animData.totalDuration(frame);
	}

	public static final void loadFrameData(final int resourceCount) {
		// Entries come in pairs per frame set: an even entry holds frame triples and an odd entry
		// offset pairs. Example: resourceCount 7 gives 3 sets from entries 0 to 5, and trail data
		// is entry 6. An exception stops loading and leaves later sets null.
		final int last = resourceCount - 1;
		final int sets = last >> 1;
		frameData = new short[sets][];
		frameOffsets = new short[sets][];
		int i = 0;
		try {
			for (; i < last; i += 2) {
				final int set = i >> 1;
				final byte[] frameBytes = World.loadEntryBytes(i);
				frameData[set] = readTriples(frameBytes);
				final byte[] offsetBytes = World.loadEntryBytes(i + 1);
				frameOffsets[set] = readPairs(offsetBytes);
			}
			final byte[] trailBytes = World.loadEntryBytes(6);
			trailData = readShorts(trailBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Little-endian count followed by count * 3 little-endian shorts
	private static short[] readTriples(final byte[] bytes) {
		// Example: bytes 02 00 followed by 12 more bytes give 6 shorts.
		int pos = 2;
		final short count = (short) (((bytes[0] & 0xff) | (bytes[1] & 0xff) << 8) & 0xffff);
		final int length = count * 3;
		final short[] values = new short[length];
		for (int i = 0; i < length; i++) {
			values[i] = (short) ((bytes[pos++] & 0xff | (bytes[pos++] & 0xff) << 8) & 0xffff);
		}
		return values;
	}

	private static short[] readShorts(final byte[] bytes) {
		// Two bytes per value, low byte first, to the end of the array.
		int pos = 0;
		final int size = bytes.length;
		final short[] values = new short[size >> 1];
		int index = 0;

		while (pos < size) {
			values[index] = (short) ((bytes[pos++] & 0xff | (bytes[pos++] & 0xff) << 8) & 0xffff);
			index++;
		}
		return values;
	}

	// Little-endian count followed by count * 2 little-endian shorts
	private static short[] readPairs(final byte[] bytes) {
		int pos = 2;
		final short count = (short) (((bytes[0] & 0xff) | (bytes[1] & 0xff) << 8) & 0xffff);
		final int length = count * 2;
		final short[] values = new short[length];
		for (int i = 0; i < length; i++) {
			values[i] = (short) ((bytes[pos++] & 0xff | (bytes[pos++] & 0xff) << 8) & 0xffff);
		}
		return values;
	}

	private void selectFrameSet(final int type) {
		currentFrameData = frameData[type];
		currentFrameOffsets = frameOffsets[type];
	}

	private int triple(final int i) {
		return i * 3;
	}

	private int frameValue(final int i, final int j) {
		return currentFrameData[i + j];
	}

	private int frameX(final int i) {
		return frameValue(i, 0);
	}

	private int frameY(final int i) {
		return frameValue(i, 1);
	}

	private int offsetSecond(final int i) {
		final int j = frameValue(i, 2);
		return currentFrameOffsets[j * 2 + 1];
	}

	private int offsetFirst(final int i) {
		final int j = frameValue(i, 2);
		return currentFrameOffsets[j * 2];
	}

	private void applyFrameData() {
		final FrameTable animation = sprite.animData;
		final int frame = sprite.frameIndex;
		// Column 2 of a frame triple indexes a pair in currentFrameOffsets.
		final int index = triple(animation.frameIndex(sprite.animId, frame));

		// While the sequence plays, the frame's third column selects the offset pair passed to
		// setFrameOffset.
		if (!sprite.isFinished()) {
			setFrameOffset(offsetFirst(index), offsetSecond(index));
		}
	}

	// Sums the motion of the frames played since the last tick
	private void computeMotion(final boolean alongX, final boolean alongY) {
		if (!alongX && !alongY) {
			return;
		}

		final FrameTable animation = sprite.animData;
		final int anim = sprite.animId;
		final int frame = sprite.frameIndex;
		final int time = sprite.frameTimer;
		int animDeltaX = 0;
		int frameDeltaX = 0;
		int frameDeltaY = 0;
		int animDeltaY = 0;
		int totalX = 0;
		int totalY = 0;

		// Sums only within one sequence; after a change, the zeroed motion from processState
		// stands.
		if (lastMotionAnim == anim) {
			boolean wrapped = false;
			int from;
			int to;

			// A frame lower than last time means the animation looped: the sum runs to the last
			// frame, then restarts at 0 up to the current one.
			if (frame < lastMotionFrame) {
				from = lastMotionFrame;
				to = animation.getGroupSize(anim) - 1;
				wrapped = true;
			} else {
				from = lastMotionFrame;
				to = frame;
			}

			for (int i = from; i <= to; i++) {
				final int duration = animation.frameDuration(anim, i);
				int elapsed = duration;
				final int current = i;
				final int previous = (i == 0) ? i : i - 1;
				// Within one frame, the elapsed time is the timer difference. The current frame
				// counts up to its timer, the last frame from its timer to its end, and frames
				// between count whole. Example: duration 4, timer 1 then 3 gives half the step.
				if (frame == lastMotionFrame) {
					elapsed = time - lastMotionTimer;
				} else if (i == frame) {
					elapsed = time;
				} else if (i == lastMotionFrame) {
					elapsed = duration - lastMotionTimer;
				}

				final int currentIndex = triple(animation.frameIndex(anim, current));
				final int previousIndex = triple(animation.frameIndex(anim, previous));

				if (alongX) {
					final int previousOffset = (i == 0) ? 0 : animation.offsetX(anim, previous);
					animDeltaX = animation.offsetX(anim, current) - previousOffset;
					frameDeltaX = frameX(currentIndex) - frameX(previousIndex);
				}

				if (alongY) {
					final int previousOffset = (i == 0) ? 0 : animation.offsetY(anim, previous);
					animDeltaY = animation.offsetY(anim, current) - previousOffset;
					frameDeltaY = frameY(currentIndex) - frameY(previousIndex);
				}

				// A frame's step is the sequence offset change plus the frame data change, in
				// 1/256 pixels.
				final int stepX = animDeltaX + frameDeltaX << 8;
				final int stepY = animDeltaY + frameDeltaY << 8;

				animDeltaX = stepX * elapsed / duration;

				// Flag 1073741824 applies each new frame's vertical step whole instead of
				// spreading it over time.
				if (hasFlag(1073741824)) {
					animDeltaY = (i != lastMotionFrame) ? stepY : 0;
				} else {
					animDeltaY = stepY * elapsed / duration;
				}

				totalX += animDeltaX;
				totalY += animDeltaY;

				if (wrapped && (i + 1) > to) {
					i = -1;
					to = frame;
					wrapped = false;
				}
			}

			// Horizontal motion is turned to match the facing.
			motion[2] = totalX * dir;
			motion[3] = totalY;
		}
	}
}
