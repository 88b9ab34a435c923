/*
 * Client handler for a single connection that carries traffic both ways: the server may send
 * requests (type 1) to the client, and these run through ServerLogic in the "client" role, while
 * every other message goes to ClientHandler's response handling. Once the initial connect message
 * has been written, the services are re-exported over the new connection.
 */
package de.bellero.adept2.base.communication.netty.handler;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.communicationservices.AbstractNettyCommunicationService;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultOneConnServiceExport;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.ServerLogic;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class OneConnClientHandler extends ClientHandler {

    protected final ServerLogic serverLogic;

    /**
     * The same object that is passed to super as the LogService; it is kept here with this type so
     * its service export can be reached.
     */
    protected final CommunicationService<?, ?, ?, ?> commService;

    public OneConnClientHandler(String instanceName, long timeout, CurrentHandlers<InvocationReplyMessage> handlers,
            AtomicBoolean shutdown, ServerLogic serverLogic, AbstractNettyCommunicationService commService)
    {
        super(instanceName, timeout, handlers, shutdown, commService);
        this.serverLogic = serverLogic;
        this.commService = commService;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        if (message instanceof NettyMessage) {
            NettyMessage<?> nm = (NettyMessage<?>) message;
            if (this.logger.isLoggable(Level.FINEST)) {
                String msg = "The '%s' received a message with the ID '%s'.";
                this.logger.finest(String.format(msg, this.instanceName, nm.getID()));
            }
            switch (((NettyMessage<?>) message).getType()) {
                // request
                case 1:
                    // Requests from the server are answered on this side, and unlike responses
                    // they are not passed on to ClientHandler.
                    this.serverLogic.handleNettyMessageRequest(ctx, (NettyMessage) nm, this.instanceName, "client", this.logger);
                    break;
                default:
                    // all other types are handled by the client handler
                    super.channelRead(ctx, message);
                    break;
            }
        } else {
            // A null message or a non-NettyMessage is left to ClientHandler, which logs it and
            // throws.
            super.channelRead(ctx, message);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object message, ChannelPromise promise) throws Exception {
        // The write is passed on first, so the connect message enters the pipeline before any
        // re-export starts.
        super.write(ctx, message, promise);
        // after the initial connect message, re-export all services via the new connection
        if ((message instanceof NettyMessage) && (((NettyMessage<?>) message).getType() == 0)) {
            ADEPT2ServiceExport servExp = this.commService.getADEPT2ServiceExport();
            // Re-export applies only to the one-connection export implementation; any other export
            // is left as it is.
            if (servExp instanceof DefaultOneConnServiceExport) {
                ((DefaultOneConnServiceExport) servExp).reexportAll();
            }
        }
    }

}
