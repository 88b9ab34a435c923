/*
 * Adapts inherited per-object counting to the lock count interface: an object holds the lock while
 * its count is nonzero, and the lock is held while any object is recorded.
 */
package de.bellero.adept2.util.locking;

import de.bellero.adept2.util.ObjectCounting;

/**
 * The default lock count for simple {@link ReentrantLock}s.
 */
public class ObjectEqualityLockCount extends ObjectCounting<Object> implements LockCountManager<Object>
{

  @Override
  public boolean hasLock(Object object)
  {
    if (0 != getCount(object))
      return true;
    return false;
  }

  @Override
  public boolean hasLocks()
  {
    return !isEmpty();
  }

  @Override
  public synchronized String getLockOwner()
  {
    String ret = "";
    if (!isEmpty())
    {
      // With several holders, the reported owner is whichever key the key set yields first.
      Object lockOwningObject = objectCount.keySet().toArray()[0];
      ret = lockOwningObject.toString();
    }
    return ret;
  }

  @Override
  public int increaseAndGetLockCount(Object object)
  {
    return (int) increaseAndGetCount(object);
  }

  @Override
  public int decreaseAndGetLockCount(Object object)
  {
    return (int) decreaseAndGetCount(object);
  }

}
