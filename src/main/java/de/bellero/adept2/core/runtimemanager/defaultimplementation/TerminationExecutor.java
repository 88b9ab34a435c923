/*
 * Escalates the termination of one running activity through increasingly forceful requests to the
 * execution control manager and reports the node state that resulted. Each request is followed by
 * waiting up to escalationTime for the activity manager to see the activity end. Suspend is tried
 * first, and only when termination is forced does it go on to close, reset and finally abort. As a
 * Callable, call can run on an executor with its result collected through a future.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.LoggerTools;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

public class TerminationExecutor implements Callable<ProcessConstants.NodeState> {

    protected final Logger logger = LoggerTools.getLogger(this);

    protected final ExecutionControlManager controlMgr;
    protected final DefaultActivityManager activityMgr;
    protected final EBPInstanceReference activity;
    protected final ClientSessionFactory csf;
    /**
     * Limit for each wait and also passed to abortActivity; with all three capabilities and an
     * activity that never ends, call waits up to three times this long before aborting.
     */
    protected final long escalationTime;
    /**
     * When false, only the suspend attempt is made, and NS_RUNNING is returned if it does not end
     * the activity.
     */
    protected final boolean forceTermination;

    public TerminationExecutor(ClientSessionFactory csf, EBPInstanceReference activity, long escalationTime,
                               boolean forceTermination, ExecutionControlManager controlMgr,
                               DefaultActivityManager activityMgr) {
        this.csf = csf;
        this.activity = activity;
        this.forceTermination = forceTermination;
        this.escalationTime = escalationTime;
        this.controlMgr = controlMgr;
        this.activityMgr = activityMgr;
    }

    /**
     * Returns false on timeout or interruption; on interruption the flag is set again and the
     * caller moves to the next step.
     */
    protected boolean activityTerminated(SessionToken session) {
        boolean ret = false;
        try {
            ret = activityMgr.waitForTermination(activity, escalationTime);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.info(String.format("Interrupted while waiting for the activity '%s' to terminate. Escalating early.",
                    activity));
        }

        return ret;
    }

    @Override
    public ProcessConstants.NodeState call() {
        logger.fine(String.format("Terminating activity '%s'.", activity));
        ExecutionContext ctx = activityMgr.getExecutionContext(activity);
        ExecutionControlProperties ecp = ctx.getEBPInstance().getExecutionControlProperties();

        // Suspend is the gentlest request and is tried even when termination is not forced.
        if (ecp.isSuspensible()) {
            // try to suspend
            SessionToken session = csf.getSessionToken();
            logger.finer(String.format("Trying to suspend activity '%s'.", activity));
            controlMgr.suspendActivity(session, activity);

            if (activityTerminated(session)) {
                logger.fine(String.format("Activity '%s' successfully suspended.", activity));
                return ProcessConstants.NodeState.NS_SUSPENDED;
            }
        }

        // Also reached without any request when the activity is not suspensible.
        if (!forceTermination) {
            logger.finer(String.format("Activity '%s' could not be suspended, since termination is not forced, the activity keeps on running.",
                    activity));
            return ProcessConstants.NodeState.NS_RUNNING;
        }

        if (ecp.isClosable()) {
            // try close
            SessionToken session = csf.getSessionToken();
            logger.finer(String.format("Trying to close activity '%s'.", activity));
            controlMgr.finishActivity(session, activity);

            if (activityTerminated(session)) {
                logger.fine(String.format("Activity '%s' successfully closed.", activity));
                return ProcessConstants.NodeState.NS_COMPLETED;
            }
        }

        if (ecp.isResettable()) {
            SessionToken session = csf.getSessionToken();
            logger.finer(String.format("Trying to reset activity '%s'.", activity));
            controlMgr.resetActivity(session, activity);

            if (activityTerminated(session)) {
                logger.fine(String.format("Activity '%s' successfully resetted.", activity));
                return ProcessConstants.NodeState.NS_ACTIVATED;
            }
        }

        // abort as the last resort
        SessionToken session = csf.getSessionToken();
        logger.finer(String.format("Trying to abort activity '%s'.", activity));
        // Abort is sent without waiting for the activity to end, and NS_FAILED is returned
        // regardless.
        controlMgr.abortActivity(session, activity, escalationTime);

        return ProcessConstants.NodeState.NS_FAILED;
    }
}
