package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import java.util.Collection;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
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

	/**
	 * @return The latest released revision.
	 */
	Revision getLatestRevision(SessionToken session);

	/**
	 * @return All existing branches.
	 */
	Collection<Branch> getAllBranches(SessionToken session);

	/**
	 * Creates a new branch based on the latest revision.
	 */
	Branch createBranch(SessionToken session, QualifiedAgent agent, String comment);

	/**
	 * Creates the revision following the latest one.
	 */
	Revision createRevision(SessionToken session, QualifiedAgent agent, String comment);

	/**
	 * Sets the base revision of the branch.
	 */
	void updateBranch(SessionToken session, long branchNo, long newBaseRevisionNo);

	/**
	 * Removes the branch (not the development versions in it).
	 */
	void removeBranch(SessionToken session, long branchNo);
}
