/*
 * Runs instances whose middle activity is a browser GUI staffed to agent 'meier', on a test
 * platform whose server also starts an automatic client. The automatic client runs the other
 * activities. The test waits until meier's node is activated, logs meier in and starts his
 * activity synchronously. It then passes the returned GUI context through the netty object encoder
 * and decoder, as a remote client would receive it. The page at the context's URL is fetched and
 * posted over plain HTTP, and the instance is polled until its end node completes; then the data
 * elements and the written file are checked.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.communication.netty.serialisation.OosObjectDecoder;
import de.bellero.adept2.base.communication.netty.serialisation.OosObjectEncoder;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;
import de.bellero.adept2.ui.htmlgui.URLContext;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The browser activities of the shipped bundle in an instance behind the licence check: 'meier' starts his activity
 * synchronously at the server's runtime manager and receives its GUI context as a client does, through the framing of
 * the netty connection; the page at the address it carries is fetched and sent there, and the instance goes on with
 * the sent values. The automatic client runs the activities around it: a script gives the web form its input; the
 * file component reads the PDF that the review shows in its frame and writes the remark sent with it to a file.
 */
class BrowserActivitiesRunTest
{
	/**
	 * The staff assignment rule that meierNode gives its nodes, staffing them to the agent
	 * 'meier'.
	 */
	static final String MEIER = "Agent(userName='meier')";

	/**
	 * JUnit creates this directory for each test and deletes it afterwards; the first test uses it
	 * as platform directory and as the web form's DataDir.
	 */
	@TempDir
	Path dir;

	/**
	 * The instance runs script, then meier's web form, then end: the script writes 'Gretchen' to
	 * name, the form shows it and writes the posted amount back to amount.
	 */
	@Test
	void webFormIsSentAtTheAddressItsClientReceivesAndTheInstanceGoesOnWithItsValues() throws Exception
	{
		try (TestPlatform platform = TestPlatform.start(dir, InstanceExecutionTest.automaticClient()))
		{
			AdministrationService admin = TestTemplates.logIn(platform);
			SessionToken session = admin.getSessionToken();
			ActivityRepository ar = ((ServiceAccess) admin).getServiceOfType(session, "ActivityRepository", ActivityRepository.class);
			ProcessModelFactory pmf = admin.getProcessModelFactory();
			ChangeableTemplate t = InstanceExecutionTest.template(admin, "webform");
			int name = InstanceExecutionTest.data(session, pmf, t, "name", AdeptDataType.STRING);
			int amount = InstanceExecutionTest.data(session, pmf, t, "amount", AdeptDataType.INTEGER);
			// Each new node goes between the previous node and the end node, so the order becomes
			// start, script, form, end.
			Node script = InsertNode.performOperation(session, t, InstanceExecutionTest.node(pmf, Integer.MIN_VALUE, "script"), t.getStartNode(),
					t.getEndNode(), null);
			Node form = InsertNode.performOperation(session, t, meierNode(pmf, "form"), script, t.getEndNode(), null);
			InstanceExecutionTest.assign(session, t, script, InstanceExecutionTest.activity(pmf, ar, session, "de.bellero.tools.Scripting", "Scripting",
					conf("ScriptEngine", "javascript", "Script", "$name = 'Gretchen';"), Map.of(),
					Map.of(InstanceExecutionTest.param(pmf, "name", AdeptDataType.STRING, null), name)));
			// The name box only reads the data element name and the amount box only writes amount;
			// an empty variable in textBox means no source or no destination.
			String xmlForm = "<Form><Scripts/><Layout name=\"main\" tab=\"0\">" + textBox("nameBox", "STRING", "name", "")
					+ textBox("amountBox", "INTEGER", "", "amount")
					+ "</Layout><Data><Containers/><ParameterMappings><Input/><Output/></ParameterMappings></Data><JavaScript/><VBScript/></Form>";
			// The form's XML goes into the configuration Base64-encoded from its UTF-8 bytes, and
			// the activity keeps its files under the test directory.
			InstanceExecutionTest.assign(session, t, form, InstanceExecutionTest.activity(pmf, ar, session, "de.bellero.form.WebForm", "Web Form",
					conf("DataDir", dir.toString(), "xmlForm", Base64.getEncoder().encodeToString(xmlForm.getBytes(StandardCharsets.UTF_8))),
					Map.of(InstanceExecutionTest.param(pmf, "name", AdeptDataType.STRING, null), name),
					Map.of(InstanceExecutionTest.param(pmf, "amount", AdeptDataType.INTEGER, null), amount)));
			UUID instanceID = TestTemplates.start(admin, t);

			ADEPT2ClientService meier = logInMeier(platform, admin, instanceID, form);
			// After the netty round trip the GUI context must be a URLContext, and its page is
			// served on the loopback address.
			URL page = ((URLContext) received(meier, instanceID, form)).getURL();
			assertEquals("127.0.0.1", page.getHost());
			// A GET with no fields must answer status 200 with the text box prefilled from name,
			// which the script set to 'Gretchen'.
			String shown = send(page, null);
			assertTrue(shown.startsWith("200:") && shown.contains("value='Gretchen'"), shown);
			// Posting the Send signal with both boxes completes the form; amountBox=12 is written
			// to amount, so 12 is read back once the end node has completed.
			send(page, "UserSignal=Send&nameBox=Gretchen&amountBox=12");
			InstanceExecutionTest.await((AdministrationService) meier, instanceID, t.getEndNode().getID(), NodeState.NS_COMPLETED);
			assertEquals(12, InstanceExecutionTest.data((AdministrationService) meier).retrieveLatestIntegerValue(meier.getSessionToken(), instanceID,
					amount));
		}
	}

