/*
 * Runs one executable component on its own thread and reports how it ended to the runtime manager.
 * The component is built, initialised and run in a fixed order, each step gated by a latch.
 * createComponent starts the thread and waits until the constructor has run. startInitialisation
 * lets init or initResume proceed, awaitComponentInitialisation reports whether that succeeded,
 * and startExecution releases the component's run. While running, the component's callbacks each
 * replace terminationMessage, and failures caught in run replace it with a failure message. After
 * cleanup, notifyTermination hands the last recorded message to the runtime manager, and most
 * callbacks throw unless called on the executor thread itself.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.drivermanager.DriverManager;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.MessageReceivingApplicationSignalling;
import de.bellero.adept2.core.runtimemanager.messages.SessionMessage;
import de.bellero.adept2.core.runtimemanager.messages.SessionReplyMessage;
import de.bellero.adept2.core.runtimemanager.messages.executor.ApplicationClosedMessage;
import de.bellero.adept2.core.runtimemanager.messages.executor.ApplicationFailedMessage;
import de.bellero.adept2.core.runtimemanager.messages.executor.ApplicationResetMessage;
import de.bellero.adept2.core.runtimemanager.messages.executor.ApplicationResetToMessage;
import de.bellero.adept2.core.runtimemanager.messages.executor.ApplicationSignaledMessage;
import de.bellero.adept2.core.runtimemanager.messages.executor.ApplicationSuspendedMessage;
import de.bellero.adept2.core.runtimemanager.messages.executor.ApplicationSuspendedTimeoutMessage;
import de.bellero.adept2.core.runtimemanager.messages.executor.FlushSavepointMessage;
import de.bellero.adept2.core.runtimemanager.messages.executor.InternalApplicationSignal;
import de.bellero.adept2.core.runtimemanager.messages.runtimemanager.ApplicationMessage;
import de.bellero.adept2.core.runtimemanager.registry.RuntimeRegistry;
import de.bellero.adept2.core.runtimemanager.tools.TerminationTools;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.InvalidExecutorThreadException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.threading.ThreadTools;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of a {@link ComponentExecutor}.
 */
public class DefaultComponentExecutor extends ComponentExecutor {
    /**
     * Logger of this class.
     */
    protected final Logger logger;

    /**
     * The thread group in which all application related threads are created.
     */
    protected ThreadGroup threadGroup;

    /**
     * The time in milliseconds the the {@link #threadGroup} has to be destroyed after the
     * {@link ComponentExecutor} deactivated this group.
     */
    protected final long destroyTimeout;

    /**
     * Reference to the runtime manager.
     */
    private final MessageReceivingApplicationSignalling runtimeManager;

    /**
     * Name of the instance of this.
     */
    protected final String name;

    /** The current app. */
    protected ComponentContext currentComponentContext;

    /**
     * The activity instance executed by this executor.
     */
    protected final ActivityInstance localisedActivityInstance;

    /**
     * The activity logger.
     */
    protected final Logger actLogger;

    /**
     * Path to the lib directory.
     */
    protected final String libDir;

    /**
     * The used logHandler.
     */
    protected final RuntimeRegistry logHandler;

    /**
     * Whether the component has been initialised successfully and not yet cleaned up.
     */
    protected boolean componentRunning;

    /**
     * Creates the component within this executor thread.
     */
    protected Runnable componentCreator;

    /** Released when the initialisation of the component may begin. */
    private final CountDownLatch componentInitialisation;

    /** Released when the initialisation of the component has finished. */
    private final CountDownLatch componentInitialisationSignal;

    /**
     * Released when the execution of the component may begin.
     */
    private final CountDownLatch componentStart;

    /**
     * Run when the component has terminated.
     */
    protected Runnable terminationNotifier;

    /** The current session token. */
    private SessionToken currentSession = null;

    /** Memory for the last termination messages. */
    protected InternalApplicationSignal terminationMessage;

    /**
     * The session factory used for obtaining session tokens for the executed component.
     *
     */
    protected final ClientSessionFactory sessionFactory;

