/*
 * Removes a split node and its matching join node when only one branch runs between them, either
 * in a process template or in a running instance. The isPossible overloads check, in order, that
 * both nodes exist, that the node types are a split kind and a join kind, that the join is the
 * split's corresponding block node and that the split has exactly one control successor. The
 * instance overloads first check the join's node state and then reuse the template checks.
 * performOperation deletes both nodes through DeleteNode and, when an UpdateManager is given,
 * fires change events for neighbouring nodes and touched data elements.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * The change operation DeleteBorderNodes.
 */
public class DeleteBorderNodes {

	/** The logger. */
	protected static final Logger logger = LoggerTools.getLogger( DeleteBorderNodes.class );

	/**
	 * Check name passed with every report entry written by this class.
	 */
	private static final String			CHECK_ID			= "Delete Border Nodes";


	/**
	 * Same checks without a report, so a failure only shows as false.
	 */
	public static boolean isPossible( Template template, Node split_node, Node join_node ) {
		return isPossible( template, split_node, join_node, (CheckReport) null );
	}

	/**
	 * Each failed check adds one report entry and returns at once, so one call adds at most one
	 * entry.
	 */
	public static boolean isPossible( Template template, Node split_node, Node join_node, CheckReport report ) {
		// Are the necessary arguments existing?
		if ( !DeleteBorderNodes.enoughParameter( split_node, join_node, template, report ) )
			return false;

		// Is split_node an and-, xor-, deferred xor-split or a start loop node?
		if ( (ProcessConstants.NodeType.NT_AND_SPLIT != template.getNodeType( split_node.getID() ))
				&& (ProcessConstants.NodeType.NT_XOR_SPLIT != template.getNodeType( split_node.getID() ))
				&& (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT != template.getNodeType( split_node.getID() ))
				&& (ProcessConstants.NodeType.NT_STARTLOOP != template.getNodeType( split_node.getID() ))) {

			if ( report != null ) {
				// The issue URI points at the split node's NodeType property, so the failure is
				// attached to that attribute.
				URI[] issues = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier( report.getBase(), split_node, "NodeType" )};
				LocalisedCheckReport.addLocalisedReportEntry( report,
						CHECK_ID,
						ResultType.FAILURE,
						issues,
						"ChangeOp.NodeTypeNoSplit",
						GlobalMessagesLoader.getProvider(),
						split_node );
			}
			return false;
		}

