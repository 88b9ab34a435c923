/*
 * Declares a table held entirely in memory that callers read by index: column indices give labels
 * and data types, and row indices give one value array per row. Being Serializable it can be sent
 * whole, and being Closeable it fits try-with-resources.
 */
package de.bellero.adept2.model.common;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;

/**
 * A result set (e.g. of a database query) held in memory: rows of values in typed, labelled
 * columns. Closing it closes the values.
 */
public interface MemoryResultSet extends Serializable, Closeable
{
	/**
	 * @return the number of columns
	 */
	public int getColumnCount();

	/**
	 * @return the number of rows
	 */
	public int getRowCount();

	/**
	 * @return the label of the given column
	 */
	public String getColumnLabel(int column);

	/**
	 * @return the data type of the given column
	 */
	public ProcessConstants.AdeptDataType getColumnType(int column);

	/**
	 * @return the values of the given row, one per column
	 */
	public Serializable[] getValues(int row);

	@Override
	public void close() throws IOException;
}
