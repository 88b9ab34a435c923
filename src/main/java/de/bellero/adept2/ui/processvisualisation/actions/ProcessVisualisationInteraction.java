/*
 * Base for window action delegates that act on the active ProcessVisualiser editor. init stores
 * the window that run and selectionChanged read. The action is enabled only while such an editor
 * is active.
 */
package de.bellero.adept2.ui.processvisualisation.actions;

import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public abstract class ProcessVisualisationInteraction implements IWorkbenchWindowActionDelegate {
    
    protected IWorkbenchWindow window;
    
    @Override
    public void run(IAction action) {
        IEditorPart editor = window.getActivePage().getActiveEditor();
        if (editor != null && editor instanceof ProcessVisualiser) {
            // The action argument is always passed as null, so subclasses must not rely on it.
            performAction((ProcessVisualiser) editor, null);
        }
    }
    
    protected abstract void performAction(ProcessVisualiser editor, IAction action);

    public void dispose() {
    }

    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        action.setEnabled(this.window.getActivePage().getActiveEditor() instanceof ProcessVisualiser);
    }
}
