package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.tools.CommunicationHelperTools;
import de.bellero.adept2.model.common.collection.CachingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.DeregisterCallback;
import de.bellero.adept2.model.communication.Immutable;
import de.bellero.adept2.model.communication.Lazy;
import de.bellero.adept2.model.communication.MethodDescription;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyCallback;
import de.bellero.adept2.model.communication.ProxyFollow;
import de.bellero.adept2.model.communication.ProxyIgnore;
import de.bellero.adept2.model.communication.Replaces;
import de.bellero.adept2.model.communication.ServerSideProxyAllow;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.reflection.ReflectionTools;
import de.bellero.adept2.util.types.Pair;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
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
 * A handler for invocations (methods calls) on a remote Proxy.
 */
public class InvocationHandler<T> implements java.lang.reflect.InvocationHandler
{
    /** The logger to use. */
    protected final Logger logger;

    /**
     * A cache of Booleans to indicate whether interfaces are annotated as proxy-allowed, see {@link #checkIface(Class)}.
     */
    protected final Map<Class<?>, Boolean> proxyAnnotCache;

    /**
     * A list of classes that are not allowed as return type of a method annotated with {@link ProxyFollow} as it is
     * unlikely that proxies are allowed for these classes.
     */
    static final Class<?>[] blackListedFollowTypes = { Void.class, int.class, long.class, boolean.class, Integer.class };

    /** The next invocation Id for a method call. */
    private final AtomicLong   nextInvocationId;

    /** The maximum amount of time the result of a lazy cache can be cached. */
    protected final long       lazyTime;

    /** Specifies how to access the remote component. */
    private final InvocationTarget             invTarget;

    /** Specifies the component's identifier to locate the remote component. */
    protected final URI remoteIdentifier;

    /** Specifies the component's identifier to locate the local component that has registered the callback. */
    protected final URI registeredIdentifier;

    /** Specifies if the remote component is a callback. */
    protected final boolean    callback;

    /**
     * Specifies the call sequence that needs to be preceded before invoking this component.
     */
    private final Stack<Method>              preceder;

    /** Specifies the interface of the remote component. */
    protected final Class<T>                  iface;

    /**
     * Specifies the time (in milliseconds) which we initially set the value that the
     * {@link de.bellero.adept2.model.common.collection.CachingRemoteIterator} is safe to use.
     */
    private final long                         cachingRemItInitAliveTime;

    /**
     * Specifies the time (in milliseconds) which we extend every time the
     * {@link de.bellero.adept2.model.common.collection.CachingRemoteIterator} is safe to use.
     */
    private final long                         cachingRemItAliveTimeExt;

    /**
     * A cache for methods ignored via the annotation {@link ProxyIgnore}.
     */
    private final Set<Method>                 ignoredMethods;

    /**
     * A cache for methods which should follow to specific methods because of {@link ProxyFollow}.
     */
    private final Map<Method, Object>        followMethods;

    /**
     * A cache for methods whose return-values are always the same that allows the return-value to be cached.
     */
    private final Map<Method, Reference<Object>>                cachedMethods;

    /**
     * A cache for methods whose return-values need to be re-fetched after a timeout that allows the return-value to be
     * cached.
     */
    private final Map<Method, Reference<Object>>                lazyMethods;

    /**
     * A map with methods that replace different methods. The pair indicates the replacing method and whether this should
     * be executed local or remote.
     */
    private final Map<Method, Pair<Method, Boolean>> replacementMethods;

    /** The Object that indicates a value of null. */
    private static final SoftReference<Object> NULL_VALUE = new SoftReference<>(null);

    /** The proxy representing the remote component's interface. */
    private T                                    proxy;

