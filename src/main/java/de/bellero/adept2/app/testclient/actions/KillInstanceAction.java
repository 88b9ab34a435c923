package de.bellero.adept2.app.testclient.actions;

import de.bellero.adept2.app.testclient.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.worklistview.newActions.AbstractWorklistTableItemAction;
import de.bellero.adept2.util.i18n.Messages;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import nl.TestClientMessagesLoader;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Kills the instance the selected worklist item belongs to. The instance is
 * stopped and aborted.
 * 
 *
 */
public class KillInstanceAction extends AbstractWorklistTableItemAction {

    /**
     * Creates a new instance of this action.
     */
    public KillInstanceAction() {
        // Labels are localised for the locale of the active agent.
        Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
        Messages messages = TestClientMessagesLoader.forLocale(locale);
        this.setText(messages.getString("KillInstanceTitle"));
        this.setToolTipText(messages.getString("KillInstanceTitle"));
    }

    /**
     * @return the ImageIcon which should be used in the tool bar
     */
    @Override
    public ImageDescriptor getIcon() {
        return Actions.getDescriptor("/images/actions/abortinstance.png");
    }

    /**
     * Kills the instance which the given worklist item belongs to.
     * 
     * @param session
     *            the session used for aborting the instance
     * @param items
     *            a list containing <i>one</i> worklist item
     */
    @Override
    protected void performAction(SessionToken session, final List<ClientWorklistItem> items) {

        // A null or empty list does nothing; for a longer list only the first item is used.
        if (items == null || items.size() == 0) {
            return;
        }

        final ClientWorklistItem item = items.get(0);

        // get the instance ID of the instance which belongs to the activity
        final UUID instanceID;
        ActivityReference ar = item.getActivityReference();

        // the type of the worklist item determines the type of the instance
        // reference (TLP, LWP, ADEPT2)
        if (ar instanceof ADEPT2EBPReference) {
            instanceID = ((ADEPT2EBPReference) ar).getInstanceID();
        } else {
            // Any reference that is not an ADEPT2EBPReference must be a TLPInstanceReference, or
            // this cast throws.
            instanceID = ((TLPInstanceReference) ar).getInstanceID();
        }

        // The kill runs on its own thread named after the instance ID, so the caller does not wait
        // for it.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // only ADEPT2 and lightweight process activities are killed
                String activityReferenceType = item.getActivityReference().getActivityReferenceType();

                // Reference types other than these two do nothing, even though an instance ID was
                // resolved above.
                if (activityReferenceType.equals("de.bellero.ADEPT2ActivityReference") ||
                        activityReferenceType.equals("de.bellero.LWPActivityReference")) {
                    // kill the instance
                    ExecutionManager em = Activator.getDefault().getAdministrationService().getExecutionManager();
                    try {
                        em.getInstanceControl().stopAndAbortInstance(session, instanceID, true, "User killed the instance", "-", 8L);
                    } catch (InvalidInstanceStateException e) {
                        String msg = String.format("Could not stop and abort instance belonging to worklist item %s (instance id %s).",
                                item.getID(), instanceID);
                        logger.warning(msg);
                        // The exception is thrown on the worker thread, so it ends that thread and
                        // does not reach the caller of performAction.
                        throw new RuntimeException(msg, e);
                    }

                }
            }
        }, "KillInstance-" + instanceID);

        // start the thread
        t.start();

    }

}
