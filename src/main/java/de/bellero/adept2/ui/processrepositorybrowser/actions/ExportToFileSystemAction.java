/*
 * Exports the selected template and its status to a .template file chosen in a save dialog. After
 * the file name is normalised and any overwrite confirmed, the status and template are read under
 * a lock that is released straight after. Both are then written with ProcessModelXMLExport, and
 * failures are reported as error statuses.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import nl.GlobalMessagesLoader;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

public class ExportToFileSystemAction extends AbstractTemplateProxyAction {

	@Override
	protected void selectionChanged(IAction action, TemplateProxy selection) {

		// Export is offered for every selection, whatever its build-time state.
		action.setEnabled(true);
	}

	@Override
	public void run(IAction action) {
		
		//Append extension and open dialogue
		FileDialog dialogue = new FileDialog(view.getSite().getShell(), SWT.SAVE);
		dialogue.setFilterExtensions(new String[] { "*.template" });
		// The filter label is built from the CompanyName entry of the root-locale messages.
		String compName = GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName");
		dialogue.setFilterNames(new String[] { compName + " Process Template (.template)" });
		String fileString = dialogue.open();
		
		//Make sure this ends in .template
		if (fileString != null){
			// A null result means the dialog was cancelled; a name without the extension gets it
			// appended, so 'orders' becomes 'orders.template'.
			if(!fileString.endsWith(".template")) {
				fileString += ".template";
			}
		} else {
			//No file selected, no point in continuing
			return;
		}
		
		//Check for existing file
		File file = new File(fileString);
		
		// Yes is button 0, which equals MessageDialog.OK, so No or closing the dialog cancels the
		// export.
		if(file.exists()){
			String title = "Overwrite File?";
			String message = String.format("File '%s' exists, overwrite it?", file.getAbsoluteFile());
			MessageDialog messageDialog = new MessageDialog(view.getSite().getShell(), title, null,
					message, MessageDialog.QUESTION, 0, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL });
			if (messageDialog.open() != MessageDialog.OK){
				return;
			}
		}
		
		UUID id = getSelection().getID();
		SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
		
		TemplateStatus templateStatus;
		Template template;
		
		//Retrieve Template stuff
		try {
			// The lock is held only while the status and template are read; the finally block
			// releases it on every path, and a failure to unlock also ends the export.
			templateStatus = getRepository().getTemplateManager().getAndLockTemplateStatus(session, id);
			template = getRepository().getTemplateManager().getTemplate(session, id);
		} catch (LockException e) {
			String msg = "LockException while exporting!";
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
			return;
		} finally {
			//Unlock Status
			try {
				getRepository().getTemplateManager().unlockTemplateStatus(session, id);
			} catch (LockException e) {
				String msg = "LockException while exporting!";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
				return;
			}
		}
		
		//Actually export
		ProcessModelXMLExport xmlExport = new ProcessModelXMLExport();
		Exception ex = null;
		try {
			xmlExport.writeTemplateAndStatusToFile(template, templateStatus, file, true);
		} catch (IOException e) {
			// Both I/O and XML format errors are only reported, after which the method returns
			// normally.
			ex = e;
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "Failed exporting to file:", ex);
		} catch (XMLFormatException e) {
			ex = e;
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "Failed exporting to file:", ex);
		}
	}
}
