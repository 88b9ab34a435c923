/*
 * Runs office conversion activities end to end on a test platform whose automatic client executes
 * server nodes. The first test writes a generated OpenDocument file, lets an automatic node read
 * it into a user-defined data element, and has the worklist user start a conversion node. It then
 * reads the PDF element back and extracts its text. The second test points the conversion at a
 * folder without an installation and expects exactly one error in the instance history. The static
 * helpers build templates, document-typed elements, parameters and office nodes, find an office
 * home on the PATH, and write or read OpenDocument zip files.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The office activities of the shipped bundle behind the licence check, on the LibreOffice installation of this
 * machine (skipped without one): 'meier' starts the batch conversion of the document that the automatic client read
 * from a file, and the PDF of its text is in the output; an activity whose configured path holds no office installation
 * fails with the extension's own message.
 */
public class OfficeActivitiesRunTest
{
	/** The user-defined type of the office documents */
	public static final String DOCUMENT = "OpenOffice Document";

	/**
	 * A fresh folder per test that holds the generated document and the platform folder; in the
	 * second test it also serves as the office path that contains no installation.
	 */
	@TempDir
	Path dir;

	@Test
	void convertToPdfGivesThePdfOfTheDocument() throws Exception
	{
		// Called before anything else, so the assumption inside skips the test before a platform
		// is started when no installation is found.
		String office = officeHome();
		// The file must exist before the template is built, because its URI goes into the read
		// activity's parameter configuration below.
		Path odt = Files.write(dir.resolve("invoice.odt"), odt("application/vnd.oasis.opendocument.text", "Invoice 4711"));
		// The automatic client settings let the server run the read node itself;
		// try-with-resources closes the platform even when an assertion fails.
		try (TestPlatform platform = TestPlatform.start(dir.resolve("platform"), InstanceExecutionTest.automaticClient()))
		{
			AdministrationService admin = TestTemplates.logIn(platform);
			SessionToken session = admin.getSessionToken();
			ActivityRepository ar = ((ServiceAccess) admin).getServiceOfType(session, "ActivityRepository", ActivityRepository.class);
			ProcessModelFactory pmf = admin.getProcessModelFactory();
			ChangeableTemplate t = InstanceExecutionTest.template(admin, "invoice");
			// Two document-typed elements: the read activity fills the first, and the conversion
			// reads it and writes its PDF into the second.
			int document = document(admin, t, "document");
			int pdf = document(admin, t, "pdf");
			// Inserted directly between start and end, so officeNode later finds it as the last
			// node and appends the conversion after it.
			Node read = InsertNode.performOperation(session, t, InstanceExecutionTest.node(pmf, Integer.MIN_VALUE, "read"), t.getStartNode(),
					t.getEndNode(), null);
			// The output parameter's FileURI configuration names the file to load, and its value
			// goes to the document element; the empty input map gives the read activity no inputs.
			InstanceExecutionTest.assign(session, t, read, InstanceExecutionTest.activity(pmf, ar, session, "de.bellero.tools.FileIO", "readFromFile",
					conf(), Map.of(), Map.of(parameter(pmf, "document", conf("FileURI", odt.toUri().toString())), document)));
			// Appended after read, so control reaches the conversion only after the document
			// element has been written.
			Node convert = officeNode(admin, t, "convert", "de.bellero.openoffice.BatchIntegrator", "convertToPDF", conf("Path", office), document, pdf);
			UUID instanceID = TestTemplates.start(admin, t);

			// The conversion node belongs to this user rather than to the automatic client, so it
			// has to be started from this user's worklist.
			ADEPT2ClientService meier = BrowserActivitiesRunTest.logInMeier(platform, admin, instanceID, convert);
			start(meier, instanceID, "convert");
			// The PDF element is read only after the conversion node has completed; before that it
			// could still hold no value.
			InstanceExecutionTest.await((AdministrationService) meier, instanceID, convert.getID(), NodeState.NS_COMPLETED);
			try (PDDocument converted = PDDocument.load(document((AdministrationService) meier, instanceID, pdf)))
			{
				// trim removes the line separators that the text stripper adds around the single
				// paragraph.
				assertEquals("Invoice 4711", new PDFTextStripper().getText(converted).trim());
			}
		}
	}

