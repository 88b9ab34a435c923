package de.bellero.adept2.util.locking;

import de.bellero.adept2.util.LockException;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@code ObjectLockManager} is a basic lock manager provides functionality for locking an object according to a certain locking
 * object and unlocking the object, but does the actual locking maintenance. An actual implementation must handle and maintain a list of
 * locked objects itself and should extend this abstract class in order to reduce the effort for implementing a lock manager. This class
 * supports safe locking and unlocking of an object with read and write locks and timeouts.
 * 
 * @param <O>
 *          The object type handled by this locking manager.
 * @param <L>
 *          The locking object type handled by this locking manager.
 */
public abstract class ObjectLockManager<O, L>
{
  protected final Class<? extends LockCountManager<? super L>> lockCountManager;
  protected final String lockType;
  protected final Logger logger;


  /**
   * Creates a new object locking manager.
   * 
   * @param lockCountManager
   *          the {@link LockCountManager} to use for locks of type {@code L}
   * @param lockType
   *          a string describing the locking type
   * @param logger
   *          the logging mechanism to use
   */
  protected ObjectLockManager(Class<? extends LockCountManager<? super L>> lockCountManager, String lockType, Logger logger)
  {
    this.lockCountManager = lockCountManager;
    this.lockType = lockType;
    this.logger = logger;

  }


  /**
   * Gets the object lock for the given object. If the object is not yet locked or does not yet have an object lock, this method
   * <b>immediately</b> returns {@code null}. This method may be called simultaneously by multiple other threads and is used for
   * synchronization (e.g. waiting and notification). If an object lock is returned, it will stay valid, even if the object is unlocked
   * in the meantime (make sure the write lock is invalidated!).
   * 
   * @param lockedObject
   *          the object for whom the ObjectLock must be retrieved
   * @return the ObjectLock or {@code null}, if no lock is currently held or the called method exited
   */
  protected abstract ReentrantLock<L> getObjectLock(O lockedObject);


  /**
   * Locks the object either read or write according to the given parameter for the locking object {@code lockingObject} and waits
   * indefinitely for the object to be available.
   * 
   * @param writeLock
   *          {@code true} if this method shall lock for writing, {@code false} if only for reading
   * @param lockingObject
   *          locking object
   * @param lockedObject
   *          the object that is to be locked.
   * 
   * @throws InterruptedException
   *           if the waiting transaction has been interrupted
   */
  public void getLockForObject(boolean writeLock, L lockingObject, O lockedObject) throws InterruptedException
  {
    try
    {
      // A timeout of 0 means no deadline, so a TimeoutException is not expected here. If one does
      // occur, it is only logged, and the method returns normally without the lock.
      getLockForObject(writeLock, lockingObject, lockedObject, 0);
    }
    catch (TimeoutException e)
    {
      // Should never happen
      logger.log(Level.SEVERE, "Congratulations. You have reached the time when System.currentTimeMillis() exactly equals Long.MAX_VALUE.");
    }
  }

  /**
   * Locks the object either read or write according to the given parameter for the locking object {@code lockingObject}. This method
   * waits for the time specified by the timeout parameter in milliseconds for the lock to become available and throws a
   * {@link TimeoutException} if the lock could not be acquired within the given timeout. If {@code lockingObject} already holds the
   * write lock, the write lock is requested.
   * 
   * @param writeLock
   *          <code>true</code> if the locking should be done for write lock, <code>false</code> if it should be done for a read lock
   * @param lockingObject
   *          <code>L</code>.
   * @param lockedObject
   *          the object that is to be locked.
   * @param timeout
   *          the time in milliseconds to wait for the locks to get ready.
   * @throws InterruptedException
   *           if the waiting thread has been interrupted
   * @throws TimeoutException
   *           if the timeout is reached
   */
  public final void getLockForObject(boolean writeLock, L lockingObject, O lockedObject, long timeout)
      throws InterruptedException, TimeoutException
  {
    // A caller that already holds the write lock is always turned into a write request. A read
    // request from it would otherwise block in ReadLock.lock, which waits while any write lock is
    // held, including the caller's own. Instead the reentrant write count is increased.
    writeLock = writeLock || hasLock(true, lockingObject, lockedObject);
    getLockForObjectReadWriteDirect(writeLock, lockingObject, lockedObject, timeout);
  }

  /**
   * Locks the object either read or write according to the given parameter for the locking object {@code lockingObject}. This method
   * waits for the time specified by the timeout parameter in milliseconds for the lock to become available and throws a
   * {@link TimeoutException} if the lock could not be acquired within the given timeout.
   * 
   * @param writeLock
   *          <code>true</code> if the locking should be done for write lock, <code>false</code> if it should be done for a read lock
   * @param lockingObject
   *          <code>L</code>.
   * @param lockedObject
   *          the object that is to be locked.
   * @param timeout
   *          the time in milliseconds to wait for the locks to get ready. <code>0</code> means an indefinite wait.
   * @throws InterruptedException
   *           if the waiting transaction has been interrupted
   * @throws TimeoutException
   *           if the timeout is reached
   */
  protected abstract void getLockForObjectReadWriteDirect(boolean writeLock, L lockingObject, O lockedObject, long timeout)
      throws InterruptedException, TimeoutException;

