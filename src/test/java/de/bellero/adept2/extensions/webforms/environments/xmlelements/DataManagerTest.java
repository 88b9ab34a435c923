/*
 * Drives the DataManager of a WebFormComponent that is built over a proxy activity with no
 * parameters and a configuration holding only a temporary DataDir. One test gives it a form's data
 * node, maps control names to parameters or container elements, posts values and reads the outputs
 * back. The other posts uploads and checks that their temporary files are gone once they are
 * replaced, cleaned up or failed. Any other activity method the component calls throws
 * UnsupportedOperationException, so the tests fail loudly if it needs more than those two.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest;
import de.bellero.adept2.extensions.webforms.environments.TempFileAttachment;
import de.bellero.adept2.extensions.webforms.environments.WebFormComponent;
import de.bellero.adept2.extensions.webforms.environments.udts.Container;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.ui.htmlgui.HTMLContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * A submitted web form written to the activity's output parameters: a container parameter receives
 * the posted values of its mapped controls, converted by element type; a plain parameter gets the
 * posted value of its control; a mapping to a container the form does not define is refused.
 */
class DataManagerTest {

	/**
	 * JUnit makes a fresh directory for each test and deletes it afterwards; it serves as the
	 * form's DataDir.
	 */
	@TempDir
	File dataDir;

	/**
	 * Parses the text as UTF-8 and returns its root element, the form processDataNode takes.
	 */
	private static Element xml(String s) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private WebFormComponent form() {
		ActivityInstance activity = (ActivityInstance) Proxy.newProxyInstance(ActivityInstance.class.getClassLoader(),
				new Class<?>[] { ActivityInstance.class }, (p, m, a) -> {
					if (m.getName().equals("getParameters"))
						return Collections.emptySet();
					if (m.getName().equals("getConfiguration"))
						return AllExecutableComponentChecksTest.conf("DataDir", dataDir.getPath());
					throw new UnsupportedOperationException(m.getName());
				});
		return new WebFormComponent(activity) {
			{
				// as init sets it, for cleanup
				logger = Logger.getLogger("form");
			}
		};
	}

	@Test
	void postedValuesAreWrittenToTheOutputParameters() throws Exception {
		WebFormComponent form = form();
		DataManager data = form.getDataManager();
		// Container addr declares three elements of different types, and the output mapping binds
		// parameter address to it; an empty element array is passed as the second argument.
		data.processDataNode(xml("<Data><Containers><Container name=\"addr\">"
				+ "<Element name=\"street\" type=\"STRING\" value=\"\"/>"
				+ "<Element name=\"paid\" type=\"BOOLEAN\" value=\"false\"/>"
				+ "<Element name=\"amount\" type=\"FLOAT\" value=\"\"/></Container></Containers>"
				+ "<ParameterMappings><Input/><Output><Mapping parametername=\"address\" containername=\"addr\"/></Output></ParameterMappings>"
				+ "</Data>"), new Element[0]);
		// A key of the form parameter|element addresses one element of a container parameter; a
		// key without the bar, as for comment, names a plain parameter.
		data.addDataDestinationMapping("address|street", "streetBox");
		data.addDataDestinationMapping("address|paid", "paidCheck");
		data.addDataDestinationMapping("address|amount", "amountBox");
		data.addDataDestinationMapping("comment", "commentBox");
		// Posted values are keyed by control name, not by parameter name, so they reach parameters
		// only through the mappings above.
		data.setPostedValues(Map.of("streetBox", "Hauptstr. 1", "paidCheck", "1", "amountBox", "12.50", "commentBox", "urgent"));

		// The container parameter itself yields an empty string; its values go into the container
		// the UDT manager holds under the parameter name.
		assertEquals("", data.getValueForOutputParameter("address", "USERDEFINED", "Container"));
		Container address = form.getUDTManager().getContainer("address");
		assertEquals("Hauptstr. 1", address.getValueFromUDT("street"));
		// The checkbox value 1 becomes true for the BOOLEAN element, and 12.50 reads back as 12.5
		// for the FLOAT element, so values are converted by type, not copied.
		assertEquals("true", address.getValueFromUDT("paid"));
		assertEquals("12.5", address.getValueFromUDT("amount"));

		assertEquals("urgent", data.getValueForOutputParameter("comment", "STRING", null));
		// A parameter with no mapping gives an empty string, not null.
		assertEquals("", data.getValueForOutputParameter("unmapped", "STRING", null));

		// A fresh form is used so the failure leaves the first one alone; the input mapping names
		// container gone while the Containers list is empty.
		RuntimeException missing = assertThrows(RuntimeException.class, () -> form().getDataManager().processDataNode(
				xml("<Data><Containers/><ParameterMappings><Input><Mapping parametername=\"p\" containername=\"gone\"/></Input><Output/>"
						+ "</ParameterMappings></Data>"), new Element[0]));
		assertEquals("The container 'gone' (mapped to input parameter 'p') was not found in the form definition.", missing.getMessage());
	}

	/**
	 * The attachment holds one byte; with unreadable set, getInputStream throws, as a broken
	 * upload would.
	 */
	private static HTMLContext.Attachment upload(String name, boolean unreadable) throws IOException {
		return new HTMLContext.Attachment("text/plain", new ByteArrayInputStream(new byte[] { 1 }), 1, name, Map.of()) {
			@Override
			public InputStream getInputStream() throws IOException {
				if (unreadable)
					throw new IOException("unreadable");
				return super.getInputStream();
			}
		};
	}

	@Test
	void uploadTempFilesAreDeletedWhenReplacedFailedOrTheFormIsCleanedUp() throws Exception {
		WebFormComponent form = form();
		DataManager data = form.getDataManager();
		data.setPostedFiles(Map.of("doc", upload("a.txt", false)));
		// The first upload's temp file is kept so it can be checked after the second upload takes
		// its place under the same control name.
		TempFileAttachment replaced = data.getPostedFileForUDT("doc");
		data.setPostedFiles(Map.of("doc", upload("b.txt", false)));
		TempFileAttachment posted = data.getPostedFileForUDT("doc");
		form.cleanup();
		// The test takes IllegalStateException from getData as the sign that the attachment's file
		// has been deleted.
		assertThrows(IllegalStateException.class, () -> replaced.getData().close());
		assertThrows(IllegalStateException.class, () -> posted.getData().close());

		// A random prefix lets the tmpdir listing find only files from this upload; when reading
		// fails, setPostedFiles throws IllegalStateException and no file with that prefix may
		// remain.
		String failed = "failed" + UUID.randomUUID();
		assertThrows(IllegalStateException.class, () -> data.setPostedFiles(Map.of("doc", upload(failed, true))));
		assertEquals(0, new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith(failed)).length);
	}
}
