/*
 * Creates proxy stubs for service interfaces and rewrites each remote URI through a configured
 * host mapping before the URI is checked or given to an invocation handler. The interface check
 * resolves the mapped URI to a component type through the invocation target and the service
 * access, then rejects requested interfaces that the component's interface does not implement.
 * Handlers receive both the mapped URI and the original identifier. Mapping results are memoised
 * in a concurrent cache shared by all calls, and that cache exists only when the mapping has
 * entries.
 */
package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceInvocationStubFactory extends InvocationStubFactory<ADEPT2Service> {

	protected final ServiceAccess servAccess;
	protected final Map<String, String> hostMapping;
	protected final ConcurrentMap<URI, URI> uriMappingCache;
	protected final Logger invHandLogger;

	@SuppressWarnings("unused")
	@Deprecated(since = "15.0.0", forRemoval = true)
	public ServiceInvocationStubFactory(ServiceAccess servAccess, InvocationTarget invTarget, AtomicLong invId,
	      long lazyTime, Map<String, String> hostMapping, Map<Class<?>, Boolean> proxyAnnotCache,
	      LogService logService) {

		// Both caching alive times default to 80000 when this deprecated form is used.
		this(servAccess, invTarget, invId, lazyTime, 80000L, 80000L, hostMapping, proxyAnnotCache, logService);
	}

	public ServiceInvocationStubFactory(ServiceAccess servAccess, InvocationTarget invTarget, AtomicLong invId,
	      long lazyTime, long cachingRemItInitAliveTime, long cachingRemItAliveTimeExt, Map<String, String> hostMapping,
	      Map<Class<?>, Boolean> proxyAnnotCache, LogService logService) {

		super(invTarget, invId, lazyTime, cachingRemItInitAliveTime, cachingRemItAliveTimeExt, proxyAnnotCache, logService);
		this.servAccess = servAccess;
		// A null mapping becomes an empty map so applyHostMapping can call containsKey without
		// null checks.
		this.hostMapping = (hostMapping == null) ? Collections.emptyMap() : hostMapping;
		// With no mapping entries the cache stays null, and applyHostMapping simply returns each
		// URI unchanged without storing it.
		this.uriMappingCache = (hostMapping == null || hostMapping.size() <= 0) ? null : new ConcurrentHashMap<URI, URI>();
		// Handlers get a logger named after InvocationHandler, not after this factory.
		this.invHandLogger = logService.getClassSpecificJulLogger(InvocationHandler.class);
	}

	@Override
	protected <T extends ADEPT2Service> void checkRemoteInterfaceAgainstRemoteObjectIdentifier(URI remoteIdentifier,
	      Class<T> remoteInterface) {

		URI remoteUri = applyHostMapping(remoteIdentifier);

		// Only the first service instance name is used as the component type.
		String remoteObjectComponentType = invTarget.getServiceInstNames(remoteUri).getFirst();
		Class<?> interfaceForComponentType;
		try {
			interfaceForComponentType = servAccess.getInterfaceForComponentType(remoteObjectComponentType);
		} catch (ConfigurationException ce) {
			// Configuration failures are rethrown as IllegalArgumentException, the same unchecked
			// type thrown for a mismatch below.
			throw new IllegalArgumentException(ce);
		}

		// The requested interface must equal the component's interface or be a supertype of it, so
		// asking for ADEPT2Service itself passes for any component.
		if (!remoteInterface.isAssignableFrom(interfaceForComponentType)) {
			String msg = "The interface encoded in the URI '%s', does not match the interface given as type parameter ('%s')!";
			msg = String.format(msg, remoteUri, remoteInterface.getCanonicalName());
			logger.warning(msg);
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	protected <T extends ADEPT2Service> InvocationHandler<T> createInvocationHandler(InvocationTarget invTarget,
	      URI remoteIdentifier, Class<T> remoteInterface) {

		// The mapped URI is the address actually used, and the unmapped identifier is passed next
		// to it.
		return new InvocationHandler<T>(invTarget, invId, lazyTime, applyHostMapping(remoteIdentifier), remoteIdentifier,
		      remoteInterface, false, cachingRemItInitAliveTime, cachingRemItAliveTimeExt, proxyAnnotCache, invHandLogger);
	}

	protected URI applyHostMapping(URI remoteUri) {

		URI mappedUri = null;
		// ConcurrentHashMap holds no null values, so a null here always means the URI has not been
		// mapped yet.
		if (uriMappingCache != null && uriMappingCache.containsKey(remoteUri)) {
			mappedUri = uriMappingCache.get(remoteUri);
		}

		if (mappedUri == null) {

			String host = remoteUri.getHost();
			String authority = remoteUri.getAuthority();

			if (hostMapping.containsKey(authority)) {
				try {
					mappedUri = new URI(remoteUri.getScheme(), hostMapping.get(authority), remoteUri.getPath(),
					      remoteUri.getQuery(), remoteUri.getFragment());
				} catch (URISyntaxException urise) {
					String msg = "Failed to create a valid URI when replacing authority '%s' in URI '%s'. "
					      + "Trying to use the URI without applied host mapping.";
					logger.log(Level.WARNING, String.format(msg, authority, remoteUri), urise);
					// On failure the unmapped URI is used, and this fallback is cached like a real
					// mapping.
					mappedUri = remoteUri;
				}
			} else if (hostMapping.containsKey(host)) {
				try {
					mappedUri = new URI(remoteUri.getScheme(), remoteUri.getUserInfo(), hostMapping.get(host),
					      remoteUri.getPort(), remoteUri.getPath(), remoteUri.getQuery(), remoteUri.getFragment());
				} catch (URISyntaxException urise) {
					String msg = "Failed to create a valid URI when replacing host '%s' in URI '%s'. "
					      + "Trying to use the URI without applied host mapping.";
					logger.log(Level.WARNING, String.format(msg, host, remoteUri), urise);
					mappedUri = remoteUri;
				}
			} else {
				mappedUri = remoteUri;
			}

			if (uriMappingCache != null) {
				// If another thread stored a mapping first, its value is returned instead, so
				// every caller gets the same URI for a key.
				URI cachedUri = uriMappingCache.putIfAbsent(remoteUri, mappedUri);
				if (cachedUri != null) {
					mappedUri = cachedUri;
				}
			}
		}

		return mappedUri;
	}
}
