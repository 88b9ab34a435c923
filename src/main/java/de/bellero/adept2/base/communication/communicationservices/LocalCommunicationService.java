package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationSkeleton;
import de.bellero.adept2.base.communication.netty.local.LocalClient;
import de.bellero.adept2.base.communication.netty.local.LocalServer;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;

import java.net.URI;
import java.util.function.BiFunction;

import org.apache.commons.configuration2.Configuration;

/**
 * A communication service provider which uses only inmemory communication between two services to transport payload
 * rather than, for example, TCP.
 */
public class LocalCommunicationService extends AbstractNettyCommunicationService
{
	/**
	 * @param configuration the configuration of the communication service
	 * @param registryWrapper the own registry wrapper
	 */
	public LocalCommunicationService(Configuration configuration, Registry registryWrapper)
		throws ConfigurationException
	{
		super(configuration, registryWrapper);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris)
		throws AbortServiceException
	{
		// The instance name keeps thread and log names of this service distinguishable.
		String name = String.format("LocalServer (%1$s)", instanceName);

		// Creates addresses of the form "host:port"
		BiFunction<String, Integer, String> addressCreator = (s, i) -> String.format("%1$s:%2$d", s, i);

		// The server is assigned before super.init(), which therefore runs with it already set.
		server = new LocalServer(name, clientTimeout, getProtocolName(), extHost, port, addressCreator,
			serverAcceptorSize, this);

		super.init(localExportedUris, globalExportedUris);

		// Set the skeleton communication stack of the communication in the InvocationTarget onto the server
		// communication from the superclass.
		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage>
			interceptor = createSkeletonCommStackInterceptor();

		// The skeleton is installed only after the superclass initialisation has completed.
		setSkeletonCommStack(new InvocationSkeleton(this, interceptor, suppressServerStack,
			sspAnnotCache, this));

		// Set the stub communication stack on a new local client.
		name = String.format("LocalClient (%1$s)", instanceName);

		// The client gets the same address creator as the server, so both build identical
		// "host:port" strings.
		LocalClient client = new LocalClient(name, clientTimeout, addressCreator, clientPoolSize, this);
		// The client is initialised before it becomes the stub stack.
		client.init();

		setStubCommStack(client);
	}
}
