/*
 * Carries out the agent-driven steps of an activity's life before it terminates: selecting,
 * deselecting, starting, resuming, raising and replying to enquiries, and building execution
 * contexts. Each changing method follows one pattern: mark the caller's session active, derive a
 * privileged sub-session, lock the executable instance, check the reference, the instance status
 * and the node state, change node state and agent in memory, log to the execution history, update
 * the worklist, store the instance, and unlock in a finally block. Only when storing succeeded is
 * an activity state change sent to the update manager, and for starts the runtime manager is
 * called after unlocking. Subprocess starts run on the executor passed to init, and runtime
 * manager failures end in abortOrFail.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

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
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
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
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.VariableReplacer;
import de.bellero.adept2.util.types.Pair;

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
 * Default implementation for an activity starting handler.<br>
 */
public class DefaultActivityStarting extends AbstractSubService<DefaultExecutionManager> implements ActivityStarting {

  /**
   * Executor service for subprocesses.
   */
  protected ExecutorService subprocessExecutor;

  /**
   * Service registry.
   */
  protected final Registry registry;

  /**
   * {@link DefaultExecutionManager}.
   */
  final DefaultExecutionManager executionManager;

  /**
   * {@link InstanceExecution}.
   */
  protected final InstanceExecution instanceExecution;

  /**
   * {@link ActivityExecutionControl}.
   */
  protected final ActivityExecutionControl activityExecution;

  /**
   * {@link ActivityTermination}.
   */
  protected final ActivityTermination activityTermination;

  /**
   * {@link WorklistAccess}.
   */
  protected final WorklistAccess worklistAccess;

  /**
   * Constructor for the {@link DefaultActivityStarting} subservice.<br>
   * <br>
   *
   * @param registry
   *          the service registry
   * @param parent
   *          the parent {@link DefaultExecutionManager}
   * @param instanceExecution
   *          the {@link InstanceExecution}
   * @param activityExecution
   *          the {@link ActivityExecutionControl}
   * @param activityTermination
   *          the {@link ActivityTermination}
   * @param worklistAccess
   *          the {@link WorklistAccess}
   */
  public DefaultActivityStarting(Registry registry, DefaultExecutionManager parent,
      InstanceExecution instanceExecution, ActivityExecutionControl activityExecution,
      ActivityTermination activityTermination, WorklistAccess worklistAccess) {
    // The first array is empty, and the second names the seven managers the methods below reach
    // through the parent execution manager: process, data, org model, log, update, runtime and
    // subprocess manager.
    super(new String[0],
        new String[] { "ProcessManager", "DataManager",
          "OrgModelManager", "LogManager",
          "UpdateManager", "RuntimeManager",
          "SubprocessManager" },
        parent);
    // Used only by checkAndGetRuntimeManager, which looks up the runtime manager of a plain
    // activity by the URIs carried in its reference.
    this.registry = registry;
    // Same object as the parent passed to super, kept with its concrete type so sessions,
    // factories, capabilities and the other managers can be reached directly.
    this.executionManager = parent;
    this.instanceExecution = instanceExecution;
    this.activityExecution = activityExecution;
    this.activityTermination = activityTermination;
    this.worklistAccess = worklistAccess;
  }

