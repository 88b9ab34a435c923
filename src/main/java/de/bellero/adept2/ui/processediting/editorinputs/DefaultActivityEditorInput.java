/*
 * Pairs a process editor with a node id so that the inherited default getName can build its label
 * from them. Both values are fixed at construction and are not checked. The other editor-input
 * queries return fixed answers: no image, an empty tooltip, exists false, no persistable element
 * and no adapter.
 */
package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.ui.processediting.Editor;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;

public class DefaultActivityEditorInput implements ActivityEditorInput
{
    private final Editor sourceProcessEditor;
    private final int sourceNodeId;
    
    public DefaultActivityEditorInput(Editor sourceProcessEditor, int sourceNodeId)
    {
        this.sourceProcessEditor = sourceProcessEditor;
        this.sourceNodeId = sourceNodeId;
    }
    
    @Override
    public Editor getSourceProcessEditor()
    {
        return sourceProcessEditor;
    }
    
    @Override
    public int getSourceNodeId()
    {
        return sourceNodeId;
    }
    
    @Override
    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }
    
    @Override
    public String getToolTipText()
    {
        return "";
    }
    
    @Override
    public boolean exists()
    {
        return false;
    }
    
    @Override
    public IPersistableElement getPersistable()
    {
        return null;
    }
    
    @Override
    public <T> T getAdapter(Class<T> adapter)
    {
        return null;
    }
    
}
