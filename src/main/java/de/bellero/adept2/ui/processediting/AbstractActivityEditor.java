/*
 * Editor part for one activity node of a process shown in a source process editor. init checks
 * that the input is an ActivityEditorInput whose node carries an Activity, names the part (marking
 * read-only mode) and registers itself with the source editor; dispose removes that registration
 * through unregister. A single dirty flag backs isDirty and setDirty. Saving goes through
 * updateActivity from ActivityEditor, so subclasses only supply saveToActivity.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.ui.processediting.editorinputs.ActivityEditorInput;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public abstract class AbstractActivityEditor extends EditorPart implements ActivityEditor
{
    private boolean isDirty = false;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        // Rejecting other inputs here, before setInput, keeps the cast in getActivityEditorInput
        // from failing later.
        if (!(input instanceof ActivityEditorInput)) {
            throw new PartInitException("only ChildActivityEditorInput supported");
        }
        
        // Site and input must be set first, because getActivityEditorInput reads the input back
        // through getEditorInput.
        setSite(site);
        setInput(input);

        ActivityEditorInput editorInput = getActivityEditorInput();
        Editor editor = editorInput.getSourceProcessEditor();
        int nodeId = editorInput.getSourceNodeId();
        
        ExecutableBusinessProcess ebp = editor.getTemplate().getNode(nodeId).getExecutableBusinessProcess();
        if (!(ebp instanceof Activity)) {
            throw new PartInitException("only Activity EBPs supported");
        }
        
        // Read-only state comes from isEditable: only a changeable instance or a changeable
        // template leaves the name unmarked.
        String partName = editorInput.getName();
        if (!isEditable()) {
            partName += " (read only)";
        }

        setPartName(partName);
        
        editor.registerChildEditor(this, nodeId);
    }
    
    @Override
    public boolean isDirty()
    {
        return isDirty;
    }

    @Override
    public void setDirty(boolean dirty)
    {
        // PROP_DIRTY fires only on an actual change, so repeated setDirty(false) calls after saves
        // cause no extra refresh.
        if (isDirty != dirty) {
            isDirty = dirty;
            firePropertyChange(IEditorPart.PROP_DIRTY);
        }
    }
    
    @Override
    public boolean isSaveAsAllowed()
    {
        return false;
    }
    
    @Override
    public void doSaveAs()
    {
    }

    @Override
    public void doSave(IProgressMonitor monitor)
    {
        this.updateActivity(monitor);        
    }
    
    @Override
    public void dispose()
    {
        this.unregister();
        super.dispose();
    }
}
