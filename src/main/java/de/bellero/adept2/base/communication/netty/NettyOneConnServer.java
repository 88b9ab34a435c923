/*
 * Runs a NIO server on which each client keeps one channel. The server also sends its own requests
 * back to clients over those channels. The nested OneConnServerClient cannot open a connection. It
 * holds a channel cache and a set of pending response handlers. The peer handler made for every
 * accepted channel gets that same cache and set, so channels and replies seen by the server reach
 * the client. Callers send requests to clients through getOneConnClient(). Shutdown stops that
 * client first, then the server.
 */
package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.communicationservices.AbstractNettyCommunicationService;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.communication.netty.handler.OneConnServerHandler;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.Future;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

/**
 * Server of the one-connection protocol: every client opens a single channel and announces its
 * client ID on it. Besides serving the client's requests, the server sends its own requests
 * (e.g. callbacks) to the client over that channel, using the client returned by
 * {@link #getOneConnClient()}.
 *
 * @see NettyOneConnClient
 */
public class NettyOneConnServer extends AbstractNettyServer<InetSocketAddress> {

    /**
     * Kept here as well as passed to the superclass, so the nested client can use the same
     * service.
     */
    protected final AbstractNettyCommunicationService commService;

    /**
     * Client that sends requests to the connected clients over the channels they opened.
     */
    protected final OneConnServerClient oneConnClient;

    /**
     * @param name name of the server (threads, logging)
     * @param timeout timeout in milliseconds
     * @param protocolName human-readable name of the protocol
     * @param host address to listen on
     * @param port port to listen on (0 for any free port)
     * @param ssl SSL configuration or null
     * @param acceptorPoolSize size of the acceptor thread pool
     * @param hostMapping host mapping for the URIs of the clients
     * @param clientTimeout the timeout in milliseconds for requests sent to the clients
     * @param commService the communication service owning this server
     */
    public NettyOneConnServer(String name, int timeout, String protocolName, InetAddress host, int port, Triple<String, String, String> ssl,
            int acceptorPoolSize, Map<String, String> hostMapping, int clientTimeout, AbstractNettyCommunicationService commService) {
        // The listening address comes from host and port; port 0 means any free port.
        super(name, timeout, protocolName, new InetSocketAddress(host, port), ssl, acceptorPoolSize, "ServerNio", NioServerSocketChannel.class,
                commService);
        this.commService = commService;
        // The client has its own timeout, clientTimeout, for requests to clients. It is separate
        // from the server's timeout.
        this.oneConnClient = new OneConnServerClient(name + "-Client", clientTimeout, hostMapping, commService);
    }

    /**
     * @return the communication stack sending requests to the connected clients
     */
    public CommunicationStack<InvocationMessage, InvocationReplyMessage> getOneConnClient() {
        // Exposed only as a CommunicationStack, so callers can do no more than process and shut
        // down.
        return this.oneConnClient;
    }

    @Override
    protected EventLoopGroup createEventLoopGroup(int poolSize, ExecutorService executor) {
        // poolSize NIO event loop threads run on the given executor.
        return new NioEventLoopGroup(poolSize, executor);
    }

    @Override
    protected int getPort(Channel channel) {
        // When the server was bound with port 0, the channel's local address shows the port
        // actually chosen. Other address types use the superclass result.
        SocketAddress address = channel.localAddress();
        if (address instanceof InetSocketAddress) {
            return ((InetSocketAddress) address).getPort();
        }
        return super.getPort(channel);
    }

    @Override
    protected ChannelHandler createPeerHandler() {
        // The handler gets the client's own channel cache and handler set. Whatever it stores
        // there, the client will find when it sends.
        return new OneConnServerHandler(this.name, this.timeout, this.serverLogic, this.oneConnClient.getChannelCache(),
                this.oneConnClient.getHandlers(), this.logService);
    }

    @Override
    public void shutdown(boolean emergency) {
        // The client is stopped before the server's event loops. Its shutdownClient returns null
        // because the channels run on the server's loops.
        this.oneConnClient.shutdown();
        super.shutdown(emergency);
    }

    /**
     * Sends requests over the channels the clients opened to this server. The channels are cached
     * under the client ID, which is the authority of the URIs the clients export. It never opens a
     * channel itself.
     */
    protected static class OneConnServerClient extends AbstractNettyClient {

        /**
         * A channel cache keyed by client ID, filled by the server's peer handlers, is what this
         * client sends over.
         */
        protected OneConnServerClient(String name, int timeout, Map<String, String> hostMapping, AbstractNettyCommunicationService commService) {
            // Only the name, timeout, host mapping and communication service come from the caller;
            // the other arguments are fixed.
            super(name, null, timeout, null, hostMapping, 1, commService);
        }

        protected ConcurrentMap<String, Channel> getChannelCache() {
            return this.channelCache;
        }

        protected CurrentHandlers<InvocationReplyMessage> getHandlers() {
            return this.handlers;
        }

        @Override
        protected Channel createChannelTo(String host, int port) throws CommunicationStackException {
            // A client whose ID is not in the cache ends here with an exception. Example: host
            // "c1", port 0 on server "S" gives "The client 'c1:0' is not connected to 'S'."
            String msg = "The client '%s:%d' is not connected to '%s'. A server can only reach clients over the connection they opened.";
            throw new CommunicationStackException(String.format(msg, host, port, this.name));
        }

        @Override
        protected Pair<Future<?>, ExecutorService> shutdownClient() {
            // the channels belong to the server's event loops, which the server shuts down
            return null;
        }

        @Override
        protected SslContext createSslContext() {
            // No SSL context of its own, since this client never opens a channel.
            return null;
        }

        @Override
        protected ChannelHandler createPeerHandler() {
            // never used, as this client opens no channels
            return null;
        }
    }
}
