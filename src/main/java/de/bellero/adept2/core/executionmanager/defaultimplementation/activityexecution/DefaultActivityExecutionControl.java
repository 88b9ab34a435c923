/*
 * Controls activities of process instances that are already running, on behalf of the execution
 * manager: listing savepoints, suspending, resetting and aborting. Each public entry marks the
 * caller's session active and finished around its work and derives privileged sub-sessions for the
 * calls it makes. It reaches the activity through the runtime manager that executes it. Suspend
 * and reset can block on a termination latch for up to the abortion timeout. Reset locks the
 * instance twice: first to validate the node and choose a savepoint, then, after the runtime side
 * is stopped without the lock held, to rewrite data and node state and store the instance. An
 * abort that cannot reach a runtime manager marks the activity failed directly.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.datamanager.SessionStateManager;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.io.IoTools;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import lombok.SneakyThrows;

/**
 * This class provides methods to control the execution of activities.
 */
public class DefaultActivityExecutionControl extends AbstractSubService<DefaultExecutionManager> implements ActivityExecutionControl
{
  /**
   * Supplies sessions, the runtime, data and update managers, the merged URIs used to validate
   * references, and the abortion timeout used by every operation here.
   */
  protected final DefaultExecutionManager            executionManager;
  /**
   * Hands out latches that count down when an activity terminates; suspend and reset await them to
   * learn whether the runtime side reacted.
   */
  protected final InternalActivityTerminationSignalling terminationSignalling;
  /**
   * Only used at the end of a reset, to compute the node's new state from the rewritten instance.
   */
  protected final InstanceExecution                  instanceExecution;

  public DefaultActivityExecutionControl(DefaultExecutionManager executionManager, InternalActivityTerminationSignalling terminationSignalling,
      InstanceExecution instanceExecution)
  {
    // The second array names the process, data, runtime and update managers that this sub-service
    // reaches through the execution manager.
    super(new String[0], new String[] { "ProcessManager", "DataManager", "RuntimeManager", "UpdateManager" }, executionManager);
    this.executionManager = executionManager;
    this.terminationSignalling = terminationSignalling;
    this.instanceExecution = instanceExecution;
  }

  /**
   * Resolves the data manager responsible for the instance and asks its session state manager for
   * the savepoints of the node's iteration. The lookup is keyed by the instance log id, not the
   * instance id. resetActivity also calls this method internally, passing a sub-session, to choose
   * the previous savepoint.
   */
  @Override
  public List<String> getSavepoints(SessionToken parentSession, EBPInstanceReference activity) throws InvalidActivityStateException
  {
    super.sessionActive(parentSession);
    try
    {
      UUID instId = activity.getInstanceID();
      UUID instLogId = activity.getInstanceLogId();
      int nodeId = activity.getNodeID();
      int iteration = activity.getNodeIteration();

      SessionToken privSession = executionManager.privilegedSubSession(parentSession);

      SessionToken subSession = executionManager.subSession(privSession);
      DataManager dm = executionManager.getResolvedDataManager(subSession, instId);
      SessionStateManager ssm = dm.getSessionStateManager();

      // A fresh sub-session is taken for the savepoint query instead of reusing the one handed to
      // the data manager lookup, so each downstream call gets its own sub-session.
      subSession = executionManager.subSession(privSession);
      return ssm.getSavepoints(subSession, instLogId, nodeId, iteration);
    }
    finally
    {
      super.sessionFinished(parentSession);
    }
  }

  /**
   * Loads the instance without locking it and delegates. The result is true only when
   * waitForAcknowledgement is set and the termination latch fired within the abortion timeout.
   */
  @Override
  public boolean suspendActivity(SessionToken parentSession, EBPInstanceReference activity, boolean waitForAcknowledgement, boolean propagate)
      throws InvalidActivityStateException
  {
    super.sessionActive(parentSession);
    try
    {
      SessionToken subSession = this.executionManager.subSession(parentSession);
      Instance inst = getInstanceManager().getInstance(subSession, activity.getInstanceID());
      return suspendActivity(subSession, inst, activity, waitForAcknowledgement, propagate);
    }
    finally
    {
      super.sessionFinished(parentSession);
    }
  }

