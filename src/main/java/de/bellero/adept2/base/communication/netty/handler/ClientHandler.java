/*
 * Client-side handler that completes pending requests: response messages (type 2 for data, type 3
 * for an exception) are matched by message ID to a NettyResponseHandler taken from the shared
 * CurrentHandlers, which is then given the result or the throwable. When the channel closes or
 * unregisters and no shutdown is under way, every handler still pending on that channel fails with
 * a CommunicationStackException through notifyChannelClosed. Any other message type, a null
 * message or a non-NettyMessage makes channelRead log and throw. An exception in the pipeline is
 * logged with a random correlation ID, and the channel is then closed.
 */
package de.bellero.adept2.base.communication.netty.handler;

import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.AbstractNettyPeer;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.base.communication.netty.common.NettyResponseHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class ClientHandler extends AbstractHandler {

    /**
     * Used only to make the correlation IDs that tie the exceptionCaught log entry to the log
     * lines written by closeChannel.
     */
    private final Random rand = new Random();

    /**
     * Pending response handlers, indexed by request ID and by channel; this class removes them
     * when a response arrives or the channel closes.
     */
    protected final CurrentHandlers<InvocationReplyMessage> handlers;

    /**
     * Shared flag; while it is true, a closing channel counts as an intended shutdown and no
     * pending handler is failed here.
     */
    protected final AtomicBoolean shutdown;

    public ClientHandler(String instanceName, long timeout, CurrentHandlers<InvocationReplyMessage> handlers, AtomicBoolean shutdown, LogService logService) {
        super(logService, instanceName, timeout);
        this.handlers = handlers;
        this.shutdown = shutdown;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        if (message instanceof NettyMessage) {
            switch (((NettyMessage<?>) message).getType()) {
                // response data and exceptional response
                case 2:
                case 3:
                    // The waiting requester is completed before the message is passed on to the
                    // superclass's channelRead.
                    this.notifyHandler((NettyMessage<InvocationReplyMessage>) message, ctx.channel());
                    super.channelRead(ctx, message);
                    break;
                default:
                    String msg = "The '%s' received a message with an unexpected type (%s).";
                    msg = String.format(msg, this.instanceName, ((NettyMessage<?>) message).getType());
                    this.logger.warning(msg);
                    // In Netty, an exception thrown from channelRead is delivered to this
                    // handler's exceptionCaught, which closes the channel.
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
        // Pending handlers are failed only outside a shutdown; during a shutdown the channel only
        // goes on to the superclass.
        if (!this.shutdown.get()) {
            if (this.logger.isLoggable(Level.INFO)) {
                String msg = "The channel (%s) has been unexpectedly closed in '%s'! Notifying all handlers.";
                msg = String.format(msg, channel, this.instanceName);
                this.logger.info(msg);
            }
            // Removes every handler registered for this channel and sets a
            // CommunicationStackException on each one; it logs at WARNING if any were pending,
            // else at INFO. Because close does the same, whichever of the two runs second finds
            // the channel's set already empty and only logs at INFO.
            this.handlers.notifyChannelClosed(channel, this.instanceName, this.logger);
        }
        super.channelUnregistered(ctx);
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        Channel channel = ctx.channel();
        if (!this.shutdown.get()) {
            // Pending handlers are failed as soon as the close is requested, not only when the
            // channel unregisters.
            this.handlers.notifyChannelClosed(channel, this.instanceName, this.logger);
        } else if (this.logger.isLoggable(Level.INFO)) {
            String msg = "The channel '%s' has been closed by '%s' when shutting down!";
            this.logger.info(String.format(msg, channel, this.instanceName));
        }
        super.close(ctx, promise);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Channel channel = ctx.channel();

        // Correlation ID; a value such as 42 appears both in this SEVERE entry and in the messages
        // that closeChannel logs.
        long id = this.rand.nextLong();
        String msg = "'%s' caught an exception for channel '%s'.  Closing the channel. ID for related log  messages: %d.";
        msg = String.format(msg, this.instanceName, channel, id);
        this.logger.log(Level.SEVERE, msg, cause);
        // The configured timeout, the ID and the message are passed on, so closeChannel's own log
        // lines can be matched to this entry.
        AbstractNettyPeer.closeChannel(channel, this.timeout, id, msg, this.logger);

        super.exceptionCaught(ctx, cause);
    }

    /**
     * Takes the handler out of the container with the three-argument removeHandler and notify
     * false, which leaves the thread marker and the awaitActiveHandlers waiters untouched, then
     * completes it with setResult for type 2 or setThrowable for type 3.
     */
    protected void notifyHandler(NettyMessage<InvocationReplyMessage> message, Channel channel) {
        // Filled only when FINEST is loggable, so the text is formatted only when it will be
        // written.
        String msg = "";
        long id = message.getID();
        NettyResponseHandler<InvocationReplyMessage> handler = this.handlers.removeHandler(channel, id);
        // Null means no handler is registered under this ID, for example because
        // notifyChannelClosed already removed it; the response is then dropped with an INFO
        // message.
        if (handler == null) {
            if (this.logger.isLoggable(Level.INFO)) {
                msg = "The response handler for request '%s' is missing in '%s'! Timeout reached?";
                msg = String.format(msg, id, this.instanceName);
                this.logger.info(msg);
            }
        } else {
            if (message.getType() == 2) {
                if (this.logger.isLoggable(Level.FINEST)) {
                    msg = "The '%s' received a response message with ID '%s'. Notifying handler.";
                    msg = String.format(msg, this.instanceName, id);
                }
                handler.setResult(message.getMessage());
            } else if (message.getType() == 3) {
                if (this.logger.isLoggable(Level.FINEST)) {
                    msg = "The '%s' received an exceptional response message with ID '%s'. Notifying handler.";
                    msg = String.format(msg, this.instanceName, id);
                }
                handler.setThrowable(message.getException());
            } else if (this.logger.isLoggable(Level.FINEST)) {
                msg = "The '%s' received a response message with ID '%s' of unknown type %d. Not notifying handler.";
                msg = String.format(msg, this.instanceName, id, message.getType());
            }
            if (this.logger.isLoggable(Level.FINEST)) {
                this.logger.finest(msg);
            }
        }
    }

}
