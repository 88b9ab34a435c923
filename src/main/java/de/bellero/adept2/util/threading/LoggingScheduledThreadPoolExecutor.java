package de.bellero.adept2.util.threading;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Scheduled pool that can wrap tasks in logging wrappers, decorates one-shot tasks with
 * LoggingScheduledFuture and marks each worker's name with "[ACT]" or "[IDL]".
 */
public class LoggingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    protected final Logger logger;

    protected final boolean continueRegularAfterException;

    /**
     * Threads currently inside scheduleAtFixedRate or scheduleWithFixedDelay. The superclass calls
     * decorateTask on the scheduling thread, so membership tells decorateTask the task is
     * periodic. The set is concurrent because several threads may schedule at once.
     */
    protected final Collection<Thread> periodicScheduler;

    public LoggingScheduledThreadPoolExecutor(int corePoolSize, Adept2ThreadFactory threadFactory, boolean continueRegularAfterException) {
        super(corePoolSize,threadFactory);
        // Tasks log to the same logger as the factory that creates the workers.
        logger = threadFactory.getLogger();
        this.continueRegularAfterException = continueRegularAfterException;
        periodicScheduler = Collections.newSetFromMap(new ConcurrentHashMap<Thread,Boolean>());
    }

    public LoggingScheduledThreadPoolExecutor(int corePoolSize, Adept2ThreadFactory threadFactory, RejectedExecutionHandler handler, boolean continueRegularAfterException) {
        super(corePoolSize,threadFactory,handler);
        logger = threadFactory.getLogger();
        this.continueRegularAfterException = continueRegularAfterException;
        periodicScheduler = Collections.newSetFromMap(new ConcurrentHashMap<Thread,Boolean>());
    }

    /**
     * Schedules the handed in task to execute after the given delay. Any
     * exceptions that may occur when executing the task may or may not be
     * logged.
     *
     * @param task            The task to execute.
     * @param delay           the time from now to delay execution.
     * @param unit            the time unit of the delay parameter.
     * @param logException    Indicates if any potential occurring
     *                        {@link RuntimeException} shall be logged as
     *                        {@link Level#SEVERE}.
     * @param rethrowException Indicates if any potential occurring
     *                        {@link RuntimeException} shall be rethrown after
     *                        logging to prevent further executions.
     * @return                A {@link ScheduledFuture} representing pending
     *                            completion of the task and whose {@code get()}
     *                            method will return {@code null} upon completion.
     * @throws RejectedExecutionException If the task cannot be scheduled for
     *                            execution.
     * @throws NullPointerException       If task is null.
     * @see ScheduledThreadPoolExecutor#schedule(Runnable,long,TimeUnit)
     */
    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit, boolean logException, boolean rethrowException) {
        // Goes through the inherited schedule, which calls decorateTask, so the returned future is
        // a LoggingScheduledFuture as well.
        return schedule(wrapRunnable(task,logException,rethrowException),delay,unit);
    }

    /**
     * Schedules the handed in task to execute after the given delay. Any
     * exceptions that may occur when executing the task may be logged.
     *
     * @param callable        The callable to execute.
     * @param delay           the time from now to delay execution.
     * @param unit            the time unit of the delay parameter.
     * @param logException    Indicates if any potential occurring
     *                        {@link RuntimeException} shall be logged as
     *                        {@link Level#SEVERE}. Like an uncaught exception
     *                        in a thread, the occurring exception would get
     *                        lost forever if it was not caught and logged.
     * @return                A {@link ScheduledFuture} that can be used to
     *                            extract result or cancel.
     * @throws RejectedExecutionException If the task cannot be scheduled for
     *                            execution.
     * @throws NullPointerException If callable is null.
     * @see ScheduledThreadPoolExecutor#schedule(Callable,long,TimeUnit)
     */
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit, boolean logException) {
        // Callables always rethrow so the future's get() still reports the failure after logging.
        return schedule(wrapCallable(callable,logException,true),delay,unit);
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * <b>IMPORTANT:</b> The caller has the responsibility that the wrapped
     * {@link Runnable} doesn't throw a {@link RuntimeException}, because it is
     * freshly scheduled in case of success (periodically) or failure (in a
     * one-shot manner).
     */
    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        // Mark the current thread so that decorating the future knows that a periodic task is scheduled.
        periodicScheduler.add(Thread.currentThread());
        try {
            // With continueRegularAfterException the wrapper logs and swallows exceptions so the
            // period goes on. Otherwise no wrapper is added, and a thrown exception ends further
            // runs as usual for a periodic task.
            return super.scheduleAtFixedRate(wrapRunnable(command,continueRegularAfterException,!continueRegularAfterException),initialDelay,period,unit);
        } finally {
            // Unmarked even if scheduling fails, so later one-shot tasks from this thread are not
            // treated as periodic.
            periodicScheduler.remove(Thread.currentThread());
        }
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        // Mark the current thread so that decorating the future knows that a periodic task is scheduled.
        periodicScheduler.add(Thread.currentThread());
        try {
            return super.scheduleWithFixedDelay(wrapRunnable(command,continueRegularAfterException,!continueRegularAfterException),initialDelay,delay,unit);
        } finally {
            periodicScheduler.remove(Thread.currentThread());
        }
    }

    /**
     * Executes the given command at some time in the future. Depending on the
     * parameters, a {@link RuntimeException} occurring while executing the task
     * is logged; it is not rethrown. If logging is not requested, the given
     * {@link Runnable} must not throw a {@link RuntimeException}. It MUST log
     * its own occurred exceptions in this case.
     *
     * @param command      the task to execute.
     * @param logException Indicates if any potential occurring
     *                     {@link RuntimeException} shall be logged as
     *                     {@link Level#SEVERE}.
     * @throws RejectedExecutionException If the task cannot be scheduled for
     *                                    execution.
     * @throws NullPointerException       If command is null.
     * @see ThreadPoolExecutor#execute(Runnable)
     */
    public void execute(Runnable command, boolean logException) {
        // No rethrow: execute offers no future that could receive the exception.
        super.execute(wrapRunnable(command,logException,false));
    }

    /**
     * see {@link LoggingScheduledThreadPoolExecutor#execute(Runnable)}
     */
    public Future<?> submit(Runnable task, boolean logException, boolean rethrowException) {
        // Like all submit variants, this reaches decorateTask via the inherited methods.
        return submit(wrapRunnable(task,logException,rethrowException));
    }

    /**
     * see {@link LoggingScheduledThreadPoolExecutor#execute(Runnable)}
     */
    public <T> Future<T> submit(Runnable task, T result, boolean logException) {
        return submit(wrapRunnable(task,logException,true),result);
    }

    /**
     * see {@link LoggingScheduledThreadPoolExecutor#execute(Runnable)}
     */
    public <T> Future<T> submit(Callable<T> task, boolean logException) {
        return submit(wrapCallable(task,logException,true));
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {
        RunnableScheduledFuture<V> ret;
        // Periodic tasks keep the plain superclass decoration.
        if (periodicScheduler.contains(Thread.currentThread())) {
            // The caller has the responsibility that the wrapped Runnable doesn't throw an exception because it is freshly scheduled in case of success or failure.
            ret = super.decorateTask(runnable,task);
        } else {
            ret = new LoggingScheduledFuture<V>(task,false,logger);
        }
        return ret;
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable, RunnableScheduledFuture<V> task) {
        RunnableScheduledFuture<V> ret;
        if (periodicScheduler.contains(Thread.currentThread())) {
            // The caller has the responsibility that the wrapped Callable doesn't throw an exception because it is freshly scheduled in case of success of failure.
            ret = super.decorateTask(callable,task);
        } else {
            ret = new LoggingScheduledFuture<V>(task,true,logger);
        }
        return ret;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // Worker names must start with a prefix of AFThreadPoolExecutor.PREFIX_LENGTH characters;
        // renameThread replaces exactly that many. If that length equals the five characters of
        // "[ACT]", "[IDL]pool-1" becomes "[ACT]pool-1".
        renameThread(t,"[ACT]");
        super.beforeExecute(t,r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r,t);
        // afterExecute runs on the worker itself, so the current thread is the one to rename back
        // to idle.
        renameThread(Thread.currentThread(),"[IDL]");
    }

    /**
     * Without logging, the command is returned unchanged and rethrow has no effect.
     */
    protected Runnable wrapRunnable(Runnable command, boolean loggingRequested, boolean rethrow) {
        Runnable ret = command;
        if (loggingRequested) {
            ret = new ExceptionLoggingRunnable(ret,rethrow,logger);
        }
        return ret;
    }

    protected <V> Callable<V> wrapCallable(Callable<V> command, boolean loggingRequested, boolean rethrow) {
        Callable<V> ret = command;
        if (loggingRequested) {
            ret = new ExceptionLoggingCallable<V>(ret,rethrow,logger);
        }
        return ret;
    }

    private void renameThread(Thread thread, String newPrefix) {
        thread.setName(new StringBuilder(newPrefix).append(thread.getName().substring(AFThreadPoolExecutor.PREFIX_LENGTH)).toString());
    }
}
