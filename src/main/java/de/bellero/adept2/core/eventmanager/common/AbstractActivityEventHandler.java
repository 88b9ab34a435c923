package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.eventmanager.ActivityEventManager;
import de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.handler.ActivityEventHandler;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.types.Pair;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

/**
 * The base class for activity event handlers.
 */
public abstract class AbstractActivityEventHandler extends AbstractEventHandler implements ActivityEventHandler {

    /**
     * Contexts of activities. Maps source ID to activity reference.
     */
    protected final ConcurrentMap<String, EBPInstanceReference> contexts;
    
    /**
     * The {@link ActivityEventManager} associated with this
     * {@link ActivityEventHandler}.
     */
    protected final ActivityEventManager eventManager;
    
    /**
     * Creates a new {@link AbstractActivityEventHandler} with the specified
     * identifier, flags and {@link ActivityEventManager}.
     * 
     * @param id the identifier of this {@link AbstractActivityEventHandler}
     * @param exclusive whether this handler is exclusive
     * @param consuming whether this handler is consuming
     * @param critical whether this handler is critical
     * @param eventManager the {@link ActivityEventManager} to associate with
     *            this {@link ActivityEventHandler}
     */
    public AbstractActivityEventHandler(String id, boolean exclusive, boolean consuming, boolean critical,
                                        ActivityEventManager eventManager) {
        super(id, exclusive, consuming, critical);
        ArgChecks.notNull(eventManager, "eventManager");
        
        // The map is concurrent because init, remove and handleEvent may run on different threads.
        // Each source ID holds at most one activity reference.
        this.contexts = new ConcurrentHashMap<String, EBPInstanceReference>();
        this.eventManager = eventManager;
    }

    /**
     * Same as the ID-based constructor, but hands the registry to the superclass instead of an
     * identifier.
     */
    public AbstractActivityEventHandler(Registry registry, boolean exclusive, boolean consuming, boolean critical, ActivityEventManager eventManager) {
        super(registry, exclusive, consuming, critical);
        ArgChecks.notNull(eventManager, "eventManager");
        
        this.contexts = new ConcurrentHashMap<String, EBPInstanceReference>();
        this.eventManager = eventManager;
    }
    
    @Override
    public void init(String sourceID, SimpleSessionContext sessionContext) {
        String msg = "Add session context for source '%s' and activity '%s'.";
        msg = String.format(msg, sourceID, sessionContext.getEBPInstanceReference());
        logger.fine(msg);
        // A later init for the same source ID replaces the earlier activity reference.
        // ConcurrentHashMap rejects null keys and values, so a null source ID or reference throws
        // here.
        this.contexts.put(sourceID, sessionContext.getEBPInstanceReference());
    }

    /**
     * Method to implement for business logic. It is called when the session and
     * the activity have been successfully started.
     * 
     * @param event the event for which an activity has been started
     * @param activity the activity for which the session has been started
     * @param data the input data for the activity
     * @return {@code true} if the event is consumed; {@code false} otherwise
     * @throws ApplicationEnvironmentException when an exception occurs during
     *             application execution
     * @throws ApplicationFailedException when the application implementing the
     *             activity signals that something went wrong.
     */
    protected abstract boolean processEvent(Event event, ActivityInstance activity, DataContext data)
        throws ApplicationEnvironmentException, ApplicationFailedException;
    
    /**
     * This is called before starting the activity and calling
     * {@link #processEvent(Event, ActivityInstance, DataContext)}. If this
     * returns {@code false} the event is not handled.
     * 
     * @param event the event to consider handling
     * @param consumed is it already consumed
     * @return {@code true} to allow regular processing, else {@code false}
     */
    protected abstract boolean canHandle(Event event, boolean consumed);
    
