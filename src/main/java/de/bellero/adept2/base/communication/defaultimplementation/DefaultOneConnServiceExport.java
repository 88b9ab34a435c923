package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.GlobalRegistryServiceProvider;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.globalregistry.GlobalServiceExport;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.NameResolution;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Service export which additionally publishes the services via the global service export of the
 * global registry.
 *
 * @see DefaultADEPT2ServiceExport
 */
public class DefaultOneConnServiceExport extends DefaultADEPT2ServiceExport {

	/**
	 * Retries is incremented before each attempt and compared with this bound. Failures 1 to 6
	 * reschedule, and the 7th failure gives up.
	 */
	protected static final int MAX_REEXPORT_RETRIES = 6;


	/**
	 * Provides the <code>SessionFactory</code> on each use.
	 */
	private final Supplier<SessionFactory> sfProvider;

	private final String                  clusterName;
	protected final String                clientId;
	/**
	 * Maps hierarchical service instance names to the URIs returned by the global service export
	 * for that service.
	 */
	protected final Map<String, URI[]>    serviceNames;
	/** Not <code>null</code> */
	protected final GlobalRegistryServiceProvider globRegProvider;
	/** Not <code>null</code>; 1 thread; used for re-exporting the services */
	protected final ScheduledExecutorService      executor;
	/**
	 * Guards grInitDate and serviceExport. grInitDate -1 forces a fetch on the first call.
	 */
	private final ReentrantReadWriteLock grLock;
	private long grInitDate;
	private GlobalServiceExport           serviceExport;
	/** Not <code>null</code> */
	protected final NameResolution        nameRes;
	// waiting time and number of retries for the task running on 'executor'
	protected long waitTime;
	protected int  retries;
	protected ScheduledFuture<?> scheduledReexport;
	/** Set when a re-export run fails; cleared when a re-export run starts. */
	private volatile boolean reexportPending;


	/**
	 * Constructs a new implementation.
	 * <p>The global registry service will be retrieved on demand via the
	 * {@link GlobalRegistryServiceProvider}.
	 *
	 * @param communicationService
	 *    Registry to prepare/register the service at, not <code>null</code>
	 * @param sfProvider
	 *    Supplier providing a session factory, not <code>null</code>.
	 * @param clusterName
	 *    The name of the cluster to which to publish the services, not <code>null</code>.
	 * @param clientId
	 *    The client ID passed to the global service export when preparing a service export.
	 * @param globRegProvider
	 *    Provider to retrieve the global registry service from, not <code>null</code>.
	 * @param roiFactory
	 *    Factory for the creation of remote object identifiers, not <code>null</code>.
	 * @param nameRes
	 *    Name resolution service, not <code>null</code>.
	 * @param logService
	 *    Utility to get certain loggers from, may be <code>null</code>.
	 */
	public DefaultOneConnServiceExport(CommunicationService<?, ?, ?, ?> communicationService, Supplier<SessionFactory> sfProvider, String clusterName, String clientId, GlobalRegistryServiceProvider globRegProvider, ADEPT2RemoteObjectIdentifierFactory roiFactory, NameResolution nameRes, LogService logService) {
		super(communicationService, roiFactory, logService);
		this.sfProvider = sfProvider;
		this.clusterName = clusterName;

		this.clientId = clientId;

		this.serviceNames = new HashMap<>();

		this.globRegProvider = globRegProvider;
		// A single thread, so Reexport runs never overlap.
		this.executor = ExecutorTools.createScheduledExecutor(1, "One-Connection Service-Reexport", this.logger, true);
		this.grLock = new ReentrantReadWriteLock();
		this.grInitDate = -1;
		this.serviceExport = null;

		this.nameRes = nameRes;

		this.waitTime = 0;
		this.retries = 0;
		this.scheduledReexport = null;
	}


