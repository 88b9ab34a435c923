package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.processmanager.CustomInstanceFilters;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.threading.CleanupRunnable;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Checks for activities that are in state "running" if they are also running on the runtime manager.
 */
public class ActivityExecutionMonitor extends AbstractSubService<DefaultExecutionManager> {

  protected final long period;
  protected final int retries;
  protected final boolean retryFailedRtMgrConn;
  boolean resetActivity;

  protected final ScheduledExecutorService startExecutor;
  protected final ExecutorService executor;
  protected final AtomicBoolean runActive;
  protected final Runnable runActiveResetter;
  /**
   * Maps each activity to the runtime manager URIs it was last expected on and its number of
   * consecutive misses. It outlives single runs, and only the checkers and the result processing
   * change it.
   */
  protected final ConcurrentMap<EBPInstanceReference, Pair<URI[], Integer>> failedTries;


  /** The scheduled task periodically starting monitor runs. */
  private ScheduledFuture<?> runStarter;

  /**
   * Creates an {@link ActivityExecutionMonitor}.
   * @param period            The time period in seconds that will lie between activity state checks.
   * @param retries           How often the monitor tries to get the state of an activity from its corresponding runtime manager if failed.
   * @param retryFailedRtMgrConn    True if an activity's state should be polled from a runtime manager anew that failed in a previous run. False, if the runtime manager should be ignored
   *                                for a run if the state of polling the activity state fails.
   * @param resetActivity     commands the monitor whether to reset unknown activities if they could not be fetched during activity checking.
   * @param poolSize          The size of the pool that executes the activity checks.
   * @param executionManager  The associated {@link DefaultExecutionManager}.
   * @deprecated Since 13.0.0. Consider using
   *             {@link #ActivityExecutionMonitor(long, int, boolean, boolean, int, int, Level, DefaultExecutionManager)} instead.
   */
  @Deprecated(since = "13.0.0", forRemoval = true)
  public ActivityExecutionMonitor(long period, int retries, boolean retryFailedRtMgrConn, boolean resetActivity, int poolSize, DefaultExecutionManager executionManager) {
    this(period, retries, retryFailedRtMgrConn, resetActivity, poolSize, -1, Level.ALL, executionManager);
  }

  /**
   * Creates an {@link ActivityExecutionMonitor}.
   * @param period                      The time period in seconds that will lie between activity state checks.
   * @param retries                     How often the monitor tries to get the state of an activity from its corresponding runtime manager if failed.
   * @param retryFailedRtMgrConn        True if an activity's state should be polled from a runtime manager anew that failed in a previous run. False, if the runtime manager should be ignored
   *                                for a run if the state of polling the activity state fails.
   * @param resetActivity               commands the monitor whether to reset unknown activities if they could not be fetched during activity checking.
   * @param poolSize                    The size of the pool that executes the activity checks.
   * @param queueLimitPoolStatistics    The queue limit for the statistics of the pool executing the activity checks.
   * @param minLogLevelPoolStatistics   The minimum log level for the statistics of the pool executing the activity checks.
   * @param executionManager            The associated {@link DefaultExecutionManager}.
   */
  public ActivityExecutionMonitor(long period, int retries, boolean retryFailedRtMgrConn, boolean resetActivity, int poolSize, int queueLimitPoolStatistics, Level minLogLevelPoolStatistics, DefaultExecutionManager executionManager) {
    super(new String[]{}, new String[]{"ProcessManager"}, executionManager);
    this.period = period;
    this.retries = retries;
    this.retryFailedRtMgrConn = retryFailedRtMgrConn;
    this.resetActivity = resetActivity;
    // A negative period or negative retries disables the monitor. No executors or state are
    // created, and start and shutdown do nothing because they test executor for null.
    if ((0 <= period) && (retries >= 0)) {
      this.startExecutor = ExecutorTools.createScheduledExecutor(1, "ActExecMonitorStarter", logger, true);
      this.executor = ExecutorTools.createCachedExecutor(0, poolSize, "ActExecMonitor", queueLimitPoolStatistics, minLogLevelPoolStatistics, logger);
      this.runActive = new AtomicBoolean();
      this.runActiveResetter = new ResetRunActive(runActive);
      this.failedTries = new ConcurrentHashMap<>();
    } else {
      this.startExecutor = null;
      this.executor = null;
      this.runActive = null;
      this.runActiveResetter = null;
      this.failedTries = null;
    }
  }

  /**
   * Starts {@link CheckInstance checkers} concurrently and schedules the processing of their results.
   */
  protected class StartRun implements Runnable {

