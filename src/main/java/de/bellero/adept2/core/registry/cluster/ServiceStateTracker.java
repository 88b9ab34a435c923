package de.bellero.adept2.core.registry.cluster;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService.ServiceStateListener;
import de.bellero.adept2.model.cluster.Status;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.executor.LimitedPipelineExecutor;
import de.bellero.adept2.util.types.ArrayKey;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for notifying registered listeners about changes in the availability of services and the platform and delegating the
 * polling of the service states.
 */
public final class ServiceStateTracker
{
    /** The logger to use. */
    protected final Logger logger;

    /** The poolSize (i.e. the maximum number of services to be polled simultaneously). */
    protected final int poolSize;
    /** The rate to poll the services (in milliseconds). */
    protected final long pollRate;

    /** List of all services to get notifications about. */
    protected final Map<ArrayKey<URI>, ServiceAvailabilityTracker> availTracker;
    /** <code>null</code> if not started or shut down. */
    protected AbstractAuthenticatedService platformService;
    /** <code>null</code> if not started or shut down. */
    protected ServiceAccess servAccess;
    /** <code>null</code> if not initialized, shut down or shutting down. Synchronized via <code>availTracker</code>. */
    protected volatile ScheduledExecutorService serviceAvailibilityChecker;

    /** The state of the cluster node. */
    protected final ClusterNodeState cns;
    /** The relevant <code>Status</code> values to react on. */
    protected final HashSet<Status> relevantStatuses;
    /** The registered listeners for notifications about the state of the platform. */
    protected final Collection<PlatformStateListener> psListeners;
    /** The executor for notifying the <code>PlatformStateListener</code>s about significant changes in the state of the platform. */
    protected final LimitedPipelineExecutor<Object> platformAvailabilityNotifier;
    /** The thread that tracks the state of the platform and triggers notifications. */
    protected final Thread platformAvailabilityTracker;

    /**
     * Checker that informs about the change of the platform state.
     */
    protected class PlatformAvailabilityNotifier implements Callable<Collection<Future<?>>>
    {
        /** The status to notify the <code>PlatformStateListener</code>s about. */
        protected final Status status;
        /** The timestamp, when the <code>Status</code> was last changed. */
        protected final long lastStatusUpdate;
        /** The timestamp, when the (running) node was started. */
        protected final long runningSince;

        /**
         * Constructor of <code>PlatformAvailabilityNotifier</code>.
         *
         * @param status
         *            The status to notify the <code>PlatformStateListener</code>s about.
         * @param lastStatusUpdate
         *            The timestamp, when the status was last changed.
         * @param runningSince
         *            The timestamp, when the (running) node was started.
         */
        public PlatformAvailabilityNotifier(Status status, long lastStatusUpdate, long runningSince) {
            this.status = status;
            this.lastStatusUpdate = lastStatusUpdate;
            this.runningSince = runningSince;
        }

        /**
         * Execute and notify the listeners  about significant changes in the state of the node.
         *
         * @return The executed notifications.
         */
        @Override
        public Collection<Future<?>> call() {
            PlatformStateListener[] copy;
            // Copied under the lock so listeners can be added or removed while notifications run
            // without affecting this round.
            synchronized (psListeners) {
                copy = new PlatformStateListener[psListeners.size()];
                copy = psListeners.toArray(copy);
            }

            Collection<Future<?>> ret = new HashSet<>(copy.length);
            final String name = cns.getClusterNodeName();
            for (final PlatformStateListener psListener : copy) {
                // Notify the listeners about either up- or down-time
                final Runnable r;
                // Only these two statuses count as available. Every other relevant status,
                // including TERMINATED, is reported as unavailability.
                if (Status.RUNNING_SERVER == status || Status.CONNECTED_CLIENT == status) {
                    r = () -> {
                        psListener.isAvailable(name, status, lastStatusUpdate, runningSince);
                    };
                } else {
                    r = () -> {
                        psListener.isUnavailable(name, status, lastStatusUpdate, runningSince);
                    };
                }
                // Each listener gets its own submission keyed by itself. The futures are returned
                // so the tracker thread can await the final notifications on termination.
                ret.add(platformAvailabilityNotifier.submit(psListener, r));
            }

            return ret;
        }
    }

