/*
 * Keeps up to ten floating score texts in parallel arrays indexed by slot; the create methods
 * format the text, and addLabel puts it in the first free slot. Each paint call both draws and
 * advances the labels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Score labels that rise from where they were made and vanish after LABEL_FRAMES paints; free
 * slots hold a null string.
 */
public class ScoreLabels
{
	public static ScoreLabels sInstance = null;

	static final int MAX_LABELS = 10;
	static final int LABEL_FRAMES = 25;
	// The frames of a numbers sprite: digits first, then the extra signs.
	static final String SIGNS = "0123456789+x-";

	private int[] iaLabelX = new int[MAX_LABELS];
	private int[] iaLabelY = new int[MAX_LABELS];
	private int[] iaLabelTime = new int[MAX_LABELS];
	private String[] saLabel = new String[MAX_LABELS];

	public static ScoreLabels CreateInstance()
	{
		if (sInstance != null)
			return sInstance;

		sInstance = new ScoreLabels();

		return sInstance;
	}

	public static void ReleaseInstance()
	{
		sInstance = null;
	}

	public static void drawNumbers(Graphics g, Sprite spr, String str, int x, int y)
	{
		for (int i = 0; i < str.length(); i++)
		{
			// Characters not in SIGNS are skipped but still advance x by one glyph, so "+12x3"
			// takes five cells.
			final int iFrame = SIGNS.indexOf(str.charAt(i));
			if (iFrame >= 0)
			{
				spr.setFrame(iFrame);
				spr.setPosition(x, y);
				spr.paint(g);
			}
			x += spr.getWidth();
		}
	}

	private void addLabel(int x, int y, String str)
	{
		// When all ten slots are busy, the new label is dropped.
		for (int i = 0; i < MAX_LABELS; i++)
			if (saLabel[i] == null)
			{
				iaLabelX[i] = x;
				iaLabelY[i] = y;
				iaLabelTime[i] = LABEL_FRAMES;
				saLabel[i] = str;
				return;
			}
	}

	public void createScoreLabel(int x, int y, int score)
	{
		addLabel(x, y, "+" + score);
	}

	public void createScoreLabel(int x, int y, int mul, int score)
	{
		addLabel(x, y, "+" + score + "x" + mul);
	}

	public void createScoreLabelCombo(int count)
	{
		addLabel(Defines.WIDTH >> 1, Defines.HEIGHT >> 1, count + "x");
	}

	public void paint(Graphics g)
	{
		for (int i = 0; i < MAX_LABELS; i++)
		{
			if (saLabel[i] == null)
				continue;

			// The label is drawn at its current y and then moved up one pixel, so after 25 paints
			// it has risen 25 pixels and its slot is freed.
			drawNumbers(g, Resources.sprNumbersSmall, saLabel[i], iaLabelX[i], iaLabelY[i]--);
			if (--iaLabelTime[i] <= 0)
				saLabel[i] = null;
		}
	}
}
