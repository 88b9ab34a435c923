/*
 * Shows a find dialog whose text field, option checkboxes and direction radio buttons are seeded
 * from the string, options and forward fields. Whenever any button is pressed, the widget states
 * are copied back into those fields. createDialogArea builds the widgets and then calls init to
 * push the stored values into them, so the setters only take effect if called before the dialog
 * opens. The pressed button's id then decides which callback request, if any, is made. The two
 * created buttons, OK labelled Find and Cancel, both go through the inherited handling, and
 * callers read the results through the getters.
 */
package de.bellero.adept2.extensions.scripting.ui.wizard;

import de.bellero.adept2.util.ArgChecks;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class FindReplaceDialog extends Dialog {

	/**
	 * Receives the find and replace requests from buttonPressed; it is set once in the
	 * constructor, which rejects null.
	 */
	private FindReplaceCallback callback;
	private String string = "";
	private FindOptions options = new FindOptions();
	/**
	 * True selects the Forward radio button in init, and false selects Backward.
	 */
	private boolean forward = true;

	private Text tx_searchString;
	private Text tx_replaceString;
	private Button cb_caseSensitive;
	private Button cb_wholeWord;
	private Button cb_wrapAround;

	private Button rb_forward;
	private Button rb_backward;

	public FindReplaceDialog(Shell parentShell, final FindReplaceCallback callback) {
		super(parentShell);
		ArgChecks.notNull(callback, "callback");
		this.callback = callback;
		// RESIZE lets the user widen the dialog, and the search field takes the extra width
		// because its cell grabs horizontal space.
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Find");
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		ArgChecks.notNull(string, "string");
		this.string = string;
	}

	public FindOptions getOptions() {
		return options;
	}

	/**
	 * The given instance is kept as is, and buttonPressed later overwrites its three flags, so the
	 * caller's object ends up holding the user's choices.
	 */
	public void setOptions(FindOptions options) {
		ArgChecks.notNull(options, "options");
		this.options = options;
	}

	public boolean getForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two columns let the Options and Direction groups sit side by side, while the text row
		// below spans both columns.
		container.setLayout(new GridLayout(2, false));

		Composite grpText = new Composite(container, SWT.NONE);
		grpText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2,
				1));
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		grpText.setLayout(layout);
		new Label(grpText, SWT.NONE).setText("Find:");
		tx_searchString = new Text(grpText, SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The 300-pixel hint sets the field's preferred width, so the dialog opens wide enough for
		// typical search strings.
		layoutData.widthHint = 300;
		tx_searchString.setLayoutData(layoutData);

		Group grpOptions = new Group(container, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		layoutData.verticalIndent = 7;
		grpOptions.setLayoutData(layoutData);
		grpOptions.setText("Options");
		grpOptions.setLayout(new GridLayout(1, false));
		cb_caseSensitive = new Button(grpOptions, SWT.CHECK);
		cb_caseSensitive.setText("Case sensitive");
		cb_wholeWord = new Button(grpOptions, SWT.CHECK);
		cb_wholeWord.setText("Whole word");
		cb_wrapAround = new Button(grpOptions, SWT.CHECK);
		cb_wrapAround.setText("Wrap around");

		Group grpDirection = new Group(container, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		layoutData.verticalIndent = 7;
		grpDirection.setLayoutData(layoutData);
		grpDirection.setText("Direction");
		grpDirection.setLayout(new GridLayout(1, false));
		rb_forward = new Button(grpDirection, SWT.RADIO);
		rb_forward.setText("Forward");
		rb_backward = new Button(grpDirection, SWT.RADIO);
		rb_backward.setText("Backward");

		// init must run last because it writes the stored values into widgets created above.
		init();
		return container;
	}

	private void init() {
		if (string != null) {
			tx_searchString.setText(string);
			// Selecting all text lets the first keystroke replace the previous search string.
			tx_searchString.selectAll();
		}

		cb_caseSensitive.setSelection(options.caseSensitive);
		cb_wholeWord.setSelection(options.wholeWord);
		cb_wrapAround.setSelection(options.wrapAround);

		rb_forward.setSelection(forward);
		// Both radio buttons are set explicitly, since a programmatic setSelection does not clear
		// the sibling in an SWT radio group.
		rb_backward.setSelection(!forward);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite buttonBar = (Composite) super.createButtonBar(parent);
		((GridLayout) buttonBar.getLayout()).makeColumnsEqualWidth = false;
		return buttonBar;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Find", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The widgets are read before super.buttonPressed because the inherited OK and Cancel
		// handling closes the dialog and disposes them. Cancel also runs this code, so the user's
		// edits are kept on Cancel too.
		string = tx_searchString.getText();
		options.caseSensitive = cb_caseSensitive.getSelection();
		options.wholeWord = cb_wholeWord.getSelection();
		options.wrapAround = cb_wrapAround.getSelection();
		forward = rb_forward.getSelection();

		super.buttonPressed(buttonId);

		// No buttons with these ids are created by this dialog
		switch (buttonId) {
			case 10:
				callback.doFind(string, options, forward);
				break;
			case 11:
				callback.doReplace(tx_replaceString.getText());
				break;
			case 12:
				callback.doReplace(tx_replaceString.getText());
				callback.doFind(string, options, forward);
				break;
			default:
				break;
		}
	}

	public interface FindReplaceCallback {

		public void doFind(String searchString, FindOptions options, boolean forward);

		public void doReplace(String replaceString);

	}

	/**
	 * Mutable flags with package access; the defaults mean case-insensitive, substring matching,
	 * with wrapping on.
	 */
	public static class FindOptions {

		boolean caseSensitive = false;
		boolean wholeWord = false;
		boolean wrapAround = true;
	}
}
