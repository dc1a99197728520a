import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Starts the real MIDlet X headless in this JVM, as the host does, and drives it the way a
 * player does. Each test begins at the menu. Tests that set up state hold the canvas lock, which
 * the frame loop also takes.
 */
public class Game
{
	static MainCanvas canvas;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		canvas = start();
	}

	@Before
	public void startAtMenu()
	{
		toMenu();
	}

	static MainCanvas start() throws Exception
	{
		// The MIDlet starts once per JVM; every later test class reuses its canvas.
		if (MainCanvas.canvas == null)
		{
			// A 240 by 320 screen, running the MIDlet class X.
			org.microemu.app.Headless.main(new String[] { "--logCallLocation", "false", "--appclassloader", "system",
					"--resizableDevice", "240", "320", "X" });
			// Waits for the menu items too, since chooseMenu indexes them.
			waitFor(() -> MainCanvas.canvas != null && MainCanvas.canvas.iaMenuItems != null);
		}
		return MainCanvas.canvas;
	}

	/** Back to the menu with no game running, as after the program starts. */
	static void toMenu()
	{
		synchronized (MainCanvas.canvas)
		{
			MainCanvas.canvas.releaseGame();
			MainCanvas.canvas.hideScoreCanvas();
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Fails after 15 seconds; otherwise polls every 5 ms.
		final long lEnd = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > lEnd)
				fail("timed out");
			Thread.sleep(5);
		}
	}

	/** Presses and releases the key of a game action (Canvas.FIRE, LEFT...). */
	static void action(Canvas canvas, int iGameAction)
	{
		key(canvas, canvas.getKeyCode(iGameAction));
	}

	static void key(Canvas canvas, int iKeyCode)
	{
		// Only a ScoreCanvas is also sent the release; a MainCanvas gets the press alone.
		if (canvas instanceof ScoreCanvas)
		{
			((ScoreCanvas)canvas).keyPressed(iKeyCode);
			((ScoreCanvas)canvas).keyReleased(iKeyCode);
		}
		else
			((MainCanvas)canvas).keyPressed(iKeyCode);
	}

	/** Moves the menu selection to the item and chooses it with FIRE. */
	static void chooseMenu(int iItem) throws InterruptedException
	{
		final MainCanvas canvas = MainCanvas.canvas;
		waitFor(() -> canvas.iState == MainCanvas.STATE_MENU);
		// The item must be in the menu; DOWN is pressed until it is selected.
		while (canvas.iaMenuItems[canvas.iMenuSel] != iItem)
			action(canvas, Canvas.DOWN);
		action(canvas, Canvas.FIRE);
	}

	/** A new quick game, as QUICK GAME starts it; call it holding the canvas lock. */
	static Level newQuickGame()
	{
		MainCanvas.canvas.chooseMenuItem(MainCanvas.MENU_QUICK);
		return Level.sInstance;
	}

	static Object field(Object obj, String strName) throws Exception
	{
		// Finds only fields declared in the object's own class, not inherited ones.
		Field f = obj.getClass().getDeclaredField(strName);
		f.setAccessible(true);
		return f.get(obj);
	}

	static int[][] rows() throws Exception
	{
		return (int[][])field(Blocks.sInstance, "iaRows");
	}

	/**
	 * Empties the board and gives every dozer a block that waits for good, so no row comes in.
	 */
	static int[][] emptyBoard() throws Exception
	{
		final Blocks blocks = Blocks.sInstance;
		final int[][] iaRows = rows();
		for (int i = 0; i < iaRows.length; i++)
			Arrays.resetIntsArray(iaRows[i]);
		Arrays.resetIntsArray(blocks.iaPickedBlocks);
		for (int i = 0; i < blocks.iaNewBlocks.length; i++)
		{
			blocks.iaNewBlocks[i] = 0;
			blocks.iaNewBlocksTime[i] = 1000000000;
		}
		return iaRows;
	}

	/** Runs frames of the level until the board stands still. */
	static void settle(Level level) throws Exception
	{
		// 100 frames are taken as enough for falls and explosions to end.
		for (int i = 0; i < 100; i++)
			level.update();
	}
}
