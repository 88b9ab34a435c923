/*
 * Base editor input for process templates, parallel to InstanceInput. Subclasses implement load to
 * return the template with an optional status. Save and save-as return null unless a subclass
 * allows and overrides them, and the icon comes from the editor registry for the ".template"
 * extension. Unlike the instance base, it adds no adapters.
 */
package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.ArgChecks;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;

public abstract class TemplateInput extends ProcessInput {

    protected TemplateInput() {
        super();
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(".template");
    }

    public abstract Holder load() throws Exception;

    public Holder doSave(Template template, TemplateStatus templateStatus, IProgressMonitor monitor) throws Exception {
        // If isSaveAllowed is enabled without overriding this method, the call throws
        // AssertionError.
        if (isSaveAllowed()) {
            throw new AssertionError("not implemented");
        }
        return null;
    }

    public TemplateInput doSaveAs(Template template, TemplateStatus templateStatus, IProgressMonitor monitor) throws Exception {
        if (isSaveAsAllowed()) {
            throw new AssertionError("not implemented");
        }
        return null;
    }

    public static class Holder {

        public final Template template;
        /**
         * May be null; only the template is checked.
         */
        public final TemplateStatus templateStatus;

        public Holder(Template template, TemplateStatus templateStatus) {
            ArgChecks.notNull(template, "template");

            this.template = template;
            this.templateStatus = templateStatus;
        }
    }

}
