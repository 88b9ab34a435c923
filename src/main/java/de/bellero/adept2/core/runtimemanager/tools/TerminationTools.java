package de.bellero.adept2.core.runtimemanager.tools;

import static de.bellero.adept2.model.runtimeenvironment.ActivityState.State.RUNNING;

import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceThreadHandling;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TerminationTools {

  /**
   * Terminates all running activities of a user. If the boolean <code>forceTermination</code> is false, activities
   * will only be suspended; otherwise they will be suspended, closed, reset or aborted as needed.<br>
   * This method will block until all considered activities are terminated or inactive.
   *
   * @param parentSession
   * @param forceTermination
   * @return the mapping of terminated activities to their operational activity state after termination.
   */
  public static Map<EBPInstanceReference, NodeState> terminateRunningActivities(SessionToken parentSession,
      SessionFactory sessionFactory, URI[] rtURIs, ExecutionControlManager execContMgr, long totalEscalationTime,
      boolean forceTermination, Logger logger, ExecutorService logoffTerminations, ServiceThreadHandling privileger) {

    // All terminations are submitted before any result is awaited, so they run concurrently.
    Map<EBPInstanceReference, Future<NodeState>> states = terminateRunningActivitiesAsynchronously(parentSession, sessionFactory,
        rtURIs, execContMgr, totalEscalationTime, forceTermination, logger, logoffTerminations, privileger);

    /* This piece of code waits for all of the running activities to terminate. If the waiting gets interrupted,
     * then all activities will still be waited for. However, the thread that was interrupted will
     * have its interrupt flag set after termination.
     *
     * We will not end waiting for the activities to finish when the thread is interrupted, since we want to
     * block the client until we have completely finished the actions we are working upon.
     */
    boolean interrupted = false;
    Map<EBPInstanceReference, NodeState> ret = new HashMap<>(states.size());
    for (Entry<EBPInstanceReference, Future<NodeState>> state : states.entrySet()) {
      NodeState termResult = null;
      boolean done = false;
      try {
        // get() is retried after each interruption. The loop ends only when get returns or throws
        // an ExecutionException.
        while (termResult == null && !done) {
          try {
            // The interrupt flag is cleared before get, so that get blocks instead of throwing at
            // once. The flag is remembered here and restored after all results are in.
            interrupted |= Thread.interrupted();
            termResult = state.getValue().get();
            done = true;
          } catch (InterruptedException e) { // This cannot be avoided. We still want to wait for the activities to terminate.
            interrupted = true;
          }
        }
      } catch (ExecutionException ee) {
        String msg = "An unexpected exception occured when trying to terminate running activity '%s'. Probably it is already terminated. Setting its current state to null.";
        logger.log(Level.WARNING, String.format(msg, state.getKey()), ee);
      }
      // Every submitted activity gets an entry. The value is null when the task failed or when it
      // found the activity already gone.
      ret.put(state.getKey(), termResult);
    }

    // The interrupt is restored only after all activities have been waited for, so callers still
    // see it.
    if (interrupted)
      Thread.currentThread().interrupt(); // Restore the interrupt signal.
    return ret;
  }


  public static Map<EBPInstanceReference, Future<NodeState>> terminateRunningActivitiesAsynchronously(SessionToken parentSession,
      SessionFactory sessionFactory, URI[] rtURIs, ExecutionControlManager execContMgr, long totalEscalationTime,
      boolean forceTermination, Logger logger, ExecutorService activityTermination, ServiceThreadHandling privileger) {

    QualifiedAgent agent;
    try {
      // The token is verified before any activity is touched. A failed check ends the call with a
      // ServiceAccessControlException.
      agent = sessionFactory.checkAndGetTopLevelAgent(parentSession);
    } catch (SecurityTokenIntegrityException stie) {
      String msg = "The designated session token for terminating running activities "
          + " failed the verification! The user is not authenticated properly at the corresponding security manager.";
      throw new ServiceAccessControlException(msg, stie);
    }
    String msg = forceTermination ? "Terminating" : "Suspending";
    logger.fine(String.format("%s running activities of '%s'.", msg, agent));

    // One child session is used for listing the activities and serves as the base session of every
    // executor, which derives further child sessions from it.
    SessionToken session = sessionFactory.getChildSession(parentSession, rtURIs);

    // Do not consider the inactive or suspended instances.
    ActivityState.State[] terminateStates = {RUNNING};
    // Only RUNNING activities are selected. Suspended and inactive ones are never touched.
    Map<EBPInstanceReference, ActivityState> runActs = execContMgr.getActivities(session, terminateStates);
    Map<EBPInstanceReference, Future<NodeState>> ret = new HashMap<>(runActs.size());

    msg = "'%s' has %d running activities that may be terminated.";
    logger.finer(String.format(msg, agent, runActs.size()));

    for (EBPInstanceReference activity : runActs.keySet()) {
      ExecutionControlProperties ecps = execContMgr.getExecutionControlProperties(session, activity);
      // Null properties mean the activity has finished in the meantime. It is then left out of the
      // result, so the map can hold fewer entries than runActs.
      if (ecps != null) { // If it has been meanwhile finished and thus removed from the AM, dont do anything
        TerminationExecutor tExec = new TerminationExecutor(session, sessionFactory, rtURIs, activity, ecps, totalEscalationTime,
            forceTermination, execContMgr, privileger, logger);
        // The method returns right after submitting. The futures complete on the given executor.
        ret.put(activity, activityTermination.submit(tExec));
      }
    }

    return ret;
  }


  /**
   * Virtual and optional parameters are skipped. The first mandatory parameter whose value is
   * ignored or missing raises an ApplicationFailedException, and both cases use the same numeric
   * code.
   */
  public static void checkMandatoryOutputParams(Collection<? extends Parameter> params, DataContainer dc) {
    String msg;
    for (Parameter param : params) {
      try {
        if (!param.isVirtual() && !param.isOptional() && dc.ignoredValue(param.getName())) {
          msg = "The mandatory output parameter '%s' has no value.";
          msg = String.format(msg, param.getName());
          throw new ApplicationFailedException(msg, "ADEPT2:RuntimeEnvironment:MandatoryParameterNotSet", 1400001L);
        }
      } catch (NoSuchParameterException nspe) {
        msg = "The mandatory output parameter '%s' is not in the data container.";
        msg = String.format(msg, param.getName());
        throw new ApplicationFailedException(msg, "ADEPT2:RuntimeEnvironment:MandatoryParameterMissing", 1400001L, nspe);
      }
    }
  }

}
