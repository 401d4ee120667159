/*
 * Loads a scrolling tile map from numbered resources and draws it, together with a chain of actor
 * and effect draw commands and a HUD, into a back buffer that is then copied to the screen.
 * loadLayers reads each layer through decodeLayer into a header row in colBounds and a byte or
 * short tile array. drawScene, drawCommands and drawLayers then paint the visible tiles, skipping
 * clean ones unless render mode 1 is set. tickStates advances the HUD timers and phase machines
 * once per tick, and drawHud reads that state and rewrites the flags bits that record what it
 * drew. All of this state is static and shared.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all methods here work on one shared map, HUD and screen state.
 */
final class GameUtil extends Canvas implements Runnable {

   static GameUtil instance;
   private static Sprite[] font;
   private static Sprite background2;
   public static Player2 player2;
   public static int frameCounter2;
   static boolean musicEnabled;
   static int[] offsets = new int[12 + 2];
   static int frameCounter3 = 0;
   static int selectedIndex2;
   public static int currentLevel2;
   private static int clearPages;
   public static int mode;
   public static int cameraY;
   private static int rowCount = 0;
   private static Image backBuffer;
   private static Graphics backBuffer2;
   private static boolean needsRedraw;
   private static int clipTop2;
   private static byte[][] indexedTiles;
   private static short[][] colorTiles;
   /**
    * Per-layer header of 8 shorts: [0] and [1] are the width and height in tiles, [3] is passed to
    * insertOrderEntry and the value 2 marks the overlay layer, [5] feeds getScrollX/getScrollY,
    * [6] is 255 for byte tiles and otherwise selects short tiles, and bit 1 of [7] enables
    * drawing.
    */
   private static short[][] colBounds;
   private static int layerCount;
   private static int mapWidth;
   private static int mapHeight;
   private static int mapWidth2;
   public static int mapHeight2;
   static int overlayLayer;
   private static Sprite[] fontSet;
   static boolean clipBottom = false;
   /**
    * One int per visible tile row, with bit n set when column n of that row must be redrawn;
    * markDirtyRect uses at most 16 columns and 17 rows.
    */
   static int[] pixelCache;
   /**
    * Timer strip state, counted down by cameraX: 2 fades the strip in over 18 ticks, 1 holds it, 3
    * fades it out over 18 ticks, and 0 is idle.
    */
   private static int clipTop3;
   private static int cameraX;
   /**
    * Prompt arrow state, counted down by camY: 0 hidden, 1 sliding in over 18 ticks, 2 shown, 3
    * sliding out.
    */
   private static int cursorIdx;
   private static int camY;
   /**
    * The low 8 bits hold a one-hot HUD phase (1, 2, 4, 8, 16, 32 or 64), bits 8 to 19 the last
    * target count and bits 20 to 31 the last target total.
    */
   private static int animPhase;
   /**
    * Countdown for the animPhase steps, reloaded to 18 at most of them.
    */
   private static int currentSoundIndex;
   public static int energy;
   private static int energyFlashTimer;
   /**
    * Bits 256, 512, 1024, 2048 and 4096 record which HUD parts drawHud drew last time, 8192 keeps
    * the timer up, 16384 hides the HUD and 32 forces both strips to be cleared.
    */
   public static int flags;
   private static int focusIndex;
   private static HudSprite hudPanel;
   private static HudSprite mainPanel;
   private static HudSprite arrowWidget;
   static int coins = 0;
   static int angle = 0;
   static int buttonMask = 0;
   static int bonus2;
   public static int deltaY;
   static byte[][] cursorScale = new byte[][]{{1, 4, 1, 4}, {1, 16, 1, 16}};
   static short[][] cursorPos = new short[2][2];
   private static int savedX;
   private static int savedY;
   public static int alphaValue;
   public static int alphaMax;
   private static int anchorX2;
   private static int anchorY;
   private static int[] adpcmStepSizes;
   private static int blockCols;
   private static int attempts;
   private static short[] edgeTable;
   private static short[] fillTable;
   static byte[] blendTable;
   static int hoverIndex = -1;
   static int blinkTick;
   static GraphicsContext screen;
   private static boolean gridVisible;
   private static int drawDepth = 0;
   private static boolean redrawNeeded;
   private static int pageId;
   static int lastIndex;
   private static boolean hasSelection = false;
   private static InputStream resourceStream;
   static final byte[] frameSpeeds = new byte[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
   static final byte[] heightTable = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

   // Reads the seven little-endian header values of a layer, then its tile map
   // (one byte per tile when the header's type is 255, two bytes otherwise).
   private static void decodeLayer(byte[] data, int layer) {
      // Each header value is a low byte followed by a high byte, so the bytes 0x34, 0x12 give
      // 0x1234; the seven values take 14 bytes and the tiles start right after them.
      int start = 0;
      short[] header = colBounds[layer];
      int highPos = start + 1;
      int low = data[start] & 255;
      int pos = highPos + 1;
      header[0] = (short)((low | (data[highPos] & 255) << 8) & '\uffff');
      header = colBounds[layer];
      highPos = pos + 1;
      low = data[pos] & 255;
      pos = highPos + 1;
      header[1] = (short)((low | (data[highPos] & 255) << 8) & '\uffff');
      header = colBounds[layer];
      highPos = pos + 1;
      low = data[pos] & 255;
      pos = highPos + 1;
      header[2] = (short)((low | (data[highPos] & 255) << 8) & '\uffff');
      header = colBounds[layer];
      highPos = pos + 1;
      low = data[pos] & 255;
      pos = highPos + 1;
      header[3] = (short)((low | (data[highPos] & 255) << 8) & '\uffff');
      header = colBounds[layer];
      highPos = pos + 1;
      low = data[pos] & 255;
      pos = highPos + 1;
      header[4] = (short)((low | (data[highPos] & 255) << 8) & '\uffff');
      header = colBounds[layer];
      highPos = pos + 1;
      low = data[pos] & 255;
      pos = highPos + 1;
      header[5] = (short)((low | (data[highPos] & 255) << 8) & '\uffff');
      header = colBounds[layer];
      highPos = pos + 1;
      low = data[pos] & 255;
      pos = highPos + 1;
      header[6] = (short)((low | (data[highPos] & 255) << 8) & '\uffff');
      // frameSpeeds holds 3 for every level, so layers 3 and up are entered in the draw order with
      // header[3] as their key.
      if(frameSpeeds[currentLevel2] <= layer) {
         insertOrderEntry(0, colBounds[layer][3], layer);
      }

      // Tile count is width times height: a 40 by 20 layer has 800 tiles, read as 800 bytes or
      // 1600 bytes.
      int count = colBounds[layer][0] * colBounds[layer][1];
      int i;
      if((colBounds[layer][6] & '\uffff') == 255) {
         indexedTiles[layer] = new byte[count];

         for(i = 0; i < count; ++i) {
            highPos = pos + 1;
            int value = data[pos] & 255;
            indexedTiles[layer][i] = (byte)value;
            pos = highPos;
         }
      } else {
         colorTiles[layer] = new short[count];

         for(i = 0; i < count; ++i) {
            colorTiles[layer][i] = (short)(((data[pos++] & 255) | ((data[pos++] & 255) << 8)) & '\uffff');
         }
      }

   }

   /**
    * Layers come from the consecutive resources first to last, so loading 4 to 8 gives five layers
    * indexed 0 to 4.
    */
   private static void loadLayers(int first, int last) throws Exception {
      mapWidth = 0;
      mapHeight = 0;
      layerCount = last - first + 1;
      int lastLayer = layerCount - 1;
      colorTiles = new short[layerCount][];
      indexedTiles = new byte[layerCount][];
      colBounds = new short[layerCount][8];
      fontSet = new Sprite[layerCount];

      for(int i = 0; i < layerCount; ++i) {
         colBounds[i][0] = 0;
         colBounds[i][1] = 0;
         colBounds[i][2] = -1;
         colBounds[i][3] = -1;
         colBounds[i][4] = 0;
         colBounds[i][6] = 0;
         colBounds[i][5] = -1;
         // Only bit 1 of [7] is set here and decodeLayer never writes [7], so every layer but the
         // last starts enabled.
         colBounds[i][7] = (short) (i == lastLayer ? 0 : 1);
         byte[] data = readResource(first + i);
         decodeLayer(data, i);
         // mapWidth and mapHeight take the largest layer size in tiles and become pixels below at
         // 12 pixels per tile.
         mapWidth = Math.max(mapWidth, colBounds[i][0]);
         mapHeight = Math.max(mapHeight, colBounds[i][1]);
      }

      // Blocks are 30 by 18 tiles: a 60 by 36 tile map gives 2 by 2 blocks and a 4-entry
      // adpcmStepSizes array; sizes below one block give 0.
      blockCols = mapWidth / 30;
      attempts = mapHeight / 18;
      adpcmStepSizes = new int[blockCols * attempts];
      mapWidth *= 12;
      mapHeight *= 12;
      mapWidth2 = colBounds[lastLayer][0];
      mapHeight2 = colBounds[lastLayer][1];
      overlayLayer = -1;

      // The overlay is the first layer whose header[3] is 2; drawLayers never draws it as its own
      // layer and stamps it over layer heightTable[currentLevel2] instead.
      for(int i = 0; i < layerCount; ++i) {
         if(colBounds[i][3] == 2) {
            overlayLayer = i;
            break;
         }
      }

   }

   /**
    * colBounds and fontSet are left allocated; because layerCount becomes 0, releaseSprites called
    * after this skips its per-sprite clear loop.
    */
   private static void releaseLayers() {
      for(int i = 0; i < layerCount; ++i) {
         indexedTiles[i] = null;
         colorTiles[i] = null;
      }

      colorTiles = (short[][])null;
      indexedTiles = (byte[][])null;
      layerCount = 0;
   }

   private static int penultimateIndex() {
      return layerCount - 2;
   }

   private static int getLayerCount() {
      return layerCount;
   }

   private static int lastLayerIndex() {
      return layerCount - 1;
   }

   private static int getTileInfo(int layer, int index) {
      return colBounds[layer][index];
   }

   /**
    * The last layer never gets a sprite, which matches drawScene clearing its draw bit.
    */
   private static void placeLayer(int spriteId, int layer, int row) {
      if(layer != layerCount - 1) {
         fontSet[layer] = loadSprite(spriteId, true, true, 0);
         fontSet[layer].setRow(row);
      }
   }

   private static void releaseSprites() {
      for(int i = 0; i < layerCount; ++i) {
         if(fontSet[i] != null) {
            fontSet[i].clear();
            fontSet[i] = null;
         }
      }

      fontSet = (Sprite[])null;
   }

   // Draws the frame into the back buffer, then calls itself again to copy the buffer to the screen.
   static final void repaintScreen() {
      // Mode 3 is the copy pass: the full 192 by 208 clip is set only at the outer level before
      // the back buffer is blitted.
      if(getRenderMode() == 3) {
         if(drawDepth == 0) {
            screen.setClip(0, 0, 192, 208);
         }

         drawBackBuffer(screen.getGraphics(), 0, 0);
         return;
      }

      // Mode 1 makes drawLayers redraw every tile and ignore dirty bits, while drawDepth above
      // zero keeps drawScene from blinking its selection into the buffer.
      setRenderMode(1);
      Graphics previous = screen.getGraphics();
      screen.setGraphics(backBuffer2);
      ++drawDepth;
      redrawNeeded = true;
      // Bit 32 forces drawHud to clear both HUD strips, since the buffer is being redrawn whole.
      flags |= 32;
      if(!isHudHidden()) {
         drawBackground(false);
         drawHud(false, false);
         drawForeground();
         drawOverlay();
      }

      --drawDepth;
      // The screen's Graphics must be restored before the recursive call so the blit writes to the
      // real target rather than into the buffer.
      screen.setGraphics(previous);
      setRenderMode(3);
      // With mode 3 now set, this second call goes into the copy branch above.
      repaintScreen();
   }

   static final void drawScene(boolean scrolled) {
      prepareGraphics(screen.getGraphics(), false);
      // Disables the last layer, so drawLayers skips it even when a command names it.
      colBounds[lastLayerIndex()][7] &= ~1;
      int firstLayer = 0;
      int scroll;
      int scrollX = getScrollX(scroll = getTileInfo(0, 5));
      int scrollY = getScrollY(scroll);
      int startLayer = 0;
      // endLayer is layerCount minus 3: with 5 layers it is 2 and drawLayers paints layers 0 and
      // 1; later layers come only from type 0 draw commands.
      int endLayer = 0 + penultimateIndex() - 1;
      if(scrolled) {
         prepareLayers(0, endLayer, scrollX, scrollY);
      }

      // Setting 5 turns on clipBottom, which makes drawLayers flip each tile row through flipY.
      if(getSetting(5) != 0) {
         clipBottom = true;
      }

      if(scrolled) {
         drawScrolledLayers(scrollX, scrollY);
      } else {
         drawLayers(0, endLayer);
      }

      drawCommands();
      if((player2.stateFlags & 0x80000000) != 0 && !scrolled) {
         player2.refresh();
         prepareGraphics(screen.getGraphics(), false);
      }

      // Dirty bits are cleared only after every pass has used them, so the next frame redraws only
      // tiles marked after this point.
      clearDirtyRows();
      clipBottom = false;
      // On even blinkTick values the play area below the top strip gets a half-alpha (127) fill,
      // which makes the selection blink.
      if(hasSelection && drawDepth == 0 && blinkTick % 2 < 1) {
         prepareGraphics(screen.getGraphics(), false);
         drawTiledFill(screen.getGraphics(), 0, 10, 176, 186, 0, 127);
      }

   }

   // Walks the circular list of draw commands starting at deltaY.
   static final void drawCommands() {
      // The list is circular: the do-while draws deltaY first and stops when nextCommand comes
      // back to it, so a list of one entry draws once.
      int command = deltaY;

      do {
         int type = getCommandType(command);
         int arg = getCommandArg(command);
         // Actors are always drawn; other commands of kind 11 are drawn only while musicEnabled is
         // set.
         if(type == 1 || musicEnabled || getCommandKind(command) != 11) {
            if(type == 0) {
               // A type 0 command draws the single layer arg, since drawLayers excludes its upper
               // bound.
               drawLayers(arg, arg + 1);
            } else if(type == 1) {
               drawActor(arg);
            } else if(type == 2) {
               drawEffect(arg);
            } else if(type == 3) {
               drawExtra(arg);
            }
         }
      } while((command = nextCommand(command)) != deltaY);

   }

   static final void drawLayers(int from, int to) {
      prepareGraphics(screen.getGraphics(), false);

      for(int layer = from; layer < to; ++layer) {
         // A layer is drawn only if it is enabled, is not the overlay and its tile array for its
         // type has been loaded.
         if((colBounds[layer][7] & 1) != 0 && layer != overlayLayer && (colBounds[layer][6] != 255 || indexedTiles[layer] != null)
               && (colBounds[layer][6] != 65535 || colorTiles[layer] != null)) {
            int scroll;
            int scrollX = getScrollX(scroll = getTileInfo(layer, 5));
            int scrollY = getScrollY(scroll);
            int firstCol = scrollX / 12;
            int firstRow = scrollY / 12;
            // The viewport is 176 by 186 pixels of 12-pixel tiles: with scrollX 30, firstCol is 2,
            // lastCol is 17 and startX is -6, so the first column is partly off screen.
            int lastCol = (scrollX + 176 - 1) / 12;
            int lastRow = (scrollY + 186 - 1) / 12;
            int width = getTileInfo(layer, 0);
            Sprite tiles = fontSet[layer];
            int tile = firstCol + firstRow * width;
            // ++tile moves lastCol - firstCol + 1 tiles across a row, and adding rowSkip - 1 makes
            // the row step exactly width, landing back on firstCol.
            int rowSkip = width - (lastCol - firstCol);
            int startX = firstCol * 12 - scrollX;
            int y = firstRow * 12 - scrollY;

            for(int row = firstRow; row <= lastRow; ++row) {
               int x = startX;

               for(int col = firstCol; col <= lastCol; ++col) {
                  // Dirty bits are kept relative to the first visible tile, so col - firstCol
                  // stays within 0 to 15 and row - firstRow within 0 to 16.
                  if(getRenderMode() == 1 || isDirty(col - firstCol, row - firstRow)) {
                     // The 10 pixels added to y leave room for the top HUD strip.
                     int drawY = y + 10;
                     if(clipBottom) {
                        drawY = flipY(drawY) - 12;
                     }

                     drawTile(screen.getGraphics(), tiles, x + 0, drawY,
                           colBounds[layer][6] == 255 ? indexedTiles[layer][tile] & 255 : colorTiles[layer][tile] & 0xffff, colBounds[layer][6] & 0xffff);
                     // The overlay uses the same tile index, so it only lines up with layer
                     // heightTable[currentLevel2] when both layers share a width.
                     if(overlayLayer != -1 && layer == heightTable[currentLevel2]) {
                        drawOverlayTile(screen.getGraphics(), fontSet[overlayLayer], x + 0, drawY,
                              colBounds[overlayLayer][6] == 255 ? indexedTiles[overlayLayer][tile] & 255 : colorTiles[overlayLayer][tile] & 0xffff, colBounds[overlayLayer][6] & 0xffff);
                     }
                  }

                  Object cell = null;
                  x += 12;
                  ++tile;
               }

               y += 12;
               tile += rowSkip - 1;
            }
         }
      }

   }

   // One bit per tile column for each visible tile row.
   static final void initDirtyRows(int columns, int rows) {
      // columns is unused; each int row holds up to 32 column bits.
      pixelCache = new int[rows];
   }

   static final void clearDirtyRows() {
      int length = pixelCache.length;

      for(int i = 0; i < length; ++i) {
         pixelCache[i] = 0;
      }

   }

   static final void markDirty(int col, int row) {
      pixelCache[row] |= 1 << col;
   }

   static final boolean isDirty(int col, int row) {
      if((pixelCache[row] & 1 << col) != 0) {
         return true;
      }

      return false;
   }

   // Marks every on-screen tile covered by the rectangle {left, top, right, bottom} as dirty.
   static final void markDirtyRect(short[] rect) {
      // The 88 and 93 offsets are half the 176 by 186 viewport, so alphaValue and alphaMax act as
      // its centre: with alphaValue 200 the origin column is 112 / 12 = 9, and a rect left of 130
      // maps to column 10 - 9 = 1.
      int originCol = (alphaValue - 88) / 12;
      int originRow = (alphaMax - 93) / 12;
      int left = rect[0] / 12 - originCol;
      int top = rect[1] / 12 - originRow;
      int right = rect[2] / 12 - originCol;
      int bottom = rect[3] / 12 - originRow;
      // Rectangles wholly off screen are dropped; the rest are clamped to the 16 by 17 tile grid
      // before marking.
      if(left < 16 && right >= 0 && top < 17 && bottom >= 0) {
         int fromCol = clamp(left, 0, 15);
         int toCol = clamp(right, 0, 15);
         int fromRow = clamp(top, 0, 16);
         int toRow = clamp(bottom, 0, 16);

         for(int col = fromCol; col <= toCol; ++col) {
            for(int row = fromRow; row <= toRow; ++row) {
               markDirty(col, row);
            }
         }
      }

   }

   private static void initHud() {
      clipTop3 = 0;
      // Only the phase byte is reset to 1; the cached target counts in the upper bits are kept.
      animPhase &= -256;
      animPhase |= 1;
      energy = 0;
      flags = 32;
      focusIndex = -1;
      if(mode == 1) {
         // The mode 1 widgets are built once and reused by later calls; only their hidden bit
         // 0x1000000 is reset each time.
         if(hudPanel == null) {
            hudPanel = new HudSprite();
            hudPanel.sequence = loadSet(29, 0);
            hudPanel.addFillOverlay(0, -1, -1, -1, -1);
            hudPanel.setAnimId(2);
         }

         hudPanel.clearStateBits(16777216);
         if(mainPanel == null) {
            mainPanel = new HudSprite();
            mainPanel.addFillOverlay(0, -1, -1, -1, -1);
            mainPanel.setup(font[0], 0, 8222, 135, 5, 6, 0, -1);
         }

         short[] params = new short[]{0, 25};
         mainPanel.setParams(params);
         mainPanel.clearStateBits(16777216);
         if(arrowWidget == null) {
            arrowWidget = new HudSprite();
            arrowWidget.sequence = loadSet(28, 0);
            arrowWidget.addFillOverlay(0, -1, -1, -1, -1);
            arrowWidget.setAnimId(0);
            arrowWidget.setPosition(77, 196);
         }

         // The arrow starts hidden and drawHud clears this bit only while the prompt is showing.
         arrowWidget.addStateBits(16777216);
      }

   }

   public static final void setSelectedItem(int index) {
      focusIndex = index;
   }

   public static final void beginInput(int timer) {
      // Only the idle phase 1 can enter phase 2, where drawHud blinks the panel and shows 25 until
      // the countdown ends.
      if((animPhase >> 0 & 255) == 1) {
         animPhase &= -256;
         animPhase |= 2;
         currentSoundIndex = timer;
      }

   }

   public static final void pause2() {
      flags |= 16384;
   }

   public static final void startTransition(int duration) {
      // -1 selects the default 168 ticks and -2 a countdown that in practice never ends.
      if(duration == -1) {
         duration = 168;
      } else if(duration == -2) {
         duration = Integer.MAX_VALUE;
      }

      flags |= 8192;
      clipTop3 = 1;
      cameraX = duration;
      flags |= 32;
   }

   private static void tickStates() {
      if(mode == 1) {
         hudPanel.update();
         mainPanel.update();
         arrowWidget.update();
      }

      // Within 1440 timer ticks, which the display shows as 60, the timer is forced up: in state 1
      // the countdown is held at 10 so it never expires, and from state 0 the fade-in starts.
      if(offsets[6] <= 1440) {
         flags |= 8192;
         if(clipTop3 == 1) {
            cameraX = 10;
         } else if(clipTop3 == 0) {
            cameraX = 18;
            clipTop3 = 2;
         }
      }

      // The countdown is post-decremented, so a state changes on the tick after cameraX reaches 0:
      // 2 moves to 1 for 168 ticks, 1 to 3 for 18, and 3 to 0, which drops the timer flag.
      if(cameraX >= 0 && clipTop3 != 0 && cameraX-- == 0) {
         switch(clipTop3) {
         case 1:
            cameraX = 18;
            clipTop3 = 3;
            break;
         case 2:
            cameraX = 168;
            clipTop3 = 1;
            break;
         case 3:
            clipTop3 = 0;
            flags &= -8193;
         }
      }

      --camY;
      switch(cursorIdx) {
      case 0:
         // The prompt slides in when setting 6 is on and there is no current target, and slides
         // out once that stops holding.
         if(getSetting(6) != 0 && (!player2.isActive() || getSetting(0) == 0 || Player2.current == null)) {
            camY = 18;
            cursorIdx = 1;
         }
         break;
      case 1:
         if(camY == 0) {
            cursorIdx = 2;
         }
         break;
      case 2:
         if(getSetting(6) != 0 && (!player2.isActive() || getSetting(0) == 0 || Player2.current == null)) {
            break;
         }

         camY = 18;
         cursorIdx = 3;
         break;
      case 3:
         if(camY == 0) {
            cursorIdx = 0;
         }
      }

      --currentSoundIndex;
      switch(animPhase >> 0 & 255) {
      // Phase 2 returns to 1 when its countdown ends and then falls through, so a target that
      // appears during phase 2 still starts the target display.
      case 2:
         if(currentSoundIndex == 0) {
            animPhase &= -256;
            animPhase |= 1;
         }
         // falls through
      case 1:
         // In mode 1 the panel first slides out in phase 4; otherwise the target slides in at
         // phase 8. Phase 16 holds while the target exists, then phases 32 and 64 slide it out and
         // the panel back in, 18 ticks each.
         if(player2.isActive() && getSetting(0) != 0 && Player2.current != null && Player2.current.type != 36) {
            currentSoundIndex = 18;
            if(mode == 1) {
               animPhase &= -256;
               animPhase |= 4;
            } else {
               animPhase &= -256;
               animPhase |= 8;
            }
         }
         break;
      case 4:
         if(currentSoundIndex == 0) {
            currentSoundIndex = 18;
            animPhase &= -256;
            animPhase |= 8;
         }
         break;
      case 8:
         if(currentSoundIndex == 0) {
            currentSoundIndex = 18;
            animPhase &= -256;
            animPhase |= 16;
         }
         break;
      case 16:
         if(player2.isActive() && getSetting(0) != 0 && Player2.current != null && Player2.current.type != 36) {
            break;
         }

         currentSoundIndex = 18;
         animPhase &= -256;
         animPhase |= 32;
         break;
      case 32:
         if(currentSoundIndex == 0) {
            currentSoundIndex = 18;
            animPhase &= -256;
            animPhase |= 64;
         }
         break;
      case 64:
         if(currentSoundIndex == 0) {
            currentSoundIndex = 18;
            animPhase &= -256;
            animPhase |= 1;
         }
      }

      if(mode == 1 && isSettingChanged(8)) {
         flags |= 8;
      }

      frameCounter2 = 0;
   }

   private static void drawHud(boolean showHud, boolean forceTimer) {
      Sprite icons = loadSet(0, 30);
      boolean visible = (flags & 16384) == 0;
      boolean active = showHud & visible;
      boolean showEnergy = visible;
      // The target shows in phases 8, 16 and 32 (mask 56) and the mode 1 panel in phases 1, 2, 4
      // and 64 (mask 71).
      boolean showTarget = visible && (animPhase >> 0 & 255 & 56) != 0;
      boolean showPanel = visible && mode == 1 && (animPhase >> 0 & 255 & 71) != 0;
      boolean showItem = active && focusIndex != -1 && !forceTimer;
      boolean showPrompt = active && !showItem && cursorIdx != 0;
      boolean showTimer = active && (forceTimer || !showItem && (flags & 8192) != 0 && (offsets[6] != 0 || !showPrompt));
      boolean showArrow = showPrompt && !showTimer;
      boolean targetMoving = showTarget && (animPhase >> 0 & 255 & 16) == 0;
      // A strip is cleared when bit 32 or 16 asks for it, when a part drawn last frame is now
      // hidden, or, for the top strip, while the target is sliding; the bottom strip is also
      // cleared whenever an item or timer is drawn.
      boolean clearTop = !((flags & 32) == 0 && ((flags & 256) == 0 || showEnergy) && ((flags & 512) == 0 || showTarget)
            && ((flags & 1024) == 0 || showPanel) && !targetMoving);
      boolean clearBottom = !((flags & 32) == 0 && (flags & 16) == 0 && ((flags & 4096) == 0 || showTimer) && (flags & 2048) == 0
            && !showItem && !showTimer);
      // Energy is skipped when it was drawn last frame and nothing changed, unless bit 1 asks for
      // it or a flash is running.
      boolean drawEnergy = showEnergy && (clearTop || (flags & 1) != 0 || (flags & 256) == 0 || energy != 0);
      boolean drawTarget = showTarget && (clearTop || (flags & 2) != 0 || (flags & 512) == 0 || (animPhase >> 0 & 255 & 16) == 0);
      int spare = 0;
      boolean timerVisible = showTimer;
      screen.setClip(0, 0, 176, 208);
      screen.setColor(0);
      if(clearTop || clearBottom) {
         if(clearTop) {
            screen.fillRect(0, 0, 176, 10);
         }

         if(clearBottom) {
            screen.fillRect(0, 196, 176, 12);
         }
      }

      if(drawEnergy) {
         int count = player2.getCount();
         int total = player2.getTotal();
         // While energy is set, flashing icons are on for two ticks and off for two, following
         // energyFlashTimer modulo 4.
         boolean flashOn = !(energy != 0 && energyFlashTimer % 4 >= 2);
         int x = 2;
         int y = 1;

         for(int i = 1; i <= total; ++i) {
            boolean lit;
            // Bit 16 of energy flashes every icon; otherwise only the icon whose number equals
            // energy flashes.
            if(energyFlashTimer != 0 && ((energy & 16) != 0 || energy == i)) {
               lit = flashOn;
            } else {
               lit = i <= count;
            }

            icons.draw(screen.getGraphics(), lit ? 3 : 2, x, y, 0, 0, 0);
            x += 5;
            // Icons sit 5 pixels apart, 13 to a row, and each new row starts 9 pixels higher: with
            // a total of 20, icons 14 to 20 are drawn at y -8.
            if(i % 13 == 0) {
               x = 2;
               y -= 9;
            }
         }
      }

      // The timer is post-decremented, so energy is cleared on the draw after it reaches 0.
      if(energyFlashTimer-- == 0) {
         energy = 0;
      }

      if(drawTarget) {
         int offsetY = 0;
         switch(animPhase >> 0 & 255) {
         case 8:
            // In phase 8 the offset goes from -10 to 0 as the countdown runs from 18 to 0, sliding
            // the icons down into view; phase 32 reverses this.
            offsetY = -10 * currentSoundIndex / 18;
            break;
         case 32:
            offsetY = -10 + 10 * currentSoundIndex / 18;
         }

         int count;
         int total;
         if(player2.isActive() && getSetting(0) != 0 && Player2.current != null && Player2.current.type != 36) {
            count = Player2.current.getCount();
            total = Player2.current.getTotal();
            // Count and total are cached 12 bits each in animPhase, so the icons keep their last
            // values while sliding out after the target is gone.
            animPhase = (count & 4095) << 8 | (total & 4095) << 20 | animPhase & 255;
         } else {
            count = animPhase >> 8 & 4095;
            total = animPhase >> 20 & 4095;
         }

         int x = 170;

         // Target icons are drawn right to left from x 170, 5 pixels apart.
         for(int i = 1; i <= total; ++i) {
            icons.draw(screen.getGraphics(), i <= count ? 1 : 0, x, 1 + offsetY, 0, 0, 0);
            x -= 5;
         }
      }

      if(mode == 1) {
         if(showPanel) {
            int offsetY = 0;
            int layer = 0;
            short value = (short)offsets[3];
            switch(animPhase >> 0 & 255) {
            case 2:
               value = 25;
               // In phase 2 the panel alternates to layer 2 for three of every six ticks.
               if(currentSoundIndex % 6 < 3) {
                  layer = 2;
               }
               break;
            case 4:
               offsetY = -10 + 10 * currentSoundIndex / 18;
               break;
            case 64:
               offsetY = -10 * currentSoundIndex / 18;
            }

            hudPanel.setPosition(122, 1 + offsetY);
            short[] params = new short[]{value, 25};
            mainPanel.setParams(params);
            mainPanel.setLayer(layer);
            mainPanel.setPosition(135, 5 + offsetY);
            hudPanel.drawAtPosition(!clearTop);
            mainPanel.drawAtPosition(!clearTop);
         }

         if(showArrow) {
            int offsetY = 0;
            switch(cursorIdx) {
            case 1:
               offsetY = 10 * camY / 18;
               break;
            case 3:
               offsetY = 10 - 10 * camY / 18;
            }

            arrowWidget.clearStateBits(16777216);
            arrowWidget.setPosition(77, 196 + offsetY);
         } else {
            arrowWidget.addStateBits(16777216);
         }

         arrowWidget.drawAtPosition(!clearBottom);
      }

      if(timerVisible) {
         // The timer is drawn with font row 2 when it reads 0 or, while held in its last 1440
         // ticks, outside the blink phase, so it blinks in its last minute.
         if(offsets[6] != 0 && (clipTop3 != 1 || offsets[6] > 1440 || isBlinkPhase(12))) {
            font[0].setRow(0);
         } else {
            font[0].setRow(2);
         }

         // The shown value rounds ticks up to units of 24: 25 ticks shows 2 and 24 shows 1.
         font[0].drawNumber(screen.getGraphics(), readStreamBytes(8221), (offsets[6] + 24 - 1) / 24, 88, 202, 3);
         if(showTimer && !forceTimer) {
            int alpha = 0;
            switch(clipTop3) {
            case 2:
               // In state 2 the cover fades from 255 to 0 as cameraX counts down, revealing the
               // timer; state 3 fades it back to 255.
               alpha = 255 * cameraX / 18;
               break;
            case 3:
               alpha = 255 - 255 * cameraX / 18;
            }

            if(alpha != 0) {
               drawTiledFill(screen.getGraphics(), 0, 196, 176, 12, 0, alpha);
            }
         }
      }

      if(showItem) {
         drawIconNumber(screen.getGraphics(), 12, 88, 202, 3, focusIndex, 0, 2);
      }

      // Only the 8192 and 16384 bits survive; the bits below are rebuilt from what was shown, so
      // bits 1, 2, 8, 16 and 32 last for a single draw.
      flags &= 24576;
      if(showEnergy) {
         flags |= 256;
      }

      if(showTarget) {
         flags |= 512;
      }

      if(showPanel) {
         flags |= 1024;
      }

      if(showItem) {
         flags |= 2048;
      }

      if(showTimer) {
         flags |= 4096;
      }

   }

}
