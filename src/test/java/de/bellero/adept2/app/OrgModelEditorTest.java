/*
 * Three client checks share one server, started before the first test and terminated after the
 * last. The first two launch a client application through ClientLauncher with a direct login and a
 * '|'-separated script, then inspect the texts it collects. One adds an agent in the org model
 * editor and confirms it in the UI rows and in the server's org model. The other reads two
 * preference values and checks the console log. The third test starts no client: it checks that
 * every window image named in the bundles' plugin.xml files resolves on the classpath.
 */
package de.bellero.adept2.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;
import de.bellero.adept2.ui.processvisualisation.preferences.TimeModelPreferences;

import de.tortero.dbis.bellero.time.ui.cstnueditor.preferences.CSTNUEditorPreferences;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The org model editor's agents and their attributes, the editors' preference defaults and the clients' images, behind
 * the licence check, run by {@link ClientLauncher}. Needs a display (xvfb-run).
 */
class OrgModelEditorTest
{
	@TempDir
	static Path dir;

	private static TestPlatform server;

	private static String port;

	@BeforeAll
	static void startServer() throws Exception
	{
		server = ClientLauncher.startServer(dir);
		port = ClientLauncher.port(server);
	}

	@AfterAll
	static void stopServer()
	{
		// Null when startServer failed, so the cleanup adds no NullPointerException to that
		// failure.
		if (server != null)
		{
			server.terminate();
		}
	}

	@Test
	void theOrgModelEditorListsTheAgentsWithTheirAttributesOpensOneAndAddsOne() throws Exception
	{
		// the entity list's tool item adds an agent (user name, password twice), then meier's row opens his editor
		String editor = "editor:de.bellero.adept2.app.orgmodeleditor.EntityEditor";
		// The script types the new agent's user name and then the same password twice, presses OK,
		// and opens an existing agent's editor; the editor ID and the row title are passed as the
		// expected texts.
		List<String> texts = ClientLauncher.open(dir, port, "orgmodeleditor", "direct:meier:1:secret", null,
				"Add Entity|type:mueller|type:Quartz-Heron-Meadow-71|type:Quartz-Heron-Meadow-71|OK|open:meier", editor, "meier: Agent(id=1)");
		// the list's rows (id, userName, password, firstName, lastName, email, locale, enabled), the editor's rows
		// (attribute, value): the visible attributes, not the agents' hidden one
		assertTrue(texts.containsAll(List.of("row:1|meier|********|Anna|Meier|<not set>|<not set>|true", "row:userName|meier", "row:firstName|Anna",
				"row:lastName|Meier")), texts.toString());
		// The new agent's ID is not fixed, so only the shape of its row is matched.
		assertTrue(texts.stream().anyMatch(t -> t.matches("row:\\d+\\|mueller\\|.*")), texts.toString());
		// No collected text may name the hidden hash-algorithm attribute.
		assertFalse(texts.stream().anyMatch(t -> t.contains("internal_hashalg")), texts.toString());
		AdministrationService admin = TestTemplates.logIn(server);
		// An exact match on the typed user name must find exactly one agent, which shows that the
		// add reached the server's org model.
		assertEquals(1, admin.getOrgModelManager().getModelExplorer()
				.getEntities(admin.getSessionToken(), EntityType.AGENT, "userName", CmpOperator.EQUAL, "mueller", false).size());
		admin.logoff();
	}

	@Test
	void theEditorsPreferenceDefaultsAreSetAndTheClientsImagesLoad() throws Exception
	{
		// Each 'preference:' step makes the client report its key as key=value, and the assertion
		// below checks those texts.
		String useDefault = "preference:" + TimeModelPreferences.P_USE_DEFAULT;
		String arrowLabel = "preference:" + CSTNUEditorPreferences.CONF_MULTI_ARROW_LABEL;
		List<String> texts = ClientLauncher.open(dir, port, "client", "direct:meier:1:secret", null, useDefault + "|" + arrowLabel,
				"view:de.bellero.adept2.app.client.WorkspaceNavigatorView");
		assertTrue(texts.containsAll(List.of(useDefault + "=true", arrowLabel + "=" + CSTNUEditorPreferences.CONF_MULTI_ARROW_LABEL_DEFAULT)),
				texts.toString());
		// the navigator's views' images
		assertFalse(ClientLauncher.read(ClientLauncher.BASE.resolve("target/client-windows/client/console.log")).contains("DeviceResourceException"));
	}

	@Test
	void theProductsNameOnlyWindowImagesTheirBundlesHold() throws Exception
	{
		// the workbench loads each at a start of the product (the tests' harness product names none)
		Pattern windowImages = Pattern.compile("<property name=\"windowImages\" value=\"([^\"]*)\"");
		try (Stream<Path> bundles = Files.list(ClientLauncher.BASE.resolve("target/bundles")))
		{
			for (Path bundle : bundles.toList())
			{
				Matcher m = windowImages.matcher(Files.readString(bundle.resolve("plugin.xml")));
				while (m.find())
				{
					// A limit of -1 keeps trailing empty entries, so a trailing or doubled comma
					// fails as an empty image name.
					for (String image : m.group(1).split(",", -1))
					{
						// Each image is looked up from the classpath root, so its path must be
						// relative to a bundle root that is on this test's classpath.
						assertTrue(!image.isEmpty() && getClass().getResource("/" + image) != null, bundle + ": '" + image + "'");
					}
				}
			}
		}
	}
}