    /**
     * Creates a new InvocationHandler for the component specified by its location and interface.
     * <p>
     * <b>Caution: </b>Only interfaces marked with {@link ProxyAllow}, {@link ProxyCallback} or
     * {@link ServerSideProxyAllow} can be proxied.
     * 
     * @param invTarget
     *          how to access the remote component.
     * @param invId
     *          the atomic counter used for counting the invocations.
     * @param lazyTime
     *          the time in milliseconds after which the cache should be discarded.
     * @param remoteIdentifier
     *          specifies the identifier for the component to be invoked.
     * @param registeredIdentifier
     *          specifies the identifier to locate the local component that has registered the callback.
     * @param remoteInterface
     *          the interface of the remote component.
     * @param callback
     *          indicates whether the remote component is a callback.
     * @param proxyAnnotCache
     *          a cache for interfaces that have been checked whether they are proxy-compatible.
     * @param logger
     *          the logger to be used.
     * @throws IllegalArgumentException
     *           if the remote interface is not marked to allow for proxies.
     * @deprecated since 15.0.0 for removal.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public InvocationHandler(InvocationTarget invTarget, AtomicLong invId, long lazyTime, URI remoteIdentifier, URI registeredIdentifier,
        Class<T> remoteInterface, boolean callback, Map<Class<?>, Boolean> proxyAnnotCache, Logger logger)
    {
      // Both iterator times default to 80_000 ms, i.e. 80 seconds.
      this( invTarget, invId, lazyTime, remoteIdentifier, registeredIdentifier, remoteInterface, callback, 80_000, 80_000, proxyAnnotCache, logger );
    }

    /**
     * Creates a new InvocationHandler for the component specified by its location and interface.
     * <p>
     * <b>Caution: </b>Only interfaces marked with {@link ProxyAllow}, {@link ProxyCallback} or
     * {@link ServerSideProxyAllow} can be proxied.
     * 
     * @param invTarget
     *          how to access the remote component.
     * @param invId
     *          the atomic counter used for counting the invocations.
     * @param lazyTime
     *          the time in milliseconds after which the cache should be discarded.
     * @param remoteIdentifier
     *          specifies the identifier for the component to be invoked.
     * @param registeredIdentifier
     *          specifies the identifier to locate the local component that has registered the callback.
     * @param remoteInterface
     *          the interface of the remote component.
     * @param callback
     *          indicates whether the remote component is a callback.
     * @param cachingRemItInitAliveTime
     *          the initial time (in milliseconds) we allow for a {@link CachingRemoteIterator} to be used.
     * @param cachingRemItAliveTimeExt
     *          the time (in milliseconds) we extend the aliveness of a {@link CachingRemoteIterator} after each access.
     * @param proxyAnnotCache
     *          a cache for interfaces that have been checked whether they are proxy-compatible.
     * @param logger
     *          the logger to be used.
     * @throws IllegalArgumentException
     *           if the remote interface is not marked to allow for proxies.
     */
    public InvocationHandler(InvocationTarget invTarget, AtomicLong invId, long lazyTime, URI remoteIdentifier, URI registeredIdentifier,
        Class<T> remoteInterface, boolean callback, long cachingRemItInitAliveTime, long cachingRemItAliveTimeExt, Map<Class<?>, Boolean> proxyAnnotCache, Logger logger)
    {
      this.logger = logger;

      this.proxyAnnotCache = proxyAnnotCache;
      this.nextInvocationId = invId;
      this.lazyTime = lazyTime;
      this.invTarget = invTarget;
      this.remoteIdentifier = remoteIdentifier;
      this.registeredIdentifier = registeredIdentifier;
      this.callback = callback;

      this.preceder = new Stack<>();

      this.iface = remoteInterface;
      this.cachingRemItInitAliveTime = cachingRemItInitAliveTime;
      this.cachingRemItAliveTimeExt = cachingRemItAliveTimeExt;

      this.ignoredMethods = new HashSet<>();
      this.followMethods = new HashMap<>();
      // Only these two maps are written during invoke(), possibly by several threads. The other
      // method maps are filled in init() during construction and only read afterwards.
      this.cachedMethods = Collections.synchronizedMap( new HashMap<>() );
      this.lazyMethods = Collections.synchronizedMap( new HashMap<>() );
      this.replacementMethods = new HashMap<>();

      // The check runs before init(), so no proxy and no follow handlers are created for a
      // disallowed interface.
      if( !this.checkIface( this.iface ) )
      {
        String msg = "The interface '%1$s' does not allow for calls using a proxy.";
        msg = String.format( msg, this.iface.getSimpleName() );
        logger.severe( msg );
        throw new IllegalArgumentException( msg );
      }

      this.init();
    }