    /**
     * Default constructor.
     *
     * @param procGrp {@link ThreadGroup} - The thread group to which instances are assigned and the
     *        ones, which do not belong to an activity instance like ADEPT2 system mechanisms.
     * @param destrToutInMillis The time in milliseconds the the {@link #threadGroup} has to be
     *        destroyed after the {@link ComponentExecutor} deactivated this group.
     * @param procName {@link String} - The name of the process corresponding to instances of this.
     * @param sessionFactory The session factory the component may use for obtaining session
     *        tokens.
     * @param localisedActivityInstance {@link ActivityInstance} - The instances this currently
     *        executed.
     * @param actLogger {@link Logger} - The logger of currently executed activity.
     * @param libDir The lib directory.
     * @param defaultApplicationSignalling {@link MessageReceivingApplicationSignalling}
     * @param rtmALH {@link RuntimeRegistry} - The log handler of the runtime manager.
     * @param logService {@link LogService} of the platform.
     */
    protected DefaultComponentExecutor(ThreadGroup procGrp, long destrToutInMillis,
            String procName, ClientSessionFactory sessionFactory,
            ActivityInstance localisedActivityInstance, Logger actLogger, String libDir,
            MessageReceivingApplicationSignalling defaultApplicationSignalling,
            RuntimeRegistry rtmALH, LogService logService) {

        // With a parent group given, the executor thread gets a child group named after the
        // process; otherwise null is passed on. The thread itself is named procName plus
        // "-Executor-Thread", e.g. "Order-Executor-Thread" for procName "Order".
        super((procGrp != null ? new ThreadGroup(procGrp, procName) : null), procName
                + "-Executor-Thread");

        // threadGroup holds the child group only when one was created, so cleanup passes null to
        // destroyThreadGroup when no parent group was given.
        this.threadGroup = (procGrp != null ? this.getThreadGroup() : null);
        this.destroyTimeout = destrToutInMillis;
        this.sessionFactory = sessionFactory;
        this.localisedActivityInstance = localisedActivityInstance;
        this.runtimeManager = defaultApplicationSignalling;
        this.logHandler = rtmALH;
        this.logger = logService.getClassSpecificJulLogger(this.getClass());
        this.name = procName;
        this.terminationMessage = null;
        this.actLogger = actLogger;
        this.libDir = libDir;

        // Each latch opens once: the first lets initialisation start, the second reports that it
        // ended, the third lets the component run. Since none is ever reset, an instance gates
        // exactly one component run.
        this.componentInitialisation = new CountDownLatch(1);
        this.componentInitialisationSignal = new CountDownLatch(1);
        this.componentStart = new CountDownLatch(1);

        this.componentRunning = false;
    }

    @Override
    public void setContext(String sessionID, SessionContext sessionContext,
            ComponentContext componentContext) {
        // The session and component context may only change while no component is initialised;
        // componentRunning is set in initialise and cleared in cleanupComponent.
        if (!this.componentRunning) {
            super.setSessionContext(sessionID, sessionContext);
            this.currentComponentContext = componentContext;

        } else {
            throw new IllegalStateException("Tried to set session context for '" //
                    + this.getName() + "' while already running.");
        }
    }

    @Override
    public void startInitialisation() {
        // Releases the executor thread, which waits in run after constructing the component.
        this.componentInitialisation.countDown();
    }

    @Override
    public boolean awaitComponentInitialisation() throws InterruptedException {
        // Blocks until initialise has finished, whether it returned or threw, because the latch is
        // released in its finally block. The result is true only if init or initResume returned
        // normally, e.g. an exception from init leaves componentRunning false and the caller sees
        // false.
        this.componentInitialisationSignal.await();
        return this.componentRunning;
    }

    @Override
    public void startExecution() {
        this.componentStart.countDown();
    }

    @Override
    public boolean isRunning() {
        return this.componentRunning;
    }

