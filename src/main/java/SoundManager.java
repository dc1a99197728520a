import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the WAV resource /snd<id>.wav of a sound id; failures are only traced.
 */
public class SoundManager
{
	public void Play(int iSoundId, int iLoopCount)
	{
		Debug.traceIn("> SoundManager.Play(" + iSoundId + ", " + iLoopCount + ")");
		try
		{
			// Example: sound id 3 plays /snd3.wav.
			InputStream is = getClass().getResourceAsStream("/snd" + iSoundId + ".wav");
			Player player = Manager.createPlayer(is, "audio/x-wav");
			player.setLoopCount(iLoopCount);
			player.start();
		}
		catch (Throwable t)
		{
			Debug.trace("SoundManager.Play() exception : " + t.getMessage());
		}
		Debug.traceOut("< SoundManager.Play()");
	}
}
