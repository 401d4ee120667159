/*
 * Holds a sprite bank parsed from one binary resource and draws it through a shared static
 * Graphics. Frames are pixel rectangles. Sequences list parts, each placing a frame or a nested
 * sequence at an offset with flip bits. Groups list cells, each placing a sequence with a
 * duration. parseHeader fills the tables and palettes, buildFrameImages turns frames into cached
 * Images per palette, and drawFrame decodes any uncached frame on every draw. A static drawMode
 * turns the same draw walk into a bounds measurement, which buildFrameInfo uses to derive glyph
 * widths for a bitmap font laid out by measureText, wrapLines and drawText, with ^ escapes that
 * switch palette or insert numbers and strings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields are shared by every instance, so the Graphics, the measured bounds, the line
 * offsets, the pixel buffer and the text argument cursors set through one instance are seen by all
 * others.
 */
final class FrameTable {

    /**
     * Target of every draw, set by setGraphics or the paint methods; drawFrame reads its clip, so
     * it must be set before any drawing with drawMode 0.
     */
    private static Graphics g;
    /**
     * Indexed by the low three transform bits, it gives the Sprite transform constant for
     * drawRegion; bit 1 mirrors horizontally and bit 2 vertically, as decodePixels shows, so
     * transform 1 gives 2, Sprite.TRANS_MIRROR, and 3 gives 3, Sprite.TRANS_ROT180.
     */
    static final int[] transformMap = { 0, 2, 1, 3, 5, 7, 4, 6 };
    /**
     * Maps a byte character code to the sequence that draws its glyph; mapChar treats a negative
     * entry as unmapped.
     */
    byte[] charToGlyph;
    /**
     * Flat pairs of character code and sequence index, searched by mapChar only for codes above
     * 255.
     */
    int[] charOverrides;
    /**
     * Break positions filled by wrapLines or findCharPositions: entry i is the index just before
     * line i starts, so 640 entries allow at most 639 lines.
     */
    static int[] lineOffsets = new int[640];
    /**
     * Vertical step between lines in drawTextLines, set by initialize to the height of frame 0.
     */
    int lineHeight;
    /**
     * Gap added after each counted character; measureText subtracts one at the end so the total
     * has no trailing gap.
     */
    int letterSpacing;
    /**
     * Advance for a space, taken from the measured right edge of the space glyph's sequence.
     */
    int spaceWidth;
    /**
     * Line count cached by drawTextLines while it is not -1.
     */
    static int cachedLineCount;
    /**
     * Only the value -1 turns on the line count cache in drawTextLines.
     */
    static int cachedTextMode;
    /**
     * Zero-terminated ASCII digits written by formatNumber; ten bytes hold values up to
     * 999,999,999 with their terminator.
     */
    static byte[] numberBuffer;
    /**
     * Slots filled by setArgument and read in order by ^d escapes through numberArgIndex.
     */
    static int[] numberArgs;
    /**
     * Chunk ids read by ^s escapes; the value -1 expands to the MIDlet-Version application
     * property.
     */
    static int[] stringArgs;
    /**
     * Read cursors into the argument arrays; each setter resets its cursor to 0, and measuring
     * restores them so a following draw reads the same arguments.
     */
    static int numberArgIndex;
    static int stringArgIndex;
    /**
     * Shared output of decodePixels, so every decode overwrites the previous result; a frame's
     * width times height must fit in its 6144 entries.
     */
    static int[] pixelBuffer = new int[6144];
    int frameCount;
    /**
     * Per-frame position, present only with flag 0x2 or 0x20; in atlas mode (flag 0x20000000)
     * drawFrame uses it as the frame's source corner inside the single image.
     */
    short[] frameX;
    short[] frameY;
    /**
     * Frame sizes are read unsigned through 0xFF; a zero width or height makes a frame neither
     * drawn nor measured.
     */
    byte[] frameWidth;
    byte[] frameHeight;
    /**
     * Number of parts in each sequence; partStart holds the index of each sequence's first part in
     * the part arrays.
     */
    byte[] sequenceSizes;
    short[] partStart;
    /**
     * Four bytes per sequence, minX, minY, maxX and maxY measured at the origin by buildFrameInfo;
     * getFrameAnchor reads maxX as a glyph width.
     */
    byte[] frameAnchors;
    /**
     * Low eight bits of each part's frame or nested sequence index; bits 0xC0 of the part's flags
     * supply bits 8 and 9.
     */
    byte[] partFrames;
    short[] partOffsetX;
    short[] partOffsetY;
    /**
     * Per part, bits 0 to 3 are XORed into the transform, bit 16 marks a nested sequence instead
     * of a frame, and bits 0xC0 extend the index.
     */
    byte[] partFlags;
    /**
     * Number of cells in each group; groupStart gives each group's first cell index.
     */
    byte[] groupSizes;
    short[] groupStart;
    /**
     * Low eight bits of the sequence a cell draws; frameIndex and drawCellAt add two more bits
     * from cellTileExtra.
     */
    byte[] cellTileIndex;
    /**
     * Read only as an unsigned duration, by frameDuration.
     */
    byte[] cellFlags;
    short[] cellOffsetX;
    short[] cellOffsetY;
    /**
     * Bits 0 to 3 are XORed into the transform and bits 0xC0 become bits 8 and 9 of the cell's
     * sequence index.
     */
    byte[] cellTileExtra;
    /**
     * Little-endian header bits that choose field widths and the image mode: 0x2 or 0x20 for frame
     * positions, 0x400 for wide part offsets, 0x40000 for wide cell offsets, 0x1000000 for palette
     * frames, 0x20000000 for one stored image with swappable palettes.
     */
    int flags;
    /**
     * Palettes converted to ARGB ints at parse time; decodePixels looks pixel indices up in
     * palettes[currentPalette].
     */
    int[][] palettes;
    /**
     * In atlas mode, paletteCount blocks of paletteSize*3+4 color bytes followed by paletteSize+4
     * alpha bytes, copied into compressedPixels by buildFrameImages.
     */
    byte[] imageData;
    int paletteCount;
    int paletteSize;
    /**
     * Palette used by decodePixels and drawFrame; changed by setPaletteIndex, by ^ digit escapes,
     * and for the length of one build by buildFrameImages.
     */
    private int currentPalette;
    /**
     * Set when any palette entry is not fully opaque or when the resource ends with the alpha map
     * marker; passed to drawRGB for frames drawn without a cached Image.
     */
    boolean hasAlpha;
    short compressionType;
    /**
     * For compression 25840, runMask keeps the index bits of a byte and runShift drops them,
     * leaving the repeat count.
     */
    int runMask;
    int runShift;
    /**
     * Encoded pixels of all frames placed back to back, or the whole stored image in atlas mode.
     */
    byte[] compressedPixels;
    /**
     * Start of each frame's encoded bytes inside compressedPixels.
     */
    int[] rowOffsets;
    /**
     * Cached Images indexed by palette, then by frame; atlas mode keeps one Image per palette in
     * frame slot 0.
     */
    Image[][] frameImages;
    /**
     * With 0 drawFrame draws; with 1 it only grows the bound fields, so the same sequence walk
     * serves for measuring.
     */
    static int drawMode = 0;
    /**
     * Running box built while drawMode is 1; measureFrame and measureSequence seed these with
     * far-out values before the walk.
     */
    static int boundMinX;
    static int boundMinY;
    static int boundMaxX;
    static int boundMaxY;
    /**
     * Optional per-frame bytes, one per pixel, written into the top byte of decoded pixels.
     */
    byte[][] alphaMaps;

