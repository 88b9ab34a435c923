package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.InheritanceConflictException;
import de.bellero.adept2.model.activitymodel.RevisionConflictException;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;
import java.util.Locale;

/**
 * Manages the revisions of the activity repository and the branches in which the next revisions are
 * developed.
 */
@ProxyAllow
public interface RevisionManager {

	/** @return The latest (released) revision. */
	Revision getLatestRevision(SessionToken session);

	/** @return All branches in development. */
	Collection<Branch> getAllBranches(SessionToken session);

	/** @return The data of the branch. */
	Branch getBranchData(SessionToken session, long branch);

	/** Creates a new branch on top of the latest revision. */
	Branch createBranch(SessionToken session, String comment);

	/** Checks the contents of the branch for a release. */
	CheckReport checkBranch(SessionToken session, long branch, Locale[] locales);

	/**
	 * Updates the branch to the latest revision.
	 * 
	 * @param force Whether to update even if the checks of the branch fail.
	 */
	CheckReport updateBranch(SessionToken session, long branch, boolean force, Locale[] locales);

	/** Releases the branch as the new latest revision. */
	void releaseBranch(SessionToken session, long branch, String comment) throws RevisionConflictException, InheritanceConflictException;

	/** Removes the branch with all its development versions. */
	void removeBranch(SessionToken session, long branch);
}
