// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

/**
 * The data source could not be read or written; a later retry may succeed.
 */
public class FileroCommunicationException extends FileroException
{
	private static final long serialVersionUID = 1L;

	public FileroCommunicationException(String message)
	{
		super(message, null, true, null);
	}

	public FileroCommunicationException(String message, Throwable cause)
	{
		super(message, null, true, cause);
	}
}
