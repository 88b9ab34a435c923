/*
 * Runs the start and end nodes of process instances. On the start path, process input values are
 * copied from an instance data container into the start node's data container, which is then
 * flushed. On the end path, process output values are copied from the end node's data container
 * back into the instance data container, and the data manager is told the instance has terminated.
 * executeStartActivity and executeEndActivity follow one order: lock the instance, mark the node
 * running with its agent and execution mode, log the start to the execution history, fire an
 * update event, copy the parameters, store the instance, finish or fail the activity, then unlock
 * in a finally block. The asynchronous entry points hand their work to the executor service set by
 * init, so init must run before any of them is called.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * Sub service of the execution manager. Every public method here calls sessionActive on the
 * caller's session first and calls sessionFinished in a finally block, so the session is released
 * even when the body throws.
 */
public class DefaultStartEndNodeHandling extends AbstractSubService<DefaultExecutionManager>
    implements StartEndNodeHandling
{

  /**
   * Shared source of sub sessions, the top-level agent, merged URIs, execution histories and the
   * resolved update, data and process managers used by every method of this class.
   */
  protected final DefaultExecutionManager executionManager;

  /**
   * Receives the outcome of each start or end activity through activityFinished or activityFailed,
   * and runs the autostart check after a top-level start node has run.
   */
  protected final DefaultActivityTermination activityTermination;

  /**
   * Stays null until init is called; it runs the start node runners and the end activity tasks on
   * other threads.
   */
  protected ExecutorService executorService;

  public DefaultStartEndNodeHandling( DefaultExecutionManager executionManager,
                                      DefaultActivityTermination activityTermination )
  {
    // Hands the superclass the names ProcessManager, DataManager and UpdateManager, an empty
    // second name array and the owning execution manager; these are the three managers the getters
    // at the bottom of the class reach through the execution manager.
    super( new String[] { "ProcessManager", "DataManager", "UpdateManager" }, new String[] {}, executionManager );
    this.executionManager    = executionManager;
    this.activityTermination = activityTermination;
  }

  /** Initialises this sub service and sets the executor service used for asynchronous execution. */
  public void init( ExecutorService executorService ) throws AbortServiceException
  {
    // The superclass is initialised first, so if super.init throws, executorService stays unset
    // and the asynchronous methods cannot be used.
    super.init();
    this.executorService = executorService;
  }

  /**
   * @deprecated Use
   *             {@link #activateAndExecuteStartNode(SessionToken, ExecutionMode, ExecutableInstance, InstanceExecution)}
   *             .
   */
  @Deprecated
  @Override
  public void activateAndExecuteStartNode( SessionToken parentSession,
                                           ExecutionContext executionContext,
                                           ExecutableInstance instance,
                                           InstanceExecution instanceExecution )
  {
    // Behaves like the ExecutionMode overload, except that the ExecutionContext is passed on to
    // InstanceExecution.activateStartNode.
    super.sessionActive( parentSession );
    try
    {
      SessionToken subSession = executionManager.subSession( parentSession );
      // activateStartNode only builds the runner, giving it a fresh sub session and null as its
      // last argument; nothing of the start node runs on this thread.
      Runnable startNodeRunner = instanceExecution.activateStartNode( subSession, executionContext, instance, null );
      // The runner executes later on an executor thread, so sessionFinished below may run before
      // or while the start node is processed; the runner was handed its own sub session for that
      // work.
      executorService.execute( startNodeRunner );
    }
    finally
    {
      super.sessionFinished( parentSession );
    }
  }

  @Override
  public void activateAndExecuteStartNode( SessionToken session,
                                           ExecutionMode execMode,
                                           ExecutableInstance instance,
                                           InstanceExecution instanceExecution )
  {
    super.sessionActive( session );
    try
    {
      SessionToken subSession = executionManager.subSession( session );
      // Same split as the deprecated overload: the runner is built here with a sub session and
      // null as its last argument, and the work happens only when the executor picks it up.
      Runnable startNodeRunner = instanceExecution.activateStartNode( subSession, execMode, instance, null );
      executorService.execute( startNodeRunner );
    }
    finally
    {
      super.sessionFinished( session );
    }
  }

  @Override
  public void executeStartActivity( SessionToken parentSession,
                                    SessionToken autoStartSessionToken,
                                    URI[] rtMgr,
                                    EBPInstanceReference startActivity,
                                    ExecutionMode executionMode,
                                    DataContainer instanceDataContainer )
      throws InvalidActivityStateException
  {
    super.sessionActive( parentSession );
    try
    {
      // The top-level agent of the calling session becomes the performing agent recorded on the
      // start node.
      QualifiedAgent agent = executionManager.getTopLevelAgent( parentSession );

      // Get and lock the instance for execution.
      ExecutableInstance instance;
      try
      {
        // The instance is fetched and locked for execution under the parent session; a
        // LockException is not passed through but rethrown through wrapLockException, which gets
        // the action text, node ID and instance ID.
        instance = getInstanceManager().getAndLockInstanceForExecution( parentSession, startActivity.getInstanceID() );
      }
      catch ( LockException e )
      {
        throw ActivityExecutionTools.wrapLockException( e,
                                                        "execute start activity",
                                                        startActivity.getNodeID(),
                                                        startActivity.getInstanceID() );
      }

      // From here on the instance is locked; the finally block at the end unlocks it on every
      // exit, including exceptions from the reference check or the history and update calls.
      try
      {
        // Stays null unless running the start node or the autostart check throws
        // ApplicationFailedException; its value later decides between activityFailed and
        // activityFinished.
        ApplicationFailedException applicationFailed = null;
        Node startNode = instance.getTemplate().getStartNode();
        int startNodeID = startNode.getID();

        // Check the given EBPInstanceReference for validity.
        ActivityExecutionTools.checkEBPInstanceReference( startActivity, executionManager.getMergedUris(), instance );

        // Update the node states.
        instance.setNodeState( startNodeID, NodeState.NS_RUNNING );
        // Node state, performing agent and execution mode are set before the history write. The
        // catch block for that write reads the performing agent back from the instance, so it
        // depends on this assignment having happened first.
        instance.setPerformingAgent( startNodeID, agent );
        instance.setExecutionMode( startNodeID, executionMode );

        // Update the history.
        SessionToken subSession = executionManager.subSession( parentSession );
        // Each collaborator call below gets its own sub session of parentSession, taken right
        // before that call; parentSession itself is used only for the agent, locking and
        // unlocking.
        ExecutionHistoryWriteAccess execHistWriteAccess =
            executionManager.getExecutionHistory( subSession, instance.getID() ).getWriteAccess();
        try
        {
          // The node name is passed as a one-entry map whose key is null, and the trailing 0 is
          // the iteration given to the history; the error message below prints the same 0 as
          // Iteration.
          Map<String, String> nodeName = Collections.singletonMap( null, startNode.getName() );
          execHistWriteAccess.logNodeStarted( subSession,
                                              System.currentTimeMillis(),
                                              instance,
                                              startNode.getID(),
                                              nodeName,
                                              0 );
        }
        catch ( DataSourceException ex )
        {
          // A failed history write is only logged at SEVERE with the timestamp, IDs, iteration,
          // state change and agent; the exception is swallowed and the start node still runs.
          final String msg =
              "The node start could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
          final QualifiedAgent performingAgent = instance.getPerformingAgent( startNodeID );
          final String errMsg = String.format( msg,
                                               System.currentTimeMillis(),
                                               instance.getID(),
                                               startNodeID,
                                               0,
                                               StateChange.NODE_STARTED,
                                               performingAgent.getAgentID(),
                                               performingAgent.getOrgPositionID() );
          logger.log( Level.SEVERE, errMsg, ex );
        }

        // Fire update event (node starts running).
        subSession = executionManager.subSession( parentSession );
        // Announces NS_RUNNING for this activity to the update manager before any parameter is
        // copied.
        ActivityExecutionTools.fireActivityStateChanged( getUpdateManager( subSession ),
                                                         startActivity,
                                                         instance,
                                                         NodeState.NS_RUNNING,
                                                         logger );
        // The data manager is resolved for this instance ID. The node data container fetched below
        // is filled by runStartActivity and is then the container passed to activityFinished or
        // activityFailed.
        ProcessAwareAccess paa =
            getDataManager( subSession, startActivity.getInstanceID() ).getProcessAwareAccess();
        // The container is wrapped by IoTools.quiet with the class logger and closed when this try
        // block ends, which is after the activity has been finished or failed.
        try ( Quiet<DataContainer> ndc =
                  IoTools.quiet( logger, paa.getDataContainer( subSession, instance, startActivity.getNodeID() ) ); )
        {
          try
          {
            // Run the start node.
            subSession = executionManager.subSession( parentSession );
            // Copies the process inputs into the node container and flushes it; it throws
            // ApplicationFailedException when a mandatory input is NULL, unknown or of the wrong
            // type.
            runStartActivity( subSession, instance, instanceDataContainer, ndc.getWrapped() );
            // Handle the autostart for top-level instances.
            if ( instance.getParentEBPReference() == null )
            {
              // The autostart session and the runtime manager URIs must both be supplied; if
              // either is null, the autostart step is skipped without any message.
              if ( autoStartSessionToken != null && rtMgr != null )
              {
                // Passes the parameter names of the two initiator system data producers (agent ID
                // and org position ID) to checkAndSetAutostart, together with the current time.
                final String sdpAgentID = SystemDataProducer.INSTANCE_INITIATOR_AGENT_ID.getParameterProperties().getName();
                final String sdpOrgPosID =
                    SystemDataProducer.INSTANCE_INITIATOR_ORGPOSITION_ID.getParameterProperties().getName();
                activityTermination.checkAndSetAutostart( autoStartSessionToken,
                                                          instance,
                                                          startActivity,
                                                          sdpAgentID,
                                                          sdpOrgPosID,
                                                          rtMgr,
                                                          System.currentTimeMillis() );
              }
            }
          }
          catch ( ApplicationFailedException afe )
          {
            final String infoMessage =
                String.format( "Executing the start node '%s' of instance '%s' (ID = '%s') raised an"
                    + " ApplicationFailException! Try to fail activity!", startActivity, instance.getName(), instance.getID() );
            // The failure is logged at WARNING and kept rather than rethrown, so the instance is
            // still stored and the activity is marked failed before the unlock.
            logger.log( Level.WARNING, infoMessage, afe );
            applicationFailed = afe;
          }

          try
          {
            subSession = executionManager.subSession( parentSession );
            // The changed instance is stored before activityFinished or activityFailed is called,
            // whether or not the run failed.
            getInstanceManager().setExecutableInstance( subSession, instance );
            subSession = executionManager.subSession( parentSession );
            // Example: if a mandatory input was NULL, applicationFailed holds that exception, and
            // activityFailed receives its message, a newline and its complete stack trace,
            // followed by its state and error code.
            if ( applicationFailed == null )
              activityTermination.activityFinished( subSession, startActivity, ndc.getWrapped() );
            else
              activityTermination.activityFailed( subSession,
                                                  startActivity,
                                                  ndc.getWrapped(),
                                                  applicationFailed.getMessage() + "\n"
                                                      + applicationFailed.getCompleteStackTrace(),
                                                  applicationFailed.getState(),
                                                  applicationFailed.getErrorCode() );
          }
          catch ( LockException le )
          {
            String msg = String.format( "executeStartActivity: Cannot set the changes for instance '%1$s' for execution. " +
                "Another method may have unlocked it.", instance.getID() );
            // A LockException while storing or terminating is logged and turned into an
            // InternalServiceException; the finally block still tries to unlock.
            logger.log( Level.SEVERE, msg, le );
            throw new InternalServiceException( msg );
          }
        }
      }
      finally
      {
        try
        {
          // Unlocks under parentSession, the same session that took the lock.
          getInstanceManager().unlockExecutableInstance( parentSession, instance.getID() );
        }
        catch ( LockException le )
        {
          String msg = String.format( "executeStartActivity: Cannot unlock the instance '%1$s' for execution. " +
              "Another method may have unlocked it.", instance.getID() );
          logger.log( Level.SEVERE, msg, le );
          // Per Java semantics, an InternalServiceException thrown from this finally block
          // replaces any exception already leaving the try block.
          throw new InternalServiceException( msg );
        }
      }
    }
    finally
    {
      super.sessionFinished( parentSession );
    }
  }

  @Override
  public void endActivityIsActivated( SessionToken parentSession, EBPInstanceReference endActivity )
  {
    super.sessionActive( parentSession );
    try
    {
      // Unlike the start runners, the queued task uses a new session rather than a sub session,
      // and privilegeSession is called with the parent session and that new session before the
      // task is queued.
      SessionToken newSession = executionManager.newSession( parentSession );
      super.privilegeSession( parentSession, newSession );
      // The end activity always runs in ExecutionMode.PRODUCTION on an executor thread; this
      // method returns once the task is queued.
      executorService.execute( new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            executeEndActivity( newSession, endActivity, ExecutionMode.PRODUCTION );
          }
          catch ( InvalidActivityStateException e )
          {
            // An end node in the wrong state is logged at SEVERE with the state taken from the
            // exception; the task then ends without rethrowing.
            String errorMessage =
                String.format( "Cannot start the end activity with ID = '%s' of instance with ID = '%s',"
                    + " because the end node is" + "in state '%s' but must be in state " + "NS_ACTIVATED or NS_SELECTED!",
                               endActivity.getNodeID(),
                               endActivity.getInstanceID(),
                               e.getActivityState() );
            logger.log( Level.SEVERE, errorMessage, e );
          }
          catch ( InvalidInstanceStateException e )
          {
            // An instance that is not running is logged at WARNING without the exception attached.
            // Exceptions other than these two are not caught here and leave run on the executor
            // thread.
            String warningMessage =
                String.format( "Cannot start end activity with ID = '%s' of instance with ID = '%s',"
                    + " because the instance is in state '%s' but must be in state " + "RUNNING!",
                               endActivity.getNodeID(),
                               endActivity.getInstanceID(),
                               e.getPreventingState() );
            logger.log( Level.WARNING, warningMessage );
          }
        }
      } );
    }
    finally
    {
      super.sessionFinished( parentSession );
    }
  }

  @Override
  public void executeEndActivity( SessionToken parentSession,
                                  EBPInstanceReference endActivity,
                                  ExecutionMode executionMode )
      throws InvalidInstanceStateException, InvalidActivityStateException
  {
    super.sessionActive( parentSession );
    try
    {
      // The top-level agent of the caller becomes the performing agent of the end node and is also
      // checked by checkActivityForStarting.
      QualifiedAgent agent = executionManager.getTopLevelAgent( parentSession );

      ExecutableInstance instance;
      try
      {
        // Locks the instance exactly as the start path does; a LockException is rethrown through
        // wrapLockException with the action text, node ID and instance ID.
        instance = getInstanceManager().getAndLockInstanceForExecution( parentSession, endActivity.getInstanceID() );
      }
      catch ( LockException e )
      {
        throw ActivityExecutionTools.wrapLockException( e,
                                                        "execute end activity",
                                                        endActivity.getNodeID(),
                                                        endActivity.getInstanceID() );
      }

      // The matching finally unlocks the instance on every exit, including rejections from the
      // status, reference and starting checks below.
      try
      {
        ApplicationFailedException applicationFailed = null;
        Node endNode = instance.getTemplate().getEndNode();
        int endNodeID = endNode.getID();
        SessionToken subSession = executionManager.subSession( parentSession );

        // The instance status and the reference are checked before any node state changes. A
        // rejected call therefore leaves the node state untouched, apart from the lock being taken
        // and released.
        InstanceStatus instanceStatus =
            getInstanceManager().getInstanceStatus( subSession, endActivity.getInstanceID() );
        ActivityExecutionTools.checkEBPInstanceReference( endActivity, executionManager.getMergedUris(), instance );
        ActivityExecutionTools.checkIsInstanceRunning( instanceStatus,
                                                       "Executing (end node)",
                                                       endNodeID,
                                                       instance.getID(),
                                                       logger );

        try
        {
          // checkActivityForStarting gets a privileged sub session, the top-level agent, a null
          // argument and a flag telling whether the parent session holds SupervisorRole or
          // SystemRole.
          SessionToken privSession = executionManager.privilegedSubSession( subSession );
          boolean svSysRole = service.sessionHasOneCapability( parentSession,
                                                               "SupervisorRole",
                                                               "SystemRole" );
          ActivityExecutionTools.checkActivityForStarting( privSession, instance, endActivity, agent, null, svSysRole, logger );
        }
        catch ( WrongAgentException wae )
        {
          String msg = "Got a WrongAgentException for the end "
              + "node. This is a serious problem since the end node should never be selected " + "by a user.";
          // A WrongAgentException becomes an InvalidActivityStateException that carries the end
          // node's current state and keeps the original exception as its cause.
          throw new InvalidActivityStateException( msg, instance.getNodeState( endNodeID ), wae );
        }

        // Same order as the start path: state, agent and mode are set before the history write,
        // whose error branch reads the performing agent back.
        instance.setNodeState( endNodeID, NodeState.NS_RUNNING );
        instance.setPerformingAgent( endNodeID, agent );
        instance.setExecutionMode( endNodeID, executionMode );

        // Update the history.
        subSession = executionManager.subSession( parentSession );
        ExecutionHistoryWriteAccess execHistWriteAccess =
            executionManager.getExecutionHistory( subSession, instance.getID() ).getWriteAccess();
        try
        {
          // The node name goes in under a null key with iteration 0, matching the start node's
          // history entry.
          Map<String, String> nodeName = Collections.singletonMap( null, endNode.getName() );
          execHistWriteAccess.logNodeStarted( subSession,
                                              System.currentTimeMillis(),
                                              instance,
                                              endNode.getID(),
                                              nodeName,
                                              0 );
        }
        catch ( DataSourceException ex )
        {
          final String msg =
              "The node start could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
          final QualifiedAgent performingAgent = instance.getPerformingAgent( endNodeID );
          final String errMsg = String.format( msg,
                                               System.currentTimeMillis(),
                                               instance.getID(),
                                               endNodeID,
                                               0,
                                               StateChange.NODE_STARTED,
                                               performingAgent.getAgentID(),
                                               performingAgent.getOrgPositionID() );
          // As on the start path, a failed history write is logged at SEVERE and the end node
          // still runs.
          logger.log( Level.SEVERE, errMsg, ex );
        }

        // Fire update event (node starts running).
        subSession = executionManager.subSession( parentSession );
        // NS_RUNNING is announced before the output values are copied; the same sub session is
        // then used to resolve the data manager.
        ActivityExecutionTools.fireActivityStateChanged( getUpdateManager( subSession ),
                                                         endActivity,
                                                         instance,
                                                         NodeState.NS_RUNNING,
                                                         logger );

        ProcessAwareAccess paa =
            getDataManager( subSession, endActivity.getInstanceID() ).getProcessAwareAccess();
        try ( Quiet<DataContainer> ndc =
                  IoTools.quiet( logger, paa.getDataContainer( subSession, instance, endActivity.getNodeID() ) ); )
        {
          // The instance container is fetched inside the try, so an ApplicationFailedException
          // raised while fetching it or while copying is caught below. Java closes this resource
          // before the catch runs, so it is closed before the instance is stored.
          try ( Quiet<DataContainer> instDc =
                    IoTools.quiet( logger, getInstanceDataContainer( parentSession, instance ) ); )
          {
            subSession = executionManager.subSession( parentSession );
            // Copies the outputs into the instance container and reports the instance as
            // terminated; this is skipped when no instance container could be found.
            runEndActivity( subSession, instance, instDc.getWrapped(), ndc.getWrapped() );
          }
          catch ( ApplicationFailedException afe )
          {
            final String infoMessage =
                String.format( "Executing the end node '%s' of instance '%s' (ID = '%s') raised an"
                    + " ApplicationFailException! Try to fail activity!", endActivity, instance.getName(), instance.getID() );
            // Unlike the start path, this failure is logged at INFO; it is kept so that
            // activityFailed runs after the instance has been stored.
            logger.log( Level.INFO, infoMessage, afe );
            applicationFailed = afe;
          }
          try
          {
            subSession = executionManager.subSession( parentSession );
            // The instance is stored before the end activity is finished or failed, in both
            // outcomes.
            getInstanceManager().setExecutableInstance( subSession, instance );
            subSession = executionManager.subSession( parentSession );
            // Example: if a mandatory output was NULL in the end node's container, activityFailed
            // receives that exception's message, a newline and its stack trace, together with its
            // state and error code.
            if ( applicationFailed == null )
              activityTermination.activityFinished( subSession, endActivity, ndc.getWrapped() );
            else
              activityTermination.activityFailed( subSession,
                                                  endActivity,
                                                  ndc.getWrapped(),
                                                  applicationFailed.getMessage() + "\n"
                                                      + applicationFailed.getCompleteStackTrace(),
                                                  applicationFailed.getState(),
                                                  applicationFailed.getErrorCode() );
          }
          catch ( LockException le )
          {
            String msg = String.format( "executeStartActivity: Cannot set the changes for instance '%1$s' for execution. " +
                "Another method may have unlocked it.", instance.getID() );
            logger.log( Level.SEVERE, msg, le );
            // A LockException while storing or terminating becomes an InternalServiceException
            // after a SEVERE log; the finally block still tries to unlock.
            throw new InternalServiceException( msg );
          }
        }
      }
      finally
      {
        try
        {
          // Unlocks under parentSession; an exception thrown from this finally block replaces any
          // exception already leaving the try block.
          getInstanceManager().unlockExecutableInstance( parentSession, instance.getID() );
        }
        catch ( LockException le )
        {
          String msg = String.format( "executeStartActivity: Cannot unlock the instance '%1$s' for execution. " +
              "Another method may have unlocked it.", instance.getID() );
          logger.log( Level.SEVERE, msg, le );
          throw new InternalServiceException( msg );
        }
      }
    }
    finally
    {
      super.sessionFinished( parentSession );
    }
  }

  /**
   * Returns the instance's own data container from its data manager. Example: a sub instance with
   * no stored container whose parent reference names instance P and node 7 gets P's data container
   * for node 7. The result is null when there is no stored container and no parent reference.
   */
  private DataContainer getInstanceDataContainer( SessionToken session, ExecutableInstance instance )
  {
    SessionToken subSession = executionManager.subSession( session );
    DataManager dataManager = getDataManager( subSession, instance.getID() );
    DataContainer instDc = dataManager.retrieveInstanceDataContainer( subSession, instance );

    EBPInstanceReference parent = instance.getParentEBPReference();
    if ( instDc == null && parent != null )
    {
      subSession = executionManager.subSession( session );
      InstanceManager im = getInstanceManager();
      // The parent instance is read with a fresh sub session. Its node container is fetched
      // through the data manager resolved for the child instance's ID.
      Instance parInst = im.getInstance( subSession, parent.getInstanceID() );
      ProcessAwareAccess paa = dataManager.getProcessAwareAccess();
      instDc = paa.getDataContainer( subSession, parInst, parent.getNodeID() );
    }
    return instDc;
  }

  /**
   * Copies each process input from the instance data container into the start node's container,
   * then flushes that container under the start node's current iteration. Failures are reported as
   * unchecked ApplicationFailedException, which executeStartActivity catches.
   */
  private void runStartActivity( SessionToken session,
                                 ExecutableInstance instance,
                                 DataContainer instanceDataContainer,
                                 DataContainer nodeDataContainer )
  {
    Template template = instance.getTemplate();

    // The template's READ parameters serve as the process inputs; its WRITE parameters are checked
    // only when no instance container exists.
    Set<? extends Parameter> processInputParameters = template.getParameters( AccessType.READ );

    // Without an instance container, any mandatory input fails the start. Example: one optional
    // input and one output means no exception, a single INFO line, and a return without copying or
    // flushing.
    if ( instanceDataContainer == null )
    {
      for ( Parameter inputParameter : processInputParameters )
        if ( !inputParameter.isOptional() )
        {
          String errorMessage =
              String.format( "No instance data container has been provided to instance '%s' (ID = '%s'),"
                  + " but the instance has mandatory process input " + "parameters", instance.getName(), instance.getID() );
          // ApplicationFailedException is thrown here without a throws clause, so it is unchecked;
          // it reaches the catch in executeStartActivity.
          throw new ApplicationFailedException( errorMessage,
                                                "ADEPT2:ExecutionManager:StartNodeHandling:InputParameterValueMissing",
                                                1100005L );
        }
      if ( template.getParameters( AccessType.WRITE ).size() > 0 )
      {
        String msg = "No instance data container has been provided to "
            + "started instance '%s' (ID = '%s'), but the instance has process output parameters."
            + " The corresponding values will be lost.";
        logger.info( String.format( msg, instance.getName(), instance.getID() ) );
      }
      return;
    }

    // Check if process input parameters are available and copy the values from the instance data container to the
    // node data container of the start node.
    PARAMLOOP: for ( Parameter inputParameter : processInputParameters )
    {
      // Each input is copied under the same name, so the instance container and the node container
      // must both know that name.
      String parameterName = inputParameter.getName();
      try
      {
        // A NULL value is fatal only for a mandatory parameter; an optional one is skipped and its
        // name is left untouched in the node container. Example: count (INTEGER, mandatory, 5) and
        // note (STRING, optional, NULL) store count as 5 and skip note.
        if ( instanceDataContainer.isNull( session, parameterName ) )
        {
          if ( !inputParameter.isOptional() )
          {
            String errorMessage = String.format( "Process input parameter '%s' of instance '%s' (ID= '%s') is not optional"
                + " but no value - i. e. NULL - is provided by the instance" + " data container.",
                                                 parameterName,
                                                 instance.getName(),
                                                 instance.getID() );
            throw new ApplicationFailedException( errorMessage,
                                                  "ADEPT2:ExecutionManager:StartNodeHandling:InputParameterValueMissing",
                                                  1100005L );
          }
          else
            continue PARAMLOOP;
        }

        // Each data type uses its matching retrieve and store pair, so the copied value keeps its
        // type, with USERDEFINED values going through UDTValue.
        switch ( inputParameter.getDataType() )
        {
          case INTEGER:
            long integerValue = instanceDataContainer.retrieveInteger( session, parameterName );
            nodeDataContainer.storeInteger( session, parameterName, integerValue );
            break;
          case FLOAT:
            double floatValue = instanceDataContainer.retrieveFloat( session, parameterName );
            nodeDataContainer.storeFloat( session, parameterName, floatValue );
            break;
          case STRING:
            String stringValue = instanceDataContainer.retrieveString( session, parameterName );
            nodeDataContainer.storeString( session, parameterName, stringValue );
            break;
          case BOOLEAN:
            boolean booleanValue = instanceDataContainer.retrieveBoolean( session, parameterName );
            nodeDataContainer.storeBoolean( session, parameterName, booleanValue );
            break;
          case DATE:
            Date dateValue = instanceDataContainer.retrieveDate( session, parameterName );
            nodeDataContainer.storeDate( session, parameterName, dateValue );
            break;
          case URI:
            URI uriValue = instanceDataContainer.retrieveURI( session, parameterName );
            nodeDataContainer.storeURI( session, parameterName, uriValue );
            break;
          case USERDEFINED:
            UDTValue udtValue = instanceDataContainer.retrieveUDT( session, parameterName );
            nodeDataContainer.storeUDT( session, parameterName, udtValue );
            break;
          default:
            // The assert acts only when assertions are enabled; otherwise a type outside these
            // cases copies nothing and the loop continues.
            assert false : inputParameter.getDataType();
        }
      }
      catch ( NoSuchParameterException e )
      {
        // A name unknown to either container ends the copy with an ApplicationFailedException;
        // values copied before it stay in the node container, and nothing is flushed.
        String errorMessage =
            String.format( "The process input parameter '%s' is unknown to the designated instance data container!",
                           parameterName );
        logger.log( Level.SEVERE, errorMessage, e );
        throw new ApplicationFailedException( errorMessage,
                                              "ADEPT2:ExecutionManager:StartNodeHandling:InputParameterMissing",
                                              -401000L );
      }
      catch ( InvalidDataTypeException e )
      {
        // A type mismatch is equally fatal and uses its own error text and code; the message
        // includes the parameter name and its declared type.
        String errorMessage =
            String.format( "There is either any problem with the type of the process input parameter '%s'"
                + " to copy or the type of the parameter '%s' registered within the "
                + "data container does not match the type of the parameter value to copy.", parameterName,
                           inputParameter.getDataType() );
        logger.log( Level.SEVERE, errorMessage, e );
        throw new ApplicationFailedException( errorMessage,
                                              "ADEPT2:ExecutionManager:StartNodeHandling:WrongInputParameterType",
                                              1100004L );
      }
    }

    // Flush data container of start node.
    SessionToken subSession = executionManager.subSession( session );
    // The flush is reached only after every input has been copied or skipped. It writes the start
    // node's container for the start node's current iteration, with a null last argument.
    int startNodeID = template.getStartNode().getID();
    try
    {
      getDataManager( subSession, instance.getID() ).getProcessAwareAccess().flushDataContainer( subSession,
                                                                                                 instance,
                                                                                                 startNodeID,
                                                                                                 instance.getNodeIteration(startNodeID),
                                                                                                 nodeDataContainer,
                                                                                                 null );
    }
    catch ( InvalidDataContainerException e )
    {
      // A flush failure is logged at SEVERE but not thrown, so the start activity still finishes
      // normally.
      String msg = String.format( "activityFinished: InvalidDataContainerException while flushing the "
          + "data container for node '%s', iteration '%s' of " + "instance '%s'", startNodeID,
                                  instance.getNodeIteration( startNodeID ), instance.getID() );
      logger.log( Level.SEVERE, msg, e );
    }
  }

  /**
   * Mirrors runStartActivity in the opposite direction: the WRITE parameters are copied from the
   * end node's container into the instance container, and the data manager is then told the
   * instance has terminated.
   */
  private void runEndActivity( SessionToken session,
                               ExecutableInstance instance,
                               DataContainer instDc,
                               DataContainer nodeDc )
      throws ApplicationFailedException
  {

    Template template = instance.getTemplate();

    // The template's WRITE parameters serve as the process outputs copied back to the caller's
    // container.
    Set<? extends Parameter> processOutputParameters = template.getParameters( AccessType.WRITE );

    // If no instance data container has been provided,
    // the values of the process output parameters are lost.
    if ( instDc != null )
    {
      // Check for process output parameters and copy the values from the
      // end node data container to the instance data container.
      PARAMLOOP: for ( Parameter outputParameter : processOutputParameters )
      {
        // Each output is read by name from the end node's container and stored under the same name
        // in the instance container.
        String parameterName = outputParameter.getName();
        try
        {
          // NULLness is tested in the node container. A mandatory output that is NULL fails the
          // end activity; an optional one is skipped and leaves the instance container's value
          // unchanged.
          if ( nodeDc.isNull( session, parameterName ) )
          {
            if ( !outputParameter.isOptional() )
            {
              String msg = "Process output parameter '%s' of instance '%s' (ID = '%s') is not optional"
                  + " but no value - i. e. NULL \u2013 is provided by the instance" + " data container.";
              msg = String.format( msg, parameterName, instance.getName(), instance.getID() );
              throw new ApplicationFailedException( msg,
                                                    "ADEPT2:ExecutionManager:EndNodeHandling:OutputParameterValueMissing",
                                                    1100005L );
            }
            else
              continue PARAMLOOP;
          }
          // The typed retrieve and store pairs match the start path, keeping each value's type;
          // the default branch asserts only when assertions are enabled.
          switch ( outputParameter.getDataType() )
          {
            case INTEGER:
              long longVal = nodeDc.retrieveInteger( session, parameterName );
              instDc.storeInteger( session, parameterName, longVal );
              break;
            case FLOAT:
              double doubleVal = nodeDc.retrieveFloat( session, parameterName );
              instDc.storeFloat( session, parameterName, doubleVal );
              break;
            case STRING:
              String stringVal = nodeDc.retrieveString( session, parameterName );
              instDc.storeString( session, parameterName, stringVal );
              break;
            case BOOLEAN:
              boolean booleanVal = nodeDc.retrieveBoolean( session, parameterName );
              instDc.storeBoolean( session, parameterName, booleanVal );
              break;
            case DATE:
              Date dateVal = nodeDc.retrieveDate( session, parameterName );
              instDc.storeDate( session, parameterName, dateVal );
              break;
            case URI:
              URI uriVal = nodeDc.retrieveURI( session, parameterName );
              instDc.storeURI( session, parameterName, uriVal );
              break;
            case USERDEFINED:
              UDTValue udtVal = nodeDc.retrieveUDT( session, parameterName );
              instDc.storeUDT( session, parameterName, udtVal );
              break;
            default:
              assert false : outputParameter.getDataType();
          }

        }
        catch ( NoSuchParameterException e )
        {
          // A name unknown to either container stops the copy; outputs stored before it remain in
          // the instance container, but instanceTerminated is not called.
          String msg = "The process output parameter '%s' is unknown to the designated instance data container!";
          msg = String.format( msg, parameterName );
          logger.log( Level.SEVERE, msg, e );
          throw new ApplicationFailedException( msg,
                                                "ADEPT2:ExecutionManager:EndNodeHandling:OutputParameterMissing",
                                                -401000L );
        }
        catch ( InvalidDataTypeException e )
        {
          // A type mismatch likewise throws and skips instanceTerminated; the message names the
          // parameter and its declared type.
          String msg = "There is either any problem with the type of the process output parameter '%s'"
              + " to copy or the type of the parameter '%s'  registered within the "
              + "data container does not match the type of the parameter value to copy.";
          msg = String.format( msg, parameterName, outputParameter.getDataType() );
          logger.log( Level.SEVERE, msg, e );
          throw new ApplicationFailedException( msg,
                                                "ADEPT2:ExecutionManager:EndNodeHandling:WrongOutputParameterType",
                                                1100004L );
        }
      }
      // Reached only when every output has been copied or skipped; the data manager receives the
      // filled instance container together with the instance.
      getDataManager( session, instance.getID() ).instanceTerminated( session, instance, instDc );
    }
    else
    {
      // Without an instance container there is no failure, even for mandatory outputs. Example: a
      // template with two outputs yields one INFO line, and instanceTerminated is not called.
      if ( template.getParameters( AccessType.WRITE ).size() > 0 )
      {
        String msg = "No instance data container has been provided to "
            + "finished instance '%s' (ID = '%s'), but the instance has process output parameters."
            + " The corresponding values will be lost.";
        logger.info( String.format( msg, instance.getName(), instance.getID() ) );
      }
    }
  }

  /**
   * Resolves the update manager through the execution manager for the given session; the fired
   * state changes go through it.
   */
  protected UpdateManager getUpdateManager( SessionToken session )
  {
    return executionManager.getUpdateManager( session );
  }

  /**
   * The data manager is resolved per instance ID through the execution manager, so different
   * instances may be served by different data managers.
   */
  protected DataManager getDataManager( SessionToken session, UUID instanceID )
  {
    return executionManager.getResolvedDataManager( session, instanceID );
  }

  /**
   * Reaches the instance manager through the execution manager's process manager; it is used for
   * locking, unlocking, storing, status reads and parent instance lookups.
   */
  protected InstanceManager getInstanceManager()
  {
    return executionManager.getProcessManager().getInstanceManager();
  }

}
