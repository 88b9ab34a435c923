package de.bellero.adept2.ui.util.jface.viewers;

import org.eclipse.swt.widgets.Composite;

/**
 * Cell editor for strings.
 *
 */
public class StringCellEditor extends ExtendedTextCellEditor {

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            The widget parent.
	 */
	public StringCellEditor(final Composite parent) {
		super(parent);
	}

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            The widget parent.
	 * @param readOnly
	 *            Whether the text can only be viewed, not changed.
	 */
	public StringCellEditor(final Composite parent, final boolean readOnly) {
		super(parent);
		text.setEditable(!readOnly);
	}

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            The widget parent.
	 * @param style
	 *            The applied editing style.
	 */
	protected StringCellEditor(final Composite parent, final int style) {
		super(parent, style);
	}

	@Override
	public LayoutData getLayoutData() {
		LayoutData layoutData = super.getLayoutData();
		layoutData.minimumHeight = -2;
		return layoutData;
	}

	@Override
	protected void doSetValue(Object value) {
		// Null is shown as empty text, so the text editor always receives a String.
		if (value == null) {
			value = "";
		}
		super.doSetValue(value);
	}

}
