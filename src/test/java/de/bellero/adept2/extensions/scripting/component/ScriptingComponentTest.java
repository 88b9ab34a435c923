/*
 * Runs the scripting component through the shared exe harness with two fixed inputs, a
 * configuration entry, an authenticated agent session and an activity instance reference. It
 * returns the data context that holds the script's outputs. One test checks values computed from
 * all three sources; the other checks the error code when the script throws.
 */
package de.bellero.adept2.extensions.scripting.component;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory;
import de.bellero.adept2.extensions.exesupport.environments.GenericExeExecutionEnvironmentTest;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultEBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;

import java.io.Serializable;
import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scripting activity: the chosen engine runs the script with the inputs, the configuration and the process context,
 * and the script's variables of the output names are written back.
 */
class ScriptingComponentTest
{
	/**
	 * Builds an agent session, the inputs count=20 and name="Gretchen", and a conf with engine,
	 * script, library directory, one script configuration value and a single retry attempt. It
	 * then runs the activity, asserts that it closed and returns the stored outputs.
	 */
	static SettableDataContext run(Path libDir, String engine, String script, ProcessModelParameter... out)
	{
		// The agent's full name is what the script later reads as _process['Agent.fullName'].
		RichAgent faust = new RichAgent(7, "faust", 3, "clerk", null, "Heinrich Faust", "faust@example.org", Locale.GERMAN, Map.of());
		DefaultClientSessionFactory session = new DefaultClientSessionFactory(faust.getQualifiedAgent(), null);
		// The session must carry this authenticated agent for the process context to offer its
		// data.
		session.setAuthenticatedAgent(faust);
		session.setClientURIs(new URI[] { URI.create("adept2://localhost/client") });
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		in.put(param("count", AdeptDataType.INTEGER, null), 20L);
		in.put(param("name", AdeptDataType.STRING, null), "Gretchen");
		AtomicBoolean closed = new AtomicBoolean();
		// "ScriptConf.Greeting" with "s:Hallo" reaches the script as _conf.Greeting, and the
		// expected greeting shows the value arrives as "Hallo". RetryMaxAttempts 1 keeps a failing
		// script from being run again.
		SettableDataContext dc = GenericExeExecutionEnvironmentTest.run(ScriptingComponent::new, "de.bellero.tools.Scripting",
				"executeScript", conf("ScriptEngine", engine, "Script", script, "LibDir", libDir.toString(), "ScriptConf.Greeting", "s:Hallo",
						"RetryMaxAttempts", "1"),
				in, List.of(out), closed, null, session,
				new DefaultEBPInstanceReference(EBPType.ACTIVITY, UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 5, 0, null));
		assertTrue(closed.get());
		return dc;
	}

	@Test
	void runsTheScriptWithInputsConfigurationAndProcessContext(@TempDir Path libDir) throws Exception
	{
		// Input names are read as $count and $name, and the variables $total and $greeting are
		// written back because outputs with those names exist.
		SettableDataContext dc = run(libDir, "javascript",
				"$total = $count + 2; $greeting = _conf.Greeting + ' ' + $name + ', ' + _process['Agent.fullName'];",
				param("total", AdeptDataType.INTEGER, null), param("greeting", AdeptDataType.STRING, null));
		// count 20 plus 2 gives 22.
		assertEquals(22, dc.storedIntegerParameterValue("total"));
		assertEquals("Hallo Gretchen, Heinrich Faust", dc.storedStringParameterValue("greeting"));
	}

	@Test
	void errorOfTheScriptFailsTheActivity(@TempDir Path libDir)
	{
		ApplicationFailedException failure = assertThrows(ApplicationFailedException.class,
				() -> run(libDir, "javascript", "throw new Error('no ' + $name);"));
		// A script error surfaces as ApplicationFailedException with error code 2000.
		assertEquals(2000L, failure.getErrorCode());
	}
}