  /**
   * Initialize the {@link DefaultActivityStarting} subservice.<br>
   * <br>
   *
   * @param subprocessExecutor
   *          the executor service for subprocesses
   * @throws AbortServiceException
   *           if the initialization failed
   */
  public void init(ExecutorService subprocessExecutor) throws AbortServiceException {
    // The executor field stays null until this line, so init must run before any subprocess start;
    // startActivityInRuntimeManager hands subprocess starts to this executor.
    super.init();
    this.subprocessExecutor = subprocessExecutor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void selectActivity(SessionToken parentSession, EBPInstanceReference activity)
      throws InvalidActivityStateException, InvalidInstanceStateException {
    // The null check runs before sessionActive and outside the try, so a rejected argument never
    // leaves an unmatched sessionFinished call.
    ArgChecks.notNull(activity, "activity");
    // Paired with sessionFinished in the outer finally, which runs on every exit path, including
    // exceptions from the checks below.
    super.sessionActive(parentSession);
    try {
      // Becomes true only after the instance has been stored; it decides whether the state change
      // event is fired once the lock is released.
      boolean successful = false;
      // The agent comes from the caller's own session, not the privileged one, so the selection is
      // recorded for the real user.
      QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
      final SessionToken privSession = executionManager.privilegedSubSession(parentSession);
      // Be sure a session with admin rights will work
      final ExecutableInstance instance;
      try {
        // The lock is taken before the inner try, so if locking fails there is nothing to unlock
        // and the finally below is never reached.
        instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
      } catch (LockException e) {
        // wrapLockException turns the lock failure into the exception this method throws, naming
        // the action, node and instance in it.
        throw ActivityExecutionTools.wrapLockException(e, "select activity",
            activity.getNodeID(), activity.getInstanceID());
      }
      try {
        // Each collaborator call below gets its own fresh sub-session derived from the privileged
        // session.
        SessionToken subSession = executionManager.subSession(privSession);
        int nodeID = activity.getNodeID();
        UUID instanceID = activity.getInstanceID();
        InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, activity.getInstanceID());
        // The checks run in this order: reference against the instance and merged URIs, then
        // instance running, then whether this agent may select the node. Any failure throws before
        // the instance is changed, and the finally still unlocks.
        ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
        ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Selecting", nodeID,
            activity.getInstanceID(), logger);
        ActivityExecutionTools.checkActivityForSelection(instance, activity, agent, logger);
        // Node state and performing agent are changed only in memory here; they become durable
        // when the instance is stored at the end of the try.
        instance.setNodeState(nodeID, ProcessConstants.NodeState.NS_SELECTED);
        instance.setPerformingAgent(nodeID, agent);
        subSession = executionManager.subSession(privSession);
        long timestamp = System.currentTimeMillis();
        try {
          // A history write failure is only logged at SEVERE; the selection still goes ahead, so
          // history and instance state can diverge.
          getExecutionHistory(subSession, instanceID).getWriteAccess().logNodeSelected(subSession, timestamp, instance,
              nodeID, activity.getNodeIteration());
        } catch (DataSourceException ex) {
          String msg = "Selecting node could not be logged to the execution history! "
              + "[Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), "
              + "AgentID(%s), AgentOrgPositionID(%s)]";
          // The performing agent was set just above to the selecting agent, so the message reports
          // that agent.
          QualifiedAgent performingAgent = instance.getPerformingAgent(nodeID);
          msg = String.format(msg, timestamp, instanceID, nodeID, activity.getNodeIteration(),
              ExecutionHistory.StateChange.NODE_SELECTED, performingAgent.getAgentID(),
              performingAgent.getOrgPositionID());
          logger.log(Level.SEVERE, msg, ex);
        }
        subSession = executionManager.subSession(privSession);
        // The worklist entry is assigned to the selecting agent with state NS_SELECTED before the
        // instance is stored.
        worklistAccess.assignAndUpdateActivity(subSession, activity, ProcessConstants.NodeState.NS_SELECTED, agent);
        subSession = executionManager.subSession(privSession);
        // A LockException from storing is caught below and rethrown as InternalServiceException;
        // successful then stays false and no event is fired.
        getInstanceManager().setExecutableInstance(subSession, instance);
        successful = true;
      } catch (LockException le) {
        String msg = "selectActivity: Cannot store the executable instance '%1$s'. "
            + "It is locked by another user. Aborting selecting activity '%2$s'.";
        msg = String.format(msg, instance.getID(), activity);
        logger.log(Level.SEVERE, msg, le);
        throw new InternalServiceException(msg);
      } finally {
        try {
          // Runs whenever the lock was obtained, even after a failed check. If unlocking fails,
          // the InternalServiceException thrown here replaces any exception already in flight from
          // the try.
          getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
        } catch (LockException le) {
          String msg = "selectActivity: Cannot unlock the instance '%1$s' for execution. "
              + "Another method may have unlocked it.";
          msg = String.format(msg, instance.getID());
          logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      }
      final Instance inst = instance;
      if (successful) {
        SessionToken subSession = executionManager.subSession(privSession);
        // The event is sent only after the instance was stored and unlocked, and it carries
        // NS_SELECTED.
        ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
            ProcessConstants.NodeState.NS_SELECTED, logger);
      }
    } finally {
      super.sessionFinished(parentSession);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deselectActivity(SessionToken parentSession, EBPInstanceReference activity)
      throws InvalidActivityStateException, InvalidInstanceStateException {
    ArgChecks.notNull(activity, "activity");
    super.sessionActive(parentSession);
    try {
      boolean successful = false;
      // NS_ACTIVATED is the default target state; it is switched to the suppressed variant below
      // when the node was selected while suppressed.
      NodeState newState = NodeState.NS_ACTIVATED;
      QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
      final SessionToken privSession = executionManager.privilegedSubSession(parentSession);
      // Be sure a session with admin rights will work
      final ExecutableInstance instance;
      try {
        instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
      } catch (LockException e) {
        throw ActivityExecutionTools.wrapLockException(e, "deselect activity",
            activity.getNodeID(), activity.getInstanceID());
      }
      try {
        int nodeID = activity.getNodeID();
        UUID instanceID = activity.getInstanceID();
        SessionToken subSession = executionManager.subSession(privSession);
        InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, activity.getInstanceID());
        ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
        ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Deselecting", nodeID, activity.getInstanceID(),
            logger);
        // Both capabilities are read from the caller's parent session, not the privileged
        // sub-session, so the deselection check reflects the caller's own roles.
        boolean supervisorRole = executionManager.sessionHasCapability(parentSession,
            "SupervisorRole");
        boolean systemRole = executionManager.sessionHasCapability(parentSession, "SystemRole");
        ActivityExecutionTools.checkActivityForDeselection(instance, activity, agent, logger, supervisorRole,
            systemRole);
        // Example: a node in NS_SELECTED_SUPPR goes back to NS_ACTIVATED_SUPPR, while any other
        // state accepted by the check goes to NS_ACTIVATED.
        if (NodeState.NS_SELECTED_SUPPR == instance.getNodeState(nodeID)) {
          newState = NodeState.NS_ACTIVATED_SUPPR;
        }
        instance.setNodeState(nodeID, newState);
        // The former agent is read before it is cleared, so the history error message below can
        // still name it.
        QualifiedAgent performingAgent = instance.getPerformingAgent(nodeID);
        // Deselection clears both the performing agent and the runtime manager assignment, leaving
        // the node unassigned.
        instance.setPerformingAgent(nodeID, null);
        instance.setAssignedRuntimeManager(nodeID, null);
        subSession = executionManager.subSession(privSession);
        long timestamp = System.currentTimeMillis();
        try {
          getExecutionHistory(subSession, instanceID).getWriteAccess().logNodeDeselected(subSession, timestamp,
              instance, nodeID, activity.getNodeIteration());
        } catch (DataSourceException ex) {
          String msg = "Deselecting node could not be logged to the execution history! "
              + "[Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), "
              + "AgentID(%s), AgentOrgPositionID(%s)]";
          // Both IDs are null-guarded because the former performing agent read above may be null.
          Long agentID = performingAgent != null ? performingAgent.getAgentID() : null;
          Long orgPositionID = performingAgent != null ? performingAgent.getOrgPositionID() : null;
          msg = String.format(msg, timestamp, instanceID, nodeID, activity.getNodeIteration(),
              ExecutionHistory.StateChange.NODE_DESELECTED, agentID, orgPositionID);
          logger.log(Level.SEVERE, msg, ex);
        }
        // The worklist state is updated only for the plain NS_ACTIVATED case; a node returning to
        // NS_ACTIVATED_SUPPR leaves the worklist untouched here.
        if (NodeState.NS_ACTIVATED == newState) {
          subSession = executionManager.subSession(privSession);
          worklistAccess.updateActivityState(subSession, activity, NodeState.NS_ACTIVATED);
        }
        subSession = executionManager.subSession(privSession);
        getInstanceManager().setExecutableInstance(subSession, instance);
        successful = true;
      } catch (LockException le) {
        String msg = "deselectActivity: Cannot store the executable instance '%1$s'. "
            + "It is locked by another user. Aborting deselect of activity '%2$s'.";
        msg = String.format(msg, instance.getID(), activity);
        logger.log(Level.SEVERE, msg, le);
        throw new InternalServiceException(msg);
      } finally {
        try {
          getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
        } catch (LockException le) {
          String msg = "deselectActivity: Cannot unlock the instance '%1$s' for execution. "
              + "Another method may have unlocked it.";
          msg = String.format(msg, instance.getID());
          logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      }
      final Instance inst = instance;
      if (successful) {
        SessionToken subSession = executionManager.subSession(privSession);
        // The event carries the state actually set, which is either NS_ACTIVATED or
        // NS_ACTIVATED_SUPPR.
        ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst, newState, logger);
      }
    } finally {
      super.sessionFinished(parentSession);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startActivity(SessionToken parentSession, EBPInstanceReference activity, ExecutionMode executionMode)
      throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException {
    ArgChecks.notNull(activity, "activity");
    // The execution mode is required because it selects between the view-only path and the normal
    // start path below.
    ArgChecks.notNull(executionMode, "executionMode");
    super.sessionActive(parentSession);
    try {
      boolean successful = false;
      int nodeID = activity.getNodeID();
      UUID instanceID = activity.getInstanceID();
      QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
      final SessionToken privSession = executionManager.privilegedSubSession(parentSession);
      // Be sure a session with admin rights will work
      final ExecutableInstance instance;
      try {
        instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
      } catch (LockException e) {
        throw ActivityExecutionTools.wrapLockException(e, "start activity", nodeID, instanceID);
      }
      final ExecutionContext executionContext;
      final RuntimeManager rtMgr;
      try {
        SessionToken subSession = executionManager.subSession(privSession);
        // The process-aware access of the instance's data manager is fetched once and reused for
        // the node, public, current and obsolete data containers below.
        ProcessAwareAccess paa = getDataManager(subSession, instanceID).getProcessAwareAccess();
        // The node data container is read before any state change; it is later used to resolve
        // parameter references in the node proxy and to set up the EBP instance.
        InputDataContainer nodeDataContainer = paa.getNodeDataContainer(subSession, instance, nodeID);
        Template template = instance.getTemplate();
        NodeState nodeState = instance.getNodeState(nodeID);
        // The VIEW_ONLY path changes no node state and writes no history; it only checks that the
        // requested iteration is finished and that a runtime manager exists.
        if (executionMode.equals(ExecutionMode.VIEW_ONLY)) {
          // Example: if the node is at iteration 2, a reference to iteration 3 is rejected,
          // iteration 2 is rejected unless the node is COMPLETED or ENQUIRED, and iteration 1 is
          // allowed.
          if (instance.getNodeIteration(nodeID) < activity.getNodeIteration() || // Activity of future iteration?
              (instance.getNodeIteration(nodeID) == activity.getNodeIteration()
                  && (nodeState != NodeState.NS_COMPLETED && nodeState != NodeState.NS_ENQUIRED))) {
            // Activity of current iteration, but not yet completed
            String msg = "Cannot display activity '%s' since it is not fully completed yet.";
            msg = String.format(msg, activity);
            throw new InvalidActivityStateException(msg, nodeState);
          } else {
            ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
            try {
              // The returned manager is discarded; the call only confirms that the referenced
              // runtime manager can be resolved.
              checkAndGetRuntimeManager(subSession, activity);
            } catch (ServiceNotKnownException snke) {
              String msg = "Could not retrieve runtime manager '%s'. Forwarding "
                  + "ServiceNotKnownException as InvalidActivityStateException.";
              msg = String.format(msg, Arrays.toString(activity.getRuntimeManagerURIs()));
              logger.log(Level.INFO, msg, snke);
              // Unlike the normal path below, this exception keeps the ServiceNotKnownException as
              // its cause.
              throw new InvalidRuntimeManagerException(activity, nodeState, snke);
            }
          }
        } else {
          // The normal start path runs the full check sequence: reference, instance running, and
          // whether this agent may start the node.
          InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceID);
          ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
          ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Starting", nodeID, instanceID, logger);
          ActivityExecutionTools.checkActivityForStarting(instance, activity, agent, logger);
          URI[] runtimeManagerURIs;
          try {
            // The manager is resolved here so its URIs can be recorded on the node; it is resolved
            // again later through getAndAssignRuntimeManager.
            RuntimeManager rtMgr2 = checkAndGetRuntimeManager(subSession, activity);
            runtimeManagerURIs = rtMgr2.getURIs();
          } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve runtime manager '%s'. Forwarding "
                + "ServiceNotKnownException as InvalidActivityStateException.";
            msg = String.format(msg, Arrays.toString(activity.getRuntimeManagerURIs()));
            logger.log(Level.INFO, msg, snke);
            throw new InvalidRuntimeManagerException(activity, nodeState);
          }
          // State, runtime manager URIs, agent and execution mode are set together in memory and
          // stored with the instance at the end of the try.
          instance.setNodeState(nodeID, ProcessConstants.NodeState.NS_RUNNING);
          instance.setAssignedRuntimeManager(nodeID, runtimeManagerURIs);
          instance.setPerformingAgent(nodeID, agent);
          instance.setExecutionMode(nodeID, executionMode);
          subSession = executionManager.subSession(privSession);
          long timestamp = System.currentTimeMillis();
          try {
            Node node = template.getNode(nodeID);
            // The template node is replaced by a proxy from ParameterRefResolver, built with the
            // node data container and this session, before its name is read for the history.
            node = ParameterRefResolver.getProxy(node, Node.class, nodeDataContainer, subSession,
                executionManager.getPluginRegistry(), executionManager.getFormatterFactory());
            // The map's null key holds the default name. Each ProcessLocalisation entry whose key
            // starts with "Name." adds the suffix as a locale key, so "Name.de" becomes "de"; keys
            // with other prefixes are ignored.
            Map<String, String> nodeName = new HashMap<>();
            nodeName.put(null, node.getName());
            PluginData npd = node.getPluginData("ProcessLocalisation");
            if (npd != null) {
              Map<String, String> data = npd.getPluginData();
              for (Entry<String, String> entry : data.entrySet()) {
                if (entry.getKey().startsWith("Name.")) {
                  String locale = entry.getKey().substring("Name.".length());
                  nodeName.put(locale, entry.getValue());
                }
              }
            }
            getExecutionHistory(subSession, instanceID).getWriteAccess().logNodeStarted(subSession, timestamp, instance,
                nodeID, nodeName, activity.getNodeIteration());
          } catch (DataSourceException ex) {
            String msg = "The node start could not be logged to the execution history! "
                + "[Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), "
                + "AgentID(%s), AgentOrgPositionID(%s)]";
            // The performing agent was set to the starting agent a few lines above, so it is not
            // null here.
            QualifiedAgent performingAgent = instance.getPerformingAgent(nodeID);
            msg = String.format(msg, timestamp, instanceID, nodeID, activity.getNodeIteration(),
                ExecutionHistory.StateChange.NODE_STARTED, performingAgent.getAgentID(),
                performingAgent.getOrgPositionID());
            logger.log(Level.SEVERE, msg, ex);
          }
        }
        // The decision group is disabled in both modes, including VIEW_ONLY.
        instanceExecution.disableDecisionGroup(subSession, instance, nodeID);
        subSession = executionManager.subSession(privSession);
        ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeID);
        subSession = executionManager.subSession(privSession);
        // The trailing arguments tell setUpEBPInstance whether this is a view-only start and pass
        // the execution manager's manual decision selection setting.
        ExecutableBusinessProcessInstance ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession, activity,
            instance, getComponentFactory(), getExecutionFactory(), dataContext, nodeDataContainer,
            executionManager.getPluginRegistry(), executionManager.getFormatterFactory(), true,
            executionMode.equals(ExecutionMode.VIEW_ONLY), executionManager.getManualDecisionSelection());
        // View-only display is only accepted when the built EBP instance is an ActivityInstance
        // that reports view-only support; any other EBP instance in VIEW_ONLY mode is rejected.
        boolean supportsViewOnly = (ebpInstance instanceof ActivityInstance)
            && ((ActivityInstance) ebpInstance).supportsViewOnly();
        if (!supportsViewOnly && executionMode.equals(ExecutionMode.VIEW_ONLY)) {
          throw new InvalidActivityStateException("ViewOnly not supported!");
        }
        subSession = executionManager.subSession(privSession);
        DataContainer dataContainer;
        // A normal start uses the node's current data container. View-only rebuilds the container
        // of the requested iteration from the execution history.
        if (!executionMode.equals(ExecutionMode.VIEW_ONLY)) {
          dataContainer = paa.getDataContainer(subSession, instance, nodeID);
        } else {
          ExecutionHistory executionHistory = getExecutionHistory(subSession, instance.getID());
          dataContainer = paa.getObsoleteDataContainer(subSession, executionHistory, instance, nodeID,
              activity.getNodeIteration());
        }
        Enquiry currentEnquiry = null;
        // When the node has open enquiries, the last one in the list becomes the current enquiry;
        // with an empty list it stays null.
        List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(nodeID);
        if (currentEnquiries.size() > 0) {
          currentEnquiry = currentEnquiries.get(currentEnquiries.size() - 1);
        }
        // The fifth argument is the resume flag, false for a start; resumeActivity passes true in
        // the same position.
        executionContext = getExecutionFactory().getExecutionContext(agent, ebpInstance, dataContainer, executionMode,
            false, currentEnquiry, instance.getRepliedEnquiry(nodeID), null, null, null);
        try {
          subSession = executionManager.subSession(privSession);
          // Besides resolving the manager, this writes the manager's URIs into the reference when
          // it is not a plain activity.
          rtMgr = getAndAssignRuntimeManager(subSession, activity);
        } catch (ServiceNotKnownException snke) {
          String msg = "Could not retrieve runtime manager '%s'. Forwarding "
              + "ServiceNotKnownException as InvalidActivityStateException.";
          msg = String.format(msg, Arrays.toString(activity.getRuntimeManagerURIs()));
          logger.log(Level.INFO, msg, snke);
          throw new InvalidRuntimeManagerException(activity, NodeState.NS_RUNNING);
        }
        // The worklist is only assigned for real starts, and never for the template's start or end
        // node.
        if (!executionMode.equals(ExecutionMode.VIEW_ONLY) && (template.getStartNode().getID() != nodeID)
            && (template.getEndNode().getID() != nodeID)) {
          subSession = executionManager.subSession(privSession);
          worklistAccess.assignAndUpdateActivity(subSession, activity, NodeState.NS_RUNNING,
              instance.getPerformingAgent(nodeID));
        }
        subSession = executionManager.subSession(privSession);
        // Storing the instance is the last step of the try; only after it succeeds is successful
        // set.
        getInstanceManager().setExecutableInstance(subSession, instance);
        successful = true;
      } catch (LockException le) {
        String msg = "startActivity: Cannot store the executable instance '%1$s'. "
            + "It is locked by another user. Aborting start of activity '%2$s'.";
        msg = String.format(msg, instance.getID(), activity);
        logger.log(Level.SEVERE, msg, le);
        throw new InternalServiceException(msg);
      } finally {
        try {
          getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
        } catch (LockException le) {
          String msg = "startActivity: Cannot unlock the instance '%1$s' for execution. "
              + "Another method may have unlocked it.";
          msg = String.format(msg, instance.getID());
          logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      }
      final Instance inst = instance;
      if (successful) {
        SessionToken subSession = executionManager.subSession(privSession);
        // The runtime manager is called only after the instance was stored and unlocked. Failures
        // inside it are handled by startActivityInRuntimeManager and do not reach this method's
        // caller.
        startActivityInRuntimeManager(subSession, activity, executionContext, rtMgr);
        subSession = executionManager.subSession(privSession);
        ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
            ProcessConstants.NodeState.NS_RUNNING, logger);
      }
    } finally {
      super.sessionFinished(parentSession);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resumeActivity(SessionToken parentSession, EBPInstanceReference activity)
      throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException {
    ArgChecks.notNull(activity, "activity");
    super.sessionActive(parentSession);
    try {
      boolean successful = false;
      int nodeID = activity.getNodeID();
      UUID instanceID = activity.getInstanceID();
      QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
      // Arrays.equals compares the URI arrays element by element, so the resume counts as
      // automatic when the calling component is this subservice's own URIs.
      boolean automaticResume = Arrays.equals(parentSession.getCallingComponent(), getURIs());
      final SessionToken privSession = executionManager.privilegedSubSession(parentSession);
      // Be sure a session with admin rights will work
      final ExecutableInstance instance;
      try {
        instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
      } catch (LockException e) {
        throw ActivityExecutionTools.wrapLockException(e, "resume activity",
            activity.getNodeID(), activity.getInstanceID());
      }
      try {
        SessionToken subSession = executionManager.subSession(privSession);
        ProcessAwareAccess paa = getDataManager(subSession, instanceID).getProcessAwareAccess();
        InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceID);
        ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
        ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Resuming", nodeID, instanceID, logger);
        ActivityExecutionTools.checkActivityForResumingOrEnquiring(instance, activity, agent, logger, false);
        URI[] runtimeManagerURIs = activity.getRuntimeManagerURIs();
        Template template = instance.getTemplate();
        Node tempNode = template.getNode(nodeID);
        // Looks up the node's connector for the system-written performing agent ID parameter;
        // Integer.MIN_VALUE means the node has no such connector.
        int connectorID = tempNode.getConnector(
            SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties().getName(), AccessType.SYSTEM_WRITE);
        // For manual resumes only: each successor that system-reads that data element and has
        // auto-start enabled takes over the resuming agent and this activity's runtime manager
        // URIs, but only if it already has a runtime manager assigned.
        if (connectorID != Integer.MIN_VALUE && !automaticResume) {
          DataElement dataElement = template.getDataElement(nodeID, connectorID);
          int[] successors = template.getNodesForDataElement(dataElement.getID(), AccessType.SYSTEM_READ);
          for (int succNodeID : successors) {
            if (template.getNode(succNodeID).isAutoStartEnabled()) {
              if (instance.getAssignedRuntimeManager(succNodeID) != null) {
                instance.setPerformingAgent(succNodeID, agent);
                instance.setAssignedRuntimeManager(succNodeID, runtimeManagerURIs);
              }
            }
          }
        }
        instance.setNodeState(nodeID, ProcessConstants.NodeState.NS_RUNNING);
        // An automatic resume keeps the agent already recorded on the node instead of the caller.
        if (!automaticResume)
          instance.setPerformingAgent(nodeID, agent);
        subSession = executionManager.subSession(privSession);
        long timestamp = System.currentTimeMillis();
        try {
          getExecutionHistory(subSession, instanceID).getWriteAccess().logNodeResumed(subSession, timestamp, instance,
              nodeID, activity.getNodeIteration());
        } catch (DataSourceException ex) {
          String msg = "The node resume could not be logged to the execution history! "
              + "[Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), "
              + "AgentID(%s), AgentOrgPositionID(%s)]";
          // The message uses the caller's agent, which on an automatic resume need not be the
          // node's performing agent.
          msg = String.format(msg, timestamp, instanceID, nodeID, activity.getNodeIteration(),
              ExecutionHistory.StateChange.NODE_RESUMED, agent.getAgentID(), agent.getOrgPositionID());
          logger.log(Level.SEVERE, msg, ex);
        }
        instanceExecution.disableDecisionGroup(subSession, instance, nodeID);
        subSession = executionManager.subSession(privSession);
        ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeID);
        subSession = executionManager.subSession(privSession);
        // Unlike startActivity, the view-only flag and the manual decision selection flag are both
        // passed as false.
        ExecutableBusinessProcessInstance ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession, activity,
            instance, getComponentFactory(), getExecutionFactory(), dataContext,
            paa.getNodeDataContainer(subSession, instance, nodeID), executionManager.getPluginRegistry(),
            executionManager.getFormatterFactory(), true, false, false);
        // The execution mode is the one recorded on the node when it was started.
        ExecutionMode executionMode = instance.getExecutionMode(nodeID);
        subSession = executionManager.subSession(privSession);
        DataContainer dataContainer = paa.getDataContainer(subSession, instance, nodeID);
        Enquiry currentEnquiry = null;
        List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(nodeID);
        if (currentEnquiries.size() > 0) {
          currentEnquiry = currentEnquiries.get(currentEnquiries.size() - 1);
        }
        // The context uses the node's performing agent, not necessarily the caller, and passes
        // true as the resume flag.
        ExecutionContext executionContext = getExecutionFactory().getExecutionContext(
            instance.getPerformingAgent(nodeID), ebpInstance, dataContainer, executionMode, true, currentEnquiry,
            instance.getRepliedEnquiry(nodeID), null, null, null);
        final RuntimeManager rtMgr;
        try {
          subSession = executionManager.subSession(privSession);
          rtMgr = getAndAssignRuntimeManager(subSession, activity);
        } catch (ServiceNotKnownException snke) {
          String msg = "Could not retrieve runtime manager '%s'. Forwarding "
              + "ServiceNotKnownException as InvalidActivityStateException.";
          msg = String.format(msg, Arrays.toString(activity.getRuntimeManagerURIs()));
          logger.log(Level.INFO, msg, snke);
          // Here, as in the view-only start path, the ServiceNotKnownException is kept as the
          // cause.
          throw new InvalidRuntimeManagerException(activity, NodeState.NS_RUNNING, snke);
        }
        subSession = executionManager.subSession(privSession);
        // Unlike startActivity, the worklist is updated and the runtime manager is resumed while
        // the instance lock is still held.
        worklistAccess.assignAndUpdateActivity(subSession, activity, NodeState.NS_RUNNING,
            instance.getPerformingAgent(nodeID));
        subSession = executionManager.subSession(privSession);
        // This also records the runtime manager's URIs on the node, before the instance is stored
        // just below, so those URIs are persisted too.
        resumeActivityInRuntimeManager(subSession, activity, executionContext, instance, rtMgr);
        try {
          // The store is wrapped in its own try here because the other calls in this block sit
          // outside a LockException handler.
          getInstanceManager().setExecutableInstance(subSession, instance);
          successful = true;
        } catch (LockException le) {
          String msg = "resumeActivity: Cannot store the executable instance '%1$s'. "
              + "It is locked by another user. Aborting resume of activity '%2$s'.";
          msg = String.format(msg, instance.getID(), activity);
          logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      } finally {
        try {
          getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
        } catch (LockException le) {
          String msg = "resumeActivity: Cannot unlock the instance '%1$s' for execution. "
              + "Another method may have unlocked it.";
          msg = String.format(msg, instance.getID());
          logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      }
      final Instance inst = instance;
      if (successful) {
        SessionToken subSession = executionManager.subSession(privSession);
        ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
            ProcessConstants.NodeState.NS_RUNNING, logger);
      }
    } finally {
      super.sessionFinished(parentSession);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<QualifiedAgent> getEnquiryRecipients(SessionToken parentSession, EBPInstanceReference activity) {
    ArgChecks.notNull(activity, "activity");
    super.sessionActive(parentSession);
    try {
      // The nested sessionActive and sessionFinished calls in the delegate run inside this
      // method's own pair. getAll gathers the agents from every batch, the HashSet drops
      // duplicates, and drop releases the iterator afterwards.
      RemoteIterator<List<QualifiedAgent>> it = getEnquiryRecipientsIterator(parentSession, activity);
      Set<QualifiedAgent> ret = new HashSet<>(it.getAll());
      it.drop();
      return ret;
    } catch (DataConsistencyException dce) {
      String msg = "There were consistency problems with the iterator when accessing "
          + "the enquiry recipients of activity '%s'.";
      // Both iterator problems are wrapped as unchecked InternalServiceException, with the
      // activity named in the message.
      throw new InternalServiceException(String.format(msg, activity), dce);
    } catch (DataSourceException dse) {
      String msg = "There were problems accessing the datasource of the iterator "
          + "for the enquiry recipients of activity '%s'.";
      throw new InternalServiceException(String.format(msg, activity), dse);
    } finally {
      super.sessionFinished(parentSession);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RemoteIterator<List<QualifiedAgent>> getEnquiryRecipientsIterator(SessionToken parentSession,
      EBPInstanceReference activity) {
    ArgChecks.notNull(activity, "activity");
    super.sessionActive(parentSession);
    try {
      QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
      // "Agent()" is the rule used as is for callers with SupervisorRole, whose path skips the
      // template lookup.
      String staffAssignmentRule = "Agent()";
      // The empty iterator is what the caller gets when policy resolution fails below, because
      // those failures are only logged.
      RemoteIterator<List<QualifiedAgent>> ret = new EmptyRemoteIterator<>();
      if (!executionManager.sessionHasCapability(parentSession, "SupervisorRole")) {
        // The instance is read through a privileged sub-session, so template access does not
        // depend on the caller's own rights.
        SessionToken subSession = executionManager.privilegedSubSession(parentSession);
        Instance instance = getInstanceManager().getInstance(subSession, activity.getInstanceID());
        PluginData pluginData = instance.getTemplate().getNode(activity.getNodeID())
            .getPluginData("Enquiry");
        if (pluginData != null) {
          // The node's raw Enquiry plugin data map is viewed as an EnquiryData object so its
          // recipient mode and rule can be read.
          EnquiryData data = ModelViewer.createView(pluginData.getPluginData(), EnquiryData.class);
          switch (data.getEnquiryRecipientMode()) {
            case RecipientsFromSar:
              // In RecipientsFromSar mode the node's own enquiry recipients rule replaces the
              // default.
              staffAssignmentRule = data.getEnquiryRecipientsRule();
              break;
            default:
              throw new RuntimeException("This feature is not yet implemented!");
          }
        } else {
          // Nodes without Enquiry plugin data fall back to the execution manager's default enquiry
          // recipients rule.
          staffAssignmentRule = executionManager.getDefaultEnquiryRecipientsSAR();
        }
      }
      // The first pass lets the org policy formatter fill in the agent's ID, user name, position
      // ID and position name.
      staffAssignmentRule = resolveStaffAssigmentRule(staffAssignmentRule, agent);
      // The second pass replaces Originator.* variables. User and position names are wrapped in
      // single quotes, while IDs are inserted bare; a user name abc becomes 'abc' after token
      // conversion.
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
      // Policy resolution runs in a new session created from the parent rather than in a
      // sub-session.
      SessionToken newSession = executionManager.newSession(parentSession);
      try {
        ret = executionManager.getOrgModelManager().getPolicyResolution()
            .resolvePolicyIterator(newSession, staffAssignmentRule);
      } catch (PolicyResolutionException e) {
        String msg = "Policy resolution exception while retrieving enquiry recipients, SAR='%s', node '%s'.";
        msg = String.format(msg, staffAssignmentRule, activity);
        logger.log(Level.SEVERE, msg, e);
      } catch (DataSourceException e) {
        String msg = "Data source problems while retrieving enquiry recipients, " + "SAR='%s', node '%s'.";
        msg = String.format(msg, staffAssignmentRule, activity);
        logger.log(Level.SEVERE, msg, e);
      }
      return ret;
    } finally {
      super.sessionFinished(parentSession);
    }
  }

  /**
   * Fills the rule's agent placeholders through a SystemDataFormatter, fed with a map of four
   * values keyed agentID, agentUserName, orgPositionID and orgPositionName.
   */
  private String resolveStaffAssigmentRule(String staffAssignmentRule, QualifiedAgent agent) {
    Map<String, Serializable> value = new HashMap<>(4);
    value.put("agentID", agent.getAgentID());
    value.put("agentUserName", agent.getAgentUserName());
    value.put("orgPositionID", agent.getOrgPositionID());
    value.put("orgPositionName", agent.getOrgPositionName());
    SystemDataFormatter formatter;
    try {
      // If the factory cannot create the formatter, the error is logged and a directly constructed
      // OrgPolicySystemDataFormatter is used, so formatting still takes place.
      formatter = executionManager.getFormatterFactory().createFormatter(OrgPolicySystemDataFormatter.class);
    } catch (UnknownFormatterException ex) {
      String msg = "A system data formatter for '%s' could not be instantiated. Using default implementation as fallback.";
      msg = String.format(msg, OrgPolicySystemDataFormatter.class.getSimpleName());
      logger.log(Level.SEVERE, msg, ex);
      formatter = new OrgPolicySystemDataFormatter();
    }
    return formatter.format(staffAssignmentRule, value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void enquireActivity(SessionToken parentSession, EBPInstanceReference activity, Set<QualifiedAgent> recipients,
      String question) throws InvalidActivityStateException, InvalidInstanceStateException {
    ArgChecks.notNull(activity, "activity");
    // An enquiry needs at least one recipient; an empty set is rejected before the session is
    // marked active.
    ArgChecks.notEmpty(recipients, "recipients");
    super.sessionActive(parentSession);
    try {
      QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
      final SessionToken privSession = executionManager.privilegedSubSession(parentSession);
      // Be sure a session with admin rights will work
      final ExecutableInstance instance;
      try {
        instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
      } catch (LockException e) {
        throw ActivityExecutionTools.wrapLockException(e, "enquire activity",
            activity.getNodeID(), activity.getInstanceID());
      }
      try {
        int nodeID = activity.getNodeID();
        SessionToken subSession = executionManager.subSession(privSession);
        InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, activity.getInstanceID());
        ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
        ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Enquiring", nodeID, activity.getInstanceID(),
            logger);
        // The final true selects the enquiry checks, where resumeActivity passes false to the same
        // check.
        ActivityExecutionTools.checkActivityForResumingOrEnquiring(instance, activity, agent, logger, true);
        Template template = instance.getTemplate();
        Node tempNode = template.getNode(nodeID);
        int connectorID = tempNode.getConnector(
            SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties().getName(), AccessType.SYSTEM_WRITE);
        // The opposite of resuming: auto-start successors that system-read the performing agent
        // element lose their runtime manager and performing agent while the enquiry is open.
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
        // The enquiry holds the asking agent, the recipients and the question, and is added to the
        // node's enquiries.
        Enquiry enquiry = getExecutionFactory().createEnquiry(agent, recipients, question);
        instance.addEnquiry(nodeID, enquiry);
        subSession = executionManager.subSession(privSession);
        // The instance is stored before the worklist is told about the enquiry, and both calls
        // share one sub-session. No successful flag or update event exists in this method.
        getInstanceManager().setExecutableInstance(subSession, instance);
        worklistAccess.enquireActivity(subSession, activity, enquiry);
      } catch (LockException le) {
        String msg = "enquireActivity: Cannot store the executable instance '%1$s'. "
            + "It is locked by another user. Aborting enquiry of activity '%2$s'.";
        msg = String.format(msg, instance.getID(), activity);
        logger.log(Level.SEVERE, msg, le);
        throw new InternalServiceException(msg);
      } finally {
        try {
          getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
        } catch (LockException le) {
          String msg = "enquireActivity: Cannot unlock the instance '%1$s' for execution. "
              + "Another method may have unlocked it.";
          msg = String.format(msg, instance.getID());
          logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      }
    } finally {
      super.sessionFinished(parentSession);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void replyEnquiry(SessionToken parentSession, EBPInstanceReference activity, String reply)
      throws InvalidActivityStateException, InvalidInstanceStateException {
    ArgChecks.notNull(activity, "activity");
    super.sessionActive(parentSession);
    try {
      QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
      final SessionToken privSession = executionManager.privilegedSubSession(parentSession);
      // Be sure a session with admin rights will work
      final ExecutableInstance instance;
      try {
        instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
      } catch (LockException e) {
        throw ActivityExecutionTools.wrapLockException(e, "reply enquiry",
            activity.getNodeID(), activity.getInstanceID());
      }
      try {
        int nodeID = activity.getNodeID();
        SessionToken subSession = executionManager.subSession(privSession);
        InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, activity.getInstanceID());

        // For enquired nodes the running check of the instance is skipped, so that enquiries can
        // still be replied to when individual branches have already been completed.
        boolean checkState = instance.getNodeState(nodeID) != NodeState.NS_ENQUIRED;
        ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
        // checkState is false only for NS_ENQUIRED nodes, so only those skip the running check;
        // the reference and activity checks still run for every node.
        if (checkState) {
          ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Replying", nodeID, activity.getInstanceID(),
                  logger);
        }
        ActivityExecutionTools.checkActivityForReplyingEnquiry(instance, activity, agent, logger);
        subSession = executionManager.subSession(privSession);
        // Open enquiries are answered first and the replied enquiry goes to the worklist. With no
        // open enquiry but an earlier reply, the node is completed, its enquiries are dropped and
        // its worklist item removed; with neither, only the store runs.
        if (instance.getCurrentEnquiries(nodeID).size() > 0) {
          instance.replyEnquiry(nodeID, reply, agent);
          Enquiry enquiry = instance.getRepliedEnquiry(nodeID);
          worklistAccess.replyActivity(subSession, activity, enquiry);
        } else if ((instance.getCurrentEnquiries(nodeID).size() == 0) && instance.getRepliedEnquiry(nodeID) != null) {
          // Example: a node with zero current enquiries and one replied enquiry ends up
          // NS_COMPLETED with no enquiries left.
          instance.setNodeState(nodeID, ProcessConstants.NodeState.NS_COMPLETED);
          instance.dropEnquiries(nodeID);
          worklistAccess.removeActivity(subSession, activity);
        }
        subSession = executionManager.subSession(privSession);
        getInstanceManager().setExecutableInstance(subSession, instance);
      } catch (LockException le) {
        String msg = "replyEnquiry: Cannot store the executable instance '%1$s'. "
            + "It is locked by another user. Aborting reply enquiry of activity '%2$s'.";
        msg = String.format(msg, instance.getID(), activity);
        logger.log(Level.SEVERE, msg, le);
        throw new InternalServiceException(msg);
      } finally {
        try {
          getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
        } catch (LockException le) {
          String msg = "replyEnquiry: Cannot unlock the instance '%1$s' for execution. "
              + "Another method may have unlocked it.";
          msg = String.format(msg, instance.getID());
          logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      }
    } finally {
      super.sessionFinished(parentSession);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ExecutionContext getExecutionContext(SessionToken parentSession, EBPInstanceReference activity)
      throws InvalidActivityStateException, InvalidInstanceStateException {
    ArgChecks.notNull(activity, "activity");
    super.sessionActive(parentSession);
    try {
      QualifiedAgent reqAgent = executionManager.getTopLevelAgent(parentSession);
      // The requesting agent is read from the caller's session and passed on, so the helper checks
      // access for that agent.
      return getExecutionContext(parentSession, activity, reqAgent);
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
    // An empty collection is rejected; otherwise each activity ends up in exactly one of the two
    // result maps.
    ArgChecks.notEmpty(activities, "activities");
    super.sessionActive(parentSession);
    try {
      // Both maps are sized to the number of activities. A reference that appears twice leaves
      // only the result of its last lookup.
      Map<EBPInstanceReference, ExecutionContext> ret1 = new HashMap<>(activities.size());
      Map<EBPInstanceReference, Throwable> ret2 = new HashMap<>(activities.size());
      QualifiedAgent reqAgent = executionManager.getTopLevelAgent(parentSession);
      for (EBPInstanceReference activity : activities) {
        try {
          ret1.put(activity, getExecutionContext(parentSession, activity, reqAgent));
        } catch (Throwable t) {
          // VirtualMachineError is rethrown so JVM failures abort the batch. Any other throwable,
          // checked or not, is recorded for its activity and the loop moves on.
          if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
          }
          ret2.put(activity, t);
        }
      }
      // The pair holds the successful contexts first and the failures second.
      return Pair.pair(ret1, ret2);
    } finally {
      super.sessionFinished(parentSession);
    }
  }

  /**
   * Gets the ExecutionContext for the given activity.<br>
   * <br>
   *
   * @param parentSession
   *          the parent session token
   * @param activity
   *          reference to the activity
   * @param reqAgent
   *          agent requesting
   * @return the execution context for the given activity
   * @throws InvalidInstanceStateException
   *           if the specified instance is in an invalid state
   * @throws InvalidActivityStateException
   *           if the activity is in an invalid state
   */
  protected ExecutionContext getExecutionContext(SessionToken parentSession, EBPInstanceReference activity,
      QualifiedAgent reqAgent) throws InvalidInstanceStateException, InvalidActivityStateException {
    // Callers must wrap this in sessionActive and sessionFinished, since it does neither itself.
    int nodeId = activity.getNodeID();
    UUID instanceId = activity.getInstanceID();
    final ExecutableInstance instance;
    try {
      // Unlike the other methods, this locks with the caller's own session rather than a
      // privileged sub-session.
      instance = getInstanceManager().getAndLockInstanceForExecution(parentSession, instanceId);
    } catch (LockException e) {
      throw ActivityExecutionTools.wrapLockException(e, "get execution context", nodeId, instanceId);
    }
    final ExecutionContext ret;
    try {
      SessionToken subSession = executionManager.subSession(parentSession);
      ProcessAwareAccess paa = getDataManager(subSession, instanceId).getProcessAwareAccess();
      InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceId);
      ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
      ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "GetExecutionContext", nodeId, instanceId, logger);
      // checkActivityForRetrievingContext decides whether reqAgent may read the context of this
      // node.
      ActivityExecutionTools.checkActivityForRetrievingContext(instance, activity, reqAgent, logger);
      ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeId);
      subSession = executionManager.subSession(parentSession);
      // Uses the shorter setUpEBPInstance variant, without the start and view-only flags.
      ExecutableBusinessProcessInstance ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession, activity,
          instance, getComponentFactory(), getExecutionFactory(), dataContext,
          paa.getNodeDataContainer(subSession, instance, nodeId), executionManager.getPluginRegistry(),
          executionManager.getFormatterFactory());
      NodeState nodeState = instance.getNodeState(nodeId);
      // Every node state except NS_SELECTED counts as a resume, so only a selected but not yet
      // started activity gets false.
      boolean resume = nodeState != NodeState.NS_SELECTED;
      subSession = executionManager.subSession(parentSession);
      DataContainer dataContainer = paa.getDataContainer(subSession, instance, nodeId);
      Enquiry currentEnquiry = null;
      List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(nodeId);
      if (currentEnquiries.size() > 0) {
        currentEnquiry = currentEnquiries.get(currentEnquiries.size() - 1);
      }
      // No execution mode is passed, unlike start and resume, which pass the mode used or
      // recorded.
      ret = getExecutionFactory().getExecutionContext(reqAgent, ebpInstance, dataContainer, null, resume,
          currentEnquiry, instance.getRepliedEnquiry(nodeId), null, null, null);
    } catch (Throwable e) {
      // Unlock the instance on failure and rethrow the original problem
      try {
        getInstanceManager().unlockExecutableInstance(parentSession, instance.getID());
      } catch (LockException le) {
        String msg = "getExecutionContext: Cannot unlock the instance '%1$s' for execution. "
            + "Another method may have unlocked it.";
        msg = String.format(msg, instance.getID());
        logger.log(Level.SEVERE, msg, le);
        throw new InternalServiceException(msg);
      }
      // Java's precise rethrow lets the caught Throwable be rethrown here, since the try can only
      // throw unchecked exceptions and the two declared checked ones.
      throw e;
    }
    try {
      // The success path unlocks in its own try, so each path releases the lock exactly once
      // before returning.
      getInstanceManager().unlockExecutableInstance(parentSession, instance.getID());
      return ret;
    } catch (LockException le) {
      String msg = "getExecutionContext: Cannot unlock the instance '%1$s' for execution. "
          + "Another method may have unlocked it.";
      msg = String.format(msg, instance.getID());
      logger.log(Level.SEVERE, msg, le);
      throw new InternalServiceException(msg);
    }
  }

  /**
   * Gets and assigns a runtime manager for the given activity reference.<br>
   * <br>
   *
   * @param session
   *          the session token
   * @param ebpReference
   *          reference to the activity
   * @return the retrieved runtime manager
   * @throws ServiceNotKnownException
   *           if the runtime manager is not known
   */
  private RuntimeManager getAndAssignRuntimeManager(SessionToken session, EBPInstanceReference ebpReference)
      throws ServiceNotKnownException {
    RuntimeManager ret = checkAndGetRuntimeManager(session, ebpReference);
    // For non-activity references the resolved manager's URIs are written back into the reference,
    // so later uses of the same reference name that manager.
    if (!ebpReference.getType().isActivity()) {
      ebpReference.setRuntimeManagerURIs(ret.getURIs());
    }
    return ret;
  }

  /**
   * Starts an activity in runtime manager.<br>
   * <br>
   *
   * @param session
   *          the session token
   * @param ebpReference
   *          reference to the activity
   * @param executionContext
   *          the execution context
   * @param runtimeManager
   *          the runtime manager for the activity
   */
  private void startActivityInRuntimeManager(final SessionToken session, final EBPInstanceReference ebpReference,
      final ExecutionContext executionContext, final RuntimeManager runtimeManager) {
    try {
      if (ebpReference.getType().isActivity()) {
        // Plain activities start synchronously in a sub-session of the given session, and their
        // exceptions reach the catch below.
        runtimeManager.startActivity(executionManager.subSession(session), ebpReference, executionContext);
      } else {
        // Subprocesses are started asynchronously in a new session.
        subprocessExecutor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              // This runs later on an executor thread, so it opens a new session from the captured
              // session instead of a sub-session.
              runtimeManager.startActivity(executionManager.newSession(session), ebpReference, executionContext);
            } catch (AgentUnknownException aue) {
              // Thrown on the executor thread, so this never reaches the catch below.
              throw new RuntimeException(
                  "The subprocess manager must not throw an AgentUnknownException when starting a subpocess", aue);
            }
          }
        });
      }
    } catch (Throwable t) {
      // A VirtualMachineError is logged through the safe logging helper and not rethrown; handling
      // then continues with the view-only or failure branch.
      if (t instanceof VirtualMachineError) {
        LoggerTools.logVirtualMachineErrorSafely((VirtualMachineError) t, "VirtualMachineError in ExecutionManager.");
      }
      // A failed view-only start is only logged at INFO, because the view-only path set no node
      // state that would need undoing.
      if (executionContext.getExecutionMode() == ExecutionMode.VIEW_ONLY) {
        String msg = "Could not start activity %s in view only mode due to an exception.";
        logger.log(Level.INFO, String.format(msg, ebpReference), t);
      } else {
        String msg = "Could not start activity %s due to an exception. Trying to fail this activity.";
        logger.log(Level.SEVERE, String.format(msg, ebpReference), t);
        // A failed real start goes through abortOrFail with resume false, which selects the
        // starting error state and code.
        abortOrFail(session, ebpReference, executionContext, false);
      }
    }

  }

  /**
   * Aborts the activity in the runtime manager or, if this does not succeed, fails it directly.<br>
   * The error codes and reasons correspond to the values used by this {@link ActivityStarting} service.<br>
   * <br>
   *
   * @param session
   *          the session token
   * @param activity
   *          the activity
   * @param execContext
   *          the execution context of the activity
   * @param resume
   *          true for resuming, false for starting
   */
  private void abortOrFail(SessionToken session, EBPInstanceReference activity, ExecutionContext execContext,
      boolean resume) {
    String action;
    String errState;
    long errCode;
    // The flag picks the text and error values: starting uses code 6 with the starting error
    // state, resuming uses code 7 with the resuming one.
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
      // fail stays true if abortActivity throws anything, so the finally fails the activity
      // directly; the original exception then still propagates.
      boolean fail = true;
      String msg = "Providing the activity for %s in the runtime manager failed!";
      msg = String.format(msg, action);
      try {
        activityExecution.abortActivity(session, activity, msg, errCode, true, true);
        // The success message is logged only when abortActivity returned normally.
        logger.severe(String.format("Aborted activity %s in the runtime manager!", activity));
        fail = false;
      } finally {
        if (fail) {
          // The direct failure is given the context's data container plus the error state and code
          // chosen above.
          activityTermination.activityFailed(session, activity, execContext.getDataContainer(), msg, errState, errCode);
          logger.severe(String.format("Failed activity %s directly in the execution manager!", activity));
        }
      }
    } catch (InvalidActivityStateException iase) {
      String msg = "Could not abort/fail activity '%s' due to an invalid state. "
          + "There seems to be a problem with inconsistent states. "
          + "Cannot do anything about it, please check the activity state.";
      // An invalid state from either the abort or the direct fail is only logged; other exceptions
      // leave this method.
      logger.log(Level.SEVERE, String.format(msg, activity), iase);
    }

  }

  /**
   * Resumes an activity in runtime manager.<br>
   * <br>
   *
   * @param session
   *          the session token
   * @param ebpReference
   *          reference to the activity
   * @param executionContext
   *          the execution context
   * @param instance
   *          the instance containing the activity
   * @param runtimeManager
   *          the runtime manager
   * @throws AgentUnknownException
   *           if the agent is not known
   */
  private void resumeActivityInRuntimeManager(final SessionToken session, final EBPInstanceReference ebpReference,
      final ExecutionContext executionContext, ExecutableInstance instance, RuntimeManager runtimeManager)
      throws AgentUnknownException {
    // The runtime manager URIs are recorded on the node before the call, so they stay set even if
    // resuming fails.
    instance.setAssignedRuntimeManager(ebpReference.getNodeID(), runtimeManager.getURIs());
    try {
      runtimeManager.resumeActivity(session, ebpReference, executionContext);
    } catch (RuntimeException re) {
      String msg = "Could not resume activity %s due to an exception. Trying to fail this activity.";
      logger.log(Level.SEVERE, String.format(msg, ebpReference), re);
      abortOrFail(session, ebpReference, executionContext, true);
    }
  }

  /**
   * Checks the validity of a runtime manager and returns the checked runtime manager.<br>
   * <br>
   *
   * @param session
   *          the session token
   * @param ebpIR
   *          reference to an executable business process
   * @return the checked and retrieved runtime manager
   * @throws ServiceNotKnownException
   *           if the runtime manager is not known
   */
  private RuntimeManager checkAndGetRuntimeManager(SessionToken session, EBPInstanceReference ebpIR)
      throws ServiceNotKnownException {
    RuntimeManager ret;
    // Plain activities are looked up in the registry by the URIs carried in their reference; every
    // other reference type is served by the subprocess manager.
    if (ebpIR.getType().isActivity()) {
      try {
        ret = registry.getService(session, ebpIR.getRuntimeManagerURIs(), RuntimeManager.class);
      } catch (RTServiceNotKnownException snke) {
        // The registry's RTServiceNotKnownException is unwrapped into the checked
        // ServiceNotKnownException, which callers map to InvalidRuntimeManagerException.
        throw snke.getWrappedException();
      }
    } else {
      try {
        ret = getSubprocessManager(session, ebpIR);
      } catch (RTServiceNotKnownException snke) {
        throw snke.getWrappedException();
      }
    }
    return ret;
  }

  /**
   * Gets the component factory for the ADEPT2 default implementation.<br>
   * <br>
   *
   * @return the component factory object
   */
  protected ADEPT2DefaultComponentFactory getComponentFactory() {
    // Reads the factory from the parent execution manager on each call rather than caching it.
    return executionManager.getADEPT2DefaultComponentFactory();
  }

  /**
   * Gets the execution factory.<br>
   * <br>
   *
   * @return the execution factory
   */
  protected ExecutionFactory getExecutionFactory() {
    return executionManager.getExecutionFactory();
  }

  /**
   * Gets the update manager.<br>
   * <br>
   *
   * @param session
   *          the session token
   * @return the update manager
   */
  protected UpdateManager getUpdateManager(SessionToken session) {
    // Each call gets the update manager for the given session from the parent, used only to fire
    // state change events.
    return executionManager.getUpdateManager(session);
  }

  /**
   * Gets the execution history for an instance.<br>
   * <br>
   *
   * @param session
   *          the session token
   * @param instanceID
   *          the instance ID
   * @return the execution history
   */
  protected ExecutionHistory getExecutionHistory(SessionToken session, UUID instanceID) {
    // The returned history is the one whose write access logs node selection, deselection, start
    // and resume events, and which rebuilds obsolete data containers for view-only starts.
    return executionManager.getExecutionHistory(session, instanceID);
  }

  /**
   * Gets the data manager.<br>
   * <br>
   *
   * @param session
   *          the session token
   * @param instanceID
   *          the instance ID
   * @return the data manager
   */
  protected DataManager getDataManager(SessionToken session, UUID instanceID) {
    // The data manager is resolved per instance, since different instances may use different data
    // managers.
    return executionManager.getResolvedDataManager(session, instanceID);
  }

  /**
   * Gets the instance manager.<br>
   * <br>
   *
   * @return the instance manager
   */
  protected InstanceManager getInstanceManager() {
    // The instance manager is reached through the process manager on every call; all locking,
    // storing and status reads in this class go through it.
    return executionManager.getProcessManager().getInstanceManager();
  }

  /**
   * Gets the subprocess manager.<br>
   * <br>
   *
   * @param session
   *          the session token
   * @param ebpInstanceRef
   *          reference to a subprocess or task
   * @return the subprocess manager
   */
  protected RuntimeManager getSubprocessManager(SessionToken session, EBPInstanceReference ebpInstanceRef) {
    // Resolves the manager for a subprocess or task reference; checkAndGetRuntimeManager uses it
    // for every non-activity reference.
    return executionManager.getSubprocessManager(session, ebpInstanceRef);
  }
}
