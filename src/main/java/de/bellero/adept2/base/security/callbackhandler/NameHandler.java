package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * {@link CallbackHandler} that can handle {@link NameCallback NameCallbacks}.
 * 
 */

public class NameHandler implements AFCallbackHandler {

	/** The name to return on {@link NameCallback#getName()} */
	protected final String name;

	/**
	 * The further handling for all callbacks that are not instanceof {@link NameCallback}. If <code>null</code> these
	 * Callbacks cannot be handled.
	 */
	protected final AFCallbackHandler furtherHandling;

	/**
	 * Creates a new {@link NameHandler} which returns the given name to the {@link NameCallback}. Furthermore, all
	 * callbacks that are not instance of {@link NameCallback NameCallbacks} cannot be handled.
	 * 
	 * @param name
	 *          The name to return to the {@link NameCallback}.
	 */
	public NameHandler(String name) {
		this.name = name;
		this.furtherHandling = null;
	}

	/**
	 * Creates a new {@link NameHandler} which returns the given name to the {@link NameCallback}. Furthermore, all
	 * callbacks that are not instance of {@link NameCallback NameCallbacks} are handled by the given furtherHandling.
	 * 
	 * @param name
	 *          The name to return to the {@link NameCallback}.
	 * @param furtherHandling
	 *          The further handling for all callbacks that are not instanceof {@link NameCallback}.
	 */
	public NameHandler(String name, AFCallbackHandler furtherHandling) {
		this.name = name;
		this.furtherHandling = furtherHandling;
	}

	/**
	 * Only NameCallbacks are filled here. All other callbacks are collected for furtherHandling,
	 * or the first of them raises UnsupportedCallbackException if there is none.
	 */
	@Override
	public Callback[] handle(Callback[] callbacks) throws UnsupportedCallbackException, IOException {
		List<Callback> unhandled = null;
		// The list exists only when furtherHandling is set, so a null list means that unsupported
		// callbacks must throw.
		if (furtherHandling != null) {
			unhandled = new ArrayList<Callback>(callbacks.length);
		}

		int current = -1;
		for (int i = 0; i < callbacks.length; i++) {
			Callback callback = callbacks[i];
			if (callback instanceof NameCallback) {
				current = i;
				NameCallback nc = (NameCallback) callback;
				nc.setName(name);
			} else {
				if (unhandled == null) {
					// NameCallbacks before this callback have already been filled when the
					// exception is raised.
					throw new UnsupportedCallbackException(callback);
				} else {
					unhandled.add(callback);
				}
			}
		}

		// An empty callback array, or one containing only NameCallbacks, is returned unchanged
		// without calling furtherHandling.
		if (unhandled != null && unhandled.size() > 0) {
			Callback[] furtherHandled = furtherHandling.handle(unhandled.toArray(new Callback[unhandled.size()]));
			if (current >= 0) {
				int j = 0;
				for (int i = 0; i < callbacks.length && j < furtherHandled.length; i++) {
					if (!(callbacks[i] instanceof NameCallback)) {
						callbacks[i] = furtherHandled[j++];
					}
				}

				return callbacks;
			} else {
				// Without any NameCallback, the array returned by furtherHandling becomes the
				// result.
				return furtherHandled;
			}
		}

		return callbacks;
	}
}
