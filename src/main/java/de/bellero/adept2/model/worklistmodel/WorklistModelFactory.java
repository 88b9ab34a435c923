package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;

/**
 * Vendor specific factory of the WorklistModel
 */
public interface WorklistModelFactory extends CommonModelFactory
{

    /**
     * @param ownerId Id of the worklist's owner
     * @param revision revision of the worklist.
     * @param worklistOwner the agent for which this worklist is instantiated
     * @param lastRequest timestamp of the last request to change the worklist
     * @param lastUpdate timestamp of the last update of the worklist
     * @param updateConfig update configuration
     * @param userAttributes user attributes
     * @return client worklist
     */
    ClientWorklist createClientWorklist(UUID ownerId, long revision, QualifiedAgent worklistOwner,
                long lastRequest, long lastUpdate, WorklistUpdateConfiguration updateConfig,
                Map<String, String> userAttributes);

    /**
     * Create an internal worklist.
     *
     * @param ownerId Id of the worklist owner
     * @param revision major revision of the worklist
     * @param agent the agent this worklist is created for
     * @param lastAccess timestamp of the last request to the worklist
     * @param execContexts the execution contexts whose items are included in the worklist
     * @return a worklist instance
     */
    InternalWorklist<InternalWorklistItem> createInternalWorklist(UUID ownerId, long revision,
                QualifiedAgent agent, long lastAccess, List<InternalWorklistItem> items, String execContexts,
                long updateInterval, long updateFilterHash, Map<String, String> userAttributes);

    /**
     * Create an internal worklist.
     *
     * @param ownerId Id of the worklist owner
     * @param revision major revision of the worklist
     * @param agent the agent this worklist is created for
     * @param lastAccess timestamp of the last request to the worklist
     * @param execContexts the execution contexts whose items are included in the worklist
     * @param clientWorklists map containing the client's worklists
     * @return a worklist instance
     */
    InternalWorklist<InternalWorklistItem> createInternalWorklist(UUID ownerId, long revision,
                QualifiedAgent agent, long lastAccess, List<InternalWorklistItem> items, String execContexts,
                long updateInterval, long updateFilterHash, Map<String, String> userAttributes, Map<Long, ClientWorklist> clientWorklists);

