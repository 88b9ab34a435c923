/*
 * Contract of a client-side worklist that takes full or incremental updates, keeps a set of
 * listeners and is identified by a client worklist ID. The static equals adds that ID and the
 * update configuration to Worklist.equals.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.communication.ProxyCallback;

import java.util.Objects;
import java.util.UUID;

/**
 * The worklist of one client: it is kept up to date by worklist updates and informs its listeners. A client registers
 * it at the worklist update manager as the callback that the updates are sent to.
 */
@ProxyCallback
public interface ClientWorklist extends Worklist<ClientWorklistItem>
{
	public long getClientWorklistId();

	public WorklistUpdateConfiguration getWorklistUpdateConfiguration();

	public void updateWorklist(WorklistUpdate update) throws WorklistUpdateFailedException;

	/**
	 * In the incremental form, the header data comes as separate arguments, apart from the update
	 * whose item updates are read in chunks.
	 */
	public void updateWorklistIncrementally(UUID worklistId, WorklistRevision srcRevision, long trgtRevision, int maxPriority,
		IncrementalWorklistUpdate update) throws WorklistUpdateFailedException;

	public void addWorklistListener(ClientWorklistListener listener);

	public ClientWorklistListener[] getWorklistListeners();

	public void removeWorklistListener(ClientWorklistListener listener);

	/**
	 * Two client worklists are equal when they are equal worklists with the same client worklist ID.
	 *
	 * @param worklist the worklist
	 * @param obj the object to compare with
	 * @return whether both are equal
	 */
	public static boolean equals(ClientWorklist worklist, Object obj)
	{
		// The type check comes first so the casts below cannot fail. The IDs are compared by value
		// and the configurations null-tolerantly.
		if (!(obj instanceof ClientWorklist) || !Worklist.equals(worklist, obj))
		{
			return false;
		}
		return worklist.getClientWorklistId() == ((ClientWorklist) obj).getClientWorklistId()
			&& Objects.equals(worklist.getWorklistUpdateConfiguration(), ((ClientWorklist) obj).getWorklistUpdateConfiguration());
	}
}
