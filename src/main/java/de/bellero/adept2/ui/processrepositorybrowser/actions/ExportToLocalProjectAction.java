/*
 * Exports the selected repository template to a file in the Eclipse workspace. The action locks
 * the template's status, reads the status and the template, and always releases the lock before
 * any UI is shown. It then proposes a file name built from the process type and version, and lets
 * the user choose a workspace path in a Save As dialog. Finally it writes the template and its
 * status to that file.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.ui.processediting.editorinputs.IFileTemplateInput;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LockException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.statushandlers.StatusManager;

public class ExportToLocalProjectAction extends AbstractTemplateProxyAction
{

	@Override
	protected void selectionChanged(IAction action, TemplateProxy proxy)
	{
		// The action is enabled for every selection, because the proxy argument is not checked.
		action.setEnabled(true);
	}
	
	@Override
	public void run(IAction action)
	{
		UUID id = getSelection().getID();
		SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
	
		TemplateStatus templateStatus;
		Template template;
		try
		{
			// The status is fetched with a lock, and the template is read while that lock is held.
			templateStatus = getRepository().getTemplateManager().getAndLockTemplateStatus(session, id);
			template = getRepository().getTemplateManager().getTemplate(session, id);
		}
		catch (LockException e1)
		{
			String msg = "LockException while exporting!";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e1);
			return;
		}
		finally
		{
			try
			{
				// This runs on every path, including after the catch above has already returned.
				// If unlocking fails, the error is reported and the export stops here.
				getRepository().getTemplateManager().unlockTemplateStatus(session, id);
			}
			catch (LockException e1)
			{
				String msg = "LockException while exporting!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e1);
				return;
			}
		}
		
		SaveAsDialog dialog = new SaveAsDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		String fileName;
		// A released template with process type "Order" and version "3" gets the name
		// "Order_v3.template". Any other state appends a twelve-digit yyyyMMddHHmm stamp after
		// "_v3_".
		if (templateStatus.getBuildtimeState() == ProcessConstants.TemplateBuildtimeState.RELEASED)
		{
			fileName = "%s_v%s.template";
			fileName = String.format(fileName, template.getProcessType(), template.getVersion());
		}
		else
		{
			DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
			fileName = "%s_v%s_%s.template";
			fileName = String.format(fileName, template.getProcessType(), template.getVersion(), df.format(new Date()));
		}
		dialog.setOriginalName(fileName);
		dialog.create();
		// Cancelling, or getting no result, ends the action without writing anything; the lock was
		// already released.
		if (dialog.open() == Window.CANCEL)
		{
			return;
		}
		IPath filePath = dialog.getResult();
		if (filePath == null)
		{
			return;
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// The dialog returns a workspace-relative path, so the file is resolved against the
		// workspace root.
		IFile saveAsFile = workspace.getRoot().getFile(filePath);
		
		try
		{
			IFileTemplateInput.saveTemplateToIFile(saveAsFile, template, templateStatus, null, false);
		}
		catch (CoreException ex)
		{
			// Only a CoreException from writing is routed to the status manager; any other
			// exception propagates.
			StatusManager.getManager().handle(ex.getStatus());
		}
	}
	
}
