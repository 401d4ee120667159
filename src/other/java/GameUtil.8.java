/*
 * Builds, lays out and drives selectable item lists drawn on a Canvas, keeping all state in static
 * fields shared by every method. configureScreen picks an item table for a list index, resets
 * per-item flags, sets layout fields and calls measureItems and layoutItems to derive vertical
 * positions from item line counts. advanceSelection then moves the selected index past hidden or
 * skipped items. handleKeyPress either adjusts value entries or runs a confirm countdown before
 * dispatching the chosen entry to state pushes, level entry or settings. configureScreen must run
 * before the others, because they read cellCodes, itemFlags and layoutWidth as it left them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field shown is static, so a Canvas instance holds no per-object state of its own here.
 */
final class GameUtil extends Canvas implements Runnable {
    private static FrameSet[] sprites;
    private static AnimatedSprite activeScene;
    private static AnimatedSprite dialogPanel;
    private static FrameSet background;
    static int sceneIndex;
    public static int sceneCount;
    public static int mode;
    private static Image backBuffer;
    public static int lastKey;
    private static FrameSet[] fontSet;
    private static int currentSoundIndex;
    private static int frameCounter;
    private static AnimatedSprite mainPanel;
    static int coins = 0;
    static int defaultDelay = 128;
    static int screenOriginX = 0;
    private static int[] alphaTable = null;
    private static int fadeColor;
    private static int[] clampBounds = {88, 93, 88, 93};
    private static short[] cellTypesA;
    private static short[] cellTypesB;
    private static short[] altKeys;
    private static long[] timestamps;
    private static byte[] blockedFlags;
    private static short[] edgeTable;
    private static short[] fillTable;
    static byte keyState = 0;
    private static boolean dirty2;
    /**
     * Read by drawBackdrop at a stack position: each entry is either compared with 10 or passed to
     * dispatchAction. Its eight slots match indexStack.
     */
    private static int[] channelVolumes = new int[8];
    /**
     * The entry at stackTop is used as an index into guiIds, to tell whether the current list was
     * reached from the 4099 entry.
     */
    private static int[] indexStack = new int[8];
    /**
     * A value of -1 means the stack is empty; indexing with it would throw, so the 4110-4113
     * handlers and list 8 assume something has already been pushed.
     */
    private static int stackTop = -1;
    /**
     * layoutItems compares this with 19 to halve the padding added to hintY, and configureScreen
     * passes it to previousState.
     */
    static int hoverIndex = -1;
    static ScaledGraphics screen;
    static ScaledGraphics _ex;
    private static int cursorTileY;
    private static int labelCenterX;
    private static int bottom;
    private static int bufferSize;
    private static int bestScore;
    private static int itemY;
    private static int hintY;
    private static int lastHighScore;
    private static int gridW;
    private static int gridH;
    private static int gridOffset;
    private static int bonusPoints;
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
    /**
     * Stays -1 until configureScreen stores the list index at the end of its switch; drawFramedBox
     * and handleKeyPress branch on it.
     */
    private static int actionType = -1;
    /**
     * Despite its name, this holds the selected index into cellCodes, itemFlags and itemCounts, so
     * it must stay below cellCodes.length.
     */
    private static int layoutWidth;
    /**
     * Either 0 or 1 here: it picks which pair of key masks advanceSelection reads, and a value of
     * 1 makes layoutItems reserve a single row.
     */
    private static int fallTimer;
    /**
     * Maximum number of lines on a page for findPageStart and findPageEnd. configureScreen sets -1
     * to mean unset, then clamps it to the item count.
     */
    private static int dirtyMask;
    private static int leftPadding;
    private static int pageBottom;
    private static int bottomPadding;
    private static int leftSoftKeyLabel;
    private static int cursorAnim;
    /**
     * A value of -1 means no confirm is pending; any other value is the countdown handleKeyPress
     * decrements, and advanceSelection refuses to move while it runs.
     */
    private static int cursorFrame;
    /**
     * Bit 1 blocks confirming an item, bit 2 hides it from selection, paging and layout totals,
     * and bit 4 makes selection skip it. Every item table must fit these 20 slots.
     */
    private static byte[] itemFlags = new byte[20];
    /**
     * Line count of each item. configureScreen resets it to 1 and measureItems recomputes it;
     * paging and layout add these counts together.
     */
    private static byte[] itemCounts = new byte[20];
    /**
     * Per-item x position computed at the end of configureScreen from itemY and the item's text
     * width.
     */
    private static short[] cellCaretX = new short[20];
    private static AnimatedSprite activePlayer;
    private static int drawDepth = 0;
    private static boolean redrawNeeded;
    private static int pendingAction;
    private static int pendingParam;
    private static int pendingParam2;
    private static int currentCmd;
    private static boolean dragging;
    private static int currentTrack2;
    private static int dragDelta;
    static int[] stateParams = {48, 48, 0, 48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 0, 48,
            48, 48, 48, 48, 48, 48, 48, 48, 48};
    public static int currentLevelId = -1;
    private static InputStream resourceStream;
    static int savedValue;
    static final short[] charCodesA = {8227, 8228, 8229, 8230, 8231, 8232, 8233, 8234};
    static short[] guiIds = {4098, 4097, 4099, 4106, 4125, 4100, 4101, 4102, 4103};
    static short[] frameIds = {8193, 8194, 4100, 4101, 4096, 4103};
    static short[] secondSubmenuItems = {4169, 4170, 4171, 4172, 4173, 4174, 4175};
    static short[] firstSubmenuItems = {4176, 4177, 4178, 4179, 4180, 4181, 4182, 4183, 4184, 4185, 4186, 4187, 4189, 4190};
    /**
     * Negative entries are adjustable values that handleKeyPress routes to setDirection or to the
     * applyPending methods. configureScreen marks the labels before them and the 8224 entries
     * after them with bit 4, so only the values and the final 4193 entry can be selected.
     */
    static short[] markerTable = {8203, -1, 8224, 8201, -2, 8224, 8202, -3, 8224, 8204, -4, 8224, 4193};
    static short[] frameIdsA = {4196, 4199, 4202, 4205, 4208, 4211, 4214, 4217, 4220, 4223, 4226, 4229};
    static short[] menuItemsHelp = {8207, 8210};
    /**
     * handleKeyPress overwrites these entries in place, so any later reader of this array sees
     * 4244 followed by 8224.
     */
    static short[] menuItemsSearch = {8224, 8224};
    static short[] menuItemsFile = {8218, 8217};
    static short[] menuItemsExit = {8216, 8198};
    static short[] slotMenuItems = {4110, 4111, 4112, 4113};
    static short[] accentCodes = {4167, 4168};
    static final short[] levelMenuItems = {4150, 4151, 4152, 4153, 4154, 4155, 4156, 4157, 4158, 4159, 4160, 4161, 4162, 4163,
            4149};
    static final byte[] levelTypes = {0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1};

