/*
 * Runs BeanShell scripts through BSHEnvironment with the activity harness of the XPath environment
 * test, and runs the BSH activity check on small activities. run() binds two fixed inputs, count
 * as 20 and name as a string, and requires the closed flag to be set after the run. The tests read
 * the outputs from the SettableDataContext that run() returns. verdict() builds an activity with a
 * single string input and hands the check report and the expected outcome to the shared check
 * helper.
 */
package de.bellero.adept2.extensions.bshsupport.environments;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.activity;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.check;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.manager;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.activity.ExecutableComponentCheck;
import de.bellero.adept2.extensions.bshsupport.checks.BSHActivityCheck;
import de.bellero.adept2.extensions.xpathsupport.environments.GenericXPathExecutionEnvironmentTest;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * The BeanShell activity: inputs are bound as script variables, script variables and the script's value are written to
 * the outputs of the same name and to "return".
 */
class BSHEnvironmentTest
{
	static SettableDataContext run(String script, ProcessModelParameter... out)
	{
		// A LinkedHashMap binds the inputs in a fixed order. Every script sees count as the long
		// 20 and name as a short text.
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		in.put(param("count", AdeptDataType.INTEGER, null), 20L);
		in.put(param("name", AdeptDataType.STRING, null), "Faust");
		AtomicBoolean closed = new AtomicBoolean();
		SettableDataContext dc = GenericXPathExecutionEnvironmentTest.run(BSHEnvironment::new, "de.bellero.tools.BSH", "execute",
				conf("Script", script), in, List.of(out), closed);
		// A normal run must end with the closed flag set. A script that throws never reaches this
		// assertion.
		assertTrue(closed.get());
		return dc;
	}

	@Test
	void bindsInputsAndWritesVariablesAndTheScriptValue() throws Exception
	{
		// Trace: total = 20 + 2 = 22. greeting is "Hallo " followed by the name, 11 characters in
		// all, and greeting.length() is the script's last value, so 11 goes to "return". "unset"
		// is never assigned, so the context records it as ignored instead of stored.
		SettableDataContext dc = run("total = count + 2; greeting = \"Hallo \" + name; greeting.length();",
				param("total", AdeptDataType.INTEGER, null), param("greeting", AdeptDataType.STRING, null),
				param("return", AdeptDataType.INTEGER, null), param("unset", AdeptDataType.STRING, null));
		assertEquals(22, dc.storedIntegerParameterValue("total"));
		assertEquals("Hallo Faust", dc.storedStringParameterValue("greeting"));
		assertEquals(11, dc.storedIntegerParameterValue("return"));
		assertTrue(dc.ignoredValue("unset"));
	}

	@Test
	void exceptionOfTheScriptFailsTheActivity()
	{
		// No outputs are declared. The exception thrown inside the script comes out of run as
		// ApplicationFailedException.
		assertThrows(ApplicationFailedException.class, () -> run("throw new IllegalStateException(name);"));
	}

	/** A UDT handed to the script as a string keeps its line breaks. */
	@Test
	void stringUdtKeepsItsLineBreaks() throws Exception
	{
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		in.put(param("text", AdeptDataType.USERDEFINED, conf("UDTType", "String")),
				new ADEPT2UDTValue("Note", "a\nb".getBytes(StandardCharsets.UTF_8)));
		// The harness is called directly because the inputs differ from those of run(); the closed
		// flag is not checked here.
		SettableDataContext dc = GenericXPathExecutionEnvironmentTest.run(BSHEnvironment::new, "de.bellero.tools.BSH", "execute",
				conf("Script", "text;"), in, List.of(param("return", AdeptDataType.STRING, null)), new AtomicBoolean());
		// The UDT holds the UTF-8 bytes of "a\nb", and the script's value, the bound variable
		// itself, comes back with the newline intact.
		assertEquals("a\nb", dc.storedStringParameterValue("return"));
	}

	static CheckReport verdict(String script, String inputName, boolean expectedOK) throws Exception
	{
		// The check is taken from a check manager that is built with a BSHActivityCheck and asked
		// for the BSH component.
		ExecutableComponentCheck check = manager(m -> new BSHActivityCheck(null, m)).getCheck("de.bellero.tools.BSH");
		// The activity has one STRING input named inputName and no outputs. The report and
		// expectedOK go to the shared check helper.
		return check(check, activity("de.bellero.tools.BSH", "execute", "NullContext", conf("Script", script),
				params(param(inputName, AdeptDataType.STRING, null)), params()), expectedOK);
	}

	@Test
	void checkWantsAParsableScriptAndJavaNamesAndAlwaysWarnsOfTheDeprecation() throws Exception
	{
		// A valid script still gets WARNING and not a plain OK. The next three fail in turn on a
		// syntax error in "x + ;", on an input name containing a blank, which is no Java
		// identifier, and on the Java keyword "return" used as an input name.
		assertEquals(ResultType.WARNING, verdict("x = name.length();\ny = x + 1;", "name", true).getCheckResult());
		verdict("x = name.length();\ny = x + ;", "name", false);
		verdict("x = 1;", "first name", false);
		verdict("x = 1;", "return", false);
	}
}
