package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Template input implementation of {@link IFile}.
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class IFileTemplateInput extends TemplateInput {

	/** File editor input. */
	protected IFileEditorInput fileEditorInput;

	/**
	 * Create new IFileTemplateInput.
	 * 
	 * @param file
	 *            file handle
	 */
	public IFileTemplateInput(IFile file) {
		ArgChecks.notNull(file, "file");

		fileEditorInput = new FileEditorInput(file);
	}

	/**
	 * Create new IFileTemplateInput.
	 * 
	 * @param fileEditorInput
	 *            the fileEditorInput
	 */
	public IFileTemplateInput(IFileEditorInput fileEditorInput) {
		ArgChecks.notNull(fileEditorInput, "fileEditorInput");

		this.fileEditorInput = fileEditorInput;
	}

	@Override
	public String getName() {
		return fileEditorInput.getName();
	}

	@Override
	public String getToolTipText() {
		return fileEditorInput.getToolTipText();
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return fileEditorInput.getImageDescriptor();
	}

	@Override
	public boolean exists() {
		return fileEditorInput.exists();
	}

	@Override
	public Object getAdapter(Class adapter) {
		return fileEditorInput.getAdapter(adapter);
	}

	@Override
	public IPersistableElement getPersistable() {
		return fileEditorInput.getPersistable();
	}

	@Override
	public Holder load() throws Exception {
		return loadIFileAsTemplate(fileEditorInput.getFile());
	}

	@Override
	public boolean isSaveAllowed() {
		return true;
	}

	@Override
	public Holder doSave(Template template, TemplateStatus templateStatus, IProgressMonitor monitor) throws Exception {

		// Every save through this input assigns a new template ID, so saving a non-changeable
		// template fails here.
		saveTemplateToIFile(getFile(), template, templateStatus, monitor, true);
		return null;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public TemplateInput doSaveAs(Template template, TemplateStatus templateStatus, IProgressMonitor monitor) throws Exception {

		SaveAsDialog dialog = new SaveAsDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		// The dialog proposes the current file's workspace path.
		dialog.setOriginalFile(getFile());
		dialog.create();

		// Marking the monitor cancelled tells the caller nothing was written; the monitor may be
		// null.
		if (dialog.open() == Window.CANCEL) {
			if (monitor != null)
				monitor.setCanceled(true);
			return null;
		}

		IPath filePath = dialog.getResult();
		// getResult() can still be null after the dialog closes; this is handled like a cancel.
		if (filePath == null) {
			if (monitor != null)
				monitor.setCanceled(true);

			return null;
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// getFile only builds a handle; the file may not exist yet, which saveTemplateToIFile
		// handles by creating it.
		IFile saveAsFile = workspace.getRoot().getFile(filePath);

		saveTemplateToIFile(saveAsFile, template, templateStatus, monitor, true);
		return new IFileTemplateInput(saveAsFile);
	}

	/**
	 * Load an XML template file and set all required data. The returned template is changeable unless it is released and has a release date.
	 * 
	 * @param file
	 *            the file to load
	 * @return the result
	 * @throws CoreException
	 *             if accessing the IFile handle causes a problem
	 * @throws VersionException
	 *             if the template version is not supported
	 * @throws XMLFormatException
	 *             if parsing the XML fails
	 * @throws IOException
	 *             if any I/O problem occurs
	 */
	public static Holder loadIFileAsTemplate(IFile file) throws CoreException, VersionException, XMLFormatException, IOException {

		ProcessModelFactory factory = Activator.getDefault().getModellingClientService().getProcessModelFactory();
		factory.setCreateChangeable(true);
		ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(factory);

		// An out-of-sync file is refreshed first; a failed refresh is ignored because
		// getContents(true) reads regardless.
		if (!file.isSynchronized(IResource.DEPTH_ZERO)) {
			try {
				file.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
			}
		}
		// load template status
		TemplateStatus templateStatus = xmlImport.getTemplateStatusFromStream(file.getContents(true));

		// load template
		Template template = xmlImport.getTemplateFromStream(file.getContents(true));

		// The status is read first because it decides how the template is built. Only a template
		// that is RELEASED in its status and carries a "release-date" user attribute is reloaded
		// as not changeable. Each getContents call opens a new stream, so the file may be parsed
		// three times.
		if (templateStatus != null && templateStatus.getBuildtimeState() == ProcessConstants.TemplateBuildtimeState.RELEASED
				&& template.getUserAttributeValue("release-date") != null) {
			// switch off the create changeable flag for released templates before loading the template again
			factory.setCreateChangeable(false);
			// Each load here sets the flag back to true first, so false only governs this reload
			// and any factory use before the next load.
			template = xmlImport.getTemplateFromStream(file.getContents(true));
		}

		return new Holder(template, templateStatus);
	}

	/**
	 * Store a template (and optionally a status) to the given IFile.
	 * 
	 * @param file
	 *            the file
	 * @param template
	 *            the template to store
	 * @param templateStatus
	 *            an optional status to store (can be null)
	 * @param monitor
	 *            an optional progress monitor (can be null)
	 * @param changeID
	 *            whether to assign a new ID to the template before storing it
	 * @throws CoreException
	 *             in case of problems
	 */
	public static void saveTemplateToIFile(final IFile file, final Template template, final TemplateStatus templateStatus, IProgressMonitor monitor,
			final boolean changeID) throws CoreException {

		// Only the template is checked; templateStatus may be null.
		ArgChecks.notNull(template, "template");

		// write the file as a workspace operation
		final IWorkspace workspace = file.getWorkspace();
		// The write runs as one workspace operation, producing a single batch of resource change
		// events.
		workspace.run(new IWorkspaceRunnable() {

			@Override
			public void run(IProgressMonitor monitor) throws CoreException {

				try {
					final ProcessModelXMLExport export = new ProcessModelXMLExport();

					// The new ID is set on the in-memory template before export, so it stays
					// changed even if writing fails. For a non-changeable template, the unchecked
					// exception is not wrapped in a CoreException here.
					if (changeID) {
						if (template instanceof ChangeableTemplate) {
							((ChangeableTemplate) template).updateID(UUIDTools.createPositiveUUID());
						} else {
							String msg = String.format("Saving a template which is not changeable. Updating the ID is not possible.");
							LoggerTools.getLogger(this).severe(msg);
							throw new RuntimeException(msg);
						}
					}

					// A null status exports the template alone; the stream is closed once the
					// write ends.
					try (InputStream input = templateStatus == null ? export.getInputStreamForTemplate(template, true) : export
							.getInputStreamForTemplateAndStatus(template, templateStatus, true)) {

						// Both setContents and create force the write, so an out-of-sync file does
						// not stop the save; setContents also keeps local history.
						if (file.exists()) {
							file.setContents(input, true, true, monitor);
						} else {
							file.create(input, true, monitor);
						}
					}

				} catch (IOException e) {
					// run may throw only CoreException, so I/O and XML failures are wrapped with
					// the cause kept.
					IStatus status = new Status(IStatus.ERROR, Editor.ID, 0, e.getMessage(), e);
					throw new CoreException(status);
				} catch (XMLFormatException e) {
					IStatus status = new Status(IStatus.ERROR, Editor.ID, 0, e.getMessage(), e);
					throw new CoreException(status);
				}
			}
		}, monitor);
	}

	/**
	 * Get the IFile.
	 * 
	 * @return the IFile
	 */
	public IFile getFile() {
		return fileEditorInput.getFile();
	}

	@Override
	public boolean equals(Object obj) {
		// Matches another IFileTemplateInput or a bare IFileEditorInput on the same wrapped input;
		// hashCode delegates to the same object to stay consistent.
		if (obj instanceof IFileTemplateInput) {
			IFileTemplateInput otherJavaEditorInput = (IFileTemplateInput) obj;
			return fileEditorInput.equals(otherJavaEditorInput.fileEditorInput);
		} else if (obj instanceof IFileEditorInput) {
			IFileEditorInput otherInput = (IFileEditorInput) obj;
			return fileEditorInput.equals(otherInput);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return fileEditorInput.hashCode();
	}

}
