/*
 * Turns the worklist model factory calls into the default implementation objects and returns them
 * typed as the model interfaces. Most methods end in a single constructor call, some reordering
 * their arguments and one filling fixed defaults for the fields it does not take. Some methods go
 * through sibling methods instead: the client item built from an internal item and its settings
 * calls the long createClientWorklistItem overload, and the pull and push configurations both end
 * in createWorklistConfiguration, so a change there affects all three. The factory declares no
 * fields; its only state is whatever the inherited constructor keeps from the Configuration.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultCommonModelFactory;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultEBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/**
 * Creates the default implementations of worklist model objects. Most methods only pass their
 * arguments on to a constructor, but several of those constructors take the parameters in a
 * different order than the interface methods do.
 */
public class DefaultWorklistModelFactory extends DefaultCommonModelFactory implements WorklistModelFactory {

	/**
	 * The Configuration is handed unchanged to DefaultCommonModelFactory; this subclass adds no
	 * state and needs none for any of its create methods.
	 */
	public DefaultWorklistModelFactory(Configuration configuraton) {
		super(configuraton);
	}

	/**
	 * Both identifiers, the shared UUID worklistID and the numeric clientWorklistId, are forwarded
	 * unchanged, as are the agent and the user attributes.
	 */
	@Override
	public ClientWorklist createClientWorklist(UUID worklistID, long clientWorklistId, QualifiedAgent agent, long initDate,
		long revision, WorklistUpdateConfiguration worklistConfiguration, Map<String, String> userAttributes) {
		// The constructor expects the configuration before initDate and revision, which is not the
		// order of this method's parameters.
		return new DefaultClientWorklist(worklistID, clientWorklistId, agent, worklistConfiguration, initDate, revision,
			userAttributes);
	}

	/**
	 * The factory passes itself as the first constructor argument. This overload takes no client
	 * worklists; the next one is identical except that it also forwards clientWorklists, keyed by
	 * Long, as the final constructor argument.
	 */
	@Override
	public InternalWorklist<InternalWorklistItem> createInternalWorklist(UUID worklistID, long nextClientWorklistId,
		QualifiedAgent agent, long revision, List<InternalWorklistItem> worklistItems, String substitutionRule,
		long absenceFrom, long absenceTo, Map<String, String> userAttributes) {

		return new DefaultInternalWorklist(this, worklistID, nextClientWorklistId, agent, revision, worklistItems,
			substitutionRule, absenceFrom, absenceTo, userAttributes);

	}

	/**
	 * Same arguments as the overload above plus clientWorklists, appended last; keep both
	 * overloads in step when the shared parameters change.
	 */
	@Override
	public InternalWorklist<InternalWorklistItem> createInternalWorklist(UUID worklistID, long nextClientWorklistId,
		QualifiedAgent agent, long revision, List<InternalWorklistItem> worklistItems, String substitutionRule,
		long absenceFrom, long absenceTo, Map<String, String> userAttributes, Map<Long, ClientWorklist> clientWorklists) {

		return new DefaultInternalWorklist(this, worklistID, nextClientWorklistId, agent, revision, worklistItems,
			substitutionRule, absenceFrom, absenceTo, userAttributes, clientWorklists);

	}

