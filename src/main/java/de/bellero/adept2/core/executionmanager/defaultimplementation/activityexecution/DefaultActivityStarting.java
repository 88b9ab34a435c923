/*
 * Carries an activity of a process instance through selection, deselection, start, resume, enquiry
 * and enquiry reply, and builds execution contexts for it. Each state-changing operation follows
 * the same order: it locks the instance for execution under a privileged sub session, validates
 * the reference and the instance and activity state, and changes the instance in memory. It then
 * logs to the execution history, updates the worklists, persists the instance, unlocks it in a
 * finally block, and only after a successful store fires a state-change event. Activity references
 * are handed to a runtime manager looked up in the registry by URI; other references go to the
 * subprocess manager, which is started asynchronously on the injected executor. If handing an
 * activity to a runtime manager fails, the code first tries to abort the activity and otherwise
 * marks it failed.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import static de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer.NODE_PERFORMING_AGENT_ID;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.collection.EmptyRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.plugindata.EnquiryData;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.UnknownFormatterException;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.InvalidRuntimeManagerException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.orgmodel.OrgModelTools;
import de.bellero.adept2.model.orgmodel.OrgPolicySystemDataFormatter;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.VariableReplacer;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.IoTools.Quiet;
import de.bellero.adept2.util.threading.CleanupRunnable;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * Default implementation of {@link ActivityStarting}, which can interact with multiple {@link RuntimeManager}
 * instances.
 *
 */
public class DefaultActivityStarting extends AbstractSubService<DefaultExecutionManager> implements ActivityStarting {

    /**
     * Executor for the execution of subprocess instances. Is injected using the {@link #init(ExecutorService)} method
     * for convenience. Will be {@code null} until init() is called.
     */
    protected ExecutorService subprocessExecutor;

    /**
     * Used only by checkAndGetRuntimeManager, which looks up the runtime manager for activity-type
     * references by their runtime manager URIs.
     */
    protected final Registry registry;
    /**
     * Used by startActivity and resumeActivity to disable the node's decision group once the node
     * has been set to running.
     */
    protected final InstanceExecution instanceExecution;
    /**
     * First choice in abortOrFail: the activity is aborted through this service when starting or
     * resuming it in the runtime manager fails.
     */
    protected final ActivityExecutionControl activityExecution;
    /**
     * Fallback in abortOrFail: activityFailed is called on it only when the abort attempt did not
     * complete.
     */
    protected final ActivityTermination activityTermination;
    /**
     * Notified of every state change that reaches the worklists. It is also passed to the
     * ActivityExecutionTools checks, unless skipActStartWlCheck replaces it with null.
     */
    protected final WorklistAccess worklistAccess;
    /**
     * When true, select, start, resume, enquire and context retrieval pass null instead of
     * worklistAccess to the ActivityExecutionTools checks. Deselection and reply checks never
     * receive it, so this flag does not affect them.
     */
    protected final boolean skipActStartWlCheck;
    /**
     * Read only once, as an argument to checkActivityForRetrievingContext in the protected
     * getExecutionContext.
     */
    protected final boolean ignoreAssignmentForGrouped;

    /**
     * Used only to build the empty fallback iterator in getEnquiryRecipientsIterator. Iterators
     * produced by policy resolution are not configured through it.
     */
    protected final long remItInitAliveTime;
    /**
     * Paired with remItInitAliveTime and used in the same single place, the EmptyRemoteIterator
     * fallback for enquiry recipients.
     */
    protected final long remItAliveTimeExtension;

    /**
     * @param registry
     *            For accessing the {@link RuntimeManager runtime managers}.
     * @param executionManager
     *            The service which has requested the sub service - should be the
     *            {@link DefaultExecutionManager}.
     * @param instanceExecution
     *            For disabling activities through a decision group.
     * @param activityExecution
     *            For aborting activity instances.
     * @param activityTermination
     *            For failing activity instances.
     * @param worklistAccess
     *            For providing the WLMs with activity information.
     * @param skipActStartWlCheck
     *            If the WLM checks that also take place during starting should be skipped.
     * @param ignoreAssignmentForGrouped
     *            Whether the assignment is ignored for grouped activities when retrieving the execution context.
     * @param remItInitAliveTime The initial alive time configuration of prepared remote iterators.
     * @param remItAliveTimeExtension The prolongation of the alive time (and times this setting will be applied) of
     *             prepared remote iterators.
     *
     * @deprecated Use the other constructor with the parameters for the remote iterators.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public DefaultActivityStarting(Registry registry, DefaultExecutionManager executionManager, InstanceExecution instanceExecution,
            ActivityExecutionControl activityExecution, ActivityTermination activityTermination,
            WorklistAccess worklistAccess, boolean skipActStartWlCheck, boolean ignoreAssignmentForGrouped) {
        // Delegates to the full constructor with 80_000 for both the initial alive time and its
        // extension.
        this(registry, executionManager, instanceExecution, activityExecution, activityTermination, worklistAccess,
                skipActStartWlCheck, ignoreAssignmentForGrouped, 80_000, 80_000);
    }

    /**
     * @param registry
     *            For accessing the {@link RuntimeManager runtime managers}.
     * @param executionManager
     *            The service which has requested the sub service - should be the {@link DefaultExecutionManager}.
     * @param instanceExecution
     *            For disabling activities through a decision group.
     * @param activityExecution
     *            For aborting activity instances.
     * @param activityTermination
     *            For failing activity instances.
     * @param worklistAccess
     *            For providing the WLMs with activity information.
     * @param skipActStartWlCheck
     *            If the WLM checks that also take place during starting should be skipped.
     * @param ignoreAssignmentForGrouped
     *            Whether the assignment is ignored for grouped activities when retrieving the execution context.
     * @param remItInitAliveTime The initial alive time configuration of prepared remote iterators.
     * @param remItAliveTimeExtension The prolongation of the alive time (and times this setting will be applied) of
     *             prepared remote iterators.
     */
    public DefaultActivityStarting(Registry registry, DefaultExecutionManager executionManager, InstanceExecution instanceExecution,
            ActivityExecutionControl activityExecution, ActivityTermination activityTermination,
            WorklistAccess worklistAccess, boolean skipActStartWlCheck, boolean ignoreAssignmentForGrouped,
            long remItInitAliveTime, long remItAliveTimeExtension) {
        // The base class receives an empty first array and a second array with the names of seven
        // services; the parent execution manager is passed as the owning service.
        super(new String[0], new String[] { "ProcessManager", "DataManager", "OrgModelManager", "LogManager",
                "UpdateManager", "RuntimeManager", "SubprocessManager" }, executionManager);
        this.registry = registry;
        this.instanceExecution = instanceExecution;
        this.activityExecution = activityExecution;
        this.activityTermination = activityTermination;
        this.worklistAccess = worklistAccess;
        this.skipActStartWlCheck = skipActStartWlCheck;
        this.ignoreAssignmentForGrouped = ignoreAssignmentForGrouped;
        this.remItInitAliveTime = remItInitAliveTime;
        this.remItAliveTimeExtension = remItAliveTimeExtension;
    }

    /**
     * Call to initialize the sub service.
     *
     * @param subprocessExecutor
     *            The executor for execution of subprocess instances.
     *
     * @throws AbortServiceException
     *             if a fatal problem occurs during the initialization.
     */
    public void init(ExecutorService subprocessExecutor) throws AbortServiceException {
        // Base initialisation runs first. The executor is assigned afterwards, so
        // subprocessExecutor stays null until init returns. startActivityInRuntimeManager
        // dereferences it for every non-activity reference, so init must precede any subprocess
        // start.
        super.init();
        this.subprocessExecutor = subprocessExecutor;
    }

    /**
     * {@inheritDoc}
     *
     * @throws InvalidActivityStateException
     *             {@inheritDoc}
     */
    @Override
    public void selectActivity(SessionToken parentSession, EBPInstanceReference activity)
            throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
        // Checked before sessionActive, so a null reference throws without the session being
        // registered and without the matching sessionFinished call.
        ArgChecks.notNull(activity, "activity");

