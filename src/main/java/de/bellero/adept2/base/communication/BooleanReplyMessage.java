/*
 * A reply that carries one boolean result together with its own id and the id of the request it
 * answers.
 */
package de.bellero.adept2.base.communication;

/**
 * A BooleanReplyMessage contains a boolean answer to a request.
 * 
 */
public class BooleanReplyMessage extends ReplyMessage
{
	private static final long	serialVersionUID	= -6780241338712498563L;
	
	/**
	 * The initial false is always overwritten by the constructor argument.
	 */
	private boolean						returnValue			= false;
	
	public BooleanReplyMessage(long id, long requestID, boolean returnValue)
	{
		super(id, requestID);
		this.returnValue = returnValue;
	}	
	
	public boolean getReturnValue()
	{
	  return returnValue;
	}
}
