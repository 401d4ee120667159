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
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class World extends Canvas implements Runnable {

    private static FrameTable frameTable;
    private static int[] workBuffer = new int[8];

    static boolean allowHidden = false;
    static boolean hintsEnabled;

    static int[] counters = new int[14];
    static int frameCounter = 0;
    public static int currentLevel;

    public static int difficulty2;
    public static int stageIndex;

    private static Graphics backBuffer;

    private static int mapWidth;
    private static int mapHeight;
    private static int mapLayers;
    private static int mapStartX;
    private static int mapStartY;
    private static FrameTable[] frameTables;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewMargin;
    static int scaleFactor = 128;
    static int shiftX = 0;
    static int shiftY = 0;
    static boolean redrawAll = false;
    static boolean redrawPending = false;
    private static int[][] levelGrid = null;
    private static int[] boardSize = null;
    private static final int[] shakeOffsets = { 0, -2, 2, -3, 3, -3, 3 };
    public static int cameraY;
    private static int[] cameraBounds = { 120, 144, 120, 144 };
    private static int[] tileFlags;
    private static short[] mapTiles;
    private static short[] mapAttributes;
    static int screenWidth = 480;
    static int screenHeight = 432;
    static byte[] resourceBytes;
    static boolean interrupted;
    static boolean fireHeld;
    static int selectedIndex;
    static int pendingIndex = -1;
    static int menuCount;
    private static int[] bufferX = new int[8];
    private static int[] bufferY = new int[8];
    private static int[] bufferZ = new int[8];
    public static boolean introDone = false;
    private static short[] itemList;
    private static short[] itemBuffer = new short[20];
    private static GameObject gameObject;

    static byte[] packedData;

    /**
     * Opens or creates the store and writes all 521 bytes of recordData. A store without a valid
     * record gets a new record, and a new record in a fresh store gets id 1. Otherwise record 1 is
     * overwritten in place. Any exception is swallowed, so callers never learn whether the write
     * succeeded.
     */
    public static final void saveRecordStore() {
        try {
            RecordStore recordStore = null;
            recordStore = RecordStore.openRecordStore("PopCla", true);

            if (!hasValidRecord(recordStore)) {
                recordStore.addRecord(recordData, 0, 521);
            } else {
                recordStore.setRecord(1, recordData, 0, 521);
            }

            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception ex) {
        }

    }

    public static final void loadRecordStore() {
        try {
            RecordStore recordStore = null;

            recordStore = RecordStore.openRecordStore("PopCla", true);

            // When hasValidRecord rejects the store, any existing store is deleted, the defaults
            // are rebuilt with progress reset, and they are saved before loading again.
            if (!hasValidRecord(recordStore)) {
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecordSize(1);
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("PopCla");
                }

                System.gc();

                resetRecordData(true);
                saveRecordStore();
                // The second call should now find the record just saved, and it runs loadSettings
                // itself; the return stops this call from running loadSettings a second time.
                loadRecordStore();
                return;
            } else {
                // A fresh array is filled from record 1, so the record must hold at least 521
                // bytes or getRecord throws and the old array is kept.
                recordData = new byte[521];
                recordStore.getRecord(1, recordData, 0);
                recordStore.closeRecordStore();
                System.gc();
            }
        } catch (Exception ex) {
        }

        loadSettings();
    }

    /**
     * Writes the four settings to bytes 2 to 5 and persists the whole record immediately.
     */
    public static final void saveSettings() {
        recordData[2] = (byte)(gameOver ? 1 : 0);
        recordData[3] = (byte)(allowHidden ? 1 : 0);
        recordData[4] = (byte)(hintsEnabled ? 1 : 0);
        // frameCounter is stored in one signed byte, so only -128..127 survive a reload; a value
        // of 200 reloads as -56.
        recordData[5] = (byte)frameCounter;

        saveRecordStore();
    }

    public static final void loadSettings() {
        gameOver = recordData[2] != 0;
        allowHidden = recordData[3] != 0;
        hintsEnabled = recordData[4] != 0;
        frameCounter = recordData[5];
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

        // With resetProgress false, the current gameOver value survives the reset in byte 2; with
        // true, byte 2 stays 0.
        if (!resetProgress) {
            recordData[2] = (byte)(gameOver ? 1 : 0);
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
     * Merges the current run into the stored best for cell currentLevel of zone difficulty2 and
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

        int total = 0;
        // If cell 5 is the highest flagged cell, the result is 100 * 5 / 8 = 62, with the integer
        // division truncating.
        total = 100 * getHighestStar(zone) / 8;
        return total;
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

    private static int randomSeed;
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

    /**
     * Folds any angle into 0 to 90 and reads sineTable, whose scale is whatever that table holds.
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
    
    static int comboDone;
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

    public static final boolean wasHeld(int flag) {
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

    static boolean gameOver;
    static int frameCount2;

    public static int activeSongId = -1;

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
    static int currentSoundIndex = -1;
    static int currentEntryIndex = -1;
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

            String name = "/16";
            loadResource(name);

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
                    byte[] data = loadSampleBytes(index);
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
            if (player != null && player.getState() == 400) {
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

            // Playback happens only when gameOver is true and the sample has been loaded. The same
            // index is rewound to 0; a different one closes the old player first.
            if (gameOver && sampleData[resource] != null) {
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
            currentSoundIndex = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static int[] boundsBuffer = new int[4];

    /**
     * Leaves x, y, width and height in boundsBuffer. A non-negative index measures one sequence
     * (layer below 0) or one frame of a layer group, then turns the right and bottom edges into
     * sizes. A negative index takes the union over all of them.
     */
    static final void computeBounds(FrameTable table, int layer, int index) {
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
    static final int clampIndex(int idx, int min, int max) {
        // With min 0 and max 4, -1 gives 4, -2 gives 3, 5 gives 0 and 6 gives 1. Values more than
        // one span out, such as -7, are then limited to 0.
        if (idx < min) {
            idx = wrapIndex(max - (min - (idx + 1)), min, max);
        } else if (idx > max) {
            idx = wrapIndex(min + (idx - 1 - max), min, max);
        }
        return idx;
    }

    // Limits a value to [min, max].
    static final int wrapIndex(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return value;
    }

    public static int counter = 0;
    public static int bonus = 0;

    static short[] currentItems;
    static final short[] durationTable;
    static final short[] costTable = { 312, 91, 13, 442 };

    private static int bitmask1;
    private static int bitmask2;
    private static int[] pairBuffer = new int[2];

    static byte[] keyMap = new byte[28];
    /**
     * Save layout: bytes 2 to 5 hold settings, 7 to 10 the unlock mask, then four 127-byte zone
     * blocks from offset 11. Byte 519 is the last level and byte 520 the zone unlock bits, for 521
     * bytes in all.
     */
    static byte[] recordData;

    static final byte[] byteTable;
    static final byte[] fileHeaders;
}
