package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.client.ClientQA;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.runtimemanager.commonimplementation.SimpleApplicationSignalling;
import de.bellero.adept2.core.runtimemanager.tools.TerminationTools;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.core.runtimeservice.RemoteActivityStarting;
import de.bellero.adept2.core.runtimeservice.RemoteExecutionControlManager;
import de.bellero.adept2.core.runtimeservice.RemoteProgressMonitor;
import de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.CommitMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.RollbackMessage;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Runtime service that executes activities in remote runtime environments. It combines add-ons for
 * activity starting, runtime environments, progress monitors and execution control with three
 * thread pools. The CONF_ properties are read once in the constructor into final fields.
 */
@ConfigurationDescription(
		properties =
		{
				@Property(name = DefaultRuntimeService.CONF_DATA_DIRECTORY, defaultValue = "${arflow:arflow.datadir}", description = "The directory where to store the activity terminations that failed to submit to the execution manager. If this is null or the empty string, activity termination calls will not be persisted."),
				@Property(name = DefaultRuntimeService.CONF_TERMINATION_TIME, type = Type.LONG, defaultValue = "30000", description = "The total amount of time in milliseconds to wait until an execution terminates after an termination request. If the execution does not terminate, the next escalation level will be reached. For instance not responding to a suspend leads to a close, not responding to an abort leads to stopping the threads. The total time is distributed equally among the different supported escalation levels."),
				@Property(name = DefaultRuntimeService.CONF_PUSH_NOTIFIER_POOL_SIZE, type = Type.INT, defaultValue = "5", description = "The amount of executor threads for sending pushed execution messages."),
				@Property(name = DefaultRuntimeService.CONF_PUSH_NOTIFIER_QUEUE_LIMIT_POOL_STATISTICS, type = Type.INT, defaultValue = "-1", description = "The total amount of tasks being the threshold for logging pool statistics for sending pushed execution messages. The default is to use core and max pool size."),
				@Property(name = DefaultRuntimeService.CONF_PUSH_NOTIFIER_MIN_LOG_LEVEL_POOL_STATISTICS, defaultValue = "ALL", description = "The log level which need to be reached for logging pool statistics for sending pushed execution messages. Pool statistics logs with a lower log level will be ignored."),
				@Property(name = DefaultRuntimeService.CONF_FAILER_POOL_SIZE, type = Type.INT, defaultValue = "5", description = "The amount of executor threads for sending failed execution starts/resumes to the execution manager."),
				@Property(name = DefaultRuntimeService.CONF_TERMINATION_POOL_SIZE, type = Type.INT, defaultValue = "10", description = "The amount of executor threads for terminating all currently running activities."),
				@Property(name = DefaultRuntimeService.CONF_TERMINATION_NOTIFIER_CORE_POOL_SIZE, type = Type.INT, defaultValue = "10", description = "The minimum amount of executor threads for notifying registered termination listeners in the activity manager."),
				@Property(name = DefaultRuntimeService.CONF_TERMINATION_NOTIFIER_MAX_POOL_SIZE, type = Type.INT, defaultValue = "20", description = "The maximum amount of executor threads for notifying registered termination listeners in the activity manager."),
				@Property(name = DefaultRuntimeService.CONF_REJECT_DECISION_ACTIVITIES, type = Type.BOOLEAN, defaultValue = "true", description = "Whether to reject the starting/resuming of decision activities in the runtime service. If you allow for starting/resuming decision activities in the runtime service, make sure to set the decision output parameter of such an activity right! This refers to the decision ID and not the edge code. Additionally, the decision activity should not be available to the automatic client, i. e. set the SAR properly."),
				@Property(name = DefaultRuntimeService.CONF_CHECK_ACTIVITY_ALIVE_PERIOD, type = Type.LONG, defaultValue = "600", description = "The amount of seconds between the start of two runs of the activity execution monitor. Each run checks all running activities for their state. If the previous run is still active when starting another run, the second run will be skipped and a warning will suggest to increase this period. A negative value disables the activity alive check."),
				@Property(name = DefaultRuntimeService.CONF_CHECK_ACTIVITY_ALIVE_RETRY, type = Type.INT, defaultValue = "-1", description = "The amount of retries to get the state of a running activity from the corresponding runtime manager. If this amount is exceeded, the activity will be reset. Do not use 0 here since the implementation allows for a running activity to be falsely treated as unknown by the runtime manager once. This will be corrected in the next run. A negative value disables the activity alive check."),
				@Property(name = DefaultRuntimeService.CONF_CHECK_ACTIVITY_ALIVE_TIMEOUT, type = Type.LONG, defaultValue = "5000", description = "The amount of milliseconds the activity execution monitor should wait for a reply to an alive signal of an executable component within its runtime manager. With a negative value the activity execution monitor will check the state reported by the runtime manager, not the alive signal of the component."),
				@Property(name = DefaultRuntimeService.CONF_CHECK_ACTIVITY_ALIVE_POOL_SIZE, type = Type.INT, defaultValue = "20", description = "The pool size of the activity execution monitor which is also the amount of instances of which the running activities are checked concurrently."),
				@Property(name = DefaultRuntimeService.CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME, type = Type.LONG, defaultValue = "80000", description = "The time in milliseconds to keep a remote iterator alive after creating it and without accessing it."),
				@Property(name = DefaultRuntimeService.CONF_REM_IT_ALIVE_TIME_EXTENSION, type = Type.LONG, defaultNull = true, restrictions = "range: 0 to x", description = "The time in milliseconds to extend the time a remote iterator will be kept alive after each access. If this is not configured, the initial alive time will be used for extension."),
				@Property(name = "DispatchCallbackTimeout", type = Type.LONG, defaultValue = "30000", description = "The time in milliseconds to wait in ExecutionMessageNotification.dispatch(ExecutionMessage)} for a reply. This is only required for some callback mechanisms.")
		})
