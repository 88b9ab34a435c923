/*
 * Runs several shipped activities on one platform shared by the whole class. startPlatform starts
 * it with an automatic client and a servlet service on a free port. It then logs in and caches the
 * session, activity repository and factory in static fields, and stopPlatform terminates the
 * platform after all tests. Each test builds a template of automatic nodes with after and provide
 * and binds activity parameters to data elements. It then starts an instance, waits for the end
 * node and checks data values or external effects. The static fields are valid only between these
 * two lifecycle methods.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.runtimemanager.defaultimplementation.InstanceExecutionTest.activity;
import static de.bellero.adept2.core.runtimemanager.defaultimplementation.InstanceExecutionTest.assign;
import static de.bellero.adept2.core.runtimemanager.defaultimplementation.InstanceExecutionTest.await;
import static de.bellero.adept2.core.runtimemanager.defaultimplementation.InstanceExecutionTest.data;
import static de.bellero.adept2.core.runtimemanager.defaultimplementation.InstanceExecutionTest.node;
import static de.bellero.adept2.core.runtimemanager.defaultimplementation.InstanceExecutionTest.param;
import static de.bellero.adept2.core.runtimemanager.defaultimplementation.InstanceExecutionTest.template;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.ilm.ws.soap.core.orgmodelmanager.OrgModelManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence check, the shipped bundle's FTP, OCR, web-service and asynchronous EXE form activities: the
 * server's automatic client runs them through the runtime manager. The FTP upload reaches a local FTP server, the OCR
 * reads the MRZ of a rendered image twice in a row, a JAX-WS activity calls an operation of a WSDL the server serves,
 * and the asynchronous EXE form passes the template check with the GUI context of its bundle entry.
 */
class ShippedComponentsRunTest
{
	/**
	 * Static so that it already exists for the BeforeAll method; tests share it and use separate
	 * subfolders or file names.
	 */
	@TempDir
	static Path dir;

	static TestPlatform platform;

	static AdministrationService service;

	static SessionToken session;

	static ActivityRepository ar;

	static ProcessModelFactory pmf;

	/**
	 * Chosen in startPlatform and reused by the JAX-WS test to build the service URL.
	 */
	static int servletPort;

	@BeforeAll
	static void startPlatform() throws Exception
	{
		// The port is chosen before the platform starts; the automatic client settings are copied
		// into a HashMap so the servlet port key can be added.
		servletPort = freePort();
		Map<String, String> settings = new HashMap<>(InstanceExecutionTest.automaticClient());
		settings.put("ServletService.Port", Integer.toString(servletPort));
		platform = TestPlatform.start(dir.resolve("server"), settings);
		service = TestTemplates.logIn(platform);
		session = service.getSessionToken();
		ar = ((ServiceAccess) service).getServiceOfType(session, "ActivityRepository", ActivityRepository.class);
		pmf = service.getProcessModelFactory();
	}

	@AfterAll
	static void stopPlatform()
	{
		// Called once after all tests, because every test uses the same platform.
		platform.terminate();
	}

