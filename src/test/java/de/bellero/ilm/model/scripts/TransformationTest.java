/*
 * Tests Transformation.fromIlm for scripts in two cases. An input value made from a UUID by the
 * util Transformation.toIlm causes fromIlm to throw IOException. An input stored as null keeps its
 * name and comes back with a null value.
 */
package de.bellero.ilm.model.scripts;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Scripts on their way between the ILM transfer objects and the platform.
 */
class TransformationTest
{
	private static Script scriptWith(String name, Serializable value) throws IOException
	{
		Script script = new Script();
		script.type = "groovy";
		script.inputValues = new LinkedHashMap<>();
		// A null value is put into the map unconverted, so the key remains present with no value.
		script.inputValues.put(name, value == null ? null : de.bellero.ilm.util.Transformation.toIlm(value));
		return script;
	}

	@Test
	void anInputValueOfAnUnexpectedClassIsNotRead() throws Exception
	{
		Script script = scriptWith("id", UUID.randomUUID());

		// A UUID is serializable, but fromIlm is expected to refuse to read it as an input value.
		assertThrows(IOException.class, () -> Transformation.fromIlm(script));
	}

	@Test
	void aNullInputValueStaysNull() throws Exception
	{
		de.bellero.adept2.model.scripts.Script script = Transformation.fromIlm(scriptWith("p", null));

		assertTrue(script.getInputValues().containsKey("p"));
		assertNull(script.getInputValues().get("p"));
	}
}
