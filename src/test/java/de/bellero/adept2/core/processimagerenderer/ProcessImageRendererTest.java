/*
 * Starts a server platform and a second platform from the renderer's own configuration, each in
 * its own temporary directory. They are linked by a free local port that the server uses as its
 * netty port and the renderer as its server port. Each test asks for pictures through the
 * ProcessImageRenderer service, either deploying a template itself or going through withRenderer,
 * which starts both platforms and hands the job a logged-in administration service. Pictures are
 * checked by decoding the JPEG bytes with ImageIO and probing pixels with dark, run, arrowhead and
 * crossings. Every test is skipped when DISPLAY is unset.
 */
package de.bellero.adept2.core.processimagerenderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.Rectangle;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;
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
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-alone process image renderer (<code>conf/imagerenderer</code>) behind its licence check exports itself over
 * netty to a server behind its own, which finds it through its global registry; it renders a template deployed on the
 * server with the <code>ui.ImageRenderer</code> of its embedded Eclipse platform, each edge of it drawn as a connection of
 * its own; an unknown template or instance is reported as not existing; it serves the picture over REST too. SWT needs a display: run under
 * <code>xvfb-run</code> where there is none.
 */
class ProcessImageRendererTest
{
	/**
	 * A new temporary directory for each test; server and renderer each get a subdirectory of it.
	 */
	@TempDir
	Path dir;

