/*
 * Manages event sources and event handlers and also acts as an automatic client that starts
 * process instances and activities. Sources and handlers live in maps keyed by event type and
 * source type, and one reentrant read/write lock guards all of them. Adding a source wires in the
 * handlers already registered for its pair, and adding a handler wires it into the sources already
 * present. Polling sources are scheduled on a pool, sharing sources attach to a shared polling
 * source that is found or created on demand, and other sources run once on that pool. init builds
 * the executors, loads preregistered sources and handlers from configuration and creates the
 * worklist handler; start starts it, and shutdown stops it, removes every source and drains the
 * executors.
 */
package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractNonPrivilegedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.automaticclient.AbstractWorklistHandler;
import de.bellero.adept2.core.automaticclient.OneWorkItemExecutorService;
import de.bellero.adept2.core.automaticclient.WorklistItemPriorityComparator;
import de.bellero.adept2.core.eventmanager.ActivityEventManager;
import de.bellero.adept2.core.eventmanager.EventManager;
import de.bellero.adept2.core.eventmanager.InstanceStartEventManager;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.core.runtimeservice.RemoteActivityStarting;
import de.bellero.adept2.core.runtimeservice.RemoteProgressMonitor;
import de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.model.events.sources.EventSource;
import de.bellero.adept2.model.events.sources.PollingSource;
import de.bellero.adept2.model.events.sources.SharedPollingSource;
import de.bellero.adept2.model.events.sources.SharingSource;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.ObjectCounting;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.reflection.ReflectionTools;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;
import de.bellero.adept2.util.threading.executor.ScheduledObjectOneWorkExecutor;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.Triple;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * The implementation of the EventManager's core functionality.
 * <p>
 * The configuration parameters are the following:
 * <ul>
 * <li>CreateWorklistRetryDelay ... The delay in ms to wait before creating a worklist again if this fails.</li>
 * <li>CreateWorklistSilentCount ... The number of retries for creating (retrieving) a client worklist before logging
 * the exception as critical.</li>
 * <li>HandlerQueueLimit ... The number of tasks in the executor queue that are allowed before warnings will be
 * logged.</li>
 * <li>HandlerPriority ... The priority of the event handling threads used by various sources.</li>
 * <li>HandlerMinPoolSize ... The minimal number of executor threads for handling events concurrently by various
 * sources.</li>
 * <li>LibDirectory ... The name of the directory providing the JDBC libraries. This is actually the directory
 * containing a directory named 'jdbc4' which in turn contains the JDBC drivers.</li>
 * <li>MinPoolSize ... The minimal number of polling threads.</li>
 * <li>PingWLM ... The time span in ms after which the worklist manager is pinged to check whether it is still
 * available. If not, reconnecting will be tried in the same time span.</li>
 * <li>PollerPriority ... The priority of the worker threads. The worklist handler thread responsible for worklist
 * updates will have a priority higher by 2.</li>
 * <li>ServiceTypesForEvents ... The type names of services that are required for the configured or dynamically added
 * event sources and/or handlers. This ensures that these services are available while shutting down the event
 * manager.</li>
 * </ul>
 */
