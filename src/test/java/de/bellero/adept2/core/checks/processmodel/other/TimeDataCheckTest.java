/*
 * Builds a one-node template whose node carries plug-in data, runs TimeDataCheck and asserts on
 * its result and on the type of its entries. template() parses a flat argument list into plug-in
 * data groups and lists each group ID as supported under one fixed key. Times are milliseconds
 * written as strings, and days() scales a day count into that form.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultCommonModelFactory;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The time data of a node: a due date must leave time for the node's complexity, the first escalation must not lie
 * behind the due date (both relative, i.e. negative, or both absolute), and multi-level escalation needs its data.
 */
class TimeDataCheckTest
{
	/**
	 * Milliseconds per day: 24 * 60 * 60 * 1000 = 86400000. The L suffix makes the product a long.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;

	/** start -> x -> end, x with the given plug-in data (ID, then key/value pairs, separated by null). */
	static ChangeableTemplate template(String... pluginData)
	{
		Map<String, Set<String>> supported = new HashMap<>();
		Map<String, PluginData> data = new HashMap<>();
		// The outer loop reads an ID, and the inner loop reads key/value pairs up to a null or the
		// end; the outer i++ then skips that null. Example: ("A","k","v",null,"B","k2","v2",null)
		// gives A={k=v} and B={k2=v2}.
		for (int i = 0; i < pluginData.length; i++)
		{
			String id = pluginData[i++];
			Map<String, String> values = new HashMap<>();
			for (; i < pluginData.length && pluginData[i] != null; i += 2)
			{
				values.put(pluginData[i], pluginData[i + 1]);
			}
			// Every ID is listed under the single key de.bellero.adept2.time.
			supported.computeIfAbsent("de.bellero.adept2.time", k -> new HashSet<>()).add(id);
			data.put(id, new DefaultCommonModelFactory().createPluginData(id, values));
		}
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.startTransaction();
		t.removeEdge(0, 1, EdgeType.ET_CONTROL);
		int x = t.addNode(ChangeableTemplateTest.PMF.createNode(Integer.MIN_VALUE, "x", "", "", null, false, null, null, null, null, null,
				supported, data, null)).getID();
		t.addEdge(0, x, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.addEdge(x, 1, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.endTransaction();
		return t;
	}

	static CheckReport check(ChangeableTemplate t, boolean expectedOK)
	{
		CheckReport r = new CheckReport(URI.create("adept2://localhost/"));
		assertEquals(expectedOK, new TimeDataCheck().performCheck(t, new NodeRelations(t), r), r.getReportSummary());
		return r;
	}

	static String days(long n)
	{
		// Example: days(-3) gives "-259200000".
		return String.valueOf(n * DAY);
	}

	@Test
	void dueDateMustLeaveTimeForTheComplexity()
	{
		// A relative due date of 3 days with 2 days of complexity passes. With 4 days of
		// complexity the check returns false and its first entry is a WARNING.
		check(template("SchedulerData", "DueDate", days(-3), "Complexity", days(2), null), true);
		CheckReport r = check(template("SchedulerData", "DueDate", days(-3), "Complexity", days(4), null), false);
		assertEquals(ResultType.WARNING, r.getEntriesForCheckID("Time Data Check").get(0).getReportEntryType());
	}

	@Test
	void escalationMustNotLieBehindTheDueDate()
	{
		// Against a relative due date of -3 days, an escalation at -2 passes and one at -4 fails.
		check(template("SchedulerData", "DueDate", days(-3), null, "EscalationData", "EscalationDate", days(-2), null), true);
		check(template("SchedulerData", "DueDate", days(-3), null, "EscalationData", "EscalationDate", days(-4), null), false);
		// With both values absolute, an escalation at 31 days fails against a 30 day due date.
		check(template("SchedulerData", "DueDate", days(30), null, "EscalationData", "EscalationDate", days(31), null), false);
		// a relative due date with an absolute escalation is only told of
		CheckReport r = check(template("SchedulerData", "DueDate", days(-3), null, "EscalationData", "EscalationDate", days(31), null), true);
		assertEquals(ResultType.INFO, r.getEntriesForCheckID("Time Data Check").get(0).getReportEntryType());
	}

	/** The due date's time for the complexity is worked out without changing the due date the escalation is held to. */
	@Test
	void relativeEscalationWithComplexityIsHeldToTheRelativeDueDate()
	{
		// Due date -3 days, complexity 1 day, escalation -4 days: the summary names
		// FirstEscRelativeOutside, so the escalation is still compared with the -3 day due date.
		CheckReport r = check(template("SchedulerData", "DueDate", days(-3), "Complexity", days(1), null, "EscalationData", "EscalationDate",
				days(-4), null), false);
		assertTrue(r.getReportSummary().contains("FirstEscRelativeOutside"), r.getReportSummary());
	}

	@Test
	void multiLevelEscalationNeedsItsData()
	{
		// Naming MultiLevelEscalationHandling as the procedure without a data group of that name
		// fails. Adding that group with Levels 1 passes with no failure entry.
		check(template("SchedulerData", "DueDate", days(-3), null, "EscalationData", "EscalationDate", days(-2),
				"EscalationHandlingProcedureID", "MultiLevelEscalationHandling", null), false);
		assertFalse(check(template("SchedulerData", "DueDate", days(-3), null, "EscalationData", "EscalationDate", days(-2),
				"EscalationHandlingProcedureID", "MultiLevelEscalationHandling", null, "MultiLevelEscalationHandling", "Levels", "1", null),
				true).isFailure());
	}
}
