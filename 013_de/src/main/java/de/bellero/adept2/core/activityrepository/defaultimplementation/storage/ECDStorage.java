package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;

/**
 * The storage of the executable component descriptions of the activity repository: their revisions and
 * their development versions in the branches.
 */
public interface ECDStorage {

	StorageExecutableComponentDescription getECDRevision(SessionToken session, String ecName, long revisionNo);

	StorageExecutableComponentDescription getDevelopmentECD(SessionToken session, String ecName, long branchNo);
}
