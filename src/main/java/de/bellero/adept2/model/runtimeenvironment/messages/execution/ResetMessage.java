/*
 * Reset request; the session reports the outcome as a Boolean stored through the inherited
 * setReply.
 */
package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Asks the execution session to reset its activity; the reply tells whether it did.
 */
public class ResetMessage extends BooleanReplyMessage
{
	private static final long serialVersionUID = 1L;

	public ResetMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
