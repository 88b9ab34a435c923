/*
 * Turns calls on a dynamic proxy for an annotated interface into remote invocations. Construction
 * checks that the interface or one of its supertypes carries a proxy annotation. Then init sorts
 * the interface's methods into ignored, followed, cached and replaced sets and builds the proxy
 * that getComponent returns. Each call to invoke checks those sets in order (ignore, replacement,
 * cache, follow). Otherwise it clones the method stack, exports any callback argument and sends
 * the call through the InvocationHandling obtained from the target, retrying once on a connection
 * failure. Follow methods return the proxies of nested handlers, which share the invocation
 * counter and carry the chain of methods leading to them.
 */
package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.tools.CommunicationHelperTools;
import de.bellero.adept2.model.common.collection.CachingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.DeregisterCallback;
import de.bellero.adept2.model.communication.Immutable;
import de.bellero.adept2.model.communication.MethodDescription;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyCallback;
import de.bellero.adept2.model.communication.ProxyFollow;
import de.bellero.adept2.model.communication.ProxyIgnore;
import de.bellero.adept2.model.communication.Replaces;
import de.bellero.adept2.model.communication.ServerSideProxyAllow;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.types.Pair;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic class which forwards method calls to their implementation.
 */
public class InvocationHandler<T> implements java.lang.reflect.InvocationHandler {

    protected final Logger                                            logger;

    private static Class<?>[]                                         blackListedFollowTypes = new Class[]{ Void.class, int.class, long.class, boolean.class, Integer.class };

    /**
     * Passed on to every nested follow handler created in init, so IDs drawn anywhere in the tree
     * of proxies come from one counter.
     */
    private final AtomicLong                                          nextInvocationId;
    private final InvocationTarget                                    invTarget;
    private final URI                                                 remoteIdentifier;

    /**
     * Passed unchanged to the delegate and to nested handlers; it tells the delegate whether the
     * call is made on a callback.
     */
    private final boolean                                             callback;

    /**
     * Chain of follow methods that led from the root interface to this handler's interface; it is
     * empty for a root handler and is only cloned, never pushed to, after construction.
     */
    private final Stack<Method>                                       preceder;

    private final Class<T>                                            iface;
    private final Set<Method>                                         ignoredMethods;
    private final Map<Method, Object>                                 followMethods;
    private final Map<Method, SoftReference<Object>>                  cachedMethods;

    private final Map<Method, Pair<Method, Boolean>>                  replacementMethods;

    /**
     * Sentinel compared by identity: its get() returns null, so only identity tells a cached null
     * result apart from a cleared soft reference.
     */
    private static final SoftReference<Object>                        NULL_VALUE             = new SoftReference<Object>(null);

    private T                                                         proxy;

    /**
     * Root constructor: it starts with an empty method stack and throws IllegalArgumentException
     * if neither the interface nor any supertype has a proxy annotation, or if init rejects a
     * method.
     */
    public InvocationHandler(InvocationTarget invTarget, AtomicLong invId, URI remoteIdentifier, Class<T> remoteInterface, boolean callback, Logger logger) {
        this.logger = logger;
        this.nextInvocationId = invId;
        this.invTarget = invTarget;
        this.remoteIdentifier = remoteIdentifier;
        this.callback = callback;

        this.preceder = new Stack<>();
        this.iface = remoteInterface;
        this.ignoredMethods = new HashSet<>();
        this.followMethods = new HashMap<>();
        // Only the cache map is synchronized because invoke writes to it after construction; the
        // other collections are filled in init and only read afterwards.
        this.cachedMethods = Collections.synchronizedMap(new HashMap<Method, SoftReference<Object>>());
        this.replacementMethods = new HashMap<>();

        if (!checkIface(iface)) {
            String msg = "The interface '%1$s' does not allow for calls using a proxy.";
            msg = String.format(msg, iface.getSimpleName());
            logger.severe(msg);
            throw new IllegalArgumentException(msg);
        }

        init();
    }

