/*
 * Declares access to resources identified by UUID, each kept as a ResourceDescriptor plus its
 * content as a byte array. They can be read for the latest state, for released revisions, as one
 * resource's revision history and as development versions in branches. Queries that return several
 * descriptors have RemoteIterator twins with identical arguments whose elements are lists.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The storage of the resources of the activity repository: their revisions and their development versions
 * in the branches.
 */
public interface ResourceStorage {

	Collection<ResourceDescriptor> getLatestResources(SessionToken session, boolean productionOnly);

	RemoteIterator<List<ResourceDescriptor>> getLatestResourcesIterator(SessionToken session, boolean productionOnly);

	ResourceDescriptor getLatestResourceDescriptor(SessionToken session, UUID id);

	/**
	 * Content bytes and descriptor are read by separate calls, in the latest, revision and
	 * development forms alike.
	 */
	byte[] getLatestResource(SessionToken session, UUID id);

	List<ResourceDescriptor> getResourceRevisionHistory(SessionToken session, UUID id);

	RemoteIterator<List<ResourceDescriptor>> getResourceRevisionHistoryIterator(SessionToken session, UUID id);

	Collection<ResourceDescriptor> getResourcesOfRevision(SessionToken session, long revisionNo);

	RemoteIterator<List<ResourceDescriptor>> getResourcesOfRevisionIterator(SessionToken session, long revisionNo);

	ResourceDescriptor getResourceDescriptorRevision(SessionToken session, UUID id, long revisionNo);

	byte[] getResourceRevision(SessionToken session, UUID id, long revisionNo);

	/**
	 * Development queries return ChangeableResourceDescriptor, while the latest and revision
	 * queries return plain ResourceDescriptor.
	 */
	Collection<ChangeableResourceDescriptor> getDevelopmentResources(SessionToken session, long branchNo, boolean changedOnly);

	RemoteIterator<List<ChangeableResourceDescriptor>> getDevelopmentResourcesIterator(SessionToken session, long branchNo, boolean changedOnly);

	ChangeableResourceDescriptor getDevelopmentResourceDescriptor(SessionToken session, UUID id, long branchNo);

	byte[] getDevelopmentResource(SessionToken session, UUID id, long branchNo);

	/**
	 * Descriptor and content are stored in one call, whereas reading them back takes two.
	 */
	void storeDevelopmentResourceDescriptor(SessionToken session, ResourceDescriptor descriptor, byte[] resource, long branchNo);

	void revertDevelopmentResource(SessionToken session, UUID id, long branchNo);

	void updateDevelopmentResources(SessionToken session, long branchNo, long newBaseRevisionNo);

	void releaseDevelopmentResources(SessionToken session, long branchNo, long newRevisionNo);

	/**
	 * Addressed by UUID alone, without a revision or branch number.
	 */
	void outdateResource(SessionToken session, UUID id);
}
