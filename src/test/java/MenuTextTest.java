/*
 * Tests of the text screens reached from the menu: opening help and about by key or tap, scrolling
 * by keys and drags with stops at both ends, wrapping text to the window, and clipping drawn text.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTextTest extends Game
{
	@Test
	public void helpOpensFromTheMenuScrollsAndGoesBack() throws Exception
	{
		Game.chooseMenu(MainCanvas.MENU_HELP);
		assertEquals(MainCanvas.STATE_TEXT, canvas.iState);
		assertTrue(Resources.bScrollNeed);
		assertEquals(0, Resources.iTextStartLine);
		Game.action(canvas, Canvas.DOWN);
		assertEquals(1, Resources.iTextStartLine);
		Game.action(canvas, Canvas.UP);
		Game.action(canvas, Canvas.UP);
		assertEquals(0, Resources.iTextStartLine);
		Game.key(canvas, MainCanvas.KEY_SOFT_LEFT);
		assertEquals(MainCanvas.STATE_MENU, canvas.iState);
	}

	@Test
	public void pointerTapsChooseMenuItemsAndActAsSoftKeys() throws Exception
	{
		synchronized (canvas)
		{
			int i = 0;
			while (canvas.iaMenuItems[i] != MainCanvas.MENU_ABOUT)
				i++;
			// A tap 2 pixels below an item's top chooses that item, and a tap at the bottom-left
			// corner acts as the left soft key.
			canvas.pointerPressed(Defines.WIDTH / 2, canvas.getMenuItemY(i) + 2);
			assertEquals(MainCanvas.STATE_TEXT, canvas.iState);
			assertEquals(X.texts.getHashedString("ABOUT").substring(0, 3), ((String)Resources.textVec.elementAt(0)).substring(0, 3));
			canvas.pointerPressed(2, Defines.HEIGHT - 2);
			assertEquals(MainCanvas.STATE_MENU, canvas.iState);
		}
	}

	@Test
	public void textIsWrappedIntoLinesThatFitTheWindow() throws Exception
	{
		final String strText = X.texts.getHashedString("HELP");
		final Vector lines = MainCanvas.cFont.preprocessText(strText, Resources.iWindowW);
		assertTrue(lines.size() > 3);
		final StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
		{
			final String strLine = (String)lines.elementAt(i);
			// Every line fits the window less both borders, and joining the lines with single
			// spaces gives the text back, so lines break only at spaces.
			assertTrue(strLine, Fonts.strWidth(strLine) <= Resources.iWindowW - 2 * Resources.TEXT_BORDER);
			joined.append(i > 0 ? " " : "").append(strLine);
		}
		assertEquals(strText, joined.toString());

		final String strLong = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
		// A word wider than 100 pixels gets a line of its own, giving three lines: A, the word, B.
		final Vector longLines = MainCanvas.cFont.preprocessText("A " + strLong + " B", 100);
		assertEquals(3, longLines.size());
		assertEquals(strLong, longLines.elementAt(1));

		// a line is drawn only inside the clip it is given
		final Image img = Image.createImage(100, 20);
		// A new mutable image is white, so any non-white pixel was drawn: none may lie at x 10 or
		// more, yet at least one must exist.
		final Graphics g = img.getGraphics();
		g.setClip(0, 0, 10, 20);
		Fonts.drawStr(strLong, 0, 0, g);
		final int[] iaRGB = new int[100 * 20];
		img.getRGB(iaRGB, 0, 100, 0, 0, 100, 20);
		boolean bDrawn = false;
		for (int i = 0; i < iaRGB.length; i++)
		{
			if (i % 100 >= 10)
				assertEquals(0xffffffff, iaRGB[i]);
			bDrawn |= iaRGB[i] != 0xffffffff;
		}
		assertTrue(bDrawn);
	}

	@Test
	public void scrollingStopsAtBothEndsAndDragsOneLineAFontHeight() throws Exception
	{
		synchronized (canvas)
		{
			canvas.showText("HELP");
			// iLast is the last start line that still fills the window, and scrolling five lines
			// past it stays there.
			final int iLast = Resources.textVec.size() - Resources.iLineOnScreen;
			for (int i = 0; i < iLast + 5; i++)
				Resources.scrollTextDown();
			assertEquals(iLast, Resources.iTextStartLine);

			canvas.pointerPressed(100, 200);
			// A drag shorter than one font height does not scroll, while a drag of one font height
			// down moves back one line.
			canvas.pointerDragged(100, 200 - Fonts.iFontHeight + 1);
			assertEquals(iLast, Resources.iTextStartLine);
			canvas.pointerDragged(100, 200 + Fonts.iFontHeight);
			assertEquals(iLast - 1, Resources.iTextStartLine);

			for (int i = 0; i < iLast + 5; i++)
				Resources.scrollTextUp();
			assertEquals(0, Resources.iTextStartLine);

			canvas.showText("ABOUT");
			assertFalse(Resources.bScrollNeed);
			Resources.scrollTextDown();
			assertEquals(0, Resources.iTextStartLine);
		}
	}
}
