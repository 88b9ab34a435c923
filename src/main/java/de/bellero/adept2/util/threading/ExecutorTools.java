package de.bellero.adept2.util.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utilities for creating executor services.
 */
public final class ExecutorTools
{

    /**
     * Waits until all tasks of the specified executor service ended via
     * {@link ExecutorService#awaitTermination(long, TimeUnit)}. Does nothing, if
     * executorService == null.
     * 
     * @param executorService the executor to wait for.
     */
    public static void awaitTermination( ExecutorService executorService )
    {
        // 0 means no shutdownNow and waiting without limit. This method never calls shutdown(), so
        // it returns only for an executor that has already been shut down; otherwise it waits
        // forever.
        awaitTermination( executorService, 0 );
    }

    /**
     * Waits until all tasks of the specified executor service ended via
     * {@link ExecutorService#awaitTermination(long, TimeUnit)}. Calls
     * {@link ExecutorService#shutdownNow()}, if the given timeout ended. Does nothing, if
     * executorService == null.
     *
     * @param executorService the executor to wait for.
     * @param interruptAfter time to wait in milliseconds
     */
    public static void awaitTermination( ExecutorService executorService, long interruptAfter )
    {
        if( executorService == null ) {
            return;
        }

        boolean terminated = false;

        if( interruptAfter > 0 ) {
            try {
                terminated = executorService.awaitTermination( interruptAfter, TimeUnit.MILLISECONDS );
            }
            catch( InterruptedException e ) {}
            if( !terminated ) {
                // shutdownNow interrupts running tasks and drops queued ones. The loop below still
                // waits until the running tasks have actually ended.
                executorService.shutdownNow();
            }
        }

        // Waits in 30 second slices and ignores interrupts, so this returns only once the executor
        // has terminated.
        while( !terminated ) {
            try {
                terminated = executorService.awaitTermination( 30, TimeUnit.SECONDS );
            }
            catch( InterruptedException e ) {
                // don't worry
            }
        }
    }

    /**
     * Creates a new logging executor with the given fixed size and thread name prefix. Uses
     * {@link Adept2ThreadFactory} to create the threads.
     *
     * @param poolSize the fixed size of the thread pool
     * @param name Uses {@link Adept2ThreadFactory} for the threads and thereby the given
     *                 string as prefix for their names.
     * @param logger use this logger for reporting thread errors
     * @param timeout true for using a pool that times out, false for a prestarted pool
     * @return the fully configured and ready to use executor
     */
    public static ExecutorService createExecutor( int poolSize, String name, Logger logger, boolean timeout )
    {
        Adept2ThreadFactory factory = new Adept2ThreadFactory( name, logger );
        return createExecutor( poolSize, factory, timeout );
    }

    /**
     * Creates a new logging executor with the given fixed size and thread name prefix. Uses
     * {@link Adept2ThreadFactory} to create the threads.
     *
     * @param poolSize the fixed size of the thread pool
     * @param name Uses {@link Adept2ThreadFactory} for the threads and thereby the given
     *                 string as prefix for their names.
     * @param logger use this logger for reporting thread errors
     * @param timeout true for using a pool that times out, false for a prestarted pool
     * @param queueLimitPoolStatistics Max. queue size to be used for statistics logging events.
     *                                     Any value < 1 indicates that the pool sizes are to be
     *                                     used as limits.
     * @return the fully configured and ready to use executor
     */
    public static ExecutorService createExecutor( int poolSize, String name, Logger logger, boolean timeout,
        int queueLimitPoolStatistics )
    {
        Adept2ThreadFactory factory = new Adept2ThreadFactory( name, logger );
        return createExecutor( poolSize, factory, timeout, queueLimitPoolStatistics );
    }

    /**
     * Creates a new logging executor with the given fixed size and thread name prefix. Uses
     * {@link Adept2ThreadFactory} to create the threads.
     *
     * @param poolSize the fixed size of the thread pool
     * @param name Uses {@link Adept2ThreadFactory} for the threads and thereby the given
     *                 string as prefix for their names.
     * @param logger use this logger for reporting thread errors
     * @param timeout true for using a pool that times out, false for a prestarted pool
     * @param queueLimitPoolStatistics Max. queue size to be used for statistics logging events.
     *                                     Any value < 1 indicates that the pool sizes are to be
     *                                     used as limits.
     * @param minLogLevelPoolStatistics The minimum log level for statistics logging events
     * @return the fully configured and ready to use executor
     */
    public static ExecutorService createExecutor( int poolSize, String name, Logger logger, boolean timeout,
        int queueLimitPoolStatistics, Level minLogLevelPoolStatistics )
    {
        Adept2ThreadFactory factory = new Adept2ThreadFactory( name, logger );
        return createExecutor( poolSize, factory, timeout, queueLimitPoolStatistics, minLogLevelPoolStatistics );
    }