    @SuppressWarnings("unchecked")
    protected InvocationHandler(InvocationTarget invTarget, AtomicLong invId, URI remoteObjectIdentifier, boolean callback, Stack<Method> preceder, Logger logger) {
        this.logger = logger;
        this.nextInvocationId = invId;
        this.invTarget = invTarget;
        this.remoteIdentifier = remoteObjectIdentifier;
        this.callback = callback;

        this.preceder = preceder;
        this.ignoredMethods = new HashSet<>();
        this.followMethods = new HashMap<>();
        this.cachedMethods = Collections.synchronizedMap(new HashMap<Method, SoftReference<Object>>());
        this.replacementMethods = new HashMap<>();
        this.iface = (Class<T>) preceder.peek().getReturnType();

        if (!checkIface(iface)) {
            String msg = "The interface '%1$s' does not allow for calls using a proxy.";
            msg = String.format(msg, iface.getSimpleName());
            logger.severe(msg);
            throw new IllegalArgumentException(msg);
        }

        init();
    }

    /**
     * Returns true if the class carries ProxyAllow, ProxyCallback or ServerSideProxyAllow, or if
     * any superclass or super interface does, searching depth first; an interface that merely
     * extends an annotated interface passes through the getInterfaces branch.
     */
    private boolean checkIface(Class<?> iFace) {
        if (iFace.isAnnotationPresent(ProxyAllow.class) || iFace.isAnnotationPresent(ProxyCallback.class) || iFace.isAnnotationPresent(ServerSideProxyAllow.class)) {
            return true;
        }

        //Check the superclass and all super interfaces whether
        //one of them allows for a proxy
        Class<?>[] ifacesOnly = iFace.getInterfaces();
        // Slot 0 holds the superclass, which getSuperclass returns as null for interfaces and for
        // Object.
        Class<?>[] ifaces = new Class<?>[ifacesOnly.length + 1];
        ifaces[0] = iFace.getSuperclass();
        System.arraycopy(ifacesOnly, 0, ifaces, 1, ifacesOnly.length);

        for (Class<?> cls : ifaces) {
            //Since we include the Superclass, we could end up
            //with null here; simply skip this case
            if (null == cls) {
                continue;
            }

            if (checkIface(cls)) {
                return true;
            }
        }

        return false;
    }

