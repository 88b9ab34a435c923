package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.MappingCommService;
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
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.NetworkTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Communication service to connect the client side with the server side of the ADEPT2 platform.
 * <p>
 * This implementation uses Netty. Description for the configuration options can be foundin the configurationDescription
 * annotation below. There are three plugin types for interceptors:
 * <ul>
 * <li>CommStackInterceptor: The plugin type of the interceptors.</li>
 * <li>StubInterceptor: An interceptor which works on the stub side, i.e. the outgoing communication.</li>
 * <li>SkeletonInterceptor: An interceptor which works on the skeleton side, i.e. the incoming communication.</li>
 * </ul>
 * <p>
 * An interceptor either implements CommStackInterceptor or extends the class DefaultCommStackInterceptor.
 */
@ConfigurationDescription(properties = {
	@Property(name = AbstractNettyCommunicationService.CS_HOST, type = Property.Type.STRING, description = "This configuration entry is used to set the address of the server. It can be either a host "
			+ "name or an IP address and optionally have a subnet mask in CIDR notation. The host name just needs to be "
			+ "in the corresponding subnet, it need not be a name of the current machine. Bt the current machine has to "
			+ "have a network interface with the host name or IP address or one that is in the specified subnet. This "
			+ "will be checked when starting. You can use 0.0.0.0 or * to listen on all available network interfaces. In "
			+ "this case you have to provide an external host name/IP address! If nothing is provided, the address of the "
			+ "default network interface of the current machine will be used."),
	@Property(name = AbstractNettyCommunicationService.CS_PORT, type = Property.Type.INT, defaultValue = "50001", description = "This property is used to set the port where the socket should listen for "
			+ "incoming messages. The default port is '50001'."),
	@Property(name = AbstractNettyCommunicationService.CS_EXTERNAL_HOST, type = Property.Type.STRING, description = "This configuration entry is used to set the external host name/IP address of the server. This "
			+ "will be used in exported URIs with which clients connect to the server. It can be a host name or an IP "
			+ "address. No validity will be checked so make sure that clients can connect to this address and their "
			+ "requests will be forwarded appropriately to the server. If nothing is provided, the host name/IP address "
			+ "determined from the network interfaces will be used."),
	@Property(name = AbstractNettyCommunicationService.CS_LOGICAL_HOST, defaultNull = true, description = "This configuration entry is used to set the logical host name/IP address of the server. This "
			+ "identifies the server via name and will be used in exported URIs with which clients connect to the server. "
			+ "It separates the identification from the network routing. If this is not set, the configured external "
			+ "host, the host or the determined host will be used (in this priority). If this contains no port (in host "
			+ "notation), the actual server port will be appended to identify the correct JVM process on the server. You "
			+ "can use an arbitrary name (and port) as long as this name conforms to a path element of URI syntax (and "
			+ "does only contain one ':' separating the name from the logical port). Make sure each node has a unique "
			+ "logical name (at least via the logical port)!"),
	@Property(name = AbstractNettyCommunicationService.CS_NO_LOGICAL_HOST, type = Property.Type.BOOLEAN, defaultValue = "false", description = "This configuration entry allows to disable the usage of a logical host. "
			+ "Setting this to true uses the old URIs using the host name for network routing and service identification. "
			+ "Use this for compatibility with old versions."),
	@Property(name = AbstractNettyCommunicationService.CS_CLIENT_TIMEOUT, type = Property.Type.INT, defaultValue = "60000", description = "The time in milliseconds [ms] the NettyClient waits for server responses. "
			+ "The default timeout is 60 seconds."),
	@Property(name = AbstractNettyCommunicationService.CS_VERSION, type = Property.Type.STRING, defaultValue = "2.0.0", description = "This property is used to set the version of the applications. "
			+ "The communication will check, if the version matches, to prohibit possible mismatches in the API."),
	@Property(name = AbstractNettyCommunicationService.CS_SUPRESS_SERVER_STACK, type = Property.Type.BOOLEAN, defaultValue = "false", description = "This property determines whether to suppress the stacks "
			+ "from exceptions occurring on the server side. The stack elements from the client will always be visible."),
	@Property(name = AbstractNettyCommunicationService.CS_SSL_KEYSTORE_PATH, type = Property.Type.STRING, defaultValue = "${arflow:arflow.datadir}", description = "This property is used to set the certificate path that is "
			+ "used for the SSL encryption of the communication. The default value is the arflow.datadir."),
	@Property(name = AbstractNettyCommunicationService.CS_SSL_KEYSTORE_FILE, type = Property.Type.STRING, defaultValue = "cert.jks", description = "This property is used to set the certificate file that is "
			+ "used for the SSL encryption of the communication."),
	@Property(name = AbstractNettyCommunicationService.CS_SSL_KEYSTORE_PASS, type = Property.Type.STRING, defaultValue = "0HoviMg4O3eeKW5kfmLJaI3x8vGG+bzEsjKRdYsIIoY7+8NsB+Dn2BjMhDvkhpOv9pHWuNtiKpOxKKmv9QjvRA+/jdCMZx6ebnZQNECdTiI6DuvyzuAYaZVPx3XefQS4J4lu60BlRg7ftxYr4FuMGwvEEqOOEacL8"
			+ "JOFXXV8IieMebcN0wpfyn1hUPrn1N45V42CKBw79qYChbtvPH47koQgkCwoO2L/bO/sAm5MWRNPEyby1a44EhbK6h2xu/5x/LlVJWrHHJcTQr17viykwq3Xk2QDlUzEiK7B/dLSix62xtTbGUzoUXFTnIovPsK8tzMgpju5HQTVcN52uvCv3L==", description = "This property is used to set the certificate password that is needed for the SSL "
					+ "encryption."),
	@Property(name = AbstractNettyCommunicationService.CS_SSL_USAGE, type = Property.Type.BOOLEAN, defaultValue = "false", description = "This property is used to signal, whether SSL encryption should be used or not."),
	@Property(name = AbstractNettyCommunicationService.CS_CLIENT, type = Property.Type.BOOLEAN, isRequired = true, description = "This property is used to signal, whether this service is used on client or on server side."),
	@Property(name = AbstractNettyCommunicationService.CS_HOST_MAPPING, type = Property.Type.STRING, defaultNull = true, description = "The mapping of host names/IP addresses used by the server and the corresponding host names/IP "
			+ "addresses which to use instead. This allows for instance to map the URIs provided by the server to a local "
			+ "URI using SSH port forwarding. The mapping is a list of string pairs whereas each pair is separated by '=', "
			+ "that is, [serverIP] = [actualIP]. The host names/IP addresses may have an appended port. If either side has a "
			+ "port, the other side also has to have a port, e. g. workflow-server.example:47999 = localhost:4711. "
			+ "The left side is the name that will be used for the server, that is, the server has to have this name. Use "
			+ "ExternalHost to set a virtual name for the corresponding host."),
	@Property(name = AbstractNettyCommunicationService.CS_ALLOW_STUB_EXPORT, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether stubs for server services can be re-exported by this "
			+ "communication service. Usually this should be avoided since it leads to additional overhead for unwrapping "
			+ "and rewrapping the service request via similar communication services. However, there may be cases where "
			+ "the exporting service cannot be reached directly, for instance one-connection with Netty."),
	@Property(name = AbstractNettyCommunicationService.CS_SERVER_ACCEPTOR_POOL_SIZE, type = Property.Type.INT, defaultValue = "0", description = "The amount of threads used for accepting requests on server side. "
			+ "These forward to the processing threads. The default &quot;0&quot; means to use one thread more than the "
			+ "available processors. At least 2 threads will be used."),
	@Property(name = AbstractNettyCommunicationService.CS_SERVER_PROCESSOR_POOL_SIZE, type = Property.Type.INT, defaultValue = "40", description = "The amount of threads used for processing and answering "
			+ "requests on server side. There will be at least 2 threads."),
	@Property(name = AbstractNettyCommunicationService.CS_CLIENT_POOL_SIZE, type = Property.Type.INT, defaultValue = "0", description = "The amount of threads used for sending requests on client side and forwarding the "
			+ "corresponding responses to the appropriate requesters. The default &quot;0&quot; means to use one thread "
			+ "more than the available processors. At least 2 threads will be used."),
	@Property(name = AbstractNettyCommunicationService.CS_CACHING_REM_IT_INIT_ALIVE_TIME, type = Property.Type.LONG, defaultValue = "80000", description = "The time in milliseconds to keep the caching remote iterators "
			+ "alive after creating them and without accessing them. These caching remote iterators wrap all remote iteraters "
			+ "received via stub with late binding."),
	@Property(name = AbstractNettyCommunicationService.CS_CACHING_REM_IT_ALIVE_TIME_EXTENSION, type = Property.Type.LONG, defaultNull = true, restrictions = "range: 0 to x", description = "The time in milliseconds to "
			+ "extend the time caching remote iterators will be kept alive after each access. These caching remote iterators "
			+ "wrap all remote iteraters received via stub with late binding. If this extension time is not configured, "
			+ "the initial alive time will be used for extension."),
	@Property(name = AbstractNettyCommunicationService.CS_USE_UNSAFE, type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether to use unsafe operations, that are low-level operations bypassing "
			+ "some abstractions of the JVM."),
	@Property(name = AbstractNettyCommunicationService.CS_PROXY_ANNOT_CACHE_SIZE, type = Property.Type.INT, defaultValue = "${arflow:confVar.ProxyAnnotationCacheSize}", description = "The size of the cache to provide "
			+ "whether a specific class has a proxy annotation (ProxyAllow, ProxyCallback, ServerSideProxyAllow) or "
			+ "implements ServerSideProxy. Use 0 or a negative value to disable caching."),
	@Property(name = AbstractNettyCommunicationService.CS_PROXY_LAZY_METHOD_VALID_TIME, type = Property.Type.LONG, defaultValue = "${arflow:confVar.ProxyLazyMethodValidTime}", description = "The time in milliseconds the "
			+ "return value of a lazy method will be reused. Use 0 or a negative value to disable caching for a lazy method."),
	@Property(name = "Instances." + AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_INTERCEPTOR, documentationOnly = true, description = "This is a global configuration, two instances are expected: "
			+ "StubInterceptor and SkeletonInterceptor. Either one can be skipped. When declaring one or both of them, "
			+ "also add the corresponding Implementations."),
	@Property(name = AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR + '.'
			+ "Implementation", documentationOnly = true, description = "This is a global configuration, add your own implementation class "
					+ "which either implements de.bellero.adept2.base.communication.CommStackInterceptor or extends "
					+ "de.bellero.adept2.base.communication.defaultimplementation.DefaultCommStackInterceptor. "
					+ "This class will be intercept all outgoing communication."),
	@Property(name = AbstractNettyCommunicationService.PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR + '.'
			+ "Implementation", documentationOnly = true, description = "This is a global configuration, add your own implementation class "
					+ "which either implements de.bellero.adept2.base.communication.CommStackInterceptor or extends "
					+ "de.bellero.adept2.base.communication.defaultimplementation.DefaultCommStackInterceptor. "
					+ "This class will be intercept all incoming communication.") })
