package de.bellero.adept2.core.runtimemanager.commonimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * Executes the termination of a running activity differently in case of
 * user-logoff vs. forced-logoff. The termination is escalated from suspending
 * over closing and resetting to aborting the activity.
 * {@link #call()} tries these steps according to the criteria
 * described in the method documentation.
 * 
 */
public class TerminationExecutor
  implements Callable<NodeState> {

  /** Logger for this service implementation. */
  protected final Logger             logger = LoggerTools.getLogger(this);

  /** Manager controlling the execution of the activity. */
  protected final ExecutionControlManager controlMgr;
  /** Instance reference referencing the specific activity instance. */
  protected final EBPInstanceReference    activity;
  /** Configuration of the execution control capabilities. */
  protected final ExecutionControlProperties execContProps;

  /** BelleRo security token. */
  protected final SessionToken       baseSession;
  /**
   * Session factory used for computing delegation session tokens; may be
   * null.
   */
  protected final SessionFactory     sessionFactory;
  /** URIs for which delegation tokens may be requested; may be null. */
  protected final URI[]              rtURIs;

  /** Time to wait for each action. */
  protected final long                      escalationTime;
  /** Whether to close or reset the activities instead of just suspending them. */
  protected final boolean                   forceTermination;

  /**
   * Creates a new executor for terminating activities separately.
   *
   * @param baseSession
   *        session token used for computing child session tokens if a
   *        {@link #sessionFactory} and {@link #rtURIs} are available
   * @param sessionFactory
   *        session factory that can be used for any other access from within
   *        the execution thread. Use null if an existing
   *        {@link #baseSession} can be used directly for all accesses.
   * @param rtURIs
   *        URIs for which delegation tokens may be requested; may be null
   * @param activity
   *        specific activity instance to terminate
   * @param execContProps
   *        execution control config for this activity
   * @param escalationTime
   *        time to wait for a reaction of the activity on a termination request
   * @param forceTermination
   *        if <code>false</code>, termination will not be tried; if
   *        <code>true</code>, termination will be escalated until the activity
   *        is terminated; if the activity cannot be terminated,
   *        {@link NodeState#NS_FAILED} will be returned
   * @param controlMgr
   *          the control manager controlling the activity
   */
  public TerminationExecutor(SessionToken baseSession,
                             SessionFactory sessionFactory,
                             URI[] rtURIs,
                             EBPInstanceReference activity,
                             ExecutionControlProperties execContProps,
                             long escalationTime,
                             boolean forceTermination,
                             ExecutionControlManager controlMgr) {

    this.baseSession = baseSession;
    // Child tokens need both the factory and the URIs, so if either is missing both are cleared
    // and getSessionToken falls back to baseSession. The array is cloned so that later changes to
    // the caller's array do not alter the requested delegations.
    if( sessionFactory == null || rtURIs == null ) {
      this.sessionFactory = null;
      this.rtURIs = null;
    } else {
      this.sessionFactory = sessionFactory;
      this.rtURIs = rtURIs.clone();
    }
    this.activity = activity;
    this.execContProps = execContProps;
    this.forceTermination = forceTermination;
    this.escalationTime = escalationTime;
    this.controlMgr = controlMgr;
  }

  /**
   * Gets a session token for the activity's agent that can be used to
   * execute an activity specific action.
   *
   * @return session token for the activity's agent
   */
  protected SessionToken getSessionToken() {
    SessionToken ret;
    // A non-null factory implies non-null rtURIs, as set up by the constructor. Every escalation
    // step calls this again and so works with a fresh child token.
    if( sessionFactory != null ){
      ret = sessionFactory.getChildSession(baseSession, rtURIs);
    } else {
      ret = baseSession;
    }
    return ret;
  }

  /**
   * Waits for the activity to actually terminate after requesting it.
   *
   * @param session
   *        session to use for waiting
   * @return <code>true</code> if the activity has terminated;
   *         <code>false</code> otherwise
   */
  protected boolean activityTerminated(SessionToken session){
    boolean ret = false;
    try {
      // Any state other than RUNNING counts as terminated, including TERMINATING. Each step waits
      // at most escalationTime.
      ret = controlMgr.waitForTermination(session,
                                          activity,
                                          escalationTime).getState() != State.RUNNING;
    } catch( InterruptedException e ){
      // An interrupt is not propagated and the interrupt status is not restored. The result stays
      // false, so call() moves to the next, harsher step immediately.
      logger.info(String.format(
                                "Interrupted while waiting for the activity '%s' to terminate. Escalating early.",
                                activity));
    }
    return ret;
  }

  /**
   * Escalates the termination request onto the activity within the terminating
   * thread.
   *
   * @return sub-state of the terminating node, i.e.: {@linkplain NodeState#NS_SUSPENDED suspended},
   *         {@linkplain NodeState#NS_ACTIVATED activated}
   *         (originally running or dead activity instance),
   *         {@link NodeState#NS_COMPLETED completed}, or
   *         {@link NodeState#NS_FAILED failed} if it was not possible to
   *         terminate the activity (only if termination is forced)
   */
  @Override
  @SuppressWarnings("null")
  public NodeState call() {
    String msg = String.format("Terminating activity '%s'.", activity);
    logger.fine(msg);

    // The existence check runs before any escalation. A null result tells the caller that this
    // executor did not terminate the activity.
    SessionToken session = getSessionToken();
    // Check for existence
    if( controlMgr instanceof AbstractExecutionControlManager ){
      ActivityState state = ((AbstractExecutionControlManager)controlMgr).getActivityState(session,
                                                                                           activity);
      if( state == null || state.getState() == State.TERMINATING ){
        msg = "Activity '%s' is not registered in the activity manager any more. It has already been terminated or is currently terminating.";
        logger.fine(String.format(msg, activity));
        return null;
      }
    } else if( !controlMgr.isRunning(session, activity) ){
      msg = "Activity '%s' is not running in the activity manager any more. Expecting it to have terminated,"
            + " although it may currently be terminating.";
      logger.fine(String.format(msg, activity));
      return null;
    }

    // Suspension is tried even when termination is not forced, because it is the only step allowed
    // without force.
    if( execContProps.isSuspensible() ){ // Try to suspend
      session = getSessionToken();
      logger.finer(String.format("Trying to suspend activity '%s'.", activity));
      try {
        controlMgr.suspendActivity(session, activity);
      } catch( IllegalArgumentException e ){
        msg = "Activity '%s' is not registered in the activity manager any more. It has already terminated. Aborting suspend.";
        logger.fine(String.format(msg, activity));
        return null;
      }
      if( activityTerminated(session) ){
        msg = "Activity '%s' successfully suspended.";
        logger.fine(String.format(msg, activity));
        return NodeState.NS_SUSPENDED;
      }
    }

    // Without force the executor stops here and reports NS_RUNNING. This also happens when the
    // activity is not suspensible at all.
    if( !forceTermination ){
      msg = "Activity '%s' could not be suspended, since termination is not forced,"
            + " the activity keeps on running.";
      logger.finer(String.format(msg, activity));
      return NodeState.NS_RUNNING;
    }

    if( execContProps.isClosable() ){ // Try to close
      session = getSessionToken();
      logger.finer(String.format("Trying to close activity '%s'.", activity));
      try {
        controlMgr.finishActivity(session, activity);
      } catch( IllegalArgumentException e ){
        msg = "Activity '%s' is not registered in the activity manager any more. It has already terminated. Aborting closing.";
        logger.fine(String.format(msg, activity));
        return NodeState.NS_SUSPENDED;
      }
      if( activityTerminated(session) ){
        logger.fine(String.format("Activity '%s' successfully closed.", activity));
        return NodeState.NS_COMPLETED;
      }
    }

    if( execContProps.isResettable() ){ // Try to reset
      session = getSessionToken();
      logger.finer(String.format("Trying to reset activity '%s'.", activity));
      try {
        controlMgr.resetActivity(session, activity);
      } catch( IllegalArgumentException e ){
        msg = "Activity '%s' is not registered in the activity manager any more. It has already terminated. Aborting resetting.";
        logger.fine(String.format(msg, activity));
        return NodeState.NS_COMPLETED;
      }
      // Reset counts as successful only if the activity leaves RUNNING within escalationTime.
      // Otherwise escalation continues to abort.
      if( activityTerminated(session) ){
        logger.fine(String.format("Activity '%s' successfully resetted.", activity));
        return NodeState.NS_ACTIVATED;
      }
    }

    // Try to abort
    logger.finer(String.format("Trying to abort activity '%s'.", activity));
    try {
      // Abort receives escalationTime itself and is not followed by activityTerminated. Reaching
      // the final return means abort was requested, and the result is NS_FAILED regardless of its
      // outcome.
      session = getSessionToken();
      controlMgr.abortActivity(session, activity, escalationTime);
    } catch( IllegalArgumentException e ){
      msg = "Activity '%s' is not registered in the activity manager any more. It has already terminated. Aborting aborting.";
      logger.fine(String.format(msg, activity));
      return NodeState.NS_ACTIVATED;
    }
    return NodeState.NS_FAILED;
  }
}
