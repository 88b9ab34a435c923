package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A simple {@link AFCallbackHandler} that stores a name passed with a {@link NameCallback} by wrapping another
 * callbackHandler.
 * 
 */

public class NameStoringHandler implements AFCallbackHandler {

	protected String name;
	protected final AFCallbackHandler wrapped;

	/**
	 * Creates a new {@link NameStoringHandler} which wraps the given other {@link AFCallbackHandler}.
	 * 
	 * @param wrapped
	 *          The handler to wrap.
	 */
	public NameStoringHandler(AFCallbackHandler wrapped) {
		ArgChecks.notNull(wrapped, "wrapped");
		this.name = null;
		this.wrapped = wrapped;
	}

	@Override
	public Callback[] handle(Callback[] callbacks) throws UnsupportedCallbackException, IOException {
		// The name is read only after the wrapped handler has filled the callbacks. If that
		// handler throws, the previously stored name is kept.
		Callback[] ret = this.wrapped.handle(callbacks);

		// The name is read from the input array, not from the returned one. With several
		// NameCallbacks, the last one wins.
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback) {
				this.name = ((NameCallback) callback).getName();
			}
		}

		return ret;
	}

	/**
	 * Returns the stored name.
	 * 
	 * @return The stored name.
	 */
	public String getName() {
		// This is null until a handled set of callbacks has contained a NameCallback.
		return this.name;
	}
}