public class DefaultRuntimeService
		extends AbstractConfigurableAuthenticatedService
		implements RuntimeService
{
	/**
	 * Corresponds to {@link #DATA_DIRECTORY}.
	 */
	public static final String						CONF_DATA_DIRECTORY	= "DataDirectory";

	/**
	 * Corresponds to {@link #TERMINATION_TIMEOUT}.
	 */
	public static final String						CONF_TERMINATION_TIME	= "TerminationTime";

	/**
	 * Corresponds to {@link #PUSH_NOTIFIER_POOL_SIZE}.
	 */
	public static final String						CONF_PUSH_NOTIFIER_POOL_SIZE	= "PushNotifierPoolSize";

	/**
	 * Corresponds to {@link #PUSH_NOTIFIER_QUEUE_LIMIT_POOL_STATISTICS}.
	 */
	public static final String						CONF_PUSH_NOTIFIER_QUEUE_LIMIT_POOL_STATISTICS	= "PushNotifierQueueLimitPoolStatistics";

	/**
	 * Corresponds to {@link #PUSH_NOTIFIER_MIN_LOG_LEVEL_POOL_STATISTICS}.
	 */
	public static final String						CONF_PUSH_NOTIFIER_MIN_LOG_LEVEL_POOL_STATISTICS	= "PushNotifierMinLogLevelPoolStatistics";


	/**
	 * Corresponds to {@link #FAILER_POOL_SIZE}.
	 */
	public static final String						CONF_FAILER_POOL_SIZE		= "FailerPoolSize";

	/**
	 * Corresponds to {@link #TERMINATION_POOL_SIZE}.
	 */
	public static final String						CONF_TERMINATION_POOL_SIZE	= "TerminationPoolSize";

	/**
	 * Corresponds to {@link #TERMINATION_NOTIFIER_CORE_POOL_SIZE}.
	 */
	public static final String						CONF_TERMINATION_NOTIFIER_CORE_POOL_SIZE	= "TerminationNotifierCorePoolSize";

	/**
	 * Corresponds to {@link #TERMINATION_NOTIFIER_MAX_POOL_SIZE}.
	 */
	public static final String						CONF_TERMINATION_NOTIFIER_MAX_POOL_SIZE	= "TerminationNotifierMaxPoolSize";

	/**
	 * Corresponds to {@link #REJECT_DECISION_ACTIVITIES}.
	 */
	public static final String						CONF_REJECT_DECISION_ACTIVITIES	= "RejectDecisionActivities";

	/**
	 * Corresponds to {@link #CHECK_ACTIVITY_ALIVE_PERIOD}.
	 */
	public static final String						CONF_CHECK_ACTIVITY_ALIVE_PERIOD	= "CheckActivityAlivePeriod";

	/**
	 * Corresponds to {@link #CHECK_ACTIVITY_ALIVE_RETRY}.
	 */
	public static final String						CONF_CHECK_ACTIVITY_ALIVE_RETRY	= "CheckActivityAliveRetry";

	/**
	 * Corresponds to {@link #CHECK_ACTIVITY_ALIVE_TIMEOUT}.
	 */
	public static final String						CONF_CHECK_ACTIVITY_ALIVE_TIMEOUT	= "CheckActivityAliveTimeout";

	/**
	 * Corresponds to {@link #CHECK_ACTIVITY_ALIVE_POOL_SIZE}.
	 */
	public static final String						CONF_CHECK_ACTIVITY_ALIVE_POOL_SIZE	= "CheckActivityAlivePoolSize";

	/**
	 * Corresponds to {@link #REM_IT_INIT_ALIVE_TIME}.
	 */
	public static final String						CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME	= "RemItInitAliveTime";

	/**
	 * Corresponds to {@link #REM_IT_ALIVE_TIME_EXTENSION}.
	 */
	public static final String						CONF_REM_IT_ALIVE_TIME_EXTENSION	= "RemItAliveTimeExtension";

	/**
	 * The amount of executor threads for sending pushed execution messages.
	 */
	protected final int								PUSH_NOTIFIER_POOL_SIZE;

	/**
	 * The total amount of tasks being the threshold for logging pool statistics for pushing execution messages.
	 */
	protected final int								PUSH_NOTIFIER_QUEUE_LIMIT_POOL_STATISTICS;

	/**
	 * The log level which need to be reached for logging pool statistics for pushing execution messages.
	 */
	protected final Level							PUSH_NOTIFIER_MIN_LOG_LEVEL_POOL_STATISTICS;
	
	/**
	 * The amount of executor threads for sending failed execution starts/resumes to the execution manager.
	 */
	protected final int								FAILER_POOL_SIZE;

	/**
	 * The amount of executor threads for terminating all currently running activities.
	 */
	protected final int								TERMINATION_POOL_SIZE;

	/**
	 * The minimum amount of executor threads for notifying registered termination listeners in the activity manager.
	 */
	protected final int								TERMINATION_NOTIFIER_CORE_POOL_SIZE;

	/**
	 * The maximum amount of executor threads for notifying registered termination listeners in the activity manager.
	 */
	protected final int								TERMINATION_NOTIFIER_MAX_POOL_SIZE;

	/**
	 * Whether to reject the starting/resuming of decision activities in the runtime service. If you allow for starting/resuming decision activities in the
	 * runtime service, make sure to set the decision output parameter of such an activity right! This refers to the decision ID and not the edge code.
	 * Additionally, the decision activity should not be available to the automatic client, i. e. set the SAR properly.
	 */
	private final boolean							REJECT_DECISION_ACTIVITIES;

	/**
	 * The amount of seconds between the start of two runs of the activity execution monitor. Each run checks all running activities for their state. If the
	 * previous run is still active when starting another run, the second run will be skipped and a warning will suggest to increase this period. A negative
	 * value disables the activity alive check.
	 */
	protected final long							CHECK_ACTIVITY_ALIVE_PERIOD;

	/**
	 * The amount of retries to get the state of a running activity from the corresponding runtime manager. If this amount is exceeded, the activity will be
	 * reset. Do not use 0 here since the implementation allows for a running activity to be falsely treated as unknown by the runtime manager once. This will
	 * be corrected in the next run. A negative value disables the activity alive check.
	 */
	protected final int								CHECK_ACTIVITY_ALIVE_RETRY;

	/**
	 * The amount of milliseconds the activity execution monitor should wait for a reply to an alive signal of an executable component within its runtime
	 * manager. With a negative value the activity execution monitor will check the state reported by the runtime manager, not the alive signal of the
	 * component.
	 */
	protected final long							CHECK_ACTIVITY_ALIVE_TIMEOUT;

	/**
	 * The amount of instances of which the running activities are checked concurrently.
	 */
	protected final int								CHECK_ACTIVITY_ALIVE_POOL_SIZE;

	/**
	 * The time in milliseconds to keep a remote iterator alive after creating it and without accessing it.
	 */
	protected final long							REM_IT_INIT_ALIVE_TIME;

	/**
	 * The time in milliseconds to extend the time a remote iterator will be kept alive after each access. If this is not configured, the initial alive time
	 * will be used for extension.
	 */
	protected final long							REM_IT_ALIVE_TIME_EXTENSION;

	
	/**
	 * The directory where to store the activity terminations that failed to submit to the execution manager. If this is null or the empty string, activity
	 * terminations will not be persisted.
	 */
	protected final String							DATA_DIRECTORY;

	/**
	 * The total amount of time in milliseconds to wait until an execution terminates after an termination request. If the execution does not terminate,
	 * the next escalation level will be reached. For instance not responding to a suspend leads to a close, not responding to an abort leads to stopping the
	 * threads. The total time is distributed equally among the different supported escalation levels.
	 */
	protected final long							TERMINATION_TIMEOUT;

	/**
	 * The add-on responsible for signalling the activation and the failing of activities.
	 */
	private DefaultRemoteActivityStarting			activityStarting;

	/**
	 * The activity manager which stores the session tokens of the started activities and the termination listeners of their responsible agents.
	 */
	protected RTServiceActivityManager				activityManager;

	/**
	 * The application signalling for the activities executed by this runtime service.
	 */
	protected SimpleApplicationSignalling			applicationSignalling;

	/**
	 * The add-on responsible for the default remote runtime environment.
	 */
	protected DefaultRemoteRuntimeEnvironment		runtimeEnvironments;

	/**
	 * The add-on responsible for the default remote progress monitor.
	 */
	private DefaultRemoteProgressMonitor			progressMonitors;

	/**
	 * The thread pool responsible for sending pushed execution messages.
	 */
	protected ExecutorService						pushNotifier;

	/**
	 * The thread pool responsible for sending failure messages to the execution manger on behalf of the activities.
	 */
	private ExecutorService							failer;

	/**
	 * The add-on responsible for the default remote execution control manager.
	 */
	DefaultRemoteECM								execControlManager;

	/**
	 * A factory for data contexts, session contexts and progress monitors of activities.
	 */
	private RuntimeEnvironmentFactory				rteFactory;

	/**
	 * A factory for localised views of activities.
	 */
	private LocalisationFactory						localisationFactory;

	/**
	 * The model explorer used for retrieving agent information.
	 */
	private ModelExplorer							modExp;

	/**
	 * The thread pool responsible for asking activities to terminate.
	 */
	ExecutorService									terminationService;

	/**
	 * Creates a default runtime service instance with the given configuration.
	 * 
	 * @param config
	 *            The configuration for this service.
	 * @param registry
	 *            A reference to a {@link Registry}.
	 * @throws ConfigurationException
	 *             Thrown if the configuration has incomplete or incorrect configurations.
	 */
	public DefaultRuntimeService(Configuration config, Registry registry)
			throws ConfigurationException
	{
		// The services are named by simple class name, matching the names used for lookups in
		// init.
		super(config, registry, new String[]
		{ OrgModelManager.class.getSimpleName(), ExecutionManager.class.getSimpleName() }, //
				new String[] {}, RuntimeService.class);

		String dataDir = config.getString(CONF_DATA_DIRECTORY);
		// A missing or empty directory is stored as null, which switches off persisting of failed
		// terminations. This value is handed to SimpleApplicationSignalling.
		if (!StringTools.hasValue(dataDir))
		{
			DATA_DIRECTORY = null;
		}
		else
		{
			DATA_DIRECTORY = dataDir;
		}
		TERMINATION_TIMEOUT = config.getLong(CONF_TERMINATION_TIME);
		PUSH_NOTIFIER_POOL_SIZE = config.getInt(CONF_PUSH_NOTIFIER_POOL_SIZE);

		FAILER_POOL_SIZE = config.getInt(CONF_FAILER_POOL_SIZE);
		TERMINATION_POOL_SIZE = config.getInt(CONF_TERMINATION_POOL_SIZE);

		TERMINATION_NOTIFIER_CORE_POOL_SIZE = config.getInt(CONF_TERMINATION_NOTIFIER_CORE_POOL_SIZE);
		TERMINATION_NOTIFIER_MAX_POOL_SIZE = config.getInt(CONF_TERMINATION_NOTIFIER_MAX_POOL_SIZE);
		REJECT_DECISION_ACTIVITIES = config.getBoolean(CONF_REJECT_DECISION_ACTIVITIES);

		CHECK_ACTIVITY_ALIVE_PERIOD = config.getLong(CONF_CHECK_ACTIVITY_ALIVE_PERIOD);
		CHECK_ACTIVITY_ALIVE_RETRY = config.getInt(CONF_CHECK_ACTIVITY_ALIVE_RETRY);
		CHECK_ACTIVITY_ALIVE_TIMEOUT = config.getLong(CONF_CHECK_ACTIVITY_ALIVE_TIMEOUT);
		CHECK_ACTIVITY_ALIVE_POOL_SIZE = config.getInt(CONF_CHECK_ACTIVITY_ALIVE_POOL_SIZE);

		REM_IT_INIT_ALIVE_TIME = config.getLong(CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME);
		// If not configured, this falls back to the initial alive time, which defaults to 80000
		// ms.
		REM_IT_ALIVE_TIME_EXTENSION = config.getLong(CONF_REM_IT_ALIVE_TIME_EXTENSION, REM_IT_INIT_ALIVE_TIME);
		PUSH_NOTIFIER_QUEUE_LIMIT_POOL_STATISTICS = config.getInt(CONF_PUSH_NOTIFIER_QUEUE_LIMIT_POOL_STATISTICS);
		// Level.parse accepts level names such as ALL or integer values. Anything else throws
		// IllegalArgumentException and construction fails.
		PUSH_NOTIFIER_MIN_LOG_LEVEL_POOL_STATISTICS = Level.parse(config.getString(CONF_PUSH_NOTIFIER_MIN_LOG_LEVEL_POOL_STATISTICS));
	}

	@Override
	public void init(URI[] localUris, URI[] proxyUris)
			throws AbortServiceException
	{
		super.init(localUris, proxyUris);

		// The pools are created before the add-ons, since createRemoteRuntimeEnv hands
		// pushNotifier to the runtime environment.
		pushNotifier = //
				ExecutorTools.createExecutor(
						PUSH_NOTIFIER_POOL_SIZE,
						"RuntimeService-Notification",
						logger,
						false,
						PUSH_NOTIFIER_QUEUE_LIMIT_POOL_STATISTICS,
						PUSH_NOTIFIER_MIN_LOG_LEVEL_POOL_STATISTICS);
		failer = ExecutorTools.createExecutor(
				FAILER_POOL_SIZE,
				"RuntimeService-FailThread",
				logger,
				true);
		terminationService = ExecutorTools.createExecutor(
				TERMINATION_POOL_SIZE,
				"RuntimeService-Termination",
				logger,
				true);

		// Creation order matters because createActivityManager, createRemoteRuntimeEnv and
		// createRemoteEcm read fields set before them. activityManager must exist before the
		// application signalling and runtime environments, and runtimeEnvironments must exist
		// before the ECM.
		activityStarting = new DefaultRemoteActivityStarting(this, registry, getSessionFactory());
		activityManager = createActivityManager();
		applicationSignalling = new SimpleApplicationSignalling(this, registry, activityManager, DATA_DIRECTORY);
		try
		{
			// If the runtime environment cannot be instantiated, the service does not start.
			runtimeEnvironments = createRemoteRuntimeEnv();
		}
		catch (InvocationTargetException ite)
		{
			throw new AbortServiceException(ite);
		}
		progressMonitors = new DefaultRemoteProgressMonitor(activityManager);
		execControlManager = createRemoteEcm();

		// A session for this service's own URIs, used to look up the OrgModelManager. Its model
		// explorer later supplies rich agents for localising activities.
		SessionToken initSession = getSessionFactory().getSessionToken(getURIs());
		localisationFactory = registry.getModelFactory("LocalisationFactory", LocalisationFactory.class);
		OrgModelManager omm = registry.getServiceOfType(initSession, "OrgModelManager", OrgModelManager.class);
		modExp = omm.getModelExplorer();
		rteFactory = //
		registry.getModelFactory(
				"RuntimeEnvironmentFactory",
				RuntimeEnvironmentFactory.class);

		// The add-ons are initialised only after all of them exist and the factories are fetched.
		// activityManager.init needs runtimeEnvironments and progressMonitors, and
		// activityStarting.init needs rteFactory.
		activityManager.init(runtimeEnvironments, progressMonitors);
		// the sub-service takes this service's URIs
		activityStarting.init();
		activityStarting.init(rteFactory);
		applicationSignalling.init(getSessionFactory());
		execControlManager.init(getSessionFactory());

	}

	/**
	 * Creates and returns activity manager.
	 * 
	 * @return The activity manager to use.
	 */
	RTServiceActivityManager createActivityManager()
	{
		return new RTServiceActivityManager(this, registry, getSessionFactory(), TERMINATION_NOTIFIER_CORE_POOL_SIZE, TERMINATION_NOTIFIER_MAX_POOL_SIZE,
				CHECK_ACTIVITY_ALIVE_PERIOD, CHECK_ACTIVITY_ALIVE_RETRY, CHECK_ACTIVITY_ALIVE_TIMEOUT, CHECK_ACTIVITY_ALIVE_POOL_SIZE);
	}

	/**
	 * Creates and returns runtime environments object.
	 * 
	 * @return The runtime environments to use.
	 * 
	 * @throws InvocationTargetException
	 *             Thrown if the instantiation of the runtime environment failed.
	 */
	DefaultRemoteRuntimeEnvironment createRemoteRuntimeEnv()
			throws InvocationTargetException
	{

		return new DefaultRemoteRuntimeEnvironment(this, activityManager, pushNotifier, applicationSignalling);
	}

	/**
	 * 
	 * Creates and returns execution control manager.
	 * 
	 * @return The execution control manager to use.
	 */
	DefaultRemoteECM createRemoteEcm()
	{
		return new DefaultRemoteECM(this, activityManager, runtimeEnvironments, TERMINATION_TIMEOUT, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION);
	}

	@Override
	public void start()
			throws AbortServiceException
	{
		super.start();

		activityManager.start();
		activityStarting.start();
		applicationSignalling.start();
		execControlManager.start();
	}


	@Override
	public void shutdown(boolean urgently)
	{
		if (logger.isLoggable(Level.INFO))
		{
			String msg;
			if (!urgently)
				msg = "Shutting down.";
			else
				msg = "Emergency Shutdown initiated.";
			logger.info(msg);
		}

		// Order matters. Active calls finish first, then activity starting is shut down. Running
		// activities are then terminated while the termination pool still runs. The pools are
		// closed only afterwards in terminate, and the remaining add-ons last, in reverse of their
		// start order.
		awaitActiveSessions(urgently);

		activityStarting.shutdown(urgently);
		terminateRunningActivities(urgently);

		terminate(urgently);

		execControlManager.shutdown(urgently);
		applicationSignalling.shutdown(urgently);
		activityManager.shutdown(urgently);

		super.shutdown(urgently);
	}

	/**
	 * Should only be called after all activities have been terminated.
	 * 
	 * @param urgently
	 *            Whether to do this urgently.
	 */
	protected void terminate(boolean urgently)
	{
		// The wait limits are 5 s each for the termination and notification pools and 20 s for the
		// failer pool when urgent, otherwise 10 s and 75 s, so at most 95 s in total. shutdownNow
		// drops queued tasks and interrupts running ones. An interrupt only cuts the current wait
		// short, and shutdown goes on with the next pool.
		long timeToWaitFailer;
		long timeToWaitPN;
		if (urgently)
		{
			failer.shutdownNow();
			timeToWaitFailer = 20;
			pushNotifier.shutdownNow();
			terminationService.shutdownNow();
			timeToWaitPN = 5;
		}
		else
		{
			failer.shutdown();
			timeToWaitFailer = 75;
			pushNotifier.shutdown();
			terminationService.shutdown();
			timeToWaitPN = 10;
		}

		try
		{
			if (!terminationService.awaitTermination(timeToWaitPN, TimeUnit.SECONDS))
			{
				String msg = "Thread pool of runtime service termination service did not %sshut down in time! Continuing service shutdown.";
				msg = String.format(msg, urgently ? "urgently " : "");
				logger.warning(msg);
			}
		}
		catch (InterruptedException ie)
		{
		}
		try
		{
			if (!pushNotifier.awaitTermination(timeToWaitPN, TimeUnit.SECONDS))
			{
				String msg = "Thread pool of runtime service message notifier did not %sshut down in time! Continuing service shutdown.";
				msg = String.format(msg, urgently ? "urgently " : "");
				logger.warning(msg);
			}
		}
		catch (InterruptedException ie)
		{
		}
		try
		{
			if (!failer.awaitTermination(timeToWaitFailer, TimeUnit.SECONDS))
			{
				String msg = "Thread pool of runtime service failure threads did not %sshut down in time! Continuing service shutdown.";
				msg = String.format(msg, urgently ? "urgently " : "");
				logger.warning(msg);
			}
		}
		catch (InterruptedException ie)
		{
		}
	}

	@Override
	public boolean preferAutoStartNotification()
	{
		return true;
	}

	@Override
	public void logon(SessionToken token, ClientSessionFactory csf)
	{
		//nothing to do
	}

	@Override
	public void updateClientSessionFactory(SessionToken token, ClientSessionFactory csf)
	{
		//nothing to do
	}

	@Override
	public Map<EBPInstanceReference, NodeState> logoffAndTerminateActivities(
			SessionToken token, QualifiedAgent agent, boolean forceTermination)
	{
		// sessionActive is always paired with sessionFinished in finally, so the session is
		// released even when termination throws.
		sessionActive(token);
		try
		{
			// Uses the full TERMINATION_TIMEOUT on terminationService and passes forceTermination
			// through unchanged.
			Map<EBPInstanceReference, NodeState> ret = //
			TerminationTools.terminateRunningActivities(
					token,
					getSessionFactory(),
					getURIs(),
					execControlManager,
					TERMINATION_TIMEOUT,
					forceTermination,
					logger,
					terminationService,
					this);
			return ret;
		}
		finally
		{
			sessionFinished(token);
		}
	}

	@Override
	public void startActivity(SessionToken session, EBPInstanceReference ri, ExecutionContext ec)
			throws AgentUnknownException
	{
		super.sessionActive(session);
		try
		{
			// Any value of the user attribute AutoStartTime rejects the start, since server-side
			// autostart is not supported. resumeActivity does not check it.
			if (ec.getEBPInstance().getUserAttributeValue("AutoStartTime") != null)
			{
				String msg = "Cannot start the activity '%s' since the runtime service does not support server-side autostart. Aborting.";
				msg = String.format(msg, ri);
				throw new IllegalArgumentException(msg);
			}
			startOrResumeActivity(session, ri, ec, false);
		}
		catch (SecurityTokenIntegrityException stie)
		{
			String msg = "The designated session token for starting the activity '%s' failed the verification!";
			msg += " The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, ri);
			// A token failing verification is reported to the caller as an access control problem.
			throw new ServiceAccessControlException(msg, stie);
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void resumeActivity(SessionToken session, EBPInstanceReference ri, ExecutionContext ec)
			throws AgentUnknownException
	{
		super.sessionActive(session);
		try
		{
			startOrResumeActivity(session, ri, ec, true);
		}
		catch (SecurityTokenIntegrityException stie)
		{
			String msg = "The designated session token for resuming the activity '%s' failed the verification!";
			msg += " The user is not authenticated properly at the corresponding security manager.";
			msg = String.format(msg, ri);
			throw new ServiceAccessControlException(msg, stie);
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public Vote prepareCommit(SessionToken session, EBPInstanceReference ri)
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
	public void commit(SessionToken session, EBPInstanceReference ri)
	{
		super.sessionActive(session);
		try
		{
			// The execution session ID comes from the activity manager, and the message ID from
			// the runtime environments' counter. An unknown receiver means the activity does not
			// run in this service.
			String sessionID = activityManager.getSessionID(session, ri);
			ExecutionMessage exMsg = new CommitMessage(runtimeEnvironments.getNextMessageID(), sessionID);
			try
			{
				ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
				receiver.sendMessageToExecution(exMsg);
				String msg = "Sent commit signal to activity '%s' (sessionID: '%s').";
				logger.info(String.format(msg, ri, sessionID));
			}
			catch (UnknownSessionException use)
			{
				String msg = "Could not retrieve receiver for activity '%s' (sessionID: '%s').";
				msg += " Commit not possible. Make sure the activity is executed by this runtime service.";
				msg = String.format(msg, ri, sessionID);
				throw new InternalServiceException(msg, use);
			}

		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void rollbackActivity(SessionToken session, EBPInstanceReference ri)
	{
		super.sessionActive(session);
		try
		{
			String sessionID = activityManager.getSessionID(session, ri);
			// Same path as commit, but the message sent is a rollback.
			ExecutionMessage exMsg = new RollbackMessage(runtimeEnvironments.getNextMessageID(), sessionID, false);
			try
			{
				ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(session, sessionID);
				receiver.sendMessageToExecution(exMsg);
				String msg = "Sent rollback signal to activity '%s' (sessionID: '%s').";
				logger.info(String.format(msg, ri, sessionID));
			}
			catch (UnknownSessionException use)
			{
				String msg = "Could not retrieve receiver for activity '%s' (sessionID: '%s').";
				msg += " Rollback not possible. Make sure the activity is executed by this runtime service.";
				msg = String.format(msg, ri, sessionID);
				throw new InternalServiceException(msg, use);
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public RemoteExecutionControlManager getExecutionControlManager()
	{
		return execControlManager;
	}

	@Override
	public SynchronousActivityStarting getSynchronousActivityStarting()
	{
		return null;
	}

	@Override
	public RemoteActivityStarting getRemoteActivityStarting()
	{
		return activityStarting;
	}

	@Override
	public RemoteRuntimeEnvironment getRuntimeEnvironment()
	{
		return runtimeEnvironments;
	}

	@Override
	public RemoteProgressMonitor getProgressMonitor()
	{
		return progressMonitors;
	}

	@Override
	public ProgressMonitor getProgressMonitor(SessionToken token, String sessionId)
			throws UnknownSessionException
	{
		super.sessionActive(token);

		try
		{
			return progressMonitors.get(sessionId);
		}
		finally
		{
			super.sessionFinished(token);
		}
	}

	/**
	 * Implements the starting/resuming of activity in a runtime environment.
	 * 
	 * @param session
	 *            An authenticated user's session token.
	 * @param ebpIR
	 *            An {@link EBPInstanceReference} to the activity to start/resume.
	 * @param ec
	 *            All relevant meta data and constraints concerning the enactment of the activity.
	 * @param resume
	 *            Whether to resume the activity.
	 * @throws SecurityTokenIntegrityException
	 *             Thrown if the given session is invalid.
	 */
	protected void startOrResumeActivity(SessionToken session, EBPInstanceReference ebpIR, ExecutionContext ec, final boolean resume)
			throws SecurityTokenIntegrityException
	{
		// The agent check runs before anything is registered. An invalid token leaves no trace and
		// reaches the caller as SecurityTokenIntegrityException, not through the failing signal.
		QualifiedAgent agent = getSessionFactory().checkAndGetTopLevelAgent(session);
		final ClientQA sAgent = new ClientQA(agent);
		// A privileged child session, used only to read the agent's rich agent for localisation.
		SessionToken privSession = getSessionFactory().getPrivilegedChildSession(session, getURIs());
		try
		{
			// Plain activities are always accepted. Decision activities are accepted only when
			// REJECT_DECISION_ACTIVITIES is false. Every other type is rejected, and the outer
			// catch signals the rejection as failing.
			if ((EBPType.ACTIVITY != ebpIR.getType() && //
					(REJECT_DECISION_ACTIVITIES || EBPType.DECISION_ACTIVITY != ebpIR.getType())))
			{
				String msg = "Cannot %s the activity '%s' since it is not appropriate for being executed by a runtime service. Aborting.";
				msg = String.format(msg, resume ? "resume" : "start", ebpIR);
				throw new IllegalArgumentException(msg);
			}
			final String sessionID = createSessionID(ebpIR);
			// Registration fails if an activity already runs for the same reference. This check
			// lies outside the try whose finally records a FAILED termination, so rejecting a
			// duplicate never marks the running activity as failed. The outer catch still signals
			// the failing of this start.
			if (!activityManager.registerNewActivity(session, ebpIR, sessionID, ec))
			{
				String msg = String.format(
						"There is already an activity running for the EBPInstanceReference '%s'! Please wait until this has been terminated", ebpIR);
				logger.severe(msg);
				throw new IllegalArgumentException(msg);
			}

			boolean successfullyStarted = false;
			try
			{
				// The execution context must carry an ActivityInstance. A ClassCastException here
				// also ends in a FAILED termination and a failing signal.
				final ActivityInstance activity = (ActivityInstance) ec.getEBPInstance();

				SimpleSessionContext sessionContext;
				try
				{
					// Checked before and after initialising, so an abort requested meanwhile ends
					// the start. It is handled like any other failed initialisation in the catch
					// below.
					if (Thread.interrupted())
					{
						String msg = "Could not start/resume activity '%s'. The activity has been aborted while initialising.";
						throw new AbortTransactionException(session, String.format(msg, ebpIR));
					}
					Logger lgr = getClassSpecificJulLogger(SerialisableDataContext.class);
					SerialisableDataContext dataContext = //
					rteFactory.createSerialisableDataContext(session, ec.getDataContainer(), activity, lgr);
					if (!resume)
					{
						sessionContext = //
						rteFactory.createSimpleSessionContext(
								sessionID,
								ebpIR,
								dataContext,
								activity,
								ec.getExecutionMode(),
								ec.getCurrentEnquiry(),
								ec.getRepliedEnquiry(),
								null);
					}
					else
					{
						// A resume continues from the last savepoint stored in the data container.
						String savepoint = ec.getDataContainer().getLastSavepoint(session);
						sessionContext = //
						rteFactory.createSimpleSessionContext(
								sessionID,
								savepoint,
								ebpIR,
								dataContext,
								activity,
								ec.getExecutionMode(),
								ec.getCurrentEnquiry(),
								ec.getRepliedEnquiry(),
								null);
					}

					final GUIContext guiContext = new SimpleSessionGUIContext(sessionContext);
					ProgressMonitor progressMonitor = rteFactory.createSimpleProgressMonitor();
					// Registered under the session ID, which is the key getProgressMonitor(token,
					// sessionId) looks it up by.
					progressMonitors.add(sessionID, progressMonitor);

					activityManager.activityInitialising(session, sessionID, guiContext);

					if (Thread.interrupted())
					{
						String msg = "Could not start/resume activity '%s'. The activity has been aborted while initialising.";
						throw new AbortTransactionException(session, String.format(msg, ebpIR));
					}
					logger.fine(String
							.format(
									"Created contexts for activity '%1$s' in '%2$s'-mode for %3$s, session ID: '%4$s'.",
									ebpIR,
									ec.getExecutionMode().name(),
									resume ? "resuming" : "starting",
									sessionID));
				}
				catch (final Throwable t)
				{
					// Any throwable while building the contexts lands here, including the
					// AbortTransactionException from the interrupt checks. Errors are rethrown.
					// Everything else ends the method normally, so the caller sees no exception.
					// The finally below still records a FAILED termination, since
					// successfullyStarted stays false.
					logger.log(Level.WARNING, String.format("Exception occurred while creating and initialising activity '%1$s'.", ebpIR), t);
					// The failure session is built now, in the calling thread, as a substitute of
					// the starter's top-level security token. The report itself runs later on the
					// failer pool, after this method has returned.
					final SignedSecurityToken starterToken = session.getTopLevelSecurityToken();
					SessionToken failSession = getSessionFactory().getSubstituteSessionToken(createSession(), starterToken);
					Runnable failRunnable = new Runnable()
					{

						@Override
						public void run()
						{
							try
							{
								// Looks up the execution manager through the URIs in the reference
								// itself. The failure text sent carries the message and the full
								// stack trace.
								URI[] emURIs = ebpIR.getExecutionManagerURIs();
								ActivityTermination executionManager = //
								registry.getService(session, emURIs, ExecutionManager.class).getActivityTermination();
								executionManager.activityFailed(
										failSession,
										ebpIR,
										ec.getDataContainer(),
										t.getMessage() + "\n" + StackTraceTools.stackTraceToString(t),
										"ADEPT2:RuntimeManager:ComponentNotLoaded",
										200001L);
								getLogger().log(
										Level.WARNING,
										String.format(
												"Failed activity '%1$s' due to configuration or instantiation problems!",
												ebpIR),
										t);
							}
							catch (ServiceNotKnownException snke)
							{
								// If the execution manager is unknown or refuses the state change,
								// the failure is only logged and the task ends.
								String iMsg = String.format(
										"Activity '%s' failed due to configuration or instantiation problems and the state could not be set to FAILED since the execution manager was not available.",
										ebpIR);
								getLogger().log(Level.SEVERE, iMsg, t);
							}
							catch (InvalidActivityStateException iase)
							{
								String iMsg = String.format(
										"Activity '%s' failed due to configuration or instantiation problems and the state could not be set to FAILED: %s",
										ebpIR,
										iase.getMessage());
								getLogger().log(Level.SEVERE, iMsg, t);
							}
						}
					};
					// VIEW_ONLY executions are never reported as failed to the execution manager.
					// For them only the local FAILED termination is recorded.
					if (!ec.getExecutionMode().equals(ExecutionMode.VIEW_ONLY))
						failer.execute(failRunnable);
					if (t instanceof Error)
						throw (Error) t;
					else
						return;
				}

				// Clears an interrupt that arrived after the second check, so it does not disturb
				// localisation, signalling and registration below. From here on an interrupt no
				// longer aborts the start.
				Thread.interrupted();
				logger.info(String.format(
						"%3$s activity '%1$s' in '%2$s'-mode, execution session ID '%4$s'.",
						ebpIR,
						ec.getExecutionMode().name(),
						resume ? "Resumed" : "Started",
						sessionID));

				ActivityInstance locActInst = null;
				try
				{
					RichAgent ra = modExp.getRichAgent(privSession, agent);
					// The activity is localised to the starting agent's locale.
					locActInst = localisationFactory.createLocalisedView(ActivityInstance.class, activity, ra.getLocale());
				}
				catch (DataSourceException dse)
				{
					// Without rich agent data, the start continues with the unlocalised activity.
					locActInst = activity;
					if (logger.isLoggable(Level.WARNING))
					{
						String msg = "Could not retrieve rich agent for '%s'. The activity '%s' will not be localised.";
						msg = String.format(msg, agent, activity);
						logger.log(Level.WARNING, msg, dse);
					}
				}

				// The notification returned by the activation signal is what the runtime
				// environment uses to push messages to the client.
				ExecutionMessageNotification notification = activityStarting.signalActivation(ebpIR, sAgent, sessionContext);
				runtimeEnvironments.add(
						session,
						sessionID,
						ec.getExecutionMode(),
						activity.getParameters(AccessType.WRITE),
						ec.getDataContainer(),
						notification,
						locActInst);

				// Marked running only after the runtime environment has been registered.
				activityManager.activityRunning(session, sessionID, resume);

				// Set only after every step has succeeded. Any exception in between leaves it
				// false, so the finally records a FAILED termination in the activity manager
				// before the exception propagates.
				successfullyStarted = true;
			}
			finally
			{
				if (!successfullyStarted)
				{
					TerminatedActivityState state = new TerminatedActivityState(TerminatedActivityState.TerminatedState.FAILED);
					activityManager.activityTerminated(session, ebpIR, state);
				}
			}
		}
		catch (RuntimeException re)
		{
			// Runtime exceptions and errors are signalled as failing to activityStarting and then
			// rethrown. Failures from context initialisation other than errors never get here,
			// because that catch returns.
			activityStarting.signalFailing(ebpIR, sAgent, re);
			throw re;
		}
		catch (Error err)
		{
			activityStarting.signalFailing(ebpIR, sAgent, err);
			throw err;
		}
	}

	/**
	 * Creates a unique session ID for the current execution of the given instance reference.
	 * 
	 * @param ebpInstanceReference
	 *            The instance reference to create the session ID for.
	 * @return The created session ID.
	 */
	protected String createSessionID(EBPInstanceReference ebpInstanceReference)
	{
		// The format is instanceID-nodeID-iteration-UUID. For example, node 7 in iteration 2 gives
		// "<instance>-7-2-" followed by a random UUID. The UUID keeps repeated executions of the
		// same node iteration, such as a resume, apart.
		StringBuilder ret = new StringBuilder();
		ret.append(ebpInstanceReference.getInstanceID());
		ret.append('-');
		ret.append(ebpInstanceReference.getNodeID());
		ret.append('-');
		ret.append(ebpInstanceReference.getNodeIteration());
		ret.append('-');
		ret.append(UUIDTools.createRandomUUID().toString());
		return ret.toString();
	}

	/**
	 * Terminates all running activities of this runtime service.
	 * 
	 * @param urgently
	 *            Whether to do this urgently.
	 */
	protected void terminateRunningActivities(boolean urgently)
	{
		// Urgent shutdown gives each termination a third of TERMINATION_TIMEOUT; with the default
		// of 30000 ms that is 10000 ms. Terminations are requested asynchronously for all agents
		// first and awaited afterwards, so they run in parallel on terminationService.
		logger.info("Terminating all running activities. This may take some time. Please wait ...");

		/*
		 * wait less in an urgent shutdown
		 */
		long escalationTime = urgently ? TERMINATION_TIMEOUT / 3 : TERMINATION_TIMEOUT;
		Map<EBPInstanceReference, Future<NodeState>> allRunnings = new HashMap<EBPInstanceReference, Future<NodeState>>();
		String msg = "About to terminate activity for execution session '%s'.";
		Logger termLogger = getClassSpecificJulLogger(TerminationTools.class);
		// Works on a copy of the keys so the map may change while activities are being terminated.
		// A session gone since the copy yields a null token and is skipped below.
		Set<String> sessions = new HashSet<String>(activityManager.sessions.keySet());
		Set<QualifiedAgent> agents = new HashSet<QualifiedAgent>(sessions.size());
		for (String session : sessions)
		{
			SessionToken token = activityManager.sessions.get(session);
			if (null != token)
			{
				try
				{
					QualifiedAgent current = getSessionFactory().checkAndGetTopLevelAgent(token);
					// Only the first session of each top-level agent triggers a termination
					// request. Later sessions of the same agent are skipped.
					if (agents.add(current))
					{
						Map<EBPInstanceReference, Future<NodeState>> running = //
						TerminationTools.terminateRunningActivitiesAsynchronously(
								token,
								getSessionFactory(),
								getURIs(),
								execControlManager,
								escalationTime,
								true,
								termLogger,
								terminationService,
								this);
						allRunnings.putAll(running);
						logger.fine(String.format(msg, session));
					}
				}
				catch (SecurityTokenIntegrityException stie)
				{
					String iMsg = "The session token '%s' for execution session '%s' is not valid.";
					iMsg += " The user is not authenticated properly at the corresponding security manager.";
					iMsg += " The running activities cannot be terminated!";
					iMsg = String.format(iMsg, token, session);
					// An invalid token is logged and its session skipped, so the remaining
					// sessions are still terminated and the shutdown goes on.
					logger.log(Level.SEVERE, iMsg, stie);
				}
			}
		}

		boolean interrupted = false;
		for (Entry<EBPInstanceReference, Future<NodeState>> entry : allRunnings.entrySet())
		{
			NodeState termResult = null;
			boolean done = false;
			try
			{
				// The loop keeps waiting through interrupts so that every requested termination is
				// awaited. An interrupt is only remembered in interrupted and restored once all
				// futures are done. get() is called without a timeout.
				while (termResult == null && !done)
				{
					try
					{
						interrupted |= Thread.interrupted();
						termResult = entry.getValue().get();
						done = true;
					}
					catch (InterruptedException ie)
					{
						interrupted = true;
					}
				}
				// A future that completes with null means the activity was no longer running. Both
				// outcomes set done and end the wait.
				if (termResult != null)
				{
					msg = "Terminated actitivity '%s'. It is now in state %s.";
					logger.info(String.format(msg, entry.getKey(), termResult));
				}
				else
				{
					msg = "Actitivity '%s' should be terminated but is not running any more. Ignoring it.";
					logger.info(String.format(msg, entry.getKey()));
				}
			}
			catch (ExecutionException ee)
			{
				msg = String.format(
						"An unexpected exception occured when trying to terminate running activity '%s'."
								+ " Probably it is already terminated.",
						entry.getKey());
				logger.log(Level.WARNING, msg, ee);
			}
		}
		// Restores the interrupt status cleared while waiting, so callers still see it.
		if (interrupted)
			Thread.currentThread().interrupt();
		logger.info("Terminated all running activities successfully.");

	}

}