    /**
     * Creates a new logging executor with the given fixed size and thread factory.
     *
     * @param poolSize the fixed size of the thread pool
     * @param factory the factory creating the single threads
     * @param timeout true for using a pool that times out, false for a prestarted pool
     * @return the fully configured and ready to use executor
     */
    public static ExecutorService createExecutor( int poolSize, Adept2ThreadFactory factory, boolean timeout )
    {
        // -1 makes both statistics limits equal poolSize. Example with 4 threads: WARNING at 4
        // queued tasks and SEVERE at 8; after completions, at 3 and 6.
        return createExecutor( poolSize, factory, timeout, -1 );
    }

    /**
     * Creates a new logging executor with the given fixed size and thread factory.
     *
     * @param poolSize the fixed size of the thread pool
     * @param factory the factory creating the single threads
     * @param timeout true for using a pool that times out, false for a prestarted pool
     * @param queueLimitPoolStatistics Max. queue size to be used for statistics logging events.
     *                                     Any value < 1 indicates that the pool sizes are to be
     *                                     used as limits.
     * @return the fully configured and ready to use executor
     */
    public static ExecutorService createExecutor( int poolSize, Adept2ThreadFactory factory, boolean timeout,
        int queueLimitPoolStatistics )
    {
        // Core and maximum are equal and the queue is unbounded, so the pool never holds more than
        // poolSize threads. A poolSize of 1 makes it a single thread pool, which uses the fixed
        // limits 150/75 when queueLimitPoolStatistics is below 1.
        ThreadPoolExecutor executor =
            new AFThreadPoolExecutor(
                poolSize,
                poolSize,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                factory,
                queueLimitPoolStatistics );
        // true lets idle core threads end after the 60 second keep-alive; ThreadPoolExecutor
        // requires a positive keep-alive for this. false keeps the threads and starts them all
        // now.
        executor.allowCoreThreadTimeOut( timeout );
        if( !timeout ) {
            executor.prestartAllCoreThreads();
        }
        return executor;
    }

    /**
     * Creates a new logging executor with the given fixed size and thread factory.
     *
     * @param poolSize the fixed size of the thread pool
     * @param factory the factory creating the single threads
     * @param timeout true for using a pool that times out, false for a prestarted pool
     * @param queueLimitPoolStatistics Max. queue size to be used for statistics logging events.
     *                                     Any value < 1 indicates that the pool sizes are to be
     *                                     used as limits.
     * @param minLogLevelPoolStatistics The minimum log level for statistics logging events
     * @return the fully configured and ready to use executor
     */
    public static ExecutorService createExecutor( int poolSize, Adept2ThreadFactory factory, boolean timeout,
        int queueLimitPoolStatistics, Level minLogLevelPoolStatistics )
    {
        ThreadPoolExecutor executor =
            new AFThreadPoolExecutor(
                poolSize,
                poolSize,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                factory,
                queueLimitPoolStatistics,
                minLogLevelPoolStatistics );
        executor.allowCoreThreadTimeOut( timeout );
        if( !timeout ) {
            executor.prestartAllCoreThreads();
        }
        return executor;
    }

    /**
     * Creates a new {@link CurrentThreadPoolExecutor}.
     * 
     * @return the fully configured and ready to use executor
     */
    public static ExecutorService createCurrentExecutor()
    {
        return new CurrentThreadPoolExecutor();
    }

    /**
     * Creates an executor that executes no more than the given number of threads in parallel. If
     * one more task is tried to run, it is executed in the calling thread.
     *
     * @param maxPoolSize maximum number of parallel threads
     * @param name all threads created must have names with this prefix
     * @param logger logger for errors
     * @return the fully configured and ready to use executor
     */
    public static ExecutorService createBoundedExecutor( int maxPoolSize, String name, Logger logger )
    {
        Adept2ThreadFactory factory = new Adept2ThreadFactory( name, logger );
        // Core size 0 with a SynchronousQueue: each task needs an idle or new thread, up to
        // maxPoolSize. CallerRunsPolicy runs any further task in the submitting thread.
        // SynchronousQueue always reports size 0, so this pool never logs queue statistics. Idle
        // threads end after 60 seconds.
        return new AFThreadPoolExecutor(
            0,
            maxPoolSize,
            60L,
            TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            factory,
            new ThreadPoolExecutor.CallerRunsPolicy(),
            -1 );
    }

