package de.bellero.adept2.ui.inittab;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialog with a checkbox below the message. Read the checkbox state through getToggleState
 * after the dialog closes.
 */
public class MessageDialogWithCheckbox extends MessageDialog {

	private final String checkBoxMessage;
	/**
	 * Mirrors the checkbox so its value can still be read once the widget is disposed after close.
	 */
	boolean checkBoxSelection;
	protected Button checkbox;

	/**
	 * @param parent             a shell
	 * @param title              a message title
	 * @param dialogTitleImage   the image of the dialog title
	 * @param message            the message text
	 * @param kind               the kind of message
	 * @param labels             labels
	 * @param defaultSelection   a default selection
	 * @param checkBoxMessage    the text of the checkbox
	 * @param checkBoxSelection  selection state of the checkbox
	 */
	@Deprecated(since = "11.0.0", forRemoval = true)
	public MessageDialogWithCheckbox(Shell parent, String title, Image dialogTitleImage, String message, int kind,
			String[] labels, int defaultSelection, String checkBoxMessage, boolean checkBoxSelection) {
		super(parent, title, dialogTitleImage, message, kind, labels, defaultSelection);
		this.checkBoxMessage = checkBoxMessage;
		this.checkBoxSelection = checkBoxSelection;
	}

	/**
	 * @param parent             a shell
	 * @param title              a message title
	 * @param dialogTitleImage   the image of the dialog title
	 * @param message            the message text
	 * @param kind               the kind of message (ERROR, QUESTION)
	 * @param checkBoxMessage    the text of the checkbox
	 * @param checkBoxSelection  selection state of the checkbox
	 * @param defaultIndex       the index of the default button
	 * @param dialogButtonLabels labels of the buttons
	 */
	public MessageDialogWithCheckbox(Shell parent, String title, Image dialogTitleImage, String message, int kind,
			String checkBoxMessage, boolean checkBoxSelection, int defaultIndex, String... dialogButtonLabels) {
		super(parent, title, dialogTitleImage, message, kind, defaultIndex, dialogButtonLabels);
		this.checkBoxMessage = checkBoxMessage;
		this.checkBoxSelection = checkBoxSelection;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		checkbox = new Button(parent, SWT.CHECK);

		checkbox.setText(checkBoxMessage);
		checkbox.setSelection(checkBoxSelection);

		checkbox.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copied on every toggle, because the button can no longer be queried after the
				// dialog closes.
				checkBoxSelection = checkbox.getSelection();
			}
		});

		return checkbox;
	}

	/**
	 * Returns the initial selection if the user never toggled the checkbox.
	 */
	public boolean getToggleState() {
		return checkBoxSelection;
	}

}
