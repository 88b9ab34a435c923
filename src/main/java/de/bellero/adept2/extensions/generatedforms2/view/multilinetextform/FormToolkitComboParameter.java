/*
 * Base for parameters chosen from a read-only drop-down of fixed entries, where each label is
 * paired with a typed value. createUIElements first calls initLabelsAndValues, which by default
 * parses the parameter's "Select" configuration. It then fills the combo with getLabels() and
 * selects the entry that matches the initial value. ComboBoxObservableValue translates between the
 * combo's selection index and the values array by position, so labels and values must keep the
 * same length and order. Subclasses supply the value type, the parsing, a default for entries
 * without a value part, and the value-to-index lookup.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.extensions.generatedforms2.view.ConsistencyControl;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class FormToolkitComboParameter<T> extends GraphicalParameter<T> {

	/** Widget */
	protected Combo comboValue;

	/** Konsitenz-Kontrolle */
	private Label lblConsistency;

	/**
	 * Typed values parallel to labels: combo item i maps to values[i].
	 */
	private T[] values;

	private String[] labels;

	protected final FormToolkit formToolkit;

	protected FormToolkitComboParameter(T initialValue, FormToolkit formToolkit) {
		super(initialValue);

		this.formToolkit = formToolkit;
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, T initialValue, boolean isNull, boolean editable, Composite parent) {

		StringBuilder label = new StringBuilder(parameter.getName());

		if (editable && !parameter.isOptional()) {
			label.append('*');
		}

		name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
		GridData gridData = new GridData(SWT.LEAD, SWT.TOP, false, false);
		gridData.widthHint = 120;
		name.setLayoutData(gridData);

		// The data-type label and the isNull checkbox are hidden and excluded from the grid
		// layout, so they take no cell but keep their text and selection.
		type = formToolkit.createLabel(parent, parameter.getDataType().toString());
		type.setVisible(false);
		gridData = new GridData();
		gridData.exclude = true;
		type.setLayoutData(gridData);

		this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
		this.isNull.setSelection(isNull);
		this.isNull.setEnabled(editable);
		this.isNull.setVisible(false);
		gridData = new GridData();
		gridData.exclude = true;
		this.isNull.setLayoutData(gridData);

		// A shown description spans two columns and is followed by an empty label as a filler
		// cell.
		if (parameter.getDescription() != null && parameter.getDescription().length() > 0) {
			Label lblDescription = formToolkit.createLabel(parent, parameter.getDescription(), SWT.WRAP);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 2;
			lblDescription.setLayoutData(gridData);
			formToolkit.createLabel(parent, "", SWT.NONE);
		}

		// Labels must exist before the combo is filled; they are read through the overridable
		// getLabels() so a subclass can supply its own array.
		initLabelsAndValues(parameter);
		String[] labels = getLabels();
		comboValue = new Combo(parent, SWT.READ_ONLY);

		valueControl = comboValue;
		comboValue.setItems(labels);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		comboValue.setLayoutData(gridData);
		comboValue.setEnabled(editable);

		// An initial value that matches no entry leaves the combo with nothing selected.
		if (initialValue != null) {
			int selectIndex = getIndexOf(initialValue);
			if (selectIndex >= 0) {
				comboValue.select(selectIndex);
			}
		}

		lblConsistency = formToolkit.createLabel(parent, "");
		gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		lblConsistency.setLayoutData(gridData);
	}

	@Override
	protected Control createValueControl(Composite parent) {
		// Creates a separate editable, bordered combo and stores it in comboValue, replacing any
		// combo already held there.
		comboValue = new Combo(parent, SWT.DROP_DOWN | SWT.BORDER);
		return comboValue;
	}

	@Override
	protected void enableValueControl(boolean enabled) {
		comboValue.setEnabled(enabled);
	}

	@Override
	public ISWTObservableValue createValueObservable() {
		// syncExec runs the creation on the display thread and blocks until it finishes; the
		// one-element array carries the result out of the anonymous Runnable.
		final Object[] returnValue = new Object[1];
		comboValue.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				returnValue[0] = new ComboBoxObservableValue();
			}
		});
		return (ISWTObservableValue) returnValue[0];

	}

	@Override
	public Collection<ConsistencyControl<?>> getConsistencyObservables() {
		// Both observables watch the same consistency label, one through its tooltip and one
		// through its icon; the caller gets an unmodifiable view.
		Set<ConsistencyControl<?>> ret = new HashSet<>(2);

		ret.add(new ToolTipObservable(lblConsistency));
		ret.add(new IconObservable(lblConsistency));

		return Collections.unmodifiableCollection(ret);
	}

	/**
	 * Liefert die Klasse des Values dieses Parameters
	 * 
	 */
	protected abstract Class<T> getValueType();

	protected abstract T parseValue(String value);

	protected abstract T defaultValue(String entry);

	protected abstract int getIndexOf(T value);

	protected T[] getValues() {
		return values;
	}

	protected String[] getLabels() {
		return labels;
	}

	protected void initLabelsAndValues(ProcessModelParameter parameter) {
		// Parses entries like "1=Yes, 2=No, Maybe" into values [parseValue("1"), parseValue("2"),
		// defaultValue("Maybe")] and labels ["Yes", "No", "Maybe"]. A missing or empty Select
		// gives the single label "<ERROR IN FORM>" with a default value.
		String selectString = parameter.getConfiguration().getString("Select");
		if (selectString == null || selectString.equals("")) {
			selectString = "<ERROR IN FORM>";
		}
		// Pattern.quote makes the comma literal. split drops trailing empty entries, while an
		// empty entry in the middle becomes the label "" with a default value.
		String[] selects = selectString.trim().split(Pattern.quote(","));
		// Array.newInstance builds an array of the real value type, for example Long[], so the
		// cast holds at runtime.
		@SuppressWarnings("unchecked")
		T[] values = (T[]) Array.newInstance(getValueType(), selects.length);

		String[] labels = new String[selects.length];
		for (int i = 0; i < selects.length; i++) {
			String entry = selects[i].trim();
			// Only the first '=' separates value from label, so "3=a=b" gives value "3" and label
			// "a=b".
			int eqIndex = entry.indexOf('=');
			if (eqIndex != -1) {
				String value = entry.substring(0, eqIndex).trim();
				values[i] = parseValue(value);
				labels[i] = entry.substring(eqIndex + 1).trim();
			} else {
				values[i] = defaultValue(entry);
				labels[i] = entry;
			}
		}
		this.values = values;
		this.labels = labels;
	}

	/**
	 * ObservableValue für die Value-Control
	 * 
	 */
	protected class ComboBoxObservableValue extends CompositeObservableValue implements ISWTObservableValue {

		private SelectionListener selectionListener;

		public ComboBoxObservableValue() {
			super(WidgetProperties.singleSelectionIndex().observe(comboValue));
		}

		@Override
		public Object getValue() {
			// A negative selection index, meaning nothing is selected, maps to null. Otherwise the
			// index picks from getValues(), so with labels ["Yes", "No"] index 1 returns the
			// second value.
			int selectedIndex = (int) observableValues[0].getValue();
			if (selectedIndex < 0) {
				return null;
			}
			return FormToolkitComboParameter.this.getValues()[selectedIndex];
		}

		@Override
		public Object getValueType() {
			return FormToolkitComboParameter.this.getValueType();
		}

		@Override
		public void setValue(Object value) {
			// The value is cast unchecked to T and turned into an index by getIndexOf; a value
			// that has no entry gives -1.
			@SuppressWarnings("unchecked")
			int index = FormToolkitComboParameter.this.getIndexOf((T) value);
			observableValues[0].setValue(index);
		}

		@Override
		public Widget getWidget() {
			return comboValue;
		}
	}

}
