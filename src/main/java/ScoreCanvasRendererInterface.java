/*
 * Implemented by MainCanvas; ScoreCanvas calls these for border sizes, for painting its
 * background, edit field and rows, and for handing the display back.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Drawing and navigation that ScoreCanvas leaves to the game.
 */
public interface ScoreCanvasRendererInterface
{
	public int getBorderEditSize();

	public int getBorderScoreItemSize();

	public void paintBorderEdit(Graphics g, int x, int y, int width, int height, ScoreCanvas canvas);

	public void paintBorderScoreItem(Graphics g, int x, int y, int width, int height, int index, boolean bLocal, boolean bActive, ScoreCanvas canvas);

	public void paintScoreBackground(Graphics g, ScoreCanvas canvas);

	public void hideScoreCanvas();
}
