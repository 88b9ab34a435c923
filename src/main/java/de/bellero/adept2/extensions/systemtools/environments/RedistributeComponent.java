/*
 * Runs as a system activity that asks the worklist manager to redistribute work items according to
 * a distribution SAR. The constructor fails early with a RuntimeException when the SAR is
 * available neither as a READ parameter nor as a configuration entry. run then takes the parameter
 * value in preference to the configuration value, looks up the worklist manager in the registry
 * with the client session's token, issues the redistribution and finally reports the application
 * as closed.
 */
package de.bellero.adept2.extensions.systemtools.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.executionenvironments.SystemExecutionEnvironment;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.FailingDataContext;

public class RedistributeComponent extends SystemExecutionEnvironment
{

	/**
	 * Constructor of this component.
	 * 
	 * @param activityInstance
	 * 			  the activity instance of this activity
	 * @param registry
	 *            the ADEPT2 service registry
	 * @throws RuntimeException
	 *             if no distribution SAR is available as parameter or in the
	 *             configuration
	 */
	public RedistributeComponent(ActivityInstance activityInstance, Registry registry)
			throws RuntimeException
	{
		super(activityInstance, registry);
		// Both sources are checked here, so a missing SAR surfaces when the component is built
		// rather than later in run. A READ parameter named DistributionSAR is enough even when the
		// configuration has no such entry.
		if (activityInstance.getParameter(DISTRIBUTION_SAR, ActivityConstants.AccessType.READ) == null
				&& !activityInstance.getConfiguration().getAllEntries().contains(DISTRIBUTION_SAR))
		{
			throw new RuntimeException("No distribution SAR available in the configuration!");
		}
	}

	public static final String DISTRIBUTION_SAR = "DistributionSAR";

	@Override
	public void run()
	{
		String distributionSAR;
		// This repeats the constructor's test, so a READ parameter always wins and the
		// configuration entry is read only when no parameter exists.
		if (activityInstance.getParameter(DISTRIBUTION_SAR, ActivityConstants.AccessType.READ) != null)
		{
			distributionSAR = new FailingDataContext(sessionContext.getDataContext())
					.retrieveStringParameterValue(DISTRIBUTION_SAR);
		}
		else
		{
			distributionSAR = activityInstance.getConfiguration().getString(DISTRIBUTION_SAR);
		}
		SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();

		// applicationClosed is reached only when the lookup and the redistribution return
		// normally; an ApplicationFailedException from the lookup skips it.
		getWorklistManagerOrFail().getAdministration().redistributeItems(session, distributionSAR);
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}


	/**
	 * Resolves the service registered as "WorklistManager" for the current session token. An
	 * unknown service becomes an ApplicationFailedException with code 1600000 and state "No
	 * worklist manager", so callers get either a manager or an exception.
	 */
	private WorklistManager getWorklistManagerOrFail()
	{
		try
		{
			SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();
			WorklistManager worklistManager = registry.getServiceOfType(session,
					"WorklistManager", WorklistManager.class);
			return worklistManager;
		}
		catch (ServiceNotKnownException exc)
		{
			String message = "Worklist manager not reachable.";
			String state = "No worklist manager";
			throw new ApplicationFailedException(message, state,
					1600000L, exc);
		}
	}
}
