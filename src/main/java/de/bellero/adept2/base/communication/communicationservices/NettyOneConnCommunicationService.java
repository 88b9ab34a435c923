package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.GlobalRegistryServiceProvider;
import de.bellero.adept2.base.communication.GlobalServiceExportConsumer;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultOneConnServiceExport;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationSkeleton;
import de.bellero.adept2.base.communication.netty.NettyOneConnClient;
import de.bellero.adept2.base.communication.netty.NettyOneConnServer;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * A communication service provider which uses one-connection Netty communication between two services to transport
 * payload.
 */
public class NettyOneConnCommunicationService extends AbstractNettyCommunicationService implements GlobalServiceExportConsumer
{
	/**
	 * The true id of this client. It is set when this communication service is initialised as client. It is
	 * null if the communication service has the role of the server.
	 */
	private String clientId;

	/**
	 * Whether this communication service requires the global registry by a service. It is set in the constructor and
	 * cleared by {@link #setExportService(Supplier, String, GlobalRegistryServiceProvider)}.
	 */
	private volatile boolean globalExportServiceRequired;


	/**
	 * @param configuration the configuration of the communication service
	 * @param registryWrapper the wrapper for this service
	 */
	public NettyOneConnCommunicationService(Configuration configuration, Registry registryWrapper)
		throws ConfigurationException
	{
		super(configuration, registryWrapper);

		// Non-null marks the client role. The real id replaces this marker in init().
		clientId = configuration.getBoolean("Client") ? "" : null;
		// Only the client role needs a global service export.
		globalExportServiceRequired = (clientId != null);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris)
		throws AbortServiceException
	{
		CommunicationStack<InvocationMessage, InvocationReplyMessage> client;
		String msg = null;

		if(clientId != null)
		{
			// This is a client service so a NettyOneConnClient will be build.

			if(logger.isLoggable(Level.INFO))
			{
				// "%%s" survives the first format as "%s" and is filled with the client id
				// afterwards.
				msg = "The client with instance name '%s', logical host '%s' and external host '%s' will be " +
					"identified as '%%s' in the one-connection Netty at the server.";

				msg = String.format(msg, instanceName, logHost, extHost);
			}

			// Generate a client id by generating a random host URI.
			boolean changeLogHost = extHost.equals(logHost);
			extHost = UUIDTools.createRandomUUID().toString();
			port = 0;
			// The id has the form "<random uuid>:0" and is unique per initialisation.
			clientId = extHost + ":" + port;

			if(changeLogHost)
			{
				logHost = extHost;
			}

			// msg is only non-null if INFO was loggable above.
			if(msg != null)
			{
				msg = String.format(msg, clientId);
				logger.info(msg);
			}

			String name = String.format("NettyOneConnClient (%s)", instanceName);

			NettyOneConnClient oneConnClient = new NettyOneConnClient(name, getProtocolName(), clientId, clientTimeout, ssl,
				hostMapping, clientPoolSize, this);

			// The one-connection client acts as both the stub and the server stack.
			client = oneConnClient;
			server = oneConnClient;
		}
		else
		{
			// This is a server service so a NettyOneConnServer will be build.

			String name = String.format("NettyOneConnServer (%s)", instanceName);

			NettyOneConnServer serv = new NettyOneConnServer(name, clientTimeout, getProtocolName(), serverHostIp, port, ssl,
				serverAcceptorSize, hostMapping, clientTimeout, this);

			// On the server, the stub stack is the server's own one-connection client.
			client = serv.getOneConnClient();
			server = serv;
		}

		// Both the server and the client have to be assigned before this call.
		super.init(localExportedUris, globalExportedUris);

		// Set the skeleton communication stack of the invocation target onto the server communication stack from the
		// superclass.
		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage>
			interceptor = createSkeletonCommStackInterceptor();

		setSkeletonCommStack(new InvocationSkeleton(this, interceptor, suppressServerStack, sspAnnotCache, this));

		// The stub communication stack is always the (singleton) client.
		setStubCommStack(client);
	}

	@Override
	public void shutdown(boolean emergency)
	{
		// The superclass shuts down first; the one-connection export follows.
		super.shutdown(emergency);

		// Also shut down the one-connection service export (if any).
		if(serviceExport instanceof DefaultOneConnServiceExport)
		{
			((DefaultOneConnServiceExport) serviceExport).shutdown(emergency);
		}
	}

	@Override
	public boolean requiresGlobalServiceExport()
	{
		// Only a client requires the global service export, until setExportService has been called.
		return globalExportServiceRequired;
	}

	/**
	 * Synchronisation plus the flag check ensure that only the first call creates an export. Later
	 * calls, and calls in the server role, do nothing.
	 */
	@Override
	public synchronized void setExportService(Supplier<SessionFactory> sfProvider, String clusterName,
		GlobalRegistryServiceProvider globRegProvider)
		throws ServiceNotKnownException
	{
		if(requiresGlobalServiceExport())
		{
			// clientId only holds the real id once init() has run. This replaces any previous
			// serviceExport.
			serviceExport =
				new DefaultOneConnServiceExport(this, sfProvider, clusterName, clientId, globRegProvider,
					getADEPT2RemoteObjectIdentifierFactory(), registry, this);

			// Once cleared, requiresGlobalServiceExport() returns false permanently.
			globalExportServiceRequired = false;
		}
	}
}
