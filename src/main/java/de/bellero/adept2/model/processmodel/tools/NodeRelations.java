package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LoggerTools;

import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class determines relationships between two nodes:
 * NodeRelation 1 before 2.
 */
public class NodeRelations {
	protected final Logger			logger			= LoggerTools.getLogger(this);

	/**
	 * The outer key is the first node ID and the inner key is the second. Missing inner maps are
	 * created in put.
	 */
	private Map<Integer, Map<Integer, NodeRelation>> relations	= new HashMap<Integer, Map<Integer, NodeRelation>>();

	private final Template template;

	/**
	 * Creates a new instance on the given template.
	 * 
	 * @param template
	 *            the template to determine the node relations in
	 */
	public NodeRelations(Template template) {
		this.template = template;
	}

	public enum NodeRelation {
		/**
		 * Node 1 is before node 2 and node 2 is executed.
		 */
		ONE_BEFORE_TWO,
		/**
		 * Node 1 is before node 2 and node 1 is optionally been executed.
		 */
		ONE_OPTIONAL_BEFORE_TWO,
		/**
		 * Node 1 is before node 2 and node 2 is optionally been executed.
		 */
		ONE_BEFORE_TWO_OPTIONAL,
		/**
		 * Node 1 is before node 2 and both nodes are optionally been executed.
		 */
		ONE_OPTIONAL_BEFORE_TWO_OPTIONAL,

		/**
		 * Node 1 and node 2 are in different branches and are formally
		 * exclusive, the first to execute disables the execution of the other.
		 * (XOR-Block)
		 */
		EXCLUSIVE,
		/**
		 * Node 1 and node 2 are in different branches and are formally
		 * parallel, the relative order of execution is unknown. (AND-Block)
		 */
		PARALLEL,
		/**
		 * Node 1 is after node 2.
		 */
		AFTER,
	}

	private void put(int nodeID1, int nodeID2, NodeRelation nodeRelation) {
		Map<Integer, NodeRelation> innerRelation;
		if (!this.relations.containsKey(nodeID1)) {
			innerRelation = new HashMap<Integer, NodeRelation>();
		} else {
			innerRelation = this.relations.get(nodeID1);
		}

		innerRelation.put(nodeID2, nodeRelation);

		this.relations.put(nodeID1, innerRelation);
	}

	/**
	 * Counts every non-identical query; cached counts the cache hits. Both are reported only by
	 * getStatsString.
	 */
	int	requests	= 0;
	int	cached		= 0;

