/*
 * Reports a closed application to the runtime manager. process() makes the call with the thread
 * privileged, and the finally block undoes that only when privilegeThread returned true.
 */
package de.bellero.adept2.core.runtimemanager.messages.executor;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

public class ApplicationClosedMessage extends InternalApplicationSignal {
	private static final long serialVersionUID = -4944484908823258272L;

	public ApplicationClosedMessage(SessionToken session, long messageID, String sessionID) {
		super(session, messageID, sessionID);
	}

	@Override
	public boolean process() {
		boolean unprivilege = privileger.privilegeThread();
		try {
			runtimeManager.applicationClosed(getSession(), sessionID);
		} finally {
			if (unprivilege) {
				privileger.unprivilegeThread();
			}
		}
		// Returns true, while the failed, reset, signaled and suspended messages return false.
		return true;
	}
}
