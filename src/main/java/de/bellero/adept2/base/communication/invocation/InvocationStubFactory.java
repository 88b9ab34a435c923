/*
 * Base for factories that hand out client-side stubs for remote objects. It caches one
 * InvocationHandler per remote URI in a map of weak references, so a handler can be reclaimed once
 * nothing else holds it and is rebuilt on the next request. Subclasses supply the check that an
 * interface fits an identifier and the handler creation. The map is reached only through the
 * synchronized methods or through checkAndCreateInvocationHandler, which they call. The invocation
 * id counter, timing values and annotation cache are kept for subclasses.
 */
package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.service.LogService;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public abstract class InvocationStubFactory<S> implements ADEPT2StubFactory<S> {

	/**
	 * Shared with whoever passed it in; this class only stores it.
	 */
	protected final AtomicLong invId;
	
	protected final long lazyTime;
	protected final long cachingRemItInitAliveTime;
	protected final long cachingRemItAliveTimeExt;

	protected final InvocationTarget invTarget;
	protected final Map<Class<?>, Boolean> proxyAnnotCache;
	protected final Logger logger;

	/**
	 * An entry may hold a cleared reference, and both lookups treat a cleared entry like a missing
	 * one. This is a plain HashMap, so access relies on the synchronized methods here.
	 */
	protected final Map<URI, Reference<InvocationHandler<? extends S>>> handlers;


	@Deprecated(since="15.0.0", forRemoval = true)
	public InvocationStubFactory(InvocationTarget invTarget, AtomicLong invId, long lazyTime, LogService logService) {
		// Uses 80000 for both alive times and passes no annotation cache.
		this(invTarget, invId, lazyTime, 80000, 80000, null, logService);
	}
	
	
	public InvocationStubFactory(InvocationTarget invTarget, AtomicLong invId, long lazyTime,
			long cachingRemItInitAliveTime, long cachingRemItAliveTimeExt, Map<Class<?>, Boolean> proxyAnnotCache,
			LogService logService) {
		this.invId = invId;
		this.lazyTime = lazyTime;
		this.cachingRemItInitAliveTime = cachingRemItInitAliveTime;
		this.cachingRemItAliveTimeExt = cachingRemItAliveTimeExt;
		
		this.invTarget = invTarget;
		this.proxyAnnotCache = proxyAnnotCache;
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.handlers = new HashMap<>();
	}

	
	/**
	 * Returns the component of the cached handler while it is still reachable. Otherwise it checks
	 * the interface, creates a new handler and replaces the stale entry.
	 */
	public synchronized <T extends S>T getServiceStub(URI remoteIdentifier, Class<T> remoteInterface) {
		InvocationHandler<T> ret = null;
		if(this.handlers.containsKey(remoteIdentifier)) {
			@SuppressWarnings("unchecked")
			Reference<InvocationHandler<? extends S>> retRef = this.handlers.get(remoteIdentifier);
			@SuppressWarnings("unchecked")
			InvocationHandler<T> tInvHandler = (InvocationHandler<T>)retRef.get();
			ret = tInvHandler;
		}
		if(ret == null) {
			ret = checkAndCreateInvocationHandler(remoteIdentifier, remoteInterface);
		}
		return ret.getComponent();
	}

	
	/**
	 * Not synchronized itself; its callers here already hold the factory lock. The check runs
	 * first, so nothing is created or cached for an interface that does not fit.
	 */
	protected <T extends S> InvocationHandler<T> checkAndCreateInvocationHandler(URI roi, Class<T> remoteIface) {
		checkRemoteInterfaceAgainstRemoteObjectIdentifier(roi, remoteIface);
		InvocationHandler<T> ret = createInvocationHandler(invTarget, roi, remoteIface);
		handlers.put(roi, new WeakReference<>(ret));
		return ret;
	}
	
	protected abstract <T extends S> void checkRemoteInterfaceAgainstRemoteObjectIdentifier(URI roi, Class<T> remoteIface);
	
	protected abstract <T extends S> InvocationHandler<T> createInvocationHandler(InvocationTarget invTarget, URI roi, Class<T> remoteIface);

	
	@Override
	public synchronized <T extends S> java.lang.reflect.InvocationHandler getInvocationHandler(URI remoteIdentifier, Class<T> remoteIface, boolean create) {
		java.lang.reflect.InvocationHandler ret = null;
		if(this.handlers.containsKey(remoteIdentifier)) {
			@SuppressWarnings("unchecked")
			Reference<InvocationHandler<? extends S>> retRef = handlers.get(remoteIdentifier);
			ret = retRef.get();
		}
		if(ret == null && create) {
			ret = checkAndCreateInvocationHandler(remoteIdentifier, remoteIface);
		}
		return ret;
	}
	
	@Override
	public synchronized void removeStub(URI remoteObjectIdentifier) {
		this.handlers.remove(remoteObjectIdentifier);
	}

	
}
