package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.callbacks.AppNameCallback;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * {@link CallbackHandler} that can respond to sets of {@link Callback Callbacks} that require the user's name and
 * application name.
 * 
 */

public class NameAppNameHandler implements AFCallbackHandler {

	private final String userName;
	private final String appName;

	/**
	 * Creates a new handler with the given userName and appName.
	 * 
	 * @param userName
	 *          The name of the user described by the {@link Callback Callbacks}.
	 * @param appName
	 *          The name of the application from the {@link Callback Callbacks} context.
	 */
	public NameAppNameHandler(String userName, String appName) {
		ArgChecks.notBlank(userName, "userName");
		this.userName = userName;
		this.appName = appName;
	}

	/**
	 * The loop fills the given callbacks in place and returns the same array. Other callback types
	 * are ignored without an exception.
	 */
	@Override
	public Callback[] handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			// Application name callbacks are checked before NameCallback so that they receive the
			// application name and not the user name. With no application name they are left
			// unset.
			if (callback instanceof AppNameCallback) {
				if (appName != null)
					((NameCallback) callback).setName(appName);
			} else if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(this.userName);
			}
		}

		return callbacks;
	}
}
