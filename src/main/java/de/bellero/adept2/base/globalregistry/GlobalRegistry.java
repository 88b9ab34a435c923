/*
 * Lets the platforms of a cluster find services by type and name, by an entity URI or by global
 * URIs, and resolve them to the local URIs under which the publishing platform exports them.
 * Publishing runs through prepareServicePublishing, which reserves global URIs, then
 * publishService with those URIs, and unpublishService undoes it. The invalidate methods mark
 * entries so that unreachable services get dropped. The export side of the registry is reached
 * separately through getGlobalServiceExport.
 */
package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The registry of the services that the platforms of a cluster publish. A service is known by its type and name; it
 * has global URIs (under which other platforms reach it) and local URIs (under which the publishing platform exports
 * it). Publishing is done in two steps: {@link #prepareServicePublishing} reserves the global URIs, and
 * {@link #publishService} makes them known.
 */
@ProxyAllow
public interface GlobalRegistry extends ADEPT2Service {

    /**
     * @param reqClustName
     *        The name of the cluster the caller expects this registry to serve, or <tt>null</tt>.
     */
    List<URI> getGlobalServiceUris(String reqClustName, String serviceType, String serviceName) throws ServiceNotKnownException;

    /**
     * Counterpart of the global lookup above: gives the URIs under which the publishing platform
     * itself exports the service.
     */
    List<URI> getLocalServiceUris(String reqClustName, String serviceType, String serviceName) throws ServiceNotKnownException;

    /**
     * Unlike the other lookups, this one declares no checked exception.
     */
    List<URI> getGlobalServiceUris(String reqClustName, URI entityUri);

    /**
     * Looks up by entity URI, like the global variant above, but returns the local URIs.
     */
    List<URI> getLocalServiceUris(String reqClustName, URI entityUri) throws ServiceNotKnownException;

    /**
     * @return For each service type, the services by name with their global and local URIs.
     */
    Map<String, Map<String, Pair<List<URI>, List<URI>>>> getAllServices();

    /**
     * Restricted to one service type: the map is keyed by service name, and each pair holds the
     * global URIs first and the local URIs second.
     */
    Map<String, Pair<List<URI>, List<URI>>> getAllServices(String serviceType);

    /**
     * Translates global URIs, as handed out to other platforms, back to the local URIs they stand
     * for.
     */
    List<URI> getLocalServiceUris(String reqClustName, URI[] globalServiceUris) throws ServiceNotKnownException;

    /**
     * @return The global URIs reserved for the service.
     */
    List<URI> prepareServicePublishing(SessionToken session, String reqClustName, String serviceType, String serviceName,
            List<URI> localServiceUris) throws WrongClusterException;

    /**
     * Second publishing step: takes the global URIs that prepareServicePublishing returned, and
     * unlike that step takes no requested cluster name.
     */
    void publishService(SessionToken session, String serviceType, String serviceName, List<URI> globalServiceUris)
            throws ServiceNotKnownException;

    /**
     * Undoes publishing for the given global URIs; unlike publishService it also takes the
     * requested cluster name.
     */
    boolean unpublishService(SessionToken session, String reqClustName, String serviceType, String serviceName,
            List<URI> globalServiceUris) throws ServiceNotKnownException;

    /**
     * Marks the services with the given global URIs as doubtful, so that they are checked and removed if they can't be
     * reached.
     */
    void invalidate(SessionToken session, String reqClustName, URI[] globalServiceUris) throws WrongClusterException;

    /**
     * Same marking as the variant above, but chooses the service by type and name instead of by
     * its global URIs.
     */
    void invalidate(SessionToken session, String reqClustName, String serviceType, String serviceName) throws WrongClusterException;

    /**
     * @return The part of this registry that exports services of this platform globally.
     */
    @ProxyFollow
    GlobalServiceExport getGlobalServiceExport();
}
