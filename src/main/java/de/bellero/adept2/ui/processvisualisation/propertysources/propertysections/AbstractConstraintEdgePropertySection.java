/*
 * Base for sub-sections that edit the temporal information of one constraint edge; setInput stores
 * the template in the inherited field and keeps the edge for getConstraintEdge.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.ConstraintEdgeTemporalInformation;

import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;

public abstract class AbstractConstraintEdgePropertySection extends ElementPropertySubSection<ConstraintEdgeTemporalInformation> {

    private ConstraintEdge edge;

    public AbstractConstraintEdgePropertySection(AbstractPropertySection propertySection) {
        super(propertySection);
    }

    /**
     * The inherited modified flag is left as it is, so a pending change stays flagged after a new
     * edge is set.
     */
    public void setInput(Template template, ConstraintEdge edge) {
        this.template = template;
        this.edge = edge;
    }

    public ConstraintEdge getConstraintEdge() {
        return edge;
    }
}
