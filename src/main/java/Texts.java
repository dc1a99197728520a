/*
 * Loads the whole resource into memory, decodes it as UTF-8 and splits it into trimmed lines;
 * getHashedString falls back to the key itself when a key is missing.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's strings, read from the KEY=text lines of one plain text resource.
 */
public class Texts
{
	private Hashtable hashTexts = new Hashtable();

	public Texts(String strResource)
	{
		Debug.traceIn("> Texts.Texts(" + strResource + ")");
		try
		{
			InputStream is = getClass().getResourceAsStream(strResource);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int ch;
			while ((ch = is.read()) != -1)
				bytes.write(ch);
			is.close();

			// The appended newline lets the loop take in a last line that has no line break of its
			// own.
			String strAll = new String(bytes.toByteArray(), "UTF-8") + "\n";
			int iStart = 0;
			for (int iEnd = strAll.indexOf('\n'); iEnd >= 0; iEnd = strAll.indexOf('\n', iStart))
			{
				String strLine = strAll.substring(iStart, iEnd).trim();
				iStart = iEnd + 1;
				// Lines without '=' or starting with it are skipped; "A=b=c" maps A to "b=c", and
				// a repeated key keeps its last value.
				int iEq = strLine.indexOf('=');
				if (iEq > 0)
					hashTexts.put(strLine.substring(0, iEq), strLine.substring(iEq + 1));
			}
		}
		catch (Exception e)
		{
			Debug.trace("Texts exception : " + e.getMessage());
		}
		Debug.traceOut("< Texts.Texts() " + hashTexts.size() + " texts");
	}

	public String getHashedString(String strKey)
	{
		String strText = (String)hashTexts.get(strKey);
		return (strText == null) ? strKey : strText;
	}
}
