/*
 * Keeps an in-process table of exported services, keyed by hierarchical instance name, and fills
 * it in two steps. prepareServiceExport reserves the name with a placeholder triple whose
 * interface and service are null, and records the URI-to-name mapping in preparedServices.
 * exportService then swaps that placeholder for the full triple and drops the URI from
 * preparedServices. Lookups by URI resolve the name through the identifier factory and skip
 * placeholders. The two concurrent maps are the only shared state, and exportService must follow a
 * prepare for the same URI.
 */
package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

/**
 * Default {@link ADEPT2ServiceExport} implementation.
 * <p>
 * This class takes care of <i>only</i> local service export.
 *
 * @see DefaultOneConnServiceExport
 */
public class DefaultADEPT2ServiceExport implements ADEPT2ServiceExport {

	/** Not <code>null</code> */
	protected final Logger logger;
	/** Not <code>null</code> */
	protected final CommunicationService<?, ?, ?, ?> communicationService;
	/** Not <code>null</code> */
	protected final ADEPT2RemoteObjectIdentifierFactory roiFactory;
	/**
	 * When false, exportService rejects any service whose class is a java.lang.reflect.Proxy
	 * class.
	 */
	protected final boolean      stubExportAllowed;
	/**
	 * Only feeds the random fragment that getPreparing appends when a unique URI is requested.
	 */
	protected final Random       random;
	/**
	 * Maps the URI of each prepared but not yet exported service to its hierarchical name; an
	 * entry is removed once exportService succeeds or the name is unregistered.
	 */
	protected final Map<URI, String>                             preparedServices;
	/**
	 * Maps hierarchical name to (URI, interface, service); a triple whose interface and service
	 * are both null is a preparation placeholder.
	 */
	protected final ConcurrentMap<String, Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service>> exportedServices;


	/**
	 * Constructor.
	 * @param commService Not <code>null</code>
	 * @param roiFactory Not <code>null</code>
	 * @param logService <code>null</code> is allowed in order to use a logger from {@link LoggerTools}
	 */
	public DefaultADEPT2ServiceExport(CommunicationService<?, ?, ?, ?> commService, ADEPT2RemoteObjectIdentifierFactory roiFactory, LogService logService) {
		this(commService, roiFactory, false, logService);
	}

	/**
	 * Constructor.
	 * @param commService Not <code>null</code>
	 * @param roiFactory Not <code>null</code>
	 * @param stubExportAllowed
	 *        If <code>true</code>, <i>proxy stubs</i> to remote services may be exported by this
	 *        service export.
	 * @param logService <code>null</code> is allowed in order to use a logger from {@link LoggerTools}
	 */
	public DefaultADEPT2ServiceExport(CommunicationService<?, ?, ?, ?> commService, ADEPT2RemoteObjectIdentifierFactory roiFactory, boolean stubExportAllowed, LogService logService) {
		if (logService != null) {
			this.logger = logService.getClassSpecificJulLogger(this.getClass());
		} else {
			this.logger = LoggerTools.getLogger(this);
		}

		// Unlike roiFactory, commService is stored without a null check.
		this.communicationService = commService;
		this.roiFactory = ArgChecks.notNull(roiFactory, "roiFactory");
		this.stubExportAllowed = stubExportAllowed;

		this.random = new Random();
		this.preparedServices = new ConcurrentHashMap<>();
		this.exportedServices = new ConcurrentHashMap<>();
	}
	
	
	@Override
	public URI prepareServiceExport(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> serviceInterface) throws AbortServiceException {
		// local preparation, i.e. no call to global registry necessary
		boolean successful = false;
		Pair<String, Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service>> preparing = getPreparing(serviceType, simpleServiceName, false);
		String hierName = preparing.getFirst();
		URI ret = preparing.getSecond().getFirst();

		// putIfAbsent makes the reservation atomic. Only the caller that gets null back owns the
		// new placeholder and may record it in preparedServices.
		Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> t = this.exportedServices.putIfAbsent(hierName, preparing.getSecond());
		try {
			// A repeated prepare of a still-pending name only warns and returns the URI computed
			// for this call.
			if (t != null && this.isPreparing(t)) {
				String msg = "Export of service '%s/%s' has already been prepared with '%s'. This preparation will be ignored. However, exporting the service twice will fail.";
				msg = String.format(msg, serviceType, simpleServiceName, hierName);
				this.logger.warning(msg);
			} else if (t != null) {
				String msg = "Service '%s/%s' has already been exported with '%s'. Aborting preparation.";
				msg = String.format(msg, serviceType, simpleServiceName, hierName);
				throw new AbortServiceException(msg);
			} else {
				this.preparedServices.put(ret, hierName);
				successful = true;
			}
		} finally {
			// Rolls back only a placeholder inserted by this call. The two-argument remove leaves
			// alone any entry another thread has since replaced.
			if (t == null && !successful)
				this.exportedServices.remove(hierName, preparing.getSecond());
		}

		return ret;
	}
	
