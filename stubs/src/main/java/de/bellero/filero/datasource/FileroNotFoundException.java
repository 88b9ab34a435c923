// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

/**
 * A record, archive node, user or group does not exist.
 */
public class FileroNotFoundException extends FileroException
{
	private static final long serialVersionUID = 1L;

	public FileroNotFoundException(String message)
	{
		super(message, null, false, null);
	}

	public FileroNotFoundException(String message, Throwable cause)
	{
		super(message, null, false, cause);
	}
}
