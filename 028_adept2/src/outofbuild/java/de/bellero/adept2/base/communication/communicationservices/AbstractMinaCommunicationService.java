/*
 * Holds the shared configuration and wiring for a socket-based communication service that acts as
 * a client and, when a subclass supplies a server, also as a server. The constructor reads and
 * checks the host, port, SSL, host-mapping and pool settings, and creates the service and callback
 * exports. init then authenticates the service and initializes the server if one is set, adopting
 * the port it reports. It also builds the remote object identifier factory, the forwarding
 * invocation target, and the service and callback stub factories, which share one global
 * invocation counter. A subclass must assign server before calling init and must install both
 * stacks through setStubCommStack and setSkeletonCommStack, because shutdown stops both; the
 * interceptors for either stack are optional registry plugins.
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
import de.bellero.adept2.base.communication.mina.AbstractMinaServer;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The property names here match the CS_ constants declared below. The three documentationOnly
 * entries describe global plugin settings that the registry resolves; this service's configuration
 * does not read them.
 */
@ConfigurationDescription(properties = {
		@Property(
				name = "Host",
				type = Property.Type.STRING, 
				description = "This configuration entry is used to set the address of the server. It can be either a host name or an IP "
						+ "address. But it has to be valid for the current machine. Validity will be checked when starting. "
						+ "You can use 0.0.0.0 to listen on all available network interfaces. In this case you have to provide "
						+ "an external host name/IP address! If nothing is provided, the default address of the actual machine will be used."
		),
		@Property(
				name = "Port",
				type = Property.Type.INT,
				defaultValue = "50001",
				description = "This property is used to set the port where the socket should listen for incoming messages. The default port is '50001'."
		),
		@Property(
				name = "ExternalHost",
				type = Property.Type.STRING, 
				description = "This configuration entry is used to set the external host name/IP address of the server. This will be used "
						+ "in exported URIs with which clients connect to the server. It can be a host name or an IP address. "
						+ "No validity will be checked so make sure that clients can connect to this address and their requests "
						+ "will be forwarded appropriately to the server. If nothing is provided, the host name/IP address "
						+ "determined from the network interfaces will be used."
		),
		@Property(
				name = "ClientTimeout", 
				type = Property.Type.LONG, 
				defaultValue = "60000", 
				description = "The time in milliseconds [ms] the MinaClient waits for server responses. The default timeout is 60 seconds."
		),
		@Property(
				name = "Version", 
				type = Property.Type.STRING, 
				defaultValue = "Release2.0.0", 
				description = "This property is used to set the version of the applications. The communication will check, if "
						+ "the version matches, to prohibit possible mismatches in the API."
		),
		@Property(
				name = "SuppressServerStack", 
				type = Property.Type.BOOLEAN, 
				defaultValue = "false",
				description = "This property determines whether to suppress the stacks from exceptions occurring on the server side. The stack elements from the client will always be visible."
		),
		@Property(
				name = "KeystorePath", 
				type = Property.Type.STRING,
				defaultValue = "${arflow:arflow.datadir}", 
				description = "This property is used to set the certificate path that is used for the ssl encryption of the communication. The default value is the arflow.datadir."
		),
		@Property(
				name = "KeystoreFile", 
				type = Property.Type.STRING,
				defaultValue = "cert.jks",
				description = "This property is used to set the certificate file that is used for the ssl encryption of the communication."
		),
		@Property(
				name = "KeystorePass",
				type = Property.Type.STRING,
				defaultValue = "0HoviMg4O3eeKW5kfmLJaI3x8vGG+bzEsjKRdYsIIoY7+8NsB+Dn2BjMhDvkhpOv9pHWuNtiKpOxKKmv9QjvRA+/jdCMZx6ebnZQNECdTiI6DuvyzuAYaZVPx3XefQS4J4lu60BlRg7ftxYr4FuMGwvEEqOOEacL8JOFXXV8IibJdeoS4elqiz5pOKwr2N04Z68BSYc27qTHsopzRA93beNuxEipZ2F/mB/bSe5ZFGQMYvxx6p57GyaE2o6hj/0j/GgUHJtKEWrYUu99lqxvax7Ym0LFnRjJzU8Z/cIQgh22pgYmSYweKKWAmKyrVrW4ypGwlin1ZSEGaB97cxCd5Q==",
				description = "This property is used to set the certificate password that is needed for the ssl encryption."
		),
		@Property(
				name = "UseSSL", 
				type = Property.Type.BOOLEAN,
				defaultValue = "false",
				description = "This property is used to signal, whether ssl encryption should be used or not."
		),
		@Property(
				name = "Client", 
				type = Property.Type.BOOLEAN, 
				isRequired = true,
				description = "This property is used to signal, whether this service is used on client or on server side."
		),
		@Property(
				name = "HostMapping",
				type = Property.Type.STRING,
				defaultValue = "",
				defaultNull = true,
				description = "The mapping of host names/IP addresses used by the server and the corresponding host names/IP addresses which to use "
						+ "instead. This allows for instance to map the URIs provided by the server to a local URI using SSH port forwarding. The "
						+ "mapping is a list of string pairs whereas each pair is separated by '=', that is, [serverIP] = [actualIP]. The host names/IP addresses "
						+ "may have an appended port. If either side has a port, the other side also has to have a port, e. g. "
						+ "app-server.example:47999 = locahost:4711."
		),
		@Property(
				name = "ServerPoolSize",
				type = Property.Type.INT,
				defaultValue = "40",
				description = "The amount of threads used for processing and answering requests on server side."
		),
		@Property(
				name = "ClientPoolSize",
				type = Property.Type.INT,
				defaultValue = "10",
				description = "The amount of threads used for processing and answering requests on client side."
		),
		@Property(
				name = "Instances.CommStackInterceptor",
				documentationOnly = true,
				description = "This is a global configuration, two instances are expected: StubInterceptor and SkeletonInterceptor. Either one can be "
						+ "skipped. When declaring one or both of them, also add the corresponding Implementations."
		),
		@Property(
				name = "StubInterceptor.Implementation",
				documentationOnly = true,
				description = "This is a global configuration, add your own implementation class which either implements de.bellero.adept2.base.communication.CommStackInterceptor or "
						+ "extends de.bellero.adept2.base.communication.defaultimplementation.DefaultCommStackInterceptor. This class will be intercept all outgoing communication."
		),
		@Property(
				name = "SkeletonInterceptor.Implementation",
				documentationOnly = true,
				description = "This is a global configuration, add your own implementation class which either implements de.bellero.adept2.base.communication.CommStackInterceptor or "
						+ "extends de.bellero.adept2.base.communication.defaultimplementation.DefaultCommStackInterceptor. This class will be intercept all incoming communication."
		)
})