	/**
	 * Gets the relation between the two nodes.
	 * 
	 * @param nodeID1
	 *            first node id
	 * @param nodeID2
	 *            second node id
	 * @return the relation of nodeID1 and nodeID2
	 */
	public NodeRelation getNodeRelation(int nodeID1, int nodeID2) {
		// There is no relation of a node to itself, so this is rejected before any cache lookup.
		if (nodeID1 == nodeID2) {
			throw new IllegalArgumentException(String.format("nodeID1 and nodeID2 must not refer to the same node."));
		}

		this.requests++;

		if (this.relations.containsKey(nodeID1))
			if (this.relations.get(nodeID1).containsKey(nodeID2)) {
				this.cached++;
				return this.relations.get(nodeID1).get(nodeID2);
			}

		NodeRelation otherRelation = null;

		NodeRelation newRelation = null;

		// Each answer is cached for both directions, so later queries for either order are served
		// from the map. Nothing ever removes entries, so the cache reflects the template as it was
		// when first queried.
		boolean node1LessThanNode2 = this.template.getNodeTopologicalID(nodeID1) < this.template.getNodeTopologicalID(nodeID2);

		NodeType nodeType1 = this.template.getNodeType(nodeID1);
		NodeType nodeType2 = this.template.getNodeType(nodeID2);

		int node1BranchID = this.template.getNodeBranchID(nodeID1);
		int node2BranchID = this.template.getNodeBranchID(nodeID2);

		int commonSplitNodeID;
		// A start or end flow node encloses every other node, so it acts as the common split
		// without asking ProcessModelTools.
		if (nodeType1 == NodeType.NT_STARTFLOW || nodeType2 == NodeType.NT_ENDFLOW) {
			commonSplitNodeID = nodeID1;
		} else if (nodeType1 == NodeType.NT_ENDFLOW || nodeType2 == NodeType.NT_STARTFLOW) {
			commonSplitNodeID = nodeID2;
		} else {
			commonSplitNodeID = ProcessModelTools.getCommonSplitNode(this.template, nodeID1, nodeID2);
		}

		// if on the same branch
		if (node1BranchID == node2BranchID) {
			this.logger.finer("Case 0: node1 is on the same branch like node2 ");
			if (node1LessThanNode2) {
				newRelation = NodeRelation.ONE_BEFORE_TWO;
				otherRelation = NodeRelation.AFTER;
			} else {
				newRelation = NodeRelation.AFTER;
				otherRelation = NodeRelation.ONE_BEFORE_TWO;
			}

			// if node1 is part of node2's branch
		} else if (nodeIsPartOfBranch(nodeID1, node2BranchID)) {
			this.logger.finer("Case 1: node 1 is part of node 2's branch");
			boolean nodeIsExecutedOptional = nodeIsExecutedOptionalToBranch(nodeID1, node2BranchID);

			if (node1LessThanNode2) {
				if (nodeIsExecutedOptional) {
					newRelation = NodeRelation.ONE_OPTIONAL_BEFORE_TWO;
				} else {
					newRelation = NodeRelation.ONE_BEFORE_TWO;
				}

				otherRelation = NodeRelation.AFTER;
			} else {
				newRelation = NodeRelation.AFTER;

				if (nodeIsExecutedOptional) {
					otherRelation = NodeRelation.ONE_BEFORE_TWO_OPTIONAL;
				} else {
					otherRelation = NodeRelation.ONE_BEFORE_TWO;
				}
			}

			// if node2 is part of node1's branch
		} else if (nodeIsPartOfBranch(nodeID2, node1BranchID)) {
			this.logger.finer("Case 2: node 2 is part of node ones branch");
			boolean nodeIsExecutedOptional = nodeIsExecutedOptionalToBranch(nodeID2, node1BranchID);

			if (node1LessThanNode2) {
				if (nodeIsExecutedOptional) {
					newRelation = NodeRelation.ONE_BEFORE_TWO_OPTIONAL;
				} else {
					newRelation = NodeRelation.ONE_BEFORE_TWO;
				}

				otherRelation = NodeRelation.AFTER;
			} else {
				newRelation = NodeRelation.AFTER;

				if (nodeIsExecutedOptional) {
					otherRelation = NodeRelation.ONE_OPTIONAL_BEFORE_TWO;
				} else {
					otherRelation = NodeRelation.ONE_BEFORE_TWO;
				}
			}

			// if both are in different blocks on the same branch
		} else if (!nodesAreOnDifferentBranchesOfSplit(this.template, nodeID1, nodeID2, commonSplitNodeID)) {
			this.logger.finer(new StringBuilder("Case 3: node1 and node2 are in different blocks on the same branch (").append(this.template.getNodeBranchID(commonSplitNodeID)).append(")").toString());
			int commonBranchID = Integer.MIN_VALUE;
			// Split nodes are listed innermost first, so index i - 1 is the split just inside the
			// common split. This assumes the common split is not the first entry, because get(-1)
			// would throw.
			List<Integer> splitNodeIDs = ProcessModelTools.getSplitNodes(this.template, nodeID1);
			for (int i = 0; i < splitNodeIDs.size(); i++) {
				int splitNodeID = splitNodeIDs.get(i);
				if (splitNodeID == commonSplitNodeID) {
					// take the next inner split node
					int nextInnerSplitNodeID = splitNodeIDs.get(i - 1);
					commonBranchID = this.template.getNodeBranchID(nextInnerSplitNodeID);
				}
			}

			assert commonBranchID != Integer.MIN_VALUE: "Could not find common branch?";

			boolean node1ExecutionOptional = nodeIsExecutedOptionalToBranch(nodeID1, commonBranchID);
			boolean node2ExecutionOptional = nodeIsExecutedOptionalToBranch(nodeID2, commonBranchID);

			if (node1LessThanNode2) {
				if (node1ExecutionOptional && node2ExecutionOptional) {
					newRelation = NodeRelation.ONE_OPTIONAL_BEFORE_TWO_OPTIONAL;
				} else if (node1ExecutionOptional) {
					newRelation = NodeRelation.ONE_OPTIONAL_BEFORE_TWO;
				} else if (node2ExecutionOptional) {
					newRelation = NodeRelation.ONE_BEFORE_TWO_OPTIONAL;
				} else {
					newRelation = NodeRelation.ONE_BEFORE_TWO;
				}
				otherRelation = NodeRelation.AFTER;
			} else {
				newRelation = NodeRelation.AFTER;

				if (node1ExecutionOptional && node2ExecutionOptional) {
					otherRelation = NodeRelation.ONE_OPTIONAL_BEFORE_TWO_OPTIONAL;
				} else if (node1ExecutionOptional) {
					otherRelation = NodeRelation.ONE_BEFORE_TWO_OPTIONAL;
				} else if (node2ExecutionOptional) {
					otherRelation = NodeRelation.ONE_OPTIONAL_BEFORE_TWO;
				} else {
					otherRelation = NodeRelation.ONE_BEFORE_TWO;
				}
			}
		} else {
			this.logger.finer("Case 4: node1 and node2 are on different branches");
			NodeType splitNodeType = this.template.getNodeType(commonSplitNodeID);
			this.logger.finer(new StringBuilder("  4: splitNode is Node ").append(commonSplitNodeID).toString());
			if (NodeType.NT_XOR_SPLIT == splitNodeType || NodeType.NT_DFRD_XOR_SPLIT == splitNodeType) {
				newRelation = NodeRelation.EXCLUSIVE;

				otherRelation = NodeRelation.EXCLUSIVE;
			} else if (splitNodeType == NodeType.NT_AND_SPLIT) {

				// check if the sync-edges between the two blocks result in an order
				newRelation = getParallelNodeRelation(nodeID1, nodeID2, commonSplitNodeID, true);

				if (newRelation.equals(NodeRelation.EXCLUSIVE) || newRelation.equals(NodeRelation.PARALLEL)) {
					otherRelation = newRelation;
				} else if (newRelation.equals(NodeRelation.AFTER)) {

				} else {
					otherRelation = NodeRelation.AFTER;
				}
			} else {
				assert false : new StringBuilder("missed case? invalid graph? ").append(splitNodeType).toString();
				// In this case nothing is cached.
				return NodeRelation.PARALLEL;
			}
		}

		assert newRelation != null : new StringBuilder("Did not get a relation between node:").append(nodeID1).append(" and node:").append(nodeID2).toString();

		// add them to a map to have a cache.
		put(nodeID1, nodeID2, newRelation);
		if (otherRelation != null) {
			put(nodeID2, nodeID1, otherRelation);
		}

		return newRelation;
	}