  /**
   * Validates the reference against the instance and checks that the node can be suspended; both
   * checks may throw InvalidActivityStateException before any runtime manager is contacted. It
   * returns false when not waiting, on timeout, and on interruption.
   */
  protected boolean suspendActivity(SessionToken parentSession, Instance instance, EBPInstanceReference activity, boolean waitForAcknowledgement,
      boolean propagate) throws InvalidActivityStateException
  {
    ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
    ActivityExecutionTools.checkActivityForSuspension(instance, activity, logger, true);
    boolean ret = false;

    SessionToken privSession = this.executionManager.privilegedSubSession(parentSession);
    SessionToken subSession = executionManager.subSession(privSession);
    RuntimeManager runtimeManager = this.executionManager.getRuntimeManager(subSession, activity);
    // A null runtime manager means no runtime currently executes the activity, so suspension is
    // refused rather than silently ignored.
    if (runtimeManager == null)
    {
      String msg = "Activity cannot be suspended since the runtime manager cannot be determined. Are you sure the activity of node '%s' of instance '%s' is still running?";
      msg = String.format(msg, activity.getNodeID(), activity.getInstanceID());
      throw new InvalidActivityStateException(msg);
    }

    if (waitForAcknowledgement)
    {
      CountDownLatch waitLatch;
      try
      {
        // The latch is obtained before the suspend request is sent, so the wait also covers a
        // termination that is signalled while the request is still being handled.
        waitLatch = this.terminationSignalling.getFlagForActivityTermination(activity);
        runtimeManager.getExecutionControlManager().suspendActivity(subSession, activity, propagate);
        ret = waitLatch.await(this.executionManager.getAbortionTimeout(), TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException expected)
      {
        // Restores the interrupt flag. ret stays false, so the caller treats the suspension as
        // unacknowledged.
        Thread.currentThread().interrupt();
      }
    }
    else
    {
      runtimeManager.getExecutionControlManager().suspendActivity(subSession, activity, propagate);
    }

    return ret;
  }

  /**
   * Full reset: no savepoint, and no savepoint lookup.
   */
  @Override
  public void resetActivity(SessionToken parentSession, EBPInstanceReference activity, boolean forceReset)
      throws InvalidActivityStateException, InvalidInstanceStateException
  {
    resetActivity(parentSession, activity, forceReset, false, null);
  }

  /**
   * Returns the savepoint actually used. This is null when the node has no suitable savepoint, in
   * which case a full reset is done.
   */
  @Override
  public String resetToPrevSavepoint(SessionToken parentSession, EBPInstanceReference activity, boolean forceReset)
      throws InvalidActivityStateException, InvalidInstanceStateException
  {
    return resetActivity(parentSession, activity, forceReset, true, null);
  }

  /**
   * Resets back to the caller's savepoint; a null savepoint behaves like a full reset.
   */
  @Override
  public void resetActivity(SessionToken parentSession, EBPInstanceReference activity, boolean forceReset, String savepoint)
      throws InvalidActivityStateException, InvalidInstanceStateException
  {
    resetActivity(parentSession, activity, forceReset, false, savepoint);
  }

  /**
   * Runs in three phases. Under a first lock it validates the node and chooses the savepoint.
   * Without the lock it stops a running node via reset, suspend or abort. Under a second lock it
   * drops written data, rewrites node state, logs, and stores the instance. It returns the
   * savepoint used, or null for a full reset.
   */
  protected String resetActivity(SessionToken session, EBPInstanceReference activity, boolean forceReset, boolean prevSp, String savepoint)
      throws InvalidActivityStateException, InvalidInstanceStateException
  {
    super.sessionActive(session);
    try
    {
      // Captured up front only for the error message written if the execution history cannot
      // record the reset.
      QualifiedAgent resettingAgent = executionManager.getTopLevelAgent(session);
      SessionToken privSession = executionManager.privilegedSubSession(session);
      UUID instanceId = activity.getInstanceID();
      int nodeId = activity.getNodeID();
      ExecutableInstance instance;
      try
      {
        // First lock: held only while state is checked and a savepoint is chosen, never while the
        // runtime manager is contacted.
        instance = this.getInstanceManager().getAndLockInstanceForExecution(privSession, instanceId);
      }
      catch (LockException e)
      {
        throw ActivityExecutionTools.wrapLockException(e, "reset activity", nodeId, instanceId);
      }
      NodeState nodeState;
      URI[] rtMgr;
      try
      {
        SessionToken subSession = executionManager.subSession(privSession);
        InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceId);

        ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
        // Suspended and softly suspended instances may still be reset; in any other execution
        // status the instance must pass the running check.
        if ((instanceStatus.getExecutionStatus() != ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED)
            && (instanceStatus.getExecutionStatus() != ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED))
        {
          ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Resetting", nodeId, instanceId, logger);
        }
        // forceReset is passed negated, so a forced reset relaxes the hard-reset check.
        ActivityExecutionTools.checkActivityForHardReset(instance, activity, logger, !forceReset);

        // Node state and runtime manager URIs are read while locked and used after the unlock to
        // decide how to stop the activity.
        nodeState = instance.getNodeState(nodeId);
        rtMgr = instance.getAssignedRuntimeManager(nodeId);

        // get savepoints, choose the last one or the second last one for a suspended node (if available)
        if (prevSp)
        {
          subSession = executionManager.subSession(privSession);
          List<String> sps = getSavepoints(subSession, activity);
          if (sps.size() > 0)
          {
            // Example: with savepoints [a, b, c], a suspended node gets b and any other node gets
            // c. A suspended node with only [a] keeps whatever savepoint the caller passed.
            if ((NodeState.NS_SUSPENDED == nodeState) || (NodeState.NS_SUSPENDED_SUPPR == nodeState))
            {
              if (sps.size() > 1)
              {
                savepoint = sps.get(sps.size() - 2);
              }
            }
            else
            {
              savepoint = sps.get(sps.size() - 1);
            }
          }
        }
      }
      finally
      {
        try
        {
          // A failed unlock is turned into an InternalServiceException, which replaces any
          // exception thrown by the checks above.
          getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
        }
        catch (LockException le)
        {
          String msg = "activityReset: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
          msg = String.format(msg, instance.getID());
          throw new InternalServiceException(msg);
        }
      }
      Instance inst = instance;

      // Only a running node has a runtime side to stop; nodes in other states go straight to the
      // second locked phase.
      if (ProcessConstants.NodeState.NS_RUNNING == nodeState)
      {
        // errorMessage and errorCode are only used if the activity ends up aborted, and from there
        // in activityFailed when no runtime manager answers.
        long errorCode = 4;
        String errorMessage = "Resetting the activity.";

        SessionToken subSession = executionManager.subSession(privSession);
        // The runtime manager URIs read under the lock are placed on the reference, because reset,
        // suspend and abort look up the runtime manager from it.
        activity.setRuntimeManagerURIs(rtMgr);

        // A node that has sub-instance ids recorded is aborted outright instead of being reset or
        // suspended.
        if ((inst.getNodeLWPInstanceID(nodeId) != null) && (!inst.getNodeLWPInstanceID(nodeId).isEmpty()))
        {
          abortActivity(subSession, inst, activity, errorMessage, errorCode, forceReset, true);
        }
        else
        {
          try
          {
            ExecutableBusinessProcess ebp = inst.getTemplate().getNode(nodeId).getExecutableBusinessProcess();
            ExecutionControlProperties ecp = ebp.getExecutionControlProperties();
            boolean responded = false;

            // Escalation order: a runtime-side reset, used only for a full reset of a resettable
            // activity; then suspension if the activity is suspensible; then abort. Each later
            // step runs only if the earlier ones did not get an acknowledgement within the
            // abortion timeout.
            if (savepoint == null && ecp.isResettable())
            {
              RuntimeManager runtimeManager = this.executionManager.getRuntimeManager(subSession, activity);
              if (runtimeManager == null)
              {
                String msg = "Activity cannot be reset since the runtime manager cannot be determined. Are you sure the activity of node '%s' of instance '%s' is still running?";
                msg = String.format(msg, activity.getNodeID(), activity.getInstanceID());
                throw new InvalidActivityStateException(msg);
              }

              CountDownLatch waitLatch;
              try
              {
                waitLatch = this.terminationSignalling.getFlagForActivityTermination(activity);
                runtimeManager.getExecutionControlManager().resetActivity(subSession, activity);
                responded = waitLatch.await(this.executionManager.getAbortionTimeout(), TimeUnit.MILLISECONDS);
              }
              catch (InterruptedException expected)
              {
                Thread.currentThread().interrupt();
              }
            }

            if (!responded && ecp.isSuspensible())
            {
              // Waits for acknowledgement and propagates; a confirmed suspension counts as a
              // response and skips the abort.
              responded = suspendActivity(subSession, inst, activity, true, true);
            }

            if (!responded)
            {
              try
              {
                abortActivity(subSession, inst, activity, errorMessage, errorCode, forceReset, true);
              }
              catch (InvalidActivityStateException iaseAb)
              {
                throw iaseAb;
              }
            }
          }
          catch (InvalidActivityStateException e)
          {
            // abort activity
            try
            {
              // Any InvalidActivityStateException raised while resetting or suspending, including
              // a missing runtime manager, ends in an abort. An exception from that abort reaches
              // the caller.
              abortActivity(subSession, inst, activity, errorMessage, errorCode, forceReset, true);
            }
            catch (InvalidActivityStateException iaseAb)
            {
              throw iaseAb;
            }
          }
          catch (RuntimeException e)
          {
            // abort activity
            try
            {
              // Unexpected runtime failures while resetting or suspending are handled the same
              // way, by aborting.
              abortActivity(subSession, inst, activity, errorMessage, errorCode, forceReset, true);
            }
            catch (InvalidActivityStateException iaseAb)
            {
              throw iaseAb;
            }
          }
        }
      }

      boolean successful;
      NodeState newState;
      try
      {
        // Second lock: the instance may have changed while it was unlocked, so it is fetched again
        // and all checks are repeated on the fresh copy.
        instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceId);
        successful = false;
        newState = null;
      }
      catch (LockException le)
      {
        throw ActivityExecutionTools.wrapLockException(le, "reset activity, re-get instance", nodeId, instanceId);
      }
      try
      {
        SessionToken subSession = executionManager.subSession(privSession);
        InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceId);

        ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
        if ((instanceStatus.getExecutionStatus() != ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED)
            && (instanceStatus.getExecutionStatus() != ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED))
        {
          ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Resetting", nodeId, instanceId, logger);
        }
        // Verifies that the node is now in a state that allows the reset to be written.
        ActivityExecutionTools.checkActivityAfterReset(instance, activity, logger);

        subSession = executionManager.subSession(privSession);
        DataManager dataManager = this.executionManager.getResolvedDataManager(subSession, instanceId);
        ProcessAwareAccess paa = dataManager.getProcessAwareAccess();

        nodeState = instance.getNodeState(nodeId);
        // Without a savepoint, every value written by this node iteration is dropped; with one,
        // only the values written after that savepoint are dropped.
        if (savepoint == null)
        {
          paa.dropWrittenValues(subSession, instance, nodeId, activity.getNodeIteration());
        }
        else
        {
          paa.dropWrittenValuesBackTo(subSession, instance, nodeId, activity.getNodeIteration(), savepoint);
        }

        Template template = instance.getTemplate();
        Node tempNode = template.getNode(nodeId);
        // Finds the connector through which the node writes its performing-agent system data;
        // Integer.MIN_VALUE means there is none. Auto-start nodes that read that data element have
        // their runtime manager and performing agent cleared.
        int connectorID = tempNode.getConnector(SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties().getName(),
            ActivityConstants.AccessType.SYSTEM_WRITE);
        if (Integer.MIN_VALUE != connectorID)
        {
          DataElement dataElement = template.getDataElement(nodeId, connectorID);
          int[] successors = template.getNodesForDataElement(dataElement.getID(), ActivityConstants.AccessType.SYSTEM_READ);
          for (int succNodeID : successors)
          {
            Node node = template.getNode(succNodeID);
            if (node.isAutoStartEnabled())
            {
              instance.setAssignedRuntimeManager(succNodeID, null);
              instance.setPerformingAgent(succNodeID, null);
            }
          }
        }

        subSession = executionManager.subSession(privSession);
        long timestamp = System.currentTimeMillis();
        try
        {
          // A logging failure is reported at SEVERE level but does not stop the reset.
          executionManager.getExecutionHistory(subSession, instance.getID()).getWriteAccess().logNodeResetHard(subSession, timestamp, instance, nodeId,
              activity.getNodeIteration(), savepoint);
        }
        catch (DataSourceException ex)
        {
          String msg = "The node reset could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), PerformingAgentID(%s), Performing AgentOrgPositionID(%s), ResettingAgentID(%s), Resetting AgentOrgPositionID(%s)]";
          QualifiedAgent qa = instance.getPerformingAgent(nodeId);
          msg = String.format(msg, timestamp, instanceId, nodeId, activity.getNodeIteration(), ExecutionHistory.StateChange.NODE_RESET_HARD, qa.getAgentID(),
              qa.getOrgPositionID(), resettingAgent.getAgentID(), resettingAgent.getOrgPositionID());
          this.logger.log(Level.SEVERE, msg, ex);
        }

        int[] pred = template.getPredByEdgeType(nodeId, EdgeType.ET_CONTROL);
        // Example: a node whose only control predecessor is a deferred XOR split gets the _SUPPR
        // variant of its new state. Zero or two or more control predecessors always give the plain
        // state.
        boolean suppress = (pred.length == 1) && (NodeType.NT_DFRD_XOR_SPLIT == template.getNodeType(pred[0]));

        QualifiedAgent assignedAgent = null;
        // A full reset makes the node not activated, clears its performing agent and all
        // sub-instance ids. A savepoint reset leaves the node suspended and keeps its performing
        // agent, which is passed on to adaptStateAfterResetted.
        if (null == savepoint)
        {
          if (suppress)
          {
            instance.setNodeState(nodeId, NodeState.NS_ACTIVATED_SUPPR);
          }
          else
          {
            instance.setNodeState(nodeId, NodeState.NS_NOT_ACTIVATED);
          }
          instance.setPerformingAgent(nodeId, null);
          // The ids are copied into a new set first, so removing them does not modify the
          // collection being iterated.
          Set<UUID> subInstanceIDs = new HashSet<>(instance.getNodeLWPInstanceID(nodeId));
          for (UUID subInstanceID : subInstanceIDs)
          {
            instance.removeNodeLWPInstanceID(nodeId, subInstanceID);
          }
        }
        else
        {
          if (suppress)
          {
            instance.setNodeState(nodeId, NodeState.NS_SUSPENDED_SUPPR);
          }
          else
          {
            instance.setNodeState(nodeId, NodeState.NS_SUSPENDED);
          }
          assignedAgent = instance.getPerformingAgent(nodeId);
        }

        instance.setAssignedRuntimeManager(nodeId, null);
        instance.dropEnquiries(nodeId);

        // Example: for node 7 the key is "AutoStartTime.7"; any pending auto-start time for the
        // node is removed.
        String key = String.format("%s.%s", "AutoStartTime", nodeId);
        if (instance.getUserAttributeValue(key) != null)
        {
          instance.removeUserAttributeValue(key);
        }

        subSession = executionManager.subSession(privSession);
        // Receives the node state read under the second lock, before it was rewritten; the
        // returned state is the one reported in the update event.
        newState = this.instanceExecution.adaptStateAfterResetted(subSession, instance, activity, assignedAgent, nodeState);
        subSession = executionManager.subSession(privSession);
        this.getInstanceManager().setExecutableInstance(subSession, instance);
        // Set only after the instance was stored, so an exception before this point suppresses the
        // state-change event.
        successful = true;
      }
      catch (LockException le)
      {
        // A store blocked by another lock aborts the reset with an InternalServiceException; the
        // finally block still tries to unlock.
        String msg = "resetActivity: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting reset of activity '%2$s'.";
        msg = String.format(msg, instance.getID(), activity);
        this.logger.log(Level.SEVERE, msg, le);
        throw new InternalServiceException(msg);
      }
      finally
      {
        try
        {
          this.getInstanceManager().unlockExecutableInstance(privSession, instanceId);
        }
        catch (LockException le)
        {
          String msg = "resetActivity: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
          msg = String.format(msg, instanceId);
          this.logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      }
      inst = instance;

      // The event fires after the lock is released, and only for a stored reset.
      if (successful)
      {
        SessionToken subSession = this.executionManager.subSession(privSession);
        ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst, newState, logger);
      }
      
