/*
 * Copies a JDBC result set into memory: the constructor reads each column's label and type from
 * the metadata, then copies every row, turning Clob values into strings. Column names are stored
 * lowercased, so lookup by name ignores case, and both column and row indexes are 1-based, as in
 * JDBC. Row is an inner class: its name-based accessors resolve names through the outer
 * indexOfColumn and read types from the shared colTypes list, so a row is always read against the
 * columns of the result that made it.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cached result of a database query.
 */
public class CachedQueryResult implements Iterable<CachedQueryResult.Row> {
	/**
	 * Lowercased column labels in metadata order; the label at list position i belongs to column i
	 * + 1.
	 */
	private final List<String> columns;

	/**
	 * Parallel to columns, holding the JDBC type codes from java.sql.Types mapped through
	 * AdeptDataType.fromJdbcType; Row reads this list directly.
	 */
	protected final List<AdeptDataType> colTypes;

	private final List<Row> rows;

	/**
	 * Constructs an empty object.
	 */
	public CachedQueryResult() {
		columns = new ArrayList<>();
		colTypes = new ArrayList<>();
		rows = new ArrayList<>();
	}

	/**
	 * Constructs a new cached result from a given JDBC result set.
	 */
	public CachedQueryResult(ResultSet rs) throws SQLException {
		columns = new ArrayList<>();
		colTypes = new ArrayList<>();
		rows = new ArrayList<>();

		ResultSetMetaData meta = rs.getMetaData();
		int columnCount = meta.getColumnCount();
		// JDBC column numbers start at 1, so the loop runs from 1 to columnCount inclusive.
		for (int i = 1; i <= columnCount; i++) {
			addColumn(meta.getColumnLabel(i), meta.getColumnType(i));
		}

		while (rs.next()) {
			Row row = new Row(columnCount);

			for (int i = 1; i <= columnCount; i++) {
				Object value = rs.getObject(i);
				// The whole Clob is read into one String (getSubString positions start at 1), so
				// the cached row holds text rather than the Clob object.
				if (value instanceof Clob) {
					Clob clob = (Clob) value;
					value = clob.getSubString(1, (int) clob.length());
				}
				row.setObject(i, value);
			}
			rows.add(row);
		}
	}

	protected void addColumn(String columnName, int jdbcType) {
		ArgChecks.notNull(columnName, "columnName");

		// Duplicate labels are both kept, but indexOfColumn only ever finds the first of them.
		columns.add(columnName.toLowerCase());
		colTypes.add(AdeptDataType.fromJdbcType(jdbcType));
	}

	/**
	 * @return The number of columns.
	 */
	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * @param columnName
	 *            A database column.
	 * @return The index of the given database column (1-based) or {@code -1} if
	 *         there is no column with the given name. Column names
	 *         are case-insensitive.
	 */
	public int indexOfColumn(String columnName) {
		ArgChecks.notNull(columnName, "columnName");

		columnName = columnName.toLowerCase();

		// Linear scan where the first match wins; for example, columns [id, name] and the argument
		// "NAME" give 2.
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).equals(columnName)) {
				return i + 1;
			}
		}

		return -1;
	}

	public Row getRow(int index) {
		// Row indexes are 1-based, so 0 or anything above getRowCount makes the list throw
		// IndexOutOfBoundsException.
		return rows.get(index - 1);
	}

	public int getRowCount() {
		return rows.size();
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	/**
	 * A database row modelled as a map from columns to values.
	 */
	public class Row {
		private ArrayList<Object> values;

		protected Row(int columnCount) {
			// Filling the list with nulls makes every index usable by values.set; capacity alone
			// would leave the list empty and make set throw.
			values = new ArrayList<>(columnCount);

			for (int i = 0; i < columnCount; i++) {
				values.add(null);
			}
		}

		public AdeptDataType getDataType(int colIndex) {
			return colTypes.get(colIndex - 1);
		}

		public AdeptDataType getDataType(String colName) {
			// An unknown name throws IllegalArgumentException instead of passing the -1 result on
			// as an index.
			int index = indexOfColumn(colName);
			if (-1 == index) {
				String msg = "database column '%s' does not exist";
				msg = String.format(msg, colName);
				throw new IllegalArgumentException(msg);
			}

			return colTypes.get(index - 1);
		}
		
		public boolean isNull(int columnIndex) {
			if (getObject(columnIndex) == null) {
				return true;
			}
			return false;
		}
		
		public boolean isNull(String columnName) {
			// A column name that does not exist throws from getObject instead of counting as null.
			if (getObject(columnName) == null) {
				return true;
			}
			return false;
		}

		public void setObject(int columnIndex, Object obj) {
			values.set(columnIndex - 1, obj);
		}

		public Object getObject(int columnIndex) {
			return values.get(columnIndex - 1);
		}

		public void setObject(String columnName, Object obj) {
			int index = indexOfColumn(columnName);
			if (index == -1) {
				String msg = "database column '%s' does not exist";
				msg = String.format(msg, columnName);
				throw new IllegalArgumentException(msg);
			}

			setObject(index, obj);
		}

		public Object getObject(String columnName) {
			int index = indexOfColumn(columnName);
			if (index == -1) {
				String msg = "database column '%s' does not exist";
				msg = String.format(msg, columnName);
				throw new IllegalArgumentException(msg);
			}

			return getObject(index);
		}

		public void setString(int columnIndex, String string) {
			setObject(columnIndex, string);
		}

		public String getString(int columnIndex) {
			Object obj = getObject(columnIndex);
			// Values that are not strings are converted with toString, so an Integer 42 gives
			// "42"; SQL NULL stays null.
			return obj == null ? null : obj.toString();
		}

		public void setString(String columnName, String string) {
			setObject(columnName, string);
		}

		public String getString(String columnName) {
			Object obj = getObject(columnName);
			return obj == null ? null : obj.toString();
		}
	}
}
