/*
 * Queues incoming messages through receiveMessage and handles them one at a time on a dedicated
 * worker thread started in start, giving each InternalApplicationSignal this instance before
 * processing it. The watchdog field, changed only under the isAliveState lock, lets ping check
 * that the worker still takes messages within a timeout. It also lets terminate stop the worker
 * with the help of a no-op message. Each application callback reads the activity's context from
 * the activity manager, unregisters it, closes its GUI context and, unless it is view-only,
 * reports the outcome through the termination helper. Timed suspensions are also passed to
 * registered automatic resumers on a background executor.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.communication.Message;
import de.bellero.adept2.base.communication.MessageReceiver;
import de.bellero.adept2.base.communication.NOPMessage;
import de.bellero.adept2.base.communication.ReplyMessage;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.implementation.PersistingActivityTermination;
import de.bellero.adept2.core.runtimemanager.ResumingRuntimeManager;
import de.bellero.adept2.core.runtimemanager.messages.executor.InternalApplicationSignal;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.util.Adept2ThreadFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * The default implementation of the internal application signalling to be
 * used within the runtime manager for communicating with the applications. This
 * implementation especially provides a queue that is used to decouple the
 * reception and the processing of messages from the client applications.
 */
public class DefaultInternalApplicationSignalling extends AbstractSubService implements InternalApplicationSignalling,
        MessageReceiver, Runnable {

    /**
     * Filled by receiveMessage from any thread and emptied only by run on the worker thread; no
     * capacity is given, so add does not block.
     */
    private BlockingQueue<Message> messageQueue;

    /**
     * Watchdog states: the worker turns STOPPED, as left by ping, into ALIVE when it takes a
     * message, while STOPPING makes the worker loop exit and ping fail at once.
     */
    private static final int ALIVE = 1;
    private static final int STOPPED = 0;
    private static final int STOPPING = 2;

    /**
     * Read without the lock in the worker's loop test, hence volatile; every write happens while
     * holding isAliveState so ping can wait on that monitor.
     */
    private volatile int watchdog = STOPPED;

    /**
     * Monitor guarding watchdog; ping waits on it, and the worker calls notifyAll after each
     * message it takes and once more when it stops.
     */
    private Object isAliveState;

    /**
     * Longest time in milliseconds ping waits for the worker; a value of 0 makes Object.wait block
     * until it is notified.
     */
    private final long IS_ALIVE_TIMEOUT;

    /**
     * Static, so the counter is shared by every instance in the JVM; the first ID handed out is
     * Long.MIN_VALUE + 1.
     */
    private static long lastUsedMessageID = Long.MIN_VALUE;
    private final DefaultActivityManager activityManager;

    /**
     * Requests sent to components, keyed by message ID, kept until a ReplyMessage carrying that
     * request ID arrives through receiveMessage.
     */
    private final ConcurrentMap<Long, Message> requestMessages;

    /**
     * Created here but only started by start, so no message is processed before then.
     */
    private final Thread workerThread;

    /**
     * Synchronized set; the resume task also locks it explicitly while calling a resumer, so
     * register and deregister wait for a running resumeActivity call.
     */
    final Set<ResumingRuntimeManager.AutomaticResumer> automaticResumer;

    /**
     * Single-thread executor, so resume notifications run one after another in the order the timed
     * suspensions were reported.
     */
    private final ExecutorService resumeNotification;
    private final PersistingActivityTermination activityTermination;

    public DefaultInternalApplicationSignalling(AbstractADEPT2Service service, Registry serviceRegistry,
                                                DefaultActivityManager activityManager, long aliveTimeout, boolean persisting)
            throws ConfigurationException {
        super(service);
        activityTermination = new PersistingActivityTermination(service, serviceRegistry, persisting);
        this.activityManager = activityManager;
        messageQueue = new LinkedBlockingQueue<Message>();
        IS_ALIVE_TIMEOUT = aliveTimeout;
        isAliveState = new Object();
        requestMessages = new ConcurrentHashMap<Long, Message>();
        workerThread = new Thread(this, "RuntimeManager-InternalApplicationSignallingThread[for_"
                + serviceRegistry.getInstanceName() + "]");
        resumeNotification = Executors.newSingleThreadExecutor(new Adept2ThreadFactory(
                "InternalApplicationSignalling_ResumeNotification"));
        automaticResumer = Collections.synchronizedSet(new HashSet<ResumingRuntimeManager.AutomaticResumer>());
    }

    public void init(SessionFactory sessionFactory) {
        activityTermination.init(sessionFactory);
    }

    @Override
    public void start() throws AbortServiceException {
        workerThread.start();
        activityTermination.start();
    }

    @Override
    public void shutdown() {
        logger.info("Shutting down InternalApplicationSignalling...");
        terminate(false);
        logger.info("done.");
    }

    @Override
    public void emergencyShutdown() {
        logger.info("Emergency shut down InternalApplicationSignalling...");
        terminate(true);
        logger.info("done.");
    }

    /**
     * Order matters: the worker is told to stop, the resume executor is shut down and awaited, the
     * worker is joined after it drains the queue, and only then is the termination helper stopped.
     * In an emergency queued resume tasks are cancelled with shutdownNow and the wait is 5 instead
     * of 10 seconds.
     */
    protected void terminate(boolean emergency) {
        String msg = "The message queue contains %d entries before termination.";
        msg = String.format(msg, messageQueue.size());

        logger.finer(msg);

        // Set under the lock so a concurrent ping sees STOPPING and returns false instead of
        // resetting the state to STOPPED.
        synchronized (isAliveState) {
            watchdog = STOPPING;
        }
        // Wakes a worker blocked in take; once this message is taken the loop test sees STOPPING
        // and exits, whereas on an idle queue the join below would otherwise wait forever.
        receiveMessage(new NOPMessage(generateMessageID()));

        final long timeToWait;
        if (emergency) {
            resumeNotification.shutdownNow();
            timeToWait = 5;
        } else {
            resumeNotification.shutdown();
            timeToWait = 10;
        }

        try {
            // A timeout only logs a warning, and an interruption is ignored; shutdown continues in
            // both cases.
            if (!resumeNotification.awaitTermination(timeToWait, TimeUnit.SECONDS)) {
                msg = "Thread pool of InternalApplicationSignalling did not %sshut down in time! Continuing service shutdown.";
                msg = String.format(msg, emergency ? "urgently " : "");
                logger.warning(msg);
            }
        } catch (InterruptedException ignore) {
        }

        try {
            // Waits without a limit, so shutdown lasts until the worker finishes its current
            // message and drains the queue; for a thread never started, join returns at once.
            workerThread.join();
        } catch (InterruptedException ignore) {
        }

        msg = "The message queue contains %d entries after termination.";
        msg = String.format(msg, messageQueue.size());

        logger.finer(msg);

        logger.info("done.");
        if (emergency){
            activityTermination.emergencyShutdown();
        } else {
            activityTermination.shutdown();
        }
    }

    /**
     * Checks the message queue and returns the results of this
     * checkup.
     *
     * @return true if everything runs fine else false.
     */
    public boolean ping() {
        boolean isAlive = false;

        long messageID = generateMessageID();
        synchronized (isAliveState) {
            // A stopping service reports false immediately and leaves STOPPING in place, so a ping
            // can never undo a shutdown request.
            if (watchdog == STOPPING) {
                return false;
            }

            // Resetting to STOPPED means the next message the worker takes flips the state to
            // ALIVE; any message counts, not only this ping's no-op.
            watchdog = STOPPED;
        }
        // The no-op guarantees the queue holds something to take even when no client is sending.
        receiveMessage(new NOPMessage(messageID));

        synchronized (isAliveState) {
            // No wait when the worker already recorded ALIVE. Example: with a timeout of 1000 ms
            // and the worker busy for 3 s on one signal, the wait ends after about 1000 ms with
            // the state still STOPPED, and ping returns false.
            if (watchdog == STOPPED) {
                try {
                    isAliveState.wait(IS_ALIVE_TIMEOUT);
                } catch (InterruptedException ie) {
                    logger.warning(String.format("isAlive Request interrupted because of InterruptedException: %s.",
                            ie.getLocalizedMessage()));
                    // this's definitely going wrong, so just return <code>false</code>
                    isAlive = false;
                    // Restores the interrupt flag so code above this call still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }

            // Checked after the wait, so a wake-up caused by the worker stopping, which leaves
            // STOPPED, also yields false.
            if (watchdog == ALIVE) {
                isAlive = true;
            }
        }

        return isAlive;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * This implementation unregisters the activity from the activityManager, closes its
     * GUI context and, unless the activity runs in view-only mode, signals the finish of
     * the activity.
     */
    @Override
    public void applicationClosed(SessionToken session, final String sessionID) {
        // Marks the caller's session active; the outer finally ends it even when a lookup or
        // unregistering throws.
        super.sessionActive(session);
        try {
            logger.info(String.format("Application closed - SID '%s'.", sessionID));

            // Context, data and GUI context are all read before the instance is unregistered
            // below.
            EBPInstanceReference ebpInstanceReference = activityManager.getEBPInstanceReference(sessionID);
            ExecutionContext executionContext = activityManager.getExecutionContext(ebpInstanceReference);
            DataContainer dataContainer = activityManager.getDataContainer(ebpInstanceReference);
            GUIContext guiContext = activityManager.getGuiContext(ebpInstanceReference);

            activityManager.unregisterActivityInstance(ebpInstanceReference);

            try {

                guiContext.close();

                // View-only activities are only closed locally; no outcome is reported for them.
                if (!executionContext.getExecutionMode().equals(ProcessConstants.ExecutionMode.VIEW_ONLY)) {
                    activityTermination.activityFinished(session, ebpInstanceReference, dataContainer);

                    logger.info(String.format("Informed the executionManager %s about the finish of the activity %s.",
                            Arrays.toString(ebpInstanceReference.getExecutionManagerURIs()), ebpInstanceReference));
                }
            } catch (InvalidActivityStateException iase) {
                logger.severe(String.format("Couldn't set activity %s to finished. Reason: %s", ebpInstanceReference,
                        iase.getLocalizedMessage()));
            } finally {
                // In finally so the activity manager hears that the activity ended even when
                // closing the GUI or reporting throws.
                this.activityManager.activityTerminationSignalled(ebpInstanceReference);
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public void applicationSuspended(SessionToken session, String sessionID) {
        super.sessionActive(session);
        try {
            logger.info(String.format("Application suspended - SID '%s'.", sessionID));

            // Same sequence as applicationClosed, but reports a suspension together with the
            // current data container.
            EBPInstanceReference ebpInstanceReference = activityManager.getEBPInstanceReference(sessionID);
            ExecutionContext executionContext = activityManager.getExecutionContext(ebpInstanceReference);
            DataContainer dataContainer = activityManager.getDataContainer(ebpInstanceReference);
            GUIContext guiContext = activityManager.getGuiContext(ebpInstanceReference);

            activityManager.unregisterActivityInstance(ebpInstanceReference);

            try {
                guiContext.close();

                if (!executionContext.getExecutionMode().equals(ProcessConstants.ExecutionMode.VIEW_ONLY)) {
                    activityTermination.activitySuspended(session, ebpInstanceReference, dataContainer);

                    logger.info(String.format(
                            "Informed the executionManager %s about the suspension of the activity %s.",
                            Arrays.toString(ebpInstanceReference.getExecutionManagerURIs()), ebpInstanceReference));
                }
            } catch (InvalidActivityStateException iase) {
                logger.severe(String.format("Couldn't set activity %s to suspended. Reason: %s", ebpInstanceReference,
                        iase.getLocalizedMessage()));
            } finally {
                this.activityManager.activityTerminationSignalled(ebpInstanceReference);
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public void applicationSuspended(SessionToken session, final String sessionID, final long timeout) {
        logger.info(String.format("Application suspended for resuming in '%s' ms - SID '%s'.", timeout, sessionID));

        // Read here because the two-argument call below unregisters the instance; that call also
        // does the session bookkeeping.
        final EBPInstanceReference ebpInstanceReference = activityManager.getEBPInstanceReference(sessionID);
        ExecutionContext executionContext = activityManager.getExecutionContext(ebpInstanceReference);
        applicationSuspended(session, sessionID);
        if (!executionContext.getExecutionMode().equals(ProcessConstants.ExecutionMode.VIEW_ONLY)) {
            // Once terminate has shut the executor down, the suspension is still reported but no
            // resumer is told about it.
            if (resumeNotification.isShutdown()) {
                logger.info("The executor service that notifies the automatic resumer(s) is shut down, therefore no update will be sent. The activity must be resumed manually!");
            } else {
                resumeNotification.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Iterates over a copy so resumers may register or deregister meanwhile;
                        // the contains check under the set's lock skips one removed after the copy
                        // was taken.
                        for (ResumingRuntimeManager.AutomaticResumer resumer
                                : new HashSet<ResumingRuntimeManager.AutomaticResumer>(automaticResumer)) {
                            synchronized (automaticResumer) {
                                if (automaticResumer.contains(resumer)) {
                                    resumer.resumeActivity(ebpInstanceReference, timeout);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void applicationReset(SessionToken session, String sessionID) {
        super.sessionActive(session);
        try {
            logger.info(String.format("Application reset - SID '%s'.", sessionID));

            // No data container is read, since the reset report carries no data.
            EBPInstanceReference ebpInstanceReference = activityManager.getEBPInstanceReference(sessionID);
            ExecutionContext executionContext = activityManager.getExecutionContext(ebpInstanceReference);
            GUIContext guiContext = activityManager.getGuiContext(ebpInstanceReference);

            activityManager.unregisterActivityInstance(ebpInstanceReference);

            try {
                guiContext.close();

                if (!executionContext.getExecutionMode().equals(ProcessConstants.ExecutionMode.VIEW_ONLY)) {
                    activityTermination.activityReset(session, ebpInstanceReference);

                    logger.info(String.format("Informed the executionManager %s about the reset of the activity %s.",
                            Arrays.toString(ebpInstanceReference.getExecutionManagerURIs()), ebpInstanceReference));
                }
            } catch (InvalidActivityStateException iase) {
                logger.severe(String.format("Couldn't set activity %s to reset. Reason: %s", ebpInstanceReference,
                        iase.getLocalizedMessage()));
            } finally {
                this.activityManager.activityTerminationSignalled(ebpInstanceReference);
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public void applicationFailed(SessionToken session, String sessionID, String errorMessage, String state,
                                  long errorCode) {
        super.sessionActive(session);
        try {
            logger.info(String.format("Application failed - SID '%s'.", sessionID));

            EBPInstanceReference ebpInstanceReference = activityManager.getEBPInstanceReference(sessionID);
            ExecutionContext executionContext = activityManager.getExecutionContext(ebpInstanceReference);
            DataContainer dataContainer = activityManager.getDataContainer(ebpInstanceReference);
            GUIContext guiContext = activityManager.getGuiContext(ebpInstanceReference);

            activityManager.unregisterActivityInstance(ebpInstanceReference);

            try {
                guiContext.close();

                if (!executionContext.getExecutionMode().equals(ProcessConstants.ExecutionMode.VIEW_ONLY)) {
                    // The application's error message, state and code are passed on unchanged.
                    activityTermination.activityFailed(session, ebpInstanceReference, dataContainer, errorMessage,
                            state, errorCode);

                    logger.info(String.format("Failed activity %s!", ebpInstanceReference));
                }
            } catch (InvalidActivityStateException iase) {
                logger.severe(String.format("Couldn't set activity %s to failed. Reason: %s", ebpInstanceReference,
                        iase.getLocalizedMessage()));
            } finally {
                this.activityManager.activityTerminationSignalled(ebpInstanceReference);
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public void applicationSignaled(SessionToken session, String sessionID, int signal) {
        super.sessionActive(session);
        try {
            // Only logs the signal; no activity state changes.
            logger.info(String.format("Application signaled %d in session %s!", signal, sessionID));
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public void receiveMessage(Message message) {
        // Replies are queued like any other message; they additionally clear the pending request
        // they answer, and an unknown request ID removes nothing.
        messageQueue.add(message);
        if (message instanceof ReplyMessage) {
            requestMessages.remove(((ReplyMessage) message).getRequestID());
        }
    }

    /**
     * Locks the DefaultRuntimeManager class object, so this shares its lock with any code
     * synchronizing on that class; increment and return happen under it, so no two calls get the
     * same ID until the counter wraps.
     */
    public long generateMessageID() {
        synchronized (DefaultRuntimeManager.class) {
            return ++lastUsedMessageID;
        }
    }

    void sendMessageToComponent(EBPInstanceReference ebpInstanceReference, Message message) {
        MessageReceiver messageReceiver = activityManager.getMessageReceiver(ebpInstanceReference);
        if (messageReceiver != null) {
            // Recorded before delivery so a reply sent back during receiveMessage still finds its
            // entry to remove; without a receiver nothing is recorded and the message is dropped
            // after logging.
            requestMessages.put(message.getMessageID(), message);
            messageReceiver.receiveMessage(message);
        } else {
            logger.severe("Couldn't provide a message to the activity " + ebpInstanceReference
                    + " because there is no Message Receiver assigned to the activity");
        }
    }

    /**
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // The last message taken once STOPPING is set is still processed before the loop ends.
        while (watchdog != STOPPING) {
            Message message = null;
            try {
                message = messageQueue.take();

                // Any dequeued message proves liveness: STOPPED becomes ALIVE, STOPPING stays, and
                // notifyAll wakes a waiting ping either way.
                synchronized (isAliveState) {
                    if (watchdog == STOPPED) {
                        watchdog = ALIVE;
                    }

                    isAliveState.notifyAll();
                }

                if (message instanceof InternalApplicationSignal) {
                    ((InternalApplicationSignal) message).setExecutor(this);
                    message.process();
                }
            } catch (InterruptedException e) {
                // Interrupting the worker ends the loop directly and moves on to the drain below.
                break;
            } catch (Exception ex) {
                String msg = String.format(
                        "An exception occurred when processing the application message %s. The application may be in an "
                                + "inconsistent state. Continuing.", message != null ? message : "'unknown'");

                logger.log(Level.SEVERE, msg, ex);
            }
        }

        // Wakes pings still waiting, which then return false; afterwards no thread takes messages,
        // so a later ping waits its full timeout and returns false.
        synchronized (isAliveState) {
            watchdog = STOPPED;
            isAliveState.notifyAll();
        }

        // Messages added while draining are processed too; an exception from process is not caught
        // here and ends the thread.
        while (!messageQueue.isEmpty()) {

            Message message = messageQueue.poll();
            if (message instanceof InternalApplicationSignal) {
                ((InternalApplicationSignal) message).setExecutor(this);
                logger.info("Try to process " + message);
                message.process();
            }
        }
        logger.info("Shutdown complete.");
    }

    /**
     * Once removed, the resumer is skipped by any resume task that has not reached it yet.
     */
    void deregisterAutomaticResumer(ResumingRuntimeManager.AutomaticResumer automaticResumer) {
        this.automaticResumer.remove(automaticResumer);
    }

    void registerAutomaticResumer(ResumingRuntimeManager.AutomaticResumer automaticResumer) {
        this.automaticResumer.add(automaticResumer);
    }
}
