/*
 * Shows a JDBC ResultSet as a table: the columns take their names from the result set's metadata,
 * and the rows are the numbers 1 to n. For each cell the label provider moves the cursor to that
 * row number and reads the column value. As a result, every cell read moves the shared cursor of
 * the initial ResultSet.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitTableParameterFromResultset extends FormToolkitTableParameter<ResultSet> {

	protected FormToolkitTableParameterFromResultset(ResultSet initialValue, FormToolkit formToolkit) {
		super(initialValue, formToolkit);
	}

	@Override
	protected String[] getColumnNames() {
		// If a SQLException occurs, the method returns the array as it stands: empty, or sized
		// with null entries for columns not yet named.
		String[] columns = new String[0];
		try {
			int colCount = getInitialValue().getMetaData().getColumnCount();
			columns = new String[colCount];

			for (int i = 0; i < colCount; i++) {
				// JDBC columns are 1-based, so array slot i holds the name of column i + 1.
				columns[i] = getInitialValue().getMetaData().getColumnName(i + 1);
			}

			return columns;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return columns;
	}

	@Override
	protected Object getInput(ResultSet value) {

		Integer[] input = new Integer[0];

		try {
			// Moving to the last row and reading its number gives the row count; e.g. 3 rows yield
			// the input [1, 2, 3]. This needs a scrollable result set, otherwise last() throws and
			// an empty array is returned.
			value.last();
			int size = value.getRow();
			input = new Integer[size];

			for (int i = 1; i <= size; i++) {
				input[i - 1] = Integer.valueOf(i);
			}

			return input;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return input;
	}

	@Override
	protected IBaseLabelProvider getTableLabelProvider() {
		return new ResultSetTableLabelProvider();
	}

	class ResultSetTableLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public String getColumnText(Object element, int columnIndex) {
			String text = "";

			int row = ((Integer) element).intValue();
			try {
				// The cursor is moved to this row on every call, and column indices are shifted to
				// JDBC's 1-based numbering.
				getInitialValue().absolute(row);
				Object object = getInitialValue().getObject(columnIndex + 1);
				// A SQL NULL is shown as an empty string, and so is any cell whose read fails.
				if (object != null) {
					text = object.toString();
				} else {
					text = "";
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			return text;
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public Image getImage(Object element) {
			return null;
		}
	}
}