	/**
	 * Returns whether this call replaced the cached export because the registry's ping value
	 * differed, together with the export in use. The session lookup and the ping run before any
	 * lock is taken.
	 */
	protected Pair<Boolean, GlobalServiceExport> getGlobalServiceExport() throws ServiceNotKnownException {
		SessionToken session = this.sfProvider.get().getSessionToken(this.communicationService.getURIs());
		// try to get global registry service without synchronization
		GlobalRegistry currGr = this.globRegProvider.getGlobalRegistry(session);
		long currInitDate = currGr.ping();

		this.grLock.readLock().lock();
		boolean readLocked = true;

		boolean changed;
		GlobalServiceExport currExport;

		try {
			// set if anything changed after synchronization
			changed = this.grInitDate != currInitDate;
			if (changed) {
				// A ReentrantReadWriteLock cannot upgrade a read lock to a write lock. Locking
				// write while holding read would deadlock, so read is released first.
				this.grLock.readLock().unlock();
				readLocked = false;
				this.grLock.writeLock().lock();
				try {
					// another thread may have updated the global service export meanwhile
					if (changed = (this.grInitDate != currInitDate)) {
						currExport = currGr.getGlobalServiceExport();
						this.grInitDate = currInitDate;
						this.serviceExport = currExport;
					} else {
						currExport = this.serviceExport;
					}
				} finally {
					this.grLock.writeLock().unlock();
				}
			} else {
				currExport = this.serviceExport;
			}
		} finally {
			if (readLocked) {
				this.grLock.readLock().unlock();
			}
		}

		return new Pair<>(changed, currExport);
	}
	
	/**
	 * Shuts down the <code>Executor</code> instance and waits for its termination.
	 *
	 * @param emergency
	 *			<code>true</code> performs <code>shutdownNow()</code>,
	 *			<code>false</code> performs <code>shutdown()</code>
	 */
	public void shutdown(boolean emergency) {
		if (!emergency) {
			this.executor.shutdown();
		} else {
			this.executor.shutdownNow();
		}

		ExecutorTools.awaitTermination(this.executor);
	}

	@Override
	public URI prepareServiceExport(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> serviceInterface) throws AbortServiceException {
		String hierName = this.nameRes.getHierarchicalInstanceName(serviceType, simpleServiceName);
		// A unique placeholder so it cannot equal the placeholder later built from the URI
		// returned by the global export.
		Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> syncObject = this.getPreparing(serviceType, simpleServiceName, true).getSecond();

		boolean successful = false;
		// Unlike the base class, an existing preparation also aborts here.
		Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> t = this.exportedServices.putIfAbsent(hierName, syncObject);
		
		// if t is != null, then syncObject has not been put into the map above
		URI[] ret;
		try {
			if (t != null) {
				String msg = "Service '%s/%s' has already been exported with '%s' or has already been prepared for export. Aborting preparation.";
				msg = String.format(msg, serviceType, simpleServiceName, hierName);
				throw new AbortServiceException(msg);
			}
			
			SessionToken session = this.sfProvider.get().getSessionToken(this.communicationService.getURIs());
			GlobalServiceExport gse = this.getGlobalServiceExport().getSecond();
			
			ret = gse.prepareServiceExport(session, this.clusterName, serviceType, simpleServiceName, serviceInterface, this.clientId);
			// A null or empty result aborts, and the finally block then removes the placeholder.
			if (ret == null || 1 > ret.length) {
				String msg = "Could not export service '%s' of type '%s' due to problems with the global export service. Aborting.";
				msg = String.format(msg, simpleServiceName, serviceType);
				throw new AbortServiceException(msg);
			}
			
			// the first URI returned by the global service export is the service URI
			Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> newSyncObject = this.getPreparing(ret[0]);
			// synchronization object with the prepared URI (needed for later use)
			this.exportedServices.replace(hierName, syncObject, newSyncObject);
			// Kept current so the finally block removes the placeholder that is actually stored.
			syncObject = newSyncObject;
			
			// Both maps are updated under the serviceNames lock, which unregisterService also
			// holds.
			synchronized (this.serviceNames) {
				this.serviceNames.put(hierName, ret);
				this.preparedServices.put(ret[0], hierName);
				successful = true;
			}
		} finally {
			// remove the preparation placeholder if the preparation failed
			if (t == null && !successful)
				this.exportedServices.remove(hierName, syncObject);
		}
		// in any case, synchronization has been done via exportedServices

		return ret[0];
	}

	/**
	 * The local export happens first. It stays in place when the global export then fails.
	 */
	@Override
	public boolean exportService(URI serviceURI, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service) throws AbortServiceException {
		// local export
		boolean ret = super.exportService(serviceURI, serviceInterface, service);

		// export via the global service export
		SessionToken session = this.sfProvider.get().getSessionToken(this.communicationService.getURIs());
		GlobalServiceExport gse = this.getGlobalServiceExport().getSecond();
		
		Throwable[] expExcps = gse.exportService(session, new URI[] {serviceURI}, serviceInterface, service);
		
		// Only the first element is checked, matching the single URI passed.
		if (expExcps != null && expExcps[0] != null) {
			// export at the global service export failed
			String msg = "Could not export service '%1$s'. Exporting it via the global service export failed.";
			msg = String.format(msg, serviceURI);
			throw new AbortServiceException(msg, expExcps[0]);
		}

		return ret;
	}

