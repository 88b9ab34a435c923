/*
 * Runs the scripting check from the shared manager on an executeScript activity with no
 * parameters, varying only the configuration. The report is returned, so tests can look at the
 * overall result type and at how many entries it has.
 */
package de.bellero.adept2.extensions.scripting.checks;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.activity;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.check;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.manager;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.params;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.core.checks.processmodel.activity.ExecutableComponentCheck;
import de.bellero.adept2.extensions.scripting.common.Constants;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import org.junit.jupiter.api.Test;

/**
 * The scripting activity check: engine and script must be set, a value bound at run time can only be noted.
 */
class ScriptingComponentCheckTest
{
	/**
	 * Returns the report so callers can assert on more than pass or fail.
	 */
	static CheckReport run(ChangeableActivityConfiguration conf, boolean expectedOK) throws Exception
	{
		ExecutableComponentCheck check = manager(m -> new ScriptingComponentCheck(null, m, null)).getCheck(Constants.EC_NAME);
		return check(check, activity(Constants.EC_NAME, "executeScript", "NullContext", conf, params(), params()), expectedOK);
	}

	@Test
	void engineAndScriptMustBeSet() throws Exception
	{
		// Engine and script both set gives a plain OK.
		assertEquals(ResultType.OK, run(conf(Constants.CONF_SCRIPT_ENGINE, "javascript", Constants.CONF_SCRIPT, "x = 1"), true)
				.getCheckResult());
		// Without an engine the check fails with exactly one report entry.
		assertEquals(1, run(conf(Constants.CONF_SCRIPT, "x = 1"), false).getReportEntries().size());
		// A blank script still passes, with only a warning.
		assertEquals(ResultType.WARNING, run(conf(Constants.CONF_SCRIPT_ENGINE, "javascript", Constants.CONF_SCRIPT, "  "), true)
				.getCheckResult());
		// the script comes from an input parameter: only noted
		ChangeableActivityConfiguration fromInput = conf(Constants.CONF_SCRIPT_ENGINE, "javascript");
		// Binds the script to the input parameter "script", so no literal script value is present
		// in the configuration when the check runs.
		fromInput.setFromInputParameter(Constants.CONF_SCRIPT, "script");
		assertEquals(ResultType.INFO, run(fromInput, true).getCheckResult());
	}
}
