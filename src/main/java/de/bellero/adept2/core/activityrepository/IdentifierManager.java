/*
 * Reads identifiers by UUID rather than by name, as the latest release, as of a revision number or
 * as developed in a branch. The list calls return them in full as collections instead of as
 * references. Only development versions are written: stored, reverted per branch, or outdated
 * without any branch. getLatestIdentifiers alone takes a productionOnly flag.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.util.Collection;
import java.util.UUID;

/**
 * Manages the identifiers (the types of the identified data, e.g. agents) in the activity repository.
 */
@ProxyAllow
public interface IdentifierManager {

	Identifier getLatestIdentifier(SessionToken session, UUID id);

	Collection<Identifier> getLatestIdentifiers(SessionToken session, boolean productionOnly);

	Identifier getIdentifierRevision(SessionToken session, UUID id, long revision);

	Collection<Identifier> getIdentifiersRevision(SessionToken session, long revision);

	Identifier getDevelopmentIdentifier(SessionToken session, UUID id, long branch);

	Collection<Identifier> getDevelopmentIdentifiers(SessionToken session, long branch);

	void storeDevelopmentIdentifier(SessionToken session, Identifier identifier, long branch);

	void revertDevelopmentIdentifier(SessionToken session, UUID id, long branch);

	void outdateIdentifier(SessionToken session, UUID id);
}
