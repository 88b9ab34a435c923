package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.types.SerialisablePair;

/**
 * An interface to send {@link ExecutionMessage}s to the execution
 * logic of an activity.
 * 
 */
@ProxyAllow
public interface ExecutionMessageNotification {
	/**
	 * Dispatches the given {@link ExecutionMessage} and returns a reply 
	 * if there is one.
	 * 
	 * @param message the {@link ExecutionMessage} to dispatch
	 * @return the reply to the given <code>message</code>. Can be null
	 */
	public ReplyMessage<?> dispatch(final ExecutionMessage message);

	/**
	 * Dispatches the given {@link ExecutionMessage} and waits a limited time for its reply.
	 * 
	 * @param message the {@link ExecutionMessage} to dispatch
	 * @return the reply (can be null) and whether it arrived in time
	 */
	public SerialisablePair<ReplyMessage<?>, Boolean> dispatchTimeout(final ExecutionMessage message);

	/**
	 * Signals that the execution of the given session has terminated.
	 * 
	 * @param sessionID the session ID of the terminated execution
	 */
	public void executionTerminated(String sessionID);
}