	/**
	 * The instance runs read, then meier's review, then write. Read loads the PDF file into the
	 * data element document, the review shows it and returns a remark and an approval, and write
	 * stores the remark in a file.
	 */
	@Test
	void reviewServesTheReadPdfInItsFrameAndItsRemarkIsWrittenToAFile() throws Exception
	{
		// Just a PDF header line and end marker, enough to compare the served frame byte for byte.
		byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
		Path in = Files.write(dir.resolve("order.pdf"), pdf);
		Path out = dir.resolve("remark.txt");
		// The platform lives in a subdirectory so that its files stay apart from order.pdf and
		// remark.txt.
		try (TestPlatform platform = TestPlatform.start(dir.resolve("platform"), InstanceExecutionTest.automaticClient()))
		{
			AdministrationService admin = TestTemplates.logIn(platform);
			SessionToken session = admin.getSessionToken();
			ActivityRepository ar = ((ServiceAccess) admin).getServiceOfType(session, "ActivityRepository", ActivityRepository.class);
			ProcessModelFactory pmf = admin.getProcessModelFactory();
			ChangeableTemplate t = InstanceExecutionTest.template(admin, "review");
			// The element is created here rather than with data(), which passes null where this
			// element names the user-defined type "PDF".
			int document = InsertDataElement.performOperation(session, t, pmf.createDataElement(Integer.MIN_VALUE, "pdf", AdeptDataType.USERDEFINED, "",
					"PDF", null, ProcessConstants.IDENTIFIER_NOT_SET, false, false, null, null, null)).getID();
			int remark = InstanceExecutionTest.data(session, pmf, t, "remark", AdeptDataType.STRING);
			int approved = InstanceExecutionTest.data(session, pmf, t, "approved", AdeptDataType.BOOLEAN);
			Node read = InsertNode.performOperation(session, t, InstanceExecutionTest.node(pmf, Integer.MIN_VALUE, "read"), t.getStartNode(),
					t.getEndNode(), null);
			Node review = InsertNode.performOperation(session, t, meierNode(pmf, "review"), read, t.getEndNode(), null);
			Node write = InsertNode.performOperation(session, t, InstanceExecutionTest.node(pmf, Integer.MIN_VALUE, "write"), review, t.getEndNode(),
					null);
			// The FileURI sits on the output parameter's own configuration and points the reader
			// at order.pdf; the bytes it reads go to document.
			InstanceExecutionTest.assign(session, t, read, InstanceExecutionTest.activity(pmf, ar, session, "de.bellero.tools.FileIO", "readFromFile",
					conf(), Map.of(), Map.of(pdf(pmf, conf("FileURI", in.toUri().toString())), document)));
			// The review takes document as its pdf input and writes the two values meier posts
			// into remark and approved.
			InstanceExecutionTest.assign(session, t, review, InstanceExecutionTest.activity(pmf, ar, session, "de.bellero.tools.PDFBox",
					"HTML to PDF", conf(), Map.of(pdf(pmf, conf()), document),
					Map.of(InstanceExecutionTest.param(pmf, "remark", AdeptDataType.STRING, null), remark,
							InstanceExecutionTest.param(pmf, "approved", AdeptDataType.BOOLEAN, null), approved)));
			// The writer's input parameter carries the FileURI of remark.txt, so the remark taken
			// from the data element is written to that file.
			InstanceExecutionTest.assign(session, t, write, InstanceExecutionTest.activity(pmf, ar, session, "de.bellero.tools.FileIO", "writeToFile",
					conf(), Map.of(InstanceExecutionTest.param(pmf, "remark", AdeptDataType.STRING, conf("FileURI", out.toUri().toString())), remark),
					Map.of()));
			UUID instanceID = TestTemplates.start(admin, t);

			ADEPT2ClientService meier = logInMeier(platform, admin, instanceID, review);
			URL page = ((URLContext) received(meier, instanceID, review)).getURL();
			String shown = send(page, null);
			// The review page embeds the PDF in an iframe whose source is relative to the page.
			assertTrue(shown.startsWith("200:") && shown.contains("<iframe src=\"./"), shown);
			// The frame's content is fetched from the page URL with ?action=pdf appended; it must
			// be served as application/pdf and equal the file that the read activity loaded.
			HttpURLConnection frame = (HttpURLConnection) new URL(page + "?action=pdf").openConnection();
			frame.setReadTimeout(60000);
			assertEquals("application/pdf", frame.getContentType());
			assertArrayEquals(pdf, frame.getInputStream().readAllBytes());
			// Confirming sends the remark 'Signed.' and approved=true. Write stands before the end
			// node in the chain, so once the end has completed, remark.txt holds exactly the
			// remark.
			send(page, "action=Confirm&remark=Signed.&approved=true");
			InstanceExecutionTest.await((AdministrationService) meier, instanceID, t.getEndNode().getID(), NodeState.NS_COMPLETED);
			assertTrue(InstanceExecutionTest.data((AdministrationService) meier).retrieveLatestBooleanValue(meier.getSessionToken(), instanceID,
					approved));
			assertEquals("Signed.", Files.readString(out));
		}
	}

