/*
 * Editor action that opens a separate instance editor on a cloned copy of the time network from
 * the active CSTNU time-model editor, offering to save unsaved changes first. The workbench hands
 * the current editor to setActiveEditor, which stores it for run to inspect later. Selection
 * changes are ignored. The instance editor gets a clone rather than the source editor's own
 * network object.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.actions;

import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.tortero.dbis.bellero.time.ui.cstnueditor.EclipseTools;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editorinputs.TCNEditorInput;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editors.CSTNUEditor;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editors.CSTNUInstanceEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Action that opens a new CSTNUInstanceEditor to execute the time model.
 * 
 * 
 */
public class ExecuteInstanceAction implements IEditorActionDelegate
{

    /**
     * Set by setActiveEditor and may be null or a non-CSTNU editor, in which case run does
     * nothing.
     */
    private IEditorPart activeEditor;


    @Override
    public void run(IAction action)
    {
        // The instanceof test also rejects a null editor, so no separate null check is needed.
        if (activeEditor instanceof CSTNUEditor)
        {
            CSTNUEditor editor = (CSTNUEditor) activeEditor;

            if (editor.isDirty())
            {
                String title = "Unsaved Changes";
                String msg = "The time model in the editor contains changes. Do you want to save them before executing the time model?";
                String[] buttonLabels = { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL,
                        IDialogConstants.CANCEL_LABEL };
                MessageDialog dlg = new MessageDialog(this.activeEditor.getEditorSite().getShell(), title, null, msg,
                        MessageDialog.QUESTION, buttonLabels, 0);
                // open blocks until the dialog closes and returns the index of the pressed button
                // in buttonLabels order: 0 for Yes, 1 for No and 2 for Cancel.
                int returnCode = dlg.open();
                switch (returnCode)
                {
                case 0:
                    // Saves without a second confirmation prompt, then falls through to open the
                    // instance editor.
                    this.activeEditor.getSite().getPage().saveEditor(editor, false);
                    break;

                // No skips saving and still goes on to open the instance editor.
                case 1:
                    break;
                case 2:
                // Cancel and any other return code, such as closing the window, abort without
                // opening anything.
                default:
                    return;
                }
            }

            TCN<LabeledTimePoint, LabeledEdge> tcn = editor.getTCN();

            String name = editor.getPartName();
            // The instance input keeps the source editor's part name but carries a clone of the
            // network.
            final TCNEditorInput editorInput = new TCNEditorInput(name, tcn.clone());

            // asyncExec runs the opening later on the UI thread, once the current action has
            // returned.
            Display.getDefault().asyncExec(new Runnable()
            {

                @Override
                public void run()
                {
                    EclipseTools.openEditor(CSTNUInstanceEditor.ID, editorInput);
                }
            });

        }

    }


    @Override
    public void selectionChanged(IAction action, ISelection selection)
    {
        // nothing
    }


    @Override
    public void setActiveEditor(IAction action, IEditorPart targetEditor)
    {
        this.activeEditor = targetEditor;
    }

}
