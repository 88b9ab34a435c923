/*
 * Checks how values are converted to a parameter's data type: dates through strings and SQL
 * timestamps, numbers between integer, float and boolean, bytes to text and strings to URIs, with
 * null passed through and unfitting input ending in ConversionException.
 */
package de.bellero.adept2.model.datamanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Values (as a database cell or an activity delivers them) converted to the data type of the parameter they are
 * written to, and the values that are refused.
 */
class AdeptDataConversionTest
{
	@Test
	void valuesConvertToTheParametersType() throws Exception
	{
		Date when = new Date(1717063530123L);
		// a date written to a string parameter reads back as the same date
		String text = (String) AdeptDataConversion.convert(when, AdeptDataType.STRING);
		// The string form must keep milliseconds, or the 123 ms of the value would be lost and the
		// two dates would differ.
		assertEquals(when, AdeptDataConversion.convert(text, AdeptDataType.DATE));
		// Comparing getTime avoids Timestamp.equals, which is false for any object that is not
		// itself a Timestamp.
		assertEquals(when.getTime(), ((Date) AdeptDataConversion.convert(new Timestamp(when.getTime()), AdeptDataType.DATE)).getTime());
		// ISO dates: a day alone is midnight UTC, a time with an offset is that instant
		assertEquals(new Date(1717027200000L), AdeptDataConversion.convert("2024-05-30", AdeptDataType.DATE));
		// The comma serves as decimal separator, so ",5" adds 500 ms, and +02:00 places the
		// instant two hours earlier in UTC.
		assertEquals(new Date(1717056930500L), AdeptDataConversion.convert("2024-05-30T10:15:30,5+02:00", AdeptDataType.DATE));

		assertEquals(7L, AdeptDataConversion.convert(Integer.valueOf(7), AdeptDataType.INTEGER));
		// A fractional double is truncated, so 3.9 gives 3, not 4.
		assertEquals(3L, AdeptDataConversion.convert(3.9d, AdeptDataType.INTEGER));
		assertEquals(1L, AdeptDataConversion.convert(Boolean.TRUE, AdeptDataType.INTEGER));
		assertEquals(-2.5d, AdeptDataConversion.convert("-2.5", AdeptDataType.FLOAT));
		// A nonzero value, a negative one too, converts to true.
		assertEquals(Boolean.TRUE, AdeptDataConversion.convert(-2L, AdeptDataType.BOOLEAN));
		assertEquals("Grüße", AdeptDataConversion.convert("Grüße".getBytes(StandardCharsets.UTF_8), AdeptDataType.STRING));
		assertEquals(URI.create("urn:x:1"), AdeptDataConversion.convert("urn:x:1", AdeptDataType.URI));
		assertEquals(null, AdeptDataConversion.convert(null, AdeptDataType.INTEGER));
	}

	@Test
	void valuesThatDoNotFitAreRefused()
	{
		// A string must hold a whole number for INTEGER, unlike the double 3.9 above, which is
		// truncated.
		assertThrows(ConversionException.class, () -> AdeptDataConversion.convert("1.5", AdeptDataType.INTEGER));
		assertThrows(ConversionException.class, () -> AdeptDataConversion.convert("no date", AdeptDataType.DATE));
		// Boolean converts to INTEGER but not to DATE.
		assertThrows(ConversionException.class, () -> AdeptDataConversion.convert(Boolean.TRUE, AdeptDataType.DATE));
		assertThrows(ConversionException.class, () -> AdeptDataConversion.convert("a b", AdeptDataType.URI));
		assertThrows(ConversionException.class,
				() -> AdeptDataConversion.convert(new byte[] { (byte) 0xc3, (byte) 0x28 }, AdeptDataType.STRING));
	}
}
