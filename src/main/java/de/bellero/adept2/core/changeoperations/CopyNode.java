/*
 * Copies a node of type NT_NORMAL from a source process graph (template or instance) into a target
 * graph, placing it between a predecessor and a successor that a control edge joins directly. The
 * isPossible overloads validate first: enoughParameter checks that the nodes exist, then the node
 * type and the control edge are checked, and the instance variants also check the successor's
 * state before delegating to the template check. The performOperation overloads all lead into the
 * protected ChangePrimitives version, which does not repeat these checks, so callers are expected
 * to run isPossible first. That version inserts the node via InsertNode, copies disabled
 * connectors, and recreates data edges via InsertDataEdge only when source and target templates
 * share an ID. Failures go to an optional CheckReport under CHECK_ID, and a null report just
 * yields false.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.Map;

import nl.GlobalMessagesLoader;

public class CopyNode
{
	private static final String	MY_INSTANCE_NAME	= "CopyNode";
	/**
	 * Check identifier attached to every report entry this class writes, so all copy failures are
	 * grouped under one check.
	 */
	private static final String	CHECK_ID			= "Copy Node";

	/**
	 * Passes a null report, so a failure only shows up as the false result.
	 */
	public static boolean isPossible( Template sourceTemplate, Template targetTemplate, int nodeToCopyID, int predID, int succID )
	{
		return isPossible( sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, null );
	}

	/**
	 * Runs in a fixed order: existence first via enoughParameter, so getNodeType and getEdge are
	 * never asked about missing nodes; then the node type; then the edge. Returns false at the
	 * first failure, so a report holds at most one entry from this method.
	 */
	public static boolean isPossible( Template sourceTemplate, Template targetTemplate, int nodeToCopyID, int predID, int succID,
			CheckReport checkReport )
	{
		if( !enoughParameter( sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, checkReport ) )
			return false;

		NodeType nodeType = sourceTemplate.getNodeType( nodeToCopyID );
		if( nodeType != NodeType.NT_NORMAL )
		{
			if( checkReport != null )
			{
				Node node = sourceTemplate.getNode( nodeToCopyID );
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.WrongCopyNodeType", GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc( nodeType ) );
			}
			return false;
		}

		// Only a direct ET_CONTROL edge from pred to succ qualifies; for example, predID 3 and
		// succID 5 with no control edge 3→5 gives "ChangeOp.SuccNoInsert" and false, even if 5 is
		// reachable from 3 through other nodes.
		if( targetTemplate.getEdge( predID, succID, EdgeType.ET_CONTROL ) == null )
		{

			if( checkReport != null )
			{
				Node succNode = targetTemplate.getNode( succID );
				Node predNode = targetTemplate.getNode( predID );

				URI[] affectedElements = new URI[] {
					ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), predNode ),
					ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), succNode ) };
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.SuccNoInsert", GlobalMessagesLoader.getProvider(), succNode, predNode );
			}
			return false;
		}

		return true;
	}

	public static boolean isPossible( ChangeableInstance sourceInstance, Instance targetInstance, int nodeToCopyID, int predID, int succID )
	{
		return isPossible( sourceInstance, targetInstance, nodeToCopyID, predID, succID, null );
	}

	/**
	 * Both instances are reduced to their templates for the structural checks, and the state check
	 * reads only targetInstance; sourceInstance contributes nothing beyond its template.
	 */
	public static boolean isPossible( ChangeableInstance sourceInstance, Instance targetInstance, int nodeToCopyID, int predID, int succID,
			CheckReport checkReport )
	{
		Template sourceTemplate = sourceInstance.getTemplate();
		Template targetTemplate = targetInstance.getTemplate();

		if( !enoughParameter( sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, checkReport ) )
			return false;

		// The successor must be in NS_ACTIVATED, NS_ACTIVATED_SUPPR or NS_NOT_ACTIVATED; any other
		// state is rejected, and its name is put into the report message.
		if( !(targetInstance.getNodeState( succID ) == NodeState.NS_ACTIVATED
				|| targetInstance.getNodeState( succID ) == NodeState.NS_ACTIVATED_SUPPR
				|| targetInstance.getNodeState( succID ) == NodeState.NS_NOT_ACTIVATED) )
		{
			if( checkReport != null )
			{
				Node succNode = targetTemplate.getNode( succID );
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), succNode ) };
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.WrongSuccState", GlobalMessagesLoader.getProvider(), succNode, NonLocalisedString.nonLoc( targetInstance
								.getNodeState( succID ) ) );
			}
			return false;
		}

		// Delegates to the template overload, which calls enoughParameter again; the repeat is
		// harmless because both calls see the same templates.
		return isPossible( sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, checkReport );
	}

	/**
	 * Checks if a node can be copied.
	 * 
	 * A node is valid if it is present in the template and if it's type is NodeType.NT_NORMAL.
	 * 
	 * @param instance
	 *            The instance containing the node
	 * @param nodeToCopyID
	 *            The ID of the node to be copied
	 * @param checkReport
	 *            The CheckReport to write to
	 * @return true if and only if the node can be copied
	 */
	public static boolean isValidNodeToCopy( ChangeableInstance instance, int nodeToCopyID, CheckReport checkReport )
	{
		// Checks only the instance's template, so no node state is involved.
		return isValidNodeToCopy( instance.getTemplate(), nodeToCopyID, checkReport );
	}

	/**
	 * Checks if a node can be copied.
	 * 
	 * A node is valid if it is present in the template and if it's type is NodeType.NT_NORMAL.
	 * 
	 * @param template
	 *            Template containing the node
	 * @param nodeToCopyID
	 *            The ID of the node to be copied
	 * @param checkReport
	 *            The CheckReport to write to
	 * @return true if and only if the node can be copied
	 */
	public static boolean isValidNodeToCopy( Template template, int nodeToCopyID, CheckReport checkReport )
	{
		if( template.getNode( nodeToCopyID ) == null )
		{
			if( checkReport != null )
			{
				// The node does not exist, so no identifier can be built and the affected-elements
				// array is empty; the ID goes into the message instead.
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
						"ChangeOp.TemplNotContainNode", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc( nodeToCopyID ) );
			}
			return false;
		}

		// not allowed to copy non-normal nodes
		NodeType nodeType = template.getNodeType( nodeToCopyID );
		if( nodeType != NodeType.NT_NORMAL )
		{
			if( checkReport != null )
			{
				Node node = template.getNode( nodeToCopyID );
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.WrongCopyNodeType", GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc( nodeType ) );
			}
			return false;
		}

		return true;
	}

	/**
	 * A null UpdateManager means no change events are fired for this copy.
	 */
	public static int performOperation( SessionToken session, ChangeableTemplate sourceTemplate, ChangeableTemplate targetTemplate,
			int nodeToCopyID, int predID, int succID )
	{
		return performOperation( session, sourceTemplate, targetTemplate, nodeToCopyID, predID, succID, null );
	}

	public static int performOperation( SessionToken session, ChangeableTemplate sourceTemplate, ChangeableTemplate targetTemplate,
			int nodeToCopyID, int predID, int succID, UpdateManager updateManager )
	{
		// The casts select the protected ChangePrimitives overload rather than calling this method
		// again.
		return performOperation( session, (ChangePrimitives) sourceTemplate, (ChangePrimitives) targetTemplate, nodeToCopyID, predID, succID,
				updateManager );
	}

	public static int performOperation( SessionToken session, ChangeableInstance sourceInstance, ChangeableInstance targetInstance,
			int nodeToCopyID, int predID, int succID )
	{
		return performOperation( session, sourceInstance, targetInstance, nodeToCopyID, predID, succID, null );
	}

	public static int performOperation( SessionToken session, ChangeableInstance sourceInstance, ChangeableInstance targetInstance,
			int nodeToCopyID, int predID, int succID, UpdateManager updateManager )
	{
		// Insertion and data-edge copying happen first; the state fix below runs on the already
		// modified target instance.
		int nodeID = performOperation( session, (ChangePrimitives) sourceInstance, (ChangePrimitives) targetInstance, nodeToCopyID, predID,
				succID, updateManager );

		// The successor now follows the new node rather than pred. So if pred is NS_COMPLETED or
		// NS_ENQUIRED, succ is reset to NS_NOT_ACTIVATED; for any other pred state succ is left
		// unchanged.
		if( targetInstance.getNodeState( predID ) == NodeState.NS_COMPLETED || targetInstance.getNodeState( predID ) == NodeState.NS_ENQUIRED )
		{

			targetInstance.setNodeState( succID, NodeState.NS_NOT_ACTIVATED );

			if( updateManager != null )
			{
				// The event is only a notification; the state change above happens whether or not
				// an UpdateManager is given.
				ChangeOperationTools.fireNodeStateChangedEvent( updateManager, targetInstance, targetInstance.getTemplate().getNode( succID ) );
			}
		}
		return nodeID;
	}

	protected static int performOperation( SessionToken session, ChangePrimitives sourceProcessGraph, ChangePrimitives targetProcessGraph,
			int nodeToCopyID, int predID, int succID, UpdateManager updateManager )
	{
		Template sourceTemplate;
		// An instance graph is reduced to its template so that nodes and data elements are read
		// from the template in both cases.
		if( sourceProcessGraph instanceof ChangeableInstance )
		{
			sourceTemplate = ((ChangeableInstance) sourceProcessGraph).getTemplate();
		}
		else
		{
			sourceTemplate = (ChangeableTemplate) sourceProcessGraph;
		}
		Template targetTemplate;
		if( targetProcessGraph instanceof ChangeableInstance )
		{
			targetTemplate = ((ChangeableInstance) targetProcessGraph).getTemplate();
		}
		else
		{
			targetTemplate = (ChangeableTemplate) targetProcessGraph;
		}

		// Nodes are looked up without null checks, which relies on enoughParameter having passed
		// for these IDs.
		Node sourceNode = sourceTemplate.getNode( nodeToCopyID );
		Node predNode = targetTemplate.getNode( predID );
		Node succNode = targetTemplate.getNode( succID );

		Node targetNode;
		// insert the node
		if( sourceProcessGraph instanceof ChangeableInstance )
		{
			ChangeableInstance changeableInstance = (ChangeableInstance) targetProcessGraph;

			// InsertNode receives the source Node as a model and returns the new node in the
			// target graph; all later steps work on that returned node.
			targetNode = InsertNode.performOperation( session, changeableInstance, sourceNode, predNode, succNode, updateManager );
		}
		else
		{
			ChangeableTemplate changeableTemplate = (ChangeableTemplate) targetProcessGraph;

			targetNode = InsertNode.performOperation( session, changeableTemplate, sourceNode, predNode, succNode, updateManager );
		}

		// copy disabledConnectors
		for( AccessType accessType : AccessType.values() )
		{
			// Disabled connectors are copied for every AccessType, and this happens even when the
			// node is copied into a different template.
			for( int connectorID : sourceTemplate.getDisabledConnectors( nodeToCopyID, accessType ) )
			{
				targetProcessGraph.addDisabledConnector( targetNode.getID(), connectorID );
			}
		}

		// don't copy data edges or parameter mappings if the node is copied into another
		// template
		if( sourceTemplate.getID().equals( targetTemplate.getID() ) )
		{
			// copy data edges and parameter mappings
			for( AccessType accessType : AccessType.activityRelatedValues() )
			{
				// With an executable business process, each entry of the new node's connector
				// mapping is a parameter name mapped to a connector ID. The parameter is resolved
				// on the new node, and the data element is the source node's element at the same
				// connector ID. Entries whose connector has no data element in the source are
				// skipped.
				if( sourceNode.getExecutableBusinessProcess() != null )
				{
					for( Map.Entry<String, Integer> entry : targetNode.getConnectorMapping( accessType ).entrySet() )
					{
						ProcessModelParameter param = targetNode.getExecutableBusinessProcess().getParameter( entry.getKey(), accessType );
						DataElement de = sourceTemplate.getDataElement( nodeToCopyID, entry.getValue().intValue() );
						if( de != null )
						{
							InsertDataEdge.performOperation( session, targetProcessGraph, targetNode, de, param, entry.getValue().intValue(),
									accessType, updateManager );
						}
					}
				}
				else
				{
					// Without an executable business process, there are no parameters, so each
					// data element of the source node for this access type is linked to the new
					// node directly.
					for( int dataElementID : sourceTemplate.getDataElementsForNode( nodeToCopyID, accessType ) )
					{
						DataElement dataElement = sourceTemplate.getDataElement( dataElementID );
						InsertDataEdge.performOperation( session, targetProcessGraph, targetNode, dataElement, accessType, updateManager );
					}
				}
			}
			// System-related
			for( AccessType accessType : AccessType.systemRelatedValues() )
			{
				// System-related access types always go through the connector mapping with
				// getSystemParameter, whether or not the node has an executable business process.
				for( Map.Entry<String, Integer> entry : targetNode.getConnectorMapping( accessType ).entrySet() )
				{
					ProcessModelParameter param = targetNode.getSystemParameter( entry.getKey(), accessType );
					DataElement de = sourceTemplate.getDataElement( nodeToCopyID, entry.getValue().intValue() );
					if( de != null )
					{
						InsertDataEdge.performOperation( session, targetProcessGraph, targetNode, de, param, entry.getValue().intValue(),
								accessType, updateManager );
					}
				}
			}
		}

		// Returns the new node's ID, which differs from nodeToCopyID; callers need it to refer to
		// the copy.
		return targetNode.getID();
	}

	/**
	 * Checks existence only, not types or edges: the node to copy must be in the source template,
	 * and pred and succ must be in the target template.
	 */
	private static boolean enoughParameter( Template sourceTemplate, Template targetTemplate, int nodeToCopyID, int predID, int succID,
			CheckReport checkReport )
	{
		if( sourceTemplate.getNode( nodeToCopyID ) == null )
		{
			if( checkReport != null )
			{
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
						"ChangeOp.TemplNotContainNode", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc( nodeToCopyID ) );
			}
			return false;
		}

		// One shared message covers both IDs; for example, if pred 3 exists but succ 9 does not,
		// the entry "ChangeOp.TemplNotContainNodes" still names 3 and 9, with no affected-element
		// URIs.
		if( targetTemplate.getNode( predID ) == null || targetTemplate.getNode( succID ) == null )
		{
			if( checkReport != null )
			{
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
						"ChangeOp.TemplNotContainNodes", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc( predID ),
						NonLocalisedString.nonLoc( succID ) );
			}
			return false;
		}
		return true;
	}
}