	@Test
	void theRendererRendersADeployedTemplateToAJpegFile() throws Exception
	{
		// assumeTrue skips the test instead of failing it when there is no display.
		assumeTrue(System.getenv("DISPLAY") != null, "SWT needs a display (xvfb-run)");
		// The port is found free and released again before the platforms start; nothing holds it
		// in between.
		String port = freePort();
		try (TestPlatform server = TestPlatform.start(dir.resolve("server"), Map.of("ConfigurationManager.confVar.NettyPort", port)))
		{
			ADEPT2ClientService local = logIn(server);
			// The template is deployed before the renderer starts, so it already exists when the
			// renderer is asked for it.
			Template template = deploy(local);

			// the renderer exports itself over the netty connection and is found at the server
			try (TestPlatform renderer = TestPlatform.start(Paths.get("conf", "imagerenderer", "ADEPT2.properties"), dir.resolve("renderer"),
					Map.of("ConfigurationManager.confVar.ServerPort", port)))
			{
				// The renderer is looked up at the server by its type name, through the server's
				// own client service.
				ProcessImageRenderer pir = local.getServiceOfType(local.getSessionToken(), "ProcessImageRenderer", ProcessImageRenderer.class);
				ProcessImageData image = pir.getTemplate(local.getSessionToken(), template.getID(), null);

				// as the client console writes it
				Path file = dir.resolve(template.getID() + ".jpg");
				// The bytes are written to a file and read back, as the client console does.
				Files.write(file, image.getImage());
				assertEquals("JPEG", image.getType());
				// The first three bytes must be the JPEG start-of-image marker FF D8 followed by
				// the FF of the next marker.
				assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF }, Arrays.copyOf(Files.readAllBytes(file), 3));
				BufferedImage read = ImageIO.read(file.toFile());
				// The size the service reports must match the decoded image.
				assertEquals(image.getImageSize().getWidth(), read.getWidth());
				assertEquals(image.getImageSize().getHeight(), read.getHeight());
				// The lower bounds rule out an empty or nearly empty picture.
				assertTrue(read.getWidth() > 100 && read.getHeight() > 50, read.getWidth() + "x" + read.getHeight());
			}
		}
	}

	@Test
	void aPictureShowsOneConnectionPerEdge() throws Exception
	{
		withRenderer(server ->
		{
			// Start -> compute -> confirm -> End; compute writes the data element that confirm reads
			SessionToken session = server.getSessionToken();
			ProcessModelFactory pmf = server.getProcessModelFactory();
			// setCreateChangeable makes createNullTemplate return a ChangeableTemplate, which the
			// cast on the next line relies on.
			pmf.setCreateChangeable(true);
			ChangeableTemplate t = (ChangeableTemplate) pmf.createNullTemplate(server.getActiveAgent().getQualifiedAgent());
			t.updateID(UUIDTools.createPositiveUUID());
			t.setName("pictured");
			t.startTransaction();
			int amount = InsertDataElement.performOperation(session, t, pmf.createDataElement(Integer.MIN_VALUE, "amount", AdeptDataType.STRING, "",
					null, null, ProcessConstants.IDENTIFIER_NOT_SET, false, false, null, null, null)).getID();
			// Inserting compute between start and end, then confirm between compute and end,
			// yields the chain start, compute, confirm, end.
			Node compute = InsertNode.performOperation(session, t, node(pmf, "compute"), t.getStartNode(), t.getEndNode(), null);
			Node confirm = InsertNode.performOperation(session, t, node(pmf, "confirm"), compute, t.getEndNode(), null);
			// Compute writes "amount" and confirm reads it, which gives the template two data
			// edges to the same element.
			access(session, pmf, t, compute, AccessType.WRITE, amount);
			access(session, pmf, t, confirm, AccessType.READ, amount);
			t.endTransaction();
			// storeNewTemplate's result is checked through templatesStored instead of being
			// ignored.
			assertTrue(ProcessManagerTools.templatesStored(server.getProcessManager().getTemplateManager().storeNewTemplate(session, t,
					pmf.createDefaultTemplateStatus(t.getID()), new Locale[0]), server.getProcessManager()));

			ProcessImageData image = server.getProcessImageRenderer().getTemplate(session, t.getID(), null);
			BufferedImage read = ImageIO.read(new ByteArrayInputStream(image.getImage()));
			// Node areas are keyed by node ID, as the lookups below use them.
			Map<Integer, Rectangle> nodes = image.getNodeArea();
			// each control edge ends in its own arrowhead at its target's box (equal edges were drawn as one line from
			// Start to End)
			for (Node target : new Node[] { compute, confirm, t.getEndNode() })
			{
				// A single line passing the box gives a run height of about 1, so 4 or more means
				// an arrowhead was drawn.
				int height = arrowhead(read, nodes.get(target.getID()));
				assertTrue(height >= 4, target.getName() + ": " + height);
			}
			// both data edges run between the data element and the nodes
			Rectangle data = image.getDataElementArea().get(amount);
			Rectangle from = nodes.get(compute.getID());
			Rectangle to = nodes.get(confirm.getID());
			// Scans the rows from the bottom of the data element's box down to the top of
			// compute's box, across columns from compute's left edge to confirm's right edge. The
			// most separate dark runs in any one row must be exactly two.
			assertEquals(2, crossings(read, from.getX(), to.getX() + to.getWidth(), data.getY() + data.getHeight(), from.getY()));
		});
	}

	@Test
	void anUnknownTemplateOrInstanceIsNotExisting() throws Exception
	{
		withRenderer(server ->
		{
			// as the renderer console renders "render template|instance <UUID>": it prints "... not existing." for an
			// IllegalArgumentException, its usage text for any other exception
			ProcessImageRenderer renderer = server.getProcessImageRenderer();
			UUID unknown = UUID.randomUUID();
			// The message names the unknown ID, once for templates and once for instances.
			assertEquals("Template with ID '" + unknown + "' does not exist!",
					assertThrows(IllegalArgumentException.class, () -> renderer.getTemplate(server.getSessionToken(), unknown, null)).getMessage());
			assertEquals("Instance with ID '" + unknown + "' does not exist!",
					assertThrows(IllegalArgumentException.class, () -> renderer.getInstance(server.getSessionToken(), unknown, null)).getMessage());
		});
	}

	@Test
	void theRendererServesTheImageOfADeployedTemplateOverRest() throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null, "SWT needs a display (xvfb-run)");
		// Three free ports: one for netty between the platforms and one HTTP port for each of
		// them.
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
				// Logs the service user in at the server by a form PUT. The JSON answer carries
				// the security token that the next request sends.
				HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + serverHttp
						+ "/BelleRoREST/OrgModelManager/OrgModelManager/GlobalSecurityManager/authentication-cookie"))
						.header("Content-Type", "application/x-www-form-urlencoded")
						.PUT(BodyPublishers.ofString("userName=system&orgPosId=-2&password=password&callerUri=http://127.0.0.1/client")).build(),
						BodyHandlers.ofString());
				assertEquals(200, r.statusCode(), r.body());
				ObjectMapper json = new ObjectMapper();
				// The renderer's REST path ends in the template ID. The caller URI header repeats
				// the callerUri given at login.
				r = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + rendererHttp
						+ "/BelleRoREST/ProcessImageRenderer/ProcessImageRenderer/template/" + template.getID()))
						.headers("x-AF-Security-Token", json.readTree(r.body()).get("token").asText(), "x-AF-Caller-URI", "http://127.0.0.1/client")
						.build(), BodyHandlers.ofString());
				assertEquals(200, r.statusCode(), r.body());
				JsonNode image = json.readTree(r.body());
				assertEquals("JPEG", image.get("type").asText());
				// binaryValue decodes the base64 text of the "image" field back into the JPEG
				// bytes.
				BufferedImage read = ImageIO.read(new ByteArrayInputStream(image.get("image").binaryValue()));
				assertEquals(image.at("/imageSize/width").asInt(), read.getWidth());
				assertTrue(read.getWidth() > 100 && read.getHeight() > 50, read.getWidth() + "x" + read.getHeight());
			}
		}
	}

	private static String freePort() throws IOException
	{
		// Port 0 lets the operating system choose a free port. The socket closes on return, so the
		// port is free but not reserved.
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
		// Needed for the cast to ChangeableTemplate on the next line.
		pmf.setCreateChangeable(true);
		ChangeableTemplate template = (ChangeableTemplate) pmf.createNullTemplate(local.getActiveAgent().getQualifiedAgent());
		// Gives the template a new positive UUID before it is stored.
		template.updateID(UUIDTools.createPositiveUUID());
		template.setName("rendered");
		assertTrue(ProcessManagerTools.templatesStored(local.getProcessManager().getTemplateManager().storeNewTemplate(local.getSessionToken(),
				template, pmf.createDefaultTemplateStatus(template.getID()), new Locale[0]), local.getProcessManager()));
		return template;
	}

	/** What a test does with the server, its service user logged in. */
	interface Job
	{
		void run(AdministrationService server) throws Exception;
	}

	/**
	 * Starts a server and the stand-alone renderer that exports itself to it, and runs the job.
	 */
	private void withRenderer(Job job) throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null, "SWT needs a display (xvfb-run)");
		String port = freePort();
		// Both platforms start in one try, so they are closed in reverse order: the renderer
		// first, then the server.
		try (TestPlatform server = TestPlatform.start(dir.resolve("server"), Map.of("ConfigurationManager.confVar.NettyPort", port));
				TestPlatform renderer = TestPlatform.start(Paths.get("conf", "imagerenderer", "ADEPT2.properties"), dir.resolve("renderer"),
						Map.of("ConfigurationManager.confVar.ServerPort", port)))
		{
			// The job gets the administration service logged in by TestTemplates, not by the local
			// logIn below.
			job.run(TestTemplates.logIn(server));
		}
	}

	/** An activity node for everybody, without activity. */
	private static Node node(ProcessModelFactory pmf, String name)
	{
		// "Agent()" is the staff assignment rule; the many nulls leave the node without an
		// activity.
		return pmf.createNode(Integer.MIN_VALUE, name, "", "Agent()", null, false, null, null, null, null, null, null, null, null);
	}

	/** Assigns the node an activity that reads or writes the data element through its parameter. */
	private static void access(SessionToken session, ProcessModelFactory pmf, ChangeableTemplate t, Node node, AccessType type, int dataElement)
	{
		// The parameter has the same name and type, STRING, as the data element it is bound to.
		ProcessModelParameter p = pmf.createProcessModelParameter("amount", "", AdeptDataType.STRING, null, ProcessConstants.IDENTIFIER_NOT_SET,
				false, false, false, null, pmf.createConfiguration(null), null, null);
		// READ puts the parameter into the input set and WRITE into the output set; the other set
		// stays empty.
		Set<ProcessModelParameter> in = type == AccessType.READ ? Set.of(p) : Set.of();
		Set<ProcessModelParameter> out = type == AccessType.WRITE ? Set.of(p) : Set.of();
		Activity activity = pmf.createActivity(UUIDTools.createPositiveUUID(), "NULL", "run", "default", node.getName(), "", "NULL", null,
				ClassLoaderUsage.PLATFORM, null, "NullContext", new ExecutionControlProperties(false, false, false), false, false, null, null,
				pmf.createConfiguration(null), pmf.createConfiguration(null), ParameterChangePolicy.GENERIC, in, out, null, null);
		// Binds the parameter to the data element's ID under the given access type, which creates
		// the data edge.
		AssignExecutableBusinessProcess.performOperation(session, t, t.getNode(node.getID()), activity, Map.of(), Map.of(type, Map.of(p, dataElement)));
	}

	/** Whether the pixel is dark: lines, arrowheads and box sides are drawn dark on a light background. */
	private static boolean dark(BufferedImage image, int x, int y)
	{
		int rgb = image.getRGB(x, y);
		// Sums the red, green and blue bytes and ignores alpha. The pixel is dark when the average
		// is below 128, so (128, 128, 128) sums to 384 and counts as light.
		return (rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF) < 3 * 128;
	}

	/** The longest run of dark pixels in the column within 8 pixels of the row. */
	private static int run(BufferedImage image, int x, int row)
	{
		int ret = 0;
		// Scans the 17 rows from row - 8 to row + 8, resetting the run on every light pixel, so
		// the result is 0 to 17. The row must stay 8 pixels inside the image, because getRGB
		// throws outside it.
		for (int y = row - 8, run = 0; y <= row + 8; y++)
		{
			run = dark(image, x, y) ? run + 1 : 0;
			ret = Math.max(ret, run);
		}
		return ret;
	}

	/**
	 * The height of what ends at the left side of the node's box on its middle row: an arrowhead is several pixels
	 * high, a line passing by one.
	 */
	private static int arrowhead(BufferedImage image, Rectangle node)
	{
		// The probe row is the vertical middle of the box.
		int row = node.getY() + node.getHeight() / 2;
		// the box's left side is dark over the whole run
		int side = node.getX();
		// Moves right from the box's x until a column is dark over all 17 probed rows, which is
		// the box's side. If none is found, it stops at the box's right edge.
		while (side < node.getX() + node.getWidth() && run(image, side, row) < 17)
		{
			side++;
		}
		int ret = 0;
		// Of the 8 columns left of the side, the tallest dark run is taken. A passing line gives
		// 1; an arrowhead seven pixels high gives 7.
		for (int x = side - 8; x < side; x++)
		{
			ret = Math.max(ret, run(image, x, row));
		}
		return ret;
	}

	/** The most lines that cross one of the rows between the columns. */
	private static int crossings(BufferedImage image, int fromX, int toX, int fromY, int toY)
	{
		int ret = 0;
		for (int y = fromY; y < toY; y++)
		{
			int lines = 0;
			for (int x = fromX; x < toX; x++)
			{
				// A run is counted where a dark pixel has a light left neighbour. A row reading
				// light, dark, dark, light, dark counts 2. At fromX the column left of it is read
				// too.
				lines += dark(image, x, y) && !dark(image, x - 1, y) ? 1 : 0;
			}
			ret = Math.max(ret, lines);
		}
		return ret;
	}

	/**
	 * Logs the service user in as the consoles do.
	 */
	private static ADEPT2ClientService logIn(TestPlatform platform) throws Exception
	{
		ADEPT2ClientService service = (ADEPT2ClientService) platform.getClientService();
		Configuration conf = platform.getRootConfiguration();
		// User name, org position ID and password of the service user come from the platform's
		// root configuration. The password is read through ConfigurationTools.parsePassword.
		service.setAuthenticatedAgents(service.getAuthentication().authenticate(conf.getString("ServiceAuthUserName"), conf.getLong("ServiceAuthOrgPosID"),
				ConfigurationTools.parsePassword(conf, "ServiceAuthPassword")));
		return service;
	}
}
