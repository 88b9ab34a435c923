package de.bellero.adept2.ui.util.jface.viewers;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Cell editor for passwords.
 *
 */
public class PasswordCellEditor extends StringCellEditor {

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            The widget parent.
	 */
	public PasswordCellEditor(final Composite parent) {
		// SWT.PASSWORD masks the typed characters in the text field.
		super(parent, SWT.PASSWORD);
	}

}