	@Override
	public void unregisterService(String serviceName) {
		Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> t = this.exportedServices.get(serviceName);
		// Only fully exported entries are unregistered. Placeholders are left alone.
		boolean remover = t != null && t.getThird() != null;
		
		if (remover) {
			synchronized (this.serviceNames) {
				super.unregisterService(serviceName);
				// If two threads both saw the entry, only the one removing the name from
				// serviceNames goes on to unregister globally.
				remover = this.serviceNames.remove(serviceName) != null;
			}
		}
		// only the thread that removed the name unregisters at the global service export
		if (remover) {
			SessionToken session = this.sfProvider.get().getSessionToken(this.communicationService.getURIs());
			try {
				GlobalServiceExport gse = this.getGlobalServiceExport().getSecond();
				// A ServiceNotKnownException is only logged, because the local state has already
				// been removed.
				gse.unregisterService(session, t.getThird());
			} catch (ServiceNotKnownException snke) {
				String msg = "Unregistering service '%s' (%s) failed, the global registry could not be retrieved. " +
						"Some requests may fail to retrieve the service due to using its deprecated service URI.";
				msg = String.format(msg, serviceName, t.getFirst());
				this.logger.log(Level.WARNING, msg, snke);
			}
		}
	}

	/**
	 * Schedules re-exporting all services unless a re-export is already scheduled.
	 */
	public void reexportAll() {
		// The executor monitor guards scheduledReexport, waitTime and retries.
		synchronized (this.executor) {
			if (this.scheduledReexport == null) {
				// The first scheduling uses waitTime 0, so it runs immediately. Later calls do
				// nothing while a run is pending.
				this.scheduledReexport = this.executor.schedule(new Reexport(), this.waitTime, TimeUnit.MILLISECONDS);
			}
		}
	}

	protected class Reexport implements Runnable {

		@Override
		public void run() {
			DefaultOneConnServiceExport.this.retries += 1;
			try {
				if (DefaultOneConnServiceExport.this.logger.isLoggable(Level.FINE)) {
					String msg = "Trying to reexport all services; try number %,d.";
					msg = String.format(msg, DefaultOneConnServiceExport.this.retries);
					DefaultOneConnServiceExport.this.logger.fine(msg);
				}

				DefaultOneConnServiceExport.this.asyncReexportAll();
				synchronized (DefaultOneConnServiceExport.this.executor) {
					DefaultOneConnServiceExport.this.retries = 0;
					DefaultOneConnServiceExport.this.waitTime = 0;
					DefaultOneConnServiceExport.this.scheduledReexport = null;
				}

				if (DefaultOneConnServiceExport.this.logger.isLoggable(Level.FINER)) {
					String msg = "Successfully reexported all services.";
					DefaultOneConnServiceExport.this.logger.finer(msg);
				}
			} catch (Throwable t) {
				DefaultOneConnServiceExport.this.reexportPending = true;
				if (DefaultOneConnServiceExport.MAX_REEXPORT_RETRIES >= DefaultOneConnServiceExport.this.retries) {
					synchronized (DefaultOneConnServiceExport.this.executor) {
						// switch to ms
						DefaultOneConnServiceExport.this.waitTime = (long) Math.pow(4, DefaultOneConnServiceExport.this.retries - 1) * 1000;
						DefaultOneConnServiceExport.this.scheduledReexport = DefaultOneConnServiceExport.this.executor.schedule(new Reexport(), DefaultOneConnServiceExport.this.waitTime, TimeUnit.MILLISECONDS);
					}

					if (DefaultOneConnServiceExport.this.logger.isLoggable(Level.INFO)) {
						String msg = "Failed to reexport all services at try number %,d. Retrying it again in %,d milliseconds.";
						msg = String.format(msg, DefaultOneConnServiceExport.this.retries, DefaultOneConnServiceExport.this.waitTime);
						DefaultOneConnServiceExport.this.logger.log(Level.INFO, msg, t);
					}
				} else {
					// give up and reset the retry state
					int failedTry = DefaultOneConnServiceExport.this.retries;
					synchronized (DefaultOneConnServiceExport.this.executor) {
						DefaultOneConnServiceExport.this.retries = 0;
						DefaultOneConnServiceExport.this.waitTime = 0;
						DefaultOneConnServiceExport.this.scheduledReexport = null;
					}

					if (DefaultOneConnServiceExport.this.logger.isLoggable(Level.WARNING)) {
						String msg = "Failed to reexport all services at try number %,d. Giving up to reexport now. The services will no longer be available.";
						msg = String.format(msg, failedTry);
						DefaultOneConnServiceExport.this.logger.log(Level.WARNING, msg, t);
					}
				}
			}
		}

	}

