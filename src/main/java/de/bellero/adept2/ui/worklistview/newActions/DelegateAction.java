/*
 * Delegates worklist items to other agents. performAction filters the selection and asks the
 * delegation manager for possible recipients once per distinct template and node. It intersects
 * those sets, so the dialogue offers only agents valid for every such node. If the dialogue is
 * confirmed, a DelegateJob delegates each applicable item to the chosen agents with the entered
 * text and notifies the delegation listeners after each success.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.DelegationManager;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.ui.dialogues.QualifiedAgentDialogue;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.util.types.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Delegates the selected worklist item to another agent
 *
 */
public class DelegateAction extends AbstractDelegateAction {

	public DelegateAction() {

		setText(messages.getString("DelegateTitle"));
		setToolTipText(messages.getString("DelegateTooltip"));
	}

	/** {@inheritDoc} */
	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items) {

		// Fetched once and shared with the job, so the recipient lookup and the delegation use the
		// same manager.
		DelegationManager delegationManager = Activator.getDefault().getFullService().getWorklistManager()
				.getDelegationManager();

		// this map needs the relevant template and node information in case more than
		// one item of a template is to be delegated.
		// already checked nodes are tracked to retrieve the recipients only once per
		// node
		Set<QualifiedAgent> allRecipients = new HashSet<>();
		// An empty allRecipients could mean either that it is not yet seeded or that the
		// intersection became empty. Without this flag, a later node would refill a set that had
		// been emptied.
		boolean recipientsSeeded = false;

		// Maps each base template ID to the node IDs already queried, so two items on the same
		// node cost only one recipient lookup.
		Map<UUID, List<Integer>> checkedTemplates = new HashMap<>();

		// selectionChanged enables this action only when this list is non-null and non-empty.
		List<ClientWorklistItem> itemsApplicable = getItemsApplicable(items);

		// Gather info which worklist item belongs to which node within which template
		for (ClientWorklistItem item : itemsApplicable) {
			ActivityReference activityReference = item.getActivityReference();
			// Recipients are gathered only for ADEPT2ActivityReference items.
			if (activityReference instanceof ADEPT2ActivityReference) {
				ADEPT2ActivityReference activity = (ADEPT2ActivityReference) activityReference;

				UUID baseTemplateID = activity.getBaseTemplateID();
				int nodeID = activity.getNodeID();

				if (!checkedTemplates.containsKey(baseTemplateID)) {
					checkedTemplates.put(baseTemplateID, new ArrayList<>());
				}
				List<Integer> checkedNodesForTemplate = checkedTemplates.get(baseTemplateID);

				// get the recipients for the activity if not done before
				if (!checkedNodesForTemplate.contains(nodeID)) {
					// remember the checked node
					checkedNodesForTemplate.add(nodeID);

					// retrieve the possible recipients
					Set<QualifiedAgent> recipientsForItem = delegationManager.getDelegationRecipients(session,
							item);
					// For example, if a first node allows {a, b} and a second allows {b, c}, the
					// first seeds the set with {a, b} and the second narrows it to {b}.
					if (!recipientsSeeded) {
						allRecipients.addAll(recipientsForItem);
						recipientsSeeded = true;
					}
					else {
						// retain only the agents possible for both delegations
						// can not throw NPE since it is initialized above
						allRecipients.retainAll(recipientsForItem);
					}
				}
			}
		}

		boolean useInstanceNodeDelegation = true;
		QualifiedAgentDialogue delDia = new QualifiedAgentDialogue(getShell(), messages.subMessages("Delegation."),
				allRecipients, true, useInstanceNodeDelegation, false, null);

		// Any result other than OK ends the action without scheduling a job.
		if (delDia.open() != Dialog.OK) {
			return;
		}

		// The job receives the agents picked in the dialogue and the user's text, not
		// allRecipients.
		new DelegateJob(session, itemsApplicable, delegationManager, delDia.getSelectedAgents(), delDia.getUserText())
				.schedule();
	}

	/** {@inheritDoc} */
	@Override
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items) {
		List<ClientWorklistItem> itemsApplicable = new ArrayList<>(items.size());
		for (ClientWorklistItem item : items) {

			ActivityReference actRef = item.getActivityReference();
			// The cast below relies on this type string, so non-activity references, including
			// activity groups, are never applicable.
			boolean isActivity = "de.bellero.ADEPT2ActivityReference"
					.equals(actRef.getActivityReferenceType());
			boolean actIsSuspensible;
			if (isActivity) {
				ADEPT2ActivityReference adeptActRef = (ADEPT2ActivityReference) actRef;
				actIsSuspensible = adeptActRef.getExecutionControlProperties().isSuspensible();
			}
			else {
				actIsSuspensible = false;
			}

			if (isActivity) {

				// AVAILABLE, SUSPENDED and ASSIGNED items always qualify, while a STARTED item
				// qualifies only if its activity is suspensible, so a STARTED non-suspensible item
				// is dropped. An empty result returns null.
				if (WorklistConstants.WorklistItemState.AVAILABLE == item.getState()) {
					itemsApplicable.add(item);
				}
				else if (WorklistConstants.WorklistItemState.SUSPENDED == item.getState()) {
					itemsApplicable.add(item);
				}
				else if (WorklistConstants.WorklistItemState.ASSIGNED == item.getState()) {
					itemsApplicable.add(item);
				}
				else if (WorklistConstants.WorklistItemState.STARTED == item.getState() && actIsSuspensible) {
					itemsApplicable.add(item);
				}
			}
		}

		return itemsApplicable.size() > 0 ? itemsApplicable : null;
	}

	/** {@inheritDoc} */
	@Override
	public ImageDescriptor getIcon() {
		return Actions.getDescriptor("/images/actions/delegate.png");
	}

	/**
	 * Applies the same recipients and text to every item.
	 */
	protected class DelegateJob extends AbstractBatchJob {

		protected final DelegationManager delMgr;
		protected Set<QualifiedAgent> recipients;
		protected final String text;

		protected DelegateJob(SessionToken session, List<ClientWorklistItem> items, DelegationManager delMgr,
				Set<QualifiedAgent> recipients, String text) {
			super("Delegate", messages, session, items);
			this.delMgr = delMgr;
			this.recipients = recipients;
			this.text = text;
		}

		@Override
		protected void executeAction(ClientWorklistItem item) {
			try {
				delMgr.delegateWorkItem(session, item, recipients, text);
				String msg = "Delegated worklist item '%s' to '%s' with text '%s'.";
				msg = String.format(msg, item.getTitle(), recipients, text);
				logger.log(Level.INFO, msg);
				// The item is counted as successful before the listeners run.
				// notifyDelegationListeners logs listener exceptions instead of throwing, so a
				// listener failure does not move the item to failedItems.
				successfulItems.add(item);

				notifyDelegationListeners(item, recipients, text, false);
			}
			catch (InvalidWorklistItemStateException ex) {
				String msg;
				msg = "Could not delegate the worklist item since it was in the wrong state. It has to be in the state AVAILABLE or SUSPENDED";
				logger.log(Level.WARNING, msg, ex);
				// Only InvalidWorklistItemStateException is recorded as a failure, and this
				// localized text is what the error summary shows for the item.
				msg = messages.getString("DelIWISEMsg");
				failedItems.add(new Triple<>(item, ex, msg));
			}
		}

		/** {@inheritDoc} */
		@Override
		protected String getFailTitle() {
			return messages.getString("DelFailTitle");
		}

		/** {@inheritDoc} */
		@Override
		protected String getFailMessage() {
			return messages.getString("DelFailMsg");
		}
	}
}
