// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

/**
 * The user may not perform the operation.
 */
public class FileroAccessDeniedException extends FileroException
{
	private static final long serialVersionUID = 1L;

	public FileroAccessDeniedException(String message)
	{
		super(message, null, false, null);
	}

	public FileroAccessDeniedException(String message, Throwable cause)
	{
		super(message, null, false, cause);
	}
}
