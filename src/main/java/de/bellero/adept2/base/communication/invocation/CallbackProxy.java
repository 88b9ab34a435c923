/*
 * Gives a LocalProxy its invocation handler for a callback stub. The handler is looked up in the
 * callback stub factory by URI and interface.
 */
package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.CommunicationService;

import java.net.URI;
import java.util.logging.Logger;

/**
 * Answers the methods declared in {@link Object} for a callback stub locally, based on the
 * invocation handler of the stub in the callback stub factory.
 */
class CallbackProxy extends LocalProxy {

	protected final Class<?> remoteIface;

	protected CallbackProxy(URI roi, Class<?> remoteIface, CommunicationService<?, ?, InvocationMessage, InvocationReplyMessage> commServ,
			Logger logger) {
		super(roi, commServ, logger);
		this.remoteIface = remoteIface;
	}

	@Override
	protected java.lang.reflect.InvocationHandler getInvocationHandler() {
		// With create set to false no handler is built, so the result may be null when the factory
		// has no stub for roi.
		return commServ.getADEPT2CallbackStubFactory().getInvocationHandler(roi, (Class<Object>) remoteIface, false);
	}
}
