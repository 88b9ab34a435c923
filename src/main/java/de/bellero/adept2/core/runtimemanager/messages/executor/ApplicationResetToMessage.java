/*
 * Asks the runtime manager to reset a session's application to a named savepoint. process()
 * forwards the savepoint and the keepSavepoint flag while the thread is privileged, and undoes
 * privilege only when privilegeThread returned true.
 */
package de.bellero.adept2.core.runtimemanager.messages.executor;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

public class ApplicationResetToMessage extends InternalApplicationSignal {
	private static final long serialVersionUID = 1L;
	protected final String savepoint;
	protected final boolean keepSavepoint;

	public ApplicationResetToMessage(SessionToken session, long messageId, String sessionId, String savepoint,
			boolean keepSavepoint) {
		super(session, messageId, sessionId);
		this.savepoint = savepoint;
		this.keepSavepoint = keepSavepoint;
	}

	@Override
	public boolean process() {

		boolean unprivilege = privileger.privilegeThread();
		try {
			runtimeManager.applicationResetTo(getSession(), sessionID, savepoint, keepSavepoint);
		} finally {
			if (unprivilege) {
				privileger.unprivilegeThread();
			}
		}
		return false;
	}
}
