package de.bellero.adept2.core.orgmodelmanager.extension;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.sql.SQLException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Common base class for synchronisation services.
 * 
 * As runnables must be provided by implementation classes, inheriting subclasses must also provide ways to initialise the
 * synchronisation.
 * 
 * 
 * @param <T>
 *           the service class to use for this synchronisation
 * 
 */
public abstract class AbstractSyncService<T extends AbstractAuthenticatedService> extends AbstractSubService<T>
{

	protected final String syncType;
	protected final String sequenceId;
	protected final AtomicLong sequence;
	protected long period;
	protected LoggingScheduledThreadPoolExecutor executorService;
	/**
	 * The currently scheduled regular task, or null. It is read and replaced only while holding
	 * the executor's lock.
	 */
	protected ScheduledFuture<?> synchronisation;
	protected final TxManager<SessionToken> txManager;

	/**
	 * Constructor of {@link AbstractSyncService}
	 * 
	 * @param omm
	 *           the service using this synchronisation task
	 * @param txManager
	 *           the transaction manager to use
	 * @param syncType
	 *           the type of synchronisation to use
	 * @param syncPeriod
	 *           the period between the synchronisation runs. If less than or equal
	 *           to 0ms scheduling synchronisation is deactivated.
	 */
	public AbstractSyncService(T omm, TxManager<SessionToken> txManager, String syncType, long syncPeriod)
	{
		this(omm, txManager, syncType, syncPeriod, null);

	}

	/**
	 * Constructor of {@link AbstractSyncService}
	 * 
	 * @param omm
	 *           the service using this synchronisation task
	 * @param txManager
	 *           the transaction manager to use
	 * @param syncType
	 *           the type of synchronisation to use
	 * @param syncPeriod
	 *           the period between the synchronisation runs. If less than or equal
	 *           to 0ms scheduling synchronisation is deactivated.
	 * @param sequenceId
	 *           ID of a sequence to identify the synchronisation runs. Must be
	 *           unique per sync service per database. If <code>null</code> or
	 *           empty, a simple counter will be used instead.
	 */
	public AbstractSyncService(T omm, TxManager<SessionToken> txManager, String syncType, long syncPeriod, String sequenceId)
	{
		super(omm);
		this.syncType = syncType;
		this.period = syncPeriod;
		this.sequenceId = sequenceId;
		this.sequence = new AtomicLong();

		this.txManager = txManager;
	}

	@Override
	public void init() throws AbortServiceException
	{
		super.init();

		// create the sequence if necessary
		if (StringTools.hasValue(this.sequenceId))
		{
			SessionToken session = createSession();
			try
			{
				ExtendedConnection con = txManager.startTransaction(session, false);
				try
				{
					// Created only if absent, so restarts and other services on the same database
					// reuse the existing sequence and keep counting.
					if (!con.sequenceExists(this.sequenceId))
					{
						// start value 1, step size 1
						con.createSequence(this.sequenceId, 1L, 1L);
					}
					// The transaction is committed only after a successful check or create. The
					// finally block closes it in every case, including when an SQLException is
					// thrown.
					txManager.finishTransaction(session);
				}
				finally
				{
					txManager.closeTransaction(session);
				}
			}
			catch (SQLException sqle)
			{
				String msg = "Could not create sequence '%s' for identifying the different synchronisation runs.";
				msg = String.format(msg, this.sequenceId);
				throw new AbortServiceException(msg, sqle);
			}
		}

		// The executor only exists after init(). The sync methods and shutdown dereference it, so
		// they must not be called before init().
		this.executorService = ExecutorTools.createScheduledExecutor(1, this.syncType, this.logger, true);

	}

	@Override
	public void start() throws AbortServiceException
	{
		SessionToken session = createSession();

		if (period > 0)
		{
			// The first regular run comes 10 seconds after start. A period of 0 or less schedules
			// nothing, but one-time syncs can still be submitted.
			this.scheduleSync(session, System.currentTimeMillis() + 10000, this.period);
		}
	}

	@Override
	public void shutdown(boolean emergency)
	{
		super.shutdown(emergency);

		// An emergency shutdown interrupts running syncs. A normal shutdown lets queued and
		// running tasks complete. In both cases this method blocks until termination.
		if (emergency)
		{
			this.executorService.shutdownNow();
		}
		else
		{
			this.executorService.shutdown();
		}
		ExecutorTools.awaitTermination(this.executorService);
	}

