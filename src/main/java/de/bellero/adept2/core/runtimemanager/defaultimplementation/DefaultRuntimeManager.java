/*
 * Runs the components of activities in this JVM for the execution manager and is the service entry
 * point that wires together the activity manager, signalling, execution control and synchronous
 * starting. The constructor only reads configuration; init creates the thread group, the two pools
 * and the helpers, and start then starts the helpers in the order they were created. A start or
 * resume registers the activity under a fresh session ID, loads its component into an executor
 * with its contexts, waits for initialisation and lets it run. Any exit before the run records a
 * local termination. Shutdown aborts running activities before stopping the pools and the helpers.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory;
import de.bellero.adept2.core.client.ClientQA;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.runtimemanager.gui.GUIContextUnavailableException;
import de.bellero.adept2.core.runtimemanager.gui.GUIManager;
import de.bellero.adept2.core.runtimemanager.registry.RuntimeRegistry;
import de.bellero.adept2.core.runtimemanager.tools.TerminationTools;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.model.runtimeenvironment.defaultimplementation.DefaultDataContext;
import de.bellero.adept2.model.runtimeenvironment.defaultimplementation.DefaultSessionContext;
import de.bellero.adept2.ui.nullgui.NullGUIContext;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * The runtime manager that executes the activities the execution manager starts on it in this JVM: the
 * {@link RuntimeRegistry} loads each activity's executable component into a {@link DefaultComponentExecutor}, which
 * runs it and hands its termination to the {@link DefaultApplicationSignalling}; that reports it to the execution
 * manager. The {@link RTMgrActivityManager} keeps the running activities, the {@link DefaultExecutionControlManager}
 * controls them and the {@link DefaultSynchronousActivityStarting} starts them for clients that wait for the GUI
 * context.
 */
@ConfigurationDescription(
		properties =
		{
				@Property(name = DefaultRuntimeManager.CONF_DATA_DIRECTORY, defaultValue = "${arflow:arflow.datadir}", description = "The directory where to store the activity terminations that failed to submit to the execution manager."),
				@Property(name = DefaultRuntimeManager.CONF_LIB_DIRECTORY, defaultValue = "${arflow:arflow.libdir}", description = "The directory of the libraries (e.g. JDBC drivers) that the driver manager of the executed components loads."),
				@Property(name = DefaultRuntimeManager.CONF_TERMINATION_TIME, type = Type.LONG, defaultValue = "30000", description = "The total amount of time in milliseconds to wait until an activity terminates after a termination request before escalating to the next level."),
				@Property(name = DefaultRuntimeManager.CONF_JOIN_TIMEOUT, type = Type.LONG, defaultValue = "5000", description = "The time in milliseconds to wait for the thread of a stopped, unresponsive component."),
				@Property(name = DefaultRuntimeManager.CONF_THREAD_GROUP_DESTROY_TIMEOUT, type = Type.LONG, defaultValue = "5000", description = "The time in milliseconds to wait for the threads of a terminated component before its thread group is destroyed."),
				@Property(name = DefaultRuntimeManager.CONF_GUI_CONTEXT_TIMEOUT, type = Type.LONG, defaultValue = "60000", description = "The time in milliseconds a synchronous start waits for the GUI context of the started activity."),
				@Property(name = DefaultRuntimeManager.CONF_SIGNALLING_POOL_SIZE, type = Type.INT, defaultValue = "5", description = "The amount of threads for reporting the terminations of the components to the execution manager."),
				@Property(name = DefaultRuntimeManager.CONF_FAILER_POOL_SIZE, type = Type.INT, defaultValue = "5", description = "The amount of threads for failing activities whose component could not be loaded."),
				@Property(name = DefaultRuntimeManager.CONF_TERMINATION_POOL_SIZE, type = Type.INT, defaultValue = "10", description = "The amount of threads for terminating running activities."),
				@Property(name = DefaultRuntimeManager.CONF_TERMINATION_NOTIFIER_CORE_POOL_SIZE, type = Type.INT, defaultValue = "10", description = "The minimum amount of threads for notifying the activity state listeners."),
				@Property(name = DefaultRuntimeManager.CONF_TERMINATION_NOTIFIER_MAX_POOL_SIZE, type = Type.INT, defaultValue = "20", description = "The maximum amount of threads for notifying the activity state listeners."),
				@Property(name = DefaultRuntimeManager.CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME, type = Type.LONG, defaultValue = "80000", description = "The time in milliseconds to keep a remote iterator alive after creating it and without accessing it."),
				@Property(name = DefaultRuntimeManager.CONF_REM_IT_ALIVE_TIME_EXTENSION, type = Type.LONG, defaultNull = true, description = "The time in milliseconds to extend the time a remote iterator is kept alive after each access. If this is not configured, the initial alive time is used.")
		})
