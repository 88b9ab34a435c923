/*
 * Starts a real server platform and a real client platform, each in its own temporary directory,
 * and checks what the client reaches through the remote connection. Each test takes one port from
 * freePort and gives it to the server as NettyPort and to the client as ServerPort, so both sides
 * meet on it. logIn signs the configured service user in on the server's own platform, so a
 * template can be stored locally before the client asks for it. try-with-resources closes the
 * client before the server. The last test starts a client with no server and expects construction
 * itself to fail.
 */
package de.bellero.adept2.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.callbackhandler.NameAppNameHandler;
import de.bellero.adept2.base.security.callbackhandler.NameOrgPosSesIDAppNameHandler;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.servletcontainer.defaultimplementation.JettyServletService;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.core.updatemanager.DefaultUpdateManager;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.ui.guimanager.EclipseGUIManager2;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A client platform started from the shipped client configuration (<code>conf/client</code>) behind its licence check
 * reaches a server started behind its own from the shipped server configuration, over netty on 127.0.0.1; the log-in
 * dialogue's callback handlers stay at the client, which the server's security manager calls back. The client has the
 * services of the Eclipse clients' views and starts work items on its own runtime manager.
 */
class RemoteClientTest
{
	/**
	 * Resolved against the working directory, so the tests need the project root as working
	 * directory. The last test uses its parent directory as the configuration directory.
	 */
	private static final Path CLIENT_CONF = Paths.get("conf", "client", "ADEPT2.properties");

	/**
	 * JUnit gives each test a fresh directory. Server and client each get a subdirectory of it, so
	 * their logs and data stay apart.
	 */
	@TempDir
	Path dir;

	@Test
	void theClientListsTheTemplatesOfTheServerThroughItsRemoteGlobalRegistry() throws Exception
	{
		String port = freePort();
		// The server keeps its default configuration except for NettyPort, which is the port the
		// client is told below.
		try (TestPlatform server = TestPlatform.start(dir.resolve("server"), Map.of("ConfigurationManager.confVar.NettyPort", port)))
		{
			// Signed in on the server's own platform; logIn asserts that its process manager is
			// local, not a proxy.
			AdministrationService local = logIn(server);
			ProcessModelFactory pmf = local.getProcessModelFactory();
			// With changeable creation on, createNullTemplate hands out a ChangeableTemplate,
			// which the cast on the next line relies on.
			pmf.setCreateChangeable(true);
			ChangeableTemplate template = (ChangeableTemplate) pmf.createNullTemplate(local.getActiveAgent().getQualifiedAgent());
			// A fresh positive ID, so the lookups at the client by this ID can only find this
			// template.
			template.updateID(UUIDTools.createPositiveUUID());
			template.setName("remote listing");
			// templatesStored checks the result of storeNewTemplate. The template goes in with its
			// default status and no locales.
			assertTrue(ProcessManagerTools.templatesStored(local.getProcessManager().getTemplateManager().storeNewTemplate(local.getSessionToken(),
					template, pmf.createDefaultTemplateStatus(template.getID()), new Locale[0]), local.getProcessManager()));

			// The client reads the shipped client configuration, with only ServerPort overridden
			// to the server's port.
			try (TestPlatform client = TestPlatform.start(CLIENT_CONF, dir.resolve("client"), Map.of("ConfigurationManager.confVar.ServerPort", port)))
			{
				// as InstanceStarter logs in, with the agent of the shipped test org
				AdministrationService service = (AdministrationService) client.getClientService();
				// Authenticates by user name, org position 9 and password; the second test shows
				// this user has exactly that position. The session factory is passed as a
				// one-element array.
				service.setAuthenticatedAgents(new ClientSessionFactory[] { service.getAuthentication().authenticate("automaticclient", 9L, "password") });
				// The counterpart of the assertFalse in logIn: at the client the process manager
				// is a dynamic proxy, so the calls below reach the server.
				assertTrue(Proxy.isProxyClass(service.getProcessManager().getClass()));
				// Looking the template up by its ID at the client returns the name stored on the
				// server.
				assertEquals("remote listing",
						service.getProcessManager().getTemplateManager().getTemplateReference(service.getSessionToken(), template.getID()).getName());
				// The full list of template IDs fetched through the proxy contains the stored ID
				// as well.
				assertTrue(service.getProcessManager().getTemplateManager().getAllTemplateIDs(service.getSessionToken()).contains(template.getID()));
			}
		}
	}

	@Test
	void theLogInDialoguesHandlersAreCalledBackByTheServer() throws Exception
	{
		String port = freePort();
		// Both platforms are opened in one try, so they are closed in reverse order: the client
		// first.
		try (TestPlatform server = TestPlatform.start(dir.resolve("server"), Map.of("ConfigurationManager.confVar.NettyPort", port));
				TestPlatform client = TestPlatform.start(CLIENT_CONF, dir.resolve("client"), Map.of("ConfigurationManager.confVar.ServerPort", port)))
		{
			// the two steps of LoginDialogue.authenticate with its handlers, the client's name of the application
			AdministrationService service = (AdministrationService) client.getClientService();
			Authentication authentication = service.getAuthentication();
			// The password goes as UTF-8 bytes, matching the mechanism name "UTF-8_PASSWORD" given
			// in both calls below.
			byte[] password = "password".getBytes(StandardCharsets.UTF_8);
			String app = "de.bellero.adept2.app.client";
			// First step: the handler supplies user name and application name, and the server
			// returns the qualified agents of that user.
			List<QualifiedAgent> qas = authentication.authenticate("UTF-8_PASSWORD", password, new NameAppNameHandler("automaticclient", app));
			// The user has exactly one agent, at org position 9, the position the other tests pass
			// directly.
			assertEquals(List.of(9L), qas.stream().map(QualifiedAgent::getOrgPositionID).toList());
			// Second step: the agents from the first step, the application name and a session ID
			// go back in a second handler, which the server calls back.
			ClientSessionFactory[] csfs = authentication.authenticateCombined("UTF-8_PASSWORD", password,
					new NameOrgPosSesIDAppNameHandler(qas, app, "session-1"));
			assertEquals(1, csfs.length);
			// The session ID the client chose reappears in the authenticated agent's qualified
			// agent.
			assertEquals("session-1", csfs[0].getAuthenticatedAgent().getQualifiedAgent().getUserSessionID());
			service.setAuthenticatedAgents(csfs);
			// After setAuthenticatedAgents the active agent is the user who signed in.
			assertEquals("automaticclient", service.getActiveAgent().getQualifiedAgent().getAgentUserName());

			// a wrong password gets the security manager's own exception
			assertThrows(AuthenticationException.class, () -> authentication.authenticate("UTF-8_PASSWORD",
					"wrong".getBytes(StandardCharsets.UTF_8), new NameAppNameHandler("automaticclient", app)));
		}
	}

