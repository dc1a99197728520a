/*
 * Vibrates the device iMillis milliseconds through the MIDlet X's display.
 */
import javax.microedition.lcdui.Display;

public class Vibrator
{
	public static void vibrate(int iMillis)
	{
		Display.getDisplay(X.sInstance).vibrate(iMillis);
	}
}
