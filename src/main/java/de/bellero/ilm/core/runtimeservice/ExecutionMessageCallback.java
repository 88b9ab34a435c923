package de.bellero.ilm.core.runtimeservice;

import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;

/**
 * Receives the execution messages of a remotely started or resumed activity. The reply to a message is not returned
 * here but sent back separately (to the {@link MessageDemux} of the runtime service).
 */
public interface ExecutionMessageCallback {

	/**
	 * Notifies about an execution message.
	 *
	 * @param message the execution message
	 */
	void notify(ExecutionMessage message);
}
