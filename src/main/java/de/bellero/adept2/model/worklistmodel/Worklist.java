/*
 * Defines the read side of an agent's worklist, addressed by ID and versioned by a revision. A
 * grouping switch changes which items getWorklistItems yields. A static helper gives all
 * implementations one shared equality rule.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A worklist: the items offered to one agent.
 *
 * @param <T_WorklistItem> the type of the items
 */
public interface Worklist<T_WorklistItem extends WorklistItem> extends UserAttributeContainer, Serializable
{
	public UUID getID();

	public QualifiedAgent getAgent();

	public WorklistRevision getRevision();

	public T_WorklistItem getWorklistItem(UUID itemID);

	public T_WorklistItem getGroupingWorklistItem(UUID groupId);

	/** @return the displayed items (groups aggregated or not, as set) */
	public List<T_WorklistItem> getWorklistItems();

	public List<T_WorklistItem> getWorklistItemGroup(UUID groupId);

	public boolean getAggregateGroups();

	public void setAggregateGroups(boolean aggregate);

	/**
	 * @param includeGroupingItems whether the items standing for a group are included
	 * @return all items without group aggregation
	 */
	public List<T_WorklistItem> getWorklistItemsFlat(boolean includeGroupingItems);

	/**
	 * Two worklists are equal when their IDs, agents and revisions are equal.
	 *
	 * @param worklist the worklist
	 * @param obj the object to compare with
	 * @return whether both are equal
	 */
	public static boolean equals(Worklist<?> worklist, Object obj)
	{
		// The identity check comes first, so a worklist equals itself even when its ID is null.
		if (worklist == obj)
		{
			return true;
		}
		// Uses instanceof rather than a class comparison, so worklists of different implementation
		// classes can be equal, and null never is.
		if (!(obj instanceof Worklist))
		{
			return false;
		}
		Worklist<?> other = (Worklist<?>) obj;
		// Each part is compared null-safely, and the revision counts, so the same worklist at two
		// revisions is unequal. An implementation that delegates equals here needs a hashCode
		// built from the same three values.
		return Objects.equals(worklist.getID(), other.getID()) && Objects.equals(worklist.getAgent(), other.getAgent())
			&& Objects.equals(worklist.getRevision(), other.getRevision());
	}
}