	/**
	 * Iterates over all sync-edges between the two nodes and checks if there is an order.
	 * 
	 * @param nodeID1
	 * @param nodeID2
	 * @param splitNodeID
	 * @param checkBoth
	 *            whether to check the other direction as well
	 * @return the relation of nodeID1 and nodeID2 resulting from the sync-edges
	 */
	private NodeRelation getParallelNodeRelation(int nodeID1, int nodeID2, int splitNodeID, boolean checkBoth) {
		// Only nodes upstream of nodeID2 inside the block opened by splitNodeID are checked. A
		// sync edge from nodeID1, or from any node that nodeID1 precedes, into that region orders
		// nodeID1 before nodeID2.
		HashSet<Node> nodesWithSyncEdges2 = getNodesWithSyncEdgesBetweenNodes(splitNodeID, nodeID2);

		Iterator<Node> it = nodesWithSyncEdges2.iterator();

		Node syncedA;
		while (it.hasNext()) {
			syncedA = it.next();
			for (int syncedOID : this.template.getPredByEdgeType(syncedA.getID(), EdgeType.ET_SYNC)) {
				if (nodeID1 == syncedOID) {
					// ok there is an order between nodeID1 and the origin
					if (nodeID2 == syncedA.getID()) {
						// direct order relation to the node itself 
						put(nodeID2, nodeID1, NodeRelation.AFTER);
						return getOptionalRelationForParallelButSyncedNodesWithSplit(nodeID1, nodeID2, splitNodeID);
					} else {
						put(nodeID2, nodeID1, NodeRelation.AFTER);
						return getOptionalRelationForParallelButSyncedNodesWithSplit(nodeID1, nodeID2, splitNodeID);
					}
				} else {
					// search more indirect order relations
					NodeRelation syncNodeRelation = getNodeRelation(nodeID1, syncedOID);

					if (syncNodeRelation.equals(NodeRelation.AFTER) || syncNodeRelation.equals(NodeRelation.EXCLUSIVE) || syncNodeRelation.equals(NodeRelation.PARALLEL)) {
						// continue with next iteration
					} else {
						put(nodeID2, nodeID1, NodeRelation.AFTER);
						return getOptionalRelationForParallelButSyncedNodesWithSplit(nodeID1, nodeID2, splitNodeID);
					}
				}
			}

		}

		// The reverse direction is checked only once (checkBoth is false on the inner call), which
		// keeps the two calls from recursing into each other endlessly.
		if (checkBoth) {
			NodeRelation nodeRelation = getParallelNodeRelation(nodeID2, nodeID1, splitNodeID, false);

			if (nodeRelation.equals(NodeRelation.AFTER) || nodeRelation.equals(NodeRelation.EXCLUSIVE) || nodeRelation.equals(NodeRelation.PARALLEL)) {
				// parallel relation stays	
			} else {
				put(nodeID2, nodeID1, nodeRelation);
				return NodeRelation.AFTER;
			}
		}

		// With no ordering sync edge in either direction, the nodes stay parallel and the reverse
		// pair is cached as PARALLEL too.
		put(nodeID2, nodeID1, NodeRelation.PARALLEL);

		return NodeRelation.PARALLEL;
	}

