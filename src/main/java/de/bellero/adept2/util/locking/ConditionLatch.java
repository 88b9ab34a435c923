package de.bellero.adept2.util.locking;

import de.bellero.adept2.util.ArgChecks;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * A ConditionLatch manages a lock with a condition that must be fulfilled in order to be counted down. Threads may wait for one or more
 * conditions to be fulfilled in order to continue.
 * 
 */
public class ConditionLatch
{
  protected final Lock lock;
  protected final Condition cond;
  /**
   * Guarded by lock. countDown never stops at zero, so extra calls push the count below zero;
   * every waiter treats any value of zero or less as released.
   */
  protected long count;


  /**
   * Creates a new ConditionLatch with a base count of 1.
   * 
   * @param lock
   *          the lock used by this ConditionLatch
   */
  public ConditionLatch(Lock lock)
  {
    this(lock, 1);
  }

  /**
   * Creates a new ConditionLatch with a base count of <code>count</code>.
   * 
   * @param lock
   *          the lock used by this ConditionLatch
   * @param count
   *          a positive long denoting the countdown base
   */
  public ConditionLatch(Lock lock, long count)
  {
    this.lock = ArgChecks.notNull(lock, "lock");
    this.cond = lock.newCondition();
    // The count must be positive, so a fresh latch always blocks await until countDown has been
    // called at least count times.
    this.count = ArgChecks.positive(count, "count").longValue();
  }


  /**
   * Waits until the condition is fulfilled and the count of the ConditionLatch has decreased to 0.
   * 
   * @throws InterruptedException
   */
  public void await() throws InterruptedException
  {
    lock.lockInterruptibly();
    try
    {
      // The loop rechecks the count after every wake-up, because Condition.await may return
      // spuriously.
      while (0 < count)
        cond.await();
    }
    finally
    {
      lock.unlock();
    }
  }

  /**
   * Waits for the given timeout until the condition is fulfilled and the count of the ConditionLatch has decreased to 0 or the timeout
   * has run out.
   * 
   * @param timeout
   *          the timeout (in terms of <code>unit</code>)
   * @param unit
   *          the unit for the timeout
   * @return <code>true</code> if the condition was fulfilled and the count has reached 0, <code>false</code> if the given timeout was
   *         reached before the condition was fulfilled
   * @throws InterruptedException
   */
  public boolean await(long timeout, TimeUnit unit) throws InterruptedException
  {
    lock.lockInterruptibly();
    // Stays true when the count is already zero or less, so the method returns true without
    // waiting.
    boolean ret = true;
    try
    {
      // After each wake-up a new wait with the full timeout begins. The result becomes false only
      // when a single wait runs its whole timeout without a signal.
      while (ret && 0 < count)
        ret = cond.await(timeout, unit);
    }
    finally
    {
      lock.unlock();
    }
    return ret;
  }

  /**
   * Decrease the count and notify all waiting threads if the the count has reached 0.
   */
  public void countDown()
  {
    lock.lock();
    try
    {
      // signalAll runs on every call that leaves the count at zero or below, not only on the
      // first.
      if (0 >= --count)
        cond.signalAll();
    }
    finally
    {
      lock.unlock();
    }
  }

  /**
   * Returns the current count of this ConditionLatch.
   * 
   * @return the latch count
   */
  public long getCount()
  {
    lock.lock();
    try
    {
      return count;
    }
    finally
    {
      lock.unlock();
    }
  }

}
