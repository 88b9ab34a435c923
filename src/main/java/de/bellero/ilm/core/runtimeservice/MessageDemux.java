package de.bellero.ilm.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.core.runtimeservice.LocalExecutionMessageNotifier;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * A helper class to separate replies to messages by session ID and message ID.
 */
public class MessageDemux {
	
	protected final LocalExecutionMessageNotifier lemn;

	/** The key is the session ID, the map contains requests mapped to their callbacks. */
	protected final Map<String, Map<Long, CompletableFuture<ReplyMessage<?>>>> waiting;
	
	public MessageDemux(LocalExecutionMessageNotifier lemn) {
		this.lemn = lemn;
		this.waiting = new HashMap<>();
	}

	/**
	 * Registers the given callback for the message with the ID.
	 * @param sessionId The ID of a valid session.
	 * @param messageId The ID of the message, awaiting a reply.
	 * @return A <code>Future</code> that can be used to retrieve the reply once it has come in.
	 */
	public Future<ReplyMessage<?>> registerNotification(String sessionId, long messageId) {
		CompletableFuture<ReplyMessage<?>> ret;
		// Both map levels are plain HashMaps, so every access must hold this lock.
		synchronized (waiting) {
			Map<Long, CompletableFuture<ReplyMessage<?>>> map;
			if (!waiting.containsKey(sessionId)) {
				map = new HashMap<>();
				waiting.put(sessionId, map);
			} else {
				map = waiting.get(sessionId);
			}
			
			// Registering the same message twice returns the same future, so both callers see the
			// one reply.
			if (!map.containsKey(messageId)) {
				ret = new CompletableFuture<>();
				map.put(messageId, ret);
			} else {
				ret = map.get(messageId);
			}
		}
		
		return ret;
	}
	
	/**
	 * A reply has come in and is handed to the registered callback.
	 * @param reply The reply.
	 * @return <code>true</code> if the reply was accepted, <code>false</code> otherwise, e.g. if
	 * the reply could not be demultiplexed.
	 */
	public boolean reply(ReplyMessage<?> reply) {		
		boolean ret = false;
		CompletableFuture<ReplyMessage<?>> f = null;
		synchronized (waiting) {
			if (waiting.containsKey(reply.sessionId)) {
				Map<Long, CompletableFuture<ReplyMessage<?>>> map = waiting.get(reply.sessionId);
				// Removing the entry makes a duplicate reply find nothing and return false. The
				// session map stays, even when empty, until unregisterListener.
				f = map.remove(reply.messageId);
			}
		}
		
		if (f != null) {
			// Completed outside the lock so that actions depending on the future do not run while
			// it is held. Returns false if the future was already completed.
			ret = f.complete(reply);
		}
		
		return ret;
	}

	/**
	 * Gets the URIs of the local execution message notifier.
	 * @return The URIs under which local callbacks can be registered.
	 */
	public URI[] getUris() {
		return lemn.getURIs();
	}
	
	/**
	 * Registers the given listener in the internal service.
	 * @param session A valid session.
	 * @param sessionId The associated session ID.
	 * @param emn The listener.
	 */
	public URI[] registerListener(SessionToken session, String sessionId,
			ExecutionMessageNotification emn) {
		return lemn.registerExecutionMessageListener(session, sessionId, emn);
	}

	/**
	 * Unregisters and stops the given message listener.
	 * @param session A valid session.
	 * @param sessionId The associated session ID.
	 * @param emn The listener.
	 */
	public void unregisterListener(SessionToken session, String sessionId,
			ExecutionMessageNotification emn) {
		lemn.unregisterExecutionMessageListener(session, sessionId, emn);
		synchronized (waiting) {
			// Drops the session's pending futures without completing them, so threads waiting on
			// them are not woken.
			waiting.remove(sessionId);
		}
	}

}
