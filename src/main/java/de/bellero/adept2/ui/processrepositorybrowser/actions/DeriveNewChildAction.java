/*
 * Opens an editor on a new template derived from the selected one; the action is enabled only for
 * released, derivable templates.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;

import org.eclipse.jface.action.IAction;

public class DeriveNewChildAction extends AbstractTemplateProxyAction {

    @Override
    public void run(IAction action) {
        SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
        // The proxy is fetched again from the template manager by ID, so the editor gets the
        // repository's current state rather than the tree element.
        TemplateProxy proxy = getRepository().getTemplateManager().getTemplateProxy(session, getSelection().getID());
        view.openTemplateProxyEditor(proxy, true);
        // Refreshes the selected template's process type in the view.
        view.update(proxy.getProcessType(), null);
    }

    @Override
    protected void selectionChanged(IAction action, TemplateProxy selection) {

        action.setEnabled(selection != null && selection.getBuildtimeState() == ProcessConstants.TemplateBuildtimeState.RELEASED && selection.isDerivable());
    }
}
