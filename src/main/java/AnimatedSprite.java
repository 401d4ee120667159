/*
 * Draws one sprite either as an animation cell from a FrameTable or as a text string fetched
 * through World.getChunk. update() advances movement, frames or a blink timer, and draw() turns
 * world into screen coordinates before calling render(). Once background layers are added, render
 * keeps the last drawn bounds in layerInfo[0], paints the layers over those old bounds when
 * anything changed, and skips drawing when nothing did. In text mode several fields take other
 * roles: frameIndex is a blink half-period, cycleCount the measured width and textHeight the
 * line-block height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws either a frame-table animation (isAnimation) or a text block. It can keep a background
 * layer stack that erases the previous bounds before a redraw.
 */
public final class AnimatedSprite {
    int x, y;
    int animId;
    /**
     * Index of the current cell within the animation group; in text mode, the blink half-period
     * used by update, with 0 meaning no blinking.
     */
    int frameIndex;
    int frameTimer;
    int transform;
    /**
     * In animation mode a value of zero or more is the sequence to switch to when the current one
     * ends, and -1 lets stateFlags decide between release, hold and loop; in text mode it holds
     * the alignment and wrap bits.
     */
    int drawFlags;
    /**
     * Number of completed loops in animation mode; in text mode layoutText stores the text width
     * here.
     */
    int cycleCount;
    /**
     * Bits 0x01 and 0x02 apply the camera, 0x10, 0x20 and 0x40 choose the clip mode, 0x1000 and
     * 0x2000 mean release or hold at the end, 0x4000 runs a countdown, and 0x1000000 hides the
     * sprite.
     */
    int stateFlags;
    /**
     * Text block height, or the remaining countdown ticks while bit 0x4000 is set.
     */
    int textHeight;
    int paletteIndex;
    /**
     * A nonzero value makes render draw wrapped text with this width instead of a single line.
     */
    int wrapWidth;
    int offsetX, offsetY;
    /**
     * Clip rectangle used under bit 0x40; clipSaved holds the caller's clip so render can restore
     * it afterwards.
     */
    short[] clipRect;
    short[] clipSaved;
    boolean clipActive;
    short[] textArgs;
    FrameTable animData;
    boolean isAnimation;
    private int targetX, targetY;
    private int moveSteps;
    private Object[] layerData;
    // Row 0 holds the cached bounds (x, y, w, h) and the dirty bits; rows 1..2 describe background layers.
    private int[][] layerInfo;

    public AnimatedSprite() {
        this.isAnimation = true;
        clearLayers();
        resetState();
    }

    final void releaseToPool() {
        World.releaseUnit(this.offsetX);
    }

    /**
     * Sets bit 0x10 so that drawWithClip clips through World.clipForHud.
     */
    final void resetAnim() {
        this.animData = null;
        this.clipRect = null;
        this.clipSaved = null;
        resetState();
        this.stateFlags = 0x10;
    }

    /**
     * Returns false for the current sequence, so the running frame is not restarted; resetting
     * drawFlags to -1 drops any pending follow-up sequence.
     */
    final boolean setSequence(int seq) {
        if (seq == this.animId) return false;
        this.animId = seq;
        this.drawFlags = -1;
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.cycleCount = 0;
        return true;
    }

    private void resetState() {
        this.transform = 0;
        resetFlags();
        this.animId = -1;
        this.drawFlags = -1;
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.cycleCount = 0;
        this.offsetY = -1;
        this.moveSteps = 0;
        this.paletteIndex = 0;
    }

    /**
     * Switches to text mode; here frameIndex is the blink half-period, not a cell index.
     */
    final void initFromAnimData(FrameTable data, int flags, int animId, int x, int y, int drawFlags, int wrapWidth, int frameIndex) {
        this.isAnimation = false;
        this.animData = data;
        this.animId = animId;
        this.x = x;
        this.y = y;
        this.drawFlags = drawFlags;
        this.wrapWidth = wrapWidth;
        this.frameIndex = frameIndex;
        this.frameTimer = 0;
        setPalette(flags);
        // Forces both dirty bits, so the next render recomputes the layout (bit 2) and repaints
        // the layers (bit 1), whatever setPalette set.
        if (layerInfo != null) this.layerInfo[0][4] = 3;
    }

