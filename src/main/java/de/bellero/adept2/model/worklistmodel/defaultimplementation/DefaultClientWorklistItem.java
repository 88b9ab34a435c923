package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.CollectionTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The default client worklist item implementation.
 */
public class DefaultClientWorklistItem extends DefaultWorklistItem implements ClientWorklistItem {

	/** The extension point id for all client worklist item plugins. */
	protected static final String EXTENSION_POINT_ID = "ClientWorklist";

	// SERIAL VERSION
	private static final long serialVersionUID = -4738882143149961214L;

	// WORKLIST
	private final UUID worklistID;

	// ITEM SETTINGS
	/** The personal description. */
	protected volatile String personalDescription;
	/** The personal priority. */
	protected volatile int personalPriority;
	/** The time when this item escalates (a constant identifying the handling procedure is required). */
	private long personalEscalationDate;
	/** The personal due date. */
	protected AtomicLong personalDueDate;
	/** The escalation handling procedure ID. */
	private volatile String escalationHandlingProcedureID;
	/** The time at which this item will resubmit itself (paused and inactive items only).*/
	private long resubmissionDate;
	/** The immutable delegation information. */
	private final WorklistItem.Delegation currentDelegation;
	/** The enquiry which is associated with this item. */
	private final Enquiry currentEnquiry;

	/** The plugins supported by the global client. */
	protected final Map<String, Set<String>> globalSupportedPlugins;
	/** The plugin data of the global client. */
	protected final Map<String, PluginData> globalPluginData;
	/** The user attributes of the global client. */
	protected final Map<String, String> globalAttributes;

	/** The agents that this item was substituted from. */
	protected Set<QualifiedAgent> substitutedFrom;

	// ITEM

	/** The personal title. */
	protected volatile String personalTitle;

