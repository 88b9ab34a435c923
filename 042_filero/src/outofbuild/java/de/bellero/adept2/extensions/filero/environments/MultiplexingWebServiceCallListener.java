/*
 * Forwards web service call notifications to one listener held per thread, so a thread that
 * registers a listener receives only the before and after events raised on that thread. When the
 * current thread has registered nothing, the events are dropped.
 */
package de.bellero.adept2.extensions.filero.environments;

import de.bellero.filero.datasource.ws.WebServiceCallListener;

public class MultiplexingWebServiceCallListener implements WebServiceCallListener {

	/**
	 * One slot per thread; registering again on the same thread replaces the earlier listener.
	 */
	protected final ThreadLocal<WebServiceCallListener> listener = new ThreadLocal<>();

	public void registerWebServiceClassListener(WebServiceCallListener wscl) {
		listener.set(wscl);
	}

	/**
	 * Clears the current thread's slot whatever listener is passed; the argument is never
	 * compared.
	 */
	public void deregisterWebServiceClassListener(WebServiceCallListener wscl) {
		listener.remove();
	}

	@Override
	public void beforeCall(CallDetails callDetails) {
		WebServiceCallListener wscl = listener.get();
		if (wscl != null) {
			wscl.beforeCall(callDetails);
		}
	}

	@Override
	public void afterCall(CallDetails callDetails) {
		WebServiceCallListener wscl = listener.get();
		if (wscl != null) {
			wscl.afterCall(callDetails);
		}

	}

}