    /**
     * Fills the box, then draws a one-pixel border just outside it in color2. For x=10 and
     * width=20 the fill covers columns 10 to 29 and the side lines sit at columns 9 and 30.
     */
    private static void drawFramedBox(Graphics g, int x, int y, int width, int height, int color1, int color2, boolean shaded) {
        _ex.setGraphics(g);
        // List 11 always gets the solid fill, even when a shaded box is requested.
        if (shaded && actionType != 11) {
            drawTiledFill(g, x, y, width, height, color1, 0x99);
        } else {
            _ex.setColor(color1);
            _ex.fillRect(x, y, width, height);
        }
        _ex.setColor(color2);
        _ex.drawLine(x - 1, y - 1, x + width, y - 1);
        _ex.drawLine(x, y + height, x + width, y + height);
        _ex.drawLine(x - 1, y, x - 1, y + height);
        _ex.drawLine(x + width, y, x + width, y + height);
    }

    /**
     * Moves the selection one step per call, wrapping at both ends. It does nothing when the list
     * is empty or while a confirm countdown is running.
     */
    private static void advanceSelection() {
        int size;
        if ((size = cellCodes.length) <= 0 || cursorFrame != -1) {
            return;
        }
        int backKeys;
        int forwardKeys;
        // Each list layout reacts to its own pair of key masks.
        if (fallTimer == 0) {
            backKeys = 16388;
            forwardKeys = 33024;
        } else {
            backKeys = 4112;
            forwardKeys = 8256;
        }

        boolean backward = false;
        int oldSelection = layoutWidth;
        if (isKeyDown(backKeys)) {
            // Adding size-1 before the modulo steps back without a negative remainder; with 9
            // items, index 0 becomes 8.
            layoutWidth += size - 1;
            backward = true;
        } else if (isKeyDown(forwardKeys)) {
            layoutWidth++;
        }
        layoutWidth %= size;
        int stopPoint = layoutWidth;
        // skip hidden and disabled items
        while ((itemFlags[layoutWidth] & 6) != 0) {
            layoutWidth += backward ? size - 1 : 1;
            layoutWidth %= size;
            // Stops after one full wrap, so a list whose items are all skipped cannot loop
            // forever.
            if (layoutWidth == stopPoint) {
                break;
            }
        }

        // A redraw and a soft-key update happen only when the selection really changed. The second
        // soft key is cleared when the new item has any of bits 1, 2 or 4 set.
        if (oldSelection != layoutWidth) {
            redrawNeeded = true;
            setSoftKeys(leftSoftKeyLabel, (itemFlags[layoutWidth] & 7) != 0 ? -1 : cursorAnim);
        }
    }