    @Override
    public void run() {
      // Only one run may be active at a time. A run that finds the flag set is skipped, not
      // queued. The flag stays set until the results of the active run have been processed.
      if (!runActive.compareAndSet(false, true)) {
        if (logger.isLoggable(Level.WARNING)) {
          String msg = "Currently a monitor run is active. Skipping the planned monitor run at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. "
                       + "Checking for running activities takes longer than the configured period of %2$,d seconds between 2 runs. Consider increasing this period."; //$NON-NLS-1$
          logger.warning(String.format(msg, System.currentTimeMillis(), period));
        }
        return;
      }
      // From here, the resetter is owned by this method. Once result processing has been handed
      // off, the resetter travels with it and is cleared, so the finally block resets the flag
      // only if the run ends early through an exception or an interrupt.
      Runnable rar = runActiveResetter;
      try {
        final long start = System.currentTimeMillis();
        if (logger.isLoggable(Level.FINER)) {
          String msg = "Starting monitor run at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS."; //$NON-NLS-1$
          logger.finer(String.format(msg, start));
        }
        SessionToken session = service.createSession();
        Filter instFilter = CustomInstanceFilters.getInstancesWithRunningNodesFilter(true, true);
        Filter instStatusFilter = service.getRunningInstStatusFilter();
        Map<UUID, Set<UUID>> insts = getInstanceManager().findInstanceIDsOf(session, null, true, instFilter, instStatusFilter);
        ConcurrentMap<URI[], Map<EBPInstanceReference, ActivityState>> allActs = new ConcurrentHashMap<>();
        Map<UUID, Future<Boolean>> checkedInsts = new HashMap<>();
        // This is a snapshot of the activities that missed in earlier runs. Each checker removes
        // every activity it still finds running. Whatever remains is no longer running, and its
        // count is dropped after all checkers are done. The set is synchronized because checkers
        // remove from it concurrently.
        Set<EBPInstanceReference> previouslyCounted = new HashSet<>(failedTries.keySet());
        previouslyCounted = Collections.synchronizedSet(previouslyCounted);
        for (Set<UUID> instsOf : insts.values()) {
          if (Thread.currentThread().isInterrupted()) {
            break;
          }
          for (UUID inst : instsOf) {
            if (Thread.currentThread().isInterrupted()) {
              break;
            }
            // The same instance may occur in several of the sets, but it is checked once.
            if (!checkedInsts.containsKey(inst)) {
              Callable<Boolean> checker = new CheckInstance(service.createSession(), inst, allActs, previouslyCounted);
              checkedInsts.put(inst, executor.submit(checker));
            }
          }
        }
        // Thread.interrupted() also clears the flag, so the pool thread is not left interrupted
        // either way.
        if (!Thread.interrupted()) {
          Runnable pcr = new ProcessCheckResults(checkedInsts, previouslyCounted);
          Runnable combined = new CleanupRunnable(pcr, rar, logger);
          // Runs on the single thread of the start executor after this task returns. This task
          // does not block on the checkers itself.
          startExecutor.execute(combined);
          rar = null;
          if (logger.isLoggable(Level.FINER)) {
            String msg = "Successfully started monitor run at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS."; //$NON-NLS-1$
            logger.finer(String.format(msg, start));
          }
        } else {
          if (logger.isLoggable(Level.INFO)) {
            String msg = "Interrupted while starting checkers of the runtime state of all running activities. Aborting checking."; //$NON-NLS-1$
            logger.info(msg);
          }
        }
      } finally {
        if (rar != null) {
          rar.run();
        }
      }
    }
  }

  /**
   * Checks the instances' running activities whether they are running on their corresponding runtime manager.<br>
   * <br>
   * Called concurrently by {@link StartRun}. Puts all failed activity checks in {@link ActivityExecutionMonitor#failedTries}.
   */
  protected class CheckInstance implements Callable<Boolean> {

    protected final SessionToken session;
    protected final UUID instId;
    protected final ConcurrentMap<URI[], Map<EBPInstanceReference, ActivityState>> allActs;
    protected final Set<EBPInstanceReference>                                      previouslyFailed;

    protected CheckInstance(SessionToken session, UUID instId, ConcurrentMap<URI[], Map<EBPInstanceReference, ActivityState>> allActs,
        Set<EBPInstanceReference> previouslyFailed) {
      this.session = session;
      this.instId = instId;
      this.allActs = allActs;
      this.previouslyFailed = previouslyFailed;
    }

