/*
 * Creates callback-side invocation handlers by overriding two hooks of InvocationStubFactory.
 * Before a handler is made, the interface name encoded in the callback URI is loaded as a class
 * and compared with the requested interface. The handler is then built with the callback flag set
 * and a logger of its own.
 */
package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.service.LogService;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic factory class for creating callback end points.
 */
public class CallbackInvocationStubFactory extends InvocationStubFactory<Object> {

    protected final Logger invHandLogger;
    protected final ADEPT2RemoteObjectIdentifierFactory roiFactory;

    public CallbackInvocationStubFactory(InvocationTarget invTarget, AtomicLong invId, long lazyTime, long cachingRemItInitAliveTime,
            long cachingRemItAliveTimeExt, Map<Class<?>, Boolean> proxyAnnotCache, ADEPT2RemoteObjectIdentifierFactory roiFactory,
            LogService logService) {
        super(invTarget, invId, lazyTime, cachingRemItInitAliveTime, cachingRemItAliveTimeExt, proxyAnnotCache, logService);
        // Handlers created by this factory log under the InvocationHandler class rather than under
        // the factory.
        this.invHandLogger = logService.getClassSpecificJulLogger(InvocationHandler.class);
        this.roiFactory = roiFactory;
    }

    @Override
    protected <T> void checkRemoteInterfaceAgainstRemoteObjectIdentifier(URI remoteIdentifier, Class<T> remoteInterface) {
        // Throws IllegalArgumentException only when the encoded class cannot be loaded. If the
        // requested interface is not a supertype of it, the mismatch is logged at SEVERE and the
        // method returns normally. For example, requesting Runnable for a URI that encodes a class
        // implementing Runnable passes.
        Class<?> interfaceForComponentType;
        try {
            // The identifier factory reads the interface name out of the callback URI.
            interfaceForComponentType = Class.forName(roiFactory.getCallbackObjectIface(remoteIdentifier));
        }
        catch (ClassNotFoundException e) {
            String msg = "The class '%s' could not be found, cant check for type safety!";
            msg = String.format(msg, roiFactory.getCallbackObjectIface(remoteIdentifier));
            logger.log(Level.SEVERE, msg, e);
            throw new IllegalArgumentException(msg, e);
        }
        if (!remoteInterface.isAssignableFrom(interfaceForComponentType)) {
            String msg = "The interface encoded in the URI '%s', does not match the interface given as type parameter ('%s')!";
            msg = String.format(msg, remoteIdentifier, remoteInterface.getCanonicalName());
            logger.severe(msg);
        }
    }

    @Override
    protected <T> InvocationHandler<T> createInvocationHandler(InvocationTarget invTarget, URI remoteIdentifier, Class<T> remoteInterface) {
        // The same callback URI is passed for both URI parameters, and true marks the handler as
        // serving a callback.
        return new InvocationHandler<>(invTarget, invId, lazyTime, remoteIdentifier, remoteIdentifier, remoteInterface, true,
                cachingRemItInitAliveTime, cachingRemItAliveTimeExt, proxyAnnotCache, invHandLogger);
    }

}
