/*
 * A log filter that applies NameFilter's prefix-and-level test to the source class name of each
 * record.
 */
package de.bellero.adept2.util.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A {@link NameFilter} checking the {@linkplain LogRecord#getSourceClassName() name of the class} that issued
 * a log record (and its level).
 */
public class ClassNameFilter extends NameFilter {

	/**
	 * @param clsPrefix the prefix of the names of the classes whose records pass
	 * @param level the minimum level of the records that pass
	 */
	public ClassNameFilter(String clsPrefix, Level level) {
		super(clsPrefix, level);
	}

	@Override
	public boolean isLoggable(LogRecord record) {
		// The source class name may be null when it was not set or inferred; how that case is
		// judged is left to NameFilter.
		return isLoggable(record.getSourceClassName(), record.getLevel());
	}
}
