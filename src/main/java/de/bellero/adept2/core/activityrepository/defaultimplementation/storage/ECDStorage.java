/*
 * Declares access to executable component descriptions addressed by name. Each is read either as a
 * released revision chosen by revision number or as a development version in a branch chosen by
 * branch number, and every call carries a session token.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import java.util.Collection;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;

/**
 * The storage of the executable component descriptions of the activity repository: their revisions and
 * their development versions in the branches.
 */
public interface ECDStorage {

	StorageExecutableComponentDescription getECDRevision(SessionToken session, String ecName, long revisionNo);

	StorageExecutableComponentDescription getDevelopmentECD(SessionToken session, String ecName, long branchNo);

	StorageExecutableComponentDescription getLatestECD(SessionToken session, String ecName);

	Collection<ECDReference> getECDsOfRevision(SessionToken session, long revisionNo);

	/**
	 * Unlike getECDsOfRevision, this branch query takes an extra changedOnly flag.
	 */
	Collection<ECDReference> getDevelopmentECDs(SessionToken session, long branchNo, boolean changedOnly);

	void storeDevelopmentECD(SessionToken session, StorageExecutableComponentDescription ecd, long branchNo);

	void revertDevelopmentECD(SessionToken session, String ecName, long branchNo);

	void updateDevelopmentECDs(SessionToken session, long branchNo, long newBaseRevisionNo);

	void releaseDevelopmentECDs(SessionToken session, long branchNo, long newRevisionNo);

	/**
	 * Takes only the name, with no revision or branch number, unlike every other changing method
	 * here.
	 */
	void outdateECD(SessionToken session, String ecName);
}
