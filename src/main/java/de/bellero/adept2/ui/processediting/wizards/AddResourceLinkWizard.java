/*
 * Adds a linked file to a workspace container so that it points at a given file-system path, then
 * opens an editor on the new link. init keeps the workbench selection, and addPages hands it to
 * the single page, which supplies the container name, link name and path. performFinish reads
 * those values and runs doFinish on a forked thread. doFinish throws a CoreException when the
 * container is missing; that exception comes back wrapped and is shown in an error dialog.
 */
package de.bellero.adept2.ui.processediting.wizards;

import de.bellero.adept2.ui.processediting.Activator;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import nl.GlobalMessagesLoader;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard, um einen externen Link als Resource einem WfMS-Projekt hinzuzufügen.
 */
public class AddResourceLinkWizard extends Wizard implements INewWizard
{
	/**
	 * Evaluated when the class loads, so the plugin Activator must already be running.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".wizards.AddResourceLinkWizard";

	private AddFileToProjectWizardPage page;
	private ISelection selection;

	/**
	 * Konstruktor.
	 */
	public AddResourceLinkWizard()
	{
		super();
		setWindowTitle("Add Resource Link to Project");
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages()
	{
		// The root-locale message is used as a prefix for both the page title and its description.
		String cn = GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName");

		String title = cn + " ResourceLink";
		String description = "This wizard creates a Link to an existing " + cn + " Resource.";

		page = new AddFileToProjectWizardPage(selection, title, description);
		addPage(page);
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. We will create an operation and run it using
	 * wizard as execution context.
	 */
	@Override
	public boolean performFinish()
	{
		// Read here, on the UI thread, because SWT widgets must not be touched from the forked
		// thread that runs doFinish.
		final String containerName = page.getContainerName();
		final String linkName = page.getLinkName();
		final String filePath = page.getFilePath();
		IRunnableWithProgress op = new IRunnableWithProgress()
		{
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException
			{
				try
				{
					doFinish(containerName, linkName, filePath, monitor);
				}
				catch (CoreException e)
				{
					throw new InvocationTargetException(e);
				}
				finally
				{
					monitor.done();
				}
			}
		};

		try
		{
			// fork=true runs the operation off the UI thread, and cancelable=false means the
			// progress monitor offers no cancel button.
			getContainer().run(true, false, op);
			return true;
		}
		catch (InterruptedException e1)
		{
			// Restores the interrupt flag, and returning false keeps the wizard open.
			Thread.currentThread().interrupt();
			return false;
		}
		catch (InvocationTargetException e1)
		{
			// The cause is the CoreException thrown by doFinish, for example the missing-container
			// status.
			Throwable realException = e1.getCause();
			MessageDialog.openError(getShell(), "Error", "An Exception occurred while creating the File:\n" + realException.getMessage());
			return false;
		}
	}

	/**
	 * The worker method. It will find the container, create the file link, and open the editor on the linked file.
	 */
	void doFinish(String containerName, String linkName, String filePath, IProgressMonitor monitor) throws CoreException
	{
		// The task has two work units: one for creating the link and one for scheduling the
		// editor.
		monitor.beginTask("Creating " + linkName, 2);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));
		// findMember returns null for an unknown path, and a plain file is rejected because a link
		// can only be created inside a container.
		if (resource == null || !resource.exists() || !(resource instanceof IContainer))
		{
			IStatus status = new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), IStatus.OK, "Container \"" + containerName
					+ "\" does not exist.", null);
			throw new CoreException(status);
		}

		final IContainer container = (IContainer) resource;

		// getFile only makes a handle; nothing exists until createLink runs.
		final IFile file = container.getFile(new Path(linkName));
		// This is the link target in the file system, not a workspace path; with REPLACE, an
		// existing resource of that name is replaced.
		IPath path = new Path(filePath);
		// Create the file link
		if (file.exists())
			file.createLink(path, IResource.REPLACE, monitor);
		else
			file.createLink(path, IResource.REPLACE, monitor);

		monitor.worked(1);
		monitor.setTaskName("Opening file for editing...");
		// Posted to the display thread because the workbench page may only be queried there; the
		// editor opens after doFinish has returned.
		getShell().getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try
				{
					IDE.openEditor(page, file, true);
				}
				catch (PartInitException e)
				{
				}
			}
		});
		monitor.worked(1);
	}

	/**
	 * We will accept the selection in the workbench to see if we can initialize from it.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		// Kept for addPages, which runs after init in the wizard lifecycle.
		this.selection = selection;
	}
}
