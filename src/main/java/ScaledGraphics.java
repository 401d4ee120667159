/*
 * Wraps an MIDP Graphics so callers draw in a logical space half the size of the device surface.
 * Each drawing method doubles the positions and sizes it is given, and the clip getters halve the
 * device values back. Colours pass through unchanged. setGraphics must be called before any other
 * method, and it returns this so the call can be chained.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScaledGraphics
{
	/**
	 * Stays null until setGraphics is called; every other method dereferences it.
	 */
	private Graphics graphics;

	public final ScaledGraphics setGraphics(Graphics g)
	{
		graphics = g;
		return this;
	}

	public final Graphics getGraphics()
	{
		return graphics;
	}

	public final void setColorRgb(int r, int g, int b)
	{
		graphics.setColor(r, g, b);
	}

	public final void setColor(int color)
	{
		graphics.setColor(color);
	}

	public final void setClipRect(int x, int y, int width, int height)
	{
		graphics.setClip(x * 2, y * 2, width * 2, height * 2);
	}

	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1 * 2, y1 * 2, x2 * 2, y2 * 2);
		// A second pass one device row lower makes a logical line two pixels tall: for example,
		// (0,0)-(5,0) fills rows 0 and 1 from x 0 to 10.
		graphics.drawLine(x1 * 2, y1 * 2 + 1, x2 * 2, y2 * 2 + 1);
	}

	public final void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x * 2, y * 2, width * 2, height * 2);
	}

	public final void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x * 2, y * 2, width * 2, height * 2);
	}

	public final void drawImage(Image image, int x, int y, int anchor)
	{
		// Only the position is doubled; the image is drawn at its own pixel size.
		graphics.drawImage(image, x * 2, y * 2, anchor);
	}

	public final void drawRegion(Image img, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor)
	{
		// Source x and y, width, height and destination are all doubled.
		graphics.drawRegion(img, srcX * 2, srcY * 2, width * 2, height * 2, transform, destX * 2, destY * 2, anchor);
	}

	public final void drawRgb(int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha)
	{
		// The offset is not doubled, so it indexes rgbData directly, and the data must hold
		// device-sized rows.
		graphics.drawRGB(rgbData, offset, scanLength * 2, x * 2, y * 2, width * 2, height * 2, processAlpha);
	}

	public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		graphics.fillRoundRect(x * 2, y * 2, width * 2, height * 2, arcWidth * 2, arcHeight * 2);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		graphics.fillTriangle(x1 * 2, y1 * 2, x2 * 2, y2 * 2, x3 * 2, y3 * 2);
	}

	public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		graphics.drawRoundRect(x * 2, y * 2, width * 2, height * 2, arcWidth * 2, arcHeight * 2);
	}

	public final int getClipX()
	{
		// The right shift rounds down, so a device clip x of 7 reads back as 3.
		return graphics.getClipX() >> 1;
	}

	public final int getClipY()
	{
		return graphics.getClipY() >> 1;
	}

	public final int getClipWidth()
	{
		return graphics.getClipWidth() >> 1;
	}

	public final int getClipHeight()
	{
		return graphics.getClipHeight() >> 1;
	}
}
