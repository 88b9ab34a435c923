/*
 * Base for sub-sections that edit a template's temporal information; setInput only stores the
 * template and clears the modified flag so that earlier edits are no longer pending.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.TemplateTemporalInformation;

import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;

public abstract class AbstractTemplatePropertySection extends ElementPropertySubSection<TemplateTemporalInformation> {

    public AbstractTemplatePropertySection(AbstractPropertySection propertySection) {
        super(propertySection);
    }

    public void setInput(Template template) {
        this.template = template;
        modified = false;
    }
}
