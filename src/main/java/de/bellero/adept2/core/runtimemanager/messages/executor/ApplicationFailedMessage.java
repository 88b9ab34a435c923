/*
 * Reports a failed application to the runtime manager, along with its error message, state and
 * error code. process() forwards all three while the thread is privileged, and the finally block
 * resets privilege only if privilegeThread returned true.
 */
package de.bellero.adept2.core.runtimemanager.messages.executor;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

public class ApplicationFailedMessage extends InternalApplicationSignal {

	private static final long serialVersionUID = 3969126634667191191L;
	private final long errorCode;
	private final String state;
	private final String errorMessage;

	public ApplicationFailedMessage(SessionToken session, long messageID, String sessionID, String errorMessage,
			String state, long errorCode) {
		super(session, messageID, sessionID);
		this.errorCode = errorCode;
		this.state = state;
		this.errorMessage = errorMessage;
	}

	@Override
	public boolean process() {
		boolean unprivilege = privileger.privilegeThread();
		try {
			runtimeManager.applicationFailed(getSession(), sessionID, errorMessage, state, errorCode);
		} finally {
			if (unprivilege) {
				privileger.unprivilegeThread();
			}
		}
		// Returns false even though the call completed. An exception from the runtime manager
		// propagates after the finally block has run.
		return false;
	}
}