public abstract class AbstractMinaCommunicationService<I, O> extends AbstractAuthenticatedService implements CommunicationService<I, O, InvocationMessage, InvocationReplyMessage> {
	
	// Plugin type under which both stack interceptors are looked up; the next two constants are
	// the instance names that select the stub or the skeleton interceptor.
	public static final String PLUGIN_TYPE_COMM_STACK_INTERCEPTOR = "CommStackInterceptor";
	public static final String PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR = "StubInterceptor";
	public static final String PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR = "SkeletonInterceptor";
	
	// common attributes for server and client side
	protected ADEPT2RemoteObjectIdentifierFactory roiFactory;
	// Created at the end of the constructor, whereas roiFactory and both stub factories are only
	// assigned in init, so those getters return null before init.
	protected ADEPT2ServiceExport serviceExport;
	private ADEPT2StubFactory<ADEPT2Service> serviceStubFactory;
	
	// Created in the constructor and handed to the forwarding invocation target in init, so
	// incoming callback invocations are resolved against the same export that
	// getADEPT2CallbackExport hands out.
	private final ADEPT2CallbackExport callbackExport;
	
	private ADEPT2StubFactory<Object> callbackStubFactory;
	
	// the entry point for incoming messages
	protected ForwardingInvocationTarget invocationTarget;
	
	// the communication stacks
	private CommunicationStack<InvocationMessage, InvocationReplyMessage> stubCommunicationStack;
	// Installed by a subclass through setSkeletonCommStack and, unlike the stub stack, never
	// wrapped here; a skeleton interceptor is passed into the stack by the subclass instead.
	private CommunicationStack<I, O> skeletonCommunicationStack;
	
	// only server side
	protected AbstractMinaServer<?, ?> server;
	
	// the scheme used by the remote object identifier factory
	private final String SCHEMA_IDENTIFIER;
	