    /**
     * A negative index leaves every field untouched. Otherwise all 20 flag and count slots are
     * reset first, so no flags survive from the previous list.
     */
    private static void configureScreen(int menuIndex) {
        if (menuIndex < 0) {
            return;
        }
        leftSoftKeyLabel = -1;
        cursorAnim = -1;
        for (int i = 0; i < itemFlags.length; ++i) {
            itemFlags[i] = 0;
            itemCounts[i] = 1;
        }
        dirtyMask = -1;
        cursorFrame = -1;
        paused = true;
        labelCenterX = 88;
        bufferSize = 4099;
        lastHighScore = 176;

        switch (menuIndex) {
            case 0:
                cellCodes = guiIds;
                cursorTileY = -1;
                fallTimer = 0;
                pageBottom = 0;
                leftPadding = 2;
                bottomPadding = 2;
                leftSoftKeyLabel = -1;
                cursorAnim = 8211;
                itemY = 88;
                gridW = 17;
                gridH = 0;
                bonusPoints = 176;
                gridVisible = true;
                dirtyMask = 9;
                layoutWidth = 0;
                centerItems = false;
                hitLeft = 0;
                hitTop = 0;
                hitRight = 176;
                coinCount = 18;
                bonusTimer = 0;
                fontIndex = 0;
                for (int i = 0; i < cellCodes.length; ++i) {
                    // The 4098 entry is hidden when the saved slot has no level rank. If it is the
                    // first entry, the selection starts on the next one instead.
                    if (cellCodes[i] == 4098) {
                        if (getLevelRank(getSaveVersion()) == -1) {
                            itemFlags[i] |= 2;
                            if (i == 0) {
                                layoutWidth = 1;
                            }
                        }
                    } else if (cellCodes[i] == 4106 && !AppConfig.extraItemEnabled) {
                        itemFlags[i] |= 2;
                    }
                }
                layoutItems(0, 12, 0, 0);
                break;

            case 1:
                cellCodes = frameIds;
                cursorTileY = -1;
                fallTimer = 0;
                pageBottom = 0;
                leftPadding = 2;
                bottomPadding = 2;
                leftSoftKeyLabel = 8212;
                cursorAnim = 8211;
                itemY = 87;
                gridH = 29;
                bonusPoints = 117;
                gridVisible = true;
                centerItems = false;
                hitLeft = 0;
                hitTop = 0;
                hitRight = 176;
                coinCount = 18;
                bonusTimer = 0;
                fontIndex = 0;
                layoutWidth = 0;
                for (int i = 0; i < cellCodes.length; ++i) {
                    if (cellCodes[i] == 8194 && mode == 4) {
                        itemFlags[i] |= 2;
                    }
                }
                layoutItems(0, 0, 5, 0);
                break;

            // Unlike most cases this one skips layoutItems and sets the layout fields directly,
            // including hitTop 54.
            case 2:
                cellCodes = levelMenuItems;
                cursorTileY = 4104;
                fallTimer = 1;
                pageBottom = 1;
                leftPadding = 2;
                bottomPadding = 2;
                leftSoftKeyLabel = 8212;
                cursorAnim = 8211;
                bottom = 64;
                itemY = 88;
                hintY = 86;
                gridW = 17;
                gridH = 0;
                gridOffset = 72;
                bonusPoints = 176;
                gridPhase = 88;
                dirtyMask = 1;
                gridVisible = true;
                paused = false;
                centerItems = true;
                hitLeft = 0;
                hitTop = 54;
                hitRight = 176;
                coinCount = 18;
                redrawNeeded = true;
                bonusTimer = 0;
                fontIndex = 0;
                layoutWidth = 0;
                // Walks down from the last entry. Entry 14 and levels without their flag for this
                // mode get bits 2 and 4. The first unlocked level found at index 13 or below
                // becomes the selection, and in mode 3 every lower unlocked level also gets bit 1.
                // With levels 0 to 5 unlocked, index 5 is selected and in mode 3 levels 0 to 4
                // cannot be confirmed.
                for (int i = levelMenuItems.length - 1; i >= 0; --i) {
                    if (i == 14) {
                        itemFlags[i] = 6;
                    } else if (!isLevelFlagSet(i, mode)) {
                        itemFlags[i] = 6;
                    } else {
                        itemFlags[i] = 8;
                        if (i <= 13) {
                            if (layoutWidth == 0) {
                                layoutWidth = i;
                            } else if (mode == 3) {
                                itemFlags[i] |= 1;
                            }
                        }
                    }
                }
                break;

            case 3:
                cellCodes = markerTable;
                cursorTileY = 4100;
                fallTimer = 0;
                pageBottom = 0;
                leftPadding = 2;
                bottomPadding = 2;
                leftSoftKeyLabel = 8212;
                cursorAnim = -1;
                itemY = 88;
                gridW = 17;
                gridH = 0;
                bonusPoints = 176;
                dirtyMask = 10;
                gridVisible = true;
                centerItems = true;
                hitLeft = 0;
                hitRight = 176;
                coinCount = 18;
                redrawNeeded = true;
                bonusTimer = 0;
                fontIndex = 0;
                layoutWidth = 1;
                for (int i = 0; i < cellCodes.length; ++i) {
                    if (cellCodes[i] == 8203 || cellCodes[i] == 8201 || cellCodes[i] == 8202 || cellCodes[i] == 8204) {
                        // The label and the entry after its value get bit 4, so selection skips
                        // them; the value entry itself gets bit 8.
                        itemFlags[i + 0] |= 4;
                        itemFlags[i + 1] |= 8;
                        itemFlags[i + 2] |= 4;
                    }
                }
                refreshLocked();
                layoutItems(0, 22, 0, 0);
                break;

            case 4:
                cursorTileY = currentCmd;
                fallTimer = 0;
                pageBottom = 0;
                leftPadding = 2;
                bottomPadding = 0;
                leftSoftKeyLabel = 8212;
                cursorAnim = 8211;
                gridVisible = true;
                gridW = 17;
                gridH = 0;
                bonusPoints = 176;
                itemY = 88;
                switch (currentCmd) {
                    case 8197:
                        leftSoftKeyLabel = -1;
                        break;
                    default:
                        break;
                }
                layoutWidth = 1;
                cellCodes = menuItemsHelp;
                centerItems = false;
                hitLeft = 0;
                hitTop = 0;
                hitRight = 176;
                coinCount = 18;
                bonusTimer = 0;
                fontIndex = 0;
                layoutItems(0, 0, 10, 5);
                break;

            // This case assigns no item table, so the list from the previous configuration stays
            // in use; dragging decides how the soft keys and hint position are set.
            case 5:
                fallTimer = 0;
                gridH = 0;
                gridOffset = 0;
                bonusPoints = 176;
                gridPhase = 208;
                gridVisible = false;
                gridW = 17;
                paused = false;
                if (!dragging) {
                    layoutWidth = 0;
                    leftSoftKeyLabel = 8212;
                    centerItems = false;
                    pageBottom = 0;
                } else {
                    cursorAnim = -1;
                    leftSoftKeyLabel = -1;
                    hintY = 196;
                    centerItems = false;
                    cursorTileY = -1;
                    pageBottom = 0;
                    if (currentTrack2 == 4241) {
                        if (previousState(hoverIndex) == 13) {
                            cursorAnim = 8213;
                        } else {
                            leftSoftKeyLabel = 8212;
                        }
                    } else {
                        leftSoftKeyLabel = 8212;
                    }
                }
                hitLeft = 0;
                hitRight = 176;
                coinCount = 18;
                leftPadding = 2;
                bottomPadding = 2;
                bonusTimer = 0;
                fontIndex = 0;
                break;

            case 6:
                cellCodes = frameIdsA;
                cursorTileY = 4125;
                fallTimer = 0;
                pageBottom = 0;
                leftPadding = 2;
                bottomPadding = 2;
                leftSoftKeyLabel = 8212;
                cursorAnim = 8211;
                labelCenterX = 14;
                bufferSize = 4102;
                itemY = 14;
                lastHighScore = 132;
                gridW = 4116;
                gridH = 0;
                bonusPoints = 176;
                dirtyMask = 10;
                gridVisible = true;
                centerItems = true;
                hitLeft = 0;
                hitRight = 176;
                coinCount = 18;
                redrawNeeded = true;
                bonusTimer = 0;
                fontIndex = 0;
                layoutWidth = 0;
                // Line counts must be measured before layoutItems adds them together.
                measureItems();
                layoutItems(0, 26, 8, 0);
                break;

            case 7:
            case 8:
            case 9:
            case 10:
                fallTimer = 0;
                pageBottom = 0;
                leftPadding = 2;
                bottomPadding = 2;
                leftSoftKeyLabel = 8212;
                cursorAnim = 8211;
                itemY = 88;
                gridW = 17;
                gridH = 0;
                bonusPoints = 176;
                gridVisible = true;
                centerItems = true;
                hitLeft = 0;
                hitRight = 176;
                bonusTimer = 0;
                fontIndex = 0;
                layoutWidth = 0;
                switch (menuIndex) {
                    case 7:
                        cursorTileY = 4101;
                        cellCodes = accentCodes;
                        break;
                    case 8: {
                        cursorTileY = 4109;
                        cellCodes = slotMenuItems;
                        // The selection starts on the saved slot; with a save version of 2, index
                        // 1 is selected.
                        layoutWidth = getSaveVersion() - 1;
                        for (int i = 2; i <= 4; ++i) {
                            // Slots 2 to 4 whose level 0 flag is clear get bit 1, so they stay
                            // visible but cannot be confirmed.
                            if (!isLevelFlagSet(0, i)) {
                                itemFlags[i - 1] |= 1;
                            }
                        }
                        boolean newGameItem;
                        // When this list was reached from the 4099 entry, the fourth slot is
                        // hidden and the selection is moved off it.
                        if (newGameItem = guiIds[indexStack[stackTop]] == 4099) {
                            itemFlags[3] |= 6;
                            if (layoutWidth == 3) {
                                layoutWidth = 0;
                            }
                        }
                        break;
                    }
                    case 9:
                        cursorTileY = -1;
                        cellCodes = menuItemsFile;
                        if (keyState <= 1) {
                            itemFlags[0] = 1;
                        }
                        break;
                    case 10:
                        cursorTileY = -1;
                        cellCodes = menuItemsExit;
                        leftSoftKeyLabel = -1;
                        break;
                    default:
                        break;
                }
                layoutItems(0, containsTerminalState() ? 0 : 12, 0, 0);
                break;

            case 11:
                cellCodes = charCodesA;
                cursorTileY = 4108;
                fallTimer = 1;
                pageBottom = 2;
                leftPadding = 2;
                bottomPadding = 0;
                leftSoftKeyLabel = -1;
                cursorAnim = 8211;
                itemY = 88;
                gridH = 0;
                bonusPoints = 176;
                gridVisible = true;
                gridW = 17;
                centerItems = false;
                hitLeft = 0;
                hitTop = 0;
                hitRight = 176;
                coinCount = 18;
                bonusTimer = 0;
                fontIndex = 0;
                layoutWidth = 0;
                // Runs before bit 8 is set; that bit does not change layout, which only checks bit
                // 2, and fallTimer 1 already fixes the total at one row.
                layoutItems(0, 0, 10, 5);
                for (int i = 0; i < cellCodes.length; ++i) {
                    itemFlags[i] |= 8;
                }
                break;

            default:
                break;
        }

        actionType = menuIndex;

        // Unset or oversized page limits become the full item count.
        if ((dirtyMask == -1) || (dirtyMask > cellCodes.length)) {
            dirtyMask = cellCodes.length;
        }

        setSoftKeys(leftSoftKeyLabel, (itemFlags[layoutWidth] & 7) != 0 ? -1 : cursorAnim);

        // Overlays are rebuilt only while paused is true; cases 2 and 5 clear it.
        if (paused && (activePlayer != null)) {
            boolean need;

            activePlayer.clearOverlays();
            if (need = ((actionType == 4) && (currentCmd == 8197))) {
                activePlayer.addFillOverlay(0, -1, -1, -1, -1);
            } else {
                activePlayer.addImageOverlay(backBuffer, 0, 0);
                if (gridVisible) {
                    int alpha = 153;
                    if (isFadingIn()) {
                        // blend the fade alpha towards the default dimming
                        int fade = fadeColor >> 24 & 0xff;
                        // Raises the dim level toward opaque in step with the fade: a fade alpha
                        // of 0 gives 153, 255 gives 255, and 102 gives 102 + 153*153/255 = 193.
                        alpha = fade + (255 - fade) * 153 / 255;
                    }
                    activePlayer.addAlphaFillOverlay(0, alpha, -1, -1, -1, -1);
                }
            }
            // With gridW bit 1 the caret sits left of text centred on itemY, at half the text
            // width plus 14; itemY 88 and a 40-pixel width give 88 - 20 - 14 = 54. Bit 0x1000
            // swaps the measured width for lastHighScore, and bit 8 places the caret 6 pixels
            // right of itemY.
            for (int i = 0; i < cellCodes.length; ++i) {
                if ((gridW & 1) != 0) {
                    int textWidth;
                    if ((gridW & 0x1000) != 0) {
                        textWidth = lastHighScore;
                    } else {
                        byte[] data;
                        if (cellCodes[i] >= 0) {
                            data = loadResource(cellCodes[i]);
                        } else {
                            // Negative value entries have no text of their own, so they are
                            // measured with resource 8225.
                            data = loadResource(8225);
                        }
                        setFontFor(fontIndex, cellCodes[i]);
                        textWidth = sprites[fontIndex].stringWidth(data);
                    }
                    cellCaretX[i] = (short) (itemY - (textWidth >> 1) - 8 - 6);
                } else if ((gridW & 8) != 0) {
                    cellCaretX[i] = (short) (itemY + 6);
                } else {
                    cellCaretX[i] = (short) (itemY - 6 - 8);
                }
            }
        }
    }