	/**
	 * Find optionality relation between two parallel but sync-edged nodes next to a split node's branch.
	 * 
	 * @param predID
	 * @param succID
	 * @param splitNodeID
	 * @return an optionality NodeRelation between two sync-edged nodes respecting
	 *         a common split's other branch.
	 */
	private NodeRelation getOptionalRelationForParallelButSyncedNodesWithSplit(int predID, int succID, int splitNodeID) {
		// Optionality is measured against the branch that the split itself lies on, so XOR splits
		// inside the AND block count as well.
		int splitNodeBranchID = this.template.getNodeBranchID(splitNodeID);

		boolean node1IsOptional = nodeIsExecutedOptionalToBranch(predID, splitNodeBranchID);
		boolean node2IsOptional = nodeIsExecutedOptionalToBranch(succID, splitNodeBranchID);
		if (node1IsOptional && node2IsOptional) {
			return NodeRelation.ONE_OPTIONAL_BEFORE_TWO_OPTIONAL;
		} else if (node1IsOptional) {
			return NodeRelation.ONE_OPTIONAL_BEFORE_TWO;
		} else if (node2IsOptional) {
			return NodeRelation.ONE_BEFORE_TWO_OPTIONAL;
		}
		return NodeRelation.ONE_BEFORE_TWO;
	}

