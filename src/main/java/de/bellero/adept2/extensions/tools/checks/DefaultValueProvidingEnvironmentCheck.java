/*
 * Checks activities that use the value-providing environment. The activity's GUI context must be
 * "NullContext", and every WRITE parameter must have a non-empty DefaultParameterValue in its
 * configuration. Each violation is logged as severe and added as a FAILURE report entry, and
 * checking continues afterwards, so a single run reports every problem it finds. Both constructors
 * bind the check to the fixed activity type ID and this class's ID.
 */
package de.bellero.adept2.extensions.tools.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;

import org.apache.commons.configuration2.Configuration;

public class DefaultValueProvidingEnvironmentCheck extends AbstractExecutableComponentCheck
{
	/**
	 * The check ID is the activity type ID passed to the superclass with "#Check" appended.
	 */
	public static final String ID = "de.bellero.tools.ValueProvidingEnvironment#Check";

	/**
	 * Constructor.
	 * 
	 * @param configuration
	 *            The configuration for this check.
	 * @param checkProvider
	 *            The check provider.
	 */
	public DefaultValueProvidingEnvironmentCheck(Configuration configuration,
			AllExecutableComponentChecks checkProvider)
	{
		super("de.bellero.tools.ValueProvidingEnvironment", ID, checkProvider);
	}

	/**
	 * Constructor.
	 * 
	 * @param configuration
	 *            The configuration for this check.
	 * @param checkProvider
	 *            The check provider.
	 * @param registry
	 *            The service registry.
	 */
	public DefaultValueProvidingEnvironmentCheck(Configuration configuration,
			AllExecutableComponentChecks checkProvider, Registry registry)
	{
		// Delegates to the two-argument constructor, so the registry plays no part in the check.
		this(configuration, checkProvider);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck
	 * #performCheckSpi(de.bellero.adept2.model.common.AbstractActivity)
	 */
	@Override
	protected void performCheckSpi(AbstractActivity activity)
	{
		// context must be NullContext
		if (!activity.getGUIContextID().equals("NullContext"))
		{
			// The message names the expected context and the one actually found, so the report
			// shows what to change.
			String message = String.format(
					"The DefaultValueProvidingEnvironment only supports the %s context, but the context %s is used.",
					"NullContext", activity.getGUIContextID());
			logger.severe(message);
			addReportEntry(CheckReport.ResultType.FAILURE, message);
		}

		// every output parameter must have a default value
		Collection<? extends Parameter> outputParams;
		// Only WRITE parameters are inspected; if there are none, the loop adds nothing.
		outputParams = activity.getParameters(ActivityConstants.AccessType.WRITE);
		for (Parameter parameter : outputParams)
		{
			String defaultValue = parameter.getConfiguration().getString(
					"DefaultParameterValue");

			// A missing entry (null) and an empty string both fail, but a value consisting only of
			// spaces passes.
			if (defaultValue == null || defaultValue.equals(""))
			{
				String message = String.format(
					"The output parameter '%s' does not have a default value assigned!",
					parameter.getName());
				logger.severe(message);
				addReportEntry(CheckReport.ResultType.FAILURE, message);
			}
		}
	}
}