    /**
     * Returns true only on the call where a confirmed entry is dispatched, including entries with
     * no matching case.
     */
    private static boolean handleKeyPress() {
        updateCombo();

        // While no confirm key is down and no countdown is running, the left and right masks
        // adjust value entries. For -4, setDirection receives whether the 8256 mask is down.
        if (!isKeyDown(327712) && (cursorFrame == -1)) {
            if (isKeyDown(4112) || isKeyDown(8256)) {
                switch (cellCodes[layoutWidth]) {
                    case -4:
                        setDirection(isKeyDown(8256));
                        redrawNeeded = true;
                        break;
                    case -3:
                        redrawNeeded = true;
                        applyPendingParam2();
                        break;
                    case -2:
                        redrawNeeded = true;
                        applyPendingParam();
                        break;
                    case -1:
                        redrawNeeded = true;
                        applyPendingAction();
                        break;
                    default:
                        break;
                }
            }
            return false;
        }

        // Confirming needs an item with none of bits 1, 2 or 4. In list 3 only the 4193 entry
        // qualifies, and list 6 refuses while fallTimer is 1.
        if (((itemFlags[layoutWidth] & 7) == 0)
                && ((actionType != 3) || (cellCodes[layoutWidth] == 4193))
                && ((actionType != 6) || (fallTimer != 1))) {
            // the choice is confirmed after a short countdown
            if (cursorFrame == -1) {
                // The first call starts the countdown at 10 and calls two to ten bring it down to
                // 1, so the action runs on the eleventh call. Once started, the countdown
                // continues even after the key is released, because the adjustment branch above is
                // skipped while cursorFrame is not -1. configureScreen resets it to -1.
                cursorFrame = 10;
                return false;
            }
            if (--cursorFrame > 0) {
                return false;
            }
            // Confirming 8207 after 4194 turns this list into menuItemsSearch in place and sets a
            // 36-step countdown instead of the usual 10.
            if ((actionType == 4) && (currentCmd == 4194) && (cellCodes[layoutWidth] == 8207)) {
                paused = false;
                cellCodes = menuItemsSearch;
                cellCodes[0] = 4244;
                for (int i = 1; i < cellCodes.length; ++i) {
                    cellCodes[i] = 8224;
                }
                cursorFrame = 36;
                pageBottom = 2;
                leftPadding = 2;
                redrawNeeded = true;
                return false;
            }
            switch (cellCodes[layoutWidth]) {
                case -4:
                    setDirection(true);
                    redrawNeeded = true;
                    break;
                case -3:
                    redrawNeeded = true;
                    applyPendingParam2();
                    break;
                case -2:
                    redrawNeeded = true;
                    applyPendingParam();
                    break;
                case -1:
                    redrawNeeded = true;
                    applyPendingAction();
                    break;
                case 4096:
                case 8198:
                    currentCmd = 8199;
                    pushState(16);
                    break;
                case 4097:
                    setFocus(8);
                    break;
                case 4098: {
                    mode = getSaveVersion();
                    int rank;
                    // A slot with no rank is stored as rank 0 before entering; ranks above 13 are
                    // capped, matching the 14 selectable level entries.
                    if ((rank = getLevelRank(mode)) < 0) {
                        rank = 0;
                        setLevelRank(0, mode);
                    } else if (rank > 13) {
                        rank = 13;
                    }
                    enterLevel(rank, true, false);
                    dirty2 = true;
                    break;
                }
                case 4099:
                    setFocus(8);
                    break;
                case 4100:
                    cellCodes = markerTable;
                    pushState(24);
                    break;
                case 4101:
                    setFocus(7);
                    break;
                case 4102:
                    openSettings();
                    break;
                case 4103:
                    currentCmd = 8196;
                    pushState(16);
                    break;
                case 4106:
                    pushState(8);
                    break;
                case 4110:
                case 4111:
                case 4112:
                case 4113: {
                    boolean newGame = guiIds[indexStack[stackTop]] == 4099;
                    // The slot index 0 to 3 becomes mode 1 to 4.
                    mode = layoutWidth + 1;
                    if (newGame) {
                        pushState(18);
                        break;
                    }
                    // Modes 1 to 3 that already hold a rank ask for confirmation through state 16
                    // rather than restarting straight away.
                    if (mode != 4 && getLevelRank(mode) != -1) {
                        currentCmd = 8200;
                        pushState(16);
                        break;
                    }
                    if (mode == 4) {
                        // Mode 4 always has its slot reset and saved before the restart.
                        resetLevelSlot(4);
                        writeSaveRecord();
                    }
                    restartGame();
                    break;
                }
                case 4125:
                    pushState(19);
                    break;
                case 4167:
                    cursorTileY = 4167;
                    cellCodes = firstSubmenuItems;
                    pushState(17);
                    break;
                case 4168:
                    cursorTileY = 4168;
                    cellCodes = secondSubmenuItems;
                    pushState(17);
                    break;
                case 4193:
                    currentCmd = 4194;
                    pushState(16);
                    break;
                case 8193:
                    replaceState(10);
                    break;
                case 8216:
                    if (mode == 4) {
                        popState();
                        restartGame();
                        break;
                    }
                    // When mode is not 4 and keyState is not 1, this case continues into the 8194
                    // handling.
                    if (keyState == 1) {
                        popStateTo(10);
                        resetToStart();
                        break;
                    }
                    // falls through
                case 8194:
                    if (keyState <= 1) {
                        currentCmd = 8195;
                        pushState(16);
                    } else {
                        setFocus(9);
                    }
                    break;
                case 8217:
                    currentCmd = 8195;
                    pushState(16);
                    break;
                case 8218:
                    popStateTo(10);
                    resetToStart();
                    break;
                default:
                    break;
            }
            return true;
        }

        return false;
    }

