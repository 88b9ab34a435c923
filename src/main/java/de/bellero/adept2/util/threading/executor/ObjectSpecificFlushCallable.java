/*
 * Waits for a set of object runnables to finish, then runs a flush task and restarts the executor,
 * passing on whether pending work was aborted. An interrupted wait is logged and the loop moves on
 * to the next runnable, so the task can run before an interrupted runnable has finished. The
 * restart happens after the task whether it returns normally or throws an Exception. A thrown
 * Exception is held until the restart is done and then rethrown.
 */
package de.bellero.adept2.util.threading.executor;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectSpecificFlushCallable<O2, T> implements Callable<T> {

    protected final Callable<T>                                                task;
    protected final Collection<ObjectRunnable<?, O2>> await;
    /**
     * Not read here except to be handed unchanged to executor.restart once the task is done.
     */
    protected final boolean                                                    abortedPending;
    protected final AbstractObjectSpecificExecutor<?, O2, ?>                   executor;
    protected final Logger                                                     logger;

    protected ObjectSpecificFlushCallable(Callable<T> task, Collection<ObjectRunnable<?, O2>> await, boolean abortedPending, AbstractObjectSpecificExecutor<?, O2, ?> executor, Logger logger) {
        this.task = task;
        this.await = await;
        this.abortedPending = abortedPending;
        this.executor = executor;
        this.logger = logger;
    }

    @Override
    public T call() throws Exception {
        T ret = null;
        Exception excpt = null;
        for (ObjectRunnable<?, O2> runnable : await) {
            try {
                runnable.awaitTermination();
            } catch (InterruptedException ie) {
                String msg = "Interrupted while waiting for the termination of work of object '%s' (index object '%s')."
                        + " Flusher '%s' is continuing to wait for work of other objects.";
                msg = String.format(msg, runnable.getRegisteredObject(), runnable.getIndexObject(), this);
                logger.log(Level.WARNING, msg, ie);
            }
        }
        try {
            ret = task.call();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                String msg = "An exception occurred when running object work flusher '%s'. Rethrowing exception after restarting executor.";
                msg = String.format(msg, this);
                logger.log(Level.WARNING, msg, e);
            }
            excpt = e;
        }
        executor.restart(abortedPending);
        if (excpt != null) {
            throw excpt;
        }
        return ret;
    }

}
