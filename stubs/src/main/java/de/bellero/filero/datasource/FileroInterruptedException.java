// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

/**
 * The thread was interrupted while waiting for a connection.
 */
public class FileroInterruptedException extends FileroException
{
	private static final long serialVersionUID = 1L;

	public FileroInterruptedException(String message)
	{
		super(message, null, true, null);
	}

	public FileroInterruptedException(String message, Throwable cause)
	{
		super(message, null, true, cause);
	}
}
