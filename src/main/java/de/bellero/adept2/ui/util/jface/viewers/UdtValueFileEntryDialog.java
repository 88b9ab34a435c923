package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.Activator;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.i18n.Messages;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import nl.GlobalMessagesLoader;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog to load file UDTs from/to the file system.
 */
public class UdtValueFileEntryDialog extends TitleAreaDialog {

	private final boolean readOnly;

	private Label fileNameLabel;
	private Text fileNameText;
	private Label fileSizeLabel;
	private Text fileSizeText;
	private Button loadFileButton;
	private Button saveFileButton;

	/**
	 * Non-null only when the value carried file metadata. Loading a file clears it and sets
	 * newFile instead.
	 */
	private UDTValue origUdtValue;
	private String origFileName;
	private long origFileSize;
	private String origError;
	private File newFile;

	protected final Messages messages;

	/**
	 * Creates a new dialog.
	 *
	 * @param parentShell the parent shell
	 * @param readOnly    {@code true} to only allow export
	 */
	public UdtValueFileEntryDialog(Shell parentShell, boolean readOnly) {
		super(parentShell);

		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.readOnly = readOnly;
		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
		this.messages = GlobalMessagesLoader.forLocale(locale);
	}

	/**
	 * Retrieves the current UDT value.
	 *
	 * @return the UDT value
	 */
	public UDTValue getUdtValue() {
		// Returns the original value unless a file was loaded, in which case the loaded file is
		// wrapped as a new FileUDT value. On failure origError is recorded and the exception is
		// rethrown.
		UDTValue ret = this.origUdtValue;
		if (newFile != null) {
			try (FileUDT fu = new FileUDT(newFile, true)) {
				ret = fu.toUdtValue();
			} catch (IOException ioe) {
				this.origError = this.messages.getString("UdtValCEd.InvalidFileUdt"); //$NON-NLS-1$
				throw new UncheckedIOException(this.origError, ioe);
			} catch (RuntimeException re) {
				this.origError = this.messages.getString("UdtValCEd.InvalidFileUdt"); //$NON-NLS-1$
				throw re;
			}
		}

		return ret;
	}

