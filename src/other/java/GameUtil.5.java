/*
 * Runs a full-screen canvas game whose background thread, started in the constructor, advances in
 * fixed 83 ms slots and calls tick, updateInputState, runCommands and a blocking repaint. A small
 * command queue lets menu builders schedule loading steps: opcodes go in flagBytes and operands in
 * rowCache, currentLevel counts the writes and dirY is the read cursor. runCommand phase 0
 * executes one step per call, while phases 1, 2, 3 and 5 paint, prepare, tear down and force a
 * full redraw. Settings are clamped against min/max pairs in stageTable and cached with a change
 * bitmask. A snapshot of level state can be saved and restored to restart a level.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameUtil extends Canvas implements Runnable {
   static GloftPOPC midlet;
   static GameUtil instance;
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
   public static RectUtil[] actors;
   public static int selectedIndex;
   /**
    * Cached value of each setting, indexed by setting id, so only ids 0 to 7 fit.
    */
   private static int[] scratch = new int[8];
   /**
    * Bit n is set by setSetting when setting n changes value; nothing in this class clears it.
    */
   public static int frameCounter2;
   /**
    * Queued command opcodes, written at index currentLevel and read at index dirY, so one batch
    * holds at most 64 commands.
    */
   static byte[] flagBytes = new byte[64];
   static int[] rowCache = new int[64];
   /**
    * Number of commands queued in the current batch; phase 3 of runCommand resets it to 0.
    */
   static byte currentLevel;
   /**
    * Read cursor into the command queue; it advances only when advanceCommand finishes all
    * sub-steps of a command.
    */
   static byte dirY;
   static byte cursorMode;
   static boolean musicEnabled;
   static int[] offsets = new int[14];
   static int frameCounter3 = 0;
   static int currentScreen;
   static int selectedIndex2;
   public static int currentLevel2;
   private static int clearPages;
   public static int mode;
   public static int cameraY;
   private static int hudRow = 0;
   private static Image backBuffer;
   private static Graphics backBuffer2;
   private static boolean needsRedraw;
   private static int clipLeft2;
   private static int clipTop2;
   private static int clipRight;
   public static int lastKey;
   static int clipLeft3;
   private static FrameSet[] fontSet;
   static int[] pixelCache;
   private static int currentSoundIndex;
   public static int energy;
   private static int frameCounter;
   public static int flags;
   private static int focusIndex;
   static int coins = 0;
   static int[] clipRect;
   static int animStep = 0;
   static int buttonMask = 0;
   static int bonus2;
   public static int[] pixelBuffer;
   public static int bonusPoints2;
   public static int deltaX;
   public static int deltaZ;
   static int[] lookupTable = new int[576];
   private static int[][] overlayMapAlt = (int[][])null;
   private static int fadeTo;
   private static int fadeDuration;
   private static int fadeColor;
   static byte[][] cursorScale = new byte[][]{{1, 4, 1, 4}, {1, 16, 1, 16}};
   static short[][] cursorPos = new short[2][2];
   public static RectUtil focusedEntity;
   private static int drawFlags;
   public static int alphaValue;
   public static int alphaMax;
   private static int blockCols;
   private static short[] cellTypesA;
   private static byte[] entityFlags;
   private static short[] altKeys;
   private static byte[] blockedFlags;
   static int screenWidth = 352;
   private static short[] edgeTable;
   private static short[] fillTable;
   private static int auxCount;
   static int[] levelSizes = new int[]{0, 3, 4};
   static byte keyState = 0;
   static byte[] blendTable;
   static short[] pitchTable;
   static short[] volumeTable;
   static short[] panTable;
   static int[] orderList;
   static boolean keyHeld;
   static boolean animating;
   static long startTime;
   static long lastTime;
   private static int frameIndex = 0;
   static boolean gameOver;
   static int frameLimit;
   static int selected = -1;
   static int clipLeft;
   static int clipTop;
   static boolean alive;
   private static int fadeDelta = -1;
   private static byte[] saveData2;
   private static int stackTop = -1;
   static int hoverIndex = -1;
   static int blinkTick;
   static ScaledGraphics screen;
   static ScaledGraphics renderer;
   private static AnimatedSprite infoPanel;
   private static int bufferSize;
   private static int itemY;
   private static int hintY;
   private static int lastHighScore;
   private static int gridW;
   private static int gridH;
   private static int gridOffset;
   private static int bonusPoints;
   private static int gridPhase;
   private static int hitLeft;
   private static int hitTop;
   private static int hitRight;
   private static int coinCount;
   private static int hitBottom;
   private static short[] cellCodes;
   private static int cursorAnim;
   private static AnimatedSprite activePlayer;
   private static boolean redrawNeeded;
   private static boolean inputActive;
   private static int currentCmd;
   private static InputStream resourceStream;
   private static short[] lockedCells;
   private static int bankA;
   private static Player player;
   static int currentSound = -1;
   /**
    * Min/max pairs per setting id: setting i uses entries 2i and 2i+1 as the bounds passed to
    * clampIndex. setSetting(2) overwrites entry 3, the upper bound of setting 1, so setting 1
    * starts with range 0..0 until setting 2 is applied.
    */
   static final short[] stageTable = new short[]{0, 1, 0, 0, 3, 13, 0, 1, 0, 240, 0, 1, 0, 100, 0, 1};
   static short[] guiIds = new short[]{4098, 4097, 4099, 4106, 4125, 4100, 4101, 4102, 4103};
   static short[] textRowsC = new short[]{4169, 4170, 4171, 4172, 4173, 4174, 4175};
   /**
    * Per-level 0/1 flags that getTrackType reads for levels 0 to 10.
    */
   static final byte[] flagTable = new byte[]{0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1};

   /**
    * Drops both link tables and rewinds the reservation cursor; the tables must be allocated again
    * before allocateTrack writes into them.
    */
   private static void clearTrackLists() {
      edgeTable = null;
      fillTable = null;
      auxCount = 0;
   }

   /**
    * Reserves levelSize(typeId) consecutive fillTable entries starting at auxCount. Example:
    * auxCount 5 and size 3 give edgeTable[slot]=5, fillTable[5]=-1 as an empty list head, and
    * auxCount 8. A size of 0 reserves nothing and marks the slot -1.
    */
   private static void allocateTrack(int typeId, int slot) {
      int auxBase = auxCount;
      int count;
      if ((count = levelSize(typeId)) == 0) {
         edgeTable[slot] = -1;
      } else {
         edgeTable[slot] = (short)auxBase;
         fillTable[auxBase] = -1;
      }

      auxCount += count;
   }

   /**
    * Calls unlinkFrom only when the track's slot has a reserved block, passing the block's base
    * index.
    */
   private static void unloadTrack(RectUtil track) {
      int trackIndex = track.trackIndex;
      short newLink;
      if ((newLink = edgeTable[trackIndex]) != -1) {
         track.unlinkFrom(fillTable, newLink);
      }

   }

   /**
    * Links the track only when its block exists and the block's first entry is not the -1 empty
    * marker.
    */
   private static void unloadTrackIfLoaded(RectUtil track) {
      int trackIndex = track.trackIndex;
      short firstLink;
      if ((firstLink = edgeTable[trackIndex]) != -1 && fillTable[firstLink] != -1) {
         track.linkTo(fillTable, firstLink);
      }

   }

   private static void clearSnapshot() {
      pitchTable = null;
      keyState = 0;
   }

   /**
    * keyState counts how many snapshots were taken. flushTracks runs before the copy so every
    * actor is unlinked from fillTable when it is captured. blendTable is reallocated when the
    * entity count changes, and pitchTable is reallocated when the fillTable length changes.
    * Only the first 5 offsets are kept.
    */
   private static void saveSnapshot() {
      ++keyState;
      flushTracks();
      int length = entityFlags.length;
      if (blendTable == null || length != blendTable.length) {
         blendTable = new byte[length];
      }

      System.arraycopy(entityFlags, 0, blendTable, 0, length);
      int length1 = fillTable.length;
      if (pitchTable == null || length1 != pitchTable.length) {
         pitchTable = new short[length1];
      }

      System.arraycopy(fillTable, 0, pitchTable, 0, length1);
      if (volumeTable == null) {
         volumeTable = new short[8];
      }

      player2.saveVolumes(volumeTable);
      if (panTable == null) {
         panTable = new short[6];
      }

      saveViewState(panTable);
      if (orderList == null) {
         orderList = new int[5];
      }

      System.arraycopy(offsets, 0, orderList, 0, 5);
   }

   private static void restoreSnapshot() {
      // Nothing happens until saveSnapshot has run once.
      if (blendTable != null) {
         // resetLevel runs first so that the copies below overwrite whatever it rebuilt.
         resetLevel(true);
         int length = entityFlags.length;
         System.arraycopy(blendTable, 0, entityFlags, 0, length);
         int length1 = fillTable.length;
         System.arraycopy(pitchTable, 0, fillTable, 0, length1);
         // -9 is ~8, so this clears bit 8 of the player state.
         player2.stateFlags &= -9;
         player2.restoreVolumes(volumeTable);
         loadViewState(panTable, 0);
         System.arraycopy(orderList, 0, offsets, 0, 5);
         // offsets[7] is not part of the snapshot, so this count of restores carries over from one
         // restore to the next.
         ++offsets[7];
      }
   }

   /**
    * The order matters: entities are reset, then the saved level is restored, the player state is
    * set, and a fade from 255 to 0 over 24 begins.
    */
   private static void resetToStart() {
      resetEntities();
      restoreSnapshot();
      setPlayerState(player2, -1, 6);
      startTransition(255, 0, 24, 0);
   }

   private static void flushTracks() {
      // selectedIndex is used as the count of actor slots; empty slots are skipped.
      for(int i = 0; i < selectedIndex; ++i) {
         if (actors[i] != null) {
            unloadTrack(actors[i]);
         }
      }

   }

   GameUtil() {
      // instance is set before the thread starts, and animating stays true, so run does not tick
      // until requestDisplay clears it. This is why initBuffers can run after start.
      instance = this;
      animating = true;
      screen = new ScaledGraphics();
      renderer = new ScaledGraphics();
      resetTimer();
      this.setFullScreenMode(true);
      replaceState(1);
      (new Thread(this)).start();
      initBuffers();
   }

   public final void onResume() {
      // keyHeld keeps the run loop alive.
      keyHeld = true;
      this.requestDisplay();
   }

   public final void onPause() {
      // Acts only when the game is running, so a second pause does nothing.
      if (!animating) {
         animating = true;

         try {
            // 400 is the MMAPI STARTED state, so only music that is playing is stopped.
            if (player != null && player.getState() == 400) {
               player.stop();
            }
         } catch (Exception ignored) {
         }

         dispatchAction(hoverIndex, 4);
      }

   }

   public final void onStop() {
      // Clearing keyHeld ends the run loop, which then calls destroyApp.
      releasePlayer(-1);
      keyHeld = false;
   }

   protected final void hideNotify() {
      // onPause may skip its work if already paused, so the player stop and the animating flag are
      // applied here again regardless.
      if (instance != null) {
         instance.onPause();
      }

      try {
         if (player != null && player.getState() == 400) {
            player.stop();
         }
      } catch (Exception ignored) {
      }

      animating = true;
   }

   protected final void showNotify() {
      this.requestDisplay();

      try {
         // 300 is the MMAPI PREFETCHED state, the state a stopped player returns to, so music
         // halted by hideNotify resumes.
         if (player != null && player.getState() == 300) {
            player.start();
         }

         this.clearInput();
      } catch (Exception ignored) {
      }

   }

   private void requestDisplay() {
      // Runs only on the switch from paused to running. It makes this canvas current, sets flag
      // bit 32, asks for a redraw and sends action 5 to the current state. Input is cleared in
      // every case.
      if (animating) {
         animating = false;
         Display.getDisplay(midlet).setCurrent(this);
         flags |= 32;
         redrawNeeded = true;
         dispatchAction(hoverIndex, 5);
      }

      this.clearInput();
   }

   public final void resetTimer() {
      keyHeld = true;
      startTime = System.currentTimeMillis();
      // lastTime counts ticks since this reset, not milliseconds.
      lastTime = 0L;
   }

   public final void run() {
      while(keyHeld && !gameOver) {
         long currentTimeMillis;
         // the game advances in slots of 83 ms
         long elapsedSlots = (currentTimeMillis = System.currentTimeMillis()) / 83L - startTime / 83L;
         // Slots are counted from absolute slot boundaries. Example: startTime 1000 and now 1070
         // are both slot 12, so no tick; at 1080 (slot 13) one pass runs. A clock that goes
         // backwards also resyncs. Several missed slots still give only one pass.
         if (currentTimeMillis < startTime || elapsedSlots > 0L) {
            startTime = currentTimeMillis;
            if (!animating) {
               long steps;
               // State 10 runs two logic ticks per slot and still repaints once.
               if (hoverIndex != 10) {
                  steps = 1L;
               } else {
                  steps = 2L;
               }

               for(int step = 0; (long)step < steps; ++step) {
                  ++lastTime;
                  this.tick();
                  this.updateInputState();
               }

               runCommands();
               this.repaintScreen();
            }
         }

         Thread.yield();
         // A non-null Menu.currentMenu leaves the loop, and the app is destroyed just as on a
         // normal exit.
         if (Menu.currentMenu != null) {
            break;
         }
      }

      midlet.destroyApp(true);
   }

   private void tick() {
      // frameIndex is a countdown: commands are flushed on the tick it reaches zero, and a value
      // of 0 stays idle.
      if (frameIndex > 0 && --frameIndex == 0) {
         flushCommands();
      }

      dispatchAction(hoverIndex, 0);
      ++blinkTick;
   }

   private void repaintScreen() {
      this.repaint();
      // serviceRepaints blocks until paint finishes, so each frame is drawn before the thread goes
      // on.
      this.serviceRepaints();
   }

   private static void applyDefaultSettings() {
      int totalValue = getTotalValue(currentLevel2, mode);
      // Setting 2 is applied before setting 1 because it raises setting 1's upper bound
      // (stageTable[3]). In the other order, setting 1 would be clamped to the old limit.
      setSetting(2, totalValue);
      setSetting(1, totalValue);
      setSetting(0, 1);
      setSetting(6, 0);
      setSetting(5, 0);
      setSetting(7, 0);
   }

   static final void setSetting(int id, int value) {
      // Each id owns two stageTable entries, so id 3 reads entries 6 and 7.
      int pairIndex = id << 1;
      int clamped = clampIndex(value, GameUtil.stageTable[pairIndex], GameUtil.stageTable[pairIndex + 1]);
      // For id 2 the new upper bound, energy bit 16 and frameCounter are written even when the
      // value is unchanged.
      if (id == 2) {
         GameUtil.stageTable[3] = (short)clamped;
         energy |= 16;
         frameCounter = 29;
      }

      if (clamped != scratch[id]) {
         // Energy tracks setting 1 only while energy bit 16 is clear. Example: going from 5 to 3
         // sets energy 4 and frameCounter 29; going from 3 to 5 sets energy 5 and frameCounter 34.
         // A value of 0 clears energy, bit 16 included.
         if (id == 1) {
            if (clamped == 0) {
               energy = 0;
            } else if ((energy & 16) == 0) {
               if (clamped < scratch[id]) {
                  energy = clamped + 1;
                  frameCounter = 29;
               } else {
                  energy = clamped;
                  frameCounter = 34;
               }
            }
         }

         frameCounter2 |= 1 << id;
         scratch[id] = clamped;
      }

   }

   static final int getSetting(int id) {
      return scratch[id];
   }

   static final boolean isSettingChanged(int id) {
      // Stays true once set, because this class never clears the bit.
      if ((frameCounter2 & 1 << id) != 0) {
         return true;
      } else {
         return false;
      }
   }

   static final void queueCommand(int cmd, int arg) {
      // Appends to the batch with no wrap-around; phase 3 of runCommand empties the queue.
      flagBytes[currentLevel] = (byte)cmd;
      rowCache[currentLevel] = arg;
      ++currentLevel;
   }

   static final boolean hasPendingCommand() {
      // True when cursorMode bit 16 is set and the reader is at the last queued command. Example:
      // 5 queued and dirY 4.
      if ((cursorMode & 16) != 0 && dirY + 1 == currentLevel) {
         return true;
      } else {
         return false;
      }
   }

   static final void advanceCommand() {
      // clipLeft counts sub-steps of the current command and clipTop is how many it needs. Command
      // 19 raises clipTop so that it repeats once per layer; every other command takes one step.
      ++clipLeft;
      if (clipLeft >= clipTop) {
         ++dirY;
         clipLeft = 0;
         clipTop = 1;
      }

   }

   static final void runCommand(int phase) {
      if (phase == 0) {
         // alive is set by phase 1, so no command runs before the first paint of the batch.
         if (!alive) {
            return;
         }

         if (dirY == 0) {
            System.gc();
         }

         if (menu != null) {
            menu.update();
         }

         byte opcode = flagBytes[dirY];
         int operand = rowCache[dirY];
         // On the last command with bit 16 set, the batch waits here until one of the keys in mask
         // 327712 is down.
         if (hasPendingCommand() && !isKeyDown(327712)) {
            return;
         }

         try {
            switch(opcode) {
            case 0:
               ensureBackBuffer(192, 208);
               allocVisibility(16, 17);
               break;
            case 1:
               loadScreen(operand);
               break;
            case 2:
               sprites[0].reset();
               sprites[0].setClip(0, 0, -1, -1);
               break;
            case 3:
               int pad1 = 0;
               int pad2 = 0;
            default:
               break;
            case 4:
               clearCommands();
               break;
            case 6:
               bankA = (int)startTime;
               initEntityPool();
               initOrderTable();
               initSpritePool();
               String appProperty;
               // A BLOOD property equal to "0" sets frameCounter3, which buildMainMenuItems passes
               // to menu value 0.
               if ((appProperty = ((MIDlet)midlet).getAppProperty("BLOOD")) != null && appProperty.compareTo("0") == 0) {
                  frameCounter3 = 1;
               }
               break;
            case 7:
               Menu.init(midlet);
               break;
            case 8:
               applyLevelSettings(currentLevel2);
               if (currentLevel2 == 14) {
                  try {
                     loadScript("/32");
                     infoPanel = new AnimatedSprite();
                     infoPanel.sequence = loadSprites(1, true, false, 0);
                     closeScript();
                  } catch (Exception ignored) {
                  }
               }
               break;
            case 9:
               playSoundFx(currentScreen);
               break;
            case 10:
               resetState();
               clearHighlights();
               player2.resetPlayer();
               player2.flushPlayer();
               setPlayer(player2);
               setViewport(-1, -1);
               resetLevel(false);
               needsRedraw = true;
               drawCurrentPage();
               FrameSet frameSet;
               (frameSet = createFrameSet(0, 30)).setAnim(0, 4);
               break;
            case 11:
               initEntityBounds();
               break;
            case 12:
               // The resource is kept only while loadLevel parses it and is then released.
               saveData2 = readResource(0);
               loadLevel();
               saveData2 = null;
               break;
            case 13:
               byte[] bytes;
               loadTextData(bytes = readResource(1));
               break;
            case 14:
               Player2.sendEvent(9);
               break;
            case 15:
               unloadMaskedTracks(operand);
               break;
            case 16:
               updateHudTop();
               updateHudMid();
               updateHudBottom();
               break;
            case 17:
               // A stackTop of -1 selects frame 1 for the menus; any other value selects frame 0.
               initMenus(stackTop != -1 ? 0 : 1);
               if (activePlayer == null) {
                  activePlayer = new AnimatedSprite();
                  activePlayer.sequence = createFrameSet(1, 30);
                  activePlayer.setAnimId(0);
               }
               break;
            case 18:
               loadLayers(2, getLastIndex());
               break;
            case 19:
               // clipTop is set to the layer count, so advanceCommand repeats this case for
               // clipLeft 0 to count-1. Layers already placed, or whose tile info is -1, are
               // skipped. fontSet is sized once at count+1.
               clipTop = getLayerCount();
               if (fontSet == null) {
                  fontSet = new FrameSet[clipTop + 1];
               }

               int layerIndex;
               int valueA = getTileInfo(layerIndex = clipLeft, 2);
               int valueB = getTileInfo(layerIndex, 4);
               if (fontSet[layerIndex] == null && valueA != -1) {
                  placeLayer(valueA, layerIndex, valueB);
               }
               break;
            case 20:
               loadSaveRecord();
               mode = getSaveVersion();
               break;
            case 22:
               releasePlayer(-1);
               currentSound = -1;
               playTrack(15);
               break;
            case 23:
               popState();
               break;
            case 24:
               initCache(23);
               break;
            case 25:
               flushEntities();
               break;
            case 26:
               replaceState(operand);
               break;
            case 27:
               resetBuffers();
               break;
            }
         } catch (Exception ignored) {
         }

         advanceCommand();
         // When the reader reaches the last command, frameLimit 3 asks for a background and HUD
         // redraw.
         if (hasPendingCommand()) {
            frameLimit = 3;
         }
      } else if (phase == 1) {
         alive = true;
         // frameLimit bits: 4 redraws the backdrop, 1 the background and 2 the HUD strip. Zeroing
         // it after the paint means later frames redraw only what is requested again.
         if ((frameLimit & 4) != 0) {
            drawBackdrop(false);
            frameLimit &= -5;
         }

         if (getState() == 6 && frameLimit == 3) {
            screen.setClipRect(0, 0, 176, 208);
            drawBackBuffer(screen.getGraphics(), 0, 0);
            frameLimit = 0;
         }

         paintMenu(screen.getGraphics());
         frameLimit = 0;
      } else if (phase == 2) {
         alive = false;
         dirY = 0;
         clipLeft = 0;
         clipTop = 1;
         if (selected == -1) {
            selected = textRowsC[nextRandom(textRowsC.length)];
         }

         if (fadeDelta == -1 && (cursorMode & 32) != 0) {
            loadScreenResources(getTrackType(currentLevel2));
         }

         if ((cursorMode & 16) != 0) {
            menu = new AnimatedSprite();
            menu.setup(sprites[0], 2, 8192, 88, 198, 3, 0, 12);
            menu.addImageOverlay(backBuffer, 0, 0);
         }

         frameLimit = 3;
         // With bit 8 clear, the screen is pre-rendered into the back buffer. -81 is ~80, so bits
         // 16 and 64 (animation and progress bar) are hidden during that paint, and afterwards
         // only those two bits of the saved mode remain.
         if ((cursorMode & 8) == 0) {
            if (getState() != 4) {
               backBuffer2.setColor(0);
               backBuffer2.setClip(0, 0, 384, 416);
               backBuffer2.fillRect(0, 0, 384, 416);
            }

            byte savedMode = cursorMode;
            cursorMode &= -81;
            setState(6);
            paintMenu(backBuffer2);
            cursorMode = savedMode;
            cursorMode &= 80;
            backBuffer2.setClip(0, 0, 384, 416);
            backSprite = null;
         }
      } else if (phase == 3) {
         // Empties the queue and drops the waiting sprite and the screen art.
         currentLevel = 0;
         selected = -1;
         frameLimit = 0;
         if ((cursorMode & 16) != 0) {
            menu = null;
         }

         backSprite = null;
      } else if (phase == 5) {
         // Forces backdrop, background and HUD to redraw on the next paint.
         frameLimit = 7;
      }

   }

   static final void paintMenu(Graphics graphics) {
      renderer.setGraphics(graphics);
      renderer.setClipRect(0, 0, 176, 208);
      // cursorMode bits 1, 2 and 4 choose the background style, drawn only when frameLimit bit 1
      // asks for it.
      if ((cursorMode & 1) != 0) {
         if ((frameLimit & 1) != 0) {
            renderer.setColor(0);
            renderer.setClipRect(0, 0, 176, 188);
            renderer.fillRect(0, 0, 176, 188);
         }
      } else if ((cursorMode & 2) != 0) {
         if ((frameLimit & 1) != 0) {
            drawGradientBar(graphics, 0, 0, 176, 208, -16777216, -16777216, false, false);
         }
      } else if ((cursorMode & 4) != 0 && (frameLimit & 1) != 0) {
         drawAll(graphics);
         if ((cursorMode & 32) != 0) {
            if (fadeDelta == -1) {
               backSprite.draw(graphics, 1, 88, 208, 0, 0, 0);
            }

            byte[] bytes = loadBytes(selected);
            int textWidth;
            // If measureText returns m, the box is m*10+8 high and centred 20 px above y 104.
            // Example: m=3 gives height 38 and top 104-19-20=65.
            int boxHeight = (textWidth = sprites[0].measureText(bytes, 0, sprites[0].getTextLength(bytes) - 1, 161, FrameSet.defaultColor)) * 10 + 8 + 0;
            drawFramedBox(graphics, 0, 104 - (boxHeight >> 1) - 20, 176, boxHeight, 0, 11053311, true);
         }
      }

      renderer.setClipRect(0, 0, 176, 208);
      if ((cursorMode & 32) != 0 && (frameLimit & 1) != 0) {
         sprites[0].setFrame(0);
         sprites[0].drawFrame(graphics, loadBytes(selected), 88, 84, 4099, 161, 0, -1);
      }

      int hasHud;
      if ((hasHud = (frameLimit & 2) != 0 ? 1 : 0) != 0) {
         if ((cursorMode & 32) != 0) {
            drawFramedBox(graphics, 0, 188, 176, 20, 0, 11053311, true);
         } else {
            renderer.setColor(0);
            renderer.setClipRect(0, 188, 176, 20);
            renderer.fillRect(0, 188, 176, 20);
         }
      }

      // The waiting animation replaces the progress bar while the reader is on the last command.
      // The bar shows dirY out of currentLevel-1.
      if (hasPendingCommand()) {
         menu.drawAtPosition(hasHud == 0);
      } else {
         if ((cursorMode & 64) != 0) {
            drawProgressBar(graphics, 44, 200, 88, 3, currentLevel - 1, dirY, 16711680, 16777215);
         }

      }
   }

   static final void initMenus(int level) {
      // level selects both the loaded frame set and its frame.
      background = backgroundImage = loadSprites(2, true, false, level);
      background.setFrame(level);
      background2 = loadSprites(3, true, false, 0);
      // The backdrop is built once, and only when save data exists.
      if (backdrop == null && Menu.hasSaveData) {
         backdrop = new AnimatedSprite();
         backdrop.sequence = loadSprites(4, true, false, 0);
         backdrop.setAnimId(0);
         backdrop.setPosition(0, 0);
         backdrop.addImageOverlay(backBuffer, 0, 0);
         backdrop.addAlphaFillOverlay(0, 153, -1, -1, -1, -1);
      }

      loadMenuImages();
   }

   static final void loadMenuImages() {
      // Each sprite is built once from script "/30"; the two differ only in animation id, 7 or 8.
      if (activeScene == null) {
         try {
            loadScript("/30");
            activeScene = new AnimatedSprite();
            activeScene.sequence = loadSprites(0, true, false, 0);
            closeScript();
         } catch (Exception e) {
            e.printStackTrace();
         }

         activeScene.setAnimId(7);
         activeScene.setPosition(88, 104);
         activeScene.addFillOverlay(0, -1, -1, -1, -1);
      }

      if (dialogPanel == null) {
         try {
            loadScript("/30");
            dialogPanel = new AnimatedSprite();
            dialogPanel.sequence = loadSprites(0, true, false, 0);
            closeScript();
         } catch (Exception e) {
            e.printStackTrace();
         }

         dialogPanel.setAnimId(8);
         dialogPanel.setPosition(88, 104);
         dialogPanel.addFillOverlay(0, -1, -1, -1, -1);
      }

   }

   static final int getTrackType(int level) {
      // Levels 11 and above use type 3; lower levels map their flagTable entry to 0 or 1. Example:
      // level 3 gives 1 and level 2 gives 0.
      if (level >= 11) {
         return 3;
      } else {
         return flagTable[level] == 0 ? 0 : 1;
      }
   }

   static final void loadScreenResources(int type) {
      try {
         loadScript("/28");
         backSprite = loadSprites(type, true, false, 0);
         closeScript();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   static final boolean isBlinkPhase(int period) {
      // True for the first period ticks of each 2*period cycle. Example: with period 4, ticks 0-3
      // are on and ticks 4-7 are off.
      if (blinkTick % (period << 1) < period) {
         return true;
      } else {
         return false;
      }
   }

   static final boolean drawAnimatedSprite(Graphics graphics, int period, int x, int y, int flags, int bytesIndex, int spriteIndex, int frame) {
      // Draws only in the on half of the blink and reports whether it drew.
      if (isBlinkPhase(period)) {
         sprites[spriteIndex].setFrame(frame);
         sprites[spriteIndex].drawFrame(graphics, loadBytes(bytesIndex), x, y, flags);
         return true;
      } else {
         return false;
      }
   }

   static final void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int maxValue, int value, int fillColor, int borderColor) {
      renderer.setGraphics(graphics);
      if (value > maxValue) {
         value = maxValue;
      } else if (value < 0) {
         value = 0;
      }

      int scaled;
      // The width is scaled in 8.8 fixed point after value is clamped to 0..maxValue. Example:
      // width 88, max 9, value 4 give 22528/9=2503, 2503*4=10012, then 10012>>8=39 px.
      int fillWidth = (scaled = (width << 8) / maxValue * value) >> 8;
      renderer.setClipRect(x, y, width + 2, height + 2);
      renderer.setColor(fillColor);
      renderer.fillRoundRect(x + 1, y, fillWidth, height, 2, 2);
      renderer.setColor(borderColor);
      renderer.drawRoundRect(x, y, width, height, 2, 2);
   }

   static final int blendColor(int from, int to, int step, int total) {
      if (from == to) {
         return from;
      } else {
         // Each RGB channel is interpolated in 12-bit fixed point; the top byte of from is
         // dropped. Example: red from 0 to 255 at step 1 of 2 gives (1044480/2)>>12=127.
         int r = from >> 16 & 255;
         int g = from >> 8 & 255;
         int b = from & 255;
         int blendedR = r + (((to >> 16 & 255) - r << 12) * step / total >> 12) << 16;
         int blendedG = g + (((to >> 8 & 255) - g << 12) * step / total >> 12) << 8;
         int blendedB = b + (((to & 255) - b << 12) * step / total >> 12);
         return blendedR | blendedG | blendedB;
      }
   }

   static final void buildMainMenuItems() {
      addMenuItem(1966080);
      addMenuItem(1966081);
      addMenuItem(2031616);
      addMenuItem(3);
      addMenuValue(0, frameCounter3);
   }

   static final void buildOptionItems() {
      addMenuItem(4);
      if (mode == 1) {
         addMenuItem(29);
         addMenuItem(28);
         addMenuValue(18, 1);
      }

      addMenuItem(1);
      addMenuItem(21);
      addMenuItem(22);
      addMenuItem(15);
   }

   static final void buildIntroItems() {
      // Pops the state stack down to the root before choosing a screen.
      while(previousState(hoverIndex) != -1) {
         popState();
      }

      // 72 sets bits 8 and 64, which turn off pre-rendering and show the progress bar.
      cursorMode = 72;
      // On first run, loading happens in state 9, and queued command 26 then switches to state 7.
      if (isFirstRun()) {
         queueCommand(22, -1);
         queueCommand(26, 7);
         replaceState(9);
      } else {
         replaceState(7);
      }
   }

   static final boolean isFirstRun() {
      // A null backgroundImage means the menus are not loaded yet. The load commands are queued as
      // a side effect, so callers get the batch as well as the answer.
      if (backgroundImage == null) {
         queueCommand(1, 3);
         queueCommand(17, -1);
         queueCommand(27, -1);
         queueCommand(15, 32768);
         return true;
      } else {
         return false;
      }
   }

   static final void buildGameItems() {
      buildMainMenuItems();
      cursorMode = 72;
      queueCommand(24, -1);
      queueCommand(15, 65536);
      queueCommand(0, -1);
      queueCommand(9, -1);
      queueCommand(16, -1);
      queueCommand(7, -1);
      queueCommand(6, -1);
      queueCommand(1, 2);
      queueCommand(14, -1);
      queueCommand(27, -1);
      isFirstRun();
      // Command 23 pops the state once everything before it in the batch has loaded.
      queueCommand(23, -1);
   }

   static final void buildPauseItems() {
      // Mode 8 turns off pre-rendering and shows no progress bar during the batch.
      cursorMode = 8;
      queueCommand(25, -1);
      queueCommand(4, -1);
      addMenuItem(1966080);
      addMenuItem(1966081);
      queueCommand(16, -1);
      queueCommand(20, -1);
      // The batch ends by switching to state 3 when there is no save data, or to state 2
      // otherwise.
      if (hasNoSaveData()) {
         queueCommand(26, 3);
      } else {
         queueCommand(26, 2);
      }

   }
}
