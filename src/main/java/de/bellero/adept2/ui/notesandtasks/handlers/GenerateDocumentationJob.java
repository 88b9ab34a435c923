/*
 * Background job that writes HTML documentation for the template open in an Editor. The output
 * directory is the project's Docs folder when the template comes from a workspace file; otherwise
 * the user picks one in a directory dialog shown on the UI thread. DocumentationCompiler then
 * writes the files, and for the Docs folder the workspace is refreshed so they show up. Cancelling
 * the dialog ends the job with a cancel status, and a compile failure yields an error status.
 */
package de.bellero.adept2.ui.notesandtasks.handlers;

import de.bellero.adept2.ui.notesandtasks.Activator;
import de.bellero.adept2.ui.notesandtasks.documentationgenerator.DocumentationCompiler;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.editorinputs.IFileTemplateInput;
import de.bellero.adept2.util.ArgChecks;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.IEditorInput;

class GenerateDocumentationJob extends Job {
	
	/** the directory last chosen in the directory dialog, used as its start path next time */
	protected static String lastUsedDocPath = null;
	
	/** the editor we gather information from */
	protected Editor currentEditor;
	
	/**
	 * Create a new job that generates documentation.
	 * 
	 * @param currentEditor the editor whose template will be documented.
	 */
	public GenerateDocumentationJob(Editor currentEditor) {
	    super("Generating documentation");
	    // Marks the job as user-initiated, so the workbench shows its progress to the user.
	    setUser(true);
	    // 20 is the value of Job.SHORT.
	    setPriority(20);
	    
	    ArgChecks.notNull(currentEditor, "currentEditor");
	    this.currentEditor = currentEditor;
    }
	
	@Override
    protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Generating documentation", IProgressMonitor.UNKNOWN);
		monitor.subTask("Preparing...");
		
		File outputDirectory;
		
		// Stays null when the user picks the directory; only a workspace folder is refreshed at
		// the end.
		IFolder folder = null;
		IEditorInput input = currentEditor.getEditorInput();
		// if the template is stored in a file, we will store the report in that file's project folder by default;
		// if not, we ask the user
		if (input instanceof IFileTemplateInput) {
			IFile file = ((IFileTemplateInput) input).getFile();
			
			IProject project = file.getProject();
			
			folder = project.getFolder("Docs");
			
			// A failed create is only printed; the job goes on and still hands the folder's
			// location to the compiler.
			if (!folder.exists()) {
				try {
					folder.create(true, true, monitor);
                } catch (CoreException e) {
	                e.printStackTrace();
                }
			}
			
			// The compiler takes a java.io.File, so the folder's location in the file system is
			// used.
			IPath rawLocation = folder.getRawLocation();
			outputDirectory = rawLocation.toFile();
		} else {
			// One-element array, so the anonymous Runnable can hand its result back to this
			// method.
			final File[] outputDirectoryHolder = new File[1];
			
			Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
					DirectoryDialog directoryDialogue = new DirectoryDialog(currentEditor.getSite().getShell());
					// The static field carries the last choice across jobs, so the dialog reopens
					// at the directory picked before.
					if (lastUsedDocPath!= null)
						directoryDialogue.setFilterPath(lastUsedDocPath);
					
					String path = directoryDialogue.open();
					
					if (path != null) {
						lastUsedDocPath = path;
						outputDirectoryHolder[0] = new File(path);
					}
				}
			};
			
			// Jobs run off the UI thread, so the dialog must open through syncExec, which blocks
			// until the user closes it.
			currentEditor.getSite().getShell().getDisplay().syncExec(runnable);
			if (outputDirectoryHolder[0] == null) {
				// A null path means the dialog was cancelled, and nothing is generated.
				return Status.CANCEL_STATUS;
			}
			
			outputDirectory = outputDirectoryHolder[0];
		}
		
		monitor.subTask("Compiling documentation...");
		
		
		DocumentationCompiler comp;
		comp = new DocumentationCompiler(currentEditor.getTemplate(), new DocumentationCompiler.CompileOptions(), outputDirectory, currentEditor.getGraphicalViewer());
		try
        {
			
	        comp.compileHTMLDocumentation();
        } catch (DocumentationCompiler.DocumentationException e) {
        	String msg = "Could not generate the documentation.";
        	return new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), msg, e);
        }
		
		if (folder != null) {
			try
            {
	            // The files were written through java.io, outside the workspace; refreshing makes
	            // them visible in the Docs folder.
	            folder.refreshLocal(IResource.DEPTH_INFINITE, null);
            } catch (CoreException e)
            {
	            e.printStackTrace();
            }
		}
		
	    monitor.done();
	    
	    // The monitor is never passed to the compiler, so cancelling only changes the status
	    // returned here.
	    if (monitor.isCanceled())
	    	return Status.CANCEL_STATUS;
	    
	    return Status.OK_STATUS;
    }

}