    /**
     * Creates a client side worklist item.
     *
     * @param id a globally unique worklist item id
     * @param procInstId the id of the referenced process instance
     * @param name the name of the worklist item (e.g., the activity or
     *            application name)
     * @param understandableName the understandable name of the process instance
     * @param ar a reference to the corresponding activity instance (can be null)
     * @param activityInstId the id of the referenced activity instance (can be null)
     * @param correlationId the correlation identifier of this item (used to identify item collections)
     * @param wlItemState the state of the worklist item
     * @param priority the priority
     * @param creationTime time at which this item appeared on the worklist
     *            (unix time in ms)
     * @param wlItemDueDate the due date for the worklist item (unix time in ms)
     * @param lastUpdateTime time at which the status of the worklist item
     *            has been changed for the last time (unix time in ms)
     * @param worklistOwner the agent for which this worklist item was requested
     * @param activatedTime time when the requested worklist becomes active (unix time in ms)
     * @param executedTime time when the requested worklist was set into executed (unix time in ms)
     * @param version the version of worklist item
     * @param creationSequence the per-activity creation sequence of the worklist item
     * @param latestDelegation the latest delegation of the worklist item
     * @param latestEnquiry the latest enquiry of the worklist item
     * @param latestInternalEnquiry the latest internal enquiry of the worklist item
     * @param processName the process name
     * @param processVersion the process version
     * @param activityName the activity name
     * @param activityDescription the activity description
     * @param activityState the activity state
     * @param userComment user comment
     * @param numberOfTimesSuspended number of times the worklist item was
     *            suspended
     * @param suspendedSinceTime the start of the current suspension period
     * @param suspendedUntilTime the end of the current suspension period
     * @param suspendedForUserName the name of the user the item is suspended for
     * @param rank the rank (relative importance) of the requested activity
     * @param configuredRoleIds a map of arbitrary role ids (e.g., for replicated worklists)
     * @param configuredPalIds a map of plugin data
     * @param configuredSurleIds a map of arbitrary role ids to sets of ids
     *            for which this worklist item is configured
     * @param configuredSurlePals a map of plugin data
     * @param userAttributes the user attributes
     * @param inAppRoleIds in application role ids valid for this worklist item
     * @param eligibleAgentIds the grantees who are allowed to see the
     *            worklist item on their worklists
     * @return created client side worklist item
     */
    public ClientWorklistItem createClientWorklistItem(UUID id, UUID procInstId,
                String name, String understandableName,
                ActivityReference ar, UUID activityInstId, UUID correlationId,
                WorklistConstants.WorklistItemState wlItemState, int priority, long creationTime,
                long wlItemDueDate, long lastUpdateTime,
                QualifiedAgent worklistOwner, long activatedTime, long executedTime,
                int version, int creationSequence, WorklistItem.Delegation latestDelegation,
                Enquiry latestEnquiry, Enquiry latestInternalEnquiry,
                String processName, String processVersion,
                String activityName, String activityDescription,
                String activityState, String userComment,
                int numberOfTimesSuspended, long suspendedSinceTime,
                long suspendedUntilTime, String suspendedForUserName,
                long rank, Map<String, Set<String>> configuredRoleIds,
                Map<String, PluginData> configuredPalIds, Map<String, Set<String>> configuredSurleIds,
                Map<String, PluginData> configuredSurlePals, Map<String, String> userAttributes,
                Map<String, String> inAppRoleIds, Set<QualifiedAgent> eligibleAgentIds);

    /**
     * Creates a client side worklist item from the given internal item.
     * @param ownerId the owner, i.e., agent to which the item belongs
     * @param internalItem the internal item to be converted
     * @param indivSettings the worklist item settings for the owner agent id
     * @param eligibleAgentIds IDs of grantees eligible for this worklist item
     * @return new client side worklist item
     */
    ClientWorklistItem createClientWorklistItem(UUID ownerId,
                InternalWorklistItem internalItem, IndividualWorklistItemSettings indivSettings,
                Set<QualifiedAgent> eligibleAgentIds);

    /**
     * @param procInstId the id of the referenced process instance
     * @param name the name of the worklist item (e.g., the activity or
     *            application name)
     * @param understandableName the understandable name of the process instance
     * @param ar a reference to the corresponding activity instance (can be null)
     * @param id a globally unique worklist item id
     * @param activityInstId the id of the referenced activity instance (can be null)
     * @param correlationId the correlation identifier of this item (used to identify item collections)
     * @param wlItemState the state of the worklist item
     * @param editorLock the current editor lock
     * @param predecessorWorkListItemIds the list of predecessor worklist items
     * @param successorWorkListItemIds the list of successor worklist items
     * @param indivSettings a set of individual settings of this worklist item
     * @param priority the priority
     * @param creationTime time at which this item appeared on the worklist
     *            (unix time in ms)
     * @param wlItemDueDate the due date for the worklist item (unix time in ms)
     * @param lastUpdateTime time at which the status of the worklist item
     *            has been changed for the last time (unix time in ms)
     * @param worklistOwner the agent for which this worklist item was requested
     * @param activatedTime time when the requested worklist becomes active (unix time in ms)
     * @param executedTime time when the requested worklist was set into executed (unix time in ms)
     * @param version the version of worklist item
     * @param versionText the version text of worklist item
     * @param creationSequence the per-activity creation sequence of the worklist item
     * @param creationSequenceText the creation sequence text of worklist item
     * @param delegations a list of assigned delegations of this worklist item
     * @param latestEnquiry the latest enquiry of this worklist item
     * @param enquiries the enquiries of this worklist item
     * @param processName the process name
     * @param processVersion the process version
     * @param activityName the activity name
     * @param activityDescription the activity description
     * @param activityState the activity state
     * @param configRoleIds a map of arbitrary role ids (e.g., for replicated worklists) for the item
     * @param configPalIds a map of plugin data
     * @param execContext the execution context of the worklist item
     * @param userAttributes the user attributes
     * @param allEligibleAgents map of all eligible agents for the worklist item
     * @return new internal worklist item
     */
    public InternalWorklistItem createInternalWorklistItem(UUID procInstId,
                String name, String understandableName, ActivityReference ar,
                UUID id, UUID activityInstId, String correlationId,
                WorklistConstants.WorklistItemState wlItemState, boolean editorLock,
                UUID[] predecessorWorkListItemIds, UUID[] successorWorkListItemIds,
                Set<IndividualWorklistItemSettings> indivSettings,
                int priority, long creationTime, long wlItemDueDate,
                long lastUpdateTime, QualifiedAgent worklistOwner, long activatedTime,
                long executedTime, int version, String versionText,
                int creationSequence, String creationSequenceText,
                List<WorklistItem.Delegation> delegations, Enquiry latestEnquiry,
                List<Enquiry> enquiries, String processName, String processVersion,
                String activityName, String activityDescription, String activityState,
                Map<String, Set<String>> configRoleIds, Map<String, PluginData> configPalIds,
                ParameterDataContext execContext, Map<String, String> userAttributes,
                Map<UUID, Set<QualifiedAgent>> allEligibleAgents);

