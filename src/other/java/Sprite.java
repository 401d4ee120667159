/*
 * Runs every in-level object. Each instance holds a fixed-point position (8 fractional bits), a
 * flag word, an animation mode and frame, and 32 short attribute slots, and may be backed by a
 * record in Game.spriteData. activate binds an instance to a pool slot and optionally a record,
 * and reset initialises it. Each tick, think dispatches on type to a per-type update, advanceFrame
 * steps the animation and paint draws it; a type 1 instance hands off to Game.player's tick,
 * updateState and the state handlers after it. Movement is resolved against an 8x8 tile grid
 * cached by loadLevelBounds: move and clipToTiles push boxes out of solid tiles, and the update
 * methods read static probe fields straight after Game.runSpriteScript(0). Much shared state is
 * static, including the nearest-enemy and camera-target slots that enemies claim and the player's
 * tick clears, and hitResult, which applyHit, strike and tryParry leave for their callers.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    /**
     * Pool slot this instance occupies, negative while free; activate refuses an instance whose
     * slot is already set, and release and disable return early for a free one.
     */
    int slot;
    /**
     * Record in Game.spriteData that this instance mirrors, or negative for spawned objects;
     * getAttr then yields 0 for record keys and setAttr ignores them.
     */
    int dataIndex;
    int type;
    /**
     * x and y are fixed-point with 8 fractional bits: 300 px is stored as 76800, and x >> 8
     * recovers the pixel that box offsets are added to.
     */
    int x;
    int y;
    /**
     * Index into the per-layer animation tables (frameSpanData, paletteA, paletteB, glyphRuns,
     * colorTable); a negative layer makes setMode and advanceFrame skip all frame work.
     */
    int layer;
    int mode;
    /**
     * Flag word read through hasFlag, setFlags and clearFlags, which drop the top two bits of
     * every mask, so -2147483647 addresses bit 0 (facing left, set by face) and 1207959552
     * addresses bit 27 (set by advanceFrame when a mode's last frame ends).
     */
    int flags;
    /**
     * Velocities and accelerations in the same fixed-point units as x and y; loadPhysics seeds
     * them from the mode's entry in colorTable.
     */
    int vx;
    int vy;
    int ax;
    int ay;
    /**
     * frameTick counts ticks on the current frame, which lasts the low 6 bits of its frameSpanData
     * entry.
     */
    int frame;
    int frameTick;
    int speed;
    /**
     * Ticks in the current behaviour; most state changes zero it, so comparisons such as timer >
     * 36 measure time spent in one state.
     */
    int timer;
    int hp;
    /**
     * nextState is the mode an update asks for, applied through setMode once the update has run;
     * state selects the branch of the update switch.
     */
    int nextState;
    int state;
    /**
     * Per-instance slots addressed by keys carrying bit 8192; loadFrame fills slots 22-31 with the
     * current frame's box edges, and slot 1 holds a per-type value such as the rest line of type 8
     * or the mode for player state 7.
     */
    short[] attributes = new short[32];
    static int killCount;
    /**
     * Shared scratch rectangles as {left, top, right, bottom}; every box computation overwrites
     * them, so a result must be used before the next call that fills the same array.
     */
    static short[] rectA = new short[4];
    static short[] rectB = new short[4];
    static short[] rectTmp = new short[4];
    /**
     * Pixel size, tile size and tile bytes of the collision layer, cached by loadLevelBounds; one
     * tile covers 8x8 pixels.
     */
    static int viewWidth;
    static int viewHeight;
    static byte[] tileData;
    static int tileCols;
    static int tileRows;
    /**
     * Box 1 before and after a move, passed to clipToTiles as dest and src.
     */
    static short[] predictRect = new short[4];
    static short[] currentRect = new short[4];
    /**
     * Correction computed by clipToTiles, in pixels during the method and fixed-point when it
     * returns.
     */
    static int slideX;
    static int slideY;
    /**
     * Inputs for countFreeTiles: step between lines, step between cells of a line, number of
     * lines, cells per line, and the index the first step starts from.
     */
    static int scanStep;
    static int scanStride;
    static int scanCount;
    static int scanLen;
    static int scanStart;
    /**
     * Probe results that the update methods read right after Game.runSpriteScript(0); front and
     * behind are relative to the direction of travel.
     */
    static boolean blocked;
    static boolean wallAhead;
    static boolean wallBehind;
    static boolean floorBelow;
    static boolean groundBelow;
    static boolean ledgeAhead;
    static boolean leftEdgeSolid;
    static boolean rightEdgeSolid;
    static boolean hazardBelow;
    static boolean pitAhead;
    /**
     * Fixed-point hang position beside a tile with low nibble 11 found in the column ahead or the
     * row above.
     */
    static int pitX;
    static int pitY;
    static boolean pitBehind;
    static boolean pathClear;
    /**
     * Fixed-point position and facing for stepping down beside a nibble-11 tile found in the row
     * under the box.
     */
    static int pitTargetX;
    static int pitTargetY;
    static int pitDir;
    /**
     * Set when the tile under the box's front corner has low nibble 7 and the next tile onward is
     * solid; anchorX is the fixed-point x of that corner tile's outer pixel.
     */
    static boolean hasAnchor;
    static int anchorX;
    /**
     * Outcome of the latest applyHit, strike or tryParry: 1 hit taken, 0 no effect on that type,
     * -1 hit refused or the target killed or already dead.
     */
    public static int hitResult;
    static int startHp;
    /**
     * Movement checks for the player, reset by setState, widened by the state handlers and read by
     * tick: 1 cancels horizontal motion at a wall ahead, 2 at a wall behind, 4 runs the ground and
     * pit checks, 8 snaps against blocking sprites, 16 moves without tile clipping.
     */
    static int actionFlags;
    /**
     * Whether the player is engaged with an enemy; most writes are paired with Game.needsRedraw.
     */
    static boolean chasing;
    /**
     * Closest enemy on each side of the player by box centre, claimed by claimNearest during enemy
     * updates and cleared at the end of the player's tick.
     */
    static Sprite nearestLeft;
    static Sprite nearestRight;
    static Sprite grabTarget;
    /**
     * Camera hint bytes that flushCamera uses when cameraHint leaves them zero; setState restores
     * 780.
     */
    static int defaultLimit;
    /**
     * Cleared by every setState call and set again by several of its cases and the airborne
     * handlers; strike keeps the caller's value across its own setState.
     */
    static boolean lastInput;
    /**
     * Ticks during which strike ignores attackers other than the player itself; tick decrements it
     * first.
     */
    static int cooldown;
    static int prevState;
    /**
     * One-shot camera request zeroed by flushCamera: low byte vertical offset, second byte
     * horizontal lead, top byte mode bits.
     */
    static int cameraHint;
    /**
     * Enemies claimed by claimNearestSide on each side of the player; flushCamera centres between
     * the player and a lone target, and tick clears both.
     */
    static Sprite leftTarget;
    static Sprite rightTarget;
    /**
     * When true, tick skips flushCamera for that tick.
     */
    public static boolean inputHeld;

    /**
     * Claims this instance for slot and returns false if it is already active. A negative index
     * gives a record-less object whose flags become exactly the bit 3 value. With a record, byte 1
     * supplies the flags and, unless force is set, a record carrying bit 1 (written by disable) is
     * refused, so removed objects stay removed.
     */
    final boolean activate(int slot, int index, boolean force)
    {
        if (this.slot >= 0) return false;
        this.dataIndex = index;
        if (this.dataIndex >= 0) {
            this.flags = this.getAttr((short) 16385);
            if (!force && this.hasFlag(-2147483646)) return false;
            this.type = this.getAttr((short) 16384);
            // Record bytes 4-5 (x) and 6-7 (y) form a big-endian pixel value, shifted to
            // fixed-point: bytes 1 and 44 give 300 px, stored as 76800.
            this.x = ((this.getAttr((short) 16388) << 8) + (this.getAttr((short) 16389) & 255)) << 8;
            this.y = ((this.getAttr((short) 16390) << 8) + (this.getAttr((short) 16391) & 255)) << 8;
            this.layer = Game.layoutBytes[(int) this.type];
            // Byte 3 is the mode; think writes it back for types whose colorFlags carry bit 32, so
            // their animation resumes where it stopped.
            this.mode = this.getAttr((short) 16387);
        } else this.flags = -2147483640;
        this.slot = slot;
        return true;
    }

    /**
     * Frees the slot unless bit 7 is set; returns whether it was freed.
     */
    final boolean release()
    {
        if (this.slot < 0) return false;
        if (this.hasFlag(-2147483520)) return false;
        this.slot = -1;
        return true;
    }

    /**
     * Clears motion, timer and attribute slots, then applies the stored mode with bit 25 set so
     * setMode also loads physics. Type, layer and position must already be set, because the type
     * switch reads them.
     */
    final void reset()
    {
        this.vx = 0;
        this.vy = 0;
        this.ax = 0;
        this.ay = 0;
        this.speed = (int) Game.flagBytes[(int) this.type];
        this.timer = 0;
        for (int n = 0; n < 32; ++n) this.attributes[n] = 0;
        // State -1 matches no branch in the update switches until a type case below or later code
        // chooses one.
        this.state = -1;
        this.setFlags(1107296256);
        this.setMode(this.mode);
        switch (this.type) {
        case 3:
            // Bit 8 is the flag paint requires before drawing a type 3 object, so it starts
            // hidden.
            this.clearFlags(1073742080);
            break;
        case 8:
            // Slot 1 becomes the rest line (the box top in pixels), and the tiles under box 1 get
            // bit 64, which makes them read as solid until updateChaser clears them.
            this.setAttr((short) 8193, (this.y >> 8) + this.getAttr((short) 8221));
            this.computeBox(1, rectA);
            fillTiles(rectA, 64, true);
            this.state = 0;
            break;
        case 5:
            this.speed = 0;
            break;
        case 10:
            this.setAction(0);
            // enterWorld drops the object onto the floor below; hp 3 is mirrored to
            // Game.totalPieces.
            this.enterWorld();
            this.hp = 3;
            Game.totalPieces = this.hp;
            break;
        case 9:
            // A spawned fighter without a record starts facing the player.
            if (this.dataIndex < 0) this.face(Game.player.x - this.x);
            this.state = 1;
            // Starting hp comes from record byte 13.
            this.hp = this.getAttr((short) 16397);
            Game.totalPieces = this.hp;
            this.enterWorld();
            break;
        }
        // resetLevel runs on Game.player, not necessarily on this instance.
        if (this.isPlayer()) Game.player.resetLevel();
    }

    final boolean isPlayer()
    {
        return this.type == 1;
    }

    /**
     * Removes this instance from the nearest-enemy slots so a freed object cannot be targeted on a
     * later tick.
     */
    final void clearNeighbors()
    {
        if (nearestLeft == this) nearestLeft = null;
        if (nearestRight == this) nearestRight = null;
    }

    /**
     * Draws the current frame offset by the camera position; a type 1 instance is drawn by
     * Game.player's render instead.
     */
    final void paint(Graphics graphics)
    {
        if (this.isPlayer()) {
            Game.player.render(graphics);
            return;
        }
        switch (this.type) {
        case 3:
            // Type 3 is drawn only while bit 8 is set, its mode is not 10 and the level index is
            // not 2; otherwise it returns without drawing.
            if (this.hasFlag(1073742080) && this.mode != 10 && Game.levelIndex != 2) break;
            return;
        case 8:
            // Passes the rest line, converted to screen coordinates, to Game as the clip top.
            Game.clipDirty = true;
            Game.clipTop = this.getAttr((short) 8193) - Game.viewY;
            break;
        case 9:
            Game.setAnim(0, Game.fontIndex[Game.layoutBytes[(int) this.type]]);
            break;
        }
        int saved = 0;
        // Types 9 and 10 are drawn 4 px higher (1024 in fixed-point); y is put back after drawing
        // so the world position is unchanged.
        if (this.type == 9 || this.type == 10) {
            saved = -1024;
            this.y += -1024;
        }
        // Bits 6-15 of the frame entry select the image; the low 6 bits are the frame length.
        int index = Game.frameSpanData[this.layer][this.mode][this.frame] >> 6 & 1023;
        Game.drawAnimFrame(index, (this.x >> 8) - Game.viewX, (this.y >> 8) - Game.viewY, this.hasFlag(-2147483647), this.layer);
        if (saved != 0) this.y -= saved;
    }

    /**
     * Per-tick dispatch by type; types without a case do nothing here.
     */
    final void think()
    {
        if (this.isPlayer()) {
            Game.player.tick();
            return;
        }
        switch (this.type) {
        case 2:
            this.updatePickup();
            break;
        case 3:
            this.updateEnemy();
            break;
        case 5:
            this.updateDoor();
            break;
        case 6:
            this.updateTrigger();
            break;
        case 7:
            this.updatePatrol();
            break;
        case 8:
            this.updateChaser();
            break;
        case 9:
            this.updateFighter();
            break;
        case 10:
            this.updateBoss();
            break;
        }
        // Saves the mode into record byte 3, where activate reads it back.
        if (this.dataIndex >= 0 && (Game.colorFlags[(int) this.type] & 32) != 0) this.setAttr((short) 16387, this.mode);
    }

    /**
     * Counts ticks on the current frame and moves on once the frame length is reached. Past the
     * last frame it sets bit 27, then stays on the last frame when bit 26 is set or loops to frame
     * 0 otherwise. Example: a 3-frame mode whose frames last 2 ticks sets bit 27 on the sixth
     * call.
     */
    final void advanceFrame()
    {
        if (this.layer < 0 || this.mode < 0) return;
        ++this.frameTick;
        if (this.frameTick < (Game.frameSpanData[this.layer][this.mode][this.frame] & 63)) return;
        this.frameTick = 0;
        ++this.frame;
        if (this.frame < Game.frameSpanCounts[this.layer][this.mode]) this.loadFrame();
        else {
            this.setFlags(1207959552);
            // Holding steps back to the last frame; bit 27 stays set until setMode clears it.
            if (this.hasFlag(1140850688)) --this.frame;
            else {
                this.frame = 0;
                this.loadFrame();
            }
        }
    }

    /**
     * Switches animation: restarts frame and tick, clears the finished bit 27 and loads frame 0's
     * boxes. Physics are loaded only while bit 25 is already set, and bit 25 is set afterwards. A
     * negative layer or mode only stores the mode.
     */
    final void setMode(int mode)
    {
        this.mode = mode;
        if (this.layer < 0 || mode < 0) return;
        this.frame = 0;
        this.frameTick = 0;
        this.clearFlags(1207959552);
        this.loadFrame();
        if (this.hasFlag(1107296256)) this.loadPhysics();
        this.setFlags(1107296256);
    }

    /**
     * Reads the frame's two box records, four signed bytes each (left, top, right, bottom), and
     * stores them as box 1 in slots 28-31 and box 2 in slots 24-27; slots 22 and 23 get the front
     * and back edge of box 1. Facing left negates and swaps the horizontal edges: left -10, right
     * 6 becomes left -6, right 10, front -6, back 10.
     */
    final void loadFrame()
    {
        int index = Game.frameSpanData[this.layer][this.mode][this.frame] >> 6 & 1023;
        byte[] boxA = Game.paletteA[this.layer];
        byte[] boxB = Game.paletteB[this.layer];
        // glyphRuns holds two record numbers per image, each scaled by 4 to a byte offset in its
        // palette table.
        int offA = (Game.glyphRuns[this.layer][index << 1] & 255) << 2;
        int offB = (Game.glyphRuns[this.layer][(index << 1) + 1] & 255) << 2;
        this.setAttr((short) 8221, boxA[offA + 1]);
        this.setAttr((short) 8223, boxA[offA + 3]);
        this.setAttr((short) 8217, boxB[offB + 1]);
        this.setAttr((short) 8219, boxB[offB + 3]);
        if (this.hasFlag(-2147483647)) {
            this.setAttr((short) 8220, -boxA[offA + 2]);
            this.setAttr((short) 8222, -boxA[offA]);
            this.setAttr((short) 8216, -boxB[offB + 2]);
            this.setAttr((short) 8218, -boxB[offB]);
            this.setAttr((short) 8214, -boxA[offA + 2]);
            this.setAttr((short) 8215, -boxA[offA]);
        } else {
            this.setAttr((short) 8220, boxA[offA]);
            this.setAttr((short) 8222, boxA[offA + 2]);
            this.setAttr((short) 8216, boxB[offB]);
            this.setAttr((short) 8218, boxB[offB + 2]);
            this.setAttr((short) 8214, boxA[offA + 2]);
            this.setAttr((short) 8215, boxA[offA]);
        }
    }

    /**
     * Reads vx, vy, ax and ay from the layer's colorTable at the entry frameSpanFlags gives for
     * the mode; the x components are negated when facing left.
     */
    final void loadPhysics()
    {
        short[] table = Game.colorTable[this.layer];
        int index = Game.frameSpanFlags[this.layer][this.mode] << 2;
        this.vx = table[index];
        this.vy = table[index + 1];
        this.ax = table[index + 2];
        this.ay = table[index + 3];
        if (this.hasFlag(-2147483647)) {
            this.vx = -this.vx;
            this.ax = -this.ax;
        }
    }

    /**
     * Copies box 1 (which == 1) or box 2 (any other value) into box and offsets it by the pixel
     * position, returning box for chaining; at 100 px, a left edge of -10 becomes 90.
     */
    final short[] computeBox(int which, short[] box)
    {
        System.arraycopy(this.attributes, (which == 1) ? 8220 & 255 : 8216 & 255, box, 0, 4);
        int dx = this.x >> 8;
        int dy = this.y >> 8;
        box[0] += dx;
        box[2] += dx;
        box[1] += dy;
        box[3] += dy;
        return box;
    }

    /**
     * True only when every bit of the masked value is set; the mask 0x3FFFFFFF removes the top two
     * bits, so constants differing only there address the same flags.
     */
    final boolean hasFlag(int bits)
    {
        bits &= 1073741823;
        return (this.flags & bits) == bits;
    }

    final void setFlags(int bits)
    {
        this.flags |= (bits & 1073741823);
    }

    final void clearFlags(int bits)
    {
        this.flags &= ~(bits & 1073741823);
    }

    /**
     * Keys with bit 8192 read instance slot key & 255; other keys read byte key & 255 of the
     * record, or 0 without one. A stored 200 comes back as -56 because setAttr casts to byte.
     */
    final short getAttr(short key)
    {
        if ((key & 8192) != 0) return this.attributes[key & 255];
        if (this.dataIndex < 0) return 0;
        return (short) Game.spriteData[(key & 255) + Game.spriteOffsets[this.dataIndex]];
    }

    final void setAttr(short key, int value)
    {
        if ((key & 8192) != 0) {
            this.attributes[key & 255] = (short) value;
            return;
        }
        if (this.dataIndex >= 0) Game.spriteData[(key & 255) + Game.spriteOffsets[this.dataIndex]] = (byte) value;
    }

    /**
     * Tile value keeping the low nibble and bit 64; anything off the grid reads 15, which counts
     * as solid for the >= 10 tests used throughout.
     */
    static final int tileAt(int tx, int ty)
    {
        if (tx < 0 || tx >= tileCols || ty < 0 || ty >= tileRows) return 15;
        return tileData[ty * tileCols + tx] & 79;
    }

    /**
     * Sets or clears the given bits in every tile box covers. The box is first passed to
     * Game.offsetRect with 4, 4, then converted to tile units in place, so the caller's array is
     * changed; rows and columns run up to but excluding bottom and right.
     */
    static final void fillTiles(short[] box, int value, boolean set)
    {
        Game.offsetRect(box, 4, 4);
        box[0] /= 8;
        box[2] /= 8;
        box[1] /= 8;
        box[3] /= 8;
        int index = tileCols * box[1] + box[0];
        int rowIndex = index;
        // Inverting turns value into an AND mask, so clearing 64 ANDs with ~64.
        if (!set) value ^= -1;
        for (int y = box[1]; y < box[3]; ++y) {
            int x = index;
            for (int n = box[0]; n < box[2]; ++n) {
                if (set) tileData[x] |= value;
                else tileData[x] &= value;
                ++x;
            }
            rowIndex += tileCols;
            index = rowIndex;
        }
    }

    /**
     * Turns the object around while keeping box 1 in place. Other types shift x by left + right:
     * at 100 px with left -10 and right 6, x becomes 96, and the new edges -6 and 10 still cover
     * 90..106. Front and back slots are negated in place, box 2's edges are swapped and negated,
     * then facing, vx and ax flip. The player (type 1) keeps x.
     */
    final void mirror()
    {
        short first = this.getAttr((short) 8220);
        short second = this.getAttr((short) 8222);
        if (this.type != 1) this.x += first + second << 8;
        this.setAttr((short) 8220, -second);
        this.setAttr((short) 8222, -first);
        first = this.getAttr((short) 8214);
        second = this.getAttr((short) 8215);
        this.setAttr((short) 8214, -first);
        this.setAttr((short) 8215, -second);
        first = this.getAttr((short) 8216);
        second = this.getAttr((short) 8218);
        this.setAttr((short) 8216, -second);
        this.setAttr((short) 8218, -first);
        this.face(-this.facingSign());
        this.vx = -this.vx;
        this.ax = -this.ax;
    }

    /**
     * Negative dir faces left, positive faces right, zero keeps the current facing.
     */
    final void face(int dir)
    {
        if (dir < 0) {
            this.setFlags(-2147483647);
            return;
        }
        if (dir > 0) this.clearFlags(-2147483647);
    }

    final void alignTo(Sprite other)
    {
        this.face(other.x - this.x);
    }

    final int facingSign()
    {
        if (this.hasFlag(-2147483647)) return -1;
        return 1;
    }

    /**
     * True when other lies the way this instance faces: facing right it needs this.x < other.x,
     * facing left this.x >= other.x. XOR with 1 keeps the sign of the difference and XOR with -1
     * inverts it.
     */
    final boolean isLeftOf(Sprite other)
    {
        if ((this.x - other.x ^ this.facingSign()) < 0) return true;
        return false;
    }

    /**
     * Overlap of both objects' box 1, using the shared rectA and rectB.
     */
    final boolean canReach(Sprite other)
    {
        this.computeBox(1, rectA);
        other.computeBox(1, rectB);
        return Game.rectsOverlap(rectA, rectB);
    }

    /**
     * Tests the player's box 1 against the bounds Game.spriteBounds gives for this record.
     */
    final boolean canReachPlayer()
    {
        Game.player.computeBox(1, rectA);
        Game.spriteBounds(this.dataIndex, rectB);
        return Game.rectsOverlap(rectA, rectB);
    }

    /**
     * Caches layer 2 as the collision grid; tileAt, fillTiles, clipToTiles and scanSurface read
     * only these statics, so the cache must be filled before they are used.
     */
    public static final void loadLevelBounds()
    {
        viewWidth = Game.layerPixWidths[2];
        viewHeight = Game.layerPixHeights[2];
        tileCols = Game.layerWidths[2];
        tileRows = Game.layerHeights[2];
        tileData = Game.layerData[2];
    }

    /**
     * Moves by fixed-point deltas, then pushes box 1 out of solid tiles. The before-box is
     * narrowed to its centre column, so clipToTiles scans outward from that column to each side
     * the new box reaches. A nonzero correction also truncates that axis to a whole pixel.
     */
    final void move(int dx, int dy)
    {
        this.computeBox(1, predictRect);
        this.x += dx;
        this.y += dy;
        this.computeBox(1, currentRect);
        predictRect[0] = predictRect[2] = (short) ((predictRect[0] + predictRect[2]) / 2);
        predictRect[0] = predictRect[2] = (short) ((predictRect[0] + predictRect[2]) / 2);
        clipToTiles(predictRect, currentRect, true);
        if (slideX != 0) {
            this.x += slideX;
            this.x &= -256;
        }
        if (slideY != 0) {
            this.y += slideY;
            this.y &= -256;
        }
    }

    /**
     * Computes slideX and slideY that move src, the box after moving, back out of solid tiles and
     * off the level's left and right borders, using dest, the box before moving. On each side
     * where src reaches past dest it counts free tile lines from dest outward with countFreeTiles;
     * if fewer are free than src covers, that edge is placed against the first solid line. With
     * slide set, a horizontal correction also shifts the column range the vertical scans use.
     */
    static final void clipToTiles(short[] dest, short[] src, boolean slide)
    {
        if (src == null) return;
        // Without dest, a single point is built in predictRect: src's centre when both top corners
        // are equally solid, otherwise the top corner on the open side.
        if (dest == null) {
            dest = predictRect;
            int leftSolid = (tileAt(src[0] / 8, src[1] / 8) >= 10) ? 1 : 0;
            int rightSolid = (tileAt(src[2] / 8, src[1] / 8) >= 10) ? 1 : 0;
            if (leftSolid == rightSolid) {
                dest[0] = dest[2] = (short) ((src[0] + src[2]) / 2);
                dest[1] = dest[3] = (short) ((src[1] + src[3]) / 2);
            } else if (leftSolid != 0) {
                dest[0] = dest[2] = src[2];
                dest[1] = dest[3] = src[1];
            } else {
                dest[0] = dest[2] = src[0];
                dest[1] = dest[3] = src[1];
            }
        }
        slideX = 0;
        slideY = 0;
        // Border clamp: a left edge of -3 gives slideX 4.
        if (src[0] < 1) {
            slideX += 1 - src[0];
            src[0] = 0;
            src[2] += slideX;
        } else if (src[2] >= viewWidth - 1) {
            slideX += viewWidth - 2 - src[2];
            src[2] = (short) (viewWidth - 2);
            src[0] += slideX;
        }
        boolean canUp = true;
        boolean canDown = true;
        int dl = dest[0] / 8;
        int dr = dest[2] / 8;
        int dt = dest[1] / 8;
        int db = dest[3] / 8;
        // Rows off the grid are clamped, and the vertical check on that side is dropped.
        if (dt < 0) {
            canUp = false;
            dt = 0;
        }
        if (db >= tileRows) {
            canDown = false;
            db = tileRows - 1;
        }
        // Nothing to scan when dest lies entirely above or below the grid.
        if (dt > db) {
            slideX <<= 8;
            slideY <<= 8;
            return;
        }
        int sl = src[0] / 8;
        int sr = src[2] / 8;
        int st = src[1] / 8;
        int sb = src[3] / 8;
        if (st < 0) st = 0;
        if (sb >= tileRows) sb = tileRows - 1;
        // Moving left: columns dl-1 down to sl are scanned over rows dt..db. With dl 10 and sl 7,
        // if column 9 is free and 8 is solid, free is 1 and slideX becomes 72 - src[0], putting
        // the left edge on pixel 72, the start of column 9.
        if (sl < dl) {
            scanStep = -1;
            scanStride = tileCols;
            scanCount = dl - sl;
            scanLen = db - dt + 1;
            scanStart = dt * tileCols + dl;
            int free;
            if ((free = countFreeTiles()) < scanCount) {
                // dl - free << 3 means (dl - free) * 8, since the shift binds more loosely than
                // the subtraction.
                slideX += dl - free << 3;
                slideX -= src[0];
                if (slide) {
                    sr += scanCount - free;
                    sl = dl - free;
                }
            }
        }
        // Moving right; both ways of building dest give it equal left and right columns, so dl
        // equals dr here. With dl 10, column 11 free and column 12 solid, the right edge goes to
        // 11 * 8 + 7 = 95.
        if (sr > dr) {
            scanStep = 1;
            scanStride = tileCols;
            scanCount = sr - dr;
            scanLen = db - dt + 1;
            scanStart = dt * tileCols + dr;
            int free;
            if ((free = countFreeTiles()) < scanCount) {
                slideX += dl + free << 3;
                slideX += 8;
                --slideX;
                slideX -= src[2];
                if (slide) {
                    sl -= scanCount - free;
                    sr = dr + free;
                }
            }
        }
        // Moving up: the top edge goes to the top pixel of row dt - free.
        if (st < dt && canUp) {
            scanStep = -tileCols;
            scanStride = 1;
            scanCount = dt - st;
            scanLen = sr - sl + 1;
            scanStart = dt * tileCols + sl;
            int free;
            if ((free = countFreeTiles()) < scanCount) {
                slideY += dt - free << 3;
                slideY -= src[1];
            }
        }
        // Moving down: the bottom edge goes to the last pixel of row db + free.
        if (sb > db && canDown) {
            scanStep = tileCols;
            scanStride = 1;
            scanCount = sb - db;
            scanLen = sr - sl + 1;
            scanStart = db * tileCols + sl;
            int free;
            if ((free = countFreeTiles()) < scanCount) {
                slideY += db + free << 3;
                slideY += 8;
                --slideY;
                slideY -= src[3];
            }
        }
        slideX <<= 8;
        slideY <<= 8;
    }

    /**
     * Counts consecutive lines, starting one step from scanStart, that contain no solid tile,
     * stopping at the first that does, so the result lies between 0 and scanCount.
     */
    static final int countFreeTiles()
    {
        int origin = scanStart;
        int free;
        for (free = 0; free < scanCount; ++free) {
            int position = origin += scanStep;
            int span = 0;
            while (true) {
                ++span;
                // The short-circuit stops before reading past scanLen cells.
                if (span > scanLen || (tileData[position] & 79) >= 10) break;
                position += scanStride;
            }
            // a solid tile was found on this line
            if (span <= scanLen) return free;
        }
        return free;
    }

    /**
     * Probes the tiles around a pixel box for an object travelling in direction dir (positive
     * means right) and fills the static probe fields. In order it checks the anchor corner, the
     * column just ahead, the row under the box, the column behind, the column one step past the
     * front, and the row above. A bottom at the level's last pixel row or above row 1 sets only
     * blocked.
     */
    static final void scanSurface(short[] box, int dir, int dist)
    {
        blocked = false;
        wallAhead = false;
        wallBehind = false;
        floorBelow = false;
        groundBelow = false;
        ledgeAhead = false;
        leftEdgeSolid = false;
        rightEdgeSolid = false;
        hazardBelow = false;
        pitBehind = false;
        pitAhead = false;
        hasAnchor = false;
        pathClear = true;
        if (box[3] >= viewHeight - 1 || box[3] < 1) {
            blocked = true;
            return;
        }
        // Clamping the top to 1 keeps the row above the box on the grid.
        if (box[1] < 1) box[1] = 1;
        // The level's left and right borders count as walls.
        if (box[0] <= 1) {
            if (dir > 0) wallBehind = true;
            else wallAhead = true;
        }
        if (box[2] >= viewWidth - 2) {
            if (dir < 0) wallBehind = true;
            else wallAhead = true;
        }
        int c0 = box[0] / 8;
        int c1 = box[2] / 8;
        int r0 = box[1] / 8;
        int r1 = box[3] / 8;
        int midCol = (box[0] + box[2]) / 16;
        int outLeft = (box[0] - 1) / 8;
        int outRight = (box[2] + 1) / 8;
        int outTop = (box[1] - 1) / 8;
        int outBottom = (box[3] + 1) / 8;
        int frontIdx;
        int behindIdx;
        int frontOut;
        int behindOut;
        int range;
        // range is the pixel within a tile at its outer side in the direction of travel: 7 when
        // moving right, 0 when moving left.
        if (dir > 0) {
            frontIdx = c1;
            behindIdx = c0;
            frontOut = outRight;
            behindOut = outLeft;
            range = 7;
        } else {
            frontIdx = c0;
            behindIdx = c1;
            frontOut = outLeft;
            behindOut = outRight;
            range = 0;
        }
        int rowBase = r0 * tileCols;
        int bottomBase = r1 * tileCols;
        int ty = 0;
        int tx = 0;
        int i = bottomBase + frontIdx;
        if ((tileData[i] & 15) == 7 && (tileData[i + dir] & 79) >= 10) {
            hasAnchor = true;
            anchorX = frontIdx * 8 + range << 8;
        }
        // column just in front of the box
        i = rowBase + frontOut;
        // Over rows r0..r1, a nibble-11 tile with no solid tile above it is a hang point one pixel
        // above its row; a solid tile is a wall, and a solid one in the bottom row also sets
        // hazardBelow.
        int row = r0 - 1;
        while (row != r1) {
            ++row;
            int value = tileData[i];
            if ((value & 15) == 11 && (tileData[i - tileCols] & 79) < 10) {
                pitAhead = true;
                pitX = frontIdx * 8 + range << 8;
                pitY = row * 8 - 1 << 8;
            }
            if ((value & 79) >= 10) {
                wallAhead = true;
                if (row == r1) hazardBelow = true;
            }
            i += tileCols;
        }
        // row under the box, from front to back
        i = bottomBase + frontIdx;
        // Uses the row below when bottom + 1 crosses into it, otherwise the bottom row; col starts
        // one past the front, so the first pass reads the front column.
        if (outBottom > r1) i += tileCols;
        int col = frontIdx + dir;
        if ((tileData[i] & 15) == 11) pathClear = false;
        while (col != behindIdx) {
            col -= dir;
            int value = tileData[i];
            if ((value & 15) == 11) {
                pitBehind = true;
                // pitDir points away from open space: if the next tile in dir is not solid, the
                // ledge is approached facing back. pitTargetX lies one pixel beyond the tile on
                // the side opposite pitDir.
                pitDir = ((tileData[i + dir] & 15) < 10) ? -dir : dir;
                pitTargetY = outBottom * 8 - 1 << 8;
                pitTargetX = col * 8 + ((pitDir > 0) ? -1 : 8) << 8;
            }
            if ((value & 79) >= 10) {
                groundBelow = true;
                if (col == frontIdx) leftEdgeSolid = true;
                if (col == behindIdx) rightEdgeSolid = true;
                if (col == midCol) ledgeAhead = true;
                // A solid tile with low nibble 14 under the box sets blocked, which the player
                // treats as fatal.
                if ((value & 15) == 14) blocked = true;
            }
            i -= dir;
        }
        // column just behind the box
        i = rowBase + behindOut;
        row = r0 - 1;
        while (row != r1) {
            ++row;
            if ((tileData[i] & 79) >= 10) wallBehind = true;
            i += tileCols;
        }
        // Any solid tile one column past the front, over the box's rows, clears pathClear.
        i = rowBase + frontIdx + dir;
        row = r0 - 1;
        while (row != r1) {
            ++row;
            if ((tileData[i] & 79) >= 10) pathClear = false;
            i += tileCols;
        }
        // row above the box, from front to back
        i = rowBase + frontIdx;
        // Uses the row above when top - 1 crosses into it, otherwise the top row.
        if (outTop < r0) i -= tileCols;
        col = frontIdx + dir;
        while (col != behindIdx) {
            col -= dir;
            int value = tileData[i];
            // A nibble-11 tile whose next tile onward is solid, other than in the back column, is
            // a hang point one pixel above that row.
            if ((value & 15) == 11 && (tileData[i + dir] & 15) >= 10 && col != behindIdx) {
                pitAhead = true;
                pitY = outTop * 8 - 1 << 8;
                pitX = col * 8 + ((dir > 0) ? -1 : 8) << 8;
            }
            if ((value & 79) >= 10) floorBelow = true;
            i -= dir;
        }
        // After the loop i points one step past the back column, so i + dir reads the back column
        // in that row.
        if (floorBelow && pitAhead && (tileData[i + dir] & 79) >= 10) pitAhead = false;
    }

    /**
     * Nearest listed sprite in another slot whose type equals type or whose colorFlags share a bit
     * with mask. sideX and sideY restrict the search: positive keeps only strictly greater
     * coordinates, negative strictly smaller, zero both. maxDist of 0 or less means unlimited; a
     * candidate must be strictly closer than the best so far, so the first found wins a tie and
     * one exactly at maxDist is skipped.
     */
    final Sprite findTarget(int type, int mask, int maxDist, int sideX, int sideY)
    {
        Sprite found = null;
        int bestDist = (maxDist > 0) ? maxDist : 2147483647;
        int minDx = 0;
        int maxDx = 0;
        int minDy = 0;
        int maxDy = 0;
        if (sideX >= 0) maxDx = 2147483647;
        if (sideX <= 0) minDx = -2147483648;
        if (sideY >= 0) maxDy = 2147483647;
        if (sideY <= 0) minDy = -2147483648;
        for (int index = Game.firstSprite; index >= 0; index = Game.nextLinks[index]) {
            Sprite other = Game.sprites[index];
            if ((other.type == type || (mask & Game.colorFlags[other.type]) != 0) && other.slot != this.slot) {
                int dx = other.x - this.x;
                int dy = other.y - this.y;
                int dist;
                if (dx > minDx && dx < maxDx && dy > minDy && dy < maxDy && (dist = Game.approxDistance(dx >> 8, dy >> 8)) < bestDist) {
                    found = other;
                    bestDist = dist;
                }
            }
        }
        return found;
    }

    final Sprite spawnBehind(int type, int mode, boolean facingLeft, int offsetX, int offsetY)
    {
        // Offsets are fixed-point and offsetX is mirrored when facingLeft, so -5000 puts the new
        // object about 19.5 px higher.
        return spawn(type, mode, this.x + (facingLeft ? -offsetX : offsetX), this.y + offsetY, facingLeft);
    }

    /**
     * Allocates a record-less sprite and initialises it. reset applies the mode before facing is
     * set, so the second setMode reloads frame 0 with the flipped boxes; bit 3 makes findBlocker
     * consider the new object.
     */
    static final Sprite spawn(int type, int mode, int x, int y, boolean facingLeft)
    {
        Sprite sprite = Game.allocSprite(-1, true);
        sprite.x = x;
        sprite.y = y;
        sprite.type = type;
        if (mode != -1) sprite.mode = mode;
        sprite.layer = (type < 0) ? -1 : (int) Game.layoutBytes[sprite.type];
        sprite.reset();
        sprite.face(facingLeft ? -1 : 1);
        if (mode != -1) sprite.setMode(mode);
        sprite.setFlags(-2147483640);
        return sprite;
    }

    /**
     * First sprite with colorFlags bit 8 and flag bit 3 whose box 1 overlaps this box 1 stretched
     * by delta on the side of motion. delta ^ dx >= 0 requires equal signs, so with positive delta
     * a sprite at the same x counts, with negative delta it does not. rectA is recomputed per
     * candidate because the stretch changes it.
     */
    final Sprite findBlocker(int delta)
    {
        if (delta == 0) return null;
        for (int index = Game.firstSprite; index >= 0; index = Game.nextLinks[index]) {
            Sprite other = Game.sprites[index];
            if ((8 & Game.colorFlags[other.type]) != 0 && other != this && (delta ^ other.x - this.x) >= 0 && other.hasFlag(-2147483640)) {
                this.computeBox(1, rectA);
                other.computeBox(1, rectB);
                if (delta > 0) rectA[2] += delta;
                else rectA[0] += delta;
                if (Game.rectsOverlap(rectA, rectB)) return other;
            }
        }
        return null;
    }

    /**
     * Removes an active object: clears bit 7, sets bit 1 (activate then refuses the record without
     * force), sets bit 4 when hidden, and writes the low flag byte to record byte 1. The next link
     * is read before Game.freeSprite, so a global iteration cursor on this slot can move to the
     * following one.
     */
    final void disable(boolean hidden)
    {
        if (this.slot < 0) return;
        this.clearFlags(-2147483520);
        this.setFlags(-2147483646);
        if (hidden) this.setFlags(-2147483632);
        this.vx = 0;
        if (this.dataIndex >= 0) this.setAttr((short) 16385, this.flags & 805306623);
        int s = this.slot;
        int n = Game.nextLinks[s];
        if (Game.freeSprite(this.slot) != null) {
            this.clearNeighbors();
            if (Game.iterSprite == s) Game.iterSprite = n;
        }
    }

    /**
     * Ends a defeated object: steps toward the end of its animation, centres x on box 1, spawns a
     * type 5 object that removes itself once its animation ends and a type 2 mode 1 pickup about
     * 19.5 px higher, then disables itself, hidden when the record byte named by key is nonzero.
     * An active chase ends and the player enters state 43.
     */
    final void respawn(short key)
    {
        boolean facingLeft = this.hasFlag(-2147483647);
        int spare = 0;
        this.frame = Game.frameSpanCounts[this.layer][this.mode] - 2;
        this.advanceFrame();
        short i = this.getAttr((short) 8220);
        short j = this.getAttr((short) 8222);
        // (left + right) << 8 >> 1 moves x by half the edge sum: left -10 and right 6 shift it 2
        // px left.
        this.x += i + j << 8 >> 1;
        this.spawnBehind(5, 0, facingLeft, 0, 0);
        this.spawnBehind(2, 1, false, 0, -5000);
        this.setFlags(-2147483616);
        this.disable(this.getAttr(key) != 0);
        this.setAttr((short) 16385, this.flags & 805306623);
        if (chasing) {
            chasing = false;
            Game.needsRedraw = true;
            Game.player.setState(43);
        }
        Game.totalPieces = 0;
    }

    /**
     * Damages a non-player object hit by target, which callers pass as themselves; the player goes
     * through strike. hp is reduced before the type switch, so types other than 9 and 10 lose hp
     * but report hitResult 0 and false. Type 10 in modes 7 or 2 and type 9 in mode 5 refuse hits
     * from the player, restoring hp with hitResult -1.
     */
    final boolean applyHit(Sprite target, int dmg)
    {
        if (this.isPlayer()) return Game.player.strike(target, dmg);
        // Type 10 may switch to action 5 on any hit when randomRange returns above 5, before the
        // state and refusal checks.
        if (this.type == 10) if (Game.randomRange(1, 9) > 5) this.setAction(5);
        if (this.state == 10) return false;
        hitResult = 1;
        this.hp -= dmg;
        switch (this.type) {
        case 10:
            if (this.mode == 7 || this.mode == 2) if (target == Game.player) {
                    hitResult = -1;
                    this.hp += dmg;
                    this.setAction(5);
                    return false;
                }
            // Slot 1 keeps the damage, and action 6 counts the hit and plays mode 4.
            this.setAttr((short) 8193, dmg);
            this.setAction(6);
            return true;
        case 9:
            if (this.mode == 5 && target == Game.player) {
                hitResult = -1;
                this.hp += dmg;
                return false;
            }
            // Slot 9 keeps the damage; bit 8 tells updateFighter a hit is waiting to be handled.
            this.setAttr((short) 8201, dmg);
            this.setFlags(1073742080);
            return true;
        }
        hitResult = 0;
        return false;
    }

    /**
     * Registers this as the player's left or right target unless the current holder is at least as
     * close; distances use fixed-point differences, and a tie keeps the earlier holder.
     */
    final void claimNearestSide()
    {
        int dx = 0;
        int dy = 0;
        Sprite p = Game.player;
        Sprite tmp = (this.x < Game.player.x) ? leftTarget : rightTarget;
        if (tmp != null) if (Game.approxDistance(p.x - tmp.x, p.y - tmp.y) <= Game.approxDistance(p.x - this.x, p.y - this.y)) return;
        if (this.x < Game.player.x) leftTarget = this;
        else rightTarget = this;
    }

    /**
     * Acts while box 1 overlaps the player's: mode 1 counts a kill and removes itself.
     */
    final void updatePickup()
    {
        if (this.canReach(Game.player)) {
            switch (this.mode) {
            case 1:
                ++killCount;
                Game.needsRedraw = true;
                this.setFlags(-2147483616);
                this.disable(false);
                break;
            case 2:
                // Mode 2 needs the player outside mode 34, in state 0, and either level 6 selected
                // or key 16384 pressed; it then removes itself and asks Game to advance.
                if (Game.player.mode != 34) if (Game.selectedLevel == 6 || Game.isPressed(16384)) if (Game.player.state == 0) {
                                Game.playSound(0);
                                this.disable(false);
                                Game.wantsAdvance = true;
                                Game.hitLock = 0;
                                Game.player.setMode(0);
                            }
                break;
            }
            Game.needsRedraw = true;
        }
    }

    /**
     * Record-backed type 3. Bit 8 latches when the player enters the record bounds and bit 7 is
     * set; each finished animation loop restarts the mode and counts, and after 10 loops both bits
     * clear so it can fire again. Mode 10 saves the player's pixel position, flags and type into
     * the player's record, removes itself and calls Game.saveState.
     */
    final void updateEnemy()
    {
        if (this.dataIndex < 0) return;
        if (this.canReach(Game.player)) {
            switch (this.mode) {
            case 5:
                this.setFlags(-2147483616);
                this.disable(false);
                break;
            }
        }
        Sprite p = Game.player;
        if (this.hasFlag(1207959552)) {
            ++this.timer;
            this.setMode(this.mode);
            if (this.timer >= 10) {
                this.clearFlags(-2147483520);
                this.clearFlags(1073742080);
            }
        }
        if (!this.hasFlag(1073742080)) if (this.canReachPlayer()) {
                this.setFlags(1073742080);
                if (this.mode == 10) {
                    // (p.x >> 8) >> 8 and & 255 split the pixel x into the two bytes activate
                    // reads back: 300 px is stored as 1 and 44.
                    p.setAttr((short) 16388, (p.x >> 8) >> 8);
                    p.setAttr((short) 16389, (p.x >> 8) & 255);
                    p.setAttr((short) 16390, (p.y >> 8) >> 8);
                    p.setAttr((short) 16391, (p.y >> 8) & 255);
                    p.setAttr((short) 16385, p.flags & 805306623);
                    p.setAttr((short) 16384, p.type);
                    this.disable(false);
                    Game.saveState();
                }
                this.timer = 0;
                this.setMode(this.mode);
                this.setFlags(-2147483520);
            }
    }

    /**
     * While the player overlaps the record bounds the mode climbs one step per tick and stays at
     * 3; otherwise it steps back toward 0. Box 2 touching the player's box 1 deals 19 damage.
     */
    final void updatePatrol()
    {
        if (this.canReachPlayer()) {
            switch (this.mode) {
            case 0:
                this.setMode(1);
                break;
            case 1:
                this.setMode(2);
                break;
            case 2:
                this.setMode(3);
                break;
            }
            if (this.tryLatchOnPlayer()) Game.player.applyHit(this, 19);
            Sprite p;
            // Type -1 matches nothing, so only colorFlags bit 1 selects the target, which takes 99
            // when box 2 overlaps its box 1.
            if ((p = this.findTarget(-1, 1, -1, 0, 0)) != null) {
                this.computeBox(2, rectA);
                p.computeBox(1, rectB);
                if (Game.rectsOverlap(rectA, rectB)) p.applyHit(this, 99);
            }
        } else {
            switch (this.mode) {
            case 1:
                this.setMode(0);
                break;
            case 2:
                this.setMode(1);
                break;
            case 3:
                this.setMode(2);
                break;
            }
        }
    }

    /**
     * A nearest sprite with colorFlags bit 8 touching box 1 fires the trigger: the record linked
     * by byte 12 is told to act, and the first firing latches bits 6, 7 and 8 with mode 1.
     */
    final void updateTrigger()
    {
        boolean hit = false;
        Sprite s;
        if ((s = this.findTarget(-1, 8, -1, 0, 0)) != null) hit = this.canReach(s);
        if (hit) {
            int id;
            if ((id = this.getAttr((short) 16396)) >= 0) {
                Sprite s2 = this.getOrCreate(id);
                short act;
                // Act 0 sends the linked object to state 1 and act 1 to state 3, which in
                // updateChaser raise and lower it.
                if ((act = this.getAttr((short) 16397)) == 0) s2.state = 1;
                else if (act == 1) s2.state = 3;
            }
            if (!this.hasFlag(1073742080)) {
                this.setFlags(-2147483584);
                this.setFlags(1073742080);
                this.setMode(1);
                this.setFlags(-2147483520);
            }
        } else if (this.hasFlag(1073742080)) {
            // The latch releases after record byte 14 times 3 idle ticks: with byte 14 at 5 it
            // clears on the 17th idle tick. A renewed contact does not restart the count.
            short lim = this.getAttr((short) 16398);
            if (this.timer > lim * 3) {
                this.clearFlags(-2147483584);
                this.clearFlags(1073742080);
                this.clearFlags(-2147483520);
                this.setMode(0);
                this.timer = 0;
            } else ++this.timer;
        }
    }

    /**
     * Returns the sprite for record index, first calling Game.getSprite when the record has none;
     * the new sprite's record then gets the union of both records' bounds, and Game.spriteMasks
     * gets Game.tileMask of that box.
     */
    final Sprite getOrCreate(int index)
    {
        if (Game.spriteIndex[index] < 0) {
            Sprite a = Game.getSprite(index);
            Game.spriteBounds(index, rectA);
            Game.spriteBounds(this.dataIndex, rectB);
            Game.unionRect(rectA, rectB);
            a.storeBox(rectA);
            Game.spriteMasks[a.dataIndex] = Game.tileMask(rectA);
        }
        return Game.sprites[Game.spriteIndex[index]];
    }

    /**
     * Writes box in tile units to record bytes 8-11; >> 3 divides by 8 rounding down, so 100 px
     * becomes 12.
     */
    final void storeBox(short[] box)
    {
        this.setAttr((short) 16392, box[0] >> 3);
        this.setAttr((short) 16393, box[1] >> 3);
        this.setAttr((short) 16394, box[2] >> 3);
        this.setAttr((short) 16395, box[3] >> 3);
    }

    /**
     * Type 8 object that rises from its rest line (slot 1) by its own height and comes back. State
     * 1 rises at the speed in vy; state 2 waits, or removes itself when record byte 12 is
     * negative; state 3 descends 3 px per tick, acting on the player it would land on; state 0
     * idles. The tiles it covers below the rest line carry bit 64.
     */
    final void updateChaser()
    {
        short limit = this.getAttr((short) 8193);
        final int stopY = limit - (this.getAttr((short) 8223) - this.getAttr((short) 8221));
        int y = (this.y >> 8) + this.getAttr((short) 8221);
        int v = this.vy >> 8;
        switch (this.state) {
        case 1:
            this.setFlags(-2147483520);
            if (y > stopY) {
                if (v > 0) v = -v;
                // Clamps so the top stops exactly on stopY: at top 170 with speed 4, v becomes -2.
                if (v < stopY - y) v = stopY - y;
            } else {
                this.timer = 0;
                this.state = 2;
            }
            break;
        case 2:
            short wait;
            if ((wait = this.getAttr((short) 16396)) < 0) {
                this.disable(false);
                return;
            }
            // Waits record byte 12 times 3 ticks before descending.
            if (this.timer > wait * 3) {
                this.state = 3;
                this.timer = 0;
            } else ++this.timer;
            break;
        case 3:
            if (y < limit) {
                v = 3;
                if (v > limit - y) v = limit - y;
                this.y += v << 8;
                // Only a player whose y is below the rest line is affected: in state 6 they are
                // pushed 8 px against their facing and moved into state 5 keeping box 1's top,
                // otherwise they take 1 damage.
                if (this.canReach(Game.player)) if (Game.player.y >> 8 > this.getAttr((short) 8193)) if (Game.player.state == 6) {
                                Game.player.x += (Game.player.hasFlag(-2147483647) ? 8 : -8) << 8;
                                Game.player.setState(5);
                                Game.player.transition(Game.player.nextState, (short) 8214, (short) 8221);
                            } else Game.player.applyHit(this, 1);
                // The downward step is undone here; the real move happens with the tile update
                // below.
                this.y -= v << 8;
            } else {
                this.clearFlags(-2147483520);
                this.state = 0;
            }
            break;
        }
        // Clears bit 64 from the old box with its top set to the rest line, moves, then marks the
        // new box, so the solid tiles follow the object.
        if (v != 0) if (this.state == 1 || this.state == 3) {
                this.computeBox(1, rectA);
                rectA[1] = (short) limit;
                fillTiles(rectA, 64, false);
                this.y += v << 8;
                this.computeBox(1, rectA);
                rectA[1] = (short) limit;
                fillTiles(rectA, 64, true);
            }
    }

    /**
     * Type 5 modes 0 and 9999 remove themselves once their animation has finished.
     */
    final void updateDoor()
    {
        Object p = null;
        switch (this.mode) {
        case 0:
            if (this.hasFlag(1207959552)) {
                this.disable(false);
                return;
            }
            break;
        case 9999:
            if (this.hasFlag(1207959552)) this.disable(false);
            break;
        }
    }

    /**
     * Within 79 px horizontally and 8 px vertically the player counts as near. Beyond that the
     * test requires facing the player, a vertical gap under 31 px and an approximate distance of
     * at most 132 px, and every remaining path returns false, so only the close-range case yields
     * true.
     */
    final boolean isNearPlayer()
    {
        Sprite player = Game.player;
        int mx = this.x >> 8;
        int my = this.y >> 8;
        int px = player.x >> 8;
        int py = player.y >> 8;
        if (Math.abs(px - mx) < 79 && Math.abs(py - my) < 8) return true;
        if (mx > px != this.hasFlag(-2147483647)) return false;
        int hy = 0;
        if (Math.abs(py - my) >= 31) return false;
        int dx = mx - px;
        int dy = my - py;
        if (Game.approxDistance(dx, dy) > 132) return false;
        if (Game.lineClear(mx, my, px, py + player.getAttr((short) 8223))) return false;
        if (Game.lineClear(mx, my, px, py + player.getAttr((short) 8221))) return false;
        return false;
    }

    /**
     * Box 2 of this object against the player's box 1.
     */
    final boolean tryLatchOnPlayer()
    {
        this.computeBox(2, rectA);
        Game.player.computeBox(1, rectB);
        return Game.rectsOverlap(rectA, rectB);
    }

    /**
     * Horizontal gap between the facing edges of the two box 1s in pixels, negative when they
     * overlap: this at 100 px with right edge +6 and other at 130 px with left edge -10 gives 14.
     */
    final int gapTo(Sprite other)
    {
        int gap;
        if (this.x < other.x) gap = (other.x >> 8) + other.getAttr((short) 8220) - ((this.x >> 8) + this.getAttr((short) 8222));
        else gap = (this.x >> 8) + this.getAttr((short) 8220) - ((other.x >> 8) + other.getAttr((short) 8222));
        return gap;
    }

    /**
     * Registers as Game's current sprite, then moves down 64 px (16384) so clipToTiles settles it
     * on the first solid row within that range.
     */
    final void enterWorld()
    {
        Game.setCurrentSprite(this);
        this.move(0, 16384);
    }

    /**
     * x at which this box touches other: this uses its front edge when other is ahead of it and
     * its back edge otherwise, matched to other's front or back by the same test from other's
     * side.
     */
    final int computeSnapX(Sprite other)
    {
        return edgeGap(this.isLeftOf(other) ? (short) 8214 : (short) 8215, other, other.isLeftOf(this) ? (short) 8214 : (short) 8215);
    }

    /**
     * x that puts this edge mine on other's edge theirs, other.x + (theirs - mine) px: other's
     * front at +6 and this back at -10 place this 16 px right of other.
     */
    final int edgeGap(short mine, Sprite other, short theirs)
    {
        return other.x + (other.getAttr(theirs) - this.getAttr(mine) << 8);
    }

    /**
     * Uses this front edge against other's back when both face the same way, otherwise against
     * other's front.
     */
    final int snapAlignedX(Sprite other)
    {
        return edgeGap((short) 8214, other, (this.facingSign() == other.facingSign()) ? (short) 8215 : (short) 8214);
    }

    /**
     * Uses this back edge against other's back when they face opposite ways, otherwise against
     * other's front.
     */
    final int snapOppositeX(Sprite other)
    {
        return edgeGap((short) 8215, other, (this.facingSign() != other.facingSign()) ? (short) 8215 : (short) 8214);
    }

    /**
     * Changes mode while keeping a box edge still: adds the old offset for keyA on x and keyB on
     * y, switches mode, then subtracts the new offset; -1 skips an axis. Old front 10 and new
     * front 4 move x by 6 px, leaving the front edge where it was.
     */
    final void transition(int next, short keyA, short keyB)
    {
        if (keyA != -1) this.x += this.getAttr(keyA) << 8;
        if (keyB != -1) this.y += this.getAttr(keyB) << 8;
        this.nextState = next;
        this.setMode(next);
        if (keyA != -1) this.x -= this.getAttr(keyA) << 8;
        if (keyB != -1) this.y -= this.getAttr(keyB) << 8;
    }

    /**
     * Type 9 state machine. Each branch may change state and writes the wanted mode into
     * nextState, applied after the switch; a state change zeroes the timer. Velocity is then
     * checked against walls, unsupported ground and blockers before it is integrated.
     */
    final void updateFighter()
    {
        ++this.timer;
        this.nextState = this.mode;
        Sprite player = Game.player;
        int oldState = this.state;
        int distance = Game.approxDistance(player.x - this.x >> 8, player.y - this.y >> 8);
        Game.filledPieces = this.hp;
        // While alive and within 96 px, it claims a nearest slot; being near starts a chase unless
        // the player is in modes 5, 6 or 12 or lastInput is set, and going over 87 px away
        // horizontally ends it.
        if (this.hp > 0 && distance < 96) {
            this.claimNearest();
            if (this.isNearPlayer()) {
                if (!chasing && Game.player.mode != 5 && Game.player.mode != 6 && Game.player.mode != 12 && !lastInput) {
                    chasing = true;
                    Game.needsRedraw = true;
                    Game.player.setState(13);
                }
                this.claimNearestSide();
            } else if (Math.abs((Game.player.x >> 8) - (this.x >> 8)) > 87 && chasing) {
                chasing = false;
                Game.needsRedraw = true;
            }
        }
        boolean reachedPlayer = this.canReach(player);
        short brokenHp = 0;
        // A hit flagged by applyHit turns the object (mirror when bit 11 is set, otherwise toward
        // the player) and enters state 7; outside mode 4 bit 27 is cleared so the reaction waits
        // for a newly finished animation.
        if (this.hasFlag(1073742080)) {
            this.clearFlags(1073742080);
            brokenHp = this.getAttr((short) 8201);
            if (this.hasFlag(1073743872)) this.mirror();
            else this.face(player.x - this.x);
            this.state = 7;
            if (this.mode != 4) this.clearFlags(1207959552);
        }
        // Tile column of the position and the row just below it, used to test the ground
        // underfoot.
        int col = (this.x >> 8) / 8;
        int row = (this.y >> 8) / 8 + 1;
        switch (this.state) {
        case 1:
            if (!this.isNearPlayer() && !reachedPlayer) {
                // After 6 ticks, a gap to the player below record byte 12 makes it turn round and
                // pause in state 8.
                if (this.timer > 6 && this.gapTo(player) < this.getAttr((short) 16396)) {
                    this.mirror();
                    this.state = 8;
                    this.nextState = 1;
                    break;
                }
                this.nextState = 3;
                break;
            }
            this.state = 3;
            break;
        case 3:
            this.state = 4;
            this.nextState = 3;
            this.alignTo(player);
            break;
        case 4:
            // Losing the player leads to state 25, which returns to state 1 after 10 ticks.
            if (!this.isNearPlayer()) {
                this.state = 25;
                break;
            }
            // More than 18 px away it walks (mode 1) only while no wall is ahead, the tile
            // underfoot is 10 or 11 and pathClear holds; otherwise it stands in mode 3 and
            // pathClear is set back to true.
            if (this.gapTo(player) > 18) {
                int tile = tileAt(col, row);
                this.nextState = 1;
                Game.runSpriteScript(0);
                if (!wallAhead && (tile == 10 || tile == 11) && pathClear) break;
                this.nextState = 3;
                pathClear = true;
                break;
            }
            // After 9 ticks close in it attacks in state 6; if its box top is at or below the
            // player's feet and the player is not in state 6 it keeps its current mode.
            if (this.timer > 9) {
                this.state = 6;
                if ((this.y >> 8) + this.getAttr((short) 8221) >= player.y >> 8 && player.state != 6) break;
                if (player.hp > 0) {
                    this.nextState = 0;
                    break;
                }
                this.nextState = 3;
                break;
            }
            // Bit 17 on the player is set when they enter the block state; with randomRange
            // returning 1 the fighter reacts in state 16, and the bit is cleared either way.
            if (Game.player.hasFlag(1073872896)) {
                if (Game.randomRange(1, 8) == 1) {
                    this.state = 16;
                    this.nextState = 5;
                    Game.player.clearFlags(1073872896);
                    break;
                }
                Game.player.clearFlags(1073872896);
            }
            this.nextState = 3;
            break;
        case 6:
            // Once the attack animation finishes it returns to state 4 standing; until then box 2
            // touching the player deals 1 damage each tick.
            if (this.hasFlag(1207959552)) {
                this.nextState = 0;
                this.state = 4;
                this.nextState = 3;
                break;
            }
            if (this.tryLatchOnPlayer()) player.applyHit(this, 1);
            break;
        case 7:
            // The reaction lasts until the animation finishes or bit 11 is set; fresh damage
            // during it restarts mode 4.
            if (!this.hasFlag(1207959552) && !this.hasFlag(1073743872)) {
                if (brokenHp != 0) {
                    this.nextState = 4;
                    Game.needsRedraw = true;
                }
                break;
            }
            this.state = 4;
            this.nextState = 3;
            // At hp 0 it enters state 10, in mode 8 unless bit 11 is set.
            if (this.hp <= 0) {
                if (!this.hasFlag(1073743872)) this.nextState = 8;
                this.state = 10;
            }
            break;
        case 8:
            if (this.timer > 36) {
                this.state = 1;
                this.nextState = 3;
            }
            break;
        case 10:
            // Dying: moves with tile clipping, and once the animation finishes respawn removes it
            // and Game.bonusCount is raised.
            this.move(this.vx, this.vy);
            if (this.hasFlag(1207959552)) {
                this.respawn((short) 16398);
                ++Game.bonusCount;
                return;
            }
            break;
        case 16:
            if (this.timer >= 20) {
                this.state = 4;
                this.nextState = 3;
            }
            break;
        case 22:
            if (this.timer > 120) this.state = 1;
            break;
        case 25:
            if (this.timer > 10) this.state = 1;
            break;
        case 27:
            if (this.hasFlag(1207959552)) this.respawn((short) 16398);
            break;
        }
        // Zeroing the timer here means every branch's timer tests count from its own state's
        // start.
        if (oldState != this.state) this.timer = 0;
        if (this.nextState != this.mode) this.setMode(this.nextState);
        // Any horizontal motion is checked: a wall on either side stops it, and with solid ground
        // under both edges it stops for a blocking sprite 8 px ahead other than the one in slot 0.
        if (this.vx != 0) {
            Game.runSpriteScript(0);
            if (!wallAhead && !wallBehind) {
                if (rightEdgeSolid && leftEdgeSolid) {
                    Sprite enemy;
                    if ((enemy = this.findBlocker(this.vx > 0 ? 8 : -8)) != null && enemy.slot != 0) {
                        this.ax = 0;
                        this.vx = 0;
                    }
                } else {
                    // With an edge unsupported, state 7 probes the column one tile opposite its
                    // facing; a tile other than 10 or 11 there stops the motion.
                    if (this.state == 7) col += this.hasFlag(-2147483647) ? 1 : -1;
                    int tile;
                    if ((tile = tileAt(col, row)) != 10 && tile != 11) this.vx = 0;
                }
            } else this.vx = 0;
            // A stop outside states 7 and 10 switches to mode 3.
            if (this.vx == 0 && this.state != 7 && this.state != 10) this.setMode(3);
        }
        // Position moves by the old velocity before acceleration is added.
        this.x += this.vx;
        this.vx += this.ax;
        this.y += this.vy;
        this.vy += this.ay;
    }

    /**
     * Claims nearestLeft or nearestRight by comparing box centres with the player's, unless the
     * holder is at least as close. (right + left) << 7 is half the edge sum in fixed-point, so
     * left -10 and right 6 put the centre 2 px left of x.
     */
    final void claimNearest()
    {
        final boolean left;
        final Sprite tmp = (left = this.x + (this.getAttr((short) 8222) + this.getAttr((short) 8220) << 7) < (Game.player.x + (Game.player.getAttr((short) 8222) + Game.player.getAttr((short) 8220) << 7))) ? nearestLeft : nearestRight;
        if (tmp != null) if (Game.approxDistance(Game.player.x - tmp.x, Game.player.y - tmp.y) <= Game.approxDistance(Game.player.x - this.x, Game.player.y - this.y)) return;
        if (left) nearestLeft = this;
        else nearestRight = this;
    }

    /**
     * Type 10 state machine driven by setAction, which picks a mode and zeroes the timer. Most
     * states wait for bit 27 and then choose the next action from distance and randomRange. Motion
     * is checked against walls and blockers, then applied without acceleration.
     */
    final void updateBoss()
    {
        ++this.timer;
        this.claimNearest();
        // While the player is in mode 34 the boss idles.
        if (Game.player.mode == 34) {
            this.setAction(0);
            this.setMode(0);
            return;
        }
        // Being near starts the chase and sets bit 9, which state 0 requires before acting.
        if (this.isNearPlayer() && this.state != 7) {
            this.claimNearestSide();
            this.setFlags(1073742336);
            if (!chasing) {
                chasing = true;
                Game.needsRedraw = true;
                Game.player.setState(1);
            }
        }
        switch (this.state) {
        case 0:
            if (this.hasFlag(1073742336)) {
                // 25600 is 100 px and 10240 is 40 px in fixed-point: beyond 100 px it closes in,
                // within 40 px it attacks after 2 ticks, and in between it turns to the player and
                // may step closer.
                if (Math.abs(Game.player.x - this.x) > 25600) {
                    this.setAction(1);
                    break;
                }
                if (Math.abs(Game.player.x - this.x) < 10240) {
                    if (this.timer > 2) {
                        if (Game.randomRange(1, 9) > 4) this.setAction(0);
                        else this.setAction(3);
                        this.setFlags(1073745920);
                        this.timer = 0;
                    }
                    break;
                }
                if (Game.player.x < this.x) this.setFlags(-2147483647);
                else this.clearFlags(-2147483647);
                if (Game.randomRange(1, 9) > 5) {
                    this.setAction(0);
                    break;
                }
                this.setAction(1);
            }
            break;
        case 1:
            if (this.hasFlag(1207959552)) {
                if (Math.abs(Game.player.x - this.x) < 10240) {
                    if (Game.randomRange(1, 9) > 4) {
                        this.setAction(0);
                        break;
                    }
                    this.setAction(3);
                    break;
                }
                this.setAction(0);
            }
            break;
        case 2:
            if (this.hasFlag(1207959552)) {
                if (Math.abs(Game.player.x - this.x) < 10240) {
                    if (Game.randomRange(1, 9) > 4) {
                        this.setAction(0);
                        break;
                    }
                    this.setAction(3);
                    break;
                }
                this.setAction(0);
            }
            break;
        case 3:
            // Box 2 touching the player deals 1 damage unless the player is in state 12; bit 10
            // records a hit that landed.
            if (this.tryLatchOnPlayer()) {
                if (Game.player.state != 12) Game.player.applyHit(this, 1);
                if (hitResult > 0) this.setFlags(1073742848);
            }
            if (this.hasFlag(1207959552)) {
                if (this.hasFlag(1073745920)) {
                    this.setAction(1073742848);
                    this.clearFlags(1073742848);
                }
                if (Game.randomRange(1, 9) > 5) {
                    this.setAction(0);
                    break;
                }
                this.setAction(5);
            }
            break;
        case 4:
            if (this.hasFlag(1207959552)) {
                if (Game.player.state != 12) {
                    // A finished grab pushes the player 10 px (2560) the way the boss faces and
                    // puts them in state 1.
                    Game.player.x = Game.player.x + this.facingSign() * 2560;
                    Game.player.setState(1);
                    this.setAction(0);
                    this.clearFlags(1073745920);
                    break;
                }
                if (Game.randomRange(1, 9) > 5) {
                    this.setAction(0);
                    break;
                }
                this.setAction(5);
            }
            break;
        case 5:
            if (this.hasFlag(1207959552)) {
                // After a recovery it continues with action 4, 3 or 0 depending on randomRange's
                // value.
                switch (Game.randomRange(1, 9)) {
                case 1:
                case 2:
                case 3:
                    this.setAction(4);
                    break;
                case 4:
                case 5:
                case 6:
                    this.setAction(3);
                    break;
                default:
                    this.setAction(0);
                    break;
                }
            }
            break;
        case 6:
            if (this.hasFlag(1207959552)) {
                // Slot 0 counts hits taken via action 6 and is reset once the hurt animation ends;
                // at hp 0 the chase ends and the dying action starts.
                if (this.hp > 0) {
                    switch (Game.randomRange(1, 9)) {
                    case 1:
                        this.setAction(4);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        this.setAction(5);
                        break;
                    case 6:
                        this.setAction(3);
                        break;
                    default:
                        this.setAction(0);
                        break;
                    }
                } else {
                    chasing = false;
                    Game.needsRedraw = true;
                    Game.player.setState(43);
                    this.setAction(7);
                }
                this.setAttr((short) 8192, 0);
            }
            Game.needsRedraw = true;
            break;
        case 7:
            // When the dying animation finishes it removes itself with bit 5 saved to its record,
            // and the player returns to idle.
            if (this.hasFlag(1207959552)) {
                this.disable(false);
                this.setFlags(-2147483616);
                this.setAttr((short) 16385, this.flags & 805306623);
                Game.player.setState(0);
            }
            break;
        }
        // Any horizontal motion stops at walls or at a blocking sprite 8 px ahead; a blocked walk
        // falls back to idle.
        if (this.vx != 0) {
            Game.runSpriteScript(0);
            if (!wallAhead && !wallBehind) {
                Sprite blocker;
                if ((blocker = this.findBlocker(this.vx > 0 ? 8 : -8)) != null) {
                    this.ax = 0;
                    this.vx = 0;
                    if (this.state == 1) {
                        this.setAction(0);
                        this.setMode(0);
                    }
                }
            } else this.vx = 0;
        }
        this.x += this.vx;
        this.y += this.vy;
        Game.filledPieces = this.hp;
    }

    /**
     * Maps a boss action to a mode and stores it as state: 0 idle, 1 and 2 face the player in
     * modes 3 and 5, 3 face the player in mode 1, 4 mode 2, 5 mode 7, 6 hurt in mode 4 with a hit
     * count in slot 0, 7 dying in mode 6 with two bonus points.
     */
    final void setAction(int state)
    {
        this.timer = 0;
        switch (state) {
        case 0:
            this.setMode(0);
            break;
        case 1:
            if (Game.player.x < this.x) this.setFlags(-2147483647);
            else this.clearFlags(-2147483647);
            this.setMode(3);
            break;
        case 2:
            if (Game.player.x < this.x) this.setFlags(-2147483647);
            else this.clearFlags(-2147483647);
            this.setMode(5);
            break;
        case 3:
            this.face(Game.player.x - this.x);
            this.setMode(1);
            break;
        case 4:
            this.setMode(2);
            // Halves the vx that setMode just loaded; the arithmetic shift rounds toward negative
            // infinity, so -3 becomes -2.
            this.vx >>= 1;
            break;
        case 5:
            this.setMode(7);
            break;
        case 6: {
            this.setFlags(1073743872);
            int hits = this.getAttr((short) 8192);
            ++hits;
            this.setAttr((short) 8192, hits);
            this.face(Game.player.x - this.x);
            this.setMode(4);
            break;
        }
        case 7:
            this.setMode(6);
            Game.bonusCount += 2;
            break;
        }
        this.state = state;
    }

    /**
     * Restores the player for a new level: hp 3, no targets or camera hint, dropped onto the
     * floor, idle, and the camera placed at once.
     */
    final void resetLevel()
    {
        startHp = 3;
        this.hp = startHp;
        leftTarget = null;
        rightTarget = null;
        cameraHint = 0;
        blocked = false;
        this.enterWorld();
        chasing = false;
        this.setState(0);
        this.setMode(this.nextState);
        this.flushCamera();
    }

    /**
     * Enters a player state: resets lastInput, timer and actionFlags (8, blocker snapping), sets
     * bit 26 so the animation holds its last frame, clears bit 6 and restores defaultLimit. Each
     * case then sets nextState, which tick applies, and adjusts flags; cases 7, 13 and 43 apply
     * their mode at once, and cases clearing bit 26 make their animation loop. An unlisted state
     * keeps these defaults and the current mode.
     */
    final void setState(int state)
    {
        lastInput = false;
        prevState = this.state;
        this.state = state;
        this.timer = 0;
        actionFlags = 8;
        this.setFlags(1140850688);
        this.clearFlags(-2147483584);
        defaultLimit = 780;
        switch (state) {
        case 0:
            if (chasing) {
                chasing = false;
                Game.needsRedraw = true;
            }
            this.clearFlags(1140850688);
            this.nextState = 0;
            actionFlags |= 6;
            return;
        case 1:
            this.clearFlags(1140850688);
            this.nextState = 1;
            actionFlags |= 6;
            return;
        case 2:
            this.nextState = 2;
            this.clearFlags(1140850688);
            this.clearFlags(1073807360);
            actionFlags |= 5;
            return;
        case 3:
            // Records the start height that state 21 measures a fall from.
            this.setAttr((short) 8194, this.y >> 8);
            // With bit 12 set, entering state 3 only sets bit 24 and lastInput, leaving the mode
            // to the caller.
            if (this.hasFlag(1073745920)) {
                lastInput = true;
                this.setFlags(1090519040);
                this.clearFlags(1073745920);
                return;
            }
            this.clearFlags(1090519040);
            this.setFlags(1073742848);
            // Bit 22, set by updateRecover, selects mode 6; otherwise key 4 picks mode 4 and
            // anything else mode 5.
            if (this.hasFlag(1077936128)) {
                this.nextState = 6;
                this.clearFlags(1077936128);
                return;
            }
            if (Game.isPressed(4)) {
                this.nextState = 4;
                return;
            }
            this.nextState = 5;
            return;
        case 4:
            this.nextState = 13;
            return;
        case 5:
            lastInput = true;
            actionFlags = 0;
            this.nextState = 14;
            if (this.vx == 0) this.clearFlags(1073742848);
            else this.setFlags(1073742848);
            // For a fall, the start height is taken at the feet.
            this.setAttr((short) 8194, (this.y >> 8) + this.getAttr((short) 8223));
            return;
        case 6:
            lastInput = true;
            actionFlags = 0;
            this.nextState = 16;
            return;
        case 7:
            cooldown = 15;
            actionFlags = 0;
            // The mode comes from slot 1, which callers set to 17 or 18 beforehand.
            this.nextState = this.getAttr((short) 8193);
            this.setFlags(1107296256);
            this.setMode(this.nextState);
            return;
        case 12:
            this.nextState = 27;
            this.clearFlags(1140850688);
            this.clearFlags(1074266112);
            cooldown = 15;
            actionFlags |= 6;
            return;
        case 13:
            this.nextState = 23;
            this.setMode(this.nextState);
            return;
        case 15:
            actionFlags |= 5;
            this.nextState = 25;
            return;
        case 16:
            actionFlags |= 2;
            cooldown = 15;
            return;
        case 19:
            defaultLimit = 780;
            lastInput = true;
            // Puts the front edge on anchorX, then changes mode keeping that edge in place.
            this.x = anchorX - (this.getAttr((short) 8214) << 8);
            this.transition(20, (short) 8214, (short) -1);
            return;
        case 20:
            this.clearFlags(1140850688);
            actionFlags |= 2;
            this.nextState = 33;
            return;
        case 21: {
            short startY = this.getAttr((short) 8194);
            int endY = this.y >> 8;
            // Drops the sub-pixel bits, and anything above bit 23, from y.
            this.y &= 0xffff00;
            // A fall over 88 px is always fatal: the first hit takes 1 and the second takes the
            // rest. Starting at 100 px and landing at 200 px measures 100.
            if (endY - startY > 88) {
                this.applyHit(this, 1);
                Game.needsRedraw = true;
            }
            if (endY - startY <= 88 && this.hp > 0) {
                this.setState(0);
                return;
            }
            this.applyHit(this, this.hp);
            this.nextState = 34;
            return;
        }
        case 37:
            this.nextState = 0;
            actionFlags = 0;
            this.clearFlags(1140850688);
            break;
        case 41:
            this.nextState = 3;
            this.clearFlags(1140850688);
            this.clearFlags(1073807360);
            actionFlags |= 1;
            return;
        case 42:
            this.clearFlags(1140850688);
            actionFlags |= 7;
            this.nextState = 32;
            return;
        case 43:
            this.nextState = 24;
            this.setMode(this.nextState);
            return;
        }
    }

    /**
     * One player tick: run the state handler, apply the wanted mode, then act on actionFlags with
     * the fresh probe results (walls, ground and pits, blockers), move with tile clipping, add
     * acceleration, update the camera, and clear the per-tick target slots.
     */
    final void tick()
    {
        if (cooldown > 0) --cooldown;
        boolean oldLeft = this.hasFlag(-2147483647);
        this.nextState = this.mode;
        this.updateState();
        // The mode is reapplied when it changed, or when whether the facing flipped this tick
        // differs from bit 18; with bit 18 clear, a turn reloads frame 0 with mirrored boxes.
        if (this.nextState != this.mode || (oldLeft ^ this.hasFlag(-2147483647)) != this.hasFlag(1074003968)) this.setMode(this.nextState);
        int blockedX = 0;
        if ((actionFlags & 7) != 0) {
            Game.runSpriteScript(0);
            if ((actionFlags & 1) != 0 && wallAhead) blockedX = 1;
            if ((actionFlags & 2) != 0 && wallBehind) blockedX = 1;
            if ((actionFlags & 4) != 0) {
                if (blocked) {
                    this.applyHit(this, this.hp);
                    this.setMode(34);
                } else if (!groundBelow || pitBehind && !ledgeAhead) {
                    if (this.mode == 19 && !this.hasFlag(1073758208)) {
                        this.face(pitDir);
                        this.x = pitTargetX;
                        this.y = pitTargetY;
                        this.setAttr((short) 8193, 18);
                        this.setState(7);
                        this.setMode(this.nextState);
                    } else {
                        // Nudges 1 px along Game.currentSprite's facing before falling.
                        final Sprite cs = Game.currentSprite;
                        this.x += 1 * cs.facingSign() << 8;
                        this.setState(5);
                        this.setMode(14);
                    }
                }
            }
        }
        if ((actionFlags & 8) != 0) {
            int dir = this.vx >> 8;
            if (dir == 0) dir = (this.hasFlag(-2147483647)) ? -1 : 1;
            Sprite p;
            if ((p = this.findBlocker(dir)) != null) {
                // If the player is already blocked horizontally the other sprite is snapped
                // against them; otherwise the player is snapped against it.
                if (blockedX != 0) p.x = p.computeSnapX(this);
                else this.x = this.computeSnapX(p);
                blockedX = 1;
            }
        }
        // The debug state 37 moves itself directly; flag 16 moves without tile clipping.
        if (this.state != 37) if (this.vx != 0 || this.vy != 0) if ((actionFlags & 16) == 0) this.move((blockedX != 0) ? 0 : this.vx, this.vy);
                else {
                    this.x += this.vx;
                    this.y += this.vy;
                }
        this.vx += this.ax;
        this.vy += this.ay;
        // The target slots are cleared after flushCamera has used them, so enemies must claim
        // again each tick.
        if (!inputHeld) this.flushCamera();
        nearestLeft = null;
        nearestRight = null;
        leftTarget = null;
        rightTarget = null;
    }

    /**
     * Counts the tick, then runs the handler for the current state; the handlers only request
     * modes through nextState or setState.
     */
    final void updateState()
    {
        ++this.timer;
        switch (this.state) {
        case 0:
            this.updateIdle();
            return;
        case 1:
            this.updateRun();
            return;
        case 2:
            this.updateAttack();
            return;
        case 3:
            this.updateAirborne();
            return;
        case 4:
            if (this.mode == 13) {
                actionFlags |= 4;
                // Key 14 looks for a floor up to two rows higher, probing at 0, 8 and 16 px up and
                // stopping at the first offset where floorBelow is set; without one the player
                // goes idle. The last probe restores the results for the real position.
                if (Game.isPressed(14)) {
                    int dy = 0;
                    while (dy < 3) {
                        this.y -= dy * 8 << 8;
                        Game.runSpriteScript(0);
                        this.y += dy * 8 << 8;
                        if (floorBelow) break;
                        ++dy;
                    }
                    if (!floorBelow) this.setState(0);
                    Game.runSpriteScript(0);
                    return;
                }
                // Down or forward switches to mode 19 with wall and ground checks; backward turns
                // round.
                if (Game.isPressed(256 | this.inputMask(true))) {
                    this.nextState = 19;
                    actionFlags |= 5;
                    return;
                }
                if (Game.isPressed(this.inputMask(false))) {
                    this.mirror();
                    return;
                }
                break;
            }
            if (this.mode == 19) {
                actionFlags |= 5;
                if (this.hasFlag(1207959552)) {
                    this.nextState = 13;
                    return;
                }
            }
            break;
        case 5:
            this.handleCollisions();
            inputHeld = false;
            return;
        case 6:
            this.updateHurt();
            return;
        case 7:
            // Mode 17 keeps hanging while no wall is ahead and no floor above; box 2 may hit a
            // nearby enemy, a blocker is pushed clear, and a finished animation ends in idle
            // keeping the front edge. Otherwise the position is put back to the values saved
            // before the probe and mode 18 plays.
            if (this.mode == 17) {
                int ox = this.x;
                int oy = this.y;
                Game.runSpriteScript(0);
                if (!wallAhead && !floorBelow) {
                    this.tryParry(-1);
                    Sprite p;
                    if ((p = this.findBlocker(this.hasFlag(-2147483647) ? -4 : 4)) != null) p.x = p.computeSnapX(this);
                    if (this.hasFlag(1207959552)) {
                        this.setState(0);
                        this.transition(this.nextState, (short) 8214, (short) -1);
                        return;
                    }
                    break;
                }
                this.x = ox;
                this.y = oy;
                this.nextState = 18;
                return;
            }
            if (this.mode == 18 && this.hasFlag(1207959552)) {
                this.setState(6);
                return;
            }
            break;
        case 9:
            // Turns round and recentres by half the front-back span; bit 12 makes setState(3) take
            // its early path, then bit 8 picks mode 10 over mode 8.
            if (this.hasFlag(1207959552)) {
                this.mirror();
                int w = (this.getAttr((short) 8214) - this.getAttr((short) 8215)) / 2;
                this.x += -w << 8;
                this.setFlags(1073742848);
                this.setFlags(1073745920);
                this.setState(3);
                this.clearFlags(1090519040);
                if (this.hasFlag(1073742080)) {
                    this.clearFlags(1073742080);
                    this.nextState = 10;
                    return;
                }
                this.nextState = 8;
                return;
            }
            break;
        case 12:
            this.updateDuck();
            return;
        case 13:
            if (this.hasFlag(1207959552)) {
                chasing = true;
                Game.needsRedraw = true;
                this.setState(1);
                return;
            }
            break;
        case 15:
            this.updateBlock();
            return;
        case 16:
            this.updateStagger();
            return;
        case 19:
            this.updateLedge();
            return;
        case 20:
            // Without support at the middle column the chase ends and the player is pushed 10 px
            // back; releasing the backward key returns to the run state.
            actionFlags |= 6;
            Game.runSpriteScript(0);
            if (!ledgeAhead) {
                chasing = false;
                Game.needsRedraw = true;
                Game.player.x = Game.player.x - this.facingSign() * 2560;
                return;
            }
            if (!chasing) {
                this.setState(43);
                return;
            }
            if (!Game.isKeyHeld(this.inputMask(false))) {
                this.setState(1);
                return;
            }
            break;
        case 21:
            this.updateLand();
            return;
        case 37:
            cooldown = 15;
            // Free movement of 8 px (2048) per tick for as long as a direction key is pressed or
            // held; key 512 leaves it.
            if (Game.isPressed(4) || Game.isKeyHeld(4)) this.y -= 2048;
            else if (Game.isPressed(256) || Game.isKeyHeld(256)) this.y += 2048;
            else if (Game.isPressed(16) || Game.isKeyHeld(16)) this.x -= 2048;
            else if (Game.isPressed(64) || Game.isKeyHeld(64)) this.x += 2048;
            else if (Game.isPressed(512)) this.setState(0);
            return;
        case 40:
            actionFlags |= 2;
            if (this.mode == 32) {
                actionFlags |= 4;
                this.x = this.snapOppositeX(grabTarget);
                if (this.hasFlag(1207959552)) {
                    this.mirror();
                    this.x += (this.getAttr((short) 8214) + this.getAttr((short) 8215) << 8) / 2;
                    this.setState(1);
                    grabTarget = null;
                    return;
                }
                break;
            }
            // The mode-32 case breaks out above, so this exit only applies to mode 33.
            if (this.mode != 32 && this.mode != 33 || !this.hasFlag(1207959552)) break;
            this.setState(0);
            break;
        case 41:
            this.updateRecover();
            return;
        case 42:
            actionFlags |= 7;
            if (!chasing) {
                this.setState(43);
                return;
            }
            if (!Game.isKeyHeld(this.inputMask(true))) {
                this.setState(1);
                return;
            }
            break;
        case 43:
            if (this.hasFlag(1207959552)) {
                chasing = false;
                Game.needsRedraw = true;
                this.setState(0);
                return;
            }
            break;
        case 44:
            if (this.hasFlag(1207959552)) {
                this.setState(1);
                return;
            }
            break;
        }
    }

    /**
     * Points the camera using cameraHint, filled from defaultLimit, and zeroes the hint. With no
     * hint and defaultLimit 780 (bytes 12 and 3), focusY is the player's y minus (12 - 8) * 4 = 16
     * px, and the lead is ((0x300 - 0x800) >> 8) * 5 = -25, so the camera sits 25 px ahead of the
     * player in the way they face.
     */
    final void flushCamera()
    {
        int high = cameraHint & ~0xffffff;
        int hint;
        if (cameraHint != 0 && high == 0) hint = cameraHint;
        else hint = high | ((cameraHint & 0xff) != 0 ? cameraHint : defaultLimit) & 0xff | ((cameraHint & 0xff00) != 0 ? cameraHint : defaultLimit) & 0xff00;
        int focusY;
        // A high byte of exactly 2 keeps the current vertical focus.
        if ((hint & ~0xffffff) == 33554432) focusY = Game.focusY;
        else {
            focusY = (this.y >> 8) - ((hint & 0xff) - 8) * 4;
            // With the sign bit set, the smaller of the two focus values wins.
            if ((hint & 0x80000000) != 0 && Game.focusY < focusY) focusY = Game.focusY;
        }
        if (leftTarget == null && rightTarget == null) {
            // Bit 24 makes the offset cancel out, so the camera holds its horizontal focus;
            // updateStagger's 0x03000000 relies on this while still computing focusY.
            int offset = (hint & 0x1000000) != 0 ? (this.x >> 8) - Game.focusX : ((hint & 0xff00) - 2048 >> 8) * 5;
            if ((hint & 0x1000000) == 0 && (cameraHint & 0xff00) == 0 && this.hasFlag(-2147483647)) offset = -offset;
            Game.scrollTo((this.x >> 8) - offset, focusY);
        } else {
            int centerX;
            // (target.x + this.x) >> 9 is the midpoint in pixels; with targets on both sides the
            // camera centres on the player.
            if (leftTarget == null) centerX = rightTarget.x + this.x >> 9;
            else if (rightTarget == null) centerX = leftTarget.x + this.x >> 9;
            else centerX = this.x >> 8;
            Game.scrollTo(centerX, focusY);
        }
        cameraHint = 0;
    }

    /**
     * Idle input: down uses a ledge behind (hanging in state 7) or crouches in state 4; backward
     * turns round; jump keys start state 19 at an anchor when not chasing, otherwise state 3; key
     * 16384 jumps or, during a chase, blocks; forward keys start state 2.
     */
    final void updateIdle()
    {
        Game.runSpriteScript(0);
        if (Game.isPressed(256)) {
            // The ledge is used only when at least one edge column under the box is not solid.
            if (pitBehind && (!leftEdgeSolid || !rightEdgeSolid)) {
                this.face(pitDir);
                this.x = pitTargetX;
                this.y = pitTargetY;
                this.setAttr((short) 8193, 18);
                this.setState(7);
            } else this.setState(4);
            inputHeld = false;
            return;
        }
        // Forward pressed or held skips every other input.
        if (!Game.isPressed(this.inputMask(true)) && !Game.isKeyHeld(this.inputMask(true))) {
            if (Game.isPressed(this.inputMask(false))) {
                this.mirror();
                actionFlags |= 1;
                inputHeld = true;
                return;
            }
            if (Game.isPressed(4 | this.edgeCode(true))) {
                if (!chasing && hasAnchor) this.setState(19);
                else {
                    this.clearFlags(1073745920);
                    this.setState(3);
                }
                inputHeld = false;
                return;
            }
            if (Game.isPressed(this.edgeCode(false))) {
                this.mirror();
                this.setState(3);
                inputHeld = false;
                return;
            }
            if (Game.isPressed(16384)) {
                if (!chasing) this.setState(3);
                else {
                    this.setState(15);
                    this.setFlags(1073872896);
                }
                inputHeld = false;
                return;
            }
            if (Game.isPressed(512) && Game.godMode) {
                this.setState(37);
                inputHeld = false;
            }
            return;
        }
        this.setState(2);
        inputHeld = false;
    }

    /**
     * Run state during a chase; with no chase it ends in state 43. Forward goes to state 42,
     * backward to state 20 when a target is behind, otherwise the player turns, and turns and ends
     * the chase when there is no target ahead either; key 260 ducks only when a target exists.
     */
    final void updateRun()
    {
        if (!chasing) {
            this.setState(43);
            return;
        }
        boolean hasTarget = (leftTarget != null) || (rightTarget != null);
        Sprite ahead = this.hasFlag(-2147483647) ? rightTarget : leftTarget;
        Sprite behind = this.hasFlag(-2147483647) ? leftTarget : rightTarget;
        actionFlags |= 2;
        if (Game.isPressed(this.inputMask(true)) || Game.isKeyHeld(this.inputMask(true))) {
            if (chasing) this.setState(42);
            return;
        }
        if (Game.isPressed(this.inputMask(false))) {
            if (behind != null) {
                this.setState(20);
                return;
            }
            if (ahead != null) {
                this.mirror();
                return;
            }
            this.mirror();
            chasing = false;
            Game.needsRedraw = true;
            this.setState(43);
        } else if (Game.isPressed(260) || Game.isKeyHeld(260)) {
            if (hasTarget) {
                this.setState(12);
                return;
            }
            chasing = false;
            Game.needsRedraw = true;
            this.setState(43);
        } else {
            if (Game.isPressed(this.edgeCode(true))) if (!hasTarget) {
                    chasing = false;
                    Game.needsRedraw = true;
                    this.setState(43);
                }
            if (Game.isPressed(16384)) {
                this.setState(15);
                this.setFlags(1073872896);
            }
        }
    }

    /**
     * Holding cooldown at 5 keeps strike ignoring other attackers while ducking; mode 27 lasts
     * while key 260 is held.
     */
    final void updateDuck()
    {
        cooldown = 5;
        if (this.mode == 27) {
            if (!Game.isKeyHeld(260)) {
                cooldown = 0;
                this.setState(1);
            }
        } else {
            actionFlags |= 2;
            if (this.hasFlag(1207959552)) this.setState(1);
        }
    }

    /**
     * Ends in state 41 when forward is released; outside a chase a finished animation sets bit 16.
     */
    final void updateAttack()
    {
        Game.runSpriteScript(0);
        actionFlags |= 5;
        if (this.hasFlag(1207959552)) if (!chasing) this.setFlags(1073807360);
        if (!Game.isKeyHeld(this.inputMask(true))) {
            this.setState(41);
            return;
        }
    }

    /**
     * Key 4 sets bit 22 so setState(3) chooses mode 6; a finished animation still wins in the same
     * tick and returns to idle.
     */
    final void updateRecover()
    {
        Game.runSpriteScript(0);
        actionFlags |= 5;
        if (Game.isPressed(4)) {
            this.setFlags(1077936128);
            this.setState(3);
        }
        if (this.hasFlag(1207959552)) {
            this.setState(0);
            return;
        }
    }

    /**
     * Prefers a hang point ahead, then a floor above (state 5, mode 14), else waits for the
     * animation and goes to state 9 with mode 21.
     */
    final void updateLedge()
    {
        Game.runSpriteScript(0);
        if (pitAhead) {
            this.x = pitX;
            this.y = pitY;
            this.setState(6);
        } else if (floorBelow) {
                this.setFlags(1073742848);
                this.setState(5);
                this.transition(14, (short) 8214, (short) -1);
            } else if (this.hasFlag(1207959552)) {
                    this.setState(9);
                    this.nextState = 21;
                }
    }

    /**
     * If the strike is refused (hitResult -1) and an enemy is on the facing side, the player
     * counters in state 44.
     */
    final void updateBlock()
    {
        Sprite n = this.hasFlag(-2147483647) ? nearestLeft : nearestRight;
        actionFlags |= 1;
        if (this.tryParry(-1)) ;
        else if (hitResult == -1) if (n != null) {
                this.setState(44);
                this.nextState = 26;
                return;
            }
        if (this.hasFlag(1207959552)) this.setState(1);
    }

    /**
     * Box 2 against nearestLeft, then nearestRight; the first overlap decides. A target with
     * colorFlags bit 8 must also pass Game.lineClear from its box top to the player, and the
     * result is that target's applyHit.
     */
    final boolean tryParry(int dir)
    {
        hitResult = 1;
        this.computeBox(2, rectA);
        if (nearestLeft != null) {
            nearestLeft.computeBox(1, rectB);
            if (Game.rectsOverlap(rectA, rectB)
                    && ((8 & Game.colorFlags[nearestLeft.type]) == 0 || Game.lineClear(nearestLeft.x >> 8, (nearestLeft.y >> 8) + nearestLeft.getAttr((short) 8221), this.x >> 8, this.y >> 8))) {
                return nearestLeft.applyHit(this, 1);
            }
        }
        if (nearestRight != null) {
            nearestRight.computeBox(1, rectB);
            if (Game.rectsOverlap(rectA, rectB)
                    && ((8 & Game.colorFlags[nearestRight.type]) == 0 || Game.lineClear(nearestRight.x >> 8, (nearestRight.y >> 8) + nearestRight.getAttr((short) 8221), this.x >> 8, this.y >> 8))) {
                return nearestRight.applyHit(this, 1);
            }
        }
        return false;
    }

    final void updateLand()
    {
        Game.runSpriteScript(0);
        if (this.hasFlag(1207959552)) this.setState(0);
    }

    /**
     * Rising modes 4-6 can catch a hang point and then switch to falling modes 7-9; falling modes
     * run handleCollisions and may catch an anchor when not chasing.
     */
    final void updateAirborne()
    {
        switch (this.mode) {
        case 4:
        case 5:
        case 6:
            Game.runSpriteScript(0);
            if (pitAhead) {
                this.x = pitX;
                this.y = pitY;
                this.setState(6);
                return;
            }
            if (this.hasFlag(1207959552)) {
                if (this.mode == 4) this.nextState = 7;
                else if (this.mode == 5) this.nextState = 8;
                else if (this.mode == 6) this.nextState = 9;
                actionFlags |= 1;
                this.timer = 0;
                lastInput = true;
                return;
            }
            break;
        case 10:
            Game.runSpriteScript(0);
            // falls through to the falling modes
        case 7:
        case 8:
        case 9:
            lastInput = true;
            // Modes 8 and 9 set bit 21 while falling; catching an anchor clears it.
            if (!this.hasFlag(1075838976) && (this.mode == 8 || this.mode == 9)) this.setFlags(1075838976);
            if (this.handleCollisions()) return;
            if (!chasing && hasAnchor) {
                this.setState(19);
                this.clearFlags(1075838976);
            }
            break;
        }
    }

    /**
     * While hanging, backward climbs up (state 9 into mode 21 keeping the bottom edge) and forward
     * enters state 7 with mode 17.
     */
    final void updateHurt()
    {
        if (this.tryGrab()) return;
        if (Game.isPressed(this.edgeCode(false))) {
            defaultLimit = 780;
            this.setState(9);
            this.transition(21, (short) -1, (short) 8223);
            this.setFlags(1073742080);
        } else if (Game.isPressed(this.edgeCode(true))) {
                this.setAttr((short) 8193, 17);
                this.setState(7);
            }
    }

    /**
     * Key 4 enters state 7 with mode 17. Down, or no solid tile just ahead and 2 px below, drops
     * the player: y is snapped to a row boundary by ((y + 24) / 8) * 8, so 101 px becomes 120,
     * then mode 14 plays keeping the front edge.
     */
    final boolean tryGrab()
    {
        if (Game.isPressed(4)) {
            this.setAttr((short) 8193, 17);
            this.setState(7);
            return true;
        }
        if (Game.isPressed(256)) ;
        else if (tileAt(((this.x >> 8) + (this.hasFlag(-2147483647) ? -2 : 2)) / 8, ((this.y >> 8) + 2) / 8) >= 10) return false;
        this.setState(5);
        this.y = ((this.y >> 8) + 24) / 8 * 8 << 8;
        this.transition(14, (short) 8214, (short) -1);
        return true;
    }

    /**
     * Landing and wall logic for falling states; returns true when it changed state.
     */
    final boolean handleCollisions()
    {
        Game.runSpriteScript(0);
        if (this.vx == 0) this.ax = 0;
        // Above 4000 (about 15.6 px per tick) the fall stops accelerating.
        if (this.vy > 4000) this.ay = 0;
        if (blocked) {
            this.applyHit(this, this.hp);
            this.nextState = 34;
            return true;
        }
        // A hang point is caught only while falling slower than 16 px per tick, and not within 5
        // ticks of leaving state 6.
        if (pitAhead && (prevState != 6 || this.timer > 5) && this.vy < 4096) {
            this.x = pitX;
            this.y = pitY;
            this.setState(6);
            return true;
        }
        if (wallAhead) {
            this.vx = 0;
            this.ax = 0;
            // A wall ahead can be climbed via state 9 when falling slowly with bit 10 set, key 10
            // pressed or bit 24 set, and a solid tile at the bottom of the column ahead.
            if (this.vy < 4096 && this.hasFlag(1073742848) && (Game.isPressed(10) || this.hasFlag(1090519040)) && hazardBelow) {
                this.setState(9);
                this.transition(21, (short) 8214, (short) -1);
                return true;
            }
        }
        // Touching ground either steps onto the ledge behind or lands in state 21, where fall
        // damage is checked; during a chase the ledge instead pushes the player 5 px back into
        // state 5.
        if (lastInput && groundBelow) {
            if (pitBehind && !rightEdgeSolid && this.vy < 4096) {
                if (chasing) {
                    Game.player.x -= this.facingSign() * 1280;
                    Game.player.setState(5);
                } else {
                    this.x = pitTargetX;
                    this.y = pitTargetY;
                    this.face(pitDir);
                    this.setAttr((short) 8193, 18);
                    this.setState(7);
                }
            } else this.setState(21);
            return true;
        }
        // Hitting a solid tile above while rising stops vertical motion.
        if (floorBelow && this.vy < 0) this.vy = 0;
        return false;
    }

    /**
     * Applies damage to the player and returns whether any was taken. A dead player refuses with
     * hitResult -1. In state 12, an attacker in front is blocked with no damage; other attackers
     * are ignored while cooldown runs, though the cooldown test does not apply in state 12. Damage
     * sets cooldown 15, caps hp at 0 and leads to mode 29, or mode 34 on death.
     */
    final boolean strike(Sprite attacker, int dmg)
    {
        hitResult = 1;
        if (this.hp <= 0) {
            hitResult = -1;
            return false;
        }
        // Restarts the flash counter unless it is already between 1 and 7.
        if (Game.flashCounter <= 0 || Game.flashCounter >= 8) Game.flashCounter = 1;
        int absorbed = 0;
        if (this.state == 12) {
            if (this.isLeftOf(attacker)) {
                dmg = 0;
                this.setFlags(1140850688);
                absorbed = 1;
                hitResult = -1;
            }
        } else if (cooldown > 0 && attacker != this) return false;
        // Landing (state 21) absorbs the reaction: damage is taken but the state does not change.
        if (this.state == 21) absorbed = 1;
        if (attacker != this) this.alignTo(attacker);
        // A type 8 attacker reloads the frame and snaps the player against it so they do not
        // overlap.
        if (attacker.type == 8) {
            this.loadFrame();
            this.x = this.snapAlignedX(attacker);
        }
        if (dmg > 0) {
            cooldown = 15;
            this.hp -= dmg;
            if (this.hp < 0) this.hp = 0;
            Game.needsRedraw = true;
        }
        this.nextState = this.mode;
        if (this.hp > 0) {
            if (Game.godMode) this.hp = 3;
            if (absorbed != 0) {
                if (dmg > 0) return true;
                return false;
            }
            if (this.state == 4) this.nextState = 29;
            else if (lastInput) this.nextState = 29;
            else {
                this.nextState = 29;
                actionFlags |= 4;
            }
        } else {
            this.nextState = 34;
            hitResult = -1;
            Game.playSound(2);
            this.setFlags(1107296256);
        }
        // On death the mode changes keeping the bottom edge, so the body stays on the floor.
        if (this.hp <= 0) this.transition(this.nextState, (short) -1, (short) 8223);
        else this.setMode(this.nextState);
        // setState clears lastInput, so it is saved and restored around the switch to state 16.
        boolean savedLastInput = lastInput;
        this.setState(16);
        lastInput = savedLastInput;
        if (dmg > 0) return true;
        return false;
    }

    /**
     * Hurt reaction: mode 29 returns to running or idle when it finishes; the death mode stops
     * horizontal motion, settles on the ground, and calls Game.setState(24) when the animation is
     * finished at exactly 30 ticks.
     */
    final void updateStagger()
    {
        actionFlags |= 2;
        if (blocked) {
            this.hp = 0;
            this.nextState = 34;
        }
        switch (this.mode) {
        case 29:
            if (this.hasFlag(1207959552)) {
                if (chasing) this.setState(1);
                else this.setState(0);
            }
            break;
        default:
            this.ax = 0;
            this.vx = 0;
            if (this.vy > 0) {
                Game.runSpriteScript(0);
                if (groundBelow) {
                    this.vy = 0;
                    this.ay = 0;
                    this.nextState = 34;
                }
            }
            if (this.hasFlag(1207959552)) if (this.timer == 30) Game.setState(24);
            // The hint's top byte holds the camera horizontally while it still follows the player
            // vertically.
            cameraHint |= 50331648;
            break;
        }
    }

    /**
     * Draws the player 4 px higher (1024) with the layer's font index, then restores y.
     */
    final void render(Graphics graphics)
    {
        this.y -= 1024;
        int index = Game.frameSpanData[this.layer][this.mode][this.frame] >> 6 & 1023;
        Game.setAnim(0, Game.fontIndex[this.layer]);
        Game.drawAnimFrame(index, (this.x >> 8) - Game.viewX, (this.y >> 8) - Game.viewY, this.hasFlag(-2147483647), this.layer);
        this.y += 1024;
    }

    /**
     * Horizontal key code for forward or backward: in state 37, 64 moves right and 16 moves left,
     * so forward while facing right is 64.
     */
    final int inputMask(boolean forward)
    {
        if (forward ^ this.hasFlag(-2147483647)) return 64;
        return 16;
    }

    /**
     * Key code 8 or 2, chosen by forward or backward relative to facing; forward while facing
     * right is 8.
     */
    final int edgeCode(boolean forward)
    {
        if (forward != this.hasFlag(-2147483647)) return 8;
        return 2;
    }

    static {
        int[] colors = { 9966103, 7085601, 12592683, 14361899 };
        short[] boxes = { -32, -1, 32, 0, -68, -1, 68, 0, -16, -64, 16, -16, -8, -48, 8, 0, -28, -40, 28, 0, -40, 4, 40, 40 };
        short[] smallBoxes = { -12, -1, 12, 1, -16, -1, 16, 1 };
    }
}
