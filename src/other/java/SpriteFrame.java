/*
 * Loads a sprite definition from the Game stream and draws its frames by cutting rectangles out of
 * a sheet image. load must run first: it reads the cell rectangles and then, unless kind is 1000,
 * the per-frame entry lists and the remaining tables, in a fixed order. drawFrame draws one cell
 * directly, while drawEntries builds a frame from several cells with per-entry offsets and flips.
 * Both draw through drawClipped, which culls to a 128x140 area and narrows the Graphics clip using
 * the static clip limits; drawEntries resets those limits when it finishes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame
{
	/**
	 * Four bytes per cell, read unsigned: source x, y, width and height in the sheet.
	 */
	public byte cells[];
	public byte offsets[];
	public short starts[];
	public byte counts[];
	/**
	 * Four bytes per entry: cell index (unsigned), flip bits, signed x offset and signed y offset.
	 */
	public byte entries[];
	public byte   bounds[];
    public byte   extents[];
    public byte   groupCounts[];
    public short  groups  [][];
    public byte   groupFlags[];
    public short  extraData   [];
	public Image image;
	/**
	 * Drawn from for any entry whose flip bits are nonzero, at the horizontally mirrored source x.
	 */
	public Image flippedImage;
	/**
	 * Stays -1 until load runs; 1000 selects the shared image and skips every table after cells.
	 */
	public int kind;
    public int width;
	
    /**
     * Clip limits shared by all instances and applied by drawClipped; these defaults leave the
     * clip unbounded.
     */
    static int clipLeft   = Integer.MIN_VALUE,
               clipTop    = Integer.MIN_VALUE,
               clipRight  = Integer.MAX_VALUE,
               clipBottom = Integer.MAX_VALUE;
    
    public SpriteFrame ()
    {
        kind = -1;
    }
    
	public final void load () throws Exception
	{
		// Each read below consumes the stream in sequence, so reordering any read misaligns
		// everything after it.
		this.kind = Game.readShort();
		
        if (this.kind == 0) {
            image        = Game.images[this.kind][0];
            flippedImage = Game.images[this.kind][1];
        } else if (this.kind == 1000) {
            image = Game.sharedImage;
        } else {
            image        = Game.images[this.kind][0];
            flippedImage = Game.images[this.kind][1];
        }
        
        if (image != null)
            width = image.getWidth();
        
		this.cells = new byte[Game.readShort() * 4];
		Game.readBytes(this.cells);
		
	if (this.kind != 1000) {
		short noOfOffsets = Game.readShort();
		this.offsets = new byte[noOfOffsets * 2];
		Game.readBytes(this.offsets);
		// The mask reads the entry count as unsigned, and each entry takes four bytes.
		this.entries = new byte[(Game.readShort() & 0xffff) << 2];
		this.counts = new byte[noOfOffsets];
		this.starts = new short[noOfOffsets];
		Game.readBytes(this.entries);
		Game.readBytes(this.counts);
		this.starts[0] = 0;
		// Prefix sum gives each frame's first entry index; counts {3,2,5} give starts {0,3,5}.
		for (int n = 0; n < noOfOffsets - 1; n++) {
			this.starts[n + 1] = this.starts[n];
			this.starts[n + 1] += this.counts[n] & 0xff;
		}
        bounds = new byte[Game.readShort() * 4];
        Game.readBytes(bounds);
        extents = new byte[Game.readShort() * 4];
        Game.readBytes(extents);
        short noOfGroups = Game.readShort();
        groupCounts = new byte[noOfGroups];
        groups = new short[noOfGroups][];
        groupFlags = new byte[noOfGroups];
        for (int n2 = 0; n2 < noOfGroups; ++n2) {
            // Each group is a length byte, that many shorts, then one flag byte.
            int groupLen = Game.readByte() & 0xFF;
            groupCounts[n2] = (byte)groupLen;
            groups[n2] = new short[groupLen];
            for (int n6 = 0; n6 < groupLen; ++n6) {
                groups[n2][n6] = Game.readShort();
            }
            groupFlags[n2] = Game.readByte();
        }	
        int special = Game.readByte() & 0xFF;
        // special is read as an unsigned byte, so it ranges from 0 to 255.
        extraData = new short[special * 4];
        for (int n3 = 0; n3 < special * 4; ++n3) {
            extraData[n3] = Game.readShort();
        }
		}
	}
    
	public final void drawFrame (Graphics graphics, int frameIndex, int flip, int drawX, int drawY, int anchor)
	{


		final int frIndex = frameIndex << 2;
		
		// Cell bytes are masked with 0xff, as in drawEntries, so values range from 0 to 255.
		int x = this.cells[frIndex] & 0xff;
		int y = this.cells[frIndex + 1] & 0xff;
		int w = this.cells[frIndex + 2] & 0xff; 
		int h = this.cells[frIndex + 3] & 0xff;
		
		// Skips cells lying wholly outside the 128x140 drawing area.
		if (drawX > 128 || drawX + w < 0 || drawY > 140 || drawY + h < 0) {
			return;
		}
		
		// Trimming the left edge moves the source x by the same amount: drawX -5, x 30, w 20
		// becomes x 35, w 15 drawn at 0.
		if (drawX < 0) {
			w += drawX;
			x -= drawX;
			drawX = 0;
		}
		
        // Cells shorter than 10 are lowered so their bottom sits where a 10-high cell's would; h 6
        // adds 4.
        if (h < 10) {
            drawY += 10 - h;
        }
        
		if (drawY < 0) {
			h += drawY;
			y -= drawY;
			drawY = 0;
		}
		
        if (this.image == null) {
            return;
        }
        
		drawClipped(graphics, this.image, x, y, w, h, 0, drawX, drawY, anchor);

	}

	public final void drawEntries (int frameIndex, int drawX, int drawY, boolean mirror)
	{
        int x, y, w, h;
                
		final byte[] entries = this.entries;
		// Shifting by 2 turns the entry index into a byte offset, since each entry is four bytes.
		int i = this.starts[frameIndex] << 2;
		final int end = i + ((this.counts[frameIndex] & 0xff) << 2);
		
		while (i < end)
		{
			int cellIndex = entries[i];
			cellIndex &= 0xff;
			int flip = entries[i + 1];
			
			cellIndex <<= 2;
			x = this.cells[cellIndex];
			x &= 0xff;
			y = this.cells[cellIndex + 1];
			y &= 0xff;
			
			w = this.cells[cellIndex + 2];
			w &= 0xff;
			h = this.cells[cellIndex + 3]; 
			h &= 0xff;	
			
			int dx = drawX;
			int dy = drawY;
			
			// mirroring the whole frame negates the offset and toggles the horizontal flip bit
			if (mirror)
			{
                dx -= entries[i + 2];
                flip ^= 2;
			} else {
                dx += entries[i + 2];
			}
			dy += entries[i + 3];
			
			// Flipped cells are placed by their right or bottom edge, so the position moves back
			// by the width or height.
			if ((flip & 2) != 0) {
                dx -= w;
			}
			if ((flip & 1) != 0) {
                dy -= h;
			}
			
            // Kind 0 draws without testing image here, leaving the null check to drawClipped.
            if (kind == 0) {
                if (flip == 0) {
                    drawClipped(Game.graphics, this.image, x, y, w, h, flip, dx, dy, 20);
                } else {
                    // Source x is mirrored across the sheet width: width 64, x 10, w 8 reads from
                    // 46.
                    drawClipped(Game.graphics, this.flippedImage, (this.width) - w - x, y, w, h, flip, dx, dy, 20);
                }
            } else if (this.image != null) {
                if (flip == 0) {
                    drawClipped(Game.graphics, this.image, x, y, w, h, flip, dx, dy, 20);
                } else {
                    drawClipped(Game.graphics, this.flippedImage, (this.width) - w - x, y, w, h, flip, dx, dy, 20);
                }					 
            }
			i += 4;
	   }
        // Restoring unbounded limits means clip limits set before this call affect only this
        // call's entries.
        clipLeft = Integer.MIN_VALUE;
        clipTop = Integer.MIN_VALUE;
        clipRight = Integer.MAX_VALUE;
        clipBottom = Integer.MAX_VALUE;		
	}
    
	public static final void drawClipped (Graphics g, Image image, int x, int y, int w, int h, int flip, int destX, int destY, int anchor)
	{

 	    if (destX > 128 || destX + w < 0 || destY > 140 || destY + h < 0) {
			return;
		}
			
		if (destX < 0) {
			w += destX;
			x -= destX;
			destX = 0;
		}
			
		if (destY < 0) {
			h += destY;
			y -= destY;
			destY = 0;
		}

		if (image == null) {
			return;
		}
 

			int left = destX;
			// Clamping to the shared limits intersects the cell's screen rectangle with them.
			if (left <= clipLeft) {
				left = clipLeft;
			}
			
			int top = destY;
			if (top <= clipTop) {
				top = clipTop;
			}
			
			int right = destX + w;
			if (right >= clipRight) {
				right = clipRight;
			}
			
			int bottom = destY + h;
			if (bottom >= clipBottom) {
				bottom = clipBottom;
			}

			g.setClip(left, top, right - left, bottom - top);
			// Placing the sheet at destination minus source origin lets the clip window show only
			// the cell; anchor 20 (TOP|LEFT) puts the image's top-left corner there.
			g.drawImage(image, (destX - x), (destY - y), anchor);
            
	}
    
}
