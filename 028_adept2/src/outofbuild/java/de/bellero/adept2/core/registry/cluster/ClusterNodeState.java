package de.bellero.adept2.core.registry.cluster;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.registry.LocalServiceRegistry;
import de.bellero.adept2.model.cluster.ClusterNodeInformation;
import de.bellero.adept2.model.cluster.Status;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.logging.Logger;

/**
 * The current {@link Status} of a cluster node and further in-memory state information.
 * <p>
 * That 'node state' includes
 * <ul>
 * <li>the cluster node name,</li>
 * <li>its cluster name (if it is in a cluster),</li>
 * <li>whether it is a server or client,</li>
 * <li>the time it is running since and</li>
 * <li>whether it is requested to terminate or restart.</li>
 * </ul>
 * <p>
 * Waiting for and signalling of status changes is done via the control lock.
 */
public class ClusterNodeState {

    /**
     * The name of the cluster node as determined by the local service registry.
     */
    protected final String                                   name;

    /**
     * The name of the cluster this node is in as retrieved from its platform, {@code null} if not set.
     */
    protected String                                         clusterName;

    /**
     * {@code True} if this cluster node is a cluster server node.
     * 
     * Set via {@link #setServer(boolean)}.
     */
    protected volatile boolean                               isServer                = false;

    /**
     * {@code True} if this cluster node was asked to shut down.
     */
    protected volatile boolean                               shutdown;

    /**
     * {@code True} if this cluster node was asked to restart.
     */
    protected volatile boolean                               restartRequested;

    /**
     * {@code True} if this cluster node is currently restarting.
     * 
     * Set via {@link #setRestarting(boolean)}.
     */
    protected volatile boolean                               restarting;

    /**
     * The current status of this cluster node.
     */
    protected volatile Status                                status;

    /**
     * When the status of this cluster node was last updated.
     */
    protected volatile long                                  lastStatusUpdate;

    /**
     * The time this cluster node is running since.
     */
    protected volatile long                                  runningSince;

    /**
     * Service exception that occurred in the node's operation; it is thrown to all threads retrieving the status.
     */
    protected AbortServiceException                          aseBlocker;

    /**
     * Java Error that occurred in the node's operation; it is thrown to all threads retrieving the status.
     */
    protected Error                                          errBlocker;

    // * * * * * * * * * * * * * * * * * * * * * * * * * *
    // control structures


    /**
     * The thread managing the platform run by this cluster node. It is renamed when the status changes.
     */
    protected final Thread                                   nodeControl;

    /**
     * Lock guarding the status and the conditions of this node state.
     */
    protected final Lock                                     controlLock;

    /**
     * The general node signal. Its only listener is the node control thread.
     */
    protected final Condition                                controlSignal;

    /**
     * Signalled when the status of this node state changes.
     */
    protected final Condition                                statusChange;

    /**
     * Signalled by the last woken status change waiter when no more waiters of the current signal are left.
     */
    protected final Condition                                statusChangeWaitersLeft;

    /**
     * The threads waiting for the next status change. When the status changes, these become the
     * {@code currentStatusChangeWaiters} and a new set is created for further waiters.<br>
     * The waiters of the current signal remove themselves after getting the signal and the last one signals
     * {@code statusChangeWaitersLeft}. The signalling thread waits for this before continuing.
     */
    protected volatile Set<Thread>                           nextStatusChangeWaiters;

    /**
     * The waiters of the signal round in progress; null whenever no round is running.
     */
    protected volatile Set<Thread>                           currentStatusChangeWaiters;

    /**
     * Initialises the cluster node state: not a server, no shutdown or restart requested, no status and the node name as
     * determined by the local service registry.
     * 
     * @param controlLock
     *            Lock used to block all threads waiting for status changes of the cluster node.
     * @param nodeControl
     *            The node control thread; it is given a new name when the status changes.
     */
    ClusterNodeState(Lock controlLock, Thread nodeControl, Logger logger) {
        // Determined once and never changed; the node control thread name is derived from it.
        name = LocalServiceRegistry.determineNodeName(logger);

        shutdown = false;
        restartRequested = false;
        restarting = false;
        status = null;
        // Set at construction so restart() and awaitStatus have a baseline before the first
        // status.
        lastStatusUpdate = System.currentTimeMillis();

        this.nodeControl = nodeControl;
        // The thread carries the bare node name until the first status is set.
        nodeControl.setName(name);

        this.controlLock = controlLock;
        this.controlSignal = controlLock.newCondition();
        this.statusChange = controlLock.newCondition();
        // All three conditions belong to the shared control lock, so every await and signal on
        // them requires holding it.
        this.statusChangeWaitersLeft = this.controlLock.newCondition();
        this.nextStatusChangeWaiters = new HashSet<Thread>();
    }


