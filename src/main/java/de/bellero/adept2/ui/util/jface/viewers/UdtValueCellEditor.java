/*
 * Edits one user-defined-type value in a table cell. The cell shows the value's display string
 * next to a dialog button. When the button is used, openDialogBox picks an entry dialog from the
 * udtName fixed at construction and returns the dialog's result, or null when the user cancels or
 * an error was shown. The readOnly flag is passed to every dialog path. The message bundle is
 * loaded once, from the active agent's locale. Escape and Return on the button cancel or apply the
 * edit.
 */
package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.Activator;
import de.bellero.adept2.core.datamanager.tools.DataManagerTools;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.i18n.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A {@link DialogCellEditor} that displays various entry dialogs depending on
 * the UDT at hand.
 */
public class UdtValueCellEditor extends DialogCellEditor {

	/** Used logger */
	protected final Logger logger;
	/**
	 * Never blank, as checked in the constructor; openDialogBox uses it to choose the dialog, and
	 * new values created by the text and binary paths are tagged with it.
	 */
	private final String udtName;

	/**
	 * Passed to each dialog; in the binary path it switches from importing a file to exporting the
	 * current value.
	 */
	private final boolean readOnly;

	protected final Messages messages;

	/**
	 * Creates a custom editor based on the {@link UDTValue}'s user defined type.
	 *
	 * @deprecated
	 */
	@Deprecated(forRemoval = true, since = "15.0.0")
	public UdtValueCellEditor(Composite parent, String udtName, boolean readOnly) {
		// Delegates with a logger obtained for this class.
		this(parent, udtName, readOnly, LoggerTools.getLogger(UdtValueCellEditor.class));
	}

	/**
	 * Creates a custom editor based on the {@link UDTValue}'s user defined type.
	 */
	public UdtValueCellEditor(Composite parent, String udtName, boolean readOnly, Logger logger) {
		super(parent);
		this.logger = ArgChecks.notNull(logger, "logger");
		this.udtName = ArgChecks.notBlank(udtName, "udtName");
		this.readOnly = readOnly;

		// Resolved once at construction, so the editor keeps this locale's messages for its whole
		// life.
		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
		this.messages = GlobalMessagesLoader.forLocale(locale);
	}

