/*
 * Declares storage for activity session states, which are byte arrays stored under a savepoint
 * name and keyed by instance log ID, node ID and iteration. The savepoint names returned by the
 * two listing methods are the ones the retrieve methods take.
 */
package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.communication.ServerStream;
import java.util.List;
import java.util.UUID;

/**
 * Stores the session states (savepoints) of activities.
 */
@ProxyAllow
public interface SessionStateManager {

	String getLastSavepoint(SessionToken session, UUID instanceLogId, int nodeId, int iteration);

	List<String> getSavepoints(SessionToken session, UUID instanceLogId, int nodeId, int iteration);

	void storeSessionState(SessionToken session, String savepoint, UUID instanceLogId, int nodeId, int iteration, byte[] sessionState);

	byte[] retrieveSessionState(SessionToken session, String savepoint, UUID instanceLogId, int nodeId, int iteration);

	/**
	 * Counterpart of retrieveSessionState that hands the state back as a ServerStream rather than
	 * as one array.
	 */
	ServerStream retrieveSessionStateIncrementally(SessionToken session, String savepoint, UUID instanceLogId, int nodeId, int iteration);

}
