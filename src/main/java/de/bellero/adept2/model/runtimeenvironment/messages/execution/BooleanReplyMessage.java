/*
 * Base for yes/no requests: fixes the reply type to Boolean and forwards message ID, session ID
 * and senderWaits unchanged to ReplyMessage.
 */
package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * An execution message the execution session answers with true (done) or false (refused).
 */
public abstract class BooleanReplyMessage extends ReplyMessage<Boolean>
{
	private static final long serialVersionUID = 1L;

	protected BooleanReplyMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
