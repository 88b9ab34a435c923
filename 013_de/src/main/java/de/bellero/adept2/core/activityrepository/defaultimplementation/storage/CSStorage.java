package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;

/**
 * The storage of the configuration sets of the activity repository: their revisions and their
 * development versions in the branches.
 */
public interface CSStorage {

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
}
