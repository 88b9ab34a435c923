package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;

/**
 * Tells the platforms of a cluster where their {@link GlobalRegistry} is.
 */
public interface GlobalRegistryProvider extends ADEPT2Service {

    /**
     * @return The URIs under which the global registry of the cluster can be reached.
     * @throws ServiceNotKnownException
     *         If no global registry is known (yet).
     */
    URI[] getGlobalRegistry(SessionToken session) throws ServiceNotKnownException;
}
