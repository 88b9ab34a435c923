/*
 * Runs `XSLTComponent` through the shared harness of the XPath environment test on a fixed
 * document with two books. The stylesheet comes once embedded in the configuration, in the encoded
 * form the wizard stores, and once from a file URL. `transform` asserts the component was closed
 * and normalizes the serialized output, so both tests compare against the same compact string.
 */
package de.bellero.adept2.extensions.tools.environments;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.xpathsupport.environments.GenericXPathExecutionEnvironmentTest;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;
import de.bellero.adept2.util.Base64;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XSLT activity: the input document is transformed with the embedded or linked stylesheet and the result written
 * to the output parameter.
 */
class XSLTComponentTest
{
	/**
	 * The stylesheet matches the root `shelf` and writes a `titles` element with one `t` element
	 * per book title.
	 */
	static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/shelf\"><titles><xsl:for-each select=\"book\"><t><xsl:value-of select=\"title\"/></t>"
			+ "</xsl:for-each></titles></xsl:template></xsl:stylesheet>";

	/**
	 * The input document has two books, so a correct transform yields exactly two `t` elements in
	 * document order.
	 */
	static String transform(ChangeableActivityConfiguration conf) throws Exception
	{
		AtomicBoolean closed = new AtomicBoolean();
		SettableDataContext dc = GenericXPathExecutionEnvironmentTest.run(XSLTComponent::new, XSLTComponent.EC_NAME, "transform", conf,
				Map.of(param("inputXML", AdeptDataType.STRING, null),
						"<shelf><book><title>Faust</title></book><book><title>Woyzeck</title></book></shelf>"),
				List.of(param("outputXML", AdeptDataType.STRING, null)), closed);
		assertTrue(closed.get());
		// without the XML declaration and the indentation of the output
		return dc.storedStringParameterValue("outputXML").replaceFirst("^<\\?xml[^>]*\\?>", "").replaceAll(">\\s+<", "><").trim();
	}

	@Test
	void transformsWithTheStylesheetEmbeddedAsTheWizardStoresIt() throws Exception
	{
		// the wizard stores the file gzipped and Base64 encoded
		String embedded = Base64.encodeBytes(XSL.getBytes(StandardCharsets.UTF_8), Base64.GZIP);
		// The component must decode and gunzip the configured value before it can use it as a
		// stylesheet.
		assertEquals("<titles><t>Faust</t><t>Woyzeck</t></titles>", transform(conf("Stylesheet", embedded)));
	}

	@Test
	void transformsWithTheStylesheetFromItsURL(@TempDir Path dir) throws Exception
	{
		// `toUri()` gives an absolute `file:` URI. The check test rejects a URL without a
		// protocol.
		Path xsl = Files.writeString(dir.resolve("titles.xsl"), XSL);
		assertEquals("<titles><t>Faust</t><t>Woyzeck</t></titles>", transform(conf("StylesheetURI", xsl.toUri().toString())));
	}
}
