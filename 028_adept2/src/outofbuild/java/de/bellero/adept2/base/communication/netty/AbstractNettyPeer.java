/*
 * Builds the Netty channel pipeline used by a peer: an optional SSL handler, then a serialiser and
 * deserialiser (Java object streams, or XStream when enabled in the constructor), a logging
 * handler and, always last, a peer handler supplied by the subclass. init() asks each getter for a
 * handler once and keeps it only if its class is annotated @Sharable, so every later pipeline
 * reuses that one instance; otherwise each channel gets fresh instances. Reused handlers are named
 * with a "_shared" suffix. Static helpers send a message or close a channel, waiting until the
 * close has finished.
 */
package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.base.communication.netty.handler.LoggingHandler;
import de.bellero.adept2.base.communication.netty.serialisation.OosObjectDecoder;
import de.bellero.adept2.base.communication.netty.serialisation.OosObjectEncoder;
import de.bellero.adept2.base.communication.netty.xs.XStreamDecoder;
import de.bellero.adept2.base.communication.netty.xs.XStreamEncoder;
import de.bellero.adept2.base.communication.serialisation.XStreamTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractNettyPeer {

	protected final Logger logger;

	protected final LogService logService;

	protected final String name;

	protected final Triple<String, String, String> ssl;

	protected final XStreamTools<Serializable, Serializable> xStream;

	protected final int peerPoolSize;

	/**
	 * Null until init() runs, and stays null when the handler is not sharable; null makes the
	 * getter create a new instance for every channel.
	 */
	private ChannelHandler serialiser;

	private ChannelHandler deserialiser;

	private ChannelHandler loggingHandler;

	/**
	 * Never assigned here; while it is null, getPeerHandler() calls createPeerHandler() for every
	 * channel, and a subclass may set it to make all channels share one handler.
	 */
	protected ChannelHandler peerHandler;

	public AbstractNettyPeer(String name, Triple<String, String, String> ssl, boolean useXStream,
			Collection<String> xStreamWildCards, int peerPoolSize, LogService logService) {
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.logService = logService;
		this.name = name;
		this.ssl = ssl;
		// A null xStream makes the getters fall back to the Java object stream encoder and
		// decoder.
		if (useXStream) {
			this.xStream = new XStreamTools<>(logService, xStreamWildCards);
		} else {
			this.xStream = null;
		}
		this.peerPoolSize = peerPoolSize;
	}

	public int init() throws ConfigurationException {
		// Set up handlers: Keep only sharable instances.
		ChannelHandler current = getSerialiser().getSecond();
		if (!current.getClass().isAnnotationPresent(ChannelHandler.Sharable.class)) {
			current = null;
		}
		this.serialiser = current;
		current = getDeserialiser().getSecond();
		if (!current.getClass().isAnnotationPresent(ChannelHandler.Sharable.class)) {
			current = null;
		}
		this.deserialiser = current;
		current = getLoggingHandler().getSecond();
		if (!current.getClass().isAnnotationPresent(ChannelHandler.Sharable.class)) {
			current = null;
		}
		this.loggingHandler = current;
		return -1;
	}

	/**
	 * Serialiser and deserialiser need to be correctly paired!
	 */
	protected Pair<String, ChannelHandler> getSerialiser() {
		String handlerName = "Serialiser";
		// For example, after init() has kept a sharable encoder, this returns
		// ("Serialiser_shared", that encoder); without it, a new encoder is returned named
		// "Serialiser".
		Object serialiser = this.serialiser;
		if (null == serialiser) {
			if (null == this.xStream) {
				serialiser = new OosObjectEncoder();
			} else {
				serialiser = new XStreamEncoder(this.xStream);
			}
		} else {
			handlerName += "_shared";
		}
		return Pair.pair(handlerName, (ChannelHandler) serialiser);
	}

	/**
	 * Serialiser and deserialiser need to be correctly paired!
	 */
	protected Pair<String, ChannelHandler> getDeserialiser() {
		String handlerName = "Deserialiser";
		Object deserialiser = this.deserialiser;
		if (null == deserialiser) {
			if (null == this.xStream) {
				deserialiser = new OosObjectDecoder(Integer.MAX_VALUE);
			} else {
				deserialiser = new XStreamDecoder(Integer.MAX_VALUE, this.xStream);
			}
		} else {
			handlerName += "_shared";
		}
		return Pair.pair(handlerName, (ChannelHandler) deserialiser);
	}

	protected Pair<String, ChannelHandler> getLoggingHandler() {
		String handlerName = "Logger";
		ChannelHandler handler = this.loggingHandler;
		if (null == handler) {
			handler = new LoggingHandler(this.logService, name);
		} else {
			handlerName += "_shared";
		}
		return Pair.pair(handlerName, handler);
	}

	/**
	 * Unlike the other getters, this one can throw, because createPeerHandler() can fail for each
	 * channel.
	 */
	protected Pair<String, ChannelHandler> getPeerHandler() throws CommunicationStackException {
		String handlerName = "InvocationHandler";
		ChannelHandler handler = this.peerHandler;
		if (null == handler) {
			handler = createPeerHandler();
		} else {
			handlerName += "_shared";
		}
		return Pair.pair(handlerName, handler);
	}

	protected abstract SslContext createSslContext() throws ConfigurationException;

	protected abstract ChannelHandler createPeerHandler() throws CommunicationStackException;

	protected ChannelInitializer<SocketChannel> createChannelInitialiser() {
		return new ChannelInitializer<SocketChannel>() {

			// Runs once per new channel. handlerName always holds the name of the handler added
			// last, so that each addAfter places the next handler directly behind it, giving SSL,
			// Serialiser, Deserialiser, Logger, InvocationHandler.
			@Override
			protected void initChannel(SocketChannel ch) throws Exception {
				/*
				 * Invocation handler will always be the last component of chain.
				 */
				String handlerName;
				Pair<String, ChannelHandler> pair;
				String newHandlerName;
				ChannelPipeline pipeline = ch.pipeline();

				/*
				 * SSL is a special case (first element but with added handler
				 * name).
				 */
				SslContext sslContext = createSslContext();
				// createSslContext() is called again for every channel; when it returns null, no
				// SSL handler is added.
				if (null != sslContext) {
					handlerName = "SSL";
					pipeline.addFirst(handlerName, sslContext.newHandler(ch.alloc()));
				} else {
					handlerName = null;
				}

				// Serialiser (first element, unless SSL was added first).
				pair = getSerialiser();
				newHandlerName = pair.getFirst();
				// When no SSL handler was added, the serialiser becomes the head of the pipeline;
				// otherwise it goes right after "SSL".
				if (null == handlerName) {
					pipeline.addFirst(newHandlerName, pair.getSecond());
				} else {
					pipeline.addAfter(handlerName, newHandlerName, pair.getSecond());
				}
				handlerName = newHandlerName;

				// Deserialiser.
				pair = getDeserialiser();
				newHandlerName = pair.getFirst();
				pipeline.addAfter(handlerName, newHandlerName, pair.getSecond());
				handlerName = newHandlerName;

				// Logging.
				pair = getLoggingHandler();
				newHandlerName = pair.getFirst();
				pipeline.addAfter(handlerName, newHandlerName, pair.getSecond());
				handlerName = newHandlerName;

				// Invocation handler.
				pair = getPeerHandler();
				newHandlerName = pair.getFirst();
				// The peer handler is added last, so it sees messages only after SSL, decoding and
				// logging have processed them.
				pipeline.addAfter(handlerName, newHandlerName, pair.getSecond());
			}
		};
	}

	/**
	 * Returns at once; the caller must check the future to learn whether the write succeeded.
	 */
	public static <T> ChannelFuture writeMessage(final NettyMessage<T> nm, final Channel channel) {
		return channel.writeAndFlush(nm);
	}

	public static void closeChannel(final Channel channel, final long id, final String name,
			final Logger logger) {
		try {
			// Flushes pending writes, closes the channel and blocks on get() until the close has
			// finished. Failures are only logged, never rethrown, and id lets the warning be
			// matched with earlier log messages.
			channel.flush().close().get();
		} catch (final InterruptedException ie) {
			String msg = "Interrupted while waiting to close channel '%s' of '%s' due to another"
					+ " exception. Channel might not be closed."
					+ " ID for related log messages: %d.";
			msg = String.format(msg, channel, name, id);
			logger.log(Level.WARNING, msg, ie);
		} catch (final ExecutionException ee) {
			String msg = "An exception occurred while closing the channel '%s' of '%s' due to"
					+ " another exception. Channel might not be closed."
					+ " ID for related log messages: %d.";
			msg = String.format(msg, channel, name, id);
			// Logs the cause instead of the ExecutionException wrapper, so the log shows the
			// actual close failure.
			logger.log(Level.WARNING, msg, ee.getCause());
		}
	}
}
