/*
 * Sets up a Netty-based communication service that exports local services and callbacks and builds
 * stubs for calling remote ones. The constructor reads the host, port, timeout, version, SSL,
 * XStream, host mapping and thread pool settings from the configuration, and checks the configured
 * host against the machine's network interfaces. init() authenticates the service and lets the
 * server, if a subclass has set one, report the port it actually bound. It then builds the remote
 * object identifier factory, the forwarding invocation target and two stub factories that share
 * one global invocation counter. Subclasses install the stub and skeleton communication stacks
 * through the protected setters, and the stub stack may be wrapped by a configured interceptor.
 * Both stacks must be set before shutdown(), which closes them before the server.
 */
package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2CallbackExport;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2ServiceExport;
import de.bellero.adept2.base.communication.defaultimplementation.ForwardingInvocationTarget;
import de.bellero.adept2.base.communication.defaultimplementation.InterceptingCommStack;
import de.bellero.adept2.base.communication.invocation.CallbackInvocationStubFactory;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationStub;
import de.bellero.adept2.base.communication.invocation.ServiceInvocationStubFactory;
import de.bellero.adept2.base.communication.netty.Server;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Triple;

import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Declares every configuration key the constructor reads, with its type and default. The last
 * three entries are documentation only and describe the interceptor plugin instances that
 * setStubCommStack and createSkeletonCommStackInterceptor look up in the registry.
 */
