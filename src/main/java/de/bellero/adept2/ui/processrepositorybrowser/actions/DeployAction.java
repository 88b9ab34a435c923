/*
 * Deploys the selected released template to the administration service's process manager,
 * optionally together with the templates it references.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Deploy currently selected template.
 *
 */
public class DeployAction extends AbstractTemplateProxyAction {

    @Override
    protected void selectionChanged(IAction action, TemplateProxy selection) {
        // Only released templates can be deployed.
        action.setEnabled(selection.getBuildtimeState() == ProcessConstants.TemplateBuildtimeState.RELEASED);
    }

    @Override
    public void run(IAction action) {
        AdministrationService service = Activator.getDefault().getAdministrationService();
        // The process manager's URIs form the single target set passed to every deploy call.
        Set<URI[]> processManagerURIs = Collections.singleton(service.getProcessManager().getURIs());
        SessionToken session = service.getSessionToken();
        UUID templateID = getSelection().getID();
        List<UUID> templates = getSubprocessTemplates(session, getRepository(), templateID);
        // The user is asked only when references exist; answering no empties the list, so only the
        // selected template is deployed.
        if (templates.size() > 0) {
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            String message = "The template references other templates. Do you want to deploy them, too, in case they aren't deployed already?";
            boolean includeSub = MessageDialog.openQuestion(shell, "Include subprocesses?", message);
            if (!includeSub)
                templates.clear();
        }
        // The selected template goes last, after the referenced templates, which
        // getSubprocessTemplates already orders ahead of the templates that refer to them.
        templates.add(templateID);
        // The first failing deploy ends the loop, so templates after it in the list are not
        // attempted, and the failure is reported as an error status.
        try {
            for (UUID id : templates) {
                getRepository().getTemplateManager().deployProcessTemplate(session, id, processManagerURIs);
            }
        } catch (InvalidTemplateStateException e) {
            String message = "The server side template state did not allow for deployment";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
        } catch (LockException e) {
            String message = "Could not lock template during deploy process!";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
        }
        // The view is refreshed whether or not deployment succeeded.
        view.update(null, null);
    }
}
