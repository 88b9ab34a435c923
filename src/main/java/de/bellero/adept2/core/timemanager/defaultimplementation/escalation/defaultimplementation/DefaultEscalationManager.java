/*
 * Default EscalationManager service. Its constructor hands the configuration and parent registry
 * to the base service together with the EscalationManager interface. Its scheduling method takes
 * the same session, instance, start timestamp and duration arguments as the interface declares.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.escalation.defaultimplementation;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.timemanager.defaultimplementation.escalation.EscalationManager;
import de.bellero.adept2.model.processmodel.timemodel.ProcessDuration;

import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

public class DefaultEscalationManager extends AbstractADEPT2Service implements EscalationManager {

	public DefaultEscalationManager(Configuration config, Registry parentRegistry) {
		// The interface class goes to the base service along with the configuration and parent
		// registry.
		super(config, parentRegistry, EscalationManager.class);

	}

	@Override
	public void scheduleProcessDuration(SessionToken session, UUID instanceID, long startTimestamp,
			ProcessDuration processDuration) {
	}
}
