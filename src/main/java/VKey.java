import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One-row on-screen keyboard for the name and the password: the selected character stands in
 * the middle between two arrows, and a held key or arrow slides the row.
 */
public class VKey
{
	static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	static final int SLIDE_UPDATES = 4;			//updates between two slides while held

	private static Font font;
	private static int iWidth;
	private static int iCellW;
	private static int iCellH;
	private static int iPosY;
	private static int iSelIdx = 0;
	private static boolean bHeld = false;
	private static int iHeldUpdates = 0;

	public static void initVkey(int width, Font fnt)
	{
		font = fnt;
		iCellW = fnt.stringWidth("W") + 8;
		iCellH = fnt.getHeight() + 6;
		// An odd number of cells, so the selected one is in the middle.
		iWidth = ((width / iCellW - 1) | 1) * iCellW;
	}

	public static void setPosition(int y)
	{
		iPosY = y;
	}

	private static int getLeft()
	{
		return (Defines.WIDTH - iWidth) >> 1;
	}

	public static void paint(Graphics g)
	{
		final int iCells = iWidth / iCellW;
		g.setClip(0, 0, Defines.WIDTH, Defines.HEIGHT);
		g.setFont(font);
		for (int i = 0; i < iCells; i++)
		{
			final int x = getLeft() + i * iCellW;
			String str;
			if (i == 0)
				str = "<";
			else if (i == iCells - 1)
				str = ">";
			else
				str = String.valueOf(CHARS.charAt((iSelIdx + i - (iCells >> 1) + CHARS.length()) % CHARS.length()));

			g.setColor(i == (iCells >> 1) ? 0xFFCC00 : 0x404040);
			g.fillRect(x + 1, iPosY, iCellW - 2, iCellH);
			g.setColor(i == (iCells >> 1) ? 0x000000 : 0xFFFFFF);
			g.drawString(str, x + (iCellW >> 1), iPosY + 3, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static void keyPressed()
	{
		bHeld = true;
		iHeldUpdates = 0;
	}

	public static void keyReleased()
	{
		bHeld = false;
	}

	/**
	 * Slides the selection one character at once when held, then every SLIDE_UPDATES calls.
	 */
	public static void updateKeyboard(boolean bLeft, boolean bRight)
	{
		// The counter starts at 0, so the first held call slides at once, then every fourth.
		if (!bHeld || (!bLeft && !bRight) || iHeldUpdates++ % SLIDE_UPDATES != 0)
			return;

		// Left adds length - 1, so it wraps from A to 9.
		iSelIdx = (iSelIdx + (bRight ? 1 : CHARS.length() - 1)) % CHARS.length();
	}

	private static boolean isCell(int iCell, int x, int y)
	{
		final int iLeft = getLeft() + iCell * iCellW;
		return y >= iPosY && y < iPosY + iCellH && x >= iLeft && x < iLeft + iCellW;
	}

	public static boolean isVKeyLeft(int x, int y)
	{
		return isCell(0, x, y);
	}

	public static boolean isVKeyRight(int x, int y)
	{
		return isCell(iWidth / iCellW - 1, x, y);
	}

	public static boolean isVKeySelect(int x, int y)
	{
		return isCell((iWidth / iCellW) >> 1, x, y);
	}

	public static String getString()
	{
		return String.valueOf(CHARS.charAt(iSelIdx));
	}

	/**
	 * A character is added only while the row is at rest.
	 */
	public static boolean canBeAdded()
	{
		return !bHeld;
	}
}
