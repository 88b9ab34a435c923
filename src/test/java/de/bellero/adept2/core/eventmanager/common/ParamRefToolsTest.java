/*
 * inputs builds a data context with one input per data type plus one without a value. Both tests
 * pass a string with %letter:name% references to ParamRefTools.replaceParams. The first traces
 * every supported reference to its text; the second shows the three ways a reference fails and
 * which exception each gives.
 */
package de.bellero.adept2.core.eventmanager.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.defaultimplementation.MemoryBasedDataContext;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * An activity's event source configuration (e.g. the select statement of a database event source) filled with the
 * input values of the activity: each reference becomes its value, an unset value "null"; a reference the activity
 * cannot serve is a configuration fault.
 */
class ParamRefToolsTest
{
	/**
	 * Suppresses the deprecation warning of the calls in this method.
	 */
	@SuppressWarnings("deprecation")
	static MemoryBasedDataContext inputs() throws Exception
	{
		// Types are declared for all seven inputs, including unset, which gets a type but no
		// value.
		Map<String, AdeptDataType> types = new HashMap<>(Map.of("id", AdeptDataType.INTEGER, "name", AdeptDataType.STRING, "rate",
				AdeptDataType.FLOAT, "ok", AdeptDataType.BOOLEAN, "link", AdeptDataType.URI, "doc", AdeptDataType.USERDEFINED, "unset",
				AdeptDataType.INTEGER));
		Map<String, Serializable> values = new HashMap<>(Map.of("id", 42L, "name", "Meier", "rate", 1.5d, "ok", true, "link",
				URI.create("http://example.org/x"), "doc", new ADEPT2UDTValue(new byte[] { 1 }, "Doc")));
		// Map.of refuses null values, so the unset input is put into the HashMap separately.
		values.put("unset", null);
		return new MemoryBasedDataContext(true, types, values, Map.of(), Map.of());
	}

	@Test
	void selectStatementGetsTheActivitysInputValues() throws Exception
	{
		// Each reference becomes its value's text: %i:id% gives 42, %f:rate% gives 1.5, %b:ok%
		// gives true. The quotes around %s:name% and %r:link% come from the statement itself, and
		// the unset %i:unset% becomes null.
		assertEquals("SELECT * FROM orders WHERE id=42 AND customer='Meier' AND rate=1.5 AND open=true AND ref='http://example.org/x' AND n=null",
				ParamRefTools.replaceParams("SELECT * FROM orders WHERE id=%i:id% AND customer='%s:name%' AND rate=%f:rate% AND open=%b:ok%"
						+ " AND ref='%r:link%' AND n=%i:unset%", inputs()));
	}

	@Test
	void referencesTheActivityCannotServeAreRefused()
	{
		// An unknown name is wrapped in a ConfigurationException whose cause is
		// NoSuchParameterException.
		ConfigurationException missing = assertThrows(ConfigurationException.class,
				() -> ParamRefTools.replaceParams("id=%i:nothere%", inputs()));
		assertInstanceOf(NoSuchParameterException.class, missing.getCause());
		// %i asks for an integer but name is a STRING, giving a ConfigurationException caused by
		// InvalidDataTypeException.
		ConfigurationException wrongType = assertThrows(ConfigurationException.class,
				() -> ParamRefTools.replaceParams("id=%i:name%", inputs()));
		assertInstanceOf(InvalidDataTypeException.class, wrongType.getCause());
		// A %u reference to a user-defined value gives ApplicationEnvironmentException directly,
		// not wrapped in a ConfigurationException.
		assertThrows(ApplicationEnvironmentException.class, () -> ParamRefTools.replaceParams("doc=%u:doc%", inputs()));
	}
}
