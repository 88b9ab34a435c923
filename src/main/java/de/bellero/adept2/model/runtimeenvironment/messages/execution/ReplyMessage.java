/*
 * Gives a request a reply slot: the session fills it through setReply and the sender reads it
 * through getReply, while senderWaits tells the session whether the sender waits.
 */
package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * An execution message the execution session replies to; the reply is set in the message.
 *
 * @param <T> the type of the reply
 */
public abstract class ReplyMessage<T> extends ExecutionMessage
{
	private static final long serialVersionUID = 1L;

	/** Whether the sender waits for the reply. */
	private final boolean senderWaits;

	/** The reply, <code>null</code> while not replied. */
	private volatile T reply;

	protected ReplyMessage(long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID);
		this.senderWaits = senderWaits;
	}

	/** @return whether the sender waits for the reply */
	public boolean senderWaits()
	{
		return senderWaits;
	}

	/** @return the reply, <code>null</code> while not replied */
	public T getReply()
	{
		return reply;
	}

	public void setReply(T reply)
	{
		// The field is volatile, so a reply set here by one thread is visible to another thread
		// calling getReply.
		this.reply = reply;
	}
}
