package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles delayed asynchronous updates of agent worklists.
 */
public class DelayedUpdateHandler {

	/** the internal scheduled thread pool. */
	private final LoggingScheduledThreadPoolExecutor executor;
	/** the map containing the scheduled client worklist updates. */
	protected final Map<ClientWorklist, ScheduledFuture<?>> scheduledUpdates;
	/** the corresponding logger. */
	protected final Logger logger;
	/** the corresponding worklistStorage. */
	protected final WorklistStorage worklistStorage;
	/** the corresponding worklist manager. */
	protected final AbstractWorklistManager wlm;

	/**
	 * The receiver of an update of a worklist.
	 * <p>
	 * Is implemented as a runnable, so it can be scheduled by this handler.
	 */
	public class DelayedUpdate implements Runnable {

		/** the client worklist to update. */
		protected final ClientWorklist clientWorklist;

		/**
		 * @param clientWorklist
		 *            the client worklist to update.
		 */
		public DelayedUpdate(ClientWorklist clientWorklist) {
			this.clientWorklist = clientWorklist;
		}

		@Override
		public void run() {
			// The entry is removed before running. Otherwise a scheduleUpdate() call made during
			// the run would find this future with a delay of 0 or less and skip the new update.
			synchronized (scheduledUpdates) {
				scheduledUpdates.remove(clientWorklist);
			}
			updateWorklist();
		}

		private void updateWorklist() {
			try {
				InternalWorklist<InternalWorklistItem> internalWorklist = worklistStorage
						.getInternalWorklistReadonly(clientWorklist.getID());
				if (null != internalWorklist) {
					int tries = 0;
					// At most 5 attempts. An IllegalStateException from applyUpdate counts as an
					// outdated update and is retried with fresh revisions. Success sets tries to
					// Integer.MAX_VALUE to leave the loop.
					while (tries < 5) {
						WorklistRevision clRev = clientWorklist.getRevision();
						WorklistRevision intRev = internalWorklist.getRevision();
						// We only refer to the deltas, if we have the same initialization date
						long srcUpdateCount = 0;
						// If the initialisation dates differ, the count stays 0 and the full
						// worklist is requested instead of deltas.
						if (intRev.getInitialisationDate() == clRev.getInitialisationDate()) {
							srcUpdateCount = clRev.getUpdateCount();
						}
						WorklistUpdate updates = internalWorklist.getUpdates(srcUpdateCount,
								clientWorklist.getWorklistUpdateConfiguration().getWorklistFilter());
						// An empty delta with a non-zero source count means the client is already
						// current. An empty delta with count 0 is still applied.
						if ((updates.getAll().size() == 0) && (0 != updates.getSourceRevision().getUpdateCount())) {
							// We already received the update
							return;
						}
						try {
							wlm.applyUpdate(clientWorklist, updates);
							// Finally set tries
							tries = Integer.MAX_VALUE;
						} catch (IllegalStateException e) {
							String msg = "Could not update the client worklist because the update was outdated!";
							logger.log(Level.INFO, msg, e);
							tries++;
						}
					}
				} else {
					if (logger.isLoggable(Level.WARNING)) {
						String msg = "Trying to asynchronously notifing worklist '%s'. However, the worklist does not exist any more. "
								+ "The corresponding agent of this worklist is not in the organisational model. "
								+ "Ignoring notification.";
						msg = String.format(msg, clientWorklist.getID());
						logger.warning(msg);
					}
				}
			} catch (ServiceConnectionException sce) {
				String msg = "Could not delayed update the client worklist '%s' because the connection failed. "
						+ "Ignoring update.";
				msg = String.format(msg, clientWorklist.getID());
				logger.log(Level.INFO, msg, sce);
			} catch (DataSourceException e) {
				String msg = "DataSourceException while updating client worklist.";
				logger.log(Level.WARNING, msg, e);
			}
		}
	}

	/**
	 * @param name
	 *            the name of the thread factory for internal thread pool of this handler.
	 * @param worklistStorage
	 *            the worklist storage.
	 * @param wlm
	 *            the corresponding worklist manager.
	 */
	public DelayedUpdateHandler(String name, WorklistStorage worklistStorage, AbstractWorklistManager wlm) {
		// Sets the logger and the worklistStorage.
		logger = wlm.getClassSpecificJulLogger(this.getClass());
		this.worklistStorage = worklistStorage;
		this.wlm = wlm;
		// Creates the executor.
		Adept2ThreadFactory factory = new Adept2ThreadFactory(name, logger);
		// A single thread runs updates one after another, never concurrently.
		executor = ExecutorTools.createScheduledExecutor(1, factory, true);
		// Keys are compared by reference, so two equal but distinct ClientWorklist objects get
		// separate entries.
		scheduledUpdates = new IdentityHashMap<>();
	}

	/**
	 * Schedules an asynchronous update of the client worklist {@code clientWorklist}.
	 * <p>
	 * No new update is scheduled, if an update that is not later than the requested one is already scheduled.
	 * 
	 * @param interval
	 *            the scheduled update interval.
	 * @param clientWorklist
	 *            the client worklist to update.
	 * @return {@code true} if an update was scheduled, {@code false} otherwise.
	 * @throws IllegalArgumentException
	 *             if {@code interval} is less than {@code 0}.
	 */
	public boolean scheduleUpdate(long interval, ClientWorklist clientWorklist) {
		// Checks constraints.
		if (interval < 0) {
			throw new IllegalArgumentException("Illegal Delay.");
		} else if (executor.isShutdown()) {
			// After shutdown(), scheduling throws instead of silently dropping the update.
			throw new IllegalStateException("Executor already cancelled.");
		}
		synchronized (scheduledUpdates) {
			ScheduledFuture<?> scheduled = scheduledUpdates.get(clientWorklist);
			// If scheduled future exists.
			if (null != scheduled) {
				// Checks if update is nearer to start than the scheduled one. If this condition holds, scheduled future
				// is cancelled.
				// Otherwise no update scheduled.
				if (!scheduled.isCancelled() && scheduled.getDelay(TimeUnit.MILLISECONDS) <= interval) {
					return false;
				} else {
					// false does not interrupt an update that is already running.
					scheduled.cancel(false);
				}
			}
			// If scheduled future is not existing so far, but worklist update refresh interval has to be handled, a
			// future is scheduled to start the updated worklist refresh.
			ScheduledFuture<?> update = executor.schedule(new DelayedUpdate(clientWorklist), interval,
					TimeUnit.MILLISECONDS, true, false);
			scheduledUpdates.put(clientWorklist, update);
			return true;
		}
	}

	/**
	 * Cancels a scheduled update of the client worklist {@code clientWorklist}.<br>
	 * If no update is scheduled {@code false} will be returned.
	 * 
	 * @param clientWorklist
	 *            the client worklist.
	 * @return {@code true} if an update was cancelled, {@code false} otherwise.
	 */
	public boolean cancelUpdate(ClientWorklist clientWorklist) {
		synchronized (scheduledUpdates) {
			ScheduledFuture<?> scheduled = scheduledUpdates.remove(clientWorklist);
			if (null != scheduled) {
				scheduled.cancel(false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops the delayed scheduler of this handler immediately.
	 */
	public void shutdown() {
		// Running updates are interrupted, then the call waits up to 10 seconds for termination.
		executor.shutdownNow();
		try {
			if (!executor.awaitTermination(10000, TimeUnit.MILLISECONDS)) {
				logger.warning("Scheduler didn't terminate in time.");
			}
		} catch (InterruptedException e) {
			// Nothing to do here
		}
	}
}