    /**
     * Used by process management system in order to create a worklist revision.
     *
     * @param majorNumber the major revision number
     * @param minorNumber the minor revision number
     * @return the worklist revision
     */
    WorklistRevision createWorklistRevision(long majorNumber, long minorNumber);

    /**
     * Creates a client side worklist configuration.
     *
     * @param filter the filter for the worklist
     * @return client side worklist configuration
     */
    public WorklistUpdateConfiguration createPullWorklistConfiguration(Filter filter);

    /**
     * Creates a client side worklist configuration.
     *
     * @param pushInterval - interval between worklist updates
     * @param filter the filter for the worklist
     * @return client side worklist configuration
     */
    public WorklistUpdateConfiguration createPushWorklistConfiguration(long pushInterval, Filter filter);

    /**
     * Creates a client side worklist configuration.
     *
     * @param updateModeThreshold - the update mode threshold. If a change of
     *            the worklist exceeds this threshold, then a full update of the
     *            worklist will be performed by the client. Otherwise, an
     *            incremental update of the worklist will be performed.
     * @param intervalThresholds - the intervals between two updates depending
     *            on the number of worklist items requested by the client.
     * @param incrementalUpdateThreshold - the number of changed items up to which updates are done incrementally
     *            (negative: the default threshold, Integer.MAX_VALUE: never)
     * @param filter the worklist filter determines which items shall be requested
     * @param userAttributes the user attributes
     * @return client side worklist configuration
     */
    public WorklistItem.Delegation createDelegation(QualifiedAgent delegator, Set<QualifiedAgent> recipients, String comment);

    public WorklistUpdateConfiguration createWorklistConfiguration(int updateModeThreshold,
                Map<Integer, Long> intervalThresholds, int incrementalUpdateThreshold,
                Filter filter, Map<String, String> userAttributes);

    /**
     * Used by process management system in order to create a full worklist
     * update.
     *
     * @param ownerId global ID of the worklist owner
     * @param revision the worklist revision
     * @param timestamp unix timestamp (in milliseconds)
     * @param updatedItemCount number of worklist items contained by the update
     * @param updateItems the worklist item updates
     * @param userAttributes the user attributes
     * @return the worklist update
     */
    public WorklistUpdate createWorklistUpdate(UUID ownerId, WorklistRevision revision,
                long timestamp, int updatedItemCount,
                Collection<WorklistItemUpdate<ClientWorklistItem>> updateItems,
                Map<String, String> userAttributes);
    