	public static final String CS_HOST = "Host";
	public static final String CS_PORT = "Port";
	public static final String CS_EXTERNAL_HOST = "ExternalHost";
	public static final String CS_CLIENT_TIMEOUT = "ClientTimeout";
	public static final String CS_VERSION = "Version";
	public static final String CS_SUPRESS_SERVER_STACK = "SuppressServerStack";
	public static final String CS_SSL_KEYSTORE_PATH = "KeystorePath";
	public static final String CS_SSL_KEYSTORE_FILE = "KeystoreFile";
	public static final String CS_SSL_KEYSTORE_PASS = "KeystorePass";
	public static final String CS_SSL_USAGE = "UseSSL";
	public static final String CS_CLIENT = "Client";
	public static final String CS_HOST_MAPPING = "HostMapping";
	public static final String CS_SERVER_POOL_SIZE = "ServerPoolSize";
	public static final String CS_CLIENT_POOL_SIZE = "ClientPoolSize";

	// Resolved in the constructor, either from Host or from the local host; it is handed to the
	// server and returned by getListeningAddress.
	protected InetAddress serverHostIP = null;
	protected final String host;
	// Host written into exported identifiers; equal to host unless ExternalHost is configured.
	protected String extHost;
	// Starts as the configured Port but is overwritten in init with the port the server reports,
	// so exported identifiers carry the port actually in use.
	protected int port;
	protected final long clientTimeout;
	protected final String version;
	protected final boolean suppressServerStack;
	protected final boolean useSSL;
	protected final String sslCertFilePath;
	protected final String sslCertFileName;
	protected final String sslKeystorePass;
	// Unmodifiable map from a server-side host (optionally with port) to the host to use instead,
	// built by readHostMapping; empty when nothing is configured.
	protected final Map<String, String> hostMapping;
	protected final int serverPoolSize;
	protected final int clientPoolSize;

