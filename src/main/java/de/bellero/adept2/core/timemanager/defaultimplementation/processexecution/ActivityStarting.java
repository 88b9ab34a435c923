/*
 * Callback that reports an activity iteration of an instance started at a timestamp.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.UUID;

public interface ActivityStarting {
	void activityStarted(SessionToken session, UUID instanceID, int nodeID, int iteration, long timestamp);
}
