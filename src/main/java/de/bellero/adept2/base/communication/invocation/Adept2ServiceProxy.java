/*
 * Gives a LocalProxy its invocation handler for a service stub. The handler is looked up by the
 * stub's URI and its remote interface.
 */
package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.URI;
import java.util.logging.Logger;

/**
 * Answers the methods declared in {@link Object} for a service stub locally, based on the
 * invocation handler of the stub in the service stub factory.
 */
class Adept2ServiceProxy extends LocalProxy {

	protected final Class<? extends ADEPT2Service> remoteIface;

	protected Adept2ServiceProxy(URI roi, Class<? extends ADEPT2Service> remoteIface,
			CommunicationService<?, ?, InvocationMessage, InvocationReplyMessage> commServ, Logger logger) {
		super(roi, commServ, logger);
		this.remoteIface = remoteIface;
	}

	@Override
	protected java.lang.reflect.InvocationHandler getInvocationHandler() {
		// With create set to false the factory builds no handler, so the result may be null if no
		// stub exists for roi.
		return commServ.getADEPT2ServiceStubFactory().getInvocationHandler(roi, remoteIface, false);
	}
}