	@Override
	protected Control createContents(Composite cell) {
		Control defaultLabel = super.createContents(cell);

		// The label's parent also holds the dialog button, so two borderless columns with only a
		// 6-pixel left inset place label and button side by side.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.marginLeft = 6;
		defaultLabel.getParent().setLayout(layout);
		// Forces children to inherit the parent's background, so the label and button area share
		// one colour.
		defaultLabel.getParent().setBackgroundMode(SWT.INHERIT_FORCE);
		// A width hint of 0 together with grab lets the label fill the spare width without long
		// text widening the cell.
		defaultLabel
				.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true).hint(0, -1).create());

		return defaultLabel;
	}

	@Override
	protected Button createButton(Composite parent) {
		Button button = super.createButton(parent);

		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, true);
		// A height hint of 0 with vertical fill stretches the button to the row height without
		// enlarging the row.
		layoutData.heightHint = 0;
		button.setLayoutData(layoutData);

		// The intersection cast makes the lambda Serializable as well as a TraverseListener.
		button.addTraverseListener((TraverseListener & Serializable) (TraverseEvent e) -> {
			if (e.detail == SWT.TRAVERSE_ESCAPE) {
				fireCancelEditor();
				// Setting doit to false consumes the key, so the traversal does not also reach the
				// surrounding controls.
				e.doit = false;
			} else if (e.detail == SWT.TRAVERSE_RETURN) {
				// Return commits the value and then deactivates the editor, ending the edit in one
				// keystroke.
				fireApplyEditorValue();
				deactivate();
				e.doit = false;
			}
		});

		return button;
	}

	@Override
	protected void updateContents(Object value) {

		String labelText = DataManagerTools.toDisplayString(value, DataManagerTools.MAX_DISPLAYSTRING_LENGTH, logger);
		getDefaultLabel().setText(labelText);

		// Selection colours keep the cell looking selected while it is being edited.
		getDefaultLabel().setBackground(getDefaultLabel().getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
		getDefaultLabel().setForeground(getDefaultLabel().getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {

		// get shell
		Shell shell = cellEditorWindow.getShell();

		// get udt value
		UDTValue udtValue;
		try {
			// The editor's value may not be a UDTValue; in that case a warning is shown and null
			// is returned, which the dialog cell editor treats as no change.
			udtValue = (UDTValue) getValue();
		} catch (ClassCastException e) {
			MessageDialog.openWarning(shell, "", this.messages.getFormattedString("UdtValCEd.InvalidUdt")); //$NON-NLS-1$
			return null;
		}

		// open dialog
		UDTValue newValue = null;
		// The checks run in order and the first match wins; any name not matched falls through to
		// the binary file dialog.
		if (SystemDataConstants.isListUdt(udtName) || SystemDataConstants.isSerialisedList(udtName)) {
			newValue = openListDialog(shell, udtValue);
		} else if ("application/json".equals(udtName)) { //$NON-NLS-1$
			newValue = openJsonDialog(shell, udtValue);
		} else if ("File".equals(udtName) || "FileUDT".equals(udtName)) { //$NON-NLS-1$ //$NON-NLS-2$
			newValue = openFileDialog(shell, udtValue);
		} else if ("LocalisationData".equals(udtName)) { //$NON-NLS-1$
			newValue = openLocalisationDialog(shell, udtValue);
		} else if ("container".equals(udtName) || "subtable".equals(udtName)) { //$NON-NLS-1$ //$NON-NLS-2$
			newValue = openGenericTextDialog(shell, udtValue);
		} else {
			newValue = openGenericBinaryDialog(shell, udtValue);
		}

		// fire value changes
		if (newValue != null) {
			// Notifies listeners only when a dialog produced a value.
			valueChanged(true, true);
		}

		return newValue;
	}

	protected UDTValue openListDialog(Shell shell, UDTValue udtValue) {
		try {
			UdtValueListEntryDialog dialog = new UdtValueListEntryDialog(shell, readOnly, logger);
			// openDialogBox admits names through the one-argument checks, but this stricter call
			// with the true flag can still reject a name; rejection shows a warning naming the UDT
			// and returns null.
			if (!SystemDataConstants.isListUdt(udtName, true) && !SystemDataConstants.isSerialisedList(udtName, true)) {
				String msg = this.messages.getFormattedString("UdtValCEd.InvalidType"); //$NON-NLS-1$
				msg = String.format(msg, udtName);
				MessageDialog.openWarning(shell, "", msg); //$NON-NLS-1$
				return null;
			}

			// A value the dialog cannot load is ignored so the dialog still opens.
			try {
				dialog.setUdtValue(udtName, udtValue);
			} catch (RuntimeException eat) {
				// no valid list
			}
			if (dialog.open() != Window.OK)
				return null;

			return dialog.getUdtValue();
		} catch (Exception ex) {
			String msg = this.messages.getFormattedString("UdtValCEd.ListErr"); //$NON-NLS-1$
			msg = String.format(msg, ex.getClass().getSimpleName(), ex.getMessage());
			StatusTools.handleErrorStatus("de.bellero.adept2.ui.util.jface.viewers", msg, ex); //$NON-NLS-1$
		}
		return null;
	}

	protected UDTValue openJsonDialog(Shell shell, UDTValue udtValue) {
		UdtValueJsonEntryDialog dialog = new UdtValueJsonEntryDialog(shell, readOnly);

		// As in the list path, a value that cannot be loaded is ignored and the dialog opens
		// anyway.
		try {
			dialog.setUdtValue(udtValue);
		} catch (RuntimeException eat) {
			// no valid JSON
		}
		if (dialog.open() != Window.OK)
			return null;

		return dialog.getUdtValue();
	}

	protected UDTValue openFileDialog(Shell shell, UDTValue udtValue) {
		UdtValueFileEntryDialog dialog = new UdtValueFileEntryDialog(shell, readOnly);

		try {
			dialog.setUdtValue(udtValue);
		} catch (RuntimeException eat) {
			// no valid file
		}
		if (dialog.open() != Window.OK)
			return null;

		return dialog.getUdtValue();
	}

	protected UDTValue openLocalisationDialog(Shell shell, UDTValue udtValue) {
		UdtValueLocalisationEntryDialog dialog = new UdtValueLocalisationEntryDialog(shell, readOnly);

		try {
			dialog.setUdtValue(udtValue);
		} catch (RuntimeException eat) {
			// no valid localisation
		}
		if (dialog.open() != Window.OK)
			return null;

		return dialog.getUdtValue();
	}

	protected UDTValue openGenericTextDialog(Shell shell, UDTValue udtValue) {
		UdtValueGenericTextEntryDialog dialog = new UdtValueGenericTextEntryDialog(shell, readOnly);
		// Uses the value's own UDT name if there is a value, else the editor's, for messages and for the new value.
		String udtName = udtValue != null ? udtValue.getUserDefinedType() : this.udtName;

		// The existing value is decoded as UTF-8; a null value passes null, which the dialog
		// replaces with its default text. A read failure shows an error, but the dialog still
		// opens.
		try {
			dialog.setText(udtValue != null ? StreamTools.readUtf8String(udtValue.getInputStream()) : null);
		} catch (IOException ioe) {
			String msg = this.messages.getString("UdtValCEd.UdtStringErr"); //$NON-NLS-1$
			msg = String.format(msg, udtName, ioe.getMessage());
			MessageDialog.openError(shell, "Error", msg); //$NON-NLS-1$
		}
		UDTValue ret = null;
		if (dialog.open() == Window.OK) {
			String msg = dialog.getText();
			try {
				// The edited text is encoded back to UTF-8 and wrapped under the chosen UDT name;
				// an encoding failure leaves ret null.
				ret = new ADEPT2UDTValue(StreamTools.writeUtf8String(dialog.getText()), udtName);
			} catch (IOException ioe) {
				msg = this.messages.getString("UdtValCEd.StringUdtErr"); //$NON-NLS-1$
				msg = String.format(msg, msg, udtName, ioe.getMessage());
				MessageDialog.openError(shell, "Error", msg); //$NON-NLS-1$
			}
		}
		return ret;
	}

	protected UDTValue openGenericBinaryDialog(Shell shell, UDTValue udtValue) {
		UDTValue ret = null;
		// In read-only mode the current content can only be saved to a file; with no value, an
		// information message is shown instead.
		if (readOnly) {
			if (udtValue == null) {
				String msg = this.messages.getFormattedString("UdtValCEd.NoContent"); //$NON-NLS-1$
				MessageDialog.openInformation(shell, "", msg); //$NON-NLS-1$
			} else {
				FileDialog dialog = new FileDialog(shell, SWT.SAVE);
				String filePath = dialog.open();
				if (filePath != null) {
					// Both streams are closed by try-with-resources, and the whole content is
					// copied to the chosen path.
					try (InputStream is = udtValue.getInputStream(); OutputStream os = new FileOutputStream(filePath)) {
						is.transferTo(os);
					} catch (IOException ex) {
						String msg = this.messages.getString("UdtValCEd.SaveFileErr"); //$NON-NLS-1$
						msg = String.format(msg, ex.getClass().getSimpleName(), ex.getMessage());
						MessageDialog.openError(shell, "Error", msg); //$NON-NLS-1$
					}
				}
			}
		} else {
			// In edit mode the chosen file's bytes become a new value tagged with the editor's
			// udtName; cancelling the file dialog leaves ret null.
			FileDialog dialog = new FileDialog(shell, SWT.OPEN);
			String filePath = dialog.open();
			if (filePath != null) {
				File file = new File(filePath);
				try (InputStream is = new FileInputStream(file)) {
					// The file's length is passed as the size of the stream being read.
					ret = new ADEPT2UDTValue(is, file.length(), udtName);
				} catch (Exception ex) {
					String msg = this.messages.getString("UdtValCEd.ReadFileErr"); //$NON-NLS-1$
					msg = String.format(msg, ex.getClass().getSimpleName(), ex.getMessage());
					MessageDialog.openError(shell, "Error", msg); //$NON-NLS-1$
				}
			}
		}
		// Only a successful import yields a value; a read-only export always returns null, so no
		// value change is fired.
		return ret;
	}
}
