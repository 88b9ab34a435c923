/*
 * Sends parameter values through Transformation.toIlm and back through fromIlm for each data type,
 * and checks the null cases and a wrong Java class. It also turns ParameterValue lists into a pair
 * of maps with createParamMaps: one from name to type, one from name to value.
 */
package de.bellero.ilm.model.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Parameter values on their way between the process model and the REST transfer objects.
 */
class TransformationTest
{
	/**
	 * "Doc" is passed as the third argument whatever the type. The USERDEFINED case reads it back
	 * through getUserDefinedType.
	 */
	static Serializable roundTrip(AdeptDataType type, Serializable value) throws Exception
	{
		return Transformation.fromIlm(type, Transformation.toIlm(type, value), "Doc");
	}

	@Test
	void valuesOfEveryTypeSurviveTheRoundTrip() throws Exception
	{
		assertEquals(-42L, roundTrip(AdeptDataType.INTEGER, -42L));
		assertEquals(2.5d, roundTrip(AdeptDataType.FLOAT, 2.5d));
		// A comma, a space and quotes survive unchanged, so the string form has no delimiters that
		// break on them.
		assertEquals("a,b \"c\"", roundTrip(AdeptDataType.STRING, "a,b \"c\""));
		assertEquals(Boolean.TRUE, roundTrip(AdeptDataType.BOOLEAN, true));
		// The millisecond part 123 survives the trip.
		assertEquals(new Date(1_600_000_000_123L), roundTrip(AdeptDataType.DATE, new Date(1_600_000_000_123L)));
		assertEquals(URI.create("http://example.org/a?b=c"), roundTrip(AdeptDataType.URI, URI.create("http://example.org/a?b=c")));

		// The non-ASCII letter makes the content multi-byte UTF-8, and the bytes come back
		// unchanged.
		byte[] content = "<doc>ä</doc>".getBytes(StandardCharsets.UTF_8);
		ADEPT2UDTValue udt = (ADEPT2UDTValue) roundTrip(AdeptDataType.USERDEFINED, new ADEPT2UDTValue(content, "Doc"));
		assertArrayEquals(content, udt.getValueAsArray());
		assertEquals("Doc", udt.getUserDefinedType());
	}

	@Test
	void nullValueAndWrongJavaClass() throws Exception
	{
		// A null value gives null in both directions, before any type-specific handling.
		assertNull(Transformation.toIlm(AdeptDataType.INTEGER, null));
		assertNull(Transformation.fromIlm(AdeptDataType.INTEGER, null, null));
		// INTEGER is carried as Long, not as Integer
		assertThrows(ClassCastException.class, () -> Transformation.toIlm(AdeptDataType.INTEGER, 1));
	}

	static ParameterValue param(String name, AdeptDataType type, String value)
	{
		ParameterValue pv = new ParameterValue();
		pv.name = name;
		pv.type = type;
		pv.value = value;
		return pv;
	}

	@Test
	void parameterMapsLeaveOutParametersWithoutValue()
	{
		Pair<Map<String, AdeptDataType>, Map<String, Serializable>> maps = Transformation.createParamMaps(
				List.of(param("n", AdeptDataType.INTEGER, "7"), param("empty", AdeptDataType.STRING, null)));
		// The type map lists every parameter, including the one without a value.
		assertEquals(Map.of("n", AdeptDataType.INTEGER, "empty", AdeptDataType.STRING), maps.getFirst());
		// The text "7" is parsed to the Long 7 for an INTEGER parameter.
		assertEquals(7L, maps.getSecond().get("n"));
		assertFalse(maps.getSecond().containsKey("empty"));

		// An empty list gives null maps, not empty ones.
		Pair<Map<String, AdeptDataType>, Map<String, Serializable>> none = Transformation.createParamMaps(List.of());
		assertNull(none.getFirst());
		assertNull(none.getSecond());
	}
}