	static int freePort() throws Exception
	{
		// Port 0 makes the system pick a free port, which is released on return; it is free when
		// chosen but not reserved.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/** A node of the automatic client after the given one. */
	static Node after(ChangeableTemplate t, Node pred, String name)
	{
		// The new node always goes between pred and the end node, so passing the previous node
		// builds a sequence in call order.
		return InsertNode.performOperation(session, t, node(pmf, Integer.MIN_VALUE, name), pred, t.getEndNode(), null);
	}

	/** A value-providing activity that writes the value to the data element. */
	static void provide(ChangeableTemplate t, Node node, String name, AdeptDataType type, int element, String value)
	{
		// The written value comes from the output parameter's DefaultParameterValue configuration;
		// the activity has no inputs.
		assign(session, t, node, activity(pmf, ar, session, "de.bellero.tools.ValueProvidingEnvironment", "Value Providing", conf(),
				Map.of(), Map.of(param(pmf, name, type, conf("DefaultParameterValue", value)), element)));
	}

	@Test
	void ftpUploadReachesALocalFtpServer() throws Exception
	{
		// The FTP user's home folder, where the uploaded files are checked.
		Path home = Files.createDirectories(dir.resolve("ftp"));
		Path local = Files.write(dir.resolve("order.txt"), "order 4711".getBytes(StandardCharsets.UTF_8));
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// The server listens only on the loopback address, on a free port.
		listener.setServerAddress("127.0.0.1");
		int port = freePort();
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("clerk");
		user.setPassword("clerk-secret");
		user.setHomeDirectory(home.toString());
		// WritePermission lets this user store files; without it the uploads would be refused.
		user.setAuthorities(List.of(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		// Started before the template runs and stopped in finally whatever the outcome.
		server.start();
		try
		{
			ChangeableTemplate t = template(service, "upload");
			int note = data(session, pmf, t, "note", AdeptDataType.STRING);
			Node provide = after(t, t.getStartNode(), "provide");
			Node upload = after(t, provide, "upload");
			provide(t, provide, "note", AdeptDataType.STRING, note, "deliver on Monday");
			// the configured local file and the input parameter, each to its remote file
			assign(session, t, upload, activity(pmf, ar, session, "de.bellero.tools.net.FTP", "Upload",
					conf("RemoteHost", "127.0.0.1", "RemotePort", Integer.toString(port), "UserName", "clerk", "Password", "clerk-secret",
							"LocalFile", local.toString(), "RemoteFile", "order.txt"),
					Map.of(param(pmf, "note", AdeptDataType.STRING, conf("RemoteFile", "note.txt")), note), Map.of()));
			// The instance is started and awaited in one step; the end node completes only after
			// provide and upload have both run.
			await(service, TestTemplates.start(service, t), t.getEndNode().getID(), NodeState.NS_COMPLETED);
			// The configured local file must arrive byte for byte, and the input parameter's value
			// arrives as the text of its own RemoteFile.
			assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(home.resolve("order.txt")));
			assertEquals("deliver on Monday", Files.readString(home.resolve("note.txt")));
		}
		finally
		{
			server.stop();
		}
	}

	/** The machine readable zone (ICAO 9303 TD3) of a passport, with valid check digits. */
	static final String[] MRZ = { "P<D<<MUSTERMANN<<ERIKA<GABRIELE<CHARLOTTE<<<", "C4H7KL2M92D<<8312158F2911272K7H3M9Q2R5T4W676" };

	@Test
	void ocrReadsTheMrzOfARenderedImageTwiceInARow() throws Exception
	{
		// black monospaced text on white, as the zone is printed in OCR-B
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 32);
		// A 1×1 image only supplies graphics for measuring the font, so the real image can be
		// sized to the text.
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
		// The width is the first line's width plus a 40-pixel margin on each side, and the height
		// is two line heights plus the same margins.
		BufferedImage image = new BufferedImage(metrics.stringWidth(MRZ[0]) + 80, 2 * metrics.getHeight() + 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// The new image starts black, so it is filled white before the text is drawn in black.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		for (int i = 0; i < MRZ.length; i++)
		{
			// The first baseline lies at 40 plus the ascent, which makes the top margin 40; each
			// further line sits one font height lower.
			g.drawString(MRZ[i], 40, 40 + metrics.getAscent() + i * metrics.getHeight());
		}
		Path png = dir.resolve("passport.png");
		// Written as a file because the provide node hands the OCR activities its file URI.
		ImageIO.write(image, "png", png.toFile());

		ChangeableTemplate t = template(service, "passport");
		int uri = data(session, pmf, t, "image", AdeptDataType.URI);
		int surname = data(session, pmf, t, "surname", AdeptDataType.STRING);
		int number = data(session, pmf, t, "number", AdeptDataType.STRING);
		int given = data(session, pmf, t, "given", AdeptDataType.STRING);
		int birth = data(session, pmf, t, "birth", AdeptDataType.DATE);
		Node provide = after(t, t.getStartNode(), "provide");
		// Two OCR nodes read the same image one after the other, which checks that the component
		// also works on its second run.
		Node first = after(t, provide, "first");
		Node second = after(t, first, "second");
		provide(t, provide, "image", AdeptDataType.URI, uri, png.toUri().toString());
		// The first run writes the surname and the document number.
		assign(session, t, first, activity(pmf, ar, session, "de.bellero.tools.OCR", "MRZ OCR", conf(),
				Map.of(param(pmf, "Image", AdeptDataType.URI, null), uri),
				Map.of(param(pmf, "Surname", AdeptDataType.STRING, null), surname, param(pmf, "DocumentNumber", AdeptDataType.STRING, null), number)));
		// The second run writes the given names and the date of birth.
		assign(session, t, second, activity(pmf, ar, session, "de.bellero.tools.OCR", "MRZ OCR", conf(),
				Map.of(param(pmf, "Image", AdeptDataType.URI, null), uri),
				Map.of(param(pmf, "GivenNames", AdeptDataType.STRING, null), given, param(pmf, "DateOfBirth", AdeptDataType.DATE, null), birth)));
		UUID instanceID = TestTemplates.start(service, t);
		await(service, instanceID, t.getEndNode().getID(), NodeState.NS_COMPLETED);
		ProcessUnawareAccess values = InstanceExecutionTest.data(service);
		assertEquals("MUSTERMANN", values.retrieveLatestStringValue(session, instanceID, surname));
		assertEquals("C4H7KL2M9", values.retrieveLatestStringValue(session, instanceID, number));
		assertEquals("ERIKA GABRIELE CHARLOTTE", values.retrieveLatestStringValue(session, instanceID, given));
		// The stored date is converted to a LocalDate in UTC before it is compared.
		assertEquals(LocalDate.of(1983, 12, 15),
				values.retrieveLatestDateValue(session, instanceID, birth).toInstant().atZone(ZoneOffset.UTC).toLocalDate());
	}

	/**
	 * The client stub of the org model manager's SOAP service as a WSDL importer makes it: the service class, its
	 * port and the port's interface (the server's own).
	 */
	@WebServiceClient(name = "OrgModelManager", targetNamespace = OrgModelManagerClient.NS)
	public static class OrgModelManagerClient extends Service
	{
		/**
		 * Used both in the annotation and for the port's QName, so the two always agree.
		 */
		static final String NS = "http://bellero.de/ilm/ws/soap/core/orgmodelmanager";

		public OrgModelManagerClient(URL wsdlLocation, QName serviceName)
		{
			super(wsdlLocation, serviceName);
		}

		/**
		 * The activity below names this class and this port name, and the port's interface
		 * provides the ping operation it calls.
		 */
		@WebEndpoint(name = "OrgModelManagerSOAPPort")
		public OrgModelManager getOrgModelManagerSOAPPort()
		{
			// The port is looked up by its QName in NS; the WSDL location and the service name
			// come from the constructor.
			return super.getPort(new QName(NS, "OrgModelManagerSOAPPort"), OrgModelManager.class);
		}
	}

	@Test
	void jaxWsActivityCallsAnOperationOfAServedWsdlAndWritesItsAnswer() throws Exception
	{
		ChangeableTemplate t = template(service, "ping");
		int answer = data(session, pmf, t, "answer", AdeptDataType.INTEGER);
		Node call = after(t, t.getStartNode(), "call");
		// ServiceClassName, PortName and OperationName refer to the stub class, its WebEndpoint
		// name and an operation of its interface; the URL targets the servlet service on
		// servletPort.
		assign(session, t, call, activity(pmf, ar, session, "de.bellero.webservice.JaxWS", "Generic WebService Operation",
				conf("ServiceClassName", OrgModelManagerClient.class.getName(), "PortName", "OrgModelManagerSOAPPort", "OperationName", "ping",
						"WebServiceURL", "http://127.0.0.1:" + servletPort + "/BelleRoSOAP/OrgModelManager/OrgModelManager/OrgModelManager"),
				Map.of(), Map.of(param(pmf, "result", AdeptDataType.INTEGER, conf("position", "1")), answer)));
		UUID instanceID = TestTemplates.start(service, t);
		// The expected value is taken from the org model manager's own ping through the client
		// service.
		await(service, instanceID, t.getEndNode().getID(), NodeState.NS_COMPLETED);
		// the org model manager's answer to ping
		assertEquals(service.getOrgModelManager().ping(), InstanceExecutionTest.data(service).retrieveLatestIntegerValue(session, instanceID, answer));
	}

	@Test
	void asynchronousExeFormPassesTheTemplateCheckWithItsShippedGuiContext() throws Exception
	{
		ChangeableTemplate t = template(service, "form");
		// The node's agent is a staff assignment expression instead of the automatic client, and
		// the template is only stored here, never started.
		Node form = InsertNode.performOperation(session, t,
				pmf.createNode(Integer.MIN_VALUE, "form", "", "Agent(userName='meier')", null, false, null, null, null, null, null, null, null, null),
				t.getStartNode(), t.getEndNode(), null);
		assign(session, t, form, activity(pmf, ar, session, "de.bellero.exe.AsyncExeForm", "Asynchronous EXE Form",
				conf("CommandURI", "file:///bin/true", "CommandLineArguments", ""), Map.of(), Map.of()));
		// The transaction is ended before storeNewTemplate runs the template check.
		t.endTransaction();
		CheckReport report = service.getProcessManager().getTemplateManager().storeNewTemplate(session, t, pmf.createDefaultTemplateStatus(t.getID()),
				new Locale[0]);
		// templatesStored decides from the report, and the report's summary becomes the failure
		// message.
		assertTrue(ProcessManagerTools.templatesStored(report, service.getProcessManager()), report.getReportSummary());
	}
}
