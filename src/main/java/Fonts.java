import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text, drawn with BmpFont over the font strip /font.png. The character table
 * /font.dat holds the count, then each character with its x position in the strip and its width.
 */
public class Fonts
{
	public static int iFontHeight = 0;
	private static BmpFont bmpFont = null;

	public boolean bCentering = false;

	public Fonts()
	{
		Debug.traceIn("> Fonts.Fonts()");
		try
		{
			DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/font.dat"));
			// A short count, then five bytes per character: the character, its x position in the
			// strip and its width.
			final int iCount = data.readShort();
			short[] iaChars = new short[iCount];
			short[] iaCharsXPos = new short[iCount];
			byte[] iaCharsWidth = new byte[iCount];
			for (int i = 0; i < iCount; i++)
			{
				iaChars[i] = data.readShort();
				iaCharsXPos[i] = data.readShort();
				iaCharsWidth[i] = data.readByte();
			}
			data.close();

			bmpFont = new BmpFont(Common.createImage("/font.png"), iaChars, iaCharsXPos, iaCharsWidth, 1, false);
			iFontHeight = bmpFont.iHeight;
		}
		catch (Exception e)
		{
			Debug.trace("Fonts exception : " + e.getMessage());
		}
		Debug.traceOut("< Fonts.Fonts()");
	}

	public static void drawStr(String str, int x, int y, Graphics g)
	{
		bmpFont.DrawText(g, x, y, str);
	}

	public static int strWidth(String str)
	{
		return bmpFont.GetTextWidth(str);
	}

	/**
	 * Centres the string in the current clip.
	 */
	public static void drawCenterString(String str, int y, Graphics g, Canvas canvas)
	{
		// Example: clip x 0, clip width 240 and text 100 wide draws at x 70.
		drawStr(str, g.getClipX() + ((g.getClipWidth() - strWidth(str)) >> 1), y, g);
	}

	public void reset()
	{
		bCentering = false;
	}

	/**
	 * Splits the text at spaces into lines no wider than width less the text borders; a single
	 * word wider than that keeps a line of its own.
	 */
	public Vector preprocessText(String str, int width)
	{
		final int iMaxWidth = width - (Resources.TEXT_BORDER << 1);
		Vector lines = new Vector();
		int iLineStart = 0;
		int iLastSpace = -1;

		// Runs one past the end, so the last word is measured as if a space followed it.
		for (int i = 0; i <= str.length(); i++)
		{
			if (i < str.length() && str.charAt(i) != ' ')
				continue;

			// Breaks only at an earlier space on this line, so one overlong word is never split.
			if (iLastSpace > iLineStart && strWidth(str.substring(iLineStart, i)) > iMaxWidth)
			{
				lines.addElement(str.substring(iLineStart, iLastSpace));
				iLineStart = iLastSpace + 1;
			}
			iLastSpace = i;
		}
		// The rest is always added, even when empty, so the result always holds at least one line.
		lines.addElement(str.substring(iLineStart));

		return lines;
	}

	/**
	 * Draws the lines from index first on, as many as fit in the height.
	 */
	public void drawLineSeparatedText(Vector lines, int first, int x, int y, int w, int h, Graphics g)
	{
		// A line is drawn only if its whole font height still fits in h.
		for (int i = first; i < lines.size() && (i - first + 1) * iFontHeight <= h; i++)
		{
			String strLine = (String)lines.elementAt(i);
			int iPosX = bCentering ? x + ((w - strWidth(strLine)) >> 1) : x;
			drawStr(strLine, iPosX, y + (i - first) * iFontHeight, g);
		}
	}
}
