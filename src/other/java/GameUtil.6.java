/*
 * Runs the game's screens as a stack-based state machine on a Canvas. Each screen is a numeric
 * state id, and dispatchAction routes it to a handler that gets event 0 for per-tick logic, 1 to
 * draw, 2 on entry and 3 on exit. pushState, popState, popStateTo and replaceState keep the
 * current id in hoverIndex and the saved ids in three parallel arrays, sending exit and entry
 * events in a fixed order. A level runs through enterLevel, which tears down the previous level
 * and queues the setup commands, then the result screen, which totals the offsets counters, saves
 * progress and counts the rows up, then chooseNextAction, which picks the next state. All fields
 * are static and shared by every handler.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameUtil extends Canvas implements Runnable {
    private static FrameSet[] sprites;
    private static AnimatedSprite menu;
    private static AnimatedSprite activeScene;
    private static AnimatedSprite dialogPanel;
    private static FrameSet backgroundImage;
    private static FrameSet background;
    private static FrameSet background2;
    private static FrameSet backSprite;
    private static AnimatedSprite backdrop;
    public static Player2 player2;
    static byte cursorMode;
    static boolean soundEnabled;
    /**
     * Per-level counters: slots 0-5 and 7 are zeroed by resetCounters, 6 holds the remaining
     * amount, 8-12 are the result parts and 13 is the cached total, where -1 means not yet
     * computed.
     */
    static int[] offsets = new int[14];
    static int coins;
    public static int currentLevel2;
    private static int clearPages;
    public static int mode;
    public static int screenMode;
    private static Image backBuffer;
    private static Graphics backBuffer2;
    private static boolean needsRedraw;
    private static int anchorX;
    private static int clipLeft;
    private static int clipTop;
    private static int mapWidth;
    private static int mapHeight;
    public static int cameraY;
    private static FrameSet[] fontSet;
    private static int activeOp;
    private static int mapWidth2;
    private static int clipTop3;
    private static int fadeTo;
    private static int cursorIdx;
    private static int layoutWidth2;
    private static int animPhase;
    public static int flags;
    private static int layoutWidth3;
    private static AnimatedSprite mainPanel;
    static int offsetX = 0;
    static int alpha = 128;
    static int offsetY = 0;
    static int baseOffset = 0;
    static boolean dirty = false;
    public static int cameraX;
    public static int mode2;
    static int[] lookupTable = new int[576];
    private static int savedX;
    private static int focusIndex = -1;
    private static int savedY;
    private static int layoutY;
    private static int xCamera2;
    private static int tMapX;
    private static int tMapY;
    public static int activeOp2;
    static short[] keyCodes2;
    private static short[] cellTypesA;
    private static short[] cellTypesB;
    private static byte[] entityFlags;
    private static short[] altKeys;
    private static long[] timestamps;
    private static byte[] blockedFlags;
    private static short[] edgeTable;
    private static short[] fillTable;
    static byte keyState = 0;
    static int[] orderList;
    static boolean keyHeld;
    static int selected = -1;
    static int coinTarget;
    static int altFlag;
    /**
     * Level that enterLevel was asked for when it redirected to another level; chooseNextAction
     * copies it back into clearPages.
     */
    private static int fadeTarget = -1;
    /**
     * Redirect value set by enterLevel (-1 when there is no redirect), then reused by the result
     * screen as a bit set of message pages 1, 2 and 4.
     */
    private static int fadeDelta = -1;
    private static boolean showModeHint;
    // State stack: saved state id, action type and layout width per level
    private static int[] channelVolumes = new int[8];
    private static int[] channelPans = new int[8];
    private static int[] indexStack = new int[8];
    /**
     * Index of the top saved entry in the three stack arrays; -1 means nothing is saved, and eight
     * arrays slots cap the depth at eight.
     */
    private static int stackTop = -1;
    /**
     * Id of the current state, or -1 when there is none, so replaceState sends no exit event.
     */
    static int hoverIndex = -1;
    /**
     * Reset to 0 whenever a state is entered or restored; handleOptionsScreen times its steps by
     * this value.
     */
    static int blinkTick;
    static ScaledGraphics screen;
    static ScaledGraphics renderer;
    private static AnimatedSprite infoPanel;
    private static int cursorTileX;
    private static int layoutHeight2;
    private static int layoutHeight3;
    private static int bonusTimer;
    private static boolean paused;
    private static int autoTimer;
    private static int lastPage;
    private static int actionType = -1;
    private static int layoutWidth;
    private static int fallTimer;
    private static int resIndex;
    private static int leftPadding;
    private static byte[] itemFlags = new byte[20];
    private static byte[] itemCounts = new byte[20];
    private static AnimatedSprite activePlayer;
    /**
     * drawResults draws only while this is 0; paint resets it before each draw event.
     */
    private static int drawDepth = 0;
    private static boolean redrawNeeded;
    static int lastFrame;
    /**
     * Holds the target of the row being counted on the result screen, and a set of done-step bits
     * on the options screen.
     */
    private static int animTimer;
    /**
     * Result screen phase: 0-7 is the row being counted, 8 means all rows are shown, 9 means a
     * message page is shown, and 8199 is set when leaving to state 16.
     */
    private static int currentCmd;
    private static boolean dragging;
    private static int[] dragPos = new int[2];
    static int[] layoutHeight5 = {48, 48, 0, 48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 0, 48,
            48, 48, 48, 48, 48, 48, 48, 48, 48};
    private static InputStream resourceStream;
    static byte[] saveData;
    static int bonusAmount;
    public static int currentTrack = -1;
    static int currentSound = -1;
    static final int[] flagIndexes = {0, 2, 3};
    static short[] slotTextIds = {4198, 4201, 4204, 4207, 4210, 4213, 4216, 4219, 4222, 4225, 4228, 4231};
    /**
     * Indexed by mode - 1, so the hint is only valid for modes 1 to 4.
     */
    static short[] hintIds = {4110, 4111, 4112, 4113};
    /**
     * Indexed by currentLevel2 in enterLevel; 15 entries cover levels 0 to 14, and -1 leaves
     * selected unchanged.
     */
    static final int[] altActionTable = {4169, 4170, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Rebuilds the menus and queues a fixed command sequence for level i; the caller must have
     * cleared the previous level first.
     */
    static final void setupLevel(int i, boolean flag) 
  {
    buildMainMenuItems();
    buildOptionItems();
    cursorMode = 116;
    queueCommand(1, 13 + i);
    queueCommand(18, -1);
    queueCommand(12, -1);
    queueCommand(13, -1);
    queueCommand(27, -1);
    queueCommand(1, 12);
    queueCommand(19, -1);
    queueCommand(27, -1);
    queueCommand(15, bitMask(i));
    queueCommand(16, -1);
    queueCommand(11, -1);
    queueCommand(8, -1);
    queueCommand(5, -1);
    queueCommand(10, -1);
    actionType = -1;
    // The last command gets 23 only on a first entry whose fadeDelta is at most 13, including -1,
    // so a plain level or a small redirect value. With flag true, as in reloadLevel, it always
    // gets 10.
    int tmp = 10;
    if (fadeDelta <= 13 && !flag)
      tmp = 23;
    queueCommand(26, tmp);
  }

    static final void resetHud() 
  {
    cursorMode = 8;
    queueCommand(9, -1);
    queueCommand(23, -1);
  }

    /**
     * Full teardown, used between levels: unlike reloadLevel, it also releases the sprites.
     */
    private static void resetAll() 
  {
    clearState();
    releaseSprites();
    System.gc();
  }

    /**
     * Releases the level's runtime data in this order and forces screenMode back to 1; the sprite
     * sets stay loaded.
     */
    private static void clearState() 
  {
    currentSound = -1;
    clearPage();
    clearTrackLists();
    releasePlayer(-1);
    clearSnapshot();
    setPaused(true);
    RectUtil.reset();
    RectUtil.resetCache();
    RectUtil.clearCache();
    clearEffects();
    removeAllEntities();
    clearOrderTable();
    screenMode = 1;
    resetState();
    entityFlags = null;
    cellTypesA = null;
    cellTypesB = null;
    altKeys = null;
    timestamps = null;
    clearMapData();
    releaseLayers();
    System.gc();
  }

    /**
     * Stamps the save with the current mode and starts at level 0 as a normal entry.
     */
    public static final void restartGame() 
  {
    setSaveVersion(mode);
    enterLevel(0, true, false);
  }

    /**
     * Starts level n. A bonus entry is always redirected to level 14 or 1, and a normal entry is
     * redirected when its actionTable row says so. The final state is pushed for a bonus, so the
     * caller's screen stays on the stack, or unwound to state 9 otherwise.
     */
    private static void enterLevel(int n, boolean isNormal, boolean isBonus) 
  {
    // The background images are dropped and collected before resetAll so their memory is free
    // before the next level loads.
    if (backgroundImage != null) 
    {
      background = null;
      background2 = null;
      backgroundImage = null;
      System.gc();
    }
    clearPages = n;
    resetAll();

    needsRedraw = true;
    currentLevel2 = n;
    fadeDelta = -1;
    fadeTarget = -1;

    if (isBonus) 
    {
      int posX;
      // A positive remainder of 86400 minus getLevelSum(12, mode) sends the bonus to level 14 with
      // fadeDelta 14; otherwise it goes to level 1 with fadeDelta 171.
      if ((posX = 86400 - getLevelSum(12, mode)) > 0) 
      {
        currentLevel2 = 14;
        clearPages = 14;
        fadeDelta = 14;
      } else 
      {
        currentLevel2 = 1;
        clearPages = 1;
        fadeDelta = 171;
      }
      fadeTarget = n;
      selected = 4243;
    } else 
    {
      if (isNormal) 
      {
        int posY = n * 4;
        int posX;
        // actionTable has four entries per level. A first entry of 0 or more redirects to level
        // 14, storing that entry in fadeDelta and the second entry in selected.
        if ((posX = actionTable[posY + 0]) >= 0) 
        {
          currentLevel2 = 14;
          clearPages = 14;
          fadeDelta = posX;

          fadeTarget = n;
          selected = actionTable[posY + 1];
        }
      }
      // Looked up with the possibly redirected level, so a redirect to level 14 reads entry 14,
      // which is -1.
      if (altActionTable[currentLevel2] != -1) 
      {
        selected = altActionTable[currentLevel2];
      }
    }
    setupLevel(currentLevel2, false);

    if (isBonus) 
    {
      pushState(9);
    } else 
    {
      popStateTo(9);
    }

    showModeHint = false;
  }

    /**
     * Runs when a level ends. A redirected level only restores clearPages to the requested level
     * and returns. Otherwise it plays track 12 and goes to state 22 when bonusAmount bit 4 is set,
     * to state 13 after level 13, or to state 10 or 22 depending on whether the 4-bit id read from
     * player2 matches a slot.
     */
    public static final void chooseNextAction() 
  {
    if (fadeDelta == -1) {
      playTrack(12);
    }

    if (fadeDelta != -1) {
      clearPages = fadeTarget;
      return;
    }

    if ((bonusAmount & 4) != 0) {
      replaceState(22);
      return;
    }

    if (currentLevel2 + 1 <= 13) {
      short v;
      int indexOf;
      if ((indexOf = indexOfId(v = player2.readBits(4))) != -1) {
        selectSlot(indexOf, false);
        replaceState(10);
        return;
      } else {
        replaceState(22);
        return;
      }
    } else {
      replaceState(13);
      return;
    }

  }

    /**
     * Restarts the current level without releasing the sprites. replaceState leaves the stack as
     * it is, while enterLevel unwinds it.
     */
    private static void reloadLevel() 
  {
    clearState();
    setupLevel(currentLevel2, true);
    replaceState(9);
  }

    /**
     * Routes an event to the handler for state methodId. Ids 6, 11, 20 and anything unlisted do
     * nothing. Only states 9 and 10 have their exceptions caught and printed, so a failure there
     * does not stop the dispatch.
     */
    public static final void dispatchAction(int methodId, int param) 
  {
    switch (methodId) 
    {
      case 0:
      {
        handleTitleAction(param);
        break;
      }
      case 1:
      {
        handleDialogAction(param);
        break;
      }
      case 2:
      {
        handleScreenAction(param);
        break;
      }
      case 3:
      {
        updateOptions(param);
        break;
      }
      case 4:
      {
        handleSoundAction(param);
        break;
      }
      case 5:
      {
        handleCaseAction(param);
        break;
      }
      case 7:
      {
        handleSaveScreen(param);
        break;
      }
      case 8:
      {
        handleMenuAction2(param);
        break;
      }
      case 9:
      {
        try {
          runCommand(param);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      case 10:
      {
        try {
          updateState(param);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      }
      case 12:
      {
        keyHeld = false;
        break;
      }
      case 13:
      {
        updateTutorial(param);
        break;
      }
      case 14:
      {
        updateIntro(param);
        break;
      }
      case 15:
      {
        handlePauseScreen(param);
        break;
      }
      case 16:
      {
        handleEvent(param);
        break;
      }
      case 17: {
        handleInputAction(param);
        break;
      }
      case 18:
      {
        handleMainAction(param);
        break;
      }
      case 19:
      {
        handleBoardAction(param);
        break;
      }
      case 21:
      {
        handleMenuAction(param);
        break;
      }
      case 22:
      {
        updateMenuScreen(param);
        break;
      }
      case 23:
      {
        handleOptionsScreen(param);
        break;
      }
      case 24:
      {
        handleCommand(param);
        break;
      }
      default:
        break;
    }

    // After any handler sees the entry event, the next draw is a full redraw.
    if (param == 2) {
      redrawNeeded = true;
    }
  }

    /**
     * Scans stack slots from stackTop down to slot 0 for the saved ids 10 or 15.
     */
    public static final boolean containsTerminalState() 
  {
    boolean hasTerminalState = false;
    for (int i = stackTop; i >= 0; --i) {
      if (channelVolumes[i] == 10 || channelVolumes[i] == 15) {
        hasTerminalState = true;
        break;
      }
    }
    return hasTerminalState;
  }

    /**
     * For the current state, returns the id saved beneath it. For a saved state, returns the entry
     * one slot lower. A state held only in slot 0 gives -1. Example: slots [9,16] with current 10
     * give previousState(16) = 9 and previousState(10) = 16.
     */
    public static final int previousState(int state) 
  {
    if (hoverIndex == state) 
    {
      if (stackTop == -1) {
        return -1;
      }
      return channelVolumes[stackTop];
    } else 
    {
      for (int i = 1; i <= stackTop; ++i) 
      {
        if (channelVolumes[i] == state) {
          return channelVolumes[i - 1];
        }
      }

      return -1;
    }
  }

    /**
     * Saves the current id, actionType and layoutWidth in the new top slot before switching, so
     * popState can bring all three back.
     */
    public static final void pushState(int n) 
  {
    stackTop++;
    channelVolumes[stackTop] = hoverIndex;
    channelPans[stackTop] = actionType;
    indexStack[stackTop] = layoutWidth;
    hoverIndex = n;
    blinkTick = 0;

    // Only the new state gets an entry event; the covered state gets no exit event.
    dispatchAction(hoverIndex, 2);
  }

    /**
     * Sends the exit event to the current state and restores the saved triple. The restored state
     * gets no entry event, only configureScreen with its saved actionType.
     */
    public static final void popState() 
  {
    dispatchAction(hoverIndex, 3);
    hoverIndex = channelVolumes[stackTop];
    actionType = channelPans[stackTop];
    int layoutHeightFBO = indexStack[stackTop];
    stackTop--;
    blinkTick = 0;

    // layoutWidth is written after configureScreen, so the saved width wins over whatever
    // configureScreen leaves.
    configureScreen(actionType);
    layoutWidth = layoutHeightFBO;
    redrawNeeded = true;
  }

    /**
     * Unwinds to state n, sending an exit event to each discarded state. Only slot 0 is tested for
     * n. Example: slots [9,16] with current 10 send exits to 10 and 16, then restore 9 from slot 0
     * without an entry event.
     */
    public static final void popStateTo(int n) 
  {
    if (stackTop == -1 && hoverIndex == n) 
    {
      return;
    }

    dispatchAction(hoverIndex, 3);
    for (int i = stackTop; i >= 0; --i) 
    {
      stackTop--;

      if (stackTop == -1 && channelVolumes[0] == n) 
      {
        hoverIndex = n;
        actionType = channelPans[0];
        layoutWidth = indexStack[0];
        redrawNeeded = true;
        return;
      }

      dispatchAction(channelVolumes[i], 3);
    }

    // If n was not at the stack bottom, hoverIndex is cleared so replaceState sends no second
    // exit, and n is entered fresh with an empty stack.
    hoverIndex = -1;
    replaceState(n);
    redrawNeeded = true;
  }

    /**
     * Switches states without touching the stack: exit for the old state, then entry for the new
     * one with blinkTick reset.
     */
    public static final void replaceState(int n) 
  {
    if (hoverIndex >= 0) {
      dispatchAction(hoverIndex, 3);
    }

    hoverIndex = n;
    blinkTick = 0;

    dispatchAction(hoverIndex, 2);
  }

    /**
     * Forwards the draw event to the current state, then hands the screen's graphics to the second
     * renderer.
     */
    public final void paint(Graphics graphics) 
  {
    screen.setGraphics(graphics);

    drawDepth = 0;
    dispatchAction(hoverIndex, 1);
    setRendererGraphics(screen.getGraphics());
  }

    private static void setRendererGraphics(Graphics graphics) 
  {
    renderer.setGraphics(graphics);
  }

    /**
     * Result screen. On entry it computes and saves the results and fills one display value per
     * row. Each tick counts the current row up, and after the rows it pages through the fadeDelta
     * messages before leaving the level.
     */
    private static void updateMenuScreen(int i) 
  {
    if (i == 0) 
    {
      if (currentCmd <= 7) 
      {
        redrawNeeded = true;

        // Key mask 327712 stops the count: the current row jumps to its target and currentCmd 8
        // shows every row. The later rows were never zeroed by advanceSlot, so they already hold
        // their final values.
        if (isKeyDown(327712)) {
          orderList[currentCmd] = animTimer;
          currentCmd = 8;
        } else if (orderList[currentCmd] == animTimer) 
        {
          advanceSlot();
        } else 
        {
          // Adds 1000 per tick, clamped to the target. Example: a target of 2500 shows 1000, 2000,
          // 2500, then advances on the next tick. A target of 0 advances at once.
          orderList[currentCmd] += 1000;

          if (orderList[currentCmd] >= animTimer) 
          {
            orderList[currentCmd] = animTimer;
          }
        }
      } else 
      {
        if (dragPos[0] != 8214 || dragPos[1] != 8211) 
        {
          setDragPos(8214, 8211);
          redrawNeeded = true;
        }

        if (isKeyDown(327712)) 
        {
          // The first press after the rows only sets phase 9, which shows the page for the lowest
          // set bit. Later presses clear that bit. Example: fadeDelta 3 shows page 1, then page 2,
          // then the third press reaches 0 and leaves.
          if (currentCmd == 9) {
            if ((fadeDelta & 1) != 0) {
              fadeDelta &= ~1;
            } else if ((fadeDelta & 2) != 0) {
              fadeDelta &= ~2;
            } else if ((fadeDelta & 4) != 0) {
              fadeDelta &= ~4;
            }
          }

          currentCmd = 9;
          if (fadeDelta == 0) {
            resetAll();
            if (currentLevel2 + 1 <= 13) {
              // Past level 13 there is no next level, so layoutWidth is reset and the screen
              // returns to the state saved under it.
              enterLevel(currentLevel2 + 1, true, false);
              return;
            } else {
              layoutWidth = 0;
              popState();
              return;
            }
          } else {
            redrawNeeded = true;
            return;
          }
        } else if (isKeyDown(131072)) 
        {
          // 8199 keeps the phase above 7 but not 9, so after state 16 returns, the next press
          // shows the first page again rather than clearing a bit.
          currentCmd = 8199;
          pushState(16);
          return;
        }
      }
    } else if (i == 1) 
    {
      if (redrawNeeded || dragging) 
      {
        drawAll(screen.getGraphics());
      }
      drawResults();
    } else if (i == 2) 
    {
      computeTotalCost();
      showFirstScreen();
      clearInput();

      setDragPos(8214, 8211);

      loadScreenResources(getTrackType(currentLevel2));

      // fadeDelta now collects one-time message pages. Each bit is guarded by a saved level-0
      // flag, so it appears once per save.
      fadeDelta = 0;
      if (currentLevel2 == 0 && mode == 1 && !isLevelFlagSet(0, 2)) 
      {
        fadeDelta |= 1;
        setLevelFlag(0, 2);
      }
      if (currentLevel2 == 2 && (mode == 1 || mode == 2) && !isLevelFlagSet(0, 3)) 
      {
        fadeDelta |= 2;
        soundEnabled = false;
        setLevelFlag(0, 3);
      }
      if (currentLevel2 == 13) 
      {
        if (mode == 4) {
          unlockFlag(11);
        }

        if (!isLevelFlagSet(0, 4)) 
        {
          fadeDelta |= 4;
          setLevelFlag(0, 4);
        }
      }
      // Unlocks the next level in the current mode; level 14 is the last, so nothing is unlocked
      // past it.
      if (currentLevel2 + 1 < 15) {
        setLevelFlag(currentLevel2 + 1, mode);
        setLevelRank(currentLevel2 + 1, mode);
      }

      setSaveVersion(mode);
      updateHighScores();
      writeSaveRecord();

      // Row values: rows 0 and 4-7 take offsets 8 and 10-13, and row 1 takes offsets 9, or row 2
      // takes offsets 5 in mode 3. Row 3 stays 0.
      orderList = new int[8];
      orderList[0] = offsets[8];
      if (mode == 3) {
        orderList[2] = offsets[5];
      } else {
        orderList[1] = offsets[9];
      }
      orderList[4] = offsets[10];
      orderList[5] = offsets[11];
      orderList[6] = offsets[12];
      orderList[7] = offsets[13];

      // Starting at -1 lets advanceSlot move to row 0 and prime its target.
      currentCmd = -1;
      advanceSlot();
    } else if (i == 3) 
    {
      backSprite = null;
      orderList = null;
    }
  }

    /**
     * Clears the per-level counters. Setting slot 13 to -1 makes computeTotalCost rebuild slots
     * 8-12.
     */
    public static final void resetCounters() 
  {
    offsets[0] = 0;
    offsets[1] = 0;
    offsets[2] = 0;
    offsets[3] = 0;
    offsets[4] = 0;
    offsets[5] = 0;
    offsets[7] = 0;
    offsets[13] = -1;

    // Remaining amount is 86400 minus the level sum up to level 12, floored at 0.
    offsets[6] = 86400 - getLevelSum(Math.min(12, currentLevel2), mode);
    if (offsets[6] < 0) 
    {
      offsets[6] = 0;
    }
  }

    /**
     * Computes the result parts once per level, using four levelSpecs entries per level, and
     * caches their sum in offsets[13].
     */
    public static final int computeTotalCost() 
  {
    if (offsets[13] == -1) 
    {
      int l = levelSpecs[1 + currentLevel2 * 4];
      int tmp = levelSpecs[0 + currentLevel2 * 4] - offsets[5];
      if (tmp < 0) {
        tmp = 0;
      }

      // Example: spec1 5, spec0 1200, offsets[5] 240 and spec2 100 give 5 * 960 / 24 + 100 = 300.
      // In mode 3 this becomes 300 * 640 >> 8 = 750, with the other parts zeroed.
      offsets[9] = l * tmp / 24 + levelSpecs[2 + currentLevel2 * 4];
      if (mode == 3) {
        offsets[9] = offsets[9] * 640 >> 8;
        offsets[8] = 0;
        offsets[10] = 0;
        offsets[11] = 0;
        offsets[12] = 0;
      } else 
      {
        offsets[8] = l * offsets[0];
        offsets[10] = l * 100 * offsets[2];
        offsets[11] = l * offsets[1];
        offsets[12] = l * 4 * offsets[4];
      }
      // With nothing remaining, part 9 is dropped whatever the mode.
      if (offsets[6] <= 0) {
        offsets[9] = 0;
      }

      offsets[13] = offsets[8] + offsets[10] + offsets[9] + offsets[11] + offsets[12];
      if (offsets[13] < 0) {
        offsets[13] = 0;
      }
    }

    return offsets[13];
  }

    /**
     * Moves to the next row. Its stored value becomes the target and its display restarts from 0.
     */
    public static final void advanceSlot() 
  {
    currentCmd++;

    if (currentCmd <= 7) 
    {
      animTimer = orderList[currentCmd];
      orderList[currentCmd] = 0;
    }
  }

    /**
     * Draws the result panel, or in phase 9 the message box for the lowest set bit of fadeDelta.
     */
    public static final void drawResults() 
  {
    if (drawDepth != 0) 
    {
      return;
    }

    if (redrawNeeded || dragging) 
    {
      FrameSet spriteStack = sprites[0];

      if (currentCmd == 9) {
        int f_name = -1, f_value = -1;
        if ((fadeDelta & 1) != 0) {
          f_name = 4117;
          f_value = 4123;
        } else if ((fadeDelta & 2) != 0) {
          f_name = 4115;
          f_value = 4121;
        } else if ((fadeDelta & 4) != 0) {
          f_name = 4116;
          f_value = 4122;
        }

        byte[] specs = loadResourceBytes(f_name);
        int nameLines = spriteStack.measureText(specs, 0, spriteStack.textLength(specs) - 1, 168, FrameSet.textFlag);

        byte[] specs2 = loadResourceBytes(f_value);
        int valueLines = spriteStack.measureText(specs2, 0, spriteStack.textLength(specs2) - 1, 168, FrameSet.textFlag);

        // The box is centred on y 104. Example: 2 name lines and 3 value lines give height 58,
        // boxY 75 and textY 104 + (-10 >> 1) = 99.
        int boxH = (nameLines + valueLines) * 10 + 8 + 0;
        int boxY = 104 - (boxH >> 1);
        int textY = 104 + (nameLines * 10 - valueLines * 10 >> 1);

        drawFramedBox(screen.getGraphics(), 0, boxY, 176, boxH, 0, 11053311, true);

        spriteStack.setTextColor(2);
        spriteStack.drawText(screen.getGraphics(), specs, 88, textY + 0, 4129, 168, 0, -1);

        spriteStack.setTextColor(1);
        spriteStack.drawText(screen.getGraphics(), specs2, 88, textY + 1, 4113, 168, 0, -1);
      } else
      {
          drawFramedBox(screen.getGraphics(), 0, 74, 176, 78, 0, 11053311, true);
          drawFrame(0, 56, 176, 18, 0, 16766976);

          spriteStack.setTextColor(2);
          spriteStack.drawText(screen.getGraphics(), loadResourceBytes(4233), 88, 65, 3);

          int[] f_labels = new int[] {4234, 4235, 4236, 4127, 4237, 4238, 4239, 4240};

          // Which result rows are shown in the current mode
          boolean valueOfL[] = 
        {
            mode != 3,
            mode != 3,
            mode == 3,
            false,
            mode != 3,
            mode != 3,
            mode == 1,
            true
          };

          // Starts at 1 to count the blank line added before row 7. Example: mode 1 shows 6 rows,
          // so top is 78, and mode 3 shows 2 rows, so top is 98.
          int showCounter = 1;
          for (int i = 0; i < 8; i++) {
            if (valueOfL[i]) {
              showCounter++;
            }
          }

          int top = 78 + ((7 - showCounter) * 10 >> 1);
          spriteStack.setTextColor(0);

          int row = 0;
          int x = 17;
          int type;
          if ((type = getTrackType(currentLevel2)) == 3) {
            x = 4;
          }

          for (int i = 0; i < 8; i++) {
            if (valueOfL[i]) 
            {
              if (i == 7) {
                row++;
              } else if (i == 1) {
                int displayValue;
                // Row 1's label shows offsets[5] / 24 split by 60. Example: 3000 gives 125, which
                // sets the digits 2, 0 and 5.
                int   hours = (displayValue = offsets[5] / 24) / 60,
                     minutes = displayValue % 60;
                FrameSet.setDigit(hours, 0);

                FrameSet.setDigit(minutes / 10, 1);
                FrameSet.setDigit(minutes % 10, 2);
              }
              spriteStack.drawText(screen.getGraphics(), loadResourceBytes(f_labels[i]), x, top + row * 10, 20);
              row++;
            }
          }
          spriteStack.setTextColor(1);

          byte[] lvValue2 = loadResourceBytes(8220);

          int valueRow = 0;
          int ww = 159;
          if (type == 3) {
            ww = 172;
          }

          // Values appear only for rows up to currentCmd, so rows show one by one as they are
          // counted.
          for (int i = 0; i < 8 && i <= currentCmd; i++) {
            if (valueOfL[i]) {
              if (i == 7) {
                valueRow++;
              }

              // Rows 2 and 3 pass their value / 24 to a text with an argument; the other rows use
              // the digit slots.
              if (i != 2 && i != 3) {
                FrameSet.setDigit(orderList[i], 0);
                spriteStack.drawText(screen.getGraphics(), lvValue2, ww, top + valueRow * 10, 24);
              } else {
                spriteStack.drawText(screen.getGraphics(), loadResourceBytes(8221), orderList[i] / 24, ww, top + valueRow * 10, 24);
              }
              valueRow++;
            }
          }

          backSprite.drawAnimFrame(screen.getGraphics(), 1, 88, 208, 0, 0, 0);
      }
    }

    // Cleared only when drawing ran with drawDepth 0. Once the rows are done, finishMenu runs on
    // every draw.
    redrawNeeded = false;
    if (currentCmd > 7) {
      finishMenu();
    }
  }

    /**
     * Level intro screen. Entry paints a static back buffer, and the tick runs a timeline on
     * blinkTick with animTimer bits marking the steps already done.
     */
    private static void handleOptionsScreen(int event) 
  {
    if (event == 0) 
    {
      infoPanel.update();
      if (blinkTick >= 36 && (animTimer & 1) == 0) 
      {
        animTimer |= 1;
        playTrack(16);
      }
      // This else-if chain runs at most one of the steps 2, 4 and 8 per tick. On level 0 only step
      // 8 can run.
      if ((currentLevel2 != 0) && (blinkTick >= 0) && (animTimer & 2) == 0)
      {
          infoPanel.clearStateBits(16777216);
          animTimer |= 2;
      } else if ((currentLevel2 != 0) && (blinkTick >= 24) && (animTimer & 4) == 0) 
      {
        // Bakes the frame for the level just finished into the back buffer, then shows the current
        // level's animation.
        infoPanel.sequence.drawAnimFrame(backBuffer2, 28 + currentLevel2 - 1, 88, 88 + 16, 0, 0, 0);
        infoPanel.setAnimId(currentLevel2);
        infoPanel.addStateBits(16777216);

        animTimer |= 4;
      } else if (blinkTick >= 36 && (animTimer & 8) == 0) 
      {
        infoPanel.clearStateBits(16777216);
        animTimer |= 8;
      }
      if (blinkTick >= 36 && (animTimer & 16) == 0) {
        animTimer |= 16;
      }
      // The continue menu and key 327712, which goes to state 10, take effect only after tick 36.
      if ((animTimer & 16) != 0) {
        menu.update();

        if (isKeyDown(327712)) {
          replaceState(10);
          return;
        }
      }

    } else if (event == 1) {
      // The back buffer is copied only on a full redraw; the sprites are told when their area was
      // not repainted.
      if (redrawNeeded) 
      {
        drawBackBuffer(screen.getGraphics(), 0, 0);
      }

      infoPanel.drawAtPosition(!redrawNeeded);
      if ((animTimer & 16) != 0) 
      {
        menu.drawAtPosition(!redrawNeeded);
      }

      redrawNeeded = false;
    } else if (event == 2) 
    {
      menu = new AnimatedSprite();
      menu.setup(sprites[0], 2, 8192, 88, 192, 3, 0, 12);
      menu.addImageOverlay(backBuffer, 0, 0);
      animTimer = 0;

      // Paints into backBuffer2 at its own 352x416 size. Any exception is swallowed, which also
      // skips closeScript.
      try {
        loadScript("/32");

        backBuffer2.setColor(0);
        backBuffer2.fillRect(0, 0, 352, 416);
        FrameSet spriteSet = loadFrameSet(0, true, false, 0);
        setState(5);
        drawSprite(spriteSet, 0, 88, 88 + 16);
        backBuffer2.setColor(16766976);
        backBuffer2.fillRect(0, 62, 352, 2);
        backBuffer2.fillRect(0, 356, 352, 2);

        FrameSet spriteStack;
        (spriteStack = sprites[0]).setTextColor(2);
        spriteStack.drawText(backBuffer2, loadResourceBytes(4134 + currentLevel2), 88, 336 - 320, 33);
        spriteStack.setTextColor(0);

        spriteStack.drawText(backBuffer2, loadResourceBytes(4150 + currentLevel2), 88, 336 - 320, 17);
        if (showModeHint) 
        {
          spriteStack.setTextColor(0);
          spriteStack.drawText(backBuffer2, loadResourceBytes(hintIds[mode - 1]), 176 - 174, 256 - 88, 20);
        }

        infoPanel = new AnimatedSprite();
        infoPanel.sequence = loadFrameSet(1, true, false, 0);
        infoPanel.setAnimId((currentLevel2 > 0) ? currentLevel2 - 1 : currentLevel2);
        infoPanel.setPosition(88, 88 + 16);
        infoPanel.addStateBits(16777216);
        infoPanel.addImageOverlay(backBuffer, 0, 0);

        // Frames 28 onward mark each level before the previous one; the previous level's frame is
        // added later by the tick.
        for (int i = 0; i < currentLevel2 - 1; ++i) 
        {
            infoPanel.sequence.drawAnimFrame(backBuffer2, 28 + i, 88, 88 + 16, 0, 0, 0);
        }
        closeScript();
      } catch (Exception e) 
      {}
      return;
    } else if (event == 3) {
      // infoPanel is kept after level 12.
      if (currentLevel2 != 12) {
        infoPanel = null;
      }
      menu = null;
      showModeHint = false;
    }
  }

    /**
     * Clears layoutWidth before entering state 15, so that screen starts with a width of 0.
     */
    private static void resetAndShowMenu() {
      layoutWidth = 0;
      replaceState(15);
  }

    /**
     * Pause overlay: entry pauses and sets up screen mode 1, and exit resumes, sets flag 0x20 and
     * replays the remembered sound.
     */
    private static void handlePauseScreen(int mode) 
  {
    if (mode == 0) 
    {
      // Set to 2 on entry, so the first two ticks force full redraws.
      if (cursorTileX > 0) {
        redrawNeeded = true;
        cursorTileX--;
      }
      disposePanels();
      handleKeyPress();

      if (isKeyDown(131072)) {
        replaceState(10);
        return;
      }
    } else if (mode == 1) {
      if (redrawNeeded || dragging) {
        render();
      } else {
        // Without a full redraw, only the player sprite is refreshed, and only while paused, with
        // item flag 8 clear and fallTimer not 1.
        if (paused) {
          if (((itemFlags[layoutWidth]) & 8) == 0) {
            if (fallTimer != 1) {
              activePlayer.drawAtPosition(true);
            }
          }
        }
      }
      drawCells();
    } else if (mode == 2) {
      cursorTileX = 2;
      configureScreen(1);
      pause();
      releasePlayer(-1);
    } else if (mode == 3) {
      clearInput();
      resume();
      flags |= 0x20;
      if (currentSound != -1) {
        playTrack(currentSound);
      }

      background = null;
      backgroundImage = null;
      background2 = null;
    } else if (mode == 5) {
      cursorTileX = 2;
      int n = layoutWidth;
      configureScreen(1);
      layoutWidth = n;
    }
  }

    /**
     * Title and save screen: the tick updates the optional sprites and watches for bonusAmount
     * changes from key handling.
     */
    private static void handleSaveScreen(int mode) 
  {
    if (mode == 0) 
    {
      // The value before key handling lets the unlock below run only on the tick when bonusAmount
      // changes.
      int nRes = bonusAmount;
      disposePanels();
      handleKeyPress();

      if (activeScene != null) {
        activeScene.update();
      }

      if (dialogPanel != null) {
        dialogPanel.update();
      }

      if (backdrop != null) {
        backdrop.update();
      }

      // Bits 8 or 16 unlock every level in modes 1 and 2 with levelSpecs entry 3 as field A, then
      // save. Clearing bit 4 stops chooseNextAction from taking its bit-4 branch.
      if (bonusAmount != nRes) {
        if ((bonusAmount & 8) != 0 || (bonusAmount & 16) != 0) {
          bonusAmount &= ~4;
          for (int i = 0; i < 15; ++i) {
            setLevelFlag(i, 1);
            setLevelFlag(i, 2);

            setLevelFieldA(i, 1, levelSpecs[3 + i * 4]);

            setLevelFieldA(i, 2, levelSpecs[3 + i * 4]);
          }
          setLevelFlag(0, 3);
          setLevelFlag(0, 4);
          setLevelRank(14, 1);
          writeSaveRecord();
        }
      }

    } else if (mode == 1) {
      // The backdrop is drawn only when it has moved off y 0, saveData[0] is 0 and drawing is not
      // nested.
      boolean drawNow = !updateScreen(false);
      if (backdrop != null && backdrop.posY != 0) {
        if (saveData[0] == 0) {
          if (drawDepth == 0) {
            backdrop.drawAtPosition(drawNow);
          }
        }
      }
    } else if (mode == 2) {
      showFirstScreen();
      clearInput();
      focusIndex = -1;
      configureScreen(0);
      sprites[0].clear();

    } else if (mode == 3) {
      // Exit releases player 15, resets currentTrack to -1 and drops the three sprites.
      releasePlayer(15);
      currentTrack = -1;

      activeScene = null;
      dialogPanel = null;
      backdrop = null;
    }
  }
}
