/*
 * Writes old template and instance files into a temporary directory, runs the command line
 * converter on them and parses the results to check each version step's changes: renamed plug-in
 * data keys and elements, new instance elements, a light weight process turned into a referenced
 * process, and old activity types mapped to components. The converter updates files in place, so
 * the checks read the same path, and the original text must reappear unchanged in the .bak file.
 */
package de.bellero.adept2.model.processmodel.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The command line conversion of template and instance files to the current format: every file named on the command
 * line is updated from its version on, and its original is kept as '.bak'.
 */
public class ConvertFilesTest
{
	/**
	 * The root attributes of a process model file; %s is filled with the schema name, template or
	 * instance.
	 */
	static final String ROOT = "xmlns=\"http://www.bellero.de/adept2/processmodel\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://www.bellero.de/adept2/processmodel %s.xsd http://www.w3.org/2000/09/xmldsig# xmldsig-core-schema.xsd\"";

	@TempDir
	Path dir;

	/**
	 * Returns the first element child with the given name, or null when there is none, which the
	 * userDefinedType check relies on.
	 */
	static Element child(Element parent, String name)
	{
		return XMLHelperTools.nextElement(parent.getFirstChild(), name);
	}

	@Test
	void templateAndInstanceFilesAreUpdated() throws Exception
	{
		// as written by the product: one element a line
		String template = String.join("\n", "<template " + String.format(ROOT, "template") + " id=\"6f0c4d2e-8b1a-4c3d-9e5f-0a1b2c3d4e5f\" version=\"15\">",
				"<nodes>", "<node id=\"0\">", "<name>start</name>", "<description>first</description>", "<pluginDataContainer>", "<pluginData>",
				"<pluginDataEntry name=\"rows[0]width\">3</pluginDataEntry>", "</pluginData>", "</pluginDataContainer>", "</node>", "</nodes>",
				"<dataElements>", "<dataElement id=\"1\">", "<name>address</name>", "<userDefinedType>Address</userDefinedType>", "</dataElement>",
				"</dataElements>", "</template>");
		// An instance of version 0 that only names its template; once converted it reaches version
		// 3.
		String instance = String.join("\n", "<instance " + String.format(ROOT, "instance") + " id=\"0b0c4d2e-8b1a-4c3d-9e5f-0a1b2c3d4e50\" version=\"0\">",
				"<templateID>6f0c4d2e-8b1a-4c3d-9e5f-0a1b2c3d4e5f</templateID>", "<isModified>false</isModified>", "</instance>");
		Path t = Files.writeString(dir.resolve("a.template"), template, StandardCharsets.UTF_8);
		Path i = Files.writeString(dir.resolve("b.instance"), instance, StandardCharsets.UTF_8);

		ConvertFiles.main(new String[] { t.toString(), i.toString() });

		// The backup must hold exactly the text as it was written.
		assertEquals(template, Files.readString(dir.resolve("a.template.bak"), StandardCharsets.UTF_8));
		Element root = XMLHelperTools.getDocumentFromFile(t.toFile(), null, null).getDocumentElement();
		assertEquals("16", root.getAttribute("version"));
		Element node = child(child(root, "nodes"), "node");
		assertEquals("rows[0].width", child(child(child(node, "pluginDataContainer"), "pluginData"), "pluginDataEntry").getAttribute("name"));
		Element dataElement = child(child(root, "dataElements"), "dataElement");
		assertNull(child(dataElement, "userDefinedType"));
		assertEquals("Address", child(dataElement, "udtName").getTextContent());

		Document converted = XMLHelperTools.getDocumentFromFile(i.toFile(), null, null);
		root = converted.getDocumentElement();
		assertEquals("3", root.getAttribute("version"));
		// The converter adds a logID equal to the instance's id, and a baseTemplateID taken from
		// templateID.
		assertEquals(root.getAttribute("id"), root.getAttribute("logID"));
		Element base = child(root, "baseTemplateID");
		assertNotNull(base);
		assertEquals("6f0c4d2e-8b1a-4c3d-9e5f-0a1b2c3d4e5f", base.getTextContent());
		// creationTime is inserted directly before isModified; nextElement skips the line break
		// text between them.
		assertEquals("isModified", XMLHelperTools.nextElement(child(root, "creationTime").getNextSibling()).getLocalName());
	}

