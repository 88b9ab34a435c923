/*
 * Extends the in-memory transient worklist manager so that worklist items carry timing data from
 * the time manager. init swaps in a TimeAwareWorklistNotification, and start registers that
 * notification with the time manager's WorklistInteraction so it can receive per-instance updates.
 * init must therefore run before start. The TimeManager service is looked up in the registry on
 * first use and cached in a field shared by start, getTimeManager and getInstanceTimeManager.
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
import de.bellero.adept2.core.worklistmanager.defaultimplementation.TransientWorklistManager;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

public class TimeAwareTransientWorklistManager extends TransientWorklistManager implements TimeAwareWorklistManager {

	public TimeAwareTransientWorklistManager(Configuration configuration, Registry registry)
			throws ConfigurationException {
		super(configuration, registry);
	}

	@Override
	public void init(URI[] myURIs) throws AbortServiceException {
		super.init(myURIs);
		// Replaces the notification set up by super.init; the cast to WorklistNotification2 in
		// start depends on this object being in place.
		this.worklistNotification = new TimeAwareWorklistNotification(configuration, this);
	}

	@Override
	public void start() throws AbortServiceException {
		super.start();
		SessionToken startSession = getSessionFactory().getSessionToken(getURIs());
		timeManager = getTimeManager();
		WorklistInteraction worklistInteraction = timeManager.getWorklistInteraction();
		// Registers with a token derived from this manager's own URIs, as start has no caller
		// session to pass on.
		worklistInteraction.addWorklistManager(startSession,
				(de.bellero.adept2.core.worklistmanager.WorklistNotification2) worklistNotification);
	}

	private String[]	runtimeRequired;

	@Override
	public String[] getRuntimeRequiredServices() {
		// Computed once and then reused: the parent's services plus "TimeManager", deduplicated
		// through a set, so array order is not kept; e.g. parent {"A","TimeManager"} gives two
		// entries.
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
				// A missing TimeManager service surfaces as an unchecked exception, since
				// getTimeManager declares none; the field stays null, so a later call tries the
				// lookup again.
				throw new RuntimeException(e);
			}
		}
		return this.timeManager;
	}

	private TimeManager	timeManager;

}
