package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.WorklistInteraction;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.worklistmanager.DelegationHandling;
import de.bellero.adept2.core.worklistmanager.DelegationManager;
import de.bellero.adept2.core.worklistmanager.DistributionHandling;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.ItemAssessment;
import de.bellero.adept2.core.worklistmanager.ReconnectionFailedException;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistManagerStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.changetracking.PropertyTracker;
import de.bellero.adept2.model.common.i18n.TranslationDataAdapter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.PoiAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.resourcemodel.SensorAttribute;
import de.bellero.adept2.model.resourcemodel.ValueAttribute;
import de.bellero.adept2.model.resourcemodel.builder.AttributeBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessStartRefBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceInstanceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.builder.SensorBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ValueBuilder;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.GroupActivityReference;
import de.bellero.adept2.model.worklistmodel.GroupAttributeAggregator;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateFailedException;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.executor.ObjectOneWorkExecutor;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.net.URI;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;

/**
 * This class provides basic methods that can be used to implement a worklist manager.
 * 
 * @see WorklistManager
 * 
 */
@ConfigurationDescription(
                          properties = {
                                  // Agents
                                  @Property(name = AbstractWorklistManager.CFG_FALLBACK_WORKLIST_AGENT, isRequired = true,
                                            description = "The name of the agent assigned to the fallback worklist."),
                                  @Property(name = AbstractWorklistManager.CFG_FALLBACK_WORKLIST_ORGPOSITION_ID, type = Property.Type.INT,
                                            isRequired = true,
                                            description = "The ID of the organisational position ID of the agent assigned to the fallback worklist."),
                                  @Property(name = AbstractWorklistManager.CFG_GLOBAL_WORKLIST_AGENT, isRequired = true,
                                            description = "The name of the agent assigned to the global worklist."),
                                  @Property(name = AbstractWorklistManager.CFG_GLOBAL_WORKLIST_ORGPOSITION_ID, type = Property.Type.INT,
                                            isRequired = true,
                                            description = "The ID of the organisational position ID of the agent assigned to the global worklist."),
                                  @Property(name = AbstractWorklistManager.CFG_SUPERVISOR_WORKLIST_AGENT, isRequired = true,
                                            description = "The name of the agent assigned to the supervisor worklist."),
                                  @Property(name = AbstractWorklistManager.CFG_SUPERVISOR_WORKLIST_ORGPOSITION_ID, type = Property.Type.INT,
                                            isRequired = true,
                                            description = "The ID of the organisational position ID of the agent assigned to the supervisor worklist."),
                                  @Property(name = AbstractWorklistManager.CFG_UNASSIGNED_WORKLIST, type = Property.Type.STRING, defaultNull = true,
                                            description = "The org policy designating the worklist(s) that will receive all otherwise unassignable items."),
                                  // Delegation
                                  @Property(name = "maximumDelegationLevel", type = Property.Type.INT, defaultValue = "1000",
                                            description = "Maximum Delegation Level to Prevent loop Delegation"),
                                  @Property(name = "defaultDelegationRecipients", type = Property.Type.STRING,
                                            defaultValue = "OrgPosition(ID=%i:orgPositionID%).getOrgUnit().getOrgPositions()",
                                            description = "Staff Assignment Rule for Default Delegation Recipients. Escape ',' by using '\\,'."),
                                  @Property(name = "globalWorklistDelegationRecipients", type = Property.Type.STRING,
                                            defaultValue = "Agent()",
                                            description = "Staff Assignment Rule for Default Delegation Recipients in case the Delegating Agent is the Global Worklist Agent. Escape ',' by using '\\,'."),
                                  @Property(name = "fallbackWorklistDelegationRecipients", type = Property.Type.STRING,
                                            defaultValue = "Agent()",
                                            description = "Staff Assignment Rule for Default Delegation Recipients in case the Delegating Agent is the Fallback Worklist Agent. Escape ',' by using '\\,'."),
                                  @Property(name = "supervisorWorklistDelegationRecipients", type = Property.Type.STRING,
                                            defaultValue = "Agent()",
                                            description = "Staff Assignment Rule for Default Delegation Recipients in case the Delegating Agent is the Supervisor Agent. Escape ',' by using '\\,'."),
                                  @Property(name = "UnassignedWorklistDelegationRecipients", type = Property.Type.STRING,
                                            defaultValue = "Agent()",
                                            description = "Configuration constant for the staff assignment rule for the default delegation recipients in case the delegating agent is a target for unassignable worklist items. Escape ',' by using '\\,'."),
                                  // Update Requests
                                  @Property(name = AbstractWorklistManager.CFG_UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES, type = Property.Type.INT,
                                            defaultValue = "3",
                                            description = "Maximum Number of retries if a connection to the Client fails"),
                                  @Property(name = AbstractWorklistManager.CFG_UPDATE_REQUEST_CORE_THREAD_COUNT, type = Property.Type.INT,
                                            defaultValue = "10",
                                            description = "Number of Core Threads used for processing update Requests"),
                                  @Property(name = AbstractWorklistManager.CFG_UPDATE_REQUEST_MAX_THREAD_COUNT, type = Property.Type.INT,
                                            defaultValue = "30",
                                            description = "Maximum Number of Threads used for processing update Requests"),
                                  @Property(name = AbstractWorklistManager.CFG_UPDATE_THREAD_STACK_SIZE, type = Property.Type.LONG,
                                            defaultValue = "256",
                                            description = "The stack size of the worklist update threads in KiB. "
                                                          + "This has to be chosen with care. "
                                                          + "Since there are a lot of threads this should be as low as possible to avoid OutOfMemoryError. "
                                                          + "However setting it too low may lead to StackOverflowError. "
                                                          + "0 uses the default stack size of the JVM."),
                                  @Property(name = AbstractWorklistManager.CFG_UPDATE_REQUEST_QUEUE_LIMIT_POOL_STATISTICS, type = Property.Type.INT,
                                            defaultValue = "-1",
                                            description = "The total amount of tasks being the threshold for "
                                                          + "logging pool statistics for processing update requests. The default is to use core and max pool size."),
                                  @Property(name = AbstractWorklistManager.CFG_UPDATE_REQUEST_MIN_LOG_LEVEL_POOL_STATISTICS, defaultValue = "ALL",
                                            description = "The log level which need to be reached for logging pool statistics "
                                                          + "for processing update requests. Pool statistics logs with a lower log level "
                                                          + "will be ignored."),
                                  @Property(name = AbstractWorklistManager.CONF_INCREMENTAL_UPDATE_THRESHOLD, type = Property.Type.INT,
                                            defaultValue = "100", restrictions = "range: 0 to x",
                                            description = "The size of the worklist update from which to send incremental worklist updates instead of complete updates. "
                                                          + "This will only be used if not explicitly configured per worklist."),
                                  @Property(name = AbstractWorklistManager.CONF_INITIAL_INCREMENTAL_ALIVE_TIME, type = Property.Type.LONG,
                                            defaultValue = "80000",
                                            description = "The time in milliseconds to keep incremental worklists, incremental worklist updates and remote iterators alive "
                                                          + "after creating them and without accessing them. "
                                                          + "The alive incremental worklists and incremental worklist updates occupy resources."),
                                  @Property(name = AbstractWorklistManager.CONF_INCREMENTAL_ALIVE_TIME_EXTENSION, type = Property.Type.LONG,
                                            defaultNull = true, restrictions = "range: 0 to x",
                                            description = "The time in milliseconds to extend the time incremental worklists,"
                                                          + "incremental worklist updates and remote iterators will be kept alive after each access. "
                                                          + "If this is not configured, the initial alive time will be used for extension."),
                                  // Redistribution
                                  @Property(name = "RedistributionCoreThreadCount", type = Property.Type.INT,
                                            defaultValue = "20",
                                            description = "Number of Core Threads used for redistribution"),
                                  @Property(name = "RedistributionQueueLimitPoolStatistics", type = Property.Type.INT,
                                            defaultValue = "-1",
                                            description = "The total amount of tasks being the threshold for "
                                                          + "logging pool statistics for redistribution. The default is to use core and max pool size."),
                                  @Property(name = "RedistributionMinLogLevelPoolStatistics", defaultValue = "ALL",
                                            description = "The log level which need to be reached for logging pool statistics "
                                                          + "for redistribution. Pool statistics logs with a lower log level "
                                                          + "will be ignored."),
                                  @Property(name = "RedistributeTLPInstanceReferences", type = Property.Type.BOOLEAN,
                                            defaultValue = "false",
                                            description = "Whether the TLPInstanceReference activities should be included in the redistribution."),
                                  @Property(name = AbstractWorklistManager.CFG_TEST_MODE, type = Property.Type.BOOLEAN, defaultValue = "false",
                                            description = "Whether the Worklist Manager should be started in testmode. "
                                                          + "When in test mode, worklist items with empty SARs will be ignored."),
                                  @Property(name = AbstractWorklistManager.CFG_LOGON_TIMEOUT, type = Property.Type.LONG, defaultValue = "86400000",
                                            description = "The period in milliseconds a logon remains valid."),
                                  @Property(name = "distributionHandlingID", type = Property.Type.STRING,
                                            defaultValue = "BroadcastDistribution",
                                            description = "The ID of the Distribution Handling used by Default"),
                                  @Property(name = "delegationHandlingID", type = Property.Type.STRING, defaultNull = true,
                                            description = "The ID of the Delegation Handling used by Default"),
                                  @Property(name = "escalationProcedureID", type = Property.Type.STRING, defaultNull = true,
                                            description = "The ID of the Escalation Procedure used by Default"),
                                  @Property(name = "InitialWorklistNotificationQueueLimit", type = Property.Type.INT,
                                            defaultValue = "1000",
                                            description = "The number of tasks in the worklist notification queue"
                                                          + " that are allowed before executor infos will be logged (during initial update)."),
                                  @Property(name = "WorklistNotificationQueueLimit", type = Property.Type.INT,
                                            defaultValue = "1000",
                                            description = "The number of tasks in the worklist notification queue"
                                                          + " that are allowed before executor warnings will be logged."),
                                  @Property(name = "possibleAbsentees", type = Property.Type.STRING,
                                            defaultValue = "Agent(id=%i:agentID%).getOrgPositions(id=%i:orgPositionID%).getOrgUnit()",
                                            description = "Staff Assignment Rule to determine which worklists the user is allowed to set absent. Escape ',' by using '\\,'."),
                                  @Property(name = "possibleAbsenteesGlobalWorklistAgent", type = Property.Type.STRING,
                                            defaultValue = "Agent()",
                                            description = "Configuration Constant for Possible Absentees Staff assignment Rule for the global worklist agent. Escape ',' by using '\\,'."),
                                  @Property(name = "possibleAbsenteesFallbackWorklistAgent", type = Property.Type.STRING,
                                            defaultValue = "Agent()",
                                            description = "Configuration Constant for Possible Absentees Staff assignment Rule for the fallback worklist agent. Escape ',' by using '\\,'."),
                                  @Property(name = "possibleAbsenteesSupervisorWorklistAgent", type = Property.Type.STRING,
                                            defaultValue = "Agent()",
                                            description = "Configuration Constant for Possible Absentees Staff assignment Rule for the supervisor. Escape ',' by using '\\,'."),
                                  @Property(name = AbstractWorklistManager.CFG_AGENT_VALID_PREDICATE, type = Property.Type.STRING, defaultNull = true,
                                            description = "The predicate as part of a staff assignment rule to "
                                                          + "whether a specific agent is valid. The resulting rule will look like "
                                                          + "Agent(ID=%id% & (%predicate%)). "
                                                          + "If no predicate is provided (the default) "
                                                          + "only the presence of the agent in the OM will be considererd."
                                                          + " Escape ',' by using '\\,'."),
                                  // Mail Notification
                                  @Property(name = AbstractWorklistManager.CFG_MAILNOTIFICATION_SUBJECT, type = Property.Type.STRING,
                                            description = "Text used as Subject for Notification Mails. Escape ',' by using '\\,'."),
                                  @Property(name = AbstractWorklistManager.CFG_MAILNOTIFICATION_BODY, type = Property.Type.STRING,
                                            description = "Text used as Body for Notification Mails. Escape ',' by using '\\,'."),
                                  @Property(name = AbstractWorklistManager.CFG_MAILNOTIFICATION_ITEM_TEXT, type = Property.Type.STRING,
                                            description = "Text used for each Item for Notification Mails. Escape ',' by using '\\,'."),
                                  @Property(name = AbstractWorklistManager.CONF_USE_ORDERED_MAILING_WORKLIST, type = Property.Type.BOOLEAN,
                                            defaultValue = "true",
                                            description = "Whether to used the extended mailing worklist ordering items by their status."),
                                  // TODO WorklistNotificationUpdateMode add default worklist (and possibly also other configuration for the mail format) here! 
                                  @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".Subject", type = Property.Type.STRING,
                                            defaultValue = "Worklist for %s:agentUserName% (%s:orgPositionName%)",
                                            description = "The parameterised subject used for the ordering mailing worklist."),
                                  @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".Body", type = Property.Type.STRING,
                                            defaultValue = "Worklist for %s:agentUserName% (%s:orgPositionName%)\n" //
                                                           + " at %s:currentTime%\n" //
                                                           + "%s:items%\n" //
                                                           + "%i:itemsAdded% new tasks\\, %i:itemsChanged% changed tasks\\, " //
                                                           + "%i:itemsRemoved% removed tasks " //
                                                           + "from worklist update from %i:sourceRevision.updateCount% " //
                                                           + "to %i:revision.updateCount%.",
                                            description = "The parameterised text for the mail body of the ordering mailing worklist."),
                                  @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".ItemText", type = Property.Type.STRING,
                                            defaultValue = "%s:title% (%s:individualTitle%)\\, %s:processInstanceName%\\, " //
                                                           + "%s:processTemplateName%\n" //
                                                           + "  available since %s:activationDate% %s:dueDateLine% %s:delegationLine% %s:enquiryLine% %s:replyLine%\n\n|",
                                            description = "The parameterised text for one worklist item used of the ordering mailing worklist."),
                                  @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".AddedItemsHeader",
                                            type = Property.Type.STRING, defaultValue = "|\n---- New Tasks ----",
                                            description = "The (non-parameterised) subheading for added worklist items "
                                                          + "used by the ordering mailing worklist."),
                                  @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".ChangedItemsHeader",
                                            type = Property.Type.STRING, defaultValue = "|\n---- Changed Tasks ----",
                                            description = "The (non-parameterised) subheading for changed worklist items "
                                                          + "used by the ordering mailing worklist."),
                                  @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".RemovedItemsHeader",
                                            type = Property.Type.STRING, defaultValue = "|\n---- Removed Tasks ----",
                                            description = "The (non-parameterised) subheading for removed worklist items "
                                                          + "used by the ordering mailing worklist."),
                                  @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".UnchangedItemsHeader",
                                            type = Property.Type.STRING, defaultValue = "|\n---- Unchanged Tasks ----",
                                            description = "The (non-parameterised) subheading for unchanged worklist items "
                                                          + "used by the ordering mailing worklist."),
                                  @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".DueDateText",
                                            type = Property.Type.STRING, defaultValue = "|\n  due on %s:dueDate%",
                                            description = "The parameterised text for the due date of a worklist item "
                                                          + "of the ordering mailing worklist. "
                                                          + "This will only be used if the worklist item has a due date."),
                                  @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".DelegationText",
                                            type = Property.Type.STRING,
                                            defaultValue = "|\n  delegated by %s:delegation.agentUserName% " //
                                                           + "(%s:delegation.orgPositionName%): %s:delegation.comment%|",
                                            description = "The parameterised text for the due date of a worklist item "
                                                          + "of the ordering mailing worklist. "
                                                          + "This will only be used if the worklist item has a due date."),
                                  @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".EnquiryText",
                                            type = Property.Type.STRING,
                                            defaultValue = "|\n  enquired by %s:currentEnquiry.originator.agentUserName% "
                                                           + "(%s:currentEnquiry.originator.orgPositionName%): %s:currentEnquiry.question%|",
                                            description = "The parameterised text for the due date of a worklist item "
                                                          + "of the ordering mailing worklist. "
                                                          + "This will only be used if the worklist item has a due date."),
                                  @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".ReplyText",
                                            type = Property.Type.STRING,
                                            defaultValue = "|\n  replied by %s:repliedEnquiry.replier.agentUserName% " //
                                                           + "(%s:repliedEnquiry.replier.orgPositionName%):\n" //
                                                           + "    %s:repliedEnquiry.question%\n" //
                                                           + "    %s:repliedEnquiry.reply%|",
                                            description = "The parameterised text for the due date of a worklist item "
                                                          + "of the ordering mailing worklist. "
                                                          + "This will only be used if the worklist item has a due date."),
                                  // TODO WorklistNotificationUpdateMode add further information depending on the priority of the items!
                          })
public abstract class AbstractWorklistManager extends AbstractConfigurableAuthenticatedService implements WorklistManager {
    // General
    public static final String CFG_FALLBACK_WORKLIST_AGENT = "FallbackWorklistAgent";
    public static final String CFG_FALLBACK_WORKLIST_ORGPOSITION_ID = "FallbackWorklistOrgPositionID";
    public static final String CFG_GLOBAL_WORKLIST_AGENT = "GlobalWorklistAgent";
    public static final String CFG_GLOBAL_WORKLIST_ORGPOSITION_ID = "GlobalWorklistOrgPositionID";
    public static final String CFG_SUPERVISOR_WORKLIST_AGENT = "SupervisorWorklistAgent";
    public static final String CFG_SUPERVISOR_WORKLIST_ORGPOSITION_ID = "SupervisorWorklistOrgPositionID";
    public static final String CFG_UNASSIGNED_WORKLIST = "UnassignedWorklist";
    // Update Request Threads
    public static final String CFG_UPDATE_REQUEST_MAX_THREAD_COUNT = "UpdateRequestMaxThreadCount";
    public static final String CFG_UPDATE_REQUEST_CORE_THREAD_COUNT = "UpdateRequestCoreThreadCount";
    public static final String CFG_UPDATE_THREAD_STACK_SIZE = "UpdateThreadStackSize";
    public static final String CFG_UPDATE_REQUEST_QUEUE_LIMIT_POOL_STATISTICS = "UpdateRequestQueueLimitPoolStatistics";
    public static final String CFG_UPDATE_REQUEST_MIN_LOG_LEVEL_POOL_STATISTICS = "UpdateRequestMinLogLevelPoolStatistics";
    public static final String CFG_UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES = "WorklistConnectionRetryCount";
    // Incremental Updates
    /** The size of the worklist update from which to send incremental worklist updates instead of complete updates. */
    public static final String CONF_INCREMENTAL_UPDATE_THRESHOLD = "InrcementalUpdateThreshold";
    /** Value for {@link #CONF_INCREMENTAL_UPDATE_THRESHOLD}. */
    protected final int INCREMENTAL_UPDATE_THRESHOLD;
    /** The time in milliseconds to keep incremental worklists, incremental worklist updates and remote iterators alive after
     * creating them and without accessing them. */
    public static final String CONF_INITIAL_INCREMENTAL_ALIVE_TIME = "InitialIncrementalAliveTime";
    /** Value for {@link #CONF_INITIAL_INCREMENTAL_ALIVE_TIME}. */
    protected final long INITIAL_INCREMENTAL_ALIVE_TIME;
    /**
     * The time in milliseconds to extend the time incremental worklists, incremental worklist updates and remote iterators
     * will be kept alive after each access.
     */
    public static final String CONF_INCREMENTAL_ALIVE_TIME_EXTENSION = "IncrementalAliveTimeExtension";
    /** Value for {@link #CONF_INCREMENTAL_ALIVE_TIME_EXTENSION}. */
    protected final long INCREMENTAL_ALIVE_TIME_EXTENSION;
    // Mail
    // TODO WorklistNotificationUpdateMode add default worklist here!
    public static final String CFG_MAILNOTIFICATION_SUBJECT = "mailNotification.subject";
    public static final String CFG_MAILNOTIFICATION_BODY = "mailNotification.body";
    public static final String CFG_MAILNOTIFICATION_ITEM_TEXT = "mailNotification.itemText";
    // Other
    public static final String CFG_TEST_MODE = "TestMode";
    public static final String CFG_LOGON_TIMEOUT = "LogonTimeout";
    /** The SAR predicate that is applied to whether an agent is valid. */
    public static final String CFG_AGENT_VALID_PREDICATE = "AgentValidPredicate";
    public static final String CONF_USE_ORDERED_MAILING_WORKLIST = "UseOrderedMailNotification";
    // TODO WorklistNotificationUpdateMode add further information depending on the job profile of the agent!
    protected final boolean USE_ORDERED_MAILING_WORKLIST;
    public static final String ORDERED_MAILING_WORKLIST_PREFIX = "OrderedMailNotification";
    // General
    private final String FALLBACK_WORKLIST_AGENT;
    private final int FALLBACK_WORKLIST_ORGPOSITION_ID;
    private final String GLOBAL_WORKLIST_AGENT;
    private final int GLOBAL_WORKLIST_ORGPOSITION_ID;
    private final String SUPERVISOR_WORKLIST_AGENT;
    private final int SUPERVISOR_WORKLIST_ORGPOSITION_ID;
    private final String UNASSIGNED_WORKLIST;
    private final int UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES;
    private final int UPDATE_REQUEST_CORE_THREAD_COUNT;
    private final int UPDATE_REQUEST_MAX_THREAD_COUNT;
    protected final long UPDATE_THREAD_STACK_SIZE;
    private final int UPDATE_REQUEST_QUEUE_LIMIT_POOL_STATISTICS;
    private final Level UPDATE_REQUEST_MIN_LOG_LEVEL_POOL_STATISTICS;
    /** The SAR format checking whether an agent is valid, with the agent ID as parameter. */
    String PRESENT_PREDICATE;
    // Mail
    final String MAIL_SUBJECT;
    final String MAIL_BODY;
    final String MAIL_ITEM_TEXT;
    // Other
    private final boolean TEST_MODE;
    private final long LOGON_TIMEOUT;
    /** The {@link ReadWriteLock} protecting {@link #logonDetails}. */
    protected final ReadWriteLock logonDetailsLock;
    /**
     * The contained maps are synchronised by {@link #logonDetailsLock}. The maps with logon details for each logged on
     * agent. Each such map contains one entry per calling component of the client and the time of its last logon.
     */
    protected final Map<QualifiedAgent, Map<URI[], Long>> logonDetails;
    /**
     * Thread-local map of weights for specific agents for whom items are being distributed. This is used when a distribution
     * procedure assesses an item and the weight should be stored with the item for the corresponding worklist.
     */
    final ThreadLocal<Map<QualifiedAgent, Integer>> assessment;
    // Support classes
    /** The {@link WorklistAdministration} instance supporting this worklist manager. */
    protected DefaultWorklistAdministration worklistAdministration;
    /** The {@link DelegationManager} instance supporting this worklist manager. */
    protected DelegationManager delegationManager;
    /** The {@link WorklistUpdateManager} instance supporting this worklist manager. */
    protected WorklistUpdateManager worklistUpdateManager;
    /** The {@link DefaultWorklistNotification} instance supporting this worklist manager. */
    protected DefaultWorklistNotification worklistNotification;
    /** The {@link OrgModelManager} instance linked to this worklist manager. */
    private OrgModelManager orgModelManager;
    /** The {@link ExecutionManager} instance linked to this worklist manager. */
    private ExecutionManager executionManager;
    /** The {@link WorklistManagerStorage} instance supporting this worklist manager. */
    private WorklistManagerStorage storage;
    /** The {@link DelayedUpdateHandler} instance responsible for sending updates with a delay. */
    private DelayedUpdateHandler delayedUpdateHandler;
    /** Executor executing requests to update worklist items. */
    // TODO WorklistNotificationUpdateMode possible solution attempt: create an additional executor (configuration!) for mail notifications with 
    // MINIMUM_UPDATE_TIME as configuration (waiting time/delay)
    protected ObjectOneWorkExecutor<String> updateExecutor;
    /** The {@link DefaultEscalationManager} instance supporting this worklist manager. */
    private DefaultEscalationManager escalationManager;
    /** The {@link AvailabilityManager} instance supporting this worklist manager. */
    private AvailabilityManager availabilityManager;
    // Global Worklists
    /** The agent that is assigned to the fallback worklist. */
    private QualifiedAgent fallbackWorklistAgent;
    /** The agent that is assigned to the global worklist. */
    private QualifiedAgent globalWorklistAgent;
    /** The {@link UUID} of the global worklist. */
    private UUID globalWorklistID;
    /** The agent that is assigned to the supervisor worklist. */
    private QualifiedAgent supervisorWorklistAgent;
    // Various Model Factories
    /** The WorklistModelFactory instance to be used by this worklist manager. */
    private WorklistModelFactory worklistModelFactory;
    /** The FilterFactory instance to be used by this worklist manager. */
    private FilterFactory filterFactory;
    /** The SystemDataFormatterFactory instance to be used by this worklist manager. */
    private SystemDataFormatterFactory formatterFactory;
    // Dummy data for distribution
    private List<String> preConds;
    List<ResourceInstance> resInsts;

