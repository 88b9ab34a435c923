/*
 * Marker interface that gives Swagger a oneOf schema for reply messages, covering the execution
 * message set without CommitMessage.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment.messages.execution;

import de.bellero.ilm.model.runtimeenvironment.messages.execution.BooleanReplyMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.NullReplyMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.PrepareCommitMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.SignalMessage;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Only the annotation matters; the interface declares no members.
 */
@Schema(oneOf = { BooleanReplyMessage.class, SignalMessage.class, NullReplyMessage.class, PrepareCommitMessage.class })
public interface ConcreteReplyMessage {

}
