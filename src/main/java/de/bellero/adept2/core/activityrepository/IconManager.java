/*
 * Reads an icon by UUID in two parts: its descriptor and, for one dimension, its bytes. Each part
 * can be read as released at a revision or as developed in a branch. Only the descriptor is
 * written, through a call that takes no icon bytes.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.util.UUID;

/**
 * Manages the icons of the activity repository, each in several dimensions.
 */
@ProxyAllow
public interface IconManager {

	IconDescriptor getIconDescriptorRevision(SessionToken session, UUID id, long revision);

	byte[] getIconRevision(SessionToken session, UUID id, IconDescriptor.Dimension dimension, long revision);

	IconDescriptor getDevelopmentIconDescriptor(SessionToken session, UUID id, long branch);

	byte[] getDevelopmentIcon(SessionToken session, UUID id, IconDescriptor.Dimension dimension, long branch);

	void storeDevelopmentIconDescriptor(SessionToken session, IconDescriptor iconDescriptor, long branch);
}
