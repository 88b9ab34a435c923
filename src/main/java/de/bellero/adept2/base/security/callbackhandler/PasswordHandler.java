package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * {@link CallbackHandler} that can handle instances of {@link PasswordCallback}.
 * 
 */

public class PasswordHandler implements AFCallbackHandler {

	/** The password to return to {@link PasswordCallback#getPassword()}. */
	protected final char[] password;

	/**
	 * A {@link CallbackHandler} to handle all other {@link Callback} objects that are no instance of
	 * {@link PasswordCallback} and can't be handled. Leave <code>null</code> to throw an
	 * {@link UnsupportedCallbackException} when the other {@link Callback} is passed to this
	 * {@link PasswordHandler#handle(Callback[])}.
	 */
	protected final AFCallbackHandler furtherHandling;

	/**
	 * Creates a new {@link PasswordHandler} that returns the given password to {@link PasswordCallback#getPassword()}.
	 * 
	 * @param password
	 *          The password to return.
	 */
	public PasswordHandler(String password) {
		// A null password fails here with NullPointerException.
		this.password = password.toCharArray();
		this.furtherHandling = null;
	}

	/**
	 * Creates a new {@link PasswordHandler} that returns the given password to {@link PasswordCallback#getPassword()}.
	 * 
	 * @param password
	 *          The password to return.
	 * @param furtherHandling
	 *          The {@link CallbackHandler} to handle all other {@link Callback} objects that are no instance of
	 *          {@link PasswordCallback} and can't be handled.
	 */
	public PasswordHandler(String password, AFCallbackHandler furtherHandling) {
		this.password = password.toCharArray();
		this.furtherHandling = furtherHandling;
	}

	/**
	 * Only PasswordCallbacks are filled here. All other callbacks go to furtherHandling, or the
	 * first of them raises UnsupportedCallbackException if there is none.
	 */
	@Override
	public Callback[] handle(Callback[] callbacks) throws UnsupportedCallbackException, IOException {
		List<Callback> unhandled = null;
		if (furtherHandling != null) {
			unhandled = new ArrayList<Callback>(callbacks.length);
		}

		int current = -1;
		for (int i = 0; i < callbacks.length; i++) {
			Callback callback = callbacks[i];

			if (callback instanceof PasswordCallback) {
				PasswordCallback pc = (PasswordCallback) callback;
				// Every PasswordCallback in the array receives the same password.
				pc.setPassword(password);
				current = i;
			} else {
				if (unhandled == null) {
					// PasswordCallbacks before this one have already been filled when the
					// exception is raised.
					throw new UnsupportedCallbackException(callback);
				} else {
					unhandled.add(callback);
				}
			}
		}

		// An empty callback array, or one containing only PasswordCallbacks, is returned unchanged
		// without calling furtherHandling.
		if (unhandled != null && unhandled.size() > 0) {
			Callback[] furtherHandled = furtherHandling.handle(unhandled.toArray(new Callback[unhandled.size()]));
			if (current >= 0) {
				int j = 0;
				for (int i = 0; i < callbacks.length; i++) {
					if (!(callbacks[i] instanceof PasswordCallback)) {
						callbacks[i] = furtherHandled[j++];
					}
				}

				return callbacks;
			} else {
				return furtherHandled;
			}
		}

		return callbacks;
	}
}