  /**
   * Checks whether the object {@code lockedObject} has a lock for the object {@code lockingObject}.
   * 
   * @param writeLock
   *          <code>true</code> if the write lock should be checked, <code>false</code> if the read lock should be checked
   * @param lockingObject
   *          the object that needs to be locked to make any changes.
   * @param lockedObject
   *          the object that is checked for the lock for the {@code lockingObject}.
   * @return {@code true} if {@code lockingObject} holds the requested lock on {@code lockedObject}, {@code false} otherwise
   */
  public boolean hasLock(boolean writeLock, L lockingObject, O lockedObject)
  {
    // null means the object currently has no lock, so nobody can hold one on it.
    ReentrantLock<L> lock = getObjectLock(lockedObject);
    if (lock == null || (writeLock ? !lock.writeLock().hasLock(lockingObject) : !lock.readLock().hasLock(lockingObject)))
      return false;
    return true;
  }

  /**
   * Unlocks the object. This method throws a {@link ReleaseLockException} if the object is currently not locked or if it is locked,
   * but not by the executing object.
   * 
   * @param writeLock
   *          <code>true</code> if the locking should be done for write lock, <code>false</code> if it should be done for a read lock
   * @param lockingObject
   *          the object that needs to be locked to make any changes.
   * @param lockedObject
   *          the object that is to be unlocked.
   * @return {@code true} if objects waiting for the lock have been notified, {@code false} otherwise.
   * @throws LockException
   *           if the object is not locked for {@code lockingObject}
   */
  public boolean unlockObject(boolean writeLock, L lockingObject, O lockedObject) throws LockException
  {
    // Uses the same upgrade as getLockForObject. An unlock by a write lock holder always releases
    // one write count, even when a read unlock was requested, so each lock call pairs with its
    // unlock call.
    writeLock = writeLock || hasLock(true, lockingObject, lockedObject);
    ReentrantLock<L> lock = getObjectLock(lockedObject);
    // Unlocking an object without a lock fails with ReleaseLockException. It never silently
    // succeeds.
    if (lock == null)
    {
      String msg = String.format("Object '%s' is not locked, unlocking impossible.", lockedObject);
      logger.severe(msg);
      throw new ReleaseLockException(lockedObject, false, lockingObject, lockType);
    }

    if (writeLock && !lock.writeLock().hasLock(lockingObject))
    {
      String otherLocking;
      String rwType;
      // The holder named in the message and exception comes from the write side while a write lock
      // is held, and from the read side otherwise.
      if (lock.isWriteLocked())
      {
        otherLocking = lock.writeLock().currentLockingObject();
        rwType = "writing";
      }
      else
      {
        otherLocking = lock.readLock().currentLockingObject();
        rwType = "reading";
      }
      String msg = String.format("Object '%s' is not locked for writing by '%s', but it is locked by '%s' for '%s'.", lockedObject, lockingObject, otherLocking, rwType);
      logger.severe(msg);
      throw new ReleaseLockException(lockedObject, otherLocking, lockingObject, lockType);
    }
    // This check runs only when writeLock is false after the upgrade, so the caller holds no write
    // lock here.
    if (!writeLock && !lock.readLock().hasLock(lockingObject))
    {
      String otherLocking;
      String rwType;
      if (lock.isWriteLocked())
      {
        otherLocking = lock.writeLock().currentLockingObject();
        rwType = "writing";
      }
      else
      {
        otherLocking = lock.readLock().currentLockingObject();
        rwType = "reading";
      }
      String msg = String.format("Object '%s' is not locked for reading by '%s', but it is locked by '%s' for %s.", lockedObject, lockingObject, otherLocking, rwType);
      logger.severe(msg);
      throw new ReleaseLockException(lockedObject, otherLocking, lockingObject, lockType);
    }

    // true only when this release freed the lock completely and threads were waiting. A partial
    // release of a reentrant count returns false.
    boolean ret = writeLock ? lock.writeLock().unlock(lockingObject) : lock.readLock().unlock(lockingObject);
    // The guard avoids formatting the message when FINE logging is off.
    if (logger.isLoggable(Level.FINE))
    {
      String msg = String.format("Object '%s' has been unlocked from %s by '%s' releasing lock '%s'.", lockedObject, writeLock ? "writing" : "reading", lockingObject, lock);
      logger.fine(msg);
    }
    return ret;
  }
}