    /**
     * Creates a cached executor from the given arguments.
     *
     * @param corePoolSize number of minimum threads in the pool
     * @param maxPoolSize max number of threads in the pool
     * @param name all threads created must have names with this prefix
     * @param logger logger for errors
     * @return the fully configured and ready to use executor
     */
    public static ExecutorService createCachedExecutor( int corePoolSize, int maxPoolSize, String name,
        Logger logger )
    {
        Adept2ThreadFactory factory = new Adept2ThreadFactory( name, logger );
        // Cached executors created from a name start their core threads at once.
        return createCachedExecutor( corePoolSize, maxPoolSize, true, factory );
    }

    /**
     * Creates a cached executor from the given arguments.
     *
     * @param corePoolSize number of minimum threads in the pool
     * @param maxPoolSize max number of threads in the pool
     * @param name all threads created must have names with this prefix
     * @param queueLimitPoolStatistics Max. queue size to be used for statistics logging events.
     * @param minLogLevelPoolStatistics The minimum log level for statistics logging events
     * @param logger logger for errors
     * @return the fully configured and ready to use executor
     */
    public static ExecutorService createCachedExecutor( int corePoolSize, int maxPoolSize, String name,
        int queueLimitPoolStatistics, Level minLogLevelPoolStatistics, Logger logger )
    {
        Adept2ThreadFactory factory = new Adept2ThreadFactory( name, logger );
        return new CachedThreadPoolExecutor(
            corePoolSize,
            maxPoolSize,
            true,
            factory,
            queueLimitPoolStatistics,
            minLogLevelPoolStatistics );
    }

    /**
     * Creates a cached executor from the given arguments.
     *
     * @param corePoolSize number of minimum threads in the pool
     * @param maxPoolSize max number of threads in the pool
     * @param prestart if the core number of threads is to be started at executor creation
     * @param factory creates the threads for the executor
     * @return the fully configured and ready to use executor
     */
    public static ExecutorService createCachedExecutor( int corePoolSize, int maxPoolSize, boolean prestart,
        Adept2ThreadFactory factory )
    {
        return new CachedThreadPoolExecutor( corePoolSize, maxPoolSize, prestart, factory );
    }

    /**
     * Creates a logging scheduled executor with the given arguments.
     *
     * @param poolSize core pool size of the executor
     * @param name all threads created must have names with this prefix
     * @param logger logger this executor will use
     * @param continueRegularAfterException If {@code true} execution of a regular task becomes
     *                                          periodic again if one execution terminated abruptly.
     * @return the fully configured and ready to use executor
     */
    public static LoggingScheduledThreadPoolExecutor createScheduledExecutor( int poolSize,
        String name, Logger logger, boolean continueRegularAfterException )
    {
        Adept2ThreadFactory factory = new Adept2ThreadFactory( name, logger );
        return createScheduledExecutor( poolSize, factory, continueRegularAfterException );
    }

    /**
     * Creates a logging scheduled executor with the given arguments.
     *
     * @param poolSize core pool size of the executor
     * @param factory creates the threads for the executor
     * @param continueRegularAfterException If {@code true} execution of a regular task becomes
     *                                          periodic again if one execution terminated abruptly.
     * @return the fully configured and ready to use executor
     */
    public static LoggingScheduledThreadPoolExecutor createScheduledExecutor( int poolSize,
        Adept2ThreadFactory factory, boolean continueRegularAfterException )
    {
        LoggingScheduledThreadPoolExecutor ret =
            new LoggingScheduledThreadPoolExecutor( poolSize, factory, continueRegularAfterException );
        // After shutdown, delayed tasks not yet due and periodic tasks are dropped rather than
        // run.
        ret.setExecuteExistingDelayedTasksAfterShutdownPolicy( false );
        ret.setContinueExistingPeriodicTasksAfterShutdownPolicy( false );
        return ret;
    }

    /**
     * Static utility class that cannot be instantiated.
     */
    private ExecutorTools()
    {
    }

}
