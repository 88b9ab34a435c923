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
 * This thread pool executor enhances the {@link ThreadPoolExecutor} in the
 * following way:
 * <ul>
 * <li>Reports problems with queue length and pool sizes to the logger in charge
 * upon completion or submission.</li>
 * <li>Renames threads to make it transparent if they are currently executing
 * something or idle.</li>
 * <li>Provides a simple way to kill all threads of the pool after a certain idle
 * time (see {@link #allowCoreThreadTimeOut(boolean)})</li>
 * <li>Allows for simple log output of scheduling and descheduling of threads
 * (see {@link #setLogExecuteCallStack(boolean)})</li>
 * <li>Enables limiting a pools queue manually (see
 * {@link #updateQueueLimit(int)}).</li>
 * </ul>
 * <p>
 * Furthermore, this executor wraps submitted tasks in a {@link RunnableFuture}
 * named {@link LoggingFuture}.
 * </p>
 * <p>
 * By default this executor uses {@link Level#ALL} as a minimum threshold for
 * logging warnings on queue lengths.
 * </p>
 * Use {@link #updateQueueLimit(int)} to get message when the queue limit is
 * reached. Unused if less than 1.
 */
public class AFThreadPoolExecutor extends ThreadPoolExecutor {
        /**
         * HYSTERESIS determines %value which forbids repeated logging of the same event
         * until it goes below a certain level.
         */
        protected static final float HYSTERESIS = 0.2f;
        private final String name;
        private final Logger logger;
        /**
         * Null while call stack logging is off. The map is only read and updated under the lock on
         * this executor, the same monitor setLogExecuteCallStack uses.
         */
        private volatile Map<Runnable, String> executeCallStack;
        /**
         * Values below 1 make recalculateLogLimits derive the thresholds from the pool sizes, or
         * use the fixed single thread values. After construction it is written only under
         * thresholdSync.
         */
        private int queueLimitPoolStatistics;
        private final int minLogLevelPoolStatistics;
        /**
         * Fixed at construction from the initial sizes. Later calls to setCorePoolSize or
         * setMaximumPoolSize do not change it.
         */
        private final boolean singleThreadPool;
        /**
         * Thresholds compared with the queue size in logPoolStatistics. They are read and written
         * under thresholdSync.
         */
        private int upperLimit;
        private int lowerLimit;
        private final Object thresholdSync;
        /**
         * Reason code and queue size of the last logged message. Integer.MIN_VALUE means nothing
         * has been logged since the last recalculation, so the next hit may be logged.
         */
        private int lastLogReason;
        private int lastLogQueueSize;
        /**
         * These counters only feed the statistics message. submittedTasks also counts execute
         * calls that were rejected.
         */
        protected final AtomicLong submittedTasks;
        protected final AtomicLong completedTasks;
        protected final AtomicLong activeThreads;
        /**
         * This is the prefix that is applied to all threads of this pool that are currently idle.
         * Modifications need to be made in {@link #renameThread(Thread, String)}
         * as well.
         */
        static final String PREFIX_IDLE = "[IDL]";
        /**
         * This is the prefix that is applied to all threads of this pool that are currently not idle.
         * Modifications need to be made in {@link #renameThread(Thread, String)}
         * as well.
         */
        static final String PREFIX_ACTIVE = "[ACT]";
        /**
         * renameThread cuts this many characters off the current name. Both prefixes must keep the
         * same length (five characters each), and every pool thread name must start with one of
         * them.
         */
        static final int PREFIX_LENGTH = PREFIX_IDLE.length();

        /**
         * Do not use {@link Executors#newFixedThreadPool(int, ThreadFactory)} as it
         * leads to hard to find bugs when the queue gets unlimited in case of too many
         * refused tasks. Use this utility to create static thread pools instead.
         * Use the parameters for queue limit as well. Values less than <code>1</code>
         * mean that the limits are derived from the pool sizes. The message is
         * delegated to the logger of the {@link Adept2ThreadFactory} with a default
         * minimum {@link Level} {@link Level#ALL}.
         * 
         * @param corePoolSize
         *            the minimum thread pool size to allow for a set of fixed threads -
         *            1/4 of available processors is a good start on configuration.
         * @param maximumPoolSize
         *            the maximum thread pool size to prevent too many being spawned -
         *            1/4 of available processors is a good start on configuration.
         * @param keepAliveTime
         *            time to keep threads alive while being idle. this shouldn't be
         *            set to priorly short to prevent the creation of new threads as
         *            this could cause performance to go down the hill.
         * @param workQueue
         *            the work queue to use for scheduling tasks
         * @param threadFactory
         *            the thread factory to use for creating new threads
         * @param queueLimitPoolStatistics
         *            a limit to not exceed for the task queue. as soon as it is passed
         *            you will receive a corresponding warning from the thread pool. set
         *            values should be greater than a few hundreds.
         * @throws IllegalArgumentException
         *             if one of the following holds:<br>
         *             {@code corePoolSize < 0}<br>
         *             {@code keepAliveTime < 0}<br>
         *             {@code maximumPoolSize <= 0}<br>
         *             {@code maximumPoolSize < corePoolSize}
         * @throws NullPointerException
         *             if {@code workQueue} or {@code threadFactory} is null
         */
        public AFThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                        BlockingQueue<Runnable> workQueue, Adept2ThreadFactory threadFactory,
                        int queueLimitPoolStatistics) {
                // Minimum level ALL lets every threshold message pass this filter. The logger's
                // own level still applies.
                this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory,
                                queueLimitPoolStatistics, Level.ALL);
        }

        /**
         * Do not use {@link Executors#newFixedThreadPool(int, ThreadFactory)} as it
         * leads to hard to find bugs when the queue gets unlimited in case of too many
         * refused tasks. Use this utility to create static thread pools instead.
         * Use the parameters for queue limit as well. Values less than <code>1</code>
         * mean that the limits are derived from the pool sizes. The message will be
         * logged with this minimum log level.
         * 
         * @param corePoolSize
         *            the minimum thread pool size to allow for a set of fixed threads -
         *            1/4 of available processors is a good start on configuration.
         * @param maximumPoolSize
         *            the maximum thread pool size to prevent too many being spawned -
         *            1/4 of available processors is a good start on configuration.
         * @param keepAliveTime
         *            time to keep threads alive while being idle. this shouldn't be
         *            set to priorly short to prevent the creation of new threads as
         *            this could cause performance to go down the hill.
         * @param workQueue
         *            the work queue to use for scheduling tasks
         * @param threadFactory
         *            the thread factory to use for creating new threads
         * @param queueLimitPoolStatistics
         *            a limit to not exceed for the task queue. as soon as it is passed
         *            you will receive a corresponding warning from the thread pool. set
         *            values should be greater than a few hundreds.
         * @param minLogLevelPoolStatistics
         *            the minimum level used for pool statistics logging.
         * @throws IllegalArgumentException
         *             if one of the following holds:<br>
         *             {@code corePoolSize < 0}<br>
         *             {@code keepAliveTime < 0}<br>
         *             {@code maximumPoolSize <= 0}<br>
         *             {@code maximumPoolSize < corePoolSize}
         * @throws NullPointerException
         *             if {@code workQueue} or {@code threadFactory} is null
         */
        public AFThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                        BlockingQueue<Runnable> workQueue, Adept2ThreadFactory threadFactory,
                        int queueLimitPoolStatistics, Level minLogLevelPoolStatistics) {
                super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
                name = threadFactory.getNamePrefix();
                logger = threadFactory.getLogger();
                executeCallStack = null;
                this.queueLimitPoolStatistics = queueLimitPoolStatistics;
                // Only the numeric value is kept and compared with the level of each statistics
                // message. A null level fails here with a NullPointerException.
                this.minLogLevelPoolStatistics = minLogLevelPoolStatistics.intValue();
                // A pool with exactly one core and one maximum thread uses fixed log limits
                // instead of limits derived from its sizes.
                singleThreadPool = corePoolSize == 1 && maximumPoolSize == 1;
                thresholdSync = new Object();
                submittedTasks = new AtomicLong();
                completedTasks = new AtomicLong();
                activeThreads = new AtomicLong();
                // Must run after queueLimitPoolStatistics and singleThreadPool are assigned,
                // because it reads both. It must also follow super, because it reads the pool
                // sizes.
                recalculateLogLimits();
        }

        /**
         * Do not use {@link Executors#newFixedThreadPool(int, ThreadFactory)} as it
         * leads to hard to find bugs when the queue gets unlimited in case of too many
         * refused tasks. Use this utility to create static thread pools instead.
         * Use the parameters for queue limit as well. Values less than <code>1</code>
         * mean that the limits are derived from the pool sizes. The message is
         * delegated to the logger of the {@link Adept2ThreadFactory} with a default
         * minimum {@link Level} {@link Level#ALL}.
         *
         * @param corePoolSize
         *            the minimum thread pool size to allow for a set of fixed threads -
         *            1/4 of available processors is a good start on configuration.
         * @param maximumPoolSize
         *            the maximum thread pool size to prevent too many being spawned -
         *            1/4 of available processors is a good start on configuration.
         * @param keepAliveTime
         *            time to keep threads alive while being idle. this shouldn't be
         *            set to priorly short to prevent the creation of new threads as
         *            this could cause performance to go down the hill.
         * @param workQueue
         *            the work queue to use for scheduling tasks
         * @param threadFactory
         *            the thread factory to use for creating new threads
         * @param handler
         *            the handler to use when execution is blocked because the thread
         *            bounds and queue capacities are reached
         * @param queueLimitPoolStatistics
         *            a limit to not exceed for the task queue. as soon as it is passed
         *            you will receive a corresponding warning from the thread pool. set
         *            values should be greater than a few hundreds.
         * @throws IllegalArgumentException
         *             if one of the following holds:<br>
         *             {@code corePoolSize < 0}<br>
         *             {@code keepAliveTime < 0}<br>
         *             {@code maximumPoolSize <= 0}<br>
         *             {@code maximumPoolSize < corePoolSize}
         * @throws NullPointerException
         *             if {@code workQueue} or {@code threadFactory} or
         *             {@code handler} is null
         */
        public AFThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                        BlockingQueue<Runnable> workQueue, Adept2ThreadFactory threadFactory,
                        RejectedExecutionHandler handler, int queueLimitPoolStatistics) {
                this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler,
                                queueLimitPoolStatistics, Level.ALL);
        }

        /**
         * Do not use {@link Executors#newFixedThreadPool(int, ThreadFactory)} as it
         * leads to hard to find bugs when the queue gets unlimited in case of too many
         * refused tasks. Use this utility to create static thread pools instead.
         * Use the parameters for queue limit as well. Values less than <code>1</code>
         * mean that the limits are derived from the pool sizes. The message will be
         * logged with this minimum log level.
         *
         * @param corePoolSize
         *            the minimum thread pool size to allow for a set of fixed threads -
         *            1/4 of available processors is a good start on configuration.
         * @param maximumPoolSize
         *            the maximum thread pool size to prevent too many being spawned -
         *            1/4 of available processors is a good start on configuration.
         * @param keepAliveTime
         *            time to keep threads alive while being idle. this shouldn't be
         *            set to priorly short to prevent the creation of new threads as
         *            this could cause performance to go down the hill.
         * @param workQueue
         *            the work queue to use for scheduling tasks
         * @param threadFactory
         *            the thread factory to use for creating new threads
         * @param handler
         *            the handler to use when execution is blocked because the thread
         *            bounds and queue capacities are reached
         * @param queueLimitPoolStatistics
         *            a limit to not exceed for the task queue. as soon as it is passed
         *            you will receive a corresponding warning from the thread pool. set
         *            values should be greater than a few hundreds.
         * @param minLogLevelPoolStatistics
         *            the minimum level used for pool statistics logging.
         * @throws IllegalArgumentException
         *             if one of the following holds:<br>
         *             {@code corePoolSize < 0}<br>
         *             {@code keepAliveTime < 0}<br>
         *             {@code maximumPoolSize <= 0}<br>
         *             {@code maximumPoolSize < corePoolSize}
         * @throws NullPointerException
         *             if {@code workQueue} or {@code threadFactory} or
         *             {@code handler} is null
         */
        public AFThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                        BlockingQueue<Runnable> workQueue, Adept2ThreadFactory threadFactory,
                        RejectedExecutionHandler handler, int queueLimitPoolStatistics, Level minLogLevelPoolStatistics) {
                super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
                name = threadFactory.getNamePrefix();
                logger = threadFactory.getLogger();
                executeCallStack = null;
                this.queueLimitPoolStatistics = queueLimitPoolStatistics;
                this.minLogLevelPoolStatistics = minLogLevelPoolStatistics.intValue();
                singleThreadPool = corePoolSize == 1 && maximumPoolSize == 1;
                thresholdSync = new Object();
                submittedTasks = new AtomicLong();
                completedTasks = new AtomicLong();
                activeThreads = new AtomicLong();
                // Same ordering rule as the other full constructor: every field it reads is
                // already assigned.
                recalculateLogLimits();
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
                // Counted and renamed before the call stack message is formatted, so the message
                // carries the "[ACT]" name of the executing thread.
                activeThreads.incrementAndGet();
                renameThread(t, PREFIX_ACTIVE);
                if (executeCallStack != null) {
                        synchronized (this) {
                                // Removing the entry keeps the map from growing with executed
                                // tasks. A task that never reaches a worker keeps its entry until
                                // logging is switched off or on again.
                                String msg = executeCallStack != null ? executeCallStack.remove(r) : null;
                                if (msg != null) {
                                        // The stored text still holds one "%s" (written as "%%s"
                                        // in execute), which is filled with the executing thread
                                        // name here.
                                        msg = String.format(msg, t.getName());
                                        logger.fine(msg);
                                }
                        }
                }
                super.beforeExecute(t, r);
        }

        /**
         * Executes the given task sometime in the future. The task may execute in a new
         * thread or in an existing pooled thread. If the task cannot be submitted for
         * execution, either because this executor has been shutdown or because its
         * capacity has been reached, the task is handled by the current
         * {@link RejectedExecutionHandler}.
         *
         * @param command
         *            the task to execute
         * @throws RejectedExecutionException
         *             at discretion of {@code RejectedExecutionHandler}, if task
         *             cannot be accepted for execution
         * @throws NullPointerException
         *             if {@code command} is null
         */
        @Override
        public void execute(Runnable command) {
                // Incremented before super.execute, so a task rejected by the handler is still
                // counted.
                submittedTasks.incrementAndGet();
                if (executeCallStack != null) {
                        synchronized (this) {
                                // The first format turns "%%s" into "%s", which beforeExecute
                                // fills in later. The two plain "%s" take the submitting thread
                                // name and its stack trace.
                                String msg = "Thread '%%s' is about to execute a runnable enqueued from thread '%s' from:\n%s";
                                Thread t = Thread.currentThread();
                                String stackString = StackTraceTools.stackTracesToString(t.getStackTrace());
                                msg = String.format(msg, t.getName(), stackString);
                                // Keyed by the exact runnable handed to super.execute, which is
                                // the object beforeExecute later receives.
                                if (executeCallStack != null) {
                                        executeCallStack.put(command, msg);
                                }
                        }
                }
                super.execute(command);
                // Runs after enqueueing, so the measured queue size includes this task. Uses the
                // unreduced thresholds.
                logPoolStatistics(command, false);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
                RunnableFuture<T> ret = super.newTaskFor(runnable, value);
                // Every task created through submit or invokeAll is wrapped, so logPoolStatistics
                // unwraps LoggingFuture to show the original task.
                return new LoggingFuture<>(ret, false, logger);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
                RunnableFuture<T> ret = super.newTaskFor(callable);
                return new LoggingFuture<>(ret, true, logger);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
                // Runs after super. The statistics check uses the thresholds lowered by
                // HYSTERESIS.
                super.afterExecute(r, t);
                renameThread(Thread.currentThread(), PREFIX_IDLE);
                activeThreads.decrementAndGet();
                completedTasks.incrementAndGet();
                logPoolStatistics(r, true);
        }

        private void renameThread(Thread t, String newPrefix) {
                // Swaps the first PREFIX_LENGTH characters, e.g. "[IDL]worker-3" becomes
                // "[ACT]worker-3". A name shorter than PREFIX_LENGTH throws
                // StringIndexOutOfBoundsException.
                t.setName(new StringBuilder(newPrefix).append(t.getName().substring(PREFIX_LENGTH)).toString());
        }

        @Override
        public void setCorePoolSize(int corePoolSize) {
                // Limits are recomputed only when they are derived from the pool sizes. An
                // explicit queue limit or a single thread pool keeps its thresholds. Recomputing
                // also resets the repeat suppression.
                super.setCorePoolSize(corePoolSize);
                synchronized (thresholdSync) {
                        if (!singleThreadPool && queueLimitPoolStatistics <= 0) {
                                recalculateLogLimits();
                        }
                }
        }

        @Override
        public void setMaximumPoolSize(int maximumPoolSize) {
                // Same rule as setCorePoolSize: only derived limits follow the new maximum.
                super.setMaximumPoolSize(maximumPoolSize);
                synchronized (thresholdSync) {
                        if (!singleThreadPool && queueLimitPoolStatistics <= 0) {
                                recalculateLogLimits();
                        }
                }
        }

        /**
         * This sets a new limit for logging warnings and adjusts the hysteresis
         * accordingly.
         * 
         * @param limit
         *            the value to set.
         */
        public void updateQueueLimit(int limit) {
                // A limit below 1 switches back to derived limits, or to the fixed single thread
                // limits. The swap and the recalculation happen together under thresholdSync. The
                // log message is written outside the lock.
                int oldLimit;
                synchronized (thresholdSync) {
                        oldLimit = queueLimitPoolStatistics;
                        queueLimitPoolStatistics = limit;
                        recalculateLogLimits();
                }
                if (logger.isLoggable(Level.FINE)) {
                        String msg = "Update queue limit of %s from '%d' to '%d'.";
                        msg = String.format(msg, name, oldLimit, limit);
                        logger.fine(msg);
                }
        }

        /**
         * Callers hold thresholdSync, except the constructors, where no other thread can see the
         * executor yet. Resets the repeat suppression so the next threshold hit is logged.
         */
        protected void recalculateLogLimits() {
                if (queueLimitPoolStatistics > 0) {
                        /*
                         * In this case limits should be set to the low and high watermark of the
                         * limit.
                         */
                        upperLimit = queueLimitPoolStatistics;
                        // Integer division: a limit of 401 gives upper 401 and lower 200. A limit
                        // of 1 gives lower 0, which never fires because an empty queue is not
                        // checked.
                        lowerLimit = queueLimitPoolStatistics / 2;
                } else {
                        // Example: core 4 and maximum 8 give lower 4 and upper 8. With core equal
                        // to maximum both limits are the same, and the upper check always matches
                        // first.
                        if (!singleThreadPool) {
                                /* upper limit is reached when queue reaches maximum pool size */
                                upperLimit = getMaximumPoolSize();
                                /* lower limit is reached when queue reaches core pool size */
                                lowerLimit = getCorePoolSize();
                        } else {
                                /* Fixed limits for single thread pools */
                                upperLimit = 150;
                                // Used only when no explicit limit is set and the pool has exactly
                                // one core and one maximum thread.
                                lowerLimit = 75;
                        }
                }
                lastLogReason = Integer.MIN_VALUE;
                lastLogQueueSize = Integer.MIN_VALUE;
        }

        protected void logPoolStatistics(Runnable command, boolean afterExecute) {
                // Read outside thresholdSync, so the size may already have changed when it is
                // compared.
                int queueSize = getQueue().size();
                /*
                 * Here we should show the log message only if the reason to show it has not
                 * been triggered before or if it now got below a certain level.
                 */
                Level level = null;
                // An empty queue never logs, so a threshold of 0 is never hit.
                if (queueSize > 0) {
                        String threshold = null;
                        String direction;
                        String task;
                        // Stays equal to lastLogReason when no threshold matches. In that case
                        // level is null and nothing is logged anyway.
                        int logReason = lastLogReason;
                        boolean logRequired;
                        synchronized (thresholdSync) {
                                int upper;
                                int lower;
                                if (afterExecute) {
                                        // On completion each threshold is lowered by 20 % of
                                        // itself, at least by 1, so a falling queue is reported
                                        // below the point where it was reported rising. Example:
                                        // upperLimit 400 gives 320 and lowerLimit 200 gives 160.
                                        // upperLimit 3 gives 2.
                                        upper = upperLimit - Math.max(1, (int) Math.floor(upperLimit * HYSTERESIS));
                                        lower = lowerLimit - Math.max(1, (int) Math.floor(lowerLimit * HYSTERESIS));
                                        direction = "goes below";
                                        task = "completing";
                                } else {
                                        upper = upperLimit;
                                        lower = lowerLimit;
                                        direction = "hits";
                                        task = "accepting";
                                }
                                /* Note that we need to wait for hitting doubleUpper so don't use <= */
                                if (2 * upper == queueSize) {
                                        level = Level.SEVERE;
                                        // The message shows the configured limits, not the reduced
                                        // ones. With upperLimit 400, a completion hit at 640 still
                                        // reads 800.
                                        threshold = String.format("double upper limit (%1$,d)", 2 * upperLimit);
                                        // Reason codes: 0 lower, 1 upper, 2 double upper, plus 4
                                        // when completing. This gives 0–2 for submission and 4–6
                                        // for completion.
                                        logReason = 2 + (afterExecute ? 4 : 0);
                                } else if (upper == queueSize) {
                                        level = Level.WARNING;
                                        threshold = String.format("upper limit (%1$,d)", upperLimit);
                                        logReason = 1 + (afterExecute ? 4 : 0);
                                } else if (lower == queueSize) {
                                        level = Level.FINE;
                                        threshold = String.format("lower limit (%1$,d)", lowerLimit);
                                        logReason = 0 + (afterExecute ? 4 : 0);
                                }
                                // Logs only if both the reason and the queue size differ from the
                                // last logged message. Repeated hits of the same threshold in the
                                // same direction stay silent until another threshold is logged or
                                // the limits are recalculated.
                                logRequired = level != null && minLogLevelPoolStatistics <= level.intValue()
                                                && logger.isLoggable(level)
                                                && lastLogReason != logReason && lastLogQueueSize != queueSize;
                                if (logRequired) {
                                        /*
                                         * If we log, remember reason and queue size to suppress repeated logging.
                                         */
                                        lastLogReason = logReason;
                                        // Stored under thresholdSync together with the decision,
                                        // so two threads hitting the same threshold at once log
                                        // only one message.
                                        lastLogQueueSize = queueSize;
                                }
                        }
                        // Formatting and logging happen outside the lock.
                        if (logRequired) {
                                if (command instanceof LoggingFuture) {
                                        // Shows the wrapped task instead of the future wrapper.
                                        command = ((LoggingFuture<?>) command).getWrappedFutureRunnable();
                                }
                                String msg = "Pool '%1$s' %2$s threshold '%3$s' after %4$s runnable '%5$s'\nCorePoolSize: %6$,d, (Current)PoolSize: %7$,d, MaxPoolSize: %8$,d, ActiveThreads: %9$,d, CompletedTasks: %10$,d, SubmittedTasks: %11$,d, QueueSize: %12$,d";
                                msg = String.format(msg, name, direction, threshold, task, command,
                                                Integer.valueOf(getCorePoolSize()), Integer.valueOf(getPoolSize()),
                                                Integer.valueOf(getMaximumPoolSize()), Long.valueOf(activeThreads.get()),
                                                Long.valueOf(completedTasks.get()), Long.valueOf(submittedTasks.get()),
                                                Integer.valueOf(queueSize));
                                logger.log(level, msg);
                        }
                }
        }

        /**
         * Enables or disables logging the execute call stack for matching tasks with
         * threads. Call of this method will synchronize on the executor.
         *
         * @param logExecuteCallStack
         *            <code>true</code> to enable call stack logging, otherwise
         *            <code>false</code>.
         * @return <code>false</code> if logging was previously disabled otherwise
         *         <code>true</code>.
         */
        public synchronized boolean setLogExecuteCallStack(boolean logExecuteCallStack) {
                // Reports the previous state, whether or not enabling succeeds.
                boolean ret = executeCallStack != null;
                // Capture is enabled only if FINE is loggable at the time of this call. Otherwise
                // a request to enable turns capture off.
                if (logExecuteCallStack && logger.isLoggable(Level.FINE)) {
                        // A fresh map drops all entries recorded before.
                        executeCallStack = new HashMap<>();
                } else {
                        executeCallStack = null;
                }
                return ret;
        }

}
