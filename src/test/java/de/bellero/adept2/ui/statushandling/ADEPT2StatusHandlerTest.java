/*
 * Hooks a collecting handler onto the logger of the status handler and opens that logger to every
 * level. It then hands over three statuses of different severity and style and reads back the
 * collected records. The level and the handler are restored in finally, so the logger is left as
 * it was even when an assert fails.
 */
package de.bellero.adept2.ui.statushandling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;
import org.junit.jupiter.api.Test;

/**
 * A status handed to the handler without the SHOW bit is only logged, at the level matching its
 * severity, with its message and exception.
 */
class ADEPT2StatusHandlerTest {

	@Test
	void statusIsLoggedAtItsSeverityWithoutADialogue() {
		ADEPT2StatusHandler handler = new ADEPT2StatusHandler();
		Logger logger = LoggerTools.getLogger(handler);
		List<LogRecord> records = new ArrayList<>();
		// Keeps every record it is given in arrival order; flush and close have nothing to do.
		Handler capture = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The old level is kept so that the finally block can restore it after Level.ALL, which
		// lets records of every severity reach the handler.
		Level before = logger.getLevel();
		logger.setLevel(Level.ALL);
		logger.addHandler(capture);
		try {
			IllegalStateException failure = new IllegalStateException("disk full");
			// The error status carries both "Saving failed" and "Could not save". The asserts
			// below show that the record takes the second text as its message and the exception as
			// its thrown value.
			handler.handle(StatusTools.createErrorStatus("de.bellero.adept2", "Saving failed", "Could not save", failure), StatusManager.LOG);
			handler.handle(new StatusAdapter(new Status(IStatus.WARNING, "de.bellero.adept2", "Title", "Check input")), StatusManager.LOG);
			// The style here is NONE rather than LOG, yet the third record shows this status is
			// logged as well.
			handler.handle(new StatusAdapter(new Status(IStatus.INFO, "de.bellero.adept2", "Title", "Saved")), StatusManager.NONE);

			// Exactly one record per call: three calls give three records and no extra output.
			assertEquals(3, records.size());
			assertEquals(Level.SEVERE, records.get(0).getLevel());
			assertEquals("Could not save", records.get(0).getMessage());
			assertSame(failure, records.get(0).getThrown());
			assertEquals(Level.WARNING, records.get(1).getLevel());
			assertEquals(Level.INFO, records.get(2).getLevel());
		} finally {
			logger.removeHandler(capture);
			logger.setLevel(before);
		}
	}
}
