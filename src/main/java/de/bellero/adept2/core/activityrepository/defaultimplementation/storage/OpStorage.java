/*
 * Declares access to operations, each addressed by its executable component name together with its
 * operation name. Operations are read as released revisions or as development versions in
 * branches. The existence checks mirror the getters: one form covers released operations, and the
 * other adds a branch number.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import java.util.Collection;
import de.bellero.adept2.model.activitymodel.OperationReference;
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

	StorageOperation getLatestOperation(SessionToken session, String ecName, String opName);

	/**
	 * Lists the operations of one executable component at a revision; the branch form below adds a
	 * changedOnly flag.
	 */
	Collection<OperationReference> getOperationsOfECDRevision(SessionToken session, String ecName, long revisionNo);

	Collection<OperationReference> getDevelopmentOperationsOfECD(SessionToken session, String ecName, long branchNo, boolean changedOnly);

	/**
	 * Covers all executable components of the branch, so no component name is passed.
	 */
	Collection<OperationReference> getChangedDevelopmentOperations(SessionToken session, long branchNo);

	void storeDevelopmentOperation(SessionToken session, StorageOperation operation, long branchNo);

	void revertDevelopmentOperation(SessionToken session, String ecName, String opName, long branchNo);

	void updateDevelopmentOperations(SessionToken session, long branchNo, long newBaseRevisionNo);

	void releaseDevelopmentOperations(SessionToken session, long branchNo, long newRevisionNo);

	/**
	 * Only the name pair identifies the operation; no revision or branch number is passed.
	 */
	void outdateOperation(SessionToken session, String ecName, String opName);
}