      return savepoint;
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  /**
   * Locks the instance and copies its assigned runtime manager URIs onto the reference before
   * delegating. The lock is held throughout the abort, including any direct failure, and is
   * released in all cases.
   */
  @Override
  public void abortActivity(SessionToken parentSession, EBPInstanceReference activity, String errorMessage, long errorCode, boolean force, boolean propagate)
      throws InvalidActivityStateException
  {
    super.sessionActive(parentSession);
    try
    {
      SessionToken lockingSession = this.executionManager.subSession(parentSession);
      UUID instanceID = activity.getInstanceID();
      ExecutableInstance instance;
      try
      {
        instance = this.getInstanceManager().getAndLockInstanceForExecution(lockingSession, instanceID);
      }
      catch (LockException e)
      {
        throw ActivityExecutionTools.wrapLockException(e, "abort activity", activity.getNodeID(), instanceID);
      }
      try
      {
        activity.setRuntimeManagerURIs(instance.getAssignedRuntimeManager(activity.getNodeID()));
        SessionToken subSession = executionManager.subSession(lockingSession);
        abortActivity(subSession, instance, activity, errorMessage, errorCode, force, propagate);
      }
      finally
      {
        try
        {
          this.getInstanceManager().unlockExecutableInstance(lockingSession, instanceID);
        }
        catch (LockException le)
        {
          String msg = "abortActivity: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
          msg = String.format(msg, instanceID);
          this.logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      }
    }
    finally
    {
      super.sessionFinished(parentSession);
    }
  }

  /**
   * Asks the runtime manager to abort. If none can be determined or the call fails, it records a
   * log message and a state string and then fails the activity directly. A node in the suspended
   * state is left untouched in that case. The reference and abortion checks run first and may
   * throw before anything is contacted.
   */
  protected void abortActivity(SessionToken parentSession, Instance instance, EBPInstanceReference activity, String errorMessage, long errorCode,
      boolean force, boolean propagate) throws InvalidActivityStateException
  {
    SessionToken privSession = this.executionManager.privilegedSubSession(parentSession);
    SessionToken subSession = executionManager.subSession(privSession);
    ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
    ActivityExecutionTools.checkActivityForAbortion(instance, activity, logger);
    String logMsg = null;
    String state = null;
    try
    {
      RuntimeManager runtimeManager = this.executionManager.getRuntimeManager(subSession, activity);
      if (runtimeManager != null)
      {
        runtimeManager.getExecutionControlManager().abortActivity(subSession, activity,
            (force ? this.executionManager.getAbortionTimeout() : 0), propagate);
      }
      else
      {
        logMsg = "The runtime manager for the activity '%s' cannot be determined. Obviously it does not execute the activity any more, setting the activity to failed.";
        state = "ADEPT2:ExecutionManager:ExecutionControlManager:RuntimeManagerActivityUnknown";
      }
    }
    catch (ServiceConnectionException e)
    {
      logMsg = "The runtime manager for the activity '%s' is unreachable, setting the activity to failed.";
      state = "ADEPT2:ExecutionManager:ExecutionControlManager:RuntimeManagerUnreachable";
    }
    catch (IllegalArgumentException e)
    {
      logMsg = "The runtime manager for the activity '%s' does not execute the activity any more or is not available, setting the activity to failed.";
      state = "ADEPT2:ExecutionManager:ExecutionControlManager:RuntimeManagerActivityUnknown";
    }
    catch (RuntimeException e)
    {
      logMsg = "The runtime manager for the activity '%s' cannot be determined or cannot be reached or is not available any more, setting the activity to failed.";
      state = "ADEPT2:ExecutionManager:ExecutionControlManager:RuntimeManagerUnreachable";
    }

    // was the request unsuccessful?
    if (logMsg != null)
    {
      // Only non-suspended nodes are failed. For a suspended node the failure is neither logged
      // nor applied.
      if (NodeState.NS_SUSPENDED != instance.getNodeState(activity.getNodeID()))
      {
        this.logger.info(String.format(logMsg, activity));
        failDirectly(subSession, instance, activity, errorMessage, state, errorCode);
      }
    }
  }

  /**
   * Reads the node's data container and reports the failure to the activity termination.
   * SneakyThrows lets checked exceptions from this body, such as from closing the container, pass
   * without being declared.
   */
  @SneakyThrows
  protected void failDirectly(SessionToken parentSession, Instance instance, EBPInstanceReference activity, String errorMessage, String state,
      long errorCode) throws InvalidActivityStateException
  {
    SessionToken subSession = this.executionManager.subSession(parentSession);
    ProcessAwareAccess paa = this.executionManager.getResolvedDataManager(subSession, activity.getInstanceID()).getProcessAwareAccess();
    // The container is wrapped by IoTools.quiet and closed by try-with-resources once
    // activityFailed returns or throws.
    try (IoTools.Quiet<DataContainer> dc = IoTools.quiet(this.logger, paa.getDataContainer(subSession, instance, activity.getNodeID())))
    {
      subSession = this.executionManager.subSession(parentSession);
      executionManager.getActivityTermination().activityFailed(subSession, activity, dc.getWrapped(), errorMessage, state, errorCode);
    }
  }

  protected UpdateManager getUpdateManager(SessionToken session)
  {
    return this.executionManager.getUpdateManager(session);
  }

  /**
   * Resolved through the process manager on every call rather than cached in a field.
   */
  protected InstanceManager getInstanceManager()
  {
    return this.executionManager.getProcessManager().getInstanceManager();
  }
}
