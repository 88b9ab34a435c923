/*
 * Mutable server-side item shared by every worklist it is on. The setters change the shared data,
 * while per-worklist data lives in IndividualWorklistItemSettings looked up by worklist ID. The
 * item also records which worklists it is on, an available state that can be stored and restored,
 * the delegation history, and a stack of enquiries with their substitution levels. Substitution
 * levels map to worklists and agents. An item can be marked about to be suppressed before it is
 * actually suppressed.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;

/**
 * The worklist item as the worklist manager holds it: one item shared by all worklists it is on,
 * with the individual settings per worklist, the delegation history, the enquiry stack and the
 * substitutions.
 */
public interface InternalWorklistItem extends AdministrativeWorklistItem
{
	public void setTitle(String title);

	public void setDescription(String description);

	public void setActivityReference(ActivityReference activityReference);

	public void setIconId(UUID iconId);

	public void setGroupId(UUID groupId);

	public void setState(WorklistConstants.WorklistItemState state);

	public void setPriority(int priority);

	public void setComplexity(long complexity);

	public void setAssignedAgent(QualifiedAgent agent);

	public void setAssignmentDate(long assignmentDate);

	public void setDueDate(long dueDate);

	/**
	 * The escalation date and the handling procedure ID are set in one call.
	 */
	public void setEscalation(long escalationDate, String escalationHandlingProcedureId);

	public void setProcessInstanceName(String processInstanceName);

	public void setPluginData(String pluginID, PluginData pluginData);

	public void setAttachedDataContext(ParameterDataContext dataContext);

	/** @return whether the item is suppressed (hidden from all worklists) */
	public boolean isSuppressed();

	public void setSuppressed(boolean suppressed);

	/** @return whether the item will be suppressed on its next update */
	public boolean isAboutToBeSuppressed();

	/** Marks the item to be suppressed on its next update. */
	public void setAboutToBeSuppressed();

	/** The item escalated: the escalation level rises by one. */
	public void escalated();

	/**
	 * @param includeAvailableState whether the worklists of a stored available state count too
	 * @return the IDs of the worklists the item is on
	 */
	public UUID[] getWorklistIds(boolean includeAvailableState);

	/**
	 * Part of the available state saved by storeCurrentState.
	 */
	public UUID[] getAvailableStateWorklistIDs();

	public int getAvailableStateDelegationIndex();

	/**
	 * Stores the current state (worklists, assignment) as the available state.
	 *
	 * @param overwrite whether an already stored available state is replaced
	 */
	public void storeCurrentState(boolean overwrite);

	/** Restores the stored available state. */
	public void restoreAvailableState();

	/** The stored available state has been restored by the caller; drops it. */
	public void availableStateRestored();

	/** Drops the stored available state. */
	public void removeAvailableState();

	/**
	 * The second form also takes the originator agent and a substitution level.
	 */
	public void addedToWorklist(UUID worklistId);

	public void addedToWorklist(UUID worklistId, QualifiedAgent originator, int substitutionLevel);

	public void removedFromWorklist(UUID worklistId);

	/**
	 * A delegation takes a set of recipients, the delegating agent and a comment.
	 */
	public void delegateTo(Set<QualifiedAgent> recipients, QualifiedAgent delegator, String comment);

	public void removeDelegations();

	public List<Enquiry> getEnquiryStack();

	/**
	 * Puts an enquiry on the enquiry stack.
	 *
	 * @param enquiry the enquiry, may be {@code null}
	 */
	public void enquireItem(Enquiry enquiry);

	/**
	 * Replies the topmost enquiry.
	 *
	 * @param enquiry the replied enquiry, may be {@code null}
	 * @return the substitution level stored with the replied enquiry, -1 if none
	 */
	public int replyEnquiry(Enquiry enquiry);

	/**
	 * Substitution levels kept next to the enquiry stack; replyEnquiry returns the level stored
	 * with the replied enquiry.
	 */
	public List<Integer> getSubstLevelsForEnquiries();

	public int getSubstitutionLevel();

	public void resetSubstitutionTo(int level);

	public boolean removeSubstitution(UUID worklistId, int level);

	/**
	 * Sorted by substitution level; each level maps worklist IDs to collections of agents.
	 */
	public SortedMap<Integer, Map<UUID, Collection<QualifiedAgent>>> getSubstitutionLevels();

	/**
	 * The same data restricted to one worklist: each level maps to its agents.
	 */
	public Map<Integer, Collection<QualifiedAgent>> getSubstitutionOriginators(UUID worklistId);

	public Collection<QualifiedAgent> getAllSubstitutionOriginators();

	/**
	 * Settings for one worklist ID. hasIndividualWorklistItemSettings tells whether any exist for
	 * it, and the form without arguments returns the settings of all worklists.
	 */
	public IndividualWorklistItemSettings getIndividualWorklistItemSettings(UUID worklistId);

	public boolean hasIndividualWorklistItemSettings(UUID worklistId);

	/**
	 * Takes a whole settings object, whose own getWorklistID names the worklist it belongs to.
	 */
	public void updateIndividualWorklistItemSettings(IndividualWorklistItemSettings settings);

	public Set<IndividualWorklistItemSettings> getIndividualWorklistItemSettings();
}
