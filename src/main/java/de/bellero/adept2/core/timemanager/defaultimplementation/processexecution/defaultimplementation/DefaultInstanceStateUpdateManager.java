/*
 * Records the created, started and finished times of a process instance in its per-instance time
 * context. Each time it also passes the event to a starting or termination handler on a worker
 * thread. Each event method locks the context, creating it for a new instance, then writes the
 * timestamp, persists it and unlocks it. Data-source and lock failures are only logged, and the
 * handler task is still scheduled. init must run before any event or shutdown call, because it
 * creates the executor they use; shutdown stops the pool, waits for its tasks and then defers to
 * the base class.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultInstanceTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.InstanceStarting;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.InstanceStateUpdateManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.InstanceTermination;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeContext;
import de.bellero.adept2.util.Adept2ThreadFactory;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class DefaultInstanceStateUpdateManager extends AbstractSubService implements InstanceStateUpdateManager {

	private InstanceStarting instanceStarting;
	private InstanceTermination instanceTermination;

	private DefaultInstanceTimeManager	instanceTimeManager;
	/**
	 * Created in init, not in the constructor, so it is null until init has run.
	 */
	private ExecutorService				executorService;

	public DefaultInstanceStateUpdateManager(DefaultTimeManager timeManager, DefaultInstanceTimeManager instanceTimeManager,
			InstanceStarting instanceStartup, InstanceTermination instanceTermination) {
		super(timeManager);

		this.instanceTimeManager = instanceTimeManager;

		this.instanceStarting = instanceStartup;
		this.instanceTermination = instanceTermination;
	}

	@Override
	public void init() {
		// A cached pool creates threads on demand and reuses idle ones, with no upper bound, so a
		// burst of events can start many handler threads at once.
		executorService = Executors.newCachedThreadPool(new Adept2ThreadFactory("InstanceStateUpdate", logger));
	}

	/**
	 * Waits in 30-second slices until awaitTermination reports that every task has ended. An
	 * InterruptedException only restarts the wait, so this returns only after the pool is fully
	 * drained.
	 */
	private void awaitExecutorServiceShutdown()
	{
		boolean terminated = false;
		while (!terminated) {
			try {
				terminated = executorService.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {
				continue;
			}
		}
	}

	@Override
	public void emergencyShutdown() {
		// shutdownNow drops queued handler tasks and interrupts running ones, while shutdown below
		// lets queued tasks run to completion before termination.
		executorService.shutdownNow();

		awaitExecutorServiceShutdown();

		super.emergencyShutdown();
	}

	@Override
	public void shutdown() {
		executorService.shutdown();

		awaitExecutorServiceShutdown();

		super.shutdown();
	}

	@Override
	public void instanceCreated(final SessionToken session, final UUID templateID, final UUID instanceID, final long timestamp) {
		/*
		 * erstelle neuen InstanceTimeModelContext zur Verwaltung des Verlaufs der InstanceTimeModelID
		 */
		try {
			// The context is created and locked in one call; if that call throws, the finally
			// block is never entered, so no unlock is attempted for a lock that was never taken.
			UpdateableInstanceTimeContext timeContext = instanceTimeManager.createAndLockInstanceTimeContext(session, instanceID);
			try {
				timeContext.setInstanceCreated(timestamp);
				instanceTimeManager.updateInstanceTimeContext(session, timeContext);
			} finally {
				// Unlocking in finally releases the lock even when setting or persisting the
				// timestamp throws.
				instanceTimeManager.unlockInstanceTimeContext(session, instanceID);
			}
		} catch (DataSourceException e) {
			logger.log(Level.SEVERE, "DataSourceException", e);
		} catch (LockException e) {
			logger.log(Level.SEVERE, "LockException", e);
		}

		// The handler runs asynchronously, so this method returns before instanceStarting has seen
		// the event. Once the pool is shut down, execute throws RejectedExecutionException to the
		// caller.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					instanceStarting.instanceCreated(session, templateID, instanceID, timestamp);
				} catch (Exception e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, "An exception occurred in instanceCreate.", e);
				}
			}
		});
	}

	@Override
	public void instanceStarted(final SessionToken session, final UUID instanceID, final long timestamp) {
		/*
		 * markiere den InstanceTimeModelContext als started
		 */
		try {
			// Expects the context created by instanceCreated to exist already; a lookup or lock
			// failure is logged and the handler is still scheduled.
			UpdateableInstanceTimeContext timeContext = instanceTimeManager.getAndLockInstanceTimeContext(session,
					instanceID);
			try {
				timeContext.setInstanceStarted(timestamp);
				instanceTimeManager.updateInstanceTimeContext(session, timeContext);
			} finally {
				instanceTimeManager.unlockInstanceTimeContext(session, instanceID);
			}
		} catch (DataSourceException e) {
			logger.log(Level.SEVERE, "DataSourceException", e);
		} catch (LockException e) {
			logger.log(Level.SEVERE, "LockException", e);
		}

		// Created and started tasks go to a multi-threaded pool, so their handlers can run
		// concurrently or in either order even though they were submitted in sequence.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					instanceStarting.instanceStarted(session, instanceID, timestamp);
				} catch (Throwable e) {
					logger.log(Level.SEVERE, "An exception occurred in instanceStarted.", e);
				}
			}
		});
	}

	@Override
	public void instanceFinished(final SessionToken session, final UUID instanceID, final long timestamp) {
		/*
		 * markiere den InstanceTimeModelContext als Finished
		 */
		try {
			UpdateableInstanceTimeContext timeContext = instanceTimeManager.getAndLockInstanceTimeContext(session,
					instanceID);
			try {
				timeContext.setInstanceFinished(timestamp);
				instanceTimeManager.updateInstanceTimeContext(session, timeContext);
			} finally {
				instanceTimeManager.unlockInstanceTimeContext(session, instanceID);
			}
		} catch (DataSourceException e) {
			logger.log(Level.SEVERE, "DataSourceException", e);
		} catch (LockException e) {
			logger.log(Level.SEVERE, "LockException", e);
		}

		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					instanceTermination.instanceFinished(session, instanceID, timestamp);
				} catch (Throwable e) {
					logger.log(Level.SEVERE, "An exception occurred in instanceFinished.", e);
				}
			}
		});
	}
}
