/*
 * Keeps the settings of one named filter for a log viewer and decides which LogRecord elements the
 * viewer shows. select applies the settings in order: the active flag, the minimum level, the
 * message substring rule, then the disabled logger names. saveState writes every setting into an
 * IMemento, and readFilter rebuilds a filter from those same keys.
 */
package de.bellero.adept2.ui.loggerview.views;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistable;

public class LoggerViewFilter extends ViewerFilter implements IPersistable {

	private static final String P_NAME = "name";
	private static final String P_ACTIVE = "active";
	private static final String P_INCLUSIVE = "containsPositive";
	private static final String P_SUBSTRING = "contains";
	private static final String P_LEVEL = "level";
	private static final String P_DISABLED_LOGGERS = "disabledLoggers";

	private static final String P_LOGGER_DELIMITER = ";";

	private String name;
	private Level level = Level.ALL;

	private boolean active = true;
	private boolean inclusive = true;
	private String substringMatch = "";

	/**
	 * Exact names of loggers whose records are hidden. Stored in the memento as one string, each
	 * name followed by the delimiter.
	 */
	private Set<String> disabledLoggers = new HashSet<>();

	public LoggerViewFilter(String name) {
		this.name = name;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// An inactive filter lets every element through, including elements that are not
		// LogRecords.
		if (!active) {
			return true;
		}
		if (element instanceof LogRecord) {
			LogRecord record = (LogRecord) element;

			// Levels are compared by intValue. With level WARNING (900), an INFO record (800) is
			// hidden. The default ALL lets every record pass.
			if (record.getLevel().intValue() < level.intValue()) {
				return false;
			}

			// inclusive: the message must contain the substring; otherwise it must not
			if (substringMatch != null && substringMatch.length() > 0) {
				// A null message counts as not containing the substring, so in exclusive mode such
				// records pass this check.
				if (record.getMessage() == null || !record.getMessage().contains(substringMatch)) {
					if (inclusive) {
						return false;
					}
				} else {
					if (!inclusive) {
						return false;
					}
				}
			}

			// Matches the logger name exactly, so disabling a parent name does not hide its child
			// loggers.
			if (disabledLoggers.contains(record.getLoggerName())) {
				return false;
			}
			return true;
		}
		// While the filter is active, elements that are not LogRecords are hidden.
		return false;
	}

	@Override
	public String toString() {
		return this.name;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public Level getLevel() {
		return this.level;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setSubstringMatch(String s) {
		this.substringMatch = s;
	}

	public String getSubstringMatch() {
		return substringMatch;
	}

	protected boolean isInclusive() {
		return this.inclusive;
	}

	protected void setInclusive(boolean inclusive) {
		this.inclusive = inclusive;
	}

	public void enableLogger(String path) {
		this.disabledLoggers.remove(path);
	}

	public void disableLogger(String path) {
		this.disabledLoggers.add(path);
	}

	public Set<String> getDisabledLoggers() {
		// Read-only view; changes go through enableLogger and disableLogger.
		return Collections.unmodifiableSet(this.disabledLoggers);
	}

	@Override
	public void saveState(IMemento m) {
		m.putString(P_NAME, name);
		m.putString(P_ACTIVE, Boolean.toString(active));
		m.putString(P_SUBSTRING, substringMatch);
		m.putString(P_INCLUSIVE, Boolean.toString(inclusive));
		m.putInteger(P_LEVEL, level.intValue());
		StringBuilder disabledFilters = new StringBuilder();
		// The set {a, b} is written as "a;b;", in the set's iteration order.
		for (String s : disabledLoggers) {
			disabledFilters.append(s);
			disabledFilters.append(P_LOGGER_DELIMITER);
		}
		m.putString(P_DISABLED_LOGGERS, disabledFilters.toString());
	}

	/**
	 * Returns null when the name is missing or any step throws. Other missing keys keep their
	 * defaults.
	 */
	public static LoggerViewFilter readFilter(IMemento mm) {
		String name = mm.getString(P_NAME);
		if (name == null) {
			return null;
		}
		try {
			LoggerViewFilter filter = new LoggerViewFilter(name);
			String active = mm.getString(P_ACTIVE);
			if (active != null) {
				filter.active = Boolean.parseBoolean(active);
			}
			// Can become null when the key is absent; select tolerates a null substring.
			filter.substringMatch = mm.getString(P_SUBSTRING);

			String containsPositive = mm.getString(P_INCLUSIVE);
			if (containsPositive != null) {
				filter.inclusive = Boolean.parseBoolean(containsPositive);
			}
			Integer level = mm.getInteger(P_LEVEL);
			if (level != null) {
				// Level.parse accepts the numeric string, so 900 yields WARNING.
				filter.level = Level.parse(level.toString());
			} else {
				filter.level = Level.ALL;
			}

			String disabledLoggers = mm.getString(P_DISABLED_LOGGERS);
			if (disabledLoggers == null || disabledLoggers.length() <= 0) {
				return filter;
			}
			// split drops trailing empty strings, so "a;b;" restores only a and b.
			for (String s : disabledLoggers.split(P_LOGGER_DELIMITER)) {
				filter.disabledLoggers.add(s);
			}
			return filter;
		} catch (Exception e) {
			return null;
		}
	}

	protected String getName() {
		return this.name;
	}
}
