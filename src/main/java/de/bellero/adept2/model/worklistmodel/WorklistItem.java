package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.model.common.i18n.Localised;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.WorklistConstants;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * An item of a worklist: one piece of work (an activity or a group of activities) offered to agents.
 */
public interface WorklistItem extends PluginDataContainer, UserAttributeContainer, Serializable
{
	/**
	 * The immutable information about one delegation of a worklist item.
	 */
	public interface Delegation extends Serializable
	{
		/** @return the agent who delegated the item */
		public QualifiedAgent getDelegator();

		/** @return the agents the item was delegated to */
		public Set<QualifiedAgent> getRecipients();

		/** @return the comment of the delegator, may be {@code null} */
		public String getComment();
	}

	/** @return the ID of the item */
	public UUID getID();

	/** @return the title */
	@Localised("Title")
	public String getTitle();

	/** @return the description */
	@Localised("Description")
	public String getDescription();

	/** @return the reference to the activity this item stands for */
	@UseInFilter
	public ActivityReference getActivityReference();

	/** @return the icon ID */
	public UUID getIconID();

	/** @return the ID of the group this item belongs to, {@code null} if none */
	public UUID getGroupId();

	/** @return the state of the item */
	public WorklistConstants.WorklistItemState getState();

	/** @return the priority */
	public int getPriority();

	/** @return the complexity */
	public long getComplexity();

	/** @return the time the item was activated */
	public long getActivationDate();

	/** @return the time the item was assigned, 0 if not assigned */
	public long getAssignmentDate();

	/** @return the agent the item is assigned to, {@code null} if none */
	@UseInFilter
	public QualifiedAgent getAssignedAgent();

	/** @return the escalation date */
	public long getEscalationDate();

	/** @return the due date */
	public long getDueDate();

	/** @return the current escalation level */
	public int getCurrentEscalationLevel();

	/** @return the current delegation level */
	public int getCurrentDelegationLevel();

	/** @return the current delegation, {@code null} if none */
	@UseInFilter
	public Delegation getCurrentDelegation();

	/** @return the enquiry replied by this item, {@code null} if none */
	@UseInFilter
	public Enquiry getRepliedEnquiry();

	/** @return the current enquiry, {@code null} if none */
	@UseInFilter
	public Enquiry getCurrentEnquiry();

	/** @return the process type */
	public String getProcessType();

	/** @return the process template version */
	public String getProcessTemplateVersion();

	/** @return the process template name */
	public String getProcessTemplateName();

	/** @return the process instance name */
	@Localised("ProcessInstanceName")
	public String getProcessInstanceName();
}
