/*
 * Runs the menus, level flow and paged on-screen messages of a Canvas-based game, and every method
 * here shares one set of static fields. Menu key handling reads the current item id at
 * currentItems[cursorIndex] and turns it into calls such as pushState, popState, setPendingParam
 * or a level start. The per-frame update takes event 0 to run game logic and event 1 to draw.
 * Messages are paged: startScreen resets the paging fields, loadNextPage fetches and wraps one
 * chunk, and drawMessage and advanceScroll use up pages until saveBuffer becomes null.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class World extends Canvas implements Runnable {
    static GloftPOPC midlet;
    static World instance;
    private static FrameTable[] sprites;
    private static FrameTable layerB;
    private static FrameTable activeLayer;
    private static AnimatedSprite softKeyALayer;
    private static AnimatedSprite softKeyBLayer;
    public static Guard player2;
    public static int actorCount;
    /**
     * Only slots 5 and 6 are used here: update adds one to slot 5 on each logic frame without
     * active scripts, and while slot 6 is above zero it drops by one on every even value of slot
     * 5.
     */
    static int[] counters = new int[14];
    static int frameCounter;
    public static int currentLevel;
    private static int levelKind;
    public static int difficulty2;
    public static int score;
    private static int lastKey2 = 0;
    private static Graphics backBuffer;
    private static int lastSelection;
    private static int screenDirty;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    public static int cursorX2;
    private static int hintState;
    public static int flags;
    private static AnimatedSprite layerC;
    static int scaleFactor = 128;
    static int scaleOffset = 0;
    static boolean isPaused = false;
    static int[] camera;
    static int focusIndex;
    private static int[][] boardLayout = (int[][]) null;
    private static int busyFlag;
    static int[][] collisionMap;
    private static int cameraFlags;
    private static int anchorX;
    private static int anchorY;
    public static int cameraX;
    public static int cameraY;
    private static int cursorPos;
    private static int[] tileFlags;
    private static int byteStride;
    private static int mapRowBlocks;
    private static short[] mapTiles;
    private static byte[] actorGrid;
    public static int counter = 0;
    public static int bonus = 0;
    private static short[] animFrames;
    static int[] actionKinds = { 0, 3, 4 };
    static byte modeIndex = 0;
    static boolean hasKeyState;
    static boolean fireHeld;
    static int frameCount;
    static int delay;
    public static boolean paused2 = false;
    private static int optionMask = -1;
    private static byte[] scriptBytes;
    public static int lastKey = -1;
    /**
     * Holds the screen ids of the state history; lastSelected indexes the newest one, and
     * drawHistory walks down from there.
     */
    private static int[] lineIds = new int[8];
    private static int[] angleScratch = new int[8];
    private static int lastSelected = -1;
    static int currentScreen = -1;
    static int screenTimer;
    static Graphics screenGraphics;
    private static int iconId;
    private static int iconY;
    private static int iconH;
    private static int autoSaveTimer;
    private static int buttonReleased;
    private static int hudTimer;
    private static int cursorY;
    private static int cursorWidth;
    private static int cursorHeight;
    static boolean hasHighlights = false;
    private static boolean hasNextPage;
    private static boolean showMarker;
    private static int boxX;
    private static int boxY;
    private static int animState;
    private static int lastInput;
    private static short[] currentItems;
    private static int lastSelection2 = -1;
    private static int cursorIndex;
    private static int layoutMode;
    private static int visibleCount;
    private static int normalColor;
    private static int textColor;
    private static int highlightColor;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int hoverIndex;
    /**
     * Per-item bits for the current menu: bit 2 leaves an item out of line totals, bit 8 is
     * counted by countSelected, and any of the low 3 bits blocks activation. Its fixed size of 20
     * limits menus to 20 items.
     */
    private static byte[] itemFlags = new byte[20];
    /**
     * Number of text lines each menu item takes, filled by computeWidths and summed by the layout
     * and window helpers.
     */
    private static byte[] itemSpans = new byte[20];
    private static short[] frequencyTable = new short[20];
    /**
     * Nesting depth for drawHistory; each nested call reaches one entry further down lineIds, and
     * drawMessage draws the message text only at depth 0.
     */
    private static int drawLock = 0;
    private static boolean needsRedraw;
    static boolean muted = false;
    public static boolean exitRequested = false;
    private static boolean started;
    private static byte[] saveBuffer;
    private static int chunkSize;
    private static int chunkTotal;
    private static int spawnX;
    private static int spawnY;
    private static int cursorBlink;
    private static int pageCount;
    private static int lastIndex;
    private static int loadTotal;
    private static int bitmask1;
    private static int bitmask2;
    public static boolean cheatMode;
    private static int scrollOffset;
    private static int dialogId;
    private static boolean inputLocked = false;
    public static boolean firstLoad = false;
    public static Guard activeScene;
    public static boolean soundOn;
    public static boolean isRunning;
    private static boolean hasHint = false;
    private static int gameMode = 10;
    private static InputStream resourceStream;
    private static short[] blockStarts;
    private static byte[] buffer = new byte[256];
    static byte[] recordData;
    static int comboDone;
    static boolean gameOver;
    static int pendingScreen = -1;
    static int currentEntryIndex = -1;
    /**
     * Each row lists the chunk ids shown one after another for a message. chunkTotal picks the row
     * and chunkSize steps through it in loadNextPage.
     */
    public static final short[][] pageTable = { { 12288 }, { 12290 }, { 12291 }, { 12297 }, { 12298 }, { 12292 }, { 8235 }, { 12295 }, { 12296 }, { 12293 }, { 12294 }, { 12299 }, { 12300 }, { 0 }, { 1 }, { 2 }, { 12306 }, { 12303 }, { 16397 }, { 12305 }, { 16398 }, { 3 } };
    static final int[] blockOffsets = { 0, 2, 3 };
    static final short[] mainMenuItems;
    static short[] stateTitles;
    static short[] cachedBounds;
    static short[] optionItems;
    static short[] tutorialItems;
    static short[] loadingItems;
    static short[] resetItems;

    /**
     * Returns true only when an item's action actually ran. With neither the 327712 key mask nor a
     * running countdown, only the 4112/8256 keys act, and they reach only the -1 to -3 items.
     */
    private static boolean handleKeyInput() {
        updateKeyCombo();
        if (!isKeyPressed(327712) && hoverIndex == -1) {
            if (isKeyPressed(4112) || isKeyPressed(8256)) {
                switch (currentItems[cursorIndex]) {
                case -3:
                    needsRedraw = true;
                    toggleMirrorY();
                    break;
                case -2:
                    needsRedraw = true;
                    toggleMirrorX();
                    break;
                case -1:
                    needsRedraw = true;
                    toggleGameOver();
                    break;
                default:
                    break;
                }
            }
            return false;
        }
        // Activation needs the item's low 3 flag bits clear. Screen 3 accepts only item 4194, and
        // screen 6 refuses every item while layoutMode is 1.
        if ((itemFlags[cursorIndex] & 7) == 0 && (lastSelection2 != 3 || currentItems[cursorIndex] == 4194) && (lastSelection2 != 6 || layoutMode != 1)) {
            // the selection is only acted on after a short countdown
            if (hoverIndex == -1) {
                hoverIndex = 5;
                return false;
            }
            // Trace: the first call sets hoverIndex to 5, calls two to five lower it to 4, 3, 2
            // and 1, and the sixth call lowers it to 0 and falls through to the action.
            if (--hoverIndex > 0) {
                return false;
            }
            // currentItems is aimed at resetItems and then written, so the resetItems array itself
            // keeps the new ids. The longer countdown of 20 runs before that page can act.
            if (lastSelection2 == 4 && bitmask2 == 4195 && currentItems[cursorIndex] == 8207) {
                hasNextPage = false;
                currentItems = resetItems;
                currentItems[0] = 4245;
                for (int i = 1; i < currentItems.length; i++) {
                    currentItems[i] = 8224;
                }
                hoverIndex = 20;
                textColor = 2;
                normalColor = 2;
                needsRedraw = true;
                return false;
            }
            switch (currentItems[cursorIndex]) {
            case -3:
                needsRedraw = true;
                toggleMirrorY();
                break;
            case -2:
                needsRedraw = true;
                toggleMirrorX();
                break;
            case -1:
                needsRedraw = true;
                toggleGameOver();
                break;
            case 4096:
            case 8198:
                bitmask2 = 8199;
                pushState(16);
                break;
            case 4097:
                setPendingParam(8);
                break;
            case 4098:
            {
                // The stored rank is clamped to 0..7. A negative rank is first written back as 0
                // so later reads find a valid value.
                difficulty2 = getLastLevel();
                int level;
                if ((level = getLevelRank(difficulty2)) < 0) {
                    level = 0;
                    setLevelRank(0, difficulty2);
                }
                else if (level > 7) {
                    level = 7;
                }
                enterLevel(level, true, false);
                break;
            }
            case 4099:
                setPendingParam(8);
                break;
            case 4100:
                currentItems = tutorialItems;
                pushState(24);
                break;
            case 4101:
                setPendingParam(7);
                break;
            case 4102:
                restartGame();
                break;
            case 4103:
                bitmask2 = 8196;
                pushState(16);
                stopPlayer(-1);
                break;
            case 4106:
                pushState(7);
                break;
            case 4107:
                pushState(8);
                break;
            case 4111:
            case 4112:
            case 4113:
            case 4114:
            {
                // Difficulty comes from the item's position, so cursorIndex 2 gives difficulty 3.
                // A previous screen titled 4099 goes to state 18. An existing rank for
                // difficulties 1 to 3 asks for confirmation through state 16, and difficulty 4
                // reinitialises level 4 and saves before the restart.
                int hasItem = stateTitles[angleScratch[lastSelected]] == 4099 ? 1 : 0;
                difficulty2 = cursorIndex + 1;
                if (hasItem != 0) {
                    pushState(18);
                    break;
                }
                if (difficulty2 != 4 && getLevelRank(difficulty2) != -1) {
                    bitmask2 = 8200;
                    pushState(16);
                    break;
                }
                if (difficulty2 == 4) {
                    initLevel(4);
                    saveRecordStore();
                }
                restartGame2();
                break;
            }
            case 4126:
                pushState(19);
                break;
            case 4168:
                iconId = 4168;
                currentItems = optionItems;
                pushState(17);
                break;
            case 4169:
                iconId = 4169;
                currentItems = cachedBounds;
                pushState(17);
                break;
            case 4194:
                bitmask2 = 4195;
                pushState(16);
                break;
            case 8193:
                setState2(10);
                break;
            // Unless difficulty is 4 or modeIndex is 1, this case falls through into 8194.
            case 8216:
                if (difficulty2 == 4) {
                    popState();
                    restartGame2();
                    break;
                }
                if (modeIndex == 1) {
                    popToState(10);
                    resetGame();
                    break;
                }
                // falls through
            case 8194:
                if (modeIndex <= 1) {
                    bitmask2 = 8195;
                    pushState(16);
                }
                else {
                    setPendingParam(9);
                }
                break;
            case 8217:
                bitmask2 = 8195;
                pushState(16);
                break;
            case 8218:
                popToState(10);
                resetGame();
                break;
            default:
                break;
            }
            return true;
        }
        return false;
    }

    /**
     * Walks back from cursorIndex, adding the spans of items without flag 2, and stops when the
     * previous item's span would push the sum past visibleCount. Example with spans of 1 and
     * visibleCount 3 from index 5: widths 1 and 2 allow steps to 4 and then 3, and at 3 the sum
     * 3+1 exceeds 3, so it returns 3.
     */
    private static int findWordStart() {
        int index = cursorIndex;
        int width = 0;
        while (index > 0) {
            if ((itemFlags[index] & 0x2) == 0 && (width += itemSpans[index]) + itemSpans[index - 1] > visibleCount) {
                break;
            }
            --index;
        }
        return index;
    }

    /**
     * Returns the exclusive end of a window that starts at index, stopping once the unflagged
     * spans reach visibleCount or the list ends. It always moves at least one step; from 3 with
     * spans of 1 and visibleCount 3 it returns 6.
     */
    private static int findWordEnd(int index) {
        int sum = 0;
        do {
            if ((itemFlags[index] & 0x2) == 0) {
                sum += itemSpans[index];
            }
            ++index;
        } while (sum < visibleCount && index < currentItems.length);
        return index;
    }

    /**
     * When hudTimer bit 0x1000 is set, each item's line count comes from wrapping to width
     * buttonReleased; otherwise it counts newline positions. The byte cast wraps any count above
     * 127.
     */
    private static void computeWidths() {
		for (int i = 0; i < currentItems.length; ++i) {
			byte[] bytes = getChunk(currentItems[i]);
			int len = sprites[lastInput].stringLength(bytes);
			if ((hudTimer & 0x1000) != 0) {
				itemSpans[i] = (byte) sprites[lastInput].wrapLines(bytes, 0, len - 1, buttonReleased, FrameTable.lineOffsets);
			} else {
				itemSpans[i] = (byte) FrameTable.findCharPositions(bytes, 0, len - 1, '\n', FrameTable.lineOffsets);
			}
		}
    }

    /**
     * Example: with 3 item lines, no title, lineH 10, padLeft 4 and gap 0, the height is
     * 30-2+8+0+16=52 and cursorY is 160-26+baseX, so the box is centred on row 160 and baseX
     * shifts it vertically.
     */
    private static void layoutText(int padLeft, int baseX, int gap, int margin) {
		int total = 0;
		// layoutMode 1 always reserves exactly one line; otherwise unflagged spans are summed and
		// capped at visibleCount, and -1 means no cap.
		if (layoutMode == 1) {
			total = 1;
		} else {
			for (int i = 0; i < currentItems.length; i++) {
				if ((itemFlags[i] & 2) == 0) {
					total += itemSpans[i];
					if (visibleCount != -1 && total >= visibleCount) {
						total = visibleCount;
						break;
					}
				}
			}
		}
		int lineH = sprites[0].lineHeight;
		// The title chunk is wrapped to the box width minus a margin on each side, and its line
		// count adds to the box height.
		iconH = cursorWidth - (margin << 1);
		int textLines = 0;
		if (iconId != -1 && !showMarker) {
			byte[] bytes = getChunk(iconId);
			textLines = sprites[0].wrapLines(bytes, 0, sprites[0].stringLength(bytes) - 1, iconH, FrameTable.lineOffsets);
		}
		// Parsed as (lineH*textLines+1)>>1, which is half the title height rounded up and is used
		// to centre the title line.
		int halfLines = lineH * textLines + 1 >> 1;
		cursorHeight = (total + textLines) * lineH - 2 + (padLeft << 1) + gap + 16;
		cursorY = 160 - (cursorHeight >> 1) + baseX;
		iconY = cursorY + padLeft + halfLines + 8 + 1;
		autoSaveTimer = iconY + halfLines + gap + 1;
		// With showMarker the title sits in its own strip above the box, animState+1 pixels tall,
		// instead of inside it.
		if (iconId != -1 && showMarker) {
			boxY = cursorY - animState - 1;
			iconY = boxY + (animState + 1 >> 1) + 1;
		}
    }

    /**
     * Redraws the screen beneath the current one. It clears to black when the history runs out,
     * draws a plain frame for id 10 when allowed, and otherwise asks that screen to draw itself
     * through dispatchEvent. needsRedraw is saved and restored so this background pass leaves it
     * unchanged.
     */
    private static void drawHistory(boolean allowFrame) {
		boolean savedRedraw = needsRedraw;
		int index;
		if ((index = lastSelected - drawLock++) <= -1) {
			screenGraphics.setColor(0);
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.fillRect(0, 0, 240, 320);
		} else if (allowFrame && lineIds[index] == 10) {
			renderFrame();
		} else {
			dispatchEvent(lineIds[index], 1);
		}
		--drawLock;
		needsRedraw = savedRedraw;
    }

    /**
     * Sets both FrameTable cache fields to -1, then opens state 17 with dialog 4242 and cheatMode
     * set.
     */
    public static final void restartGame() {
		cheatMode = true;
		FrameTable.cachedTextWidth = -1;
		FrameTable.cachedTextMode = -1;
		dialogId = 4242;
		pushState(17);
    }

    /**
     * The last parameter is ignored, and 0 and -1 are always passed as the span arguments; the
     * value returned is whatever drawTextSpan returns.
     */
    public static final int drawText(Graphics graphics, byte[] bs, FrameTable font, int x, int y, int style, int flags2, boolean ignored) {
        int width;
        return width = font.drawTextSpan(graphics, bs, x, y, style, flags2, 0, -1);
    }

    /**
     * Places the two frames half the text width plus 10 to each side of x, so text 60 wide gets
     * them at x-40 and x+40. Both frames come from markLeft, and a negative id skips that side.
     */
    public static final int drawTextWithMarks(Graphics graphics, byte[] bs, FrameTable font, int x, int y, int style, int flags2, boolean ignored, FrameTable markLeft, int markLeftId, int markRightId) {
        int textWidth;
        int halfGap = ((textWidth = font.measureString(bs)) >> 1) + 10;
        int markY = y;
        int width = drawText(graphics, bs, font, x, y, style, flags2, ignored);
        // Style bit 2 moves the frames up by half the font height.
        if ((style & 0x2) != 0) {
            markY -= font.getFontHeight() >> 1;
        }
        if (markLeftId >= 0) {
            markLeft.drawFrame(markLeftId, 0, x - halfGap, markY, 0);
        }
        if (markRightId >= 0) {
            markLeft.drawFrame(markRightId, 0, x + halfGap, markY, 0);
        }
        return width;
    }

    public static final int countSelected() {
		int count = 0;
		for (int i = 0; i < currentItems.length; i++) {
			if ((itemFlags[i] & 8) != 0) {
				count++;
			}
		}
		return count;
    }

    /**
     * Action 0 works only when GameCanvas is not running: it either flags exit, or pops the state
     * and sets muted if the current screen id is 13. Action 2 drops the layers, collects garbage
     * and restarts GameCanvas, then stores flag 0 in recordData and saves it.
     */
    private static void handleSoftKeyA(int action) {
        switch (action) {
            case 0: {
                if (GameCanvas.isNotRunning()) {
                    if (GameCanvas.isExitRequested()) {
                        exitRequested = true;
                        return;
                    }
                    if (lastSelected != -1 && lineIds[lastSelected] == 13) {
                        muted = true;
                    }
                    popState();
                    return;
                }
                break;
            }
            case 1: {
                return;
            }
            case 2: {
                stopPlayer(-1);
                currentEntryIndex = -1;
                activeLayer = null;
                layerB = null;
                System.gc();
                if (gameOver) {
                    // Sample 14 is read while the "/16" resource is open. Any failure is
                    // swallowed, so the restart still goes ahead without the music player.
                    try {
                        MusicPlayer loader = new MusicPlayer();
                        loadResource("/16");
                        loader.setData(loadSampleBytes(14));
                        closeResource();
                        GameCanvas.setMusicPlayer(loader);
                    }
                    catch (Throwable t) {}
                }
                GameCanvas.loadingText = new String(getChunk(4108));
                GameCanvas.restartGame(midlet, instance);
                recordData[0] = 1;
                saveRecordStore();
                softKeyALayer = null;
                break;
            }
            case 3: {
                return;
            }
        }
    }

    /**
     * Works like handleSoftKeyA but without muting or music loading; action 2 starts GameCanvas
     * and marks slot 1 of recordData instead.
     */
    private static void handleSoftKeyB(int action) {
        switch (action) {
            case 0: {
                if (GameCanvas.isNotRunning()) {
                    if (GameCanvas.isExitRequested()) {
                        exitRequested = true;
                        return;
                    }
                    popState();
                    return;
                }
                break;
            }
            case 1: {
                return;
            }
            case 2: {
                stopPlayer(-1);
                currentEntryIndex = -1;
                activeLayer = null;
                layerB = null;
                System.gc();
                GameCanvas.loadingText = new String(getChunk(4108));
                GameCanvas.startGame((MIDlet) midlet, (Runnable) instance);
                recordData[1] = 1;
                saveRecordStore();
                softKeyBLayer = null;
                break;
            }
            case 3: {
                return;
            }
        }
    }

    public static final void showMainMenu() {
        pushState(14);
    }

    /**
     * fromStart chooses between applying and resetting the level stats, or clearing text, scripts
     * and camera and loading sounds 32. Both paths then clear the scene, camera, sprites and state
     * and show timed message 130.
     */
    private static void endGame(boolean fromStart) {
        if (!fromStart) {
            applyLevelStats();
            resetStats();
        }
        else {
            clearText();
            stopAllScripts();
            resetCamera();
            loadSounds(32);
        }
        soundOn = false;
        Guard.leadGuard = null;
        activeScene = null;
        gameMode = 10;
        busyFlag = 0;
        collisionMap = (int[][]) null;
        hintState = 0;
        hasHint = false;
        isPaused = false;
        resetCameraToAnchor();
        releaseSprites();
        resetState2();
        showTimedMessage(130);
    }

    /**
     * The script slot is optionMask when it is set, and otherwise the player's slot 1.
     */
    private static void loadSettings2() {
		int i = 0;
		int slot;
		if (optionMask != -1) {
			slot = optionMask;
		}
		else {
			slot = player2.readSlot(1);
		}
		int index;
		if ((index = isLevelUnlocked(slot)) != -1) {
			activateScript(index, false);
		}
		short moveX = player2.readSlot(2);
		short moveY = player2.readSlot(3);
		// When slots 2 and 3 both hold a position, the camera anchors there and returns early,
		// which also skips the focus and camera update below.
		if (moveX != -1 && moveY != -1) {
			setCameraAnchor(moveX, moveY);
			return;
		}
		setCameraAnchor(player2.x, player2.y);
		updateFocusRegion();
		// updateCamera runs once with cameraFlags 65569, and the flags are restored afterwards so
		// later frames keep their normal camera behaviour.
		int savedFlags = cameraFlags;
		cameraFlags = 65569;
		updateCamera();
		cameraFlags = savedFlags;
    }

    private static void refreshView() {
		updateActorsAndFlags();
    }

    /**
     * Event 0 runs one logic frame, event 1 draws one, event 5 resets the cursor and event 2 stops
     * drawing until the next logic frame.
     */
    private static void update(int event) {
		if (event == 0) {
			started = true;
			boolean hasScripts = hasActiveScripts();
			int wasLevel1;
			if ((wasLevel1 = (difficulty2 == 1 ? 1 : 0)) != 0 && ((isKeyPressed(131072) && !hasScripts) || (isPaused && isKeyPressed2(32)))) {
				toggleMap();
			}
			updateTimers();
			if (wasLevel1 != 0 && updateInput()) {
				return;
			}
			// Soft key ids: 8215 on difficulty 1, 8209 while optionMask is set, -1 while scripts
			// run, and otherwise -1.
			event = ((wasLevel1 != 0) ? 8215 : -1);
			int pending = 0;
			if (optionMask != -1) {
				if (isKeyPressed(131072)) {
					if (!hasPendingText() || cursorBlink != 2) {
						openGameMenu();
						return;
					}
					clearText();
				}
				event = 8209;
			}
			else if (hasScripts) {
				event = -1;
			}
			setSoftKeys(event, -1);
			// Key mask 262144 resets the cursor and skips the rest of this frame.
			if (isKeyPressed(262144)) {
				resetCursor();
				return;
			}
			inputLocked = true;
			updateFocusRegion();
			updateCamera();
			updateParticles();
			updateObjects();
			if (advanceScroll()) {
				return;
			}
			if ((comboDone & 0x4) != 0 && !hasActiveScripts()) {
				openGameMenu();
				comboDone &= 0xFFFFFFFB;
				return;
			}
			resetUnits();
			if (hasScripts) {
				// A running script is stepped until nothing is pending. When stopActiveScript
				// returns false, running ends and the message text is cleared.
				if (isRunning) {
					while (scriptsPending()) {
						updateScripts();
					}
					if (!stopActiveScript()) {
						isRunning = false;
						clearText();
					}
				}
				else {
					updateScripts();
					stopActiveScript();
				}
			}
			else {
				++counters[5];
				// The zero check sits inside the positive branch, so it fires once, on the frame
				// where counters[6] drops from 1 to 0.
				if (currentLevel <= 6 && counters[6] > 0) {
					if (counters[5] % 2 == 0) {
						--counters[6];
					}
					if (counters[6] == 0) {
						if (difficulty2 == 4) {
							showMainMenu();
						}
						else {
							startScreen(20, 156, 0);
						}
					}
				}
				int remaining;
				// When stat 4 drops from 1 to 0, the player's current y becomes its groundY.
				if ((remaining = getStat(4)) > 0) {
					setStat(4, remaining - 1);
					if (remaining == 1) {
						player2.groundY = player2.y;
					}
				}
			}
			refreshView();
			// levelKind -1 leaves the level; any other value that differs from currentLevel loads
			// that level. Both end the frame.
			if (levelKind == -1) {
				resetAll();
				popState();
				return;
			}
			if (levelKind != currentLevel) {
				enterLevel(levelKind, false, false);
				return;
			}
		}
		else {
			if (event == 1) {
				if (!started) {
					return;
				}
				if (renderFrame2()) {
					return;
				}
				int inMenu;
				// Message modes 1 and 2 fill the whole screen black, so the scene and overlays are
				// not drawn under them.
				if ((inMenu = ((cursorBlink == 1 || cursorBlink == 2) ? 1 : 0)) == 0) {
					render(true);
				}
				clipForHud(true, isPaused);
				if (inMenu == 0) {
					renderOverlays();
				}
				if ((player2.flags & 0x80000000) != 0) {
					player2.drawSprite();
					drawOverlay(screenGraphics, false);
				}
				drawMessage();
				drawSoftKeys();
				return;
			}
			if (event == 5) {
				resetCursor();
				return;
			}
			if (event == 2) {
				started = false;
			}
		}
	}

    static final void render(boolean full) {
        drawScene(full);
        drawOverlay(screenGraphics, true);
    }

    /**
     * Fills the rectangle, then draws one-pixel lines in topColor on its first row and bottomColor
     * on its last; unusedColor is never read.
     */
    private static void fillFramedRect(int x, int y, int w, int h, int fill, int unusedColor, int topColor, int bottomColor) {
        screenGraphics.setColor(fill);
        screenGraphics.fillRect(x, y, w, h);
        screenGraphics.setColor(topColor);
        screenGraphics.fillRect(x, y + 0, w, 1);
        screenGraphics.setColor(bottomColor);
        screenGraphics.fillRect(x, y + h - 0 - 1, w, 1);
    }

    private static void drawPanel2() {
		// Modes 0, 3 and 5 draw a 60-pixel band centred on the chosen row, modes 1 and 2 black out
		// the screen, and any other mode, including 7 set by clearText, draws nothing.
		if (cursorBlink == 0 || cursorBlink == 3 || cursorBlink == 5) {
			// the panel moves to its alternate row when the player would be covered by it
			fillFramedRect(0, ((screenTable[cursorBlink][4] == -1) ? screenTable[cursorBlink][3] : (player2.y - (cameraY - 144) + 16 < screenTable[cursorBlink][3] - 30 - 2 ? ((getStat(5) == 0) ? screenTable[cursorBlink][3] : screenTable[cursorBlink][4]) : ((getStat(5) == 0) ? screenTable[cursorBlink][4] : screenTable[cursorBlink][3]))) - 30, 240, 60, 0, 153, 16238119, 16238119);
		}
		else if (cursorBlink == 1 || cursorBlink == 2) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 320);
		}
    }

    /**
     * The font, palette, style, row positions, wrap width and line limit all come from the
     * screenTable row for the current mode.
     */
    private static void drawPanelText() {
		short[] row = screenTable[cursorBlink];
		FrameTable font = sprites[row[0]];
		short style = row[2];
		int end;
		int textY;
		if (cursorBlink == 1) {
			// Mode 1 draws every line from the scroll position; scrollOffset has 8 fraction bits,
			// so >>8 gives whole pixels.
			end = lastIndex;
			textY = autoSaveTimer + (scrollOffset >> 8);
		}
		else if (cursorBlink == 3 || cursorBlink == 5) {
			// Modes 3 and 5 first draw a header chunk one font height above the row, then the body
			// one line below it.
			int textX = (((row[4] == -1) ? row[3] : (player2.y - (cameraY - 144) + 16 < row[3] - 30 - 2 ? ((getStat(5) == 0) ? row[3] : row[4]) : ((getStat(5) == 0) ? row[4] : row[3])))- font.getFontHeight());
			int unusedX = 0;
			int fontId = 16394;
			if (cursorBlink == 5) {
				fontId = 16395;
			}
			font.setPaletteIndex(2);
			font.drawTextLine(screenGraphics, getChunk(fontId), style, textX, row[8]);
			textY = textX + font.lineHeight;
			end = lastIndex - pageCount;
			if (cursorBlink == 5) {
				FrameTable.setNumberArg(chunkTotal, 0);
			}
		}
		else {
			// At most row[7] lines are drawn. If that would leave exactly one line for the next
			// page, one fewer is drawn: with 5 left and row[7] 4, this page shows 3 and the next
			// shows 2.
			int rest = lastIndex - pageCount;
			end = ((row[7] < rest) ? row[7] : rest);
			if (rest - end == 1) {
				--end;
			}
			textY = ((row[4] == -1) ? row[3] : (player2.y - (cameraY - 144) + 16 < row[3] - 30 - 2 ? ((getStat(5) == 0) ? row[3] : row[4]) : ((getStat(5) == 0) ? row[4] : row[3])));
		}
		if (cursorBlink == 1) {
			screenGraphics.setClip(0, 35, 240, 250);
		}
		font.setPaletteIndex(row[1]);
		// The value returned is stored in loadTotal, and loadNextPage uses it to move pageCount
		// forward.
		loadTotal = font.drawTextSpan(screenGraphics, saveBuffer, style, textY, row[8], row[5], pageCount, end);
    }

    private static void drawMessage() {
		if (saveBuffer == null) {
			return;
		}
		if (drawLock == 0 || cursorBlink == 2) {
			drawPanel2();
		}
		if (drawLock == 0) {
			drawPanelText();
		}
    }

    /**
     * Always returns false. It advances the message on a key press when the player is static, not
     * in combat and optionMask is unset, and clears the text once no page is left.
     */
    private static boolean advanceScroll() {
		if (saveBuffer == null) {
			return false;
		}
		if (isKeyPressed(327712) && player2.isStatic() && !player2.isCombatState() && optionMask == -1) {
			loadNextPage();
			spawnX = spawnY;
			clearInput();
		}
		if (cursorBlink == 1) {
			// scrolling text: next page once the last line has left the top
			scrollOffset -= 384;
			int lineH = sprites[screenTable[1][0]].lineHeight;
			if (autoSaveTimer + (scrollOffset >> 8) <= loadTotal * -lineH + 35) {
				loadNextPage();
				spawnX = spawnY;
			}
		}
		else if (spawnX > 0) {
			--spawnX;
			if (spawnX == 0) {
				loadNextPage();
				spawnX = spawnY;
			}
		}
		else if (isKeyPressed(327712)) {
			loadNextPage();
			clearInput();
		}
		if (saveBuffer == null) {
			clearText();
		}
		return false;
    }

    public static final void startScreen(int chunkId, int startY, int screen) {
		int skipSound;
		// Message chunk 8235 in mode 0 is dropped on difficulty 4 or while a mode 3 message is
		// showing; otherwise it plays sound 13.
		if ((skipSound = ((chunkId == 8235 && screen == 0) ? 1 : 0)) != 0 && (difficulty2 == 4 || (hasPendingText() && cursorBlink == 3))) {
			return;
		}
		if (skipSound != 0) {
			playSound(13);
		}
		chunkTotal = chunkId;
		cursorBlink = screen;
		// Mode 4 waits 16 more calls before each automatic page turn.
		if (cursorBlink == 4) {
			startY += 16;
		}
		spawnX = startY;
		spawnY = startY;
		cursorBlink = screen;
		// chunkSize starts at -1 so the loadNextPage call below raises it to 0 and loads the first
		// chunk.
		chunkSize = -1;
		pageCount = 0;
		lastIndex = 0;
		loadTotal = 0;
		// Mode 1 starts its text at y 285, the bottom of the 35..285 clip used for drawing, and
		// rebuilds the font images for it.
		if (screen == 1) {
			autoSaveTimer = 285;
			scrollOffset = 0;
			sprites[0].clearAllImages();
			sprites[0].buildFrameImages(0, 0, -1, -1);
		}
		loadNextPage();
		if (startY <= 0) {
			setState(8192);
		}
    }

    public static final boolean hasPendingText() {
        if (saveBuffer != null) {
            return true;
        }
        return false;
    }

    public static final void clearText() {
		// Frees the font images that startScreen built for mode 1. Mode 7 matches no branch in
		// drawPanel2, so the panel stops drawing.
		if (cursorBlink == 1) {
			flags |= 0x20;
			sprites[0].clearAllImages();
		}
		saveBuffer = null;
		setState(-1);
		cursorBlink = 7;
    }

    /**
     * Uses up the current chunk's wrapped lines before fetching a new chunk. With lastIndex 7 and
     * 3 lines drawn per page, pageCount goes 0, 3, 6, then 6+1 reaches 7 and the next chunk is
     * loaded.
     */
    public static final void loadNextPage() {
        if (pageCount + loadTotal < lastIndex) {
            pageCount += loadTotal;
            return;
        }
        ++chunkSize;
        saveBuffer = null;
        // Modes 3 and 5 have a single chunk, so any later call leaves saveBuffer null and the
        // message ends.
        if (cursorBlink == 3) {
            if (chunkSize == 0) {
                saveBuffer = getChunk(loadingItems[chunkTotal]);
            }
        }
        else if (cursorBlink == 5) {
            if (chunkSize == 0) {
                saveBuffer = getChunk(16396);
            }
        }
        else if (chunkSize < pageTable[chunkTotal].length) {
			saveBuffer = getChunk(pageTable[chunkTotal][chunkSize + 0]);
        }
        if (saveBuffer != null) {
			final short[] row = screenTable[cursorBlink];
			FrameTable font;
			// lastIndex becomes the wrapped line count at width row[5], and the paging counters
			// restart for the new chunk.
			lastIndex = (font = sprites[row[0]]).wrapLines(saveBuffer, 0, font.stringLength(saveBuffer) - 1, row[5], FrameTable.lineOffsets);
			pageCount = 0;
			loadTotal = 0;
        }
    }

}
