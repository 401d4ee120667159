/*
 * Draws and drives a paused overview map of the level's rooms, and keeps two small static pools
 * used by the rest of the game. While isPaused is set, updateInput reads keys to toggle zoom and
 * scroll the view centre. renderFrame2 then turns that centre into a clamped map rectangle and
 * draws the side legend, the room grid through drawMapLayer and drawEdges, and a title bar whose
 * scroll arrows updateInput left in hudFlags. A pool of 86 AnimatedSprite units is handed out by
 * acquireUnit and returned by releaseUnit, and each spawned unit is also entered into a
 * priority-ordered ring of 40 two-word slots in scoreTable, which allocBoard uses too. initSlots
 * and initUnitPool must run before any unit is spawned.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class World extends Canvas implements Runnable {
   private static FrameTable[] sprites;
   private static AnimatedSprite bannerBackdrop;
   public static FrameTable[] animations = new FrameTable[28];
   private static FrameTable activeLayer;
   public static Guard player2;
   public static int actorCount;
   static byte actionCount;
   static int elapsedTicks = 0;
   static int frameCounter;
   public static int currentLevel;
   public static int score;
   /**
    * One row per level; tileAt treats the id in column 6 of the current level's row as an empty
    * tile.
    */
   private static short[][] collisionMap2;
   /**
    * Map size in units; drawMapLayer divides by 16 for tiles and steps 30 by 18 tiles per room.
    */
   private static int mapWidth;
   private static int mapHeight;
   /**
    * updateInput divides this by 30 to count the map's room columns.
    */
   private static int bounceY;
   /**
    * updateInput divides this by 18 to count the map's room rows.
    */
   public static int columns;
   public static int highlightIndex;
   public static int flags;
   /**
    * X of the overview view centre in map units, clamped by updateInput.
    */
   static int frameTick = 0;
   /**
    * Y of the overview view centre in map units, clamped by updateInput.
    */
   static int mapOffsetY = 0;
   /**
    * Horizontal map scale in 256ths, so pixels = units * bufferWidth >> 8; the overview toggles it
    * between 32 and 16.
    */
   static int bufferWidth = 128;
   /**
    * Vertical map scale in 256ths, toggled together with bufferWidth.
    */
   static int brightness = 128;
   /**
    * Extra room added to the upper scroll bound for frameTick; set on each zoom change.
    */
   static int cursorRow = 0;
   static int cursorCol = 0;
   /**
    * While clear, updateInput and renderFrame2 return false at once.
    */
   static boolean isPaused = false;
   /**
    * Visible map rectangle as left, top, right, bottom in map units, filled by renderFrame2.
    */
   static int[] itemCounts;
   /**
    * Blend weight from 0 to 8 for the pulsing colors; animReverse picks the step direction.
    */
   static int animFrame = 0;
   static boolean animReverse = false;
   static FrameTable currentMenu = null;
   /**
    * Scroll arrow bits read by drawHud: 1 left, 2 right, 4 up, 8 down.
    */
   static int hudFlags = 0;
   /**
    * Unit pool; dataBuffer holds -1 for a free entry or the entry's own index when in use.
    */
   static AnimatedSprite[] effects;
   /**
    * Number of pool units currently in use.
    */
   static int focusIndex;
   static byte[] dataBuffer;
   /**
    * 40 slots of two ints: a packed entry word (-1 when free) and a word with two 16-bit links.
    */
   public static int[] scoreTable;
   public static int keyState;
   /**
    * First slot of the ring, or -1 when empty.
    */
   public static int entityHead;
   /**
    * Last slot of the ring, or -1 when empty.
    */
   public static int gameTime;
   /**
    * Three boards of 25 ints; index 15 holds -1 while a board is free.
    */
   private static int[][] boardLayout = (int[][])null;
   private static int[][] levelGrid = (int[][])null;
   private static int[][][] animTable = (int[][][])null;
   private static int[] boardStatus = null;
   private static int[] boardSize = null;
   private static int anchorX;
   private static int anchorY;
   private static int currentX;
   private static int currentY;
   private static int dragStartX;
   private static int dragStartY;
   private static int cursorPos;
   static short[] paletteColors;
   /**
    * Room cell whose box gets the player2 marker.
    */
   private static int focusSlot = 0;
   /**
    * Per-room flags, tested as bits 1, 2, 4 and 8.
    */
   private static int[] tileFlags;
   public static byte difficulty = 0;
   private static short[] codeTableA;
   private static short[] codeTableB;
   private static short[][] objectRects;
   private static byte[] actorSlotIndex;
   private static short[] animFrames;
   private static short[] animTimes;
   static byte modeIndex = 0;
   static byte[] packedData;
   static boolean hasKeyState;
   static long startTime;
   static int delay;
   public static int lastKey = -1;
   static int screenTimer;
   static Graphics screenGraphics;
   private static int animState;
   /**
    * While nonzero, text, swatches and soft keys are not drawn.
    */
   private static int drawLock = 0;
   /**
    * Set to request a full repaint of the legend band under the map.
    */
   private static boolean needsRedraw;
   private static int cursorBlink;
   static int introStep;
   private static boolean inputLocked = false;
   static byte[] keyMap = new byte[28];
   private static InputStream resourceStream;

   /**
    * Handles keys for the overview map and returns isPaused, so callers get false when it is not
    * paused; it also claims the soft keys and sets inputLocked. Only one action is taken per call,
    * in the order reset, zoom toggle, then up, down, left and right, each scrolling 32 map units.
    */
   private static boolean updateInput() {
      if (!isPaused) {
         return false;
      } else {
         setSoftKeys(8212, -1);
         inputLocked = true;
         if (itemCounts == null) {
            itemCounts = new int[4];
         }

         boolean zoomChanged = false;
         int dx = 0;
         int dy = 0;
         if (isKeyPressed(262144)) {
            resetCursor();
         } else if (isKeyPressed(1)) {
            zoomChanged = true;
            // Both scales toggle together between 32 and 16; from the starting 128 the first press
            // gives 16.
            bufferWidth = bufferWidth == 32 ? 16 : 32;
            brightness = brightness == 32 ? 16 : 32;
         } else if (wasHeld(16388)) {
            dy = -32;
         } else if (wasHeld(33024)) {
            dy = 32;
         } else if (wasHeld(4112)) {
            dx = -32;
         } else if (wasHeld(8256)) {
            dx = 32;
         }

         if (zoomChanged || dx != 0 || dy != 0) {
            // Half the view in map units: 240 px times 256 over the scale, halved, so 960 at scale
            // 32 and 1920 at 16; the height uses the 182 px map area.
            int viewW = 30720 / bufferWidth;
            int viewH = 23296 / brightness;
            // Room columns and rows that fit on screen, a room being 30 by 18 tiles of 16*scale>>8
            // px; at scale 32 that gives 240/60-1 = 3 columns and 182/36 = 5 rows, at 16 it gives
            // 7 and 10.
            int maxCol = (240 / ((16 * bufferWidth >> 8) * 30)) - 1;
            int maxRow = (182 / ((16 * brightness >> 8) * 18));
            // A zoom change recentres on the anchor and widens the upper scroll bounds by 64 units
            // for each visible room column and row, matching the 64-unit gaps drawn between rooms.
            if (zoomChanged) {
               frameTick = anchorX;
               mapOffsetY = anchorY;
               cursorRow = 64 * maxCol;
               cursorCol = 64 * maxRow;
            }

            // The edge tests below compare against the same lower and upper bounds passed here.
            frameTick = clampIndex(frameTick + dx, viewW, mapWidth - viewW + cursorRow);
            mapOffsetY = clampIndex(mapOffsetY + dy, viewH, mapHeight - viewH + cursorCol);
            // Show all four scroll arrows, then hide those at a map edge.
            hudFlags |= 15;
            // Left and right arrows depend on the edges only when the map has more room columns
            // than fit; otherwise both stay hidden.
            if (maxCol < bounceY / 30) {
               if (frameTick == viewW) {
                  hudFlags &= -2;
               }

               if (frameTick == mapWidth - viewW + cursorRow) {
                  hudFlags &= -3;
               }
            } else {
               hudFlags &= -2;
               hudFlags &= -3;
            }

            // The row fit also counts the scaled 64-unit gap under each room, so at scale 32 it is
            // 182/(36+8) = 4.
            int rowsVisible = 182 / ((16 * brightness >> 8) * 18 + ((64 * brightness) >> 8));
            if (rowsVisible < columns / 18) {
               if (mapOffsetY == viewH) {
                  hudFlags &= -5;
               }

               if (mapOffsetY == mapHeight - viewH + cursorCol) {
                  hudFlags &= -9;
               }
            } else {
               hudFlags &= -5;
               hudFlags &= -9;
            }
         }

         return isPaused;
      }
   }

   /**
    * Draws one overview frame and returns isPaused; it writes into itemCounts without a check, so
    * updateInput must have allocated it first.
    */
   private static boolean renderFrame2() {
      if (!isPaused) {
         return false;
      } else {
         drawSidePanel();
         screenGraphics.setClip(0, 56, 240, 182);
         int halfW = 30720 / bufferWidth;
         int halfH = 23296 / brightness;
         // Scaled gaps between room rows; adding them lets the bottom bound reach past mapHeight.
         int extraH = ((mapHeight / 18) - 1) * ((64 * brightness) >> 8);
         // The rectangle around the view centre, clipped to the map below; for example a centre x
         // of 500 with half width 960 gives left -460, which is raised to 0.
         itemCounts[0] = frameTick - halfW;
         itemCounts[1] = mapOffsetY - halfH;
         itemCounts[2] = frameTick + halfW;
         itemCounts[3] = mapOffsetY + halfH + extraH;
         if (itemCounts[0] < 0) {
            itemCounts[0] = 0;
         }

         if (itemCounts[1] < 0) {
            itemCounts[1] = 0;
         }

         if (itemCounts[2] > mapWidth) {
            itemCounts[2] = mapWidth;
         }

         if (itemCounts[3] > mapHeight + extraH) {
            itemCounts[3] = mapHeight + extraH;
         }

         // Center the map when it fits entirely inside the view.
         int padX = 0;
         // The map fits only when both sides were clipped, and the spare width is split evenly; a
         // 1600-unit map at scale 32 is 200 px wide and gets 20 px on each side.
         if (itemCounts[0] == 0 && itemCounts[2] == mapWidth) {
            padX += (240 - (mapWidth * bufferWidth >> 8)) >> 1;
         }

         int padY = 56;
         if (itemCounts[1] == 0 && itemCounts[3] == mapHeight + extraH) {
            padY += (182 - ((mapHeight + extraH) * brightness >> 8)) >> 1;
         }

         clearPanel();
         drawMapLayer(itemCounts, padX, padY);
         drawHud();
         if (drawLock == 0) {
            drawSoftKeys();
         }

         // animFrame ping-pongs between 0 and 8 one step per frame, and the direction flips at
         // each end.
         if (animFrame < 8 || animFrame > 0) {
            if (animReverse) {
               animFrame++;
            } else {
               animFrame--;
            }
         }

         if (animFrame == 0) {
            animReverse = true;
         } else if (animFrame == 8) {
            animReverse = false;
         }

         return isPaused;
      }
   }

   /**
    * Draws every non-empty room inside bounds as a filled box, stepping one room (30 tiles) at a
    * time across and one room (18 tiles) at a time down each column. A room is 480 by 288 units
    * scaled, spaced by a further 64 scaled units; at scale 32 that is 60 by 36 px with 8 px gaps.
    */
   private static void drawMapLayer(int[] bounds, int originX, int originY) {
      int stepX = 480 * bufferWidth >> 8;
      int stepY = 288 * brightness >> 8;
      int gapX = 64 * bufferWidth >> 8;
      int gapY = 64 * brightness >> 8;
      // Screen positions of the snapped first and last cells, measured from the rectangle's left
      // and top bounds and offset by the origin.
      int x0 = originX + (((snapToCellX(bounds[0]) - bounds[0])) * bufferWidth >> 8);
      int y0 = originY + (((snapToCellY(bounds[1]) - bounds[1])) * brightness >> 8);
      int x1 = originX + (((snapToCellX(bounds[2] + 480 - 1) - bounds[0])) * bufferWidth >> 8);
      int y1 = originY + (((snapToCellY(bounds[3] + 288 - 1) - bounds[1])) * brightness >> 8);
      int tmpA = 0;
      int col = snapToCellX(bounds[0]) / 16;

      for(int tmpB = 0; x0 <= x1; x0 += stepX + gapX) {
         int row = snapToCellY(bounds[1]) / 16;
         if (col >= mapWidth / 16) {
            break;
         }

         int tmpC = 0;

         for(int py = y0; py < y1 - 1; py += stepY + gapY) {
            int cell = cellIndex(col * 16, row * 16);
            // A room is drawn only if its first tile row has a tile and it carries flag 1, 2 or 4,
            // or if getStat(7) is nonzero, which shows unflagged rooms as well.
            if (!isEmptyColumn(col, row) && (hasTileFlag(cell, 1) || getStat(7) != 0 || hasTileFlag(cell, 2) || hasTileFlag(cell, 4))) {
               fillArea(x0, py, blendColor(tileColor(cell, true), tileColor(cell, false), animFrame, 8), stepX, stepY);
               if (hasTileFlag(cell, 4)) {
                  drawCenterBox(x0, py, stepX, stepY, hasTileFlag(cell, 8) ? 16776960 : 16777215);
               }

               drawEdges(col, row, x0, py, stepX, stepY, hasTileFlag(cell, 1));
               // The focused room gets a marker at player2's tile position, converted into pixels
               // inside the room box.
               if (focusSlot == cell) {
                  int marker = 0;
                  drawHighlight(x0 + ((player2.x / 16 - col) * (16 * bufferWidth >> 8)), py + ((player2.y / 16 - row) * (16 * brightness >> 8)), blendColor(65280, 16777215, animFrame, 8));
               }
            }

            row += 18;
         }

         col += 30;
      }

   }

   private static void fillArea(int x, int y, int color, int width, int height) {
      screenGraphics.setColor(color);
      screenGraphics.fillRect(x, y, width, height);
   }

   /**
    * Paints connectors in the gaps above and to the left of a room: a strip above each tile column
    * where getTileKind gives -1 both there and one row higher, and strips on the left for
    * qualifying rows. The colors come from the neighbouring room: 41727 when both rooms are
    * flagged 1, 17769 (the background) when the neighbour is unflagged and getStat(7) is 0, and
    * 1765 otherwise.
    */
   private static void drawEdges(int cellX, int cellY, int x, int y, int w, int h, boolean flagged) {
      int curX = cellX;
      int segH = 0;
      int tileStepX = 64 * bufferWidth >> 8;
      int tileStepY = 64 * brightness >> 8;
      int cellPxW = 16 * bufferWidth >> 8;
      int cellPxH = 16 * brightness >> 8;
      // The room height less two tile heights, split in three; at scale 32 that is (36 - 4) / 3 =
      // 10 px per left strip.
      segH = (h - 2 * cellPxH) / 3;
      int colorTop = 1765;
      int colorLeft = 1765;
      int unused = 0;
      // Pick the edge colors from the neighbouring rooms to the left and above.
      if (cellX != 0) {
         int leftCell;
         if (hasTileFlag(leftCell = cellIndex((cellX - 1) * 16, cellY * 16), 1) && flagged) {
            colorLeft = 41727;
         } else if (!hasTileFlag(leftCell, 1) && getStat(7) == 0) {
            colorLeft = 17769;
         }
      }

      int topCell;
      if (hasTileFlag(topCell = cellIndex(cellX * 16, (cellY - 1) * 16), 1) && flagged) {
         colorTop = 41727;
      } else if (!hasTileFlag(topCell, 1) && getStat(7) == 0) {
         colorTop = 17769;
      }

      for(; curX < cellX + 30; curX++) {
         int kindHere;
         int kindAbove;
         if ((kindHere = getTileKind(curX, cellY)) == -1 && (kindAbove = getTileKind(curX, cellY - 1)) == -1) {
            screenGraphics.setColor(colorTop);
            screenGraphics.fillRect(x + (curX - cellX) * cellPxW, y - tileStepY, cellPxW, tileStepY);
         }
      }

      for(int curY = cellY; curY < cellY + 18; curY++) {
         // Bit-mask test on the tile kind; a kind of -1 shifts 1 by 31 because Java masks the
         // shift count, which misses every bit of 3869, so empty tiles never qualify.
         if ((1 << getTileKind( cellX, curY) & 3869) != 0) {
            int kindAbove;
            if ((kindAbove = getTileKind( cellX, curY - 1)) != -1 || getTileKind( cellX - 1, curY - 1) != -1) {
               continue;
            }

            // Rows are grouped six at a time into three strips separated by one tile height; row 7
            // of a room lands in strip 1, at an offset of 10 + 2 = 12 px at scale 32.
            int offsetY = (curY - cellY) / 6 * (segH + cellPxH);
            screenGraphics.setColor(colorLeft);
            screenGraphics.fillRect(x - tileStepX, y + offsetY, tileStepX, segH);
         }
      }

   }

   /**
    * Uses the same color drawEdges gives to unflagged neighbours.
    */
   private static void clearPanel() {
      screenGraphics.setColor(17769);
      screenGraphics.fillRect(0, 56, 240, 182);
   }

   /**
    * Returns -1 for no tile or for the current level's empty id. Odd ids other than 255 are looked
    * up through Actor.tileAt; even ids and 255 are halved, so id 10 gives 5 and 255 gives 127.
    */
   private static int tileAt(int x, int y) {
      int tileId = getTileId(x, y);
      int unused = 0;
      if (tileId == (collisionMap2[getLastLevel2()][6] & '\uffff') || tileId == -1) {
         return -1;
      } else {
         return (tileId & 1) != 0 && tileId != 255 ? Actor.tileAt(tileId, 2) : tileId >> 1 & '\uffff';
      }
   }

   /**
    * True when all 30 tiles across the room width in the single given row are empty according to
    * tileAt; it scans horizontally only.
    */
   private static boolean isEmptyColumn(int startX, int row) {
      int unused = 0;

      for(int x = startX; x < startX + 30; x++) {
         int tile;
         if ((tile = tileAt(x, row)) != -1) {
            return false;
         }
      }

      return true;
   }

   /**
    * A box 96 by 96 units scaled, centred horizontally on x, with its bottom edge at y.
    */
   private static void drawHighlight(int x, int y, int color) {
      int w = 96 * bufferWidth >> 8;
      int h = 96 * brightness >> 8;
      screenGraphics.setColor(color);
      screenGraphics.fillRect(x - (w >> 1), y - h, w, h);
   }

   /**
    * A box 80 by 128 units scaled, centred in the room rectangle.
    */
   private static void drawCenterBox(int x, int y, int w, int h, int color) {
      int boxW = 80 * bufferWidth >> 8;
      int boxH = 128 * brightness >> 8;
      screenGraphics.setColor(color);
      screenGraphics.fillRect(x + (w >> 1) - (boxW >> 1), y + (h >> 1) - (boxH >> 1), boxW, boxH);
   }

   /**
    * Flag 4 is checked before 2, and 2 before 1. Flags 4 and 2 give the same pulsing pair, flag 1
    * returns one color for both cases so it does not pulse, and rooms with no flag get 2047. The
    * legend swatches reuse these colors.
    */
   static final int tileColor(int index, boolean bright) {
      if ((tileFlags[index] & 4) != 0) {
         if (bright) {
            return 16750080;
         } else {
            return 16765440;
         }
      } else if ((tileFlags[index] & 2) != 0) {
         if (bright) {
            return 16750080;
         } else {
            return 16765440;
         }
      } else if ((tileFlags[index] & 1) != 0) {
         if (bright) {
            return 41727;
         } else {
            return 41727;
         }
      } else {
         return 2047;
      }
   }

   /**
    * Redraws the 40 px title band with the level name and the arrows whose bits updateInput set:
    * left and right sit 8 px outside the centred name, up and down sit above and below it.
    */
   private static void drawHud() {
      screenGraphics.setClip(0, 16, 240, 40);
      screenGraphics.setColor(10301);
      screenGraphics.fillRect(0, 16, 240, 40);
      if (drawLock == 0) {
         FrameTable table = sprites[0];
         // The name width is measured so the side arrows clear it.
         int textWidth = table.measureString(getChunk(4135 + currentLevel));
         if ((hudFlags & 1) != 0) {
            currentMenu.paintCell(screenGraphics, 5, animFrame % 4, 120 - (textWidth / 2) - 8, 31, 0, 0, 0);
         }

         if ((hudFlags & 2) != 0) {
            currentMenu.paintCell(screenGraphics, 6, animFrame % 4, 120 + (textWidth / 2) + 8, 31, 0, 0, 0);
         }

         if ((hudFlags & 4) != 0) {
            currentMenu.paintCell(screenGraphics, 7, animFrame % 4, 116, 18, 0, 0, 0);
         }

         if ((hudFlags & 8) != 0) {
            currentMenu.paintCell(screenGraphics, 8, animFrame % 4, 116, 49, 0, 0, 0);
         }

         table.setPaletteIndex(0);
         table.drawTextLine(screenGraphics, getChunk(4135 + currentLevel), 120, 36, 3);
      }

   }

   /**
    * The static legend is drawn only when needsRedraw is set and drawLock is 0. needsRedraw is
    * cleared only in that branch, so while drawLock is set the band is blanked every frame. Every
    * unlocked frame, the two animated swatches are repainted with the same blends as flagged rooms
    * and the focus marker.
    */
   private static void drawSidePanel() {
      paintHud(true, isPaused);
      if (needsRedraw) {
         screenGraphics.setColor(0);
         screenGraphics.setClip(0, 238, 240, 82);
         screenGraphics.fillRect(0, 238, 240, 82);
         screenGraphics.setColor(16766976);
         screenGraphics.fillRect(0, 238, 240, 2);
         screenGraphics.fillRect(0, 302, 240, 2);
         if (drawLock == 0) {
            screenGraphics.setColor(41727);
            screenGraphics.fillRect(4, 258, 12, 12);
            screenGraphics.setColor(2047);
            screenGraphics.fillRect(4, 272, 12, 12);
            FrameTable table;
            (table = sprites[0]).setPaletteIndex(0);
            table.drawTextLine(screenGraphics, getChunk(16384), 21, 244, 20);
            table.drawTextLine(screenGraphics, getChunk(16385), 21, 258, 20);
            table.drawTextLine(screenGraphics, getChunk(16386), 21, 272, 20);
            table.drawTextLine(screenGraphics, getChunk(16387), 21, 286, 20);
            table.setPaletteIndex(2);
            table.drawTextLine(screenGraphics, getChunk(16391), 236, 258, 24);
            table.drawTextLine(screenGraphics, getChunk(16392), 236, 272, 24);
            table.drawTextLine(screenGraphics, getChunk(16393), 236, 286, 24);
            // The wider of the two value strings plus 4 px, so the two labels drawn at 236 minus
            // this width sit clear of them.
            int width1 = table.measureString(getChunk(16392));
            int width2;
            if ((width2 = table.measureString(getChunk(16393))) > width1) {
               width1 = width2;
            }

            width1 += 4;
            table.setPaletteIndex(0);
            table.drawTextLine(screenGraphics, getChunk(16388), 236, 244, 24);
            table.drawTextLine(screenGraphics, getChunk(16389), 236 - width1, 272, 24);
            table.drawTextLine(screenGraphics, getChunk(16390), 236 - width1, 286, 24);
            needsRedraw = false;
         }
      }

      if (drawLock == 0) {
         int colorA = blendColor(16750080, 16765440, animFrame, 8);
         screenGraphics.setColor(colorA);
         screenGraphics.fillRect(4, 244, 12, 12);
         int colorB = blendColor(65280, 16777215, animFrame, 8);
         screenGraphics.setColor(colorB);
         screenGraphics.fillRect(4, 286, 12, 12);
      }

   }

   /**
    * Takes the first free pool entry, marks it used by storing its own index, records that index
    * in the unit's offsetX and raises the live count.
    */
   public static final AnimatedSprite acquireUnit() {
      int slot;
      for(slot = 0; slot < 86 && dataBuffer[slot] != -1; slot++) {
      }

      effects[slot].setOffsetX(slot);
      dataBuffer[slot] = (byte)slot;
      focusIndex++;
      return effects[slot];
   }

   /**
    * If offsetY holds a ring slot, removes that slot only while it is still type 2 with this pool
    * index as its value, then resets the unit and frees the entry.
    */
   public static final void releaseUnit(int slot) {
      byte index = dataBuffer[slot];
      if (effects[index].getOffsetY() != -1) {
         removeSlotIfMatch(slot, 2, effects[index].getOffsetY());
      }

      effects[index].resetAnim();
      dataBuffer[slot] = -1;
      focusIndex--;
   }

   /**
    * The arrays are allocated and marked free only on the first call; later calls only zero the
    * live count.
    */
   private static void initUnitPool() {
      if (effects == null) {
         effects = new AnimatedSprite[86];
         dataBuffer = new byte[86];

         for(int index = 0; index < 86; index++) {
            dataBuffer[index] = -1;
         }

         for(int index = 0; index < effects.length; index++) {
            effects[index] = new AnimatedSprite();
         }
      }

      focusIndex = 0;
   }

   /**
    * Acts only on stored indices 1 to 85, so slot 0 and free slots (-1) are skipped.
    */
   private static void wakeUnit(int slot) {
      byte index;
      if ((index = dataBuffer[slot]) > 0 && index < 86) {
         effects[index].renderWithOffset(false);
      }

   }

   /**
    * Calls update on every pool unit that has animation data, whether or not its entry is in use.
    */
   private static void resetUnits() {
      for(int index = 0; index < 86; index++) {
         AnimatedSprite unit;
         if ((unit = effects[index]) != null && unit.animData != null) {
            unit.update();
         }
      }

   }

   /**
    * Allocates the table once and marks every slot free; the link words keep stale values until a
    * slot is reused. keyState counts the linked slots.
    */
   private static void initSlots() {
      if (scoreTable == null) {
         scoreTable = new int[80];
      }

      for(int index = 0; index < 40; index++) {
         scoreTable[index << 1] = -1;
      }

      keyState = 0;
      entityHead = -1;
      gameTime = -1;
   }

   // Slot word: type in bits 0-3, priority in bits 4-11, value in bits 12-31.
   private static int packSlot(int type, int priority, int value) {
      // For example, type 2, priority 5 and value 7 pack to 2 | 80 | 28672 = 28754.
      return (type & 15) << 0 | (priority & 255) << 4 | (value & 1048575) << 12;
   }

   private static int slotPriority(int slot) {
      return scoreTable[slot << 1] >> 4 & 255;
   }

   private static int slotType(int slot) {
      return scoreTable[slot << 1] >> 0 & 15;
   }

   private static int slotValue(int slot) {
      return scoreTable[slot << 1] >> 12 & 1048575;
   }

   // The second word of a slot holds its two ring links: low half and high half.
   private static int slotNext(int slot) {
      return scoreTable[(slot << 1) + 1] >> 0 & '\uffff';
   }

   /**
    * Rewrites the whole link word, keeping the other half as it was read.
    */
   private static void setSlotNext(int slot, int next) {
      int prev = slotPrev(slot);
      scoreTable[(slot << 1) + 1] = (next & '\uffff') << 0 | (prev & '\uffff') << 16;
   }

   private static int slotPrev(int slot) {
      return scoreTable[(slot << 1) + 1] >> 16 & '\uffff';
   }

   private static void setSlotPrev(int slot, int prev) {
      int next = slotNext(slot);
      scoreTable[(slot << 1) + 1] = (next & '\uffff') << 0 | (prev & '\uffff') << 16;
   }

   // Inserts a slot into the ring, kept ordered by priority.
   public static final int insertSlot(int type, int priority, int value) {
      // Priority ascends from the head, and the walk moves forward through slotPrev. A new entry
      // goes before the first entry whose priority is at least its own, or after the tail. With
      // priorities 3 then 7, inserting 5 stops at 7 and is spliced between them. Returns the slot
      // used.
      int packed = packSlot(type, priority, value);
      int index;
      // Picks the first slot whose entry word is -1.
      for(index = 0; index < 40 && scoreTable[index << 1] != -1; index++) {
      }

      int current = entityHead;
      scoreTable[index << 1] = packed;

      while(true) {
         if (current == -1) {
            gameTime = index;
            entityHead = index;
            setSlotNext(index, index);
            setSlotPrev(index, index);
            break;
         }

         if (slotPriority(current) >= priority) {
            if (current == entityHead) {
               setSlotNext(current, index);
               setSlotPrev(index, current);
               entityHead = index;
               setSlotPrev(gameTime, entityHead);
            } else {
               setSlotNext(index, slotNext(current));
               setSlotPrev(slotNext(current), index);
               setSlotPrev(index, current);
               setSlotNext(current, index);
            }
            break;
         }

         // The walk reached the tail without finding a priority as large: the new slot becomes the
         // tail, and its forward link wraps to the head.
         if (current == gameTime) {
            setSlotPrev(current, index);
            setSlotNext(index, current);
            setSlotPrev(index, entityHead);
            setSlotNext(entityHead, index);
            gameTime = index;
            break;
         }

         // Stops after a full lap back to the head.
         if ((current = slotPrev(current)) == entityHead) {
            break;
         }
      }

      keyState++;
      return index;
   }

   /**
    * Unlinks only when the slot still holds this type and value, so a slot reused by another entry
    * is left alone.
    */
   public static final void removeSlotIfMatch(int value, int type, int slot) {
      if ((scoreTable[slot << 1] >> 0 & 15) == type && (scoreTable[slot << 1] >> 12 & 1048575) == value) {
         unlinkSlot(slot);
      }
   }

   /**
    * Removing the head makes its forward neighbour the head and links it to the tail; removing the
    * tail makes its backward neighbour the tail; a lone slot only has its word freed. Every path
    * marks the slot free and lowers keyState.
    */
   private static void unlinkSlot(int slot) {
      if (slot == entityHead) {
         if (entityHead == gameTime) {
            scoreTable[slot << 1] = -1;
            keyState--;
            return;
         }

         setSlotNext(slotPrev(slot), gameTime);
         setSlotPrev(gameTime, slotPrev(slot));
         entityHead = slotPrev(slot);
         scoreTable[slot << 1] = -1;
         keyState--;
      } else if (slot == gameTime) {
         setSlotPrev(slotNext(slot), slotPrev(slot));
         setSlotNext(slotPrev(slot), slotNext(slot));
         gameTime = slotNext(slot);
         scoreTable[slot << 1] = -1;
         keyState--;
      } else {
         setSlotPrev(slotNext(slot), slotPrev(slot));
         setSlotNext(slotPrev(slot), slotNext(slot));
         scoreTable[slot << 1] = -1;
         keyState--;
      }

   }

   /**
    * Same reset as initSlots, but scoreTable must already exist.
    */
   public static final void clearSlots() {
      for(int index = 0; index < 40; index++) {
         scoreTable[index << 1] = -1;
      }

      keyState = 0;
      entityHead = -1;
      gameTime = -1;
   }

   /**
    * Drops type 1 entries whose actor index maps to -1 in actorSlotIndex; a free slot's -1 word
    * reads as type 15, so free slots are never unlinked.
    */
   public static final void pruneSlots() {
      for(int index = 0; index < 40; index++) {
         if (slotType(index) == 1 && actorSlotIndex[slotValue(index)] == -1) {
            unlinkSlot(index);
         }
      }

   }

   /**
    * Sets up a pool unit and registers it in the ring as type 2, with the unit's wrapWidth as
    * priority and its pool index as value; the returned ring slot is kept in offsetY, which
    * releaseUnit uses to remove it.
    */
   static final AnimatedSprite spawnUnit(int sequence, int x, int y, int layer, boolean flagged) {
      AnimatedSprite unit = acquireUnit();
      if (flagged) {
         unit.tickCount |= 1;
      }

      unit.animData = getLayer(0);
      unit.setMode(elapsedTicks);
      unit.setSequence(sequence);
      unit.addFlags(4115);
      unit.setPosition(x, y);
      unit.setLayerMode(layer);
      unit.setOffsetY(insertSlot(2, unit.wrapWidth, unit.offsetX));
      return unit;
   }

   /**
    * Claims the first free of three boards, copies the first 25 values into it and returns its
    * number, or -1 when all three are taken. Each claim also gets a fresh 40 by 10 animTable with
    * -1 in column 6 of every row, zeroed levelGrid counters, and a type 3 ring entry whose slot is
    * kept in boardSize.
    */
   static final int allocBoard(int[] values, int priority) {
      int boardIndex;
      int layer;
      if (boardLayout == null) {
         boardLayout = new int[3][25];
         levelGrid = new int[3][4];

         for(layer = 0; layer < 3; layer++) {
            boardLayout[layer][15] = -1;

            for(boardIndex = 0; boardIndex < 4; boardIndex++) {
               levelGrid[layer][boardIndex] = 0;
            }
         }

         animTable = new int[3][][];
         boardStatus = new int[3];

         for(layer = 0; layer < 3; layer++) {
            boardStatus[layer] = -1;
         }

         boardSize = new int[3];
      }

      layer = -1;

      for(boardIndex = 0; boardIndex < 3; boardIndex++) {
         if (boardLayout[boardIndex][15] == -1) {
            layer = boardIndex;
            break;
         }
      }

      if (layer == -1) {
         return layer;
      } else {
         animTable[layer] = new int[40][10];

         for(boardIndex = 0; boardIndex < 40; boardIndex++) {
            animTable[layer][boardIndex][6] = -1;
         }

         int[] layout = boardLayout[layer];

         for(boardIndex = 0; boardIndex < 25; boardIndex++) {
            layout[boardIndex] = values[boardIndex];
         }

         // Overwrites the value copied into index 24.
         layout[24] = 1;

         for(boardIndex = 0; boardIndex < 4; boardIndex++) {
            levelGrid[layer][boardIndex] = 0;
         }

         // Store the quotient in the high half and a step divisor for the remainder in the low half.
         int quotient = layout[23] / 13;
         int remainder;
         // Remainders above 6 become a negative divisor. For example, 30 gives quotient 2 and
         // remainder 4, stored as 2 << 16 | 13 / 4 = 131075; 25 gives quotient 1 and -13 / 1 = -13
         // in the low half. An exact multiple leaves the low half 0.
         if ((remainder = layout[23] % 13) != 0) {
            if (remainder > 6) {
               remainder = -13 / (13 - remainder);
            } else {
               remainder = 13 / remainder;
            }
         }

         layout[23] = quotient << 16 | remainder & '\uffff';
         boardSize[layer] = insertSlot(3, priority, layer);
         return layer;
      }
   }

}
