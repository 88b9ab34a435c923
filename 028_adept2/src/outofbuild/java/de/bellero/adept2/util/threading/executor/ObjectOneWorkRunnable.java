package de.bellero.adept2.util.threading.executor;

import de.bellero.adept2.util.types.Pair;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runnable designated for one object pending one work run at a time.
 *
 * @param <O>
 *          the type of objects that the work of this runnable is bound to
 */
public class ObjectOneWorkRunnable<O>
  extends AbstractObjectRunnable<O, O, Pair<Runnable, Runnable>> {

  /** The executor being used. */
  protected final Executor        executor;

  /** True if the object is kept in the work map after its work has finished, so further work is refused until a flush. */
  protected final boolean         blockUntilFlush;

  /** The number of pending flush requests. */
  protected final AtomicInteger   flushPending;

  /**
   * Create a new ObjectRunnable for the passed object using the given executor.
   *
   * @param object
   *          the object that this runnable is designated for
   * @param blockUntilFlush
   *          whether further work for the object is refused until a flush once its work has finished
   * @param executor
   *          the executor the given object is added to
   * @param terminate
   *          Field holding the currently know number of termination requests received for the thread pool executor using this
   *          runnable. If positive this object work runnable shall terminate willingly as soon as possible.
   * @param flushPending
   *          Field holding the currently known number of flush requests received for the thread pool executor using this
   *          runnable.
   * @param logger
   *          the logger to be used
   */
  protected ObjectOneWorkRunnable(O object, boolean blockUntilFlush, ObjectOneWorkExecutor<O> executor,
      AtomicInteger terminate, AtomicInteger flushPending, Logger logger) {

    // Registered and index object are the same. The work map is the executor's own, and this
    // runnable synchronizes on it for every access.
    super(object, object, executor.objects, terminate, logger);
    this.executor = executor;
    this.blockUntilFlush = blockUntilFlush;
    this.flushPending = flushPending;
  }

  @Override
  protected boolean runForObject() {

    // Unique result for this executions of the surrounding runAll method
    boolean ret = true;

    // Stays null when nothing is taken, so the loop below is skipped and true is returned.
    Pair<Runnable, Runnable> rtData = null;
    O registeredObject = getRegisteredObject();
    synchronized (this.objects) {
      if (0 >= this.terminate.get()) {
        if (this.objects.containsKey(registeredObject)) {
          Pair<ObjectRunnable<O, O>, Pair<Runnable, Runnable>> currentWork = this.objects.get(registeredObject);
          // Current work runnable
          rtData = currentWork.getSecond();
          // Taking the task clears the first slot, so addRunnable can accept the next task for
          // this object while this one runs. The after-flush slot is kept.
          if (null != rtData.getFirst()) {
            // Reset pending work if taken for execution
            this.objects.put(registeredObject,
                Pair.pair(currentWork.getFirst(), Pair.pair((Runnable) null, rtData.getSecond())));
            if (this.logger.isLoggable(Level.FINE)) {
              String msg = "Found runnable '%s' as pending work for object '%s' (index object '%s')"//
                      + " by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s')."//
                      + " Removed this runnable from the work map to run it.";
              msg = String.format(msg, rtData.getFirst(), registeredObject, getIndexObject(), this, Thread.currentThread());
              this.logger.finer(msg);
            }
          } else if (this.logger.isLoggable(Level.FINE)) {
            String msg;
            // An empty first slot means either another runnable is running the object's work or
            // there is only work for after a flush. In both cases this runnable does nothing.
            if (null == rtData.getSecond()) {
              msg = "Found no work for object '%s' (index object '%s')"//
                      + " by ObjectOneWorkRunnable/ObjectRunnable '%s'"//
                      + " but the other ObjectOneWorkRunnable/ObjectRunnable '%s'"//
                      + "  (thread '%s'). Obviously this is currently executing object work."//
                      + " Terminating this ObjectOneWorkRunnable.";
              msg = String.format(msg, registeredObject, getIndexObject(), this, currentWork.getFirst(),
                  Thread.currentThread());
            } else {
              msg = "Found work for object '%s' (index object '%s')"//
                      + " by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s')."//
                      + " But this is no current work but work pending for after a flush."//
                      + " Terminating ObjectOneWorkRunnable.";
              msg = String.format(msg, registeredObject, getIndexObject(), this, Thread.currentThread());
            }
            this.logger.fine(msg);
          }
        } else if (this.logger.isLoggable(Level.FINE)) {
          String msg = "Found no work for object '%s' (index object '%s')"//
                  + " by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s')."//
                  + " Terminating ObjectOneWorkRunnable.";
          msg = String.format(msg, registeredObject, getIndexObject(), this, Thread.currentThread());
          this.logger.fine(msg);
        }
      } else if (this.logger.isLoggable(Level.FINER)) {
        String msg = "Terminating executor before ObjectOneWorkRunnable/ObjectRunnable '%s'"//
                + " (object '%s', index object '%s', thread '%s') could start working.";
        msg = String.format(msg, this, registeredObject, getIndexObject(), Thread.currentThread());
        this.logger.finer(msg);
      }
    }

    while (null != rtData && null != rtData.getFirst()) {
      try {
        // Runs outside the lock so new work can be added meanwhile. Only RuntimeExceptions are
        // caught; an Error ends this runnable.
        rtData.getFirst().run();
        if (this.logger.isLoggable(Level.INFO)) {
          String msg = "Successfully run runnable '%s' of object '%s' (index object '%s')"//
                  + " by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s').";
          msg = String.format(msg, rtData.getFirst(), getRegisteredObject(), getIndexObject(), this, Thread.currentThread());
          this.logger.info(msg);
        }
      } catch (RuntimeException re) {
        // Log the exception and proceed with the work for the object.
        String msg = "A runtime exception occurred when running the work for object '%s' (index object '%s')"//
                + " by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s').";
        msg = String.format(msg, getRegisteredObject(), getIndexObject(), this, Thread.currentThread());
        this.logger.log(Level.WARNING, msg, re);
      }
      rtData = null;
      synchronized (this.objects) {
        // Thread.interrupted clears the flag, so an interrupt, such as one from cancel(true) on
        // the running task, ends the loop here without staying set on the pool thread. The entry
        // is left as it is.
        if (!Thread.interrupted() && 0 >= this.terminate.get()) {
          if (this.objects.containsKey(registeredObject)) {
            Pair<ObjectRunnable<O, O>, Pair<Runnable, Runnable>> currentWork = this.objects.get(registeredObject);
            // Current work runnable
            rtData = currentWork.getSecond();
            // More before-flush work continues below. With nothing left and no blocking, the entry
            // is removed so the next task creates a new runnable. Otherwise the entry stays with a
            // null runnable, which restartPendingWork replaces after the flush.
            if (null != rtData.getFirst()) {
              // Without a pending flush this runnable re-queues itself and returns false instead
              // of looping, giving other queued work a turn. With a flush pending it takes the
              // next task itself on the same thread.
              if (0 >= this.flushPending.get()) {
                this.executor.execute(this);
                ret = false;
                rtData = null;
                if (this.logger.isLoggable(Level.FINER)) {
                  String msg = "Found more work for object '%s' (index object '%s')."//
                          + " Re-added ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s') for scheduling.";
                  msg = String.format(msg, getRegisteredObject(), getIndexObject(), this, Thread.currentThread());
                  this.logger.finer(msg);
                }
              } else {
                // Reset pending work if taken for execution
                this.objects.put(registeredObject,
                    Pair.pair(currentWork.getFirst(), Pair.pair((Runnable) null, rtData.getSecond())));
                if (this.logger.isLoggable(Level.FINE)) {
                  String msg = "Found more work for object '%s' (index object '%s') and a flush is pending."//
                          + " Continuing with the object work within the same ObjectOneWorkRunnable/ObjectRunnable '%s'"//
                          + " (thread '%s').";
                  msg = String.format(msg, getRegisteredObject(), getIndexObject(), this, Thread.currentThread());
                  this.logger.finer(msg);
                }
              }
            } else if (null == rtData.getSecond() && !this.blockUntilFlush) {
              // No more work to do
              this.objects.remove(registeredObject);
              if (this.logger.isLoggable(Level.FINE)) {
                String msg = "There is no more work for object '%s' (index object '%s'),"//
                        + " removing object from work map by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s').";
                msg = String.format(msg, getRegisteredObject(), getIndexObject(), this, Thread.currentThread());
                this.logger.fine(msg);
              }
            } else {
              // Work pending for after a flush or blocking until flushed
              this.objects.put(registeredObject, Pair.pair((ObjectRunnable<O, O>) null,
                  Pair.pair((Runnable) null, rtData.getSecond())));
              if (this.logger.isLoggable(Level.FINER)) {
                String msg = "Found work for object '%s' (index object '%s') pending until after flush%s"//
                        + " but no current work by ObjectOneWorkRunnable/ObjectRunnable '%s' (thread '%s').";
                msg = String.format(msg, getRegisteredObject(), getIndexObject(),
                    this.blockUntilFlush ? " (blocking until flushed)" : "", this, Thread.currentThread());
                this.logger.finer(msg);
              }
            }
          }
        } else if (this.logger.isLoggable(Level.FINE)) {
          String msg = "Interrupted or termination requested, terminating ObjectOneWorkRunnable/ObjectRunnable '%s'"//
                  + " (object '%s', index object '%s', thread '%s').";
          msg = String.format(msg, this, getRegisteredObject(), getIndexObject(), Thread.currentThread());
          this.logger.fine(msg);
        }
      }
    }

    return ret; // Shall only return true if there is no more work for the object runnable
  }
}
