package de.bellero.adept2.util.threading;

import de.bellero.adept2.util.ArgChecks;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Subclass of {@link AFThreadPoolExecutor} that adjusts the core pool size on task submission and
 * after task execution. It uses the core pool size until it gets saturated and after this increases
 * it to the maximum pool size until the pending work drops to the core size again.
 */
public class CachedThreadPoolExecutor extends AFThreadPoolExecutor
{

    /**
     * The configured sizes, kept separately because the core pool size itself is switched between
     * them at runtime.
     */
    protected final int realCoreSize;

    protected final int realMaxSize;

    /**
     * True while the core size is raised to realMaxSize. compareAndSet lets only one thread make
     * each switch.
     */
    protected final AtomicBoolean fullSize;

    /**
     * Tasks passed to execute that have not yet passed through afterExecute, i.e. queued plus
     * running.
     */
    protected final AtomicInteger workSize;

    /**
     * Creates a pool with a comparator-less {@link LinkedBlockingQueue}.
     *
     * @param corePoolSize the initial number of threads to keep in the pool, even if they are idle
     * @param maxPoolSize the maximum number of threads to allow in the pool
     * @param prestart if {@code true} core threads are created at construction
     * @param threadFactory creator e.g. for thread names
     */
    public CachedThreadPoolExecutor( int corePoolSize, int maxPoolSize, boolean prestart,
        Adept2ThreadFactory threadFactory )
    {
        // -1 makes the statistics limits follow the pool sizes, so they are recalculated every
        // time this pool switches its core size.
        this( corePoolSize, maxPoolSize, prestart, threadFactory, -1, Level.ALL );
    }

    /**
     * Creates a pool with a comparator-less {@link LinkedBlockingQueue}.
     *
     * @param corePoolSize the initial number of threads to keep in the pool, even if they are idle
     * @param maxPoolSize the maximum number of threads to allow in the pool
     * @param prestart if {@code true} core threads are created at construction
     * @param threadFactory creator e.g. for thread names
     * @param queueLimitPoolStatistics The maximum size of the task queue to be used for statistics
     *                                     logging events. Any value < 1 indicates that the pool
     *                                     sizes are to be used as limits.
     * @param minLogLevelPoolStatistics The minimum log level of statistics logging events
     *
     */
    public CachedThreadPoolExecutor( int corePoolSize, int maxPoolSize, boolean prestart,
        Adept2ThreadFactory threadFactory, int queueLimitPoolStatistics, Level minLogLevelPoolStatistics )
    {
        this(
            corePoolSize,
            maxPoolSize,
            prestart,
            new LinkedBlockingQueue<>(),
            threadFactory,
            queueLimitPoolStatistics,
            minLogLevelPoolStatistics );
    }

    /**
     * Creates a pool with a {@link Comparator}-driven {@link PriorityBlockingQueue}.
     *
     * @param corePoolSize the initial number of threads to keep in the pool, even if they are idle
     * @param maxPoolSize the maximum number of threads to allow in the pool
     * @param prestart if {@code true} core threads are created at construction
     * @param comparator order for tasks to be selected
     * @param threadFactory creator e.g. for thread names
     * @param minLogLevelPoolStatistics The minimum log level of statistics logging events
     */
    public CachedThreadPoolExecutor( int corePoolSize, int maxPoolSize, boolean prestart,
        Comparator<? super Runnable> comparator, Adept2ThreadFactory threadFactory, Level minLogLevelPoolStatistics )
    {
        this( corePoolSize, maxPoolSize, prestart, comparator, threadFactory, -1, minLogLevelPoolStatistics );
    }

    /**
     * Creates a pool with a {@link Comparator}-driven {@link PriorityBlockingQueue}.
     *
     * @param corePoolSize the initial number of threads to keep in the pool, even if they are idle
     * @param maxPoolSize the maximum number of threads to allow in the pool
     * @param prestart if {@code true} core threads are created at construction
     * @param comparator order for tasks to be selected
     * @param threadFactory creator e.g. for thread names
     * @param queueLimitPoolStatistics The maximum size of the task queue to be used for statistics
     *                                     logging events. Any value < 1 indicates that the pool
     *                                     sizes are to be used as limits.
     * @param minLogLevelPoolStatistics The minimum log level of statistics logging events
     *
     */
    public CachedThreadPoolExecutor( int corePoolSize, int maxPoolSize, boolean prestart,
        Comparator<? super Runnable> comparator, Adept2ThreadFactory threadFactory, int queueLimitPoolStatistics,
        Level minLogLevelPoolStatistics )
    {
        this(
            corePoolSize,
            maxPoolSize,
            prestart,
            new PriorityBlockingQueue<>( Math.max( 1, corePoolSize ), comparator ),
            threadFactory,
            queueLimitPoolStatistics,
            minLogLevelPoolStatistics );
    }

