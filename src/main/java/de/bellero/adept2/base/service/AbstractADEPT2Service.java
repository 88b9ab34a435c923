package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.logging.NameWrappingLogger;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * An implementation of {@link ADEPT2Service} providing some basic functionality
 * that can be used by component implementations.
 * 
 */
@ConfigurationDescription(properties = { @Property(name = AbstractADEPT2Service.CONF_CSV_LOGGING, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Specifies if the extensive CSV logging for debugging or performance tuning is to be used. Since this has a serious performance impact, it should not be used in production environments.") })
public class AbstractADEPT2Service implements ADEPT2Service, LogService, ServiceThreadHandling
{
    /**
     * Configuration string indicating if the service should use a logger
     * providing extended debug outputs in CSV format or not. These outputs
     * contain, e.g., performance data for time measurement. Enabling this
     * feature has, obviously, a serious impact on the logging duration and
     * should thus only be used to profile improvements or to confirm the
     * identification of a bottle-neck.
     */
    public static final String CONF_CSV_LOGGING = "CSVLogging";

    /**
     * Exported services.
     */
    private URI[] localServiceUris;

    /**
     * Global exported services.
     */
    private URI[] serviceURIs;

    /**
     * Service specific logger. (The logger has at least this object's name as
     * prefix.)
     */
    protected final Logger logger;

    /**
     * Specific logger if additional raw debug and performance information is to
     * be logged, <code>null</code> otherwise.
     */
    private final DebugLogger debugLogger;

    /**
     * The names of the services that have to be up and running for this service
     * to be able to start up.
     */
    protected final String[] startupRequiredServices;

    /**
     * The names of the services that have to be up and running for this service
     * to be able to run.
     */
    protected final String[] runtimeRequiredServices;

    /**
     * Threads that are privileged to access not yet started services.
     */
    private final Set<Thread> privilegedThreads;

    /**
     * Countdownlatch waiting for the start of this service.
     */
    private final CountDownLatch started;

    /**
     * The timestamp from when the service was started if it is active. If the
     * service is not up and running, the attribute contains <code>0L</code> (if
     * it has not been started or was started but failed to start).
     */
    private volatile long status;

    /**
     * Class to manage all currently active sessions and currently active
     * threads in this service instance.
     */
    private final ActiveSessions activeSessions;

    /**
     * Base configuration for the service.
     */
    protected final Configuration configuration;

    /**
     * The central {@link Registry}.
     */
    protected final Registry registry;

    /**
     * Class to manage all currently active sessions and currently active
     * threads in this service instance.
     *
     */
    protected static class ActiveSessions
    {
        /**
         * Mapping of all session which have been previously registered at the
         * service and which have not been unregistered already. The first UUID
         * is the top level session ID, the second one is the related number of
         * subsession IDs which are has to be completed before the parent
         * session can be removed.
         */
        private final Map<UUID, Integer> activeSubsessions;

        /**
         * Mapping of sessions which are priviledged to act during shutdown.
         */
        private final Set<UUID> privilegedSessions;

        /**
         * Mapping of all threads which are currently serving within the
         * service.
         */
        private final Map<Thread, Integer> activeThreads;

        /**
         * A simple constructor for this container class.
         */
        public ActiveSessions()
        {
            this.activeSubsessions = new HashMap<>();
            this.privilegedSessions = new HashSet<>();
            this.activeThreads = new HashMap<>();
        }

        /**
         * Registers an active session in the container.
         * 
         * @param session
         *            A session provided by the caller.
         */
        protected synchronized void sessionActive(SessionToken session)
        {
            UUID sessionID = session.getSessionID();

            // Counts are kept per top-level session ID, so nested sub-sessions add up. For
            // example, two sub-sessions of top-level A give A:2, and A is only removed after two
            // sessionFinished calls.
            if (this.activeSubsessions.containsKey(sessionID))
            {
                int count = this.activeSubsessions.get(sessionID);
                this.activeSubsessions.put(sessionID, ++count);
            }
            else
            {
                this.activeSubsessions.put(sessionID, 1);
            }

            // Threads are counted per nesting level, so a thread entering the service twice must
            // finish twice before it leaves activeThreads.
            if (this.activeThreads.containsKey(Thread.currentThread()))
            {
                int count = this.activeThreads.get(Thread.currentThread());
                this.activeThreads.put(Thread.currentThread(), ++count);
            }
            else
            {
                this.activeThreads.put(Thread.currentThread(), 1);
            }
        }

        /**
         * Unregisters an active session from the container. If this session was
         * not active, this method does nothing.
         * 
         * @param session
         *            A session provided by the caller.
         * @return <code>true</code> if the passed session was the last active
         *         session with the same top-level session ID, <code>false</code>
         *         otherwise.
         */
        protected synchronized boolean sessionFinished(SessionToken session)
        {
            // ret stays true unless a count for this top-level ID remains above zero after
            // decrementing.
            boolean ret = true;
            UUID sessionID = session.getSessionID();

            if (this.activeSubsessions.containsKey(sessionID))
            {
                int count = this.activeSubsessions.get(sessionID);

                if (1 < count)
                {
                    this.activeSubsessions.put(sessionID, --count);
                    ret = false;
                }
                else
                {
                    this.activeSubsessions.remove(sessionID);
                    // When the last sub-session of a top-level session ends, its shutdown
                    // privilege is dropped as well.
                    this.privilegedSessions.remove(sessionID);
                }
            }

            if (this.activeThreads.containsKey(Thread.currentThread()))
            {
                int count = this.activeThreads.get(Thread.currentThread());

                if (1 < count)
                {
                    this.activeThreads.put(Thread.currentThread(), --count);
                }
                else
                {
                    this.activeThreads.remove(Thread.currentThread());
                }
            }

            // This pairs with the wait in awaitTermination. The waiter is only woken when neither
            // sessions nor threads remain.
            if (this.activeSubsessions.isEmpty() && this.activeThreads.isEmpty())
            {
                // Wake up the thread waiting in the shutdown call.
                this.notifyAll();
            }

            return ret;
        }

        /**
         * Returns how many top-level sessions are currently active.
         * 
         * @return The number of currently active top-level sessions.
         */
        public synchronized int getCurrentParentSessionCount()
        {
            return this.activeSubsessions.size();
        }

        /**
         * Returns if a given session is currently active.
         * 
         * @param session
         *            A session provided by the caller.
         * @return <code>true</code> if the top-level session is active or
         *         privileged, <code>false</code> otherwise.
         */
        public synchronized boolean isActive(SessionToken session)
        {
            // A session privileged through privilegeSession counts as active before it has ever
            // been registered. This lets its first sessionActive pass the service state check
            // after shutdown.
            if (this.activeSubsessions.containsKey(session.getSessionID())
                    || this.privilegedSessions.contains(session.getSessionID()))
            {
                return true;
            }

            return false;
        }

        /**
         * Returns how many sub-sessions are currently active.
         * 
         * @return The number of currently active sub-sessions.
         */
        public synchronized int getCurrentSessionCount()
        {
            // This sums the nesting counts. For example, {A:2, B:1} gives 3, while
            // getCurrentParentSessionCount gives 2.
            int subSessionCount = 0;

            for (Map.Entry<UUID, Integer> currentSession : this.activeSubsessions.entrySet())
            {
                subSessionCount += currentSession.getValue();
            }

            return subSessionCount;
        }

        /**
         * Puts a new session on the list of sessions that are allowed to access
         * the service, i.e. all call during shutdown, even though the base
         * session is already completed.
         * 
         * @param session
         *            The new session that is privileged to access the service.
         */
        protected synchronized void privilegeSession(SessionToken session)
        {
            this.privilegedSessions.add(session.getSessionID());
        }

        /**
         * Waits a pre-defined time for the termination of all active sessions
         * and threads.
         * 
         * @param timeout
         *            The timeout. If set to <code>0</code>, it waits until the
         *            last active session terminates.
         * @return <code>true</code> if no session and no thread is active
         *         anymore, <code>false</code> otherwise.
         * @throws InterruptedException
         *             If the method is interrupted.
         */
        public synchronized boolean awaitTermination(long timeout) throws InterruptedException
        {
            // A timeout of 0 (or less) sets the deadline to Long.MAX_VALUE, so the loop only ends
            // once nothing is active. A positive timeout gives an absolute deadline, e.g. timeout
            // 10000 at time 1000 gives endWait 11000.
            long endWait = (0 < timeout) ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
            boolean ret = this.activeSubsessions.isEmpty() && this.activeThreads.isEmpty();

            while (!ret && System.currentTimeMillis() < endWait)
            {
                // wait(0) blocks until notifyAll in sessionFinished. The condition is checked
                // again after every wake-up, because a wake-up does not prove that both maps are
                // empty.
                wait(timeout);

                ret = this.activeSubsessions.isEmpty() && this.activeThreads.isEmpty();

                // This is the remaining time, e.g. a wake-up at 4000 with endWait 11000 leaves
                // 7000. It is clamped at 0 so wait never gets a negative value. Once the deadline
                // is reached, the loop condition ends the loop before wait(0) could block forever.
                timeout = Math.max(endWait - System.currentTimeMillis(), 0L);
            }

            return ret;
        }

        /**
         * Interrupts all threads that are still active, unless they are
         * contained in the set of threads that are to be excluded.
         * 
         * @param nonInterrupted
         *            The set of threads that are not to be interrupted.
         */
        public synchronized void interruptActiveSessions(Set<Thread> nonInterrupted)
        {
            // This interrupts every registered thread not in the exclusion set, including threads
            // serving privileged sessions. It runs under this object's lock.
            for (Thread victim : this.activeThreads.keySet())
            {
                if (!nonInterrupted.contains(victim))
                {
                    victim.interrupt();
                }
            }
        }

        /**
         * Privileges all active sessions to access the service during shutdown.
         */
        public synchronized void privilegeActiveSessions()
        {
            // Only top-level IDs registered at this moment get the privilege. Sessions started
            // later still need the service to be active or privileged.
            this.privilegedSessions.addAll(this.activeSubsessions.keySet());
        }
    }

    /**
     * Constructs a new service instance based on the given parameter.
     * 
     * @param configuration
     *            The configuration.
     * @param registry
     *            The central {@link Registry} to be associated with.
     * @param cls
     *            The class from which this constructor is called.
     */
    public AbstractADEPT2Service(Configuration configuration, Registry registry, Class<?> cls)
    {
        // The single-class constructor declares no required services for startup or runtime.
        this(configuration, registry, new String[0], new String[0], cls);
    }

    /**
     * Constructs a new service instance based on the given parameter.
     * 
     * @param configuration
     *            The configuration.
     * @param registry
     *            The central {@link Registry}.
     * @param startupRequiredServices
     *            The services required by this service during startup of this
     *            service.
     * @param runtimeRequiredServices
     *            The services required by this service during runtime.
     * @param cls
     *            The class from which this constructor is called.
     */
    public AbstractADEPT2Service(Configuration configuration, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices, Class<?> cls)
    {
        ArgChecks.notNull(configuration, "configuration");
        ArgChecks.noNulls(startupRequiredServices, "startupRequiredServices");
        ArgChecks.noNulls(runtimeRequiredServices, "runtimeRequiredServices");

        // The containsKey check comes first, since the primitive getBoolean of Commons
        // Configuration throws when the key is missing. An absent key therefore means no CSV
        // logging.
        if (configuration.containsKey(CONF_CSV_LOGGING) && configuration.getBoolean(CONF_CSV_LOGGING))
        {
            // The registry may be null here. The debug logger then gets a null instance name.
            String instanceName = (null != registry) ? registry.getInstanceName() : null;
            this.debugLogger = new DebugLogger(cls, instanceName, LoggerTools.getLogger(cls));
            // Log records are named after the runtime class, while the underlying logger comes
            // from cls.
            this.logger = new NameWrappingLogger(debugLogger, getClass().getName());
        }
        else
        {
            this.debugLogger = null;
            this.logger = new NameWrappingLogger(LoggerTools.getLogger(cls), getClass().getName());
        }

        this.configuration = configuration;
        this.registry = registry;

        // The arrays are copied so later changes to the caller's arrays do not alter the required
        // services.
        this.startupRequiredServices = startupRequiredServices.clone();
        this.runtimeRequiredServices = runtimeRequiredServices.clone();
        this.privilegedThreads = Collections.synchronizedSet(new HashSet<Thread>());
        this.started = new CountDownLatch(1);
        this.status = 0L;
        this.activeSessions = new ActiveSessions();
        this.localServiceUris = null;

        // The current thread is to be privileged during init anyway.
        privilegeThread();
    }

    public boolean isActive()
    {
        // Non-privileged threads block until signalStart opens the latch. Privileged threads, and
        // every thread once the latch is open, go straight on.
        if (!this.privilegedThreads.contains(Thread.currentThread()) && 0L < this.started.getCount())
        {
            try
            {
                // If interrupted, the latch is still closed, so the check below returns false.
                this.started.await();
            }
            catch (InterruptedException e)
            {
                // Restore interrupted state.
                Thread.currentThread().interrupt();
            }
        }

        // Negative timestamp signals shutdown / shutting down
        // Zero indicates that start up has not been yet performed or was failed
        // otherwise active
        if (0L >= this.started.getCount() && 0L < this.status)
        {
            // True only after both signalStart and start. The status is positive only between
            // start and signalShutdown, which sets it to -1.
            return true;
        }

        return false;
    }

    /**
     * Returns if this service has been already shut down.
     * 
     * @return <code>true</code> if the service has been already at least
     *         started in shutdown, <code>false</code> otherwise. Note that this
     *         also might be the case if the startup failed.
     */
    protected boolean isShutdown()
    {
        // Negative timestamp signals shutdown / shutting down
        if (0L > this.status)
        {
            return true;
        }

        return false;
    }

    /**
     * This method throws an {@link InvalidServiceStateException} if the service
     * is not active and it is neither called by a privileged thread nor within
     * an active session.
     * 
     * @param session
     *            The session provided by the caller.
     * @throws InvalidServiceStateException
     *             If the service is not available, i.e. there is no privileged
     *             thread or session that would allow a use.
     */
    protected void activeOrInvalidServiceStateException(SessionToken session)
    {
        // A privileged thread is let through before isActive is called, so it never blocks on the
        // start latch. An active or privileged top-level session is let through after shutdown.
        if (!this.privilegedThreads.contains(Thread.currentThread()) && !isActive() && !this.activeSessions.isActive(session))
        {
            String message = "Request refused since the service ";

            // When the check fails and the service is not shut down, the latch is open but the
            // status is still 0, so start did not complete.
            if (this.isShutdown())
            {
                message += "is shut down.";
            }
            else
            {
                message += "failed starting.";
            }

            throw new InvalidServiceStateException(message);
        }
    }

    /**
     * Causes the new session to be handed to this service as a privileged
     * session. Thus, it can run even through the service is already shut down.
     * 
     * @param activeSession
     *            An active session to create the new privileged session from.
     * @param newSession
     *            The new session to be created as a privilege session.
     * @throws IllegalArgumentException
     *             If one of the passed arguments is <code>null</code>,
     *             the passed active session is not an active session, or the
     *             passed new session is not a top-level session.
     */
    protected void privilegeSession(SessionToken activeSession, SessionToken newSession)
    {
        ArgChecks.notNull(activeSession, "activeSession");
        ArgChecks.notNull(newSession, "newSession");

        // The new privileged session is derived from an active one, so a finished or unknown
        // session cannot hand out shutdown privileges.
        if (!this.activeSessions.isActive(activeSession))
        {
            String msg = "When privileging a session, the registering session has to be active.";
            throw new IllegalArgumentException(msg);
        }

        // Only top-level sessions may be privileged, since ActiveSessions keys all bookkeeping by
        // the top-level session ID from getSessionID.
        if (0 != newSession.getChildLevel())
        {
            String msg = "Only a top-level session may be registered as privileged session.";
            throw new IllegalArgumentException(msg);
        }
        this.activeSessions.privilegeSession(newSession);
    }

    /**
     * Registers the session as an active session.
     */
    public void sessionActive(SessionToken session)
    {
        // Direct callers add no extra stack frames.
        _sessionActive(session, null, null, null, null, null, 0);
    }

    /**
     * Registers the session as an active session.
     * 
     * @param additionalStackElems
     *            Defines how many elements must be removed from the source
     *            method because an internal method has been called.
     */
    protected void sessionActive(SessionToken session, int additionalStackElems)
    {
        _sessionActive(session, null, null, null, null, null, additionalStackElems);
    }

    /**
     * Registers the session as an active session.
     */
    public void sessionActive(SessionToken session, UUID templID, UUID baseTemplID, UUID embdTemplID, UUID instID)
    {
        _sessionActive(session, templID, baseTemplID, embdTemplID, instID, null, 0);
    }

    /**
     * Registers the session as an active session.
     */
    public void sessionActive(SessionToken session, UUID templID, UUID embdTemplID, EBPInstanceReference ebpIR)
    {
        _sessionActive(session, templID, null, embdTemplID, null, ebpIR, 0);
    }

    /**
     * Registers the session as an active session.
     * 
     * @param session
     *            The session to be registered.
     * @param templID
     *            The current template ID
     * @param baseTemplID
     *            The current base template ID
     * @param embdTemplID
     *            The current embedding template ID
     * @param instID
     *            The current instance ID
     * @param additionalStackElems
     *            Defines how many elements must be removed from the source
     *            method because an internal method has been called.
     * @throws InvalidServiceStateException
     *             If the service is not available, i.e. there is no privileged
     *             thread or session that would allow a use.
     */
    public void _sessionActive(SessionToken session, UUID templID, UUID baseTemplID, UUID embdTemplID, UUID instID, EBPInstanceReference ebpIR, int additionalStackElems)
    {
        ArgChecks.notNull(session, "session");

        // The state check comes before registration, so a refused call is never counted and cannot
        // hold up a shutdown in awaitTermination.
        activeOrInvalidServiceStateException(session);

        this.activeSessions.sessionActive(session);

        if (csvLoggingEnabled())
        {
            Pair<QualifiedAgent, QualifiedAgent> agents = getUserCredentials(session);
            this.debugLogger.registerLogContext(session, agents.getFirst(), agents.getSecond(), null, templID, baseTemplID, embdTemplID, instID, ebpIR);

            if (logger.isLoggable(Level.FINER))
            {
                // The source offset is only adjusted when the FINER message below is really
                // logged, so the adjustment applies to that record. Callers with extra internal
                // frames pass them in additionalStackElems.
                this.debugLogger.adaptNextSource(3 + additionalStackElems);
            }
        }

        if (logger.isLoggable(Level.FINER))
        {
            String msg = String.format("Started session %s (top-level ID %s) in service.", session.getChildSessionID(), session.getSessionID());
            logger.finer(msg);
        }
    }

    /**
     * Indicates if the passed session is still active in this service. Calls to
     * other service should be prevented if this is not the case, i.e., the
     * session has already been unregistered from this service by a call to
     * {@link #sessionFinished(SessionToken)}.
     * 
     * @param session
     *            The session to be controlled.
     * @return <code>true</code> if the session is still active in this service,
     *         <code>false</code> otherwise.
     */
    protected final boolean isSessionActive(SessionToken session)
    {
        return this.activeSessions.isActive(session);
    }

    /**
     * Unregisters the session as an active session.
     */
    public void sessionFinished(SessionToken session)
    {
        _sessionFinished(session, 0);
    }

    /**
     * Unregisters the session as an active session.
     * 
     * @param session
     *            The session to be unregistered.
     * @param additionalStackElems
     *            Defines how many elements must be removed from the source
     */
    protected void sessionFinished(SessionToken session, int additionalStackElems)
    {
        _sessionFinished(session, additionalStackElems);
    }

    /**
     * Unregisters the session as an active session.
     * 
     * @param session
     *            The session to be unregistered.
     * @param additionalStackElems
     *            Defines how many elements must be removed from the source
     *            method because an internal method has been called.
     */
    public void _sessionFinished(SessionToken session, int additionalStackElems)
    {
        ArgChecks.notNull(session, "session");

        // Logging runs before the log context is unregistered so that the FINER entry still
        // carries this session's CSV context.
        if (logger.isLoggable(Level.FINER))
        {
            if (csvLoggingEnabled())
            {
                this.debugLogger.adaptNextSource(3 + additionalStackElems);
            }
            String msg = String.format("Finished session %s (top-level ID %s) in service.", session.getChildSessionID(), session.getSessionID());
            logger.finer(msg);
        }

        if (csvLoggingEnabled())
        {
            this.debugLogger.unregisterLogContext();
        }
        // The session is unregistered last. This call may wake a shutdown waiting in
        // awaitTermination, so it comes only after this session's logging is finished.
        this.activeSessions.sessionFinished(session);
    }

    @Override
    public String[] getStartupRequiredServices()
    {
        // A copy is returned so callers cannot change the internal list.
        return this.startupRequiredServices.clone();
    }

    @Override
    public String[] getRuntimeRequiredServices()
    {
        return this.runtimeRequiredServices.clone();
    }

    @Override
    public URI[] getLocalUris()
    {
        // localServiceUris stays null until init has run, so init must come before this call.
        return this.localServiceUris.clone();
    }

    @Override
    public URI[] getURIs()
    {
        // serviceURIs is also only set by init.
        return this.serviceURIs.clone();
    }

    @Override
    public Logger getLogger()
    {
        return logger;
    }

    /**
     * @param session
     *            The session of the caller.
     * @return The configuration of this service.
     */
    public Configuration getConfiguration(SessionToken session)
    {
        sessionActive(session);
        try
        {
            return this.configuration;
        }
        finally
        {
            sessionFinished(session);
        }
    }

    @Override
    public Logger getClassSpecificJulLogger(Class<?> cls)
    {
        // The class name wraps the service logger, so records pass through the service's name
        // prefix and, with CSV logging, through the debug logger.
        return new NameWrappingLogger(this.logger, cls.getName());
    }

    protected Registry getDependencyRegistry()
    {
        return registry;
    }

    /**
     * Adds the current thread to the list of threads being privileged to access
     * the service while it is not yet started or already shut down.
     * 
     * {@inheritDoc}
     */
    @Override
    public synchronized final boolean privilegeThread()
    {
        boolean ret = true;

        // Privileges only matter before start and after shutdown. In between, this adds nothing
        // and reports true. Otherwise, the result is false if the thread was already privileged.
        if (this.started.getCount() > 0 || this.isShutdown())
        {
            ret = this.privilegedThreads.add(Thread.currentThread());
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized final void unprivilegeThread()
    {
        this.privilegedThreads.remove(Thread.currentThread());
    }

    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
    {
        ArgChecks.notNull(localExportedUris, "localExportedUris");

        // A null local array is rejected above. An element-level null check is not made here.
        this.localServiceUris = localExportedUris.clone();

        // If the global URIs are null or empty, the local URIs are used in their place.
        if ((null == globalExportedUris) || (1 > globalExportedUris.length))
        {
            // Without global URIs the local URIs serve as global URIs.
            this.serviceURIs = localExportedUris.clone();
        }
        else
        {
            this.serviceURIs = globalExportedUris.clone();
        }

    }

    // countDown has no effect once the count is 0, so the repeated call from signalShutdown is
    // harmless.
    @Override
    public final synchronized void signalStart()
    {
        // Open the latch so that threads waiting for the start continue.
        this.started.countDown();

        // Privileges are no longer needed once the latch is open.
        this.privilegedThreads.clear();
    }

    // A positive timestamp is required by isActive, together with the open latch.
    @Override
    public void start() throws AbortServiceException
    {
        // A positive timestamp marks the service as active.
        this.status = System.currentTimeMillis();
    }

    @Override
    public void preShutdown(boolean emergency)
    {
    }

    // The order matters. The status is set to -1 first so that isShutdown is true when
    // privilegeThread runs. Otherwise signalStart's clearing would leave the shutdown thread
    // unprivileged, because privilegeThread adds nothing once the latch is open and the service is
    // not shut down.
    @Override
    public final void signalShutdown(boolean emergency)
    {
        // Let's be sure that no one mixes up the shutdown with a start and that
        // there are no privileges left that might allow calls anyway.
        this.status = -1L;

        // Makes sure that the latch is open so that no thread keeps waiting
        signalStart();

        // Privilege the current thread for the shutdown
        privilegeThread();

        if (emergency)
        {
            // In case of an emergency shutdown, we do not want the privilege
            // threads to continue their work. Thus, interrupts are the way to
            // go to get rid of the threads.
            this.activeSessions.interruptActiveSessions(new HashSet<Thread>(this.privilegedThreads));
        }
        else
        {
            // If the shutdown is not an emergency and the service is still
            // running, allow all currently active sessions to continue their
            // work even though the service is not longer considered as active.
            this.activeSessions.privilegeActiveSessions();
        }
    }

    @Override
    public void shutdown(boolean emergency)
    {
        awaitActiveSessions(emergency);
    }

    /**
     * Waits for the active sessions and threads of this service to terminate: without time limit, or at most
     * 10 seconds in an emergency.
     * 
     * @param emergency
     *            Whether it is an emergency shutdown.
     */
    protected void awaitActiveSessions(boolean emergency)
    {
        // This clears the interrupt flag so that awaitTermination's wait is not aborted at once.
        // The flag is restored at the end if it was set on entry or during the non-emergency wait.
        boolean interrupted = Thread.interrupted();

        if (!emergency)
        {
            boolean terminated = false;

            // A non-emergency shutdown waits without a time limit. It keeps waiting through
            // interrupts and only records them.
            while (!terminated)
            {
                try
                {
                    terminated = this.activeSessions.awaitTermination(0l);
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
            }
        }
        else
        {
            try
            {
                // An emergency shutdown waits at most 10000 ms and then goes on whether or not
                // sessions remain. An interrupt during this wait is only logged, not recorded in
                // interrupted.
                this.activeSessions.awaitTermination(10000l);
            }
            catch (InterruptedException e)
            {
                if (logger.isLoggable(Level.WARNING))
                {
                    String msg = "Interrupted while waiting for the termination of the active sessions. Since this is an emergency shutdown we continue.";
                    logger.warning(msg);
                }
            }
        }

        // This re-sets the interrupt state so the caller still sees an interrupt that was cleared
        // on entry or recorded while waiting.
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public long ping()
    {
        // The result is the start timestamp while active, 0 if not (successfully) started, and -1
        // once shutdown has been signalled.
        return this.status;

    }

    @Override
    public SerialisablePair<String, String> getRelease()
    {
        return this.registry.getRelease();
    }

    @Override
    public SerialisableTriple<String, String, String> getServiceInstanceName()
    {
        // The triple is cluster name, unique node name and instance name, in that order.
        SerialisableTriple<String, String, String> ret = new SerialisableTriple<String, String, String>(this.registry.getClusterName(), this.registry.getUniqueNodeName(), this.registry.getInstanceName());
        return ret;
    }

    /**
     * Returns <code>true</code> if extended CSV logging is enabled, i.e. this
     * service has a logger providing extended debug outputs in CSV format or
     * not. These outputs contain, e.g., performance data for time measurement.
     * <p>
     * Enabling this feature has, obviously, a serious impact on the logging
     * duration. Additionally, the logging may result in large files. It should
     * thus only be used to profile improvements or to confirm the
     * identification of a bottle-neck.
     * </p>
     *
     * @return <code>true</code> if the service uses an extended logger,
     *         <code>false</code> if an ordinary logger is used.
     */
    @Override
    public boolean csvLoggingEnabled()
    {
        // debugLogger is final, so this result is fixed for the lifetime of the service.
        if (this.debugLogger != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Signals the entry of a method in the logger, if CSV logging is activated.
     * The message is logged with log level FINER. For measuring the time spent
     * in the method, the measurement starts the moment this method is called.
     * The timer is paused when <code>logMethodExit(String msg)</code> or a sub
     * <code>logMethodEntry</code> method is called, and continues when
     * <code>changeLogContext(String contextString)</code> is called or the
     * method returns. The result is an accurate measurement of the time spent
     * inside the method, excluding all sub calls to <code>logMethodEntry</code>
     * methods. Note that this only works for measuring the execution time inside
     * methods if
     * <ul>
     * <li>the <code>logMethodEntry...</code> method is called directly at the
     * beginning of each method,</li>
     * <li>each <code>logMethodEntry...</code> call is followed by a call to
     * <code>logMethodExit(String msg)</code> directly before leaving the method
     * (be it from a normal return or because of an exception),</li>
     * <li>and between such call-exit pairs, the <code>changeLogContext</code>
     * method needs to be used to indicate when the timer needs to be paused and
     * resumed.</li>
     * </ul>
     *
     * @param contextString
     *            The new context string for the given measurement and this
     *            thread.
     * @param session
     *            The associated session.
     * @param msg
     *            The log message.
     */
    @Override
    public void logMethodEntry(String contextString, SessionToken session, String msg)
    {
        // Without CSV logging this overload writes nothing, not even the FINER message. The 1
        // covers this extra frame.
        if (csvLoggingEnabled())
        {
            // exclude the logMethodEntry(..) call from getting the stack trace
            logMethodEntry(contextString, session, msg, null, null, null, null, null, 1);
        }
    }

    /**
     * Signals the entry of a method in the logger, if CSV logging is activated.
     * The message is logged with log level FINER. For measuring the time spent
     * in the method, the measurement starts the moment this method is called.
     * The timer is paused when <code>logMethodExit(String msg)</code> or a sub
     * <code>logMethodEntry</code> method is called, and continues when
     * <code>changeLogContext(String contextString)</code> is called or the
     * method returns. The result is an accurate measurement of the time spent
     * inside the method, excluding all sub calls to <code>logMethodEntry</code>
     * methods. Note that this only works for measuring the execution time inside
     * methods if
     * <ul>
     * <li>the <code>logMethodEntry...</code> method is called directly at the
     * beginning of each method,</li>
     * <li>each <code>logMethodEntry...</code> call is followed by a call to
     * <code>logMethodExit(String msg)</code> directly before leaving the method
     * (be it from a normal return or because of an exception),</li>
     * <li>and between such call-exit pairs, the <code>changeLogContext</code>
     * method needs to be used to indicate when the timer needs to be paused and
     * resumed.</li>
     * </ul>
     *
     * @param contextString
     *            The new context string for the given measurement and this
     *            thread.
     * @param session
     *            The associated session.
     * @param msg
     *            The log message.
     * @param templID
     *            The associated template ID, if applicable.
     * @param baseTemplID
     *            The associated base template ID, if applicable.
     * @param embdTemplID
     *            The associated embedding template ID, if applicable.
     * @param instID
     *            The associated instance ID, if applicable.
     * @param ebpIR
     *            The associated EBP instance reference ID, if applicable.
     */
    @Override
    public void logMethodEntry(String contextString, SessionToken session, String msg, UUID templID, UUID baseTemplID, UUID embdTemplID, UUID instID, EBPInstanceReference ebpIR)
    {
        if (csvLoggingEnabled())
        {
            // exclude the sub logMethodEntry(..) call from getting the stack
            // trace
            logMethodEntry(contextString, session, msg, templID, baseTemplID, embdTemplID, instID, ebpIR, 1);
        }
    }

    /**
     * Signals the entry of a method in the logger, if CSV logging is activated.
     * The message is logged with log level FINER. For measuring the time spent
     * in the method, the measurement starts the moment this method is called.
     * The timer is paused when <code>logMethodExit(String msg)</code> or a sub
     * <code>logMethodEntry</code> method is called, and continues when
     * <code>changeLogContext(String contextString)</code> is called or the
     * method returns. The result is an accurate measurement of the time spent
     * inside the method, excluding all sub calls to <code>logMethodEntry</code>
     * methods. Note that this only works for measuring the execution time inside
     * methods if
     * <ul>
     * <li>the <code>logMethodEntry...</code> method is called directly at the
     * beginning of each method,</li>
     * <li>each <code>logMethodEntry...</code> call is followed by a call to
     * <code>logMethodExit(String msg)</code> directly before leaving the method
     * (be it from a normal return or because of an exception),</li>
     * <li>and between such call-exit pairs, the <code>changeLogContext</code>
     * method needs to be used to indicate when the timer needs to be paused and
     * resumed.</li>
     * </ul>
     *
     * @param contextString
     *            The new context string for the given measurement and this
     *            thread.
     * @param session
     *            The associated session.
     * @param msg
     *            The log message.
     * @param templID
     *            The associated template ID, if applicable.
     * @param baseTemplID
     *            The associated base template ID, if applicable.
     * @param embdTemplID
     *            The associated embedding template ID, if applicable.
     * @param instID
     *            The associated instance ID, if applicable.
     * @param ebpIR
     *            The associated EBP instance reference ID, if applicable.
     * @param removeElems
     *            Defines how many elements must be removed from the source
     *            method because an internal method has been called.
     */
    public void logMethodEntry(String contextString, SessionToken session, String msg, UUID templID, UUID baseTemplID, UUID embdTemplID, UUID instID, EBPInstanceReference ebpIR, int removeElems)
    {
        if (csvLoggingEnabled())
        {
            QualifiedAgent tlAgent = null;
            QualifiedAgent agent = null;
            // A null session is accepted, and the context is then registered without agents.
            if (session != null)
            {
                Pair<QualifiedAgent, QualifiedAgent> agents = getUserCredentials(session);
                tlAgent = agents.getFirst();
                agent = agents.getSecond();
            }
            this.debugLogger.registerLogContext(session, tlAgent, agent, contextString, templID, baseTemplID, embdTemplID, instID, ebpIR);

            if (logger.isLoggable(Level.FINER))
            {
                // This runs only when the finer call below will log, so the offset applies to that
                // record.
                this.debugLogger.adaptNextSource(removeElems + 2);
            }
        }
        // Unlike the shorter overloads, this always logs msg at FINER, even without CSV logging.
        logger.finer(msg);
    }

    /**
     * Changes the log context measurement data, if extended CSV logging is
     * activated. If <code>null</code> is passed instead of a new context
     * string, the current context string remains unchanged. The current
     * measurement data is then used with a start date of the current time, and
     * its duration is saved. The new log context is then stored as a new
     * WorkInterval in the same measurement if a context string is passed, or
     * replaces the current context if <code>null</code> is passed.
     *
     * @param contextString
     *            The new context string for the given measurement and this
     *            thread, or <code>null</code> to indicate that this method
     *            should not be continued (the process should not be monitored)
     *            until the next call to this method.
     */
    @Override
    public void changeLogContext(String contextString)
    {
        if (csvLoggingEnabled())
        {
            // Passing null for everything else keeps the debug logger's current session and IDs.
            changeLogContext(contextString, null, null, null, null, null, null);
        }
    }

    protected void consoleLog(String message)
    {
        // This reads the instance name from the registry, so it needs a non-null registry. The
        // message is written to the log and to standard output.
        String msg = String.format("Service '%s': %s", this.registry.getInstanceName(), message);
        logger.info(msg);
        System.out.println(msg);
    }

    /**
     * Changes the EBPInstanceReference and log context measurement data, if
     * extended CSV logging is activated. The EBPInstanceReference is mandatory
     * for successful logging. The current measurement data (session ID & top
     * level session ID) is then used with a start date of the current time, and
     * its duration is saved. Then, the new log context is then stored as a new
     * WorkInterval in the same measurement for the current log context name, or
     * replaces the current context if <code>null</code> is passed.
     *
     * @param ebpIR
     *            The associated EBP instance reference.
     */
    @Override
    public void changeLogContext(EBPInstanceReference ebpIR)
    {
        if (csvLoggingEnabled())
        {
            changeLogContext(null, null, null, null, null, null, ebpIR);
        }
    }

    /**
     * Changes the all log context measurement data, if extended CSV logging is
     * activated. If <code>null</code> is passed instead of a session, the
     * current session ID and top level session ID are used. Pass
     * <code>null</code> for any further parameter to leave its current value
     * unchanged. If the new session ID is already known, has been used for this
     * measurement before <code>changeSession</code> has been called, and the
     * passed new session ID differs from the current one, the measurement is
     * continued but will contain all measurement entries for the passed
     * session ID instead of those for the previous session ID.
     *
     * @param contextString
     *            The new context string for the given measurement and this
     *            thread, or <code>null</code> to indicate that this method
     *            should not be continued (the process should not be monitored)
     *            until the next call to this method.
     * @param session
     *            The associated session, or <code>null</code> to use the old
     *            session.
     * @param templID
     *            The associated template ID, or <code>null</code> to use the
     *            old template ID.
     * @param baseTemplID
     *            The associated base template ID, or <code>null</code> to use
     *            the old base template ID.
     * @param embdTemplID
     *            The associated embedding template ID, or <code>null</code> to
     *            use the old embedding template ID.
     * @param instID
     *            The associated instance ID, or <code>null</code> to use the
     *            old instance ID.
     * @param ebpIR
     *            The associated EBP instance reference, or <code>null</code> to
     *            use the old EBPInstanceReference.
     */
    @Override
    public void changeLogContext(String contextString, SessionToken session, UUID templID, UUID baseTemplID, UUID embdTemplID, UUID instID, EBPInstanceReference ebpIR)
    {
        if (csvLoggingEnabled())
        {
            // Agents are only looked up when a new session is given. Otherwise null keeps the
            // current values.
            if (session != null)
            {
                Pair<QualifiedAgent, QualifiedAgent> agents = getUserCredentials(session);
                this.debugLogger.changeLogContext(session, agents.getFirst(), agents.getSecond(), contextString, templID, baseTemplID, embdTemplID, instID, ebpIR);
            }
            else
            {
                this.debugLogger.changeLogContext(null, null, null, contextString, templID, baseTemplID, embdTemplID, instID, ebpIR);
            }
        }
    }

    /**
     * Reverts the last changes performed on the log context (<code>null</code>
     * is allowed to remove the current context, which is then restored).Cannot
     * be called after using another method that has not been reverted yet:
     * {@link #logMethodExit(String)} cannot be reverted by this method, and
     * calling this method after a call to the methods above without a revert
     * has no effect at all.
     */
    @Override
    public void revertLogContextChanges()
    {
        if (csvLoggingEnabled())
        {
            this.debugLogger.revertLogContextChanges();
        }
    }

    /**
     * Signals the exit of a method in the logger, if CSV logging is activated.
     * The entry is logged with log level FINER.
     *
     * @param msg
     *            The log message.
     */
    @Override
    public void logMethodExit(String msg)
    {
        // The 1 covers this overload's frame.
        logMethodExit(msg, 1);
    }

    /**
     * Signals the exit of a method in the logger, if CSV logging is activated.
     * The entry is logged with log level FINER.
     *
     * @param msg
     *            The log message.
     * @param removeElems
     *            Defines how many elements must be removed from the source
     *            method because an internal method has been called.
     */
    public void logMethodExit(String msg, int removeElems)
    {
        if (csvLoggingEnabled() && logger.isLoggable(Level.FINER))
        {
            this.debugLogger.adaptNextSource(removeElems + 2);
        }
        // The exit message is logged at FINER whether or not CSV logging is enabled.
        logger.finer(msg);

        // The context is unregistered after logging so the exit record is still attributed to it.
        if (csvLoggingEnabled())
        {
            this.debugLogger.unregisterLogContext();
        }
    }

    /**
     * Gets the top-level & immediate agent who called this service in relation to
     * the passed session. If a service needs information about users to perform
     * its work, it might overwrite this method to return the corresponding
     * information.
     *
     * @param session
     *            the related session
     * @return the related top-level & immediate user (null, if there are none)
     */
    protected Pair<QualifiedAgent, QualifiedAgent> getUserCredentials(SessionToken session)
    {
        // Callers call getFirst and getSecond without a null check, so overrides must return a
        // pair, not null.
        return new Pair<QualifiedAgent, QualifiedAgent>(null, null);
    }

}
