/*
 * Wraps a template object held in memory and returns it from load without a status. Saving stays
 * disabled through the inherited defaults.
 */
package de.bellero.adept2.ui.processediting.editorinputs;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.ArgChecks;

public class TransientTemplateInput extends TemplateInput {

    private Template template;

    public TransientTemplateInput(Template template) {
        ArgChecks.notNull(template, "template");
        this.template = template;
    }

    @Override
    public String getName() {
        return template.getName();
    }

    @Override
    public String getToolTipText() {
        // For example, a template named Order with ID 7 shows "Order (ID: 7)".
        return template.getName() + " (ID: " + template.getID() + ")";
    }

    @Override
    public Holder load() {
        return new Holder(template, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TransientTemplateInput)) {
            return false;
        }
        TransientTemplateInput otherInput = (TransientTemplateInput) obj;
        // Two inputs are equal when their templates have equal IDs, even if the template objects
        // are different.
        return template.getID().equals(otherInput.template.getID());
    }

    @Override
    public int hashCode() {
        return template.getID().hashCode();
    }

}