    @Override
    public void run() {

        // run must only execute on this thread, as the thread-confined callbacks below rely on it.
        this.checkValidExecutorThread();

        // Constructs the component as set up by createComponent, which is waiting on its own latch
        // until this finishes.
        this.componentCreator.run();
        try {
            // Nothing beyond construction happens until startInitialisation is called.
            this.componentInitialisation.await();
        } catch (InterruptedException e) {
            String msg = "Interrupted while waiting to begin the initialisation of component '%s'.";
            this.logger.info(String.format(msg, this.name));

            // On interruption here only cleanup runs; run returns before notifyTermination, so no
            // termination message is sent on this path.
            this.cleanupComponent();

            return;
        }

        // Without a session context set through setContext the component is neither initialised
        // nor run, and the activity is failed instead.
        if (this.sessionContext != null) {
            try {
                // initialise throws if init or initResume fails, which lands in one of the catch
                // blocks below and records a failure message.
                this.initialise();

                this.logger.finest(String.format("Awaiting start of component '%s'.", this.name));
                this.componentStart.await();
                // executionStarted is called only after componentStart has been released by
                // startExecution.
                this.executionStarted();

                this.logger.finest(String.format("Executing component '%s'.", this.name));
                this.currentComponentContext.component.run();

            } catch (InterruptedException e) {

                // The session of the last dispatched request is preferred, falling back to a fresh
                // token from the session factory.
                SessionToken sessionToken = this.getOrCreateSession();

                String msg =
                        "'%1$s' was interrupted after initialisation but before execution. "
                                + "Failing activity";
                this.logger.severe(String.format(msg, this.getName()));

                msg = "'%1$s' was interrupted after initialisation but before execution.";
                this.applicationFailed(sessionToken, String.format(msg, this.getName()),
                    "ADEPT2:ComponentExecutor:InterruptedAfterInitialisation", -310000L);

            } catch (ApplicationEnvironmentException aee) {
                String msg = "ApplicationEnvironmentException occurred at '%1$s'. Setting "
                        + "application failed (%2$s).";
                this.logger.log(Level.WARNING,
                    String.format(msg, this.getName(), aee.getErrorCode()), aee);

                // The error code of the exception is passed on unchanged, with its complete stack
                // trace as the message.
                SessionToken sessionToken = this.getOrCreateSession();
                this.applicationFailed(sessionToken, aee.getCompleteStackTrace(),
                    "ADEPT2:ComponentExecutor:ApplicationEnvironmentException", aee.getErrorCode());
            } catch (ApplicationFailedException afe) {
                String msg = "ApplicationFailedException occurred at '%1$s'. Setting "
                        + "application failed (%2$s).";
                this.logger.log(Level.WARNING,
                    String.format(msg, this.getName(), afe.getErrorCode()), afe);

                SessionToken sessionToken = this.getOrCreateSession();
                // Unlike the environment case, the failure state comes from the exception itself
                // instead of a fixed code.
                this.applicationFailed(sessionToken,
                    afe.getMessage() + "\n" + afe.getCompleteStackTrace(), afe.getState(),
                    afe.getErrorCode());
            } catch (Throwable t) {
                // Any other throwable, including errors, is turned into a failure whose code
                // string names the throwable's class.
                String msg =
                        "%1$s occurred in thread '%2$s'. Setting application failed (%3$s).\n"
                                + "Stack trace:\n%4$s";
                msg = String.format(msg, t.getClass().getSimpleName(), this.getName(),
                    1600000L, StackTraceTools.stackTraceToString(t));
                this.logger.log(Level.SEVERE, msg);

                SessionToken sessionToken = this.getOrCreateSession();
                this.applicationFailed(sessionToken, msg,
                    "ADEPT2:ComponentExecutor:RuntimeException:" + t.getClass().getName(),
                    1600000L);
            }
        } else {
            // This branch records a failure without calling initialise, so
            // componentInitialisationSignal is not released here.
            SessionToken sessionToken = this.getOrCreateSession();

            String msg = "'%1$s' does not have a valid session context before executing.";
            this.logger.severe(String.format(msg, this.getName()));

            msg = "'%1$s' does not have a valid session context before executing.";
            this.applicationFailed(sessionToken, String.format(msg, this.getName()),
                "ADEPT2:ComponentExecutor:ApplicationEnvironmentException",
                -300000L);
        }

        // The context is kept aside because cleanupComponent sets currentComponentContext to null,
        // while notifyTermination still needs its name.
        ComponentContext tempContext = this.currentComponentContext;
        this.cleanupComponent();

        // Every path through run that reaches here sends exactly one termination message to the
        // runtime manager.
        this.notifyTermination(tempContext);
    }

