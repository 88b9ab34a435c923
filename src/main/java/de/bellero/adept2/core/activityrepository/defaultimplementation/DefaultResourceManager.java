/*
 * Passes resource descriptors and resource data of revisions and branches to the resource storage,
 * one storage call per method and without a reserved connection. A descriptor and its data are
 * fetched by separate calls, so a caller that needs both makes two reads. Storing takes the
 * descriptor and the data together and asks for the session's agent before writing.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ResourceManager;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.util.ArgChecks;

import java.util.UUID;

/**
 * Manages the resources of the activity repository through its resource storage. Writing calls
 * verify the agent of the session first.
 */
public class DefaultResourceManager extends AbstractManager implements ResourceManager
{
	DefaultResourceManager(DefaultActivityRepository activityRepository)
	{
		super(activityRepository);
	}

	@Override
	public ResourceDescriptor getResourceDescriptorRevision(SessionToken session, UUID id, long revision)
	{
		return getStorage().getResourceStorage().getResourceDescriptorRevision(session, id, revision);
	}

	@Override
	public byte[] getResourceRevision(SessionToken session, UUID id, long revision)
	{
		return getStorage().getResourceStorage().getResourceRevision(session, id, revision);
	}

	@Override
	public ResourceDescriptor getDevelopmentResourceDescriptor(SessionToken session, UUID id, long branch)
	{
		return getStorage().getResourceStorage().getDevelopmentResourceDescriptor(session, id, branch);
	}

	@Override
	public byte[] getDevelopmentResource(SessionToken session, UUID id, long branch)
	{
		return getStorage().getResourceStorage().getDevelopmentResource(session, id, branch);
	}

	/**
	 * @param resource
	 *          the data; <code>null</code> keeps the data of the branch (or of its base revision)
	 */
	@Override
	public void storeDevelopmentResourceDescriptor(SessionToken session, ResourceDescriptor descriptor, byte[] resource, long branch)
	{
		// The data array is not checked, because a null array has its own meaning for the storage.
		ArgChecks.notNull(descriptor, "descriptor");
		// The agent itself is not used; the call puts the session check ahead of the write.
		getAgentFrom(session);
		getStorage().getResourceStorage().storeDevelopmentResourceDescriptor(session, descriptor, resource, branch);
	}
}
