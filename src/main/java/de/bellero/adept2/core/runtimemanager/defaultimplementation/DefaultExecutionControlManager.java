package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.runtimemanager.commonimplementation.AbstractExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.commonimplementation.ActivityContext;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.ApplicationMessage;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.CloseMessage;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.KillMessage;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.ResetMessage;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.SignalMessage;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.SuspendMessage;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;

import java.util.logging.Level;

/**
 * This execution control manager sends the appropriate notification messages to the component executing an
 * activity via the application signalling component.
 */
public class DefaultExecutionControlManager
    extends AbstractExecutionControlManager
{
    
    /**
     * Registry for accessing services like the execution manager.
     */
    protected final Registry registry;
    
    /**
     * The application signalling component for sending messages to the components.
     */
    protected final DefaultApplicationSignalling applicationSignalling;
    
    /**
     * Join timeout for killing components.
     */
    protected final long joinTimeout;
    
    
    /**
     * Constructor setting the given parameters.
     * 
     * @param service
     *            A reference to the containing service for authentication.
     * @param registry
     *            A registry to access other services (Execution Manager!).
     * @param activityManager
     *            The activity manager for the lookup of activities.
     * @param joinTimeout
     *            The timeout for joining a thread belonging to an unresponsive component. If the thread has not
     *            terminated after this time, a warning is issued.
     * @param applicationSignalling
     *            The application signalling component for sending messages to the components.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public DefaultExecutionControlManager(
        AbstractAuthenticatedService service,
        Registry registry,
        RTMgrActivityManager activityManager,
        long joinTimeout,
        DefaultApplicationSignalling applicationSignalling)
    {
        // Both remote alive times get the same fixed value of 80000 here, in whatever unit the
        // super constructor uses for them.
        this(
            service,
            registry,
            activityManager,
            joinTimeout,
            80000L,
            80000L,
            applicationSignalling);
    }
    
    
    /**
     * Constructor setting the given parameters.
     * 
     * @param service
     *            A reference to the containing service for authentication.
     * @param registry
     *            A registry to access other services (Execution Manager!).
     * @param activityManager
     *            The activity manager for the lookup of activities.
     * @param joinTimeout
     *            The timeout for joining a thread belonging to an unresponsive component. If the thread has not
     *            terminated after this time, a warning is issued.
     * @param remItInitAliveTime
     *            The remote component initialisation maximum alive time.
     * @param remItAliveTimeExtension
     *            The remote component initialisation maximum alive extension time.
     * @param applicationSignalling
     *            The application signalling component for sending messages to the components.
     */
    public DefaultExecutionControlManager(
        AbstractAuthenticatedService service,
        Registry registry,
        RTMgrActivityManager activityManager,
        long joinTimeout,
        long remItInitAliveTime,
        long remItAliveTimeExtension,
        DefaultApplicationSignalling applicationSignalling)
    {
        // The alive times go only to the super class; this class keeps just the registry, the
        // signalling component and the join timeout.
        super(service, activityManager, remItInitAliveTime, remItAliveTimeExtension);
        this.registry = registry;
        this.applicationSignalling = applicationSignalling;
        this.joinTimeout = joinTimeout;
    }
    
    
    /**
     * Sends the actual suspend message using the application signalling service.
     * 
     * @param session
     *            The session context of the manager!
     * @param activity
     *            The activity reference specifying the message receiver.
     */
    @Override
    protected void sendSuspendMessage(SessionToken session, EBPInstanceReference activity)
    {
        // Compute message id
        long messageID = this.applicationSignalling.generateMessageID();
        // Create message
        ApplicationMessage message = new SuspendMessage(
            messageID,
            session);
        // Send message
        this.applicationSignalling.sendMessageToComponent(
            activity,
            message);
    }
    
    
    /**
     * Sends the actual close message using the application signalling service.
     * 
     * @param session
     *            The session context of the manager!
     * @param activity
     *            The activity reference specifying the message receiver.
     */
    @Override
    protected void sendCloseMessage(SessionToken session, EBPInstanceReference activity)
    {
        // Each send draws its own ID from the signalling component instead of reusing one, so
        // every close request is a separate message.
        long messageID = this.applicationSignalling.generateMessageID();
        ApplicationMessage message = new CloseMessage(
            messageID,
            session);
        this.applicationSignalling.sendMessageToComponent(
            activity,
            message);
    }
    
    
    /**
     * Sends the actual reset message using the application signalling service.
     * 
     * @param session
     *            The session context of the manager!
     * @param activity
     *            The activity reference specifying the message receiver.
     */
    @Override
    protected void sendResetMessage(SessionToken session, EBPInstanceReference activity)
    {
        long messageID = this.applicationSignalling.generateMessageID();
        ApplicationMessage message = new ResetMessage(
            messageID,
            session);
        this.applicationSignalling.sendMessageToComponent(
            activity,
            message);
    }
    
    
    /**
     * Sends the actual kill message using the application signalling service.
     * 
     * @param session
     *            The session context of the manager!
     * @param activity
     *            The activity reference specifying the message receiver.
     */
    @Override
    protected void sendKillMessage(SessionToken session, EBPInstanceReference activity)
    {
        long messageID = this.applicationSignalling.generateMessageID();
        ApplicationMessage message = new KillMessage(
            messageID,
            session);
        this.applicationSignalling.sendMessageToComponent(
            activity,
            message);
    }
    
    
    /**
     * Sends the actual signal message using the application signalling service.
     * 
     * @param session
     *            The session context of the manager!
     * @param activity
     *            The activity reference specifying the message receiver.
     * @param signal
     *            The signal to be sent to the activity/component.
     */
    @Override
    protected void sendSignalMessage(SessionToken session, EBPInstanceReference activity, int signal)
    {
        long messageID = this.applicationSignalling.generateMessageID();
        // The signal value is passed through unchanged; no range check is made here and
        // interpreting it is left to the component.
        ApplicationMessage message = new SignalMessage(
            messageID,
            session,
            signal);
        this.applicationSignalling.sendMessageToComponent(
            activity,
            message);
    }
    
    
    /**
     * Kill the activity by stopping the thread executing its component.
     * 
     * @param parentSession
     *            The parent session context.
     * @param activity
     *            The activity to be killed.
     */
    @Override
    protected void killActivity(SessionToken parentSession, EBPInstanceReference activity)
    {
        // backup the current interrupt value and reset it temporary
        boolean interruptedCurrent = Thread.interrupted();
        
        // Stays null if the activity manager is not an RTMgrActivityManager or has no executor for
        // the session; both cases end in the else branch below.
        MessageReceivingExecutor executor = null;
        // A null context means the activity is no longer known, so there is nothing to kill and
        // the else branch only logs.
        ActivityContext context = this.activityManager.activityTerminating(
            parentSession,
            activity);
        // retrieve the executor of the terminating activity
        if (context != null)
        {
            // Only RTMgrActivityManager keeps the executor per session; with any other manager no
            // kill is attempted.
            if (this.activityManager instanceof RTMgrActivityManager)
            {
                // Looked up by the context's session ID, which is the key the executor was stored
                // under when the activity was initialised.
                executor = ((RTMgrActivityManager) this.activityManager).getMessageReceiver(context.getSessionID());
            }
        }
        // kill the component determined above
        if (context != null && executor != null)
        {
            // Stacktrace...
            Throwable t = new Throwable("The thread's stacktrace.");
            // This Throwable is never thrown. It only carries the executor's current stack, so the
            // log shows where the unresponsive component hangs.
            t.setStackTrace(executor.getStackTrace());
            // Generate message
            String msg = "Activity '%s' did not respond. Stopping component executor '%s'.";
            msg = String.format(
                msg,
                activity,
                executor.getName());
            // Log message with information about the component
            this.logger.log(
                Level.SEVERE,
                msg,
                t);
            // ask the thread to stop
            executor.stop();
            // join thread
            try
            {
                // The interrupt flag was cleared on entry, so an interrupt raised before this
                // method cannot cut the wait short. An interrupt during the wait is remembered and
                // restored at the end.
                executor.join(this.joinTimeout);
            }
            catch (InterruptedException e)
            {
                // remember this interrupt to restore it afterwards
                interruptedCurrent = true;
            }
            // Still alive after the bounded wait: the activity is failed manually at the execution
            // manager and the activity manager, since the component will not report its end
            // itself.
            if (executor.isAlive())
            {
                // The Thread's activity cannot be stopped and must be deleted manually.
                msg = "The component executing thread '%s' of activity '%s' is still running. The corresponding component seems to catch ThreadDeath! It will be stopped by System.exit(). It may be in an inconsistent state afterwards.";
                msg = String.format(
                    msg,
                    executor.getName(),
                    activity);
                // The warning goes both to the logger and to standard output.
                this.logger.warning(msg);
                // TODO What is happening after force termination of the component? The activity must be signalled as ended. But nevertheless there is still some mess with the running terminating thread...
                System.out.println(msg);
                // The inner handlers cover all of the calls below. This outer handler only sees an
                // IllegalArgumentException raised while one of the inner handlers runs.
                try
                {
                    // Order matters: the activity manager is told of the termination only after
                    // activityFailed succeeded. Any caught exception skips activityTerminated and
                    // leaves the activity registered. The execution manager and the activity
                    // manager get the same message, type and code, so both record the same reason.
                    try
                    {
                        // Get child session
                        SessionToken session = this.getChildSession(parentSession);
                        // Fetch execution manager URI and retrieve reference to service
                        ExecutionManager executionManager = this.registry.getService(
                            session,
                            activity.getExecutionManagerURIs(),
                            ExecutionManager.class);
                        // Get termination
                        ActivityTermination activityTerm = executionManager.getActivityTermination();
                        // Fail activity with a special response code
                        activityTerm.activityFailed(
                            session,
                            activity,
                            context.getExecutionContext().getDataContainer(),
                            msg,
                            "ADEPT2:RuntimeManager:ComponentStopped",
                            666666L);
                        // Create terminated activity state to signal activity manager
                        TerminatedActivityState state = new TerminatedActivityState(
                            msg,
                            "ADEPT2:RuntimeManager:ComponentStopped",
                            666666L);
                        // Inform activity manager about termination
                        this.activityManager.activityTerminated(
                            parentSession,
                            activity,
                            state);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // An IllegalArgumentException is taken to mean the activity was already
                        // unregistered by a concurrent termination.
                        msg = "Could not unregister activity '%s'. Obviously is has terminated meanwhile. Aborting killing of the activity.";
                        msg = String.format(
                            msg,
                            activity);
                        this.logger.info(msg);
                    }
                    catch (ServiceNotKnownException snke)
                    {
                        // The execution manager could not be found, so the instance keeps the
                        // activity in its old state. Only this log entry records the mismatch.
                        msg = "Could not signal forced fail of activity '%s' to the"
                            + "execution manager since the manager cannot be retrieved. The activity in "
                            + "the instance '%s' has the wrong state now.";
                        msg = String.format(
                            msg,
                            activity,
                            activity.getInstanceID());
                        this.logger.log(
                            Level.SEVERE,
                            msg,
                            snke);
                    }
                    catch (InvalidActivityStateException iase)
                    {
                        // Either the activity ended on its own after the kill started, or the
                        // instance's state does not match; the log cannot tell which.
                        msg = "Could not signal forced fail of activity '%s' to the"
                            + "execution manager. Either the activity itself has reached a stable state meanwhile or"
                            + " we have a major state inconsistency in the corresponding instance %s."
                            + " Please investigate this.";
                        msg = String.format(
                            msg,
                            activity,
                            activity.getInstanceID());
                        this.logger.log(
                            Level.SEVERE,
                            msg,
                            iase);
                    }
                }
                catch (IllegalArgumentException e)
                {
                    msg = "Could not signal termination of activity '%s'."
                        + " Obviously this has been signalled by another thread. Continuing.";
                    msg = String.format(
                        msg,
                        activity);
                    this.logger.fine(msg);
                }
            }
            // reset interrupt value
            if (interruptedCurrent)
            {
                // Restores an interrupt that was pending on entry or that arrived during the join,
                // so callers still see it.
                Thread.currentThread().interrupt();
            }
        }
        // activity may have terminated in the meantime
        else
        {
            // Also reached when no executor was found, not only when the activity really ended;
            // the message does not tell the two apart.
            String msg = "Activity '%s' has terminated while trying to terminate it.";
            this.logger.fine(String.format(
                msg,
                activity));
            // reset interrupt value
            if (interruptedCurrent)
            {
                // The interrupt cleared on entry must be restored on this path too.
                Thread.currentThread().interrupt();
            }
        }
    }
    
}
