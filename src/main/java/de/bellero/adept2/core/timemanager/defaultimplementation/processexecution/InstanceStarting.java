/*
 * Callbacks for creating an instance from a process model and for starting that instance.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.UUID;

public interface InstanceStarting {
	void instanceStarted(SessionToken session, UUID instanceID, long timestamp);
	void instanceCreated(SessionToken session, UUID instanceID, UUID processModelID, long timestamp);
}
