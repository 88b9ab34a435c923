/*
 * Stops one activity by escalating through suspend, close, reset and abort, trying only the steps
 * its ExecutionControlProperties allow and moving on whenever the activity is still running after
 * waiting its share of the escalation time. Each step gets a session token from getSessionToken,
 * asks ExecutionControlManager to act, then waits and maps the resulting ActivityState to a
 * NodeState. A null result means the activity was already gone or terminating. The calling thread
 * is optionally privileged for the whole run and restored in a finally block.
 */
package de.bellero.adept2.core.runtimemanager.tools;

import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ACTIVATED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_COMPLETED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_FAILED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_RUNNING;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_SUSPENDED;
import static de.bellero.adept2.model.runtimeenvironment.ActivityState.State.TERMINATED;
import static de.bellero.adept2.model.runtimeenvironment.ActivityState.State.TERMINATING;

import de.bellero.adept2.base.service.ServiceThreadHandling;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

public class TerminationExecutor implements Callable<NodeState> {

  protected final Logger logger;
  protected final ExecutionControlManager controlMgr;
  protected final EBPInstanceReference activity;
  protected final ExecutionControlProperties execContProps;
  protected final SessionToken baseSession;
  protected final SessionFactory sessionFactory;
  protected final URI[] rtURIs;
  /**
   * Time allowed for each single step, not for the whole escalation; derived from the total in the
   * constructor.
   */
  protected final long escalationTime;
  protected final boolean forceTermination;

  private ServiceThreadHandling privileger;


  public TerminationExecutor(SessionToken baseSession, SessionFactory sessionFactory, URI[] rtURIs, EBPInstanceReference activity,
      ExecutionControlProperties execContProps, long totalEscalationTime, boolean forceTermination, ExecutionControlManager controlMgr,
      ServiceThreadHandling privileger, Logger logger) {
    this.logger = logger;

    this.baseSession = baseSession;
    // The non-short-circuit OR tests both values; if either is null, both fields stay null and
    // getSessionToken falls back to the base session.
    if ((sessionFactory == null) | (rtURIs == null)) {
      this.sessionFactory = null;
      this.rtURIs = null;
    } else {
      this.sessionFactory = sessionFactory;
      this.rtURIs = rtURIs.clone();
    }
    this.activity = activity;
    this.execContProps = execContProps;
    this.forceTermination = forceTermination;
    this.controlMgr = controlMgr;

    // The total time is split evenly over the available steps, e.g. 12000 with suspend and close
    // allowed gives div 3 and 4000 per step; integer division truncates, so 10000 over 3 steps
    // gives 3333.
    int div = 1; // There is always the option to abort the activity, so it gets its share of the time.
    if (execContProps.isSuspensible())
      div++;
    if (execContProps.isClosable())
      div++;
    if (execContProps.isResettable())
      div++;
    escalationTime = totalEscalationTime / div;

    this.privileger = privileger;
  }

  /**
   * With a factory, every call derives a fresh child session for the runtime URIs, so each
   * escalation step works with its own token.
   */
  protected SessionToken getSessionToken() {
    SessionToken ret;
    if (sessionFactory != null) {
      ret = sessionFactory.getChildSession(baseSession, rtURIs);
    } else {
      ret = baseSession;
    }
    return ret;
  }

  /**
   * Tries to wait for the termination of an activity. If it results in an InterruptedException, {@code NS_RUNNING}
   * will be returned as a result of the termination attempt.
   */
  protected NodeState waitForTermination(SessionToken session) {
    NodeState ret;
    try {
      ActivityState state = controlMgr.waitForTermination(session, activity, escalationTime);
      ret = mapTerminationActivityState(state);
    } catch (InterruptedException e) {
      String msg = "Interrupted while waiting for the activity '%s' to terminate. Escalating early.";
      logger.info(String.format(msg, activity));
      // Returning NS_RUNNING makes call() treat the step as unsuccessful and escalate to the next
      // one.
      ret = NS_RUNNING;
    }
    return ret;
  }