    /**
     * Constructor of <code>ServiceStateTracker</code>.
     *
     * @param servAvailPoolSize
     *            The poolSize (i.e. the maximum number of services to be polled simultaneously).
     * @param servAvailPollRate
     *            The rate to poll the services (in milliseconds).
     */
    public ServiceStateTracker(int servAvailPoolSize, long servAvailPollRate, ClusterNodeState cns) {
        logger = LoggerTools.getLogger(this);
        poolSize = servAvailPoolSize;
        pollRate = servAvailPollRate;
        availTracker = new HashMap<>();
        this.cns = cns;
        // Identify the relevant Status values for changes
        relevantStatuses = new HashSet<>(8);
        relevantStatuses.add(Status.RUNNING_SERVER);
        relevantStatuses.add(Status.RESTARTING_SERVER);
        relevantStatuses.add(Status.TERMINATING_SERVER);
        relevantStatuses.add(Status.CONNECTED_CLIENT);
        relevantStatuses.add(Status.RECONNECTING_CLIENT);
        relevantStatuses.add(Status.RESTARTING_CLIENT);
        relevantStatuses.add(Status.TERMINATING_CLIENT);
        relevantStatuses.add(Status.TERMINATED);
        // List the PlatformStateListener
        psListeners = new HashSet<>();
        // Prepare the notification of changes regarding the state of the platform
        Adept2ThreadFactory factory = new Adept2ThreadFactory("PlatformAvailNotifier", logger);
        // Uses the same pool size as the service polling.
        platformAvailabilityNotifier = new LimitedPipelineExecutor<>(poolSize, factory);
        platformAvailabilityTracker = new PlatformAvailabilityTracker("PlatformAvailTracker");
        // Started in the constructor, so platform status tracking and notifications begin before
        // start() has been called.
        platformAvailabilityTracker.start();
    }


    /**
     * Starts up this object and starts the  listener.
     *
     * @param pService
     *            The PlatformService to use for pings.
     * @param sAccess
     *            The service access to use.
     */
    public void  start(AbstractAuthenticatedService pService, ServiceAccess sAccess) {
        // serviceAvailable reads these fields under the same lock, so a poll sees either both set
        // or both cleared.
        synchronized (availTracker) {
            platformService = pService;
            servAccess = sAccess;
            // Start registered service availability tracker immediately
            serviceAvailibilityChecker = ExecutorTools.createScheduledExecutor(poolSize, "ServAvailTracker", logger, true);

            // Each registered tracker polls once now. That poll schedules periodic polling once the
            // platform answers a ping and listeners exist.
            for (ServiceAvailabilityTracker sat : availTracker.values()) {
                serviceAvailibilityChecker.execute(sat); // Automatically starts the scheduler
            }
        }
    }


    /** Shuts down this object and terminates the notification. */
    public void shutdown() {
        ExecutorService es;
        Collection<Pair<Future<?>, URI[]>> lastRuns;

        synchronized (availTracker) {  // Common synchronization point for concurrency control
            platformService = null;
            servAccess = null;
            // Shutdown and interrupt all running ServiceAvailabilityTracker
            Collection<Map.Entry<ArrayKey<URI>, ServiceAvailabilityTracker>> entries = availTracker.entrySet();
            lastRuns = new ArrayList<>(entries.size());
            for (Map.Entry<ArrayKey<URI>, ServiceAvailabilityTracker> entry : entries) {
                ServiceAvailabilityTracker sat = entry.getValue();
                // Cancels the periodic polling first, then submits one last run. Since
                // platformService is already null, that run sees both platform and service as
                // unavailable and notifies listeners of a previously available service.
                sat.interrupt();
                lastRuns.add(new Pair(serviceAvailibilityChecker.submit(sat), entry.getKey().getArray()));
            }
            // Detach the executor to shut it down afterwards
            es = serviceAvailibilityChecker;
            // Cleared inside the lock; the last runs do not schedule anything because the platform
            // counts as unavailable.
            serviceAvailibilityChecker = null;
        }

        // Awaited outside the lock because the last runs synchronize on availTracker in
        // serviceAvailable and would otherwise block forever.
        for (Pair<Future<?>, URI[]> pair : lastRuns) {
            try {
                pair.getFirst().get();
            } catch (InterruptedException ie) {
                if (logger.isLoggable(Level.WARNING)) {
                    String msg = "Interrupted while waiting for the last run of state notification polling of service '%s'. This interruption prevented the last run and may lead to the state notification of this service to be no longer working.";
                    msg = String.format(msg, Arrays.toString(pair.getSecond()));
                    logger.log(Level.WARNING, msg, ie);
                }
            } catch (ExecutionException ee) {
                if (logger.isLoggable(Level.WARNING)) {
                    String msg = "An exception occurred in the last run state notification polling of service '%s'. This exception prevented the last run and may lead to the state notification of this service to be no longer working.";
                    msg = String.format(msg, Arrays.toString(pair.getSecond()));
                    logger.log(Level.WARNING, msg, ee.getCause());
                }
            }
        }

        // Always shutdown the executor
        es.shutdown();
        ExecutorTools.awaitTermination(es);
    }


