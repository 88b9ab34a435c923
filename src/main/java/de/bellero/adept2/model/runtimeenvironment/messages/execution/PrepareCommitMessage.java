/*
 * Prepare-commit request whose reply slot holds a Vote instead of a Boolean, set by the session
 * and read by a waiting sender.
 */
package de.bellero.adept2.model.runtimeenvironment.messages.execution;

import de.bellero.adept2.model.execution.Vote;

/**
 * Asks the execution session to prepare the commit of its activity; the reply is the vote of the activity.
 */
public class PrepareCommitMessage extends ReplyMessage<Vote>
{
	private static final long serialVersionUID = 1L;

	public PrepareCommitMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
	}
}