    /**
     * Walks back from the selection, adding line counts until the previous item would push the
     * total past dirtyMask; hidden items add nothing. With all counts 1, dirtyMask 3 and selection
     * 5, it returns 3.
     */
    private static int findPageStart() {
        int i, space;

        for (i = layoutWidth, space = 0; (i > 0) &&
                (((itemFlags[i] & 2) != 0) || (((space += itemCounts[i]) + itemCounts[i - 1]) <= dirtyMask)); --i) {
        }
        return i;
    }

    /**
     * Returns the exclusive end of a page that starts at index. The loop always consumes at least
     * one item and adds only visible counts; starting at 3 with dirtyMask 3 and counts of 1, it
     * returns 6.
     */
    private static int findPageEnd(int index) {
        int space = 0;
        do {
            if ((itemFlags[index] & 2) == 0) {
                space += itemCounts[index];
            }
            index++;
        } while (space < dirtyMask && index < cellCodes.length);
        return index;
    }

    /**
     * Needs sprites[fontIndex] loaded. Results are cast to byte, so each item must stay within
     * byte range.
     */
    private static void measureItems() {
        int len;
        byte[] fileData;
        for (int i = 0; i < cellCodes.length; ++i) {
            fileData = loadResource(cellCodes[i]);
            len = sprites[fontIndex].textLength(fileData);
            // With gridW bit 0x1000, lines wrapped at lastHighScore pixels are counted; otherwise
            // the count follows newline characters.
            if ((gridW & 0x1000) != 0) {
                itemCounts[i] =
                        (byte) sprites[fontIndex].wrapLineCount(fileData, 0, len - 1, lastHighScore, FrameSet.lineBuffer);
            } else {
                itemCounts[i] =
                        (byte) FrameSet.countLines(fileData, 0, len - 1, '\n', FrameSet.lineBuffer);
            }
        }
    }

