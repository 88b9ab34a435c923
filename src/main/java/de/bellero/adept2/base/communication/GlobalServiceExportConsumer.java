package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.util.function.Supplier;

/**
 * A communication service that needs a service export using the global registry.
 */
public interface GlobalServiceExportConsumer
{
	/**
	 * @return whether the service export still has to be set
	 */
	public boolean requiresGlobalServiceExport();

	/**
	 * Creates the service export.
	 *
	 * @param sfProvider provides the session factory
	 * @param clusterName the name of the cluster
	 * @param globRegProvider provides the global registry
	 */
	public void setExportService(Supplier<SessionFactory> sfProvider, String clusterName,
		GlobalRegistryServiceProvider globRegProvider) throws ServiceNotKnownException;
}
