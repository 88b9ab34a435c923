// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

import java.io.Reader;
import java.io.StringReader;

/**
 * The content of a stream attribute, read as text (stored as UTF-8).
 */
public class FileroTextStream
{
	private final String fileName;
	private final String text;

	FileroTextStream(String fileName, String text)
	{
		this.fileName = fileName;
		this.text = text;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getString()
	{
		return text;
	}

	public Reader getReader()
	{
		return new StringReader(text);
	}
}