	/**
	 * Gets all nodes between the two parameter-enclosed fragments, which have incoming or outgoing sync edges.
	 * 
	 * @param splitNodeID
	 *            id of the split node
	 * @param nodeID
	 *            id of the node to start the backward search from
	 * @return the predecessor nodes within the same branching block, which have sync edges.
	 */
	private HashSet<Node> getNodesWithSyncEdgesBetweenNodes(int splitNodeID, int nodeID) {
		HashSet<Node> nodesWithSyncEdges = new HashSet<Node>();

		HashSet<Integer> visitedNodes = new HashSet<Integer>();
		Stack<Integer> nodeStack = new Stack<Integer>();
		// This is a backward depth-first walk over control edges that stops at splitNodeID. The
		// start node itself is included if it has a sync edge.
		nodeStack.push(nodeID);

		int predID;
		do {
			predID = nodeStack.pop();
			visitedNodes.add(predID);
			// The split node is never expanded or collected, which bounds the walk to the inside
			// of the block.
			if (predID != splitNodeID) {

				if (this.template.getSuccByEdgeType(predID, EdgeType.ET_SYNC).length > 0 || this.template.getPredByEdgeType(predID, EdgeType.ET_SYNC).length > 0) {
					nodesWithSyncEdges.add(this.template.getNode(predID));
				}

				for (int predpredID : this.template.getPredByEdgeType(predID, EdgeType.ET_CONTROL)) {
					// A node can be pushed twice before it is popped, for example at a join with
					// two unvisited predecessors. Collecting into a set keeps the result free of
					// duplicates.
					if (!visitedNodes.contains(predpredID)) {
						nodeStack.push(predpredID);
					}
				}
			}

		} while (!nodeStack.isEmpty());

		return nodesWithSyncEdges;
	}

	/**
	 * Check if nodeID is executed optionally to branchID.
	 * 
	 * @param nodeID
	 * @param branchID
	 * @return <code>true</code> if the node with nodeID is optional for the execution of the branch with branchID
	 */
	private boolean nodeIsExecutedOptionalToBranch(int nodeID, int branchID) {
		// Getting Integer.MIN_VALUE from getNodeSplitNodeID means there is no enclosing split, so
		// the walk has reached the outermost level.
		int currentNode = this.template.getNodeSplitNodeID(nodeID);

		while (currentNode != Integer.MIN_VALUE) {
			NodeType type = this.template.getNodeType(currentNode);
			// Any enclosing XOR split with at least two control successors before the target
			// branch is reached can bypass the node. An XOR split with a single successor never
			// makes it optional.
			if ((NodeType.NT_XOR_SPLIT == type || NodeType.NT_DFRD_XOR_SPLIT == type) && this.template.getSuccByEdgeType(currentNode, EdgeType.ET_CONTROL).length > 1) {
				return true;
			}
			// The walk stops at the first enclosing split that lies on branchID. Splits further
			// out do not count towards optionality relative to that branch.
			if (this.template.getNodeBranchID(currentNode) == branchID) {
				return false;
			}
			currentNode = this.template.getNodeSplitNodeID(currentNode);
		}
		return false;
	}

	/**
	 * Check if two nodes are directly on two different branches of the common splitNode.
	 * 
	 * @param template
	 *            the process template used by the caller algorithm
	 * @param nodeID1
	 *            the first node to check for the parallel case
	 * @param nodeID2
	 *            the second node to check for the parallel case
	 * @param commonSplitNodeID
	 *            the common split node
	 * @return <code>true</code> if the two nodes are directly on two different branches blocked by the common splitNodeID, otherwise <code>false</code>
	 */
	protected static boolean nodesAreOnDifferentBranchesOfSplit(Template template, int nodeID1, int nodeID2, int commonSplitNodeID) {
		List<Integer> splitNode1IDs = ProcessModelTools.getSplitNodes(template, nodeID1);
		List<Integer> splitNode2IDs = ProcessModelTools.getSplitNodes(template, nodeID2);

		// If commonSplitNodeID is not in a list, the loop leaves the outermost split in the
		// variable. The initial 0 remains only when a list is empty.
		int splitNode1ID = 0;
		int splitNode2ID = 0;
		int i;
		for (i = 0; i < splitNode1IDs.size(); i++) {
			splitNode1ID = splitNode1IDs.get(i);
			if (splitNode1ID == commonSplitNodeID) {
				// take the next inner split node
				assert i > 0 : "node1 == commonSplitNode!!";
				splitNode1ID = splitNode1IDs.get(i - 1);
				break;
			}
		}

		for (i = 0; i < splitNode2IDs.size(); i++) {
			splitNode2ID = splitNode2IDs.get(i);
			if (splitNode2ID == commonSplitNodeID) {
				// take the next inner split node
				assert i > 0 : "node2 == commonSplitNode!!";
				splitNode2ID = splitNode2IDs.get(i - 1);
				break;
			}

		}

		// The nodes lie on different branches exactly when the splits directly inside the common
		// split sit on different branches.
		if (template.getNodeBranchID(splitNode1ID) != template.getNodeBranchID(splitNode2ID)) {
			return true;
		}

		return false;
	}

