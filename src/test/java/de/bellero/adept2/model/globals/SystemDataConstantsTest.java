/*
 * Checks how UDT names of lists are split into their element types.
 */
package de.bellero.adept2.model.globals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.types.Pair;

import org.junit.jupiter.api.Test;

/**
 * Element types read from UDT names of lists.
 */
class SystemDataConstantsTest
{
	@Test
	void udtNameStartingLikeAListIsNoList()
	{
		// ListOfOrders begins like a list name but is one plain UDT: it has no inner type, and its
		// innermost type is the name itself as USERDEFINED.
		assertNull(SystemDataConstants.getInnerType("ListOfOrders"));
		assertEquals(new Pair<>(AdeptDataType.USERDEFINED, "ListOfOrders"), SystemDataConstants.getInnerMostType("ListOfOrders"));
		// A true list name yields its element's data type and UDT name.
		assertEquals(new Pair<>(AdeptDataType.USERDEFINED, "Address"), SystemDataConstants.getInnerType("List<USERDEFINED,Address>"));
	}
}
