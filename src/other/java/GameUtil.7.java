/*
 * Runs a phase-driven set of menu and screen handlers on a MIDP Canvas, where each handler
 * receives one phase number and reads keys, switches state or paints. Handlers use isKeyDown and
 * handleKeyPress for input, and pushState, popState and replaceState to move between states.
 * Painting goes through updateScreen, which repaints the backdrop or the background layers and
 * then always calls drawCells. drawCells lays out the rows in cellCodes using the parallel per-row
 * arrays itemFlags, itemCounts and cellCaretX. Static fields such as redrawNeeded, dragging,
 * cursorIndex and fallTimer are shared between the update phases and the painter; handlers set
 * redrawNeeded and drawCells clears it after it paints.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameUtil extends Canvas implements Runnable {
    private static FrameSet[] sprites;
    private static AnimatedSprite menu;
    private static AnimatedSprite activeScene;
    private static AnimatedSprite dialogPanel;
    /**
     * Holds 34 slots, the same count as frameSizes. Slot 0 is filled by handleDialogAction when it
     * enters and is emptied when it leaves.
     */
    public static FrameSet[] cache = new FrameSet[34];
    private static FrameSet backgroundImage;
    private static FrameSet background;
    private static FrameSet background2;
    private static AnimatedSprite backdrop;
    private static int[] intSlots = new int[8];
    static boolean soundEnabled;
    static boolean musicEnabled;
    static int currentScreen;
    static int selectedIndex2;
    public static int currentLevel2;
    private static int auxState;
    public static int mode;
    private static Graphics backBuffer2;
    private static boolean needsRedraw;
    private static int backBufferState;
    private static short[][] shortTables;
    private static int tempCounter;
    private static int tempOffset;
    private static int tempIndex;
    private static int tempLimit;
    private static int tempStep;
    private static int tempMode;
    private static int tempFlags;
    public static int sharedValue;
    public static int flags;
    private static AnimatedSprite overlaySprite;
    static int counterValue = 0;
    static int offsetValue = 0;
    static int scaleValue = 128;
    static boolean flagSet = false;
    static int sceneValue;
    public static int screenX;
    private static int[] colorTable = null;
    private static int[] alphaTable = null;
    private static int[] animFrames;
    private static int lastPage;
    static short[] keyCodes2;
    private static short[] keyCodes;
    private static short[] keyAliases;
    private static short[] altKeys;
    private static long[] timestamps;
    private static byte[] blockedFlags;
    static int screenWidth = 352;
    private static short[] edgeTable;
    private static short[] fillTable;
    static byte keyState = 0;
    static boolean animating;
    static long lastTime;
    static int hoverIndex = -1;
    static int blinkTick;
    static ScaledGraphics screen;
    static ScaledGraphics renderer;
    private static AnimatedSprite auxSprite;
    private static int cursorTileY;
    private static int gridW;
    private static int gridH;
    private static int titleFlags;
    private static int bonusPoints;
    private static int itemY;
    private static int hintY;
    private static int lineWidth;
    private static int layoutWidth;
    private static int leftPadding;
    private static int gridOffset;
    private static int right;
    private static int gridPhase;
    private static boolean gridVisible;
    private static boolean paused;
    private static boolean centerItems;
    private static int hitLeft;
    private static int hitTop;
    private static int hitRight;
    private static int coinCount;
    private static int bonusTimer;
    private static int fontIndex;
    private static short[] cellCodes;
    private static int actionType = -1;
    private static int cursorIndex;
    private static int fallTimer;
    private static int menuCounter;
    private static int highlightPalette;
    private static int pageBottom;
    private static int bottomPadding;
    private static int cursorFrame;
    /**
     * itemFlags, itemCounts and cellCaretX are parallel per-row arrays indexed like cellCodes, so
     * cellCodes can hold at most 20 rows. In itemFlags, bit 0x2 hides a row and takes its height
     * away, 0x4 and 0x1 pick palettes, and 0x8 selects the icon text layout.
     */
    private static byte[] itemFlags = new byte[20];
    private static byte[] itemCounts = new byte[20];
    private static short[] cellCaretX = new short[20];
    private static AnimatedSprite activePlayer;
    /**
     * While this is nonzero, drawCells returns before drawing anything, including the grid.
     */
    private static int drawSuspendCount = 0;
    private static boolean redrawNeeded;
    private static int animTimer;
    private static int currentCmd;
    private static boolean dragging;
    private static int dragStartX;
    private static int dragTextId;
    private static int dragDelta;
    /**
     * Only index 1 is read here: handleMenuAction lets the back key pop its state only when that
     * entry is not -1.
     */
    private static int[] returnStates = new int[2];
    private static boolean extraFlag = false;
    static int[] frameSizes = {48, 48, 0, 48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 0, 48,
            48, 48, 48, 48, 48, 48, 48, 48, 48};
    public static int pendingIndex = -1;
    private static InputStream resourceStream;
    private static short[] statusCodes;
    static boolean addPageFlags;
    static int itemTotal;
    public static int currentTrack = -1;
    static int playerState = -1;
    static final int[] commandPhases = {0, 2, 3};
    /**
     * Indexed by selectedIndex2 in drawKeyHint, so selectedIndex2 must stay within 0..7.
     */
    static final short[] charCodesA = {8227, 8228, 8229, 8230, 8231, 8232, 8233, 8234};
    /**
     * frameIdsB and frameIdsC have one entry for each of the 12 unlock bits that drawStatusRow
     * tests, and they are indexed by cursorIndex in its single-row mode.
     */
    static short[] frameIdsB = {4198, 4201, 4204, 4207, 4210, 4213, 4216, 4219, 4222, 4225, 4228, 4231};
    static short[] frameIdsC = {4197, 4200, 4203, 4206, 4209, 4212, 4215, 4218, 4221, 4224, 4227, 4230};
    static final byte[] rowKinds = {0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1};
    static final byte[] rowSizes = {3, 3, 3, 4, 5, 6, 5, 5, 6, 6, 6, 4, 6, 6, 3};
    
    // State handler phases: 0 update, 1 paint, 2 enter, 3 leave.
    public static final void handleCommand(final int n) {
        // Phase 0: the key mask 131072 either commits or cancels. If the choice differs from the
        // value captured when the handler was entered, it is committed and the HUD is reset before
        // state 9 replaces this one. Otherwise the state is simply popped.
        if (n == 0) {
            if (isKeyDown(131072)) {
                if (GameUtil.currentScreen != GameUtil.selectedIndex2) {
                    GameUtil.currentScreen = GameUtil.selectedIndex2;
                    resetHud();
                    replaceState(9);
                    return;
                }
                popState();
                return;
            }
            else {
                // The active player sprite is advanced and the mode is cleared before key
                // handling, so every input frame starts from a cleared mode.
                disposePanels();
                handleKeyPress();
            }
        }
        else if (n == 1) {
            updateScreen(true);
        }
        else if (n == 2) {
            configureScreen(3);
            // Snapshots the current value so that the check in the update phase can tell whether
            // the user changed it.
            GameUtil.selectedIndex2 = GameUtil.currentScreen;
        }
        else if (n == 3) {
            // On leave, bit 0x20 is set in the shared flags and the settings are stored. The
            // player is released only when track 9 is playing.
            GameUtil.flags |= 0x20;
            storeSettings();
            if (GameUtil.currentTrack == 9) {
                releasePlayer(-1);
            }
            GameUtil.needsRedraw = true;
        }
    }
    
    public static final void refreshLocked() {
        // Runs only when the state before hoverIndex is 15. A row coded 8204 hides itself and the
        // next two rows. A row coded 4193 hides itself and the row before it. The neighbours are
        // indexed without checks, so 8204 needs two more rows after it in itemFlags, and 4193
        // cannot sit at row 0.
        if (previousState(GameUtil.hoverIndex) == 15) {
            for (int i = 0; i < GameUtil.cellCodes.length; ++i) {
                if (GameUtil.cellCodes[i] == 8204) {
                    final int n = i;
                    GameUtil.itemFlags[n] |= 0x2;
                    final int n2 = i + 1;
                    GameUtil.itemFlags[n2] |= 0x2;
                    final int n3 = i + 2;
                    GameUtil.itemFlags[n3] |= 0x2;
                }
                if (GameUtil.cellCodes[i] == 4193) {
                    final int n4 = i - 1;
                    GameUtil.itemFlags[n4] |= 0x2;
                    final int n5 = i;
                    GameUtil.itemFlags[n5] |= 0x2;
                }
            }
        }
    }
    
    private static void handleMainAction(final int n) {
        if (n == 0) {
            disposePanels();
            // A true result from handleKeyPress confirms the row under the cursor as the level.
            // This state is popped before enterLevel runs, so the level starts on top of the
            // previous state.
            if (handleKeyPress()) {
                GameUtil.currentLevel2 = GameUtil.cursorIndex;
                popState();
                enterLevel(GameUtil.currentLevel2, false, false);
                return;
            }
            if (isKeyDown(131072)) {
                popState();
            }
        }
        else if (n == 1) {
            updateScreen(false);
        }
        else if (n == 2) {
            configureScreen(2);
        }
    }
    
    public static final void drawDetailPanel(final int n) {
        // Lays out two columns. Labels start at x 17 and values end at x 159, on rows 10 pixels
        // apart starting at y 106. The level name sits above them, centred at x 88.
        final int height = GameUtil.sprites[0].lineHeight;
        // Both values are divided by 24 before they are shown. For example, a raw value of 72
        // displays as 3, and anything under 24 becomes 0 and is shown with the placeholder
        // resource 8223.
        final int n2 = getLevelFieldB(n, GameUtil.mode) / 24;
        final int n3 = getLevelSum(12, GameUtil.mode) / 24;
        final int levelFieldC = getLevelFieldC(n, GameUtil.mode);
        final int n4 = sumLevelField(GameUtil.mode);
        // levelTable stores four entries per level, and the fourth one is read here. When it is
        // zero, n5 becomes -1, which hides both the last label row and the final value row.
        final int difficulty = levelTable[3 + n * 4];
        int n5;
        if (difficulty == 0) {
            n5 = -1;
        }
        else {
            n5 = getLevelFieldA(n, GameUtil.mode);
        }
        final FrameSet set = GameUtil.sprites[0];
        set.setPalette(0);
        final int levelStringOffset = 4134 + n;
        set.draw(GameUtil.screen.getGraphics(), loadResource(levelStringOffset), 88, 76 + 0 * height, 17);
        final int[] array = { 4127, 4128, 4129, 4130, 4131 };
        for (int i = 0; i < array.length; ++i) {
            // The last label, 4131, is skipped only when n5 is negative, which keeps the label
            // column aligned with the value rows drawn below.
            if (n5 >= 0 || i != array.length - 1) {
                set.draw(GameUtil.screen.getGraphics(), loadResource(array[i]), 17, 106 + i * 10, 20);
            }
        }
        set.setPalette(2);
        if (n2 > 0) {
            set.draw(GameUtil.screen.getGraphics(), loadResource(8221), n2, 159, 106, 24);
        }
        else {
            set.draw(GameUtil.screen.getGraphics(), loadResource(8223), 159, 106, 24);
        }
        if (n3 > 0) {
            set.draw(GameUtil.screen.getGraphics(), loadResource(8221), n3, 159, 116, 24);
        }
        else {
            set.draw(GameUtil.screen.getGraphics(), loadResource(8223), 159, 116, 24);
        }
        if (levelFieldC > 0) {
            // The number is passed through FrameSet's number slot 0 before the template 8220 is
            // drawn, so setNumber must come before draw.
            FrameSet.setNumber(levelFieldC, 0);
            set.draw(GameUtil.screen.getGraphics(), loadResource(8220), 159, 126, 24);
        }
        else {
            set.draw(GameUtil.screen.getGraphics(), loadResource(8223), 159, 126, 24);
        }
        if (n4 > 0) {
            FrameSet.setNumber(n4, 0);
            set.draw(GameUtil.screen.getGraphics(), loadResource(8220), 159, 136, 24);
        }
        else {
            set.draw(GameUtil.screen.getGraphics(), loadResource(8223), 159, 136, 24);
        }
        if (n5 >= 0) {
            // A zero from getLevelFieldA picks resource 4133, and any positive value picks 4132.
            final int n6 = (n5 == 0) ? 4133 : 4132;
            set.draw(GameUtil.screen.getGraphics(), loadResource(n6), 159, 146, 24);
        }
    }
    
    private static void handleBoardAction(final int n) {
        if (n == 0) {
            disposePanels();
            if (GameUtil.activeScene != null) {
                // The scene and dialog sprites are advanced every frame, and either one may be
                // null.
                GameUtil.activeScene.update();
            }
            if (GameUtil.dialogPanel != null) {
                GameUtil.dialogPanel.update();
            }
            // A confirm enters detail mode (fallTimer 1). It moves the text origin to x 88,
            // switches layoutWidth to 17, sets bit 0x8 on every row so drawCells uses the icon
            // layout, and swaps the label pair. A second confirm while already in detail mode is
            // ignored.
            if (handleKeyPress()) {
                if (GameUtil.fallTimer == 1) {
                    return;
                }
                GameUtil.fallTimer = 1;
                GameUtil.itemY = 88;
                GameUtil.hintY += 0;
                GameUtil.layoutWidth = 17;
                GameUtil.cursorFrame = -1;
                for (int i = 0; i < GameUtil.cellCodes.length; ++i) {
                    final int n2 = i;
                    GameUtil.itemFlags[n2] |= 0x8;
                }
                setLabelPair(8212, -1);
                GameUtil.redrawNeeded = true;
                return;
            }
            else if (isKeyDown(131072)) {
                // In detail mode, the back key restores the list layout: itemY 14, layoutWidth
                // 4116 and bit 0x8 cleared, since -9 is ~8. Outside detail mode, the back key pops
                // the state.
                if (GameUtil.fallTimer == 1) {
                    GameUtil.fallTimer = 0;
                    GameUtil.itemY = 14;
                    GameUtil.hintY -= 0;
                    GameUtil.layoutWidth = 4116;
                    GameUtil.cursorFrame = -1;
                    for (int j = 0; j < GameUtil.cellCodes.length; ++j) {
                        GameUtil.itemFlags[j] &= -9;
                    }
                    setLabelPair(8212, 8211);
                    GameUtil.redrawNeeded = true;
                }
                else {
                    popState();
                }
            }
        }
        else if (n == 1) {
            updateScreen(false);
        }
        else if (n == 2) {
            configureScreen(6);
            closeScript2();
        }
        else if (n == 3) {
            // Leaving drops both sprite references so they are not updated after the state is
            // gone.
            GameUtil.dialogPanel = (GameUtil.activeScene = null);
        }
    }
    
    public static final void drawStatusRow() {
        final int unlockFlags = getUnlockFlags();
        int n = 0;
        // Counts the set bits among the low 12 unlock bits. For example, flags 0b1011 give n = 3,
        // which is later shown with 12 as the second number.
        for (int i = 0; i < 12; ++i) {
            if ((unlockFlags & 1 << i) != 0x0) {
                ++n;
            }
        }
        final FrameSet set = GameUtil.sprites[0];
        final int height = set.lineHeight;
        // In detail mode, only the cursor's entry and its long text are drawn. cursorIndex picks
        // both the unlock bit and the frameIdsB or frameIdsC entry, so it must be below 12.
        if (GameUtil.fallTimer == 1) {
            final boolean unlocked = (unlockFlags & 1 << GameUtil.cursorIndex) != 0x0;
            set.setPalette(unlocked ? 1 : 2);
            set.draw(GameUtil.screen.getGraphics(), loadResource(unlocked ? 8207 : 8210), 88, GameUtil.hintY + height, 17);
            set.setPalette(GameUtil.pageBottom);
            final int textId = unlocked ? GameUtil.frameIdsC[GameUtil.cursorIndex] : GameUtil.frameIdsB[GameUtil.cursorIndex];
            set.draw(GameUtil.screen.getGraphics(), loadResource(textId), 88, GameUtil.gridOffset + (GameUtil.gridPhase >> 1), 4099, 140, 0, -1);
            setNumberLine(1, -1);
            return;
        }
        set.setPalette(0);
        set.draw(GameUtil.screen.getGraphics(), loadResource(4126), 162, GameUtil.gridH, 10);
        final int firstVisibleIndex = findPageStart();
        final int pageEnd = findPageEnd(firstVisibleIndex);
        int y = GameUtil.hintY;
        for (int i = firstVisibleIndex; i < pageEnd; ++i) {
            if ((GameUtil.itemFlags[i] & 0x2) != 0x0) {
                continue;
            }
            // A row spanning several lines is centred vertically on its block. For example, 3
            // lines at height 10 give an offset of (30 - 1) >> 1 = 14. A single-line row uses
            // offset 0 and a different anchor.
            final int offset = (GameUtil.itemCounts[i] > 1) ? (GameUtil.itemCounts[i] * height - 1 >> 1) : 0;
            final int anchor = 8 | ((GameUtil.itemCounts[i] > 1) ? 2 : 16);
            final boolean unlocked = (unlockFlags & 1 << i) != 0x0;
            set.setPalette(unlocked ? 1 : 2);
            set.draw(GameUtil.screen.getGraphics(), loadResource(unlocked ? 8207 : 8210), 162, y + offset, anchor);
            // The y position advances by the row's full line count, matching the spacing drawCells
            // uses for the same rows.
            y += GameUtil.itemCounts[i] * height;
        }
        set.setPalette(0);
        FrameSet.setNumber(n, 0);
        FrameSet.setNumber(12, 1);
        set.draw(GameUtil.screen.getGraphics(), loadResource(8222), 88, GameUtil.gridOffset + GameUtil.gridPhase + 4, 17);
    }
    
    public static final void setFocus(final int n) {
        // Stores the resource id that drawCells draws as the title, and that handleMenuAction
        // passes to configureScreen on entry. A value of -1 means no title.
        GameUtil.cursorTileY = n;
        pushState(21);
    }
    
    private static void handleMenuAction(final int n) {
        if (n == 0) {
            disposePanels();
            handleKeyPress();
            if (returnStates[1] != -1 && isKeyDown(131072)) {
                popState();
            }
        }
        else if (n == 1) {
            updateScreen(true);
        }
        else if (n == 2) {
            configureScreen(GameUtil.cursorTileY);
        }
    }
    
    private static void handleDialogAction(final int n) {
        if (n == 0) {
            // Waits until blinkTick passes 72 and then swaps to state 9 with the pause items
            // built.
            if (GameUtil.blinkTick > 72) {
                buildPauseItems();
                replaceState(9);
            }
        }
        else if (n == 1) {
            try {
                // Paints only when a redraw was requested: it clears the 176 by 208 screen and
                // then draws cache slot 0 centred at 88, 104.
                if (GameUtil.redrawNeeded) {
                    GameUtil.screen.setColor(0);
                    GameUtil.screen.setClipRect(0, 0, 176, 208);
                    GameUtil.screen.fillRect(0, 0, 176, 208);
                    GameUtil.cache[0].drawLayers(GameUtil.screen.getGraphics(), 0, 0, 88, 104, 0, 0, 0);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // A paint failure resets blinkTick, which also restarts the wait checked in the
                // update phase.
                GameUtil.blinkTick = 0;
            }
        }
        else if (n == 2) {
            RectUtil.resetState();
            try {
                // Frame set 0 must be loaded between loadScript and closeScript. If loadScript
                // throws, closeScript is not reached, and cache slot 0 keeps its previous value.
                loadScript("/3");
                GameUtil.cache[0] = loadFrameSet(0, true, false, 0);
                closeScript();
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        else if (n == 3) {
            GameUtil.cache[0] = null;
        }
    }
    
    private static void handleScreenAction(final int n) {
        if (n == 0) {
            GameUtil.menu.update();
            // animTimer steps through a sequence. Painting moves it from 0 to 1 and records the
            // start time. Update then builds game items and pushes state 9 (1 to 2), turns the
            // elapsed time into a countdown (2 to 3), and counts down (3). Update therefore does
            // nothing until at least one paint has run.
            if (GameUtil.animTimer == 1) {
                GameUtil.animTimer = 2;
                buildGameItems();
                pushState(9);
            }
            else if (GameUtil.animTimer == 2) {
                // currentCmd first holds the start time and is reused here as the countdown. For
                // example, a start of 1000 and lastTime 1030 leave 48 - 30 = 18 ticks.
                GameUtil.currentCmd = 48 - (int)(GameUtil.lastTime - GameUtil.currentCmd);
                GameUtil.animTimer = 3;
            }
            else if (GameUtil.animTimer == 3) {
                final int currentCmd = GameUtil.currentCmd;
                GameUtil.currentCmd = currentCmd - 1;
                // The value is tested before it is decremented, so state 5 is entered one tick
                // after the countdown reaches zero, and currentCmd is then set to 8197.
                if (currentCmd < 0) {
                    GameUtil.currentCmd = 8197;
                    replaceState(5);
                }
            }
        }
        else if (n == 1) {
            GameUtil.screen.setColor(0);
            GameUtil.screen.setClipRect(0, 0, 176, 208);
            GameUtil.screen.fillRect(0, 0, 176, 208);
            GameUtil.menu.drawAtPosition(false);
            if (GameUtil.animTimer == 0) {
                // lastTime is a long cast to int here. Both this cast and the one in the
                // subtraction above truncate the same way.
                GameUtil.currentCmd = (int)GameUtil.lastTime;
                GameUtil.animTimer = 1;
            }
        }
        else if (n == 2) {
            GameUtil.animTimer = 0;
            try {
                loadScript("/3");
                (GameUtil.menu = new AnimatedSprite()).sequence = loadFrameSet(1, true, false, 0);
                closeScript();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            GameUtil.menu.setAnimId(0);
            GameUtil.menu.setPosition(88, 104);
        }
        else if (n == 3) {
            GameUtil.menu = null;
        }
    }
    
    private static void handleCaseAction(final int n) {
        switch (n) {
            case 0: {
                // Waits until blinkTick passes 60 and then replaces this state with state 0.
                if (GameUtil.blinkTick > 60) {
                    replaceState(0);
                    break;
                }
                break;
            }
            case 1: {
                // The splash text is drawn once for each redraw request, and the flag is cleared
                // here instead of in drawCells.
                if (!GameUtil.redrawNeeded) {
                    break;
                }
                GameUtil.screen.setColor(0);
                GameUtil.screen.setClipRect(0, 0, 176, 208);
                GameUtil.screen.fillRect(0, 0, 176, 208);
                GameUtil.sprites[0].setPalette(0);
                final FrameSet set = GameUtil.sprites[0];
                final Graphics graphics = GameUtil.screen.getGraphics();
                final int n2 = 4242;
                final int n3 = 88;
                final int n4 = 104;
                final int n5 = -1;
                set.draw(graphics, loadResource(n2), n3, n4, 4099, 156, 0, n5);
                GameUtil.redrawNeeded = false;
                break;
            }
        }
    }
    
    private static void disposePanels() {
        if (GameUtil.activePlayer != null) {
            GameUtil.activePlayer.update();
        }
        clearMode();
    }
    
    private static boolean updateScreen(final boolean b) {
        // Returns whether a full repaint happened. The argument chooses between the backdrop path
        // and the layered background path.
        final boolean b2 = GameUtil.redrawNeeded || GameUtil.dragging;
        if (GameUtil.redrawNeeded || GameUtil.dragging) {
            if (b) {
                drawBackdrop(true);
            }
            else {
                drawAll(GameUtil.screen.getGraphics());
            }
        }
        else if (GameUtil.paused && (GameUtil.itemFlags[GameUtil.cursorIndex] & 0x8) == 0x0 && GameUtil.fallTimer != 1) {
            GameUtil.activePlayer.drawAtPosition(true);
        }
        if (GameUtil.hoverIndex == 19 && GameUtil.fallTimer != 1) {
            // right is used as the grid width, so leftPadding + right / 2 - 5 centres the soft
            // keys horizontally. They span from just below the grid top to just above its bottom.
            drawSoftKeys(GameUtil.leftPadding + GameUtil.right / 2 - 5, GameUtil.gridOffset + 2, GameUtil.leftPadding + GameUtil.right / 2 - 5, GameUtil.gridOffset + GameUtil.gridPhase - 6 - 2, true);
        }
        // drawCells runs on every paint, even without a redraw request, so that the blinking
        // cursor row can update.
        drawCells();
        return b2;
    }
    
    private static void showFirstScreen() {
        if (GameUtil.background == null) {
            return;
        }
        // Setting state 4 before drawing means the back buffer is filled only once. After that,
        // drawAll blits it instead of redrawing.
        if (getState() != 4) {
            setState(4);
            drawSprite(GameUtil.background, 0, 88, 104);
            drawSprite(GameUtil.background2, 0, 88, 104);
        }
    }
    
    private static void drawAll(final Graphics graphics) {
        GameUtil.renderer.setGraphics(graphics);
        final int state = getState();
        // State 4 blits the back buffer, and state 6 draws nothing. Any other state draws the two
        // background layers, loading them the first time.
        if (state == 4) {
            drawBackBuffer(graphics, 0, 0);
            return;
        }
        if (state == 6) {
            return;
        }
        if (GameUtil.background == null) {
            setScene(3);
            // On first use, frame set 2 with palette 1 becomes both background and
            // backgroundImage, and frame set 3 becomes the second layer. The 384 by 416 back
            // buffer and the 176 by 208 screen are both cleared to colour 0 before showFirstScreen
            // fills the buffer.
            GameUtil.background = (GameUtil.backgroundImage = loadFrameSet(2, true, false, 1));
            GameUtil.background.setPalette(1);
            GameUtil.background2 = loadFrameSet(3, true, false, 0);
            clearBackBuffer();
            GameUtil.backBuffer2.setColor(0);
            GameUtil.backBuffer2.fillRect(0, 0, 384, 416);
            GameUtil.renderer.setColor(0);
            GameUtil.renderer.fillRect(0, 0, 176, 208);
            showFirstScreen();
            GameUtil.background.draw(graphics, 0, 88, 104, 0, 0, 0);
            GameUtil.background2.draw(graphics, 0, 88, 104, 0, 0, 0);
        }
        else {
            GameUtil.background.draw(graphics, 0, 88, 104, 0, 0, 0);
            GameUtil.background2.draw(graphics, 0, 88, 104, 0, 0, 0);
        }
    }
    
    // Percentage value, capped at 100.
    private static int computeProgress() {
        // Multiplying by 100 and then dividing by 100 leaves the rank unchanged in integer
        // arithmetic, so the result is min(rank, 100). For example, a rank of 130 shows as 100.
        return Math.min(100 * getLevelRank(getSaveVersion()) / 100, 100);
    }
    
    private static void drawKeyHint(final int n, final int n2) {
        // Negative cell codes act as toggles and choices that fill symbol slot 0 before their row
        // is drawn. -1, -2 and -3 pick 8205 or 8206 from addPageFlags, soundEnabled and
        // musicEnabled, and -4 picks a charCodesA entry. Non-negative codes leave the slot
        // unchanged, and the first parameter is not read.
        if (n2 == -1) {
            FrameSet.setSymbol(GameUtil.addPageFlags ? 8205 : 8206, 0);
        }
        else if (n2 == -2) {
            FrameSet.setSymbol(GameUtil.soundEnabled ? 8205 : 8206, 0);
        }
        else if (n2 == -3) {
            FrameSet.setSymbol(GameUtil.musicEnabled ? 8205 : 8206, 0);
        }
        else if (n2 == -4) {
            FrameSet.setSymbol(GameUtil.charCodesA[GameUtil.selectedIndex2], 0);
        }
    }
    
    private static void drawCells() {
        if (GameUtil.drawSuspendCount != 0) {
            return;
        }
        final int lineHeight = GameUtil.sprites[0].lineHeight;
        // Only the blinking cursor row needs repainting.
        final boolean b = GameUtil.cursorFrame != -1 && !GameUtil.redrawNeeded && !GameUtil.dragging;
        GameUtil.screen.setClipRect(0, 0, 176, 208);
        // The grid frame is drawn before the early return, and drawGrid does its own check for a
        // full repaint.
        drawGrid();
        if (!GameUtil.redrawNeeded && !GameUtil.dragging && !b) {
            return;
        }
        // A cursor on a row flagged 0x2 or 0x4 is moved one row down.
        if ((GameUtil.itemFlags[GameUtil.cursorIndex] & 0x6) != 0x0) {
            ++GameUtil.cursorIndex;
        }
        // In detail mode, only the cursor row is drawn, at itemY and hintY, and it is followed by
        // the optional title.
        if (GameUtil.fallTimer == 1) {
            final short n = GameUtil.cellCodes[GameUtil.cursorIndex];
            final byte[] loadResource = loadResource(n);
            drawKeyHint(GameUtil.fontIndex, n);
            int n2 = GameUtil.pageBottom;
            // Gives palette 0 on two of every four blinkTick values while the cursor is blinking.
            // Otherwise a row with bit 0x1 uses palette 3, and any other row uses pageBottom.
            if (GameUtil.cursorFrame != -1 && GameUtil.blinkTick % 4 < 2) {
                n2 = 0;
            }
            else if ((GameUtil.itemFlags[GameUtil.cursorIndex] & 0x1) != 0x0) {
                n2 = 3;
            }
            GameUtil.sprites[GameUtil.fontIndex].setPalette(n2);
            if ((GameUtil.itemFlags[GameUtil.cursorIndex] & 0x8) != 0x0 && countFlaggedItems() > 1) {
                drawTextWithIcons(GameUtil.screen.getGraphics(), loadResource, GameUtil.sprites[GameUtil.fontIndex], GameUtil.itemY, GameUtil.hintY, GameUtil.layoutWidth, GameUtil.lineWidth, true, loadIcon(0, 30), 5, 6);
            }
            else {
                drawTextRun(GameUtil.screen.getGraphics(), loadResource, GameUtil.sprites[GameUtil.fontIndex], GameUtil.itemY, GameUtil.hintY, GameUtil.layoutWidth, GameUtil.lineWidth, true);
            }
            if (GameUtil.cursorTileY != -1 && !b && GameUtil.actionType != 5) {
                if (GameUtil.centerItems) {
                    // hitLeft, hitTop, hitRight and coinCount are used here as the x, y, width and
                    // height of the title's box.
                    drawFrame(GameUtil.hitLeft, GameUtil.hitTop, GameUtil.hitRight, GameUtil.coinCount, 0, 16766976);
                }
                GameUtil.sprites[GameUtil.bonusTimer].setPalette(GameUtil.bottomPadding);
                GameUtil.sprites[GameUtil.bonusTimer].draw(GameUtil.screen.getGraphics(), loadResource(GameUtil.cursorTileY), GameUtil.gridW, GameUtil.gridH, GameUtil.titleFlags, GameUtil.bonusPoints, 0, -1);
            }
        }
        else {
            if (GameUtil.cursorTileY != -1 && !b && GameUtil.actionType != 5) {
                if (GameUtil.centerItems) {
                    drawFrame(GameUtil.hitLeft, GameUtil.hitTop, GameUtil.hitRight, GameUtil.coinCount, 0, 16766976);
                }
                GameUtil.sprites[GameUtil.bonusTimer].setPalette(GameUtil.bottomPadding);
                GameUtil.sprites[GameUtil.bonusTimer].draw(GameUtil.screen.getGraphics(), loadResource(GameUtil.cursorTileY), GameUtil.gridW, GameUtil.gridH, GameUtil.titleFlags, GameUtil.bonusPoints, 0, -1);
            }
            // Layout type 5 does not use the row list. It shows either the dragged text or a
            // single entry.
            if (GameUtil.actionType != 5) {
                final int firstVisibleIndex = findPageStart();
                final int pageEnd = findPageEnd(firstVisibleIndex);
                int hintY = GameUtil.hintY;
                int i = firstVisibleIndex;
                int n3 = pageEnd;
                // On a blink-only pass, the y position is moved past the visible rows before the
                // cursor, and then only the cursor row is drawn. For example, earlier rows of 1
                // and 2 lines at height 10 start the cursor row 30 pixels lower.
                if (b) {
                    int n4 = 0;
                    int j = firstVisibleIndex;
                    while (j < GameUtil.cursorIndex) {
                        if ((GameUtil.itemFlags[j] & 0x2) == 0x0) {
                            n4 += GameUtil.itemCounts[j];
                        }
                        ++j;
                    }
                    hintY += n4 * lineHeight;
                    i = GameUtil.cursorIndex;
                    n3 = GameUtil.cursorIndex + 1;
                }
                else if (GameUtil.backdrop != null) {
                    // The backdrop's y position is reset before a full pass and set again only if
                    // row 4106 is drawn, so it stays 0 when that row is not on the page.
                    GameUtil.backdrop.posY = 0;
                }
                for (int k = i; k < n3; ++k) {
                    int n5 = GameUtil.pageBottom;
                    // Rows with bit 0x2 are skipped and take no height. For the others, palettes
                    // follow a priority order: bit 0x1 gives 3, bit 0x4 gives 2, the cursor row
                    // blinks or uses highlightPalette, code 4106 gives 2, and every other row uses
                    // pageBottom.
                    if ((GameUtil.itemFlags[k] & 0x2) == 0x0) {
                        if ((GameUtil.itemFlags[k] & 0x1) != 0x0) {
                            n5 = 3;
                        }
                        else if ((GameUtil.itemFlags[k] & 0x4) != 0x0) {
                            n5 = 2;
                        }
                        else if (GameUtil.cursorIndex == k) {
                            if (GameUtil.cursorFrame != -1 && GameUtil.blinkTick % 4 < 2) {
                                n5 = 0;
                            }
                            else {
                                n5 = GameUtil.highlightPalette;
                            }
                        }
                        else if (GameUtil.cellCodes[k] == 4106) {
                            n5 = 2;
                        }
                        final byte[] loadResource2;
                        final short n7;
                        // Negative codes have no text of their own and draw resource 8225, which
                        // relies on the symbol slot filled by drawKeyHint.
                        if ((n7 = GameUtil.cellCodes[k]) >= 0) {
                            loadResource2 = loadResource(n7);
                        }
                        else {
                            loadResource2 = loadResource(8225);
                        }
                        drawKeyHint(GameUtil.fontIndex, n7);
                        if (n7 == 4098) {
                            GameUtil.sprites[GameUtil.fontIndex].setPalette(1);
                            FrameSet.setNumber(computeProgress(), 0);
                            // Row 4098 also shows the progress value, right-aligned at x 172 on
                            // the row's own y position.
                            GameUtil.sprites[GameUtil.fontIndex].draw(GameUtil.screen.getGraphics(), loadResource(8237), 172, hintY + 0, 24);
                        }
                        if (n7 == 4106 && GameUtil.backdrop != null) {
                            // Places the backdrop 10 pixels to the right of the centred text. For
                            // example, a measured width of 60 gives 10 + 236 / 2 = 128. It is
                            // centred vertically on a 7-pixel-high graphic.
                            GameUtil.backdrop.posX = 10 + (176 + GameUtil.sprites[GameUtil.fontIndex].measure(loadResource2) >> 1);
                            GameUtil.backdrop.posY = hintY + (GameUtil.sprites[GameUtil.fontIndex].getHeight() - 7 >> 1);
                        }
                        GameUtil.sprites[GameUtil.fontIndex].setPalette(n5);
                        if ((GameUtil.itemFlags[k] & 0x8) != 0x0 && GameUtil.cursorIndex == k) {
                            drawTextWithIcons(GameUtil.screen.getGraphics(), loadResource2, GameUtil.sprites[GameUtil.fontIndex], GameUtil.itemY, hintY, GameUtil.layoutWidth, GameUtil.lineWidth, GameUtil.cursorIndex == k, loadIcon(0, 30), 5, 6);
                        }
                        else {
                            drawTextRun(GameUtil.screen.getGraphics(), loadResource2, GameUtil.sprites[GameUtil.fontIndex], GameUtil.itemY, hintY, GameUtil.layoutWidth, GameUtil.lineWidth, GameUtil.cursorIndex == k);
                            if (GameUtil.paused && GameUtil.cursorIndex == k) {
                                int n6;
                                // The caret's vertical offset depends on the layoutWidth bits and
                                // uses a fixed 10-pixel line. Bit 0x2 gives -4. Bit 0x20 gives -(8
                                // + (n*10 - 1)) >> 1, which is -14 for 2 lines. Otherwise the
                                // offset is (n*10 - 9) >> 1, which is 5 for 2 lines.
                                if ((GameUtil.layoutWidth & 0x2) != 0x0) {
                                    n6 = -4;
                                }
                                else if ((GameUtil.layoutWidth & 0x20) != 0x0) {
                                    n6 = -(8 + (GameUtil.itemCounts[k] * 10 - 1) >> 1);
                                }
                                else {
                                    n6 = GameUtil.itemCounts[k] * 10 - 1 - 8 >> 1;
                                }
                                GameUtil.activePlayer.setPosition(GameUtil.cellCaretX[k], hintY + n6);
                                GameUtil.activePlayer.drawAtPosition(false);
                            }
                        }
                        hintY += GameUtil.itemCounts[k] * lineHeight;
                    }
                }
            }
            else if (GameUtil.dragging) {
                final int n9 = GameUtil.dragTextId;
                final byte[] loadResource3 = loadResource(n9);
                // Text 4241 is clipped to the band from y 62 to y 196, and its symbol slot is
                // cleared. The value returned by draw is stored in dragDelta.
                if (n9 == 4241) {
                    GameUtil.screen.setClipRect(0, 62, 176, 134);
                    FrameSet.setSymbol(-1, 0);
                }
                GameUtil.sprites[GameUtil.fontIndex].setPalette(GameUtil.pageBottom);
                GameUtil.dragDelta = GameUtil.sprites[GameUtil.fontIndex].draw(GameUtil.screen.getGraphics(), loadResource3, 88, GameUtil.hintY + GameUtil.dragStartX, 4113, 156, 0, -1);
            }
            else {
                drawEntry(GameUtil.cursorIndex);
            }
        }
        if (!b) {
            int n10 = -1;
            // The hint resource depends on the cursor row's code. When the row has bit 0x1 and
            // neither 0x2 nor 0x4, one set of hints applies, and 4110 has no hint. Any other row
            // uses the second set.
            if ((GameUtil.itemFlags[GameUtil.cursorIndex] & 0x6) == 0x0 && (GameUtil.itemFlags[GameUtil.cursorIndex] & 0x1) != 0x0) {
                switch (GameUtil.cellCodes[GameUtil.cursorIndex]) {
                    case 4111: {
                        n10 = 4120;
                        break;
                    }
                    case 4112: {
                        n10 = 4118;
                        break;
                    }
                    case 4113: {
                        n10 = 4119;
                        break;
                    }
                }
            }
            else {
                switch (GameUtil.cellCodes[GameUtil.cursorIndex]) {
                    case 4110: {
                        n10 = 4124;
                        break;
                    }
                    case 4111: {
                        n10 = 4123;
                        break;
                    }
                    case 4112: {
                        n10 = 4121;
                        break;
                    }
                    case 4113: {
                        n10 = 4122;
                        break;
                    }
                }
            }
            if (n10 != -1) {
                GameUtil.sprites[GameUtil.fontIndex].setPalette(1);
                // The hint is centred between the grid bottom and the screen bottom at 208. For
                // example, gridOffset 40 and gridPhase 100 put it at y 174.
                GameUtil.sprites[GameUtil.fontIndex].draw(GameUtil.screen.getGraphics(), loadResource(n10), 88, (208 + GameUtil.gridOffset + GameUtil.gridPhase >> 1) + 0, 4099, 168, 0, -1);
            }
            if (GameUtil.actionType == 2) {
                drawDetailPanel(GameUtil.cursorIndex);
            }
            else if (GameUtil.actionType == 6) {
                drawStatusRow();
            }
            else if (GameUtil.actionType == 3) {
                if (GameUtil.cellCodes[GameUtil.cursorIndex] == 4193) {
                    setNumberLine(1, 8211);
                }
                else {
                    setNumberLine(1, -1);
                }
            }
            drawCursorFrame();
        }
        // The flag is cleared after every pass that gets this far, including blink-only passes.
        GameUtil.redrawNeeded = false;
    }
    
    private static void drawGrid() {
        // The frame is drawn only on full repaints. right and gridPhase serve as the box's width
        // and height.
        if (GameUtil.gridVisible && (GameUtil.redrawNeeded || GameUtil.dragging)) {
            drawFramedBox(GameUtil.screen.getGraphics(), GameUtil.leftPadding, GameUtil.gridOffset, GameUtil.right, GameUtil.gridPhase, 0, 11053311, true);
        }
    }
    
    private static void drawFrame(final int n, final int n2, final int n3, final int n4, final int color, final int color2) {
        // Uses a tiled fill with 216 as its last argument when containsTerminalState is true, and
        // a solid fill otherwise. In both cases, lines in color2 are drawn one pixel above the box
        // and directly below its bottom edge.
        if (containsTerminalState()) {
            drawTiledFill(GameUtil.screen.getGraphics(), n, n2, n3, n4, color, 216);
        }
        else {
            GameUtil.screen.setColor(color);
            GameUtil.screen.fillRect(n, n2, n3, n4);
        }
        GameUtil.screen.setColor(color2);
        GameUtil.screen.drawLine(n, n2 - 1, n + n3, n2 - 1);
        GameUtil.screen.drawLine(n, n2 + n4, n + n3, n2 + n4);
    }
}
