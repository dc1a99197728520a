/*
 * Shared static helpers: integer bar scaling, random numbers from one shared Random, a single
 * saved clip rectangle, image and sprite loading that returns null on failure, and record store
 * deletion and existence checks. saveClipState and restoreClipState share the static clip fields,
 * so a second save overwrites the first.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class Common 
{
	final static Random randGenerator = new Random();

	public static int iClipX, iClipY, iClipW, iClipH;

	static final int barValue(int value, int maxValue, int stretchVal)
	{
		// Fixed-point form of value*stretchVal/maxValue, truncated, with the ratio kept to 1/256
		// steps; e.g. 50, 100, 40: 50<<16 = 3276800, divided by 25600 gives 128, times 10240 gives
		// 1310720, and shifting right by 16 gives 20.
		value = (value << 8) << 8;
		value = value / (maxValue << 8);
		value = value * (stretchVal << 8);

		value = value >> 8;
		value = value >> 8;

		return value;
	}

	static final int getRandomInt(int max)
	{
		// Result lies in (-max, max), since Java's % keeps the sign of the dividend.
		return randGenerator.nextInt()%max;
	}

	static final int getRandomUInt(int max)
	{
		if (max == 1)
			return 0;

		// Taking the absolute value of the remainder gives 0..max-1.
		return Math.abs(randGenerator.nextInt()%max);
	}

	static final byte getRandomByte(int max)
	{
		return (byte)Math.abs(getRandomInt(max));
	}

	static final void saveClipState(Graphics g)
	{
		iClipX = g.getClipX();
		iClipY = g.getClipY();
		iClipW = g.getClipWidth();
		iClipH = g.getClipHeight();
	}

	static final void restoreClipState(Graphics g)
	{
		g.setClip(iClipX, iClipY, iClipW, iClipH);
	}

	static final Image createImage(String imageName)
	{
		Image RetVal = null;

		try
		{
			RetVal = Image.createImage(imageName);
		}
		catch(Throwable t)
		{
			// Any failure is only logged, and the caller receives null.
			Debug.trace("Common.createImage("+imageName+") exception : "+t.getMessage());
		}

		System.gc();
		return RetVal;
	}

	static final Sprite createSprite(String fname, int slicesX, int slicesY)
	{
		Sprite RetVal = null;
		Image resImage = null;

		try
		{
			// Frame size is the image size divided by the slice counts. If createImage returned
			// null, getWidth throws and the catch returns null.
			resImage = createImage(fname);

			final int sprWidth = resImage.getWidth()/slicesX;
			final int sprHeight = resImage.getHeight()/slicesY;
			RetVal = new Sprite(resImage, sprWidth, sprHeight);
		}
		catch(Throwable t)
		{
			Debug.trace("Common.createSprite("+fname+", "+slicesX+", "+slicesY+") exception : "+t.getMessage());
			RetVal = null;
		}
		resImage = null;

		System.gc();
		return RetVal;
	}

	static final Sprite createSprite(Image resImage, int slicesX, int slicesY)
	{
		Sprite RetVal = null;
		try
		{
			final int sprWidth = resImage.getWidth()/slicesX;
			final int sprHeight = resImage.getHeight()/slicesY;
			RetVal = new Sprite(resImage, sprWidth, sprHeight);
		}
		catch(Throwable t)
		{
			RetVal = null;
		}

		return RetVal;
	}

	static final void deleteRecordStore(String rstoreName)
	{
		Debug.traceIn("> Common.deleteRecordStore("+rstoreName+")");
		try
		{
			RecordStore.deleteRecordStore(rstoreName);
		}
		catch(Exception e)
		{
			Debug.trace(e.getMessage());
		}
		Debug.traceOut("< Common.deleteRecordStore()");
	}

	static final boolean recordStoreExists(String rstoreName)
	{
		Debug.traceIn("> Common.recordStoreExists("+rstoreName+")");
		boolean bRetVal = true;

		try
		{
			// Opening without create fails when the store is absent. That failure, like any other
			// open failure, is reported as false.
			final RecordStore rsobj = RecordStore.openRecordStore(rstoreName, false); //do not create
			rsobj.closeRecordStore();
		}
		catch(Exception e)
		{
			Debug.trace(e.getMessage());
			bRetVal = false;
		}

		Debug.traceOut("< Common.recordStoreExists() = "+bRetVal);
		return bRetVal;
	}
}
