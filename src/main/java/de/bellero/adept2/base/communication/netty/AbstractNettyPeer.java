/*
 * Base for Netty peers that builds each channel's pipeline in a fixed order: optional SSL, object
 * serialiser, deserialiser, logging, and a peer-specific handler. init must run before channels
 * are set up, because it decides which default handlers can be shared by probing their Sharable
 * annotation and keeping one instance for reuse. Handlers that cannot be shared are built again
 * for every channel. Subclasses supply the SSL context and the peer handler, and can reuse a
 * single peer handler by assigning peerHandler. Static helpers send a message and close a channel
 * with a bounded wait.
 */
package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.base.communication.netty.handler.LoggingHandler;
import de.bellero.adept2.base.communication.netty.serialisation.OosObjectDecoder;
import de.bellero.adept2.base.communication.netty.serialisation.OosObjectEncoder;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.ssl.SslContext;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractNettyPeer {

	protected final Logger logger;
	protected final LogService logService;

	protected final String name;
	protected final int timeout;
	protected final Triple<String, String, String> ssl;
	protected final int peerPoolSize;

	/**
	 * A null field means a new handler is created for every channel.
	 */
	private ChannelHandler serialiser, deserialiser, loggingHandler;
	/**
	 * init does not set this field; when it is left null, createPeerHandler is called once per
	 * channel.
	 */
	protected ChannelHandler peerHandler;

	public AbstractNettyPeer(String name, int timeout, Triple<String, String, String> ssl, int peerPoolSize,
	      LogService logService) {
		this.logger = logService.getClassSpecificJulLogger(this.getClass());
		this.logService = logService;
		this.name = name;
		this.timeout = timeout;
		this.ssl = ssl;
		this.peerPoolSize = peerPoolSize;
	}

	/**
	 * The fields are still null here, so each getter creates a new probe instance, and a probe
	 * that is Sharable becomes the shared instance. This implementation always returns -1.
	 */
	public int init() throws ConfigurationException {

		// (i) we determine whether our handler should be shared
		ChannelHandler current = getSerialiser().getSecond();
		// Netty rejects adding a non-Sharable handler instance to more than one pipeline, so such
		// handlers are dropped here and recreated per channel.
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
	 * A reused instance gets the name "Serialiser_shared" and a fresh one gets "Serialiser", and
	 * the other getters follow the same scheme.
	 */
	protected Pair<String, ChannelHandler> getSerialiser() {
		String handlerName = "Serialiser";
		ChannelHandler serialiser = this.serialiser;
		if (serialiser == null) {
			serialiser = new OosObjectEncoder();
		} else {
			handlerName += "_shared";
		}
		return new Pair<String, ChannelHandler>(handlerName, serialiser);
	}

	protected Pair<String, ChannelHandler> getDeserialiser() {
		String handlerName = "Deserialiser";
		ChannelHandler deserialiser = this.deserialiser;
		if (deserialiser == null) {
			deserialiser = new OosObjectDecoder(Integer.MAX_VALUE);
		} else {
			handlerName += "_shared";
		}
		return new Pair<String, ChannelHandler>(handlerName, deserialiser);
	}

	protected Pair<String, ChannelHandler> getLoggingHandler() {
		String handlerName = "Logger";
		ChannelHandler handler = this.loggingHandler;
		if (handler == null) {
			handler = new LoggingHandler(logService, this.name);
		} else {
			handlerName += "_shared";
		}
		return new Pair<String, ChannelHandler>(handlerName, handler);
	}

	protected Pair<String, ChannelHandler> getPeerHandler() throws CommunicationStackException {
		String handlerName = "InvocationHandler";
		ChannelHandler handler = this.peerHandler;
		if (handler == null) {
			handler = createPeerHandler();
		} else {
			handlerName += "_shared";
		}
		return new Pair<String, ChannelHandler>(handlerName, handler);
	}

	protected abstract SslContext createSslContext() throws ConfigurationException;

	protected abstract ChannelHandler createPeerHandler() throws CommunicationStackException;

	/**
	 * The initialiser runs once for each new channel, so every getter call below either creates
	 * new handlers or returns the shared ones.
	 */
	protected ChannelInitializer<Channel> createChannelInitialiser() {
		return new ChannelInitializer<Channel>() {

			@Override
			public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
				if (logger.isLoggable(Level.WARNING)) {
					String msg = "Caught exception '%s' when initialising channel for handler context '%s' in '%s'.";
					msg = String.format(msg, cause, ctx, name);
					logger.warning(msg);
				}
				// After the warning, the exception is passed to ChannelInitializer's default
				// handling.
				super.exceptionCaught(ctx, cause);
			}

			@Override
			protected void initChannel(Channel ch) throws Exception {

				String newHandlerName;
				String handlerName = null;
				ChannelPipeline pipeline = ch.pipeline();

				// (i) first thing to do is add the SslHandler if used
				SslContext sslContext = createSslContext();
				if (sslContext != null) {
					// Add SSL support at the first position in the pipeline
					handlerName = "SSL";
					pipeline.addFirst(handlerName, sslContext.newHandler(ch.alloc()));
				}

				// (ii) we add a marshaling handler function to marshal the message into byte array
				Pair<String, ChannelHandler> pair = getSerialiser();
				newHandlerName = pair.getFirst();
				// Without SSL the serialiser goes first, and every later handler is placed after
				// the previous one by name, giving the order SSL, serialiser, deserialiser,
				// logger, peer handler.
				if (handlerName == null) {
					pipeline.addFirst(newHandlerName, pair.getSecond());
				} else {
					pipeline.addAfter(handlerName, newHandlerName, pair.getSecond());
				}
				handlerName = newHandlerName;

				// (iii) we add a unmarshaling handler function to unmarshal byte buf into message
				pair = getDeserialiser();
				newHandlerName = pair.getFirst();
				pipeline.addAfter(handlerName, newHandlerName, pair.getSecond());
				handlerName = newHandlerName;

				// (iv) adds logging to the channel
				pair = getLoggingHandler();
				newHandlerName = pair.getFirst();
				pipeline.addAfter(handlerName, newHandlerName, pair.getSecond());
				handlerName = newHandlerName;

				// (v) last thing is to add the handler that is responsible to process the messages
				pair = getPeerHandler();
				newHandlerName = pair.getFirst();
				pipeline.addAfter(handlerName, newHandlerName, pair.getSecond());
			}
		};
	}

	/**
	 * Returns at once with Netty's future, so callers must check that future to see whether the
	 * write succeeded.
	 */
	public static <T> ChannelFuture writeMessage(NettyMessage<T> nm, Channel channel) {
		return channel.writeAndFlush(nm);
	}

	public static void closeChannel(Channel channel, long timeout, long id, String name, Logger logger) {
		try {
			// Pending writes are flushed before closing, and the wait for the close lasts at most
			// timeout milliseconds. Failures are only logged, never thrown.
			channel.flush().close().get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ie) {
			String msg = "Interrupted while waiting to close channel '%s' of '%s' due to another "
			      + "exception. Channel might not be closed. ID for related log messages: %d.";
			msg = String.format(msg, channel, name, id);
			logger.log(Level.WARNING, msg, ie);
		} catch (ExecutionException ee) {
			String msg = "An exception occurred while closing the channel '%s' of '%s' due to "
			      + "another exception. Channel might not be closed. ID for related log messages: %d.";
			msg = String.format(msg, channel, name, id);
			// The cause inside the ExecutionException is logged rather than the wrapper itself.
			logger.log(Level.WARNING, msg, ee.getCause());
		} catch (TimeoutException te) {
			String msg = "An timeout occurred while closing the channel '%s' of '%s' due to "
			      + "another exception. Channel might not be closed. ID for related log messages: %d.";
			msg = String.format(msg, channel, name, id);
			logger.log(Level.WARNING, msg, te);
		}
	}
}