    /**
     * Add a service listener for the given service.
     *
     * @param service
     *            The service to be tracked.
     * @param servClass
     *            The class in which <code>service</code> shall be returned by the <code>ServiceAccess.getService(...)</code> method.
     * @param listener
     *            The <code>ServiceStateListener</code> to add.
     * @return <code>true</code> if the service has been available when the method is invoked, otherwise <code>false</code>.
     */
    public boolean addServiceStateListener(URI[] service, Class<? extends ADEPT2Service> servClass, ServiceStateListener listener) {
        boolean ret;
        synchronized (availTracker) {
            // One tracker exists per service key; further listeners for the same key share its
            // polling.
            ArrayKey<URI> ak = new ArrayKey(service);
            ServiceAvailabilityTracker tracker = availTracker.get(ak);
            if (tracker == null) {
                // The constructor polls once synchronously. This is possible while holding
                // availTracker because Java monitors are reentrant. With no listeners yet, nothing
                // is scheduled or notified.
                tracker = new ServiceAvailabilityTracker(service, servClass);
                availTracker.put(ak, tracker);
            }
            ret = tracker.addListener(listener);
        }
        return ret;
    }


    /**
     * Remove the service listener of this service.
     *
     * @param service
     *            The service to be tracked. If it is currently not supervised this method does nothing.
     * @param listener
     *            The <code>ServiceStateListener</code> to remove.
     */
    public void removeServiceStateListener(URI[] service, ServiceStateListener listener) {
        synchronized (availTracker) {
            ArrayKey<URI> ak = new ArrayKey(service);
            ServiceAvailabilityTracker tracker = availTracker.get(ak);
            if (tracker != null) {
                // The tracker is dropped from the map only after its last listener is gone.
                if (tracker.removeServiceStateListener(listener)) {
                    availTracker.remove(ak);
                }
            }
        }
    }



    /** Helper class for polling the services and managing the <code>ServiceStateListener</code>s. */
    public final class ServiceAvailabilityTracker implements Runnable
    {
        /** The output in the log in case of a <code>VirtualMachineError</code>. */
        private static final String VM_ERROR_OUTPUT = "VirtualMachineError in ServiceAvailabilityTracker (Cluster)";

        /** The lock preventing concurrent polls. */
        protected final Lock runLock = new ReentrantLock();
        /** The service URIs of the service to be tracked. */
        protected final URI[] service;
        /** The class in which <code>service</code> shall be returned by the <code>ServiceAccess.getService(...)</code> method. */
        protected final Class<? extends ADEPT2Service> serviceClass;
        /** The registered <code>ServiceStateListener</code>. */
        protected final Collection<ServiceStateListener> listeners;
        /** Whether the poll is safe to be interrupted or not. */
        protected boolean interruptible;
        /** The handler of the regular execution of polling. Will be <code>null</code>, as long as no <code>ServiceStateListener</code> is registered. */
        private ScheduledFuture<?> future;

        /** The platform and service availability status tracked in the last run. */
        private volatile long platformAvail, prevAvail;

