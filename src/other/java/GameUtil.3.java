/*
 * Draws and steers a zoomable overview map of the area's rooms. It also runs a fixed pool of 86
 * animated sprites and a 40-node circular draw-order list sorted by priority. toggleMenu opens the
 * map and sets zoom, padding, view centre and scroll-arrow bits. handleMenuInput then scrolls or
 * zooms the view and allocates viewRect, so it must run before drawMenu. drawMenu paints the
 * legend, map area and info band and advances animStep, the 0–14 pulse that every blended colour
 * shares. createSprite takes a pool slot, uses that slot as the id of a type-2 draw-order entry,
 * and keeps the entry's slot in alignY so releaseSprite can unlink it; all state here is static
 * and shared.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Map screen drawing and input handling, the sprite pool and the draw-order list.
final class GameUtil
extends Canvas
implements Runnable {
    /**
     * Text frame sets; only fonts[0] is used here, for the area name and the legend text.
     */
    private static FrameSet[] fonts;
    private static AnimatedSprite activeSprite;
    /**
     * Indexed in step with frameSetFlags, which has the same length of 34.
     */
    public static FrameSet[] frameSets = new FrameSet[34];
    private static FrameSet cachedFrameSet;
    public static Player2 player;
    static int[] valueBuffer = new int[64];
    static byte currentMode;
    static int currentLayer = 0;
    static int tickCount;
    public static int areaIndex;
    public static int gameState;
    public static int gameMode;
    private static int pendingFlags = 0;
    private static Image backBuffer;
    private static boolean screenDirty;
    private static int frameIndex;
    private static short[][] roomData;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapExtentX;
    public static int mapExtentY;
    public static int statusValue;
    public static int redrawFlags;
    /**
     * View centre in map units; toggleMenu and handleMenuInput set it, and drawMenu reads it to
     * build viewRect.
     */
    static int viewCenterX = 0;
    static int viewCenterY = 0;
    /**
     * Zoom in 1/256 steps (map units times zoom, shifted right by 8, gives pixels); the map uses
     * only 23 and 46.
     */
    static int zoomX = 128;
    static int zoomY = 128;
    /**
     * Extra scroll allowance past the map's right and bottom edges, added to the upper limit of
     * the view centre.
     */
    static int padX = 0;
    static int padY = 0;
    static boolean mapOpen = false;
    /**
     * Visible map rectangle as {left, top, right, bottom} in map units. handleMenuInput allocates
     * it and drawMenu fills it.
     */
    static int[] viewRect;
    /**
     * Pulse position from 0 to 14 that drives colour blending and arrow frames. soundOn decides
     * whether it counts up (true) or down.
     */
    static int animStep = 0;
    static boolean soundOn = false;
    static FrameSet arrowFrameSet = null;
    /**
     * Scroll-arrow bits: 1 left, 2 right, 4 up, 8 down, matching where drawInfoPanel draws frames
     * 5 to 8.
     */
    static int arrowFlags = 0;
    static AnimatedSprite[] spritePool;
    static int spriteCount;
    /**
     * Per pool index, -1 when free, otherwise the slot number itself, which acquireSprite stores
     * as the same index.
     */
    static byte[] spriteSlots;
    /**
     * Forty nodes of two ints each: the packed entry (-1 when free), then prev in the low 16 bits
     * and next in the high 16 bits.
     */
    public static int[] orderTable;
    public static int orderCount;
    public static int orderHead;
    public static int orderTail;
    /**
     * 576 is 24 by 24, the double-resolution size of one 12 by 12 block used by drawPixelBlock.
     */
    static int[] pixelBuffer = new int[576];
    static int[] framePixels = new int[576];
    static Image scratchImage = Image.createImage(24, 24);
    static Graphics scratchGraphics = scratchImage.getGraphics();
    private static int[][] gridCache = (int[][]) null;
    public static Codec codec;
    private static int savedX;
    private static int savedY;
    private static int spareCounter;
    private static int spareIndex;
    private static int spareOffset;
    private static int playerCell = 0;
    private static int[] cellFlags;
    private static int tableWidth;
    private static int tableHeight;
    public static byte statusByte = 0;
    private static byte[] entityStates;
    private static short[] primaryShorts;
    private static short[] secondaryShorts;
    private static int loadStep;
    static byte inputMode = 0;
    static byte[] resourceData;
    static long startTime;
    private static byte[] textBuffer;
    static int selectedIndex = -1;
    static int highlightIndex;
    static ScaledGraphics screen;
    static ScaledGraphics overlay;
    private static boolean loaded;
    private static int loadIndex;
    private static int overlayMode = 0;
    private static boolean legendDirty;
    static int gameTick;
    private static int pendingAction;
    private static boolean inputHandled = false;
    static byte[] frameSetFlags = new byte[34];
    private static InputStream resourceStream;

    /**
     * Called on each toggle. Opening resets the view to savedX/savedY at zoom 23 and sets
     * legendDirty so the legend is drawn again.
     */
    private static void toggleMenu() {
        mapOpen = !mapOpen;
        legendDirty = true;
        if (mapOpen) {
            viewCenterX = savedX;
            viewCenterY = savedY;
            zoomX = 23;
            zoomY = 23;
            // 22528 is 88 times 256, so this is half of the 176-pixel width in map units: 22528/23
            // = 979 at zoom 23, and 22528/46 = 489 at zoom 46.
            int halfWidth = 22528 / zoomX;
            int halfHeight = 12032 / zoomY;
            // Room columns that fit across, less one. At zoom 23 a cell is (12*23>>8) = 1 pixel,
            // so 176/30 − 1 = 4 and padX becomes 192.
            int columnsVisible = 176 / ((12 * zoomX >> 8) * 30) - 1;
            padX = 48 * columnsVisible;
            padY = 48 * (95 / ((12 * zoomY >> 8) * 18));
            // The same bounds are compared below, so an arrow is hidden exactly when the centre
            // sits on that bound.
            viewCenterX = GameUtil.clampIndex(viewCenterX, halfWidth, mapWidth - halfWidth + padX);
            viewCenterY = GameUtil.clampIndex(viewCenterY, halfHeight, mapHeight - halfHeight + padY);
            // Start with all four arrows on, then hide those pointing at an edge already reached.
            arrowFlags |= 15;
            // mapExtentX/30 is the map width in rooms. When every room column fits, both
            // horizontal arrows stay hidden.
            if (columnsVisible < mapExtentX / 30) {
                if (viewCenterX == halfWidth) {
                    arrowFlags &= ~1;
                }
                if (viewCenterX == mapWidth - halfWidth + padX) {
                    arrowFlags &= ~2;
                }
            } else {
                arrowFlags &= ~1;
                arrowFlags &= ~2;
            }
            // Unlike rowsFitting, this counts the 48-unit gap between rooms. At zoom 23 that is
            // 95/(18+4) = 4 rows.
            int rowsVisible = 95 / ((12 * zoomY >> 8) * 18 + (48 * zoomY >> 8));
            if (rowsVisible < mapExtentY / 18) {
                if (viewCenterY == halfHeight) {
                    arrowFlags &= ~4;
                }
                if (viewCenterY == mapHeight - halfHeight + padY) {
                    arrowFlags &= ~8;
                }
            } else {
                arrowFlags &= ~4;
                arrowFlags &= ~8;
            }
            animStep = 0;
            soundOn = true;
            // Arrow frames used by drawInfoPanel. On close it is set back to null.
            arrowFrameSet = GameUtil.createFrameSet(0, 30);
            return;
        }
        arrowFrameSet = null;
        redrawFlags |= 32;
    }

    /**
     * The if/else chain takes at most one action per call, and the first matching key test wins.
     * The method reads mapOpen again at the end, after any action has run.
     */
    private static boolean handleMenuInput() {
        if (!mapOpen) {
            return false;
        }
        // inputHandled is set alongside this call whenever the map consumes input.
        GameUtil.applyInputFlags(8212, -1);
        inputHandled = true;
        if (viewRect == null) {
            viewRect = new int[4];
        }
        int zoomChanged = 0;
        int moveX = 0;
        int moveY = 0;
        if (GameUtil.isKeyDown(262144)) {
            GameUtil.resetAndShowMenu();
        } else if (GameUtil.isKeyDown(1)) {
            zoomChanged = 1;
            // Zoom flips between 23 and 46 on both axes together; any other value goes to 46.
            zoomX = zoomX == 46 ? 23 : 46;
            zoomY = zoomY == 46 ? 23 : 46;
        } else if (GameUtil.isKeyHeld(16388)) {
            // Moves step 24 map units per held frame.
            moveY = -24;
        } else if (GameUtil.isKeyHeld(33024)) {
            moveY = 24;
        } else if (GameUtil.isKeyHeld(4112)) {
            moveX = -24;
        } else if (GameUtil.isKeyHeld(8256)) {
            moveX = 24;
        }
        if (zoomChanged != 0 || moveX != 0 || moveY != 0) {
            int halfWidth = 22528 / zoomX;
            int halfHeight = 12032 / zoomY;
            int columnsVisible = 176 / ((12 * zoomX >> 8) * 30) - 1;
            int rowsFitting = 95 / ((12 * zoomY >> 8) * 18);
            // A zoom change recentres on savedX/savedY and recomputes the padding for the new
            // scale (at zoom 46: padX 48, padY 96) before clamping.
            if (zoomChanged != 0) {
                viewCenterX = savedX;
                viewCenterY = savedY;
                padX = 48 * columnsVisible;
                padY = 48 * rowsFitting;
            }
            viewCenterX = GameUtil.clampIndex(viewCenterX + moveX, halfWidth, mapWidth - halfWidth + padX);
            viewCenterY = GameUtil.clampIndex(viewCenterY + moveY, halfHeight, mapHeight - halfHeight + padY);
            arrowFlags |= 15;
            if (columnsVisible < mapExtentX / 30) {
                if (viewCenterX == halfWidth) {
                    arrowFlags &= ~1;
                }
                if (viewCenterX == mapWidth - halfWidth + padX) {
                    arrowFlags &= ~2;
                }
            } else {
                arrowFlags &= ~1;
                arrowFlags &= ~2;
            }
            int rowsVisible = 95 / ((12 * zoomY >> 8) * 18 + (48 * zoomY >> 8));
            if (rowsVisible < mapExtentY / 18) {
                if (viewCenterY == halfHeight) {
                    arrowFlags &= ~4;
                }
                if (viewCenterY == mapHeight - halfHeight + padY) {
                    arrowFlags &= ~8;
                }
            } else {
                arrowFlags &= ~4;
                arrowFlags &= ~8;
            }
        }
        return mapOpen;
    }

    /**
     * Paints one map frame and returns mapOpen; with the map closed it draws nothing. viewRect
     * must already exist, because only handleMenuInput allocates it.
     */
    private static boolean drawMenu() {
        if (!mapOpen) {
            return false;
        }
        GameUtil.drawHeader();
        // The map occupies y 50 to 145. The info band above (10 to 50) and the legend below (145
        // to 208) set their own clips.
        screen.setClipRect(0, 50, 176, 95);
        int halfWidth = 22528 / zoomX;
        int halfHeight = 12032 / zoomY;
        // The gaps between room rows take extra vertical span. For example, a map of 54 cells high
        // at zoom 23 adds (3−1)*4 = 8 to the bottom bound.
        int extraHeight = (mapHeight / 216 - 1) * (48 * zoomY >> 8);
        viewRect[0] = viewCenterX - halfWidth;
        viewRect[1] = viewCenterY - halfHeight;
        viewRect[2] = viewCenterX + halfWidth;
        viewRect[3] = viewCenterY + halfHeight + extraHeight;
        if (viewRect[0] < 0) {
            viewRect[0] = 0;
        }
        if (viewRect[1] < 0) {
            viewRect[1] = 0;
        }
        if (viewRect[2] > mapWidth) {
            viewRect[2] = mapWidth;
        }
        if (viewRect[3] > mapHeight + extraHeight) {
            viewRect[3] = mapHeight + extraHeight;
        }
        int originX = 0;
        // When the whole width is visible the map is centred horizontally in the 176 pixels rather
        // than drawn from x 0.
        if (viewRect[0] == 0 && viewRect[2] == mapWidth) {
            originX = 0 + (176 - (mapWidth * zoomX >> 8) >> 1);
        }
        int originY = 50;
        if (viewRect[1] == 0 && viewRect[3] == mapHeight + extraHeight) {
            originY = 50 + (95 - ((mapHeight + extraHeight) * zoomY >> 8) >> 1);
        }
        GameUtil.drawMenuBackground();
        GameUtil.drawTileGrid(viewRect, originX, originY);
        GameUtil.drawInfoPanel();
        if (overlayMode == 0) {
            GameUtil.drawButtonRow();
        }
        // soundOn acts as the direction here, and the checks below reverse it at 0 and 14, so the
        // pulse runs 0→14→0.
        if (animStep < 14 || animStep > 0) {
            if (soundOn) {
                ++animStep;
            } else {
                --animStep;
            }
        }
        if (animStep == 0) {
            soundOn = true;
        } else if (animStep == 14) {
            soundOn = false;
        }
        return mapOpen;
    }

    /**
     * Walks the rooms one at a time: each screen step is one room plus its gap, and each map step
     * is 30 cells across or 18 down. At zoom 23 a room is 32 by 19 pixels with a 4-pixel gap, so
     * columns are 36 pixels apart.
     */
    private static void drawTileGrid(int[] rect, int originX, int originY) {
        int startX = originX + ((GameUtil.alignToCellX(rect[0]) - rect[0]) * zoomX >> 8);
        int startY = originY + ((GameUtil.alignToCellY(rect[1]) - rect[1]) * zoomY >> 8);
        // Extending by one room size less one unit rounds the end up, so a room only partly inside
        // the rectangle is still drawn.
        int endX = originX + ((GameUtil.alignToCellX(rect[2] + 360 - 1) - rect[0]) * zoomX >> 8);
        int endY = originY + ((GameUtil.alignToCellY(rect[3] + 216 - 1) - rect[1]) * zoomY >> 8);
        int roomWidth = 360 * zoomX >> 8;
        int roomHeight = 216 * zoomY >> 8;
        int gapX = 48 * zoomX >> 8;
        int gapY = 48 * zoomY >> 8;
        int column = GameUtil.alignToCellX(rect[0]) / 12;
        for (int drawX = startX; drawX <= endX; drawX += roomWidth + gapX) {
            int row = GameUtil.alignToCellY(rect[1]) / 12;
            // Stops entirely once the column index passes the map width in 12-unit cells.
            if (column >= mapWidth / 12) {
                return;
            }
            for (int drawY = startY; drawY < endY - 1; drawY += roomHeight + gapY) {
                int cell = GameUtil.cellIndex(column * 12, row * 12);
                // A room is drawn only if it holds a tile and is flagged 1, 2 or 4, or if setting
                // 7 is non-zero.
                if (!GameUtil.isColumnEmpty(column, row) && (GameUtil.hasFlag(cell, 1) || GameUtil.getSetting(7) != 0 || GameUtil.hasFlag(cell, 2) || GameUtil.hasFlag(cell, 4))) {
                    GameUtil.drawTile(drawX, drawY, GameUtil.blendColor(GameUtil.getFlagColor(cell, true), GameUtil.getFlagColor(cell, false), animStep, 14), roomWidth, roomHeight);
                    if (GameUtil.hasFlag(cell, 4)) {
                        // Flag 4 adds a centred box, and flag 8 changes that box's colour.
                        GameUtil.drawCenteredBox(drawX, drawY, roomWidth, roomHeight, GameUtil.hasFlag(cell, 8) ? 16776960 : 16777215);
                    }
                    GameUtil.drawTileEdges(column, row, drawX, drawY, roomWidth, roomHeight, GameUtil.hasFlag(cell, 1));
                    if (playerCell == cell) {
                        // The marker sits at the player's cell within the room, scaled to pixels.
                        // It is drawn only in the room whose cell matches playerCell.
                        GameUtil.drawHighlight(drawX + (player.posX / 12 - column) * (12 * zoomX >> 8), drawY + (player.posY / 12 - row) * (12 * zoomY >> 8),
                                GameUtil.blendColor(65280, 16777215, animStep, 14));
                    }
                }
                row += 18;
            }
            column += 30;
        }
    }

    private static void drawTile(int x, int y, int color, int width, int height) {
        screen.setColor(color);
        screen.fillRect(x, y, width, height);
    }

    /**
     * Draws connectors in the gap above and to the left of a room. A connector in colour 17769,
     * the background fill, cannot be seen.
     */
    private static void drawTileEdges(int column, int row, int x, int y, int width, int height, boolean visited) {
        int tileX = column;
        int tileY = row;
        int edgeWidth = 48 * zoomX >> 8;
        int edgeHeight = 48 * zoomY >> 8;
        int cellWidth = 12 * zoomX >> 8;
        int cellHeight = 12 * zoomY >> 8;
        // The left side splits into three segments separated by one cell. At zoom 23 with height
        // 19 and cellHeight 1, that gives (19−2)/3 = 5.
        int segmentHeight = (height - 2 * cellHeight) / 3;
        int topColor = 1765;
        int leftColor = 1765;
        // Column 0 has no left neighbour, so leftColor stays at the default.
        if (column != 0) {
            int leftCell = GameUtil.cellIndex((column - 1) * 12, row * 12);
            if (GameUtil.hasFlag(leftCell, 1) && visited) {
                leftColor = 41727;
            } else if (!GameUtil.hasFlag(leftCell, 1) && GameUtil.getSetting(7) == 0) {
                leftColor = 17769;
            }
        }
        int upperCell = GameUtil.cellIndex(column * 12, (row - 1) * 12);
        if (GameUtil.hasFlag(upperCell, 1) && visited) {
            topColor = 41727;
        } else if (!GameUtil.hasFlag(upperCell, 1) && GameUtil.getSetting(7) == 0) {
            topColor = 17769;
        }
        for (; tileX < column + 30; ++tileX) {
            // A top strip one cell wide is drawn where this column is -1 both in the room's first
            // row and in the row above.
            if (GameUtil.getTileValue(tileX, row) == -1 && GameUtil.getTileValue(tileX, row - 1) == -1) {
                screen.setColor(topColor);
                screen.fillRect(x + (tileX - column) * cellWidth, y - edgeHeight, cellWidth, edgeHeight);
            }
        }
        for (; tileY < row + 18; ++tileY) {
            // The mask test keeps only tile values whose bit is set in 0xF1D. A value of -1 shifts
            // to bit 31, which is outside the mask.
            if ((1 << GameUtil.getTileValue(column, tileY) & 0xF1D) != 0 && GameUtil.getTileValue(column, tileY - 1) == -1 && GameUtil.getTileValue(column - 1, tileY - 1) == -1) {
                // Rows 0–5, 6–11 and 12–17 map to segments 0, 1 and 2. At zoom 23 their offsets
                // are 0, 6 and 12.
                int offset = (tileY - row) / 6 * (segmentHeight + cellHeight);
                screen.setColor(leftColor);
                screen.fillRect(x - edgeWidth, y + offset, edgeWidth, segmentHeight);
            }
        }
    }

    private static void drawMenuBackground() {
        screen.setColor(17769);
        screen.fillRect(0, 50, 176, 95);
    }

    /**
     * Returns -1 for an empty tile or one equal to the last room's field 6. Otherwise odd values
     * other than 255 are decoded with Codec.extractBits, and the rest are shifted right by one.
     */
    private static int getCellType(int x, int y) {
        int tile = GameUtil.getTile(x, y);
        if (tile != (roomData[GameUtil.lastIndex()][6] & 0xFFFF) && tile != -1) {
            if ((tile & 1) != 0 && tile != 255) {
                return Codec.extractBits(tile, 2);
            }
            return tile >> 1 & 0xFFFF;
        }
        return -1;
    }

    /**
     * Scans only the 30 cells of the given row, starting at the given cell column, and stops at
     * the first non-empty cell.
     */
    private static boolean isColumnEmpty(int column, int row) {
        for (int x = column; x < column + 30; ++x) {
            if (GameUtil.getCellType(x, row) != -1) {
                return false;
            }
        }
        return true;
    }

    private static void drawHighlight(int x, int y, int color) {
        // A 72-unit square with its bottom centre at (x, y); at zoom 23 that is 6 by 6 pixels.
        int width = 72 * zoomX >> 8;
        int height = 72 * zoomY >> 8;
        screen.setColor(color);
        screen.fillRect(x - (width >> 1), y - height, width, height);
    }

    private static void drawCenteredBox(int x, int y, int width, int height, int color) {
        // At zoom 23 the box is 5 by 8 pixels, centred in the room rectangle.
        int boxWidth = 60 * zoomX >> 8;
        int boxHeight = 96 * zoomY >> 8;
        screen.setColor(color);
        screen.fillRect(x + (width >> 1) - (boxWidth >> 1), y + (height >> 1) - (boxHeight >> 1), boxWidth, boxHeight);
    }

    /**
     * Bit 4 is tested first, then 2, then 1, with 2047 as the fallback. drawTileGrid blends the
     * bright and dim results with animStep.
     */
    static final int getFlagColor(int cell, boolean bright) {
        if ((cellFlags[cell] & 4) != 0) {
            if (bright) {
                return 16750080;
            }
            return 16765440;
        }
        if ((cellFlags[cell] & 2) != 0) {
            if (bright) {
                return 16750080;
            }
            return 16765440;
        }
        if ((cellFlags[cell] & 1) != 0) {
            if (bright) {
                return 41727;
            }
            return 41727;
        }
        return 2047;
    }

    private static void drawInfoPanel() {
        // Fills the band from y 10 to 50 each frame, so the arrows and name are drawn fresh every
        // time.
        screen.setClipRect(0, 10, 176, 40);
        screen.setColor(10301);
        screen.fillRect(0, 10, 176, 40);
        if (overlayMode == 0) {
            FrameSet frameSet = fonts[0];
            // The area name comes from resource 4134 + areaIndex. Its width places the left and
            // right arrows 8 pixels beyond either end of the centred text.
            int nameWidth = frameSet.measureText(GameUtil.readResourceBytes(4134 + areaIndex));
            if ((arrowFlags & 1) != 0) {
                // Each arrow cycles four animation frames through animStep % 4.
                arrowFrameSet.drawFrame(screen.getGraphics(), 5, animStep % 4, 88 - nameWidth / 2 - 8, 26, 0, 0, 0);
            }
            if ((arrowFlags & 2) != 0) {
                arrowFrameSet.drawFrame(screen.getGraphics(), 6, animStep % 4, 88 + nameWidth / 2 + 8, 26, 0, 0, 0);
            }
            if ((arrowFlags & 4) != 0) {
                arrowFrameSet.drawFrame(screen.getGraphics(), 7, animStep % 4, 85, 12, 0, 0, 0);
            }
            if ((arrowFlags & 8) != 0) {
                arrowFrameSet.drawFrame(screen.getGraphics(), 8, animStep % 4, 85, 44, 0, 0, 0);
            }
            frameSet.setPalette(0);
            frameSet.drawText(screen.getGraphics(), GameUtil.readResourceBytes(4134 + areaIndex), 88, 30, 3);
        }
    }

    private static void drawHeader() {
        GameUtil.drawHud(true, mapOpen);
        // The static legend is drawn only when legendDirty is set. It is cleared only in the
        // overlayMode 0 branch, so other modes repaint the black area every frame.
        if (legendDirty) {
            screen.setColor(0);
            screen.setClipRect(0, 145, 176, 63);
            screen.fillRect(0, 145, 176, 63);
            screen.setColor(16766976);
            screen.fillRect(0, 145, 176, 2);
            screen.fillRect(0, 194, 176, 2);
            if (overlayMode == 0) {
                screen.setColor(41727);
                // These two swatches use the same colours as getFlagColor's flag-1 result and its
                // fallback, and they do not change between frames.
                screen.fillRect(4, 161, 9, 9);
                screen.setColor(2047);
                screen.fillRect(4, 171, 9, 9);
                FrameSet frameSet = fonts[0];
                frameSet.setPalette(0);
                frameSet.drawText(screen.getGraphics(), GameUtil.readResourceBytes(16384), 18, 151, 20);
                frameSet.drawText(screen.getGraphics(), GameUtil.readResourceBytes(16385), 18, 161, 20);
                frameSet.drawText(screen.getGraphics(), GameUtil.readResourceBytes(16386), 18, 171, 20);
                frameSet.drawText(screen.getGraphics(), GameUtil.readResourceBytes(16387), 18, 181, 20);
                frameSet.setPalette(2);
                frameSet.drawText(screen.getGraphics(), GameUtil.readResourceBytes(16391), 172, 161, 24);
                frameSet.drawText(screen.getGraphics(), GameUtil.readResourceBytes(16392), 172, 171, 24);
                frameSet.drawText(screen.getGraphics(), GameUtil.readResourceBytes(16393), 172, 181, 24);
                // The right column is as wide as the wider of labels 16392 and 16393, plus 4.
                // Labels 16389 and 16390 are right-aligned just left of it.
                int labelWidth = frameSet.measureText(GameUtil.readResourceBytes(16392));
                int otherWidth;
                if ((otherWidth = frameSet.measureText(GameUtil.readResourceBytes(16393))) > labelWidth) {
                    labelWidth = otherWidth;
                }
                labelWidth += 4;
                frameSet.setPalette(0);
                frameSet.drawText(screen.getGraphics(), GameUtil.readResourceBytes(16388), 172, 151, 24);
                frameSet.drawText(screen.getGraphics(), GameUtil.readResourceBytes(16389), 172 - labelWidth, 171, 24);
                frameSet.drawText(screen.getGraphics(), GameUtil.readResourceBytes(16390), 172 - labelWidth, 181, 24);
                legendDirty = false;
            }
        }
        if (overlayMode == 0) {
            // These two swatches use the same blends as flagged rooms and the player marker, so
            // they pulse in step with the map.
            int blinkColor = GameUtil.blendColor(16750080, 16765440, animStep, 14);
            screen.setColor(blinkColor);
            screen.fillRect(4, 151, 9, 9);
            int playerColor = GameUtil.blendColor(65280, 16777215, animStep, 14);
            screen.setColor(playerColor);
            screen.fillRect(4, 181, 9, 9);
        }
    }

    /**
     * Takes the lowest free slot of 86 and records it in the sprite with setAlignX, which
     * createSprite uses as the order-entry id. If every slot is in use, the scan reaches 86 and
     * indexing fails.
     */
    public static final AnimatedSprite acquireSprite() {
        int slot;
        for (slot = 0; slot < 86 && spriteSlots[slot] != -1; ++slot) {}
        spritePool[slot].setAlignX(slot);
        spriteSlots[slot] = (byte) slot;
        ++spriteCount;
        return spritePool[slot];
    }

    /**
     * index is the slot number recorded at acquisition. A sprite whose alignY is not -1 first has
     * its type-2 draw-order entry unlinked.
     */
    public static final void releaseSprite(int index) {
        byte slot = spriteSlots[index];
        if (spritePool[slot].getAlignY() != -1) {
            GameUtil.removeOrderEntry(index, 2, spritePool[slot].getAlignY());
        }
        spritePool[slot].reset();
        spriteSlots[index] = -1;
        --spriteCount;
    }

    /**
     * The pool is built only once. Later calls reset only spriteCount and leave the slot marks and
     * sprites as they are.
     */
    private static void initSpritePool() {
        if (spritePool == null) {
            spritePool = new AnimatedSprite[86];
            spriteSlots = new byte[86];
            for (int i = 0; i < 86; ++i) {
                spriteSlots[i] = -1;
            }
            for (int i = 0; i < spritePool.length; ++i) {
                spritePool[i] = new AnimatedSprite();
            }
        }
        spriteCount = 0;
    }

    private static void refreshSpriteSlot(int index) {
        byte slot;
        // Acts only when the stored slot lies between 0 and 85, so a free index holding -1 is
        // skipped.
        if ((slot = spriteSlots[index]) >= 0 && slot < 86) {
            spritePool[slot].drawAtPosition(false);
        }
    }

    private static void refreshSprites() {
        for (int i = 0; i < 86; ++i) {
            AnimatedSprite sprite;
            // Sprites without a sequence are skipped, so pooled sprites that have only been reset
            // are not updated.
            if ((sprite = spritePool[i]) != null && sprite.sequence != null) {
                sprite.update();
            }
        }
    }

    private static void initOrderTable() {
        if (orderTable == null) {
            orderTable = new int[80];
        }
        // Only the entry word of each node is set to -1 to mark it free; link words are
        // overwritten when a node is inserted.
        for (int i = 0; i < 40; ++i) {
            orderTable[i << 1] = -1;
        }
        orderCount = 0;
        orderHead = -1;
        orderTail = -1;
    }

    // Packs type (4 bits), priority (8 bits) and id (20 bits) into one entry word.
    private static int packOrderEntry(int type, int priority, int id) {
        // For example, type 2, priority 5 and id 7 give 2 + 80 + 28672 = 28754.
        return (type & 0xF) << 0 | (priority & 0xFF) << 4 | (id & 0xFFFFF) << 12;
    }

    private static int getOrderPriority(int slot) {
        return orderTable[slot << 1] >> 4 & 0xFF;
    }

    private static int getOrderFlags(int slot) {
        return orderTable[slot << 1] >> 0 & 0xF;
    }

    private static int getOrderId(int slot) {
        return orderTable[slot << 1] >> 12 & 0xFFFFF;
    }

    private static int getOrderPrev(int slot) {
        return orderTable[(slot << 1) + 1] >> 0 & 0xFFFF;
    }

    private static void setOrderPrev(int slot, int prev) {
        // Reads next first so that writing prev does not lose it, because both share one int;
        // setOrderNext does the same for prev.
        int next = GameUtil.getOrderNext(slot);
        orderTable[(slot << 1) + 1] = (prev & 0xFFFF) << 0 | (next & 0xFFFF) << 16;
    }

    private static int getOrderNext(int slot) {
        return orderTable[(slot << 1) + 1] >> 16 & 0xFFFF;
    }

    private static void setOrderNext(int slot, int next) {
        int prev = GameUtil.getOrderPrev(slot);
        orderTable[(slot << 1) + 1] = (prev & 0xFFFF) << 0 | (next & 0xFFFF) << 16;
    }

    // Inserts an entry into the circular list, kept sorted by priority.
    public static final int insertOrderEntry(int type, int priority, int id) {
        // Takes the first free node. The list is ordered by ascending priority from orderHead, and
        // a new entry goes before the first node whose priority is equal or higher. Inserting
        // priority 5 into 3, 5 gives 3, 5(new), 5. If all 40 nodes are taken, the scan reaches 40
        // and indexing fails.
        int packed = GameUtil.packOrderEntry(type, priority, id);
        int slot;
        for (slot = 0; slot < 40 && orderTable[slot << 1] != -1; ++slot) {}
        int node = orderHead;
        orderTable[slot << 1] = packed;
        do {
            // An empty list gets a single node linked to itself as both head and tail.
            if (node == -1) {
                orderTail = slot;
                orderHead = slot;
                GameUtil.setOrderPrev(slot, slot);
                GameUtil.setOrderNext(slot, slot);
                break;
            }
            if (GameUtil.getOrderPriority(node) >= priority) {
                if (node == orderHead) {
                    GameUtil.setOrderPrev(node, slot);
                    GameUtil.setOrderNext(slot, node);
                    orderHead = slot;
                    GameUtil.setOrderNext(orderTail, orderHead);
                } else {
                    GameUtil.setOrderPrev(slot, GameUtil.getOrderPrev(node));
                    GameUtil.setOrderNext(GameUtil.getOrderPrev(node), slot);
                    GameUtil.setOrderNext(slot, node);
                    GameUtil.setOrderPrev(node, slot);
                }
                break;
            }
            // Reaching the tail means every priority is lower, so the new node becomes the tail
            // and closes the ring back to the head.
            if (node == orderTail) {
                GameUtil.setOrderNext(node, slot);
                GameUtil.setOrderPrev(slot, node);
                GameUtil.setOrderNext(slot, orderHead);
                GameUtil.setOrderPrev(orderHead, slot);
                orderTail = slot;
                break;
            }
        } while ((node = GameUtil.getOrderNext(node)) != orderHead);
        ++orderCount;
        return slot;
    }

    public static final void removeOrderEntry(int id, int type, int slot) {
        // Unlinks only if the slot still holds this type and id, so a slot number that now holds a
        // different entry is left alone.
        if ((orderTable[slot << 1] >> 0 & 0xF) == type && (orderTable[slot << 1] >> 12 & 0xFFFFF) == id) {
            GameUtil.unlinkOrderEntry(slot);
        }
    }

    private static void unlinkOrderEntry(int slot) {
        // Three cases: head (the only node, or several), tail, and middle. Each marks the node
        // free and decrements orderCount.
        if (slot == orderHead) {
            if (orderHead == orderTail) {
                orderTable[slot << 1] = -1;
                --orderCount;
                orderHead = -1;
                orderTail = -1;
                return;
            }
            GameUtil.setOrderPrev(GameUtil.getOrderNext(slot), orderTail);
            GameUtil.setOrderNext(orderTail, GameUtil.getOrderNext(slot));
            orderHead = GameUtil.getOrderNext(slot);
            orderTable[slot << 1] = -1;
            --orderCount;
            return;
        }
        if (slot == orderTail) {
            GameUtil.setOrderNext(GameUtil.getOrderPrev(slot), GameUtil.getOrderNext(slot));
            GameUtil.setOrderPrev(GameUtil.getOrderNext(slot), GameUtil.getOrderPrev(slot));
            orderTail = GameUtil.getOrderPrev(slot);
            orderTable[slot << 1] = -1;
            --orderCount;
            return;
        }
        GameUtil.setOrderNext(GameUtil.getOrderPrev(slot), GameUtil.getOrderNext(slot));
        GameUtil.setOrderPrev(GameUtil.getOrderNext(slot), GameUtil.getOrderPrev(slot));
        orderTable[slot << 1] = -1;
        --orderCount;
    }

    public static final void clearOrderTable() {
        for (int i = 0; i < 40; ++i) {
            orderTable[i << 1] = -1;
        }
        orderCount = 0;
        orderHead = -1;
        orderTail = -1;
    }

    public static final void pruneOrderTable() {
        for (int i = 0; i < 40; ++i) {
            // A free node reads as -1 and so yields type 15, which means only live type-1 entries
            // have their entityStates looked up.
            if (GameUtil.getOrderFlags(i) == 1 && entityStates[GameUtil.getOrderId(i)] == -1) {
                GameUtil.unlinkOrderEntry(i);
            }
        }
    }

    /**
     * auxValue must be set before insertOrderEntry because it becomes the draw priority. The
     * returned node slot is kept in alignY so releaseSprite can find it.
     */
    static final AnimatedSprite createSprite(int animId, int x, int y, int auxValue, boolean flagged) {
        AnimatedSprite sprite = GameUtil.acquireSprite();
        if (flagged) {
            sprite.drawFlags |= 1;
        }
        sprite.sequence = GameUtil.getFrameSet(0);
        sprite.setLayer(currentLayer);
        sprite.setAnimId(animId);
        sprite.addStateBits(4115);
        sprite.setPosition(x, y);
        sprite.setAuxValue(auxValue);
        sprite.setAlignY(GameUtil.insertOrderEntry(2, sprite.auxValue, sprite.alignX));
        return sprite;
    }

    /**
     * Composites frames onto one 12 by 12 block read from backBuffer at double resolution, then
     * draws the result through overlay. Blocks wholly off the top or left edge, or past the right
     * or bottom edge, are skipped.
     */
    static final void drawPixelBlock(Graphics graphics, FrameSet frameSet, int x, int y, int frameFrom, int frameTo) {
        overlay.setGraphics(graphics);
        if (x > -12 && y > -12 && x + 12 <= backBuffer.getWidth() >> 1 && y + 12 <= backBuffer.getHeight() >> 1) {
            if (frameFrom == frameTo) {
                return;
            }
            int width = 12;
            int height = 12;
            int sourceX = 0;
            int sourceY = 0;
            // Clips against the left or top edge. For x = −5 the width becomes 7, the source
            // starts 5 in, and 14 pixels per row are read.
            if (x < 0) {
                width = 12 + x;
                sourceX = -x;
                x = 0;
            }
            if (y < 0) {
                height = 12 + y;
                sourceY = -y;
                y = 0;
            }
            // Back-buffer coordinates are doubled, so a full block reads 24 by 24 pixels, exactly
            // filling pixelBuffer.
            backBuffer.getRGB(pixelBuffer, 0, width << 1, x << 1, y << 1, width << 1, height << 1);
            // The frames are drawn at the origin of the 24 by 24 scratch image, and its pixels are
            // read back with the same row length as the back-buffer read.
            GameUtil.drawFrameRaw(scratchGraphics, frameSet, 0, 0, frameFrom, frameTo);
            scratchImage.getRGB(framePixels, 0, width << 1, sourceX << 1, sourceY << 1, width << 1, height << 1);
            GameUtil.blendPixels(pixelBuffer, framePixels);
            overlay.drawRgb(pixelBuffer, 0, width, x, y, width, height, false);
        }
    }
}
