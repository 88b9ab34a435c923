package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.service.AbstractNonPrivilegedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.ComponentTypes;
import de.bellero.adept2.core.runtimemanager.ResumingRuntimeManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/** Automatic client service automatically acquiring and processing activities.
 */
@ConfigurationDescription( properties = {
        @Property( name = AutomaticClient.CONF_POOL_SIZE,
                   type = Type.INT,
                   defaultValue = "5",
                   description = "The amount of executor threads for starting and the amount of threads for resuming items. At least 1 will be used." ),
        @Property( name = AutomaticClient.CONF_KEEP_ALIVE_TIME,
                   type = Type.LONG,
                   defaultValue = "60000",
                   description = "The time span in milliseconds idle threads wait for new work in a pool instead of being removed." ),
        @Property( name = "PingWLM",
                   type = Type.LONG,
                   defaultValue = "5000",
                   description = "The time span in milliseconds after which the worklist manager is pinged to check whether it is still available. If not, reconnecting will be tried in the same time span." ),
        @Property( name = "ReconnectWLM",
                   type = Type.LONG,
                   defaultValue = "300000",
                   description = "The time span in milliseconds after which reconnecting to the worklist manager is forced if no push update was received yet." ),
        @Property( name = "ReconnectLogLevel",
                   type = Type.STRING,
                   defaultValue = "INFO",
                   description = "The log level to log that no push update was  received yet." ),
        @Property( name = "CreateWorklistSilentCount",
                   type = Type.INT,
                   defaultValue = "10",
                   description = "The number of retries for creating (retrieving) a client worklist before logging the exception as critical." ),
        @Property( name = "CreateWorklistRetryDelay",
                   type = Type.LONG,
                   defaultValue = "20000",
                   description = "The time in milliseconds to wait before retrying to create (retrieve) a client worklist." ),
        @Property( name = "WorkerPriority",
                   type = Type.INT,
                   defaultValue = "3",
                   description = "The priority of the worker threads. The worklist handler thread responsible for worklist updates will have a priority higher by 2." ),
        @Property( name = AutomaticClient.CONF_WORKER_STACK_SIZE,
                   type = Type.LONG,
                   defaultValue = "0",
                   description = "The stack size of the worker threads in KiB. This has to be chosen with care. Since there are a lot of threads this should be as low as possible to avoid OutOfMemoryError. However setting it too low may lead to StackOverflowError. 0 uses the default stack size of the JVM." ),
        @Property( name = AutomaticClient.CONF_RUNNING_ACTIVITY_LIMIT,
                   type = Type.INT,
                   defaultValue = "100",
                   description = "The amount of worklist items for activities that are executed concurrently. Since resumed items have a scheduled start time, they may lead to a temporary violation of this limit." ),
        @Property( name = "UpdateInterval",
                   type = Type.LONG,
                   defaultValue = "1000",
                   description = "The interval for pushed updates in ms." ),
        @Property( name = AutomaticClient.CONF_AUTOMATICALLY_RESUME,
                   type = Type.BOOLEAN,
                   defaultValue = "true",
                   description = "Whether the automatic client should automatically resume the appropriate activities if supported by its runtime manager. This creates a second thread pool." ),
        @Property( name = AutomaticClient.CONF_RESUMING_NEEDED,
                   type = Type.BOOLEAN,
                   defaultValue = "false",
                   description = "Whether a resuming runtime manager is crucial for running this automatic client. If so, the automatic client will not start if it does not have an appropriate runtime manager. This configuration will only make sense if the automatic client should automatically resume." ),
        @Property( name = "ResumeOnly",
                   type = Type.BOOLEAN,
                   defaultValue = "false",
                   description = "Whether the automatic client should just resume items but not start new items. This allows to drain the work of this automatic client." ),
        @Property( name = "ResumeWithoutTime",
                   type = Type.BOOLEAN,
                   defaultValue = "false",
                   description = "Whether the automatic client resumes all suspended worklist items that have no resume time set. Do not use this flag in case there are several automatic clients using the same user credentials." ),
        @Property( name = "DataDirectory",
                   defaultValue = "${arflow:arflow.datadir}",
                   description = "The directory where to store the file containing the persisted resume times." ),
        @Property( name = AutomaticClient.CONF_RUNTIME_MANAGER_AVAILABILITY_POLL_RATE,
                   type = Type.LONG,
                   defaultValue = "15000",
                   description = "The rate (in milliseconds) at which to poll the availability of the runtime manager. This is required to ensure that the user of the automatic client is logged on at the runtime manager." )

} )
public class AutomaticClient extends AbstractNonPrivilegedService implements WorklistItemExecutorService<ClientWorklistItem> {

