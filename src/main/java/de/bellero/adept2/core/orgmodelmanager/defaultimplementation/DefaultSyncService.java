package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.extension.SyncService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Default implementation of a synchronisation service. This class uses a
 * ScheduledThreadPoolExecutor for all scheduling and cancelling of
 * synchronisation jobs.
 */
public class DefaultSyncService extends AbstractSubService<DefaultOrgModelManager> implements SyncService {

  protected final String omExtName;
  protected final long initDelay;
  protected final long period;
  protected final Runnable syncRunnable;
  protected final LoggingScheduledThreadPoolExecutor executorService;

  protected ScheduledFuture<?> synchronisation;

  /**
   * Creates and initialises a new default synchronisation service.
   * 
   * @param omExtName
   *          The name of the {@link OrgModelManagerExtension} that closely
   *          relates to this service, used for logging purposes.
   * @param initDelay
   *          The initial delay in milliseconds until the synchronisation will
   *          first be started.
   * @param syncPeriod
   *          The delay between every synchronisation.
   * @param syncRunnable
   *          This {@link Runnable} is executed in every synchronisation period.
   *          It can wrap a call to acquire an {@link Agent} and its
   *          {@link SessionToken}.
   * @param omm
   *          The DefaultOrgModelmanager service
   */
  public DefaultSyncService(String omExtName, long initDelay, long syncPeriod, Runnable syncRunnable,
      DefaultOrgModelManager omm) {

    super(omm);
    this.omExtName = omExtName;
    this.initDelay = initDelay;
    this.period = syncPeriod;
    this.syncRunnable = syncRunnable;

    // The executor comes from the manager, and all of this service's jobs run on it.
    this.executorService = omm.getOmeSyncService();
  }

  @Override
  public void start() throws AbortServiceException {

    // A period of zero or less means no regular synchronisation; only the one-time methods then
    // run anything.
    if (period > 0) {
      scheduleSync(service.createSession(), System.currentTimeMillis() + initDelay);
    }
  }

  @Override
  public Future<Boolean> startSync(SessionToken session, boolean logException) {

    // The session is marked active only while the job is submitted, and marked finished in finally
    // even if submitting throws.
    super.sessionActive(session);

    try {
      // All scheduling and cancelling hold the executor's lock so these steps do not interleave.
      synchronized (executorService) {
        if (logger.isLoggable(Level.FINE)) {
          String msg = "Submitting one-time synchronisation for '%1$s' immediately.";
          msg = String.format(msg, omExtName);
          logger.fine(msg);
        }

        return executorService.submit(syncRunnable, Boolean.TRUE, logException);
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  @Override
  public ScheduledFuture<?> startDelayedSync(SessionToken session, long delayMillis, boolean logException,
      boolean rethrow) {

    super.sessionActive(session);

    try {
      synchronized (executorService) {
        if (logger.isLoggable(Level.FINE)) {
          String msg = "Submitting one-time synchronisation for '%1$s', delayed by %2$,d ms.";
          msg = String.format(msg, omExtName, delayMillis);
          logger.fine(msg);
        }
        return executorService.schedule(syncRunnable, delayMillis, TimeUnit.MILLISECONDS, logException, rethrow);
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  /**
   * Cancels any possible running synchronisation for this service and schedules
   * a new synchronisation, based on the schedule parameters initialised in the
   * constructor.
   * <p>
   * An active session needs to be provided, because the {@link Runnable}
   * supplied for the synchronisation might use this session to acquire an
   * {@link Agent}.
   * 
   * @param session
   *          The SessionToken used when initialising the timer task. Might be
   *          used by the synchronisation {@link Runnable}.
   * @param start
   *          The time when this synchronisation will start (in UTC).
   */
  protected void scheduleSync(SessionToken session, long start) {

    super.sessionActive(session);

    try {
      ArgChecks.check(period <= 0, "period", "Period needs to be greater than 0 for scheduled synchronisation.");

      // A start time in the past gives a negative delay here.
      long initialDelay = start - System.currentTimeMillis();
      // Example: start 2,500 ms ago, period 1,000: -2,500 % 1,000 = -500, plus 1,000 gives 500 ms.
      // Exactly 2,000 ms ago gives 0 + 1,000 = 1,000 ms.
      if (initialDelay < 0) {
        // Accelerate scheduling if the synchronisation was due to execute
        // before now.
        // Implicitly omits this synchronisation cycle, but this sync might
        // have been skipped if the necessary time to follow through with
        // it is small enough.
        initialDelay = (initialDelay % period) + period;
      }

      synchronized (executorService) {
        if (synchronisation != null) {
          // Passing false lets a synchronisation that is already running finish; only future runs
          // are dropped.
          synchronisation.cancel(false);

          if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("Cancelling regular synchronisation of '%1$s'.", omExtName));
          }

          // Cleared so a failure in the scheduling below leaves no stale cancelled future behind.
          synchronisation = null;
        }

        if (logger.isLoggable(Level.FINE)) {
          String msg = "Scheduling regular (starting in %1$,d ms, each %2$,d ms) synchronisation for '%3$s'.";
          msg = String.format(msg, initialDelay, period, omExtName);
          logger.fine(msg);
        }
        synchronisation = executorService.scheduleAtFixedRate(syncRunnable, initialDelay, period, TimeUnit.MILLISECONDS);
      }
    } finally {
      super.sessionFinished(session);
    }
  }
}
