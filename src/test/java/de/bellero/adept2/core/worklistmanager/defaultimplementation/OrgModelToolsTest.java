/*
 * Fills a staff assignment rule with the values of one agent through OrgModelTools, checks the
 * exact text, and parses it with DefaultOrgPolicyParser, which must report nothing.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation.DefaultOrgPolicyParser;
import de.bellero.adept2.model.common.systemdata.DefaultSystemDataFormatterFactory;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;

import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * A delegation rule of the worklist manager filled with the values of the delegating agent: the values become policy
 * tokens the org policy parser accepts, a quote in a user name included.
 */
class OrgModelToolsTest
{
	@Test
	void ruleFilledWithTheAgentIsAValidPolicy() throws Exception
	{
		QualifiedAgent agent = QualifiedAgent.create(1, "o'neil", 10, "Sales");
		// Each %s:name% marker becomes a quoted string with an inner quote doubled, and each
		// %i:name% marker the bare number, here 10.
		String rule = OrgModelTools.fillStaffAssigmentRule(
				"Agent(userName=%s:agentUserName%) OR OrgPosition(id=%i:orgPositionID%).getAgents()", agent,
				new DefaultSystemDataFormatterFactory());
		assertEquals("Agent(userName='o''neil') OR OrgPosition(id=10).getAgents()", rule);

		OrgPolicyReport report = new OrgPolicyReport();
		assertNotNull(new DefaultOrgPolicyParser(Logger.getLogger("test")).parse(rule, report, false, false, false, null));
		// The overall result is the assertion's message, so a parser complaint shows in the test
		// output.
		assertEquals(0, report.getEntryCount(), String.valueOf(report.getOverallResult()));
	}
}
