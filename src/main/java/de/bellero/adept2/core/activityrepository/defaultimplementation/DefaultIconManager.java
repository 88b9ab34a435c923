/*
 * Serves icon descriptors and icon data, both of released revisions and of development branches,
 * by passing each call straight to the icon storage. Each read is one storage call made without
 * reserving a connection. The one write, storing a development descriptor, asks for the session's
 * agent first and only then reaches storage.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.IconManager;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.util.ArgChecks;

import java.util.UUID;

/**
 * Manages the icons of the activity repository through its icon storage. Writing calls verify
 * the agent of the session first.
 */
public class DefaultIconManager extends AbstractManager implements IconManager
{
	DefaultIconManager(DefaultActivityRepository activityRepository)
	{
		super(activityRepository);
	}

	@Override
	public IconDescriptor getIconDescriptorRevision(SessionToken session, UUID id, long revision)
	{
		return getStorage().getIconStorage().getIconDescriptorRevision(session, id, revision);
	}

	@Override
	public byte[] getIconRevision(SessionToken session, UUID id, IconDescriptor.Dimension dimension, long revision)
	{
		// Only the dimension is checked here; session, id and revision go to the storage as given.
		ArgChecks.notNull(dimension, "dimension");
		return getStorage().getIconStorage().getIconRevision(session, id, dimension, revision);
	}

	@Override
	public IconDescriptor getDevelopmentIconDescriptor(SessionToken session, UUID id, long branch)
	{
		return getStorage().getIconStorage().getDevelopmentIconDescriptor(session, id, branch);
	}

	@Override
	public byte[] getDevelopmentIcon(SessionToken session, UUID id, IconDescriptor.Dimension dimension, long branch)
	{
		ArgChecks.notNull(dimension, "dimension");
		return getStorage().getIconStorage().getDevelopmentIcon(session, id, dimension, branch);
	}

	@Override
	public void storeDevelopmentIconDescriptor(SessionToken session, IconDescriptor iconDescriptor, long branch)
	{
		ArgChecks.notNull(iconDescriptor, "iconDescriptor");
		// The returned agent is not used; making this call before the store puts the session check
		// ahead of any write.
		getAgentFrom(session);
		getStorage().getIconStorage().storeDevelopmentIconDescriptor(session, iconDescriptor, branch);
	}
}