	private boolean nodeIsPartOfBranch(int origNodeID, int branchID) {
		int nodeID = origNodeID;
		// This walks outward through enclosing splits until one lies on branchID. It checks the
		// node's own branch first.
		do {
			if (this.template.getNodeBranchID(nodeID) == branchID) {
				return true;
			}
			nodeID = this.template.getNodeSplitNodeID(nodeID);
		} while (nodeID != Integer.MIN_VALUE);
		return false;
	}

	/**
	 * Returns <code>true</code> if the given <code>nodeRelation</code> is <i>before</i> it's other node.
	 * 
	 * @param nodeRelation
	 *            node relation to check
	 * @return <code>true</code> if the nodes of the given node relation are in before order, otherwise <code>false</code>
	 */
	public static boolean isBefore(NodeRelation nodeRelation) {
		// Only the four ONE_* relations count as before. AFTER, EXCLUSIVE and PARALLEL all return
		// false.
		if (nodeRelation.equals(NodeRelation.AFTER) || nodeRelation.equals(NodeRelation.EXCLUSIVE) || nodeRelation.equals(NodeRelation.PARALLEL)) {
			return false;
		} else {
			// everything else: ONE_BEFORE_TWO, ONE_BEFORE_TWO_OPTIONAL, ONE_OPTIONAL_BEFORE_TWO and ONE_OPTIONAL_BEFORE_TWO_OPTIONAL
			return true;
		}
	}
	
	
	/**
	 * Returns some information about the current caching of the requested relations.
	 * @return the number of requests, cache hits and cached relations
	 */
	public String getStatsString() {
		int cachesize = 0;
		for (Map<Integer, NodeRelation> map : this.relations.values()) {
			cachesize += map.size();
		}
		
		return new StringBuilder("NodeRelations: requests=").append(requests).append(" thereof cached=").append(cached).append(", cache-size is ").append(cachesize).toString();
	}

	
	/**
	 * This method expects the caller to supply a group of possible predecessors.
	 * These predecessors are then iterated to see, if they all are concerning the correct split.
	 * 
	 * @param optionalPreds
	 *            the optional predecessors
	 * @param nodeID
	 *            the id of the node which requires one of the predecessors
	 * @return <code>true</code> if at least one of the predecessors is executed before the node
	 */
	public boolean atLeastOneIsExecutedBefore(Collection<Integer> optionalPreds, int nodeID) {
		// map of or-blocks, which are already supplied with some branch predecessors 
		Map<Node, Collection<Integer>> orBlockSuppliedWithBranches = new HashMap<Node, Collection<Integer>>();
		
		// or-block split nodes, which cannot be supplied right now
		Collection<Node> blackListedOrSplits = new HashSet<Node>();
		// or-block split nodes, which have all branches supplied by predecessors
		Collection<Node> suppliedOrSplits = new HashSet<Node>();
		
		// This works as a stack: predecessors are popped in order, and an optional split is pushed
		// on top to be examined next.
		Deque<Integer> predecessors = new LinkedList<>(optionalPreds);
		while (!predecessors.isEmpty()){
			int predId = predecessors.pop();
			
			if(logger.isLoggable(Level.FINER))logger.finer("Examining node "+template.getNode(predId));
			
			// we have to climb down the blocks til the next xor block's start
			// to find its corresponding split node
			int suppliedUsingBranch = template.getNodeBranchID(predId);
			Node split = template.getNode(template.getNodeSplitNodeID(predId));
			// This climbs past AND splits and other non-XOR splits until the nearest enclosing XOR
			// split is found.
			while (NodeType.NT_XOR_SPLIT != template.getNodeType(split.getID()) &&
					NodeType.NT_DFRD_XOR_SPLIT != template.getNodeType(split.getID()))
			{
				// this is the next split node
				suppliedUsingBranch = template.getNodeBranchID(split.getID());
				split = template.getNode(template.getNodeSplitNodeID(split.getID()));
			} 
			
			if(logger.isLoggable(Level.FINER))logger.finer("Found split "+split);
			
			if (suppliedOrSplits.contains(split))
			{
				if(logger.isLoggable(Level.FINER))logger.finer("already supplied split found?!");
				continue;
			}
			
			if (blackListedOrSplits.contains(split))
			{
				continue;
			}
			
			// a split with a branch leading directly to its corresponding block node
			// can never be supplied on all branches -> blacklist it!
			int splitId = split.getID();
			// A control successor equal to the matching join means one branch has no nodes, so
			// that path can skip every predecessor.
			final boolean hasEmptyBranch = Arrays.stream(template.getSuccByEdgeType(split.getID(), EdgeType.ET_CONTROL))
				.anyMatch(ss -> ss == template.getNodeCorrespondingBlockNodeID(splitId));
			if(hasEmptyBranch) {
				if(logger.isLoggable(Level.FINER))logger.finer("Adding split to black listed or splits: "+split);
				blackListedOrSplits.add(split);
				continue;
			}
			
			
			
			// found possible supplier
			// now test if its branch hasn't supplied something before
			if (orBlockSuppliedWithBranches.containsKey(split) && orBlockSuppliedWithBranches.get(split).contains(suppliedUsingBranch)){
				if(logger.isLoggable(Level.FINER))logger.finer("Found another writer on branch "+suppliedUsingBranch+" for split "+split);
				
				// found one predecessor on the same branch which we can ignore (that predecessor has no other influence)...
				continue;
			}
			
			// if there is not enough supplied until now
			// add this split and check if it has also supplied the node
			
			Collection<Integer> branches;
			if (orBlockSuppliedWithBranches.containsKey(split)){
				if(logger.isLoggable(Level.FINER))logger.finer("Getting branch list for split "+split);
				branches = orBlockSuppliedWithBranches.get(split);
			}else{
				if(logger.isLoggable(Level.FINER))logger.finer("Creating branchlist for split "+split);
				branches = new HashSet<Integer>();
				orBlockSuppliedWithBranches.put(split, branches);
			}
			
			// add branch to this block, so we know whats going on
			branches.add(suppliedUsingBranch);
			
			// only take care, if enough branches have supplied
			if (template.getSuccByEdgeType(splitId, EdgeType.ET_CONTROL).length == orBlockSuppliedWithBranches.get(split).size())
			{
				// Marked before the relation check, so a split is evaluated at most once. This
				// also ends the loop when optional splits are pushed again.
				suppliedOrSplits.add(split);								
				
				// found possible supplier
				NodeRelation splitToNodeRelation = getNodeRelation(splitId, nodeID);
				
				switch (splitToNodeRelation){
					case ONE_BEFORE_TWO:
					case ONE_BEFORE_TWO_OPTIONAL:
						if(logger.isLoggable(Level.FINE))logger.fine("All supplied, returning true.");
						return true;
						
					case ONE_OPTIONAL_BEFORE_TWO:
					case ONE_OPTIONAL_BEFORE_TWO_OPTIONAL:
						// the split itself is optional, so continue with the split as a further predecessor
						if(logger.isLoggable(Level.FINE))logger.fine("Optional, adding split to stack");
						// The split may be skipped by an outer XOR split, so it is treated as a
						// predecessor one level further out.
						predecessors.push(splitId);
						break;
						
					case EXCLUSIVE:
					case PARALLEL:
					case AFTER:
						if(logger.isLoggable(Level.WARNING))logger.warning("relation not enough? adding "+split+" to black listed... "+splitToNodeRelation);
						blackListedOrSplits.add(split);
						break;
					default:
						if(logger.isLoggable(Level.WARNING))logger.warning(String.format("Unsupported relation '%s'!",splitToNodeRelation));
						break;
				}
			}
		}
		
		// Reached when the stack is empty, including when optionalPreds is empty.
		return false;
	}

	
}
