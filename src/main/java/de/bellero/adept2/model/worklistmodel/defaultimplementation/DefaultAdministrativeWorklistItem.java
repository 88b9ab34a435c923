/*
 * Extends the default worklist item with administrative data: the worklists it is on, the handling
 * procedure IDs, the staff assignment rule, a delegation history, an enquiry stack and an attached
 * data context. The constructor passes the shared values to DefaultWorklistItem and keeps the rest
 * here, copying the collections it receives. The list fields are read only under the item's lock,
 * and only as copies or single elements. The scalar fields are volatile, so reads see the latest
 * write without locking.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link AdministrativeWorklistItem}: a worklist item with the worklists it is on, its handling
 * procedures, its delegation history, its enquiry stack and the values of its input parameters.
 */
public class DefaultAdministrativeWorklistItem extends DefaultWorklistItem implements AdministrativeWorklistItem
{
	private static final long serialVersionUID = 1L;

	/** The worklists the item is on. */
	protected final ArrayList<UUID> worklistIDs;
	/**
	 * Volatile so that a value written by one thread is seen by readers that take no lock. Unlike
	 * the lists, these fields are protected and not final.
	 */
	protected volatile String staffAssignmentRule;
	protected volatile String escalationHandlingProcedureID;
	protected volatile String distributionHandlingProcedureID;
	protected volatile String delegationHandlingProcedureID;
	/** The delegations of the item, the latest last. */
	protected final ArrayList<WorklistItem.Delegation> delegationHistory;
	/** The pending enquiries, the latest last. */
	protected final ArrayList<Enquiry> enquiryStack;
	protected volatile ParameterDataContext attachedDataContext;

	public DefaultAdministrativeWorklistItem(UUID id, UUID[] worklistIDs, String title, String description,
			ActivityReference activityReference, UUID iconID, UUID groupID, int priority, long dueDate, long escalationDate,
			WorklistConstants.WorklistItemState state, QualifiedAgent assignedAgent, int escalationLevel,
			String escalationHandlingProcedureID, String distributionHandlingProcedureID, String staffAssignmentRule,
			long activationDate, long assignmentDate, long complexity, int delegationLevel, List<WorklistItem.Delegation> delegationHistory,
			String delegationHandlingProcedureID, Enquiry repliedEnquiry, List<Enquiry> enquiries, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName, ParameterDataContext attachedDataContext,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
	{
		// The enquiry list and the handling-related values stay out of the superclass call; the
		// current enquiry is answered from the stack kept here.
		super(id, title, description, activityReference, iconID, groupID, priority, dueDate, escalationDate, state, assignedAgent,
				escalationLevel, activationDate, assignmentDate, complexity, delegationLevel, repliedEnquiry, processType,
				processTemplateVersion, processTemplateName, processInstanceName, supportedPlugins, pluginDatas, userAttributes);
		// Duplicates are dropped and the order of first occurrence is kept, while a null array
		// gives an empty list. Example: {a, b, a} becomes [a, b].
		this.worklistIDs = new ArrayList<>();
		if (worklistIDs != null)
			for (UUID worklistID : worklistIDs)
				if (!this.worklistIDs.contains(worklistID))
					this.worklistIDs.add(worklistID);
		this.staffAssignmentRule = staffAssignmentRule;
		this.escalationHandlingProcedureID = escalationHandlingProcedureID;
		this.distributionHandlingProcedureID = distributionHandlingProcedureID;
		this.delegationHandlingProcedureID = delegationHandlingProcedureID;
		// The lists are copied, so later changes to the caller's lists don't reach the item; null
		// gives an empty list.
		this.delegationHistory = delegationHistory == null ? new ArrayList<WorklistItem.Delegation>()
				: new ArrayList<WorklistItem.Delegation>(delegationHistory);
		this.enquiryStack = enquiries == null ? new ArrayList<Enquiry>() : new ArrayList<Enquiry>(enquiries);
		this.attachedDataContext = attachedDataContext;
	}

	@Override
	public synchronized UUID[] getWorklistIDs()
	{
		// Returns a fresh array, so callers can't change the list through it.
		return worklistIDs.toArray(new UUID[worklistIDs.size()]);
	}

	@Override
	public String getStaffAssignmentRule()
	{
		return staffAssignmentRule;
	}

	@Override
	public String getEscalationHandlingProcedureID()
	{
		return escalationHandlingProcedureID;
	}

	@Override
	public String getDistributionHandlingProcedureID()
	{
		return distributionHandlingProcedureID;
	}

	@Override
	public String getDelegationHandlingProcedureID()
	{
		return delegationHandlingProcedureID;
	}

	@Override
	public synchronized List<WorklistItem.Delegation> getDelegationHistory()
	{
		// The snapshot is taken under the lock and wrapped read-only, so callers can neither
		// modify the history nor see later changes to it.
		return Collections.unmodifiableList(new ArrayList<>(delegationHistory));
	}

	/**
	 * @return the latest delegation, <code>null</code> if the item was not delegated
	 */
	@Override
	public synchronized WorklistItem.Delegation getCurrentDelegation()
	{
		// The last element is the latest delegation; example: the history [d1, d2] gives d2.
		return delegationHistory.isEmpty() ? null : delegationHistory.get(delegationHistory.size() - 1);
	}

	/**
	 * @return the topmost enquiry of the enquiry stack, <code>null</code> if none
	 */
	@Override
	public synchronized Enquiry getCurrentEnquiry()
	{
		// The stack's top is its last element, so with [e1, e2] the current enquiry is e2; an
		// empty stack means no pending enquiry.
		return enquiryStack.isEmpty() ? null : enquiryStack.get(enquiryStack.size() - 1);
	}

	@Override
	public ParameterDataContext getAttachedDataContext()
	{
		return attachedDataContext;
	}
}
