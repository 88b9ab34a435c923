/*
 * Declares how configuration sets, addressed by name, are read, checked and changed in two forms:
 * as a released revision chosen by revision number, or as a development version kept in a branch
 * chosen by branch number. Every call carries the caller's session token.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import java.util.Collection;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;

/**
 * The storage of the configuration sets of the activity repository: their revisions and their
 * development versions in the branches.
 */
public interface CSStorage {

	/**
	 * Selects by revision number, whereas the development getters take a branch number and the
	 * latest getter takes neither.
	 */
	StorageConfigurationSet getCSRevision(SessionToken session, String csName, long revisionNo);

	StorageConfigurationSet getDevelopmentCS(SessionToken session, String csName, long branchNo);

	/**
	 * @throws de.bellero.adept2.util.UnknownEntityException If the configuration set was never released.
	 */
	void ensureCSExists(SessionToken session, String csName);

	/**
	 * @throws de.bellero.adept2.util.UnknownEntityException If the configuration set does not exist in the
	 *             branch.
	 */
	void ensureCSExists(SessionToken session, String csName, long branchNo);

	StorageConfigurationSet getLatestCS(SessionToken session, String csName);

	Collection<CSReference> getChangedDevelopmentCSs(SessionToken session, long branchNo);

	void storeDevelopmentCS(SessionToken session, StorageConfigurationSet cs, long branchNo);

	void revertDevelopmentCS(SessionToken session, String csName, long branchNo);

	/**
	 * Update and release both take the branch plus one more revision number: the new base revision
	 * or the new revision.
	 */
	void updateDevelopmentCSs(SessionToken session, long branchNo, long newBaseRevisionNo);

	void releaseDevelopmentCSs(SessionToken session, long branchNo, long newRevisionNo);
}
