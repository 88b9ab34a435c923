package de.bellero.adept2.model.timemodel.tcn;

/**
 *
 * The "NodeInstance"-Class represents a node of a graph-structure.<br>
 */
public class NodeInstance implements Comparable<NodeInstance> {

	/** Reference to node within a schema. */
	private final int nodeID;
	/** Iteration chain of this instance, vital for node instances in loops. */
	private final IterationChain iteration;
	/** Reference to other BX3 ID. */
	private final int topologicalID;

	public NodeInstance(int nodeID, IterationChain iteration, int topologicalID) {
		super();
		this.nodeID = nodeID;
		this.iteration = iteration;
		this.topologicalID = topologicalID;
	}

	/**
	 * @return the nodeID
	 */
	public int getNodeID() {
		return nodeID;
	}

	/**
	 * @return the iteration
	 */
	public IterationChain getIteration() {
		return iteration;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only nodeID and iteration count; topologicalID is ignored, so instances differing only
		// in it are equal. Example: nodeID 5 with null iteration hashes to 31 * 31 + 5 = 966.
		result = prime * result + ( ( iteration == null ) ? 0 : iteration.hashCode() );
		result = prime * result + nodeID;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if ( this == obj ) {
			return true;
		}
		if ( obj == null ) {
			return false;
		}
		// Requires an exact class match, so a subclass instance never equals a plain NodeInstance.
		if ( getClass() != obj.getClass() ) {
			return false;
		}
		NodeInstance other = (NodeInstance) obj;
		if ( iteration == null ) {
			if ( other.iteration != null ) {
				return false;
			}
		} else if ( !iteration.equals(other.iteration) ) {
			return false;
		}
		if ( nodeID != other.nodeID ) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append(nodeID).append("^{").append(iteration).append("}");
		return s.toString();
	}

	/**
	 * @return the topologicalID
	 */
	public int getTopologicalID() {
		return topologicalID;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(NodeInstance other) {
		int thisVal = nodeID;
		int anotherVal = other.nodeID;
		int compare = ( thisVal < anotherVal ? -1 : ( thisVal == anotherVal ? 0 : 1 ) );
		if ( compare != 0 ) {
			return compare;
		}
		// Ties on nodeID fall back to the iteration chains, which must both be non-null here.
		// topologicalID plays no part, matching equals.
		return iteration.compareTo(other.getIteration());
	}

}
