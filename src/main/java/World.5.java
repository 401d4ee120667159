/*
 * Runs the game's menus, result panel and splash screens as one canvas whose state lives entirely
 * in static fields. Each screen is a handler taking a phase: per the result screen's own note, 0
 * updates, 1 paints, 2 enters and 3 leaves; paint only ever asks for phase 1 through routeEvent.
 * Handlers share needsRedraw, paintLock, selectedIndex, stepIndex, stepTarget, softKeys and the
 * item arrays, so one screen's enter phase must set these before its update and paint phases read
 * them. Drawing helpers use screenGraphics, which paint sets just before routing and clears after,
 * so they may only run from a phase-1 call.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every handler and field is static, so all instances of this canvas share one screen state.
 */
final class World extends Canvas implements Runnable {
    private static FrameTable[] fonts;
    private static AnimatedSprite splashSprite;
    /**
     * Twenty-eight shared frame tables; the load screen keeps slot 0 filled only between its enter
     * and leave phases.
     */
    public static FrameTable[] tables = new FrameTable[28];
    private static FrameTable menuTableFirst;
    private static FrameTable menuTableSecond;
    private static FrameTable menuTableThird;
    private static AnimatedSprite bannerBackdrop;
    private static AnimatedSprite helpMenu;
    /**
     * Cleared when the result screen earns the second unlock notice.
     */
    static boolean allowHidden;
    /** Level result counters; index 13 caches the computed total (-1 = not computed yet). */
    static int[] stats = new int[14];
    static int eventCode;
    public static int currentLevel;
    private static int returnState;
    public static int difficulty;
    public static int screenMode;
    private static int transitionStep = 0;
    private static boolean settingsClosed;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int menuTop;
    private static int menuBottom;
    public static int gameCounter;
    private static FrameTable[] iconTables;
    private static int cursorX;
    private static int cursorY;
    public static int pendingFlags;
    static int viewX = 0;
    static int viewY = 0;
    static int zoomX = 128;
    static int zoomY = 128;
    static int offsetX = 0;
    static int offsetY = 0;
    static boolean scrolling = false;
    static int trackPosition;
    public static int soundLevel;
    private static int[] pathBuffer = null;
    public static int tickTotal;
    private static short[] tileIds;
    private static short[] tileXs;
    private static short[] tileYs;
    private static long[] timestamps;
    public static int activeCount = 0;
    private static short[] tileFlags;
    private static short[] tileFrames;
    /** Values shown row by row on the result panel. */
    static int[] resultValues;
    static boolean inputLocked;
    static boolean paintSuspended;
    static long frameTotal;
    static int unlockedFlags;
    /** Bit set of unlock messages still to be shown after a level (bits 1, 2, 4). */
    private static int unlockNotices = -1;
    static int currentPage = -1;
    static int tickCount;
    /**
     * Non-null only while paint is running a handler, so drawing code outside phase 1 would get
     * null here.
     */
    static Graphics screenGraphics;
    /**
     * Number of further update ticks that force a full repaint; the menu screen sets it to 2 on
     * entry.
     */
    private static int redrawFrames;
    private static int pendingIconId;
    private static int headerY;
    private static int titleX;
    private static int listTop;
    private static int titleParam;
    private static int panelY;
    private static int panelHeight;
    static boolean linkedItemsActive = false;
    private static boolean hasNextPage;
    private static int pageSize;
    private static int pageStart;
    private static int pageEnd;
    private static int pageCount;
    private static short[] lastResult;
    private static int confirmMode = -1;
    private static int selectedIndex;
    /**
     * Value 1 means the unlock list is showing the detail view of one entry instead of the list.
     */
    private static int pageType;
    private static int detailColor;
    private static int highlightIndex;
    /**
     * Per-entry flags for at most 20 menu entries: bit 8 stops the cursor animation on that entry
     * and bit 2 marks linked pairs.
     */
    private static byte[] itemFlags = new byte[20];
    private static byte[] itemHeights = new byte[20];
    private static short[] itemTextIds = new short[20];
    private static AnimatedSprite activeMenu;
    /**
     * Any non-zero value makes the result panel and banner sprites skip drawing; paint sets it
     * back to 0 before each frame.
     */
    private static int paintLock = 0;
    private static boolean needsRedraw;
    private static int softKeyState;
    /**
     * On the result screen this holds the final value of the row being counted; the title screen
     * reuses it as a stage number.
     */
    private static int stepTarget;
    /**
     * On the result screen: 0 to 7 is the row being counted, 8 means counting is done, 9 means an
     * unlock notice is on screen. The title screen reuses it as a frame counter.
     */
    private static int stepIndex;
    public static boolean cheatMode;
    /** Text ids of the left and right soft keys currently shown. */
    private static int[] softKeys = new int[2];
    public static int currentSoundIndex = -1;
    private static InputStream screenBackground;
    private static short[] pageBreaks;
    static byte[] recordData;
    static int comboDone;
    static int pressedKey;
    public static int activeSongId = -1;
    static int pendingIndex = -1;
    static int queuedSongId = -1;
    static int currentEntryIndex = -1;
    static final short[] layoutConstants = {312, 91, 13, 442};
    static final int[] modeOrder = {0, 2, 3};
    static short[] unlockTable;
    static short[] lockedTextIds;
    static short[] unlockedTextIds;
    static final byte[] levelCodes;
    /** Four values per level; index 3 marks whether the level is ranked. */
    static final short[] levelParams;

