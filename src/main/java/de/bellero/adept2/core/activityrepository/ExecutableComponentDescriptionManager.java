/*
 * Reads executable component descriptions by name as the latest release, as of a revision number
 * or as developed in a branch. It also lists their references per revision or per branch. Only
 * development versions are written: stored, reverted per branch, or outdated without any branch.
 * Revision and branch are both plain long numbers, so passing one where the other is meant still
 * compiles.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.util.Collection;

/**
 * Manages the executable component descriptions of the activity repository.
 */
@ProxyAllow
public interface ExecutableComponentDescriptionManager {

	ExecutableComponentDescription getLatestECD(SessionToken session, String ecName);

	ExecutableComponentDescription getECDRevision(SessionToken session, String ecName, long revision);

	Collection<ECDReference> getECDReferencesRevision(SessionToken session, long revision);

	ExecutableComponentDescription getDevelopmentECD(SessionToken session, String ecName, long branch);

	Collection<ECDReference> getDevelopmentECDReferences(SessionToken session, long branch);

	void storeDevelopmentECD(SessionToken session, StorageExecutableComponentDescription ecd, long branch);

	void revertDevelopmentECD(SessionToken session, String ecName, long branch);

	void outdateECD(SessionToken session, String ecName);
}
