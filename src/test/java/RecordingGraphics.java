import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A Graphics that draws nothing and keeps, for each string drawn, its y and the width of the
 * clip it was drawn in.
 */
final class RecordingGraphics extends Graphics
{
	final List<Integer> ys = new ArrayList<Integer>();
	final List<Integer> clipWidths = new ArrayList<Integer>();
	int clipWidth;

	public void setClip(int x, int y, int width, int height)
	{
		clipWidth = width;
	}

	public void setColor(int rgb)
	{
	}

	public Font getFont()
	{
		return GConfig.font;
	}

	public void drawString(String text, int x, int y, int anchor)
	{
		ys.add(y);
		clipWidths.add(clipWidth);
	}
}
