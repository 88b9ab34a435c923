/*
 * Runs GenericJavaMethodExecutionEnvironment through GenericXPathExecutionEnvironmentTest.run for
 * the static Java call component, and runs JavaCheck on activities built the same way. Each
 * parameter carries a position and a native Java type in its configuration: inputs count from 1 in
 * argument order and the result sits at 0.
 */
package de.bellero.adept2.extensions.javasupport.environments;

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
import de.bellero.adept2.extensions.javasupport.checks.JavaCheck;
import de.bellero.adept2.extensions.xpathsupport.environments.GenericXPathExecutionEnvironmentTest;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * The Java call activity: the configured method is found by the native types of the inputs, called with the input
 * values in their positions and its result written to the output at position 0.
 */
class GenericJavaMethodExecutionEnvironmentTest
{
	static ProcessModelParameter at(String name, AdeptDataType type, String position, String nativeType)
	{
		// Builds a parameter whose configuration holds its argument position and the native type
		// used to find the method.
		return param(name, type, conf("position", position, "NativeDataType", nativeType));
	}

	/**
	 * Runs the call with the configured class and method, checks that the activity closed and
	 * returns the data context to read the output from.
	 */
	static SettableDataContext call(String className, String method, Map<ProcessModelParameter, Serializable> in,
			ProcessModelParameter out)
	{
		AtomicBoolean closed = new AtomicBoolean();
		SettableDataContext dc = GenericXPathExecutionEnvironmentTest.run(GenericJavaMethodExecutionEnvironment::new,
				"de.bellero.java.StaticJavaCall", method, conf("ClassName", className, "MethodName", method), in, List.of(out), closed);
		assertTrue(closed.get());
		return dc;
	}

	@Test
	void callsTheMethodWithNativeTypesAndWritesTheResult() throws Exception
	{
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		// b goes in first but has position 2, so the arguments follow the positions, not the map
		// order: max(7, 42) gives 42.
		in.put(at("b", AdeptDataType.INTEGER, "2", "int"), 42L);
		in.put(at("a", AdeptDataType.INTEGER, "1", "int"), 7L);
		SettableDataContext dc = call("java.lang.Math", "max", in, at("max", AdeptDataType.INTEGER, "0", "int"));
		assertEquals(42, dc.storedIntegerParameterValue("max"));
	}

	@Test
	void exceptionOfTheMethodFailsTheActivity()
	{
		Map<ProcessModelParameter, Serializable> in = Map.of(at("text", AdeptDataType.STRING, "1", "java.lang.String"), "x");
		// parseInt of "x" throws inside the called method; the activity has to fail with
		// ApplicationFailedException carrying this error code.
		assertEquals(1100003L, assertThrows(ApplicationFailedException.class,
				() -> call("java.lang.Integer", "parseInt", in, at("n", AdeptDataType.INTEGER, "0", "int"))).getErrorCode());
	}

	static boolean failed(String className, ProcessModelParameter second, boolean expectedOK) throws Exception
	{
		// A check manager that knows only JavaCheck, from which the check for the static call
		// component is taken.
		ExecutableComponentCheck check = manager(m -> new JavaCheck(null, m)).getCheck("de.bellero.java.StaticJavaCall");
		return check(check, activity("de.bellero.java.StaticJavaCall", "max", "NullContext", conf("ClassName", className),
				params(at("a", AdeptDataType.INTEGER, "1", "int"), second), params(at("max", AdeptDataType.INTEGER, "0", "int"))),
				expectedOK).isFailure();
	}

	@Test
	void checkWantsAClassNameConnectedPositionsAndCompatibleNativeTypes() throws Exception
	{
		// The valid case: positions 1 and 2, both int, as Math.max(int, int) needs.
		failed("java.lang.Math", at("b", AdeptDataType.INTEGER, "2", "int"), true);
		// A class name with an empty part is malformed.
		failed("java..Math", at("b", AdeptDataType.INTEGER, "2", "int"), false);
		// Positions 1 and 3 leave a gap at 2.
		failed("java.lang.Math", at("b", AdeptDataType.INTEGER, "3", "int"), false);
		// Native type double on an INTEGER parameter is expected to fail.
		failed("java.lang.Math", at("b", AdeptDataType.INTEGER, "2", "double"), false);
	}
}