	// Set by createSkeletonCommStackInterceptor to whatever the lookup returned, including null.
	protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> skeletonCommStackInterceptor;
	// Set by setStubCommStack only when the plugin lookup succeeds; otherwise it keeps its
	// previous value.
	protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> stubCommStackInterceptor;

	
	public
	AbstractMinaCommunicationService(Configuration configuration, Registry registryWrapper) throws ConfigurationException {
		
		// The base class provides the registry field used just below to derive SCHEMA_IDENTIFIER.
		super(configuration, registryWrapper, CommunicationService.class);
		
		String msg = "Configure MinaCommunicationService...";
		logger.info(msg);
		
		// Read configuration
		this.version = configuration.getString(CS_VERSION);
		this.suppressServerStack = configuration.getBoolean(CS_SUPRESS_SERVER_STACK);
		
		// Blank Host and ExternalHost values become null, so the branches below treat them as not
		// configured.
		String hostConf = StringTools.trimToNull(configuration.getString(CS_HOST));
		String extHostConf = StringTools.trimToNull(configuration.getString(CS_EXTERNAL_HOST));
		this.port = configuration.getInt(CS_PORT);
		this.clientTimeout = configuration.getLong(CS_CLIENT_TIMEOUT);
		
		msg = String.format("Set client timeout to '%s'.", this.clientTimeout);
		logger.info(msg);

		// The scheme of exported identifiers and the protocol name is the registry's simple
		// instance name.
		this.SCHEMA_IDENTIFIER = this.registry.getSimpleInstanceName(this.registry.getInstanceName());
		msg = String.format("Set SCHEMA_IDENTIFIER to '%s'.", this.SCHEMA_IDENTIFIER);
		logger.info(msg);
		
		try {
			if (null != hostConf) {
				// set host to configured host name/IP address
				this.host = hostConf;
				// A host that cannot be resolved raises UnknownHostException, which is turned into
				// a ConfigurationException below.
				this.serverHostIP = InetAddress.getByName(hostConf);
				
				// A configured host that matches no local interface address is only accepted when
				// it is the wildcard address, which is normally not listed on any interface. Even
				// then an external host is required, because clients cannot connect to the
				// wildcard address.
				if (this.isRemoteAddress(this.serverHostIP)) {
					// 0.0.0.0 means we listen on all network interfaces, so we can accept external hosts
					// otherwise we are bound the the configured hostname/ip address
					if (!hostConf.equals("0.0.0.0")) {
						msg = "The configured host name/ip address '%s' is not valid for the actual machine.";
						msg = String.format(msg, hostConf);
						throw new ConfigurationException(msg);
					}
					else {
						if (extHostConf == null) {
							msg = "When using host 0.0.0.0 to listen on all network interfaces you need to provide an external host name/IP address.";
							throw new ConfigurationException(msg);
						}
					}
				}
			}
			else {
				// no host name/IP address was configured, use the address of the default local network interface
				this.serverHostIP = InetAddress.getLocalHost();
				
				msg = "No host name/IP address was configured. Using default network interface '%s' instead.";
				msg = String.format(msg, this.serverHostIP);
				logger.info(msg);
				
				// Without a configured Host, host becomes the canonical name of the local address,
				// and it also becomes the external host unless ExternalHost is set.
				this.host = this.serverHostIP.getCanonicalHostName();
			}
			if (StringTools.hasValue(extHostConf)) {
				this.extHost = extHostConf;
			}
			else {
				// no external host name/IP address was confiured, use the address that we found from the network interfaces
				this.extHost = this.host;
			}
			if (this.logger.isLoggable(Level.INFO)) {
				msg = "Server configured to listen on '%s' using '%s' as external address.";
				msg = String.format(msg, this.serverHostIP, this.extHost);
				this.logger.info(msg);
			}
		} catch ( UnknownHostException e ) {
			throw new ConfigurationException("Hostname couldn't be resolved! Cancelling execution!", e);
		} catch (SocketException e) {
			// Raised when enumerating the network interfaces in isRemoteAddress fails.
			throw new ConfigurationException("SocketException while trying to check whether the configured IP address is from the actual machine.");
		}
		
		this.useSSL = configuration.getBoolean(CS_SSL_USAGE);
		this.sslCertFilePath = configuration.getString(CS_SSL_KEYSTORE_PATH);
		this.sslCertFileName = configuration.getString(CS_SSL_KEYSTORE_FILE);
		
		// Keystore path and file are checked only when SSL is enabled; without SSL they may be
		// empty.
		if (this.useSSL) {
			if ( !StringTools.hasValue(this.sslCertFilePath)) {
				msg = String.format("When using ssl, configuring %s is required.", CS_SSL_KEYSTORE_PATH);
				throw new ConfigurationException(msg);
			}
			if ( !StringTools.hasValue(this.sslCertFileName)) {
				msg = String.format("When using ssl, configuring %s is required.", CS_SSL_KEYSTORE_FILE);
				throw new ConfigurationException(msg);
			}
		}
		
		try {
			// The password is parsed even when UseSSL is false, so an unparsable value fails
			// construction either way.
			this.sslKeystorePass = ConfigurationTools.parsePassword(configuration, CS_SSL_KEYSTORE_PASS);
		}
		catch (GeneralSecurityException gse) {
			throw new ConfigurationException("The password could not be parsed! Maybe it is not set.", gse);
		}
		
		this.hostMapping = readHostMapping(configuration);
		
		// Both pool sizes are passed on by the subclass, the server size to the server and the
		// client size nowhere in this class.
		this.serverPoolSize = configuration.getInt(CS_SERVER_POOL_SIZE);
		this.clientPoolSize = configuration.getInt(CS_CLIENT_POOL_SIZE);
		
		// Both exports receive this service for both constructor parameters and exist from
		// construction on, before init has built the factories.
		this.serviceExport = new DefaultADEPT2ServiceExport(this, this);
		this.callbackExport = new DefaultADEPT2CallbackExport(this, this);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		
		// Base init runs first, then authentication; wrong authentication data aborts the service
		// with the local exported URIs in the message.
		super.init(localExportedUris, globalExportedUris);
		
		try {
			this.authenticateService();
		} catch ( AuthenticationException ae ) {
			String msg = "Failed to authenticate at the local security manager due to wrong authentication data. Check the configuration of the service '%s'";
			msg = String.format(msg, Arrays.toString(localExportedUris));
			throw new AbortServiceException(msg, ae);
		}
		
		// server is set only by subclasses that serve, and only if they assign it before calling
		// this method; otherwise no server is initialized and the configured port stays in use.
		if ( this.server != null ) {
			this.server.init();
			this.port = this.server.getPort();
		}

		// Built from the scheme, the external host and the final port, so it must come after the
		// server has reported its port.
		this.roiFactory = new DefaultADEPT2RemoteObjectIdentifierFactory(SCHEMA_IDENTIFIER, this.extHost, this.port, this);
		
		String infoMessage = String.format("Set communication port to '%s'.", this.port);
		this.logger.info(infoMessage);
		
		// Outgoing invocations carry the registry's unique node name and the configured version;
		// the forwarding target combines this stub with the callback export and roiFactory.
		InvocationStub invDelegate = new InvocationStub(this, this, this.registry.getUniqueNodeName(), version);
		this.invocationTarget = new ForwardingInvocationTarget(invDelegate, this.callbackExport, this.roiFactory);
		
		// One global counter is shared by both stub factories, so service and callback invocations
		// draw their numbers from a single sequence.
		AtomicLong invCount = this.registry.getGlobalSequence("InvocationSequence");
		// The host mapping is passed in so service stubs can apply the HostMapping setting to the
		// addresses they connect to.
		this.serviceStubFactory = new ServiceInvocationStubFactory(this.registry, this.invocationTarget, invCount, this.hostMapping, this);
		
		this.callbackStubFactory = new CallbackInvocationStubFactory(this.invocationTarget, invCount, this);
	}
	
