/*
 * Holds the state shared by every worklist item kind: identity, presentation, scheduling dates,
 * state, assignment, escalation and delegation levels, a replied enquiry and the process it
 * belongs to. The superclass keeps the plug-in data and user attributes. Subclasses pass every
 * value through the protected constructor. Because the non-final fields are protected and
 * volatile, subclasses can change them later and other threads see each new value. The getters
 * only read the fields back. Identity rests on the id alone, so an item keeps its place in hash
 * sets and maps while its other fields change.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The base of the worklist item implementations: the global data of an item (activity, presentation, state, assignment,
 * escalation, process). The current delegation and enquiry are kept by the subclasses.
 */
public abstract class DefaultWorklistItem extends SerialisablePluginDataContainer implements WorklistItem
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed for the life of the item; equals, hashCode and toString all read it, and equals and
	 * hashCode call methods on it, so it must not be null.
	 */
	protected final UUID id;
	/**
	 * Each volatile write is seen by other threads, but reading several fields one after another
	 * gives no consistent snapshot if a subclass changes them in between.
	 */
	protected volatile String title;
	protected volatile String description;
	protected volatile ActivityReference activityReference;
	protected volatile UUID iconID;
	protected volatile UUID groupID;
	protected volatile int priority;
	protected volatile long dueDate;
	protected volatile long escalationDate;
	protected volatile WorklistConstants.WorklistItemState state;
	protected volatile QualifiedAgent assignedAgent;
	protected volatile int escalationLevel;
	protected volatile long activationDate;
	protected volatile long assignmentDate;
	protected volatile long complexity;
	protected volatile int delegationLevel;
	protected volatile Enquiry repliedEnquiry;
	/**
	 * The process type, template version and template name are final, while the instance name
	 * stays changeable.
	 */
	protected final String processType;
	protected final String processTemplateVersion;
	protected final String processTemplateName;
	protected volatile String processInstanceName;

	protected DefaultWorklistItem(UUID id, String title, String description, ActivityReference activityReference, UUID iconID,
			UUID groupID, int priority, long dueDate, long escalationDate, WorklistConstants.WorklistItemState state,
			QualifiedAgent assignedAgent, int escalationLevel, long activationDate, long assignmentDate, long complexity,
			int delegationLevel, Enquiry repliedEnquiry, String processType, String processTemplateVersion, String processTemplateName,
			String processInstanceName, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes)
	{
		// The plug-in maps and user attributes go to the superclass. Every other value is stored
		// as given, with no check of ranges or nulls.
		super(supportedPlugins, pluginDatas, userAttributes);
		this.id = id;
		this.title = title;
		this.description = description;
		this.activityReference = activityReference;
		this.iconID = iconID;
		this.groupID = groupID;
		this.priority = priority;
		this.dueDate = dueDate;
		this.escalationDate = escalationDate;
		this.state = state;
		this.assignedAgent = assignedAgent;
		this.escalationLevel = escalationLevel;
		this.activationDate = activationDate;
		this.assignmentDate = assignmentDate;
		this.complexity = complexity;
		this.delegationLevel = delegationLevel;
		this.repliedEnquiry = repliedEnquiry;
		this.processType = processType;
		this.processTemplateVersion = processTemplateVersion;
		this.processTemplateName = processTemplateName;
		this.processInstanceName = processInstanceName;
	}

	@Override
	public UUID getID()
	{
		return id;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public ActivityReference getActivityReference()
	{
		return activityReference;
	}

	@Override
	public UUID getIconID()
	{
		return iconID;
	}

	@Override
	public UUID getGroupId()
	{
		return groupID;
	}

	@Override
	public WorklistConstants.WorklistItemState getState()
	{
		return state;
	}

	@Override
	public int getPriority()
	{
		return priority;
	}

	@Override
	public long getComplexity()
	{
		return complexity;
	}

	@Override
	public long getActivationDate()
	{
		return activationDate;
	}

	@Override
	public long getAssignmentDate()
	{
		return assignmentDate;
	}

	@Override
	public QualifiedAgent getAssignedAgent()
	{
		return assignedAgent;
	}

	@Override
	public long getEscalationDate()
	{
		return escalationDate;
	}

	@Override
	public long getDueDate()
	{
		return dueDate;
	}

	@Override
	public int getCurrentEscalationLevel()
	{
		return escalationLevel;
	}

	@Override
	public int getCurrentDelegationLevel()
	{
		return delegationLevel;
	}

	@Override
	public Enquiry getRepliedEnquiry()
	{
		return repliedEnquiry;
	}

	@Override
	public String getProcessType()
	{
		return processType;
	}

	@Override
	public String getProcessTemplateVersion()
	{
		return processTemplateVersion;
	}

	@Override
	public String getProcessTemplateName()
	{
		return processTemplateName;
	}

	@Override
	public String getProcessInstanceName()
	{
		return processInstanceName;
	}

	@Override
	public boolean equals(Object obj)
	{
		// The runtime classes must be the same, not merely both WorklistItems, so items of two
		// different subclasses are unequal even with the same id. The instanceof test also turns
		// null into false before the cast.
		return obj instanceof WorklistItem && obj.getClass() == getClass() && id.equals(((WorklistItem) obj).getID());
	}

	@Override
	public int hashCode()
	{
		// Uses only the id, like equals, so equal items always hash alike.
		return id.hashCode();
	}

	@Override
	public String toString()
	{
		// Shows only the class name, id, title and state, so two items with different dates or
		// agents can print the same.
		return getClass().getSimpleName() + "[" + id + ", " + title + ", " + state + "]";
	}
}
