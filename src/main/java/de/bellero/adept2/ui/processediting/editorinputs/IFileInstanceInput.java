package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Instance input implementation of {@link IFile}.
 * 
 */
public class IFileInstanceInput extends InstanceInput {

	/** IFile handle. */
	protected IFileEditorInput fileEditorInput;

	/**
	 * Create new instance input with the IFile handle.
	 * 
	 * @param file
	 *            IFile file handle
	 */
	public IFileInstanceInput(IFile file) {
		ArgChecks.notNull(file, "file");

		// Name, tooltip, image, adapters and persistence are all delegated to this wrapper.
		fileEditorInput = new FileEditorInput(file);
	}

	/**
	 * Create new instance input with the file editor input.
	 * 
	 * @param fileEditorInput
	 *            fileEditorInput
	 */
	public IFileInstanceInput(IFileEditorInput fileEditorInput) {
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
		// Persistence is delegated, so a restored element is created by the wrapper's own factory,
		// not by this class.
		return fileEditorInput.getPersistable();
	}

	@Override
	public Holder load() throws Exception {
		return parseIFileAsInstance(fileEditorInput.getFile());
	}

	/**
	 * Load an XML instance file and set all required data. Ensures that a copy of the instance is returned to the editor which is always changeable.
	 * 
	 * @param file
	 *            the file to load
	 * @return the result
	 * @throws CoreException
	 *             if accessing the IFile handle causes a problem
	 * @throws VersionException
	 *             if the instance version is not supported
	 * @throws XMLFormatException
	 *             if parsing the XML fails
	 * @throws IOException
	 *             if any I/O problem occurs
	 */
	private Holder parseIFileAsInstance(IFile file) throws CoreException, VersionException, XMLFormatException, IOException {
		ProcessModelFactory factory = Activator.getDefault().getModellingClientService().getProcessModelFactory();
		// Set before the importer is created so the parsed instance is changeable.
		factory.setCreateChangeable(true);
		ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(factory);

		// An out-of-sync file is refreshed first; a failed refresh is ignored because
		// getContents(true) reads the file even when it is out of sync.
		if (!file.isSynchronized(IResource.DEPTH_ZERO)) {
			try {
				file.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
			}
		}
		Instance instance = xmlImport.getInstanceFromStream(file.getContents(true));

		return new Holder(instance);
	}

	/**
	 * Store an instance to the given IFile.
	 * 
	 * @param file
	 *            the file
	 * @param instance
	 *            the instance
	 * @param monitor
	 *            an optional progress monitor (can be null)
	 * @throws Exception
	 *             if storing the instance fails
	 */
	static void saveInstanceToIFile(final IFile file, final Instance instance, IProgressMonitor monitor) throws Exception {
		ArgChecks.notNull(instance, "instance");

		// write the file as a workspace operation
		final IWorkspace workspace = file.getWorkspace();
		// Creation or update runs as one workspace operation, producing a single batch of resource
		// change events.
		workspace.run(new IWorkspaceRunnable() {

			@Override
			public void run(IProgressMonitor monitor) throws CoreException {

				try {
					final ProcessModelXMLExport export = new ProcessModelXMLExport();
					// The exported XML stream is closed once the write ends, whether it succeeds
					// or fails.
					try (InputStream input = export.getInputStreamForInstance(instance, true)) {

						// The existence check runs inside the operation and picks update or
						// create; setContents forces the write and keeps local history.
						if (file.exists()) {
							file.setContents(input, true, true, monitor);
						} else {
							file.create(input, true, monitor);
						}
					}

				} catch (IOException e) {
					// IWorkspaceRunnable.run may throw only CoreException, so I/O and XML failures
					// are wrapped with the editor ID as plug-in ID and the cause kept.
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
		// Equality also holds against a bare IFileEditorInput on the same file, so the workbench
		// can match this input with an ordinary file editor input; hashCode delegates to keep
		// equal objects' hashes equal.
		if (obj instanceof IFileInstanceInput) {
			IFileInstanceInput otherJavaEditorInput = (IFileInstanceInput) obj;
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
