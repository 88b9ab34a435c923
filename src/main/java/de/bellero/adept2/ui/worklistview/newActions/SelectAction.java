/*
 * Locks an activity to the current agent, or releases such a lock, depending on the item's
 * client-side state. getItemsApplicable admits ADEPT2 activities that are AVAILABLE, and ASSIGNED
 * ones the user may release, and performAction schedules a SelectJob with them. For each item,
 * SelectJob obtains an ActivityStarting on the display thread. It deselects items that are
 * ASSIGNED and selects all others. Three server exception types are logged and turned into
 * per-item failures with formatted localized messages.
 */
package de.bellero.adept2.ui.worklistview.newActions;

import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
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
 * Locks and unlocks an item.
 * 
 */
public class SelectAction extends AbstractWorklistTableItemAction {

	public SelectAction() {
		super();

		setText(messages.getString("SelectTitle"));
		setToolTipText(messages.getString("SelectTooltip"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performAction(SessionToken session, List<ClientWorklistItem> items) {
		// The list given to the job is null when no item qualifies.
		new SelectJob(session, getItemsApplicable(items)).schedule();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items) {
		List<ClientWorklistItem> itemsApplicable = new ArrayList<ClientWorklistItem>(items.size());

		for (ClientWorklistItem item : items) {
			ActivityReference actRef = item.getActivityReference();

			// The service and its session token are fetched again on each iteration; this token,
			// not one passed to performAction, is used for the capability check.
			AdministrationService service = Activator.getDefault().getAdministrationService();
			SessionToken session = service.getSessionToken();
			try {
				boolean isActivity = "de.bellero.ADEPT2ActivityReference".equals(actRef.getActivityReferenceType());
				// Grouping: isActivity && (AVAILABLE || (ASSIGNED && (agent matches ||
				// capability))). The capability check is evaluated only for an ASSIGNED item held
				// by a different agent.
				if (isActivity && (WorklistConstants.WorklistItemState.AVAILABLE == item.getState()
						|| (WorklistConstants.WorklistItemState.ASSIGNED == item.getState()
						&& (currentWorklist.getAgent().equals(item.getAssignedAgent())
								|| service.hasOneCapability(session, new String[] {"SupervisorRole", "SystemRole"}))))) {
					itemsApplicable.add(item);
				}
			} catch (SecurityTokenIntegrityException e) {
				// A token integrity failure aborts the whole filter with a RuntimeException
				// instead of skipping the item.
				throw new RuntimeException("Unable to check capabilities", e);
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
		return Actions.getDescriptor("/images/actions/select.png");
	}

	protected class SelectJob extends AbstractBatchJob {

		public SelectJob(SessionToken session, List<ClientWorklistItem> items) {
			super("Select", SelectAction.this.messages, session, items);
		}

		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void executeAction(ClientWorklistItem item) {
			// Items with any other reference type are silently skipped.
			if (item.getActivityReference() instanceof ADEPT2EBPReference) {
				
				final ADEPT2EBPReference activity = (ADEPT2EBPReference) item.getActivityReference();
				// A one-element array lets the Runnable return the ActivityStarting, because
				// captured locals must be final.
				final ActivityStarting[] activityStarting = new ActivityStarting[1];
				
				// Acquire the activity starting technically from an ADEPT2 Server
				// This needs a call to SWT
				SelectAction.this.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						activityStarting[0] = Activator.getDefault().getFullService().getActivityStarting(activity);
					}
				});
				SelectAction.this.logger.info(String.format("Selecting/Deselecting item '%s'.", item.getTitle()));

				// The branch follows the cached client state; if the server state differs, an
				// InvalidActivityStateException reports it.
				if (WorklistConstants.WorklistItemState.ASSIGNED == item.getState()) {
					try {
						activityStarting[0].deselectActivity(session, activity);
						successfulItems.add(item);
					} catch (InvalidActivityStateException ex) {
						String msg = "Unable to deselect activity '%s', the server side state differed.";
						msg = String.format(msg, activity);
						SelectAction.this.logger.log(Level.WARNING, msg, ex);
						// The localized pattern is formatted with the activity alone, mirroring
						// the log message.
						msg = SelectAction.this.messages.getString("IASEdeselect");
						msg = String.format(msg, activity);
						failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, ex, msg));
					} catch (InvalidInstanceStateException ex) {
						String msg = "Unable to deselect activity '%s', because the instance is in wrong state '%s'.";
						msg = String.format(msg, activity, ex.getPreventingState());
						SelectAction.this.logger.log(Level.WARNING, msg, ex);
						msg = SelectAction.this.messages.getString("IISEdeselect");
						// Both the log and the user message include the preventing state that the
						// instance reports.
						msg = String.format(msg, activity, ex.getPreventingState());
						failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, ex, msg));
					} catch (WrongAgentException wae) {
						String msg = "Unable to deselect activity '%s', it has been selected by agent '%s'.";
						msg = String.format(msg, activity, wae.getExpectedAgent());
						SelectAction.this.logger.log(Level.WARNING, msg, wae);
						msg = SelectAction.this.messages.getString("WAEdeselect");
						// The user message gets both the calling and the expected agent, while the
						// log names only the expected one.
						msg = String.format(msg, activity, wae.getCallingAgent(), wae.getExpectedAgent());
						failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, wae, msg));
					}
				} else {
					try {
						activityStarting[0].selectActivity(session, activity);
						successfulItems.add(item);
					} catch (InvalidActivityStateException ex) {
						String msg = "Unable to select activity '%s', the server side state differed.";
						msg = String.format(msg, activity);
						SelectAction.this.logger.log(Level.WARNING, msg, ex);
						msg = SelectAction.this.messages.getString("IASEselect");
						msg = String.format(msg, activity);
						failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, ex, msg));
					} catch (InvalidInstanceStateException ex) {
						String msg = "Unable to select activity '%s', because the instance is in wrong state '%s'.";
						msg = String.format(msg, activity, ex.getPreventingState());
						SelectAction.this.logger.log(Level.WARNING, msg, ex);
						msg = SelectAction.this.messages.getString("IISEselect");
						msg = String.format(msg, activity, ex.getPreventingState());
						failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, ex, msg));
					} catch (WrongAgentException wae) {
						String msg = "Unable to select activity '%s', it is not in the worklist of agent '%s'.";
						msg = String.format(msg, activity, wae.getExpectedAgent());
						SelectAction.this.logger.log(Level.WARNING, msg, wae);
						msg = SelectAction.this.messages.getString("WAEselect");
						msg = String.format(msg, activity, wae.getCallingAgent(), wae.getExpectedAgent());
						// Each failure entry holds the item, the exception and the localized text
						// shown to the user.
						failedItems.add(new Triple<ClientWorklistItem, Throwable, String>(item, wae, msg));
					}
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected String getFailTitle() {
			// The failure summary uses the MDSelect keys for both selecting and deselecting.
			return SelectAction.this.messages.getString("MDSelectTitle");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected String getFailMessage() {
			return SelectAction.this.messages.getString("MDSelectMsg");
		}
	}
}
