package de.bellero.adept2.base.communication.netty.local;

import de.bellero.adept2.base.communication.netty.NettyClient;
import de.bellero.adept2.base.service.LogService;

import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;

import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;

/**
 * Client using the in-memory transport of Netty (local channels) to reach a {@link LocalServer} in
 * the same JVM.
 */
public class LocalClient extends NettyClient {

    private final BiFunction<String, Integer, String> addressCreator;

    /**
     * @param name name of the client (threads, logging)
     * @param timeout timeout in milliseconds
     * @param addressCreator creates the name of the local address from host and port, as the server does
     * @param clientPoolSize size of the client thread pool
     * @param logService log service to use
     */
    public LocalClient(String name, int timeout, BiFunction<String, Integer, String> addressCreator, int clientPoolSize, LogService logService) {
        super(name, null, timeout, null, null, clientPoolSize, "ClientLocal", LocalChannel.class, logService);
        this.addressCreator = addressCreator;
    }

    @Override
    protected EventLoopGroup createEventLoopGroup(int clientPoolSize, ExecutorService execService) {
        return new DefaultEventLoopGroup(clientPoolSize, execService);
    }

    @Override
    protected SocketAddress createAddress(String host, int port) {
        return new LocalAddress(this.addressCreator.apply(host, port));
    }
}
