package de.bellero.adept2.util.threading;

import de.bellero.adept2.util.StackTraceTools;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link ThreadPoolExecutor} that provides several statistics and allows logging of large work queues.
 * 
 * <h2>Statistics</h2>
 * 
 * <h3>Active Threads</h3> The active thread count is an approximation of the number of threads that are actively executing tasks.
 * 
 * <h3>Completed Tasks</h3> The number of tasks that have completed execution is an approximate value.
 * 
 * <h3>Submitted Tasks</h3> The number of tasks that have been submitted for execution is also an approximate value.
 * 
 * <h2>Logging of large work queues</h2>
 * To help debug situations where a work queue gets too large, especially when it keeps growing, the queue size is checked after each call of {@link #execute(Runnable)}.
 * The check uses two intervals:
 * <ul>
 * <li>If a queue limit is set (&gt; 0): interval_check = queue_limit, interval_fine = queue_limit / 2
 * <li>Otherwise, for pool sizes other than 1: interval_check = maximum_pool_size, interval_fine = core_pool_size
 * <li>Otherwise: interval_check = 150, interval_fine = 75
 * </ul>
 * If the queue size is a multiple of {@code interval_check}, a {@code WARNING} message is logged, or a {@code SEVERE} message if the queue size is at least 2x {@code interval_check}.
 * Otherwise, if the queue size is a multiple of {@code interval_fine}, a {@code FINE} message is logged.
 * <h3>Example Log Message</h3>
 * For example, this is how a log message could look like:
 * <code>Pool statistics after accepting runnable 'java.util.concurrent.FutureTask@5f17d630' by thread 'Own Thread Pool'<br>
 * CorePoolSize: 1, (Current)PoolSize: 1, MaxPoolSize: 1, ActiveThreads: 0, CompletedTasks: 75, SubmittedTasks: 76, QueueSize: 1</code>
 * 
 *
 */
public class AFThreadPoolExecutor extends ThreadPoolExecutor
{
	/**
	 * Name of the thread pool used to identify log messages, by default parts of the {@link ThreadFactory} name.
	 */
	private final String name;
	/**
	 * Logger used to log the statistics.
	 */
	private final Logger logger;
	/**
	 * If non-null, a map of runnables passed to {@link #execute(Runnable)} currently awaiting to be executed. It maps the runnable to a string representing the call stack of the {@link #execute(Runnable)}.
	 */
	private volatile Map<Runnable, String> executeCallStack;
	/**
	 * Limits the queue size when logging warnings (if > 0). The maximum pool and core sizes are ignored if this field is set.
	 */
	private int queueLimit;
	/**
	 * If true, we use a single thread thread pool.
	 */
	private final boolean singleThreadPool;

	// --- Statistics --- //
	/**
	 * Statistics used to provide statistics of the thread pool, e.g. for debugging reasons.
	 */
	protected final AtomicLong submittedTasks, completedTasks, activeThreads;
	// --- Statistics --- //

	/**
	 * For debugging reasons, we rename all running threads to indicate if they are idle or active.
	 * This is done by prefixing the thread's name.
	 */
	static final String PREFIX_IDLE = "[IDL]", PREFIX_ACTIVE = "[ACT]";
	/**
	 * Both prefixes have the same length (5), so cutting PREFIX_LENGTH characters strips either
	 * one.
	 */
	static final int PREFIX_LENGTH = PREFIX_IDLE.length();

	/**
	 * @see ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, TimeUnit, BlockingQueue, ThreadFactory)
	 */
	public AFThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, Adept2ThreadFactory threadFactory, int queueLimit)
	{
		// threadFactory must be non-null; its prefix and logger are used below.
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);

		this.name = threadFactory.getNamePrefix();
		this.logger = threadFactory.getLogger();

		// No call stack by default
		this.executeCallStack = null;
		this.queueLimit = queueLimit;

		// initialize statistics
		{
			// A pool with core = max = 1 uses the fixed 150/75 logging intervals when no queue
			// limit is set.
			singleThreadPool = corePoolSize == 1 && maximumPoolSize == 1;
			submittedTasks = new AtomicLong();
			completedTasks = new AtomicLong();
			activeThreads = new AtomicLong();
		}
	}

	/**
	 * @see ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, TimeUnit, BlockingQueue, ThreadFactory, RejectedExecutionHandler)
	 */
	public AFThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, Adept2ThreadFactory threadFactory, RejectedExecutionHandler handler, int queueLimit)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);

		this.name = threadFactory.getNamePrefix();
		this.logger = threadFactory.getLogger();

		// No call stack by default
		this.executeCallStack = null;
		this.queueLimit = queueLimit;

		// initialize statistics
		{
			singleThreadPool = corePoolSize == 1 && maximumPoolSize == 1;
			submittedTasks = new AtomicLong();
			completedTasks = new AtomicLong();
			activeThreads = new AtomicLong();
		}
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r)
	{
		this.activeThreads.incrementAndGet();
		this.renameThread(t, PREFIX_ACTIVE);
		// in case we want to know call stack of execute:
		if (null != this.executeCallStack)
		{
			// The map is a plain HashMap, so every access holds this monitor; the volatile read
			// above only skips the lock when tracing is off.
			synchronized (this)
			{
				String msg = null != this.executeCallStack ? this.executeCallStack.remove(r) : null;
				if (null != msg)
				{
					// The message still holds one %s (from %%s in execute), filled here with the
					// executing thread's name.
					msg = String.format(msg, t.getName());
					this.logger.fine(msg);
				}
			}
		}
		super.beforeExecute(t, r);
	}

	@Override
	public void execute(Runnable command)
	{
		this.submittedTasks.incrementAndGet();

		// in case we want to know the call stack here:
		if (null != this.executeCallStack)
		{
			synchronized (this)
			{
				// %%s survives this first format as %s so beforeExecute can insert the worker
				// thread name later.
				String msg = "Thread '%%s' is about to execute a runnable enqueued from thread '%s' from:\n%s";
				Thread t = Thread.currentThread();
				String stackString = StackTraceTools.stackTracesToString(t.getStackTrace());
				msg = String.format(msg, t.getName(), stackString);
				// Stored before super.execute because a worker may start the task and look up this
				// entry at once.
				if (null != this.executeCallStack)
					this.executeCallStack.put(command, msg);
			}
		}

		super.execute(command);

		// logs statistics about the queue if requirements are met (see class documentation for details):
		int queueSize = this.getQueue().size();
		// An empty queue never logs; 0 is a multiple of every interval and would otherwise always
		// match.
		if (queueSize > 0)
		{
			// these are not fixed but depend on the queue limit or the maximum size and the core size:
			long checkSize;
			// long so checkSize * 2 cannot overflow int. Example with queueLimit 100: WARNING at
			// 100, FINE at 50 and 150, SEVERE at 200, 300, ...
			int halfCheckSize;
			if (this.queueLimit > 0)
			{
				checkSize = this.queueLimit;
				halfCheckSize = this.queueLimit / 2;
			}
			else if (!this.singleThreadPool)
			{
				checkSize = this.getMaximumPoolSize();
				halfCheckSize = this.getCorePoolSize();
			}
			else
			{
				checkSize = 150;
				halfCheckSize = 75;
			}
			Level level = null;
			// checkSize is always > 0 (positive limit, ThreadPoolExecutor's positive max size, or
			// 150), so the modulo cannot divide by zero.
			if (queueSize % checkSize == 0)// queue size is a multiple of the check interval
			{
				// Give warning should queue continue to grow.
				if (queueSize >= checkSize * 2)
					level = Level.SEVERE;
				else
					level = Level.WARNING;
			}
			else if (halfCheckSize > 0 && queueSize % halfCheckSize == 0)// queue size is a multiple of the fine interval
			{
				// halfCheckSize can be 0 (queueLimit 1, core size 0), which the guard above
				// excludes.
				level = Level.FINE;
			}

			// The isLoggable check avoids building the statistics string when it would be dropped.
			if (level != null && this.logger.isLoggable(level))
			{
				this.logPoolStatistics(level, command, queueSize);
			}
		}
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value)
	{
		RunnableFuture<T> ret = super.newTaskFor(runnable, value);
		// Tasks from submit() are wrapped in LoggingFuture; logPoolStatistics unwraps them again.
		return new LoggingFuture<T>(ret, false, this.logger);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable)
	{
		RunnableFuture<T> ret = super.newTaskFor(callable);
		return new LoggingFuture<T>(ret, true, this.logger);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		// afterExecute is called on the worker thread, so the current thread is the one renamed in
		// beforeExecute.
		super.afterExecute(r, t);
		this.renameThread(Thread.currentThread(), PREFIX_IDLE);
		this.activeThreads.decrementAndGet();
		this.completedTasks.incrementAndGet();
	}

	/**
	 * Sets {@code newPrefix} as the prefix of the given thread's name. The old prefix is stripped of.
	 * 
	 * @param thread
	 *            Thread to be renamed
	 * @param newPrefix
	 *            New prefix
	 */
	private void renameThread(Thread thread, String newPrefix)
	{
		// The name must have at least PREFIX_LENGTH characters or substring throws; the first
		// PREFIX_LENGTH characters are dropped whatever they are.
		thread.setName(newPrefix + thread.getName().substring(PREFIX_LENGTH));
	}

	/**
	 * Logs internal statistics of the PoolExecutor.
	 * 
	 * @param level
	 *            Log Level of the message
	 * @param command
	 *            Command that caused the log request
	 * @param queueSize
	 *            Size of the internal queue
	 */
	private void logPoolStatistics(Level level, Runnable command, int queueSize)
	{
		// Log the task the caller submitted rather than its wrapper.
		if (command instanceof LoggingFuture<?>)
			command = ((LoggingFuture<?>) command).getWrappedFutureRunnable();

		String msg = String.format(
				"Pool statistics after accepting runnable '%s' by thread '%s'\n" + 
				"CorePoolSize: %,d, (Current)PoolSize: %,d, MaxPoolSize: %,d, ActiveThreads: %,d, CompletedTasks: %,d, SubmittedTasks: %,d, QueueSize: %,d",
				command, this.name, this.getCorePoolSize(), this.getPoolSize(), this.getMaximumPoolSize(), this.activeThreads.get(),
				this.completedTasks.get(), this.submittedTasks.get(), queueSize);
		this.logger.log(level, msg);
	}

	/**
	 * Updates the limit that is used for warning about full queues.
	 * 
	 * @param limit
	 *            The new limit
	 */
	public void updateQueueLimit(int limit)
	{
		if (this.logger.isLoggable(Level.FINE))
		{
			String msg = "Update queue limit of %s from '%d' to '%d'.";
			msg = String.format(msg, this.name, this.queueLimit, limit);
			this.logger.fine(msg);
		}
		// queueLimit is not volatile and is set without a lock; execute reads it without
		// synchronization.
		this.queueLimit = limit;
	}

	/**
	 * Forces this implementation to generate and log a String representation of the current execute call stack when the {@link #execute(Runnable)} method is called and when the spawned thread is about to execute the runnable.
	 * 
	 * @param logExecuteCallStack
	 *            Whether to enable or disable logging the stack.
	 * @return {@code true} if it was enabled before, {@code false} otherwise.
	 */
	public synchronized boolean setLogExecuteCallStack(boolean logExecuteCallStack)
	{
		// Returns the previous state. Enabling replaces the map with an empty one, dropping
		// pending entries.
		boolean ret = null != this.executeCallStack;
		// use map only if logging is fine enough
		if (logExecuteCallStack && this.logger.isLoggable(Level.FINE))
			this.executeCallStack = new HashMap<Runnable, String>();
		else
			this.executeCallStack = null;
		return ret;
	}
}
