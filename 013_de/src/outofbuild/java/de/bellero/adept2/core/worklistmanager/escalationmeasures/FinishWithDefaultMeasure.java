/*
 * Handles a worklist item's deadline by finishing its process activity early, filling the output
 * parameters with default values configured in the item's plugin data. deadlineReached accepts
 * only the two supported activity reference types and binds the plugin data to a
 * FinishWithDefaultData view. It then looks up the runtime service and execution manager and hands
 * them to tryToStartActivity, which walks the activity through deselect, suspend or reset steps
 * before starting or resuming it, over a bounded number of attempts. With the resulting session
 * context, each output parameter gets its configured value through fillParamWithDefaultValue, and
 * pending session messages are answered through replyMessages before each parameter. The
 * application is then closed, or reset if closing does not succeed.
 */
package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.plugindata.FinishWithDefaultData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.Configuration;

/**
 * Executes an early finish of an activity with default values for its output parameters. Only activities with an assigned
 * {@link EBPInstanceReference} are supported. The default values are stored in the plugin data of the worklist items.
 */
public class FinishWithDefaultMeasure extends AbstractEscalationHandling {

    /**
     * Passes the name "FinishWithDefaultMeasure" to the superclass; the same string is the key
     * under which deadlineReached reads the item's plugin data.
     */
    public FinishWithDefaultMeasure(Configuration config, AbstractWorklistManager wlm) throws SecurityTokenIntegrityException {
        super(config, wlm, "FinishWithDefaultMeasure");
    }

    /**
     * Delegates to the two-argument constructor, so it sets up the measure exactly as that
     * constructor does.
     */
    public FinishWithDefaultMeasure(Configuration config, AbstractWorklistManager wlm, Registry reg)
            throws SecurityTokenIntegrityException {
        this(config, wlm);
    }

