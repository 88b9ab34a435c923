package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.InvalidRuntimeManagerException;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

import java.net.URI;
import java.util.logging.Level;

/** A base class for item starter or item resumer which are executed by an {@link AutomaticClient}.
 *
 * @see ItemHandler
 */
public abstract class ItemExecutor extends ItemHandler {

    /** The session to retrieve services and connect with the other ones. */
    protected final SessionToken session;

    /** Data needed by this starter respectively resumer.
     * All instances of {@link ItemStarter} and {@link ItemResumer}, respectively,
     * share their corresponding data.
     */
    protected final SharedItemExecutorData data;

    /** Creates a new item executor.
     *
     * @param session
     *            the session object to access services
     * @param worklistItem
     *            the worklist item to start or resume
     * @param data
     *            the data shared between all item starters or all item resumers, respectively
     * @param outer
     *            the log service
     */
    protected ItemExecutor( SessionToken session, ClientWorklistItem worklistItem, SharedItemExecutorData data, LogService outer ) {
        // The session and the shared data are stored without copying, so all starters and all
        // resumers, respectively, see the same shared data instance.
        super( worklistItem, outer );

        this.session = session;
        this.data = data;
    }


    /** @return whether this executor resumes (<code>true</code>) or starts (<code>false</code>) the item */
    protected abstract boolean resuming();

    /** Starts respectively resumes the activity.
     *
     * @param starting
     *            the activity starting of the execution manager of the activity
     * @param activity
     *            the activity, assigned to the runtime manager of the automatic client
     * @throws InvalidActivityStateException
     *             if the activity is not in the state expected
     * @throws InvalidInstanceStateException
     *             if the instance is not in the state expected
     * @throws AgentUnknownException
     *             if the agent is unknown at the runtime manager
     */
    protected abstract void execute( ActivityStarting starting, ADEPT2EBPReference activity )
            throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException;

    /** Executes the item at the runtime manager of the automatic client. While the runtime manager is not
     * available, the executor is rescheduled. The item counts as running from the start on; if it cannot be
     * executed, it is dropped again. */
    @Override
    protected void handleItem() {
        boolean rescheduled = false;
        try {
            URI[] rtMgrUris = data.getRuntimeManagerURIs().getFirst();
            if ( rtMgrUris == null ) {
                if ( data.getLogger().isLoggable( Level.FINE ) ) {
                    String msg = "The runtime manager is not available. Rescheduling item '%s'.";
                    data.getLogger().fine( String.format( msg, worklistItem.getID() ) );
                }
                rescheduled = true;
                data.reschedule( this );
                return;
            }

            if ( !data.getRunningActivities().add( worklistItem ) ) {
                // closed (shutdown) or interrupted while waiting for a free place
                return;
            }

            boolean executed = false;
            ADEPT2EBPReference activity = (ADEPT2EBPReference) worklistItem.getActivityReference();
            try {
                activity.setRuntimeManagerURIs( rtMgrUris );
                ActivityStarting starting = data.getRegistry()
                        .getService( session, activity.getExecutionManagerURIs(), ExecutionManager.class ).getActivityStarting();
                execute( starting, activity );
                executed = true;

            } catch ( InvalidActivityStateException iase ) {
                handleInvalidActivityState( resuming(), activity, worklistItem.getState(), iase );

            } catch ( InvalidInstanceStateException | AgentUnknownException | ServiceNotKnownException | RuntimeException e ) {
                String msg = "Unable to %1$s item '%2$s' (activity '%3$s'). Ignoring item.";
                msg = String.format( msg, resuming() ? "resume" : "start", worklistItem.getID(), activity );
                data.getLogger().log( Level.WARNING, msg, e );

            } finally {
                if ( !executed ) {
                    data.getRunningActivities().remove( worklistItem );
                }
            }

        } finally {
            if ( !rescheduled ) {
                data.getPendingItems().remove( this );
            }
        }
    }


    /** Handle issues with item execution.
     * Either the item does not match the state expected by the automatic client
     * or there is an issue with the runtime manager.
     * There are several reasons why there was a conflict in the work clients:
     * <ol>
     *   <li>Another automatic client took the item earlier. We can safely ignore this since another thread/node will automate the item.</li>
     *   <li>The error does not have to be on this agent side since there could be a concurrent (manual) client who did something in the meantime.
     *       However, we cannot say whether the automatic or the manual client was faster. In both cases we would run into the same conflict at some time.</li>
     *   <li>Our resuming agent has already started and initially executed the item. This is a major pitfall in case of automatic resumption.</li>
     * </ol>
     *
     * @param resume    whether the activity should have been resumed previously
     * @param item      the reference of the activity related to the state change
     * @param newState  the state of the item expected on client side
     * @param ex        the exception thrown
     */
    protected void handleInvalidActivityState(
            boolean resume, ADEPT2EBPReference item, WorklistConstants.WorklistItemState newState, InvalidActivityStateException ex ) {

        // InvalidRuntimeManagerException is tested first. It is an InvalidActivityStateException,
        // so the else branch would otherwise report it as a state conflict. In both branches the
        // item is only logged and nothing is rethrown. Messages are built only when the level is
        // loggable.
        if ( ex instanceof InvalidRuntimeManagerException ) {
            if ( data.getLogger().isLoggable( Level.WARNING ) ) {
                Throwable inner = ex.getCause();

                String msg = "Unable to %1$s item '%2$s' since the runtime manager is invalid. "
                                + "This is probably a problem with the configuration of this automatic client and/or its runtime manager. "
                                + "Ignoring item but please check the configuration.";

                msg = String.format( msg, resume ? "resume" : "start", item );

                // The cause is attached when present. Otherwise only the message is logged.
                if ( inner != null ) {
                    data.getLogger().log( Level.WARNING, msg, inner );

                } else {
                    data.getLogger().warning( msg );
                }
            }

        } else if ( data.getLogger().isLoggable( Level.INFO ) ) {
            // The server-side state is no longer selected -> obviously another client has already taken this item
            String moreInfo = "";

            // Only resumes get the extra explanation. A resume can clash with the resuming agent's
            // own initial execution.
            if ( resume ) {
                moreInfo = " This can happen if the resuming agent has started and initially executed it (which is quite critical). "
                          + "Or due to some rare synchronisation issue where this agent retrieves the item twice due to a late worklist update "
                          + "(which is no problem at all).";
            }

            String msg =
                    "Unable to %1$s item '%2$s' since the server-side state is now %3$s, I expected %4$s."
                            + " Obviously another agent has already %5$s it."
                            + "%6$s Ignoring item.";

            // Arguments: %1$s is the verb, %2$s the item, %3$s the server-side state from the
            // exception, %4$s the state expected on client side, %5$s the past tense of the verb
            // and %6$s moreInfo. moreInfo is empty for starts; when set, it begins with a space
            // after "it.".
            msg = String.format( msg, resume ? "resume" : "start", item, ex.getActivityState(), newState, resume ? "resumed" : "started", moreInfo );

            data.getLogger().info( msg );
        }
    }

}