        /**
         * Constructor of <code>ServiceAvailabilityTracker</code>.
         *
         * @param service
         *            The service URIs of the service to be tracked.
         * @param serviceClass
         *            The class in which <code>service</code> shall be returned by the <code>ServiceAccess.getService(...)</code> method.
         */
        protected ServiceAvailabilityTracker(URI[] service, Class<? extends ADEPT2Service> serviceClass) {
            this.service = service;
            this.serviceClass = serviceClass;
            listeners = new HashSet<>();
            interruptible = true; // The poll is initialized safe to be interrupted, so no one needs to wait until the first real poll.
            future = null;
            platformAvail = 0;
            prevAvail = 0;
            // The initial poll sets platformAvail and prevAvail so addListener can answer
            // availability at once.
            run();
        }

        /**
         * Check the availability of the platform and the the service.
         *
         * @return Triple with the availability timestamp of the platform, the availability timestamp of the service or its minimum value (if the service is
         *         not accessible) and the instance of the service (or <code>null</code>, if the service is not accessible).
         */
        protected Triple<Long, Long, ADEPT2Service> serviceAvailable() {
            AbstractAuthenticatedService ps;
            ServiceAccess sa;
            synchronized (availTracker) {
                ps = platformService;
                sa = servAccess;
            }
            // Long.MIN_VALUE marks "not reachable"; any value of 0 or less counts as unavailable.
            long ret1 = Long.MIN_VALUE;
            long ret2 = Long.MIN_VALUE;
            ADEPT2Service ret3 = null;
            if (ps != null) {
                try {
                    ret1 = ps.ping();
                } catch (ServiceConnectionException e) {
                }
                // The service is only asked for when the platform ping returned a positive
                // timestamp.
                if (0L < ret1) {
                    SessionToken session = ps.createSession();
                    try {
                        ret3 = sa.getService(session, service, serviceClass);
                        ret2 = ret3.ping();
                    } catch (ServiceNotKnownException | InvalidServiceStateException | ServiceConnectionException e) {
                    }
                    // Re-checked after the possibly slow remote calls. If shutdown happened
                    // meanwhile, both are reported unavailable to match the shutdown.
                    // Integer.MIN_VALUE is widened and stays negative.
                    synchronized (availTracker) {
                        if (platformService == null) {
                            ret1 = Integer.MIN_VALUE;
                            ret2 = Integer.MIN_VALUE;
                            ret3 = null;
                        }
                    }
                }
            }
            return new Triple(ret1, ret2, ret3);
        }

