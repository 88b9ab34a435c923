package de.bellero.adept2.app.monitor.actions;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * An {@link InputDialog} extended such that it also shows a checkbox.
 *
 */
public class StringBooleanInputDialog extends InputDialog {

	/**
	 * Holds the initial value until OK is pressed, and the checkbox state after that. Cancel keeps
	 * the initial value.
	 */
	protected boolean booleanValue;

	protected final String buttonText;

	protected Button booleanInteraction;

	/**
	 * Creates an input and checkbox dialog with OK and Cancel buttons. Note that the
	 * dialog will have no visual representation (no widgets) until it is told to open.
	 * <p>
	 * Note that the <code>open</code> method blocks for input dialogs.
	 * </p>
	 *
	 * @param parentShell
	 *            the parent shell, or <code>null</code> to create a top-level shell
	 * @param dialogTitle
	 *            the dialog title, or <code>null</code> if none
	 * @param stringMessage
	 *            the message
	 * @param initialStringValue
	 *            the initial input value, or <code>null</code> if none (equivalent to the
	 *            empty string)
	 * @param stringValidator
	 *            an input validator, or <code>null</code> if none
	 * @param buttonText
	 *            the button text for this dialog, must not be <code>null</code>
	 * @param initialBooleanValue
	 *            the initial boolean value
	 */
	public StringBooleanInputDialog(Shell parentShell, String dialogTitle, String stringMessage, String initialStringValue, IInputValidator stringValidator,
	        String buttonText, boolean initialBooleanValue) {
		super(parentShell, dialogTitle, stringMessage, initialStringValue, stringValidator);
		// Must not be null, because Button.setText rejects null when the dialog area is created.
		this.buttonText = buttonText;
		this.booleanValue = initialBooleanValue;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The checkbox is read here, before super closes the dialog and disposes its widgets.
		// After closing, only booleanValue can still be read.
		if (buttonId == IDialogConstants.OK_ID)
			booleanValue = booleanInteraction.getSelection();
		super.buttonPressed(buttonId);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite ret = (Composite) super.createDialogArea(parent);
		// The checkbox is added below the message and text field that super created.
		booleanInteraction = new Button(ret, SWT.CHECK);
		booleanInteraction.setSelection(booleanValue);
		booleanInteraction.setText(buttonText);
		return ret;
	}

	/**
	 * @return the current boolean value
	 */
	public boolean getBooleanValue() {
		return booleanValue;
	}

}
