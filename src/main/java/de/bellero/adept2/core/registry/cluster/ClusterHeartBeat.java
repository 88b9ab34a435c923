/*
 * A daemon thread polls the cluster database through a ClusterDbPoller in a loop. It calls
 * restartInternal when the poll returns true, when a RESTART_THIS request arrives, or when
 * timeouts, runtime exceptions and VM errors reach MAX_POLL_RETRIES without a clean pass. Other
 * threads reach it through triggerPoll and terminate, which put a ClusterInteractionRequest into
 * the single interaction slot guarded by lock and signal cond, cutting the wait between polls
 * short. disableForTest pauses the loop through a separate TEST_LOCK handshake, and terminate ends
 * such a pause before posting the shutdown. If the thread is killed with ThreadDeath it asks its
 * HeartBeatControl to spawn a replacement.
 */
package de.bellero.adept2.core.registry.cluster;

import de.bellero.adept2.util.LoggerTools;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This thread periodically polls the cluster database and restarts the
 * cluster node when a new server has been elected, a restart has been
 * requested or too many exceptions have occurred.
 */
@Deprecated
class ClusterHeartBeat extends Thread
{
    private static final String VM_ERROR_OUTPUT = "VirtualMachineError in Cluster Heart Beat";

    /**
     * Monitor for the test pause handshake between the heartbeat thread and disableForTest; both
     * test flags are changed under it.
     */
    private final Object TEST_LOCK = new Object();

    /**
     * Set by the heartbeat thread once it is parked in a test pause and cleared by
     * disableForTest(false); disableForTest(true) keeps checking it to learn that the pause took
     * effect.
     */
    private volatile boolean TEST_MODE_ACTIVE = false;

    /**
     * Requested test pause, checked by run before the first poll and before every wait between
     * polls.
     */
    private volatile boolean TEST_NO_HEARTBEAT = false;

    /**
     * Used only to spawn a replacement heartbeat after ThreadDeath.
     */
    protected final HeartBeatControl control;

    protected final ClusterDbPoller poller;

    protected final String clusterNodeName;

    protected final String logName;

    /**
     * Milliseconds between polls; half of it is the timeout for each database poll, so 10000 gives
     * 5000.
     */
    protected final long period;

    protected final Logger logger;

    /**
     * Limit at which excptResetCount forces a restart, and the failure count from which failures
     * are logged at WARNING again.
     */
    protected final int MAX_POLL_RETRIES;

    /**
     * Timeouts, runtime exceptions and VM errors since the last pass that did not throw.
     */
    protected long excptResetCount;

    /**
     * SQL exceptions since the last clean pass; they only affect the log level and never force a
     * restart.
     */
    protected long excptNonResetCount;

    /**
     * Timeouts plus SQL exceptions since the last clean pass.
     */
    protected long dbExcptCount;

    /**
     * Guards interaction; cond is signalled whenever a request is posted, so the wait between
     * polls ends early.
     */
    protected final Lock lock;

    protected final Condition cond;

    /**
     * Single pending-request slot: writers fill it under lock, and run takes it and sets it back
     * to null. At most one request is queued, so triggerPoll may keep or refuse a new one.
     */
    protected volatile ClusterInteractionRequest interaction;

    /**
     * The thread is only built here; start() must follow before any polling happens.
     */
    protected ClusterHeartBeat(HeartBeatControl control, ClusterDbPoller poller,
            String clusterNodeName, String logName, long period, int maxPollRetries, Logger logger)
    {
        super(new StringBuilder("ClusterHeartBeat_").append(clusterNodeName).toString());
        // Daemon, so this thread alone never keeps the JVM running.
        this.setDaemon(true);
        this.logger = logger;
        this.period = period;
        this.control = control;
        this.poller = poller;
        this.clusterNodeName = clusterNodeName;
        this.logName = logName;
        this.excptResetCount = 0;
        this.excptNonResetCount = 0;
        this.dbExcptCount = 0;
        this.MAX_POLL_RETRIES = maxPollRetries;
        this.lock = new ReentrantLock();
        this.cond = this.lock.newCondition();
    }

