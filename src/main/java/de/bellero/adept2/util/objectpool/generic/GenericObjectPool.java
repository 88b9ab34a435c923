/*
 * Keeps a bounded pool of reusable objects, delegating creation, activation, passivation,
 * validation and destruction to a lifecycle object, and optionally hands callers wrappers instead
 * of the raw objects. A fair semaphore sized to the maximum object count limits concurrent
 * checkouts: a checkout takes a permit, and a check-in, a reclaim or a failed checkout gives it
 * back. Every managed object lives in a map from object to entry, and idle objects also sit in a
 * FIFO queue. Each entry is locked while its state changes, and membership in the map decides
 * whether an entry is still live. A one-thread scheduled executor runs two repeating checks, one
 * expiring long-idle objects and one reclaiming abandoned or over-long leases, and it also runs
 * the shutdown tasks; the pool becomes terminated and the executor is shut down once no objects
 * remain.
 */
package de.bellero.adept2.util.objectpool.generic;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.objectpool.ObjectLifeCycle;
import de.bellero.adept2.util.objectpool.ObjectPool;
import de.bellero.adept2.util.objectpool.ObjectWrapperLifeCycle;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenericObjectPool<T, E extends Exception> implements ObjectPool<T, E>
{
  protected final Logger                  logger;

  /**
   * Volatile so that state changes made under the pool lock or on the executor thread are seen by
   * checking-out threads, which read it without locking.
   */
  private volatile State                  state;

  /**
   * Every managed object, idle or checked out, is keyed by the raw object itself, so keys depend
   * on its equals and hashCode. Removing a key here is what makes an entry invalid for every other
   * method.
   */
  private final Map<T, Entry<T>>          pooledObjects;

  /**
   * Holds the idle raw objects in check-in order. The expiration check depends on that order to
   * stop at the first object that has not yet expired.
   */
  private final Queue<T>                  availableObjects;

  /**
   * Permits count the checkouts still allowed. Fairness serves waiting callers in arrival order.
   */
  private Semaphore                       availableSlots;

  private ObjectLifeCycle<T, E>           objectLifeCycle;

  /**
   * A null value disables wrapping throughout the pool.
   */
  private ObjectWrapperLifeCycle<T, E>    objectWrapperLifeCycle;

  private final PoolConfiguration         configuration;

  /**
   * Read once at construction and compared with millisecond differences in isValid. It is the
   * minimum gap between two validations triggered by the check-in or check-out flags.
   */
  protected final long                    VALIDATION_INTERVAL;

  private ObjectPoolListener<T>           objectPoolListener;

  /**
   * Runs both repeating checks and the shutdown tasks on a single thread. Its termination is what
   * awaitTermination waits for.
   */
  protected final ScheduledThreadPoolExecutor executor;

  protected final RepeatableTask          availObjectExpirationCheck;
  protected final RepeatableTask          leaseExpirationCheck;

  /**
   * Pending forced-shutdown task. Guarded by the pool's own lock.
   */
  private Future<?>                       forcedShutdown;

  private enum State
  {
    RUNNING, SHUTDOWN, FORCED_SHUTDOWN, TERMINATED
  }

  /**
   * Delegates with the fixed name "ObjectPool", which is passed to the thread factory.
   */
  @Deprecated(since = "14.0.0", forRemoval = true)
  public GenericObjectPool( ObjectLifeCycle<T, E> objectLifeCycle, ObjectWrapperLifeCycle<T, E> objectWrapperLifeCycle,
                            PoolConfiguration configuration, Logger logger )
  {
    this( "ObjectPool", objectLifeCycle, objectWrapperLifeCycle, configuration, logger );
  }

  /**
   * Copies the configuration and creates the executor before starting both repeating checks. The
   * name must not be blank, and the object lifecycle and configuration must not be null.
   */
  public GenericObjectPool( String name, ObjectLifeCycle<T, E> objectLifeCycle,
                            ObjectWrapperLifeCycle<T, E> objectWrapperLifeCycle, PoolConfiguration configuration,
                            Logger logger )
  {
    ArgChecks.notNull( objectLifeCycle, "objectLifeCycle" );
    ArgChecks.notNull( configuration, "configuration" );

    this.logger = logger;

    this.state = State.RUNNING;
    this.objectLifeCycle = objectLifeCycle;
    this.objectWrapperLifeCycle = objectWrapperLifeCycle;
    this.configuration = configuration.clone();
    VALIDATION_INTERVAL = configuration.getValidationInterval();

    pooledObjects = new ConcurrentHashMap<>();

    availableObjects = new ConcurrentLinkedQueue<>();
    availableSlots = new Semaphore( this.configuration.getMaxObjectCount(), true );

    Adept2ThreadFactory factory = new Adept2ThreadFactory( ArgChecks.notBlank( name, "name" ), logger );
    executor = ExecutorTools.createScheduledExecutor( 1, factory, true );
    // Cancelled repeating checks are then removed from the executor's queue instead of waiting
    // there until their next run time.
    executor.setRemoveOnCancelPolicy( true );

    availObjectExpirationCheck = new AvailableObjectExpirationCheckTask( executor ).start();
    leaseExpirationCheck = new LeaseExpirationCheckTask( executor ).start();
  }

  PoolConfiguration getConfiguration()
  {
    return configuration;
  }

  public ObjectPoolListener<T> getObjectPoolListener()
  {
    return objectPoolListener;
  }

  public void setObjectPoolListener( ObjectPoolListener<T> objectPoolListener )
  {
    this.objectPoolListener = objectPoolListener;
  }

  boolean isWrappingEnabled()
  {
    if (objectWrapperLifeCycle != null)
    {
      return true;
    }

    return false;
  }

  public int getObjectCount()
  {
    return pooledObjects.size();
  }

  public int getAvailableObjectCount()
  {
    return availableObjects.size();
  }

  public int getCheckedOutObjectCount()
  {
    // Reads the map and the queue separately, so under concurrency the result can be briefly off.
    // For example, 5 pooled and 2 available gives 3.
    return (getObjectCount() - getAvailableObjectCount());
  }

  /**
   * Snapshot handed to the listener: free permits, maximum count, idle count and total count.
   */
  private PoolStats getPoolStats()
  {
    return new PoolStats( availableSlots.availablePermits(), getConfiguration().getMaxObjectCount(),
        availableObjects.size(), pooledObjects.size() );
  }

  /**
   * Blocks uninterruptibly for a permit. The state is checked both before waiting and after, so a
   * caller that waited through a shutdown gets an IllegalStateException instead of an object.
   */
  @Override
  public T checkOut() throws E
  {
    ensureNotShutDown();
    availableSlots.acquireUninterruptibly();
    ensureNotShutDown();

    return _checkOut();
  }

  public T checkOutInterruptibly() throws E, InterruptedException
  {
    ensureNotShutDown();
    availableSlots.acquire();
    ensureNotShutDown();

    return _checkOut();
  }

  /**
   * The timeout is in milliseconds. The method returns null rather than throwing when no permit
   * frees up in time.
   */
  public T checkOutInterruptibly( long timeout ) throws E, InterruptedException
  {
    ensureNotShutDown();
    boolean slotAcquired = availableSlots.tryAcquire( timeout, TimeUnit.MILLISECONDS );
    if (!slotAcquired)
    {
      return null;
    }
    ensureNotShutDown();

    return _checkOut();
  }

  /**
   * The caller must already hold a permit. Reuses the oldest idle object or creates a new one, and
   * loops whenever the object turns out to be gone or fails activation or validation. The finally
   * block notifies the listener on success and otherwise returns the permit, including when create
   * or activate throws.
   */
  private T _checkOut() throws E
  {
    boolean success = false;
    Entry<T> entry = null;

    try
    {
      ensureNotShutDown();

      while (true)
      {
        T object = availableObjects.poll();

        // The idle-expiration check is stopped once the queue is empty; checkIn restarts it when
        // it queues an object.
        if (getAvailableObjectCount() == 0)
        {
          availObjectExpirationCheck.stop();
        }

        if (object == null)
        {
          // An E thrown by create propagates, and the finally block releases the permit.
          entry = createObject();
          synchronized (entry)
          {
            object = entry.getObject();
            // A new entry can already be invalid if another thread destroyed the object between
            // creation and this lock, in which case the loop tries again.
            if (!isValidEntry( entry ))
            {
              continue;
            }
            // we don't need to activate a newly created object
            entry.setAvailable( false );

            if (getConfiguration().getKeepCallerTrace())
            {
              entry.setCallerTrace( new CallerTrace( 2 ) );
            }

            if (isWrappingEnabled())
            {
              object = wrapObject( object, entry );
            }
            success = true;

            // Restarted on every checkout. checkIn stops it again once no object is checked out.
            leaseExpirationCheck.start();
            return object;
          }
        }

        // Null means the object was removed after it was polled, so the loop polls again.
        entry = getEntryFor( object );
        if (entry == null)
        {
          continue;
        }

        synchronized (entry)
        {
          if (!isValidEntry( entry ))
          {
            continue;
          }

          try
          {
            objectLifeCycle.activate( object );

            // The check-out flag is honoured subject to VALIDATION_INTERVAL, but validation is
            // never forced here. A false result falls through to destroying the object.
            if (isValid( getConfiguration().getValidateOnCheckOut(), false, object, entry ))
            {
              if (getConfiguration().getKeepCallerTrace())
              {
                entry.setCallerTrace( new CallerTrace( 2 ) );
              }

              // the object is usable now
              if (isWrappingEnabled())
              {
                object = wrapObject( object, entry );
              }
              entry.setAvailable( false );
              success = true;

              leaseExpirationCheck.start();
              return object;
            }
          }
          catch (RuntimeException ex)
          {
            // Runtime exceptions propagate after the object is destroyed. The finally block still
            // releases the permit.
            destroyObject( object );
            throw ex;
          }
          catch (Exception ex)
          {
            String msg = "Exception encountered while checking out an object. Object will be destroyed.";
            // Checked exceptions, including E from activate or isValid, are only logged. The
            // object is destroyed below and the loop moves on to another object.
            logger.log( Level.FINE, msg, ex );
          }

          // this object is no longer usable
          destroyObject( object );
        }
      }
    }
    finally
    {
      if (success)
      {
        if (objectPoolListener != null)
        {
          objectPoolListener.objectCheckedOut( entry.getObject(), entry.getCallerTrace(), getPoolStats() );
        }
      }
      else
      {
        // no object has been checked out, so the acquired permit is released again
        availableSlots.release();
      }
    }
  }

  /**
   * The wrapper is stored on the entry so that checkIn can verify it gets back the same wrapper
   * and the lease check can query or invalidate it.
   */
  @SuppressWarnings("unchecked")
  private T wrapObject( T object, Entry<T> entry )
  {
    assert entry.getObject() == object;

    T wrapper = objectWrapperLifeCycle.wrap( this, object );
    entry.setWrapper( wrapper );
    return wrapper;
  }

  @Override
  public void checkIn( T object ) throws E
  {
    checkIn( object, false );
  }

  /**
   * Returns quietly once the pool is terminated. Throws IllegalArgumentException for null,
   * non-wrapper, unknown, removed or already-available objects. Setting indicateError forces
   * validation regardless of the flag and the interval.
   */
  public void checkIn( T origObject, boolean indicateError ) throws E
  {
    T object = origObject;

    if (isTerminated())
    {
      return;
    }

    ArgChecks.notNull( object, "object" );

    Entry<T> entry;
    if (isWrappingEnabled())
    {
      if (!objectWrapperLifeCycle.isWrapper( object ))
      {
        throw new IllegalArgumentException( "The given object is not a wrapper, as it was expected!" );
      }

      T wrappedObject = objectWrapperLifeCycle.unwrap( object );
      entry = getEntryFor( wrappedObject );
    }
    else
    {
      entry = getEntryFor( object );
    }

    if (entry == null)
    {
      throw new IllegalArgumentException( "The given object is not or no longer managed by this pool!" );
    }

    synchronized (entry)
    {
      if (!isValidEntry( entry ))
      {
        throw new IllegalArgumentException( "The given object is not or no longer managed by this pool!" );
      }
      if (entry.isAvailable())
      {
        throw new IllegalArgumentException( "The given object is already checked in and available!" );
      }

      if (isWrappingEnabled())
      {
        T wrapper = object;
        object = unwrapObject( wrapper, entry );
      }

      boolean successfullyPassivated = false;
      try
      {
        objectLifeCycle.passivate( object );
        successfullyPassivated = true;
        entry.setAvailable( true );
      }
      finally
      {
        // Runs even when passivate throws: the object is then destroyed and the permit released,
        // and the exception still propagates afterwards.
        if (isShutdown())
        {
          destroyObject( object );
          // During shutdown every returned object is destroyed, and returning the last one lets
          // the pool terminate.
          tryToTerminate();
        }
        else if (!successfullyPassivated)
        {
          destroyObject( object );
        }
        else if (getAvailableObjectCount() >= getConfiguration().getMaxAvailableObjectCount())
        {
          // With a maximum of 4 idle objects and 4 already queued, the returned object is
          // destroyed instead of being queued.
          destroyObject( object );
        }
        else
        {
          if (!isValid( getConfiguration().getValidateOnCheckIn(), indicateError, object, entry ))
          {
            // don't add object to availableObjects
            destroyObject( object );
          }
          else
          {
            boolean offered = availableObjects.offer( object );
            if (!offered)
            {
              String msg = String.format( "The object %s could not be added to the available objects queue!",
                  object.getClass() );
              logger.severe( msg );
            }

            availObjectExpirationCheck.start();
          }
        }

        // Released in every branch, since a destroyed object frees its slot just as a queued one
        // does.
        availableSlots.release();

        if (objectPoolListener != null)
        {
          objectPoolListener.objectCheckedIn( entry.getObject(), entry.getCallerTrace(), new CallerTrace( 1 ),
              getPoolStats() );
        }

        // Stops the lease check once no object is checked out.
        if (getCheckedOutObjectCount() == 0)
        {
          leaseExpirationCheck.stop();
        }
      }
    }
  }

  /**
   * The wrapper is invalidated before its identity is compared, so even a mismatching wrapper is
   * unusable when the IllegalStateException is thrown.
   */
  private T unwrapObject( T wrapper, Entry<T> entry )
  {
    T object = objectWrapperLifeCycle.unwrap( wrapper );
    assert entry.getObject() == object;

    objectWrapperLifeCycle.invalidate( wrapper );
    if (wrapper != entry.getWrapper())
    {
      throw new IllegalStateException(
          "The object was checked in with a different wrapper than in it was checked out with!" );
    }
    entry.setWrapper( null );
    return object;
  }

  /**
   * Validates when forced, or when requested and more than VALIDATION_INTERVAL has passed since
   * the last validation. With an interval of 30000, a last validation at 100000 and now at 120000,
   * 20000 is not greater than 30000, so the object counts as valid without calling the lifecycle.
   */
  private boolean isValid( boolean shouldValidate, boolean forceValidate, T object, Entry<T> entry )
  {
    boolean ret = true;
    long now = System.currentTimeMillis();
    shouldValidate = shouldValidate && ((now - entry.getLastValidated()) > VALIDATION_INTERVAL);

    if (shouldValidate || forceValidate)
    {
      ret = objectLifeCycle.isValid( object );
      entry.setLastValidated( now );
    }

    return ret;
  }

  /**
   * The entry is registered in the map before the listener hears of it. It starts out available,
   * and the caller marks it checked out.
   */
  private Entry<T> createObject() throws E
  {
    T object = objectLifeCycle.create();
    Entry<T> entry = new Entry<>( object );
    pooledObjects.put( object, entry );

    if (objectPoolListener != null)
    {
      objectPoolListener.objectCreated( object, getObjectCount() );
    }

    return entry;
  }

  /**
   * Removing the entry first makes it invalid for every other thread, and a null result means
   * another caller already removed it, so destroy runs at most once per entry through this path.
   * Exceptions from destroy are not rethrown; they reach only the listener.
   */
  void destroyObject( T object )
  {
    Entry<T> entry = removeObject( object );
    if (entry == null)
    {
      return;
    }

    synchronized (entry)
    {
      try
      {
        objectLifeCycle.destroy( object );

        if (objectPoolListener != null)
        {
          objectPoolListener.objectDestroyed( object, getObjectCount(), null );
        }
      }
      catch (Exception e)
      {
        if (objectPoolListener != null)
        {
          objectPoolListener.objectDestroyed( object, getObjectCount(), e );
        }
      }
    }
  }

  /**
   * Unregisters the object and drops it from the idle queue without destroying it. RELEASE_OBJECT
   * relies on this.
   */
  Entry<T> removeObject( T object )
  {
    Entry<T> entry = pooledObjects.remove( object );
    if (entry == null)
    {
      return null;
    }

    synchronized (entry)
    {
      if (entry.isAvailable())
      {
        availableObjects.remove( object );
        if (getAvailableObjectCount() == 0)
        {
          availObjectExpirationCheck.stop();
        }
      }
    }
    return entry;
  }

  Entry<T> getEntryFor( T object )
  {
    return pooledObjects.get( object );
  }

  Collection<Entry<T>> getAllEntries()
  {
    return pooledObjects.values();
  }

  /**
   * An entry is live only while its object is still a key in the map.
   */
  boolean isValidEntry( Entry<T> entry )
  {
    return (pooledObjects.containsKey( entry.getObject() ));
  }

  public void awaitTermination() throws InterruptedException
  {
    // wait forever; we are only released when "executor" has been shut down
    executor.awaitTermination( Long.MAX_VALUE, TimeUnit.MILLISECONDS );
  }

  /**
   * The timeout is in milliseconds. The result is the pool's terminated state, not the executor's
   * result.
   */
  public boolean awaitTermination( long timeout ) throws InterruptedException
  {
    boolean await = executor.awaitTermination( timeout, TimeUnit.MILLISECONDS );

    if (logger.isLoggable( Level.FINEST ))
    {
      String msg = "The return value '%s' from the count down latch is not relevant here.";
      logger.finest( String.format( msg, await ) );
    }

    return isTerminated();
  }

  @Override
  public boolean isShutdown()
  {
    if (state == State.SHUTDOWN || state == State.FORCED_SHUTDOWN || state == State.TERMINATED)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public boolean isTerminated()
  {
    if (state == State.TERMINATED)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Only the first call changes the state. It stops the idle check and queues a task that destroys
   * the idle objects; checked-out objects are destroyed as they are returned.
   */
  @Override
  public void shutdown()
  {
    synchronized (this)
    {
      if (isShutdown())
      {
        return;
      }

      state = State.SHUTDOWN;
    }

    availObjectExpirationCheck.stop();

    try
    {
      executor.execute( new ShutDownTask( false ) );
    }
    catch (RejectedExecutionException e)
    {
      // the executor was shut down already by a concurrent call to shutdown
    }
  }

  @Override
  public void forceShutdown()
  {
    forceShutdown( 0 );
  }

  /**
   * The delay is in milliseconds. A pending forced task that has not finished is cancelled and
   * rescheduled, so the latest delay wins; once a forced task has completed, none is scheduled
   * again.
   */
  public void forceShutdown( long delay )
  {
    ArgChecks.notNegative( delay, "delay" );

    shutdown();

    synchronized (this)
    {
      if (isTerminated())
      {
        return;
      }

      state = State.FORCED_SHUTDOWN;
    }

    try
    {
      synchronized (this)
      {
        boolean isDone = false;

        if (forcedShutdown != null)
        {
          isDone = forcedShutdown.isDone();

          if (!(isDone || forcedShutdown.isCancelled()))
          {
            forcedShutdown.cancel( false );
          }
        }

        if (!isDone)
        {
          forcedShutdown = executor.schedule( new ShutDownTask( true ), delay, TimeUnit.MILLISECONDS );
        }
      }
    }
    catch (RejectedExecutionException e)
    {
      // the executor was shut down already by a concurrent call to shutdown
    }
  }

  /**
   * The concurrent queue's iterator tolerates removals made by destroyObject during the loop.
   */
  void destroyAvailableObjects()
  {
    for (T object : availableObjects)
    {
      destroyObject( object );
    }
  }

  /**
   * Iterates every key in the map, so idle objects are destroyed as well as checked-out ones.
   */
  void destroyCheckedOutObjects()
  {
    for (T object : pooledObjects.keySet())
    {
      destroyObject( object );
    }
  }

  /**
   * Called after destructions during shutdown. Only an empty map lets the state become TERMINATED
   * and the executor shut down.
   */
  void tryToTerminate()
  {
    if (getObjectCount() == 0)
    {
      state = State.TERMINATED;
      executor.shutdown();
    }
  }

  private void ensureNotShutDown()
  {
    if (isShutdown())
    {
      throw new IllegalStateException( "This object pool is already shut(ting) down!" );
    }
  }

  /**
   * The forced variant destroys every managed object, while the normal variant destroys only the
   * idle ones; both then try to terminate.
   */
  private class ShutDownTask implements Runnable
  {
    protected final boolean force;

    public ShutDownTask( boolean force )
    {
      this.force = force;
    }

    @Override
    public void run()
    {
      if (force)
      {
        destroyCheckedOutObjects();
      }
      else
      {
        destroyAvailableObjects();
      }

      tryToTerminate();
    }
  }

  /**
   * Per-object state. Callers synchronize on the entry while reading or changing it, and -1 marks
   * an unset time.
   */
  static class Entry<T>
  {
    private T           object;
    private T           wrapper;
    private boolean     isAvailable   = true;
    private long        availableSince  = -1L;
    private long        checkedOutSince = -1L;
    private long        lastValidated   = -1L;
    private CallerTrace callerTrace;

    protected Entry( T object )
    {
      super();

      ArgChecks.notNull( object, "object" );
      this.object = object;
    }

    public T getObject()
    {
      return object;
    }

    void setWrapper( T wrapper )
    {
      this.wrapper = wrapper;
    }

    public T getWrapper()
    {
      return wrapper;
    }

    public boolean isAvailable()
    {
      return isAvailable;
    }

    /**
     * Keeps exactly one of the two timestamps set. For example, checking out at 5000 sets
     * checkedOutSince to 5000 and availableSince to -1.
     */
    void setAvailable( boolean available )
    {
      this.isAvailable = available;

      if (!available)
      {
        setAvailableSince( -1L );
        setCheckedOutSince( System.currentTimeMillis() );
      }
      else
      {
        setAvailableSince( System.currentTimeMillis() );
        setCheckedOutSince( -1L );
      }
    }

    public boolean isCheckedOut()
    {
      return !isAvailable;
    }

    public long getAvailableSince()
    {
      return availableSince;
    }

    void setAvailableSince( long availableSince )
    {
      this.availableSince = availableSince;
    }

    public long getCheckedOutSince()
    {
      return checkedOutSince;
    }

    void setCheckedOutSince( long checkedOutSince )
    {
      this.checkedOutSince = checkedOutSince;
    }

    public long getLastValidated()
    {
      return lastValidated;
    }

    void setLastValidated( long lastValidated )
    {
      this.lastValidated = lastValidated;
    }

    public CallerTrace getCallerTrace()
    {
      return callerTrace;
    }

    public void setCallerTrace( CallerTrace callerTrace )
    {
      this.callerTrace = callerTrace;
    }
  }

  /**
   * Passes -1 as the period when idle expiration is disabled, meaning an expiration period of -1
   * or less.
   */
  private class AvailableObjectExpirationCheckTask extends RepeatableTask
  {
    public AvailableObjectExpirationCheckTask( ScheduledThreadPoolExecutor executor )
    {
      super( executor, getConfiguration().getAvailableObjectExpirationPeriod() > -1
          ? getConfiguration().getAvailableObjectExpirationCheckPeriod()
          : -1 );
    }

    @Override
    public void run()
    {
      if (getConfiguration().getAvailableObjectExpirationPeriod() > -1)
      {
        // Walks from the oldest idle object. With a period of 60000, an object available since
        // 10000 expires once now reaches 70000, and the loop breaks at the first object that has
        // not expired.
        for (T object : availableObjects)
        {
          Entry<T> entry = getEntryFor( object );
          if (entry == null)
          {
            continue;
          }

          synchronized (entry)
          {
            if (!isValidEntry( entry ) || !entry.isAvailable())
            {
              continue;
            }

            long now = System.currentTimeMillis();
            if (entry.getAvailableSince() + getConfiguration().getAvailableObjectExpirationPeriod() <= now)
            {
              // A false result means a concurrent checkout polled the object first, so it is left
              // to that checkout instead of being destroyed.
              boolean stillAvailable = availableObjects.remove( object );
              if (getAvailableObjectCount() == 0)
              {
                stop();
              }
              if (stillAvailable)
              {
                destroyObject( object );
              }
            }
            else
            {
              break;
            }
          }
        }
      }
    }
  }

  private class LeaseExpirationCheckTask extends RepeatableTask
  {
    public LeaseExpirationCheckTask( ScheduledThreadPoolExecutor executor )
    {
      super( executor, getConfiguration().getLeaseCheckPeriod() );
    }

    @Override
    public void run()
    {
      for (Entry<T> entry : getAllEntries())
      {
        synchronized (entry)
        {
          if (!isValidEntry( entry ) || !entry.isCheckedOut())
          {
            continue;
          }

          boolean isAbandoned = false;
          // Last activity comes from the wrapper when wrapping is on and from the object
          // otherwise, and -1 means unknown, which is never treated as abandoned. With a timeout
          // of 30000 and last activity at 100000, the object counts as abandoned once now exceeds
          // 130000.
          if (getConfiguration().getAbandonedObjectTimeout() > -1)
          {
            long lastActiveTime;
            if (isWrappingEnabled())
            {
              lastActiveTime = objectWrapperLifeCycle.getLastActiveTime( entry.getWrapper() );
            }
            else
            {
              lastActiveTime = objectLifeCycle.getLastActiveTime( entry.getObject() );
            }
            if (lastActiveTime > -1)
            {
              isAbandoned = ((lastActiveTime + getConfiguration().getAbandonedObjectTimeout()) < System
                  .currentTimeMillis());
            }
          }

          boolean isLeaseExpired = false;
          if (getConfiguration().getMaxLeasePeriod() > -1)
          {
            // Checked out at 200000 with a maximum lease of 60000, the lease expires once now
            // reaches 260000.
            long leaseExpirationTime = entry.getCheckedOutSince() + getConfiguration().getMaxLeasePeriod();
            isLeaseExpired = (leaseExpirationTime <= System.currentTimeMillis());
          }

          // TODO check: always reclaim if maxLeasePeriod has expired?
          // i.e. make reclamation only depend on maxLeasePeriod ???
          boolean reclaim;
          // In this mode a disabled criterion counts as met. For example, with the abandon timeout
          // at -1, an expired lease alone triggers a reclaim.
          if (getConfiguration().getOnlyReclaimWhenAbandonedAndExpired())
          {
            reclaim = ((isAbandoned || getConfiguration().getAbandonedObjectTimeout() <= -1)
                && (isLeaseExpired || getConfiguration().getMaxLeasePeriod() <= -1));
          }
          else
          {
            reclaim = (isAbandoned || isLeaseExpired);
          }

          if (reclaim)
          {
            CallerTrace callerTrace = entry.getCallerTrace();
            ReclaimAction reclaimAction = getConfiguration().getReclaimAction();
            // Resolves to reclaiming when a wrapper exists that can be invalidated and to
            // destroying otherwise.
            if (reclaimAction == ReclaimAction.RECLAIM_OR_DESTROY_OBJECT)
            {
              if (isWrappingEnabled())
              {
                reclaimAction = ReclaimAction.RECLAIM_OBJECT;
              }
              else
              {
                reclaimAction = ReclaimAction.DESTROY_OBJECT;
              }
            }

            CallerTrace currentTrace = null;
            if (objectPoolListener != null)
            {
              // Built only when a listener exists and a caller trace was kept. It traces the
              // original caller's thread.
              currentTrace = Optional.ofNullable( callerTrace ).map( ct -> ct.getThread() )
                  .map( t -> new CallerTrace( t, 2 ) ).orElse( null );
            }

            switch (reclaimAction)
            {
              case NO_ACTION :
                break;

              case RECLAIM_OBJECT :
                try
                {
                  if (isWrappingEnabled())
                  {
                    checkIn( entry.getWrapper() );
                  }
                  else
                  {
                    checkIn( entry.getObject() );
                  }
                }
                catch (Exception e)
                {
                  // ignore; make sure we release the permit for this object
                }

                // checkIn releases the permit once it handles the entry, so release here only if
                // the entry is still registered and checked out.
                if (isValidEntry( entry ) && entry.isCheckedOut())
                {
                  availableSlots.release();
                }
                break;

              // Invalidating the wrapper stops the lost lease's holder from using it, and the
              // permit that lease held is returned.
              case DESTROY_OBJECT :
                if (isWrappingEnabled())
                {
                  objectWrapperLifeCycle.invalidate( entry.getWrapper() );
                }
                destroyObject( entry.getObject() );

                if (isShutdown())
                {
                  tryToTerminate();
                }

                availableSlots.release();
                break;

              case RELEASE_OBJECT :
                // Unregisters the object without calling destroy, leaving the object itself alone.
                removeObject( entry.getObject() );

                if (isShutdown())
                {
                  tryToTerminate();
                }

                availableSlots.release();
                break;

              default :
                throw new AssertionError( reclaimAction + " not yet implemented!" );
            }

            if (objectPoolListener != null)
            {
              objectPoolListener.objectReclaimed( entry.getObject(), reclaimAction, callerTrace, currentTrace );
            }
          }
        }
      }
    }
  }

  /**
   * Prints the map's keys to standard output, for debugging.
   */
  void printPooledObjects()
  {
    System.out.println( "pooled objects:" );
    for (T object : pooledObjects.keySet())
    {
      System.out.println( "  " + object );
    }
  }

  void printAvailableObjects()
  {
    System.out.println( "available objects:" );
    for (T object : availableObjects)
    {
      System.out.println( "  " + object );
    }
  }

}
