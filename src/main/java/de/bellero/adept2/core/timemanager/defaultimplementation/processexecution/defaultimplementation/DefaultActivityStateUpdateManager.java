/*
 * Receives activity start and finish events and records each one synchronously in the instance's
 * time context while holding that context's lock. The heavier time-model work then goes to
 * ActivityStarting or ActivityTermination on a single background thread. init must run before any
 * event arrives, because it creates the executor. shutdown lets queued tasks drain, while
 * emergencyShutdown interrupts them, and both wait for the thread to end before the base service
 * stops.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultInstanceTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.DefaultTimeManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.ActivityStarting;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.ActivityStateUpdateManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.ActivityTermination;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeContext;
import de.bellero.adept2.util.Adept2ThreadFactory;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class DefaultActivityStateUpdateManager extends AbstractSubService implements ActivityStateUpdateManager {

	private ActivityStarting activityStarting;
	private ActivityTermination activityTermination;
	private DefaultInstanceTimeManager instanceTimeManager;
	/**
	 * Created in init. Any event that arrives before then would dereference a null executor.
	 */
	private ExecutorService executorService;

	public DefaultActivityStateUpdateManager(DefaultTimeManager timeManager, DefaultInstanceTimeManager instanceTimeManager,
			ActivityStarting activityStarting, ActivityTermination activityTermination) {
		super(timeManager);
		this.instanceTimeManager = instanceTimeManager;
		this.activityStarting = activityStarting;
		this.activityTermination = activityTermination;
	}

	@Override
	public void init() {
		// One worker thread, so queued starts and finishes run strictly in submission order and
		// never overlap.
		this.executorService = Executors.newSingleThreadExecutor(new Adept2ThreadFactory("ActivityStateUpdate", this.logger));
	}

	/**
	 * Waits in 30-second slices until every task has ended. An interrupt is swallowed and the wait
	 * simply starts again, so this can block for as long as a task keeps running.
	 */
	private void awaitExecutorServiceShutdown() {
		boolean terminated = false;
		while (!terminated) {
			try {
				terminated = this.executorService.awaitTermination(30L, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// ignore
			}
		}
	}

	@Override
	public void emergencyShutdown() {
		// Drops queued tasks and interrupts the running one before waiting.
		this.executorService.shutdownNow();
		awaitExecutorServiceShutdown();
		super.emergencyShutdown();
	}

	@Override
	public void shutdown() {
		// Accepts no new tasks but lets every queued one finish before waiting.
		this.executorService.shutdown();
		awaitExecutorServiceShutdown();
		super.shutdown();
	}

	@Override
	public void activityStarted(final SessionToken session, final UUID instanceID, final int nodeID, final int iteration,
			final long timestamp) {
		// The time context is updated on the caller's thread before the task is queued. A lock or
		// data source failure is logged, and the asynchronous time-model update is still queued.
		try {
			UpdateableInstanceTimeContext timeContext = this.instanceTimeManager.getAndLockInstanceTimeContext(session,
					instanceID);
			try {
				timeContext.setActivityStarted(nodeID, iteration, timestamp);
				this.instanceTimeManager.updateInstanceTimeContext(session, timeContext);
			} finally {
				this.instanceTimeManager.unlockInstanceTimeContext(session, instanceID);
			}
		} catch (DataSourceException e) {
			this.logger.log(Level.SEVERE, "DataSourceException", e);
		} catch (LockException e) {
			this.logger.log(Level.SEVERE, "LockException", e);
		}
		// Tasks run one at a time in the order they were submitted, so the start of an
		// activity is handled before its finish.
		this.executorService.execute(new Runnable() {

			@Override
			public void run() {
				try {
					activityStarting.activityStarted(session, instanceID, nodeID, iteration, timestamp);
				} catch (Exception e) {
					// Exceptions from the start handler are caught and logged inside the task, so
					// they never reach the executor thread.
					DefaultActivityStateUpdateManager.this.logger.log(Level.SEVERE, "An error occurred", e);
				}
			}
		});
	}

	@Override
	public void activityFinished(final SessionToken session, final UUID instanceID, final int nodeID, final int iteration,
			final long timestamp) {

		try {
			UpdateableInstanceTimeContext timeContext = this.instanceTimeManager.getAndLockInstanceTimeContext(session,
					instanceID);
			try {
				// Same pattern as the start path: the finish is written to the context under its
				// lock, and the lock is released in finally.
				timeContext.setActivityFinished(nodeID, iteration, timestamp);
				this.instanceTimeManager.updateInstanceTimeContext(session, timeContext);
			} finally {
				this.instanceTimeManager.unlockInstanceTimeContext(session, instanceID);
			}
		} catch (DataSourceException e) {
			this.logger.log(Level.SEVERE, "DataSourceException", e);
		} catch (LockException e) {
			this.logger.log(Level.SEVERE, "LockException", e);
		}
		// Queued behind any earlier start task for the same activity. Any exception thrown by
		// activityFinished is not caught inside this task.
		this.executorService.execute(new Runnable() {

			@Override
			public void run() {
				activityTermination.activityFinished(session, instanceID, nodeID, iteration, timestamp);
			}
		});
	}
}
