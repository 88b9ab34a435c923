package de.bellero.adept2.util.locking;

import de.bellero.adept2.util.ArgChecks;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A locking class that replaces the java core Lock class. This offers a {@link #readLock()} and a {@link #writeLock()} if supported by
 * the lock count used. If no read lock is supported it implicitly uses write locks. Furthermore, this lock uses locking objects of any
 * type as owners of the lock and can therefore be used without {@link ThreadLocal}.
 * 
 * @param <T>
 *          The type of locking objects used for this lock.
 */
public class ReentrantLock<T>
{

  protected final Logger logger;
  /**
   * When read locks are exclusive, writeLock and readLock are the same instance, so readLock() ==
   * writeLock().
   */
  protected final Lock writeLock;
  protected final Lock readLock;
  /**
   * May be null. Every call site checks for null first.
   */
  protected final LockNotification<T> notification;


  /**
   * A lock indicates that a {@link ReentrantLock#writeLock()} or a {@link ReentrantLock#readLock()} is to be acquired.
   */
  public class Lock
  {

    protected final LockCountManager<? super T> lockCountManager;

    /**
     * Atomic because it is changed outside this lock's monitor. The other lock's
     * notificationRequired and ReadLock.lock also read it.
     */
    protected final AtomicInteger waitersForLock;

    /**
     * Set by invalidate and never reset. Waiting threads recheck it after each wake-up, because
     * invalidate wakes them with notifyAll.
     */
    protected boolean invalidated;


    /**
     * Creates a new lock.
     * 
     * @param lockCountManager
     *          the manager counting the locks of this lock
     */
    protected Lock(LockCountManager<? super T> lockCountManager)
    {
      ArgChecks.notNull(lockCountManager, "lockCountManager");
      this.lockCountManager = lockCountManager;
      this.waitersForLock = new AtomicInteger(0);
      this.invalidated = false;
    }


    /**
     * Tries to acquire this lock for the given {@code object}. The method waits indefinitely for the lock to be freed and re-tries
     * acquiring the lock until the lock is obtained.
     * 
     * @param object
     *          the object that is to hold this lock
     * @throws InterruptedException
     *           in case the thread was interrupted during the waiting for the lock to be released.
     */
    public void lock(T object) throws InterruptedException
    {
      try
      {
        // A timeout of 0 means no deadline, so a TimeoutException is not expected. If one occurs,
        // it is only logged, and the method returns without the lock.
        lock(object, 0);
      }
      catch (TimeoutException e)
      {
        // Should never happen
        logger.log(Level.SEVERE, "Congratulations. You have reached the time when System.currentTimeMillis() exactly equals Long.MAX_VALUE.");
      }
    }

    /**
     * Tries to acquire this lock for the given {@code object}. The method waits for the time specified by the timeout parameter in
     * milliseconds for the lock to become available and re-tries acquiring the lock until the lock is obtained.
     * 
     * @param object
     *          the object that is to hold this lock
     * @param timeout
     *          the time in milliseconds to wait for the lock to get ready. <code>0</code> means an indefinite wait.
     * @throws InterruptedException
     *           in case the thread was interrupted during the waiting for the lock to be released.
     * @throws TimeoutException
     *           if the lock was not acquired until the time of the timeout.
     */
    public void lock(T object, long timeout) throws InterruptedException, TimeoutException
    {
      if (logger.isLoggable(Level.FINEST))
        logger.finest(String.format("'%s' tries to acquire the lock '%s' with a timeout of %d.", object, this, timeout));

      // Incremented before entering the monitor, so an unlocking thread already sees this thread
      // as a waiter and notifies it. The finally block removes it again on success, timeout and
      // interrupt.
      waitersForLock.incrementAndGet();
      // A timeout of zero or less gives Long.MAX_VALUE, which no current time reaches. For
      // example, a timeout of 500 at time 1000 gives an endWait of 1500.
      long endWait = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
      int lockCount;
      try
      {
        synchronized (this)
        {
          if (invalidated)
          {
            String msg = "The lock has been closed, all threads get InterruptedExceptions.";
            throw new InterruptedException(msg);
          }
          // Wait while another object holds the lock
          while (isLocked() && !hasLock(object) && System.currentTimeMillis() < endWait)
          {
            if (invalidated)
            {
              String msg = "The lock has been closed, all threads get InterruptedExceptions.";
              throw new InterruptedException(msg);
            }
            // wait(0) blocks until notified. With a positive timeout, each wait may last up to the
            // full original timeout; afterwards the loop compares the time against endWait.
            wait(timeout);
          }
          // A timeout is raised only when another object still holds the lock. A lock that becomes
          // free at the deadline is still acquired.
          if (isLocked() && !hasLock(object) && System.currentTimeMillis() >= endWait)
          {
            String msg = "Retrieved a timeout while trying to acquire the lock '%s' on '%s' with a timeout of %d. '%s' currently owns the lock.";
            msg = String.format(msg, this, object, timeout, currentLockingObject());
            throw new TimeoutException(msg);
          }

          // acquire lock
          lockCount = lockCountManager.increaseAndGetLockCount(object);
          // Called while this lock's monitor is held.
          if (notification != null)
            notification.locked(ReentrantLock.this, this == writeLock, object, lockCount);
        }
      }
      finally
      {
        waitersForLock.decrementAndGet();
      }
      if (logger.isLoggable(Level.FINER))
        logger.finer(String.format("'%s' has acquired the lock '%s' %d times.", object, this, lockCount));
    }


    /**
     * Checks whether the lock is held by the given {@code object}.
     * 
     * @param object
     *          the object to check
     * @return {@code true} if {@code object} holds this lock, {@code false} otherwise
     */
    public synchronized boolean hasLock(T object)
    {
      return lockCountManager.hasLock(object);
    }


    /**
     * Checks whether this lock is currently being held.
     * 
     * @return {@code true} if this lock is currently being held
     */
    public synchronized boolean isLocked()
    {
      return lockCountManager.hasLocks();
    }


    /**
     * Returns the number of objects that are waiting for this lock to be released.
     * 
     * @return the number of busy waiters
     */
    public synchronized int objectsWaitingToLock()
    {
      return waitersForLock.intValue();
    }


    /**
     * Invalidates this lock and calls {@link Object#notifyAll()} on it. All threads that are currently waiting for this lock to be
     * released then receive an {@link InterruptedException} and stop waiting. This method normally does not need to be called and if
     * it is called, it should only be called if the entire lock manager will be disposed.
     */
    public synchronized void invalidate()
    {
      invalidated = true;
      notifyAll();
    }

    /**
     * Unlocks this object. If there are threads waiting for the lock to be released, they are {@code notified}.
     * 
     * @param object
     *          the object that holds this lock and wants to release it
     * @return {@code true} if waiting threads have been notified, {@code false} otherwise
     */
    public synchronized boolean unlock(T object)
    {
      boolean ret = false;
      if (logger.isLoggable(Level.FINEST))
        logger.finest(String.format("'%s' tries to unlock '%s'.", object, this));

      // Only a holder may release. Otherwise IllegalArgumentException is thrown and the count
      // stays unchanged.
      if (!hasLock(object))
      {
        String message = "Object '%s' is not the owner of the lock and may therefore not release the lock!";
        throw new IllegalArgumentException(String.format(message, object));
      }

      // Release one lock for this thread
      int lockCount = lockCountManager.decreaseAndGetLockCount(object);

      // Others may be waiting for this lock; send notification
      if (notificationRequired())
      {
        // Only the thread that leaves the lock completely free notifies. Releasing one level of a
        // reentrant hold wakes nobody.
        ret = true;
        notifyAll();
      }

      if (logger.isLoggable(Level.FINER))
        logger.finer(String.format("'%s' has unlocked '%s'. The lock is still held %d times.", object, this, lockCount));

      if (notification != null)
      {
        boolean stillLocked = lockCountManager.hasLocks();
        // true only when this release freed the lock and woke waiting threads.
        boolean waitersPresent = ret && !stillLocked;
        notification.unlocked(ReentrantLock.this, this == writeLock, stillLocked, waitersPresent, object, lockCount);
      }
      return ret;
    }


    /**
     * Checks whether objects are waiting to lock, but the lock is not held by any object.
     * 
     * @return {@code true} if a notification is required
     */
    protected boolean notificationRequired()
    {
      // Others may be waiting for this lock; send notification
      if (!lockCountManager.hasLocks() && waitersForLock.intValue() > 0)
        return true;
      // The base lock counts only its own waiters. WriteLock and ReadLock also count the waiters
      // of the other lock.
      return false;
    }

    /**
     * Returns the object holding this lock.
     * 
     * @return the locking object
     */
    public synchronized String currentLockingObject()
    {
      return lockCountManager.getLockOwner();
    }

  }

  /**
   * A special lock instance that has exclusive control. This lock will not be granted if the corresponding read lock is being held by
   * another object.
   */
  protected class WriteLock extends Lock
  {
    /**
     * Creates a new lock.
     * 
     * @param lockCountManager
     *          the manager counting the locks of this lock
     */
    protected WriteLock(LockCountManager<? super T> lockCountManager)
    {
      super(lockCountManager);
    }

    @Override
    public void lock(T object, long origTimeout) throws InterruptedException, TimeoutException
    {
      // timeout is reduced to the remaining time between the three stages, so all stages together
      // stay within the same deadline.
      long timeout = origTimeout;
      if (logger.isLoggable(Level.FINE))
        logger.fine(String.format("'%s' tries to acquire the write lock '%s' ('%s') with a timeout of %d.", object, this, ReentrantLock.this, timeout));

      waitersForLock.incrementAndGet();
      long endWait = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
      int lockCount;
      try
      {
        // wait until all read locks are free, then lock write
        synchronized (readLock())
        {
          // Checks this write lock's flag once. The loop then checks the read lock's flag, because
          // it waits on the read lock's monitor.
          if (invalidated)
          {
            String msg = "The lock has been closed, all threads get InterruptedExceptions.";
            throw new InterruptedException(msg);
          }
          // Waits on the read lock's monitor. The last reader to leave calls notifyAll there when
          // writers are waiting, through ReadLock.notificationRequired.
          while (isReadLocked() && System.currentTimeMillis() < endWait)
          {
            if (readLock().invalidated)
            {
              String msg = "The lock has been closed, all threads get InterruptedExceptions.";
              throw new InterruptedException(msg);
            }
            readLock().wait(timeout);
          }
        }
        // Checked outside both monitors. waitersForLock was incremented first, so new readers that
        // reach their check afterwards wait in ReadLock.lock; only objects that already hold the
        // read lock may enter again, so no new reader appears.
        if (isReadLocked() && System.currentTimeMillis() >= endWait)
        {
          String msg = "Retrieved a timeout while trying to acquire the write lock '%s' ('%s') on '%s' with a timeout of %d. '%s' currently owns a read lock.";
          msg = String.format(msg, this, ReentrantLock.this, object, timeout, readLock().currentLockingObject());
          throw new TimeoutException(msg);
        }

        // wait a second time, now on the monitor of this lock, until all remaining read locks are free
        if (timeout > 0)
          timeout = endWait - System.currentTimeMillis();
        // The second stage waits on this lock's own monitor, because ReadLock.unlock also notifies
        // the write lock's monitor. This covers readers that released between the two stages.
        synchronized (this)
        {
          if (invalidated)
          {
            String msg = "The lock has been closed, all threads get InterruptedExceptions.";
            throw new InterruptedException(msg);
          }
          while (isReadLocked() && System.currentTimeMillis() < endWait)
          {
            if (invalidated)
            {
              String msg = "The lock has been closed, all threads get InterruptedExceptions.";
              throw new InterruptedException(msg);
            }
            wait(timeout);
          }
        }
        if (isReadLocked() && System.currentTimeMillis() >= endWait)
        {
          String msg = "Retrieved a timeout while trying to acquire the write lock '%s' ('%s') on '%s' with a timeout of %d. '%s' currently owns a read lock.";
          msg = String.format(msg, this, ReentrantLock.this, object, timeout, readLock().currentLockingObject());
          throw new TimeoutException(msg);
        }

        // Wait while another writer holds the write lock
        if (timeout > 0)
          timeout = endWait - System.currentTimeMillis();
        synchronized (this)
        {
          if (invalidated)
          {
            String msg = "The lock has been closed, all threads get InterruptedExceptions.";
            throw new InterruptedException(msg);
          }
          // A thread that already holds the write lock passes at once, so reentrant write locking
          // never waits on itself.
          while (isWriteLocked() && !hasLock(object) && endWait > System.currentTimeMillis())
          {
            if (invalidated)
            {
              String msg = "The lock has been closed, all threads get InterruptedExceptions.";
              throw new InterruptedException(msg);
            }
            wait(timeout);
          }
          if (isWriteLocked() && !hasLock(object) && endWait <= System.currentTimeMillis())
          {
            String msg = "Retrieved a timeout while trying to acquire the write lock '%s' ('%s') on '%s' with a timeout of %d. '%s' currently owns a write lock.";
            msg = String.format(msg, this, ReentrantLock.this, object, timeout, currentLockingObject());
            throw new TimeoutException(msg);
          }

          // acquire lock
          lockCount = lockCountManager.increaseAndGetLockCount(object);
          if (notification != null)
            notification.locked(ReentrantLock.this, this == writeLock, object, lockCount);
        }
      }
      finally
      {
        if (waitersForLock.decrementAndGet() == 0)
        {
          synchronized (this)
          {
            notifyAll();
          }
        }
      }
      if (logger.isLoggable(Level.FINE))
        logger.fine(String.format("'%s' has acquired the write lock '%s' ('%s') %d times.", object, this, ReentrantLock.this, lockCount));
    }

    @Override
    protected boolean notificationRequired()
    {
      // Others may be waiting for this lock; send notification
      if (!lockCountManager.hasLocks() && (waitersForLock.intValue() > 0 || readLock().waitersForLock.intValue() > 0))
        return true;
      return false;
    }

  }

  /**
   * A special lock instance that signals a read-only lock with non-exclusive control. This lock will be granted if no corresponding
   * write lock is being held by another object.
   */
  protected class ReadLock extends Lock
  {

    /**
     * Creates a new lock.
     * 
     * @param lockCountManager
     *          the manager counting the locks of this lock
     */
    protected ReadLock(LockCountManager<? super T> lockCountManager)
    {
      super(lockCountManager);
    }

    @Override
    public void lock(T object, long timeout) throws InterruptedException, TimeoutException
    {
      if (logger.isLoggable(Level.FINE))
        logger.fine(String.format("'%s' tries to acquire the read lock '%s' ('%s') with a timeout of %d.", object, this, ReentrantLock.this, timeout));

      waitersForLock.incrementAndGet();
      long endWait = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
      int lockCount;
      try
      {
        // wait until the write lock is free and no writer is waiting, then lock read
        synchronized (writeLock())
        {
          if (invalidated)
          {
            String msg = "The lock has been closed, all threads get InterruptedExceptions.";
            throw new InterruptedException(msg);
          }

          // New readers also wait while a writer is only waiting, not just while one holds the
          // lock, so a steady stream of readers cannot keep writers out. An object that already
          // holds the read lock does not wait for waiting writers, since they wait for it. A holder
          // of the write lock waits here too, because its own write hold counts.
          while ((isWriteLocked() || (writeLock().objectsWaitingToLock() > 0 && !hasLock(object))) && System.currentTimeMillis() < endWait)
          {
            // The loop checks the write lock's flag, because it waits on the write lock's monitor.
            // invalidate sets both flags.
            if (writeLock().invalidated)
            {
              String msg = "The lock has been closed, all threads get InterruptedExceptions.";
              throw new InterruptedException(msg);
            }
            writeLock().wait(timeout);
          }

          if ((isWriteLocked() || (writeLock().objectsWaitingToLock() > 0 && !hasLock(object))) && System.currentTimeMillis() >= endWait)
          {
            String msg = "Retrieved a timeout while trying to acquire the read lock '%s' ('%s') on '%s' with a timeout of %d. '%s' currently owns a write lock.";
            msg = String.format(msg, this, ReentrantLock.this, object, timeout, writeLock().currentLockingObject());
            throw new TimeoutException(msg);
          }
          // Monitor order is write lock first, then read lock. invalidate uses the same order, so
          // the two cannot deadlock against each other.
          synchronized (this)
          {
            lockCount = lockCountManager.increaseAndGetLockCount(object);
            if (notification != null)
              notification.locked(ReentrantLock.this, this == writeLock, object, lockCount);
          }
        }
      }
      finally
      {
        waitersForLock.decrementAndGet();
      }
      if (logger.isLoggable(Level.FINE))
        logger.fine(String.format("'%s' has acquired the read lock '%s' ('%s') %d times.", object, this, ReentrantLock.this, lockCount));
    }

    @Override
    public boolean unlock(T object)
    {
      // super.unlock notifies only the read lock's monitor, but writers in their second and third
      // stage wait on the write lock's monitor, so they are woken here as well.
      boolean ret = super.unlock(object);
      // Sets the result to true whenever writers are waiting, even if other read holds remain.
      if (writeLock().waitersForLock.intValue() > 0)
      {
        synchronized (writeLock())
        {
          ret = true;
          writeLock().notifyAll();
        }
      }
      return ret;
    }

    @Override
    protected boolean notificationRequired()
    {
      // Others may be waiting for this lock; send notification
      if (!lockCountManager.hasLocks() && (waitersForLock.intValue() > 0 || writeLock().waitersForLock.intValue() > 0))
        return true;
      return false;
    }

  }

  /**
   * Creates a reentrant lock using new instances of the given lock count manager class.
   * 
   * @param lockCountManager
   *          the class of the object used to manage the locks
   * @param exclusive
   *          whether read locks behave exactly as write locks
   * @param logger
   *          the logging mechanism to use
   */
  public ReentrantLock(Class<? extends LockCountManager<? super T>> lockCountManager, boolean exclusive, Logger logger) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
  {
    this(lockCountManager, exclusive, null, logger);
  }

  /**
   * Creates a reentrant lock using new instances of the given lock count manager class.
   * 
   * @param lockCountManager
   *          the class of the object used to manage the locks
   * @param exclusive
   *          whether read locks behave exactly as write locks
   * @param notification
   *          the lock notification object that is used to notify about locking and unlocking
   * @param logger
   *          the logging mechanism to use
   */
  public ReentrantLock(Class<? extends LockCountManager<? super T>> lockCountManager, boolean exclusive,
      LockNotification<T> notification, Logger logger) throws NoSuchMethodException, InstantiationException,
      IllegalAccessException, InvocationTargetException
  {
    // Two separate instances keep the read and write counts independent. exclusive passes null,
    // which yields a single shared Lock. The class needs an accessible no-argument constructor;
    // reflection failures propagate to the caller.
    this(lockCountManager.getDeclaredConstructor().newInstance(), exclusive ? null : lockCountManager.getDeclaredConstructor().newInstance(), notification, logger);
  }

  /**
   * Creates a reentrant lock whose read locks behave exactly as its write locks.
   * 
   * @param lockCountManager
   *          the object used to manage the locks
   * @param logger
   *          the logging mechanism to use
   */
  public ReentrantLock(LockCountManager<? super T> lockCountManager, Logger logger)
  {
    this(lockCountManager, (LockNotification<T>) null, logger);
  }

  /**
   * Creates a reentrant lock whose read locks behave exactly as its write locks.
   * 
   * @param lockCountManager
   *          the object used to manage the locks
   * @param notification
   *          the lock notification object that is used to notify about locking and unlocking
   * @param logger
   *          the logging mechanism to use
   */
  public ReentrantLock(LockCountManager<? super T> lockCountManager, LockNotification<T> notification, Logger logger)
  {
    this(lockCountManager, null, notification, logger);
  }

  /**
   * Creates a reentrant lock.
   * 
   * @param writeLockCountManager
   *          the object used to manage the write locks
   * @param readLockCountManager
   *          the object used to manage the read locks (if {@code null} or equal to writeLockCountManager, read locks behave exactly as
   *          write locks)
   * @param notification
   *          the lock notification object that is used to notify about locking and unlocking
   * @param logger
   *          the logging mechanism to use
   */
  public ReentrantLock(LockCountManager<? super T> writeLockCountManager, LockCountManager<? super T> readLockCountManager, LockNotification<T> notification, Logger logger)
  {
    ArgChecks.notNull(writeLockCountManager, "writeLockCountManager");
    this.logger = logger;
    this.notification = notification;
    // With no separate read manager, a single plain Lock serves both roles. Readers then exclude
    // each other, and writers get no preference.
    if (readLockCountManager == null || readLockCountManager.equals(writeLockCountManager))
    {
      this.writeLock = new Lock(writeLockCountManager);
      this.readLock = writeLock;
    }
    else
    {
      this.writeLock = new WriteLock(writeLockCountManager);
      this.readLock = new ReadLock(readLockCountManager);
    }
  }


  /**
   * Checks whether this lock is read locked.
   * 
   * @return {@code true} if it is locked, {@code false} otherwise
   */
  public boolean isReadLocked()
  {
    return readLock.isLocked();
  }


  /**
   * Checks whether this lock is write locked.
   * 
   * @return {@code true} if it is locked, {@code false} otherwise
   */
  public boolean isWriteLocked()
  {
    return writeLock.isLocked();
  }


  /**
   * The read lock associated with this lock.
   * 
   * @return the read lock
   */
  public Lock readLock()
  {
    return readLock;
  }


  /**
   * The write lock associated with this lock.
   * 
   * @return the write lock
   */
  public Lock writeLock()
  {
    return writeLock;
  }

  /**
   * Invalidates all locks. All threads that are currently waiting for the lock will receive an {@link InterruptedException}. This
   * method normally does not need to be called and if it is called, it should only be called if the entire lock manager will be
   * disposed.
   */
  public void invalidate()
  {
    // Takes the write monitor before the read monitor, the same order as ReadLock.lock. If both
    // are the same instance, the monitor is reentrant and invalidating twice has no further
    // effect.
    synchronized (writeLock)
    {
      synchronized (readLock)
      {
        readLock.invalidate();
        writeLock.invalidate();
      }
    }
  }

}
