/*
 * Holds the worklist item and the executor-wide shared data for one start or resumption;
 * subclasses implement run. Rescheduling is delegated to the shared data, which decides when this
 * runnable runs again.
 */
package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

/**
 * The execution (start or resumption) of one worklist item in the one-work executor of the automatic client. All
 * item runnables of an executor share their {@link SharedItemRunnableData}.
 */
public abstract class ItemRunnable implements Runnable
{
	/**
	 * The executed worklist item.
	 */
	protected final ClientWorklistItem worklistItem;

	/**
	 * The data shared by all item runnables of the executor.
	 */
	protected final SharedItemRunnableData data;

	/**
	 * @param worklistItem
	 *            the executed worklist item
	 * @param data
	 *            the data shared by all item runnables of the executor
	 */
	protected ItemRunnable(ClientWorklistItem worklistItem, SharedItemRunnableData data)
	{
		this.worklistItem = worklistItem;
		// The same SharedItemRunnableData instance is passed to every runnable of an executor, so
		// state kept there is seen by all of them.
		this.data = data;
	}

	/**
	 * @return the executed worklist item
	 */
	public ClientWorklistItem getWorklistItem()
	{
		return worklistItem;
	}

	/**
	 * Schedules this runnable again after the reschedule time of the shared data, e.g. while the runtime manager
	 * is not available.
	 */
	protected void reschedule()
	{
		data.reschedule(this);
	}
}