@ConfigurationDescription( properties= {
		@Property(	name=AbstractNettyCommunicationService.CS_HOST,
					type=Type.STRING,
					description="This configuration entry is used to set the address of the server. It can be either a host name or an IP address."
							+ " But it has to be valid for the current machine. Validity will be checked when starting."
							+ " You can use 0.0.0.0 to listen on all available network interfaces. In this case you have to provide an external host name/IP address!"
							+ " If nothing is provided, the default address of the actual machine will be used."),
		@Property( 	name=AbstractNettyCommunicationService.CS_PORT,
					type=Type.INT,
					defaultValue="50001",
					description="This property is used to set the port where the socket should listen for incoming messages. The default port is '50001'."),		
		@Property( 	name=AbstractNettyCommunicationService.CS_EXTERNAL_HOST,
					type=Type.STRING,
					description="This configuration entry is used to set the external host name/IP address of the server. This will be used in exported"
							+ " URIs with which clients connect to the server. It can be a host name or an IP address. No validity will be checked so make sure that"
							+ " clients can connect to this address and their requests will be forwarded appropriately to the server. If nothing is provided,"
							+ " the host name/IP address determined from the network interfaces will be used."), 
		@Property( 	name=AbstractNettyCommunicationService.CS_CLIENT_TIMEOUT,
					type=Type.INT,
					defaultValue="60000",
					description="The time in milliseconds [ms] the NettyClient waits for server responses. The default timeout is 60 seconds."),
		@Property(	name=AbstractNettyCommunicationService.CS_VERSION,
					type=Type.STRING,
					defaultValue="2.0.0",
					description="This property is used to set the version of the applications. The communication will check, if the version matches, to prohibit possible mismatches in the API."),
		@Property( 	name=AbstractNettyCommunicationService.CS_SUPRESS_SERVER_STACK,
					type=Type.BOOLEAN,
					defaultValue="false",
					description="This property determines whether to suppress the stacks from exceptions occurring on the server side."
					+ " The stack elements from the client will always be visible."),
		/*
		 * SSL.
		 */
		@Property( 	name=AbstractNettyCommunicationService.CS_SSL_KEYSTORE_PATH,
					type=Type.STRING,
					defaultValue="${arflow:arflow.datadir}",
					description="This property is used to set the certificate path that is used for the SSL encryption of the communication."
		    		+ " The default value is the arflow.datadir."),
		@Property(	name=AbstractNettyCommunicationService.CS_SSL_KEYSTORE_FILE,
					type=Type.STRING,
					defaultValue="cert.jks",
					description="This property is used to set the certificate file that is used for the SSL encryption of the communication."),
		@Property(	name=AbstractNettyCommunicationService.CS_SSL_KEYSTORE_PASS,
					type=Type.STRING,
					defaultValue="0HoviMg4O3eeKW5kfmLJaI3x8vGG+bzEsjKRdYsIIoY7+8NsB+Dn2BjMhDvkhpOv9pHWuNtiKpOxKKmv9QjvRA+/jdCMZx6ebnZQNECdTiI6DuvyzuAYaZVPx3XefQS4J4lu60BlRg7ftxYr4FuMGwvEEqOOEacL8JOFXXV8IibJdeoS4elqiz5pOKwr2N04Z68BSYc27qTHsopzRA93beNuxEipZ2F/mB/bSe5ZFGQMYvxx6p57GyaE2o6hj/0j/GgUHJtKEWrYUu99lqxvax7Ym0LFnRjJzU8Z/cIQgh22pgYmSYweKKWAmKyrVrW4ypGwlin1ZSEGaB97cxCd5Q==",
					description="This property is used to set the certificate password that is needed for the SSL encryption."),
		@Property(	name=AbstractNettyCommunicationService.CS_SSL_USAGE,
					type=Type.BOOLEAN,
					defaultValue="false",
					description="This property is used to signal, whether SSL encryption should be used or not."),
		@Property( 	name=AbstractNettyCommunicationService.CS_USE_XSTREAM,
					type=Type.BOOLEAN,
					defaultValue="false",
					description="This property is used to signal, whether XStream should be used for serialisation or not."),
		@Property( 	name=AbstractNettyCommunicationService.CS_XSTREAM_ALLOWED_WILDCARD_TYPES,
					defaultNull=true,
					description="The list of types that are allowed to be transferred by XStream. The list elements have to be wildcards on the package/class names."),
		/*
		 * Client/Server distinction.
		 */
		@Property(	name=AbstractNettyCommunicationService.CS_CLIENT,
					type=Type.BOOLEAN,
					isRequired=true,
					description="This property is used to signal, whether this service is used on client or on server side."),
		@Property(	name=AbstractNettyCommunicationService.CS_HOST_MAPPING,
					type=Type.STRING,
					defaultValue="",
					defaultNull=true,
					description="The mapping of host names/IP addresses used by the server and the corresponding host names/IP addresses which to use instead."
							+ " This allows for instance to map the URIs provided by the server to a local URI using SSH port forwarding."
							+ " The mapping is a list of string pairs whereas each pair is separated by '=', that is, [serverIP] = [actualIP]."
							+ " The host names/IP addresses may have an appended port. If either side has a port, the other side also has to have a port, e. g. app-host.example:47999 = locahost:4711."),
		/*
		 * Thread pools' sizes.
		 */
		@Property( 	name=AbstractNettyCommunicationService.CS_SERVER_ACCEPTOR_POOL_SIZE,
	 				type=Type.INT,
	 				defaultValue="0",
	 				description="The amount of threads used for accepting requests on server side. These forward to the processing threads."
	 						+ " The default &quot;0&quot; means to use one thread more than the available processors. At least 2 threads will be used."),
		@Property( 	name=AbstractNettyCommunicationService.CS_SERVER_PROCESSOR_POOL_SIZE,
	 				type=Type.INT,
	 				defaultValue="40",
	 				description="The amount of threads used for processing and answering requests on server side. There will be at least 2 threads."),
		@Property( 	name=AbstractNettyCommunicationService.CS_CLIENT_POOL_SIZE,
	 				type=Type.INT,
	 				defaultValue="0",
	 				description="The amount of threads used for sending requests on client side and forwarding the corresponding responses to the appropriate requesters."
	 						+ " The default &quot;0&quot; means to use one thread more than the available processors. At least 2 threads will be used."),
		@Property(	name=AbstractNettyCommunicationService.CS_USE_UNSAFE,
					type=Type.BOOLEAN,
					defaultValue="true",
					description="Whether to use unsafe operations, that are low-level operations bypassing some abstractions of the JVM."),
				
		/*
		 * Interceptors, the values are determined in createSkeletonCommStackInterceptor() and setStubCommStack()
		 */
		@Property(	name	= "Instances." + AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_INTERCEPTOR,
					documentationOnly = true,
					description	= "This is a global configuration, two instances are expected: "+AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR+" and "+AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR+"."
							+ " Either one can be skipped."
							+ " When declaring one or both of them, also add the corresponding Implementations."),
				@Property(	name	= AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR + ".Implementation",
					 		documentationOnly = true,
					 		description	= "This is a global configuration, add your own implementation class which either implements de.bellero.adept2.base.communication.CommStackInterceptor"
							+ " or extends de.bellero.adept2.base.communication.defaultimplementation.DefaultCommStackInterceptor."
							+ " This class will be intercept all outgoing communication." ),
							
				@Property(	name	= AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR + ".Implementation",
					 		documentationOnly = true,
					 		description	= "This is a global configuration, add your own implementation class which either implements de.bellero.adept2.base.communication.CommStackInterceptor"
							+ " or extends de.bellero.adept2.base.communication.defaultimplementation.DefaultCommStackInterceptor."
							+ " This class will be intercept all incoming communication." )
} )
public abstract class AbstractNettyCommunicationService
extends
    AbstractAuthenticatedService
