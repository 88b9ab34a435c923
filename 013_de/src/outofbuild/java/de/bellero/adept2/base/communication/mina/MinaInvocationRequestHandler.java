/*
 * Answers one invocation request to every session waiting on its invocation ID. A reply or
 * exception removes the waiting list from the shared requests map under the map's lock and writes
 * one message to each session, tagged with that session's own request ID. A run that ends without
 * either still removes the entry.
 */
package de.bellero.adept2.base.communication.mina;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

public class MinaInvocationRequestHandler extends MinaRequestHandler<InvocationMessage, InvocationReplyMessage>
{

	/**
	 * Keyed by invocation ID; each pair holds a waiting session and the request ID that session
	 * used. Replies lock on this map.
	 */
	protected final Map<Pair<String, Long>, Collection<Pair<IoSession, Long>>> requests;

	/**
	 * Set once a reply or exception has taken the map entry, so the cleanup in run skips a second
	 * removal.
	 */
	protected boolean requestHandled;

	public MinaInvocationRequestHandler(String csInst, long id, InvocationMessage request, IoSession session,
			Map<Pair<String, Long>, Collection<Pair<IoSession, Long>>> requests,
			CommunicationStack<InvocationMessage, InvocationReplyMessage> communicationStack,
			LogService logService)
	{
		super(csInst, id, request, session, communicationStack, logService);

		this.requests = requests;
		this.requestHandled = false;
	}

	@Override
	public void run()
	{
		try
		{
			super.run();
		}
		finally
		{
			if (!requestHandled)
			{
				requests.remove(request.getInvocationId());
			}
		}
	}

	@Override
	protected void replyMessage(InvocationReplyMessage message)
	{
		synchronized (requests)
		{
			Collection<Pair<IoSession, Long>> replies = requests.remove(request.getInvocationId());
			requestHandled = true;

			// answer every session waiting for this invocation
			for (Pair<IoSession, Long> pair : replies)
			{
				// Type 2 is the type that messageSent logs as a response message.
				MinaMessage<InvocationReplyMessage> mm = new MinaMessage<>((byte) 2, pair.getSecond(), message);
				AbstractMinaServer.writeMessage(mm, pair.getFirst());
			}
		}
	}

	@Override
	protected void replyException(Exception e)
	{
		synchronized (requests)
		{
			Collection<Pair<IoSession, Long>> replies = requests.remove(request.getInvocationId());
			requestHandled = true;

			for (Pair<IoSession, Long> pair : replies)
			{
				MinaMessage<InvocationReplyMessage> mm = new MinaMessage<>(pair.getSecond(), e);
				AbstractMinaServer.writeMessage(mm, pair.getFirst());
			}
		}
	}
}