	/**
	 * Creates a new instance.
	 * 
	 * @param worklistItemId the worklist item id
	 * @param worklistId the id of the worklist this item is associated with
	 * @param title the title
	 * @param description the description
	 * @param activityReference the activity reference
	 * @param iconId the icon ID
	 * @param groupId the group id
	 * @param priority the global item priority
	 * @param dueDate the global item due date
	 * @param escalationDate the global item escalation date
	 * @param state the current item state
	 * @param assignedAgent the qualified agent that has been assigned to this item
	 * @param escalationLevel the escalation level
	 * @param personalTitle the personal title
	 * @param personalDescription the personal description
	 * @param personalPriority the personal item priority
	 * @param personalEscalationDate the personal item escalation date (defined by the agent it is associated with)
	 * @param personalDueDate the personal due date (defined by the agent)
	 * @param escalationHandlingProcedureId the ID of the escalation handling procedure which will be used if the item escalates (used when presenting a worklist)
	 * @param activationDate the time when the item was activated
	 * @param assignmentDate the time when the item was assigned to the user
	 * @param resubmissionDate the date when this item resubmits itself if it is paused (RESUBMISSION_INACTIVE_FOR_CLIENT)
	 * @param complexity the complexity of this item. Complexity is defined by the backend (e.g. via the number of nested processes)
	 * @param delegationLevel the delegation level. Defines how often items can be delegated.
	 * @param currentDelegation the delegation information. Can be {@code null}.
	 * @param repliedEnquiry the enquiry which is associated with this item. Can be {@code null}.
	 * @param currentEnquiry the new enquiry which is associated with this item. Can be {@code null}.
	 * @param processType the process type this item belongs to. Can be {@code null}.
	 * @param processTemplateVersion the process template version which is executed within this item
	 * @param processTemplateName the description of the process which is executed within this item. Can be {@code null}.
	 * @param processInstanceName the description of the process instance which is executed within this item. Can be {@code null}.
	 * @param supportedPlugins the global plugins supported by the client
	 * @param pluginDatas the global plugin data
	 * @param userAttributes the global properties
	 * @param individualSupportedPlugins the individual plugins supported by the client
	 * @param individualPluginDatas the individual plugin data
	 * @param individualUserAttributes the individual properties
	 */
	public DefaultClientWorklistItem(UUID worklistItemId, // WORKLIST ITEM UUID
			UUID worklistId, // WORKLIST UUID
			String title, // default item title
			String description, // default item description
			ActivityReference activityReference, // activity data
			UUID iconId, // presentation/presentation data
			UUID groupId, // item aggregation
			int priority, // global priority
			long dueDate, // global due date
			long escalationDate, // global escalation date
			WorklistConstants.WorklistItemState state, // worklist item state
			QualifiedAgent assignedAgent, // assignment information
			int escalationLevel, // escalation level
			String personalTitle, // personal title
			String personalDescription, // personal richtext Description
			int personalPriority, // personal priority
			long personalEscalationDate, long personalDueDate, String escalationHandlingProcedureId, // escalation
			long activationDate, // activation time
			long assignmentDate,// assignment time
			long resubmissionDate, // resubmission date (if the item is paused)
			long complexity, // process complexity
			int delegationLevel, // allowed delegation levels
			WorklistItem.Delegation currentDelegation, // current delegation
			Enquiry repliedEnquiry, // enquiry to reply to
			Enquiry currentEnquiry, // current enquiry
			String processType, // process type
			String processTemplateVersion, // process template version
			String processTemplateName, // the description of the template
			String processInstanceName, // the description of the process instance if any
			Map<String, Set<String>> supportedPlugins, // supported plugins
			Map<String, PluginData> pluginDatas, // global plugin data
			Map<String, String> userAttributes, // global user attributes
			Map<String, Set<String>> individualSupportedPlugins, // client-specific supported plugins
			Map<String, PluginData> individualPluginDatas, // client-specific plugin data
			Map<String, String> individualUserAttributes // client-specific properties
	) {
		// Individual plugins, plugin data and attributes go to the superclass; the global ones
		// stay in this class. The lookups below layer individual entries over global ones.
		super(worklistItemId, // WORKLIST ITEM UUID
				title, // default item title
				description, // default item description
				activityReference, // activity data
				iconId, // presentation/presentation data
				groupId, // item aggregation
				priority, // global priority
				dueDate, // global due date
				escalationDate, // global escalation date
				state, // worklist item state
				assignedAgent, // assignment information
				escalationLevel, // escalation level
				activationDate, // activation time
				assignmentDate, // assignment time
				complexity, // the complexity
				delegationLevel, // allowed delegation levels
				repliedEnquiry, // enquiry which is associated with this item
				processType, // process type
				processTemplateVersion, // process template version
				processTemplateName, // schema/description
				processInstanceName, // template/description
				individualSupportedPlugins, // client-specific supported plugins
				individualPluginDatas, // client-specific plugin info
				individualUserAttributes // client-specific properties
		);

		// Together with the item ID this forms the identity used by equals and hashCode.
		this.worklistID = worklistId;

		// ITEM SETTINGS
		this.personalDescription = personalDescription;
		this.personalPriority = personalPriority;
		// This field is not volatile. Apart from the constructor, it is read and written only
		// inside synchronized methods, paired with escalationHandlingProcedureID.
		this.personalEscalationDate = personalEscalationDate;

		// Wrapped in an AtomicLong so getIndividualDueDate and setIndividualDueDate need no lock.
		this.personalDueDate = new AtomicLong(personalDueDate);
		this.personalTitle = personalTitle;
		this.escalationHandlingProcedureID = escalationHandlingProcedureId;

		this.resubmissionDate = resubmissionDate;

		this.currentDelegation = currentDelegation;
		this.currentEnquiry = currentEnquiry;

		// These global maps are the base layer of the merged views. Individual entries from the
		// superclass replace global ones with the same key.
		this.globalAttributes = CollectionTools.replaceWithEmptyOrCopy(userAttributes);
		this.globalPluginData = CollectionTools.replaceWithEmptyOrCopy(pluginDatas);
		this.globalSupportedPlugins = CollectionTools.replaceWithEmptyOrCopy(supportedPlugins);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param itemId the worklist item id
	 * @param worklistId the id of the worklist this item is associated with
	 * @param title the title
	 * @param description the description
	 * @param actRef the activity reference
	 * @param iconId the icon ID
	 * @param groupId the group id
	 * @param priority the global item priority
	 * @param dueDate the global item due date
	 * @param escDate the global item escalation date
	 * @param state the current item state
	 * @param assignedAgent the qualified agent that has been assigned to this item
	 * @param escLevel the escalation level
	 * @param persTitle the personal title
	 * @param persDescription the personal description
	 * @param persPriority the personal item priority
	 * @param persEscDate the personal item escalation date (defined by the agent it is associated with)
	 * @param persDueDate the personal due date (defined by the agent)
	 * @param escHandl the ID of the escalation handling procedure which will be used if the item escalates (used when presenting a worklist)
	 * @param activationDate the time when the item was activated
	 * @param assignmentDate the time when the item was assigned to the user
	 * @param resubmissionDate the date when this item resubmits itself if it is paused (RESUBMISSION_INACTIVE_FOR_CLIENT)
	 * @param complexity the complexity
	 * @param delgLevel the delegation level. Defines how often items can be delegated.
	 * @param currentDelg the delegation information. Can be {@code null}.
	 * @param repliedEnquiry the enquiry which is associated with this item. Can be {@code null}.
	 * @param currentEnquiry the new enquiry which is associated with this item. Can be {@code null}.
	 * @param processType the process type this item belongs to. Can be {@code null}.
	 * @param processTemplateVersion the process template version which is executed within this item
	 * @param processTemplateName the description of the process which is executed within this item. Can be {@code null}.
	 * @param processInstanceName the description of the process instance which is executed within this item. Can be {@code null}.
	 * @param supportedPlugins the global plugins supported by the client
	 * @param pluginDatas the global plugin data
	 * @param userAttributes the global properties
	 * @param indSupportedPlugins the individual plugins supported by the client
	 * @param indPluginDatas the individual plugin data
	 * @param indUserAttributes the individual properties
	 * @param substitutedFrom the agents this item was substituted from
	 */
	public DefaultClientWorklistItem(UUID itemId, // WORKLIST ITEM UUID
			UUID worklistId, // WORKLIST UUID
			String title, // default item title
			String description, // default item description
			ActivityReference actRef, // activity data
			UUID iconId, // presentation/presentation data
			UUID groupId, // item aggregation
			int priority, // global priority
			long dueDate, // global due date
			long escDate, // global escalation date
			WorklistConstants.WorklistItemState state, // worklist item state
			QualifiedAgent assignedAgent, // assignment information
			int escLevel, // escalation level
			String persTitle, // personal title
			String persDescription, // personal richtext Description
			int persPriority, // personal priority
			long persEscDate, long persDueDate, String escHandl, // escalation
			long activationDate, // activation time
			long assignmentDate, // assignment time
			long resubmissionDate, // resubmission date (if the item is paused)
			long complexity, // process complexity
			int delgLevel, // allowed delegation levels
			WorklistItem.Delegation currentDelg, // current delegation
			Enquiry repliedEnquiry, // enquiry to reply to
			Enquiry currentEnquiry, // current enquiry
			String processType, // process type
			String processTemplateVersion, // process template version
			String processTemplateName, // the description of the template
			String processInstanceName, // the description of the process instance if any
			Map<String, Set<String>> supportedPlugins, // supported plugins
			Map<String, PluginData> pluginDatas, // global plugin data
			Map<String, String> userAttributes, // global user attributes
			Map<String, Set<String>> indSupportedPlugins, // client-specific supported plugins
			Map<String, PluginData> indPluginDatas, // client-specific plugin data
			Map<String, String> indUserAttributes, // client-specific properties 
			Set<QualifiedAgent> substitutedFrom
			) {
		this(itemId, // WORKLIST ITEM UUID
				worklistId, // WORKLIST UUID
				title, // default item title
				description, // default item description
				actRef, // activity data
				iconId, // presentation/presentation data
				groupId, // item aggregation
				priority, // global priority
				dueDate, // global due date
				escDate, // global escalation date
				state, // worklist item state
				assignedAgent, // assignment information
				escLevel, // escalation level
				persTitle, // personal title
				persDescription, // personal richtext Description
				persPriority, // personal priority
				persEscDate, persDueDate, escHandl, // escalation
				activationDate, // activation time
				assignmentDate, // assignment time
				resubmissionDate, // resubmission date (if the item is paused)
				complexity, // process complexity
				delgLevel, // allowed delegation levels
				currentDelg, // current delegation
				repliedEnquiry, // enquiry to reply to
				currentEnquiry, // current enquiry
				processType, // process type
				processTemplateVersion, // process template version
				processTemplateName, // the description of the template
				processInstanceName, // the description of the process instance if any
				supportedPlugins, // supported plugins
				pluginDatas, // global plugin data
				userAttributes, // global user attributes
				indSupportedPlugins, // client-specific supported plugins
				indPluginDatas, // client-specific plugin data
				indUserAttributes // client-specific properties
		);
		// Only this constructor sets substitutedFrom; items built with the other constructor keep
		// null here.
		this.substitutedFrom = substitutedFrom;
	}

	@Override
	public Set<QualifiedAgent> getSubstitutedFrom() {
		// Returns the stored set itself, not a copy, or null when the shorter constructor was
		// used.
		return substitutedFrom;
	}

	@Override
	public void setIndividualTitle(String title) {
		// Title, description and priority are volatile, so these setters assign without locking. A
		// reader sees the latest value but there is no ordering between fields.
		personalTitle = title;
	}

	@Override
	public void setIndividualDescription(String description) {
		this.personalDescription = description;
	}

	@Override
	public int getIndividualPriority() {
		return personalPriority;
	}

	@Override
	public long getIndividualDueDate() {
		return personalDueDate.get();
	}

	@Override
	public synchronized String getIndividualEscalationHandlingProcedureID() {
		return escalationHandlingProcedureID;
	}

	@Override
	public UUID getWorklistID() {
		return worklistID;
	}

	@Override
	public void setIndividualDueDate(long individualDueDate) {
		personalDueDate.set(individualDueDate);
	}

	@Override
	public void setIndividualPriority(int individualPriority) {
		this.personalPriority = individualPriority;
	}

	/**
	 * Two items are equal when both have equal item IDs and equal worklist IDs; titles,
	 * priorities, states and class are ignored. Both IDs must be non-null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Any ClientWorklistItem is compared by the two IDs only. Every other object falls back to
		// the superclass comparison.
		if (obj instanceof ClientWorklistItem) {
			ClientWorklistItem other = (ClientWorklistItem) obj;
			if (other.getID().equals(getID())
					&& other.getWorklistID().equals(getWorklistID())) {
				return true;
			}
			return false;
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Uses the same two IDs as equals, so equal items always hash alike.
		return getID().hashCode() ^ getWorklistID().hashCode();
	}

	@Override
	public long getResubmissionDate() {
		return this.resubmissionDate;
	}

	@Override
	public void setResubmissionDate(long resubmissionDate) {
		this.resubmissionDate = resubmissionDate;
	}

	@Override
	public WorklistItem.Delegation getCurrentDelegation() {
		return this.currentDelegation;
	}

	@Override
	public Enquiry getCurrentEnquiry() {
		return this.currentEnquiry;
	}

	@Override
	public synchronized long getIndividualEscalationDate() {
		return personalEscalationDate;
	}

	/**
	 * The date and the procedure ID are written together under the same monitor that guards their
	 * getters, so a locked reader never sees only one of them updated.
	 */
	@Override
	public synchronized void setIndividualEscalation(long timestamp,
			String escalationHandlingProcedureID) {
		this.personalEscalationDate = timestamp;
		this.escalationHandlingProcedureID = escalationHandlingProcedureID;
	}

	/**
	 * The individual entry wins. containsKey is used instead of a null check, so an individual key
	 * mapped to null still hides the global entry.
	 */
	@Override
	public PluginData getPluginData(final String pluginID) {

		if (super.getPluginDatas().containsKey(pluginID)) {
			return super.getPluginData(pluginID);
		} else {
			return globalPluginData.get(pluginID);
		}

	}

	@Override
	public Map<String, PluginData> getPluginDatas() {
		// The global entries go in first and the individual ones after, so individual entries
		// overwrite on equal keys. Example: global {a=g1, b=g2} with individual {b=i2} gives
		// {a=g1, b=i2}. The result is a fresh snapshot that cannot be modified.
		Map<String, PluginData> res = new HashMap<>(globalPluginData);
		res.putAll(super.getPluginDatas());
		return Collections.unmodifiableMap(res);
	}

	@Override
	public Map<String, Set<String>> getSupportedPlugins() {
		// Entries are replaced per key, not merged. Global X={p1} with individual X={p2} yields
		// X={p2}, not {p1, p2}. The returned outer map is a fresh modifiable HashMap, but the
		// inner sets are the stored instances.
		Map<String, Set<String>> res = new HashMap<>(globalSupportedPlugins);
		res.putAll(super.getSupportedPlugins());
		return res;
	}

	@Override
	public Map<String, String> getUserAttributes() {
		// Same layering as getPluginDatas. The result is a modifiable copy, so changes do not
		// reach this item's attribute maps.
		Map<String, String> res = new HashMap<>(globalAttributes);
		res.putAll(super.getUserAttributes());
		return res;
	}

	@Override
	public String getUserAttributeValue(String attributeName) {
		// containsKey is checked rather than a null result, so an individual attribute mapped to
		// null hides the global value.
		if (super.getUserAttributes().containsKey(attributeName)) {
			return super.getUserAttributeValue(attributeName);
		} else {
			return globalAttributes.get(attributeName);
		}

	}

	@Override
	public Map<String, PluginData> getIndividualPluginDatas() {
		// The individual views expose only the superclass maps, without the global layer.
		return super.getPluginDatas();
	}

	@Override
	public Map<String, Set<String>> getIndividualSupportedPlugins() {
		return super.getSupportedPlugins();
	}

	@Override
	public Map<String, String> getIndividualUserAttributes() {
		return super.getUserAttributes();
	}

	@Override
	public void setIndividualPluginData(final PluginData pluginData) {
		// pluginData must be non-null. It is registered under the ClientWorklist extension point
		// using its own plugin ID as the key.
		addSupportedPlugin(EXTENSION_POINT_ID, pluginData.getPluginID(), pluginData);
	}

	@Override
	public String getIndividualTitle() {
		return personalTitle;
	}

	@Override
	public String getIndividualDescription() {
		return personalDescription;
	}
}
