package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * {@link CallbackHandler} that can handle and permits responding to {@link NameCallback} and {@link PasswordCallback}
 * objects.
 * 
 */

public class NamePasswordHandler implements AFCallbackHandler {

	/** The name to return on {@link NameCallback#getName()} */
	protected final String name;

	/** The password to return on {@link PasswordCallback#getPassword()} */
	protected final char[] password;

	/**
	 * The further handling for all callbacks that are not instanceof {@link NameCallback} or
	 * {@link PasswordCallback}. If <code>null</code> these Callbacks cannot be handled.
	 */
	protected final AFCallbackHandler furtherHandling;

	/**
	 * Creates a new {@link NamePasswordHandler} which returns the given name and password to the
	 * {@link NameCallback NameCallbacks} and {@link PasswordCallback PasswordCallbacks}. Furthermore, all callbacks that
	 * are not instance of either {@link NameCallback} or {@link PasswordCallback} cannot be handled.
	 * 
	 * @param name
	 *          The name to return to the {@link NameCallback}.
	 * @param password
	 *          The password to return to the {@link PasswordCallback}.
	 */
	public NamePasswordHandler(String name, String password) {
		// The password is converted to a char array once here, so a null password fails at
		// construction.
		this.name = name;
		this.password = password.toCharArray();
		this.furtherHandling = null;
	}

	/**
	 * Creates a new {@link NamePasswordHandler} which returns the given name and password to the
	 * {@link NameCallback NameCallbacks} and {@link PasswordCallback PasswordCallbacks}. Furthermore, all callbacks that
	 * are not instance of either {@link NameCallback} or {@link PasswordCallback} are handled by the given
	 * furtherHandling.
	 * 
	 * @param name
	 *          The name to return to the {@link NameCallback}.
	 * @param password
	 *          The password to return to the {@link PasswordCallback}.
	 * @param furtherHandling
	 *          The further handling for all callbacks that are not instanceof {@link NameCallback} or
	 *          {@link PasswordCallback}.
	 */
	public NamePasswordHandler(String name, String password, AFCallbackHandler furtherHandling) {
		this.name = name;
		this.password = password.toCharArray();
		this.furtherHandling = furtherHandling;
	}

	/**
	 * NameCallbacks and PasswordCallbacks are filled here. All other callbacks go to
	 * furtherHandling, or the first of them raises UnsupportedCallbackException if there is none.
	 */
	@Override
	public Callback[] handle(Callback[] callbacks) throws UnsupportedCallbackException, IOException {
		List<Callback> unhandled = null;
		if (furtherHandling != null) {
			unhandled = new ArrayList<Callback>(callbacks.length);
		}

		// These hold the index of the last name and the last password callback, or -1 if there is
		// none.
		int currName = -1;
		int currPwd = -1;
		for (int i = 0; i < callbacks.length; i++) {
			Callback callback = callbacks[i];
			if (callback instanceof NameCallback) {
				currName = i;
				NameCallback nc = (NameCallback) callback;
				nc.setName(name);
			} else if (callback instanceof PasswordCallback) {
				currPwd = i;
				PasswordCallback pc = (PasswordCallback) callback;
				pc.setPassword(password);
			} else {
				// Name and password callbacks before this one have already been filled when the
				// exception is raised.
				if (unhandled == null) {
					throw new UnsupportedCallbackException(callback);
				} else {
					unhandled.add(callback);
				}
			}
		}

		// Unhandled callbacks are passed on as one array, in their original order. If there are
		// none, the filled input array is returned.
		if (unhandled != null && unhandled.size() > 0) {
			Callback[] furtherHandled = furtherHandling.handle(unhandled.toArray(new Callback[unhandled.size()]));

			if ((currName >= 0) || (currPwd >= 0)) {
				// The current position had been stored

				int j = 0;
				for (int i = 0; i < callbacks.length; i++) {
					if (!(callbacks[i] instanceof NameCallback) && !(callbacks[i] instanceof PasswordCallback)) {
						callbacks[i] = furtherHandled[j++];
					}
				}

				return callbacks;
			} else {
				// Without any name or password callback, the array returned by furtherHandling
				// becomes the result.
				return furtherHandled;
			}
		}

		return callbacks;
	}
}
