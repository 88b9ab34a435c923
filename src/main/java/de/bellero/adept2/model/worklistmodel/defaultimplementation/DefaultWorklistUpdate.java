/*
 * Carries a batch of item changes for one worklist. It records the full revision the changes start
 * from, a bare target revision number, the highest priority and user attributes. Item changes come
 * either as a ready collection or as a map from item to update type, which toUpdates turns into a
 * collection first. Either way the constructor keeps its own list, and readers only get an
 * unmodifiable view of it.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of {@link WorklistUpdate}: the item updates that bring a client worklist from the source revision to the
 * target revision.
 */
public class DefaultWorklistUpdate extends SerialisableUserAttributeContainer implements WorklistUpdate
{
	private static final long serialVersionUID = 1L;

	protected final UUID worklistID;

	/**
	 * The source is a whole revision object, while the target is only a number.
	 */
	protected final WorklistRevision sourceRevision;

	protected final long targetRevision;

	protected final int maxPriority;

	protected final Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates;

	public DefaultWorklistUpdate(UUID worklistID, WorklistRevision sourceRevision, long targetRevision, int maxPriority,
			Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates, Map<String, String> userAttributes)
	{
		super(userAttributes);
		this.worklistID = worklistID;
		this.sourceRevision = sourceRevision;
		this.targetRevision = targetRevision;
		this.maxPriority = maxPriority;
		// The copy keeps later changes to the caller's collection out of this update. A null
		// collection becomes an empty list, so getAll and toString never meet null.
		this.itemUpdates = itemUpdates == null ? new ArrayList<WorklistItemUpdate<ClientWorklistItem>>()
				: new ArrayList<WorklistItemUpdate<ClientWorklistItem>>(itemUpdates);
	}

	public DefaultWorklistUpdate(UUID worklistID, WorklistRevision sourceRevision, long targetRevision, int maxPriority,
			Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates, Map<String, String> userAttributes)
	{
		// Each map entry becomes one item update. Because map keys are unique, an item appears at
		// most once, and the order follows the map's iteration order.
		this(worklistID, sourceRevision, targetRevision, maxPriority, toUpdates(itemUpdates), userAttributes);
	}

	/**
	 * Turns a map from item to update type into item updates.
	 */
	protected static Collection<WorklistItemUpdate<ClientWorklistItem>> toUpdates(Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates)
	{
		// A null map gives an empty collection rather than an exception.
		Collection<WorklistItemUpdate<ClientWorklistItem>> ret = new ArrayList<>();
		if (itemUpdates != null)
			for (Map.Entry<ClientWorklistItem, WorklistItemUpdateType> entry : itemUpdates.entrySet())
				ret.add(new WorklistItemUpdate<ClientWorklistItem>(entry.getKey(), entry.getValue()));
		return ret;
	}

	@Override
	public UUID getWorklistID()
	{
		return worklistID;
	}

	@Override
	public WorklistRevision getSourceRevision()
	{
		return sourceRevision;
	}

	@Override
	public long getTargetRevision()
	{
		return targetRevision;
	}

	@Override
	public int getMaxPriority()
	{
		return maxPriority;
	}

	@Override
	public Collection<WorklistItemUpdate<ClientWorklistItem>> getAll()
	{
		// Callers cannot add or remove updates through this view, but the update objects inside
		// are shared, not copied.
		return Collections.unmodifiableCollection(itemUpdates);
	}

	/**
	 * An update is equal only to itself, whatever its user attributes.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return this == obj;
	}

	@Override
	public int hashCode()
	{
		// The identity hash matches the identity-based equals.
		return System.identityHashCode(this);
	}

	@Override
	public String toString()
	{
		// With a DefaultWorklistRevision source this prints e.g. WorklistUpdate[<id>: 5 (0) -> 6,
		// 3 items].
		return "WorklistUpdate[" + worklistID + ": " + sourceRevision + " -> " + targetRevision + ", " + itemUpdates.size() + " items]";
	}
}
