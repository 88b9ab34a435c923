/*
 * Exercises LoggerViewFilter.select as a viewer filter, passing null for the viewer and parent
 * element, and saveState with readFilter against an XMLMemento. record builds a LogRecord from a
 * level, logger name and message. The first test changes one setting at a time on the same filter,
 * so each assertion depends on the settings made before it.
 */
package de.bellero.adept2.ui.loggerview.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

/**
 * A logger view filter lets a record through by level, message substring (inclusive or exclusive) and logger name,
 * and comes back from the view's memento as it was saved.
 */
class LoggerViewFilterTest
{
	/**
	 * The message may be null, as the second test uses.
	 */
	static LogRecord record(Level level, String logger, String message)
	{
		LogRecord r = new LogRecord(level, message);
		r.setLoggerName(logger);
		return r;
	}

	@Test
	void selectsByLevelSubstringAndLogger()
	{
		LoggerViewFilter f = new LoggerViewFilter("errors");
		// With level WARNING, records at WARNING and above can pass.
		f.setLevel(Level.WARNING);
		f.setSubstringMatch("timeout");
		// Records from logger "noisy" are hidden whatever their level and message.
		f.disableLogger("noisy");

		assertTrue(f.select(null, null, record(Level.SEVERE, "a", "db timeout")));
		// A level equal to the threshold passes, and a message that is only the substring counts
		// as containing it.
		assertTrue(f.select(null, null, record(Level.WARNING, "a", "timeout")));
		assertFalse(f.select(null, null, record(Level.INFO, "a", "timeout")), "below the level");
		assertFalse(f.select(null, null, record(Level.SEVERE, "a", "connection lost")), "substring missing");
		assertFalse(f.select(null, null, record(Level.SEVERE, "noisy", "timeout")), "disabled logger");
		// an active filter shows log records only
		assertFalse(f.select(null, null, "timeout"));

		// exclusive: the substring hides the record
		f.setInclusive(false);
		// In exclusive mode, a message containing the substring is hidden and one without it is
		// shown.
		assertFalse(f.select(null, null, record(Level.SEVERE, "a", "db timeout")));
		assertTrue(f.select(null, null, record(Level.SEVERE, "a", "connection lost")));

		f.enableLogger("noisy");
		// enableLogger takes the name out of the disabled set again.
		assertTrue(f.select(null, null, record(Level.SEVERE, "noisy", "connection lost")));

		// an inactive filter shows everything
		f.setActive(false);
		// FINEST is below WARNING and the message contains the excluded substring, yet an inactive
		// filter lets the record through.
		assertTrue(f.select(null, null, record(Level.FINEST, "a", "db timeout")));
		assertTrue(f.select(null, null, "anything"));
	}

	/** A record of only an exception has no message: an inclusive substring hides it, an exclusive one shows it */
	@Test
	void recordWithoutMessageIsFilteredBySubstring()
	{
		LoggerViewFilter f = new LoggerViewFilter("errors");
		f.setSubstringMatch("timeout");
		assertFalse(f.select(null, null, record(Level.SEVERE, "a", null)));
		f.setInclusive(false);
		assertTrue(f.select(null, null, record(Level.SEVERE, "a", null)));
	}

	@Test
	void savedFilterIsReadBack()
	{
		LoggerViewFilter f = new LoggerViewFilter("mine");
		f.setLevel(Level.FINE);
		f.setActive(false);
		f.setInclusive(false);
		f.setSubstringMatch("x");
		f.disableLogger("a.b");
		f.disableLogger("c");
		// saveState writes the settings onto this root, and readFilter reads the same memento
		// object back without going through XML text.
		XMLMemento m = XMLMemento.createWriteRoot("filter");
		f.saveState(m);

		LoggerViewFilter r = LoggerViewFilter.readFilter(m);
		assertEquals("mine", r.getName());
		assertEquals(Level.FINE, r.getLevel());
		assertFalse(r.isActive());
		assertFalse(r.isInclusive());
		assertEquals("x", r.getSubstringMatch());
		// Disabled loggers are compared as a set, so their order is not kept.
		assertEquals(new HashSet<>(Arrays.asList("a.b", "c")), r.getDisabledLoggers());

		// a memento without the other keys gives a filter that shows all levels of all loggers
		XMLMemento bare = XMLMemento.createWriteRoot("filter");
		// Only the name key is set; every other setting falls back to its default.
		bare.putString("name", "bare");
		LoggerViewFilter d = LoggerViewFilter.readFilter(bare);
		assertEquals(Level.ALL, d.getLevel());
		assertTrue(d.getDisabledLoggers().isEmpty());
		assertTrue(d.select(null, null, record(Level.FINEST, "any", "msg")));

		// no name, no filter
		assertNull(LoggerViewFilter.readFilter(XMLMemento.createWriteRoot("filter")));
	}
}
