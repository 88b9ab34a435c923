package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ConstraintEdge;

/**
 * This class is the basis for all types of edges which can
 * appear in processes of the LEEN domain.
 */
public class DefaultConstraintEdge extends SerialisablePluginDataContainer implements ConstraintEdge {

    /**
     * the serial version UID
     */
    private static final long serialVersionUID = 189983978855279925L;

    public DefaultConstraintEdge() {
    }

    /**
     * Copies the plug-in data and user attributes of the given edge.
     */
    public DefaultConstraintEdge(ConstraintEdge edge) {
        super(edge, edge.getUserAttributes());
    }

    /**
     * Every instance reports ET_CONSTRAINT. No other edge type can come from this class.
     */
    @Override
    public ProcessConstants.EdgeType getType() {
        return ProcessConstants.EdgeType.ET_CONSTRAINT;
    }
    
    @Override
    public long getEdgeCode() {
        // Fixed at 0 for all constraint edges, so the edge code never tells two constraint edges
        // apart.
        return 0;
    }
}
