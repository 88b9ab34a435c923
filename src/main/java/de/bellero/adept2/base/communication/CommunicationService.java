/*
 * Links platform instances: it exports services and callbacks, creates stubs for remote ones, and
 * carries their calls through two communication stacks. The skeleton stack takes KI and returns
 * KO. The stub stack takes TI and returns TO.
 */
package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.InetAddress;

/**
 * A communication service connects platform instances. It exports services and callbacks and
 * provides stubs for remote ones.
 *
 * @param <KI> the input type of the skeleton communication stack
 * @param <KO> the output type of the skeleton communication stack
 * @param <TI> the input type of the stub communication stack
 * @param <TO> the output type of the stub communication stack
 */
public interface CommunicationService<KI, KO, TI, TO> extends ADEPT2Service
{
	public ADEPT2ServiceExport getADEPT2ServiceExport();

	public ADEPT2CallbackExport getADEPT2CallbackExport();

	public ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory();

	public ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory();

	public ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory();

	/**
	 * The stack on the exporting side, typed by KI and KO, which handles the calls that arrive for
	 * local services.
	 */
	public CommunicationStack<KI, KO> getSkeletonCommunicationStack();

	/**
	 * The stack on the calling side, typed by TI and TO, through which stubs send their calls.
	 */
	public CommunicationStack<TI, TO> getStubCommunicationStack();

	public InvocationTarget getInvocationTarget();

	/**
	 * @return the address the communication service listens on
	 */
	public InetAddress getListeningAddress();

	/**
	 * @return the version that stub and skeleton have to share
	 */
	public String getVersion();

	/**
	 * @return whether the platform (registry) is active
	 */
	public boolean isPlatformActive();
}
