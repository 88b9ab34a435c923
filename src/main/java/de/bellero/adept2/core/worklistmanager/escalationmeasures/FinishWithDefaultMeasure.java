package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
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
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Escalation that finishes an activity by starting or resuming it, writing the configured default
 * values into its output parameters and closing it. If closing fails, the activity is reset so
 * that it does not stay started.
 */
public class FinishWithDefaultMeasure extends AbstractEscalationHandling {

    public FinishWithDefaultMeasure(Configuration config, AbstractWorklistManager wlm) throws SecurityTokenIntegrityException {
        super(config, wlm, "FinishWithDefaultMeasure");
    }

    public FinishWithDefaultMeasure(Configuration config, AbstractWorklistManager wlm, Registry registry)
            throws SecurityTokenIntegrityException
    {
        this(config, wlm);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void deadlineReached(
        WorklistItem item,
        String staffAssignmentRule,
        long deadline,
        EscalationHandling.EscalationMeasures measures,
        SessionToken session,
        PolicyResolution orgModel)
    {
        // Retrieve the activity that this item stands for
        // (We only care for activity items, not for something else.)
        ActivityReference activityReference = item.getActivityReference();
        // Only these two reference types are handled; any other item is silently ignored. The cast
        // below relies on this check.
        if (!activityReference.getActivityReferenceType().equals("de.bellero.ADEPT2ActivityReference")
                && !activityReference.getActivityReferenceType().equals("de.bellero.LWPActivityReference"))
        {
            String msg = "The activity reference %s is no activity, ignoring worklist item %s";
            logger.finest(String.format(msg, activityReference, item));
            return;
        }

        EBPInstanceReference ebpIR = (EBPInstanceReference) activityReference;

        String msg = "Deadline reached for activity %s (item %s).";
        logger.finer(String.format(msg, ebpIR, item));

        // Read the configured output values
        FinishWithDefaultData data =
                ModelViewer.createView(new HashMap(item.getPluginData("FinishWithDefaultMeasure").getPluginData()), FinishWithDefaultData.class);
        PluginData values = data.getValues();

        RuntimeService runtimeService;
        ExecutionManager executionManager;
        try {
            // Get the runtime service
            msg = "Try to get the runtime service for activity %s (item %s).";
            logger.finer(String.format(msg, ebpIR, item));

            runtimeService = getRuntimeService(session);

            // Get the execution manager
            msg = "Try to get the execution manager for activity %s (item %s).";
            logger.finer(String.format(msg, ebpIR, item));

            URI[] exMgrURIs = ebpIR.getExecutionManagerURIs();

            executionManager = getExecutionMananger(session, exMgrURIs);

        } catch (ServiceNotKnownException snke) {
            // We can't do anything about that (for now), let's just quit
            msg = "Cannot start activity %s (item %s) as escalation, since the runtime service / execution manager cannot be retrieved.";
            logger.log(Level.WARNING, String.format(msg, ebpIR, item), snke);
            return;
        }

        // tryToStartActivity decrements before each attempt, so 3 allows at most three calls: 3→2,
        // 2→1, and 1→0, after which no retry happens.
        int retries = 3;

        // An enquired item is treated like a suspended one, so it is resumed rather than started.
        boolean isSuspended = item.getState() == WorklistConstants.WorklistItemState.SUSPENDED
                || item.getState() == WorklistConstants.WorklistItemState.ENQUIRED;
        boolean isSelected = item.getState() == WorklistConstants.WorklistItemState.ASSIGNED;
        boolean isRunning = item.getState() == WorklistConstants.WorklistItemState.STARTED;

        SimpleSessionContext context =
                tryToStartActivity(item, session, ebpIR, data, runtimeService, executionManager, isSuspended, isSelected, isRunning, retries);

        // Null means no attempt succeeded or no retry was allowed. Nothing is running, so there is
        // nothing to reset.
        if (context == null) {
            return; // just stop at this point, we cannot do anything about it
        }

        msg = "Activity %s (item %s) successfully started.";
        logger.info(String.format(msg, ebpIR, item));


        // # Deliver the value
        // Then, fill all output parameters with the configured values
        boolean closed = false;
        try { // For exception safety #1

            ActivityInstance activityInstance = context.getActivityInstance();
            ActivityData activityData = new ActivityData(activityInstance, context.getDataContext(), logger);

            Collection<ProcessModelParameter> outParams = activityData.getOutputParams();

            if (outParams != null && outParams.size() > 0) {

                for (ProcessModelParameter param : outParams) {
                    String entry = values.getPluginDataEntry(param.getName());
                    // An empty entry counts as not configured.
                    boolean hasValue = entry != null && entry.length() > 0;

                    if (hasValue) {
                        fillParamWithDefaultValue(activityData, param, entry);
                    } else {
                        // A missing mandatory value is only logged at finest level, and closing
                        // still goes ahead.
                        if (!param.isOptional()) {
                            msg = "The parameter '%s' will not be filled, since no value is configured. "
                                    + "However, the parameter is non-optional, "
                                    + "so this is a misconfigured escalation in instance with ID %s, template '%s' (type '%s') "
                                    + "which will never work.";
                            logger.finest(String.format(msg, param.getName(), ebpIR.getInstanceID(), activityInstance.getProcessTemplateName(), activityInstance.getProcessType()));
                        } else {
                            msg = "The parameter '%s' will not be filled, since it is optional and no value is configured.";
                            logger.finest(String.format(msg, param.getName()));
                        }
                    }
                }
            }


            // # Finish the activity
            // ... by closing the execution state of the application that currently works on the
            // activity
            msg = "Try to close activity %s (item %s).";
            logger.fine(String.format(msg, ebpIR, item));

            // Closing with the data context that received the written values is what finishes the
            // activity.
            runtimeService.getRuntimeEnvironment().applicationClosed(session, context.getSessionID(),
                    context.getDataContext());
            closed = true;

            msg = "Activity %s (item %s) successfully closed.";
            logger.info(String.format(msg, ebpIR, item));

        } catch (UnknownSessionException use) {
            msg = "Cannot close activity %s (item %s) as escalation, since the session was unknown.";
            logger.log(Level.WARNING, String.format(msg, ebpIR, item), use);

        } finally {

            if (!closed) { // For exception safety #2
                boolean reset = false;

                try {
                    msg = "Try to reset activity %s (item %s).";
                    logger.fine(String.format(msg, ebpIR, item));

                    runtimeService.getRuntimeEnvironment()
                            .applicationReset(session, context.getSessionID(), context.getDataContext());
                    reset = true;

                    msg = "Activity %s (item %s) successfully resetted.";
                    logger.info(String.format(msg, ebpIR, item));

                } catch (UnknownSessionException use) {
                    msg = "Cannot reset activity %s (item %s) as escalation, since the session was unknown.";
                    logger.log(Level.SEVERE, String.format(msg, ebpIR, item), use);

                } finally {
                    // If neither close nor reset worked, the activity remains started and only a
                    // severe log records it.
                    if (!reset) {
                        msg = "The activity %s (item %s) was started, but could not be closed or resetted!"
                                + " Therefore it is still running, i.e. it needs to be reset otherwise!";
                        logger.severe(String.format(msg, ebpIR, item));
                    }
                }
            }
        }
    }

    /**
     * Tries to start or resume the activity of the given item, retrying while
     * retries are left and the reached state can be finished.
     *
     * @return the session context of the started activity or <code>null</code>
     *         if it could not be started
     */
    protected SimpleSessionContext tryToStartActivity(WorklistItem item, SessionToken session,
            EBPInstanceReference ebpIR, FinishWithDefaultData data, RuntimeService runtimeService,
            ExecutionManager executionManager, boolean isSuspended, boolean isSelected, boolean isRunning,
            int retries)
    {
        SimpleSessionContext context;
        // Decremented first, so retries is the number of attempts left after this one, which is
        // the number the logs report.
        retries--;

        try {

            // # Start the process activity
            // ... by trying to start the activity that the worklist item is
            // linked to, which results in the recreation of the session

            if (data.finishSelectedState() && isSelected) {
                // if activity is selected, try to deselect it, and if possible proceed to start it:

                String msg = "Try to deselect selected activity %s (item %s).";
                logger.fine(String.format(msg, ebpIR, item));

                // Deselecting happens only when finishing the selected state is configured.
                // Otherwise a selected activity goes straight to starting.
                executionManager.getActivityStarting().deselectActivity(session, ebpIR);

            } // TODO else, we may throw if we cannot do it?

            if (data.finishRunningState() && isRunning) {

                String msg = "Try to reset activity %s (item %s).";
                logger.fine(String.format(msg, ebpIR, item));

                try {
                    // try to be less drastic and suspend the activity first
                    boolean suspended = false;

                    try {
                        // Suspending is tried first because a suspended activity can be resumed
                        // with its current state. An IllegalArgumentException is treated as "not
                        // suspended".
                        suspended = executionManager.getActivityExecutionControl().suspendActivity(session, ebpIR, true, true);
                    } catch (IllegalArgumentException e) {
                        msg = "Could not suspend activity %s (item %s), since the activity was probably not running any more.";
                        logger.log(Level.WARNING, String.format(msg, ebpIR, item), e);
                    }

                    // Suspended leads to resume below. After a reset to the previous savepoint,
                    // the activity is started instead.
                    if (suspended) {
                        isSuspended = true;
                    } else {
                        // ... or else reset the whole activity
                        executionManager.getActivityExecutionControl().resetToPrevSavepoint(session, ebpIR, true);
                        isSuspended = false;
                    }
                    // Forces the resume branch for the suspended case even if it is not
                    // configured. This also persists into retries, because the same data object is
                    // passed along.
                    data.setFinishSuspendedState(true);

                } catch (InvalidActivityStateException e) {
                    // probably the activity has terminated in the meantime.

                    msg = "Could not reset activity %s (item %s), since the activity had not the correct state, trying to continue.";
                    // The state reported by the exception decides between resuming and starting;
                    // any other state leads to starting.
                    logger.log(Level.INFO, String.format(msg, ebpIR, item), e);

                    // if the activity is suspended or enquired, continue to resume it.
                    isSuspended = e.getActivityState() == ProcessConstants.NodeState.NS_SUSPENDED
                            || e.getActivityState() == ProcessConstants.NodeState.NS_ENQUIRED;
                }
            }

            // Resuming is used only when finishing the suspended state is enabled. Otherwise a
            // start is attempted, which may fail with InvalidActivityStateException.
            if (isSuspended && data.finishSuspendedState()) {
                // if activity is suspended, try to resume it instead,
                // and proceed to complete in this state:

                String msg = "Try to resume activity %s (item %s).";
                logger.fine(String.format(msg, ebpIR, item));

                context = runtimeService.getRemoteActivityStarting().resumeActivity(session, ebpIR, null);

            } else {

                String msg = "Try to start activity %s (item %s).";
                logger.fine(String.format(msg, ebpIR, item));

                context =
                        runtimeService.getRemoteActivityStarting().startActivity(session, ebpIR, ProcessConstants.ExecutionMode.PRODUCTION, null);
            }

        } catch (WrongAgentException wae) {

            // reset states (we do not know their current state now, maybe the activity has terminated now, i.e. bad)
            isRunning = false;
            isSuspended = false;
            // The real state is unknown after another agent intervenes. Marking it as selected
            // makes a retry deselect first, and a retry only happens when finishing the selected
            // state is enabled.
            isSelected = true;

            // Cannot start the activity probably because another agent selected the item in the
            // meantime
            // TODO Would not it be better to for example notify the administrator in such
            // a case, that there is a problem?

            // Only retry, if we can finish the SELECTED state
            boolean retry = data.finishSelectedState();

            String msg;
            if (retry) {
                msg = "Cannot start activity %s (item %s) as escalation, since the activity was selected in the meantime, retries left: %s";
                msg = String.format(msg, ebpIR, item, retries);
            } else {
                msg = "Cannot start activity %s (item %s) as escalation, since the activity was selected in the meantime!";
                msg = String.format(msg, ebpIR, item);
            }

            logger.log(Level.WARNING, msg, wae);

            // Retrying needs both attempts left and permission to finish the selected state.
            if (retries > 0 && retry) {
                context =
                        tryToStartActivity(item, session, ebpIR, data, runtimeService, executionManager, isSuspended, isSelected, isRunning, retries);
            } else {
                context = null;
            }
        } catch (InvalidActivityStateException iase) {

            // The activity is not in a state of being started / resumed / completed.
            // TODO Would not it be better to for example notify the administrator in such
            // a case, that there is a problem?

            ProcessConstants.NodeState nodeState = iase.getActivityState();

            // Unlike the running-state handler above, NS_SUSPENDED_SUPPR also counts as suspended
            // here.
            isSuspended = nodeState == ProcessConstants.NodeState.NS_SUSPENDED
                    || nodeState == ProcessConstants.NodeState.NS_SUSPENDED_SUPPR
                    || nodeState == ProcessConstants.NodeState.NS_ENQUIRED;
            isRunning = nodeState == ProcessConstants.NodeState.NS_RUNNING;
            isSelected = nodeState == ProcessConstants.NodeState.NS_SELECTED;

            // Only retry, if we can finish the activity state
            boolean retry = (isSuspended && data.finishSuspendedState())
                    || (isRunning && data.finishRunningState())
                    || (isSelected && data.finishSelectedState());

            String msg;
            Level level;
            if (retry) {
                msg = "Cannot start/resume activity %s (item %s) as escalation, since the activity has not the correct state to be started. The activity's state is %s, retries left: %s";
                msg = String.format(msg, ebpIR, item, nodeState, retries);
                // The log level depends only on whether the state could be finished, not on how
                // many retries remain.
                level = Level.WARNING;
            } else {
                msg = "Cannot start/resume activity %s (item %s) as escalation, since the activity has not the correct state to be started. The activity's state is %s, retry not possible!";
                msg = String.format(msg, ebpIR, item, nodeState);
                level = Level.SEVERE;
            }

            logger.log(level, msg, iase);

            // The recursion uses the state reported by the exception. Each attempt passes on the
            // already decremented count, so the recursion always ends.
            if (retries > 0) {
                if (retry) {
                    context = tryToStartActivity(item, session, ebpIR, data, runtimeService, executionManager,
                            isSuspended, isSelected, isRunning, retries);
                } else {
                    context = null;
                }
            } else {
                context = null;
            }

        } catch (InvalidInstanceStateException iise) {
            // The process instance is probably suspended
            // TODO Would not it be better to for example notify the administrator in such
            // a case, that there is a problem?

            String msg =
                    "Cannot start/resume activity %s (item %s) as escalation, since its process instance has the wrong state.";
            logger.log(Level.WARNING, String.format(msg, ebpIR, item), iise);

            // A process instance in the wrong state is never retried.
            context = null;
        }
        return context;
    }


    /**
     * Parses the configured text according to the parameter's data type and writes it as output.
     * Data types not listed are skipped without a log.
     */
    private void fillParamWithDefaultValue(ActivityData activityData, ProcessModelParameter param, String value) {
        String msg = "Try to set the configured value for the parameter %s.";
        logger.finer(String.format(msg, param.getName()));

        switch (param.getDataType()) {
        case BOOLEAN:
            activityData.writeOutputBoolean(param.getName(), ConfigurationTools.parseBoolean(value));
            break;
        case DATE:
            activityData.writeOutputDate(param.getName(), ConfigurationTools.parseDate(value));
            break;
        case FLOAT:
            activityData.writeOutputFloat(param.getName(), ConfigurationTools.parseFloat(value));
            break;
        case INTEGER:
            activityData.writeOutputInteger(param.getName(), ConfigurationTools.parseInteger(value));
            break;
        case STRING:
            activityData.writeOutputString(param.getName(), value);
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