    // The worklist handler runs 2 above this and removeAll runs 3 above it, both capped at 10.
    protected final int workerPriority;

    /** The configuration key for the stack size of worker threads in KiB.
     * <p>
     * Default value is defined in the configuration description.
     */
    protected static final String CONF_WORKER_STACK_SIZE = "WorkerStackSize";


    /** The specified stack size for worker threads in KiB (or 0).
     */
    protected final long workerStackSize;

    /** The duration in milliseconds idle threads in the pool wait for new work instead of being removed.
     * <p>
     * Default value is defined in the configuration description.
     */
    protected static final String CONF_KEEP_ALIVE_TIME = "KeepAliveTime";

    /** The specified duration in milliseconds idle threads in the pool wait for new work instead of being removed. */
    protected final long keepAliveTime;

    /** The time span for ping the worklist manager if it is still available.
     * Will check the availability of the worklist manager and try to connect again.
     */
    protected final long pingWLMInterval;

    /** The time span in milliseconds after which reconnecting to the worklist manager is forced if no push update was received yet.
     */
    protected final long reconnectWLMInterval;

    /** The log level to log that no push update was received yet.
     */
    protected final Level reconnectLogLevel;

    /** The number of retries for creating (retrieving) a client worklist before logging the exception as critical.
     */
    protected final int createWorklistSilentCount;

    /**
     * The time to wait in milliseconds before retrying to create (retrieve) a client worklist.
     */
    protected final long createWorklistRetryDelay;

    // The same value sizes the start executor, the scheduled resume executor and the initial
    // capacity of both pending sets.
    protected static final String CONF_POOL_SIZE = "PoolSize";

    /** The size of the thread pool for this automatic client.
     * Defaults to the configured {@link AutomaticClient#CONF_POOL_SIZE}.
     */
    protected final int poolSize;

    // Only read into the capacity of runningActivities. It is not kept as a field.
    protected static final String CONF_RUNNING_ACTIVITY_LIMIT = "RunningActivityLimit";


    /** The update interval in ms.
     */
    protected final long updateInterval;

    protected static final String CONF_AUTOMATICALLY_RESUME = "AutomaticallyResume";

    /** Whether this automatic client automatically resumes the appropriate activities if supported by its runtime manager.
     * Defaults to the configured {@link AutomaticClient#CONF_AUTOMATICALLY_RESUME}.
     */
    protected final boolean automaticallyResume;

    // Checked in init() independently of CONF_AUTOMATICALLY_RESUME.
    protected static final String CONF_RESUMING_NEEDED = "ResumingNeeded";

    /** Whether a resuming runtime manager is crucial for running this automatic client.
     * Defaults to the configured {@link AutomaticClient#CONF_RESUMING_NEEDED}
     */
    protected final boolean resumingNeeded;

    /** Whether to only resume work items and not start new ones.
     * Defaults to the configured value of {@code ResumeOnly}.
     * <p>
     * Can be useful to drain the worklist.
     */
    protected final boolean resumeOnly;

    /** Whether the automatic client resumes all suspended worklist items that have no resume time set.
     * Defaults to the configured value of {@code ResumeWithoutTime}.
     * <br>
     * Do not use this flag in case there are several automatic clients using the same user credentials.
     */
    protected final boolean resumeWOTime;

    /** Key of the resume date (time).
     */
    public static final String AUTOMATIC_RESUME_DATE = "AutomaticResumeDate";

    /** The data directory where to store the file containing the persisted resume times.
     * Defaults to the bellero data directory.
     */
    protected final String dataDirectory;

    // The same rate goes to both shared executor data objects and to the runtime manager logon
    // handler.
    public static final String CONF_RUNTIME_MANAGER_AVAILABILITY_POLL_RATE = "RuntimeManagerAvailabilityPollRate";

    /** The rate in milliseconds at which the availability of the runtime manager shall be polled.
     */
    protected final long rtMgrAvailPollRate;


    //############## End of configuration ###################

    protected ThreadPoolExecutor executor;

    // Runs the delayed ItemResumers. During shutdown it is stopped after the start executor.
    protected ScheduledExecutorService scheduledExecutor;

    /** Worklist items that need to be started that are currently being executed by an {@link #executor}.
     * <p>
     * Purpose: do not submit new ones as long there are items pending for the same activity.
     */
    protected final Collection<ItemExecutor> pendingStartItems;