	@Override
	public void start() throws AbortServiceException {
		// Adds nothing to the base start; the server was already initialized in init.
		super.start();
	}
	
	@Override
	public void shutdown(boolean emergency) {
		// Stops the base service, then both stacks, then the server, choosing a normal or an
		// emergency server shutdown from the flag. Both stacks must have been installed by the
		// subclass before this is called.
		super.shutdown(emergency);
		this.stubCommunicationStack.shutdown();
		this.skeletonCommunicationStack.shutdown();
		if ( this.server != null ) {
			if ( !emergency )
				this.server.normalShutdown();
			else
				this.server.emergencyShutdown();
		}
	}

	@Override
	public ADEPT2CallbackExport getADEPT2CallbackExport() {
		return this.callbackExport;
	}

	@Override
	public ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory() {
		// Null until init has run, like the service stub factory and the identifier factory.
		return this.callbackStubFactory;
	}

	@Override
	public ADEPT2ServiceExport getADEPT2ServiceExport() {
		return this.serviceExport;
	}

	@Override
	public ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory() {
		return this.serviceStubFactory;
	}

	@Override
	public ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory() {
		return this.roiFactory;
	}

	@Override
	public CommunicationStack<I, O> getSkeletonCommunicationStack() {
		return this.skeletonCommunicationStack;
	}

	@Override
	public CommunicationStack<InvocationMessage, InvocationReplyMessage> getStubCommunicationStack() {
		return this.stubCommunicationStack;
	}

	@Override
	public InvocationTarget getInvocationTarget() {
		return this.invocationTarget;
	}

	@Override
	public InetAddress getListeningAddress() {
		// May be the wildcard address when Host is configured that way; clients are given extHost
		// instead.
		return this.serverHostIP;
	}

	@Override
	public String getVersion() {
		return this.version;
	}

	/**
	 * @return The path, where the certificate for the ssl encryption is stored.
	 */
	public String getCertificatePath() {
		return this.sslCertFilePath;
	}

	// Same value as the scheme of exported identifiers, namely the registry's simple instance
	// name.
	public String getProtocolName() {
		return this.SCHEMA_IDENTIFIER;
	}

	// Parses HostMapping entries of the form "server = actual". For example, " srv:47999 =
	// localhost:4711 " yields the key "srv:47999" and the value "localhost:4711", both trimmed and
	// interned.
	protected Map<String, String> readHostMapping(Configuration conf) {
		List<String> list = ConfigurationTools.getList(conf, CS_HOST_MAPPING);
		
		Map<String, String> ret;
		
		// An empty list yields an immutable empty map instead of a new HashMap.
		if ( 0 < list.size() ) {
			ret = new HashMap<>(list.size());
			for ( String mapping : list ) {
				// Splits at the first '=', so "a=b=c" maps "a" to "b=c"; entries without '=' are
				// ignored.
				int sep = mapping.indexOf('=');
				if ( 0 <= sep ) {
					String key = StringTools.intern(StringTools.trimToNull(mapping.substring(0, sep)));
					String value = StringTools.intern(StringTools.trimToNull(mapping.substring(sep + 1)));
					// A pair is dropped when either side is blank, for example "srv=". On
					// duplicate keys the later entry wins.
					if ( key != null && value != null )
						ret.put(key, value);
				}
			}
			ret = Collections.unmodifiableMap(ret);
		}
		else {
			ret = Collections.emptyMap();
		}
		
		return ret;
	}
	
