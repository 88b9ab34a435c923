package de.bellero.ilm.core.runtimeservice;

import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;

/**
 * An {@link ExecutionMessageCallback} that replies to an execution message directly.
 */
public interface ExecutionMessageRespondingCallback extends ExecutionMessageCallback {

	/**
	 * Dispatches an execution message and returns the reply to it.
	 *
	 * @param message the execution message
	 * @return the reply to {@code message}
	 */
	ReplyMessage<?> dispatch(ExecutionMessage message);
}
