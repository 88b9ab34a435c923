/*
 * Tests the operation that puts a new node between a set of predecessors and a set of successors,
 * on a template and on an instance made from it. Each test builds a start -> p -> q -> end chain
 * with sequence. The class hooks install the model factory registry that the change operations
 * read, and clear it again after the last test.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.TemplateChecksTest;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Inserting a node between node sets: the nodes are surrounded by an AND block, the new node gets a branch of its
 * own and sync edges from the predecessors and to the successors; a successor that precedes a predecessor is
 * refused, and on an instance the successors must not have started.
 */
class InsertBetweenNodeSetsTest
{
	@BeforeAll
	static void factory() throws Exception
	{
		// The change operations get their factory from the registry, so it must be in place before
		// any test runs; noFactory clears the shared static field again.
		InsertNodeTest.registerFactory();
	}

	@AfterAll
	static void noFactory() throws Exception
	{
		InsertNodeTest.unregisterFactory();
	}

	/** start -> p -> q -> end; returns {p, q}. */
	static int[] sequence(ChangeableTemplate t)
	{
		// Both inserts go into the edge leaving node 0, so the node made second comes first: q
		// goes between 0 and 1, then p goes between 0 and q.
		int q = ToggleSyncEdgeTest.insert(t, 0, 1).getID();
		int p = ToggleSyncEdgeTest.insert(t, 0, q).getID();
		return new int[] { p, q };
	}

	@Test
	void newNodeRunsInParallelAfterThePredecessorsAndBeforeTheSuccessors()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = sequence(t);
		int p = ids[0], q = ids[1];
		List<Integer> preds = Collections.singletonList(p), succs = Collections.singletonList(q);
		assertTrue(InsertBetweenNodeSets.isPossible(t, preds, succs));
		assertFalse(InsertBetweenNodeSets.isPossible(t, succs, preds), "q precedes p");

		// The change runs inside a StartTransaction/EndTransaction pair, and the whole template is
		// checked afterwards.
		StartTransaction.performOperation(t, null);
		Node x = InsertBetweenNodeSets.performOperation(null, t, preds, succs);
		EndTransaction.performOperation(t, null);
		TemplateChecksTest.check(t, true);
		assertNotNull(t.getEdge(p, x.getID(), EdgeType.ET_SYNC));
		assertNotNull(t.getEdge(x.getID(), q, EdgeType.ET_SYNC));
		// x and p share the AND split found for x but lie on different branches, so x runs beside
		// the old chain rather than inside it.
		int split = t.getNodeSplitNodeID(x.getID());
		assertEquals(NodeType.NT_AND_SPLIT, t.getNodeType(split));
		assertEquals(split, t.getNodeSplitNodeID(p));
		assertFalse(t.getNodeBranchID(x.getID()) == t.getNodeBranchID(p));
	}

	@Test
	void onAnInstanceTheSuccessorsMustNotHaveStarted()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = sequence(t);
		List<Integer> preds = Collections.singletonList(ids[0]), succs = Collections.singletonList(ids[1]);
		Map<Integer, NodeState> states = new HashMap<>();
		// Start and p are completed in every round, so only q's state decides the outcome.
		states.put(0, NodeState.NS_COMPLETED);
		states.put(ids[0], NodeState.NS_COMPLETED);
		for (NodeState q : Arrays.asList(NodeState.NS_ACTIVATED, NodeState.NS_RUNNING, NodeState.NS_COMPLETED))
		{
			// The map is updated and a new instance is built from the same template in each round;
			// only ACTIVATED, where q has not started, lets the insertion through.
			states.put(ids[1], q);
			assertEquals(q == NodeState.NS_ACTIVATED, InsertBetweenNodeSets.isPossible(InsertNodeTest.instance(t, states), preds, succs),
					q.toString());
		}
	}
}
