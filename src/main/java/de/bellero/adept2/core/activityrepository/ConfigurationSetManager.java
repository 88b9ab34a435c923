/*
 * Reads configuration sets by name, either as released at a revision or as developed in a branch,
 * and stores their development versions. Unlike the other managers it has no latest, revert or
 * outdate calls.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * Manages the configuration sets of the activity repository.
 */
@ProxyAllow
public interface ConfigurationSetManager {

	ConfigurationSet getCSRevision(SessionToken session, String csName, long revision);

	ConfigurationSet getDevelopmentCS(SessionToken session, String csName, long branch);

	void storeDevelopmentCS(SessionToken session, StorageConfigurationSet cs, long branch);
}