	/**
	 * Parameters without a personal or individual prefix describe the item as it is shared, while
	 * the personal and individual ones hold the overrides of a single worklist, which is how the
	 * overload below fills them from IndividualWorklistItemSettings.
	 */
	@Override
	public ClientWorklistItem createClientWorklistItem(UUID worklistItemId, UUID worklistId, String title, String description,
		ActivityReference activityReference, UUID iconId, UUID groupId, WorklistConstants.WorklistItemState worklistItemState, int priority,
		long complexity, long activationDate, long assignmentDate, QualifiedAgent assignedAgent, long escalationDate,
		long dueDate, int currentEscalationLevel, int currentDelegationLevel, WorklistItem.Delegation currentDelegation,
		Enquiry repliedEnquiry, Enquiry currentEnquiry, String processType, String processTemplateVersion,
		String processTemplateName, String processInstanceName, String personalTitle, String personalDescription,
		int personalPriority, long personalEscalationDate, long personalDueDate, String escalationHandlingProcedureId,
		long resubmissionDate, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
		Map<String, Set<String>> individualSupportedPlugins, Map<String, PluginData> individualPluginDatas,
		Map<String, String> userAttributes, Map<String, String> individualUserAttributes, Set<QualifiedAgent> substitutionFrom) {

		// The constructor order differs from this signature: dueDate comes before escalationDate,
		// the state follows escalationDate, and the plugin maps are interleaved with the user
		// attributes. Keep this mapping in step when adding or moving parameters.
		DefaultClientWorklistItem ret = new DefaultClientWorklistItem(worklistItemId, worklistId, title, description,
			activityReference, iconId, groupId, priority, dueDate, escalationDate, worklistItemState, assignedAgent,
			currentEscalationLevel, personalTitle, personalDescription, personalPriority, personalEscalationDate, personalDueDate,
			escalationHandlingProcedureId, activationDate, assignmentDate, resubmissionDate, complexity, currentDelegationLevel,
			currentDelegation, repliedEnquiry, currentEnquiry, processType, processTemplateVersion, processTemplateName,
			processInstanceName, supportedPlugins, pluginDatas, userAttributes, individualSupportedPlugins, individualPluginDatas,
			individualUserAttributes, substitutionFrom);

		return ret;
	}

	/**
	 * Because this method delegates to the long overload above, any parameter added there also
	 * needs a matching getter call here at the same position; a value shifted by one place would
	 * still compile wherever the neighbouring types match.
	 */
	@Override
	public ClientWorklistItem createClientWorklistItem(UUID worklistId, InternalWorklistItem iwi,
		IndividualWorklistItemSettings iwis, Set<QualifiedAgent> substitutionFrom) {

		// Combines the shared item with the settings of one worklist. The personal title,
		// description, priority, dates, escalation procedure, resubmission date, individual
		// plugins and individual attributes come from iwis, and everything else comes from iwi.
		// Both must be non-null.
		return createClientWorklistItem(iwi.getID(), worklistId, iwi.getTitle(), iwi.getDescription(),
			iwi.getActivityReference(), iwi.getIconID(), iwi.getGroupId(), iwi.getState(), iwi.getPriority(),
			iwi.getComplexity(), iwi.getActivationDate(), iwi.getAssignmentDate(), iwi.getAssignedAgent(),
			iwi.getEscalationDate(), iwi.getDueDate(), iwi.getCurrentEscalationLevel(), iwi.getCurrentDelegationLevel(),
			iwi.getCurrentDelegation(), iwi.getRepliedEnquiry(), iwi.getCurrentEnquiry(), iwi.getProcessType(),
			iwi.getProcessTemplateVersion(), iwi.getProcessTemplateName(), iwi.getProcessInstanceName(), iwis.getIndividualTitle(),
			iwis.getIndividualDescription(), iwis.getIndividualPriority(), iwis.getIndividualEscalationDate(),
			iwis.getIndividualDueDate(), iwis.getIndividualEscalationHandlingProcedureID(), iwis.getResubmissionDate(),
			iwi.getSupportedPlugins(), iwi.getPluginDatas(), iwis.getSupportedPlugins(), iwis.getPluginDatas(),
			iwi.getUserAttributes(), iwis.getUserAttributes(), substitutionFrom);
	}

	/**
	 * This overload takes the enquiries as a List and the substitution originators as one set of
	 * agents per worklist UUID; the overload that takes enquiryStack instead uses a map and sorted
	 * per-key agent collections.
	 */
	@Override
	public InternalWorklistItem createInternalWorklistItem(UUID id, String title, String description,
		ActivityReference activityReference, UUID iconId, UUID groupId, String staffAssignmentRule,
		WorklistConstants.WorklistItemState worklistItemState, boolean suppressed, UUID[] worklistIds, UUID[] availableStateWorklistIds,
		Set<IndividualWorklistItemSettings> itemSettings, int priority, long complexity, long activationDate,
		long assignmentDate, QualifiedAgent assignedAgent, long escalationDate, long dueDate, int currentEscalationLevel,
		String escalationHandlingProcedureId, int currentDelegationLevel, String delegationHandlingProcedureId,
		List<WorklistItem.Delegation> delegations, Enquiry repliedEnquiry, List<Enquiry> enquiries, String distributionHandlingProcedureId,
		String processType, String processTemplateVersion, String processTemplateName, String processInstanceName,
		Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, ParameterDataContext parameterDataContext,
		Map<String, String> userAttributes, Map<UUID, Set<QualifiedAgent>> substitutionOriginators) {

		// Again the constructor order differs from this method: staffAssignmentRule moves before
		// activityReference, and parameterDataContext precedes the process descriptors.
		InternalWorklistItem ret = new DefaultInternalWorklistItem(id, title, description, staffAssignmentRule, activityReference,
			iconId, groupId, priority, dueDate, escalationDate, worklistItemState, suppressed, assignedAgent,
			currentEscalationLevel, worklistIds, availableStateWorklistIds, itemSettings, escalationHandlingProcedureId,
			distributionHandlingProcedureId, delegationHandlingProcedureId, activationDate, assignmentDate, complexity,
			currentDelegationLevel, delegations, repliedEnquiry, enquiries, parameterDataContext, processType,
			processTemplateVersion, processTemplateName, processInstanceName, supportedPlugins, pluginDatas, userAttributes,
			substitutionOriginators);

		return ret;
	}

