/*
 * Opens the template status editor on the selected released template, using a
 * RepositoryTemplateStatusInput, which locks the status when it is constructed.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.RepositoryTemplateStatusEditor;
import de.bellero.adept2.ui.processrepositorybrowser.RepositoryTemplateStatusInput;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LockException;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;

public class EditStatusAction extends AbstractTemplateProxyAction {

    @Override
    protected void selectionChanged(IAction action, TemplateProxy selection) {

        if (selection.getBuildtimeState() != ProcessConstants.TemplateBuildtimeState.RELEASED) {
            action.setEnabled(false);
        } else {
            action.setEnabled(true);
        }
    }

    @Override
    public void run(IAction action) {

        RepositoryTemplateStatusInput input;
        try {
            // The listener refreshes the template's entry in the view both when its lock changes
            // and when its status is saved, so the tree follows what the editor does.
            input = new RepositoryTemplateStatusInput(getRepository(), getSelection(), new RepositoryTemplateStatusInput.TemplateStatusChangeListener() {

                @Override
                public void templateStatusChanged(String processType, TemplateStatus templateStatus) {
                    view.update(processType, templateStatus.getTemplateID());
                }

                @Override
                public void templateLockChanged(String processType, TemplateStatus templateStatus) {
                    view.update(processType, templateStatus.getTemplateID());
                }
            });
        } catch (LockException e) {
            // If the status cannot be locked, the error is reported and no editor opens.
            String message = "Could not lock Template Status!";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
            return;
        }

        try {
            // The input is passed as an IEditorInput under the status editor's ID; a failure to
            // open is reported as an error status.
            view.getSite().getWorkbenchWindow().getActivePage().openEditor((IEditorInput) input, RepositoryTemplateStatusEditor.ID);
        } catch (PartInitException e) {
            String message = "PartInitException while opening editor.";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
        }
    }
}
