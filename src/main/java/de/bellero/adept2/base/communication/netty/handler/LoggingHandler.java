/*
 * A pass-through handler that logs channel events in both directions. Lifecycle events are logged
 * at FINE and each message at FINEST. Every override calls super afterwards, so the event carries
 * on down the pipeline. Without that call, events would stop at this handler.
 */
package de.bellero.adept2.base.communication.netty.handler;

import de.bellero.adept2.base.service.LogService;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.net.SocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the events of a channel (connect, read, write, close, exceptions) and passes them on.
 */
@Sharable
public class LoggingHandler extends ChannelDuplexHandler {

    protected final Logger logger;

    protected final String instanceName;

    public LoggingHandler(LogService logService, String instanceName) {
        this.logger = logService.getClassSpecificJulLogger(this.getClass());
        this.instanceName = instanceName;
    }

    /**
     * The isLoggable check skips String.format when the level is off. Example: event "READ" with a
     * message gives "'srv': <channel> READ: <msg>."; with a null arg the last part is dropped.
     */
    protected void log(Level level, ChannelHandlerContext ctx, String event, Object arg) {
        if (this.logger.isLoggable(level)) {
            String msg = (arg == null) ? "'%s': %s %s." : "'%s': %s %s: %s.";
            this.logger.log(level, String.format(msg, this.instanceName, ctx.channel(), event, arg));
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        this.log(Level.FINE, ctx, "ACTIVE", null);
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        this.log(Level.FINE, ctx, "INACTIVE", null);
        super.channelInactive(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // FINEST because this fires for every message read, not once per channel.
        this.log(Level.FINEST, ctx, "READ", msg);
        super.channelRead(ctx, msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (this.logger.isLoggable(Level.FINE)) {
            // The throwable is passed to the logger, so the stack trace is logged, not just the
            // message.
            this.logger.log(Level.FINE, String.format("'%s': %s EXCEPTION.", this.instanceName, ctx.channel()), cause);
        }
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress, ChannelPromise promise) throws Exception {
        this.log(Level.FINE, ctx, "CONNECT", remoteAddress);
        // The promise goes on unchanged, so the connect result still reaches its caller.
        super.connect(ctx, remoteAddress, localAddress, promise);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Logged before the write goes on, so the entry appears even if the write later fails.
        this.log(Level.FINEST, ctx, "WRITE", msg);
        super.write(ctx, msg, promise);
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        this.log(Level.FINE, ctx, "CLOSE", null);
        super.close(ctx, promise);
    }
}