    /*
     * 
     * 
     * 
     * ******************* BELOW: only ClusterNode related methods *******************
     * 
     * 
     * 
     */

    /**
     * Whether bootstrapping is to be retried: the node has not reached the status expected for its role (or as client not
     * found a server of its cluster), it has been bootstrapped once or has fewer than 15 retries, it is not shut down and
     * the current thread is not interrupted.
     */
    boolean retryBootstrap(ClusterNodeInformation server, boolean bootstrappedOnce, int retries) {
        // Retries are capped at 15 only before the first successful bootstrap; afterwards retrying
        // continues until the status fits, shutdown or interrupt. For a client with a server,
        // clusterName must be non-null or equals throws.
        return ((isServer && status != Status.RUNNING_SERVER)
                || (!isServer
                        && (server == null || !clusterName.equals(server.getClusterName())))
                || (!isServer && status != Status.CONNECTED_CLIENT))
                        && (bootstrappedOnce || retries < 15) && !shutdown
                        && !Thread.currentThread().isInterrupted();
    }

    /**
     * Requests a restart of the cluster node without waiting.
     */
    void restartInternal() {
        // The caller must hold controlLock for signalAll; nothing here waits.
        setRestartRequested(true);
        controlSignal.signalAll();
    }

    /**
     * Requests a restart of this cluster node and waits for it to reach the {@code RUNNING_SERVER}, the
     * {@code CONNECTED_CLIENT} or the {@code TERMINATED} status.
     * 
     * @param timeout
     *            The time in milliseconds to wait for one of those statuses. To wait until one of the statuses is reached
     *            use a negative value.
     * @return The status of the cluster node after the restart or {@code null} if the waiting timed out.
     * @throws InterruptedException
     * @throws AbortServiceException
     */
    Status restart(long timeout) throws InterruptedException, AbortServiceException {
        // determine start point and timeout in hand
        Status ret = null;
        long start = System.currentTimeMillis();

        // restart platform (if not already restarting)
        if (!isRestarting()) {
            // A node already restarting is not asked again, but the caller still waits for the
            // outcome.
            setRestartRequested(true);
        }

        // wait for node to cycle through a restart
        long lastUpdate = getLastStatusUpdate();

        // a terminated node does not wait for a status, but the restart is still requested
        if (getStatusDirectly() == Status.TERMINATED) {
            timeout = 0;
        }

        // Signalled after the request flag is set so the node control thread sees the flag when it
        // wakes.
        controlSignal.signalAll();

        if (timeout < 0) {
            // Long.MAX_VALUE means waiting forever and also skips the remaining-time computation
            // below.
            timeout = Long.MAX_VALUE;
        }

        // lastUpdate is taken before the signal so a change made meanwhile is not missed; any
        // advance of lastStatusUpdate ends the loop, including one made by a database poll.
        while (lastUpdate >= getLastStatusUpdate()) {
            long remaining = timeout == Long.MAX_VALUE ? timeout : timeout - System.currentTimeMillis() + start;
            if (remaining <= 0) {
                return null;
            }
            awaitStatusChange(remaining);
        }

        // see if time is still up
        if (timeout != Long.MAX_VALUE) {
            // Remaining time after the first change: 10000 ms requested and 3000 ms elapsed leave
            // 7000 ms.
            timeout = timeout - System.currentTimeMillis() + start;
        }

        // With no time left the result is null even if the node is already running again.
        if (0 < timeout) {
            ret = awaitStatus(timeout, Status.RUNNING_SERVER, Status.CONNECTED_CLIENT, Status.TERMINATED);
        }

        return ret;
    }

    /**
     * Shut down the cluster node.
     */
    void terminate() {
        setShutdown();
        // The caller must hold controlLock; the node control thread is the only listener of this
        // signal.
        controlSignal.signalAll();
    }

    void awaitNodeControlSignal() throws InterruptedException {
        // The caller must hold controlLock; await releases it while waiting.
        controlSignal.await();
    }

    /**
     * Changes the status of this cluster node to the designated status. It updates the timestamp, renames the node control
     * thread and signals all threads waiting for a status change.
     * 
     * @param newStatus
     *            The new status of the cluster node.
     */
    void setStatusInternal(Status newStatus) {
        // The caller must hold controlLock, since signalling below awaits on its conditions.
        status = newStatus;

        // update timestamp
        lastStatusUpdate = System.currentTimeMillis();
        // The thread name becomes the node name, a dash and the status, so the current status
        // shows in the thread name.
        nodeControl.setName(name + '-' + status);

        // wake up all waiting threads
        signalStatusChangeCond();
    }

