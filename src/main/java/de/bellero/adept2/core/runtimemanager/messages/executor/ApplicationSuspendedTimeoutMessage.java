/*
 * Reports a suspension with a timeout through the three-argument applicationSuspended overload,
 * passing the session, session ID and timeout while the thread is privileged. Privilege is undone
 * in finally only if privilegeThread returned true.
 */
package de.bellero.adept2.core.runtimemanager.messages.executor;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

public class ApplicationSuspendedTimeoutMessage extends InternalApplicationSignal {
	private static final long serialVersionUID = 8486178126730682301L;
	/**
	 * Forwarded unchanged; zero or negative values are not rejected here.
	 */
	private final long timeout;

	public ApplicationSuspendedTimeoutMessage(SessionToken session, long messageID, String sessionID, long timeout) {
		super(session, messageID, sessionID);
		this.timeout = timeout;
	}

	@Override
	public boolean process() {
		boolean unprivilege = privileger.privilegeThread();
		try {
			runtimeManager.applicationSuspended(getSession(), sessionID, timeout);
		} finally {
			if (unprivilege) {
				privileger.unprivilegeThread();
			}
		}
		return false;
	}
}
