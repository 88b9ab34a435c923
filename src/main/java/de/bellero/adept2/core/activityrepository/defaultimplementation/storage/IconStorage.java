/*
 * Declares access to icons identified by UUID. Each icon is kept as a descriptor plus image bytes
 * per IconDescriptor.Dimension, and both can be read from a released revision or from a branch's
 * development version.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.common.IconDescriptor;

import java.util.Collection;
import java.util.UUID;

/**
 * The storage of the icons of the activity repository: their revisions and their development versions
 * in the branches.
 */
public interface IconStorage {

	IconDescriptor getIconDescriptorRevision(SessionToken session, UUID id, long revisionNo);

	byte[] getIconRevision(SessionToken session, UUID id, IconDescriptor.Dimension dimension, long revisionNo);

	ChangeableIconDescriptor getDevelopmentIconDescriptor(SessionToken session, UUID id, long branchNo);

	/**
	 * Image bytes are fetched separately from the descriptor and per dimension, in both the
	 * revision form and the branch form.
	 */
	byte[] getDevelopmentIcon(SessionToken session, UUID id, IconDescriptor.Dimension dimension, long branchNo);

	Collection<ChangeableIconDescriptor> getDevelopmentIconDescriptors(SessionToken session, long branchNo, boolean changedOnly);

	/**
	 * Stores only a descriptor; no byte array is passed here.
	 */
	void storeDevelopmentIconDescriptor(SessionToken session, IconDescriptor iconDescriptor, long branchNo);

	void revertDevelopmentIcon(SessionToken session, UUID id, long branchNo);

	void updateDevelopmentIcons(SessionToken session, long branchNo, long newBaseRevisionNo);

	void releaseDevelopmentIcons(SessionToken session, long branchNo, long newRevisionNo);
}
