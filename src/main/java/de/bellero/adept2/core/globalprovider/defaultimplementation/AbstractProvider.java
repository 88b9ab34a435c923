/*
 * Base class for providers that delegate to a shared DefaultGlobalProvider. The logger and the
 * session activity and finish notifications are all forwarded to it. The constructor rejects a
 * null provider, so these forwarding calls have a target unless a subclass reassigns the protected
 * field.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;

import java.util.logging.Logger;

public class AbstractProvider {
	protected DefaultGlobalProvider globalProvider;

	public AbstractProvider(DefaultGlobalProvider globalProvider) {
		ArgChecks.checkForNull(globalProvider, "globalProvider");

		this.globalProvider = globalProvider;
	}

	protected Logger getLogger() {
		return globalProvider.getLogger();
	}

	public void sessionActive(SessionToken session) {
		globalProvider.sessionActive(session);
	}

	public void sessionFinished(SessionToken session) {
		globalProvider.sessionFinished(session);
	}
}