    /**
     * Used by process management system in order to create a full worklist
     * update.
     *
     * @param ownerId global ID of the worklist owner
     * @param revision the worklist revision
     * @param timestamp unix timestamp (in milliseconds)
     * @param updatedItemCount number of worklist items contained by the update
     * @param updateItems the worklist item updates
     * @param userAttributes the user attributes
     * @return the worklist update
     */
    public WorklistUpdate createWorklistUpdate(UUID ownerId, WorklistRevision revision,
                long timestamp, int updatedItemCount,
                Map<ClientWorklistItem, WorklistConstants.WorklistItemUpdateType> updateItems,
                Map<String, String> userAttributes);

    /**
     * Used by process management system in order to create an incremental
     * worklist update.
     *
     * @param ownerId global ID of the worklist owner
     * @param revision the worklist revision
     * @param timestamp unix timestamp (in milliseconds)
     * @param updatedItemCount number of worklist items contained by the update
     * @param updateItems the worklist item updates
     * @param userAttributes the user attributes
     * @return the incremental worklist update
     */
    public IncrementalWorklistUpdate createWorklistUpdateIncrementally(UUID ownerId,
                WorklistRevision revision, long timestamp, int updatedItemCount,
                Collection<WorklistItemUpdate<ClientWorklistItem>> updateItems,
                Map<String, String> userAttributes);
    
    /**
     * Creates an incremental worklist update from the given worklist update.
     *
     * @param update - update to transform to incremental update
     * @return incremental worklist update
     */
    IncrementalWorklistUpdate createWorklistUpdateIncrementally(WorklistUpdate update);

    /**
     * Creates an incremental form of the given update with the given initial alive time and alive time extension (ms).
     */
    IncrementalWorklistUpdate createWorklistUpdateIncrementally(WorklistUpdate update, long initialAliveTime, long aliveTimeExtension);

    /**
     * Creates a new internal worklist item: on no worklist yet, without delegations, enquiries and individual settings.
     */
    InternalWorklistItem createInternalWorklistItem(UUID id, String title, String description, ActivityReference activityReference,
                UUID iconId, UUID groupId, String staffAssignmentRule, WorklistConstants.WorklistItemState state, boolean suppressed,
                int priority, long complexity, long activationDate, long escalationDate, long dueDate, String escalationHandlingProcedureId,
                String delegationHandlingProcedureId, String distributionHandlingProcedureId, String processType,
                String processTemplateVersion, String processTemplateName, String processInstanceName,
                Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, ParameterDataContext parameterDataContext,
                Map<String, String> userAttributes);

    /**
     * Creates an internal worklist item as stored: the pending enquiries with the substitution level recorded for each (in stack
     * order), the substitutions per worklist and level.
     */
    InternalWorklistItem createInternalWorklistItem(UUID id, String title, String description, ActivityReference activityReference,
                UUID iconId, UUID groupId, String staffAssignmentRule, WorklistConstants.WorklistItemState state, boolean suppressed,
                UUID[] worklistIds, UUID[] availableStateWorklistIds, Set<IndividualWorklistItemSettings> itemSettings, int priority,
                long complexity, long activationDate, long assignmentDate, QualifiedAgent assignedAgent, long escalationDate,
                int currentEscalationLevel, String escalationHandlingProcedureId, long dueDate, int currentDelegationLevel,
                String delegationHandlingProcedureId, List<WorklistItem.Delegation> delegations, Enquiry repliedEnquiry,
                Map<Enquiry, Integer> enquiryStack, String distributionHandlingProcedureId, String processType,
                String processTemplateVersion, String processTemplateName, String processInstanceName,
                Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, ParameterDataContext parameterDataContext,
                Map<String, String> userAttributes, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> substitutionOriginators);

