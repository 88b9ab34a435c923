/*
 * Acts as the server-side end of the invocation stack. It checks that an incoming invocation
 * message carries the same version as the local communication service, finds the exported service
 * or registered callback the message targets, and runs the message through the optional
 * interceptor and then the ActualInvocation stack to get a reply. Concurrent deliveries of the
 * same invocation id share one computation: the first caller registers a ResultExchange in
 * currentRequests and computes, and later callers block on it and receive the same reply or
 * exception. The entry is removed when the first caller finishes, so a later retry with the same
 * id is processed again.
 */
package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackTerminator;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CallbackObjectNotRegistered;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.util.threading.ResultExchange;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

public class InvocationSkeleton extends CommunicationStackTerminator<InvocationMessage, InvocationReplyMessage> {
	
	/**
	 * Supplies the local version and release, the service and callback exports, and the
	 * platform-active flag used while finding targets.
	 */
	private final CommunicationService<?, ?, ?, ?> communicationService;
	
	/**
	 * Optional; when null the message goes straight to commStack.
	 */
	protected final CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor;
	protected final CommunicationStack<InvocationMessage, InvocationReplyMessage> commStack;
	protected final boolean suppressServerStack;
	protected final Map<Class<?>, Boolean> sspAnnotCache;
	/**
	 * Maps an invocation id (string part plus long part) to the exchange of the request currently
	 * computing it. Entries exist only while the first caller is processing.
	 */
	protected final ConcurrentMap<Pair<String, Long>, ResultExchange<InvocationReplyMessage>> currentRequests;
	
	
	public InvocationSkeleton(CommunicationService<?, ?, ?, ?> communicationService,
			CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor,
			boolean suppressServerStack, Map<Class<?>, Boolean> sspAnnotCache, LogService logService) {
		super(logService);
		
		this.communicationService = communicationService;
		this.interceptor = interceptor;
		this.commStack = new ActualInvocation(logService);
		this.suppressServerStack = suppressServerStack;
		this.sspAnnotCache = sspAnnotCache;
		
		this.currentRequests = new ConcurrentHashMap<>();
	}

	
	/**
	 * Returns the reply for one message. It throws CommunicationStackException on a version
	 * mismatch, an unresolvable target, an interrupted wait, or a missing reply.
	 */
	public InvocationReplyMessage processInputAndReturn(URI remoteIdentifier, InvocationMessage message)
			throws CommunicationStackException {
		String version = this.communicationService.getVersion();
		// A null version on either side counts as a mismatch, so both must be set and equal.
		if(message.getVersion() == null || version == null || !version.equals(message.getVersion())) {
			String msg = "The skeleton (usually the server or a server application) has version '%s' (your platform has "
					+ "'%s %s') but the stub (usually the client or the client application) has version '%s'. Stub "
					+ "and skeleton need to have the same version.";
			Pair<String, String> pair = this.communicationService.getRelease();
			msg = String.format(msg, version, pair.getFirst(), pair.getSecond(), message.getVersion());
			throw new CommunicationStackException(msg);
		}
		
		if(this.logger.isLoggable(Level.FINE)) {
			String msg = "MessageHandler: Processes message with id %d.";
			this.logger.fine(String.format(msg, message.getMessageID()));
		}
		
		InvocationReplyMessage replyMessage = null;
		Pair<String, Long> invId = message.getInvocationId();
		ResultExchange<InvocationReplyMessage> re = new ResultExchange<InvocationReplyMessage>();
		// putIfAbsent makes registration atomic, so exactly one thread per invocation id gets null
		// back and computes. For example, if two duplicate deliveries of ("n1", 7) overlap, the
		// first inserts re and processes, and the second receives that re and waits in
		// current.get().
		ResultExchange<InvocationReplyMessage> current = currentRequests.putIfAbsent(invId, re);
		
		if(current != null) { // already running
			try {				
				replyMessage = current.get();
			} catch (ExecutionException ee) {
				Throwable cause = ee.getCause();
				if(cause instanceof RuntimeException) {
					throw (RuntimeException)cause;
				} else if(cause instanceof Error) {
					throw (Error)cause;
				} else if(cause instanceof CommunicationStackException) {
					throw (CommunicationStackException)cause;
				} else {
					throw new CommunicationStackException("No reply message specified!", cause);
				}
			} catch (InterruptedException ie) {
				throw new CommunicationStackException("Interrupted while waiting for reply message!", ie);
			}
		} else {
			try {
				String msg = "Processing invocation '%s.%d' with message '%d' failed.";
				msg = String.format(msg, invId.getFirst(), invId.getSecond(),  message.getMessageID());
				// t starts as a generic failure. If a CommunicationStackException escapes the
				// lookup or the stack, no catch below handles it, and waiters receive this generic
				// exception through the finally block.
				Throwable t = new CommunicationStackException(msg);
				try {
					setMessageProcessor(remoteIdentifier, message);
					if(interceptor != null) {
						replyMessage = interceptor.process(remoteIdentifier, message, commStack);
					} else {
						replyMessage = commStack.process(remoteIdentifier, message);
					}
					re.endComputation(replyMessage);
					// On success t becomes null, so the finally block passes null to
					// failComputation after endComputation has already been called.
					t = null;
				} catch(RuntimeException rte) {
					t = rte;
					throw rte;
				} catch(Error err) {
					t = err;
					throw err;
				} finally {
					// Runs on every path so that waiting duplicates are released. On success it
					// gets null, on an unchecked failure the original throwable, and on a checked
					// failure the generic exception built above.
					re.failComputation(t);
				}
			} finally {
				// Because the entry is removed after the exchange is completed, only requests
				// arriving during processing share this result.
				currentRequests.remove(invId);
			}
		}
		
		// A null reply, whether computed here or received while waiting, becomes an error instead
		// of being returned.
		if(replyMessage == null) {
			throw new CommunicationStackException("No reply message specified!");
		}
		return replyMessage;
	}
	
	
	/**
	 * Finds the object and interface the message addresses and attaches them to the message,
	 * together with the communication service, the caller's URI and the proxy settings, for the
	 * stack to call. Callback messages are resolved through the callback export; all others go
	 * through the service export.
	 */
	private void setMessageProcessor(URI remoteIdentifier, InvocationMessage invocationMessage) throws CommunicationStackException {
		
		Object usingObject = null;
		Class<?> usingInterface = null;
		
		if(invocationMessage.isCallback()) {
			//-----// get the respective callback object //-----//
			URI callbackURI = invocationMessage.getRemoteServiceIdentifier();
			ADEPT2CallbackExport callbackExport = this.communicationService.getADEPT2CallbackExport();
			Pair<Class<?>, Object> pair = callbackExport.getCallback(callbackURI);
			if(pair != null) {
				usingObject = pair.getSecond();
				usingInterface = pair.getFirst();
			}
			
			// A missing registration and a pair with null members both raise
			// CallbackObjectNotRegistered. InvocationStub relies on that type to tolerate
			// proxy-remove calls whose callback is already gone.
			if(pair == null || usingObject == null || usingInterface == null) {
				String msg = "Cannot process callback message '%s', No callback object for callback identifier '%s' " +
						"registered yet or any longer!";
				msg = String.format(msg, invocationMessage, callbackURI);
				this.logger.info(msg);
				throw new CallbackObjectNotRegistered(msg, callbackURI);
			}
		} else {
			//-----// get the respective adept2 service //-----//
			Pair<Class<?>, ADEPT2Service> pair = this.communicationService.getADEPT2ServiceExport().getService(invocationMessage.getRemoteServiceIdentifier());
			
			if(pair != null) {
				usingInterface = pair.getFirst();
				usingObject = pair.getSecond();
			}
			
			if(usingObject == null || usingInterface == null) {
				String msg;
				Level level;
				// While the platform is inactive, the miss is logged at INFO with a retry hint;
				// otherwise it is logged at SEVERE. Both cases throw.
				if(this.communicationService.isPlatformActive()) {
					msg = "Remote service identified by '%s' cannot be found!";
					level = Level.SEVERE;
				} else {
					msg = "Remote service identified by '%s' cannot be found, the platform is currently not active. " +
							"Retry again later.";
					level = Level.INFO;
				}
				msg = String.format(msg, invocationMessage.getRemoteServiceIdentifier());
				this.logger.log(level, msg);
				throw new CommunicationStackException(msg);
			}
		}
		invocationMessage.setServerSideObjects(usingObject, usingInterface, this.communicationService, remoteIdentifier, this.suppressServerStack, this.sspAnnotCache);
	}
	
	
	/**
	 * This layer holds nothing to release.
	 */
	@Override
	protected void shutdownStackLayer() {
	}

}
