package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.client.ClientQA;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * A list of activities currently running within the default runtime. It
 * keeps track of the running activities and their session IDs.
 *
 *
 */
public class DefaultActivityManager
{

    /** Logger for this client service implementation. */
    protected final Logger logger = LoggerTools.getLogger(this);

    /**
     * A fair lock hands out the lock in arrival order, so a steady stream of readers cannot starve
     * registration or termination signalling.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);

    // INFO: Synchronization order is:
    // runningActivities -> synchronization of terminationNotify
    // Do not add additional synchronization objects without adjusting this
    // ordering!
    // Failure to do so may result in a dead-locked runtime!

    private final Map<EBPInstanceReference, ActivityContext> runningActivities = new HashMap<EBPInstanceReference, ActivityContext>();
    /**
     * Under the read lock several threads may change this map at once, so waitForTermination also
     * synchronizes on it. activityTerminationSignalled holds the write lock, which already
     * excludes all readers.
     */
    private final Map<EBPInstanceReference, CountDownLatch> terminationNotify = new HashMap<EBPInstanceReference, CountDownLatch>();

    /**
     * Immutable snapshot of one registered activity. A null value in runningActivities marks an
     * activity that has been unregistered but whose termination has not been signalled yet.
     */
    private static class ActivityContext
    {
        protected final String sessionID;
        protected final EBPInstanceReference ebpInstanceReference;
        protected final ExecutionContext executionContext;
        protected final GUIContext guiContext;
        protected final MessageReceivingExecutor componentThread;

        public ActivityContext(String sessionID,
                               EBPInstanceReference ebpInstanceReference,
                               ExecutionContext executionContext,
                               GUIContext guiContext,
                               MessageReceivingExecutor componentThread)
        {
            this.sessionID = sessionID;
            this.ebpInstanceReference = ebpInstanceReference;
            this.executionContext = executionContext;
            this.guiContext = guiContext;
            this.componentThread = componentThread;
        }
    }

    // ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------
    // >>> Lifecycle

    /**
     * Constructs a new DefaultActivityManager.
     */
    protected DefaultActivityManager()
    {

    }

    // <<< Lifecycle
    // ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------
    // >>> Activity Instances