    /**
     * Creates a new InvocationHandler specified by the information of the preceding call sequence.
     * 
     * @param invTarget
     *          how to access the remote component.
     * @param invId
     *          the atomic counter used for counting the invocations.
     * @param lazyTime
     *          the time in milliseconds after which the cache should be discarded.
     * @param remoteObjectIdentifier
     *          specifies the identifier for the component to be invoked.
     * @param registeredIdentifier
     *          specifies the identifier to locate the local component that has registered the callback.
     * @param callback
     *          indicates whether the remote component is a callback.
     * @param preceder
     *          the preceding call sequence.
     * @param proxyAnnotCache
     *          a cache for interfaces that have been checked whether they are proxy-compatible.
     * @param logger
     *          the logger to be used.
     * @throws IllegalArgumentException
     *           if the remote interface is not marked to allow for proxies.
     * @deprecated since 15.0.0 for removal.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    protected InvocationHandler(InvocationTarget invTarget, AtomicLong invId, long lazyTime, URI remoteObjectIdentifier,
        URI registeredIdentifier, boolean callback, Stack<Method> preceder, Map<Class<?>, Boolean> proxyAnnotCache, Logger logger)
    {
      // Both iterator times default to 80_000 ms, i.e. 80 seconds.
      this( invTarget, invId, lazyTime, remoteObjectIdentifier, registeredIdentifier, callback, preceder, 80_000, 80_000, proxyAnnotCache, logger );
    }

    /**
     * Creates a new InvocationHandler specified by the information of the preceding call sequence.
     * 
     * @param invTarget
     *          how to access the remote component.
     * @param invId
     *          the atomic counter used for counting the invocations.
     * @param lazyTime
     *          the time in milliseconds after which the cache should be discarded.
     * @param remoteObjectIdentifier
     *          specifies the identifier for the component to be invoked.
     * @param registeredIdentifier
     *          specifies the identifier to locate the local component that has registered the callback.
     * @param callback
     *          indicates whether the remote component is a callback.
     * @param preceder
     *          the preceding call sequence.
     * @param cachingRemItInitAliveTime
     *          the initial time (in milliseconds) we allow for a {@link CachingRemoteIterator} to be used.
     * @param cachingRemItAliveTimeExt
     *          the time (in milliseconds) we extend the aliveness of a {@link CachingRemoteIterator} after each access.
     * @param proxyAnnotCache
     *          a cache for interfaces that have been checked whether they are proxy-compatible.
     * @param logger
     *          the logger to be used.
     * @throws IllegalArgumentException
     *           if the remote interface is not marked to allow for proxies.
     */
    protected InvocationHandler(InvocationTarget invTarget, AtomicLong invId, long lazyTime, URI remoteObjectIdentifier,
        URI registeredIdentifier, boolean callback, Stack<Method> preceder, long cachingRemItInitAliveTime, long cachingRemItAliveTimeExt,
        Map<Class<?>, Boolean> proxyAnnotCache, Logger logger)
    {
      this.logger = logger;

      this.proxyAnnotCache = proxyAnnotCache;
      this.nextInvocationId = invId;
      this.lazyTime = lazyTime;
      this.invTarget = invTarget;
      this.remoteIdentifier = remoteObjectIdentifier;
      this.registeredIdentifier = registeredIdentifier;
      this.callback = callback;

      // The sequence is kept without copying. Its top element determines the interface, so it must
      // not be empty. This handler never pushes onto it; init() and invoke() work on copies.
      this.preceder = preceder;
      this.cachingRemItInitAliveTime = cachingRemItInitAliveTime;
      this.cachingRemItAliveTimeExt = cachingRemItAliveTimeExt;

      this.ignoredMethods = new HashSet<>();
      this.followMethods = new HashMap<>();
      this.cachedMethods = Collections.synchronizedMap( new HashMap<>() );
      this.lazyMethods = Collections.synchronizedMap( new HashMap<>() );
      this.replacementMethods = new HashMap<>();

      // the interface is the return type of the last method in the preceding call sequence
      this.iface = (Class<T>) preceder.peek().getReturnType();
      if( !this.checkIface( this.iface ) )
      {
        String msg = "The interface '%1$s' does not allow for calls using a proxy.";
        msg = String.format( msg, this.iface.getSimpleName() );
        logger.severe( msg );
        throw new IllegalArgumentException( msg );
      }

      this.init();
    }