    /**
     * Stops the heartbeat and blocks until its thread has died. The shutdown request overwrites
     * any pending request, and the interrupt also breaks off a running poll or a wait. Calling
     * this from the heartbeat thread itself would never return, since join would wait for its own
     * end.
     */
    protected void terminate()
    {
        this.lock.lock();
        try
        {
            synchronized (TEST_LOCK)
            {
                if (TEST_NO_HEARTBEAT)
                {
                    // Reentrant entry into TEST_LOCK; this clears TEST_MODE_ACTIVE and wakes a
                    // paused heartbeat.
                    disableForTest(false);
                }

                this.interaction = new ClusterInteractionRequest(
                        ClusterInteractionRequest.Operation.SHUTDOWN_HEARTBEAT);
                this.cond.signalAll();
                this.interrupt();
            }
        }
        finally
        {
            this.lock.unlock();
        }
        // Keeps joining until the thread is dead; an interrupt of the caller is remembered and
        // raised again afterwards instead of ending the wait.
        boolean interrupted = false;
        // No harm in calling join on a dead thread
        while (true)
        {
            if (!this.isAlive())
            {
                if (interrupted)
                {
                    Thread.currentThread().interrupt();
                }
                break;
            }
            try
            {
                this.join();
            }
            catch (InterruptedException ie)
            {
                interrupted = true;
            }
        }

    }

    /**
     * Test hook that pauses or resumes the loop. Turning the pause on blocks the caller until the
     * heartbeat has parked or died, checking every 500 ms because the heartbeat sets
     * TEST_MODE_ACTIVE without notifying; wait releases TEST_LOCK so the heartbeat can enter.
     * Turning it off wakes the heartbeat. Turning it on when it is already on returns at once.
     */
    void disableForTest(boolean disable)
    {

        //try and avoid deadlock by entering the lock here and waiting later
        synchronized (TEST_LOCK)
        {
            // Store old value for notification
            boolean oldVal = this.TEST_NO_HEARTBEAT;
            this.TEST_NO_HEARTBEAT = disable;
            // Wait for the heartbeat only if we actually enabled the test mode
            if (disable && !oldVal)
            {
                try
                {
                    while (this.isAlive() && !this.TEST_MODE_ACTIVE)
                    {
                        this.TEST_LOCK.wait(500);
                    }
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                }
            }
            else if (!disable)
            {
                this.TEST_MODE_ACTIVE = false;
                this.TEST_LOCK.notifyAll();
            }
        }
    }

    /**
     * Posts a request and reports whether a request covering it is now pending; null means a plain
     * POLL_SERVER. The slot is filled only when it is empty, or when a pending POLL_SERVER is
     * raised to FORCE_SERVER_LOST.
     */
    protected boolean triggerPoll(ClusterInteractionRequest forceTermination)
    {

        if (forceTermination == null)
        {
            forceTermination = new ClusterInteractionRequest(
                    ClusterInteractionRequest.Operation.POLL_SERVER);
        }

        boolean ret;
        this.lock.lock();
        try
        {
            // Examples: a pending POLL_SERVER plus a new POLL_SERVER keeps the old one and returns
            // true. A pending FORCE_SERVER_LOST returns true for a POLL_SERVER. A pending
            // SHUTDOWN_HEARTBEAT or RESTART_THIS returns false for it. A second FORCE_SERVER_LOST
            // returns true but keeps the pending one's names.
            if (this.interaction == null || (ClusterInteractionRequest.Operation.POLL_SERVER == this.interaction
                    .getOperation() && ClusterInteractionRequest.Operation.FORCE_SERVER_LOST == forceTermination
                            .getOperation()))
            {
                this.interaction = forceTermination;
                this.cond.signalAll();
            }

            // We may have overwritten our own request
            ret = (this.interaction == forceTermination) || (this.interaction.getOperation() == forceTermination
                    .getOperation()) || (ClusterInteractionRequest.Operation.FORCE_SERVER_LOST == this.interaction
                            .getOperation() && ClusterInteractionRequest.Operation.POLL_SERVER == forceTermination
                                    .getOperation());
        }
        finally
        {
            this.lock.unlock();
        }
        return ret;
    }

