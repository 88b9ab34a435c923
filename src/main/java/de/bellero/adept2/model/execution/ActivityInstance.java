/*
 * Merges the executable-instance view with the activity view and redeclares the members both
 * parents share, so each has a single definition here.
 */
package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Set;

/**
 * An activity of a process instance, as it is handed to the runtime environment for execution.
 */
public interface ActivityInstance extends ExecutableBusinessProcessInstance, AbstractActivity
{
	/**
	 * ActivityConfiguration must fit the return types of both parents; callers holding an
	 * ActivityInstance get the narrower type.
	 */
	@Override
	public ActivityConfiguration getConfiguration();

	@Override
	public ProcessModelParameter getParameter(String name, AccessType accessType);

	@Override
	public Set<ProcessModelParameter> getParameters(AccessType accessType);
}
