package de.bellero.ilm.core.worklistmanager;

import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;

/**
 * Receives the updates of an updateable client worklist of a remote client.
 */
public interface ClientWorklistCallback {

	/**
	 * The worklist has been updated.
	 *
	 * @param update the update of the worklist
	 */
	void updateWorklist(WorklistUpdate update);

	/**
	 * An incremental update of the worklist is available and can be fetched.
	 *
	 * @param wun the worklist, the revisions and the maximum priority of the update
	 */
	void updateAvailable(WorklistUpdateNotification wun);
}
