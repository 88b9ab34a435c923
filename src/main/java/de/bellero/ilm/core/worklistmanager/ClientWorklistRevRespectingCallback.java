package de.bellero.ilm.core.worklistmanager;

import de.bellero.ilm.model.worklistmodel.WorklistRevision;

/**
 * A {@link ClientWorklistCallback} that knows the revision of the worklist of its client, which is then respected
 * instead of the revision of the server side worklist.
 */
public interface ClientWorklistRevRespectingCallback extends ClientWorklistCallback {

	/**
	 * @return the revision of the worklist of the client
	 */
	WorklistRevision getRevision();
}
