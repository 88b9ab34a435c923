/*
 * Turns the JFace one-line input dialog into a resizable dialog whose text field wraps, scrolls
 * vertically and starts about five lines tall. Title, message, initial value and validation are
 * left to the parent class.
 */
package de.tortero.dbis.eclipse.filecomment.actions;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Input dialog with a text field of several lines.
 */
public class MultiLineInputDialog extends InputDialog {

	public MultiLineInputDialog(Shell parentShell, String dialogTitle, String dialogMessage,
			String initialValue, IInputValidator validator) {
		super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
	}

	@Override
	protected int getInputTextStyle() {
		// The parent creates its text widget with these style bits, which replace its single-line
		// style.
		return SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control area = super.createDialogArea(parent);
		// let the text field fill the dialog and show several lines
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// getText() exists only after super.createDialogArea, so this must follow it; a 15-pixel
		// line height gives a 75-pixel hint.
		gd.heightHint = 5 * getText().getLineHeight();
		getText().setLayoutData(gd);
		return area;
	}

	@Override
	protected boolean isResizable() {
		// Resizing lets the user enlarge the text field beyond its five-line hint.
		return true;
	}
}