@ConfigurationDescription(properties = {
	@Property(name = AbstractEventManager.CONF_LIB_DIRECTORY, defaultValue = "${arflow:arflow.libdir}", description = "The name of the directory providing the JDBC libraries. This is actually the directory containing a directory named 'jdbc4' which in turn contains the JDBC drivers."),
	@Property(name = AbstractEventManager.CONF_SERVICE_TYPES_FOR_EVENTS, description = "The type names of services that are required for the configured or dynamically added event sources and/or handlers. This ensures that these services are available while shutting down the event manager."),
	@Property(name = AbstractEventManager.CONF_ADD_EVENT_SOURCE_RETRY_COUNT, type = Property.Type.INT, defaultValue = "10", description = "The number of retries for adding an event source."),
	@Property(name = AbstractEventManager.CONF_ADD_EVENT_SOURCE_RETRY_DELAY, type = Property.Type.LONG, defaultValue = "20000", description = "The time in milliseconds to wait before retrying to add an event source."),
	@Property(name = AbstractEventManager.CONF_MIN_POOL_SIZE, type = Property.Type.INT, defaultValue = "5", description = "The minimal number of executor threads for polling events. At least 1 will be used. The same amount will also be used for adding event sources."),
	@Property(name = AbstractEventManager.CONF_USE_ONE_WORK_EXECUTOR, type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether to use the one-work executor which prevents duplicate worklist item handling. Set this to false to get the old and deprecated behaviour. This will be removed in a future version."),
	@Property(name = AbstractEventManager.CONF_QUEUE_LIMIT_POOL_STATISTICS, type = Property.Type.INT, defaultValue = "-1", description = "The total amount of tasks being the threshold for logging pool statistics. The default is to use core and max pool size."),
	@Property(name = AbstractEventManager.CONF_MIN_LOG_LEVEL_POOL_STATISTICS, defaultValue = "ALL", description = "The log level which need to be reached for logging pool statistics. Pool statistics logs with a lower log level will be ignored."),
        @Property(name = "PingWLM", type = Property.Type.INT, defaultValue = "5000", description = "The time span in milliseconds after which the worklist manager is pinged to check whether it is still available. If not, reconnecting will be tried in the same time span."),
        @Property(name = "ReconnectWLM", type = Property.Type.LONG, defaultValue = "600000", description = "The time span in milliseconds after which reconnecting to the worklist manager is forced if no push update was received yet."),
        @Property(name = "ReconnectLogLevel", type = Property.Type.STRING, defaultValue = "INFO", description = "The log level to log that no push update was  received yet."),
        @Property(name = AbstractEventManager.CONF_CREATE_WORKLIST_SILENT_COUNT, type = Property.Type.INT, defaultValue = "10", description = "The number of retries for creating (retrieving) a client worklist before logging the exception as critical."),
        @Property(name = AbstractEventManager.CONF_CREATE_WORKLIST_RETRY_DELAY, type = Property.Type.LONG, defaultValue = "20000", description = "The time in milliseconds to wait before retrying to create (retrieve) a client worklist."),
        @Property(name = AbstractEventManager.CONF_POLLER_PRIORITY, type = Property.Type.INT, defaultValue = "3", description = "The priority of the worker threads. The worklist handler thread responsible for worklist updates will have a priority higher by 2."),
        @Property(name = AbstractEventManager.CONF_HANDLER_MIN_POOL_SIZE, type = Property.Type.INT, defaultValue = "5", description = "The minimal number of executor threads for handling events concurrently by various sources."),
        @Property(name = AbstractEventManager.CONF_HANDLER_PRIORITY, type = Property.Type.INT, defaultValue = "5", description = "The priority of the event handling threads used by various sources."),
 @Property(name = AbstractEventManager.CONF_HANDLER_QUEUE_LIMIT, type = Property.Type.INT, defaultValue = "25", description = "The number of tasks in the executor queue that are allowed before warnings will be logged."),
 @Property(name = "UpdateInterval", type = Property.Type.LONG, defaultValue = "1000", description = "The interval for pushed updates in ms."),
 @Property(name = "ResumeOnly", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether the automatic client should just resume items but not start new items. This allows to drain the work of this automatic client.") })
public class AbstractEventManager extends AbstractNonPrivilegedService
        implements ActivityEventManager, InstanceStartEventManager {

	// Used in two ways: as the last segment of configuration keys that list preregistered handlers
	// (eventType.sourceType.EventHandler), and as the plugin type name under which handler plugins
	// are looked up in the registry.
	public static final String PREREGISTERED_EVENT_HANDLER = "EventHandler";

	public static final String CONF_LIB_DIRECTORY = "LibDirectory";
	protected final String libDirectory;

	public static final String CONF_SERVICE_TYPES_FOR_EVENTS = "ServiceTypesForEvents";

	public static final String CONF_ADD_EVENT_SOURCE_RETRY_COUNT = "AddEventSourceRetryCount";
	// Handed to the worklist handler built in init, together with the retry delay below.
	protected final int addEventSourceRetryCount;

	public static final String CONF_ADD_EVENT_SOURCE_RETRY_DELAY = "AddEventSourceRetryDelay";
	protected final long addEventSourceRetryDelay;

	public static final String CONF_MIN_POOL_SIZE = "MinPoolSize";
	// Also used as both the core and the maximum size of the one-work adder executor.
	protected final int minPoolSize;

	public static final String CONF_USE_ONE_WORK_EXECUTOR = "UseOneWorkExecutor";
	// Chooses between the one-work adder executor with OneWorkWorklistHandler and the plain
	// WorklistHandler. Every use of addService is guarded by this flag because addService stays
	// null when the flag is false.
	protected final boolean useOneWorkExecutor;

	protected static final String CONF_QUEUE_LIMIT_POOL_STATISTICS = "QueueLimitPoolStatistics";
	protected final int queueLimitPoolStatistics;

	public static final String CONF_MIN_LOG_LEVEL_POOL_STATISTICS = "MinLogLevelPoolStatistics";
	// Parsed with Level.parse, so an unknown level name in the configuration makes construction
	// fail with an IllegalArgumentException.
	protected final Level minLogLevelPoolStatistics;

	// Read from the PingWLM, ReconnectWLM and ReconnectLogLevel properties, which have no name
	// constants; all three are handed to the worklist handler.
	protected final long pingWLMInterval;

	protected final long reconnectWLMInterval;

	protected final Level reconnectLogLevel;

	public static final String CONF_CREATE_WORKLIST_SILENT_COUNT = "CreateWorklistSilentCount";
	protected final int createWorklistSilentCount;

	public static final String CONF_CREATE_WORKLIST_RETRY_DELAY = "CreateWorklistRetryDelay";
	protected final long createWorklistRetryDelay;

	public static final String CONF_POLLER_PRIORITY = "PollerPriority";
	// Also sets the worklist handler thread's priority to this value plus 2, capped at
	// Thread.MAX_PRIORITY; with the default of 3 the handler runs at 5.
	protected final int pollerPriority;

	public static final String CONF_HANDLER_MIN_POOL_SIZE = "HandlerMinPoolSize";
	protected final int handlerMinPoolSize;

	public static final String CONF_HANDLER_PRIORITY = "HandlerPriority";
	protected final int handlerPriority;

	public static final String CONF_HANDLER_QUEUE_LIMIT = "HandlerQueueLimit";
	// Given to ExecutorTools.createExecutor together with the handler pool size when
	// handlerService is built.
	protected final int handlerQueueLimit;

	// Handed to the worklist handler in init.
	protected final boolean resumeOnly;
        // Push interval in ms for the worklist update configuration created in init.
        protected final long updateInterval;
	/**
	 * The minimal initial delay in ms before polling an event source with a start time.
	 */
	protected static final long MINIMAL_DELAY = 5000;

	// These service and factory references are resolved from the registry in init and are unset
	// before it, so methods that use them need init to have run.
	protected ExecutionFactory exmFactory;
	protected FilterFactory filterFactory;
	protected RuntimeService runtimeService;
	protected ProcessManager pm;
	protected InstanceControl instanceControl;
	// The execution manager's ActivityStarting, through which selectActivity and deselectActivity
	// go.
	protected ActivityStarting activitySelecting;
        protected OrgModelManager omm;

	/** A scheduled executor service for polling event sources. */
	protected LoggingScheduledThreadPoolExecutor pollService;

	// Created only when useOneWorkExecutor is true and null otherwise. It is handed to
	// OneWorkWorklistHandler, orders pending work with WorklistItemPriorityComparator and is shut
	// down with the other executors.
	protected ScheduledObjectOneWorkExecutor<WorklistItem> addService;

	/** An executor service for handling shared events. */
	protected ExecutorService handlerService;

	// Created in init and started in start. It is stopped in shutdown and also joined there on
	// orderly shutdown. It is null if init failed before creating it.
	protected AbstractWorklistHandler worklistHandler;

	// Guards sources, sourceCount, futures, sharedSources, handler and handlerSource. It is
	// reentrant, so removeAllSources and the recursive add or remove of shared sources can take
	// the write lock again on the same thread.
	protected final ReadWriteLock dataLock;

	/**
	 * The currently active event sources. The key of the internal map is the source ID.
	 */
	protected final Map<Pair<String, String>, Map<String, EventSource<?>>> sources;

	/**
	 * The amount of currently active event sources. That is how many event sources (via event type, source type, source ID) are still
	 * present.
	 */
	protected final ObjectCounting<Triple<String, String, String>> sourceCount;

	// The scheduled polling task of each polling source with a positive poll time, kept so that
	// removeEventSource can cancel it; cancel(false) lets a poll already running finish.
	protected final Map<PollingSource<?>, ScheduledFuture<?>> futures;

	// Shared polling sources that sharing sources may attach to. A shared source is tracked here
	// only when its poll time is positive, because it is added inside the scheduling branch of
	// addEventSource.
	protected final Collection<SharedPollingSource<?>> sharedSources;

	/**
	 * The registered handlers. The order is the order in which the handlers should be notified. The key is the event type, source type pair
	 * of the source for which the handler is registered.
	 */
	protected final Map<Pair<String, String>, List<EventHandler>> handler;

	/**
	 * The handlers that were added to the contained collection of sources with a certain event type, source type pair.
	 */
	protected final Map<EventHandler, Collection<EventSource<?>>> handlerSource;

        // Services every event manager needs at startup, joined in front of the subclass's list;
        // runtimeReqServ is the empty counterpart for runtime requirements.
        private static final String[] startupReqServ = { "RuntimeService", "ProcessManager", "ExecutionManager", "WorklistManager" };

        private static final String[] runtimeReqServ = new String[0];

	// Maps a configured plugin type name, which also serves as the event type and as a
	// configuration key prefix, to its Event class. init replaces it with an unmodifiable map.
	protected Map<String, Class<? extends Event>> supportedEventTypes;

	protected AbstractEventManager(Configuration conf, Registry registry, String[] startupRequiredServices,
	        String[] runtimeRequiredServices)
	        throws ConfigurationException {
		// Passes null for the supported events, so init derives them only from the configured
		// EventSource plugin types.
		this(conf, registry, mergeEventRequiredServices(conf, startupRequiredServices), runtimeRequiredServices, null);
	}

	// Builds the union of the given startup services and the configured ServiceTypesForEvents, so
	// that these services stay available while shutting down. Duplicates collapse and non-string
	// or empty entries (the empty default) are ignored.
	protected static String[] mergeEventRequiredServices(Configuration conf, String[] startupRequiredServices) {
		Collection<String> reqServ = ArrayTools.toSet(startupRequiredServices);
		for (Object o : conf.getList(CONF_SERVICE_TYPES_FOR_EVENTS)) {
			if (o instanceof String && !((String) o).isEmpty()) {
				reqServ.add((String) o);
			}
		}
		return reqServ.toArray(new String[reqServ.size()]);
	}

	@Deprecated(since = "14.4.0", forRemoval = true)
	protected AbstractEventManager(Configuration conf, Registry registry, String[] startupRequiredServices,
	        String[] runtimeRequiredServices, Map<String, Class<? extends Event>> supportedEvents)
	        throws ConfigurationException {
                super(conf, registry, ArrayTools.join(startupReqServ, startupRequiredServices), ArrayTools
                .join(runtimeReqServ, runtimeRequiredServices),
                EventManager.class);
		libDirectory = conf.getString(CONF_LIB_DIRECTORY);

		addEventSourceRetryCount = conf.getInt(CONF_ADD_EVENT_SOURCE_RETRY_COUNT);
		addEventSourceRetryDelay = conf.getLong(CONF_ADD_EVENT_SOURCE_RETRY_DELAY);

		// Example: a configured MinPoolSize of 0 or -3 becomes 1, so there is always at least one
		// polling thread.
		minPoolSize = Math.max(conf.getInt(CONF_MIN_POOL_SIZE), 1);
		// These three settings are read from the inherited configuration field rather than from
		// the conf parameter.
		useOneWorkExecutor = configuration.getBoolean(CONF_USE_ONE_WORK_EXECUTOR);
		queueLimitPoolStatistics = configuration.getInt(CONF_QUEUE_LIMIT_POOL_STATISTICS);
		minLogLevelPoolStatistics = Level.parse(configuration.getString(CONF_MIN_LOG_LEVEL_POOL_STATISTICS));

		pingWLMInterval = conf.getLong("PingWLM");
		reconnectWLMInterval = conf.getLong("ReconnectWLM");
		reconnectLogLevel = Level.parse(conf.getString("ReconnectLogLevel"));
		createWorklistSilentCount = conf.getInt(CONF_CREATE_WORKLIST_SILENT_COUNT);
		createWorklistRetryDelay = conf.getInt(CONF_CREATE_WORKLIST_RETRY_DELAY);
		pollerPriority = conf.getInt(CONF_POLLER_PRIORITY);
		handlerMinPoolSize = conf.getInt(CONF_HANDLER_MIN_POOL_SIZE);
		handlerPriority = conf.getInt(CONF_HANDLER_PRIORITY);
		handlerQueueLimit = conf.getInt(CONF_HANDLER_QUEUE_LIMIT);
		resumeOnly = conf.getBoolean("ResumeOnly");
                updateInterval = conf.getLong("UpdateInterval");

		// The collections are plain HashMap and HashSet instances; thread safety for them comes
		// only from dataLock.
		dataLock = new ReentrantReadWriteLock();
		sources = new HashMap<>();
		sourceCount = new ObjectCounting<>();
		futures = new HashMap<>();
		sharedSources = new HashSet<>();
		handler = new HashMap<>();
		handlerSource = new HashMap<>();
		// Null when construction comes through the non-deprecated constructor; init merges this
		// map with the plugin-derived types.
		supportedEventTypes = supportedEvents;
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);
                // This one session serves every registry lookup in init, while the preregistered
                // sources and handlers each open a session of their own.
                SessionToken session = createSession();

		exmFactory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		filterFactory = registry.getModelFactory("FilterFactory", FilterFactory.class);
		runtimeService = registry.getServiceOfType(session, "RuntimeService",
		        RuntimeService.class);
		pm = registry.getServiceOfType(session, "ProcessManager", ProcessManager.class);
		// The execution manager itself is not kept; only its InstanceControl and ActivityStarting
		// parts are stored.
		ExecutionManager exMgr = registry.getServiceOfType(session, "ExecutionManager", ExecutionManager.class);
                omm = registry.getServiceOfType(session, "OrgModelManager", OrgModelManager.class);
		instanceControl = exMgr.getInstanceControl();
		activitySelecting = exMgr.getActivityStarting();

		// Being unmodifiable, the map that addPreregistered iterates cannot be altered by callers
		// of getSupportedEventTypes.
		supportedEventTypes = Collections.unmodifiableMap(mergeSupportedEventTypes(session, registry, supportedEventTypes));

		Adept2ThreadFactory factory = new Adept2ThreadFactory("EventPoller", pollerPriority, logger);
		// The polling pool has minPoolSize threads created by a thread factory labelled
		// EventPoller at pollerPriority.
		pollService = ExecutorTools.createScheduledExecutor(minPoolSize, factory, true);

		if (useOneWorkExecutor) {
			// The core and maximum pool size both equal minPoolSize, and pending items are ordered
			// by WorklistItemPriorityComparator.
			addService = new OneWorkItemExecutorService(minPoolSize, minPoolSize, pollerPriority, 0,
			        new WorklistItemPriorityComparator(), "EventSourceAdder", this, queueLimitPoolStatistics,
			        minLogLevelPoolStatistics);
		} else {
			addService = null;
		}

		factory = new Adept2ThreadFactory("SharedEventHandler", handlerPriority, logger);
		// A separate pool for shared event handling, sized by handlerMinPoolSize and given
		// handlerQueueLimit as its queue warning threshold.
		handlerService = ExecutorTools.createExecutor(handlerMinPoolSize, factory, true, handlerQueueLimit);
                WorklistManager wlm = registry.getServiceOfType(session, "WorklistManager", WorklistManager.class);
                WorklistModelFactory wmf = registry.getModelFactory("WorklistModelFactory",
                        WorklistModelFactory.class);
                FilterFactory ff = registry.getModelFactory("FilterFactory", FilterFactory.class);
                // The worklist handler receives push updates every updateInterval ms, restricted
                // by the filter from WorklistFilters.noTopLevelInstances.
                Filter worklistFilter = WorklistFilters.noTopLevelInstances(ff);
                WorklistUpdateConfiguration updateConfiguration = wmf.createPushWorklistConfiguration(updateInterval,
                        worklistFilter);
                // successful is set only after every step in the try has passed. Any exception or
                // error leaves it false, so the finally block runs an emergency shutdown to stop
                // the executors already created, and the exception still reaches the caller.
                boolean successful = false;

                try {
                        // Preregistered sources are added before the worklist handler exists, and
                        // polling ones are scheduled at once.
                        addPreregistered(configuration);
			if (useOneWorkExecutor) {
				worklistHandler = new OneWorkWorklistHandler(wlm, updateConfiguration, pingWLMInterval,
				        createWorklistSilentCount, createWorklistRetryDelay, resumeOnly, addEventSourceRetryCount,
				        addEventSourceRetryDelay, this, registry, addService, reconnectWLMInterval, reconnectLogLevel);
			} else {
				worklistHandler = new WorklistHandler(wlm, updateConfiguration, pingWLMInterval,
				        createWorklistSilentCount, createWorklistRetryDelay, resumeOnly, addEventSourceRetryCount,
				        addEventSourceRetryDelay, this, registry, reconnectWLMInterval, reconnectLogLevel);
			}
			// Example: with pollerPriority 9 the handler gets 10 rather than 11.
			worklistHandler.setPriority(Math.min(pollerPriority + 2, Thread.MAX_PRIORITY));

			successful = true;
		} finally {
			if (!successful) {
                                // Shutdown everything that already exists.
                                shutdown(true);
			}
                }
        }

        @Override
        public void start() throws AbortServiceException {
                super.start();
                // The worklist handler thread is started only here, after the base service has
                // started, not in init.
                worklistHandler.start();
        }

        @Override
        public void shutdown(boolean emergency) {
                awaitActiveSessions(emergency);

		// worklistHandler is null when init failed before creating it, since init then calls
		// shutdown(true).
		if (worklistHandler != null) {
			worklistHandler.stopWlHandling(true);
		}
                // Sources are removed while the executors are still running, so their futures are
                // cancelled and pollers terminated before the pools shut down.
                removeAllSources();

                // Emergency mode uses shutdownNow, which interrupts running tasks and drops queued
                // ones; otherwise shutdown lets queued and running tasks finish.
                if (emergency) {
			pollService.shutdownNow();
			if (useOneWorkExecutor) {
				addService.shutdownNow();
			}
			handlerService.shutdownNow();
		} else {
			pollService.shutdown();
			if (useOneWorkExecutor) {
				addService.shutdown();
			}
			handlerService.shutdown();
		}

                // The handler thread is joined only on orderly shutdown; an interrupt during the
                // wait is logged and shutdown carries on.
                if (!emergency && worklistHandler != null) {
                        try {
                                worklistHandler.join();
                        } catch (InterruptedException ie) {
                                String msg = "Interrupted while waiting for the worklist handler to terminate. The worklist handler may still do some work that may fail due to system shutdown.";
                                logger.log(Level.INFO, msg, ie);
                        }
                }
                // The base service is shut down before the pools are awaited, and each pool is
                // then awaited in turn.
                super.shutdown(emergency);
		ExecutorTools.awaitTermination(pollService);
		if (useOneWorkExecutor) {
			ExecutorTools.awaitTermination(addService);
		}
		ExecutorTools.awaitTermination(handlerService);
        }

	@Deprecated(since = "14.4.0", forRemoval = true)
	private Map<String, Class<? extends Event>> mergeSupportedEventTypes(SessionToken session, ServiceAccess sa,
	        Map<String, Class<? extends Event>> supportedEvents) {
		// Plugin-derived types come first and the handed-in map is applied on top. Example: if
		// plugins yield {A→E1} and the caller passes {A→E2, B→E3}, the result is {A→E2, B→E3}.
		Map<String, Class<? extends Event>> ret = getSupportedEventTypes(session, sa);
		if (supportedEvents != null) {
			// If not null, these are the handed in supported event types of the calling service.
			// Override and overwrite whatever has been found.
			ret.putAll(supportedEvents);
		}
		return ret;
        }

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Map<String, Class<? extends Event>> getSupportedEventTypes(SessionToken session, ServiceAccess sa) {
		Map<String, Class<? extends Event>> ret = new HashMap<>();
		Map<String, Class<?>> sourceTypes = sa.getConfiguredPluginTypes(session);

		for (Map.Entry<String, Class<?>> sourceType : sourceTypes.entrySet()) {
			Class<?> pluginType = sourceType.getValue();
			if (EventSource.class.isAssignableFrom(pluginType)) {
				// The map for EventSource holds its type variables. The raw casts are needed
				// because the reflection helper's result is untyped here.
				Map<TypeVariable<?>, Type> typeParams = (Map) ReflectionTools.getGenericParents(pluginType).get(EventSource.class);

				if (typeParams != null) {
					// EventSource has one type parameter, so the first value is the event class; a
					// null value resets typeParams so that the log below reports it.
					Class<? extends Event> eventCls = (Class) typeParams.values().iterator().next();
					if (eventCls != null) {
						ret.put(sourceType.getKey(), eventCls);
					} else {
						// No event class determinable for this plugin type.
						typeParams = null;
					}
				}

				if (typeParams == null && logger.isLoggable(Level.INFO)) {
					// Log configured plugin types which do not have a type parameter EventSource<T> for some T.
					String msg = "Cannot determine value of type parameter Event<T> for event source type '%1$s' configured as plugin type. "
					        + "Maybe the corresponding type parameter is not set properly within the event source type class (and transitive classes and interfaces).";
					msg = String.format(msg, sourceType.getKey());
					logger.info(msg);
				}
			}
		}
		return ret;
	}

	/**
	 * Retrieve and add the preregistered event sources and handler.
	 * 
	 * @param conf The configuration for the internal types mapping to EventManager service.
	 * @throws ServiceNotKnownException If the respective services cannot be determined.
	 * @throws ConfigurationException If a configuration error occurs.
	 */
	protected void addPreregistered(Configuration conf) throws ServiceNotKnownException, ConfigurationException {
		// Each supported event type is used as a key prefix. Configuration.getKeys(prefix) yields
		// every key below it, such as E.S.Instances or E.S.EventHandler.
		for (String eventTypes : supportedEventTypes.keySet()) {
			addPreregistered(conf, conf.getKeys(eventTypes));
		}
	}

	/**
	 * Retrieve and add the preregistered event sources and handlers.
	 * 
	 * @param conf The configuration for the internal types mapping to EventManager service.
	 * @param sourceTypes An iterator of preregistered event source types for the same event type.
	 * @throws ServiceNotKnownException If the respective services cannot be determined.
	 * @throws ConfigurationException If a configuration error occurs.
	 */
	protected void addPreregistered(Configuration conf, Iterator<String> sourceTypes) throws ServiceNotKnownException, ConfigurationException {
		while (sourceTypes.hasNext()) {
			String key = sourceTypes.next();
			// Pattern.quote is needed because split takes a regex, and a bare '.' would match
			// every character. Only keys with exactly three segments (eventType.sourceType.suffix)
			// are acted on; others are skipped.
			String[] keys = key.split(Pattern.quote("."));
			if (keys.length == 3 && PREREGISTERED_EVENT_HANDLER.equals(keys[2])) {
				List<String> regHandler = ConfigurationTools.getList(conf, key);
				String msg = "Adding preregistered event handler '%s' for source type '%s'.";
				logger.finer(String.format(msg, regHandler, key));
				for (int i = 0; i < regHandler.size(); i++) {
					// The list position becomes the handler index, so handlers are inserted at 0,
					// 1, 2 in configured order. Each call opens a fresh session.
					addEventHandler(createSession(), keys[0], keys[1], regHandler.get(i), i);
				}
			}
			if (keys.length == 3 && "Instances".equals(keys[2])) {
				List<String> regSources = ConfigurationTools.getList(conf, key);
				String msg = "Adding preregistered event sources '%s' for source type '%s'.";
				logger.finer(String.format(msg, regSources, key));
				for (String sourceID : regSources) {
					// A source's own settings come from the subset prefixed by its ID at the top
					// level of the configuration, not below the event or source type. For ID X
					// these are the X.* keys, and the expression engine is set on that subset.
					Configuration sourceConf = BelleRoExpressionEngine.setExpressionEngine(conf.subset(sourceID));
					addEventSource(createSession(), keys[0], keys[1], sourceID, sourceConf);
				}
			}
		}
	}

	@Override
	public SessionToken createSession() {
		return super.createSession();
	}

	@Deprecated
	protected LoggingScheduledThreadPoolExecutor getScheduledExecutorService() {
		return pollService;
	}

	public ExecutorService getHandlerExecutorService() {
		return handlerService;
	}

	protected void removeAllSources() {
		// The key sets are copied before iterating because removeEventSource edits sources and may
		// cascade into removing a shared source under another type pair. The write lock is
		// re-entered inside each removeEventSource call.
		dataLock.writeLock().lock();
		try {
			this.logger.fine("Removing all active data sources.");
			SessionToken session = createSession();
			Collection<Pair<String, String>> typePairs = new HashSet<>(sources.keySet());
			for (Pair<String, String> typePair : typePairs) {
				Map<String, EventSource<?>> source = sources.get(typePair);
				// A type pair can vanish mid-loop when a cascade removed its last source, hence
				// the null check.
				if (source != null) {
					Collection<String> sourceIDs = new HashSet<>(source.keySet());
					for (String sourceID : sourceIDs) {
						removeEventSource(session, typePair.getFirst(), typePair.getSecond(), sourceID);
					}
				}
			}
		} finally {
			dataLock.writeLock().unlock();
		}
	}

	@Override
	public Map<String, Class<? extends Event>> getSupportedEventTypes(SessionToken session) {
		// sessionActive and sessionFinished bracket every public method here that takes a session,
		// and the finally block releases the session even when the body throws.
		super.sessionActive(session);
		try {
			// Returns the unmodifiable map set in init; before init it is whatever the constructor
			// stored, which may be null.
			return supportedEventTypes;
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Collection<String> getEventSources(SessionToken session, String eventType, String sourceType) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(eventType, "eventType");
		ArgChecks.notBlank(sourceType, "sourceType");

		super.sessionActive(session);
		try {
			dataLock.readLock().lock();
			try {
				Pair<String, String> typePair = new Pair<>(eventType, sourceType);
				if (sources.containsKey(typePair)) {
					// The result is a read-only view of the live key set, not a copy taken under
					// the lock.
					Collection<String> ret = sources.get(typePair).keySet();
					ret = Collections.unmodifiableCollection(ret);
					return ret;
				} else {
					return Collections.emptySet();
				}
			} finally {
				dataLock.readLock().unlock();
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	// Adds or reuses the source for eventType/sourceType/sourceID. Sources are reference-counted
	// per triple: each call raises the count, and a source already present is returned as is, so N
	// adds need N removes before removeEventSource drops it. A new source is the registry plugin
	// named sourceType under plugin type eventType. It is configured, given the handlers already
	// registered for its pair, and then started according to its kind.
	@Override
	public EventSource<?> addEventSource(SessionToken session, String eventType, String sourceType, String sourceID,
	        Configuration conf)
	        throws ConfigurationException, ServiceNotKnownException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(eventType, "eventType");
		ArgChecks.notBlank(sourceType, "sourceType");
		ArgChecks.notBlank(sourceID, "sourceID");
		ArgChecks.notNull(conf, "conf");

		String msg = "Adding event source '%s/%s/%s'.";
		logger.finer(String.format(msg, eventType, sourceType, sourceID));

		super.sessionActive(session);
		try {
			Pair<String, String> typePair = new Pair<>(eventType, sourceType);
			EventSource<?> ret = null;

			dataLock.writeLock().lock();
			try {
				Triple<String, String, String> triple = new Triple<>(eventType, sourceType, sourceID);
				// Example: the first add of (E,S,X) gives count 1 and builds X. A second add gives
				// count 2, and since X is already in the map, it returns the same object.
				long count = sourceCount.increaseAndGetCount(triple);

				Map<String, EventSource<?>> source;
				if (sources.containsKey(typePair)) {
					source = sources.get(typePair);
				} else {
					source = new HashMap<>(3);
					sources.put(typePair, source);
				}

				if (count > 0 && source.containsKey(sourceID)) {
					msg = "Event source '%s/%s/%s' is already present. Returning it.";
					logger.finer(String.format(msg, eventType, sourceType, sourceID));
					return source.get(sourceID);
				}

				try {
					ret = registry.getConfiguredPlugin(createSession(), this, eventType, EventSource.class, sourceType);
					ret.setConfiguration(conf, sourceID);
				} catch (Throwable t) {
					// A failed creation or configuration does not keep the count raised.
					sourceCount.decreaseAndGetCount(triple);
					throw t;
				}

				source.put(sourceID, ret);

				// Handlers registered earlier for this pair are attached in their list order. Each
				// is recorded in handlerSource so that removeEventHandler can later detach it from
				// this source.
				if (handler.containsKey(typePair)) {
					List<EventHandler> handlerList = handler.get(typePair);
					msg = "Adding preregistered handler '%s' to event source '%s/%s/%s'.";
					logger.finer(String.format(msg, handlerList, eventType, sourceType, sourceID));
					ret.addAll(handlerList);

					Collection<EventSource<?>> srcs;
					for (EventHandler current : handlerList) {
						if (handlerSource.containsKey(current)) {
							srcs = handlerSource.get(current);
						} else {
							srcs = new HashSet<>();
							handlerSource.put(current, srcs);
						}
						srcs.add(ret);
					}
				}

				// If the event source is a polling source, register it at the scheduled executor
				if (ret instanceof PollingSource) {
					PollingSource<?> poller = (PollingSource<?>) ret;

					// A polling source is initialised even when its poll time turns out to be zero
					// or negative; in that case it is never scheduled and gets no future.
					poller.init();

					long pollTime = poller.getPollTime();
					long startPoint = poller.getStartTime();

					if (pollTime > 0) {
						long initDelay;
						// With a start time, the first poll is aligned to the grid startPoint + k
						// * pollTime. Example: pollTime 60,000 and now - startPoint 130,000 give
						// 130,000 % 60,000 = 10,000, so initDelay is 50,000. With now - startPoint
						// at 58,000 the delay would be 2,000, which is below MINIMAL_DELAY, so one
						// period is added to give 62,000.
						if (startPoint >= 0) {
							long now = System.currentTimeMillis();
							// add initDelay to now to make the poll at the next multiple of pollTime
							initDelay = pollTime - (now - startPoint) % pollTime;
							// add pollTime if the delay is too low
							while (initDelay < MINIMAL_DELAY) {
								initDelay += pollTime;
							}
						} else {
							// Without a start time, the first poll comes after MINIMAL_DELAY, or
							// after one period if that is shorter: pollTime 1,000 gives 1,000, and
							// pollTime 60,000 gives 5,000.
							initDelay = Math.min(MINIMAL_DELAY, pollTime);
						}

						msg = "Initialised polling event source '%s/%s/%s' with an initial delay of %,d ms and a poll time of %,d ms.";
						logger.finest(String.format(msg, eventType, sourceType, sourceID, initDelay, pollTime));
						if (poller instanceof SharedPollingSource) {
							msg = "Tracking shared polling event source '%s/%s/%s'.";
							logger.finest(String.format(msg, eventType, sourceType, sourceID));

							sharedSources.add((SharedPollingSource<?>) poller);
						}
						// scheduleAtFixedRate keeps a constant period, and under the
						// ScheduledExecutorService contract a run that throws suppresses all later
						// runs.
						ScheduledFuture<?> future = pollService.scheduleAtFixedRate(poller, initDelay, pollTime, TimeUnit.MILLISECONDS);
						futures.put(poller, future);
					}

				} else if (ret instanceof SharingSource) {
					SharingSource<?> sharing = (SharingSource<?>) ret;
					SharedPollingSource<?> poller = null;

					msg = "Initialised sharing event source '%s/%s/%s'.";
					logger.finest(String.format(msg, eventType, sourceType, sourceID));

					// The first tracked shared source that accepts this sharing source is reused.
					// When several would accept it, the HashSet's iteration order decides which
					// one.
					for (SharedPollingSource<?> mp : sharedSources) {
						if (mp.supportsSharingSource(sharing)) {
							poller = mp;
							break;
						}
					}

					// When nothing matches, a shared source of the type the sharing source names
					// is created. This goes through a recursive addEventSource with a random UUID
					// as the ID and the sharing source's own configuration, re-entering the write
					// lock. The result is cast to SharedPollingSource, so that plugin type must
					// produce one.
					if (poller == null) {
						String pollerID = UUIDTools.createRandomUUID().toString();
						Configuration sharingConf = sharing.getConfiguration();

						poller = (SharedPollingSource<?>) addEventSource(session, sharing.getSharedSourceEventType(),
						        sharing.getSharedSourceType(),
						        pollerID, sharingConf);

						msg = "Created new shared event source '%s/%s/%s' for sharing event source '%s/%s/%s'.";
						logger.finest(String.format(msg, sharing.getSharedSourceEventType(), poller.getType(), poller.getID(), eventType,
						        sourceType, sourceID));
					} else {
						msg = "Reusing shared event source '%s/%s/%s' for sharing event source '%s/%s/%s'.";
						logger.finest(String.format(msg, sharing.getSharedSourceEventType(), poller.getType(), poller.getID(), eventType,
						        sourceType, sourceID));
					}

					// The sharing source records the shared source's ID so that removeEventSource
					// can find it again under the shared type pair.
					poller.addSharingSource(sharing);
					sharing.setSharedSourceId(poller.getID());

					msg = "Registered sharing event source '%s/%s/%s' at shared event source '%s/%s/%s'.";
					logger.finest(String.format(msg, eventType, sourceType, sourceID, sharing.getSharedSourceEventType(), poller.getType(),
					        poller.getID()));
				} else {
					// Sources that neither poll nor share are handed to pollService once, through
					// its two-argument execute.
					pollService.execute(ret, true);
				}
			} finally {
				dataLock.writeLock().unlock();
			}

			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	// Lowers the reference count for the triple and detaches the source only when the count drops
	// below 1. Detaching cancels its scheduled poll and unregisters it from its shared source,
	// removing that shared source once its last sharer is gone. It also drops the source from
	// sharedSources and handlerSource and terminates polling sources. Returns null when the source
	// stays or was not found.
	@Override
	public EventSource<?> removeEventSource(SessionToken session, String eventType, String sourceType, String sourceID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(eventType, "eventType");
		ArgChecks.notBlank(sourceType, "sourceType");
		ArgChecks.notBlank(sourceID, "sourceID");

		String msg = "Removing event source '%s/%s/%s'.";
		logger.finer(String.format(msg, eventType, sourceType, sourceID));

		super.sessionActive(session);
		try {
			EventSource<?> ret = null;
			Pair<String, String> typePair = new Pair<>(eventType, sourceType);

			dataLock.writeLock().lock();
			try {
				Triple<String, String, String> triple = new Triple<>(eventType, sourceType, sourceID);
				long count = sourceCount.decreaseAndGetCount(triple);
				if (count < 1 && sources.containsKey(typePair)) {
					Map<String, EventSource<?>> source = sources.get(typePair);

					ret = source.remove(sourceID);
					// An emptied ID map is removed, so sources holds only pairs with at least one
					// source, and getEventSources returns an empty set for the others.
					if (source.size() < 1) {
						sources.remove(typePair);
					}
				}

				if (ret != null) {
					// futures is keyed by the source object, so only sources scheduled in
					// addEventSource have an entry.
					ScheduledFuture<?> future = futures.remove(ret);
					if (future != null) {
						future.cancel(false);

						msg = "Cancelled scheduled execution of event source '%s/%s/%s'.";
						logger.finest(String.format(msg, eventType, sourceType, sourceID));
					}

					if (ret instanceof SharingSource) {
						msg = "Removing sharing event source '%s/%s/%s'.";
						logger.finest(String.format(msg, eventType, sourceType, sourceID));

						SharingSource<?> sharing = (SharingSource<?>) ret;
						String mpEventType = sharing.getSharedSourceEventType();
						String mpType = sharing.getSharedSourceType();
						String mpId = sharing.getSharedSourceId();
						typePair = new Pair<>(mpEventType, mpType);

						if (sources.containsKey(typePair)) {
							Map<String, EventSource<?>> source = sources.get(typePair);

							if (source.containsKey(mpId)) {
								SharedPollingSource<?> mp = (SharedPollingSource<?>) source.get(mpId);

								msg = "Unregistered sharing event source '%s/%s/%s' from shared event source '%s/%s/%s'.";
								logger.finest(String.format(msg, eventType, sourceType, sourceID, mpEventType, mpType, mpId));

								// A true result, logged as the last sharing source, triggers
								// recursive removal of the shared source. That source was added
								// once under a fresh UUID, so this single remove brings its count
								// below 1.
								if (mp.removeSharingSource(sharing)) {
									msg = "Unregistered last sharing event source '%s/%s/%s' from shared event source '%s/%s/%s'. Removing shared event source.";
									logger.finest(String.format(msg, eventType, sourceType, sourceID, mpEventType, mpType, mpId));

									removeEventSource(session, mpEventType, mpType, mpId);
								}
							}
						}
					}

					// This has no effect for sources not in the set; a shared source removed here
					// is no longer offered to new sharing sources.
					sharedSources.remove(ret);

					List<EventHandler> regHandlers = ret.getEventHandler();
					msg = "Removing handler '%s' of event source '%s/%s/%s'.";
					logger.finest(String.format(msg, regHandlers, eventType, sourceType, sourceID));
					// The source's handlers are looked up in handlerSource, and a handler is
					// dropped from it once no remaining source holds it. The per-pair list in
					// handler is left unchanged.
					if (regHandlers != null) {
						Collection<EventSource<?>> srcs;
						for (EventHandler regHandler : regHandlers) {
							srcs = handlerSource.get(regHandler);
							if (srcs != null) {
								srcs.remove(ret);
								if (srcs.size() < 1) {
									handlerSource.remove(regHandler);

									msg = "Removed handler '%s' of event source '%s/%s/%s'.";
									logger.finest(String.format(msg, regHandler, eventType, sourceType, sourceID));
								}
							}
						}
					}

					// terminate runs after the future was cancelled without interruption, so a
					// poll already in progress may still be running when it is called.
					if (ret instanceof PollingSource) {
						((PollingSource<?>) ret).terminate();

						msg = "Terminated polling of event source '%s/%s/%s'.";
						logger.finest(String.format(msg, eventType, sourceType, sourceID));
					}
				} else {
					msg = "Event source '%s/%s/%s' not found for removal.";
					logger.finer(String.format(msg, eventType, sourceType, sourceID));
				}
			} finally {
				dataLock.writeLock().unlock();
			}
			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public List<String> getEventHandler(SessionToken session, String eventType, String sourceType) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(eventType, "eventType");
		ArgChecks.notBlank(sourceType, "sourceType");

		super.sessionActive(session);
		try {
			dataLock.readLock().lock();
			try {
				Pair<String, String> typePair = new Pair<>(eventType, sourceType);
				List<EventHandler> handlerList = handler.get(typePair);

				if (handlerList != null) {
					// Handler IDs are returned in notification order as an unmodifiable copy, or
					// as an empty list when no handlers are registered for the pair.
					List<String> ret = new ArrayList<>(handlerList.size());

					for (EventHandler regHandler : handlerList) {
						ret.add(regHandler.getID());
					}

					ret = Collections.unmodifiableList(ret);
					return ret;
				}
			} finally {
				dataLock.readLock().unlock();
			}
			return Collections.emptyList();
		} finally {
			super.sessionFinished(session);
		}
	}

	// Looks up the handler plugin by ID through the protected overload; a registry miss surfaces
	// as ServiceNotKnownException.
	@Override
	public EventHandler addEventHandler(SessionToken session, String eventType, String sourceType, String handlerID,
	        int index)
	        throws ServiceNotKnownException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(eventType, "eventType");
		ArgChecks.notBlank(sourceType, "sourceType");
		ArgChecks.notBlank(handlerID, "handlerID");

		super.sessionActive(session);
		try {
			return addEventHandler(session, eventType, sourceType, handlerID, null, index);
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public EventHandler addEventHandler(SessionToken session, String eventType, String sourceType, EventHandler current,
	        int index) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(eventType, "eventType");
		ArgChecks.notBlank(sourceType, "sourceType");
		ArgChecks.notNull(current, "current");

		super.sessionActive(session);
		EventHandler ret = null;
		try {
			try {
				ret = addEventHandler(session, eventType, sourceType, null, current, index);
			} catch (ServiceNotKnownException e) {
				// Cannot occur since no plugin needs to be retrieved for a given handler.
			}
		} finally {
			super.sessionFinished(session);
		}
		return ret;
	}

	// Inserts a handler, given by ID or as an instance, at index in the pair's ordered list. If a
	// handler with the same ID is already listed at another position, it is moved; if it is at the
	// same position, it is returned unchanged. Otherwise the handler is created or taken as given,
	// added at index to every current source of the pair, and recorded in handlerSource. index
	// must lie within the list bounds, or ArrayList.add throws IndexOutOfBoundsException.
	protected EventHandler addEventHandler(SessionToken session, String eventType, String sourceType, String handlerID, EventHandler current,
	        int index)
	        throws ServiceNotKnownException {
		Pair<String, String> typePair = new Pair<>(eventType, sourceType);
		// For a given instance, its own ID replaces handlerID, so duplicate detection always goes
		// by handler ID.
		if (current != null) {
			handlerID = current.getID();
		}

		String msg = "Adding event handler '%s' for '%s/%s' at index %,d.";
		msg = String.format(msg, handlerID, eventType, sourceType, index);
		logger.finer(msg);

		dataLock.writeLock().lock();
		try {
			List<EventHandler> handlerList;
			if (handler.containsKey(typePair)) {
				handlerList = handler.get(typePair);
			} else {
				handlerList = new ArrayList<>();
				handler.put(typePair, handlerList);
			}

			int pos = -1;
			for (int i = 0; i < handlerList.size(); i++) {
				if (handlerID.equals(handlerList.get(i).getID())) {
					pos = i;

					msg = "Event handler '%s' for '%s/%s' is already present at index %,d. Moving it to new index %,d.";
					msg = String.format(msg, handlerID, eventType, sourceType, pos, index);
					logger.finer(msg);

					break;
				}
			}

			EventHandler ret;

			if (pos > -1) {
				if (pos != index) {
					// Moving only reorders this list: pos is reset so that the add below reinserts
					// the handler. Example: for [A, B, C] with B moved to index 0, the remove
					// gives [A, C] and the add gives [B, A, C]. Sources already holding B keep
					// their own order.
					ret = handlerList.remove(pos);
					pos = -1;
				} else {
					// At the same position, pos stays non-negative, so nothing is inserted again.
					ret = handlerList.get(index);
				}
			} else {
				if (current == null) {
					ret = registry.getConfiguredPlugin(createSession(), this, PREREGISTERED_EVENT_HANDLER, EventHandler.class, handlerID);

					msg = "Created new event handler '%s' for '%s/%s' at index %,d.";
					msg = String.format(msg, handlerID, eventType, sourceType, index);
					logger.finest(msg);
				} else {
					ret = current;
				}

				// Only the sources present now are updated here; sources added later pick the
				// handler up from handler in addEventSource.
				Map<String, EventSource<?>> source = sources.get(typePair);
				if (source != null) {
					Collection<EventSource<?>> srcs;
					if (handlerSource.containsKey(ret)) {
						srcs = handlerSource.get(ret);
					} else {
						// The set starts with all current sources; the loop below adds them again,
						// which the HashSet ignores.
						srcs = new HashSet<>(source.values());
						handlerSource.put(ret, srcs);
					}

					for (EventSource<?> src : source.values()) {
						src.addHandler(ret, index);

						srcs.add(src);

						msg = "Added event handler '%s' to '%s/%s/%s'.";
						msg = String.format(msg, handlerID, eventType, sourceType, src.getID());
						logger.finest(msg);
					}
				}
			}

			// pos is negative both for a new handler and for a moved one.
			if (pos < 0) {
				handlerList.add(index, ret);
			}

			msg = "Added event handler '%s' for '%s/%s' at index %,d.";
			msg = String.format(msg, handlerID, eventType, sourceType, index);
			logger.finer(msg);

			return ret;
		} finally {
			dataLock.writeLock().unlock();
		}
	}

	// Removes the first handler with this ID from the pair's list and drops the pair entry when
	// the list becomes empty. It then detaches the handler from every source that handlerSource
	// recorded for it. Returns null without side effects when no such handler is listed.
	@Override
	public EventHandler removeEventHandler(SessionToken session, String eventType, String sourceType, String handlerID) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(eventType, "eventType");
		ArgChecks.notBlank(sourceType, "sourceType");
		ArgChecks.notBlank(handlerID, "handlerID");

		String msg = "Removing event handler '%s' for '%s/%s'.";
		msg = String.format(msg, handlerID, eventType, sourceType);
		logger.finer(msg);

		super.sessionActive(session);
		try {
			EventHandler ret = null;

			Pair<String, String> typePair = new Pair<>(eventType, sourceType);
			dataLock.writeLock().lock();
			try {
				List<EventHandler> handlerList = handler.get(typePair);
				if (handlerList != null && handlerList.size() > 0) {
					Iterator<EventHandler> iterator = handlerList.iterator();
					EventHandler current;

					while (iterator.hasNext()) {
						current = iterator.next();

						if (handlerID.equals(current.getID())) {
							ret = current;
							iterator.remove();

							if (handlerList.size() < 1) {
								handler.remove(typePair);
							}
							break;
						}
					}
				}

				if (ret == null) {
					msg = "Event handler '%s' for '%s/%s' not found for removal.";
					msg = String.format(msg, handlerID, eventType, sourceType);
					logger.finer(msg);

					return null;
				}

				// handlerSource is keyed by the handler object and covers every pair this object
				// was attached to, so all those sources are detached, not only the ones of this
				// pair.
				Collection<EventSource<?>> srcs = handlerSource.remove(ret);
				if (srcs != null) {
					for (EventSource<?> src : srcs) {
						src.removeHandler(handlerID);

						msg = "Removed event handler '%s' for '%s/%s/%s'.";
						msg = String.format(msg, handlerID, eventType, sourceType, src.getID());
						logger.finest(msg);
					}
				}
				return ret;
			} finally {
				dataLock.writeLock().unlock();
			}
		} finally {
			super.sessionFinished(session);
		}
	}

	// A registry plugin lookup with a fresh session: by instance name when one is given, otherwise
	// by plugin type alone.
	public <P> P getPlugin(String pluginTypeName, Class<P> pluginType, String instanceName) throws ServiceNotKnownException {
		P ret;
		if (instanceName != null) {
			ret = registry.getConfiguredPlugin(createSession(), this, pluginTypeName, pluginType, instanceName);
		} else {
			ret = registry.getConfiguredPlugin(createSession(), this, pluginTypeName, pluginType);
		}
		return ret;
	}

	// A simple service name is first turned into the registry's hierarchical instance name for the
	// type; without one, a service of the type is looked up.
	public <S extends ADEPT2Service> S getService(String serviceTypeName, String simpleServName, Class<S> serviceType)
	        throws ServiceNotKnownException {
		S ret;
		if (simpleServName != null) {
			String hierName = registry.getHierarchicalInstanceName(serviceTypeName, simpleServName);
			ret = registry.getService(createSession(), hierName, serviceType);
		} else {
			ret = registry.getServiceOfType(createSession(), serviceTypeName, serviceType);
		}
		return ret;
	}

	// ---------- Performing activities as client
        @Override
        public SimpleSessionContext selectActivity(EBPInstanceReference activity)
                throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
                // Each client call opens its own session. The activity is selected through the
                // execution manager before its session context is fetched in PRODUCTION mode.
                SessionToken session = createSession();
                activitySelecting.selectActivity(session, activity);
                RemoteActivityStarting actStarting = runtimeService.getRemoteActivityStarting();
                SimpleSessionContext ret = actStarting.getSimpleSessionContext(session, activity,
                        ProcessConstants.ExecutionMode.PRODUCTION);

                // The lambda defers formatting the message until FINER is enabled.
                logger.finer(() -> String.format("Selected activity '%s'.", activity));

                return ret;
        }

        @Override
        public void deselectActivity(EBPInstanceReference activity)
                throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
                SessionToken session = createSession();
                activitySelecting.deselectActivity(session, activity);

                logger.finer(String.format("Deselected activity '%s'.", activity));
        }

        @Override
        public SimpleSessionContext getSimpleSessionContext(EBPInstanceReference activity,
                ProcessConstants.ExecutionMode executionMode)
                throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
                SessionToken session = createSession();
                RemoteActivityStarting actStarting = runtimeService.getRemoteActivityStarting();
                SimpleSessionContext ret = actStarting.getSimpleSessionContext(session, activity, executionMode);

                String msg = "Retrieved simple session context for activity '%s'.";
                logger.finer(String.format(msg, activity));

                return ret;
        }

        @Override
        public Pair<SessionToken, SimpleSessionContext> startActivity(EBPInstanceReference activity,
                ProcessConstants.ExecutionMode executionMode)
                throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
                // The new session is returned along with the context, since it is the session the
                // activity was started under.
                Pair<SessionToken, SimpleSessionContext> ret = null;
                SessionToken session = createSession();
                RemoteActivityStarting actStarting = runtimeService.getRemoteActivityStarting();
                SimpleSessionContext context = actStarting.startActivity(session, activity, executionMode, null);
                ret = new Pair<>(session, context);

                String msg = String.format("Started activity '%s' with execution mode '%s'.", activity, executionMode);
                logger.finer(msg);

                return ret;
        }

	@Override
	public RemoteRuntimeEnvironment getRuntimeEnvironment() {
		return runtimeService.getRuntimeEnvironment();
	}

	@Override
	public RemoteProgressMonitor getProgressMonitor() {
		return runtimeService.getProgressMonitor();
	}

	// ---------- Instance Management

	public InstanceControl getInstanceControl() {
		return instanceControl;
	}

	@Override
	public TemplateReference getTemplateReference(SessionToken session, UUID templateID) {
		super.sessionActive(session);
		try {
			return pm.getTemplateManager().getTemplateReference(session, templateID);
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public TemplateReference getLatestTemplateReference(SessionToken session, String processType, boolean checkStarterRule) {
		super.sessionActive(session);
		try {
			// Resolves the latest template for processType through ProcessManagerTools. A null
			// result skips the starter rule check and is returned as null.
			TemplateReference template = ProcessManagerTools.getLatestTemplateVersion(session, processType, pm.getTemplateManager(),
			        filterFactory);

			if (checkStarterRule && template != null) {
			    TemplateStatus status = pm.getTemplateManager().getTemplateStatus(session, template.getID());
			    String starterRule = status.getStarterRule();
			    // The agent checked is the one authenticated for this service's own session
			    // factory, not the agent behind the session argument.
			    QualifiedAgent callingAgent = getSessionFactory().getAuthenticatedAgent().getQualifiedAgent();

                            try {
                                // If the agent is not a member, ServiceAccessControlException is
                                // thrown. Policy resolution and data source failures are logged as
                                // SEVERE and rethrown as InternalServiceException with the cause
                                // kept.
                                if (!omm.getPolicyResolution().isMember(session,
                                                                        callingAgent.getOrgPositionID(),
                                                                        callingAgent.getAgentUserName(),
                                                                        starterRule)) {
                                    String msg = "The event manager does not have the permission to instantiate the template %s.";
                                    logger.warning(msg);
                                    throw new ServiceAccessControlException(String.format(msg, template.getID()));
                                }
                            } catch (PolicyResolutionException e) {
                                String msg = "PolicyResolutionException while resolving the starter rule '%s' of the template status of the template"
                                                + " with ID %s.";
                                msg = String.format(msg, starterRule, template.getID());
                                logger.log(Level.SEVERE, msg, e);
                                throw new InternalServiceException(msg, e);
                            } catch (DataSourceException e) {
                                String msg = "DataSourceException while resolving the starter rule '%s' of the template status of the template"
                                                + " with ID %s.";
                                msg = String.format(msg, starterRule, template.getID());
                                logger.log(Level.SEVERE, msg, e);
                                throw new InternalServiceException(msg, e);
                            }
			}

			return template;
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public InstanceDataContainer createInstanceDataContainer(SessionToken session, UUID templateID) {
		super.sessionActive(session);
		try {
			return instanceControl.createInstanceDataContainer(session, templateID);
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public SerialisablePair<UUID, UUID> startInstance(SessionToken session, UUID templId, InstanceDataContainer dataContainer)
	        throws InvalidTemplateStateException, InvalidDataContainerException {
		super.sessionActive(session);
		try {
			// Only the data container is set on the execution context; the other arguments are
			// null.
			ExecutionContext execContext = exmFactory.getExecutionContext(null, dataContainer, null, null, null);
			SerialisablePair<UUID, UUID> ret = instanceControl.startInstance(session, templId, execContext, null, null);

			if (logger.isLoggable(Level.FINER)) {
				String msg = "Started instance of template ID '%s'.";
				logger.finer(String.format(msg, templId));
			}
			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Creates and starts an instance in one call, for execution managers that lack
	 * {@link #startInstance(SessionToken, UUID, InstanceDataContainer)}.
	 *
	 * @return the ID of the started instance
	 */
	@Override
	public UUID createAndStartInstance(SessionToken session, UUID templId, InstanceDataContainer dataContainer)
	        throws InvalidTemplateStateException, InvalidDataContainerException {
		super.sessionActive(session);
		try {
			// The execution context is built the same way as in startInstance, but the single-call
			// InstanceControl method returns one UUID instead of a pair.
			ExecutionContext execContext = exmFactory.getExecutionContext(null, dataContainer, null, null, null);
			UUID ret = instanceControl.createAndStartInstance(session, templId, execContext, null, null);

			if (logger.isLoggable(Level.FINER)) {
				String msg = "Created and started instance of template ID '%s'.";
				logger.finer(String.format(msg, templId));
			}
			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

}
