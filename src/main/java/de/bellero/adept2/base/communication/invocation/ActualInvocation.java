/*
 * Innermost layer of the skeleton stack. It has the invocation message run itself, then wraps the
 * outcome in a reply with a fresh ID. It holds no resources, so its shutdown only sets the flag in
 * the base class.
 */
package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.CommunicationStackTerminator;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;

import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Last layer of the skeleton stack: it invokes the method the message names on the server-side
 * object and replies with the result or the exception.
 */
public class ActualInvocation extends CommunicationStackTerminator<InvocationMessage, InvocationReplyMessage>
{
	/**
	 * IDs of the reply messages.
	 */
	private final AtomicLong nextReplyId = new AtomicLong();

	public ActualInvocation(LogService logService)
	{
		super(logService);
	}

	/**
	 * Each reply gets a new ID from one shared AtomicLong.
	 */
	@Override
	protected InvocationReplyMessage processInputAndReturn(URI remoteIdentifier, InvocationMessage input) throws CommunicationStackException
	{
		// a failure of the invoked method is kept in the message and replied
		input.process();
		// getAndIncrement starts at 0, so replies are numbered 0, 1, 2 and so on. Concurrent calls
		// never get the same ID.
		return input.generateReplyMessage(this.nextReplyId.getAndIncrement());
	}

	@Override
	protected void shutdownStackLayer()
	{
		// nothing to release
	}
}
