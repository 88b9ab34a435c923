package de.bellero.adept2.core.executionmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.checks.processmodel.other.ErrorHandlingFilters;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.ExecutionManagerMXBean;
import de.bellero.adept2.core.executionmanager.InstanceChanging;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.InstanceExecutionMonitor;
import de.bellero.adept2.core.executionmanager.WorklistInteraction;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityExecutionMonitor;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityExecutionTools;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.DefaultActivityActivation;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.DefaultActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.DefaultActivityStarting;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.DefaultActivityTermination;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.DefaultStartEndNodeHandling;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.DefaultADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instancechanging.DefaultInstanceChanging;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instancecontrol.DefaultInstanceControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instancecontrol.DefaultInstanceNotification;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.ConsistencyProcessManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instancemonitor.DefaultInstanceExecutionMonitor;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.DefaultWorklistInteraction;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.nullimplementation.NullLogManager;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.subprocessmanager.SubprocessManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * The default implementation of the interface {@link ExecutionManager}.
 *
 * @see ExecutionManager
 */
@ConfigurationDescription(
      properties =
      {
            @Property(name = DefaultExecutionManager.CONF_SKIP_BLOCK_NODES, type = Property.Type.BOOLEAN,
                  defaultValue = "true", description = "Specifies if block null nodes should be skipped."),
            @Property(name = DefaultExecutionManager.CONF_MANUAL_DECISION_SELECTION, type = Property.Type.BOOLEAN,
                  defaultValue = "false", description = "Specifies if decisions should be overridden by a decision "
                        + "activity that manually selects the branch. Note that this must only be used for "
                        + "non-automatic activities."),
            @Property(name = DefaultExecutionManager.CONF_POSSIBLE_ENQUIRY_RECIPIENTS, type = Property.Type.STRING,
                  defaultValue = "OrgPosition(id=%i:orgPositionID%).getOrgUnit() OR OrgPosition(id=%i:orgPositionID%)"
                        + ".getOrgUnit().getSuperOrgUnit()", description = "Staff Assignment Rule to determine which "
                  + "agents the user is allowed to enquire. Escape ',' by using '\\,'."),
            @Property(name = DefaultExecutionManager.CONF_MAXIMUM_AUTOSTART_DELAY, type = Property.Type.LONG,
                  defaultValue = "50000", description = "The maximum delay in milliseconds after which a node could "
                        + "be started automatic after the dependent (transitive) predecessor is finished."),
            @Property(name = DefaultExecutionManager.CONF_ABORTION_TIMEOUT, type = Property.Type.LONG,
                  defaultValue = "10000", description = "The amount of time in milliseconds to wait until a component "
                        + "reacts to an abort or a suspend request. If it does not respond in case of an abort, its "
                        + "threads will be stopped."),
            @Property(name = DefaultExecutionManager.CONF_CHANGING_AWAIT_SUSPEND, type = Property.Type.LONG,
                  defaultValue = "5000", description = "The time in milliseconds to wait for the suspension of an "
                        + "instance when trying to lock it for changing. If the instance is still not (hard) suspended "
                        + "after this time, changing the instance will be aborted."),
            @Property(name = DefaultExecutionManager.CONF_INTERACTION_POOL_SIZE, type = Property.Type.INT,
                  defaultValue = "10", description = "The amount of threads used for worklist interaction."),
            @Property(name = DefaultExecutionManager.CONF_INSTANCE_EXECUTION_POOL_SIZE, type = Property.Type.INT,
                  defaultValue = "20", description = "The amount of threads used for start and end node handling and "
                  + "for instance execution."),
            @Property(name = DefaultExecutionManager.CONF_INSTANCE_EXECUTION_QUEUE_LIMIT, type = Property.Type.INT,
                  defaultValue = "50", description = "The amount of tasks in the instance execution queue that are "
                  + "allowed before executor warnings will be logged."),
            @Property(name = DefaultExecutionManager.CONF_STATE_FORWARDING_CORE_POOL_SIZE, type = Property.Type.INT,
                  defaultValue = "5", description = "The minimum amount of threads to be used for starting "
                  + "subprocesses asynchronously, for starting error handling processes and for notifying "
                  + "(top-level-instance) termination callback observers."),
            @Property(name = DefaultExecutionManager.CONF_STATE_FORWARDING_MAX_POOL_SIZE, type = Property.Type.INT,
                  defaultValue = "10", description = "The maximum amount of threads to be used for starting "
                  + "subprocesses asynchronously, for starting error handling processes and for notifying "
                  + "(top-level-instance) termination callback observers."),
            @Property(name = DefaultExecutionManager.CONF_AUTO_START_CORE_POOL_SIZE, type = Property.Type.INT,
                  defaultValue = "5", description = "The minimum amount of threads used for automatic activity "
                  + "starting."),
            @Property(name = DefaultExecutionManager.CONF_AUTO_START_MAX_POOL_SIZE, type = Property.Type.INT,
                  defaultValue = "10", description = "The maximum amount of threads used for automatic activity "
                  + "starting."),
            @Property(name = DefaultExecutionManager.CONF_ENABLE_MX_BEAN, type = Property.Type.BOOLEAN,
                  defaultValue = "false", description = "Whether to enable the MXBean allowing to monitor data from "
                        + "execution history and process manager combined. Note that this requires the MXBeans of "
                        + "execution history and process manager to be enabled. If you want to combine historic data "
                        + "(previous node states) and node types, you will need an SQL process manager."),
            @Property(name = DefaultExecutionManager.CONF_ACTIVITY_EXECUTION_MONITOR_RUN_PERIOD, type = Property.Type.LONG,
                  defaultValue = "900", description = "The amount of seconds between the start of two runs of the "
                  + "activity execution monitor. Each run checks all running activities for their state. If the "
                  + "previous run is still active when starting another run, the second run will be skipped and a "
                  + "warning will suggest to increase this period. A negative value disables the activity execution "
                  + "monitor."),
            @Property(name = DefaultExecutionManager.CONF_ACTIVITY_EXECUTION_MONITOR_ACTIVITY_RETRY, type = Property.Type.INT,
                  defaultValue = "-1", description = "The amount of retries to get the state of a running activity from "
                  + "the corresponding runtime manager. If this amount is exceeded, the activity will be reset. Do not "
                  + "use 0 here since the implementation allows for a running activity to be falsely treated as "
                  + "unknown by the runtime manager once. This will be corrected in the next run. A negative value "
                  + "disables the activity execution monitor."),
            @Property(name = DefaultExecutionManager.CONF_ACTIVITY_EXECUTION_MONITOR_RETRY_RUNTIME_MANAGER_CONNECTION,
                  type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether the activity execution "
                  + "monitor should try to connect to a specific runtime manager several times within a run. If so, a "
                  + "run of the activity execution manager may try to contact a runtime manager for every activity "
                  + "that is running on this runtime manager. If not, each runtime manager will be contacted at most "
                  + "once per run."),
            @Property(name = DefaultExecutionManager.CONF_ACTIVITY_EXECUTION_MONITOR_RESET_ACTIVITY,
                  type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether to reset an activity "
                  + "that does not respond to its last savepoint instead of failing it."),
            @Property(name = DefaultExecutionManager.CONF_ACTIVITY_EXECUTION_MONITOR_POOL_SIZE, type = Property.Type.INT,
                  defaultValue = "20", description = "The pool size of the activity execution monitor which is also "
                  + "the amount of instances of which the running activities are checked concurrently."),
            @Property(name = DefaultExecutionManager.CONF_ACTIVITY_EXECUTION_MONITOR_QUEUE_LIMIT_POOL_STATISTICS,
                  type = Property.Type.INT, defaultValue = "-1", description = "The total amount of tasks being the "
                  + "threshold for logging pool statistics for checking running activities in the activity execution "
                  + "monitor. The default is to use core and max pool size."),
            @Property(name = DefaultExecutionManager.CONF_ACTIVITY_EXECUTION_MONITOR_MIN_LOG_LEVEL_POOL_STATISTICS,
                  defaultValue = "ALL", description = "The log level which need to be reached for logging pool "
                  + "statistics for checking running activities in the activity execution monitor. Pool statistics "
                  + "logs with a lower log level will be ignored."),
            @Property(name = DefaultExecutionManager.CONF_EXTENDED_CONSISTENCY_CHECKS, type = Property.Type.BOOLEAN,
                  defaultValue = "false", description = "Whether to run the extended consistency checks that verify "
                  + "the node states of predecessors and successors of split and join nodes."),
            @Property(name = DefaultExecutionManager.CONF_SKIP_WORKLIST_CHECK_FOR_ACTIVITY_STARTING,
                  type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether activity starting and "
                  + "execution context retrieval (including input parameter values) will be unchecked and therefore "
                  + "every agent may perform this. Otherwise the activity has to be on the worklist of the agent. This "
                  + "will be removed in a future version."),
            @Property(name = DefaultExecutionManager.CONF_IGNORE_ASSIGNMENT_FOR_EXECUTION_CONTEXT_FOR_GROUPED,
                  type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether execution context "
                  + "retrieval should ignore the assigned agent and the worklist check (see "
                  + "SkipWorklistCheckForActivityStarting) for activated, suspended or enquired activities which are "
                  + "part of a group. This has been the default behaviour before 4.0.0. This will be removed in a "
                  + "future version."),
            @Property(name = DefaultExecutionManager.CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME, type = Property.Type.LONG,
                  defaultValue = "80000", description = "The time in milliseconds to keep a remote iterator alive after "
                  + "creating it and without accessing it."),
            @Property(name = DefaultExecutionManager.CONF_REM_IT_ALIVE_TIME_EXTENSION, type = Property.Type.LONG,
                  defaultNull = true, restrictions = "range: 0 to x", description = "The time in milliseconds to "
                  + "extend the time a remote iterator will be kept alive after each access. If this is not "
                  + "configured, the initial alive time will be used for extension."),
      })