    /**
     * Runs the whole escalation for one item: filter, bind configuration, look up services, start
     * or resume, write outputs, then close or reset. Lombok's SneakyThrows lets checked exceptions
     * that are not caught here leave the method without being declared.
     */
    @Override
    @SneakyThrows
    public void deadlineReached(WorklistItem wli, String assignmentRule, long date, EscalationHandling.EscalationMeasures am,
            SessionToken sessionToken, PolicyResolution orgModel) {

        // try to get the activity reference
        ActivityReference act = wli.getActivityReference();
        // Only the two listed reference type strings proceed; any other reference is logged at
        // finest and the item is left untouched.
        if (!act.getActivityReferenceType().equals("de.bellero.ADEPT2ActivityReference") &&
                !act.getActivityReferenceType().equals("de.bellero.LWPActivityReference")) {
            String msg = String.format("The activity reference %s is no activity, ignoring worklist item %s", act, wli);
            logger.finest(msg);
            return;
        }

        String msg;

        URI[] exMgrs;

        // The cast depends on the type check above having let only the two supported reference
        // types through.
        EBPInstanceReference ebpIR = (EBPInstanceReference) act;

        msg = "Deadline reached for activity %s (item %s).";
        logger.finer(String.format(msg, ebpIR, wli));

        // Create a hash map from the plugin data and bind the values to a FinishWithDefaultData object.
        HashMap<String, String> pd = new HashMap<>(wli.getPluginData("FinishWithDefaultMeasure").getPluginData());
        // The view gives typed access to the flags that decide which states may be finished, and
        // to the values whose entries are looked up by output parameter name further down.
        FinishWithDefaultData data = ModelViewer.createView(pd, FinishWithDefaultData.class);
        PluginData values = data.getValues();

        RuntimeService runtimeService;
        ExecutionManager executionManager;

        // Both lookups share one handler: if either service cannot be found, a warning is logged
        // and nothing is started.
        try {
            msg = "Try to get the runtime service for activity %s (item %s).";
            logger.finer(String.format(msg, ebpIR, wli));
            runtimeService = getRuntimeService(sessionToken);
            msg = "Try to get the execution manager for activity %s (item %s).";
            logger.finer(String.format(msg, ebpIR, wli));
            exMgrs = ebpIR.getExecutionManagerURIs();
            executionManager = getExecutionMananger(sessionToken, exMgrs);
        } catch (ServiceNotKnownException snke) {
            msg = "Cannot start activity %s (item %s) as escalation, since the runtime service / execution manager cannot be retrieved.";
            logger.log(Level.WARNING, String.format(msg, ebpIR, wli), snke);
            return;
        }

        // Upper bound on attempts in tryToStartActivity; because the loop decrements before each
        // attempt, 3 allows at most three passes.
        int retries = 3;

        // Maps worklist states onto the flags that steer tryToStartActivity: SUSPENDED or ENQUIRED
        // count as suspended, ASSIGNED as selected, STARTED as running. Any other state leaves all
        // three false, so the first pass goes straight to a plain start.
        boolean isSuspended = wli.getState() == WorklistConstants.WorklistItemState.SUSPENDED
                || wli.getState() == WorklistConstants.WorklistItemState.ENQUIRED;
        boolean isSelected = wli.getState() == WorklistConstants.WorklistItemState.ASSIGNED;
        boolean isRunning = wli.getState() == WorklistConstants.WorklistItemState.STARTED;
        SimpleSessionContext context = tryToStartActivity(wli, sessionToken, ebpIR, data, runtimeService,
                executionManager, isSuspended, isSelected, isRunning, retries);
        // A null context means every attempt failed or a state was hit that allows no retry, so
        // there is no session to fill, close or reset.
        if (context == null) {
            // the activity could not be started or resumed
            return;
        }

        msg = "Activity %s (item %s) successfully started.";
        logger.info(String.format(msg, ebpIR, wli));

        // This runtime environment serves the message replies, the close and the fallback reset
        // below.
        RemoteRuntimeEnvironment runEnv = runtimeService.getRuntimeEnvironment();

        // Write the values into the parameters and close the activity
        boolean closed = false;
        // Holds the last UnknownSessionException from closing or resetting, so the final log can
        // pick its level from it.
        UnknownSessionException unknown = null;
        try {
            ActivityInstance activityInstance = context.getActivityInstance();

            // try-with-resources closes the ActivityData at the end of this block, so it is closed
            // before applicationClosed runs below.
            try (ActivityData activityData = new ActivityData(activityInstance, context.getDataContext(), logger)) {

                Collection<ProcessModelParameter> outParams = activityData.getOutputParams();
                // A null or empty list of output parameters skips the writing step and goes
                // straight to closing.
                if (outParams != null && !outParams.isEmpty()) {

                    // process all parameters
                    for (ProcessModelParameter param : outParams) {

                        // reply pending messages, e.g. alive requests
                        replyMessages(runEnv, sessionToken, ebpIR, context.getSessionID());

                        // get the configured value of the parameter
                        String entry = values.getPluginDataEntry(param.getName());
                        // An empty configured string counts as no value: an entry of "" leaves the
                        // parameter unwritten, just like a missing entry.
                        boolean hasValue = entry != null && entry.length() > 0;

                        if (hasValue) {
                            // Writing happens parameter by parameter, after the replies to pending
                            // messages for that step have been sent.
                            fillParamWithDefaultValue(activityData, param, entry);
                        } else { // log why the parameter stays empty
                            // An unfilled mandatory parameter is only logged at finest; the close
                            // below is still attempted.
                            if (!param.isOptional()) {
                                msg = "The parameter '%s' will not be filled, since no value is configured. However, the parameter is non-optional, "
                                        + "so this is a misconfigured escalation in instance with ID %s, template '%s' (type '%s') which will never work.";
                                logger.finest(String.format(msg, param.getName(), ebpIR.getInstanceID(),
                                        activityInstance.getProcessTemplateName(), activityInstance.getProcessType()));
                            } else {
                                msg = "The parameter '%s' will not be filled, since it is optional and no value is configured.";
                                logger.finest(String.format(msg, param.getName()));
                            }
                        }
                    }

                }
            }

            // close the application
            msg = "Try to close activity %s (item %s).";
            logger.fine(String.format(msg, ebpIR, wli));
            // closed becomes true only once applicationClosed returns. Any exception before that
            // point, including a RuntimeException from writing a parameter, leaves it false, so
            // the finally block tries a reset.
            runEnv.applicationClosed(sessionToken, context.getSessionID(), context.getDataContext());
            closed = true;
            msg = "Activity %s (item %s) successfully closed.";
            logger.info(String.format(msg, ebpIR, wli));
        } catch (UnknownSessionException use) {
            // The exception is logged and kept, not rethrown; the finally block still runs the
            // reset.
            unknown = use;
            if (logger.isLoggable(Level.INFO)) {
                msg = "Cannot close activity %s (item %s) as escalation, since the session was unknown.";
                msg = String.format(msg, ebpIR, wli);
                logger.log(Level.INFO, msg, use);
            }
        } finally {
            // The finally block runs on every path out of the try, but it acts only when the close
            // did not complete.
            if (!closed) {
                // if closing the activity did not work, at least try to reset it
                boolean reset = false;
                try {
                    msg = "Try to reset activity %s (item %s).";
                    logger.fine(String.format(msg, ebpIR, wli));
                    // Fallback that rolls the started activity back, so it is not left running
                    // after a failed close.
                    runEnv.applicationReset(sessionToken, context.getSessionID(), context.getDataContext());
                    reset = true;
                    msg = "Activity %s (item %s) successfully resetted.";
                    logger.info(String.format(msg, ebpIR, wli));
                } catch (UnknownSessionException use) {
                    unknown = use;
                    if (logger.isLoggable(Level.INFO)) {
                        msg = "Cannot reset activity %s (item %s) as escalation, since the session was unknown.";
                        msg = String.format(msg, ebpIR, wli);
                        logger.log(Level.INFO, msg, use);
                    }
                } finally {
                    // Both close and reset failed. The log is WARNING when an
                    // UnknownSessionException was seen, because the session is gone, and SEVERE
                    // otherwise, because the activity may still be running. If the reset threw
                    // some other exception, that exception propagates after this log and replaces
                    // any earlier one.
                    if (!reset) {
                        Level level;
                        String cons;
                        if (unknown != null) {
                            level = Level.WARNING;
                            cons = "The corresponding execution session is unknown. The activity may have been reset or terminated otherwise.";
                        } else {
                            level = Level.SEVERE;
                            cons = "Therefore it is still running, i.e. it needs to be reset otherwise!";
                        }
                        if (logger.isLoggable(level)) {
                            msg = "The activity %1$s (item %2$s) was started, but could not be closed or resetted! %3$s";
                            msg = String.format(msg, ebpIR, wli, cons);
                            logger.log(level, msg, unknown);
                        }
                    }
                }
            }
        }
    }

