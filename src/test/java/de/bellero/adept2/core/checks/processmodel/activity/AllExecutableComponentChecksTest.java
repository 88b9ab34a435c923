/*
 * Connects the activity check manager to a registry and a log service built as dynamic proxies, so
 * the XPath and SQL extension checks run over a real template without a plug-in environment.
 * manager() builds the registry proxy, which answers only getConfiguredPlugins: it creates each
 * check against the manager passed in and keys it by its executable component name. conf, param,
 * params and activity assemble activities from key/value configuration, and templateWith strings
 * them between start and end. check() runs one component check on one node.
 */
package de.bellero.adept2.core.checks.processmodel.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.extensions.sqlsupport.checks.DatabaseAccessComponentCheck;
import de.bellero.adept2.extensions.xpathsupport.checks.XPathCheck;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The activity checks of the extensions as the template check runs them: the checks configured for the executable
 * components are created with the check manager and run on every activity node of a template.
 */
public class AllExecutableComponentChecksTest
{
	/** Logs to java.util.logging; every other log call does nothing. */
	static final LogService LOG = (LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(),
			new Class<?>[] { LogService.class }, (p, m, a) -> {
				// Calls are dispatched by method name. getClassSpecificJulLogger returns a logger
				// named after the class in its first argument, and every other method returns
				// null.
				switch (m.getName())
				{
					case "getLogger":
						return Logger.getLogger("test");
					case "getClassSpecificJulLogger":
						return Logger.getLogger(((Class<?>) a[0]).getName());
					// This must return false rather than null, because a proxy that returns null
					// for a primitive result throws a NullPointerException.
					case "csvLoggingEnabled":
						return false;
					default:
						return null;
				}
			});

	/** The check manager with the given checks configured under their executable component names. */
	@SafeVarargs
	public static AllExecutableComponentChecks manager(Function<AllExecutableComponentChecks, AbstractExecutableComponentCheck>... checks)
			throws Exception
	{
		// Any registry method other than getConfiguredPlugins throws, so a test fails at once if
		// the manager asks the registry for anything else.
		Registry registry = (Registry) Proxy.newProxyInstance(Registry.class.getClassLoader(), new Class<?>[] { Registry.class },
				(p, m, a) -> {
					if (!m.getName().equals("getConfiguredPlugins"))
					{
						throw new UnsupportedOperationException(m.getName());
					}
					// The third argument must be the manager's plug-in type constant. The second
					// argument is the manager itself.
					assertEquals(AllExecutableComponentChecks.PLUGIN_TYPE_EXECUTABLE_COMPONENT_CHECKS, a[2]);
					// LinkedHashMap keeps the checks in the order given. A second check with the
					// same component name replaces the first.
					Map<String, ExecutableComponentCheck> ret = new LinkedHashMap<>();
					for (Function<AllExecutableComponentChecks, AbstractExecutableComponentCheck> c : checks)
					{
						// Each factory receives the manager, so every check is created bound to
						// the manager that requested it.
						AbstractExecutableComponentCheck check = c.apply((AllExecutableComponentChecks) a[1]);
						ret.put(check.getExecutableComponentName(), check);
					}
					return ret;
				});
		return new AllExecutableComponentChecks(null, registry, LOG);
	}

	public static ChangeableActivityConfiguration conf(String... keysAndValues)
	{
		ChangeableActivityConfiguration c = ChangeableTemplateTest.PMF.createConfiguration(null);
		// Arguments come as key, value pairs: conf("a", "1", "b", "2") sets a=1 and b=2. An odd
		// count makes the last key read past the end and throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			c.setString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return c;
	}

	public static ProcessModelParameter param(String name, AdeptDataType type, ChangeableActivityConfiguration conf)
	{
		// A null conf is replaced by an empty configuration, so every parameter carries one.
		return ChangeableTemplateTest.PMF.createProcessModelParameter(name, "", type, null, null, false, false, false, null,
				conf == null ? conf() : conf, null, null);
	}

	public static Set<ProcessModelParameter> params(ProcessModelParameter... p)
	{
		// Parameters equal by equals collapse into one entry, and the set keeps no order.
		return new HashSet<>(Arrays.asList(p));
	}

