/*
 * Base for sub-sections that edit a node's temporal information; setInput stores the template in
 * the inherited field, keeps the node for getNode and starts the new input as unmodified.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.NodeTemporalInformation;

import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;

public abstract class AbstractNodePropertySection extends ElementPropertySubSection<NodeTemporalInformation> {

    private Node node;

    public AbstractNodePropertySection(AbstractPropertySection propertySection) {
        super(propertySection);
    }

    public void setInput(Template template, Node node) {
        this.template = template;
        this.node = node;
        // Clearing the flag keeps edits made for the previous node from counting as changes of
        // this one.
        modified = false;
    }

    public Node getNode() {
        return node;
    }
}