    /**
     * Repeats start attempts until a session context is returned or the retries run out, then
     * returns that context or null. isSuspended, isSelected and isRunning are local copies that
     * failures update to steer the next pass. setFinishSuspendedState calls change the caller's
     * data object, which deadlineReached does not read again.
     */
    protected SimpleSessionContext tryToStartActivity(WorklistItem wli, SessionToken sessionToken, EBPInstanceReference ebpIR,
            FinishWithDefaultData data, RuntimeService runtimeService, ExecutionManager executionManager, boolean isSuspended,
            boolean isSelected, boolean isRunning, int retries) {
        SimpleSessionContext ret = null;
        // Fetched once and used for both suspending and resetting to a savepoint in every pass.
        ActivityExecutionControl aec = executionManager.getActivityExecutionControl();
        do {
            // Cleared on each pass; only failures within this pass can ask for a reset before the
            // start.
            boolean resetBeforeStart = false;
            // The decrement comes first, so retries = 3 gives passes that see 2, 1 and 0, and the
            // loop condition ends things after the third pass.
            retries--;

            try {
                // if activity is in selected state
                if (isSelected && data.finishSelectedState()) {
                    // deselect step is needed to start the activity
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Trying to deselect selected activity '%s' (item '%s').";
                        msg = String.format(msg, ebpIR, wli);
                        logger.fine(msg);
                    }

                    // Deselecting is attempted only when the configuration allows finishing
                    // selected activities. A wrong-agent failure always leads to a reset in this
                    // pass.
                    try {
                        executionManager.getActivityStarting().deselectActivity(sessionToken, ebpIR);
                    } catch (WrongAgentException wae) {
                        resetBeforeStart = true;
                        if (logger.isLoggable(Level.INFO)) {
                            String msg = "Deselecting activity '%s' (item '%s') for finishing it with default values failed. "
                                    + "Trying to reset the activity before finishing it.";
                            msg = String.format(msg, ebpIR, wli);
                            logger.log(Level.INFO, msg, wae);
                        }
                    } catch (InvalidActivityStateException iase) {
                        // Try to reset the activity before finishing it, if this is the last retry, otherwise just retry.
                        resetBeforeStart = retries <= 0;
                        // A state failure asks for a reset only on the last pass: with 3 retries,
                        // the first two passes (retries 2 and 1) just retry, and the third
                        // (retries 0) resets.
                        Level level = resetBeforeStart ? Level.WARNING : Level.INFO;
                        if (logger.isLoggable(level)) {
                            String msg = "Deselecting activity '%s' (item '%s') for finishing it with default values failed. Trying %s";
                            msg = String.format(msg, ebpIR, wli, resetBeforeStart ? "to reset the activity before "
                                    + "finishing it." : "other activity state transitions.");
                            logger.log(level, msg, iase);
                        }
                    }
                }

                // if activity is in state 'running'
                if (isRunning && data.finishRunningState()) {
                    // first suspend the activity, then resume it for finishing
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Trying to suspend activity '%s' (item '%s').";
                        msg = String.format(msg, ebpIR, wli);
                        logger.fine(msg);
                    }

                    try {
                        // The result is stored straight into isSuspended, so a successful suspend
                        // sends this pass into the resume branch below.
                        isSuspended = aec.suspendActivity(sessionToken, ebpIR, true, true);

                        Level level;
                        String msg;
                        if (isSuspended) {
                            // The suspension was made by this measure, so finishing suspended
                            // activities is switched on. Otherwise the resume branch would be
                            // skipped even when configuration does not allow finishing suspended
                            // activities.
                            if (!data.finishSuspendedState()) {
                                data.setFinishSuspendedState(true);
                            }
                            level = Level.INFO;
                            msg = "Successfully suspended activity '%s' (item '%s') for finishing with default values. "
                                    + "Trying to resume it for finishing it.";
                        } else {
                            // A false result means the activity was not suspended, so a reset to
                            // the previous savepoint is tried in this pass.
                            resetBeforeStart = true;
                            level = Level.WARNING;
                            msg = "Suspending activity '%s' (item '%s') for finishing it with default values failed. "
                                    + "Trying to reset the activity before finishing it.";
                        }
                        if (logger.isLoggable(level)) {
                            msg = String.format(msg, ebpIR, wli);
                            logger.log(level, msg);
                        }

                    } catch (IllegalArgumentException iae) {
                        // An IllegalArgumentException means the activity cannot be suspended at
                        // all, so a reset is forced right away instead of waiting for the last
                        // retry.
                        resetBeforeStart = true;
                        if (logger.isLoggable(Level.WARNING)) {
                            String msg = "Could not suspend activity '%s' (item '%s'), since the activity cannot be suspended. "
                                    + "Trying to reset it.";
                            msg = String.format(msg, ebpIR, wli);
                            logger.log(Level.WARNING, msg, iae);
                        }
                    } catch (InvalidActivityStateException iase) {
                        // Try to reset the activity before finishing it, if this is the last retry, otherwise just retry.
                        resetBeforeStart = retries <= 0 || ((iase.getActivityState() == null)
                                && iase.getMessage().contains("runtime manager"));
                        Level level = resetBeforeStart ? Level.WARNING : Level.INFO;
                        if (logger.isLoggable(level)) {
                            String msg = "Suspending activity '%s' (item '%s') for finishing it with default values failed. "
                                    + "Trying %s";
                            msg = String.format(msg, ebpIR, wli, resetBeforeStart ? "to reset the activity before finishing it."
                                    : "other activity state transitions.");
                            logger.log(level, msg, iase);
                        }
                    }
                }

                if (resetBeforeStart) {
                    try {
                        // try to reset to the previous savepoint
                        isSuspended = aec.resetToPrevSavepoint(sessionToken, ebpIR, true) != null;
                        if (isSuspended && !data.finishSuspendedState()) {
                            data.setFinishSuspendedState(true);
                        }

                    } catch (InvalidActivityStateException iase) {
                        if (logger.isLoggable(Level.INFO)) {
                            String msg = "Could not reset activity '%s' (item '%s'), since the activity had not the correct state,"
                                    + " trying to continue.";
                            msg = String.format(msg, ebpIR, wli);
                            logger.log(Level.INFO, msg, iase);
                        }
                        // The activity may already be suspended or enquired.
                        isSuspended = NodeState.NS_SUSPENDED == iase.getActivityState()
                                || NodeState.NS_ENQUIRED == iase.getActivityState();
                    }
                }

                // resume a suspended activity, otherwise start it
                try {
                    // Resume is chosen only when the activity is suspended and finishing suspended
                    // activities is enabled; in every other case a fresh start in production mode
                    // is tried.
                    if (isSuspended && data.finishSuspendedState()) {
                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "Trying to resume activity '%s' (item '%s').";
                            msg = String.format(msg, ebpIR, wli);
                            logger.fine(String.format(msg, ebpIR, wli));
                        }
                        // A successful resume returns the session context, which ends the loop.
                        ret = runtimeService.getRemoteActivityStarting().resumeActivity(sessionToken, ebpIR, null);

                    } else {
                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "Trying to start activity '%s' (item '%s').";
                            msg = String.format(msg, ebpIR, wli);
                            logger.fine(String.format(msg, ebpIR, wli));
                        }
                        ret = runtimeService.getRemoteActivityStarting().startActivity(sessionToken, ebpIR,
                                ProcessConstants.ExecutionMode.PRODUCTION, null);
                    }
                } catch (WrongAgentException wae) {
                    // A wrong-agent failure is taken to mean the activity was selected in the
                    // meantime. The flags are reset so that the next pass tries deselecting if
                    // finishing selected activities is allowed; otherwise retries is set to 0 and
                    // the method returns null.
                    isRunning = false;
                    isSuspended = false;
                    isSelected = true;

                    if (data.finishSelectedState()) {
                        if (logger.isLoggable(Level.WARNING)) {
                            String msg = "Cannot start activity '%s' (item '%s') as escalation, since the "
                                    + "activity was selected in the meantime, retries left: %s";
                            msg = String.format(msg, ebpIR, wli, retries);
                            logger.log(Level.WARNING, msg, wae);
                        }
                    } else {
                        if (logger.isLoggable(Level.WARNING)) {
                            String msg = "Cannot start activity '%s' (item '%s') as escalation, since the activity was "
                                    + "selected in the meantime!";
                            msg = String.format(msg, ebpIR, wli);
                            logger.log(Level.WARNING, msg, wae);
                        }
                        retries = 0;
                    }

                } catch (InvalidActivityStateException iase) {
                    // The flags are rebuilt from the node state reported by the exception. Unlike
                    // the reset handler above, NS_SUSPENDED_SUPPR also counts as suspended here.
                    NodeState nodeState = iase.getActivityState();

                    // Update the values of isSuspended, isSelected and isRunning
                    isSuspended = NodeState.NS_SUSPENDED == nodeState || NodeState.NS_SUSPENDED_SUPPR == nodeState
                            || NodeState.NS_ENQUIRED == nodeState;
                    isRunning = NodeState.NS_RUNNING == nodeState;
                    isSelected = NodeState.NS_SELECTED == nodeState;

                    // any other node state except completed, failed and skipped allows starting
                    boolean isOtherNodeStateEligibleForStart = !isSuspended && !isRunning && !isSelected
                            && (nodeState != NodeState.NS_COMPLETED) && (nodeState != NodeState.NS_FAILED)
                            && (nodeState != NodeState.NS_SKIPPED);

                    // Retry only if the current node state is eligible for finishing
                    boolean retry = isSuspended && data.finishSuspendedState() || isRunning && data.finishRunningState()
                            || isSelected && data.finishSelectedState() || isOtherNodeStateEligibleForStart;
                    // Retrying leaves retries unchanged, so the loop continues only while passes
                    // remain.
                    if (retry) {
                        if (logger.isLoggable(Level.WARNING)) {
                            String msg = "Cannot start/resume activity '%s' (item '%s') as escalation, since the activity "
                                    + "is in state %s which prevents starting/resuming "
                                    + "it. Retrying to finish the activity, retries left: %,d";
                            msg = String.format(msg, ebpIR, wli, nodeState, retries);
                            logger.log(Level.WARNING, msg, iase);
                        }
                    } else {
                        // Setting retries to 0 ends the loop with ret still null.
                        retries = 0;
                        if (logger.isLoggable(Level.SEVERE)) {
                            String msg = "Cannot start/resume activity '%s' (item '%s') as escalation, since the activity "
                                    + "is in state %s which prevents starting/resuming "
                                    + "it. Retrying not possible.";
                            msg = String.format(msg, ebpIR, wli, nodeState);
                            logger.log(Level.SEVERE, msg, iase);
                        }
                    }
                }
            } catch (InvalidInstanceStateException iise) {
                if (logger.isLoggable(Level.WARNING)) {
                    String msg = "Cannot start/resume activity '%s' (item '%s') as escalation, "
                            + "since its process instance has the wrong state.";
                    msg = String.format(msg, ebpIR, wli);
                    logger.log(Level.WARNING, msg, iise);
                }
            }

        } while ((ret == null) && (retries > 0));
        // Null when no pass produced a session context.
        return ret;
    }

    /**
     * Answers the pending requests of the execution session so that it keeps going while the
     * outputs are being written. It is called once before each output parameter. Every failure is
     * logged at FINE and swallowed, so the finishing steps continue either way.
     */
    private void replyMessages(RemoteRuntimeEnvironment runEnv, SessionToken sessionToken, EBPInstanceReference ebpIr,
            String sessionId) {
        // try to reply the messages
        try {
            // Any exception from fetching the request list skips all replies for this round and
            // goes to the outer handler.
            List<ExecutionMessage> reqs = runEnv.getUnrepliedRequests(sessionToken, sessionId);
            for (ExecutionMessage req : reqs) {
                // Only messages that take a boolean reply are answered; other message types are
                // logged at FINER and left unreplied.
                if (req instanceof BooleanReplyMessage) {
                    String msg;
                    BooleanReplyMessage rm = (BooleanReplyMessage) req;

                    // reply positively only to alive signals
                    boolean reply = (req instanceof SignalMessage)
                            && (659966 == ((SignalMessage) req).getSignal());
                    // The reply is true only for a SignalMessage whose signal equals the constant
                    // checked above; every other boolean-reply message gets false.
                    rm.setReply(reply);

                    if (logger.isLoggable(Level.FINER)) {
                        msg = "Got an alive message (ID: %3$s) for execution session '%2$s' (%1$s) while finishing with"
                                + " default measure. Replied %4$s, continuing with finishing.";
                        msg = String.format(msg, ebpIr, req.getSessionID(), req.getMessageID(),
                                reply ? "positively" : "negatively");
                        logger.finer(msg);
                    }

                    // A failed reply is logged and skipped, so the remaining messages in the list
                    // are still answered.
                    try {
                        runEnv.replyMessage(sessionToken, rm);
                    } catch (UnknownSessionException | RuntimeException e) {
                        msg = "Got an exception while trying to reply the message with ID %3$s to for execution "
                                + "session '%2$s' (%1$s) while finishing with default measure. Ignoring, continuing "
                                + "with replying and finishing.";
                        msg = String.format(msg, ebpIr, sessionId, req.getMessageID());
                        logger.log(Level.FINE, msg, e);
                    }

                } else if (logger.isLoggable(Level.FINER)) {
                    String msg = "Got a message (ID: %3$s) of type '%4$s' for execution session '%2$s' (%1$s) while "
                            + "finishing with default measure. Ignoring, continuing with finishing.";
                    msg = String.format(msg, ebpIr, req.getSessionID(), req.getMessageID(),
                            req.getClass().getSimpleName());
                    logger.finer(msg);
                }
            }
        } catch (UnknownSessionException | RuntimeException e) {
            // Reached when fetching the list fails, or when an exception comes out of the loop
            // outside the per-message handler.
            String msg = "Got an exception while trying to reply to messages for execution session '%2$s' (%1$s) while "
                    + "finishing with default measure. Ignoring, continuing with finishing.";
            msg = String.format(msg, ebpIr, sessionId);
            logger.log(Level.FINE, msg, e);
        }
    }

    /**
     * Writes one configured string into the named output parameter, using the parser that matches
     * the parameter's data type. STRING values are written unchanged.
     */
    private void fillParamWithDefaultValue(ActivityData activityData, ProcessModelParameter param, String value) {
        // fill the output parameters with the configured values
        String msg = "Try to set the configured value for the parameter %s.";
        logger.finer(String.format(msg, param.getName()));
        // A data type not listed falls into default, and the parameter is left unwritten without
        // any log message.
        switch (param.getDataType()) {
            case INTEGER:
                activityData.writeOutputInteger(param.getName(), ConfigurationTools.parseInteger(value));
                break;
            case FLOAT:
                activityData.writeOutputFloat(param.getName(), ConfigurationTools.parseFloat(value));
                break;
            case STRING:
                activityData.writeOutputString(param.getName(), value);
                break;
            case BOOLEAN:
                activityData.writeOutputBoolean(param.getName(), ConfigurationTools.parseBoolean(value));
                break;
            case DATE:
                activityData.writeOutputDate(param.getName(), ConfigurationTools.parseDate(value));
                break;
            case URI:
                activityData.writeOutputURI(param.getName(), ConfigurationTools.parseURI(value));
                break;
            case USERDEFINED:
                activityData.writeOutputUDT(param.getName(), ConfigurationTools.parseUDT(value));
                break;
            default:
                break;
        }
    }

}
