/*
 * Server handler for connections that only receive requests: each NettyMessage of type 1 goes to
 * ServerLogic in the "server" role and then on to the superclass. Any other type, a null message
 * or a non-NettyMessage is logged as SEVERE and rejected with a CommunicationStackException. An
 * exception in the pipeline is logged with a random correlation ID and closes the channel, since
 * no request ID is known that could be answered.
 */
package de.bellero.adept2.base.communication.netty.handler;

import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.netty.AbstractNettyPeer;
import de.bellero.adept2.base.communication.netty.ServerLogic;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.logging.Level;

@SuppressWarnings("rawtypes")
public class ServerHandler extends AbstractHandler {

    protected final ServerLogic serverLogic;

    public ServerHandler(String instanceName, long timeout, ServerLogic serverLogic, LogService logService) {
        super(logService, instanceName, timeout);
        this.serverLogic = serverLogic;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        if (message instanceof NettyMessage) {
            // A raw cast: the payload is handled as an InvocationMessage without being checked
            // here.
            NettyMessage<InvocationMessage> nm = (NettyMessage) message;
            if (this.logger.isLoggable(Level.FINEST)) {
                String msg = "The '%s' received a message with the ID '%s'.";
                this.logger.finest(String.format(msg, this.instanceName, nm.getID()));
            }

            // type 1: request
            if (1 == nm.getType()) {
                this.serverLogic.handleNettyMessageRequest(ctx, nm, this.instanceName, "server", this.logger);
                super.channelRead(ctx, message);
                return;
            }

            String msg = "The Netty message has type %d. This handler of '%s' can only handle request messages (type %d).";
            // The cast lets the expected type be formatted by %d as 1.
            msg = String.format(msg, nm.getType(), this.instanceName, (byte) 1);
            this.logger.severe(msg);
            throw new CommunicationStackException(msg);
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
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Channel channel = ctx.channel();
        // The correlation ID comes from ServerLogic and ties this warning to the log lines that
        // closeChannel writes.
        long id = this.serverLogic.getRandomLong();
        // The warning is skipped when WARNING is disabled, but the channel is closed either way.
        if (this.logger.isLoggable(Level.WARNING)) {
            String msg = "The '%s' (role %s) caught an exception for channel '%s'. The ID of the corresponding request is unavailable. Closing the channel to inform the remote peer somehow. ID for related log messages: %d.";
            msg = String.format(msg, this.instanceName, "server", channel, id);
            this.logger.log(Level.WARNING, msg, cause);
        }
        // Closing is the only signal the remote peer gets, because no request ID is available to
        // send an exceptional response.
        AbstractNettyPeer.closeChannel(channel, this.timeout, id, this.instanceName, this.logger);

        super.exceptionCaught(ctx, cause);
    }

}
