package de.bellero.adept2.core.processimagerenderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.UUIDTools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-alone process image renderer (<code>conf/imagerenderer</code>) behind its licence check exports itself over
 * netty to a server behind its own, which finds it through its global registry; it renders a template deployed on the
 * server with the <code>ui.ImageRenderer</code> of its embedded Eclipse platform, and serves the picture over REST too.
 * SWT needs a display: run under <code>xvfb-run</code> where there is none.
 */
class ProcessImageRendererTest
{
	@TempDir
	Path dir;

	@Test
	void theRendererRendersADeployedTemplateToAJpegFile() throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null, "SWT needs a display (xvfb-run)");
		String port = freePort();
		try (TestPlatform server = TestPlatform.start(dir.resolve("server"), Map.of("ConfigurationManager.confVar.NettyPort", port)))
		{
			ADEPT2ClientService local = logIn(server);
			Template template = deploy(local);

			// the renderer exports itself over the netty connection and is found at the server
			try (TestPlatform renderer = TestPlatform.start(Paths.get("conf", "imagerenderer", "ADEPT2.properties"), dir.resolve("renderer"),
					Map.of("ConfigurationManager.confVar.ServerPort", port)))
			{
				ProcessImageRenderer pir = local.getServiceOfType(local.getSessionToken(), "ProcessImageRenderer", ProcessImageRenderer.class);
				ProcessImageData image = pir.getTemplate(local.getSessionToken(), template.getID(), null);

				// as the client console writes it
				Path file = dir.resolve(template.getID() + ".jpg");
				Files.write(file, image.getImage());
				assertEquals("JPEG", image.getType());
				assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF }, Arrays.copyOf(Files.readAllBytes(file), 3));
				BufferedImage read = ImageIO.read(file.toFile());
				assertEquals(image.getImageSize().getWidth(), read.getWidth());
				assertEquals(image.getImageSize().getHeight(), read.getHeight());
				assertTrue(read.getWidth() > 100 && read.getHeight() > 50, read.getWidth() + "x" + read.getHeight());
			}
		}
	}

	@Test
	void theRendererServesTheImageOfADeployedTemplateOverRest() throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null, "SWT needs a display (xvfb-run)");
		String port = freePort();
		String serverHttp = freePort();
		String rendererHttp = freePort();
		try (TestPlatform server = TestPlatform.start(dir.resolve("server"), Map.of("ConfigurationManager.confVar.NettyPort", port,
				"ServletService.Port", serverHttp)))
		{
			Template template = deploy(logIn(server));
			try (TestPlatform renderer = TestPlatform.start(Paths.get("conf", "imagerenderer", "ADEPT2.properties"), dir.resolve("renderer"),
					Map.of("ConfigurationManager.confVar.ServerPort", port, "ServletService.Port", rendererHttp)))
			{
				// the service user logs in at the server over REST and asks the renderer for the template's picture
				HttpClient http = HttpClient.newHttpClient();
				HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + serverHttp
						+ "/BelleRoREST/OrgModelManager/OrgModelManager/GlobalSecurityManager/authentication-cookie"))
						.header("Content-Type", "application/x-www-form-urlencoded")
						.PUT(BodyPublishers.ofString("userName=system&orgPosId=-2&password=password&callerUri=http://127.0.0.1/client")).build(),
						BodyHandlers.ofString());
				assertEquals(200, r.statusCode(), r.body());
				ObjectMapper json = new ObjectMapper();
				r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + rendererHttp
						+ "/BelleRoREST/ProcessImageRenderer/ProcessImageRenderer/template/" + template.getID()))
						.headers("x-AF-Security-Token", json.readTree(r.body()).get("token").asText(), "x-AF-Caller-URI", "http://127.0.0.1/client")
						.build(), BodyHandlers.ofString());
				assertEquals(200, r.statusCode(), r.body());
				JsonNode image = json.readTree(r.body());
				assertEquals("JPEG", image.get("type").asText());
				BufferedImage read = ImageIO.read(new ByteArrayInputStream(image.get("image").binaryValue()));
				assertEquals(image.at("/imageSize/width").asInt(), read.getWidth());
				assertTrue(read.getWidth() > 100 && read.getHeight() > 50, read.getWidth() + "x" + read.getHeight());
			}
		}
	}

	private static String freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return String.valueOf(socket.getLocalPort());
		}
	}

	/**
	 * Deploys an empty template at the server.
	 */
	private static Template deploy(ADEPT2ClientService local) throws Exception
	{
		ProcessModelFactory pmf = local.getProcessModelFactory();
		pmf.setCreateChangeable(true);
		ChangeableTemplate template = (ChangeableTemplate) pmf.createNullTemplate(local.getActiveAgent().getQualifiedAgent());
		template.updateID(UUIDTools.createPositiveUUID());
		template.setName("rendered");
		assertTrue(ProcessManagerTools.templatesStored(local.getProcessManager().getTemplateManager().storeNewTemplate(local.getSessionToken(),
				template, pmf.createDefaultTemplateStatus(template.getID()), new Locale[0]), local.getProcessManager()));
		return template;
	}

	/**
	 * Logs the service user in as the consoles do.
	 */
	private static ADEPT2ClientService logIn(TestPlatform platform) throws Exception
	{
		ADEPT2ClientService service = (ADEPT2ClientService) platform.getClientService();
		Configuration conf = platform.getRootConfiguration();
		service.setAuthenticatedAgents(service.getAuthentication().authenticate(conf.getString("ServiceAuthUserName"), conf.getLong("ServiceAuthOrgPosID"),
				ConfigurationTools.parsePassword(conf, "ServiceAuthPassword")));
		return service;
	}
}