    /**
     * Centres the item block and the optional title around y=104, half the 208-pixel height
     * drawBackdrop clears. It stores the block height in gridPhase, its top in gridOffset, and
     * positions in bottom and hintY.
     */
    private static void layoutItems(int spacing, int offsetY, int padding, int insets) {
        int total = 0;
        if (fallTimer == 1) {
            total = 1;
        } else {
            for (int i = 0; i < cellCodes.length; ++i) {
                if ((itemFlags[i] & 2) == 0) {
                    total += itemCounts[i];
                    // A dirtyMask of -1 means no cap; configureScreen clamps it only after layout
                    // has run.
                    if (dirtyMask != -1 && total >= dirtyMask) {
                        total = dirtyMask;
                        break;
                    }
                }
            }
        }

        int count;
        int lineH = sprites[0].lineHeight;

        // The title wraps at the box width minus both insets.
        bestScore = bonusPoints - (insets << 1);
        if (cursorTileY == -1 || centerItems) {
            count = 0;
        } else {
            byte[] fileData;
            fileData = loadResource(cursorTileY);
            count = sprites[0].wrapLineCount(fileData, 0, sprites[0].textLength(fileData) - 1,
                    bestScore, FrameSet.lineBuffer);
        }

        // Half the title height, rounded up; shift binds after the addition.
        int cursorPx = lineH * count + 1 >> 1;
        // With lineH 12, six item lines, no title, spacing 0, padding 0 and offsetY 12: totalPx =
        // 79, gridOffset = 104 - 39 + 12 = 77, bottom = 82 and hintY = 83.
        int totalPx = (total + count) * lineH - 1 + (spacing << 1) + padding
                + 8;
        gridPhase = totalPx;
        gridOffset = 104 - (totalPx >> 1) + offsetY;
        bottom = gridOffset + spacing + cursorPx + 4 + 1;
        if (hoverIndex == 19) {
            hintY = bottom + cursorPx + (padding >> 1) + 1;
        } else {
            hintY = bottom + cursorPx + padding + 1;
        }
        // A centred title sits in a band of coinCount+1 pixels just above the item block.
        if (cursorTileY != -1 && centerItems) {
            hitTop = gridOffset - coinCount - 1;
            bottom = hitTop + (coinCount + 1 >> 1) + 1;
        }
    }

