/*
 * Describes one executable unit through getters only: its origin (process type, template name and
 * version, instance name), its presentation (name, description, icon ID), its run settings
 * (execution control properties, configuration, group name and group execution context) and its
 * parameters. Parameter definitions are looked up by access type, while input values come
 * separately from the attached data context.
 */
package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * An executable business process (EBP) as it is handed to its executor: an activity, a lightweight process or a top level process,
 * with the process it belongs to, its configuration, its parameters and the values of its input parameters.
 */
public interface ExecutableBusinessProcessInstance extends PluginDataContainer, UserAttributeContainer, Serializable
{
	public String getProcessType();

	public String getProcessTemplateVersion();

	public String getProcessTemplateName();

	public String getProcessInstanceName();

	public String getName();

	public String getDescription();

	public UUID getIconID();

	public ExecutionControlProperties getExecutionControlProperties();

	/**
	 * ActivityInstance narrows this return type to ActivityConfiguration.
	 */
	public Configuration getConfiguration();

	public ProcessModelParameter getParameter(String name, AccessType accessType);

	public Set<ProcessModelParameter> getParameters(AccessType accessType);

	/** @return the values of the input parameters */
	public ParameterDataContext getAttachedDataContext();

	public String getGroupName();

	public String getGroupExecutionContext();
}
