// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

/**
 * A search that must hit exactly one record hit none or several.
 */
public class FileroNonUniqueRecordException extends FileroException
{
	private static final long serialVersionUID = 1L;

	public FileroNonUniqueRecordException(String message)
	{
		super(message, null, false, null);
	}

	public FileroNonUniqueRecordException(String message, Throwable cause)
	{
		super(message, null, false, cause);
	}
}