    /**
     * drawDepth grows with each nested call, so a call made while another is already drawing
     * reaches one entry deeper in the state stack; below the bottom of the stack the screen is
     * cleared to black. redrawNeeded is restored so drawing lower states never changes the flag
     * the caller sees.
     */
    private static void drawBackdrop(boolean forceTop) {
        boolean oldRedraw = redrawNeeded;
        int index;
        if ((index = stackTop - drawDepth++) <= -1) {
            screen.setColor(0);
            screen.setClipRect(0, 0, 176, 208);
            screen.fillRect(0, 0, 176, 208);
        } else if (forceTop && (channelVolumes[index] == 10)) {
            render();
        } else {
            dispatchAction(channelVolumes[index], 1);
        }
        drawDepth--;
        redrawNeeded = oldRedraw;
    }

    /**
     * Sets the two values that configureScreen's case 5 reads before pushing state 17.
     */
    public static final void openSettings() {
        dragging = true;
        currentTrack2 = 4241;
        pushState(17);
    }

    /**
     * Returns whatever FrameSet.drawText returns, with fixed trailing arguments 0 and -1.
     */
    public static final int drawTextRun(Graphics g, byte[] text, FrameSet font, int start, int length, int x, int y, boolean alignTop) {
        return font.drawText(g, text, start, length, x, y, 0, -1);
    }

    /**
     * Nothing is drawn unless both sprites exist; activeScene uses the first offset pair and
     * dialogPanel the second.
     */
    public static final void drawSoftKeys(int offsetRight, int offsetBottom, int offsetLeft, int offsetTop, boolean drawSpacers) {
        if ((activeScene != null) && (dialogPanel != null)) {
            activeScene.drawAt(screen.getGraphics(), offsetRight, offsetBottom, drawSpacers);
            dialogPanel.drawAt(screen.getGraphics(), offsetLeft, offsetTop, drawSpacers);
        }
    }
}
