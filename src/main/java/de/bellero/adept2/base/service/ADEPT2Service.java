package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.model.communication.ProxyCallback;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;

/**
 * Base interface of all services (components) managed by the
 * {@link Registry}. The registry creates a service, calls
 * {@link #init(URI[], URI[])}, then {@link #start()} and
 * {@link #signalStart()}; on shutdown it calls
 * {@link #preShutdown(boolean)}, {@link #signalShutdown(boolean)} and
 * {@link #shutdown(boolean)}.
 * A service passed to a remote call is exported, not serialised (see
 * {@link de.bellero.adept2.base.globalregistry.GlobalServiceExport}).
 */
@ProxyCallback
public interface ADEPT2Service
{
	/**
	 * @return The names (service types) of the services that have to be up and
	 *         running for this service to be able to start up.
	 */
	String[] getStartupRequiredServices();

	/**
	 * @return The names (service types) of the services that have to be up and
	 *         running for this service to be able to run.
	 */
	String[] getRuntimeRequiredServices();

	/**
	 * @return The URIs with which this service is exported locally.
	 */
	URI[] getLocalUris();

	/**
	 * @return The URIs with which this service is available globally.
	 */
	URI[] getURIs();

	/**
	 * Initialises the service with the URIs it is exported with.
	 *
	 * @param localExportedUris
	 *            The URIs with which the service is exported locally.
	 * @param globalExportedUris
	 *            The URIs with which the service is published globally, may be
	 *            <code>null</code> or empty if it is not published.
	 * @throws AbortServiceException
	 *             If the service cannot be initialised.
	 */
	void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException;

	/**
	 * Starts the service.
	 *
	 * @throws AbortServiceException
	 *             If the service cannot be started.
	 */
	void start() throws AbortServiceException;

	/**
	 * Signals that the start of the service is completed (successfully or
	 * not), releasing threads waiting for the service.
	 */
	void signalStart();

	/**
	 * Called before the shutdown is signalled to the services.
	 *
	 * @param emergency
	 *            Whether this is an emergency shutdown.
	 */
	void preShutdown(boolean emergency);

	/**
	 * Signals the shutdown: the service refuses new requests from now on.
	 *
	 * @param emergency
	 *            Whether this is an emergency shutdown.
	 */
	void signalShutdown(boolean emergency);

	/**
	 * Shuts the service down.
	 *
	 * @param emergency
	 *            Whether this is an emergency shutdown.
	 */
	void shutdown(boolean emergency);

	/**
	 * @return The time stamp of the start of the service if it is active,
	 *         <code>0</code> if it is not started and a negative value if it is
	 *         shut down.
	 */
	long ping();

	/**
	 * @return The release (version and build) of the platform.
	 */
	SerialisablePair<String, String> getRelease();

	/**
	 * @return The cluster name, the unique node name and the instance name of
	 *         the service.
	 */
	SerialisableTriple<String, String, String> getServiceInstanceName();
}