	static Node meierNode(ProcessModelFactory pmf, String name)
	{
		// Built like InstanceExecutionTest.node, but staffed with MEIER so that the node is
		// offered to meier's worklist.
		return pmf.createNode(Integer.MIN_VALUE, name, "", MEIER, null, false, null, null, null, null, null, null, null, null);
	}

	/** The parameter 'pdf' of the user-defined type 'PDF'. */
	static ProcessModelParameter pdf(ProcessModelFactory pmf, ChangeableActivityConfiguration conf)
	{
		// Unlike InstanceExecutionTest.param, this names the user-defined type "PDF". The given
		// configuration carries FileURI for the reader and is empty for the review.
		return pmf.createProcessModelParameter("pdf", "", AdeptDataType.USERDEFINED, "PDF", ProcessConstants.IDENTIFIER_NOT_SET, false, false, false,
				null, conf, null, null);
	}

	static String textBox(String name, String type, String source, String destination)
	{
		// Geometry and design are fixed. Source and destination name the data elements the box
		// reads from and writes to; for example, textBox("amountBox", "INTEGER", "", "amount")
		// only writes amount.
		return "<Control type=\"textbox\" name=\"" + name + "\" datatype=\"" + type + "\"><Geometry top=\"10\" left=\"10\" height=\"20\" "
				+ "width=\"200\" zorder=\"1\"/><Design forecolor=\"000000\" backcolor=\"FFFFFF\" font-name=\"Arial\" font-size=\"10\"/>"
				+ "<ProcessData><DataSource variable=\"" + source + "\"/><DataDestination variable=\"" + destination + "\"/></ProcessData>"
				+ "<Scripts/></Control>";
	}

