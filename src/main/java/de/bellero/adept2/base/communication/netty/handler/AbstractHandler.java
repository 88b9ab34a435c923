/*
 * Shared base for peer handlers: a logger, the peer's name for log messages, and a timeout.
 */
package de.bellero.adept2.base.communication.netty.handler;

import de.bellero.adept2.base.service.LogService;

import io.netty.channel.ChannelDuplexHandler;

import java.util.logging.Logger;

/**
 * Base of the handlers that process the messages of a Netty peer.
 */
public abstract class AbstractHandler extends ChannelDuplexHandler {

    protected final Logger logger;

    /**
     * Name of the peer instance, used in log messages.
     */
    protected final String instanceName;

    /**
     * Timeout in milliseconds, e.g. for closing channels.
     */
    protected final long timeout;

    protected AbstractHandler(LogService logService, String instanceName, long timeout) {
        // getClass() gives the concrete subclass, so each handler logs under its own class.
        this.logger = logService.getClassSpecificJulLogger(this.getClass());
        this.instanceName = instanceName;
        this.timeout = timeout;
    }
}
