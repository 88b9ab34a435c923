package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.handler.ServerHandler;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Triple;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.concurrent.Future;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;

/**
 * A Netty-based server implementation. Typically, you use an inheriting class with a preferred type of communication
 * protocol.
 *
 * @param <A> the type of address used for binding, as e.g., local file system path for socket communication
 */
public abstract class AbstractNettyServer<A extends SocketAddress> extends AbstractNettyPeer implements Server {

    /**
     * Human readable name of the protocol for logging purposes.
     */
    protected final String                  protocolName;

    /**
     * Address to bind the server to.
     */
    private final A                         address;

    /**
     * Server-side implementation of the skeleton with the invoker, the thread pool and so on.
     */
    protected ServerLogic                   serverLogic;

    /**
     * Non-blocking Netty server.
     */
    private ServerBootstrap                 server;

    /**
     * Thread pool for the Netty server.
     */
    private ExecutorService                 acceptors;

    /**
     * Channel to listen to incoming requests.
     */
    private Channel                         channel;

    /**
     * Suffix of the acceptor thread pool name; never blank.
     */
    private final String                    eventLoopGroupNameSuffix;
    /**
     * Server channel class handed to the bootstrap; never null.
     */
    private final Class<? extends ServerChannel> channelClass;

    /**
     * Create a server peer with the given parameters.
     *
     * @param name
     *        name for the server peer
     * @param timeout
     *        timeout value in seconds for the requests handled at this server peer
     * @param protocolName
     *        human-readable name of the used protocol
     * @param address
     *        address to listen to for incoming requests
     * @param ssl
     *        SSL configuration (or null)
     * @param acceptorPoolSize
     *        size of the thread pool for the Netty acceptors
     * @param eventLoopGroupNameSuffix
     *        a suffix for the thread pool for the Netty event loop group
     * @param channelClass
     *        the Netty channel class
     * @param logService
     *        log service instance to use
     */
    protected AbstractNettyServer( String                                    name,
                                   int                                       timeout,
                                   String                                    protocolName,
                                   A                                         address,
                                   Triple<String, String, String>            ssl,
                                   int                                       acceptorPoolSize,
                                   String                                    eventLoopGroupNameSuffix,
                                   Class<? extends ServerChannel>            channelClass,
                                   LogService                                logService )
    {
        super( name, timeout, ssl, acceptorPoolSize, logService );
        this.protocolName = protocolName;
        this.address = address;
        // A blank suffix is rejected here rather than producing an odd pool name in init.
        this.eventLoopGroupNameSuffix = ArgChecks.notBlank( eventLoopGroupNameSuffix, "eventLoopGroupNameSuffix" );
        this.channelClass = ArgChecks.notNull( channelClass, "channelClass" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int init() throws ConfigurationException {
        super.init();
        // create thread pools for Netty server
        this.server = new ServerBootstrap();
        // The acceptor pool is named from the peer name and the suffix. For example, "srv" and
        // "epoll" give "srv-epoll".
        this.acceptors = ExecutorTools.createCachedExecutor( 1, peerPoolSize, this.name + "-" + this.eventLoopGroupNameSuffix, this.logger );
        this.server.group( this.createEventLoopGroup( this.peerPoolSize, this.acceptors ) )
                .channel( this.channelClass )
                .handler( this.getLoggingHandler().getSecond() )
                .childHandler( this.createChannelInitialiser() )
                .childOption( ChannelOption.SO_KEEPALIVE, true );
        // SO_REUSEADDR is set everywhere except Windows. Elsewhere it lets a restarted server
        // rebind a port still held by connections in TIME_WAIT. On Windows the same option would
        // let a second socket bind a port that is already in use, hiding a real conflict.
        if ( !GlobalProperties.getOsName().toLowerCase( Locale.ENGLISH ).contains( "windows" ) ) {
            this.server.option( ChannelOption.SO_REUSEADDR, true );
        }
        // bind address or fail, shutting down again on failure
        try {
            try {
                if ( this.logger.isLoggable( Level.INFO ) ) {
                    String msg = "Try to bind address '%s'.";
                    msg = String.format( msg, this.address );
                    this.logger.info( msg );
                }
                ChannelFuture future = this.server.bind( this.address );
                // The channel is taken before waiting, so that if the bind fails the shutdown
                // below can still close it.
                this.channel = future.channel();
                future.get();
                // re-assign the channel if it was not available before binding completed
                if ( this.channel == null ) {
                    this.channel = future.channel();
                }
            }
            catch ( InterruptedException | ExecutionException e ) {
                String msg = "The channel for server '%1$s' at address '%2$s' could not be bound. Maybe the port is already in use. "
                        + "If so, change port or the network address in the configuration (ADEPT2.properties).";
                msg = String.format( msg, this.name, this.address );
                // Unwrap the ExecutionException so the ConfigurationException carries the real
                // bind failure, e.g. a BindException, as its cause.
                Throwable t = e;
                if ( t instanceof ExecutionException ) {
                    t = ((ExecutionException) e).getCause();
                }
                throw new ConfigurationException( msg, t );
            }
            if ( this.logger.isLoggable( Level.INFO ) ) {
                String msg = String.format( "Netty server started on '%s'.", this.address );
                this.logger.info( msg );
            }
        }
        catch ( ConfigurationException ce ) {
            // An emergency shutdown releases the event loop group and the acceptor pool before the
            // failure is rethrown. Errors that are neither ConfigurationException nor
            // RuntimeException skip this cleanup.
            this.shutdown( true );
            throw ce;
        }
        catch ( RuntimeException re ) {
            this.shutdown( true );
            throw re;
        }
        // The base getPort always returns 0, so only subclasses that override it report the port
        // actually bound.
        return this.getPort( this.channel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSkeletonCommStack( int processorPoolSize, CommunicationStack<InvocationMessage, InvocationReplyMessage> skelCommStack ) {
        // At least 2 processor threads are required.
        ArgChecks.min( processorPoolSize, 2.0, "processorPoolSize" );
        ArgChecks.notNull( skelCommStack, "skelCommStack" );

        // The server logic has to exist before the peer handler is created, since the handler
        // receives it.
        this.serverLogic = new ServerLogic( this.name, this.protocolName, processorPoolSize, skelCommStack, this.timeout, this.logger );

        // keep a shared instance of the peer handler only if it is sharable
        ChannelHandler handler = this.createPeerHandler();
        // A handler without @Sharable must not be reused across channels, so no shared instance is
        // kept and peerHandler becomes null.
        if ( !handler.getClass().isAnnotationPresent( ChannelHandler.Sharable.class ) ) {
            handler = null;
        }
        this.peerHandler = handler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown( boolean emergency ) {
        final long time;
        final long await;
        // A normal shutdown waits up to 30 seconds per future. An emergency gives the event loops
        // 5 seconds and waits at most 10.
        if ( !emergency ) {
            time = Long.MAX_VALUE;
            await = 30;
        }
        else {
            time = 5;
            await = 10;
        }
        boolean successful = true;
        // initialise all required fields
        Future<?> closeFuture = null;
        Future<?> loopFuture = null;
        // Each part may be null when init failed early or was never called, so shutdown is allowed
        // at any point.
        ExecutorService processorPool = null;
        // close the channel
        if ( this.channel != null ) {
            // Channel close, event loop shutdown and server logic shutdown are all started before
            // any waiting, so they run in parallel and the waits below overlap.
            closeFuture = this.channel.close();
        }
        if ( this.server != null ) {
            // A quiet period of 0 stops the loops as soon as pending tasks are done. Outside an
            // emergency the upper bound is Long.MAX_VALUE seconds, so only the await below limits
            // the wait.
            loopFuture = this.server.config().group().shutdownGracefully( 0, time, TimeUnit.SECONDS );
        }
        if ( this.serverLogic != null ) {
            processorPool = this.serverLogic.shutdown( emergency );
        }
        if ( closeFuture != null ) {
            try {
                closeFuture.get( await, TimeUnit.SECONDS );
            }
            catch ( InterruptedException ie ) {
                successful = false;
                String msg = "Interrupted while waiting to close channel '%s'. It might not be closed.";
                msg = String.format( msg, this.address );
                this.logger.log( Level.WARNING, msg, ie );
            }
            catch ( ExecutionException ee ) {
                successful = false;
                String msg = "An exception occurred when closing channel '%s'. It might not be closed.";
                msg = String.format( msg, this.address );
                this.logger.log( Level.WARNING, msg, ee.getCause() );
            }
            catch ( TimeoutException te ) {
                successful = false;
                String msg = "The channel '%s' did not close in time. It might not be closed.";
                msg = String.format( msg, this.address );
                this.logger.log( Level.WARNING, msg, te );
            }
        }
        // The acceptors are stopped only after the channel close was awaited; an emergency
        // interrupts their running tasks.
        if ( this.acceptors != null ) {
            if ( emergency ) {
                this.acceptors.shutdownNow();
            }
            else {
                this.acceptors.shutdown();
            }
        }
        if ( loopFuture != null ) {
            try {
                loopFuture.get( await, TimeUnit.SECONDS );
            }
            catch ( InterruptedException ie ) {
                successful = false;
                String msg = "Interrupted while waiting to shutdown executors of channel '%s'. There might be some executors remaining.";
                msg = String.format( msg, this.address );
                this.logger.log( Level.WARNING, msg, ie );
            }
            catch ( ExecutionException ee ) {
                successful = false;
                String msg = "An exception occurred when shutting down executors of channel '%s'. There might be some executors remaining.";
                msg = String.format( msg, this.address );
                this.logger.log( Level.WARNING, msg, ee.getCause() );
            }
            catch ( TimeoutException te ) {
                successful = false;
                String msg = "The executors of channel '%s'did not shutdown in time. There might be some executors remaining.";
                msg = String.format( msg, this.address );
                this.logger.log( Level.WARNING, msg, te );
            }
        }
        if ( processorPool != null ) {
            ExecutorTools.awaitTermination( processorPool );
        }
        if ( this.acceptors != null ) {
            ExecutorTools.awaitTermination( this.acceptors );
        }
        // Only the channel close and the event loop shutdown decide success. The pool terminations
        // above are not counted.
        if ( successful ) {
            if ( this.logger.isLoggable( Level.INFO ) ) {
                String msg = "Shutdown succeeded. Address '%s' is available again.";
                msg = String.format( msg, this.address );
                this.logger.info( msg );
            }
        }
        else {
            if ( this.logger.isLoggable( Level.WARNING ) ) {
                String msg = "Shutdown failed! The channel for '%s' has not been established and therefore failed to close.";
                msg = String.format( msg, this.address );
                this.logger.warning( msg );
            }
        }
    }

    /**
     * Inheriting classes implement this method to create a Netty event loop group, which depends on the used
     * communication technology.
     *
     * @param poolSize
     *        the size of the worker thread pool for the communication channel listener
     * @param executor
     *        the executor which runs the acceptors (from {@link ExecutorTools})
     *
     * @return a new event loop group for this server peer
     */
    protected abstract EventLoopGroup createEventLoopGroup( int poolSize, ExecutorService executor );

    /**
     * Gets the actual port used in case the configured port is <code>0</code>.
     *
     * @param channel
     *        the channel that is bound
     *
     * @return the port to which the server was bound
     */
    protected int getPort( Channel channel ) {
        // Subclasses whose address has a port override this to return the port actually bound,
        // which matters when the configured port is 0.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SslContext createSslContext() throws ConfigurationException {
        SslContext ret = null;

        if ( this.ssl != null ) {
            // The triple holds directory, key store file name and password. For example,
            // "/etc/certs" and "server.p12" give "/etc/certs/server.p12". Without an SSL
            // configuration the result is null.
            char[] keystorePass = this.ssl.getThird().toCharArray();
            String fileDir = this.ssl.getFirst().concat( File.separator ).concat( this.ssl.getSecond() );

            KeyManagerFactory kmf;
            try ( FileInputStream fis = new FileInputStream( new File( fileDir ) ); ) {
                // The key store type is the JVM default, so the file has to be in that format.
                KeyStore keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
                keyStore.load( fis, keystorePass );
                fis.close();

                kmf = SecurityTools.getKeyManagerFactoryInstance();
                kmf.init( keyStore, keystorePass );
            }
            catch ( KeyStoreException e ) {
                String msg = "A KeyStoreException occurred while trying to initialise the KeyManager.";
                throw new ConfigurationException( msg, e );
            }
            catch ( FileNotFoundException e ) {
                String msg = "A FileNotFoundException occurred while trying to read the SSL certificate file '%s'.";
                throw new ConfigurationException( String.format( msg, fileDir ), e );
            }
            catch ( NoSuchAlgorithmException e ) {
                String msg = "A NoSuchAlgorithmException occurred while trying to get the KeyManager.";
                throw new ConfigurationException( msg, e );
            }
            catch ( CertificateException e ) {
                String msg = "A CertificateException occurred while trying to load the SSL certificate into the key store.";
                throw new ConfigurationException( msg, e );
            }
            catch ( UnrecoverableKeyException e ) {
                String msg = "An UnrecoverableKeyException occurred while trying to initialise the KeyManager.";
                throw new ConfigurationException( msg, e );
            }
            catch ( IOException e ) {
                String msg = "An IOException occurred while trying to load the SSL certificate into the key store.";
                throw new ConfigurationException( msg, e );
            }

            try {
                ret = SslContextBuilder.forServer( kmf ).build();
            }
            catch ( SSLException e ) {
                String msg = "A SSLException occurred while trying to build the SSL context.";
                throw new ConfigurationException( msg, e );
            }
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ChannelHandler createPeerHandler() {

        return new ServerHandler( this.name, this.timeout, this.serverLogic, this.logService );

    }

}
