package de.bellero.adept2.base.communication.invocation;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Stack;

/**
 * An invocation message that accomodates a callback strategy for responses
 * 
 */
public class CallbackInvocationMessage extends InvocationMessage
{

	/** Used for de/serialization */
	private static final long	serialVersionUID	= 985521283427928473L;
	/** Callback label */
	private URI					callbackURI;

	/**
	 * Constructor.
	 * 
	 * @param messageID
	 *            the identifier of this message
	 * @param remoteObjectIdentifier
	 *            the identifier of the remote object
	 * @param methodStack
	 *            the method that should be invoked
	 * @param parameters
	 *            the parameters of the method
	 * @param callbackURI
	 *            callback strategy
	 * @param version
	 *            the version passed on to the invocation message
	 */
	public CallbackInvocationMessage(long messageID, URI remoteObjectIdentifier, Stack<Method> methodStack,
			Object[] parameters, URI callbackURI, String version)
	{
		// All invocation data, including the version, is handled by the superclass; this class
		// only adds the callback URI.
		super(messageID, remoteObjectIdentifier, methodStack, parameters, version);
		// The callback URI is stored as passed without a null check, so getCallbackURI() may
		// return null.
		this.callbackURI = callbackURI;
	}

	/**
	 * @return The callback label of this invocation message
	 */
	public URI getCallbackURI()
	{
		return callbackURI;
	}
}
