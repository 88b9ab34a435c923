/*
 * Offers suspension of started worklist items as a table action. It keeps only items whose
 * activity allows suspension and that are in STARTED state, then hands them to a SuspendJob that
 * is scheduled to run. For each item the job looks up the execution control manager on the UI
 * thread and asks it to suspend the activity. It records the item as succeeded, or as failed with
 * a localized message when the manager rejects it with an IllegalArgumentException. Title, tooltip
 * and failure texts come from the shared messages bundle.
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
 * Action to suspend an activity.
 */
public class SuspendAction extends AbstractWorklistTableItemAction {

    /**
     * Creates a new {@link SuspendAction}.
     */
    public SuspendAction() {
        setText(messages.getString("SuspendTitle"));
        setToolTipText(messages.getString("SuspendTooltip"));
    }

    @Override
    protected void performAction(SessionToken session, List<ClientWorklistItem> items) {
        // The list is filtered again here, so selected items that do not qualify are never sent to
        // the job.
        new SuspendJob(session, getItemsApplicable(items)).schedule();
    }

    @Override
    protected List<ClientWorklistItem> getItemsApplicable(List<ClientWorklistItem> items) {
        List<ClientWorklistItem> itemsApplicable = new ArrayList<>(items.size());
        for (ClientWorklistItem item : items) {
            ActivityReference actRef = item.getActivityReference();
            // Group references are skipped outright and never reach the cast below.
            boolean isGrouping = "de.bellero.ActivityGroupReference".equals(actRef.getActivityReferenceType());
            if (isGrouping)
                continue;
            // An item qualifies only if both conditions hold, e.g. a suspensible activity whose
            // item is not yet STARTED is left out.
            if (((ADEPT2EBPReference) actRef).getExecutionControlProperties().isSuspensible() &&
                        WorklistConstants.WorklistItemState.STARTED == item.getState())
                itemsApplicable.add(item);
        }
        // An empty result is returned as null rather than as an empty list, e.g. a selection of
        // two items that are both already suspended yields null.
        return itemsApplicable.size() > 0 ? itemsApplicable : null;
    }

    @Override
    public ImageDescriptor getIcon() {
        return Actions.getDescriptor("/images/actions/suspend.png");
    }

    /**
     * The {@link SuspendJob}.
     */
    protected class SuspendJob extends AbstractBatchJob {

        /**
         * Creates a new {@link SuspendJob}.
         */
        public SuspendJob(SessionToken session, List<ClientWorklistItem> items) {
            super("Suspend", SuspendAction.this.messages, session, items);
        }

        @Override
        protected void executeAction(final ClientWorklistItem item) {
            if (item.getActivityReference() instanceof ADEPT2EBPReference) {
                final ADEPT2EBPReference activity = (ADEPT2EBPReference) item.getActivityReference();
                // A one-element array holds the result because the anonymous Runnable cannot
                // assign a local variable; syncExec blocks until the lookup on the display thread
                // is done, so ecm[0] is set before the suspend call below.
                final ExecutionControlManager[] ecm = new ExecutionControlManager[1];
                SuspendAction.this.getDisplay().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        ecm[0] = Activator.getDefault().getFullService().getExecutionControlManager(activity);
                    }
                });
                try {
                    // Only IllegalArgumentException is turned into a failed entry; any other
                    // exception leaves this method. Items whose reference is not an
                    // ADEPT2EBPReference land in neither list.
                    ecm[0].suspendActivity(session, activity, false);
                    String msg = "Suspended worklist item '%s' (ID: %s) for instance '%s'";
                    msg = String.format(msg, item.getTitle(), item.getID(), item.getProcessInstanceName());
                    SuspendAction.this.logger.log(Level.INFO, msg);
                    successfulItems.add(item);
                } catch (IllegalArgumentException ex) {
                    String msg = "Activity is not suspensible!";
                    SuspendAction.this.logger.log(Level.WARNING, msg, ex);
                    msg = SuspendAction.this.messages.getString("SuspendIAE");
                    failedItems.add(new Triple<>(item, ex, msg));
                }
            }
        }

        @Override
        protected String getFailTitle() {
            return SuspendAction.this.messages.getString("SuspendFailTitle");
        }

        @Override
        protected String getFailMessage() {
            return SuspendAction.this.messages.getString("SuspendFailMsg");
        }
    }
}