        /** Execute the poll of the service status. */
        @Override
        public void run() {
            Thread.currentThread().isInterrupted();
            try {
                // Serializes the constructor poll, scheduled polls and the last run from shutdown.
                // A thread interrupted while waiting skips this poll.
                runLock.lockInterruptibly();
                try {
                    Triple<Long, Long, ADEPT2Service> triple = serviceAvailable();// @formatter:off
                    long current = triple.getFirst();
                    if (logger.isLoggable(Level.FINER)) {
                        String msg = "Start time of of service '%1$s' was %2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS,%2$tL (%2$,d), current start time is %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS,%3$tL (%3$,d). Platform start time was %4$tY-%4$tm-%4$td %4$tH:%4$tM:%4$tS,%4$tL (%4$,d), current platform start time is %5$tY-%5$tm-%5$td %5$tH:%5$tM:%5$tS,%5$tL (%5$,d).";
                        msg = String.format(msg, Arrays.toString(service), prevAvail, triple.getSecond(), platformAvail, current);
                        logger.fine(msg);
                    }

                    boolean nowAvail = 0L < current;
                    // The platform was unreachable on the previous poll and is reachable now:
                    // start periodic polling if listeners exist and none is scheduled. The reverse
                    // transition cancels periodic polling without interrupting a running poll.
                    if (nowAvail && 0L >= platformAvail) {
                        if (future == null && listeners.size() > 0) {
                            // Start registered service availability tracker
                            synchronized (availTracker) {
                                future = serviceAvailibilityChecker.scheduleAtFixedRate(this, pollRate, pollRate, TimeUnit.MILLISECONDS);
                            }
                        }
                    } else if (!nowAvail && 0L < platformAvail) {
                        if (future != null) {
                            future.cancel(false);
                            future = null;
                        }
                    }
                    platformAvail = current;

                    current = triple.getSecond();
                    nowAvail = 0L < current;
                    // ^ binds weaker than <, so this is nowAvail ^ (0 < prevAvail). Notifies on a
                    // flip of availability or a newer service timestamp. Example: prevAvail 1000,
                    // current 2000 (restarted service) notifies "available" again. 1000 and 1000
                    // notifies nothing. 1000 and MIN_VALUE notifies "unavailable".
                    if (nowAvail ^ 0L < prevAvail || current > prevAvail) {
                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "Service '%1$s' has become %2$savailable. Previous start time was %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS,%3$tL (%3$,d), current start time is %4$tY-%4$tm-%4$td %4$tH:%4$tM:%4$tS,%4$tL (%4$,d). Platform start time is %5$tY-%5$tm-%5$td %5$tH:%5$tM:%5$tS,%5$tL (%5$,d).";
                            msg = String.format(msg, Arrays.toString(service), nowAvail ? "" : "un", prevAvail, current, platformAvail);
                            logger.fine(msg);
                        }

                        ServiceStateListener[] listenerCopy;
                        synchronized (listeners) {
                            // Updated under the same lock interrupt() uses, so interrupt() never
                            // interrupts while listeners are being notified.
                            listenerCopy = listeners.toArray(new ServiceStateListener[listeners.size()]);
                            prevAvail = current;
                            interruptible = false; // Now uninterruptible until notifications have completed
                        }

                        // Clear the interrupted flag before notifying the listeners
                        Thread.interrupted();
                        // A cancel(true) issued while the poll was still interruptible may have
                        // left the flag set; clearing it keeps it away from listener code.
                        try {
                            String msg = "A %s occurred when notifying a registered listener about the %savailability of service %s (%s).";
                            for (ServiceStateListener ssl : listenerCopy) {
                                try {
                                    if (nowAvail) {
                                        ssl.isAvailable(serviceClass, service, triple.getThird(), current);
                                    } else {
                                        ssl.isUnavailable(serviceClass, service, triple.getThird(), current);
                                    }
                                } catch (RuntimeException re) {
                                    String logMsg = String.format(msg, "runtime exception", nowAvail ? "" : "un", serviceClass.getName(),
                                            Arrays.toString(service));
                                    logger.log(Level.WARNING, logMsg, re);
                                } catch (VirtualMachineError vme) {
                                    LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
                                }
                            }
                        } finally {
                            synchronized (listeners) {
                                // Restored in finally so even an Error from a listener does not
                                // leave the tracker uninterruptible.
                                interruptible = true;
                            }
                        }
                    }// @formatter:on
                } finally {
                    runLock.unlock();
                }
            } catch (InterruptedException e) {
                // Interrupted while waiting for the runLock, so it is not held
                return;
            }
        }


        /**
         * Interrupts the last run but does not shutdown the polls. Should be called when shutting down. If a currently running call to
         * <code>ServiceStateListener</code> is interrupted, the interruption is not delegated to the thread actually running the notifications but
         * ignored.
         *
         * @return <code>true</code> if there was a run scheduled which has been interrupted, otherwise <code>false</code>.
         */
        public boolean interrupt() {
            boolean ret = false;
            synchronized (listeners) {
                // Cleared under the listeners lock so a concurrent addListener or
                // removeServiceStateListener never sees a stale future. Returns false if nothing
                // was scheduled.
                ScheduledFuture<?> f = future;
                future = null;
                if (f != null) {
                    ret = f.cancel(interruptible); // Interrupts only if no listeners are being notified currently
                }
            }
            return ret;
        }

