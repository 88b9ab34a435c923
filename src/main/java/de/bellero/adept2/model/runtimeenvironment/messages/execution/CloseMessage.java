/*
 * Close request; the session stores a Boolean through setReply, which a sender that set
 * senderWaits reads back.
 */
package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Asks the execution session to close its activity; the reply tells whether it did.
 */
public class CloseMessage extends BooleanReplyMessage
{
	private static final long serialVersionUID = 1L;

	public CloseMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
