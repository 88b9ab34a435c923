/*
 * Suspend request; the session answers with a Boolean written into the inherited reply slot.
 */
package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Asks the execution session to suspend its activity; the reply tells whether it did.
 */
public class SuspendMessage extends BooleanReplyMessage
{
	private static final long serialVersionUID = 1L;

	public SuspendMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
