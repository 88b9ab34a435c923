/*
 * Aborts started worklist items after the user confirms. performAction asks a yes/no question
 * using the subclass's title and message, then schedules an AbortJob on the applicable items. The
 * job's inherited run calls executeAction for each item, which looks up an ExecutionControlManager
 * on the UI thread and aborts the activity, putting each item into the success or failure list.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.util.types.Triple;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public abstract class AbstractAbortAction extends AbstractWorklistTableItemAction {

	final String name;
	/**
	 * Forwarded as-is to every abortActivity call made by AbortJob.
	 */
	final long timeToRespond;

	public AbstractAbortAction(String name, long timeToRespond) {
		this.name = name;
		this.timeToRespond = timeToRespond;
	}

	abstract String getMDTitle();

	abstract String getMDMessage();

	/** {@inheritDoc} */
	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items) {

		if (askUserYesNo(getMDTitle(), getMDMessage())) {
			// Propagate is always false on this path, and the job runs in the background, so the
			// UI is not blocked while activities are aborted.
			new AbortJob(session, getItemsApplicable(items), false).schedule();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items) {
		List<ClientWorklistItem> itemsApplicable = new ArrayList<>(items.size());
		for (ClientWorklistItem item : items) {

			// skip items belonging to activity group
			ActivityReference actRef = item.getActivityReference();
			boolean isGrouping = "de.bellero.ActivityGroupReference"
					.equals(actRef.getActivityReferenceType());

			if (!isGrouping) {
				// Only STARTED items qualify, so an ASSIGNED item or an item of an activity group
				// is dropped. If nothing remains, the method returns null, which keeps the action
				// disabled.
				if (item.getState() == WorklistConstants.WorklistItemState.STARTED) {
					itemsApplicable.add(item);
				}
			}
		}

		return itemsApplicable.size() > 0 ? itemsApplicable : null;
	}

	protected class AbortJob extends AbstractBatchJob {

		protected final boolean propagate;

		public AbortJob(SessionToken session, List<ClientWorklistItem> items, boolean propagate) {
			super("Abort", messages, session, items);
			this.propagate = propagate;
		}

		@Override
		protected void executeAction(ClientWorklistItem item) {
			// Items whose reference is not an ADEPT2EBPReference are skipped and end up in neither
			// successfulItems nor failedItems.
			if (item.getActivityReference() instanceof ADEPT2EBPReference) {
				final ADEPT2EBPReference activity = (ADEPT2EBPReference) item.getActivityReference();

				// A one-element array lets the anonymous Runnable hand back the manager. syncExec
				// blocks until the lookup has run on the UI thread, so element 0 is set before
				// abortActivity uses it.
				final ExecutionControlManager[] executionControlManager = new ExecutionControlManager[1];
				getDisplay().syncExec(new Runnable() {

					@Override
					public void run() {
						executionControlManager[0] = Activator.getDefault().getFullService()
								.getExecutionControlManager(activity);
					}
				});

				try {
					executionControlManager[0].abortActivity(session, activity, timeToRespond, propagate);
					String msg = "Aborted worklist item '%s' (ID: %s) for instance '%s'";
					msg = String.format(msg, item.getTitle(), item.getID(), item.getProcessInstanceName());
					logger.log(Level.INFO, msg);
					successfulItems.add(item);
				} catch (IllegalArgumentException ex) {
					String msg = "Activity could not be aborted!";
					logger.log(Level.WARNING, msg, ex);
					msg = messages.getString("AbstractAbortIAEMsg");
					failedItems.add(new Triple<>(item, ex, msg));
				}
			}
		}

		/** {@inheritDoc} */
		@Override
		protected String getFailTitle() {
			return messages.getString("AbstractAbortFailTitle");
		}

		/** {@inheritDoc} */
		@Override
		protected String getFailMessage() {
			return messages.getString("AbstractAbortFailMsg");
		}
	}
}