    /**
     * Constructs a new instance of {@link AbstractWorklistManager}.
     * 
     * @param configuration The AbstractWorklistManager's configuration
     * @param registry The AbstractWorklistManager's registry
     * @throws ConfigurationException
     */
    public AbstractWorklistManager(Configuration configuration, Registry registry) throws ConfigurationException {
        // No extra required services beyond the three always added.
        this(configuration, registry, new String[0], new String[0]);
    }

    /**
     * Constructs a new instance of {@link AbstractWorklistManager}.
     * 
     * @param configuration The AbstractWorklistManager's configuration
     * @param registry The AbstractWorklistManager's registry
     * @param startupRequiredServices Names of services that need to be present at startup
     * @param runtimeRequiredServices Names of services that need to be present at runtime
     * @throws ConfigurationException
     */
    public AbstractWorklistManager(Configuration configuration, Registry registry, String[] startupRequiredServices,
                                   String[] runtimeRequiredServices) throws ConfigurationException {
        // OrgModelManager, ExecutionManager and ProcessManager are always added to the startup
        // requirements of subclasses.
        super(
                configuration,
                registry,
                ArrayTools.join(
                        startupRequiredServices,
                        new String[] {"OrgModelManager", "ExecutionManager", "ProcessManager"}
                ),
                runtimeRequiredServices,
                WorklistManager.class
        );

        USE_ORDERED_MAILING_WORKLIST = configuration.getBoolean(CONF_USE_ORDERED_MAILING_WORKLIST);

        FALLBACK_WORKLIST_AGENT = configuration.getString(CFG_FALLBACK_WORKLIST_AGENT);
        FALLBACK_WORKLIST_ORGPOSITION_ID = configuration.getInt(CFG_FALLBACK_WORKLIST_ORGPOSITION_ID);
        GLOBAL_WORKLIST_AGENT = configuration.getString(CFG_GLOBAL_WORKLIST_AGENT);
        GLOBAL_WORKLIST_ORGPOSITION_ID = configuration.getInt(CFG_GLOBAL_WORKLIST_ORGPOSITION_ID);
        SUPERVISOR_WORKLIST_AGENT = configuration.getString(CFG_SUPERVISOR_WORKLIST_AGENT);
        SUPERVISOR_WORKLIST_ORGPOSITION_ID = configuration.getInt(CFG_SUPERVISOR_WORKLIST_ORGPOSITION_ID);
        UNASSIGNED_WORKLIST = configuration.getString(CFG_UNASSIGNED_WORKLIST);
        UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES = configuration.getInt(CFG_UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES);
        UPDATE_REQUEST_CORE_THREAD_COUNT = configuration.getInt(CFG_UPDATE_REQUEST_CORE_THREAD_COUNT);
        UPDATE_REQUEST_MAX_THREAD_COUNT = configuration.getInt(CFG_UPDATE_REQUEST_MAX_THREAD_COUNT);
        UPDATE_THREAD_STACK_SIZE = configuration.getLong(CFG_UPDATE_THREAD_STACK_SIZE);
        UPDATE_REQUEST_QUEUE_LIMIT_POOL_STATISTICS = configuration.getInt(CFG_UPDATE_REQUEST_QUEUE_LIMIT_POOL_STATISTICS);
        // Level.parse accepts level names such as ALL or WARNING and throws
        // IllegalArgumentException for unknown ones.
        UPDATE_REQUEST_MIN_LOG_LEVEL_POOL_STATISTICS = Level.parse(configuration
                .getString(CFG_UPDATE_REQUEST_MIN_LOG_LEVEL_POOL_STATISTICS));
        // Incremental updates
        INCREMENTAL_UPDATE_THRESHOLD = configuration.getInt(CONF_INCREMENTAL_UPDATE_THRESHOLD);
        INITIAL_INCREMENTAL_ALIVE_TIME = configuration.getLong(CONF_INITIAL_INCREMENTAL_ALIVE_TIME);
        // The value is read as an object with a null default so that an unset extension can be
        // told apart. Unset falls back to the initial alive time, so by default both are 80000 ms.
        Object obj = configuration.get(Object.class, CONF_INCREMENTAL_ALIVE_TIME_EXTENSION, null);
        if (obj != null) {
            INCREMENTAL_ALIVE_TIME_EXTENSION = configuration.getLong(CONF_INCREMENTAL_ALIVE_TIME_EXTENSION);
        } else {
            INCREMENTAL_ALIVE_TIME_EXTENSION = INITIAL_INCREMENTAL_ALIVE_TIME;
        }
        // Mailing
        MAIL_SUBJECT = configuration.getString(CFG_MAILNOTIFICATION_SUBJECT);
        MAIL_BODY = configuration.getString(CFG_MAILNOTIFICATION_BODY);
        MAIL_ITEM_TEXT = configuration.getString(CFG_MAILNOTIFICATION_ITEM_TEXT);
        // Other
        TEST_MODE = configuration.getBoolean(CFG_TEST_MODE);
        String presentPredicate = configuration.getString(CFG_AGENT_VALID_PREDICATE);
        if ((presentPredicate != null) && (presentPredicate.length() > 0)) {
            // The escaped %%s survives this format as %s, so the result is itself a format that
            // takes the agent ID later, in isUserKnownInOm. E.g. predicate P gives "Agent(ID=%s &
            // (P))", and agent ID 42 then gives "Agent(ID=42 & (P))".
            PRESENT_PREDICATE = String.format("Agent(ID=%%s & (%s))", presentPredicate);
        } else {
            // Without a predicate only the presence of the agent counts. E.g. agent ID 42 gives
            // "Agent(ID=42)".
            PRESENT_PREDICATE = "Agent(ID=%s)";
        }
        LOGON_TIMEOUT = configuration.getLong(CFG_LOGON_TIMEOUT);
        // Keeping track of logged on Agents/Clients
        logonDetailsLock = new ReentrantReadWriteLock();
        logonDetails = new HashMap<>();
        // Assessments during distribution
        assessment = new ThreadLocal<>();
    }

    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        super.init(localExportedUris, globalExportedUris);
        // Availability manager
        availabilityManager = new AvailabilityManager(this, "WorklistManager.AvailablilityScheduler");
        // Initialize the WorklistManagerStorage
        SessionToken initSession = createSession();
        worklistModelFactory = registry.getModelFactory("WorklistModelFactory", WorklistModelFactory.class);
        filterFactory = registry.getModelFactory("FilterFactory", FilterFactory.class);
        formatterFactory = registry.getModelFactory("SystemDataFormatterFactory", SystemDataFormatterFactory.class);
        // The storage must exist before the support classes and the delayed update handler, which
        // take it from here.
        storage = createStorageFacility(initSession, configuration);
        // Create additional executors
        Logger tfLogger = getClassSpecificJulLogger(ObjectOneWorkExecutor.class);
        // The stack size is in KiB. 0 uses the JVM default.
        Adept2ThreadFactory tf = new Adept2ThreadFactory("WorklistManager.UpdateExecutor", UPDATE_THREAD_STACK_SIZE, tfLogger);
        // Executor for updates
        updateExecutor = new ObjectOneWorkExecutor<>(false, UPDATE_REQUEST_CORE_THREAD_COUNT, UPDATE_REQUEST_MAX_THREAD_COUNT,
                                                     tf, UPDATE_REQUEST_QUEUE_LIMIT_POOL_STATISTICS,
                                                     UPDATE_REQUEST_MIN_LOG_LEVEL_POOL_STATISTICS);
        // Create support classes
        worklistAdministration = new DefaultWorklistAdministration(configuration, this);
        worklistNotification = new DefaultWorklistNotification(configuration, this);
        delegationManager = new DefaultDelegationManager(configuration, this);
        worklistUpdateManager = new DefaultWorklistUpdateManager(configuration, this);
        // This receives the worklist storage, so it cannot be created before
        // createStorageFacility.
        delayedUpdateHandler = new DelayedUpdateHandler("WorklistManager.DelayedTaskExecutor",
                getWorklistStorage(), this);
        escalationManager = new DefaultEscalationManager(this);
        // Initialize OrgModelManager and the relation between indicated agents and their positions
        initSession = createSession();
        orgModelManager = registry.getServiceOfType(initSession, "OrgModelManager", OrgModelManager.class);
        try {
            // The org model manager must be set before any agent is resolved.
            fallbackWorklistAgent = getQualifiedAgentFor(FALLBACK_WORKLIST_AGENT, FALLBACK_WORKLIST_ORGPOSITION_ID);
        } catch (OrgModelException e) {
            String msg = "An OrgModelException occured while validating the configured agent for the fallback worklist!";
            throw new InternalServiceException(msg, e);
        } catch (PolicyResolutionException e) {
            String msg = "A PolicyResolutionException occured while validating the configured agent for the fallback worklist!";
            throw new InternalServiceException(msg, e);
        } catch (DataSourceException e) {
            String msg = "A DataSourceException occured while validating the configured agent for the fallback worklist!";
            throw new InternalServiceException(msg, e);
        }
        try {
            globalWorklistAgent = getQualifiedAgentFor(GLOBAL_WORKLIST_AGENT, GLOBAL_WORKLIST_ORGPOSITION_ID);
        } catch (OrgModelException e) {
            String msg = "An OrgModelException occured while validating the configured agent for the global worklist!";
            throw new InternalServiceException(msg, e);
        } catch (PolicyResolutionException e) {
            String msg = "A PolicyResolutionException occured while validating the configured agent for the global worklist!";
            throw new InternalServiceException(msg, e);
        } catch (DataSourceException e) {
            String msg = "A DataSourceException occured while validating the configured agent for the global worklist!";
            throw new InternalServiceException(msg, e);
        }
        try {
            // The global worklist is created during init, so getGlobalWorklistID is set before
            // start.
            globalWorklistID = createWorklistForAgent(globalWorklistAgent);
        } catch (DataSourceException ex) {
            throw new InternalServiceException("Could not create Global Worklist!", ex);
        }
        try {
            supervisorWorklistAgent = getQualifiedAgentFor(SUPERVISOR_WORKLIST_AGENT, SUPERVISOR_WORKLIST_ORGPOSITION_ID);
        } catch (OrgModelException e) {
            String msg = "An OrgModelException occured while validating the configured agent for the Supervisor worklist!";
            throw new InternalServiceException(msg, e);
        } catch (PolicyResolutionException e) {
            String msg = "A PolicyResolutionException occured while validating the configured agent for the Supervisor worklist!";
            throw new InternalServiceException(msg, e);
        } catch (DataSourceException e) {
            String msg = "A DataSourceException occured while validating the configured agent for the Supervisor worklist!";
            throw new InternalServiceException(msg, e);
        }
        // A configured unassigned worklist must resolve to at least one agent now. Otherwise the
        // service does not start.
        if ((UNASSIGNED_WORKLIST != null) && (UNASSIGNED_WORKLIST.length() > 0)) {
            try {
                Set<QualifiedAgent> resolvePolicy = getOrgModelManager().getPolicyResolution()
                        .resolvePolicy(initSession, UNASSIGNED_WORKLIST);
                if (resolvePolicy.size() == 0) {
                    String msg = "The org policy '%s' of the configuration field '%s' must yield at least one result.";
                    msg = String.format(msg, UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST);
                    throw new InternalServiceException(msg);
                }
            } catch (PolicyResolutionException ex) {
                String msg = "The org policy '%s' of the configuration field '%s' could not be resolved.";
                msg = String.format(msg, UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST);
                throw new InternalServiceException(msg, ex);
            } catch (DataSourceException ex) {
                String msg = "The org policy '%s' of the configuration field '%s' could not be resolved.";
                msg = String.format(msg, UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST);
                throw new InternalServiceException(msg, ex);
            }
        }
        // Initialise the support classes
        worklistAdministration.init();
        worklistNotification.init();
        // Create dummy data for distribution
        preConds = new ArrayList<>(2);
        // These fixed preconditions and the resource instances below are passed to every item
        // assessment during distribution.
        preConds.add("pdgm:sensorValue('fillingMachine', 'SterilisationTemp') < 30");
        preConds.add("pdgm:sensorValue('fillingMachine', 'LabellingTemp') < 20");
        ResourceModelFactory rmf = registry.getModelFactory("ResourceModelFactory", ResourceModelFactory.class);
        // A failure to build the resource instances aborts init.
        resInsts = createTestResInsts(rmf);
    }

    /**
     * Returns the string representation of the staff assignment rule for the given agent.
     * 
     * @param qa The qualified agent to determine the rule for
     * @return The rule to re-identify the qualified agent
     */
    public String getSarForAgent(QualifiedAgent qa) {
        // E.g. org position 5 and agent 7 give "OrgPosition(id=5).getAgents(id=7)".
        String ret = "OrgPosition(id=%s).getAgents(id=%s)";
        ret = String.format(ret, qa.getOrgPositionID(), qa.getAgentID());
        return ret;
    }

    /**
     * Retrieves and returns the {@link QualifiedAgent} object that represents the given agent combined with the given org
     * position.
     * 
     * @param agentName The name of the agent
     * @param orgPositionID The org position ID
     * @return The qualified agent
     * @throws PolicyResolutionException If the policy cannot be resolved because of a policy resolution problem
     * @throws OrgModelException If the input data is invalid
     * @throws DataSourceException If an error occurs during communication with the data source
     */
    private QualifiedAgent getQualifiedAgentFor(String agentName, long orgPositionID)
            throws PolicyResolutionException, OrgModelException, DataSourceException {
        // E.g. org position 3 and user name x give "OrgPosition(id=3).getAgents(userName='x')".
        String initiatorPolicy = String.format("OrgPosition(id=%s).getAgents(userName='%s')", orgPositionID, agentName);
        SessionToken session = createSession();

        Set<QualifiedAgent> resolvePolicy = getOrgModelManager().getPolicyResolution().resolvePolicy(session, initiatorPolicy);
        // No match is an error. During init it is wrapped and aborts the start.
        if (resolvePolicy.size() == 0) {
            String msg = "Agent name, Org. Position ID and/or their relation does not exist!";
            throw new OrgModelException(msg);
        }
        // If several agents match, an arbitrary one of them is returned.
        return resolvePolicy.iterator().next();
    }

    /**
     * Creates and returns the {@link WorklistManagerStorage} instance that provides the storage facility for this worklist
     * manager.
     * 
     * @param session The {@link SessionToken}
     * @param configuration The configuration specifying the storage facility
     * @return The storage facility
     * @throws ConfigurationException If a configuration error occurs
     * @throws ServiceNotKnownException If there is no such service
     */
    protected abstract WorklistManagerStorage createStorageFacility(SessionToken session, Configuration configuration)
            throws ConfigurationException, ServiceNotKnownException;

    @SuppressWarnings("null")
    @Override
    public void start() throws AbortServiceException {
        super.start();
        // Get references to services
        SessionToken startSession = createSession();
        // The execution manager is a required startup service.
        executionManager = registry.getServiceOfType(startSession, "ExecutionManager", ExecutionManager.class);
        WorklistInteraction worklistInteraction = executionManager.getWorklistInteraction();
        // Start components
        worklistNotification.start();
        worklistInteraction.addWorklistManager(startSession, worklistNotification);
        // Start the worklist administration after the worklist notification object has been added to the execution manager
        worklistAdministration.start();
        // Log the service's own agent on and off again once
        logon(startSession);
        logoff(startSession);
    }

    @Override
    public void shutdown(boolean emergency) {
        // Active sessions are awaited first so that no call is cut off by the components shut down
        // below.
        super.awaitActiveSessions(emergency);
        // Unregister from ExecutionManager
        SessionToken shutdownSession = createSession();
        // executionManager is null if start() never ran or shutdown already ran, so unregistering
        // is skipped then.
        if (executionManager != null) {
            executionManager.getWorklistInteraction().removeWorklistManager(shutdownSession, worklistNotification);
        }
        // Shutdown components
        worklistNotification.shutdown(emergency);
        delayedUpdateHandler.shutdown();
        // shutdownNow interrupts running update tasks. The notification loops check the interrupt
        // flag and stop retrying rather than running to their retry limits.
        updateExecutor.shutdownNow();
        try {
            // The wait is at most 20 seconds. Tasks still running afterwards are only logged.
            if (!updateExecutor.awaitTermination(20000, TimeUnit.MILLISECONDS)) {
                logger.warning("Scheduler didn't terminate in time.");
            }
        } catch (InterruptedException e) {
            // Nothing to do here
        }
        escalationManager.shutdown();
        availabilityManager.shutdown(emergency);
        // Shutdown the worklist administration
        worklistAdministration.shutdown(emergency);
        super.shutdown(emergency);
        // Cleared only after super.shutdown. Calls during shutdown can still reach both services.
        orgModelManager = null;
        executionManager = null;
    }

    @Override
    public boolean sessionHasOneCapability(SessionToken session, String... capabilities) {
        return super.sessionHasOneCapability(session, capabilities);
    }

    @Override
    public boolean sessionHasAllCapabilities(SessionToken session, String... capabilities) {
        return super.sessionHasAllCapabilities(session, capabilities);
    }

    @Override
    public UUID logon(SessionToken session) {
        sessionActive(session);
        try {
            QualifiedAgent qa = getTopLevelAgent(session);
            URI[] comp = session.getCallingComponent();
            // The worklist is created before the lock is taken, so the storage is never accessed
            // under the logon lock.
            UUID ret = createWorklistForAgent(qa);
            // Make sure we have the readwrite-lock here!
            logonDetailsLock.writeLock().lock();
            try {
                Map<URI[], Long> map;
                if (!logonDetails.containsKey(qa)) {
                    map = new HashMap<>();
                    logonDetails.put(qa, map);
                } else {
                    map = logonDetails.get(qa);
                }
                // Reuse an equal key array already present since arrays use identity for hashCode/equals
                comp_search:
                for (Entry<URI[], Long> entry : map.entrySet()) {
                    if (Arrays.equals(comp, entry.getKey())) {
                        comp = entry.getKey();
                        break comp_search;
                    }
                }
                // Each calling component keeps only its latest logon time.
                map.put(comp, System.currentTimeMillis());
                return ret;
            } finally {
                logonDetailsLock.writeLock().unlock();
            }
        } catch (DataSourceException e) {
            // Map this exception to a runtime exception that is OK to throw!
            throw new InternalServiceException("Could not logon Agent!", e);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void logoff(SessionToken session) {
        sessionActive(session);
        try {
            QualifiedAgent qa = getTopLevelAgent(session);
            URI[] comp = session.getCallingComponent();
            // Make sure we have the readwrite-lock here!
            logonDetailsLock.writeLock().lock();
            try {
                // Logging off without an earlier logon changes nothing.
                if (logonDetails.containsKey(qa)) {
                    Map<URI[], Long> map = logonDetails.get(qa);
                    // Keys are arrays, which hash by identity. Matching entries are therefore
                    // found by comparing contents rather than by looking up the map.
                    Iterator<Entry<URI[], Long>> it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Entry<URI[], Long> entry = it.next();
                        if (Arrays.equals(comp, entry.getKey())) {
                            it.remove();
                        }
                    }
                    // An agent without any remaining logon is dropped from the map entirely.
                    if (map.isEmpty()) {
                        logonDetails.remove(qa);
                    }
                }
            } finally {
                logonDetailsLock.writeLock().unlock();
            }
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public Map<String, String> getWorklistConfiguration(SessionToken session, UUID worklistID) {
        sessionActive(session);
        Map<String, String> result;
        try {
            result = getWorklistStorage().getWorklistConfiguration(worklistID);
        } catch (DataSourceException e) {
            logger.log(Level.SEVERE, "DataSource Exception while accessing Worklist Configuration", e);
            throw new InternalServiceException("DataSource Exception while accessing Worklist Configuration", e);
        } finally {
            sessionFinished(session);
        }
        return result;
    }

    @Override
    public void setWorklistConfiguration(SessionToken session, UUID worklistID, Map<String, String> worklistConfiguration) {
        sessionActive(session);
        try {
            getWorklistStorage().setWorklistConfiguration(worklistID, worklistConfiguration);
        } catch (DataSourceException e) {
            logger.log(Level.SEVERE, "DataSource Exception while accessing Worklist Configuration", e);
            throw new InternalServiceException("DataSource Exception while accessing Worklist Configuration", e);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public WorklistAdministration getAdministration() {
        return worklistAdministration;
    }

    @Override
    public DelegationManager getDelegationManager() {
        return delegationManager;
    }

    @Override
    public URI[] getOrgModelManager(SessionToken session) {
        sessionActive(session);
        try {
            return getOrgModelManager().getURIs();
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public WorklistUpdateManager getWorklistUpdateManager() {
        return worklistUpdateManager;
    }

    /**
     * @return This worklist manager's corresponding {@link OrgModelManager} instance.
     */
    protected OrgModelManager getOrgModelManager() {
        return orgModelManager;
    }

    /**
     * @return The link to this worklist manager's {@link WorklistManagerStorage} facility.
     */
    protected WorklistManagerStorage getWorklistManagerStorage() {
        return storage;
    }

    /**
     * @return The link to this worklist manager's {@link WorklistStorage} facility.
     */
    protected WorklistStorage getWorklistStorage() {
        return storage.getWorklistStorage();
    }

    /**
     * @return The link to this worklist manager's {@link WorklistItemStorage} facility.
     */
    public WorklistItemStorage getWorklistItemStorage() {
        return storage.getWorklistItemStorage();
    }

    /**
     * @return The link to this worklist manager's {@link SessionFactory} instance.
     */
    @Override
    public SessionFactory getSessionFactory() {
        return super.getSessionFactory();
    }

    /**
     * @return The link to this worklist manager's {@link DelayedUpdateHandler} instance.
     */
    protected DelayedUpdateHandler getDelayedUpdateHandler() {
        return delayedUpdateHandler;
    }

    /**
     * @return This worklist manager's corresponding {@link EscalationManager} instance.
     */
    protected EscalationManager getEscalationManager() {
        return escalationManager;
    }

    public AvailabilityManager getAvailabilityManager() {
        return availabilityManager;
    }

    /**
     * @return This worklist manager's corresponding {@link InstanceManager} instance.
     */
    public InstanceManager getInstanceManager(SessionToken session) {
        return getProcessManager(session).getInstanceManager();
    }

    /**
     * @return This worklist manager's corresponding {@link ProcessManager} instance.
     */
    protected ProcessManager getProcessManager(SessionToken session) {
        super.sessionActive(session);
        try {
            // Lookup failures become a runtime exception.
            return registry.getServiceOfType(session, "ProcessManager", ProcessManager.class);
        } catch (ServiceNotKnownException snke) {
            // Map this exception to a runtime exception that is OK to throw!
            throw new RTServiceNotKnownException(snke);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Returns a new {@link SessionToken} which has the Service URIs of this worklist manager as calling component.
     * 
     * @return The new session token
     */
    protected SessionToken getSessionToken() {
        return getSessionFactory().getSessionToken(getURIs());
    }

    /**
     * @return Returns the global worklist's UUID
     */
    protected UUID getGlobalWorklistID() {
        return globalWorklistID;
    }

    /**
     * Creates and returns a new worklist for the given agent in the worklist storage. If the agent already has a worklist,
     * its ID is returned instead.
     * 
     * @param qualifiedAgent The agent
     * @return The ID of the worklist
     * @throws DataSourceException If something wrong occurs with the storage
     */
    protected UUID createWorklistForAgent(QualifiedAgent qualifiedAgent) throws DataSourceException {
        // This is idempotent. An existing worklist is reused, and a new one starts at revision 0
        // with no user attributes.
        UUID ret = getWorklistStorage().getWorklistID(qualifiedAgent);
        if (ret == null) {
            // Create the worklist with the revision number 0L.
            long revision = 0L;
            Map<String, String> userAttributes = new HashMap<>();
            InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().createInternalWorklist(
                    qualifiedAgent, revision, userAttributes);
            ret = worklist.getID();
            String msg = "Created worklist '%s' for agent '%s'.";
            msg = String.format(msg, ret, qualifiedAgent);
            logger.fine(msg);
        } else {
            String msg = "Reusing worklist '%s' for agent '%s'.";
            msg = String.format(msg, ret, qualifiedAgent);
            logger.fine(msg);
        }
        return ret;
    }

    /**
     * Returns the ID of the worklist associated with the given agent. If there is no such worklist yet but the agent is
     * known in the organisational model, a worklist is created for the agent.
     * 
     * @param qualifiedAgent The associated agent
     * @return The ID of the corresponding worklist, or <code>null</code> if there is none and the agent is not known in the
     *         organisational model.
     * @throws DataSourceException If a data source exception occurs
     */
    protected UUID getWorklistID(QualifiedAgent qualifiedAgent) throws DataSourceException {
        UUID worklistID = getWorklistStorage().getWorklistID(qualifiedAgent);
        // A worklist is created lazily, only for agents known in the organisational model.
        // Otherwise the result is null.
        if ((worklistID == null) && isUserKnownInOm(qualifiedAgent)) {
            return createWorklistForAgent(qualifiedAgent);
        }
        return worklistID;
    }

    /**
     * Returns whether the given activity is on the worklist of the given agent.
     * 
     * @param session The {@link SessionToken}
     * @param activity The reference to the activity
     * @param agent The agent to check
     * @return Whether the activity is on the given agent's worklist
     */
    protected boolean isOnWorklist(SessionToken session, EBPInstanceReference activity, QualifiedAgent agent) {
        sessionActive(session);
        try {
            try {
                boolean ret = false;
                WorklistItemStorage is = getWorklistItemStorage();
                UUID itemId = is.getInternalWorklistItemID(activity);
                // An item that is not in the storage is on no worklist.
                if (itemId != null) {
                    InternalWorklistItem item = is.getInternalWorklistItemReadonly(itemId);
                    UUID wlIds[] = item.getWorklistIDs();
                    WorklistStorage ws = getWorklistStorage();
                    UUID wlId = ws.getWorklistID(agent);
                    ret = ArrayTools.contains(wlIds, wlId);
                }
                return ret;
            } catch (DataSourceException dse) {
                // Map this exception to a runtime exception that is OK to throw!
                throw new InternalServiceException("Could not retrieve worklist or item due to a DataSourceException", dse);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * This method asynchronously processes the clients on a worklist and notifies them about the updates. The updates are
     * created on the fly.
     * <p>
     * Note that if at some point, the notification of each client fails, the clients are removed from the worklist. If there
     * are just problems sending the update, but the client has not timed out yet, it will be notified at the next async
     * update.
     * 
     * @param worklist The internal worklist holding the clients to be notified.
     */
    @SuppressWarnings("boxing")
    public void asyncNotifyClientsAboutUpdate(InternalWorklist<InternalWorklistItem> worklist) {
        logger.finer(String.format("Notifying client of worklist %s about updates", worklist.getID()));
        Map<Long, ClientWorklist> updateableClientWorklists = worklist.getUpdateableClientWorklists();
        if (updateableClientWorklists.size() > 0) {
            for (Entry<Long, ClientWorklist> clientWorklist : updateableClientWorklists.entrySet()) {
                Long clientWorklistId = clientWorklist.getKey();
                ClientWorklistUpdateRunnable updateRunnable = new ClientWorklistUpdateRunnable(worklist,
                        clientWorklist.getValue(), clientWorklist.getKey());
                try {
                    // Every update of one client worklist uses the same key, e.g. "<worklist
                    // ID>_3" for client worklist 3.
                    String wlUpdateId = String.format("%s_%s", worklist.getID(), clientWorklistId);
                    updateExecutor.execute(wlUpdateId, updateRunnable);
                } catch (RejectedExecutionException e) {
                    // A rejected update is only logged. It is not queued again here.
                    logger.log(Level.SEVERE,
                               "Update Executor Rejected new Update!\nPlease have a look at the Update Request Configuration (e.g. increase UpdateRequestMaxThreadCount)",
                               e);
                }
            }
        } else {
            return;
        }
    }

    /**
     * Asynchronously notifies the given client worklist about the updates of the given internal worklist.
     * 
     * @param worklist The internal worklist.
     * @param clientWorklist The client worklist to be notified.
     */
    @Deprecated
    public void asyncNotifyClientAboutUpdate(InternalWorklist<InternalWorklistItem> worklist, ClientWorklist clientWorklist) {
        asyncNotifyClientAboutUpdate(worklist, clientWorklist, clientWorklist.getClientWorklistId());
    }

    /**
     * Asynchronously notifies the given client worklist about the updates of the given internal worklist.
     * 
     * @param iwl The internal worklist.
     * @param cwl The client worklist to be notified.
     * @param cwlId The ID of the client worklist.
     */
    @SuppressWarnings("boxing")
    public void asyncNotifyClientAboutUpdate(InternalWorklist<InternalWorklistItem> iwl, ClientWorklist cwl, long cwlId) {
        ClientWorklistUpdateRunnable updateRunnable = new ClientWorklistUpdateRunnable(iwl, cwl, cwlId);
        try {
            // This is the same key scheme as in asyncNotifyClientsAboutUpdate, so both paths
            // address one client worklist alike.
            String wlUpdateId = String.format("%s_%s", iwl.getID(), cwlId);
            updateExecutor.execute(wlUpdateId, updateRunnable);
        } catch (RejectedExecutionException e) {
            logger.log(Level.SEVERE,
                       "Update Executor Rejected new Update!\nPlease have a look at the Update Request Configuration (e.g. increase UpdateRequestMaxThreadCount)",
                       e);
        }
    }

    /**
     * Notifies the global worklist about an update of the given item and updates the item and its group on the global
     * worklist.
     * 
     * @param session The {@link SessionToken}
     * @param item The worklist item
     * @param forceUpdate Whether the item should be marked as changed while notifying
     * @param notify Whether the clients of the global worklist should be notified
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected void updateAndNotifyGlobalWorklist(SessionToken session, InternalWorklistItem item, boolean forceUpdate,
            boolean notify) throws DataSourceException, LockException {
        UUID gwlId = getGlobalWorklistID();
        InternalWorklist<InternalWorklistItem> globalWorklist = getWorklistStorage().getInternalWorklistReadonly(gwlId);
        if (forceUpdate) {
            // The marker is set while the item is updated; the clients are notified after the update.
            item.setUserAttributeValue("arflow.WorklistItemChanged", Boolean.TRUE.toString());
        }
        try {
            updateItemAndGroup(session, item, item.isAboutToBeSuppressed(), gwlId);
            if (notify) {
                asyncNotifyClientsAboutUpdate(globalWorklist);
            }
        } finally {
            if (forceUpdate) {
                // Resetting the tracked changes keeps the temporary marker from being recorded as
                // a change of the item.
                item.removeUserAttributeValue("arflow.WorklistItemChanged");
                // Reset the tracked changes
                ((PropertyTracker) item).getChangedProperties(true);
            }
        }
    }

    /**
     * Updates the given item on all worklists it is on and optionally notifies their clients.
     * 
     * @param item The worklist item
     * @param forceUpdate Whether the item should be marked as changed while updating
     * @param notify Whether the clients of the worklists should be notified
     * @throws DataSourceException If a data source error occurs
     */
    protected void notifyWorklistsAboutUpdate(InternalWorklistItem item, boolean forceUpdate, boolean notify)
            throws DataSourceException {
        if (forceUpdate) {
            // The marker is set only while the worklists are updated and notified.
            item.setUserAttributeValue("arflow.WorklistItemChanged", Boolean.TRUE.toString());
        }
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer(String.format("Notifying worklist of item %s", item.getID()));
            }
            for (UUID worklistID : item.getWorklistIDs()) {
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistID);
                // A worklist that no longer exists is skipped with a warning. The others are still
                // updated.
                if (worklist != null) {
                    worklist.updateWorklistItem(item);
                    if (notify) {
                        asyncNotifyClientsAboutUpdate(worklist);
                    }
                } else if (logger.isLoggable(Level.WARNING)) {
                    String msg = "Trying to notify worklists about update of worklist item '%s'. "
                                 + "It should be on worklist '%s' but this does not exist any more. "
                                 + "The corresponding agent of this worklist is not in the organisational model. "
                                 + "Ignoring notification.";
                    msg = String.format(msg, item, worklistID);
                    logger.warning(msg);
                }
            }
        } finally {
            if (forceUpdate) {
                item.removeUserAttributeValue("arflow.WorklistItemChanged");
                // Reset the tracked changes
                ((PropertyTracker) item).getChangedProperties(true);
            }
        }
    }

    /**
     * A runnable used for async updates.
     */
    private class ClientWorklistUpdateRunnable implements Runnable {

        private final InternalWorklist<InternalWorklistItem> worklist;
        private final ClientWorklist clientWorklist;
        private final long cwlId;

        /**
         * Creates a new runnable.
         * 
         * @param worklist The internal worklist.
         * @param clientWorklist The client worklist.
         */
        @Deprecated
        public ClientWorklistUpdateRunnable(InternalWorklist<InternalWorklistItem> worklist, ClientWorklist clientWorklist) {
            // Long.MIN_VALUE is the marker that run() resolves lazily.
            this(worklist, clientWorklist, Long.MIN_VALUE);
        }

        /**
         * Creates a new runnable.
         * 
         * @param iwl The internal work list.
         * @param cwl The client work list.
         * @param cwlId The ID of the client work list.
         */
        public ClientWorklistUpdateRunnable(InternalWorklist<InternalWorklistItem> iwl, ClientWorklist cwl, long cwlId) {
            this.worklist = iwl;
            this.clientWorklist = cwl;
            this.cwlId = cwlId;
        }

        @Override
        @SuppressWarnings("boxing")
        public void run() {
            long clientWorklistId = cwlId;
            // Long.MIN_VALUE marks that the constructor was given no ID. The ID is then read from
            // the client worklist when the task runs, not when it is queued.
            if (cwlId == Long.MIN_VALUE) {
                clientWorklistId = clientWorklist.getClientWorklistId();
            }
            notifyClientAboutUpdate(worklist, clientWorklist, clientWorklistId);
        }
    }

    /**
     * This method notifies the client on the async calling thread about the worklist update but handles
     * {@link ServiceConnectionException} by deciding whether to remove the client worklist from the updateable client
     * worklists or not.
     * 
     * @param worklist The internal worklist containing the client worklist that needs to be notified for updates. Within
     *            this method, there is no lock on this worklist!
     * @param clientWorklist The client worklist to be notified about updates
     * @param clientWorklistID The ID of the client worklist
     */
    @SuppressWarnings("boxing")
    protected void notifyClientAboutUpdate(InternalWorklist<InternalWorklistItem> worklist, ClientWorklist clientWorklist,
            long clientWorklistID) {
        try {
            int connectionRetry = 0;
            // Make sure to notify the client if the connection is lost. But make sure we do not retry endlessly
            boolean retryConnection;
            do {
                try {
                    notifyClientAboutUpdate(worklist, clientWorklist);
                    retryConnection = false;
                } catch (ServiceConnectionException e) {
                    // shutdownNow interrupts the update threads. An interrupted thread stops
                    // retrying at once instead of working through its remaining retries.
                    if (Thread.currentThread().isInterrupted()) {
                        // If we are just shutting down, do not try again, but log it
                        String msg = "Aborting client worklist update. Reason: Shutting Down!";
                        logger.log(Level.INFO, msg);
                        retryConnection = false;
                    } else {
                        // The first attempt is not counted. With the default of 3, a client gets 4
                        // attempts in total before it is removed as dead.
                        if (connectionRetry < UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES) {
                            // If the client worklist has timed out, do not try again.
                            retryConnection = worklist.getUpdateableClientWorklists().containsKey(clientWorklistID);
                            if (retryConnection) {
                                connectionRetry++;
                                String msg = "Couldn't update the Client Worklist because the connection failed. %d retries left.";
                                msg = String.format(msg, UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES - connectionRetry);
                                logger.log(Level.INFO, msg, e);
                            }
                        } else {
                            String msg;
                            msg = "Removing client worklist after %d retries!";
                            msg = String.format(msg, UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES);
                            logger.log(Level.INFO, msg, e);
                            SessionToken session = getSessionFactory().getSessionToken(getURIs());
                            try {
                                // Removal locks the internal worklist. This thread holds no lock
                                // on it here, as clientWorklistTimedOut requires.
                                clientWorklistTimedOut(session, worklist.getID(), clientWorklistID);
                            } catch (DataSourceException e1) {
                                msg = "Could not remove dead worklist due to DataSourceException.";
                                logger.log(Level.WARNING, msg, e1);
                            } catch (LockException e1) {
                                msg = "Could not remove dead worklist due to LockException.";
                                logger.log(Level.WARNING, msg, e1);
                            }
                            retryConnection = false;
                        }
                    }
                }
            } while (retryConnection);
        } catch (IllegalStateException e) {
            String msg = "Couldn't update the Client Worklist because the Update was outdated!";
            logger.log(Level.INFO, msg, e);
        } catch (IllegalArgumentException e) {
            String msg = "Couldn't update Client Worklist '%s' because it does not belong to the Internal Worklist '%s'.";
            msg = String.format(msg, clientWorklistID, worklist.getID());
            logger.log(Level.SEVERE, msg, e);
        }
    }

    /**
     * Applies the given update to the given client worklist. If the number of changes is larger than the worklist update
     * configuration's incremental update threshold, an incremental worklist update is used.
     * 
     * @param worklist The client worklist
     * @param update The update to apply
     */
    protected void applyUpdate(ClientWorklist worklist, WorklistUpdate update) {
        int iut = worklist.getWorklistUpdateConfiguration().getIncrementalUpdateThreshold();
        // A negative per-worklist threshold means unset, and the manager-wide default applies.
        if (iut < 0) {
            iut = INCREMENTAL_UPDATE_THRESHOLD;
        }
        // The comparison is <=. With threshold 100, an update of exactly 100 changes goes out
        // incrementally and one of 99 changes as a complete update. Threshold 0 makes every update
        // incremental.
        if (iut <= update.getAll().size()) {
            IncrementalWorklistUpdate incUpdate;
            // An update that is already incremental is reused rather than wrapped again.
            if (update instanceof IncrementalWorklistUpdate) {
                incUpdate = (IncrementalWorklistUpdate) update;
            } else {
                incUpdate = worklistModelFactory.createWorklistUpdateIncrementally(update, INITIAL_INCREMENTAL_ALIVE_TIME,
                                                                                   INCREMENTAL_ALIVE_TIME_EXTENSION);
            }
            try {
                worklist.updateWorklistIncrementally(incUpdate.getWorklistID(), incUpdate.getSourceRevision(),
                                                     incUpdate.getTargetRevision(), incUpdate.getMaxPriority(), incUpdate);
            } catch (WorklistUpdateFailedException wufe) {
                String msg = "Updating client worklist '%s' failed at client-side.";
                msg = String.format(msg, worklist.getID());
                logger.log(Level.WARNING, msg, wufe);
            }
        } else {
            try {
                worklist.updateWorklist(update);
            } catch (WorklistUpdateFailedException wufe) {
                String msg = "Updating client worklist '%s' failed at client-side.";
                msg = String.format(msg, worklist.getID());
                logger.log(Level.WARNING, msg, wufe);
            }
        }
    }

    /**
     * Handles the timeout of a client worklist by removing a given client worklist from the list of client worklists of a
     * given internal worklist. This method must not be called within a transaction/a lock of that worklist
     * 
     * @param session The {@link SessionToken}
     * @param worklistID The ID of the corresponding internal worklist
     * @param clientWorklistID The ID of the client worklist that needs to be removed
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected void clientWorklistTimedOut(SessionToken session, UUID worklistID, long clientWorklistID)
            throws DataSourceException, LockException {
        sessionActive(session);
        try {
            // The worklist is locked, changed, stored and unlocked in that order. A missing
            // worklist is only logged.
            InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getAndLockInternalWorklist(session,
                                                                                                              worklistID);
            if (worklist != null) {
                try {
                    worklist.removeUpdateableClientWorklist(clientWorklistID);
                    getWorklistStorage().updateInternalWorklist(session, worklist);
                } finally {
                    getWorklistStorage().unlockInternalWorklist(session, worklistID);
                }
            } else {
                if (logger.isLoggable(Level.WARNING)) {
                    String msg;
                    msg = "Client worklist '%s' timed out. "
                          + "Removing it from updates failed since the corresponding internal worklist '%s' does no longer exist. "
                          + "Ignoring removal.";
                    msg = String.format(msg, clientWorklistID, worklistID);
                    logger.warning(msg);
                }
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * This method notifies the client on the calling thread about the worklist update. The client is not locked while
     * creating the update. However, when the update has been created, the update is sent only if the update is still valid,
     * meaning no update has to be created again. If an update has to be created again, the method will create the update and
     * try to send it again.
     * 
     * @param worklist The internal worklist containing the client worklist that needs to be notified for updates. Within this
     *            method, there is no lock on this worklist!
     * @param clientWorklist The client worklist to be notified about updates
     */
    protected void notifyClientAboutUpdate(InternalWorklist<InternalWorklistItem> worklist, ClientWorklist clientWorklist) {
        UUID cwID = clientWorklist.getID();
        if (logger.isLoggable(Level.FINE)) {
            WorklistRevision intRev = worklist.getRevision();
            WorklistRevision cwRev = clientWorklist.getRevision();
            String msg;
            msg = "Sending update from internal worklist '%1$s' (revision %2$,d init date: %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS.%3$tL) to client worklist '%4s' (revision %5$,d).";
            msg = String.format(msg, worklist.getID(), intRev.getUpdateCount(), intRev.getInitialisationDate(), cwID,
                                cwRev.getUpdateCount());
            logger.fine(msg);
        }
        // The internal worklist is not locked while creating the update. Instead, the update is retried if it turns out to be
        // outdated when applying it to the client worklist.
        int tries = 0;
        WorklistUpdateConfiguration wuc = clientWorklist.getWorklistUpdateConfiguration();
        int updateModeThreshold = wuc.getUpdateModeThreshold();
        boolean retryUpdate;
        do {
            // Retrieve the update that needs to be sent to the client worklist
            WorklistRevision intRev = worklist.getRevision();
            WorklistRevision cwRev = clientWorklist.getRevision();
            long srcUpdtCnt = 0L;
            // Differing initialisation dates mean the internal worklist has been initialised anew
            // since the client's revision. The client's update count then no longer applies, and a
            // full update from 0 is requested.
            if (intRev.getInitialisationDate() == cwRev.getInitialisationDate()) {
                srcUpdtCnt = cwRev.getUpdateCount();
            }
            WorklistUpdate updates = worklist.getUpdates(srcUpdtCnt, wuc.getWorklistFilter());
            // If there are no updates, skip this client. Note though that an empty WorklistUpdate with
            // source revision 0 is still sent
            if (updates.getAll().size() == 0 && 0L != updates.getSourceRevision().getUpdateCount()) {
                retryUpdate = false;
                logger.finer(String.format("Updates from internal worklist '%s' to client worklist '%s' was empty. Skipping it.",
                                           worklist.getID(), cwID));
                // In a do-while, continue jumps to the loop condition. With retryUpdate false this
                // ends the loop without sending.
                continue;
            }
            int maxPriority = updates.getMaxPriority();
            logger.finest(String.format(
                                        "Maximum priority of updates from internal worklist '%s' to client worklist '%s' is %d,"
                                                + " the threshold is %d.",
                                        worklist.getID(), cwID, maxPriority, updateModeThreshold));
            // Check the maximum priority of the update compared to the worklist update configuration threshold
            if (maxPriority >= updateModeThreshold) {
                long interval = wuc.getUpdateInterval(maxPriority);
                if (interval == 0L) {
                    try {
                        // Send the update
                        if (logger.isLoggable(Level.INFO)) {
                            logger.info("Pushing update to Worklist");
                        }
                        // Any scheduled delayed update for this client is cancelled first, so it
                        // does not also arrive later.
                        delayedUpdateHandler.cancelUpdate(clientWorklist);
                        applyUpdate(clientWorklist, updates);
                        retryUpdate = false;
                    } catch (IllegalStateException e) {
                        if (logger.isLoggable(Level.INFO)) {
                            String msg = "Could not update the client worklist because the update was outdated!";
                            logger.log(Level.INFO, msg, e);
                        }
                        intRev = worklist.getRevision();
                        cwRev = clientWorklist.getRevision();
                        if (Thread.currentThread().isInterrupted()) {
                            if (logger.isLoggable(Level.INFO)) {
                                String msg = "Aborting client worklist update. Reason: Shutting down!";
                                logger.info(msg);
                            }
                            retryUpdate = false;
                        } else if (intRev.getInitialisationDate() == cwRev.getInitialisationDate()
                                && cwRev.getUpdateCount() >= updates.getTargetRevision()) {
                            retryUpdate = false;
                        } else if (tries++ >= 5) {
                            // TODO constant
                            throw e;
                        } else {
                            retryUpdate = true;
                        }
                    }
                } else if (interval < 0L) {
                    logger.log(
                               Level.WARNING,
                               String.format(
                                             "WorklistUpdateConfiguration indicates PUSH for Priority '%d' but the update intervall indicates PULL. "
                                                     + "Assuming PULL for now. Please check the Configuration!",
                                             maxPriority));
                    retryUpdate = false;
                } else {
                    logger.info(String.format("Delaying update for %d ms.", interval));
                    // Schedule the update
                    delayedUpdateHandler.scheduleUpdate(interval, clientWorklist);
                    retryUpdate = false;
                }
            } else {
                retryUpdate = false;
            }
        } while (retryUpdate);
    }

    /**
     * Takes the passed worklist item and distributes it to the worklists that are registered during the distribution
     * handling. If the worklist items belongs to a group, there is a corresponding grouping worklist item created which
     * takes over the individual aggregates of this group. The grouping is only done in the backend (here) and is invisible
     * to clients.
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The worklist item to be added to the worklists
     * @param staffAssignmentRule The staff assignment rule
     * @param notify Whether a notification about a new worklist item should be sent
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     * @throws InvalidWorklistItemStateException If the worklist item is in an invalid state
     */
    protected void distribute(SessionToken session, InternalWorklistItem worklistItem, String staffAssignmentRule, boolean notify)
            throws DataSourceException, LockException, InvalidWorklistItemStateException {
        // A non-null value means an enclosing distribution on this thread has already assessed the
        // item. Its weighted agents are reused as recipients, and the staff assignment rule is not
        // resolved again.
        Map<QualifiedAgent, Integer> ass = assessment.get();
        try {
            Set<QualifiedAgent> distributionAgents;
            if (ass == null) {
                // Resolve the SAR into the possible agents
                Set<QualifiedAgent> possibleAgents;
                try {
                    possibleAgents = OrgModelTools.resolveStaffAssignmentRule(createChildSession(session), getOrgModelManager(),
                                                                              staffAssignmentRule, logger);
                } catch (DataSourceException e) {
                    String msg;
                    if (worklistItem.getActivityReference() instanceof ADEPT2EBPReference) {
                        ADEPT2EBPReference ebpRef = (ADEPT2EBPReference) worklistItem.getActivityReference();
                        msg = "A DataSourceException occured while trying to resolve the Staff Assignment Rule at node #%d in instance '%s'!";
                        msg = String.format(msg, ebpRef.getNodeID(), ebpRef.getInstanceID());
                    } else {
                        msg = "A DataSourceException occured while trying to resolve a Staff Assignment Rule!";
                    }
                    logger.log(Level.SEVERE, msg, e);
                    msg = "The staff assignment rule of this worklist item could not be resolved.\n\n%s";
                    msg = String.format(msg, StackTraceTools.stackTraceToString(e));
                    // On a data source failure the item is parked on the global worklist and
                    // escalated instead of being distributed.
                    worklistNotification.distributeToGlobalWorklist(createChildSession(session), worklistItem);
                    escalateToInstanceSupervisor(createChildSession(session), worklistItem, msg);
                    return;
                } catch (PolicyResolutionException e) {
                    if (TEST_MODE && staffAssignmentRule.trim().length() == 0) {
                        String msg;
                        if (worklistItem.getActivityReference() instanceof ADEPT2EBPReference) {
                            ADEPT2EBPReference ebpRef = (ADEPT2EBPReference) worklistItem.getActivityReference();
                            msg = "Ignoring blank Staff Assignment Rule at node #%d in instance '%s'.";
                            msg = String.format(msg, ebpRef.getNodeID(), ebpRef.getInstanceID());
                        } else {
                            msg = "Ignoring blank Staff Assignment Rule.";
                        }
                        logger.info(msg);
                    } else {
                        // Outside the blank-rule case, test mode lowers the log level to INFO but
                        // otherwise behaves the same.
                        Level level = TEST_MODE ? Level.INFO : Level.SEVERE;
                        String msg;
                        if (worklistItem.getActivityReference() instanceof ADEPT2EBPReference) {
                            ADEPT2EBPReference ebpRef = (ADEPT2EBPReference) worklistItem.getActivityReference();
                            msg = "The Staff Assignment Rule of node #%d in instance '%s' was not resolvable!";
                            msg = String.format(msg, ebpRef.getNodeID(), ebpRef.getInstanceID());
                        } else {
                            msg = "Encountered a Staff Assignment Rule that was not resolvable!";
                        }
                        // Error messages in test mode will only be emitted as logging messages, not as real errors.
                        logger.log(level, msg, e);
                    }
                    // This is also reached in test mode with a blank rule. Test mode only changes
                    // the logging: the item still goes to the global worklist and is escalated.
                    String msg = "The staff assignment rule of this worklist item could not be resolved.\n\n%s";
                    msg = String.format(msg, StackTraceTools.stackTraceToString(e));
                    worklistNotification.distributeToGlobalWorklist(createChildSession(session), worklistItem);
                    escalateToInstanceSupervisor(createChildSession(session), worklistItem, msg);
                    return;
                }
                // Select a subset of the possible agents as the agents actually receiving the item
                distributionAgents = getDistributionRecipients(createChildSession(session), worklistItem, possibleAgents);
            } else {
                distributionAgents = assessment.get().keySet();
            }
            // Distribute the work item to other work lists.
            distributeToWorklists(createChildSession(session), worklistItem, distributionAgents, notify);
        } finally {
            // Only the call that began without an assessment clears it. A nested call must not
            // discard weights that the enclosing call still reads in addItemToWorklist.
            if (ass == null) {
                assessment.remove();
            }
        }
    }

    /**
     * Returns the recipients for the given work item given the recipient agents that could be resolved based on the the
     * item's staff assignment rule.
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The work item to distribute
     * @param possibleAgents The agents that are determined as the recipients based on the item's staff assignment rule
     * @return The subset of the given recipient agents that according to the distribution handling should actually receive
     *         the item. An empty or null set is a perfectly valid return value.
     * @throws DataSourceException If a data source error occurs
     */
    protected Set<QualifiedAgent> getDistributionRecipients(SessionToken session, InternalWorklistItem worklistItem,
            Set<QualifiedAgent> possibleAgents) throws DataSourceException {
        Set<QualifiedAgent> ret;
        // Null or empty candidates give an empty result. distributeToWorklists then escalates the
        // item.
        if ((possibleAgents != null) && (possibleAgents.size() > 0)) {
            // Distribute the work item.
            String distHandlId = worklistItem.getDistributionHandlingProcedureID();
            // Without an explicit distribution handling every candidate receives the item.
            if (!StringTools.hasValue(distHandlId)) {
                // If there is no explicit distribution handling, distribute to all possible agents.
                ret = possibleAgents;
            } else {
                DistributionHandling distHandl = getDistributionHandling(distHandlId);
                if (distHandl != null) {
                    Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists = new HashMap<>(possibleAgents.size());
                    Map<UUID, QualifiedAgent> wlReverse;
                    // Only an ItemAssessment needs the reverse map, to turn the worklist IDs it
                    // returns back into agents.
                    if (distHandl instanceof ItemAssessment) {
                        wlReverse = new HashMap<>(possibleAgents.size());
                    } else {
                        wlReverse = null;
                    }
                    for (QualifiedAgent agent : possibleAgents) {
                        UUID worklistId = getWorklistID(agent);
                        // Candidates for whom no worklist exists or can be created (not known in
                        // the organisational model) are not offered to the distribution handling.
                        if (worklistId != null) {
                            worklists.put(agent, getWorklistStorage().getInternalWorklistReadonly(worklistId));
                            if (wlReverse != null) {
                                wlReverse.put(worklistId, agent);
                            }
                        }
                    }
                    if (wlReverse != null) {
                        Map<UUID, Integer> currAssessment = ((ItemAssessment) distHandl).assess(session, worklistItem,
                                                                                                preConds, resInsts, worklists);
                        // A null or empty assessment means no recipient, and the item is escalated
                        // by distributeToWorklists.
                        if ((currAssessment == null) || currAssessment.isEmpty()) {
                            ret = Collections.emptySet();
                        } else {
                            Map<QualifiedAgent, Integer> qaAssessment = new HashMap<>(currAssessment.size());
                            ret = new HashSet<>(currAssessment.size());
                            for (Entry<UUID, Integer> entry : currAssessment.entrySet()) {
                                // An entry with a null weight excludes that worklist's agent from
                                // the recipients.
                                if (entry.getValue() != null) {
                                    QualifiedAgent qa = wlReverse.get(entry.getKey());
                                    ret.add(qa);
                                    qaAssessment.put(qa, entry.getValue());
                                }
                            }
                            if (!qaAssessment.isEmpty()) {
                                // The weights reach addItemToWorklist through the thread-local,
                                // which stores them as DistributionWeight per receiving worklist.
                                // distribute clears the thread-local afterwards. Nothing is set if
                                // every weight was null.
                                assessment.set(qaAssessment);
                            }
                        }
                    } else {
                        ret = distHandl.distribute(createChildSession(session), worklistItem, worklists);
                    }
                } else {
                    // A handling ID that cannot be found in the registry degrades to broadcasting
                    // to all candidates rather than failing.
                    String msg = "Couldn't find DistributionHandling with ID '%s'! Distributing to all possible agents";
                    logger.log(Level.WARNING, String.format(msg, distHandlId));
                    ret = possibleAgents;
                }
            }
        } else {
            // There are no agents to which the item can be delivered. Do not distribute at all.
            ret = Collections.emptySet();
        }
        return ret;
    }

    /**
     * Determines and returns the agent in the role of the instance supervisor of the activity instance to which the given
     * worklist item is related. The result can be <code>null</code> if there is no business process for this activity.
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The worklist item
     * @return The qualified agent of the instance supervisor or <code>null</code>
     */
    private QualifiedAgent getInstanceSupervisor(SessionToken session, InternalWorklistItem worklistItem) {
        ActivityReference ar = worklistItem.getActivityReference();
        UUID instanceID;
        // Only these two reference types are cast to EBPInstanceReference. Every other type is
        // treated as a TLPInstanceReference.
        if (ar.getActivityReferenceType().equals("de.bellero.ADEPT2ActivityReference")
                || ar.getActivityReferenceType().equals("de.bellero.LWPActivityReference")) {
            instanceID = ((EBPInstanceReference) ar).getInstanceID();
        } else {
            instanceID = ((TLPInstanceReference) ar).getInstanceID();
        }
        InstanceReference instance = getInstanceManager(createChildSession(session)).getInstanceReference(
                createChildSession(session), instanceID);
        return instance.getSupervisorAgent();
    }

    /**
     * Determines and returns the agent in the role of the template supervisor of the activity instance to which the given
     * worklist item is related. The result can be <code>null</code> if there is no business process for this activity.
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The worklist item
     * @return The qualified agent of the template supervisor or <code>null</code>
     */
    private QualifiedAgent getTemplateSupervisor(SessionToken session, InternalWorklistItem worklistItem) {
        ActivityReference ar = worklistItem.getActivityReference();
        UUID instanceID;
        if (ar.getActivityReferenceType().equals("de.bellero.ADEPT2ActivityReference")
                || ar.getActivityReferenceType().equals("de.bellero.LWPActivityReference")) {
            instanceID = ((EBPInstanceReference) ar).getInstanceID();
        } else {
            instanceID = ((TLPInstanceReference) ar).getInstanceID();
        }
        InstanceReference instance = getInstanceManager(createChildSession(session)).getInstanceReference(
                createChildSession(session), instanceID);
        return instance.getTemplate().getSupervisorAgent();
    }

    /**
     * Method that escalates a {@link InternalWorklistItem} explicitly to the instance's supervisor. This can be used, for
     * example, when an item has been assigned to the Unassigned Worklist (but can receive more than one attribute to mark
     * it).
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The {@link InternalWorklistItem} to escalate explicitly to the supervisor
     * @param cause The reason for escalation.
     * @throws InvalidWorklistItemStateException If the given worklist item is not in an escalateable state.
     */
    @Deprecated(since = "16.0.0", forRemoval = true)
    protected void escalateToInstanceSupervisor(SessionToken session, InternalWorklistItem worklistItem, String cause)
            throws InvalidWorklistItemStateException {
        // No user attribute names, so the default will be used.
        escalateToInstanceSupervisor(session, worklistItem, cause, (String[]) null);
    }

    /**
     * Method that escalates a {@link InternalWorklistItem} explicitly to the instance's supervisor. This can be used, for
     * example, when an item has been assigned to the Unassigned Worklist (but can receive more than one attribute to mark
     * it).
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The {@link InternalWorklistItem} to escalate explicitly to the supervisor
     * @param cause The value of the attributes
     * @param uaKeys The attribute name for the user attributes to set to the delegation. If no such arguments are given,
     *            this defaults to <code>EscalatedDueToProblems</code>.
     * @throws InvalidWorklistItemStateException If the given worklist item is not in an escalateable state.
     */
    protected void escalateToInstanceSupervisor(SessionToken session, InternalWorklistItem worklistItem, String cause,
                                                String... uaKeys) throws InvalidWorklistItemStateException {
        // Every escalation method marks the item escalated on entry, including the ones it falls
        // through to.
        worklistItem.escalated();

        // Check user attribute
        if ((uaKeys == null) || (uaKeys.length == 0)) {
            // The user attributes default to EscalatedDueToProblems when no keys are given. The
            // deprecated overload passes a null array to get this default.
            uaKeys = ArrayTools.toArray("EscalatedDueToProblems");
        }
        // If an unassigned worklist is configured, it takes precedence over both supervisors. Only
        // when it yields no agent or cannot be resolved does the item go to the fallback worklist.
        if ((UNASSIGNED_WORKLIST != null) && (UNASSIGNED_WORKLIST.length() > 0)) {
            // Get recipients
            boolean success = false;
            try {
                Set<QualifiedAgent> recipients = getOrgModelManager().getPolicyResolution()
                        .resolvePolicy(session, UNASSIGNED_WORKLIST);
                if (recipients.size() > 0) {
                    success = true;
                    String msg = "This item was escalated and delegated to the worklist(s) for otherwise unassignable items.\nReason: %s";
                    msg = String.format(msg, cause);
                    delegationManager.delegateWorkItem(session, worklistItem, recipients, msg);

                    // Every key receives the same message text.
                    for (String uaKey : uaKeys) {
                        worklistItem.setUserAttributeValue(uaKey, msg);
                    }
                } else {
                    String msg = "The org policy '%s' of the configuration field '%s' no longer yields any results. Escalating to fallback worklist instead.";
                    msg = String.format(msg, UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST);
                    logger.log(Level.SEVERE, msg);
                }
            } catch (PolicyResolutionException ex) {
                String msg = "The org policy '%s' of the configuration field '%s' can no longer be resolved. Escalating to fallback worklist instead.";
                msg = String.format(msg, UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST);
                logger.log(Level.SEVERE, msg, ex);
            } catch (DataSourceException ex) {
                String msg = "The org policy '%s' of the configuration field '%s' can no longer be resolved. Escalating to fallback worklist instead.";
                msg = String.format(msg, UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST);
                logger.log(Level.SEVERE, msg, ex);
            }

            if (!success) {
                escalateToFallbackAgent(session, worklistItem, cause, uaKeys);
            }
        } else {
            // Without an unassigned worklist the order is: instance supervisor, then template
            // supervisor, then the fallback worklist.
            QualifiedAgent instanceSupervisor = getInstanceSupervisor(session, worklistItem);
            if (instanceSupervisor != null) {
                Set<QualifiedAgent> recipients = new HashSet<>();
                recipients.add(instanceSupervisor);
                String msg = String.format("Escalation to Instance Supervisor! Cause: %s", cause);
                delegationManager.delegateWorkItem(session, worklistItem, recipients, msg);
                for (String uaKey : uaKeys) {
                    worklistItem.setUserAttributeValue(uaKey, msg);
                }
            } else {
                escalateToTemplateSupervisor(session, worklistItem, cause, uaKeys);
            }
        }
    }

    /**
     * Method that escalates a {@link InternalWorklistItem} explicitly to the template's supervisor. This can be used, for
     * example, when an item has been assigned to the Unassigned Worklist (but can receive more than one attribute to mark
     * it).
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The {@link InternalWorklistItem} to escalate explicitly to the supervisor
     * @param cause The value of the attributes
     * @param uaKeys The attribute name for the user attributes to set to the delegation. If no such arguments are given,
     *            this defaults to <code>EscalatedDueToProblems</code>.
     * @throws InvalidWorklistItemStateException If the given worklist item is not in an escalateable state.
     */
    private void escalateToTemplateSupervisor(SessionToken session, InternalWorklistItem worklistItem, String cause,
                                              String... uaKeys) throws InvalidWorklistItemStateException {
        worklistItem.escalated();

        // Check user attribute
        if ((uaKeys == null) || (uaKeys.length == 0)) {
            uaKeys = ArrayTools.toArray("EscalatedDueToProblems");
        }

        QualifiedAgent templateSupervisor = getTemplateSupervisor(session, worklistItem);

        if (templateSupervisor != null) {
            Set<QualifiedAgent> recipients = new HashSet<>();
            recipients.add(templateSupervisor);
            String msg = String.format("Escalation to Template Supervisor! Cause: %s", cause);
            delegationManager.delegateWorkItem(session, worklistItem, recipients, msg);
            for (String uaKey : uaKeys) {
                worklistItem.setUserAttributeValue(uaKey, msg);
            }
        } else {
            escalateToFallbackAgent(session, worklistItem, cause, uaKeys);
        }
    }

    /**
     * Method that escalates a {@link InternalWorklistItem} explicitly to the fallback worklist. This can be used, for
     * example, when a user attribute has been set (but can receive more than one attribute to mark it).
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The {@link InternalWorklistItem} to escalate explicitly to the fallback worklist
     * @param cause The value of the attributes
     * @param uaKeys The attribute name for the user attributes to set to the delegation. If no such arguments are given,
     *            this defaults to <code>EscalatedDueToProblems</code>.
     * @throws InvalidWorklistItemStateException If the given worklist item is not in an escalateable state.
     */
    private void escalateToFallbackAgent(SessionToken session, InternalWorklistItem worklistItem, String cause,
            String... uaKeys) throws InvalidWorklistItemStateException {
        worklistItem.escalated();

        // Check user attribute
        if ((uaKeys == null) || (uaKeys.length == 0)) {
            uaKeys = ArrayTools.toArray("EscalatedDueToProblems");
        }

        Set<QualifiedAgent> recipients = new HashSet<>();
        recipients.add(fallbackWorklistAgent);
        String msg = String.format("Escalation to fallback worklist! Cause: %s", cause);
        delegationManager.delegateWorkItem(session, worklistItem, recipients, msg);
        for (String uaKey : uaKeys) {
            worklistItem.setUserAttributeValue(uaKey, msg);
        }
    }

    /**
     * Adds a {@link InternalWorklistItem} to a given worklist, using the Substitution level given by the worklist item. If
     * the work item belongs to a group, a grouping item is added which represents the work item in the worklist and allows
     * clients to group work items.
     * 
     * @param session the {@link SessionToken}
     * @param worklistID The ID of the worklist
     * @param worklistItem The worklist item added to the worklist
     * @return <code>true</code> If the item remained on the worklist, <code>false</code> otherwise.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected boolean addItemToWorklist(SessionToken session, UUID worklistID, InternalWorklistItem worklistItem)
            throws DataSourceException, LockException {
        return addItemToWorklist(session, worklistID, worklistItem, null, worklistItem.getSubstitutionLevel());
    }

    /**
     * Adds a {@link InternalWorklistItem} to a given worklist, using the access level given by the worklist item. If the
     * work item belongs to a group, a grouping item is added which represents the work item in the worklist and allows
     * clients to group work items.
     * 
     * @param session the {@link SessionToken}
     * @param worklistID The ID of the worklist
     * @param worklistItem The worklist item added to the worklist
     * @param originator The originator of the added item. Can be <code>null</code>
     * @return <code>true</code> If the item remained on the worklist, <code>false</code> otherwise.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    @Deprecated(since = "16.0.0", forRemoval = true)
    protected boolean addItemToWorklist(SessionToken session, UUID worklistID, InternalWorklistItem worklistItem,
            QualifiedAgent originator) throws DataSourceException, LockException {
        return addItemToWorklist(session, worklistID, worklistItem, originator, worklistItem.getSubstitutionLevel());
    }

    /**
     * Adds a {@link InternalWorklistItem} to a given worklist in groups. If the work item belongs to a group, a grouping
     * item is added which represents the work item in the worklist and allows clients to group work items.
     * 
     * @param session the {@link SessionToken}
     * @param worklistID The ID of the worklist.
     * @param worklistItem The worklist item added to the worklist.
     * @param originator The originator of the added item. Can be <code>null</code>
     * @param substLevel The desired substitution level if the item is newly added to the worklist.
     * @return <code>true</code> If the item remained on the worklist, <code>false</code> otherwise.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected boolean addItemToWorklist(SessionToken session, UUID worklistID, InternalWorklistItem worklistItem,
            QualifiedAgent originator, int substLevel) throws DataSourceException, LockException {
        boolean ret = false;
        // Add the item if the worklist can be retrieved
        InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistID);
        // A worklist that no longer exists gets nothing, and the result is false.
        if (worklist != null) {
            // Lock the worklist item in order to make sure the resulting worklist is updated with the last
            // update of the internal worklist item.
            getWorklistItemStorage().lockInternalWorklistItem(session, worklistItem.getID());
            try {
                ret = isSatisfyingAssignmentToPresentWorklist(worklist);
                // An absent worklist with a substitution rule still receives the item. ret stays
                // false, though, so the caller treats the agent as absent and turns to the
                // substitutes.
                if (ret || (worklist.getSubstitutionRule() != null)) {
                    addItemToWorklistInclGroupItem(session, worklistItem, worklistID, originator, substLevel);
                    // Also the item should be added to the escalation manager
                    getEscalationManager().worklistItemAddedToWorklist(worklistItem, worklist);
                    // Store the weight of the distribution for this worklist
                    Map<QualifiedAgent, Integer> currAssessment = assessment.get();
                    // Set only while distribute runs with an item assessment. Agents without an
                    // entry, or with a null weight, get no DistributionWeight.
                    if ((currAssessment != null) && currAssessment.containsKey(worklist.getAgent())) {
                        Integer weight = currAssessment.get(worklist.getAgent());
                        if (weight != null) {
                            IndividualWorklistItemSettings iwis = worklistItem.getIndividualWorklistItemSettings(worklistID);
                            iwis.setUserAttributeValue("DistributionWeight", Integer.toString(weight.intValue()));
                            worklistItem.updateIndividualWorklistItemSettings(iwis);
                        }
                    }
                    getWorklistItemStorage().updateInternalWorklistItem(session, worklistItem);
                }
            } finally {
                getWorklistItemStorage().unlockInternalWorklistItem(session, worklistItem.getID());
            }
            // Clients are notified only after the item lock is released. An item about to be
            // suppressed causes no notification.
            if (!worklistItem.isAboutToBeSuppressed()) {
                // Notify the clients about a change in the worklist.
                asyncNotifyClientsAboutUpdate(worklist);
            }
        }
        return ret;
    }

    /**
     * Adds a {@link InternalWorklistItem} to a given worklist in groups. If the work item belongs to a group, a grouping
     * item is added which represents the work item in the worklist and allows clients to group work items. The item will
     * get its access level from its {@link InternalWorklistItem#getSubstitutionLevel()}.
     * 
     * @param session the {@link SessionToken}
     * @param item The worklist item added to the worklist.
     * @param worklistId The ID of the worklist.
     * @param originator The originator of the added item. Can be <code>null</code>
     * @return <code>true</code> If the item remained on the worklist, <code>false</code> otherwise.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    @Deprecated(since = "16.0.0", forRemoval = true)
    protected boolean addItemToWorklistInclGroupItem(SessionToken session, InternalWorklistItem item, UUID worklistId,
            QualifiedAgent originator) throws DataSourceException, LockException {
        return addOrVerifyItemAndGroupItem(session, item, worklistId, originator, item.getSubstitutionLevel(), false);
    }

    /**
     * Adds a {@link InternalWorklistItem} to a given worklist in groups. If the work item belongs to a group, a grouping
     * item is added which represents the work item in the worklist and allows clients to group work items. The item will
     * get its access level from its {@link InternalWorklistItem#getSubstitutionLevel()}.
     * 
     * @param session the {@link SessionToken}
     * @param item The worklist item added to the worklist.
     * @param worklistId The ID of the worklist.
     * @return <code>true</code> If the item remained on the worklist, <code>false</code> otherwise.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected boolean addItemToWorklistInclGroupItem(SessionToken session, InternalWorklistItem item, UUID worklistId)
            throws DataSourceException, LockException {
        return addOrVerifyItemAndGroupItem(session, item, worklistId, null, item.getSubstitutionLevel(), false);
    }

    /**
     * Adds a {@link InternalWorklistItem} to a given worklist in groups.If the work item belongs to a group, a grouping item
     * is added which represents the work item in the worklist and allows clients to group work items.
     * 
     * @param session the {@link SessionToken}
     * @param item The worklist item added to the worklist.
     * @param worklistId The ID of the worklist.
     * @param originator The originator of the added item. Can be <code>null</code>
     * @param substLevel The desired substitution level if the item is newly added to the worklist.
     * @return <code>true</code> If the item remained on the worklist, <code>false</code> otherwise.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected boolean addItemToWorklistInclGroupItem(SessionToken session, InternalWorklistItem item, UUID worklistId,
            QualifiedAgent originator, int substLevel) throws DataSourceException, LockException {
        return addOrVerifyItemAndGroupItem(session, item, worklistId, originator, substLevel, false);
    }

    /**
     * Verifies and if needs be fixes a {@link InternalWorklistItem} of a given worklist in groups when adding items to
     * groups. If the work item belongs to a group, it is checked whether the corresponding grouping item is already in the
     * worklist and if not, it is added.
     * 
     * @param session the {@link SessionToken}
     * @param item The worklist item added to the worklist.
     * @param worklistId The ID of the worklist.
     * @return <code>true</code> If the worklist exists, <code>false</code> otherwise.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected boolean verifyGroupItemForItemAdded(SessionToken session, InternalWorklistItem item, UUID worklistId)
            throws DataSourceException, LockException {
        return addOrVerifyItemAndGroupItem(session, item, worklistId, null, item.getSubstitutionLevel(), true);
    }

    /**
     * Adds a {@link InternalWorklistItem} to a given worklist in groups or verifies whether the item has a grouping
     * representation which is valid according to the rules of the item, the size and membership of the group.
     * 
     * @param session the {@link SessionToken}
     * @param item The worklist item added to the worklist
     * @param worklistId The ID of the worklist.
     * @param originator The originator of the added item. Can be <code>null</code>
     * @param verifyOnly if only a check should be performed.
     * @return <code>true</code> If the worklist exists, <code>false</code> otherwise.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    @Deprecated(since = "16.0.0", forRemoval = true)
    protected boolean addOrVerifyItemAndGroupItem(SessionToken session, InternalWorklistItem item, UUID worklistId,
            QualifiedAgent originator, boolean verifyOnly) throws DataSourceException, LockException {
        return addOrVerifyItemAndGroupItem(session, item, worklistId, originator, item.getSubstitutionLevel(), verifyOnly);
    }

    /**
     * Adds a {@link InternalWorklistItem} to a given worklist in groups or verifies whether the item has a grouping
     * representation which is valid according to the rules of the item, the size and membership of the group.
     * 
     * @param session the {@link SessionToken}
     * @param item The worklist item added to the worklist
     * @param worklistId The ID of the worklist.
     * @param originator The originator of the added item. Can be <code>null</code>
     * @param substLevel The desired substitution level if the item is newly added to the worklist.
     * @param verifyOnly if only a check should be performed.
     * @return <code>true</code> If the worklist exists, <code>false</code> otherwise.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected boolean addOrVerifyItemAndGroupItem(SessionToken session, InternalWorklistItem item, UUID worklistId,
            QualifiedAgent originator, int substLevel, boolean verifyOnly) throws DataSourceException, LockException {
        WorklistStorage ws = getWorklistStorage();
        WorklistItemStorage wis = getWorklistItemStorage();
        UUID itemId = item.getID();
        UUID groupId = item.getGroupId();
        if (!verifyOnly && logger.isLoggable(Level.FINE)) {
            String msg = "Adding item '%s' with group '%s' to worklist '%s'.";
            msg = String.format(msg, itemId, groupId, worklistId);
            logger.fine(msg);
        }
        InternalWorklist<InternalWorklistItem> worklist;
        // Only grouped items lock the worklist, because the group and its grouping item are read
        // and changed together. The lock order is worklist first, then grouping item, and they are
        // released in reverse order.
        if (groupId != null) {
            worklist = ws.getAndLockInternalWorklist(session, worklistId);
        } else {
            worklist = ws.getInternalWorklistReadonly(worklistId);
        }
        if (worklist == null) {
            return false;
        } else {
            try {
                boolean addItem = !verifyOnly;
                if (groupId != null) {
                    boolean newGroupingItem = false;
                    boolean readd = false;
                    InternalWorklistItem grouping = worklist.getGroupingWorklistItem(groupId);
                    SessionToken itemLockSession = createChildSession(session);
                    // There are three cases: the grouping item is on the worklist; it is only in
                    // the item storage; or it does not exist and is created for this worklist's
                    // agent.
                    if (grouping == null) {
                        grouping = wis.getAndLockInternalGroupingItem(itemLockSession, groupId, worklistId);
                        if (grouping == null) {
                            String sar = getSarForAgent(worklist.getAgent());
                            SessionToken subSession = createChildSession(session);
                            grouping = wis.createInternalGroupingItem(subSession, item, groupId, null,
                                                                                             sar, worklistId, false)
                                    .getFirst();
                            newGroupingItem = true;
                            if (!verifyOnly && logger.isLoggable(Level.INFO)) {
                                String msg = "Created group item '%s' for group '%s' for item '%s' on worklist '%s'.";
                                msg = String.format(msg, grouping.getID(), groupId, itemId, worklistId);
                                logger.info(msg);
                            }
                            wis.lockInternalWorklistItem(itemLockSession, grouping.getID());
                        } else {
                            // The grouping item is in storage but not on this worklist. It is put
                            // back unless it is suppressed.
                            readd = !grouping.isSuppressed();
                        }
                    } else {
                        // Item was on the worklist
                        wis.lockInternalWorklistItem(itemLockSession, grouping.getID());
                    }
                    try {
                        if (newGroupingItem || readd) {
                            SessionToken subSession = createChildSession(itemLockSession);
                            // The grouping item may belong to a group of its own, so adding it
                            // recurses through the enclosing groups.
                            addItemToWorklistInclGroupItem(subSession, grouping, worklistId);
                        } else {
                            if (!verifyOnly && logger.isLoggable(Level.FINE)) {
                                String msg = "Group item '%s' for group '%s' already existed for item '%s' on worklist '%s'.";
                                msg = String.format(msg, grouping.getID(), groupId, itemId, worklistId);
                                logger.fine(msg);
                            }
                        }
                        List<InternalWorklistItem> group = worklist.getWorklistItemGroup(groupId);
                        // In verify mode a grouped item is still added, unless it is already a
                        // member of the group. For an ungrouped item verify mode leaves addItem
                        // false and changes nothing.
                        addItem = true;
                        if (!newGroupingItem && verifyOnly) {
                            for (InternalWorklistItem groupItem : group) {
                                if (itemId.equals(groupItem.getID())) {
                                    addItem = false;
                                    break;
                                }
                            }
                        }
                        if (addItem) {
                            if (group == null) {
                                // There is no group list yet, so the aggregation sees only the new
                                // item.
                                group = Collections.singletonList(item);
                            } else {
                                group.add(item);
                            }
                            SessionToken subSession = createChildSession(itemLockSession);
                            aggregateAndUpdateGroup(subSession, item, grouping, group, worklistId);
                            if (!verifyOnly && logger.isLoggable(Level.INFO)) {
                                String msg = "Added item '%s' to group item '%s' for group '%s' on worklist '%s'. It was not part of the group previously.";
                                msg = String.format(msg, itemId, grouping.getID(), groupId, worklistId);
                                logger.info(msg);
                            }
                        }
                        if (!newGroupingItem && verifyOnly) {
                            SessionToken subSession = createChildSession(itemLockSession);
                            // Verification continues upward for the grouping item's own group.
                            verifyGroupItemForItemAdded(subSession, grouping, worklistId);
                        }
                        SessionToken subSession = createChildSession(itemLockSession);
                        wis.updateInternalWorklistItem(subSession, grouping);
                    } finally {
                        wis.unlockInternalWorklistItem(itemLockSession, grouping.getID());
                    }
                }
                if (addItem) {
                    // The item is added to the worklist itself only after the grouping item has
                    // been aggregated and stored.
                    worklist.addWorklistItem(item);
                    if (originator != null) {
                        // With an originator, the entry records the substitution origin and level.
                        // Without one, it is a plain assignment.
                        item.addedToWorklist(worklistId, originator, substLevel);
                    } else {
                        item.addedToWorklist(worklistId);
                    }
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Added item '%s' to worklist '%s'.";
                        msg = String.format(msg, itemId, worklistId);
                        logger.fine(msg);
                    }
                }
            } finally {
                if (groupId != null) {
                    ws.unlockInternalWorklist(session, worklistId);
                }
            }
            return true;
        }
    }

    /**
     * Updates an item and potentially its group items on all worklists it/they are on.
     * 
     * @param session The {@link SessionToken}
     * @param item The worklist item.
     * @param notify Whether the corresponding worklists should be notified about this update.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected void updateItemAndGroup(SessionToken session, InternalWorklistItem item, boolean notify)
            throws DataSourceException, LockException {
        for (UUID worklistId : item.getWorklistIDs()) {
            updateItemAndGroup(createChildSession(session), item, item.isAboutToBeSuppressed(), worklistId);
            if (notify) {
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistId);
                if (worklist != null) {
                    // Notify the clients about a change in the worklist.
                    asyncNotifyClientsAboutUpdate(worklist);
                } else if (logger.isLoggable(Level.WARNING)) {
                    String msg = "Trying to notify worklist '%s' of update of item '%s'. However, the worklist does not exist any more. "
                                 + "The corresponding agent of this worklist is not in the organisational model. "
                                 + "Ignoring notification.";
                    msg = String.format(msg, worklistId, item);
                    logger.warning(msg);
                }
            }
        }
    }

    /**
     * Updates an item and potentially its group item on the given worklist. On the worklist, if the item is no longer in the
     * state in which it should be, it is removed from the worklist. If is is the first suppressed item in a group that
     * changes to a visible state, it is added to the worklist as well.
     * <p>
     * This methods is only valid for a single worklist only. If an item is never valid on more than one worklist, it might
     * be more efficient to call this method than {@link #updateItemAndGroup(SessionToken, InternalWorklistItem, boolean)}.
     * However, for substituted items, it can be useful to call this method rather than calling
     * {@link #updateItemAndGroup(SessionToken, InternalWorklistItem, boolean)} since it allows to decide whether the result
     * should indeed go to the corresponding worklists if there is no notification.
     * 
     * @param session The {@link SessionToken}
     * @param item The worklist item
     * @param suppress Whether the item is at the moment suppressed, meaning is part of a group but not grouping item
     * @param worklistId The ID of the corresponding worklist
     * @return Whether the worklist exists.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected boolean updateItemAndGroup(SessionToken session, InternalWorklistItem item, boolean suppress, UUID worklistId)
            throws DataSourceException, LockException {
        WorklistStorage ws = getWorklistStorage();
        WorklistItemStorage wis = getWorklistItemStorage();
        UUID groupId = item.getGroupId();
        // The item leaves the worklist only when it is still visible, has been marked about to be
        // suppressed, and suppression is requested.
        boolean remove = !item.isSuppressed() && item.isAboutToBeSuppressed() && suppress;
        // TODO think about the order of everything here and whether the tags are set before
        // actually being written
        InternalWorklist<InternalWorklistItem> worklist;
        if (groupId != null) {
            worklist = ws.getAndLockInternalWorklist(session, worklistId);
        } else {
            worklist = ws.getInternalWorklistReadonly(worklistId);
        }
        if (worklist == null) {
            return false;
        } else {
            try {
                if (remove) {
                    worklist.removeWorklistItem(item);
                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Removed item '%s' from worklist '%s' when updating it since it is not suppressed but is about to be.";
                        msg = String.format(msg, item.getID(), worklistId);
                        logger.fine(msg);
                    }
                }
                if (groupId != null) {
                    InternalWorklistItem grouping = worklist.getGroupingWorklistItem(groupId);
                    boolean promoteGroupedItem = false;
                    SessionToken itemLockSession = createChildSession(session);
                    // The item is visible, but its group has no grouping item on this worklist.
                    // The stored grouping item is fetched and aggregated from this item alone.
                    if ((grouping == null) && !suppress) {
                        promoteGroupedItem = true;
                        grouping = wis.getAndLockInternalGroupingItem(itemLockSession, groupId, worklistId);
                    } else if (grouping != null) {
                        wis.lockInternalWorklistItem(itemLockSession, grouping.getID());
                    }
                    if (grouping != null) {
                        try {
                            List<InternalWorklistItem> group;
                            if (promoteGroupedItem) {
                                group = Collections.singletonList(item);
                            } else {
                                group = worklist.getWorklistItemGroup(groupId);
                            }
                            SessionToken subSession = createChildSession(itemLockSession);
                            aggregateAndUpdateGroup(subSession, item, grouping, group, worklistId);
                            if (logger.isLoggable(Level.INFO)) {
                                String msg = "Updated item '%s' in group item '%s' of group '%s' on worklist '%s'.";
                                msg = String.format(msg, item.getID(), grouping.getID(), groupId, worklistId);
                                logger.info(msg);
                            }
                        } finally {
                            wis.unlockInternalWorklistItem(itemLockSession, grouping.getID());
                        }
                    }
                }
                // This marker is set only for the duration of the worklist change and is always
                // removed again.
                item.setUserAttributeValue("arflow.WorklistItemChanged", Boolean.TRUE.toString());
                try {
                    // A suppressed item that must now be visible is added back to the worklist.
                    if (item.isSuppressed() && !suppress) {
                        worklist.addWorklistItem(item);
                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "Added item '%s' to worklist '%s' when updating it since it is suppressed but is about to be promoted.";
                            msg = String.format(msg, item.getID(), worklistId);
                            logger.fine(msg);
                        }
                    } else if (!suppress || (!item.isSuppressed() && !item.isAboutToBeSuppressed())) {
                        worklist.updateWorklistItem(item);
                    }
                } finally {
                    item.removeUserAttributeValue("arflow.WorklistItemChanged");
                }
            } finally {
                if (groupId != null) {
                    ws.unlockInternalWorklist(session, worklistId);
                }
            }
        }
        // The item is stored only after the worklist lock is released. A missing worklist returns
        // false before this point, and the item is not stored then.
        SessionToken subSession = createChildSession(session);
        wis.updateInternalWorklistItem(subSession, item);
        if (logger.isLoggable(Level.FINE)) {
            String msg = "Updated item '%s' with group '%s' on worklist '%s'.";
            msg = String.format(msg, item.getID(), groupId, worklistId);
            logger.fine(msg);
        }
        return true;
    }

    /**
     * Removes a {@link InternalWorklistItem} from a given worklist in groups. If the work item belongs to a group, the
     * grouping item is removed once the last item of the group is removed, or the grouping item is updated if there are
     * still items left in the group.
     * 
     * @param session the {@link SessionToken}
     * @param item The worklist item removed from the worklist.
     * @param worklistId The ID of the worklist.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected void removeItemFromWorklistInclGroupItem(SessionToken session, InternalWorklistItem item, UUID worklistId)
            throws DataSourceException, LockException {
        removeOrVerifyItemAndGroupItem(session, item, worklistId, false);
    }

    /**
     * Verifies and if needs be updates the grouping {@link InternalWorklistItem} of the item on the given worklist in
     * groups when removing items from groups. If the work item belongs to a group, it is checked whether the corresponding
     * grouping item is still in the worklist and if so, it is updated. If the item is the last one in the group, the
     * grouping is updated accordingly.
     * 
     * @param session the {@link SessionToken}
     * @param item The worklist item removed from the worklist.
     * @param worklistId The ID of the worklist.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected void verifyGroupItemForItemRemoved(SessionToken session, InternalWorklistItem item, UUID worklistId)
            throws DataSourceException, LockException {
        removeOrVerifyItemAndGroupItem(session, item, worklistId, true);
    }

    /**
     * Removes a {@link InternalWorklistItem} from a given worklist in groups. If the work item belongs to a group, the
     * grouping item is removed once the last item of the group is removed, or the grouping item is updated if there are
     * still items left in the group.
     * <p>
     * It is strongly recommended to lock the item's group while calling this method if it might belong to a group and the
     * change might be written into a database.
     * 
     * @param session the {@link SessionToken}
     * @param item The worklist item removed from the worklist.
     * @param worklistId The ID of the worklist.
     * @param verifyOnly If only a verification should take place and the item should not be removed.
     * @return <code>true</code> If the worklist exists, <code>false</code> otherwise.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected boolean removeOrVerifyItemAndGroupItem(SessionToken session, InternalWorklistItem item, UUID worklistId,
            boolean verifyOnly) throws DataSourceException, LockException {
        WorklistStorage ws = getWorklistStorage();
        WorklistItemStorage wis = getWorklistItemStorage();
        UUID itemId = item.getID();
        UUID groupId = item.getGroupId();
        InternalWorklist<InternalWorklistItem> worklist;
        if (groupId != null) {
            worklist = ws.getAndLockInternalWorklist(session, worklistId);
        } else {
            worklist = ws.getInternalWorklistReadonly(worklistId);
        }
        if (worklist == null) {
            return false;
        } else {
            try {
                if (!verifyOnly) {
                    worklist.removeWorklistItem(item);
                    item.removedFromWorklist(worklistId);
                    // Grouping items exist only to represent a group on a worklist, so removing
                    // one also deletes it from the item storage.
                    if (item.getActivityReference() instanceof GroupActivityReference) {
                        // When removing a grouping item, we remove it also from the worklist item storage.
                        SessionToken subSession = createChildSession(session);
                        wis.removeInternalWorklistItem(subSession, item);
                        if (logger.isLoggable(Level.INFO)) {
                            GroupActivityReference gar = (GroupActivityReference) item.getActivityReference();
                            String msg = "Removed grouping item '%s' for group '%s' being itself part of group '%s' from worklist '%s'.";
                            msg = String.format(msg, item.getID(), gar.getGroupId(), item.getGroupId(), worklistId);
                            logger.fine(msg);
                        }
                    } else if (logger.isLoggable(Level.FINE)) {
                        String msg = "Removed item '%s' with group '%s' from worklist '%s'.";
                        msg = String.format(msg, item.getID(), item.getGroupId(), worklistId);
                        logger.fine(msg);
                    }
                }
                if (groupId != null) {
                    InternalWorklistItem grouping = worklist.getGroupingWorklistItem(groupId);
                    SessionToken itemLockSession = createChildSession(session);
                    if (grouping == null) {
                        grouping = wis.getAndLockInternalGroupingItem(itemLockSession, groupId, worklistId);
                    } else {
                        wis.lockInternalWorklistItem(itemLockSession, grouping.getID());
                    }
                    try {
                        if (grouping != null) {
                            List<InternalWorklistItem> group = worklist.getWorklistItemGroup(groupId);
                            // The group may no longer be on the worklist. The item storage is
                            // asked instead.
                            if (group == null) {
                                // The group may not be on the worklist any more.
                                group = wis.getGroupItems(groupId, worklistId);
                            }
                            if (group != null) {
                                int index = -1;
                                if (verifyOnly) {
                                    for (int i = 0; group.size() > i; i++) {
                                        InternalWorklistItem groupItem = group.get(i);
                                        if (itemId.equals(groupItem.getID())) {
                                            index = i;
                                            break;
                                        }
                                    }
                                    if (-1 < index) {
                                        group.remove(item);
                                    }
                                }
                                // An empty list from the worklist is checked against the item
                                // storage before the group is treated as empty.
                                if (group.size() <= 0) {
                                    // If the group appears empty, check the group items of the
                                    // worklist item storage as well.
                                    List<InternalWorklistItem> wisGroup = wis.getGroupItems(groupId, worklistId);
                                    if (wisGroup != null) {
                                        group = wisGroup;
                                        index = -1;
                                        for (int i = 0; group.size() > i; i++) {
                                            InternalWorklistItem groupItem = group.get(i);
                                            if (itemId.equals(groupItem.getID())) {
                                                index = i;
                                                break;
                                            }
                                        }
                                        if (-1 < index) {
                                            group.remove(item);
                                        }
                                    }
                                }
                                // An empty group loses its grouping item. This removal may cascade
                                // to an enclosing group.
                                if (group.size() <= 0) {
                                    SessionToken subSession = createChildSession(itemLockSession);
                                    // The group is empty
                                    removeItemFromWorklistInclGroupItem(subSession, grouping, worklistId);
                                    if (!verifyOnly && logger.isLoggable(Level.INFO)) {
                                        String msg = "Removed empty group item '%s' for empty group '%s' for item '%s' from worklist '%s'.";
                                        msg = String.format(msg, grouping.getID(), groupId, itemId, worklistId);
                                        logger.info(msg);
                                    }
                                } else if (!verifyOnly || (-1 < index)) {
                                    SessionToken subSession = createChildSession(itemLockSession);
                                    aggregateAndUpdateGroup(subSession, item, grouping, group, worklistId);
                                    if (!verifyOnly && logger.isLoggable(Level.INFO)) {
                                        String msg = "Removed item '%s' from group item '%s' for group '%s' on worklist '%s'. It was previously part the group, the group is not empty.";
                                        msg = String.format(msg, itemId, grouping.getID(), groupId, worklistId);
                                        logger.info(msg);
                                    }
                                }
                                // Verification continues upward through the grouping item's own
                                // group.
                                if (verifyOnly && (group.size() > 0)) {
                                    SessionToken subSession = createChildSession(itemLockSession);
                                    verifyGroupItemForItemRemoved(subSession, grouping, worklistId);
                                }
                            }
                        }
                    } finally {
                        if (grouping != null) {
                            wis.unlockInternalWorklistItem(itemLockSession, grouping.getID());
                        }
                    }
                }
            } finally {
                if (groupId != null) {
                    ws.unlockInternalWorklist(session, worklistId);
                }
            }
        }
        return true;
    }

    /**
     * Updates and aggregated grouping item with its changed state.
     * 
     * @param session The {@link SessionToken}
     * @param changedItem the worklist item that has changed
     * @param grouping The grouping item to update
     * @param group The items together form the group of the changed item (the item itself must be in there!), without the
     *            grouping item. Must not be <code>null</code>
     * @param worklistId the worklist of the group
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected void aggregateAndUpdateGroup(SessionToken session, InternalWorklistItem changedItem,
            InternalWorklistItem grouping, List<InternalWorklistItem> group, UUID worklistId) throws DataSourceException,
            LockException {
        // First element: whether any aggregated attribute changed. Second element: whether the
        // grouping item must be suppressed. A null pair means there is no aggregator, and nothing
        // is done.
        Pair<Boolean, Boolean> pair = aggregateGroupAttributes(changedItem, grouping, group);
        if (pair != null) {
            boolean needsSuppression = pair.getSecond();
            // Only an attribute change, a requested suppression or a currently suppressed grouping
            // item needs a worklist update. Otherwise the grouping item is left untouched.
            if (pair.getFirst() || needsSuppression || grouping.isSuppressed()) {
                // To suppress, the grouping item is only marked as about to be suppressed here.
                // updateItemAndGroup then still sees it as not suppressed and takes it off the
                // worklist. It is marked suppressed only after that call. Setting it suppressed
                // first would make the removal condition false and leave it on the worklist.
                if (needsSuppression ^ grouping.isSuppressed()) {
                    if (needsSuppression) {
                        grouping.setAboutToBeSuppressed();
                    } else {
                        grouping.setSuppressed(false);
                    }
                }
                updateItemAndGroup(session, grouping, needsSuppression, worklistId);
                if (needsSuppression) {
                    // The suppressed state is set only now, after the update above has removed the
                    // grouping item from the worklist.
                    grouping.setSuppressed(true);
                }
                getWorklistItemStorage().updateInternalWorklistItem(session, grouping);
            }
        }
    }

    /**
     * Checks whether the given agent is logged on, meaning it is the global or fallback worklist agent, its worklist has
     * updateable client worklists or it has a logon that has not timed out yet.
     * 
     * @param agent The agent whose worklist should be checked
     * @return Whether the agent is logged on
     */
    protected boolean isUserLoggedOn(QualifiedAgent agent) throws DataSourceException {
        // The global and fallback worklist agents always count as logged on.
        boolean ret = getGlobalWorklistAgent().equals(agent) || getFallbackWorklistAgent().equals(agent);
        if (!ret) {
            // This may create a worklist for an agent who is known in the organisational model but
            // has none yet.
            UUID worklistId = getWorklistID(agent);
            if (worklistId != null) {
                // Check whether there are client worklists to be updated
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistId);
                // A registered updateable client worklist counts as being logged on, regardless of
                // logon times.
                ret = !worklist.getUpdateableClientWorklists().isEmpty();
                if (!ret) {
                    // If not, check whether some client has logged on recently
                    long validAfter = System.currentTimeMillis() - LOGON_TIMEOUT;
                    // The read lock is released before cleanupLogonDetails takes the write lock. A
                    // ReentrantReadWriteLock cannot upgrade a held read lock, so asking for the
                    // write lock while holding it would block forever.
                    logonDetailsLock.readLock().lock();
                    try {
                        Map<URI[], Long> map = logonDetails.get(agent);
                        if (map != null) {
                            for (Long logonTime : map.values()) {
                                if (validAfter <= logonTime) {
                                    ret = true;
                                    break;
                                }
                            }
                        }
                    } finally {
                        logonDetailsLock.readLock().unlock();
                    }
                    if (!ret) {
                        // Pruning happens only on a negative result, so an agent's entries are
                        // dropped once none of them is recent enough.
                        cleanupLogonDetails(agent, validAfter);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Removes the timed out logon entries of the given agent.
     * 
     * @param agent The agent for which the logon times out
     * @param removeBefore The timestamp before which the logons are removed
     */
    protected void cleanupLogonDetails(QualifiedAgent agent, long removeBefore) {
        logonDetailsLock.writeLock().lock();
        try {
            Map<URI[], Long> map = logonDetails.get(agent);
            if (map != null) {
                Iterator<Long> iterator = map.values().iterator();
                while (iterator.hasNext()) {
                    Long logonTime = iterator.next();
                    if (removeBefore > logonTime) {
                        iterator.remove();
                    }
                }
                if (map.isEmpty()) {
                    logonDetails.remove(agent);
                }
            }
        } finally {
            logonDetailsLock.writeLock().unlock();
        }
    }

    /**
     * Returns all URIs of the logon details for the given agent.
     * 
     * @param agent The agent to check
     * @return The logon details, or <code>null</code> if there are none
     */
    protected Collection<URI[]> getLogonDetails(QualifiedAgent agent) {
        logonDetailsLock.readLock().lock();
        try {
            Collection<URI[]> ret = null;
            Map<URI[], Long> map = logonDetails.get(agent);
            if (map != null) {
                ret = map.keySet();
            }
            return ret;
        } finally {
            logonDetailsLock.readLock().unlock();
        }
    }

    /**
     * Checks whether the given agent can be found in the organisational model.
     * 
     * @param agent The agent to check
     * @return Whether the agent is known and valid in the organisational model
     */
    private boolean isUserKnownInOm(QualifiedAgent agent) throws DataSourceException {
        // The global and fallback worklist agents always count as known, without asking the
        // organisational model.
        boolean ret = getGlobalWorklistAgent().equals(agent) || getFallbackWorklistAgent().equals(agent);
        if (!ret) {
            PolicyResolution resolution = getOrgModelManager().getPolicyResolution();
            // PRESENT_PREDICATE holds exactly one %s, and it takes the agent ID.
            String validPolicy = String.format(PRESENT_PREDICATE, agent.getAgentID());
            try {
                ret = resolution.isMember(getSessionToken(), agent.getOrgPositionID(), agent.getAgentUserName(), validPolicy);
            } catch (PolicyResolutionException pre) {
                // An unparsable predicate makes every such agent count as unknown.
                ret = false;
                String msg = "Could not determine whether the agent '%s' is valid with respect to the organisational model "
                             + "since the policy for this '%s' is not a valid policy. Expecting the agent to be invalid.";
                logger.log(Level.WARNING, String.format(msg, agent, validPolicy), pre);
            }
        }
        return ret;
    }

    /**
     * Distributes the passed {@link InternalWorklistItem} instance to all given {@link QualifiedAgent} instances.
     * 
     * @param session the {@link SessionToken}
     * @param worklistItem The worklist item
     * @param recipients The agents related to the worklist items
     * @param originator The agent who added the worklist item, can be <code>null</code>
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     * @throws InvalidWorklistItemStateException If the worklist item is in an invalid state such that it cannot be
     *             distributed
     */
    @Deprecated(since = "16.0.0", forRemoval = true)
    protected void addItemToWorklists(SessionToken session, InternalWorklistItem worklistItem, Set<QualifiedAgent> recipients,
            QualifiedAgent originator) throws DataSourceException, LockException, InvalidWorklistItemStateException {
        int level = worklistItem.getSubstitutionLevel();
        UUID[] absentWorklists = addItemToWorklists(session, worklistItem, recipients, originator, level, new HashSet<>());
        if (absentWorklists != null) {
            Arrays.sort(absentWorklists);
            // TODO maybe the result of this method should be used
            escalateSubstitutedToUnassigned(session, worklistItem, absentWorklists, recipients);
            // Remove all traces of the substitution
            worklistItem.resetSubstitutionTo(level);
        }
    }

    /**
     * Distributes the passed {@link InternalWorklistItem} instance to all given {@link QualifiedAgent} instances.
     * 
     * @param session the {@link SessionToken}
     * @param worklistItem The worklist item
     * @param recipients The agents related to the worklist items
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     * @throws InvalidWorklistItemStateException If the worklist item is in an invalid state such that it cannot be
     *             distributed
     */
    protected void addItemToWorklists(SessionToken session, InternalWorklistItem worklistItem, Collection<QualifiedAgent> recipients)
            throws DataSourceException, LockException, InvalidWorklistItemStateException {
        int level = worklistItem.getSubstitutionLevel();
        Collection<QualifiedAgent> knownAbsent = worklistItem.getAllSubstitutionOriginators();
        UUID[] absentWorklists = addItemToWorklists(session, worklistItem, recipients, null, level, knownAbsent);
        if (absentWorklists != null) {
            Arrays.sort(absentWorklists);
            // TODO maybe the result of this method should be used
            escalateSubstitutedToUnassigned(session, worklistItem, absentWorklists, recipients);
            // Remove all traces of the substitution
            worklistItem.resetSubstitutionTo(level);
        }
    }

    /**
     * Distributes the passed {@link InternalWorklistItem} instance to all given {@link QualifiedAgent} instances. If no
     * agent is present, the substitutes of the recipients are recursively checked for presence and the item is added to
     * their worklists. Note that the recipients must not be null. This method will neither enforce that the item is on at
     * least one worklist, nor will it trigger any escalation in case the item cannot be assigned to any present worklist.
     * 
     * @param session the {@link SessionToken}
     * @param worklistItem The worklist item
     * @param recipients The agents related to the worklist items
     * @param originator The agent who added the worklist item, can be <code>null</code>
     * @param substLevel The level of absence/substitution, depending on whether this method is called to handle substitution
     *            or the initial absence (of one agent at the recipients)
     * @param knownAbsent The agents that are known to be absent
     * @return The list of all used worklists if the item is not on at least one present worklist, <code>null</code>
     *         otherwise
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     * @throws InvalidWorklistItemStateException If the worklist item is in an invalid state such that it cannot be
     *             distributed
     */
    protected UUID[] addItemToWorklists(SessionToken session, InternalWorklistItem worklistItem,
            Collection<QualifiedAgent> recipients, QualifiedAgent originator, int substLevel, Collection<QualifiedAgent> knownAbsent)
            throws DataSourceException, LockException, InvalidWorklistItemStateException {
        boolean userPresent = false;
        // The worklist IDs of all known recipients are collected, whether the recipient is present
        // or not. They are returned when nobody is present.
        List<UUID> worklistIds = new ArrayList<>(recipients.size());
        for (QualifiedAgent recipient : recipients) {
            UUID worklistID = getWorklistID(recipient);
            boolean currentPresent = false;
            if (worklistID != null) {
                worklistIds.add(worklistID);
                currentPresent = addItemToWorklist(session, worklistID, worklistItem, originator, substLevel);
                // One present recipient is enough. The item is still added to all the other
                // recipients.
                userPresent |= currentPresent;
            }
            if (logger.isLoggable(Level.FINER)) {
                String msg;
                if (worklistID == null) {
                    msg = "Not added worklist item '%1$s' to internal worklist since user '%2$s' is unknown.";
                } else if (currentPresent) {
                    msg = "Added worklist item '%1$s' to internal worklist '%3$s'.";
                } else {
                    msg = "Not added worklist item '%1$s' to internal worklist '%3$s' since the user is absent.";
                }
                logger.finer(String.format(msg, worklistItem.getID(), recipient, worklistID));
            }
        }
        if (!userPresent) {
            // TODO this has to be tested. In particular, either null or the array is not allowed on the caller.
            knownAbsent.addAll(recipients);
            // Each recursion level adds its recipients to knownAbsent and removes knownAbsent from
            // the next substitutes. With finitely many agents the recursion therefore ends.
            Map<QualifiedAgent, Collection<QualifiedAgent>> substitutions;
            if (isSubstitutionAllowed(worklistItem)) {
                substitutions = new HashMap<>(recipients.size());
                for (QualifiedAgent agent : recipients) {
                    UUID worklistId = getWorklistID(agent);
                    if (worklistId != null) {
                        InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(
                                worklistId);
                        if (worklist != null) {
                            String substRule = worklist.getSubstitutionRule();
                            if (substRule != null) {
                                Collection<QualifiedAgent> substitutes = resolveStaffAssignmentRule(session, substRule);
                                // Removing known absentees prevents cycles such as A substituting
                                // for B and B substituting for A.
                                substitutes.removeAll(knownAbsent);
                                substitutions.put(agent, substitutes);
                            }
                        }
                    }
                }
            } else {
                // Items that do not allow substitution get no substitutes, so addToSubstitutes
                // reports that nobody is present.
                substitutions = Collections.emptyMap();
            }
            // Level + 1 instead of just level since absence is the level of the recipients.
            // The substitutes create the level + 1.
            userPresent = addToSubstitutes(session, worklistItem, substitutions, substLevel + 1, knownAbsent) == null;
        }
        UUID[] ret;
        if (userPresent) {
            ret = null;
        } else {
            // The array is returned only when neither the recipients nor any substitute is
            // present.
            ret = worklistIds.toArray(i -> new UUID[i]);
        }
        return ret;
    }

    /**
     * Applies all substitution rules of all worklists, the item is currently connected to, if there is at least one agent
     * being absent. There is no transaction or other encompassing lock around this method. As a consequence, a single agent
     * might get the work item even if there is no agent being absent at the time a worklist is added.
     * <p>
     * The substitutions are not provided as a parameter but rather read from the item. If no substitute is present in the
     * end, the item is escalated and all traces of this substitution are removed.
     * <p>
     * In case the item is already assigned to an agent, the assignment is taken away from this agent using
     * {@link #deselectItem(String, SessionToken, WorklistItem)}.
     * 
     * @param session The session token
     * @param worklistItem The worklist item
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     * @throws InvalidWorklistItemStateException If the worklist item is in an invalid state such that it cannot be
     *             substituted
     */
    public void applySubstitutionRule(SessionToken session, InternalWorklistItem worklistItem)
            throws DataSourceException, LockException, InvalidWorklistItemStateException {
        // Check whether this item is in an applicable state.
        if (!isSubstitutionAllowed(worklistItem)) {
            return;
        }
        Map<QualifiedAgent, Collection<QualifiedAgent>> substitutions = new HashMap<>();
        Collection<QualifiedAgent> allOrigins = worklistItem.getAllSubstitutionOriginators();
        Collection<QualifiedAgent> allSubsts = new HashSet<>();
        for (UUID worklistID : worklistItem.getWorklistIDs()) {
            // The global worklist takes part in no substitution.
            if (!isSpecialWorklist(worklistID)) {
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(
                        worklistID);
                if (worklist != null) {
                    QualifiedAgent owner = worklist.getAgent();
                    // Owners that are already origins were handled at a lower substitution level
                    // and are skipped.
                    if (!allOrigins.contains(owner)) {
                        if (worklist.isPresentNow()) {
                            // A present owner who is logged on or known means there is no reason
                            // to substitute, so the whole substitution is abandoned.
                            if (isUserLoggedOn(owner) || isUserKnownInOm(owner)) {
                                // This should not happen. If it happens anyway, we should stop.
                                String msg = "Tried to do a substitution for item '%s' but worklist '%s' of agent '%s' is present! Aborting!";
                                msg = String.format(msg, worklistItem, worklist.getID(), worklist.getAgent());
                                logger.warning(msg);
                                return;
                            } else if (logger.isLoggable(Level.INFO)) {
                                String msg = "Tried to apply a substitution for item '%s' for agent with worklist '%s'. "
                                             + "But the agent has not been logged on before. "
                                             + "Ignoring worklist.";
                                msg = String.format(msg, worklistItem, worklist);
                                logger.info(msg);
                            }
                        } else {
                            // The substitution rule can be empty.
                            String substRule = worklist.getSubstitutionRule();
                            // An absent worklist without a substitution rule contributes no
                            // substitutes.
                            if (substRule != null) {
                                Set<QualifiedAgent> substs = resolveStaffAssignmentRule(session, substRule);
                                substitutions.put(worklist.getAgent(), substs);
                                allSubsts.addAll(substs);
                            }
                        }
                    } else if (logger.isLoggable(Level.INFO)) {
                        String msg = "Tried to apply a substitution for item '%s' "
                                     + "for agent '%s' (worklist ID '%s'). "
                                     + "But there is already an earlier substitution for this agent (lower substitution level). "
                                     + "Ignoring worklist.";
                        msg = String.format(msg, worklistItem, owner, worklistID);
                        logger.info(msg);
                    }
                } else if (logger.isLoggable(Level.INFO)) {
                    String msg = "Tried to apply a substitution for item '%s' for agent with worklist '%s'. "
                                 + "But the agent has not been logged on before. "
                                 + "Ignoring worklist.";
                    msg = String.format(msg, worklistItem, worklistID);
                    logger.info(msg);
                }
            }
        }
        // Level + 1 instead of just level since absence is the level of the recipients.
        // The substitutes create the level + 1.
        int level = worklistItem.getSubstitutionLevel();
        // The absent owners handled now become origins too. 2796 then removes all origins from
        // every substitute set, so no agent substitutes for itself or for an earlier absentee.
        allOrigins.addAll(substitutions.keySet());
        substitutions.values().forEach(c -> c.removeAll(allOrigins));
        UUID[] absentWorklists = addToSubstitutes(session, worklistItem, substitutions, worklistItem.getSubstitutionLevel() + 1,
                                                  allOrigins);
        // Nobody was present. The item is escalated, and its substitution entries are reset to the
        // level it had before.
        if (absentWorklists != null) {
            // TODO maybe the result of this method should be used
            escalateSubstitutedToUnassigned(session, worklistItem, absentWorklists, allSubsts);
            // Remove all traces of the substitution
            worklistItem.resetSubstitutionTo(level);
        }
    }

    /**
     * Checks whether the given work item in general allows substitution. This does not check any other aspects such as
     * whether the agent of any worklist is available or whether the item might be suppressed.
     * 
     * @param worklistItem The work item to check
     * @return Whether substitution is allowed for this item
     */
    protected boolean isSubstitutionAllowed(InternalWorklistItem worklistItem) {
        // An enquired item is never substituted.
        return !WorklistConstants.WorklistItemState.ENQUIRED.equals(worklistItem.getState());
    }

    /**
     * Applies the given substitutions to the given work item. If the item is assigned to an agent, it is deselected first.
     * The item is only added to the substitutes if at least one of them is new or present.
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The work item to substitute
     * @param substitutions The substitutions, with keys being/originating from the absent agents and values being
     *            assignments of agents to the corresponding agent
     * @param substLevel The substitution level to put into the work item
     * @param knownAbsent The agents known to be absent and for that collection, no substitution rule has to be applied
     * @return <code>null</code> if at leas one agent is present, otherwise all worklist IDs the work item has been on.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     * @throws InvalidWorklistItemStateException If the worklist item is in an invalid state such that it cannot be
     *             substituted
     */
    private UUID[] addToSubstitutes(SessionToken session, InternalWorklistItem worklistItem,
            Map<QualifiedAgent, Collection<QualifiedAgent>> substitutions, int substLevel,
            Collection<QualifiedAgent> knownAbsent) throws DataSourceException, LockException, InvalidWorklistItemStateException {
        // An assigned item is deselected first, so that the substitutes can take it.
        if (WorklistConstants.WorklistItemState.ASSIGNED.equals(worklistItem.getState())) {
            deselectItem("substituting", session, worklistItem);
        }
        Collection<QualifiedAgent> unifiedSubstitutesSet = new HashSet<>();
        for (Collection<QualifiedAgent> agentSet : substitutions.values()) {
            unifiedSubstitutesSet.addAll(agentSet);
        }
        // This is sorted for the binary search in noNewAndAllAbsent.
        UUID[] ret = worklistItem.getWorklistIds(true);
        Arrays.sort(ret);
        // Add all substitutions.
        if (!noNewAndAllAbsent(ret, unifiedSubstitutesSet)) {
            for (Entry<QualifiedAgent, Collection<QualifiedAgent>> substitutionEntry : substitutions.entrySet()) {
                QualifiedAgent originator = substitutionEntry.getKey();
                Collection<QualifiedAgent> substitutes = substitutionEntry.getValue();
                if ((substitutes != null) && (substitutes.size() > 0)) {
                    // One present substitute makes the result null, but the remaining
                    // substitutions are still applied.
                    if (addItemToWorklists(session, worklistItem, substitutes, originator, substLevel, knownAbsent) == null) {
                        // At least one substitute is present, but the remaining substitutions are still applied.
                        ret = null;
                    }
                }
            }
        } else {
            return ret;
        }
        return ret;
    }

    /**
     * Escalates an item to the (unassignable) fallback.
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The work item to escalate
     * @param unknownAgents The agents that are not available
     * @throws InvalidWorklistItemStateException If the worklist item is in an invalid state that it cannot be escalated
     * @throws DataSourceException If a data source error occurs
     */
    protected void escalateUnknownToUnassigned(SessionToken session, InternalWorklistItem worklistItem,
            Collection<QualifiedAgent> unknownAgents) throws InvalidWorklistItemStateException, DataSourceException {
        escalateSubstitutedToUnassigned(session, worklistItem, null, unknownAgents);
    }

    /**
     * Escalates an item to the (unassignable) fallback if it has been assigned at some time to be substituted and all
     * agents that are candidates to substitute the work item are absent. In case of an empty result of the possible
     * substitutes, the item will be escalated to the unassigned worklist even if the item has not been part of any
     * worklist yet.
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The work item to escalate
     * @param currentSortedWorklists The sorted list of all worklist the work item is on at that moment or
     *            <code>null</code>. It is used to check whether escalation targets are new or present.
     * @param allSubstitutes All possible substitutes or unassigned agents that are checked for presence
     * @throws InvalidWorklistItemStateException If the worklist item is in an invalid state that it cannot be escalated
     * @throws DataSourceException If a data source error occurs
     */
    protected void escalateSubstitutedToUnassigned(SessionToken session, InternalWorklistItem worklistItem,
            UUID[] currentSortedWorklists, Collection<QualifiedAgent> allSubstitutes)
            throws InvalidWorklistItemStateException, DataSourceException {
        String msg;
        String[] uaKeys;
        // A null array comes from escalateUnknownToUnassigned: the recipients are unknown, not
        // substituted.
        if (currentSortedWorklists == null) {
            msg = "The recipient(s) for item '%s' is/are currently not available: %s\n";
            msg = String.format(msg, worklistItem, allSubstitutes);
            uaKeys = ArrayTools.toArray("EscalatedDueToProblems");
        } else {
            // Substitution escalations set both attributes.
            uaKeys = ArrayTools.toArray("EscalatedDueToProblems", "EscalatedDueToEmptySubstitution");
            if (allSubstitutes.size() <= 0) {
                msg = "There is no recipient (no assigned agent and no substitutes logged on for item '%s' with SAR: %s.";
                msg = String.format(msg, worklistItem, worklistItem.getStaffAssignmentRule());
            } else {
                msg = "The possible substitutes (%s) for item '%s' "
                      + "with original SAR '%s' (before substitution) are all absent.";
                msg = String.format(msg, allSubstitutes, worklistItem.getID(), worklistItem.getStaffAssignmentRule());
            }
        }
        logger.info(msg + " Escalating!");
        if ((UNASSIGNED_WORKLIST != null) && (UNASSIGNED_WORKLIST.length() > 0)) {
            if (currentSortedWorklists == null) {
                msg = "The recipient(s) for item '%s' is/are currently not available: %s\n "
                      + "The original staff assignment rule of this item is '%s'.";
                msg = String.format(msg, worklistItem, allSubstitutes, worklistItem.getStaffAssignmentRule());
            } else if (allSubstitutes.size() <= 0) {
                msg = "There are currently no active recipients available for this item: "
                      + "assigned agents are absent and no substitutes are available. "
                      + "The original staff assignment rule of this item is '%s'.";
                msg = String.format(msg, worklistItem.getStaffAssignmentRule());
            } else {
                msg = "The involved substitution rules of absent agents for the "
                      + "item '%s' resolves to the agents %s who are all absent. "
                      + "The original staff assignment rule (without substitution) of this item is '%s'.";
                msg = String.format(msg, worklistItem.getID(), allSubstitutes, worklistItem.getStaffAssignmentRule());
            }
            Set<QualifiedAgent> unassignedWorklistRecipients = null;
            try {
                unassignedWorklistRecipients = getOrgModelManager().getPolicyResolution().resolvePolicy(
                        session,
                        UNASSIGNED_WORKLIST);
            } catch (PolicyResolutionException ex) {
                msg = "The org policy '%s' of the configuration field '%s' failed to resolve. Escalating to fallback worklist instead.\n\n%s";
                msg = String.format(msg, UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST, StackTraceTools.stackTraceToString(ex));
                logger.log(Level.SEVERE, msg, ex);
                // Here the item is already escalated to the fallback worklist and
                // unassignedWorklistRecipients stays null, so the block below is skipped.
                escalateToFallbackAgent(session, worklistItem, msg, uaKeys);
            } catch (DataSourceException ex) {
                msg = "The org policy '%s' of the configuration field '%s' failed to resolve. Escalating to fallback worklist instead.\n\n%s";
                msg = String.format(msg, UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST, StackTraceTools.stackTraceToString(ex));
                logger.log(Level.SEVERE, msg, ex);
                escalateToFallbackAgent(session, worklistItem, msg, uaKeys);
            }
            if (unassignedWorklistRecipients != null) {
                // An empty resolution also counts as all absent, so the item goes to the fallback
                // worklist.
                if (noNewAndAllAbsent(currentSortedWorklists, unassignedWorklistRecipients)) {
                    escalateToFallbackAgent(session, worklistItem, msg, uaKeys);
                } else {
                    // Because an unassigned worklist is configured, this delegates to that
                    // worklist rather than to the supervisor.
                    escalateToInstanceSupervisor(session, worklistItem, msg, uaKeys);
                }
            }
        } else {
            // Escalate explicitly to the instance supervisor.
            QualifiedAgent supervisor = getInstanceSupervisor(session, worklistItem);
            if (supervisor != null) {
                // Only escalate to the supervisor if this changes anything on the worklists.
                if (!noNewAndAllAbsent(currentSortedWorklists, Collections.singleton(supervisor))) {
                    if (currentSortedWorklists == null) {
                        msg = "The recipient(s) for item '%s' is/are currently not available: %s\n "
                              + "The original staff assignment rule of this item is '%s'.";
                        msg = String.format(msg, worklistItem, allSubstitutes, worklistItem.getStaffAssignmentRule());
                    } else if (allSubstitutes.size() <= 0) {
                        msg = "There are currently no active recipients available for this item: "
                              + "assigned agents are absent and no substitutes are available. "
                              + "The original staff assignment rule of this item is '%s'.";
                        msg = String.format(msg, worklistItem.getStaffAssignmentRule());
                    } else {
                        msg = "The involved substitution rules of absent agents for this item "
                              + "contain a loop. "
                              + "The original staff assignment rule (without substitution) of this item is '%s'.";
                        msg = String.format(msg, worklistItem.getStaffAssignmentRule());
                    }
                    escalateToInstanceSupervisor(session, worklistItem, msg, uaKeys);
                } else {
                    msg = "Could not escalate to Instance Supervisor because Instance Supervisor '%s' is absent. Trying Template Supervisor.";
                    msg = String.format(msg, supervisor);
                    logger.info(msg);
                    supervisor = getTemplateSupervisor(session, worklistItem);
                    if (supervisor != null) {
                        if (!noNewAndAllAbsent(currentSortedWorklists, Collections.singleton(supervisor))) {
                            escalateToTemplateSupervisor(session, worklistItem, msg, uaKeys);
                        } else {
                            msg = "Could not escalate to Template Supervisor because Template Supervisor '%s' is absent. Trying fallback worklist.";
                            msg = String.format(msg, supervisor);
                            logger.info(msg);
                            escalateToFallbackAgent(session, worklistItem, msg, uaKeys);
                        }
                    } else {
                        escalateToFallbackAgent(session, worklistItem, msg, uaKeys);
                    }
                }
            } else {
                escalateToFallbackAgent(session, worklistItem, msg, uaKeys);
            }
        }
    }

    /**
     * Checks whether none of the agents in the collection has a present worklist or a worklist that is not among the
     * current worklists.
     * 
     * @param currentSortedWorklists The sorted list of worklists the item is already assigned to, or <code>null</code> if
     *            there are none.
     * @param agents The agents to check
     * @return Whether all worklists of the given agents are absent and already among the current worklists.
     * @throws DataSourceException If a data source error occurs
     */
    private boolean noNewAndAllAbsent(UUID[] currentSortedWorklists, Collection<QualifiedAgent> agents)
            throws DataSourceException {
        // An empty agent collection gives true.
        boolean ret = true;
        for (QualifiedAgent substitute : agents) {
            UUID worklistId = getWorklistID(substitute);
            // Agents without a worklist count neither as present nor as new.
            if (worklistId != null) {
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistId);
                // currentSortedWorklists must be sorted for the binary search. Null makes every
                // agent with a worklist count as new.
                if (isSatisfyingAssignmentToPresentWorklist(worklist)
                        || (currentSortedWorklists == null)
                        || (Arrays.binarySearch(currentSortedWorklists, worklistId) < 0)) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns whether the given worklist exists, is present and belongs to a user who is logged on or known in the
     * organisational model.
     * 
     * @param worklist The worklist to check
     * @return Whether this worklist is an allowed recipient
     * @throws DataSourceException If a data source error occurs
     */
    private boolean isSatisfyingAssignmentToPresentWorklist(InternalWorklist<InternalWorklistItem> worklist)
            throws DataSourceException {
        // A worklist counts only if it exists, is present now, and its agent is logged on or known
        // in the organisational model.
        if ((worklist != null) && worklist.isPresentNow()
                && (isUserLoggedOn(worklist.getAgent()) || isUserKnownInOm(worklist.getAgent()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method that deselects an activity on behalf of the agent.
     * 
     * @param reason The reason why to deselect the item
     * @param session The session token
     * @param workItem The item to deselect
     * @return Whether deselecting the item has been attempted.
     */
    protected boolean deselectItem(String reason, SessionToken session, WorklistItem workItem) {
        boolean ret = false;
        // Get ActivityReference
        String activityReferenceType = workItem.getActivityReference().getActivityReferenceType();
        // Only these two reference types can be deselected. Others are logged and left alone.
        if (!("de.bellero.ADEPT2ActivityReference".equals(activityReferenceType)
                || "de.bellero.LWPActivityReference".equals(activityReferenceType))) {
            String msg = "Cannot deselect item '%s' before %s since it has an unknown or unsupported activity reference type '%s'.";
            logger.warning(String.format(msg, workItem, reason, activityReferenceType));
        } else {
            ADEPT2EBPReference activity = (ADEPT2EBPReference) workItem.getActivityReference();
            // Deselect item
            try {
                logger.info(String.format("Deselecting item '%s' before %s.", workItem.getTitle(), reason));
                URI[] exMgrURIs = activity.getExecutionManagerURIs();
                ActivityStarting activityStarting = getExecutionManager(session, exMgrURIs).getActivityStarting();
                activityStarting.deselectActivity(session, activity);
            } catch (ServiceNotKnownException snke) {
                String msg = "Cannot deselect item '%s' before %s since its execution manager cannot be retrieved.";
                logger.log(Level.WARNING, String.format(msg, workItem, reason), snke);
            } catch (InvalidActivityStateException iase) {
                String msg = "Cannot deselect item '%s' before %s since it has the wrong state to be deselected.";
                logger.log(Level.WARNING, String.format(msg, workItem, reason), iase);
            } catch (InvalidInstanceStateException iise) {
                String msg = "Cannot deselect item '%s' before %s since its process instance has the wrong state.";
                logger.log(Level.WARNING, String.format(msg, workItem, reason), iise);
            } catch (WrongAgentException wae) {
                String msg = "Cannot deselect item '%s' before %s since has been selected by a different agent.";
                logger.log(Level.WARNING, String.format(msg, workItem, reason), wae);
            }
            // True means deselection was attempted, even if one of the exceptions above was
            // caught.
            ret = true;
        }
        return ret;
    }

    /**
     * Method that suspends an activity on behalf of the agent.
     * 
     * @param reason The reason why to suspend the item
     * @param session The session token
     * @param workItem The item to suspend
     * @return Whether the item is now suspended.
     */
    protected boolean suspendItem(String reason, SessionToken session, WorklistItem workItem) {
        boolean ret = false;
        // Get ActivityReference
        String activityReferenceType = workItem.getActivityReference().getActivityReferenceType();
        if (!("de.bellero.ADEPT2ActivityReference".equals(activityReferenceType)
                || "de.bellero.LWPActivityReference".equals(activityReferenceType))) {
            String msg = "Cannot suspend item '%s' before %s since it has an unknown or unsupported activity reference type '%s'.";
            logger.warning(String.format(msg, workItem, reason, activityReferenceType));
        } else {
            ADEPT2EBPReference activity = (ADEPT2EBPReference) workItem.getActivityReference();
            // Suspend item
            try {
                URI[] exMgrURIs = activity.getExecutionManagerURIs();
                ActivityExecutionControl aec = getExecutionManager(session, exMgrURIs).getActivityExecutionControl();
                // Unlike deselectItem, the result reflects the outcome of the suspension.
                ret = aec.suspendActivity(session, activity, true, false);
            } catch (ServiceNotKnownException snke) {
                String msg = "Cannot suspend item '%s' before %s since its execution manager cannot be retrieved.";
                logger.log(Level.WARNING, String.format(msg, workItem, reason), snke);
            } catch (InvalidActivityStateException iase) {
                String msg = "Cannot suspend item '%s' before %s since it has the wrong state to be suspended.";
                logger.log(Level.WARNING, String.format(msg, workItem, reason), iase);
            }
        }
        return ret;
    }

    /**
     * Distributes the given internal work item to all the given internal worklists.
     * 
     * @param session the {@link SessionToken}
     * @param worklistItem The work item to distribute
     * @param agents The {@link QualifiedAgent} instances which are considered for the distribution
     * @param notify Whether a notification about the new worklist item should be sent
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     * @throws InvalidWorklistItemStateException If the worklist item is in an invalid state
     */
    protected void distributeToWorklists(SessionToken session, InternalWorklistItem worklistItem, Set<QualifiedAgent> agents,
            boolean notify) throws DataSourceException, LockException, InvalidWorklistItemStateException {
        // The order matters: delegations go first, then the item leaves every worklist including
        // the global one, then it returns to the global worklist and is added to the new
        // recipients.
        if ((agents != null) && !agents.isEmpty()) {
            // Remove any delegations
            worklistItem.removeDelegations();
            // Disconnect the item from the worklists.
            removeItemFromWorklists(session, worklistItem, true, notify);
            // The item was removed from the global worklist just above, so it is put back there
            // before going to the recipients.
            worklistNotification.distributeToGlobalWorklist(createChildSession(session), worklistItem);
            // Distribute the item to the selected worklists.
            addItemToWorklists(session, worklistItem, agents);
        } else {
            // No recipients: the item is parked on the global worklist and escalated.
            logger.info("No Agents given for Distribution! Escalating!");
            worklistNotification.distributeToGlobalWorklist(createChildSession(session), worklistItem);
            String msg = "The distribution did not yield any recipients for this worklist item.";
            escalateToInstanceSupervisor(session, worklistItem, msg);
        }
    }

    /**
     * Removes the given internal worklist item completely from all worklists and from the worklist storage. The worklist
     * item will not exist any more.
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The worklist item to remove
     * @param notify Whether the worklist the item has been on should be notified after removal.
     * @throws DataSourceException If a persistence problem occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected void removeWorklistItemCompletely(SessionToken session, InternalWorklistItem worklistItem, boolean notify)
            throws DataSourceException, LockException {
        // Remove items from the worklists.
        removeItemFromWorklists(session, worklistItem, true, notify);
        // Remove the item from the escalation manager.
        getEscalationManager().worklistItemRemoved(worklistItem);
        // Remove the item from storage.
        getWorklistItemStorage().removeInternalWorklistItem(session, worklistItem);
    }

    /**
     * Removes every entry of the given worklist item from its current worklists. The item can still exist in the worklist
     * storage and can still remain on special worklists if <code>removeFromAll</code> is set to <code>false</code>.
     * 
     * @param session The {@link SessionToken}
     * @param worklistItem The worklist item to remove
     * @param removeFromAll Whether the item should be removed from all worklists. If <code>false</code>, it keeps
     *            the item on special worklists.
     * @param notify Whether the worklist(s) the item has been on should be notified after removal.
     * @throws DataSourceException If a persistence problem occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected void removeItemFromWorklists(SessionToken session, InternalWorklistItem worklistItem, boolean removeFromAll,
            boolean notify) throws DataSourceException, LockException {
        // The order is: worklists first, then the escalation manager, then the storage. Each step
        // may still need the item.
        for (UUID worklistID : worklistItem.getWorklistIds(true)) {
            // Special worklists are kept only when removeFromAll is false.
            if ((removeFromAll) || !isSpecialWorklist(worklistID)) {
                // An item about to be suppressed is updated with suppression instead. That takes
                // it off the worklist and keeps its group's grouping item aggregated.
                if (worklistItem.isAboutToBeSuppressed()) {
                    updateItemAndGroup(session, worklistItem, true, worklistID);
                } else {
                    removeItemFromWorklistInclGroupItem(session, worklistItem, worklistID);
                }
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistID);
                if (worklist != null) {
                    // Update escalation mechanism with removed worklist item.
                    getEscalationManager().worklistItemRemovedFromWorklist(worklistItem, worklist);
                    // Notify the clients about a change in the worklist.
                    if (notify) {
                        asyncNotifyClientsAboutUpdate(worklist);
                    }
                } else if (logger.isLoggable(Level.WARNING)) {
                    String msg = "Trying to remove item '%s' from worklists. "
                                 + "It should be on worklist '%s' but this does not exist any more. "
                                 + "The corresponding agent of this worklist is not in the organisational model. "
                                 + "Ignoring removal.";
                    msg = String.format(msg, worklistItem, worklistID);
                    logger.warning(msg);
                }
                if (logger.isLoggable(Level.FINEST)) {
                    String msg = "Removed worklist item '%s' from internal worklist '%s'.";
                    msg = String.format(msg, worklistItem.getID(), worklistID);
                    logger.finest(msg);
                }
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    String msg = "Not removing worklist item '%s' from special internal worklist '%s'.";
                    msg = String.format(msg, worklistItem.getID(), worklistID);
                    logger.finest(msg);
                }
            }
        }
    }

    /**
     * Withdraws substitutions depending on whether at least one agent originating a substitution is present. The item
     * is removed from the worklists of the withdrawn substitutions.
     * 
     * @param session The {@link SessionToken}
     * @param item The work item.
     * @param onePresent A function that is called for each original agents of a substitution, returning whether one of
     *            these original agents is present or not. Furthermore, there is a parameter for the substitution level of
     *            the given collection. If this returns <code>true</code>, the corresponding substitution and all higher
     *            substitutions are withdrawn
     * @param notifyPerWorklist Whether the worklists, the item is removed from, should be notified of an update.
     * @param notifyEscMgr Whether the escalation manager should be notified of an update of escalation information.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected void removeSubstitutions(SessionToken session, InternalWorklistItem item,
            BiFunction<Integer, Collection<QualifiedAgent>, Boolean> onePresent, boolean notifyPerWorklist,
            boolean notifyEscMgr) throws DataSourceException, LockException {
        // -1 means nothing is withdrawn.
        int withdrawTo = -1;
        // Iterate from bottom to top
        SortedMap<Integer, Map<UUID, Collection<QualifiedAgent>>> sortedOrigs = item.getSubstitutionLevels();
        // Levels are visited in ascending key order. The first level with a present originator
        // decides where the withdrawal starts.
        for (Entry<Integer, Map<UUID, Collection<QualifiedAgent>>> substLevel : sortedOrigs.entrySet()) {
            Map<UUID, Collection<QualifiedAgent>> substs = substLevel.getValue();
            if (withdrawTo < 0) {
                for (Collection<QualifiedAgent> origs : substs.values()) {
                    // Check whether any of the origins is still present. If so, withdraw up to the corresponding level.
                    if ((origs != null) && !origs.isEmpty()) {
                        boolean present;
                        try {
                            present = onePresent.apply(substLevel.getKey(), origs).booleanValue();
                        } catch (RuntimeException re) {
                            // anyWlPresent wraps a DataSourceException into a RuntimeException for
                            // use inside the function. It is unwrapped again here.
                            if (re.getCause() instanceof DataSourceException) {
                                throw (DataSourceException) (re.getCause());
                            } else {
                                throw re;
                            }
                        }
                        if (present) {
                            // This level and every higher one are withdrawn. Entries at level 0
                            // are withdrawn only where their originators are present.
                            withdrawTo = substLevel.getKey().intValue();
                            // Do the withdrawal now for this first level.
                            removeSubstitutions(session, item, onePresent, notifyPerWorklist, notifyEscMgr, withdrawTo,
                                                sortedOrigs);
                            return;
                        }
                    }
                }
            }
        }
        // No originator is present. With -1 the call below withdraws nothing.
        removeSubstitutions(session, item, onePresent, notifyPerWorklist, notifyEscMgr, withdrawTo, sortedOrigs);
    }

    /**
     * Withdraws all substitutions down to the given level. The item is removed from the worklists of the withdrawn
     * substitutions.
     * 
     * @param session The {@link SessionToken}
     * @param item The work item.
     * @param notifyPerWorklist Whether the worklists, the item is removed from, should be notified of an update.
     * @param notifyEscMgr Whether the escalation manager should be notified of an update of escalation information.
     * @param withdrawTo The level the withdraw until.
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    protected void removeSubstitutions(SessionToken session, InternalWorklistItem item, boolean notifyPerWorklist,
            boolean notifyEscMgr, int withdrawTo) throws DataSourceException, LockException {
        // This function always reports presence, so every level down to withdrawTo is withdrawn.
        BiFunction<Integer, Collection<QualifiedAgent>, Boolean> forceRemoval = (i, c) -> Boolean.TRUE;
        removeSubstitutions(session, item, forceRemoval, notifyPerWorklist, notifyEscMgr, withdrawTo, item
                .getSubstitutionLevels());
    }

    /**
     * Withdraws all substitutions that have the given level or higher. Nothing happens for a negative level.
     * 
     * @param session The {@link SessionToken}
     * @param item The work item.
     * @param onePresent A function returning whether one of the given original agents of the given level is present
     * @param notifyPerWorklist Whether the worklists, the item is removed from, should be notified of an update.
     * @param notifyEscMgr Whether the escalation manager should be notified of an update of escalation information.
     * @param withdrawTo The lowest level to withdraw
     * @param sortedOrigs The substitution levels of the item
     * @throws DataSourceException If a data source error occurs
     * @throws LockException If a lock on an object in the worklist storage cannot be obtained
     */
    private void removeSubstitutions(SessionToken session, InternalWorklistItem item,
            BiFunction<Integer, Collection<QualifiedAgent>, Boolean> onePresent, boolean notifyPerWorklist, boolean notifyEscMgr,
            int withdrawTo, SortedMap<Integer, Map<UUID, Collection<QualifiedAgent>>> sortedOrigs)
            throws DataSourceException, LockException {
        // A negative level withdraws nothing.
        if (withdrawTo >= 0) {
            // Downwards from the highest level to the withdraw level
            for (int level = sortedOrigs.lastKey().intValue(); level >= withdrawTo; level--) {
                // Above level 0, every substitution at the level is withdrawn without asking
                // onePresent.
                if (level > 0) {
                    for (UUID withdrawFrom : sortedOrigs.get(Integer.valueOf(level)).keySet()) {
                        // The worklist is touched only if the item actually held this
                        // substitution.
                        if (item.removeSubstitution(withdrawFrom, level)) {
                            // Substitute must now be removed.
                            InternalWorklist<InternalWorklistItem> substWl = getWorklistStorage()
                                    .getInternalWorklistReadonly(withdrawFrom);
                            if (substWl != null) {
                                removeItemFromWorklistInclGroupItem(session, item, substWl.getID());
                                if (notifyPerWorklist) {
                                    asyncNotifyClientsAboutUpdate(substWl);
                                }
                                if (notifyEscMgr) {
                                    getEscalationManager().worklistItemRemovedFromWorklist(item, substWl);
                                }
                            } else if (logger.isLoggable(Level.WARNING)) {
                                String msg = "Trying to remove item '%s' from substitutes. "
                                             + "It should be on worklist '%s' but this does not exist any more. "
                                             + "The corresponding agent of this worklist is not in the organisational model. "
                                             + "Ignoring removal.";
                                msg = String.format(msg, item, withdrawFrom);
                                logger.warning(msg);
                            }
                        }
                    }
                } else {
                    // Only remove the entries whose original agents are present.
                    for (Entry<UUID, Collection<QualifiedAgent>> substitute : sortedOrigs.get(Integer.valueOf(level))
                            .entrySet()) {
                        Collection<QualifiedAgent> origs = substitute.getValue();
                        if ((origs != null) && !origs.isEmpty()) {
                            boolean present;
                            try {
                                present = onePresent.apply(level, origs).booleanValue();
                            } catch (RuntimeException re) {
                                if (re.getCause() instanceof DataSourceException) {
                                    throw (DataSourceException) (re.getCause());
                                } else {
                                    throw re;
                                }
                            }
                            if (present) {
                                if (item.removeSubstitution(substitute.getKey(), level)) {
                                    // Substitute must now be removed.
                                    InternalWorklist<InternalWorklistItem> substWl = getWorklistStorage()
                                            .getInternalWorklistReadonly(substitute.getKey());
                                    if (substWl != null) {
                                        removeItemFromWorklistInclGroupItem(session, item, substWl.getID());
                                        if (notifyPerWorklist) {
                                            asyncNotifyClientsAboutUpdate(substWl);
                                        }
                                        if (notifyEscMgr) {
                                            getEscalationManager().worklistItemRemovedFromWorklist(item, substWl);
                                        }
                                    } else if (logger.isLoggable(Level.WARNING)) {
                                        String msg = "Trying to remove item '%s' from substitutes. "
                                                     + "It should be on worklist '%s' but this does not exist any more. "
                                                     + "The corresponding agent of this worklist is not in the organisational model. "
                                                     + "Ignoring removal.";
                                        msg = String.format(msg, item, substitute.getKey());
                                        logger.warning(msg);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks whether at least one of the given agents has a present worklist.
     * 
     * @param session The {@link SessionToken}
     * @param agents The agents to check
     * @return Whether at least one worklist of any of the agents is present
     * @throws RuntimeException If a data source error occurs
     */
    protected boolean anyWlPresent(SessionToken session, Collection<QualifiedAgent> agents) {
        // The checked DataSourceException is wrapped so this method can serve as a BiFunction.
        // removeSubstitutions unwraps it again.
        try {
            for (QualifiedAgent presentQa : agents) {
                UUID origWlId = getWorklistStorage().getWorklistID(presentQa);
                InternalWorklist<InternalWorklistItem> origWl = getWorklistStorage().getInternalWorklistReadonly(origWlId);
                if ((origWl != null) && origWl.isPresentNow()) {
                    return true;
                }
            }
        } catch (DataSourceException dse) {
            // Wrap the exception since this is used within functions not allowing checked exceptions.
            throw new RuntimeException(dse);
        }
        return false;
    }

    /**
     * Returns the instance with the given ID of the plug-in interface <code>DistributionHandling</code>. If no instance can
     * be found, the method returns <code>null</code>.
     * 
     * @param distrHandling The ID of the instance
     * @return The instance of the plug-in <code>DistributionHandling</code> with the given ID, or <code>null</code> if it
     *         cannot be found in the registry.
     */
    protected DistributionHandling getDistributionHandling(String distrHandling) {
        DistributionHandling ret = null;
        try {
            // A missing plug-in gives null, so that distribution can continue without it.
            ret = registry.getConfiguredPlugin(createSession(), this, "DistributionHandling",
                                               DistributionHandling.class, distrHandling);
        } catch (ServiceNotKnownException snke) {
            // Log it, but do not stop the distribution process.
            String msg = "Could not retrieve the distribution handling plug-in '%s' from the registry.";
            msg = String.format(msg, distrHandling);
            logger.log(Level.SEVERE, msg, snke);
        }
        return ret;
    }

    /**
     * Returns the instance with the given ID of the plug-in interface <code>DelegationHandling</code>. If no instance can
     * be found, the method returns <code>null</code>.
     * 
     * @param delgHandling The ID of the instance
     * @return The instance of the plug-in <code>DelegationHandling</code> with the given ID, or <code>null</code> if it
     *         cannot be found in the registry.
     */
    protected DelegationHandling getDelegationHandling(String delgHandling) {
        DelegationHandling ret = null;
        try {
            // A missing plug-in gives null. Delegation continues.
            ret = registry.getConfiguredPlugin(createSession(), this, "DelegationHandling",
                                               DelegationHandling.class, delgHandling);
        } catch (ServiceNotKnownException snke) {
            // Log it, but do not stop the delegation process.
            String msg = "Could not retrieve the delegation handling plug-in '%s' from the registry.";
            msg = String.format(msg, delgHandling);
            logger.log(Level.SEVERE, msg, snke);
        }
        return ret;
    }

    /**
     * Gets an EscalationHandling configured plug-in.
     * 
     * @param escHandling The id of the EscalationHandling plug-in.
     * @return The EscalationHandling configured plug-in.
     */
    public EscalationHandling getEscalationHandling(String escHandling) {
        EscalationHandling plugin = null;
        try {
            // A missing plug-in gives null. Escalation continues.
            plugin = registry.getConfiguredPlugin(createSession(), this, "EscalationHandling",
                                                  EscalationHandling.class, escHandling);
        } catch (ServiceNotKnownException snke) {
            // Log it, but do not stop the escalation process.
            String msg = "Could not retrieve the escalation handling plug-in '%s' from the registry.";
            msg = String.format(msg, escHandling);
            logger.log(Level.SEVERE, msg, snke);
        }
        return plugin;
    }

    /**
     * Returns this worklist manager's registry.
     * 
     * @return The registry
     */
    public Registry getRegistry() {
        return registry;
    }

    /**
     * @return The {@link WorklistModelFactory} used by this worklist manager.
     */
    protected WorklistModelFactory getWorklistModelFactory() {
        return worklistModelFactory;
    }

    /**
     * @return The {@link FilterFactory} used by this worklist manager.
     */
    protected FilterFactory getFilterFactory() {
        return filterFactory;
    }

    /**
     * @return The {@link SystemDataFormatterFactory} used by this worklist manager.
     */
    protected SystemDataFormatterFactory getFormatterFactory() {
        return formatterFactory;
    }

    /**
     * Retrieves and returns the corresponding Execution Manager.
     * 
     * @param session The {@link SessionToken}
     * @param exMgrURIs The URIs of the executing Execution Manager instance.
     * @return The Execution Manager
     * @throws ServiceNotKnownException If the Execution Manager is unknown
     */
    public ExecutionManager getExecutionManager(SessionToken session, URI[] exMgrURIs) throws ServiceNotKnownException {
        // Retrieve corresponding execution manager
        return getRegistry().getService(session, exMgrURIs, ExecutionManager.class);
    }

    /**
     * Resolves the staff assignment rule into a set of qualified agents.
     * 
     * @param session The {@link SessionToken}
     * @param staffAssignmentRule The SAR to resolve
     * @return The qualified agents forming the SAR
     */
    protected Set<QualifiedAgent> resolveStaffAssignmentRule(SessionToken session, String staffAssignmentRule) {
        try {
            // Both failures become InternalServiceException, so callers get no checked exception.
            return OrgModelTools.resolveStaffAssignmentRule(createChildSession(session), getOrgModelManager(),
                                                            staffAssignmentRule, logger);
        } catch (DataSourceException e) {
            // Map this exception to a runtime exception
            String message = "Unrecoverable DataSourceException while trying to resolve Staff Assignment Rule!";
            logger.log(Level.SEVERE, message, e);
            throw new InternalServiceException(message, e);
        } catch (PolicyResolutionException e) {
            // Map this exception to a runtime exception
            String message = "Unrecoverable PolicyResolutionException while trying to resolve Staff Assignment Rule!";
            logger.log(Level.SEVERE, message, e);
            throw new InternalServiceException(message, e);
        }
    }

    /**
     * Returns the global worklist agent.
     * 
     * @return The global worklist agent
     */
    protected QualifiedAgent getGlobalWorklistAgent() {
        return globalWorklistAgent;
    }

    /**
     * Returns the fallback worklist agent.
     * 
     * @return The fallback worklist agent
     */
    protected QualifiedAgent getFallbackWorklistAgent() {
        return fallbackWorklistAgent;
    }

    /**
     * Returns the supervisor worklist agent.
     * 
     * @return The supervisor worklist agent
     */
    protected QualifiedAgent getSupervisorWorklistAgent() {
        return supervisorWorklistAgent;
    }

    /**
     * Checks whether the given worklist ID refers to a special worklist, that is the global worklist.
     * 
     * @param worklistID The worklist ID to check
     * @return Whether the given worklist ID refers to a special worklist
     */
    protected boolean isSpecialWorklist(UUID worklistID) {
        // Only the global worklist is special. The fallback and supervisor worklists are ordinary
        // ones here.
        return worklistID.equals(getGlobalWorklistID());
    }

    protected void addMailingClientWorklist(SessionToken session, UUID worklistID, boolean mailNotify,
            WorklistUpdateConfiguration wuc, QualifiedAgent agent) throws DataSourceException {
        RichAgent richAgent = getOrgModelManager().getModelExplorer().getRichAgent(session, agent);
        // An agent without a mail address gets no mailing client worklist. This is only logged.
        if ((richAgent.getMailAddress() == null) || richAgent.getMailAddress().equals("")) {
            String msg = String.format("Cannot set a mail notification for %s since there no mail address is provided.",
                    richAgent);
            logger.severe(msg);
        } else {
            addMailingClientWorklist(session, worklistID, mailNotify, wuc, richAgent);
        }
    }

    protected void addMailingClientWorklist(SessionToken session, UUID worklistID, boolean mailNotify,
            WorklistUpdateConfiguration conf, RichAgent agent) throws DataSourceException {
        WorklistUpdateConfiguration oldConfig = getWorklistStorage().getMailingClientWorklistConfig(worklistID);
        // This stays Long.MIN_VALUE unless an old mailing client worklist is replaced below.
        long clientWorklistId = Long.MIN_VALUE;
        InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistID);
        // The worklist must already exist. This method never creates one.
        if (worklist == null) {
            String msg = "Cannot create mailing client worklist '%s'. "
                         + "Either the agent is not in the organisational model or has never been logged on.";
            msg = String.format(msg, worklistID);
            throw new IllegalArgumentException(msg);
        }
        if (oldConfig != null) {
            // Remove the old mailing client worklist.
            try {
                worklist = getWorklistStorage().getAndLockInternalWorklist(session, worklistID);
                try {
                    if (worklist != null) {
                        Collection<ClientWorklist> cws = worklist.getUpdateableClientWorklists().values();
                        for (ClientWorklist cw : cws) {
                            // Only the first mailing client worklist found is removed.
                            if ((cw instanceof MailingClientWorklist) || (cw instanceof OrderedMailingClientWorklist)) {
                                worklist.removeUpdateableClientWorklist(cw);
                                break;
                            }
                        }
                        // The new mailing client worklist takes the next client worklist ID of
                        // this worklist.
                        clientWorklistId = worklist.getNextClientWorklistId();
                        getWorklistStorage().updateInternalWorklist(session, worklist);
                    }
                } finally {
                    getWorklistStorage().unlockInternalWorklist(session, worklistID);
                }
                // The stored configuration is cleared even if the worklist disappeared in the
                // meantime.
                getWorklistStorage().setMailingClientWorklistConfig(worklistID, null);
            } catch (LockException le) {
                // Do not pass on LockException to clients since it is not very informative for them.
                throw new InternalServiceException("LockException while adding mailing client worklist!", le);
            }
        }
        // With mailNotify false the call only removes an existing mailing client worklist.
        if (mailNotify) {
            WorklistUpdateConfiguration config;
            if (USE_ORDERED_MAILING_WORKLIST) {
                if (conf != null) {
                    Map<Integer, Long> updateInterval = new HashMap<>();
                    // Only the update intervals, the update mode threshold and the user attributes
                    // are carried over from the given configuration.
                    for (int priority : conf.getUpdateIntervalThresholds()) {
                        updateInterval.put(priority, conf.getUpdateInterval(priority));
                    }
                    config = getWorklistModelFactory().createWorklistConfiguration(conf.getUpdateModeThreshold(),
                                                                                   updateInterval, Integer.MAX_VALUE,
                                                                                   null, conf.getUserAttributes());
                } else {
                    // Without a configuration the ordered mailing worklist pulls unfiltered.
                    config = getWorklistModelFactory().createPullWorklistConfiguration(null);
                }
            } else {
                if (conf != null) {
                    config = conf;
                } else {
                    // The default for the mailing worklist is to see no top level instances.
                    Filter filter = WorklistFilters.noTopLevelInstances(getFilterFactory());
                    config = getWorklistModelFactory().createPullWorklistConfiguration(filter);
                }
            }
            long initDate = worklist.getRevision().getInitialisationDate();
            ClientWorklist clientWorklist;
            if (USE_ORDERED_MAILING_WORKLIST) {
                // Configure the ordered mails based on the locale.
                CompositeConfiguration mailConf = ConfigurationTools.newCompositeConfiguration(null);
                List<String> locales = LocaleTools.getFallbackSequenceStrings(agent.getLocale());
                String infix = "%s.%s";
                // A CompositeConfiguration answers from the first added configuration that has the
                // key. Earlier entries of the locale fallback sequence therefore win, and the
                // plain prefix added last supplies the defaults.
                for (String locale : locales) {
                    String key = String.format(infix, ORDERED_MAILING_WORKLIST_PREFIX, locale);
                    mailConf.addConfiguration(BelleRoExpressionEngine.setExpressionEngine(this.configuration.subset(key)));
                }
                // Always use the top-level config, even if there is nothing more specified.
                mailConf.addConfiguration(BelleRoExpressionEngine.setExpressionEngine(
                        this.configuration.subset(ORDERED_MAILING_WORKLIST_PREFIX)));
                clientWorklist = new OrderedMailingClientWorklist(worklistID, clientWorklistId, agent, config, mailConf,
                        initDate, 0L, null, getSessionFactory(), getURIs(), registry);
            } else {
                Map<String, String> userAttributes = new HashMap<>();
                userAttributes.put(CFG_MAILNOTIFICATION_SUBJECT, MAIL_SUBJECT);
                userAttributes.put(CFG_MAILNOTIFICATION_BODY, MAIL_BODY);
                userAttributes.put(CFG_MAILNOTIFICATION_ITEM_TEXT, MAIL_ITEM_TEXT);
                clientWorklist = new MailingClientWorklist(worklistID, clientWorklistId, agent, config, initDate, 0L,
                        userAttributes, getSessionFactory(), getURIs(), registry);
            }
            // The configuration is stored before the initial update is queued.
            getWorklistStorage().setMailingClientWorklistConfig(worklistID, config);
            // Send the initial update and register the client worklist asynchronously.
            String wlUpdateId = String.format("%s_mail", worklist.getID());
            // Every mailing worklist update of this worklist uses the key "<worklist ID>_mail".
            updateExecutor.execute(wlUpdateId, new UpdateRunnable(worklist, clientWorklist, config.getWorklistFilter()));
        }
    }

    /**
     * Removes the worklist notification from the execution manager, waits for the preparation of the initial worklist
     * update and adds the worklist notification again.
     * 
     * @param session The session token
     * @throws ReconnectionFailedException If preparing the initial worklist update fails or is interrupted
     */
    protected void reconnectToExecutionManager(SessionToken session) throws ReconnectionFailedException {
        WorklistInteraction worklistInteraction = executionManager.getWorklistInteraction();
        // The notification is removed first, so no notifications arrive while the initial update
        // is prepared. If preparing fails, the notification stays removed.
        worklistInteraction.removeWorklistManager(session, worklistNotification);
        try {
            worklistNotification.prepareInitialUpdate().get();
        } catch (InterruptedException ie) {
            String msg = "Interrupted while waiting for the preparation of the initial worklist update. Aborting start.";
            throw new ReconnectionFailedException(msg, ie);
        } catch (ExecutionException ee) {
            String msg = "An exception occurred while preparing the initial worklist update. Aborting start.";
            Throwable cause = ee.getCause();
            // The cause of an ExecutionException is preferred. The wrapper is used only if there
            // is no cause.
            if (cause == null) {
                cause = ee;
            }
            throw new ReconnectionFailedException(msg, cause);
        }
        worklistInteraction.addWorklistManager(session, worklistNotification);
    }

    /**
     * A runnable sending a complete update to a client worklist and registering it afterwards as updateable client worklist.
     */
    private class UpdateRunnable implements Runnable {

        private InternalWorklist<InternalWorklistItem> worklist;
        private ClientWorklist clientWorklist;
        private Filter worklistFilter;

        UpdateRunnable(InternalWorklist<InternalWorklistItem> worklist, ClientWorklist clientWorklist, Filter worklistFilter) {
            super();
            this.worklist = worklist;
            this.clientWorklist = clientWorklist;
            this.worklistFilter = worklistFilter;
        }

        @Override
        public void run() {
            // Source revision 0 requests the complete worklist.
            WorklistUpdate update = worklist.getUpdates(0L, worklistFilter);
            try {
                clientWorklist.updateWorklist(update);
            } catch (WorklistUpdateFailedException wufe) {
                String msg = "Updating client worklist '%s' failed at client-side.";
                msg = String.format(msg, worklist.getID());
                logger.log(Level.WARNING, msg, wufe);
            }
            // The client is registered only after its initial full update, even if that update
            // failed. Later notifications then reach it, and the initial one cannot be preceded by
            // one of them.
            worklist.addUpdateableClientWorklist(clientWorklist);
        }
    }

    /**
     * Returns a pair of values if anything related to the group attributes has changed (containing at least the first
     * element of the pair as <code>true</code>) or <code>null</code> if there is no aggregator. As the second element in the
     * pair, the method returns whether the item should be suppressed after the update. The newly aggregated information
     * will be updated within the passed grouping item.
     * 
     * @param changedItem The item that has changed
     * @param grouping The grouping {@link InternalWorklistItem} to update
     * @param group The group items to aggregate.
     * @return A pair of whether anything related to the group attributes has changed as well as whether the grouping item
     *         should be suppressed after the update, or <code>null</code> if there is no aggregator.
     */
    protected Pair<Boolean, Boolean> aggregateGroupAttributes(InternalWorklistItem changedItem, InternalWorklistItem grouping,
            List<InternalWorklistItem> group) throws DataSourceException {
        GroupAttributeAggregator gaa = null;
        if (grouping != null) {
            gaa = getGroupAttributeAggregator(changedItem, grouping, group);
        }
        if ((gaa != null) && (grouping != null)) {
            boolean changed = false;
            // Change attributes aggregated from the worklist items
            String text = gaa.getTitle();
            // The comparisons are null-safe. A change from a value to null also counts.
            if ((text != null && !text.equals(grouping.getTitle())) || (text == null && grouping.getTitle() != null)) {
                changed = true;
                grouping.setTitle(text);
            }
            // Localisations are rewritten on every call and do not affect the change flag.
            adaptLocalisation(grouping, "Title", gaa.getTitleLocalisations());
            text = gaa.getDescription();
            if ((text != null && !text.equals(grouping.getDescription()))
                    || (text == null && grouping.getDescription() != null)) {
                changed = true;
                grouping.setDescription(text);
            }
            adaptLocalisation(grouping, "Description", gaa.getDescriptionLocalisations());
            text = gaa.getProcessInstanceName();
            if ((text != null && !text.equals(grouping.getProcessInstanceName()))
                    || (text == null && grouping.getProcessInstanceName() != null)) {
                changed = true;
                grouping.setProcessInstanceName(text);
            }
            adaptLocalisation(grouping, "ProcessInstanceName", gaa.getProcessInstanceNameLocalisations());
            WorklistConstants.WorklistItemState wiState = gaa.getState();
            if (wiState != grouping.getState()) {
                changed = true;
                grouping.setState(wiState);
            }
            int priority = gaa.getPriority();
            if (priority != grouping.getPriority()) {
                changed = true;
                grouping.setPriority(priority);
            }
            long date = gaa.getAssignmentDate();
            if (date != grouping.getAssignmentDate()) {
                changed = true;
                grouping.setAssignmentDate(date);
            }
            {
                date = gaa.getEscalationDate();
                text = gaa.getEscalationHandlingId();
                // Escalation date and handling ID are compared and set together.
                if ((date != grouping.getEscalationDate())
                        || ((text != null) && !text.equals(grouping.getEscalationHandlingProcedureID()))
                        || (text == null && grouping.getEscalationHandlingProcedureID() != null)) {
                    changed = true;
                    grouping.setEscalation(date, text);
                }
            }
            date = gaa.getDueDate();
            if (date != grouping.getDueDate()) {
                changed = true;
                grouping.setDueDate(date);
            }
            return Pair.pair(changed, gaa.needsSuppression());
        } else {
            return null;
        }
    }

    /**
     * Returns the GroupAttributeAggregator.
     * 
     * @param changedItem The item that has changed.
     * @param groupingItem The grouping item, must not be <code>null</code>.
     * @param groupItems The group items.
     * @return The GroupAttributeAggregator, or <code>null</code> if there are no group items.
     */
    protected GroupAttributeAggregator getGroupAttributeAggregator(InternalWorklistItem changedItem,
            InternalWorklistItem groupingItem, List<InternalWorklistItem> groupItems) throws DataSourceException {
        GroupAttributeAggregator ret = null;
        if (groupItems != null) {
            ret = new DefaultGroupAttributeAggregator(changedItem, groupingItem, groupItems);
        }
        return ret;
    }

    /**
     * Modifies the localisation of the grouping item.
     * 
     * @param grouping The grouping item.
     * @param locAttr The localised attribute.
     * @param locs The new localisations, <code>null</code> to leave the localisation unchanged.
     */
    @SuppressWarnings("null")
    protected void adaptLocalisation(InternalWorklistItem grouping, String locAttr, Map<Locale, String> locs) {
        // Null leaves the localisations unchanged. An empty map removes all localisations of the
        // attribute.
        if (locs != null) {
            PluginData pd = grouping.getPluginData("ProcessLocalisation");
            Map<String, String> data;
            if (pd != null) {
                // The plug-in data is copied, so the existing map is not changed in place.
                data = new HashMap<>(pd.getPluginData());
            } else {
                data = new HashMap<>();
            }
            Iterator<String> keys = data.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // This is a prefix match. E.g. for Title, every key beginning with Title is
                // dropped before the new localisations are set.
                if ((key != null) && key.startsWith(locAttr)) {
                    keys.remove();
                }
            }
            TranslationDataAdapter tda = new TranslationDataAdapter("ProcessLocalisation",
                    InternalWorklistItem.class, data);
            for (Entry<Locale, String> entry : locs.entrySet()) {
                tda.setValue(locAttr, entry.getValue(), entry.getKey());
            }
            pd = worklistModelFactory.createPluginData("ProcessLocalisation", data);
            grouping.setPluginData("ProcessLocalisation", pd);
        }
    }

    // For test only - to be removed

    private static String FLOAT_PAIR_1 = "H4sIAAAAAAAAAFvzloG1uIjBICVVL7Eos7gkMS0nv1wvMSW1oMRIr7QkM0evpLIgtVgvOLUoMzEnszgxKSc1IDGzaMbe+Q3VkazXmRkYKgqABghkJZYl6uUk5qXrueSXAhU1bD7kpZn9m4WJgdGFgbUsMac0tQJFmV9pblJqUduaqbLcUx50M4HMcfAw4n2r0fO8uJChjoHJQfkT27LHehYVAOtmc3qkAAAA";
    private static String FLOAT_PAIR_2 = "H4sIAAAAAAAAAFvzloG1uIjBICVVL7Eos7gkMS0nv1wvMSW1oMRIr7QkM0evpLIgtVgvOLUoMzEnszgxKSc1IDGzaMbe+Q3VkazXmRkYKgqABghkJZYl6uUk5qXrueSXAhU1bD7kpZn9m4WJgdGFgbUsMac0tQJFmV9pblJqUduaqbLcUx50M4HMcfDI9vAtWx1RXMhQx8DkoKKakCyu1lsBALXn2HikAAAA";
    private static String LONG_1 = "H4sIAAAAAAAAAFvzloG1uIiBLyuxLFEvJzEvXc8nPy/duvvJhDP9yveZGBi9GFjLEnNKUyuKGAQQivxKc5NSi9rWTJXlnvKgm4mBoaKAAQIYAe3enVFSAAAA";
    private static String LONG_2 = "H4sIAAAAAAAAAFvzloG1uIiBLyuxLFEvJzEvXc8nPy/duvvJhDP9yveZGBi9GFjLEnNKUyuKGAQQivxKc5NSi9rWTJXlnvKgm4mBoaKAAQKYAFePlMhSAAAA";

    // Builds two resource instances of two sub-resources each, used only as input to item
    // assessments. Any IOException while creating a value aborts the service.
    private List<ResourceInstance> createTestResInsts(ResourceModelFactory rmf) throws AbortServiceException {
        Logger vbLgr = getClassSpecificJulLogger(ValueBuilder.class);
        Logger abLgr = getClassSpecificJulLogger(AttributeBuilder.class);
        List<ResourceInstance> ret = new ArrayList<>(2);
        ResourceBuilder r;
        AttributeBuilder<?> ab;
        r = rmf.createResource("a").setName("Facility A").setDescription("Facility at Site A");
        Resource facA = r;
            ab = rmf.createAttribute(ValueAttribute.class, abLgr).setName("City");
            ab.setValue(rmf.createValue(ProcessConstants.AdeptDataType.STRING, vbLgr).setString("Ulm"));
            r.addAttribute(ab.build());
            ab = rmf.createAttribute(ValueAttribute.class, abLgr).setName("Acquisition Date");
            ZonedDateTime zdt = ZonedDateTime.of(2008, 1, 21, 0, 0, 0, 0, ZoneOffset.UTC);
            ab.setValue(rmf.createValue(ProcessConstants.AdeptDataType.DATE, vbLgr).setDate(zdt));
            r.addAttribute(ab.build());
            ab = rmf.createAttribute(PoiAttribute.class, abLgr).setName("Location");
            // TODO the following part should be no longer required once it the "FloatPair" can be used directly
            String udtName = "FloatPair";
            try (IdentifiedUdtValue iUdt
                    = rmf.createUdtValue("locFacA", udtName, StreamTools.fromBase64(FLOAT_PAIR_1));
                    Poi poi = rmf.createPoi(iUdt);) {
            ab.setPoi(poi);
            r.addAttribute(ab.build());
            } catch (IOException ioe) {
                String msg = "Could not create UDT '%1$s' for resource instance test.";
                msg = String.format(msg, udtName);
                // TODO do we really want to make this an error and not a warning?
                throw new AbortServiceException(msg, ioe);
            }

        r = rmf.createResource("fillingMachine").setName("Filling Machine");
        Resource filling = r;
            ab = rmf.createAttribute(ValueAttribute.class, abLgr).setName("Address");
            ab.setValue(rmf.createValue(ProcessConstants.AdeptDataType.STRING, vbLgr).setString("Sampletown, Example Street"));
            r.addAttribute(ab.build());
            ab = rmf.createAttribute(PoiAttribute.class, abLgr).setName("Sterilisation");
            udtName = "java.util.Long";
            try (IdentifiedUdtValue iUdt
                    = rmf.createUdtValue("fillingMachineSterilisation", udtName, StreamTools.fromBase64(LONG_1));
                    Poi poi = rmf.createPoi(iUdt);) {
                ab.setPoi(poi);
                r.addAttribute(ab.build());
            } catch (IOException ioe) {
                String msg = "Could not create UDT '%1$s' for resource instance test.";
                msg = String.format(msg, udtName);
                // TODO do we really want to make this an error and not a warning?
                throw new AbortServiceException(msg, ioe);
            }
            ab = rmf.createAttribute(PoiAttribute.class, abLgr).setName("Labelling");
            udtName = "java.util.Long";
            try (IdentifiedUdtValue iUdt
                    = rmf.createUdtValue("fillingMachineLabelling", udtName, StreamTools.fromBase64(LONG_2));
                    Poi poi = rmf.createPoi(iUdt);) {
                ab.setPoi(poi);
                r.addAttribute(ab.build());
            } catch (IOException ioe) {
                String msg = "Could not create UDT '%1$s' for resource instance test.";
                msg = String.format(msg, udtName);
                // TODO do we really want to make this an error and not a warning?
                throw new AbortServiceException(msg, ioe);
            }
            ab = rmf.createAttribute(SensorAttribute.class, abLgr).setName("SterilisationTemp");
            SensorBuilder sb = rmf.createSensor().setBroker(URI.create("mqtt://192.168.100.43"));
            ProcessTriggerBuilder ptb = rmf.createProcessTrigger();
            ptb.setOnRule("$sensor.value < 200").setOffRule("$sensor.value > 250");
            ptb.setTemplate(rmf.createProcessTemplRefForType("LowTemp"));
            ptb.addStartedInstance(UUID.fromString("24d0c040-2da3-4d5e-93be-317e9d31057c"));
            ptb.addStartedInstance(UUID.fromString("081c0a49-e3d2-4ae7-9a62-9d0c23fd6892"));
            sb.setTopic("FillingMachine/Sterialisation/Temperature");
            sb.setFormat(ProcessConstants.AdeptDataType.FLOAT, "Celsius").setProcessTrigger(ptb);
            ab.setSensor(sb);
            r.addAttribute(ab.build());
            ab = rmf.createAttribute(SensorAttribute.class, abLgr).setName("LabellingTemp");
            sb = rmf.createSensor().setBroker(URI.create("mqtt://192.168.100.43"));
            ValueBuilder svb = rmf.createValue(ProcessConstants.AdeptDataType.INTEGER, vbLgr).setInteger(20L);
            sb.setTopic("FillingMachine/Labelling/Temperature");
            sb.setFormat(ProcessConstants.AdeptDataType.INTEGER, "R\u00f8mer").setValue(svb);
            ab.setSensor(sb);
            r.addAttribute(ab.build());
        
        r = rmf.createResource("b").setName("Facility B").setDescription("Facility at Site B");
        Resource facB = r;
            ab = rmf.createAttribute(ValueAttribute.class, abLgr).setName("City");
            ab.setValue(rmf.createValue(ProcessConstants.AdeptDataType.STRING, vbLgr).setString("Aalen"));
            r.addAttribute(ab.build());
            ab = rmf.createAttribute(PoiAttribute.class, abLgr).setName("Location");
            // TODO the following part should be no longer required once we use the "FloatPair" directly
            udtName = "FloatPair";
            try (IdentifiedUdtValue iUdt
                    = rmf.createUdtValue("locFacA", udtName, StreamTools.fromBase64(FLOAT_PAIR_2));
                    Poi poi = rmf.createPoi(iUdt);) {
                ab.setPoi(poi);
                r.addAttribute(ab.build());
            } catch (IOException ioe) {
                String msg = "Could not create UDT '%1$s' for resource instance test.";
                msg = String.format(msg, udtName);
                // TODO do we really want to make this an error and not a warning?
                throw new AbortServiceException(msg, ioe);
            }
            ab = rmf.createAttribute(ProcessStartRefAttribute.class, abLgr).setName("Packaging Problem");
            ProcessStartRefBuilder psr = rmf.createProcessStartReference();
            ProcessTemplateRef ptr = rmf.createProcessTemplRefForTempl(
                    UUID.fromString("2e1bf679-b95f-42de-8608-947ba26d0226"));
            ab.setProcessStartRef(psr.setTemplate(ptr));
            r.addAttribute(ab.build());
        r = rmf.createResource("packagingMachine").setName("Blister Packaging Machine");
        Resource packaging = r;
        ResourceInstanceBuilder rib = rmf.createResourceInstance();
        // The first instance combines the first facility with the filling machine, the second the
        // other facility with the packaging machine.
        ret.add(rib.addSubResource(facA).addSubResource(filling).build(true));
        rib = rmf.createResourceInstance();
        ret.add(rib.addSubResource(facB).addSubResource(packaging).build(true));
        return ret;
    }
}
