/*
 * Bitmap font drawn from one image strip: each supported character has an x offset and a width
 * within the strip, and each glyph is blitted by clipping to its cell. The constructor sorts the
 * character codes ascending and reorders offsets and widths to match, so GetCharWidth,
 * GetTextWidth and DrawText can find characters by binary search. In text, a backslash starts a
 * two-character format code that is skipped when measuring and drawing. A fast number font skips
 * the sort and is indexed directly by digit value, using digit arrays built by
 * ConvertNum2FastNumFontArray.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BmpFont
{
	public short[] iSupChar;
	public short[] iSupCharXPos;
	public byte[] iSupCharWidth;

	public Image iImg;
	public int iHeight;
	public int iHSpacing;
	public int iMaxNumChrWidth;
	public int iMaxTxtChrWidth;

	public static final char KChrFormat = '\\';

	public BmpFont ( Image aImg, short[] aSupChar, short[] aSupCharXPos, byte[] aSupCharWidth, int aHSpacing, boolean aFastNumFont )
	{
		iImg = aImg;
		iHeight = aImg.getHeight();
		iHSpacing = aHSpacing;
		iSupChar = aSupChar;
		iSupCharXPos = aSupCharXPos;
		iSupCharWidth = aSupCharWidth;
		iMaxTxtChrWidth = 0;
		iMaxNumChrWidth = 0;

		if ( !aFastNumFont )
		{
			// SortArray sorts aSupChar in place, and that is the same array as iSupChar. It
			// returns, for each sorted position, the original position; e.g. chars {'b','a'} give
			// indexTable {1,0}, so position 0 takes the offset and width 'a' had at position 1.
			short[] indexTable = SortArray( aSupChar, true );

			int i;
			short[] chrXPos = new short[ i = indexTable.length ];
			byte[] chrWidth = new byte[ i ];
			// Copies are taken because iSupCharXPos and iSupCharWidth are the caller's arrays, and
			// permuting them in place would read entries already overwritten.
			System.arraycopy( aSupCharXPos, 0, chrXPos, 0, i );
			System.arraycopy( aSupCharWidth, 0, chrWidth, 0, i );

			for ( ; i-- != 0; )
			{
				iSupCharXPos[ i ] = chrXPos[ indexTable[ i ] ];
				iSupCharWidth[ i ] = chrWidth[ indexTable[ i ] ];
			}

			// Tracks the widest digit glyph and the widest non-digit glyph separately.
			for ( i = iSupChar.length; i-- != 0; )
			{
				int chrW = iSupCharWidth[ i ];
				short chr;
				if ( ( chr = iSupChar[ i ] ) >= ( short )'0' && chr <= ( short )'9' )
				{
					if ( chrW > iMaxNumChrWidth )
						iMaxNumChrWidth = chrW;
				}
				else
				{
					if ( chrW > iMaxTxtChrWidth )
						iMaxTxtChrWidth = chrW;
				}
			}
		}
		else
			for ( int i = iSupCharWidth.length; i-- != 0; )
				if ( iSupCharWidth[ i ] > iMaxNumChrWidth )
					iMaxNumChrWidth = iSupCharWidth[ i ];
	}

	/**
	 * Binary search on an ascending array. Returns the matching index, or the bitwise complement
	 * of the insertion point when the key is absent, which is always negative.
	 */
	public static int BinarySearchA( short[] aArray, short aKey )
	{
		int off = 0;
		for ( int hi = aArray.length - 1; off <= hi; )
		{
			int m = ( off + hi ) >>> 1;

			short v = aArray[ m ];
			if ( v < aKey )
				off = m + 1;
			else if ( v > aKey )
				hi = m - 1;
			else
				return m;
		}
		return ~off;
	}

	public int GetCharWidth( char aChar )
	{
		// Characters not in the font have width 0.
		int i = BinarySearchA( iSupChar, ( short )aChar);
		if ( i >= 0 )
			return iSupCharWidth[ i ];
		else
			return 0;
	}

	public int GetTextWidth( String aText )
	{
		return GetTextWidth( aText, 0, aText.length() );
	}

	public int GetTextWidth( String aText, int aFrom, int aLen )
	{
		// Unsupported characters add nothing, and each supported one adds its width plus spacing.
		// The final spacing is subtracted, so an empty string measures -iHSpacing.
		int txtWidth = 0;
		while ( aLen-- > 0 )
		{
			short chr;
			if ( ( chr = ( short )aText.charAt( aFrom++ ) ) != ( short )KChrFormat )
			{
				int chrId;
				if ( ( chrId = BinarySearchA( iSupChar, chr ) ) >= 0 )
					txtWidth += iSupCharWidth[ chrId ] + iHSpacing;
			}
			else
			{
				// The backslash and the character after it are consumed together and add no width.
				aFrom++;
				aLen--;
			}
		}
		return txtWidth - iHSpacing;
	}

	public int DrawText( Graphics aG, int aX, int aY, String aText )
	{
		return DrawText( aG, aX, aY, aText, 0, aText.length() );
	}

	public static void BitBlt(Image aSrc, Graphics aDes, int aSrcX, int aSrcY, int aSrcW, int aSrcH, int aDesX, int aDesY)
	{
		// Clips to one glyph cell within the current clip so that drawing the whole strip image shows only that glyph.
		aDes.clipRect(aDesX, aDesY, aSrcW, aSrcH);
		aDes.drawImage(aSrc, aDesX - aSrcX, aDesY - aSrcY, Graphics.LEFT|Graphics.TOP);
	}

	public int DrawText( Graphics aG, int aX, int aY, String aText, int aFrom, int aLen )
	{
		// The clip is saved because BitBlt intersects it with the glyph cell. It is restored
		// before each glyph and again after the loop.
		int cY = aG.getClipY();
		int cH = aG.getClipHeight();

		int cX = aG.getClipX();
		int cW = aG.getClipWidth();

		int pos = aX;

		while ( aLen-- > 0 )
		{
			short chr;
			if ( ( chr = ( short )aText.charAt( aFrom++ ) ) != ( short )KChrFormat )
			{
				int chrId;
				if ( ( chrId = BinarySearchA( iSupChar, chr ) ) >= 0 )
				{
					int chrWidth = iSupCharWidth[ chrId ];

					// Spaces advance the pen without drawing.
					if ( chr != ( short )' ' )
					{
						aG.setClip( cX, cY, cW, cH );
						BitBlt( iImg, aG,  iSupCharXPos[ chrId ], 0, chrWidth, iHeight, pos, aY );
					}

					pos += chrWidth + iHSpacing;
				}
			}
			else
			{
				aFrom++;
				aLen--;
			}
		}

		aG.setClip( cX, cY, cW, cH );

		// Returns the x just past the last glyph, including its trailing spacing.
		return pos;
	}

	public static void ConvertNum2FastNumFontArray( int aValue, byte[] aArray, int aOffset )
	{
		// Stores digits least significant first, starting at aOffset+1, then sets aArray[0] to
		// aOffset plus the digit count; e.g. 305 at offset 0 gives {3,5,0,3}. Zero still yields
		// one digit because the do-while runs once.
		int pos = 1;
		do
		{
			aArray[ aOffset + pos++ ] = ( byte )( aValue % 10 );
		}
		while ( ( aValue /= 10 ) != 0 );

		aArray[ 0 ] = ( byte )( aOffset + pos - 1 );
	}

	public int GetFastNumFontArrayWidth( byte[] aArray )
	{
		int width = 0;
		// aArray[0] is read as the digit count, and each digit value indexes iSupCharWidth
		// directly.
		for ( int i = aArray[ 0 ]; i-- != 0; )
			width += iSupCharWidth[ aArray[ 1 + i ] ] + iHSpacing;

		return width - iHSpacing;
	}

	public static short[] SortArray(short[] aArray, boolean aCreateIndexTable)
	{
		short[] indexTable = null;
		if (aCreateIndexTable)
		{
			int i;
			indexTable = new short[ i = aArray.length ];
			while (i-- != 0)
				indexTable[ i ] = ( short )i;
		}

		// Selection sort in ascending order. The index table is swapped in step, so it records
		// where each sorted element came from.
		for (int i = 0; i < aArray.length - 1; i++)
		{
			int k = i;
			for (int j = i + 1; j < aArray.length; j++)
				if (aArray[ j ] < aArray[ k ])
					k = j;

			int j;

			j = aArray[ k ];
			aArray[ k ] = aArray[ i ];
			aArray[ i ] = ( short )j;

			if (indexTable != null)
			{
				j = indexTable[ k ];
				indexTable[ k ] = indexTable[ i ];
				indexTable[ i ] = ( short )j;
			}
		}

		return indexTable;
	}
}