    /**
     * Arguments must be applied before measuring, because the measured string depends on them.
     */
    private void layoutText() {
        if (textArgs != null) applyTextArgs();
        byte[] frameData = World.getChunk(this.animId);
        int lineCount = animData.stringLength(frameData);
        if ((drawFlags & 0x1000) != 0) {
            // Each wrapped line is 14 pixels, minus 2 for the last gap; 3 lines give 3*14-2 = 40.
            textHeight = animData.wrapLines(frameData, 0, lineCount - 1, wrapWidth, FrameTable.lineOffsets) * 14 - 2;
            cycleCount = wrapWidth;
        } else {
            wrapWidth = 0;
            textHeight = FrameTable.findCharPositions(frameData, 0, lineCount - 1, '\n', FrameTable.lineOffsets) * 14 - 2;
            cycleCount = animData.measureString(frameData) + 1;
        }
        // Bit 1 centres and bit 8 right-aligns horizontally; a width of 51 centred gives offsetX =
        // -25.
        if ((drawFlags & 1) != 0) offsetX = -(cycleCount >> 1);
        else if ((drawFlags & 8) != 0) offsetX = -cycleCount;
        else offsetX = 0;
        if ((drawFlags & 2) != 0) offsetY = -(textHeight >> 1);
        else if ((drawFlags & 0x20) != 0) offsetY = -textHeight;
        else offsetY = 0;
        // Pads the box by 2 pixels at the top; a centred height of 40 gives offsetY -20-2 = -22
        // and textHeight 42.
        textHeight += 2;
        offsetY -= 2;
    }

    /**
     * Copies the text arguments so the caller can reuse its array. Identical contents leave the
     * layers clean, but any change marks them dirty (3). A different length drops the old copy.
     */
    final void setTextArgs(short[] args) {
        if (textArgs != null) {
            if (args.length != textArgs.length) {
                textArgs = null;
                if (layerInfo != null) layerInfo[0][4] = 3;
            }
            else if (layerInfo != null) {
                boolean changed = false;
                for (int i = 0; i < args.length; i++) {
                    if (args[i] != textArgs[i]) { changed = true; break; }
                }
                if (!changed) return;
                layerInfo[0][4] = 3;
            }
        }
        // A new array is needed on the first call or after a length change set textArgs to null.
        if (textArgs == null) textArgs = new short[args.length];
        System.arraycopy(args, 0, textArgs, 0, args.length);
    }

    /**
     * Loads the arguments into FrameTable's argument slots by position; layoutText and render both
     * call this just before they measure or draw.
     */
    private void applyTextArgs() {
        for (int i = 0; i < textArgs.length; i++)
            FrameTable.setArgument(textArgs[i], i);
    }

    final void clearLayers() {
        this.layerData = null;
        this.layerInfo = null;
    }

    /**
     * The first layer creates the cache with x = Integer.MIN_VALUE, meaning no bounds are stored
     * yet, and both dirty bits set.
     */
    private void addLayer(Object data, int[] params) {
        if (layerInfo == null) {
            layerInfo = new int[3][];
            layerInfo[0] = new int[5];
            layerInfo[0][0] = Integer.MIN_VALUE;
            layerInfo[0][4] = 3;
            layerData = new Object[2];
        }
        // Finds the first free row from 1; layerData is indexed one lower than layerInfo.
        int idx = 1;
        while (layerInfo[idx] != null) idx++;
        layerData[idx - 1] = data;
        layerInfo[idx] = new int[params.length];
        System.arraycopy(params, 0, layerInfo[idx], 0, params.length);
    }

    final void addImageLayer(Image img, int x, int y) {
        addLayer(img, new int[]{2, x, y});
    }

