// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource.ext;

/**
 * Extension of a connection that controls the data source's caches.
 */
public interface CacheControl
{
	/** Drops the cached users and groups, so the next access reads them again. */
	void invalidatePrincipals();
}
