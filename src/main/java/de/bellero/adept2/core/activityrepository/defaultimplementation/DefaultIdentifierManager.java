/*
 * Reads and changes identifiers by handing every call to the identifier storage, one storage call
 * per method. Reads cover the latest version, a given revision and a branch's development version,
 * each singly or as a collection. The three writing calls (store, revert, outdate) each ask for
 * the session's agent before they reach storage, so the session is checked before any change; the
 * agent they get back is not used.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.IdentifierManager;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collection;
import java.util.UUID;

/**
 * Manages the identifiers of the activity repository through its identifier storage. Writing
 * calls verify the agent of the session first.
 */
public class DefaultIdentifierManager extends AbstractManager implements IdentifierManager
{
	DefaultIdentifierManager(DefaultActivityRepository activityRepository)
	{
		super(activityRepository);
	}

	@Override
	public Identifier getLatestIdentifier(SessionToken session, UUID id)
	{
		return getStorage().getIdentifierStorage().getLatestIdentifier(session, id);
	}

	@Override
	public Collection<Identifier> getLatestIdentifiers(SessionToken session, boolean productionOnly)
	{
		return getStorage().getIdentifierStorage().getLatestIdentifiers(session, productionOnly);
	}

	@Override
	public Identifier getIdentifierRevision(SessionToken session, UUID id, long revision)
	{
		return getStorage().getIdentifierStorage().getIdentifierRevision(session, id, revision);
	}

	@Override
	public Collection<Identifier> getIdentifiersRevision(SessionToken session, long revision)
	{
		return getStorage().getIdentifierStorage().getIdentifiersOfRevision(session, revision);
	}

	@Override
	public Identifier getDevelopmentIdentifier(SessionToken session, UUID id, long branch)
	{
		return getStorage().getIdentifierStorage().getDevelopmentIdentifier(session, id, branch);
	}

	@Override
	public Collection<Identifier> getDevelopmentIdentifiers(SessionToken session, long branch)
	{
		// The storage's third flag is passed as false here, while DefaultRevisionManager passes
		// true when it scans a whole branch to revert or compare its identifiers.
		return getStorage().getIdentifierStorage().getDevelopmentIdentifiers(session, branch, false);
	}

	@Override
	public void storeDevelopmentIdentifier(SessionToken session, Identifier identifier, long branch)
	{
		// Only the identifier object is null-checked; revert and outdate take a plain id that is
		// passed on unchecked.
		ArgChecks.notNull(identifier, "identifier");
		getAgentFrom(session);
		getStorage().getIdentifierStorage().storeDevelopmentIdentifier(session, identifier, branch);
	}

	@Override
	public void revertDevelopmentIdentifier(SessionToken session, UUID id, long branch)
	{
		getAgentFrom(session);
		getStorage().getIdentifierStorage().revertDevelopmentIdentifier(session, id, branch);
	}

	@Override
	public void outdateIdentifier(SessionToken session, UUID id)
	{
		getAgentFrom(session);
		getStorage().getIdentifierStorage().outdateIdentifier(session, id);
	}
}
