/*
 * Reports a suspended application through the two-argument applicationSuspended overload. The
 * thread is privileged for the call, and privilege is undone in finally only if privilegeThread
 * returned true.
 */
package de.bellero.adept2.core.runtimemanager.messages.executor;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

public class ApplicationSuspendedMessage extends InternalApplicationSignal {
	private static final long serialVersionUID = 4082645991522652205L;

	public ApplicationSuspendedMessage(SessionToken session, long messageID, String sessionID) {
		super(session, messageID, sessionID);
	}

	@Override
	public boolean process() {
		boolean unprivilege = privileger.privilegeThread();
		try {
			runtimeManager.applicationSuspended(getSession(), sessionID);
		} finally {
			if (unprivilege) {
				privileger.unprivilegeThread();
			}
		}
		return false;
	}

}
