/*
 * Validates and applies changes to the template-level properties of a template. isPossible checks
 * only that an ID and at least one non-null property are given, and writes a localised failure
 * entry to an optional report; it never looks at the template itself. performOperation walks the
 * requested properties in order and applies the matching setter with the value taken from its
 * argument list. It fires an event for each property and then a single PROCESS event for the whole
 * template.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateProperty;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Updates the properties of a template: its name, the template of the instance names, the supervisor
 * agent and the input and output parameters. Only the given properties are changed.
 */
public class UpdateTemplate
{
	protected static final Logger logger = LoggerTools.getLogger(UpdateTemplate.class);

	/**
	 * Identifier under which failures of this operation appear in a check report.
	 */
	private static final String CHECK_ID = "Update Template";

	/**
	 * @param templateID
	 *            the ID of the template (or instance) to change
	 * @param properties
	 *            the properties to change
	 * @return <code>true</code> if the properties can be changed
	 */
	public static boolean isPossible(UUID templateID, TemplateProperty... properties)
	{
		return isPossible(templateID, null, properties);
	}

	/**
	 * @param templateID
	 *            the ID of the template (or instance) to change
	 * @param checkReport
	 *            the report to add the findings to or <code>null</code>
	 * @param properties
	 *            the properties to change
	 * @return <code>true</code> if the properties can be changed
	 */
	public static boolean isPossible(UUID templateID, CheckReport checkReport, TemplateProperty... properties)
	{
		// at least one property has to be given, and each is a property of the template
		boolean possible = templateID != null && properties != null && properties.length > 0;
		// The loop runs only when the basic arguments are present; a single null entry makes the
		// whole request impossible, so {NAME, null} gives false.
		if (possible)
		{
			for (TemplateProperty property : properties)
				possible &= property != null;
		}
		// The report entry names no affected elements, because the failure concerns the arguments
		// rather than a model element.
		if (!possible && checkReport != null)
			LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0],
				"ChangeOp.GivenPropertyCanNotBeChanged", GlobalMessagesLoader.getProvider());
		return possible;
	}

	/**
	 * Changes the given properties of the template; the values of the other properties are ignored.
	 */
	public static void performOperation(ChangeableTemplate template, String name, String instanceNameTemplate, QualifiedAgent supervisorAgent,
		Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters, UpdateManager updateManager,
		TemplateProperty... properties)
	{
		// Properties are applied one after another, so if an unsupported one comes later, the
		// exception leaves the earlier ones already set and announced. A duplicate property simply
		// sets the same value twice and fires twice.
		for (TemplateProperty property : properties)
		{
			Object changedProperty;
			switch (property)
			{
			case NAME:
				logger.info("calling change primitive setName");
				template.setName(name);
				changedProperty = ProcessProperties.PROCESS_NAME;
				break;
			case INSTANCE_NAME_TEMPLATE:
				logger.info("calling change primitive setInstanceNameTemplate");
				template.setInstanceNameTemplate(instanceNameTemplate);
				changedProperty = ProcessProperties.PROCESS_INSTANCE_NAME_TEMPLATE;
				break;
			case SUPERVISOR_AGENT:
				logger.info("calling change primitive setSupervisorAgent");
				template.setSupervisorAgent(supervisorAgent);
				changedProperty = ProcessProperties.PROCESS_SUPERVISOR_AGENT;
				break;
			case INPUT_PARAMETER:
				logger.info("calling change primitive setInputParameters");
				template.setInputParameters(inputParameters);
				changedProperty = ProcessProperties.PROCESS_IN_DATA;
				break;
			case OUTPUT_PARAMETER:
				logger.info("calling change primitive setOutputParameters");
				template.setOutputParameters(outputParameters);
				changedProperty = ProcessProperties.PROCESS_OUT_DATA;
				break;
			// Any property outside these five, such as the user attributes, is rejected here.
			default:
				// the user attributes are changed by UpdateUserAttribute
				throw new IllegalArgumentException("The property " + property + " cannot be changed by this operation.");
			}
			if (updateManager != null)
				updateManager.firePropertyChange(template, changedProperty);
		}
		// Fired after the loop, so listeners get one summary event after all the per-property
		// events.
		if (updateManager != null)
			updateManager.firePropertyChange(template, ProcessProperties.PROCESS);
	}
}
