package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.service.LogService;

import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic factory class for creating callback end points.
 */
public class CallbackInvocationStubFactory extends InvocationStubFactory<Object> {

    protected final Logger invHandLogger;

    public CallbackInvocationStubFactory(InvocationTarget invTarget, AtomicLong invId, LogService logService) {
        super(invTarget, invId, logService);
        this.invHandLogger = logService.getClassSpecificJulLogger(InvocationHandler.class);
    }

    @Override
    protected <T> void checkRemoteInterfaceAgainstRemoteObjectIdentifier(URI remoteIdentifier, Class<T> remoteInterface) {
        Class<?> interfaceForComponentType;
        try {
            // The class name is the second segment of the URI path. For example, "/a.B/x" splits
            // into "", "a.B" and "x", giving "a.B". A path with no slash makes the index throw
            // ArrayIndexOutOfBoundsException.
            interfaceForComponentType = Class.forName(remoteIdentifier.getPath().split("/")[1]);
        }
        catch (ClassNotFoundException e) {
            String msg = "The class '%s' could not be found, cant check for type safety!";
            msg = String.format(msg, remoteIdentifier.getPath().split("/")[1]);
            logger.log(Level.SEVERE, msg, e);
            throw new IllegalArgumentException(msg, e);
        }
        // A type mismatch is only logged, so the stub is still created. A missing class, by
        // contrast, aborts with IllegalArgumentException.
        if (!remoteInterface.isAssignableFrom(interfaceForComponentType)) {
            String msg = "The interface encoded in the URI '%s', does not match the interface given as type parameter ('%s')!";
            msg = String.format(msg, remoteIdentifier, remoteInterface.getCanonicalName());
            logger.severe(msg);
        }
    }

    @Override
    protected <T> InvocationHandler<T> createInvocationHandler(InvocationTarget invTarget, URI remoteIdentifier, Class<T> remoteInterface) {
        // Handlers from this factory always get callback = true. They log through the logger
        // obtained for InvocationHandler's class.
        return new InvocationHandler<>(invTarget, invId, remoteIdentifier, remoteInterface, true, invHandLogger);
    }

}
