/**
 * Console trace, indented by the nesting of traceIn/traceOut pairs. Silent unless bEnabled is set.
 */
public class Debug
{
	public static boolean bEnabled = false;

	private static int iDepth = 0;

	public static void trace(String str)
	{
		if (!bEnabled)
			return;

		for (int i = 0; i < iDepth; i++)
			System.out.print("  ");
		System.out.println(str);
	}

	public static void traceIn(String str)
	{
		trace(str);
		iDepth++;
	}

	public static void traceOut(String str)
	{
		// Depth never goes below zero, so an unmatched traceOut still prints at the left margin.
		if (iDepth > 0)
			iDepth--;
		trace(str);
	}
}
