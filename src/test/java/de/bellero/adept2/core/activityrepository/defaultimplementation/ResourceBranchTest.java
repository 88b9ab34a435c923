/*
 * Stores one resource three times in a branch under the same random id: first with data, then with
 * a renamed descriptor and null data, then with new data. Name and bytes are read back after each
 * step. Removing the branch afterwards leaves no branches and makes the development descriptor an
 * unknown entity.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ResourceManager;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.util.UnknownEntityException;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A resource developed in a branch: its data stays when only the descriptor is stored again, new data replaces it, and
 * removing the branch drops the resource with the branch.
 */
class ResourceBranchTest
{
	@Test
	void descriptorWithoutDataKeepsTheDataUntilTheBranchIsRemoved() throws Exception
	{
		DefaultActivityRepository ar = ArFixture.repository();
		SessionToken session = ar.createSession();
		ResourceManager rm = ar.getResourceManager();
		long branch = ar.getRevisionManager().createBranch(session, "logo").getBranch();
		UUID id = UUID.randomUUID();
		rm.storeDevelopmentResourceDescriptor(session, ar.getModelFactory().createChangeableResourceDescriptor(id, "logo", null, 0,
				State.IN_DEVELOPMENT, null, null), new byte[] { 1, 2, 3 }, branch);
		// Null data means the stored bytes are kept: the name changes to letterhead while the
		// bytes 1, 2, 3 remain.
		rm.storeDevelopmentResourceDescriptor(session, ar.getModelFactory().createChangeableResourceDescriptor(id, "letterhead", null, 0,
				State.IN_DEVELOPMENT, null, null), null, branch);
		assertEquals("letterhead", rm.getDevelopmentResourceDescriptor(session, id, branch).getName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, rm.getDevelopmentResource(session, id, branch));
		// Non-null data replaces the bytes wholesale: the two bytes 4, 5 are all that is left,
		// with nothing of the longer old array.
		rm.storeDevelopmentResourceDescriptor(session, ar.getModelFactory().createChangeableResourceDescriptor(id, "letterhead", null, 0,
				State.IN_DEVELOPMENT, null, null), new byte[] { 4, 5 }, branch);
		assertArrayEquals(new byte[] { 4, 5 }, rm.getDevelopmentResource(session, id, branch));

		ar.getRevisionManager().removeBranch(session, branch);
		assertTrue(ar.getRevisionManager().getAllBranches(session).isEmpty());
		// The branch id the test still holds is no longer valid after removal, so the lookup
		// throws instead of returning a value.
		assertThrows(UnknownEntityException.class, () -> rm.getDevelopmentResourceDescriptor(session, id, branch));
	}
}
