package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.StorageOperation;

/**
 * The storage of the operations of the activity repository: their revisions and their development
 * versions in the branches.
 */
public interface OpStorage {

	StorageOperation getOperationRevision(SessionToken session, String ecName, String opName, long revisionNo);

	StorageOperation getDevelopmentOperation(SessionToken session, String ecName, String opName, long branchNo);

	/**
	 * @throws de.bellero.adept2.util.UnknownEntityException If the operation was never released.
	 */
	void ensureOperationExists(SessionToken session, String ecName, String opName);

	/**
	 * @throws de.bellero.adept2.util.UnknownEntityException If the operation does not exist in the branch.
	 */
	void ensureOperationExists(SessionToken session, String ecName, String opName, long branchNo);
}