    /**
     * Set up error conditions.
     *
     * @param ase
     *            Blocking service exception for all getting threads; might be {@code null}
     * @param err
     *            Blocking Java error for all getting threads; might be {@code null}
     * 
     * @see #setStatusInternal
     */
    void setStatusInternal(AbortServiceException ase, Error err) {
        // block all clients with this exception
        aseBlocker = ase;
        // Passing null for both clears the blockers.
        errBlocker = err;

        // The timestamp advances too, so a restart() waiting for an advance also ends on an error.
        lastStatusUpdate = System.currentTimeMillis();

        // wake up all waiting threads
        signalStatusChangeCond();
    }

    private void signalStatusChangeCond() {
        // wake up all waiting threads
        if (1 <= nextStatusChangeWaiters.size()) {
            statusChange.signalAll();
            // This round's waiters are split off so a thread starting to wait after the signal is
            // not counted for it.
            currentStatusChangeWaiters = nextStatusChangeWaiters;

            // 'clear' waiters list
            Set<Thread> localCurrentChangeWaiters = currentStatusChangeWaiters;
            nextStatusChangeWaiters = new HashSet<Thread>();

            while (!localCurrentChangeWaiters.isEmpty()) {
                // Blocks the signalling thread until every woken waiter has removed itself;
                // awaitUninterruptibly releases the lock so they can, and an interrupt cannot end
                // the round early.
                statusChangeWaitersLeft.awaitUninterruptibly();
            }
        }
    }

    /**
     * Sets the cluster name of this node from the designated platform.
     * 
     * @param platform
     *            The platform providing the cluster name. If it is {@code null}, the cluster name is set to {@code null}.
     */
    void setClusterName(ClusterPlatform platform) {
        if (null != platform) {
            clusterName = platform.getClusterName();
        } else {
            clusterName = null;
        }
    }


    /*
     * 
     * 
     * 
     * ******************* BELOW: direct variables access *******************
     * 
     * 
     * 
     */

    /**
     * Whether this cluster node is a server or client.
     */
    boolean isServer() {
        return isServer;
    }

    /**
     * Set whether this cluster node is to be a server or client.
     */
    void setServer(boolean isServer) {
        this.isServer = isServer;
    }

    boolean isRestartRequested() {
        return restartRequested;
    }

    void setRestartRequested(boolean restartRequested) {
        this.restartRequested = restartRequested;
    }

    boolean isRestarting() {
        return restarting;
    }

    void setRestarting(boolean restarting) {
        this.restarting = restarting;
    }

    boolean isShutdown() {
        return shutdown;
    }

    void setShutdown() {
        this.shutdown = true;
    }

    /**
     * Returns the current status of this cluster node, accessing {@link #status} directly instead of
     * {@link #getStatus()}, which locks and throws the error conditions.
     * 
     * @return The current status of the cluster node.
     * @see #getStatus()
     */
    Status getStatusDirectly() {
        // No lock and no blocker check; null before the first status is set.
        return status;
    }

    /**
     * @return When the status of this cluster node was last updated.
     */
    long getLastStatusUpdate() {
        return lastStatusUpdate;
    }

    /**
     * Sets the last status update of this cluster node to the current system time.
     */
    void setLastStatusUpdate() {
        // Also called by polls that change nothing; restart() counts such an advance as progress.
        lastStatusUpdate = System.currentTimeMillis();
    }

    /**
     * @return The time this cluster node is running since.
     */
    long getRunningSince() {
        return runningSince;
    }

    void setRunningSince(long runningSince) {
        this.runningSince = runningSince;
    }


    /*
     * 
     * 
     * 
     * ******************* BELOW: MANAGEMENT methods *******************
     * 
     * 
     * 
     */

    /**
     * @return The name of this cluster node.
     * @see #getClusterNodeName()
     */
    public String getName() {
        return name;
    }

    /**
     * @return The name of the cluster this cluster node is in or {@code null} if not set.
     */
    public String getClusterName() {
        return clusterName;
    }

    /**
     * @return The cluster name and the node name separated by a slash, or only the node name if there is no cluster name.
     */
    public String getClusterNodeName() {
        StringBuilder ret = new StringBuilder();

        String clustName = getClusterName();
        if (null != clustName) {
            // Yields "c1/n1" for cluster "c1" and node "n1", or just "n1" without a cluster name.
            ret.append(clustName).append('/');
        }

        ret.append(getName());

        return ret.toString();
    }