	/**
	 * Waits until the node is activated, then logs 'meier' in at the client service in place of the service user, with
	 * the password the service user gives him.
	 * 
	 * @return the client service of 'meier'
	 */
	static ADEPT2ClientService logInMeier(TestPlatform platform, AdministrationService admin, UUID instanceID, Node node) throws Exception
	{
		// Waiting for activation first means the activity is already offered when meier's client
		// looks for it.
		InstanceExecutionTest.await(admin, instanceID, node.getID(), NodeState.NS_ACTIVATED);
		OrgModelManager omm = admin.getOrgModelManager();
		// Agent 1 of the test org is meier; his password is set to "secret" and stored before
		// WorklistRunTest.meier logs him in.
		Entity agent = omm.getModelExplorer().getEntity(admin.getSessionToken(), EntityType.AGENT, 1);
		agent.setString("password", "secret");
		omm.getModelChangeOperations().updateEntity(admin.getSessionToken(), agent);
		return WorklistRunTest.meier(platform, admin);
	}

	/**
	 * Starts the activity of the node offered to the client's agent synchronously and returns its GUI context as a
	 * client receives it: written and read back by the framing of the netty connection.
	 */
	static Object received(ADEPT2ClientService client, UUID instanceID, Node node) throws Exception
	{
		SessionToken session = client.getSessionToken();
		// The offered worklist entry is found by the node's name.
		EBPInstanceReference activity = WorklistRunTest.offered(client, session, instanceID, node.getName());
		// Pointing the activity at the client's auto-start runtime manager decides which runtime
		// manager starts it.
		activity.setRuntimeManagerURIs(client.getAutoStartRuntimeManager());
		SynchronousActivityStarting starting = client.getRuntimeManager().getSynchronousActivityStarting();
		// The activity is selected before it is started synchronously.
		starting.selectActivity(session, activity);
		// The encoder turns the returned object into bytes on the server side; the cast requires
		// the start result to be Serializable.
		EmbeddedChannel server = new EmbeddedChannel(new OosObjectEncoder());
		server.writeOutbound((Serializable) starting.startActivitySynchronously(session, activity, ExecutionMode.PRODUCTION, null));
		// The decoder accepts frames up to 1 << 24 = 16,777,216 bytes. Feeding it the one buffer
		// the encoder wrote yields the decoded object, and readInbound gives null if no whole
		// frame arrived.
		EmbeddedChannel receiver = new EmbeddedChannel(new OosObjectDecoder(1 << 24));
		receiver.writeInbound((ByteBuf) server.readOutbound());
		return receiver.readInbound();
	}

	/** Gets the page, or posts the URL-encoded fields to it; returns the status and the answer. */
	static String send(URL url, String fields) throws Exception
	{
		// Each call opens a new connection and waits up to 60 s for the answer.
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setReadTimeout(60000);
		if (fields != null)
		{
			// With output enabled, HttpURLConnection sends a POST; without fields the request
			// stays a GET.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(fields.getBytes(StandardCharsets.UTF_8));
		}
		// Asking for the status sends the request and reads the response head.
		int status = c.getResponseCode();
		// From status 400 on, the body comes from the error stream, which may be null. The result
		// is then just the status, as in "404:", while a page gives "200:" followed by its HTML.
		InputStream answer = status < 400 ? c.getInputStream() : c.getErrorStream();
		return status + ":" + (answer == null ? "" : new String(answer.readAllBytes(), StandardCharsets.UTF_8));
	}
}
