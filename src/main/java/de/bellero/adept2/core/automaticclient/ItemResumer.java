/*
 * Supplies the resuming variant of ItemExecutor. It reports resuming as true and executes an
 * activity by asking the ActivityStarting service to resume it for this executor's session.
 * Construction only forwards all arguments to the base class.
 */
package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

/**
 * Resumes the suspended activity of a worklist item at the runtime manager of the automatic client.
 */
public class ItemResumer extends ItemExecutor {

    /** Creates a new item resumer.
     *
     * @param session
     *            the session object to access services
     * @param worklistItem
     *            the worklist item to resume
     * @param data
     *            the data shared between all item resumers
     * @param outer
     *            the log service
     */
    public ItemResumer( SessionToken session, ClientWorklistItem worklistItem, SharedItemExecutorData data, LogService outer ) {
        super( session, worklistItem, data, outer );
    }

    @Override
    protected boolean resuming() {
        // Always true here; ItemStarter answers false, and that flag is how the two subclasses
        // tell themselves apart.
        return true;
    }

    @Override
    protected void execute( ActivityStarting starting, ADEPT2EBPReference activity )
            throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException {
        // The checked exceptions of resumeActivity are not caught here and reach the caller of
        // execute.
        starting.resumeActivity( session, activity );
    }
}
