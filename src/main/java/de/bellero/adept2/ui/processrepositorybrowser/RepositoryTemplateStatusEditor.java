/*
 * Template status editor for repository templates, accepting only a RepositoryTemplateStatusInput.
 * It registers itself as a part listener on the active workbench window when constructed and, when
 * told that this editor has closed, calls unlock on its input; its other part callbacks are empty.
 */
package de.bellero.adept2.ui.processrepositorybrowser;

import de.bellero.adept2.ui.processediting.TemplateStatusEditor;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class RepositoryTemplateStatusEditor extends TemplateStatusEditor implements IPartListener
{
    public static final String ID = Activator.getDefault().getPluginID() + ".RepositoryTemplateStatusEditor";

    public RepositoryTemplateStatusEditor()
    {
       // Needs an active workbench window at construction time.
       PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService().addPartListener(this);
    }
    
    @Override
    public void setInput(IEditorInput input)
    {
        // Other input types are rejected before the base editor sees them.
        if (!(input instanceof RepositoryTemplateStatusInput))
        {
            throw new RuntimeException(
                    "This editor may only be used with the Repository Template Status Input");
        }

        super.setInput(input);
    }
    
    @Override
    public void partActivated(IWorkbenchPart part)
    {        
    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part)
    {
        
    }

    @Override
    public void partClosed(IWorkbenchPart part)
    {
        // The listener hears about every part in the window, so it reacts only to its own closing.
        if (part == this)
        {
            // Skips unlocking when no status input is set.
            if (!(getEditorInput() instanceof RepositoryTemplateStatusInput))
            {
                return;
            }

            RepositoryTemplateStatusInput input = (RepositoryTemplateStatusInput)getEditorInput();
            input.unlock();
        }
    }

    @Override
    public void partDeactivated(IWorkbenchPart part)
    {
        
    }

    @Override
    public void partOpened(IWorkbenchPart part)
    {
       
    }
}
