/*
 * A remote iterator over nothing that still follows the alive-time and close protocol. Every
 * retrieval checks that it is open and pushes the close time forward; the paging calls return null
 * and getAll returns an empty list. Within this class only close, or keepAlive with a non-positive
 * time, marks it closed; passing the close time does not.
 */
package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.communication.ServerSideProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link RemoteIterator} without elements.
 *
 * @param <T>
 *          the kind of collection over which is iterated
 */
public class EmptyRemoteIterator<T extends List<?>> implements RemoteIterator<T>
{
  /**
   * An absolute time in epoch milliseconds, guarded by the instance lock.
   */
  private long closeTime;
  private final long aliveTimeExtension;
  private boolean closed;

  /**
   * Creates an empty iterator with the default alive time.
   */
  public EmptyRemoteIterator()
  {
    this(ServerSideProxy.DEFAULT_ALIVE_TIME, ServerSideProxy.DEFAULT_ALIVE_TIME);
  }

  /**
   * @param aliveTime
   *          the initial alive time in milliseconds
   * @param aliveTimeExtension
   *          the alive time in milliseconds after each call
   */
  public EmptyRemoteIterator(long aliveTime, long aliveTimeExtension)
  {
    this.closeTime = System.currentTimeMillis() + aliveTime;
    this.aliveTimeExtension = aliveTimeExtension;
  }

  private synchronized void called()
  {
    if (closed)
      throw new IllegalStateException("Remote iterator has already been closed. No retrieval is possible any more.");
    // max keeps a longer alive time set by keepAlive from being shortened; a close time of now
    // plus 60000 with an extension of 10000 stays at now plus 60000.
    closeTime = Math.max(closeTime, System.currentTimeMillis() + aliveTimeExtension);
  }

  @Override
  public T getNext(int count)
  {
    called();
    return null;
  }

  @Override
  public T getNext(int count, int start)
  {
    called();
    // Only positive starts fail; start 0, the sole position of an empty sequence, returns null
    // like getNext.
    if (start > 0)
      throw new IllegalArgumentException("There is no element at " + start + ".");
    return null;
  }

  @Override
  public T getPrevious(int count)
  {
    called();
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public T getAll()
  {
    called();
    return (T) new ArrayList<>();
  }

  @Override
  public boolean isSnapshot()
  {
    return true;
  }

  @Override
  public boolean isForwardOnly()
  {
    return false;
  }

  @Override
  public synchronized long getRemainingAliveTime()
  {
    // Long.MIN_VALUE marks a closed iterator; otherwise the value turns negative once the close
    // time has passed.
    return closed ? Long.MIN_VALUE : closeTime - System.currentTimeMillis();
  }

  @Override
  public synchronized long keepAlive(long aliveTime)
  {
    if (closed)
      return 0;
    // A non-positive alive time closes the iterator; unlike called, this replaces the close time
    // outright, so it can also shorten it.
    if (aliveTime <= 0)
    {
      close();
      return 0;
    }
    closeTime = System.currentTimeMillis() + aliveTime;
    return aliveTime;
  }

  @Override
  public boolean closeOnTraversal()
  {
    return false;
  }

  @Override
  public synchronized void close()
  {
    closed = true;
  }
}