    /**
     * Checks the given interface for the fitting proxy annotation.
     * 
     * @param iFace
     *          the interface to be checked.
     * @return Returns {@code true}, if the interface or its class hierarchy is annotated with {@link ProxyAllow},
     *         {@link ProxyCallback} or {@link ServerSideProxyAllow}. Otherwise {@code false}.
     */
    private boolean checkIface(Class<?> iFace)
    {
      // don't check interfaces twice (in a nested sequence)
      Boolean ret = null;
      // The annotation cache is optional and may be shared between handlers, so every access locks
      // the map. The lock is not held while the hierarchy is visited. Two threads may compute the
      // same entry, which stores the same result.
      if( this.proxyAnnotCache != null )
      {
        synchronized( this.proxyAnnotCache )
        {
          ret = this.proxyAnnotCache.get( iFace );
        }
      }

      if( ret == null )
      {
        // The interface must be annotated by one type of supported proxy.
        ReflectionTools.ClassVisitor<Boolean> visitor = ReflectionTools.ClassVisitor.visitUntilTrue(
            aClass -> aClass.isAnnotationPresent( ProxyAllow.class ) || aClass.isAnnotationPresent( ProxyCallback.class )
                || aClass.isAnnotationPresent( ServerSideProxyAllow.class ) );
        ret = ReflectionTools.visitClassHierarchy( iFace, visitor, true );

        if( this.proxyAnnotCache != null )
        {
          synchronized( this.proxyAnnotCache )
          {
            this.proxyAnnotCache.put( iFace, ret );
          }
        }
      }

      return ret;
    }