	/**
	 * Submits a one-time synchronisation for execution.
	 * 
	 * @param session
	 *           the session to use for the synchronisation
	 * 
	 * @param logException
	 *           flag whether exception should be automatically logged
	 * @return a future for the result
	 */
	public Future<Boolean> startSync(SessionToken session, boolean logException)
	{
		Future<Boolean> future;
		// Marks the session active for the time of the submission only; the sync itself runs later
		// on the executor thread.
		super.sessionActive(session);
		try
		{
			synchronized (this.executorService)
			{
				if (this.logger.isLoggable(Level.FINE))
				{
					String msg = "Submitting one-time synchronisation for '%s'.";
					msg = String.format(msg, this.syncType);
					this.logger.fine(msg);
				}
				future = this.executorService.submit(this.createSyncRunnable(), Boolean.TRUE, logException);
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
		return future;
	}

	/**
	 * Submits a one-time synchronisation for execution after waiting for a specified time. It is also possible to
	 * cancel the task before getting executed.
	 * 
	 * @param session
	 *           the session to use for the synchronisation
	 * @param delayMillis
	 *           how long the synchronisation has to wait before getting executed
	 * @param logException
	 *           flag whether exception should be automatically logged
	 * @param rethrow
	 *           flag whether exception should be automatically propagated
	 * @return the scheduled future
	 */
	public ScheduledFuture<?> startDelayedSync(SessionToken session, long delayMillis, boolean logException, boolean rethrow)
	{
		ScheduledFuture<?> future;
		super.sessionActive(session);
		try
		{
			synchronized (this.executorService)
			{
				if (this.logger.isLoggable(Level.FINE))
				{
					String msg = "Submitting one-time synchronisation for '%s', delayed by %sms.";
					msg = String.format(msg, this.syncType, delayMillis);
					this.logger.fine(msg);
				}
				future = this.executorService.schedule(this.createSyncRunnable(), delayMillis, TimeUnit.MILLISECONDS, logException, rethrow);
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
		return future;
	}

	/**
	 * Schedules a regular execution of the synchronisation task, replacing any
	 * previously scheduled one.
	 * 
	 * @param session
	 *           the session to use
	 * @param start
	 *           start time in epoch milliseconds (i.e. the result of a call to
	 *           {@link System#currentTimeMillis()}) when the organisational model
	 *           should be updated the first time
	 * @param period
	 *           the period in millis, needs to be greater than 0
	 */
	public void scheduleSync(SessionToken session, long start, long period)
	{
		super.sessionActive(session);
		try
		{
			// Assertions
			boolean invalidPeriod = period <= 0;
			// Rejects a period of zero or less. The modulo below would divide by zero for 0, and
			// scheduleAtFixedRate does not accept a non-positive period.
			ArgChecks.check(invalidPeriod, "period", "Period needs to be greater than 0");

			long initialDelay = start - System.currentTimeMillis();

			// Start time has passed: align the initial delay with the schedule given by start and period
			if (initialDelay < 0)
			{
				// Realigns a past start to the grid start + n * period. With period 10000 and a
				// start 25000 ms ago, -25000 % 10000 = -5000 and adding the period gives 5000, so
				// the next run is at start + 30000. If the start lies an exact multiple of the
				// period in the past, the remainder is 0 and the first run waits a full period
				// instead of running now.
				initialDelay = (initialDelay % period) + period;
			}

			// The lock on the executor makes cancelling and replacing the regular task atomic with
			// respect to the other submit methods.
			synchronized (this.executorService)
			{
				// Make sure we replace any previous synchronisation tasks
				if (this.synchronisation != null)
				{
					// Passing false lets a run that is already executing finish without being
					// interrupted; only future runs are dropped.
					this.synchronisation.cancel(false);
					if (this.logger.isLoggable(Level.FINE))
					{
						this.logger.fine(String.format("Cancelling regular %s.", this.syncType));
					}
					this.synchronisation = null;
				}

				if (this.logger.isLoggable(Level.FINE))
				{
					String msg = "Scheduling regular (starting in %,d seconds, each %,d seconds) synchronisation for '%s'.";
					msg = String.format(msg, initialDelay, period, this.syncType);
					this.logger.fine(msg);
				}
				this.synchronisation = this.executorService
															.scheduleAtFixedRate(this.createSyncRunnable(), initialDelay, period, TimeUnit.MILLISECONDS);
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * Creates a new unique ID for a synchronisation run.
	 * 
	 * @param session
	 *           the session to use
	 * @return a new synchronisation run ID
	 */
	public long getRunId(SessionToken session)
	{
		long ret;
		// With a sequence ID, run IDs come from the database and are unique across restarts.
		// Otherwise they come from an in-memory counter that starts at 1 again whenever a new
		// instance is created.
		if (StringTools.hasValue(this.sequenceId))
		{
			ExtendedConnection con = null;
			try
			{
				con = txManager.startTransaction(session, false);
				try
				{
					ret = con.nextID(this.sequenceId);
					txManager.finishTransaction(session);
				}
				finally
				{
					txManager.closeTransaction(session);
				}
			}
			catch (SQLException sqle)
			{
				String msg = "Cannot get the ID for the next synchronisation run. There have been problems with the database sequence.";
				throw new InternalServiceException(msg, sqle);
			}
		}
		else
		{
			ret = this.sequence.incrementAndGet();
		}
		return ret;
	}

	protected abstract Runnable createSyncRunnable();

	/**
	 * Creates a new session.
	 * 
	 * @return the session token
	 */
	protected SessionToken createSession()
	{
		return this.service.createSession();
	}
}
