// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

/**
 * User name or password were not accepted.
 */
public class FileroAuthenticationException extends FileroException
{
	private static final long serialVersionUID = 1L;

	public FileroAuthenticationException(String message)
	{
		super(message, null, false, null);
	}

	public FileroAuthenticationException(String message, Throwable cause)
	{
		super(message, null, false, cause);
	}
}