    /**
     * True for the first failure and from MAX_POLL_RETRIES on; with a limit of 5, counts 1, 5, 6
     * and higher log at WARNING, and counts 2 to 4 log at FINE.
     */
    private boolean isLogImportant(long excpCount)
    {
        boolean important = true;
        // Only log important stuff unless we hit the magic number of timeouts
        if (1 != excpCount && excpCount < this.MAX_POLL_RETRIES)
        {
            important = false;
        }
        return important;
    }

    @Override
    public void run()
    {
        try
        {
            ClusterInteractionRequest request = null;
            // Test pause before the first poll; a caller in disableForTest notices
            // TEST_MODE_ACTIVE within 500 ms.
            synchronized (TEST_LOCK)
            {
                if (TEST_NO_HEARTBEAT)
                {
                    try
                    {
                        //Set flag, and notify test caller
                        this.TEST_MODE_ACTIVE = true;
                        // Wait until the test mode is disabled again
                        while (this.TEST_MODE_ACTIVE)
                        {
                            this.TEST_LOCK.wait();
                        }
                    }
                    catch (InterruptedException ie)
                    {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            try
            {
                // Takes a request posted before the thread started, so a shutdown posted that
                // early ends the loop before any poll.
                this.lock.lockInterruptibly();
                try
                {
                    // Null is okay
                    request = this.interaction;
                    // Release the request that we got
                    this.interaction = null;
                }
                finally
                {
                    this.lock.unlock();
                }
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }

            // We start ignorant. Initially, poll server for updates.
            while ((request == null || ClusterInteractionRequest.Operation.SHUTDOWN_HEARTBEAT != request
                    .getOperation()) && !Thread.currentThread().isInterrupted())
            {
                // Order matters: when the limit is reached or RESTART_THIS is pending,
                // pollServerDb is never called. Otherwise it gets half the period and the request,
                // which may be null.
                try
                {
                    // Restart on too many exceptions, on a restart request or if the poll reports a new server
                    if (this.MAX_POLL_RETRIES <= this.excptResetCount || (request != null && ClusterInteractionRequest.Operation.RESTART_THIS == request
                            .getOperation()) || this.poller.pollServerDb(this.period / 2, request))
                    {
                        if (this.logger.isLoggable(Level.WARNING))
                        {
                            String msg = "Restarting cluster node '%s' since %s.";

                            // Two format passes: the first inserts the reason with its %,d still
                            // in place, and the second fills in the count, so 1234 shows as 1,234
                            // in an English locale.
                            if (this.excptResetCount >= this.MAX_POLL_RETRIES)
                            {
                                msg = String.format(msg, this.clusterNodeName,
                                        "too many exceptions (%,d) have occurred.");
                                msg = String.format(msg, this.excptResetCount);
                            }
                            else if (request != null && ClusterInteractionRequest.Operation.RESTART_THIS == request
                                    .getOperation())
                            {
                                msg = String.format(msg, this.clusterNodeName,
                                        "we have not accessed the database a while and are considered doubtful.");
                            }
                            else
                            {
                                msg = String.format(msg, this.clusterNodeName,
                                        "a new server has been elected");
                            }
                            this.logger.warning(msg);
                        }
                        // A RuntimeException from here skips the counter reset and is counted
                        // below like a failed poll.
                        this.poller.restartInternal();
                    }
                    //if we have been able to access the DB successfully we want now to set our failed attempt counter to zero
                    this.excptResetCount = 0;
                    // Also reached after a restart, so a restart forced by the limit starts
                    // counting afresh.
                    this.excptNonResetCount = 0;
                    this.dbExcptCount = 0;
                }
                catch (java.util.concurrent.TimeoutException e)
                {
                    // With MAX_POLL_RETRIES 3, the third timeout in a row logs Restarting, and the
                    // next pass restarts without polling.
                    this.dbExcptCount++;
                    this.excptResetCount++;
                    boolean doReset = (this.excptResetCount >= this.MAX_POLL_RETRIES);
                    Level level;
                    //we dont want to spam the logs but this is important as well...
                    if (isLogImportant(this.excptResetCount + this.excptNonResetCount))
                    {
                        level = Level.WARNING;
                    }
                    else
                    {
                        level = Level.FINE;
                    }
                    if (this.logger.isLoggable(level))
                    {
                        String times = doReset ? "Restarting" : "Ignoring";
                        String msg = "A timeout exception occurred when polling/updating from %s. %s.";
                        msg = String.format(msg, this.logName, times);
                        this.logger.log(level, msg, e);
                    }
                }
                catch (java.sql.SQLException e)
                {
                    this.dbExcptCount++;
                    // doReset is read before any SQL count changes and reflects only timeouts,
                    // runtime exceptions and VM errors, so SQL errors alone never log Restarting.
                    boolean doReset = (this.excptResetCount >= this.MAX_POLL_RETRIES);
                    this.excptNonResetCount++;
                    Level level;
                    //same as above
                    if (isLogImportant(this.excptResetCount + this.excptNonResetCount))
                    {
                        level = Level.WARNING;
                    }
                    else
                    {
                        level = Level.FINE;
                    }
                    if (this.logger.isLoggable(level))
                    {
                        String times = doReset ? "Restarting" : "Ignoring";
                        String msg = "An SQL exception occurred when polling/updating from %s. %s.";
                        msg = String.format(msg, this.logName, times);
                        this.logger.log(level, msg, e);
                    }
                }
                catch (InterruptedException e)
                {
                    // The restored flag makes lockInterruptibly below throw at once, and the loop
                    // condition then ends the heartbeat.
                    Thread.currentThread().interrupt();
                }
                catch (RuntimeException e)
                {
                    // Counts toward the restart limit like a timeout, but not into dbExcptCount.
                    this.excptResetCount++;
                    boolean doReset = (this.excptResetCount >= this.MAX_POLL_RETRIES);
                    Level level;
                    //same as above
                    if (isLogImportant(this.excptResetCount + this.excptNonResetCount))
                    {
                        level = Level.WARNING;
                    }
                    else
                    {
                        level = Level.FINE;
                    }
                    if (this.logger.isLoggable(level))
                    {
                        String times = doReset ? "Restarting" : "Ignoring";
                        String msg = "A runtime exception occurred when polling/updating from %s. %s.";
                        msg = String.format(msg, this.logName, times);
                        this.logger.log(level, msg, e);
                    }
                }
                catch (VirtualMachineError e)
                {
                    // Logged through LoggerTools instead of the logger, with no level choice, and
                    // counted toward the limit.
                    LoggerTools.logVirtualMachineErrorSafely(e, VM_ERROR_OUTPUT);
                    this.excptResetCount++;
                }

                try
                {

                    // Test pause between polls: waits once until notified or interrupted.
                    // TEST_MODE_ACTIVE is set without a notify, so disableForTest sees it at its
                    // next 500 ms wake-up.
                    synchronized (TEST_LOCK)
                    {
                        if (TEST_NO_HEARTBEAT)
                        {
                            try
                            {
                                //Set flag, and notify test caller
                                TEST_MODE_ACTIVE = TEST_NO_HEARTBEAT;
                                // Wait until the test mode is disabled again
                                TEST_LOCK.wait();
                            }
                            catch (InterruptedException ie)
                            {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }

                    // After a handled request the slot is empty and differs from request, so the
                    // wait is skipped and the next pass polls at once with null. Only a pass that
                    // began with no request sleeps for the period, unless a signal ends it early.
                    // A request posted during the poll is taken at once.
                    this.lock.lockInterruptibly();
                    try
                    {
                        // If we have not received another request
                        if (request == this.interaction)
                        {
                            request = null;
                            // We'll wake up after the given amount of time or when another thread sets a request
                            this.cond.await(this.period, TimeUnit.MILLISECONDS);
                        }
                        // We either successfully slept for the given time or we got another request
                        request = this.interaction;
                        // Release the request that we got
                        this.interaction = null;
                    }
                    finally
                    {
                        this.lock.unlock();
                    }
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                }

            }

        }

        // We are super-persistent in this heartbeat, possible issues need to be resolved:
        catch (ThreadDeath e)
        {
            // ThreadDeath arrives when Thread.stop is used; the replacement gets the same poller,
            // node name, log name and period, and this thread then ends.
            this.logger.log(Level.SEVERE,
                    "Someone tried to stop the cluster heartbeat!" + "Spawning a new one!");
            this.control.spawnHeartBeat(this.poller, this.clusterNodeName, this.logName,
                    this.period);
        }

    }

}
