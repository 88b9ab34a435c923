package de.bellero.adept2.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.UUIDTools;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A client platform started from the shipped client configuration (<code>conf/client</code>) behind its licence check
 * reaches a server started behind its own from the shipped server configuration, over netty on 127.0.0.1.
 */
class RemoteClientTest
{
	private static final Path CLIENT_CONF = Paths.get("conf", "client", "ADEPT2.properties");

	@TempDir
	Path dir;

	@Test
	void theClientListsTheTemplatesOfTheServerThroughItsRemoteGlobalRegistry() throws Exception
	{
		String port = freePort();
		try (TestPlatform server = TestPlatform.start(dir.resolve("server"), Map.of("ConfigurationManager.confVar.NettyPort", port)))
		{
			AdministrationService local = logIn(server);
			ProcessModelFactory pmf = local.getProcessModelFactory();
			pmf.setCreateChangeable(true);
			ChangeableTemplate template = (ChangeableTemplate) pmf.createNullTemplate(local.getActiveAgent().getQualifiedAgent());
			template.updateID(UUIDTools.createPositiveUUID());
			template.setName("remote listing");
			assertTrue(ProcessManagerTools.templatesStored(local.getProcessManager().getTemplateManager().storeNewTemplate(local.getSessionToken(),
					template, pmf.createDefaultTemplateStatus(template.getID()), new Locale[0]), local.getProcessManager()));

			try (TestPlatform client = TestPlatform.start(CLIENT_CONF, dir.resolve("client"), Map.of("ConfigurationManager.confVar.ServerPort", port)))
			{
				// as InstanceStarter (011_part) logs in, with the agent of the shipped test org
				AdministrationService service = (AdministrationService) client.getClientService();
				service.setAuthenticatedAgents(new ClientSessionFactory[] { service.getAuthentication().authenticate("automaticclient", 9L, "password") });
				assertTrue(Proxy.isProxyClass(service.getProcessManager().getClass()));
				assertEquals("remote listing",
						service.getProcessManager().getTemplateManager().getTemplateReference(service.getSessionToken(), template.getID()).getName());
				assertTrue(service.getProcessManager().getTemplateManager().getAllTemplateIDs(service.getSessionToken()).contains(template.getID()));
			}
		}
	}

	@Test
	void aClientWhoseServerDoesNotListenEndsWithItsGlobalRegistryNotKnown() throws Exception
	{
		// the client as the programs start it, from conf/client, before any licence check
		String port = freePort();
		Map<String, String> properties = Map.of("arflow.confdir", CLIENT_CONF.getParent().toAbsolutePath().toString(), "arflow.logdir",
				dir.toString(), "arflow.datadir", dir.toString(), "arflow.confVar.ServerPort", port);
		ServiceNotKnownException snke = assertTimeoutPreemptively(Duration.ofSeconds(120),
				() -> assertThrows(ServiceNotKnownException.class, () -> new BelleRoPlatform(new SystemPropertyProvider(properties))));
		assertTrue(snke.getMessage().contains("nettyc://127.0.0.1:" + port + "/GlobalRegistry/GlobalRegistry"), snke.getMessage());
		assertInstanceOf(ServiceConnectionException.class, snke.getCause());
	}

	/**
	 * Logs the service user in as the consoles do.
	 */
	private static AdministrationService logIn(TestPlatform platform) throws Exception
	{
		AdministrationService service = (AdministrationService) platform.getClientService();
		Configuration conf = platform.getRootConfiguration();
		service.setAuthenticatedAgents(service.getAuthentication().authenticate(conf.getString("ServiceAuthUserName"), conf.getLong("ServiceAuthOrgPosID"),
				ConfigurationTools.parsePassword(conf, "ServiceAuthPassword")));
		assertFalse(Proxy.isProxyClass(service.getProcessManager().getClass()));
		return service;
	}

	private static String freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return String.valueOf(socket.getLocalPort());
		}
	}
}
