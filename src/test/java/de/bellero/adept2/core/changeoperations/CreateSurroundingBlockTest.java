/*
 * Each test builds a small template through ChangeableTemplateTest, either an AND block whose ids
 * come back as split, a, b, join or an XOR block with numbered nodes. It then asks
 * CreateSurroundingBlock whether a block may surround a range of nodes. The helper surround runs
 * the operation between a start and an end transaction and then runs the template checks on the
 * result. Checks on instances use InsertNodeTest.instance, built from the template and a map from
 * node id to state.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.TemplateChecksTest;
import de.bellero.adept2.model.globals.ProcessConstants.BlockType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Surrounding nodes of one branch with a block: a loop block gets its loop edge from end to start, the surrounded
 * nodes a branch of their own; a loop around a node with a sync edge, a block across branches and, on an instance,
 * a block whose end would come before a started node are refused.
 */
class CreateSurroundingBlockTest
{
	/**
	 * Registers the factory from InsertNodeTest once before all tests of the class; noFactory
	 * removes it after them.
	 */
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
	 * Asserts isPossible first, so a refused range fails the test before anything is changed.
	 * Callers read the returned pair as the new start node at index 0 and end node at index 1.
	 */
	static Node[] surround(ChangeableTemplate t, int first, int last, BlockType type)
	{
		assertTrue(CreateSurroundingBlock.isPossible(t, t.getNode(first), t.getNode(last), type));
		StartTransaction.performOperation(t, null);
		Node[] block = CreateSurroundingBlock.performOperation(null, t, t.getNode(first), t.getNode(last), type);
		EndTransaction.performOperation(t, null);
		TemplateChecksTest.check(t, true);
		return block;
	}

	@Test
	void loopAroundABranchNode()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		int split = ids[0], a = ids[1], join = ids[3];
		// With first and last both a, the block surrounds the single node a in the first branch of
		// the AND block.
		Node[] loop = surround(t, a, a, BlockType.LOOP_BLOCK);
		int ls = loop[0].getID(), le = loop[1].getID();
		assertEquals(NodeType.NT_STARTLOOP, t.getNodeType(ls));
		assertEquals(NodeType.NT_ENDLOOP, t.getNodeType(le));
		assertArrayEquals(new int[] { ls }, t.getPredByEdgeType(a, EdgeType.ET_CONTROL));
		// The loop start takes a's place after split and the loop end leads on to join, so a now
		// sits between ls and le.
		assertArrayEquals(new int[] { split }, t.getPredByEdgeType(ls, EdgeType.ET_CONTROL));
		assertArrayEquals(new int[] { join }, t.getSuccByEdgeType(le, EdgeType.ET_CONTROL));
		// The loop edge runs back from end to start, and the start records the end as its
		// corresponding block node.
		assertNotNull(t.getEdge(le, ls, EdgeType.ET_LOOP));
		assertEquals(le, t.getNodeCorrespondingBlockNodeID(ls));
		// the loop nodes take a's old branch, a gets one inside the loop
		assertEquals(split, t.getNodeSplitNodeID(ls));
		assertEquals(t.getNodeBranchID(ls), t.getNodeBranchID(le));
		assertEquals(ls, t.getNodeSplitNodeID(a));
		assertNotEquals(t.getNodeBranchID(ls), t.getNodeBranchID(a));

		// a sync edge may not leave the loop
		assertFalse(ToggleSyncEdge.isPossible(t, t.getNode(a), t.getNode(ids[2])));
	}

	@Test
	void refusedAcrossBranchesAndAroundSyncEdges()
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		int split = ids[0], a = ids[1], b = ids[2], join = ids[3];
		// The range from a to join leaves the branch at the join, and the range from a to b spans
		// two sibling branches, so neither is one branch.
		assertFalse(CreateSurroundingBlock.isPossible(t, t.getNode(a), t.getNode(join), BlockType.OR_BLOCK));
		assertFalse(CreateSurroundingBlock.isPossible(t, t.getNode(a), t.getNode(b), BlockType.OR_BLOCK));
		assertFalse(CreateSurroundingBlock.isPossible(t, t.getNode(split), t.getNode(split), BlockType.OR_BLOCK), "ends with a split");

		// With a sync edge from a to b, a loop around a alone is refused.
		ToggleSyncEdgeTest.toggle(t, a, b);
		assertFalse(CreateSurroundingBlock.isPossible(t, t.getNode(a), t.getNode(a), BlockType.LOOP_BLOCK));
		// the whole block with the sync edge inside may loop
		surround(t, split, join, BlockType.LOOP_BLOCK);
		// An OR block around a is still allowed although a has a sync edge; only the loop is
		// refused.
		surround(t, a, a, BlockType.OR_BLOCK);
	}

	@Test
	void onAnInstanceTheNodeBehindTheBlockMustNotHaveStarted()
	{
		ChangeableTemplate t = ChangeableTemplateTest.xorBlock();
		// In the XOR template node 4 is the join after node 3; with it running, a block around 3
		// would end before a started node.
		assertFalse(CreateSurroundingBlock.isPossible(InsertNodeTest.instance(t, Collections.singletonMap(4, NodeState.NS_RUNNING)),
				t.getNode(3), t.getNode(3), BlockType.LOOP_BLOCK));
		// A completed node 3 whose successor has not started still allows a loop around it.
		assertTrue(CreateSurroundingBlock.isPossible(InsertNodeTest.instance(t, Collections.singletonMap(3, NodeState.NS_COMPLETED)),
				t.getNode(3), t.getNode(3), BlockType.LOOP_BLOCK));
		// a conditional block needs its first node not started
		assertFalse(CreateSurroundingBlock.isPossible(InsertNodeTest.instance(t, Collections.singletonMap(3, NodeState.NS_COMPLETED)),
				t.getNode(3), t.getNode(3), BlockType.OR_BLOCK));
	}
}
