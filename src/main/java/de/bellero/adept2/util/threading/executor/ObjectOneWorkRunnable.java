/*
 * Runs the queued work of one registered object, one package at a time, using a map that it shares
 * with the executor. Under a lock on that map, runForObject takes the package pending before a
 * flush out of the object's entry. It then runs that package outside the lock, so other threads
 * can add work in the meantime. After each package it locks the map again and chooses one of five
 * outcomes: stop on interrupt or termination, hand itself back to the executor, keep going inline
 * while a flush is pending, drop the object's entry when nothing remains, or keep an entry with no
 * runnable that holds work deferred until after the flush.
 */
package de.bellero.adept2.util.threading.executor;

import de.bellero.adept2.util.types.Pair;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectOneWorkRunnable<O, R extends AbstractObjectOneWorkExecutor.RuntimeData> extends AbstractObjectRunnable<O, O, R> {

    /**
     * The executor owns the shared map, which is passed to the superclass as executor.objects. It
     * also builds the reduced runtime data through removePendingBeforeFlush and accepts this
     * runnable again through execute.
     */
    protected final AbstractObjectOneWorkExecutor<O, R> executor;
    /**
     * Shared counter where a value above zero means a flush is pending. In that state this
     * runnable runs further packages itself instead of handing itself back to the executor.
     */
    protected final AtomicInteger                       flushPending;

    /**
     * The same object is used as both the registered and the index object. A terminate value above
     * zero stops work both before the first package and between packages.
     */
    protected ObjectOneWorkRunnable(O object, AbstractObjectOneWorkExecutor<O, R> executor, AtomicInteger terminate, AtomicInteger flushPending, Logger logger) {
        super(object, object, executor.objects, terminate, logger);
        this.executor = executor;
        this.flushPending = flushPending;
    }

    /**
     * Returns false only when it has handed itself back through executor.execute because more work
     * arrived and no flush was pending. Every other path returns true, including termination, a
     * missing entry and a package that threw.
     */
    @Override
    protected boolean runForObject() {
        boolean ret = true;
        // Stays null unless a work entry is found under the lock. A non-null value without a
        // pre-flush package fails the loop condition below, so finding only post-flush work or
        // another runnable's entry ends this run without executing anything.
        R rtData = null;
        O registeredObject = getRegisteredObject();
        synchronized (objects) {
            // abort if terminated or shutdown
            if (terminate.get() <= 0) {
                // check if this runnable has a work package in the map
                if (objects.containsKey(registeredObject)) {
                    // The pair holds the object's registered runnable first and its runtime data
                    // second. The first part is carried over unchanged when the entry is
                    // rewritten.
                    Pair<ObjectRunnable<O, O>, R> currentWork = objects.get(registeredObject);
                    rtData = currentWork.getSecond();
                    // take the work pending before a flush out of the map to run it here
                    if (rtData.hasPendingBeforeFlush()) {
                        // The map receives the executor's reduced data, while the local rtData
                        // keeps the reference read from the map. The loop then runs whatever that
                        // reference reports as its pre-flush package. This swap happens inside the
                        // lock, before the package runs.
                        objects.put(registeredObject, new Pair<ObjectRunnable<O, O>, R>(currentWork.getFirst(), executor.removePendingBeforeFlush(rtData)));
                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "Found runnable '%s' as pending work for object '%s' (index object '%s') by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s')."
                                    + " Removed this runnable from the work map to run it.";
                            msg = String.format(msg, rtData.getPendingBeforeFlush(), registeredObject, getIndexObject(), this, Thread.currentThread());
                            logger.finer(msg);
                        }
                    } else {
                        if (logger.isLoggable(Level.FINE)) {
                            String msg;
                            if (!rtData.hasPendingAfterFlush()) {
                                msg = "Found no work for object '%s' (index object '%s') by ObjectOneWorkRunnable/ObjectRunnable '%s' but the other"
                                      + " ObjectOneWorkRunnable/ObjectRunnable '%s'  (thread '%s')."
                                      + " Obviously this is currently executing object work. Terminating this ObjectOneWorkRunnable.";
                                msg = String.format(msg, registeredObject, getIndexObject(), this, currentWork.getFirst(), Thread.currentThread());
                            } else {
                                msg = "Found work for object '%s' (index object '%s') by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s')."
                                      + " But this is no current work but work pending for after a flush. Terminating ObjectOneWorkRunnable.";
                                msg = String.format(msg, registeredObject, getIndexObject(), this, Thread.currentThread());
                            }
                            logger.fine(msg);
                        }
                    }
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Found no work for object '%s' (index object '%s') by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s')."
                                + " Terminating ObjectOneWorkRunnable.";
                        msg = String.format(msg, registeredObject, getIndexObject(), this, Thread.currentThread());
                        logger.fine(msg);
                    }
                }
            } else { // shutdown in the mean time
                if (logger.isLoggable(Level.FINER)) {
                    String msg = "Terminating executor before ObjectOneWorkRunnable/ObjectRunnable '%s' (object '%s', index object '%s', thread '%s') could start working.";
                    msg = String.format(msg, this, registeredObject, getIndexObject(), Thread.currentThread());
                    logger.finer(msg);
                }
            }
        }
        // Each pass runs one package. A RuntimeException from a package is logged at WARNING and
        // swallowed, so a failing package neither stops later packages of the same object nor
        // skips the map bookkeeping that follows.
        while (rtData != null && rtData.hasPendingBeforeFlush()) {
            // Run the work package
            try {
                rtData.getPendingBeforeFlush().run();
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "Successfully run runnable '%s' of object '%s' (index object '%s') by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s').";
                    msg = String.format(msg, rtData.getPendingBeforeFlush(), getRegisteredObject(), getIndexObject(), this, Thread.currentThread());
                    logger.info(msg);
                }
            } catch (RuntimeException re) {
                String msg = "A runtime exception occurred when running the work for object '%s' (index object '%s') by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s').";
                msg = String.format(msg, getRegisteredObject(), getIndexObject(), this, Thread.currentThread());
                logger.log(Level.WARNING, msg, re);
            }
            // Cleared so that the loop ends unless the re-check below finds a pre-flush package
            // while a flush is pending. Every other outcome leaves rtData null or holding no
            // pre-flush package.
            rtData = null;
            // check if we should continue work by checking for more of this package
            synchronized (objects) {
                // Thread.interrupted() also clears the interrupt flag. A positive terminate value
                // stops work here, as it does before the first package.
                if (Thread.interrupted() || terminate.get() > 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Interrupted or termination requested, terminating ObjectOneWorkRunnable/ObjectRunnable '%s' (object '%s', index object '%s', thread '%s').";
                        msg = String.format(msg, this, getRegisteredObject(), getIndexObject(), Thread.currentThread());
                        logger.fine(msg);
                    }
                    // end in any case
                } else if (objects.containsKey(registeredObject)) {
                    // The entry is read again because the lock was released while the package ran,
                    // and other threads may have changed it in that time.
                    Pair<ObjectRunnable<O, O>, R> currentWork = objects.get(registeredObject);
                    rtData = currentWork.getSecond();
                    // check if some of this work package is pending
                    if (rtData.hasPendingBeforeFlush()) {
                        // in that case check if a flush is pending
                        if (flushPending.get() <= 0) {
                            // no flush pending: leave the loop and re-add this runnable for scheduling
                            executor.execute(this);
                            // Tells the caller that this runnable was queued again, and the next
                            // line ends the loop so the new run handles the waiting package. For
                            // example, with flushPending at 0 and one new package queued, this
                            // thread stops after its first package and the executor schedules this
                            // same runnable again.
                            ret = false;
                            rtData = null;
                            if (logger.isLoggable(Level.FINER)) {
                                String msg = "Found more work for object '%s' (index object '%s')."
                                        + " Re-added ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s') for scheduling.";
                                msg = String.format(msg, getRegisteredObject(), getIndexObject(), this, Thread.currentThread());
                                logger.finer(msg);
                            }
                        } else {
                            // flush pending: continue the loop with the next work package within this runnable
                            objects.put(registeredObject, new Pair<ObjectRunnable<O, O>, R>(currentWork.getFirst(), executor.removePendingBeforeFlush(rtData)));
                            if (logger.isLoggable(Level.FINE)) {
                                String msg = "Found more work for object '%s' (index object '%s') and a flush is pending."
                                        + " Continuing with the object work within the same ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s').";
                                msg = String.format(msg, getRegisteredObject(), getIndexObject(), this, Thread.currentThread());
                                logger.finer(msg);
                            }
                        }
                    } else if (!rtData.hasPendingWork() && !rtData.blockUntilFlush()) {
                        // no more work, remove the object and leave the loop
                        objects.remove(registeredObject);
                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "There is no more work for object '%s' (index object '%s'), removing object from work map by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s').";
                            msg = String.format(msg, getRegisteredObject(), getIndexObject(), this, Thread.currentThread());
                            logger.fine(msg);
                        }
                    } else { // pending work or blocking until flush
                        // The entry keeps its data but loses its runnable, because work is
                        // deferred until after the flush or the object blocks until it is flushed.
                        // The loop then ends, since rtData has no pre-flush package on this path.
                        objects.put(registeredObject, new Pair<ObjectRunnable<O, O>, R>(null, executor.removePendingBeforeFlush(rtData)));
                        if (logger.isLoggable(Level.FINER)) {
                            String msg = "Found work for object '%s' (index object '%s') pending until after flush%s but no current work by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s').";
                            msg = String.format(msg, getRegisteredObject(), getIndexObject(), rtData.blockUntilFlush() ? " (blocking until flushed)" : "", this,
                                    Thread.currentThread());
                            logger.finer(msg);
                        }
                    }
                }
            }
        }
        return ret;
    }

}
