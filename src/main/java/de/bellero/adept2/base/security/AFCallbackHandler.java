package de.bellero.adept2.base.security;

import de.bellero.adept2.model.communication.ProxyCallback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Callback handler for the authentication of the platform. Unlike the JAAS callback handler the
 * handled callbacks are returned, so that they can be passed back to the authenticating side (for
 * instance over the network: a handler passed to a remote security manager stays at the caller,
 * which the security manager calls back).
 */
@ProxyCallback
public interface AFCallbackHandler
{
	/**
	 * Fills the given callbacks with the requested information.
	 *
	 * @param callbacks the callbacks to handle
	 * @return the handled callbacks
	 * @throws IOException if the information cannot be retrieved
	 * @throws UnsupportedCallbackException if a callback is not supported by the handler
	 */
	public Callback[] handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException;
}
