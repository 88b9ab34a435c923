/*
 * Entry point for activity lifecycle events, combining the start and finish callbacks, each keyed
 * by instance, node and iteration.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.UUID;

public interface ActivityStateUpdateManager {
	void activityStarted(SessionToken session, UUID instanceID, int nodeID, int iteration, long timestamp);
	void activityFinished(SessionToken session, UUID instanceID, int nodeID, int iteration, long timestamp);
}
