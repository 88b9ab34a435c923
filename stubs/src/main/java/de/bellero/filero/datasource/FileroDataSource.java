// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

/**
 * Hands out connections to one FILERO endpoint.
 */
public interface FileroDataSource
{
	/** @return A connection for the data source's default user. */
	FileroConnection getConnection() throws FileroException;

	/** @return A connection acting for the given user; <code>null</code> or empty means the default user. */
	FileroConnection getConnection(String userName) throws FileroException;

	/** @return The extension of the given type, or <code>null</code> if the data source has none. */
	<T> T getExtension(Class<T> extensionType);

	/** Closes the data source; afterwards it hands out no connections. */
	void shutdown();
}