    /**
     * Reads the resource from pos in a fixed order: flags, frames, parts, sequences, cells,
     * groups, then palette pixels and the atlas image, with every count and 16-bit value
     * little-endian. Any exception ends parsing silently and keeps the fields set so far, so a
     * truncated resource yields partial tables rather than an error.
     */
    final void parseHeader(byte[] data, int pos) {
        try {
            System.gc();
            // Two leading bytes are skipped unread.
            pos++;
            pos++;
            int totalSize = 0;

            flags = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                    + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
            frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            int count;
            if (frameCount > 0) {
                // Position arrays are allocated only when at least one of the two position formats
                // is present.
                if ((flags & 0x22) != 0) {
                    frameX = new short[frameCount];
                    frameY = new short[frameCount];
                }
                frameWidth = new byte[frameCount];
                frameHeight = new byte[frameCount];
                for (int frame = 0; frame < frameCount; frame++) {
                    // Flag 0x2 stores positions as signed bytes and flag 0x20 as 16-bit values;
                    // with both set both pairs are read and the 16-bit pair is kept.
                    if ((flags & 0x2) != 0) {
                        frameX[frame] = data[pos++];
                        frameY[frame] = data[pos++];
                    }
                    if ((flags & 0x20) != 0) {
                        frameX[frame] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        frameY[frame] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    }
                    frameWidth[frame] = data[pos++];
                    frameHeight[frame] = data[pos++];
                }
                // Alpha maps are found from the end of the whole array rather than at pos, so this
                // call leaves pos where it is.
                loadAlphaMaps(data);
            }
            // Part table: frame byte, offsets (16-bit with flag 0x400, otherwise signed bytes),
            // then the flags byte.
            if ((count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                partFrames = new byte[count];
                partOffsetX = new short[count];
                partOffsetY = new short[count];
                partFlags = new byte[count];
                for (int part = 0; part < count; part++) {
                    partFrames[part] = data[pos++];
                    if ((flags & 0x400) != 0) {
                        partOffsetX[part] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        partOffsetY[part] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    } else {
                        // Narrow offsets are sign-extended, giving -128 to 127.
                        partOffsetX[part] = data[pos++];
                        partOffsetY[part] = data[pos++];
                    }
                    partFlags[part] = data[pos++];
                }
            }
            // Sequence table: part count, one ignored byte, then the index of the sequence's first
            // part.
            if ((count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                sequenceSizes = new byte[count];
                partStart = new short[count];
                for (int sequence = 0; sequence < count; sequence++) {
                    sequenceSizes[sequence] = data[pos++];
                    pos++;
                    partStart[sequence] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }
            // Cell table: sequence byte, duration byte, offsets (16-bit with flag 0x40000,
            // otherwise signed bytes), then the extra byte.
            if ((count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                cellTileIndex = new byte[count];
                cellFlags = new byte[count];
                cellOffsetX = new short[count];
                cellOffsetY = new short[count];
                cellTileExtra = new byte[count];
                for (int cell = 0; cell < count; cell++) {
                    cellTileIndex[cell] = data[pos++];
                    cellFlags[cell] = data[pos++];
                    if ((flags & 0x40000) != 0) {
                        cellOffsetX[cell] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        cellOffsetY[cell] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    } else {
                        cellOffsetX[cell] = data[pos++];
                        cellOffsetY[cell] = data[pos++];
                    }
                    cellTileExtra[cell] = data[pos++];
                }
            }
            // The group table has the same layout as the sequence table but points into the cell
            // arrays.
            if ((count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0) {
                groupSizes = new byte[count];
                groupStart = new short[count];
                for (int group = 0; group < count; group++) {
                    groupSizes[group] = data[pos++];
                    pos++;
                    groupStart[group] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }
            // Palette section: a 16-bit format code, one byte each for palette count and entries
            // per palette, then every palette's entries in that format.
            if ((flags & 0x1000000) != 0) {
                short format = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                paletteCount = data[pos++] & 0xFF;
                paletteSize = data[pos++] & 0xFF;
                // A stored size of 0 means 256, which a single byte cannot hold.
                if (paletteSize == 0) {
                    paletteSize = 256;
                }
                // Ten slots are allocated whatever paletteCount says; a count above ten throws and
                // ends parsing through the catch.
                palettes = new int[10][];
                for (int palette = 0; palette < paletteCount; palette++) {
                    palettes[palette] = new int[paletteSize];
                    // An unrecognised format leaves that palette all zero and reads no entry
                    // bytes.
                    if (format == -30584) {
                        // 32-bit ARGB entries
                        for (int entry = 0; entry < paletteSize; entry++) {
                            int color = data[pos++] & 0xFF;
                            color += (data[pos++] & 0xFF) << 8;
                            color += (data[pos++] & 0xFF) << 16;
                            color += (data[pos++] & 0xFF) << 24;
                            if ((color & 0xFF000000) != 0xFF000000) {
                                hasAlpha = true;
                            }
                            palettes[palette][entry] = color;
                        }
                    } else if (format == 17476) {
                        // 16-bit ARGB 4444 entries
                        for (int entry = 0; entry < paletteSize; entry++) {
                            int color = data[pos++] & 0xFF;
                            color += (data[pos++] & 0xFF) << 8;
                            if ((color & 0xF000) != 61440) {
                                hasAlpha = true;
                            }
                            // Each 4-bit channel is copied into both nibbles of its byte; for
                            // example 0xF80F becomes 0xFF8800FF.
                            palettes[palette][entry] = (color & 0xF000) << 16 | (color & 0xF000) << 12
                                    | (color & 3840) << 12 | (color & 3840) << 8 | (color & 240) << 8
                                    | (color & 240) << 4 | (color & 15) << 4 | color & 15;
                        }
                    } else if (format == 21781) {
                        // 16-bit ARGB 1555 entries
                        for (int entry = 0; entry < paletteSize; entry++) {
                            int color = data[pos++] & 0xFF;
                            color += (data[pos++] & 0xFF) << 8;
                            int alpha = 0xFF000000;
                            // Only the top bit decides alpha, set meaning opaque and clear fully
                            // transparent; each five-bit channel moves to the top of its byte,
                            // leaving the low three bits zero.
                            if ((color & 0x8000) != 32768) {
                                alpha = 0;
                                hasAlpha = true;
                            }
                            palettes[palette][entry] = alpha | (color & 0x7C00) << 9 | (color & 992) << 6
                                    | (color & 31) << 3;
                        }
                    } else if (format == 25861) {
                        // 16-bit RGB 565 entries, magenta is transparent
                        for (int entry = 0; entry < paletteSize; entry++) {
                            int color = data[pos++] & 0xFF;
                            color += (data[pos++] & 0xFF) << 8;
                            int alpha = 0xFF000000;
                            if (color == 63519) {
                                alpha = 0;
                                hasAlpha = true;
                            }
                            // Red and blue keep five bits and green six, each shifted to the top
                            // of its byte.
                            palettes[palette][entry] = alpha | (color & 0xF800) << 8 | (color & 2016) << 5
                                    | (color & 31) << 3;
                        }
                    }
                }
                compressionType = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                // Each byte splits into an index in its low bits and a count in its high bits, and
                // the loop counts the bits needed for paletteSize-1. For 16 colors, bits 15 gives
                // runMask 15 and runShift 4; for 256 colors runShift is 8, so every byte is a
                // single pixel.
                if (compressionType == 25840) {
                    int bits = paletteSize - 1;
                    runMask = 1;
                    runShift = 0;
                    while (bits != 0) {
                        bits >>= 1;
                        runMask <<= 1;
                        runShift++;
                    }
                    runMask--;
                }
                // Two passes over the frame blocks: the first only sums the sizes to allocate one
                // array and record each frame's start, and the second copies the bytes after each
                // 16-bit size.
                if (frameCount > 0) {
                    rowOffsets = new int[frameCount];
                    int scan = pos;
                    for (int frame = 0; frame < frameCount; frame++) {
                        int size = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);
                        rowOffsets[frame] = totalSize;
                        scan += size;
                        totalSize += size;
                    }

                    compressedPixels = new byte[totalSize];
                    for (int frame = 0; frame < frameCount; frame++) {
                        int size = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                        System.arraycopy(data, pos, compressedPixels, rowOffsets[frame], size);
                        pos += size;
                    }

                }
            }
            // The stored image is copied whole, followed by the palette count, the palette size
            // and the per-palette blocks that buildFrameImages patches in later.
            if ((flags & 0x20000000) != 0) {
                int size = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                compressedPixels = new byte[size];
                System.arraycopy(data, pos, compressedPixels, 0, size);
                pos += size;
                paletteCount = data[pos++] & 0xFF;
                paletteSize = data[pos++] & 0xFF;
                if (paletteSize == 0) {
                    paletteSize = 256;
                }
                // With 16 colors each block is 52 color bytes plus 20 alpha bytes, 72 in all.
                int entrySize = (paletteSize * 3 + 4) + (paletteSize + 4);
                imageData = new byte[paletteCount * entrySize];
                System.arraycopy(data, pos, imageData, 0, paletteCount * entrySize);
            }
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads per-frame alpha maps from the end of data. The last byte is a marker, and 1 means maps
     * exist. The four bytes before it hold a little-endian distance back from their own position
     * to the table. Each table entry is a 32-bit size, one skipped byte, then that many alpha
     * bytes. A frame with size 0 keeps a null map, which applyAlpha skips.
     */
    final void loadAlphaMaps(byte[] data) {
        int pos = data.length - 1;
        hasAlpha = data[pos] == 1;
        pos -= 4;
        if (hasAlpha) {
            int offset = pos - (((data[pos + 3] & 0xFF) << 24) + ((data[pos + 2] & 0xFF) << 16)
                    + ((data[pos + 1] & 0xFF) << 8) + (data[pos] & 0xFF));
            alphaMaps = new byte[frameCount][];
            for (int frame = 0; frame < frameCount; frame++) {
                int size = ((data[offset + 3] & 0xFF) << 24) + ((data[offset + 2] & 0xFF) << 16)
                        + ((data[offset + 1] & 0xFF) << 8) + (data[offset] & 0xFF);
                offset += 4;
                offset++;
                if (size > 0) {
                    alphaMaps[frame] = new byte[size];
                    System.arraycopy(data, offset, alphaMaps[frame], 0, size);
                    offset += size;
                }
            }

        }
    }

    /**
     * Creates cached Images for palette from frame first to last, both inclusive, where last -1
     * means the final frame. With sourcePalette 0 or more the Images are shared from that
     * palette's built array, which must already cover the range; with -1 the frames are decoded.
     * In atlas mode the range is ignored and one Image is made for the whole palette.
     */
    final void buildFrameImages(int palette, int first, int last, int sourcePalette) {
        if (frameCount == 0) {
            return;
        }
        // World.paused2 widens the range to every frame.
        if (World.paused2) {
            first = 0;
            last = -1;
        }
        if (last == -1) {
            last = frameCount - 1;
        }
        if (frameImages == null) {
            // The outer array has paletteCount slots, so palette must be below paletteCount.
            frameImages = new Image[paletteCount][];
        }
        if ((flags & 0x1000000) != 0) {
            if (frameImages[palette] == null) {
                frameImages[palette] = new Image[frameCount];
            }
            if (sourcePalette >= 0) {
                for (int frame = first; frame <= last; frame++) {
                    frameImages[palette][frame] = frameImages[sourcePalette][frame];
                }

            } else {
                // decodePixels reads currentPalette, so it is pointed at the palette being built
                // and restored afterwards.
                int savedPalette = currentPalette;
                currentPalette = palette;
                int height = 0;
                int width = 0;

                System.gc();
                for (int frame = first; frame <= last; frame++) {
                    // A frame gets an Image when forceRedraw is off, or its number is in the
                    // first list (which includes the ranges 94 to 97, 113 to 134, 145 to 161 and
                    // 163 to 179), or fadeRequested is on and either the level lies outside 2 to
                    // 5 or the frame is not in the second list. Frames left out here have no
                    // Image, so drawFrame decodes them again on every draw.
                    if (!((World.forceRedraw) && ((frame != 3) && (frame != 4) && (frame != 11) && (frame != 24)
                            && (frame != 25) && (frame != 26) && (frame != 30) && (frame != 35) && (frame != 37)
                            && (frame != 41) && (frame != 44) && (frame != 51) && (frame != 47) && (frame != 48)
                            && (frame != 59) && (frame != 57) && (frame != 61) && (frame != 62) && (frame != 60)
                            && (frame != 66) && (frame != 67) && (frame != 65) && (frame != 86) && (frame != 87)
                            && (frame != 89) && ((frame <= 93) || (frame >= 98)) && (frame != 100)
                            && (frame != 107) && (frame != 109) && (frame != 104) && (frame != 108)
                            && (frame != 110) && (frame != 111) && ((frame <= 112) || (frame >= 135))
                            && (frame != 137) && (frame != 135) && (frame != 136) && (frame != 139)
                            && (frame != 140) && ((frame <= 144) || (frame >= 162))
                            && ((frame <= 162) || (frame >= 180))))
                            || ((World.fadeRequested) && ((World.currentLevel < 2) || (World.currentLevel > 5)))
                            || ((World.fadeRequested) && (frame != 0) && (frame != 1) && (frame != 2)
                                    && (frame != 52) && (frame != 54) && (frame != 58) && (frame != 63)
                                    && (frame != 64) && (frame != 69) && (frame != 77) && (frame != 80)
                                    && (frame != 101) && (frame != 103) && (frame != 104) && (frame != 105)
                                    && (frame != 106) && (frame != 110) && (frame != 111) && (frame != 115)
                                    && (frame != 116) && (frame != 118) && (frame != 119) && (frame != 123)
                                    && (frame != 129) && (frame != 130) && (frame != 133) && (frame != 134)))
                        if (((width = frameWidth[frame] & 0xFF) > 0) && ((height = frameHeight[frame] & 0xFF) > 0)) {
                            int[] pixels;
                            // Frames are decoded with transform 0, so cached Images are unflipped
                            // and drawFrame applies flips through drawRegion.
                            if ((pixels = decodePixels(frame, 0)) != null) {
                                boolean alpha = false;
                                int total = width * height;
                                // The alpha flag for createRGBImage turns true at the first pixel
                                // that is not fully opaque; fully opaque frames are created
                                // without alpha processing.
                                for (int index = 0; index < total; index++) {
                                    if ((pixels[index] & 0xFF000000) == 0xFF000000) {
                                        continue;
                                    }
                                    alpha = true;
                                    break;
                                }

                                frameImages[palette][frame] = Image.createRGBImage(pixels, width, height, alpha);
                            }
                        }
                }
                System.gc();
                currentPalette = savedPalette;
            }
        }
        if ((flags & 0x20000000) != 0) {
            try {
                if (frameImages[palette] == null) {
                    frameImages[palette] = new Image[1];
                }
                // patches the palette chunks of the stored image data before decoding it
                int entrySize = (paletteSize * 3 + 4) + (paletteSize + 4);
                // The first copy lands at byte 41 of the stored image and the second starts eight
                // bytes past its end; with 16 colors that is 52 bytes at 41, then 20 bytes at 101.
                System.arraycopy(imageData, palette * entrySize, compressedPixels, 41, (paletteSize * 3 + 4));
                System.arraycopy(imageData, palette * entrySize + (paletteSize * 3 + 4), compressedPixels,
                        41 + (paletteSize * 3 + 4) + 8, (paletteSize + 4));
                // The patched bytes are decoded into a new Image; a failure leaves the slot null
                // with no error.
                Image image = Image.createImage(compressedPixels, 0, compressedPixels.length);
                frameImages[palette][0] = image;
            } catch (Exception e) {
            }
        }
        System.gc();
    }

    /**
     * Duration of one cell, its flags byte read unsigned, from 0 to 255.
     */
    final int frameDuration(int group, int index) {
        return cellFlags[groupStart[group] + index] & 0xFF;
    }

    final int getGroupSize(int group) {
        return groupSizes[group] & 0xFF;
    }

    final int getSequenceSize(int sequence) {
        return sequenceSizes[sequence] & 0xFF;
    }

    final int getFrameHeight(int frame) {
        return frameHeight[frame] & 0xFF;
    }

    /**
     * Returns a sequence's stored maxX, read unsigned, which is its right edge when measured at
     * the origin; buildFrameInfo must have run first.
     */
    final int getFrameAnchor(int sequence) {
        return frameAnchors[sequence * 4 + 2] & 0xFF;
    }

    /**
     * Example: tile byte 5 with extra byte 0x40 gives 5 | 0x100 = 261.
     */
    final int frameIndex(int group, int index) {
        int cell = groupStart[group] + index;
        return (cellTileIndex[cell] & 0xFF) | (cellTileExtra[cell] & 0xC0) << 2;
    }

    /**
     * Finds the box a cell would cover by running the normal draw walk with drawMode 1. If no
     * frame inside has a size, the box keeps its seed values of 102400 and -102400.
     */
    final void measureFrame(int[] bounds, int group, int index, int x, int y, int transform) {
        boundMinX = 102400;
        boundMinY = 102400;
        boundMaxX = -102400;
        boundMaxY = -102400;
        drawMode = 1;
        drawCellAt(group, index, x, y, transform);
        drawMode = 0;
        bounds[0] = boundMinX;
        bounds[1] = boundMinY;
        bounds[2] = boundMaxX;
        bounds[3] = boundMaxY;
    }

    /**
     * Same as measureFrame for a whole sequence, seeded with 26214400 and -26214400.
     */
    final void measureSequence(int[] bounds, int sequence, int x, int y, int transform) {
        boundMinX = 26214400;
        boundMinY = 26214400;
        boundMaxX = -26214400;
        boundMaxY = -26214400;
        drawMode = 1;
        drawSequence(sequence, x, y, transform);
        drawMode = 0;
        bounds[0] = boundMinX;
        bounds[1] = boundMinY;
        bounds[2] = boundMaxX;
        bounds[3] = boundMaxY;
    }

    final int getSequenceCount() {
        return sequenceSizes.length;
    }

    static final void setGraphics(Graphics graphics) {
        g = graphics;
    }

    /**
     * animFrame and renderMode are ignored here and in measureSequenceAt.
     */
    final void measureFrameAt(int[] bounds, int group, int index, int x, int y, int transform, int animFrame,
            int renderMode) {
        measureFrame(bounds, group, index, x, y, transform);
    }

    final void measureSequenceAt(int[] bounds, int sequence, int x, int y, int transform, int animFrame,
            int renderMode) {
        measureSequence(bounds, sequence, x, y, transform);
    }

    final void drawCellAt(int group, int index, int x, int y, int transform) {
        int cell = groupStart[group] + index;
        int sequence = (cellTileIndex[cell] & 0xFF) | (cellTileExtra[cell] & 0xC0) << 2;
        // Bit 32 of transform drops the cell offset. The cell's low four extra bits are XORed into
        // the transform, and its top two bits extend the sequence number as in frameIndex.
        if ((transform & 32) == 0) {
            if ((transform & 1) != 0) {
                x -= cellOffsetX[cell];
            } else {
                x += cellOffsetX[cell];
            }
            if ((transform & 2) != 0) {
                y -= cellOffsetY[cell];
            } else {
                y += cellOffsetY[cell];
            }
        }
        drawSequence(sequence, x, y, transform ^ cellTileExtra[cell] & 15);
    }

    /**
     * Parts are drawn in order, so later parts paint over earlier ones.
     */
    final void drawSequence(int sequence, int x, int y, int transform) {
        for (int count = sequenceSizes[sequence] & 0xFF, part = 0; part < count; part++) {
            drawPart(sequence, part, x, y, transform);
        }

    }

    /**
     * Resolves one part to a frame or a nested sequence, mirrors its offset as the transform
     * requires, and XORs the part's own flip bits into the transform passed down.
     */
    final void drawPart(int sequence, int index, int x, int y, int transform) {
        int part = partStart[sequence] + index;
        int partFlag = partFlags[part] & 0xFF;
        int frame = (partFrames[part] & 0xFF) | (partFlag & 0xC0) << 2;
        int drawX;
        int drawY;
        // A nested sequence mirrors itself, so a mirrored offset is only negated.
        if ((partFlag & 16) != 0) {
            if ((transform & 1) != 0) {
                drawX = x - partOffsetX[part];
            } else {
                drawX = x + partOffsetX[part];
            }
            if ((transform & 2) != 0) {
                drawY = y - partOffsetY[part];
            } else {
                drawY = y + partOffsetY[part];
            }
        } else {
            // A frame's offset is its left or top edge, so under a mirror the frame also shifts by
            // its own size: at x 100 with offset 10 and width 20 it spans 70 to 90 instead of 110
            // to 130.
            if ((transform & 1) != 0) {
                drawX = x - (partOffsetX[part] + (frameWidth[frame] & 0xFF));
            } else {
                drawX = x + partOffsetX[part];
            }
            if ((transform & 2) != 0) {
                drawY = y - (partOffsetY[part] + (frameHeight[frame] & 0xFF));
            } else {
                drawY = y + partOffsetY[part];
            }
        }
        if ((partFlag & 16) != 0) {
            drawSequence(frame, drawX, drawY, transform ^ partFlag & 15);
            return;
        } else {
            drawFrame(frame, drawX, drawY, transform ^ partFlag & 15);
            return;
        }
    }

    /**
     * Draws or measures one frame with its top-left corner at x,y, and drawMode decides which.
     */
    final void drawFrame(int frame, int x, int y, int transform) {
        int width = frameWidth[frame] & 0xFF;
        int height = frameHeight[frame] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }
        // In measuring mode only the box grows; nothing touches the Graphics.
        if (drawMode == 1) {
            if (x < boundMinX) {
                boundMinX = x;
            }
            if (y < boundMinY) {
                boundMinY = y;
            }
            if (x + width > boundMaxX) {
                boundMaxX = x + width;
            }
            if (y + height > boundMaxY) {
                boundMaxY = y + height;
            }
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Frames wholly outside the clip are skipped before any image work.
        if (x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
            return;
        }
        Image image = null;
        // A missing image for the current palette is built on first use.
        if ((flags & 0x20000000) != 0) {
            if (frameImages == null || frameImages[currentPalette] == null) {
                buildFrameImages(currentPalette, 0, 0, 0);
            }
            image = frameImages[currentPalette][0];
            switch (drawMode) {
                case 0:
                    g.drawRegion(image, frameX[frame], frameY[frame], width, height, transformMap[transform & 7], x,
                            y, 0);
                    break;

                default:
                    break;
            }
            return;
        }
        if ((flags & 0x1000000) != 0) {
            if (frameImages == null || frameImages[currentPalette] == null) {
                image = null;
            } else {
                image = frameImages[currentPalette][frame];
            }
            // Without a cached Image the frame is decoded with its flips applied and drawn with
            // drawRGB, trimmed to a 240 by 320 area rather than the Graphics clip.
            if (image == null) {
                int[] pixels;
                if ((pixels = decodePixels(frame, transform)) == null) {
                    return;
                }
                drawClipped(g, 240, 320, pixels, width, 0, 0, width, height, x, y, hasAlpha);
                return;
            }
            switch (drawMode) {
                case 0: {
                    // Graphics treats anchor 0 as top left.
                    if ((transform & 7) == 0) {
                        g.drawImage(image, x, y, 0);
                    } else {
                        g.drawRegion(image, 0, 0, width, height, transformMap[transform & 7], x, y, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws a uw by vh window of a pixel array with row stride width. The window is trimmed to
     * screenWidth by screenHeight by moving the start index and shrinking the window.
     */
    private static final void drawClipped(Graphics g, int screenWidth, int screenHeight, int[] pixels, int width, int srcX,
            int srcY, int uw, int vh, int x, int y, boolean processAlpha) {
        if (x >= screenWidth || x + uw <= 0 || y >= screenHeight || y + vh <= 0) {
            return;
        }
        int index = srcX + srcY * width;

        // 水平裁剪
        if (x <= 0) {
            // Example: x -5 and uw 20 start five pixels into the row and draw 15 pixels at x 0.
            index -= x;
            uw += x;
            x = 0;
        }
        if (x + uw >= screenWidth) {
            uw = screenWidth - x;
        }

        // 垂直裁剪
        if (y + vh >= screenHeight) {
            vh = screenHeight - y;
        }
        // Top is trimmed after bottom, so the bottom trim used the original y: y -10 with vh 400
        // gives vh 330 first, then 320 here, starting 10 rows down.
        if (y <= 0) {
            index -= y * width;
            vh += y;
            y = 0;
        }
        g.drawRGB(pixels, index, width, x, y, uw, vh, processAlpha);
        return;
    }

    /**
     * Decodes one frame into pixelBuffer through the current palette, then applies transform bits
     * 1 and 2 and the frame's alpha map. Returns null when the encoded data has been released or
     * the current palette slot is empty.
     */
    final int[] decodePixels(int frame, int transform) {
        byte[] data = compressedPixels;
        if (data == null || rowOffsets == null) {
            return null;
        }
        int width = frameWidth[frame] & 0xFF;
        int height = frameHeight[frame] & 0xFF;
        int pos = rowOffsets[frame];
        int out = 0;
        int total = width * height;
        int[] pixels = pixelBuffer;
        int[] palette;
        if ((palette = palettes[currentPalette]) == null) {
            return null;
        }
        if (compressionType == 25840) {
            // each byte holds a palette index and a repeat count
            while (out < total) {
                // With runShift 4 the byte 0x35 gives palette index 5 and count 3, and the inner
                // loop writes 4 pixels, one more than the count.
                int value = data[pos++] & 0xFF;
                int color = palette[value & runMask];
                value = value >> runShift;
                while (value-- >= 0) {
                    pixels[out++] = color;
                }
            }
        } else if (compressionType == 10225) {
            // run-length: bytes above 127 repeat the following index
            while (out < total) {
                // Example: 0x83 0x05 writes three pixels of palette[5], while a lone 0x05 writes
                // one.
                int value = data[pos++] & 0xFF;
                if (value > 127) {
                    int color = palette[data[pos++] & 0xFF];
                    for (value -= 128; value-- > 0; pixels[out++] = color)
                        ;
                    continue;
                }
                pixels[out++] = palette[value];
            }
        } else if (compressionType == 22258) {
            // run-length: bytes above 127 start a run of literal indices
            while (out < total) {
                // Example: 0x82 a b writes palette[a] then palette[b], while 0x04 0x07 writes four
                // pixels of palette[7].
                int value = data[pos++] & 0xFF;
                if (value > 127) {
                    for (value -= 128; value-- > 0; pixels[out++] = palette[data[pos++] & 0xFF])
                        ;
                    continue;
                }
                int color = palette[data[pos++] & 0xFF];
                while (value-- > 0) {
                    pixels[out++] = color;
                }
            }
        } else if (compressionType == 5632) {
            // 4 bits per pixel
            while (out < total) {
                // The high nibble is the left pixel of each pair.
                int index = data[pos] >> 4 & 0xf;
                int color = palette[index];
                pixels[out++] = color;
                index = data[pos] & 0xf;
                color = palette[index];
                pixels[out++] = color;
                pos++;
            }
        } else if (compressionType == 2048) {
            // 3 bits per pixel, eight pixels in three bytes
            do {
                if (out >= total) {
                    break;
                }
                // Pixels run across bytes: pixel 3 takes the low two bits of the first byte and
                // the top bit of the second, and pixel 6 takes the low bit of the second and the
                // top two of the third. The checks partway through each group let a frame end
                // inside it.
                int index = data[pos] >> 5 & 7;
                int color = palette[index];
                pixels[out++] = color;
                index = data[pos] >> 2 & 7;
                color = palette[index];
                pixels[out++] = color;
                if (out >= total) {
                    break;
                }
                index = data[pos] << 1 & 6;
                index |= data[++pos] >> 7 & 1;
                color = palette[index];
                pixels[out++] = color;
                index = data[pos] >> 4 & 7;
                color = palette[index];
                pixels[out++] = color;
                index = data[pos] >> 1 & 7;
                color = palette[index];
                pixels[out++] = color;
                if (out >= total) {
                    break;
                }
                index = data[pos] << 2 & 4;
                index |= data[++pos] >> 6 & 3;
                color = palette[index];
                pixels[out++] = color;
                index = data[pos] >> 3 & 7;
                color = palette[index];
                pixels[out++] = color;
                index = data[pos] & 7;
                color = palette[index];
                pixels[out++] = color;
                pos++;
            } while (true);
        } else if (compressionType == 1024) {
            // 2 bits per pixel
            int index = 0;
            while (out < total) {
                // The most significant pair is the leftmost pixel.
                index = data[pos] >> 6 & 3;
                int color = palette[index];
                pixels[out++] = color;
                index = data[pos] >> 4 & 3;
                color = palette[index];
                pixels[out++] = color;
                index = data[pos] >> 2 & 3;
                color = palette[index];
                pixels[out++] = color;
                index = data[pos] & 3;
                color = palette[index];
                pixels[out++] = color;
                pos++;
            }
        } else if (compressionType == 512) {
            // 1 bit per pixel
            int index = 0;
            while (out < total) {
                // The most significant bit is the leftmost pixel.
                index = data[pos] >> 7 & 1;
                int color = palette[index];
                pixels[out++] = color;
                index = data[pos] >> 6 & 1;
                color = palette[index];
                pixels[out++] = color;
                index = data[pos] >> 5 & 1;
                color = palette[index];
                pixels[out++] = color;
                index = data[pos] >> 4 & 1;
                color = palette[index];
                pixels[out++] = color;
                index = data[pos] >> 3 & 1;
                color = palette[index];
                pixels[out++] = color;
                index = data[pos] >> 2 & 1;
                color = palette[index];
                pixels[out++] = color;
                index = data[pos] >> 1 & 1;
                color = palette[index];
                pixels[out++] = color;
                index = data[pos] & 1;
                color = palette[index];
                pixels[out++] = color;
                pos++;
            }
        } else if (compressionType == 22018) {
            // one byte per pixel
            while (out < total) {
                int color = data[pos++] & 0xFF;
                color = palette[color];
                pixels[out++] = color;
            }
        }
        // Mirrors in place: the left and right columns swap across every row, moving inward until
        // they meet.
        if ((transform & 1) != 0) {
            int right = width - 1;
            for (int left = 0; left < right; right--) {
                for (int row = 0; row < total; row += width) {
                    int swap = pixels[row + left];
                    pixels[row + left] = pixels[row + right];
                    pixels[row + right] = swap;
                }

                left++;
            }

        }
        // Rows swap top with bottom, moving inward, one row of width pixels at a time.
        if ((transform & 2) != 0) {
            int bottom = (height - 1) * width;
            for (int top = 0; top < bottom; top += width) {
                for (int column = 0; column < width; column++) {
                    int swap = pixels[top + column];
                    pixels[top + column] = pixels[bottom + column];
                    pixels[bottom + column] = swap;
                }

                bottom -= width;
            }

        }
        // The alpha map is applied after the flips, byte i going to pixel i of the result.
        if (alphaMaps != null && frame < alphaMaps.length) {
            pixels = applyAlpha(pixels, alphaMaps[frame]);
        }
        return pixels;
    }

    /**
     * Replaces the top byte of the first alpha.length pixels. A byte such as -1 shifted by 24
     * gives 0xFF000000, so all 256 alpha values survive sign extension. Nothing changes if either
     * array is null or the map is longer than pixels.
     */
    final int[] applyAlpha(int[] pixels, byte[] alpha) {
        if (alpha != null && pixels != null && pixels.length >= alpha.length) {
            for (int i = 0; i < alpha.length; i++) {
                pixels[i] = alpha[i] << 24 | pixels[i] & 0xFFFFFF;
            }
        }
        return pixels;
    }

    /**
     * Sets the shared Graphics before drawing; the extra arguments of paintSequence and paintCell
     * are ignored.
     */
    final void paintFrame(Graphics graphics, int frameIndex, int x, int y, int motion) {
        setGraphics(graphics);
        drawFrame(frameIndex, x, y, motion);
    }

    final void paintSequence(Graphics graphics, int sequenceIndex, int x, int y, int motion, int animFrame, int renderMode) {
        setGraphics(graphics);
        drawSequence(sequenceIndex, x, y, motion);
    }

    final void paintCell(Graphics graphics, int cellGroup, int cellIndex, int x, int y, int motion, int animFrame, int renderMode) {
        setGraphics(graphics);
        drawCellAt(cellGroup, cellIndex, x, y, motion);
    }

    /**
     * Drops the encoded data; afterwards decodePixels returns null, so in palette mode only frames
     * that already have a cached Image still draw.
     */
    final void releasePixels() {
        compressedPixels = null;
        rowOffsets = null;
    }

    final void clearAllImages() {
        clearImages(0, -1);
    }

    /**
     * Nulls Images from first up to but not including last, whereas buildFrameImages treats last
     * as inclusive; last -1 means to the end. Only the pair 0 and -1 also drops the per-palette
     * arrays and frameImages itself, so the next build reallocates them.
     */
    final void clearImages(int first, int last) {
        boolean clearAll = first == 0 && last == -1;
        if (frameImages != null) {
            for (int palette = 0; palette < frameImages.length; palette++) {
                if (frameImages[palette] != null) {
                    int end = last != -1 ? last : frameImages[palette].length;
                    for (int frame = first; frame < end; frame++) {
                        frameImages[palette][frame] = null;
                    }

                    if (clearAll) {
                        frameImages[palette] = null;
                    }
                }
            }

            if (clearAll) {
                frameImages = null;
            }
        }
    }

    /**
     * Sum of the unsigned durations of every cell in the group, 0 for an empty group.
     */
    final int totalDuration(int group) {
        int count = getGroupSize(group);
        int total = 0;
        for (int index = 0; index < count; index++) {
            total += frameDuration(group, index);
        }

        return total;
    }

    /**
     * Returns the raw signed frame byte; unlike drawPart, it does not add the extra bits from the
     * part flags.
     */
    final int getPartFrame(int sequence, int index) {
        return partFrames[partStart[sequence] + index];
    }

    final int getPartFlags(int sequence, int index) {
        return partFlags[partStart[sequence] + index];
    }

    final int offsetX(int group, int index) {
        return cellOffsetX[groupStart[group] + index];
    }

    final int offsetY(int group, int index) {
        return cellOffsetY[groupStart[group] + index];
    }

    /**
     * Draws nothing: the sequence of each cell is walked, and every frame it reaches gets its
     * Image built for palette.
     */
    final void drawSequenceGroups(int palette, int group) {
        int count = getGroupSize(group);
        for (int index = 0; index < count; index++) {
            drawGroup(palette, frameIndex(group, index));
        }

    }

    /**
     * Recurses into nested sequences marked by part flag 16 and builds every frame it reaches,
     * using the raw part byte as the index.
     */
    final void drawGroup(int palette, int sequence) {
        int count = getSequenceSize(sequence);
        for (int index = 0; index < count; index++) {
            int frame = getPartFrame(sequence, index);
            int partFlag = getPartFlags(sequence, index);
            if ((partFlag & 16) != 0) {
                drawGroup(palette, frame);
            } else {
                drawCell(palette, frame);
            }
        }

    }

    /**
     * Builds the Images for the single frame by decoding it, with sourcePalette -1.
     */
    final void drawCell(int palette, int frame) {
        buildFrameImages(palette, frame, frame, -1);
    }

    /**
     * Runs once: each sequence is measured at the origin and its box stored as four bytes, keeping
     * only the low eight bits. A sequence with no sized frame keeps the seeds 26214400 and
     * -26214400, whose low bytes are 0, so it stores four zeros and gets a glyph width of 0.
     */
    final void buildFrameInfo() {
        if (frameAnchors == null) {
            int count = getSequenceCount();
            frameAnchors = new byte[count * 4];
            int pos = 0;
            int[] bounds = new int[4];
            for (int sequence = 0; sequence < count; sequence++) {
                measureSequenceAt(bounds, sequence, 0, 0, 0, 0, 0);
                for (int k = 0; k < 4; k++) {
                    frameAnchors[pos++] = (byte) bounds[k];
                }

            }

        }
    }

    /**
     * Sets up text drawing: frame 0's height becomes the line height, the argument buffers are
     * allocated and glyph widths are measured. charToGlyph must be set first, since the space
     * width is looked up through mapChar.
     */
    final void initialize() {
        letterSpacing = 1;
        lineHeight = getFontHeight();
        numberBuffer = new byte[10];
        numberArgs = new int[6];
        stringArgs = new int[4];
        buildFrameInfo();
        initSpaceWidth();
    }

    final void initSpaceWidth() {
        spaceWidth = getFrameAnchor(mapChar(32));
    }

    /**
     * The array is treated as zero-terminated only when its last byte is 0, and then counting
     * stops at the first 0; otherwise the whole array counts. For {65, 0, 66, 0} it returns 1.
     */
    final int stringLength(byte[] text) {
        if (text.length == 0) {
            return 0;
        }
        int length = text.length;
        if (text[length - 1] == 0) {
            for (length = 0; length < text.length && text[length] != 0; length++)
                ;
        }
        return length;
    }

    /**
     * Negative byte values are taken as 0 to 255. Codes above 255 are searched in charOverrides
     * first, and a negative table entry falls back to the glyph for space.
     */
    final int mapChar(int ch) {
        if (ch < 0) {
            ch &= 0xff;
        }
        if (ch < 0) {
            ch = 32;
        }
        if (ch > 255) {
            for (int k = 0; k < charOverrides.length / 2; k++) {
                if (charOverrides[k * 2] == ch) {
                    return charOverrides[k * 2 + 1];
                }
            }

        }
        if (charToGlyph[ch] < 0) {
            ch = 32;
        }
        return charToGlyph[ch];
    }

    /**
     * A space uses spaceWidth, newline and the ^ escape marker take no room, and any other
     * character uses the measured right edge of its glyph sequence.
     */
    final int getCharWidth(int ch) {
        if (ch == 32) {
            return spaceWidth;
        }
        if (ch == 10) {
            return 0;
        }
        if (ch == 94) {
            return 0;
        }
        int glyph;
        if ((glyph = mapChar(ch)) == -1) {
            return 0;
        }
        return getFrameAnchor(glyph);
    }

    final int getFontHeight() {
        return getFrameHeight(0);
    }

    /**
     * Sums glyph advances over length bytes from start. Escapes consume arguments and can switch
     * palette, so both cursors and the palette are saved and restored, and the following draw
     * reads the same values. Empty text returns -letterSpacing, which is -1 with the spacing
     * initialize sets.
     */
    final int measureText(byte[] text, int start, int length) {
        int width = 0;
        int end = start + length;

        int savedString = stringArgIndex;

        int savedNumber = numberArgIndex;

        int savedPalette = getPaletteIndex();

        int pos = start;
        while (pos < end) {
            int ch = decodeChar(text, pos);
            pos = nextCharIndex(text, pos);
            // A space that is the last character is not counted; wrapped lines end with their
            // break space, so right and centred alignment ignore that gap.
            if (ch == 32 && (pos == end || pos == start)) {
                continue;
            }
            int charWidth;
            if ((charWidth = getCharWidth(ch)) > 0) {
                width += charWidth + letterSpacing;
            }
            // ^ followed by a digit only switches palette and adds no width; any other letter adds
            // the width of its expansion, without letter spacing.
            if (ch == 94) {
                int escape = decodeChar(text, pos);
                pos = nextCharIndex(text, pos);
                if (consumeDigit(escape)) {
                    width += measureString(expandEscape(escape));
                }
            }
        }
        stringArgIndex = savedString;
        numberArgIndex = savedNumber;
        setPaletteIndex(savedPalette);
        return width - letterSpacing;
    }

    final int measureString(byte[] text) {
        return measureText(text, 0, stringLength(text));
    }

    /**
     * Anchor bits match Graphics: 8 right, 1 horizontal centre, 32 bottom, 2 vertical centre. For
     * example, text 50 pixels wide with the centre anchor starts 25 pixels left of x. Returns the
     * horizontal advance. Unlike measureText, it does not restore the argument cursors or the
     * palette, so ^ digit palette changes and consumed arguments remain after the call.
     */
    final int drawText(Graphics graphics, byte[] text, int x, int y, int anchor, int start, int length) {
        int end = start + length;
        int drawX = x;
        int drawY = y;
        if ((anchor & 9) != 0) {
            int textWidth = measureText(text, start, length);
            if ((anchor & 8) != 0) {
                drawX -= textWidth;
            } else {
                drawX -= textWidth >> 1;
            }
        }
        if ((anchor & 34) != 0) {
            int fontHeight = getFontHeight();
            if ((anchor & 32) != 0) {
                drawY -= fontHeight;
            } else {
                drawY -= fontHeight >> 1;
            }
        }
        for (; start < end; start = nextCharIndex(text, start)) {
            int ch = decodeChar(text, start);
            boolean escaped = false;
            // The escape letter is read here and the loop step moves past it; the expansion is
            // drawn top left at the pen, and its width is added.
            if (ch == 94) {
                start = nextCharIndex(text, start);
                int escape = decodeChar(text, start);
                if (consumeDigit(escape)) {
                    drawX += drawTextLine(graphics, expandEscape(escape), drawX, drawY, 20);
                }
                escaped = true;
            }
            if (escaped) {
                continue;
            }
            if (ch == 32) {
                drawX += spaceWidth + letterSpacing;
                continue;
            }
            int charWidth;
            if ((charWidth = getCharWidth(ch)) <= 0) {
                continue;
            }
            // mapChar gives a sequence index, drawn untransformed at the pen.
            paintSequence(graphics, mapChar(ch), drawX, drawY, 0, 0, 0);
            drawX += charWidth + letterSpacing;
        }

        return drawX - x;
    }

    final int drawTextLine(Graphics graphics, byte[] text, int x, int y, int anchor) {
        return drawText(graphics, text, x, y, anchor, 0, stringLength(text));
    }

    /**
     * Lays out into the shared lineOffsets, which drawTextLines reads back when drawing.
     */
    final int drawTextSpan(Graphics graphics, byte[] text, int x, int y, int anchor, int maxWidth, int firstLine,
            int lineCount) {
        return drawTextLines(graphics, text, x, y, anchor, maxWidth, firstLine, lineCount, lineOffsets);
    }

    /**
     * Draws lines from firstLine up to firstLine+lineCount, or to the end when lineCount is 0 or
     * less, and returns how many were requested. Line i spans from offsets[i]+1 to offsets[i+1]
     * inclusive, so each drawn span ends with its break space or newline, which measure as a gap
     * and as nothing.
     */
    final int drawTextLines(Graphics graphics, byte[] text, int x, int y, int anchor, int maxWidth, int firstLine,
            int lineCount, int[] offsets) {
        int lineY = y;
        int length = stringLength(text);
        int totalLines;
        // Flag 4096 turns on word wrap; otherwise lines break only at newlines. With
        // creditsScrolling with cachedTextMode -1, the line count is kept in cachedLineCount until
        // it is reset to -1, so it must be reset when the text or width changes.
        if ((anchor & 4096) != 0) {
            if (World.creditsScrolling) {
                if (cachedTextMode == -1) {
                    if (cachedLineCount == -1) {
                        cachedLineCount = wrapLines(text, 0, length - 1, maxWidth, offsets);
                    }
                    totalLines = cachedLineCount;
                } else {
                    totalLines = wrapLines(text, 0, length - 1, maxWidth, offsets);
                }
            } else {
                totalLines = wrapLines(text, 0, length - 1, maxWidth, offsets);
            }
        } else {
            totalLines = findCharPositions(text, 0, length - 1, '\n', offsets);
        }
        // Drawing reads the static lineOffsets, not the offsets argument.
        int[] drawOffsets = lineOffsets;
        int lastLine;
        int lines = (lastLine = lineCount <= 0 ? totalLines : firstLine + lineCount) - firstLine;
        // The bottom anchor lifts the block so its last line sits at y: three lines of height 12
        // start 24 higher. The centre case for three lines with height and font 12 gives y - 18 +
        // 6, 12 higher. drawText then applies the same anchor to each line.
        if ((anchor & 32) != 0) {
            lineY -= lineHeight * (lines - 1);
        } else if ((anchor & 2) != 0 && lines > 1) {
            lineY = lineY - ((lineHeight * (lines - 1) + getFontHeight()) >> 1) + (getFontHeight() >> 1);
        }
        for (; firstLine < lastLine; firstLine++) {
            if (World.creditsScrolling) {
                // With creditsScrolling, only lines whose top lies between 80-lineHeight and 304
                // are drawn.
                if (lineY > 80 - lineHeight && lineY < 304) {
                    drawText(graphics, text, x, lineY, anchor, drawOffsets[firstLine] + 1,
                            drawOffsets[firstLine + 1] - drawOffsets[firstLine]);
                }
            } else {
                drawText(graphics, text, x, lineY, anchor, drawOffsets[firstLine] + 1,
                        drawOffsets[firstLine + 1] - drawOffsets[firstLine]);
            }
            lineY += lineHeight;
        }

        return lines;
    }

    /**
     * Fills offsets with break positions for text from start to end and returns the line count,
     * with offsets[0] set to start-1 and the last entry to end. Once the line reaches maxWidth it
     * breaks at the last space, and the new line carries the width typed since that space. A word
     * with no space before it on the line is never split, and newlines always break.
     */
    final int wrapLines(byte[] text, int start, int end, int maxWidth, int[] offsets) {
        int lines = 0;
        offsets[0] = start - 1;
        int wordWidth = 0;
        int lineWidth = 0;
        int lastSpace = -1;
        int savedString = stringArgIndex;
        int savedNumber = numberArgIndex;
        int savedPalette = getPaletteIndex();
        for (int pos = start; pos < end; pos = nextCharIndex(text, pos)) {
            int ch = decodeChar(text, pos);
            // With 6-pixel letters and spacing 1 each letter adds 7. For "abc defgh" at maxWidth
            // 50 with a space of 4+1, 'g' brings the line to 54, so it breaks at the space and the
            // new line starts at 28, the width of "defg".
            int advance = getCharWidth(ch) + letterSpacing;
            if (ch == 94) {
                pos = nextCharIndex(text, pos);
                int escape = decodeChar(text, pos);
                if (consumeDigit(escape)) {
                    advance = measureString(expandEscape(escape));
                }
            }
            wordWidth += advance;
            lineWidth += advance;
            if (ch == 32) {
                lastSpace = pos;
                wordWidth = 0;
            }
            if (lineWidth >= maxWidth && lastSpace != -1) {
                offsets[++lines] = lastSpace;
                lastSpace = -1;
                lineWidth = wordWidth;
                continue;
            }
            if (ch == 10) {
                wordWidth = 0;
                offsets[++lines] = pos;
                lastSpace = -1;
                lineWidth = 0;
            }
        }

        stringArgIndex = savedString;
        numberArgIndex = savedNumber;
        setPaletteIndex(savedPalette);
        offsets[++lines] = end;
        return lines;
    }

    /**
     * Records each index of c before end and returns the number of occurrences plus one. For
     * "ab\ncd" with end 4 the offsets are -1, 2, 4 and the result is 2.
     */
    static final int findCharPositions(byte[] text, int start, int end, char c, int[] offsets) {
        int count = 0;
        offsets[0] = start - 1;
        for (int pos = start; pos < end; pos = nextCharIndex(text, pos)) {
            if (decodeChar(text, pos) == c) {
                count++;
                offsets[count] = pos;
            }
        }

        count++;
        offsets[count] = end;
        return count;
    }

    /**
     * Splits seconds into minutes, tens and units for three ^d escapes: 125 gives 2, 0 and 5, so
     * "^d:^d^d" draws 2:05.
     */
    final void drawNumberText(Graphics graphics, byte[] text, int seconds, int x, int y, int anchor) {
        int minutes = seconds / 60;
        int rest = seconds % 60;
        setArgument(minutes, 0);
        setArgument(rest / 10, 1);
        setArgument(rest % 10, 2);
        drawTextLine(graphics, text, x, y, anchor);
    }

    /**
     * Because each call resets the cursor, a set of arguments must be filled before the text that
     * reads them is measured or drawn.
     */
    static final void setArgument(int value, int slot) {
        numberArgs[slot] = value;
        numberArgIndex = 0;
    }

    static final void setStringArg(int value, int slot) {
        stringArgs[slot] = value;
        stringArgIndex = 0;
    }

    /**
     * Returns false for a digit escape, after switching to that palette when it exists, and true
     * when the escape should be expanded. Digits lie below 97, so the first step never changes
     * their result.
     */
    final boolean consumeDigit(int ch) {
        if (ch >= 97) {
            ch = (ch - 97) + 65;
        }
        if (ch >= 48 && ch <= 57) {
            setPaletteIndex(ch - 48);
            return false;
        }
        return true;
    }

    /**
     * d or D takes the next number argument, s or S the next string argument, b or B a fixed
     * chunk, and any other letter returns getEscapeText's null.
     */
    final byte[] expandEscape(int ch) {
        byte[] text = null;
        if (ch == 100 || ch == 68) {
            formatNumber(numberArgs[numberArgIndex]);
            text = numberBuffer;
            numberArgIndex++;
        } else if (ch == 115 || ch == 83) {
            if (stringArgs[stringArgIndex] == -1) {
                text = World.midlet.getAppProperty("MIDlet-Version").getBytes();
            } else {
                text = World.getChunk(stringArgs[stringArgIndex]);
            }
            stringArgIndex++;
        } else if (ch == 98 || ch == 66) {
            text = World.getChunk(8224);
        } else {
            text = getEscapeText(ch);
        }
        return text;
    }

    /**
     * Digits come out least significant first and are then reversed: 305 gives '5','0','3' and
     * becomes "305". Zero is handled on its own, and negative values leave an empty string.
     */
    static final void formatNumber(int value) {
        numberBuffer[numberBuffer.length - 1] = 0;
        if (value == 0) {
            numberBuffer[0] = 48;
            numberBuffer[1] = 0;
            return;
        }
        int length;
        for (length = 0; value > 0; length++) {
            numberBuffer[length] = (byte) (48 + value % 10);
            value /= 10;
        }

        numberBuffer[length] = 0;
        int half = length / 2;
        for (int k = 0; k < half; k++) {
            length--;
            byte swap = numberBuffer[length];
            numberBuffer[length] = numberBuffer[k];
            numberBuffer[k] = swap;
        }

    }

    final byte[] getEscapeText(int ch) {
        return null;
    }

    // Decodes the UTF-8 sequence starting at index.
    static final int decodeChar(byte[] text, int index) {
        // The number of leading 1 bits in the first byte is the sequence length. Continuation
        // bytes give six bits each, the last byte lowest, and the first byte keeps its low
        // 7-minus-length bits. For 0xC3 0xA9 that is 3<<6 | 0x29 = 0xE9. ASCII bytes are returned
        // as they are.
        if ((text[index] & 128) != 0) {
            int count;
            for (count = 0; (text[index] & 128 >> count) != 0; count++) {
            }
            count--;
            int shift = 0;
            int value = 0;
            int last = index + count;
            for (int pos = last; pos > index; pos--) {
                int bits = text[pos] & 63;
                bits <<= 6 * shift;
                value |= bits;
                shift++;
            }

            int lead = text[index] & (255 >> (count + 2));
            lead <<= 6 * shift;
            value |= lead;
            return value;
        } else {
            return text[index];
        }
    }

    /**
     * Skips as many bytes as the first byte has leading 1 bits, or one byte for ASCII.
     */
    static final int nextCharIndex(byte[] text, int index) {
        if ((text[index] & 128) != 0) {
            int count;
            for (count = 0; (text[index] & 128 >> count) != 0; count++) {
            }
            return index + count;
        } else {
            return index + 1;
        }
    }

    /**
     * Indexes at or above paletteCount are ignored, and the current palette stays.
     */
    final void setPaletteIndex(int palette) {
        if (palette < paletteCount) {
            currentPalette = palette;
        }
    }

    final int getPaletteIndex() {
        return currentPalette;
    }

}
