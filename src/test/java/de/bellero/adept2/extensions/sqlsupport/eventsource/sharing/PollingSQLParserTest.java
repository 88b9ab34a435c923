/*
 * Tests `PollingSQLParser`, which turns a polling statement into a `PollingSQL`. Each
 * `${conditions: ...}` element is replaced by a bare `${conditions}` placeholder. Its
 * comma-separated `column = value` pairs become a map of key columns, and an optional quoted
 * condition follows a second colon. The parser also throws a `ParseException` for statements it
 * cannot poll, and the message names the reason.
 */
package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The polling statement of a database event source: its ${conditions: ...} elements are cut out
 * into key columns and an optional condition.
 */
class PollingSQLParserTest
{
	@Test
	void cutsOutConditionElements() throws ParseException
	{
		// The first element has two key columns, one of them with a quoted value, plus a
		// condition. The second element repeats `orderId` and has no condition.
		PollingSQL sql = new PollingSQLParser("SELECT * FROM orders WHERE ${conditions: id = %i:orderId%, state = \"'%s:state%'\" : \"prio > 1\"}"
				+ " OR ${conditions: id = %i:orderId%} ORDER BY id").parse();

		// Only the elements change; the text around them, including `ORDER BY`, is kept verbatim.
		assertEquals("SELECT * FROM orders WHERE ${conditions} OR ${conditions} ORDER BY id", sql.getSQL());
		assertEquals(2, sql.getConditions().size());
		// The quotes around a quoted value are removed, while the single quotes inside it stay
		// part of the SQL expression.
		assertEquals(Map.of("id", "%i:orderId%", "state", "'%s:state%'"), sql.getConditions().get(0).getKeyColumns());
		assertEquals("prio > 1", sql.getConditions().get(0).getConditionString());
		// An element without a condition part yields null, not an empty string.
		assertNull(sql.getConditions().get(1).getConditionString());
		// the same parameter in two elements is listed once
		assertEquals(2, sql.getAllKeyColumnParamRefs().size());
	}

	/** An escaped quote inside a quoted value or condition stands for the quote itself, also right before the closing one. */
	@Test
	void escapedQuoteIsKeptAsQuote() throws ParseException
	{
		// After Java unescaping, the value ends with `'\"'` just before its closing quote, and the
		// condition is built of `\"` pairs. In both places the backslash-quote must be read as a
		// literal quote, not as the end of the quoted text.
		PollingSQL sql = new PollingSQLParser("SELECT * FROM t WHERE ${conditions: name = \"%s:name% || '\\\"'\" : \"\\\"Prio\\\" = \\\"high\\\"\"}").parse();

		assertEquals(Map.of("name", "%s:name% || '\"'"), sql.getConditions().get(0).getKeyColumns());
		assertEquals("\"Prio\" = \"high\"", sql.getConditions().get(0).getConditionString());
	}

	/**
	 * `parse` must throw, and the message must contain the reason. The message is also passed as
	 * the assertion text, so a mismatch shows what was actually said.
	 */
	static void assertRejected(String statement, String reason)
	{
		ParseException e = assertThrows(ParseException.class, () -> new PollingSQLParser(statement).parse());
		assertTrue(e.getMessage().contains(reason), e.getMessage());
	}

	@Test
	void rejectsStatementsItCannotPoll()
	{
		// The cases, in order: no element at all; a parameter reference outside any element; a
		// quoted value with no parameter; one value using two different parameters; an element
		// whose closing brace is missing.
		assertRejected("SELECT * FROM orders", "at least contain one ${conditions}");
		assertRejected("SELECT * FROM orders WHERE ${conditions: id = %i:orderId%} AND x = %i:x%", "outside of ${conditions}");
		assertRejected("SELECT * FROM t WHERE ${conditions: id = \"5\"}", "must contain at least one parameter reference");
		assertRejected("SELECT * FROM t WHERE ${conditions: id = \"%i:a% + %i:b%\"}", "two or more different parameters");
		assertRejected("SELECT * FROM t WHERE ${conditions: id = %i:a%", "unexpected end");
	}
}
