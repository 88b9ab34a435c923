/*
 * Reports an application reset for the given session ID to the runtime manager. The thread is
 * privileged for the call, and the finally block unprivileges it only if privilegeThread returned
 * true.
 */
package de.bellero.adept2.core.runtimemanager.messages.executor;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

public class ApplicationResetMessage extends InternalApplicationSignal {
	private static final long serialVersionUID = -5686892011124615764L;

	public ApplicationResetMessage(SessionToken session, long messageID, String sessionID) {
		super(session, messageID, sessionID);
	}

	@Override
	public boolean process() {
		boolean unprivilege = privileger.privilegeThread();
		try {
			runtimeManager.applicationReset(getSession(), sessionID);
		} finally {
			if (unprivilege) {
				privileger.unprivilegeThread();
			}
		}
		return false;
	}

}
