/*
 * Reads a resource by UUID in two parts, its descriptor and its bytes, each either as released at
 * a revision or as developed in a branch. Writing goes through one call for both parts; there is
 * no separate call that writes only the bytes.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.util.UUID;

/**
 * Manages the resources (files used by the activities) of the activity repository.
 */
@ProxyAllow
public interface ResourceManager {

	ResourceDescriptor getResourceDescriptorRevision(SessionToken session, UUID id, long revision);

	byte[] getResourceRevision(SessionToken session, UUID id, long revision);

	ResourceDescriptor getDevelopmentResourceDescriptor(SessionToken session, UUID id, long branch);

	byte[] getDevelopmentResource(SessionToken session, UUID id, long branch);

	/**
	 * Stores the descriptor and (if given) the data of a resource in the branch.
	 * 
	 * @param resource The data or <code>null</code> to keep the stored data.
	 */
	void storeDevelopmentResourceDescriptor(SessionToken session, ResourceDescriptor descriptor, byte[] resource, long branch);
}