public class DefaultRuntimeManager
		extends AbstractConfigurableAuthenticatedService
		implements RuntimeManager
{
	// Configuration key read in the constructor; the annotation above gives its default. A value
	// that StringTools.hasValue rejects leaves DATA_DIRECTORY null.
	public static final String CONF_DATA_DIRECTORY = "DataDirectory";

	public static final String CONF_LIB_DIRECTORY = "LibDirectory";

	public static final String CONF_TERMINATION_TIME = "TerminationTime";

	public static final String CONF_JOIN_TIMEOUT = "JoinTimeout";

	public static final String CONF_THREAD_GROUP_DESTROY_TIMEOUT = "ThreadGroupDestroyTimeout";

	public static final String CONF_GUI_CONTEXT_TIMEOUT = "GUIContextTimeout";

	public static final String CONF_SIGNALLING_POOL_SIZE = "SignallingPoolSize";

	public static final String CONF_FAILER_POOL_SIZE = "FailerPoolSize";

	public static final String CONF_TERMINATION_POOL_SIZE = "TerminationPoolSize";

	public static final String CONF_TERMINATION_NOTIFIER_CORE_POOL_SIZE = "TerminationNotifierCorePoolSize";

	public static final String CONF_TERMINATION_NOTIFIER_MAX_POOL_SIZE = "TerminationNotifierMaxPoolSize";

	public static final String CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME = "RemItInitAliveTime";

	// Optional key (defaultNull). When it is absent, the constructor falls back to the initial
	// alive time, so with the defaults both times are 80000 ms.
	public static final String CONF_REM_IT_ALIVE_TIME_EXTENSION = "RemItAliveTimeExtension";

	/**
	 * The state and error code an activity fails with when its component cannot be loaded or given its contexts.
	 */
	public static final String COMPONENT_NOT_LOADED = "ADEPT2:RuntimeManager:ComponentNotLoaded";

	// Passed together with COMPONENT_NOT_LOADED both to the local TerminatedActivityState and to
	// activityFailed at the execution manager, so both sides see the same state and code.
	public static final long COMPONENT_NOT_LOADED_CODE = 200001L;

	// Either a configured directory or null, never an empty value; it is handed to the application
	// signalling in init.
	protected final String DATA_DIRECTORY;

	protected final String LIB_DIRECTORY;

	// Used for aborts on shutdown and for terminations on log-off. An urgent shutdown uses a third
	// of it, e.g. 30000 / 3 = 10000 ms with the default.
	protected final long TERMINATION_TIMEOUT;

	// Handed to the execution control manager, which waits this long for the thread of an
	// unresponsive component.
	protected final long JOIN_TIMEOUT;

	// Handed to every component executor created in startOrResumeActivity.
	protected final long THREAD_GROUP_DESTROY_TIMEOUT;

	// Handed to the synchronous activity starting as its wait for the GUI context.
	protected final long GUI_CONTEXT_TIMEOUT;

	// Thread count of the application signalling's reporting pool, set in init.
	protected final int SIGNALLING_POOL_SIZE;

	// Size of the failer pool created in init.
	protected final int FAILER_POOL_SIZE;

	// Size of the terminationService pool created in init and used by
	// logoffAndTerminateActivities.
	protected final int TERMINATION_POOL_SIZE;

	// Together with the next field, passed to the activity manager when it is constructed in init.
	protected final int TERMINATION_NOTIFIER_CORE_POOL_SIZE;

	protected final int TERMINATION_NOTIFIER_MAX_POOL_SIZE;

	// Together with the extension, passed to the execution control manager for its remote
	// iterators.
	protected final long REM_IT_INIT_ALIVE_TIME;

	protected final long REM_IT_ALIVE_TIME_EXTENSION;

	/**
	 * The running activities with their session IDs, states and component executors.
	 */
	protected RTMgrActivityManager activityManager;

	/**
	 * Reports the terminations of the components to the execution manager.
	 */
	protected DefaultApplicationSignalling applicationSignalling;

	/**
	 * Suspends, closes, resets and aborts the running activities.
	 */
	protected DefaultExecutionControlManager execControlManager;

	/**
	 * Starts activities for clients waiting for their GUI context.
	 */
	protected DefaultSynchronousActivityStarting synchronousActivityStarting;

	/**
	 * Loads the executable components.
	 */
	protected RuntimeRegistry runtimeRegistry;

	// Looked up by name in init; it creates the progress monitor that goes into each component's
	// session context.
	protected RuntimeEnvironmentFactory rteFactory;

	/**
	 * The session factories of the clients logged on, by their agents.
	 */
	protected final Map<QualifiedAgent, ClientSessionFactory> clientSessionFactories = new ConcurrentHashMap<>();

	/**
	 * The parent of the thread groups of the component executors.
	 */
	protected ThreadGroup componentThreads;

	/**
	 * Fails the activities whose component could not be loaded, after their start has returned.
	 */
	protected ExecutorService failer;

	/**
	 * Terminates running activities on log-off.
	 */
	protected ExecutorService terminationService;

	/**
	 * Creates the runtime manager with the given configuration.
	 */
	public DefaultRuntimeManager(Configuration config, Registry registry)
			throws ConfigurationException
	{
		// Hands the base service the runtime registry's service name, the execution manager's
		// simple class name and the RuntimeManager interface this service offers.
		super(config, registry, new String[] { "RuntimeRegistry" }, new String[] { ExecutionManager.class.getSimpleName() },
				RuntimeManager.class);
		String dataDir = config.getString(CONF_DATA_DIRECTORY);
		// Only a value that StringTools.hasValue accepts is kept, so helpers never receive an
		// empty directory name.
		DATA_DIRECTORY = StringTools.hasValue(dataDir) ? dataDir : null;
		LIB_DIRECTORY = config.getString(CONF_LIB_DIRECTORY);
		TERMINATION_TIMEOUT = config.getLong(CONF_TERMINATION_TIME);
		JOIN_TIMEOUT = config.getLong(CONF_JOIN_TIMEOUT);
		THREAD_GROUP_DESTROY_TIMEOUT = config.getLong(CONF_THREAD_GROUP_DESTROY_TIMEOUT);
		GUI_CONTEXT_TIMEOUT = config.getLong(CONF_GUI_CONTEXT_TIMEOUT);
		SIGNALLING_POOL_SIZE = config.getInt(CONF_SIGNALLING_POOL_SIZE);
		FAILER_POOL_SIZE = config.getInt(CONF_FAILER_POOL_SIZE);
		TERMINATION_POOL_SIZE = config.getInt(CONF_TERMINATION_POOL_SIZE);
		TERMINATION_NOTIFIER_CORE_POOL_SIZE = config.getInt(CONF_TERMINATION_NOTIFIER_CORE_POOL_SIZE);
		TERMINATION_NOTIFIER_MAX_POOL_SIZE = config.getInt(CONF_TERMINATION_NOTIFIER_MAX_POOL_SIZE);
		REM_IT_INIT_ALIVE_TIME = config.getLong(CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME);
		// The two-argument getLong supplies the fallback when the property is null. For example,
		// with no extension configured and an initial time of 80000, the extension is also 80000.
		REM_IT_ALIVE_TIME_EXTENSION = config.getLong(CONF_REM_IT_ALIVE_TIME_EXTENSION, REM_IT_INIT_ALIVE_TIME);
	}

	@Override
	public void init(URI[] localUris, URI[] proxyUris)
			throws AbortServiceException
	{
		// The base service is initialised first, because the helpers below receive this service,
		// its registry and its session factory.
		super.init(localUris, proxyUris);

		// One parent group for all component executors, so every thread a component creates stays
		// under this group.
		componentThreads = new ThreadGroup("RuntimeManager-Components");
		// Both pools exist before any activity can start. The failer runs the asynchronous
		// activityFailed calls of componentNotLoaded, and the termination service runs the
		// terminations on log-off.
		failer = ExecutorTools.createExecutor(FAILER_POOL_SIZE, "RuntimeManager-FailThread", logger, true);
		terminationService = ExecutorTools.createExecutor(TERMINATION_POOL_SIZE, "RuntimeManager-Termination", logger, true);

		// The activity manager comes first: the signalling, the control and the synchronous starting work on it.
		activityManager = new RTMgrActivityManager(registry, this, TERMINATION_NOTIFIER_CORE_POOL_SIZE,
				TERMINATION_NOTIFIER_MAX_POOL_SIZE);
		applicationSignalling = new DefaultApplicationSignalling(this, registry, activityManager, DATA_DIRECTORY,
				SIGNALLING_POOL_SIZE);
		execControlManager = new DefaultExecutionControlManager(this, registry, activityManager, JOIN_TIMEOUT,
				REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, applicationSignalling);
		synchronousActivityStarting = new DefaultSynchronousActivityStarting(this, registry, GUI_CONTEXT_TIMEOUT,
				activityManager);

		// The runtime registry is fetched with a session of this service. Every later start uses
		// it to override activity instances, hand out activity loggers and load components.
		runtimeRegistry = registry.getServiceOfType(createSession(), "RuntimeRegistry", RuntimeRegistry.class);
		rteFactory = registry.getModelFactory("RuntimeEnvironmentFactory", RuntimeEnvironmentFactory.class);

		// The helpers are initialised in the order they were created; the three that call other
		// services receive this service's session factory.
		activityManager.init();
		applicationSignalling.init(getSessionFactory());
		execControlManager.init(getSessionFactory());
		synchronousActivityStarting.init();
		synchronousActivityStarting.init(getSessionFactory());
	}

	@Override
	public void start()
			throws AbortServiceException
	{
		super.start();

		// The helpers start after the base service and in the same order as in init, so the
		// activity manager is running before the helpers that work on it.
		activityManager.start();
		applicationSignalling.start();
		execControlManager.start();
		synchronousActivityStarting.start();
	}

	@Override
	public void shutdown(boolean urgently)
	{
		// Runs before any abort, with the urgency passed on, so the aborts below follow the calls
		// still in progress.
		awaitActiveSessions(urgently);

		// Running activities are aborted while the signalling still reports their terminations.
		SessionToken session = createSession();
		// Each activity is aborted on its own. A RuntimeException for one is logged and the loop
		// moves on, so one failure does not leave the rest running.
		for (EBPInstanceReference activity : execControlManager.getAllActivities(session).keySet())
		{
			try
			{
				// Urgent: a third of the termination time (10000 ms for the default 30000).
				// Normal: the full time.
				execControlManager.abortActivity(session, activity, urgently ? TERMINATION_TIMEOUT / 3 : TERMINATION_TIMEOUT);
			}
			catch (RuntimeException re)
			{
				String msg = "Could not abort the running activity '%s' while shutting down.";
				logger.log(Level.WARNING, String.format(msg, activity), re);
			}
		}

		// An urgent shutdown interrupts running tasks and drops queued failure and termination
		// tasks, while a normal one lets queued tasks run. In both cases both pools are awaited
		// before the helpers stop.
		if (urgently)
		{
			failer.shutdownNow();
			terminationService.shutdownNow();
		}
		else
		{
			failer.shutdown();
			terminationService.shutdown();
		}
		ExecutorTools.awaitTermination(failer);
		ExecutorTools.awaitTermination(terminationService);

		// The helpers stop in the reverse order of their start, so the activity manager they all
		// use goes last, after the signalling has reported the aborts.
		synchronousActivityStarting.shutdown(urgently);
		execControlManager.shutdown(urgently);
		applicationSignalling.shutdown(urgently);
		activityManager.shutdown(urgently);

		super.shutdown(urgently);
	}

	/**
	 * Activities are started on this runtime manager, not notified.
	 */
	@Override
	public boolean preferAutoStartNotification()
	{
		return false;
	}

	/**
	 * Keeps the session factory of the client; the components of its agent's activities get their sessions from it.
	 */
	@Override
	public void logon(SessionToken session, ClientSessionFactory csf)
	{
		// Like every entry point, the call is bracketed by sessionActive and sessionFinished; the
		// finally records the end even if put throws.
		super.sessionActive(session);
		try
		{
			// The map is keyed by the top-level agent of the session, so a second logon of the
			// same agent replaces its factory. ConcurrentHashMap rejects a null csf with
			// NullPointerException.
			clientSessionFactories.put(getTopLevelAgent(session), csf);
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void updateClientSessionFactory(SessionToken session, ClientSessionFactory csf)
	{
		// Identical to logon: the agent's entry is simply overwritten with the new factory.
		logon(session, csf);
	}

	@Override
	public Map<EBPInstanceReference, NodeState> logoffAndTerminateActivities(SessionToken session, QualifiedAgent agent,
			boolean forceTermination)
	{
		super.sessionActive(session);
		try
		{
			// The running activities are terminated through the control manager on the termination
			// pool within TERMINATION_TIMEOUT, with forceTermination passed on. The returned map
			// holds a node state for each activity.
			Map<EBPInstanceReference, NodeState> ret = TerminationTools.terminateRunningActivities(session,
					getSessionFactory(), getURIs(), execControlManager, TERMINATION_TIMEOUT, forceTermination, logger,
					terminationService, this);
			// Removes the factory of the agent argument, not of the session's top-level agent.
			// This happens only after termination has returned, so an exception above leaves the
			// entry in place.
			clientSessionFactories.remove(agent);
			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void startActivity(SessionToken session, EBPInstanceReference activity, ExecutionContext ec)
			throws AgentUnknownException
	{
		super.sessionActive(session);
		try
		{
			// false marks a fresh start: no savepoint is read, and the activity manager is told
			// the activity was not resumed.
			startOrResumeActivity(session, activity, ec, false);
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void resumeActivity(SessionToken session, EBPInstanceReference activity, ExecutionContext ec)
			throws AgentUnknownException
	{
		super.sessionActive(session);
		try
		{
			// true makes startOrResumeActivity read the last savepoint from the data container and
			// pass it to the component.
			startOrResumeActivity(session, activity, ec, true);
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	/**
	 * The two-phase commit of activities is not supported (as in the runtime service); the calls are only logged.
	 */
	@Override
	public Vote prepareCommit(SessionToken session, EBPInstanceReference activity)
	{
		super.sessionActive(session);
		try
		{
			logger.severe("prepare Commit not yet implemented");
			return null;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void commit(SessionToken session, EBPInstanceReference activity)
	{
		super.sessionActive(session);
		try
		{
			logger.severe("commit not yet implemented");
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void rollbackActivity(SessionToken session, EBPInstanceReference activity)
	{
		super.sessionActive(session);
		try
		{
			logger.severe("rollback not yet implemented");
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public ExecutionControlManager getExecutionControlManager()
	{
		return execControlManager;
	}

	@Override
	public SynchronousActivityStarting getSynchronousActivityStarting()
	{
		return synchronousActivityStarting;
	}

	/**
	 * Loads the component of the activity into a new executor, gives it its contexts, initialises it and lets it run.
	 * Its termination is reported by the executor through the application signalling. If the component cannot be
	 * loaded or given its contexts, the activity is failed with {@link #COMPONENT_NOT_LOADED}.
	 */
	protected void startOrResumeActivity(final SessionToken session, final EBPInstanceReference ebpIR,
			final ExecutionContext ec, final boolean resume)
	{
		QualifiedAgent agent;
		try
		{
			// The token is verified before anything is registered. An integrity failure becomes a
			// ServiceAccessControlException, and no activity state is left behind.
			agent = getSessionFactory().checkAndGetTopLevelAgent(session);
		}
		catch (SecurityTokenIntegrityException stie)
		{
			String msg = "The designated session token for %s the activity '%s' failed the verification!";
			throw new ServiceAccessControlException(String.format(msg, resume ? "resuming" : "starting", ebpIR), stie);
		}
		// This wrapped agent identifies the starter when the synchronous starting is signalled, on
		// success and on failure.
		ClientQA sAgent = new ClientQA(agent);
		String sessionID = createSessionID(ebpIR);
		// Registration comes before any loading, so a second start of the same reference fails
		// with IllegalArgumentException. That throw happens before the try below, so the finally
		// does not terminate the activity that is already running.
		if (!activityManager.registerNewActivity(session, ebpIR, sessionID, ec))
		{
			String msg = String.format("There is already an activity running for the EBPInstanceReference '%s'!", ebpIR);
			logger.severe(msg);
			throw new IllegalArgumentException(msg);
		}

		// These two values feed the finally. Unless execution was started, the activity is
		// recorded as terminated with failure, which is a plain FAILED state unless loading
		// failed.
		boolean started = false;
		TerminatedActivityState failure = new TerminatedActivityState(TerminatedActivityState.TerminatedState.FAILED);
		Logger actLogger = null;
		DefaultComponentExecutor executor = null;
		try
		{
			// The runtime registry's local overrides and configurations apply to the activity.
			boolean test = ExecutionMode.COMPONENT_TEST == ec.getExecutionMode() || ExecutionMode.SUBSTITUTED_TEST == ec.getExecutionMode();
			// This lookup lies outside the inner catch. An exception here propagates to the
			// caller, and the finally records only the plain FAILED state without failing the
			// activity at the execution manager.
			ActivityInstance activity = runtimeRegistry.getOverridenActivityInstance(session, (ActivityInstance) ec.getEBPInstance(), test);
			// When no client logged on for the agent, a factory is built from the starter's
			// top-level token and this service's URIs.
			ClientSessionFactory csf = clientSessionFactories.get(agent);
			if (csf == null)
			{
				DefaultClientSessionFactory starterCsf = new DefaultClientSessionFactory(agent, session.getTopLevelSecurityToken());
				starterCsf.setClientURIs(getURIs());
				csf = starterCsf;
			}
			GUIContext guiContext;
			try
			{
				// Every step up to setContext is inside this try, so any failure counts as a
				// component that could not be loaded. actLogger and executor are assigned as soon
				// as they exist, so componentNotLoaded can release whichever was created.
				actLogger = runtimeRegistry.getLogger(session, activity, ebpIR);
				// The executor is a thread whose group is placed under componentThreads. It gets
				// the application signalling, through which its termination is reported.
				executor = new DefaultComponentExecutor(componentThreads, THREAD_GROUP_DESTROY_TIMEOUT, sessionID, csf,
						activity, actLogger, LIB_DIRECTORY, applicationSignalling, runtimeRegistry, this);
				ExecutableComponent component = runtimeRegistry.getComponent(session, activity, executor);
				// Needs the executor, which a GUI manager receives as the thread that runs the
				// component.
				guiContext = getGUIContext(session, activity, ebpIR, sessionID, ec, executor);
				SessionContext sessionContext = new DefaultSessionContext(csf, sessionID, ebpIR,
						new DefaultDataContext(csf, ec.getDataContainer(), executor, actLogger), guiContext, executor,
						rteFactory.createSimpleProgressMonitor(), ec.getExecutionMode(), ec.getCurrentEnquiry(),
						ec.getRepliedEnquiry(), executor);
				// Only a resume reads the last savepoint; a fresh start gives the component null.
				String savepoint = resume ? ec.getDataContainer().getLastSavepoint(session) : null;
				executor.setContext(sessionID, sessionContext, new ComponentContext(activity.getActivityName(), component,
						ec.getDataContainer(), activity.getParameters(AccessType.WRITE), resume, savepoint));
			}
			catch (ConfigurationException | GUIContextUnavailableException | ServiceNotKnownException
					| InterruptedException | RuntimeException e)
			{
				// Ends or releases what was created, signals waiting synchronous starters and
				// queues the fail at the execution manager.
				componentNotLoaded(session, ebpIR, ec, sAgent, e, executor, actLogger);
				// The return below still runs the finally, which then records this
				// COMPONENT_NOT_LOADED state instead of the plain FAILED one.
				failure = new TerminatedActivityState(e.getMessage(), COMPONENT_NOT_LOADED, COMPONENT_NOT_LOADED_CODE);
				return;
			}

			// The GUI context and executor are recorded with the activity manager before
			// initialisation begins.
			activityManager.activityInitialising(session, sessionID, guiContext, executor);
			executor.startInitialisation();
			boolean initialised;
			try
			{
				// Blocks until the component's initialisation ends. An interrupt restores the
				// thread's flag and counts as a failed initialisation.
				initialised = executor.awaitComponentInitialisation();
			}
			catch (InterruptedException ie)
			{
				Thread.currentThread().interrupt();
				initialised = false;
			}
			if (initialised)
			{
				// Only after a successful initialisation is the activity marked running, and
				// waiting synchronous starters receive its GUI context.
				activityManager.activityRunning(session, sessionID, resume);
				logger.info(String.format("%s activity '%s' in '%s'-mode, execution session ID '%s'.",
						resume ? "Resumed" : "Started", ebpIR, ec.getExecutionMode().name(), sessionID));
				synchronousActivityStarting.signalActivation(ebpIR, sAgent, guiContext);
			}
			else
			{
				// The executor has failed the activity itself, its termination is reported by the signalling.
				String msg = "The component of activity '%s' could not be initialised.";
				synchronousActivityStarting.signalFailing(ebpIR, sAgent, new IllegalStateException(String.format(msg, ebpIR)));
			}
			// Execution is started in both branches, and started is then set. The finally
			// therefore records no second termination for an activity whose executor handles it.
			executor.startExecution();
			started = true;
		}
		finally
		{
			if (!started)
			{
				// Reached for every exit before startExecution: the componentNotLoaded return, an
				// exception from the override lookup, or one from the initialisation steps.
				activityManager.activityTerminated(session, ebpIR, failure);
			}
		}
	}

	/**
	 * The GUI context of the activity: for activities without a GUI context ID a null context describing the activity
	 * (transferable to the client that starts it), else the one of the GUI manager.
	 */
	protected GUIContext getGUIContext(SessionToken session, ActivityInstance activity, EBPInstanceReference ebpIR,
			String sessionID, ExecutionContext ec, Thread executor)
			throws GUIContextUnavailableException, ServiceNotKnownException
	{
		String guiContextID = activity.getGUIContextID();
		// An empty ID or the ID NullContext gives a NullGUIContext without any lookup. Any other
		// ID needs the GUIManager service, and its lookup may throw ServiceNotKnownException.
		if (!StringTools.hasValue(guiContextID) || "NullContext".equals(guiContextID))
		{
			return new NullGUIContext(activity, ebpIR, sessionID, ec);
		}
		GUIManager guiManager = registry.getServiceOfType(session, "GUIManager", GUIManager.class);
		// A GUIContextUnavailableException thrown here reaches startOrResumeActivity, which fails
		// the activity as not loaded.
		return guiManager.getGUIContext(session, activity, ebpIR, sessionID, ec, execControlManager, executor);
	}

	/**
	 * Ends the executor of a component that could not be loaded and fails the activity at the execution manager after
	 * the start has returned.
	 */
	protected void componentNotLoaded(final SessionToken session, final EBPInstanceReference ebpIR,
			final ExecutionContext ec, ClientQA sAgent, final Throwable t, DefaultComponentExecutor executor, Logger actLogger)
	{
		String msg = "Could not load the component of activity '%s' due to configuration or instantiation problems.";
		logger.log(Level.WARNING, String.format(msg, ebpIR), t);
		// There is only one cleanup path. A live executor is interrupted and left to release its
		// resources; otherwise only the activity logger, if one was obtained, is unregistered
		// here.
		if (executor != null && executor.isAlive())
		{
			// The executor waits for its initialisation; interrupted there, it cleans up without a termination.
			executor.interrupt();
		}
		else if (actLogger != null)
		{
			runtimeRegistry.unregisterLogger(session, actLogger);
		}
		// Waiting synchronous starters learn of the failure at once, before the asynchronous fail
		// runs.
		synchronousActivityStarting.signalFailing(ebpIR, sAgent, t);

		// The starter's token is captured now so that the task, which runs later on a pool thread,
		// can act for the starter through a substitute session.
		final SignedSecurityToken starterToken = session.getTopLevelSecurityToken();
		Runnable failRunnable = () -> {
			try
			{
				// A new session of this service, substituted with the starter's token. The
				// execution manager is reached through the URIs held by the activity reference.
				SessionToken failSession = getSessionFactory().getSubstituteSessionToken(createSession(), starterToken);
				ActivityTermination termination = registry.getService(failSession, ebpIR.getExecutionManagerURIs(),
						ExecutionManager.class).getActivityTermination();
				// The reason is the exception message, a newline, then its stack trace. For
				// example, a message "boom" gives "boom" followed by the trace on the next lines.
				termination.activityFailed(failSession, ebpIR, ec.getDataContainer(),
						t.getMessage() + "\n" + StackTraceTools.stackTraceToString(t), COMPONENT_NOT_LOADED,
						COMPONENT_NOT_LOADED_CODE);
			}
			catch (ServiceNotKnownException | InvalidActivityStateException | SecurityTokenIntegrityException e)
			{
				// Failures are only logged, because the task runs on a pool thread that has no
				// caller to report to.
				String iMsg = "Activity '%s' could not be loaded and could not be failed at the execution manager.";
				logger.log(Level.SEVERE, String.format(iMsg, ebpIR), e);
			}
		};
		// View-only executions are never failed at the execution manager. The local termination is
		// still recorded by the caller's finally.
		if (!ExecutionMode.VIEW_ONLY.equals(ec.getExecutionMode()))
		{
			// Runs on the failer pool rather than in the calling thread.
			failer.execute(failRunnable);
		}
	}

	/**
	 * @return a new, unique session ID for the execution of the given activity: instance, node, iteration and a
	 *         random UUID
	 */
	protected String createSessionID(EBPInstanceReference ebpIR)
	{
		// For example, instance "p1", node 4 and iteration 0 give "p1-4-0-" followed by a random
		// UUID. The UUID keeps repeated starts of the same node iteration apart.
		StringBuilder ret = new StringBuilder();
		ret.append(ebpIR.getInstanceID());
		ret.append('-');
		ret.append(ebpIR.getNodeID());
		ret.append('-');
		ret.append(ebpIR.getNodeIteration());
		ret.append('-');
		ret.append(UUIDTools.createRandomUUID().toString());
		return ret.toString();
	}

}
