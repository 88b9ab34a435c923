/*
 * Maps the row indexes of a window onto the rows of another memory result set. The constructor
 * clamps offset and size once, getValues shifts each index by the offset, and column queries go
 * straight to the viewed set.
 */
package de.bellero.adept2.core.eventmanager.dbevents;

import de.bellero.adept2.model.common.MemoryResultSet;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;

/**
 * A view on a window of the rows of another memory result set: the rows from an offset on, at
 * most a maximum number of them. The view doesn't own the rows: closing it leaves the viewed
 * result set open.
 */
public class WindowedMemoryResultSet implements MemoryResultSet {

	private static final long serialVersionUID = 1L;

	protected final MemoryResultSet resultSet;

	protected final int offset;

	protected final int rowCount;

	/**
	 * @param resultSet the viewed result set
	 * @param offset the index of the first row of the window
	 * @param maxRows the maximum number of rows of the window, null for all rows from the offset on
	 */
	public WindowedMemoryResultSet(MemoryResultSet resultSet, int offset, Integer maxRows) {
		this.resultSet = resultSet;
		// Clamps to the range 0 to the source's row count: with 10 rows, offset -2 becomes 0 and
		// offset 15 becomes 10, giving an empty window.
		this.offset = Math.min(Math.max(offset, 0), resultSet.getRowCount());
		int available = resultSet.getRowCount() - this.offset;
		// With 10 rows, offset 7 and maxRows 5, available is 3 and the window holds 3 rows. A
		// negative maxRows counts as null. The count is fixed here and doesn't follow later
		// changes of the viewed set.
		this.rowCount = (maxRows == null || maxRows < 0) ? available : Math.min(maxRows, available);
	}

	@Override
	public int getColumnCount() {
		return resultSet.getColumnCount();
	}

	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public String getColumnLabel(int column) {
		return resultSet.getColumnLabel(column);
	}

	@Override
	public ProcessConstants.AdeptDataType getColumnType(int column) {
		return resultSet.getColumnType(column);
	}

	@Override
	public Serializable[] getValues(int row) {
		// The check is against the window, not the viewed set; in the example above, row 2 maps to
		// row 9 and row 3 throws.
		if (row < 0 || row >= rowCount) {
			throw new IndexOutOfBoundsException("row " + row + " is outside the window of " + rowCount + " rows");
		}
		return resultSet.getValues(offset + row);
	}

	@Override
	public void close() {
		// the viewed result set is closed by its owner
	}
}