    /**
     * Initializes this invocation handler by analyzing the proxy annotations and creating a proxy.
     */
    private void init()
    {
      // Analyze the interface.
      for( Method m : this.iface.getMethods() )
      {
        if( m.isAnnotationPresent( ProxyIgnore.class ) )
        {
          // Just ignore this method when delegating the method call.
          if( this.logger.isLoggable( Level.FINE ) )
          {
            String msg = "Ignoring method '%1$s' in class/interface '%2$s'.";
            this.logger.fine( String.format( msg, m.getName(), this.iface.getName() ) );
          }
          this.ignoredMethods.add( m );
        }
        else if( m.isAnnotationPresent( ProxyFollow.class ) )
        {
          // The method returns a remote reference: Create a new invocation handler and proxy using the returned
          // interface.
          if( this.logger.isLoggable( Level.FINER ) )
          {
            String msg = "Following the interface of method '%1$s' in class/interface '%2$s'.";
            this.logger.finer( String.format( msg, m.getName(), this.iface.getName() ) );
          }

          // a wrong use of this annotation
          if( m.getParameterTypes().length > 0 )
          {
            String msg = "The method '%1$s' in class / interface '%2$s' is not allowed to "
                + "be marked as ProxyFollow, it has parameters!";
            msg = String.format( msg, m, this.iface );
            this.logger.severe( msg );
            throw new IllegalArgumentException( msg );
          }

          // or a wrong use of this annotation
          Class<?> returnType = m.getReturnType();
          // Only the exact classes in the list are rejected.
          if( Arrays.asList( InvocationHandler.blackListedFollowTypes ).contains( returnType ) )
          {
            String msg = "Return type '%1$s' of the method '%2$s' in class / interface '%3$s'"
                + " is not allowed to be marked as '%4$s'!";
            msg = String.format( msg, returnType, m, this.iface, ProxyFollow.class.getSimpleName() );
            this.logger.severe( msg );
            throw new IllegalArgumentException( msg );
          }

          // The preceding sequence is copied so that each followed proxy gets its own path, and
          // this handler's stack stays unchanged.
          Stack<Method> methodStack = (Stack<Method>) this.preceder.clone();
          methodStack.push( m );

          // The nested handler runs init() in its own constructor. The whole chain of ProxyFollow
          // return types is therefore built eagerly here, and it must end. The nested constructor
          // throws IllegalArgumentException if the followed interface lacks a proxy annotation.
          InvocationHandler<?> followHandler = new InvocationHandler<Object>( this.invTarget, this.nextInvocationId, this.lazyTime,
              this.remoteIdentifier, this.registeredIdentifier, this.callback, methodStack, this.cachingRemItInitAliveTime,
              this.cachingRemItAliveTimeExt, this.proxyAnnotCache, this.logger );

          // The return type must be an interface visible from this class's loader, because it
          // becomes the interface of a dynamic proxy.
          Object followProxy = Proxy.newProxyInstance( this.getClass().getClassLoader(), new Class<?>[] { m.getReturnType() }, followHandler );

          this.followMethods.put( m, followProxy );
        }
        // else: A normal invocation, will be handled in invoke() method.

        if( m.isAnnotationPresent( Immutable.class ) )
        {
          // A null value only marks the method as cacheable; invoke() tests membership with
          // containsKey and fills the value after the first remote call. Immutable wins over Lazy
          // when both are present.
          this.cachedMethods.put( m, null );
        }
        else if( m.isAnnotationPresent( Lazy.class ) )
        {
          // Lazy caching is only enabled for a positive lazyTime. With lazyTime 0, every call of a
          // Lazy method goes to the remote side.
          if( Long.valueOf( 0 ).compareTo( this.lazyTime ) < 0 )
          {
            this.lazyMethods.put( m, null );
          }
        }

        if( m.isAnnotationPresent( Replaces.class ) )
        {
          Replaces replaces = m.getDeclaredAnnotation( Replaces.class );
          MethodDescription md = replaces.method();
          try
          {
            Method replaced = md.cls().getMethod( md.method(), md.parameters() );
            // Replacements are keyed by Method equality, which includes the declaring class. The
            // described class must therefore declare the method exactly as the proxy passes it to
            // invoke(). getMethod only finds public methods.
            this.replacementMethods.put( replaced, Pair.pair( m, replaces.localReplacement() ) );
          }
          catch( NoSuchMethodException nsme )
          {
            String msg = "The method '%1$s' in class/interface '%2$s' is declared to replace "
                + "method '%3$s' in class/interface '%4$s'. But the method to be replaced cannot be found. "
                + "Please check the method description (class, method name, parameter types).";
            msg = String.format( msg, m, this.iface, md.method(), md.cls() );
            throw new IllegalArgumentException( msg, nsme );
          }
        }
      }

      // The proxy is created last, after all method maps are filled, since it dispatches into
      // invoke().
      this.proxy = (T) Proxy.newProxyInstance( this.getClass().getClassLoader(), new Class<?>[] { this.iface }, this );
    }

