/*
 * Forwards an integer signal for a session's application to the runtime manager. process() passes
 * it unchanged while the thread is privileged, and unprivileges in finally only when
 * privilegeThread returned true.
 */
package de.bellero.adept2.core.runtimemanager.messages.executor;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

public class ApplicationSignaledMessage extends InternalApplicationSignal {
	private static final long serialVersionUID = -6663648295437649742L;
	/**
	 * Passed through as is; no range is checked here.
	 */
	private final int signal;

	public ApplicationSignaledMessage(SessionToken session, long messageID, String sessionID, int signal) {
		super(session, messageID, sessionID);
		this.signal = signal;
	}

	@Override
	public boolean process() {
		boolean unprivilege = privileger.privilegeThread();
		try {
			runtimeManager.applicationSignaled(getSession(), sessionID, signal);
		} finally {
			if (unprivilege) {
				privileger.unprivilegeThread();
			}
		}
		return false;
	}

}
