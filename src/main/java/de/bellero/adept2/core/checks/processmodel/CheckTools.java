/*
 * Builds short strings that name an affected element as a kind followed by '#'-separated keys.
 * Covered kinds are node, edge, data element, parameter and EBP.
 */
package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.StructuredEdge;

/**
 * Eases creation of {@link ReportEntry} by providing static factory methods for Strings identifying affected objects
 */
public class CheckTools {

    public static String getAffectedNode(int nodeId) {
        return "node#" + nodeId;
    }

    public static String getAffectedEdge(StructuredEdge edge) {
        // An edge from node 3 to node 5 gives "edge#3#5#" followed by the edge type's string form.
        // The int overload below yields the same text for the same values.
        return "edge#" + edge.getSourceNodeID() + "#" + edge.getDestinationNodeID() + "#" + edge.getEdgeType();
    }

    public static String getAffectedEdge(int nS, int nD, ProcessConstants.EdgeType e) {
        return "edge#" + nS + "#" + nD + "#" + e;
    }

    public static String getAffectedDataElement(int dataElementId) {
        return "dataelement#" + dataElementId;
    }

    public static String getAffectedParameter(String paramName, ActivityConstants.AccessType inOut) {
        // The parameter's name is combined with its access type's toString form.
        return "parameter#" + paramName + "#" + inOut.toString();
    }

    public static String getAffectedEBP(String name) {
        return "ebp#" + name;
    }

}
