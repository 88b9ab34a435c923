/*
 * Fills a Long-valued combo from a UDT input instead of from the Select configuration.
 * initLabelsAndValues converts the input set by setInput, so setInput has to be called before
 * createUIElements. Pairs are read from a ResultSet, from a List of numbers or from a Map of
 * number keys to strings. The overridden getters hand the resulting arrays to the base class,
 * which reads them through getLabels() and getValues().
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitIntegerComboFromUDTInputParameter extends FormToolkitComboParameter<Long> {

	private UDTValue input;
	/**
	 * These shadow the base class arrays; the base class reaches them only through the overridden
	 * getters below.
	 */
	private String[] labels;
	private Long[] values;

	protected FormToolkitIntegerComboFromUDTInputParameter(Long initialValue, FormToolkit formToolkit) {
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
	protected Long[] getValues() {
		return values;
	}

	@Override
	protected void initLabelsAndValues(ProcessModelParameter parameter) {

		Object object = null;
		try {

			object = MultiLineTextFormConstants.convertUDTValue(input);
			List<Long> valuesList = new ArrayList<>();
			List<String> labelsList = new ArrayList<>();
			if (object instanceof ResultSet) {
				ResultSet rs = (ResultSet) object;
				// Column 1 is the value. The label comes from column 2 when there is more than one
				// column and from column 1 otherwise, so a row (7, "Red") gives value 7 and label
				// "Red".
				while (rs.next()) {
					valuesList.add(rs.getLong(1));
					if (rs.getMetaData().getColumnCount() == 1) {
						labelsList.add(rs.getString(1));
					} else {
						labelsList.add(rs.getString(2));
					}
				}
			} else if (object instanceof List<?>) {
				// Only Number elements are used, and each is labelled with its own text: 42 gives
				// value 42 and label "42".
				for (Object o : (List<?>) object) {
					if (o instanceof Number) {
						valuesList.add(((Number) o).longValue());
						labelsList.add(((Number) o).toString());
					}
				}
			} else if (object instanceof Map<?, ?>) {
				Map<?, ?> map = (Map<?, ?>) object;
				for (Map.Entry<?, ?> e : map.entrySet()) {
					// Entries whose key is not a Number or whose value is not a String are
					// skipped.
					if (e.getKey() instanceof Number && e.getValue() instanceof String) {
						valuesList.add(((Number) e.getKey()).longValue());
						labelsList.add((String) e.getValue());
					}
				}
			}
			values = valuesList.toArray(new Long[valuesList.size()]);
			labels = labelsList.toArray(new String[labelsList.size()]);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not the conversion or the reading failed, and also when object is
			// null.
			MultiLineTextFormConstants.closeUnchecked(object);
		}
	}

	@Override
	protected int getIndexOf(Long value) {
		for (int i = 0; i < getValues().length; i++) {
			if (getValues()[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected Class<Long> getValueType() {
		return Long.class;
	}

	/**
	 * Select parsing is replaced by initLabelsAndValues above, so neither this nor defaultValue is
	 * reached from the base class.
	 */
	@Override
	protected Long parseValue(String value) {
		throw new RuntimeException("Unreachable Code.");
	}

	@Override
	protected Long defaultValue(String entry) {
		throw new RuntimeException("Unreachable Code.");
	}
}
