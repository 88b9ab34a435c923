/*
 * Runs item handlers on a fixed number of threads. While all threads are busy, waiting tasks sit
 * in a priority queue ordered by ItemHandlerComparator. The comparator puts any runnable that is
 * not an ItemHandler ahead of every handler, and it orders handlers by the worklist-item
 * comparator given to the constructor. Because core threads may time out, an idle pool shrinks to
 * no threads and starts new ones when work arrives.
 */
package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool of the automatic client executing {@link ItemHandler}s: while all threads are busy, waiting
 * handlers are taken in the order of their worklist items (other runnables first).
 */
public class ItemExecutorService extends ThreadPoolExecutor {

    /** Orders item handlers by their worklist items; any other runnable comes first. */
    protected static class ItemHandlerComparator implements Comparator<Runnable> {

        /**
         * Supplied by the caller and decides the order of two handlers by their worklist items, so
         * its ordering becomes the ordering of the waiting queue.
         */
        private final Comparator<WorklistItem> worklistItemComparator;

        protected ItemHandlerComparator( Comparator<WorklistItem> worklistItemComparator ) {
            this.worklistItemComparator = worklistItemComparator;
        }

        @Override
        public int compare( Runnable runnable1, Runnable runnable2 ) {
            int ret;
            if ( !( runnable1 instanceof ItemHandler ) ) {
                // Two runnables that are not handlers compare as equal, so this comparator leaves
                // their order among each other open.
                ret = ( runnable2 instanceof ItemHandler ) ? -1 : 0;
            } else if ( !( runnable2 instanceof ItemHandler ) ) {
                ret = 1;
            } else {
                ret = worklistItemComparator.compare( ( (ItemHandler) runnable1 ).getWorklistItem(),
                        ( (ItemHandler) runnable2 ).getWorklistItem() );
            }
            return ret;
        }
    }

    /** Creates a new pool.
     *
     * @param poolSize
     *            the number of threads
     * @param keepAliveTime
     *            the time idle threads wait for new work before they end
     * @param unit
     *            the unit of the keep alive time
     * @param threadPriority
     *            the priority of the threads
     * @param stackSize
     *            the stack size of the threads (0 for the default of the JVM)
     * @param worklistItemComparator
     *            the order of the worklist items
     * @param logService
     *            the log service
     */
    public ItemExecutorService( int poolSize, long keepAliveTime, TimeUnit unit, int threadPriority, long stackSize,
            Comparator<WorklistItem> worklistItemComparator, LogService logService ) {
        // Core and maximum size are equal and clamped to at least 1, so a pool size of 0 or -3
        // gives one thread. Because the queue is unbounded, the pool never grows past the core
        // size; 11 is only the queue's initial capacity. Only runnables passed to execute keep
        // their ItemHandler type in the queue, since the submit methods of ThreadPoolExecutor wrap
        // tasks in a FutureTask.
        super( Math.max( 1, poolSize ), Math.max( 1, poolSize ), keepAliveTime, unit,
                new PriorityBlockingQueue<Runnable>( 11, new ItemHandlerComparator( worklistItemComparator ) ),
                new Adept2ThreadFactory( "AutomaticClientWorklistExecutorPool", stackSize, threadPriority,
                        logService.getClassSpecificJulLogger( ItemExecutorService.class ) ) );
        // ThreadPoolExecutor rejects this with an IllegalArgumentException when the keep alive
        // time is not positive, so callers must pass a value above zero.
        allowCoreThreadTimeOut( true );
    }
}
