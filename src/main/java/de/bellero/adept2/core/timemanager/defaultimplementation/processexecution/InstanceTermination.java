/*
 * Callback that reports that a process instance finished at a timestamp.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.UUID;

public interface InstanceTermination {
	void instanceFinished(SessionToken session, UUID instanceID, long timestamp);
}
