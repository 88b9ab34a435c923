// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The content of a stream attribute, read as bytes.
 */
public class FileroBinaryStream
{
	private final String fileName;
	private final String mediaType;
	private final byte[] bytes;

	FileroBinaryStream(String fileName, String mediaType, byte[] bytes)
	{
		this.fileName = fileName;
		this.mediaType = mediaType;
		this.bytes = bytes;
	}

	public String getFileName()
	{
		return fileName;
	}

	/** @return The media type guessed from the file name, <code>application/octet-stream</code> if unknown. */
	public String getMediaType()
	{
		return mediaType;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(bytes);
	}
}
