/*
 * Kill request; the session writes true or false into the inherited reply slot.
 */
package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Asks the execution session to kill (terminate) its activity; the reply tells whether it did.
 */
public class KillMessage extends BooleanReplyMessage
{
	private static final long serialVersionUID = 1L;

	public KillMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