	/**
	 * Sets the UDT value.
	 *
	 * @param udtValue the UDT value
	 */
	public void setUdtValue(UDTValue udtValue) {
		// Reset first, so a value without file metadata leaves an empty name, zero size and no
		// export.
		this.origUdtValue = null; // the orig udt value to hold FileUDT's data
		this.origFileName = ""; //$NON-NLS-1$
		this.origFileSize = 0L;

		if (udtValue != null) {
			try {
				FileUDT.FileMetaData fmd = FileUDT.getFileUdtMetaData(udtValue);
				// Null metadata means the value is not treated as a file UDT.
				if (fmd != null) {
					this.origUdtValue = udtValue;
					this.origFileName = fmd.getFileName();
					this.origFileSize = fmd.getSize();
				}
			} catch (IOException ioe) {
				// origError is recorded before rethrowing. A caller that catches the exception, as
				// UdtValueCellEditor does, still opens the dialog, and the error then appears as a
				// warning.
				this.origError = this.messages.getString("UdtValCEd.InvalidFileUdt"); //$NON-NLS-1$
				throw new UncheckedIOException(this.origError, ioe);
			} catch (RuntimeException re) {
				this.origError = this.messages.getString("UdtValCEd.InvalidFileUdt"); //$NON-NLS-1$
				throw re;
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent = (Composite) super.createDialogArea(parent);
		setTitle(this.messages.getString("UdtValCEd.File")); //$NON-NLS-1$

		String message;

		if (this.readOnly) {
			message = this.messages.getString("UdtValCEd.ReadOnlyContent"); //$NON-NLS-1$
		} else {
			message = this.messages.getString("UdtValCEd.ProvideFile"); //$NON-NLS-1$
		}

		// append error if one is set
		if (this.origError != null) {
			message = message + "\n" + this.origError; //$NON-NLS-1$
		}
		// Uses WARNING only when an error was recorded, otherwise a plain message.
		setMessage(message, this.origError != null ? IMessageProvider.WARNING : IMessageProvider.NONE);

		Composite area = new Composite(parent, SWT.NONE);
		// A width hint of 400 pixels gives the dialog area its initial width.
		GridDataFactory.fillDefaults().hint(400, -1).applyTo(area);

		// create file name entry
		this.fileNameLabel = new Label(area, SWT.NONE);
		this.fileNameLabel.setText(this.messages.getString("UdtValCEd.FileName")); //$NON-NLS-1$
		this.fileNameText = new Text(area, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(this.fileNameText);

		// create file size entry
		this.fileSizeLabel = new Label(area, SWT.NONE);
		this.fileSizeLabel.setText(this.messages.getString("UdtValCEd.FileSize")); //$NON-NLS-1$
		this.fileSizeText = new Text(area, SWT.READ_ONLY | SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(this.fileSizeText);

		// create buttons
		Composite buttonArea = new Composite(area, SWT.NONE);
		buttonArea.setLayout(new FillLayout());
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).span(2, 1).applyTo(buttonArea);

		// create load file button (if allowed)
		this.loadFileButton = new Button(buttonArea, SWT.NONE);
		this.loadFileButton.setText(this.messages.getString("UdtValCEd.LoadFile")); //$NON-NLS-1$
		this.loadFileButton.addSelectionListener(SelectionListenerTools.widgetSelectedAdapter(e -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			String filePath = dialog.open();
			if (filePath == null) {
				return;
			}

			// validate file
			File file = new File(filePath);
			// Directories and missing paths are ignored without a message.
			if (!file.isFile()) {
				return;
			}

			this.newFile = file;
			// From now on getUdtValue builds its result from the loaded file rather than the
			// original value.
			this.origUdtValue = null;
			this.saveFileButton.setEnabled(false);

			this.fileNameText.setText(file.getName());
			this.fileSizeText.setText(FileUtils.byteCountToDisplaySize(file.length()));
		}));

		// hide load file button if in read-only mode
		if (this.readOnly) {
			this.loadFileButton.setVisible(false);
		}

		// create save file button
		this.saveFileButton = new Button(buttonArea, SWT.NONE);
		this.saveFileButton.setText(this.messages.getString("UdtValCEd.Save")); //$NON-NLS-1$
		this.saveFileButton.addSelectionListener(SelectionListenerTools.widgetSelectedAdapter(e -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
			String filePath = dialog.open();
			if (filePath == null) {
				return;
			}

			try {
				// Exports the original value. The save button is only enabled while origUdtValue
				// is non-null.
				try (FileUDT fileUdt = new FileUDT(this.origUdtValue, true)) {
					FileUtils.copyInputStreamToFile(fileUdt.getInputStream(), new File(filePath));
				}
				// In read-only mode a successful export also closes the dialog.
				if (this.readOnly) {
					close();
				}
			} catch (IOException ex) {
				String msg = this.messages.getString("UdtValCEd.FileIOErr"); //$NON-NLS-1$
				StatusTools.handleErrorStatus("de.bellero.adept2.ui.util.jface.viewers", msg, ex); //$NON-NLS-1$
			}
		}));

		// adjust save file button
		this.saveFileButton.setEnabled(this.origUdtValue != null);

		// lay out the controls in two columns
		GridLayoutFactory.swtDefaults().numColumns(2).generateLayout(area);

		// update UI
		this.fileNameText.setText(this.origFileName);
		// The size is shown only when an original value is present, so an empty value shows no "0
		// bytes".
		this.fileSizeText.setText(this.origUdtValue != null ? FileUtils.byteCountToDisplaySize(this.origFileSize) : ""); //$NON-NLS-1$
		this.saveFileButton.setEnabled(this.origUdtValue != null);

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
			// In read-only mode OK is hidden, leaving only Cancel in the button bar.
			getButton(IDialogConstants.OK_ID).setVisible(false);
		}
	}
}
