package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Provides the global registry.
 */
public interface GlobalRegistryServiceProvider
{
	/**
	 * @return the global registry
	 * @throws ServiceNotKnownException if the global registry or a service it depends on is not known
	 */
	public GlobalRegistry getGlobalRegistry(SessionToken session) throws ServiceNotKnownException;
}