    @Override
    public ExecutableComponent createComponent( //
            final Class<? extends ExecutableComponent> implementationClass, //
            final Constructor<?> constructor, final Object[] parameterValues,
            Runnable terminationNotification) //
            throws IllegalAccessException, IllegalArgumentException, InstantiationException,
            InvocationTargetException, InterruptedException {

        // One-element arrays let the anonymous creator, which can only capture effectively final
        // locals, hand its result back to the calling thread.
        final ExecutableComponent[] component = new ExecutableComponent[1];
        final CountDownLatch latch = new CountDownLatch(1);

        // One slot per exception kind keeps each checked type, so the caller can rethrow it
        // without wrapping.
        final IllegalAccessException[] accessFailure = new IllegalAccessException[1];
        final IllegalArgumentException[] argumentFailure = new IllegalArgumentException[1];
        final InstantiationException[] instantiationFailure = new InstantiationException[1];
        final InvocationTargetException[] invocationFailure = new InvocationTargetException[1];
        final RuntimeException[] runtimeFailure = new RuntimeException[1];
        final Error[] errorFailure = new Error[1];

        // The creator runs on the executor thread so that construction happens there, under the
        // context class loader set below.
        Runnable creator = new Runnable() {
            @Override
            public void run() {
                DefaultComponentExecutor.this.logger.fine("Creating '" //
                        + DefaultComponentExecutor.this.name + "'.");

                // IllegalArgumentException is caught before RuntimeException because it is a
                // subclass; the reverse order would not compile.
                try {
                    Object o = constructor.newInstance(parameterValues);

                    component[0] = ExecutableComponent.class.cast(o);
                } catch (IllegalAccessException x) {
                    accessFailure[0] = x;
                } catch (IllegalArgumentException x) {
                    argumentFailure[0] = x;
                } catch (InstantiationException x) {
                    instantiationFailure[0] = x;
                } catch (InvocationTargetException x) {
                    invocationFailure[0] = x;
                } catch (RuntimeException x) {
                    runtimeFailure[0] = x;
                } catch (Error x) {
                    errorFailure[0] = x;
                }

                // Reached after success or any caught failure, so the waiting caller is always
                // released.
                latch.countDown();
            }
        };

        // Called from another thread, this starts the executor thread, which runs the creator
        // first thing in run. Called from the executor thread itself, the creator runs inline and
        // no notifier, class loader or start is set.
        if (this != Thread.currentThread()) {
            this.terminationNotifier = terminationNotification;

            // The component's class loader becomes the thread's context class loader, so resource
            // and class lookups by the component resolve through it.
            this.setContextClassLoader(implementationClass.getClassLoader());
            this.componentCreator = creator;
            this.start();
            // Waits until the creator has stored either the instance or a failure.
            latch.await();
        } else {
            creator.run();
        }

        // Failures are checked in a fixed order; at most one slot is filled since the creator
        // catches only one exception per run.
        if (accessFailure[0] != null) {
            throw accessFailure[0];
        }
        if (argumentFailure[0] != null) {
            throw argumentFailure[0];
        }
        if (instantiationFailure[0] != null) {
            throw instantiationFailure[0];
        }
        if (invocationFailure[0] != null) {
            throw invocationFailure[0];
        }
        if (runtimeFailure[0] != null) {
            throw runtimeFailure[0];
        }
        if (errorFailure[0] != null) {
            throw errorFailure[0];
        }

        return component[0];
    }

