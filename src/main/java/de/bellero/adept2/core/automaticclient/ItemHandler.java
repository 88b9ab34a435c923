/*
 * Wraps the handling of one worklist item in a runnable that can be cancelled until it starts.
 * Both invalidate and run synchronize on the handler, so exactly one of them wins the race on the
 * valid and begun flags. Subclasses put the actual work into handleItem, which runs outside the
 * lock. Equality by class and item ID lets a collection of handlers detect a second handler of the
 * same kind for the same item.
 */
package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

/**
 * The handling of one worklist item (e.g. starting, resuming or watching it), run once by an executor. A
 * handler may be invalidated as long as it has not begun; it then does nothing when run. Two handlers are equal
 * if they are of the same class and handle the worklist item with the same ID, so that an item is not handled
 * twice at the same time.
 */
public abstract class ItemHandler implements Runnable
{
	/**
	 * The handled worklist item.
	 */
	protected final ClientWorklistItem worklistItem;

	/**
	 * The log service of the handler's owner.
	 */
	protected final LogService outer;

	/**
	 * Cleared only by invalidate, and only while begun is still false.
	 */
	private boolean valid;

	/**
	 * Set once by run inside the lock; after that, invalidate can no longer clear valid.
	 */
	private boolean begun;

	/**
	 * @param worklistItem
	 *            the handled worklist item
	 * @param outer
	 *            the log service of the handler's owner
	 */
	protected ItemHandler(ClientWorklistItem worklistItem, LogService outer)
	{
		this.worklistItem = worklistItem;
		this.outer = outer;
		this.valid = true;
		this.begun = false;
	}

	/**
	 * @return the handled worklist item
	 */
	public ClientWorklistItem getWorklistItem()
	{
		return worklistItem;
	}

	/**
	 * Invalidates this handler unless it has already begun.
	 * 
	 * @return <code>true</code> if this handler will not handle the item, <code>false</code> if it has already
	 *         begun
	 */
	public synchronized boolean invalidate()
	{
		if (!begun)
		{
			valid = false;
		}
		// Example: before run, invalidate clears valid and returns true; calling it again still
		// returns true. After run has set begun, valid stays true and the call returns false.
		return !valid;
	}

	/**
	 * @return whether this handler has not been invalidated
	 */
	public synchronized boolean isValid()
	{
		return valid;
	}

	/**
	 * Handles the item unless this handler has been invalidated.
	 */
	@Override
	public void run()
	{
		synchronized (this)
		{
			if (!valid)
			{
				return;
			}
			begun = true;
		}
		// Called outside the lock, so a long handling does not block callers of invalidate or
		// isValid.
		handleItem();
	}

	/**
	 * Handles the item.
	 */
	protected abstract void handleItem();

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		// IDs are compared with equals, which matches hashCode combining the class with the ID's
		// hash code.
		return worklistItem.getID().equals(((ItemHandler) obj).worklistItem.getID());
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode() * 31 + worklistItem.getID().hashCode();
	}
}