    @Override
    public Boolean call() throws LockException {
      ProcessModelFactory pmf = service.getProcessModelFactory();
      // The instance stays locked for the whole check and is released in the finally block, even
      // when checking fails or is interrupted.
      ExecutableInstance inst = getInstanceManager().getAndLockInstanceForExecution(session, instId);
      try {
        int[] nodeIds = inst.getNodesInState(ProcessConstants.NodeState.NS_RUNNING);
        for (int nodeId : nodeIds) {
          EBPInstanceReference ref = pmf.createEBPInstanceReference(nodeId, inst, getURIs());
          if (ref.getType().isActivity()) {
            RuntimeManager rtMgr = null;
            URI[] uris = inst.getAssignedRuntimeManager(nodeId);
            // Removing the activity marks it as still running, so its miss count is kept rather
            // than dropped at the end of the run.
            previouslyFailed.remove(ref);
            // Each runtime manager's activity list is fetched once per run and shared by all
            // checkers of that run.
            Map<EBPInstanceReference, ActivityState> currentActs = allActs.get(uris);
            Map<EBPInstanceReference, ActivityState> stored = null;
            if (Thread.currentThread().isInterrupted()) {
              if (logger.isLoggable(Level.INFO)) {
                String msg = "Interrupted while checking the runtime state of the running activities of  instance '%s'. Aborting checking."; //$NON-NLS-1$
                logger.info(String.format(msg, instId));
              }
              break;
            }
            if (currentActs == null) {
              try {
                rtMgr = service.getRuntimeManager(session, uris);
                currentActs = rtMgr.getExecutionControlManager().getAllActivities(session, ActivityState.State.values());
                // If another checker stored a list first, that one is used below, so all checkers
                // of a run see the same list.
                stored = allActs.putIfAbsent(uris, currentActs);
                if (logger.isLoggable(Level.FINER)) {
                  String msg = "Retrieved activity states for runtime mananger '%s'."; //$NON-NLS-1$
                  logger.finer(String.format(msg, Arrays.toString(uris)));
                }
              } catch (ServiceNotKnownException snke) {
                if (logger.isLoggable(Level.INFO)) {
                  String msg = "Could not connect to runtime manager '%s' to get activity states. %s"; //$NON-NLS-1$
                  if (retryFailedRtMgrConn) {
                    msg = String.format(msg, Arrays.toString(uris), "Retrying it in this run with next activity.");
                  } else {
                    msg = String.format(msg, Arrays.toString(uris), "Ignoring runtime manager in this.");
                  }
                  logger.log(Level.INFO, msg, snke);
                }
                // A manager that cannot be reached yields an empty list, so the activity counts as
                // a miss. With retryFailedRtMgrConn the empty list is not cached, and the next
                // activity on that manager tries to connect again. Without it, the empty list is
                // cached, and every activity on that manager misses for the rest of the run.
                currentActs = Collections.emptyMap();
                if (!retryFailedRtMgrConn) {
                  stored = allActs.putIfAbsent(uris, currentActs);
                }
              } catch (ServiceConnectionException sce) {
                if (logger.isLoggable(Level.INFO)) {
                  String msg = "Could not connect to runtime manager '%s' to get activity states. %s"; //$NON-NLS-1$
                  if (retryFailedRtMgrConn) {
                    msg = String.format(msg, Arrays.toString(uris), "Retrying it in this run with next activity.");
                  } else {
                    msg = String.format(msg, Arrays.toString(uris), "Ignoring runtime manager in this.");
                  }
                  logger.log(Level.INFO, msg, sce);
                }
                currentActs = Collections.emptyMap();
                if (!retryFailedRtMgrConn) {
                  stored = allActs.putIfAbsent(uris, currentActs);
                }
              }
            }
            if (stored != null) {
              currentActs = stored;
            }
            ActivityState state = currentActs.get(ref);
            if (state == null) {
              Pair<URI[], Integer> pair;
              Pair<URI[], Integer> newPair;
              boolean counted;
              // atomically increment the failed tries, restarting the count if the runtime manager changed
              do {
                newPair = Pair.pair(uris, 1);
                pair = failedTries.putIfAbsent(ref, newPair);
                if (pair != null) {
                  if (Arrays.equals(uris, pair.getFirst())) {
                    newPair = Pair.pair(uris, pair.getSecond() + 1);
                  }
                  counted = failedTries.replace(ref, pair, newPair);
                } else {
                  counted = true;
                }
              } while (!counted);
              if (logger.isLoggable(Level.INFO)) {
                String msg = "Activity '%s' should be running on runtime manager '%s' but is not. %,d failed connect tries yet, %,d retries remaining before %s the activity.";
                // Remaining retries is retries - misses + 1. With retries 2 and 1 miss this gives
                // 2, and with 3 misses it gives 0, which is when the activity is failed or reset.
                msg = String.format(msg, ref, Arrays.toString(uris), newPair.getSecond(), retries - newPair.getSecond() + 1, resetActivity ? "resetting" : "failing");
                logger.info(msg);
              }
            } else {
              // Finding the activity ends its streak, so only consecutive misses count.
              failedTries.remove(ref);
              if (logger.isLoggable(Level.FINE)) {
                String msg = "Found activity '%s' in state '%s' on runtime manager '%s'.";
                msg = String.format(msg, ref, state.getState().name(), Arrays.toString(uris));
                logger.fine(msg);
              }
            }
          }
        }
      } finally {
        getInstanceManager().unlockExecutableInstance(session, instId);
      }
      return Boolean.TRUE;
    }
  }