        /**
         * Add a <code>ServiceStateListener</code> to this configuration.
         *
         * @param listener
         *            The <code>ServiceStateListener</code> to add.
         * @return <code>true</code> if the service configured in this <code>ServiceStateTracker</code> is available when the method is called, otherwise
         *         <code>false</code>.
         */
        public boolean addListener(ServiceStateListener listener) {
            // Lock order is the outer object first, then listeners.
            synchronized (ServiceStateTracker.this) {
                synchronized (listeners) {
                    listeners.add(listener);
                    // Start polling with the first listener if already started
                    if (listeners.size() <= 1 && platformService != null) {
                        future = serviceAvailibilityChecker.scheduleAtFixedRate(this, pollRate, pollRate, TimeUnit.MILLISECONDS);
                    }
                }
            }
            // Answers from the last poll (prevAvail is volatile); no new ping is made.
            if (0L < prevAvail) {
                // The latest check was successful
                return true;
            }
            return false;
        }

        /**
         * Remove a service state listener. If no listener is registered after removing the given one, the polling of this service is stopped.
         *
         * @param listener
         *            The listener to remove.
         * @return <code>true</code> if no listener is registered after removing the given one (the polling of this service has been stopped),
         *         otherwise <code>false</code>.
         */
        public boolean removeServiceStateListener(ServiceStateListener listener) {
            boolean ret = false;
            ScheduledFuture<?> f;
            synchronized (listeners) {
                listeners.remove(listener);
                // With the last listener gone, polling is cancelled without interrupting a running
                // poll. true tells the caller to drop this tracker.
                if (listeners.size() <= 0) {
                    f = future;
                    future = null;
                    ret = true;
                    if (f != null) {
                        f.cancel(false);
                    }
                }
            }
            return ret;
        }
    }


    /**
     * Adds a listener for the availability of the platform.
     *
     * @param psl
     *            The listener to add.
     * @return <code>true</code> if the platform is current available in this node, otherwise <code>false</code>.
     */
    public boolean addPlatformStateListener(PlatformStateListener psl) {
        boolean ret = false;
        // Synchronize with the tracker thread to get correct information
        synchronized (psListeners) {
            try {
                // On AbortServiceException the listener is not added and false is returned.
                Status status = cns.getStatus().getFirst();
                ret = Status.RUNNING_SERVER == status || Status.CONNECTED_CLIENT == status;
                // Added under the lock the notifier copies under, so the listener either sees the
                // current status here or gets the next notification.
                psListeners.add(psl);
            } catch (AbortServiceException e) {
                // ret is always false here
            }
        }
        return ret;
    }

    /**
     * Removes a listener for the availability of the platform.
     *
     * @param psl
     *            The listener to remove.
     */
    public void removePlatformStateListener(PlatformStateListener psl) {
        // Synchronize with the tracker thread to get correct information
        synchronized (psListeners) {
            psListeners.remove(psl);
        }
    }

    /** Make the calling thread wait until the platform has shutdown (inter-) nodal communication. */
    public void join() throws InterruptedException {
        // Returns after the tracker thread has handled TERMINATED and shut down the notification
        // executor.
        platformAvailabilityTracker.join();
    }

    /** Listener for the state of the (inter-) nodal communication to be notified about in the <code>ServiceStateTracker</code>. */
    public static interface PlatformStateListener
    {
        /**
         * Method to notify this listener about an availability of the node (usually the platform).
         *
         * @param nodeName
         *            The name of the node, whose avaliability has changed.
         * @param status
         *            The <code>Status</code> of the node of type <code>Status.CONNECTED_CLIENT</code> or <code>Status.RUNNING_SERVER</code>.
         * @param lastStatusChange
         *            The timestamp of when status changed to this value.
         * @param runningSince
         *            The timestamp of when the node was started.
         */
        public void isAvailable(String nodeName, Status status, long lastStatusChange, long runningSince);

        /**
         * Method to notify this listener about a unavailability of the node (usually the platform).
         *
         * @param nodeName
         *            The name of the node, whose unavaliability has changed.
         * @param status
         *            The <code>Status</code> of the node; notifications are only sent in case of relevant changes. <code>Status.TERMINATED</code>
         *            is the last status notified.
         * @param lastStatusChange
         *            The timestamp of when status changed to this value.
         * @param runningSince
         *            The timestamp of when the node was started.
         */
        public void isUnavailable(String nodeName, Status status, long lastStatusChange, long runningSince);
    }


    /** The thread to track the availability of the local node. */
    protected class PlatformAvailabilityTracker extends Thread
    {
        /** Constructor of <code>PlatformAvailabilityTracker</code>. */
        public PlatformAvailabilityTracker(String name) {
            super(name);
        }

        /** Inspect the status since last call until <code>Status.TERMINATED</code> is set. */
        @Override
        public void run() {
            Status status, lastStatus = null;
            Future<Collection<Future<?>>> notified = null;
            boolean interrupted = false;
            try {
                do {
                    long lastStatusUpdate, runningSince;
                    try {
                        // Wait for the status to become relevant to the interested platformStateListeners
                        Collection<Status> awaited = (Collection<Status>) relevantStatuses.clone();
                        awaited.remove(lastStatus); // Only await a change from the last status
                        Triple<Status, Long, Long> triple = cns.awaitStatus(-1L, awaited.toArray(new Status[awaited.size()]));
                        status = triple.getFirst();
                        lastStatusUpdate = triple.getSecond();
                        runningSince = triple.getThird();
                    } catch (AbortServiceException e) {
                        // Treat an aborted service as terminated
                        status = Status.TERMINATED;
                        // 0 as update time and Long.MIN_VALUE as start time are passed to the
                        // listeners as-is.
                        lastStatusUpdate = 0L;
                        runningSince = Long.MIN_VALUE;
                    } catch (InterruptedException e) {
                        status = Status.TERMINATED;
                        lastStatusUpdate = System.currentTimeMillis();
                        runningSince = Long.MIN_VALUE;
                        // Being interrupted makes the loop end and later skips waiting for the
                        // final notifications in favour of shutdownNow.
                        interrupted = true;
                    }

                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Got the new platform status %1$s last updated at %2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS,%2$tL (%2$,d) the node is running since %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS,%3$tL (%3$,d). Previous status was %4$s.";
                        msg = String.format(msg, status.name(), lastStatusUpdate, runningSince, (lastStatus != null) ? lastStatus.name() : null);
                        logger.fine(msg);
                    }
                    Callable<Collection<Future<?>>> pan = new PlatformAvailabilityNotifier(status, lastStatusUpdate, runningSince);
                    // Only the latest submission is kept; when the loop ends it is the one for
                    // TERMINATED.
                    notified = platformAvailabilityNotifier.submit(psListeners, pan);
                    lastStatus = status;
                } while (Status.TERMINATED != status);
            } finally {
                // Runs also after an unexpected exception. Waits for the notifier task, then for
                // every listener notification it submitted, so TERMINATED is delivered before the
                // executor shuts down.
                if (!interrupted && notified != null) {
                    try {
                        Collection<Future<?>> futures = notified.get();
                        for (Future<?> future : futures) {
                            try {
                                future.get();
                            } catch (ExecutionException ee) {
                                if (logger.isLoggable(Level.INFO)) {
                                    String msg = "There have been problems awaiting a platform availability notification. The corresponding listener may not be notified properly about the terminating/terminated platform.";
                                    logger.log(Level.INFO, msg, ee.getCause());
                                }
                            }
                        }
                    } catch (InterruptedException ie) {
                        interrupted = true;
                        if (logger.isLoggable(Level.WARNING)) {
                            String msg = "Interrupted while waiting for the platform availability notifications to complete. Aborting waiting and shutting down executor service. Some listeners may not be notified about the terminating/terminated platform.";
                            logger.log(Level.WARNING, msg, ie);
                        }
                    } catch (ExecutionException ee) {
                        if (logger.isLoggable(Level.WARNING)) {
                            String msg = "There have been problems retrieving the futures for the platform availability notifications. Aborting waiting and shutting down executor service. Some listeners may not be notified about the terminating/terminated platform.";
                            logger.log(Level.WARNING, msg, ee.getCause());
                        }
                    }
                }
                if (!interrupted) {
                    platformAvailabilityNotifier.shutdown();
                    ExecutorTools.awaitTermination(platformAvailabilityNotifier);
                } else {
                    // When interrupted, running notifications are not awaited.
                    platformAvailabilityNotifier.shutdownNow();
                }
            }
        }
    }
}