    final void addFillLayer(int color, int x, int y, int w, int h) {
        // Forces the colour fully opaque. Passing -1 as x makes drawLayer fill the whole cached
        // bounds instead of this rectangle.
        addLayer(null, new int[]{3, 0xFF000000 | (color & 0xFFFFFF), x, y, w, h});
    }

    /**
     * Paints layer idx and then each later layer in order, clipped to the cached bounds, so only
     * the area last drawn is covered. It returns false when there is no such layer or no cached
     * bounds, and nothing is drawn then.
     */
    final boolean drawLayer(Graphics g, int idx) {
        if (idx > 2 || layerInfo[0][0] == Integer.MIN_VALUE || layerInfo[idx] == null) return false;
        int type = layerInfo[idx][0];
        g.setClip(layerInfo[0][0], layerInfo[0][1], layerInfo[0][2], layerInfo[0][3]);
        switch (type) {
            case 1:
                FrameTable layer = (FrameTable) layerData[idx - 1];
                layer.paintSequence(g, layerInfo[idx][1], layerInfo[idx][2], layerInfo[idx][3], 0, 0, 0);
                break;
            case 2:
                g.drawImage((Image) layerData[idx - 1], layerInfo[idx][1], layerInfo[idx][2], 0);
                break;
            case 3:
                if (layerInfo[idx][2] == -1) {
                    g.setColor(layerInfo[idx][1]);
                    g.fillRect(layerInfo[0][0], layerInfo[0][1], layerInfo[0][2], layerInfo[0][3]);
                } else {
                    g.setColor(layerInfo[idx][1]);
                    g.fillRect(layerInfo[idx][2], layerInfo[idx][3], layerInfo[idx][4], layerInfo[idx][5]);
                }
                break;
        }
        drawLayer(g, idx + 1);
        return true;
    }

    final void setPosition(int x, int y) { this.x = x; this.y = y; }

    /**
     * Each update moves 1/steps of the remaining distance; with 0 to 10 in 3 steps this gives 3,
     * then 6, then 10. The last step divides by 1, so the sprite ends exactly on the target.
     */
    final void moveTo(int x, int y, int steps) {
        this.targetX = x;
        this.targetY = y;
        this.moveSteps = steps;
    }

    final boolean isMoveFinished() { return moveSteps == 0; }

    /**
     * drawFlags is written after setSequence because setSequence resets it to -1.
     */
    final boolean setFrameWithFlags(int seq, int flags) {
        if (seq != animId) {
            setSequence(seq);
            this.drawFlags = flags;
            return true;
        }
        this.drawFlags = flags;
        return false;
    }

    /**
     * True after at least one full loop, at the moment the next cycle starts.
     */
    final boolean isFinished() {
        return cycleCount >= 1 && frameIndex == 0 && frameTimer == 0;
    }

    /**
     * Converts rect to a screen clip. When the clamped left edge lies right of the rect's
     * camera-relative x, the width shrinks by the difference, floored at 0. The height is cut to
     * the lower limit, and a top at or below 304 gives a zero-height clip.
     */
    static final void clipToViewport(Graphics g, short[] rect) {
        int sx = World.clampToViewX(rect[0]);
        int sy = World.clampToViewY(rect[1]);
        int w = rect[2], h = rect[3];
        if (sx > rect[0] - (World.cameraX - 120 + 0) + 0) {
            w -= sx - (rect[0] - (World.cameraX - 120 + 0) + 0);
            if (w < 0) w = 0;
        }
        if (sy + h > World.cameraY - 144 + 288) h = World.cameraY - 144 + 288 - sy;
        if (sy >= 304) g.setClip(sx, sy, w, 0);
        else if (sy + h > 304) g.setClip(sx, sy, w, 304 - sy);
        else g.setClip(sx, sy, w, h);
    }