implements
    CommunicationService< InvocationMessage, InvocationReplyMessage, InvocationMessage, InvocationReplyMessage>
{

	// Plugin type under which the registry is asked for interceptors; the two constants below are
	// the instance names that select the outgoing (stub) and the incoming (skeleton) interceptor.
	public final static String PLUGIN_TYPE_COMM_STACK_INTERCEPTOR			= "CommStackInterceptor";
	public final static String PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR 		= "StubInterceptor";
	public final static String PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR 	= "SkeletonInterceptor";
	
    // Taken from the registry wrapper in the constructor.
    protected final String instanceName;
    
    // Created in init() from the schema identifier, the external host and the final port, so it is
    // null until init() has run.
    protected ADEPT2RemoteObjectIdentifierFactory roiFactory;
    // Built in the constructor, so it is available before init().
    protected ADEPT2ServiceExport serviceExport;
    // The service and callback stub factories are created in init() and stay null before it.
    private ADEPT2StubFactory< ADEPT2Service > serviceStubFactory;
    private final ADEPT2CallbackExport callbackExport;
    private ADEPT2StubFactory< Object > callbackStubFactory;
	// Built in init(); it forwards invocations to an InvocationStub and is shared by both stub
	// factories.
	protected ForwardingInvocationTarget invocationTarget;
    
    // The two stacks stay null until a subclass calls setStubCommStack or setSkeletonCommStack;
    // shutdown() dereferences both.
    private CommunicationStack< InvocationMessage, InvocationReplyMessage > stubCommunicationStack;
    private CommunicationStack< InvocationMessage, InvocationReplyMessage> skeletonCommunicationStack;    
    // Not assigned in this class. init() and shutdown() skip their server steps while it is null,
    // but setSkeletonCommStack dereferences it, so it must be set before that call.
    protected Server server;
    
    /*
     * The simple name of this instance, used as schema identifier in URIs.
     */
    private final String SCHEMA_IDENTIFIER;

    public final static String CS_HOST				= "Host";
    public final static String CS_PORT				= "Port";
    public final static String CS_EXTERNAL_HOST		= "ExternalHost";
    public final static String CS_CLIENT_TIMEOUT	= "ClientTimeout";
	public final static String CS_VERSION			= "Version";
    /*
     * Server stack suppression.
     */
    public final static String CS_SUPRESS_SERVER_STACK	= "SuppressServerStack";
    /*
     * SSL.
     */
    public final static String CS_SSL_KEYSTORE_PATH = "KeystorePath";
    public final static String CS_SSL_KEYSTORE_FILE	= "KeystoreFile";
    public final static String CS_SSL_KEYSTORE_PASS	= "KeystorePass";
    public final static String CS_SSL_USAGE			= "UseSSL";
    /*
     * XStream.
     */
    public final static String CS_USE_XSTREAM = "UseXStream";
    protected final static String CS_XSTREAM_ALLOWED_WILDCARD_TYPES = "XStream.AllowedWildcardTypes";
    /*
     * Client/Server distinction.
     */
    public final static String CS_CLIENT = "Client";
    /*
     * Host name/IP address mapping configuration.
     */
    public final static String CS_HOST_MAPPING = "HostMapping";
    /*
     * Thread pool sizes.
     */
    public final static String CS_SERVER_ACCEPTOR_POOL_SIZE		= "ServerAcceptorPoolSize";
    public final static String CS_SERVER_PROCESSOR_POOL_SIZE	= "ServerProcessorPoolSize";
    public final static String CS_CLIENT_POOL_SIZE				= "ClientPoolSize";
    
    public final static String CS_USE_UNSAFE 	= "UseUnsafe";
    
    /*
     *  Local fields for external configuration.
     */
    protected InetAddress serverHostIp = null;
    // Either the trimmed configured host or, when none is given, the canonical name of the local
    // host.
    protected final String host;
    // Address put into exported identifiers; it falls back to host when no external host is
    // configured.
    protected String extHost;
    // Not final because init() replaces it with the port the server reports.
    protected int port;
    protected final int clientTimeout;
    protected final String version;
    protected final boolean suppressServerStack;
    // Holds keystore path, keystore file and decoded password, in that order; it is null when SSL
    // is disabled.
    protected final Triple<String, String, String> ssl;
    protected final boolean useXStream;
    protected final Collection<String> allowedWildcardTypes;
    // Unmodifiable map from server-side host (optionally with port) to the host to use instead; it
    // is handed to the service stub factory.
    protected final Map<String, String> hostMapping;
    // Effective thread pool sizes determined from configuration.
    protected final int serverAcceptorSize;
    protected final int serverProcessorSize;
    protected final int clientPoolSize;
    
    
    // Each interceptor is null when the registry has no matching plugin; set only by the lookup
    // methods below.
    protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> skeletonCommStackInterceptor;
    protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> stubCommStackInterceptor;
    
    public AbstractNettyCommunicationService( Configuration configuration, Registry registryWrapper )
    	    throws ConfigurationException
    {
        // Registers this service under the CommunicationService interface in the authenticated
        // base class, which supplies logger and registry used below.
        super( configuration, registryWrapper, CommunicationService.class );
        
        String msg			= "Configure NettyCommunicationService...";
        logger.info( msg );
        
        this.instanceName	= registryWrapper.getInstanceName();
        
        // Use the unsafe API or not.
        System.setProperty("io.netty.noUnsafe", Boolean.valueOf(!configuration.getBoolean( CS_USE_UNSAFE )).toString());
        
		this.version				= configuration.getString( CS_VERSION );
	    this.suppressServerStack 	= configuration.getBoolean( CS_SUPRESS_SERVER_STACK );
	    // trimToNull makes an empty or blank entry count as unset, so it takes the local-host
	    // branch below.
	    String hostConf				= StringTools.trimToNull( configuration.getString( CS_HOST ) );
	    String extHostConf			= StringTools.trimToNull( configuration.getString( CS_EXTERNAL_HOST ) );
	    this.port					= configuration.getInt( CS_PORT );
        this.clientTimeout			= configuration.getInt( CS_CLIENT_TIMEOUT );
        msg = String.format( "Set client timeout to '%s'.", Integer.valueOf(this.clientTimeout) );
        logger.info( msg );
        
        // The registry's simple instance name becomes the URI scheme, later returned by
        // getProtocolName().
        this.SCHEMA_IDENTIFIER = this.registry.getSimpleInstanceName( this.registry.getInstanceName() );
        msg = String.format( "Set SCHEMA_IDENTIFIER to '%s'.", this.SCHEMA_IDENTIFIER );
        logger.info( msg );
        
        try
        {
            if(null != hostConf)
            {
                this.host = hostConf;
                // Resolves a host name or parses an IP literal; an unknown name ends in the
                // UnknownHostException handler below.
                this.serverHostIp = InetAddress.getByName(hostConf);
                if(this.isRemoteAddress(this.serverHostIp)) {
                	if(!hostConf.equals("0.0.0.0")) {
                		msg = "The configured host name/ip address '%s' is not valid for the actual machine.";
                		msg = String.format(msg, hostConf);
                		throw new ConfigurationException( msg );
                	} else if(null == extHostConf) {
                		msg = "When using host 0.0.0.0 to listen on all network interfaces you need to provide an external host name/IP address.";
                		throw new ConfigurationException( msg );
                	}
                }
            }
            else
            {
                // With no host configured, the listening address is the local host address and the
                // host name is its canonical name.
                this.serverHostIp = InetAddress.getLocalHost();
                msg = "No host name/IP address was configured. Using default network interface '%s' instead.";
                msg = String.format( msg, this.serverHostIp );
                logger.info( msg );
                this.host = this.serverHostIp.getCanonicalHostName();
            }
            
            // Clients receive extHost in exported URIs, so when it is unset they get the listening
            // host name instead.
            if(StringTools.hasValue(extHostConf)) {
            	this.extHost = extHostConf;
            } else {
            	this.extHost = this.host;
            }
            
            if( logger.isLoggable(Level.INFO)) {
                msg = "Server configured to listen on '%s' using '%s' as external address.";
                msg = String.format( msg, this.serverHostIp, this.extHost );
                logger.info( msg );        	
            }
        }
        catch( UnknownHostException e )
        {
            throw new ConfigurationException( "Hostname couldn't be resolved! Cancelling execution!", e );
        } catch (SocketException e) {
        	// Raised when isRemoteAddress cannot list the network interfaces.
        	throw new ConfigurationException( "SocketException while trying to check whether the configured IP address is from the actual machine." );
		}
        
        /*
         * Initialize SSL component.
         */
        if( configuration.getBoolean(CS_SSL_USAGE) )
        {
            // Both keystore path and file must have a value when SSL is on; the password is parsed
            // only after these checks pass.
            String sslCertFilePath = configuration.getString(CS_SSL_KEYSTORE_PATH);
            String sslCertFileName = configuration.getString(CS_SSL_KEYSTORE_FILE);
            String sslKeystorePass = null;
            
            if( !StringTools.hasValue(sslCertFilePath) )
            {
                msg = String.format("When using ssl, configuring %s is required.", CS_SSL_KEYSTORE_PATH );
                throw new ConfigurationException( msg );
            }
            if( !StringTools.hasValue(sslCertFileName) )
            {
                msg = String.format("When using ssl, configuring %s is required.", CS_SSL_KEYSTORE_FILE );
                throw new ConfigurationException( msg );
            }
            try
            {
                // A GeneralSecurityException from parsing the password is turned into a
                // ConfigurationException that keeps the cause.
                sslKeystorePass = ConfigurationTools.parsePassword(configuration, CS_SSL_KEYSTORE_PASS);
            }
            catch( GeneralSecurityException e )
            {
                throw new ConfigurationException( "The password could not be parsed! Maybe it is not set.", e );
            }
            
            // Order matters: getCertificatePath reads the first element.
            this.ssl = new Triple<String, String, String>(sslCertFilePath, sslCertFileName, sslKeystorePass);
        }
        else
        {
            // A null triple is the sign that SSL is disabled.
            this.ssl = null;
        }

        // Read XStream configuration.
        this.useXStream	= configuration.getBoolean( CS_USE_XSTREAM );
        // Wildcard package or class patterns; the property declares a null default.
        this.allowedWildcardTypes	= ConfigurationTools.getList(configuration, CS_XSTREAM_ALLOWED_WILDCARD_TYPES);

        // Read host name/IP address mapping.
        this.hostMapping	= this.readHostMapping( configuration );
        
        /*
         * Set the pool sizes. 0 means one thread more than the available processors (acceptor and client pool),
         * otherwise at least 2 threads are used.
         */
        int processorCount	= Runtime.getRuntime().availableProcessors() + 1;
        // Acceptor and client pools map 0 to processors plus one and any value below 2 to 2. With
        // 8 processors: 0 becomes 9, 1 or -3 becomes 2, and 5 stays 5.
        int size			= configuration.getInt( CS_SERVER_ACCEPTOR_POOL_SIZE );
        if(0 == size) {
        	size = processorCount;
        }
        else if(1 == size || 0 > size) {
        	size = 2;
        }
		this.serverAcceptorSize = size;
        // The processor pool has no special meaning for 0: anything below 2, including 0, becomes
        // 2.
        size			= configuration.getInt( CS_SERVER_PROCESSOR_POOL_SIZE );
        if(2 > size) {
        	size = 2;
        }
		this.serverProcessorSize = size;
        size			= configuration.getInt( CS_CLIENT_POOL_SIZE );
        if(0 == size) {
        	size = processorCount;
        }
        else if(1 == size || 0 > size) {
        	size = 2;
        }
		this.clientPoolSize = size;
		
        // This instance is passed in both constructor roles of the export.
        this.serviceExport = new DefaultADEPT2ServiceExport(this, this);

        this.callbackExport = new DefaultADEPT2CallbackExport(this, this);
        
    }
    
    
	// Must run after construction and before the stub factories are used. It authenticates, fixes
	// the final port, then builds the identifier factory, the invocation target and both stub
	// factories in dependency order.
	@Override
	public void init( URI[] localExportedUris, URI[] globalExportedUris )
    	    throws AbortServiceException
    {
        super.init(localExportedUris, globalExportedUris);
        
        try
        {
            // A failed authentication aborts the service start; the message names the local
            // exported URIs to help locate the service configuration.
            this.authenticateService();
        }
        catch( AuthenticationException e )
        {
            String msg = "Failed to authenticate at the local security manager due to wrong authentication data. Check the configuration of the service '%s'";
            msg = String.format( msg, Arrays.toString( localExportedUris ) );
            throw new AbortServiceException( msg, e );
        }

        // Now, the port used by the server may be different in case 0 was chosen at bind.
        if(null != this.server) {
        	// The server returns the port it bound. With Port=0 this is the port the OS chose, for
        	// example 43512. It must be known before the identifier factory below embeds it in
        	// URIs.
        	this.port = this.server.init();
        }
        
        // Factories for remote object identifiers and URIs.
        this.roiFactory = new DefaultADEPT2RemoteObjectIdentifierFactory(this.SCHEMA_IDENTIFIER, this.extHost, this.port, this);
        // The logged port is the final one, after any server binding.
        String infoMessage = String.format( "Set communication port to '%s'.", Integer.valueOf(this.port) );
        this.logger.info( infoMessage );

        // Calls carry the registry's unique node name and the configured version, which the
        // protocol checks against the other side.
        InvocationStub invDelegate = new InvocationStub( this, this, this.registry.getUniqueNodeName(), this.version );
        // Wraps the stub with the callback export and identifier factory.
        this.invocationTarget = new ForwardingInvocationTarget( invDelegate, this.callbackExport, this.roiFactory );

        // Set up correlation sequence and InvocationStub factories.
		AtomicLong invCount = this.registry.getGlobalSequence( "InvocationSequence" );
		// Both factories draw correlation numbers from the same global counter,
		// "InvocationSequence", so service and callback invocations never reuse a number from this
		// counter. Only service stubs apply the host mapping.
		this.serviceStubFactory = new ServiceInvocationStubFactory( this.registry, this.invocationTarget, invCount, this.hostMapping, this );
        this.callbackStubFactory = new CallbackInvocationStubFactory( this.invocationTarget, invCount, this );
    }
    
	// Adds nothing to the base class start.
	@Override
    public void start() throws AbortServiceException
    {
        super.start();
    }
    
	// Shuts down in a fixed order: base class, stub stack, skeleton stack, then the server if
	// present. Both stacks must have been set by then.
	@Override
    public void shutdown(boolean isHard)
    {
        super.shutdown(isHard);
        this.stubCommunicationStack.shutdown();
        this.skeletonCommunicationStack.shutdown();
        if(null != this.server) {
            this.server.shutdown(isHard);
        }
        
        // awaitInactivity with a zero timeout only checks whether Netty's global executor is idle,
        // without waiting; a false result is logged as a warning and the shutdown continues.
        try
        {
        	// Check whether the global event executor is inactive.
        	if(!GlobalEventExecutor.INSTANCE.awaitInactivity( 0, TimeUnit.SECONDS))
        	{
        		String msg = "Awaiting the terminaton of the global event executor of server %s:%d failed. It might still be running.";
        		msg = String.format(msg, this.serverHostIp, Integer.valueOf( this.port ));
        		this.logger.warning(msg);
        	}
        }
        catch(InterruptedException e)
        {
    		String msg = "Interrupted while waiting to shutdown gobal event executor of server %s:%d. It might not be terminated.";
    		msg = String.format(msg, this.serverHostIp, Integer.valueOf( this.port ));
        	this.logger.log(Level.WARNING, msg, e);
        }
    }
    
	// Created in the constructor, so it is non-null even before init().
	@Override
    public ADEPT2CallbackExport getADEPT2CallbackExport()
    {
        return this.callbackExport;
    }
    
	// Null until init() has run.
	@Override
	public ADEPT2StubFactory< Object > getADEPT2CallbackStubFactory()
    {
        return this.callbackStubFactory;
    }
    
	@Override
    public ADEPT2ServiceExport getADEPT2ServiceExport()
    {
        return this.serviceExport;
    }
    
	// Null until init() has run.
	@Override
	public ADEPT2StubFactory< ADEPT2Service > getADEPT2ServiceStubFactory()
    {
        return this.serviceStubFactory;
    }
    
	// Null until init() has run; it reflects the port the server actually bound.
	@Override
	public ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory()
    {
        return this.roiFactory;
    }
    
	// Null until a subclass calls setSkeletonCommStack.
	@Override
	public CommunicationStack<InvocationMessage, InvocationReplyMessage> getSkeletonCommunicationStack()
    {
        return this.skeletonCommunicationStack;
    }
    
	// Null until a subclass calls setStubCommStack; if an interceptor is configured, this is the
	// wrapping stack.
	@Override
	public CommunicationStack<InvocationMessage, InvocationReplyMessage> getStubCommunicationStack()
    {
        return this.stubCommunicationStack;
    }
    
	@Override
	public InvocationTarget getInvocationTarget()
    {
        return this.invocationTarget;
    }
    
	@Override
    public InetAddress getListeningAddress()
    {
        return this.serverHostIp;
    }
    
	@Override
    public String getVersion()
    {
        return this.version;
    }
    
    /**
     * Returns the certificate path.
     * @return the certificate path
     */
    public String getCertificatePath()
    {
        // Null when SSL is disabled, since ssl is then null.
        return null != this.ssl ? this.ssl.getFirst() : null;
    }
    
    /**
     * Returns the protocol to use within the URI schema part.
     * @return the protocol to use
     */
    public String getProtocolName()
    {
        // Same value as the URI scheme used by the remote object identifier factory.
        return this.SCHEMA_IDENTIFIER;
    }
    
    /**
     * Reads the host mapping of the server from the configuration.
     * @param conf the configuration
     * @return the host mapping of the server
     */
    protected Map<String, String> readHostMapping(Configuration conf)
    {
    	// Splits each entry at its first '=' and trims both sides; anything after that '=' belongs
    	// to the value. "app-host.example:47999 = localhost:4711" maps key
    	// "app-host.example:47999" to "localhost:4711". Entries without '=' or with an empty side
    	// are skipped, and a repeated key keeps the last value. An empty list yields the shared
    	// empty map; otherwise the result is unmodifiable.
    	List<String> list						= ConfigurationTools.getList( conf, CS_HOST_MAPPING );
    	Map<String, String> ret;
    	if(0 < list.size())
    	{
    		ret		= new HashMap<String, String>( list.size() );
    		for(String mapping: list)
    		{
    			int sep	= mapping.indexOf( '=' );
    			if(0 > sep) {
    				continue;
    			}
    			String key		= StringTools.intern( StringTools.trimToNull(mapping.substring( 0, sep )) );
    			if(null == key) {
    				continue;
    			}
        		String value	= StringTools.intern( StringTools.trimToNull(mapping.substring( sep + 1 )) );
        		if(null == value) {
        			continue;
        		}
        		ret.put( key, value );
    		}
    		ret		= Collections.unmodifiableMap( ret );
    	}
    	else {
    		ret		= Collections.<String, String> emptyMap();
    	}
    	return ret;
    }

    /**
     * Sets the stub communication stack, wrapped by the configured stub interceptor if there is one.
     * @param cs the basic communication stack to wrap
     */
    protected void setStubCommStack( CommunicationStack<InvocationMessage, InvocationReplyMessage> cs )
    {
    	// A null stack is rejected before the registry lookup.
    	ArgChecks.notNull( cs, "stubCommStack");
    	CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> csi = null; 
        try
        {
            // The registry is asked for the StubInterceptor instance of type CommStackInterceptor
            // in a new session. ServiceNotKnownException means none is configured, so it is logged
            // at INFO rather than treated as an error.
            csi = this.registry.getConfiguredPlugin(
					createSession(),
					this,
					PLUGIN_TYPE_COMM_STACK_INTERCEPTOR,
					CommStackInterceptor.class,
					PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR);
            // The field is assigned only when the lookup succeeds; if none is found it keeps its
            // previous value.
            this.stubCommStackInterceptor = csi;
        }
        catch( ServiceNotKnownException e )
        {
            // no interceptor needed
            if(this.logger.isLoggable(Level.INFO))
            {
                String msg = "The stub communication stack interceptor cannot be retrieved. Not using a stub interceptor.";
                this.logger.log( Level.INFO, msg, e );
            }
        }
        
        // With an interceptor, outgoing calls pass through it before reaching the given stack;
        // without one the stack is used directly.
        if(null != csi) {
        	this.stubCommunicationStack = new InterceptingCommStack< InvocationMessage, InvocationReplyMessage, InvocationMessage, InvocationReplyMessage >(csi, cs);
        }
        else {
        	this.stubCommunicationStack = cs;
        }
    }
    
    // Looks up the SkeletonInterceptor plugin and records it in skeletonCommStackInterceptor, null
    // when none is configured. Unlike setStubCommStack, it does not wrap any stack; the caller
    // must apply the returned interceptor itself.
    protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> createSkeletonCommStackInterceptor() {
        CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> ret;
        try
        {
            ret = this.registry.getConfiguredPlugin(
					createSession(),
					this,
					AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_INTERCEPTOR,
					CommStackInterceptor.class,
					AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR );
        }
        catch( ServiceNotKnownException e )
        {
            // Unlike setStubCommStack, the field is overwritten with null here when no interceptor
            // is found.
            ret = null;
            if(this.logger.isLoggable(Level.INFO))
            {
                String msg = "The skeleton communication stack interceptor cannot be retrieved. Not using a skeleton interceptor.";
                this.logger.log( Level.INFO, msg, e );
            }
        }
        this.skeletonCommStackInterceptor=ret;
        return ret;
    }
    
    // Reflects the last call to createSkeletonCommStackInterceptor; null before it.
    public CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> getSkeletonCommStackInterceptor() {
        return this.skeletonCommStackInterceptor;
    }
    
    // Set only by setStubCommStack, and only when an interceptor is configured.
    public CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> getStubCommStackInterceptor() {
        return this.stubCommStackInterceptor;
    }
    
    /**
     * Sets the skeleton communication stack and forwards it to the server.
     * @param skelCommStack the skeleton communication stack of this communication service.
     */
    protected void setSkeletonCommStack( CommunicationStack<InvocationMessage, InvocationReplyMessage> skelCommStack )
    {
        // The stack is stored as given, without interceptor wrapping, and handed to the server
        // together with the processor pool size. The server field must already be set, or this
        // throws.
        this.skeletonCommunicationStack = ArgChecks.notNull( skelCommStack, "skelCommStack" );
        this.server.setSkeletonCommStack( this.serverProcessorSize, skelCommStack );
    }
    
    /**
     * Checks, whether a certain IP address is actually not available on the machine.
     * @param ipToCheck the address to check
     * @return <code>true</code>, if the IP address is not available on this machine
     * @throws SocketException if the network interfaces cannot be retrieved
     */
    private boolean isRemoteAddress(InetAddress ipToCheck) throws SocketException
    {
    	// Compares ipToCheck for equality with every address of every interface. The outer loop
    	// stops once a match is found, and an exception while listing interfaces surfaces to the
    	// constructor.
    	Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
    	boolean remoteAddress = true;
    	while(networkInterfaces.hasMoreElements() && remoteAddress) {
    		NetworkInterface iface = networkInterfaces.nextElement();
    		Enumeration<InetAddress> addresses = iface.getInetAddresses();
    		while(addresses.hasMoreElements()) {
    			InetAddress address = addresses.nextElement();
    			if(address.equals(ipToCheck)) {
    				remoteAddress = false;
    				break;
    			}
    		}
    	}
		// True means no interface carries the address, i.e. it is not local to this machine.
		return remoteAddress;
	}

}
