/*
 * Tests of the score table: naming a new high score with the on-screen keyboard and keeping it in
 * the store, where local scores rank among the others, and how long names are cut and text is
 * split into lines.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreTableTest extends Game
{
	static ScoreCanvas scores;

	@BeforeClass
	public static void findScores()
	{
		scores = canvas.scoreCanvas;
	}

	@Test
	public void aQualifyingScoreIsNamedAndKeptInTheTableAndItsStore() throws Exception
	{
		synchronized (canvas)
		{
			Game.newQuickGame().gssCommon.iScore = 1700;
			// A score of 1700 and a block in the top row end the game on the next tick, which
			// opens name entry.
			Game.emptyBoard()[9][3] = 0;
			canvas.tick();
		}
		assertEquals(ScoreCanvas.MODE_GET_NAME, scores.getMode());
		Game.action(scores, Canvas.FIRE);
		scores.keyPressed(scores.getKeyCode(Canvas.RIGHT));
		// RIGHT is held until the keyboard string leaves A and is then released, so the expected
		// name is A followed by that string.
		Game.waitFor(() -> !VKey.getString().equals("A"));
		scores.keyReleased(0);
		Game.action(scores, Canvas.FIRE);
		Game.action(scores, Canvas.FIRE);
		Game.key(scores, MainCanvas.KEY_SOFT_RIGHT);
		final String strName = "A" + VKey.getString();
		assertEquals(strName, scores.name.toString());
		// OK is taken half a second after the last key; one pressed sooner keeps the entry open
		Game.key(scores, MainCanvas.KEY_SOFT_LEFT);
		assertEquals(ScoreCanvas.MODE_GET_NAME, scores.getMode());
		Thread.sleep(600);
		Game.key(scores, MainCanvas.KEY_SOFT_LEFT);
		assertEquals(ScoreCanvas.MODE_SHOW_SCORES, scores.getMode());
		// The new score takes position 1, and a new ScoreCanvas reading the store finds the name
		// there as well.
		assertEquals(1, scores.activeItem);
		assertEquals(strName, scores.tableName[0][1]);

		final ScoreCanvas stored = new ScoreCanvas("x", canvas, Font.getDefaultFont(), -6, -7, 2, 10, 20, 220, 180, 240, 320);
		assertEquals(strName, stored.tableName[0][1]);
		Game.key(scores, MainCanvas.KEY_SOFT_LEFT);
		assertEquals(MainCanvas.STATE_MENU, canvas.iState);
	}

	@Test
	public void localScoresEnterBelowTheOthersUpToTheirLimit() throws Exception
	{
		scores.setActiveTable(1);
		// Scores 100, 145 and 190 go below 800 at position 5 in descending order, and 90, below
		// all three, does not qualify.
		for (int sc = 100; sc <= 190; sc += 45)
			scores.prepareForGetNewName(sc);
		assertEquals(190, scoreAt(6));
		assertEquals(145, scoreAt(7));
		assertEquals(100, scoreAt(8));
		assertEquals(800, scoreAt(5));

		assertFalse(scores.isScoreForTable(90));
		// a fourth local score pushes the lowest local one out
		scores.prepareForGetNewName(120);
		assertEquals(8, scores.activeItem);
		assertEquals(120, scoreAt(8));
		// 150 then lands at position 7 and moves 145 down to 8.
		scores.prepareForGetNewName(150);
		assertEquals(150, scoreAt(7));
		assertEquals(145, scoreAt(8));
		assertEquals(800, scoreAt(5));
		scores.setMode(ScoreCanvas.MODE_SHOW_SCORES);
	}

	static int scoreAt(int iItem) throws Exception
	{
		return ((int[][])Game.field(scores, "tableScore"))[1][iItem];
	}

	@Test
	public void longNamesAreCutAndTextIsSplitIntoLines() throws Exception
	{
		final Font font = (Font)Game.field(scores, "font");
		final String strCut = scores.getPlayerName("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 80);
		assertTrue(strCut.startsWith("ABC") && strCut.endsWith("..."));
		assertTrue(font.stringWidth(strCut) < 80);
		assertTrue(font.stringWidth(strCut.substring(0, strCut.length() - 2) + "...") >= 80);
		// At a width of 1, a long name keeps three letters with no dots, and a two-letter name
		// stays whole.
		assertEquals("ABC", scores.getPlayerName("ABCDEFGH", 1));
		assertEquals("AB", scores.getPlayerName("AB", 1));

		// Lines break at the space that would overflow the width, and at the newline.
		final Vector lines = ScoreCanvas.separateText("AAA BBB CCC\nDD".toCharArray(), font, font.stringWidth("AAA BBB") + 1);
		assertEquals(3, lines.size());
		assertEquals("AAA BBB", lines.elementAt(0));
		assertEquals("CCC", lines.elementAt(1));
		assertEquals("DD", lines.elementAt(2));
	}
}
