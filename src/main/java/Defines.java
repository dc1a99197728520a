/**
 * Screen size of the one resolution whose art ships.
 */
public class Defines
{
	/**
	 * MainCanvas, Robot and VKey lay out against these, not the real display size.
	 */
	public static final int WIDTH = 240;
	public static final int HEIGHT = 320;
}