	@Test
	void lightWeightProcessKeepsAllItsChildrenAsReferencedProcess() throws Exception
	{
		// the children of the light weight process on one line, without whitespace between them
		String template = String.join("\n", "<template " + String.format(ROOT, "template") + " version=\"13\">", "<nodes>", "<node id=\"0\">",
				"<executableBusinessProcess>", "<lightWeightProcess><name>sub</name><executionControlProperties/><inputParameters/><outputParameters/>"
						+ "</lightWeightProcess>",
				"</executableBusinessProcess>", "</node>", "</nodes>", "</template>");
		Document doc = XMLHelperTools.getDocumentFromString(template, null);

		// Runs only the step from version 13 to 14, directly on the DOM.
		ConvertFiles.tUpdate_13_14(doc);

		Element ebp = child(child(child(doc.getDocumentElement(), "nodes"), "node"), "executableBusinessProcess");
		List<String> children = new ArrayList<>();
		// Collects the element children in order, skipping text nodes, to check that fork lands
		// after executionControlProperties and nothing is lost.
		for (Element e = XMLHelperTools.getElement(child(ebp, "referencedProcess").getFirstChild()); e != null; e = XMLHelperTools.nextElement(e))
			children.add(e.getLocalName());
		assertEquals(List.of("name", "executionControlProperties", "fork", "inputParameters", "outputParameters"), children);
	}

	/**
	 * @return the version-13 template <code>activity.template</code> with one activity of the given old type; the old
	 *         components (names with dots) stand under the generic type ADEPT2_COMPONENT with their type as
	 *         configuration namespace
	 */
	public static String oldTemplate(String type) throws IOException
	{
		try (InputStream in = ConvertFilesTest.class.getResourceAsStream("activity.template"))
		{
			// The first placeholder gets the type attribute, the generic ADEPT2_COMPONENT for
			// dotted names, and the second gets the old type itself.
			return String.format(new String(in.readAllBytes(), StandardCharsets.UTF_8), type.contains(".") ? "ADEPT2_COMPONENT" : type, type);
		}
	}

	/**
	 * An activity of each old type that has a shipped component (<code>conf/acb/activity-types.acb</code>) gets that
	 * component, whose class is loaded from the platform (no class path), and the product's import reads the template.
	 */
	@Test
	void activitiesOfTheOldTypesGetTheShippedComponentsAndAreRead() throws Exception
	{
		// Pairs of an old activity type and the component class name the converted activity must
		// carry.
		String[][] components = { { "FORM", "de.bellero.form.GeneratedForm" }, { "JAVA", "de.bellero.java.StaticJavaCall" },
				{ "SQL", "de.bellero.db.SQL" }, { "BSH", "de.bellero.tools.BSH" }, { "XORPredicate", "de.bellero.rules.XOR" },
				{ "EXE", "de.bellero.exe.EXE" }, { "ASYNC_EXE_FORM", "de.bellero.exe.AsyncExeForm" }, { "de.bellero.tools.xml.XSLT", "de.bellero.xml.XSLT" },
				{ "OpenOfficeBatchIntegrator", "de.bellero.openoffice.BatchIntegrator" }, { "OpenOfficeIntegrator", "de.bellero.openoffice.Integrator" },
				{ "XPath", "de.bellero.xml.XPath" }, { "de.bellero.tools.mail.FormattingMailer", "de.bellero.tools.mail.FormattingMailer" } };
		for (String[] component : components)
		{
			// Each type gets its own file, named after it, in the temporary directory.
			Path t = Files.writeString(dir.resolve(component[0] + ".template"), oldTemplate(component[0]), StandardCharsets.UTF_8);

			ConvertFiles.main(new String[] { t.toString() });

			assertFalse(Files.exists(dir.resolve(component[0] + ".template.error")), component[0]);
			String converted = Files.readString(t, StandardCharsets.UTF_8);
			assertFalse(converted.contains("FIXME"), converted);
			// Node 2 holds the activity in the resource template, and the regular import must read
			// the converted file.
			Activity activity = (Activity) new ProcessModelXMLImport(ChangeableTemplateTest.PMF).getTemplateFromFile(t.toFile()).getNode(2)
					.getExecutableBusinessProcess();
			assertEquals(component[1], activity.getExecutableComponentName());
			assertEquals(ClassLoaderUsage.PLATFORM, activity.getClassLoaderUsage());
			assertEquals(List.of(), activity.getClassPath());
		}
	}
}