    /**
     * Returns the unique identifier of the remote component.
     * 
     * @return the unique identifier of the remote component identified by this invocation handler.
     */
    public URI getRemoteIdentifier()
    {
      return this.remoteIdentifier;
    }

    /**
     * Returns the proxy representing the remote component.
     * 
     * @return the remote component.
     */
    public T getComponent()
    {
      return this.proxy;
    }

    /**
     * Returns the next invocation Id.
     * 
     * @return a unique invocation Id.
     */
    protected long nextInvocationId()
    {
      // The counter is passed on to every follow handler, so all handlers in a chain draw ids from
      // one sequence.
      return this.nextInvocationId.getAndIncrement();
    }

    /**
     * Invokes the method remotely.
     */
    @SuppressWarnings( "resource" )
    @Override
    public Object invoke(Object proxyPar, Method origMethod, Object[] parameters) throws Throwable
    {
      Object ret = null;
      Method method = origMethod;

      if( this.ignoredMethods.contains( method ) )
      {
        if( this.logger.isLoggable( Level.FINE ) )
        {
          String msg = "Ignoring call to '%1$s.%2$s'.";
          this.logger.fine( String.format( msg, this.iface.getSimpleName(), method.getName() ) );
        }
        // never any return
        return null;
      }

      if( this.replacementMethods.containsKey( method ) )
      {
        // use the replacement instead
        Pair<Method, Boolean> pair = this.replacementMethods.get( method );
        method = pair.getFirst();

        // Static methods need the callee as an argument.
        if( Modifier.isStatic( method.getModifiers() ) )
        {
          // a method without parameters is invoked with null arguments
          int argCount = (parameters == null) ? 0 : parameters.length;
          Object[] newArgs = new Object[argCount + 1];
          newArgs[0] = proxyPar;
          if( argCount > 0 )
          {
            System.arraycopy( parameters, 0, newArgs, 1, argCount );
          }
          parameters = newArgs;
        }

        if( pair.getSecond().booleanValue() )
        {
          // execute only locally
          try
          {
            // Invoking an instance replacement on the proxy dispatches back into this handler with
            // the replacement method, so that method's own annotations apply.
            ret = method.invoke( proxyPar, parameters );
            return ret;
          }
          catch( InvocationTargetException ite )
          {
            ReflectionTools.unwrapIte( ite, method, null, true );
          }
        }
        // else we just use the new method as nominal entry point
      }

      String mode;
      Map<Method, Reference<Object>> refs;

      if( this.cachedMethods.containsKey( method ) )
      {
        mode = "immutable";
        refs = this.cachedMethods;
      }
      else
      {
        if( this.lazyMethods.containsKey( method ) )
        {
          mode = "lazy";
          refs = this.lazyMethods;
        }
        else
        {
          mode = null;
          refs = null;
        }
      }

      if( refs != null )
      {
        Reference<Object> cached = refs.get( method );
        if( cached != null )
        {
          ret = cached.get();
          // A cached null is stored as the shared NULL_VALUE, whose get() is always null, so the
          // identity test tells a cached null from a soft reference that has been cleared. A
          // cleared reference falls through to a new remote call. A map entry that is still null
          // means the method is cacheable but has not been fetched yet.
          if( (ret != null) || (InvocationHandler.NULL_VALUE == cached) )
          {
            if( InvocationHandler.NULL_VALUE == cached )
            {
              ret = null;
            }

            if( this.logger.isLoggable( Level.FINE ) )
            {
              String msg = "Return value of '%s.%s' is %s, returning cached value '%s'.";
              msg = String.format( msg, this.iface.getSimpleName(), method.getName(), mode, ret );
              this.logger.fine( msg );
            }
            return ret;
          }
        }
      }

      // Follow methods always return the same proxy that was built in init(). They make no remote
      // call.
      if( this.followMethods.containsKey( method ) )
      {
        // method's return value needs to be retrieved by a further remote method invocation:
        // Return the pre-created proxy representing the remote object.
        if( this.logger.isLoggable( Level.FINER ) )
        {
          String msg = "Forwarding calls to '%1$s.%2$s'.";
          this.logger.finer( String.format( msg, this.iface.getSimpleName(), method.getName() ) );
        }
        return this.followMethods.get( method );
      }

      if( this.logger.isLoggable( Level.FINE ) )
      {
        String msg = "Sending a message for '%1$s.%2$s' by thread '%3$s'.";
        this.logger.fine( String.format( msg, this.iface.getSimpleName(), method.getName(), Thread.currentThread().getName() ) );
      }

      // The shared preceding sequence is copied before this method is pushed. Each attempt also
      // passes its own copy to the delegate, so a retry sends an unchanged sequence.
      Stack<Method> methodStack = (Stack<Method>) this.preceder.clone();
      methodStack.push( method );

      boolean isRegisterCallback = false;
      boolean earlierRegister = false;
      Class<?> callbackInterface = null;
      Object callbackObject = null;
      int parameterPos = CommunicationHelperTools.getCallbackValue( method );

      if( parameterPos >= 0 )
      {
        // The first element tells whether this call registers the callback. The second is the
        // interface under which the callback object is exported.
        Pair<Boolean, Class<?>> pair = CommunicationHelperTools.getCallbackType( method, parameters );
        isRegisterCallback = pair.getFirst().booleanValue();
        callbackInterface = pair.getSecond();
        callbackObject = parameters[parameterPos];
      }

      // first attempt to delegate the call to the remote side
      int retries = 1;
      // The id is taken once per call, so a retried attempt is sent with the same invocation id.
      long invId = this.nextInvocationId();
      do
      {
        InvocationTarget.InvocationHandling invHand = null;
        Object deregCallback = null;

        try
        {
          // Prepare the delegation of the method call.
          invHand = this.invTarget.getInvocationHandling( this.remoteIdentifier, this.registeredIdentifier );

          if( (callbackInterface != null) && (callbackObject != null) )
          {
            // Export the callback for the RegisterCallback invocation.
            URI callbackURI = invHand.getAdept2CallbackExport().exportCallback( callbackInterface, callbackObject );
            DeregisterCallback annotation = method.getAnnotation( DeregisterCallback.class );

            // A registering call without DeregisterCallback keeps its export alive after the call.
            // Every other callback call has its export revoked in the finally block.
            if( isRegisterCallback && (annotation == null) )
            {
              // Don't deregister the callback directly as this has to be done on the other side.
            }
            else
            {
              deregCallback = callbackObject;

              // A deregistering call that is not itself a registration revokes twice: once for the
              // export made just above, and once for the export of the earlier registering call.
              earlierRegister = !isRegisterCallback && (annotation != null);
            }

            // The caller's argument array is changed in place to carry the exported callback URI.
            // callbackObject was read before the loop, so a retry exports the original object
            // again.
            parameters[parameterPos] = callbackURI;
          }

          // Actually delegate the method and return the result.
          try
          {
            try
            {
              // delegate to the remote side
              ret = invHand.getInvocationDelegate().invoke( invId, invHand.getLocalUri(), invHand.getRegisteredUri(), this.iface, this.callback,
                  invHand.getGlobalInvocationResolver(), (Stack<Method>) methodStack.clone(), parameters );

              // don't loop!
              retries = -1;
            }
            catch( ServiceConnectionException sce )
            {
              // Only retry when a global invocation resolver is present and this is the first
              // attempt; otherwise the connection failure goes to the caller.
              if( (invHand.getGlobalInvocationResolver() == null) || (retries <= 0) )
              {
                throw sce;
              }

              // retry the loop
            }
          }
          catch( Throwable t )
          {
            // This also catches the rethrown ServiceConnectionException and local failures. Their
            // stack traces are only changed when the topmost element carries the remote marker.
            StackTraceElement[] thrwStack = t.getStackTrace();
            if( thrwStack.length > 0 )
            {
              // stack trace of the Error marks the point where it is thrown remotely
              StackTraceElement topMost = thrwStack[thrwStack.length - 1];
              if( topMost.getClassName().startsWith( "***" ) )
              {
                // add the current stack trace to give an idea where it is handled locally
                StackTraceElement[] currentStack = new Throwable().getStackTrace();
                StackTraceElement[] newStackTrace = StackTraceTools.join( thrwStack, 0, currentStack, 2 );
                t.setStackTrace( newStackTrace );
              }
            }

            throw t;
          }
        }
        finally
        {
          // This runs after every attempt, including a failed attempt before a retry, so each
          // attempt revokes its own export.
          if( (invHand != null) && (deregCallback != null) )
          {
            invHand.getAdept2CallbackExport().revokeCallbackExport( deregCallback );

            // earlier register with the deregistration callback: revoke once more
            if( earlierRegister )
            {
              // Only the second revoke is guarded. A failure there is logged, because the earlier
              // registration may never have happened.
              try
              {
                invHand.getAdept2CallbackExport().revokeCallbackExport( deregCallback );
              }
              catch( IllegalArgumentException iae )
              {
                // Maybe the method is declared as DeregisterCallback without a registered callback
                if( this.logger.isLoggable( Level.WARNING ) )
                {
                  String msg = "A method is annotated with 'DeregisterCallback' but fails to revoke the callback '%1$s' (%2$s)."
                      + " Probably this has not been registered calling a method with 'RegisterCallback'. Please check"
                      + " that each deregistration has a corresponding registration. An unused stub may not be garbage-collected.";
                  // At this point the parameter slot holds the callback URI, not the callback
                  // object.
                  msg = String.format( msg, deregCallback.getClass(), parameters[parameterPos] );
                  this.logger.log( Level.WARNING, msg, iae );
                }
              }
            }
          }
        }
      }
      while( --retries >= 0 );

      // now ret can be evaluated
      if( refs != null )
      {
        if( this.logger.isLoggable( Level.FINER ) )
        {
          String msg = "Caching return value for '%s.%s': '%s'.";
          msg = String.format( msg, this.iface.getSimpleName(), method.getName(), ret );
          this.logger.finer( msg );
        }

        Reference<Object> ref;
        if( ret == null )
        {
          ref = InvocationHandler.NULL_VALUE;
        }
        else
        {
          if( refs == this.cachedMethods )
          {
            // Use soft reference to avoid cumulative memory leaks.
            ref = new SoftReference<>( ret );
          }
          else
          {
            // Lazy results use a TimedSoftReference bounded by lazyTime. Immutable results use a
            // plain soft reference.
            ref = new TimedSoftReference<>( ret, this.lazyTime );
          }
        }

        refs.put( method, ref );
      }

      if( ret instanceof RemoteIterator )
      {
        if( this.logger.isLoggable( Level.FINER ) )
        {
          InvocationHandler<?> ih = null;
          if( Proxy.isProxyClass( ret.getClass() ) )
          {
            ih = (InvocationHandler<?>) Proxy.getInvocationHandler( ret );
          }
          else if( ret instanceof InvocationHandler<?> )
          {
            ih = (InvocationHandler<?>) ret;
          }

          if( ih != null )
          {
            String msg = "Created remote iterator for '%1$s' at %2$d from:\n%3$s\n";
            msg = String.format( msg, ih.remoteIdentifier, System.currentTimeMillis(), StackTraceTools.getStackTrace() );
            this.logger.finer( msg );
          }
        }

        // We create a local proxy for the remote iterator being able to reduce contact with the remote site by caching
        // functionality.
        ret = new CachingRemoteIterator<>( (RemoteIterator<?>) ret, this.cachingRemItInitAliveTime, this.cachingRemItAliveTimeExt, this.logger );
      }

      return ret;
    }
}
