/*
 * Pairs one worklist item with the kind of change it underwent, as an immutable, serialisable
 * value held in the item collections of a worklist update.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.globals.WorklistConstants;

import java.io.Serializable;
import java.util.Objects;

/**
 * The update of one worklist item: the item and how it changed.
 *
 * @param <T> the type of the item
 */
public class WorklistItemUpdate<T extends WorklistItem> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The item. */
	protected final T worklistItem;

	/** The kind of update. */
	protected final WorklistConstants.WorklistItemUpdateType updateType;

	/**
	 * @param worklistItem the item
	 * @param updateType the kind of update
	 */
	public WorklistItemUpdate(T worklistItem, WorklistConstants.WorklistItemUpdateType updateType)
	{
		this.worklistItem = worklistItem;
		this.updateType = updateType;
	}

	public T getWorklistItem()
	{
		return worklistItem;
	}

	public WorklistConstants.WorklistItemUpdateType getUpdateType()
	{
		return updateType;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// instanceof lets a subclass instance equal a base instance with the same item and type.
		// Type parameters are erased, so T plays no part in the comparison.
		if (!(obj instanceof WorklistItemUpdate))
		{
			return false;
		}
		WorklistItemUpdate<?> other = (WorklistItemUpdate<?>) obj;
		return Objects.equals(worklistItem, other.worklistItem) && updateType == other.updateType;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields that equals compares, so equal updates always get equal hash
		// codes.
		return Objects.hash(worklistItem, updateType);
	}

	@Override
	public String toString()
	{
		return updateType + ": " + worklistItem;
	}
}
