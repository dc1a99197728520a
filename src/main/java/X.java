import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the texts, the sound manager and the MainCanvas once, and shows it.
 */
public class X extends MIDlet
{
	public static X sInstance = null;

	public static Texts texts = null;
	public static SoundManager soundManager = null;

	public static final int SOUND_BONUS_ID = 0;
	public static final int SOUND_EXPLOSION_ID = 1;

	protected void startApp()
	{
		Debug.traceIn("> X.startApp()");
		// Only the first start builds the texts, sounds and canvas; a later start shows the same
		// canvas again.
		if (sInstance == null)
		{
			// Set before the canvas is made, since Vibrator reads it.
			sInstance = this;
			texts = new Texts("/texts.txt");
			soundManager = new SoundManager();
			new MainCanvas();
		}
		Display.getDisplay(this).setCurrent(MainCanvas.canvas);
		Debug.traceOut("< X.startApp()");
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean bUnconditional)
	{
		// stops the frame loop, so the host can end
		if (MainCanvas.canvas != null)
			MainCanvas.canvas.bRunning = false;
	}

	public void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
