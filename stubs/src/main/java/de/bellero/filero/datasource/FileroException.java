// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

/**
 * Failure of a FILERO operation. Carries an optional status code and whether a retry may succeed.
 */
public class FileroException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/** Status code of a unique key violation. */
	public static final long STATUS_UNIQUE_KEY_VIOLATION = 5808L;

	private final Long statusCode;
	private final boolean possiblyTemporary;

	public FileroException(String message)
	{
		this(message, null, false, null);
	}

	public FileroException(String message, Throwable cause)
	{
		this(message, null, false, cause);
	}

	public FileroException(String message, Long statusCode, boolean possiblyTemporary, Throwable cause)
	{
		super(message, cause);
		this.statusCode = statusCode;
		this.possiblyTemporary = possiblyTemporary;
	}

	/** @return The status code, or <code>null</code> if there is none. */
	public Long getStatusCode()
	{
		return statusCode;
	}

	/** @return Whether the operation may succeed when repeated later. */
	public boolean isPossiblyTemporary()
	{
		return possiblyTemporary;
	}
}
