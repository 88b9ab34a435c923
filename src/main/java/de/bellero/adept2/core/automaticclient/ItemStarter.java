/*
 * Supplies the starting variant of ItemExecutor. It reports resuming as false. When executing, it
 * first selects the activity if its worklist item is still available, then starts it in production
 * mode for this executor's session.
 */
package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

/**
 * Starts the activity of a worklist item at the runtime manager of the automatic client: an available item is
 * selected first, then the activity is started in production mode.
 */
public class ItemStarter extends ItemExecutor {

    /** Creates a new item starter.
     *
     * @param session
     *            the session object to access services
     * @param worklistItem
     *            the worklist item to start
     * @param data
     *            the data shared between all item starters
     * @param outer
     *            the log service
     */
    public ItemStarter( SessionToken session, ClientWorklistItem worklistItem, SharedItemExecutorData data, LogService outer ) {
        super( session, worklistItem, data, outer );
    }

    @Override
    protected boolean resuming() {
        // Always false, marking this class as the starting counterpart of ItemResumer.
        return false;
    }

    @Override
    protected void execute( ActivityStarting starting, ADEPT2EBPReference activity )
            throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException {
        // The state comes from the worklist item held by this starter. Example: an AVAILABLE item
        // is selected and then started; an item in any other state is started without being
        // selected.
        if ( worklistItem.getState() == WorklistConstants.WorklistItemState.AVAILABLE ) {
            starting.selectActivity( session, activity );
        }
        // Runs in both cases; if selectActivity throws, the start is not attempted and the
        // exception reaches the caller of execute.
        starting.startActivity( session, activity, ProcessConstants.ExecutionMode.PRODUCTION );
    }
}