	public static Activity activity(String component, String operation, String guiContext, ChangeableActivityConfiguration conf,
			Set<ProcessModelParameter> in, Set<ProcessModelParameter> out)
	{
		// Each call draws a random UUID, so two activities built from the same arguments are still
		// distinct objects.
		return ChangeableTemplateTest.PMF.createActivity(UUID.randomUUID(), component, operation, "default", operation, "", component, null,
				null, null, guiContext, new ExecutionControlProperties(false, false, false), false, false, null, null, conf, null, null, in, out, null, null);
	}

	/** Runs the check of the activity's component through the manager on one activity node. */
	public static CheckReport check(ExecutableComponentCheck check, Activity act, boolean expectedOK)
	{
		CheckReport report = new CheckReport(URI.create("adept2://localhost/"));
		ChangeableTemplate t = templateWith(act);
		// The node is found by object identity with act, not by name; it is the only activity
		// templateWith receives here.
		int id = t.getNodes().stream().filter(n -> n.getExecutableBusinessProcess() == act).findFirst().get().getID();
		// The node URI is built from the ID found above, and the report summary serves as the
		// failure message.
		assertEquals(expectedOK, check.performCheck(t, t.getNode(id), act, report, URI.create("adept2://localhost/node/" + id)),
				report.getReportSummary());
		return report;
	}

	/** start -> activity nodes in sequence -> end */
	public static ChangeableTemplate templateWith(Activity... acts)
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.startTransaction();
		t.removeEdge(0, 1, EdgeType.ET_CONTROL);
		// prev starts at start node 0, so the first activity follows start, and after the loop the
		// last one is linked to end 1. With no activities the template gets its direct 0 -> 1 edge
		// back.
		int prev = 0;
		for (Activity act : acts)
		{
			// Integer.MIN_VALUE is passed as the node ID, and the ID the template assigns is read
			// back from the added node.
			int id = t.addNode(ChangeableTemplateTest.PMF.createNode(Integer.MIN_VALUE, act.getActivityName(), "", "", act, false, null,
					null, null, null, null, null, null, null)).getID();
			t.addEdge(prev, id, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
			prev = id;
		}
		t.addEdge(prev, 1, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.endTransaction();
		return t;
	}

	static Activity xpath(String expression)
	{
		// One STRING input xml and one output title whose configuration holds the expression under
		// test.
		return activity("de.bellero.xml.XPath", "evaluate", "NullContext", conf("namespaceAware", "false"),
				params(param("xml", AdeptDataType.STRING, null)),
				params(param("title", AdeptDataType.STRING, conf("expression", expression))));
	}

	static Activity sql(String statements)
	{
		// An in-memory H2 connection. The statement can refer to the integer input id as %i:id%,
		// and the output name is mapped to column 1.
		return activity("de.bellero.db.SQL", "executeStatements", "NullContext",
				conf("DB.Driver", "org.h2.Driver", "DB.ConnectionURL", "jdbc:h2:mem:x", "DB.UserName", "sa", "DB.Password", "",
						"SQLStatements", statements),
				params(param("id", AdeptDataType.INTEGER, null)), params(param("name", AdeptDataType.STRING, conf("ColumnIndex", "1"))));
	}

	@Test
	void templateCheckRunsTheConfiguredCheckOfEachActivity() throws Exception
	{
		AllExecutableComponentChecks checks = manager(m -> new XPathCheck(null, m), m -> new DatabaseAccessComponentCheck(null, m));
		ChangeableTemplate good = templateWith(xpath("/book/title"), sql("SELECT name FROM person WHERE id = %i:id%"));
		CheckReport report = new CheckReport(URI.create("adept2://localhost/"));
		// Both activities pass, so the template-level call returns true and the report holds no
		// failure.
		assertTrue(checks.performCheck(good, new NodeRelations(good), report), report.getReportSummary());
		assertFalse(report.isFailure());

		// an XPath expression that does not compile fails the template, reported for the XPath node only
		ChangeableTemplate bad = templateWith(xpath("/book/title["), sql("SELECT name FROM person"));
		report = new CheckReport(URI.create("adept2://localhost/"));
		assertFalse(checks.performCheck(bad, new NodeRelations(bad), report));
		assertEquals(ResultType.FAILURE, report.getCheckResult());
		// Exactly one entry is expected under the XPath check's ID, and it must be of type
		// FAILURE.
		assertEquals(1, report.getEntriesForCheckID("XPath Activity Check").size(), report.getReportSummary());
		assertEquals(ResultType.FAILURE, report.getEntriesForCheckID("XPath Activity Check").get(0).getReportEntryType());
	}
}
