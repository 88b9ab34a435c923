/*
 * Parses one malformed and one well-formed policy with DefaultOrgPolicyParser, varying the three
 * boolean flags of parse. It checks what parse returns and what the OrgPolicyReport holds
 * afterwards.
 */
package de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.orgmodel.OrgPolicyReport;

import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * A faulty org policy builds no expression; the report names the place, or, as a binary report, only the failure.
 */
class OrgPolicyParserTest
{
	@Test
	void faultyPolicyIsReportedAndNotBuilt()
	{
		DefaultOrgPolicyParser parser = new DefaultOrgPolicyParser(Logger.getLogger("test"));

		OrgPolicyReport report = new OrgPolicyReport();
		// With all flags false the malformed policy returns null, and the report's first entry
		// carries the parser's message about the ')'.
		assertNull(parser.parse("Agent(userName=)", report, false, false, false, null));
		assertEquals(OrgPolicyReport.ResultType.ERROR, report.getOverallResult());
		assertTrue(report.getEntryAt(0).toString().contains("Encountered ')'"), report.getEntryAt(0).toString());

		OrgPolicyReport binary = new OrgPolicyReport();
		// With the second flag set, the report holds exactly one entry, "The parsing failed!",
		// without the position.
		assertNull(parser.parse("Agent(userName=)", binary, false, true, false, null));
		assertEquals(1, binary.getEntryCount());
		assertTrue(binary.getEntryAt(0).toString().contains("The parsing failed!"), binary.getEntryAt(0).toString());

		// only checked, not built
		OrgPolicyReport checked = new OrgPolicyReport();
		// With the first flag set even a valid policy returns null, while the report says OK.
		assertNull(parser.parse("Agent(userName='meier')", checked, true, false, false, null));
		assertEquals(OrgPolicyReport.ResultType.OK, checked.getOverallResult());
	}
}