	@Test
	void anActivityWithoutAnOfficeInstallationFailsWithTheExtensionsMessage() throws Exception
	{
		// This test does not look up an office home, so it runs whether or not an installation
		// exists.
		try (TestPlatform platform = TestPlatform.start(dir.resolve("platform"), InstanceExecutionTest.automaticClient()))
		{
			AdministrationService admin = TestTemplates.logIn(platform);
			ChangeableTemplate t = InstanceExecutionTest.template(admin, "no office");
			// a folder, but no office installation
			Node convert = officeNode(admin, t, "convert", "de.bellero.openoffice.BatchIntegrator", "convertToPDF", conf("Path", dir.toString()), -1,
					-1);
			// Passing -1 for both elements above gives the node neither a Document Input nor a
			// Document Output parameter, so the template needs no data elements.
			UUID instanceID = TestTemplates.start(admin, t);

			ADEPT2ClientService meier = BrowserActivitiesRunTest.logInMeier(platform, admin, instanceID, convert);
			start(meier, instanceID, "convert");
			// The test waits for NS_FAILED instead of completion; the returned instance supplies
			// the log ID for the history query.
			Instance instance = InstanceExecutionTest.await((AdministrationService) meier, instanceID, convert.getID(), NodeState.NS_FAILED);
			// Only history entries that carry an error message are kept.
			List<String> errors = meier.getExecutionHistory().readInstanceHistory(meier.getSessionToken(), instance.getLogID(), 0, true, 100, true).stream()
					.map(ExecutionHistoryEntry::getErrorMessage).filter(m -> m != null).toList();
			// Exactly one error is required, so any further error also fails the test; the whole
			// list becomes the failure message.
			assertTrue(errors.size() == 1 && errors.get(0).startsWith("Open Office application cannot be provided."), errors.toString());
		}
	}

	/** 'meier' starts the activity of the instance that his worklist offers him under the name. */
	static void start(ADEPT2ClientService meier, UUID instanceID, String name) throws Exception
	{
		SessionToken session = meier.getSessionToken();
		EBPInstanceReference activity = WorklistRunTest.offered(meier, session, instanceID, name);
		// The offered reference's runtime manager URIs are replaced by the client's auto-start
		// runtime manager before the activity is selected and started.
		activity.setRuntimeManagerURIs(meier.getAutoStartRuntimeManager());
		ActivityStarting starting = meier.getActivityStarting(activity);
		// Selection comes before the start, which always uses production mode.
		starting.selectActivity(session, activity);
		starting.startActivity(session, activity, ExecutionMode.PRODUCTION);
	}

	/** A new template (start and end) of the service's agent, in a transaction. */
	public static ChangeableTemplate template(AdministrationService admin, String name)
	{
		return InstanceExecutionTest.template(admin, name);
	}

	/** A data element of the office documents' type. */
	public static int document(AdministrationService admin, ChangeableTemplate t, String name)
	{
		// The element gets the user-defined type DOCUMENT and is inserted into t; the returned ID
		// is what callers bind parameters to and read values from.
		return InsertDataElement.performOperation(admin.getSessionToken(), t, admin.getProcessModelFactory().createDataElement(Integer.MIN_VALUE, name,
				AdeptDataType.USERDEFINED, "", DOCUMENT, null, ProcessConstants.IDENTIFIER_NOT_SET, false, false, null, null, null)).getID();
	}

	/**
	 * Inserts a node of 'meier' before the end of the template, with the shipped bundle's office activity of the
	 * component and operation; its parameters "Document Input" and "Document Output" on the data elements (none for
	 * -1).
	 */
	public static Node officeNode(AdministrationService admin, ChangeableTemplate t, String name, String component, String operation,
			ChangeableActivityConfiguration conf, int in, int out) throws Exception
	{
		SessionToken session = admin.getSessionToken();
		ProcessModelFactory pmf = admin.getProcessModelFactory();
		// The loop follows the first control successor from the start node until it reaches the
		// node whose successor is the end. For a template with only start and end, pred stays the
		// start node. Only index 0 is followed, so a split would be walked along its first edge
		// only.
		Node pred = t.getStartNode();
		while (t.getSuccByEdgeType(pred.getID(), EdgeType.ET_CONTROL)[0] != t.getEndNode().getID())
		{
			pred = t.getNode(t.getSuccByEdgeType(pred.getID(), EdgeType.ET_CONTROL)[0]);
		}
		// The node is placed between pred and the end node, so repeated calls build a chain in
		// call order.
		Node node = InsertNode.performOperation(session, t, BrowserActivitiesRunTest.meierNode(pmf, name), pred, t.getEndNode(), null);
		ActivityRepository ar = ((ServiceAccess) admin).getServiceOfType(session, "ActivityRepository", ActivityRepository.class);
		// A negative element ID leaves that side's map empty. For example, in = 3 and out = -1
		// give one input parameter bound to element 3 and no outputs.
		InstanceExecutionTest.assign(session, t, node, InstanceExecutionTest.activity(pmf, ar, session, component, operation, conf,
				in < 0 ? Map.of() : Map.of(parameter(pmf, "Document Input", null), in),
				out < 0 ? Map.of() : Map.of(parameter(pmf, "Document Output", null), out)));
		return node;
	}

