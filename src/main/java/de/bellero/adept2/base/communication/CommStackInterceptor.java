package de.bellero.adept2.base.communication;

import de.bellero.adept2.model.communication.CommunicationStackException;

import java.net.URI;

/**
 * Intercepts the communication of a communication stack. It receives the stack to call and decides
 * itself whether and how to call it.
 *
 * @param <I> the input type of the interceptor
 * @param <J> the input type of the intercepted stack
 * @param <P> the output type of the intercepted stack
 * @param <O> the output type of the interceptor
 */
public interface CommStackInterceptor<I, J, P, O>
{
	/**
	 * @param remoteIdentifier the URI of the remote object
	 * @param input the input to process
	 * @param commStack the intercepted stack
	 * @return the output
	 * @throws CommunicationStackException if the input cannot be processed
	 */
	public O process(URI remoteIdentifier, I input, CommunicationStack<J, P> commStack) throws CommunicationStackException;

	/**
	 * Shuts the interceptor down.
	 */
	public void shutdown();
}
