/*
 * Builds instances of the XOR block from ChangeableTemplateTest with chosen states for the split
 * and node a, then reads control edge states, and checks the refusals for edges and nodes that do
 * not exist.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeState;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Instance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The state of a control edge of an instance, as it follows from the state of its source node; the XOR split's
 * edge to its join (the empty branch) is true only when the other branches are skipped.
 */
class InstanceEdgeStateTest
{
	/**
	 * Must match the IDs xorBlock gives its split, a and join.
	 */
	static final int SPLIT = 2, A = 3, JOIN = 4;

	/**
	 * Only split and a get states; the join and the other nodes are left out and report
	 * NS_NOT_ACTIVATED.
	 */
	static Instance instance(NodeState split, NodeState a)
	{
		Map<Integer, NodeState> states = new HashMap<>();
		states.put(SPLIT, split);
		states.put(A, a);
		return ChangeableTemplateTest.PMF.createInstance(UUID.randomUUID(), UUID.randomUUID(), "i", false, null, ChangeableTemplateTest.xorBlock(), null, null,
				null, 0, states, null, null, null, null, null, null, null);
	}

	@Test
	void edgeStateFollowsTheSourceNode()
	{
		Instance chosenA = instance(NodeState.NS_COMPLETED, NodeState.NS_ACTIVATED);
		assertEquals(EdgeState.ES_TRUE, chosenA.getEdgeState(SPLIT, A, EdgeType.ET_CONTROL));
		assertEquals(EdgeState.ES_FALSE, chosenA.getEdgeState(SPLIT, JOIN, EdgeType.ET_CONTROL));
		// the nodes not named start not activated
		assertEquals(NodeState.NS_NOT_ACTIVATED, chosenA.getNodeState(JOIN));
		// An edge from a node that is not yet activated is ES_NS.
		assertEquals(EdgeState.ES_NS, chosenA.getEdgeState(A, JOIN, EdgeType.ET_CONTROL));

		Instance chosenEmpty = instance(NodeState.NS_COMPLETED, NodeState.NS_SKIPPED);
		assertEquals(EdgeState.ES_FALSE, chosenEmpty.getEdgeState(SPLIT, A, EdgeType.ET_CONTROL));
		assertEquals(EdgeState.ES_TRUE, chosenEmpty.getEdgeState(SPLIT, JOIN, EdgeType.ET_CONTROL));
		// A skipped source makes its outgoing edge false.
		assertEquals(EdgeState.ES_FALSE, chosenEmpty.getEdgeState(A, JOIN, EdgeType.ET_CONTROL));

		// While the split is running its edges are ES_NS; a failed split gives ES_FALSE.
		assertEquals(EdgeState.ES_NS, instance(NodeState.NS_RUNNING, NodeState.NS_NOT_ACTIVATED).getEdgeState(SPLIT, A, EdgeType.ET_CONTROL));
		assertEquals(EdgeState.ES_FALSE, instance(NodeState.NS_FAILED, NodeState.NS_NOT_ACTIVATED).getEdgeState(SPLIT, A, EdgeType.ET_CONTROL));
	}

	@Test
	void unknownEdgeOrNodeIsRefused()
	{
		Instance i = instance(NodeState.NS_COMPLETED, NodeState.NS_ACTIVATED);
		// The edge runs from split to a, so the reverse pair names no edge, and there is no sync
		// edge between them either.
		assertThrows(IllegalArgumentException.class, () -> i.getEdgeState(A, SPLIT, EdgeType.ET_CONTROL));
		assertThrows(IllegalArgumentException.class, () -> i.getEdgeState(SPLIT, A, EdgeType.ET_SYNC));
		assertThrows(IllegalArgumentException.class, () -> i.getNodeState(99));
	}
}
