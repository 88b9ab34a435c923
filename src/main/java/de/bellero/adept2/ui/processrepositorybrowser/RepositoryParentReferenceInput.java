/*
 * Editor input that names a template whose referencing parent processes an editor shows. Its
 * identity is the template ID, so the workbench treats two inputs for the same template as one
 * editor. The input has no image and no adapters, and it is neither stored nor restored.
 */
package de.bellero.adept2.ui.processrepositorybrowser;

import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.util.ArgChecks;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the {@link RepositoryParentReferenceEditor}: the template whose referencing parent
 * processes are shown.
 */
public class RepositoryParentReferenceInput implements IEditorInput
{
    /** The template the parent references are searched for. */
    private final TemplateProxy template;

    /**
     * @param template
     *            The template the parent references are searched for. Not null.
     */
    public RepositoryParentReferenceInput(TemplateProxy template)
    {
        // The template is checked once here, and getName, getToolTipText, equals and hashCode then
        // use it without further null tests.
        this.template = ArgChecks.notNull(template, "template");
    }

    /**
     * @return The template the parent references are searched for.
     */
    public TemplateProxy getTemplate()
    {
        return template;
    }

    @Override
    public boolean exists()
    {
        // Returning false keeps this input out of the workbench's list of recently opened editors.
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "Parents of " + template.getName();
    }

    @Override
    public IPersistableElement getPersistable()
    {
        // With no persistable element, the editor is not reopened when the workbench restarts.
        return null;
    }

    @Override
    public String getToolTipText()
    {
        // The tooltip shows the ID, while getName shows the template's name.
        return "Process Repository > Parents of " + template.getID();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(Class adapter)
    {
        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        // one editor per template
        return obj instanceof RepositoryParentReferenceInput
                && template.getID().equals(((RepositoryParentReferenceInput) obj).template.getID());
    }

    @Override
    public int hashCode()
    {
        // Derived from the same ID that equals compares, so equal inputs have equal hash codes.
        return template.getID().hashCode();
    }
}