	@Test
	void theClientHasTheServicesOfTheEclipseClientsAndStartsWorkItemsOnItsRuntimeManager() throws Exception
	{
		String port = freePort();
		try (TestPlatform server = TestPlatform.start(dir.resolve("server"), Map.of("ConfigurationManager.confVar.NettyPort", port));
				TestPlatform client = TestPlatform.start(CLIENT_CONF, dir.resolve("client"), Map.of("ConfigurationManager.confVar.ServerPort", port)))
		{
			// Cast to ADEPT2ClientService rather than AdministrationService, because the GUI
			// manager, update manager and remote starting calls below belong to it.
			ADEPT2ClientService service = (ADEPT2ClientService) client.getClientService();
			service.setAuthenticatedAgents(new ClientSessionFactory[] { service.getAuthentication().authenticate("automaticclient", 9L, "password") });
			// the views' GUI manager, the change operations view's update manager, the form designer's servlet service
			assertInstanceOf(EclipseGUIManager2.class, service.getGUIManager());
			assertInstanceOf(DefaultUpdateManager.class, service.getUpdateManager());
			// The service is looked up by its type name "ServletService" and the expected
			// interface.
			assertInstanceOf(JettyServletService.class, service.getServiceOfType(service.getSessionToken(), "ServletService", ServletService.class));
			// the worklist's start action (StartAction) gets a work item's starting from the client's runtime manager
			for (String context : new String[] { "NullContext", "HTMLContext" })
			{
				// The reference uses random IDs, so no matching instance exists anywhere. The test
				// expects a starting for both contexts regardless.
				Pair<SynchronousActivityStarting, Boolean> starting = service.getRemoteSynchronousActivityStarting(new ADEPT2ActivityReference(
						UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 1, 0, "de.bellero.tools.Wait", context, new URI[0], null, Map.of(), false));
				// The context is passed as the failure message, so a failure names the context
				// that broke.
				assertNotNull(starting.getFirst(), context);
				assertTrue(starting.getSecond(), context);
			}
			// The remote GUI manager is the same object as the local one.
			assertSame(service.getGUIManager(), service.getRemoteGUIManager());
		}
	}

	@Test
	void aClientWhoseServerDoesNotListenEndsWithItsGlobalRegistryNotKnown() throws Exception
	{
		// the client as the programs start it, from conf/client, before any licence check
		String port = freePort();
		// Uses the arflow.* system properties the programs read, not the
		// ConfigurationManager.confVar overrides of TestPlatform. Logs and data both go to the
		// temporary directory.
		Map<String, String> properties = Map.of("arflow.confdir", CLIENT_CONF.getParent().toAbsolutePath().toString(), "arflow.logdir",
				dir.toString(), "arflow.datadir", dir.toString(), "arflow.confVar.ServerPort", port);
		// Nothing listens on the port, so the constructor must throw. The preemptive 120-second
		// limit turns a hanging connection attempt into a failure instead of a blocked build.
		ServiceNotKnownException snke = assertTimeoutPreemptively(Duration.ofSeconds(120),
				() -> assertThrows(ServiceNotKnownException.class, () -> new BelleRoPlatform(new SystemPropertyProvider(properties))));
		assertTrue(snke.getMessage().contains("nettyc://127.0.0.1:" + port + "/GlobalRegistry/GlobalRegistry"), snke.getMessage());
		// The connection failure is kept as the cause.
		assertInstanceOf(ServiceConnectionException.class, snke.getCause());
	}

	/**
	 * Logs the service user in as the consoles do.
	 */
	private static AdministrationService logIn(TestPlatform platform) throws Exception
	{
		// Reads the service user's name, org position and password from the platform's root
		// configuration.
		AdministrationService service = (AdministrationService) platform.getClientService();
		Configuration conf = platform.getRootConfiguration();
		service.setAuthenticatedAgents(service.getAuthentication().authenticate(conf.getString("ServiceAuthUserName"), conf.getLong("ServiceAuthOrgPosID"),
				ConfigurationTools.parsePassword(conf, "ServiceAuthPassword")));
		// On the server's own platform the process manager is a plain object. Remote tests assert
		// the opposite at the client.
		assertFalse(Proxy.isProxyClass(service.getProcessManager().getClass()));
		return service;
	}

	private static String freePort() throws IOException
	{
		// Port 0 lets the operating system pick any free port. The socket closes on return, so the
		// server can bind the port afterwards.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return String.valueOf(socket.getLocalPort());
		}
	}
}
