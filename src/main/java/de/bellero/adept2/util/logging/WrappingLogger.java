/*
 * A logger that filters records by its own level and filter, then hands them straight to the
 * handlers of the wrapped logger chain. The wrapped logger's own filter is never consulted. Level
 * changes through the inherited setter also reach the wrapped logger.
 */
package de.bellero.adept2.util.logging;

import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A {@link Logger} that wraps another one: records it accepts (by its own level and filter) are published
 * to the handlers of the wrapped logger and of its parents (as far as they use their parent handlers),
 * regardless of the level of the wrapped logger. Without an own level the level of the wrapped logger
 * applies.
 */
public class WrappingLogger extends Logger {

	/** The wrapped logger. */
	protected final Logger innerLogger;

	/**
	 * @param name the name of this logger
	 * @param innerLogger the logger to wrap
	 */
	protected WrappingLogger(String name, Logger innerLogger) {
		// Shares the wrapped logger's resource bundle name so that localised messages resolve the
		// same way.
		super(name, innerLogger.getResourceBundleName());
		this.innerLogger = innerLogger;
	}

	/**
	 * Sets the level of this logger.
	 *
	 * @param newLevel the new level
	 * @param setInnerLevel {@code true} to set the level of the wrapped logger as well
	 */
	public void setLevel(Level newLevel, boolean setInnerLevel) throws SecurityException {
		super.setLevel(newLevel);
		if (setInnerLevel) {
			innerLogger.setLevel(newLevel);
		}
	}

	@Override
	public void setLevel(Level newLevel) throws SecurityException {
		// The inherited single-argument setter also updates the wrapped logger; the two-argument
		// form can change only this one.
		setLevel(newLevel, true);
	}

	@Override
	public boolean isLoggable(Level level) {
		Level own = getLevel();
		if (own == null) {
			return innerLogger.isLoggable(level);
		}
		// OFF blocks everything. Otherwise a record passes at or above the own level, for example
		// own INFO (800) passes WARNING (900) but not FINE (500).
		return own.intValue() != Level.OFF.intValue() && level.intValue() >= own.intValue();
	}

	@Override
	public void log(LogRecord record) {
		if (!isLoggable(record.getLevel())) {
			return;
		}
		Filter filter = getFilter();
		if (filter != null && !filter.isLoggable(record)) {
			return;
		}
		Logger l = innerLogger;
		// Walks up the parent chain the way Logger.log does, stopping after the first logger that
		// does not use parent handlers; the levels of the walked loggers are not checked.
		while (l != null) {
			for (Handler h : l.getHandlers()) {
				h.publish(record);
			}
			if (!l.getUseParentHandlers()) {
				break;
			}
			l = l.getParent();
		}
	}
}