        // Opens the session bracket that the outer finally closes with sessionFinished, whether
        // the method returns or throws.
        super.sessionActive(parentSession);
        try {
            boolean successful = false;
            // The performer is the top-level agent of the caller's session, not of the privileged
            // sub session used below for data access.
            QualifiedAgent agent = this.service.getTopLevelAgent(parentSession);

            // All instance manager, history and worklist calls below use sub sessions of this
            // privileged session. The capability check still reads the caller's own parentSession.
            SessionToken privSession = this.service.privilegedSubSession(parentSession);
            ExecutableInstance instance;
            try {
                // If the execution lock cannot be taken, the LockException is converted by
                // wrapLockException, labelled with the action and the node and instance IDs. At
                // that point no unlock is attempted, because the lock was never held.
                instance = this.getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "select activity", activity.getNodeID(),
                        activity.getInstanceID());
            }
            try {
                SessionToken subSession = this.service.subSession(privSession);

                int nodeID = activity.getNodeID();
                UUID instanceID = activity.getInstanceID();

                InstanceStatus instanceStatus = this.getInstanceManager().getInstanceStatus(subSession,
                        activity.getInstanceID());

                // Validation runs in a fixed order before any mutation: the reference must match
                // the merged URIs and this instance, the instance must be running, and then the
                // selection-specific rules are checked.
                ActivityExecutionTools.checkEBPInstanceReference(activity, this.service.getMergedUris(), instance);
                ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Selecting", nodeID,
                        activity.getInstanceID(), this.logger);
                // True when the caller holds at least one of the two capabilities. It is passed to
                // the check helpers, which receive it as a privileged-caller flag.
                boolean svSysRole = this.service.sessionHasOneCapability(parentSession, "SupervisorRole",
                        "SystemRole");
                ActivityExecutionTools.checkActivityForSelection(this.service.subSession(subSession), instance, activity,
                        agent, this.skipActStartWlCheck ? null : this.worklistAccess, svSysRole, this.logger);

                // Both changes stay in memory until setExecutableInstance stores the instance. A
                // failure before that store leaves the persisted instance unchanged.
                instance.setNodeState(nodeID, NodeState.NS_SELECTED);
                instance.setPerformingAgent(nodeID, agent);

                subSession = this.service.subSession(privSession);
                // One timestamp serves both the history entry and the error message, so a failed
                // log entry reports exactly the time it tried to write.
                long timestamp = System.currentTimeMillis();
                try {
                    this.getExecutionHistory(subSession, instanceID).getWriteAccess().logNodeSelected(subSession, timestamp,
                            instance, nodeID, activity.getNodeIteration());
                } catch (DataSourceException ex) {
                    String msg = "Selecting node could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
                    QualifiedAgent performingAgent = instance.getPerformingAgent(nodeID);
                    msg = String.format(msg, timestamp, instanceID, nodeID, activity.getNodeIteration(), StateChange.NODE_SELECTED,
                            performingAgent.getAgentID(), performingAgent.getOrgPositionID());
                    this.logger.log(Level.SEVERE, msg, ex);
                }

                subSession = this.service.subSession(privSession);
                // The worklists learn of the selection and the assigned agent before the instance
                // is persisted.
                this.worklistAccess.assignAndUpdateActivity(subSession, activity, NodeState.NS_SELECTED, agent);

                subSession = this.service.subSession(privSession);
                // Stores the modified instance. A LockException here is turned into an
                // InternalServiceException by the catch below.
                this.getInstanceManager().setExecutableInstance(subSession, instance);

