/*
 * Runs the four org model SQL scripts in order on a fresh in-memory H2 database, through the
 * DefaultExtendedConnection wrapper and SQLTools runner. It then queries the result twice. First
 * the attribute-cache query of SQLQueries, filled with the agent meta and mapping table names, is
 * read into a map from attribute name to DataType. Then a staff assignment rule is parsed,
 * OrgPolicyQueryBuilder turns it into SQL, and that SQL is run directly on the same connection.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The create scripts of the org model manager on an embedded H2 database, run as the manager runs them: the
 * attribute meta data reads back with its data types, and the SQL that the policy resolution builds for a staff
 * assignment rule finds the agents of the test organisation.
 */
class OrgModelScriptsTest
{
	@Test
	void staffAssignmentRuleResolvesToTheAgentsOfTheTestData() throws Exception
	{
		// The random name keeps this database apart from any other in the same JVM.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		ExtendedConnection con = new DefaultExtendedConnection(DriverManager.getConnection(url), new H2AccessProvider(), 100000, 1000, 1000,
				Logger.getLogger("test"));
		// The scripts are loaded as resources next to DefaultOrgModelManager and run in this
		// order, each on what the previous ones left.
		for (String script : new String[] { "omm-create.sql", "omm-defaultattributes.sql", "omm-defaultuser.sql", "omm-testdata.sql" })
			SQLTools.runSQLScript(con, DefaultOrgModelManager.class.getResourceAsStream("sqlscripts/" + script));

		Map<String, DataType> agentAttrs = new LinkedHashMap<>();
		try (Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery(String.format(SQLQueries.ModelExplorer_cacheAttributes,
						SQLTableNames.getMetaTableNameFor(EntityType.AGENT), SQLTableNames.getMappingTableNameFor(EntityType.AGENT))))
		{
			while (rs.next())
				agentAttrs.put(rs.getString("attrName"), DataType.valueOf(rs.getString("dataType").trim()));
		}
		assertEquals(DataType.INTEGER, agentAttrs.get("id"));
		assertEquals(DataType.STRING, agentAttrs.get("userName"));
		assertEquals(DataType.INTEGER, agentAttrs.get("enabled"));

		// Any LogService method returning a Logger gets the test logger; every other method
		// returns null.
		LogService log = (LogService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LogService.class },
				(p, m, a) -> m.getReturnType() == Logger.class ? Logger.getLogger("test") : null);
		OrgPolicyReport report = new OrgPolicyReport();
		// The rule goes from role 1 to its org positions and on to the agents holding them.
		EntityExpression exp = OrgPolicyParser.getInstance().parse("Role(id=1).getOrgPositions().getAgents()", report, null);
		String sql = new OrgPolicyQueryBuilder(con, log).buildSqlForSar(exp, true);

		List<String> found = new ArrayList<>();
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql))
		{
			while (rs.next())
				found.add(rs.getLong(1) + " " + rs.getString(2) + " " + rs.getLong(3) + " " + rs.getString(4));
		}
		// Two rows, both ending in agent "schulze". List equality also fixes the order in which
		// the query returns them.
		assertEquals(List.of("2 Sales Clerk 2 schulze", "3 Accountant 2 schulze"), found);
	}
}