	protected void setStubCommStack( CommunicationStack<InvocationMessage, InvocationReplyMessage> stubCommStack ) {
		// A null stack is rejected before any plugin lookup happens.
		ArgChecks.notNull(stubCommStack, "stubCommStack");
		
		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor = null;
		
		try {
			// Looks up the stub interceptor with a fresh session. If it is not known, the failure
			// is logged and the plain stack is used unchanged.
			interceptor = this.registry.getConfiguredPlugin(this.createSession(), this, PLUGIN_TYPE_COMM_STACK_INTERCEPTOR, CommStackInterceptor.class, PLUGIN_TYPE_COMM_STACK_STUB_INTERCEPTOR);
			this.stubCommStackInterceptor = interceptor;
		}
		catch (ServiceNotKnownException snke) {
			if ( this.logger.isLoggable(Level.INFO) ) {
				String msg = "The stub communication stack interceptor cannot be retrieved. Not using a stub interceptor.";
				this.logger.log(Level.INFO, msg, snke);
			}
		}
		
		// When an interceptor exists, the installed stack wraps the given one, so the interceptor
		// is applied to every outgoing invocation.
		if ( null != interceptor )
			this.stubCommunicationStack = new InterceptingCommStack<>(interceptor, stubCommStack);
		else
			this.stubCommunicationStack = stubCommStack;
	}

	// Returns null when no skeleton interceptor is configured; the caller decides how to apply it,
	// and the subclass passes it into its skeleton.
	protected CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> createSkeletonCommStackInterceptor() {
		
		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> ret = null;
		
		try {
			ret = this.registry.getConfiguredPlugin(this.createSession(), this, PLUGIN_TYPE_COMM_STACK_INTERCEPTOR, CommStackInterceptor.class, PLUGIN_TYPE_COMM_STACK_SKELETON_INTERCEPTOR);
		}
		catch (ServiceNotKnownException snke) {
			if ( this.logger.isLoggable(Level.INFO) ) {
				String msg = "The skeleton communication stack interceptor cannot be retrieved. Not using a skeleton interceptor.";
				this.logger.log(Level.INFO, msg, snke);
			}
		}
		
		// Stored even when null, so the getter reflects the latest lookup.
		this.skeletonCommStackInterceptor = ret;
		
		return ret;
	}
	
	// Null until createSkeletonCommStackInterceptor has run or when no interceptor is configured.
	public CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> getSkeletonCommStackInterceptor(){
		return this.skeletonCommStackInterceptor;
	}
	
	public CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> getStubCommStackInterceptor(){
		return this.stubCommStackInterceptor;
	}
	
	protected void setSkeletonCommStack( CommunicationStack<I, O> skelCommStack ) {
		ArgChecks.notNull(skelCommStack, "skelCommStack");
		// Stored as given; any interceptor must already be built into this stack.
		this.skeletonCommunicationStack = skelCommStack;
	}
	
	
	/**
	 * Checks a given {@link InetAddress} whether it is contained in the IP list of any network interface.
	 * 
	 * @param ipToCheck The address to check for.
	 * @return <i>true</i>, if the ip address is remote, <i>false </i> otherwise.
	 * @throws SocketException If an I/O error occurrs.
	 */
	private boolean isRemoteAddress(InetAddress ipToCheck) throws SocketException {
		// Compares the address against every address of every network interface, so a loopback
		// address, for example, matches the loopback interface and counts as local.
		Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
		
		// Starts as remote until a match is found; with no interfaces at all, every address counts
		// as remote.
		boolean remoteAddress = true;
		while (networkInterfaces.hasMoreElements() && remoteAddress) {
			NetworkInterface iface = networkInterfaces.nextElement();
			Enumeration<InetAddress> addresses = iface.getInetAddresses();
			
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				if (address.equals(ipToCheck)) {
					remoteAddress = false;
					// The break leaves only the inner loop; the outer loop's condition then stops
					// the search, because remoteAddress is now false.
					break;
				}
			}
		}
		return remoteAddress;
	}
	
}