                // Set only after the store succeeded. It decides whether the state-change event
                // fires after the lock is released.
                successful = true;
            } catch (LockException le) {
                String msg = "selectActivity: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting selecting activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                this.logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                // Runs on every path once the lock is held. If the unlock fails, the
                // InternalServiceException thrown here replaces any exception already propagating
                // from the try block.
                try {
                    this.getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg = "selectActivity: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    this.logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
            // The event is fired after unlocking and outside the lock, and only when the whole
            // update was stored.
            final Instance inst = instance;
            if (successful) {
                SessionToken subSession = this.service.subSession(privSession);
                ActivityExecutionTools.fireActivityStateChanged(this.getUpdateManager(subSession), activity, inst, NodeState.NS_SELECTED, this.logger);
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws InvalidActivityStateException
     *             {@inheritDoc}
     */
    @Override
    public void deselectActivity(SessionToken parentSession, EBPInstanceReference activity)
            throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
        ArgChecks.notNull(activity, "activity");

        super.sessionActive(parentSession);
        try {
            boolean successful = false;
            // Default target state. A node that was selected in its suppressed variant is switched
            // to the suppressed activated state just below.
            NodeState newState = NodeState.NS_ACTIVATED;
            final QualifiedAgent agent = this.service.getTopLevelAgent(parentSession);

            SessionToken privSession = this.service.privilegedSubSession(parentSession);
            ExecutableInstance instance;
            try {
                instance = this.getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "deselect activity", activity.getNodeID(),
                        activity.getInstanceID());
            }
            try {
                int nodeID = activity.getNodeID();
                UUID instanceID = activity.getInstanceID();

                SessionToken subSession = this.service.subSession(privSession);
                InstanceStatus instanceStatus = this.getInstanceManager().getInstanceStatus(subSession,
                        activity.getInstanceID());

                ActivityExecutionTools.checkEBPInstanceReference(activity, this.service.getMergedUris(), instance);
                ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Deselecting", nodeID,
                        activity.getInstanceID(), this.logger);
                boolean svSysRole = this.service.sessionHasOneCapability(parentSession, "SupervisorRole",
                        "SystemRole");
                // This check receives no worklist access, so skipActStartWlCheck has no effect on
                // deselection.
                ActivityExecutionTools.checkActivityForDeselection(instance, activity, agent, svSysRole, this.logger);

                // Keeps the suppressed flavour of the state: NS_SELECTED_SUPPR becomes
                // NS_ACTIVATED_SUPPR, and any other accepted state becomes NS_ACTIVATED.
                if (NodeState.NS_SELECTED_SUPPR == instance.getNodeState(nodeID)) {
                    newState = NodeState.NS_ACTIVATED_SUPPR;
                }

                instance.setNodeState(nodeID, newState);
                // The performer is captured before it is cleared so that a failed history write
                // can still report it. The message null-guards it because it may already be null.
                QualifiedAgent performingAgent = instance.getPerformingAgent(nodeID);
                instance.setPerformingAgent(nodeID, null);
                // Deselection clears both the performer and the runtime manager assignment,
                // returning the node to an unassigned state.
                instance.setAssignedRuntimeManager(nodeID, null);

                subSession = this.service.subSession(privSession);
                long timestamp = System.currentTimeMillis();
                try {
                    this.getExecutionHistory(subSession, instanceID).getWriteAccess().logNodeDeselected(subSession, timestamp,
                            instance, nodeID, activity.getNodeIteration());
                } catch (DataSourceException ex) {
                    String msg = "Deselecting node could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
                    Long agentID = ((performingAgent != null) ? performingAgent.getAgentID() : null);
                    Long orgPositionID = ((performingAgent != null) ? performingAgent.getOrgPositionID() : null);
                    msg = String.format(msg, timestamp, instanceID, nodeID, activity.getNodeIteration(),
                            StateChange.NODE_DESELECTED, agentID, orgPositionID);
                    this.logger.log(Level.SEVERE, msg, ex);
                }

                // Only the plain activated state is pushed to the worklists. A suppressed node
                // gets no worklist update, but the event below still reports its new state.
                if (NodeState.NS_ACTIVATED == newState) {
                    subSession = this.service.subSession(privSession);
                    this.worklistAccess.updateActivityState(subSession, activity, NodeState.NS_ACTIVATED);
                }

                subSession = this.service.subSession(privSession);
                this.getInstanceManager().setExecutableInstance(subSession, instance);

                successful = true;
            } catch (LockException le) {
                String msg = "deselectActivity: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting deselect of activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                this.logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    this.getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg = "deselectActivity: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    this.logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
            final Instance inst = instance;
            if (successful) {
                SessionToken subSession = this.service.subSession(privSession);
                // Reports the computed state, which is either NS_ACTIVATED or NS_ACTIVATED_SUPPR.
                ActivityExecutionTools.fireActivityStateChanged(this.getUpdateManager(subSession), activity, inst, newState, this.logger);
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws InvalidActivityStateException
     *             {@inheritDoc}
     */
    @Override
    public void startActivity(SessionToken parentSession, EBPInstanceReference activity, ExecutionMode executionMode)
            throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException,
            AgentUnknownException {
        ArgChecks.notNull(activity, "activity");
        // A null execution mode is rejected before the session bracket opens, because the mode is
        // compared with VIEW_ONLY throughout the method.
        ArgChecks.notNull(executionMode, "executionMode");

        super.sessionActive(parentSession);

        try {
            boolean successful = false;
            final int nodeID = activity.getNodeID();
            final UUID instanceID = activity.getInstanceID();
            final QualifiedAgent agent = this.service.getTopLevelAgent(parentSession);

            SessionToken privSession = this.service.privilegedSubSession(parentSession);
            ExecutableInstance instance;
            try {
                instance = this.getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "start activity", nodeID, instanceID);
            }
            final ExecutionContext executionContext;
            final RuntimeManager rtMgr;
            try {
                SessionToken subSession = this.service.subSession(privSession);
                // The process-aware access comes from the data manager resolved for this instance.
                // It supplies the node, public, current and historical data containers used below.
                ProcessAwareAccess paa = this.getDataManager(subSession, instanceID).getProcessAwareAccess();
                Template template = instance.getTemplate();
                NodeState nodeState = instance.getNodeState(nodeID);
                ExecutableBusinessProcessInstance ebpInstance;
                // The node data container is closed when this block ends; the wrapper is given the
                // logger. The EBP instance is therefore fully set up inside the block.
                try (Quiet<InputDataContainer> ndc = IoTools.quiet(this.logger,
                        paa.getNodeDataContainer(subSession, instance, nodeID))) {
                    // View-only mode changes no node state, does not require the instance to be
                    // running, and runs no agent or worklist checks. It only checks that the
                    // requested iteration is finished and that its runtime manager can be
                    // resolved.
                    if (executionMode.equals(ExecutionMode.VIEW_ONLY)) {
                        // Rejects viewing an iteration that has not finished. For example,
                        // instance iteration 2 and requested iteration 3 throws; 2 and 2 in
                        // NS_RUNNING throws; 2 and 2 in NS_COMPLETED passes; 2 and 1 passes in any
                        // state.
                        if (instance.getNodeIteration(nodeID) < activity.getNodeIteration()
                                || (instance.getNodeIteration(nodeID) == activity.getNodeIteration() && (nodeState != NodeState.NS_COMPLETED && nodeState != NodeState.NS_ENQUIRED))) {
                            String msg = "Cannot display activity '%s' since it is not fully completed yet.";
                            msg = String.format(msg, activity);
                            throw new InvalidActivityStateException(msg, nodeState);
                        }
                        ActivityExecutionTools.checkEBPInstanceReference(activity, this.service.getMergedUris(), instance);
                        try {
                            // The returned manager is discarded. The call only proves that a
                            // runtime or subprocess manager exists for the reference.
                            this.checkAndGetRuntimeManager(subSession, activity);
                        } catch (ServiceNotKnownException snke) {
                            String msg = "Could not retrieve runtime manager '%s'. Forwarding ServiceNotKnownException as InvalidActivityStateException.";
                            msg = String.format(msg, Arrays.toString(activity.getRuntimeManagerURIs()));
                            this.logger.log(Level.INFO, msg, snke);
                            throw new InvalidRuntimeManagerException(activity, nodeState, snke);
                        }
                    } else {
                        // Regular start path: the instance must be running, and the starting rules
                        // are checked with the caller's capabilities.
                        InstanceStatus instanceStatus = this.getInstanceManager().getInstanceStatus(subSession, instanceID);
                        ActivityExecutionTools.checkEBPInstanceReference(activity, this.service.getMergedUris(), instance);
                        ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Starting", nodeID, instanceID, this.logger);
                        boolean svSysRole = this.service.sessionHasOneCapability(parentSession,
                                "SupervisorRole", "SystemRole");
                        ActivityExecutionTools.checkActivityForStarting(this.service.subSession(subSession), instance, activity,
                                agent, this.skipActStartWlCheck ? null : this.worklistAccess, svSysRole, this.logger);
                        URI[] runtimeManagerURIs;
                        try {
                            // Stores the URIs of the resolved manager, not those in the reference.
                            // For a non-activity reference these are the subprocess manager's
                            // URIs.
                            runtimeManagerURIs = this.checkAndGetRuntimeManager(subSession, activity).getURIs();
                        } catch (ServiceNotKnownException snke) {
                            String msg = "Could not retrieve runtime manager '%s'. Forwarding ServiceNotKnownException as InvalidActivityStateException.";
                            msg = String.format(msg, Arrays.toString(activity.getRuntimeManagerURIs()));
                            this.logger.log(Level.INFO, msg, snke);
                            throw new InvalidRuntimeManagerException(activity, nodeState);
                        }
                        // The running state, manager URIs, performer and execution mode are all
                        // set in memory before the history entry is written, so the logged
                        // instance already shows them.
                        instance.setNodeState(nodeID, NodeState.NS_RUNNING);
                        // TODO check registered runtime manager for service
                        // activity
                        // instances
                        instance.setAssignedRuntimeManager(nodeID, runtimeManagerURIs);
                        instance.setPerformingAgent(nodeID, agent);
                        instance.setExecutionMode(nodeID, executionMode);

                        subSession = this.service.subSession(privSession);
                        long timestamp = System.currentTimeMillis();
                        try {
                            // resolve the node name that is
                            // logged with the node start
                            Node node = template.getNode(nodeID);
                            // The node is wrapped by ParameterRefResolver against the node data
                            // container, so the logged name is resolved rather than the raw
                            // template value.
                            node = ParameterRefResolver.getProxy(node, Node.class, ndc.getWrapped(), subSession,
                                    this.service.getPluginRegistry(), this.service.getFormatterFactory());
                            Map<String, String> nodeName = new HashMap<>();
                            // The null key holds the default name. Localised names are added under
                            // their locale keys next to it.
                            nodeName.put(null, node.getName());

                            PluginData npd = node.getPluginData("ProcessLocalisation");
                            if (npd != null) {
                                Map<String, String> data = npd.getPluginData();
                                // Only keys starting with "Name." are used; the rest of the key is
                                // the locale. For example, "Name.de" stores its value under "de",
                                // and keys without the prefix are ignored.
                                for (Entry<String, String> entry : data.entrySet()) {
                                    if (entry.getKey().startsWith("Name.")) {
                                        String key = entry.getKey();
                                        String locale = key.substring("Name.".length());
                                        nodeName.put(locale, entry.getValue());
                                    }
                                }
                            }
                            this.getExecutionHistory(subSession, instanceID).getWriteAccess().logNodeStarted(subSession,
                                    timestamp, instance, nodeID, nodeName, activity.getNodeIteration());
                        } catch (DataSourceException ex) {
                            // As with selection, a history write failure is logged but does not
                            // stop the start.
                            String msg = "The node start could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
                            QualifiedAgent performingAgent = instance.getPerformingAgent(nodeID);
                            msg = String.format(msg, timestamp, instanceID, nodeID, activity.getNodeIteration(),
                                    StateChange.NODE_STARTED, performingAgent.getAgentID(), performingAgent.getOrgPositionID());
                            this.logger.log(Level.SEVERE, msg, ex);
                        }

                        // disable decision group
                        this.instanceExecution.disableDecisionGroup(subSession, instance, nodeID);
                    }

                    subSession = this.service.subSession(privSession);
                    // Built for both modes and passed into setUpEBPInstance together with the node
                    // data container.
                    ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeID);
                    subSession = this.service.subSession(privSession);
                    // The view-only flag and the service's manual decision selection are
                    // forwarded, so the same call builds the EBP instance for both modes.
                    ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession, activity, instance,
                            this.getComponentFactory(), this.getExecutionFactory(), dataContext, ndc.getWrapped(),
                            this.service.getPluginRegistry(), this.service.getFormatterFactory(), true,
                            executionMode.equals(ExecutionMode.VIEW_ONLY), this.service.getManualDecisionSelection());
                }
                // if executionMode == VIEW, is the used activity implementation
                // SupportsViewOnly? If not, an exception is thrown
                boolean supportsViewOnly = ebpInstance instanceof ActivityInstance
                        && ((ActivityInstance) ebpInstance).supportsViewOnly();
                if (!supportsViewOnly && executionMode.equals(ExecutionMode.VIEW_ONLY))
                    throw new InvalidActivityStateException("ViewOnly not supported!");

                subSession = this.service.subSession(privSession);
                DataContainer dataContainer;
                // A normal start reads the current data container. View-only mode reconstructs the
                // container of the requested iteration from the execution history.
                if (!executionMode.equals(ExecutionMode.VIEW_ONLY))
                    dataContainer = paa.getDataContainer(subSession, instance, nodeID);
                else {
                    ExecutionHistory executionHistory = this.getExecutionHistory(subSession, instance.getID());
                    dataContainer = paa.getObsoleteDataContainer(subSession, executionHistory, instance, nodeID,
                            activity.getNodeIteration());
                }
                Enquiry currentEnquiry = null;
                // The last enquiry in the list is treated as the current one; an empty list leaves
                // it null.
                List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(nodeID);
                if (currentEnquiries.size() > 0) {
                    currentEnquiry = currentEnquiries.get(currentEnquiries.size() - 1);
                }
                // The resume flag is false for a start. The three trailing arguments are passed as
                // null.
                executionContext = this.getExecutionFactory().getExecutionContext(agent, ebpInstance, dataContainer,
                        executionMode, false, currentEnquiry, instance.getRepliedEnquiry(nodeID), null, null, null);
                try {
                    subSession = this.service.subSession(privSession);
                    // For non-activity references this also writes the resolved manager's URIs
                    // into the reference object that the caller passed in.
                    rtMgr = this.getAndAssignRuntimeManager(subSession, activity);
                } catch (ServiceNotKnownException snke) {
                    String msg = "Could not retrieve runtime manager '%s'. Forwarding ServiceNotKnownException as InvalidActivityStateException.";
                    msg = String.format(msg, Arrays.toString(activity.getRuntimeManagerURIs()));
                    this.logger.log(Level.INFO, msg, snke);
                    throw new InvalidRuntimeManagerException(activity, NodeState.NS_RUNNING);
                }

                // do not update the worklists when executing the start or end
                // node, since there are no activity worklists for these kind of
                // activities
                if (!executionMode.equals(ExecutionMode.VIEW_ONLY) && template.getStartNode().getID() != nodeID
                        && template.getEndNode().getID() != nodeID) {
                    subSession = this.service.subSession(privSession);
                    this.worklistAccess.assignAndUpdateActivity(subSession, activity, NodeState.NS_RUNNING,
                            instance.getPerformingAgent(nodeID));
                }
                subSession = this.service.subSession(privSession);
                // Persisting here is what makes successful true. If the store throws a
                // LockException, the runtime manager is never called and no event is fired.
                this.getInstanceManager().setExecutableInstance(subSession, instance);

                successful = true;
            } catch (LockException le) {
                String msg = "startActivity: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting start of activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                this.logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    this.getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg = "startActivity: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    this.logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }

            final Instance inst = instance;
            if (successful) {
                SessionToken subSession = this.service.subSession(privSession);
                // The runtime manager is called after the lock is released. A failure inside it is
                // handled by abort-or-fail, but an AgentUnknownException is rethrown, which skips
                // the event below.
                this.startActivityInRuntimeManager(subSession, activity, executionContext, rtMgr);
                subSession = this.service.subSession(privSession);
                ActivityExecutionTools.fireActivityStateChanged(this.getUpdateManager(subSession), activity, inst,
                        NodeState.NS_RUNNING, this.logger);
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws InvalidActivityStateException
     *             {@inheritDoc}
     */
    @Override
    public void resumeActivity(SessionToken parentSession, EBPInstanceReference activity)
            throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException,
            AgentUnknownException {
        ArgChecks.notNull(activity, "activity");

        super.sessionActive(parentSession);

        try {
            boolean successful = false;
            int nodeID = activity.getNodeID();
            UUID instanceID = activity.getInstanceID();
            final QualifiedAgent agent = this.service.getTopLevelAgent(parentSession);
            // True when the call comes from this sub service itself, compared by URIs. Such a
            // resume keeps the existing performer and leaves auto-start successors unchanged.
            boolean automaticResume = Arrays.equals(parentSession.getCallingComponent(), this.getURIs());

            SessionToken privSession = this.service.privilegedSubSession(parentSession);
            ExecutableInstance instance;
            try {
                instance = this.getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "resume activity", nodeID, instanceID);
            }
            try {
                SessionToken subSession = this.service.subSession(privSession);
                ProcessAwareAccess paa = this.getDataManager(subSession, instanceID).getProcessAwareAccess();
                InstanceStatus instanceStatus = this.getInstanceManager().getInstanceStatus(subSession, instanceID);
                ActivityExecutionTools.checkEBPInstanceReference(activity, this.service.getMergedUris(), instance);
                ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Resuming", nodeID, instanceID, this.logger);
                boolean svSysRole = this.service.sessionHasOneCapability(parentSession, "SupervisorRole",
                        "SystemRole");
                // Shares its checker with enquireActivity; resume passes false as the last
                // argument, while enquiry passes true.
                ActivityExecutionTools.checkActivityForResumingOrEnquiring(this.service.subSession(subSession), instance,
                        activity, agent, this.skipActStartWlCheck ? null : this.worklistAccess, svSysRole,
                        this.logger, false);
                // Taken from the reference as supplied. They become the assigned runtime manager
                // of reassigned successors.
                URI[] runtimeManagerURIs = activity.getRuntimeManagerURIs();

                Template template = instance.getTemplate();
                Node tempNode = template.getNode(nodeID);
                int connectorID = tempNode.getConnector(NODE_PERFORMING_AGENT_ID.getParameterProperties().getName(),
                        AccessType.SYSTEM_WRITE);
                // Integer.MIN_VALUE means the node writes no performing agent ID. Auto-start
                // successors are moved to the resuming agent and this activity's runtime manager
                // URIs, which gives them back what a suspension or enquiry cleared.
                if (connectorID != Integer.MIN_VALUE && !automaticResume) {
                    DataElement dataElement = template.getDataElement(nodeID, connectorID);
                    // Successors are the nodes that read, with SYSTEM_READ access, the data
                    // element this node writes its performing agent ID to.
                    int[] successors = template.getNodesForDataElement(dataElement.getID(), AccessType.SYSTEM_READ);

                    for (int succNodeID : successors) {
                        if (template.getNode(succNodeID).isAutoStartEnabled()) {
                            instance.setPerformingAgent(succNodeID, agent);
                            instance.setAssignedRuntimeManager(succNodeID, runtimeManagerURIs);
                        }
                    }
                }

                // The performer is replaced only for a manual resume. An automatic resume keeps
                // whoever was recorded before.
                instance.setNodeState(nodeID, NodeState.NS_RUNNING);
                if (!automaticResume)
                    instance.setPerformingAgent(nodeID, agent);

                subSession = this.service.subSession(privSession);
                long timestamp = System.currentTimeMillis();
                try {
                    this.getExecutionHistory(subSession, instanceID).getWriteAccess().logNodeResumed(subSession,
                            timestamp, instance, nodeID, activity.getNodeIteration());
                } catch (DataSourceException ex) {
                    String msg = "The node resume could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
                    // The message reports the resuming agent rather than the stored performer; the
                    // two can differ for an automatic resume.
                    msg = String.format(msg, timestamp, instanceID, nodeID, activity.getNodeIteration(),
                            StateChange.NODE_RESUMED, agent.getAgentID(), agent.getOrgPositionID());
                    this.logger.log(Level.SEVERE, msg, ex);
                }

                // disable decision group
                this.instanceExecution.disableDecisionGroup(subSession, instance, nodeID);

                subSession = this.service.subSession(privSession);
                ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeID);
                subSession = this.service.subSession(privSession);
                ExecutableBusinessProcessInstance ebpInstance;
                try (Quiet<InputDataContainer> ndc = IoTools.quiet(this.logger,
                        paa.getNodeDataContainer(subSession, instance, nodeID))) {
                    // A resume always builds the EBP instance in normal mode and with manual
                    // decision selection off.
                    ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession, activity, instance,
                            this.getComponentFactory(), this.getExecutionFactory(), dataContext, ndc.getWrapped(),
                            this.service.getPluginRegistry(), this.service.getFormatterFactory(), true, false, false);
                }

                // The execution mode stored when the activity was started is reused, so a resume
                // keeps that mode.
                ExecutionMode executionMode = instance.getExecutionMode(nodeID);
                subSession = this.service.subSession(privSession);
                DataContainer dataContainer = paa.getDataContainer(subSession, instance, nodeID);
                Enquiry currentEnquiry = null;
                List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(nodeID);
                if (currentEnquiries.size() > 0) {
                    currentEnquiry = currentEnquiries.get(currentEnquiries.size() - 1);
                }

                // The context is built for the stored performer, not necessarily the caller, with
                // the resume flag set to true.
                ExecutionContext executionContext = this.getExecutionFactory().getExecutionContext(
                        instance.getPerformingAgent(nodeID), ebpInstance, dataContainer, executionMode, true,
                        currentEnquiry, instance.getRepliedEnquiry(nodeID), null, null, null);

                final RuntimeManager rtMgr;
                try {
                    subSession = this.service.subSession(privSession);
                    rtMgr = this.getAndAssignRuntimeManager(subSession, activity);
                } catch (ServiceNotKnownException snke) {
                    String msg = "Could not retrieve runtime manager '%s'. Forwarding ServiceNotKnownException as InvalidActivityStateException.";
                    msg = String.format(msg, Arrays.toString(activity.getRuntimeManagerURIs()));
                    this.logger.log(Level.INFO, msg, snke);
                    throw new InvalidRuntimeManagerException(activity, NodeState.NS_RUNNING, snke);
                }
                subSession = this.service.subSession(privSession);
                // Unlike startActivity, the worklists are updated before the runtime manager is
                // contacted and without excluding start or end nodes.
                this.worklistAccess.assignAndUpdateActivity(subSession, activity, NodeState.NS_RUNNING,
                        instance.getPerformingAgent(nodeID));

                subSession = this.service.subSession(privSession);
                // The runtime manager is called while the lock is still held and before
                // persistence. The helper also records the manager's URIs on the instance, so the
                // store below includes them.
                this.resumeActivityInRuntimeManager(subSession, activity, executionContext, instance, rtMgr);

                try {
                    // Reuses the sub session created for the runtime manager call. A LockException
                    // here still leads to the unlock in the finally block below.
                    this.getInstanceManager().setExecutableInstance(subSession, instance);
                    successful = true;
                } catch (LockException le) {
                    String msg = "resumeActivity: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting resume of activity '%2$s'.";
                    msg = String.format(msg, instance.getID(), activity);
                    this.logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            } finally {
                try {
                    this.getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg = "resumeActivity: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    this.logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
            final Instance inst = instance;
            if (successful) {
                SessionToken subSession = this.service.subSession(privSession);
                ActivityExecutionTools.fireActivityStateChanged(this.getUpdateManager(subSession), activity, inst,
                        NodeState.NS_RUNNING, this.logger);
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * {@inheritDoc}
     *
     * These recipients will be mainly resolved via {@link EnquiryData#getEnquiryRecipientsRule() staff assignment
     * rules}. These {@link EnquiryData#getEnquiryRecipientsRule() staff assignment rules} are resolved for the
     * instance and not for the template. No Exception will be generated when a certain rule can not be resolved to an
     * existing agent!
     */
    @Override
    public Set<QualifiedAgent> getEnquiryRecipients(SessionToken parentSession, EBPInstanceReference activity) {
        ArgChecks.notNull(activity, "activity");

        super.sessionActive(parentSession);

        Set<QualifiedAgent> ret = null;
        try {
            // The iterator is closed by try-with-resources. All of its pages are merged into one
            // set, so an agent returned in several pages appears once.
            try (RemoteIterator<List<QualifiedAgent>> it = this.getEnquiryRecipientsIterator(parentSession, activity)) {
                ret = new HashSet<>(it.getAll());
            } catch (IOException ioe) {
                if (this.logger.isLoggable(Level.INFO)) {
                    String msg = "There have been problems closing the iterator for the enquiry recipients of activity '%s'. It may occupy resources.";
                    this.logger.log(Level.INFO, String.format(msg, activity), ioe);
                }
            }
        } catch (DataConsistencyException dce) {
            // Consistency and data source failures while reading become InternalServiceException,
            // with the original as the cause.
            String msg = "There have been consistency problems with the iterator when accessing the enquiry recipients of activity '%s'.";
            throw new InternalServiceException(String.format(msg, activity), dce);
        } catch (DataSourceException dse) {
            String msg = "There have been problems accessing the datasource of the iterator for the enquiry recipients of activity '%s'.";
            throw new InternalServiceException(String.format(msg, activity), dse);
        } finally {
            super.sessionFinished(parentSession);
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("resource")
    @Override
    public RemoteIterator<List<QualifiedAgent>> getEnquiryRecipientsIterator(SessionToken parentSession,
            EBPInstanceReference activity) {
        // The caller owns the returned iterator and must close it; getEnquiryRecipients does so
        // with try-with-resources.
        ArgChecks.notNull(activity, "activity");

        super.sessionActive(parentSession);

        try {
            QualifiedAgent agent = this.service.getTopLevelAgent(parentSession);
            // Supervisors keep this rule. Other callers replace it with the node's enquiry rule or
            // the service default before formatting.
            String staffAssignmentRule = "Agent()";
            // Returned unchanged when policy resolution fails, so a failure yields an empty
            // iterator rather than an exception.
            RemoteIterator<List<QualifiedAgent>> ret = new EmptyRemoteIterator<>(this.remItInitAliveTime, this.remItAliveTimeExtension);

            if (!this.service.sessionHasOneCapability(parentSession, "SupervisorRole")) {
                SessionToken subSession = this.service.privilegedSubSession(parentSession);
                Instance instance = this.getInstanceManager().getInstance(subSession, activity.getInstanceID());
                PluginData pluginData = instance.getTemplate().getNode(activity.getNodeID())
                        .getPluginData("Enquiry");
                if (pluginData != null) {
                    // Reads the node's Enquiry plugin data through an EnquiryData view. In the
                    // RecipientsFromSar mode the recipients rule comes from that data.
                    EnquiryData data = ModelViewer.createView(pluginData.getPluginData(), EnquiryData.class);
                    switch (data.getEnquiryRecipientMode()) {
                        case RecipientsFromSar:
                            staffAssignmentRule = data.getEnquiryRecipientsRule();
                            break;
                        default:
                            throw new RuntimeException("This feature is not yet implemented!");
                    }
                } else {
                    // Nodes without Enquiry plugin data fall back to the service-wide default
                    // enquiry recipients rule.
                    staffAssignmentRule = this.service.getDefaultEnquiryRecipientsSAR();
                }
            }

            // First substitution pass: the formatter fills the rule with the caller's agent ID,
            // user name, org position ID and org position name.
            staffAssignmentRule = this.resolveStaffAssigmentRule(staffAssignmentRule, agent);
            // Second pass: Originator variables are replaced with policy tokens of the caller's
            // data. Only the user name and the position name are wrapped as '<token>'; both IDs
            // are inserted without quotes.
            String valueTempl = "'%s'";
            Map<String, String> values = new HashMap<>();
            String value = OrgModelTools.toPolicyToken(agent.getAgentID());
            values.put("Originator.agentID", value);
            value = OrgModelTools.toPolicyToken(agent.getAgentUserName());
            values.put("Originator.agentUserName", String.format(valueTempl, value));
            value = OrgModelTools.toPolicyToken(agent.getOrgPositionID());
            values.put("Originator.orgPositionID", value);
            value = OrgModelTools.toPolicyToken(agent.getOrgPositionName());
            values.put("Originator.orgPositionName", String.format(valueTempl, value));
            staffAssignmentRule = VariableReplacer.replace(staffAssignmentRule, values);

            // Resolution runs in a new session derived from the caller's, not in the privileged
            // sub session used to read the instance.
            SessionToken newSession = this.service.newSession(parentSession);
            try {
                ret = this.service.getOrgModelManager().getPolicyResolution().resolvePolicyIterator(newSession,
                        staffAssignmentRule);
            } catch (PolicyResolutionException e) {
                String msg = "Policy resolution exception while retrieving enquiry recipients, SAR='%s', node '%s'.";
                msg = String.format(msg, staffAssignmentRule, activity);
                this.logger.log(Level.SEVERE, msg, e);
            } catch (DataSourceException e) {
                String msg = "Data source problems while retrieving enquiry recipients, SAR='%s', node '%s'.";
                msg = String.format(msg, staffAssignmentRule, activity);
                this.logger.log(Level.SEVERE, msg, e);
            }

            return ret;
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Puts the agent's ID, user name, org position ID and org position name into a four-entry map
     * and formats the rule with it. The formatter comes from the service's factory; if that
     * factory throws UnknownFormatterException, the failure is logged and a directly constructed
     * OrgPolicySystemDataFormatter is used instead.
     */
    private String resolveStaffAssigmentRule(String staffAssignmentRule, QualifiedAgent agent) {
        Map<String, Serializable> value = new HashMap<>(4);
        value.put("agentID", agent.getAgentID());
        value.put("agentUserName", agent.getAgentUserName());
        value.put("orgPositionID", agent.getOrgPositionID());
        value.put("orgPositionName", agent.getOrgPositionName());

        SystemDataFormatter formatter;
        try {
            formatter = this.service.getFormatterFactory().createFormatter(OrgPolicySystemDataFormatter.class);
        } catch (UnknownFormatterException ex) {
            String msg = "A system data formatter for '%s' could not be instantiated. Using default implementation as fallback.";
            msg = String.format(msg, OrgPolicySystemDataFormatter.class.getSimpleName());
            this.logger.log(Level.SEVERE, msg, ex);
            formatter = new OrgPolicySystemDataFormatter();
        }
        staffAssignmentRule = formatter.format(staffAssignmentRule, value);
        return staffAssignmentRule;
    }

    /**
     * {@inheritDoc}
     *
     * @throws InvalidActivityStateException
     *             {@inheritDoc}
     */
    @Override
    public void enquireActivity(SessionToken parentSession, EBPInstanceReference activity, Set<QualifiedAgent> recipients,
            String question) throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
        ArgChecks.notNull(activity, "activity");
        // At least one recipient is required; an empty set is rejected before the session bracket
        // opens.
        ArgChecks.notEmpty(recipients, "recipients");

        super.sessionActive(parentSession);

        try {
            final QualifiedAgent agent = this.service.getTopLevelAgent(parentSession);

            SessionToken privSession = this.service.privilegedSubSession(parentSession);
            ExecutableInstance instance;
            try {
                instance = this.getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "enquire activity", activity.getNodeID(),
                        activity.getInstanceID());
            }
            try {
                int nodeID = activity.getNodeID();
                SessionToken subSession = this.service.subSession(privSession);
                InstanceStatus instanceStatus = this.getInstanceManager().getInstanceStatus(subSession,
                        activity.getInstanceID());

                ActivityExecutionTools.checkEBPInstanceReference(activity, this.service.getMergedUris(), instance);
                ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Enquiring", nodeID, activity.getInstanceID(),
                        this.logger);
                boolean svSysRole = this.service.sessionHasOneCapability(parentSession, "SupervisorRole",
                        "SystemRole");
                // Same checker as resume, with true as the last argument.
                ActivityExecutionTools.checkActivityForResumingOrEnquiring(this.service.subSession(subSession), instance,
                        activity, agent, this.skipActStartWlCheck ? null : this.worklistAccess, svSysRole,
                        this.logger, true);

                Template template = instance.getTemplate();
                Node tempNode = template.getNode(nodeID);
                int connectorID = tempNode.getConnector(NODE_PERFORMING_AGENT_ID.getParameterProperties().getName(),
                        AccessType.SYSTEM_WRITE);
                // Auto-start successors that read this node's performing agent ID lose their
                // runtime manager and performer. resumeActivity later reassigns them from the
                // resuming agent.
                if (connectorID != Integer.MIN_VALUE) {
                    DataElement dataElement = template.getDataElement(nodeID, connectorID);
                    int[] successors = template.getNodesForDataElement(dataElement.getID(), AccessType.SYSTEM_READ);

                    for (int succNodeID : successors) {
                        Node node = template.getNode(succNodeID);
                        if (node.isAutoStartEnabled()) {
                            instance.setAssignedRuntimeManager(succNodeID, null);
                            instance.setPerformingAgent(succNodeID, null);
                        }
                    }
                }

                // The enquiry records the asking agent, the recipients and the question. It is
                // appended to the node's list, where it becomes the last and therefore current
                // enquiry for later contexts.
                Enquiry enquiry = this.getExecutionFactory().createEnquiry(agent, recipients, question);
                instance.addEnquiry(nodeID, enquiry);

                subSession = this.service.subSession(privSession);
                // The instance is stored before the worklists are told about the enquiry. This
                // method sets no success flag and fires no state-change event.
                this.getInstanceManager().setExecutableInstance(subSession, instance);
                this.worklistAccess.enquireActivity(subSession, activity, enquiry);
            } catch (LockException le) {
                String msg = "enquireActivity: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting enquiry of activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                this.logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    this.getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg = "enquireActivity: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    this.logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws InvalidActivityStateException
     *             {@inheritDoc}
     */
    @Override
    public void replyEnquiry(SessionToken parentSession, EBPInstanceReference activity, String reply)
            throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
        ArgChecks.notNull(activity, "activity");

        super.sessionActive(parentSession);

        try {
            final QualifiedAgent agent = this.service.getTopLevelAgent(parentSession);

            SessionToken privSession = this.service.privilegedSubSession(parentSession);
            ExecutableInstance instance;
            try {
                instance = this.getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "reply enquiry", activity.getNodeID(),
                        activity.getInstanceID());
            }
            try {
                int nodeID = activity.getNodeID();
                SessionToken subSession = this.service.subSession(privSession);
                InstanceStatus instanceStatus = this.getInstanceManager().getInstanceStatus(subSession,
                        activity.getInstanceID());

                // The instance-running check is skipped while the node itself is NS_ENQUIRED; in
                // any other node state the instance must be running.
                boolean checkState = instance.getNodeState(nodeID) != NodeState.NS_ENQUIRED;

                ActivityExecutionTools.checkEBPInstanceReference(activity, this.service.getMergedUris(), instance);
                if (checkState) {
                    ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Replying", nodeID, activity.getInstanceID(),
                            this.logger);
                }
                boolean svSysRole = this.service.sessionHasOneCapability(parentSession, "SupervisorRole",
                        "SystemRole");
                ActivityExecutionTools.checkActivityForReplyingEnquiry(instance, activity, agent, svSysRole, this.logger);

                subSession = this.service.subSession(privSession);
                // With an open enquiry, the reply is stored and the replied enquiry is forwarded
                // to the worklists. With no open enquiry but a replied one, the node is completed,
                // its enquiries are dropped and it leaves the worklists. With neither, the node is
                // unchanged but still stored.
                if (instance.getCurrentEnquiries(nodeID).size() > 0) {
                    instance.replyEnquiry(nodeID, reply, agent);
                    Enquiry enquiry = instance.getRepliedEnquiry(nodeID);
                    this.worklistAccess.replyActivity(subSession, activity, enquiry);
                } else if (instance.getCurrentEnquiries(nodeID).size() == 0) {
                    if (instance.getRepliedEnquiry(nodeID) != null) {
                        instance.setNodeState(nodeID, NodeState.NS_COMPLETED);
                        instance.dropEnquiries(nodeID);
                        this.worklistAccess.removeActivity(subSession, activity);
                    }
                }

                subSession = this.service.subSession(privSession);
                this.getInstanceManager().setExecutableInstance(subSession, instance);
            } catch (LockException le) {
                String msg = "replyEnquiry: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting reply enquiry of activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                this.logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    this.getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg = "replyEnquiry: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    this.logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws InvalidActivityStateException
     *             {@inheritDoc}
     */
    @Override
    public ExecutionContext getExecutionContext(SessionToken parentSession, EBPInstanceReference activity)
            throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
        ArgChecks.notNull(activity, "activity");

        super.sessionActive(parentSession);
        try {
            QualifiedAgent reqAgent = this.service.getTopLevelAgent(parentSession);
            // Resolves the caller's top-level agent once and delegates. The helper itself does not
            // open or close the session bracket.
            return this.getExecutionContext(parentSession, activity, reqAgent);
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Pair<Map<EBPInstanceReference, ExecutionContext>, Map<EBPInstanceReference, Throwable>> getExecutionContexts(
            SessionToken parentSession, Collection<EBPInstanceReference> activities) {
        // Rejects an empty collection; each element is then processed on its own.
        ArgChecks.notEmpty(activities, "activities");

        super.sessionActive(parentSession);
        try {
            Map<EBPInstanceReference, ExecutionContext> ret1 = new HashMap<>(activities.size());
            Map<EBPInstanceReference, Throwable> ret2 = new HashMap<>(activities.size());
            QualifiedAgent reqAgent = this.service.getTopLevelAgent(parentSession);

            // Each reference locks and unlocks its own instance in turn, so one failure does not
            // stop the others. Every failure except a VirtualMachineError is stored as the value
            // for its reference.
            for (EBPInstanceReference activity : activities) {
                try {
                    ret1.put(activity, this.getExecutionContext(parentSession, activity, reqAgent));
                } catch (Throwable t) {
                    if (t instanceof VirtualMachineError)
                        throw (VirtualMachineError) t;
                    ret2.put(activity, t);
                }
            }

            // The first map holds the contexts that were built and the second the failures. Each
            // processed reference ends up in exactly one of them.
            return Pair.pair(ret1, ret2);
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Expects the caller to have opened the session bracket. It locks with the given session
     * directly, and unlocks once on the success path and once in the catch on the failure path.
     */
    protected ExecutionContext getExecutionContext(SessionToken parentSession, EBPInstanceReference activity,
            QualifiedAgent reqAgent)
            throws InvalidInstanceStateException, InvalidActivityStateException, WrongAgentException {
        ExecutionContext ret;
        int nodeId = activity.getNodeID();
        UUID instanceId = activity.getInstanceID();

        ExecutableInstance instance;
        try {
            instance = this.getInstanceManager().getAndLockInstanceForExecution(parentSession, instanceId);
        } catch (LockException e) {
            throw ActivityExecutionTools.wrapLockException(e, "get execution context", nodeId, instanceId);
        }

        try {
            SessionToken subSession = this.service.subSession(parentSession);
            ProcessAwareAccess paa = this.getDataManager(subSession, instanceId).getProcessAwareAccess();
            InstanceStatus instanceStatus = this.getInstanceManager().getInstanceStatus(subSession, instanceId);
            ActivityExecutionTools.checkEBPInstanceReference(activity, this.service.getMergedUris(), instance);
            ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "GetExecutionContext", nodeId, instanceId,
                    this.logger);
            // The privileged sub session is used only for the retrieval check; the capability flag
            // is still taken from the caller's session.
            SessionToken privSession = this.service.privilegedSubSession(subSession);
            boolean svSysRole = this.service.sessionHasOneCapability(parentSession, "SupervisorRole",
                    "SystemRole");
            ActivityExecutionTools.checkActivityForRetrievingContext(privSession, instance, activity, reqAgent,
                    this.skipActStartWlCheck ? null : this.worklistAccess, svSysRole, this.ignoreAssignmentForGrouped,
                    this.logger);

            ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeId);
            subSession = this.service.subSession(parentSession);
            ExecutableBusinessProcessInstance ebpInstance;
            try (Quiet<InputDataContainer> ndc = IoTools.quiet(this.logger,
                    paa.getNodeDataContainer(subSession, instance, nodeId))) {
                // This overload takes no view-only or decision-selection arguments, unlike the
                // start and resume paths.
                ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession, activity, instance, this.getComponentFactory(),
                        this.getExecutionFactory(), dataContext, ndc.getWrapped(), this.service.getPluginRegistry(),
                        this.service.getFormatterFactory());
            }
            NodeState nodeState = instance.getNodeState(nodeId);
            // Any state other than NS_ACTIVATED or NS_SELECTED counts as a resume. For example,
            // NS_RUNNING gives true and NS_SELECTED gives false.
            boolean resume = (nodeState != NodeState.NS_ACTIVATED && nodeState != NodeState.NS_SELECTED);
            subSession = this.service.subSession(parentSession);
            DataContainer dataContainer = paa.getDataContainer(subSession, instance, nodeId);
            Enquiry currentEnquiry = null;
            List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(nodeId);
            if (currentEnquiries.size() > 0) {
                currentEnquiry = currentEnquiries.get(currentEnquiries.size() - 1);
            }
            // The context gets a null execution mode and the requesting agent, not the stored
            // performer.
            ret = this.getExecutionFactory().getExecutionContext(reqAgent, ebpInstance, dataContainer, null, resume,
                    currentEnquiry, instance.getRepliedEnquiry(nodeId), null, null, null);
        } catch (Throwable e) {
            // Releases the lock before the original throwable is rethrown. If the unlock fails,
            // its InternalServiceException is thrown instead.
            try {
                this.getInstanceManager().unlockExecutableInstance(parentSession, instance.getID());
            } catch (LockException le) {
                String msg = "getExecutionContext: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                msg = String.format(msg, instance.getID());
                this.logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            }
            throw e;
        }
        try {
            // Reached only on success; the failure path already unlocked in the catch above.
            this.getInstanceManager().unlockExecutableInstance(parentSession, instance.getID());
        } catch (LockException le) {
            String msg = "getExecutionContext: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
            msg = String.format(msg, instance.getID());
            this.logger.log(Level.SEVERE, msg, le);
            throw new InternalServiceException(msg);
        }
        return ret;
    }

    /**
     * Resolves the manager and, for non-activity references only, overwrites the reference's
     * runtime manager URIs with the resolved manager's URIs.
     */
    private RuntimeManager getAndAssignRuntimeManager(SessionToken session, EBPInstanceReference ebpReference)
            throws ServiceNotKnownException {
        RuntimeManager ret = this.checkAndGetRuntimeManager(session, ebpReference);
        if (!ebpReference.getType().isActivity()) {
            ebpReference.setRuntimeManagerURIs(ret.getURIs());
        }
        return ret;
    }

    /**
     * Activities are started synchronously. Other references are started on subprocessExecutor, so
     * this method can return before the subprocess manager runs, and failures inside that task
     * never reach the catch below.
     */
    private void startActivityInRuntimeManager(SessionToken session, EBPInstanceReference ebpIr, ExecutionContext ec,
            RuntimeManager rtm)
            throws AgentUnknownException {
        try {
            if (ebpIr.getType().isActivity()) {
                rtm.startActivity(this.service.subSession(session), ebpIr, ec);
            } else {
                // the subprocess is started asynchronously, so it gets its own clone of the DataContainer which is
                // closed after the start
                DataContainer clonedDc = ec.getDataContainer().clone();

                // A new context is built around the cloned container, with every other field
                // copied from the original context.
                ExecutionContext execCont = this.getExecutionFactory().getExecutionContext(ec.getAgent(), ec.getEBPInstance(),
                        clonedDc, ec.getExecutionMode(), ec.resume(), ec.getCurrentEnquiry(),
                        ec.getRepliedEnquiry(), ec.getSupportedPlugins(), ec.getPluginDatas(), ec.getUserAttributes());

                // CleanupRunnable receives this closer together with the starter, so the cloned
                // container is closed once the asynchronous start has finished.
                Runnable cleanup = () -> IoTools.closeLogged(this.logger, clonedDc);

                // Runs on the executor thread with a fresh session. A Runnable cannot throw
                // checked exceptions, so an AgentUnknownException is wrapped in a
                // RuntimeException.
                Runnable starter = () -> {
                    try {
                        rtm.startActivity(this.service.newSession(session), ebpIr, execCont);
                    } catch (AgentUnknownException aue) {
                        throw new RuntimeException("The subprocess manager must not throw an AgentUnknownException when starting a subpocess", aue);
                    }
                };

                this.subprocessExecutor.execute(new CleanupRunnable(starter, cleanup, this.logger));
            }
        } catch (Throwable t) {
            // A VirtualMachineError is logged through LoggerTools and then handled like any other
            // failure.
            if (t instanceof VirtualMachineError)
                LoggerTools.logVirtualMachineErrorSafely((VirtualMachineError) t,
                        "VirtualMachineError in ExecutionManager.");
            // A failed view-only start is only logged at INFO. A regular start is logged at SEVERE
            // and aborted or failed as a start, not as a resume.
            if (ExecutionMode.VIEW_ONLY == ec.getExecutionMode()) {
                String msg = "Could not start activity %s in view only mode due to an exception.";
                this.logger.log(Level.INFO, String.format(msg, ebpIr), t);
            } else {
                String msg = "Could not start activity %s due to an exception. Trying to fail this activity.";
                this.logger.log(Level.SEVERE, String.format(msg, ebpIr), t);
                this.abortOrFail(session, ebpIr, ec, false);
            }
            // Rethrown after the abort or fail attempt, so the caller skips the state-change
            // event.
            if (t instanceof AgentUnknownException)
                throw (AgentUnknownException) t;
        }
    }

    /**
     * The resume flag chooses the action text, the error state and the error code: 7 for resuming,
     * 6 for starting.
     */
    private void abortOrFail(SessionToken session, EBPInstanceReference activity, ExecutionContext execContext, boolean resume) {
        final String action;
        final String errState;
        final long errCode;
        if (resume) {
            action = "resuming";
            errState = "ADEPT2:ExecutionManager:ActivityStarting:ProvideActivityForResumingFailed";
            errCode = 7L;
        } else {
            action = "starting";
            errState = "ADEPT2:ExecutionManager:ActivityStarting:ProvideActivityForStartingFailed";
            errCode = 6L;
        }
        try {
            // The abort is tried first. The flag stays true if abortActivity throws, so the
            // finally block marks the activity failed and the abort's exception then continues
            // outward.
            boolean fail = true;
            String msg = "Providing the activity for %s in the runtime manager failed!";
            msg = String.format(msg, action);
            try {
                this.activityExecution.abortActivity(session, activity, msg, errCode, true, true);
                this.logger.severe(String.format("Aborted activity %s in the runtime manager!", activity));
                fail = false;
            } finally {
                if (fail) {
                    this.activityTermination.activityFailed(session, activity, execContext.getDataContainer(), msg, errState,
                            errCode);
                    this.logger.severe(String.format("Failed activity %s directly in the execution manager!", activity));
                }
            }
        } catch (InvalidActivityStateException iase) {
            String msg = "Could not abort/fail activity '%s' due to an invalid state. There seems to be a problem with inconsistent states. Cannot do anything about it, please check the activity state.";
            this.logger.log(Level.SEVERE, String.format(msg, activity), iase);
        }
    }

    private void resumeActivityInRuntimeManager(SessionToken session, EBPInstanceReference ebpReference,
            ExecutionContext executionContext, ExecutableInstance instance, RuntimeManager runtimeManager)
            throws AgentUnknownException {
        // The runtime manager's URIs are recorded before the call, so the caller persists them
        // even if the resume fails.
        instance.setAssignedRuntimeManager(ebpReference.getNodeID(), runtimeManager.getURIs());
        try {
            // Only a RuntimeException leads to abort-or-fail as a resume; an AgentUnknownException
            // propagates to resumeActivity unchanged.
            runtimeManager.resumeActivity(session, ebpReference, executionContext);
        } catch (RuntimeException re) {
            String msg = "Could not resume activity %s due to an exception. Trying to fail this activity.";
            this.logger.log(Level.SEVERE, String.format(msg, ebpReference), re);
            this.abortOrFail(session, ebpReference, executionContext, true);
        }
    }

    private RuntimeManager checkAndGetRuntimeManager(SessionToken session, EBPInstanceReference ebpIR)
            throws ServiceNotKnownException {
        RuntimeManager ret;
        // Activities are looked up in the registry by the reference's runtime manager URIs; any
        // other reference type goes to the subprocess manager.
        if (ebpIR.getType().isActivity()) {
            try {
                ret = this.registry.getService(session, ebpIR.getRuntimeManagerURIs(), RuntimeManager.class);
            } catch (RTServiceNotKnownException snke) {
                // there is no runtime manager with these URIs
                throw snke.getWrappedException();
            }
        } else {
            try {
                ret = this.getSubprocessManager(session, ebpIR);
            } catch (RTServiceNotKnownException snke) {
                throw snke.getWrappedException();
            }
        }
        return ret;
    }

    /**
     * Retrieves the CORE default factory registered at the DefaultExecutionService instance this SubServiceWrapper is
     * attached to.
     *
     * @return The retrieved {@link ADEPT2DefaultComponentFactory}.
     */
    protected ADEPT2DefaultComponentFactory getComponentFactory() {
        // Taken from the parent service on every call rather than cached.
        return this.service.getADEPT2DefaultComponentFactory();
    }

    /**
     * Retrieves the CORE execution factory registered at the DefaultExecutionService instance this SubServiceWrapper is
     * attached to.
     *
     * @return The retrieved {@link ExecutionFactory}.
     */
    protected ExecutionFactory getExecutionFactory() {
        // Used to build EBP instances, enquiries and all execution contexts in this class.
        return this.service.getExecutionFactory();
    }

    /**
     * Retrieves the UpdateManager instance registered at the ExecutionService instance this SubServiceWrapper is
     * attached to.
     *
     * @param session
     *            The session for retrieving the update manager.
     *
     * @return The retrieved {@link UpdateManager}.
     */
    protected UpdateManager getUpdateManager(SessionToken session) {
        // Used after a successful store to fire activity state-change events.
        return this.service.getUpdateManager(session);
    }

    /**
     * Retrieves the {@link ExecutionHistory} registered at the {@link DefaultExecutionManager}.
     *
     * @param session
     *            The session for retrieving the execution history.
     * @param instanceID
     *            ID of the Instance
     *
     * @return The retrieved {@link ExecutionHistory}.
     */
    protected ExecutionHistory getExecutionHistory(SessionToken session, UUID instanceID) {
        // Looked up for each instance; the state-change methods write node events through its
        // write access.
        return this.service.getExecutionHistory(session, instanceID);
    }

    /**
     * Retrieves the DataManager instance registered at the ExecutionService instance this SubServiceWrapper
     * is attached to.
     *
     * @param session
     *            The session for retrieving the data manager.
     * @param instanceID
     *            ID of the Instance
     *
     * @return The retrieved {@link DataManager}.
     */
    protected DataManager getDataManager(SessionToken session, UUID instanceID) {
        // The parent service resolves the data manager per instance, so different instances can be
        // served by different data managers.
        return this.service.getResolvedDataManager(session, instanceID);
    }

    /**
     * Retrieves the instance manager of the ProcessManager instance registered at the ExecutionService instance this
     * SubServiceWrapper is attached to.
     *
     * @return The retrieved {@link InstanceManager}.
     */
    protected InstanceManager getInstanceManager() {
        // Fetched through the process manager on every call; all locking, loading and storing of
        // instances goes through it.
        return this.service.getProcessManager().getInstanceManager();
    }

    /**
     * Retrieves the responsible Subprocess Manager implementation.
     *
     * @param session
     *            The session for retrieving the subprocess manager.
     * @param ebpInstanceRef
     *            - with the information about the running sub-instance
     *
     * @return The retrieved subprocess manager.
     */
    protected RuntimeManager getSubprocessManager(SessionToken session, EBPInstanceReference ebpInstanceRef) {
        // Used by checkAndGetRuntimeManager for non-activity references; the returned subprocess
        // manager is driven through the RuntimeManager interface.
        return this.service.getSubprocessManager(session, ebpInstanceRef);
    }

}