	/** A parameter of the office documents' type. */
	static ProcessModelParameter parameter(ProcessModelFactory pmf, String name, ChangeableActivityConfiguration conf)
	{
		// A null conf becomes the empty conf(), so every parameter carries a configuration.
		return pmf.createProcessModelParameter(name, "", AdeptDataType.USERDEFINED, DOCUMENT, ProcessConstants.IDENTIFIER_NOT_SET, false, false,
				false, null, conf == null ? conf() : conf, null, null);
	}

	/** Stores the template, starts an instance of it and returns its ID. */
	public static UUID start(AdministrationService admin, ChangeableTemplate t) throws Exception
	{
		return TestTemplates.start(admin, t);
	}

	/** Waits until the node of the instance is in the state. */
	public static void await(AdministrationService admin, UUID instanceID, Node node, NodeState state) throws Exception
	{
		// Passes the node's ID to the shared waiting helper.
		InstanceExecutionTest.await(admin, instanceID, node.getID(), state);
	}

	/** The latest value of the data element of the office documents' type. */
	public static byte[] document(AdministrationService admin, UUID instanceID, int element) throws Exception
	{
		// The latest user-defined value is read fully into memory, and the stream is closed even
		// if reading fails.
		try (InputStream in = InstanceExecutionTest.data(admin).retrieveLatestUDTValue(admin.getSessionToken(), instanceID, element).getInputStream())
		{
			return in.readAllBytes();
		}
	}

	/**
	 * The folder of the LibreOffice installation whose <code>program/soffice</code> the path finds; skips the test
	 * without one.
	 */
	public static String officeHome() throws Exception
	{
		// Each PATH folder is checked for an executable soffice. Its real path resolves links, and
		// only a file that sits in a folder named program counts; that folder's parent is
		// returned. For example, a link /usr/bin/soffice resolving to /opt/office/program/soffice
		// yields /opt/office.
		for (String folder : System.getenv("PATH").split(File.pathSeparator))
		{
			Path soffice = Path.of(folder, "soffice");
			if (Files.isExecutable(soffice) && soffice.toRealPath().getParent().getFileName().toString().equals("program"))
			{
				return soffice.toRealPath().getParent().getParent().toString();
			}
		}
		// assumeTrue(false) aborts the test as skipped; the return after it is never reached and
		// only satisfies the compiler.
		assumeTrue(false, "no LibreOffice installed (soffice)");
		return null;
	}

	/**
	 * An OpenDocument file of the media type (a text or a text template) with one paragraph of the text.
	 */
	public static byte[] odt(String mediaType, String text) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			// the media type first and uncompressed
			byte[] type = mediaType.getBytes(StandardCharsets.US_ASCII);
			ZipEntry mimetype = new ZipEntry("mimetype");
			// A STORED entry needs its size and CRC before putNextEntry, and ZipOutputStream
			// rejects it otherwise; the CRC is computed over exactly the bytes written next.
			mimetype.setMethod(ZipEntry.STORED);
			mimetype.setSize(type.length);
			CRC32 crc = new CRC32();
			crc.update(type);
			mimetype.setCrc(crc.getValue());
			zip.putNextEntry(mimetype);
			zip.write(type);
			// The later entries keep the default deflated method, because only mimetype has to be
			// stored.
			zip.putNextEntry(new ZipEntry("content.xml"));
			// text is inserted into the paragraph unescaped, so it has to be plain text without
			// XML markup characters.
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" "
					+ "xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\"><office:body><office:text><text:p>" + text
					+ "</text:p></office:text></office:body></office:document-content>").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
			// The manifest's root entry repeats the same media type as mimetype and declares
			// content.xml as XML.
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" "
					+ "manifest:version=\"1.2\"><manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"" + mediaType + "\"/>"
					+ "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>")
					.getBytes(StandardCharsets.UTF_8));
		}
		// The bytes are taken after the try block, once closing the stream has written the zip's
		// central directory.
		return bytes.toByteArray();
	}

	/**
	 * The entry of an OpenDocument file as text ("mimetype", "content.xml", ...).
	 */
	public static String entry(byte[] document, String name) throws Exception
	{
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(document)))
		{
			// Entries are scanned in order and the first one with a matching name is decoded as
			// UTF-8.
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
			{
				if (e.getName().equals(name))
				{
					return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		// A missing entry fails the calling test instead of returning null.
		throw new AssertionError("no " + name);
	}
}