public abstract class AbstractNettyCommunicationService extends AbstractConfigurableAuthenticatedService
		implements MappingCommService<InvocationMessage, InvocationReplyMessage, InvocationMessage, InvocationReplyMessage> {

	/**
	 * The plugin type to generate an interceptor for communication.
	 */
	public static final String PLUGIN_TYPE_COMM_STACK_INTERCEPTOR = "CommStackInterceptor";
	/**
	 * The plugin type to generate an interceptor for outgoing communication.
	 */
	public static final String PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR = "StubInterceptor";
	/**
	 * The plugin type to generate an interceptor for incoming communication.
	 */
	public static final String PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR = "SkeletonInterceptor";

	/** The instance name of this communication service. */
	protected final String instanceName;

	// Created in init; null before that.
	protected ADEPT2RemoteObjectIdentifierFactory roiFactory;

	protected ADEPT2ServiceExport serviceExport;
	private ADEPT2StubFactory<ADEPT2Service> serviceStubFactory;

	// Created in init, started in start and shut down last in shutdown.
	private DefaultADEPT2CallbackExport<AbstractNettyCommunicationService> callbackExport;
	private ADEPT2StubFactory<Object> callbackStubFactory;

	protected ForwardingInvocationTarget invocationTarget;

	private CommunicationStack<InvocationMessage, InvocationReplyMessage> stubCommunicationStack;
	private CommunicationStack<InvocationMessage, InvocationReplyMessage> skeletonCommunicationStack;

	// Set by subclasses. init and shutdown accept null here, setSkeletonCommStack does not.
	protected Server server;

	// Also returned as the protocol name and passed to the identifier factory.
	private final String SCHEMA_IDENTIFIER;

	/** Key for the host parameter in the configuration file */
	public static final String CS_HOST = "Host";

	/** Key for the port parameter in the configuration file */
	public static final String CS_PORT = "Port";

	/** Key for the parameter to specify the external host/address in the configuration file */
	public static final String CS_EXTERNAL_HOST = "ExternalHost";

	/** Key for the parameter to specify the logical host/address in the configuration file */
	public static final String CS_LOGICAL_HOST = "LogicalHost";

	/** Key for the parameter to disable logical host usage in the configuration file */
	public static final String CS_NO_LOGICAL_HOST = "NoLogicalHost";

	/** Key for the client timeout parameter in the configuration file */
	public static final String CS_CLIENT_TIMEOUT = "ClientTimeout";

	/** Key for the version parameter in the configuration file */
	public static final String CS_VERSION = "Version";

	/** Key for the supression parameter resp. the server stack in the configuration file */
	public static final String CS_SUPRESS_SERVER_STACK = "SuppressServerStack";

	/** Key for the SSL encryption keystore path in the configuration file */
	public static final String CS_SSL_KEYSTORE_PATH = "KeystorePath";

	/** Key for the SSL encryption keystore file in the configuration file */
	public static final String CS_SSL_KEYSTORE_FILE = "KeystoreFile";

	/** Key for the SSL encryption keystore password in the configuration file. */
	public static final String CS_SSL_KEYSTORE_PASS = "KeystorePass";

	/** Key for the parameter whether to use SSL encryption on server side */
	public static final String CS_SSL_USAGE = "UseSSL";

	/** Key for the parameter whether to use client or server mode. */
	public static final String CS_CLIENT = "Client";

	/** Key for the host mapping properties in the configuration file. */
	public static final String CS_HOST_MAPPING = "HostMapping";

	/** Key for the parameter whether to allow exporting stubs for server side services. */
	public static final String CS_ALLOW_STUB_EXPORT = "AllowStubExport";

	/** Key for the server acceptor pool size for accepting requests on server side. */
	public static final String CS_SERVER_ACCEPTOR_POOL_SIZE = "ServerAcceptorPoolSize";

	/** Key for the server processor pool size for processing requests and answer on server side. */
	public static final String CS_SERVER_PROCESSOR_POOL_SIZE = "ServerProcessorPoolSize";

	/** Key for the client pool size for sending requests on client side. */
	public static final String CS_CLIENT_POOL_SIZE = "ClientPoolSize";

	/** Key for the caching remote iterator initial alive time in milliseconds. */
	public static final String CS_CACHING_REM_IT_INIT_ALIVE_TIME = "CachingRemItInitAliveTime";

	/** Key for the caching remote iterator alive time extension, after each access, in milliseconds. */
	public static final String CS_CACHING_REM_IT_ALIVE_TIME_EXTENSION = "CachingRemItAliveTimeExtension";

	/** Key for whether to use unsafe operations for netty. */
	public static final String CS_USE_UNSAFE = "UseUnsafe";

	/** Key for the maximum size of the cache for proxy annotations. */
	public static final String CS_PROXY_ANNOT_CACHE_SIZE = "ProxyAnnotationCacheSize";

	/** Key for the maximum time in milliseconds a lazy method value will be used. */
	public static final String CS_PROXY_LAZY_METHOD_VALID_TIME = "ProxyLazyMethodValidTime";

	/** IP address which the server is listening too */
	protected InetAddress serverHostIp = null;

	/** The host name/IP address the server listens on. */
	protected final String host;

	/** The external host name/IP address to reach the server from the outside. */
	protected String extHost;

	/** The logical host name/IP address and optional port to reach the server from the outside. */
	protected String logHost;

	/** Port where the communication service listens for messages */
	protected int port;

	/** Timeout for the client implementation */
	protected final int clientTimeout;

	/** The version of the ADEPT2 platform */
	protected final String version;

	/** Flag wether the server side stacktraces have to be suppressed */
	protected final boolean suppressServerStack;

	/** Flag whether to allow exporting stubs from server site services */
	protected final boolean stubExportAllowed;

	/**
	 * The SSL configuration: Triple of String,String,String<br>
	 * 1: File Path to SLL Certificate <br>
	 * 2: File Name for SSL Certificate <br>
	 * 3: Password for the SSL Certificate
	 */
	protected final Triple<String, String, String> ssl;

	/**
	 * Synchronised map of host names/IP addresses to their actual server address.
	 */
	protected final Map<String, String> hostMapping;

	/** The additional mappings that have been added dynamically, that is, after initialising the service. */
	protected final Collection<String> dynAddedHosts;

	/** The pool size for accepting requests on server side */
	protected final int serverAcceptorSize;

	/** The pool size for processing and answering requests on server side */
	protected final int serverProcessorSize;

	/** The client pool size for sending requests on client side */
	protected final int clientPoolSize;

	/**
	 * Maximum time in milliseconds caching remote iterators returned via stub with late biding will be kept alive after
	 * creation and without access.
	 */
	protected final long cachingRemItInitAliveTime;

	/**
	 * Maximum time in milliseconds caching remote iterators returned via stub with late biding will be extended after each
	 * access.
	 */
	protected final long cachingRemItAliveTimeExt;

	/**
	 * Map for cached proxy annotations which might be used many times. The key is the class whose annotations where retrieved
	 * and the value is the flag whether at least one of the ProxyAllow, ProxyCallback or ServerSideProxyAllow was
	 * configured.
	 */
	protected final Map<Class<?>, Boolean> proxyAnnotCache;

	/**
	 * Map for cached ServerSideProxyAllow annotations which might be used many times. The key is the class whose annotations
	 * where retrieved and the value is the flag whether ServerSideProxyAllow was configured.
	 */
	protected final Map<Class<?>, Boolean> sspAnnotCache;

	/** Interceptor for communication on skeleton side */
	protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> skeletonCommStackInterceptor;
	/** Interceptor for communication on stub side */
	protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> stubCommStackInterceptor;

	/**
	 * Creates the netty communication service by gathering all important configurations.
	 *
	 * @param configuration Netty configuration
	 * @param registryWrapper the registry wrapper
	 *
	 * @throws ConfigurationException if an exception occurred
	 */
	public AbstractNettyCommunicationService(Configuration configuration, Registry registryWrapper)
			throws ConfigurationException {
		this(configuration, configuration.getBoolean(CS_ALLOW_STUB_EXPORT), registryWrapper);
	}

	/**
	 * Creates the netty communication service by gathering all important configurations.
	 *
	 * @param configuration Netty configuration
	 * @param stubExportAllowed Whether to allow exporting server side stubs by this communication service
	 * @param registryWrapper the registry wrapper
	 *
	 * @throws ConfigurationException if an exception occurred
	 */
	@Deprecated(since = "16.0.0", forRemoval = true)
	public AbstractNettyCommunicationService(Configuration configuration, boolean stubExportAllowed,
			Registry registryWrapper) throws ConfigurationException {
		// The constructor only reads and checks configuration and fails fast with a
		// ConfigurationException; no socket is opened here. The actual port, the identifier
		// factory, the exports and the stub factories are built in init.
		super(configuration, registryWrapper, CommunicationService.class);

		String msg = "Configure NettyCommunicationService...";
		logger.info(msg);

		instanceName = registryWrapper.getInstanceName();

		System.setProperty("io.netty.noUnsafe", Boolean.valueOf(!configuration.getBoolean(CS_USE_UNSAFE)).toString());

		version = configuration.getString(CS_VERSION);

		suppressServerStack = configuration.getBoolean(CS_SUPRESS_SERVER_STACK);
		this.stubExportAllowed = stubExportAllowed;

		String hostConf = StringTools.trimToNull(configuration.getString(CS_HOST));
		String extHostConf = StringTools.trimToNull(configuration.getString(CS_EXTERNAL_HOST));
		String logHostConf = StringTools.trimToNull(configuration.getString(CS_LOGICAL_HOST));
		port = configuration.getInt(CS_PORT);

		clientTimeout = configuration.getInt(CS_CLIENT_TIMEOUT);
		msg = String.format("Set client timeout to '%s'.", clientTimeout);
		logger.info(msg);

		SCHEMA_IDENTIFIER = registry.getSimpleInstanceName(registry.getInstanceName());
		msg = String.format("Set SCHEMA_IDENTIFIER to '%s'.", SCHEMA_IDENTIFIER);
		logger.info(msg);

		try {

			// Determine the listening address from the configured host or the default network interface
			if (hostConf != null) {
				Pair<Inet4Address, Byte> pair = NetworkTools.resolveIp4Address(hostConf);
				if (32 <= pair.getSecond().byteValue()) {
					serverHostIp = pair.getFirst();
					host = hostConf;
				} else {
					serverHostIp = NetworkTools.findInterface(pair.getFirst(), pair.getSecond().byteValue());
					host = serverHostIp.getHostName();
				}
				if (!NetworkTools.isLocalAddress(serverHostIp)) {
					if (!hostConf.equals("0.0.0.0")) {
						msg = "The configured host name/ip address '%s' is not valid for the actual machine.";
						msg = String.format(msg, hostConf);
						throw new ConfigurationException(msg);
					} else {
						// When listening on all interfaces, the listening address cannot appear in
						// exported URIs. So either an external host is required, or a logical host
						// that is both enabled and configured.
						if (extHostConf == null && (configuration.getBoolean(CS_NO_LOGICAL_HOST) || logHostConf == null)) {
							msg = "When using host 0.0.0.0 to listen on all network interfaces you need to provide an external "
									+ "host name/IP address or use a logical host.";
							throw new ConfigurationException(msg);
						}
					}
				}
			} else {
				// Without a configured host, the default local address is used and its canonical
				// name becomes the host.
				serverHostIp = InetAddress.getLocalHost();
				msg = "No host name/IP address was configured. Using default network interface '%s' instead.";
				msg = String.format(msg, serverHostIp);
				logger.info(msg);
				host = serverHostIp.getCanonicalHostName();
			}

			// Fallback chain for addressing: the external host defaults to the host.
			if (StringTools.hasValue(extHostConf)) {
				extHost = extHostConf;
			} else {
				extHost = host;
			}

			// The logical host defaults to the external host, so "host -> external -> logical" is
			// the priority. With NoLogicalHost set it stays null, and init then passes no logical
			// port either.
			if (!configuration.getBoolean(CS_NO_LOGICAL_HOST)) {
				if (StringTools.hasValue(logHostConf)) {
					logHost = logHostConf;
				} else {
					logHost = extHost;
				}
			} else {
				logHost = null;
			}

			if (logger.isLoggable(Level.INFO)) {
				msg = "Server configured to listen on '%s' using '%s' as external address, identified as '%s'.";
				msg = String.format(msg, serverHostIp, extHost, logHost);
				logger.info(msg);
			}

		} catch (UnknownHostException e) {
			throw new ConfigurationException("Hostname couldn't be resolved! Cancelling execution!", e);
		} catch (SocketException e) {
			throw new ConfigurationException("SocketException while trying to check whether the configured IP address "
					+ "is from the actual machine.");
		}

		// The SSL settings are only checked when SSL is enabled. Otherwise ssl stays null and the
		// keystore entries are ignored.
		if (configuration.getBoolean(CS_SSL_USAGE)) {
			String sslCertFilePath = configuration.getString(CS_SSL_KEYSTORE_PATH);
			String sslCertFileName = configuration.getString(CS_SSL_KEYSTORE_FILE);

			String sslKeystorePass = null;

			if (!StringTools.hasValue(sslCertFilePath)) {
				msg = String.format("When using ssl, configuring %s is required.", CS_SSL_KEYSTORE_PATH);
				throw new ConfigurationException(msg);
			}

			if (!StringTools.hasValue(sslCertFileName)) {
				msg = String.format("When using ssl, configuring %s is required.", CS_SSL_KEYSTORE_FILE);
				throw new ConfigurationException(msg);
			}

			// Path and file are joined with the platform separator, e.g. "/data" and "cert.jks"
			// give "/data/cert.jks". The file has to exist, be a regular file and be readable
			// already at construction time.
			String fileString = sslCertFilePath.concat(File.separator).concat(sslCertFileName);
			File sslFile = new File(fileString);

			if (!sslFile.exists() || !sslFile.isFile() || !sslFile.canRead()) {
				msg = "The configured ssl certificate file '%s' does not exist or cannot be read.";
				msg = String.format(msg, fileString);
				throw new ConfigurationException(msg);
			}

			try {
				// The keystore password is read through ConfigurationTools rather than taken as a
				// plain string. Any parsing failure aborts configuration.
				sslKeystorePass = ConfigurationTools.parsePassword(configuration, CS_SSL_KEYSTORE_PASS);
			} catch (GeneralSecurityException e) {
				throw new ConfigurationException("The password could not be parsed! Maybe it is not set.", e);
			}

			ssl = new Triple<>(sslCertFilePath, sslCertFileName, sslKeystorePass);
		} else {
			ssl = null;
		}

		// The configured mappings form the base map. Entries added later at runtime are tracked
		// separately in dynAddedHosts, so only those can be removed again.
		hostMapping = readHostMapping(configuration);
		dynAddedHosts = new HashSet<>();

		// set pool sizes
		int processorCount = Runtime.getRuntime().availableProcessors() + 1;

		// 0 means one thread more than the processor count, e.g. 8 processors give 9 threads. 1
		// and negative values are raised to 2, so the acceptor pool never has fewer than 2
		// threads.
		int size = configuration.getInt(CS_SERVER_ACCEPTOR_POOL_SIZE);
		if (size == 0) {
			size = processorCount;
		} else if (1 == size || size < 0) {
			size = 2;
		}
		serverAcceptorSize = size;

		// Unlike the other pools, 0 has no processor-based meaning here: any value below 2,
		// including 0, becomes 2.
		size = configuration.getInt(CS_SERVER_PROCESSOR_POOL_SIZE);
		if (2 > size) {
			size = 2;
		}
		serverProcessorSize = size;

		// Same rule as the acceptor pool: 0 gives processors + 1, while 1 or a negative value
		// gives 2.
		size = configuration.getInt(CS_CLIENT_POOL_SIZE);
		if (size == 0) {
			size = processorCount;
		} else if (1 == size || size < 0) {
			size = 2;
		}
		clientPoolSize = size;

		cachingRemItInitAliveTime = configuration.getLong(CS_CACHING_REM_IT_INIT_ALIVE_TIME);
		// Without an explicit extension, each access extends the lifetime by the initial alive
		// time (80000 ms by default).
		cachingRemItAliveTimeExt = configuration.getLong(CS_CACHING_REM_IT_ALIVE_TIME_EXTENSION, cachingRemItInitAliveTime);

		// A size of 0 or less disables both annotation caches. The null maps are passed on to the
		// stub factories and the invocation stub as they are.
		int cacheSize = configuration.getInt(CS_PROXY_ANNOT_CACHE_SIZE);
		if (cacheSize > 0) {
			proxyAnnotCache = new Cache<>(cacheSize);
			sspAnnotCache = new Cache<>(cacheSize);
		} else {
			proxyAnnotCache = null;
			sspAnnotCache = null;
		}
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		// Authentication has to succeed before anything is built. A failure aborts the service,
		// naming the exported URIs in the message.
		super.init(localExportedUris, globalExportedUris);

		try {
			authenticateService();
		} catch (AuthenticationException ae) {
			String msg = "Failed to authenticate at the local security manager due to wrong "
					+ "authentication data. Check the configuration of the service '%s'";
			msg = String.format(msg, Arrays.toString(localExportedUris));
			throw new AbortServiceException(msg, ae);
		}

		// The server reports the port it actually listens on, which replaces the configured one.
		// It has to happen before the identifier factory is created, since that factory embeds the
		// port. Without a server, the configured port is kept.
		if (server != null) {
			port = server.init();
		}

		// The logical host may carry its own port after the first ':'. For example "node1:7001"
		// gives logHost "node1" and logPort 7001, while "node1" alone gets the real server port.
		// The text after ':' has to be a decimal number. logPort stays -1 only when no logical
		// host is used.
		int logPort = -1;
		if (logHost != null) {
			int sep = logHost.indexOf(':');
			if (sep >= 0) {
				logPort = Integer.parseInt(logHost.substring(sep + 1));
				logHost = logHost.substring(0, sep);
			} else {
				logPort = port;
			}
		}
		// Everything that exports or identifies remote objects below depends on this factory, so
		// it has to be created first.
		roiFactory = new DefaultADEPT2RemoteObjectIdentifierFactory(SCHEMA_IDENTIFIER, extHost, port, logHost, logPort, registry,
				this);

		String infoMessage = String.format("Set communication port to '%s'.", port);
		logger.info(infoMessage);

		serviceExport = new DefaultADEPT2ServiceExport(this, roiFactory, stubExportAllowed, this);

		callbackExport = new DefaultADEPT2CallbackExport<>(roiFactory, this);
		callbackExport.init();

		// The invocation stub receives the ServerSideProxyAllow cache, which may be null when
		// caching is disabled.
		InvocationStub invDelegate = new InvocationStub(this, this, registry.getUniqueNodeName(), version, sspAnnotCache);
		invocationTarget = new ForwardingInvocationTarget(invDelegate, callbackExport, roiFactory);

		// Both stub factories share this one global sequence, so invocation numbers are unique
		// across service and callback stubs.
		AtomicLong invCount = registry.getGlobalSequence("InvocationSequence");

		// The lazy method valid time is read here rather than in the constructor. A value of 0 or
		// less disables reuse of lazy method results.
		long lazyTime = configuration.getLong(CS_PROXY_LAZY_METHOD_VALID_TIME);

		serviceStubFactory = new ServiceInvocationStubFactory(registry, invocationTarget, invCount, lazyTime, cachingRemItInitAliveTime,
				cachingRemItAliveTimeExt, hostMapping, proxyAnnotCache, this);
		callbackStubFactory = new CallbackInvocationStubFactory(invocationTarget, invCount, lazyTime, cachingRemItInitAliveTime,
				cachingRemItAliveTimeExt, proxyAnnotCache, roiFactory, this);
	}

	@Override
	public void start() throws AbortServiceException {
		// Callback export is started before the base service start, so callbacks can be exported
		// as soon as the service counts as started.
		callbackExport.start();

		super.start();
	}

	@Override
	public void shutdown(boolean emergency) {
		// Shutdown order: base service first, then the stub and skeleton stacks, then the server,
		// and the callback export last. Both stacks have to have been set before shutdown is
		// called.
		super.shutdown(emergency);

		stubCommunicationStack.shutdown();
		skeletonCommunicationStack.shutdown();
		// shutting down the client is done, the server can be terminated
		if (server != null) {
			server.shutdown(emergency);
		}

		// Check whether the global event executor is inactive.
		try {
			// With a timeout of 0 this only checks the current state and does not wait. A still
			// active executor is only logged and does not fail the shutdown.
			if (!GlobalEventExecutor.INSTANCE.awaitInactivity(0, TimeUnit.SECONDS)) {
				String msg = "Awaiting the terminaton of the global event executor of server %s:%d failed. It might "
						+ "still be running.";
				msg = String.format(msg, serverHostIp, port);
				logger.warning(msg);
			}
		} catch (InterruptedException ie) {
			String msg = "Interrupted while waiting to shutdown gobal event executor of server %s:%d."
					+ " It might not be terminated.";
			msg = String.format(msg, serverHostIp, port);
			logger.log(Level.WARNING, msg, ie);
		}

		// Callback export is shut down last, after the server no longer accepts requests.
		callbackExport.shutdown(emergency);
	}

	@Override
	public ADEPT2CallbackExport getADEPT2CallbackExport() {
		return callbackExport;
	}

	@Override
	public ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory() {
		return callbackStubFactory;
	}

	@Override
	public ADEPT2ServiceExport getADEPT2ServiceExport() {
		return serviceExport;
	}

	@Override
	public ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory() {
		return serviceStubFactory;
	}

	@Override
	public ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory() {
		return roiFactory;
	}

	@Override
	public CommunicationStack<InvocationMessage, InvocationReplyMessage> getSkeletonCommunicationStack() {
		return skeletonCommunicationStack;
	}

	@Override
	public CommunicationStack<InvocationMessage, InvocationReplyMessage> getStubCommunicationStack() {
		return stubCommunicationStack;
	}

	@Override
	public InvocationTarget getInvocationTarget() {
		return invocationTarget;
	}

	@Override
	public InetAddress getListeningAddress() {
		return serverHostIp;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public boolean isPlatformActive() {
		return registry.registryActive();
	}

	@Override
	public boolean addDynamicHostMapping(ADEPT2Service stub) {
		boolean ret = false;
		// Only JDK proxies backed by the platform's own invocation handler carry a remote
		// identifier. Any other stub adds nothing.
		if (Proxy.isProxyClass(stub.getClass())) {
			InvocationHandler rih = Proxy.getInvocationHandler(stub);
			if (rih instanceof de.bellero.adept2.base.communication.invocation.InvocationHandler) {
				de.bellero.adept2.base.communication.invocation.InvocationHandler<?> ih = (de.bellero.adept2.base.communication.invocation.InvocationHandler<?>) rih;
				String remAuth = ih.getRemoteIdentifier().getAuthority();

				try {
					URI[] claimedRemIds = stub.getURIs();
					for (URI claimedRemId : claimedRemIds) {
						String claimedAuth = claimedRemId.getAuthority();
						if (!remAuth.equals(claimedAuth)) {
							String claimedHost = claimedRemId.getHost();
							// The check and the put have to be atomic, so the map's own lock is
							// held. This lock also guards dynAddedHosts, which is a plain HashSet.
							synchronized (hostMapping) {
								// An existing mapping for the claimed authority, or for its bare
								// host, always takes precedence, so configured mappings are never
								// overwritten.
								if (!hostMapping.containsKey(claimedAuth) && !hostMapping.containsKey(claimedHost)) {
									// use the key only if there is not already a mapping.
									hostMapping.put(claimedAuth, remAuth);
									dynAddedHosts.add(claimedAuth);
									ret = true;
								}
							}
						}
					}
				} catch (ServiceConnectionException e) {
					// NOP: Stub is not connected
				}
			}

		}

		return ret;
	}

	@Override
	public boolean removeDynamicHostMapping(ADEPT2Service stub) {
		boolean ret = false;
		if (stub != null && Proxy.isProxyClass(stub.getClass())) {
			InvocationHandler rih = Proxy.getInvocationHandler(stub);
			if (rih instanceof de.bellero.adept2.base.communication.invocation.InvocationHandler<?>) {
				de.bellero.adept2.base.communication.invocation.InvocationHandler<?> ih = (de.bellero.adept2.base.communication.invocation.InvocationHandler<?>) rih;
				String remAuth = ih.getRemoteIdentifier().getAuthority();

				// Same lock as in addDynamicHostMapping, so that dynAddedHosts and hostMapping
				// stay consistent.
				synchronized (hostMapping) {
					// We have to remove all dyn added keys, that are bound to the specified server.
					for (Iterator<String> dynAddedIt = dynAddedHosts.iterator(); dynAddedIt.hasNext();) {
						String claimedAuth = dynAddedIt.next();
						if (remAuth.equals(hostMapping.get(claimedAuth))) {
							hostMapping.remove(claimedAuth);
							// Removal goes through the iterator, since the set is being iterated.
							dynAddedIt.remove();
							ret = true;
						}
					}
				}

			}
		}
		return ret;
	}

	public String getProtocolName() {
		return SCHEMA_IDENTIFIER;
	}

	/**
	 * Read out the host mappings from the configuration and creates a thread safe map for using them in threads actually.
	 *
	 * @param conf Configuration to read out
	 *
	 * @return thread safe map of mappings
	 */
	protected Map<String, String> readHostMapping(Configuration conf) {
		// Each entry has the form "serverHost = actualHost". It is split at the first '=', and
		// both sides are trimmed and interned. For example " srv:47999 = localhost:4711 " gives
		// key "srv:47999" and value "localhost:4711".
		List<String> list = ConfigurationTools.getList(conf, CS_HOST_MAPPING);
		Map<String, String> ret;
		if (list.size() > 0) {
			ret = new HashMap<>(list.size());
			for (String mapping : list) {
				int sep = mapping.indexOf('=');
				// Entries without '=' or with an empty side are dropped silently. For a duplicate
				// key, the later entry wins.
				if (sep >= 0) {
					String key = StringTools.intern(StringTools.trimToNull(mapping.substring(0, sep)));
					String value = StringTools.intern(StringTools.trimToNull(mapping.substring(sep + 1)));
					if (key != null && value != null) {
						ret.put(key, value);
					}
				}
			}
		} else {
			ret = new HashMap<>();
		}
		// The map is always returned synchronized, even when empty, because dynamic mappings are
		// added to it at runtime.
		return Collections.synchronizedMap(ret);
	}

	/**
	 * Creates a stub communication stack interceptor by looking up the correct implementation. If one was found, it will be
	 * used to intercept the communication between the client and the server.
	 * <p>
	 * Also builds the communication stack.
	 *
	 * @see #getStubCommunicationStack()
	 *
	 * @param stubCommStack The built up communication stack from an implementation.
	 */
	protected void setStubCommStack(CommunicationStack<InvocationMessage, InvocationReplyMessage> stubCommStack) {
		// If the interceptor lookup fails, the given stack is used unwrapped.
		ArgChecks.notNull(stubCommStack, "stubCommStack");

		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor = null;

		try {
			// The double cast through Class<?> is needed because a class literal cannot carry type
			// arguments.
			interceptor = registry.getConfiguredPlugin(createSession(), this, PLUGIN_TYPE_COMM_STACK_INTERCEPTOR,
					(Class<CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage>>) (Class<?>) CommStackInterceptor.class,
					PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR);
			// The field is only assigned when the lookup does not throw. On
			// ServiceNotKnownException it keeps its previous value.
			stubCommStackInterceptor = interceptor;
		} catch (ServiceNotKnownException snke) {
			if (logger.isLoggable(Level.INFO)) {
				String msg = "The stub communication stack interceptor cannot be retrieved. Not using a stub interceptor.";
				logger.log(Level.INFO, msg, snke);
			}
		}

		if (interceptor != null) {
			// The interceptor wraps the given stack, so every outgoing invocation passes it first.
			stubCommunicationStack = new InterceptingCommStack<>(interceptor, stubCommStack);
		} else {
			stubCommunicationStack = stubCommStack;
		}
	}

	/**
	 * Creates a skeleton communication stack interceptor by looking up the correct implementation. If one was found, it will
	 * be used to intercept the communication between the server and the client.
	 *
	 * @see #getSkeletonCommunicationStack()
	 *
	 * @return interceptor for the skeleton communication stack.
	 */
	protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> createSkeletonCommStackInterceptor() {

		// Only looks up the interceptor and does not wrap any stack, so wrapping the skeleton
		// stack is left to the caller.
		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> ret = null;

		try {

			ret = registry.getConfiguredPlugin(createSession(), this, PLUGIN_TYPE_COMM_STACK_INTERCEPTOR,
					(Class<CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage>>) (Class<?>) CommStackInterceptor.class,
					PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR);
		} catch (ServiceNotKnownException snke) {
			if (logger.isLoggable(Level.INFO)) {
				String msg = "The skeleton communication stack interceptor cannot be retrieved. Not using a skeleton interceptor.";
				logger.log(Level.INFO, msg, snke);
			}
		}

		// Unlike the stub side, the field is always overwritten, and becomes null when no
		// interceptor was found.
		skeletonCommStackInterceptor = ret;

		return ret;
	}

	/**
	 * Provides the skeleton communication stack interceptor instance.
	 *
	 * @return null, if no interceptor instance was provided or the interceptor instance.
	 */
	public CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> getSkeletonCommStackInterceptor() {
		return skeletonCommStackInterceptor;
	}

	/**
	 * Provides the stub communication stack interceptor instance.
	 *
	 * @return null, if no interceptor instance was provided or the interceptor instance.
	 */
	public CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> getStubCommStackInterceptor() {
		return stubCommStackInterceptor;
	}

	/**
	 * Set the communication stack. The given stack will be configured to be used by the server.
	 *
	 * @param skelCommStack the stack for the skeleton side
	 */
	protected void setSkeletonCommStack(CommunicationStack<InvocationMessage, InvocationReplyMessage> skelCommStack) {
		// Requires a server, so this is only valid on the server side. The server receives the
		// processor pool size, which is at least 2, together with the stack.
		this.skeletonCommunicationStack = ArgChecks.notNull(skelCommStack, "skelCommStack");
		server.setSkeletonCommStack(serverProcessorSize, skelCommStack);
	}

	@Override
	public List<String> getChangeableConfigurationKeys(SessionToken session) {
		// no configuration can be changed at runtime
		return Collections.<String> emptyList();
	}

	@Override
	public void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException {
		// no configuration can be changed at runtime
	}
}
