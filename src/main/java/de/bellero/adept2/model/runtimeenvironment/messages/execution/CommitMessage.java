/*
 * Commit request with no reply slot and no senderWaits flag, unlike the Boolean-reply requests
 * beside it.
 */
package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Asks the execution session to commit the work of its activity.
 */
public class CommitMessage extends ExecutionMessage
{
	private static final long serialVersionUID = 1L;

	public CommitMessage(long messageID, String sessionID)
	{
		super(messageID, sessionID);
	}
}