	/**
	 * Delegations are always created as the nested DefaultDelegation type of
	 * DefaultInternalWorklistItem, whichever kind of item they later belong to.
	 */
	@Override
	public WorklistItem.Delegation createDelegation(QualifiedAgent delegator, Set<QualifiedAgent> recipients, String comment) {
		return new DefaultInternalWorklistItem.DefaultDelegation(delegator, recipients, comment);
	}

	/**
	 * Copies the worklist ID, both revisions, the maximum priority, all item updates and the user
	 * attributes out of update and adds the two alive-time values. update must not be null, since
	 * its getters are called directly.
	 */
	@Override
	public IncrementalWorklistUpdate createWorklistUpdateIncrementally(WorklistUpdate update, long initialAliveTime,
		long aliveTimeExtension) {
		return new DefaultIncrementalWorklistUpdate(update.getWorklistID(), update.getSourceRevision(), update.getTargetRevision(),
			update.getMaxPriority(), update.getAll(), update.getUserAttributes(), initialAliveTime, aliveTimeExtension);
	}

	/**
	 * Short form for an item that is not yet assigned or distributed: it takes no agent,
	 * worklists, settings, delegations, enquiries or substitution originators.
	 */
	@Override
	public InternalWorklistItem createInternalWorklistItem(UUID id, String title, String description, ActivityReference activityReference,
		UUID iconId, UUID groupId, String staffAssignmentRule, WorklistConstants.WorklistItemState state, boolean suppressed, int priority,
		long complexity, long activationDate, long escalationDate, long dueDate, String escalationHandlingProcedureId,
		String delegationHandlingProcedureId, String distributionHandlingProcedureId, String processType, String processTemplateVersion,
		String processTemplateName, String processInstanceName, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, ParameterDataContext parameterDataContext, Map<String, String> userAttributes) {
		// The omitted fields are fixed as follows: assignedAgent null, escalation and delegation
		// levels 0, assignmentDate 0L, worklistIds an empty array, while
		// availableStateWorklistIds, itemSettings, delegations, repliedEnquiry, enquiries and
		// substitutionOriginators are null. The casts on the null enquiries and substitution
		// originators pick between the constructor overloads that the two longer methods use,
		// since a bare null would fit both.
		return new DefaultInternalWorklistItem(id, title, description, staffAssignmentRule, activityReference, iconId, groupId, priority,
			dueDate, escalationDate, state, suppressed, null, 0, new UUID[0], null, null, escalationHandlingProcedureId,
			distributionHandlingProcedureId, delegationHandlingProcedureId, activationDate, 0L, complexity, 0, null, null,
			(List<Enquiry>) null, parameterDataContext, processType, processTemplateVersion, processTemplateName, processInstanceName,
			supportedPlugins, pluginDatas, userAttributes, (Map<UUID, Set<QualifiedAgent>>) null);
	}

