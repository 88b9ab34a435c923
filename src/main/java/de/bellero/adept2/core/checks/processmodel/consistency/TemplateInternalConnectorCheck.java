/*
 * Checks, for every node of a process template and each access type, that the connectors tied to
 * the node's data elements are valid, and that its disabled-connector list fits the node.
 * performCheck walks the nodes and access types and first hands each pair to checkConnectors. It
 * then checks the disabled list itself. One set of used connector IDs is made per node and shared
 * across all of that node's access types. Every failure clears the result flag, adds a localised
 * FAILURE entry when a report is given, and is always logged. Nothing stops early, so one pass
 * reports every problem.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * This check checks the template internal connector consistency.
 */
public class TemplateInternalConnectorCheck implements ProcessTemplateCheck {

    /**
     * Identifier passed with every report entry this check writes.
     */
    private static final String CHECK_ID = "Template-internal connector consistency check.";
    
    /**
     * The logger is keyed by the ProcessTemplateCheck interface, not by this class.
     */
    protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

    @Override
    public boolean performCheck(Template aModel, NodeRelations aNodeRelations, CheckReport aCheckReport) {

        boolean allOK = true;

        // Without a report the log line is the only trace of a failure, so it is logged at
        // WARNING. With a report the entry records it, so the log line drops to FINE.
        Level level = (aCheckReport == null) ? Level.WARNING : Level.FINE;
        
        // get all nodes
        for (Node node : aModel.getNodes()) {
            
            // for each node, check the connectors of every access type; connector IDs must be unique per node
            Set<Integer> usedConnectorIDs = new HashSet<Integer>();
            // The used-ID set is made outside this loop, so one connector ID used under two access
            // types of the same node counts as a duplicate.
            for (AccessType accessType : ActivityConstants.AccessType.values()) {
                
                // A false result only lowers the flag, and the disabled-list check below still
                // runs for this access type.
                if( !checkConnectors(aCheckReport, aModel, node, accessType, usedConnectorIDs) )
                    allOK = false;
                
                // disabled connectors may only contain existing connectors
                int[] disabledConnectors = aModel.getDisabledConnectors(node.getID(), accessType);
                // With an executable, each disabled ID must be a value in this access type's
                // connector mapping. For example, with mapping {"in"→3} and disabled [3, 5], only
                // 5 is reported.
                if(node.getExecutableBusinessProcess() != null) {
	                for( int disabledConnectorID : disabledConnectors) {
	                    // The mapping is looked up again for each disabled ID, and containsValue
	                    // scans its values rather than its keys.
	                    Map<String, Integer> connectorMapping = node.getConnectorMapping( accessType );
	                    if(!connectorMapping.containsValue(disabledConnectorID)) {
	                    	
	                    	allOK = false;
	                    	
	                    	String msg = "ProcModelChecks.DisabledConnId";
	                    	if (aCheckReport != null) {
	                    		// The affected element is the node's identifier, built from the
	                    		// report's base URI.
	                    		URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(aCheckReport.getBase(), node) };
	                    		LocalisedCheckReport.addLocalisedReportEntry(aCheckReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(disabledConnectorID));
	                    	}
	                
	                    	// The message is built and logged even when there is no report, using
	                    	// Locale.ROOT for the log text.
	                    	msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), aCheckReport, node, NonLocalisedString.nonLoc(disabledConnectorID ));
	                    	logger.log(level, msg );
	                    }
	                }
                } else if(disabledConnectors.length != 0) {
                	// Without an executable, any non-empty disabled list fails. The failure is
                	// reported once per node and access type, without listing the IDs.
                	allOK = false;
                	
                	String msg = "ProcModelChecks.DisabledConnIds";
                	if (aCheckReport != null) {
                		URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(aCheckReport.getBase(), node) };
                		LocalisedCheckReport.addLocalisedReportEntry(aCheckReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node);
                	}
                	
                	msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), aCheckReport, node);
                	logger.log(level, msg );
                }
            }
        }
        return allOK;
    }
    
    /**
     * For each data element linked to aNode under aType, looks up its connector and applies three
     * rules: no reuse within the node, presence in the mapping, and not disabled. It adds every
     * connector to aUsedConnectorIDs, which the caller reuses for the node's other access types,
     * and returns false if any rule failed.
     */
    private boolean checkConnectors(CheckReport aCheckReport, Template aModel, Node aNode, AccessType aType, Set<Integer> aUsedConnectorIDs) {
        boolean allOK = true;

        Level level = (aCheckReport == null) ? Level.WARNING : Level.FINE;
        
        int nodeID = aNode.getID(); 
        
        // The disabled list is fetched once and reused for every data element below.
        int[] disabledConnectors = aModel.getDisabledConnectors(nodeID, aType);
        for( int dataElementID : aModel.getDataElementsForNode(nodeID, aType)) {
            // grab the connector for the data element
            int connectorID = aModel.getConnector(nodeID, dataElementID, aType);
            // The check runs before the add on the next statement. If elements 7 and 9 both use
            // connector 2, the first adds 2 and the second is reported; a third reuse is reported
            // again.
            if(aUsedConnectorIDs.contains(connectorID)) {
            	
            	allOK = false;
            	
               	String msg = "ProcModelChecks.DuplConnId";
           		if (aCheckReport != null) {
           			URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(aCheckReport.getBase(), aNode) };
           			LocalisedCheckReport.addLocalisedReportEntry(aCheckReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), aNode, NonLocalisedString.nonLoc(connectorID));
           		}
            	
           		msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), aCheckReport, aNode, NonLocalisedString.nonLoc(connectorID) );
           		logger.log(level, msg );
            }
            aUsedConnectorIDs.add(connectorID);
            
            // connector must be contained in the connector mapping of the node
            if(aNode.getExecutableBusinessProcess() != null) {
	            // The mapping and disabled checks run only for nodes with an executable business
	            // process.
	            Map<String, Integer> connectorMapping = aNode.getConnectorMapping( aType );
	            if(!connectorMapping.containsValue(connectorID)) {
	            	
	            	allOK = false;
	            	
	            	String msg = "ProcModelChecks.EdgeConnNotExist";
	               	if (aCheckReport != null) {
	               		URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(aCheckReport.getBase(), aNode) };
	               		LocalisedCheckReport.addLocalisedReportEntry(aCheckReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), aNode, NonLocalisedString.nonLoc(connectorID));
	               	}
	            	
	               	msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), aCheckReport, aNode, NonLocalisedString.nonLoc(connectorID));
	            	logger.log(level, msg );
	            }
            
	            // This is a linear scan, so an ID listed twice as disabled produces two reports
	            // for the same connector.
	            for( int disabledConnectorID : disabledConnectors) {
	                // If id of connector id is disabled for the node, we found a conflict!
	                if(connectorID == disabledConnectorID) {
	                	allOK = false;
	                	
	                	String msg = "ProcModelChecks.EdgeConnDisabled";
	                	if (aCheckReport != null) {
	                		URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(aCheckReport.getBase(), aNode) };
	                		LocalisedCheckReport.addLocalisedReportEntry(aCheckReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), aNode, NonLocalisedString.nonLoc(connectorID));
	                	}
	                	
	                	msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), aCheckReport, aNode, NonLocalisedString.nonLoc(connectorID) );
	                	logger.log(level, msg );
	                }
	            }
            }
        }
        return allOK;
    }    
}
