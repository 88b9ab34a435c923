/*
 * Holds the manager-side state of one worklist item and records every mutation so that it can be
 * stored incrementally. Setters of plain item data mark coarse properties in the changed set,
 * while worklist membership, individual settings, substitution originators and enquiry levels are
 * tracked per key in their own maps as ADDED, CHANGED or REMOVED. getChangedProperties folds both
 * kinds into one set and can reset them. Substitutions are kept as level to worklist to absent
 * agents, and each pending enquiry has a parallel slot holding the first substitution level
 * reached after it, so a reply pops both stacks together.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.changetracking.ChangeType;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.common.changetracking.PropertyTracker;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItemProperties;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Default implementation of {@link InternalWorklistItem}. Besides the data of an administrative item it holds the individual
 * settings per worklist, the substitutions per level and worklist (with the absent agents they substitute), the substitution level
 * recorded for each pending enquiry, and the available state (the worklists the item was on while it was available). It tracks
 * its changes for the storage ({@link InternalWorklistItemProperties}).
 */
public class DefaultInternalWorklistItem extends DefaultAdministrativeWorklistItem
	implements InternalWorklistItem, InternalWorklistItemProperties, PropertyTracker
{
	private static final long serialVersionUID = 1L;

	/**
	 * Default implementation of {@link WorklistItem.Delegation}.
	 */
	public static class DefaultDelegation implements WorklistItem.Delegation
	{
		private static final long serialVersionUID = 1L;

		private final QualifiedAgent delegator;
		private final Set<QualifiedAgent> recipients;
		private final String comment;

		public DefaultDelegation(QualifiedAgent delegator, Set<QualifiedAgent> recipients, String comment)
		{
			this.delegator = delegator;
			// Recipients are copied into a new set, so later changes to the caller's set leave the
			// delegation alone; null becomes an empty set.
			this.recipients = recipients == null ? new HashSet<QualifiedAgent>() : new HashSet<QualifiedAgent>(recipients);
			this.comment = comment;
		}

		@Override
		public QualifiedAgent getDelegator()
		{
			return delegator;
		}

		@Override
		public Set<QualifiedAgent> getRecipients()
		{
			// Read-only view of the internal set.
			return Collections.unmodifiableSet(recipients);
		}

		@Override
		public String getComment()
		{
			return comment;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof DefaultDelegation))
				return false;
			DefaultDelegation other = (DefaultDelegation) obj;
			// recipients is never null after the constructor, so it is compared directly, while
			// delegator and comment may be null.
			return Objects.equals(delegator, other.delegator) && recipients.equals(other.recipients) && Objects.equals(comment, other.comment);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(delegator, recipients, comment);
		}

		@Override
		public String toString()
		{
			// Example: a delegator shown as A, recipients [B] and comment x give "A -> [B]: x";
			// without a comment the colon part is left out.
			return delegator + " -> " + recipients + (comment == null ? "" : ": " + comment);
		}
	}

	/**
	 * Volatile so isSuppressed can read it without the monitor that setSuppressed holds.
	 */
	protected volatile boolean suppressed;
	/**
	 * Set by setAboutToBeSuppressed and cleared by every setSuppressed call; it is never recorded
	 * as a change.
	 */
	protected volatile boolean aboutToBeSuppressed;

	/** The worklists of the available state, <code>null</code> if none is stored. */
	protected UUID[] availableStateWorklistIDs;
	/** The size of the delegation history when the available state was stored. */
	protected int availableStateDelegationIndex = -1;

	/** The individual settings by worklist. */
	protected final HashMap<UUID, IndividualWorklistItemSettings> individualSettings = new HashMap<>();

	/** Level to worklist to the absent agents the worklist substitutes. */
	protected final TreeMap<Integer, Map<UUID, Set<QualifiedAgent>>> substitutions = new TreeMap<>();
	/** The current substitution level. */
	protected int substitutionLevel;
	/** For each pending enquiry the first substitution level created after it, <code>null</code> if none. */
	protected final ArrayList<Integer> substLevelsForEnquiries = new ArrayList<>();

	// change tracking
	protected transient HashSet<ChangedProperty<? extends Serializable>> changed = new HashSet<>();
	/**
	 * Worklist ID to the kind of membership change since the last reset.
	 */
	protected transient HashMap<UUID, ChangeType> worklistChanges = new HashMap<>();
	/**
	 * Worklist ID to the kind of change of its individual settings since the last reset.
	 */
	protected transient HashMap<UUID, ChangeType> settingsChanges = new HashMap<>();
	/**
	 * Worklist ID whose substitution originators changed since the last reset; always recorded as
	 * CHANGED.
	 */
	protected transient HashMap<UUID, ChangeType> originatorChanges = new HashMap<>();
	/**
	 * Enquiry stack index whose recorded substitution level changed since the last reset.
	 */
	protected transient HashMap<Integer, ChangeType> enquiryLevelChanges = new HashMap<>();

	/**
	 * Builds the item with flat substitutions: every non-empty originator set is placed at level
	 * 0, and the current substitution level stays 0.
	 */
	public DefaultInternalWorklistItem(UUID id, String title, String description, String staffAssignmentRule,
			ActivityReference activityReference, UUID iconID, UUID groupID, int priority, long dueDate, long escalationDate,
			WorklistConstants.WorklistItemState state, boolean suppressed, QualifiedAgent assignedAgent, int escalationLevel,
			UUID[] worklistIDs, UUID[] availableStateWorklistIDs, Set<IndividualWorklistItemSettings> itemSettings,
			String escalationHandlingProcedureID, String distributionHandlingProcedureID, String delegationHandlingProcedureID,
			long activationDate, long assignmentDate, long complexity, int delegationLevel, List<WorklistItem.Delegation> delegations,
			Enquiry repliedEnquiry, List<Enquiry> enquiries, ParameterDataContext parameterDataContext, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, Map<String, String> userAttributes,
			Map<UUID, Set<QualifiedAgent>> substitutionOriginators)
	{
		super(id, worklistIDs, title, description, activityReference, iconID, groupID, priority, dueDate, escalationDate, state,
				assignedAgent, escalationLevel, escalationHandlingProcedureID, distributionHandlingProcedureID, staffAssignmentRule,
				activationDate, assignmentDate, complexity, delegationLevel, delegations, delegationHandlingProcedureID, repliedEnquiry,
				enquiries, processType, processTemplateVersion, processTemplateName, processInstanceName, parameterDataContext,
				supportedPlugins, pluginDatas, userAttributes);
		this.suppressed = suppressed;
		if (availableStateWorklistIDs != null)
		{
			// Cloned so the caller's array can't alter the stored state; the delegation index is
			// the history length after super, so a later restore keeps every delegation passed in.
			this.availableStateWorklistIDs = availableStateWorklistIDs.clone();
			this.availableStateDelegationIndex = this.delegationHistory.size();
		}
		if (itemSettings != null)
			for (IndividualWorklistItemSettings settings : itemSettings)
				this.individualSettings.put(settings.getWorklistID(), settings);
		if (substitutionOriginators != null)
			for (Map.Entry<UUID, Set<QualifiedAgent>> entry : substitutionOriginators.entrySet())
				if (entry.getValue() != null && !entry.getValue().isEmpty())
					this.substitutions.computeIfAbsent(0, k -> new HashMap<>()).put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
		// One null slot for each enquiry from super keeps substLevelsForEnquiries as long as
		// enquiryStack; addedToWorklist and replyEnquiry rely on the two lists lining up by index.
		for (int i = 0; i < this.enquiryStack.size(); i++)
			this.substLevelsForEnquiries.add(null);
	}

	/**
	 * Creates an item with the substitution levels recorded for its pending enquiries (enquiry to level, <code>null</code> for
	 * none, in stack order) and its substitutions per worklist and level.
	 */
	public DefaultInternalWorklistItem(UUID id, String title, String description, String staffAssignmentRule,
			ActivityReference activityReference, UUID iconID, UUID groupID, int priority, long dueDate, long escalationDate,
			WorklistConstants.WorklistItemState state, boolean suppressed, QualifiedAgent assignedAgent, int escalationLevel,
			UUID[] worklistIDs, UUID[] availableStateWorklistIDs, Set<IndividualWorklistItemSettings> itemSettings,
			String escalationHandlingProcedureID, String distributionHandlingProcedureID, String delegationHandlingProcedureID,
			long activationDate, long assignmentDate, long complexity, int delegationLevel, List<WorklistItem.Delegation> delegations,
			Enquiry repliedEnquiry, Map<Enquiry, Integer> enquiryStack, ParameterDataContext parameterDataContext, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, Map<String, String> userAttributes,
			Map<UUID, ? extends SortedMap<Integer, ? extends Collection<QualifiedAgent>>> substitutionOriginators)
	{
		// Passes the enquiries in the map's iteration order and no flat originators; the enquiry
		// levels and the leveled substitutions are filled in below. The cast selects the other
		// constructor.
		this(id, title, description, staffAssignmentRule, activityReference, iconID, groupID, priority, dueDate, escalationDate, state,
				suppressed, assignedAgent, escalationLevel, worklistIDs, availableStateWorklistIDs, itemSettings, escalationHandlingProcedureID,
				distributionHandlingProcedureID, delegationHandlingProcedureID, activationDate, assignmentDate, complexity, delegationLevel,
				delegations, repliedEnquiry, enquiryStack == null ? null : new ArrayList<>(enquiryStack.keySet()), parameterDataContext,
				processType, processTemplateVersion, processTemplateName, processInstanceName, supportedPlugins, pluginDatas, userAttributes,
				(Map<UUID, Set<QualifiedAgent>>) null);
		if (enquiryStack != null)
		{
			// The null slots from the other constructor are replaced by the given levels; keySet
			// and values of one map iterate in the same order, so slot i belongs to enquiry i.
			this.substLevelsForEnquiries.clear();
			this.substLevelsForEnquiries.addAll(enquiryStack.values());
		}
		if (substitutionOriginators != null)
		{
			for (Map.Entry<UUID, ? extends SortedMap<Integer, ? extends Collection<QualifiedAgent>>> worklist : substitutionOriginators.entrySet())
				if (worklist.getValue() != null)
					for (Map.Entry<Integer, ? extends Collection<QualifiedAgent>> level : worklist.getValue().entrySet())
					{
						// The level and worklist entries are created even when the agent
						// collection is null, so the worklist still counts as substituted at that
						// level.
						Set<QualifiedAgent> originators = this.substitutions.computeIfAbsent(level.getKey(), k -> new HashMap<>())
							.computeIfAbsent(worklist.getKey(), k -> new LinkedHashSet<>());
						if (level.getValue() != null)
							originators.addAll(level.getValue());
					}
			// The current level becomes the highest level present, or 0 when there is none.
			this.substitutionLevel = this.substitutions.isEmpty() ? 0 : this.substitutions.lastKey();
		}
	}

	/**
	 * The transient tracking collections are null after deserialization, so they are recreated
	 * empty, and a restored item starts with no recorded changes.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		this.changed = new HashSet<>();
		this.worklistChanges = new HashMap<>();
		this.settingsChanges = new HashMap<>();
		this.originatorChanges = new HashMap<>();
		this.enquiryLevelChanges = new HashMap<>();
	}

	// --- change tracking

	protected void changed(ChangedProperty<? extends Serializable> property)
	{
		this.changed.add(property);
	}

	private static <T> void changed(Map<T, ChangeType> changes, T key, ChangeType type)
	{
		ChangeType old = changes.get(key);
		// an element added since the last reset stays added unless it is removed again
		if (old == ChangeType.ADDED && type == ChangeType.CHANGED)
			return;
		changes.put(key, type);
	}

	@Override
	public synchronized Set<ChangedProperty<? extends Serializable>> getChangedProperties(boolean reset)
	{
		// The per-key maps are copied into the result, so a reset afterwards does not empty what
		// was returned.
		Set<ChangedProperty<? extends Serializable>> ret = new HashSet<>(this.changed);
		if (!worklistChanges.isEmpty())
			ret.add(new ChangedProperty<UUID>(WORKLIST.getProperty(), new HashMap<>(worklistChanges)));
		if (!settingsChanges.isEmpty())
			ret.add(new ChangedProperty<UUID>(INDIVIDUAL_ITEM_SETTINGS.getProperty(), new HashMap<>(settingsChanges)));
		if (!originatorChanges.isEmpty())
			ret.add(new ChangedProperty<UUID>(SUBSTITUTION_ORIGINATORS.getProperty(), new HashMap<>(originatorChanges)));
		if (!enquiryLevelChanges.isEmpty())
			ret.add(new ChangedProperty<Integer>(SUBSTITUTION_LEVELS_AFTER_ENQUIRIES.getProperty(), new HashMap<>(enquiryLevelChanges)));
		// Without a reset the same changes are reported again on the next call.
		if (reset)
		{
			this.changed.clear();
			this.worklistChanges.clear();
			this.settingsChanges.clear();
			this.originatorChanges.clear();
			this.enquiryLevelChanges.clear();
		}
		return ret;
	}

	// --- item data

	@Override
	public synchronized void setTitle(String title)
	{
		this.title = title;
		// Most plain data setters mark the single coarse WORKLIST_ITEM property, so any of them is
		// reported the same way.
		changed(WORKLIST_ITEM);
	}

	@Override
	public synchronized void setDescription(String description)
	{
		this.description = description;
		changed(WORKLIST_ITEM);
	}

	@Override
	public synchronized void setActivityReference(ActivityReference activityReference)
	{
		this.activityReference = activityReference;
		changed(ACTIVITY_REFERENCE);
	}

	@Override
	public synchronized void setIconId(UUID iconId)
	{
		this.iconID = iconId;
		changed(WORKLIST_ITEM);
	}

	@Override
	public synchronized void setGroupId(UUID groupId)
	{
		this.groupID = groupId;
		changed(GROUP_ID);
	}

	@Override
	public synchronized void setState(WorklistConstants.WorklistItemState state)
	{
		this.state = state;
		changed(WORKLIST_ITEM);
	}

	@Override
	public synchronized void setPriority(int priority)
	{
		this.priority = priority;
		changed(WORKLIST_ITEM);
	}

	@Override
	public synchronized void setComplexity(long complexity)
	{
		this.complexity = complexity;
		changed(WORKLIST_ITEM);
	}

	@Override
	public synchronized void setAssignedAgent(QualifiedAgent agent)
	{
		this.assignedAgent = agent;
		changed(WORKLIST_ITEM);
	}

	@Override
	public synchronized void setAssignmentDate(long assignmentDate)
	{
		this.assignmentDate = assignmentDate;
		changed(WORKLIST_ITEM);
	}

	@Override
	public synchronized void setDueDate(long dueDate)
	{
		this.dueDate = dueDate;
		changed(WORKLIST_ITEM);
	}

	@Override
	public synchronized void setEscalation(long escalationDate, String escalationHandlingProcedureId)
	{
		this.escalationDate = escalationDate;
		this.escalationHandlingProcedureID = escalationHandlingProcedureId;
		changed(WORKLIST_ITEM);
	}

	@Override
	public synchronized void setProcessInstanceName(String processInstanceName)
	{
		this.processInstanceName = processInstanceName;
		changed(WORKLIST_ITEM);
	}

	/**
	 * Sets the data of the plug-in; a plug-in not supported yet is added with its ID as extension point. <code>null</code> removes
	 * the plug-in.
	 */
	@Override
	public synchronized void setPluginData(String pluginID, PluginData pluginData)
	{
		// null removes the plug-in, a known plug-in has its data replaced, and an unknown one is
		// added with its ID as its extension point.
		if (pluginData == null)
			removeSupportedPlugin(pluginID);
		else if (this.pluginDatas.containsKey(pluginID))
			this.pluginDatas.put(pluginID, pluginData);
		else
			addSupportedPlugin(pluginID, pluginID, pluginData);
		changed(WORKLIST_ITEM);
	}

	@Override
	public synchronized void setAttachedDataContext(ParameterDataContext dataContext)
	{
		this.attachedDataContext = dataContext;
		changed(WORKLIST_ITEM);
	}

	@Override
	public boolean isSuppressed()
	{
		return suppressed;
	}

	@Override
	public synchronized void setSuppressed(boolean suppressed)
	{
		this.suppressed = suppressed;
		// Any explicit setting ends a pending about-to-be-suppressed mark.
		this.aboutToBeSuppressed = false;
		changed(WORKLIST_ITEM);
	}

	@Override
	public boolean isAboutToBeSuppressed()
	{
		return aboutToBeSuppressed;
	}

	@Override
	public synchronized void setAboutToBeSuppressed()
	{
		// Only the flag is set, and no changed property is noted.
		this.aboutToBeSuppressed = true;
	}

	@Override
	public synchronized void escalated()
	{
		this.escalationLevel++;
		changed(WORKLIST_ITEM);
	}

	// --- worklists and available state

	@Override
	public synchronized UUID[] getWorklistIds(boolean includeAvailableState)
	{
		// Insertion-ordered set: current worklists first, then available-state worklists not
		// already present, with no duplicates.
		LinkedHashSet<UUID> ret = new LinkedHashSet<>(this.worklistIDs);
		if (includeAvailableState && this.availableStateWorklistIDs != null)
			Collections.addAll(ret, this.availableStateWorklistIDs);
		return ret.toArray(new UUID[ret.size()]);
	}

	@Override
	public synchronized UUID[] getAvailableStateWorklistIDs()
	{
		// A clone, so callers can't change the stored array.
		return this.availableStateWorklistIDs == null ? null : this.availableStateWorklistIDs.clone();
	}

	@Override
	public synchronized int getAvailableStateDelegationIndex()
	{
		return this.availableStateDelegationIndex;
	}

	@Override
	public synchronized void storeCurrentState(boolean overwrite)
	{
		// Without overwrite an already stored state is kept, so repeated calls leave the first
		// stored state in place.
		if (overwrite || this.availableStateWorklistIDs == null)
		{
			this.availableStateWorklistIDs = getWorklistIDs();
			this.availableStateDelegationIndex = this.delegationHistory.size();
			changed(AVAILABLE_STATE);
		}
	}

	/**
	 * Puts the item back on the worklists of the available state and drops the delegations made since it was stored.
	 */
	@Override
	public synchronized void restoreAvailableState()
	{
		if (this.availableStateWorklistIDs == null)
			return;
		// Iterates over a copy because removedFromWorklist changes worklistIDs; each removal and
		// re-add is tracked per worklist.
		for (UUID worklistID : new ArrayList<>(this.worklistIDs))
			removedFromWorklist(worklistID);
		for (UUID worklistID : this.availableStateWorklistIDs)
			addedToWorklist(worklistID);
		// Example: index 2 with four delegations drops entries 2 and 3 and sets the delegation
		// level to 2. An index of -1, or one equal to the history size, leaves the history alone.
		if (this.availableStateDelegationIndex >= 0 && this.availableStateDelegationIndex < this.delegationHistory.size())
		{
			this.delegationHistory.subList(this.availableStateDelegationIndex, this.delegationHistory.size()).clear();
			this.delegationLevel = this.delegationHistory.size();
			changed(DELEGATION_HISTORY);
			changed(WORKLIST_ITEM);
		}
	}

	@Override
	public synchronized void availableStateRestored()
	{
		// Completing a restore amounts to forgetting the stored state.
		removeAvailableState();
	}

	@Override
	public synchronized void removeAvailableState()
	{
		if (this.availableStateWorklistIDs != null)
		{
			this.availableStateWorklistIDs = null;
			this.availableStateDelegationIndex = -1;
			changed(AVAILABLE_STATE);
		}
	}

	@Override
	public synchronized void addedToWorklist(UUID worklistId)
	{
		// Adding a worklist that is already listed records nothing.
		if (!this.worklistIDs.contains(worklistId))
		{
			this.worklistIDs.add(worklistId);
			changed(this.worklistChanges, worklistId, ChangeType.ADDED);
		}
	}

	/**
	 * Adds the item to the worklist of a substitute of the given absent agent at the given substitution level. The first
	 * substitution after the latest enquiry is recorded with that enquiry.
	 */
	@Override
	public synchronized void addedToWorklist(UUID worklistId, QualifiedAgent originator, int substitutionLevel)
	{
		addedToWorklist(worklistId);
		// Entries are created even for a null originator, so the worklist is marked as substituted
		// at this level.
		Set<QualifiedAgent> originators = this.substitutions.computeIfAbsent(substitutionLevel, k -> new HashMap<>())
			.computeIfAbsent(worklistId, k -> new LinkedHashSet<>());
		if (originator != null && originators.add(originator))
			changed(this.originatorChanges, worklistId, ChangeType.CHANGED);
		// The current level only rises here, and a lower level leaves it as it is.
		this.substitutionLevel = Math.max(this.substitutionLevel, substitutionLevel);
		int top = this.substLevelsForEnquiries.size() - 1;
		// Only the top enquiry's slot is filled, and only while it is still null, so it keeps the
		// first positive level after that enquiry. Example: slots [null, null] and level 2 give
		// [null, 2], and a later level 3 leaves it at 2.
		if (substitutionLevel > 0 && top >= 0 && this.substLevelsForEnquiries.get(top) == null)
		{
			this.substLevelsForEnquiries.set(top, substitutionLevel);
			changed(this.enquiryLevelChanges, top, ChangeType.CHANGED);
		}
	}

	@Override
	public synchronized void removedFromWorklist(UUID worklistId)
	{
		// Only a worklist that was actually listed is tracked as removed.
		if (this.worklistIDs.remove(worklistId))
			changed(this.worklistChanges, worklistId, ChangeType.REMOVED);
	}

	// --- delegation

	@Override
	public synchronized void delegateTo(Set<QualifiedAgent> recipients, QualifiedAgent delegator, String comment)
	{
		this.delegationHistory.add(new DefaultDelegation(delegator, recipients, comment));
		// The delegation level counts the history entries, as restoreAvailableState and
		// removeDelegations also assume.
		this.delegationLevel++;
		changed(DELEGATION_HISTORY);
		changed(WORKLIST_ITEM);
	}

	@Override
	public synchronized void removeDelegations()
	{
		this.delegationHistory.clear();
		this.delegationLevel = 0;
		changed(DELEGATION_HISTORY);
		changed(WORKLIST_ITEM);
	}

	// --- enquiries

	@Override
	public synchronized List<Enquiry> getEnquiryStack()
	{
		return Collections.unmodifiableList(new ArrayList<>(this.enquiryStack));
	}

	@Override
	public synchronized void enquireItem(Enquiry enquiry)
	{
		// Both stacks are pushed together, so a slot's index equals its enquiry's stack index.
		this.enquiryStack.add(enquiry);
		this.substLevelsForEnquiries.add(null);
		changed(ENQUIRY_STACK);
	}

	@Override
	public synchronized int replyEnquiry(Enquiry enquiry)
	{
		// The replied enquiry is stored even when the stack is empty.
		this.repliedEnquiry = enquiry;
		changed(WORKLIST_ITEM);
		if (this.enquiryStack.isEmpty())
			return -1;
		// Pops the top enquiry and its level slot; -1 is returned when no substitution followed
		// that enquiry.
		this.enquiryStack.remove(this.enquiryStack.size() - 1);
		Integer level = this.substLevelsForEnquiries.remove(this.substLevelsForEnquiries.size() - 1);
		changed(ENQUIRY_STACK);
		return level == null ? -1 : level.intValue();
	}

	@Override
	public synchronized List<Integer> getSubstLevelsForEnquiries()
	{
		return Collections.unmodifiableList(new ArrayList<>(this.substLevelsForEnquiries));
	}

	// --- substitutions

	@Override
	public synchronized int getSubstitutionLevel()
	{
		return this.substitutionLevel;
	}

	/**
	 * Drops the substitutions above the given level, which becomes the current level.
	 */
	@Override
	public synchronized void resetSubstitutionTo(int level)
	{
		// tailMap is a live view, so clearing it removes those levels from substitutions. Example:
		// levels {0, 1, 3} and level 1 drop level 3; the current level becomes the argument even
		// if no level that high exists.
		SortedMap<Integer, Map<UUID, Set<QualifiedAgent>>> above = this.substitutions.tailMap(level + 1);
		for (Map<UUID, Set<QualifiedAgent>> worklists : above.values())
			for (UUID worklistID : worklists.keySet())
				changed(this.originatorChanges, worklistID, ChangeType.CHANGED);
		above.clear();
		this.substitutionLevel = level;
	}

	@Override
	public synchronized boolean removeSubstitution(UUID worklistId, int level)
	{
		Map<UUID, Set<QualifiedAgent>> worklists = this.substitutions.get(level);
		// Returns false and records nothing when the worklist has no entry at that level.
		if (worklists == null || !worklists.containsKey(worklistId))
			return false;
		worklists.remove(worklistId);
		if (worklists.isEmpty())
			this.substitutions.remove(level);
		changed(this.originatorChanges, worklistId, ChangeType.CHANGED);
		// The current level can only fall here: to the highest remaining level if that is lower,
		// or to 0 when none remain. Example: current 3 with levels {0, 1} left becomes 1.
		this.substitutionLevel = this.substitutions.isEmpty() ? 0 : Math.min(this.substitutionLevel, this.substitutions.lastKey());
		return true;
	}

	@Override
	public synchronized SortedMap<Integer, Map<UUID, Collection<QualifiedAgent>>> getSubstitutionLevels()
	{
		// Copies into new maps and lists, so callers can't change the stored substitutions.
		TreeMap<Integer, Map<UUID, Collection<QualifiedAgent>>> ret = new TreeMap<>();
		for (Map.Entry<Integer, Map<UUID, Set<QualifiedAgent>>> level : this.substitutions.entrySet())
		{
			Map<UUID, Collection<QualifiedAgent>> worklists = new HashMap<>();
			for (Map.Entry<UUID, Set<QualifiedAgent>> entry : level.getValue().entrySet())
				worklists.put(entry.getKey(), new ArrayList<>(entry.getValue()));
			ret.put(level.getKey(), worklists);
		}
		return ret;
	}

	@Override
	public synchronized Map<Integer, Collection<QualifiedAgent>> getSubstitutionOriginators(UUID worklistId)
	{
		TreeMap<Integer, Collection<QualifiedAgent>> ret = new TreeMap<>();
		for (Map.Entry<Integer, Map<UUID, Set<QualifiedAgent>>> level : this.substitutions.entrySet())
		{
			// Levels without an entry for this worklist are left out, and an entry with no agents
			// yields an empty list.
			Set<QualifiedAgent> originators = level.getValue().get(worklistId);
			if (originators != null)
				ret.put(level.getKey(), new ArrayList<>(originators));
		}
		return ret;
	}

	@Override
	public synchronized Collection<QualifiedAgent> getAllSubstitutionOriginators()
	{
		// Every absent agent across levels and worklists, each once, in first-seen order by
		// ascending level.
		LinkedHashSet<QualifiedAgent> ret = new LinkedHashSet<>();
		for (Map<UUID, Set<QualifiedAgent>> level : this.substitutions.values())
			for (Set<QualifiedAgent> originators : level.values())
				ret.addAll(originators);
		return ret;
	}

	// --- individual settings

	/**
	 * @return the individual settings for the worklist; empty settings if none were made
	 */
	@Override
	public synchronized IndividualWorklistItemSettings getIndividualWorklistItemSettings(UUID worklistId)
	{
		IndividualWorklistItemSettings ret = this.individualSettings.get(worklistId);
		if (ret == null)
			ret = new DefaultIndividualWorklistItemSettings(worklistId, null, null, 0L, 0L, null, 0, 0L, null, null, null);
		return ret;
	}

	@Override
	public synchronized boolean hasIndividualWorklistItemSettings(UUID worklistId)
	{
		return this.individualSettings.containsKey(worklistId);
	}

	@Override
	public synchronized void updateIndividualWorklistItemSettings(IndividualWorklistItemSettings settings)
	{
		IndividualWorklistItemSettings old = this.individualSettings.put(settings.getWorklistID(), settings);
		// The first settings for a worklist are tracked as ADDED and replacements as CHANGED,
		// which keeps ADDED if there was no reset in between.
		changed(this.settingsChanges, settings.getWorklistID(), old == null ? ChangeType.ADDED : ChangeType.CHANGED);
	}

	@Override
	public synchronized Set<IndividualWorklistItemSettings> getIndividualWorklistItemSettings()
	{
		// A copy, so adding to the returned set doesn't change the item.
		return new HashSet<>(this.individualSettings.values());
	}
}
