/*
 * Keeps two parallel lists, one value array and one ID per entry, and appendEntry keeps them the
 * same length. Each DefaultCursor holds an index into both lists, so changes through a cursor land
 * in the shared set. Typed accessors check the column name and DataType against the schema before
 * touching the array. Long.MIN_VALUE stands for a missing ID, and the ID doubles as a
 * pseudo-column when the schema has no column of that name.
 */
package de.bellero.adept2.core.logmanager.defaultimplementation;

import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.DataType;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * The log entry set of the default log manager: holds the entries in memory, one value per
 * column of the schema, and the ID each entry has in its log. The ID can also be read and
 * set as the column {@link Column#ID_COLUMN}.
 */
public class DefaultLogEntrySet implements LogEntrySet {

	private static final long serialVersionUID = 1L;

	private final Schema schema;

	/**
	 * One array per entry, sized to the column count at append time and indexed like the schema's
	 * columns.
	 */
	private final List<Serializable[]> values = new ArrayList<>();

	/**
	 * Parallel to values; Long.MIN_VALUE marks an entry without an ID, so an ID of exactly that
	 * value reads as null.
	 */
	private final List<Long> ids = new ArrayList<>();

	public DefaultLogEntrySet(Schema schema) {
		ArgChecks.notNull(schema, "schema");
		this.schema = schema;
	}

	@Override
	public Schema getSchema() {
		return schema;
	}

	@Override
	public int getEntryCount() {
		return values.size();
	}

	@Override
	public Cursor getCursor() {
		// Starts before the first entry, so the first nextEntry call moves it to entry 0;
		// accessors throw until then.
		return new DefaultCursor(-1);
	}

	@Override
	public Cursor getCursor(int index) {
		if ((index < 0) || (index >= values.size())) {
			throw new IndexOutOfBoundsException("no entry " + index + " in a set of " + values.size());
		}
		return new DefaultCursor(index);
	}

	@Override
	public Cursor appendEntry() {
		values.add(new Serializable[schema.getColumnCount()]);
		// A new entry starts with no ID and every column null.
		ids.add(Long.MIN_VALUE);
		return new DefaultCursor(values.size() - 1);
	}

	@Override
	public Iterator<LogEntry> iterator() {
		return new Iterator<LogEntry>() {

			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < values.size();
			}

			@Override
			public LogEntry next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Each call hands out a fresh cursor fixed on one index; cursors are independent
				// of each other.
				return new DefaultCursor(next++);
			}
		};
	}

	/**
	 * A cursor on one entry of the set.
	 */
	protected class DefaultCursor implements Cursor {

		private static final long serialVersionUID = 1L;

		/**
		 * Ranges from -1 before the first entry to values.size() after the last.
		 */
		private int index;

		protected DefaultCursor(int index) {
			this.index = index;
		}

		@Override
		public boolean nextEntry() {
			// Stops at size, so calls past the end keep returning false. For example, with two
			// entries the index moves -1→0 (true), 1 (true), 2 (false), then stays at 2.
			if (index < values.size()) {
				index++;
			}
			return index < values.size();
		}

		@Override
		public long getID() {
			return ids.get(current());
		}

		@Override
		public void setID(long id) {
			ids.set(current(), id);
		}

		@Override
		public Schema getSchema() {
			return schema;
		}

		private int current() {
			if ((index < 0) || (index >= values.size())) {
				throw new IllegalStateException("the cursor is not placed on an entry");
			}
			return index;
		}

		private boolean isIdColumn(String columnName) {
			// The match ignores case and applies only if no schema column has this name, so a real
			// column always takes precedence.
			return Column.ID_COLUMN.getName().equalsIgnoreCase(columnName) && (schema.indexOfColumn(columnName) < 0);
		}

		private int column(String columnName, DataType dataType) {
			int col = schema.indexOfColumn(columnName);
			if (col < 0) {
				throw new IllegalArgumentException("unknown column: " + columnName);
			}
			// A null dataType skips the type check; the untyped get, isNull and setNull rely on
			// this.
			if ((dataType != null) && (schema.getColumn(col).getDataType() != dataType)) {
				throw new IllegalArgumentException("column " + columnName + " is of type "
						+ schema.getColumn(col).getDataType() + ", not " + dataType);
			}
			return col;
		}

		private Serializable value(String columnName, DataType dataType) {
			return values.get(current())[column(columnName, dataType)];
		}

		private Serializable primitive(String columnName, DataType dataType) {
			Serializable value = value(columnName, dataType);
			// The primitive getters cannot return null, so a null column throws instead.
			if (value == null) {
				throw new IllegalStateException("column " + columnName + " is null");
			}
			return value;
		}

		private void set(String columnName, DataType dataType, Serializable value) {
			values.get(current())[column(columnName, dataType)] = value;
		}

		@Override
		public boolean isNull(String columnName) {
			if (isIdColumn(columnName)) {
				// The ID counts as null exactly when it holds Long.MIN_VALUE.
				return getID() == Long.MIN_VALUE;
			}
			return value(columnName, null) == null;
		}

		@Override
		public void setNull(String columnName) {
			if (isIdColumn(columnName)) {
				setID(Long.MIN_VALUE);
			} else {
				set(columnName, null, null);
			}
		}

		@Override
		public Serializable get(String columnName) {
			if (isIdColumn(columnName)) {
				return isNull(columnName) ? null : getID();
			}
			return value(columnName, null);
		}

		@Override
		public boolean getBoolean(String columnName) {
			// The cast holds because a column only ever receives values from its matching typed
			// setter, or null.
			return (Boolean) primitive(columnName, DataType.BOOLEAN);
		}

		@Override
		public void setBoolean(String columnName, boolean value) {
			set(columnName, DataType.BOOLEAN, value);
		}

		@Override
		public byte getByte(String columnName) {
			return (Byte) primitive(columnName, DataType.BYTE);
		}

		@Override
		public void setByte(String columnName, byte value) {
			set(columnName, DataType.BYTE, value);
		}

		@Override
		public short getShort(String columnName) {
			return (Short) primitive(columnName, DataType.SHORT);
		}

		@Override
		public void setShort(String columnName, short value) {
			set(columnName, DataType.SHORT, value);
		}

		@Override
		public int getInteger(String columnName) {
			return (Integer) primitive(columnName, DataType.INTEGER);
		}

		@Override
		public void setInteger(String columnName, int value) {
			set(columnName, DataType.INTEGER, value);
		}

		@Override
		public long getLong(String columnName) {
			// The ID pseudo-column is readable as a long; a missing ID throws like any null
			// primitive column.
			if (isIdColumn(columnName)) {
				if (isNull(columnName)) {
					throw new IllegalStateException("column " + columnName + " is null");
				}
				return getID();
			}
			return (Long) primitive(columnName, DataType.LONG);
		}

		@Override
		public void setLong(String columnName, long value) {
			if (isIdColumn(columnName)) {
				setID(value);
			} else {
				set(columnName, DataType.LONG, value);
			}
		}

		@Override
		public float getFloat(String columnName) {
			return (Float) primitive(columnName, DataType.FLOAT);
		}

		@Override
		public void setFloat(String columnName, float value) {
			set(columnName, DataType.FLOAT, value);
		}

		@Override
		public double getDouble(String columnName) {
			return (Double) primitive(columnName, DataType.DOUBLE);
		}

		@Override
		public void setDouble(String columnName, double value) {
			set(columnName, DataType.DOUBLE, value);
		}

		@Override
		public String getString(String columnName) {
			// The object getters return null for a null column instead of throwing.
			return (String) value(columnName, DataType.STRING);
		}

		@Override
		public void setString(String columnName, String value) {
			set(columnName, DataType.STRING, value);
		}

		@Override
		public UUID getUUID(String columnName) {
			return (UUID) value(columnName, DataType.UUID);
		}

		@Override
		public void setUUID(String columnName, UUID value) {
			set(columnName, DataType.UUID, value);
		}

		@Override
		public Timestamp getTimestamp(String columnName) {
			return (Timestamp) value(columnName, DataType.TIMESTAMP);
		}

		@Override
		public void setTimestamp(String columnName, Timestamp value) {
			set(columnName, DataType.TIMESTAMP, value);
		}

		@Override
		public LogEntrySet getEntrySet(String columnName) {
			// A COMPLEX column holds a nested LogEntrySet.
			return (LogEntrySet) value(columnName, DataType.COMPLEX);
		}

		@Override
		public void setEntrySet(String columnName, LogEntrySet entrySet) {
			set(columnName, DataType.COMPLEX, entrySet);
		}
	}
}
