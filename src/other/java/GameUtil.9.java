/*
 * Shared static state and helpers for a game canvas. Resource blobs are read from a series of
 * numbered files through a single `InputStream` whose position is tracked in `readPos`. A tile map
 * is stored as byte or short layers. An 856-byte save block is kept in a record store and read and
 * written through fixed offsets. Also here: integer math helpers, per-frame key bit masks fed by
 * the `keyPressed` and `keyReleased` callbacks, and a small id-to-slot resource cache. The save
 * accessors all index into `saveData`, so `loadSaveRecord` or `resetSaveData` must fill it before
 * any of them run.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameUtil
extends Canvas implements Runnable {
    private static FrameSet currentFrameSet;
    static byte cursorMode;
    static boolean soundEnabled;
    static boolean musicEnabled;
    /**
     * Per-run counters; `updateHighScores` reads entries 2, 4 and 5 as the results to compare
     * against the stored best values.
     */
    static int[] offsets = new int[14];
    static int currentScreen;
    static int selectedIndex2;
    public static int currentLevel2;
    public static int mode;
    private static Image backBuffer;
    /**
     * Tile layers are chosen by `lastIndex()`. When `colBounds[layer][6]` is 255, the layer's
     * tiles are unsigned bytes in `indexedTiles`; otherwise they are unsigned shorts in
     * `colorTiles`. That same entry is also the sentinel tile value the map queries treat
     * specially.
     */
    private static byte[][] indexedTiles;
    private static short[][] colorTiles;
    private static short[][] colBounds;
    /**
     * Row length in tiles; every map index is computed as `x + y * mapWidth2`.
     */
    private static int mapWidth2;
    /**
     * Used as the map's row count by `getTile` and `setTile`.
     */
    public static int lastKey;
    private static FrameSet[] fontSet;
    static boolean clipBottom = false;
    private static int currentSoundIndex;
    private static int savedLevel;
    private static int frameCounter;
    static int osc_phase = 0;
    static int delay_len = 128;
    static int delay_feedback = 128;
    static int cd_offset = 0;
    static int cd_delay = 0;
    static boolean cd_enable = false;
    static int[] palette = new int[576];
    private static int[][] lookupTable = (int[][])null;
    private static int[][] secondaryTable = (int[][])null;
    private static int[] animFrames;
    private static int lastPage;
    private static int fadeTimer = -1;
    private static int scoreBase;
    private static int fadeTo;
    private static int fadeDuration;
    private static final int[] jitterOffsets = new int[]{0, -2, 2, -3, 3, -3, 3};
    public static int alphaValue;
    public static int alphaMax;
    private static int[] layoutValues = new int[]{88, 93, 88, 93};
    private static int[] adpcmSteps;
    public static byte cellData = 0;
    private static short[] cellTypesA;
    private static short[] cellTypesB;
    private static short[] altKeys;
    static int screenWidth = 352;
    static int screenHeight = 279;
    static byte keyState = (byte)0;
    static short[] panTable;
    static boolean keyHeld;
    static boolean animating;
    static boolean gameOver;
    static int frameLimit;
    static int clipLeft;
    static int clipTop;
    private static int[] channelVolumes = new int[8];
    private static int[] channelPans = new int[8];
    private static AnimatedSprite playerSprite;
    private static short[] cellCodes;
    private static short[] cellCaretX = new short[20];
    private static AnimatedSprite infoPanel;
    private static boolean dragging;
    private static int currentTrack2;
    private static int dragDelta;
    private static boolean cursorMoved = false;
    static byte[] keyToggle = new byte[34];
    private static short[] extraCodes;
    private static int heldKey = -1;
    private static String levelName;
    private static InputStream resourceStream;
    /**
     * Byte position within the currently open resource file. Every read path advances it, and
     * `seekStream` relies on it to decide between skipping forward and reopening.
     */
    private static int readPos;
    private static short currentLevelId2;
    /**
     * Offset table of the open file, indexed relative to the file's first resource: resource k
     * spans from `goldCosts[k]` to `goldCosts[k+1]`.
     */
    private static int[] goldCosts;
    /**
     * Number of resource files; `lockedCells[i]` is the first resource index held by file i and
     * must be ascending for `seekResource`'s search.
     */
    private static short pendingValue;
    private static short[] lockedCells;
    /**
     * Number of the resource file currently open; file 0 has no suffix, the others are `levelName`
     * plus "." plus the number.
     */
    private static int creditLimit;
    private static byte[] decodeBuffer = new byte[256];
    /**
     * Save layout: bytes 1 to 4 are settings, 6 to 9 are unlock bits, and four 211-byte slot
     * blocks start at offset 10. Byte 854 is the version and byte 855 holds one bit per slot. The
     * slot blocks end exactly at 853.
     */
    static byte[] saveData;
    /**
     * `bankA` is the random seed. `bankB` holds keys newly pressed this frame, `bankC` and `bankD`
     * keys still held, and `bankF` keys released this frame. `bankG` counts frames since the last
     * new press.
     */
    private static int bankA;
    private static int bankB;
    private static int bankC;
    private static int bankD;
    private static int bankE;
    private static int bankF;
    private static int bankG;
    /**
     * Each row is a sequence of key masks from `keyToFlag`; for example row 2 means presses of
     * '0', '0', '0', then '2'.
     */
    private static int[][] comboSequences = new int[][]{{512, 128, 2, 8}, {16, 16, 64, 64}, {1, 1, 1, 4}, {2, 2, 2, 8}, {8, 8, 8, 2}};
    /**
     * Bit i is set once row i of `comboSequences` has been entered completely.
     */
    static int bonusAmount;
    private static int bonusTimer2 = 0;
    private static int bonusTarget = -1;
    /**
     * Parallel to `mimeTypes`: the position of a matching leading byte selects the MIME type.
     */
    static byte[] magicBytes = new byte[]{77, 82, 35, 73};
    static String[] mimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};
    static boolean addPageFlags;
    static int cacheLimit;
    static int cacheSize;
    private static byte[][] cacheData;
    private static int[] cacheIds;
    private static Hashtable cacheIndex;
    private static int[] cacheStates;
    private static int[] cacheRefs;
    private static int[] cacheTypes;
    private static int[] cacheSizes;
    private static int[] cacheLocks;
    public static int currentTrack = -1;
    static final short[] charCodesA = new short[]{8227, 8228, 8229, 8230, 8231, 8232, 8233, 8234};
    static final short[] charCodesB = new short[]{4, 5, 6, 7, 8, 9, 10, 11};
    static short[] guiIds = new short[]{4098, 4097, 4099, 4106, 4125, 4100, 4101, 4102, 4103};
    static short[] frameIds = new short[]{8193, 8194, 4100, 4101, 4096, 4103};
    static final byte[] flagTable = new byte[]{0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1};
    static final byte[] groupSizes = new byte[]{3, 3, 3, 4, 5, 6, 5, 5, 6, 6, 6, 4, 6, 6, 3};

    // Resources are split across numbered files; finds the file holding the index and seeks to it.
    static final int seekResource(int index) throws Exception {
        // Walks down from the last file to the highest one whose first index is at most `index`.
        // For example, with `lockedCells` {0, 40, 90} and index 55 the loop stops at 1. An index
        // below `lockedCells[0]` leaves `i2` at -1.
        int i2 = pendingValue - 1;
        while (i2 >= 0 && lockedCells[i2] > index) {
            --i2;
        }
        // Switching files closes the old stream, opens the new file and rereads its offset table
        // through `readTimings`. File 0 is first positioned at 4 + 2*`pendingValue` before that
        // table is read.
        if (creditLimit != i2) {
            GameUtil.creditLimit = i2;
            GameUtil.closeScript();
            if (GameUtil.creditLimit == 0) {
                resourceStream = levelName.getClass().getResourceAsStream(levelName);
                GameUtil.seekStream(4 + (pendingValue << 1));
            } else {
                resourceStream = levelName.getClass().getResourceAsStream(new StringBuffer().append(levelName).append(".").append(GameUtil.creditLimit).toString());
            }
            GameUtil.readTimings();
        } else if (resourceStream == null) {
            if (GameUtil.creditLimit == 0) {
                resourceStream = levelName.getClass().getResourceAsStream(levelName);
            } else {
                resourceStream = levelName.getClass().getResourceAsStream(new StringBuffer().append(levelName).append(".").append(GameUtil.creditLimit).toString());
            }
        }
        // The table position is the index relative to the file's first resource. The length is one
        // less than the gap between offsets because the byte at the start offset is consumed by
        // `readByte` below. For example, offsets 100 and 120 give a 19-byte payload starting at
        // 101.
        int offsetIdx = index - lockedCells[GameUtil.creditLimit];
        int offset = goldCosts[offsetIdx];
        int len = goldCosts[offsetIdx + 1] - goldCosts[offsetIdx] - 1;
        GameUtil.seekStream(offset);
        GameUtil.readByte();
        return len;
    }

    /**
     * Returns a new array holding the payload located by `seekResource`, leaving the stream just
     * past it.
     */
    static final byte[] readResource(int index) throws Exception {
        int size = 0;
        if ((size = seekResource(index)) < 0) {
            return null;
        }
        byte[] b2 = new byte[size];
        GameUtil.readFully(b2, 0, b2.length);
        return b2;
    }

    /**
     * Positions the stream at an absolute offset in the current file. A forward seek skips only
     * the difference from `readPos`; for example, `readPos` 30 and offset 50 skips 20 bytes.
     */
    static final void seekStream(int offset) throws Exception {
        if (readPos == offset) {
            return;
        }
        if (readPos > offset) {
            // Seeking backwards: reopen the stream and skip from the start.
            GameUtil.closeScript();
            if (GameUtil.creditLimit == 0) {
                resourceStream = levelName.getClass().getResourceAsStream(levelName);
            } else {
                resourceStream = levelName.getClass().getResourceAsStream(new StringBuffer().append(levelName).append(".").append(GameUtil.creditLimit).toString());
            }
        } else {
            offset -= readPos;
        }
        GameUtil.skipBytes(offset);
    }

    /**
     * Skips by reading into `decodeBuffer` so that `readFully` keeps `readPos` in step. Reads are
     * at most 256 bytes each; for example, 600 bytes are read as 256, 256 and 88.
     */
    static final void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (decodeBuffer == null) {
            decodeBuffer = new byte[256];
        }
        while (count > 256) {
            GameUtil.readFully(decodeBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            GameUtil.readFully(decodeBuffer, 0, count);
        }
    }

    /**
     * At end of stream this returns -1 and leaves `readPos` unchanged.
     */
    static final int readByte() throws Exception {
        int read;
        if ((read = resourceStream.read()) >= 0) {
            ++readPos;
        }
        return read;
    }

    /**
     * Little-endian, unlike the save data: bytes 0x34 then 0x12 give 0x1234. `readInt` follows the
     * same order over four bytes.
     */
    static final int readShort() throws Exception {
        return GameUtil.readByte() & 0xFF | (GameUtil.readByte() & 0xFF) << 8;
    }

    static final int readInt() throws Exception {
        return GameUtil.readByte() & 0xFF | (GameUtil.readByte() & 0xFF) << 8 | ((GameUtil.readByte() & 0xFF) << 16 | (GameUtil.readByte() & 0xFF) << 24);
    }

    /**
     * Loops because `InputStream.read` may deliver fewer bytes than asked, then adds the whole
     * requested length to `readPos` once.
     */
    static final int readFully(byte[] buffer, int offset, int length) throws Exception {
        int pos = offset;
        int remaining = length;
        while (remaining > 0) {
            int read = resourceStream.read(buffer, pos, remaining);
            remaining -= read;
            pos += read;
        }
        readPos += length;
        return length;
    }

    /**
     * Columns off either side and negative rows give -1. Rows at or past the bottom give -1 for
     * the first 37 rows below and 0 beyond that. For example, with 20 rows, row 56 gives -1 and
     * row 57 gives 0.
     */
    public static final int getTile(int tileX, int tileY) {
        if (tileX < 0 || tileX >= mapWidth2) {
            return -1;
        }
        if (tileY < 0) {
            return -1;
        }
        if (tileY >= lastKey) {
            if (tileY - lastKey > 36) {
                return 0;
            }
            return -1;
        }
        int index = tileX + tileY * mapWidth2;
        // The layer's storage mode picks the array, and the masks return both kinds of tile as
        // non-negative values.
        return colBounds[GameUtil.lastIndex()][6] == 255 ? indexedTiles[GameUtil.lastIndex()][index] & 0xFF : colorTiles[GameUtil.lastIndex()][index] & 0xFFFF;
    }

    /**
     * Returns -1 for off-map positions and for the sentinel tile. Odd values other than 255 are
     * resolved through `RectUtil` attribute 0. Even values carry their result in the upper bits,
     * so tile 10 yields 5.
     */
    public static final int getTileValue(int tileX, int tileY) {
        int tileType = GameUtil.getTile(tileX, tileY);
        int offset = 0;
        if (tileType == (colBounds[GameUtil.lastIndex()][6] & 0xFFFF) || tileType == -1) {
            return -1;
        }
        if ((tileType & 1) != 0 && tileType != 255) {
            return RectUtil.getTileAttribute(tileType, 0);
        }
        return  (tileType >> 1 & 0xFFFF) ;
    }

    /**
     * Walks 30 consecutive tiles of row `scrollDir`, starting at the column under the view's left
     * edge with 12-pixel tiles (view left 250 starts at column 20). Each odd-valued tile other
     * than 255 is tinted.
     */
    public static final void applyTileTint(int scrollDir, int color) {
        int left = GameUtil.getViewLeft() / 12;
        int start2 = left + scrollDir * mapWidth2;
        int end2 = start2 + 30;
        int offset = start2;
        while (offset < end2) {
            int tileType = colBounds[GameUtil.lastIndex()][6] == 255 ? indexedTiles[GameUtil.lastIndex()][offset] & 0xFF : colorTiles[GameUtil.lastIndex()][offset] & 0xFFFF;
            if ((tileType & 1) != 0 && tileType != 255) {
                RectUtil.applyTint(colBounds[GameUtil.lastIndex()][6] == 255 ? indexedTiles[GameUtil.lastIndex()][offset] & 0xFF : colorTiles[GameUtil.lastIndex()][offset] & 0xFFFF, color);
            }
            ++offset;
        }
    }

    /**
     * Start and end may come in either order; the span covers columns start to end-1 of the given
     * row. Odd tiles pass only if bit (attribute 2) is in a fixed mask. Even tiles pass if bit
     * (value >> 1) is in `allowedTypeMask`, so tile 6 needs bit 8. With `requireFull` true,
     * sentinel tiles and even-tile mismatches are ignored, but odd-tile failures still return
     * false.
     */
    public static final boolean isAreaClear(int start, int end, int row, int allowedTypeMask, boolean requireFull) {
        if (end < start) {
            return GameUtil.isAreaClear(end, start, row, allowedTypeMask, requireFull);
        }
        int offset = start;
        int start2 = offset + row * mapWidth2;
        int end2 = start2 + (end - start);
        offset = start2;
        while (offset < end2) {
            int tileType = colBounds[GameUtil.lastIndex()][6] == 255 ? indexedTiles[GameUtil.lastIndex()][offset] & 0xFF : colorTiles[GameUtil.lastIndex()][offset] & 0xFFFF;
            if (tileType == (colBounds[GameUtil.lastIndex()][6] & 0xFFFF) && !requireFull) {
                return false;
            }
            if ((tileType & 1) != 0 && tileType != 255) {
                tileType = RectUtil.getTileAttribute(tileType, 2);
                if ((1 << tileType & 3864) == 0) {
                    return false;
                }
            } else {
                tileType >>= 1;
                tileType &= 65535;
                int flagValue = 1 << tileType;
                if ((flagValue & allowedTypeMask) == 0 && !requireFull) {
                    return false;
                }
            }
        ++offset;
        }
        return true;
    }

    /**
     * Coordinates off the map are ignored. The value is narrowed to a byte or short to match the
     * layer's storage.
     */
    public static final void setTile(int tileX, int tileY, int tileType) {
        if (tileX < 0 || tileY < 0 || tileX >= mapWidth2 || tileY >= lastKey) {
            return;
        }
        int index = tileX + tileY * mapWidth2;
        if (colBounds[GameUtil.lastIndex()][6] == 255) {
            indexedTiles[GameUtil.lastIndex()][index] = (byte)tileType;
        } else {
            colorTiles[GameUtil.lastIndex()][index] = (short)tileType;
        }
    }

    /**
     * Only a store whose first record is exactly 856 bytes, the length of `saveData`, counts as a
     * save.
     */
    private static boolean hasValidSave(RecordStore store) throws Exception {
        if (store.getNumRecords() > 0 && store.getRecordSize(1) == 856) {
            return true;
        }
        return false;
    }

    /**
     * Adds record 1 the first time and overwrites it afterwards. Any record-store exception is
     * caught and ignored.
     */
    public static final void writeSaveRecord() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("PopCla", true);
            if (!GameUtil.hasValidSave(store)) {
                store.addRecord(saveData, 0, 856);
            } else {
                store.setRecord(1, saveData, 0, 856);
            }
            store.closeRecordStore();
            System.gc();
        }
        catch (Exception xc) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception ex) {}
            }
        }
    }

    /**
     * With no valid save, any existing store is deleted, defaults are built and written, and the
     * settings are then applied from those defaults.
     */
    public static final void loadSaveRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("PopCla", true);
            if (!GameUtil.hasValidSave(store)) {
                // Missing or malformed save: discard it and write fresh defaults.
                if (store.getNumRecords() > 0) {
                    store.getRecordSize(1);
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("PopCla");
                } else {
                    store.closeRecordStore();
                }
                System.gc();
                GameUtil.resetSaveData(true);
                GameUtil.writeSaveRecord();
                GameUtil.restoreSettings();
                return;
            }
            byte[] data = new byte[856];
            store.getRecord(1, data, 0);
            saveData = data;
            store.closeRecordStore();
            System.gc();
        }
        catch (Exception ex) {
            if (saveData == null) {
                GameUtil.resetSaveData(true);
            }
        }
        // Runs after a normal load and also after a caught exception, applying whatever `saveData`
        // holds at that point.
        GameUtil.restoreSettings();
    }

    /**
     * Opening with create set to true turns an absent store into an empty one. Any exception
     * leaves `rs` at 0, so the result is then true.
     */
    public static final boolean hasNoSaveData() {
        int rs = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("PopCla", true);
            rs = store.getNumRecords();
            store.closeRecordStore();
            System.gc();
        }
        catch (Exception ex) {
        }
        if (rs <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Bytes 1 to 4 mirror the settings fields and are read back by `restoreSettings`;
     * `currentScreen` is narrowed to a byte.
     */
    public static final void storeSettings() {
        GameUtil.saveData[1] = (byte)(GameUtil.addPageFlags ? 1 : 0);
        GameUtil.saveData[2] = (byte)(GameUtil.soundEnabled ? 1 : 0);
        GameUtil.saveData[3] = (byte)(GameUtil.musicEnabled ? 1 : 0);
        GameUtil.saveData[4] = (byte)GameUtil.currentScreen;
        GameUtil.writeSaveRecord();
    }

    public static final void restoreSettings() {
        GameUtil.addPageFlags = GameUtil.saveData[1] != 0;
        GameUtil.soundEnabled = GameUtil.saveData[2] != 0;
        GameUtil.musicEnabled = GameUtil.saveData[3] != 0;
        GameUtil.currentScreen = GameUtil.saveData[4];
    }

    /**
     * Builds a zeroed block with sound and music on, version 1, and every slot 1 to 4 with its
     * global bit cleared and rank -1. Level flag 0 of slot 1 is then set. When `melOnly` is false,
     * the current `addPageFlags` setting is kept in byte 1.
     */
    public static final void resetSaveData(boolean melOnly) {
        GameUtil.saveData = new byte[856];
        int i2 = 0;
        while (i2 < GameUtil.saveData.length) {
            GameUtil.saveData[i2] = 0;
            ++i2;
        }
        if (!melOnly) {
            GameUtil.saveData[1] = (byte)(GameUtil.addPageFlags ? 1 : 0);
        }
        GameUtil.saveData[2] = 1;
        GameUtil.saveData[3] = 1;
        GameUtil.saveData[854] = 1;
        int j = 1;
        while (j <= 4) {
            GameUtil.resetLevelProgress(j);
            ++j;
        }
        j = 0;
        while (j <= 0) {
            GameUtil.setLevelFlag(j, 1);
            ++j;
        }
    }

    /**
     * Clears the slot's bit in byte 855 and stores rank -1 at byte 15 of its block.
     */
    public static final void resetLevelProgress(int slot) {
        GameUtil.clearGlobalFlag(slot);
        GameUtil.setLevelRank(-1, slot);
    }

    // Each slot owns a 211-byte block starting at offset 10 of the save data.
    public static final void resetLevelSlot(int slot) {
        int start2;
        // Slot 1 starts at 10 and slot 4 at 643. Within a block, bytes 0 to 14 are level flags,
        // byte 15 is the rank, and 15 level records of 13 bytes fill 16 to 210.
        int offset = 10 + (slot - 1) * 211 + 0;
        int offset2 = start2 = 0;
        while (offset2 < 211) {
            GameUtil.saveData[offset + offset2] = 0;
            ++offset2;
        }
        GameUtil.resetLevelProgress(slot);
        offset2 = 0;
        // After the wipe, only level flag 0 of the slot is left set and flags 1 to 14 are cleared.
        while (offset2 <= 0) {
            GameUtil.setLevelFlag(offset2, slot);
            ++offset2;
        }
        offset2 = 1;
        while (offset2 < 15) {
            GameUtil.clearLevelFlag(offset2, slot);
            ++offset2;
        }
    }

    /**
     * Each level record sits at block offset 16 + level*13. It holds byte field A, then big-endian
     * ints B, C and D at 1, 5 and 9. A, C and D keep the larger value. B keeps the smaller one,
     * with 0 meaning unset, so the first result always lands.
     */
    public static final void updateHighScores() {
        int compareValue;
        if ((compareValue = offsets[2]) > GameUtil.getLevelFieldA(currentLevel2, mode)) {
            GameUtil.setLevelFieldA(currentLevel2, mode, compareValue);
        }
        if ((compareValue = GameUtil.computeTotalCost()) > GameUtil.getLevelFieldC(currentLevel2, mode)) {
            GameUtil.setLevelFieldC(currentLevel2, mode, compareValue);
        }
        if ((compareValue = GameUtil.getLevelFieldB(currentLevel2, mode)) == 0 || offsets[5] < compareValue) {
            GameUtil.setLevelFieldB(currentLevel2, mode, offsets[5]);
        }
        if ((compareValue = offsets[4]) > GameUtil.getLevelFieldD(currentLevel2, mode)) {
            GameUtil.setLevelFieldD(currentLevel2, mode, compareValue);
        }
        writeSaveRecord();
    }

    /**
     * Adds the signed field-A bytes of the first `maxIterations` levels of the slot chosen by
     * `mode`, starting from 3; for example, values 2 and 5 return 10.
     */
    public static final int getTotalValue(int maxIterations, int mode) {
        int sum = 3;
        int offsetBase = 10 + (mode - 1) * 211 + 16;
        int start2 = 0;
        int offset = offsetBase + start2;
        int i2 = 0;
        while (i2 < maxIterations) {
            sum += GameUtil.saveData[offset];
            offset += 13;
            ++i2;
        }
        return sum;
    }

    /**
     * The first argument is the level and the second selects the slot block. Field A is one signed
     * byte, so the setter keeps only the low 8 bits of its value.
     */
    public static final int getLevelFieldA(int slot, int mode) {
        int offset = 10 + (mode - 1) * 211 + 16 + slot * 13;
        int start2 = 0;
        offset += start2;
        return GameUtil.saveData[offset];
    }

    public static final void setLevelFieldA(int a2, int slot, int b2) {
        int offset = 10 + (slot - 1) * 211 + 16 + a2 * 13;
        int start2 = 0;
        offset += start2;
        GameUtil.saveData[offset] = (byte)b2;
    }

    /**
     * Sums the int field B over the first `totalCount` level records, stepping 13 bytes per level.
     */
    public static final int getLevelSum(int totalCount, int slot) {
        int offsetBase = 10 + (slot - 1) * 211 + 16;
        int start2 = 1;
        int offset = offsetBase + start2;
        int sum = 0;
        int i2 = 0;
        while (i2 < totalCount) {
            sum += GameUtil.readSaveInt(offset);
            offset += 13;
            ++i2;
        }
        return sum;
    }

    public static final int getLevelFieldB(int a2, int slot) {
        return GameUtil.readSaveInt(10 + (slot - 1) * 211 + 16 + a2 * 13 + 1);
    }

    public static final void setLevelFieldB(int a2, int slot, int b2) {
        GameUtil.writeSaveInt(10 + (slot - 1) * 211 + 16 + a2 * 13 + 1, b2);
    }

    /**
     * Sums the int field C over all 15 level records of the slot.
     */
    public static final int sumLevelField(int slot) {
        int offsetBase = 10 + (slot - 1) * 211 + 16;
        int start2 = 5;
        int offset = offsetBase + start2;
        int sum = 0;
        int i2 = 0;
        while (i2 < 15) {
            sum += GameUtil.readSaveInt(offset);
            offset += 13;
            ++i2;
        }
        return sum;
    }

    public static final int getLevelFieldC(int a2, int slot) {
        return GameUtil.readSaveInt(10 + (slot - 1) * 211 + 16 + a2 * 13 + 5);
    }

    public static final void setLevelFieldC(int a2, int slot, int b2) {
        GameUtil.writeSaveInt(10 + (slot - 1) * 211 + 16 + a2 * 13 + 5, b2);
    }

    public static final int getLevelFieldD(int a2, int slot) {
        return GameUtil.readSaveInt(10 + (slot - 1) * 211 + 16 + a2 * 13 + 9);
    }

    public static final void setLevelFieldD(int a2, int slot, int b2) {
        GameUtil.writeSaveInt(10 + (slot - 1) * 211 + 16 + a2 * 13 + 9, b2);
    }

    /**
     * Only the low bit of the flag byte is tested, while the setters store whole bytes of 0 or 1.
     */
    public static final boolean isLevelFlagSet(int slot, int mode) {
        int offset = 10 + (mode - 1) * 211 + 0;
        int n = slot;
        boolean flag = (GameUtil.saveData[offset + n] & 0x1) != 0;
        return flag;
    }

    public static final void clearLevelFlag(int slot, int mode) {
        int offset = 10 + (mode - 1) * 211 + 0;
        int n = slot;
        GameUtil.saveData[offset + n] = 0;
    }

    public static final void setLevelFlag(int slot, int mode) {
        int offset = 10 + (mode - 1) * 211 + 0;
        int n = slot;
        GameUtil.saveData[offset + n] = 1;
    }

    /**
     * 100 when the slot's global bit is set. Otherwise it is the highest set flag times 100 / 14
     * in integer division, so flag 7 gives 50 and flag 13 gives 92.
     */
    public static final int getLevelPercent(int slot) {
        if (GameUtil.isGlobalFlagSet(slot)) {
            return 100;
        }
        int sum = 0;
        return 100 * GameUtil.getHighestLevelFlag(slot) / 14;
    }

    /**
     * Scans flags 13 down to 0 and returns the first set one, or -1 if none is set.
     */
    public static final int getHighestLevelFlag(int slot) {
        int i2 = 13;
        while (i2 >= 0) {
            if (GameUtil.isLevelFlagSet(i2, slot)) {
                return i2;
            }
            --i2;
        }
        return -1;
    }

    /**
     * Byte 855 holds one bit per slot; slots 1 to 4 use bits 1 to 4.
     */
    public static final void setGlobalFlag(int slot) {
        GameUtil.saveData[855] |= 1 << slot;
    }

    public static final void clearGlobalFlag(int slot) {
        GameUtil.saveData[855] &= ~(1 << slot);
    }

    public static final boolean isGlobalFlagSet(int slot) {
        boolean flag = (GameUtil.saveData[855] & 1 << slot) != 0;
        return flag;
    }

    public static final void setSaveVersion(int version) {
        GameUtil.saveData[854] = (byte)version;
    }

    public static final int getSaveVersion() {
        return GameUtil.saveData[854];
    }

    public static final int getLevelRank(int slot) {
        int offset = 10 + (slot - 1) * 211;
        int start2 = 15;
        return GameUtil.saveData[offset + start2];
    }

    /**
     * Values of 15 or more are capped at 14, so 20 is stored as 14; negative values are stored
     * unchanged.
     */
    public static final void setLevelRank(int rank, int slot) {
        if (rank >= 15) {
            rank = 15 - 1;
        }
        int offset = 10 + (slot - 1) * 211;
        int start2 = 15;
        GameUtil.saveData[offset + start2] = (byte)rank;
    }

    /**
     * Unlock bits are a big-endian int at bytes 6 to 9.
     */
    public static final int getUnlockFlags() {
        return GameUtil.readSaveInt(6);
    }

    /**
     * Only the first unlock of a bit calls `startPage` and saves; repeating it does nothing.
     */
    public static final void unlockFlag(int flag) {
        int flags;
        if (((flags = GameUtil.getUnlockFlags()) & 1 << flag) == 0) {
            GameUtil.startPage(flag, 96, 3);
            GameUtil.writeSaveInt(6, flags | 1 << flag);
            GameUtil.writeSaveRecord();
        }
    }

    // Big-endian 32-bit value stored in the save data.
    public static final int readSaveInt(int offset) {
        return (GameUtil.saveData[offset] & 0xFF) << 24 | (GameUtil.saveData[offset + 1] & 0xFF) << 16 | (GameUtil.saveData[offset + 2] & 0xFF) << 8 | GameUtil.saveData[offset + 3] & 0xFF;
    }

    /**
     * Inverse of `readSaveInt`, most significant byte first, so 300 is stored as 0, 0, 1, 44.
     */
    public static final void writeSaveInt(int offset, int value) {
        GameUtil.saveData[offset] = (byte)((value & 0xFF000000) >> 24);
        GameUtil.saveData[offset + 1] = (byte)((value & 0xFF0000) >> 16);
        GameUtil.saveData[offset + 2] = (byte)((value & 0xFF00) >> 8);
        GameUtil.saveData[offset + 3] = (byte)(value & 0xFF);
    }

    // Integer square root, computed bit by bit.
    static final int isqrt(int a2) {
        // `i2` starts at 4^14 and drops two bits per pass, settling one result bit each time; for
        // example, 10 returns 3.
        int result = 0;
        int i2 = 268435456;
        while (i2 != 0) {
            int b2 = result + i2;
            result >>= 1;
            if (b2 <= a2) {
                a2 -= b2;
                result += i2;
            }
            i2 >>= 2;
        }
        return result;
    }

    /**
     * Folds any angle into 0 to 90 by symmetry, then reads the table `cumulativeWeights` at whole
     * degrees. For example, 210 returns -(value at 30) and 450 returns the value at 90.
     */
    static final int sinDegrees(int angle) {
        if (angle >= 360) {
            return GameUtil.sinDegrees(angle - 360);
        }
        if (angle < 0) {
            return GameUtil.sinDegrees(angle + 360);
        }
        if (angle > 180) {
            return -GameUtil.sinDegrees(angle - 180);
        }
        if (angle > 90) {
            return GameUtil.sinDegrees(180 - angle);
        }
        return cumulativeWeights[angle];
    }

    static final int cosDegrees(int degrees) {
        return GameUtil.sinDegrees(degrees + 90);
    }

    /**
     * Advances `bankA` by a linear congruential step, then takes the remainder by `limit` and
     * flips its sign if negative, giving 0 to |limit|-1. A limit of 0 returns 0 without advancing
     * the seed.
     */
    public static final int nextRandom(int limit) {
        if (limit != 0) {
            GameUtil.bankA = (GameUtil.bankA * 59051 + 177149) % 14348907;
            limit = GameUtil.bankA % limit;
            if (limit < 0) {
                limit = -limit;
            }
        }
        return limit;
    }

    /**
     * The sign is dropped first, so negative platform codes map too. '0' to '9' give bits 0 to 9,
     * '#' and '*' give bits 10 and 11, and codes 1 to 7 give bits 12 to 18 out of order. Anything
     * else gives 0 and is ignored.
     */
    private static final int keyToFlag(int code) {
        if (code < 0) {
            code = -code;
        }
        switch (code) {
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 35: {
                return 1024;
            }
            case 42: {
                return 2048;
            }
            case 1: {
                return 16384;
            }
            case 2: {
                return 32768;
            }
            case 3: {
                return 4096;
            }
            case 4: {
                return 8192;
            }
            case 5: {
                return 65536;
            }
            case 6: {
                return 262144;
            }
            case 7: {
                return 131072;
            }
        }
        return 0;
    }

    /**
     * Acts only on frames with a new press. With no combo in progress, the first row whose opening
     * mask is pressed starts with `bonusTimer2` at 1. After that, each new press must include the
     * next mask or the attempt resets without restarting on that press. Reaching the row's end
     * completes it.
     */
    private static final void updateCombo() {
        if (GameUtil.anyKeyDown()) {
            if (bonusTarget == -1) {
                int i2 = 0;
                while (i2 < comboSequences.length) {
                    if (GameUtil.isKeyDown(comboSequences[i2][0])) {
                        bonusTarget = i2;
                        ++bonusTimer2;
                        return;
                    }
                    ++i2;
                }
            } else {
                if (!GameUtil.isKeyDown(comboSequences[bonusTarget][bonusTimer2])) {
                    bonusTimer2 = 0;
                    bonusTarget = -1;
                    return;
                }
                ++bonusTimer2;
                if (comboSequences[bonusTarget].length == bonusTimer2) {
                    GameUtil.completeCombo();
                }
            }
        }
    }

    /**
     * Records the finished row as bit `bonusTarget` of `bonusAmount` and rearms detection.
     */
    private static final void completeCombo() {
        bonusAmount |= 1 << bonusTarget;
        bonusTimer2 = 0;
        bonusTarget = -1;
    }

    /**
     * Must run once per frame after input is read. It restarts `bankG` on a new press and resyncs
     * `bankD` from `bankC`. It clears `bankB` and `bankF`, so `isKeyDown` and `isKeyReleased`
     * report each event for one frame only.
     */
    public static final void updateInputState() {
        if (bankB != 0) {
            bankG = 0;
        }
        ++bankG;
        if (bankD != bankC) {
            bankE = -1;
        }
        if (bankD != 0) {
            ++bankE;
        }
        bankD = bankC;
        bankF = 0;
        bankB = 0;
    }

    /**
     * New presses collect in `bankB` and both held masks until the next `updateInputState`.
     */
    protected final void keyPressed(int keyCode) {
        bankB |= GameUtil.keyToFlag(keyCode);
        bankD |= bankB;
        bankC |= bankB;
    }

    /**
     * A release removes the key from every mask, including a press made in the same frame, and is
     * reported through `bankF`.
     */
    protected final void keyReleased(int keyCode) {
        bankF |= GameUtil.keyToFlag(keyCode);
        bankC &= ~bankF;
        bankD &= ~bankF;
        bankB &= ~bankF;
    }

    public static final boolean isKeyHeld(int keyMask) {
        boolean flag = (bankD & keyMask) != 0;
        return flag;
    }

    public static final boolean isKeyDown(int keyMask) {
        boolean flag = (bankB & keyMask) != 0;
        return flag;
    }

    public static final boolean isKeyReleased(int keyMask) {
        boolean flag = (bankF & keyMask) != 0;
        return flag;
    }

    public static final boolean anyKeyDown() {
        boolean flag = bankB != 0;
        return flag;
    }

    public static final void clearInput() {
        bankF = 0;
        bankB = 0;
        bankD = 0;
        bankC = 0;
    }

    /**
     * Scans `magicBytes` for the given byte; no match returns an empty string.
     */
    static final String getSoundMime(byte magic) throws Exception {
        int i2 = 0;
        while (i2 < magicBytes.length && magicBytes[i2] != magic) {
            ++i2;
        }
        if (i2 < magicBytes.length) {
            return mimeTypes[i2];
        }
        return "";
    }

    /**
     * Sets up `size` cache slots and the id-to-slot table, and also sets `cacheLimit` to 100 and
     * turns `addPageFlags` on.
     */
    static final void initCache(int size) throws Exception {
        GameUtil.cacheStates = new int[1];
        GameUtil.cacheRefs = new int[1];
        GameUtil.cacheTypes = new int[1];
        GameUtil.cacheSizes = new int[1];
        GameUtil.cacheLocks = new int[1];
        GameUtil.cacheSize = size;
        GameUtil.cacheIndex = new Hashtable(cacheSize);
        GameUtil.cacheData = new byte[cacheSize][];
        GameUtil.cacheIds = new int[cacheSize];
        GameUtil.cacheLimit = 100;
        GameUtil.addPageFlags = true;
    }

    /**
     * Loads each id at most once: ids already present or negative return early. Otherwise the
     * first empty slot of `cacheData` receives the bytes, `cacheIndex` maps id to slot, and
     * `cacheIds` records the reverse.
     */
    static final void cacheResource(int index) throws Exception {
        if (cacheIndex.get(new Integer(index)) != null) {
            return;
        }
        int i2 = 0;
        if (index < 0) {
            return;
        }
        while (cacheData[i2] != null) {
            ++i2;
        }
        cacheData[i2] = GameUtil.readResource(index);
        cacheIds[i2] = index;
        cacheIndex.put(new Integer(index), new Integer(i2));
    }

    private static int getCacheIndex(int id) throws Exception {
        Integer key = new Integer(id);
        Integer index;
        return index = (Integer)GameUtil.cacheIndex.get(key);
    }

    /**
     * Sets state 5 only for entries of type 3, and does nothing before the type array exists.
     */
    static final void markCacheUsed(int i2) {
        if (GameUtil.cacheTypes == null) {
            return;
        }
        if (GameUtil.cacheTypes[i2] != 3) {
            return;
        }
        if (GameUtil.cacheTypes[i2] == 3) {
            GameUtil.cacheStates[i2] = 5;
        }
    }
}
