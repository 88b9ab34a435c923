package de.bellero.adept2.model.timemodel.tcn;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;

/**
 * A node mapping for join nodes having one prefix node per incoming branch.
 *
 * @param <N> The type of the used time points.
 */
public class JoinNodeMapping<N extends TCNTimePoint> extends NodeMapping<N> {

	private final N[] prefixNodes;
	private final NodeInstance[] branches;

	/**
	 * @param label
	 * @param nodeInstance
	 * @param prefixNodes
	 * @param startNode
	 * @param intermediateEvents
	 * @param endNode
	 */
	public JoinNodeMapping(String label, NodeInstance nodeInstance, N[] prefixNodes, N startNode, N[] intermediateEvents, N endNode) {
		super(label, nodeInstance, startNode, intermediateEvents, endNode);

		// A null prefix array becomes an empty array of the start node's runtime class, so
		// startNode must not be null in that case.
		this.prefixNodes = prefixNodes == null ? (N[]) Array.newInstance(startNode.getClass(), 0) : prefixNodes;
		// One slot per prefix node, null until setBranchID fills it.
		this.branches = new NodeInstance[this.prefixNodes.length];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public N getPrefixNode() {
		// A join has several prefix nodes; use getPrefixNodes or getPrefixNode(int).
		throw new IllegalAccessError();
	}

	/**
	 * @return the prefix nodes of all branches
	 */
	public N[] getPrefixNodes() {
		return prefixNodes;
	}

	/**
	 * @return the node instances of the predecessors of all branches
	 */
	public NodeInstance[] getBranches() {
		return branches;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<N> getNodes() {
		Collection<N> x = super.getNodes();
		// The collection from super.getNodes() is extended in place, so it must be modifiable.
		x.addAll(Arrays.asList(prefixNodes));
		return x;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public N getPrefixNode(int branchID) {
		// Without prefix nodes the start node serves every branch; otherwise branchID must lie in
		// 0..length-1.
		if ( branches.length > 0 ) {
			return prefixNodes[branchID];
		}

		return getStartNode();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBranchID(int branchID, NodeMapping<N> pred) {
		if ( branches.length > 0 ) {
			branches[branchID] = pred.getNodeInstance();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getBranchID(N branchNode) {

		if ( !getNodes().contains(branchNode) ) {
			throw new IllegalArgumentException();
		}

		// Without prefix nodes the start node is branch 0. Nodes of this mapping that are not
		// prefix nodes give -1.
		if ( branchNode == getStartNode() && prefixNodes.length == 0 ) {
			return 0;
		}

		for ( int i = 0 ; i < prefixNodes.length ; i++ ) {
			if ( prefixNodes[i] == branchNode ) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getBranchID(NodeMapping<N> pred) {

		if ( branches.length > 0 ) {
			NodeInstance nodeInstance = pred.getNodeInstance();
			for ( int i = 0 ; i < branches.length ; i++ ) {
				NodeInstance n = branches[i];
				// Matched by identity, so the same NodeInstance object stored by setBranchID must
				// be passed here.
				if ( n == nodeInstance ) {
					return i;
				}
			}
			return -1;
		}

		return 0;
	}

	@Override
	public boolean checkComplete() {
		for ( int i = 0 ; i < branches.length ; i++ ) {
			// Checked only when assertions are enabled.
			assert branches[i] != null;
		}

		return super.checkComplete();
	}

}
