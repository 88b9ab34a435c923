/*
 * Builds the SQL activity check from the shared manager and runs it through the run helper, which
 * returns the report. Most cases use a data-source connection named "crm" and vary only the
 * statements and parameters. The cases cover statement references to inputs, the value source of
 * each output, and connection settings per operation.
 */
package de.bellero.adept2.extensions.sqlsupport.checks;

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
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The SQL activity check: the connection settings, the parameter references in the statements and the source of each
 * output value.
 */
class DatabaseAccessComponentCheckTest
{
	static ExecutableComponentCheck sqlCheck() throws Exception
	{
		// Each call builds a fresh check from a new manager.
		return manager(m -> new DatabaseAccessComponentCheck(null, m)).getCheck("de.bellero.db.SQL");
	}

	static ChangeableActivityConfiguration connection(String statements)
	{
		// A connection by data source name only needs DB.DataSourceName, so these cases can focus
		// on the statements.
		return conf("DB.DataSourceName", "crm", "SQLStatements", statements);
	}

	static CheckReport run(String operation, ChangeableActivityConfiguration conf, Set<ProcessModelParameter> in,
			Set<ProcessModelParameter> out, boolean expectedOK) throws Exception
	{
		return check(sqlCheck(), activity("de.bellero.db.SQL", operation, "NullContext", conf, in, out), expectedOK);
	}

	@Test
	void statementReferencesMustMatchTheInputParameters() throws Exception
	{
		Set<ProcessModelParameter> in = params(param("id", AdeptDataType.INTEGER, null));
		Set<ProcessModelParameter> out = params(param("name", AdeptDataType.STRING, conf("ColumnName", "NAME")));
		// %i:id% refers to the integer input "id", and the output names column NAME, so nothing is
		// reported.
		assertEquals(ResultType.OK, run("executeStatements", connection("SELECT name FROM person WHERE id = %i:id%"), in, out, true)
				.getCheckResult());
		// referenced as a string, declared as an integer
		run("executeStatements", connection("SELECT name FROM person WHERE id = %s:id%"), in, out, false);
		// no such input
		run("executeStatements", connection("SELECT name FROM person WHERE id = %i:key%"), in, out, false);
	}

	@Test
	void outputsNeedExactlyOneValueSource() throws Exception
	{
		String stmt = "SELECT name FROM person";
		// The output names no column, so it has no value source.
		run("executeStatements", connection(stmt), params(), params(param("name", AdeptDataType.STRING, conf())), false);
		// ColumnName and ColumnIndex together are two value sources, which is rejected as well.
		run("executeStatements", connection(stmt), params(),
				params(param("name", AdeptDataType.STRING, conf("ColumnName", "NAME", "ColumnIndex", "1"))), false);
		// A negative column index is rejected.
		run("executeStatements", connection(stmt), params(), params(param("name", AdeptDataType.STRING, conf("ColumnIndex", "-1"))),
				false);
		// a stored procedure writes the output itself
		run("executeStatements", connection("{ %s::name% = CALL person_name(%i:id%) }"),
				params(param("id", AdeptDataType.INTEGER, null)), params(param("name", AdeptDataType.STRING, conf())), true);
	}

	@Test
	void directConnectionNeedsDriverURLAndUser() throws Exception
	{
		// A DB.Driver with nothing else asks for a direct connection. Each of URL, user and
		// password then gets its own entry, three in all, and the summary is shown if the count is
		// wrong.
		CheckReport report = run("executeStatements", conf("DB.Driver", "org.h2.Driver", "SQLStatements", "DELETE FROM t"), params(),
				params(), false);
		// URL, user and password are missing
		assertEquals(3, report.getReportEntries().size(), report.getReportSummary());
		// dynamicInsert with the table name "my table" fails the check.
		run("dynamicInsert", conf("DB.DataSourceName", "crm", "TableName", "my table"), params(), params(), false);
		// dropTable with this data-source and statement configuration fails the check.
		run("dropTable", connection("DELETE FROM t"), params(), params(), false);
	}
}