    /**
     * Creates a worklist for administrative purposes from a list of
     * administrative worklist items.
     *
     * @param ownerId global ID of the worklist owner
     * @param worklistOwner the worklist owner for which this worklist shall be created
     * @param items the list of administrative worklist items
     * @param revision revision of the worklist
     * @param userAttributes the user attributes
     * @return created administrative worklist
     */
    Worklist<AdministrativeWorklistItem> createAdministrativeWorklist(UUID ownerId,
                QualifiedAgent worklistOwner, List<AdministrativeWorklistItem> items,
                WorklistRevision revision, Map<String, String> userAttributes);

    /**
     * Creates a worklist for administrative purposes from a list of
     * administrative worklist items. The creation of the administrative
     * worklist is done incrementally.
     *
     * @param ownerInfo an arbitrary unique identifier for the worklist owner
     * @param worklistOwner the worklist owner for which this worklist shall be created
     * @param items list of administrative worklist items
     * @param revision revision of the worklist
     * @param isFull the worklist update is full or partial
     * @param isIncremental whether this was incremental update
     * @param userAttributes the user attributes
     * @return created administrative worklist
     */
    IncrementalWorklist<AdministrativeWorklistItem> createAdministrativeWorklistIncrementally(
                UUID ownerInfo, QualifiedAgent worklistOwner,
                List<AdministrativeWorklistItem> items, WorklistRevision revision,
                boolean isFull, boolean isIncremental, Map<String, String> userAttributes);

    /**
     * Creates a worklist whose items are fetched in chunks, with the given initial alive time and alive time extension (ms).
     *
     * @param respectAggregation whether only the displayed items are contained
     * @param aggregateGroups whether the items with the same group ID are aggregated
     */
    <T extends WorklistItem> IncrementalWorklist<T> createWorklistIncrementally(UUID worklistId, QualifiedAgent worklistOwner,
                List<T> items, WorklistRevision revision, boolean respectAggregation, boolean aggregateGroups,
                Map<String, String> userAttributes, long initialAliveTime, long aliveTimeExtension);

    /**
     * Creates an incremental form of the given worklist with the given initial alive time and alive time extension (ms).
     *
     * @param respectAggregation whether only the displayed items are contained
     */
    <T extends WorklistItem> IncrementalWorklist<T> createWorklistIncrementally(Worklist<T> worklist, boolean respectAggregation,
                long initialAliveTime, long aliveTimeExtension);

    /**
     * Creates an administrative worklist item based on the given parameters.
     *
     * @param id id of this worklist item
     * @param predecessorWorkListItemIds the ids of the worklist items this worklist item shall be
     *            linked to
     * @param name name of the worklist item
     * @param activityName name of the activity
     * @param ar the activity reference linked to this worklist item
     * @param procInstId the process instance id linked to this worklist item
     * @param activityInstId the activity instance id linked to this worklist item
     * @param priority priority of the worklist item
     * @param creationTime creation time of the worklist item
     * @param wlItemDueDate due date of the worklist item
     * @param state the state of the worklist item
     * @param worklistOwner the agent who owns this worklist item
     * @param version version of the worklist item
     * @param versionText version text of the worklist item
     * @param creationSequenceText sequence text of the worklist item
     * @param activityState the activity state
     * @param activatedTime time at which the worklist item has been activated
     * @param executedTime time at which the worklist item has been executed
     * @param lastUpdateTime last update time of the worklist item
     * @param creationSequence creation sequence of the worklist item
     * @param delegationRequest delegations of the worklist item
     * @param userComment user comment of the worklist item
     * @param latestInternalRequest the internal request which changed the item's state the last time
     * @param latestInternalRequests the internal requests which changed the item's state
     * @param processName name of the process
     * @param processVersion version of the process
     * @param activityInstanceName name of the activity instance
     * @param activityDescription description of the activity
     * @param executionContext the execution context of this worklist item
     * @param roleIds arbitrary key to strings sets map (e.g., for replicated worklists)
     * @param pluginDataIds a map of plugin data
     * @param userAttributes the user attributes
     * @return created administrative worklist item
     */
    public AdministrativeWorklistItem createAdministrativeWorklistItem(
                UUID id, UUID[] predecessorWorkListItemIds, String name, String activityName,
                ActivityReference ar, UUID procInstId, UUID activityInstId,
                int priority, long creationTime, long wlItemDueDate,
                WorklistConstants.WorklistItemState state, QualifiedAgent worklistOwner,
                int version, String versionText, String creationSequenceText,
                String activityState, long activatedTime, long executedTime,
                long lastUpdateTime, int creationSequence, List<WorklistItem.Delegation> delegationRequest,
                String userComment, Enquiry latestInternalRequest,
                List<Enquiry> latestInternalRequests, String processName, String processVersion,
                String activityInstanceName, String activityDescription,
                ParameterDataContext executionContext, Map<String, Set<String>> roleIds,
                Map<String, PluginData> pluginDataIds, Map<String, String> userAttributes);