    /** Worklist items that need to be scheduled for resume that are currently being executed by a {@link #scheduledExecutor}.
     * <p>
     * Purpose: do not schedule new ones as long some for the same activity are already scheduled.
     */
    protected final Collection<ItemExecutor> pendingResumeItems;

    /** Worklist contents for worklist items whose start (resume) was submitted to the {@link #executor} and are currently being executed or scheduled.
     * I.e., the activity executions that are (expected to be) running at the corresponding {@link #runtimeManager}.
     * <p>
     * Operations on this concurrent collection have to be synchronized via {@code runningActivities.getLock().readLock().lock()} or {@code runningActivities.getLock().writeLock().lock()}.
     * <p>
     * Since resumed items have a scheduled start time, they may lead to a temporary violation of this limit.
     */
    protected final LimitedCollection<ClientWorklistItem> runningActivities;

    /** The runtime manager used for executing the activities of the worklist items.
     */
    protected RuntimeManager runtimeManager;

    /** The data shared by all item starters. */
    protected SharedItemExecutorData sharedStarterData;

    /** The data shared by all item resumers. */
    protected SharedItemExecutorData sharedResumerData;

    /** The runtime manager logon handler to ensure the clients are logged on at the runtime manager. */
    protected RuntimeMgrLogonHandler rtMgrLogonHandler;

    /** The worklist manager from where to retrieve worklist items. */
    protected WorklistManager worklistManager;

    /** Manages the worklist and its updates and submits the items to this automatic client.
     */
    protected WorklistHandler worklistHandler;

    /** Creates this automatic client.
     *
     * @param config
     *            The configuration.
     * @param registry
     *            the registry
     * @throws ConfigurationException
     *             Whenever a configuration error is found
     */
    public AutomaticClient( Configuration config, Registry registry ) throws ConfigurationException {
        super( config, registry,
                new String[] { ComponentTypes.COMPONENT_TYPE_RUNTIME_MANAGER, ComponentTypes.COMPONENT_TYPE_EXECUTION_MANAGER },
                new String[] { ComponentTypes.COMPONENT_TYPE_WORKLIST_MANAGER },
                AutomaticClient.class );

        // derive variables from configuration
        workerPriority = config.getInt( "WorkerPriority" );
        // Read as an int and widened to long. The value is in KiB, and 0 keeps the JVM default
        // stack size.
        workerStackSize = config.getInt( CONF_WORKER_STACK_SIZE );
        keepAliveTime = config.getLong( CONF_KEEP_ALIVE_TIME );
        pingWLMInterval = config.getLong( "PingWLM" );
        reconnectWLMInterval = config.getLong( "ReconnectWLM" );
        // Level.parse accepts a level name such as INFO or a numeric value. An unknown name throws
        // IllegalArgumentException out of this constructor.
        reconnectLogLevel = Level.parse( config.getString( "ReconnectLogLevel" ) );
        createWorklistSilentCount = config.getInt( "CreateWorklistSilentCount" );
        createWorklistRetryDelay = config.getInt( "CreateWorklistRetryDelay" );

        poolSize = config.getInt( CONF_POOL_SIZE );

        // Both sets use the synchronized wrapper, whose own monitor is the lock that submit and
        // removeAll take for compound steps and iteration. Single operations alone would not make
        // check-then-add atomic. The pool size is only the initial capacity here.
        pendingStartItems = Collections.synchronizedCollection( new HashSet<>( poolSize ) );
        pendingResumeItems = Collections.synchronizedCollection( new HashSet<>( poolSize ) );

        int runningItemLimit = config.getInt( CONF_RUNNING_ACTIVITY_LIMIT );
        // The one limited collection is shared by the worklist handler and both shared executor
        // data. The limit therefore counts started and resumed items together.
        runningActivities = new LimitedCollection<>( runningItemLimit, this );

        updateInterval = config.getLong( "UpdateInterval" );
        automaticallyResume = config.getBoolean( CONF_AUTOMATICALLY_RESUME );
        resumingNeeded = config.getBoolean( CONF_RESUMING_NEEDED );
        resumeOnly = config.getBoolean( "ResumeOnly" );
        resumeWOTime = config.getBoolean( "ResumeWithoutTime" );

        dataDirectory = config.getString( "DataDirectory" );

        rtMgrAvailPollRate = config.getLong( CONF_RUNTIME_MANAGER_AVAILABILITY_POLL_RATE );
    }