    /**
     * Initialises the component.
     *
     */
    protected void initialise() {
        // Must run on the executor thread, as it is called from run.
        this.checkValidExecutorThread();

        try {
            this.logger.fine("Execution of '" + this.name + "' initialised.");

            // A resumed component is restored from the savepoint stored in its context instead of
            // being freshly initialised.
            if (this.currentComponentContext.resume) {
                this.logger.fine("Restoring application state of '" + this.name + "'.");
                this.currentComponentContext.component.initResume(this.currentComponentContext.savepoint,
                    this.sessionContext);
            } else {
                this.currentComponentContext.component.init(this.sessionContext);
            }

            // Reached only if init or initResume returned normally.
            this.componentRunning = true;

        } finally {
            // Released in finally so awaitComponentInitialisation never blocks forever, even when
            // initialisation throws.
            this.componentInitialisationSignal.countDown();
            this.logger.finest(String.format("Signalled initialisation of '%s'.", this.name));
        }
    }

    /**
     * Cleans up the component after termination.
     */
    protected void cleanupComponent() {
        this.checkValidExecutorThread();

        // Cleared first, so isRunning reports false and setContext is allowed again before the
        // notifier runs.
        this.componentRunning = false;

        // The activity logger was registered for this activity; it is unregistered with a fresh
        // session token.
        this.logHandler.unregisterLogger(this.sessionFactory.getSessionToken(), this.actLogger);

        // Renames the thread; this.name keeps the component name for the log messages that follow.
        this.setName("Idle DefaultComponentExecutor");

        this.logger.fine("Component '" + this.name + "' terminated.");
        // The notifier handed to createComponent runs before the contexts are cleared.
        if (this.terminationNotifier != null) {
            this.terminationNotifier.run();
        }
        // After this the data-container accessors and callbacks that read the component context
        // cannot be used until setContext is called again.
        this.currentComponentContext = null;
        this.sessionContext = null;
    }

    @Override
    public void cleanup() {
        // Nested finally blocks make the thread group destruction and the superclass cleanup run
        // even when the component's own cleanup throws.
        try {
            try {
                if ((this.currentComponentContext != null)
                        && (this.currentComponentContext.component != null)) {
                    this.currentComponentContext.component.cleanup();
                }
            } finally {
                // Destroys the thread group, with destroyTimeout as the time limit, then drops the
                // reference so it is not destroyed again.
                ThreadTools.destroyThreadGroup(this.threadGroup, this.destroyTimeout, this.logger,
                    Level.FINE);
                this.threadGroup = null;
            }
        } finally {
            super.cleanup();
        }
    }

    @Override
    public byte[] getApplicationState(String savepointTag) {
        this.checkValidExecutorThread();

        // State is read from the component's data container using a session token from the session
        // factory, not the dispatched request's session.
        SessionToken sessionToken = this.sessionFactory.getSessionToken();
        return this.currentComponentContext.dataContainer.restoreSessionState(sessionToken,
            savepointTag);
    }

    @Override
    public String getLastSavepoint() {
        this.checkValidExecutorThread();

        SessionToken sessionToken = this.sessionFactory.getSessionToken();
        return this.currentComponentContext.dataContainer.getLastSavepoint(sessionToken);
    }

    @Override
    public void setApplicationState(byte[] applicationState) {
        this.checkValidExecutorThread();

        SessionToken sessionToken = this.sessionFactory.getSessionToken();
        this.currentComponentContext.dataContainer.storeSessionState(sessionToken,
            applicationState);
    }

    @Override
    public void setSavepoint(final String savepointTag, final boolean storeToDB) {

        // The savepoint name is checked before the thread check, so an empty tag fails even from a
        // valid thread.
        ArgChecks.notEmpty(savepointTag, "savepoint");

        this.checkValidExecutorThread();

        SessionToken sessionToken = this.sessionFactory.getSessionToken();

        DataContainer dc = this.currentComponentContext.dataContainer;
        dc.setSavepoint(sessionToken, savepointTag);

        // Only with storeToDB is the runtime manager asked to flush; the message carries a clone
        // of the container taken after the savepoint was set.
        if (storeToDB) {
            SessionMessage message =
                    new FlushSavepointMessage(sessionToken, this.generateMessageID(),
                        this.getSessionID(), savepointTag, dc.clone());
            this.runtimeManager.receiveMessage(message);
        }
    }

