/*
 * Editor input that wraps a TemplateStatus and a display name for editors showing a template's
 * status. Subclasses call init to fill both, implement doSave to persist the status, and implement
 * sameSource to compare where two inputs come from. isSame treats two inputs as the same when
 * their template IDs match and sameSource agrees. The input offers no image, persistable element
 * or adapters.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.util.UUID;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public abstract class AbstractTemplateStatusInput implements IEditorInput
{
    /**
     * The field is a final Mutable holder, so init replaces the value inside it rather than the
     * field itself.
     */
    protected final Mutable<TemplateStatus> templateStatus = new MutableObject<>();

    protected String templateName;

    /**
     * A null status is rejected by ArgChecks, while templateName may be null and is then returned
     * as is by getName.
     */
    protected void init(TemplateStatus templateStatus, String templateName)
    {
        ArgChecks.notNull(templateStatus, "templateStatus");

        this.templateStatus.setValue(templateStatus);
        this.templateName = templateName;
    }

    @Override
    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return templateName;
    }

    @Override
    public String getToolTipText()
    {
        return "Template Status of " + getName();
    }

    public TemplateStatus getTemplateStatus()
    {
        return templateStatus.getValue();
    }

    @Override
    public IPersistableElement getPersistable()
    {
        return null;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(Class adapter)
    {
        return null;
    }

    public abstract void doSave(IProgressMonitor monitor) throws LockException, InvalidTemplateStateException, DataSourceException;

    /**
     * A null other yields false. Otherwise the template IDs are compared first, and sameSource is
     * consulted only when they match, so isSame never calls it for inputs of different templates.
     */
    public boolean isSame(AbstractTemplateStatusInput other)
    {
        boolean ret = other != null;

        if (ret) {
            UUID otherId = other.getTemplateStatus().getTemplateID();
            // init must have run on both inputs, since an unset MutableObject holds null and
            // getTemplateID would then fail.
            UUID id = getTemplateStatus().getTemplateID();
            ret = id.equals(otherId);
        }

        if (ret) {
            ret = sameSource(other);
        }

        return ret;
    }

    protected abstract boolean sameSource(AbstractTemplateStatusInput other);
}
