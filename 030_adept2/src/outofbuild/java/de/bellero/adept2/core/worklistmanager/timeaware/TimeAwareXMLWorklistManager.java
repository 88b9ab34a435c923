/*
 * Adds time awareness to the XML-backed worklist manager: init installs a
 * TimeAwareWorklistNotification in place of the inherited one, and start registers it with the
 * time manager's WorklistInteraction so per-instance updates can reach it. start is therefore only
 * valid after init. The TimeManager is fetched lazily from the registry and cached, and
 * getInstanceTimeManager goes through that cached service.
 */
package de.bellero.adept2.core.worklistmanager.timeaware;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.timemanager.InstanceTimeManager;
import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.core.timemanager.WorklistInteraction;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.XMLWorklistManager;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

public class TimeAwareXMLWorklistManager extends XMLWorklistManager implements TimeAwareWorklistManager {

	public TimeAwareXMLWorklistManager(Configuration configuration, Registry registry)
			throws ConfigurationException {
		super(configuration, registry);
	}

	@Override
	public void init(URI[] myURIs) throws AbortServiceException {
		super.init(myURIs);
		// start casts this object to WorklistNotification2, so it must replace the inherited
		// notification before start runs.
		worklistNotification = new TimeAwareWorklistNotification(configuration, this);
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();
		// A token built from the manager's own URIs is used, since start has no caller session.
		SessionToken startSession = getSessionFactory().getSessionToken(getURIs());
		timeManager = getTimeManager();
		WorklistInteraction worklistInteraction = timeManager.getWorklistInteraction();
		worklistInteraction.addWorklistManager(startSession,
				(de.bellero.adept2.core.worklistmanager.WorklistNotification2) worklistNotification);
	}

	private String[] runtimeRequired;

	@Override
	public String[] getRuntimeRequiredServices() {
		// Built on first call and reused; the set removes a duplicate "TimeManager" if the parent
		// already lists it, and does not keep the parent's order.
		if (runtimeRequired == null) {
			Set<String> ret = new HashSet<>();
			ret.addAll(Arrays.asList(super.getRuntimeRequiredServices()));
			ret.addAll(Arrays.asList(new String[] {"TimeManager"}));
			runtimeRequired = ret.toArray(new String[ret.size()]);
		}
		return runtimeRequired;
	}

	@Override
	public InstanceTimeManager getInstanceTimeManager() {
		return getTimeManager().getInstanceTimeManager();
	}

	@Override
	public TimeManager getTimeManager() {
		if (timeManager == null) {
			SessionToken sessionToken = sessionFactory.getSessionToken(getURIs());
			try {
				this.timeManager = registry.getServiceOfType(sessionToken, "TimeManager", TimeManager.class);
			}
			catch (ServiceNotKnownException e) {
				// Lookup failure becomes unchecked, as getTimeManager declares no checked
				// exceptions; the field stays null, so the next call retries.
				throw new RuntimeException(e);
			}
		}
		return this.timeManager;
	}

	private TimeManager timeManager;
	
}
