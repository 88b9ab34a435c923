/*
 * Runs the XPath activity check through the shared check helpers: xpathCheck obtains the check
 * registered for the XPath component from a check manager, and check runs it on a built activity.
 * The final argument of check is whether the activity is expected to pass, as the date test shows.
 * The tests count and classify the report entries for a faulty activity and for one missing only
 * the namespace mode. They also cover the date format and locale rules for DATE outputs.
 */
package de.bellero.adept2.extensions.xpathsupport.checks;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.activity;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.check;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.manager;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.params;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import org.junit.jupiter.api.Test;

/**
 * The XPath activity check: context, namespace mode, the one input document and the expression and date format of
 * each output.
 */
class XPathCheckTest
{
	static XPathCheck xpathCheck() throws Exception
	{
		// The manager is built with a factory creating the check; it is then looked up by
		// component name and cast back.
		return (XPathCheck) manager(m -> new XPathCheck(null, m)).getCheck("de.bellero.xml.XPath");
	}

	@Test
	void reportsEveryFaultOfABadActivity() throws Exception
	{
		// wrong GUI context, two inputs of which one is an integer, an output without expression
		CheckReport report = check(xpathCheck(),
				activity("de.bellero.xml.XPath", "evaluate", "SWTContext", conf("namespaceAware", "false"),
						params(param("xml", AdeptDataType.STRING, null), param("count", AdeptDataType.INTEGER, null)),
						params(param("title", AdeptDataType.STRING, null))),
				false);
		// Each listed fault yields one entry: 1 + 1 + 1 + 1 = 4. The summary is the assertion
		// message, so a mismatch shows which entries were reported.
		assertEquals(4, report.getReportEntries().size(), report.getReportSummary());
		// Every entry must be a failure, so none of the faults is downgraded to a note.
		report.getReportEntries().forEach(e -> assertEquals(ResultType.FAILURE, e.getReportEntryType()));
	}

	/** A missing namespace mode is one of the faults the check reports, it must not end the check. */
	@Test
	void missingNamespaceModeIsReported() throws Exception
	{
		// The activity is otherwise valid: NullContext, one string input, an output with an
		// expression. So the missing namespaceAware entry must be the single report entry.
		CheckReport report = check(xpathCheck(), activity("de.bellero.xml.XPath", "evaluate", "NullContext", conf(),
				params(param("xml", AdeptDataType.STRING, null)), params(param("title", AdeptDataType.STRING, conf("expression", "/a")))),
				false);
		assertEquals(1, report.getReportEntries().size(), report.getReportSummary());
	}

	@Test
	void dateOutputsNeedAValidFormatForTheirLocale() throws Exception
	{
		// One manager serves all three checks, so they run against the same registered check.
		AllExecutableComponentChecks m = manager(c -> new XPathCheck(null, c));
		// a format without locale is only noted, the activity passes
		CheckReport report = check(m.getCheck("de.bellero.xml.XPath"), dateActivity(conf("expression", "/a/@d", "dateFormat", "yyyy-MM-dd")),
				true);
		// The overall result is INFO, not FAILURE, because the only entry is the note about the
		// missing locale.
		assertEquals(ResultType.INFO, report.getCheckResult());
		// an unknown pattern letter fails
		check(m.getCheck("de.bellero.xml.XPath"), dateActivity(conf("expression", "/a/@d", "dateFormat", "yyyy-bb")), false);
		// a locale without a format fails
		check(m.getCheck("de.bellero.xml.XPath"), dateActivity(conf("expression", "/a/@d", "dateLocale", "de_DE")), false);
	}

	static de.bellero.adept2.model.processmodel.Activity dateActivity(de.bellero.adept2.model.common.ChangeableActivityConfiguration out)
	{
		// A URI input with namespace mode set, so only the DATE output's configuration decides the
		// outcome.
		return activity("de.bellero.xml.XPath", "evaluate", "NullContext", conf("namespaceAware", "true"),
				params(param("xml", AdeptDataType.URI, null)), params(param("when", AdeptDataType.DATE, out)));
	}
}