	/**
	 * Differs from the list-based overload in that the enquiries arrive as enquiryStack, a map
	 * from Enquiry to Integer, and each worklist UUID maps to a SortedMap from Integer to agent
	 * collections. Here dueDate comes after escalationHandlingProcedureId among the parameters,
	 * yet the constructor still takes it right after priority.
	 */
	@Override
	public InternalWorklistItem createInternalWorklistItem(UUID id, String title, String description, ActivityReference activityReference,
		UUID iconId, UUID groupId, String staffAssignmentRule, WorklistConstants.WorklistItemState state, boolean suppressed,
		UUID[] worklistIds, UUID[] availableStateWorklistIds, Set<IndividualWorklistItemSettings> itemSettings, int priority,
		long complexity, long activationDate, long assignmentDate, QualifiedAgent assignedAgent, long escalationDate,
		int currentEscalationLevel, String escalationHandlingProcedureId, long dueDate, int currentDelegationLevel,
		String delegationHandlingProcedureId, List<WorklistItem.Delegation> delegations, Enquiry repliedEnquiry,
		Map<Enquiry, Integer> enquiryStack, String distributionHandlingProcedureId, String processType, String processTemplateVersion,
		String processTemplateName, String processInstanceName, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, ParameterDataContext parameterDataContext, Map<String, String> userAttributes,
		Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> substitutionOriginators) {
		return new DefaultInternalWorklistItem(id, title, description, staffAssignmentRule, activityReference, iconId, groupId, priority,
			dueDate, escalationDate, state, suppressed, assignedAgent, currentEscalationLevel, worklistIds, availableStateWorklistIds,
			itemSettings, escalationHandlingProcedureId, distributionHandlingProcedureId, delegationHandlingProcedureId, activationDate,
			assignmentDate, complexity, currentDelegationLevel, delegations, repliedEnquiry, enquiryStack, parameterDataContext,
			processType, processTemplateVersion, processTemplateName, processInstanceName, supportedPlugins, pluginDatas, userAttributes,
			substitutionOriginators);
	}

	/**
	 * A revision pairs an initialisation date with an update count; createAdministrativeWorklist
	 * below reads the same two values back out of a WorklistRevision.
	 */
	@Override
	public WorklistRevision createWorklistRevision(long initialsiationDate, long updateCount) {
		WorklistRevision ret = new DefaultWorklistRevision(initialsiationDate, updateCount);
		return ret;
	}

	/**
	 * The user attributes passed on are null, in this method and in the push variant, so
	 * DefaultWorklistConfiguration hands null to its superclass constructor.
	 */
	@Override
	public WorklistUpdateConfiguration createPullWorklistConfiguration(Filter worklistFilter) {
		// Pull mode uses a threshold of Integer.MAX_VALUE and no intervals, so getUpdateInterval
		// yields 0 only for priority Integer.MAX_VALUE and -1 for every other priority.
		// Incremental updating is off.
		return createWorklistConfiguration(Integer.MAX_VALUE, new HashMap<Integer, Long>(), Integer.MAX_VALUE, worklistFilter, null);
	}

	@Override
	public WorklistUpdateConfiguration createPushWorklistConfiguration(long minInterval, Filter worklistFilter) {
		// Example: with minInterval 5000, priority 42 misses key 0 with a search result of -2,
		// giving index 0 and 5000; priority -3 yields -1, which falls back to index 0 and also
		// 5000.
		HashMap<Integer, Long> updateIntervals = new HashMap<Integer, Long>();
		// Push mode uses a single interval under key 0 and a threshold of 0. Every priority,
		// including negative ones that fall back to the smallest key, gets minInterval.
		updateIntervals.put(0, minInterval);
		// The incremental threshold Integer.MAX_VALUE turns off incremental updates, because
		// getUpdatesIncrementally is true only below that value. The threshold 0 is what
		// getUpdateModeThreshold then reports.
		return createWorklistConfiguration(0, updateIntervals, Integer.MAX_VALUE, worklistFilter, null);
	}

	/**
	 * Shared end point for the pull and push variants above. The map is copied and its keys sorted
	 * in the DefaultWorklistConfiguration constructor, so a null map fails there with a
	 * NullPointerException rather than here.
	 */
	@Override
	public WorklistUpdateConfiguration createWorklistConfiguration(int updateModeThreshold, Map<Integer, Long> updateInterval,
		int incrementalUpdateThreshold, Filter worklistFilter, Map<String, String> userAttributes) {
		return new DefaultWorklistConfiguration(updateModeThreshold, updateInterval, incrementalUpdateThreshold, worklistFilter,
			userAttributes);
	}

