/*
 * Reads the operations of an executable component, named by component name and operation name, as
 * the latest release, as of a revision number or as developed in a branch. It also lists the
 * operation references of a component per revision or branch. Only development versions are
 * written: stored, reverted per branch, or outdated without any branch.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.util.Collection;

/**
 * Manages the operations of the executable components in the activity repository.
 */
@ProxyAllow
public interface OperationManager {

	Operation getLatestOperation(SessionToken session, String ecName, String opName);

	Operation getOperationRevision(SessionToken session, String ecName, String opName, long revision);

	Collection<OperationReference> getOperationReferencesRevisionOfECD(SessionToken session, String ecName, long revision);

	Operation getDevelopmentOperation(SessionToken session, String ecName, String opName, long branch);

	/**
	 * CopyPasteTools.deepCopyECD walks this list to copy every operation of a component.
	 */
	Collection<OperationReference> getDevelopmentOperationReferencesOfECD(SessionToken session, String ecName, long branch);

	void storeDevelopmentOperation(SessionToken session, StorageOperation operation, long branch);

	void revertDevelopmentOperation(SessionToken session, String ecName, String opName, long branch);

	void outdateOperation(SessionToken session, String ecName, String opName);
}
