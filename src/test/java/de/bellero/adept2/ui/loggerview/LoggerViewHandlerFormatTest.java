/*
 * Calls the static LoggerViewHandler.formatLogRecord on hand-built LogRecords and checks the text
 * by substrings, plus the time column of LoggerViewLabelProvider. Each section is a label line
 * followed by its value, and the checks include the surrounding newlines to pin line boundaries.
 * The first test fills every field and then none, and the second checks millisecond padding in
 * both places.
 */
package de.bellero.adept2.ui.loggerview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.ui.loggerview.views.LoggerViewLabelProvider;

import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

/**
 * The details text of a log record: severity, logger, source, message, the stack trace of a thrown exception and the
 * numbered parameters, or the notes that there are none.
 */
class LoggerViewHandlerFormatTest
{
	@Test
	void recordDetailsShowSourceTraceAndParameters()
	{
		LogRecord r = new LogRecord(Level.WARNING, "disk {0} full");
		r.setLoggerName("store");
		r.setSourceClassName("a.Store");
		r.setSourceMethodName("write");
		r.setThrown(new IllegalStateException("no space"));
		r.setParameters(new Object[] { "C:", 42 });

		String s = LoggerViewHandler.formatLogRecord(r);
		assertTrue(s.contains("\nSeverity: WARNING\n"), s);
		assertTrue(s.contains("\nLogger Name: store\n"), s);
		// Source joins class and method name with '#'.
		assertTrue(s.contains("\nSource: a.Store#write\n"), s);
		// the raw message, not the formatted one
		assertTrue(s.contains("\nMessage:\ndisk {0} full\n"), s);
		assertTrue(s.contains("java.lang.IllegalStateException: no space"), s);
		// Parameters are numbered from 1, one per line, and the text ends right after the last
		// one.
		assertTrue(s.endsWith("\nParameters:\n1: C:\n2: 42\n"), s);

		LogRecord plain = new LogRecord(Level.INFO, "ok");
		String p = LoggerViewHandler.formatLogRecord(plain);
		// Without an exception or parameters, fixed notes take their place, and the text then ends
		// without a newline.
		assertTrue(p.contains("Stack Trace:\nNo exception was thrown."), p);
		assertTrue(p.endsWith("Parameters:\nNo Parameters given!"), p);
	}

	/** 5 ms past the second is shown as .005, in the details as in the table's time column */
	@Test
	void millisecondsHaveThreeDigits()
	{
		LogRecord r = new LogRecord(Level.INFO, "ok");
		// A time of day with whole seconds plus 5 ms; only the time appears in the expected text.
		r.setMillis(new GregorianCalendar(2020, 0, 1, 13, 5, 9).getTimeInMillis() + 5);
		assertTrue(LoggerViewHandler.formatLogRecord(r).contains("Date: 13:05:09.005\n"), LoggerViewHandler.formatLogRecord(r));
		// Column index 2 is the table's time column.
		assertEquals("13:05:09.005", new LoggerViewLabelProvider().getColumnText(r, 2));
	}
}
