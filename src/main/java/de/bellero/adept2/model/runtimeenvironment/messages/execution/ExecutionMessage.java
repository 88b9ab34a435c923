/*
 * Root of all requests to an execution session: holds the message ID and target session ID, both
 * fixed at construction, and is Serializable. Subclasses add a reply slot (ReplyMessage) or extra
 * payload such as a signal number.
 */
package de.bellero.adept2.model.runtimeenvironment.messages.execution;

import java.io.Serializable;

/**
 * A message to an execution session (an executing activity), e.g. to suspend, close or signal it.
 */
public abstract class ExecutionMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The ID of the message, unique per sender. */
	private final long messageID;

	/** The ID of the execution session. */
	private final String sessionID;

	protected ExecutionMessage(long messageID, String sessionID)
	{
		this.messageID = messageID;
		this.sessionID = sessionID;
	}

	public long getMessageID()
	{
		return messageID;
	}

	public String getSessionID()
	{
		return sessionID;
	}

	@Override
	public String toString()
	{
		// A CloseMessage to session s1 with ID 7 prints as CloseMessage[s1, 7].
		return getClass().getSimpleName() + "[" + sessionID + ", " + messageID + "]";
	}
}
