/*
 * Worklist update whose item updates arrive in pages through getNext on a server-side proxy. close
 * is narrowed to throw no IOException, and drop simply calls it.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.communication.ServerSideProxy;

import java.util.List;

/**
 * A worklist update whose item updates are fetched in chunks.
 */
public interface IncrementalWorklistUpdate extends WorklistUpdate, ServerSideProxy
{
	/**
	 * @param count the maximum number of item updates
	 * @return the next item updates, {@code null} when there are no more
	 */
	public List<WorklistItemUpdate<ClientWorklistItem>> getNext(int count);

	/**
	 * Closes the update; it throws no IOException.
	 */
	@Override
	public void close();

	/**
	 * The older name of {@link #close()}.
	 */
	public default void drop()
	{
		close();
	}
}
