package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.types.Pair;

/**
 * Interface for delivering {@link ExecutionMessage}s to the activity logic.
 * 
 */
public interface ExecutionMessageReceiver {
	/**
	 * Sends a one way {@link ExecutionMessage} to the activity logic.
	 * 
	 * @param message
	 *            {@link ExecutionMessage} to process.
	 */
	public abstract void sendMessageToExecution(ExecutionMessage message);

	/**
	 * Sends the {@link ExecutionMessage} to the activity logic and blocks waiting for a reply.
	 * 
	 * @param replyMessage
	 *            {@link ExecutionMessage} to process.
	 * @param timeout
	 *            The maximum time to wait in milliseconds.
	 * @return The {@link ReplyMessage} with the activity logic's response back to the caller. The second pair element
	 *         indicates if the activity is still running.
	 * @throws InterruptedException
	 *             if the calling thread is interrupted while waiting.
	 */
	public abstract Pair<ReplyMessage<?>, Boolean> sendMessageToExecution(ExecutionMessage replyMessage, long timeout) throws InterruptedException;

	/**
	 * Signals that the session has been terminated.
	 */
	public abstract void sessionTerminated(String sessionId);
}
