/*
 * Declares the escalation service that schedules a process duration for an instance, measured from
 * a given start timestamp within a session.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.escalation;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.timemodel.ProcessDuration;

import java.util.UUID;

public interface EscalationManager extends ADEPT2Service {
	void scheduleProcessDuration(SessionToken session, UUID instanceID, long startTimestamp, ProcessDuration processDuration);
}
