package de.bellero.adept2.core.logmanager.logs;

import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * Static helpers for reading ExecutionHistory entries; cannot be instantiated.
 */
public final class ExecutionHistoryTools {

	/**
	 * Splits the supplied string that represents an array of execution managers URIs
	 * @param executionManagerURIsString the URIs delimited by "::"
	 * @return the parsed URIs
	 * @throws URISyntaxException if one of the parts is not a valid URI
	 */
	public static URI[] splitExecutionManagerURIs(String executionManagerURIsString) throws URISyntaxException {
		// String.split takes a regex, but "::" contains no metacharacters, so it splits on the
		// literal delimiter. A value without "::", as written for INSTANCE_SUSPENDED, gives a
		// one-element array. A null argument throws NullPointerException; use
		// splitExecutionManagerURIsNullSafe for absent values.
		String[] uriStrings = executionManagerURIsString.split("::");
		URI[] executionManagerURIs = new URI[uriStrings.length];

		for (int i = 0; i < uriStrings.length; i++) {
			// The first part that fails to parse aborts the whole call; no partially filled array
			// is returned.
			executionManagerURIs[i] = new URI(uriStrings[i]);
		}

		return executionManagerURIs;
	}

	/**
	 * Splits the supplied string that represents an array of execution managers URIs,
	 * returns null if the supplied String is null
	 * @param exMgrUriString the URIs delimited by "::", may be null
	 * @return the parsed URIs or null
	 * @throws URISyntaxException if one of the parts is not a valid URI
	 */
	public static URI[] splitExecutionManagerURIsNullSafe(String exMgrUriString) throws URISyntaxException {
		// Null stays null, so a missing URI column can be told apart from a parsed value.
		URI[] ret = null;
		if (exMgrUriString != null) {
			ret = splitExecutionManagerURIs(exMgrUriString);
		}
		return ret;
	}

	/**
	 * Returns the Boolean value of the specified {@link Column} of the entry.
	 * Returns null if this Column does not exist, in contrast to {@link LogEntry#getBoolean(String)}.
	 *
	 * @param entry the entry from where the value is read
	 * @param columnName The name of the column
	 * @return The Boolean value of the Column, can be null
	 */
	public static Boolean getBooleanNullSafe(LogEntry entry, String columnName) {
		// Returns null in two cases: the entry's schema has no such column (for example, an entry
		// built from another schema), or the column exists but holds null. The typed getter is
		// only called when both checks pass.
		Boolean ret = null;
		if (entry.getSchema().getColumn(columnName) != null &&
				!entry.isNull(columnName)) {
			ret = entry.getBoolean(columnName);
		}

		return ret;
	}

	/**
	 * Returns the Integer value of the specified {@link Column} of the entry.
	 * Returns null if this Column does not exist, in contrast to {@link LogEntry#getInteger(String)}.
	 *
	 * @param entry the entry from where the value is read
	 * @param columnName The name of the column
	 * @return The integer value of the Column, can be null
	 */
	public static Integer getIntegerNullSafe(LogEntry entry, String columnName) {
		// Same two checks as getBooleanNullSafe.
		Integer ret = null;
		if (entry.getSchema().getColumn(columnName) != null &&
				!entry.isNull(columnName)) {
			ret = entry.getInteger(columnName);
		}

		return ret;
	}


	/**
	 * Returns the Long value of the specified {@link Column} of the entry.
	 * Returns null if this Column does not exist, in contrast to {@link LogEntry#getLong(String)}.
	 *
	 * @param entry the entry from where the value is read
	 * @param columnName The name of the column
	 * @return The long value of the Column, can be null
	 */
	public static Long getLongNullSafe(LogEntry entry, String columnName) {
		// Same two checks as getBooleanNullSafe.
		Long ret = null;
	  if (entry.getSchema().getColumn(columnName) != null &&
				 !entry.isNull(columnName)) {
	     ret = entry.getLong(columnName);
	  }
	  return ret;
	}

	/**
	 * Returns the String value of the specified {@link Column} of the entry.
	 * Returns null if this Column does not exist, in contrast to {@link LogEntry#getString(String)}.
	 *
	 * @param entry the entry from where the value is read
	 * @param columnName The name of the column
	 * @return The String value of the Column, can be null
	 */
	public static String getStringNullSafe(LogEntry entry, String columnName) {
		// Same two checks as getBooleanNullSafe.
		String ret = null;
	  if (entry.getSchema().getColumn(columnName) != null &&
				 !entry.isNull(columnName)) {
	     ret = entry.getString(columnName);
	  }
	  return ret;
	}

	/**
	 * Returns the UUID value of the specified {@link Column} of the entry.
	 * Returns null if this Column does not exist, in contrast to {@link LogEntry#getUUID(String)}.
	 *
	 * @param entry the entry from where the value is read
	 * @param columnName The name of the column
	 * @return The UUID value of the Column, can be null
	 */
	public static UUID getUuidNullSafe(LogEntry entry, String columnName) {
		// Same two checks as getBooleanNullSafe.
		UUID ret = null;
	  if (entry.getSchema().getColumn(columnName) != null &&
				 !entry.isNull(columnName)) {
	     ret = entry.getUUID(columnName);
	  }
	  return ret;
	}

	/**
	 * Returns the Long value of the specified sub {@link Column} (subColName) with the parent column - parentColName of the entry.
	 * Returns null if this parentColName or subColName does not exist.
	 *
	 * @param entry the entry from where the value is read
	 * @param parentColName The name of the parent column
	 * @param subColName The name of the sub column
	 * @return The long value of the sub Column, can be null
	 */
	public static Long getLongEntryNullSafe(LogEntry entry, String parentColName, String subColName) {
		// Only the first row of the nested set is read, in the set's iteration order. If ERROR
		// holds several rows, the value comes from the first one.
		Long ret = null;
		if (entry.getSchema().getColumn(parentColName) != null) {
			LogEntrySet entrySet = entry.getEntrySet(parentColName);
			// A null or empty nested set yields null, as does a missing parent column. The sub
			// column then gets the same checks as getLongNullSafe.
			if (entrySet != null && entrySet.getEntryCount() > 0) {
				LogEntry next = entrySet.iterator().next();
			  ret = getLongNullSafe(next, subColName);
			}
		}
		return ret;
	}

	/**
	 * Returns the String value of the specified sub {@link Column} (subColName) with the parent column - parentColName of the entry.
	 * Returns null if this parentColName or subColName does not exist.
	 *
	 * @param entry the entry from where the value is read
	 * @param parentColName The name of the parent column
	 * @param subColName The name of the sub column
	 * @return The string value of the sub Column, can be null
	 */
	public static String getStringEntryNullSafe(LogEntry entry, String parentColName, String subColName) {
		// Same rule as getLongEntryNullSafe: the first nested row only, and null when the parent
		// column, the set or the sub column is absent.
		String ret = null;
		if (entry.getSchema().getColumn(parentColName) != null) {
			LogEntrySet entrySet = entry.getEntrySet(parentColName);
			if (entrySet != null && entrySet.getEntryCount() > 0) {
				LogEntry next = entrySet.iterator().next();
			  ret = getStringNullSafe(next, subColName);
			}
		}
		return ret;
	}


	/**
	 * Static helpers only.
	 */
	private ExecutionHistoryTools() {
		// Prevents instantiation
	}

}
