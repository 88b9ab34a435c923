package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.EdgeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class ToggleNodeVisibility {

	/** Property name of the node attribute of the user property "VISIBILITY" */
	public static final String PROPERTY_VISIBILITY = "VISIBILITY";
	
	/** Value of the visibility for an invisible node */
	public static final String HIDDEN = "invisible";

	protected static final Logger logger = LoggerTools.getLogger(ToggleNodeVisibility.class);
	
	private static final String CHECK_ID = "Toggle Node Visibility";
	
	public static boolean isPossible(Template template, int nodeID, boolean hidden){
		// A null report means failures are not recorded; only false is returned.
		return isPossible(template, nodeID, hidden, null);
	}

	/**
	 * Checks if it is possible to change the visibility of a node.
	 * @param template {@link Template} to check
	 * @param nodeID ID of the {@link Node} to check
	 * @param hidden whether the node is to be hidden
	 * @param checkReport {@link CheckReport}
	 * @return true if the change can be performed; false otherwise
	 */
	public static boolean isPossible(Template template, int nodeID, boolean hidden, CheckReport checkReport){
		// A null template or an ID with no node in it fails before the node type is read.
		if (!enoughParameter(template, nodeID, checkReport)){
			return false;
		}
		NodeType type = template.getNodeType(nodeID);
		if (NodeType.NT_STARTFLOW == type || NodeType.NT_ENDFLOW == type || NodeType.NT_AND_JOIN == type || NodeType.NT_XOR_JOIN == type || NodeType.NT_ENDLOOP == type){
			//report adding
			if (null != checkReport){
				// The affected element is the node's identifier relative to the report's base.
				URI[] affectedElements = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(nodeID))};
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.NodeVisibleNoChange", GlobalMessagesLoader.getProvider(), template.getNode(nodeID));
			}
			//cannot toggle visibility for the following fixed nodes.
			return false;
		} else if (isInHiddenBlock(template, nodeID)){
			if (null != checkReport){
				URI[] affectedElements = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(nodeID))};
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.NodeVisibleHiddenBlock", GlobalMessagesLoader.getProvider(), template.getNode(nodeID));
			}
			return false;
		}
		return true;
	}

	public static boolean isPossible(ChangeableInstance instance, int nodeID, boolean hidden){
		return isPossible(instance, nodeID, hidden, null);
	}

	/**
	 * Checks if it is possible to change the visibility of a node.
	 * @param instance {@link ChangeableInstance} whose template to check
	 * @param nodeID ID of the {@link Node} to check
	 * @param hidden whether the node is to be hidden
	 * @param checkReport {@link CheckReport}
	 * @return true if the change can be performed; false otherwise
	 */
	public static boolean isPossible(ChangeableInstance instance, int nodeID, boolean hidden, CheckReport checkReport){
		// The check runs against the instance's template, so instance and template follow the same
		// rules.
		return isPossible(instance.getTemplate(), nodeID, hidden, checkReport);
	}
	
	public static void performOperation(ChangeableTemplate template, int nodeID, boolean hidden){
		performOperation(template, nodeID, hidden, null);
	}

	public static void performOperation(ChangeableTemplate template, int nodeID, boolean hidden, UpdateManager um){
		performOperation(template, template.getNode(nodeID), hidden, um);
	}

	public static void performOperation(ChangeableInstance instance, int nodeID, boolean hidden){
		performOperation(instance, nodeID, hidden, null);
	}

	public static void performOperation(ChangeableInstance instance, int nodeID, boolean hidden, UpdateManager um){
		performOperation(instance, instance.getTemplate().getNode(nodeID), hidden, um);
	}

	
	/**
	 * Performs a "toggle node visibility" change on a template or an instance.
	 * @param template template or instance to do the change on
	 * @param node the {@link Node} to hide or show
	 * @param hidden whether the node is to be hidden
	 * @param um {@link UpdateManager}
	 */
	protected static void performOperation(ChangePrimitives template, Node node, boolean hidden, UpdateManager um){
		logger.info("calling change primitive updateUserAttribute");
		if(!hidden){
			// Showing removes the attribute rather than storing a visible value. A node counts as
			// hidden only while its value equals HIDDEN.
			template.removeUserAttribute(node, PROPERTY_VISIBILITY);
		} else {
			template.updateUserAttribute(node, PROPERTY_VISIBILITY, HIDDEN);
		}
		
		// Without an UpdateManager only the attribute changes and no property change is fired.
		if (null != um){
			// Updates are buffered and only fired after everything is collected. Nothing removes
			// duplicates, so the same node or data element can be fired more than once.
			List<NodeUpdate> nodePropertiesChanges = new LinkedList<>();
			List<DataElementUpdate> dataElementPropertiesChanges = new ArrayList<>();
			
			//fetching the template - if the template is actually an instance
			Template rawTemplate = (template instanceof Instance) ? ((ChangeableInstance)template).getTemplate() : (Template)template;
			
			//1. edges of the toggled node
			nodePropertiesChanges.add(new NodeUpdate(node, NodeProperties.NODE_IN_EDGES));
			nodePropertiesChanges.add(new NodeUpdate(node, NodeProperties.NODE_OUT_EDGES));
			
			//2. outgoing edges of the closest visible predecessor
			int predID = ChangeOperationTools.getClosestVisiblePred(rawTemplate, node.getID());
			// The attribute is changed above before any update is collected, so the closest
			// visible predecessor and successor are looked up with the new visibility already in
			// place. predID is used again below for the edge label.
			nodePropertiesChanges.add(new NodeUpdate(rawTemplate.getNode(predID), NodeProperties.NODE_OUT_EDGES));
			
			//3. incoming edges of the closest visible successor
			int succID = ChangeOperationTools.getClosestVisibleSucc(rawTemplate, node.getID());
			nodePropertiesChanges.add(new NodeUpdate(rawTemplate.getNode(succID), NodeProperties.NODE_IN_EDGES));
			
			//4. collect the node and, for a split node, the nodes of its block - check for sync-edges and data dependencies
			//note that nodes hidden themselves or by an ancestor are skipped
			int nodeID = node.getID();
			List<Integer> nodeIDs = new LinkedList<>();
			nodeIDs.add(nodeID);
			NodeType nodeType = rawTemplate.getNodeType(nodeID);
			if (NodeType.NT_AND_SPLIT == nodeType || NodeType.NT_XOR_SPLIT == nodeType || NodeType.NT_DFRD_XOR_SPLIT == nodeType || NodeType.NT_STARTLOOP == nodeType){
				int joinNodeID = rawTemplate.getNodeCorrespondingBlockNodeID(nodeID);
				int[] nodes = ProcessModelTools.getNodesInArea(nodeID, joinNodeID, true, rawTemplate, false);
				
				//add joinNodeID if it is an end_loop
				if (rawTemplate.getNodeType(joinNodeID) == NodeType.NT_ENDLOOP){
					// The end-loop node is not returned by getNodesInArea here, so it is added
					// explicitly; isPossible refuses to toggle an end loop directly, so it only
					// changes together with its start loop. It is added without the visibility
					// checks applied to inner nodes.
					nodeIDs.add(joinNodeID);
				}
				
					//iterate over all nodes
					for (int i=0;i<nodes.length;i++){
						// Inner nodes that are hidden themselves or lie in a hidden sub-block are
						// left out, so their data elements and sync edges are not notified.
						if (!HIDDEN.equals(rawTemplate.getNode(nodes[i]).getUserAttributeValue(PROPERTY_VISIBILITY))
								&& (!isInHiddenBlock(rawTemplate, nodes[i]))){
							nodeIDs.add(nodes[i]);
						}
					}
			}
			
			for (Integer id : nodeIDs){
				for (AccessType accessType : ActivityConstants.AccessType.values()){
					UpdateManager.DataElementProperties prop;
					switch (accessType) {
						case READ:
							prop = UpdateManager.DataElementProperties.DE_READERS;
							break;
						case WRITE:
							prop = UpdateManager.DataElementProperties.DE_WRITERS;
							break;
						case SYSTEM_READ:
							prop = UpdateManager.DataElementProperties.DE_SYSTEM_READERS;
							break;
						case SYSTEM_WRITE:
							prop = UpdateManager.DataElementProperties.DE_SYSTEM_WRITERS;
							break;
						default:
							// Every AccessType value needs a mapping here; a new enum constant
							// without a case fails at runtime.
							throw new AssertionError("An unknown access type was found!");
					}
					// A data element accessed by several collected nodes, or in several ways, gets
					// one update per access.
					for (int accessedDataElement : rawTemplate.getDataElementsForNode(id, accessType)){
						dataElementPropertiesChanges.add(new DataElementUpdate(rawTemplate.getDataElement(accessedDataElement), prop));
					}
				}
			
				for (int sPred : rawTemplate.getPredByEdgeType(id, EdgeType.ET_SYNC)){
					nodePropertiesChanges.add(new NodeUpdate(rawTemplate.getNode(sPred), NodeProperties.NODE_OUT_EDGES));
				}
				for (int sSucc : rawTemplate.getSuccByEdgeType(id, EdgeType.ET_SYNC)){
					nodePropertiesChanges.add(new NodeUpdate(rawTemplate.getNode(sSucc), NodeProperties.NODE_IN_EDGES));
				}
			}
			
			//apply changes
			for (NodeUpdate update : nodePropertiesChanges) um.firePropertyChange(update.node, update.property);
			for (DataElementUpdate update : dataElementPropertiesChanges) um.firePropertyChange(update.dataElement, update.property);
		
			//showing a node: update the label of the control edge from the predecessor into the node's branch
			if (!hidden){
				int branchID = rawTemplate.getNodeBranchID(node.getID());
				// Only the first control edge from the predecessor into the shown node's branch is
				// relabelled; later matches are ignored.
				for (int targetID : rawTemplate.getSuccByEdgeType(predID, EdgeType.ET_CONTROL)){
					if (rawTemplate.getNodeBranchID(targetID) == branchID){
						um.firePropertyChange(rawTemplate.getEdge(predID, targetID, EdgeType.ET_CONTROL), EdgeProperties.EDGE_LABEL);
						break;
					}
				}
			}
		}
	}

	/**
	 * Checks whether a node lies within a block whose split node (or one of its enclosing split nodes) is hidden
	 * @param template {@link Template} to check
	 * @param nodeID ID of the {@link Node} to check
	 * @return true if the node lies within a hidden block; false otherwise
	 */
	public static boolean isInHiddenBlock(Template template, int nodeID){
		int superSplitNodeID = template.getNodeSplitNodeID(nodeID);
		// Integer.MIN_VALUE means there is no enclosing split node, which ends the recursion at
		// the outermost level. For example, with split S2 nested in split S1 and only S1 hidden, a
		// node inside S2 checks S2, then S1, and returns true.
		if (superSplitNodeID == Integer.MIN_VALUE) return false;
		// Only split nodes are inspected; the node's own visibility attribute plays no part here.
		if (HIDDEN.equals(template.getNode(superSplitNodeID).getUserAttributeValue(PROPERTY_VISIBILITY))){
			return true;
		} else {
			return isInHiddenBlock(template, superSplitNodeID);
		}
	}

	/**
	 * Checks for the presence of all needed parameters 
	 * @param template {@link Template} to check by {@link #isPossible}
	 * @param nodeID ID of the {@link Node} to check by {@link #isPossible}
	 * @param report {@link CheckReport}
	 * @return true if both template and node are not null; false otherwise 
	 */
	private static boolean enoughParameter(Template template, int nodeID, CheckReport report){
		if (template == null || template.getNode(nodeID) == null){
			//report adding
			if (null != report){
				// No element URI is given because there is no node to identify.
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, new URI[0], "ChangeOp.NodeVisibleTemplNotContainNode", GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		return true;
	}
	
	/*
	 * private helper class for synchronising changes
	 */
	private static class NodeUpdate{
		final Node node;
		final NodeProperties property;
		
		public NodeUpdate(Node node, NodeProperties property){
			this.node = node;
			this.property = property;
		}
	}
	
	private static class DataElementUpdate{
		final DataElement dataElement;
		final DataElementProperties property;
		
		public DataElementUpdate(DataElement dataElement, DataElementProperties property){
			this.dataElement = dataElement;
			this.property = property;
		}
	}
	
}