    @Override
    public void applicationSuspended() {
        this.checkValidExecutorThread();

        SessionToken sessionToken = this.getOrCreateSession();

        this.logger.fine("Application '" + this.name + "' suspended.");

        // Like the other callbacks, this only records the outcome; it replaces any earlier
        // termination message and is sent once the run has ended.
        this.terminationMessage =
                new ApplicationSuspendedMessage(sessionToken, this.generateMessageID(),
                    this.getSessionID());
    }

    @Override
    public void applicationSuspended(long timeToWait) {
        this.checkValidExecutorThread();

        SessionToken sessionToken = this.getOrCreateSession();

        this.logger.fine("Application '" + this.name + "' suspended with timeout.");

        this.terminationMessage =
                new ApplicationSuspendedTimeoutMessage(sessionToken, this.generateMessageID(),
                    this.getSessionID(), timeToWait);
    }

    @Override
    public void applicationReset() {
        this.checkValidExecutorThread();

        SessionToken sessionToken = this.getOrCreateSession();

        this.logger.fine("Application '" + this.name + "' reset.");

        this.terminationMessage = new ApplicationResetMessage(sessionToken,
                this.generateMessageID(), this.getSessionID());
    }

    @Override
    public void applicationResetTo(String savepoint) {
        this.applicationResetTo(savepoint, true);
    }

    /**
     * keepSavepoint is carried in the message and logged as keeping or dropping the changes made
     * since the savepoint.
     */
    protected void applicationResetTo(String savepoint, boolean keepSavepoint) {
        this.checkValidExecutorThread();

        SessionToken sessionToken = this.getOrCreateSession();

        if (this.logger.isLoggable(Level.FINE)) {
            String msg = "Application '%s' reset to savepoint '%s' %s changes of this savepoint "
                    + "from the current session.";
            this.logger.fine(String.format(msg, this.name, savepoint,
                (keepSavepoint ? "keeping" : "dropping")));
        }

        this.terminationMessage =
                new ApplicationResetToMessage(sessionToken, this.generateMessageID(),
                        this.getSessionID(), savepoint, keepSavepoint);
    }

    @Override
    public void applicationResetToPreviousSavepoint() {
        this.checkValidExecutorThread();

        // A resumed component returns to the savepoint it resumed from, dropping that savepoint's
        // changes; a freshly started one is reset completely.
        if (this.currentComponentContext.resume) {
            this.applicationResetTo(this.currentComponentContext.savepoint, false);
        } else {
            this.applicationReset();
        }
    }

    @Override
    public void applicationClosed() {
        this.checkValidExecutorThread();

        SessionToken sessionToken = this.getOrCreateSession();

        this.logger.fine(String.format(
            "Application '%s' closed. " + "Checking for mandatory output parameters.", this.name));

        // Check that all mandatory output parameters have been set.
        TerminationTools.checkMandatoryOutputParams(this.currentComponentContext.outputParameters,
            this.currentComponentContext.dataContainer);

        // Reached only after the mandatory output check has passed; if that check throws, the
        // earlier terminationMessage stays in place.
        this.logger.fine(String.format("Signalling closing of application '%s'", this.name));
        this.terminationMessage =
                new ApplicationClosedMessage(sessionToken, this.generateMessageID(),
                        this.getSessionID());
    }

    /**
     * Signals the application has failed.
     *
     * @param errorMessage A {@link String}, that describes the cause of the failure.
     */
    protected void applicationFailed(SessionToken session, String errorMessage,
            String applicationErrorCode, long errorCode) {
        // Failure messages are only recorded from the executor thread, including those set by run
        // and notifyTermination.
        this.checkValidExecutorThread();

        this.logger.info("Application '" + this.name + "' failed! Cause: " + errorMessage);

        // A failure overwrites any earlier termination message, e.g. a suspend signalled before
        // the component threw is replaced by this failure.
        this.terminationMessage =
                new ApplicationFailedMessage(session, this.generateMessageID(), this.getSessionID(),
                        errorMessage, applicationErrorCode, errorCode);
    }

