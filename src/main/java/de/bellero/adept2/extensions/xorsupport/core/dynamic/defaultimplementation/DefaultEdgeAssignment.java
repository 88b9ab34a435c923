/*
 * Pairs an outgoing edge with the node it leads to and collects the decision statements attached
 * to that pairing. A null successor marks a fail step in toString, and hashing is keyed on the
 * edge's code.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.EdgeAssignment;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.util.HashCalc;

import java.util.ArrayList;
import java.util.List;

public class DefaultEdgeAssignment
	implements
	EdgeAssignment {

	protected static final String	S_LABEL	= "%s (#%d) - Edge code: %d";

	/**
	 * Starts empty and is handed out directly by its getter, so callers fill it in place.
	 */
	protected List<DecisionStatement>	associatedDecisionIDs;
	protected Edge						edge;
	protected Node						successor;

	public DefaultEdgeAssignment(Edge edge, Node successor) {
		this.edge = edge;
		this.successor = successor;
		associatedDecisionIDs = new ArrayList<DecisionStatement>();
	}

	@Override
	public List<DecisionStatement> getAssociatedDecisionIDs() {
		return associatedDecisionIDs;
	}

	@Override
	public Edge getEdge() {
		return edge;
	}

	@Override
	public String toString() {
		// A missing successor is shown as a fail step; edge is not read on this path.
		if (successor == null) {
			return "<fail step>";
		}
		String succName = successor.getName();
		if (succName.length() == 0) {
			succName = "<unnamed node>";
		}
		// For example, a successor named "Approve" with ID 12 on an edge with code 3 gives
		// "Approve (#12) - Edge code: 3".
		return String.format(S_LABEL, succName, successor.getID(), edge.getEdgeCode());
	}

	@Override
	public int hashCode() {
		if (edge == null) {
			return new HashCalc(EdgeAssignment.class).feed(Long.MIN_VALUE).hashCode();
		}
		// Assignments on edges with the same code hash alike; the cast to int keeps only the low
		// 32 bits of the code.
		return (int)edge.getEdgeCode();
	}

	@Override
	public Node getSuccessorNode() {
		return successor;
	}
}
