/*
 * Shows a file-valued UDT parameter in a generated form as file name and size labels, with buttons
 * to upload a new file and to download the initial one. createUIElements builds all widgets,
 * parses the initial UDTValue into a FileUDT and creates the WritableValue that
 * createValueObservable returns. An upload sets that value, and a change listener refreshes the
 * labels from it. getConsistencyObservables points both consistency outputs at one label, and
 * dispose releases the observable and closes the initial FileUDT.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform.datatypes;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.generatedforms2.view.ConsistencyControl;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.multilinetextform.IconObservable;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.dialogues.SimpleBrowserDialogue;
import de.bellero.adept2.ui.swtgui.SWTBrowserContext;
import de.bellero.adept2.util.io.IoTools;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FileUDTParameter extends GraphicalParameter<UDTValue> {

	protected final FormToolkit formToolkit;
	private Label lblConsistency;
	/**
	 * Parsed from the initial UDTValue, or null when there is none; the Store File button reads
	 * this file's content and dispose closes it.
	 */
	FileUDT initialFileUdt;

	/**
	 * Created in createUIElements, so createValueObservable returns null if it is called before
	 * that.
	 */
	WritableValue<UDTValue> value;
	Label lblFileName;
	Label lblSize;

	/**
	 * The browser context used to provide files for download.
	 */
	protected final SWTBrowserContext swtBrowserContext;

	public FileUDTParameter(UDTValue initialValue, SessionToken sesssion, FormToolkit formToolkit,
			final SWTBrowserContext swtBrowserContext) {
		super(initialValue);

		this.formToolkit = formToolkit;
		this.swtBrowserContext = swtBrowserContext;
	}

	@Override
	public void createUIElements(final ProcessModelParameter parameter, final UDTValue initialValue,
			final boolean isNull, final boolean editable, final Composite parent) {

		try {
			// An IOException here skips all remaining widget creation and jumps to the error
			// dialog at the end, so lblConsistency and the buttons stay unset.
			initialFileUdt = initialValue != null ? new FileUDT(initialValue, true) : null;

			value = new WritableValue<>();
			// The listener fires on every setValue, uploads included, and rewrites both labels
			// from the new value's file metadata.
			value.addValueChangeListener(new IValueChangeListener() {
				
				@Override
				public void handleValueChange(ValueChangeEvent event) {
					try {
						FileUDT.FileMetaData fmd = FileUDT.getFileUdtMetaData(((UDTValue) event.diff.getNewValue()));
						
						lblFileName.setText(fmd.getFileName());
						lblSize.setText(fmd.getSize() + "");

						// Re-layout the enclosing form so that the new label texts fit.
						lblSize.getParent().getParent().getParent().layout();

					} catch (IOException ioe) {
						String message = "Failed to parse the value of UDT '%1$s' as FileUDT.";
						message = String.format(message,
								value.getValue().getUserDefinedType());

						IStatus status = new Status(IStatus.ERROR, "UserForm", message, ioe);

						ErrorDialog.openError(parent.getShell(), "Error parsing value of UDT as FileUDT!", message,
								status);
					}
				}
			});

			StringBuilder label = new StringBuilder(parameter.getName());
			// The asterisk marks a required parameter, but only when the user can edit it.
			if (editable && !parameter.isOptional()) {
				label.append('*');
			}
			name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
			GridData gridData = new GridData();
			gridData.widthHint = 120;
			name.setLayoutData(gridData);

			// The type label is excluded from the layout; its text is replaced with the full type
			// string further down.
			type = formToolkit.createLabel(parent, parameter.getDataType().toString());
			gridData = new GridData();
			gridData.exclude = true;
			type.setLayoutData(gridData);

			// The null checkbox is hidden and excluded from the layout, so the user cannot toggle
			// it; it only carries the isNull flag passed in.
			this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
			this.isNull.setSelection(isNull);
			this.isNull.setEnabled(editable);
			this.isNull.setVisible(false);
			gridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
			gridData.exclude = true;
			this.isNull.setLayoutData(gridData);

			// If no description is available we don't create an empty label...
			if (parameter.getDescription() != null && parameter.getDescription().length() > 0) {
				Label lblDescription = formToolkit.createLabel(parent, parameter.getDescription(), SWT.WRAP);
				gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
				gridData.horizontalSpan = 2;
				lblDescription.setLayoutData(gridData);
				// The empty label takes the grid cell after the two-column description, so the
				// widgets that follow keep their columns.
				formToolkit.createLabel(parent, "", SWT.NONE);
			}

			// Create the value control
			Composite valueComposite = formToolkit.createComposite(parent, SWT.NONE);
			// valueControl is set here directly rather than through createValueControl.
			valueControl = valueComposite;
			valueComposite.setLayoutData(GridDataFactory.fillDefaults().create());

			GridLayout valueLayout = new GridLayout(2, false);
			valueComposite.setLayout(valueLayout);
			
			formToolkit.createLabel(valueComposite, "Filename: ");
			// The Store File listener captures fileName, so it stays the initial file's name even
			// after an upload.
			String fileName = initialFileUdt != null ? initialFileUdt.getFileName() : "";
			lblFileName = formToolkit.createLabel(valueComposite, fileName);
			lblFileName.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
			
			formToolkit.createLabel(valueComposite, String.format("Size: "));
			String fileSize = initialFileUdt != null ? initialFileUdt.getSizeString() : "";
			lblSize = formToolkit.createLabel(valueComposite, String.format("%s", fileSize));
			lblSize.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
			
			Composite buttonComposite = formToolkit.createComposite(valueComposite);
			gridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
			gridData.horizontalSpan = 2;
			buttonComposite.setLayoutData(gridData);
			buttonComposite.setLayout(new FillLayout());

			Button uploadButton = formToolkit.createButton(buttonComposite, "Upload File", SWT.PUSH);
			uploadButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(final SelectionEvent ev) {
					FileDialog fileDialog = new FileDialog(parent.getShell(), SWT.OPEN);
					final String readFrom = fileDialog.open();
					// A null path means the dialog was cancelled, and the value stays as it was.
					if (readFrom != null) {
						// try-with-resources closes the temporary FileUDT once it has been
						// converted to a UDTValue; setValue then triggers the label listener.
						try (FileUDT newFileUDT = new FileUDT(new File(readFrom), true)) {
							value.setValue(newFileUDT.toUdtValue());
						} catch (IOException ioe) {
							String message = "The file '%1$s' could not be uploaded.";
							message = String.format(message, readFrom);

							IStatus status = new Status(IStatus.ERROR, "UserForm", message, ioe);

							ErrorDialog.openError(uploadButton.getShell(), "Error uploading file!", message, status);
						}
					}
				}

			});
			
			uploadButton.setEnabled(editable);
			
			// Create only a store file button if a value is present
			if (initialValue != null) {
				Button storeButton = formToolkit.createButton(buttonComposite, "Store File", SWT.PUSH);
				storeButton.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(final SelectionEvent ev) {
						// Example: "report.pdf" gives "report" and "pdf"; ".profile" has its dot
						// at index 0, so it keeps the whole name and an empty suffix; "notes."
						// gives "notes" and an empty suffix.
						int dotIndex = fileName.lastIndexOf(".");
						String fileNameNoSuffix = dotIndex > 0 && fileName.length() > dotIndex ? fileName.substring(0,
								dotIndex) : fileName;
						String suffix = dotIndex > 0 && fileName.length() > dotIndex + 1?
								fileName.substring(dotIndex + 1) : "";

						try {
							// Offers the initial file's content, not a later upload, and opens the
							// returned download URL in a browser dialogue.
							URL url = swtBrowserContext.deployForDownload(initialFileUdt.getInputStream(),
									fileNameNoSuffix, suffix);
							SimpleBrowserDialogue browserDialogue = new SimpleBrowserDialogue(storeButton.getShell(),
									url.toExternalForm());
							browserDialogue.open();
						} catch (IOException e) {
							String msg = "The content of the value of UDT '%1$s' of parameter '%2$s' could not be parsed as FileUDT.";
							msg = String.format(msg, initialValue.getUserDefinedType(), parameter.getName());

							IStatus status = new Status(IStatus.ERROR, "UserForm", msg, e);

							ErrorDialog.openError(parent.getShell(), "Error parsing FileUDT!", msg, status);
						}
					}
				});
			}

			type.setText(CommonTools.getTypeAsString(parameter.getDataType(), parameter.getUDTName()));

			// label for consistency info, tool tip and error icon
			lblConsistency = formToolkit.createLabel(parent, "");
			gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
			lblConsistency.setLayoutData(gridData);

		} catch (IOException e) {
			String msg = "The content of the value of UDT '%1$s' of parameter '%2$s' could not be parsed as FileUDT.";
			msg = String.format(msg, initialValue.getUserDefinedType(), parameter.getName());

			IStatus status = new Status(IStatus.ERROR, "UserForm", msg, e);

			ErrorDialog.openError(parent.getShell(), "Error parsing FileUDT!", msg, status);
		}
	}

	@Override
	public Collection<ConsistencyControl<?>> getConsistencyObservables() {
		Set<ConsistencyControl<?>> ret = new HashSet<>(2);
		// Both observables target the same label, which shows the consistency tooltip and the
		// error icon.
		ret.add(new ToolTipObservable(lblConsistency));
		ret.add(new IconObservable(lblConsistency));

		// The returned view is unmodifiable, so callers cannot add controls to it.
		return Collections.unmodifiableCollection(ret);
	}

	@Override
	protected Control createValueControl(final Composite parent) {
		// createUIElements builds the value composite itself, so this factory only throws if it is
		// reached.
		throw new RuntimeException("Unreachable code");
	}

	/**
	 * Whether the upload button is enabled is fixed once from editable in createUIElements; this
	 * hook changes nothing afterwards.
	 */
	@Override
	protected void enableValueControl(final boolean enabled) {
		// nothing todo
	}

	@Override
	protected IObservableValue createValueObservable() {
		return value;
	}

	@Override
	public void dispose() {
		try {
			// The nested finally blocks make sure initialFileUdt is closed and super.dispose runs
			// even when an earlier step throws.
			value.dispose();
		} finally {
			try {
				IoTools.closeUnchecked(initialFileUdt);
			} finally {
				super.dispose();
			}
		}
	}

}
