package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationSkeleton;
import de.bellero.adept2.base.communication.mina.MinaClient;
import de.bellero.adept2.base.communication.mina.MinaServer;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * Concrete service whose skeleton stack handles InvocationMessage and InvocationReplyMessage
 * directly. It always creates a MinaServer and uses a MinaClient for outgoing calls.
 */
public class MinaCommunicationService extends AbstractMinaCommunicationService<InvocationMessage, InvocationReplyMessage> {
	
	// the instance name provided by the registry, passed to the Mina server and client
	private final String instanceName;


	/**
	 * @param configuration The configuration of this service, see {@link #CS_HOST}, {@link #CS_VERSION} etc.
	 * @param registryWrapper The registry providing the instance name.
	 * @throws ConfigurationException If the configuration is invalid.
	 */
	public
	MinaCommunicationService(Configuration configuration, Registry registryWrapper) throws ConfigurationException {
		super(configuration, registryWrapper);
		
		this.instanceName = registryWrapper.getInstanceName();
	}

	@Override
	public void
	init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		// Created before super.init, because super.init initialises this server and takes its port
		// for the identifier factory.
		this.server = new MinaServer(this.instanceName, this.serverHostIP, this.port, this.useSSL, this.sslCertFilePath, this.sslCertFileName, this.sslKeystorePass, this, this.serverPoolSize);
		
		super.init(localExportedUris, globalExportedUris);
		
		// Runs after super.init, so the registry lookup for the interceptor happens only once this
		// service has authenticated. A null interceptor is passed through to the skeleton.
		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> invocationInterceptor = this.createSkeletonCommStackInterceptor();
		this.setSkeletonCommStack(new InvocationSkeleton(this, invocationInterceptor, this.suppressServerStack, this));
		
		// The client gets the host mapping so that server-provided URIs can be rewritten to local
		// addresses.
		this.setStubCommStack(new MinaClient(this.instanceName, this.clientTimeout, this.useSSL, this.sslCertFilePath, this.sslCertFileName, this.sslKeystorePass, this.hostMapping, this));
	}

}
