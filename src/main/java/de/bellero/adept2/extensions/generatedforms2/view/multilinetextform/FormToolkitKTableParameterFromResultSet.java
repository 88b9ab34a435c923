/*
 * Shows a JDBC ResultSet as a read-only KTable with one header row of column names and one narrow
 * leading column. ResultSetKTableModel reads cells on demand by moving the cursor with absolute
 * and last, so the result set must allow scrolling and stay open while the table is shown. Table
 * coordinates line up with JDBC's one-based numbering: cell (col, row) holds column col of record
 * row.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableModel;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitKTableParameterFromResultSet extends FormToolkitKTableParameter<ResultSet> {

	protected FormToolkitKTableParameterFromResultSet(ResultSet initialValue, FormToolkit formToolkit) {
		super(initialValue, formToolkit);
	}

	@Override
	protected KTableModel getKTableModel(ResultSet value) {
		return new ResultSetKTableModel(value);
	}

	/**
	 * Routinen fuer das Darstellen der KTable
	 * 
	 */
	protected class ResultSetKTableModel implements KTableModel {
		private final ResultSet rs;
		private int numberOfColumns = 0;
		private int[] colWidths;
		private int[] rowHeights;
		int minRowHeight = 0;

		protected ResultSetKTableModel(ResultSet value) {

			rs = value;
			init(value);
		}

		private void init(ResultSet value) {
			try {
				// One extra table column is added for the 10-pixel leading column, so 3 result
				// columns give 4 table columns with widths 10, 80, 80 and 80.
				numberOfColumns = value.getMetaData().getColumnCount() + 1;
				// Breite jeder Spalte
				colWidths = new int[numberOfColumns];
				colWidths[0] = 10;
				for (int i = 1; i < numberOfColumns; i++) {
					colWidths[i] = COLUMN_WIDTH;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// getRowCount includes the header row, so one height is kept for the header and one
			// for each record, all set to HEADER_HEIGHT.
			int rowCount = getRowCount();
			// Hoehe jeder Reihe
			rowHeights = new int[rowCount];
			for (int i = 0; i < rowCount; i++) {
				rowHeights[i] = HEADER_HEIGHT;
			}
		}

		@Override
		public Point belongsToCell(int col, int row) {
			return null;
		}

		@Override
		public KTableCellEditor getCellEditor(int col, int row) {
			return null;
		}

		@Override
		public KTableCellRenderer getCellRenderer(int col, int row) {
			// A new renderer is created for every cell request.
			return new WrapTextCellRenderer(0);
		}

		@Override
		public int getColumnCount() {
			return numberOfColumns;
		}

		@Override
		public int getColumnWidth(int col) {
			return colWidths[col];
		}

		@Override
		public Object getContentAt(int col, int row) {

			Object result = null;
			// Row 0 shows column names and column 0 stays empty. Any other cell is read after
			// positioning on its record, so (2, 3) gives column 2 of the third record.
			if (row == 0) {
				String[] columnNames = getColumnNames();
				return columnNames[col];
			} else if (col == 0) {
				return "";
			}

			try {
				rs.absolute(row);
				Object object = rs.getObject(col);
				// SQL NULL shows as an empty string; on SQLException the stack trace is printed
				// and the cell gets null.
				if (object != null) {
					result = object;
				} else {
					result = "";
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public int getFixedHeaderColumnCount() {
			return 1;
		}

		@Override
		public int getFixedHeaderRowCount() {
			return 1;
		}

		@Override
		public int getFixedSelectableColumnCount() {
			return 0;
		}

		@Override
		public int getFixedSelectableRowCount() {
			return 0;
		}

		@Override
		public int getRowCount() {
			int rows = 0;
			try {
				// The number of the last record is the record count, and one more is added for the
				// header; an empty result or an SQLException gives 1. Moving the cursor here does
				// not affect getContentAt, which repositions with absolute before each read.
				rs.last();
				rows = rs.getRow();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return rows + 1;
		}

		@Override
		public int getRowHeight(int row) {
			// Rows outside the array sized in init fall back to minRowHeight, which is 0.
			if (row >= 0 && row < rowHeights.length) {
				return rowHeights[row];
			} else {
				return minRowHeight;
			}
		}

		@Override
		public int getRowHeightMinimum() {
			return minRowHeight;
		}

		@Override
		public String getTooltipAt(int col, int row) {
			return null;
		}

		@Override
		public boolean isColumnResizable(int col) {
			// The leading column and the header row cannot be resized.
			if (col == 0) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public boolean isRowResizable(int row) {
			if (row == 0) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		public void setColumnWidth(int col, int width) {
			colWidths[col] = width;
		}

		@Override
		public void setContentAt(int col, int row, Object value) {
			// read-only table
		}

		@Override
		public void setRowHeight(int row, int value) {
			rowHeights[row] = value;
		}

		/**
		 * Liefert die Bezeichnungen der Columns des Result zurueck (nur zum
		 * Anzeigen).
		 */
		protected String[] getColumnNames() {
			// Built anew on each call from the enclosing parameter's value field, which
			// createUIElements sets to the same result set before the model is created. Index 0 is
			// empty and indexes 1 and up hold the JDBC column names.
			String[] columns = new String[0];
			try {
				columns = new String[getColumnCount()];
				columns[0] = "";
				for (int i = 1; i < columns.length; i++) {
					columns[i] = value.getMetaData().getColumnName(i);
				}
				return columns;
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return columns;
		}

	}

}
