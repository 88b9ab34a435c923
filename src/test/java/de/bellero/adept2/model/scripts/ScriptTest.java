/*
 * Checks that a script without a name keeps its input parameters and body through toString and
 * parseScriptDeclaration.
 */
package de.bellero.adept2.model.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The string form of a script reads back as the same script.
 */
class ScriptTest
{
	@Test
	void parametersOfAScriptWithoutNameAreKeptInTheStringForm() throws Exception
	{
		LinkedHashMap<String, Long> params = new LinkedHashMap<>(Map.of("a", 1L));
		// The null second argument gives a script without a name; params is also the expected
		// value of the input values read back.
		Script read = ScriptTools.parseScriptDeclaration(new Script("js", null, params, null, "x").toString());

		assertEquals(params, read.getInputValues());
		assertEquals("x", read.getBody());
	}
}
