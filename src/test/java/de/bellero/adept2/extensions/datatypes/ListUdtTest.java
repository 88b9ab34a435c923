/*
 * Stores lists through ListUdt as a UDT value and reads them back with a new ListUdt built on that
 * value, then compares the plain entries. roundTrip handles creation, reading and closing, so each
 * test supplies only the entries and the element type: a simple data type, or a user-defined type
 * name.
 */
package de.bellero.adept2.extensions.datatypes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The list data type: a list stored as a UDT value is read back with the same entries, empty entries included, and
 * user-defined entries in the form they were put in.
 */
class ListUdtTest
{
	static List<Serializable> roundTrip(ListUdt list) throws Exception
	{
		// Try-with-resources closes the read list first, then the stored value, then the original
		// list, all after getListPlain has produced the result.
		try (list; UDTValue stored = list.saveToUdtValue(); ListUdt read = new ListUdt(stored))
		{
			return read.getListPlain();
		}
	}

	@Test
	void simpleEntriesSurviveStorage() throws Exception
	{
		// The entries cover the epoch, a null entry and a date with milliseconds, so both null and
		// sub-second precision must survive.
		List<Serializable> dates = Arrays.asList(new Date(0), null, new Date(1_700_000_000_123L));
		assertEquals(dates, roundTrip(new ListUdt(dates, AdeptDataType.DATE)));
		// an empty text is read back as an empty entry
		assertEquals(Arrays.asList("a < b & c", null, "Grüße"),
				roundTrip(new ListUdt(Arrays.asList("a < b & c", "", "Grüße"), AdeptDataType.STRING)));
		assertEquals(List.of(1L, -7L), roundTrip(new ListUdt(List.of(1L, -7L), AdeptDataType.INTEGER)));
	}

	@Test
	void userDefinedEntriesKeepTheirForm() throws Exception
	{
		byte[] bytes = { 1, 2, 3 };
		UDTValue udt = new ADEPT2UDTValue("Note", "hello".getBytes(StandardCharsets.UTF_8));
		// A byte array, a UDT value and a URI are stored together under the user-defined type
		// "Note", and each must come back as its own kind.
		List<Serializable> read = roundTrip(new ListUdt(Arrays.asList(bytes, udt, URI.create("urn:x")), "Note"));
		assertArrayEquals(bytes, (byte[]) read.get(0));
		UDTValue note = assertInstanceOf(UDTValue.class, read.get(1));
		assertEquals("Note", note.getUserDefinedType());
		// The UDT entry is compared by type name and content bytes, not by identity with the value
		// put in.
		assertEquals("hello", new String(note.getValueAsStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(URI.create("urn:x"), read.get(2));
	}
}
