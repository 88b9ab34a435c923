/*
 * Resets started worklist activities through the server's execution control manager.
 * getItemsApplicable keeps items that are in STARTED state and are not activity groups, and
 * performAction schedules a ResetJob with them. ResetJob fetches the manager on the display
 * thread, calls resetActivity, and records each item in the inherited successfulItems or
 * failedItems collection.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.util.types.Triple;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Resets a running activity.
 *
 */
public class ResetAction extends AbstractWorklistTableItemAction {

	public ResetAction() {
		super();

		setText(messages.getString("ResetTitle"));
		setToolTipText(messages.getString("ResetTooltip"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items) {
		// The list handed to the job is null when nothing qualifies.
		new ResetJob(session, getItemsApplicable(items)).schedule();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items) {
		List<ClientWorklistItem> itemsApplicable = new ArrayList<ClientWorklistItem>(items.size());

		for (ClientWorklistItem item : items) {
			ActivityReference actRef = item.getActivityReference();
			// Only activity groups are excluded here, so started items with other non-group
			// reference types pass the filter and are then skipped by executeAction.
			boolean isGrouping = "de.bellero.ActivityGroupReference".equals(actRef.getActivityReferenceType());
			if (!isGrouping && WorklistConstants.WorklistItemState.STARTED == item.getState()) {
				itemsApplicable.add(item);
			}
		}

		// Returns null rather than an empty list when no item qualifies.
		return (itemsApplicable.size() > 0) ? itemsApplicable : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ImageDescriptor getIcon() {
		return Actions.getDescriptor("/images/actions/reset.png");
	}

	protected class ResetJob extends AbstractBatchJob {

		public ResetJob(SessionToken session, List<ClientWorklistItem> items) {
			super("Reset", ResetAction.this.messages, session, items);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void executeAction(ClientWorklistItem item) {
			// Only ADEPT2EBPReference items are reset; any other item is recorded neither as a
			// success nor as a failure.
			if (item.getActivityReference() instanceof ADEPT2EBPReference) {
				
				final ADEPT2EBPReference activity = (ADEPT2EBPReference) item.getActivityReference();
				// A one-element array carries the manager out of the anonymous Runnable, whose
				// captured locals must be final.
				final ExecutionControlManager[] executionControlManager = new ExecutionControlManager[1];
				
				// Acquire the ECM technically from an ADEPT2 Server
				// This needs a call to SWT
				ResetAction.this.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						executionControlManager[0] = Activator.getDefault().getFullService().getExecutionControlManager(activity);
					}
				});
				try {
					// then use it to perform the reset
					executionControlManager[0].resetActivity(session, activity);
					String msg = "Reset worklist item '%s' (ID: %s) for instance '%s'";
					msg = String.format(msg, item.getTitle(), item.getID(), item.getProcessInstanceName());
					ResetAction.this.logger.log(Level.INFO, msg);
					successfulItems.add(item);
				} catch (IllegalArgumentException ex) {
					String msg = "Activity can not be reset!";
					ResetAction.this.logger.log(Level.WARNING, msg, ex);
					msg = ResetAction.this.messages.getString("ResetIAEMsg");
					// The user sees the localized ResetIAEMsg text; the English text goes only to
					// the log.
					failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, ex, msg));
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected String getFailTitle() {
			return ResetAction.this.messages.getString("ResetFailTitle");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected String getFailMessage() {
			return ResetAction.this.messages.getString("ResetFailMsg");
		}
	}
}
