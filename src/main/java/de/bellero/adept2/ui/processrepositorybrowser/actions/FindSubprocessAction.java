/*
 * Asks for a process template UUID and lists the process templates that contain it as a sub
 * process. It reuses FindActivityAction's InputBox for input and applies the same UUID validation,
 * but queries findUsageOfProcessTemplate instead.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;

import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public class FindSubprocessAction extends AbstractProcessRepositoryViewAction
{
	
	@Override
	public void run(IAction action)
	{
		
		FindActivityAction.InputBox inBox = new FindActivityAction.InputBox(view.getSite().getShell(), SWT.ICON_QUESTION);
        inBox.setMessage("Please enter the UUID of the sub process to find.");
        // A null result means the dialog was cancelled or closed, and nothing further happens.
        String uuid = inBox.open();
		if (uuid != null)
		{
			AdministrationService service = Activator.getDefault().getAdministrationService();
			UUID uuidToFind;
			try
			{
				// Malformed or empty input shows an error box and stops before any repository
				// call.
				uuidToFind = UUID.fromString(uuid);
			}
			catch (IllegalArgumentException e)
			{
				MessageBox errBox = new MessageBox(view.getSite().getShell(), SWT.ICON_ERROR | SWT.OK);
				errBox.setMessage("\"" + uuid + "\" is not a valid UUID.");
				errBox.open();
				return;
			}
			ProcessRepository procRep = service.getProcessRepository();
			
			// The search uses the current session token.
			Set<TemplateProxy> result = procRep.findUsageOfProcessTemplate(service.getSessionToken(), uuidToFind);
			
			StringBuilder out = new StringBuilder();
			out.append("Processes containing sub process ")
			   .append(uuidToFind)
			   .append(":\n\n");
			
			// One "name: description (id)" line per proxy. An empty result shows only the header.
			for (TemplateProxy proxy : result)
			{
				out.append(proxy.getName())
				   .append(": ")
				   .append(proxy.getDescription())
				   .append(" (")
				   .append(proxy.getID())
				   .append(")\n");
			}
			MessageBox msgBox = new MessageBox(view.getSite().getShell());
			msgBox.setMessage(out.toString());
			msgBox.open();
		}
	}

}
