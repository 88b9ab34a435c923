/*
 * Verifies the topological numbering of a process template. The start node must have ID 0 and the
 * end node must have the node count minus one. Every control-edge successor must have a strictly
 * greater ID than its predecessor. Each violation clears the result flag and logs a message. When
 * a report is given, it also adds a FAILURE entry pointing at the "topologicalID" attribute of the
 * offending node. All nodes and edges are examined before the result is returned, followed by a
 * short summary log line.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class TopologicalSortingCheck implements ProcessTemplateCheck {

    /**
     * Identifier passed with every report entry and used in the summary log line.
     */
    private static final String CHECK_ID = "Topological sorting";
    
    protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);


    @Override
    public boolean performCheck(Template aModel, NodeRelations aNodeRelations, CheckReport aCheckReport) {   
        boolean allOK = true;

        // Failures are logged at WARNING when no report receives them, and at FINE otherwise.
        Level level = (aCheckReport == null) ? Level.WARNING : Level.FINE;
        
        // check, if start node has topological id 0
        int startNodeTopoID = aModel.getNodeTopologicalID(aModel.getStartNode().getID());
        if (startNodeTopoID != 0) {
                       	
        	String msg = "ProcModelChecks.TopoStartId";
        	if (aCheckReport != null) {
        		// The affected element names the start node's "topologicalID" attribute, not just
        		// the node.
        		URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(aCheckReport.getBase(), aModel.getStartNode(), "topologicalID") };
        		LocalisedCheckReport.addLocalisedReportEntry(aCheckReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(startNodeTopoID));
        	}
        	
        	msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), aCheckReport, NonLocalisedString.nonLoc(startNodeTopoID) );
        	logger.log(level, msg );
            // The start-node failure does not stop the remaining checks.
            allOK = false;
        }
        int endNodeTopoID = aModel.getNodeTopologicalID(aModel.getEndNode().getID());
        // With 5 nodes this is 4, the value the end node must hold for the comparison below to
        // pass.
        int numberOfNodes = aModel.getNodes().size()-1;
        // check, if end node has the highest topological id
        if (endNodeTopoID != numberOfNodes) {
        	
        	String msg = "ProcModelChecks.TopoEndIdUnequal";
        	if (aCheckReport != null) {
        		URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(aCheckReport.getBase(), aModel.getEndNode(), "topologicalID") };
        		// The entry carries both the actual and the expected end ID.
        		LocalisedCheckReport.addLocalisedReportEntry(aCheckReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements , msg, GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(endNodeTopoID), NonLocalisedString.nonLoc(numberOfNodes) );
        	}
        	
        	msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), aCheckReport, NonLocalisedString.nonLoc(endNodeTopoID), NonLocalisedString.nonLoc(numberOfNodes));
        	logger.log(level, msg );
            allOK = false;
        }

        // for each node, look at outgoing control edges: topological ids of successors > id of current node
        for (Node node : aModel.getNodes()) {
        	
            int nodeID = node.getID();
            int topoID = aModel.getNodeTopologicalID(nodeID);
            
            /*
             * Check that all successor nodes A in the control flow have a greater topological id than the current node
             */
           
            for (int succ : aModel.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL)) {
                // The successor's ID is read by node ID, in the same way as the current node's.
                int succTopoID = aModel.getNodeTopologicalID(succ);
                // Equal IDs fail too. A node with ID 3 passes with a successor at 4 but fails with
                // one at 3 or lower.
                if (succTopoID <= topoID) {
                	
                	String msg = "ProcModelChecks.TopoSuccIdUnequal";
                	Node successor = aModel.getNode(succ);
                	if (aCheckReport != null) {
                		// The entry points at the successor's "topologicalID" attribute and
                		// carries both nodes and both IDs.
                		URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(aCheckReport.getBase(), successor, "topologicalID") };
                		LocalisedCheckReport.addLocalisedReportEntry(aCheckReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node, successor, NonLocalisedString.nonLoc(topoID), NonLocalisedString.nonLoc(succTopoID));
                	}
                	
                	msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), aCheckReport, node, successor, NonLocalisedString.nonLoc(topoID), NonLocalisedString.nonLoc(succTopoID));
                	logger.log(level, msg );
                    // The loop continues, so every out-of-order control edge is reported.
                    allOK = false;
                }
            }
        }
        
    	// The summary goes to FINER on success and FINE on failure, after all individual failures
    	// are logged.
    	if (allOK) {
    		logger.finer(CHECK_ID+" ok.");
    	} else {
    		logger.fine(CHECK_ID+" not ok.");
    	}
        return allOK;
    }
}
