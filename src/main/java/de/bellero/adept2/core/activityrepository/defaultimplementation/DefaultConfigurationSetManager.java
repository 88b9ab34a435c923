/*
 * Configuration set manager on top of ActivityRepositoryStorage. Each read loads the stored set
 * for a revision or branch and returns the view that a new ViewBuilder builds from it.
 * storeDevelopmentCS checks its argument, calls getAgentFrom on the session and hands the set to
 * storage unchanged.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ConfigurationSetManager;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.util.ArgChecks;

/**
 * Manages the configuration sets of the activity repository.
 */
public class DefaultConfigurationSetManager extends AbstractManager implements ConfigurationSetManager
{
	DefaultConfigurationSetManager(DefaultActivityRepository activityRepository)
	{
		super(activityRepository);
	}

	@Override
	public ConfigurationSet getCSRevision(SessionToken session, String csName, long revision)
	{
		// A single storage read with no connection reservation around it, unlike the definition
		// reads.
		return new ViewBuilder(getModelFactory()).buildCS(getStorage().getCSStorage().getCSRevision(session, csName, revision));
	}

	@Override
	public ConfigurationSet getDevelopmentCS(SessionToken session, String csName, long branch)
	{
		return new ViewBuilder(getModelFactory()).buildCS(getStorage().getCSStorage().getDevelopmentCS(session, csName, branch));
	}

	@Override
	public void storeDevelopmentCS(SessionToken session, StorageConfigurationSet cs, long branch)
	{
		ArgChecks.notNull(cs, "cs");
		// Its return value is discarded; it runs before the set is written.
		getAgentFrom(session);
		getStorage().getCSStorage().storeDevelopmentCS(session, cs, branch);
	}
}
