/*
 * Game screen state, drawing helpers and a slot-based resource loader share static fields on this
 * Canvas. Most screen handlers take a selector that picks a phase: 0 updates logic and reads keys,
 * 1 paints to screenGraphics, and 2 or 3 set up or tear down. Shared fields such as bitmask1,
 * introStep, cursorIndex and needsRedraw carry state from one phase to the next. Callers set
 * per-slot request bits in keyMap and then call loadFlaggedResources. That method opens each
 * block's file in turn, loads the slots that were asked for and frees those no longer flagged,
 * recording which palettes it built in resourceInfo.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class World extends Canvas implements Runnable {
   static GloftPOPC midlet;
   private static FrameTable[] sprites;
   private static AnimatedSprite bannerBackdrop;
   /**
    * Holds 28 loaded resource slots, split into blocks by blockOffsets; a null entry means the
    * slot is not loaded.
    */
   public static FrameTable[] animations = new FrameTable[28];
   private static FrameTable background2;
   private static FrameTable activeLayer;
   public static Guard player2;
   public static int actorCount;
   private static int[] registers = new int[8];
   /**
    * Text page tables indexed 0 to 4; readLevelPages fills each entry with one byte array per
    * page.
    */
   static byte[][][] chunks;
   static boolean allowHidden;
   static boolean hintsEnabled;
   static int[] counters = new int[14];
   static int frameCounter;
   public static int difficulty2;
   public static int score;
   private static Image background;
   private static Graphics backBuffer;
   private static boolean dirty;
   private static int lastSelection;
   private static int layoutHeight;
   private static int cursorX2;
   private static int mapWidth;
   private static int mapHeight;
   private static int bounceY;
   private static int bonusCount2;
   public static int highlightIndex;
   public static int flags;
   static int frameTick = 0;
   static int brightness = 128;
   static int cursorRow = 0;
   static int cursorCol = 0;
   static int hudFlags = 0;
   public static int entityHead;
   private static int[][] boardLayout = (int[][])null;
   private static int busyFlag;
   private static int anchorX;
   public static int cameraY;
   private static short[] codeTableB;
   private static long[] delayQueue;
   public static int counter = 0;
   public static int bonus = 0;
   private static short[] animFrames;
   static byte modeIndex = (byte)0;
   static boolean hasKeyState;
   static long startTime;
   static int frameCount;
   static int delay;
   private static int optionMask = -1;
   static int currentScreen = -1;
   static int screenTimer;
   static Graphics screenGraphics;
   public static boolean introDone = false;
   private static int iconId;
   private static int iconX;
   private static int iconY;
   private static int iconAnchor;
   private static int iconH;
   private static int autoSaveTimer;
   private static int hudTimer;
   static boolean hasHighlights = false;
   private static boolean hasNextPage;
   private static int boxX;
   private static int boxY;
   private static int boxW;
   private static int animState;
   private static int activeIndex;
   private static int lastInput;
   private static short[] currentItems;
   private static int cursorIndex;
   private static int layoutMode;
   private static int textColor;
   private static int highlightColor;
   private static int hoverIndex;
   /**
    * Per-item bits; handleRepaint checks bit value 8 of the current item before clearing the
    * screen.
    */
   private static byte[] itemFlags = new byte[20];
   private static short[] frequencyTable = new short[20];
   private static int drawLock = 0;
   private static boolean needsRedraw;
   static boolean muted = false;
   private static int chunkSize;
   private static int chunkTotal;
   private static int spawnX;
   private static int spawnY;
   private static int cursorBlink;
   private static int pageCount;
   static int introStep;
   private static int bitmask1;
   private static boolean pressed;
   private static int bitmask2;
   public static boolean cheatMode;
   private static int scrollOffset;
   private static int dialogHeight;
   /**
    * Soft key label chunk ids: slot 0 is drawn at the left edge and slot 1 at the right; -1 or 0
    * means no label.
    */
   private static int[] pairBuffer = new int[2];
   private static boolean inputLocked = false;
   public static boolean firstLoad = false;
   static byte[] keyMap = new byte[28];
   public static int activeLevel = -1;
   public static boolean forceRedraw = false;
   public static int pendingKey = -1;
   public static boolean fadeRequested = false;
   /**
    * Per-slot bit fields: the low four bits are a mode mask, value 16 takes the mode from keyMap
    * instead, value 32 frees pixels after building, and bits 8 to 11 record which palettes have
    * been built.
    */
   static int[] resourceInfo = new int[]{48, 48, 48, 48, 48, 48, 48, 48, 16, 0, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 0, 48, 0, 0, 48, 48, 48};
   public static int activeScriptIndex = -1;
   private static boolean hasHint = false;
   private static String levelPath;
   private static InputStream resourceStream;
   static byte[] recordData;
   static int comboDone;
   static boolean gameOver;
   /**
    * First slot of each block, so blocks whose blockTypes entries are 17, 18 and 0 cover slots
    * 0-1, 2 and 3-27 respectively.
    */
   static final int[] blockOffsets = new int[]{0, 2, 3};
   static final int[] blockTypes = new int[]{17, 18, 0};
   static final int[] blockFlags = new int[]{12582912, 1024, 32, 2, 2129920};
   /**
    * readLevelPages looks up the number of the file to open here, using its state argument as the
    * index.
    */
   static final short[] durationTable;
   static short[] levelPalette;
   static final byte[] fileHeaders;

   /**
    * Fills with solid c1 when both colours match; otherwise it draws one-pixel strips across the
    * span, stepping each channel from c1 toward c2. Different colours with a zero width or height
    * divide by zero.
    */
   public static final void fillGradientRect(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean isDoubleGradient, boolean isHorizontal) {
      if (c1 == c2) {
         g.setColor(c1);
         g.fillRect(x, y, w, h);
      } else {
         int start;
         int end;
         int turn;
         int span;
         if (isHorizontal) {
            start = x;
            end = x + w;
            // In a double gradient the colour turns back at the midpoint; otherwise turn equals
            // end, so it never turns.
            turn = isDoubleGradient ? start + (w >> 1) : end;
            span = w;
         } else {
            start = y;
            end = y + h;
            turn = isDoubleGradient ? start + (h >> 1) : end;
            span = h;
         }

         // colour channels are stepped in fixed point with 7 fractional bits
         int red = c1 >> 16 & 255;
         int green = c1 >> 8 & 255;
         int blue = c1 >> 0 & 255;
         // Each step covers 1/span of the full difference. For example, black to 0xFF0000 over
         // w=128 gives stepRed = (255<<7)/128 = 255, so strip k has red (255*k)>>7.
         int stepRed = ((c2 >> 16 & 255) - red << 7) / span;
         int stepGreen = ((c2 >> 8 & 255) - green << 7) / span;
         int stepBlue = ((c2 >> 0 & 255) - blue << 7) / span;
         int accRed = red << 7;
         int accGreen = green << 7;
         int accBlue = blue << 7;

         for(int pos = start; pos < end; ++pos) {
            // past the middle of a double gradient the colour runs back
            if (pos > turn) {
               // Moving turn to end makes the reversal happen only once.
               turn = end;
               stepRed = -stepRed;
               stepGreen = -stepGreen;
               stepBlue = -stepBlue;
            }

            // Forces the alpha byte fully opaque and drops the 7 fractional bits from each
            // accumulator.
            g.setColor(-16777216 | (accRed >> 7) << 16 | (accGreen >> 7) << 8 | accBlue >> 7);
            if (isHorizontal) {
               g.fillRect(pos, y, 1, h);
            } else {
               g.fillRect(x, pos, w, 1);
            }

            accRed += stepRed;
            accGreen += stepGreen;
            accBlue += stepBlue;
         }
      }

   }

   /**
    * Phase 0 advances a two-step wait on bitmask1: after screenTimer reaches 26 it loads sounds
    * and plays one, then waits until busyFlag is clear before popping the state. Phase 1 draws the
    * title, and phase 2 resets the fields.
    */
   private static void stepScreen(int sel) {
      if (sel == 0) {
         updateScreenState();
         switch (bitmask1) {
            case 0:
               if (screenTimer >= 26) {
                  bitmask1 = 1;
                  loadSounds(1);
                  playSound(12);
               }
               break;
            case 1:
               if (busyFlag == 0) {
                  bitmask1 = 2;
                  popState();
                  unlockLevel(10);
               }
         }

      } else if (sel == 1) {
         drawHistory(false);
         // The title text is drawn centred horizontally at (120, 80) over the history backdrop.
         byte[] title = getChunk(4192);
         screenGraphics.setClip(0, 0, 240, 320);
         sprites[0].setPaletteIndex(2);
         sprites[0].drawTextLine(screenGraphics, title, 120, 80, 17);
      } else if (sel == 2) {
         hasHint = false;
         setSoftKeys(-1, -1);
         // Resetting bitmask1 to 0 makes the next phase-0 call start the wait again from its first
         // step.
         bitmask1 = 0;
         if (hasPendingText()) {
            clearText();
         }
      }

   }

   /**
    * Phase 0 walks introStep through the start-up sequence one step per call; phase 1 paints
    * whatever matches the current step; phase 2 restarts the sequence and selects the last level.
    */
   public static final void updateState(int sel) {
      switch (sel) {
         case 0:
            switch (introStep) {
               case 0:
                  ++introStep;
                  pushState(22);
                  break;
               case 1:
                  enterLevel(-1, false, true);
                  ++introStep;
                  break;
               case 2:
                  // Step 2 waits for a key press or a timeout of more than 65 ticks on
                  // screenTimer.
                  if (anyKeyPressed() || screenTimer > 65) {
                     ++introStep;
                  }
                  break;
               case 3:
                  ++introStep;
                  restartGame();
                  break;
               case 4:
                  ++introStep;
                  // If prepareLive fails, introStep is raised a second time, so step 5 is skipped
                  // and step 6 follows directly.
                  if (!GameCanvas.prepareLive(midlet)) {
                     ++introStep;
                  }
                  break;
               case 5:
                  if (isKeyPressed(327712)) {
                     pushState(7);
                     ++introStep;
                  }
                  break;
               case 6:
                  startTitleSequence();
            }
            break;
         case 1:
            switch (introStep) {
               case 1:
                  screenGraphics.setColor(0);
                  screenGraphics.setClip(0, 0, 240, 320);
                  screenGraphics.fillRect(0, 0, 240, 320);
                  break;
               case 2:
                  screenGraphics.setColor(0);
                  screenGraphics.setClip(0, 0, 240, 320);
                  screenGraphics.fillRect(0, 0, 240, 320);
                  sprites[0].setPaletteIndex(0);
                  sprites[0].drawTextLine(screenGraphics, getChunk(8226), 120, 160, 3);
                  setSoftKey(0, 8209);
                  setSoftKey(1, -1);
                  drawSoftKeys();
                  break;
               case 3:
               default:
                  break;
               case 4:
                  // Steps 4 and 5 repaint the game frame first, and step 5 then adds centred text
                  // and the soft keys on top.
                  paintFrame(screenGraphics);
                  break;
               case 5:
                  paintFrame(screenGraphics);
                  sprites[0].setPaletteIndex(0);
                  sprites[0].drawTextSpan(screenGraphics, getChunk(4196), 120, 160, 4099, 240, 0, -1);
                  drawSoftKeys();
            }
            break;
         case 2:
            playSound(11);
            introStep = 0;
            selectLevel(getLastLevel());
      }

   }

   /**
    * Phase 0 records the chosen item in bitmask1, closes the menu and acts on the choice through
    * processPending; the right soft key, when it has a label, counts as choice 1.
    */
   private static void handleMenuInput(int sel) {
      if (sel == 0) {
         if (handleKeyInput()) {
            bitmask1 = cursorIndex;
            popState();
            processPending();
         } else if (pairBuffer[1] != -1 && isKeyPressed(131072)) {
            bitmask1 = 1;
            popState();
            processPending();
         } else {
            // With no choice made, input is flushed so held keys are not read again on the next
            // frame.
            flushInput();
         }

      } else if (sel == 1) {
         processInput(true);
      } else if (sel == 2) {
         switchScreen(4);
      } else if (sel == 3) {
         // Phase 3 sets pressed, which handleRepaint reads to tell that this menu has closed.
         pressed = true;
      } else {
         if (sel == 5 && hoverIndex == -1) {
            cursorIndex = 1;
         }

      }
   }

   /**
    * Only choice 0 runs the action named by bitmask2; any other choice just resets screenTimer.
    */
   private static void processPending() {
      if (bitmask1 != 0) {
         screenTimer = 0;
      } else {
         switch (bitmask2) {
            case 4195:
               // The first two bytes of recordData are kept across resetRecordData. The store is
               // then saved and read back, so the in-memory copy matches what was stored.
               byte first = recordData[0];
               byte second = recordData[1];
               resetRecordData(false);
               recordData[0] = first;
               recordData[1] = second;
               saveRecordStore();
               loadRecordStore();
               break;
            case 8195:
               if (modeIndex == 1) {
                  requestState(10);
                  resetGame();
                  return;
               }

               // Pops every stacked screen whose id is 21 before the level is reloaded.
               while(currentScreen == 21) {
                  popState();
               }

               reloadLevel();
               break;
            case 8196:
               setState2(12);
               break;
            case 8199:
               if (difficulty2 == 4 && player2.isDead()) {
                  setLevelRank(-1, 4);
               }

               resetAll();
               startTitleSequence();
               break;
            case 8200:
               initLevel(difficulty2);
               saveRecordStore();
               restartGame2();
         }

      }
   }

   /**
    * Phase 0 animates the banner until a key closes it, phase 1 paints it, phase 2 builds it and
    * phase 3 drops it.
    */
   public static final void changeScene(int sel) {
      switch (sel) {
         case 0:
            bannerBackdrop.update();
            if (isKeyPressed(65568)) {
               // The layers are cleared before the menu data is read from file 3, and the stream
               // is closed before the state changes.
               background2 = null;
               activeLayer = null;
               openLevelFile(3);
               initMenus(1);
               closeStream();
               setState(0);
               startTitleSequence();
            }
            break;
         case 1:
            // A full repaint draws the frame, the banner and the overlay sequence; otherwise only
            // the banner is redrawn incrementally.
            if (needsRedraw) {
               paintFrame(screenGraphics);
               bannerBackdrop.renderWithOffset(false);
               needsRedraw = false;
               activeLayer.paintSequence(screenGraphics, 1, 120, 160, 0, 0, 0);
            } else {
               bannerBackdrop.renderWithOffset(true);
            }
            break;
         case 2:
            redrawSprites();
            bannerBackdrop = new AnimatedSprite();
            // The banner is built from sprites[0] and draws the background image as an extra layer
            // at (0, 0).
            bannerBackdrop.initFromAnimData(sprites[0], 2, 8192, 120, 250, 3, 0, 7);
            bannerBackdrop.addImageLayer(background, 0, 0);
            introDone = true;
            playSound(14);
            break;
         case 3:
            bannerBackdrop = null;
      }

   }

   /**
    * On its first phase-0 call it pushes screen 16 and returns. After that screen closes and sets
    * pressed, the next call applies its answer: choice 0 sets gameOver, any other choice clears
    * it, and both go on to state 3.
    */
   private static void handleRepaint(int i) {
      if (i == 0) {
         if (!pressed) {
            pushState(16);
            return;
         }

         pressed = false;
         if (bitmask1 == 0) {
            markGameOver();
         } else {
            clearGameOver();
         }

         setState2(3);
      } else {
         if (i == 1) {
            // The screen is cleared to black when a full redraw is pending, or when a next page
            // exists, the current item lacks bit 8 and the layout is not mode 1.
            if (needsRedraw || hasNextPage && (itemFlags[cursorIndex] & 8) == 0 && layoutMode != 1) {
               if (needsRedraw) {
                  // The clip is reset only for a full redraw; in the page case the existing clip
                  // limits the fill.
                  screenGraphics.setClip(0, 0, 240, 320);
               }

               screenGraphics.setColor(0);
               screenGraphics.fillRect(0, 0, 240, 320);
            }

         }
      }
   }

   private static void markGameOver() {
      gameOver = true;
   }

   private static void clearGameOver() {
      // Before clearing the flag, stopPlayer is called with -1.
      stopPlayer(-1);
      gameOver = false;
   }

   /**
    * Flips gameOver. When it becomes set, it plays sound 4 if hasHighlights is true and sound 14
    * if not.
    */
   private static void toggleGameOver() {
      if (gameOver) {
         clearGameOver();
      } else {
         markGameOver();
         if (hasHighlights) {
            playSound(4);
         } else {
            playSound(14);
         }
      }

   }

   private static void toggleMirrorX() {
      // Flips allowHidden; XOR with true negates the flag.
      allowHidden = allowHidden ^ true;
   }

   private static void toggleMirrorY() {
      hintsEnabled = hintsEnabled ^ true;
   }

   /**
    * Phase 0 either scrolls text automatically (cheatMode) or moves a wrapping cursor through
    * currentItems. Phase 2 opens screen 5 with the scroll reset, and phase 3 ends the scroll.
    */
   private static void handleMenuKeys(int sel) {
      if (sel == 0) {
         if (cheatMode) {
            int lineHeight = sprites[lastInput].lineHeight;
            // The scroll also closes once autoSaveTimer + scrollOffset drops to minus the text
            // height or lower. For example, 10 lines of 12 pixels with autoSaveTimer 200 closes
            // once scrollOffset reaches -320, which takes 54 steps of 6.
            if (findPreviousState(currentScreen) == 13 && isKeyPressed(327712) || findPreviousState(currentScreen) == 6 && isKeyPressed(131072) || autoSaveTimer + scrollOffset <= dialogHeight * -lineHeight) {
               popState();
            }

            scrollOffset -= 6;
            needsRedraw = true;
            return;
         }

         if (isKeyPressed(4112)) {
            --cursorIndex;
            needsRedraw = true;
            if (cursorIndex == -1) {
               // Moving up from the first item wraps to the last.
               cursorIndex = currentItems.length - 1;
            }
         } else if (!isKeyPressed(8256) && !isKeyPressed(65568)) {
            if (isKeyPressed(131072)) {
               popState();
            }
         } else {
            ++cursorIndex;
            needsRedraw = true;
            // Moving past the last item wraps to 0, except that key 65568 closes the menu at that
            // point.
            if (cursorIndex == currentItems.length) {
               if (isKeyPressed(65568)) {
                  popState();
               } else {
                  cursorIndex = 0;
               }
            }
         }
      } else if (sel == 1) {
         processInput(true);
         int line = 0;
      } else if (sel == 2) {
         switchScreen(5);
         scrollOffset = 0;
      } else if (sel == 3) {
         cheatMode = false;
         dirty = true;
      }

   }

   /**
    * Wraps item i's text to 228 pixels and sizes the box at 16 plus one line height per line,
    * placing it around y=175. dialogHeight keeps the value returned by drawTextSpan, and
    * handleMenuKeys uses it as its scroll limit.
    */
   public static final void showLevelMenu(int i) {
      short textId = currentItems[i];
      int textOffset = 0;
      byte[] text = getChunk(textId);
      int lines = sprites[lastInput].wrapLines(text, 0, sprites[lastInput].measureText(text) - 1, 228, FrameTable.lineOffsets);
      int boxHeight = 16 + lines * sprites[lastInput].lineHeight;
      // For example, 3 lines of 14 pixels give boxHeight 58; with animState 10, boxY = 175 - 34 =
      // 141 and the text box starts at top = 152.
      boxY = 175 - (boxHeight + animState + 1 >> 1);
      iconY = boxY + (animState >> 1);
      int top = boxY + animState + 1;
      drawFramedRect(screenGraphics, 0, top, 240, boxHeight, 0, 11053311, true);
      sprites[lastInput].setPaletteIndex(textColor);
      dialogHeight = sprites[lastInput].drawTextSpan(screenGraphics, text, 120, top + 8 + textOffset, 4113, 228, 0, -1);
      if (iconId != -1) {
         drawMarker(boxX, boxY, boxW, animState, 0, 16766976);
         sprites[activeIndex].setPaletteIndex(highlightColor);
         sprites[activeIndex].drawTextSpan(screenGraphics, getChunk(iconId), iconX, iconY, iconAnchor, iconH, 0, -1);
      }

      // Number arguments 0 and 1 receive the 1-based item position and the item count, for the
      // text drawn at y=275.
      FrameTable.setNumberArg(cursorIndex + 1, 0);
      FrameTable.setNumberArg(currentItems.length, 1);
      sprites[lastInput].setPaletteIndex(0);
      FrameTable la = getLayerAt(0, 17);
      la.drawCellAt(5, 0, 92, 275, 0);
      la.drawCellAt(6, 0, 145, 275, 0);
      drawText(screenGraphics, getChunk(8222), sprites[lastInput], 120, 275, 17, 240, false);
   }

   private static void setSoftKey(int idx, int chunkId) {
      // Index 0 is stored in slot 1, drawn at the right edge, and index 1 in slot 0, drawn at the
      // left.
      int slot = idx == 0 ? 1 : 0;
      if (pairBuffer[slot] != chunkId) {
         // Flag bit 16 is raised only when a label really changes, so repeated calls with the same
         // ids request no redraw.
         flags |= 16;
         pairBuffer[slot] = chunkId;
      }

   }

   private static void setSoftKeys(int left, int right) {
      setSoftKey(0, left);
      setSoftKey(1, right);
      inputLocked = false;
   }

   private static void drawSoftKeys() {
      // Drawing is limited to the bottom 16-pixel strip, y 304 to 320.
      screenGraphics.setClip(0, 304, 240, 16);
      FrameTable la;
      if (inputLocked) {
         la = getLayerAt(0, 17);
         la.paintCell(screenGraphics, 4, 0, 2, 308, 0, 0, 0);
      }

      sprites[0].setPaletteIndex(0);
      byte[] label;
      if (pairBuffer[0] > 0) {
         label = getChunk(pairBuffer[0]);
         sprites[0].drawTextLine(screenGraphics, label, 2, 313, 6);
      }

      if (pairBuffer[1] > 0) {
         label = getChunk(pairBuffer[1]);
         sprites[0].drawTextLine(screenGraphics, label, 238, 313, 10);
      }

   }

   /**
    * The full area runs from y=16 to 304. When full is false and optionMask is set, it shrinks to
    * y=51 with a height of 200.
    */
   public static final void clipForHud(Graphics g, boolean full) {
      int top = 16;
      int height = 288;
      if (!full && optionMask != -1) {
         top += 35;
         height -= 88;
      }

      g.setClip(0, top, 240, height);
   }

   public static final void resetLayers(boolean f) {
      // The loop ends only once actorCount reaches zero, so removeActor must lower it on each
      // call.
      while(actorCount > 0) {
         removeActor(0);
      }

      if (f && player2 != null) {
         player2 = null;
      }

      actorCount = 0;
   }

   public static final FrameTable getLayer(int i) {
      // A packed reference keeps the index within the block in its low 16 bits and the block type
      // in its high 16 bits.
      int index = i >> 0 & 0xffff;
      int block = i >> 16 & 0xffff;
      return getLayerAt(index, block);
   }

   public static final FrameTable getLayerAt(int i, int j) {
      // The index is relative to the block's first slot. For example, (0, 17) maps to slot 0 and
      // (5, 0) maps to slot 3 + 5 = 8; a block type not in blockTypes falls back to block 0.
      return animations[i + blockOffsets[blockIndexOf(j)]];
   }

   /**
    * Loads the font from file /1 with firstLoad set, so palettes 0 and 2 are built. It then adds
    * two pixels of line spacing and tightens letter spacing. Any exception is swallowed, which can
    * leave sprites[0] null.
    */
   private static void loadFirstLayer() {
      try {
         sprites = new FrameTable[1];
         loadResource("/1");
         firstLoad = true;
         sprites[0] = loadLayer(0, true, true, 0);
         closeResource();
         loadLayerTable(sprites[0]);
         upperCaseAlphabet(sprites[0].charToGlyph);
         sprites[0].initialize();
         sprites[0].letterSpacing = -1;
         sprites[0].lineHeight = sprites[0].lineHeight + 2;
      } catch (Exception e) {
      }

   }

   /**
    * Assigns glyph numbers by each character's position in the chunk. For example, "AB" followed
    * by one character above 255 gives charToGlyph['A']=0, ['B']=1 and charOverrides = [that char,
    * 2].
    */
   static final void loadLayerTable(FrameTable la) {
      la.charToGlyph = new byte[255];
      byte[] chars;
      int length = (chars = getChunk(8236)).length;
      int wideCount = 0;

      // The first pass only counts characters above 255 so the override array can be sized
      // exactly.
      for(int pos = 0; pos < length; pos = FrameTable.nextCharIndex(chars, pos)) {
         if (FrameTable.decodeChar(chars, pos) > 255) {
            ++wideCount;
         }
      }

      // characters above 255 are kept as (char, glyph) pairs
      la.charOverrides = new int[wideCount * 2];
      int pos = 0;
      int wideIndex = 0;
      int glyph = 0;

      while(pos < length) {
         int ch;
         if ((ch = FrameTable.decodeChar(chars, pos)) > 255) {
            la.charOverrides[wideIndex * 2] = ch;
            la.charOverrides[wideIndex * 2 + 1] = glyph;
            ++wideIndex;
         } else {
            // Glyph numbers are stored as bytes, so values above 127 read back negative unless
            // they are masked.
            la.charToGlyph[ch & 255] = (byte)glyph;
         }

         pos = FrameTable.nextCharIndex(chars, pos);
         ++glyph;
      }

   }

   /**
    * Copies each upper-case mapping onto the code 32 higher, for codes 97 to 121, so lower-case
    * letters draw with upper-case glyphs.
    */
   static final void upperCaseAlphabet(byte[] gm) {
      for(byte ch = 97; ch < 122; ++ch) {
         gm[ch] = gm[-32 + ch];
      }

   }

   /**
    * Parses sample i from the stream that is currently open. When f is true it builds frame
    * images: palettes 0 and 2 on the first load, otherwise the palette given by state. Pixels are
    * freed afterwards unless will_load_pal is true. On any failure it returns null.
    */
   private static FrameTable loadLayer(int i, boolean f, boolean will_load_pal, int state) {
      try {
         FrameTable la = new FrameTable();
         la.parseHeader(loadSampleBytes(i), 0);
         if (f) {
            if (firstLoad) {
               la.buildFrameImages(0, 0, -1, -1);
               la.buildFrameImages(2, 0, -1, -1);
               // Clearing firstLoad makes the two-palette build happen only once.
               firstLoad = false;
            } else {
               la.buildFrameImages(state, 0, -1, -1);
            }

            if (!will_load_pal) {
               la.releasePixels();
            }
         }

         return la;
      } catch (Exception e) {
         Exception failure = e;
         e.printStackTrace();
         return null;
      }
   }

   public static final void loadLevel(int index) {
      markResourceFlag(index, 0);
   }

   /**
    * Sets bit mask in keyMap for the referenced slot. Two references also record their slot:
    * 1179648 is block 18, index 0, which is slot 2, kept in activeLevel, and 5 is block 0, index
    * 5, which is slot 8, kept in pendingKey.
    */
   public static final void markResourceFlag(int ref, int mask) {
      int block = ref >> 16 & 0xffff;
      int index = ref >> 0 & 0xffff;
      if (ref == 1179648) {
         activeLevel = resourceIndex(index, block);
         keyMap[activeLevel] |= 1 << mask;
      } else if (ref == 5) {
         pendingKey = resourceIndex(index, block);
         keyMap[pendingKey] |= 1 << mask;
      } else {
         keyMap[resourceIndex(index, block)] |= 1 << mask;
      }

   }

   public static final void clearResourceFlags() {
      for(int i = 0; i < keyMap.length; ++i) {
         keyMap[i] = 0;
      }

   }

   /**
    * Frees every loaded slot whose built-palette bits differ from its wanted mode and clears bits
    * 8 to 11 (3840) so the slot reads as unbuilt.
    */
   public static final void releaseUnused() {
      for(int i = 0; i < animations.length; ++i) {
         if (getSlotLayer(i) != getSlotMode(i) && animations[i] != null) {
            animations[i].releasePixels();
            animations[i] = null;
            clearSlotFlags(i, 3840);
         }
      }

      System.gc();
   }

   /**
    * Walks the blocks in order, with slot running on from one block into the next. Each block's
    * file is opened lazily, only when a flagged slot still needs loading, and slots that are no
    * longer flagged are freed.
    */
   public static final void loadFlaggedResources() {
      int slot = 0;

      for(int block = 0; block < blockOffsets.length; ++block) {
         boolean opened = false;
         int end;
         if (block < blockOffsets.length - 1) {
            end = blockOffsets[block + 1];
         } else {
            end = 28;
         }

         for(; slot < end; ++slot) {
            if (keyMap[slot] != 0 && animations[slot] == null) {
               try {
                  if (!opened) {
                     openLevelFile(blockTypes[block]);
                     opened = true;
                  }

                  byte[] data = loadSampleBytes(slot - blockOffsets[block]);
                  animations[slot] = new FrameTable();
                  animations[slot].parseHeader(data, 0);
                  int slotFlags = getResourceFlags(slot);
                  int layer = getSlotLayer(slot);
                  int mode = getSlotMode(slot);
                  // Example: markResourceFlag(5, 0) sets keyMap[8] to 1, and resourceInfo[8] has
                  // bit 16, so its mode is 1 while its layer is 0. Palette 0 is then built, and
                  // bit 0x100 is set, making the layer equal the mode.
                  if (slotFlags != 0 && layer != mode) {
                     for(int palette = 0; palette < 4; ++palette) {
                        if ((mode & 1 << palette) != 0) {
                           // These two flags are true only while the active or pending slot is
                           // being built.
                           forceRedraw = activeLevel == slot;
                           fadeRequested = pendingKey == slot;
                           animations[slot].buildFrameImages(palette, 0, -1, -1);
                           orResourceFlags(slot, 1 << palette << 8);
                        }
                     }

                     // Flag 32 frees pixels after building, except for the active level's slot.
                     if ((slotFlags & 32) != 0 && activeLevel != slot) {
                        animations[slot].releasePixels();
                     }
                  } else if (slot == resourceIndex(0, 17)) {
                     // Slot 0, the first slot of block 17, is built with palette 0 and the
                     // arguments 20 and 20 instead.
                     animations[slot].buildFrameImages(0, 20, 20, -1);
                  }
               } catch (Exception e) {
               }
            } else if (keyMap[slot] == 0 && animations[slot] != null) {
               animations[slot].releasePixels();
               animations[slot] = null;
               clearSlotFlags(slot, 3840);
            }
         }

         // Runs for every block, even when no file was opened for it; failures are ignored.
         closeStream();
      }
   }

   public static final void openLevelFile(int i) {
      // The resource path is "/" followed by the decimal number, for example "/17". A load failure
      // is silently ignored.
      String path = new String(new StringBuffer().append("/").append(i).toString());

      try {
         loadResource(path);
      } catch (Exception e) {
      }

   }

   public static final void closeStream() {
      try {
         closeResource();
      } catch (Exception e) {
      }

   }

   public static final int blockIndexOf(int i) {
      int found = 0;

      for(int index = 0; index < blockTypes.length; ++index) {
         if (blockTypes[index] == i) {
            return index;
         }
      }

      // A type that is not listed maps to block 0.
      return 0;
   }

   public static final int resourceIndex(int index, int i1) {
      return index + blockOffsets[blockIndexOf(i1)];
   }

   public static final int getResourceFlags(int i) {
      // Indexes past the table return 0 instead of throwing.
      return i >= resourceInfo.length ? 0 : resourceInfo[i];
   }

   public static final void orResourceFlags(int index, int i1) {
      resourceInfo[index] |= i1;
   }

   public static final int getSlotMode(int i) {
      int slotFlags = getResourceFlags(i);
      // With flag bit 16 set, the wanted palettes come from the request bits in keyMap; otherwise
      // they come from the table's own low four bits.
      if ((slotFlags & 16) != 0) {
         return keyMap[i] & 15;
      } else {
         return resourceInfo[i] & 15;
      }
   }

   public static final int getSlotLayer(int i) {
      return resourceInfo[i] >> 8 & 15;
   }

   public static final void clearSlotFlags(int i, int i1) {
      resourceInfo[i] &= ~i1;
   }

   private static void loadLevelTable(int state) {
      // Table 0 is reloaded when optionMask is set, and table 4 otherwise.
      int slot = optionMask != -1 ? 0 : 4;
      chunks[slot] = readLevelPages(slot, frameCounter);
   }

   static final void loadAllLevelTables() {
      // The five-entry array is created on first use. Only tables 1 to 3 are filled here; tables 0
      // and 4 come from loadLevelTable.
      if (chunks == null) {
         chunks = new byte[5][][];
      }

      for(int i = 1; i <= 3; ++i) {
         chunks[i] = readLevelPages(i, frameCounter);
      }

   }

   /**
    * Reads sample i from the file chosen by durationTable[state] and splits it into pages. For
    * example, the bytes 02 00 05 81 2C give 2 pages, of 5 bytes and 0x012C = 300 bytes. If an
    * exception occurs before the array is allocated, it returns null.
    */
   static final byte[][] readLevelPages(int i, int state) {
      byte[][] pages = (byte[][])null;

      try {
         openLevelFile(durationTable[state]);
         byte[] data = loadSampleBytes(i);
         int pos = 0;
         ++pos;
         int low = data[0] & 255;
         ++pos;
         // little-endian page count, then each page size in one byte, or in two when the top bit is set
         short count;
         pages = new byte[count = (short)((low | (data[1] & 255) << 8) & 0xffff)][];
         int offset = 0;

         for(int page = 0; page < count; ++page) {
            int size;
            if (((size = data[pos++] & 255) & 128) != 0) {
               // Two-byte sizes are big-endian with the top bit masked off, which limits a page to
               // 32767 bytes.
               size = (size << 8 & 0xffff | data[pos++] & 255 & 255) & 32767;
            }

            pages[page] = new byte[size];
         }

         for(int page = 0; page < count; ++page) {
            // Page bodies follow the size list back to back, in the same order as the sizes.
            System.arraycopy(data, pos, pages[page], 0, pages[page].length);
            pos += pages[page].length;
         }

         closeStream();
      } catch (Exception e) {
      }

      return pages;
   }
}