  /**
   * Processes the results of {@link CheckInstance checkers} and initiates failing the corresponding activities that can not be found on the configured runtime manager for a configured amount of
   * times
   * as recorded in {@link ActivityExecutionMonitor#failedTries}.
   */
  protected class ProcessCheckResults implements Runnable {

    protected final Map<UUID, Future<Boolean>> checkedInsts;
    protected final Set<EBPInstanceReference>  previouslyFailed;

    protected ProcessCheckResults(Map<UUID, Future<Boolean>> checkedInsts, Set<EBPInstanceReference> previouslyFailed) {
      this.checkedInsts = checkedInsts;
      this.previouslyFailed = previouslyFailed;
    }

    @Override
    public void run() {
      String action = resetActivity ? "reset" : "failed"; //$NON-NLS-1$ //$NON-NLS-2$
      for (Map.Entry<UUID, Future<Boolean>> entry : checkedInsts.entrySet()) {
        try {
          // This waits for every checker before any count is judged. An exception only gets
          // logged, and that instance is checked again in the next run.
          entry.getValue().get();
        } catch (ExecutionException ee) {
          if (logger.isLoggable(Level.INFO)) {
            String msg = "Got an exception when trying to determine state of activities of instance '%s'. The activities may be in a blocked state. "
                         + "Please check the exception for details and the activity state if required. The activities of the instance will be rechecked in the next run."; //$NON-NLS-1$
            logger.log(Level.INFO, String.format(msg, entry.getKey()), ee.getCause());
          }
        } catch (InterruptedException ie) {
          if (logger.isLoggable(Level.INFO)) {
            String msg = "Interrupted while waiting for the results of activity checkers. Aborting waiting, no activities will be %s."; //$NON-NLS-1$
            msg = String.format(msg, action);
            logger.log(Level.INFO, msg, ie);
          }
          Thread.currentThread().interrupt();
          break;
        }
      }
      // Counts are dropped only if all checkers were awaited. This covers every activity that no
      // checker visited in this run, including those of instances whose check threw. After an
      // interrupt the counts are kept unchanged.
      if (!Thread.currentThread().isInterrupted()) {
        for (EBPInstanceReference prevFailed : previouslyFailed) {
          failedTries.remove(prevFailed);
        }
      }
      Map<EBPInstanceReference, Future<String>> failedActivities = new HashMap<>();
      if (!Thread.currentThread().isInterrupted()) {
        for (Map.Entry<EBPInstanceReference, Pair<URI[], Integer>> entry : failedTries.entrySet()) {
          EBPInstanceReference act = entry.getKey();
          URI[] uris = entry.getValue().getFirst();
          int retried = entry.getValue().getSecond();
          // An activity is failed or reset only after retries + 1 consecutive misses. With retries
          // 0 the first miss already does it. Entries are not removed here. They drop out in a
          // later run once the activity is found or is no longer running.
          if (retries < retried) {
            Callable<String> failedAct = new FailActivity(service.createSession(), entry.getKey());
            failedActivities.put(entry.getKey(), executor.submit(failedAct));
            if (logger.isLoggable(Level.FINE)) {
              String msg = "State of activity '%s' could not be retrieved from runtime manager '%s' for %,d times. It is about to be %s."; //$NON-NLS-1$
              msg = String.format(msg, act, Arrays.toString(uris), retried, action);
              logger.fine(msg);
            }
          }
        }
      }
      // This waits for the fail or reset tasks only to log their outcome. If the wait is
      // interrupted, tasks already submitted may still complete.
      if (!Thread.currentThread().isInterrupted()) {
        for (Map.Entry<EBPInstanceReference, Future<String>> entry : failedActivities.entrySet()) {
          EBPInstanceReference act = entry.getKey();
          try {
            String sp = entry.getValue().get();
            if (logger.isLoggable(Level.INFO)) {
              if (resetActivity) {
                String msg = "Activity '%s' has been successfully reset to previous savepoint '%s' since the corresponding runtime manager did no longer execute it or did not respond at all."; //$NON-NLS-1$
                logger.info(String.format(msg, act, sp));
              } else {
                String msg = "Activity '%s' has been successfully failed since the corresponding runtime manager did no longer execute it or did not respond at all."; //$NON-NLS-1$
                logger.info(String.format(msg, act));
              }
            }
          } catch (ExecutionException ee) {
            if (logger.isLoggable(Level.WARNING)) {
              String msg = "Got an exception when trying to %s activity '%s'. The activity may have change the state in the meantime. "
                           + "It can be in a blocked state. Please check the exception for details."; //$NON-NLS-1$
              msg = String.format(msg, resetActivity ? "reset" : "fail", act);
              logger.log(Level.WARNING, msg, ee.getCause());
            }
          } catch (InterruptedException ie) {
            if (logger.isLoggable(Level.WARNING)) {
              String msg = "Interrupted while waiting for the results of %s activities. Some activities may not be reset, some may."; //$NON-NLS-1$
              msg = String.format(msg, resetActivity ? "resetting" : "failing");
              logger.log(Level.WARNING, msg, ie);
            }
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    }
  }

  /**
   * Fails or resets an activity whose state could not be retrieved from the corresponding runtime manager more often than the configured retries.
   */
  protected class FailActivity implements Callable<String> {

    protected final SessionToken        session;
    protected final EBPInstanceReference ref;

    protected FailActivity(SessionToken session, EBPInstanceReference ref) {
      this.session = session;
      this.ref = ref;
    }

    @Override
    public String call() throws InvalidInstanceStateException, InvalidActivityStateException {
      String ret = null;
      String action = resetActivity ? "reset" : "fail";
      if (logger.isLoggable(Level.FINER)) {
        String msg = "Trying to forcely %s unresponding activity '%s' to previous savepoint."; //$NON-NLS-1$
        logger.finer(String.format(msg, action, ref));
      }
      ActivityExecutionControl aec = service.getActivityExecutionControl();
      if (resetActivity) {
        try {
          ret = aec.resetToPrevSavepoint(session, ref, true);
        } catch (InvalidInstanceStateException e) {
          // Resetting a softly aborted instance is refused, so the activity is aborted instead and
          // the returned savepoint stays null. Any other instance status is rethrown.
          if (ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED != e.getInstanceExecutionStatus()) {
            throw e;
          } else {
            aec.abortActivity(session, ref, "ADEPT2:ExecutionManager:ActivityExecutionMonitor:AbortActivity", 40L, true, false);
          }
        }
      } else {
        aec.abortActivity(session, ref, "ADEPT2:ExecutionManager:ActivityExecutionMonitor:AbortActivity", 40L, true, false);
      }
      if (logger.isLoggable(Level.FINE)) {
        String msg = "Successfully forcely %s unresponding activity '%s' to previous savepoint '%s'."; //$NON-NLS-1$
        logger.fine(String.format(msg, action, ref, ret));
      }
      return ret;
    }
  }

  @Override
  public void start() {
    if (executor != null) {
      // The first run starts one period after start, and later runs follow at a fixed rate.
      // Overlaps are skipped through the run flag.
      runStarter = startExecutor.scheduleAtFixedRate(new StartRun(), period, period, TimeUnit.SECONDS);
    }
  }

  @Override
  public void shutdown(boolean emergency) {
    if (executor != null) {
      // This cancels with interruption, and shutdownNow interrupts running checkers and result
      // processing. They test the interrupt flag and stop without failing or resetting activities.
      runStarter.cancel(true);
      startExecutor.shutdownNow();
      executor.shutdownNow();
      ExecutorTools.awaitTermination(startExecutor);
      ExecutorTools.awaitTermination(executor);
    }
  }

  // ________________ Helper ________________

  protected InstanceManager getInstanceManager() {
    return this.service.getProcessManager().getInstanceManager();
  }

  /**
   * Resets {@link ActivityExecutionMonitor#runActive} after run terminates.
   */
  protected static class ResetRunActive implements Runnable {

    private final AtomicBoolean runActive;

    public ResetRunActive(AtomicBoolean runActive) {
      this.runActive = runActive;
    }

    @Override
    public void run() {
      this.runActive.set(false);
    }
  }
}
