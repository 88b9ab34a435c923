/*
 * Shows a parameter as a read-only JFace table. createUIElements lays out the name label and an
 * optional description, then builds a table spanning three grid columns, adds one fixed-width
 * column per name from getColumnNames, and attaches a TableViewer. The viewer gets its content
 * provider, label provider and input from hooks that subclasses supply. The value and null
 * observables are read-only snapshots of the initial value, and there is no separate value control
 * to enable or create.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.extensions.generatedforms2.databinding.ReadOnlyObservableValue;
import de.bellero.adept2.extensions.generatedforms2.databinding.ReadOnlySWTObservableValue;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class FormToolkitTableParameter<T> extends GraphicalParameter<T> {

	/** Width of each table column in pixels. */
	protected static final int COLUMN_WIDTH = 100;

	protected final FormToolkit formToolkit;

	protected final ThreadLocal<Boolean> measuring;

	protected FormToolkitTableParameter(T initialValue, FormToolkit formToolkit) {
		super(initialValue);
		this.formToolkit = formToolkit;
		this.measuring = new ThreadLocal<Boolean>();
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, T initialValue, boolean isNull,
			boolean editable, Composite parent) {

		StringBuilder label = new StringBuilder(parameter.getName());
		// An asterisk marks a required parameter, but only when the field is editable.
		if (editable && !parameter.isOptional()) {
			label.append('*');
		}

		name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
		// The name label is anchored to the top so it stays beside the first table row when the
		// table grows taller.
		GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gridData.widthHint = 120;
		name.setLayoutData(gridData);

		// Unlike the single-line variants, no filler label is added after the description here.
		if (parameter.getDescription() != null && parameter.getDescription().length() > 0) {
			Label lblDescription = formToolkit.createLabel(parent, parameter.getDescription(), SWT.WRAP);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 2;
			lblDescription.setLayoutData(gridData);
		}

		// Fetched before the table is created, so a subclass can work out its column names from
		// the initial value.
		String[] columnNames = getColumnNames();

		Table table = formToolkit.createTable(parent, SWT.FULL_SELECTION | SWT.MULTI);
		// The table itself is the value control used by getNullObservable.
		this.valueControl = table;

		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The table spans all three columns and grows in both directions.
		gridData.horizontalSpan = 3;
		table.setLayoutData(gridData);

		for (String columnName : columnNames) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(columnName);
			column.setWidth(COLUMN_WIDTH);
		}

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableViewer viewer = new TableViewer(table);
		viewer.setContentProvider(getContentProvider());
		viewer.setLabelProvider(getTableLabelProvider());
		// The providers must be set before setInput so the viewer can turn the input into rows;
		// e.g. an input array of three elements gives three rows.
		viewer.setInput(getInput(initialValue));
	}

	/**
	 * Converts the parameter value into the viewer input that the content provider expects.
	 */
	protected abstract Object getInput(T value);

	protected abstract IBaseLabelProvider getTableLabelProvider();

	/**
	 * By default each element of an array or collection input becomes one row.
	 */
	protected IContentProvider getContentProvider() {
		return new ArrayContentProvider();
	}

	protected abstract String[] getColumnNames();

	/**
	 * Returns no control because createUIElements builds the table directly.
	 */
	@Override
	protected Control createValueControl(Composite parent) {
		return null;
	}

	@Override
	protected void enableValueControl(boolean enabled) {
	}

	@Override
	protected IObservableValue createValueObservable() {
		// The observable is fixed to the initial value, so the table never writes a value back.
		return new ReadOnlyObservableValue(getInitialValue());
	}

	@Override
	public ISWTObservableValue getNullObservable() {
		// Reports null exactly when the initial value is null.
		return new ReadOnlySWTObservableValue(getInitialValue() == null, valueControl);
	}

	@SuppressWarnings("unused")
	protected String getWrappedString(String text, Rectangle columnBounds) {
		StringBuilder wrapped = new StringBuilder(text);
		return wrapped.toString();
	}
}
