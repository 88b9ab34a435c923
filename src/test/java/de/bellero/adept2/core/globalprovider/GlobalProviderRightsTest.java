/*
 * Starts a full platform with the test organisation in a temporary directory and logs in as
 * administrator. It gives agents 1 and 2 a password, then authenticates "meier" and "schulze" with
 * it, each into a session token of its own. Each token is then used against the global provider's
 * user configuration service. Writes and reads succeed for meier and are refused for schulze with
 * a ServiceAccessControlException whose message states the rule.
 */
package de.bellero.adept2.core.globalprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultCommonModelFactory;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The access rights of the global provider in the shipped configuration, behind the licence check: 'meier' (Head of
 * Sales, whom the rights name as 'Sales Manager') writes a global configuration and another agent's user configuration
 * and reads them back; 'schulze' (Sales Clerk) is refused both with the provider's access-control answer.
 */
class GlobalProviderRightsTest
{
	@TempDir
	Path dir;

	@Test
	void theSalesManagerChangesConfigurationsAndAClerkIsRefused() throws Exception
	{
		// try-with-resources closes the platform even when an assertion fails.
		try (TestPlatform platform = TestPlatform.start(dir, TestTemplates.TEST_ORG))
		{
			AdministrationService admin = TestTemplates.logIn(platform);
			SessionToken adminSession = admin.getSessionToken();
			OrgModelManager omm = admin.getOrgModelManager();
			// Sets the password "secret" on agents 1 and 2, which the two authenticate calls below
			// use.
			for (long id : new long[] { 1, 2 })
			{
				Entity agent = omm.getModelExplorer().getEntity(adminSession, EntityType.AGENT, id);
				agent.setString("password", "secret");
				omm.getModelChangeOperations().updateEntity(adminSession, agent);
			}
			ClientSessionFactory meierLogIn = admin.getAuthentication().authenticate("meier", 1, "secret");
			// The new session gets the same client URIs as the administrator's.
			meierLogIn.setClientURIs(admin.getURIs());
			SessionToken meier = meierLogIn.getSessionToken();
			ClientSessionFactory schulzeLogIn = admin.getAuthentication().authenticate("schulze", 2, "secret");
			schulzeLogIn.setClientURIs(admin.getURIs());
			SessionToken schulze = schulzeLogIn.getSessionToken();
			// The provider is looked up by its type name through the administrator's session. All
			// calls below go through its global user configuration.
			GlobalUserConfiguration gp = ((ServiceAccess) admin).getServiceOfType(adminSession, "GlobalProvider", GlobalProvider.class)
					.getGlobalUserConfiguration();
			// A configuration holding the single key "colour" with an empty set as second
			// argument.
			Configuration colours = new DefaultCommonModelFactory().createConfiguration(Map.of("colour", "blue"), Set.of());

			gp.setGlobalConfiguration(meier, "test.colours", colours);
			assertEquals("blue", gp.getGlobalConfiguration(meier, "test.colours").getString("colour"));
			ServiceAccessControlException refused = assertThrows(ServiceAccessControlException.class,
					() -> gp.setGlobalConfiguration(schulze, "test.colours", colours));
			assertTrue(refused.getMessage().startsWith("Only a valid agent or a supervisor may set the global configuration"),
					refused.getMessage());

			gp.setConfiguration(meier, "test.colours", 2, 2, colours);
			assertEquals("blue", gp.getConfiguration(meier, "test.colours", 2, 2).getString("colour"));
			// Schulze asks for the configuration of agent 1 at position 1. The refusal names
			// exactly those IDs.
			refused = assertThrows(ServiceAccessControlException.class, () -> gp.getConfiguration(schulze, "test.colours", 1, 1));
			assertTrue(refused.getMessage().startsWith("Only the agent (ID: 1, OrgPos-ID: 1) or a supervisor"), refused.getMessage());
		}
	}
}
