/*
 * Base for read-only tabular parameters shown in a KTable. createUIElements stores the initial
 * value in the value field and builds the name and description labels. It then asks the subclass
 * for a KTableModel and lays the table out over three columns with fixed size hints. The table
 * becomes valueControl, while the value and null observables are built from the initial value
 * rather than from the table.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.extensions.generatedforms2.databinding.ReadOnlyObservableValue;
import de.bellero.adept2.extensions.generatedforms2.databinding.ReadOnlySWTObservableValue;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableModel;
import de.kupzog.ktable.renderers.DefaultCellRenderer;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class FormToolkitKTableParameter<T> extends GraphicalParameter<T> {

	/**
	 * Default data column width and table size hints, in pixels; HEADER_HEIGHT also serves as the
	 * row height in the result-set model.
	 */
	protected static final int COLUMN_WIDTH = 80;
	protected static final int TABLE_WIDTH = 650;
	protected static final int TABLE_HEIGHT = 400;
	protected static final int HEADER_HEIGHT = 20;
	protected static final int MARGIN = 4;

	protected final FormToolkit formToolkit;

	/**
	 * Set from the initial value in createUIElements before the model is created, so a model built
	 * by getKTableModel can read it.
	 */
	protected T value;

	protected FormToolkitKTableParameter(T initialValue, FormToolkit formToolkit) {
		super(initialValue);

		this.formToolkit = formToolkit;
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter, T initialValue, boolean isNull, boolean editable, Composite parent) {

		value = initialValue;

		StringBuilder label = new StringBuilder(parameter.getName());

		if (editable && !parameter.isOptional()) {
			label.append('*');
		}

		name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
		GridData gridData = new GridData(SWT.LEAD, SWT.TOP, false, false);
		gridData.widthHint = 120;
		name.setLayoutData(gridData);

		if (parameter.getDescription() != null && parameter.getDescription().length() > 0) {
			Label lblDescription = formToolkit.createLabel(parent, parameter.getDescription(), SWT.WRAP);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 2;
			lblDescription.setLayoutData(gridData);
		}

		// scrollable table with full row selection
		KTable table = new KTable(parent, 198400);
		valueControl = table;
		// The model is built from the same initial value that was just stored in value, and it is
		// attached before layout data is set.
		KTableModel model = getKTableModel(initialValue);
		table.setModel(model);
		table.setBackground(table.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		// Spans three grid columns and takes extra space in both directions; the hints ask for a
		// preferred size of TABLE_WIDTH by TABLE_HEIGHT.
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 3;
		gridData.widthHint = TABLE_WIDTH;
		gridData.heightHint = TABLE_HEIGHT;
		table.setLayoutData(gridData);

	}

	/**
	 * Subclasses turn the initial value into the table's rows and columns; this is called once for
	 * each createUIElements call.
	 */
	protected abstract KTableModel getKTableModel(T initialValue);

	/**
	 * Returns null because the table is created in createUIElements and assigned to valueControl
	 * there.
	 */
	@Override
	protected Control createValueControl(Composite parent) {
		// do nothing
		return null;
	}

	@Override
	protected void enableValueControl(boolean enabled) {
		// do nothing
	}

	@Override
	protected IObservableValue createValueObservable() {
		return new ReadOnlyObservableValue(getInitialValue());
	}

	/**
	 * True exactly when the initial value was null, and bound to the table control.
	 */
	@Override
	public ISWTObservableValue getNullObservable() {
		return new ReadOnlySWTObservableValue(getInitialValue() == null, valueControl);
	}

	/**
	 * Cell renderer that sets fixed alignments on DefaultCellRenderer's fixed-cell renderer and
	 * text renderer when it is constructed.
	 */
	protected class WrapTextCellRenderer extends DefaultCellRenderer {
		protected int m_alignment = 2353;

		public WrapTextCellRenderer(int style) {
			super(style);
			m_FixedRenderer.setAlignment(49);
			m_TextRenderer.setAlignment(m_alignment);
		}
	}

}
