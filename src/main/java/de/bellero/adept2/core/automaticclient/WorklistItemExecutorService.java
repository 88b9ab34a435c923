package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

/**
 * Executes (starts or resumes) the worklist items a worklist handler submits.
 * 
 * @param <T>
 *            the type of the worklist items
 */
public interface WorklistItemExecutorService<T extends WorklistItem>
{
	/**
	 * Submits the item for being started.
	 * 
	 * @param item
	 *            the worklist item
	 * @return <code>true</code> if the item has been submitted, <code>false</code> if it is already pending
	 */
	boolean submit(T item);

	/**
	 * Submits the item for being resumed after the delay.
	 * 
	 * @param item
	 *            the worklist item
	 * @param delay
	 *            the delay in milliseconds
	 * @return <code>true</code> if the item has been submitted, <code>false</code> if it is already pending or
	 *         resuming is not supported
	 */
	boolean submit(T item, long delay);

	/**
	 * Drops all submitted items that are not being executed yet.
	 */
	void removeAll();

	/**
	 * @param activity
	 *            the activity
	 * @return the running worklist item of the activity, <code>null</code> if there is none
	 */
	T getRunningWorklistItem(EBPInstanceReference activity);
}
