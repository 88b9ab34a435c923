/*
 * Generic Eclipse object-action delegate that ties an edit action to a process visualiser part.
 * setActivePart stores the part in editor through the subclass's castPart. selectionChanged then
 * narrows the workbench selection to a single structured element and hands it, with the editor's
 * template and instance, to the subclass overload, whose result becomes selectedForRun. The
 * action's image then follows the enabled state the subclass left behind. The update manager is
 * fetched once, from the modelling client service, when the action is built.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.images.ChangeOperations;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractEditAction<T extends ProcessVisualiser> implements IObjectActionDelegate {

    /**
     * Shared by subclasses and handed to change operations such as InsertEmptyBlock when they run.
     */
    protected final UpdateManager updateManager;
    protected final Logger logger = LoggerTools.getLogger(this);

    protected T editor;
    /**
     * The element the action will act on; it is null whenever the action ends up disabled.
     */
    protected Object selectedForRun;
    protected final ImageDescriptor enabledImage;
    protected final ImageDescriptor disabledImage;

    protected AbstractEditAction(String enabledImage, String disabledImage) {
        // A null path gives a null descriptor, and the matching image is then never set.
        this.enabledImage = enabledImage != null ? ChangeOperations.getDescriptor(enabledImage) : null;
        this.disabledImage = disabledImage != null ? ChangeOperations.getDescriptor(disabledImage) : null;
        ModellingClientService mcs = Activator.getDefault().getModellingClientService();
        updateManager = mcs.getUpdateManager();
    }

    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        // If castPart returns null, every later selection leaves the action disabled.
        editor = castPart(targetPart);
    }

    protected abstract T castPart(IWorkbenchPart part);

    /**
     * The selection has changed. The action is disabled when nothing or more
     * than one element is selected.
     * 
     * @param action
     *            the action to be run
     * 
     * @param selection
     *            current or new selection
     */
    public final void selectionChanged(IAction action, ISelection selection) {
        // The action is disabled and selectedForRun cleared first, so each early return below
        // leaves no stale state.
        action.setEnabled(false);
        selectedForRun = null;
        if (editor == null || selection.isEmpty() || !(selection instanceof StructuredSelection)) {
            return;
        }

        StructuredSelection s = (StructuredSelection) selection;
        // More than one selected element is rejected; exactly one passes.
        if (s.size() > 1) {
            return;
        }

        Object selectedElement = s.getFirstElement();
        Template template = editor.getTemplate();
        Instance instance = editor.getInstance();

        // The subclass must enable the action itself; its returned object is kept as the run
        // target.
        selectedForRun = selectionChanged(action, selectedElement, template, instance);

        // A disabled action discards whatever the subclass returned, so a non-null result alone
        // does not make the action runnable.
        if (!action.isEnabled()) {
            if (disabledImage != null) {
                action.setImageDescriptor(disabledImage);
            }
            selectedForRun = null;
        } else if (enabledImage != null) {
            action.setImageDescriptor(enabledImage);
        }
    }

    protected abstract Object selectionChanged(IAction action, Object selection, Template template, Instance instance);

    /**
     * A null instance gives false, because instanceof is false for null.
     */
    protected boolean isAdhoc(ProcessVisualiser editor) {
        return editor.getInstance() instanceof ChangeableInstance;
    }

    /**
     * The session token is looked up on every call and not cached.
     */
    protected SessionToken getSessionToken() {
        return Activator.getDefault().getModellingClientService().getSessionToken();
    }

}
