/*
 * Defines the plug-in called once an item's deadline has passed. It receives the item, its staff
 * assignment rule and an EscalationMeasures object. Because EscalationMeasures extends
 * DelegationManager, one object lets the handling both delegate the item and change its dates,
 * priority, settings and data.
 */
package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

/**
 * Plug-in interface (plug-in type "EscalationHandling") that reacts when the escalation date of
 * a worklist item is reached.
 */
public interface EscalationHandling
{
	/**
	 * Called when the deadline of the item is reached.
	 *
	 * @param item the escalated item
	 * @param staffAssignmentRule the staff assignment rule of the item
	 * @param deadline the deadline that was reached (ms since the epoch)
	 * @param measures the measures the handling may take on the item
	 * @param session the session of the worklist manager
	 * @param orgModel resolves staff assignment rules
	 */
	void deadlineReached(WorklistItem item, String staffAssignmentRule, long deadline, EscalationMeasures measures,
			SessionToken session, PolicyResolution orgModel);

	/**
	 * The measures an escalation handling may take on an escalated item: besides delegation,
	 * it can change dates, priority, settings and data of the item.
	 */
	interface EscalationMeasures extends DelegationManager
	{
		/**
		 * Like the other setters, it takes a proposed value together with the session and the
		 * item.
		 */
		void setDueDate(SessionToken session, WorklistItem item, long proposal);

		/** Sets a new escalation date and the escalation handling to call then. */
		void setEscalation(SessionToken session, WorklistItem item, long proposal, String procedureID);

		void setPriority(SessionToken session, WorklistItem item, int proposal);

		/**
		 * Unlike the other measures there is no item parameter, because the ClientWorklistItem
		 * passed in names its item itself.
		 */
		void updateIndividualSettings(SessionToken session, ClientWorklistItem settings);

		void updatePluginData(SessionToken session, WorklistItem item, PluginData data);

		/**
		 * No attribute values are passed, only the session and the item.
		 */
		void updateUserAttributes(SessionToken session, WorklistItem item);
	}
}