    @Override
    public void init( URI[] curi, URI[] guri ) throws AbortServiceException {
        super.init( curi, guri );

        // Starts run on this pool, which takes the worklist item priority comparator. The pool
        // size, keep-alive time, priority and stack size are the same values used for the
        // scheduled pool below.
        executor =
                new ItemExecutorService(
                        poolSize,
                        keepAliveTime, TimeUnit.MILLISECONDS,
                        workerPriority, workerStackSize,
                        new WorklistItemPriorityComparator(), this );

        // The scheduled (resume) threads get the same stack size and priority as the start
        // workers.
        Adept2ThreadFactory factory =
                new Adept2ThreadFactory( "AutomaticClientWorklistScheduledExecutorPool", workerStackSize, workerPriority, logger );

        // Resume delays are scheduled here. The pool is also handed to both shared executor data
        // objects.
        scheduledExecutor = ExecutorTools.createScheduledExecutor( poolSize, factory, true );

        // The client URIs are set on the session factory before the first session is created
        // below.
        getSessionFactory().setClientURIs( getURIs() );

        // obtain the runtime manager and log on
        SessionToken session = createSession();

        runtimeManager = registry.getServiceOfType( session, ComponentTypes.COMPONENT_TYPE_RUNTIME_MANAGER, RuntimeManager.class );

        // The runtime manager is looked up and logged on in init(). start() and shutdown() rely on
        // this field being set here.
        runtimeManager.logon( session, getSessionFactory() );

        // Checked regardless of automaticallyResume. With ResumingNeeded set, init() fails with a
        // ConfigurationException before any worklist handling starts, although the executors above
        // have already been created.
        if ( resumingNeeded && !( runtimeManager instanceof ResumingRuntimeManager ) ) {
            String message = "The Automatic Client is configured for automatically resume"
                    + " but the runtime manager does not support this.";
            logger.severe( message );

            throw new ConfigurationException( message );
        }
    }

    @Override
    public void start() throws AbortServiceException {
        super.start();

        SessionToken session = createSession();
        worklistManager = registry.getServiceOfType( session, ComponentTypes.COMPONENT_TYPE_WORKLIST_MANAGER, WorklistManager.class );

        WorklistModelFactory wmf = registry.getModelFactory( "WorklistModelFactory", WorklistModelFactory.class );
        FilterFactory ff = registry.getModelFactory( "FilterFactory", FilterFactory.class );
        Filter worklistFilter = WorklistFilters.noTopLevelInstances( ff );
        WorklistUpdateConfiguration updateConfiguration = wmf.createPushWorklistConfiguration( updateInterval, worklistFilter );

        ProcessModelFactory pmf = registry.getModelFactory( "ProcessModelFactory", ProcessModelFactory.class );

        worklistHandler = new WorklistHandler(
                getSessionFactory(),
                worklistManager,
                updateConfiguration,
                this,
                runningActivities,
                pingWLMInterval,
                createWorklistSilentCount, createWorklistRetryDelay,
                resumeOnly,
                resumeWOTime, pmf, dataDirectory,
                reconnectWLMInterval, reconnectLogLevel, this );

        // Capped at 10 because Thread.setPriority rejects values above Thread.MAX_PRIORITY. For
        // example, 3 gives 5 and 9 gives 10.
        worklistHandler.setPriority( Math.min( workerPriority + 2, 10 ) ); // not larger than 10

        // Taken once after the runtime manager lookup in init(). Both shared data objects start
        // from this same value.
        long lastRtMgrState = runtimeManager.ping();

        // The starter and resumer data differ only in the pending collection. Both use the same
        // running activities, the same scheduled executor, and the runtime manager state and local
        // URIs captured by the one ping above.
        sharedStarterData = new SharedItemExecutorData( logger, lastRtMgrState,
                runtimeManager.getLocalUris(),
                registry, worklistHandler, pendingStartItems, runningActivities,
                scheduledExecutor, rtMgrAvailPollRate );

        // Currently, the same apart from the pending items.
        sharedResumerData = new SharedItemExecutorData( logger, lastRtMgrState,
                runtimeManager.getLocalUris(),
                registry, worklistHandler, pendingResumeItems, runningActivities,
                scheduledExecutor, rtMgrAvailPollRate );


        // Registration requires both the configuration flag and runtime manager support.
        // shutdown() uses the same condition to deregister.
        if ( automaticallyResume && runtimeManager instanceof ResumingRuntimeManager ) {
            logger.info( "Running automatic client with automatically resuming." );

            ( (ResumingRuntimeManager)runtimeManager ).registerAutomaticResumer( worklistHandler );
        }

        // start periodic polling of the runtime manager
        rtMgrLogonHandler =
                new RuntimeMgrLogonHandler( getSessionFactory(), runtimeManager, rtMgrAvailPollRate, getURIs(), this, sharedStarterData, sharedResumerData );
        // Everything the submit methods use (executors, shared data, logon handler) exists before
        // the worklist handler starts. The worklist handler starts last because it is the one that
        // submits items.
        rtMgrLogonHandler.start();

        worklistHandler.start();
    }