	/**
	 * Re-exports all exported services whose URIs are no longer registered at the global service
	 * export, provided the global registry has changed.
	 *
	 * @throws ServiceNotKnownException
	 *         if the global registry cannot be retrieved
	 * @see #executor
	 */
	protected void asyncReexportAll() throws ServiceNotKnownException {
		// Re-export only happens when the registry's ping value changed since the cached export
		// was fetched, or when the previous run failed.
		Pair<Boolean, GlobalServiceExport> gse = this.getGlobalServiceExport();
		if (!gse.getFirst() && !this.reexportPending) {
			// the global registry has not changed
			return;
		}
		this.reexportPending = false;

		Map<String, URI[]> servNameCopy;
		synchronized (this.serviceNames) {
			// iteration maybe lengthy; keep synchronized block small
			servNameCopy = new HashMap<>(this.serviceNames);
		}

		for (Map.Entry<String, URI[]> entry : servNameCopy.entrySet()) {
			String serviceName = entry.getKey();
			Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> t = this.exportedServices.get(serviceName);
			if (t == null || this.isPreparing(t)) {
				// no longer exported or still being prepared => nothing to do here
				continue;
			}
			
			Pair<String, String> namePair = this.nameRes.getNames(serviceName);
			String servType = namePair.getFirst();
			String simpleServName = namePair.getSecond();
			
			Class<? extends ADEPT2Service> iface = t.getSecond();
			ADEPT2Service service = t.getThird();
			URI[] oldUris = entry.getValue();

			if (iface == null || service == null) {
				// not completely exported
				continue;
			}
			
			// The result array is aligned by index with oldUris.
			boolean[] isRegistered = gse.getSecond().isRegisteredService(oldUris);
			for (int i = 0; oldUris.length > i; ++i) {
				if (isRegistered[i]) {
					// nothing to do here
					continue;
				}
				
				URI newUri = null;
				try {
					// reset export
					this.unregisterService(serviceName);

					// prepare and export again (like a new export)
					newUri = this.prepareServiceExport(servType, simpleServName, iface);

					// the URI must not change when re-exporting
					if (oldUris[0].equals(newUri)) {
						this.exportService(newUri, iface, service);
					} else {
						synchronized (this.serviceNames) {
							this.serviceNames.remove(serviceName);
							this.preparedServices.remove(newUri);
						}
						this.exportedServices.remove(serviceName);
						if (this.logger.isLoggable(Level.WARNING)) {
							String msg = "The URIs of service %s/%s was '%s' and has become '%s'. "
									+ "The URI must not change when re-exporting. The service will be unpublished.";
							msg = String.format(msg, servType, simpleServName, oldUris[0], newUri);
							this.logger.warning(msg);
						}
					}
	
				} catch (AbortServiceException ase) {
					if (this.logger.isLoggable(Level.WARNING)) {
						String msg;
						if (newUri != null) {
							msg = "Re-export of service %s/%s ('%s') failed. The service will be unpublished.";
						} else {
							msg = "Preparation of re-export of service %s/%s ('%s') failed. Service is no longer exported.";
						}
						msg = String.format(msg, servType, simpleServName, oldUris[i]);
						this.logger.log(Level.WARNING, msg, ase);
					}

					// if the export failed after the preparation, unregister the service
					if (newUri != null) {
						try {
							this.unregisterService(serviceName);
						} catch (RuntimeException re) {
							if (this.logger.isLoggable(Level.INFO)) {
								String msg = "An unexpected exception occurred when unregistering service %s/%s ('%s') after a failed re-export. "
										+ "The export status may be inconsistent, e.g. the service using the wrong URIs.";
								msg = String.format(msg, servType, simpleServName, oldUris[i]);
								this.logger.log(Level.INFO, msg, re);
							}
						}
					}
				} catch (RuntimeException re) {
					if (this.logger.isLoggable(Level.INFO)) {
						String msg = "An unexpected exception occurred when re-registering service %s/%s ('%s'). "
								+ "The export status may be inconsistent, e.g. the service using the wrong URIs.";
						msg = String.format(msg, servType, simpleServName, oldUris[i]);
						this.logger.log(Level.INFO, msg, re);
					}
				} // try-catch on single-service version of re-export
				// the whole service has been handled once, covering all its URIs
				break;
			} // for each re-export of URIs of one logical service
		} // for each logical service
	}


}
