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
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.UUIDTools;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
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
 * server with the <code>ui.ImageRenderer</code> of its embedded Eclipse platform. SWT needs a display: run under
 * <code>xvfb-run</code> where there is none.
 */
class ProcessImageRendererTest
{
	@TempDir
	Path dir;

	@Test
	void theRendererRendersADeployedTemplateToAJpegFile() throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null, "SWT needs a display (xvfb-run)");
		String port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = String.valueOf(socket.getLocalPort());
		}
		try (TestPlatform server = TestPlatform.start(dir.resolve("server"), Map.of("ConfigurationManager.confVar.NettyPort", port)))
		{
			ADEPT2ClientService local = logIn(server);
			ProcessModelFactory pmf = local.getProcessModelFactory();
			pmf.setCreateChangeable(true);
			ChangeableTemplate template = (ChangeableTemplate) pmf.createNullTemplate(local.getActiveAgent().getQualifiedAgent());
			template.updateID(UUIDTools.createPositiveUUID());
			template.setName("rendered");
			assertTrue(ProcessManagerTools.templatesStored(local.getProcessManager().getTemplateManager().storeNewTemplate(local.getSessionToken(),
					template, pmf.createDefaultTemplateStatus(template.getID()), new Locale[0]), local.getProcessManager()));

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
