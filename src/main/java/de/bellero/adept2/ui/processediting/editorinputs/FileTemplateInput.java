package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * File template input.
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class FileTemplateInput extends TemplateInput implements IPersistableElement {

	/** Standard java logger. */
	protected static final Logger logger = LoggerTools.getLogger(FileTemplateInput.class);

	/** Initial path of the save file dialog. */
	private static String initialPath;

	/** Filter extensions of the save file dialog. */
	private static final String[] extensions = { "*.template", "*.*" };

	/** Java file handle. */
	private File file;

	/**
	 * Create new template input.
	 * 
	 * @param file
	 *            java file handle
	 */
	public FileTemplateInput(File file) {
		ArgChecks.notNull(file, "file");

		this.file = file;
	}

	/**
	 * Get template file.
	 * 
	 * @return template file
	 */
	File getFile() {
		return file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getToolTipText() {
		return file.getAbsolutePath();
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public Holder load() throws Exception {
		return loadFileAsTemplate(file);
	}

	@Override
	public boolean isSaveAllowed() {
		return true;
	}

	@Override
	public Holder doSave(Template template, TemplateStatus templateStatus, IProgressMonitor monitor) throws Exception {
		ArgChecks.notNull(template, "template");

		// Only changeable templates can be saved because a new positive UUID must be assigned;
		// saveTemplateToFile assigns another one before writing, so the file holds that second ID.
		if (template instanceof ChangeableTemplate) {
			((ChangeableTemplate) template).updateID(UUIDTools.createPositiveUUID());
			saveTemplateToFile(file, template, templateStatus, monitor);
		} else {
			String message = String.format("Saving a template which is not changeable. Updating the ID is not possible.");
			logger.severe(message);
			// The error is logged and rethrown unchecked, so nothing is written for a template
			// that is not changeable.
			throw new RuntimeException(message);
		}

		return null;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public FileTemplateInput doSaveAs(Template template, TemplateStatus templateStatus, IProgressMonitor monitor) throws IOException,
			XMLFormatException {

		// initialPath is static and shared by all inputs; it is seeded from the workspace root
		// location on the first Save As, and nothing in this class changes it afterwards.
		if (initialPath == null) {
			initialPath = org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		}

		// The given status is not passed on, so Save As writes the template alone.
		return saveTemplateToNewFile(template, monitor);
	}

	@Override
	public IPersistableElement getPersistable() {
		return this;
	}

	@Override
	public String getFactoryId() {
		return FileTemplateInputFactory.ID;
	}

	@Override
	public void saveState(IMemento memento) {
		FileTemplateInputFactory.saveState(memento, this);
	}

	@Override
	public Object getAdapter(Class adapter) {
		// Only an IFile adapter is offered. getFileForLocation yields null when the absolute path
		// lies outside the workspace, so callers still get null in that case.
		if (adapter.equals(IFile.class) && file != null) {
			IPath path = Path.fromOSString(file.getAbsolutePath());
			return org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
		}

		return null;
	}

	/**
	 * Load an XML template file and set all required data. Ensures that a copy of the template is returned to the editor which is always changeable.
	 * 
	 * @param file
	 *            the file to load
	 * @return the loaded template and template status
	 * @throws Exception
	 *             if any kind of exception occurs during loading
	 */
	private static Holder loadFileAsTemplate(File file) throws Exception {

		// The changeable flag is set on the factory before the importer is built so the loaded
		// template can be edited.
		ProcessModelFactory factory = Activator.getDefault().getModellingClientService().getProcessModelFactory();
		factory.setCreateChangeable(true);
		ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(factory);

		// load template and template status
		Template template = xmlImport.getTemplateFromFile(file);
		// The status is read from the same file in a separate pass.
		TemplateStatus templateStatus = xmlImport.getTemplateStatusFromTemplateFile(file);

		return new Holder(template, templateStatus);
	}

	/**
	 * Store a template (and optionally a status) to the given file.
	 * 
	 * @param file
	 *            the file
	 * @param template
	 *            the template to store
	 * @param templateStatus
	 *            an optional status to store (can be null)
	 * @param monitor
	 *            an optional progress monitor (can be null)
	 * @throws IOException
	 *             in case of IO problems
	 * @throws XMLFormatException
	 *             in case of XML problems
	 */
	private static void saveTemplateToFile(File file, Template template, TemplateStatus templateStatus, IProgressMonitor monitor)
			throws IOException, XMLFormatException {
		// Every write through this method replaces the ID of a changeable template; a
		// non-changeable one is written with its old ID and only logged at info level.
		if (template instanceof ChangeableTemplate) {
			((ChangeableTemplate) template).updateID(UUIDTools.createPositiveUUID());
		} else {
			String message = String.format("Saving a template which is not changeable. Not updating the ID.");
			logger.info(message);
		}

		final ProcessModelXMLExport export = new ProcessModelXMLExport();

		// A null status writes the template without status.
		if (templateStatus == null) {
			export.writeTemplateToFile(template, file, true);
		} else {
			export.writeTemplateAndStatusToFile(template, templateStatus, file, true);
		}
	}

	/**
	 * Save a template to a new file. A file dialog will be opened to choose the file.
	 * 
	 * @param template
	 *            the template
	 * @param monitor
	 *            an optional progress monitor (can be null)
	 * @return returns the file or null if cancelled
	 * @throws IOException
	 *             in case of IO problems
	 * @throws XMLFormatException
	 *             in case of XML problems
	 */
	public static FileTemplateInput saveTemplateToNewFile(Template template, IProgressMonitor monitor) throws IOException,
			XMLFormatException {

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		FileDialog dialog = new FileDialog(window.getShell(), SWT.SAVE);
		dialog.setText("Save As");
		if (initialPath != null) {
			dialog.setFilterPath(initialPath);
		}
		dialog.setFilterExtensions(extensions);
		// Proposes the template name plus ".template", e.g. "Order" becomes "Order.template".
		dialog.setFileName(template.getName() + ".template");
		// open() returns null when the dialog is cancelled, which is passed on as a null result.
		String fileName = dialog.open();
		if (fileName == null) {
			return null;
		}

		// ensure that the file has the right extension
		IPath filePath = new Path(fileName);
		// getFileExtension() is null when there is no extension, so both cases append: "order"
		// becomes "order.template", "order.xml" becomes "order.xml.template", and "order.template"
		// stays as is.
		if (!"template".equals(filePath.getFileExtension())) {
			filePath = filePath.addFileExtension("template");
		}

		File file = filePath.toFile();
		// The appended extension can name an existing file the dialog never saw, so overwriting is
		// confirmed here.
		if (file.exists()) {
			MessageDialog confirm = new MessageDialog(window.getShell(), "Confirm file overwrite", null, "The file " + file
					+ " already exists. Overwrite the file?", MessageDialog.QUESTION, Window.OK, "Overwrite", IDialogConstants.CANCEL_LABEL);
			// open() returns the pressed button's index; "Overwrite" is index 0, which equals
			// Window.OK, so the labels must keep this order. Any other result, including closing
			// the dialog, cancels.
			if (confirm.open() != Window.OK) {
				return null;
			}
		}

		// Save As never writes a status, and a changeable template gets a fresh ID in the new
		// file.
		saveTemplateToFile(file, template, null, monitor);
		return new FileTemplateInput(file);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FileTemplateInput)) {
			return false;
		}

		FileTemplateInput otherInput = (FileTemplateInput) obj;
		// File.equals compares abstract path names, so inputs for the same file reached by
		// different paths are unequal; hashCode uses the same field to stay consistent.
		return file.equals(otherInput.file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

}