		// Is join_node an and- or xor-join or an end loop node?
		if ( (!template.getNodeType( join_node.getID() ).equals( ProcessConstants.NodeType.NT_AND_JOIN ))
				&& (!template.getNodeType( join_node.getID() ).equals( ProcessConstants.NodeType.NT_XOR_JOIN ))
				&& (!template.getNodeType( join_node.getID() ).equals( ProcessConstants.NodeType.NT_ENDLOOP )) ) {
			if ( report != null ) {
				URI[] issues = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier( report.getBase(), join_node, "NodeType" )};
				LocalisedCheckReport.addLocalisedReportEntry( report,
						CHECK_ID,
						ResultType.FAILURE,
						issues,
						"ChangeOp.NodeTypeNoJoin",
						GlobalMessagesLoader.getProvider(),
						join_node );
			}
			return false;
		}

		// Split and join node end the block?
		if ( template.getNodeCorrespondingBlockNodeID( split_node.getID() ) != join_node.getID() ) {
			if ( report != null ) {
				URI[] issues = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier( report.getBase(), split_node ),
						ProcessElementIdentifierTools.getNodeIdentifier( report.getBase(), join_node )};
				LocalisedCheckReport.addLocalisedReportEntry( report,
						CHECK_ID,
						ResultType.FAILURE,
						issues,
						"ChangeOp.SplitJoinNodeUnequal",
						GlobalMessagesLoader.getProvider(),
						split_node,
						join_node );
			}
			return false;
		}

		// Are the split and join node only connected through one branch?
		int branchcount = template.getSuccByEdgeType( split_node.getID(), EdgeType.ET_CONTROL ).length;

		// Counts the split's outgoing control edges, e.g. an AND split with two parallel branches
		// gives 2 and is rejected; only a single-branch block passes.
		if ( branchcount != 1 ) {
			if ( report != null ) {
				URI[] issues = new URI[]{ProcessElementIdentifierTools.getBranchIdentifier( report.getBase(), split_node, join_node )};
				LocalisedCheckReport.addLocalisedReportEntry( report,
						CHECK_ID,
						ResultType.FAILURE,
						issues,
						"ChangeOp.MultiBranches",
						GlobalMessagesLoader.getProvider(),
						split_node,
						join_node );
			}
			return false;
		}

		return true;
	}

	public static boolean isPossible( ChangeableInstance instance, Node split_node, Node join_node ) {
		return isPossible( instance, split_node, join_node, (CheckReport) null );
	}

	/**
	 * Node existence is checked against the instance's template, and the join must be in
	 * NS_ACTIVATED, NS_ACTIVATED_SUPPR or NS_NOT_ACTIVATED; any other state fails and its value is
	 * put into the message.
	 */
	public static boolean isPossible( ChangeableInstance instance, Node split_node, Node join_node, CheckReport report ) {
		// Are the necessary arguments existing?
		if ( !DeleteBorderNodes.enoughParameter( split_node, join_node, instance.getTemplate(), report ) )
			return false;

		// Is nodestate of join_node ok?
		if ( instance.getNodeState( join_node.getID() ) == ProcessConstants.NodeState.NS_ACTIVATED ||
				instance.getNodeState( join_node.getID() ) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR ||
				instance.getNodeState( join_node.getID() ) == ProcessConstants.NodeState.NS_NOT_ACTIVATED ) {
		} else {
			if ( report != null ) {
				URI[] issues = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier( report.getBase(), join_node, "NodeState" )};
				LocalisedCheckReport.addLocalisedReportEntry( report,
						CHECK_ID,
						ResultType.FAILURE,
						issues,
						"ChangeOp.WrongJoinNodeState",
						GlobalMessagesLoader.getProvider(),
						join_node,
						NonLocalisedString.nonLoc( instance.getNodeState( join_node.getID() ) ) );
			}
			return false;
		}

		// the remaining checks are the same as for the template
		Template template = instance.getTemplate();
		// The same report is passed on, so template-level failures land next to the state check.
		return isPossible( template, split_node, join_node, report );
	}

	/**
	 * With no UpdateManager, no change events are fired.
	 */
	public static void performOperation( SessionToken session, ChangeableTemplate template, Node split_node, Node join_node ) {
		performOperation( session, template, split_node, join_node, null );
	}

	public static void performOperation( SessionToken session, ChangeableTemplate template, Node split_node, Node join_node,
			UpdateManager mgr ) {
		// The cast selects the protected ChangePrimitives overload instead of calling this method
		// again.
		performOperation( session, (ChangePrimitives) template, split_node, join_node, mgr );
	}

	public static void performOperation( SessionToken session, ChangeableInstance instance, Node split_node, Node join_node ) {
		performOperation( session, instance, split_node, join_node, null );
	}

	public static void performOperation( SessionToken session, ChangeableInstance instance, Node split_node, Node join_node,
			UpdateManager mgr ) {

		performOperation( session, (ChangePrimitives) instance, split_node, join_node, mgr );
	}

	/**
	 * Runs none of the isPossible checks itself; reading split_succs[0] and join_preds[0] later
	 * relies on the single-branch shape those checks test for.
	 */
	@SuppressWarnings( "all" )
	protected static void performOperation( SessionToken session, ChangePrimitives processGraph, Node split_node, Node join_node,
			UpdateManager mgr ) {

		// determine template
		Template template;
		// An instance's structure is read from its template; otherwise processGraph is itself the
		// template.
		if ( processGraph instanceof ChangeableInstance ) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		// store information for fast recreation

		int my_branch_id = template.getNodeBranchID( split_node.getID() );
		// The branch id and split node id are read now because both nodes are deleted before they
		// are written back onto the inner branch.
		int node_split_node_id = template.getNodeSplitNodeID( split_node.getID() );

		// Pre-determination of edges
		int[] split_succs = template.getSuccByEdgeType( split_node.getID(), EdgeType.ET_CONTROL );
		// Neighbours are taken before deletion, while the split and join still exist in the
		// template.
		int[] join_preds = template.getPredByEdgeType( join_node.getID(), EdgeType.ET_CONTROL );

		// store if previously planed edges were or not
		boolean edges_exists = false;
		// edges_exists ends up true only when getEdge finds no direct control edge from split to
		// join.
		if ( template.getEdge( split_node.getID(), join_node.getID(), EdgeType.ET_CONTROL ) == null )
			edges_exists = true;

		// store update manager information
		int[] predNodes = new int[0];
		int[] succNodes = new int[0];
		List<DataElementUpdate> correspUpdates = new ArrayList<DataElementUpdate>();
		int[] join_pred = new int[0];
		int[] join_succ = new int[0];
		// Integer.MIN_VALUE means no closest visible successor was found, and the later event for
		// it is skipped.
		int processedNode = Integer.MIN_VALUE;

		if ( null != mgr ) {
			// Predecessors and successors over both control and sync edges are gathered only when
			// a manager is given, since they are used only for events.
			predNodes = template.getPredByEdgeType( split_node.getID(), EdgeType.ET_CONTROL, EdgeType.ET_SYNC );
			succNodes = template.getSuccByEdgeType( join_node.getID(), EdgeType.ET_CONTROL, EdgeType.ET_SYNC );

			// set user attributed for maybe changed node
			if ( "invisible".equals( template.getNode( succNodes[0] ).getUserAttributeValue( "VISIBILITY" ) ) ) {
				// If the join's first successor has the VISIBILITY user attribute "invisible", its
				// closest visible successor is also notified with NODE_IN_EDGES after the
				// deletion.
				processedNode = ChangeOperationTools.getClosestVisibleSucc( template, succNodes[0] );
			}

			// Maps each access type to the matching data element property; an unmatched value
			// throws AssertionError.
			for ( AccessType accessType : AccessType.values() ) {

				// determine the necessary property
				UpdateManager.DataElementProperties property;
				switch ( accessType ) {
					case READ:
						property = UpdateManager.DataElementProperties.DE_READERS;
						break;
					case WRITE:
						property = UpdateManager.DataElementProperties.DE_WRITERS;
						break;
					case SYSTEM_READ:
						property = UpdateManager.DataElementProperties.DE_SYSTEM_READERS;
						break;
					case SYSTEM_WRITE:
						property = UpdateManager.DataElementProperties.DE_SYSTEM_WRITERS;
						break;
					default:
						throw new AssertionError( "An unknown access type was found!" );
				}

				// add data association for split node
				for ( int correspDataElement : template.getDataElementsForNode( split_node.getID(), accessType ) ) {
					// One entry is added per data element and access type, so an element used by
					// both nodes is listed, and later fired, twice.
					correspUpdates.add( new DataElementUpdate( template.getDataElement( correspDataElement ), property ) );
				}

				// add data association for join node
				for ( int correspDataElement : template.getDataElementsForNode( join_node.getID(), accessType ) ) {
					correspUpdates.add( new DataElementUpdate( template.getDataElement( correspDataElement ), property ) );
				}
			}

			// update information about pre and order nodes, if the join node will be inserted
			// between the split and join node in the next step
			if ( edges_exists ) {

				// join_pred holds the join's predecessors and join_succ the split's successors,
				// i.e. the nodes at the ends of the inner branch, which get new edges.
				join_pred = template.getPredByEdgeType( join_node.getID(), EdgeType.ET_CONTROL, EdgeType.ET_SYNC );
				join_succ = template.getSuccByEdgeType( split_node.getID(), EdgeType.ET_CONTROL, EdgeType.ET_SYNC );

			}
		}

		logger.info( "calling ChangeOperation DeleteNode" );
		// The split is deleted first and then the join; each node type is read from the template
		// just before its deletion.
		DeleteNode.performOperation( session, processGraph, split_node, template.getNodeType( split_node.getID() ), null );

		logger.info( "calling ChangeOperation DeleteNode" );
		DeleteNode.performOperation( session, processGraph, join_node, template.getNodeType( join_node.getID() ), null );

		if ( edges_exists ) {
			logger.info( "calling set branch id" );
			// The inner branch from split_succs[0] to join_preds[0] is given the split's former
			// branch id and split node id, moving its nodes into the enclosing block.
			processGraph.setBranchID( split_succs[0], join_preds[0], false, my_branch_id );
			logger.info( "calling set split node id" );
			processGraph.setSplitNodeID( split_succs[0], join_preds[0], node_split_node_id );
		}

		// Events fire only after all graph changes, so listeners see the final structure.
		if ( null != mgr ) {

			// property change for the pre nodes
			for ( int pred : predNodes )
				mgr.firePropertyChange( template.getNode( pred ), UpdateManager.NodeProperties.NODE_OUT_EDGES );
			// property change for the maybe invisible node
			if ( Integer.MIN_VALUE != processedNode )
				mgr.firePropertyChange( template.getNode( processedNode ), UpdateManager.NodeProperties.NODE_IN_EDGES );
			// property change for the post nodes
			for ( int succ : succNodes )
				mgr.firePropertyChange( template.getNode( succ ), UpdateManager.NodeProperties.NODE_IN_EDGES );

			// property changes for the data elements accessed by split and join node
			for ( DataElementUpdate change : correspUpdates )
				mgr.firePropertyChange( change.dataElement, change.property );

			// additional changes, because deleting and inserting is required
			if ( edges_exists ) {
				// The boundary nodes of the inner branch are notified, since their edges were
				// rebuilt when the border nodes were removed.
				for ( int succ : join_succ )
					mgr.firePropertyChange( template.getNode( succ ), UpdateManager.NodeProperties.NODE_IN_EDGES );
				for ( int pred : join_pred )
					mgr.firePropertyChange( template.getNode( pred ), UpdateManager.NodeProperties.NODE_OUT_EDGES );
			}

		}
	}

	/**
	 * Checks that split and join node are given and contained in the template.
	 */
	private static boolean enoughParameter( Node split_node, Node join_node, Template tc, CheckReport report ) {
		// The null test comes first so the getID calls below are never made on a null node.
		if ( (null == split_node) || (null == join_node) ) {
			if ( null != report )
				LocalisedCheckReport.addLocalisedReportEntry( report,
						CHECK_ID,
						ResultType.FAILURE,
						new URI[0],
						"ChangeOp.StartEndLoopReq",
						GlobalMessagesLoader.getProvider() );
			return false; }

		// Both nodes are looked up by id in tc, and the failure entry carries both ids as plain
		// strings.
		if ( (null == tc.getNode( split_node.getID() )) || (null == tc.getNode( join_node.getID() )) ) {
			if ( null != report )
				LocalisedCheckReport.addLocalisedReportEntry( report,
						CHECK_ID,
						ResultType.FAILURE,
						new URI[0],
						"ChangeOp.TemplNotContainNodes",
						GlobalMessagesLoader.getProvider(),
						NonLocalisedString.nonLoc( split_node.getID() ),
						NonLocalisedString.nonLoc( join_node.getID() ) );
			return false; }
		return true;
	}

	/**
	 * Pairs a data element with the property whose change event must fire; pairs are collected
	 * before deletion and fired afterwards.
	 */
	private static class DataElementUpdate {
		public final DataElement							dataElement;
		public final UpdateManager.DataElementProperties	property;

		public DataElementUpdate( DataElement dataElement, UpdateManager.DataElementProperties property ) {
			this.dataElement = dataElement;
			this.property = property;
		}
	}
}
