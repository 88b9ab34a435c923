/*
 * Tracks the execution sessions of activities for a runtime service: it records the token each
 * session started with, checks later tokens against it, and guards each session ID with its own
 * read/write lock. When the alive-check settings allow it, a periodic task copies the current
 * session IDs and submits one check per registered session to a pool. Each check signals the
 * execution, counts failed replies, and forcibly terminates the session under its write lock once
 * the reply is false or the failures exceed the retry limit. Termination through adaptTerminated
 * drops the session from the maps, the progress monitors and the runtime environments. init must
 * run after construction to wire those collaborators and start the periodic task, and shutdown
 * cancels that task.
 */
package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.ActivityManager;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.locking.ObjectEqualityLockManager;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTServiceActivityManager extends ActivityManager
        implements SessionChecker, SessionSynchronisation {

    /**
     * Used to obtain a token for this service at termination and to resolve the top-level agent of
     * a token when sessions are checked.
     */
    protected final SessionFactory sessionFactory;

    /**
     * Copied from the service so that later changes to the service's array do not reach this
     * object; used to get a token for the service itself.
     */
    protected final URI[] rsURIs;

    /**
     * Locks keyed by session ID, acquired through lockSession and unlockSession; this is separate
     * from the inherited rwLock, which only guards the maps.
     */
    protected final ObjectEqualityLockManager<String> sessionLock;

    /**
     * Start token for each session ID; it is a plain HashMap, so every read and write here happens
     * under the inherited rwLock.
     */
    protected final Map<String, SessionToken> sessions;

    /**
     * Interval in seconds between starts of an alive-check round, used both as the initial delay
     * and as the fixed rate.
     */
    protected final long checkAlivePeriod;
    /**
     * Number of unanswered checks tolerated; a session is terminated once its failure count
     * exceeds this, e.g. with 2 the third consecutive failure terminates it.
     */
    protected final int checkAliveRetries;
    /**
     * Passed unchanged as the timeout of sendMessageToExecution for each alive signal.
     */
    protected final long checkAliveTimeout;

    /**
     * Null when alive checking is disabled; incompleteChecks, failedTries and aliveCheckStarter
     * are then unused.
     */
    protected final LoggingScheduledThreadPoolExecutor aliveChecker;
    /**
     * Checks submitted but not yet finished; each check decrements it when it ends, and a new
     * round is skipped while it is above zero.
     */
    protected final AtomicInteger incompleteChecks;

    /**
     * Consecutive failed checks per session ID; an entry is removed on a true reply or when the
     * session terminates.
     */
    protected final Map<String, AtomicInteger> failedTries;

    /**
     * Handle of the periodic starter task, set in init and cancelled in shutdown.
     */
    protected ScheduledFuture<?> aliveCheckStarter;

    /**
     * Both set only in init; adaptTerminated skips them while they are null.
     */
    protected DefaultRemoteRuntimeEnvironment runtimeEnvironments;
    protected DefaultRemoteProgressMonitor monitors;

    /**
     * Alive checking is enabled only when checkAlivePeriod and checkAliveRetries are both zero or
     * more; otherwise the checker fields are null.
     */
    protected RTServiceActivityManager(
            AbstractADEPT2Service service,
            Registry registry,
            SessionFactory sessionFactory,
            int corePoolSize,
            int maxPoolSize,
            long checkAlivePeriod,
            int checkAliveRetries,
            long checkAliveTimeout,
            int checkAlivePoolSize) {
        super(registry, service, corePoolSize, maxPoolSize);

        this.sessionFactory = sessionFactory;
        this.rsURIs = service.getURIs().clone();

        Logger oelmLogger = service.getClassSpecificJulLogger(ObjectEqualityLockManager.class);
        // The lock manager constructor can fail reflectively, and that failure is rethrown as an
        // InternalServiceException with its cause attached.
        try {
            this.sessionLock = new ObjectEqualityLockManager<>(
                    "Runtime service session lock",
                    oelmLogger);
        } catch (InvocationTargetException ite) {
            String msg = "Cannot instantiate lock manager for synchronising execution sessions in runtime service.";
            throw new InternalServiceException(msg, ite);
        }
        this.sessions = new HashMap<>();

        this.checkAlivePeriod = checkAlivePeriod;
        this.checkAliveRetries = checkAliveRetries;
        this.checkAliveTimeout = checkAliveTimeout;
        if (0 <= checkAlivePeriod && checkAliveRetries >= 0) {
            // The periodic starter and the individual checks share this pool, so it gets at least
            // two threads; e.g. a configured size of 1 becomes 2.
            this.aliveChecker = ExecutorTools.createScheduledExecutor(
                    Math.max(2, checkAlivePoolSize),
                    "ActivityAliveChecker",
                    logger,
                    true);
            this.incompleteChecks = new AtomicInteger();
            this.failedTries = new ConcurrentHashMap<>();
        } else {
            this.aliveChecker = null;
            this.incompleteChecks = null;
            this.failedTries = null;
        }
    }

    /**
     * The collaborators are stored before super.init() and before scheduling, so the first alive
     * check, which runs one full period later, finds runtimeEnvironments already set.
     */
    protected void init(
            DefaultRemoteRuntimeEnvironment runtimeEnvironments,
            DefaultRemoteProgressMonitor monitors) {
        this.runtimeEnvironments = runtimeEnvironments;
        this.monitors = monitors;

        super.init();

        if (this.aliveChecker != null) {
            this.aliveCheckStarter = this.aliveChecker.scheduleAtFixedRate(
                    createStartAliveCheck(),
                    this.checkAlivePeriod,
                    this.checkAlivePeriod,
                    TimeUnit.SECONDS);
        }
    }

    /**
     * Stops the starter first, so no new round begins, then interrupts running checks with
     * shutdownNow. It shuts down the inherited manager next, and only then waits for the checker
     * threads to end.
     */
    @Override
    public void shutdown(boolean emergency) {
        if (this.aliveChecker != null) {
            this.aliveCheckStarter.cancel(true);
            this.aliveChecker.shutdownNow();
        }

        super.shutdown(emergency);

        if (this.aliveChecker != null) {
            ExecutorTools.awaitTermination(this.aliveChecker);
        }
    }

    protected StartAliveCheck createStartAliveCheck() {
        return new StartAliveCheck();
    }

    /**
     * Registers the session's start token under the write lock before the inherited
     * initialisation, so that checkSessions finds it afterwards. A reused sessionID replaces the
     * earlier token, and a null session is rejected before anything is changed.
     */
    @Override
    public void activityInitialising(SessionToken session, String sessionID, GUIContext guiContext) {
        ArgChecks.notNull(session, "session");

        super.sessionActive(session);
        try {
            Lock writeLock = this.rwLock.writeLock();
            writeLock.lock();
            try {
                this.sessions.put(sessionID, session);

                super.activityInitialising(session, sessionID, guiContext);
            } finally {
                writeLock.unlock();
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Under the write lock it clears the failure count, runs the inherited termination and removes
     * the start token. Outside the lock it drops the monitor and tells the session's receiver that
     * it terminated. An UnknownSessionException at that point is logged and the inherited result
     * is still returned.
     */
    @Override
    protected Pair<EBPInstanceReference, ActivityState> adaptTerminated(
            String sessionId,
            TerminatedActivityState taState) {
        Pair<EBPInstanceReference, ActivityState> ret;
        SessionToken session;

        Lock writeLock = this.rwLock.writeLock();
        writeLock.lock();
        try {
            if (this.failedTries != null) {
                this.failedTries.remove(sessionId);
            }

            ret = super.adaptTerminated(sessionId, taState);

            session = this.sessions.remove(sessionId);
        } finally {
            writeLock.unlock();
        }

        if (this.monitors != null) {
            this.monitors.remove(sessionId);
        }

        if (this.runtimeEnvironments != null) {
            try {
                // The receiver is looked up with a token for this service's own URIs, not with the
                // session's start token.
                SessionToken token = this.sessionFactory.getSessionToken(this.rsURIs);
                ExecutionMessageReceiver receiver = this.runtimeEnvironments.getMessageReceiver(
                        token,
                        sessionId);
                receiver.sessionTerminated(sessionId);

                // The removed start token is passed on, and it is null if the session was never
                // registered here.
                this.runtimeEnvironments.remove(session, sessionId);
            } catch (UnknownSessionException use) {
                String act;
                // Names the activity from the inherited result when there is one, because that
                // result is null for an activity that is no longer known.
                if (ret != null) {
                    act = String.format(" of activity '%1$s'", ret.getFirst());
                } else {
                    act = ". The corresponding activity is not known (any more)";
                }

                String msg = "Could not remove message exchange and runtime environment for execution session '%1$s'%2$s. Ignoring and continuing with its termination.";
                msg = String.format(msg, sessionId, act);
                this.logger.log(Level.INFO, msg, use);
            }
        }
        return ret;
    }

    /**
     * Succeeds only when the given token has the same top-level agent, session ID and calling
     * component as the token the session started with. An unregistered sessionID throws
     * UnknownSessionException, and a mismatch or a token failing its integrity check throws
     * ServiceAccessControlException.
     */
    @Override
    public void checkSessions(SessionToken token, String sessionID)
            throws UnknownSessionException {
        super.sessionActive(token);
        try {
            Lock readLock = this.rwLock.readLock();
            readLock.lock();
            try {
                // The caller's token is validated before the lookup, so an invalid token is
                // rejected as an access-control error even for an unknown session.
                QualifiedAgent tlAgent = this.sessionFactory.checkAndGetTopLevelAgent(token);

                SessionToken startToken = this.sessions.get(sessionID);
                if (startToken == null) {
                    throw new UnknownSessionException(sessionID);
                }

                QualifiedAgent startTLAgent = this.sessionFactory
                        .checkAndGetTopLevelAgent(startToken);

                // Arrays.equals is used so that calling-component arrays are compared element by
                // element, and two null arrays count as equal.
                if (!tlAgent.equals(startTLAgent) ||
                        !token.getSessionID().equals(startToken.getSessionID()) ||
                        !Arrays.equals(
                                token.getCallingComponent(),
                                startToken.getCallingComponent())) {
                    String msg = "The designated session token '%s' is not valid for the execution session '%s'.";
                    msg = String.format(msg, token, sessionID);
                    throw new ServiceAccessControlException(msg);
                }
            } catch (SecurityTokenIntegrityException stie) {
                String msg = "The session token '%s' is not valid. The user is not authenticated properly at the corresponding security manager. Access denied.";
                throw new ServiceAccessControlException(String.format(msg, token), stie);
            } finally {
                readLock.unlock();
            }
        } finally {
            super.sessionFinished(token);
        }
    }

    /**
     * Blocks until the lock for this session ID is held in the requested mode; it must be released
     * with unlockSession using the same writeLock flag.
     */
    @Override
    public void lockSession(boolean writeLock, String sessionId)
            throws InterruptedException {
        this.sessionLock.getLockForObject(writeLock, sessionId);
    }

    /**
     * Acquires the session lock and then checks the token; if the check fails, the lock is
     * released before the exception propagates, so callers hold the lock only on success.
     */
    @Override
    public void lockAndCheckSession(
            SessionToken token,
            boolean writeLock,
            String sessionId)
            throws UnknownSessionException, InterruptedException {
        super.sessionActive(token);
        try {
            this.lockSession(writeLock, sessionId);
            try {
                this.checkSessions(token, sessionId);
            } catch (Exception e) {
                try {
                    // Releasing here keeps a failed check from leaving the session locked; a
                    // failure to unlock is attached as suppressed rather than hiding the original
                    // error.
                    this.sessionLock.unlockObject(writeLock, sessionId);
                } catch (LockException le) {
                    e.addSuppressed(le);
                }

                // UnknownSessionException and unchecked exceptions are rethrown as they are, and
                // any other checked exception is wrapped in UndeclaredThrowableException.
                if (e instanceof UnknownSessionException) {
                    throw (UnknownSessionException) e;
                } else if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }

                throw new UndeclaredThrowableException(e);
            }
        } finally {
            super.sessionFinished(token);
        }
    }

    @Override
    public void unlockSession(boolean writeLock, String sessionId)
            throws LockException {
        this.sessionLock.unlockObject(writeLock, sessionId);
    }

    /**
     * Runs at the fixed period on the checker pool and only submits checks; it never waits for
     * their results.
     */
    protected class StartAliveCheck implements Runnable {

        @Override
        public void run() {
            // The whole round is skipped while any earlier check is unfinished, so a slow round
            // cannot pile up checks for the same session.
            int incChecks = RTServiceActivityManager.this.incompleteChecks.get();
            if (incChecks > 0) {
                if (RTServiceActivityManager.this.logger.isLoggable(Level.WARNING)) {
                    String msg = "Currently %3$,d alive checks are incomplete. Skipping the planned alive check at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. Checking for activities being alive takes longer than the configured period of %2$,d seconds between 2 checks. Consider increasing this period.";
                    RTServiceActivityManager.this.logger.warning(String.format(
                            msg,
                            System.currentTimeMillis(),
                            RTServiceActivityManager.this.checkAlivePeriod,
                            incChecks));
                }
                return;
            }

            long start = System.currentTimeMillis();
            if (RTServiceActivityManager.this.logger.isLoggable(Level.FINER)) {
                String msg = "Starting alive check at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.";
                RTServiceActivityManager.this.logger.finer(String.format(msg, start));
            }

            Set<String> sessionIds;
            RTServiceActivityManager.this.rwLock.readLock().lock();
            try {
                // The IDs are copied so that the loop runs without holding the read lock; each
                // session is looked up again below because it may have terminated in the meantime.
                sessionIds = new HashSet<>(RTServiceActivityManager.this.sessions.keySet());
            } finally {
                RTServiceActivityManager.this.rwLock.readLock().unlock();
            }

            for (String sessionId : sessionIds) {
                SessionToken startToken;
                EBPInstanceReference act;
                RTServiceActivityManager.this.rwLock.readLock().lock();
                try {
                    startToken = RTServiceActivityManager.this.sessions.get(sessionId);
                    act = null;
                    // The activity reference is only used in log messages and stays null when the
                    // activity is not in allActivities.
                    if (startToken != null
                            && RTServiceActivityManager.this.allActivities.get(sessionId) != null) {
                        act = RTServiceActivityManager.this.allActivities.get(sessionId).getFirst();
                    }
                } finally {
                    RTServiceActivityManager.this.rwLock.readLock().unlock();
                }

                // A session removed since the snapshot gets no check, and incompleteChecks is only
                // raised for checks that were actually submitted.
                if (startToken != null) {
                    RTServiceActivityManager.this.aliveChecker.execute(
                            new CheckActivityAlive(sessionId, startToken, act),
                            true);
                    RTServiceActivityManager.this.incompleteChecks.incrementAndGet();
                }
            }

            if (RTServiceActivityManager.this.logger.isLoggable(Level.FINER)) {
                String msg = "Successfully started alive check at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.";
                RTServiceActivityManager.this.logger.finer(String.format(msg, start));
            }
        }
    }

    /**
     * Checks one session once, and is created with the session's start token and its activity as
     * seen when the round began.
     */
    protected class CheckActivityAlive implements Runnable {

        protected final String sessionId;

        protected final SessionToken sessionToken;

        protected final EBPInstanceReference activity;

        protected CheckActivityAlive(
                String sessionId,
                SessionToken sessionToken,
                EBPInstanceReference activity) {
            this.sessionId = sessionId;
            this.sessionToken = sessionToken;
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                // Null means no usable answer (no boolean reply, unknown session or connection
                // failure), true means alive and false means not alive.
                Boolean alive = null;
                try {
                    ExecutionMessageReceiver receiver = RTServiceActivityManager.this.runtimeEnvironments
                            .getMessageReceiver(this.sessionToken, this.sessionId);

                    // Each alive signal gets a fresh message ID from the runtime environments.
                    long messageId = RTServiceActivityManager.this.runtimeEnvironments
                            .getNextMessageID();
                    if (RTServiceActivityManager.this.logger.isLoggable(Level.FINE)) {
                        String msg = "Sending alive signal to execution session '%s' (activity: '%s'). Message has ID: %,d.";
                        RTServiceActivityManager.this.logger.fine(
                                String.format(msg, this.sessionId, this.activity, messageId));
                    }

                    // signal message type of the alive check
                    ReplyMessage<Boolean> message = new SignalMessage(
                            659966,
                            messageId,
                            this.sessionId,
                            true);
                    // Only the reply message in the returned pair is used; the Boolean in its
                    // second slot is ignored.
                    Pair<ReplyMessage<?>, Boolean> reply = receiver.sendMessageToExecution(
                            message,
                            RTServiceActivityManager.this.checkAliveTimeout);

                    ReplyMessage<?> replyMsg = reply.getFirst();
                    // A reply of another type, or a boolean reply holding null, leaves alive at
                    // null and so counts as a failed try.
                    if (replyMsg instanceof BooleanReplyMessage) {
                        Boolean booleanReply = ((BooleanReplyMessage) replyMsg).getReply();
                        if (booleanReply != null) {
                            alive = booleanReply;
                        }
                    }
                    if (RTServiceActivityManager.this.logger.isLoggable(Level.FINE)) {
                        String msg = "Sent alive signal to execution session '%s' (activity: '%s'), reply: %s.";
                        RTServiceActivityManager.this.logger
                                .fine(String.format(msg, this.sessionId, this.activity, alive));
                    }
                } catch (UnknownSessionException use) {
                    if (RTServiceActivityManager.this.logger.isLoggable(Level.FINE)) {
                        String msg = "The execution session '%s' is no longer known. Probably the activity '%s' has terminated and is no longer alive. We consider it doubtful.";
                        msg = String.format(msg, this.sessionId, this.activity);
                        RTServiceActivityManager.this.logger.log(Level.FINE, msg, use);
                    }
                    alive = null;
                } catch (ServiceConnectionException sce) {
                    if (RTServiceActivityManager.this.logger
                            .isLoggable(Level.INFO)) {
                        String msg = "Cannot connect to the receiver for the execution session '%s' (activity '%s'). Its state is doubtful.";
                        msg = String.format(msg, this.sessionId, this.activity);
                        RTServiceActivityManager.this.logger.log(Level.INFO, msg, sce);
                    }
                    alive = null;
                } catch (InterruptedException ie) {
                    if (RTServiceActivityManager.this.logger.isLoggable(Level.INFO)) {
                        String msg = "Interrupted while waiting for alive signal of execution session '%s' (activity '%s'). Aborting alive checking.";
                        msg = String.format(msg, this.sessionId, this.activity);
                        RTServiceActivityManager.this.logger.log(Level.INFO, msg, ie);
                    }

                    // Restores the interrupt flag so that the test below skips all counting and
                    // termination for this check.
                    Thread.currentThread().interrupt();
                }

                // Thread.interrupted() also clears the flag, so after an interrupt nothing is
                // counted or terminated in this run.
                if (!Thread.interrupted()) {
                    AtomicInteger newCount;
                    if (alive == null) {
                        // putIfAbsent starts the count at 1 for a first failure and otherwise
                        // increments the stored counter, so concurrent checks do not lose counts.
                        // E.g. with 2 retries the first failure logs 1 try and 2 - 1 + 1 = 2
                        // retries remaining.
                        newCount = new AtomicInteger(1);
                        AtomicInteger count = RTServiceActivityManager.this.failedTries
                                .putIfAbsent(this.sessionId, newCount);
                        if (count != null) {
                            count.incrementAndGet();
                            newCount = count;
                        }
                        if (RTServiceActivityManager.this.logger.isLoggable(Level.INFO)) {
                            String msg = "Execution session '%s' (activity '%s') has not sent an alive signal. %,d failed connect tries yet, %,d retries remaining before resetting the activity.";
                            msg = String.format(
                                    msg,
                                    this.sessionId,
                                    this.activity,
                                    newCount.get(),
                                    RTServiceActivityManager.this.checkAliveRetries
                                            - newCount.get() + 1);
                            RTServiceActivityManager.this.logger.info(msg);
                        }
                    } else {
                        // A count of 0 for any non-null reply means the retry limit below cannot
                        // trigger termination.
                        newCount = new AtomicInteger(0);
                        if (RTServiceActivityManager.this.logger.isLoggable(Level.FINE)) {
                            String msg = "Execution session '%s' (activity '%s') sent alive signal %s.";
                            msg = String.format(msg, this.sessionId, this.activity, alive);
                            RTServiceActivityManager.this.logger.fine(msg);
                        }
                    }

                    // True resets the failure count, false terminates at once, and null terminates
                    // only once the count exceeds checkAliveRetries; e.g. with 2 retries, the
                    // third null reply gives 3 > 2.
                    if (alive != null && alive) {
                        RTServiceActivityManager.this.failedTries.remove(this.sessionId);
                    } else if ((alive != null && !alive)
                            || RTServiceActivityManager.this.checkAliveRetries < newCount.get()) {
                        try {
                            // The session's write lock keeps other lock holders out while the
                            // forced termination runs.
                            RTServiceActivityManager.this.lockSession(true, this.sessionId);
                            try {
                                if (RTServiceActivityManager.this.logger.isLoggable(Level.INFO)) {
                                    String msg = "About to forcibly terminate execution session '%s' (activity '%s') in the "
                                            + " activity manager since it did not respond to alive signals.";
                                    RTServiceActivityManager.this.logger.info(
                                            String.format(msg, this.sessionId, this.activity));
                                }

                                // terminated state for a forcibly terminated activity
                                RTServiceActivityManager.this.activityTerminated(
                                        this.sessionToken,
                                        this.sessionId,
                                        new TerminatedActivityState(67768830));
                            } finally {
                                // Released in finally so the session stays usable even if the
                                // termination throws.
                                RTServiceActivityManager.this.unlockSession(true, this.sessionId);
                            }
                        } catch (InterruptedException | LockException e) {
                            if (RTServiceActivityManager.this.logger.isLoggable(Level.INFO)) {
                                String msg;
                                if (e instanceof InterruptedException) {
                                    msg = "Interrupted while trying to lock execution session '%1$s' for forcibly "
                                            + "terminating it by the activity alive check. It does not respond. Now either "
                                            + "other means apply (e. g. ActivityExecutionMonitor) or it will be rechecked "
                                            + "by another activity alive check.";
                                } else {
                                    msg = "Cannot unlock execution session '%1$s' after forcibly terminating it by the "
                                            + "activity alive check. Apparently the current thread does not have the "
                                            + "lock. This is a programming error, since the thread acquired the lock recently.";
                                }
                                msg = String.format(msg, this.sessionId);
                                RTServiceActivityManager.this.logger.log(Level.INFO, msg, e);
                            }
                        }
                    }
                }
            } finally {
                // Decrement to signal completed check
                RTServiceActivityManager.this.incompleteChecks.decrementAndGet();
            }
        }

    }

}
