/*
 * Facade that hands out the time manager's sub-services; only the modelling service getter carries
 * ProxyFollow, which sets it apart from the other three.
 */
package de.bellero.adept2.core.timemanager;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ProxyFollow;
import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * Facade interface for the ADEPT2 time manager.
 */
@ProxyAllow
public interface TimeManager extends ADEPT2Service
{
	public TemplateTimeManager getTemplateTimeManager();

	public InstanceTimeManager getInstanceTimeManager();

	@ProxyFollow
	public TimeModellingService getTimeModellingService();

	public WorklistInteraction getWorklistInteraction();
}
