package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.netty.handler.ClientHandler;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.concurrent.Future;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 * Implementation for a Netty based client. Use this class for parallel clients, otherwise use the {@link NettyOneConnClient}.
 * 
 * @see NettyOneConnClient
 * @see NettyServer
 * @see NettyOneConnServer
 */
public class NettyClient extends AbstractNettyClient {

    private final Bootstrap client;
    private final ExecutorService senders;

    /**
     * Create a new {@link NettyClient} instance.
     * 
     * @param name the name for the thread groups
     * @param clientId the unique client ID for this instance
     * @param timeout the connection timeout in milliseconds
     * @param ssl the SSL properties set in the configuration or {@code null} if no SSL should used
     * @param hostMapping the DNS mapping
     * @param clientPoolSize the pool size of the client
     * @param logService the log service for logging purposes
     */
    public NettyClient(String name, String clientId, int timeout, Triple<String, String, String> ssl, Map<String, String> hostMapping,
            int clientPoolSize, LogService logService) {
        // Default setup uses the NIO transport, and the event loop threads get the "ClientNio"
        // name suffix.
        this(name, clientId, timeout, ssl, hostMapping, clientPoolSize, "ClientNio", NioSocketChannel.class, logService);
    }

    /**
     * Create a new {@link NettyClient} instance.
     * 
     * @param name the name for the thread groups
     * @param clientId the unique client ID for this instance
     * @param timeout the connection timeout in milliseconds
     * @param ssl the SSL properties set in the configuration or {@code null} if no SSL should used
     * @param hostMapping the DNS mapping
     * @param clientPoolSize the pool size of the client
     * @param eventLoopGroupNameSuffix the suffix for the thread names of this {@link NettyClient}'s {@link EventLoopGroup}
     * @param channelClass the class of the {@link Channel} to use
     * @param logService the log service for logging purposes
     */
    protected NettyClient(String name, String clientId, int timeout, Triple<String, String, String> ssl,
            Map<String, String> hostMapping, int clientPoolSize, String eventLoopGroupNameSuffix,
            Class<? extends Channel> channelClass, LogService logService) {
        super(name, clientId, timeout, ssl, hostMapping, clientPoolSize, logService);

        // netty config + start
        client = new Bootstrap();

        // define thread name, then create and assign a thread executor to the client
        senders = ExecutorTools.createCachedExecutor(1, peerPoolSize,
                new StringBuilder(String.valueOf(name)).append('-').append(eventLoopGroupNameSuffix).toString(), logger);
        // The event loop runs its threads on the senders executor, so those threads are named
        // "<name>-<suffix>", e.g. "Foo-ClientNio". The group and senders are shut down together in
        // shutdownClient.
        EventLoopGroup eventLoopGroup = createEventLoopGroup(peerPoolSize, senders);
        client.group(eventLoopGroup);
        // The channel class must match the event loop type (NioSocketChannel needs a
        // NioEventLoopGroup), so subclasses that pass another class also override
        // createEventLoopGroup.
        client.channel(channelClass);

        client.handler(getLoggingHandler().getSecond());
        client.handler(createChannelInitialiser());

        client.option(ChannelOption.SO_KEEPALIVE, true);
        // The same timeout also limits the first wait in createChannelTo, so a connect attempt is
        // bounded on both sides.
        client.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, timeout);
    }

    /**
     * Create a {@link EventLoopGroup} or one of subclass with the given number of parallel threads and the specified
     * {@link ExecutorService} for the created threads.
     * 
     * @param clientPoolSize the number of threads to have at least
     * @param execService the {@link ExecutorService} to use for creating the {@link Thread}s
     * @return the created {@link EventLoopGroup}
     */
    protected EventLoopGroup createEventLoopGroup(int clientPoolSize, ExecutorService execService) {
        // Override together with the channel class passed to the constructor to switch the
        // transport.
        return new NioEventLoopGroup(clientPoolSize, execService);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.adept2.base.communication.netty.AbstractNettyClient#createSslContext()
     */
    @Override
    protected SslContext createSslContext() throws ConfigurationException {
        SslContext ret = null;
        // Without SSL properties this returns null.
        if (ssl != null) {
            // The triple holds (directory, file name, key store password). For example, "certs"
            // and "trust.jks" become "certs/trust.jks" on a '/' separator system.
            char[] keystorePass = ssl.getThird().toCharArray();
            String fileDir = ssl.getFirst().concat(File.separator).concat(ssl.getSecond());

            TrustManagerFactory tmf;
            try (FileInputStream fis = new FileInputStream(new File(fileDir))) {
                // The key store is only used as a trust store to verify the server. No client key
                // is configured, so the client does not present a certificate.
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(fis, keystorePass);
                fis.close();
                tmf = SecurityTools.getTrustManagerFactory();
                tmf.init(keyStore);
            } catch (KeyStoreException e) {
                String msg = "A KeyStoreException occurred while trying to initialise the KeyManager.";
                throw new ConfigurationException(msg, e);
            } catch (FileNotFoundException e) {
                String msg = "A FileNotFoundException occurred while trying to read the SSL certificate file '%s'.";
                throw new ConfigurationException(String.format(msg, fileDir), e);
            } catch (NoSuchAlgorithmException e) {
                String msg = "A NoSuchAlgorithmException occurred while trying to get the KeyManager.";
                throw new ConfigurationException(msg, e);
            } catch (CertificateException e) {
                String msg = "A CertificateException occurred while trying to load the SSL certificate into the key store.";
                throw new ConfigurationException(msg, e);
            } catch (IOException e) {
                String msg = "An IOException occurred while trying to load the SSL certificate into the key store.";
                throw new ConfigurationException(msg, e);
            }

            try {
                // tmf is always assigned here, because every failure in the block above throws.
                ret = SslContextBuilder.forClient().trustManager(tmf).build();
            } catch (SSLException e) {
                String msg = "A SSLException occurred while trying to build the SSL context.";
                throw new ConfigurationException(msg, e);
            }
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.adept2.base.communication.netty.AbstractNettyClient#createPeerHandler()
     */
    @Override
    protected ChannelHandler createPeerHandler() {
        return new ClientHandler(name, timeout, handlers, shutdown, logService);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.adept2.base.communication.netty.AbstractNettyClient#createChannelTo(java.lang.String,
     * int)
     */
    @Override
    protected Channel createChannelTo(String host, int port) throws CommunicationStackException {
        SocketAddress address = createAddress(host, port);
        // connect is asynchronous. The future may already have failed (for example, for an
        // unresolvable address), be done, or still be pending.
        ChannelFuture channelFuture = client.connect(address);

        if (channelFuture.cause() != null) {
            String msg = "An exception occurred while trying to connect to address '%s'. Aborting request";
            throw new CommunicationStackException(String.format(msg, address), channelFuture.cause());
        }
        if (logger.isLoggable(Level.INFO)) {
            String msg = "Creating new connection to '%s'.";
            logger.info(String.format(msg, address));
        }

        long currentTimeout = timeout;
        // An already successful future skips the wait loop entirely.
        boolean writeSuccessful = channelFuture.isSuccess();
        boolean interrupted = false;
        while (!writeSuccessful) {
            try {
                // On the first pass this waits up to the configured timeout. After an interrupt,
                // each further wait lasts 10 seconds.
                boolean completed = channelFuture.await(currentTimeout);
                if (!completed) {
                    // cancel waiting
                    channelFuture.cancel(true);
                    // check the future status another time in case
                    // the future completed very close after the timeout
                    if (!channelFuture.isSuccess()) {
                        String msg = "A timeout occurred while trying to connect to '%s'.";
                        throw new CommunicationStackException(String.format(msg, address));
                    }
                } else {
                    // check if an exception occurred
                    if (channelFuture.cause() != null) {
                        String msg = "Could not connect to '%s'. Aborting request";
                        throw new CommunicationStackException(String.format(msg, address), channelFuture.cause());
                    }
                }

                // no cause to reach this statement without cause (implicit check)
                writeSuccessful = true;
            } catch (InterruptedException ie) {
                // handle bad thread interruption:
                // reduce the waiting to short time and wait a bit longer
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "Getting interrupted while waiting for connecting to '%s:%d', reducing timeout to %d seconds and continuing waiting.";
                    logger.log(Level.INFO, String.format(msg, host, port, 10), ie);
                }
                // 10 * 1000 ms matches the 10 seconds named in the log message. The interrupt is
                // swallowed here and restored after the loop.
                currentTimeout = 10 * 1000;
                interrupted = true;
            }
        }
        if (interrupted) {
            // reset the interrupted flag to allow the caller to handle the interruption
            Thread.currentThread().interrupt();
        }
        Channel ret = channelFuture.channel();
        if (logger.isLoggable(Level.INFO)) {
            String msg = "Created new channel '%s'/connected to '%s'.";
            logger.info(String.format(msg, ret, address));
        }
        return ret;
    }

    /**
     * Create the actual address for the given host name and port number. By default this method will return an
     * {@link InetSocketAddress}.
     * 
     * @param host the host to connect to
     * @param port the port number to connect to
     * @return the created {@link SocketAddress}
     */
    protected SocketAddress createAddress(String host, int port) {
        // first just create the address and resolve some stuff
        return new InetSocketAddress(host, port);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.adept2.base.communication.netty.AbstractNettyClient#shutdownClient()
     */
    @Override
    protected Pair<Future<?>, ExecutorService> shutdownClient() {
        Future<?> future = null;
        if (client != null) {
            // No quiet period. Pending tasks get at most 30 seconds before the group stops.
            future = client.config().group().shutdownGracefully(0, 30, TimeUnit.SECONDS);
        }
        if (senders != null) {
            // Only stops accepting new tasks. The executor is returned so the caller can await its
            // termination along with the group future.
            senders.shutdown();
        }
        return new Pair<>(future, senders);
    }

}
