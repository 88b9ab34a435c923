/*
 * Base class for the innermost layer of a communication stack. Calls to process go to
 * processInputAndReturn until shutdown has run once; after that every input is refused. Shutdown
 * runs shutdownStackLayer only on the first call, so subclasses release their resources once.
 */
package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The last layer of a communication stack. It does the actual processing and rejects inputs once
 * it has been shut down.
 *
 * @param <I> the input type
 * @param <O> the output type
 */
public abstract class CommunicationStackTerminator<I, O> implements CommunicationStack<I, O>
{
	protected final Logger logger;

	/**
	 * Volatile so that a shutdown on one thread is seen by threads in process. An input that
	 * passed the check before the flag was set still runs to the end.
	 */
	private volatile boolean shutdown;

	/**
	 * @param logService the log service to get the logger from
	 */
	public CommunicationStackTerminator(LogService logService)
	{
		// getClass() returns the concrete subclass, so each terminator logs under its own class.
		this.logger = logService.getClassSpecificJulLogger(getClass());
	}

	@Override
	public O process(URI remoteIdentifier, I input) throws CommunicationStackException
	{
		// Example: after shutdown, a call for 'x' fails with "The communication stack
		// 'ActualInvocation' has been shut down. Cannot process the input for 'x'."
		if (shutdown)
		{
			String msg = String.format("The communication stack '%s' has been shut down. Cannot process the input for '%s'.",
				getClass().getSimpleName(), remoteIdentifier);
			throw new CommunicationStackException(msg);
		}
		return processInputAndReturn(remoteIdentifier, input);
	}

	@Override
	public void shutdown()
	{
		if (!shutdown)
		{
			shutdown = true;
			if (logger.isLoggable(Level.FINE))
			{
				logger.fine(String.format("Shutting down communication stack '%s'.", getClass().getSimpleName()));
			}
			shutdownStackLayer();
		}
	}

	/**
	 * Processes the input.
	 */
	protected abstract O processInputAndReturn(URI remoteIdentifier, I input) throws CommunicationStackException;

	/**
	 * Releases the resources of this layer.
	 */
	protected abstract void shutdownStackLayer();
}
