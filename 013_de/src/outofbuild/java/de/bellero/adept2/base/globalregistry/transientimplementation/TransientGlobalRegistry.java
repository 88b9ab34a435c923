/*
 * Keeps service registrations in memory as a two-level map from service type to service name to
 * the URI list of that instance. registerService creates a type's inner map the first time that
 * type is seen. It refuses to replace a name's URIs with a different list. deRegisterService
 * removes a name but leaves the type's map in place, even when the map becomes empty. Name lookups
 * throw ServiceNotKnownException when either level is missing. The getAllServices methods return
 * read-only views of the live maps.
 */
package de.bellero.adept2.base.globalregistry.transientimplementation;

import de.bellero.adept2.base.globalregistry.abstractimplementation.AbstractGlobalRegistry;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.util.NullArgumentException;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

public class TransientGlobalRegistry extends AbstractGlobalRegistry {

	/** Service type -> service name -> URIs of the service instance. */
	protected final Map<String, Map<String, List<URI>>> services;

	public TransientGlobalRegistry(Configuration configuration, Registry services) {
		super(configuration, services);
		this.services = new HashMap<String, Map<String, List<URI>>>();
	}

	@Override
	public void deRegisterService(String serviceType, String serviceName) {
		if (serviceType == null) {
			throw new NullArgumentException("The parameter serviceType must not be null.");
		}
		if (serviceName == null) {
			throw new NullArgumentException("The parameter serviceName must not be null.");
		}
		// An unknown type or name is rejected with IllegalArgumentException. After the last name
		// of a type is removed, the empty inner map stays, so the type still counts as known here
		// and getAllServices(type) returns an empty map for it.
		if (!services.containsKey(serviceType)) {
			throw new IllegalArgumentException("Unknown service type.");
		}
		Map<String, List<URI>> serviceInstances = services.get(serviceType);
		if (!serviceInstances.containsKey(serviceName)) {
			throw new IllegalArgumentException("Unknown service instance.");
		}
		serviceInstances.remove(serviceName);
	}

	@Override
	public Map<String, Map<String, List<URI>>> getAllServices() {
		// Only the outer map is wrapped. Later register and deregister calls show through this
		// view.
		return Collections.unmodifiableMap(services);
	}

	@Override
	public Map<String, List<URI>> getAllServices(String serviceType) {
		// An unknown type gives an empty immutable map instead of an exception, unlike getService.
		if (!services.containsKey(serviceType)) {
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(services.get(serviceType));
	}

	@Override
	public List<URI> getService(String serviceType, String serviceName) throws ServiceNotKnownException {
		// The same exception covers both a missing type and a missing name, so callers cannot tell
		// which level failed.
		if (!services.containsKey(serviceType)) {
			throw new ServiceNotKnownException(serviceType, serviceName);
		}
		Map<String, List<URI>> serviceInstances = services.get(serviceType);
		if (!serviceInstances.containsKey(serviceName)) {
			throw new ServiceNotKnownException(serviceType, serviceName);
		}
		// Returns the list reference stored by registerService, not a copy.
		return serviceInstances.get(serviceName);
	}

	@Override
	public List<URI> getService(URI entityURI) throws ServiceNotKnownException {
		throw new RuntimeException("Not yet implemented.");
	}

	@Override
	public void registerService(String serviceType, String serviceName, List<URI> serviceURI) {
		Map<String, List<URI>> serviceInstances;
		if (!services.containsKey(serviceType)) {
			serviceInstances = new HashMap<String, List<URI>>();
			services.put(serviceType, serviceInstances);
		} else {
			serviceInstances = services.get(serviceType);
		}
		List<URI> oldURIs = serviceInstances.get(serviceName);
		// List.equals compares elements in order. Registering [a, b] again is accepted and simply
		// re-stored, but registering [b, a] or any other list throws.
		if (oldURIs != null && !oldURIs.equals(serviceURI)) {
			String msg = "Service '/%s/%s' already registered with URIs '%s'. You may not change the URIs this way.";
			msg = String.format(msg, serviceType, serviceName, oldURIs);
			throw new IllegalArgumentException(msg);
		}
		// Stores the caller's list itself.
		serviceInstances.put(serviceName, serviceURI);
	}

}