	@Override
	public WorklistUpdate createWorklistUpdate(UUID worklistID, WorklistRevision sourceRevision, long targetRevision, int maxPriority,
		Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates, Map<String, String> userAttributes) {
		// This overload takes the item updates as a collection, while the next one takes a map
		// from item to update type.
		return new DefaultWorklistUpdate(worklistID, sourceRevision, targetRevision, maxPriority, itemUpdates, userAttributes);
	}

	/**
	 * Variant in which each client item maps to its update type. The same constructor name is
	 * overloaded on the Collection and Map argument types, and the declared type of itemUpdates
	 * decides which one runs.
	 */
	@Override
	public WorklistUpdate createWorklistUpdate(UUID worklistID, WorklistRevision sourceRevision, long targetRevision, int maxPriority,
		Map<ClientWorklistItem, WorklistConstants.WorklistItemUpdateType> itemUpdates, Map<String, String> userAttributes) {
		return new DefaultWorklistUpdate(worklistID, sourceRevision, targetRevision, maxPriority, itemUpdates, userAttributes);
	}

	/**
	 * Built directly from values without alive-time arguments; compare the WorklistUpdate-based
	 * overload that also takes initialAliveTime and aliveTimeExtension.
	 */
	@Override
	public IncrementalWorklistUpdate createWorklistUpdateIncrementally(UUID worklistID, WorklistRevision sourceRevision,
		long targetRevision, int maxPriority, Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates,
		Map<String, String> userAttributes) {
		return new DefaultIncrementalWorklistUpdate(worklistID, sourceRevision, targetRevision, maxPriority, itemUpdates,
			userAttributes);
	}

	@Override
	public IncrementalWorklistUpdate createWorklistUpdateIncrementally(WorklistUpdate update) {
		// Rebuilds an existing update so that it can be fetched in chunks. Its item updates are
		// copied and sorted by item ID in the new object.
		return new DefaultIncrementalWorklistUpdate(update.getWorklistID(), update.getSourceRevision(), update.getTargetRevision(),
			update.getMaxPriority(), update.getAll(), update.getUserAttributes());
	}

	/**
	 * Unlike the incremental variant below, which passes the WorklistRevision on whole, this one
	 * unpacks it into two long values.
	 */
	@Override
	public Worklist<AdministrativeWorklistItem> createAdministrativeWorklist(UUID worklistID, QualifiedAgent agent,
		List<AdministrativeWorklistItem> worklistItems, WorklistRevision revision, Map<String, String> userAttributes) {

		// The revision is split into its initialisation date and update count, so it must not be
		// null.
		return new DefaultWorklist<AdministrativeWorklistItem>(worklistID, agent, worklistItems, revision.getInitialisationDate(),
			revision.getUpdateCount(), userAttributes);
	}

	/**
	 * respectAggregation and aggregateGroups are forwarded unchanged. This variant takes no alive
	 * times, unlike the generic createWorklistIncrementally below.
	 */
	@Override
	public IncrementalWorklist<AdministrativeWorklistItem> createAdministrativeWorklistIncrementally(UUID worklistId,
		QualifiedAgent agent, List<AdministrativeWorklistItem> worklistItems, WorklistRevision revision,
		boolean respectAggregation, boolean aggregateGroups, Map<String, String> userAttributes) {

		return new DefaultIncrementalWorklist<AdministrativeWorklistItem>(worklistId, agent, worklistItems, revision,
			respectAggregation, aggregateGroups, userAttributes);
	}

	/**
	 * Generic over the item type, so a list of any WorklistItem subtype can be wrapped; the two
	 * alive-time values become the last two constructor arguments.
	 */
	@Override
	public <T extends WorklistItem> IncrementalWorklist<T> createWorklistIncrementally(UUID worklistId, QualifiedAgent agent,
		List<T> worklistItems, WorklistRevision revision, boolean respectAggregation, boolean aggregateGroups,
		Map<String, String> userAttributes, long initialAliveTime, long aliveTimeExtension) {
		return new DefaultIncrementalWorklist<T>(worklistId, agent, worklistItems, revision, respectAggregation, aggregateGroups,
			userAttributes, initialAliveTime, aliveTimeExtension);
	}

	/**
	 * Builds from an existing worklist, taking only respectAggregation and the two alive times; no
	 * aggregateGroups flag or separate user attributes are accepted.
	 */
	@Override
	public <T extends WorklistItem> IncrementalWorklist<T> createWorklistIncrementally(Worklist<T> worklist, boolean respectAggregation,
		long initialAliveTime, long aliveTimeExtension) {
		return new DefaultIncrementalWorklist<T>(worklist, respectAggregation, initialAliveTime, aliveTimeExtension);
	}

