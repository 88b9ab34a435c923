package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.CommunicationService;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.logging.Logger;

abstract class LocalProxy {

	protected final Logger logger;
	protected final CommunicationService<?, ?, InvocationMessage, InvocationReplyMessage> commServ;
	protected final URI roi;
	protected java.lang.reflect.InvocationHandler invHandler;
	
	protected LocalProxy(URI roi, CommunicationService<?, ?, InvocationMessage, InvocationReplyMessage> commServ, Logger logger) {
		this.roi = roi;
		this.commServ = commServ;
		this.logger = logger;
	}
	
	
	@Override
	public boolean equals(Object o) {
		// Only dynamic proxies can compare equal, and only when their handler equals the one for
		// this identifier. Any other argument, including null, logs a warning and yields false.
		if (o instanceof Proxy) {
			if (invHandler == null) {
				invHandler = getInvocationHandler();
			}
			if (invHandler == null) {
				String msg = "No InvocationHandler registered for the remoteObjectIdentifier '%s'!";
				throw new RuntimeException(String.format(msg, roi));
			}
			return Proxy.getInvocationHandler(o).equals(invHandler);
		}
		if (o != null) {
			logger.warning("Equals called with another object than Proxy: " + o.getClass().getSimpleName());
		} else {
			logger.warning("Equals called with null!");
		}
		return false;
	}

	
	@Override
	public int hashCode() {
		// A handler lookup that yields null throws instead of falling back to an identity hash.
		if (invHandler == null) {
			invHandler = getInvocationHandler();
		}
		if (invHandler == null) {
			String msg = "No InvocationHandler registered for the remoteObjectIdentifier '%s'!";
			throw new RuntimeException(String.format(msg, roi));
		}
		return invHandler.hashCode();
	}

	
	@Override
	public String toString() {
		return roi.toString();
	}

	
	/**
	 * May return null when no handler is registered; equals and hashCode then throw.
	 */
	protected abstract java.lang.reflect.InvocationHandler getInvocationHandler();
}
