/*
 * Tests how a configuration entry set on an operation and again on a definition below it is
 * resolved. The shared builder branchWith stores the component, the operation and the definition
 * into one new branch. In the builder the operation sets server to smtp.a and the definition sets
 * it to smtp.b, and only the set of fixed entries differs between tests. A released branch is read
 * back to see which value wins, while an unreleased branch is only checked, to see the override
 * refused.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The configuration of an activity template: a definition overrides the value its operation sets, unless the
 * operation fixes the entry for its children; then checking the branch reports the override.
 */
class ConfigurationInheritanceTest
{
	/**
	 * Builds the branch but never releases it, so each test chooses between releasing it and only
	 * checking it. The component is stored before the operation and the operation before the
	 * definition, parent before child. fixedAtOperation is the fourth argument of the operation's
	 * configuration, and an empty set leaves every entry open to override.
	 */
	static long branchWith(DefaultActivityRepository ar, SessionToken session, Set<String> fixedAtOperation)
	{
		ActivityModelFactory amf = ar.getModelFactory();
		StorageActivityConfiguration opConf = amf.createStorageActivityConfiguration(Collections.singletonMap("server", "smtp.a"), null,
				null, fixedAtOperation);
		StorageActivityConfiguration atdConf = amf.createStorageActivityConfiguration(Collections.singletonMap("server", "smtp.b"), null,
				null, null);
		long branch = ar.getRevisionManager().createBranch(session, "mail").getBranch();
		ar.getECDManager().storeDevelopmentECD(session, ArFixture.mail(), branch);
		ar.getOperationManager().storeDevelopmentOperation(session, ArFixture.send(amf, opConf), branch);
		ar.getATDManager().storeDevelopmentATD(session, ArFixture.invoice(amf, Collections.emptyMap(), atdConf), branch);
		return branch;
	}

	@Test
	void definitionOverridesTheOperationsValue() throws Exception
	{
		DefaultActivityRepository ar = ArFixture.repository();
		SessionToken session = ar.createSession();
		long branch = branchWith(ar, session, Collections.emptySet());
		ar.getRevisionManager().releaseBranch(session, branch, null);

		// With nothing fixed, the definition's smtp.b wins over the operation's smtp.a in the
		// released template.
		assertEquals("smtp.b", ar.getLatestActivityTemplate(session, "Mail", "send", "invoice").getConfiguration().getString("server"));
	}

	@Test
	void fixedEntryIsNotOverridden() throws Exception
	{
		DefaultActivityRepository ar = ArFixture.repository();
		SessionToken session = ar.createSession();
		long branch = branchWith(ar, session, Collections.singleton("server"));

		// A failing report is the expected outcome, and the branch is left unreleased.
		assertTrue(ar.getRevisionManager().checkBranch(session, branch, new Locale[] { Locale.ENGLISH }).isFailure());
	}

	@Test
	void fixedParameterEntryIsNotOverridden() throws Exception
	{
		DefaultActivityRepository ar = ArFixture.repository();
		SessionToken session = ar.createSession();
		ActivityModelFactory amf = ar.getModelFactory();
		StorageActivityConfiguration opConf = amf.createStorageActivityConfiguration(Collections.singletonMap("format", "plain"), null,
				null, Collections.singleton("format"));
		StorageActivityConfiguration atdConf = amf.createStorageActivityConfiguration(Collections.singletonMap("format", "html"), null,
				null, null);
		long branch = ar.getRevisionManager().createBranch(session, "mail").getBranch();
		ar.getECDManager().storeDevelopmentECD(session, ArFixture.mail(), branch);
		// The three-argument send is used here to carry the operation's configuration with format
		// fixed at plain.
		ar.getOperationManager().storeDevelopmentOperation(session, ArFixture.send(amf, null, opConf), branch);
		// The definition's own configuration is null; its html value for format sits only in the
		// configuration of the recipient parameter it declares, so the check must find the fixed
		// entry through that parameter.
		ar.getATDManager().storeDevelopmentATD(session, ArFixture.invoice(amf, Collections.singletonMap("recipient",
				amf.createStorageParameter("recipient", null, null, null, null, null, null, null, null, null, null, atdConf, null, null)), null),
				branch);

		assertTrue(ar.getRevisionManager().checkBranch(session, branch, new Locale[] { Locale.ENGLISH }).isFailure());
	}
}