    @Override
    public void shutdown( boolean emergency ) {
        if ( logger.isLoggable( Level.INFO ) ) {
            String msg;
            if( emergency ) {
                msg = "Emergency shutdown of Automatic Client.";
            } else {
                msg = "Shutting down Automatic Client.";
            }
            logger.info( msg );
        }

        // stop worklist handling in order not to submit any (new) items
        logger.fine( "Stopping worklist handling." );
        // Worklist handling stops first so that no new items reach submit() while the executors
        // are shut down below. Items submitted after shutdown could no longer run.
        worklistHandler.stopWlHandling( false );

        // drop all outstanding items
        logger.info( "Shutting down executors, dropping all outstanding items." );
        // Closing the running collection and interrupting its waiters wakes threads blocked on the
        // running activity limit. Without this, the executors below may never terminate and
        // awaitTermination would keep waiting for them.
        runningActivities.closeAndInterruptWaiters();

        if ( emergency ) {
            executor.shutdownNow();
        } else {
            executor.shutdown();
        }

        // additionally drop all outstanding scheduled (resuming) items
        logger.info( "Shutting down automatic resuming (scheduled) executors, dropping all outstanding scheduled items." );

        if ( emergency ) {
            scheduledExecutor.shutdownNow();
        } else {
            scheduledExecutor.shutdown();
        }

        // wait for termination of the executors before logging off
        ExecutorTools.awaitTermination( scheduledExecutor );
        ExecutorTools.awaitTermination( executor );

        rtMgrLogonHandler.terminate();


        // On emergency shutdown nothing is joined here, so the logon handler may still be running
        // when the logoff below is sent.
        if ( ! emergency ) {// wait for the logon handler to terminate
            try {
                rtMgrLogonHandler.join();

            } catch ( InterruptedException ie ) {
                if ( logger.isLoggable( Level.INFO ) ) {
                    String msg = "Interrupted while waiting for the runtime manager logon handler to terminate. "
                                    + "The handler may still logon at the runtime manager.";
                    logger.log( Level.INFO, msg, ie );
                }
            }
        }

        SessionToken session = createSession();
        QualifiedAgent agent = getSessionFactory().getAuthenticatedAgent().getQualifiedAgent();
        // Uses a fresh session, because the session factory is still in use at this point.
        runtimeManager.logoffAndTerminateActivities( session, agent, true );
        logger.fine( "Logged off from the runtime manager." );

        // Mirrors the registration condition in start().
        if ( automaticallyResume && runtimeManager instanceof ResumingRuntimeManager ) {
            ((ResumingRuntimeManager)runtimeManager).deregisterAutomaticResumer( worklistHandler );
        }

        // The worklist handler is terminated only after the runtime manager logoff and the resumer
        // deregistration. It stays reachable as the registered resumer until that deregistration.
        worklistHandler.terminate();
        logger.fine( "Logged off from worklist manager." );

        if ( ! emergency ) {// wait for the worklist handler to terminate
            try {
                worklistHandler.join();

            } catch ( InterruptedException ie ) {
                String msg = "Interrupted while waiting for the worklist handler to terminate. The worklist handler may still do some work that may fail due to system shutdown.";
                logger.log( Level.INFO, msg, ie );
            }
        }


        if ( logger.isLoggable( Level.INFO ) ) {
            String msg;
            if( emergency ) {
                msg = "Emergency shutdown of Automatic Client finished.";
            } else {
                msg = "Shutting down Automatic Client finished.";
            }
            logger.info( msg );
        }
    }


