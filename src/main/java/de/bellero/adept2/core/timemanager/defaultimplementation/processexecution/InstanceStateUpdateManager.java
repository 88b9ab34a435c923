/*
 * Entry point for instance lifecycle events, combining creation from a process model, start and
 * finish into one interface.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.UUID;

public interface InstanceStateUpdateManager {
	void instanceCreated(SessionToken session, UUID instanceID, UUID processModelID, long timestamp);
	void instanceStarted(SessionToken session, UUID instanceID, long timestamp);
	void instanceFinished(SessionToken session, UUID instanceID, long timestamp);
}
