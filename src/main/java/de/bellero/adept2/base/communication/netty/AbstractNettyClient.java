/*
 * Base class for a Netty client that acts as a communication stack for invocation messages. The
 * constructor creates a shutdown flag, a concurrent channel cache keyed by string and a set of
 * current reply handlers, and passes these same objects, together with this client, to a
 * ClientCommStackTerminator. process() and shutdown() only delegate to that terminator. Subclasses
 * supply the creation of a channel to a host and port, and the client shutdown.
 */
package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import io.netty.channel.Channel;
import io.netty.util.concurrent.Future;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractNettyClient extends AbstractNettyPeer
		implements CommunicationStack<InvocationMessage, InvocationReplyMessage> {

	protected static final int SHORT_TIMEOUT = 10000;

	protected final AtomicBoolean shutdown;

	/**
	 * A ConcurrentHashMap, so several threads can read and add channels at once.
	 */
	protected final ConcurrentMap<String, Channel> channelCache;

	protected final CurrentHandlers<InvocationReplyMessage> handlers;

	private final CommunicationStack<InvocationMessage, InvocationReplyMessage> commStackTerminator;

	protected AbstractNettyClient(String name, String clientId, int timeout,
			Triple<String, String, String> ssl, Map<String, String> hostMapping, int clientPoolSize,
			LogService logService) {
		super(name, timeout, ssl, clientPoolSize, logService);
		this.shutdown = new AtomicBoolean();
		this.channelCache = new ConcurrentHashMap<>();
		this.handlers = new CurrentHandlers<>();
		// The terminator receives the same flag, cache and handler objects rather than copies, so
		// changes made through it are visible to this class and its subclasses.
		this.commStackTerminator = new ClientCommStackTerminator(this, name, clientId, timeout,
				this.shutdown, hostMapping, this.channelCache, this.handlers, logService);
	}

	protected abstract Channel createChannelTo(String pHost, int pPort)
			throws CommunicationStackException;

	protected abstract Pair<Future<?>, ExecutorService> shutdownClient();

	@Override
	public InvocationReplyMessage process(URI remoteIdentifier, InvocationMessage input)
			throws CommunicationStackException {
		// Delegates entirely; any CommunicationStackException from the terminator reaches the
		// caller unchanged.
		return this.commStackTerminator.process(remoteIdentifier, input);
	}

	@Override
	public void shutdown() {
		this.commStackTerminator.shutdown();
	}
}