    @Override
    public boolean submit( ClientWorklistItem item ) {
        // A starter and a session are created on every call, even when the item turns out to be a
        // duplicate and is dropped.
        ItemExecutor itemStarter = new ItemStarter( createSession(), item, sharedStarterData, this );

        boolean ret;

        // The lock on the synchronized wrapper makes contains, add and execute one atomic step.
        // Two submits of an equal item cannot both pass, and removeAll never sees an item that is
        // pending but not yet handed to the executor. The check relies on the equality of
        // ItemExecutor instances, not of the worklist items.
        synchronized ( pendingStartItems ) {
            ret = !pendingStartItems.contains( itemStarter );

            if ( ret ) {
                pendingStartItems.add( itemStarter );
                executor.execute( itemStarter );

            } else {
                String msg = "Item with ID '%s' is pending to be started. Ignoring it this time.";
                logger.finer( String.format( msg, item.getID() ) );
            }
        }

        return ret;
    }

    @Override
    public boolean submit( ClientWorklistItem item, long delay ) {
        // default if automatic resumption is not supported
        boolean ret = false;

        // Returns false when automatic resuming is disabled or the runtime manager is not a
        // ResumingRuntimeManager. In that case the item is neither scheduled nor recorded as
        // pending. This is the same condition that controls the resumer registration in start()
        // and shutdown().
        if ( automaticallyResume && runtimeManager instanceof ResumingRuntimeManager ) {
            ItemExecutor itemResumer = new ItemResumer( createSession(), item, sharedResumerData, this );

            // Same atomic check-and-add as in submit(item), here against the pending resume items.
            synchronized ( pendingResumeItems ) {
                ret = !pendingResumeItems.contains( itemResumer );
                if ( ret ) {
                    pendingResumeItems.add( itemResumer );
                    // The delay is in milliseconds from now.
                    scheduledExecutor.schedule( itemResumer, delay, TimeUnit.MILLISECONDS );

                } else {
                    String msg = "Item with ID '%s' is pending to be resumed. Ignoring it this time.";
                    logger.finer( String.format( msg, item.getID() ) );
                }
            }
        }

        return ret;
    }


    // Lock order is pendingStartItems, then pendingResumeItems. Any other code holding both must
    // take them in this order, or it can deadlock with this method. While both are held, neither
    // submit method can add an item.
    @Override
    public void removeAll() {
        // synchronize on both pending collections such that no items are submitted meanwhile

        // increase the prio of this thread since this is a critical operation should be as fast as possible
        int currPrio = Thread.currentThread().getPriority();
        // One above the worklist handler's priority (workerPriority + 2), capped at
        // Thread.MAX_PRIORITY. With the default of 3, the worker threads run at 3, the handler at
        // 5 and this method at 6.
        int incrPrio = workerPriority + 3;
        incrPrio = Math.min( incrPrio, 10 );
        Thread.currentThread().setPriority( incrPrio );

        synchronized ( pendingStartItems ) {
            synchronized ( pendingResumeItems ) {
                String msg = "Removing all items waiting to be started (amount: %,d). This is probably due to a revision 0 update.";
                logger.fine( String.format( msg, pendingStartItems.size() ) );

                for ( Iterator<ItemExecutor> iterator = pendingStartItems.iterator(); iterator.hasNext(); ) {
                    // Items whose invalidate() returns false stay in the set. Only invalidated
                    // executors are removed.
                    if ( iterator.next().invalidate() ) {
                        iterator.remove();
                    }
                }

                msg = "Removing all items waiting to be resumed (amount: %,d). This is probably due to a revision 0 update.";
                logger.fine( String.format( msg, pendingResumeItems.size() ) );

                for ( Iterator<ItemExecutor> iterator = pendingResumeItems.iterator(); iterator.hasNext(); ) {
                    if ( iterator.next().invalidate() ) {
                        iterator.remove();
                    }
                }
            }
        }

        // The caller's priority is only restored after both locks are released.
        Thread.currentThread().setPriority( currPrio );

        String msg = "Successfully removed all pending items.";
        logger.finer( msg );
    }


    // Linear scan under the read lock, which the running collection requires. Returns the first
    // item whose activity reference equals the given one, or null if none does.
    @Override
    public ClientWorklistItem getRunningWorklistItem( EBPInstanceReference activity ) {

        ClientWorklistItem ret = null;

        // Required by runningActivities for every operation, including iteration.
        Lock lock = runningActivities.getLock().readLock();
        lock.lock();
        try {
            for ( ClientWorklistItem item : runningActivities ) {
                if ( item.getActivityReference().equals( activity ) ) {
                    ret = item;
                    break;
                }
            }

        } finally {
            lock.unlock();
        }

        return ret;
    }

}
