/*
 * Keeps the descriptive data of a process instance as immutable fields: its IDs, name, modified
 * flag, template reference, supervisor and initiator agents, creation time, parent instance ID and
 * execution status. Supported plug-ins, plug-in data and user attributes go to the superclass. The
 * short constructor derives the base template ID from the template reference and delegates to the
 * full one. subEquals and subHashCode extend the superclass's versions of those methods with this
 * class's fields.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.TemplateReference;

import de.bellero.adept2.util.HashCalc;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The default implementation of a reference to a process instance: the data of the instance without
 * its structure and node states. Without a given base template ID, the base template is the one the
 * template reference refers to.
 */
public class DefaultInstanceReference extends SerialisablePluginDataContainer implements InstanceReference
{

	private static final long				serialVersionUID	= -5324431717436121954L;

	private final UUID						id;
	private final UUID						logID;
	private final String					name;
	private final boolean					modified;
	private final UUID						baseTemplateID;
	private final TemplateReference			template;
	private final QualifiedAgent			supervisorAgent;
	private final QualifiedAgent			initiatorAgent;
	private final long						creationTime;
	private final UUID						parentInstanceID;
	private final InstanceExecutionStatus	executionStatus;

	public DefaultInstanceReference(UUID id, UUID logID, String name, boolean modified, TemplateReference template,
			QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, long creationTime, UUID parentInstanceID,
			InstanceExecutionStatus executionStatus, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes)
	{
		// Takes the base template ID from the template reference. A template whose getID() returns
		// X gives baseTemplateID X; a null template gives null, and the template field is null as
		// well.
		this(id, logID, name, modified, template == null ? null : template.getID(), template, supervisorAgent, initiatorAgent,
				creationTime, parentInstanceID, executionStatus, supportedPlugins, pluginData, userAttributes);
	}

	public DefaultInstanceReference(UUID id, UUID logID, String name, boolean modified, UUID baseTemplateID,
			TemplateReference template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, long creationTime,
			UUID parentInstanceID, InstanceExecutionStatus executionStatus, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes)
	{
		// Plug-ins, their data and the user attributes are handed to the superclass, which holds
		// them.
		super(supportedPlugins, pluginData, userAttributes);
		this.baseTemplateID = baseTemplateID;
		this.id = id;
		this.logID = logID;
		this.name = name;
		this.modified = modified;
		this.template = template;
		this.supervisorAgent = supervisorAgent;
		this.initiatorAgent = initiatorAgent;
		this.creationTime = creationTime;
		this.parentInstanceID = parentInstanceID;
		this.executionStatus = executionStatus;
	}

	@Override
	public UUID getID()
	{
		return id;
	}

	@Override
	public UUID getLogID()
	{
		return logID;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean isModified()
	{
		return modified;
	}

	@Override
	public UUID getBaseTemplateId()
	{
		return baseTemplateID;
	}

	@Override
	public TemplateReference getTemplate()
	{
		return template;
	}

	@Override
	public QualifiedAgent getSupervisorAgent()
	{
		return supervisorAgent;
	}

	@Override
	public QualifiedAgent getInitiatorAgent()
	{
		return initiatorAgent;
	}

	@Override
	public long getCreationTime()
	{
		return creationTime;
	}

	@Override
	public UUID getParentInstanceID()
	{
		return parentInstanceID;
	}

	@Override
	public InstanceExecutionStatus getExecutionStatus()
	{
		return executionStatus;
	}

	@Override
	public boolean subEquals(Object obj)
	{
		// The cast below relies on super.subEquals having already returned false for any obj that
		// is not a DefaultInstanceReference. If that check were loosened, a ClassCastException
		// would follow.
		if (!super.subEquals(obj))
			return false;
		DefaultInstanceReference other = (DefaultInstanceReference) obj;
		// The template and the agents are compared through their own equals, and the execution
		// status by identity, since it is an enum constant.
		return Objects.equals(id, other.id) && Objects.equals(logID, other.logID) && Objects.equals(name, other.name)
				&& modified == other.modified && Objects.equals(template, other.template)
				&& Objects.equals(supervisorAgent, other.supervisorAgent) && Objects.equals(initiatorAgent, other.initiatorAgent)
				&& creationTime == other.creationTime && Objects.equals(parentInstanceID, other.parentInstanceID)
				&& executionStatus == other.executionStatus;
	}

	@Override
	public int subHashCode()
	{
		// HashCalc is seeded with the runtime class and fed only the superclass hash, id, logID
		// and creationTime. subEquals compares all of these, so objects equal there hash equally.
		// Objects that differ only in other fields collide.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(id);
		hash.feed(logID);
		hash.feed(creationTime);
		return hash.hashCode();
	}

	@Override
	public String toString()
	{
		// Prints only the simple class name, id and name.
		return String.format("%s [%s, %s]", getClass().getSimpleName(), id, name);
	}
}
