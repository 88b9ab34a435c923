/*
 * Carries a remote method call to the server side and replays it there against a local target
 * object, then builds the matching reply. The constructor turns the caller's Method stack into a
 * stack of method names. It keeps the argument array and the parameter types of the method that
 * receives those arguments. setServerSideObjects must supply the target, its interface and the
 * communication service before process() runs. process() walks the chain of calls one by one and
 * records the result or exception. generateReplyMessage copies these, with the round-trip
 * attributes and any session token, into an InvocationReplyMessage.
 */
package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.tools.CommunicationHelperTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.model.communication.DeregisterCallback;
import de.bellero.adept2.model.communication.InjectContext;
import de.bellero.adept2.base.communication.Message;
import de.bellero.adept2.model.communication.ServerSideProxy;
import de.bellero.adept2.model.communication.ServerSideProxyAllow;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.reflection.ReflectionTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvocationMessage extends Message
{
   private static final long serialVersionUID = -3140750641838209832L;

   /**
    * Transient, so it is null after deserialisation until readObject rebuilds it.
    */
   protected transient Logger logger;

   /**
    * Pairs the client id with the per-client invocation number; both halves are copied into every
    * reply built by generateReplyMessage.
    */
   protected final SerialisablePair<String, Long> invocationId;

   private final URI remoteService;

   /**
    * When true, a final method that CommunicationHelperTools marks as server-side-proxy removal
    * revokes the export of the object it is called on.
    */
   private final boolean callback;

   private URI remoteIdentifier;

   private Object usingObject;

   private Class<?> usingInterface;

   /**
    * Bottom element is the method that takes the parameters; the top is the first no-argument call
    * process() makes.
    */
   protected final Stack<String> methodNames;

   /**
    * Taken from the method on top of the constructor's stack, the only call in the chain that
    * receives arguments.
    */
   protected final Class<?>[] parameterTypes;

   protected final Object[] parameters;

   protected Object result;

   protected Throwable exception;

   /**
    * True only when that method's declared return type is exactly Void.class; selects the no-value
    * reply constructor.
    */
   protected final boolean isVoid;

   /**
    * Computed once from the final method's declared return type and passed into the value reply.
    */
   protected final boolean isServerSideCallback;

   /**
    * Milliseconds, filled by process() and copied into the reply.
    */
   protected double processingTime;

   /**
    * Transient like sspAnnotCache, so a deserialised message has neither until
    * setServerSideObjects sets them again.
    */
   private transient CommunicationService<?, ?, ?, ?> communicationService;

   protected transient Map<Class<?>, Boolean> sspAnnotCache;

   private final String version;

   /**
    * Volatile so a change made by another thread is seen when process() formats an exception's
    * stack trace.
    */
   protected volatile boolean suppressServerStack;

   /**
    * Guarded by its own monitor, which also guards roundTripAddAttrs.
    */
   protected final Map<String, java.io.Serializable> additionalAttributes;

   /**
    * Names of attributes to echo back in the reply; a name stays here once added, even if later
    * overwritten without the round-trip flag.
    */
   protected final Collection<String> roundTripAddAttrs;

   /**
    * Rejects a null clientId or remoteService and an empty methodStack, and leaves the caller's
    * methodStack empty because it pops every element.
    */
   public InvocationMessage(String clientId, long invocationId, long messageID, URI remoteService,
      boolean callback, Stack<Method> methodStack, Object[] parameters, String version,
      Map<Class<?>, Boolean> sspAnnotCache)
   {
      super(messageID);
      ArgChecks.notNull(clientId, "clientId");
      ArgChecks.notNull(remoteService, "remoteService");
      ArgChecks.notEmpty(methodStack, "methodStack");

      this.logger = LoggerTools.getLogger(this);

      this.invocationId = new SerialisablePair<String, Long>(clientId, invocationId);
      this.methodNames = new Stack<String>();
      this.remoteService = remoteService;
      this.callback = callback;
      this.result = null;
      this.exception = null;
      // Shallow copy of the array, so later changes to the caller's array do not alter this
      // message; null becomes an empty array.
      if (parameters == null)
      {
         this.parameters = new Object[0];
      }
      else
      {
         this.parameters = parameters.clone();
      }
      // peek keeps this method on the stack so the loop below still moves its name.
      Method firstMethod = methodStack.peek();
      this.parameterTypes = firstMethod.getParameterTypes();
      this.isVoid = firstMethod.getReturnType() == Void.class;
      // The class is looked up in sspAnnotCache, which may be null here; then it is recomputed
      // without storing.
      this.isServerSideCallback =
         isServerSideProxyAllow(firstMethod.getReturnType(), sspAnnotCache);
      // this prepare methodNames to be used for processing
      while (!methodStack.isEmpty())
      {
         // Reverses the order: if the caller pushed getA, getB, doX, names are pushed doX, getB,
         // getA, so process() pops getA first and doX last.
         Method method = methodStack.pop();
         methodNames.push(method.getName());
      }
      this.version = version;
      this.additionalAttributes = new HashMap<String, Serializable>();
      this.roundTripAddAttrs = new HashSet<String>();
   }

   /**
    * Must precede process(); the three checked objects are exactly those process() requires, while
    * remoteIdentifier may be null.
    */
   public void setServerSideObjects(Object usingObject, Class<?> usingInterface,
      CommunicationService<?, ?, ?, ?> communicationService, URI remoteIdentifier,
      boolean suppressServerStack, Map<Class<?>, Boolean> sspAnnotCache)
   {
      ArgChecks.notNull(usingObject, "usingObject");
      ArgChecks.notNull(usingInterface, "usingInterface");
      ArgChecks.notNull(communicationService, "communicationService");
      ArgChecks.notNull(sspAnnotCache, "cache");

      this.usingObject = usingObject;
      this.usingInterface = usingInterface;
      this.communicationService = communicationService;
      this.remoteIdentifier = remoteIdentifier;
      this.suppressServerStack = suppressServerStack;
      this.sspAnnotCache = sspAnnotCache;
   }

   public Pair<String, Long> getInvocationId()
   {
      return invocationId;
   }

   public URI getRemoteServiceIdentifier()
   {
      return remoteService;
   }

   public boolean isCallback()
   {
      return callback;
   }

   /**
    * Overwrites any value already under the name; with roundTrip true the name is also queued for
    * getReplyAttributes.
    */
   public void addAdditionalAttribute(String name, Serializable value, boolean roundTrip)
   {
      synchronized (additionalAttributes)
      {
         if (roundTrip)
         {
            roundTripAddAttrs.add(name);
         }
         additionalAttributes.put(name, value);
      }
   }

   public Serializable getAdditionalAttribute(String name)
   {
      synchronized (additionalAttributes)
      {
         return additionalAttributes.get(name);
      }
   }

   /**
    * Returns a new map holding only round-trip names, for example attributes a (round trip) and b
    * give a map with just a.
    */
   public Map<String, Serializable> getReplyAttributes()
   {
      synchronized (additionalAttributes)
      {
         Map<String, Serializable> ret = new HashMap<String, Serializable>(additionalAttributes.size());
         for (String roundTripAddAttr : roundTripAddAttrs)
         {
            ret.put(roundTripAddAttr, additionalAttributes.get(roundTripAddAttr));
         }
         return ret;
      }
   }

   /**
    * Returns true after the chain ran, even if it failed; failures are kept in exception for the
    * reply rather than thrown.
    */
   @Override
   public boolean process()
   {
      long invocationTime = 0;
      // These hold only after setServerSideObjects; otherwise control falls to the
      // IllegalArgumentException below.
      if (usingObject != null && usingInterface != null && communicationService != null)
      {
         ADEPT2CallbackExport callbackExport = communicationService.getADEPT2CallbackExport();
         ADEPT2StubFactory<Object> callbackStubFactory =
            communicationService.getADEPT2CallbackStubFactory();
         // Starts at the target object and is replaced by each call's return value, so each call
         // in the chain runs on the previous result.
         Object tempResult = usingObject;
         Class<?> iface = usingInterface;
         @SuppressWarnings("unchecked")
         Stack<String> methodStack = (Stack<String>) methodNames.clone();
         while (!methodStack.isEmpty())
         {
            // Set only for an Error thrown by the invoked method, so it is wrapped after the stack
            // trace is prepared.
            boolean wrapSSRE = false;
            String methodName = methodStack.pop();
            logger.finer(String.format("Getting method '%1$s' from interface '%2$s'", methodName,
               iface));
            try
            {
               Method method;
               // An empty stack means this is the last name, the one that receives the parameter
               // array; the rest are looked up as no-argument methods.
               if (methodStack.isEmpty())
               {
                  // searchForMethod returns the matching method together with the argument array
                  // to use for it; params is that array, not necessarily this.parameters.
                  Pair<Method, Object[]> pair = ReflectionTools.searchForMethod(iface, methodName,
                     this.parameterTypes, this.parameters, this.logger);
                  method = pair.getFirst();
                  Object[] params = pair.getSecond();
                  // is the method call a callback-registration
                  int parameterPos = CommunicationHelperTools.getCallbackValue(method);
                  // Index -1 from getCallbackValue means the method takes no callback address.
                  boolean isRegisterCallback = false;
                  URI callbackURI = null;
                  if (parameterPos > -1)
                  {
                     // handling callback. all information are available to get the
                     // callback-interface
                     callbackURI = (URI) params[parameterPos];
                     if (callbackURI != null)
                     {
                        Pair<Boolean, Class<?>> callbackPair =
                           CommunicationHelperTools.getCallbackType(method, params);
                        isRegisterCallback = callbackPair.getFirst();
                        // only callback-interfaces are to be accepted. no impl-classes!
                        // search will be performed on client-side, so the implementation and
                        // the
                        // specific class is not available
                        Class<?> callbackType = callbackPair.getSecond();
                        // The URI argument is swapped for a stub of the callback interface, so the
                        // target gets a callable object instead of an address.
                        params[parameterPos] =
                           callbackStubFactory.getServiceStub(callbackURI, callbackType);
                     }
                  }
                  // de-register Server-Side-Proxies if marked
                  if (callback && CommunicationHelperTools.isServerSideProxyRemove(iface, method))
                  {
                     // Revokes the export of the object the final method is about to be called on,
                     // before the call is made.
                     callbackExport.revokeCallbackExport(tempResult);
                  }
                  if (method.isAnnotationPresent(InjectContext.class))
                  {
                     CommunicationHelperTools.injectContext(remoteIdentifier, method, params,
                        getClass().getCanonicalName());
                  }
                  // Timing starts here, so processingTime covers the final invoke and what
                  // follows, not the earlier calls in the chain.
                  invocationTime = System.nanoTime();
                  tempResult = method.invoke(tempResult, params);
                  // only unregister, if this is a callback-registration
                  // i.e. we see <URI callbackAddress>
                  if (callbackURI != null)
                  {
                     // Here the stub is removed only if the method also carries
                     // @DeregisterCallback; when isRegisterCallback is false it is removed without
                     // that check.
                     if (isRegisterCallback)
                     {
                        // this should be a register
                        if (method.isAnnotationPresent(DeregisterCallback.class))
                        {
                           // in this case, we must check if this is annotated as a
                           // de-register. Missing this annotation can be treated as a
                           // bug!
                           callbackStubFactory.removeStub(callbackURI);
                        }
                     }
                     else
                     {
                        // deregister is always the last parameter and therefore to be
                        // handled as a deregister. If the method is not annotated as @DeregisterCallback,
                        // this is an error, but nothing we can check for here
                        callbackStubFactory.removeStub(callbackURI);
                     }
                  }
               }
               else
               {
                  // Intermediate calls pass an empty type array and null arguments, so each must
                  // be a no-argument method.
                  method =
                     ReflectionTools
                        .searchForMethod(iface, methodName, new Class<?>[0], null, this.logger).getFirst();
                  tempResult = method.invoke(tempResult);
               }
               // The next name is looked up on the declared return type, not on the runtime class
               // of tempResult.
               iface = method.getReturnType();
               // is the returned/responded object a @SSProxyAllow-annotated impl.
               // hier wird der neue callback-pfad verfolgt
               // wir erzeugen hier an dieser Stelle aus der Rückgabe (result) den
               // Server-side-Proxy,
               // d.h. tempResult wird jetzt auf die URI reduziert
               if (isServerSideProxyAllow(iface, sspAnnotCache) && tempResult != null)
               {
                  // A non-null result whose declared type qualifies is exported, and tempResult
                  // becomes what exportCallback returns in its place.
                  tempResult =
                     communicationService.getADEPT2CallbackExport().exportCallback(iface,
                        tempResult, true);
               }
            }
            catch (SecurityException e)
            {
               String msg =
                  "Security exception occurred getting method '%1$s.%2$s' (implementation '%3$s').";
               msg = String.format(msg, iface.getSimpleName(), methodName, getClassName(tempResult));
               logger.log(Level.SEVERE, msg, e);
               // Reflection failures are wrapped in CommunicationStackException so the client sees
               // a communication error, not the bare reflective exception.
               exception = new CommunicationStackException(msg, e);
            }
            catch (NoSuchMethodException e)
            {
               String msg =
                  "No such method exception occurred getting method '%1$s.%2$s' (implementation '%3$s').";
               msg = String.format(msg, iface.getSimpleName(), methodName, getClassName(tempResult));
               logger.log(Level.SEVERE, msg, e);
               exception = new CommunicationStackException(msg, e);
            }
            catch (IllegalArgumentException e)
            {
               String msg =
                  "Illegal argument exception while calling '%1$s.%2$s' (implementation '%3$s').";
               msg = String.format(msg, iface.getSimpleName(), methodName, getClassName(tempResult));
               logger.log(Level.SEVERE, msg, e);
               exception = new CommunicationStackException(msg, e);
            }
            catch (IllegalAccessException e)
            {
               String msg =
                  "Illegal argument exception while calling '%1$s.%2$s' (implementation '%3$s').";
               msg = String.format(msg, iface.getSimpleName(), methodName, getClassName(tempResult));
               logger.log(Level.SEVERE, msg, e);
               exception = new CommunicationStackException(msg, e);
            }
            catch (InvocationTargetException e)
            {
               String msg =
                  "Invocation target exception while calling '%1$s.%2$s' (implementation '%3$s')."
                     + " This may not be an error at all, but wanted.";
               msg = String.format(msg, iface.getSimpleName(), methodName, getClassName(tempResult));
               logger.log(Level.INFO, msg, e);
               // The target's own exception is unwrapped and forwarded; the extra checks below
               // only log it, except that an Error also sets wrapSSRE.
               exception = e.getCause();
               if (exception instanceof Error)
               {
                  // we encounter errors on server side, which should not reach the client
                  // side without veto
                  // so by default, Error and all sub-classes are regarded as SEVERE
                  // But an InternalServiceException is naturally ERROR
                  msg =
                     "An error occurred while processing '%1$s.%2$s' (implementation '%3$s')."
                        + " Reducing severity by wrapping error ServerSideCommStackException.";
                  msg =
                     String.format(msg, iface.getSimpleName(), methodName, getClassName(tempResult));
                  logger.log(Level.SEVERE, msg, exception);
                  wrapSSRE = true;
               }
               if (exception instanceof InternalServiceException)
               {
                  msg =
                     "An InternalServiceException occurred while processing '%s.%s'"
                        + " (implementation '%s').";
                  msg =
                     String.format(msg, iface.getSimpleName(), methodName, getClassName(tempResult));
                  logger.log(Level.SEVERE, msg, exception);
               }
               if (exception instanceof NullPointerException)
               {
                  msg =
                     "An NullPointerException occurred while processing '%s.%s'"
                        + " (implementation '%s').";
                  msg =
                     String.format(msg, iface.getSimpleName(), methodName, getClassName(tempResult));
                  this.logger.log(Level.WARNING, msg, exception);
               }
            }
            catch (Error e)
            {
               String msg =
                  "An Error occurred while processing '%s.%s' (implementation '%s').";
               msg = String.format(msg, iface.getSimpleName(), methodName, getClassName(tempResult));
               logger.log(Level.SEVERE, msg, e);
               // An Error from this loop's own code, as opposed to one from the invoked method, is
               // wrapped like the reflection failures.
               exception = new CommunicationStackException(msg, e);
            }
            catch (RuntimeException re)
            {
               String msg =
                  "A RuntimeException occurred while processing '%s.%s' (implementation '%s').";
               msg = String.format(msg, iface.getSimpleName(), methodName, getClassName(tempResult));
               logger.log(Level.SEVERE, msg, re);
               exception = new CommunicationStackException(msg, re);
            }
            // The first failure ends the loop, so later names in the chain are never called.
            if (exception != null)
            {
               if (!suppressServerStack)
               {
                  StackTraceElement[] stackTrace = exception.getStackTrace();
                  // Depth of the current call, used to skip the frames the exception trace shares
                  // with this thread's stack.
                  int currentStackTraceHeight = new Throwable().getStackTrace().length;
                  // Example: trace length 12, current height 5, so the scan starts at index 6 and
                  // moves down to the nearest frame whose method name matches; found at index 3,
                  // tailTrim is 12 - 4 = 8.
                  int i = stackTrace.length - currentStackTraceHeight - 1;
                  while (i >= 0)
                  {
                     if (!stackTrace[i].getMethodName().equals(methodName))
                     {
                        i--;
                     }
                     else
                     {
                        break;
                     }
                  }
                  int tailTrim = stackTrace.length - (i + 1);
                  // Equal to the length only when no frame matched (i = -1), in which case the
                  // trace is kept whole.
                  if (tailTrim < stackTrace.length)
                  {
                     stackTrace = StackTraceTools.tailTrim(stackTrace, tailTrim);
                  }
                  // A marker frame naming the remote service is appended so the client can see
                  // where the remote call ended.
                  String rs = remoteService != null ? remoteService.toString() : "<unknown>";
                  StackTraceElement commLine =
                     new StackTraceElement("*** call to", rs, "communication layer", -1);
                  stackTrace = StackTraceTools.join(stackTrace, new StackTraceElement[] { commLine });
                  exception.setStackTrace(stackTrace);
               }
               else
               {
                  // When suppressed, the whole server trace is replaced by one marker frame.
                  exception.setStackTrace(new StackTraceElement[] { new StackTraceElement("***",
                     "***", "server-side stack trace hidden", -1) });
               }
               // Wrapping happens after the trace is prepared, and the prepared trace is copied
               // onto the wrapper so it is not lost.
               if (wrapSSRE)
               {
                  StackTraceElement[] stackTrace = exception.getStackTrace();
                  exception = new ServerSideException(exception);
                  exception.setStackTrace(stackTrace);
               }
               break;
            }
         }
         // nanoTime difference divided by 1e6 gives milliseconds, for example 2,500,000 ns becomes
         // 2.5.
         this.processingTime = (System.nanoTime() - invocationTime) / 1e6;
         // On failure this is whatever tempResult held when the loop stopped; generateReplyMessage
         // then chooses the exception reply anyway.
         this.result = tempResult;
         return true;
      }
      // Reached only when setServerSideObjects has not supplied the target, its interface and the
      // service.
      String msg =
         "setUsingObjects(Object, Class) and setCommunicationService(CommunicationService)"
            + " must be called, before process() is called.";
      logger.severe(msg);
      throw new IllegalArgumentException(msg);
   }

   /**
    * Answers from the cache when possible; the lock is released during the hierarchy visit, so two
    * threads missing together may both compute and store.
    */
   private boolean isServerSideProxyAllow(Class<?> clss, Map<Class<?>, Boolean> cache)
   {
      Boolean ret = null;
      if (cache != null)
      {
         synchronized (cache)
         {
            ret = cache.get(clss);
         }
      }
      if (ret == null)
      {
         // not cached yet: search the class hierarchy and remember the result
         ReflectionTools.ClassVisitor<Boolean> visitor = ReflectionTools.ClassVisitor.visitUntilTrue(c1 -> c1
            .isAnnotationPresent(ServerSideProxyAllow.class)
            || ServerSideProxy.class.isAssignableFrom(clss));
         // The visit stops at the first class where the predicate is true; the last argument is
         // passed on to visitClassHierarchy as shown.
         ret = ReflectionTools.visitClassHierarchy(clss, visitor, true);
         if (cache != null)
         {
            synchronized (cache)
            {
               cache.put(clss, ret);
            }
         }
      }
      return ret;
   }

   /**
    * Gives a placeholder text for null so the error messages above can always be formatted.
    */
   private String getClassName(Object object)
   {
      String ret;
      if (object == null)
      {
         ret = "<unkown class, null>";
      }
      else
      {
         ret = object.getClass().getName();
      }
      return ret;
   }

   /**
    * Exactly one of three reply forms is chosen: exception first, then no value for isVoid,
    * otherwise the result with the isServerSideCallback flag.
    */
   @Override
   public InvocationReplyMessage generateReplyMessage(long replyMessageID)
   {
      if (logger.isLoggable(Level.FINER))
      {
         String msg =
            "Generating reply message (with ID '%5$s') for '%1$s:::%2$s', value '%3$s', exception '%4$s'.";
         // firstElement is the bottom of methodNames, the final method that took the parameters.
         msg =
            String.format(msg, remoteService, methodNames.firstElement(), result, exception,
               replyMessageID);
         logger.finer(msg);
      }
      InvocationReplyMessage ret;
      // An exception wins even for non-void methods, so a failed call never sends a partial
      // result.
      if (exception != null)
      {
         ret =
            new InvocationReplyMessage(invocationId.getFirst(), invocationId.getSecond(),
               replyMessageID, messageID, exception, processingTime, getReplyAttributes(),
               getSessionToken());
      }
      else if (isVoid)
      {
         ret =
            new InvocationReplyMessage(invocationId.getFirst(), invocationId.getSecond(),
               replyMessageID, messageID, processingTime, getReplyAttributes(), getSessionToken());
      }
      else
      {
         ret =
            new InvocationReplyMessage(invocationId.getFirst(), invocationId.getSecond(),
               replyMessageID, messageID, result, isServerSideCallback, processingTime,
               getReplyAttributes(), getSessionToken());
      }
      return ret;
   }

   /**
    * Restores the transient logger; communicationService and sspAnnotCache stay null until
    * setServerSideObjects.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();
      this.logger = LoggerTools.getLogger(this);
   }

   @Override
   public String toString()
   {
      return String.format("%s [id = '%s', ROI = '%s', methodNames = '%s']",
         getClass().getSimpleName(), messageID, remoteService, methodNames);
   }

   public String getVersion()
   {
      return version;
   }

   /**
    * Returns the first argument only when the first declared parameter type is SessionToken or a
    * subtype; otherwise null.
    */
   public SessionToken getSessionToken()
   {
      SessionToken ret = null;
      if (this.parameterTypes != null && this.parameterTypes.length > 0 &&
          SessionToken.class.isAssignableFrom(this.parameterTypes[0]))
      {
         ret = (SessionToken)this.parameters[0];
      }
      return ret;
   }

}
