/*
 * Marker interface that exists only for the OpenAPI schema: an execution message in the REST
 * documentation is exactly one of the five listed message types.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment.messages.execution;

import de.bellero.ilm.model.runtimeenvironment.messages.execution.BooleanReplyMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.CommitMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.NullReplyMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.PrepareCommitMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.SignalMessage;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The interface has no members, so adding a message type to the API docs means adding it to this
 * oneOf list.
 */
@Schema(oneOf = { BooleanReplyMessage.class, SignalMessage.class, NullReplyMessage.class, PrepareCommitMessage.class, CommitMessage.class })
public interface ConcreteExecutionMessage {

}