	@Override
	public boolean exportService(URI serviceURI, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service) throws AbortServiceException {
		if (!this.stubExportAllowed && Proxy.isProxyClass(service.getClass())) {
			String msg = "The service export of service '%1$s' of type '%2$s' is a stub (%3$s). (Re-)Exporting stubs is not allowed.";
			msg = String.format(msg, serviceURI, serviceInterface, service.getClass());
			throw new AbortServiceException(msg);
		}
		
		String serviceName = this.preparedServices.get(serviceURI);
		if (serviceName == null) {
			String msg = "The service export of service '%s' of type '%s' has not been prepared!";
			msg = String.format(msg, serviceURI, serviceInterface);
			throw new AbortServiceException(msg);
		}
		
		Triple<URI, Class<? extends ADEPT2Service>,ADEPT2Service> newT = new Triple<>(serviceURI, serviceInterface, service);
		// Swaps in the full triple only while the stored value equals a placeholder for this URI.
		// A name that is already exported or has been removed makes replace return false.
		boolean replaced = this.exportedServices.replace(
				serviceName, this.getPreparing(serviceURI), newT);
		if (!replaced) {
			String msg = "There is already a service of type '%s' associated with the serviceURI '%s'!";
			msg = String.format(msg, serviceInterface, serviceURI);
			throw new AbortServiceException(msg);
		}
		
		// The URI is dropped only after the swap, so isExportPrepared stays true until the service
		// is visible to lookups.
		this.preparedServices.remove(serviceURI);
		
		// purely local export
		return false;
	}
	
	@Override
	public void unregisterService(URI serviceURI) {
		// When the factory yields no name, or marks the name with an explicit false, nothing is
		// unregistered.
		this.getServiceInstName(serviceURI).ifPresent(n -> this.unregisterService(n));
	}
	
	@Override
	public void unregisterService(String serviceName) {
		Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> t = this.exportedServices.get(serviceName);
		if (t != null) {
			// Also applies to placeholders, so calling this on a prepared name cancels the
			// preparation.
			this.preparedServices.remove(t.getFirst());
			this.exportedServices.remove(serviceName);
		}
	}

	@Override
	public Pair<Class<?>, ADEPT2Service> getService(URI roi) {
		// Yields null when the URI has no usable name, the name is not in the map, or its entry is
		// still a placeholder.
		Optional<Pair<Class<?>, ADEPT2Service>> ret = this.getServiceInstName(roi)
				.map(this.exportedServices::get)
				.filter(t -> !this.isPreparing(t))
				.map(t -> new Pair<Class<?>, ADEPT2Service>(t.getSecond(), t.getThird()));
		return ret.orElse(null);
	}
	
	@Override
	public boolean isExportPrepared(URI remoteIdentifier) {
		// True only while the URI is recorded as prepared and its name still maps to a
		// placeholder.
		return Optional.ofNullable(this.preparedServices.get(remoteIdentifier))
				.map(this.exportedServices::get)
				.filter(this::isPreparing)
				.isPresent();
	}

	@Override
	public boolean isRegisteredService(URI serviceUri) {
		// Yields false both for unknown names and for names that are only prepared.
		return this.getServiceInstName(serviceUri)
				.map(this.exportedServices::get)
				.map(t -> !this.isPreparing(t))
				.orElse(false);
	}
	
	@Override
	public URI getServiceUri(ADEPT2Service service) {
		// this linear iteration should rather not happen during regular operation
		URI ret = null;
		for (Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> t : this.exportedServices.values()) {
			// Compares by identity, not equals, and the first matching entry wins.
			if (service == t.getThird()) {
				ret = t.getFirst();
				break;
			}
		}
		return ret;
	}

	protected Optional<String> getServiceInstName(URI serviceUri) {
		// A null Boolean in the factory's pair counts as true; only an explicit false drops the
		// name.
		return Optional.ofNullable(this.roiFactory.getServiceInstName(serviceUri))
				.filter(p -> p.getSecond() == null || p.getSecond())
				.map(Pair::getFirst);
	}
	

	protected Pair<String, Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service>> getPreparing(String servType, String servName, boolean unique) {
		Pair<URI, String> ids = this.roiFactory.createRemoteObjectIds(servType, servName);
		URI u = ids.getFirst();
		// For example, if nextLong returns 42, the base URI resolves to the same URI with fragment
		// #42, so repeated prepares get distinct URIs.
		if (unique)
			u = u.resolve(new StringBuilder("#").append(this.random.nextLong()).toString());

		Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> prep = this.getPreparing(u);
		// The pair holds the hierarchical name from the factory together with the placeholder
		// built for the possibly fragment-extended URI.
		return new Pair<String, Triple<URI,Class<? extends ADEPT2Service>,ADEPT2Service>>(ids.getSecond(), prep);
	}

	protected Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service> getPreparing(URI serviceUri) {
		return new Triple<URI, Class<? extends ADEPT2Service>, ADEPT2Service>(serviceUri, null, null);
	}

	protected boolean isPreparing(Triple<URI, ?, ?> triple) {
		// A placeholder is recognised only when both the interface and the service are null; a
		// triple with just one of them null counts as exported.
		if (triple.getSecond() == null && triple.getThird() == null)
			return true;
		return false;
	}

}
