/*
 * Handles the client side of a remote invocation. It turns a call on a proxy into an
 * InvocationMessage, sends it through the communication service's stub stack, and converts the
 * reply into a return value or a thrown exception. Calls that match a method of Object are
 * answered locally by a CallbackProxy or Adept2ServiceProxy instead of being sent. Message ids
 * come from a synchronized counter shared by all invocations of this stub, and WrappingProxy
 * layers are stripped from parameters before sending. For a server-side proxy remove method, the
 * local callback stub is dropped from the callback stub factory whether or not the remote call
 * succeeds.
 */
package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.model.communication.CallbackObjectNotRegistered;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.GlobalInvocationResolver;
import de.bellero.adept2.base.communication.tools.CommunicationHelperTools;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.model.common.WrappingProxy;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.util.reflection.ReflectionTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

public class InvocationStub extends AbstractSubService<AbstractADEPT2Service> implements InvocationDelegate {
	protected final Map<Class<?>, Boolean> sspAnnotCache;
	
	protected final String nodeId;
	
	/**
	 * Guarded by the synchronization of generateMessageID; starts at 0.
	 */
	private long nextMessageID = 0;
	
	private final String version;
	
	final CommunicationService<?, ?, InvocationMessage, InvocationReplyMessage> communicationService;
	
	
	public InvocationStub(AbstractADEPT2Service service,
			CommunicationService<?, ?, InvocationMessage, InvocationReplyMessage> communicationService, String nodeId,
			String version, Map<Class<?>, Boolean> sspAnnotCache) {
		super(service);
		this.communicationService = communicationService;
		this.nodeId = nodeId;
		this.version = version;
		this.sspAnnotCache = sspAnnotCache;
	}
	


	/**
	 * The top of methodStack is the method being called. The result is the reply value, a callback
	 * stub when the server replies with a server-side callback, or null when a proxy remove call
	 * finds its callback already unregistered.
	 */
	@Override
	public Object invoke(long invocationId, URI remoteIdentifier, URI registeredIdentifier, Class<?> remoteIface,
			boolean callback, GlobalInvocationResolver gir, Stack<Method> methodStack,
			Object[] parameters) throws Throwable {		
		long invocationTime = System.nanoTime();
		
		/* check whether the first method contained in the method stack is declared in Object, i.e. it could be equals, hashCode or toString */
		Method method = methodStack.peek();
		for (Method m : Object.class.getMethods()) {
			if (m.equals(method)) {
				if (this.logger.isLoggable(Level.FINEST)) {
					String msg = "The call to %s.%s(...) will not be forwarded.";
					this.logger.finest(String.format(msg, remoteIdentifier, method.getName()));
				}
				LocalProxy obj;
				if (callback) {
					obj = new CallbackProxy(remoteIdentifier, remoteIface, this.communicationService, logger);
				} else {
					obj = new Adept2ServiceProxy(remoteIdentifier, (Class) remoteIface, this.communicationService, logger);
				}
				try {
					return method.invoke(obj, parameters);
				} catch (InvocationTargetException ite) {
					ReflectionTools.unwrapIte(ite, method, obj, true);
				}
			}
		}

		long messageID = this.generateMessageID();
		
		// Null or empty parameter arrays pass through unchanged.
		if(parameters != null && parameters.length > 0) {
			parameters = unwrap(parameters);
		}
		InvocationMessage message = new InvocationMessage(this.nodeId, invocationId, messageID, registeredIdentifier, callback, methodStack, parameters, this.version, this.sspAnnotCache);
		
		CommunicationStack<InvocationMessage, InvocationReplyMessage> communicationPipe = this.communicationService.getStubCommunicationStack();
		ADEPT2StubFactory<Object> callbackStubFactory = this.communicationService.getADEPT2CallbackStubFactory();
		
		// Computed before sending so the finally block can remove the stub whatever the outcome.
		boolean isSSPRem = CommunicationHelperTools.isServerSideProxyRemove(remoteIface, method);
		boolean sspRemRemoved = false;
		InvocationReplyMessage reply;
		try {
			reply = communicationPipe.process(remoteIdentifier, message);
		} catch (CommunicationStackException e) {
			// An unregistered callback is tolerated only for a proxy remove call. The reply stays
			// null, so invoke returns null.
			if(isSSPRem && e instanceof CallbackObjectNotRegistered) {
				reply = null;
				sspRemRemoved = true;
				if(this.logger.isLoggable(Level.FINE)) {
					String msg = "Message '%1$s' is a server-side proxy remove method. The corresponding callback is"
							+ " not registered any more. We ignore this call except for this log message.";
					msg = String.format(msg, message.toString(), e.getMessage());
					this.logger.log(Level.FINE, msg, e);
				}
			} else {
				String msg = String.format("An exception occurred while processing message '%s':\n%s", message.toString(), e.getMessage());
				this.logger.log(Level.INFO, msg, e);
				// Any other stack failure invalidates the global registry, if one is given, and
				// reaches the caller as a ServiceConnectionException.
				if(gir != null) {
					gir.invalidateGlobalRegistry();
				}
				throw new ServiceConnectionException(msg, e);
			}
		} finally {
			if(isSSPRem) {
				try {
					callbackStubFactory.removeStub(remoteIdentifier);
				} catch(RuntimeException e) {
					// A failed removal is logged only when the remote call did not already report
					// the callback as gone.
					if(!sspRemRemoved) {
						String msg = "An exception occurred when removing the stub for the server side proxy '%1$s' via" +
								" '%2$s'. The stub may occupy memory without being reachable any more.";
						this.logger.info(String.format(msg, remoteIdentifier, method));
					}
				}
			}
		}
		
		// Converts nanoseconds to milliseconds; for example, 2,500,000 ns gives 2.5.
		double messageTime = (System.nanoTime() - invocationTime) / 1e6;
		if(reply != null && this.logger.isLoggable(Level.FINER)) {
			String msg = "PERF: Message time of message '%d: %s%s' (invocation ID: %d) was %,.3f ms, invocation time was %,.3f ms.";
			msg = String.format(msg, messageID, remoteIdentifier, message.methodNames, invocationId, messageTime, reply.getProcessingTime());
			this.logger.finer(msg);
		}

		Object ret;
		if(reply != null) {		
			if(reply.getException() != null) {
				this.logger.log(Level.INFO, "Got an exception in the reply message ", reply.getException());
				// An exception raised on the server is rethrown to the caller as it is, after an
				// INFO log.
				throw reply.getException();
			}
			
			if(reply.isServerSideCallback()) {
				// Here the reply value is the callback's URI. It is turned into a local stub typed
				// by the called method's return type.
				ret = callbackStubFactory.getServiceStub((URI)reply.getReplyValue(), method.getReturnType());
			} else {
				ret = reply.getReplyValue();				
			}
		} else ret = null;
		return ret;
	}


	/**
	 * Copies the array so the caller's argument array stays untouched. Each element is then
	 * unwrapped until it is no longer a WrappingProxy, so a wrapper around a wrapper around X
	 * becomes X.
	 */
	private Object[] unwrap(Object[] params) {
		Object[] ret = new Object[params.length];
		System.arraycopy(params, 0, ret, 0, params.length);
		for(int i = 0; i < ret.length; ++i) {
			while(ret[i] instanceof WrappingProxy) {
				ret[i] = ((WrappingProxy) ret[i]).unwrap();
			}
		}
		return ret;
	}

	protected synchronized long generateMessageID() {
		// Post-increment hands out the current value: 0 on the first call, then 1, and so on.
		return nextMessageID++;
	}
}
