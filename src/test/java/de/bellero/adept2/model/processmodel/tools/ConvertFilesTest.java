package de.bellero.adept2.model.processmodel.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.util.xml.XMLHelperTools;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The command line conversion of template and instance files to the current format: every file named on the command
 * line is updated from its version on, and its original is kept as '.bak'.
 */
class ConvertFilesTest
{
	static final String ROOT = "xmlns=\"http://www.bellero.de/adept2/processmodel\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xsi:schemaLocation=\"http://www.bellero.de/adept2/processmodel %s.xsd http://www.w3.org/2000/09/xmldsig# xmldsig-core-schema.xsd\"";

	@TempDir
	Path dir;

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
		String instance = String.join("\n", "<instance " + String.format(ROOT, "instance") + " id=\"0b0c4d2e-8b1a-4c3d-9e5f-0a1b2c3d4e50\" version=\"0\">",
				"<templateID>6f0c4d2e-8b1a-4c3d-9e5f-0a1b2c3d4e5f</templateID>", "<isModified>false</isModified>", "</instance>");
		Path t = Files.writeString(dir.resolve("a.template"), template, StandardCharsets.UTF_8);
		Path i = Files.writeString(dir.resolve("b.instance"), instance, StandardCharsets.UTF_8);

		ConvertFiles.main(new String[] { t.toString(), i.toString() });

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
		assertEquals(root.getAttribute("id"), root.getAttribute("logID"));
		Element base = child(root, "baseTemplateID");
		assertNotNull(base);
		assertEquals("6f0c4d2e-8b1a-4c3d-9e5f-0a1b2c3d4e5f", base.getTextContent());
		assertEquals("isModified", XMLHelperTools.nextElement(child(root, "creationTime").getNextSibling()).getLocalName());
	}

	/**
	 * An XPath activity of a version-13 template gets the component of the shipped activity types
	 * (<code>conf/acb/activity-types.acb</code>), whose class is loaded from the platform: no class path is named.
	 */
	@Test
	void xpathActivityGetsTheShippedComponent() throws Exception
	{
		String template = String.join("\n", "<template " + String.format(ROOT, "template") + " id=\"6f0c4d2e-8b1a-4c3d-9e5f-0a1b2c3d4e5f\" version=\"13\">",
				"<name>order</name>", "<processType>order</processType>", "<nodes>", "<node id=\"2\">", "<name>evaluate</name>",
				"<description>reads the order</description>", "<executableBusinessProcess>", "<activity>",
				"<activityTemplateVersionID>1913923f-7176-3b99-af08-21eee73d5d0c</activityTemplateVersionID>", "<activityTypeID>XPath</activityTypeID>",
				"<operationName>XPath</operationName>", "<configurationNamespace>XPath</configurationNamespace>", "<guiContextID>NullContext</guiContextID>",
				"<executionControlProperties>", "<isAbortable>false</isAbortable>", "<suspensible>false</suspensible>", "</executionControlProperties>",
				"<testMode>NO_TEST</testMode>", "<isAbstract>false</isAbstract>", "</activity>", "</executableBusinessProcess>", "</node>", "</nodes>",
				"<dataElements>", "</dataElements>", "<structuralData>", "<structuralNodeData nodeID=\"2\">", "<type>NT_NORMAL</type>",
				"</structuralNodeData>", "</structuralData>", "</template>");
		Path t = Files.writeString(dir.resolve("xpath.template"), template, StandardCharsets.UTF_8);

		ConvertFiles.main(new String[] { t.toString() });

		assertFalse(Files.exists(dir.resolve("xpath.template.error")));
		String converted = Files.readString(t, StandardCharsets.UTF_8);
		assertFalse(converted.contains("FIXME"), converted);
		Element root = XMLHelperTools.getDocumentFromFile(t.toFile(), null, null).getDocumentElement();
		assertEquals("16", root.getAttribute("version"));
		Element activity = child(child(child(child(root, "nodes"), "node"), "executableBusinessProcess"), "activity");
		assertEquals("de.bellero.xml.XPath", child(activity, "ecName").getTextContent());
		assertEquals("de.bellero.adept2.extensions.xpathsupport.environments.GenericXPathExecutionEnvironment",
				child(activity, "implementationClass").getTextContent());
		assertEquals("", child(activity, "classPaths").getTextContent().trim());
	}
}
