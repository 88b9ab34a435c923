/*
 * Finishes started worklist activities whose execution control properties report them as closable.
 * performAction filters the selection through getItemsApplicable and schedules a FinishJob with
 * the result. For each item, FinishJob obtains an ExecutionControlManager on the display thread
 * and then calls finishActivity off that thread. Each item is recorded in the inherited
 * successfulItems or failedItems collection, and failures carry a localized message.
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
 * Closes a running activity.
 *
 */
public class FinishAction extends AbstractWorklistTableItemAction {

	public FinishAction() {
		super();

		setText(messages.getString("FinishTitle"));
		setToolTipText(messages.getString("FinishTooltip"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items) {
		// The list handed to the job is null, not empty, when no selected item qualifies.
		new FinishJob(session, getItemsApplicable(items)).schedule();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items) {
		List<ClientWorklistItem> itemsApplicable = new ArrayList<ClientWorklistItem>(items.size());

		for (ClientWorklistItem item : items) {
			ActivityReference actRef = item.getActivityReference();
			// The reference type is matched by its string identifier; other reference types never
			// reach the cast on the next line.
			boolean isActivity = "de.bellero.ADEPT2ActivityReference".equals(actRef.getActivityReferenceType());
			// The && chain short-circuits, so the ADEPT2EBPReference cast runs only after the type
			// string and the STARTED state both match.
			if (isActivity && (WorklistConstants.WorklistItemState.STARTED == item.getState()) && ((ADEPT2EBPReference) actRef).getExecutionControlProperties().isClosable()) {
				itemsApplicable.add(item);
			}
		}

		// Returns null instead of an empty list; for example, a selection of two suspended items
		// yields null.
		return (itemsApplicable.size() > 0) ? itemsApplicable : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ImageDescriptor getIcon() {
		return Actions.getDescriptor("/images/actions/finish.png");
	}

	protected class FinishJob extends AbstractBatchJob {

		public FinishJob(SessionToken session, List<ClientWorklistItem> items) {
			super("Finish", FinishAction.this.messages, session, items);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void executeAction(ClientWorklistItem item) {
			// Items with any other reference type are neither added to successfulItems nor to
			// failedItems.
			if (item.getActivityReference() instanceof ADEPT2EBPReference) {
				
				final ADEPT2EBPReference activity = (ADEPT2EBPReference) item.getActivityReference();
				// A one-element array lets the anonymous Runnable hand the manager back, because
				// captured locals must be final.
				final ExecutionControlManager[] executionControlManager = new ExecutionControlManager[1];
				
				// Acquire the ECM technically from an ADEPT2 Server
				// This needs a call to SWT
				FinishAction.this.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						executionControlManager[0] = Activator.getDefault().getFullService().getExecutionControlManager(activity);
					}
				});
				
				try {
					// then use it to perform the closure
					executionControlManager[0].finishActivity(session, activity);
					String msg = "Finished worklist item '%s' (ID: %s) for instance '%s'";
					msg = String.format(msg, item.getTitle(), item.getID(), item.getProcessInstanceName());
					FinishAction.this.logger.log(Level.INFO, msg);
					successfulItems.add(item);
				} catch (IllegalArgumentException ex) {
					String msg = "Activity is not closeable or not running anymore!";
					FinishAction.this.logger.log(Level.WARNING, msg, ex);
					msg = FinishAction.this.messages.getString("FinishIAEMsg");
					// The failure entry pairs the item and its cause with the localized
					// FinishIAEMsg text, not the English log message.
					failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, ex, msg));
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected String getFailTitle() {
			return FinishAction.this.messages.getString("FinishFailTitle");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected String getFailMessage() {
			return FinishAction.this.messages.getString("FinishFailMsg");
		}
	}
}