    /**
     * Factory Method for creation of EBPInstanceReferences
     *
     * @param type type of the EBP the reference is to
     * @param identifier id of the reference
     * @param processInstanceId id of the process instance
     * @param major major revision of the EBP
     * @param minor minor revision of the EBP
     * @param uris of the referenced instance(s)
     * @param lazyUris lazily resolved URIs of the referenced instance(s)
     *
     * @return generated EBPInstanceReference instance
     */
    public EBPInstanceReference createEBPInstanceReference(EBPType type, UUID identifier, UUID processInstanceId,
                int major, int minor, URI[] uris, URI[] lazyUris);
    
    /**
     * Factory Method for creation of EBPInstanceReferences
     *
     * @param type type of the EBP the reference is to
     * @param id id of the reference
     * @param processInstanceId id of the process instance
     * @param activityInstanceId id of the activity instance
     * @param major major revision of the EBP
     * @param minor minor revision of the EBP
     * @param uris of the referenced instance(s)
     *
     * @return generated EBPInstanceReference instance
     */
    public EBPInstanceReference createEBPInstanceReference(EBPType type, UUID id, UUID processInstanceId,
                UUID activityInstanceId, int major, int minor, URI[] uris);

    /**
     * Factory Method for creation of EBPInstanceReferences
     *
     * @param type type of the EBP the reference is to
     * @param id id of the reference
     * @param processInstanceId id of the process instance
     * @param activityInstanceId id of the activity instance
     * @param major major revision of the EBP
     * @param minor minor revision of the EBP
     * @param uris of the referenced instance(s)
     * @param lazyUris lazily resolved URIs of the referenced instance(s)
     *
     * @return generated EBPInstanceReference instance
     */
    public EBPInstanceReference createEBPInstanceReference(EBPType type, UUID id, UUID processInstanceId,
                UUID activityInstanceId, int major, int minor, URI[] uris, URI[] lazyUris);

    /**
     * Creates a worklist item setting for an individual worklist item for a specific agent.
     *
     * @param ownerId the agent for whom the individual setting is
     * @param correlationId  the correlation of the worklist (used for collection of referenced worklist items)
     * @param comment the comment of the worklist item
     * @param creationTime creation time of the worklist item
     * @param dueDate the due date of the worklist item
     * @param priority the priority of the worklist item
     * @param lastUpdate time of last update stamp
     * @param configuredRoles the configured role ids of the worklist item for the specified owner
     * @param configuredPals the configured PALs of the worklist item for the specified owner
     * @param userAttributes associated user attributes
     * @return created worklist item settings
     */
    public IndividualWorklistItemSettings createIndividualWorklistItemSettings(
                UUID ownerId, String correlationId, String comment, long creationTime,
                long dueDate, String comment2, int priority, long lastUpdate,
                Map<String, Set<String>> configuredRoles, Map<String, PluginData> configuredPals,
                Map<String, String> userAttributes);
}
