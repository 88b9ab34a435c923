package de.bellero.adept2.util.threading;

import de.bellero.adept2.util.ArgChecks;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The class acts as cached thread pool, i.e. threads are created on demand, and are removed again when idle for a certain amount of time, with one exception:<br>
 * in contrast with the java pre-defined cached thread pool class of the {@code JDK} (see {@link Executors#newCachedThreadPool(ThreadFactory)}), 
 * it is possible to define core size and max size for this pool, where the core size defines a number of core threads, which stay alive and active (throughout the pool's lifetime, if you {@code prestart} the threads) 
 * and where the max size may not be exceeded.
 * If the core size is exceeded, the pool will keep all threads up to the max size and only terminate them again when the amount of work has dropped to the core size and threads are idle for some time. 
 * 
 * <b>Attention:</b><br>
 *  For <tt>core size c</tt> and <tt>max size m</tt> this is <tt>not</tt> equal to a <tt>fixed size thread pool with size m</tt> as long as shutdown is not called.<br>
 * 
 * Note that there is a chance that a thread is removed while at the same time a new task is submitted to the pool and therefore a new thread is created again.
 * However, one can be certain that the pool is empty, if execute() is not called again on the pool, i.e. call shutdown() or awaitTermination() for that.
 * 
 * 
 */
public class CachedThreadPoolExecutor extends AFThreadPoolExecutor
{
	/**
	 * The actual core size.
	 */
	protected final int realCoreSize;
	/**
	 * The actual max size (effectively the values we pass to {@code setCoreSize}
	 */
	protected final int realMaxSize;

	/**
	 * "cached":
	 * {@code false} if the pool is not full, {@code true} otherwise. full means that there are more running and queued tasks than this pool's core size
	 */
	protected final AtomicBoolean fullSize;

	/**
	 * <b>Attention: Internal use only!</b>
	 * contains the amount of currently running and queued tasks
	 */
	protected final AtomicInteger workSize;

	/**
	 * Creates a new cached thread pool with the given core and max size
	 * 
	 * @param corePoolSize
	 *            - core size: number of threads to be active throughout execution
	 * @param maxPoolSize
	 *            - max size: number of threads to be available at maximum with the pool
	 * @param prestart
	 *            - whether to <tt>prestartAllCoreThreads()</tt> immediately
	 * @param threadFactory
	 *            the factory to use when creating new threads
	 */
	public CachedThreadPoolExecutor(int corePoolSize, int maxPoolSize, boolean prestart, Adept2ThreadFactory threadFactory)
	{
		// With an unbounded LinkedBlockingQueue, ThreadPoolExecutor never adds threads above the
		// core size itself. Raising the core size in execute is what lets the pool grow. Threads
		// above the core size end after 60 s idle. queueLimit -1 selects the pool-size logging
		// intervals.
		super(corePoolSize, maxPoolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory, -1);
		this.realCoreSize = corePoolSize;
		this.realMaxSize = maxPoolSize;
		this.fullSize = new AtomicBoolean();
		this.workSize = new AtomicInteger();
		if (prestart)
			prestartAllCoreThreads();
	}

	/**
	 * This method modifies the documented behavior of a {@code ThreadPoolExecutor}.
	 * {@code ThreadPoolExecutors} keep newly created {@code alive} threads {@code alive} as long as the {@code core pool size} is not exceeded:
	 * Even if all threads are idle, they remain {@code alive}. This behavior forces you to terminate your threads manually (or use a static pool size of maximum thread pool size)
	 * This method introduces a core size and a maximum pool size.
	 * As long as the core pool size is not exceeded, the documented behavior holds. If the core size is exceeded, we increase the actual core pool size to the max pool size.
	 * If the amount of work drops to the core size again, the actual core pool size is set back to the original core pool size.
	 */
	@Override
	public void execute(Runnable task)
	{
		ArgChecks.notNull(task, "task");

		// workSize counts tasks from execute until afterExecute. The compareAndSet lets exactly
		// one caller switch per crossing. Example: core 2, max 8: the third outstanding task
		// raises the core size to 8.
		if (workSize.incrementAndGet() > realCoreSize && fullSize.compareAndSet(false, true))
		{
			// we have just incremented the thread pool to be really full:
			setCorePoolSize(realMaxSize);
		}

		// The core size is raised before queuing, so super.execute starts a new thread instead of
		// leaving the task queued.
		super.execute(task);
	}

	/**
	 * This method modifies the documented behavior of a {@code ThreadPoolExecutor}.
	 * {@code ThreadPoolExecutors} keep newly created {@code alive} threads {@code alive} as long as the {@code core pool size} is not exceeded:
	 * Even if all threads are idle, they remain {@code alive}. This behavior forces you to terminate your threads manually (or use a static pool size of maximum thread pool size)
	 * This method introduces a core size and a maximum pool size.
	 * As long as the core pool size is not exceeded, the documented behavior holds. If the core size is exceeded, we increase the actual core pool size to the max pool size.
	 * If the amount of work drops to the core size again, the actual core pool size is set back to the original core pool size.
	 */
	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		// Example: core 2: when outstanding work drops back to 2, the core size returns to 2 and
		// the extra threads end after 60 s idle.
		if (workSize.decrementAndGet() <= realCoreSize && fullSize.compareAndSet(true, false))
		{
			// we have just dropped back to the core size:
			setCorePoolSize(realCoreSize);
		}

		// workSize is updated before the superclass hook, which renames the thread and updates the
		// statistics.
		super.afterExecute(r, t);
	}
}
