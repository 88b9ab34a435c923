package de.bellero.adept2.base.communication;

import de.bellero.adept2.model.communication.CommunicationStackException;

import java.net.URI;

/**
 * A layer of the communication between stub and skeleton. It processes an input for a remote
 * object and returns the output.
 *
 * @param <I> the input type
 * @param <O> the output type
 */
public interface CommunicationStack<I, O>
{
	/**
	 * @param remoteIdentifier the URI of the remote object
	 * @param input the input to process
	 * @return the output
	 * @throws CommunicationStackException if the input cannot be processed
	 */
	public O process(URI remoteIdentifier, I input) throws CommunicationStackException;

	/**
	 * Shuts this layer down.
	 */
	public void shutdown();
}
