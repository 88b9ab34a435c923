/*
 * Rollback request carrying only message ID, session ID and senderWaits; the Boolean reply tells
 * the outcome.
 */
package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Asks the execution session to roll back its activity; the reply tells whether it did.
 */
public class RollbackMessage extends BooleanReplyMessage
{
	private static final long serialVersionUID = 1L;

	public RollbackMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
