/*
 * Base class for messages that answer a request; requestID pairs a reply with the request it
 * answers.
 */
package de.bellero.adept2.base.communication;

/**
 * A message that replies to a request message.
 */
public abstract class ReplyMessage extends Message
{
	private static final long serialVersionUID = 1L;

	/** The ID of the request message this message replies to. */
	protected final long requestID;

	/**
	 * @param messageID the ID of this message
	 * @param requestID the ID of the request message
	 */
	public ReplyMessage(long messageID, long requestID)
	{
		// The reply has its own message ID; requestID stays separate from it.
		super(messageID);
		this.requestID = requestID;
	}

	/**
	 * @return the ID of the request message this message replies to
	 */
	public long getRequestID()
	{
		return requestID;
	}

	@Override
	public boolean isReplyMessage()
	{
		return true;
	}

	@Override
	public boolean process()
	{
		// a reply is consumed by the requesting side, there is nothing to process
		return false;
	}
}
