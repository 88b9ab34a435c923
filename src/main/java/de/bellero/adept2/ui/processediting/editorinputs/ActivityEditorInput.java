package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.Editor;

import org.eclipse.ui.IEditorInput;

/**
 * Editor input for a single activity of a process template.
 */
public interface ActivityEditorInput extends IEditorInput
{
    /**
     * 
     * @return the process editor containing the activity
     */
    Editor getSourceProcessEditor();
    
    /**
     * 
     * @return the id of the node in the source process template
     */
    int getSourceNodeId();
    
    
    /**
     * Builds "<template> > <node> (#<id>)", e.g. "Order > Approve (#7)". If getNode returns null
     * for the id, this throws NullPointerException.
     */
    @Override
    default String getName()
    {
        Template template = getSourceProcessEditor().getTemplate();
        String name = String.format("%s > %s (#%s)", template.getName(), template.getNode(getSourceNodeId()).getName(), getSourceNodeId());
        return name;
    }
}