public class DefaultExecutionManager extends AbstractConfigurableAuthenticatedService implements ExecutionManager,
      MBeanProvider {

  /*
   * The keys for all the attributes in the configuration file and in the runtime configuration. Just concatenate the
   * string "RTConf." and the corresponding configuration key to get the key for the runtime configuration entry.
   */
  /**
   * The text of an error message when an error of type {@link VirtualMachineError} occurs.
   */
  public static final String VM_ERROR_OUTPUT = "VirtualMachineError in ExecutionManager.";

  /** The key for the default error handling process. */
  public static final String CONF_RUNTIME_DEFAULT_ERROR_HANDLING_PROCESS = "DefaultErrorHandlingProcess";

  /** The key for the value of the boolean flag defining whether a block null node should be skipped. */
  public static final String CONF_SKIP_BLOCK_NODES = "SkipBlockNodes";

  /** The key for the runtime configuration entry which overrides the value of {@link #CONF_SKIP_BLOCK_NODES}. */
  public static final String RT_CONF_SKIP_BLOCK_NODES = "RTConf." + CONF_SKIP_BLOCK_NODES;

  /**
   * The key for the value of the boolean flag defining whether decisions should be overridden by a decision activity
   * that manually selects the branch.
   */
  public static final String CONF_MANUAL_DECISION_SELECTION = "ManualDecisionSelection";

  /**
   * The key for the runtime configuration entry which overrides the value of {@link #CONF_MANUAL_DECISION_SELECTION}.
   */
  public static final String RT_CONF_MANUAL_DECISION_SELECTION = "RTConf." + CONF_MANUAL_DECISION_SELECTION;

  /** The key for the value of the default enquiry recipients. */
  public static final String CONF_POSSIBLE_ENQUIRY_RECIPIENTS = "EnquiryRecipients";

  /** The key for the runtime configuration entry which overrides the value of {@link #CONF_POSSIBLE_ENQUIRY_RECIPIENTS}. */
  public static final String RT_CONF_POSSIBLE_ENQUIRY_RECIPIENTS = "RTConf." + CONF_POSSIBLE_ENQUIRY_RECIPIENTS;

  /** The key for the value of the maximum delay after which a node will be started automatic. */
  public static final String CONF_MAXIMUM_AUTOSTART_DELAY = "MaximumAutostartDelay";

  /** The key for the runtime configuration entry which overrides the value of {@link #CONF_MAXIMUM_AUTOSTART_DELAY}. */
  public static final String RT_CONF_MAXIMUM_AUTOSTART_DELAY = "RTConf." + CONF_MAXIMUM_AUTOSTART_DELAY;

  /**
   * The key for the value of the amount of time to wait until a component reacts to an abort or a suspend request.
   * Afterwards, the threads of this component will be stopped.
   */
  public static final String CONF_ABORTION_TIMEOUT = "AbortionTimeout";

  /** The key for the runtime configuration entry which overrides the value of {@link #CONF_ABORTION_TIMEOUT}. */
  public static final String RT_CONF_ABORTION_TIMEOUT = "RTConf." + CONF_ABORTION_TIMEOUT;

  /**
   * The key for the value of the time to wait for the suspension of an instance when trying to lock it for changing. If
   * the instance is not (hard) suspended after this time, changing the instance will be aborted.
   */
  public static final String CONF_CHANGING_AWAIT_SUSPEND = "ChangingSuspendAwaitTimeout";

  /**
   * The key for the runtime configuration entry which overrides the value of {@link #CONF_CHANGING_AWAIT_SUSPEND}.
   */
  public static final String RT_CONF_CHANGING_AWAIT_SUSPEND = "RTConf." + CONF_CHANGING_AWAIT_SUSPEND;

  /** The key for the value of the pool size for worklist interaction component. */
  public static final String CONF_INTERACTION_POOL_SIZE = "InteractionPoolSize";

  /** The key for the value of the pool size for the instance execution. */
  public static final String CONF_INSTANCE_EXECUTION_POOL_SIZE = "InstanceExecutionPoolSize";

  /** The key for the value of the queue limit that is allowed before executor warnings will be logged. */
  public static final String CONF_INSTANCE_EXECUTION_QUEUE_LIMIT = "InstanceExecutionQueueLimit";

  /**
   * The key for the value of the core pool size for threads that start subprocesses asynchronously, start error
   * handling processes and notify termination callback observers.
   */
  public static final String CONF_STATE_FORWARDING_CORE_POOL_SIZE = "StateForwardingCorePoolSize";

  /**
   * The key for the value of the maximum pool size for threads that start subprocesses asynchronously, start error
   * handling processes and notify termination callback observers.
   */
  public static final String CONF_STATE_FORWARDING_MAX_POOL_SIZE = "StateForwardingMaxPoolSize";

  /**
   * The key for the value of the core pool size for threads that manage triggering automatic activities on enablement.
   */
  public static final String CONF_AUTO_START_CORE_POOL_SIZE = "AutoStartCorePoolSize";

  /**
   * The key for the value of the maximum pool size for threads that manage triggering automatic activities on
   * enablement.
   */
  public static final String CONF_AUTO_START_MAX_POOL_SIZE = "AutoStartMaxPoolSize";

  /** The key of the flag whether the MBean provided by the execution manager should be enabled. */
  public static final String CONF_ENABLE_MX_BEAN = "EnableMXBean";

  /**
   * The key of the number of seconds between two runs of the activity execution monitor.
   */
  public static final String CONF_ACTIVITY_EXECUTION_MONITOR_RUN_PERIOD = "ActivityExecutionMonitorRunPeriod";

  /**
   * The key of the amount of retries to get the state of a running activity from the runtime manager during a run of
   * the activity execution monitor.
   */
  public static final String CONF_ACTIVITY_EXECUTION_MONITOR_ACTIVITY_RETRY = "ActivityExecutionMonitorActivityRetry";

  /**
   * The key of the flag whether the activity execution monitor will retry to connect to a runtime manager if an
   * ServiceConnectionException occurs (multiple times per run).
   */
  public static final String CONF_ACTIVITY_EXECUTION_MONITOR_RETRY_RUNTIME_MANAGER_CONNECTION =
        "ActivityExecutionMonitorRetryRuntimeManagerConnection";

  /**
   * The key of the flag whether the activity execution monitor will reset an activity that does not respond instead of
   * failing it.
   */
  public static final String CONF_ACTIVITY_EXECUTION_MONITOR_RESET_ACTIVITY = "ActivityExecutionMonitorResetActivity";

  /**
   * The key of the pool size for the activity execution monitor.
   */
  public static final String CONF_ACTIVITY_EXECUTION_MONITOR_POOL_SIZE = "ActivityExecutionMonitorPoolSize";

  /**
   * The key of the total amount of tasks which is the threshold for logging pool statistics while checking running
   * activities in the activity execution monitor.
   */
  public static final String CONF_ACTIVITY_EXECUTION_MONITOR_QUEUE_LIMIT_POOL_STATISTICS =
        "ActivityExecutionMonitorQueueLimitPoolStatistics";

  /**
   * The key of the threshold log level for pool statistics while checking running activities in the activity execution
   * monitor.
   */
  public static final String CONF_ACTIVITY_EXECUTION_MONITOR_MIN_LOG_LEVEL_POOL_STATISTICS =
        "ActivityExecutionMonitorMinLogLevelPoolStatistics";

  /**
   * The key of the flag whether to execute the checks that verify the node states of predecessors and successors of
   * split and join nodes.
   */
  public static final String CONF_EXTENDED_CONSISTENCY_CHECKS = "ExtendedConsistencyChecks";

  /** The key of the flag whether worklist and assignment checks are skipped for activity starting. */
  public static final String CONF_SKIP_WORKLIST_CHECK_FOR_ACTIVITY_STARTING =
        "SkipWorklistCheckForActivityStarting";

  /**
   * The key of the flag whether worklist and assignment checks should be ignored for the retrieval of the execution
   * context of activity instances which are part of a group.
   */
  public static final String CONF_IGNORE_ASSIGNMENT_FOR_EXECUTION_CONTEXT_FOR_GROUPED =
        "IgnoreAssignmentForExecutionContextRetrievalForGrouped";

  /** The key for the time to keep a remote iterator alive after creating it and without accessing it. */
  public static final String CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME = "RemItInitAliveTime";

  /** The time to keep a remote iterator alive after creating it and without accessing it. */
  protected final long REM_IT_INIT_ALIVE_TIME;

  /**
   * The key for the time a remote iterator will be kept alive after the last function call. If this is not set, then
   * the initial timeout is used.
   */
  public static final String CONF_REM_IT_ALIVE_TIME_EXTENSION = "RemItAliveTimeExtension";

  /** The time to keep a remote iterator alive after the last function call. */
  protected final long REM_IT_ALIVE_TIME_EXTENSION;

  // Keys accepted by setConfigurationValue. The list is fixed in the constructor and wrapped
  // unmodifiable, so getChangeableConfigurationKeys can hand it out directly. All keys except the
  // default error handling process carry the "RTConf." prefix. A runtime change therefore never
  // overwrites the static value, and clearing the key makes the getters fall back to it.
  private final List<String> changeableConfigurationKeys;

  // Built after instance notification and instance execution because its constructor takes both,
  // plus the two remote iterator alive times. Instance changing and activity termination receive
  // it in turn.
  protected final DefaultInstanceControl instanceControl;

  // Receives the registry and worklist interaction at construction, and the state forwarding pool
  // only later in init.
  protected final DefaultInstanceNotification instanceNotification;

  // Built second to last because it needs instance execution, execution control, termination and
  // worklist interaction. It gets the state forwarding pool in init.
  protected final DefaultActivityStarting activityStarting;

  // Shared with start and end node handling, execution control, activity starting and the
  // ConsistencyProcessManager wrapper. It receives the state forwarding pool in init.
  protected final DefaultActivityTermination activityTermination;

  // Created first because almost every other component takes it as a constructor argument. Its
  // thread count comes from InteractionPoolSize.
  protected final DefaultWorklistInteraction worklistInteraction;

  // Gets its own auto-start core and maximum thread counts at construction, and start and end node
  // handling, worklist interaction and notification as collaborators.
  protected final DefaultActivityActivation activityActivation;

  // Depends only on this manager and instance control.
  protected final DefaultInstanceChanging instanceChanging;

  // Built from activity termination and instance execution, and itself passed to activity starting
  // and, in init, to instance execution.
  protected final DefaultActivityExecutionControl activityExecutionControl;

  // Periodic checker of running activities, configured entirely from the ActivityExecutionMonitor*
  // keys read in createActivityExecutionMonitor.
  protected final ActivityExecutionMonitor activityExecutionMonitor;

  // Created last, and shut down first, since nothing else depends on it.
  protected final DefaultInstanceExecutionMonitor instanceExecutionMonitor;

  // Global URIs followed by local URIs, or a copy of the local URIs alone when no distinct global
  // ones exist. Set in init; getMergedUris returns this array itself, and it is null before init.
  protected URI[] mergedUris;

  // Created in init from the process model and execution factories, so it is null before init and
  // again after shutdown.
  protected ADEPT2DefaultComponentFactory adept2DefaultComponentFactory;

  // Created right after worklist interaction. In init it receives the components built after it,
  // the node executor agent and the instance execution pool.
  protected final InstanceExecution instanceExecution;

  // Needs activity termination, so it is built after it. It runs its work on the instance
  // execution pool passed in init.
  protected final DefaultStartEndNodeHandling startEndNodeHandling;

  // Looked up in init with this manager's own session.
  protected OrgModelManager orgModelManager;

  // Not the registry's process manager itself but a ConsistencyProcessManager wrapping it, created
  // in init and set to null on shutdown.
  protected ProcessManager processManager;

  // Resolved from the registry in init, as are the three model factories below; this one is also
  // cleared on shutdown.
  protected ExecutionFactory executionFactory;

  protected ProcessModelFactory processModelFactory;

  protected SystemDataFormatterFactory formatterFactory;

  protected FilterFactory filterFactory;

  // Lazily computed union of the service names this service and all its components need at
  // startup. It stays null until the first call.
  protected String[] startupRequired = null;

  // Lazily computed union of the service names this service and all its components need at
  // runtime. It stays null until the first call.
  protected String[] runtimeRequired = null;

  // Thread count of the instance execution pool, which instance execution and start and end node
  // handling share (default 20).
  private final int instanceExecutionPoolSize;

  // Queued-task count above which the instance execution pool logs warnings (default 50). It is
  // passed on to ExecutorTools.createExecutor.
  private final int instanceExecutionQueueLimit;

  // Created in init and shut down at the end of shutdown, after every component has stopped.
  private ExecutorService instanceExecutionService;

  // Lower bound of the state forwarding pool's threads (default 5).
  private final int stateForwardingCorePoolSize;

  // Upper bound of the state forwarding pool's threads (default 10).
  private final int stateForwardingMaxPoolSize;

  // Cached pool shared by instance notification, activity termination and activity starting;
  // created in init.
  private ExecutorService stateForwardingService;

  // Cached on the first lookup through getDataManager(SessionToken). init triggers that lookup, so
  // getDataManager() returns null before init.
  private DataManager dataManager;

  /**
   * Creates a new default execution manager.
   *
   * @param configuration The configuration to be used with this execution manager
   * @param registry      The registry the execution manager can use with other components
   *
   * @throws ConfigurationException if parsing the configuration fails
   */
  public DefaultExecutionManager(Configuration configuration, Registry registry) throws ConfigurationException {
    // Passes the names of the services this manager depends on, split into a startup list and a
    // runtime list, together with its service interface. getStartupRequiredServices and
    // getRuntimeRequiredServices later merge these with the components' own requirements.
    super(configuration, registry, new String[] {"LicenceManager", "OrgModelManager", "ProcessManager", "LogManager"},
          new String[] {"DataManager", "RuntimeManager", "SubprocessManager", "UpdateManager"}, ExecutionManager.class);

    // The capacity of 7 matches the seven keys added below. These are the only keys
    // setConfigurationValue will accept.
    List<String> changeableKeys = new ArrayList<>(7);
    changeableKeys.add(CONF_RUNTIME_DEFAULT_ERROR_HANDLING_PROCESS);
    changeableKeys.add(RT_CONF_SKIP_BLOCK_NODES);
    changeableKeys.add(RT_CONF_MANUAL_DECISION_SELECTION);
    changeableKeys.add(RT_CONF_POSSIBLE_ENQUIRY_RECIPIENTS);
    changeableKeys.add(RT_CONF_MAXIMUM_AUTOSTART_DELAY);
    changeableKeys.add(RT_CONF_ABORTION_TIMEOUT);
    changeableKeys.add(RT_CONF_CHANGING_AWAIT_SUSPEND);
    changeableConfigurationKeys = Collections.unmodifiableList(changeableKeys);

    // Read before any component is built because instance control and activity starting receive
    // both alive times in their constructors.
    REM_IT_INIT_ALIVE_TIME = configuration.getLong(CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME);
    // Without an extension setting, the extension falls back to the initial alive time. With the
    // defaults, for example, both are 80000 ms.
    REM_IT_ALIVE_TIME_EXTENSION = configuration.getLong(CONF_REM_IT_ALIVE_TIME_EXTENSION, REM_IT_INIT_ALIVE_TIME);

    // Only the sizes are stored here; the pools themselves are created in init, once the service
    // is being initialised.
    instanceExecutionPoolSize = configuration.getInt(CONF_INSTANCE_EXECUTION_POOL_SIZE);
    instanceExecutionQueueLimit = configuration.getInt(CONF_INSTANCE_EXECUTION_QUEUE_LIMIT);
    stateForwardingCorePoolSize = configuration.getInt(CONF_STATE_FORWARDING_CORE_POOL_SIZE);
    stateForwardingMaxPoolSize = configuration.getInt(CONF_STATE_FORWARDING_MAX_POOL_SIZE);

    // Components are built strictly in this order because each factory method reads fields
    // assigned by earlier ones. createInstanceControl, for example, reads instanceNotification and
    // instanceExecution. Moving it above them would pass null, since final fields read before
    // assignment are still null.
    worklistInteraction = createWorklistInteraction(configuration, registry);
    instanceExecution = createInstanceExecution(configuration, registry);
    instanceNotification = createInstanceNotification(configuration, registry);
    instanceControl = createInstanceControl(configuration, registry);
    instanceChanging = createInstanceChanging(configuration, registry);
    activityTermination = createActivityTermination(configuration, registry);
    startEndNodeHandling = createStartEndNodeHandling(configuration, registry);
    activityActivation = createActivityActivation(configuration, registry);
    activityExecutionControl = createActivityExecutionControl(configuration, registry);
    activityStarting = createActivityStarting(configuration, registry);
    // Both monitors come last because no other component takes them as constructor arguments.
    activityExecutionMonitor = createActivityExecutionMonitor(configuration, registry);
    instanceExecutionMonitor = createInstanceExecutionMonitor(configuration, registry);
  }

  // Subclasses may override any of these create methods to supply a different component. The
  // methods run inside the constructor, so an override sees this object before the subclass's own
  // fields are initialised.
  protected DefaultWorklistInteraction createWorklistInteraction(Configuration configuration, Registry registry) {
    int interactionPoolSize = configuration.getInt(CONF_INTERACTION_POOL_SIZE);
    DefaultWorklistInteraction wi = new DefaultWorklistInteraction(this, interactionPoolSize);
    return wi;
  }

  // Uses worklistInteraction, so it must follow createWorklistInteraction. The flag enables the
  // extended consistency checks on split and join nodes.
  protected InstanceExecution createInstanceExecution(Configuration configuration, Registry registry)
        throws ConfigurationException {
    InstanceExecution ie = new InstanceExecution(this, worklistInteraction,
                                                 configuration.getBoolean(CONF_EXTENDED_CONSISTENCY_CHECKS));
    return ie;
  }

  // Needs the registry and worklist interaction. Its thread pool is supplied later in init.
  protected DefaultInstanceNotification createInstanceNotification(Configuration configuration, Registry registry)
        throws ConfigurationException {
    DefaultInstanceNotification in = new DefaultInstanceNotification(registry, this, worklistInteraction);
    return in;
  }

  // Reads instanceNotification and instanceExecution, so both must already exist. The alive times
  // control how long the remote iterators it creates stay valid.
  protected DefaultInstanceControl createInstanceControl(Configuration configuration, Registry registry)
        throws ConfigurationException {
    DefaultInstanceControl ic = new DefaultInstanceControl(this, instanceNotification, instanceExecution,
                                                           worklistInteraction, REM_IT_INIT_ALIVE_TIME,
                                                           REM_IT_ALIVE_TIME_EXTENSION);
    return ic;
  }

  // Only instance control is needed, so this may run any time after createInstanceControl.
  protected DefaultInstanceChanging createInstanceChanging(Configuration configuration, Registry registry)
        throws ConfigurationException {
    DefaultInstanceChanging ich = new DefaultInstanceChanging(this, instanceControl);
    return ich;
  }

  // Reads instanceControl, instanceExecution and worklistInteraction, which are all assigned
  // earlier in the constructor.
  protected DefaultActivityTermination createActivityTermination(Configuration configuration, Registry registry)
        throws ConfigurationException {
    return new DefaultActivityTermination(registry, this, instanceControl, instanceExecution, worklistInteraction);
  }

  // Must follow createActivityTermination because it reads activityTermination.
  protected DefaultStartEndNodeHandling createStartEndNodeHandling(Configuration configuration, Registry registry)
        throws ConfigurationException {
    return new DefaultStartEndNodeHandling(this, activityTermination);
  }

  // The auto-start pool sizes default to 5 core and 10 maximum threads. They are read here rather
  // than in the constructor because only this component uses them.
  protected DefaultActivityActivation createActivityActivation(Configuration configuration, Registry registry)
        throws ConfigurationException {
    int autoStartCorePoolSize = configuration.getInt(CONF_AUTO_START_CORE_POOL_SIZE);
    int autoStartMaxPoolSize = configuration.getInt(CONF_AUTO_START_MAX_POOL_SIZE);

    return new DefaultActivityActivation(this, startEndNodeHandling, worklistInteraction, instanceNotification,
                                         autoStartCorePoolSize, autoStartMaxPoolSize);
  }

  // Must follow activity termination and instance execution, whose fields it reads.
  protected DefaultActivityExecutionControl createActivityExecutionControl(Configuration configuration,
                                                                           Registry registry)
        throws ConfigurationException {
    return new DefaultActivityExecutionControl(this, activityTermination, instanceExecution);
  }

  // Both flags are passed on unchanged. One lets any agent start activities without the worklist
  // check; the other drops the assignment check for execution context retrieval of grouped
  // activities.
  protected DefaultActivityStarting createActivityStarting(Configuration conf, Registry registry)
        throws ConfigurationException {
    boolean skipActStartWlCheck = conf.getBoolean(CONF_SKIP_WORKLIST_CHECK_FOR_ACTIVITY_STARTING);
    boolean ignoreAssignmentForGrouped = conf.getBoolean(CONF_IGNORE_ASSIGNMENT_FOR_EXECUTION_CONTEXT_FOR_GROUPED);

    return new DefaultActivityStarting(registry, this, instanceExecution, activityExecutionControl,
                                       activityTermination, worklistInteraction, skipActStartWlCheck,
                                       ignoreAssignmentForGrouped, REM_IT_INIT_ALIVE_TIME,
                                       REM_IT_ALIVE_TIME_EXTENSION);
  }

  // Level.parse turns the configured level name (default ALL) into a logging Level, and an unknown
  // name makes it throw IllegalArgumentException out of the constructor. A negative run period or
  // retry count disables the monitor, and the retry count defaults to -1.
  protected ActivityExecutionMonitor createActivityExecutionMonitor(Configuration conf, Registry registry)
        throws ConfigurationException {
    return new ActivityExecutionMonitor(
          conf.getLong(CONF_ACTIVITY_EXECUTION_MONITOR_RUN_PERIOD),
          conf.getInt(CONF_ACTIVITY_EXECUTION_MONITOR_ACTIVITY_RETRY),
          conf.getBoolean(CONF_ACTIVITY_EXECUTION_MONITOR_RETRY_RUNTIME_MANAGER_CONNECTION),
          conf.getBoolean(CONF_ACTIVITY_EXECUTION_MONITOR_RESET_ACTIVITY),
          conf.getInt(CONF_ACTIVITY_EXECUTION_MONITOR_POOL_SIZE),
          conf.getInt(CONF_ACTIVITY_EXECUTION_MONITOR_QUEUE_LIMIT_POOL_STATISTICS),
          Level.parse(conf.getString(CONF_ACTIVITY_EXECUTION_MONITOR_MIN_LOG_LEVEL_POOL_STATISTICS)), this);
  }

  // Needs only this manager, so it has no ordering constraint beyond being built last.
  protected DefaultInstanceExecutionMonitor createInstanceExecutionMonitor(Configuration conf, Registry registry)
        throws ConfigurationException {
    return new DefaultInstanceExecutionMonitor(this);
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService#getStartupRequiredServices()
   */
  @Override
  public String[] getStartupRequiredServices() {
    // Computed once. A HashSet removes duplicates, so a service several components need appears
    // only once before the set is turned into the cached array.
    if (startupRequired == null) {
      Set<String> ret = new HashSet<>();
      ret.addAll(Arrays.asList(super.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(worklistInteraction.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(instanceExecution.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(instanceNotification.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(instanceControl.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(instanceChanging.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(activityTermination.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(startEndNodeHandling.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(activityActivation.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(activityExecutionControl.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(activityStarting.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(activityExecutionMonitor.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(instanceExecutionMonitor.getStartupRequiredServices()));

      startupRequired = ret.toArray(new String[ret.size()]);
    }
    // A clone is returned so callers cannot alter the cached array.
    return startupRequired.clone();
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService#getRuntimeRequiredServices()
   */
  @Override
  public String[] getRuntimeRequiredServices() {
    // Same lazy union as for startup requirements, built from the runtime lists.
    if (runtimeRequired == null) {
      Set<String> ret = new HashSet<>();
      ret.addAll(Arrays.asList(super.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(worklistInteraction.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(instanceExecution.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(instanceNotification.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(instanceControl.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(instanceChanging.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(activityTermination.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(startEndNodeHandling.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(activityActivation.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(activityExecutionControl.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(activityStarting.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(activityExecutionMonitor.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(instanceExecutionMonitor.getRuntimeRequiredServices()));
      runtimeRequired = ret.toArray(new String[ret.size()]);
    }
    // A clone is returned so callers cannot alter the cached array.
    return runtimeRequired.clone();
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService#init(java.net.URI[], java.net.URI[])
   */
  @Override
  public void init(URI[] locUris, URI[] globUris) throws AbortServiceException {
    // The superclass is initialised before any session is created or the registry is used below.
    super.init(locUris, globUris);

    // create the merged uri array and store it
    if (null == globUris || Arrays.equals(globUris, locUris)) {
      // When there are no global URIs, or they equal the local ones, only a copy of the local URIs
      // is kept so no URI is listed twice. Otherwise the global URIs come first, then the local
      // ones.
      mergedUris = locUris.clone();
    } else {
      mergedUris = ArrayTools.join(globUris, locUris);
    }

    // A session with this manager's own identity. Its agent becomes the node executor passed to
    // instance execution for running null nodes, and the session is also used for the lookups
    // below.
    SessionToken session = createSession();
    QualifiedAgent nodeExecutor;

    try {
      // A session this manager has just created failing its own integrity check is treated as an
      // internal error, not a configuration problem.
      nodeExecutor = getSessionFactory().checkAndGetAgent(session);
    } catch (SecurityTokenIntegrityException stie) {
      String msg = "Cannot retrieve the agent for executing null nodes. This is a serious problem since the "
            + "corresponding session factory has been retrieved recently from the SecurityManager.";
      throw new InternalServiceException(msg, stie);
    }

    // The model factories are fetched before the component factory and filters are built, since
    // both depend on them.
    executionFactory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
    processModelFactory = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
    formatterFactory = registry.getModelFactory("SystemDataFormatterFactory", SystemDataFormatterFactory.class);
    filterFactory = registry.getModelFactory("FilterFactory", FilterFactory.class);

    orgModelManager = registry.getServiceOfType(session, "OrgModelManager", OrgModelManager.class);
    // The registry's process manager is wrapped in a ConsistencyProcessManager that also holds
    // instance execution and activity termination, and getProcessManager hands out the wrapper.
    // The wrapper is initialised only at the very end of init, with a child session and the filter
    // from getInitialInstStatusFilter.
    ProcessManager prMgr = registry.getServiceOfType(session, "ProcessManager", ProcessManager.class);

    Logger pmLogger = getClassSpecificJulLogger(ConsistencyProcessManager.class);
    processManager = new ConsistencyProcessManager(prMgr, instanceExecution, activityTermination, pmLogger);

    // retrieve and cache the data manager
    getDataManager(session);

    // Must come after the process model and execution factories are resolved, since it is built
    // from them.
    adept2DefaultComponentFactory = new DefaultADEPT2DefaultComponentFactory(getProcessModelFactory(), getExecutionFactory());

    // abort starting if the licence has been violated
    if (checkLicenceViolation(session)) {
      // Thrown before any pool is created or any component initialised, so a refused start leaves
      // no threads behind.
      throw new AbortServiceException("You have violated against your licence. Aborting start.");
    }

    // One fixed-size pool shared by instance execution and start and end node handling. Queue
    // growth beyond the limit only produces warnings.
    instanceExecutionService = ExecutorTools.createExecutor(instanceExecutionPoolSize, "InstanceExecution", logger, false,
                                                            instanceExecutionQueueLimit);

    // Cached pool that grows from the core to the maximum size (defaults 5 and 10). Instance
    // notification, activity termination and activity starting share it.
    stateForwardingService = ExecutorTools.createCachedExecutor(stateForwardingCorePoolSize, stateForwardingMaxPoolSize,
                                                                "StateForwarding", logger);

    // Components are initialised in the order they were built. Instance execution now receives the
    // collaborators it could not take in its constructor, because they were created after it.
    worklistInteraction.init();
    instanceExecution.init(activityActivation, activityExecutionControl, startEndNodeHandling, instanceControl,
                           instanceNotification, nodeExecutor, instanceExecutionService);
    instanceNotification.init(stateForwardingService);
    instanceControl.init();
    instanceChanging.init();
    activityTermination.init(stateForwardingService);
    startEndNodeHandling.init(instanceExecutionService);
    activityActivation.init();
    activityExecutionControl.init();
    activityStarting.init(stateForwardingService);
    activityExecutionMonitor.init();
    instanceExecutionMonitor.init();

    ((ConsistencyProcessManager) processManager).init(subSession(session), getInitialInstStatusFilter());
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService#start()
   */
  @Override
  public void start() throws AbortServiceException {
    // Components start in construction order once the superclass has started. By now each has
    // received its pools in init.
    super.start();

    worklistInteraction.start();
    instanceExecution.start();
    instanceNotification.start();
    instanceControl.start();
    instanceChanging.start();
    activityTermination.start();
    startEndNodeHandling.start();
    activityActivation.start();
    activityExecutionControl.start();
    activityStarting.start();
    activityExecutionMonitor.start();
    instanceExecutionMonitor.start();
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService#shutdown(boolean)
   */
  @Override
  public void shutdown(boolean emergency) {
    // Active sessions are awaited first, with the emergency flag passed on, before any component
    // is stopped.
    super.awaitActiveSessions(emergency);

    // Components stop in reverse construction order, so each stops before the components it was
    // built from.
    instanceExecutionMonitor.shutdown(emergency);
    activityExecutionMonitor.shutdown(emergency);
    activityStarting.shutdown(emergency);
    activityExecutionControl.shutdown(emergency);
    activityActivation.shutdown(emergency);
    startEndNodeHandling.shutdown(emergency);
    activityTermination.shutdown(emergency);
    instanceChanging.shutdown(emergency);
    instanceControl.shutdown(emergency);
    instanceNotification.shutdown(emergency);
    instanceExecution.shutdown(emergency);
    worklistInteraction.shutdown(emergency);

    // A normal shutdown lets already submitted tasks finish. An emergency shutdown interrupts
    // running tasks and discards queued ones, as ExecutorService defines.
    if (!emergency) {
      instanceExecutionService.shutdown();
      stateForwardingService.shutdown();
    } else {
      instanceExecutionService.shutdownNow();
      stateForwardingService.shutdownNow();
    }

    // Waits for both pools to finish only after all components are down and the pools no longer
    // accept tasks.
    ExecutorTools.awaitTermination(instanceExecutionService);
    ExecutorTools.awaitTermination(stateForwardingService);

    // shut down the service itself after all components
    super.shutdown(emergency);

    // Cleared after the superclass shutdown, so getADEPT2DefaultComponentFactory,
    // getExecutionFactory and getProcessManager return null from here on.
    adept2DefaultComponentFactory = null;
    executionFactory = null;
    processManager = null;
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.base.service.AbstractAuthenticatedService#sessionHasOneCapability(
   * de.bellero.adept2.base.sessionmanagement.SessionToken, java.lang.String[])
   */
  @Override
  public boolean sessionHasOneCapability(SessionToken session, String... capabilities) {
    return super.sessionHasOneCapability(session, capabilities);
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.base.service.AbstractAuthenticatedService#sessionHasAllCapabilities(
   * de.bellero.adept2.base.sessionmanagement.SessionToken, java.lang.String[])
   */
  @Override
  public boolean sessionHasAllCapabilities(SessionToken session, String... capabilities) {
    return super.sessionHasAllCapabilities(session, capabilities);
  }

  // Returns true only when the licence manager's logViolation reports a violation. A missing
  // service or a failed query is logged as a warning and yields false, so starting continues.
  private boolean checkLicenceViolation(SessionToken session) {
    boolean ret = false;

    try {
      // Each remote step gets a fresh child session chained from the previous one, rather than
      // reusing the same token.
      SessionToken subSession = createChildSession(session);
      LicenceManager licMgr =
            registry.getServiceOfType(subSession, "LicenceManager", LicenceManager.class);

      /*
       * for the null log manager this check does not need to run
       */
      LogManager execLogMgr = registry.getService(session,
                                                  getProcessManager().getExecutionLogManager(session), LogManager.class);
      // With a NullLogManager there is no execution history to read, so the check ends here with
      // false.
      if (execLogMgr instanceof NullLogManager) {
        return ret;
      }

      LicenceInformation licInfo;
      try {
        // An UndeclaredThrowableException from the parameterless call is taken to mean a licence
        // manager using the older model. The session-based variant is called instead, after an
        // INFO log.
        licInfo = licMgr.getLicenceInformation();
      } catch (UndeclaredThrowableException ute) {
        if (logger.isLoggable(Level.INFO)) {
          String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
          logger.log(Level.INFO, msg);
        }

        licInfo = licMgr.getLicenceInformation(session);
      }

      // only check for violations if there is a time limit
      if (null != licInfo.getTimeLimit()) {
        // Only reached when the licence has a time limit. Licences without one skip the history
        // query entirely.
        ExecutionHistory history = execLogMgr.getExecutionHistory();

        subSession = createChildSession(subSession);
        // Asks the execution history for its newest timestamp.
        String query = String.format("SELECT MAX(%s) FROM %s", "timestamp", "ExecutionHistory");
        ResultSet rs = history.query(subSession, query, 1);

        try {
          Date lastDate = null;

          if (rs.next()) {
            // The timestamp is read with a UTC calendar, so the value does not depend on the
            // server's default time zone.
            Calendar timeOutputCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            lastDate = rs.getTimestamp(1, timeOutputCal);
          }

          subSession = createChildSession(subSession);
          // An empty history returns no row or a null maximum, and 0 is reported. For example, a
          // newest entry at epoch millisecond 1000 reports 1000.
          long value = (lastDate == null ? 0L : lastDate.getTime());
          // The licence manager decides whether this timestamp is a time inconsistency, and its
          // answer becomes the method's result.
          ret = licMgr.logViolation(subSession, "TimeInconsistency", value);
        } finally {
          try {
            // Closed in finally so the result set is released even if logViolation throws. A
            // failure to close is only logged at FINER.
            rs.close();
          } catch (SQLException sqle) {
            String msg = "Closing the result set failed. Ignoring.";
            logger.log(Level.FINER, msg, sqle);
          }
        }

      } // END if time-limit
    } catch (ServiceNotKnownException snke) {
      // A missing licence, log or process service does not block startup; the check is skipped
      // with a warning.
      String msg = "Could not retrieve a service for checking the licence violations. Ignoring it for now.";
      logger.log(Level.WARNING, msg, snke);
    } catch (SQLException sqle) {
      String msg = "Could not retrieve the necessary information for checking licence violations. Ignoring it for now.";
      logger.log(Level.WARNING, msg, sqle);
    }

    return ret;
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.core.executionmanager.ExecutionManager#getActivityStarting()
   */
  @Override
  public ActivityStarting getActivityStarting() {
    return activityStarting;
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.core.executionmanager.ExecutionManager#getActivityTermination()
   */
  @Override
  public ActivityTermination getActivityTermination() {
    return activityTermination;
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.core.executionmanager.ExecutionManager#getActivityExecutionControl()
   */
  @Override
  public ActivityExecutionControl getActivityExecutionControl() {
    return activityExecutionControl;
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.core.executionmanager.ExecutionManager#getInstanceControl()
   */
  @Override
  public InstanceControl getInstanceControl() {
    return instanceControl;
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.core.executionmanager.ExecutionManager#getWorklistInteraction()
   */
  @Override
  public WorklistInteraction getWorklistInteraction() {
    return worklistInteraction;
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.core.executionmanager.ExecutionManager#getInstanceExecutionMonitor()
   */
  @Override
  public InstanceExecutionMonitor getInstanceExecutionMonitor() {
    return instanceExecutionMonitor;
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.core.executionmanager.ExecutionManager#getProcessManager(
   * de.bellero.adept2.base.sessionmanagement.SessionToken, java.util.UUID)
   */
  @Override
  public URI[] getProcessManager(SessionToken session, UUID instanceID) throws ServiceNotKnownException {
    // Every instance ID yields the same URIs, those of the registry's process manager.
    return getProcessManagerUris(session);
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.core.executionmanager.ExecutionManager#getProcessManagerLogId(
   * de.bellero.adept2.base.sessionmanagement.SessionToken, java.util.UUID)
   */
  @Override
  public URI[] getProcessManagerLogId(SessionToken session, UUID instLogId) throws ServiceNotKnownException {
    // As with getProcessManager, every log ID yields the same process manager URIs.
    return getProcessManagerUris(session);
  }

  /**
   * This method returns the {@link URI} of the process manager.
   *
   * @param session the session to check access rights for
   *
   * @return the URIs of your process manager
   *
   * @throws ServiceNotKnownException if the process manager is not known
   */
  @Deprecated
  private URI[] getProcessManagerUris(SessionToken session) throws ServiceNotKnownException {
    // sessionActive and sessionFinished bracket the work so shutdown's awaitActiveSessions sees
    // it. The finally keeps them paired even when the access check or the lookup throws.
    super.sessionActive(session);
    try {
      checkAccessRights(session);
      // Looked up afresh from the registry, so these are the URIs of the wrapped process manager,
      // not of the ConsistencyProcessManager.
      ProcessManager pm = registry.getServiceOfType(session, "ProcessManager", ProcessManager.class);
      return pm.getURIs();
    } finally {
      super.sessionFinished(session);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.core.executionmanager.ExecutionManager#getDataManager(
   * de.bellero.adept2.base.sessionmanagement.SessionToken, java.util.UUID)
   */
  @Override
  public URI[] getDataManager(SessionToken session, UUID instanceID) throws ServiceNotKnownException {
    // Same bracketing and access check as getProcessManagerUris. The URIs come from the cached
    // data manager whatever instance is asked for.
    super.sessionActive(session);
    try {
      checkAccessRights(session);
      return getDataManager(session).getURIs();
    } finally {
      super.sessionFinished(session);
    }
  }

  private DataManager getDataManager(SessionToken session) throws ServiceNotKnownException {
    // Looked up once with the caller's session and then reused for every later call and instance.
    if (dataManager == null) {
      dataManager = registry.getServiceOfType(session, "DataManager", DataManager.class);
    }
    return dataManager;
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.core.executionmanager.ExecutionManager#archiveTemplate(
   * de.bellero.adept2.base.sessionmanagement.SessionToken, java.util.UUID)
   */
  @Override
  public SerialisablePair<Collection<UUID>, Map<UUID, UUID>> archiveTemplate(SessionToken parentSession, UUID templateID) throws InvalidTemplateStateException, InvalidInstanceStateException, DataConsistencyException {
    // The outer try pairs sessionActive with sessionFinished. The inner try turns a LockException
    // from the template manager into a DataConsistencyException.
    super.sessionActive(parentSession);
    try {

    try {
      SessionToken session = subSession(parentSession);
      // The template manager archives the template itself. The second element of the pair maps
      // each affected instance ID to its log ID, and the loop below uses it to archive instance
      // data and history.
      SerialisablePair<Collection<UUID>, Map<UUID, UUID>> ret =
            getProcessManager().getTemplateManager().archiveTemplate(session, templateID);

      /*
       * now archive all the instance data
       */
      for (Map.Entry<UUID, UUID> instance : ret.getSecond().entrySet()) {
        // The key identifies the instance for the data manager; the value, its log ID, identifies
        // it in the execution history.
        UUID instanceID = instance.getKey();

        // A DataSourceException for one instance is logged and the loop moves on, so one failing
        // instance does not stop the rest. If the data manager step throws, that instance's
        // history is left as it is.
        try {
          session = subSession(parentSession);
          // Each step uses its own child session of the caller's session.
          DataManager dataMgr = getResolvedDataManager(session, instanceID);
          dataMgr.archiveInstance(session, instanceID);

          session = subSession(parentSession);
          // The execution history is keyed by log ID, so the map value is passed below rather than
          // the instance ID.
          ExecutionHistory execHistory = getExecutionHistory(session, instanceID);
          execHistory.getWriteAccess().archiveInstance(session, instance.getValue());
        } catch (DataSourceException dse) {
          String msg = "Archiving the execution history of instance '%s' (log ID: '%s') failed. You have to remove "
                + "this manually. Continuing to archive further instance execution histories.";
          msg = String.format(msg, instanceID, instance.getValue());
          logger.log(Level.WARNING, msg, dse);
        }
      }

      // Returned unchanged, so the caller learns which instances the template manager archived
      // even if some data or history archiving failed.
      return ret;
    } catch (LockException le) {
      String msg = "Cannot archive template '%s' due to a LockException.";
      throw new DataConsistencyException(String.format(msg, templateID), le);
    }

    } finally {
      super.sessionFinished(parentSession);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.core.executionmanager.ExecutionManager#archiveInstance(
   * de.bellero.adept2.base.sessionmanagement.SessionToken, java.util.UUID)
   */
  @Override
  public Map<UUID, UUID> archiveInstance(SessionToken parentSession, UUID instanceID) throws InvalidInstanceStateException, DataConsistencyException {
    super.sessionActive(parentSession);
    try {

    try {
      SessionToken session = subSession(parentSession);
      // Every entry of the returned map, instance ID to log ID, is archived below in both the data
      // manager and the execution history.
      Map<UUID, UUID> ret =
            getProcessManager().getInstanceManager().archiveInstance(session, instanceID);

      for (Map.Entry<UUID, UUID> instance : ret.entrySet()) {
        // Named instID so it does not shadow the requested instanceID, which the lock error
        // message below still needs.
        UUID instID = instance.getKey();

        // As for templates, a data source failure for one entry is logged and the remaining
        // entries are still archived.
        try {
          session = subSession(parentSession);
          DataManager dataMgr = getResolvedDataManager(session, instID);
          dataMgr.archiveInstance(session, instID);

          session = subSession(parentSession);
          ExecutionHistory execHistory = getExecutionHistory(session, instID);
          execHistory.getWriteAccess().archiveInstance(session, instance.getValue());
        } catch (DataSourceException dse) {
          String msg = "Archiving the execution history of instance '%s' (log ID: '%s') failed. You have to remove "
                + "this manually. Continuing to archive further instance execution histories.";
          msg = String.format(msg, instID, instance.getValue());
          logger.log(Level.WARNING, msg, dse);
        }
      }

      // Returned even if some data or history archiving failed; those cases are only logged.
      return ret;
    } catch (LockException le) {
      String msg = "Cannot archive instance '%s' due to a LockException.";
      throw new DataConsistencyException(String.format(msg, instanceID), le);
    }

    } finally {
      super.sessionFinished(parentSession);
    }
  }

  /**
   * This method checks if the given session token is (still) in a valid state.
   *
   * @param sessionToken the token to verify
   *
   * @throws ServiceAccessControlException if the given session token is not valid
   */
  private final void checkAccessRights(SessionToken sessionToken) {
    // Converts the checked integrity failure into ServiceAccessControlException, which this method
    // throws without declaring it, so callers need no throws clause.
    try {
      getSessionFactory().checkIntegrity(sessionToken);
    } catch (SecurityTokenIntegrityException stie) {
      String msg = "The designated session token failed the verification! The user is not authenticated properly at "
            + "the corresponding security manager.";
      throw new ServiceAccessControlException(msg, stie);
    }
  }

  /**
   * Creates a new session of this execution manager after checking the given parent session.
   *
   * @param parentSession the session to check
   * @return a new session of this execution manager
   */
  public SessionToken newSession(SessionToken parentSession) {
    // The parent is only checked; the returned session is a new one of this manager, not a child
    // of the parent.
    checkAccessRights(parentSession);
    return createSession();
  }

  /**
   * Creates a privileged child session of the given session after checking it.
   *
   * @param parentSession the parent session
   * @return the privileged child session
   */
  public SessionToken privilegedSubSession(SessionToken parentSession) {
    checkAccessRights(parentSession);
    // The privileged child session is bound to this manager's URIs, after the parent passes the
    // access check.
    return getSessionFactory().getPrivilegedChildSession(parentSession, getURIs());
  }

  /**
   * Creates a child session of the given session.
   *
   * @param parentSession the parent session
   * @return the child session
   */
  public SessionToken subSession(SessionToken parentSession) {
    // Unlike the other session helpers, this one does not check the parent. It only derives a
    // child bound to this manager's URIs.
    return getSessionFactory().getChildSession(parentSession, getURIs());
  }

  /**
   * Creates a session substituting the given security token after checking the given session.
   *
   * @param session the session to check
   * @param substitutedSession the security token to substitute
   * @param addAttrs additional attributes for the substitute session
   * @return the substitute session
   * @throws SecurityTokenIntegrityException if the substitute session cannot be created
   */
  public SessionToken newSubstituteSession(SessionToken session, SignedSecurityToken substitutedSession,
                                           Map<String, String> addAttrs) throws SecurityTokenIntegrityException {
    checkAccessRights(session);
    // The caller's session is checked before the token to substitute is tested for null.
    ArgChecks.notNull(substitutedSession, "substitutedSession");

    logger.info("Creating substituted session token.");

    return getSessionFactory().getSubstituteSessionToken(session, substitutedSession, addAttrs);
  }

  /**
   * Serialises the top-level security token of the given session as Base64 string.
   *
   * @param sessionToken the session of which to serialise the top-level security token
   * @return the serialised security token
   * @throws SecurityTokenIntegrityException if the session fails the integrity check
   * @throws IOException if serialising fails
   */
  public String serialiseSecurityToken(SessionToken sessionToken)
        throws SecurityTokenIntegrityException, IOException {
    // Checking for a top-level agent serves as the integrity test; the returned agent itself is
    // discarded.
    getSessionFactory().checkAndGetTopLevelAgent(sessionToken);

    // Only the top-level security token is serialised, not the chain of child sessions built on
    // it.
    return Base64.encodeObject(sessionToken.getTopLevelSecurityToken(), 2);
  }

  /**
   * Deserialises a security token from the given Base64 string.
   *
   * @param secToken the serialised security token
   * @return the deserialised security token
   * @throws ClassNotFoundException if a class of the serialised object is not known
   * @throws IOException if deserialising fails
   */
  public SignedSecurityToken deserialiseSecurityToken(String secToken) throws ClassNotFoundException,
        IOException {
    // The decoded object is cast directly, so a string holding another type fails with
    // ClassCastException.
    return (SignedSecurityToken) Base64.decodeToObject(secToken);
  }

  /**
   * This method returns a top-level {@link EBPInstanceReference} for the given instance.
   *
   * @param instance The instance to create the reference for
   *
   * @return the instance reference
   */
  public EBPInstanceReference getEbpIRForInstance(ExecutableInstance instance) {
    // Both int arguments are Integer.MIN_VALUE, since a top-level reference covers the whole
    // instance rather than one node.
    return processModelFactory.createEBPInstanceReference(EBPType.TLPI, instance.getID(), instance.getLogID(),
                                                          instance.getBaseTemplateID(), Integer.MIN_VALUE,
                                                          Integer.MIN_VALUE, getURIs());
  }

  /**
   * This method returns a pair object with the instance name template resolved and the localisation data.
   *
   * @param session the session to perform parameter reference resolution with
   * @param template the template
   * @param dataContainer the data container
   * @param existLocals the existing localisation data to include
   * @return the pair with the instance name template resolved and the localisation data
   */
  public Pair<String, Map<String, String>> getLocalisedInstanceName(SessionToken session, Template template,
                                                                    InputDataContainer dataContainer,
                                                                    PluginData existLocals) {
    // Returns the default instance name and a locale-to-name map. Existing Name.* entries come
    // first, resolved InstanceNameTemplate.* entries overwrite them, and the template's remaining
    // Name.* locales get the process name plus the current date.
    String ret1 = null;
    // One formatter serves all date strings below. The no-argument SimpleDateFormat uses the
    // default locale's default pattern.
    DateFormat df = new SimpleDateFormat();
    String instNameTempl = template.getInstanceNameTemplate();
    // The proxy resolves parameter references in the template's values against the data container.
    // Reading the instance name template through it yields the filled-in text, while the raw
    // template is still used to test whether a template exists.
    Template templateRes = ParameterRefResolver.getProxy(template, Template.class, dataContainer, session,
                                                         getPluginRegistry(), getFormatterFactory());

    // A blank or whitespace-only template counts as absent, leaving ret1 null for the dated
    // fallback at the end.
    if (null != StringTools.trimToNull(instNameTempl)) {
      ret1 = templateRes.getInstanceNameTemplate();
    }

    Map<String, String> ret2 = new HashMap<>();

    // put all existing localisations in
    if (null != existLocals && null != existLocals.getPluginData()) {
      // Only keys with the Name. prefix are carried over, with the prefix stripped. Name.en_US,
      // for example, becomes the entry en_US.
      for (Map.Entry<String, String> entry : existLocals.getPluginData().entrySet()) {
        if (entry.getKey().startsWith("Name.")) {
          String locale = entry.getKey().substring("Name.".length());
          ret2.put(locale, entry.getValue());
        }
      }
    }

    // Presence is tested on the raw template, but the localised templates below are read through
    // the resolving proxy so they are filled in too.
    if (null != template.getPluginData("ProcessLocalisation")) {
      // add the localised instance name template
      PluginData pluginData = templateRes.getPluginData("ProcessLocalisation");
      // Works on a copy of the plugin data map, so iterating cannot alter the template's own data.
      Map<String, String> data = new HashMap<>(pluginData.getPluginData());
      for (Map.Entry<String, String> entry : data.entrySet()) {
        // Resolved localised templates overwrite any existing Name.* entry for the same locale.
        if (entry.getKey().startsWith("InstanceNameTemplate.")) {
          String locale = entry.getKey().substring("InstanceNameTemplate.".length());
          ret2.put(locale, entry.getValue());
        }
      }

      // add the localised process name with the date for locales lacking an instance name template
      pluginData = template.getPluginData("ProcessLocalisation");
      data = new HashMap<>(pluginData.getPluginData());
      for (Map.Entry<String, String> entry : data.entrySet()) {
        if (entry.getKey().startsWith("Name.")) {
          // Any non-localised instance name template makes ret1 non-null. That suppresses every
          // dated process-name entry, so such locales fall back to ret1.
          String locale = entry.getKey().substring("Name.".length());

          // an instance name template for a fallback locale also counts
          boolean instNameTemplFound = null != ret1 || ret2.containsKey(locale);
          if (!instNameTemplFound) {
            // If any non-empty locale string in this locale's fallback sequence already has an
            // entry, no dated name is added for it. Empty strings in the sequence are skipped.
            for (String fbLocale : LocaleTools.getFallbackSequenceStrings(LocaleTools.parseLocaleString(locale))) {
              if (fbLocale.length() > 0 && ret2.containsKey(fbLocale)) {
                instNameTemplFound = true;
                break;
              }
            }
          }

          if (!instNameTemplFound) {
            // A process named Order with locale de, for example, gets "Order (" plus the current
            // date formatted by df plus ")" as its de entry.
            ret2.put(locale, String.format("%1$s (%2$s)", entry.getValue(), df.format(new Date())));
          }
        }
      }
    }

    // without a non-localised instance name template use the template name with the current date
    if (null == ret1) {
      // The same format is used for the default name. A template named Invoice becomes "Invoice ("
      // plus the formatted current date plus ")".
      ret1 = String.format("%1$s (%2$s)", template.getName(), df.format(new Date()));
    }

    return new Pair<>(ret1, ret2);
  }

  // Returns the array itself, which is null before init.
  public URI[] getMergedUris() {
    return mergedUris;
  }

  // Null before init and after shutdown.
  public ADEPT2DefaultComponentFactory getADEPT2DefaultComponentFactory() {
    return adept2DefaultComponentFactory;
  }

  // Null before init and after shutdown.
  public ExecutionFactory getExecutionFactory() {
    return executionFactory;
  }

  public ProcessModelFactory getProcessModelFactory() {
    return processModelFactory;
  }

  public SystemDataFormatterFactory getFormatterFactory() {
    return formatterFactory;
  }

  public OrgModelManager getOrgModelManager() {
    return orgModelManager;
  }

  // Returns the ConsistencyProcessManager wrapper, which is null before init and after shutdown.
  public ProcessManager getProcessManager() {
    return processManager;
  }

  // Null until init has cached the data manager.
  public DataManager getDataManager() {
    return dataManager;
  }

  // The instance ID does not change the result. The log manager is found through the execution log
  // URIs the process manager reports, and a missing service becomes RTServiceNotKnownException,
  // which is thrown without being declared.
  public ExecutionHistory getExecutionHistory(SessionToken session, UUID instanceID) {
    try {
      return registry.getService(session, getProcessManager().getExecutionLogManager(session), LogManager.class)
                     .getExecutionHistory();
    } catch (ServiceNotKnownException snke) {
      throw new RTServiceNotKnownException(snke);
    }
  }

  // Counts as an active session for the duration of the lookup. Every instance resolves to the
  // same cached data manager.
  public DataManager getResolvedDataManager(SessionToken session, /* ignored */ UUID instanceID) {
    super.sessionActive(session);
    try {
      return getDataManager(session);
    } catch (ServiceNotKnownException snke) {
      throw new RTServiceNotKnownException(snke);
    } finally {
      super.sessionFinished(session);
    }
  }

  // Looked up on every call rather than cached, and bracketed as an active session.
  public UpdateManager getUpdateManager(SessionToken session) {
    super.sessionActive(session);
    try {
      return registry.getServiceOfType(session, "UpdateManager", UpdateManager.class);
    } catch (ServiceNotKnownException snke) {
      throw new RTServiceNotKnownException(snke);
    } finally {
      super.sessionFinished(session);
    }
  }

  // Declared to return RuntimeManager but resolved as the SubprocessManager service, so
  // SubprocessManager must be assignable to RuntimeManager. The reference does not influence which
  // service is returned.
  public RuntimeManager getSubprocessManager(SessionToken session, /* ignored */EBPInstanceReference ebpInstanceRef) {
    super.sessionActive(session);
    try {
      return registry.getServiceOfType(session, "SubprocessManager", SubprocessManager.class);
    } catch (ServiceNotKnownException snke) {
      throw new RTServiceNotKnownException(snke);
    } finally {
      super.sessionFinished(session);
    }
  }

  // Unlike the other lookups, this one leaves ServiceNotKnownException checked for the caller to
  // handle.
  public RuntimeManager getRuntimeManager(SessionToken session, URI[] uris) throws ServiceNotKnownException {
    super.sessionActive(session);
    try {
      return registry.getService(session, uris, RuntimeManager.class);
    } finally {
      super.sessionFinished(session);
    }
  }

  // Returns null rather than throwing when the node has no assigned runtime manager, the iteration
  // differs, or the runtime manager cannot be reached.
  public RuntimeManager getRuntimeManager(SessionToken parentSession, EBPInstanceReference ebpIR) {
    super.sessionActive(parentSession);
    UUID instanceId = ebpIR.getInstanceID();
    int nodeId = ebpIR.getNodeID();
    try {
      InstanceManager im = getProcessManager().getInstanceManager();
      // The instance is locked for execution while its assignment and iteration are read, and the
      // finally below unlocks it whatever the outcome.
      ExecutableInstance instance = im.getAndLockInstanceForExecution(parentSession, instanceId);

      try {
        RuntimeManager ret;

        URI[] rtMgr = instance.getAssignedRuntimeManager(nodeId);
        // If the reference names iteration 2 but the node is now in iteration 3, for example, the
        // stored assignment belongs to a newer run and null is returned.
        if (rtMgr == null || rtMgr.length < 1 ||
              instance.getNodeIteration(nodeId) != ebpIR.getNodeIteration()) {
          ret = null; // node is not assigned right now or the node for the given iteration has been lost
        } else {
          SessionToken session = subSession(parentSession);
          try {
            // The ping confirms the runtime manager is reachable. A lookup or connection failure
            // yields null instead of an error.
            ret = registry.getService(session, rtMgr, RuntimeManager.class);
            ret.ping(); // check if it is still there
          } catch (ServiceNotKnownException | ServiceConnectionException sce) {
            ret = null; // node runtime manager is not there anymore
          }
        }

        return ret;
      } finally {
        try {
          // An unlock failure replaces any result, or any exception already in flight, with an
          // InternalServiceException.
          im.unlockExecutableInstance(parentSession, instanceId);
        } catch (LockException le) {
          String msg = "getRuntimeManager: Cannot unlock the instance '%1$s'for execution. Another method may "
                + "have unlocked it.";
          msg = String.format(msg, instanceId);
          throw new InternalServiceException(msg);
        }
      }
    } catch (LockException le) {
      String msg = "get RuntimeManager for ExecutableInstanceReference";
      // A failure to lock the instance is wrapped together with the node and instance IDs for the
      // caller.
      throw ActivityExecutionTools.wrapLockException(le, msg, nodeId, instanceId);
    } finally {
      super.sessionFinished(parentSession);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.core.executionmanager.ExecutionManager#getInstanceChanging()
   */
  @Override
  public InstanceChanging getInstanceChanging() {
    return instanceChanging;
  }

  // The registry also serves as plugin registry. getLocalisedInstanceName passes it to the
  // parameter reference resolver.
  public ModelViewerProvider getPluginRegistry() {
    return registry;
  }

  // Matches running, suspended, softly suspended and softly aborted instances. init hands it to
  // the ConsistencyProcessManager.
  public Filter getInitialInstStatusFilter() {
    AttributeFactory afInstStat = filterFactory.createAttributeFactory(InstanceStatus.class);
    Attribute execStatus = afInstStat.selectAttribute("getExecutionStatus");

    Filter ret = filterFactory.createOrFilter(
          filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS,
                                               ProcessConstants.InstanceExecutionStatus.IE_RUNNING),
          filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS,
                                               ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED),
          filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS,
                                               ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED),
          filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS,
                                               ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED));
    return ret;
  }

  // Same as the initial filter but without plain suspended, so only instances that have not been
  // (hard) suspended match.
  public Filter getRunningInstStatusFilter() {
    AttributeFactory afInstStat = filterFactory.createAttributeFactory(InstanceStatus.class);
    Attribute execStatus = afInstStat.selectAttribute("getExecutionStatus");

    Filter ret = filterFactory.createOrFilter(
          filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS,
                                               ProcessConstants.InstanceExecutionStatus.IE_RUNNING),
          filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS,
                                               ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED),
          filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS,
                                               ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED));
    return ret;
  }

  /*
   * ********************* ConfigurableService *********************
   */

  @Override
  public List<String> getChangeableConfigurationKeys(SessionToken session) {
    // no need to check access rights here
    return changeableConfigurationKeys;
  }

  // Only keys from changeableConfigurationKeys are accepted. An empty value removes the entry, and
  // for the RTConf keys the getters then fall back to the static setting.
  @Override
  public void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException {
    super.sessionActive(session);
    try {
      if (!changeableConfigurationKeys.contains(key)) {
        String msg = "'%s' is not a key of a changeable configuration entry.";
        throw new ConfigurationException(String.format(msg, key));
      }

      if (value.equals("")) {
        configuration.clearProperty(key);
      } else {
        // The default error handling process is stored only after checks: the value must be a
        // valid UUID and the template's input parameters must pass the error handling filter. Its
        // status must pass the status filter, and its starter rule must include this manager's own
        // agent.
        if (key.equals(CONF_RUNTIME_DEFAULT_ERROR_HANDLING_PROCESS)) {
          UUID handlingID;
          try {
            // A value that is not a UUID is reported as a ConfigurationException, with the parse
            // error attached.
            handlingID = UUID.fromString(value);
          } catch (IllegalArgumentException iae) {
            String msg = "The value '%s' is not a valid UUID for %s.";
            msg = String.format(msg, value, key);
            throw new ConfigurationException(msg, iae);
          }

          FilterFactory factory;
          try {
            // Failing to obtain the filter factory is treated as an internal error, not as a bad
            // configuration value.
            factory = registry.getModelFactory("FilterFactory", FilterFactory.class);
          } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve filter for verifying template '%s' whether it has the needed error "
                  + "handling API.";
            throw new InternalServiceException(String.format(msg, value), snke);
          }

          Filter filter = ErrorHandlingFilters.getTemplateFilter(factory);
          Filter statusFilter = ErrorHandlingFilters.getTemplateStatusFilter(factory);
          Template template = getProcessManager().getTemplateManager().getTemplate(session, handlingID);
          TemplateStatus templateStatus =
                getProcessManager().getTemplateManager().getTemplateStatus(session, handlingID);

          // Error handling template properties
          if (!filter.matches(template)) {
            // Raised when the template's input parameters do not fit an error handling template.
            String msg =
                  "The input parameters of template '%s' are not valid for an error handling template.";
            throw new ConfigurationException(String.format(msg, template.getID()));
          }

          // Template status properties
          if (!statusFilter.matches(templateStatus)) {
            // A status mismatch raises IllegalArgumentException, whereas the template mismatch
            // above raises ConfigurationException.
            throw new IllegalArgumentException("The template has an invalid state, "
                  + "check the template status instantiation.");
          }

          String starterRule = templateStatus.getStarterRule();
          // The starter rule is tested against a new session of this manager, whose top-level
          // agent must be allowed to instantiate the template.
          SessionToken emSession = newSession(session);
          QualifiedAgent emAgent = getTopLevelAgent(emSession);

          PolicyResolution policyResolution;
          try {
            policyResolution = registry.getServiceOfType(emSession, "OrgModelManager", OrgModelManager.class)
                                       .getPolicyResolution();
          } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve policy resolution service for verifying the starter rule of (error "
                  + "handling) template '%s' to contain the user of this execution manager ('%s').";
            throw new InternalServiceException(String.format(msg, value, emAgent), snke);
          }

          boolean isMember;
          try {
            // Membership is resolved by the agent's user name against the template status's
            // starter rule. Resolution errors of either kind become internal errors.
            isMember = policyResolution.isMember(emSession, emAgent.getAgentUserName(), starterRule);
          } catch (PolicyResolutionException pre) {
            String msg = "PolicyResolutionException while resolving the starter rule '%s' of the template status. ";
            throw new InternalServiceException(String.format(msg, starterRule), pre);
          } catch (DataSourceException dse) {
            String msg = "DataSourceException while resolving the starter rule '%s' of the template status.";
            throw new InternalServiceException(String.format(msg, starterRule), dse);
          }

          // Raised when this manager's agent is not covered by the starter rule.
          if (!isMember) {
            String msg = "The provided error handling process is not instantiable by the user of this execution "
                  + "manager ('%s'), adapt the starter rule of the template appropriately.";
            throw new IllegalArgumentException(String.format(msg, emAgent));
          }
        }

        // store the value; the handling above only checks the error handling process
        configuration.setProperty(key, value);
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see de.bellero.adept2.model.jmx.MBeanProvider#getMBean()
   */
  @Override
  public ExecutionManagerMXBean getMBean() {
    // Returns null when the MXBean is disabled or its creation fails. A missing log manager is
    // only logged, and the bean is then created with a null log manager.
    ExecutionManagerMXBean ret = null;

    LogManager lm = null;
    if (configuration.getBoolean(CONF_ENABLE_MX_BEAN)) {
      // try to get the execution log manager for passing it
      try {
        // A new session of this manager is created on every call to find the execution log
        // manager.
        SessionToken session = createSession();
        lm = registry.getService(session, getProcessManager().getExecutionLogManager(session), LogManager.class);
      } catch (ServiceNotKnownException snke) {
        String msg =
              "Cannot retrieve the log manager for the execution manager MXBean. Trying to create it without the "
                    + "execution history.";
        logger.log(Level.WARNING, msg, snke);
      }

      // now create and return the MXBean
      try {
        ret = new DefaultExecutionManagerMXBean(this, lm);
      } catch (AbortServiceException ase) {
        String msg =
              "Instantiating the execution manager MXBean failed. No access to node and instance count via JMX will "
                    + "be available.";
        logger.log(Level.WARNING, msg, ase);
      }
    }

    return ret;
  }

  // An RTConf.SkipBlockNodes entry, if present, overrides the static value (default true). The
  // configuration is read on every call, so setConfigurationValue takes effect immediately.
  public boolean getSkipBlockNodes() {
    boolean ret;

    if (configuration.containsKey(RT_CONF_SKIP_BLOCK_NODES)) {
      ret = configuration.getBoolean(RT_CONF_SKIP_BLOCK_NODES);
    } else {
      ret = configuration.getBoolean(CONF_SKIP_BLOCK_NODES);
    }

    return ret;
  }

  // The runtime override wins if present; otherwise the static value applies (default false).
  public boolean getManualDecisionSelection() {
    boolean ret;

    if (configuration.containsKey(RT_CONF_MANUAL_DECISION_SELECTION)) {
      ret = configuration.getBoolean(RT_CONF_MANUAL_DECISION_SELECTION);
    } else {
      ret = configuration.getBoolean(CONF_MANUAL_DECISION_SELECTION);
    }

    return ret;
  }

  // The runtime override wins if present; otherwise the static value in milliseconds applies
  // (default 50000).
  public long getAutoStartDelay() {
    long ret;

    if (configuration.containsKey(RT_CONF_MAXIMUM_AUTOSTART_DELAY)) {
      ret = configuration.getLong(RT_CONF_MAXIMUM_AUTOSTART_DELAY);
    } else {
      ret = configuration.getLong(CONF_MAXIMUM_AUTOSTART_DELAY);
    }

    return ret;
  }

  // The runtime override wins if present; otherwise the static value in milliseconds applies
  // (default 10000).
  public long getAbortionTimeout() {
    long ret;

    if (configuration.containsKey(RT_CONF_ABORTION_TIMEOUT)) {
      ret = configuration.getLong(RT_CONF_ABORTION_TIMEOUT);
    } else {
      ret = configuration.getLong(CONF_ABORTION_TIMEOUT);
    }

    return ret;
  }

  // The runtime override wins if present; otherwise the static value in milliseconds applies
  // (default 5000).
  public long getChangingSuspendTimeout() {
    long ret;

    if (configuration.containsKey(RT_CONF_CHANGING_AWAIT_SUSPEND)) {
      ret = configuration.getLong(RT_CONF_CHANGING_AWAIT_SUSPEND);
    } else {
      ret = configuration.getLong(CONF_CHANGING_AWAIT_SUSPEND);
    }

    return ret;
  }

  // Returns the staff assignment rule text, taken from the runtime override if present, otherwise
  // from the static setting.
  public String getDefaultEnquiryRecipientsSAR() {
    String ret;

    if (configuration.containsKey(RT_CONF_POSSIBLE_ENQUIRY_RECIPIENTS)) {
      ret = configuration.getString(RT_CONF_POSSIBLE_ENQUIRY_RECIPIENTS);
    } else {
      ret = configuration.getString(CONF_POSSIBLE_ENQUIRY_RECIPIENTS);
    }

    return ret;
  }
}