    /**
     * Creates a pool like {@link #CachedThreadPoolExecutor(int, int, boolean, Adept2ThreadFactory)} without
     * prestarting core threads.
     */
    public CachedThreadPoolExecutor( int corePoolSize, int maxPoolSize, Adept2ThreadFactory threadFactory )
    {
        this( corePoolSize, maxPoolSize, false, threadFactory );
    }

    /**
     * Creates a pool like {@link #CachedThreadPoolExecutor(int, int, boolean, Adept2ThreadFactory, int, Level)}
     * without prestarting core threads.
     */
    public CachedThreadPoolExecutor( int corePoolSize, int maxPoolSize, Adept2ThreadFactory threadFactory,
        int queueLimitPoolStatistics, Level minLogLevelPoolStatistics )
    {
        this( corePoolSize, maxPoolSize, false, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics );
    }

    /**
     * Creates a pool like {@link #CachedThreadPoolExecutor(int, int, boolean, Comparator, Adept2ThreadFactory, Level)}
     * without prestarting core threads.
     */
    public CachedThreadPoolExecutor( int corePoolSize, int maxPoolSize, Comparator<? super Runnable> comparator,
        Adept2ThreadFactory threadFactory, Level minLogLevelPoolStatistics )
    {
        this( corePoolSize, maxPoolSize, false, comparator, threadFactory, minLogLevelPoolStatistics );
    }

    /**
     * Creates a pool like {@link #CachedThreadPoolExecutor(int, int, boolean, Comparator, Adept2ThreadFactory, int, Level)}
     * without prestarting core threads.
     */
    public CachedThreadPoolExecutor( int corePoolSize, int maxPoolSize, Comparator<? super Runnable> comparator,
        Adept2ThreadFactory threadFactory, int queueLimitPoolStatistics, Level minLogLevelPoolStatistics )
    {
        this( corePoolSize, maxPoolSize, false, comparator, threadFactory, queueLimitPoolStatistics,
            minLogLevelPoolStatistics );
    }

    /**
     * Common constructor for
     * {@link #CachedThreadPoolExecutor(int, int, boolean, Adept2ThreadFactory, int, Level)} and
     * {@link #CachedThreadPoolExecutor(int, int, boolean, Comparator, Adept2ThreadFactory, int, Level)}.
     *
     * @param corePoolSize the initial number of threads to keep in the pool, even if they are idle
     * @param maxPoolSize the maximum number of threads to allow in the pool
     * @param prestart if {@code true} core threads are created at construction
     * @param queue e.g. {@link LinkedBlockingQueue} or {@link PriorityBlockingQueue}
     * @param threadFactory creator e.g. for thread names
     * @param queueLimitPoolStatistics The maximum size of the task queue to be used for statistics
     *                                     logging events. Any value < 1 indicates that the pool
     *                                     sizes are to be used as limits.
     * @param minLogLevelPoolStatistics The minimum log level of statistics logging events
     *
     */
    private CachedThreadPoolExecutor( int corePoolSize, int maxPoolSize, boolean prestart,
        BlockingQueue<Runnable> queue, Adept2ThreadFactory threadFactory, int queueLimitPoolStatistics,
        Level minLogLevelPoolStatistics )
    {
        // Both queue kinds are unbounded, so ThreadPoolExecutor never starts threads beyond the
        // core size by itself. The maximum is reached only through the core size switch in
        // execute. Threads above the core size end after 60 seconds idle.
        super(
            corePoolSize,
            maxPoolSize,
            60L,
            TimeUnit.SECONDS,
            queue,
            threadFactory,
            queueLimitPoolStatistics,
            minLogLevelPoolStatistics );

        this.realCoreSize = corePoolSize;
        this.realMaxSize = maxPoolSize;

        this.fullSize = new AtomicBoolean();
        this.workSize = new AtomicInteger();

        if( prestart ) {
            // Starts realCoreSize threads, since the core size has not been raised yet.
            prestartAllCoreThreads();
        }
    }

    @Override
    public void execute( Runnable task )
    {
        // Checked before workSize is incremented, so a null task leaves the count unchanged.
        ArgChecks.notNull( task, "task" );
        // Example with core 2 and max 8: the third outstanding task raises the core size to 8. It
        // drops back to 2 once at most 2 tasks are outstanding.
        if( (this.workSize.incrementAndGet() > this.realCoreSize) &&
            this.fullSize.compareAndSet( false, true ) ) {
            setCorePoolSize( this.realMaxSize );
        }
        super.execute( task );
    }

    @Override
    protected void afterExecute( Runnable r, Throwable t )
    {
        // Adjusted before super.afterExecute logs statistics, so the logged core size already
        // reflects the switch.
        if( (this.workSize.decrementAndGet() <= this.realCoreSize) &&
            this.fullSize.compareAndSet( true, false ) ) {
            setCorePoolSize( this.realCoreSize );
        }
        super.afterExecute( r, t );
    }

}