    /**
     * Steps run in a fixed order: canHandle, look up the registered activity, start it, process
     * the event, then close or fail the activity and drop the source mapping. An activity that has
     * been started is always terminated, or an exception reports why it could not be.
     */
    @Override
    public boolean handleEvent(Event eve, boolean consumed) throws EventHandlingException {
        // Starts from the incoming flag, so an event that is already consumed stays consumed even
        // when this handler declines it.
        boolean ret = consumed;
        
        // See if we want it.
        if (!canHandle(eve, consumed)) return ret;
        
        // Parameter preparation.
        String sourceID = eve.getSourceID();
        Throwable prcExcp = null;

        SessionToken session = null;
        SimpleSessionContext context = null;
        EBPInstanceReference act = null;
        
        // Open session and start activity.
        try {
            String msg = "Try to get context for source '%s'.";
            msg = String.format(msg, sourceID);
            logger.finer(msg);
            act = contexts.get(sourceID);
            
            // Nothing has been started yet, so there is nothing to terminate. The exception
            // carries this handler's criticality.
            if (act == null) {
                msg = "The activity for event '%s/%s/%s/%s' (service: '%s') is not registered. Cannot handle it.";
                msg = String.format(msg, 
                        eve.getEventType(), eve.getSourceType(), sourceID, eve.getID(),
                        Arrays.toString(eve.getEventManager())
                    );
                throw new EventHandlingException(msg, isCritical());
            }
            
            msg = "Start activity '%s' with source '%s'.";
            msg = String.format(msg, act, sourceID);
            logger.finest(msg);
            // Both the session token and the context are needed later to close or fail the
            // activity.
            Pair<SessionToken, SimpleSessionContext> sessionContext = eventManager.startActivity(act, ProcessConstants.ExecutionMode.PRODUCTION);
            session = sessionContext.getFirst();
            context = sessionContext.getSecond();
            
            msg = "Started activity '%s' for handling event '%s/%s/%s/%s'.";
            msg = String.format(msg, context.getEBPInstanceReference(), eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());
            logger.fine(msg);
        } catch (InvalidActivityStateException iase) {
            // The activity was not started, so no cleanup is needed. The source mapping is left in
            // place.
            String msg = "Could not start activity for event '%s/%s/%s/%s' (service: '%s'). The activity has the wrong state. Maybe it has already been started and the corresponding worklist update is pending.";
            msg = String.format(msg,
                    eve.getEventType(), eve.getSourceType(), sourceID, eve.getID(),
                    Arrays.toString(eve.getEventManager())
                );
            throw new EventHandlingException(msg, iase, isCritical());
        } catch (InvalidInstanceStateException iise) {
            String msg = "Could not start activity for event '%s/%s/%s/%s' (service: %s). The corresponding instance has an invalid state for activity execution. Maybe the corresponding worklist update is pending.";
            msg = String.format(msg,
                    eve.getEventType(), eve.getSourceType(), sourceID, eve.getID(),
                    Arrays.toString(eve.getEventManager())
                );
            throw new EventHandlingException(msg, iise, isCritical());
        } catch (WrongAgentException wae) {
            String msg = "Could not start activity for event '%s/%s/%s/%s' (service: %s). The corresponding activity has been selected by another agent. Maybe another agent/event manager wants to execute the activity/wait for the event.";
            msg = String.format(msg,
                    eve.getEventType(), eve.getSourceType(), sourceID, eve.getID(),
                    Arrays.toString(eve.getEventManager())
                );
            throw new EventHandlingException(msg, wae, isCritical());
        }
        
        RemoteRuntimeEnvironment env = eventManager.getRuntimeEnvironment();
        SerialisableDataContext data = context.getDataContext();
        
        // Process the event, unless it has already been consumed.
        try {
            // Short-circuits: if the event is already consumed, processEvent is not called, but
            // the activity has still been started and is closed below.
            ret = ret || processEvent(eve, context.getActivityInstance(), data);

            if (logger.isLoggable(Level.FINE)) {
                String msg = "Processed event '%s/%s/%s/%s' for activity '%s'.";
                msg = String.format(msg, eve.getEventType(), eve.getSourceType(), sourceID, eve.getID(), context.getEBPInstanceReference());
                logger.fine(msg);
            }
        } catch (ApplicationEnvironmentException aee) {
            // Processing exceptions are kept rather than thrown, so the activity is still
            // terminated below. Their type decides between close and fail.
            prcExcp = aee;
        } catch (ApplicationFailedException afe) {
            prcExcp = afe;
        }
        
        // Try to terminate the activity. If it does not succeed, we have a big
        // problem!!!
        try {
            if (prcExcp == null) {
                env.applicationClosed(session, context.getSessionID(), context.getDataContext());
                
                String msg = "Terminated (closed) activity '%s' for handling event '%s/%s/%s/%s'.";
                msg = String.format(msg, context.getEBPInstanceReference(), eve.getEventType(), eve.getSourceType(), sourceID, eve.getID());
                logger.fine(msg);
            } else {
                // The cast selects the applicationFailed overload that matches the exception type.
                if (prcExcp instanceof ApplicationFailedException) {
                    env.applicationFailed(session, context.getSessionID(), (ApplicationFailedException) prcExcp, data);
                } else if (prcExcp instanceof ApplicationEnvironmentException) {
                    env.applicationFailed(session, context.getSessionID(), (ApplicationEnvironmentException) prcExcp, data);
                }
                
                String msg = "An exception occurred while executing activity '%s' for handling event '%s/%s/%s/%s'. Activity is failed now.";
                msg = String.format(msg, context.getEBPInstanceReference(), eve.getEventType(), eve.getSourceType(), sourceID, eve.getID());
                logger.log(Level.FINE, msg, prcExcp);
            }
            
            // The mapping is removed only after termination succeeded. If termination throws, the
            // mapping stays.
            this.remove(sourceID);
        } catch (UnknownSessionException use) {
            // Termination failures are converted into an EventHandlingException built by
            // handleClosingException.
            throw handleClosingException(session, eve, context.getSessionID(), use, prcExcp, act, env, data);
        } catch (RuntimeException re) {
            throw handleClosingException(session, eve, context.getSessionID(), re, prcExcp, act, env, data);
        }
        
        return ret;
    }

    
    /**
     * Returns the exception rather than throwing it, so call sites read "throw
     * handleClosingException(...)". If processing succeeded, it tries to reset and reselect the
     * activity, and the result is non-critical only if both steps succeed. If processing failed,
     * no recovery is tried and the result stays critical.
     */
    private EventHandlingException handleClosingException(
            SessionToken session, Event eve, String sessionId,
            Throwable t, Throwable prcExcp, EBPInstanceReference act,
            RemoteRuntimeEnvironment env, SerialisableDataContext data
        ) {
        // Holds the step attempted last; it is reported in both the warning and the final message.
        String action = "close";
        String innerMsg;
        // Cleared only after both reset and select succeeded.
        boolean crit = true;
        if (prcExcp == null) {
            innerMsg = "";
            
            try {
                // Closing the activity failed, so reset it and bring it
                // back to selected state
                action = "reset";
                env.applicationReset(session, sessionId, data);
                
                action = "select";
                eventManager.selectActivity(act);
                crit = false;
            } catch (UnknownSessionException | InvalidActivityStateException
                    | InvalidInstanceStateException | WrongAgentException e) {
                // A failed recovery is only logged; the returned exception stays critical.
                String msg = "Closing the activity '%s' when handling the event '%s/%s/%s/%s' (service: %s) failed. This was caused by: %s.\n%s\nTried to %s activity but did not succeed either due to the following exception; %s.\n%s";
                msg = String.format(msg,
                        act, eve.getEventType(),
                        eve.getSourceType(), eve.getSourceID(), eve.getID(),
                        Arrays.toString(eve.getEventManager()),
                        t.getMessage(), StackTraceTools.stackTraceToString(t),
                        action, e.getMessage(), StackTraceTools.stackTraceToString(e)
                    );
                    logger.warning(msg);
            }
        } else {
            // The activity has definitely been there, but something went
            // wrong while processing the event. Since the activity execution
            // state is "active" now, we cannot reset the activity, but
            // need to fail it!
            action = "fail";
            // Appended to the final message. The processing exception is not the cause of the
            // returned exception; only its text and stack trace appear here.
            innerMsg = " Exception that occurred when processing the event that caused the failing: %s.\n%s";
            innerMsg = String.format(innerMsg,
                    prcExcp.getMessage(), StackTraceTools.stackTraceToString(prcExcp)
                );
        }
        
        String msg = "Could not %s activity '%s' when handling the event '%s/%s/%s/%s' (service: %s). The activity is running, we handled the event but could not terminate the activity. The activity is in the wrong state now. Please reset it.%s";
        msg = String.format(msg,
                action, act, eve.getEventType(), eve.getSourceType(),
                eve.getSourceID(), eve.getID(),
                Arrays.toString(eve.getEventManager()),
                innerMsg
            );
        
        // The cause is the termination exception, not the processing exception.
        return new EventHandlingException(msg, t, crit);
    }
    
    @Override
    public void remove(String sourceID) {
        String msg = String.format("Remove session context for source '%s'.", sourceID);
        logger.fine(msg);
        this.contexts.remove(sourceID);
    }
    
    @Override
    public boolean reset(String sessionID) {
        // Event handlers do not have to react on this.
        return false;
    }

    @Override
    public boolean signal(String sessionID, int signal) {
        // Event handlers do not have to react on this.
        return false;
    }

    @Override
    public boolean close(String sessionID) {
        // Event handlers do not have to react on this.
        return false;
    }

    @Override
    public boolean suspend(String sessionID) {
        // Event handlers do not have to react on this.
        return false;
    }

    @Override
    public boolean kill(String sessionID) {
        // Event handlers do not have to react on this.
        return false;
    }
}
