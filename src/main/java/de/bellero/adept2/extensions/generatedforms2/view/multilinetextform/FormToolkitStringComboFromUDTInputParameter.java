/*
 * Fills a string combo box from the object stored in a UDTValue. setInput must be called before
 * initLabelsAndValues, which converts the input and splits it into parallel values and labels
 * arrays that getValues, getLabels and getIndexOf then read. A ResultSet gives one entry per row,
 * a List gives one entry per String element, and a Map gives one entry per String-to-String pair.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitStringComboFromUDTInputParameter extends FormToolkitComboParameter<String> {

	/**
	 * Source for the combo entries; it is read only in initLabelsAndValues.
	 */
	private UDTValue input;

	private String[] labels;

	/**
	 * Always the same length as labels, index for index, once initLabelsAndValues has succeeded.
	 */
	private String[] values;

	protected FormToolkitStringComboFromUDTInputParameter(String initialValue, FormToolkit formToolkit) {
		super(initialValue, formToolkit);
	}

	protected void setInput(UDTValue input) {
		this.input = input;
	}

	@Override
	protected String[] getLabels() {
		return labels;
	}

	@Override
	protected String[] getValues() {
		return values;
	}

	@Override
	protected void initLabelsAndValues(ProcessModelParameter parameter) {
		Object object = null;
		try {
			object = MultiLineTextFormConstants.convertUDTValue(input);
			ArrayList<String> valueList = new ArrayList<String>();
			ArrayList<String> labelList = new ArrayList<String>();
			// For example, a two-column row ("de", "German") stores value "de" and label "German".
			if (object instanceof ResultSet) {
				// If both label and value are given (2 columns), the first
				// column holds the value (i.e. the stored internal value) and
				// the second column holds the label (an expressive display
				// name). If
				// only one column is given, both are equal.
				ResultSet rs = (ResultSet) object;
				while (rs.next()) {
					valueList.add(rs.getString(1));
					if (rs.getMetaData().getColumnCount() == 1) {
						labelList.add(rs.getString(1));
					} else {
						labelList.add(rs.getString(2));
					}
				}
			} else if (object instanceof List<?>) {
				for (Object o : (List<?>) object) {
					if (o instanceof String) {
						valueList.add((String) o);
						labelList.add((String) o);
					}
				}
			} else if (object instanceof Map<?, ?>) {
				// Entries follow the map's iteration order, and pairs whose key or value is not a
				// String are skipped.
				Set<Map.Entry<Object, Object>> entries = ((Map) object).entrySet();
				for (Map.Entry<Object, Object> e : entries) {
					if (e.getKey() instanceof String && e.getValue() instanceof String) {
						valueList.add((String) e.getKey());
						labelList.add((String) e.getValue());
					}
				}
			}

			// The arrays are assigned only after every row has been read; after a SQLException
			// both keep their earlier contents.
			values = valueList.toArray(new String[valueList.size()]);
			labels = labelList.toArray(new String[labelList.size()]);

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, closing the converted object.
			MultiLineTextFormConstants.closeUnchecked(object);
		}
	}

	@Override
	protected int getIndexOf(String value) {
		// A linear scan that returns the first matching index, so with duplicate values only the
		// first can be found; returns -1 when the value is absent.
		for (int i = 0; i < getValues().length; i++) {
			if (getValues()[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	protected Class<String> getValueType() {
		return String.class;
	}

	@Override
	protected String parseValue(String value) {
		// Throws on every call.
		throw new RuntimeException("Unreachable Code.");
	}

	@Override
	protected String defaultValue(String entry) {
		throw new RuntimeException("Unreachable Code.");
	}
}
