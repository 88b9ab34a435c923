/*
 * Holds a light reference to a stored instance: its identity, name, base template ID and template
 * reference, agents, creation time, parent instance ID and execution status, without the node and
 * edge states of Instance.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;

import java.io.Serializable;
import java.util.UUID;

/**
 * A light weight reference to a stored instance.
 */
public interface InstanceReference extends PluginDataContainer, UserAttributeContainer, Serializable {

	@UseInFilter
	UUID getID();

	@UseInFilter
	UUID getLogID();

	@UseInFilter
	String getName();

	boolean isModified();

	/**
	 * The name is spelled getBaseTemplateId here but getBaseTemplateID in Instance, so an
	 * implementation of both must provide two methods.
	 */
	UUID getBaseTemplateId();

	TemplateReference getTemplate();

	@UseInFilter
	QualifiedAgent getSupervisorAgent();

	@UseInFilter
	QualifiedAgent getInitiatorAgent();

	long getCreationTime();

	/**
	 * @return the ID of the parent instance, <code>null</code> for top level instances
	 */
	UUID getParentInstanceID();

	InstanceExecutionStatus getExecutionStatus();
}
