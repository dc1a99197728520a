/**
 * Key flags set by MainCanvas from its key events and cleared by the part that acts on them.
 */
public class Keys
{
	public static boolean key_num0 = false;
	public static boolean left = false;
	public static boolean right = false;
	public static boolean fire = false;

	/**
	 * Called on entering play, so presses from other screens are dropped.
	 */
	public static void reset()
	{
		key_num0 = false;
		left = false;
		right = false;
		fire = false;
	}
}