    /**
     * Returns a description of this cluster node to be used in log messages.
     * 
     * @return ('server' or 'client') + " cluster node '" + (cluster name + '/') + node name + "'"
     */
    protected String getLogName() {
        StringBuilder sb = new StringBuilder();

        if (isServer()) {
            sb.append("server");
        } else {
            sb.append("client");
        }

        sb.append(" cluster node '");

        if (null != getClusterName()) {
            sb.append(getClusterName());
            sb.append('/');
        }
        sb.append(getName());
        sb.append('\'');

        return sb.toString();
    }


    /**
     * Returns the current status of the cluster node.
     * 
     * @return The current status of the cluster node.
     * @throws AbortServiceException
     *             If a problem occurred during the last startup attempt.
     * @throws Error
     *             If a Java Error occurred during the last startup attempt.
     */
    public Status getStatus() throws AbortServiceException {
        controlLock.lock();
        try {
            // Blockers take precedence; the status is returned only when neither is set.
            if (aseBlocker != null) {
                throw aseBlocker;
            }
            if (errBlocker != null) {
                throw errBlocker;
            }
            return status;
        } finally {
            controlLock.unlock();
        }
    }

    /**
     * Waits for this cluster node to reach one of the given statuses.
     * 
     * @param timeout
     *            The time to wait for one of the given statuses to be reached. Use a negative value to wait until the status
     *            is reached. A terminated node does not wait.
     * @param statuses
     *            The method will exit if the cluster node reaches one of these statuses.
     * @return The reached status of the cluster node or {@code null} if none of the statuses was reached in time.
     * @throws InterruptedException
     *             If the thread was interrupted.
     * @throws AbortServiceException
     *             If a problem occurred during the last startup attempt.
     * @throws Error
     *             If a Java Error occurred during the last startup attempt.
     * @see #getStatus
     */
    public Status awaitStatus(long timeout, Status... statuses) throws InterruptedException, AbortServiceException {
        long start = System.currentTimeMillis();
        controlLock.lock();
        try {
            // A terminated node gets a single check and no waiting.
            if (status == Status.TERMINATED) {
                // the status will not change any more
                timeout = 0;
            }

            // A stored error is thrown even if the current status matches.
            if (aseBlocker != null) {
                throw aseBlocker;
            }
            if (errBlocker != null) {
                throw errBlocker;
            }

            // if the status is already one we are waiting for, close quickly
            for (Status req : statuses) {
                if (req == status) {
                    return req;
                }
            }

            do {

                // A timeout of 0 skips waiting and ends the loop after one check. On the first
                // pass, 5000 ms requested with 1200 ms elapsed waits at most 3800 ms.
                if (timeout > 0) {
                    long now = System.currentTimeMillis();
                    timeout = Math.max(timeout - now + start, 0);
                    start = now;
                    awaitStatusChange(timeout);
                } else if (timeout < 0) {
                    // infinite wait in case of timeout < 0
                    awaitStatusChange(timeout);
                }

                if (aseBlocker != null) {
                    throw aseBlocker;
                }
                if (errBlocker != null) {
                    throw errBlocker;
                }

                for (Status req : statuses) {
                    if (req == status) {
                        return req;
                    }
                }

            } while (timeout != 0 && aseBlocker == null && errBlocker == null);

            // statuses were not received in time
            return null;
        } finally {
            controlLock.unlock();
        }
    }

    /**
     * Wait for a status change of the cluster node. The caller must have the {@link #controlLock} locked so there is the
     * chance of not missing the statusChange signal.
     */
    void awaitStatusChange(long timeout) throws InterruptedException {
        // add returns false if this thread is already registered; only a thread that added itself
        // removes itself below.
        boolean added = nextStatusChangeWaiters.add(Thread.currentThread());

        try {
            if (0 <= timeout) {
                statusChange.await(timeout, TimeUnit.MILLISECONDS);
            } else {
                statusChange.await();
            }
        } finally {
            // inform the signalling thread when the last waiter of the current signal has left
            if (added) {
                // Removal from the next set covers a timeout or interrupt before any signal, so
                // the thread is not counted in a later round.
                nextStatusChangeWaiters.remove(Thread.currentThread());
                // currentStatusChangeWaiters is null if no signal round is in progress
                if (null != currentStatusChangeWaiters) {
                    currentStatusChangeWaiters.remove(Thread.currentThread());
                    // The last waiter of a round wakes the signaller and ends the round by
                    // clearing the set.
                    if (currentStatusChangeWaiters.isEmpty()) {
                        statusChangeWaitersLeft.signalAll();
                        currentStatusChangeWaiters = null;
                    }
                }
            }
        }
    }

}