    private void init() {
        for (Method method : iface.getMethods()) {
            if (method.isAnnotationPresent(ProxyIgnore.class)) {
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Ignoring method '%1$s' in class/interface '%2$s'.";
                    logger.fine(String.format(msg, method.getName(), iface.getName()));
                }
                ignoredMethods.add(method);
            }
            else if (method.isAnnotationPresent(ProxyFollow.class)) {
                if (logger.isLoggable(Level.FINER)) {
                    String msg = "Following the interface of method '%1$s' in class/interface '%2$s'.";
                    logger.finer(String.format(msg, method.getName(), iface.getName()));
                }

                // The nested proxy is built once here and returned for every call, so a follow
                // method cannot depend on arguments.
                if (method.getParameterTypes().length > 0) {
                    String msg = "The method '%1$s' in class / interface '%2$s' is not allowed to be marked as ProxyFollow, it has parameters!";
                    msg = String.format(msg, method, iface);
                    logger.severe(msg);
                    throw new IllegalArgumentException(msg);
                }

                Class<?> returnType = method.getReturnType();
                if (Arrays.asList(blackListedFollowTypes).contains(returnType)) {
                    String msg = "Return type '%1$s' of the method '%2$s' in class / interface '%3$s' is not allowed to be marked as '%4$s'!";
                    msg = String.format(msg, returnType, method, iface, ProxyFollow.class.getSimpleName());
                    logger.severe(msg);
                    throw new IllegalArgumentException(msg);
                }

                // Copying keeps this handler's own chain unchanged, while the nested handler gets
                // the chain plus this method.
                @SuppressWarnings("unchecked")
                Stack<Method> methodStack = (Stack<Method>) preceder.clone();
                methodStack.push(method);

                // The nested constructor runs init on the return type, so follow methods are
                // resolved recursively and eagerly during construction.
                InvocationHandler<?> followHandler = new InvocationHandler<>(invTarget, nextInvocationId, remoteIdentifier, callback, methodStack, logger);
                Object followProxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ method.getReturnType() }, followHandler);
                followMethods.put(method, followProxy);
            }

            if (method.isAnnotationPresent(Immutable.class)) {
                // The null value marks the method as cacheable but not yet fetched; containsKey
                // already returns true.
                cachedMethods.put(method, null);
            }

            if (method.isAnnotationPresent(Replaces.class)) {
                Replaces replaces = method.getDeclaredAnnotation(Replaces.class);
                MethodDescription md = replaces.method();

                try {
                    // Resolves the replaced method from the class, name and parameter types in the
                    // annotation; getMethod finds only public methods.
                    Method replaced = md.cls().getMethod(md.method(), md.parameters());
                    replacementMethods.put(replaced, Pair.pair(method, replaces.localReplacement()));
                }
                catch (NoSuchMethodException nsme) {
                    String msg = "The method '%1$s' in class/interface '%2$s' is declared to replace method '%3$s' in class/interface '%4$s'. But the method to be"
                            + " replaced cannot be found. Please check the method description (class, method name, parameter types).";
                    msg = String.format(msg, method, iface, md.method(), md.cls());
                    throw new IllegalArgumentException(msg, nsme);
                }
            }
        }

        // The proxy implements only iface and routes every call back to invoke.
        this.proxy = (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ this.iface }, this);
    }

    public T getComponent() {
        return this.proxy;
    }

    /**
     * getAndIncrement returns the value before incrementing, so the first ID is the counter's
     * initial value.
     */
    protected long nextInvocationId() {
        return nextInvocationId.getAndIncrement();
    }

    /**
     * Ignored methods return null without any remote call. Replacement runs before the cache and
     * follow checks, so those checks then use the replacement method.
     */
    @Override
    public Object invoke(Object proxyPar, Method method, Object[] args) throws Throwable {
        Object ret = null;

        if (ignoredMethods.contains(method)) {
            if (logger.isLoggable(Level.FINE)) {
                String msg = "Ignoring call to '%1$s.%2$s'.";
                logger.fine(String.format(msg, iface.getSimpleName(), method.getName()));
            }
            return null;
        }

        if (replacementMethods.containsKey(method)) {
            Pair<Method, Boolean> pair = replacementMethods.get(method);
            method = pair.getFirst();

            // A static replacement receives the proxy as an extra first argument: args (a, b)
            // become (proxy, a, b), and null args become (proxy).
            if (Modifier.isStatic(method.getModifiers())) {
                //Add the proxy as the first argument
                int argCount = (args == null) ? 0 : args.length;
                Object[] newArgs = new Object[argCount + 1];
                newArgs[0] = proxyPar;
                if (args != null) {
                    System.arraycopy(args, 0, newArgs, 1, argCount);
                }
                args = newArgs;
            }

            // A local replacement runs here, and for a static method the receiver passed to invoke
            // is ignored; otherwise the replacement is sent remotely in place of the original.
            if (pair.getSecond()) {
                ret = method.invoke(proxyPar, args);
                return ret;
            }
        }

        // Every @Immutable method has a key, so a missing value or a cleared reference falls
        // through to a remote call whose result is cached below.
        boolean immutable = cachedMethods.containsKey(method);
        if (immutable) {
            SoftReference<Object> cached = cachedMethods.get(method);
            if (cached != null) {
                ret = cached.get();
                // ret can be null either through the sentinel or because the collector cleared the
                // reference; only the sentinel counts as a cached null.
                if (ret != null || cached == NULL_VALUE) {
                    if (cached == NULL_VALUE) {
                        ret = null;
                    }
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Return value of '%s.%s' is immutable, returning cached value '%s'.";
                        msg = String.format(msg, iface.getSimpleName(), method.getName(), ret);
                        logger.fine(msg);
                    }
                    return ret;
                }
            }
        }

        // The nested proxy already exists from init, so the same object is returned each time and
        // no message is sent.
        if (followMethods.containsKey(method)) {
            if (logger.isLoggable(Level.FINER)) {
                String msg = "Forwarding calls to '%1$s.%2$s'.";
                logger.finer(String.format(msg, iface.getSimpleName(), method.getName()));
            }

            return followMethods.get(method);
        }

        if (logger.isLoggable(Level.FINE)) {
            String msg = "Sending a message for '%1$s.%2$s' by thread '%3$s'.";
            logger.fine(String.format(msg, iface.getSimpleName(), method.getName(), Thread.currentThread().getName()));
        }

        // Path sent to the delegate: after root.getSub() marked @ProxyFollow, a call to
        // sub.doIt(x) is sent with the stack [getSub, doIt].
        @SuppressWarnings("unchecked")
        Stack<Method> methodStack = (Stack<Method>) preceder.clone();
        methodStack.push(method);

        Class<?> callbackInterface = null;
        Object callbackObject = null;

        // A negative position means the method has no callback parameter.
        int parameterPos = CommunicationHelperTools.getCallbackValue(method);
        if (parameterPos >= 0) {
            callbackInterface = CommunicationHelperTools.getCallbackType(method, args);
            callbackObject = args[parameterPos];
        }

        // retries = 1 allows at most two attempts. Success sets retries to -1 and ends the loop. A
        // swallowed ServiceConnectionException leaves 1, and the loop test decrements it to 0 and
        // repeats. A second failure is rethrown because retries <= 0. Both attempts reuse the same
        // invocation ID.
        int retries = 1;
        long invId = this.nextInvocationId();
        do {
            InvocationHandling invHand = null;
            Object tempCallback = null;
            try {
                // A fresh InvocationHandling is fetched on each attempt.
                invHand = invTarget.getInvocationHandling(remoteIdentifier);

                if (callbackInterface != null && callbackObject != null) {
                    // The export runs on every attempt; callbackObject still holds the local
                    // object after args has been overwritten with the URI below.
                    URI callbackURI = invHand.getAdept2CallbackExport().exportCallback(callbackInterface, callbackObject, false);

                    // revoke the export of callbacks of deregistering methods after the call
                    if (method.isAnnotationPresent(DeregisterCallback.class)) {
                        tempCallback = callbackObject;
                    }

                    // The remote side receives the export URI instead of the local object; this
                    // writes into the args array passed to invoke.
                    args[parameterPos] = callbackURI;
                }

                try {
                    try {
                        // The stack is cloned again so the delegate gets its own copy on each
                        // attempt.
                        ret = invHand.getInvocationDelegate().invoke(invId, invHand.getLocalUri(), this.iface, this.callback, invHand.getGlobalInvocationResolver(), (Stack<Method>) methodStack.clone(),
                                args);
                        retries = -1;
                    }
                    catch (ServiceConnectionException sce) {
                        // The call is retried only when a global invocation resolver exists;
                        // without one, the first connection failure is rethrown.
                        if (invHand.getGlobalInvocationResolver() == null || retries <= 0) {
                            throw sce;
                        }
                    }
                }
                catch (Throwable t) {
                    // When the outermost frame of the thrown trace has a class name starting with
                    // the given prefix, the trace is replaced by one that StackTraceTools.join
                    // builds from the thrown frames and the frames of the current call.
                    StackTraceElement[] thrwStack = t.getStackTrace();
                    if (thrwStack.length > 0) {
                        StackTraceElement topMost = thrwStack[thrwStack.length - 1];

                        if (topMost.getClassName().startsWith("***")) {
                            StackTraceElement[] currentStack = new Throwable().getStackTrace();
                            StackTraceElement[] newStackTrace = StackTraceTools.join(thrwStack, 0, currentStack, 2);
                            t.setStackTrace(newStackTrace);
                        }
                    }

                    throw t;
                }
            }
            finally {
                // Revocation happens only for @DeregisterCallback methods and runs whether the
                // call returned or threw.
                if (invHand != null && tempCallback != null) {
                    invHand.getAdept2CallbackExport().revokeCallbackExport(tempCallback);
                }
            }
        } while (retries-- > 0);

        // Only a completed call reaches this point, so exceptions are never cached.
        if (immutable) {
            if (logger.isLoggable(Level.FINER)) {
                String msg = "Caching return value for '%s.%s': '%s'.";
                msg = String.format(msg, iface.getSimpleName(), method.getName(), ret);
                logger.finer(msg);
            }

            // Null results are stored as the sentinel because a SoftReference holding null would
            // look like a cleared entry.
            if (ret == null) {
                cachedMethods.put(method, NULL_VALUE);
            }
            else {
                cachedMethods.put(method, new SoftReference<>(ret));
            }
        }

        // Wrapping happens after caching, so the cache holds the iterator as received, and cache
        // hits return it unwrapped.
        if (ret instanceof RemoteIterator<?>) {
            ret = new CachingRemoteIterator<>((RemoteIterator<?>) ret);
        }

        return ret;
    }

}
