/*
 * Checks the padding rules of StringTools and the sign tests and unsigned comparator of UUIDTools.
 */
package de.bellero.adept2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class UtilRulesTest {

	@Test
	void paddingRepeatsThePatternAndNeverTruncates() {
		// With "ab" as the pattern, three filler characters are needed: "aba". lpad puts them
		// before "x" and rpad after it.
		assertEquals("abax", StringTools.lpad("x", 4, "ab"));
		assertEquals("xaba", StringTools.rpad("x", 4, "ab"));
		// odd padding puts the extra character on the right
		assertEquals("  ab   ", StringTools.pad("ab", 7));
		// Input longer than the target width comes back whole.
		assertEquals("abcdef", StringTools.lpad("abcdef", 3, "0"));
	}

	@Test
	void signOfUuidsAndUnsignedOrder() {
		UUID positive = UUIDTools.createPositiveUUID();
		UUID negative = UUIDTools.createNegativeRandomUUID();
		assertFalse(UUIDTools.isNegative(positive));
		assertTrue(UUIDTools.isNegative(negative));
		// unsigned: every negative (bit 63 set) UUID lies above every positive one
		assertTrue(UUIDTools.getUnsignedComparator().compare(positive, negative) < 0);
		// Both UUIDs are negative. As unsigned numbers, -1 has every bit set and is the largest,
		// above Long.MIN_VALUE, which has only bit 63 set.
		assertTrue(UUIDTools.getUnsignedComparator().compare(new UUID(-1, -1), new UUID(Long.MIN_VALUE, 0)) > 0);
	}
}