    /**
     * Checks 0x40 first, then 0x10, then 0x20; with none set the clip is left as it is. Only mode
     * 0x40 saves the old clip, and clipActive tells render to restore it.
     */
    final void drawWithClip(Graphics g) {
        clipActive = false;
        if ((stateFlags & 0x40) != 0) {
            clipSaved[0] = (short) g.getClipX();
            clipSaved[1] = (short) g.getClipY();
            clipSaved[2] = (short) g.getClipWidth();
            clipSaved[3] = (short) g.getClipHeight();
            clipActive = true;
            clipToViewport(g, clipRect);
        } else if ((stateFlags & 0x10) != 0) {
            World.clipForHud(g, false);
        } else if ((stateFlags & 0x20) != 0) {
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Returns whether the sprite is visible. With clip set and nothing changed it returns without
     * drawing, because the previous picture is still on screen.
     */
    final boolean render(Graphics g, int sx, int sy, boolean clip) {
        boolean visible = animId != -1 && animData != null && (stateFlags & 0x1000000) == 0;
        if (layerInfo != null) {
            boolean wasFlat = layerInfo[0][0] != Integer.MIN_VALUE;
            boolean dirty = (layerInfo[0][4] & 1) != 0;
            boolean static_ = (layerInfo[0][4] & 2) != 0;
            // The dirty bits are read, then cleared here, so they trigger only one redraw.
            layerInfo[0][4] = 0;
            if (!isAnimation && static_) layoutText();
            int[] bounds = new int[4];
            if (visible) {
                if (isAnimation) {
                    // measureFrameAt fills corners; the next two lines turn them into width and
                    // height.
                    animData.measureFrameAt(bounds, animId, frameIndex, sx, sy, transform, 0, 0);
                    bounds[2] -= bounds[0];
                    bounds[3] -= bounds[1];
                } else {
                    bounds[0] = sx + offsetX;
                    bounds[1] = sy + offsetY;
                    bounds[2] = cycleCount;
                    bounds[3] = textHeight;
                }
            }
            if (clip) {
                boolean boundsChanged = true;
                // For an animation a frameTimer of 0 means a new cell, which always counts as
                // changed; visibility changes and moved bounds also count.
                if (!dirty && (isAnimation && frameTimer != 0 || !isAnimation) &&
                        wasFlat == visible &&
                        bounds[0] == layerInfo[0][0] && bounds[1] == layerInfo[0][1] &&
                        bounds[2] == layerInfo[0][2] && bounds[3] == layerInfo[0][3])
                    boundsChanged = false;
                if (!boundsChanged) return visible;
                // The old area is covered with the layers first, then the caller's clip is
                // restored.
                if (wasFlat) {
                    int[] saved = new int[4];
                    saved[0] = g.getClipX();
                    saved[1] = g.getClipY();
                    saved[2] = g.getClipWidth();
                    saved[3] = g.getClipHeight();
                    if (drawLayer(g, 1)) g.setClip(saved[0], saved[1], saved[2], saved[3]);
                }
            }
            if (visible) {
                layerInfo[0][0] = bounds[0];
                layerInfo[0][1] = bounds[1];
                layerInfo[0][2] = bounds[2];
                layerInfo[0][3] = bounds[3];
            } else layerInfo[0][0] = Integer.MIN_VALUE;
        }
        if (!visible) return false;
        animData.setPaletteIndex(paletteIndex);
        drawWithClip(g);
        if (isAnimation) {
            animData.paintCell(g, animId, frameIndex, sx, sy, transform, 0, 0);
        } else {
            if (textArgs != null) applyTextArgs();
            if (wrapWidth != 0)
                animData.drawTextSpan(g, World.getChunk(animId), sx, sy, drawFlags, wrapWidth, 0, -1);
            else
                animData.drawTextLine(g, World.getChunk(animId), sx, sy, drawFlags);
        }
        if (clipActive) g.setClip(clipSaved[0], clipSaved[1], clipSaved[2], clipSaved[3]);
        return true;
    }

    /**
     * Bits 0x01 and 0x02 subtract the camera position; without them x and y are already screen
     * coordinates.
     */
    final boolean draw(boolean clip) {
        int x = this.x, y = this.y;
        if ((stateFlags & 0x01) != 0) x = x - (World.cameraX - 120 + 0) + 0;
        if ((stateFlags & 0x02) != 0) y = y - (World.cameraY - 144) + 16;
        return render(World.screenGraphics, x, y, clip);
    }

    final void update() {
        if (moveSteps != 0) {
            x += (targetX - x) / moveSteps;
            y += (targetY - y) / moveSteps;
            moveSteps--;
        }
        if (!isAnimation) {
            // Text sprites blink: visible for frameIndex ticks, hidden for the next frameIndex ticks.
            if (frameIndex > 0) {
                // With frameIndex 3, ticks 0 to 2 show the text and ticks 3 to 5 hide it,
                // repeating.
                if ((frameTimer++) % (frameIndex << 1) < frameIndex) { clearFlag(0x1000000); return; }
                setFlag(0x1000000);
            }
            return;
        }
        // The countdown ticks once per update and releases the sprite when it reaches 0.
        if ((stateFlags & 0x4000) != 0) {
            if (textHeight > 0) textHeight--;
            if (textHeight <= 0) { releaseToPool(); return; }
        }
        int duration = animData.frameDuration(animId, frameIndex);
        frameTimer++;
        if (frameTimer < duration) return;
        advanceFrame();
    }

    /**
     * At the end of a group the checks run in this order: a follow-up sequence in drawFlags, then
     * release (0x1000), then hold on the last cell (0x2000), and otherwise loop with cycleCount
     * raised.
     */
    final void advanceFrame() {
        frameTimer = 0;
        frameIndex++;
        if (frameIndex >= animData.getGroupSize(animId)) {
            if (drawFlags >= 0) { setSequence(drawFlags); return; }
            if ((stateFlags & 0x1000) != 0) { releaseToPool(); return; }
            if ((stateFlags & 0x2000) != 0) { frameIndex = animData.getGroupSize(animId) - 1; return; }
            frameIndex = 0;
            cycleCount++;
        }
    }

    /**
     * The arrays are allocated once and reused by later calls.
     */
    final void setClip(int x, int y, int w, int h) {
        setFlag(0x40);
        if (clipRect == null) clipRect = new short[4];
        if (clipSaved == null) clipSaved = new short[4];
        Actor.setRect(clipRect, x, y, w, h);
    }

    public final void setLayerMode(int mode) { this.wrapWidth = mode; }
    public final void setOffsetX(int ox) { this.offsetX = ox; }
    public final void setOffsetY(int oy) { this.offsetY = oy; }
    public final int getOffsetY() { return offsetY; }

    final void setClipMode(int bitsToSet, int bitsToClear) {
        this.stateFlags &= ~bitsToClear;
        this.stateFlags |= bitsToSet;
    }

    final void shift(int dy) { y += dy; }
    final void setLastFrame() { frameIndex = animData.getGroupSize(animId) - 1; }
    final void restart() { frameIndex = 0; frameTimer = 0; cycleCount = 0; }
    final void setFlag(int f) { stateFlags = stateFlags | f; }
    final void clearFlag(int f) { stateFlags = stateFlags & ~f; }
    final boolean hasFlag(int f) { return (stateFlags & f) != 0; }
    final void resetFlags() { stateFlags = 0; }

    /**
     * Only bit 1 is set: a palette change needs a repaint but no new layout.
     */
    final void setPalette(int paletteIndex) {
        if (this.paletteIndex != paletteIndex && layerInfo != null) layerInfo[0][4] = 1;
        this.paletteIndex = paletteIndex;
    }

    /**
     * Clears bits 0x1000 to 0x4000, then sets 0x4000, so the countdown replaces the end-of-group
     * release and hold.
     */
    final void setLoopState(int len) { this.textHeight = len; setClipMode(0x4000, 0x7000); }
}
