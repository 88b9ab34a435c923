/*
 * Provides the same client/server MINA invocation service as the plain variant, but its transport
 * carries byte arrays that XStream converts to and from invocation messages. The constructor reads
 * the allowed XStream wildcard types and the "Client" mode flag. init builds the raw transport for
 * the mode and runs the base init. It then wraps the InvocationSkeleton in an XStream
 * deserialiser/serialiser for the skeleton stack, and wraps the raw client in an XStream
 * serialiser/deserialiser for the stub stack. Both wrappers get the same wildcard list. In client
 * mode a single global service export is created on the first setExportService call and closed on
 * shutdown.
 */
package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.GlobalRegistryServiceProvider;
import de.bellero.adept2.base.communication.GlobalServiceExportConsumer;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultOneConnServiceExport;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationSkeleton;
import de.bellero.adept2.base.communication.mina.single.xs.Mina_C_XSClient;
import de.bellero.adept2.base.communication.mina.single.xs.Mina_C_XSServer;
import de.bellero.adept2.base.communication.serialisation.XStreamDeserialiserSerialiser;
import de.bellero.adept2.base.communication.serialisation.XStreamSerialiserDeserialiser;
import de.bellero.adept2.base.communication.serialisation.XStreamTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.Collection;
import java.util.function.Supplier;

import org.apache.commons.configuration2.Configuration;

/**
 * Declares the one extra configuration property this class reads. Per its description, each list
 * element is a wildcard over package or class names.
 */
@ConfigurationDescription(properties = {
		@Property(name = Mina_C_XSCommunicationService.CONF_ALLOWED_WILDCARD_TYPES, defaultNull = true, description = "The list of types that are allowed to be transferred by XStream. "
				+ "The list elements have to be wildcards on the package/class names.") })
public class Mina_C_XSCommunicationService extends AbstractMinaCommunicationService<byte[], byte[]> implements GlobalServiceExportConsumer
{
	/**
	 * The configuration parameter defining the name for allowed wildcard types of XStream
	 */
	public static final String		CONF_ALLOWED_WILDCARD_TYPES	= "XStream.AllowedWildcardTypes";

	// Passed unchanged to both XStreamTools instances built in init, so the skeleton and stub
	// sides share one type allowance.
	private final Collection<String>	allowedWildcardTypes;

	// An empty string marks client mode and null marks server mode. In client mode init overwrites
	// it with "<uuid>:0", the id used for the global export.
	private String								clientId;
	// Volatile so the unsynchronized requiresGlobalServiceExport sees the false stored by
	// synchronized setExportService.
	private volatile boolean			globalExportServiceRequired;

	/**
	 * Creates the communication service from the given configuration.
	 * 
	 * @throws ConfigurationException 
	 */
	public Mina_C_XSCommunicationService(Configuration configuration, Registry registryWrapper) throws ConfigurationException {
		super(configuration, registryWrapper);
		this.allowedWildcardTypes = ConfigurationTools.getList(configuration, CONF_ALLOWED_WILDCARD_TYPES);
		clientId = configuration.getBoolean("Client") ? "" : null;
		this.globalExportServiceRequired = clientId != null;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		// Unlike the plain variant, this one reads the instance name at init time rather than in
		// the constructor.
		String instName = registry.getInstanceName();
		CommunicationStack<byte[], byte[]> client;
		// Client mode: a random UUID host and port 0 give a clientId such as "<uuid>:0" for the
		// byte-array client.
		if (clientId != null) {
			extHost = UUIDTools.createRandomUUID().toString();
			port = 0;
			clientId = extHost + ":" + port;
			client = new Mina_C_XSClient(instName, clientTimeout, useSSL, sslCertFileName, sslKeystorePass, clientId, hostMapping, this,
					clientPoolSize);
		} else {
			// Server mode: the server listens on the configured address and port, and its paired
			// client handles outgoing byte-array traffic.
			Mina_C_XSServer serv = new Mina_C_XSServer(instName, serverHostIP, port, clientTimeout, useSSL, sslCertFilePath,
					sslCertFileName, sslKeystorePass, this, serverPoolSize);
			client = serv.getCorrespondingClient();
			server = serv;
		}

		// Called only after extHost, port and server reflect the chosen mode, and before the
		// XStream-wrapped stacks are installed.
		super.init(localExportedUris, globalExportedUris);
		// Each side gets its own XStreamTools with the type arguments swapped, because the
		// skeleton side takes requests in and sends replies out, while the stub side does the
		// reverse.
		XStreamTools<InvocationReplyMessage, InvocationMessage> xStreamDS = new XStreamTools<>(this, allowedWildcardTypes);

		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor = createSkeletonCommStackInterceptor();
		InvocationSkeleton skeleton = new InvocationSkeleton(this, interceptor, suppressServerStack, sspAnnotCache, this);
		// The skeleton stack must take byte arrays, so the typed skeleton is wrapped in a layer
		// that turns incoming bytes into an InvocationMessage and the reply back into bytes.
		this.setSkeletonCommStack(new XStreamDeserialiserSerialiser<InvocationMessage, InvocationReplyMessage>(skeleton, xStreamDS, this));

		XStreamTools<InvocationMessage, InvocationReplyMessage> xStreamSD = new XStreamTools<>(this, allowedWildcardTypes);
		// The stub stack wraps the byte-array client, so callers pass an InvocationMessage and
		// receive an InvocationReplyMessage while only bytes cross the transport.
		this.setStubCommStack(new XStreamSerialiserDeserialiser<InvocationMessage, InvocationReplyMessage>(client, xStreamSD, this));
	}

	@Override
	public void shutdown(boolean emergency) {
		super.shutdown(emergency);
		// The check also fails when no export was created, as in server mode, so only a created
		// export is shut down.
		if (serviceExport instanceof DefaultOneConnServiceExport) {
			((DefaultOneConnServiceExport) serviceExport).shutdown(emergency);
		}
	}

	@Override
	public boolean requiresGlobalServiceExport() {
		return globalExportServiceRequired;
	}

	@Override
	public synchronized void setExportService(Supplier<SessionFactory> sfProvider, String clusterName,
			GlobalRegistryServiceProvider globRegProvider) throws ServiceNotKnownException {
		// One-shot: the first call in client mode builds the export and clears the flag, so
		// repeated calls do nothing. In server mode the flag is false from construction, so no
		// export is ever made.
		if (requiresGlobalServiceExport()) {
			this.serviceExport = new DefaultOneConnServiceExport(this, sfProvider, clusterName, clientId, globRegProvider,
					getADEPT2RemoteObjectIdentifierFactory(), this.registry, this);
			this.globalExportServiceRequired = false;
		}
	}
}
