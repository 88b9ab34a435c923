/*
 * Declares the storage contract for activity template definitions. They are addressed by the
 * ecName, opName and atdName triple or, for a single reference, by UUID. Most list queries come in
 * pairs: a Collection or List method and a twin with the same arguments that returns a
 * RemoteIterator over lists of ATDReference. Full StorageActivityTemplateDefinition objects come
 * only from the latest, revision and development getters. Branch maintenance mirrors the operation
 * storage's store, revert, update, release and outdate methods.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The storage of the activity template definitions of the activity repository: their revisions and
 * their development versions in the branches.
 */
public interface ATDStorage {

	ATDReference getATDReference(SessionToken session, UUID id);

	/**
	 * productionOnly appears only on the latest-ATD lists; the revision and branch queries take a
	 * revision or branch number instead. The CS variants select by csName alone.
	 */
	Collection<ATDReference> getLatestATDsOfOperation(SessionToken session, String ecName, String opName, boolean productionOnly);

	RemoteIterator<List<ATDReference>> getLatestATDsOfOperationIterator(SessionToken session, String ecName, String opName, boolean productionOnly);

	Collection<ATDReference> getLatestATDsOfCS(SessionToken session, String csName, boolean productionOnly);

	RemoteIterator<List<ATDReference>> getLatestATDsOfCSIterator(SessionToken session, String csName, boolean productionOnly);

	ATDReference getLatestATDReference(SessionToken session, String ecName, String opName, String atdName);

	StorageActivityTemplateDefinition getLatestATD(SessionToken session, String ecName, String opName, String atdName);

	/**
	 * The history is the only list query typed as a List, so its order is part of the result.
	 */
	List<ATDReference> getATDRevisionHistory(SessionToken session, String ecName, String opName, String atdName);

	RemoteIterator<List<ATDReference>> getATDRevisionHistoryIterator(SessionToken session, String ecName, String opName, String atdName);

	Collection<ATDReference> getATDsOfOperationRevision(SessionToken session, String ecName, String opName, long revisionNo);

	RemoteIterator<List<ATDReference>> getATDsOfOperationRevisionIterator(SessionToken session, String ecName, String opName, long revisionNo);

	Collection<ATDReference> getATDsOfCSRevision(SessionToken session, String csName, long revisionNo);

	RemoteIterator<List<ATDReference>> getATDsOfCSRevisionIterator(SessionToken session, String csName, long revisionNo);

	StorageActivityTemplateDefinition getATDRevision(SessionToken session, String ecName, String opName, String atdName, long revisionNo);

	/**
	 * changedOnly works like the flag of getDevelopmentOperationsOfECD; getChangedDevelopmentATDs
	 * below takes no filter but the branch.
	 */
	Collection<ATDReference> getDevelopmentATDsOfOperation(SessionToken session, String ecName, String opName, long branchNo, boolean changedOnly);

	RemoteIterator<List<ATDReference>> getDevelopmentATDsOfOperationIterator(SessionToken session, String ecName, String opName, long branchNo, boolean changedOnly);

	Collection<ATDReference> getDevelopmentATDsOfCS(SessionToken session, String csName, long branchNo, boolean changedOnly);

	RemoteIterator<List<ATDReference>> getDevelopmentATDsOfCSIterator(SessionToken session, String csName, long branchNo, boolean changedOnly);

	Collection<ATDReference> getChangedDevelopmentATDs(SessionToken session, long branchNo);

	RemoteIterator<List<ATDReference>> getChangedDevelopmentATDsIterator(SessionToken session, long branchNo);

	StorageActivityTemplateDefinition getDevelopmentATD(SessionToken session, String ecName, String opName, String atdName, long branchNo);

	/**
	 * Takes the same arguments as the matching operation methods, with atdName added to the key.
	 */
	void storeDevelopmentATD(SessionToken session, StorageActivityTemplateDefinition atd, long branchNo);

	void revertDevelopmentATD(SessionToken session, String ecName, String opName, String atdName, long branchNo);

	void updateDevelopmentATDs(SessionToken session, long branchNo, long newBaseRevisionNo);

	void releaseDevelopmentATDs(SessionToken session, long branchNo, long newRevisionNo);

	void outdateATD(SessionToken session, String ecName, String opName, String atdName);
}
