/*
 * Draws and drives a paused overview map of the level's rooms, and keeps two small static pools
 * used by the rest of the game. While isPaused is set, updateInput reads keys to toggle zoom and
 * scroll the view centre. renderFrame2 then turns that centre into a clamped map rectangle and
 * draws the side legend, the room grid through drawMapLayer and drawEdges, and a title bar whose
 * scroll arrows updateInput left in hudFlags. A pool of 86 AnimatedSprite units is handed out by
 * acquireUnit and returned by releaseUnit, and each spawned unit is also entered into a
 * priority-ordered ring of 40 two-word slots in entitySlots, which allocBoard uses too. initSlots
 * and initUnitPool must run before any unit is spawned.
 */

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class World extends Canvas implements Runnable {
    // ---- World.1 ----
   static FrameTable[] sprites;
   private static AnimatedSprite bannerBackdrop;
   /**
    * Holds 28 loaded resource slots, split into blocks by blockOffsets; a null entry means the
    * slot is not loaded. Twenty-eight shared frame tables; the load screen keeps slot 0 filled
    * only between its enter and leave phases.
    */
   public static FrameTable[] animations = new FrameTable[28];
   private static FrameTable activeLayer;
   public static Guard player2;
   public static int actorCount;
   static byte actionCount;
   static int elapsedTicks = 0;
   static int textFileIndex;
   public static int currentLevel;
   public static int facing;
   /**
    * One row per level; tileAt treats the id in column 6 of the current level's row as an empty
    * tile.
    */
   private static short[][] levelHeaders;
   /**
    * Map size in units; drawMapLayer divides by 16 for tiles and steps 30 by 18 tiles per room.
    */
   private static int mapWidth;
   private static int mapHeight;
   /**
    * updateInput divides this by 30 to count the map's room columns.
    */
   private static int collisionWidth;
   /**
    * updateInput divides this by 18 to count the map's room rows.
    */
   public static int collisionHeight;
   public static int highlightIndex;
   public static int flags;
   /**
    * X of the overview view centre in map units, clamped by updateInput.
    */
   static int viewCenterX = 0;
   /**
    * Y of the overview view centre in map units, clamped by updateInput.
    */
   static int viewCenterY = 0;
   /**
    * Horizontal map scale in 256ths, so pixels = units * mapScaleX >> 8; the overview toggles it
    * between 32 and 16.
    */
   static int mapScaleX = 128;
   /**
    * Vertical map scale in 256ths, toggled together with mapScaleX.
    */
   static int mapScaleY = 128;
   /**
    * Extra room added to the upper scroll bound for viewCenterX; set on each zoom change.
    */
   static int scrollSlackX = 0;
   static int scrollSlackY = 0;
   /**
    * While clear, updateInput and renderFrame2 return false at once.
    */
   static boolean isPaused = false;
   /**
    * Visible map rectangle as left, top, right, bottom in map units, filled by renderFrame2.
    */
   static int[] mapViewRect;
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
    * Unit pool; unitSlots holds -1 for a free entry or the entry's own index when in use.
    */
   static AnimatedSprite[] effects;
   /**
    * Number of pool units currently in use.
    */
   static int unitsInUse;
   static byte[] unitSlots;
   /**
    * 40 slots of two ints: a packed entry word (-1 when free) and a word with two 16-bit links.
    */
   public static int[] entitySlots;
   public static int entityCount;
   /**
    * First slot of the ring, or -1 when empty.
    */
   public static int entityHead;
   /**
    * Last slot of the ring, or -1 when empty.
    */
   public static int entityTail;
	/**
	 * Settled camera center in world pixels; cameraX and cameraY equal it except during a shake.
	 */
	private static int anchorX;
   private static int anchorY;
   private static int cameraTargetX;
   private static int cameraTargetY;
	/**
	 * Camera velocity per update in 8.8 fixed point, where 256 is one pixel.
	 */
	private static int cameraVelX;
   private static int cameraVelY;
   private static int shakeTicks;
	/**
	 * Current region rectangle (left, top, right, bottom) written by updateFocusRegion.
	 */
	static short[] paletteColors = new short[4];
   /**
    * Room cell whose box gets the player2 marker.
    */
   private static int focusSlot = 0;
   /**
    * Per-room flags, tested as bits 1, 2, 4 and 8.
    */
   static int[] tileFlags;
   public static byte difficulty = 0;
   private static short[] codeTableA;
   private static short[] codeTableB;
   private static short[][] objectRects;
	/**
	 * Maps object index to actor slot, or -1 while the object has no live actor; the inverse link
	 * is Actor.objectIndex.
	 */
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
    /**
     * Non-null only while paint is running a handler, so drawing code outside phase 1 would get
     * null here.
     */
    static Graphics screenGraphics;
   private static int animState;
   /**
    * While nonzero, text, swatches and soft keys are not drawn. Any non-zero value makes the
    * result panel and banner sprites skip drawing; paint sets it back to 0 before each frame.
    */
   private static int drawLock = 0;
   /**
    * Set to request a full repaint of the legend band under the map.
    */
   private static boolean needsRedraw;
   private static int messageMode;
   static int introStep;
   static boolean inputLocked = false;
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
         if (mapViewRect == null) {
            mapViewRect = new int[4];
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
            mapScaleX = mapScaleX == 32 ? 16 : 32;
            mapScaleY = mapScaleY == 32 ? 16 : 32;
         } else if (isKeyDown(16388)) {
            dy = -32;
         } else if (isKeyDown(33024)) {
            dy = 32;
         } else if (isKeyDown(4112)) {
            dx = -32;
         } else if (isKeyDown(8256)) {
            dx = 32;
         }

         if (zoomChanged || dx != 0 || dy != 0) {
            scrollMap(zoomChanged, dx, dy);
         }

         return isPaused;
      }
   }

   /**
    * Scrolls the overview by dx, dy map units within the map, recentring it on the anchor first
    * when zoomChanged, and shows the scroll arrows of the sides it can still move to.
    */
   private static void scrollMap(boolean zoomChanged, int dx, int dy) {
      // Half the view in map units: 240 px times 256 over the scale, halved, so 960 at scale
      // 32 and 1920 at 16; the height uses the 182 px map area.
      int viewW = 30720 / mapScaleX;
      int viewH = 23296 / mapScaleY;
      // Room columns and rows that fit on screen, a room being 30 by 18 tiles of 16*scale>>8
      // px; at scale 32 that gives 240/60-1 = 3 columns and 182/36 = 5 rows, at 16 it gives
      // 7 and 10.
      int maxCol = (240 / ((16 * mapScaleX >> 8) * 30)) - 1;
      int maxRow = (182 / ((16 * mapScaleY >> 8) * 18));
      // A zoom change recentres on the anchor and widens the upper scroll bounds by 64 units
      // for each visible room column and row, matching the 64-unit gaps drawn between rooms.
      if (zoomChanged) {
         viewCenterX = anchorX;
         viewCenterY = anchorY;
         scrollSlackX = 64 * maxCol;
         scrollSlackY = 64 * maxRow;
      }

      // The edge tests below compare against the same lower and upper bounds passed here.
      viewCenterX = clampIndex(viewCenterX + dx, viewW, mapWidth - viewW + scrollSlackX);
      viewCenterY = clampIndex(viewCenterY + dy, viewH, mapHeight - viewH + scrollSlackY);
      // Show all four scroll arrows, then hide those at a map edge.
      hudFlags |= 15;
      // Left and right arrows depend on the edges only when the map has more room columns
      // than fit; otherwise both stay hidden.
      if (maxCol < collisionWidth / 30) {
         if (viewCenterX == viewW) {
            hudFlags &= -2;
         }

         if (viewCenterX == mapWidth - viewW + scrollSlackX) {
            hudFlags &= -3;
         }
      } else {
         hudFlags &= -2;
         hudFlags &= -3;
      }

      // The row fit also counts the scaled 64-unit gap under each room, so at scale 32 it is
      // 182/(36+8) = 4.
      int rowsVisible = 182 / ((16 * mapScaleY >> 8) * 18 + ((64 * mapScaleY) >> 8));
      if (rowsVisible < collisionHeight / 18) {
         if (viewCenterY == viewH) {
            hudFlags &= -5;
         }

         if (viewCenterY == mapHeight - viewH + scrollSlackY) {
            hudFlags &= -9;
         }
      } else {
         hudFlags &= -5;
         hudFlags &= -9;
      }
   }

   /**
    * Draws one overview frame and returns isPaused; it writes into mapViewRect without a check, so
    * updateInput must have allocated it first.
    */
   private static boolean renderFrame2() {
      if (!isPaused) {
         return false;
      } else {
         drawSidePanel();
         screenGraphics.setClip(0, 56, 240, 182);
         int halfW = 30720 / mapScaleX;
         int halfH = 23296 / mapScaleY;
         // Scaled gaps between room rows; adding them lets the bottom bound reach past mapHeight.
         int extraH = ((mapHeight / 288) - 1) * ((64 * mapScaleY) >> 8);
         // The rectangle around the view centre, clipped to the map below; for example a centre x
         // of 500 with half width 960 gives left -460, which is raised to 0.
         mapViewRect[0] = viewCenterX - halfW;
         mapViewRect[1] = viewCenterY - halfH;
         mapViewRect[2] = viewCenterX + halfW;
         mapViewRect[3] = viewCenterY + halfH + extraH;
         if (mapViewRect[0] < 0) {
            mapViewRect[0] = 0;
         }

         if (mapViewRect[1] < 0) {
            mapViewRect[1] = 0;
         }

         if (mapViewRect[2] > mapWidth) {
            mapViewRect[2] = mapWidth;
         }

         if (mapViewRect[3] > mapHeight + extraH) {
            mapViewRect[3] = mapHeight + extraH;
         }

         // Center the map when it fits entirely inside the view.
         int padX = 0;
         // The map fits only when both sides were clipped, and the spare width is split evenly; a
         // 1600-unit map at scale 32 is 200 px wide and gets 20 px on each side.
         if (mapViewRect[0] == 0 && mapViewRect[2] == mapWidth) {
            padX += (240 - (mapWidth * mapScaleX >> 8)) >> 1;
         }

         int padY = 56;
         if (mapViewRect[1] == 0 && mapViewRect[3] == mapHeight + extraH) {
            padY += (182 - ((mapHeight + extraH) * mapScaleY >> 8)) >> 1;
         }

         clearPanel();
         drawMapLayer(mapViewRect, padX, padY);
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
      int stepX = 480 * mapScaleX >> 8;
      int stepY = 288 * mapScaleY >> 8;
      int gapX = 64 * mapScaleX >> 8;
      int gapY = 64 * mapScaleY >> 8;
      // Screen positions of the snapped first and last cells, measured from the rectangle's left
      // and top bounds and offset by the origin.
      int x0 = originX + (((snapToCellX(bounds[0]) - bounds[0])) * mapScaleX >> 8);
      int y0 = originY + (((snapToCellY(bounds[1]) - bounds[1])) * mapScaleY >> 8);
      int x1 = originX + (((snapToCellX(bounds[2] + 480 - 1) - bounds[0])) * mapScaleX >> 8);
      int y1 = originY + (((snapToCellY(bounds[3] + 288 - 1) - bounds[1])) * mapScaleY >> 8);
      int col = snapToCellX(bounds[0]) / 16;

      for(; x0 <= x1; x0 += stepX + gapX) {
         int row = snapToCellY(bounds[1]) / 16;
         if (col >= mapWidth / 16) {
            break;
         }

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
                  drawHighlight(x0 + ((player2.x / 16 - col) * (16 * mapScaleX >> 8)), py + ((player2.y / 16 - row) * (16 * mapScaleY >> 8)), blendColor(65280, 16777215, animFrame, 8));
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
      int gapW = 64 * mapScaleX >> 8;
      int gapH = 64 * mapScaleY >> 8;
      int cellPxW = 16 * mapScaleX >> 8;
      int cellPxH = 16 * mapScaleY >> 8;
      // The room height less two tile heights, split in three; at scale 32 that is (36 - 4) / 3 =
      // 10 px per left strip.
      segH = (h - 2 * cellPxH) / 3;
      int colorTop = 1765;
      int colorLeft = 1765;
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
         if ((kindHere = tileType(curX, cellY)) == -1 && (kindAbove = tileType(curX, cellY - 1)) == -1) {
            screenGraphics.setColor(colorTop);
            screenGraphics.fillRect(x + (curX - cellX) * cellPxW, y - gapH, cellPxW, gapH);
         }
      }

      for(int curY = cellY; curY < cellY + 18; curY++) {
         // Bit-mask test on the tile kind; a kind of -1 shifts 1 by 31 because Java masks the
         // shift count, which misses every bit of 3869, so empty tiles never qualify.
         if ((1 << tileType( cellX, curY) & 3869) != 0) {
            int kindAbove;
            if ((kindAbove = tileType( cellX, curY - 1)) != -1 || tileType( cellX - 1, curY - 1) != -1) {
               continue;
            }

            // Rows are grouped six at a time into three strips separated by one tile height; row 7
            // of a room lands in strip 1, at an offset of 10 + 2 = 12 px at scale 32.
            int offsetY = (curY - cellY) / 6 * (segH + cellPxH);
            screenGraphics.setColor(colorLeft);
            screenGraphics.fillRect(x - gapW, y + offsetY, gapW, segH);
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
      int tileId = tileData(x, y);
      if (tileId == (levelHeaders[getCollisionLevel()][6] & '\uffff') || tileId == -1) {
         return -1;
      } else {
         return (tileId & 1) != 0 && tileId != 255 ? Actor.unpackField(tileId, 2) : tileId >> 1 & '\uffff';
      }
   }

   /**
    * True when all 30 tiles across the room width in the single given row are empty according to
    * tileAt; it scans horizontally only.
    */
   private static boolean isEmptyColumn(int startX, int row) {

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
      int w = 96 * mapScaleX >> 8;
      int h = 96 * mapScaleY >> 8;
      screenGraphics.setColor(color);
      screenGraphics.fillRect(x - (w >> 1), y - h, w, h);
   }

   /**
    * A box 80 by 128 units scaled, centred in the room rectangle.
    */
   private static void drawCenterBox(int x, int y, int w, int h, int color) {
      int boxW = 80 * mapScaleX >> 8;
      int boxH = 128 * mapScaleY >> 8;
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
      for(slot = 0; slot < 86 && unitSlots[slot] != -1; slot++) {
      }

      effects[slot].setOffsetX(slot);
      unitSlots[slot] = (byte)slot;
      unitsInUse++;
      return effects[slot];
   }

   /**
    * If offsetY holds a ring slot, removes that slot only while it is still type 2 with this pool
    * index as its value, then resets the unit and frees the entry.
    */
   public static final void releaseUnit(int slot) {
      byte index = unitSlots[slot];
      if (effects[index].getOffsetY() != -1) {
         removeSlotIfMatch(slot, 2, effects[index].getOffsetY());
      }

      effects[index].resetAnim();
      unitSlots[slot] = -1;
      unitsInUse--;
   }

   /**
    * The arrays are allocated and marked free only on the first call; later calls only zero the
    * live count.
    */
   private static void initUnitPool() {
      if (effects == null) {
         effects = new AnimatedSprite[86];
         unitSlots = new byte[86];

         for(int index = 0; index < 86; index++) {
            unitSlots[index] = -1;
         }

         for(int index = 0; index < effects.length; index++) {
            effects[index] = new AnimatedSprite();
         }
      }

      unitsInUse = 0;
   }

   /**
    * Acts only on stored indices 0 to 85, so free slots (-1) are skipped.
    */
   private static void wakeUnit(int slot) {
      byte index;
      if ((index = unitSlots[slot]) >= 0 && index < 86) {
         effects[index].draw(false);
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
    * slot is reused. entityCount counts the linked slots.
    */
   private static void initSlots() {
      if (entitySlots == null) {
         entitySlots = new int[80];
      }

      for(int index = 0; index < 40; index++) {
         entitySlots[index << 1] = -1;
      }

      entityCount = 0;
      entityHead = -1;
      entityTail = -1;
   }

   // Slot word: type in bits 0-3, priority in bits 4-11, value in bits 12-31.
   private static int packSlot(int type, int priority, int value) {
      // For example, type 2, priority 5 and value 7 pack to 2 | 80 | 28672 = 28754.
      return (type & 15) << 0 | (priority & 255) << 4 | (value & 1048575) << 12;
   }

   private static int slotPriority(int slot) {
      return entitySlots[slot << 1] >> 4 & 255;
   }

   private static int slotType(int slot) {
      return entitySlots[slot << 1] >> 0 & 15;
   }

   private static int slotValue(int slot) {
      return entitySlots[slot << 1] >> 12 & 1048575;
   }

   // The second word of a slot holds its two ring links: low half and high half.
   private static int slotNext(int slot) {
      return entitySlots[(slot << 1) + 1] >> 0 & '\uffff';
   }

   /**
    * Rewrites the whole link word, keeping the other half as it was read.
    */
   private static void setSlotNext(int slot, int next) {
      int prev = slotPrev(slot);
      entitySlots[(slot << 1) + 1] = (next & '\uffff') << 0 | (prev & '\uffff') << 16;
   }

   private static int slotPrev(int slot) {
      return entitySlots[(slot << 1) + 1] >> 16 & '\uffff';
   }

   private static void setSlotPrev(int slot, int prev) {
      int next = slotNext(slot);
      entitySlots[(slot << 1) + 1] = (next & '\uffff') << 0 | (prev & '\uffff') << 16;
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
      for(index = 0; index < 40 && entitySlots[index << 1] != -1; index++) {
      }

      int current = entityHead;
      entitySlots[index << 1] = packed;

      while(true) {
         if (current == -1) {
            entityTail = index;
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
               setSlotPrev(entityTail, entityHead);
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
         if (current == entityTail) {
            setSlotPrev(current, index);
            setSlotNext(index, current);
            setSlotPrev(index, entityHead);
            setSlotNext(entityHead, index);
            entityTail = index;
            break;
         }

         // Stops after a full lap back to the head.
         if ((current = slotPrev(current)) == entityHead) {
            break;
         }
      }

      entityCount++;
      return index;
   }

   /**
    * Unlinks only when the slot still holds this type and value, so a slot reused by another entry
    * is left alone.
    */
   public static final void removeSlotIfMatch(int value, int type, int slot) {
      if ((entitySlots[slot << 1] >> 0 & 15) == type && (entitySlots[slot << 1] >> 12 & 1048575) == value) {
         unlinkSlot(slot);
      }
   }

   /**
    * Removing the head makes its forward neighbour the head and links it to the tail; removing the
    * tail makes its backward neighbour the tail; removing a lone slot empties the ring. Every path
    * marks the slot free and lowers entityCount.
    */
   private static void unlinkSlot(int slot) {
      if (slot == entityHead) {
         if (entityHead == entityTail) {
            entitySlots[slot << 1] = -1;
            entityCount--;
            entityHead = -1;
            entityTail = -1;
            return;
         }

         setSlotNext(slotPrev(slot), entityTail);
         setSlotPrev(entityTail, slotPrev(slot));
         entityHead = slotPrev(slot);
         entitySlots[slot << 1] = -1;
         entityCount--;
      } else if (slot == entityTail) {
         setSlotPrev(slotNext(slot), slotPrev(slot));
         setSlotNext(slotPrev(slot), slotNext(slot));
         entityTail = slotNext(slot);
         entitySlots[slot << 1] = -1;
         entityCount--;
      } else {
         setSlotPrev(slotNext(slot), slotPrev(slot));
         setSlotNext(slotPrev(slot), slotNext(slot));
         entitySlots[slot << 1] = -1;
         entityCount--;
      }

   }

   /**
    * Same reset as initSlots, but entitySlots must already exist.
    */
   public static final void clearSlots() {
      for(int index = 0; index < 40; index++) {
         entitySlots[index << 1] = -1;
      }

      entityCount = 0;
      entityHead = -1;
      entityTail = -1;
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
   static final AnimatedSprite spawnEffect(int sequence, int x, int y, int layer, boolean flagged) {
      AnimatedSprite unit = acquireUnit();
      if (flagged) {
         unit.transform |= 1;
      }

      unit.animData = getLayer(0);
      unit.setPalette(elapsedTicks);
      unit.setSequence(sequence);
      unit.setFlag(4115);
      unit.setPosition(x, y);
      unit.setLayerMode(layer);
      unit.setOffsetY(insertSlot(2, unit.wrapWidth, unit.offsetX));
      return unit;
   }

   /**
    * Claims the first free of three boards, copies the first 25 values into it and returns its
    * number, or -1 when all three are taken. Each claim also gets a fresh 40 by 10 m_ActiveBfArray with
    * -1 in column 6 of every row, zeroed emitterBounds counters, and a type 3 ring entry whose slot is
    * kept in emitterHandles.
    */
   static final int allocBoard(int[] values, int priority) {
      int boardIndex;
      int layer;
      if (emitters == null) {
         emitters = new int[3][25];
         emitterBounds = new int[3][4];

         for(layer = 0; layer < 3; layer++) {
            emitters[layer][15] = -1;

            for(boardIndex = 0; boardIndex < 4; boardIndex++) {
               emitterBounds[layer][boardIndex] = 0;
            }
         }

         m_ActiveBfArray = new int[3][][];
         particleCursor = new int[3];

         for(layer = 0; layer < 3; layer++) {
            particleCursor[layer] = -1;
         }

         emitterHandles = new int[3];
      }

      layer = -1;

      for(boardIndex = 0; boardIndex < 3; boardIndex++) {
         if (emitters[boardIndex][15] == -1) {
            layer = boardIndex;
            break;
         }
      }

      if (layer == -1) {
         return layer;
      } else {
         m_ActiveBfArray[layer] = new int[40][10];

         for(boardIndex = 0; boardIndex < 40; boardIndex++) {
            m_ActiveBfArray[layer][boardIndex][6] = -1;
         }

         int[] layout = emitters[layer];

         for(boardIndex = 0; boardIndex < 25; boardIndex++) {
            layout[boardIndex] = values[boardIndex];
         }

         // Overwrites the value copied into index 24.
         layout[24] = 1;

         for(boardIndex = 0; boardIndex < 4; boardIndex++) {
            emitterBounds[layer][boardIndex] = 0;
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
         emitterHandles[layer] = insertSlot(3, priority, layer);
         return layer;
      }
   }

    // ---- World.2 ----
/*
 * Keeps the static world state of a Canvas-based game: pooled particle emitters, filled overlay
 * rectangles, a following camera and a grid of 480 by 288 pixel regions with per-region flags.
 * Three emitter slots each own 40 particles, advanced and refilled by updateParticles each tick
 * and painted by drawParticles relative to the camera. The emitter arrays are dropped together
 * when the last slot is freed, so particle code checks for null first. updateCamera moves a
 * settled anchor toward a target chosen by cameraFlags, a shake offsets only the displayed
 * position, and updateFocusRegion writes the region rectangle that aiming and overlapsView read.
 */

	private static AnimatedSprite bnks2;

	private static FrameTable background2;

	private static AnimatedSprite backdrop;
	private static AnimatedSprite helpMenu;
	public static Actor[] actors;
	/**
	 * Object indexes of up to four live Guard actors, -1 marking a free entry; activeCount counts
	 * the used entries.
	 */
	public static int[] activeIds = new int[4];
	public static int activeCount;
	
	/**
	 * Current stat values, written only through setStat so that the matching bit in dirtyMask is
	 * set on every change.
	 */
	private static int[] registers = new int[8];
	public static int dirtyMask;
   /**
    * Text page tables indexed 0 to 4; readLevelPages fills each entry with one byte array per
    * page.
    */
   static byte[][][] chunks;

	static byte[] msPerFrame = new byte[64];

	static boolean worldFlag;

	private static Image background;

	private static byte[][] tileData;
	private static short[][] tileIds;

	static int[] activeFlags;

	// Emitter settings, one row per slot: three boards of 25 ints; index 15 holds -1 while a board
	// is free.
	private static int[][] emitters = (int[][]) null;
	// Bounds (left, top, right, bottom) of the particles of each emitter slot
	private static int[][] emitterBounds = (int[][]) null;
	// Particle pools, 40 particles per emitter slot
	private static int[][][] m_ActiveBfArray = (int[][][]) null;
	// Index of the last particle written in each pool
	private static int[] particleCursor = (int[]) null;
	private static int[] emitterHandles = (int[]) null;
	private static int m_battleEscaped;
	/**
	 * Overlay table created on first use by setOverlayRect: four rows holding flags in column 0
	 * (bit 1 enables drawing), then x, y, width, height and color.
	 */
	static int[][] collisionMap;
	/**
	 * Shake offsets indexed by the remaining shake ticks modulo 7; index 0 holds 0, so a shake
	 * that runs out always ends on the anchor.
	 */
	private static final int[] shakeOffsets = new int[]{0, -2, 2, -3, 3, -3, 3};
	public static Actor focusTarget;
	/**
	 * Bits read by updateCamera: 0x10 freezes following, 0x1 aims at focusTarget, 0x2 follows
	 * getFocusPosition horizontally, 0x4 keeps the previous target, 0x20 enables
	 * updateFocusRegion, and the bits from 0x10000 to 0x1000000 choose how the anchor moves.
	 */
	private static int cameraFlags;
	public static int cameraX;
	public static int cameraY;
	/**
	 * View limits (left, top, right, bottom) in world pixels; the anchor is kept at least 120
	 * pixels inside the side edges and 144 inside the top and bottom, half of the 240 by 288 view.
	 */
	private static int[] cameraBounds = new int[] {
		120, 144, 120, 144
	};
	private static int byteStride;
	private static int mapRowBlocks;

	private static short[] mapTiles;
	/**
	 * Persistent low byte of each object's flags; it survives actor removal and is copied into
	 * snapshots, while an actor's full int flags last only while it is live.
	 */
	private static byte[] objectFlags;

	public static int counter = 0;
	/**
	 * Size in map units of one grid cell used by rectToCellMask.
	 */
	static int cellWidth = 0x1E0;
	private static int loadStep;

	private static int introTicks = 0;

	private static int pendingActor = -1;

	private static int optionMask = -1;

	private static byte[] scriptBytes;

	private static int[] f_scratch = new int[8];

	private static byte[] scratchBytes = new byte[20];

	public static boolean exitRequested = false;
   /**
    * Soft key label chunk ids: slot 0 is drawn at the left edge and slot 1 at the right; -1 or 0
    * means no label.
    */
   private static int[] pairBuffer = new int[2];

	public static int lastIndex = -1;

	static short[] cachedBounds = {4170, 4171, 4172, 4173, 4174, 4175, 4176};

	/**
	 * Spawns rings of particles around the given point in a new emitter slot.
	 */
	static final void spawnBurst(int centerX, int centerY, int particles, int waves, int radius, int startAngle) {
		// Column 21 selects the frame group each particle loops through, column 22 is -1 so no
		// extra sequence is painted, and column 23 is zero so the slot spawns nothing on its own.
		int slot = allocBoard(new int[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 1, -1, 0, 0
		}, 8);
		if (slot == -1) {
			return;
		}
		int[] deltaXArray = new int[particles];
		int[] deltaYArray = new int[particles];
		
		// A single particle sits at the center; otherwise they are spread evenly on a circle
		// starting at startAngle, e.g. 4 particles from angle 0 get 0, 90, 180 and 270. The center
		// is shifted into 8.8 fixed point.
		if (particles == 1) {
			deltaXArray[0] = centerX << 8;
			deltaYArray[0] = centerY << 8;
		} else {
			for (int count = 0; count < particles; count++) {
				int angle = (count * 360 / particles) + startAngle;
				deltaXArray[count] = (centerX << 8) + ((cosDegrees(angle) * radius) >> 6);
				deltaYArray[count] = (centerY << 8) + ((sinDegrees(angle) * radius) >> 6);
			}
		}
		// Wave directions start at 0xb500 >> 8 = 181 degrees and step by 45824 / waves in 8.8
		// fixed point, staying below 181 + 179 = 360. Example: waves = 2 gives step 22912 and
		// angles 181 and 270.
		int angleStep = 45824 / waves;
		int angleFixed = 0xb500;
		for (int wave = 0; wave < waves; wave++) {
			int angle = angleFixed >> 8;
			int offsetX = (cosDegrees(angle) * 5) >> 6;
			int offsetY = (sinDegrees(angle) * 1) >> 6;
			int speedX = ((cosDegrees(angle) * 2) / 1) >> 6;
			int speedY = ((sinDegrees(angle) * 12) / 1) >> 6;
			int lifetime = 5 + randomInt(2);
			int gravity = 0 + randomInt(1);
			// Each wave adds one particle per ring position, so particles * waves entries are
			// written; past 40 the pool wraps and the burst's earliest particles are overwritten.
			for (int emitter = 0; emitter < particles; emitter++) {
				addParticle((deltaXArray[emitter] + offsetX), (deltaYArray[emitter] + offsetY), 0, speedX, speedY, 0, lifetime, gravity, 0, slot);
			}
			angleFixed += angleStep;
		}
		// Marks the slot for release by updateParticles once all its particles have expired,
		// rather than freeing it while they are still drawn.
		stopSprite(slot, true);
	}
	
	/**
	 * Releases every active emitter slot and drops all particle data.
	 */
	static final void releaseSprites() {
		if (emitters == null) {
			return;
		}
		// Column 15 holding -1 marks a released slot, so releaseEmitter runs only for slots still
		// in use.
		for (int slot = 0; slot < 3; slot++) {
			if (emitters[slot][15] != -1) {
				removeSlotIfMatch(slot, 3, emitterHandles[slot]);
			}
		}
		particleCursor = (int[]) null;
		m_ActiveBfArray = (int[][][]) null;
		emitters = (int[][]) null;
		emitterBounds = (int[][]) null;
		emitterHandles = null;
	}

	/**
	 * Stops the specified emitter slot. If the second parameter is set, the slot is only
	 * marked to stop once its particles are gone. Otherwise the slot is released at once,
	 * and all particle data is dropped when no other slot is active.
	 */
	static final void stopSprite(int slotIndex, boolean error) {
		int[] slot = emitters[slotIndex];
		if (error) {
			// Integer.MIN_VALUE in column 24 stops spawning and makes updateParticles call this
			// again with false once the pool is empty.
			slot[24] = Integer.MIN_VALUE;
			return;
		}
		// Marked released before the scan so the slot does not count itself as active.
		slot[15] = -1;
		removeSlotIfMatch(slotIndex, 3, emitterHandles[slotIndex]);
		boolean anyActive = false;
		for (int count = 0; count < 3; count++) {
			if (emitters[count][15] != -1) {
				anyActive = true;
				break;
			}
		}
		// While other slots run, only this pool is dropped and the settings row stays with column
		// 15 at -1.
		if (anyActive) {
			m_ActiveBfArray[slotIndex] = (int[][]) null;
			return;
		}
		particleCursor = (int[]) null;
		m_ActiveBfArray = (int[][][]) null;
		emitters = (int[][]) null;
		emitterBounds = (int[][]) null;
		emitterHandles = null;
	}

	/**
	 * Sets the position of the specified emitter slot.
	 */
	static final void setSpritePosition(int slot, int posX, int posY) {
		int[] slotBfStatus = emitters[slot];
		slotBfStatus[0] = posX;
		slotBfStatus[1] = posY;
	}

	/**
	 * Read bounds as (L,T,R,B) tuples into specified array.
	 */
	static final void readSpriteBounds(int slotIndex, int[] array) {
		// Bounds are kept in 8.8 fixed point; the shift gives whole pixels. After a pass with no
		// live particles they still hold the MAX_VALUE and MIN_VALUE start values, shifted alike.
		for (int index = 0; index < 4; index++) {
			array[index] = emitterBounds[slotIndex][index] >> 8;
		}
	}

	/**
	 * Writes a new particle into the pool of the specified emitter slot, reusing the oldest entry.
	 */
	private static void addParticle(int posX, int posY, int posZ, int speedX, int speedY, int speedZ, int lifetime, int gravity, int drag, int slotIndex) {
		// The cursor advances before the write, so it points at the newest particle and the wrap
		// at 40 overwrites the oldest.
		particleCursor[slotIndex]++;
		if (particleCursor[slotIndex] >= 40) {
			particleCursor[slotIndex] = 0;
		}
		int[] particle = m_ActiveBfArray[slotIndex][particleCursor[slotIndex]];
		particle[0] = posX; //x
		particle[1] = posY; //y
		particle[2] = posZ; //z
		particle[3] = speedX; //xSpeed
		particle[4] = speedY; //ySpeed
		particle[5] = speedZ; //zSpeed
		particle[6] = lifetime; //remaining ticks
		particle[7] = 0; //frame counter
		particle[8] = gravity; //subtracted from zSpeed every tick
		particle[9] = drag; //slows xSpeed every tick
	}

	/**
	 * Moves every live particle, updates the bounds of each emitter slot and releases
	 * finished slots. Afterwards every running emitter spawns its new particles.
	 */
	private static void updateParticles() {
		if (m_ActiveBfArray != null) {
			for (int slot = 0; slot < 3; slot++) {
				if (m_ActiveBfArray[slot] != null) {
					int particlesActive = 0;
					int[] bounds = emitterBounds[slot];
					// Bounds restart from the extremes so they cover only particles alive in this
					// pass.
					bounds[1] = Integer.MAX_VALUE;
					bounds[0] = Integer.MAX_VALUE;
					bounds[3] = Integer.MIN_VALUE;
					bounds[2] = Integer.MIN_VALUE;
					for (int count = 0; count < 40; count++) {
						int[] particle = m_ActiveBfArray[slot][count];
						// A negative tick count marks a dead entry; since the decrement follows
						// this check, a particle added with lifetime 5 moves six times.
						if (particle[6] < 0) {
							continue;
						}	
						particlesActive++;
						particle[6]--;
						particle[7]++;
						particle[0] += particle[3];
						particle[1] += particle[4];
						particle[2] += particle[5];
						particle[5] -= particle[8];
						if (particle[9] != 0) {
							// Drag pulls horizontal speed toward zero without crossing it: speed
							// 300 with drag 128 becomes 172, then 44, then 0.
							particle[3] = (particle[3] > 0 ? (particle[9] >= particle[3] ? 0 : particle[3] - particle[9]) : (particle[3] < 0 ? (-particle[9] <= particle[3] ? 0 : particle[3] + particle[9]) : 0));
						}
						// Height lifts the particle on screen, so the drawn y is y minus z, and
						// the bounds use that drawn y.
						int screenY = particle[1] - particle[2];
						if (bounds[0] > particle[0]) {
							bounds[0] = particle[0];
						}
						if (bounds[1] > screenY) {
							bounds[1] = screenY;
						}
						if (bounds[2] < particle[0]) {
							bounds[2] = particle[0];
						}
						if (bounds[3] < screenY) {
							bounds[3] = screenY;
						}
					}
					if (particlesActive == 0 && emitters[slot][24] == Integer.MIN_VALUE) {
						stopSprite(slot, false);
						// stopSprite drops every array when it freed the last slot, so the loop
						// cannot continue.
						if (m_ActiveBfArray == null) {
							return;
						}
					}
				}
			}
		}
		if (emitters == null) {
			return;
		}
		for (int slot = 0; slot < 3; slot++) {
			int[] slotBfStatus = emitters[slot];
			// Released slots and slots marked to stop spawn nothing.
			if (slotBfStatus[15] == -1 || slotBfStatus[24] == Integer.MIN_VALUE) {
				continue;
			}
			// High half: particles per tick; low half: period of one extra particle
			// (negative: an extra particle on every tick but the last of the period)
			int burstCount = (slotBfStatus[23] >> 16) & 0xffff;
			short period = (short)(slotBfStatus[23] & 0xffff);
			// Column 24 counts ticks. Example: with period 3 the counter runs 1, 2, 3 and an extra
			// particle comes every third tick; with period -3 it cycles 0 to 3, giving extras on
			// three ticks of every four.
			if (period < 0) {
				if (slotBfStatus[24] >= -period) {
					slotBfStatus[24] = 0;
				} else {
					burstCount++;
				}
			} else if (period > 0 && slotBfStatus[24] >= period) {
				burstCount++;
				slotBfStatus[24] = 0;
			}
			slotBfStatus[24]++;
			for (int count = 0; count < burstCount; count++) {
				// Each value is a base plus randomInt over the span of a low and high column: x
				// 3..4, y 5..6, z 7..8, speeds 9..14, lifetime 15..16, gravity 17..18; drag in 19
				// is fixed. Only x and y are shifted into fixed point.
				int posX = slotBfStatus[0] + slotBfStatus[3] + randomInt(slotBfStatus[4] - slotBfStatus[3] + 1);
				posX <<= 8;
				int posY = slotBfStatus[1] + slotBfStatus[5] + randomInt(slotBfStatus[6] - slotBfStatus[5] + 1);
				posY <<= 8;
				addParticle(posX, posY, (slotBfStatus[2] + slotBfStatus[7] + randomInt(slotBfStatus[8] - slotBfStatus[7] + 1)),
						(slotBfStatus[9] + randomInt(slotBfStatus[10] - slotBfStatus[9] + 1)),
						(slotBfStatus[11] + randomInt(slotBfStatus[12] - slotBfStatus[11] + 1)),
						(slotBfStatus[13] + randomInt(slotBfStatus[14] - slotBfStatus[13] + 1)),
						(slotBfStatus[15] + randomInt(slotBfStatus[16] - slotBfStatus[15] + 1)),
						(slotBfStatus[17] + randomInt(slotBfStatus[18] - slotBfStatus[17] + 1)), slotBfStatus[19], slot);
			}
		}
	}

	/**
	 * Draw every particle owned by the emitter slot corresponding to the specified index.
	 */
	static final void drawParticles(int slotIndex) {
		if (m_ActiveBfArray == null || m_ActiveBfArray[slotIndex] == null) {
			return;
		}
		int[] slotBfStatus = emitters[slotIndex];
		int count = 0;
		FrameTable layer = getLayerAt(1, count);
		int particleAnim = 0;
		for (count = 0; count < 40; count++) {
			int[] particle = m_ActiveBfArray[slotIndex][count];
			if (particle[6] < 0) {
				continue;
			}
			// Dropping the 8 fractional bits and subtracting the view's top-left corner (cameraX -
			// 120, cameraY - 144) gives screen coordinates; the extra 16 on y matches
			// clampToViewY.
			int posX = (particle[0] >> 8) - (cameraX - 120) + 0;
			int posY = ((particle[1] - particle[2]) >> 8) - (cameraY - 144) + 16;
			// Column 22 names an optional sequence painted first at the same spot; -1 skips it.
			if (slotBfStatus[22] != -1) {
				particleAnim = slotBfStatus[22];
				layer.paintSequence(screenGraphics, particleAnim, posX, posY, 0, 0, 0);
			}
			particleAnim = slotBfStatus[21];
			// The particle's own frame counter modulo the group size loops the animation of group
			// 21.
			layer.paintCell(screenGraphics, particleAnim, particle[7] % layer.getGroupSize(slotBfStatus[21]), posX, posY, 0, 0, 0);
		}
	}
	
	static final boolean isBusy() {
		return m_battleEscaped != 0;
	}
	
	static final void renderOverlays() {
		drawOverlays();
		if (m_battleEscaped == 0) {
			return;
		}
	}
	
	/**
	 * Stores the rectangle (x, y, width, height, color) of the given overlay and enables it.
	 */
	static final void setOverlayRect(int effectType, int[] target) {
		// Four overlays are created, so effectType must be 0 to 3, and target must hold at least
		// five values: x, y, width, height, color.
		if (collisionMap == null) {
			collisionMap = new int[4][6];
		}
		System.arraycopy(target, 0, collisionMap[effectType], 1, 5);
		collisionMap[effectType][0] = 1;
	}
	
	/**
	 * If collisionMap is null, return immediately. Else, disable every overlay.
	 */
	static final void clearAllOverlays() {
		if (collisionMap == null) {
			return;
		}
		for (int i = 0; i < collisionMap.length; i++) {
			clearOverlay(i);			
		}
	}
	
	/**
	 * If collisionMap is null, return immediately. Else, reset collisionMap[i][0] to 0
	 */
	static final void clearOverlay(int i) {
		if (collisionMap == null) {
			return;
		}
		collisionMap[i][0] = 0;			
	}
	
	/**
	 * Render all active overlays as filled rectangles.
	 */
	static final void drawOverlays() {
		if (collisionMap == null) {
			return;
		}
		for (int i = 0; i < collisionMap.length; i++) {
			int[] overlay = collisionMap[i];
			// The rectangle is in screen coordinates and is not shifted by the camera.
			if ((overlay[0] & 1) != 0) {
				screenGraphics.setColor(overlay[5]);
				screenGraphics.fillRect(overlay[1], overlay[2], overlay[3], overlay[4]);
			}
		}
	}
	
	/**
	 * Returns cameraX.
	 */
	static final int getCameraX(int layerIndex) {
		return cameraX;
	}
	
	/**
	 *	Returns cameraY.
	 */
	static final int getCameraY(int layerIndex) {
		return cameraY;
	}
	
	/**
	 * Left view edge in world pixels: the camera is the view center and half the 240 pixel width
	 * is 120. The layer index is ignored.
	 */
	static final int getOffsetX(int layerIndex) {
		return cameraX - 120;
	}
	
	/**
	 * Top view edge, half the 288 pixel height above the center; the layer index is ignored.
	 */
	static final int getOffsetY(int layerIndex) {
		return cameraY - 144;
	}
	
	/**
	 * Picks a target, moves the anchor toward it as the flag bits select, records the resulting
	 * velocity, then applies any shake.
	 */
	private static void updateCamera() {
		// Flags added during this update only apply to this update
		int flags = cameraFlags;
		if ((flags & 0x10) == 0) {
			int lastAnchorX = anchorX;
			int lastAnchorY = anchorY;
			boolean isReversingX = false;
			// Without bit 0x4 the target starts at the anchor, so with no aiming bit the camera
			// stays put.
			if ((flags & 0x4) == 0) {
				cameraTargetX = anchorX;
				cameraTargetY = anchorY;
			}
			if ((flags & 0x1) != 0) {
				aimCameraAtTarget();
			} else if ((flags & 0x2) != 0) {
				cameraTargetX = getFocusPosition();
			}
			// The target is clamped so the view stays inside cameraBounds.
			cameraTargetX = clampIndex(cameraTargetX, (cameraBounds[0] + 120), (cameraBounds[2] - 120));
			cameraTargetY = clampIndex(cameraTargetY, (cameraBounds[1] + 144), (cameraBounds[3] - 144));
			int x = 0;
			int y = 0;
			if (cameraTargetX != anchorX || cameraTargetY != anchorY) {
				// True when the target lies opposite the current horizontal velocity; bits
				// 0x800000 and 0x400000 act on this.
				if (cameraTargetX < anchorX && cameraVelX > 0 || cameraTargetX > anchorX && cameraVelX < 0) {
					isReversingX = true;
				}
				if ((flags & 0x800000) != 0 && isReversingX) {
					cameraVelX = 0;
					cameraVelY = 0;
				}
				// Bit 0x100000 ramps velocity by 128 (half a pixel) per tick toward the remaining
				// distance, capped at 4096 (16 pixels). With 0x1000000, a target within that cap
				// adds 0x20000 for this update only. Example: 10 pixels right gives deltaX 2560,
				// under the cap, so the camera moves all 10 pixels.
				if ((flags & 0x100000) != 0) {
					int deltaX = (cameraTargetX - anchorX) << 8;
					int limitX = 0;
					if (deltaX < 0) {
						limitX = Math.max( -4096, deltaX);
						cameraVelX = clampIndex((cameraVelX - 128), limitX, 0);
					} else if (deltaX > 0) {
						limitX = Math.min( 4096, deltaX);
						cameraVelX = clampIndex((cameraVelX + 128), 0, limitX);
					}
					x = cameraVelX;
					if ((flags & 0x1000000) != 0 && limitX == deltaX) {
						flags |= 0x20000;
					}
				}
				if ((flags & 0x200000) != 0) {
					int deltaY = (cameraTargetY - anchorY) << 8;
					int limitY = 0;
					if (deltaY < 0) {
						limitY = Math.max( -4096, deltaY);
						cameraVelY = clampIndex((cameraVelY - 128), limitY, 0);
					} else if (deltaY > 0) {
						limitY = Math.min( 4096, deltaY);
						cameraVelY = clampIndex((cameraVelY + 128), 0, limitY);
					}
					y = cameraVelY;
					if ((flags & 0x1000000) != 0 && limitY == deltaY) {
						flags |= 0x40000;
					}
				}
				// Bit 0x10000 always jumps straight to the target; multiplying by 256 and shifting
				// by 8 leaves the distance unchanged, so 0x20000 and 0x40000 jump too, per axis.
				if ((flags & 0x10000) != 0) {
					x = ((cameraTargetX - anchorX) << 8);
					y = ((cameraTargetY - anchorY) << 8);
				} else if ((flags & 0x20000) != 0 || (flags & 0x40000) != 0) {
					if ((flags & 0x20000) != 0) {
						x = ((cameraTargetX - anchorX << 8) * 256 >> 8);
					}
					if ((flags & 0x40000) != 0) {
						y = ((cameraTargetY - anchorY << 8) * 256 >> 8);
					}
				}
				// On reversal the horizontal velocity is kept, and a magnitude under one pixel is
				// cut to zero.
				if ((flags & 0x400000) != 0 && isReversingX) {
					cameraVelX  = (cameraVelX * 256 >> 8);
					if (cameraVelX > -256 && cameraVelX < 256) {
						cameraVelX = 0;
					}
					x = cameraVelX;
				}
				if ((flags & 0x80000) != 0 && Math.abs(focusTarget.motion[2]) <= 0) {
					x = 0;
				}
				// The shift turns 8.8 velocity into whole pixels; fractions under a pixel do not
				// move the camera.
				moveCameraRelative((x >> 8), (y >> 8));
			}
			// Next tick's velocity keeps the requested speed when the whole move was made, and
			// otherwise comes from the whole pixels the anchor actually moved, so clamping resets it.
			cameraVelX = (anchorX - lastAnchorX == x >> 8) ? x : (anchorX - lastAnchorX) << 8;
			cameraVelY = (anchorY - lastAnchorY == y >> 8) ? y : (anchorY - lastAnchorY) << 8;
		}
		// Example: after setShakeTicks(3) the offsets are 2, -2, then 0; the anchor is never
		// changed.
		if (shakeTicks > 0) {
			shakeTicks--;
			int offset = shakeOffsets[shakeTicks % 7];
			moveCameraBy(offset, offset);
		}
	}
	
	/**
	 * Horizontal distance, capped at 168, is scaled by 136/168; vertical distance, capped at 128
	 * either way, is shifted by 32 and scaled by 136/256. Example: a target level with the center
	 * gives (0 - 32) * 136 / 256 = -17, negated to 17, so the camera sits 17 pixels below the
	 * region center. Needs focusTarget and paletteColors.
	 */
	private static void aimCameraAtTarget() {
		int centerX = getRegionCenterX();
		int centerY = getRegionCenterY();
		int distX = clampIndex(Math.abs(centerX - focusTarget.x), 0, 168);
		int distY = clampIndex((centerY - focusTarget.y), ((centerY - focusTarget.y) > 0 ? 0 : -128), (centerY - focusTarget.y) > 0 ? 128 : 0);
		int xAnchorDelta = (distX - 0) << 8;
		int yAnchorDelta = (distY - 32) << 8;
		xAnchorDelta = (xAnchorDelta * 136) / 168;
		yAnchorDelta = (yAnchorDelta * 136) / 256;
		int x = xAnchorDelta >> 8;
		int y = yAnchorDelta >> 8;
		if (focusTarget.x < centerX) {
			x = -x;
		}
		y = -y;
		cameraTargetX = (centerX + x);
		cameraTargetY = (centerY + y);
	}
	
	/**
	 * Forces one update with bits 0x1, 0x20 and 0x10000, aiming at the focus target and jumping
	 * straight there, then restores the flags; nothing happens while following is frozen.
	 */
	public static final void tickCamera() { 
		if ((cameraFlags & 0x10) == 0) {
			int state = cameraFlags;
			cameraFlags = 0x10021;
			updateCamera();
			cameraFlags = state;
		}
	}
	
	/**
	 * Six shorts in the layout loadCameraState mode 0 reads back; values outside the short range
	 * are truncated.
	 */
	public static final void saveCameraState(short[] dest) {
		dest[0] = (short)anchorX;
		dest[1] = (short)anchorY;
		dest[2] = (short)cameraBounds[0];
		dest[3] = (short)cameraBounds[1];
		dest[4] = (short)cameraBounds[2];
		dest[5] = (short)cameraBounds[3];
	}

	/**
	 * Mode 0 restores anchor and bounds with zero velocity. Mode 1 sets a target, from the array
	 * or by aiming at player2 when it is null, opens the bounds to the map and keeps that target
	 * (bit 0x4) with aiming and region locking off.
	 */
	public static final void loadCameraState(short[] cameraState, int mode) {
		if (mode == 0) {
			anchorX = cameraState[0];
			anchorY = cameraState[1];
			cameraTargetX = anchorX;
			cameraTargetY = anchorY;
			cameraVelX = 0;
			cameraVelY = 0;
			setViewBounds(cameraState[2], cameraState[3], cameraState[4], cameraState[5]);
		} else if (mode == 1) {
			if (cameraState == null) {
				setFocusTarget(player2);
				aimCameraAtTarget();
			} else {
				cameraTargetX = cameraState[0];
				cameraTargetY = cameraState[1];
			}
			resetViewport();
			cameraFlags |= 0x4;
			cameraFlags &= ~0x1;
			cameraFlags &= ~0x20;
			setMode(6, 0);
		}
	}
	
	private static int getFocusPosition() {
		return player2.x + 48 * facing;
	}
	
	private static void setFocusTarget(Actor actor) {
		focusTarget = actor;
	}
	
	/**
	 * 0x1700021 enables aiming, region locking, both ramps, reversal damping and the near-target
	 * jump.
	 */
	private static void resetCamera() {
		cameraFlags = 0x1700021;
		resetViewport();
		cameraVelX = 0;
		cameraVelY = 0;
		shakeTicks = 0;
		focusTarget = null;
	}
	
	/**
	 * Clamps the anchor into cameraBounds and shows it at once, cancelling any shake offset for
	 * now.
	 */
	private static void setCameraAnchor(int anchorX, int anchorY) {
		World.anchorX = clampIndex(anchorX, (cameraBounds[0] + 120), (cameraBounds[2] - 120));
		World.anchorY = clampIndex(anchorY, (cameraBounds[1] + 144), (cameraBounds[3] - 144));
		cameraX = World.anchorX;
		cameraY = World.anchorY;
	}
	
	private static void moveCameraBy(int x, int y) {
		cameraX = clampIndex(anchorX + x, (cameraBounds[0] + 120), (cameraBounds[2] - 120));
		cameraY = clampIndex(anchorY + y, (cameraBounds[1] + 144), (cameraBounds[3] - 144));
	}
	
	private static void moveCameraRelative(int x, int y) {
		setCameraAnchor(anchorX + x, anchorY + y);
	}
	
	/**
	 * Returns anchorX.
	 */
	private static int getAnchorX() {
		return anchorX;
	}
	
	/**
	 * Returns anchorY.
	 */
	private static int getAnchorY() {
		return anchorY;
	}
	
	private static void resetViewport() {
		setViewBounds(0, 0, mapWidth, mapHeight);
	}
	
	/**
	 * Edges are clamped to the map, then the anchor is clamped again, so narrower bounds can make
	 * the camera jump.
	 */
	private static void setViewBounds(int x0, int y0, int x1, int y1) {
		cameraBounds[0] = clampIndex(x0, 0, mapWidth);
		cameraBounds[1] = clampIndex(y0, 0, mapHeight);
		cameraBounds[2] = clampIndex(x1, 0, mapWidth);
		cameraBounds[3] = clampIndex(y1, 0, mapHeight);
		setCameraAnchor(anchorX, anchorY);
	}
	
	private static void setViewBoundsFromArray(short[] bounds) {
		setViewBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
	}
	
	public static final void setShakeTicks(int ticks) {
		shakeTicks = ticks;
	}
	
	public static final void resetCameraToAnchor() {
		shakeTicks = 0;
		cameraX = anchorX;
		cameraY = anchorY;
	}
	
	/**
	 * Clamps a world X coordinate to the visible area and returns it in screen coordinates.
	 */
	static final int clampToViewX(int val) {
		val = clampIndex(val, (cameraX - 120), (cameraX - 120 + 240));
		return ((val - (cameraX - 120)) + 0);
	}
	
	/**
	 * Clamps a world Y coordinate to the visible area and returns it in screen coordinates.
	 */
	static final int clampToViewY(int val) {
		// Result runs from 16 to 304 in screen y, the same offset drawParticles uses.
		val = clampIndex(val, (cameraY - 144), (cameraY - 144 + 288));
		return ((val - (cameraY - 144)) + 16);
	}
	
	/**
	 * Limits the view to the region around the player and marks the region as visited.
	 */
	static final void updateFocusRegion() {
		// Runs only with camera bit 0x20; a focus target with flag 0x8000000 takes
		// Actor.lockedBounds instead of the player's region.
		boolean isVisible = (cameraFlags & 0x20) != 0;
		if (!isVisible) {
			return;
		}
		if ((focusTarget.flags & 0x8000000) != 0) {
			setViewBoundsFromArray(Actor.lockedBounds);
			return;
		}
		// Example: x 1000 and vertical center 400 snap to 960 and 304, giving (944, 300, 1456,
		// 592): 16 pixels past each side, 4 above, none below.
		int playerHeight = player2.bounds[3] - player2.bounds[1];
		int posX = player2.x;
		int posY = player2.bounds[1] + (playerHeight >> 1);
		int x = snapToCellX(posX);
		int y = snapToCellY(posY);
		Actor.setRect(paletteColors, (x - 16), (y - 4), ((x + 480) + 16), ((y + 288) + 0));
		setViewBoundsFromArray(paletteColors);
		// The cell uses player2.y, not the center above. Bit 1 marks it visited; a new cell sets
		// difficulty bit 0x4, which updateActorsAndFlags clears.
		int index = cellIndex(player2.x, player2.y);
		setTileFlag(index, 1);
		if (focusSlot != index) {
			difficulty |= 0x4;
			focusSlot = index;
		}
	}

	static final short[] computeRegionRect(int x, int y) {
		int cellX = snapToCellX(x);
		int cellY = snapToCellY(y);
		short[] rect = new short[4];
		Actor.setRect(rect, cellX - 16, cellY - 4, cellX + 480 + 16, cellY + 288 + 0);
		return rect;
	}

	static final short[] getViewRect() {
		return paletteColors;
	}

	static final int getRegionCenterX() {
		return (paletteColors[0] + ((paletteColors[2] - paletteColors[0]) >> 1));
	}

	static final int getRegionCenterY() {
		return (paletteColors[1] + ((paletteColors[3] - paletteColors[1]) >> 1));
	}

	static final int getRegionLeft() {
		return (paletteColors[0] + 16);
	}

	static final int snapToCellX(int x) {
		return ((x / 480) * 480);
	}

	/**
	 * Rows start at y 16; division truncates toward zero, so y from -271 to 303 all give 16, and
	 * cellRow behaves the same.
	 */
	static final int snapToCellY(int y) {
		return ((((y - 16) / 288) * 288) + 16);
	}

	static final int roomX(int x) {
		return x / 480;
	}

	static final int roomY(int y) {
		return (y - 16) / 288;
	}

	/**
	 * Example: x 1000, y 400 is column 2, row 1, index 2 + byteStride.
	 */
	static final int cellIndex(int x, int y) {
		return roomX(x) + (roomY(y) * byteStride);
	}

	static final void setTileFlag(int index, int flag) {
		tileFlags[index] |= flag;
	}

	static final void clearTileFlag(int index, int flag) {
		tileFlags[index] &= (~flag);
	}

	static final boolean hasTileFlag(int index, int flag) {
		return (tileFlags[index] & flag) != 0;
	}

	/**
	 * Bit 0x1 is copied into 0x2 before being cleared, so 0x2 reports whether 0x1 was raised since
	 * the previous call.
	 */
	private static void updateActorsAndFlags() {
		for (int i = 0; i < actorCount; i++) {
			if ((actors[i].flags & 2) != 0) {
				actors[i].update();
			}
		}
		if ((difficulty & 0x1) != 0) {
			difficulty |= 0x2;
		} else {
			difficulty &= (~0x2);
		}
		difficulty &= (~0x1);
		difficulty &= (~0x4);
	}

	/**
	 * Slots holding -1 and actors whose flags have the sign bit set are not drawn.
	 */
	private static void tickActor(int slot) {
		byte actorIdx = actorSlotIndex[slot];
		if (actorIdx != -1 && (actors[actorIdx].flags & 0x80000000) == 0) {
			actors[actorIdx].drawSprite();
		}
	}

	/**
	 * mapTiles holds start offsets, so entries index+1 minus index give the count passed to
	 * spawnActor. A state of zero or less gives the actor in the slot named by actor.objectIndex a
	 * new sound from insertSlot.
	 */
	private static Actor spawnPathActor(int index, int codeIndex) {
		short code = codeTableA[codeIndex + 0];
		Actor actor = spawnActor(codeIndex, (mapTiles[index + 1] - mapTiles[index]), index, Actor.isFighterType(Actor.property(code, 7)));
		actor.distanceClass = classifyRegion(objectRects[index], code);
		if (actor.distanceClass <= 0) {
			byte slot = actorSlotIndex[actor.objectIndex];
			actors[slot].ringSlot = insertSlot(1, actors[slot].ringPriority, actors[slot].objectIndex);
		}
		return actor;
	}

	/**
	 * True when the bounds overlap the current view rectangle.
	 */
	private static boolean overlapsView(short[] bounds) {
		// Edges are inclusive, so rectangles that only touch the view count as overlapping.
		short[] viewBounds = paletteColors;
		return bounds[2] >= viewBounds[0] && bounds[0] <= viewBounds[2] && bounds[3] >= viewBounds[1] && bounds[1] <= viewBounds[3];
	}

    // ---- World.3 ----
/*
 * Runs the game as a full-screen Canvas whose frame loop re-queues itself through
 * Display.callSerially, and keeps a table of map objects unpacked from script bytes. loadScript
 * must run before buildObjectRects, because the rectangles and cell masks are built from mapTiles,
 * codeTableA and objectFlags. updateObjects then compares each object's cell mask with the view's
 * mask, spawning actors into a pool of at most 48 and removing them as they leave. actorSlotIndex
 * and each actor's layer link the two tables, so every spawn and removal must update both.
 * saveState and restoreState snapshot object flags, stored links, player, camera and counters, and
 * setStat keeps stat registers with a dirty mask.
 */
	static GloftPOPC midlet;
	static World instance;
	static int[] actionArgs = new int[64];
    /**
     * Cleared when the result screen earns the second unlock notice.
     */
    static boolean allowHidden;
    /**
     * Only slots 5 and 6 are used here: update adds one to slot 5 on each logic frame without
     * active scripts, and while slot 6 is above zero it drops by one on every even value of slot
     * 5. Level result counters; index 13 caches the computed total (-1 = not computed yet).
     */
    static int[] counters = new int[14];
	public static int difficulty2;
	public static int cursorX2;
	private static int bonusTimer;
	private static int hintState;
	private static int fadeLevel;
	private static int actionTimer;
	private static int blinkTimer;
	/**
	 * Cell mask of each object's clamped rectangle, as produced by rectToCellMask; it is tested
	 * against the view mask with a bitwise AND.
	 */
	private static long[] delayQueue;
	public static int bonus = 0;
	static int cellHeight = 432;
	private static int listPos;
	static int[] actionKinds = {0, 3, 4};
	static short[] savedLinks;
	static short[] savedPlayerState;
	static short[] savedRect;
	static int[] menuValues;
	static boolean fireHeld;
	/**
	 * Number of tick steps run since initTiming.
	 */
	static long frameTotal;
	private static int stackTop = -1;
    /**
     * Id of the screen that receives dispatched events. A negative value means there is no screen,
     * so setScreen sends no leave event.
     */
    static int currentScreen = -1;
	private static int pointerDownX;
	private static int iconId;
	private static int iconX;
	private static int iconY;
	private static int iconAnchor;
	private static int iconH;
	private static int buttonHeld;
	private static int autoSaveTimer;
	private static int buttonReleased;
	private static int hudTimer;
	private static int cursorX;
	private static int cursorY;
	private static int cursorWidth;
	private static int cursorHeight;
    /**
     * Number of text lines each menu item takes, filled by computeWidths and summed by the layout
     * and window helpers.
     */
    private static byte[] itemSpans = new byte[20];
	private static short[] frequencyTable = new short[20];
	private static byte[] saveBuffer;
	public static int pendingKey = -1;

    /**
     * While true, updateScripts skips all scripts after updateMode and isRunning reports false;
     * suspend sets it and resume, resetScriptState and stopAllScripts clear it.
     */
    public static boolean scriptsPaused;
	private static short[] listIndexes;
	private static short[] commandSlots;
	static int[] boundsBuffer = new int[4];
	/**
	 * Pairs of values per stat: entries 2*stat and 2*stat+1 are passed to clampIndex. setStat
	 * overwrites entry 3, the second value of stat 1, with stat 2's value.
	 */
	static final short[] defaultStats = {0, 1, 0, 0, 3, 13, 0, 1, 0, 130, 0, 1, 0, 100, 0, 1};
   /**
    * First slot of each block, so blocks whose blockTypes entries are 17, 18 and 0 cover slots
    * 0-1, 2 and 3-27 respectively.
    */
   static final int[] blockOffsets = {0, 2, 3};

	// Spawns map objects whose cells are in view and removes actors that left the active area.
	private static void updateObjects() {
		final int count = mapTiles.length - 1;
		// When scripts are active, the rectangle from getViewRect is replaced by 240x288 units
		// centred on the camera.
		final short[] bounds = getViewRect();
		if (hasActiveScripts()) {
			final int left = cameraX - 120;
			final int top = cameraY - 144;
			Actor.setRect(bounds, left, top, left + 240, top + 288);
		}
		final long actorMask = rectToCellMask(bounds);
		// The loop runs over object indexes rather than actor slots, so the slot swap done by
		// removeActor does not skip any live actor.
		for (int i = 0; i < count; i++) {
			byte slot;
			if ((slot = actorSlotIndex[i]) == -1) {
				if (((delayQueue[i] & actorMask) != 0L)
						&& (objectFlags[i] & 0x20) == 0) {
					final short start = mapTiles[i];
					final short code = codeTableA[start + 0];
					int flags;
					if (isAccessible(codeTableA[start + 4], code)
							&& (((flags = Actor.property(code, 10)) & 0x800) == 0
							|| !overlapsView(objectRects[i])
							|| hasActiveScripts())) {
						// A failed spawn is dropped, and the object is tried again on a later
						// call.
						try {
							spawnPathActor(i, start);
						} catch (Exception ex) {
						}
					}
				}
			} else {
				final Actor actor = actors[slot];
				int skip = 0;
				if ((actor.flags & 0x1000) != 0 && (actor.flags & 0x100) == 0) {
					skip = 1;
				} else if (slot == 0) {
					actor.distanceClass = 0;
					if (actor.ringSlot == -1) {
						actors[slot].ringSlot = insertSlot(1, actors[slot].ringPriority,
								actors[slot].objectIndex);
					}
				} else if ((actor.flags & 0x20) != 0) {
					skip = 1;
				} else if (((actor.flags & 0x100) != 0)
						|| (actor.flags & 0x800) == 0
						|| !overlapsView(objectRects[i])
						|| hasActiveScripts()) {
					// States 0 to 2 keep the actor, with a sound slot only at state 0. State 3
					// removes it unless its cell still overlaps the view or flag 0x100 is set.
					actor.distanceClass = classifyRegion(actor.currentBounds(),
							actor.kind);
					if (actor.distanceClass > 2) {
						if (((delayQueue[i] & actorMask) != 0L)
								|| ((actor.flags & 0x100) != 0)) {
							if (actor.ringSlot != -1) {
								removeSlotIfMatch(actor.objectIndex, 1, actor.ringSlot);
								actors[slot].ringSlot = -1;
							}
						} else {
							skip = 1;
						}
					} else if (actor.distanceClass <= 0 && actor.ringSlot == -1) {
						actors[slot].ringSlot = insertSlot(1, actors[slot].ringPriority,
								actors[slot].objectIndex);
					} else if (actor.distanceClass > 0 && actor.ringSlot != -1) {
						removeSlotIfMatch(actor.objectIndex, 1, actor.ringSlot);
						actors[slot].ringSlot = -1;
					}
				} else {
					skip = 1;
				}
				if (skip != 0) {
					if (actor.ringSlot != -1) {
						removeSlotIfMatch(actor.objectIndex, 1, actor.ringSlot);
						actors[slot].ringSlot = -1;
					}
					removeActor(slot);
				}
			}
		}
	}

	/**
	 * Measures the gap between the camera anchor and the rectangle's edges and grades it: 0 within
	 * 120x144 units, 1 within the kind's width and height (properties 3 and 4), 2 within those
	 * plus 60 and 72, otherwise 3. Example: bounds [100,100,140,160] give the centre (120,130).
	 * With the anchor at (300,130) the gaps are dx=180-20=160 and dy=0-30=-30. With width 200 and
	 * height 100, the result is 1.
	 */
	private static int classifyRegion(final short[] bounds, final int kind) {
		final int halfWidth = bounds[2] - bounds[0] >> 1;
		final int halfHeight = bounds[3] - bounds[1] >> 1;
		final int centerX = bounds[0] + halfWidth;
		final int centerY = bounds[1] + halfHeight;
		final int anchorX = getCameraX(-1);
		final int anchorY = getCameraY(-1);
		int dx = anchorX - centerX;
		int dy = anchorY - centerY;
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		final int width = Actor.property(kind, 3);
		int height = Actor.property(kind, 4);
		height = 16 * height / 16;
		final int limitW = width + 60;
		final int limitH = height + 72;

		// Subtracting the half sizes turns the centre distance into an edge gap. The gap is
		// negative when the anchor lies inside the rectangle, and a negative gap passes every
		// test.
		dx -= halfWidth;
		dy -= halfHeight;
		if (dx < limitW && dy < limitH) {
			if (dx < 120 && dy < 144) {
				return 0;
			}
			if (dx < width && dy < height) {
				return 1;
			}
			return 2;
		}
		return 3;
	}

	/**
	 * Searches only live actors, matching on animId. With create set the id must be present in
	 * codeTableB, because the index from indexOfId is used directly to spawn.
	 */
	public static final Actor findActor(final int id, final boolean create) {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null && actors[i].animId == id) {
				return actors[i];
			}
		}
		if (create) {
			final int index;
			return spawnPathActor(index = indexOfId(id), mapTiles[index]);
		}
		return null;
	}

	/**
	 * The argument is an object index, not an actor slot.
	 */
	public static final Actor getActor(final int slot) {
		final byte index;
		if ((index = actorSlotIndex[slot]) != -1) {
			return actors[index];
		}
		return null;
	}

	public static final Guard findHero(final int id, final boolean create) {
		Actor actor;
		if ((actor = findActor(id, create)) != null && !actor.plain) {
			return (Guard) actor;
		}
		return null;
	}

	/**
	 * Takes the upper 24 bits from bits and the low byte from the object's stored flags.
	 */
	static final int combineFlags(final int id, final int bits) {
		final int index = indexOfId(id);
		final int masked;
		final int combined;
		return combined = (masked = bits & 0xFFFFFF00) | (objectFlags[index] & 0xFF);
	}

	/**
	 * An actor that is passed in gives its object index through layer; otherwise the id is
	 * resolved. The actor gets every bit, but objectFlags keeps only the low 8 bits.
	 */
	static final void sendEvent(final Actor actor, final int id, final int bits) {
		int index;
		Actor resolved = actor;
		if (resolved != null) {
			index = actor.objectIndex;
		} else {
			resolved = findActor(id, false);
			index = indexOfId(id);
		}
		if (resolved != null) {
			resolved.flags |= bits;
		}
		objectFlags[index] |= bits & 0xFF;
	}

	static final void clearFlags(final Actor actor, final int id,
			final int bits) {
		int index;
		Actor resolved = actor;
		if (resolved != null) {
			index = actor.objectIndex;
		} else {
			resolved = findActor(id, false);
			index = indexOfId(id);
		}
		if (resolved != null) {
			resolved.flags &= ~bits;
		}
		objectFlags[index] &= ~(bits & 0xFF);
	}

	private static Actor spawnActor(final int arg, final int codeIndex,
			final int layer, final boolean guard) {
		return createActor(codeTableA, codeIndex, arg, layer, guard);
	}

	/**
	 * Reuses the pooled object at actors[actorCount], replacing it when its plain-ness does not
	 * match the requested kind. It links the slot and the object index both ways and registers
	 * guards in the first free activeIds entry. The entry is skipped when all four are used. Links
	 * stored earlier are restored through detachActor.
	 */
	private static Actor createActor(final short[] codes, final int codeIndex,
			final int arg, final int layer, final boolean guard) {
		if (guard) {
			actors[actorCount] = new Guard();
		}
		if (actors[actorCount].plain && guard) {
			actors[actorCount] = new Guard();
		} else if (!actors[actorCount].plain && !guard) {
			actors[actorCount] = new Actor();
		}
		actors[actorCount].init(codes, codeIndex, arg);
		actors[actorCount].setup();
		actors[actorCount].objectIndex = layer;
		actorSlotIndex[layer] = (byte) actorCount;
		if (guard) {
			for (int i = 0; i < 4; i++) {
				if (activeIds[i] == -1) {
					activeIds[i] = actors[actorCount].objectIndex;
					activeCount++;
					break;
				}
			}
		}
		actorCount++;
		actors[actorCount - 1].stage = 0;
		actors[actorCount - 1].update();
		detachActor(actors[actorCount - 1]);
		return actors[actorCount - 1];
	}

	/**
	 * attachActor stores the actor's links into animTimes before the actor is reset, so that a
	 * later spawn of the same object can restore them. The last live actor then moves into the
	 * freed slot, keeping slots 0 to actorCount-1 packed. The removed object stays in the array
	 * past actorCount for reuse.
	 */
	private static void removeActor(final int slot) {
		actors[slot].checkSurge();
		final int layer = actors[slot].objectIndex;
		attachActor(actors[slot]);
		actorSlotIndex[actors[slot].objectIndex] = -1;
		if (!actors[slot].plain) {
			for (int i = 0; i < 4; i++) {
				if (activeIds[i] == layer) {
					activeIds[i] = -1;
					activeCount--;
					break;
				}
			}
		}
		actors[slot].stage = 1;
		actors[slot].update();
		actors[slot].reset();
		if (slot != actorCount - 1) {
			final Actor temp = actors[actorCount - 1];
			actors[actorCount - 1] = actors[slot];
			actors[slot] = temp;
			actorSlotIndex[temp.objectIndex] = (byte) slot;
		}
		actorCount--;
	}

	/**
	 * Linear search that returns the first object whose id matches, or -1.
	 */
	private static int indexOfId(final int id) {
		int index = -1;
		for (int i = 0; i < codeTableB.length; i++) {
			if (codeTableB[i] == id) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * The pool of 48 is allocated once; later calls only reset the count.
	 */
	private static void initActors() {
		if (actors == null) {
			actors = new Actor[48];
			for (int i = 0; i < actors.length; i++) {
				actors[i] = new Actor();
			}
		}
		actorCount = 0;
	}

	/**
	 * Removes every actor except the one in slot 0.
	 */
	private static void clearScene() {
		while (actorCount > 1) {
			removeActor(actorCount - 1);
		}
		pruneSlots();
	}

	private static void removeAllActors() {
		while (actorCount > 0) {
			removeActor(actorCount - 1);
		}
	}

	/**
	 * Each record is one length byte (the word count, including the code), then a little-endian
	 * 16-bit code and length-1 further words. The first pass only sizes the tables. Codes 1000 and
	 * 1001 are counted at indexes 0 and 1 and stored in Actor's pool and table, not as objects.
	 */
	private static void loadScript() {
		int actorTotal = 0;
		int wordTotal = 0;
		final int[] codeCounts = new int[56];
		int entryTotal = 0;
		int pos = 0;
		byte len;
		while (pos < scriptBytes.length) {
			len = scriptBytes[pos++];
			short code;
			++codeCounts[(code = (short) ((scriptBytes[pos++] & 0xFF) + (scriptBytes[pos++] << 8)))
					- ((code == 1001 || code == 1000) ? 1000 : 0)];
			if (code != 1001 && code != 1000) {
				actorTotal++;
				wordTotal += len;
				entryTotal += entrySize(code);
			}
			// Skips the remaining words: (len-1)<<1 bytes. For example, len 3 skips 4 bytes.
			pos += len - 1 << 1;
		}
		objectFlags = new byte[actorTotal];
		// One entry more than the object count: the final entry is a sentinel, so an object's word
		// span is mapTiles[i+1]-mapTiles[i].
		mapTiles = new short[actorTotal + 1];
		codeTableA = new short[wordTotal];
		codeTableB = new short[actorTotal];
		actorSlotIndex = new byte[actorTotal];
		allocLists(actorTotal, entryTotal);
		Actor.initTable(codeCounts[1]);
		Actor.initPool(codeCounts[0]);
		for (pos = 0; pos < 4; pos++) {
			activeIds[pos] = -1;
		}
		activeCount = 0;
		pos = 0;
		int slotIndex = 0;
		int codeIndex = 0;
		while (pos < scriptBytes.length) {
			final byte entryLen = scriptBytes[pos++];
			short code;
			if ((code = (short) ((scriptBytes[pos++] & 0xFF) + (scriptBytes[pos++] << 8))) != 1001
					&& code != 1000) {
				assignListSlot(code, slotIndex);
				actorSlotIndex[slotIndex] = -1;
				mapTiles[slotIndex] = (short) codeIndex;
				codeTableA[codeIndex++] = (short) code;
				for (int k = 1; k < entryLen; k++) {
					codeTableA[codeIndex++] = (short) ((scriptBytes[pos++] & 0xFF) + (scriptBytes[pos++] << 8));
				}
				// The object's id is its second word, right after the code.
				codeTableB[slotIndex] = codeTableA[mapTiles[slotIndex] + 1];
				int slot1 = Actor.property(code, 5),
				value2;
				if ((value2 = Actor.property(code, 6)) < 0) {
					value2 = 0;
				}
				if (slot1 >= 0) {
					markResourceFlag(slot1, value2);
				}
				// The code-0 record's object index and word count are kept in counter and bonus.
				if (code == 0) {
					counter = slotIndex;
					bonus = entryLen;
				}
				slotIndex++;
			} else {
				if (code == 1001) {
					Actor.readTableEntry(scriptBytes, pos, entryLen);
				} else if (code == 1000) {
					Actor.readPoolEntry(scriptBytes, pos, entryLen);
				}
				pos += entryLen - 1 << 1;
			}
		}
		mapTiles[slotIndex] = (short) codeIndex;
	}

	/**
	 * Because rectToCellMask clamps in place, objectRects hold the rectangles already clamped to
	 * the map. The initial persistent flags come from the low byte of word 6.
	 */
	private static void buildObjectRects() {
		int count;
		objectRects = new short[count = mapTiles.length - 1][4];
		delayQueue = new long[count];
		Actor.fixTable();
		for (int i = 0; i < count; i++) {
			final short start = mapTiles[i];
			final int span = mapTiles[i + 1] - mapTiles[i];
			computeRect(objectRects[i], start, span);
			delayQueue[i] = rectToCellMask(objectRects[i]);
			objectFlags[i] = (byte) (codeTableA[start + 6] & 0xFF);
		}
	}

	/**
	 * Words 2 and 3 give the anchor point. Property 8 chooses the size: a width of -2 uses words 7
	 * and 8 with the anchor as the top-left corner. A width of -1 measures frame word 5 of the
	 * layer named by property 5. Otherwise the rectangle is bottom-centred. Example: w=40, h=60 at
	 * (100,200) gives [80,140,120,200]. Any other negative width leaves bounds unchanged.
	 */
	private static void computeRect(final short[] bounds, final int start,
			final int span) {
		final short code = codeTableA[start + 0];
		int left = codeTableA[start + 2];
		int top = codeTableA[start + 3];
		final int w = Actor.property(code, 8);
		final int h = Actor.property(code, 9);
		final int flags;
		if (((flags = Actor.property(code, 2)) & 0x1) != 0) {
			left = Actor.snapX(left);
		} else if ((flags & 4) != 0) {
			left = Actor.snapX(left + 24) - 24;
		}
		if ((flags & 0x2) != 0) {
			top = Actor.snapY(top - 48);
		}
		if (w < 0) {
			if (w == -2) {
				short size = codeTableA[start + 7];
				final short size2 = codeTableA[start + 8];
				bounds[0] = (short) left;
				bounds[1] = (short) top;
				bounds[2] = (short) (left + size);
				bounds[3] = (short) (top + size2);
				return;
			}
			if (w == -1) {
				final int argIndex = Actor.property(code, 5);
				final short size = codeTableA[start + 5];
				final FrameTable layer = getLayer(argIndex);
				computeFrameBounds(layer, -1, size);
				final int boundsW = boundsBuffer[2];
				final int boundsH = boundsBuffer[3];
				bounds[0] = (short) (left - (boundsW >> 1));
				bounds[1] = (short) (top - boundsH);
				bounds[2] = (short) (left + (boundsW >> 1));
				bounds[3] = (short) top;
				return;
			}
		} else {
			bounds[0] = (short) (left - (w >> 1));
			bounds[1] = (short) (top - h);
			bounds[2] = (short) (left + (w >> 1));
			bounds[3] = (short) top;
		}
	}

	/**
	 * Flag 0x8 hides the object unless allowHidden is set, and flag 0x10 limits it to difficulty
	 * == 1.
	 */
	private static boolean isAccessible(final int flags, final int code) {
		if (!(allowHidden || (flags & 0x8) == 0)
				|| (flags & 0x10) != 0 && difficulty2 != 1) {
			return false;
		}
		return true;
	}

	final static void setTileSize(final int w, final int h) {
		cellWidth = w;
		cellHeight = h;
	}

	// Clamps the rectangle to the map and returns one bit per grid cell it covers.
	static final long rectToCellMask(final short[] bounds) {
		// Clamping writes back into the caller's array.
		if (bounds[0] < 0) {
			bounds[0] = 0;
		}
		if (bounds[1] < 0) {
			bounds[1] = 0;
		}
		if (bounds[2] > mapWidth) {
			bounds[2] = (short) mapWidth;
		}
		if (bounds[3] > mapHeight) {
			bounds[3] = (short) mapHeight;
		}
		long mask = 0;
		// Example: with mapWidth 1440, lastCol is 1439/480=2, so a row has 3 bits. Bounds
		// [500,100,1000,500] cover columns 1 and 2 in rows 0 and 1. Those are bits 1, 2, 4 and 5,
		// giving a mask of 54.
		final int lastCol = (mapWidth - 1) / cellWidth,
				base = 0,
				rightCol = base + bounds[2] / cellWidth,
				leftCol = base + bounds[0] / cellWidth;
		int topRow = bounds[1] / cellHeight;
		final int bottomRow = bounds[3] / cellHeight,
		rowWidth = lastCol + 1;
		// The mask has 64 bits, so cells are told apart only while the grid has at most 64 cells.
		long rowBit = 1L << topRow * rowWidth;
		for (; topRow <= bottomRow; topRow++) {
			for (int col = leftCol; col <= rightCol; col++) {
				mask |= rowBit << col;
			}
			rowBit <<= rowWidth;
		}
		return mask;
	}

	/**
	 * Property 1 must be 0, 1 or 2; it selects 0, 3 or 4 entries in animTimes.
	 */
	private static int entrySize(final int code) {
		final int kind = Actor.property(code, 1);
		return actionKinds[kind];
	}

	private static void allocLists(final int count, final int size) {
		animFrames = new short[count];
		animTimes = new short[size];
		listPos = 0;
	}

	private static void freeLists() {
		animFrames = null;
		animTimes = null;
		listPos = 0;
	}

	/**
	 * Objects with a size of 0 get -1 and no storage. Otherwise the first entry is set to -1,
	 * meaning nothing is stored yet, which detachActor checks before restoring.
	 */
	private static void assignListSlot(final int code, final int index) {
		final int start = listPos;
		int size;
		if ((size = entrySize(code)) == 0) {
			animFrames[index] = -1;
		} else {
			animFrames[index] = (short) start;
			animTimes[start] = -1;
		}
		listPos += size;
	}

	private static void attachActor(final Actor actor) {
		final int layer = actor.objectIndex;
		short slot;
		if ((slot = animFrames[layer]) != -1) {
			actor.storeLinks(animTimes, slot);
		}
	}

	private static void detachActor(final Actor actor) {
		final int layer = actor.objectIndex;
		short slot;
		if ((slot = animFrames[layer]) != -1 && animTimes[slot] != -1) {
			actor.restoreLinks(animTimes, slot);
		}
	}

	private static void clearSnapshot() {
		savedLinks = null;
		modeIndex = 0;
	}

	/**
	 * Reuses its buffers between calls and reallocates packedData only when the object count
	 * changes. Only the first five counters are saved.
	 */
	private static void saveState() {
		modeIndex++;
		// Stores every live actor's links into animTimes first, so that the copy below includes
		// them.
		detachAllActors();
		final int length = objectFlags.length;
		if (packedData == null || length != packedData.length) {
			packedData = new byte[length];
		}
		System.arraycopy(objectFlags, 0, packedData, 0, length);
		final int timesLength = animTimes.length;
		if (savedLinks == null) {
			savedLinks = new short[timesLength];
		}
		System.arraycopy(animTimes, 0, savedLinks, 0, timesLength);
		if (savedPlayerState == null) {
			savedPlayerState = new short[8];
		}
		player2.writeSnapshot(savedPlayerState);
		if (savedRect == null) {
			savedRect = new short[6];
		}
		saveCameraState(savedRect);
		if (menuValues == null) {
			menuValues = new int[5];
		}
		System.arraycopy(counters, 0, menuValues, 0, 5);
	}

	private static void restoreState() {
		if (packedData == null) {
			return;
		}
		// endGame runs before the copies, so the saved values overwrite whatever it set. Each
		// restore increments counters[7].
		endGame(true);
		final int length = objectFlags.length;
		System.arraycopy(packedData, 0, objectFlags, 0, length);
		final int timesLength = animTimes.length;
		System.arraycopy(savedLinks, 0, animTimes, 0, timesLength);
		// As at the level's start, the player's flags come again from its stored flags (a death
		// cleared its solid body) and the camera, which endGame reset, follows it.
		player2.reset();
		player2.flags &= ~0x8;
		player2.readSnapshot(savedPlayerState);
		loadCameraState(savedRect, 0);
		setFocusTarget(player2);
		System.arraycopy(menuValues, 0, counters, 0, 5);
		counters[7]++;
	}

	private static void restartFromSnapshot() {
		clearScene();
		restoreState();
		// Sets bits 0x2 and 0x4 on player2 and in its object's stored flags.
		sendEvent(player2, -1, 6);
	}

	private static void detachAllActors() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null) {
				attachActor(actors[i]);
			}
		}
	}

	/**
	 * The thread runs run() once; run() then keeps the loop alive by re-queuing itself on the
	 * display thread. fireHeld starts true, so no frames advance until showNotify or showGame
	 * clears it.
	 */
	World() {
		instance = this;
		fireHeld = true;
		initTiming();
		this.setFullScreenMode(true);
		setScreen(1);
		new Thread(this).start();
		showGame();
	}

	public final void resume2() {
		hasKeyState = true;
		showGame();
	}

	/**
	 * fireHeld works as the paused flag; pausing sends event 4 to the current screen, and only
	 * once while already running.
	 */
	public final void pause() {
		if (!fireHeld) {
			fireHeld = true;
			queueSongChange();
			dispatchEvent(currentScreen, 4);
		}
	}

	public final void stop() {
		saveRecordStore();
		stopPlayer(-1);
		hasKeyState = false;
	}

	protected final void hideNotify() {
		if (!GameCanvas.isNotRunning()) {
			return;
		}
		if (instance != null && !fireHeld) {
			fireHeld = true;
			queueSongChange();
			dispatchEvent(currentScreen, 4);
		}
		fireHeld = true;
	}

	/**
	 * Resuming sends event 5, forces a redraw and starts a 19-tick countdown, after which tick
	 * plays the pending sound.
	 */
	protected final void showNotify() {
		if (GameCanvas.showCanvas()) {
			return;
		}
		if (fireHeld) {
			flags |= 0x20;
			needsRedraw = true;
			dispatchEvent(currentScreen, 5);
			introTicks = 19;
			fireHeld = false;
		}
		clearInput();
	}

	private void showGame() {
		if (fireHeld) {
			fireHeld = false;
			Display.getDisplay(midlet).setCurrent(this);
			flags |= 0x20;
			needsRedraw = true;
			dispatchEvent(currentScreen, 5);
			introTicks = 19;
		}
		clearInput();
	}

	public final void initTiming() {
		hasKeyState = true;
		startTime = System.currentTimeMillis();
		frameTotal = 0L;
	}

	/**
	 * Time is split into 76 ms buckets, and a step runs only when a new bucket has begun. Example:
	 * with startTime 1000, now 1050 gives 13-13=0 and waits, while now 1070 gives 14-13=1 and
	 * steps. A clock that goes backward also steps. Screen 10 runs two steps per frame. Once
	 * stop() clears hasKeyState, the next call ends the app.
	 */
	public final void run() {
		if (hasKeyState) {
			long now;
			final long elapsed = (now = System.currentTimeMillis()) / 76L
					- startTime / 76L;
			if (now >= startTime && elapsed <= 0L) {
				Display.getDisplay(midlet).callSerially(this);
			} else {
				startTime = now;
				if (!fireHeld) {
					screenGraphics = null;
					long steps;
					if (currentScreen != 10) {
						steps = 1;
					} else {
						steps = 2;
					}
					for (int step = 0; step < steps; step++) {
						frameTotal += 1;
						tick();
						updateInputFrame();
					}
					this.repaint();
				}
				Thread.yield();
				Display.getDisplay(midlet).callSerially(this);
			}
			Thread.yield();
			if (exitRequested) {
				midlet.destroyApp(true);
				return;
			}
		} else {
			midlet.destroyApp(true);
		}
	}

	private void tick() {
		if (introTicks > 0 && --introTicks == 0) {
			playPendingSound();
		}
		dispatchEvent(currentScreen, 0);
		screenTimer++;
	}

	private static void applyLevelStats() {
		// Stat 2 is set before stat 1 so that stat 1 is clamped against the new value written into
		// defaultStats[3].
		final int levelValue = sumRowValues(currentLevel, difficulty2);
		setStat(2, levelValue);
		setStat(1, levelValue);
		setStat(0, 1);
		setStat(6, 0);
		setStat(5, 0);
		setStat(7, 0);
	}

	/**
	 * When stat 1 changes to a nonzero value and bit 0x10 is clear, highlightIndex records the
	 * change. Example: going from 3 down to 2 sets highlightIndex to 3 with blinkTimer 16, while
	 * going up to 4 sets it to 4 with blinkTimer 18. Setting stat 2 always sets bit 0x10, which
	 * suppresses this.
	 */
	final static void setStat(final int stat, final int value) {
		final int index;
		int clamped;
		clamped = clampIndex(value, defaultStats[(index = stat << 1)],
				defaultStats[index + 1]);
		if (stat == 2) {
			final short[] arr = defaultStats;
			arr[3] = (short) clamped;
			highlightIndex |= 0x10;
			blinkTimer = 16;
		}
		// Writing an unchanged value neither marks the stat dirty nor alters the highlight.
		if (clamped != registers[stat]) {
			if (stat == 1) {
				if (clamped == 0) {
					highlightIndex = 0;
				} else if ((highlightIndex & 0x10) == 0) {
					if (clamped < registers[stat]) {
						highlightIndex = clamped + 1;
						blinkTimer = 16;
					} else {
						highlightIndex = clamped;
						blinkTimer = 18;
					}
				}
			}
			dirtyMask |= 1 << stat;
			registers[stat] = clamped;
		}
	}

	final static int getStat(final int stat) {
		return registers[stat];
	}

	/**
	 * Only reads the bit; nothing here clears dirtyMask.
	 */
	final static boolean isStatDirty(final int bit) {
		if ((dirtyMask & 1 << bit) != 0) {
			return true;
		}
		return false;
	}

    // ---- World.4 ----
/*
 * Runs a screen state machine and a queued loading pipeline, with all state kept in static fields.
 * Setup methods such as setupSequence, buildLevelSequence and ensureSessionStarted add numbered
 * actions to a queue through queueAction. Screen 9, via handleEvent, then runs one queued action
 * per tick and paints a progress bar or banner between ticks. Screen changes go through
 * dispatchEvent, which routes a (screen id, event code) pair to a handler. pushState, popState,
 * popToState and setScreen keep a stack of up to eight screens and always send event 3 to a screen
 * being left and event 2 to a screen being entered.
 */
    private static FrameTable           iconImage;

    /**
     * Parallel queue arrays: entry i holds an action code and its int argument. actionCount is the
     * next free slot and actionIndex is the entry to run next. At most 64 entries can be queued
     * before handleEvent(3) sets actionCount back to zero.
     */
    static byte[]                     actionTypes        = new byte[64];
    static byte                       actionIndex;
    /**
     * Bit set read by handleEvent and drawScreen. Bits 1, 2 and 4 pick the background, 8 skips the
     * first immediate draw, 0x10 adds the banner and the key wait on the last action, 0x20 draws
     * the currentSong text, and 0x40 draws the progress bar. For example, 116 is 0x40 | 0x20 |
     * 0x10 | 4 and 72 is 0x40 | 8.
     */
    static byte                       controlFlags;
    static boolean                    hintsEnabled;
    private static int                levelKind;
    private static int       lastKey2 = 0;
    private static Graphics    backBuffer;
    private static boolean loaded;
    static int       lastSelection;
    private static int       layoutY;
    public static int       layoutWidth;
    private static int       layoutHeight;
    private static FrameTable[] levelSprites;
    private static int       bonusCount2;
    public static int        selection;
    private static AnimatedSprite  layerA;
    static int busyFlag;
    /**
     * On the loading screen this holds repaint requests. Bit 1 repaints the background, bit 2
     * clears the progress strip, and bit 4 draws the history once. Event 5 sets all three bits
     * (7).
     */
    static int bonusCount;
    static int                    currentSong        = -1;
    /**
     * frameCount counts the ticks spent on the current action, and delay is how many ticks that
     * action needs before actionIndex moves on.
     */
    static int                    frameCount;
    static boolean                    paused;
    public static boolean             paused2            = false;
    /**
     * Screen stack arrays, indexed by stackTop, which is -1 when the stack is empty. Each
     * level saves the screen id, currentMenuId and cursorIndex that were active before a push, so
     * nesting is limited to eight levels.
     */
    private static int[]screenStack            = new int[8];
    private static int[]savedMenuIds          = new int[8];
    private static    int[]savedCursors      = new int[8];
    public static  boolean     introDone          = false;
    static boolean                    hasHighlights      = false;
    private static    int         boxX;
    private static   int                boxY;
    private static  int                boxW;
    private static short[]          scratchShorts;
    private static int currentMenuId   = -1;
    private static   int       cursorIndex;
    private static  int               normalColor;
    private static   AnimatedSprite          activeMenu;
    static boolean                    muted              = false;
    private static int pageCount;

    public       static   int activeLevel       = -1;
    public       static   boolean forceRedraw        = false;
    public static   boolean           fadeRequested      = false;

    /**
     * Index of a script waiting to start; -1 means none, and stopActiveScript starts it once no
     * script runs.
     */
    public static int     activeScriptIndex  = -1;
	/**
	 * Scratch space for skipBytes; its contents are thrown away.
	 */
	private static  byte[]          buffer             = new byte[256];
    private static    int                randomSeed;
    static int comboDone;
    static int frameCount2;
    public static int    activeSongId = -1;
    static int     currentSoundIndex  = -1;
    static int currentEntryIndex = -1;
    static final short[] costTable = {312, 91, 13, 442};
   /**
    * readLevelPages looks up the number of the file to open here, using its state argument as the
    * index.
    */
   static final short[] textFileIds = {4};
    static   short[]                  randomTable = {4108};
    /**
     * Read four ints per level: entry 0, if non-negative, redirects enterLevel to level 8 with
     * that option mask, and entry 1 is the song chunk id.
     */
    static final int[] levelParams2 = {
        1, 4246, 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1, 0, 0,
        -1, -1, 0, 0, -1, -1, 0, 0};
    static final int[] levelDefaults = {-1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Appends to the end of the queue. Actions run in the order they are queued, so later setup
     * steps may rely on earlier ones having run.
     */
    static final void queueAction(int action, int arg) {
        actionTypes[actionCount] = (byte) action;
        actionArgs[actionCount] = arg;
        actionCount++;
    }

    /**
     * The last entry is index actionCount - 1, so this becomes true once actionIndex reaches it.
     */
    static final boolean isLastQueuedAction() {

        if ((controlFlags & 0x10) != 0 && ((actionIndex + 1) == actionCount)) {
            return true;
        }
        return false;
    }

    /**
     * With delay 1, actionIndex advances on every call. Action 18 raises delay to the level count,
     * so it runs once per level with frameCount as the level index. For example, with a count of 3
     * it runs at frameCount 0, 1 and 2, and only then does the index advance.
     */
    static final void advanceStep() {
        frameCount++;

        if (frameCount >= delay) {
            actionIndex++;
            frameCount = 0;
            delay = 1;
        }
    }

    // Loading screen: 0 runs the next queued action, 1 paints, 2 starts, 3 ends, 5 requests a full redraw
    static final void handleEvent(int event) {
        if (event == 0) {
            // paused is set by event 1 and cleared by event 2, so no action runs until the loading
            // screen has been painted at least once after starting.
            if (!paused) {
                return;
            }

            // Collects garbage once, at the start of each run through the queue.
            if (actionIndex == 0) {
                System.gc();
            }

            if (bannerBackdrop != null) {
                bannerBackdrop.update();
            }

            byte action = actionTypes[actionIndex];
            int arg = actionArgs[actionIndex];

            // The last queued action waits for a key press
            if (isLastQueuedAction() && !isKeyPressed(327712)) {
                return;
            }

            // Any exception from an action is swallowed. advanceStep still runs afterwards, so a
            // failing action is skipped rather than retried.
            try {
                switch (action) {
                    case 0:
                        // Allocates the 272 by 320 offscreen buffer and a 17 by 20 visited grid.
                        createOffscreenBuffer(272, 320);
                        allocateVisited(17, 20);
                        break;

                    case 1:
                        openLevelFile(arg);
                        break;

                    case 2:
                        sprites[0].clearAllImages();
                        sprites[0].buildFrameImages(0, 0, -1, -1);
                        break;

                    case 3: {
                        break;
                    }

                    case 4:
                        loadFirstLayer();
                        break;

                    case 6:
                        // Seeds the random generator from the low 32 bits of startTime.
                        randomSeed = ((int) startTime);

                        initActors();
                        initSlots();
                        initUnitPool();

                        String flag = "1";
                        if (((String) flag).compareTo("0") == 0) {
                            elapsedTicks = 1;
                        }
                        break;

                    case 8:
                        loadLevelTable(currentLevel);
                        break;

                    case 9:
                        resetCamera();
                        clearAllOverlays();

                        // Resets the player, aims the focus at it and marks the level as loaded,
                        // then starts the first layer's sequence groups 0 to 4.
                        player2.reset();
                        player2.enableKeys(Integer.MAX_VALUE);
                        setFocusTarget(player2);
                        setSoftKeys(-1, -1);
                        endGame(false);
                        loaded = true;
                        loadSettings2();

                        FrameTable layer;

                        layer = getLayerAt(0, 0x11);

                        layer.drawSequenceGroups(0, 4);
                        break;

                    case 10:
                        buildObjectRects();
                        break;

                    case 11:
                        // scriptBytes is held only while parseScriptBytes reads it and is released
                        // right after.
                        scriptBytes = loadEntryBytes(0);
                        loadScript();
                        scriptBytes = null;
                        break;

                    case 12:
                        loadScripts(loadEntryBytes(1));
                        break;

                    case 13:
                        Guard.loadFrameData(7);
                        break;

                    case 14:
                        // Only arguments carrying bit 1024 or bit 512 reach loadSounds unchanged.
                        // Any other argument is replaced by 32.
                        if (((arg & 1024) != 0) || ((arg & 512) != 0)) {
                            loadSounds(arg);
                        } else {
                            loadSounds(32);
                        }
                        break;

                    case 15:
                        // Resources are released, reloaded by flag, and the flags cleared before
                        // the player is spawned. The spawn uses the tile at mapTiles[counter], and
                        // the result is cast to Guard.
                        releaseUnused();
                        loadFlaggedResources();
                        clearResourceFlags();

                        player2 = (Guard) spawnActor(mapTiles[counter], bonus, counter, true);
                        byte index = actorSlotIndex[player2.objectIndex];

                        // The actor found through the player's layer gets a slot for its frame and
                        // layer, and the returned slot is stored as its sound.
                        actors[index].ringSlot = insertSlot(1, actors[index].ringPriority, actors[index].objectIndex);

                        break;

                    case 16:
                        // Uses menu level 0 when the screen stack is non-empty and 1 when it is
                        // empty. activeMenu is built only once and then reused.
                        initMenus((stackTop != -1) ? 0 : 1);

                        if (activeMenu == null) {
                            activeMenu = new AnimatedSprite();
                            activeMenu.animData = getLayerAt(1, 0x11);
                            activeMenu.setSequence(0);
                        }

                        break;

                    case 17:
                        loadLevels(2, getLastEntry());
                        break;

                    case 18:
                        int count = getLevelCount();
                        int levelIndex;

                        // Holds this action for count ticks, so each level is visited once (see
                        // advanceStep).
                        delay = count;

                        // Sized count + 1 on first use and kept afterwards, so a later call with a
                        // larger count reuses the smaller array.
                        if (levelSprites == null) {
                            levelSprites = new FrameTable[count + 1];
                        }

                        levelIndex = frameCount;

                        int spriteId = World.getLevelValue(levelIndex, 2);
                        int spriteFlags = World.getLevelValue(levelIndex, 4);

                        // Skips levels whose sprite is already loaded or whose sprite id is -1.
                        if ((levelSprites[levelIndex] == null) && (spriteId != -1)) {
                            loadLevelSprite(spriteId, levelIndex, spriteFlags);
                        }
                        break;

                    case 19:
                        loadRecordStore();

                        difficulty2 = getLastLevel();
                        break;

                    case 21:
                        stopPlayer(-1);
                        // Clearing currentSoundIndex before playSound means the next track request is not
                        // treated as a repeat of the previous one.
                        currentSoundIndex = -1;

                        playSound(14);
                        break;

                    case 22:
                        popState();
                        break;

                    case 23:
                        initSampleCount(20);
                        break;

                    case 24:
                        loadAllLevelTables();
                        break;

                    case 25:
                        // Switching screens is queued as an action, so it takes place only after
                        // every earlier action has run.
                        setScreen(arg);
                        break;

                    case 26:
                        closeStream();
                        break;

                    // Codes with no case, such as 5 and 7, do nothing but still use one tick and
                    // one progress step.
                    default:
                        break;
                }
            } catch (Exception e) {
            }

            advanceStep();

            // Once the last entry is reached with bit 0x10 set, bits 1 and 2 are requested so the
            // next paint redraws the background and clears the strip for the banner.
            if (isLastQueuedAction()) {
                bonusCount = 3;
            }

        } else {
            if (event == 1) {
                paused = true;

                // Bit 4 draws the history once and is cleared straight away.
                if ((bonusCount & 4) != 0) {
                    drawHistory(false);
                    bonusCount &= ~4;
                }

                // On screen 6, a full repaint request (3) also paints the border over the whole
                // 240 by 320 area.
                if (getState() == 6 && bonusCount == 3) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    drawBackBufferImage(screenGraphics, 0, 0);

                    bonusCount = 0;
                }

                drawScreen(screenGraphics);

                // Requests are cleared after each paint, so each request is honoured exactly once.
                bonusCount = 0;
            } else if (event == 2) {
                // Starting resets the queue cursor and sets delay to one tick. A song is chosen at
                // random from randomTable only if none was set beforehand.
                paused = false;
                actionIndex = 0;
                frameCount = 0;
                delay = 1;
                if (currentSong == -1) {
                    currentSong = World.randomTable[randomInt(World.randomTable.length)];
                }

                if ((controlFlags & 0x10) != 0) {
                    bannerBackdrop = new AnimatedSprite();
                    // The banner is drawn at x 120, y 306 on the first font sheet over the
                    // background image. isLastQueuedAction later picks it in place of the progress
                    // bar.
                    bannerBackdrop.initFromAnimData(sprites[0], 0x2, 0x2000, 120, 306, 0x3, 0, 7);
                    bannerBackdrop.addImageLayer(background, 0, 0);
                }

                bonusCount = 3;
                // Without bit 8, one frame is drawn at once into backBuffer as screen 6, with the
                // banner and progress bar bits masked out.
                if ((controlFlags & 8) == 0) {
                    if (getState() != 4) {
                        backBuffer.setColor(0);
                        backBuffer.setClip(0, 0, 0x110, 0x140);
                        backBuffer.fillRect(0, 0, 0x110, 0x140);
                    }
                    byte savedFlags = controlFlags;
                    controlFlags &= ~0x50;
                    setState(6);
                    drawScreen(backBuffer);
                    // After this line only bits 0x10 and 0x40 of the saved flags remain, so the
                    // background bits 1, 2, 4, 8 and 0x20 are cleared from then on.
                    controlFlags = savedFlags;
                    controlFlags &= 0x50;
                    backBuffer.setClip(0, 0, 0x110, 0x140);
                    return;
                }
            } else if (event == 3) {
                // Ending discards the queue and the chosen song, so the next start needs both set
                // again.
                actionCount = 0;
                currentSong = -1;

                bonusCount = 0;
                if ((controlFlags & 0x10) != 0) {
                    bannerBackdrop = null;
                }
            } else if (event == 5) {
                bonusCount = 7;
            }
        }
    }

    static final void drawScreen(Graphics graphics) {
        // 0xf0 by 0x140 is the full 240 by 320 screen.
        graphics.setClip(0, 0, 0xf0, 0x140);

        if (muted && graphics == screenGraphics) {
            // Always draws into screenGraphics, so only in a paint: an enter draws into the back
            // buffer from the tick and leaves it to the next paint. It clears 240 by 292
            // pixels and centres chunk 4108 on x 120 at y 280. Clearing muted means this happens
            // once per request.
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 0xf0, 0x124);
            screenGraphics.fillRect(0, 0, 0xf0, 0x124);

            byte[] bytes = getChunk(4108);
            int halfWidth = sprites[0].measureString(bytes) >> 1;

            sprites[0].drawTextLine(screenGraphics, bytes, 120 - halfWidth, 280, 4);
            muted = false;
        }

        // Background choice: bit 1 wins over bit 2, and bit 2 wins over bit 4. Each is drawn only
        // when repaint bit 1 is set.
        if ((controlFlags & 1) != 0) {
            if ((bonusCount & 1) != 0) {
                graphics.setColor(0);
                graphics.setClip(0, 0, 0xf0, 0x124);
                graphics.fillRect(0, 0, 0xf0, 0x124);
            }
        } else if ((controlFlags & 2) != 0) {
            if ((bonusCount & 1) != 0) {
                fillGradientRect(graphics, 0, 0, 0xf0, 320, 0xff000000, 0xff000000, false, false);
            }
        } else if ((controlFlags & 4) != 0) {
            if ((bonusCount & 1) != 0) {
                paintFrame(graphics);

                if ((controlFlags & 0x20) != 0) {
                    byte[] text = World.getChunk(World.currentSong);

                    int textWidth;
                    // The box height is lines × 14 + 16, for text wrapped at 192 pixels. For
                    // example, 3 lines give 58, rectY = 160 − 29 = 131, and the box is drawn at y
                    // 141.
                    int rectHeight = (textWidth = sprites[0].wrapLines(text, 0, (sprites[0].stringLength(text)) - 1, 0xc0, FrameTable.lineOffsets))
                            * 14 + 9 + 7;
                    int rectY = 160 - (rectHeight >> 1);

                    drawFramedRect(graphics, 0, rectY + 10, 0xf0, rectHeight, 0, 0x00A8A8FF, true);
                }
            }
        }

        graphics.setClip(0, 0, 0xf0, 0x140);

        if ((controlFlags & 0x20) != 0 && (bonusCount & 1) != 0) {
            sprites[0].setPaletteIndex(0);
            sprites[0].drawTextSpan(graphics, World.getChunk(currentSong), 120, 170, 4099, 0xc0, 0, -1);
        }

        boolean clearPrevious;
        clearPrevious = (bonusCount & 2) != 0;

        // Clears the 28-pixel strip from y 292 to the bottom edge, where the progress bar or
        // banner goes.
        if (clearPrevious) {
            graphics.setColor(0);
            graphics.setClip(0, 292, 0xf0, 0x1c);
            graphics.fillRect(0, 292, 0xf0, 0x1c);
        }

        if (isLastQueuedAction()) {
            bannerBackdrop.draw(false);
        } else if ((controlFlags & 0x40) != 0) {
            // The bar sits at x 60, y 312 and is 120 by 3. Its maximum is the last entry index, so
            // it is full when actionIndex reaches it.
            drawProgressBar(graphics, 0x3c, 312, 0x78, 0x03, actionCount - 1, actionIndex, 0x00ff0000, 0x00ffffff);
        }
    }

    static final void initMenus(int level) {
        paused2 = true;
        forceRedraw = false;
        fadeRequested = false;
        activeLayer = background2 = loadLayer(2, true, false, level);
        activeLayer.setPaletteIndex(level);
        forceRedraw = false;
        fadeRequested = false;
        iconImage = loadLayer(3, true, false, 0);
        paused2 = false;

        if (backdrop == null && GameCanvas.isSupported(midlet)) {
            backdrop = new AnimatedSprite();
            backdrop.animData = loadLayer(4, true, false, 0);
            backdrop.setSequence(0);
            backdrop.setPosition(0, 0);
            backdrop.addFillLayer(0, -1, -1, -1, -1);
        }

        if (helpMenu == null && GameCanvas.isSupported(midlet)) {
            helpMenu = new AnimatedSprite();
            helpMenu.animData = loadLayer(4, true, false, 0);
            helpMenu.setSequence(0);
            helpMenu.setPosition(0, 0);
            helpMenu.addFillLayer(0, -1, -1, -1, -1);
        }
    }

    // True during the first half of each blink period
    static final boolean shouldBlink(int period) {
        if (screenTimer % (period << 1) < period) {
            return true;
        }
        return false;
    }

    static final boolean drawSpriteAnimated(Graphics graphics, int period, int x, int y, int anchor, int textId, int fontIndex, int palette) {
        if (shouldBlink(period)) {
            sprites[fontIndex].setPaletteIndex(palette);
            sprites[fontIndex].drawTextLine(graphics, World.getChunk(textId), x, y, anchor);
            return true;
        }
        return false;
    }

    /**
     * value is clamped to 0..max. max must not be zero because it is a divisor.
     */
    static final void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int max, int value, int colorStart, int colorEnd) {
        if (value > max) {
            value = max;
        } else if (value < 0) {
            value = 0;
        }

        int barWidth;
        // 8-bit fixed point keeps the fraction until the final shift. For example, width 120, max
        // 9 and value 4 give 30720 / 9 = 3413, then × 4 = 13652, then >> 8 = 53.
        int filledWidth = (barWidth = (width << 8) / max * value) >> 8;

        graphics.setClip(x, y, width + 2, height + 2);

        graphics.setColor(colorStart);
        graphics.fillRoundRect(x + 1, y, filledWidth, height, 2, 2);

        graphics.setColor(colorEnd);
        graphics.drawRoundRect(x, y, width, height, 2, 2);
    }

    // Blend two colour values by level / max
    static final int blendColor(int color0, int color1, int level, int max) {
        // Each channel is interpolated with 12 fractional bits. Level 0 gives color0 and level
        // equal to max gives color1. For example, red from 0 to 255 at level 1 of 2 gives 1044480
        // / 2 = 522240, then >> 12 = 127. Only the low 24 bits are built, so any alpha in the
        // inputs is lost.
        if (color0 == color1) {
            return color0;
        }
        int blended;
        int r0 = color0 >> 16 & 0xff;
        int g0 = color0 >> 8 & 0xff;
        int b0 = color0 & 0xff;

        int r1 = color1 >> 16 & 0xff;
        int g1 = color1 >> 8 & 0xff;
        int b1 = color1 & 0xff;

        blended = ((r1 - r0) << 12) * level / max >> 12;
        blended = (r0 + blended) << 8;
        blended = blended | (((g1 - g0) << 12) * level / max >> 12) + g0;
        blended = (blended << 8) | (((b1 - b0) << 12) * level / max >> 12) + b0;

        return blended;
    }

    static final void setupLevelHud() {

        // lastKey 0 or 8 marks flags 0 and 2. Values of 3 or more other than 7 mark 0 and 1.
        // Values 1, 2 and 7 mark only 0.
        if (lastKey != 0 && lastKey != 8) {
            if (lastKey >= 3 && lastKey != 7) {
                if (lastKey > 0) {
                    markResourceFlag(1179648, 0);
                    markResourceFlag(1179648, 1);
                }
            } else {
                markResourceFlag(1179648, 0);
            }
        } else {
            markResourceFlag(1179648, 0);
            markResourceFlag(1179648, 2);
        }

        // lastKey 2, 3, 4, 7 and 8 take resources 14 and 15. Values 0, 1, 5 and 6 take 7 and 11.
        // Any other value takes neither pair.
        if (lastKey == 2 || lastKey == 3 || lastKey == 4 || lastKey == 7 || lastKey == 8) {
            loadLevel(14);
            loadLevel(15);
        } else if (lastKey == 0 || lastKey == 1 || lastKey == 5 || lastKey == 6) {
            loadLevel(7);
            loadLevel(11);
        }

        loadLevel(1114112);
        loadLevel(1114113);
        loadLevel(3);
        markResourceFlag(0, elapsedTicks);
        markResourceFlag(4, 0);
        markResourceFlag(4, 1);
        loadLevel(1);
        loadLevel(2);
    }

    static final void setupExtras() {
        loadLevel(9);
        // Extra resources 23 and 22, plus flag 1 of group 16, are requested only when difficulty
        // is 1.
        if (difficulty2 == 1) {
            loadLevel(23);
            loadLevel(22);
            markResourceFlag(16, 1);
        }

        loadLevel(13);

        loadLevel(8);
    }

    static final void startTitleSequence() {
        // Pops while findPreviousState reports a screen beneath the current one, which unwinds the
        // stack toward its bottom.
        while (findPreviousState(currentScreen) != -1) {
            popState();
        }

        controlFlags = 72;

        // When menus still need loading, the music and a switch to screen 6 are queued, and
        // loading screen 9 runs them. Otherwise screen 6 is entered at once.
        if (ensureSessionStarted()) {
            queueAction(21, -1);
            queueAction(25, 6);
            setScreen(9);
        } else {
            setScreen(6);
        }
    }

    static final boolean ensureSessionStarted() {
        // A null background2 means the menu layers are not loaded. enterLevel clears it, so the
        // next return to the menus queues this loading again.
        if (background2 == null) {
            queueAction(1, 3);
            queueAction(16, -1);
            queueAction(26, -1);
            queueAction(14, 512);
            return true;
        }

        return false;
    }

    static final void setupSequence() {
        setupLevelHud();
        controlFlags = 72;

        // Order matters: sounds and buffers come before the spawn (15), and the final action 22
        // pops the loading screen once everything has run.
        queueAction(23, -1);
        queueAction(14, 1024);
        queueAction(0, -1);
        queueAction(15, -1);
        queueAction(7, -1);
        queueAction(6, -1);
        queueAction(1, 2);
        queueAction(13, -1);
        queueAction(26, -1);
        ensureSessionStarted();
        queueAction(22, -1);
    }

    static final void setupPauseSequence() {

        // Flag 8 alone means no background, banner, progress bar or first immediate draw while
        // these actions run. The sequence ends by switching to screen 2.
        controlFlags = 8;

        queueAction(24, -1);
        queueAction(4, -1);
        loadLevel(1114112);
        loadLevel(1114113);
        queueAction(15, -1);
        queueAction(19, -1);
        queueAction(25, 2);
    }

    static final void buildLevelSequence(int levelIndex, boolean keepState) {
        setupLevelHud();
        setupExtras();
        // 116 turns on the framed background, the song text, the banner with a final key wait, and
        // the progress bar.
        controlFlags = 116;

        // Level files are numbered from 6, so level 2 opens file 8.
        queueAction(1, 6 + levelIndex);

        queueAction(17, -1);
        queueAction(11, -1);
        queueAction(12, -1);
        queueAction(26, -1);
        queueAction(1, 5);

        queueAction(18, -1);
        queueAction(26, -1);

        queueAction(14, bitOf(levelIndex));
        queueAction(15, -1);
        queueAction(10, -1);
        queueAction(8, -1);

        queueAction(5, -1);

        queueAction(9, -1);
        currentMenuId = -1;


        // The last action switches to screen 10 once the level is built.
        queueAction(25, 10);
    }

    /**
     * Runs resetState and also unloads sprites. reloadLevel calls resetState alone and so keeps
     * them.
     */
    private static void resetAll() {
        resetState();
        unloadSprites();
        System.gc();
    }

    private static void resetState() {
        clearText();
        // Scripts and playback stop before the tables they may read are released further down.
        stopAllScripts();
        stopPlayer(-1);
        currentSoundIndex = -1;
        clearSnapshot();
        resetLayers(true);
        Actor.resetTiles();
        Actor.clearTable();
        Actor.clearPool();
        freeLists();
        removeAllActors();
        clearSlots();
        facing = 1;
        resetCamera();
        objectFlags = null;
        mapTiles = null;
        codeTableA = null;
        codeTableB = null;
        delayQueue = null;
        releaseScripts();
        unloadLevels();
        System.gc();
    }

    public final static void restartGame2() {
        setLastLevel(difficulty2);
        enterLevel(0, true, false);
    }

    private static void enterLevel(int levelIndex, boolean usePreset, boolean bonus) {
        try {
            introDone = false;

            // Dropping the menu layers here lets ensureSessionStarted detect later that they must
            // be reloaded.
            if (background2 != null) {
                activeLayer = null;
                iconImage = null;
                background2 = null;

                System.gc();
            }

            levelKind = levelIndex;

            resetAll();
            // loaded is set even before the queue runs. Action 9 sets it again at the end of
            // loading.
            loaded = true;

            currentLevel = levelIndex;
            optionMask = -1;
            pendingActor = -1;

            int remaining;
            boolean hasTime;

            if (bonus) {
                // The bonus path picks level 8 with mask 14 while 46800 minus the summed cell
                // value is positive, and level 1 with mask 171 otherwise. The requested index is
                // kept in pendingActor for continueGame.
                if ((remaining = (46800 - sumCellInts(7, difficulty2))) > 0) {
                    hasTime = true;
                } else {
                    hasTime = false;
                }
                if (!hasTime) {
                    currentLevel = 1;
                    levelKind = 1;
                    optionMask = 171;
                } else {
                    currentLevel = 8;
                    levelKind = 8;
                    optionMask = 14;
                }
                pendingActor = levelIndex;
                currentSong = 4244;
            } else {
                // A preset row with a non-negative first entry redirects to level 8 and uses the
                // row's song.
                if (usePreset) {
                    int offset = levelIndex * 4;
                    int param;
                    if ((param = levelParams2[offset + 0]) >= 0) {
                        currentLevel = 8;
                        levelKind = 8;
                        optionMask = param;
                        pendingActor = levelIndex;
                        currentSong = levelParams2[offset + 1];
                    }
                }

                // Applied after any redirect, so a non -1 default for the final level overrides
                // the preset song.
                if (levelDefaults[currentLevel] != -1) {
                    currentSong = levelDefaults[currentLevel];
                }
            }

            // Must be set before buildLevelSequence, because setupLevelHud inside it reads
            // lastKey.
            lastKey = currentLevel;
            buildLevelSequence(currentLevel, false);

            // A bonus level pushes loading screen 9 above the current screen. Otherwise the stack
            // is unwound down to screen 9.
            if (bonus) {
                pushState(9);
            } else {
                popToState(9);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final static void continueGame() {
        int scriptIndex;
        try {
            // optionMask stays -1 unless enterLevel took a bonus or preset branch. In that case
            // levelKind gets the stored index back and no screen change is made here.
            if (optionMask == -1) {
                playSound(11);
            }
            if (lastKey != 8) {
                unloadSprites();
            }

            // The last level, taken or skipped, leads to the ending, which pushes its results
            // over itself, so the results screen has a screen to return to.
            if (optionMask != -1) {
                levelKind = pendingActor;
            } else if (currentLevel + 1 > 7) {
                setScreen(13);
            } else if ((comboDone & 4) != 0) {
                setScreen(22);
            } else {
                if ((scriptIndex = findScript(player2.spawnParam(4))) != -1) {
                    activateScript(scriptIndex, false);
                    setScreen(10);
                } else {
                    setScreen(22);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the current level after resetState only, so loaded sprites survive, and enters
     * screen 9 with no stack change.
     */
    private static void reloadLevel() {
        try {
            resetState();
            buildLevelSequence(currentLevel, true);
            setScreen(9);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * a is a screen id and b is an event code: 2 enter, 3 leave, and others specific to each
     * handler. Ids with no case are ignored, but event 2 still sets needsRedraw afterwards.
     */
    public final static void dispatchEvent(int a, int b) {
        switch (a) {
            case 0:
                handleRepaint(b);
                break;
            case 1:
                handleLoadScreen(b);
                break;
            case 2:
                handleTitleScreen(b);
                break;
            case 3:
                changeScene(b);
                break;
            case 4:
                handleInfoScreen(b);
                break;
            case 6:
                handleGameEvent(b);
                break;
            case 7:
                handleSoftKeyA(b);
                break;
            case 8:
                handleSoftKeyB(b);
                break;
            case 9:
                try {
                    handleEvent(b);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 10:
                try {
                    update(b);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 12:
                // Releases the large shared images and tables. animations is left null, so case 13
                // reaches its catch if it runs afterwards.
                hasKeyState = false;
                background = null;
                levelSprites = null;
                player2 = null;
                animations = null;
                System.gc();
                break;
            case 13:
                try {
                    // Frame images of animation 9 on level 7, or of animation 21 on level 8, are
                    // released before the state update.
                    if (currentLevel == 7 && animations[9].frameImages != null) {
                        animations[9].frameImages = null;
                    }
                    if (currentLevel == 8 && animations[21].frameImages != null) {
                        animations[21].frameImages = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                updateState(b);
                break;

            case 14:
                stepScreen(b);
                break;

            case 15:
                updateScreen(b);
                break;

            case 16:
                handleMenuInput(b);
                break;

            case 17:
                handleMenuKeys(b);
                break;

            case 18:
                handleMenuAction(b);
                break;

            case 19:
                handleUnlockList(b);
                break;

            case 21:
                handleConfirm(b);
                break;
            case 22:
                stepMenuPhase(b);
                break;
            case 24:
                handleKeyEvent(b);
                break;
        }

        if (b == 2) {
            needsRedraw = true;
        }
    }

    public final static boolean isLevelOnStack() {
        // Scans stack entries from index stackTop down to 0 for screen 10 or 15.
        for (int i = stackTop; i >= 0; i--) {
            if (screenStack[i] == 10 || screenStack[i] == 15) {
                return true;
            }
        }
        return false;
    }

    /**
     * When b is the current screen, returns the screen just below it, or -1 if the stack is empty.
     * Otherwise returns the entry under b's first stack match, starting from index 1, so a match
     * at index 0 gives -1.
     */
    public final static int findPreviousState(int b) {
        if (currentScreen == b) {
            if (stackTop == -1) {
                return -1;
            }
            return screenStack[stackTop];
        }
        for (int i = 1; i <= stackTop; i++) {
            if (screenStack[i] == b) {
                return screenStack[i - 1];
            }
        }
        return -1;
    }

    /**
     * The screen being covered gets no leave event and keeps its saved cursor. Only the new screen
     * receives event 2.
     */
    public final static void pushState(int b) {
        stackTop++;
        screenStack[stackTop] = currentScreen;
        savedMenuIds[stackTop] = currentMenuId;
        savedCursors[stackTop] = cursorIndex;
        currentScreen = b;
        screenTimer = 0;
        dispatchEvent(currentScreen, 2);
    }

    public final static void popState() {
        // The restored screen gets no enter event. switchScreen is called first and the saved
        // cursor is written back after it.
        dispatchEvent(currentScreen, 3);
        currentScreen = screenStack[stackTop];
        currentMenuId = savedMenuIds[stackTop];
        int scr = savedCursors[stackTop];
        stackTop--;
        screenTimer = 0;
        buildMenu(currentMenuId);
        cursorIndex = scr;
        needsRedraw = true;
    }

    // Unwinds the screen stack down to the given screen
    public final static void popToState(int b) {
        // Returns at once when b is already the only screen.
        if (stackTop == -1 && currentScreen == b) {
            return;
        }
        dispatchEvent(currentScreen, 3);
        // Sends event 3 to each stacked screen above the bottom. Only the bottom entry is restored
        // in place when it equals b. For example, with stack [6, 2], current 10 and b 6, screens
        // 10 and 2 get event 3 and 6 becomes current without event 2.
        for (int i = stackTop; i >= 0; i--) {
            stackTop--;
            if (stackTop == -1 && screenStack[0] == b) {
                currentScreen = b;
                currentMenuId = savedMenuIds[0];
                cursorIndex = savedCursors[0];
                needsRedraw = true;
                return;
            }
            dispatchEvent(screenStack[i], 3);
        }
        // When b is not the bottom entry, the stack is emptied and b is entered fresh.
        // currentScreen is set to -1 first so setScreen sends no second leave event.
        currentScreen = -1;
        setScreen(b);
        needsRedraw = true;
    }

    /**
     * Replaces the current screen without touching the stack and restarts screenTimer, which
     * shouldBlink reads.
     */
    public final static void setScreen(int b) {
        if (currentScreen >= 0) {
            dispatchEvent(currentScreen, 3);
        }
        currentScreen = b;
        screenTimer = 0;
        dispatchEvent(currentScreen, 2);
    }

    // ---- World.5 ----
/*
 * Runs the game's menus, result panel and splash screens as one canvas whose state lives entirely
 * in static fields. Each screen is a handler taking a phase: per the result screen's own note, 0
 * updates, 1 paints, 2 enters and 3 leaves; paint only ever asks for phase 1 through routeEvent.
 * Handlers share needsRedraw, drawLock, cursorIndex, stepIndex, stepTarget, pairBuffer and the
 * item arrays, so one screen's enter phase must set these before its update and paint phases read
 * them. Drawing helpers use screenGraphics, which paint sets just before routing and clears after,
 * so they may only run from a phase-1 call.
 */
/**
 * Every handler and field is static, so all instances of this canvas share one screen state.
 */
    private static AnimatedSprite splashSprite;
    static int eventCode;
    private static int returnState;
    public static int screenMode;
    private static int transitionStep = 0;
    private static boolean settingsClosed;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int menuTop;
    private static int menuBottom;
    public static int gameCounter;
    private static FrameTable[] iconTables;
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
    private static short[] tileXs;
    private static short[] tileYs;
    private static long[] timestamps;
    private static short[] tileFrames;
    /** Values shown row by row on the result panel. */
    static int[] resultValues;
    static boolean paintSuspended;
    static int unlockedFlags;
    /** Bit set of unlock messages still to be shown after a level (bits 1, 2, 4). */
    private static int unlockNotices = -1;
    /**
     * Number of further update ticks that force a full repaint; the menu screen sets it to 2 on
     * entry.
     */
    private static int redrawFrames;
    private static int pendingIconId;
    static boolean linkedItemsActive = false;
    private static boolean hasNextPage;
    private static int pageSize;
    private static int pageStart;
    private static int pageEnd;
    private static int confirmMode = -1;
    /**
     * Per-entry flags for at most 20 menu entries: bit 8 stops the cursor animation on that entry
     * and bit 2 marks linked pairs.
     */
    private static byte[] itemFlags = new byte[20];
    private static short[] itemTextIds = new short[20];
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
    public static boolean creditsScrolling;
    private static InputStream screenBackground;
    private static short[] pageBreaks;
    /**
     * Save layout: bytes 2 to 5 hold settings, 7 to 10 the unlock mask, then four 127-byte zone
     * blocks from offset 11. Byte 519 is the last level and byte 520 the zone unlock bits, for 521
     * bytes in all.
     */
    static byte[] recordData;
    static int pressedKey;
    static int pendingIndex = -1;
    static int queuedSongId = -1;
    static final short[] layoutConstants = {312, 91, 13, 442};
    static final int[] modeOrder = {0, 2, 3};
    static short[] unlockTable = {4197, 4200, 4203, 4206, 4209, 4212, 4215, 4218, 4221};
    static short[] lockedTextIds = {4199, 4202, 4205, 4208, 4211, 4214, 4217, 4220, 4223};
    static short[] unlockedTextIds = {4198, 4201, 4204, 4207, 4210, 4213, 4216, 4219, 4222};
    static final byte[] levelCodes = {};
    /** Four values per level; index 3 marks whether the level is ranked. */
    static final short[] levelParams = {
        3900, 5, 1000, 1, 3900, 5, 1000, 1, 3900, 5, 1000, 1, 3900, 5, 1000, 1, 3900, 5, 1000, 1,
        3900, 5, 1000, 1, 3900, 5, 1000, 1, 3900, 5, 1000, 1, 0, 0, 0, 0};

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
            drawLock = 0;
            dispatchEvent(currentScreen, 1);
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
                if (pairBuffer[1] != 8214 || pairBuffer[0] != 8211) {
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
                        cursorIndex = 0;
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
                // The whole frame is repainted only when a redraw is pending or creditsScrolling is
                // on; otherwise only the panel is drawn over the existing frame.
                if (needsRedraw || creditsScrolling) {
                    paintFrame(screenGraphics);
                }
                drawPanel();
                return;
            }
            if (phase == 2) {
                // The total must be computed before counters 8 to 13 are copied into resultValues
                // below.
                computeTotal();
                redrawSprites();
                clearInput();
                setSoftKeys(8214, 8211);
                unlockNotices = 0;
                // Each notice is raised only the first time: the cell flag checked here is set at
                // once and persisted by saveRecordStore further down.
                if (currentLevel == 0 && difficulty2 == 1 && !isCellFlagged(0, 2)) {
                    unlockNotices |= 0x1;
                    setCellFlag(0, 2);
                }
                if (currentLevel == 2 && (difficulty2 == 1 || difficulty2 == 2) && !isCellFlagged(0, 3)) {
                    unlockNotices |= 0x2;
                    allowHidden = false;
                    setCellFlag(0, 3);
                }
                if (currentLevel == 7) {
                    if (difficulty2 == 4) {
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
                    setCellFlag(currentLevel + 1, difficulty2);
                    setLevelRank(currentLevel + 1, difficulty2);
                }
                setLastLevel(difficulty2);
                updateBestStats();
                saveRecordStore();
                // Row 3 is never filled and stays 0. Row 1 holds the time score, except on
                // difficulty 3, where row 2 holds the raw time counters[5] instead.
                resultValues = new int[8];
                resultValues[0] = counters[8];
                if (difficulty2 == 3) {
                    resultValues[2] = counters[5];
                } else {
                    resultValues[1] = counters[9];
                }
                resultValues[4] = counters[10];
                resultValues[5] = counters[11];
                resultValues[6] = counters[12];
                resultValues[7] = counters[13];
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
     * Clears the per-level counters, marks the cached total as stale, and gives counters[6] a budget
     * of 46800 minus the sum that sumCellInts returns, floored at 0. Slots 8 to 12 are left alone
     * because computeTotal overwrites them.
     */
    public static final void resetStats() {
        counters[0] = 0;
        counters[1] = 0;
        counters[2] = 0;
        counters[3] = 0;
        counters[4] = 0;
        counters[5] = 0;
        counters[7] = 0;
        counters[13] = -1;
        counters[6] = 46800 - sumCellInts(Math.min(7, currentLevel), difficulty2);
        if (counters[6] < 0) {
            counters[6] = 0;
        }
    }

    /**
     * Computes the level score once and caches it in counters[13]; resetStats sets it back to -1. The
     * level's row in levelParams supplies base (0), weight (1) and bonus (2). For example, base
     * 1300, counters[5] 650 and weight 5 give remaining 650, then 5 * 650 / 13 = 250, plus the bonus.
     */
    public static final int computeTotal() {
        if (counters[13] == -1) {
            final short weight = levelParams[1 + currentLevel * 4];
            int remaining;
            if ((remaining = levelParams[0 + currentLevel * 4] - counters[5]) < 0) {
                remaining = 0;
            }
            // The multiplication happens before the integer division, so no precision is lost
            // until the final divide.
            counters[9] = weight * remaining / 13 + levelParams[2 + currentLevel * 4];
            if (difficulty2 == 3) {
                // Scales by 640/256, that is 2.5: 250 becomes 625. On this difficulty the time
                // score is the only one that counts.
                counters[9] = counters[9] * 640 >> 8;
                counters[8] = 0;
                counters[10] = 0;
                counters[11] = 0;
                counters[12] = 0;
            } else {
                counters[8] = weight * counters[0];
                counters[10] = weight * 100 * counters[2];
                counters[11] = weight * counters[1];
                counters[12] = weight * 4 * counters[4];
            }
            // An empty counters[6] budget cancels the time score.
            if (counters[6] <= 0) {
                counters[9] = 0;
            }
            counters[13] = counters[8] + counters[10] + counters[9] + counters[11] + counters[12];
            // Clamped so a negative sum never shows; the clamped 0 also stays cached, because -1
            // is the only marker for a stale total.
            if (counters[13] < 0) {
                counters[13] = 0;
            }
        }
        return counters[13];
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
        if (drawLock != 0) {
            return;
        }
        if (needsRedraw || creditsScrolling) {
            final FrameTable font = sprites[0];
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
                final int firstLines = font.wrapLines(firstText, 0, font.stringLength(firstText) - 1, 224, FrameTable.lineOffsets) + 0;
                final byte[] secondText = getChunk(secondId);
                final int secondLines = font.wrapLines(secondText, 0, font.stringLength(secondText) - 1, 224, FrameTable.lineOffsets) + 0;
                // Lines are 14 pixels tall and the box adds 16 pixels of margin. With 2 and 3
                // lines the box is 86 high and starts at y 117.
                final int boxHeight = (firstLines + secondLines) * 14 + 4 + 12;
                final int boxY = 160 - (boxHeight >> 1);
                // Shifts the shared centre line by half the difference in text height. With 2 and
                // 3 lines that gives 160 + (28 - 42 >> 1) = 153.
                final int textY = 160 + (firstLines * 14 - secondLines * 14 >> 1);
                drawFramedRect(screenGraphics, 0, boxY, 240, boxHeight, 0, 11053311, true);
                font.setPaletteIndex(2);
                font.drawTextSpan(screenGraphics, firstText, 120, textY + 0, 4129, 224, 0, -1);
                font.setPaletteIndex(0);
                font.drawTextSpan(screenGraphics, secondText, 120, textY + 2, 4113, 224, 0, -1);
            } else {
                drawFramedRect(screenGraphics, 0, 112, 240, 114, 0, 11053311, true);
                drawMarker(0, 94, 240, 18, 0, 16766976);
                font.setPaletteIndex(2);
                font.drawTextLine(screenGraphics, getChunk(4234), 120, 103, 3);
                final int[] labelIds = {4235, 4236, 4237, 4128, 4238, 4239, 4240, 4241};
                // Which of the eight rows show depends on difficulty. Row 3 never shows, and row
                // 7, the total, always shows.
                final boolean[] visibleRows = {difficulty2 != 3, difficulty2 != 3, difficulty2 == 3, false, difficulty2 != 3, difficulty2 != 3, difficulty2 == 1, true};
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
                font.setPaletteIndex(0);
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
                            // counters[5] is divided by 13 to give seconds. For example, 1300 gives
                            // 100 seconds, shown as minutes 1 and digits 4 and 0.
                            minutes = (seconds = counters[5] / 13) / 60;
                            secondsInMinute = seconds % 60;
                            FrameTable.setArgument(minutes, 0);
                            FrameTable.setArgument(secondsInMinute / 10, 1);
                            FrameTable.setArgument(secondsInMinute % 10, 2);
                        }
                        font.drawTextLine(screenGraphics, getChunk(labelIds[j]), 24, top + labelRow * 14, 20);
                        labelRow++;
                    }
                }
                font.setPaletteIndex(0);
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
                            font.drawTextLine(screenGraphics, numberFormat, 216, top + valueRow * 14, 24);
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
        cursorIndex = 0;
        setScreen(15);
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
                setScreen(10);
                return;
            }
        } else {
            if (phase == 1) {
                if (!needsRedraw && !creditsScrolling) {
                    // Without a pending redraw, only the cursor animation is drawn, and not on
                    // entries with flag bit 8 or in the detail view.
                    if (hasNextPage && (itemFlags[cursorIndex] & 0x8) == 0x0 && layoutMode != 1) {
                        activeMenu.draw(true);
                    }
                } else {
                    render(true);
                    paintHud(false, false);
                }
                paintItems();
                return;
            }
            if (phase == 2) {
                redrawFrames = 2;
                buildMenu(1);
                suspend();
                stopPlayer(-1);
                return;
            }
            if (phase == 3) {
                clearInput();
                resume();
                // Drops the three menu tables when leaving, so they must be set up again on the
                // next entry.
                flags |= 32;
                background2 = null;
                activeLayer = null;
                iconImage = null;
                return;
            }
            if (phase == 5) {
                // Runs the entry setup again but keeps the cursor on the same entry across
                // buildMenu.
                redrawFrames = 2;
                final int savedIndex = cursorIndex;
                buildMenu(1);
                cursorIndex = savedIndex;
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
            if (backdrop != null) {
                backdrop.update();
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
            if (backdrop != null && backdrop.y != 0 && recordData[0] == 0 && drawLock == 0) {
                backdrop.draw(animate);
            }
            if (helpMenu != null && helpMenu.y != 0 && recordData[1] == 0 && drawLock == 0) {
                helpMenu.draw(animate);
            }
        } else if (phase == 2) {
            redrawSprites();
            clearInput();
            buildMenu(0);
        } else if (phase == 3) {
            stopPlayer(14);
            currentEntryIndex = -1;
            backdrop = null;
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
            buildMenu(3);
        } else if (phase == 3) {
            flags |= 32;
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
        // is flagged together with the entry before it. currentItems must fit the 20-slot itemFlags
        // array.
        if (findPreviousState(currentScreen) == 15) {
            for (int i = 0; i < currentItems.length; i++) {
                if (currentItems[i] == 0x1062) {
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
                currentLevel = cursorIndex;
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
            buildMenu(2);
        }
    }

    public static final void drawLevelInfo(final int level) {
        final int lineHeight = sprites[0].lineHeight;
        // Times are stored in units of 1/13 second and shown in seconds.
        final int bestTime = getCellInt(level, difficulty2) / 13;
        final int totalTime = sumCellInts(7, difficulty2) / 13;
        final int bestScore = getCellScore(level, difficulty2);
        final int totalScore = sumColumnScores(difficulty2);
        // Unranked levels get rank -1, which hides both the rank label and the rank value.
        final int rank = levelParams[3 + level * 4] == 0 ? -1 : getCellByte(level, difficulty2);
        final FrameTable font = sprites[0];
        font.setPaletteIndex(0);
        font.drawTextLine(screenGraphics, getChunk(4135 + level), 120, 104 + 0 * lineHeight, 17);
        final int[] labelIds = {4128, 4129, 4130, 4131, 4132};
        for (int i = 0; i < labelIds.length; i++) {
            // the last label (rank) only appears for ranked levels
            if (rank >= 0 || i != labelIds.length - 1) {
                font.drawTextLine(screenGraphics, getChunk(labelIds[i]), 24, 146 + i * 14, 20);
            }
        }
        font.setPaletteIndex(2);
        // A value of 0 or less is shown with the placeholder text 8223 instead of a number.
        if (bestTime > 0) {
            font.drawNumberText(screenGraphics, getChunk(8221), bestTime, 221, 146, 24);
        } else {
            font.drawTextLine(screenGraphics, getChunk(8223), 221, 146, 24);
        }
        if (totalTime > 0) {
            font.drawNumberText(screenGraphics, getChunk(8221), totalTime, 221, 160, 24);
        } else {
            font.drawTextLine(screenGraphics, getChunk(8223), 221, 160, 24);
        }
        if (bestScore > 0) {
            FrameTable.setArgument(bestScore, 0);
            font.drawTextLine(screenGraphics, getChunk(8220), 221, 174, 24);
        } else {
            font.drawTextLine(screenGraphics, getChunk(8223), 221, 174, 24);
        }
        if (totalScore > 0) {
            FrameTable.setArgument(totalScore, 0);
            font.drawTextLine(screenGraphics, getChunk(8220), 221, 188, 24);
        } else {
            font.drawTextLine(screenGraphics, getChunk(8223), 221, 188, 24);
        }
        if (rank >= 0) {
            // Rank 0 uses one text; any other rank uses the other.
            final int rankTextId = rank == 0 ? 4134 : 4133;
            font.drawTextLine(screenGraphics, getChunk(rankTextId), 221, 202, 24);
        }
    }

    private static void handleUnlockList(final int phase) {
        if (phase == 0) {
            flushInput();
            if (handleKeyInput()) {
                if (layoutMode != 1) {
                    // open the detail view of the selected entry
                    layoutMode = 1;
                    buttonHeld = 120;
                    autoSaveTimer += 0;
                    hudTimer = 17;
                    confirmCountdown = -1;
                    for (int i = 0; i < currentItems.length; i++) {
                        itemFlags[i] |= 8;
                    }
                    setSoftKeys(8212, -1);
                    needsRedraw = true;
                    return;
                }
            } else if (isKeyPressed(131072)) {
                // Back first leaves the detail view; only a second press, from the list, pops the
                // state.
                if (layoutMode == 1) {
                    // back from the detail view to the list
                    layoutMode = 0;
                    buttonHeld = 17;
                    autoSaveTimer -= 0;
                    hudTimer = 4116;
                    confirmCountdown = -1;
                    for (int i = 0; i < currentItems.length; i++) {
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
                buildMenu(6);
            }
        }
    }

    public static final void drawUnlockList() {
        // Bits 0 to 8 of the mask mark which of the nine entries are unlocked; the loop counts the
        // set bits for the footer.
        final int unlocked = getUnlockMask();
        int unlockedCount = 0;
        for (int i = 0; i < 9; i++) {
            if ((unlocked & 1 << i) != 0) {
                unlockedCount++;
            }
        }
        final FrameTable font = sprites[0];
        final int lineHeight = font.lineHeight;
        if (layoutMode == 1) {
            // The detail view uses the selected entry's bit to choose between the unlocked and
            // locked status and description texts, centred in the panel.
            final boolean isUnlocked = (unlocked & 1 << cursorIndex) != 0;
            font.setPaletteIndex(isUnlocked ? 0 : 2);
            font.drawTextLine(screenGraphics, getChunk(isUnlocked ? 8207 : 8210), 120, autoSaveTimer + lineHeight + 0, 17);
            font.setPaletteIndex(textColor);
            font.drawTextSpan(screenGraphics, getChunk(isUnlocked ? (int) unlockedTextIds[cursorIndex] : (int) lockedTextIds[cursorIndex]), 120, cursorY + (cursorHeight >> 1) + 0, 4099, 192, 0, -1);
            setSoftKey(1, -1);
            return;
        }
        font.setPaletteIndex(0);
        font.drawTextLine(screenGraphics, getChunk(4127), 223, iconY, 10);
        final int first = findWordStart();
        final int last = findWordEnd(first);
        int rowY = autoSaveTimer;
        for (int i = first; i < last; i++) {
            // entries taller than one line are centred vertically
            final int offset = itemSpans[i] > 1 ? itemSpans[i] * lineHeight - 2 >> 1 : 0;
            final int anchor = 8 | (itemSpans[i] > 1 ? 2 : 16);
            final boolean isUnlocked = (unlocked & 1 << i) != 0;
            font.setPaletteIndex(isUnlocked ? 0 : 2);
            font.drawTextLine(screenGraphics, getChunk(isUnlocked ? 8207 : 8210), 223, rowY + offset, anchor);
            rowY += itemSpans[i] * lineHeight;
        }
        font.setPaletteIndex(0);
        // The footer shows the unlocked count out of a fixed total of 9.
        FrameTable.setArgument(unlockedCount, 0);
        FrameTable.setArgument(9, 1);
        font.drawTextLine(screenGraphics, getChunk(8222), 120, cursorY + cursorHeight + 4, 17);
    }

    public static final void setPendingParam(final int iconId) {
        // handleConfirm's enter phase later passes this id to buildMenu.
        pendingIconId = iconId;
        pushState(21);
    }

    private static void handleConfirm(final int phase) {
        if (phase == 0) {
            flushInput();
            handleKeyInput();
            // Back closes the dialog only while a right soft key is shown.
            if (pairBuffer[1] != -1 && isKeyPressed(131072)) {
                popState();
            }
        } else if (phase == 1) {
            processInput(true);
        } else if (phase == 2) {
            buildMenu(pendingIconId);
        }
    }

    private static void handleLoadScreen(final int phase) {
        if (phase == 0) {
            // After more than 39 ticks the pause sequence is set up and state 9 takes over.
            if (screenTimer > 39) {
                setupPauseSequence();
                setScreen(9);
            }
        } else if (phase == 1) {
            try {
                if (needsRedraw) {
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    animations[0].paintCell(screenGraphics, 0, 0, 120, 160, 0, 0, 0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A paint error restarts the tick wait.
                screenTimer = 0;
            }
        } else if (phase == 2) {
            PuzzleScreen.enterPuzzle();
            try {
                // If loading throws, closeResource is skipped and animations[0] may stay unset.
                loadResource("/3");
                animations[0] = loadLayer(0, true, false, 0);
                closeResource();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        } else if (phase == 3) {
            animations[0] = null;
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
                    setScreen(4);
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
            splashSprite.setSequence(0);
            splashSprite.setPosition(120, 160);
        } else if (phase == 3) {
            splashSprite = null;
        }
    }

    private static void handleInfoScreen(final int phase) {
        if (phase == 0) {
            // Switches to state 0 after more than 104 ticks. The text is painted only when a
            // redraw is pending, then the flag is cleared.
            if (screenTimer > 104) {
                setScreen(0);
            }
        } else if (phase == 1) {
            if (needsRedraw) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.fillRect(0, 0, 240, 320);
                sprites[0].setPaletteIndex(0);
                sprites[0].drawTextSpan(screenGraphics, getChunk(4243), 120, 160, 4099, 220, 0, -1);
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
        final boolean redrawn = needsRedraw || creditsScrolling;
        if (!needsRedraw && !creditsScrolling) {
            if (hasNextPage && (itemFlags[cursorIndex] & 0x8) == 0x0 && layoutMode != 1) {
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

    // ---- World.6 ----
/*
 * Runs the menus, level flow and paged on-screen messages of a Canvas-based game, and every method
 * here shares one set of static fields. Menu key handling reads the current item id at
 * currentItems[cursorIndex] and turns it into calls such as pushState, popState, setPendingParam
 * or a level start. The per-frame update takes event 0 to run game logic and event 1 to draw.
 * Messages are paged: startScreen resets the paging fields, loadNextPage fetches and wraps one
 * chunk, and drawMessage and advanceScroll use up pages until saveBuffer becomes null.
 */
    private static FrameTable layerB;
    private static int screenDirty;
    private static AnimatedSprite layerC;
    static int scaleFactor = 128;
    static int scaleOffset = 0;
    static int[] camera;
    private static byte[] actorGrid;
    private static boolean showMarker;
    private static int lastInput;
    static short[] currentItems;
    /**
     * Value 1 means the unlock list is showing the detail view of one entry instead of the list.
     */
    private static int layoutMode;
    private static int visibleCount;
    private static int textColor;
    private static int highlightColor;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int confirmCountdown;
    private static boolean started;
    private static int chunkSize;
    private static int chunkTotal;
    private static int spawnX;
    private static int spawnY;
    private static int loadTotal;
    private static int bitmask1;
    public static boolean firstLoad = false;

    /**
     * Set by moveSprite on a move's last frame, when the actor's controller walks by itself.
     */
    public static Guard scriptedGuard;
    public static boolean isRunning;
    private static boolean hasHint = false;

    /**
     * stopAllScripts puts this back to 10.
     */
    static int scriptWaitMode = 10;
	/**
	 * Global index of the first entry in each block, in ascending order; seekEntry relies on that
	 * order.
	 */
	private static short[] blockStarts;
    static boolean soundEnabled;
    static int pendingScreen = -1;
    /**
     * Each row lists the chunk ids shown one after another for a message. chunkTotal picks the row
     * and chunkSize steps through it in loadNextPage.
     */
    /**
     * Message layout per message mode (messageMode): font, palette, x, y of the band, y used when
     * the player stands under it (-1 none), wrap width, unused, lines per page, text anchor.
     */
    public static final short[][] screenTable = { { 0, 0, 120, 256, 64, 224, 0, 3, 4099 }, { 0, 0, 120, 160, -1, 224, 0, 0, 4113 }, { 0, 0, 120, 160, -1, 224, 0, 16, 4099 }, { 0, 0, 120, 256, 64, 224, 0, 2, 4099 }, { 0, 0, 120, 256, -1, 224, 0, 3, 4099 }, { 0, 0, 120, 256, 64, 224, 0, 2, 4099 } };
    public static final short[][] pageTable = { { 12288 }, { 12290 }, { 12291 }, { 12297 }, { 12298 }, { 12292 }, { 8235 }, { 12295 }, { 12296 }, { 12293 }, { 12294 }, { 12299 }, { 12300 }, { 0 }, { 1 }, { 2 }, { 12306 }, { 12303 }, { 16397 }, { 12305 }, { 16398 }, { 3 } };
    static final short[] mainMenuItems = {4151, 4152, 4153, 4154, 4155, 4156, 4157, 4158, 4150};
    static short[] stateTitles = {4098, 4097, 4099, 4106, 4107, 4126, 4100, 4101, 4102, 4103};
    static short[] optionItems = {4177, 4178, 4179, 4180, 4181, 4182, 4183, 4184, 4185, 4186, 4187, 4188, 4190, 4191};
    static short[] tutorialItems = {8201, -1, 8224, 8202, -2, 8224, 8203, -3, 8224, 4194};
    static short[] loadingItems = {4199, 4202, 4205, 4208, 4211, 4214, 4217, 4220, 4223};
    static short[] resetItems = {8224, 8224};

    /**
     * Returns true only when an item's action actually ran. With neither the 327712 key mask nor a
     * running countdown, only the 4112/8256 keys act, and they reach only the -1 to -3 items.
     */
    private static boolean handleKeyInput() {
        updateKeyCombo();
        if (!isKeyPressed(327712) && confirmCountdown == -1) {
            if (isKeyPressed(4112) || isKeyPressed(8256)) {
                switch (currentItems[cursorIndex]) {
                case -3:
                    needsRedraw = true;
                    toggleHints();
                    break;
                case -2:
                    needsRedraw = true;
                    toggleAllowHidden();
                    break;
                case -1:
                    needsRedraw = true;
                    toggleSound();
                    break;
                default:
                    break;
                }
            }
            return false;
        }
        // Activation needs the item's low 3 flag bits clear. Screen 3 accepts only item 4194, and
        // screen 6 refuses every item while layoutMode is 1.
        if ((itemFlags[cursorIndex] & 7) == 0 && (currentMenuId != 3 || currentItems[cursorIndex] == 4194) && (currentMenuId != 6 || layoutMode != 1)) {
            // the selection is only acted on after a short countdown
            if (confirmCountdown == -1) {
                confirmCountdown = 5;
                return false;
            }
            // Trace: the first call sets confirmCountdown to 5, calls two to five lower it to 4, 3,
            // 2 and 1, and the sixth call lowers it to 0 and falls through to the action.
            if (--confirmCountdown > 0) {
                return false;
            }
            // currentItems is aimed at resetItems and then written, so the resetItems array itself
            // keeps the new ids. The longer countdown of 20 runs before that page can act.
            if (currentMenuId == 4 && stepIndex == 4195 && currentItems[cursorIndex] == 8207) {
                hasNextPage = false;
                currentItems = resetItems;
                currentItems[0] = 4245;
                for (int i = 1; i < currentItems.length; i++) {
                    currentItems[i] = 8224;
                }
                confirmCountdown = 20;
                textColor = 2;
                normalColor = 2;
                needsRedraw = true;
                return false;
            }
            switch (currentItems[cursorIndex]) {
            case -3:
                needsRedraw = true;
                toggleHints();
                break;
            case -2:
                needsRedraw = true;
                toggleAllowHidden();
                break;
            case -1:
                needsRedraw = true;
                toggleSound();
                break;
            case 4096:
            case 8198:
                stepIndex = 8199;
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
                stepIndex = 8196;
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
                int hasItem = stateTitles[savedCursors[stackTop]] == 4099 ? 1 : 0;
                difficulty2 = cursorIndex + 1;
                if (hasItem != 0) {
                    pushState(18);
                    break;
                }
                if (difficulty2 != 4 && getLevelRank(difficulty2) != -1) {
                    stepIndex = 8200;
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
                stepIndex = 4195;
                pushState(16);
                break;
            case 8193:
                setScreen(10);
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
                    restartFromSnapshot();
                    break;
                }
                // falls through
            case 8194:
                if (modeIndex <= 1) {
                    stepIndex = 8195;
                    pushState(16);
                }
                else {
                    setPendingParam(9);
                }
                break;
            case 8217:
                stepIndex = 8195;
                pushState(16);
                break;
            case 8218:
                popToState(10);
                restartFromSnapshot();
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
		if ((index = stackTop - drawLock++) <= -1) {
			screenGraphics.setColor(0);
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.fillRect(0, 0, 240, 320);
		} else if (allowFrame && screenStack[index] == 10) {
			render(true);
			// The HUD's strips go under the menu, so the level's soft-key labels are cleared.
			paintHud(false, false);
		} else {
			dispatchEvent(screenStack[index], 1);
		}
		--drawLock;
		needsRedraw = savedRedraw;
    }

    /**
     * Sets both FrameTable cache fields to -1, then opens state 17 with dialog 4242 and
     * creditsScrolling set.
     */
    public static final void restartGame() {
		creditsScrolling = true;
		FrameTable.cachedLineCount = -1;
		FrameTable.cachedTextMode = -1;
		dialogId = 4242;
		pushState(17);
    }

    /**
     * The last parameter is ignored, and 0 and -1 are always passed as the span arguments; the
     * value returned is whatever drawTextSpan returns.
     */
    public static final int drawText(Graphics graphics, byte[] bs, FrameTable font, int x, int y, int style, int flags2, boolean ignored) {
        return font.drawTextSpan(graphics, bs, x, y, style, flags2, 0, -1);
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
            markLeft.drawCellAt(markLeftId, 0, x - halfGap, markY, 0);
        }
        if (markRightId >= 0) {
            markLeft.drawCellAt(markRightId, 0, x + halfGap, markY, 0);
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
                    if (stackTop != -1 && screenStack[stackTop] == 13) {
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
                if (soundEnabled) {
                    // Sample 14 is read while the "/16" resource is open. Any failure is
                    // swallowed, so the restart still goes ahead without the music player.
                    try {
                        MusicPlayer loader = new MusicPlayer();
                        loadResource("/16");
                        loader.setData(loadEntryBytes(14));
                        closeResource();
                        GameCanvas.setMusicPlayer(loader);
                    }
                    catch (Throwable t) {}
                }
                GameCanvas.loadingText = new String(getChunk(4108));
                GameCanvas.restartGame(midlet, instance);
                recordData[0] = 1;
                saveRecordStore();
                backdrop = null;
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
                GameCanvas.startGame(midlet, instance);
                recordData[1] = 1;
                saveRecordStore();
                helpMenu = null;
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
        scriptsPaused = false;
        Guard.leadGuard = null;
        scriptedGuard = null;
        scriptWaitMode = 10;
        busyFlag = 0;
        collisionMap = (int[][]) null;
        hintState = 0;
        hasHint = false;
        isPaused = false;
        resetCameraToAnchor();
        releaseSprites();
        resetHud();
        showTimedMessage(130);
    }

    /**
     * The script slot is optionMask when it is set, and otherwise the player's slot 1.
     */
    private static void loadSettings2() {
		int slot;
		if (optionMask != -1) {
			slot = optionMask;
		}
		else {
			slot = player2.spawnParam(1);
		}
		int index;
		if ((index = findScript(slot)) != -1) {
			activateScript(index, false);
		}
		short moveX = player2.spawnParam(2);
		short moveY = player2.spawnParam(3);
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
			if ((wasLevel1 = (difficulty2 == 1 ? 1 : 0)) != 0 && ((isKeyPressed(131072) && !hasScripts && optionMask == -1) || (isPaused && isKeyPressed(32)))) {
				toggleMap();
			}
			updateTimers();
			if (wasLevel1 != 0 && updateInput()) {
				return;
			}
			// Soft key ids: 8215 on difficulty 1, 8209 while optionMask is set, -1 while scripts
			// run, and otherwise -1.
			event = ((wasLevel1 != 0) ? 8215 : -1);
			if (optionMask != -1) {
				if (isKeyPressed(131072)) {
					if (!hasPendingText() || messageMode != 2) {
						continueGame();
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
				continueGame();
				comboDone &= 0xFFFFFFFB;
				return;
			}
			resetUnits();
			if (hasScripts) {
				// A running script is stepped until nothing is pending. When stopActiveScript
				// returns false, running ends and the message text is cleared.
				if (isRunning) {
					while (hasActiveScripts()) {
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
				// A cut-scene ends with its script, as Skip ends it.
				if (optionMask != -1 && !hasActiveScripts()) {
					continueGame();
					return;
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
				if ((inMenu = ((messageMode == 1 || messageMode == 2) ? 1 : 0)) == 0) {
					render(true);
				}
				paintHud(true, isPaused);
				if (inMenu == 0) {
					renderOverlays();
				}
				if ((player2.flags & 0x80000000) != 0) {
					player2.drawSprite();
					clipForHud(screenGraphics, false);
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
        clipForHud(screenGraphics, true);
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
		if (messageMode == 0 || messageMode == 3 || messageMode == 5) {
			// the panel moves to its alternate row when the player would be covered by it
			fillFramedRect(0, ((screenTable[messageMode][4] == -1) ? screenTable[messageMode][3] : (player2.y - (cameraY - 144) + 16 < screenTable[messageMode][3] - 30 - 2 ? ((getStat(5) == 0) ? screenTable[messageMode][3] : screenTable[messageMode][4]) : ((getStat(5) == 0) ? screenTable[messageMode][4] : screenTable[messageMode][3]))) - 30, 240, 60, 0, 153, 16238119, 16238119);
		}
		else if (messageMode == 1 || messageMode == 2) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 320);
		}
    }

    /**
     * The font, palette, style, row positions, wrap width and line limit all come from the
     * screenTable row for the current mode.
     */
    private static void drawPanelText() {
		short[] row = screenTable[messageMode];
		FrameTable font = sprites[row[0]];
		short style = row[2];
		int end;
		int textY;
		if (messageMode == 1) {
			// Mode 1 draws every line from the scroll position; scrollOffset has 8 fraction bits,
			// so >>8 gives whole pixels.
			end = lastIndex;
			textY = autoSaveTimer + (scrollOffset >> 8);
		}
		else if (messageMode == 3 || messageMode == 5) {
			// Modes 3 and 5 first draw a header chunk one font height above the row, then the body
			// one line below it.
			int textX = (((row[4] == -1) ? row[3] : (player2.y - (cameraY - 144) + 16 < row[3] - 30 - 2 ? ((getStat(5) == 0) ? row[3] : row[4]) : ((getStat(5) == 0) ? row[4] : row[3])))- font.getFontHeight());
			int fontId = 16394;
			if (messageMode == 5) {
				fontId = 16395;
			}
			font.setPaletteIndex(2);
			font.drawTextLine(screenGraphics, getChunk(fontId), style, textX, row[8]);
			textY = textX + font.lineHeight;
			end = lastIndex - pageCount;
			if (messageMode == 5) {
				FrameTable.setArgument(chunkTotal, 0);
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
		if (messageMode == 1) {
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
		if (drawLock == 0 || messageMode == 2) {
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
		if (isKeyPressed(327712) && player2.isIdle() && !player2.isInCombat() && optionMask == -1) {
			loadNextPage();
			spawnX = spawnY;
			clearInput();
		}
		if (messageMode == 1) {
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
		if ((skipSound = ((chunkId == 8235 && screen == 0) ? 1 : 0)) != 0 && (difficulty2 == 4 || (hasPendingText() && messageMode == 3))) {
			return;
		}
		if (skipSound != 0) {
			playSound(13);
		}
		chunkTotal = chunkId;
		messageMode = screen;
		// Mode 4 waits 16 more calls before each automatic page turn.
		if (messageMode == 4) {
			startY += 16;
		}
		spawnX = startY;
		spawnY = startY;
		messageMode = screen;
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
			setHighlight(8192);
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
		if (messageMode == 1) {
			flags |= 0x20;
			sprites[0].clearAllImages();
		}
		saveBuffer = null;
		setHighlight(-1);
		messageMode = 7;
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
        if (messageMode == 3) {
            if (chunkSize == 0) {
                saveBuffer = getChunk(loadingItems[chunkTotal]);
            }
        }
        else if (messageMode == 5) {
            if (chunkSize == 0) {
                saveBuffer = getChunk(16396);
            }
        }
        else if (chunkSize < pageTable[chunkTotal].length) {
			saveBuffer = getChunk(pageTable[chunkTotal][chunkSize + 0]);
        }
        if (saveBuffer != null) {
			final short[] row = screenTable[messageMode];
			FrameTable font;
			// lastIndex becomes the wrapped line count at width row[5], and the paging counters
			// restart for the new chunk.
			lastIndex = (font = sprites[row[0]]).wrapLines(saveBuffer, 0, font.stringLength(saveBuffer) - 1, row[5], FrameTable.lineOffsets);
			pageCount = 0;
			loadTotal = 0;
        }
    }

    // ---- World.7 ----
/*
 * Game screen state, drawing helpers and a slot-based resource loader share static fields on this
 * Canvas. Most screen handlers take a selector that picks a phase: 0 updates logic and reads keys,
 * 1 paints to screenGraphics, and 2 or 3 set up or tear down. Shared fields such as bitmask1,
 * introStep, cursorIndex and needsRedraw carry state from one phase to the next. Callers set
 * per-slot request bits in keyMap and then call loadFlaggedResources. That method opens each
 * block's file in turn, loads the slots that were asked for and frees those no longer flagged,
 * recording which palettes it built in resourceInfo.
 */
   private static boolean dirty;
   public static int activeIndex;
   private static boolean pressed;
   private static int dialogHeight;
   /**
    * Per-slot bit fields: the low four bits are a mode mask, value 16 takes the mode from keyMap
    * instead, value 32 frees pixels after building, and bits 8 to 11 record which palettes have
    * been built.
    */
   static int[] resourceInfo = new int[]{48, 48, 48, 48, 48, 48, 48, 48, 16, 0, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 0, 48, 0, 0, 48, 48, 48};
   private static String levelPath;
   static final int[] blockTypes = new int[]{17, 18, 0};
   static final int[] blockFlags = new int[]{12582912, 1024, 32, 2, 2129920};
   static short[] levelPalette;
   static final byte[] fileHeaders = {};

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
   // busyFlag stays set while a sound is still playing.
   private static void updateScreenState() {
      busyFlag = player != null && player.getState() == Player.STARTED ? 1 : 0;
   }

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
                  // The credits take the main menu's list, as they do from the main menu, so no
                  // hint of an earlier list is drawn under them.
                  buildMenu(0);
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
         buildMenu(4);
      } else if (sel == 3) {
         // Phase 3 sets pressed, which handleRepaint reads to tell that this menu has closed.
         pressed = true;
      } else {
         if (sel == 5 && confirmCountdown == -1) {
            cursorIndex = 1;
         }

      }
   }

   /**
    * Only choice 0 runs the action named by stepIndex; any other choice just resets screenTimer.
    */
   private static void processPending() {
      if (bitmask1 != 0) {
         screenTimer = 0;
      } else {
         switch (stepIndex) {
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
                  popToState(10);
                  restartFromSnapshot();
                  return;
               }

               // Pops every stacked screen whose id is 21 before the level is reloaded.
               while(currentScreen == 21) {
                  popState();
               }

               reloadLevel();
               break;
            case 8196:
               setScreen(12);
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
               bannerBackdrop.draw(false);
               needsRedraw = false;
               activeLayer.paintSequence(screenGraphics, 1, 120, 160, 0, 0, 0);
            } else {
               bannerBackdrop.draw(true);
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
    * pressed, the next call applies its answer: choice 0 sets soundEnabled, any other choice clears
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
            enableSound();
         } else {
            disableSound();
         }

         setScreen(3);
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

   private static void enableSound() {
      soundEnabled = true;
   }

   private static void disableSound() {
      // Before clearing the flag, stopPlayer is called with -1.
      stopPlayer(-1);
      soundEnabled = false;
   }

   /**
    * Flips soundEnabled. When it becomes set, it plays sound 4 if hasHighlights is true and sound
    * 14 if not.
    */
   private static void toggleSound() {
      if (soundEnabled) {
         disableSound();
      } else {
         enableSound();
         if (hasHighlights) {
            playSound(4);
         } else {
            playSound(14);
         }
      }

   }

   private static void toggleAllowHidden() {
      allowHidden = !allowHidden;
   }

   private static void toggleHints() {
      hintsEnabled = !hintsEnabled;
   }

   /**
    * Phase 0 either scrolls text automatically (creditsScrolling) or moves a wrapping cursor
    * through currentItems. Phase 2 opens screen 5 with the scroll reset, and phase 3 ends the
    * scroll.
    */
   private static void handleMenuKeys(int sel) {
      if (sel == 0) {
         if (creditsScrolling) {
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
      } else if (sel == 2) {
         buildMenu(5);
         scrollOffset = 0;
      } else if (sel == 3) {
         creditsScrolling = false;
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
      int lines = sprites[lastInput].wrapLines(text, 0, sprites[lastInput].stringLength(text) - 1, 228, FrameTable.lineOffsets);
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
      FrameTable.setArgument(cursorIndex + 1, 0);
      FrameTable.setArgument(currentItems.length, 1);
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
    * Copies each upper-case mapping onto the code 32 higher, for codes 97 to 122, so lower-case
    * letters draw with upper-case glyphs.
    */
   static final void upperCaseAlphabet(byte[] gm) {
      for(byte ch = 97; ch <= 122; ++ch) {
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
         la.parseHeader(loadEntryBytes(i), 0);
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

                  byte[] data = loadEntryBytes(slot - blockOffsets[block]);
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
      String path = "/" + i;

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
      chunks[slot] = readLevelPages(slot, textFileIndex);
   }

   static final void loadAllLevelTables() {
      // The five-entry array is created on first use. Only tables 1 to 3 are filled here; tables 0
      // and 4 come from loadLevelTable.
      if (chunks == null) {
         chunks = new byte[5][][];
      }

      for(int i = 1; i <= 3; ++i) {
         chunks[i] = readLevelPages(i, textFileIndex);
      }

   }

   /**
    * Reads sample i from the file chosen by textFileIds[state] and splits it into pages. For
    * example, the bytes 02 00 05 81 2C give 2 pages, of 5 bytes and 0x012C = 300 bytes. If an
    * exception occurs before the array is allocated, it returns null.
    */
   static final byte[][] readLevelPages(int i, int state) {
      byte[][] pages = (byte[][])null;

      try {
         openLevelFile(textFileIds[state]);
         byte[] data = loadEntryBytes(i);
         int pos = 0;
         ++pos;
         int low = data[0] & 255;
         ++pos;
         // little-endian page count, then each page size in one byte, or in two when the top bit is set
         short count;
         pages = new byte[count = (short)((low | (data[1] & 255) << 8) & 0xffff)][];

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

    // ---- World.8 ----
/*
 * Loads packed frame-timed scripts and plays them one frame at a time, moving the camera and
 * actors toward targets so they arrive on a given frame, and also looks up resource chunks by id.
 * loadScripts splits the data into one byte block per track, each ending in two bytes that hold
 * its first command offset. activateScript or stopActiveScript starts a script's frame counter,
 * updateScripts advances every running script once per call, and finishScript marks a script done.
 * The methods share static state: eventQueue counters, scriptOffsets read positions, the
 * cameraFlags wait bits and the scriptsPaused flag, which pauses playback. loadScripts must run
 * before any other script method, and releaseScripts drops all of it.
 */

    static int steps            = 0;

    static FrameTable overlayLayer = null;

    private static int levelIndex;

    /**
     * Set only by setFocus, which script command 22 triggers on an actor track.
     */
    private static  Actor  focusSprite;

    /** Script data: per script, one byte block per track; the last two bytes hold the track's start offset. */
    public static  byte[][][]  scriptBlocks;

    public static short[]  scriptIds;

    /** Per-script frame counter; -1 idle, -2 finished. */
    public static short[]  eventQueue;

    /** Per-script, per-track read position inside its block. */
    public static int[][]  scriptOffsets;

    /** Per-script, per-track actor id for actor tracks. */
    public static int[][]  scriptArgs;


    static int tick;

    static int pendingSelection = -1;

    static int savedSelection = -1;

     /*-------------------------------------------------------------------------*/
    /**
     * Returns the chunk for the given id, or null when it does not exist. */
     /*-------------------------------------------------------------------------*/
    static final byte[] getChunk( int i_pos ) {
         // The id 0x3005 gives n = 3 and n2 = 5; bits above 15 are ignored.
         int n     = ( i_pos >> 12 ) & 0xF,
         n2    = ( i_pos >> 0 )  & 0xFFF;
        // A null table, an index past either array's end or a missing row all end up in the catch
        // and yield null.
        try {
            return chunks[ n ][ n2 ];
        } catch ( Exception arrayindexoutofboundsexception ) {
            return null;
        }
    }

     /*-------------------------------------------------------------------------*/
     /**
      * Resets the viewport and marks the camera as waiting. */
     /*-------------------------------------------------------------------------*/
    static final void enterWait() {
        resetViewport();
        // Setting 0x10 and clearing 0x20 together means a wait finished earlier is forgotten once
        // a new one starts.
        cameraFlags  |=   0x10;
        cameraFlags  &= ~0x20;
    }

     /*-------------------------------------------------------------------------*/
     /**
      * Turns a pending wait into a finished one. */
     /*-------------------------------------------------------------------------*/
    static final void promoteWait() {
        // Without a pending wait nothing changes, so repeated calls, such as from finishScript,
        // are harmless.
        if( ( cameraFlags & 0x10 ) != 0 ) {
            cameraFlags &= ~0x10;
            cameraFlags |=  0x20;
        }
     }

     /*-------------------------------------------------------------------------*/
    /**
     * Moves the camera one step towards the target so that it arrives at the
     * end frame. A target of -1 keeps the current coordinate.
     * @param i_aniId the last script command; 11 offsets the target by (120, 160).
     */
     /*-------------------------------------------------------------------------*/
    static final void panCamera( int i_x2, int i_y2, int i_startIdx,
                                 int i_endIdx, int i_aniId ) {
        // The offset is added before the -1 checks, so with command 11 a -1 target no longer keeps
        // the current coordinate.
        if( i_aniId == 11 ) { i_x2 += 120; i_y2 += 160; }
        if( i_x2 == -1 ) i_x2 = getAnchorX();
        if( i_y2 == -1 ) i_y2 = getAnchorY();
        // The remaining distance is split over the frames left, end included, in 8-bit fixed
        // point; updateScripts only passes an end frame not before the current one, so the divisor
        // is at least 1.
        int i_dx = ( ( i_x2 - getAnchorX() ) << 8 )
                            / (i_endIdx - i_startIdx+1),
        i_dy = ( ( i_y2 - getAnchorY() ) << 8 )
                            / (i_endIdx - i_startIdx+1);
        // The fraction is dropped, but the step is worked out again each frame from the current
        // anchor, so on the last frame the divisor is 1 and the camera lands on the target. From
        // 100 to 110 over frames 0 to 2 it moves 3, then 3, then 4.
        moveCameraRelative( (int)(i_dx>>8), (int)(i_dy>>8) );
    }

     /*-------------------------------------------------------------------------*/
     /**
      * Moves an actor one step towards the target, or hands the target to its
      * controller when that one walks by itself. */
     /*-------------------------------------------------------------------------*/
    static final void moveSprite( Actor a_obj, int i_x2, int i_y2,
                                  int i_startIdx, int i_endIdx, int i_aniId ) {
        Guard a_sprite = null;
        // With skipLookup set the actor is always moved directly by the step code below.
        if ( ! a_obj.skipLookup )
            a_sprite = findHero( a_obj.animId, true );
        // A controller with stance 0 or 1 receives only the x target and only on the end frame; on
        // earlier frames the actor does not move.
        if( a_sprite != null && ( a_sprite.stance == 0 || a_sprite.stance == 1 ) ) {
            if( i_startIdx == i_endIdx ) {
                a_sprite.walkTo( i_x2 );
                scriptedGuard = a_sprite;
                return;
            }
        } else if( ( a_sprite != null && a_sprite.stance == 2 ) || a_sprite == null ) {
            // Reached for stance 2 or no controller; any other stance leaves the actor where it
            // is.
            if( i_x2 == -1 ) i_x2 = a_obj.x;
            if( i_y2 == -1 ) i_y2 = a_obj.y;
            // Same per-frame split as panCamera: from x 40 to 100 over frames 3 to 5 gives (60 <<
            // 8) / 3 = 5120, a step of 20.
            int i_dx = ( ( i_x2 - a_obj.x ) << 8 ) / ( i_endIdx - i_startIdx + 1 ),
            i_dy = ( ( i_y2 - a_obj.y ) << 8 ) / ( i_endIdx - i_startIdx + 1 );
            // The step is truncated to whole units and passed back in the shifted scale.
            a_obj.moveBy( (i_dx>>8)<<8, (i_dy>>8)<<8 );
        }
    }

     /*-------------------------------------------------------------------------*/
    /**
     * Makes the actor the focused one.
     * @param i_sequence the animation sequence to set, or -1 to keep the current one */
     /*-------------------------------------------------------------------------*/
    static final void setFocus( Actor a_sprite, int i_sequence ) {
        // The sequence is set on the actor's sprite before it becomes the focus.
        if ( i_sequence != -1 )
            a_sprite.sprite.setSequence( i_sequence );
        focusSprite = a_sprite;
     }

     /*-------------------------------------------------------------------------*/
     /**
      * Splits the packed script data into per-track blocks. */
     /*-------------------------------------------------------------------------*/
     public static final void loadScripts( byte[] i_script ) {
        // Any pending script index refers to the old data, so it is dropped.
        activeScriptIndex = -1;
        int pc = 0, n, n2;
        // The script count is a signed byte, so at most 127 scripts can be read.
        n = n2 = (short)(i_script[pc++]);
        scriptBlocks = new byte[n][][];
        scriptIds     = new short[n];
        scriptOffsets = new int[n][];
        scriptArgs    = new int[n][];
        for( int i = 0; i < n; i++ ) {
            // Each script header is a little-endian id, a one-byte track count and two bytes that
            // are skipped.
            scriptIds[i] = (short)(( ( i_script[pc] & 0xff ) << 0 ) + ( ( i_script[pc+1] & 0xff ) << 8 ));
            pc++; pc++;
            n2 = i_script[pc++];
            pc++; pc++;
            scriptBlocks[i] = new byte[n2][];
            scriptOffsets[i] = new int[n2];
            scriptArgs[i] = new int[n2];
            for( int j = 0; j < n2; j++ ) {
                int blockStart = pc;
                // Each track starts with its type byte (1 camera, 2 actor) and one skipped byte;
                // type 2 then holds a two-byte actor id.
                byte b_cmd      = i_script[pc++];
                pc++;
                switch ( b_cmd ) {
                    case 2: {
                        int n5 = (int)((i_script[pc] & 0xff) << 0);
                        n5 += (int)((i_script[pc+1] & 0xff) << 8);
                        scriptArgs[i][j] = n5;
                        pc++; pc++;
                        break;
                    }
                }
                // The number of command groups that follow the track header.
                int rawLen = (short)(( ( i_script[pc] & 0xff ) << 0 ) + ( ( i_script[pc+1] & 0xff ) << 8 ));
                pc++; pc++;
                // The header is 4 bytes, or 6 for an actor track, so this start offset always fits
                // in one byte.
                int commandsStart = pc;
                for( int k = 0; k < rawLen; k++ ) {
                    // Each group holds a two-byte frame number and a one-byte command count, then
                    // the commands.
                    pc++; pc++;
                    int argsEnd = i_script[pc++];
                    for( int l = 0; l < argsEnd; l++ ) {
                        int opcode = i_script[pc++];
                        // This pass only skips argument bytes; it must use the same lengths that
                        // updateScripts consumes, or every later track and script would be read
                        // from the wrong place.
                        if( opcode >= 70 ) pc += getOpcodeLength( opcode );
                        else switch( opcode ) {
                            case 11: case 12:  case 21:
                                pc++;pc++;pc++;pc++;
                                break;
                            case 13:
                                pc++;pc++;pc++;pc++;pc++;
                                break;
                            case 22:
                                pc++;pc++;
                                break;
                            case 23:  case 24:
                                pc++;pc++;pc++;pc++;
                                break;
                        }
                    }
                }
                // The block keeps the header bytes too, which is why read positions count from
                // blockStart.
                int totalByteLength = ( pc - blockStart );
                scriptBlocks[i][j] = new byte[totalByteLength + 2];
                scriptOffsets[i][j] = commandsStart - blockStart;
                System.arraycopy(i_script, blockStart, scriptBlocks[i][j], 0, totalByteLength);
                // The start offset goes into the two trailing bytes, so the last two bytes of a
                // block are never commands and a track is exhausted once its position reaches
                // length - 2.
                scriptBlocks[i][j][totalByteLength+0] = (byte)((scriptOffsets[i][j] >> 0) & 0xff);
                scriptBlocks[i][j][totalByteLength+1] = (byte)((scriptOffsets[i][j] >> 8) & 0xff);
            }
        }
        // Created before resetScriptState, which fills it with -1 and rewinds every track.
        eventQueue = new short[n];
        resetScriptState();
    }

    /**
     * Rewinds every track of one script to its first command group, read from the block's trailing
     * bytes; the frame counter is left unchanged.
     */
    public static final void refreshScriptLengths(int i_q) {
        byte[][] useScriptBlock = scriptBlocks[i_q];
        for( int k = 0; k < useScriptBlock.length; k++ ) {
            byte[] useActionFromScript = useScriptBlock[k];
            scriptOffsets[i_q][k] = ((((useActionFromScript[useActionFromScript.length - 2] & 0xff) << 0) & 0xff) + ((((useActionFromScript[useActionFromScript.length - 1] & 0xff) << 8) & 0xff)));
        }
    }

    /**
     * Marks every script idle, clears the pause flag and rewinds all tracks; it needs eventQueue
     * and the blocks to exist.
     */
    public static final void resetScriptState() {
        scriptsPaused = false;
        for (int i = 0; i < eventQueue.length; i++) eventQueue[i] = -1;
        for( int i = 0; i < scriptIds.length; i++ ) {
            byte[][] useScriptBlock = scriptBlocks[i];
            for( int k = 0; k < useScriptBlock.length; k++ ) {
                byte[] useActionFromScript = useScriptBlock[k];
                scriptOffsets[i][k] = ((((useActionFromScript[useActionFromScript.length - 2] & 0xff) << 0) & 0xff) + ((((useActionFromScript[useActionFromScript.length - 1] & 0xff) << 8) & 0xff)));
            }
        }
    }

    /**
     * After this, hasActiveScripts returns false and stopAllScripts returns at once.
     */
    public static final void releaseScripts() {
        scriptBlocks = (byte[][][])null;
        scriptIds    = null;
        eventQueue   = null;
        scriptOffsets = (int[][]) null;
        scriptArgs    = (int[][]) null;
    }

    /**
     * Starting at frame 0 makes the next updateScripts enter the camera wait. Passing refresh as
     * false keeps the tracks where they stopped.
     */
    public static final void activateScript( int i_q, boolean refresh ) {
        if( refresh )
            refreshScriptLengths( i_q );
        eventQueue[i_q] = 0;
    }

    /**
     * Starts the pending script only when no other script is running; it rewinds the tracks first,
     * then starts the counter without a second rewind.
     */
    public static final boolean stopActiveScript() {
        if ( ! hasActiveScripts() && activeScriptIndex >= 0 ) {
            refreshScriptLengths( activeScriptIndex );
            activateScript( activeScriptIndex, false );
            activeScriptIndex = -1;
            return true;
        }
        return false;
    }

    /**
     * The counter becomes -2 rather than -1, so a finished script is told apart from one never
     * started; both count as not running.
     */
    public static final void finishScript( int i_q ) {
        flushPendingTrack();
        promoteWait();
        eventQueue[i_q] = -2;
    }

    /**
     * While set, no script advances; only the flag changes here.
     */
    public static final void suspend() {
        scriptsPaused = true;
    }

    /**
     * The pause stays in place while isWaiting reports input.
     */
    public static final void resume() {
        if( ! isWaiting() )
            scriptsPaused = false;
    }

    /**
     * Returns the first matching index; with duplicate ids the later ones are never found.
     */
    public static final int findScript( int i_id ) {
        for( int i = 0; i < scriptIds.length; i++ )
            if( scriptIds[i] == i_id ) return i;
        return -1;
    }

    public static final boolean hasActiveScripts() {
        if( eventQueue != null ) {
            int n = eventQueue.length;
            for( int i = 0; i < n; i++ )
                if( eventQueue[i] >= 0 ) return true;
        }
        return false;
    }

    /**
     * A paused player reports not running even with live scripts.
     */
    public static final boolean isRunning() {
        if( scriptsPaused ) return false;
        return hasActiveScripts();
    }

    /**
     * Only running scripts are finished, so idle ones keep -1 and finished ones keep -2.
     */
    public static final void stopAllScripts() {
        if( scriptBlocks == null ) return;
        for( int i = 0; i < scriptIds.length; i++ )
            if( eventQueue[i] >= 0 )
                finishScript( i );
        scriptWaitMode = 10;
        scriptsPaused   = false;
        isRunning  = false;
    }

    public static final void updateScripts() {
        updateMode();
        // updateMode runs even when paused; only the scripts are skipped.
        if( scriptsPaused ) return;
        updateTimedActions();
        for( int number = 0; number < scriptIds.length; number++ ) {
            if( eventQueue[number] < 0 ) continue;
            boolean z = true;
            byte[][] timerEvents = scriptBlocks[number];
            // The post-increment means the first call sees frame 0 while the counter already holds
            // 1.
            short currentTime  = eventQueue[number]++;
            // The first camera track decides the wait state.
            timerEvents:
            for( int currentEvent = 0; currentEvent < timerEvents.length; currentEvent++ ) {
                byte[] currentMidi = timerEvents[currentEvent];
                switch( currentMidi[0] ) {
                    default: continue;
                    case 1:
                        // Frame 0 enters the wait; later frames finish it once the camera track
                        // has used all its groups.
                        if( currentTime == 0 ) {
                            enterWait();
                        } else
                            if( scriptOffsets[number][currentEvent] >= ( currentMidi.length - 2 ) )
                                promoteWait();
                        break timerEvents;
                }
            }
            // z stays true only if every track of this script is exhausted after this frame.
            for( int currentEvent = 0; currentEvent < timerEvents.length; currentEvent++ ) {
                Actor currentFocus = null;
                byte[] currentMidi = timerEvents[currentEvent];
                // Exhausted tracks are skipped, so a script with finished and unfinished tracks
                // keeps running.
                if( scriptOffsets[number][currentEvent] < ( currentMidi.length - 2 ) ) {
                    switch( currentMidi[0] ) {
                        case 2:  currentFocus = findActor( scriptArgs[number][currentEvent], true ); break;
                    }
                    int currentMsg = scriptOffsets[number][currentEvent];
                    short x = 0, y = 0;
                    short basePointer = 0;
                    short endIndex = -1;
                    // Each group starts with the frame it is due on (basePointer), then its
                    // command count.
                    basePointer = (short)((currentMidi[currentMsg++] & 0xff) | ((currentMidi[currentMsg++]&0xff) << 8));
                    basePointer &= 0xFFFF;
                    byte totalCmds = (byte)(currentMidi[currentMsg++] & 0xff);
                    int cmd = 0;
                    // All commands of the group are read each frame, even before its frame, so
                    // movement targets are known early.
                    for( int i_pc = 0; i_pc < totalCmds; i_pc++ ) {
                        // Opcodes of 70 and above are handled by executeCommand, which returns how
                        // many argument bytes it consumed.
                        if( ((cmd = currentMidi[currentMsg++]& 0xff)) >= 70 ) {
                            currentMsg += executeCommand(cmd, currentMidi, currentMsg, currentTime, basePointer);
                            continue;
                        }
                        switch( cmd ) {
                            case 11:
                            case 12:
                            case 21: x = (short)(((currentMidi[currentMsg++]& 0xff) | ((currentMidi[currentMsg++]& 0xff)<<8)) & 0xffff);
                                     y = (short)(((currentMidi[currentMsg++]& 0xff) | ((currentMidi[currentMsg++]& 0xff)<<8)) & 0xffff);
                                     // A target before or on the group's frame makes this a move
                                     // that ends on that frame; once the frame has passed, the
                                     // target is read but no move happens.
                                     if( currentTime <= basePointer )
                                         endIndex = basePointer; break;
                            case 13: // arguments are not used here
                                     currentMsg += 5; break;
                            case 22: {
                                     short sequence = (short)(((currentMidi[currentMsg++] & 0xff) | ((currentMidi[currentMsg++]&0xff) << 8)) & 0xffff);
                                     if( basePointer <= currentTime )
                                         setFocus( currentFocus, sequence );
                                     break;
                            }
                            // Only bit 0 of the four-byte value counts: set faces one way for 23
                            // and the other way for 24.
                            case 23: if( (((currentMidi[currentMsg++] & 0xff) | ((currentMidi[currentMsg++]&0xff) << 8)|((currentMidi[currentMsg++]&0xff) << 16)|((currentMidi[currentMsg++]&0xff) << 24)) & 1) != 0 )
                                         currentFocus.setFacing( true );
                                     break;
                            case 24: if( (((currentMidi[currentMsg++] & 0xff) | ((currentMidi[currentMsg++]&0xff) << 8)|((currentMidi[currentMsg++]&0xff) << 16)|((currentMidi[currentMsg++]&0xff) << 24)) & 1) != 0 )
                                         currentFocus.setFacing( false );
                                     break;
                        }
                    }
                    // The position moves past the group only once its frame is reached; before
                    // that the same group is read again next frame. A group due on frame 10 read
                    // from frame 6 thus steps the target over frames 6 to 10 and is then left
                    // behind.
                    if( basePointer == currentTime )
                        scriptOffsets[number][currentEvent] = currentMsg;
                    else if( basePointer < currentTime )
                        scriptOffsets[number][currentEvent] = currentMsg;
                    // Any track still holding groups keeps the script alive.
                    if( scriptOffsets[number][currentEvent] < ( currentMidi.length - 2 ) )
                        z = false;
                    // cmd still holds the group's last opcode, so the camera's 120/160 offset
                    // applies only when command 11 comes last.
                    if( endIndex >= 0 ) {
                        if( currentMidi[0] == 1 ) {
                            panCamera( x, y, currentTime, endIndex, cmd );
                        } else if( currentMidi[0] == 2 && currentFocus != null ) {
                            moveSprite( currentFocus, x, y, currentTime, endIndex, cmd );
                        }
                    }
                }
            }
            // scriptsPaused was clear at the top, so being set here means it was set while this
            // frame ran, and finishing is put off.
            if( !z || scriptsPaused ) continue;
            finishScript( number );
        }
    }

     /**
      * Opcode 70 maps to entry 0 of opcodeLengths; loadScripts uses this to skip arguments of high
      * opcodes.
      */
     static final byte[] opcodeLengths = {
         6, 1, 0, 4, 6, 6, 0, 0, 4, 4, 6, 2, 2, 2, 4, 0, 0, 4, 0, 1, 3, 3, 0, 0, 0, 2, 2, 2, 0, 0,
         4, 0, 0, 2, 0, 2, 2, 0, 2, 1, 2, 6, 6, 0, 0, 2, 8, 0, 0, 0, 0, 0, 4, 4, 0};

     static final int getOpcodeLength( int i_op ) {
         return opcodeLengths[ i_op-70 ];
     }

    // ---- World.9 ----
/*
 * Keeps the game's shared world state in static fields and runs script commands, wait modes,
 * resource streaming and tile-map queries over it. executeCommand decodes little-endian operands
 * from a script byte array and hands them to actor, camera, HUD and flag routines. Some commands
 * enter a wait through setMode, and updateMode is polled until the wait ends and resetMode
 * restores mode 10. Resource reads share one open InputStream whose position is tracked in
 * streamPos: loadResource reads the header, seekEntry selects an entry's block file and offset,
 * and seeks only move forward, reopening the stream to go back. Tile queries read a byte or short
 * map depending on whether levelHeaders[level][6] is 255.
 */
	private static FrameTable[] frameTables;

	static int eventValue;
	private static int savedState;
	public static int displayMode;
	private static Graphics offscreenGraphics;
	static int[] eventTable;
	static byte sceneFlag = 0;
	static short[] sceneData;
	static int unlockedId;
	static boolean updatePending;
	public static int selectedItem = -1;
	static int selectedTarget = -1;
	private static short[] optionData;
	static int[] rowHeights = { 48, 48, 48, 48, 48, 48, 48, 48, 16, 0, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 0,
		48, 0, 0, 48, 48, 48 };
	/**
	 * Track to stop in flushPendingTrack; -1 means nothing is queued.
	 */
	private static int queuedTrack = -1;
	/**
	 * Tick countdown for mode 5, or an actor index for modes 7 and 8, as set by setMode.
	 */
	private static int modeCounter;
	/**
	 * Bytes consumed from resourceStream since it was opened; seekTo compares targets against it,
	 * so every read must update it.
	 */
	private static int streamPos;
	private static short entryCount;
	/**
	 * Start offsets of the current block's entries plus one trailing offset, so entry k spans
	 * entryOffsets[k] up to entryOffsets[k + 1].
	 */
	private static int[] entryOffsets;
	private static short blockCount;
	private static int currentBlock;
	static int pendingTarget = -1;
	/**
	 * Rows of five ints, passed whole to setOverlayRect; command 108 selects a row by its byte
	 * operand, so that byte must be 0 to 4.
	 */
	public static final int[][] screenRegions = new int[][] {
		new int[] { 0, 0, 240, 320, 0 },
		new int[] { 0, 16, 240, 35, 0 },
		new int[] { 0, 251, 240, 53, 0 },
		new int[] { 0, 51, 240, 2, 16766976 },
		new int[] { 0, 249, 240, 2, 16766976 }
	};

	// Runs one script command only when step equals targetStep; always returns the command's length.
	static final int executeCommand(int opcode, final byte[] script, int pos, int step, int targetStep) {
		// The length is looked up before the step check, so the caller can advance past commands
		// it skips without decoding their operands.
		int length = getOpcodeLength(opcode);
		if (step != targetStep)
			return length;
		switch (opcode) {
			case 70: {
				// Operands are 16-bit little-endian: low byte, then high byte shifted left 8;
				// bytes 0x34, 0x12 give 0x1234. The & 65535 masks leave the value unchanged, and
				// the short cast turns 32768–65535 into negatives.
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short delay = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short value = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				// (delay * 13 + 500) / 1000 rounds delay * 13 / 1000 to the nearest whole number:
				// 1000 becomes 13, and 40 becomes (520 + 500) / 1000 = 1. Cases 84 and 115 use the
				// same scaling.
				startTimedAction(id, (delay * 13 + 500) / 1000, value);
				break;
			}
			case 71:
				applyOption(script[pos] & 255);
				break;
			case 72:
				setHighlight(-1);
				break;
			case 73:
				setMode((short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535), (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535));
				break;
			case 74: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				// A 32-bit mask is read as four little-endian bytes; the last byte uses pos
				// without ++ because it is the command's final operand.
				int mask = ((script[pos++] & 255) | (script[pos++] & 255) << 8 | (script[pos++] & 255) << 16 |
						(script[pos] & 255) << 24);
				sendEvent(null, id, mask);
				break;
			}
			case 75: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				int mask = ((script[pos++] & 255) | (script[pos++] & 255) << 8 | (script[pos++] & 255) << 16 | ((script[pos] & 255) << 24));
				clearFlags(null, id, mask);
				break;
			}
			case 76:
				saveState();
				break;
			case 77:
			case 120:
				break;
			case 78: {
				int status = ((script[pos++] & 255) | (script[pos++] & 255) << 8 | (script[pos++] & 255) << 16 |
						(script[pos] & 255) << 24);
				player2.disableKeys(status);
				break;
			}
			case 79: {
				int status = ((script[pos++] & 255) | (script[pos++] & 255) << 8 | (script[pos++] & 255) << 16 |
						(script[pos] & 255) << 24);
				player2.enableKeys(status);
				break;
			}
			case 80: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				int sequence = ((script[pos++] & 255) | (script[pos++] & 255) << 8 | (script[pos++] & 255) << 16 |
						(script[pos] & 255) << 24);
				Guard guard;
				// Commands that target a hero silently do nothing when findHero returns null.
				if ((guard = findHero(id, true)) != null) {
					guard.queueCommand(sequence);
					// Storing the hero lets wait mode 2 poll its hasCommands in updateMode.
					scriptedGuard = guard;
				}
				break;
			}
			case 81:
				Actor.stunActor((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 82:
				Actor.killActor((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 83:
				Actor.touchActor((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 84:
				Actor.pushActor((short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535),
				 ((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535) * 13 + 500) / 1000);
				break;
			case 85:
				// Case 85 saves player state into an 8-short buffer that is allocated on first
				// use. Case 86 hands that buffer back and then drops it, so 86 expects an earlier
				// 85.
				if (listIndexes == null)
					listIndexes = new short[8];
				player2.writeSnapshot(listIndexes);
				break;
			case 86:
				player2.readSnapshot(listIndexes);
				listIndexes = null;
				break;
			case 87: {
				short posX = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short posY = (short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535);
				Guard.placePlayer(posX, posY);
				break;
			}
			case 88:
				// Camera state is saved the same way, into 6 slots; case 89 restores it with a
				// mode byte and then releases the buffer.
				if (commandSlots == null)
					commandSlots = new short[6];
				saveCameraState(commandSlots);
				break;
			case 89: {
				int mode = script[pos] & 255;
				loadCameraState(commandSlots, mode);
				commandSlots = null;
				break;
			}
			case 90: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				int behavior = (script[pos] & 255);
				Guard guard;
				if ((guard = findHero(id, true)) != null)
					guard.setActionType(behavior);
				break;
			}
			case 91: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				int stance = (script[pos] & 255);
				Guard guard;
				if ((guard = findHero(id, true)) != null)
					guard.stance = stance;
				break;
			}
			case 92:
				refreshView();
				break;
			case 93:
				setStat(0, 0);
				break;
			case 94:
				setStat(0, 1);
				player2.enableKeys(65536);
				break;
			case 95:
			case 96:
				Actor.hitActor((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 97:
				Actor.loadPoolEntry(Actor
						.findPoolIndex((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535)));
				Actor.applyPoolEntry(Actor.poolSlot);
				break;
			case 100: {
				short posX = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short posY = (short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535);
				spawnBurst(posX, posY, 1, 9, 1, 0);
				break;
			}
			case 102:
				resetHud();
				break;
			case 103:
				showTimedMessage((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 104:
				disableHud();
				break;
			case 105:
				unlockFlag((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 106:
				setFocusTarget(findActor((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535), true));
				break;
			case 107:
				setStat(3, 1);
				break;
			case 108: {
				int overlay = script[pos++] & 255;
				int region = script[pos] & 255;
				setOverlayRect(overlay, screenRegions[region]);
				break;
			}
			case 109:
				clearOverlay(script[pos] & 255);
				break;
			case 110:
				Actor.wakeActor((short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535));
				break;
			case 111:
				// Java evaluates arguments left to right, so the column byte, the row byte and
				// then the four flag bytes are read in order. The tile index is column + row *
				// byteStride: bytes 3 and 2 with byteStride 40 give 83.
				setTileFlag(
						(script[pos++] & 255) + (script[pos++] & 255) * byteStride,
						((script[pos++] & 255)
								| (script[pos++] & 255) << 8
								| (script[pos++] & 255) << 16 | (script[pos] & 255) << 24));
				break;
			case 112:
				clearTileFlag(
						(script[pos++] & 255) + (script[pos++] & 255) * byteStride,
						((script[pos++] & 255)
								| (script[pos++] & 255) << 8
								| (script[pos++] & 255) << 16 | (script[pos] & 255) << 24));
				break;
			case 113:
				hasHint = true;
				break;
			case 114:
				hasHint = false;
				break;
			case 115: {
				short duration = (short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535);
				setShakeTicks((duration * 13 + 500) / 1000);
				break;
			}
			case 116: {
				short x1 = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short y1 = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short x2 = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short y2 = (short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535);
				player2.setArea(x1, y1, x2, y2);
				break;
			}
			case 117:
				releaseControl();
				break;
			case 118:
				// Integer.MIN_VALUE is bit 31 alone; 118 sets it and 119 clears it, leaving the
				// other flags bits as they were.
				player2.flags |= Integer.MIN_VALUE;
				break;
			case 119:
				player2.flags &= ~Integer.MIN_VALUE;
				break;
			case 122: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short attack = (short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535);
				Guard guard;
				if ((guard = findHero(id, true)) != null)
					guard.setState(attack);
				break;
			}
			case 123: {
				short id = (short) ((script[pos++] & 255) | (script[pos++] & 255) << 8 & 65535 & 65535);
				short facing = (short) ((script[pos++] & 255) | (script[pos] & 255) << 8 & 65535 & 65535);
				Guard guard;
				// The hero turns only when its current facing differs from the operand.
				if ((guard = findHero(id, true)).dir != facing) {
					guard.turnAround(50);
				}
				break;
			}
			// As the last case, 124 needs no break and falls out of the switch.
			case 124:
				setStat(1, 1);
		}
		return length;
	}

	// Script op 70 keeps up to four timed actions: after ticks logic frames the object with the
	// given id receives the value as event bits.
	private static final short[] timedIds = new short[4];
	private static final int[] timedTicks = new int[4];
	private static final short[] timedValues = new short[4];

	private static void startTimedAction(short id, int ticks, short value) {
		for (int i = 0; i < 4; i++) {
			if (timedTicks[i] <= 0) {
				timedIds[i] = id;
				timedTicks[i] = ticks > 0 ? ticks : 1;
				timedValues[i] = value;
				return;
			}
		}
	}

	private static void updateTimedActions() {
		for (int i = 0; i < 4; i++) {
			if (timedTicks[i] > 0 && --timedTicks[i] == 0) {
				final Actor actor = findActor(timedIds[i], false);
				if (actor != null) {
					actor.raiseEvent(timedValues[i]);
				}
			}
		}
	}

	// Script op 71 opens message set b of pageTable in the band mode. In level play the messages
	// are hints, left out while hints are off; a cut-scene's always show.
	private static void applyOption(int b) {
		if (hintsEnabled || optionMask != -1) {
			startScreen(b, 156, 0);
		}
	}

	// Hands the player back to the keys once a script has driven it.
	private static void releaseControl() {
		player2.setActionType(1);
	}

	private static void flushPendingTrack() {
		// Stops the queued track once and marks the queue empty, so repeated calls do nothing.
		if (queuedTrack != -1) {
			stopSprite(queuedTrack, true);
			queuedTrack = -1;
		}
	}

	/**
	 * Suspends before changing mode, and resetMode resumes later. Mode 5 counts down value with
	 * the usual rounding, and modes 7 and 8 store the index indexOfId finds for value. Other modes
	 * leave modeCounter unchanged.
	 */
	static final void setMode(int mode, int value) {
		suspend();
		scriptWaitMode = mode;
		if (mode == 5)
			modeCounter = (value * 13 + 500) / 1000;
		else if (mode == 7 || mode == 8)
			modeCounter = indexOfId(value);
	}

	public static final void resetMode() {
		// Leaving mode 6 clears camera bit 0x4 and sets bits 0x1 and 0x20 before returning to mode
		// 10.
		if (scriptWaitMode == 6) {
			cameraFlags &= ~0x4;
			cameraFlags |= 0x1;
			cameraFlags |= 0x20;
		}
		scriptWaitMode = 10;
		resume();
	}

	public static final boolean isWaiting() {
		if (scriptWaitMode != 10)
			return true;
		return false;
	}

	// Leaves the current wait mode once its end condition is met.
	public static final void updateMode() {
		if (scriptWaitMode != 10) {
			Actor actor;
			// Mode 0 waits for pending text, mode 1 for isBusy to go false, and mode 3 for
			// focusSprite's animation to end.
			if (scriptWaitMode == 0) {
				if (!hasPendingText())
					resetMode();
			} else if (scriptWaitMode == 1) {
				if (!isBusy())
					resetMode();
			} else if (scriptWaitMode == 2) {
				// Modes 2 and 4 end at once if no scene actor is set; otherwise they wait for its
				// sequence or action, then clear scriptedGuard.
				if (scriptedGuard != null && scriptedGuard.hasCommands()) {
					/* empty */
				} else {
					scriptedGuard = null;
					resetMode();
				}
			} else if (scriptWaitMode == 3) {
				if (focusSprite.sprite.isFinished())
					resetMode();
			} else if (scriptWaitMode == 4) {
				if (scriptedGuard != null && scriptedGuard.isBusy()) {
					/* empty */
				} else {
					scriptedGuard = null;
					resetMode();
				}
			} else if (scriptWaitMode == 5) {
				// The counter is decremented before the test, so a count of 0 or 1 ends the wait
				// on the first call.
				modeCounter--;
				if (modeCounter <= 0)
					resetMode();
			} else if (scriptWaitMode == 6) {
				// Mode 6 ends only when the camera position exactly equals the anchor.
				if (cameraTargetX == anchorX && cameraTargetY == anchorY)
					resetMode();
			} else if ((scriptWaitMode == 7 || scriptWaitMode == 8) && ((actor = getActor(modeCounter)) == null || actor.isDone()))
				resetMode();
		}
	}

	static final int getLastEntry() {
		// Index of the last entry; entries are numbered from 0 across all blocks.
		return entryCount - 1;
	}

	static final void loadResource(String path) throws Exception {
		// Asking again for the path already open keeps the current stream and its position.
		if (levelPath != null && path.compareTo(levelPath) == 0)
			return;
		if (resourceStream != null)
			closeResource();
		levelPath = path;
		resourceStream = levelPath.getClass().getResourceAsStream(levelPath);
		streamPos = 0;
		// The header holds entryCount and blockCount as shorts, then one short per block, so block
		// 0's offset table starts at byte 4 + 2 * blockCount.
		entryCount = (short) readShort();
		blockCount = (short) readShort();
		blockStarts = new short[blockCount];
		for (int i = 0; i < blockCount; i++)
			blockStarts[i] = (short) readShort();
		currentBlock = 0;
		readBlockOffsets();
	}

	private static void readBlockOffsets() throws Exception {
		int i;
		// Each block holds the entries up to the next block's start, and the last block holds the
		// rest. With blockStarts {0, 50} and entryCount 80, block 1 holds 30 entries and reads 31
		// offsets. The stream must sit just before the block's offset table.
		if (currentBlock == blockCount - 1)
			i = entryCount - blockStarts[currentBlock];
		else
			i = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
		entryOffsets = new int[i + 1];
		for (int index = 0; index < i + 1; index++)
			entryOffsets[index] = readInt();
	}

	static final void closeResource() throws Exception {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		// streamPos goes back to 0 because the next stream is opened fresh at its first byte.
		streamPos = 0;
		System.gc();
	}

	// Opens the block file holding the entry, seeks to it and returns its length.
	static final int seekEntry(int i) throws Exception {
		int block;

		// Scans down from the last block to the first whose start is not above i. With blockStarts
		// {0, 50}, i = 60 picks block 1 and local index 10.
		for (block = blockCount - 1; block >= 0 && blockStarts[block] > i; block--) {
			/* empty */
		}
		if (currentBlock != block) {
			currentBlock = block;
			closeResource();
			// Block 0 lives in levelPath itself, so its header is skipped before the offsets are
			// read; block n lives in levelPath plus "." plus n, with offsets at byte 0.
			if (currentBlock == 0) {
				resourceStream = levelPath.getClass().getResourceAsStream(levelPath);
				seekTo(4 + (blockCount << 1));
			} else
				resourceStream = levelPath.getClass().getResourceAsStream((new StringBuffer()).append(levelPath)
						.append(".").append(currentBlock).toString());
			readBlockOffsets();
		} else if (resourceStream == null) {
			if (currentBlock == 0)
				resourceStream = levelPath.getClass().getResourceAsStream(levelPath);
			else
				resourceStream = levelPath.getClass().getResourceAsStream((new StringBuffer()).append(levelPath)
						.append(".").append(currentBlock).toString());
		}
		i -= blockStarts[currentBlock];
		int offset = entryOffsets[i];
		// One byte at the start of each entry is read and dropped, so the returned length is one
		// less than the gap: offsets 100 and 140 seek to 100, skip one byte and leave 39.
		int length = entryOffsets[i + 1] - entryOffsets[i] - 1;
		seekTo(offset);
		readByte();
		return length;
	}

	static final byte[] loadEntryBytes(int i) throws Exception {
		int length;
		// seekEntry returns a negative length only when two adjacent offsets are equal; that case
		// gives null.
		if ((length = seekEntry(i)) < 0)
			return null;
		byte[] data;
		readFully(data = new byte[length], 0, data.length);
		return data;
	}

	static final void seekTo(int i) throws Exception {
		if (streamPos == i)
			return;
		// Streams only move forward, so a target behind streamPos reopens the current block's file
		// and skips the whole distance from 0; otherwise only the difference is skipped.
		if (streamPos > i) {
			closeResource();
			if (currentBlock == 0)
				resourceStream = levelPath.getClass().getResourceAsStream(levelPath);
			else
				resourceStream = levelPath.getClass().getResourceAsStream((new StringBuffer()).append(levelPath)
						.append(".").append(currentBlock).toString());
		} else
			i -= streamPos;
		skipBytes(i);
	}

	static final void skipBytes(int i) throws Exception {
		if (i == 0)
			return;
		if (buffer == null)
			buffer = new byte[256];
		// Large skips are read in 256-byte chunks through the shared buffer.
		for (; i > 256; i -= 256)
			readFully(buffer, 0, 256);
		if (i > 0)
			readFully(buffer, 0, i);
	}

	static final int readByte() throws Exception {
		int i;
		// streamPos counts only bytes actually returned; at end of stream -1 comes back and the
		// position is unchanged.
		if ((i = resourceStream.read()) >= 0)
			streamPos++;
		return i;
	}

	static final int readShort() throws Exception {
		// Little-endian, low byte first; the two readByte calls run left to right.
		return (readByte() & 255) | (readByte() & 255) << 8;
	}

	static final int readInt() throws Exception {
		return (readByte() & 255) | (readByte() & 255) << 8 | (readByte() & 255) << 16
				| (readByte() & 255) << 24;
	}

	static final int readFully(byte[] data, int offset, int length) throws Exception {
		int position = offset;
		int remaining = length;
		int read;
		for (read = 0; remaining > 0; position += read) {
			read = resourceStream.read(data, position, remaining);
			remaining -= read;
		}
		// streamPos is advanced by the requested length once the loop has filled it.
		streamPos += length;
		return length;
	}

	public static final int tileData(int x, int y) {
		// collisionWidth is the row width and collisionHeight the row count, as setTile's bounds
		// show.
		if (x < 0 || x >= collisionWidth)
			return -1;
		if (y < 0)
			return -1;
		// Rows up to 48 below the map give -1 and rows further down give 0: with collisionHeight
		// 20, y = 30 gives -1 and y = 70 gives 0.
		if (y >= collisionHeight)
			if (y - collisionHeight > 48)
				return 0;
			else
				return -1;
		return levelHeaders[getCollisionLevel()][6] == 255
				? tileData[getCollisionLevel()][x + y * collisionWidth] & 255
				: tileIds[getCollisionLevel()][x + y * collisionWidth] & 65535;
	}

	public static final int tileType(int x, int y) {
		int tile = tileData(x, y);
		// The level's value at levelHeaders[level][6] and off-map tiles both count as no kind
		// (-1).
		if (tile == (levelHeaders[getCollisionLevel()][6] & 65535) || tile == -1)
			return -1;
		// Even tiles and 255 carry their kind in the upper bits, so tile 12 is kind 6; odd tiles
		// are resolved by Actor.tileAt.
		if ((tile & 1) == 0 || tile == 255)
			return tile >> 1 & 65535;
		return Actor.unpackField(tile, 0);
	}

	public static final void triggerRow(int row, int effect) {
		// Scans 30 tiles of the row starting at the region's left edge in 16-pixel columns; a left
		// edge of 320 covers columns 20 to 49.
		int startColumn = getRegionLeft() / 16;
		int start = startColumn + row * collisionWidth;
		int end = start + 30;
		for (int index = start; index < end; index++) {
			int tile = 0;
			if (levelHeaders[getCollisionLevel()][6] == 255)
				tile = tileData[getCollisionLevel()][index] & 255;
			else
				tile = tileIds[getCollisionLevel()][index] & 65535;
			// Only odd tiles other than 255 are handed to Actor.triggerActor.
			if ((tile & 1) != 0 && tile != 255)
				if (levelHeaders[getCollisionLevel()][6] == 255)
					Actor.triggerActor(tileData[getCollisionLevel()][index] & 255, effect);
				else
					Actor.triggerActor(tileIds[getCollisionLevel()][index] & 65535, effect);
		}
	}

	public static final boolean isAreaClear(int x1, int x2, int y, int mask, boolean allowAny) {
		// Reversed bounds are swapped, so callers may pass x1 and x2 in either order.
		if (x2 < x1)
			return isAreaClear(x2, x1, y, mask, allowAny);
		int start = x1 + y * collisionWidth;
		// The end is exclusive, so x1 = 2 and x2 = 5 check columns 2, 3 and 4, and equal bounds
		// return true without checking any tile.
		int end = start + (x2 - x1);

		for (int i = start; i < end; i++) {
			int tile = levelHeaders[getCollisionLevel()][6] == 255 ? (tileData[getCollisionLevel()][i] & 255) : (tileIds[getCollisionLevel()][i] & 65535);

			if (tile == (levelHeaders[getCollisionLevel()][6] & 65535) && !allowAny)
				return false;
			// An even tile passes when bit (tile >> 1) is set in mask; allowAny skips this test.
			// Odd tiles must match 0xf18 even when allowAny is true.
			if ((tile & 1) == 0 || tile == 255) {
				if ((1 << (tile >> 1 & 65535) & mask) == 0 && !allowAny)
					return false;
			} else if ((1 << Actor.unpackField(tile, 2) & 0xf18) == 0)
				return false;
		}

		return true;
	}

	public static final void setTile(int x, int y, int tile) {
		// Out-of-range coordinates are ignored without any error.
		if (x < 0 || y < 0 || x >= collisionWidth || y >= collisionHeight)
			return;
		int index = x + y * collisionWidth;
		// In byte mode the value is narrowed to its low 8 bits, so values above 255 lose their
		// upper bits.
		if (levelHeaders[getCollisionLevel()][6] == 255) {
			tileData[getCollisionLevel()][index] = (byte) tile;
		} else
			tileIds[getCollisionLevel()][index] = (short) tile;
	}

	private static boolean hasValidRecord(RecordStore store) throws Exception {
		// Valid only when the store has at least one record and record 1 is exactly 521 bytes
		// long.
		if (store.getNumRecords() <= 0
				|| store.getRecordSize(1) != 521)
			return false;
		return true;
	}

    // ---- World.10 ----
/*
 * Keeps the game's global state in static fields and works on it through static helpers for
 * persistent progress, key input, integer math, sound playback and sprite bounds. Progress lives
 * in the 521-byte recordData array: loadRecordStore fills it from the record store and then
 * loadSettings copies the setting bytes into fields; the getters and setters edit the array in
 * memory, and saveRecordStore writes the whole array back. keyPressed and keyReleased set bits
 * that game logic reads through isKeyPressed, wasHeld and wasReleased, and updateInputFrame must
 * run once per frame to clear the one-frame edges. Sound use needs initSampleCount first, then
 * loadSounds, then playSound.
 */

    private static FrameTable frameTable;
    private static int[] workBuffer = new int[8];
    public static int stageIndex;
    private static int mapLayers;
    private static int mapStartX;
    private static int mapStartY;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewMargin;
    static int shiftX = 0;
    static int shiftY = 0;
    static boolean redrawAll = false;
    static boolean redrawPending = false;
    private static short[] mapAttributes;
    static int screenWidth = 480;
    static int screenHeight = 432;
    static byte[] resourceBytes;
    static boolean interrupted;
    static int menuCount;
    private static int[] bufferX = new int[8];
    private static int[] bufferY = new int[8];
    private static int[] bufferZ = new int[8];
    private static short[] itemList;
    private static short[] itemBuffer = new short[20];

    /**
     * Opens or creates the store and writes all 521 bytes of recordData. A store without a valid
     * record gets a new record, and a new record in a fresh store gets id 1. Otherwise record 1 is
     * overwritten in place. Any exception is swallowed, so callers never learn whether the write
     * succeeded.
     */
    public static final void saveRecordStore() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("PopCla", true);

            if (!hasValidRecord(recordStore)) {
                recordStore.addRecord(recordData, 0, 521);
            } else {
                recordStore.setRecord(1, recordData, 0, 521);
            }

            System.gc();
        } catch (Exception ex) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }

    }

    public static final void loadRecordStore() {
        try {
            RecordStore recordStore = null;

            recordStore = RecordStore.openRecordStore("PopCla", true);

            // When hasValidRecord rejects the store, any existing store is deleted, the defaults
            // are rebuilt with progress reset, and they are saved; their settings are loaded below.
            if (!hasValidRecord(recordStore)) {
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecordSize(1);
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("PopCla");
                } else {
                    recordStore.closeRecordStore();
                }

                System.gc();

                resetRecordData(true);
                saveRecordStore();
            } else {
                // A fresh array is filled from record 1, so the record must hold at least 521
                // bytes or getRecord throws and the old array is kept.
                byte[] data = new byte[521];
                recordStore.getRecord(1, data, 0);
                recordData = data;
                recordStore.closeRecordStore();
                System.gc();
            }
        } catch (Exception ex) {
            if (recordData == null) {
                resetRecordData(true);
            }
        }

        loadSettings();
    }

    /**
     * Writes the four settings to bytes 2 to 5 and persists the whole record immediately.
     */
    public static final void saveSettings() {
        recordData[2] = (byte)(soundEnabled ? 1 : 0);
        recordData[3] = (byte)(allowHidden ? 1 : 0);
        recordData[4] = (byte)(hintsEnabled ? 1 : 0);
        // textFileIndex is stored in one signed byte, so only -128..127 survive a reload; a value
        // of 200 reloads as -56.
        recordData[5] = (byte)textFileIndex;

        saveRecordStore();
    }

    public static final void loadSettings() {
        soundEnabled = recordData[2] != 0;
        allowHidden = recordData[3] != 0;
        hintsEnabled = recordData[4] != 0;
        textFileIndex = recordData[5];
    }

    /**
     * Rebuilds recordData as a zeroed array with default settings: bytes 3 and 4 set to 1, last
     * level 1, every zone 1 to 4 locked with rank -1, and only flag 0 of zone 1 set.
     */
    public static final void resetRecordData(boolean resetProgress) {
        recordData = new byte[521];
        for (int i = 0; i < recordData.length; i++) {
            recordData[i] = 0;
        }

        // With resetProgress false, the current soundEnabled value survives the reset in byte 2;
        // with true, byte 2 stays 0.
        if (!resetProgress) {
            recordData[2] = (byte)(soundEnabled ? 1 : 0);
        }
        recordData[3] = 1;
        recordData[4] = 1;

        recordData[519] = 1;

        for (int i = 1; i <= 4; i++)
            resetLevel(i);

        for (int i = 0; i <= 0; i++)
            setCellFlag(i, 1);

    }

    public static final void resetLevel(int zone) {
        lockLevel(zone);
        setLevelRank(-1, zone);
    }

    // Each zone owns a 127-byte block starting at offset 11 of the record.
    public static final void initLevel(int zone) {
        int offset = 11 + (zone - 1) * 127;

        for (int i = offset; i < offset + 127; i++) {
            recordData[i] = 0;
        }

        resetLevel(zone);

        // After the block is zeroed, flag 0 is set and flags 1 to 8 are cleared, so only the first
        // cell of the zone counts as flagged.
        for (int i = 0; i <= 0; i++)
            setCellFlag(i, zone);

        for (int i = 1; i < 9; i++)
            clearCellFlag(i, zone);

    }

    /**
     * Merges the current run into the stored best for cell currentLevel of zone difficulty and
     * saves. counters[2], computeTotal() and counters[4] are kept as maximums, and counters[5] is
     * kept as a minimum. counters[2] is stored as a signed byte before later comparisons.
     */
    public static final void updateBestStats() {
        int val = counters[2];
        if (val > getCellByte(currentLevel, difficulty2)) {
            setCellByte(currentLevel, difficulty2, val);
        }

        val = computeTotal();
        if (val > getCellScore(currentLevel, difficulty2)) {
            setCellScore(currentLevel, difficulty2, val);
        }

        val = getCellInt(currentLevel, difficulty2);
        // A stored value of 0 means no result yet, so the first run always replaces it, even with
        // a larger counters[5].
        if (val == 0 || counters[5] < val) {
            setCellInt(currentLevel, difficulty2, counters[5]);
        }

        val = counters[4];
        if (val > getCellTime(currentLevel, difficulty2)) {
            setCellTime(currentLevel, difficulty2, val);
        }

        saveRecordStore();
    }

    /**
     * Adds the byte field of cells 0 to n-1 of a zone, stepping 13 bytes per cell, onto a starting
     * total of 3.
     */
    public static final int sumRowValues(int n, int zone) {
        int total = 3;
        int index = 11 + (zone - 1) * 127 + 10 + 0 + 0;

        for (int i = 0; i < n; i++) {
            total += recordData[index];
            index += 13;
        }

        return total;
    }

    /**
     * Cell fields start 10 bytes into the zone block, with 13 bytes per cell: a byte at +0 and
     * 4-byte ints at +1, +5 and +9. Nine cells fill the remaining 117 bytes of the 127-byte block.
     */
    public static final int getCellByte(int offset, int zone) {
        int index = 11 + (zone - 1) * 127 + 10 + offset * 13 + 0;
        return recordData[index];
    }

    public static final void setCellByte(int offset, int zone, int value) {
        int index = 11 + (zone - 1) * 127 + 10 + offset * 13 + 0;
        recordData[index] = (byte)value;
    }

    /**
     * Sums the int at +1 of the first n cells of a zone; n above 9 would read into the next zone's
     * block.
     */
    public static final int sumCellInts(int n, int zone) {
        int index = 11 + (zone - 1) * 127 + 10 + 0 + 1;
        int offset = 0;
        
        for (int i = 0; i < n; i++) {
            offset += readInt(index);
            index += 13;
        }

        return offset;
    }

    public static final int getCellInt(int offset, int zone) {
        int index = 11 + (zone - 1) * 127 + 10 + offset * 13 + 1;
        return readInt(index);
    }

    public static final void setCellInt(int offset, int zone, int value) {
        int index = 11 + (zone - 1) * 127 + 10 + offset * 13 + 1;
        writeInt(index, value);
    }

    /**
     * Sums the score field over all nine cells of a zone.
     */
    public static final int sumColumnScores(int zone) {
        int index = 11 + (zone - 1) * 127 + 10 + 0 + 5;
        int offset = 0;
        
        for (int i = 0; i < 9; i++) {
            offset += readInt(index);
            index += 13;
        }

        return offset;
    }

    public static final int getCellScore(int offset, int zone) {
        // For cell 3 of zone 2 the address is 11 + 127 + 10 + 39 + 5 = 192, so the score occupies
        // bytes 192 to 195.
        int index = 11 + (zone - 1) * 127 + 10 + offset * 13 + 5;
        return readInt(index);
    }

    public static final void setCellScore(int offset, int zone, int value) {
        int index = 11 + (zone - 1) * 127 + 10 + offset * 13 + 5;
        writeInt(index, value);
    }

    public static final int getCellTime(int offset, int zone) {
        int index = 11 + (zone - 1) * 127 + 10 + offset * 13 + 9;
        return readInt(index);
    }

    public static final void setCellTime(int offset, int zone, int value) {
        int index = 11 + (zone - 1) * 127 + 10 + offset * 13 + 9;
        writeInt(index, value);
    }

    /**
     * Flags are the first bytes of a zone block, one byte per cell from 0 to 8; only bit 0 is
     * tested, while set and clear write the whole byte.
     */
    public static final boolean isCellFlagged(int offset, int zone) {
        int offset2 = 11 + (zone - 1) * 127;
        
        return (recordData[offset2 + 0 + offset] & 1) != 0;
    }

    public static final void clearCellFlag(int offset, int zone) {
        int offset2 = 11 + (zone - 1) * 127;
        recordData[offset2 + 0 + offset] = 0;
    }

    public static final void setCellFlag(int offset, int zone) {
        int offset2 = 11 + (zone - 1) * 127;
        recordData[offset2 + 0 + offset] = 1;
    }

    /**
     * An unlocked zone counts as complete; otherwise the highest flagged cell scales against 8.
     */
    public static final int getCompletionPercent(int zone) {
        if (isLevelUnlocked(zone)) {
            return 100;
        }

        // If cell 5 is the highest flagged cell, the result is 100 * 5 / 8 = 62, with the integer
        // division truncating.
        return 100 * getHighestStar(zone) / 8;
    }

    /**
     * Scans flags 7 down to 0 and returns the first set one; flag 8 is never examined, and -1
     * means no flag is set.
     */
    public static final int getHighestStar(int zone) {
        int star = -1;
        for (int i = 7; i >= 0; i--) {
            if (isCellFlagged(i, zone)) {
                star = i;
                break;
            }
        }

        return star;
    }

    /**
     * Bit number zone of byte 520 holds the lock state, so zones 1 to 4 use bits 1 to 4 and bit 0
     * is never set here.
     */
    public static final void unlockLevel(int zone) {
        recordData[520] |= 1 << zone;
    }

    public static final void lockLevel(int zone) {
        recordData[520] &= ~(1 << zone);
    }

    public static final boolean isLevelUnlocked(int zone) {
        return (recordData[520] & 1 << zone) != 0;
    }

    public static final void setLastLevel(int val) {
        recordData[519] = (byte)val;
    }

    public static final int getLastLevel() {
        return recordData[519];
    }

    public static final int getLevelRank(int zone) {
        return recordData[11 + (zone - 1) * 127 + 9];
    }

    /**
     * The first argument is the value stored, capped at 8, and the second selects the zone block;
     * resetLevel passes -1 as the value.
     */
    public static final void setLevelRank(int zone, int level) {
        if (zone >= 9) {
            zone = 8;
        }
        
        recordData[11 + (level - 1) * 127 + 9] = (byte)zone;
    }

    /**
     * The mask is a 4-byte int at bytes 7 to 10, just before the zone 1 block at 11.
     */
    public static final int getUnlockMask() {
        return readInt(7);
    }

    /**
     * The first time a flag bit is set, startScreen runs, the bit is stored and the record is
     * saved. Later calls for the same flag do nothing.
     */
    public static final void unlockFlag(int flag) {
        int mask = getUnlockMask();

        if ((mask & 1 << flag) == 0) {
            startScreen(flag, 78, 3);
            writeInt(7, mask | 1 << flag);
            saveRecordStore();
        }
    }

    /**
     * Reads four bytes as a big-endian int, masking each byte so its sign does not spread; bytes
     * 0, 0, 1, 44 give 256 + 44 = 300.
     */
    public static final int readInt(int index) {
        return
                (recordData[index] & 0xFF) << 24 |
                (recordData[index + 1] & 0xFF) << 16 |
                (recordData[index + 2] & 0xFF) << 8 |
                recordData[index + 3] & 0xFF;
    }

    /**
     * The byte casts keep only the low 8 bits, so negative values round-trip: -1 writes four 0xFF
     * bytes and readInt returns -1.
     */
    public static final void writeInt(int index, int val) {
        recordData[index] =     (byte)((val & 0xFF000000) >> 24);
        recordData[index + 1] = (byte)((val & 0x00FF0000) >> 16);
        recordData[index + 2] = (byte)((val & 0x0000FF00) >> 8);
        recordData[index + 3] = (byte)(val & 0x000000FF);
    }
    /**
     * Key state is kept as bitmasks with one bit per key from keyToFlag. pressedKeys and
     * releasedKeys are edges for the current frame; heldKeys and prevHeld persist until release.
     */
    private static int pressedKeys;
    private static int heldKeys;
    private static int prevHeld;
    private static int heldFrames;
    private static int releasedKeys;
    private static int idleFrames;

    /**
     * Bit-by-bit integer square root rounded down. For n = 10, only the steps with current at 4
     * and 1 fit, and the result is 3. Negative n returns 0.
     */
    static final int integerSqrt(int n) {
        int result = 0;
        int current = 1 << 28;
        while (current != 0) {
            int add = result + current;
            result >>= 1;
            if (add <= n) {
                n -= add;
                result += current;
            }
            current >>= 2;
        }

        return result;
    }

    /** Sine of 0 to 90 degrees scaled by 16384, so spawnBurst's 8.8 positions come out whole. */
    static final short[] sineTable = {
        0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240,
        4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192,
        8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381,
        11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741,
        13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396,
        15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262,
        16294, 16322, 16344, 16362, 16374, 16382, 16384};

    /**
     * Folds any angle into 0 to 90 and reads sineTable.
     * For example, 210 becomes -sin(30), 120 becomes sin(60), and -30 becomes -sin(30). Angles far
     * outside one turn recurse once per 360 degrees.
     */
    static final int sinDegrees(int degrees) {
        if (degrees >= 360) {
            return sinDegrees(degrees - 360);
        }
        if (degrees < 0) {
            return sinDegrees(degrees + 360);
        }
        if (degrees > 180) {
            return -sinDegrees(degrees - 180);
        }
        if (degrees > 90) {
            return sinDegrees(180 - degrees);
        }
        return sineTable[degrees];
    }

    static final int cosDegrees(int degrees) {
        return sinDegrees(degrees + 90);
    }

    /**
     * Steps a linear congruential seed and reduces it by bound. The multiply can overflow and the
     * remainder can be negative, so the result is negated into 0 to |bound|-1. A bound of 0
     * returns 0 without advancing the seed.
     */
    public static final int randomInt(int bound) {
        if (bound != 0) {
            randomSeed = (randomSeed * 59051 + 177149) % 14348907;
            bound = randomSeed % bound;

            if (bound < 0) {
                bound = -bound;
            }
        }

        return bound;
    }

    /**
     * Gives each key one bit, treating a negative code like its positive value. Codes 48 to 57
     * match Canvas.KEY_NUM0 to KEY_NUM9 and map to bits 0 to 9, for example 53 to 32. Codes 35 and
     * 42 match KEY_POUND and KEY_STAR. Unlisted codes give 0 and are ignored.
     */
    private static int keyToFlag(int keyCode) {
        if (keyCode < 0)
            keyCode = -keyCode;

        switch (keyCode) {
        case 48:
            return 1;
        case 49:
            return 2;
        case 50:
            return 4;
        case 51:
            return 8;
        case 52:
            return 16;
        case 53:
            return 32;
        case 54:
            return 64;
        case 55:
            return 128;
        case 56:
            return 256;
        case 57:
            return 512;
        case 35:
            return 1024;
        case 42:
            return 2048;
        case 3:
            return 4096;
        case 4:
            return 8192;
        case 1:
            return 16384;
        case 2:
            return 32768;
        case 5:
            return 65536;
        case 7:
            return 131072;
        case 6:
            return 262144;
        default:
            return 0;
        }
    }

    /**
     * Each row is a sequence of four key flags; completing row i sets bit i of comboDone.
     */
    private static int[][] comboPatterns = { 
        { 512, 128, 2, 8 },
        { 16, 16, 64, 64 },
        { 1, 1, 1, 4 },
        { 2, 2, 2, 8 }, 
        { 8, 8, 8, 2 }
    };
    private static int comboStep = 0;
    private static int comboIndex = -1;

    /**
     * With no combo in progress, a press that matches the first flag of any row starts tracking
     * the first matching row. Each later press must match the next flag. For row {16, 16, 64, 64},
     * presses of 16, 16, 64, 64 move comboStep 1, 2, 3, 4, and reaching the row length completes
     * it. Frames with no press leave the progress unchanged.
     */
    private static void updateKeyCombo() {
        if (anyKeyPressed()) {
            if (comboIndex == -1) {
                for (int i = 0; i < comboPatterns.length; i++) {
                    if (isKeyPressed(comboPatterns[i][0])) {
                        comboIndex = i;
                        comboStep++;
                        return;
                    }
                }
            } else if (isKeyPressed(comboPatterns[comboIndex][comboStep])) {
                comboStep++;
                if (comboPatterns[comboIndex].length == comboStep)
                    completeCombo();
            } else {
                // A wrong key drops all progress, and that press does not start a new sequence.
                comboStep = 0;
                comboIndex = -1;
            }
        }
    }

    private static void completeCombo() {
        comboDone |= 1 << comboIndex;
        comboStep = 0;
        comboIndex = -1;
    }

    /**
     * Must run once per frame after input is read, because it clears the press and release edges.
     * idleFrames restarts at 1 on a frame with a press. heldFrames drops to -1 when the held set
     * changes and counts up while keys stay held.
     */
    public static final void updateInputFrame() {
        if (pressedKeys != 0) {
            idleFrames = 0;
        }

        idleFrames++;

        if (prevHeld != heldKeys) {
            heldFrames = -1;
        }

        if (prevHeld != 0) {
            heldFrames++;
        }

        prevHeld = heldKeys;
        releasedKeys = 0;
        pressedKeys = 0;
    }

    /**
     * A press also marks the key as held in both held masks, so wasHeld is true on the same frame.
     */
    protected final void keyPressed(int keyCode) {
        pressedKeys |= keyToFlag(keyCode);
        prevHeld |= pressedKeys;
        heldKeys |= pressedKeys;
    }

    /**
     * A release removes the key from all three masks, so a press and release within one frame
     * leaves no press edge, only a release edge.
     */
    protected final void keyReleased(int keyCode) {
        releasedKeys |= keyToFlag(keyCode);
        heldKeys &= ~releasedKeys;
        prevHeld &= ~releasedKeys;
        pressedKeys &= ~releasedKeys;
    }

    public static final boolean isKeyDown(int flag) {
        return (prevHeld & flag) != 0;
    }

    public static final boolean isKeyPressed(int flag) {
        return (pressedKeys & flag) != 0;
    }

    public static final boolean wasReleased(int flag) {
        return (releasedKeys & flag) != 0;
    }

    public static final boolean anyKeyPressed() {
        return pressedKeys != 0;
    }

    /**
     * Drops all key state, including keys still physically down, which will not report as held
     * until pressed again.
     */
    public static final void clearInput() {
        releasedKeys = 0;
        pressedKeys = 0;
        prevHeld = 0;
        heldKeys = 0;
    }

    static byte[] mimeKeyBytes = { 77, 82, 35, 73 };
    static String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mp3" };

    /**
     * The first byte of a sample picks the MIME type from the parallel arrays; a byte not in
     * mimeKeyBytes yields an empty string.
     */
    static final String mimeTypeFor(byte b) throws Exception {
        int index;
        for (index = 0; index < mimeKeyBytes.length; index++)
            if (mimeKeyBytes[index] == b)
                break;

        return index < mimeKeyBytes.length ? mimeTypes[index] : "";
    }

    static final int bitOf(int bit) {
        return 1 << bit;
    }

    /**
     * Packed entries: the low 8 bits are the sample index, where 255 or more means none; bit 12 is
     * tested by playSound; bits 13 and up are the load flags. For example, 8389377 gives index 1
     * and flags 1024.
     */
    private static int[] soundEntries = {
        8389376, 8389377, 8388610, 8388611, 8389124,
        8388869, 8388870, 8388871, 8389128, 8388617,
        8388618, 8388619, 8388620, 8388621, 8388622,
        8388879, 8388880, 8388625, 8388626, 8388627
    };

    static int playingSoundId = -1;
    private static byte[][] sampleData;
    private static Player player;
    private static int pendingEntry = -1;

    /**
     * Must run before loadSounds, because the number of sample slots bounds the indexes that can
     * be stored.
     */
    static final void initSampleCount(int count) throws Exception {
        frameCount2 = count;
        sampleData = new byte[frameCount2][];
    }

    /**
     * Loads, from resource "/16", every entry whose flags share a bit with mask, storing the bytes
     * by sample index. Earlier releasable samples are dropped first. Any exception is printed and
     * ends the load.
     */
    static final void loadSounds(int mask) {
        playingSoundId = -1;

        try {
            releaseSounds();

            loadResource("/16");

            for (int i = 0; i < soundEntries.length; i++) {
                if (soundEntries[i] == -1) {
                    continue;
                }

                int flags = soundEntries[i] >> 13 & 0x7FFFF;
                if ((flags & mask) == 0) {
                    continue;
                }

                int index = soundEntries[i] >> 0 & 0xFF;
                if (index < 255) {
                    byte[] data = loadEntryBytes(index);
                    sampleData[index] = data;
                }
            }

            closeResource();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static final void playSound(int entryIdx) {
        if (entryIdx < 0 || entryIdx >= soundEntries.length) {
            return;
        }

        try {
            if (soundEntries[entryIdx] == -1) {
                return;
            }

            // While fireHeld is set, the request is only remembered so that playPendingSound can
            // play it later.
            if (fireHeld) {
                pendingEntry = currentEntryIndex = entryIdx;
                return;
            }

            // 400 is Player.STARTED, so a request is ignored while something is still playing.
            if (player != null && player.getState() == Player.STARTED) {
                return;
            }

            boolean isLoop = (soundEntries[entryIdx] & 0x1000) == 0;
            int resource;
            if ((resource = soundEntries[entryIdx] >> 0 & 255) >= 255) {
                return;
            }

            if (!isLoop) {
                playingSoundId = resource;
            }

            // Playback happens only when soundEnabled is true and the sample has been loaded. The
            // same index is rewound to 0; a different one closes the old player first.
            if (soundEnabled && sampleData[resource] != null) {
                if (entryIdx != currentSoundIndex) {
                    stopPlayer(currentSoundIndex);
                } else {
                    player.stop();
                    player.setMediaTime(0L);
                }

                if (entryIdx != currentSoundIndex || player == null) {
                    if (player != null) {
                        player.deallocate();
                        player.close();
                        player = null;
                    }

                    // A new player is built from the stored bytes, with the type chosen by their
                    // first byte, and is realized and prefetched before start.
                    player = Manager.createPlayer(new ByteArrayInputStream(sampleData[resource]), mimeTypeFor(sampleData[resource][0]));
                    player.realize();
                    player.prefetch();
                }

                player.start();
                currentSoundIndex = resource;
                currentEntryIndex = entryIdx;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops playback and nulls the bytes of every entry whose flags lack bit 1024; samples with
     * that bit stay loaded across calls.
     */
    static final void releaseSounds() {
        stopSound();

        for (int i = 0; i < soundEntries.length; i++) {
            if (soundEntries[i] != -1) {
                int entry = soundEntries[i];
                int flags = entry >> 13 & 0x7FFFF;
                int resource = entry >> 0 & 255;

                if ((flags & 1024) == 0) {
                    if (playingSoundId == i) {
                        playingSoundId = -1;
                    }

                    try {
                        if (resource < 255) {
                            sampleData[resource] = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Plays the deferred entry at most once; pendingEntry is cleared either way.
     */
    static final void playPendingSound() {
        if (pendingEntry != -1) {
            playSound(pendingEntry);
        }
        pendingEntry = -1;
    }

    /**
     * Keeps activeSongId as the pending entry only when it equals 14 and introDone is set;
     * otherwise nothing is pending. Playback stops in both cases.
     */
    static final void queueSongChange() {
        if (activeSongId != 14 || !introDone) {
            pendingEntry = -1;
        } else {
            pendingEntry = activeSongId;
        }

        stopPlayer(-1);
    }

    static final void stopSound() {
        stopPlayer(-1);
    }

    /**
     * Any argument stops and closes the current player; only -1 also clears playingSoundId. It
     * does nothing more when no player exists.
     */
    static final void stopPlayer(int entryIdx) {
        if (entryIdx == -1) {
            playingSoundId = -1;
        }

        try {
            if (currentSoundIndex == -1 || player == null) {
                return;
            }

            player.stop();
            player.close();
            player = null;
            currentSoundIndex = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves x, y, width and height in boundsBuffer. A non-negative index measures one sequence
     * (layer below 0) or one frame of a layer group, then turns the right and bottom edges into
     * sizes. A negative index takes the union over all of them.
     */
    static final void computeFrameBounds(FrameTable table, int layer, int index) {
        if (index >= 0) {
            if (layer < 0) {
                table.measureSequenceAt(boundsBuffer, index, 0, 0, 0, 0, 0);
            } else {
                table.measureFrameAt(boundsBuffer, layer, index, 0, 0, 0, 0, 0);
            }

            boundsBuffer[2] -= boundsBuffer[0];
            boundsBuffer[3] -= boundsBuffer[1];
        } else {
            int count = layer == -1 ? table.sequenceSizes.length : table.getGroupSize(layer);
            // The union starts at 0, so it always contains the origin. For example, frames
            // spanning -4,-6 to 10,2 and 0,-8 to 6,4 give {-4, -8, 14, 12}.
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;

            for (int i = 0; i < count; i++) {
                if (layer == -1) {
                    table.measureSequenceAt(boundsBuffer, i, 0, 0, 0, 0, 0);
                } else {
                    table.measureFrameAt(boundsBuffer, layer, i, 0, 0, 0, 0, 0);
                }

                if (minX > boundsBuffer[0]) {
                    minX = boundsBuffer[0];
                }

                if (minY > boundsBuffer[1]) {
                    minY = boundsBuffer[1];
                }

                if (maxX < boundsBuffer[2]) {
                    maxX = boundsBuffer[2];
                }

                if (maxY < boundsBuffer[3]) {
                    maxY = boundsBuffer[3];
                }
            }

            boundsBuffer[0] = minX;
            boundsBuffer[1] = minY;
            boundsBuffer[2] = maxX - minX;
            boundsBuffer[3] = maxY - minY;
        }
    }

    /**
     * Takes the largest width and the largest height separately, possibly from different frames,
     * and reports them at origin 0,0.
     */
    static final void computeMaxBounds(FrameTable table, int layer) {
        int count = layer == -1 ? table.sequenceSizes.length : table.getGroupSize(layer);
        int maxWidth = 0;
        int maxHeight = 0;

        for (int i = 0; i < count; i++) {
            if (layer == -1) {
                table.measureSequenceAt(boundsBuffer, i, 0, 0, 0, 0, 0);
            } else {
                table.measureFrameAt(boundsBuffer, layer, i, 0, 0, 0, 0, 0);
            }

            int width = boundsBuffer[2] - boundsBuffer[0];
            int height = boundsBuffer[3] - boundsBuffer[1];

            if (width > maxWidth) {
                maxWidth = width;
            }

            if (height > maxHeight) {
                maxHeight = height;
            }
        }

        boundsBuffer[0] = 0;
        boundsBuffer[1] = 0;
        boundsBuffer[2] = maxWidth;
        boundsBuffer[3] = maxHeight;
    }

    // Wraps an out-of-range value around to the other end, then limits it to [min, max].
    static final int wrapIndex(int idx, int min, int max) {
        // With min 0 and max 4, -1 gives 4, -2 gives 3, 5 gives 0 and 6 gives 1. Values more than
        // one span out, such as -7, are then limited to 0.
        if (idx < min) {
            idx = clampIndex(max - (min - (idx + 1)), min, max);
        } else if (idx > max) {
            idx = clampIndex(min + (idx - 1 - max), min, max);
        }
        return idx;
    }

    // Limits a value to [min, max].
    static final int clampIndex(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return value;
    }

    static final byte[] byteTable = {};

    // Map levels, back buffer, scene, in-game HUD, map toggle.

    /**
     * Back-buffer state: 2 once updateBackBuffer has brought the ring up to date, 6 while the
     * loading screen is pre-drawn into it. Any value other than 2 makes the next scene draw
     * repaint the whole visible cell range.
     */
    private static int stateValue = 0;

    /**
     * Number of map levels read by loadLevels; the last one is the collision level.
     */
    private static int levelCount;

    /**
     * First level whose header value 3 is 2; it is never drawn on its own but stamped over level 1.
     * -1 when there is none.
     */
    private static int overlayLevel = -1;

    /**
     * One int per visible tile row, bit n set when column n of that row must be redrawn.
     */
    private static int[] visitedRows;

    /**
     * Cell range (left, top, right, bottom columns and rows) drawn into the ring by the last
     * updateBackBuffer.
     */
    private static int bufferLeft;
    private static int bufferTop;
    private static int bufferRight;
    private static int bufferBottom;

    /**
     * Timer strip: 0 hidden, 2 sliding in, 1 shown, 3 sliding out; timerTicks counts each step down.
     */
    private static int timerState;
    private static int timerTicks;
    /**
     * Countdown of the prompt arrow steps kept in hintState (0 hidden, 1 sliding in, 2 shown, 3
     * sliding out).
     */
    private static int hintTicks;
    /**
     * Low byte: one-hot HUD phase (1 idle, 2 pending, 4 panel out, 8 target in, 16 target held, 32
     * target out, 64 panel in). Bits 8-19 and 20-31 keep the last target health and maximum.
     */
    private static int hudPhase;
    private static int phaseTicks;
    /**
     * Text id shown blinking in the bottom strip, -1 for none.
     */
    private static int hudSelection = -1;
    private static AnimatedSprite hudPanel;
    private static AnimatedSprite countPanel;
    private static AnimatedSprite hintArrow;

    static final void setState(int state) {
        stateValue = state;
    }

    static final int getState() {
        return stateValue;
    }

    /**
     * Each part is created only while still null, so later calls with other sizes keep the first
     * image. 272 by 320 holds a ring of 17 by 20 cells of 16 pixels.
     */
    static final void createOffscreenBuffer(int width, int height) {
        if (background == null) {
            background = Image.createImage(width, height);
        }
        if (backBuffer == null) {
            backBuffer = background.getGraphics();
        }
    }

    static final void drawBackBufferImage(Graphics g, int x, int y) {
        g.drawImage(background, x, y, 20);
    }

    /**
     * cols is unused; each int row holds up to 32 column bits.
     */
    static final void allocateVisited(int cols, int rows) {
        visitedRows = new int[rows];
    }

    /**
     * Levels come from the entries first to last of the open level file, so entries 2 to 6 give
     * five levels 0 to 4. Each entry holds seven little-endian header values ([0] width and [1]
     * height in tiles, [2] sprite id, [3] draw-order key, 2 marking the overlay, [4] palette, [5]
     * scroll index, [6] empty tile id, 255 meaning one byte per tile and otherwise two), then the
     * tiles. Header value 7 holds the draw bit, set for every level but the last.
     */
    static final void loadLevels(int first, int last) throws Exception {
        mapWidth = 0;
        mapHeight = 0;
        levelCount = last - first + 1;
        int lastLevel = levelCount - 1;
        tileIds = new short[levelCount][];
        tileData = new byte[levelCount][];
        levelHeaders = new short[levelCount][8];

        for (int i = 0; i < levelCount; i++) {
            levelHeaders[i][7] = (short) (i == lastLevel ? 0 : 1);
            byte[] data = loadEntryBytes(first + i);
            int pos = 0;
            for (int k = 0; k < 7; k++) {
                levelHeaders[i][k] = (short) ((data[pos++] & 255) | (data[pos++] & 255) << 8 & 65535);
            }

            // Levels 3 and up are entered in the draw-order ring with header value 3 as priority;
            // drawScene paints the lower ones through the back buffer.
            if (i >= 3) {
                insertSlot(0, levelHeaders[i][3], i);
            }

            int count = levelHeaders[i][0] * levelHeaders[i][1];
            if ((levelHeaders[i][6] & 65535) == 255) {
                tileData[i] = new byte[count];
                System.arraycopy(data, pos, tileData[i], 0, count);
            } else {
                tileIds[i] = new short[count];
                for (int t = 0; t < count; t++) {
                    tileIds[i][t] = (short) ((data[pos++] & 255) | (data[pos++] & 255) << 8 & 65535);
                }
            }

            // The largest level size in tiles, turned into pixels below.
            mapWidth = Math.max(mapWidth, levelHeaders[i][0]);
            mapHeight = Math.max(mapHeight, levelHeaders[i][1]);
        }

        // Rooms are 30 by 18 tiles: a 60 by 37 tile map gives 2 by 2 rooms and 4 room flags.
        byteStride = mapWidth / 30;
        mapRowBlocks = mapHeight / 18;
        tileFlags = new int[byteStride * mapRowBlocks];
        mapWidth *= 16;
        mapHeight *= 16;
        collisionWidth = levelHeaders[lastLevel][0];
        collisionHeight = levelHeaders[lastLevel][1];
        overlayLevel = -1;

        for (int i = 0; i < levelCount; i++) {
            if (levelHeaders[i][3] == 2) {
                overlayLevel = i;
                break;
            }
        }
    }

    /**
     * levelHeaders and levelSprites stay allocated; levelCount becomes 0, so an unloadSprites
     * after this skips its per-sprite loop.
     */
    static final void unloadLevels() {
        for (int i = 0; i < levelCount; i++) {
            tileData[i] = null;
            tileIds[i] = null;
        }

        tileIds = null;
        tileData = null;
        levelCount = 0;
    }

    static final int getLevelCount() {
        return levelCount;
    }

    static final int getCollisionLevel() {
        return levelCount - 1;
    }

    static final int getLevelValue(int level, int index) {
        return levelHeaders[level][index];
    }

    /**
     * The last (collision) level never gets a sprite. The frame images are built for the level's
     * palette.
     */
    static final void loadLevelSprite(int spriteId, int level, int palette) {
        if (level != levelCount - 1) {
            levelSprites[level] = loadLayer(spriteId, true, true, palette);
            levelSprites[level].setPaletteIndex(palette);
        }
    }

    static final void unloadSprites() {
        for (int i = 0; i < levelCount; i++) {
            if (levelSprites[i] != null) {
                levelSprites[i].clearAllImages();
                levelSprites[i] = null;
            }
        }

        levelSprites = null;
    }

    /**
     * Draws the map levels and then walks the draw-order ring from its head, lowest priority first:
     * type 0 entries draw one level, 1 an actor, 2 a pool unit and 3 a particle board. Entries of
     * priority 11 other than actors are drawn only while allowHidden is set. With full set the
     * lower levels come from the back buffer and every tile is drawn; otherwise only tiles marked
     * in visitedRows are drawn.
     */
    static final void drawScene(boolean full) {
        clipForHud(screenGraphics, false);
        // The collision level is never drawn, even when a ring entry names it.
        levelHeaders[getCollisionLevel()][7] &= ~1;
        int scroll;
        int scrollX = getOffsetX(scroll = levelHeaders[0][5]);
        int scrollY = getOffsetY(scroll);
        // With 5 levels this is 2: levels 0 to 2 go through the back buffer, later ones only
        // through the ring.
        int endLevel = getLevelCount() - 3;
        if (full) {
            updateBackBuffer(0, endLevel, scrollX, scrollY);
            blitBackBuffer(scrollX, scrollY);
        } else {
            drawLevels(0, endLevel, false);
        }

        int slot = entityHead;
        do {
            int type = slotType(slot);
            int value = slotValue(slot);
            if (type == 1 || allowHidden || slotPriority(slot) != 11) {
                if (type == 0) {
                    drawLevels(value, value + 1, full);
                } else if (type == 1) {
                    tickActor(value);
                } else if (type == 2) {
                    wakeUnit(value);
                } else if (type == 3) {
                    drawParticles(value);
                }
            }
        } while ((slot = slotPrev(slot)) != entityHead);

        if ((player2.flags & 0x80000000) != 0 && !full) {
            player2.drawSprite();
            clipForHud(screenGraphics, false);
        }

        // Cleared only after every pass has used them.
        for (int i = 0; i < visitedRows.length; i++) {
            visitedRows[i] = 0;
        }
    }

    /**
     * Draws levels from to to - 1 straight to the screen, 16 pixels below the top strip.
     */
    private static void drawLevels(int from, int to, boolean full) {
        clipForHud(screenGraphics, false);

        for (int level = from; level < to; level++) {
            if ((levelHeaders[level][7] & 1) != 0 && level != overlayLevel && (levelHeaders[level][6] != 255 || tileData[level] != null)
                    && (levelHeaders[level][6] != 65535 || tileIds[level] != null)) {
                int scroll;
                int scrollX = getOffsetX(scroll = levelHeaders[level][5]);
                int scrollY = getOffsetY(scroll);
                int firstCol = scrollX / 16;
                int firstRow = scrollY / 16;
                // The view is 240 by 288 pixels: scrollX 40 gives columns 2 to 17, the first one
                // partly off screen.
                int lastCol = (scrollX + 240 - 1) / 16;
                int lastRow = (scrollY + 288 - 1) / 16;
                int width = levelHeaders[level][0];
                FrameTable tiles = levelSprites[level];
                int tile = firstCol + firstRow * width;
                int rowSkip = width - (lastCol - firstCol);
                int startX = firstCol * 16 - scrollX;
                int y = firstRow * 16 - scrollY;

                for (int row = firstRow; row <= lastRow; row++) {
                    int x = startX;

                    for (int col = firstCol; col <= lastCol; col++) {
                        if (full || (visitedRows[row - firstRow] & 1 << (col - firstCol)) != 0) {
                            drawTile(screenGraphics, tiles, x, y + 16,
                                    levelHeaders[level][6] == 255 ? tileData[level][tile] & 255 : tileIds[level][tile] & 65535, levelHeaders[level][6] & 65535);
                            if (overlayLevel != -1 && level == 1) {
                                drawTile(screenGraphics, levelSprites[overlayLevel], x, y + 16,
                                        levelHeaders[overlayLevel][6] == 255 ? tileData[overlayLevel][tile] & 255 : tileIds[overlayLevel][tile] & 65535, levelHeaders[overlayLevel][6] & 65535);
                            }
                        }

                        x += 16;
                        tile++;
                    }

                    y += 16;
                    tile += rowSkip - 1;
                }
            }
        }
    }

    /**
     * Redraws into the ring only the cell columns and rows that scrolled into view since the last
     * call, or the whole visible range when the buffer is not current.
     */
    private static void updateBackBuffer(int fromLevel, int toLevel, int x, int y) {
        // Whatever else draws into the back buffer sets another state, so state 2 and the ranges
        // tell whether the ring still holds the map; the screens' needsRedraw is left to them.
        boolean redraw = false;
        if (getState() != 2) {
            redraw = true;
            clipForHud(screenGraphics, false);
            backBuffer.setClip(0, 0, 272, 320);
        }

        // A draw interrupted before the end leaves state 0 and forces a full redraw next time.
        setState(0);
        // x 40 gives columns 2 to 279 / 16 = 17; at most 16 columns and 19 rows are visible,
        // within the ring of 17 by 20 cells.
        int leftCell = x / 16;
        int startX = leftCell;
        int rightCell = (x + 240 - 1) / 16;
        int endX = rightCell;
        int topCell = y / 16;
        int bottomCell = (y + 288 - 1) / 16;
        if (rightCell < bufferLeft || leftCell > bufferRight) {
            redraw = true;
        }

        if (bottomCell < bufferTop || topCell > bufferBottom) {
            redraw = true;
        }

        for (int level = fromLevel; level <= toLevel; level++) {
            if (redraw) {
                drawTileGrid(backBuffer, level, leftCell, topCell, rightCell, bottomCell);
                continue;
            }

            // Only one side can be newly exposed across; that strip is drawn at full height and the
            // row strip below is narrowed to the old columns.
            if (leftCell != bufferLeft || rightCell != bufferRight) {
                if (leftCell < bufferLeft) {
                    startX = bufferLeft;
                    drawTileGrid(backBuffer, level, leftCell, topCell, bufferLeft - 1, bottomCell);
                } else if (rightCell > bufferRight) {
                    endX = bufferRight;
                    drawTileGrid(backBuffer, level, bufferRight + 1, topCell, rightCell, bottomCell);
                }
            }

            if (topCell == bufferTop && bottomCell == bufferBottom) {
                continue;
            }

            if (topCell < bufferTop) {
                drawTileGrid(backBuffer, level, startX, topCell, endX, bufferTop - 1);
                continue;
            }

            if (bottomCell > bufferBottom) {
                drawTileGrid(backBuffer, level, startX, bufferBottom + 1, endX, bottomCell);
            }
        }

        bufferLeft = leftCell;
        bufferTop = topCell;
        bufferRight = rightCell;
        bufferBottom = bottomCell;
        setState(2);
    }

    /**
     * The ring wraps, so the visible window is copied in up to four pieces. Positions are taken
     * modulo the ring size in pixels (272 by 320) and placed from screen row 16. Each piece blits
     * the whole buffer shifted so that its buffer point lands on its screen point.
     */
    private static void blitBackBuffer(int x, int y) {
        int left = x % 272;
        int top = y % 320;
        int right = (x + 240) % 272;
        int bottom = (y + 288) % 320;
        if (right > left) {
            clipForHud(screenGraphics, false);
            drawBackBufferImage(screenGraphics, 0 - left, 16 - top);
            if (bottom <= top) {
                clipForHud(screenGraphics, false);
                drawBackBufferImage(screenGraphics, 0 - left, 304 - bottom);
            }
            return;
        }

        clipForHud(screenGraphics, false);
        drawBackBufferImage(screenGraphics, 0 - left, 16 - top);
        clipForHud(screenGraphics, false);
        drawBackBufferImage(screenGraphics, 240 - right, 16 - top);
        if (bottom > top) {
            return;
        }

        clipForHud(screenGraphics, false);
        drawBackBufferImage(screenGraphics, 0 - left, 304 - bottom);
        clipForHud(screenGraphics, false);
        drawBackBufferImage(screenGraphics, 240 - right, 304 - bottom);
    }

    /**
     * A tile equal to the level's empty id is not drawn. Bit 0 of the code mirrors the frame, and
     * the frame number is the code shifted right by one, so code 7 draws frame 3 mirrored.
     */
    private static void drawTile(Graphics g, FrameTable tiles, int x, int y, int code, int emptyCode) {
        if (code != emptyCode) {
            tiles.paintFrame(g, code >> 1 & 65535, x, y, code & 1);
        }
    }

    /**
     * Draws cells startCol..endCol by startRow..endRow of one level into the ring at (col % 17,
     * row % 20), so each visible cell has one fixed slot. Outside the map the index wraps, so the
     * map repeats.
     */
    private static void drawTileGrid(Graphics g, int level, int startCol, int startRow, int endCol, int endRow) {
        FrameTable tiles = levelSprites[level];
        int width = levelHeaders[level][0];
        int height = levelHeaders[level][1];
        int wrap = endCol < width && endRow < height ? 0 : 1;
        int index = startCol + startRow * width;
        int rowSkip = width - (endCol - startCol);

        for (int row = startRow; row <= endRow; row++) {
            int py = row % 20;

            for (int col = startCol; col <= endCol; col++) {
                int px = col % 17;
                if (wrap != 0) {
                    index = col % width + row % height * width;
                }

                drawTile(g, tiles, px * 16, py * 16, levelHeaders[level][6] == 255 ? tileData[level][index] & 255 : tileIds[level][index] & 65535, levelHeaders[level][6] & 65535);
                // The overlay reads its own tiles at the same index, drawn over the base tile.
                if (overlayLevel != -1 && level == 1) {
                    drawTile(g, levelSprites[overlayLevel], px * 16, py * 16, levelHeaders[overlayLevel][6] == 255 ? tileData[overlayLevel][index] & 255 : tileIds[overlayLevel][index] & 65535, levelHeaders[overlayLevel][6] & 65535);
                }

                index++;
            }

            index += rowSkip - 1;
        }
    }

    /**
     * Keeps the cached target values in the upper bits of hudPhase. In mode 1 the three widgets
     * are built once and reused; only their hidden bit 0x1000000 is reset.
     */
    static final void resetHud() {
        timerState = 0;
        hudPhase &= -256;
        hudPhase |= 1;
        highlightIndex = 0;
        flags = 32;
        hudSelection = -1;
        if (difficulty2 == 1) {
            if (hudPanel == null) {
                hudPanel = new AnimatedSprite();
                hudPanel.animData = getLayerAt(23, 0);
                hudPanel.addFillLayer(0, -1, -1, -1, -1);
                hudPanel.setSequence(2);
            }

            hudPanel.clearFlag(0x1000000);
            if (countPanel == null) {
                countPanel = new AnimatedSprite();
                countPanel.addFillLayer(0, -1, -1, -1, -1);
                countPanel.initFromAnimData(sprites[0], 0, 8222, 185, 8, 6, 0, -1);
            }

            countPanel.setTextArgs(new short[] {0, 25});
            countPanel.clearFlag(0x1000000);
            if (hintArrow == null) {
                hintArrow = new AnimatedSprite();
                hintArrow.animData = getLayerAt(22, 0);
                hintArrow.addFillLayer(0, -1, -1, -1, -1);
                hintArrow.setSequence(0);
                hintArrow.setPosition(105, 304);
            }

            // The arrow starts hidden; paintHud shows it only while the prompt is up.
            hintArrow.setFlag(0x1000000);
        }
    }

    static final void setHighlight(int textId) {
        hudSelection = textId;
    }

    static final void disableHud() {
        flags |= 16384;
    }

    /**
     * Shows the timer strip for the given ticks; -1 gives the default 168 and -2 a countdown that
     * never ends in practice.
     */
    static final void showTimedMessage(int duration) {
        if (duration == -1) {
            duration = 168;
        } else if (duration == -2) {
            duration = Integer.MAX_VALUE;
        }

        flags |= 8192;
        timerState = 1;
        timerTicks = duration;
        flags |= 32;
    }

    /**
     * Advances the HUD timers and phases once per logic tick; paintHud reads them for the slide
     * offsets. It also clears dirtyMask.
     */
    static final void updateTimers() {
        if (difficulty2 == 1) {
            hudPanel.update();
            countPanel.update();
            hintArrow.update();
        }

        // In the last 780 time units (60 seconds) the timer is forced up: shown, it is held at 10
        // so it never expires; hidden, it slides in.
        if (counters[6] <= 780) {
            flags |= 8192;
            if (timerState == 1) {
                timerTicks = 10;
            } else if (timerState == 0) {
                timerTicks = 18;
                timerState = 2;
            }
        }

        // Post-decrement: a state changes on the tick after timerTicks reaches 0.
        if (timerTicks >= 0 && timerState != 0 && timerTicks-- == 0) {
            switch (timerState) {
                case 1:
                    timerTicks = 18;
                    timerState = 3;
                    break;
                case 2:
                    timerTicks = 168;
                    timerState = 1;
                    break;
                case 3:
                    timerState = 0;
                    flags &= -8193;
            }
        }

        --hintTicks;
        switch (hintState) {
            case 0:
                if (getStat(6) != 0 && (!player2.isInCombat() || getStat(0) == 0 || Guard.leadGuard == null)) {
                    hintTicks = 18;
                    hintState = 1;
                }
                break;
            case 1:
                if (hintTicks == 0) {
                    hintState = 2;
                }
                break;
            case 2:
                if (getStat(6) != 0 && (!player2.isInCombat() || getStat(0) == 0 || Guard.leadGuard == null)) {
                    break;
                }

                hintTicks = 18;
                hintState = 3;
                break;
            case 3:
                if (hintTicks == 0) {
                    hintState = 0;
                }
        }

        --phaseTicks;
        switch (hudPhase >> 0 & 255) {
            case 2:
                if (phaseTicks == 0) {
                    hudPhase &= -256;
                    hudPhase |= 1;
                }
                // falls through
            case 1:
                if (player2.isInCombat() && getStat(0) != 0 && Guard.leadGuard != null && Guard.leadGuard.kind != 36) {
                    phaseTicks = 18;
                    if (difficulty2 == 1) {
                        hudPhase &= -256;
                        hudPhase |= 4;
                    } else {
                        hudPhase &= -256;
                        hudPhase |= 8;
                    }
                }
                break;
            case 4:
                if (phaseTicks == 0) {
                    phaseTicks = 18;
                    hudPhase &= -256;
                    hudPhase |= 8;
                }
                break;
            case 8:
                if (phaseTicks == 0) {
                    phaseTicks = 18;
                    hudPhase &= -256;
                    hudPhase |= 16;
                }
                break;
            case 16:
                if (player2.isInCombat() && getStat(0) != 0 && Guard.leadGuard != null && Guard.leadGuard.kind != 36) {
                    break;
                }

                phaseTicks = 18;
                hudPhase &= -256;
                hudPhase |= 32;
                break;
            case 32:
                if (phaseTicks == 0) {
                    phaseTicks = 18;
                    hudPhase &= -256;
                    hudPhase |= 64;
                }
                break;
            case 64:
                if (phaseTicks == 0) {
                    phaseTicks = 18;
                    hudPhase &= -256;
                    hudPhase |= 1;
                }
        }

        if (difficulty2 == 1 && isStatDirty(8)) {
            flags |= 8;
        }

        dirtyMask = 0;
    }

    /**
     * Draws the 16-pixel top strip (player health left, the engaged guard's health right, the mode
     * 1 panel) and the bottom strip (timer, blinking selection text or prompt arrow). flags bits
     * 256 to 4096 record what was drawn, so a strip is cleared only when something in it changes;
     * bit 32 or 16 forces the clear. forceTimer shows the timer in place of the other bottom parts.
     */
    static final void paintHud(boolean showHud, boolean forceTimer) {
        FrameTable icons = getLayerAt(0, 17);
        boolean visible = (flags & 16384) == 0;
        boolean active = showHud & visible;
        boolean showHealth = visible;
        boolean showTarget = visible && (hudPhase >> 0 & 255 & 56) != 0;
        boolean showPanel = visible && difficulty2 == 1 && (hudPhase >> 0 & 255 & 71) != 0;
        boolean showItem = active && hudSelection != -1 && !forceTimer;
        boolean showPrompt = active && !showItem && hintState != 0;
        boolean showTimer = active && (forceTimer || !showItem && (flags & 8192) != 0 && (counters[6] != 0 || !showPrompt));
        boolean showArrow = showPrompt && !showTimer;
        boolean targetMoving = showTarget && (hudPhase >> 0 & 255 & 16) == 0;
        boolean clearTop = !((flags & 32) == 0 && ((flags & 256) == 0 || showHealth) && ((flags & 512) == 0 || showTarget)
                && ((flags & 1024) == 0 || showPanel) && !targetMoving);
        boolean clearBottom = !((flags & 32) == 0 && (flags & 16) == 0 && ((flags & 4096) == 0 || showTimer) && (flags & 2048) == 0
                && !showItem && !showTimer);
        boolean drawHealth = showHealth && (clearTop || (flags & 1) != 0 || (flags & 256) == 0 || highlightIndex != 0);
        boolean drawTarget = showTarget && (clearTop || (flags & 2) != 0 || (flags & 512) == 0 || (hudPhase >> 0 & 255 & 16) == 0);
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        if (clearTop) {
            screenGraphics.fillRect(0, 0, 240, 16);
        }

        if (clearBottom) {
            screenGraphics.fillRect(0, 304, 240, 16);
        }

        if (drawHealth) {
            int count = player2.getHealth();
            int total = player2.getMaxHealth();
            // The flashing icons are on two ticks and off two.
            boolean flashOn = !(highlightIndex != 0 && blinkTimer % 4 >= 2);
            int x = 2;
            int y = 2;

            for (int i = 1; i <= total; i++) {
                boolean lit;
                // Bit 16 of highlightIndex flashes every icon; otherwise only icon highlightIndex.
                if (blinkTimer != 0 && ((highlightIndex & 16) != 0 || highlightIndex == i)) {
                    lit = flashOn;
                } else {
                    lit = i <= count;
                }

                icons.paintSequence(screenGraphics, lit ? 3 : 2, x, y, 0, 0, 0);
                x += 7;
                if (i % 13 == 0) {
                    x = 2;
                    y -= 12;
                }
            }
        }

        // Post-decrement: the highlight is dropped on the draw after blinkTimer reaches 0.
        if (blinkTimer-- == 0) {
            highlightIndex = 0;
        }

        if (drawTarget) {
            int offsetY = 0;
            switch (hudPhase >> 0 & 255) {
                case 8:
                    offsetY = -16 * phaseTicks / 18;
                    break;
                case 32:
                    offsetY = -16 + 16 * phaseTicks / 18;
            }

            int count;
            int total;
            if (player2.isInCombat() && getStat(0) != 0 && Guard.leadGuard != null && Guard.leadGuard.kind != 36) {
                count = Guard.leadGuard.getHealth();
                total = Guard.leadGuard.getMaxHealth();
                // Kept 12 bits each, so the icons still show while sliding out after the guard is
                // gone.
                hudPhase = (count & 4095) << 8 | (total & 4095) << 20 | hudPhase & 255;
            } else {
                count = hudPhase >> 8 & 4095;
                total = hudPhase >> 20 & 4095;
            }

            int x = 232;

            for (int i = 1; i <= total; i++) {
                icons.paintSequence(screenGraphics, i <= count ? 1 : 0, x, 2 + offsetY, 0, 0, 0);
                x -= 7;
            }
        }

        if (difficulty2 == 1) {
            if (showPanel) {
                int offsetY = 0;
                int palette = 0;
                short value = (short) counters[3];
                switch (hudPhase >> 0 & 255) {
                    case 2:
                        value = 25;
                        // Pending: palette 2 for three of every six ticks.
                        if (phaseTicks % 6 < 3) {
                            palette = 2;
                        }
                        break;
                    case 4:
                        offsetY = -16 + 16 * phaseTicks / 18;
                        break;
                    case 64:
                        offsetY = -16 * phaseTicks / 18;
                }

                hudPanel.setPosition(168, 2 + offsetY);
                countPanel.setTextArgs(new short[] {value, 25});
                countPanel.setPalette(palette);
                countPanel.setPosition(185, 8 + offsetY);
                hudPanel.draw(!clearTop);
                countPanel.draw(!clearTop);
            }

            if (showArrow) {
                int offsetY = 0;
                switch (hintState) {
                    case 1:
                        offsetY = 16 * hintTicks / 18;
                        break;
                    case 3:
                        offsetY = 16 - 16 * hintTicks / 18;
                }

                hintArrow.clearFlag(0x1000000);
                hintArrow.setPosition(105, 304 + offsetY);
            } else {
                hintArrow.setFlag(0x1000000);
            }

            hintArrow.draw(!clearBottom);
        }

        if (showTimer) {
            // Palette 2 once the time is up, and blinking with 0 in the last 60 seconds.
            if (counters[6] != 0 && (timerState != 1 || counters[6] > 780 || shouldBlink(12))) {
                sprites[0].setPaletteIndex(0);
            } else {
                sprites[0].setPaletteIndex(2);
            }

            // The strip slides the number in (state 2) and out (state 3) within its own clip.
            int offsetY = 0;
            if (!forceTimer) {
                switch (timerState) {
                    case 2:
                        offsetY = 16 * timerTicks / 18;
                        break;
                    case 3:
                        offsetY = 16 - 16 * timerTicks / 18;
                }
            }

            screenGraphics.setClip(0, 304, 240, 16);
            // Rounds up to whole seconds of 13 units: 14 shows 2 and 13 shows 1.
            sprites[0].drawNumberText(screenGraphics, getChunk(8221), (counters[6] + 13 - 1) / 13, 120, 312 - offsetY, 3);
            screenGraphics.setClip(0, 0, 240, 320);
        }

        if (showItem) {
            drawSpriteAnimated(screenGraphics, 12, 120, 312, 3, hudSelection, 0, 2);
        }

        // Only 8192 and 16384 survive; the one-shot requests 1, 2, 8, 16 and 32 are used up.
        flags &= 24576;
        if (showHealth) {
            flags |= 256;
        }

        if (showTarget) {
            flags |= 512;
        }

        if (showPanel) {
            flags |= 1024;
        }

        if (showItem) {
            flags |= 2048;
        }

        if (showTimer) {
            flags |= 4096;
        }
    }

    /**
     * Opening recentres the overview on the camera anchor at scale 16 and sets the scroll arrows;
     * closing drops the arrow sheet and has the HUD clear both strips.
     */
    static final void toggleMap() {
        isPaused = !isPaused;
        needsRedraw = true;
        if (isPaused) {
            mapScaleX = 16;
            mapScaleY = 16;
            scrollMap(true, 0, 0);
            animFrame = 0;
            animReverse = true;
            currentMenu = getLayerAt(0, 17);
            return;
        }

        currentMenu = null;
        flags |= 32;
    }

    // Menu core: building, painting and navigating the item lists.

    /** Items of the pause menu (menu 1). */
    static short[] pauseItems = {8193, 8194, 4100, 4101, 4096, 4103};
    /** Yes and no of the confirmation dialog (menu 4). */
    static short[] confirmItems = {8207, 8210};
    /** The two help pages offered by pop-up 7. */
    static short[] helpItems = {4168, 4169};
    /** The four game modes of pop-up 8. */
    static short[] modeItems = {4111, 4112, 4113, 4114};
    /** Checkpoint restart and level restart of pop-up 9. */
    static short[] restartItems = {8218, 8217};
    /** Try again and quit of pop-up 10, which opens after the player's death. */
    static short[] deathItems = {8216, 8198};
    /**
     * Text scrolled by the text viewer while creditsScrolling is set; restartGame sets 4242
     * (credits).
     */
    private static int dialogId;

    /**
     * Fills the box, then draws a one-pixel border just outside it in c2 on the top, left and
     * right sides and on the row below it. There is no translucency, so shaded boxes are filled
     * solid as well.
     */
    static final void drawFramedRect(Graphics g, int x, int y, int w, int h, int c1, int c2, boolean shaded) {
        g.setColor(c1);
        g.fillRect(x, y, w, h);
        g.setColor(c2);
        g.drawLine(x - 1, y - 1, x + w, y - 1);
        g.drawLine(x, y + h, x + w, y + h);
        g.drawLine(x - 1, y, x - 1, y + h);
        g.drawLine(x + w, y, x + w, y + h);
    }

    /**
     * Fills the band, then draws lines in c2 one pixel above it and directly below it; the sides
     * stay open.
     */
    static final void drawMarker(int x, int y, int w, int h, int c1, int c2) {
        screenGraphics.setColor(c1);
        screenGraphics.fillRect(x, y, w, h);
        screenGraphics.setColor(c2);
        screenGraphics.drawLine(x, y - 1, x + w, y - 1);
        screenGraphics.drawLine(x, y + h, x + w, y + h);
    }

    /**
     * Draws the menu backdrop (sequence 0 of both menu layers) into the back buffer once; state 4
     * then tells paintFrame that the buffer holds it. Does nothing while the layers are not loaded.
     */
    static final void redrawSprites() {
        if (background2 == null) {
            return;
        }
        if (getState() != 4) {
            setState(4);
            backBuffer.setClip(0, 0, 272, 320);
            activeLayer.paintSequence(backBuffer, 0, 120, 160, 0, 0, 0);
            iconImage.paintSequence(backBuffer, 0, 120, 160, 0, 0, 0);
        }
    }

    /**
     * Paints the menu background: state 4 copies the back buffer, state 6 draws nothing, and any
     * other state draws the two menu layers, loading them from file 3 first if they were dropped.
     */
    static final void paintFrame(Graphics graphics) {
        int state = getState();
        if (state == 4) {
            drawBackBufferImage(graphics, 0, 0);
            return;
        }
        if (state == 6) {
            return;
        }
        if (background2 == null) {
            openLevelFile(3);
            initMenus(1);
            closeStream();
            // Buffer and screen are cleared before redrawSprites fills the buffer, so later frames
            // can blit it.
            backBuffer.setColor(0);
            backBuffer.setClip(0, 0, 272, 320);
            backBuffer.fillRect(0, 0, 272, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            redrawSprites();
        }
        activeLayer.paintSequence(graphics, 0, 120, 160, 0, 0, 0);
        iconImage.paintSequence(graphics, 0, 120, 160, 0, 0, 0);
    }

    /**
     * Makes the given mode (1 to 4) the current one.
     */
    static final void selectLevel(int mode) {
        difficulty2 = mode;
    }

    /**
     * Items -1, -2 and -3 (sound, allowHidden, hintsEnabled) have no text of their own: they are
     * drawn and measured with text 8225, whose string argument 0 is set here to 8205 (on) or 8206
     * (off). Other ids leave the argument alone.
     */
    private static void setToggleText(int id) {
        if (id == -1) {
            FrameTable.setStringArg(soundEnabled ? 8205 : 8206, 0);
        } else if (id == -2) {
            FrameTable.setStringArg(allowHidden ? 8205 : 8206, 0);
        } else if (id == -3) {
            FrameTable.setStringArg(hintsEnabled ? 8205 : 8206, 0);
        }
    }

    /**
     * Moves the cursor one step per call and wraps at both ends, skipping entries with flag 2 or
     * 4. List layout 0 moves with one pair of key masks and layout 1 with the other. Nothing
     * moves while the confirm countdown runs.
     */
    private static void pollKeys() {
        int size;
        if ((size = currentItems.length) <= 0 || confirmCountdown != -1) {
            return;
        }
        int backKeys;
        int forwardKeys;
        if (layoutMode == 0) {
            backKeys = 16388;
            forwardKeys = 33024;
        } else {
            backKeys = 4112;
            forwardKeys = 8256;
        }
        boolean backward = false;
        int oldIndex = cursorIndex;
        if (isKeyPressed(backKeys)) {
            // Adding size-1 before the modulo steps back without a negative remainder.
            cursorIndex += size - 1;
            backward = true;
        } else if (isKeyPressed(forwardKeys)) {
            cursorIndex++;
        }
        cursorIndex %= size;
        int stopIndex = cursorIndex;
        while ((itemFlags[cursorIndex] & 6) != 0) {
            cursorIndex += backward ? size - 1 : 1;
            cursorIndex %= size;
            // One full wrap ends the search, so a list whose entries are all skipped cannot loop
            // forever.
            if (cursorIndex == stopIndex) {
                break;
            }
        }
        // The select soft key is hidden on an entry with any of flags 1, 2 or 4.
        if (oldIndex != cursorIndex) {
            needsRedraw = true;
            setSoftKeys(leftSoftKey, (itemFlags[cursorIndex] & 7) != 0 ? -1 : rightSoftKey);
        }
    }

    /**
     * Builds menu menuId: its item list, entry flags, palettes, soft keys and the layout of the box,
     * title and entries. Menus: 0 main, 1 pause, 2 level select, 3 options, 4 yes/no (question in
     * stepIndex), 5 text viewer (credits while creditsScrolling is set), 6 extras, 7 help, 8 game
     * mode, 9 restart choice. A negative id changes nothing.
     */
    static final void buildMenu(int menuId) {
        if (menuId < 0) {
            return;
        }
        leftSoftKey = -1;
        rightSoftKey = -1;
        for (int i = 0; i < itemFlags.length; i++) {
            itemFlags[i] = 0;
            itemSpans[i] = 1;
        }
        visibleCount = -1;
        confirmCountdown = -1;
        hasNextPage = true;
        iconX = 120;
        iconAnchor = 4099;
        buttonReleased = 240;
        switch (menuId) {
        case 0:
            currentItems = stateTitles;
            iconId = -1;
            layoutMode = 0;
            textColor = 0;
            normalColor = 2;
            highlightColor = 2;
            leftSoftKey = -1;
            rightSoftKey = 8211;
            buttonHeld = 120;
            hudTimer = 17;
            cursorX = 0;
            cursorWidth = 240;
            visibleCount = 10;
            cursorIndex = 0;
            showMarker = false;
            boxX = 0;
            boxY = 0;
            boxW = 240;
            animState = 18;
            activeIndex = 0;
            lastInput = 0;
            for (int i = 0; i < currentItems.length; i++) {
                // Continue is hidden while the last mode has no rank; if it is the first entry,
                // the cursor starts on the next one.
                if (currentItems[i] == 4098) {
                    if (getLevelRank(getLastLevel()) == -1) {
                        itemFlags[i] |= 2;
                        if (i == 0) {
                            cursorIndex = 1;
                        }
                    }
                } else if ((currentItems[i] == 4106 || currentItems[i] == 4107) && !GameCanvas.isSupported(midlet)) {
                    itemFlags[i] |= 2;
                }
            }
            layoutText(0, 18, 0, 0);
            break;
        case 1:
            currentItems = pauseItems;
            iconId = -1;
            layoutMode = 0;
            textColor = 0;
            normalColor = 2;
            highlightColor = 2;
            leftSoftKey = 8212;
            rightSoftKey = 8211;
            buttonHeld = 120;
            cursorX = 40;
            cursorWidth = 160;
            showMarker = false;
            boxX = 0;
            boxY = 0;
            boxW = 240;
            animState = 18;
            activeIndex = 0;
            lastInput = 0;
            cursorIndex = 0;
            // mode 4 cannot restart a level
            for (int i = 0; i < currentItems.length; i++) {
                if (currentItems[i] == 8194 && difficulty2 == 4) {
                    itemFlags[i] |= 2;
                }
            }
            layoutText(0, 0, 10, 0);
            break;
        case 2:
            // The level list shows one entry at a time, with the level's details under it, so the
            // layout is set here instead of by layoutText.
            currentItems = mainMenuItems;
            iconId = 4104;
            layoutMode = 1;
            textColor = 1;
            normalColor = 2;
            highlightColor = 2;
            leftSoftKey = 8212;
            rightSoftKey = 8211;
            iconY = 92;
            buttonHeld = 120;
            autoSaveTimer = 118;
            hudTimer = 17;
            cursorX = 0;
            cursorY = 100;
            cursorWidth = 240;
            cursorHeight = 120;
            visibleCount = 1;
            hasNextPage = false;
            showMarker = true;
            boxX = 0;
            boxY = 82;
            boxW = 240;
            animState = 18;
            needsRedraw = true;
            activeIndex = 0;
            lastInput = 0;
            cursorIndex = 0;
            // Walks down from the last entry. The last one (the ending level) and levels not yet
            // open in this mode are hidden and skipped. The highest open level below 8 gets the
            // cursor, and in mode 3 the open levels under it cannot be chosen.
            for (int i = currentItems.length - 1; i >= 0; i--) {
                if (i == 8 || !isCellFlagged(i, difficulty2)) {
                    itemFlags[i] = 6;
                } else {
                    itemFlags[i] = 8;
                    if (i <= 7) {
                        if (cursorIndex == 0) {
                            cursorIndex = i;
                        } else if (difficulty2 == 3) {
                            itemFlags[i] |= 1;
                        }
                    }
                }
            }
            break;
        case 3:
            currentItems = tutorialItems;
            iconId = 4100;
            layoutMode = 0;
            textColor = 0;
            normalColor = 2;
            highlightColor = 2;
            leftSoftKey = 8212;
            rightSoftKey = -1;
            buttonHeld = 120;
            hudTimer = 17;
            cursorX = 0;
            cursorWidth = 240;
            visibleCount = 10;
            showMarker = true;
            boxX = 0;
            boxW = 240;
            animState = 18;
            needsRedraw = true;
            activeIndex = 0;
            lastInput = 0;
            cursorIndex = 1;
            // Each label and the spacer after its value are skipped; the value entry gets flag 8
            // and so is drawn between arrows.
            for (int i = 0; i < currentItems.length; i++) {
                if (currentItems[i] == 8201 || currentItems[i] == 8202 || currentItems[i] == 8203) {
                    itemFlags[i + 0] |= 4;
                    itemFlags[i + 1] |= 8;
                    itemFlags[i + 2] |= 4;
                }
            }
            checkLinkedItems();
            layoutText(0, 34, 0, 0);
            break;
        case 4:
            iconId = stepIndex;
            layoutMode = 0;
            textColor = 0;
            normalColor = 2;
            highlightColor = 0;
            leftSoftKey = 8212;
            rightSoftKey = 8211;
            hudTimer = 17;
            cursorX = 0;
            cursorWidth = 240;
            buttonHeld = 120;
            // the start-up sound question cannot be backed out of
            if (stepIndex == 8197) {
                leftSoftKey = -1;
            }
            cursorIndex = 1;
            currentItems = confirmItems;
            showMarker = false;
            boxX = 0;
            boxY = 0;
            boxW = 240;
            animState = 18;
            activeIndex = 0;
            lastInput = 0;
            layoutText(0, 0, 20, 10);
            break;
        case 5:
            // No list and no box; the item list is left as it was.
            layoutMode = 0;
            cursorX = 0;
            cursorY = 0;
            cursorWidth = 240;
            cursorHeight = 320;
            hudTimer = 17;
            hasNextPage = false;
            if (!creditsScrolling) {
                cursorIndex = 0;
                leftSoftKey = 8212;
                showMarker = false;
                textColor = 0;
            } else {
                // The credits start at the bottom of the band FrameTable draws them in. Reached
                // from the ending they close with select, otherwise with back.
                rightSoftKey = -1;
                leftSoftKey = -1;
                autoSaveTimer = 304;
                showMarker = false;
                iconId = -1;
                textColor = 0;
                if (dialogId == 4242) {
                    if (findPreviousState(currentScreen) == 13) {
                        rightSoftKey = 8213;
                    } else {
                        leftSoftKey = 8212;
                    }
                } else {
                    leftSoftKey = 8212;
                }
            }
            boxX = 0;
            boxW = 240;
            animState = 18;
            normalColor = 2;
            highlightColor = 2;
            activeIndex = 0;
            lastInput = 0;
            break;
        case 6:
            currentItems = unlockTable;
            iconId = 4126;
            layoutMode = 0;
            textColor = 0;
            normalColor = 2;
            highlightColor = 2;
            leftSoftKey = 8212;
            rightSoftKey = 8211;
            iconX = 17;
            iconAnchor = 4102;
            buttonHeld = 17;
            buttonReleased = 180;
            hudTimer = 4116;
            cursorX = 0;
            cursorWidth = 240;
            visibleCount = 10;
            showMarker = true;
            boxX = 0;
            boxW = 240;
            animState = 18;
            needsRedraw = true;
            activeIndex = 0;
            lastInput = 0;
            cursorIndex = 0;
            // line counts must be known before layoutText adds them up
            computeWidths();
            layoutText(0, 40, 16, 0);
            break;
        case 7:
        case 8:
        case 9:
        case 10:
            layoutMode = 0;
            textColor = 0;
            normalColor = 2;
            highlightColor = 2;
            leftSoftKey = 8212;
            rightSoftKey = 8211;
            buttonHeld = 120;
            hudTimer = 17;
            cursorX = 0;
            cursorWidth = 240;
            showMarker = true;
            boxX = 0;
            boxW = 240;
            activeIndex = 0;
            lastInput = 0;
            cursorIndex = 0;
            switch (menuId) {
            case 7:
                iconId = 4101;
                currentItems = helpItems;
                break;
            case 8:
                iconId = 4110;
                currentItems = modeItems;
                // The cursor starts on the last mode played. Modes 2 to 4 whose first level is
                // not open stay visible but cannot be chosen.
                cursorIndex = getLastLevel() - 1;
                for (int i = 2; i <= 4; i++) {
                    if (!isCellFlagged(0, i)) {
                        itemFlags[i - 1] |= 1;
                    }
                }
                // Level select (4099) offers no fourth mode.
                if (stateTitles[savedCursors[stackTop]] == 4099) {
                    itemFlags[3] |= 6;
                    if (cursorIndex == 3) {
                        cursorIndex = 0;
                    }
                }
                break;
            case 9:
                iconId = -1;
                currentItems = restartItems;
                // without a checkpoint, restarting from it cannot be chosen
                if (modeIndex <= 1) {
                    itemFlags[0] = 1;
                }
                break;
            case 10:
                iconId = -1;
                currentItems = deathItems;
                leftSoftKey = -1;
                break;
            default:
                break;
            }
            // Over the main menu the box sits lower, as the main menu's does.
            layoutText(0, isLevelOnStack() ? 0 : 18, 0, 0);
            break;
        default:
            break;
        }
        currentMenuId = menuId;
        // An unset or too large page size becomes the whole list.
        if (visibleCount == -1 || visibleCount > currentItems.length) {
            visibleCount = currentItems.length;
        }
        setSoftKeys(leftSoftKey, (itemFlags[cursorIndex] & 7) != 0 ? -1 : rightSoftKey);
        // The cursor sprite is set up only for lists that show it; menus 2 and 5 do not.
        if (hasNextPage && activeMenu != null) {
            // The box is filled solid black, so the cursor erases its old place with black.
            activeMenu.clearLayers();
            activeMenu.addFillLayer(0, -1, -1, -1, -1);
            // The cursor's x per entry: for centred entries (anchor bit 1) half the text width
            // plus 14 left of buttonHeld, where bit 0x1000 takes the wrap width in place of the
            // measured width; 6 right of buttonHeld for right-aligned entries (bit 8); else 14 left
            // of it.
            for (int i = 0; i < currentItems.length; i++) {
                if ((hudTimer & 1) != 0) {
                    int textWidth;
                    if ((hudTimer & 0x1000) != 0) {
                        textWidth = buttonReleased;
                    } else {
                        byte[] text = getChunk(currentItems[i] >= 0 ? currentItems[i] : 8225);
                        setToggleText(currentItems[i]);
                        textWidth = sprites[lastInput].measureString(text);
                    }
                    frequencyTable[i] = (short) (buttonHeld - (textWidth >> 1) - 8 - 6);
                } else if ((hudTimer & 8) != 0) {
                    frequencyTable[i] = (short) (buttonHeld + 6);
                } else {
                    frequencyTable[i] = (short) (buttonHeld - 6 - 8);
                }
            }
        }
    }

    /**
     * Draws the current menu over its background: the box, the title, the visible entries with
     * the cursor, the mode hints and the soft keys. During the confirm countdown, when no full
     * redraw is pending, only the chosen entry is redrawn, blinking between palette 0 and its
     * cursor palette. Nothing is drawn while a lower screen is being painted (drawLock).
     */
    private static void paintItems() {
        if (drawLock != 0) {
            return;
        }
        final int lineHeight = sprites[0].lineHeight;
        final boolean blinkOnly = confirmCountdown != -1 && !needsRedraw && !creditsScrolling;
        final FrameTable font = sprites[lastInput];
        screenGraphics.setClip(0, 0, 240, 320);
        // The text viewer (menu 5) has no box.
        if (currentMenuId != 5 && (needsRedraw || creditsScrolling)) {
            drawFramedRect(screenGraphics, cursorX, cursorY, cursorWidth, cursorHeight, 0, 11053311, true);
        }
        if (!needsRedraw && !creditsScrolling && !blinkOnly) {
            return;
        }
        // A cursor left on a hidden or skipped entry moves to the next one.
        if ((itemFlags[cursorIndex] & 6) != 0) {
            ++cursorIndex;
        }
        if (layoutMode == 1) {
            // Only the cursor's entry is shown, between arrows when more than one entry is open.
            final short id = currentItems[cursorIndex];
            final byte[] text = getChunk(id);
            setToggleText(id);
            int palette = textColor;
            if (confirmCountdown != -1 && screenTimer % 4 < 2) {
                palette = 0;
            } else if ((itemFlags[cursorIndex] & 1) != 0) {
                palette = 3;
            }
            font.setPaletteIndex(palette);
            if ((itemFlags[cursorIndex] & 8) != 0 && countSelected() > 1) {
                drawTextWithMarks(screenGraphics, text, font, buttonHeld, autoSaveTimer, hudTimer, buttonReleased, true, getLayerAt(0, 17), 5, 6);
            } else {
                drawText(screenGraphics, text, font, buttonHeld, autoSaveTimer, hudTimer, buttonReleased, true);
            }
            if (iconId != -1 && !blinkOnly && currentMenuId != 5) {
                if (showMarker) {
                    drawMarker(boxX, boxY, boxW, animState, 0, 16766976);
                }
                sprites[activeIndex].setPaletteIndex(highlightColor);
                sprites[activeIndex].drawTextSpan(screenGraphics, getChunk(iconId), iconX, iconY, iconAnchor, iconH, 0, -1);
            }
        } else {
            if (iconId != -1 && !blinkOnly && currentMenuId != 5) {
                if (showMarker) {
                    drawMarker(boxX, boxY, boxW, animState, 0, 16766976);
                }
                sprites[activeIndex].setPaletteIndex(highlightColor);
                sprites[activeIndex].drawTextSpan(screenGraphics, getChunk(iconId), iconX, iconY, iconAnchor, iconH, 0, -1);
            }
            if (currentMenuId != 5) {
                final int first = findWordStart();
                final int last = findWordEnd(first);
                int rowY = autoSaveTimer;
                int from = first;
                int to = last;
                if (blinkOnly) {
                    // Only the cursor's row is drawn, so rowY skips the visible rows above it.
                    int lines = 0;
                    for (int j = first; j < cursorIndex; j++) {
                        if ((itemFlags[j] & 2) == 0) {
                            lines += itemSpans[j];
                        }
                    }
                    rowY += lines * lineHeight;
                    from = cursorIndex;
                    to = cursorIndex + 1;
                } else {
                    // The portal badges are placed again only if their entries are drawn; a y of
                    // 0 keeps them hidden.
                    if (backdrop != null) {
                        backdrop.y = 0;
                    }
                    if (helpMenu != null) {
                        helpMenu.y = 0;
                    }
                }
                for (int k = from; k < to; k++) {
                    if ((itemFlags[k] & 2) != 0) {
                        continue;
                    }
                    // Flag 1 gives palette 3, flag 4 palette 2, the cursor's entry blinks during
                    // the countdown or else uses normalColor, the portal entries use 2 and the
                    // rest textColor.
                    int palette = textColor;
                    if ((itemFlags[k] & 1) != 0) {
                        palette = 3;
                    } else if ((itemFlags[k] & 4) != 0) {
                        palette = 2;
                    } else if (cursorIndex == k) {
                        palette = confirmCountdown != -1 && screenTimer % 4 < 2 ? 0 : normalColor;
                    } else if (currentItems[k] == 4106 || currentItems[k] == 4107) {
                        palette = 2;
                    }
                    final short id = currentItems[k];
                    final byte[] text = getChunk(id >= 0 ? id : 8225);
                    setToggleText(id);
                    if (id == 4098) {
                        // Continue also shows how far the last mode has got, right-aligned.
                        font.setPaletteIndex(1);
                        FrameTable.setArgument(getCompletionPercent(getLastLevel()), 0);
                        font.drawTextLine(screenGraphics, getChunk(8237), 236, rowY + 0, 24);
                    }
                    // Each portal's "new" badge sits 10 pixels right of its centred text.
                    if (id == 4106 && backdrop != null) {
                        backdrop.setPosition(10 + (240 + font.measureString(text) >> 1), rowY + (font.getFontHeight() - 7 >> 1));
                    }
                    if (id == 4107 && helpMenu != null) {
                        helpMenu.setPosition(10 + (240 + font.measureString(text) >> 1), rowY + (font.getFontHeight() - 7 >> 1));
                    }
                    font.setPaletteIndex(palette);
                    if ((itemFlags[k] & 8) != 0 && cursorIndex == k) {
                        drawTextWithMarks(screenGraphics, text, font, buttonHeld, rowY, hudTimer, buttonReleased, true, getLayerAt(0, 17), 5, 6);
                    } else {
                        drawText(screenGraphics, text, font, buttonHeld, rowY, hudTimer, buttonReleased, cursorIndex == k);
                        if (hasNextPage && cursorIndex == k) {
                            // The 8-pixel cursor is centred on the entry's lines; anchor bit 2
                            // (VCENTER) and bit 0x20 (BOTTOM) move it up.
                            int offset;
                            if ((hudTimer & 2) != 0) {
                                offset = -4;
                            } else if ((hudTimer & 0x20) != 0) {
                                offset = -(8 + (itemSpans[k] * 14 - 2) >> 1);
                            } else {
                                offset = itemSpans[k] * 14 - 2 - 8 >> 1;
                            }
                            activeMenu.setPosition(frequencyTable[k], rowY + offset);
                            activeMenu.draw(false);
                        }
                    }
                    rowY += itemSpans[k] * lineHeight;
                }
            } else if (creditsScrolling) {
                // The credits scroll up through the band from y 80 to 304 that FrameTable draws
                // them in; dialogHeight keeps their line count for handleMenuKeys.
                final byte[] text = getChunk(dialogId);
                if (dialogId == 4242) {
                    screenGraphics.setClip(0, 80, 240, 224);
                    FrameTable.setStringArg(-1, 0);
                }
                font.setPaletteIndex(textColor);
                dialogHeight = font.drawTextSpan(screenGraphics, text, 120, autoSaveTimer + scrollOffset, 4113, 220, 0, -1);
            } else {
                showLevelMenu(cursorIndex);
            }
        }
        if (!blinkOnly) {
            // A mode entry gets a hint under the box: why it is locked, or what the mode is.
            int hintId = -1;
            if ((itemFlags[cursorIndex] & 6) == 0 && (itemFlags[cursorIndex] & 1) != 0) {
                switch (currentItems[cursorIndex]) {
                case 4112:
                    hintId = 4121;
                    break;
                case 4113:
                    hintId = 4119;
                    break;
                case 4114:
                    hintId = 4120;
                    break;
                default:
                    break;
                }
            } else {
                switch (currentItems[cursorIndex]) {
                case 4111:
                    hintId = 4125;
                    break;
                case 4112:
                    hintId = 4124;
                    break;
                case 4113:
                    hintId = 4122;
                    break;
                case 4114:
                    hintId = 4123;
                    break;
                default:
                    break;
                }
            }
            if (hintId != -1) {
                font.setPaletteIndex(1);
                font.drawTextSpan(screenGraphics, getChunk(hintId), 120, (320 + cursorY + cursorHeight >> 1) + 0, 4099, 232, 0, -1);
            }
            if (currentMenuId == 2) {
                drawLevelInfo(cursorIndex);
            } else if (currentMenuId == 6) {
                drawUnlockList();
            } else if (currentMenuId == 3) {
                // select is offered only on the reset entry
                setSoftKey(1, currentItems[cursorIndex] == 4194 ? 8211 : -1);
            }
            drawSoftKeys();
        }
        needsRedraw = false;
    }

    // Tables and hooks the fighters use.

	/**
	 * Guard's spark offsets by tier, { ahead of the fighter, above its feet }: fighters are 16 by
	 * 72 (Actor's kind table), so sparks sit at two-thirds height, a hit just in front of the
	 * victim and a block where the blades meet.
	 */
	static final short[][] hitEffectOffsets = { { 16, 48 }, { 16, 48 }, { 16, 48 } };
	static final short[][] blockEffectOffsets = { { 24, 48 }, { 24, 48 }, { 24, 48 } };
	/** Regular guards' health per level 0..8 (a boss has 6, a kind-4 fighter 4). */
	static final byte[] guardHealth = { 3, 3, 3, 3, 3, 3, 3, 3, 3 };
	/** Marker style per level: 0 uses marker sequences 0/1, other values 2/3. */
	static final byte[] markerStyles = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/** Reset when the player is restored from a snapshot; nothing reads it. */
	static int eventTimer;
	private static int deathWait;

	/**
	 * Score pop-up for a defeated guard. The points are already counted in counters[1] (the level
	 * total multiplies them by the level weight), so only the pop-up is shown, over the player.
	 */
	static final void addPoints(final int points, final int seq, final int layer) {
		spawnEffect(seq, player2.x, player2.y - 80, layer, false);
	}

	static final void runActorScript(final Actor actor, final int id) {
		final int index;
		if ((index = findScript(id)) != -1) {
			activateScript(index, true);
		}
	}

	/**
	 * Player death hook. Guard calls it when the death animation ends and on every tick while
	 * player2 has flag 8 (restoreState clears it). The first call sets flag 8 and a 2-second wait;
	 * then pop-up 10 offers to try again (from the checkpoint or the level's start) or to quit.
	 */
	static final void refreshPlayer() {
		if (!player2.isDead()) {
			return;
		}
		if ((player2.flags & 0x8) == 0) {
			player2.flags |= 0x8;
			deathWait = 26;
			return;
		}
		if (deathWait > 0) {
			deathWait--;
			return;
		}
		setPendingParam(10);
	}
}
