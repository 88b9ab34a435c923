package de.bellero.adept2.ui.util.jface.viewers;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Checkbox cell editor for booleans that may fire a value change when being
 * activated.
 *
 */
public class BooleanCellEditor extends CheckboxCellEditor {

	/** Whether a value change is fired when the editor is activated. */
	protected final boolean fireValueChanged;

	/**
	 * Creates a checkbox editor.
	 *
	 * @param parent
	 *            The parent control.
	 */
	public BooleanCellEditor(final Composite parent) {
		this(parent, false);
	}

	/**
	 * Creates a checkbox editor.
	 *
	 * @param parent
	 *            The parent control.
	 * @param fireValueChanged
	 *            Whether firing has to be done.
	 */
	public BooleanCellEditor(final Composite parent, final boolean fireValueChanged) {
		super(parent);
		this.fireValueChanged = fireValueChanged;
	}

	@Override
	public CellEditor.LayoutData getLayoutData() {
		CellEditor.LayoutData layoutData = super.getLayoutData();
		layoutData.minimumHeight = -2;
		return layoutData;
	}

	@Override
	public void activate() {
		if (this.fireValueChanged == true) {
			// The unboxing requires a non-null Boolean value.
			boolean value = (Boolean) super.doGetValue();
			fireEditorValueChanged(value, !value);
		}
		super.activate();
	}

}
