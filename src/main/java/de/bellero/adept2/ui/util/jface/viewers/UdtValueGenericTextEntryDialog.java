package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.Activator;
import de.bellero.adept2.util.i18n.Messages;

import java.io.Serializable;
import java.util.Locale;

import nl.GlobalMessagesLoader;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A {@link TitleAreaDialog} to view and edit a text UDT value.
 */
public class UdtValueGenericTextEntryDialog extends TitleAreaDialog {

	private final String title;
	private final String enterMessage;
	private final String validationErrorMessage;

	private final boolean readOnly;

	private Text textArea;
	private String text;
	private boolean syntaxWarned = false;

	protected final Messages messages;

	/**
	 * Creates a new dialog.
	 *
	 * @param parentShell the parent shell
	 * @param readOnly    {@code true} to only view the text
	 */
	public UdtValueGenericTextEntryDialog(Shell parentShell, boolean readOnly) {
		// Title, enter message and validation message are all resolved through messages.getString.
		this(parentShell, "UdtValCEd.Text", "Enter the text document.", "The document seems to contain errors.", readOnly); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Creates a new dialog.
	 *
	 * @param title                  the dialog title
	 * @param enterMessage           the enter message
	 * @param validationErrorMessage the validation error message
	 * @param readOnly               {@code true} to only view the text
	 */
	public UdtValueGenericTextEntryDialog(Shell parentShell, String title, String enterMessage, String validationErrorMessage,
			boolean readOnly) {
		super(parentShell);

		setShellStyle(getShellStyle() | SWT.RESIZE);

		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
		this.messages = GlobalMessagesLoader.forLocale(locale);

		this.title = this.messages.getString(title);
		this.enterMessage = this.messages.getString(enterMessage);
		this.validationErrorMessage = this.messages.getString(validationErrorMessage);
		this.readOnly = readOnly;
	}

	/**
	 * Retrieves the current text.
	 *
	 * @return the text
	 */
	public String getText() {
		return this.text;
	}

	/**
	 * Sets the text.
	 *
	 * @param text the text
	 */
	public void setText(String text) {
		// Before the dialog area exists, the text is stored with null replaced by
		// getDefaultNullText. Afterwards it goes into the widget, whose modify listener updates
		// the field.
		if (this.textArea != null) {
			this.textArea.setText(text);
		} else {
			this.text = text != null ? text : getDefaultNullText();
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(this.title);

		if (this.readOnly) {
			setMessage(this.messages.getString("UdtValCEd.ReadOnlyContent")); //$NON-NLS-1$
		} else {
			setMessage(this.enterMessage);
		}

		Composite area = (Composite) super.createDialogArea(parent);

		// create text entry
		this.textArea = new Text(area, SWT.MULTI | SWT.BORDER);
		this.textArea.setText(this.text);
		// Every edit clears the error and the warning flag, so the next OK validates again.
		this.textArea.addModifyListener((ModifyListener & Serializable) e -> {
			this.text = this.textArea.getText();

			setErrorMessage(null);
			this.syntaxWarned = false;
		});

		GridDataFactory.fillDefaults().hint(800, 600).applyTo(this.textArea);
		GridLayoutFactory.swtDefaults().generateLayout(area);

		if (this.readOnly) {
			this.textArea.setEditable(false);
		}

		// validate initial text
		if (!this.readOnly && !isValid()) {
			setErrorMessage(this.validationErrorMessage);
		}

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons (OK button is only visible in edit mode)
		super.createButtonsForButtonBar(parent);

		// re-label Cancel button
		getButton(IDialogConstants.CANCEL_ID).setText(this.messages.getString("Button.Cancel")); //$NON-NLS-1$

		// hide OK button when in read only mode
		if (this.readOnly) {
			getButton(IDialogConstants.OK_ID).setVisible(false);
			getButton(IDialogConstants.CANCEL_ID).setText(this.messages.getString("Button.Close")); //$NON-NLS-1$
		}
	}

	@Override
	protected void okPressed() {
		// check validity if the user didn't already receive a hint
		if (!this.syntaxWarned && !isValid()) {
			setErrorMessage(this.validationErrorMessage + "\n" + this.messages.getString("UdtValCEd.SaveAnyway")); //$NON-NLS-1$ //$NON-NLS-2$
			this.syntaxWarned = true;
			return;
		}

		super.okPressed();
	}

	/**
	 * Retrieve the default text value when no text is set.
	 *
	 * @return the default text
	 */
	protected String getDefaultNullText() {
		// Used by setText when it receives null before the dialog area exists.
		return ""; //$NON-NLS-1$
	}

	/**
	 * Validate the entered text.
	 *
	 * @return {@code true} if the text is valid
	 */
	protected boolean isValid() {
		// Every text passes here. Overriding this activates the warning in createDialogArea and
		// okPressed.
		return true;
	}
}