  /**
   * A null state maps to null, any state other than TERMINATED to NS_RUNNING, and a TERMINATED
   * state that is not a TerminatedActivityState, or whose terminated state has no case below, also
   * maps to null.
   */
  protected NodeState mapTerminationActivityState(ActivityState state) {
    NodeState ret = null;
    if (state != null) {
      if (state.getState() != TERMINATED) {
        ret = NS_RUNNING;
      } else if (state instanceof TerminatedActivityState) {
        switch (((TerminatedActivityState) state).getTerminatedState()) {
          case CLOSED:
            ret = NS_COMPLETED;
            break;
          case SUSPENDED:
            ret = NS_SUSPENDED;
            break;
          case RESET:
            ret = NS_ACTIVATED;
            break;
          case FAILED:
            ret = NS_FAILED;
            break;
          default:
            break;
        }
      }
    }
    return ret;
  }

  @Override
  public NodeState call() {
    String msg = String.format("Terminating activity '%s'.", activity);
    logger.fine(msg);
    boolean unprivilege = false;
    // privilegeThread reports whether it changed anything; only then does the finally block undo
    // it, so an already privileged thread keeps its privilege.
    if (privileger != null) {
      unprivilege = privileger.privilegeThread();
    }
    try { // first check, if it should be done.
      ActivityState state = controlMgr.getActivityState(getSessionToken(), activity);
      // Nothing is done for an activity already unknown to the manager or already terminating, so
      // two executors for the same activity do not both escalate.
      if (state == null || state.getState() == TERMINATING) {
        msg = "Activity '%s' is not registered in the activity manager any more. It has already been terminated or is currently terminating.";
        logger.fine(String.format(msg, activity));
        return null;
      }

      if (execContProps.isSuspensible()) {
        SessionToken session = getSessionToken();
        logger.finer(String.format("Trying to suspend activity '%s'.", activity));
        try {
          controlMgr.suspendActivity(session, activity, true);
        } catch (IllegalArgumentException e) { // Has already terminated.
          msg = "Activity '%s' is not registered in the activity manager any more. It has already terminated. Aborting suspend.";
          logger.fine(String.format(msg, activity));
          return null;
        }
        NodeState ret = waitForTermination(session);
        // Any result other than NS_RUNNING ends the escalation, including a null from
        // mapTerminationActivityState.
        if (ret != NS_RUNNING) {
          msg = "Activity '%s' successfully suspended.";
          logger.fine(String.format(msg, activity));
          return ret;
        }
      }

      // Without forced termination the escalation stops here, also when the activity was not
      // suspensible at all, and reports it as still running.
      if (!forceTermination) {
        msg = "Activity '%s' could not be suspended, since termination is not forced, the activity keeps on running.";
        logger.finer(String.format(msg, activity));
        return NS_RUNNING;
      }

      if (execContProps.isClosable()) {
        SessionToken session = getSessionToken();
        logger.finer(String.format("Trying to close activity '%s'.", activity));
        try {
          controlMgr.finishActivity(session, activity);
        } catch (IllegalArgumentException e) { // Has already terminated.
          msg = "Activity '%s' is not registered in the activity manager any more. It has already terminated. Aborting closing.";
          logger.fine(String.format(msg, activity));
          return null;
        }
        NodeState ret = waitForTermination(session);
        if (ret != NS_RUNNING) {
          logger.fine(String.format("Activity '%s' successfully closed.", activity));
          return ret;
        }
      }

      if (execContProps.isResettable()) {
        SessionToken session = getSessionToken();
        logger.finer(String.format("Trying to reset activity '%s'.", activity));
        try {
          controlMgr.resetActivity(session, activity);
        } catch (IllegalArgumentException e) { // Has already terminated.
          msg = "Activity '%s' is not registered in the activity manager any more. It has already terminated. Aborting resetting.";
          logger.fine(String.format(msg, activity));
          return null;
        }
        NodeState ret = waitForTermination(session);
        if (ret != NS_RUNNING) {
          logger.fine(String.format("Activity '%s' successfully resetted.", activity));
          return ret;
        }
      }

      // Abort is always available as the last resort; its call receives the per-step time itself,
      // and success is then assumed to leave the activity failed.
      logger.finer(String.format("Trying to abort activity '%s'.", activity));
      try {
        controlMgr.abortActivity(getSessionToken(), activity, escalationTime, true);
      } catch (IllegalArgumentException e) { // Has already terminated.
        msg = "Activity '%s' is not registered in the activity manager any more. It has already terminated. Aborting aborting.";
        logger.fine(String.format(msg, activity));
        return null;
      }
      // No wait or state check follows the abort, so NS_FAILED is returned whenever abortActivity
      // returns normally.
      return NS_FAILED;
    } finally {
      if (unprivilege) {
        privileger.unprivilegeThread();
      }
    }
  }
}
