/*
 * Keeps one shared career record: CreateInstance returns the existing instance or makes a new one
 * with every map level at 0, and ReleaseInstance drops it so the next call starts fresh.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The career's progress: the level reached on each of the three maps and the map chosen.
 */
public class GameStateCareer
{
	public static GameStateCareer sInstance = null;

	public static final int MAPS_COUNT = 3;

	public int[] iMapLevel = new int[MAPS_COUNT];
	public int iMapSelIdx = 0;

	public static GameStateCareer CreateInstance()
	{
		if (sInstance != null)
			return sInstance;

		sInstance = new GameStateCareer();

		return sInstance;
	}

	public static void ReleaseInstance()
	{
		sInstance = null;
	}

	public void saveData(DataOutputStream data) throws IOException
	{
		for (int i = 0; i < MAPS_COUNT; i++)
			data.writeInt(iMapLevel[i]);
		data.writeInt(iMapSelIdx);
	}

	/**
	 * Reads the same four ints in the same order that saveData writes them, three map levels and
	 * then the selection, so the two must change together.
	 */
	public void loadData(DataInputStream data) throws IOException
	{
		for (int i = 0; i < MAPS_COUNT; i++)
			iMapLevel[i] = data.readInt();
		iMapSelIdx = data.readInt();
	}
}
