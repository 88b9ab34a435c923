package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;

import java.util.List;

/**
 * During code generation, we need to determine how to associate the {@link Edge} leaving a {@link DecisionActivity} with the {@link DecisionID}
 * for which the branch has to be followed. This can be complicated as one {@link Node}, that is the direct successor of a DecisionActivity, might
 * be active multiple times in the instance. This interface associates one edge with all relevant DecisionIDs leading to its successor node.
 * 
 */
public interface EdgeAssignment
{
	public Edge getEdge();

	public Node getSuccessorNode();

	/**
	 * This can hold several statements, because the successor node may be active more than once in
	 * an instance.
	 */
	public List<DecisionStatement> getAssociatedDecisionIDs();
}
