package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.GlobalInvocationResolver;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Stack;

/**
 * Carries out a call forwarded by an InvocationHandler. The handler passes the same invocation ID
 * on a retry of one call, and hands over a clone of its method stack, so changes to the stack do
 * not reach the handler.
 */
public interface InvocationDelegate {

    /**
     * Forwards a method call.
     * 
     * @param invocationId
     *            a unique ID for this method call
     * @param targetUri
     *            the URI of the method call's target
     * @param registeredUri
     *            the URI the target has been registered under
     * @param remoteInterface
     *            the component's remote interface
     * @param callback
     *            whether the call is made on a callback
     * @param resolver
     *            the global invocation resolver
     * @param stack
     *            the stack of methods to call in order to execute this call
     * @param args
     *            the method arguments
     * @return the return value of the call
     * @throws Throwable
     *             if an error occurred during the method invocation
     */
    Object invoke(long invocationId, URI targetUri, URI registeredUri, Class<?> remoteInterface, boolean callback, GlobalInvocationResolver resolver, Stack<Method> stack, Object[] args)
            throws Throwable;

}
