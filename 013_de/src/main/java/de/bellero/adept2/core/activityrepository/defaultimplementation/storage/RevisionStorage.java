package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.Revision;

/**
 * The storage of the revisions and branches of the activity repository.
 */
public interface RevisionStorage {

	/**
	 * @return The data of the revision.
	 * @throws de.bellero.adept2.util.UnknownEntityException If the revision does not exist.
	 */
	Revision getRevisionData(SessionToken session, long revisionNo);

	/**
	 * @return The data of the branch.
	 * @throws de.bellero.adept2.util.UnknownEntityException If the branch does not exist.
	 */
	Branch getBranchData(SessionToken session, long branchNo);
}