    @Override
    public void applicationSignalled(int signal) {
        this.checkValidExecutorThread();

        SessionToken sessionToken = this.getOrCreateSession();

        this.logger.fine("Application '" + this.name + "' signaled " + signal);

        this.terminationMessage = new ApplicationSignaledMessage(sessionToken,
                this.generateMessageID(), this.getSessionID(), signal);
    }

    @Override
    public Logger getLogger() {
        this.checkValidExecutorThread();

        return this.actLogger;
    }

    @Override
    public DriverManager getDriverManager() {
        this.checkValidExecutorThread();

        return DriverManager.getInstance(this.libDir);
    }

    @Override
    public ActivityInstance getLocalisedActivityInstance() {
        this.checkValidExecutorThread();

        return this.localisedActivityInstance;
    }

    @Override
    public boolean dispatch() {
        this.checkValidExecutorThread();

        ApplicationMessage requestMsg;
        SessionReplyMessage replyMsg;

        boolean isTerminated = false;
        // Dispatch new messages!
        do {
            // Requests are taken from the queue one by one; a null poll just lets the loop
            // condition decide whether to keep going.
            requestMsg = this.messageQueue.poll();

            if (requestMsg != null) {
                // Remembered so that later termination messages use the session of the last
                // dispatched request.
                this.currentSession = requestMsg.getSession();

                requestMsg.setExecutableComponent(this.currentComponentContext.component);

                // process is evaluated before the OR, so it always runs even after an earlier
                // request has already terminated the component.
                isTerminated = requestMsg.process() || isTerminated;

                // A reply is built for each request; when there is one, the runtime manager
                // removes the matching pending request.
                replyMsg = requestMsg.generateReplyMessage(this.generateMessageID());

                if (replyMsg != null) {
                    this.runtimeManager.receiveMessage(replyMsg);
                }

                // Returns at the first terminating request, leaving any later requests in the
                // queue.
                if (isTerminated) {
                    return isTerminated;
                }
            }

        } while (this.interrupted() || !this.messageQueue.isEmpty());

        // The loop repeats while the queue is non-empty or the thread was interrupted;
        // interrupted() also clears the interrupt flag of the current thread, which is this
        // executor.
        return isTerminated;
    }

    /**
     * Returns the current or a new session token.
     *
     * @return current or a new session token.
     */
    protected SessionToken getOrCreateSession() {
        // currentSession is only set by dispatch, so before any request it falls back to the
        // session factory.
        SessionToken ret = this.currentSession;

        if (ret == null) {
            ret = this.sessionFactory.getSessionToken();
        }

        return ret;
    }

    /**
     * Checks, if the current thread is the same as the executor thread.
     *
     * @throws InvalidExecutorThreadException
     */
    private void checkValidExecutorThread() throws InvalidExecutorThreadException {
        // Compares the calling thread with this executor thread; a mismatch is logged at SEVERE
        // with the exception and rethrown.
        if (!Thread.currentThread().equals(this)) {
            InvalidExecutorThreadException iete = new InvalidExecutorThreadException();

            String msg = String.format("Invalid Executor Thread: %s",
                Thread.currentThread().getName());
            this.logger.log(Level.SEVERE, msg, iete);

            throw iete;
        }
    }

    /**
     * Provides the termination message to the runtime manager, failing the application if it
     * has not signalled its termination.
     */
    private void notifyTermination(ComponentContext componentContext) {

        // The thread check only applies while a component is running; when called from run it has
        // already been cleared by cleanupComponent.
        if (this.isRunning()) {
            this.checkValidExecutorThread();
        }

        // A component that returned without any termination callback is failed here, so the
        // runtime manager always gets a message.
        if (this.terminationMessage == null) {
            String msg =
                    "'%s' has not signalled its termination. Set application failed (%s).";
            this.logger.severe(String.format(msg, componentContext.name,
                -9998L));
            msg = "Application did not signal termination.";
            this.applicationFailed(this.sessionFactory.getSessionToken(), msg,
                "ADEPT2:ComponentExecutor:TerminationMessageNull",
                -9998L);
        }

        // Hands the recorded outcome to the runtime manager; with the check above it is never null
        // here.
        this.runtimeManager.receiveMessage(this.terminationMessage);
    }
}
