// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

/**
 * A name that must be unique is already taken.
 */
public class FileroNameAlreadyExistsException extends FileroException
{
	private static final long serialVersionUID = 1L;

	public FileroNameAlreadyExistsException(String message)
	{
		super(message, null, false, null);
	}

	public FileroNameAlreadyExistsException(String message, Throwable cause)
	{
		super(message, null, false, cause);
	}
}
