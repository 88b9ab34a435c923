/*
 * Executable component description manager on top of ActivityRepositoryStorage. Each get of a
 * single description loads its stored form from the description storage (latest, by revision or by
 * branch) and builds a view with a new ViewBuilder. Reference lists come from storage without a
 * view. Store, revert and outdate call getAgentFrom before passing the request on. The class keeps
 * no state of its own beyond what AbstractManager holds.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collection;

/**
 * Manages the executable component descriptions of the activity repository. Reading calls return
 * the views built from the stored forms; writing calls verify the agent of the session first.
 */
public class DefaultExecutableComponentDescriptionManager extends AbstractManager implements ExecutableComponentDescriptionManager
{
	DefaultExecutableComponentDescriptionManager(DefaultActivityRepository activityRepository)
	{
		super(activityRepository);
	}

	/**
	 * Creates a new builder on every call; no builder is cached in a field.
	 */
	private ViewBuilder views()
	{
		return new ViewBuilder(getModelFactory());
	}

	@Override
	public ExecutableComponentDescription getLatestECD(SessionToken session, String ecName)
	{
		return views().buildECD(getStorage().getECDStorage().getLatestECD(session, ecName));
	}

	@Override
	public ExecutableComponentDescription getECDRevision(SessionToken session, String ecName, long revision)
	{
		return views().buildECD(getStorage().getECDStorage().getECDRevision(session, ecName, revision));
	}

	@Override
	public Collection<ECDReference> getECDReferencesRevision(SessionToken session, long revision)
	{
		// References are returned as storage gives them, with no view built.
		return getStorage().getECDStorage().getECDsOfRevision(session, revision);
	}

	@Override
	public ExecutableComponentDescription getDevelopmentECD(SessionToken session, String ecName, long branch)
	{
		return views().buildECD(getStorage().getECDStorage().getDevelopmentECD(session, ecName, branch));
	}

	@Override
	public Collection<ECDReference> getDevelopmentECDReferences(SessionToken session, long branch)
	{
		// The last argument is false, as in the definition manager's development list.
		return getStorage().getECDStorage().getDevelopmentECDs(session, branch, false);
	}

	@Override
	public void storeDevelopmentECD(SessionToken session, StorageExecutableComponentDescription ecd, long branch)
	{
		ArgChecks.notNull(ecd, "ecd");
		// The result is discarded; the call only has to happen before the write to storage.
		getAgentFrom(session);
		getStorage().getECDStorage().storeDevelopmentECD(session, ecd, branch);
	}

	@Override
	public void revertDevelopmentECD(SessionToken session, String ecName, long branch)
	{
		getAgentFrom(session);
		getStorage().getECDStorage().revertDevelopmentECD(session, ecName, branch);
	}

	@Override
	public void outdateECD(SessionToken session, String ecName)
	{
		getAgentFrom(session);
		// Takes no branch number, unlike the other writes.
		getStorage().getECDStorage().outdateECD(session, ecName);
	}
}
