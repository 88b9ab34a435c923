/*
 * Starts from a fresh repository and confirms the start state through the latest revision number
 * and the first system identifier. It then creates a branch, stores one identifier in it and
 * releases it. Assertions before and after the release show that the identifier is visible only in
 * development until then. They also show that the release adds exactly one revision, recorded
 * under the fixture's agent.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.IdentifierManager;
import de.bellero.adept2.core.activityrepository.RevisionManager;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.SystemIdentifier;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The revision manager of the activity repository on an embedded H2 database: the start releases the system
 * identifiers as the first revision; a change made in a branch becomes visible in the latest revision only when the
 * branch is released, and the released branch is gone.
 */
class RevisionManagerTest
{
	@Test
	void releasedBranchBecomesTheLatestRevision() throws Exception
	{
		DefaultActivityRepository ar = ArFixture.repository();
		SessionToken session = ar.createSession();
		RevisionManager rm = ar.getRevisionManager();
		IdentifierManager im = ar.getIdentifierManager();
		long first = rm.getLatestRevision(session).getRevision();
		// Only the first entry is checked; its name read from the repository must equal
		// sys.name().
		SystemIdentifier sys = SystemIdentifier.getSystemIdentifiers()[0];
		assertEquals(sys.name(), im.getLatestIdentifier(session, sys.id()).getName());

		Branch branch = rm.createBranch(session, "orders");
		// A new branch is based on the latest revision at the moment it is created.
		assertEquals(first, branch.getBaseRevision().getRevision());
		UUID id = UUID.randomUUID();
		im.storeDevelopmentIdentifier(session, ar.getModelFactory().createIdentifier(id, "customer", "a customer", 0, State.IN_DEVELOPMENT,
				null, null), branch.getBranch());
		assertEquals("customer", im.getDevelopmentIdentifier(session, id, branch.getBranch()).getName());
		// Any RuntimeException is accepted, since the test only requires that the unreleased
		// identifier is not found in the latest revision.
		assertThrows(RuntimeException.class, () -> im.getLatestIdentifier(session, id));

		rm.releaseBranch(session, branch.getBranch(), "release orders");
		Identifier released = im.getLatestIdentifier(session, id);
		assertEquals("customer", released.getName());
		// One release adds exactly one revision: if first was n, the latest is now n + 1.
		assertEquals(first + 1, rm.getLatestRevision(session).getRevision());
		assertEquals(ArFixture.AGENT, rm.getLatestRevision(session).getAgent());
		assertTrue(rm.getAllBranches(session).isEmpty());
	}
}
