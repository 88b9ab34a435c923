package de.bellero.adept2.extensions.generatedforms2.ui;

import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

class FormImageWizardPage extends WizardPage {

	public static final String PAGE_NAME = "de.bellero.form.GeneratedForm#image";
	/**
	 * Name of the ATC image property
	 */
	public static final String ATC_IMAGE = "Image";
	private static final int MAX_PREVIEW_SIZE = 450;

	GeneratedFormsWizard pageSet;

	private CLabel imageContainer;
	private Image image;

	/**
	 * Wizard page to select the image displayed in the form
	 * 
	 * @param wizard
	 *            the wizard
	 */
	public FormImageWizardPage(final GeneratedFormsWizard wizard) {
		super(PAGE_NAME);
		this.pageSet = wizard;
		setTitle("Form: Image");
	}

	/** {@inheritDoc} */
	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().margins(LayoutConstants.getSpacing()).numColumns(2).applyTo(comp);
		GridDataFactory.fillDefaults().applyTo(comp);

		setMessage("Select an image to be displayed in the form");

		// image loading button
		Button buttonBrowseImage = new Button(comp, SWT.NONE);
		buttonBrowseImage.setText("Load image...");
		GridDataFactory.fillDefaults().align(SWT.END, SWT.FILL).applyTo(buttonBrowseImage);
		buttonBrowseImage.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
				// A null result means the dialog was cancelled, and nothing is loaded.
				if (fileDialog.open() != null) {
					String fileString = fileDialog.getFilterPath() + File.separator + fileDialog.getFileName();
					loadImageFromFile(fileString);
				}
			}
		});

		// image deletion button
		Button buttonRemoveImage = new Button(comp, SWT.NONE);
		buttonRemoveImage.setText("Remove image");
		buttonRemoveImage.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeImage();
			}
		});

		// separator
		Label separater = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(separater);

		// image labelling
		Label labelImage = new Label(comp, SWT.NONE);
		labelImage.setText("Thumbnail preview:");
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(labelImage);

		// image display surface
		imageContainer = new CLabel(comp, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(imageContainer);

		// This must run after imageContainer exists, because setImage writes to it.
		reloadData();

		setControl(comp);
	}

	/**
	 * The image will be read from file and be displayed as thumbnail preview.
	 * Appropriate information in the activity type configuration will be updated in case of
	 * success.
	 * 
	 * @param filename
	 *            The path to the image file
	 */
	void loadImageFromFile(final String filename) {
		// The file is buffered as rereadable content because it is read twice: once to decode the
		// preview, then again to Base64-encode it for the configuration.
		try (final RereadableContentBuilder rcb = new RereadableContentBuilder();) {
			rcb.data(new FileInputStream(new File(filename)));

			try (final RereadableContent rc = rcb.build();) {

				boolean result;
				try (final InputStream is = rc.getInputStream();) {
					result = setImage(is);
				}
				// The configuration is written only when SWT could decode the file, so an
				// unreadable file never replaces the stored image.
				if (result) {
					try (final InputStream is = rc.getInputStream();) {
						String imageAsText = StreamTools.toBase64(is, true);
						pageSet.getData().getConfiguration().setString(FormImageWizardPage.ATC_IMAGE, imageAsText);
					}
				}

			}

		} catch (IOException e) {
			String msg = "The image file could not be loaded!";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
		}

	}

	/**
	 * Invoke to load the image and display it (if possible).
	 */
	private void loadImageDataFromATC() {
		// fetch image data from the activity type configuration
		String imageAsText = pageSet.getData().getConfiguration().getString(FormImageWizardPage.ATC_IMAGE);
		if (imageAsText == null) {
			setImage(null);
		} else {
			try {
				// Decode failures are reported to the user rather than thrown, so an unusable
				// stored value does not stop the page from opening.
				setImage(StreamTools.fromBase64(imageAsText));
			} catch (IOException | SWTException e) {
				String msg = "The image could not be loaded from the activity type configuration!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
			}
		}
	}

	/**
	 * Invoke to remove the image that was set previously.
	 */
	void removeImage() {
		// Only the configuration entry is removed. The preview changes only when reloadData runs,
		// for example on a CONFIGURATION_CHANGED notification.
		pageSet.getData().getConfiguration().remove(FormImageWizardPage.ATC_IMAGE);
	}

	/**
	 * Invoke to display an image in the GUI
	 * 
	 * @param imageStream
	 *            The image data to be displayed.
	 */
	boolean setImage(final InputStream imageStream) {
		// The previous preview is released first, since each SWT Image holds native resources.
		if (image != null) {
			image.dispose();
		}

		// Null means there is no image, and a placeholder text is shown instead.
		if (imageStream == null) {
			imageContainer.setImage(null);
			imageContainer.setText("<no image>");
			imageContainer.getParent().layout();
		} else {
			ImageData id;
			try {
				id = new ImageData(imageStream);

				// The longer side is scaled to MAX_PREVIEW_SIZE and the aspect ratio is kept. For
				// example, 900x300 gives a factor of 0.5 and becomes 450x150.
				if ((id.width > FormImageWizardPage.MAX_PREVIEW_SIZE) || (id.height > FormImageWizardPage.MAX_PREVIEW_SIZE)) {
					float factor;
					if (id.width > id.height) {
						factor = (float) FormImageWizardPage.MAX_PREVIEW_SIZE / (float) id.width;
					} else {
						factor = (float) FormImageWizardPage.MAX_PREVIEW_SIZE / (float) id.height;
					}
					// Sizes are truncated to int. For example, 1000x333 at a factor of 0.45 gives
					// 450x149.
					id = id.scaledTo((int) (id.width * factor), (int) (id.height * factor));
				}

				// This page owns the image and disposes of it when it is replaced or when the page
				// is disposed.
				image = new Image(getShell().getDisplay(), id);

				imageContainer.setImage(image);
				imageContainer.setText(null);
				// Relayout lets the label resize to the new image.
				imageContainer.getParent().layout();
			} catch (SWTException e1) {
				String msg = "The image data could not be loaded!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e1);
				imageContainer.setImage(null);
				imageContainer.setText("<no image>");
				imageContainer.getParent().layout();
				// False tells loadImageFromFile not to store the file.
				return false;
			}
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void dispose() {
		// release the preview image
		if (image != null) {
			image.dispose();
		}
		super.dispose();
	}

	/**
	 * Update the global wizard state and store user changes in the wizard data
	 */
	private void commit() {
		updateCompleteStatus();
		saveData();
	}

	/**
	 * Marks the page as complete.
	 */
	private void updateCompleteStatus() {
		// The image is optional, so the page is always complete.
		boolean complete = true;

		this.setPageComplete(complete);
	}

	/**
	 * Reload the data necessary for the view.
	 */
	void reloadData() {
		loadImageDataFromATC();
	}

	/** Save the changes to the data source. */
	private void saveData() {
	}

}// class
