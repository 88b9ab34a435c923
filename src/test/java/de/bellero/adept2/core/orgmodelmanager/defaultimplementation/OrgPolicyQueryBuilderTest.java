/*
 * Creates three small org model tables in an in-memory H2 database and fills them with agents,
 * positions and occupations, some of them disabled. Each policy string is parsed with
 * DefaultOrgPolicyParser and built into SQL with OrgPolicyQueryBuilder. That SQL runs on the same
 * statement, and the "id" values it returns are compared, as a sorted set's text, with the
 * expected list.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.providers.H2AccessProvider;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnection;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation.DefaultOrgPolicyParser;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * A staff assignment rule (org policy) resolved to the agents it names: parsed, turned into SQL, run on the org
 * model tables.
 */
class OrgPolicyQueryBuilderTest
{
	@Test
	void policyResolvesToTheEnabledAgentsItNames() throws Exception
	{
		// An unnamed "jdbc:h2:mem:" database belongs to this one connection and disappears when it
		// is closed.
		try (ExtendedConnection con = new DefaultExtendedConnection(DriverManager.getConnection("jdbc:h2:mem:"), new H2AccessProvider(),
				100000, 1000, 1000, Logger.getLogger("test")); Statement st = con.createStatement())
		{
			st.execute("CREATE TABLE OM_Agent (id BIGINT, userName VARCHAR(20), enabled INTEGER)");
			st.execute("CREATE TABLE OM_OrgPosition (id BIGINT, enabled INTEGER)");
			st.execute("CREATE TABLE OM_OrgPositionOccupation (orgPositionId BIGINT, agentId BIGINT)");
			// Agent 3 is a disabled "meier", so Agent(userName='meier') finds only agent 1.
			st.execute("INSERT INTO OM_Agent VALUES (1, 'meier', 1), (2, 'schmidt', 1), (3, 'meier', 0)");
			st.execute("INSERT INTO OM_OrgPosition VALUES (10, 1), (11, 0)");
			// Position 10 holds agents 2 and 3, of whom only 2 is enabled, giving [2]. Disabled
			// position 11 holds agent 1 and gives [].
			st.execute("INSERT INTO OM_OrgPositionOccupation VALUES (10, 2), (10, 3), (11, 1)");

			LogService log = (LogService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LogService.class },
					(proxy, method, args) -> Logger.getLogger("test"));
			OrgPolicyQueryBuilder builder = new OrgPolicyQueryBuilder(con, log);
			DefaultOrgPolicyParser parser = new DefaultOrgPolicyParser(Logger.getLogger("test"));

			// For the EXCEPT case, agent 1 minus all enabled "meier" agents, who are just agent 1,
			// leaves [].
			String[][] cases = { { "Agent(userName='meier')", "[1]" }, { "OrgPosition(id=10).getAgents()", "[2]" },
					{ "OrgPosition(id=11).getAgents()", "[]" }, { "Agent(id=1) OR Agent(userName='schmidt')", "[1, 2]" },
					{ "Agent(id=1) EXCEPT Agent(userName='meier')", "[]" } };
			for (String[] c : cases)
			{
				String sql = builder.buildSqlForOrgPolicy(parser.parse(c[0], new OrgPolicyReport(), false, false, false, null), true);
				// A TreeSet makes toString list the IDs in ascending order, for example "[1, 2]".
				Set<Long> ids = new TreeSet<>();
				try (ResultSet rs = st.executeQuery(sql))
				{
					while (rs.next())
						ids.add(rs.getLong("id"));
				}
				assertEquals(c[1], ids.toString(), c[0]);
			}
		}
	}
}
