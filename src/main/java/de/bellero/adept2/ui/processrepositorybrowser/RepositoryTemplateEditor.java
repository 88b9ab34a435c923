/*
 * Process editor for templates held in the process repository, accepting only a
 * RepositoryTemplateInput. Saving delegates to the input's doSave, fetches the input's holder
 * again, shows its template in the graphical viewer, reruns the checks and clears the local dirty
 * flag. Disposing releases the template lock through the input's unlock before the base editor is
 * disposed.
 */
package de.bellero.adept2.ui.processrepositorybrowser;

import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.editorinputs.TemplateInput;
import de.bellero.adept2.ui.statushandling.StatusTools;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;

public class RepositoryTemplateEditor extends Editor
{
    public static final String ID = Activator.getDefault().getPluginID() + ".RepositoryTemplateEditor";

    protected static final String TITLE = "Save resource";

    protected static final String MESSAGE = "'%s' has changed, save resource?";

    /**
     * Index of the default button in the dialogue's button array, here the Yes button.
     */
    private static final int DEFAULT = 0;

    @Override
    public void setInput(IEditorInput input)
    {
        // Throws before the base editor sees the input, so the casts in doSave and dispose hold.
        if (!(input instanceof RepositoryTemplateInput))
        {
            throw new RuntimeException(
                    "This editor may only be used with the Repository Template Input");
        }

        super.setInput(input);
    }
    
    @Override
    public void doSave(IProgressMonitor monitor)
    {
        RepositoryTemplateInput input = (RepositoryTemplateInput)getEditorInput();
        try
        {
            // The input stores the template; load then returns the input's cached holder without
            // locking again, because the template is already loaded.
            input.doSave(getTemplate(), getTemplateStatus(), monitor);
            TemplateInput.Holder holder = input.load();
            getGraphicalViewer().setContents(holder.template);
            // Checks run on the contents just set, and the dirty flag is cleared only when all of
            // these steps succeed.
            performChecks();
            setLocalDirty(false);
        }
        catch (Exception ex)
        {
            // On any failure the error is reported and the dirty flag stays set, so the changes
            // remain pending.
            String msg = "Error while trying to save template to the process repository!";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
        }
    }
    
    /**
     * Yes/No/Cancel question asking whether to save the template, titled "Save resource" with the
     * template name in the message.
     */
    protected class CheckInDialogue extends MessageDialog
    {
        // ---------------------------------------------------------------------------------
        // Constructor
        // ---------------------------------------------------------------------------------

        public CheckInDialogue()
        {
            super(getSite().getShell(), TITLE, null, String.format(MESSAGE,
                getTemplate().getName()), MessageDialog.QUESTION, DEFAULT, new String[] {
                        IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL,
                        IDialogConstants.CANCEL_LABEL });
        }

        // ---------------------------------------------------------------------------------
        // Methods
        // ---------------------------------------------------------------------------------

        @Override
        protected Control createCustomArea(Composite parent)
        {
            return super.createCustomArea(parent);
        }
    }
    
    @Override
    public boolean isSaveAsAllowed()
    {
        return false;
    }
    
    @Override
    public void dispose()
    {
        // Releases the lock before the base class disposes; unlock does nothing when the template
        // was never loaded.
        if (getEditorInput() != null)
        {
            ((RepositoryTemplateInput)getEditorInput()).unlock();
        }
        super.dispose();
    }
}
