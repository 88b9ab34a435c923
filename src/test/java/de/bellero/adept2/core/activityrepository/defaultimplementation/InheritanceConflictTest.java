/*
 * Stores component, operation and definition in one branch and confirms that the unchanged set
 * checks without failure. It then stores the definition again with recipient redeclared as
 * INTEGER. After that the check fails and the release throws InheritanceConflictException. The
 * latest revision number and the count of branches, compared before and after, show that the
 * failed release changed nothing.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.RevisionManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.InheritanceConflictException;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Collections;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * A definition that changes the data type of a parameter it inherits from its operation: checking the branch
 * reports the conflict, and the branch is not released.
 */
class InheritanceConflictTest
{
	@Test
	void changedParameterTypeStopsTheRelease() throws Exception
	{
		DefaultActivityRepository ar = ArFixture.repository();
		SessionToken session = ar.createSession();
		ActivityModelFactory amf = ar.getModelFactory();
		RevisionManager rm = ar.getRevisionManager();
		long branch = rm.createBranch(session, "mail").getBranch();
		ar.getECDManager().storeDevelopmentECD(session, ArFixture.mail(), branch);
		ar.getOperationManager().storeDevelopmentOperation(session, ArFixture.send(amf, null), branch);
		ar.getATDManager().storeDevelopmentATD(session, ArFixture.invoice(amf, Collections.emptyMap(), null), branch);
		// A baseline check without failure, so the failure below can only come from the retyped
		// parameter.
		assertFalse(rm.checkBranch(session, branch, new Locale[] { Locale.ENGLISH }).isFailure());

		ar.getATDManager().storeDevelopmentATD(session, ArFixture.invoice(amf, Collections.singletonMap("recipient",
				amf.createStorageParameter("recipient", null, null, AdeptDataType.INTEGER, null, null, null, null, null, null, null, null,
						null, null)), null), branch);
		// Recorded before the release attempt; an equal value afterwards means no revision was
		// written.
		long latest = rm.getLatestRevision(session).getRevision();
		assertTrue(rm.checkBranch(session, branch, new Locale[] { Locale.ENGLISH }).isFailure());
		assertThrows(InheritanceConflictException.class, () -> rm.releaseBranch(session, branch, "mail released"));
		assertEquals(latest, rm.getLatestRevision(session).getRevision());
		// The single branch created here still exists, so it can be corrected and released later.
		assertEquals(1, rm.getAllBranches(session).size());
	}
}