    @Override
    public final void paint(final Graphics graphics) {
        // Catching Throwable keeps an error inside a screen handler from escaping the paint call;
        // the trace is printed and the frame is lost.
        try {
            if (paintSuspended) {
                return;
            }
            screenGraphics = graphics;
            // Clearing the lock each frame means a lock set while painting lasts only for the rest
            // of that frame.
            paintLock = 0;
            routeEvent(currentPage, 1);
            screenGraphics = null;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Result screen. Phases: 0 = update, 1 = paint, 2 = enter, 3 = leave.
     */
    private static void stepMenuPhase(final int phase) {
        // The update phase has two stages: while stepIndex is 0 to 7 rows count up one at a time,
        // and after that the screen waits for keys to page through the unlock notices.
        if (phase == 0) {
            if (stepIndex <= 7) {
                needsRedraw = true;
                // Skipping jumps the current row to its final value and sets stepIndex to 8. Later
                // rows were never zeroed by advancePhase, so the panel then shows every row at its
                // full value.
                if (isKeyPressed(327712)) {
                    resultValues[stepIndex] = stepTarget;
                    stepIndex = 8;
                    return;
                }
                // A row that has reached its target advances to the next one. A row whose target
                // is 0 therefore advances on its first update.
                if (resultValues[stepIndex] == stepTarget) {
                    advancePhase();
                    return;
                }
                // count the current row up towards its final value
                resultValues[stepIndex] += 1000;
                if (resultValues[stepIndex] >= stepTarget) {
                    resultValues[stepIndex] = stepTarget;
                    return;
                }
            } else {
                // The soft keys are set again only when they differ, so returning from a pushed
                // state restores them without redrawing every tick.
                if (softKeys[0] != 8214 || softKeys[1] != 8211) {
                    setSoftKeys(8214, 8211);
                    needsRedraw = true;
                }
                if (isKeyPressed(327712)) {
                    // The first press after counting moves stepIndex from 8 to 9 and shows the
                    // lowest pending notice. Each later press clears that bit, lowest first, so
                    // the next notice shows.
                    if (stepIndex == 9) {
                        if ((unlockNotices & 0x1) != 0x0) {
                            unlockNotices &= 0xFFFFFFFE;
                        } else if ((unlockNotices & 0x2) != 0x0) {
                            unlockNotices &= 0xFFFFFFFD;
                        } else if ((unlockNotices & 0x4) != 0x0) {
                            unlockNotices &= 0xFFFFFFFB;
                        }
                    }
                    stepIndex = 9;
                    // Once every notice has been acknowledged, the game state is reset. The next
                    // level starts if it is 7 or lower; otherwise the previous state returns with
                    // the cursor on the first entry.
                    if (unlockNotices == 0) {
                        resetAll();
                        if (currentLevel + 1 <= 7) {
                            enterLevel(currentLevel + 1, true, false);
                            return;
                        }
                        selectedIndex = 0;
                        popState();
                    } else {
                        needsRedraw = true;
                    }
                } else if (isKeyPressed(131072)) {
                    // The value 8199 stays above 7, so counting does not restart when state 16
                    // pops back to this screen.
                    stepIndex = 8199;
                    pushState(16);
                }
            }
        } else {
            if (phase == 1) {
                // The whole frame is repainted only when a redraw is pending or cheatMode is on;
                // otherwise only the panel is drawn over the existing frame.
                if (needsRedraw || cheatMode) {
                    paintFrame(screenGraphics);
                }
                drawPanel();
                return;
            }
            if (phase == 2) {
                // The total must be computed before stats 8 to 13 are copied into resultValues
                // below.
                computeTotal();
                redrawSprites();
                clearInput();
                setSoftKeys(8214, 8211);
                unlockNotices = 0;
                // Each notice is raised only the first time: the cell flag checked here is set at
                // once and persisted by saveRecordStore further down.
                if (currentLevel == 0 && difficulty == 1 && !isCellFlagged(0, 2)) {
                    unlockNotices |= 0x1;
                    setCellFlag(0, 2);
                }
                if (currentLevel == 2 && (difficulty == 1 || difficulty == 2) && !isCellFlagged(0, 3)) {
                    unlockNotices |= 0x2;
                    allowHidden = false;
                    setCellFlag(0, 3);
                }
                if (currentLevel == 7) {
                    if (difficulty == 4) {
                        unlockFlag(8);
                    }
                    if (!isCellFlagged(0, 4)) {
                        unlockNotices |= 0x4;
                        setCellFlag(0, 4);
                    }
                }
                // Opens the next level on the current difficulty and records its rank, up to level
                // 8.
                if (currentLevel + 1 < 9) {
                    setCellFlag(currentLevel + 1, difficulty);
                    setLevelRank(currentLevel + 1, difficulty);
                }
                setLastLevel(difficulty);
                updateBestStats();
                saveRecordStore();
                // Row 3 is never filled and stays 0. Row 1 holds the time score, except on
                // difficulty 3, where row 2 holds the raw time stats[5] instead.
                resultValues = new int[8];
                resultValues[0] = stats[8];
                if (difficulty == 3) {
                    resultValues[2] = stats[5];
                } else {
                    resultValues[1] = stats[9];
                }
                resultValues[4] = stats[10];
                resultValues[5] = stats[11];
                resultValues[6] = stats[12];
                resultValues[7] = stats[13];
                // Starting from -1 lets advancePhase step to row 0, store its value as the target
                // and zero the shown value before counting begins.
                stepIndex = -1;
                advancePhase();
                return;
            }
            if (phase == 3) {
                resultValues = null;
            }
        }
    }

    /**
     * Clears the per-level counters, marks the cached total as stale, and gives stats[6] a budget
     * of 46800 minus the sum that sumCellInts returns, floored at 0. Slots 8 to 12 are left alone
     * because computeTotal overwrites them.
     */
    public static final void resetStats() {
        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 0;
        stats[4] = 0;
        stats[5] = 0;
        stats[7] = 0;
        stats[13] = -1;
        stats[6] = 46800 - sumCellInts(Math.min(7, currentLevel), difficulty);
        if (stats[6] < 0) {
            stats[6] = 0;
        }
    }

    /**
     * Computes the level score once and caches it in stats[13]; resetStats sets it back to -1. The
     * level's row in levelParams supplies base (0), weight (1) and bonus (2). For example, base
     * 1300, stats[5] 650 and weight 5 give remaining 650, then 5 * 650 / 13 = 250, plus the bonus.
     */
    public static final int computeTotal() {
        if (stats[13] == -1) {
            final short weight = levelParams[1 + currentLevel * 4];
            int remaining;
            if ((remaining = levelParams[0 + currentLevel * 4] - stats[5]) < 0) {
                remaining = 0;
            }
            // The multiplication happens before the integer division, so no precision is lost
            // until the final divide.
            stats[9] = weight * remaining / 13 + levelParams[2 + currentLevel * 4];
            if (difficulty == 3) {
                // Scales by 640/256, that is 2.5: 250 becomes 625. On this difficulty the time
                // score is the only one that counts.
                stats[9] = stats[9] * 640 >> 8;
                stats[8] = 0;
                stats[10] = 0;
                stats[11] = 0;
                stats[12] = 0;
            } else {
                stats[8] = weight * stats[0];
                stats[10] = weight * 100 * stats[2];
                stats[11] = weight * stats[1];
                stats[12] = weight * 4 * stats[4];
            }
            // An empty stats[6] budget cancels the time score.
            if (stats[6] <= 0) {
                stats[9] = 0;
            }
            stats[13] = stats[8] + stats[10] + stats[9] + stats[11] + stats[12];
            // Clamped so a negative sum never shows; the clamped 0 also stays cached, because -1
            // is the only marker for a stale total.
            if (stats[13] < 0) {
                stats[13] = 0;
            }
        }
        return stats[13];
    }

    /**
     * Moves to the next result row, saves its final value as the count target and zeroes what the
     * panel shows. Past row 7 it only increments stepIndex.
     */
    public static final void advancePhase() {
        stepIndex++;
        if (stepIndex <= 7) {
            stepTarget = resultValues[stepIndex];
            resultValues[stepIndex] = 0;
        }
    }

    public static final void drawPanel() {
        // While locked, nothing is drawn, not even the soft keys, and needsRedraw stays set for
        // the next frame.
        if (paintLock != 0) {
            return;
        }
        if (needsRedraw || cheatMode) {
            final FrameTable font = fonts[0];
            if (stepIndex == 9) {
                int firstId = -1;
                int secondId = -1;
                if ((unlockNotices & 0x1) != 0x0) {
                    firstId = 4118;
                    secondId = 4124;
                } else if ((unlockNotices & 0x2) != 0x0) {
                    firstId = 4116;
                    secondId = 4122;
                } else if ((unlockNotices & 0x4) != 0x0) {
                    firstId = 4117;
                    secondId = 4123;
                }
                // Both notice texts are wrapped at 224 pixels and counted in lines so the box can
                // fit them.
                final byte[] firstText = getChunk(firstId);
                final int firstLines = font.countLines(firstText, 0, font.textLength(firstText) - 1, 224, FrameTable.wrapBuffer) + 0;
                final byte[] secondText = getChunk(secondId);
                final int secondLines = font.countLines(secondText, 0, font.textLength(secondText) - 1, 224, FrameTable.wrapBuffer) + 0;
                // Lines are 14 pixels tall and the box adds 16 pixels of margin. With 2 and 3
                // lines the box is 86 high and starts at y 117.
                final int boxHeight = (firstLines + secondLines) * 14 + 4 + 12;
                final int boxY = 160 - (boxHeight >> 1);
                // Shifts the shared centre line by half the difference in text height. With 2 and
                // 3 lines that gives 160 + (28 - 42 >> 1) = 153.
                final int textY = 160 + (firstLines * 14 - secondLines * 14 >> 1);
                drawFramedRect(screenGraphics, 0, boxY, 240, boxHeight, 0, 11053311, true);
                font.setPalette(2);
                font.drawWrapped(screenGraphics, firstText, 120, textY + 0, 4129, 224, 0, -1);
                font.setPalette(0);
                font.drawWrapped(screenGraphics, secondText, 120, textY + 2, 4113, 224, 0, -1);
            } else {
                drawFramedRect(screenGraphics, 0, 112, 240, 114, 0, 11053311, true);
                drawMarker(0, 94, 240, 18, 0, 16766976);
                font.setPalette(2);
                font.drawText(screenGraphics, getChunk(4234), 120, 103, 3);
                final int[] labelIds = {4235, 4236, 4237, 4128, 4238, 4239, 4240, 4241};
                // Which of the eight rows show depends on difficulty. Row 3 never shows, and row
                // 7, the total, always shows.
                final boolean[] visibleRows = {difficulty != 3, difficulty != 3, difficulty == 3, false, difficulty != 3, difficulty != 3, difficulty == 1, true};
                // Starts at 1 to count the blank row placed before the total.
                int rowCount = 1;
                for (int i = 0; i < 8; i++) {
                    if (visibleRows[i]) {
                        rowCount++;
                    }
                }
                // Centres the rows in a seven-row area. Difficulty 1 shows six rows plus the gap,
                // so top is 120; difficulty 3 shows two rows plus the gap, so top is 148.
                final int top = 120 + ((7 - rowCount) * 14 >> 1);
                font.setPalette(0);
                int labelRow = 0;
                int skipped = 0;
                for (int j = 0; j < 8; j++) {
                    if (visibleRows[j]) {
                        if (j == 7) {
                            labelRow++;
                        } else if (j == 1) {
                            final int minutes;
                            final int seconds;
                            final int secondsInMinute;
                            // stats[5] is divided by 13 to give seconds. For example, 1300 gives
                            // 100 seconds, shown as minutes 1 and digits 4 and 0.
                            minutes = (seconds = stats[5] / 13) / 60;
                            secondsInMinute = seconds % 60;
                            FrameTable.setArgument(minutes, 0);
                            FrameTable.setArgument(secondsInMinute / 10, 1);
                            FrameTable.setArgument(secondsInMinute % 10, 2);
                        }
                        font.drawText(screenGraphics, getChunk(labelIds[j]), 24, top + labelRow * 14, 20);
                        labelRow++;
                    }
                }
                font.setPalette(0);
                final byte[] numberFormat = getChunk(8220);
                int valueRow = 0;
                // Values appear only for rows the count has reached, so rows fill in as stepIndex
                // advances.
                for (int k = 0; k < 8 && k <= stepIndex; k++) {
                    if (visibleRows[k]) {
                        if (k == 7) {
                            valueRow++;
                        }
                        if (k == 2 || k == 3) {
                            // Rows 2 and 3 hold time values, so they are divided by 13 and drawn
                            // with the number text instead of the plain number format.
                            font.drawNumberText(screenGraphics, getChunk(8221), resultValues[k] / 13, 216, top + valueRow * 14, 24);
                        } else {
                            FrameTable.setArgument(resultValues[k], 0);
                            font.drawText(screenGraphics, numberFormat, 216, top + valueRow * 14, 24);
                        }
                        valueRow++;
                    }
                }
            }
        }
        needsRedraw = false;
        // Soft keys appear only after counting ends, when stepIndex is above 7.
        if (stepIndex > 7) {
            drawSoftKeys();
        }
    }

    /**
     * Resets the selection to the first entry before switching to state 15.
     */
    private static void resetCursor() {
        selectedIndex = 0;
        switchState(15);
    }

    private static void updateScreen(final int phase) {
        if (phase == 0) {
            // Forces full repaints for the next few ticks after entering, then falls back to
            // animating only the cursor.
            if (redrawFrames > 0) {
                needsRedraw = true;
                redrawFrames--;
            }
            flushInput();
            handleKeyInput();
            if (isKeyPressed(131072)) {
                switchState(10);
                return;
            }
        } else {
            if (phase == 1) {
                if (!needsRedraw && !cheatMode) {
                    // Without a pending redraw, only the cursor animation is drawn, and not on
                    // entries with flag bit 8 or in the detail view.
                    if (hasNextPage && (itemFlags[selectedIndex] & 0x8) == 0x0 && pageType != 1) {
                        activeMenu.draw(true);
                    }
                } else {
                    redrawScreen();
                }
                paintItems();
                return;
            }
            if (phase == 2) {
                redrawFrames = 2;
                startConfirm(1);
                openMenuResources();
                stopPlayer(-1);
                return;
            }
            if (phase == 3) {
                clearInput();
                closeMenuResources();
                // Drops the three menu tables when leaving, so they must be set up again on the
                // next entry.
                pendingFlags |= 32;
                menuTableSecond = null;
                menuTableFirst = null;
                menuTableThird = null;
                return;
            }
            if (phase == 5) {
                // Runs the entry setup again but keeps the cursor on the same entry across
                // startConfirm.
                redrawFrames = 2;
                final int savedIndex = selectedIndex;
                startConfirm(1);
                selectedIndex = savedIndex;
            }
        }
    }

    private static void handleGameEvent(final int phase) {
        if (phase == 0) {
            // Saved before input is processed so a change made by this tick's keys can be
            // detected.
            final int previousCombo = comboDone;
            flushInput();
            handleKeyInput();
            if (bannerBackdrop != null) {
                bannerBackdrop.update();
            }
            if (helpMenu != null) {
                helpMenu.update();
            }
            // a newly set bit 8 or 16 unlocks every level on both difficulties
            if (comboDone != previousCombo && ((comboDone & 0x8) != 0x0 || (comboDone & 0x10) != 0x0)) {
                // Clears bit 4 of comboDone. The unlock runs only on the tick when comboDone
                // changes, so it does not repeat every frame.
                comboDone &= 0xFFFFFFFB;
                for (int i = 0; i < 9; i++) {
                    setCellFlag(i, 1);
                    setCellFlag(i, 2);
                    // Each level's rank byte is taken from its ranked marker in levelParams.
                    setCellByte(i, 1, levelParams[3 + i * 4]);
                    setCellByte(i, 2, levelParams[3 + i * 4]);
                }
                setCellFlag(0, 3);
                setCellFlag(0, 4);
                setLevelRank(8, 1);
                saveRecordStore();
                return;
            }
        } else if (phase == 1) {
            // The banner sprites animate only on frames without a full redraw, since processInput
            // reports whether one happened.
            final boolean animate = !processInput(false);
            // A sprite is drawn only if it has frames, its byte in recordData is 0 and no paint
            // lock is set.
            if (bannerBackdrop != null && bannerBackdrop.frameCount != 0 && recordData[0] == 0 && paintLock == 0) {
                bannerBackdrop.draw(animate);
            }
            if (helpMenu != null && helpMenu.frameCount != 0 && recordData[1] == 0 && paintLock == 0) {
                helpMenu.draw(animate);
            }
        } else if (phase == 2) {
            redrawSprites();
            clearInput();
            startConfirm(0);
        } else if (phase == 3) {
            stopPlayer(14);
            currentEntryIndex = -1;
            bannerBackdrop = null;
            helpMenu = null;
        }
    }

    public static final void handleKeyEvent(final int phase) {
        if (phase == 0) {
            // The key check runs before input is polled, so a pop skips this tick's menu input.
            if (isKeyPressed(131072)) {
                popState();
                return;
            }
            flushInput();
            handleKeyInput();
        } else if (phase == 1) {
            processInput(true);
        } else if (phase == 2) {
            startConfirm(3);
        } else if (phase == 3) {
            pendingFlags |= 32;
            // Settings are saved each time this screen is left, and settingsClosed records that it
            // has been closed.
            saveSettings();
            if (currentEntryIndex == 4) {
                stopPlayer(-1);
            }
            settingsClosed = true;
        }
    }

    public static final void checkLinkedItems() {
        // Linking applies only when the previous state is 15. Each entry whose result id is 0x1062
        // is flagged together with the entry before it. lastResult must fit the 20-slot itemFlags
        // array.
        if (findPreviousState(currentPage) == 15) {
            for (int i = 0; i < lastResult.length; i++) {
                if (lastResult[i] == 0x1062) {
                    itemFlags[i - 1] |= 2;
                    itemFlags[i] |= 2;
                }
            }
            linkedItemsActive = true;
            return;
        }
        linkedItemsActive = false;
    }

    private static void handleMenuAction(final int phase) {
        if (phase == 0) {
            flushInput();
            // Confirming picks the highlighted entry as the level. The menu is popped first, so
            // the level starts from the state beneath it.
            if (handleKeyInput()) {
                currentLevel = selectedIndex;
                popState();
                enterLevel(currentLevel, false, false);
            } else {
                if (isKeyPressed(131072)) {
                    popState();
                }
            }
        } else if (phase == 1) {
            processInput(false);
        } else if (phase == 2) {
            startConfirm(2);
        }
    }

    public static final void drawLevelInfo(final int level) {
        final int lineHeight = fonts[0].lineHeight;
        // Times are stored in units of 1/13 second and shown in seconds.
        final int bestTime = bestTimeFor(level, difficulty) / 13;
        final int totalTime = sumCellInts(7, difficulty) / 13;
        final int bestScore = bestScoreFor(level, difficulty);
        final int totalScore = totalScoreFor(difficulty);
        // Unranked levels get rank -1, which hides both the rank label and the rank value.
        final int rank = levelParams[3 + level * 4] == 0 ? -1 : rankFor(level, difficulty);
        final FrameTable font = fonts[0];
        font.setPalette(0);
        font.drawText(screenGraphics, getChunk(4135 + level), 120, 104 + 0 * lineHeight, 17);
        final int[] labelIds = {4128, 4129, 4130, 4131, 4132};
        for (int i = 0; i < labelIds.length; i++) {
            // the last label (rank) only appears for ranked levels
            if (rank >= 0 || i != labelIds.length - 1) {
                font.drawText(screenGraphics, getChunk(labelIds[i]), 24, 146 + i * 14, 20);
            }
        }
        font.setPalette(2);
        // A value of 0 or less is shown with the placeholder text 8223 instead of a number.
        if (bestTime > 0) {
            font.drawNumberText(screenGraphics, getChunk(8221), bestTime, 221, 146, 24);
        } else {
            font.drawText(screenGraphics, getChunk(8223), 221, 146, 24);
        }
        if (totalTime > 0) {
            font.drawNumberText(screenGraphics, getChunk(8221), totalTime, 221, 160, 24);
        } else {
            font.drawText(screenGraphics, getChunk(8223), 221, 160, 24);
        }
        if (bestScore > 0) {
            FrameTable.setArgument(bestScore, 0);
            font.drawText(screenGraphics, getChunk(8220), 221, 174, 24);
        } else {
            font.drawText(screenGraphics, getChunk(8223), 221, 174, 24);
        }
        if (totalScore > 0) {
            FrameTable.setArgument(totalScore, 0);
            font.drawText(screenGraphics, getChunk(8220), 221, 188, 24);
        } else {
            font.drawText(screenGraphics, getChunk(8223), 221, 188, 24);
        }
        if (rank >= 0) {
            // Rank 0 uses one text; any other rank uses the other.
            final int rankTextId = rank == 0 ? 4134 : 4133;
            font.drawText(screenGraphics, getChunk(rankTextId), 221, 202, 24);
        }
    }

    private static void handleUnlockList(final int phase) {
        if (phase == 0) {
            flushInput();
            if (handleKeyInput()) {
                if (pageType != 1) {
                    // open the detail view of the selected entry
                    pageType = 1;
                    titleX = 120;
                    listTop += 0;
                    titleParam = 17;
                    highlightIndex = -1;
                    for (int i = 0; i < lastResult.length; i++) {
                        itemFlags[i] |= 8;
                    }
                    setSoftKeys(8212, -1);
                    needsRedraw = true;
                    return;
                }
            } else if (isKeyPressed(131072)) {
                // Back first leaves the detail view; only a second press, from the list, pops the
                // state.
                if (pageType == 1) {
                    // back from the detail view to the list
                    pageType = 0;
                    titleX = 17;
                    listTop -= 0;
                    titleParam = 4116;
                    highlightIndex = -1;
                    for (int i = 0; i < lastResult.length; i++) {
                        itemFlags[i] &= ~8;
                    }
                    setSoftKeys(8212, 8211);
                    needsRedraw = true;
                    return;
                }
                popState();
                return;
            }
        } else {
            if (phase == 1) {
                processInput(false);
                return;
            }
            if (phase == 2) {
                startConfirm(6);
            }
        }
    }

    public static final void drawUnlockList() {
        // Bits 0 to 8 of the mask mark which of the nine entries are unlocked; the loop counts the
        // set bits for the footer.
        final int unlocked = unlockedMask();
        int unlockedCount = 0;
        for (int i = 0; i < 9; i++) {
            if ((unlocked & 1 << i) != 0) {
                unlockedCount++;
            }
        }
        final FrameTable font = fonts[0];
        final int lineHeight = font.lineHeight;
        if (pageType == 1) {
            // The detail view uses the selected entry's bit to choose between the unlocked and
            // locked status and description texts, centred in the panel.
            final boolean isUnlocked = (unlocked & 1 << selectedIndex) != 0;
            font.setPalette(isUnlocked ? 0 : 2);
            font.drawText(screenGraphics, getChunk(isUnlocked ? 8207 : 8210), 120, listTop + lineHeight + 0, 17);
            font.setPalette(detailColor);
            font.drawWrapped(screenGraphics, getChunk(isUnlocked ? (int) unlockedTextIds[selectedIndex] : (int) lockedTextIds[selectedIndex]), 120, panelY + (panelHeight >> 1) + 0, 4099, 192, 0, -1);
            showSoftKeys(1, -1);
            return;
        }
        font.setPalette(0);
        font.drawText(screenGraphics, getChunk(4127), 223, headerY, 10);
        final int first = pageStartIndex();
        final int last = pageEndFor(first);
        int rowY = listTop;
        for (int i = first; i < last; i++) {
            // entries taller than one line are centred vertically
            final int offset = itemHeights[i] > 1 ? itemHeights[i] * lineHeight - 2 >> 1 : 0;
            final int anchor = 8 | (itemHeights[i] > 1 ? 2 : 16);
            final boolean isUnlocked = (unlocked & 1 << i) != 0;
            font.setPalette(isUnlocked ? 0 : 2);
            font.drawText(screenGraphics, getChunk(isUnlocked ? 8207 : 8210), 223, rowY + offset, anchor);
            rowY += itemHeights[i] * lineHeight;
        }
        font.setPalette(0);
        // The footer shows the unlocked count out of a fixed total of 9.
        FrameTable.setArgument(unlockedCount, 0);
        FrameTable.setArgument(9, 1);
        font.drawText(screenGraphics, getChunk(8222), 120, panelY + panelHeight + 4, 17);
    }

    public static final void openConfirm(final int iconId) {
        // handleConfirm's enter phase later passes this id to startConfirm.
        pendingIconId = iconId;
        pushState(21);
    }

    private static void handleConfirm(final int phase) {
        if (phase == 0) {
            flushInput();
            handleKeyInput();
            // Back closes the dialog only while a right soft key is shown.
            if (softKeys[1] != -1 && isKeyPressed(131072)) {
                popState();
            }
        } else if (phase == 1) {
            processInput(true);
        } else if (phase == 2) {
            startConfirm(pendingIconId);
        }
    }

    private static void handleLoadScreen(final int phase) {
        if (phase == 0) {
            // After more than 39 ticks the pause sequence is set up and state 9 takes over.
            if (tickCount > 39) {
                setupPauseSequence();
                switchState(9);
            }
        } else if (phase == 1) {
            try {
                if (needsRedraw) {
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    tables[0].drawFrame(screenGraphics, 0, 0, 120, 160, 0, 0, 0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A paint error restarts the tick wait.
                tickCount = 0;
            }
        } else if (phase == 2) {
            PuzzleScreen.enterPuzzle();
            try {
                // If loading throws, closeResource is skipped and tables[0] may stay unset.
                loadResource("/3");
                tables[0] = loadLayer(0, true, false, 0);
                closeResource();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        } else if (phase == 3) {
            tables[0] = null;
        }
    }

    private static void handleTitleScreen(final int phase) {
        if (phase == 0) {
            splashSprite.update();
            // Stages: 0 waits for the first paint, 1 pushes state 9, 2 runs once that state
            // returns, and 3 counts down before switching to state 4.
            if (stepTarget == 1) {
                stepTarget = 2;
                setupSequence();
                pushState(9);
            } else if (stepTarget == 2) {
                // Gives the splash 26 frames counted from its first paint. Painted at frame 100
                // and resumed at frame 110, it leaves 16 ticks; more than 26 elapsed frames make
                // the count negative, so it ends at once.
                stepIndex = 26 - (int) (frameTotal - stepIndex);
                stepTarget = 3;
            } else if (stepTarget == 3) {
                // The post-decrement lets the check pass once more at 0, so the count ends one
                // tick after reaching 0.
                if ((stepIndex--) < 0) {
                    stepIndex = 8197;
                    switchState(4);
                }
            }
        } else if (phase == 1) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.fillRect(0, 0, 240, 320);
            splashSprite.draw(false);
            if (stepTarget == 0) {
                // Records the frame of the first paint so that stage 2 can measure elapsed frames.
                stepIndex = (int) frameTotal;
                stepTarget = 1;
            }
        } else if (phase == 2) {
            stepTarget = 0;
            try {
                loadResource("/3");
                splashSprite = new AnimatedSprite();
                splashSprite.animData = loadLayer(1, true, false, 0);
                closeResource();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            splashSprite.setAnimation(0);
            splashSprite.setPosition(120, 160);
        } else if (phase == 3) {
            splashSprite = null;
        }
    }

    private static void handleInfoScreen(final int phase) {
        if (phase == 0) {
            // Switches to state 0 after more than 104 ticks. The text is painted only when a
            // redraw is pending, then the flag is cleared.
            if (tickCount > 104) {
                switchState(0);
            }
        } else if (phase == 1) {
            if (needsRedraw) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.fillRect(0, 0, 240, 320);
                fonts[0].setPalette(0);
                fonts[0].drawWrapped(screenGraphics, getChunk(4243), 120, 160, 4099, 220, 0, -1);
                needsRedraw = false;
            }
        }
    }

    private static void flushInput() {
        // The menu animation advances before keys are polled, so its frame stays in step with the
        // input.
        if (activeMenu != null) {
            activeMenu.update();
        }
        pollKeys();
    }

    /**
     * Paints the menu: the whole screen when a redraw is pending, else only the
     * cursor animation. Returns whether a full redraw happened.
     */
    private static boolean processInput(final boolean withHistory) {
        // Captured before drawing, so the caller can tell whether this frame was fully repainted.
        final boolean redrawn = needsRedraw || cheatMode;
        if (!needsRedraw && !cheatMode) {
            if (hasNextPage && (itemFlags[selectedIndex] & 0x8) == 0x0 && pageType != 1) {
                activeMenu.draw(true);
            }
        } else if (withHistory) {
            // With history, the stacked screens are repainted; otherwise only the current frame
            // is.
            drawHistory(true);
        } else {
            paintFrame(screenGraphics);
        }
        paintItems();
        return redrawn;
    }
}
