/*
 * Tests moving one node or a range of nodes from its place to another control edge. The move
 * helper asserts isPossible, runs the move in a transaction pair and checks the template, so each
 * use both requires and proves a legal move. The tests cover leaving a branch empty and filling it
 * again, an XOR block that is left with only the empty edge, a list of refused moves, and an
 * instance where the moved node loses its activation.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.TemplateChecksTest;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Moving a node or a sequence of nodes to another control edge: the old place is closed, the moved nodes take
 * the block and branch of the new place, and the move is refused where it would cut a block or hang the nodes
 * into themselves.
 */
class MoveNodesTest
{
	@BeforeAll
	static void factory() throws Exception
	{
		InsertNodeTest.registerFactory();
	}

	@AfterAll
	static void noFactory() throws Exception
	{
		InsertNodeTest.unregisterFactory();
	}

	/**
	 * A refused move fails the test here, before the template is touched, and every performed move
	 * is followed by a full template check.
	 */
	static void move(ChangeableTemplate t, int first, int last, int pred, int succ)
	{
		assertTrue(MoveNodes.isPossible(t, t.getNode(first), t.getNode(last), t.getNode(pred), t.getNode(succ)));
		StartTransaction.performOperation(t, null);
		MoveNodes.performOperation(null, t, t.getNode(first), t.getNode(last), t.getNode(pred), t.getNode(succ));
		EndTransaction.performOperation(t, null);
		TemplateChecksTest.check(t, true);
	}

	@Test
	void branchNodeMovedBehindTheBlock()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		int split = ids[0], a = ids[1], join = ids[3];
		// a is moved alone from its branch onto the edge join -> end.
		move(t, a, a, join, 1);
		assertArrayEquals(new int[] { a }, t.getSuccByEdgeType(join, EdgeType.ET_CONTROL));
		assertArrayEquals(new int[] { 1 }, t.getSuccByEdgeType(a, EdgeType.ET_CONTROL));
		// the branch of a is left empty
		assertTrue(t.getEdge(split, join, EdgeType.ET_CONTROL) != null);
		// Behind the join, a takes the join's branch and split.
		assertEquals(t.getNodeBranchID(join), t.getNodeBranchID(a));
		assertEquals(t.getNodeSplitNodeID(join), t.getNodeSplitNodeID(a));

		// and back into the empty branch, where it opens a branch of its own
		move(t, a, a, split, join);
		assertEquals(split, t.getNodeSplitNodeID(a));
		// Differing from both the join's branch and b's branch, a is once more alone on a branch
		// of the split.
		assertNotEquals(t.getNodeBranchID(join), t.getNodeBranchID(a));
		assertNotEquals(t.getNodeBranchID(ids[2]), t.getNodeBranchID(a));
	}

	@Test
	void blockWithAnEmptyBranchKeepsOnlyThatOne()
	{
		// split -> (a | empty) -> join: a moved out leaves the one empty edge
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		StartTransaction.performOperation(t, null);
		// This move skips isPossible and the check: node 3, the only non-empty branch, goes behind
		// the join 4.
		MoveNodes.performOperation(null, t, t.getNode(3), t.getNode(3), t.getNode(4), t.getNode(1));
		EndTransaction.performOperation(t, null);
		// The split's only successor is now the join, so the block is left with one empty edge,
		// and 3 follows 4.
		assertArrayEquals(new int[] { 4 }, t.getSuccByEdgeType(2, EdgeType.ET_CONTROL));
		assertArrayEquals(new int[] { 3 }, t.getSuccByEdgeType(4, EdgeType.ET_CONTROL));
	}

	@Test
	void refusedWhereItCutsABlockOrHangsIntoItself()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		int split = ids[0], a = ids[1], b = ids[2], join = ids[3];
		// Each case picks a range that would leave part of a block behind, or a target edge inside
		// or next to the moved range.
		assertFalse(MoveNodes.isPossible(t, t.getNode(split), t.getNode(split), t.getNode(join), t.getNode(1)), "a split alone");
		assertFalse(MoveNodes.isPossible(t, t.getNode(split), t.getNode(a), t.getNode(join), t.getNode(1)), "split to a branch node");
		assertFalse(MoveNodes.isPossible(t, t.getNode(a), t.getNode(b), t.getNode(join), t.getNode(1)), "two branches");
		assertFalse(MoveNodes.isPossible(t, t.getNode(split), t.getNode(join), t.getNode(a), t.getNode(join)), "into itself");
		// The null template's edge 0 -> 1 no longer exists after andBlock.
		assertFalse(MoveNodes.isPossible(t, t.getNode(a), t.getNode(a), t.getNode(0), t.getNode(1)), "no edge");
		assertFalse(MoveNodes.isPossible(t, t.getNode(split), t.getNode(join), t.getNode(0), t.getNode(split)), "onto its own entry edge");
	}

	@Test
	void onAnInstanceTheMovedNodeWaitsForItsNewPredecessor()
	{
		// start -> p -> x -> q -> end with p completed and x activated
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		// Every insert goes into the edge after start, so the node made last comes first: q, then
		// x before q, then p before x.
		int q = ToggleSyncEdgeTest.insert(t, 0, 1).getID();
		int x = ToggleSyncEdgeTest.insert(t, 0, q).getID();
		int p = ToggleSyncEdgeTest.insert(t, 0, x).getID();
		Map<Integer, NodeState> states = new HashMap<>();
		states.put(0, NodeState.NS_COMPLETED);
		states.put(p, NodeState.NS_COMPLETED);
		states.put(x, NodeState.NS_ACTIVATED);
		ChangeableInstance i = InsertNodeTest.instance(t, states);
		assertFalse(MoveNodes.isPossible(i, t.getNode(p), t.getNode(p), t.getNode(q), t.getNode(1)), "p has completed");
		// x is only activated, so it can still move.
		assertTrue(MoveNodes.isPossible(i, t.getNode(x), t.getNode(x), t.getNode(q), t.getNode(1)));

		// Moving x behind q closes its old place, so p leads straight to q, and x loses its
		// activation because q, its new predecessor, has not run.
		MoveNodes.performOperation(null, i, t.getNode(x), t.getNode(x), t.getNode(q), t.getNode(1));
		assertArrayEquals(new int[] { q }, t.getSuccByEdgeType(p, EdgeType.ET_CONTROL));
		assertEquals(NodeState.NS_NOT_ACTIVATED, i.getNodeState(x));
	}
}
