/*
 * Runs a server over Netty's in-memory local transport: the constructor turns host and port into a
 * single LocalAddress name through the supplied creator and hands it, with the LocalServerChannel
 * class, to the shared Netty server base. That base then calls back into this class for its event
 * loop group and for the port to report. No socket is opened, so the port only forms part of the
 * address name and is echoed back unchanged.
 */
package de.bellero.adept2.base.communication.netty.local;

import de.bellero.adept2.base.communication.netty.AbstractNettyServer;
import de.bellero.adept2.base.service.LogService;

import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalServerChannel;

import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;

/**
 * Server using the in-memory transport of Netty (local channels) instead of sockets. It is bound to
 * the local address built from host and port by the address creator; {@link LocalClient} builds
 * the same address to connect.
 */
public class LocalServer extends AbstractNettyServer<LocalAddress> {

    /**
     * The configured port, reported as the listening port since local addresses have none.
     */
    private final int port;

    /**
     * @param name name of the server (threads, logging)
     * @param timeout timeout in milliseconds
     * @param protocolName human-readable name of the protocol
     * @param host host part of the local address
     * @param port port part of the local address
     * @param addressCreator creates the name of the local address from host and port
     * @param acceptorPoolSize size of the acceptor thread pool
     * @param logService log service to use
     */
    public LocalServer(String name, int timeout, String protocolName, String host, int port, BiFunction<String, Integer, String> addressCreator,
            int acceptorPoolSize, LogService logService) {
        // The creator is applied once, here; a client must apply the same function to the same
        // host and port, or the names differ and it finds no server.
        super(name, timeout, protocolName, new LocalAddress(addressCreator.apply(host, port)), null, acceptorPoolSize, "ServerLocal",
                LocalServerChannel.class, logService);
        this.port = port;
    }

    /**
     * Local channels need no selector, so a DefaultEventLoopGroup running its loops on the given
     * executor is enough.
     */
    @Override
    protected EventLoopGroup createEventLoopGroup(int poolSize, ExecutorService executor) {
        return new DefaultEventLoopGroup(poolSize, executor);
    }

    /**
     * Ignores the channel and always returns the constructor's port.
     */
    @Override
    protected int getPort(io.netty.channel.Channel channel) {
        return this.port;
    }
}