	/**
	 * escalationDate precedes dueDate in these parameters, but the constructor takes dueDate
	 * first, as in the other item factories.
	 */
	@Override
	public AdministrativeWorklistItem createAdministrativeWorklistItem(UUID worklistItemId, UUID[] worklistIds, String title,
		String description, ActivityReference activityReference, UUID iconId, UUID groupId, int priority, long escalationDate,
		long dueDate, WorklistConstants.WorklistItemState state, QualifiedAgent assignedAgent, int escalationLevel, String escalationHandlingProcedureId,
		String distributionHandlingProcedureId, String staffAssignmentRule, long activationDate, long assignmentDate, long complexity,
		int delegationLevel, List<WorklistItem.Delegation> delegationHistory, String delegationHandlingProcedureId, Enquiry repliedEnquiry,
		List<Enquiry> enquiries, String processType, String processTemplateVersion, String processTemplateName,
		String processInstanceName, ParameterDataContext parameterDataContext, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, Map<String, String> userAttributes) {

		// In this factory, description is the only argument checked for null here.
		ArgChecks.notNull(description, "description");

		// Apart from dueDate and escalationDate trading places, the arguments keep the parameter
		// order, so adding a parameter means checking both lists together.
		AdministrativeWorklistItem ret = new DefaultAdministrativeWorklistItem(worklistItemId, worklistIds, title, description,
			activityReference, iconId, groupId, priority, dueDate, escalationDate, state, assignedAgent, escalationLevel,
			escalationHandlingProcedureId, distributionHandlingProcedureId, staffAssignmentRule, activationDate, assignmentDate,
			complexity, delegationLevel, delegationHistory, delegationHandlingProcedureId, repliedEnquiry, enquiries, processType,
			processTemplateVersion, processTemplateName, processInstanceName, parameterDataContext, supportedPlugins, pluginDatas,
			userAttributes);

		return ret;
	}

	@Override
	public EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceId, UUID instanceLogId, UUID baseTemplateId,
		int nodeId, int nodeIteration, URI[] executionManagerUris, URI[] runtimeManagerUris) {
		// All eight values are forwarded in order. The two overloads below leave out either the
		// instance log ID or the runtime manager URIs.
		DefaultEBPInstanceReference ebp = new DefaultEBPInstanceReference(type, instanceId, instanceLogId, baseTemplateId, nodeId,
			nodeIteration, executionManagerUris, runtimeManagerUris);
		return ebp;
	}

	@Override
	public EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceID, UUID baseTemplateID, int nodeID,
		int nodeIteration, URI[] executionManagerURIs, URI[] runtimeManagerURIs) {
		// This overload has no instance log ID and passes null in its place.
		DefaultEBPInstanceReference ebp = new DefaultEBPInstanceReference(type, instanceID, null, baseTemplateID, nodeID, nodeIteration,
			executionManagerURIs, runtimeManagerURIs);
		return ebp;
	}

	@Override
	public EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceId, UUID instanceLogId, UUID baseTemplateId,
		int nodeId, int nodeIteration, URI[] executionManagerUris) {
		// Uses the constructor variant without runtime manager URIs.
		return new DefaultEBPInstanceReference(type, instanceId, instanceLogId, baseTemplateId, nodeId, nodeIteration,
			executionManagerUris);
	}

	/**
	 * The resulting settings are what the two-argument createClientWorklistItem overload reads the
	 * personal title, description, priority, dates, plugins and attributes from when it builds a
	 * client item.
	 */
	@Override
	public IndividualWorklistItemSettings createIndividualWorklistItemSettings(UUID worklistID, String title, String description,
		long individualEscalationDate, long individualDueDate, String individualDueDateEscalationID, int individualPriority,
		long resubmissionDate, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
		Map<String, String> userAttributes) {

		// The settings belong to the worklist identified by worklistID. The individual values are
		// passed on in the same order as received.
		return new DefaultIndividualWorklistItemSettings(worklistID, title, description, individualEscalationDate, individualDueDate,
			individualDueDateEscalationID, individualPriority, resubmissionDate, supportedPlugins, pluginDatas, userAttributes);
	}

}
