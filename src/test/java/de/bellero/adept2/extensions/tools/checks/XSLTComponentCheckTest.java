/*
 * Tests `XSLTComponentCheck` through the shared check helpers. `run` looks the check up by the
 * component name, builds an activity for operation `transform` with one STRING input `inputXML`
 * and one output `outputXML` of the given type, and passes the expected outcome to `check`. The
 * configuration sets `Stylesheet` to an inline stylesheet, `StylesheetURI` to a link, both, or
 * neither.
 */
package de.bellero.adept2.extensions.tools.checks;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.activity;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.check;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.manager;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.params;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.core.checks.processmodel.activity.ExecutableComponentCheck;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import org.junit.jupiter.api.Test;

/**
 * The XSLT activity check: one stylesheet source, a valid stylesheet URL and XML input and output parameters.
 */
class XSLTComponentCheckTest
{
	static CheckReport run(ChangeableActivityConfiguration conf, AdeptDataType outputType, boolean expectedOK) throws Exception
	{
		// The manager is built with this check alone, and the check is then found by the component
		// name it serves.
		ExecutableComponentCheck check = manager(m -> new XSLTComponentCheck(null, m)).getCheck("de.bellero.xml.XSLT");
		return check(check, activity("de.bellero.xml.XSLT", "transform", "NullContext", conf,
				params(param("inputXML", AdeptDataType.STRING, null)), params(param("outputXML", outputType, null))), expectedOK);
	}

	@Test
	void needsOneValidStylesheetAndXMLParameters() throws Exception
	{
		// An inline stylesheet with a STRING output and a `file:` URI with a USERDEFINED output
		// both pass with `ResultType.OK`.
		assertEquals(ResultType.OK, run(conf("Stylesheet", "<xsl:stylesheet/>"), AdeptDataType.STRING, true).getCheckResult());
		assertEquals(ResultType.OK,
				run(conf("StylesheetURI", "file:///tmp/a.xsl"), AdeptDataType.USERDEFINED, true).getCheckResult());
		// neither, both, a URL without protocol, an output that can hold no XML
		run(conf(), AdeptDataType.STRING, false);
		// The reports of these failing runs are not inspected here. The expectation travels only
		// in the `false` flag handed to `check`.
		run(conf("Stylesheet", "<xsl:stylesheet/>", "StylesheetURI", "file:///tmp/a.xsl"), AdeptDataType.STRING, false);
		run(conf("StylesheetURI", "styles/a.xsl"), AdeptDataType.STRING, false);
		run(conf("Stylesheet", "<xsl:stylesheet/>"), AdeptDataType.INTEGER, false);
	}
}
