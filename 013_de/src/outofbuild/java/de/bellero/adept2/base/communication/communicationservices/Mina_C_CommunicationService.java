/*
 * Sets up a MINA-based invocation service that runs as a client or a server, depending on the
 * boolean "Client" configuration key. The constructor only records the mode. init then builds the
 * transport: a standalone client in client mode, or a server together with its paired client in
 * server mode. It installs an InvocationSkeleton as the skeleton stack and that client as the stub
 * stack. In client mode the service asks for a global service export; setExportService creates it
 * once, and shutdown closes it after the base shutdown.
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
import de.bellero.adept2.base.communication.mina.single.Mina_C_Client;
import de.bellero.adept2.base.communication.mina.single.Mina_C_Server;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.function.Supplier;

import org.apache.commons.configuration2.Configuration;

/**
 * Singular mina C communication service.
 */
public class Mina_C_CommunicationService extends
		AbstractMinaCommunicationService<InvocationMessage, InvocationReplyMessage> implements GlobalServiceExportConsumer

{
	/**
	 * Encodes the mode: an empty string means client mode and null means server mode. In client
	 * mode init replaces it with the real id "<uuid>:0", which setExportService passes to the
	 * export.
	 */
	private String						clientId;
	/**
	 * Volatile because requiresGlobalServiceExport reads it without a lock, while the synchronized
	 * setExportService writes false to it.
	 */
	private volatile boolean			globalExportServiceRequired;
	private final String				instanceName;

	/**
	 * Creates the communication service from the given configuration.
	 */
	public Mina_C_CommunicationService(Configuration configuration, Registry registryWrapper) throws ConfigurationException {
		super(configuration, registryWrapper);
		clientId = configuration.getBoolean("Client") ? "" : null;
		globalExportServiceRequired = clientId != null;
		instanceName = registryWrapper.getInstanceName();
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		CommunicationStack<InvocationMessage, InvocationReplyMessage> client;
		// Client mode has no listening endpoint, so a random UUID stands in as the host and the
		// port is 0. That yields a clientId such as "<uuid>:0".
		if (clientId != null) {
			extHost = UUIDTools.createRandomUUID().toString();
			port = 0;
			clientId = extHost + ":" + port;
			client = new Mina_C_Client(instanceName, clientTimeout, useSSL, sslCertFileName, sslKeystorePass, clientId, hostMapping,
					this, clientPoolSize);
		} else {
			// In server mode the server owns the listening address and port, and its paired client
			// carries outgoing calls.
			Mina_C_Server serv = new Mina_C_Server(instanceName, serverHostIP, port, clientTimeout, useSSL, sslCertFilePath,
					sslCertFileName, sslKeystorePass, this, serverPoolSize);
			client = serv.getCorrespondingClient();
			server = serv;
		}

		// Runs only after extHost, port and server are set for the chosen mode, and before either
		// stack is installed.
		super.init(localExportedUris, globalExportedUris);
		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor = createSkeletonCommStackInterceptor();
		setSkeletonCommStack(new InvocationSkeleton(this, interceptor, suppressServerStack, sspAnnotCache, this));
		setStubCommStack(client);
	}

	@Override
	public void shutdown(boolean emergency) {
		super.shutdown(emergency);
		// An export that setExportService never created leaves the field failing this check, so
		// nothing extra is closed then.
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
		// Makes creation one-shot. The first call in client mode builds the export with the final
		// clientId and clears the flag, so later calls do nothing. In server mode the flag starts
		// false, so no export is ever built here.
		if (requiresGlobalServiceExport()) {
			this.serviceExport = new DefaultOneConnServiceExport(this, sfProvider, clusterName, clientId, globRegProvider,
					getADEPT2RemoteObjectIdentifierFactory(), this.registry, this);
			this.globalExportServiceRequired = false;
		}
	}
}
