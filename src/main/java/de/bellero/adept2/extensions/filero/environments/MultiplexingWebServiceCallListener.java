package de.bellero.adept2.extensions.filero.environments;

import de.bellero.filero.datasource.ws.WebServiceCallListener;

/**
 * Turns a single {@link WebServiceCallListener} instance in a multiplexing
 * listener for multiple threads. Each thread may register its own
 * {@link WebServiceCallListener} to which all calls of that thread are relayed,
 * which is required when multiple executions run in parallel, e.g. in the
 * background.
 *
 */
public class MultiplexingWebServiceCallListener implements WebServiceCallListener {

	/**
	 * Each thread sees only the listener it set itself.
	 */
	protected final ThreadLocal<WebServiceCallListener> listener = new ThreadLocal<>();

	/**
	 * Replaces any listener already registered for the calling thread.
	 */
	public void registerWebServiceClassListener(WebServiceCallListener wscl) {
		listener.set(wscl);
	}

	/**
	 * Removes the calling thread's listener whatever the argument, so it must run on the thread
	 * that registered it.
	 */
	public void deregisterWebServiceClassListener(WebServiceCallListener wscl) {
		listener.remove();
	}

	/**
	 * Relays the call to the instance registered for the current thread with
	 * {@link #registerWebServiceClassListener(WebServiceCallListener)}.
	 */
	@Override
	public void beforeCall(WebServiceCallListener.CallDetails callDetails) {
		// Calls from threads without a registered listener are dropped.
		WebServiceCallListener wscl = listener.get();
		if (null != wscl) {
			wscl.beforeCall(callDetails);
		}
	}

	/**
	 * Relays the call to the instance registered for the current thread with
	 * {@link #registerWebServiceClassListener(WebServiceCallListener)}.
	 */
	@Override
	public void afterCall(WebServiceCallListener.CallDetails callDetails) {
		WebServiceCallListener wscl = listener.get();
		if (null != wscl) {
			wscl.afterCall(callDetails);
		}
	}
}
