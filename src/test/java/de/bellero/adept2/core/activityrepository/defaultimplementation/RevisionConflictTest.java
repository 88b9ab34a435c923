/*
 * Drives two branches against one random identifier id. The revision captured as released after
 * the first release is the one the forced update must rebase the second branch onto. Each step
 * reads the latest name of id to show which branch's version is in force.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.IdentifierManager;
import de.bellero.adept2.core.activityrepository.RevisionManager;
import de.bellero.adept2.model.activitymodel.RevisionConflictException;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.util.CheckReport;

import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Two branches change the same identifier: the first one released wins; the second is refused until it is updated
 * by force onto the latest revision, whose development version then wins.
 */
class RevisionConflictTest
{
	@Test
	void laterReleaseOfTheSameEntityIsAConflict() throws Exception
	{
		DefaultActivityRepository ar = ArFixture.repository();
		SessionToken session = ar.createSession();
		RevisionManager rm = ar.getRevisionManager();
		IdentifierManager im = ar.getIdentifierManager();
		UUID id = UUID.randomUUID();
		// Both branches are created before either is released, so the second branch's base
		// revision is older than the first release.
		long first = rm.createBranch(session, "first").getBranch();
		long second = rm.createBranch(session, "second").getBranch();
		im.storeDevelopmentIdentifier(session, ar.getModelFactory().createIdentifier(id, "customer", null, 0, State.IN_DEVELOPMENT, null,
				null), first);
		im.storeDevelopmentIdentifier(session, ar.getModelFactory().createIdentifier(id, "client", null, 0, State.IN_DEVELOPMENT, null,
				null), second);
		rm.releaseBranch(session, first, null);
		long released = rm.getLatestRevision(session).getRevision();

		assertThrows(RevisionConflictException.class, () -> rm.releaseBranch(session, second, null));
		// The false argument means no force: the report marks failure, and the released name
		// customer is left in place.
		CheckReport report = rm.updateBranch(session, second, false, new Locale[] { Locale.ENGLISH });
		assertTrue(report.isFailure());
		// the conflict entries name no affected elements, and the report can still be summarised
		assertTrue(report.getReportSummary().contains("RevisionConflict"));
		assertEquals("customer", im.getLatestIdentifier(session, id).getName());

		rm.updateBranch(session, second, true, new Locale[] { Locale.ENGLISH });
		// After the forced update the base equals the revision recorded after the first release,
		// so the second release no longer conflicts.
		assertEquals(released, rm.getBranchData(session, second).getBaseRevision().getRevision());
		rm.releaseBranch(session, second, null);
		assertEquals("client", im.getLatestIdentifier(session, id).getName());
	}
}
