/*
 * Server handler for single-connection mode, where one channel per client carries requests and
 * responses in both directions. A connect message (type 0) tags the channel with the client ID and
 * records it in the shared channel cache, closing any earlier channel of the same client. Requests
 * (type 1) go to ServerLogic in the "server" role, and responses (types 2 and 3) complete the
 * handler registered under the message ID in CurrentHandlers. On unregistration, the handlers
 * still pending on the channel are failed, and its cache entry is dropped if the entry still
 * points to this channel.
 */
package de.bellero.adept2.base.communication.netty.handler;

import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.AbstractNettyPeer;
import de.bellero.adept2.base.communication.netty.ServerLogic;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.base.communication.netty.common.NettyResponseHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

public class OneConnServerHandler extends ServerHandler {

    /**
     * Maps each client ID to that client's current channel; it is changed here only with put and a
     * conditional remove.
     */
    protected final ConcurrentMap<String, Channel> channelCache;

    /**
     * Pending handlers for requests this side sent to clients, indexed by request ID and by
     * channel.
     */
    protected final CurrentHandlers<InvocationReplyMessage> handlers;

    public OneConnServerHandler(String instanceName, long timeout, ServerLogic serverLogic, ConcurrentMap<String, Channel> channelCache,
            CurrentHandlers<InvocationReplyMessage> handlers, LogService logService)
    {
        super(instanceName, timeout, serverLogic, logService);
        this.channelCache = channelCache;
        this.handlers = handlers;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        if (message instanceof NettyMessage) {
            NettyMessage<?> nm = (NettyMessage<?>) message;
            if (this.logger.isLoggable(Level.FINEST)) {
                String msg = "The '%s' received a message with the ID '%s'.";
                this.logger.finest(String.format(msg, this.instanceName, nm.getID()));
            }
            Channel channel = ctx.channel();
            byte type = nm.getType();
            switch (type) {
                // initial connect: remember the channel of the client
                case 0:
                    String clientId = nm.getClientId();
                    // AttributeKey.valueOf returns the same key for the same name, so
                    // channelUnregistered reads back the ID that is set here.
                    AttributeKey<String> key = AttributeKey.valueOf("ClientId");
                    channel.attr(key).set(clientId);
                    // put returns the previous channel: if client X first connected on channel A
                    // and now connects on B, the cache maps X to B, and A is returned and closed
                    // below.
                    Channel oldChannel = this.channelCache.put(clientId, channel);
                    if (oldChannel != null) {
                        long id = this.serverLogic.getRandomLong();
                        if (this.logger.isLoggable(Level.WARNING)) {
                            String msg = "The channel for client with ID %1$s will be changed from '%2$s' to '%3$s'. Possibly the client is connecting again. Closing the old channel. ID for related log messages: %4$d.";
                            this.logger.warning(String.format(msg, clientId, oldChannel, channel, id));
                        }
                        // When A later unregisters, its own pending handlers are failed, and since
                        // X already maps to B, the cache entry stays as it is.
                        AbstractNettyPeer.closeChannel(oldChannel, this.timeout, id, this.instanceName, this.logger);
                    }
                    break;
                // request
                case 1:
                    this.serverLogic.handleNettyMessageRequest(ctx, (NettyMessage) nm, this.instanceName, "server", this.logger);
                    break;
                // response data and exceptional response
                case 2:
                case 3:
                    if (this.logger.isLoggable(Level.FINEST)) {
                        String msg = "The '%s' received a%s response message with the ID '%s'.";
                        if (2 == type) {
                            msg = String.format(msg, this.instanceName, "", nm.getID());
                        } else {
                            msg = String.format(msg, this.instanceName, "n exceptional ", nm.getID());
                        }
                        this.logger.finest(msg);
                    }
                    // Lookup is by ID across the whole container; the channel argument only trims
                    // this channel's ID set and drops the set once it is empty.
                    NettyResponseHandler<InvocationReplyMessage> handler = this.handlers.removeHandler(channel, nm.getID());
                    // Null means no handler is pending under that ID, for example because
                    // notifyChannelClosed already failed it; the response is dropped.
                    if (handler == null) {
                        if (this.logger.isLoggable(Level.INFO)) {
                            String msg = "The response handler for request '%s' is missing! Timeout reached?";
                            this.logger.info(String.format(msg, nm.getID()));
                        }
                    } else {
                        if (2 == type) {
                            handler.setResult((InvocationReplyMessage) nm.getMessage());
                        } else {
                            handler.setThrowable(nm.getException());
                        }
                    }
                    break;
                default:
                    String msg = "The '%s' received a message with an unexpected type (%s).";
                    msg = String.format(msg, this.instanceName, nm.getType());
                    this.logger.warning(msg);
                    // Throwing here sends the exception to the inherited exceptionCaught, which
                    // closes the channel.
                    throw new CommunicationStackException(msg);
            }
        } else {
            String msg;
            if (message == null) {
                msg = "The message is unexpectedly 'null' in '%s'!";
                msg = String.format(msg, this.instanceName);
            } else {
                msg = "Unexpected message type in '%s': '%s' (expected: NettyMessage).";
                msg = String.format(msg, this.instanceName, message.getClass());
            }
            this.logger.severe(msg);
            throw new CommunicationStackException(msg);
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        Channel channel = ctx.channel();
        AttributeKey<String> key = AttributeKey.valueOf("ClientId");
        // getAndSet(null) reads and clears the client ID in one step, so a repeated unregistration
        // sees null and touches no cache entry.
        String clientId = channel.attr(key).getAndSet(null);
        if (this.logger.isLoggable(Level.INFO)) {
            // Positional arguments let one template serve both cases: without a client ID, the two
            // middle parts are empty strings.
            String msg = "The channel (%1$s)%2$s%3$s has been unexpectedly closed in '%4$s'! Notifying waiting handlers.";
            if (clientId != null) {
                msg = String.format(msg, channel, " to client ", clientId, this.instanceName);
            } else {
                msg = String.format(msg, channel, "", "", this.instanceName);
            }
            this.logger.info(msg);
        }
        this.handlers.notifyChannelClosed(channel, this.instanceName, this.logger);
        // The two-argument remove deletes the entry only while X still maps to this channel; after
        // a reconnect to B, the unregistration of A returns false and B's entry survives.
        if ((clientId != null) && this.channelCache.remove(clientId, channel)) {
            if (this.logger.isLoggable(Level.INFO)) {
                String msg = "Removed the channel (%1$s) with clientId %2$s from the channel cache.";
                msg = String.format(msg, channel, clientId);
                this.logger.info(msg);
            }
        }
        super.channelUnregistered(ctx);
    }

}
