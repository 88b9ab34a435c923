/*
 * Declares access to identifiers keyed by UUID in several forms: released revisions, the latest
 * state, the revision history of one identifier and development versions in branches. Most
 * multi-valued queries come in pairs. One variant returns a Collection or List, and the other
 * returns a RemoteIterator with identical arguments whose elements are lists of identifiers.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The storage of the identifiers of the activity repository: their revisions and their development
 * versions in the branches.
 */
public interface IdentifierStorage {

	Collection<Identifier> getLatestIdentifiers(SessionToken session, boolean productionOnly);

	/**
	 * Takes the same arguments as getLatestIdentifiers, but delivers the result as RemoteIterator
	 * elements, each a List of identifiers, instead of as one collection.
	 */
	RemoteIterator<List<Identifier>> getLatestIdentifiersIterator(SessionToken session, boolean productionOnly);

	Identifier getLatestIdentifier(SessionToken session, UUID id);

	/**
	 * Returns a List, unlike the other multi-valued queries here, which return Collections.
	 */
	List<Identifier> getIdentifierRevisionHistory(SessionToken session, UUID id);

	RemoteIterator<List<Identifier>> getIdentifierRevisionHistoryIterator(SessionToken session, UUID id);

	Collection<Identifier> getIdentifiersOfRevision(SessionToken session, long revisionNo);

	RemoteIterator<List<Identifier>> getIdentifiersOfRevisionIterator(SessionToken session, long revisionNo);

	Identifier getIdentifierRevision(SessionToken session, UUID id, long revisionNo);

	Collection<Identifier> getDevelopmentIdentifiers(SessionToken session, long branchNo, boolean changedOnly);

	RemoteIterator<List<Identifier>> getDevelopmentIdentifiersIterator(SessionToken session, long branchNo, boolean changedOnly);

	Identifier getDevelopmentIdentifier(SessionToken session, UUID id, long branchNo);

	void storeDevelopmentIdentifier(SessionToken session, Identifier identifier, long branchNo);

	void revertDevelopmentIdentifier(SessionToken session, UUID id, long branchNo);

	void updateDevelopmentIdentifiers(SessionToken session, long branchNo, long newBaseRevisionNo);

	void releaseDevelopmentIdentifiers(SessionToken session, long branchNo, long newRevisionNo);

	/**
	 * Takes only the UUID, with no revision or branch number.
	 */
	void outdateIdentifier(SessionToken session, UUID id);
}