    /**
     * Registers an instance of activity with the activity manager.
     *
     * @param sessionID
     *            session id of the activity to register
     * @param ebpInstanceReference
     *            instance reference of the activity to register
     * @param executionContext
     *            execution context of the activity to register
     * @param guiContext
     *            gui context of the activity to register
     * @param componentThread
     *            component thread executing the activity to register
     */
    public void registerNewActivityInstance(String sessionID,
                                            EBPInstanceReference ebpInstanceReference,
                                            ExecutionContext executionContext,
                                            GUIContext guiContext,
                                            MessageReceivingExecutor componentThread)
    {
        ActivityContext activityContext = new ActivityContext(sessionID,
                                                               ebpInstanceReference,
                                                               executionContext,
                                                               guiContext,
                                                               componentThread);
        Lock writeLock = rwLock.writeLock();
        writeLock.lock();
        try
        {
            // A duplicate reference is rejected. This includes an unregistered entry with a null
            // value, so the same reference cannot be registered again until its termination is
            // signalled.
            if (this.runningActivities.containsKey(ebpInstanceReference))
            {
                String message = String.format("There is already an Activity running for the EBPInstanceReference '%s'!",
                                               ebpInstanceReference);
                logger.severe(message);
                throw new IllegalArgumentException(message);
            }
            this.runningActivities.put(ebpInstanceReference, activityContext);
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * Unregisters an instance of activity from the activity manager.
     *
     * @param ebpInstanceReference
     *            instance reference of the activity to unregister
     */
    public void unregisterActivityInstance(EBPInstanceReference ebpInstanceReference)
    {
        Lock writeLock = rwLock.writeLock();
        writeLock.lock();
        try
        {
            if (!this.runningActivities.containsKey(ebpInstanceReference))
            {
                String message = String.format("No Running Activity for EBPInstanceReference '%s'!",
                                               ebpInstanceReference);
                logger.severe(message);
                throw new IllegalArgumentException(message);
            }
            // The key is kept with a null value instead of being removed. isActive stays true and
            // waitForTermination still blocks, while the context getters, isRunning and the
            // lookups treat the activity as gone.
            this.runningActivities.put(ebpInstanceReference, null);
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * Should be called, when an activity has actually been terminated. This
     * notifies any waits for the abortion on this instance.
     *
     * @param ebpInstanceReference
     *            instance reference of the activity to which termination has
     *            been signaled
     */
    public void activityTerminationSignalled(EBPInstanceReference ebpInstanceReference)
    {
        Lock writeLock = rwLock.writeLock();
        writeLock.lock();
        try
        {
            if (!this.runningActivities.containsKey(ebpInstanceReference))
            {
                String message = String.format("No Running Activity for EBPInstanceReference '%s'!",
                                               ebpInstanceReference);
                logger.severe(message);
                throw new IllegalArgumentException(message);
            }
            // Removing the key and releasing the latch under the same write lock means no waiter
            // can install a new latch afterwards, because waiters check the key under the read
            // lock first.
            this.runningActivities.remove(ebpInstanceReference);
            // A missing latch means nobody has waited yet. Later waiters then find no key and
            // return immediately.
            CountDownLatch termNotify = terminationNotify.remove(ebpInstanceReference);
            if (termNotify != null)
                termNotify.countDown();
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * Waits until the given activity has terminated. For each activity
     * instance, a latch is installed that is notified when the activity has
     * terminated.
     *
     * @param ebpInstanceReference
     *            activity reference to wait terminate
     * @param timeout
     *            waiting timeout in milliseconds
     * @return <code>true</code> if the activity has terminated;
     *         <code>false</code> otherwise
     * @throws InterruptedException
     *             if waiting was interrupted
     */
    public boolean waitForTermination(EBPInstanceReference ebpInstanceReference,
                                      long timeout)
      throws InterruptedException
    {
        boolean ret = true;
        CountDownLatch latch;
        Lock readLock = rwLock.readLock();
        readLock.lock();
        try
        {
            // A latch is only installed while the key is present under the read lock. So either
            // the signal comes later and releases it, or the key is already gone and no wait is
            // needed.
            if (runningActivities.containsKey(ebpInstanceReference))
            {
                synchronized (this.terminationNotify)
                {
                    // All concurrent waiters on one activity share a single latch, so one
                    // countDown releases them all.
                    if (this.terminationNotify.containsKey(ebpInstanceReference))
                    {
                        latch = this.terminationNotify.get(ebpInstanceReference);
                    }
                    else
                    {
                        latch = new CountDownLatch(1);
                        this.terminationNotify.put(ebpInstanceReference, latch);
                    }
                }
            }
            else
            {
                latch = null;
            }
        }
        finally
        {
            readLock.unlock();
        }
        // The wait happens outside the lock, otherwise the signalling thread could never obtain
        // the write lock. An unknown activity returns true at once. On timeout the result is false
        // and the latch stays installed for later waiters.
        if (latch != null)
        {
            ret = latch.await(timeout, TimeUnit.MILLISECONDS);
        }
        return ret;
    }

    /**
     * Checks whether the given activity is known or not. An activity is known
     * by this context as soon as it is registered with this manager and stays
     * known until its termination has been signalled. See
     * {@link #isRunning(EBPInstanceReference)} for a version checking the actual
     * state of the activity thread.
     *
     * @param ebpInstanceReference
     *            instance reference of the activity to check
     * @return <code>true</code> if it is known; <code>false</code> otherwise
     */
    public boolean isActive(EBPInstanceReference ebpInstanceReference)
    {
        Lock readLock = rwLock.readLock();
        readLock.lock();
        try
        {
            return this.runningActivities.containsKey(ebpInstanceReference);
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Checks whether the thread running the given activity is running or not.
     * This termination can differ from a termination request as recognized by
     * {@link #isActive(EBPInstanceReference)}, if the activity is currently
     * terminating.
     *
     * @param ebpInstanceReference
     *            instance reference of the activity to check
     * @return <code>true</code> if it is running; <code>false</code> otherwise
     */
    public boolean isRunning(EBPInstanceReference ebpInstanceReference)
    {
        boolean isRunning = false;
        Lock readLock = rwLock.readLock();
        readLock.lock();
        try
        {
            ActivityContext activity = runningActivities.get(ebpInstanceReference);
            // An unregistered activity has a null context and therefore counts as not running.
            if (activity != null)
                isRunning = activity.componentThread.isRunning();
        }
        finally
        {
            readLock.unlock();
        }
        return isRunning;
    }

    /**
     * Fetches a list with the references of the activity instances currently
     * running for a given agent.
     *
     * @param agent
     *            agent of interest
     * @return list with the references of all running activity instances of
     *         this user - <strong>may be empty, but not null</strong>!
     */
    public Set<EBPInstanceReference> getRunningActivities(QualifiedAgent agent)
    {
        ClientQA clientQA = new ClientQA(agent);
        Set<EBPInstanceReference> ret = new HashSet<EBPInstanceReference>();

        Lock readLock = rwLock.readLock();
        readLock.lock();
        try
        {
            for (Map.Entry<EBPInstanceReference, ActivityContext> running : runningActivities.entrySet())
            {
                ActivityContext context = running.getValue();
                // Unregistered entries are skipped. The agent is compared through a ClientQA
                // wrapper built from the given agent.
                if (context != null && clientQA.equals(context.executionContext.getAgent()))
                    ret.add(running.getKey());
            }
        }
        finally
        {
            readLock.unlock();
        }
        // The set is filled while the lock is held, so callers can iterate it after the lock is
        // released. The wrapper keeps callers from changing it.
        return Collections.unmodifiableSet(ret);
    }

    /**
     * Fetches the instance reference of a running activity.
     *
     * @param sessionID
     *            session id of the activity' execution of interest
     * @return the instance reference of the <b>running activity</b> with that
     *         session id; if there is no registered running activity with the
     *         given session id, an exception is thrown!
     */
    public EBPInstanceReference getEBPInstanceReference(String sessionID)
    {
        Lock readLock = rwLock.readLock();
        readLock.lock();
        try
        {
            for (ActivityContext runningActivity : runningActivities.values())
            {
                // This is a linear scan over all entries, and the first context with a matching
                // session id wins. Unregistered entries are never matched.
                if (runningActivity != null && runningActivity.sessionID.equals(sessionID))
                    return runningActivity.ebpInstanceReference;
            }
        }
        finally
        {
            readLock.unlock();
        }
        String message = String.format("No Running Activity with sessionID '%s'!", sessionID);
        logger.severe(message);
        throw new IllegalArgumentException(message);
    }

    // <<< Activity Instances
    // ----------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------
    // >>> Intern

    private ActivityContext getActivityContext(EBPInstanceReference ebpInstanceReference)
    {
        Lock readLock = rwLock.readLock();
        readLock.lock();
        try
        {
            ActivityContext activityContext = runningActivities.get(ebpInstanceReference);
            // Both an unknown reference and an unregistered one with a null value end in the
            // exception below.
            if (activityContext != null)
            {
                return activityContext;
            }
        }
        finally
        {
            readLock.unlock();
        }
        String message = String.format("No Running Activity for EBPInstanceReference '%s'!", ebpInstanceReference);
        logger.severe(message);
        throw new IllegalArgumentException(message);
    }

    /**
     * Gets the execution context of an activity instance.
     *
     * @param ebpInstanceReference
     *            instance reference of the activity to get execution context for
     * @return the instance's execution context
     */
    public ExecutionContext getExecutionContext(EBPInstanceReference ebpInstanceReference)
    {
        return getActivityContext(ebpInstanceReference).executionContext;
    }

    /**
     * Gets the data container of an activity instance.
     *
     * @param ebpInstanceReference
     *            instance reference of the activity to get data container for
     * @return the instance's data container
     */
    public DataContainer getDataContainer(EBPInstanceReference ebpInstanceReference)
    {
        return getActivityContext(ebpInstanceReference).executionContext.getDataContainer();
    }

    /**
     * Gets the gui context of an activity instance.
     *
     * @param ebpInstanceReference
     *            instance reference of the activity to get gui context for
     * @return the instance's gui context
     */
    public GUIContext getGuiContext(EBPInstanceReference ebpInstanceReference)
    {
        return getActivityContext(ebpInstanceReference).guiContext;
    }

    /**
     * Gets the message receiving executor for an activity instance.
     *
     * @param ebpInstanceReference
     *            instance reference of the activity to get message receiver for
     * @return the instance's message receiver
     */
    public MessageReceivingExecutor getMessageReceiver(EBPInstanceReference ebpInstanceReference)
    {
        return getActivityContext(ebpInstanceReference).componentThread;
    }

    // <<< Intern
    // ----------------------------------------------------------------------------------------------
}
