/*
 * Runs the console's jobs through the test platform's services instead of typed commands. It logs
 * in, deploys a template named Order, reads the list that state would print, starts an instance
 * and checks the error for an unknown template. A second platform started on the same temporary
 * directory must then yield exactly the same list, so templates and instances must survive a
 * terminate and restart, in the same order.
 */
package de.bellero.adept2.applications.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the server console does after its licence print, behind the licence check: the service user logs in as the
 * console does, a template is deployed through the template manager, <code>state</code> lists it and, after
 * <code>instantiate &lt;UUID&gt;</code>, its instance; a new platform on the same data directory (<code>reboot</code>)
 * finds both again.
 */
class ServerConsoleJobsTest
{
	@TempDir
	Path dir;

	/** The lines that the console's <code>state</code> prints for each template and instance, as it reads them. */
	static List<String> state(AdministrationService service)
	{
		// All lookups use the session of the logged-in service user; each template is followed by
		// its own instances, and the lists are compared in this order.
		SessionToken session = service.getSessionToken();
		TemplateManager templateManager = service.getProcessManager().getTemplateManager();
		InstanceManager instanceManager = service.getProcessManager().getInstanceManager();
		List<String> lines = new ArrayList<>();
		for (UUID templateID : templateManager.getAllTemplateIDs(session))
		{
			lines.add("Template (" + templateID + "): " + templateManager.getTemplate(session, templateID).getName());
			for (UUID instanceID : instanceManager.getAllInstanceIDsOf(session, templateID, true))
			{
				lines.add("- Instance (" + instanceID + "): " + instanceManager.getInstance(session, instanceID).getName());
			}
		}
		return lines;
	}

	@Test
	void deployedTemplateAndItsInstanceAreListedAndFoundAgainAfterReboot() throws Exception
	{
		Template template;
		UUID instance;
		List<String> before;
		// Each try-with-resources block closes its platform before the next one starts on the same
		// directory.
		try (TestPlatform platform = TestPlatform.start(dir, TestTemplates.TEST_ORG))
		{
			AdministrationService service = TestTemplates.logIn(platform);
			template = TestTemplates.deploy(service, "Order", "Agent(userName='meier')", "Agent(userName='meier')");
			assertEquals(List.of("Template (" + template.getID() + "): Order"), state(service));

			// instantiate <UUID>
			instance = service.getExecutionManager().getInstanceControl().createAndStartInstance(service.getSessionToken(), template.getID(),
					(URI[]) null);
			before = state(service);
			// One template line and one instance line are expected; any extra template or instance
			// would show up here.
			assertEquals(2, before.size(), before.toString());
			// the instance is named after the template and its start time
			assertTrue(before.get(1).startsWith("- Instance (" + instance + "): Order ("), before.get(1));

			// instantiate of an unknown UUID: the storage's IllegalArgumentException (REST answers it with 400), on which the
			// console prints "There was an unexpected exception when trying to start an instance of template '...'."
			UUID unknown = UUID.randomUUID();
			// Only the IllegalArgumentException's message, which names the unknown id, is checked
			// here, not the console's own text.
			assertEquals("Template with ID '" + unknown + "' does not exist.", assertThrows(IllegalArgumentException.class,
					() -> service.getExecutionManager().getInstanceControl().createAndStartInstance(service.getSessionToken(), unknown, (URI[]) null))
					.getMessage());
		}

		// reboot: the console terminates the platform and boots a new one on the same data
		try (TestPlatform platform = TestPlatform.start(dir, TestTemplates.TEST_ORG))
		{
			// The whole list must match, including the instance's name with its start time, and in
			// the same order.
			assertEquals(before, state(TestTemplates.logIn(platform)));
		}
	}
}
